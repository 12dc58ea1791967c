/*
 * Checks that EntryOutputStream limits an entry to its declared length, counts entry and total
 * bytes, and computes a CRC32 over the entry. With 0 as the second constructor argument the bytes
 * reach the target as written; with 6 the output inflates back to the content.
 */
package app.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

class EntryOutputStreamTest
{
	private static long crc(byte[] b)
	{
		CRC32 crc = new CRC32();
		crc.update(b);
		return crc.getValue();
	}

	@Test
	void declaredLengthIsEnforcedAndCrcCoversTheEntry() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EntryOutputStream e = new EntryOutputStream(out, 0);
		byte[] data = new byte[90];
		e.begin(100);
		e.write(data, 0, 90);
		// 90 + 20 would exceed the declared 100, so the write fails and none of its bytes reach
		// out.
		assertThrows(IOException.class, () -> e.write(new byte[20], 0, 20));
		assertEquals(90, out.size());
		assertEquals(90, e.getEntryBytes());
		assertEquals(crc(data), e.getCrc());
		e.endEntry();
		// After endEntry the length limit no longer applies, and the total becomes 90 + 20 = 110.
		e.write(new byte[20], 0, 20);
		assertEquals(110, e.getTotalBytes());
	}

	@Test
	void compressedEntryInflatesToItsContent() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EntryOutputStream e = new EntryOutputStream(out, 6);
		byte[] data = "hello hello".getBytes();
		e.begin(data.length);
		for(byte b : data)
			e.write(b);
		e.endEntry();
		assertEquals(data.length, e.getEntryBytes());
		assertEquals(crc(data), e.getCrc());

		Inflater inflater = new Inflater();
		// A default Inflater expects a zlib header, so the compressed output must carry one.
		inflater.setInput(out.toByteArray());
		byte[] inflated = new byte[64];
		assertEquals("hello hello", new String(inflated, 0, inflater.inflate(inflated)));
	}
}

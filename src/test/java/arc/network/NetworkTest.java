/*
 * Builds DIME records byte by byte and feeds them to Network.readHttpReply and DataMessageReader.
 * It checks part types, the joining of chunked records and how far the reader consumes the stream,
 * and also checks the sum that Network.messageSize returns.
 */
package arc.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.remote.DataMessageReader;
import app.remote.LongData;
import app.remote.MessageBody;
import app.remote.MessagePart;
import app.remote.MessageReader;
import app.remote.PassThroughStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class NetworkTest
{
	static byte[] bytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** One DIME chunk: version 1 with the flags, type format, no options or id, type and data padded to 4. */
	static void chunk(DataOutputStream out, int flags, int format, String type, String data) throws IOException
	{
		// The first byte holds the version in its top five bits (1 << 3) and the flags below it:
		// 0x04 message begin, 0x02 message end, 0x01 chunk follows. The second byte holds the type
		// format in its top four bits.
		out.writeByte(1 << 3 | flags);
		out.writeByte(format << 4);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(bytes(type).length);
		out.writeInt(bytes(data).length);
		out.write(bytes(type));
		// -n & 3 is the padding up to a multiple of four: "<response/>" has 11 bytes and gets 1,
		// "abcde" has 5 and gets 3.
		out.write(new byte[-bytes(type).length & 3]);
		out.write(bytes(data));
		out.write(new byte[-bytes(data).length & 3]);
	}

	@Test
	void readHttpReplyReadsDimeParts() throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		chunk(out, 0x04, 1, "text/xml", "<response/>");
		// A chunked image/png record followed by a typeless, format-0 end record must come out as
		// one part of unknown length (-1) holding abcdefg.
		chunk(out, 0x01, 1, "image/png", "abcde");
		chunk(out, 0x02, 0, "", "fg");
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(bytes("HTTP/1.1 200 OK\r\nContent-Type: application/dime\r\nContent-Length: " + body.size()
			+ "\r\n\r\n"));
		body.writeTo(reply);

		MessageReader r = Network.readHttpReply(new ByteArrayInputStream(reply.toByteArray()));
		assertTrue(r.closesConnection());
		MessagePart xml = r.nextPart();
		assertEquals("text/xml", xml.getContentType());
		assertArrayEquals(bytes("<response/>"), xml.getStream().readAllBytes());
		MessagePart chunked = r.nextPart();
		assertEquals("image/png", chunked.getContentType());
		assertEquals(-1, chunked.getLength());
		assertArrayEquals(bytes("abcdefg"), chunked.getStream().readAllBytes());
		assertFalse(r.hasMore());
		assertNull(r.nextPart());
	}

	@Test
	void drainAfterAReadPartSkipsTheRecordsLeft() throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		chunk(out, 0x04, 1, "text/xml", "<a/>");
		chunk(out, 0, 1, "text/plain", "b");
		chunk(out, 0x02, 1, "text/plain", "c");
		// Bytes after the end record show that drain() stops there and leaves the rest of the
		// stream unread.
		out.write(bytes("tail"));
		ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());
		DataMessageReader r = new DataMessageReader(new DataInputStream(in));
		r.nextPart();
		r.drain();
		assertArrayEquals(bytes("tail"), in.readAllBytes());
	}

	static MessageBody body(MessagePart... parts)
	{
		MessageBody b = new MessageBody();
		for (MessagePart p : parts) {
			b.add(p);
		}
		return b;
	}

	@Test
	void messageSizeCountsHeadersTypesAndContent()
	{
		MessagePart ab = new MessagePart(1, "ab", new LongData(100));
		// 139 = (16 + 2 + 100) + (16 + 0 + 5): a 16-byte header per part, plus the type's UTF-8
		// bytes (none for a null type), plus the content length, with no padding.
		assertEquals(139, Network.messageSize(body(ab, new MessagePart(1, null, new LongData(5)))));
		// A part backed by a PassThroughStream makes the total Integer.MAX_VALUE even though its
		// stream holds only 3 bytes.
		assertEquals(Integer.MAX_VALUE, Network.messageSize(body(new MessagePart(1, "ab", new LongData(1)),
			new MessagePart(1, "x", new PassThroughStream(new ByteArrayInputStream(new byte[3]))))));
	}
}

/*
 * Writes strings to a file opened for read and write, emptying it first and narrowing each char to
 * one byte through a 128-byte staging buffer.
 */
package app.remote;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/*
 * This sink writes to a file. Each character is written as a single byte.
 */
public class FileSink implements OutputSink
{
	public FileSink(File f) throws IOException
	{
		boolean exists = f.exists();
		file = new RandomAccessFile(f, "rw");
		if(exists)
			file.setLength(0);

		lastOffset = -1;
		buffer = new byte[128];
	}

	public void write(String x) throws IOException
	{
		int start = 0;
		int len = x.length();
		int rem = len;

		while(rem > 0)
		{
			// Each pass copies at most one buffer's worth; a 300-char string is written as chunks
			// of 128, 128 and 44.
			int chunk = len - start;
			if(chunk > buffer.length)
				chunk = buffer.length;

			for(int i = 0; i < chunk; i++)
				buffer[i] = (byte) x.charAt(i + start);

			file.write(buffer, 0, chunk);
			rem = rem - chunk;
			start = start + chunk;
		}
	}

	public void reset() throws IOException
	{
		file.setLength(0);
		file.seek(0);
	}

	public void close() throws IOException
	{
		file.close();
	}

	private long lastOffset;
	private RandomAccessFile file;
	private byte[] buffer;
}

package app.remote;

import java.io.IOException;

/**
 * This writer writes into a pooled string buffer.
 */
public class PooledStringWriter extends BaseWriter
{
	/** Create a new PooledStringWriter using UTF-8. */
	public PooledStringWriter()
	{
		this("UTF-8");
	}

	/**
	 * Create a new PooledStringWriter using UTF-8, and an initial buffer
	 * size.
	 */
	public PooledStringWriter(int bufferSize)
	{
		this("UTF-8", bufferSize);
	}

	/** Create a new PooledStringWriter using the given encoding. */
	public PooledStringWriter(String encoding)
	{
		this(encoding, 0);
	}

	/**
	 * Create a new PooledStringWriter using the given encoding, and initial
	 * buffer size.
	 */
	public PooledStringWriter(String encoding, int bufferSize)
	{
		// The buffer is taken from StringBufferPool here and given back only in finalize, so each
		// writer holds one pooled buffer for its whole life.
		super(encoding);

		// Zero means the default: 1024 characters.
		if(bufferSize == 0)
			bufferSize = 1024;
		this.bufferSize = bufferSize;

		buffer = StringBufferPool.acquire(this.bufferSize);
	}

	/**
	 * Get the messages output as a string.
	 *
	 * @return the PooledStringWriter's content as a string.
	 */
	public String getContents()
	{
		flush();
		return buffer.toString();
	}

	/**
	 * Reset the PooledStringWriter for re-use.
	 */
	@Override
	public void reset() throws IOException
	{
		// The base state is reset first, then the text is emptied. The same pooled buffer is kept
		// rather than returned.
		super.reset();

		buffer.reset();
	}

	/**
	 * This returns the buffer to the pool only when the writer is collected.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		StringBufferPool.release(buffer);
		super.finalize();
	}

	@Override
	protected void append(String str)
	{
		if(closed)
			return;

		appendChunk(buffer, str, bufferSize);
	}

	private static void appendChunk(PooledStringBuffer buffer, String str,
		int bufferSize)
	{
		buffer.append(str, bufferSize);
	}

	/** This is a chunk of characters reserved for our use. */
	private PooledStringBuffer buffer;

	/** How large are our chunks of characters. */
	private int bufferSize;

	private boolean closed = false;
}

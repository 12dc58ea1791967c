package app.remote;

import java.util.Stack;

/**
 * This class manages a pool of PooledStringWriter objects so that they can
 * be re-used for building xml messages.
 */
public class WriterPool
{
	/**
	 * A new writer starts with a 32768-character buffer. Creating one also turns pooling on.
	 */
	public static synchronized PooledStringWriter acquire()
	{
		PooledStringWriter writer;

		if(pool.empty())
		{
			writer = new PooledStringWriter(32768);
			pooling = true;
		}
		else
			writer = (PooledStringWriter) pool.pop();

		return writer;
	}

	public static synchronized void release(PooledStringWriter writer)
	{
		if(writer == null)
			return;

		// Until acquire has created a writer, released writers are dropped instead of pooled.
		if(pooling)
		{
			try
			{
				// The writer is reset before it is pushed, so the next acquirer gets an empty one.
				writer.reset();
				pool.push(writer);
			}
			catch(Throwable t)
			{
				// a writer that fails to reset is not returned to the pool.
			}
		}
	}

	private static boolean pooling = false;
	private static Stack pool = new Stack();
}

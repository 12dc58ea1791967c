/*
 * Keeps a shared stack of reusable PooledStringBuffer objects. Acquire pops and reinitialises one,
 * or creates one if the stack is empty, and release resets it and pushes it back. All methods
 * synchronize on the class, and a count of outstanding buffers catches more releases than
 * acquires.
 */
package app.remote;

import java.util.Stack;

public class StringBufferPool
{
	public static synchronized PooledStringBuffer acquire()
	{
		return acquire(64);
	}

	public static synchronized PooledStringBuffer acquire(int initialSize)
	{
		PooledStringBuffer rv;
		if(pool.empty())
		{
			rv = new PooledStringBuffer(initialSize);
		}
		else
		{
			rv = (PooledStringBuffer) pool.pop();
			rv.reinit(initialSize, 0);
		}
		++outstanding;
		return rv;
	}

	public static synchronized void release(PooledStringBuffer buffer)
	{
		try
		{
			// An excess release is only printed, not thrown, and that buffer is not pooled.
			if(outstanding == 0)
				throw new Exception("Too many StringBufferPool.put");
			--outstanding;

			buffer.reset();
			pool.push(buffer);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	static synchronized char[] resizeBuffer(char[] old, int size)
	{
		char[] rv = new char[size];
		if(old != null && old.length > 0)
		{
			System.arraycopy(old, 0, rv, 0, old.length);

			// decrement the allocated count
			allocatedChars -= old.length;
		}

		// increment the allocated count
		allocatedChars += rv.length;
		return rv;
	}

	private static Stack pool = new Stack();
	private static int outstanding = 0;
	private static int allocatedChars = 0;
}

package app.remote;

import java.util.Arrays;

/**
 * A growable character buffer that is kept in StringBufferPool for re-use. Its storage grows
 * through StringBufferPool.resizeBuffer, which keeps the pool's count of allocated characters.
 */
public class PooledStringBuffer
{
	public PooledStringBuffer()
	{
		this(64);
	}

	public PooledStringBuffer(int initialSize)
	{
		chars = StringBufferPool.resizeBuffer(null, initialSize);
		length = 0;
	}

	/**
	 * Appends the string, growing the storage in whole chunks of chunkSize characters when it is
	 * full. For example, 10 characters appended to a full 64-character buffer with chunks of 64
	 * grow it to 128.
	 */
	public void append(String s, int chunkSize)
	{
		int needed = length + s.length();
		if(needed > chars.length)
		{
			int chunk = chunkSize > 0 ? chunkSize : chars.length + 1;
			int size = chars.length + ((needed - chars.length + chunk - 1) / chunk) * chunk;
			chars = StringBufferPool.resizeBuffer(chars, size);
		}
		s.getChars(0, s.length(), chars, length);
		length = needed;
	}

	/**
	 * Appends one character, doubling the storage when it is full.
	 */
	public void append(char c)
	{
		if(length == chars.length)
			chars = StringBufferPool.resizeBuffer(chars, chars.length * 2 + 1);
		chars[length++] = c;
	}

	public int length()
	{
		return length;
	}

	/**
	 * Empties the buffer and keeps its storage; the old characters stay in it until overwritten.
	 */
	public void reset()
	{
		length = 0;
	}

	/**
	 * Empties the buffer and blanks its storage, so no text is kept while the buffer waits in a
	 * pool.
	 */
	public void clear()
	{
		Arrays.fill(chars, 0, length, '\0');
		length = 0;
	}

	/**
	 * Prepares a pooled buffer for a new user: the storage holds at least size characters and the
	 * buffer keeps its first used characters (0 empties it).
	 */
	public void reinit(int size, int used)
	{
		if(size > chars.length)
			chars = StringBufferPool.resizeBuffer(chars, size);
		length = Math.min(used, length);
	}

	@Override
	public String toString()
	{
		return new String(chars, 0, length);
	}

	private char[] chars;
	private int length;
}

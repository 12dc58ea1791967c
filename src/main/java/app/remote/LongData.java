/*
 * Serves zero bytes from a position counter alone, with no storage behind it. Reads move the
 * position toward size, and seek may set it anywhere from 0 to size inclusive.
 */
package app.remote;

import java.util.Arrays;

/**
 * Holds size zero bytes, made up as they are read (e.g. a ping attachment that tests streaming).
 */
public class LongData
    extends DataSource
{

    private long size;

    private long position = 0;


    public LongData(long size)
    {
        this.size = size;
    }


    public long length()
    {
        return size;
    }


    public int read()
    {
        if (position >= size) {
            return -1;
        }

        position++;
        return 0;
    }


    public int read(byte[] buf, int off, int len)
    {
        if (len == 0) {
            return 0;
        }

        if (position >= size) {
            return -1;
        }

        // The result is at most len, an int, so the cast keeps its value; with len 4096 and 100
        // bytes left, n is 100.
        int n = (int)Math.min(len, size - position);
        Arrays.fill(buf, off, off + n, (byte)0);
        position += n;
        return n;
    }


    public boolean isSeekable()
    {
        return true;
    }


    public void seek(long offset)
    {
        if (offset < 0 || offset > size) {
            throw new IllegalArgumentException("Seek to " + offset + " outside " + size + " bytes.");
        }

        position = offset;
    }

}

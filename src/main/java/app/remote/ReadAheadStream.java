package app.remote;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads ahead from a stream into a buffer, so small reads (headers, single bytes) do not each
 * reach the stream below. A fill takes what one read of the stream gives.
 */
public class ReadAheadStream
    extends InputStream
{

    private InputStream input;

    private byte[] buffer = new byte[8192];

    private int position = 0;

    private int count = 0;


    public ReadAheadStream(InputStream in)
    {
        input = in;
    }


    /**
     * Returns false at the end of the stream.
     */
    private boolean fill()
        throws IOException
    {
        int n = input.read(buffer, 0, buffer.length);
        if (n <= 0) {
            return false;
        }

        position = 0;
        count = n;
        return true;
    }


    public int read()
        throws IOException
    {
        if (position == count && !fill()) {
            return -1;
        }

        return buffer[position++] & 0xff;
    }


    public int read(byte[] buf, int off, int len)
        throws IOException
    {
        if (len == 0) {
            return 0;
        }

        if (position == count) {
            // Large reads go straight to the stream once the buffer is used up.
            if (len >= buffer.length) {
                return input.read(buf, off, len);
            }

            if (!fill()) {
                return -1;
            }
        }

        int n = Math.min(len, count - position);
        System.arraycopy(buffer, position, buf, off, n);
        position += n;
        return n;
    }


    public int available()
        throws IOException
    {
        return (count - position) + input.available();
    }


    public void close()
        throws IOException
    {
        input.close();
    }

}

package app.remote;

import arc.network.Network;

import java.io.IOException;
import java.io.InputStream;

/**
 * The next size bytes of a stream. Closing skips what is left of them, so the stream then sits
 * just after; the stream itself stays open.
 */
public class SizedDataSource
    extends DataSource
{

    private InputStream input;

    private long size;

    private long remaining;


    public SizedDataSource(InputStream in, long size)
    {
        this.input = in;
        this.size = size;
        this.remaining = size;
    }


    public long length()
    {
        return size;
    }


    public int read()
        throws IOException
    {
        if (remaining <= 0) {
            return -1;
        }

        int b = input.read();
        if (b == -1) {
            throw new Network.ExEOS();
        }

        remaining--;
        return b;
    }


    public int read(byte[] buf, int off, int len)
        throws IOException
    {
        if (len == 0) {
            return 0;
        }

        if (remaining <= 0) {
            return -1;
        }

        int n = input.read(buf, off, (int)Math.min(len, remaining));
        if (n == -1) {
            throw new Network.ExEOS();
        }

        remaining -= n;
        return n;
    }


    public int available()
        throws IOException
    {
        return (int)Math.min(input.available(), remaining);
    }


    public void close()
        throws IOException
    {
        byte[] buf = new byte[8192];

        while (read(buf, 0, buf.length) != -1) {
            // skipping the rest of the data
        }
    }

}

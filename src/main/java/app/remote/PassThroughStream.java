package app.remote;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source of unknown length that reads a stream to its end. Closing closes the stream.
 */
public class PassThroughStream
    extends DataSource
{

    private InputStream input;


    public PassThroughStream(InputStream in)
    {
        this.input = in;
    }


    public long length()
    {
        return -1;
    }


    public int read()
        throws IOException
    {
        return input.read();
    }


    public int read(byte[] buf, int off, int len)
        throws IOException
    {
        return input.read(buf, off, len);
    }


    public int available()
        throws IOException
    {
        return input.available();
    }


    public void close()
        throws IOException
    {
        input.close();
    }

}

package app.remote;

import java.io.IOException;

/**
 * Reports the count of each read from a source to a NumericWriter through writeLong(n).
 */
public class ProgressDataSource
    extends DataSource
{

    private NumericWriter listener;

    private DataSource source;

    private boolean closeSource;


    /**
     * @param closeSource true to close the source when this is closed; false leaves that to the
     *                    source's owner
     */
    public ProgressDataSource(NumericWriter listener, DataSource source, boolean closeSource)
    {
        this.listener = listener;
        this.source = source;
        this.closeSource = closeSource;
        setMimeType(source.getMimeType());
    }


    public long length()
    {
        return source.length();
    }


    public int read()
        throws IOException
    {
        int b = source.read();
        if (b != -1) {
            listener.writeLong(1);
        }

        return b;
    }


    public int read(byte[] buf, int off, int len)
        throws IOException
    {
        int n = source.read(buf, off, len);
        if (n > 0) {
            listener.writeLong(n);
        }

        return n;
    }


    public int available()
        throws IOException
    {
        return source.available();
    }


    public void close()
        throws IOException
    {
        if (closeSource) {
            source.close();
        }
    }

}

package app.remote;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Reports the count of each write to a NumericWriter through writeLong(n).
 */
public class ProgressOutputStream
    extends OutputStream
{

    private NumericWriter listener;

    private OutputStream output;

    private long remaining;

    private boolean flush;


    /**
     * @param limit the most bytes that may be written, or -1 for no limit
     * @param flush true to flush each write through, so a reported count has left this stream
     */
    public ProgressOutputStream(NumericWriter listener, OutputStream out, long limit, boolean flush)
    {
        this.listener = listener;
        this.output = out;
        this.remaining = limit;
        this.flush = flush;
    }


    public void write(int b)
        throws IOException
    {
        write(new byte[] { (byte)b }, 0, 1);
    }


    public void write(byte[] buf, int off, int len)
        throws IOException
    {
        if (remaining != -1) {
            if (len > remaining) {
                throw new IOException("Attempt to write " + len + " bytes where " + remaining + " remain.");
            }

            remaining -= len;
        }

        output.write(buf, off, len);
        if (flush) {
            output.flush();
        }

        if (len > 0) {
            listener.writeLong(len);
        }
    }


    public void flush()
        throws IOException
    {
        output.flush();
    }


    public void close()
        throws IOException
    {
        output.close();
    }

}

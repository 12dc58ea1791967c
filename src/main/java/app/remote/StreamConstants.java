package app.remote;

import java.io.OutputStream;

public class StreamConstants
{

    /**
     * Discards whatever is written to it.
     */
    public static final OutputStream SINK = new OutputStream()
    {
        public void write(int b)
        {
            // discarded
        }


        public void write(byte[] buf, int off, int len)
        {
            // discarded
        }
    };

}

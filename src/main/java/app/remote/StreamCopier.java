package app.remote;

import arc.network.Network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier
{

    /**
     * Copies the input to its end.
     */
    public static void copy(InputStream in, OutputStream out)
        throws IOException
    {
        copy(in, out, -1);
    }


    /**
     * Copies len bytes, or to the end of the input when len is -1. An input that ends before len
     * bytes raises Network.ExEOS.
     */
    public static void copy(InputStream in, OutputStream out, long len)
        throws IOException
    {
        byte[] buf = new byte[8192];
        long left = len;

        while (left != 0) {
            int want = (left < 0) ? buf.length : (int)Math.min(buf.length, left);
            int n = in.read(buf, 0, want);

            if (n == -1) {
                if (len < 0) {
                    return;
                }

                throw new Network.ExEOS();
            }

            out.write(buf, 0, n);

            if (left > 0) {
                left -= n;
            }
        }
    }

}

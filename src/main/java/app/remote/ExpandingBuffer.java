package app.remote;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * Captures the bytes written to it, growing as needed. toString gives them as text.
 */
public class ExpandingBuffer
    extends OutputStream
{

    private int readPos = 0;

    private int writePos = 0;

    /**
     * Stays null when the buffer is created with size 0, instead of holding an empty array.
     */
    private byte[] data;

    private int size;

    private int state;

    public ExpandingBuffer(int size)
    {
        if (size == 0) {
            data = null;
        }
        else {
            data = new byte[size];
        }

        this.size = size;
        state = 1;
    }

    /**
     * Makes room for n more bytes, at least doubling the capacity.
     */
    private void ensure(int n)
    {
        if (writePos + n <= size) {
            return;
        }

        size = Math.max(writePos + n, size * 2);
        data = (data == null) ? new byte[size] : Arrays.copyOf(data, size);
    }

    @Override
    public void write(int b)
    {
        ensure(1);
        data[writePos++] = (byte)b;
    }

    @Override
    public void write(byte[] b, int off, int len)
    {
        ensure(len);
        System.arraycopy(b, off, data, writePos, len);
        writePos += len;
    }

    /**
     * The captured bytes decoded with the platform charset, as PrintStream encodes them.
     */
    @Override
    public String toString()
    {
        return (writePos == 0) ? "" : new String(data, 0, writePos);
    }

}

package app.remote;

/**
 * Writes numbers into a buffer at a fixed width, big-endian (byte 1, short 2, int 4, long 8
 * bytes). Each write returns the offset just after what it wrote.
 */
public class VarIntWriter
{

    public static int writeByte(byte[] buf, int off, byte v)
    {
        buf[off] = v;
        return off + 1;
    }


    public static int writeShort(byte[] buf, int off, short v)
    {
        buf[off] = (byte)(v >>> 8);
        buf[off + 1] = (byte)v;
        return off + 2;
    }


    public static int writeInt(byte[] buf, int off, int v)
    {
        for (int i = 3; i >= 0; i--) {
            buf[off + i] = (byte)v;
            v >>>= 8;
        }

        return off + 4;
    }


    public static int writeLong(byte[] buf, int off, long v)
    {
        for (int i = 7; i >= 0; i--) {
            buf[off + i] = (byte)v;
            v >>>= 8;
        }

        return off + 8;
    }

}

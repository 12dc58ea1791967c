/*
 * Turns one, two, four or eight bytes of a byte array, starting at an offset, into signed Java
 * numbers.
 */
package app.remote;

/**
 * Reads the fixed-width, big-endian numbers that VarIntWriter writes.
 */
public class HeaderEncoder
{

    public static byte readByte(byte[] buf, int off)
    {
        return buf[off];
    }


    public static short readShort(byte[] buf, int off)
    {
        return (short)(((buf[off] & 0xff) << 8) | (buf[off + 1] & 0xff));
    }


    public static int readInt(byte[] buf, int off)
    {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // The mask stops a negative byte from filling the high bits with ones; bytes 00 00 01
            // 02 give 1*256+2 = 258.
            v = (v << 8) | (buf[off + i] & 0xff);
        }

        return v;
    }


    public static long readLong(byte[] buf, int off)
    {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (buf[off + i] & 0xff);
        }

        return v;
    }

}

/*
 * Reads a slice of a byte array as a seekable DataSource: position moves from start towards end as
 * bytes are read, and seek maps an offset within the slice to an array index, so the slice can be
 * read again from any point.
 */
package app.remote;

/**
 * A seekable source over a slice of a byte array.
 */
public class ByteArraySource
    extends DataSource
{

    private byte[] data;

    private int start;

    private int end;

    private int position;


    public ByteArraySource(byte[] data, int offset, int len)
    {
        // Rejects a slice that leaves the array; for example, offset 2 with len 5 needs at least 7
        // bytes.
        if (offset < 0 || len < 0 || offset + len > data.length) {
            throw new IndexOutOfBoundsException("Slice " + offset + "+" + len + " outside array of " + data.length + " bytes.");
        }

        this.data = data;
        this.start = offset;
        this.end = offset + len;
        this.position = offset;
    }


    public long length()
    {
        return end - start;
    }


    public int read()
    {
        if (position >= end) {
            return -1;
        }

        return data[position++] & 0xff;
    }


    public int read(byte[] buf, int off, int len)
    {
        // A zero-length read returns 0 even at the end of the slice, before the end check returns
        // -1.
        if (len == 0) {
            return 0;
        }

        if (position >= end) {
            return -1;
        }

        // Copies no more than what is left; with 3 bytes left and len 8, n is 3.
        int n = Math.min(len, end - position);
        System.arraycopy(data, position, buf, off, n);
        position += n;
        return n;
    }


    public int available()
    {
        return end - position;
    }


    public boolean isSeekable()
    {
        return true;
    }


    public void seek(long offset)
    {
        // Offsets count from the slice start; an offset equal to the length is allowed and leaves
        // nothing to read.
        if (offset < 0 || offset > end - start) {
            throw new IllegalArgumentException("Seek to " + offset + " outside " + (end - start) + " bytes.");
        }

        position = start + (int)offset;
    }

}

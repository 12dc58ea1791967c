package app.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decodes a source by what its content starts with: gzip data (magic bytes 1f 8b) is inflated,
 * anything else is passed on as it is. The first two bytes are looked at on the first read or
 * length request.
 */
public class ContentDecoder
    extends DataSource
{

    private DataSource source;

    private InputStream decoded = null;

    private boolean compressed = false;


    public static DataSource decode(DataSource source)
    {
        return new ContentDecoder(source);
    }


    private ContentDecoder(DataSource source)
    {
        this.source = source;
        setMimeType(source.getMimeType());
    }


    private InputStream decoded()
        throws IOException
    {
        if (decoded == null) {
            PushbackInputStream in = new PushbackInputStream(source, 2);
            byte[] head = in.readNBytes(2);
            in.unread(head);

            compressed = head.length == 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b;
            decoded = compressed ? new GZIPInputStream(in) : in;
        }

        return decoded;
    }


    /**
     * The source's length for content passed as it is; -1 (unknown) for compressed content or
     * when the source cannot be read.
     */
    public long length()
    {
        try {
            decoded();
        }
        catch (IOException e) {
            return -1;
        }

        return compressed ? -1 : source.length();
    }


    public int read()
        throws IOException
    {
        return decoded().read();
    }


    public int read(byte[] buf, int off, int len)
        throws IOException
    {
        return decoded().read(buf, off, len);
    }


    public void close()
        throws IOException
    {
        source.close();
    }

}

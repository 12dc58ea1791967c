package app.remote;

import java.io.InputStream;

/**
 * An input stream that also knows its length (-1 when unknown), its MIME type and, where it has
 * one, its file extension. Seekable sources can be rewound for a retry.
 */
public abstract class DataSource
    extends InputStream
{

    private String mimeType = null;


    /**
     * The number of bytes the source holds, or -1 when that is not known.
     */
    public abstract long length();


    public String getMimeType()
    {
        return mimeType;
    }


    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }


    /**
     * The file extension of the source, or null when it has none.
     */
    public String getExtension()
    {
        return null;
    }


    public boolean isSeekable()
    {
        return false;
    }


    /**
     * Moves to the given byte offset. Only seekable sources can do this.
     */
    public void seek(long position)
    {
        throw new IllegalStateException("This data source is not seekable.");
    }

}

package app.remote;

import lombok.SneakyThrows;

import java.io.IOException;

/**
 * Represents a mime part destined to be sent.  
 * <p/>
 * The full name and mime type can be accessed externally
 */
public class Attachment {
    private String  name;
    private DataSource source = null;
    private String path;
    /**
     * Source length when the source was set, kept so a size change can be detected before a retry.
     */
    private long size;

    /**
     * Create an attachment.
     * 
     * @param name  The full name of the attachment, including mime type
     * @param stream The source attachment
     * @param path A path to be sent to server as the attachment source
     */
    public Attachment(String name, DataSource stream, String path) throws IOException {
        setContents(name, stream, path);
    }
    
    public String getName() {
        return this.name;
    }
    
    /**
     * Return the extension of the path, else the one given by the source.
     */
    public String getExtension() {
        // Returns the text after the last dot of path's file name, e.g. "dir/a.tar.gz" gives "gz".
        // A null path, no dot in the file name or a trailing dot falls back to the source's
        // extension.
        if (path == null) {
            return getSource().getExtension();
        } else {
            int dot = path.lastIndexOf('.');
            if (dot == -1 || dot < Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))) {
                return getSource().getExtension();
            } else {
                String extension = path.substring(dot + 1);
                if (extension.length() == 0) {
                    return getSource().getExtension();
                } else {
                    return extension;
                }
            }
        }
    }
    
    /**
     * Get the current size of the attachment source.
     */
    public long getSize() {
        return source.length();
    }
    
    /**
     * Get the source for the attachment.
     */
    public DataSource getSource() {
        return this.source;
    }
    
    /**
     * Get the source path if any.
     */
    public String getPath() {
        return this.path;
    }
    
    /**
     * Close and release the source. Only the one who owns the source can do this.
     */
    @SneakyThrows
    public void closeSource() {
        if (source != null) {
            // Nulling the source turns later calls into no-ops and makes buildRequestXml refuse
            // this attachment.
            source.close();
            source = null;
        }
    }
    
    /**
     * Rewind attachment
     */
    public void rewind() {
        if (source == null) {
            return;
        }
        // Non-seekable sources are left where they are.
        if (source.isSeekable()) {
            source.seek(0L);
        }
    }
    
    /**
     * Return true if the size of the source is reported as having changed. If it has then the attachment cannot be
     * used for retry.
     */
    public boolean isSizeChanged() {
        // A closed attachment never reports a change.
        if (source == null) {
            return false;
        }
        if (source.length() != size) {
            return true;
        } else {
            return false;
        }
    }
        
    /**
     * Set the contents of the attachment
     *
     * @param name The full name of the item, including mime type.
     * @param source The source input if any
     * @param path A source path if any
     */
    protected void setContents(String name, DataSource source, String path)
        throws IOException
    {
        // Any previous source is closed before it is replaced.
        if ( this.source != null ) {
            this.source.close();
        }
        this.name   = name;

        this.path = path;
        this.source = source;
        if (source != null ) {
            // Preserve size
            this.size = source.length();
        }
        else {
            this.size = 0;
        }
    }
}

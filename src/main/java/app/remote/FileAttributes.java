package app.remote;

/**
 * What a FileSystemCompiler knows about a file when it asks its ArchiveTarget for an entry.
 */
public class FileAttributes {
	private XmlElement metadata;
	private String mimeType;
	private long lastModified;
	private long size;

	public FileAttributes() {

		this.metadata=null;
		this.mimeType=null;
		this.lastModified=-1;
		this.size=-1;
	}

	public void setMetadata(XmlElement metadata) {

		this.metadata=metadata;
	}

	/**
	 * The MIME type of the entry, or null when not known.
	 */
	public String getMimeType() {

		return mimeType;
	}

	public void setMimeType(String mimeType) {

		this.mimeType=mimeType;
	}

	/**
	 * Milliseconds since the epoch, -1 when not known.
	 */
	public void setLastModified(long lastModified) {

		this.lastModified=lastModified;
	}

	/**
	 * Bytes, -1 when not known.
	 */
	public void setSize(long size) {

		this.size=size;
	}
}

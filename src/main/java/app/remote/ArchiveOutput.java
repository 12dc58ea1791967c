package app.remote;

import arc.archive.ArchiveXmlOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the application/arc-archive stream. Numbers are fixed-width big-endian, booleans one byte
 * and strings an int length then UTF-8 bytes (null and empty both have length 0). Each entry is
 * written as:
 * <pre>
 *   boolean true        an entry follows
 *   string  type        MIME type, empty when none
 *   string  name        path with '/' separators
 *   long    length      content length in bytes, before compression
 *   boolean compressed  true when the content is deflated
 *   content             length bytes, or a deflate stream of them when compressed
 *   long    crc         CRC-32 of the uncompressed content
 * </pre>
 * finish() ends the archive with boolean false.
 */
public class ArchiveOutput implements ArchiveWriter {
	private OutputStream out;
	private EntryOutputStream entries;
	private boolean compressed;
	private boolean closeOnFinish;
	private boolean finished;
	private byte[] buffer;

	/**
	 * @param level Compression level of the entries, 0 to store them uncompressed.
	 * @param closeOnFinish true to close out when the archive is finished; false leaves that to the
	 * caller.
	 */
	public ArchiveOutput(OutputStream out,int level,boolean closeOnFinish) {

		this.out=out;
		this.entries=new EntryOutputStream(out,level);
		this.compressed=(level!=0);
		this.closeOnFinish=closeOnFinish;
		this.finished=false;
		this.buffer=new byte[8192];
	}

	public void add(String type,String name,DataSource source)
		throws ArchiveXmlOutput.ExInvalidType,IOException {

		if (finished)
			throw new IOException("The archive is finished: cannot add "+name);

		if (type!=null && !isMimeType(type))
			throw new ArchiveXmlOutput.ExInvalidType(type);

		// The length is written before the content, so a source of unknown length is read into
		// memory first.
		long length=source.length();
		DataSource content=source;

		if (length<0) {
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			StreamCopier.copy(source,bytes);
			content=new ByteArraySource(bytes.toByteArray(),0,bytes.size());
			length=bytes.size();
		}

		entries.writeBoolean(true);
		entries.writeString(type);
		entries.writeString(name);
		entries.writeLong(length);
		entries.writeBoolean(compressed);

		entries.begin(length);

		long count=0;
		int n;
		while ((n=content.read(buffer,0,buffer.length))!=-1) {
			entries.write(buffer,0,n);
			count+=n;
		}

		// A source that ends early, e.g. a file truncated while it is read, would leave the
		// archive unreadable.
		if (count!=length)
			throw new IOException("Archive entry "+name+" has "+count+" bytes, expected "+length);

		entries.endEntry();
		entries.writeLong(entries.getCrc());
	}

	/**
	 * Ends the archive. Finishing again does nothing.
	 */
	public void finish()
		throws IOException {

		if (finished)
			return;

		finished=true;

		entries.writeBoolean(false);

		if (closeOnFinish)
			entries.close();
		else
			out.flush();
	}

	private static boolean isMimeType(String type) {

		int slash=type.indexOf('/');

		return slash>0 && slash<type.length()-1 && type.indexOf('/',slash+1)==-1
			&& type.trim().length()==type.length() && type.indexOf(' ')==-1;
	}
}

package app.remote;

import arc.file.matching.FileSystemCompiler;

import java.io.File;

/**
 * Processes the entries a FileVisitor matched it with, and says how their files are written.
 */
public interface FileMatcher {

	/**
	 * Processes the iterator's current entry into archive. Returns false to stop the walk.
	 */
	public boolean process(FileSystemCompiler compiler,FileIterator iterator,ArchiveTarget archive,
		boolean quiet,boolean delete)
		throws FileSystemCompiler.ExTerminated;

	/**
	 * True when the file is to be written.
	 */
	public boolean accepts(FileSystemCompiler compiler,File file);

	/**
	 * True when a matched entry is written as one archive of its files, rather than file by file.
	 */
	public boolean isArchive();

	/**
	 * The compression level of such an archive, 0 for none.
	 */
	public int getCompressionLevel();

	/**
	 * The MIME type of the files, or null when not known.
	 */
	public String getMimeType();

	/**
	 * Metadata for the files, or null.
	 */
	public XmlElement getMetadata();

	/**
	 * The name of the construct (e.g. the import profile) that this matcher belongs to, for
	 * messages.
	 */
	public String getConstructName();
}

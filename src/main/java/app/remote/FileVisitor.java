package app.remote;

import arc.file.matching.FileSystemCompiler;

/**
 * Decides, entry by entry, which matcher a FileSystemCompiler processes an entry with.
 */
public interface FileVisitor {

	/**
	 * The visitor that the compiler starts its walk with.
	 */
	public FileVisitor getRootVisitor();

	/**
	 * Returns the matcher for the iterator's current entry, or null to skip the entry.
	 */
	public FileMatcher match(FileSystemCompiler compiler,FileIterator iterator);
}

package app.remote;

import java.io.File;

/**
 * Steps through the entries a FileSystemCompiler walks.
 */
public interface FileIterator {

	/**
	 * Moves to the next entry. Returns false when there is none.
	 */
	public boolean next();

	/**
	 * Skips the current entry, and everything below it when it is a directory.
	 */
	public void skip();

	/**
	 * The absolute path of the current entry.
	 */
	public String getPath();

	/**
	 * The file of the current entry.
	 */
	public File getFile();
}

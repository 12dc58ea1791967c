package app.remote;

/**
 * Follows a FileSystemCompiler file by file. Paths are absolute.
 */
public interface FileListener {

	/**
	 * The compiler has reached a file.
	 */
	public void fileVisited(FileMatcher matcher,String path,long size);

	/**
	 * The matcher accepted the file; the compiler now waits until the file is no longer changing.
	 */
	public void fileAccepted(FileMatcher matcher,String path);

	/**
	 * The compiler starts writing the file.
	 */
	public void fileBegin(FileMatcher matcher,String path,long size);

	/**
	 * count more bytes have been written.
	 */
	public void bytesProcessed(long count);

	/**
	 * The file has been written.
	 */
	public void fileEnd(FileMatcher matcher,String path,long size);
}

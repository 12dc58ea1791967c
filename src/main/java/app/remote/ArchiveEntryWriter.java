package app.remote;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One entry being written into an ArchiveTarget. The content is written to getOutputStream(), which
 * is then closed; consume() completes the entry, or abort() drops it instead.
 */
public interface ArchiveEntryWriter {

	public OutputStream getOutputStream();

	/**
	 * Completes the entry once its output has been written and closed.
	 */
	public void consume()
		throws IOException;

	/**
	 * Drops the entry, e.g. after its content could not be read.
	 */
	public void abort();
}

package app.remote;

import arc.archive.ArchiveXmlOutput;

import java.io.IOException;

/**
 * Takes the entries of an archive, one at a time.
 */
public interface ArchiveWriter {

	/**
	 * Adds an entry holding the whole of source.
	 *
	 * @param type The MIME type of the entry, or null.
	 * @param name The name of the entry, a path with '/' separators.
	 */
	public void add(String type,String name,DataSource source)
		throws ArchiveXmlOutput.ExInvalidType,IOException;
}

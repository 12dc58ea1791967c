package app.remote;

import arc.mf.client.ServerClient;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;

/**
 * Where a FileSystemCompiler writes the files it accepts.
 */
public interface ArchiveTarget {

	/**
	 * Starts an entry for a file, or returns null when the target rejects it, in which case the
	 * file is skipped.
	 *
	 * @param matcher The matcher that accepted the file.
	 * @param relPath The file's path relative to the parent of the compiled root.
	 */
	public ArchiveEntryWriter createEntry(FileMatcher matcher,String relPath,FileAttributes attributes)
		throws ServerClient.ExAuthenticationFailure,ServerClient.ExNoLicence,ServerClient.ExNotAuthorized,
		ServerClient.ExNotConnected,ServerClient.ExServer,ServerClient.ExSessionInvalid,ExSyntaxError,IOException;
}

package app.remote;

import java.io.File;

/**
 * Iterates over one entry: the root itself, e.g. the path a compiler starts with. The matcher given
 * the root processes what is below it.
 */
public class RootIterator implements FileIterator {
	private File root;
	private boolean started;

	public RootIterator(File root) {

		this.root=root.getAbsoluteFile();
		this.started=false;
	}

	public boolean next() {

		if (started)
			return false;

		started=true;
		return true;
	}

	/**
	 * Skipping the root ends the iteration, since the root is the only entry.
	 */
	public void skip() {

		started=true;
	}

	public String getPath() {

		return root.getPath();
	}

	public File getFile() {

		return root;
	}
}

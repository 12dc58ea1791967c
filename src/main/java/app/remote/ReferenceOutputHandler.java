package app.remote;

import lombok.SneakyThrows;

/**
 * Convenience output handler for retrieving a back-reference output stream.
 * The 'getReferenceStream' method gets the stream or returns null.
 */
public class ReferenceOutputHandler implements OutputHandler {

	private DataSource referenceStream = null;
	private boolean    referenceSet    = false;

	/**
	 * Return the reference stream previously supplied, otherwise null.
	 */
	public DataSource getReferenceStream() {
		return referenceStream;
	}

	public int getMinOutputs() {
		// Min and max are both 1, so the reply must carry exactly one output.
		return 1;
	}

	public int getMaxOutputs() {
		return 1;
	}

	public void setOutputCount(int nOuts) {
		// Empty
	}

	@SneakyThrows
	public boolean acceptAttachment(final DataSource in, String mimeType) {
		// referenceSet is never set true here, so a second attachment on the same handler always
		// throws.
		if (referenceStream != null) {
			if (!referenceSet) {
				throw new Exception("Attempt to set reference stream more than once!");
			}
			StreamCopier.copy(in, StreamConstants.SINK);
		}
		referenceStream = in;
		// Returning false makes receiveAttachments call detachStream on the part; the stream itself is
		// kept.
		return false;
	}
}

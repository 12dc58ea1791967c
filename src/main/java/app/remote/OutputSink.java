package app.remote;

import java.io.IOException;

/*
 * This interface outlines the required methods for our writer to work.
 */
public interface OutputSink
{
	public void write(String x) throws IOException;
	/**
	 * This must discard everything written, because XmlTextWriter.reset relies on it for reuse.
	 */
	public void reset() throws IOException;
}

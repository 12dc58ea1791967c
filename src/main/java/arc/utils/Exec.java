package arc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class Exec {
	/**
	 * Copies the process output and error output to the given stream until the process ends, and
	 * returns its exit code.
	 */
	public static int waitFor(Process process, PrintStream out) throws IOException, InterruptedException {
		// The error output is drained on its own thread, so neither pipe can fill up and stall the
		// process.
		Thread errors = new Thread(() -> {
			try {
				copy(process.getErrorStream(), out);
			} catch (IOException e) {
				// The stream ended with the process.
			}
		}, "Exec error output");
		errors.setDaemon(true);
		errors.start();
		copy(process.getInputStream(), out);
		int code = process.waitFor();
		errors.join();
		return code;
	}

	private static void copy(InputStream in, PrintStream out) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			out.flush();
		}
	}
}

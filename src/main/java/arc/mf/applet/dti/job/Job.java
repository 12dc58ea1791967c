package arc.mf.applet.dti.job;

/**
 * A job that the agent runs on request, such as an upload or an import.
 */
public interface Job {

	/**
	 * Thrown inside a job once its termination has been asked for, so that the work in progress
	 * unwinds to the job's execute, which records the job as terminated. A Throwable rather than
	 * an Exception, so handlers that catch only Exception let it pass.
	 */
	public static class ExTerminated extends Throwable {

		public ExTerminated() {
			super("The job was terminated.");
		}
	}
}

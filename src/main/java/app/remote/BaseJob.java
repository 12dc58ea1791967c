package app.remote;

/**
 * Base of the agent's jobs. A caller runs a job once, e.g. on a thread of its own, through run(),
 * and reads its state afterwards: the job records its own state and error as it executes.
 */
public abstract class BaseJob implements Runnable {

	/**
	 * A one-line description of the job, e.g. its operation and target.
	 */
	public abstract String getDescription();

	/**
	 * Does the job's work and returns its result XML.
	 */
	protected abstract String execute() throws Throwable;

	public void run() {

		try {
			execute();
		} catch (Throwable t) {
			// Already recorded by the job as its error.
		}
	}
}

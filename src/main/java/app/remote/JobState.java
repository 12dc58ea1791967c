package app.remote;

/**
 * The states a job passes through. A job starts WAITING and ends COMPLETED, TERMINATED or ERROR.
 */
public enum JobState {
	WAITING,
	PREPARING,
	EXECUTING,
	COMPLETED,
	TERMINATING,
	TERMINATED,
	ERROR
}

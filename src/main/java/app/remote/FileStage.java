package app.remote;

/**
 * The stage that an import has reached with its current file.
 */
public enum FileStage {
	ANALYZING,
	CONSUMING,
	WAITING
}

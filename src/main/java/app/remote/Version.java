package app.remote;

/**
 * Stores information about the DTI version
 */

public class Version  {
	
	public static String getVersion() {
		// Returned as a fixed string for this component.
		return "3.6.025";
	}
}

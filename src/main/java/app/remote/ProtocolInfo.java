package app.remote;

public class ProtocolInfo {

	/**
	 * Maximum port number.
	 */
	
	public static int maxPort=65535;
	
	/**
	 * Returns the version number for the DTI protocol
	 */
	
	public static String getProtocolVersion() {
		
		// Printed in the agent status messages from AgentProcess.
		return "0.1";
	}
}

package app.remote;

public class ServiceTarget {
	
	private String target;
	private int distributionMode;
	
	/** 
	 * Return the target server, or null.
	 */
	public String getTarget() {
		return this.target;
	}

	/**
	 * With no target set, 1 sends a plain request, 2 sends distributed-first and any other value
	 * sends distributed-all.
	 */
	public int getDistributionMode() {
		return this.distributionMode;
	}

}

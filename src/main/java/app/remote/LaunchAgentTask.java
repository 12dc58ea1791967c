package app.remote;

public class LaunchAgentTask extends BackgroundTask {

	private int port;
	private String failureMessage;

	private boolean cancelled;
	
	public LaunchAgentTask() {
		
		this.port=-1;
		this.failureMessage=null;
		this.cancelled=false;
	}
	
	@Override
	protected String execute()
		throws InterruptedException {

		// Check for an agent that is already running
		
		int port=AgentProcess.findAgentPort();

		System.out.println("PORT: "+port);
		
		if (port==-1) {
			// Launched unsupervised, so this call returns as soon as the process is started.
			AgentProcess.startAgent(false);
			
			// Attempt to get the port value.
			
			int count=20;
			// Polls up to 20 times, 500 ms apart, which is about 10 seconds before giving up.
			long milliseconds=500;

			port=AgentProcess.findAgentPort();
			
			do {
				// On cancellation the task returns with the port still -1 and no failure message.
				if (port!=-1 || isCancelled()) {
					this.port=port;
					return null;
				}
				
				Thread.sleep(milliseconds);
				port=AgentProcess.findAgentPort();

				System.out.println("PORT ("+count+"): "+port);

				// Got a valid port, return;
				
				if (port!=-1) {
					this.port=port;
					return null;
				}
				
				// Otherwise, keep trying for a limited number of attempts
				
			} while (--count>0);

			// The port is still missing. Check whether the process is actually running.
			
			if (!AgentProcess.isAgentRunning())
				this.failureMessage="Agent process has inexplicably terminated";
			else {
				// In both failure cases the port stays -1 and getFailure explains why.
				this.failureMessage="Agent process is running, but cannot obtain port number";
			}
		}

		// Return the port number
		
		this.port=port;
		
		return null;
	}

	public int getPort() {

		return port;
	}

	public String getFailure() {
		
		return failureMessage;
	}
	
	@Override
	public String getName() {
		return "agent-launch";
	}
	
	/**
	 * Cancels the current task - the task needs to check for cancellation
	 * explicitly.
	 */
	
	public synchronized void cancel() {
		
		this.cancelled=true;
	}
	
	/**
	 * Returns <code>true</code> if the task has been cancelled.
	 */
	
	public synchronized boolean isCancelled() {
		
		return cancelled;
	}
}

/*
 * Background task that stops the agent through AgentProcess.stopAgent, whether started here or
 * found via its port.
 */
package app.remote;

public class TerminateAgentTask extends BackgroundTask {

	@Override
	protected String execute() {

		// Stop the agent
		
		AgentProcess.stopAgent();
		
		// No status message; BackgroundTask.run still marks the task completed.
		return null;
	}
	
	@Override
	public String getName() {
		return "agent-terminate";
	}
}

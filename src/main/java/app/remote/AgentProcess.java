package app.remote;

import arc.mf.dti.agent.client.DTIClient;
import arc.utils.Exec;

import java.io.File;
import java.util.Date;
import java.util.Vector;

/**
 * Provides support to launch and manage the DTI agent process.
 */

public class AgentProcess {
	/**
	 * Set only when this JVM launched the agent. While it is null, any agent is located through
	 * the rendezvous file.
	 */
	private static Process agentProcess=null;
	
	public static void startAgent(boolean supervise) {
	
		// Port 0 is passed on to the agent as "-port 0".
		runAgent(0,false,supervise);
	}
	
	public static void runAgent(int port,boolean ssl,boolean supervise) {
	
		// Nothing to do if the agent started here is still running.

		if (agentProcess!=null && isAgentRunning())
			return;
		
		// When supervising, this call blocks and relaunches the agent for as long as it exits with
		// code 100.
		try {
			boolean run=true;
			String[] command=buildCommand(port,ssl,DtiConfig.getInstance());

			printCommand(command);
		
			while (run) {

				// Launch the process
				
				ProcessBuilder builder=new ProcessBuilder(command);
				
				// Unsupervised, nothing reads the agent's output, so it is discarded rather than
				// left to fill the pipe and block the agent.
				
				if (!supervise)
					builder.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
				
				agentProcess=builder.start();
				
				// If not supervising, the completion cannot be tracked
				
				if (!supervise)
					return;

				// Wait for the process to exit.
				
				int code=Exec.waitFor(agentProcess,System.out);
				
				// 0 and 101 end supervision quietly. 100 relaunches with the same command. Any
				// other code is reported and also ends supervision.
				switch (code) {
				case 0:
					run=false;
					
					break;
					
				case 100:
					System.out.println(new Date()+" : DTI "+ProtocolInfo.getProtocolVersion()+" agent being restarted");

					break;
					
				case 101:
					System.out.println(new Date()+" : DTI "+ProtocolInfo.getProtocolVersion()+" agent explicitly terminated");
					run=false;
					
					break;
					
				default:
					System.out.println(new Date()+" : DTI "+ProtocolInfo.getProtocolVersion()+" agent inexplicably terminated: code="+code);
					run=false;
					break;
				}
			}
		} catch (Throwable t) {
			// An unsupervised launch failure is only printed, but the supervisor process exits
			// with status 1.
			t.printStackTrace();
			
			// In supervisor mode, this implies a termination
			
			if (supervise)
				System.exit(1);
		}
	}
	
	/**
	 * Returns <code>true</code> if an agent is running.
	 * <p>

	 * If the method didn't start the agent process then checking for the agent involves obtaining
	 * the port number from the well-known location. If no agent is located, then
	 * the method returns <code>false</code>. Otherwise, an attempt is made to connect to that port
	 * to test if the agent process is still running. If the connection is successful, then
	 * <code>true</code> is returned. Otherwise it is assumed that the agent process has exited.
	 */
	
	public static boolean isAgentRunning() {
		
		// If no process was started by this agent, then it requires a explicit
		// check
		
		if (agentProcess==null) {
			
			// Obtain the contents of the agent port file.
			 
			int port=findAgentPort();
			
			if (port==-1)
				return false;

			return isAgentListening(port);
		} else {
			
			// Check the agent really is still running.
			
			try {
				// exitValue throws IllegalThreadStateException while the process is still alive.
				agentProcess.exitValue();
				return false;
			} catch (IllegalThreadStateException e) {
				return true;
			}
		}
	}
	
	/**
	 * Returns the agent port number. If no agent is running, then the method
	 * returns -1.
	 */
	
	public static int findAgentPort() {

		// Obtain the contents of the agent port file.
		
		PortFileReader reader=new PortFileReader(DtiConfig.getRendezvousFile());
		// -1 means the rendezvous file is missing or unreadable.
		int port=reader.readPort();
		
		if (port==-1)
			return -1;
		
		// Check the agent is still running
		
		if (isAgentListening(port))
			return port;
		else
			return -1;
	}
	
	/**
	 * Returns <code>true</code> if the agent is running on the designated
	 * port.
	 * 
	 * @param port Port to use
	 */
	
	public static boolean isAgentListening(int port) {
		
		// Attempt to send a simple ping message to the agent
		
		System.out.println("Checking agent is running on port: "+port);
		
		try {
			DTIClient client=new DTIClient(port);
			// Any failure to connect or send the ping counts as the agent not listening.
			client.sendMessage("agent.ping");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
	
	/**
	 * Stops the agent.
	 */
	
	public static void stopAgent() {
		
		// Check if this instance was used to start the agent process
		
		if (agentProcess==null) {
			
			// The agent wasn't being run by this client. Attempt to locate the
			// agent servicing port and terminate itself.
			
			// Attempt to get the port number from the rendezvous file
			
			int port=findAgentPort();
			
			if (port==-1) {
				
				// No agent present that seems to be alive. No need to continue
				
				return;
			}
		
			// Connect to the agent and perform the required termination.
			
			try {
				DTIClient client=new DTIClient(port);
				// Failures are ignored, since the agent may already have exited.
				client.sendMessage("agent.terminate");
			} catch (Throwable t) {
			} 
		} else {
		
			// Terminate the sub-process
			
			agentProcess.destroy();
			// Clearing the process makes later calls fall back to the rendezvous lookup.
			agentProcess=null;
		}
	}
	
	/**
	 * Builds the command line used to execute the agent process.
	 * <p>
	 * The maximum memory is as specified in the configuration.
	 * @param port Port used by the agent
	 * @param ssl If true, add the SSL option. 
	 * @param config User configuration.
	 */
	
	private static String[] buildCommand(int port,boolean ssl,DtiConfig config) {
		
		String java=System.getProperty("java.home")+File.separator+"bin"+File.separator+"java";
		Vector list=new Vector();
		
		// Construct the java command string
		
		list.add(java);
		
		long maxMemoryMb=config.getMaxMemory();

		// If the this is 64 bit, then set the data model to 64 bit. Otherwise,
		// if the maximum memory is > 2GB, take action.
		
		if (config.getDataModelBits()==64) {
			// Without the 64-bit model, the heap is capped at 2048 MB. A configured 4096 gives
			// -Xmx2048m.
			list.add("-d64");
		} else if (config.getMaxMemory()>2048) {
			maxMemoryMb=2048;
			System.out.println("jvm.memory.max of more than 2GB requires a 64-bit server (if supported by the installed JVM). See the 'java.data.model' property to set to 64-bit mode. Memory limited to 2GB.");
		}
		
		// Add memory specification
		
		list.add("-Xmx"+maxMemoryMb+"m");
		
		// Locate the agent in the DTI home directory
		
		list.add("-jar");
		list.add(new File(DtiConfig.getHomeDirectory(),"dtiagent.jar").getAbsolutePath());
		
		// Add supervisor flag
		
		list.add("-supervisor");
		
		// Explicitly add the port flag, even if blank
		
		list.add("-port");
		// Always present; it is "0" when started through startAgent.
		list.add(String.valueOf(port));
		
		// Add SSL option
		
		if (ssl)
			list.add("-ssl");
		
		// Return the collected arguments as a string array
		
		return (String[])list.toArray(new String[0]);
	}
	
	/**
	 * Prints the command to the standard terminal.
	 * 
	 * @param command Command array.
	 */
	
	private static void printCommand(String[] command) {

		for (int i=0;i<command.length;i++) {
		
			System.out.print(command[i]);
			System.out.println(" ");
		}
		
		System.out.println();
	}
}

package arc.mf.dti.applet;

import app.remote.AgentProcess;

/**
 * Does an applet host's part for DTIApplet, since nothing on Java 17 hosts applets: it creates the
 * applet, starts it, polls for the agent's port, prints what the applet reports, then terminates the
 * agent and ends the applet. It needs a display (JApplet), e.g. under xvfb-run.
 */
public class AppletHostExample
{
    public static void main( String[] args ) throws Exception
    {
        DTIApplet applet = new DTIApplet();
        applet.init();
        applet.start();

        // 0 while the launch is running; LaunchAgentTask gives up after about 10 seconds.
        int port = applet.agentPortNumber();
        for ( int i = 0; port == 0 && i < 60; i++ )
        {
            Thread.sleep( 250 );
            port = applet.agentPortNumber();
        }

        System.out.println( "version: " + applet.version() );
        System.out.println( "ready: " + applet.isReady() );
        System.out.println( "port: " + port );

        applet.terminateAgent();

        // A host would keep running; this one exits, so it first lets the termination task finish.
        for ( int i = 0; port > 0 && AgentProcess.isAgentRunning() && i < 50; i++ )
        {
            Thread.sleep( 200 );
        }

        applet.stop();
        applet.destroy();

        // The task workers are not daemon threads, so the host ends the JVM.
        System.exit( port > 0 ? 0 : 1 );
    }
}

/*
 * Applet that starts a task dispatcher thread and, on demand, submits tasks to launch or terminate
 * a local agent, reporting the agent's port once the launch completes. The agent field is shared
 * by the synchronized methods, and stop cancels a launch in progress.
 */
package arc.mf.dti.applet;

import app.remote.LaunchAgentTask;
import app.remote.TaskDispatcher;
import app.remote.TerminateAgentTask;
import app.remote.Version;

import javax.swing.JApplet;

public class DTIApplet extends JApplet
{
    private LaunchAgentTask agent = null;
    private boolean ready = false;

    @Override
    public String getAppletInfo()
    {
        return( "Desktop Integration" );
    }

    @Override
    public void init()
    {
        TaskDispatcher.startThread();
        ready = true;
    }

    @Override
    public void destroy()
    {
        TaskDispatcher.shutdown();
    }

    @Override
    public synchronized void start()
    {
        System.err.println( "Starting applet" );
        ready = true;
    }

    @Override
    public synchronized void stop()
    {
        System.err.println( "Stopping applet" );
        ready = false;

        if ( agent != null )
        {
            agent.cancel();
            agent = null;
        }
    }

    public String version()
    {
        return( Version.getVersion() );
    }

    public boolean isReady()
    {
        return( ready );
    }

    public synchronized void launchAgent()
    {
        if ( agent == null )
        {
            agent = new LaunchAgentTask();
            agent.submit();
        }
    }

    /**
     * Returns 0 while the launch is still running, -1 if it finished with a failure, else the
     * port; the first call also submits the launch.
     */
    public synchronized int agentPortNumber()
    {
        launchAgent();

        if ( agent.isCompleted() )
        {
            if ( agent.getFailure() == null )
            {
                return( agent.getPort() );
            }

            return( -1 );
        }

        return( 0 );
    }

    public synchronized void terminateAgent()
    {
        new TerminateAgentTask().submit();
        // Clearing agent lets a later launchAgent submit a fresh launch.
        agent = null;
    }
}

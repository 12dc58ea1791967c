/*
 * Copies the built agent jar into the DTI home, starts the TaskDispatcher thread once for the
 * class, and then drives the agent only through tasks. runTask submits each task and polls until
 * it completes. The test launches the agent, checks that the reported port accepts connections,
 * and then terminates the agent and waits for the port to close.
 */
package app.remote;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AgentProcessTest
{
	@BeforeAll
	static void startDispatcher() throws Exception
	{
		// AgentProcess launches the agent from the DTI home (DTI_APPDATA is target/appdata under surefire).
		Files.copy(Path.of("target", "dtiagent.jar"), new File(DtiConfig.getHomeDirectory(), "dtiagent.jar").toPath(),
			StandardCopyOption.REPLACE_EXISTING);
		TaskDispatcher.startThread();
	}

	@AfterAll
	static void stopDispatcher()
	{
		// The agent is stopped before the dispatcher shuts down, which also covers a test that
		// failed before its TerminateAgentTask ran.
		AgentProcess.stopAgent();
		TaskDispatcher.shutdown();
	}

	/** Submits the task as the applet does and waits for its outcome. */
	static void runTask(BackgroundTask task) throws InterruptedException
	{
		task.submit();
		// Polls at most 100 times at 200 ms, which is about 20 seconds; the task name is the
		// assertion message.
		for (int i = 0; i < 100 && !task.isCompleted(); i++)
			Thread.sleep(200);
		assertTrue(task.isCompleted(), task.getName());
	}

	@Test
	void launchedAgentAnswersUntilTerminated() throws Exception
	{
		LaunchAgentTask launch = new LaunchAgentTask();
		runTask(launch);
		assertNull(launch.getFailure());
		int port = launch.getPort();
		assertTrue(port > 0);
		assertTrue(AgentProcess.isAgentListening(port));

		runTask(new TerminateAgentTask());
		// The terminate task can complete before the port closes, so the check is polled for up to
		// 50 × 200 ms.
		for (int i = 0; i < 50 && AgentProcess.isAgentListening(port); i++)
			Thread.sleep(200);
		assertFalse(AgentProcess.isAgentListening(port));
	}
}

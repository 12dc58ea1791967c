/*
 * Each agentCommand call writes an optional configuration into the DTI folder under the temp
 * directory, runs DTIAgent in a child JVM with DTI_APPDATA pointing there, and returns the
 * command's option lines in printed order. The single test compares these lists for three
 * configurations.
 */
package app.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DtiConfig caches statically, so each case runs the supervisor (DTIAgent without -supervisor) in its own
 * JVM with its own DTI home; it reads configuration.xml and prints the agent command AgentProcess builds.
 */
class DtiConfigTest
{
	@TempDir
	File appData;

	private List<String> agentCommand(String configuration) throws Exception
	{
		File home = new File(appData, "DTI");
		home.mkdirs();
		// All three calls in the test share one temp folder and overwrite the same file. A null
		// configuration therefore gets defaults only because it comes first, before any file
		// exists.
		if(configuration != null)
			Files.writeString(new File(home, "configuration.xml").toPath(), "<configuration>" + configuration + "</configuration>");
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "arc.mf.dti.agent.DTIAgent").redirectErrorStream(true).redirectOutput(new File(appData, "out"));
		pb.environment().put("DTI_APPDATA", appData.getPath());
		// waitFor returns false if the child is still running after 30 seconds, and this assertion
		// then fails.
		assertTrue(pb.start().waitFor(30, TimeUnit.SECONDS));
		String out = Files.readString(new File(appData, "out").toPath());
		List<String> options = new ArrayList<>();
		// Only lines starting with -X, -d64 or -jar are kept, so each option must be printed on
		// its own line. Their order is kept, so the expected lists also check order.
		for(String line : out.split("\n"))
			if(line.startsWith("-X") || line.startsWith("-d64") || line.startsWith("-jar"))
				options.add(line.trim());
		assertTrue(out.contains(new File(home, "dtiagent.jar").getAbsolutePath()), out);
		return options;
	}

	@Test
	void agentCommandFollowsTheConfiguration() throws Exception
	{
		assertEquals(List.of("-Xmx256m", "-jar"), agentCommand(null));
		// With 4096 and no memory model the expected heap option is -Xmx2048m; only with the model
		// set to 64 does -d64 appear, followed by -Xmx4096m.
		assertEquals(List.of("-Xmx2048m", "-jar"),
			agentCommand("<jvm-max-memory-size>4096</jvm-max-memory-size>"));
		assertEquals(List.of("-d64", "-Xmx4096m", "-jar"),
			agentCommand("<jvm-max-memory-size>4096</jvm-max-memory-size><jvm-memory-model>64</jvm-memory-model>"));
	}
}

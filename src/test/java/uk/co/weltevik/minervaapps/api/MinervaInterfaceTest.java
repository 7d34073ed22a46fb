package uk.co.weltevik.minervaapps.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

/**
 * The embedding API in a JVM of its own: initialise, loadMetadata over the library model (the only
 * kind the trial mode of the licence stand-in opens), saveData, clean and destroy.
 */
class MinervaInterfaceTest {

	@Test
	void initialisesLoadsMetadataAndSavesData(@TempDir Path dir) throws Exception {
		// The program opens windows. Without a display, the test is skipped rather than failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (run under xvfb-run)");
		Files.createDirectories(dir.resolve("lib"));
		// Product file under lib, the folder the Embedder's --directoryProduct option names.
		Files.writeString(dir.resolve("lib/product.json"), "{\"id\": \"TEST_PRODUCT_ID\"}");
		Files.writeString(dir.resolve("metadata.txt"), "0\n0\n");
		String library = Path.of("Model Library", "Fire alarm.ast").toAbsolutePath().toString();
		// Under Surefire the test classpath is in that property; otherwise the JVM's own classpath
		// is used.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The child JVM has user.home and its working folder set to the temporary folder. Its
		// relative paths and home files therefore land there.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + dir, "-cp", cp, Embedder.class.getName(), library)
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// A child still running after the limit is killed, and its output is still read for the
		// failure message.
		boolean ended = p.waitFor(180, TimeUnit.SECONDS);
		if (!ended) p.destroyForcibly();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(ended && p.exitValue() == 0, out);
		assertTrue(out.contains("EVENT Application successfully initialised."), out);
		assertTrue(out.contains("EVENT Loading metadata succeeded."), out);
		assertTrue(out.contains("EVENT Saving data to CVS file succeeded. data.csv"), out);
		// the observation count, then the count of reportable marginals
		assertTrue(Files.readString(dir.resolve("data.csv")).matches("0\\R0\\R?"), Files.readString(dir.resolve("data.csv")));
		assertTrue(Files.exists(dir.resolve("current.cmp")));
	}

	/** An application embedding the program: the default model is the one named. */
	public static class Embedder {
		public static void main(String[] args) throws Exception {
			// These relative paths resolve against the working folder the test gives the child.
			Config.init(new String[] { "--directoryProduct", "lib", "--fileProperties", "minerva.properties" });
			MinervaProperties.setProperty("uk.co.weltevik.minerva.defaultModel", args[0]);
			// The environment starts before the window (started by the window, it first asks to accept the licence agreement).
			Environment.initialize();
			MinervaInterface mi = new MinervaInterface();
			mi.addMinervaListener(new MinervaListener() {
				public void minervaInitSucceeded(MinervaEvent e) { report(e); }
				public void minervaInitFailed(MinervaEvent e) { report(e); }
				public void minervaLoadMetadataSucceeded(MinervaEvent e) { report(e); }
				public void minervaLoadMetadataFailed(MinervaEvent e) { report(e); }
				public void minervaCompleteQuestionnaireSucceeded(MinervaEvent e) { report(e); }
				public void minervaCompleteQuestionnaireFailed(MinervaEvent e) { report(e); }
				// Only the save event also prints the file name, which the test checks.
				public void minervaSaveDataSucceeded(MinervaEvent e) { System.out.println("EVENT " + e.getMessage() + " " + e.getRelevantFilename()); }
				public void minervaSaveDataFailed(MinervaEvent e) { report(e); }
			});
			mi.initialise();
			mi.loadMetadata("metadata.txt");
			mi.saveData("data.csv");
			mi.clean();
			mi.destroy();
			// The window's threads would keep the JVM running, so the exit ends the process that
			// the test waits on.
			System.exit(0);
		}

		private static void report(MinervaEvent e) {
			System.out.println("EVENT " + e.getMessage());
		}
	}
}

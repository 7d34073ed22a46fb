/*
 * Checks developer main methods and the basic run tester. The first test sends both Environment
 * output and System.out into one buffer, runs three mains, then reads the lines back. It expects
 * the version string first, then five probabilities that sum to one, then a merged range list. The
 * second test writes an archive with no model file. It resets the tester's static counter through
 * reflection, then checks that the run fails and still counts that archive.
 */
package uk.co.weltevik.minervaapps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.util.BuildInformation;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.SortRanges;
import uk.co.weltevik.minerva.util.nptgenerator.ProbabilityCalculator;
import uk.co.weltevik.minerva.util.testers.BasicRunTester;

/** Developer mains with fixed inputs print what they compute. */
class DeveloperMainsTest {

	@Test
	void mainsPrintTheirResults(@TempDir Path product) throws Exception {
		ToolModels.testProduct(product);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The old streams are kept so the finally block can restore them. This stops later tests
		// writing into the buffer if a main throws.
		PrintStream out = Environment.out(), sysOut = System.out, capture = new PrintStream(bytes, true);
		Environment.setOut(capture);
		System.setOut(capture);
		try {
			BuildInformation.main(new String[0]);
			ProbabilityCalculator.main(new String[0]);
			SortRanges.main(new String[0]);
		} finally {
			Environment.setOut(out);
			System.setOut(sysOut);
		}
		// The split pattern treats a newline together with any spaces around it as one separator,
		// so blank lines and padding never become entries.
		String[] lines = bytes.toString().trim().split("\\s*\n\\s*");
		assertEquals(BuildInformation.getVersionString(), lines[0]);
		double total = 0;
		for (int i = 1; i <= 5; i++) total += Double.parseDouble(lines[i]); // Beta(0.1, 0.2) over five bins, normalised
		assertEquals(1.0, total, 1e-9);
		assertTrue(bytes.toString().contains("Merged list:\n[2.0, 3.0]\n[5.0, 6.0]"));
	}

	@Test
	void basicRunTesterCountsAModelThatFailsToLoad(@TempDir Path dir) throws Exception {
		ToolModels.testProduct(Files.createDirectory(dir.resolve("product")));
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("broken.cmp")))) {
			zip.putNextEntry(new ZipEntry("notes.txt")); // an archive without a model file fails to load
		}
		// counter_all is static and keeps its value across runs in the same JVM. Resetting it to
		// zero makes the count below reflect only this call.
		Field total = BasicRunTester.class.getDeclaredField("counter_all");
		total.setAccessible(true);
		((AtomicInteger) total.get(null)).set(0);
		assertFalse(BasicRunTester.testCalculation(dir.toString()));
		// A count of one shows that the archive which failed to load was still counted.
		assertEquals(1, ((AtomicInteger) total.get(null)).get());
	}
}

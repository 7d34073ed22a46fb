/*
 * Runs the program's main on a three-row risk-hierarchy CSV in a separate JVM, since the program
 * ends with System.exit. It then finds the single .cmp model that run saved and loads it in this
 * JVM. The test checks the loaded model's network names, its count of message-passing links and
 * the total number of observations over its scenarios. It is skipped when no display is present.
 */
package uk.co.weltevik.minervaapps.api.absa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minervaapps.util.ToolModels;

/**
 * Runs the program on a risk-hierarchy CSV in a JVM of its own (it ends with System.exit), with the
 * test product in its working folder, and loads the dated model it saves.
 */
class AbsaAMAInterfaceTest {

	@Test
	void aCsvBecomesAModelWithOneNetworkPerBusinessUnitAndControl(@TempDir Path product, @TempDir Path dir) throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (run under xvfb-run)");
		Files.createDirectories(dir.resolve("lib"));
		// The child JVM's working folder holds lib/product.json, where its program finds the
		// product file.
		Files.writeString(dir.resolve("lib/product.json"), "{\"id\": \"TEST_PRODUCT_ID\"}");
		// Each row runs from business unit down through process, risk and control, followed by
		// control and issue cells. The second row leaves its issue cells empty, and the third row
		// leaves its last cell empty.
		Files.writeString(dir.resolve("risks.csv"),
				"Retail Banking,Sell Products,Open Accounts,Fraud Risk,Identity Fraud,ID Checks,High,Green,Missing ID scans,Yellow,Medium,Rescan backlog\n"
				+ "Retail Banking,Sell Products,Open Accounts,Fraud Risk,Card Fraud,Card Limits,Med,Yellow,,,,\n"
				+ "Corporate Banking,Lend,Assess Credit,Credit Risk,Default Risk,Credit Review,Low,Red,Late reviews,Red,High,\n");
		// Under Surefire the test class path is read from its own property; otherwise the JVM's
		// class path is used.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// user.home and the working folder both point at the temporary folder, so the program's
		// files land there.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + dir, "-cp", cp, AbsaAMAInterface.class.getName(), "risks.csv")
				.directory(dir.toFile()).redirectErrorStream(true).start();
		boolean ended = p.waitFor(180, TimeUnit.SECONDS);
		// A run that does not end within 180 seconds is killed, and its output is still read and
		// shown in the failure message.
		if (!ended) p.destroyForcibly();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(ended && p.exitValue() == 0, out);

		List<Path> saved;
		try (Stream<Path> s = Files.list(dir)) {
			// The saved model's file name is not known in advance, so the folder is searched for
			// .cmp files, and exactly one must be present.
			saved = s.filter(f -> f.toString().endsWith(".cmp")).toList();
		}
		assertEquals(1, saved.size(), out);
		// The product must be set up in this JVM before Model.load.
		ToolModels.testProduct(product);
		Model m = Model.load(saved.get(0).toString());
		List<String> networks = new ArrayList<>();
		for (Object o : m.getExtendedBNList().getExtendedBNs()) networks.add(((ExtendedBN) o).getName().getShortDescription());
		// There are two business units and three controls across the three rows.
		assertTrue(networks.containsAll(List.of("Retail Banking", "Corporate Banking", "ID Checks", "Card Limits", "Credit Review")), networks.toString());
		// Three links, as many as there are controls.
		assertEquals(3, m.getMessagePassingLinks().size());
		int observations = 0;
		for (Object o : m.getScenarioList().getScenarios()) observations += ((Scenario) o).getObservations().size();
		assertEquals(11, observations); // 2 control cells on each of 3 controls, 3 + 2 issue cells
	}
}

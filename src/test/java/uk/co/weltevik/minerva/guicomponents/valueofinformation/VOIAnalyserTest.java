/*
 * Runs the value-of-information analysis on the oil model for decision D and utility U, with T
 * (the noisy test) and T1 (the perfect test) as candidate nodes. It compares the expected values
 * with hand-worked numbers and checks that the HTML report is written.
 */
package uk.co.weltevik.minerva.guicomponents.valueofinformation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.AnalysisModels;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.util.model.NodeBNPair;

/** Value of a perfect and of a noisy test of the oil for the drilling decision. */
class VOIAnalyserTest {

	@BeforeAll
	static void product(@TempDir Path dir) throws Exception {
		AnalysisModels.init(dir);
	}

	@Test
	void theMoreInformativeNodeHasTheGreaterValue(@TempDir Path dir) throws Exception {
		Model m = AnalysisModels.oil();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		NodeBNPair d = new NodeBNPair(ebn, ebn.getExtendedNodeWithUniqueIdentifier("D"));
		NodeBNPair t = new NodeBNPair(ebn, ebn.getExtendedNodeWithUniqueIdentifier("T"));
		NodeBNPair t1 = new NodeBNPair(ebn, ebn.getExtendedNodeWithUniqueIdentifier("T1"));
		NodeBNPair u = new NodeBNPair(ebn, ebn.getExtendedNodeWithUniqueIdentifier("U"));
		VOIAnalyser voi = new VOIAnalyser(m, m.getScenarioAtIndex(0), d, Arrays.asList(t, t1), u, true);
		assertTrue(voi.analyse(false));
		// EMV: drilling, 0.4 * 150 - 0.6 * 70 = 18; EV|PI: 0.48 * 95 (noisy test), 0.4 * 150 (perfect test)
		assertEquals(18, voi.emv, 0.01);
		// For T, P(pos) = 0.4 × 0.9 + 0.6 × 0.2 = 0.48 and P(oil | pos) = 0.36 / 0.48 = 0.75, so
		// drilling after pos is worth 0.75 × 150 − 0.25 × 70 = 95. After neg, drilling loses
		// money, so not drilling gives 0.
		assertEquals(45.6, voi.evpi[0], 0.01);
		assertEquals(60, voi.evpi[1], 0.01);
		// Each evppi is the evpi minus the EMV of 18: 45.6 − 18 and 60 − 18.
		assertEquals(27.6, voi.evppi[0], 0.01);
		assertEquals(42, voi.evppi[1], 0.01);
		assertTrue(voi.evppi[1] > voi.evppi[0]);
		File report = dir.resolve("voi.html").toFile();
		assertTrue(voi.writeHtml2(report) && report.length() > 0);
	}
}

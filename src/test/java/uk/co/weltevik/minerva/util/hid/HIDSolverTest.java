/*
 * Solves the library oil model as a decision tree, with the test T observed before the drill
 * decision D and utility U. It checks the HTML report the solver writes against a tree worked out
 * by hand. A second solver, built with no scenario from the first one's exported cached tree, must
 * write the same tree.
 */
package uk.co.weltevik.minerva.util.hid;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.AnalysisModels;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.util.hid.d3dt.UtilityCalculationFunction;

/** The decision tree of the oil problem, with the test observed before drilling. */
class HIDSolverTest {

	@BeforeAll
	static void product(@TempDir Path dir) throws Exception {
		AnalysisModels.init(dir);
	}

	@Test
	void theTreeGivesTheOptimalPolicyWorkedOutByHand(@TempDir Path dir) throws Exception {
		Model m = AnalysisModels.oil();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		// The final null means there is no cached tree, so this solver calculates the tree itself.
		HIDSolver solver = new HIDSolver(m, ebn, m.getScenarioAtIndex(0), "oil.cmp", HIDSolver.getUSFList().get(0),
				new UtilityCalculationFunction("ss_mean"), Arrays.asList(ebn.getExtendedNodeWithUniqueIdentifier("T")),
				Arrays.asList(ebn.getExtendedNodeWithUniqueIdentifier("D")), Arrays.asList(ebn.getExtendedNodeWithUniqueIdentifier("U")),
				3, false, false, true, true, null);
		assertTrue(solver.solveAsDT());
		// P(pos) = 0.48; given pos drill: 0.75 * 150 - 0.25 * 70 = 95; given neg not drilling (drill: -53.08)
		String tree = "<li><b>(T) = 45.6</b><ul><li>pos: p = 0.48 &rarr; [D] = 95.0<ul><li><b>drill: &lt;95.0&gt;</b></li>"
				+ "<li>not: &lt;0.0&gt;</li></ul></li><li>neg: p = 0.52 &rarr; [D] = 0.0<ul><li>drill: &lt;-53.077&gt;</li>"
				+ "<li><b>not: &lt;0.0&gt;</b></li></ul></li></ul></li>";
		// The supplier builds the failure message only when the check fails.
		assertTrue(report(solver, dir).contains(tree), () -> "the report misses " + tree);
		// the cached tree gives the same solution without calculating
		HIDSolver again = new HIDSolver(m, ebn, null, "oil.cmp", HIDSolver.getUSFList().get(0), new UtilityCalculationFunction("ss_mean"),
				Collections.singletonList(ebn.getExtendedNodeWithUniqueIdentifier("T")), Collections.singletonList(ebn.getExtendedNodeWithUniqueIdentifier("D")),
				Collections.singletonList(ebn.getExtendedNodeWithUniqueIdentifier("U")), 3, false, false, true, true,
				solver.getFullExportJSON().getJSONObject("cached_tree"));
		// Passing cached_tree from the first solver's export as the last argument makes this
		// solver reuse that tree.
		assertTrue(again.solveAsDT());
		assertTrue(report(again, dir).contains(tree));
	}

	/** The decision tree as the HID dialog writes it for the user. */
	private static String report(HIDSolver solver, Path dir) throws Exception {
		Path html = dir.resolve("dt.html");
		// writeDTasHTML reports success as its result; the report is then read back from the file.
		assertTrue(solver.writeDTasHTML(html.toString()));
		return Files.readString(html);
	}
}

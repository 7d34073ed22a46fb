package uk.co.weltevik.minerva.util.hid;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import uk.co.weltevik.minerva.util.hid.d3dt.D3Node;
import uk.co.weltevik.minerva.util.hid.d3dt.UtilityCalculationFunction;
import uk.co.weltevik.minerva.util.tree.decision.DTLink;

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
		HIDSolver solver = new HIDSolver(m, ebn, m.getScenarioAtIndex(0), "oil.cmp", HIDSolver.getUSFList().get(0),
				new UtilityCalculationFunction("ss_mean"), Arrays.asList(ebn.getExtendedNodeWithUniqueIdentifier("T")),
				Arrays.asList(ebn.getExtendedNodeWithUniqueIdentifier("D")), Arrays.asList(ebn.getExtendedNodeWithUniqueIdentifier("U")),
				3, false, false, true, true, null);
		assertTrue(solver.solveAsDT());
		// P(pos) = 0.48; given pos drill: 0.75 * 150 - 0.25 * 70 = 95; given neg not drilling (drill: -53.08)
		D3Node root = solver.getDT().getRoot();
		assertEquals("T", root.getLabel());
		assertEquals(0.48 * 95, root.getValue(), 0.01);
		for (DTLink l : root.linksOut) {
			D3Node decision = l.getTo();
			boolean pos = l.getLabel().equals("pos");
			assertEquals(pos ? 0.48 : 0.52, l.getValue(), 1e-3);
			assertEquals(pos ? "drill" : "not", decision.getLinkOptimal().getLabel());
			assertEquals(pos ? 95 : 0, decision.getValue(), 0.01);
		}
		// the cached tree gives the same solution without calculating
		HIDSolver again = new HIDSolver(m, ebn, null, "oil.cmp", HIDSolver.getUSFList().get(0), new UtilityCalculationFunction("ss_mean"),
				Collections.singletonList(ebn.getExtendedNodeWithUniqueIdentifier("T")), Collections.singletonList(ebn.getExtendedNodeWithUniqueIdentifier("D")),
				Collections.singletonList(ebn.getExtendedNodeWithUniqueIdentifier("U")), 3, false, false, true, true,
				solver.getFullExportJSON().getJSONObject("cached_tree"));
		assertTrue(again.solveAsDT());
		assertEquals(45.6, again.getDT().getRoot().getValue(), 0.01);
		String html = dir.resolve("dt.html").toString();
		assertTrue(again.writeDTasHTML(html));
		assertTrue(Files.readString(dir.resolve("dt.html")).contains("<b>drill: "));
	}
}

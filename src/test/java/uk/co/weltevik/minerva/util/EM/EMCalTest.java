/*
 * Checks that EM calibration learns the tables of a two-node network A -> B from 100 cases. The
 * cases are run once complete and once with A missing in half of each group, and the learned
 * tables are compared with the case frequencies. csv writes the cases, model builds a network with
 * uniform tables, and learn runs EMCal to convergence and reads back P(a1), P(b1 | a1) and P(b1 |
 * a2).
 */
package uk.co.weltevik.minerva.util.EM;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.AnalysisModels;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/** Learning A -> B (both uniform to begin with) from 100 cases: P(a1) 0.3, P(b1 | a1) 0.8, P(b1 | a2) 0.4. */
class EMCalTest {

	@BeforeAll
	static void product(@TempDir Path dir) throws Exception {
		// Must run before a model is created.
		AnalysisModels.init(dir);
	}

	/** The cases; "?" for A in the first missingA percent of each group. */
	private static String csv(Path dir, int missingA) throws Exception {
		StringBuilder sb = new StringBuilder("A,B\n");
		// The frequencies follow from the counts: a1 covers 24 + 6 = 30 of 100, giving 0.3. Of
		// those, 24/30 = 0.8 are b1, and of the 70 a2 cases 28/70 = 0.4 are b1.
		int[][] groups = { { 24, 0, 0 }, { 6, 0, 1 }, { 28, 1, 0 }, { 42, 1, 1 } }; // count, a, b
		for (int[] g : groups)
			for (int i = 0; i < g[0]; i++) sb.append(i < g[0] * missingA / 100 ? "?" : g[1] == 0 ? "a1" : "a2").append(',').append(g[2] == 0 ? "b1" : "b2").append('\n');
		Path f = dir.resolve("cases" + missingA + ".csv");
		Files.writeString(f, sb.toString());
		return f.toString();
	}

	private static Model model() throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ExtendedNode a = AnalysisModels.labelled(ebn, "A", new double[][] { { 0.5, 0.5 } }, new ExtendedNode[0], "a1", "a2");
		AnalysisModels.labelled(ebn, "B", new double[][] { { 0.5, 0.5 }, { 0.5, 0.5 } }, new ExtendedNode[] { a }, "b1", "b2");
		return m;
	}

	private static float[][] learn(Model m, Data data) throws Exception {
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		EMCal em = new EMCal(m, ebn, data, "?", "test.cmp", new ArrayList<>(), true);
		em.setMaxIterations(100);
		// The tight threshold with up to 100 iterations lets the tables settle well within the
		// 1e-4 and 1e-3 tolerances.
		em.threshold = 1e-7;
		em.calculateEM();
		assertFalse(em.lastCalculationNotCompleted);
		assertTrue(em.isConverged());
		float[][] a = ebn.getExtendedNodeWithUniqueIdentifier("A").getNPT(), b = ebn.getExtendedNodeWithUniqueIdentifier("B").getNPT();
		// The tables are indexed [state][parent state]: A's [0][0] is P(a1), and B's [0][0] and
		// [0][1] are P(b1) given a1 and a2.
		return new float[][] { { a[0][0] }, { b[0][0], b[0][1] } };
	}

	@Test
	void completeDataGiveTheFrequencies(@TempDir Path dir) throws Exception {
		float[][] p = learn(model(), new Data(csv(dir, 0), "?", ","));
		assertEquals(0.3, p[0][0], 1e-4);
		assertEquals(0.8, p[1][0], 1e-4);
		assertEquals(0.4, p[1][1], 1e-4);
	}

	@Test
	void missingValuesAreFilledInByTheirExpectations(@TempDir Path dir) throws Exception {
		// A missing in half of each group: the frequencies are still the most likely parameters
		float[][] p = learn(model(), new Data(csv(dir, 50), "?", ","));
		// Missing values are fitted iteratively instead of counted, so the tolerance is looser
		// than with complete data.
		assertEquals(0.3, p[0][0], 1e-3);
		assertEquals(0.8, p[1][0], 1e-3);
		assertEquals(0.4, p[1][1], 1e-3);
	}
}

/*
 * Builds small labelled networks and runs the sensitivity analysis of target Y over one scenario.
 * The first test measures how far P(Y = y1) moves across each source's states. The second renders
 * the HTML report and counts the cells in its table rows.
 */
package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.AnalysisModels;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;

/** Y depends strongly on A and weakly on B: A's bar is the wider. */
class SensitivityAnalyserTest {

	@BeforeAll
	static void product(@TempDir Path dir) throws Exception {
		AnalysisModels.init(dir);
	}

	/** The spread of P(Y = y1) over the states of the source. */
	private static double spread(SensitivityAnalysisScenarioData d, ExtendedNode target, ExtendedNode source) {
		// Returns max minus min of P(y1) over the source's initial states; min starts at 1 and max
		// at 0 because each value is a probability, so a source with no states would give -1.
		HashMap details = d.sourcesDetails.get(source);
		ExtendedState y1 = (ExtendedState) d.targetInitialStates.get(0);
		double min = 1, max = 0;
		for (Object s : (List) details.get("INITIALSTATES")) {
			double v = SensitivityAnalyser.getValueOf(details, target, y1, (ExtendedState) s, false);
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		return max - min;
	}

	@Test
	void theStrongerInfluenceComesFirst() throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		LabelledEN a = AnalysisModels.labelled(ebn, "A", new double[][] { { 0.5, 0.5 } }, new ExtendedNode[0], "a1", "a2");
		LabelledEN b = AnalysisModels.labelled(ebn, "B", new double[][] { { 0.5, 0.5 } }, new ExtendedNode[0], "b1", "b2");
		// Rows run over A's states outside B's: (a1,b1) 0.9, (a1,b2) 0.8, (a2,b1) 0.2, (a2,b2)
		// 0.1. With both parents uniform, P(y1 | a1) is the mean of 0.9 and 0.8.
		LabelledEN y = AnalysisModels.labelled(ebn, "Y", new double[][] { { 0.9, 0.1 }, { 0.8, 0.2 }, { 0.2, 0.8 }, { 0.1, 0.9 } },
				new ExtendedNode[] { a, b }, "y1", "y2");
		m.addScenario("Scenario 1");
		SensitivityAnalyser sa = new SensitivityAnalyser(m);
		sa.setTarget(new NodeBNPair(ebn, y));
		// B is listed before A, and the sources are read back below by this position: index 0 for
		// B and 1 for A.
		sa.setSources(Arrays.asList(new NodeBNPair(ebn, b), new NodeBNPair(ebn, a)));
		sa.addScenario(m.getScenarioAtIndex(0));
		assertTrue(sa.analyse());
		SensitivityAnalysisScenarioData d = sa.getScenarioData().get(0);
		ExtendedNode target = sa.getTarget().getNode();
		ExtendedNode sb = ((NodeBNPair) sa.getSources().get(0)).getNode(), sA = ((NodeBNPair) sa.getSources().get(1)).getNode();
		// P(y1) = 0.5 × 0.85 + 0.5 × 0.15 = 0.5.
		assertEquals(0.5, d.targetDataSet.getDataPointAtOrderPosition(0).getValue(), 1e-6);
		// P(y1 | a1) = 0.85, P(y1 | a2) = 0.15; P(y1 | b1) = 0.55, P(y1 | b2) = 0.45
		assertEquals(0.7, spread(d, target, sA), 1e-6);
		assertEquals(0.1, spread(d, target, sb), 1e-6);
	}

	/** Y's third state is impossible; the report's rows still hold one cell per state of Y. */
	@Test
	void theReportTableKeepsACellForATargetStateOfZero() throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		LabelledEN a = AnalysisModels.labelled(ebn, "A", new double[][] { { 0.5, 0.5 } }, new ExtendedNode[0], "a1", "a2");
		LabelledEN y = AnalysisModels.labelled(ebn, "Y", new double[][] { { 0.9, 0.1, 0 }, { 0.2, 0.8, 0 } },
				new ExtendedNode[] { a }, "y1", "y2", "y3");
		m.addScenario("Scenario 1");
		SensitivityAnalyser sa = new SensitivityAnalyser(m);
		sa.settings.outputTornados = false;
		sa.setTarget(new NodeBNPair(ebn, y));
		sa.setSources(Arrays.asList(new NodeBNPair(ebn, a)));
		sa.addScenario(m.getScenarioAtIndex(0));
		assertTrue(sa.analyse());
		String html = SensitivityAnalysisHTMLWriter.generateHtml(sa);
		// Takes the report from the end of the first table head to the next closing table tag,
		// which is the body of that table.
		String body = html.substring(html.indexOf("</thead>"), html.indexOf("</table>", html.indexOf("</thead>")));
		// a row: the source label (first row only), the source state, then one cell per state of Y
		String[] rows = body.split("<tr>");
		// Splitting on row starts gives the text before the first row plus one piece per state of
		// A.
		assertEquals(3, rows.length);
		// The first row holds the source label, the source state and three cells for y1, y2 and
		// y3, the last being the zero state; the second row lacks the label.
		assertEquals(5, rows[1].split("<td").length - 1);
		assertEquals(4, rows[2].split("<td").length - 1);
	}
}

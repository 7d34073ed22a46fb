/*
 * Builds a one-node model, gives the helper data set defaults for that node, and calls
 * writeMonitorDefaults twice. Both calls must return equal lists of three entries, so writing must
 * not use up or change what the helper holds.
 */
package uk.co.weltevik.minerva.guicomponents.guihelperclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.AnalysisModels;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;

/** The monitor defaults that a model save writes. */
class QuestionnaireMonitorPanelHelperTest {

	@BeforeAll
	static void product(@TempDir Path dir) throws Exception {
		// Writes the test product file, points Config at the temporary directory and turns off
		// Model.checkMonitorsOpen, once for the whole class.
		AnalysisModels.init(dir);
	}

	/** A node's data set defaults are written by every save, not only by the first. */
	@Test
	void aSecondSaveWritesTheSameDefaults() throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		LabelledEN a = AnalysisModels.labelled(ebn, "A", new double[][] { { 0.5, 0.5 } }, new ExtendedNode[0], "a1", "a2");
		QuestionnaireMonitorPanelHelper helper = new QuestionnaireMonitorPanelHelper();
		helper.setModel(m);
		helper.setMonitorDefaults(new ObjectDefaults());
		ObjectDefaults nodeDefaults = new ObjectDefaults();
		HashMap dataSets = new HashMap();
		dataSets.put("0", new ObjectDefaults());
		nodeDefaults.addObjectAsDefaultToMap("AdvancedGraphDataSetList", dataSets);
		// The node defaults are keyed by the node object itself.
		helper.getNodeMonitorDefaults().put(a, nodeDefaults);
		List first = helper.writeMonitorDefaults();
		// The first call's list is the baseline that the second call must equal.
		assertEquals(3, first.size());
		assertEquals(first, helper.writeMonitorDefaults());
	}
}

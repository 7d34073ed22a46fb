package uk.co.weltevik.minerva.model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.model.DataSet;

/** Small models, made by code, for the tests of the analysis tools. */
public class AnalysisModels {

	/** The headless test product. */
	public static void init(Path dir) throws Exception {
		// The product directory must hold product.json before Config.init is pointed at it.
		Files.writeString(dir.resolve("product.json"), "{\"id\": \"TEST_PRODUCT_ID\"}");
		Config.init(new String[] { "--directoryProduct", dir.toString() });
		// This is a static flag, so it holds for every model that later tests in the JVM make.
		Model.checkMonitorsOpen = false;
	}

	/**
	 * The npt rows follow the parents' state combinations, with the first parent changing slowest.
	 * Each row has one value per state.
	 */
	public static LabelledEN labelled(ExtendedBN ebn, String id, double[][] npt, ExtendedNode[] parents, String... states) throws Exception {
		LabelledEN n = ebn.addLabelledNode(id, id);
		DataSet ds = new DataSet();
		for (String s : states) ds.addLabelledDataPoint(s);
		n.createExtendedStates(ds);
		// Parents are linked first, and setNPT is given them in the same order as the rows.
		for (ExtendedNode p : parents) p.addChild(n);
		n.setNPT(npt, new ArrayList(Arrays.asList(parents)));
		return n;
	}

	/**
	 * Oil: oil (0.4) or dry; test T reads pos with P 0.9 given oil, 0.2 given dry, and T1 reads
	 * oil without error; decision D (drill, not) with T as informational parent; utility U
	 * (states -70, 0, 150) = 150 when drilling for oil, -70 when drilling dry, 0 otherwise.
	 */
	public static Model oil() throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		LabelledEN o = labelled(ebn, "O", new double[][] { { 0.4, 0.6 } }, new ExtendedNode[0], "oil", "dry");
		LabelledEN t = labelled(ebn, "T", new double[][] { { 0.9, 0.1 }, { 0.2, 0.8 } }, new ExtendedNode[] { o }, "pos", "neg");
		labelled(ebn, "T1", new double[][] { { 1, 0 }, { 0, 1 } }, new ExtendedNode[] { o }, "pos", "neg");
		LabelledEN d = labelled(ebn, "D", new double[][] { { 0.5, 0.5 }, { 0.5, 0.5 } }, new ExtendedNode[] { t }, "drill", "not");
		ContinuousIntervalEN u = ebn.addContinuousIntervalNode("U", "U");
		DataSet ds = new DataSet();
		// Each state is an interval one unit wide, centred on one utility value: -70, 0 and 150.
		ds.addIntervalDataPoint(-70.5, -69.5);
		ds.addIntervalDataPoint(-0.5, 0.5);
		ds.addIntervalDataPoint(149.5, 150.5);
		u.createExtendedStates(ds);
		// U's parents are D then O, the order that the rows below follow.
		d.addChild(u);
		o.addChild(u);
		// rows: (drill, oil), (drill, dry), (not, oil), (not, dry)
		u.setNPT(new double[][] { { 0, 0, 1 }, { 1, 0, 0 }, { 0, 1, 0 }, { 0, 1, 0 } }, new ArrayList(Arrays.asList(d, o)));
		m.addScenario("Scenario 1");
		return m;
	}
}

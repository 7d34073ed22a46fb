/*
 * Exercises the model core end to end: small networks are built through helper methods, given node
 * tables or expressions and scenarios, calculated, and their marginals checked against values
 * worked by hand. Other tests save and load a model and check that names, expression text, state
 * ranges and results come back the same. Some read and write metadata links, data points and net
 * files directly. Each test builds its own model from Model.createEmptyModel, so tests share only
 * what testProduct sets up once, and a scenario's index in result follows the order of its
 * addScenario call.
 */
package uk.co.weltevik.minerva.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.metadata.MetaDataLink;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.AbsoluteDataPoint;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;

/** The model core: building, calculating, saving and loading a model, and the rules beneath. */
class ModelCoreTest {

	/** The product directory holds the test product, which runs headless. */
	@BeforeAll
	static void testProduct(@TempDir Path dir) throws Exception {
		// Runs once for the class before any model is built, and @TempDir gives it a fresh
		// directory of its own.
		AnalysisModels.init(dir);
	}

	/**
	 * The id doubles as the node's name, and there is one state per label in the given order, so
	 * state index i is states[i].
	 */
	private static LabelledEN labelled(ExtendedBN ebn, String id, String... states) throws Exception {
		LabelledEN n = ebn.addLabelledNode(id, id);
		DataSet ds = new DataSet();
		for (String s : states) ds.addLabelledDataPoint(s);
		n.createExtendedStates(ds);
		return n;
	}

	/**
	 * Observations name a state by its id, not its position, so tests map a position to the id
	 * through the node's state list.
	 */
	private static int stateId(ExtendedNode n, int index) {
		return ((ExtendedState) n.getExtendedStates().get(index)).getId();
	}

	/**
	 * Reads the marginal of node n from the store filled by the last calculation; the scenario
	 * argument is an index in the order the scenarios were added.
	 */
	private static MarginalDataItem result(Model m, ExtendedBN ebn, ExtendedNode n, int scenario) {
		return m.getMarginalDataStore().getMarginalDataItemListForNode(ebn, n).getMarginalDataItemAtIndex(scenario);
	}

	/** P(lower <= X <= upper) from an interval marginal. */
	private static double mass(MarginalDataItem mdi, double lower, double upper) {
		// Sums only intervals lying wholly inside [lower, upper]; an interval straddling a bound
		// adds nothing, so the result falls short unless the bounds fall on state edges.
		double p = 0;
		for (Object o : mdi.getDataset().getDataPoints()) {
			IntervalDataPoint dp = (IntervalDataPoint) o;
			if (dp.getIntervalLowerBound() >= lower && dp.getIntervalUpperBound() <= upper) p += dp.getValue();
		}
		return p;
	}

	/**
	 * Parent p (Low 0.7, High 0.3) and a simulation child c ~ Normal(0, 1) when p is Low and
	 * Normal(10, 1) when p is High, with p = High observed in the first scenario.
	 */
	private static Model normalOnParent() throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		LabelledEN p = labelled(ebn, "p", "Low", "High");
		p.setNPT(new double[] { 0.7, 0.3 });
		ContinuousIntervalEN c = ebn.addContinuousIntervalNode("c", "c");
		c.setSimulationNode(true);
		p.addChild(c);
		// The partition runs over p's states in order: the first expression applies when p is Low,
		// the second when it is High.
		c.setPartitionedExpressionModelNodes(new ArrayList(Arrays.asList(p)));
		c.setPartitionedExpressions(new ArrayList(Arrays.asList(ExpressionParser.parseFunctionFromString("Normal(0, 1)", null, false),
				ExpressionParser.parseFunctionFromString("Normal(10, 1)", null, false))));
		// Scenario 0 observes p as High through the id of its state at index 1; scenario 1 holds
		// no evidence.
		m.addScenario("High").addHardEvidenceObservation(ebn.getId(), p.getId(), stateId(p, 1));
		m.addScenario("Prior");
		return m;
	}

	@Test
	void aModelIsCalculatedSavedAndLoadedBackWithTheSameResults(@TempDir Path dir) throws Exception {
		Model m = normalOnParent();
		m.calculate();
		assertTrue(m.isLastPropagationSuccessful());
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ExtendedNode c = ebn.getExtendedNodeWithUniqueIdentifier("c");
		MarginalDataItem high = result(m, ebn, c, 0);
		assertEquals(10.0, high.getMeanValue(), 0.05);
		assertEquals(1.0, high.getVarianceValue(), 0.05);
		// With p observed High, c is Normal(10, 1), and [8, 12] spans two standard deviations
		// either side, holding about 0.9545.
		assertEquals(0.9545, mass(high, 8, 12), 0.01);
		MarginalDataItem prior = result(m, ebn, c, 1);
		assertEquals(3.0, prior.getMeanValue(), 0.05); // 0.7 * 0 + 0.3 * 10
		assertEquals(22.0, prior.getVarianceValue(), 0.3); // 1 + 0.7 * 0.3 * 100
		// A completed calculation leaves the network marked as not needing another.
		assertFalse(m.isEbnRecalculationRequired(ebn));

		// The loaded model is compared before it is calculated, so its results must come back with
		// the load itself.
		String file = dir.resolve("normal.cmp").toString();
		m.save(file);
		Model back = Model.load(file);
		ExtendedBN ebn2 = back.getExtendedBNAtIndex(0);
		ExtendedNode c2 = ebn2.getExtendedNodeWithUniqueIdentifier("c");
		assertEquals(2, back.getScenarioList().getScenarios().size());
		// Each scenario's mean must agree to within 1e-9 and its number of intervals exactly.
		for (int s = 0; s < 2; s++) {
			MarginalDataItem a = result(m, ebn, c, s), b = result(back, ebn2, c2, s);
			assertEquals(a.getMeanValue(), b.getMeanValue(), 1e-9);
			assertEquals(a.getDataset().getDataPoints().size(), b.getDataset().getDataPoints().size());
		}
		// the loaded model calculates again with the same results
		back.getScenarioAtIndex(1).addHardEvidenceObservation(ebn2.getId(), ebn2.getExtendedNodeWithUniqueIdentifier("p").getId(), stateId(p(back), 0));
		// Scenario 1 now observes p as Low, so after recalculating c there is Normal(0, 1) with
		// mean 0, while scenario 0 still gives 10.
		back.calculate();
		assertEquals(10.0, result(back, ebn2, c2, 0).getMeanValue(), 0.05);
		assertEquals(0.0, result(back, ebn2, c2, 1).getMeanValue(), 0.05);
	}

	@Test
	void aNodeNameWithAnAccentIsLoadedBackUnchanged(@TempDir Path dir) throws Exception {
		Model m = Model.createEmptyModel();
		labelled(m.getExtendedBNAtIndex(0), "a", "a1", "a2").getName().setShortDescription("Café");
		String file = dir.resolve("accent.cmp").toString();
		// A non-ASCII character in the short description checks the text encoding used by save and
		// load.
		m.save(file);
		assertEquals("Café", Model.load(file).getExtendedBNAtIndex(0).getExtendedNodeWithUniqueIdentifier("a").getName().getShortDescription());
	}

	@Test
	void anExpressionWrittenOverTwoLinesIsLoadedBackOverTwoLines(@TempDir Path dir) throws Exception {
		Model m = Model.createEmptyModel();
		ContinuousIntervalEN x = m.getExtendedBNAtIndex(0).addContinuousIntervalNode("x", "x");
		// The first parameter's text holds a line break, which must come back through
		// getParametersWithFormatting rather than being flattened.
		x.setExpression(new ExtendedNodeFunction("Normal", new ArrayList(Arrays.asList("1 +\n2", "1"))));
		String file = dir.resolve("lines.cmp").toString();
		m.save(file);
		ExtendedNode back = Model.load(file).getExtendedBNAtIndex(0).getExtendedNodeWithUniqueIdentifier("x");
		assertEquals("1 +\n2", back.getExpression().getParametersWithFormatting().get(0));
	}

	/**
	 * Looks p up again by its identifier, since a loaded model holds node objects distinct from
	 * those built before saving.
	 */
	private static ExtendedNode p(Model m) {
		return m.getExtendedBNAtIndex(0).getExtendedNodeWithUniqueIdentifier("p");
	}

	@Test
	void anExpressionGivesTheNodeTableOfItsDistribution() throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ContinuousIntervalEN x = ebn.addContinuousIntervalNode("x", "x");
		DataSet ds = new DataSet();
		// The cuts at -1 and 1, with open ends at both infinities, place all of the distribution's
		// mass in the three states.
		ds.addIntervalDataPoint(Double.NEGATIVE_INFINITY, -1);
		ds.addIntervalDataPoint(-1, 1);
		ds.addIntervalDataPoint(1, Double.POSITIVE_INFINITY);
		x.createExtendedStates(ds);
		x.setExpression(ExpressionParser.parseFunctionFromString("Normal(0, 1)", null, false));
		// With no parents the table has a single column, index 0; for Normal(0, 1) the tails below
		// -1 and above 1 each hold 0.1587 and the middle 0.6827.
		ebn.regenerateNPT(x);
		float[][] npt = x.getNPT();
		assertEquals(0.1587, npt[0][0], 1e-3);
		assertEquals(0.6827, npt[1][0], 1e-3);
		assertEquals(0.1587, npt[2][0], 1e-3);
	}

	@Test
	void stateRangesAreReadBackFromXmlWrittenWithoutIndentation(@TempDir Path dir) throws Exception {
		Model m = Model.createEmptyModel();
		ContinuousIntervalEN x = m.getExtendedBNAtIndex(0).addContinuousIntervalNode("x", "x");
		DataSet ds = new DataSet();
		ds.addIntervalDataPoint(0, 1);
		ds.addIntervalDataPoint(1, 5);
		x.createExtendedStates(ds);
		Path file = dir.resolve("model.xml");
		// asXML writes the whole document as one unindented string, so reading must not depend on
		// whitespace between elements.
		Files.writeString(file, XMLUtilities.writeXML(m).asXML());
		ExtendedNode back = FileHandler.readXMLModel(file.toString()).getExtendedBNAtIndex(0).getExtendedNodeWithUniqueIdentifier("x");
		// The state at index 1 is [1, 5], so its upper bound must read back as exactly 5.
		assertEquals(5.0, ((ExtendedState) back.getExtendedStates().get(1)).getRange().getUpperBound(), 0);
	}

	@Test
	void aStateCoveringTheWholeSupportOfAHypergeometricHoldsAllItsMass() throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		IntegerIntervalEN x = ebn.addIntegerIntervalNode("x", "x");
		DataSet ds = new DataSet();
		ds.addIntervalDataPoint(-1, 10); // every count 0 .. 5 of the 5 draws
		ds.addIntervalDataPoint(11, 20);
		x.createExtendedStates(ds);
		// With the count limited to 0 .. 5, the first state holds probability 1 and the second,
		// [11, 20], holds 0, to within 1e-6.
		x.setExpression(ExpressionParser.parseFunctionFromString("Hypergeometric(50, 10, 5)", null, false));
		ebn.regenerateNPT(x);
		float[][] npt = x.getNPT();
		assertEquals(1.0, npt[0][0], 1e-6);
		assertEquals(0.0, npt[1][0], 1e-6);
	}

	/** p in [0, 100] and c ~ Beta(1, 1, p, p + 1): c states between the sampled unit intervals get no mass and are filled. */
	@Test
	void aGapBetweenSampledModesIsFilledAtItsNeighboursDensity() throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ContinuousIntervalEN p = ebn.addContinuousIntervalNode("p", "p");
		DataSet ps = new DataSet();
		ps.addIntervalDataPoint(0, 100);
		p.createExtendedStates(ps);
		// p has a single state [0, 100] holding probability 1.
		p.setNPT(new double[] { 1.0 });
		ContinuousIntervalEN c = ebn.addContinuousIntervalNode("c", "c");
		DataSet cs = new DataSet();
		// Six bounds give five c states, [-10, 1], [1, 49], [49, 51], [51, 99] and [99, 110], of
		// widths 11, 48, 2, 48 and 11.
		double[] bounds = { -10, 1, 49, 51, 99, 110 };
		for (int i = 0; i + 1 < bounds.length; i++) cs.addIntervalDataPoint(bounds[i], bounds[i + 1]);
		c.createExtendedStates(cs);
		p.addChild(c);
		c.setExpression(ExpressionParser.parseFunctionFromString("Beta(1, 1, p, p + 1)", null, false));
		ebn.regenerateNPT(c);
		// Dividing each probability by its state's width, 11 and 48, turns it into a density, and
		// the check passes when the two densities are equal.
		float[][] npt = c.getNPT();
		// the gap [1, 49) takes the density of its thinner neighbour [-10, 1), not that times its width
		assertEquals(npt[0][0] / 11, npt[1][0] / 48, 1e-5);
	}

	/** a (0.2, 0.8) -> b with P(b1 | a1) = 0.9 and P(b1 | a2) = 0.3. */
	private static Model twoNodes(double[] priorOfA) throws Exception {
		// a takes the prior passed in, so one test can make a2 impossible; b's table has one row
		// per state of a, each row summing to 1.
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		LabelledEN a = labelled(ebn, "a", "a1", "a2");
		LabelledEN b = labelled(ebn, "b", "b1", "b2");
		a.addChild(b);
		a.setNPT(priorOfA);
		b.setNPT(new double[][] { { 0.9, 0.1 }, { 0.3, 0.7 } }, new ArrayList(Arrays.asList(a)));
		return m;
	}

	@Test
	void recalculatingAfterTheEvidenceChangesGivesTheNewPosterior() throws Exception {
		Model m = twoNodes(new double[] { 0.2, 0.8 });
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ExtendedNode a = ebn.getExtendedNodeWithUniqueIdentifier("a"), b = ebn.getExtendedNodeWithUniqueIdentifier("b");
		Scenario s = m.addScenario("b");
		s.addHardEvidenceObservation(ebn.getId(), b.getId(), stateId(b, 0));
		m.calculate();
		// P(b1) = 0.2 × 0.9 + 0.8 × 0.3 = 0.42 and P(a1, b1) = 0.18, so P(a1 | b1) = 0.18 / 0.42 ≈
		// 0.4286.
		assertEquals(0.18 / 0.42, ((DataPoint) result(m, ebn, a, 0).getDataset().getDataPoints().get(0)).getValue(), 1e-6);
		// The scenario is emptied and given b2 instead, so the result must not carry over from the
		// b1 calculation.
		s.clearAllObservations(false);
		s.addHardEvidenceObservation(ebn.getId(), b.getId(), stateId(b, 1)); // b2 was ruled out by the first calculation
		// Applying the scenario alone is enough for a's marginals to read P(a1 | b2) = 0.2 × 0.1 /
		// (0.2 × 0.1 + 0.8 × 0.7) = 0.02 / 0.58 ≈ 0.0345.
		m.applyScenario(s, true, 1, null);
		assertEquals(0.02 / 0.58, a.getMarginalsAsDoubles()[0], 1e-6);
		m.calculate();
		assertEquals(0.02 / 0.58, ((DataPoint) result(m, ebn, a, 0).getDataset().getDataPoints().get(0)).getValue(), 1e-6);
		// With every observation removed, a's marginal returns to its prior 0.2.
		m.clearAllObservations();
		m.calculate();
		assertEquals(0.2, ((DataPoint) result(m, ebn, a, 0).getDataset().getDataPoints().get(0)).getValue(), 1e-6);
	}

	@Test
	void evidenceOnAnImpossibleStateIsInconsistent() throws Exception {
		// a's prior puts probability 0 on a2, so evidence on a2 has zero probability.
		Model m = twoNodes(new double[] { 1.0, 0.0 });
		// Even with quietInconsistentEvidence set, calculate still throws to the caller and the
		// propagation is recorded as unsuccessful.
		m.quietInconsistentEvidence = true;
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ExtendedNode a = ebn.getExtendedNodeWithUniqueIdentifier("a");
		m.addScenario("a2").addHardEvidenceObservation(ebn.getId(), a.getId(), stateId(a, 1));
		assertThrows(InconsistentEvidenceException.class, m::calculate);
		assertFalse(m.isLastPropagationSuccessful());
	}

	@Test
	void dynamicDiscretisationConvergesOnTheDistribution() throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ContinuousIntervalEN x = ebn.addContinuousIntervalNode("x", "x");
		// The second parameter of Normal is a variance, as the asserted variance 4 shows.
		x.setSimulationNode(true);
		x.setExpression(ExpressionParser.parseFunctionFromString("Normal(5, 4)", null, false));
		m.addScenario("Case 1");
		m.setSimulationNoOfIterations(50);
		// The starting number of states is kept so the check after calculating can show that
		// states were added.
		int before = x.getExtendedStates().size();
		m.calculate();
		MarginalDataItem r = result(m, ebn, x, 0);
		assertEquals(5.0, r.getMeanValue(), 0.02);
		assertEquals(4.0, r.getVarianceValue(), 0.1);
		assertTrue(x.getExtendedStates().size() > before);
		// Discretisation must have stopped, and the last entry of the entropy errors must be under
		// 0.05.
		double[] errors = x.getEntropyErrors();
		assertFalse(x.isContinueToDynamicallyDiscretise()); // converged before the last iteration
		assertTrue(errors[errors.length - 1] < 0.05);
	}

	/** An integer node with point states 0, 1, 2 (and the given probabilities when a parent). */
	private static IntegerIntervalEN integer(ExtendedBN ebn, String id, double... npt) throws Exception {
		// Each state is the single point [i, i]; with no probabilities given the table is left
		// unset, for a child whose table comes from its expression.
		IntegerIntervalEN n = ebn.addIntegerIntervalNode(id, id);
		DataSet ds = new DataSet();
		for (int i = 0; i < 3; i++) ds.addIntervalDataPoint(i, i);
		n.createExtendedStates(ds);
		if (npt.length > 0) n.setNPT(npt);
		return n;
	}

	@Test
	void anIntegerSumIsWidenedAndSplitIntoItsExactDistribution() throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		IntegerIntervalEN s = integer(ebn, "s");
		s.setSimulationNode(true);
		// Parent a takes 0, 1, 2 with 0.2, 0.5, 0.3, giving mean 1.1 and variance 0.5 + 1.2 - 1.1²
		// = 0.49; b and c work out the same way.
		integer(ebn, "a", 0.2, 0.5, 0.3).addChild(s);
		integer(ebn, "b", 0.6, 0.3, 0.1).addChild(s);
		integer(ebn, "c", 0.1, 0.1, 0.8).addChild(s);
		s.setExpression(ExpressionParser.parseFunctionFromString("Arithmetic(a + b + c)", null, false));
		m.addScenario("Prior");
		// s starts with only the points 0, 1 and 2, but a + b + c can reach 6, so calculating must
		// widen its states.
		m.calculate();
		MarginalDataItem r = result(m, ebn, s, 0);
		assertEquals(3.3, r.getMeanValue(), 1e-3); // 1.1 + 0.5 + 1.7
		assertEquals(1.35, r.getVarianceValue(), 1e-3); // 0.49 + 0.45 + 0.41
		assertEquals(7, s.getExtendedStates().size()); // the points 0 .. 6
		assertEquals(0.024, mass(r, 6, 6), 1e-6); // 0.3 * 0.1 * 0.8
	}

	@Test
	void aValueBetweenTwoIntegerStatesGoesToTheStateBelow() throws Exception {
		IntegerIntervalEN n = integer(Model.createEmptyModel().getExtendedBNAtIndex(0), "n");
		// 1.5 lies between the point states 1 and 2, and the data set built from it takes state
		// 1's lower bound.
		DataSet ds = n.createDataSetFromNumericValue(1.5, new NameDescription("v", "v"));
		assertEquals(1.0, ((IntervalDataPoint) ds.getDataPoints().get(0)).getIntervalLowerBound(), 0);
	}

	@Test
	void aTableForOneParentLinesUpWhenTheParentsAreNotInIdOrder() throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		LabelledEN a = labelled(ebn, "a", "a1", "a2");
		LabelledEN b = labelled(ebn, "b", "b1", "b2", "b3");
		LabelledEN c = labelled(ebn, "c", "c1", "c2");
		b.addChild(c); // c's parents are listed b, a
		a.addChild(c);
		// The table is given for a alone, with one row per state of a, even though c's parent list
		// puts b first; P(c1 | a2) = 0.2 whatever b is.
		c.setNPTForSingleModelParentNode(new double[][] { { 0.9, 0.1 }, { 0.2, 0.8 } }, a, false);
		m.addScenario("a2").addHardEvidenceObservation(ebn.getId(), a.getId(), stateId(a, 1));
		m.calculate();
		// With a observed as a2, the marginal of c1 must be exactly that table entry, 0.2.
		assertEquals(0.2, ((DataPoint) result(m, ebn, c, 0).getDataset().getDataPoints().get(0)).getValue(), 1e-6);
	}

	@Test
	void mergedObservationsKeepTheirNetworkWhenIdsClash() throws Exception {
		Model m = Model.createEmptyModel();
		Model other = Model.createEmptyModel();
		ExtendedBN first = other.getExtendedBNAtIndex(0);
		// other holds two networks, and the observation refers to the first one by its id.
		other.addExtendedBN("second", "second");
		LabelledEN a = labelled(first, "a", "a1", "a2");
		other.addScenario("s").addHardEvidenceObservation(first.getId(), a.getId(), stateId(a, 1));
		// m already has a network of its own when other is merged in; afterwards the observation
		// in other must still name first's id.
		m.merge(other, true, false, null);
		Observation o = (Observation) other.getScenarioAtIndex(0).getObservations().get(0);
		assertEquals(first.getId(), o.getConnExtendedBNId());
	}

	@Test
	void aSummaryLinkIsReadBackFromItsXml() throws Exception {
		// The type extras here is an enum value and the percentile is set separately; both must
		// survive writeXML and readXML.
		MetaDataLink link = new MetaDataLink("a", "bn", "1", "b", "bn", "2", 1, MathsHelper.SummaryStatistic.MEDIAN);
		link.setPercentile(0.9);
		Element root = DocumentHelper.createElement("root");
		link.writeXML(root);
		MetaDataLink back = new MetaDataLink();
		// writeXML adds a meta_data_link element under root, which a fresh link then reads back.
		back.readXML(root.element("meta_data_link"));
		assertEquals(MathsHelper.SummaryStatistic.MEDIAN, back.getTypeExtras());
		assertEquals(0.9, back.getPercentile(), 0);
	}

	@Test
	void readingAnOldLinkLineKeepsTheTypesOfLinksWrittenAfterIt() throws Exception {
		String name = MetaDataLink.class.getName();
		// The fields after the class name and 1.0 stop at the destination id, so this line carries
		// no link type or extras; reading it first must not change how a later line on another
		// instance is read.
		new MetaDataLink().read(new ArrayList<>(Arrays.asList(name + "~1.0~a~bn~1~b~bn~2")), 0);
		MetaDataLink back = new MetaDataLink();
		// write returns the lines that read takes back from index 0, here a link of type 2 with
		// extras x.
		back.read(new MetaDataLink("a", "bn", "1", "b", "bn", "2", 2, "x").write(), 0);
		assertEquals(2, back.getLinkType());
		assertEquals("x", back.getTypeExtras());
	}

	@Test
	void aLinkWithAnEmptyNameIsReadBackFromItsLine() throws Exception {
		MetaDataLink back = new MetaDataLink();
		// The empty second argument is the source BN name, and it must read back as an empty field
		// so that the fields after it, the destination id and extras included, stay in place.
		back.read(new MetaDataLink("a", "", "1", "b", "bn", "2", 2, "3").write(), 0);
		assertEquals("", back.getSourceBNName());
		assertEquals("2", back.getDestUniqueId());
		assertEquals("3", back.getTypeExtras());
	}

	@Test
	void aStateLinkWithEmptyExtrasIsReadBackFromItsLine() throws Exception {
		MetaDataLink back = new MetaDataLink();
		// Empty extras at the end of the line must come back as an empty string.
		back.read(new MetaDataLink("a", "bn", "1", "b", "bn", "2", 2, "").write(), 0);
		assertEquals("", back.getTypeExtras());
	}

	@Test
	void anXmlFileThatCannotBeWrittenFailsTheSave(@TempDir Path dir) {
		// The directory named missing is never created, so writing link.xml inside it fails, and
		// that failure must reach the caller as FileHandlingException.
		String file = dir.resolve("missing").resolve("link.xml").toString();
		assertThrows(FileHandlingException.class, () -> FileHandler.writeXML(file, new MetaDataLink("a", "bn", "1", "b", "bn", "2", 0, null)));
	}

	@Test
	void aDirectObservationGivesItsNonZeroState() throws Exception {
		Scenario s = Model.createEmptyModel().addScenario("s");
		// Soft evidence on network 1, node 2 over states 5 and 7 with weights 0 and 1 has only
		// state 7 non-zero, so 7 is the direct observation whether read from the observation or
		// from the scenario.
		s.addSoftEvidenceObservation(1, 2, new int[] {5, 7}, new double[] {0, 1});
		assertEquals(7, ((Observation) s.getObservations().get(0)).getDirectObservation());
		assertEquals(7, s.getDirectObservation(1, 2));
	}

	@Test
	void intervalLabelsTakeTheScientificMask() {
		DataSet ds = new DataSet();
		ds.addIntervalDataPoint(1234, 5678);
		// With an empty mask, 1234 and 5678 come out with three significant figures as 1.23E3 and
		// 5.68E3, the second rounded up.
		ds.convertLabelsToScientificFormat("");
		assertEquals("1.23E3 - 5.68E3", ((DataPoint) ds.getDataPoints().get(0)).getLabel());
	}

	@Test
	void anAbsoluteValueIsReadBackFromTextAndXml() throws Exception {
		// The third constructor argument is the absolute value the checks read, and it must
		// survive both the text round trip through write and read and the XML round trip through a
		// data_point element.
		AbsoluteDataPoint p = new AbsoluteDataPoint(0.25, 1, 7.5);
		AbsoluteDataPoint fromText = new AbsoluteDataPoint();
		fromText.read(p.write(), 0);
		assertEquals(7.5, fromText.getAbsoluteValue(), 0);
		Element root = DocumentHelper.createElement("root");
		p.writeXML(root);
		AbsoluteDataPoint fromXml = new AbsoluteDataPoint();
		fromXml.readXML(root.element("data_point"));
		assertEquals(7.5, fromXml.getAbsoluteValue(), 0);
	}

	@Test
	void anIntervalNodeOfANetFileTakesItsStateValues(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("x.net");
		// Two states take their ranges from the three state_values 0, 10 and infinity, so low is
		// [0, 10] and its upper bound reads 10.
		Files.writeString(file, "node x { states = (\"low\" \"high\"); subtype = interval; state_values = (0 10 infinity); }\n"
				+ "potential (x) { data = (0.5 0.5); }\n");
		ExtendedBN ebn = ExtendedBN.createExtendedBNFromNetFile(Model.createEmptyModel(), file.toString(), new ArrayList());
		ExtendedNode x = ebn.getExtendedNodeWithUniqueIdentifier("x");
		assertEquals(10.0, ((ExtendedState) x.getExtendedStates().get(0)).getRange().getUpperBound(), 0);
	}
}

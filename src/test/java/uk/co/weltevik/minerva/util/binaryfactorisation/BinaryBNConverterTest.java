/*
 * Checks binary factorisation, which rewrites a node's expression so that new nodes carry parts of
 * it; a + b + c, for example, becomes a node for a + b that feeds s alongside c. The factorised
 * model must calculate to the same marginals as the original. The factorising tests set the static
 * BINARY_FACTORIZATION flag, save the original, convert its networks and load the file the model
 * then names. Lower-level tests call the expression-to-graph converters directly and check node
 * functions, parents and state names.
 */
package uk.co.weltevik.minerva.util.binaryfactorisation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.singularsys.jep.Jep;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.AnalysisModels;
import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;

/** Binary factorisation of an expression node over three parents, as the analysis dialogs run it. */
class BinaryBNConverterTest {

	@BeforeAll
	static void testProduct(@TempDir Path dir) throws Exception {
		AnalysisModels.init(dir);
	}

	/** A static parent with states [0, 0.1], [1, 1.1], [2, 2.1] and the given probabilities. */
	private static ContinuousIntervalEN parent(ExtendedBN ebn, String id, double... npt) throws Exception {
		// Each state is a narrow interval [i, i + 0.1], so a parent's mean sits 0.05 above the
		// mean over the points: for a, 0.2 × 0.05 + 0.5 × 1.05 + 0.3 × 2.05 = 1.15.
		ContinuousIntervalEN n = ebn.addContinuousIntervalNode(id, id);
		DataSet ds = new DataSet();
		for (int i = 0; i < 3; i++) ds.addIntervalDataPoint(i, i + 0.1);
		n.createExtendedStates(ds);
		n.setNPT(npt);
		return n;
	}

	private static MarginalDataItem result(Model m, String id) {
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ExtendedNode n = ebn.getExtendedNodeWithUniqueIdentifier(id);
		return m.getMarginalDataStore().getMarginalDataItemListForNode(ebn, n).getMarginalDataItemAtIndex(0);
	}

	@Test
	void aSumOfThreeParentsFactorisedIntoTwoBinarySumsGivesTheSameMarginal(@TempDir Path dir) throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ExtendedNode a = parent(ebn, "a", 0.2, 0.5, 0.3), b = parent(ebn, "b", 0.6, 0.3, 0.1), c = parent(ebn, "c", 0.1, 0.1, 0.8);
		ContinuousIntervalEN s = ebn.addContinuousIntervalNode("s", "s");
		s.setSimulationNode(true);
		a.addChild(s);
		b.addChild(s);
		c.addChild(s);
		s.setExpression(ExpressionParser.parseFunctionFromString("Arithmetic(a + b + c)", null, false));
		m.addScenario("Prior");
		m.calculate();
		MarginalDataItem whole = result(m, "s");
		assertEquals(3.45, whole.getMeanValue(), 0.01); // 1.15 + 0.55 + 1.75
		assertEquals(1.35, whole.getVarianceValue(), 0.02); // 0.49 + 0.45 + 0.41

		// as the analysis dialogs do with the flag on: the original is saved, the networks
		// converted, the factorised model loaded and calculated with the flag off
		Model.BINARY_FACTORIZATION = true;
		Model f;
		try {
			String original = dir.resolve("original.cmp").toString();
			m.save(original);
			m.setOriginalBFModelPath(original);
			new BinaryBNConverter(m).convertBNList(List.of(ebn), m, new Boolean[] { true });
			// The factorised model is read from the path m reports after conversion, not from the
			// saved original.
			f = Model.load(m.getFactorizedBFModelPath());
		} finally {
			// The flag is static, so it is reset even if conversion throws, keeping later tests
			// unfactorised.
			Model.BINARY_FACTORIZATION = false;
		}
		ExtendedBN fbn = f.getExtendedBNAtIndex(0);
		List sParents = fbn.getParentNodes(fbn.getExtendedNodeWithUniqueIdentifier("s"));
		// s now has two parents, a new node for a + b listed first, then c.
		assertEquals(2, sParents.size());
		ExtendedNode sum = (ExtendedNode) sParents.get(0);
		// Nodes created by the conversion get ids starting with new_node_.
		assertTrue(sum.getConnNodeId().startsWith("new_node_"));
		assertEquals("Arithmetic((a+b))", sum.getCurrentNodeFunction().toString());
		f.calculate();
		MarginalDataItem factorised = result(f, "s");
		// Factorising must leave s's mean within 0.01 and its variance within 0.02 of the
		// original's.
		assertEquals(whole.getMeanValue(), factorised.getMeanValue(), 0.01);
		assertEquals(whole.getVarianceValue(), factorised.getVarianceValue(), 0.02);
	}

	@Test
	void aSumNestedInABinaryMaxIsLoweredBeforeFactorisation(@TempDir Path dir) throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ExtendedNode a = parent(ebn, "a", 0.2, 0.5, 0.3), b = parent(ebn, "b", 0.6, 0.3, 0.1), c = parent(ebn, "c", 0.1, 0.1, 0.8);
		ContinuousIntervalEN s = ebn.addContinuousIntervalNode("s", "s");
		s.setSimulationNode(true);
		a.addChild(s);
		b.addChild(s);
		c.addChild(s);
		// sum(a, b) sits inside max, so the conversion has to turn it into a node of its own
		// before max can be split.
		s.setExpression(ExpressionParser.parseFunctionFromString("Arithmetic(max(sum(a, b), c))", null, false));
		m.addScenario("Prior");
		m.calculate();
		MarginalDataItem whole = result(m, "s");

		Model.BINARY_FACTORIZATION = true;
		Model f;
		try {
			String original = dir.resolve("original.cmp").toString();
			m.save(original);
			m.setOriginalBFModelPath(original);
			new BinaryBNConverter(m).convertBNList(List.of(ebn), m, new Boolean[] { true });
			f = Model.load(m.getFactorizedBFModelPath());
		} finally {
			Model.BINARY_FACTORIZATION = false;
		}
		f.calculate();
		// Only the mean is compared here, to within 0.01.
		assertEquals(whole.getMeanValue(), result(f, "s").getMeanValue(), 0.01);
	}

	@Test
	void anAndOfThreeBooleansFactorisesOntoAThreeStateChild() throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		// y has states High, Mid and Low, and its starting table puts all mass on High until its
		// expression is applied.
		ExtendedNode y = AnalysisModels.labelled(ebn, "y", new double[][] { { 1, 0, 0 } }, new ExtendedNode[0], "High", "Mid", "Low");
		for (String id : new String[] { "a", "b", "c" }) {
			ExtendedNode p = ebn.addBooleanNode(id, id);
			p.setNPT(new double[] { 0.5, 0.5 });
			p.addChild(y);
		}
		y.setExpression(ExpressionParser.parseFunctionFromString("Comparative(if(a && b && c, \"High\", \"Low\"))", null, false));
		// factorise must report success on the three-way and.
		assertTrue(BooleanFactoriser.factorise(m, true));
		m.addScenario("Prior");
		m.calculate();
		List p = result(m, "y").getDataset().getDataPoints();
		// Each parent is True with probability 0.5, so all three hold with 0.5³ = 0.125, which
		// gives High; the expression never picks Mid, so Mid gets 0.
		assertEquals(0.125, ((DataPoint) p.get(0)).getValue(), 1e-6);
		assertEquals(0.0, ((DataPoint) p.get(1)).getValue(), 1e-9);
	}

	@Test
	void aTNormalWithAMaxKeepsItsOwnNameWhenRebuilt() throws Exception {
		String e = "TNormal(max(a,b),1,0,10)";
		// The rebuilt text must keep TNormal as its function name, and it is shown as the message
		// if the check fails.
		String rebuilt = new ExpressionToBNGraph().maxminstatsexpconverter(ExpressionParser.parseFunctionFromString(e, null, false), e);
		assertTrue(rebuilt.startsWith("TNormal("), rebuilt);
	}
	@Test
	void aSubexpressionIsOneNodeThatCarriesItsArithmeticAndIsLinkedAsParent() throws Exception {
		ExtendedBN original = Model.createEmptyModel().getExtendedBNAtIndex(0);
		for (String id : new String[] { "a", "b", "c" }) parent(original, id, 0.2, 0.5, 0.3);
		ExtendedBN target = Model.createEmptyModel().getExtendedBNAtIndex(0);
		Jep jep = new Jep();
		jep.setAllowUndeclared(true);
		// The parsed tree is read into target, with original supplying the parent nodes a, b and
		// c.
		ExtendedNode top = new expressionTreeNodetoModel().readExpressionNodeIntoModel(jep.parse("a*(b+c)"), target, original, target, new ArrayList());
		// The node for b + c is the product's second parent, after a.
		ExtendedNode sum = (ExtendedNode) target.getParentNodes(top).get(1);
		assertEquals("Arithmetic(b+c)", sum.getCurrentNodeFunction().toString());
		assertEquals(5, target.getExtendedNodes().size()); // the product, a, the sum, b, c
	}

	@Test
	void aFunctionOfOneChildIsAppliedToThatChild() throws Exception {
		ExtendedBN original = Model.createEmptyModel().getExtendedBNAtIndex(0);
		parent(original, "a", 0.2, 0.5, 0.3);
		Jep jep = new Jep();
		jep.setAllowUndeclared(true);
		// With one argument, exp stays in the function of the returned node; String.valueOf keeps
		// the check from throwing if that function is null.
		ExtendedNode top = new expressionTreeNodetoModel().readExpressionNodeIntoModel(jep.parse("exp(a)"), original, original, original, new ArrayList());
		assertEquals("Arithmetic(exp(a))", String.valueOf(top.getCurrentNodeFunction()));
	}

	/** The network of m factorised as the analysis dialogs do it with the flag on. */
	private static ExtendedBN factorised(Model m, Path dir) throws Exception {
		Model.BINARY_FACTORIZATION = true;
		try {
			String original = dir.resolve("original.cmp").toString();
			m.save(original);
			m.setOriginalBFModelPath(original);
			new BinaryBNConverter(m).convertBNList(List.of(m.getExtendedBNAtIndex(0)), m, new Boolean[] { true });
			// Returns the first network of the loaded factorised model, whose getModel gives back
			// the whole model.
			return Model.load(m.getFactorizedBFModelPath()).getExtendedBNAtIndex(0);
		} finally {
			Model.BINARY_FACTORIZATION = false;
		}
	}

	/** The factorised network of node s partitioned on p (Low, High) over parents a, b and c. */
	private static ExtendedBN partitioned(Path dir, String a, String low, String high) throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		// p, Low 0.7 and High 0.3, selects between the two expressions, the low one first.
		ExtendedNode p = AnalysisModels.labelled(ebn, "p", new double[][] { { 0.7, 0.3 } }, new ExtendedNode[0], "Low", "High");
		ContinuousIntervalEN s = ebn.addContinuousIntervalNode("s", "s");
		s.setSimulationNode(true);
		p.addChild(s);
		// The first parent takes the id passed as a, so a test can name it a1; b and c are fixed.
		for (String id : new String[] { a, "b", "c" }) parent(ebn, id, 0.2, 0.5, 0.3).addChild(s);
		s.setPartitionedExpressionModelNodes(new ArrayList(List.of(p)));
		s.setPartitionedExpressions(new ArrayList(List.of(ExpressionParser.parseFunctionFromString(low, null, false),
				ExpressionParser.parseFunctionFromString(high, null, false))));
		return factorised(m, dir);
	}

	@Test
	void aPartitionBesideANegationKeepsItsDistribution(@TempDir Path dir) throws Exception {
		ExtendedBN f = partitioned(dir, "a", "Arithmetic(2*(-a))", "Normal(b, 2)");
		// Index 1 is the High partition, which must come back as Normal with its constant written
		// as a double, 2 becoming 2.0.
		assertEquals("Normal(b,2.0)", f.getExtendedNodeWithUniqueIdentifier("s").getPartitionedExpressions().get(1).toString());
	}

	@Test
	void aPartitionNamingAParentWithADigitInItsIdKeepsThatParent(@TempDir Path dir) throws Exception {
		ExtendedBN f = partitioned(dir, "a1", "Arithmetic(a1 + b + c)", "Normal(a1, 2)");
		// a1 must remain a parent of s, so the digit is kept as part of the id.
		assertTrue(f.getParentNodes(f.getExtendedNodeWithUniqueIdentifier("s")).contains(f.getExtendedNodeWithUniqueIdentifier("a1")));
	}

	@Test
	void aStaticTNormalOverAMaxOfThreeParentsKeepsAllFourParameters(@TempDir Path dir) throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ContinuousIntervalEN s = ebn.addContinuousIntervalNode("s", "s");
		for (String id : new String[] { "a", "b", "c" }) parent(ebn, id, 0.2, 0.5, 0.3).addChild(s);
		s.setExpression(ExpressionParser.parseFunctionFromString("TNormal(max(a,b),c,0,10)", null, false));
		ExtendedNode fs = factorised(m, dir).getExtendedNodeWithUniqueIdentifier("s");
		// All four TNormal parameters survive, with 0 and 10 written as 0.0 and 10.0; s here is
		// not a simulation node.
		assertEquals("TNormal(max(a,b),c,0.0,10.0)", fs.getCurrentNodeFunction().toString());
	}

	/** A Boolean node with the given function over the given parents, states renamed to no and yes. */
	private static ExtendedNode comparative(ExtendedBN ebn, String id, String no, String yes, String function, ExtendedNode... parents) throws Exception {
		// A Boolean node starts with states named False and True, in that order, and the two given
		// names replace them.
		ExtendedNode y = ebn.addBooleanNode(id, id);
		y.getExtendedStateWithName("False").setName(new NameDescription(no, no));
		y.getExtendedStateWithName("True").setName(new NameDescription(yes, yes));
		for (ExtendedNode p : parents) p.addChild(y);
		y.setExpression(ExpressionParser.parseFunctionFromString(function, null, false));
		return y;
	}

	private static ExtendedBN tree(ExpressionToBNGraph g, ExtendedBN ebn, ExtendedNode y) throws Exception {
		// Converts y's current function into a tree in a fresh network and returns that network,
		// whose first node the tests take as the root.
		return g.nodeToTreeModel(y.getCurrentNodeFunction(), y.getCurrentNodeFunction().toString(), y, ebn,
				Model.createEmptyModel().getExtendedBNAtIndex(0), new ArrayList());
	}

	@Test
	void aComparativeNodeOverTwoParentsIsConvertedWithItsOwnStateNames() throws Exception {
		ExtendedBN ebn = Model.createEmptyModel().getExtendedBNAtIndex(0);
		ExtendedNode a = parent(ebn, "a", 0.2, 0.5, 0.3), b = parent(ebn, "b", 0.6, 0.3, 0.1), c = parent(ebn, "c", 0.1, 0.1, 0.8);
		ExtendedNode y = comparative(ebn, "y", "Low", "High", "Comparative(if(a > 1 && b > 1, \"High\", \"Low\"))", a, b);
		ExtendedNode z = comparative(ebn, "z", "No", "Yes", "Comparative(a + b > c)", a, b, c);
		// The same converter is reused for y, z and w, so any state names it kept between calls
		// would show up on w.
		ExpressionToBNGraph g = new ExpressionToBNGraph();
		ExtendedNode root = (ExtendedNode) tree(g, ebn, y).getExtendedNodes().get(0);
		assertEquals("[Low, High]", Arrays.toString(root.getExtendedStateShortNames()));
		// The root compares two new nodes with the state High and joins the two tests with &&.
		assertTrue(root.getCurrentNodeFunction().toString().matches("Comparative\\(new_node_\\d+==\"High\"&&new_node_\\d+==\"High\"\\)"), root.getCurrentNodeFunction().toString());
		tree(g, ebn, z);
		root = (ExtendedNode) tree(g, ebn, comparative(ebn, "w", "Off", "On", "Comparative(a > b)", a, b)).getExtendedNodes().get(0);
		assertEquals("[Off, On]", Arrays.toString(root.getExtendedStateShortNames())); // not z's names
	}

	@Test
	void anExpOfAParentInASumOfThreeFactorisesAndCalculatesAsTheWhole(@TempDir Path dir) throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ContinuousIntervalEN s = ebn.addContinuousIntervalNode("s", "s");
		s.setSimulationNode(true);
		for (String id : new String[] { "a", "b", "c" }) parent(ebn, id, 0.2, 0.5, 0.3).addChild(s);
		s.setExpression(ExpressionParser.parseFunctionFromString("Arithmetic(exp(a)+b+c)", null, false));
		m.addScenario("Prior");
		m.calculate();
		double whole = result(m, "s").getMeanValue();
		Model f = factorised(m, dir).getModel();
		f.calculate();
		// exp(a) has to be handled while a, b and c are summed, and the factorised mean must be
		// within 5% of the original's.
		assertEquals(whole, result(f, "s").getMeanValue(), 0.05 * whole);
	}
}

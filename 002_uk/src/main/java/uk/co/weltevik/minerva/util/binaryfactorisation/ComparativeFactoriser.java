package uk.co.weltevik.minerva.util.binaryfactorisation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;

/**
 * <p>
 * Factorisation of comparisons over continuous parents in Comparative()
 * functions.
 * </p>
 * <p>
 * A comparison that references only simulated, dynamically discretisable
 * continuous parents is moved into a hidden score node whose Arithmetic
 * function is the comparison's zero form {@code (LHS) - (RHS)}. The comparison
 * in the cell is then rewritten as a strict comparison of the score against a
 * threshold, the score gets that threshold as a must-split value, and the node
 * reads the score instead of the absorbed parents.
 * </p>
 * <p>
 * Comparisons whose zero forms are affine transforms of one another over the
 * same parents share a single score node, each with its own threshold.
 * Single-operand comparisons that are affine in their operand stay in the cell;
 * their threshold is only added as a must-split value on the parent.
 * </p>
 * <p>
 * Unless the cost gate is ignored, nodes without a comparison over two or more
 * continuous parents are left alone when their estimated clique is at most
 * {@link #CLIQUE_COST_THRESHOLD}.
 * </p>
 */
public class ComparativeFactoriser {

	/** Prefix of the hidden score nodes. */
	public static final String SCORE_PREFIX = "cmp_score_";

	/**
	 * Whether score nodes are built as integer-interval nodes when every
	 * referenced parent is an integer-interval node and the rest of the
	 * expression is integer arithmetic.
	 */
	public static boolean INTEGER_SCORE_NODES = true;

	/** Number of bins assumed for a continuous parent when estimating the clique size. */
	private static final int ASSUMED_CONTINUOUS_BINS = 20;

	/**
	 * Estimated clique size at or below which a node without a comparison over
	 * two or more continuous parents is not factorised.
	 */
	private static final long CLIQUE_COST_THRESHOLD = 5000L;

	/** Relative tolerance for the affine fit's consistency checks. */
	private static final double AFFINE_TOLERANCE = 1e-9;

	/**
	 * Factorise the comparisons in every Comparative() node, respecting the cost
	 * gate.
	 * 
	 * @param model the model to factorise
	 * @return true if the network was changed
	 * @throws Exception if the model structure cannot be queried
	 */
	public static boolean factorise(Model model) throws Exception {
		return factorise(model, false);
	}

	/**
	 * Factorise the comparisons in every Comparative() node.
	 * 
	 * @param model          the model to factorise
	 * @param ignoreCostGate whether to factorise regardless of the expected clique
	 * @return true if the network was changed
	 * @throws Exception if the model structure cannot be queried
	 */
	public static boolean factorise(Model model, boolean ignoreCostGate) throws Exception {
		boolean changed = false;
		// The grouping of parents into score nodes is deterministic because the maps and sets used
		// are insertion-ordered.
		for (ExtendedBN ebn : (Iterable<ExtendedBN>) model.getExtendedBNList().getExtendedBNs()) {
			// Snapshot first: factorising a node adds hidden nodes to the network.
			List<ExtendedNode> candidates = new ArrayList<ExtendedNode>();
			for (ExtendedNode en : (Iterable<ExtendedNode>) ebn.getExtendedNodes()) {
				if (qualifies(ebn, en))
					candidates.add(en);
			}
			for (ExtendedNode y : candidates) {
				if (process(ebn, y, ignoreCostGate))
					changed = true;
			}
		}
		return changed;
	}

	/**
	 * Whether any node in the model qualifies for factorisation.
	 * 
	 * @param model the model to examine
	 * @return true if some node qualifies; false otherwise or on error
	 */
	public static boolean anyQualifies(Model model) {
		try {
			for (ExtendedBN ebn : (Iterable<ExtendedBN>) model.getExtendedBNList().getExtendedBNs()) {
				for (ExtendedNode en : (Iterable<ExtendedNode>) ebn.getExtendedNodes()) {
					if (qualifies(ebn, en))
						return true;
				}
			}
			return false;
		}
		catch (Exception e) {
			Logger.printThrowableIfDebug(e);
			return false;
		}
	}

	/**
	 * Whether the factoriser would consider this node, ignoring the cost gate.
	 * 
	 * @param ebn the network
	 * @param y   the node
	 * @return true if the node qualifies for factorisation
	 */
	public static boolean qualifiesNode(ExtendedBN ebn, ExtendedNode y) {
		return qualifies(ebn, y);
	}

	/**
	 * Whether a node is a function or partitioned-function node containing a
	 * Comparative() function, with at least one extractable continuous parent and
	 * no score node among its parents.
	 * 
	 * @param ebn the network
	 * @param y   the node
	 * @return true if the node qualifies for factorisation
	 */
	private static boolean qualifies(ExtendedBN ebn, ExtendedNode y) {
		try {
			if (y.getFunctionMode() != 1 && y.getFunctionMode() != 2)
				return false;
			if (!y.containsFunctionOfType("Comparative"))
				return false;
			int continuousParents = 0;
			for (Object p : ebn.getParentNodes(y)) {
				ExtendedNode pn = (ExtendedNode) p;
				// Already factorised: the node reads a score node.
				if (pn.getConnNodeId().startsWith(SCORE_PREFIX))
					return false;
				if (isExtractableContinuous(pn))
					continuousParents++;
			}
			return continuousParents >= 1;
		}
		catch (Exception e) {
			Logger.printThrowableIfDebug(e);
			return false;
		}
	}

	/**
	 * Whether a parent is a non-ranked continuous node that is simulated and
	 * dynamically discretisable.
	 * 
	 * @param n the parent node
	 * @return true if comparisons over the parent may be extracted
	 */
	private static boolean isExtractableContinuous(ExtendedNode n) {
		if (n instanceof ContinuousEN && !(n instanceof RankedEN)) {
			ContinuousEN c = (ContinuousEN) n;
			// Only simulated, dynamically discretisable parents are used. A score node built from
			// them is given both flags as well.
			return c.isSimulationNode() && c.isDynamicallyDiscretisable();
		}
		return false;
	}

	/**
	 * Examine one node: pin the thresholds of single-operand affine comparisons,
	 * group the remaining continuous comparisons by affine relation, and extract
	 * them into score nodes when that is safe.
	 * 
	 * @param ebn   the network
	 * @param y     the Comparative() node
	 * @param force whether to ignore the cost gate
	 * @return true if the node was changed
	 */
	private static boolean process(ExtendedBN ebn, ExtendedNode y, boolean force) {
		try {
			List<String> cells = readCells(y);
			if (cells.isEmpty())
				return false;
			boolean partitioned = y.getFunctionMode() == 2;

			Map<String, ExtendedNode> parentById = new LinkedHashMap<String, ExtendedNode>();
			for (Object p : ebn.getParentNodes(y)) {
				ExtendedNode pn = (ExtendedNode) p;
				parentById.put(pn.getConnNodeId(), pn);
			}

			List<CellComparison> comparisons = new ArrayList<CellComparison>();
			for (int c = 0; c < cells.size(); c++) {
				for (ComparativeConditionParser.Comparison cmp : ComparativeConditionParser.collectComparisons(cells.get(c)))
					comparisons.add(new CellComparison(c, cmp));
			}
			if (comparisons.isEmpty())
				return false;

			// Single-operand comparisons that are affine in their operand stay in the
			// cell; their threshold becomes a must-split value on the parent.
			List<CellComparison> toExtract = new ArrayList<CellComparison>();
			List<Double> pinThresholds = new ArrayList<Double>();
			List<ContinuousEN> pinTargets = new ArrayList<ContinuousEN>();
			for (CellComparison cell : comparisons) {
				ComparativeConditionParser.Comparison cmp = cell.cmp;
				List<ExtendedNode> continuousRefs = continuousParentsReferenced(cmp, parentById);
				if (continuousRefs.isEmpty())
					continue; // no extractable continuous parent
				if (referencesAnyDiscreteParent(cmp, parentById))
					continue; // mixed with a non-extractable parent
				if (!cmp.isInequality())
					continue; // only inequalities are extracted
				if (continuousRefs.size() == 1) {
					ContinuousEN target = (ContinuousEN) continuousRefs.get(0);
					Double threshold = affineThreshold(cmp, target.getConnNodeId(), y);
					if (threshold != null) {
						pinThresholds.add(threshold);
						pinTargets.add(target);
						continue;
					}
				}
				toExtract.add(cell);
			}
			// Thresholds are applied only after every comparison has been classified.
			for (int i = 0; i < pinTargets.size(); i++)
				pinTargets.get(i).addMustSplitValue(pinThresholds.get(i));
			if (toExtract.isEmpty())
				return false;

			// Without a comparison over two or more continuous parents, only factorise
			// when the estimated clique is large (or the gate is ignored).
			boolean amplified = false;
			for (CellComparison cell : toExtract) {
				if (continuousParentsReferenced(cell.cmp, parentById).size() >= 2) {
					amplified = true;
					break;
				}
			}
			// With the defaults, a three-state node with two continuous parents estimates 3*20*20
			// = 1200, which is below 5000 and is skipped. A third continuous parent raises this to
			// 24000.
			if (!force && !amplified && estimatedClique(ebn, y) <= CLIQUE_COST_THRESHOLD)
				return false;

			// Decline if groups share a parent, or a comparison left in place still
			// references a parent that would be absorbed.
			List<ExtractionGroup> groups = groupByAffineRelation(toExtract, parentById, y);
			// If two groups claimed one parent, or a comparison left in the cell still read a
			// claimed parent, removing that parent from the node would leave a dangling reference.
			if (!safeToExtract(groups, comparisons, parentById))
				return false;

			return extract(ebn, y, cells, partitioned, groups);
		}
		catch (Exception e) {
			Logger.printThrowableIfDebug(e);
			return false;
		}
	}

	/** One comparison, tagged with the index of the cell it came from. */
	private static final class CellComparison {
		final int cell;
		final ComparativeConditionParser.Comparison cmp;

		CellComparison(int cell, ComparativeConditionParser.Comparison cmp) {
			this.cell = cell;
			this.cmp = cmp;
		}
	}

	/**
	 * The expression strings of a Comparative node, whether it is a function node
	 * or a partitioned-function node. Empty if any partition has no parameter -
	 * the caller treats that as declining.
	 * 
	 * @param y the node
	 * @return the cell strings
	 */
	private static List<String> readCells(ExtendedNode y) {
		List<String> cells = new ArrayList<String>();
		if (y.getFunctionMode() == 2) {
			List partitions = y.getPartitionedExpressions();
			if (partitions == null)
				return cells;
			for (Object o : partitions) {
				ExtendedNodeFunction f = (ExtendedNodeFunction) o;
				// A single partition without a parameter makes the whole list empty, so the node
				// is declined rather than rewritten with misaligned partitions.
				if (f == null || f.getParameters() == null || f.getParameters().isEmpty())
					return new ArrayList<String>();
				// String.valueOf tolerates a non-string parameter, whereas the function-node
				// branch below casts.
				cells.add(String.valueOf(f.getParameters().get(0)));
			}
		}
		else {
			ExtendedNodeFunction fn = y.getCurrentNodeFunction();
			if (fn == null || fn.getParameters() == null || fn.getParameters().isEmpty())
				return cells;
			cells.add((String) fn.getParameters().get(0));
		}
		return cells;
	}

	/**
	 * One score node: its defining comparison, the continuous parents it reads,
	 * and the member comparisons with their affine coefficients relative to the
	 * base.
	 */
	private static final class ExtractionGroup {
		final ComparativeConditionParser.Comparison base;
		final List<ExtendedNode> vars;
		final List<CellComparison> members = new ArrayList<CellComparison>();
		final List<double[]> coefficients = new ArrayList<double[]>();

		ExtractionGroup(CellComparison base, List<ExtendedNode> vars) {
			this.base = base.cmp;
			this.vars = vars;
			members.add(base);
			coefficients.add(new double[]{1, 0});
		}
	}

	/**
	 * Group the extractable comparisons that reference the same continuous
	 * parents and whose zero forms are affine transforms of the group's first
	 * comparison.
	 */
	private static List<ExtractionGroup> groupByAffineRelation(List<CellComparison> toExtract,
			Map<String, ExtendedNode> parentById, ExtendedNode child) {
		List<ExtractionGroup> groups = new ArrayList<ExtractionGroup>();
		for (CellComparison cell : toExtract) {
			List<ExtendedNode> vars = continuousParentsReferenced(cell.cmp, parentById);
			boolean placed = false;
			for (ExtractionGroup g : groups) {
				if (!sameVariables(g.vars, vars))
					continue;
				double[] ab = affineRelation(g.base, cell.cmp, vars, child);
				if (ab != null) {
					g.members.add(cell);
					g.coefficients.add(ab);
					placed = true;
					break;
				}
			}
			if (!placed)
				groups.add(new ExtractionGroup(cell, vars));
		}
		return groups;
	}

	private static boolean sameVariables(List<ExtendedNode> a, List<ExtendedNode> b) {
		if (a.size() != b.size())
			return false;
		Set<String> ids = new LinkedHashSet<String>();
		for (ExtendedNode n : a)
			ids.add(n.getConnNodeId());
		for (ExtendedNode n : b) {
			if (!ids.contains(n.getConnNodeId()))
				return false;
		}
		return true;
	}

	/**
	 * Fit and verify {@code FOther = a*FBase + b} at the probe points using the
	 * expression parser. Null if the relation is not affine, a is zero, or an
	 * evaluation fails.
	 */
	private static double[] affineRelation(ComparativeConditionParser.Comparison base,
			ComparativeConditionParser.Comparison other, List<ExtendedNode> vars, ExtendedNode child) {
		try {
			String baseForm = base.zeroForm();
			String otherForm = other.zeroForm();
			int k = vars.size();
			List<Map<String, Double>> probes = probePoints(vars);
			double[] bv = new double[probes.size()];
			double[] ov = new double[probes.size()];
			for (int i = 0; i < probes.size(); i++) {
				bv[i] = evaluate(baseForm, probes.get(i), child);
				ov[i] = evaluate(otherForm, probes.get(i), child);
				if (isBad(bv[i]) || isBad(ov[i]))
					return null;
			}
			int firstIndex = -1;
			int secondIndex = -1;
			double best = 0;
			// The outer loop stops once a pair is found, so the pair comes from the first index
			// that has any spread. Its widest partner is then used. A spread below the tolerance
			// means the base is constant at the probes, and no slope can be fitted.
			for (int i = 0; i < bv.length && firstIndex < 0; i++) {
				for (int j = i + 1; j < bv.length; j++) {
					double spread = Math.abs(bv[i] - bv[j]);
					if (spread > best) {
						best = spread;
						firstIndex = i;
						secondIndex = j;
					}
				}
			}
			if (firstIndex < 0 || best < AFFINE_TOLERANCE)
				return null;
			// Worked example: if the base zero form gives 0 and 4 at the chosen probes and the
			// other gives 1 and 9, then a = (1 - 9) / (0 - 4) = 2 and b = 1 - 2*0 = 1. A zero a
			// would make the threshold -b/a undefined.
			double a = (ov[firstIndex] - ov[secondIndex]) / (bv[firstIndex] - bv[secondIndex]);
			double b = ov[firstIndex] - a * bv[firstIndex];
			if (isBad(a) || isBad(b) || a == 0)
				return null;
			double scale = Math.max(1, Math.abs(a));
			for (int i = 0; i < bv.length; i++) {
				double predicted = a * bv[i] + b;
				// The tolerance grows with |a| and with the predicted value, so large coefficients
				// or values are not rejected over rounding error alone.
				double tol = AFFINE_TOLERANCE * scale * Math.max(1, Math.abs(predicted));
				if (Math.abs(ov[i] - predicted) > tol)
					return null;
			}
			// A comparison with no variables yields only the origin probe, and it is declined here
			// as well as by the spread check.
			return k >= 1 ? new double[]{a, b} : null;
		}
		catch (Exception e) {
			Logger.printThrowableIfDebug(e);
			return null;
		}
	}

	/**
	 * Deterministic probe points: the origin, each unit vector, a ramp
	 * (1, 2, 3, ...) and an alternating mixed-sign point.
	 */
	private static List<Map<String, Double>> probePoints(List<ExtendedNode> vars) {
		List<Map<String, Double>> probes = new ArrayList<Map<String, Double>>();
		int k = vars.size();
		{
			Map<String, Double> p = new LinkedHashMap<String, Double>();
			for (ExtendedNode v : vars)
				p.put(v.getConnNodeId(), 0.0);
			probes.add(p);
		}
		for (int i = 0; i < k; i++) {
			Map<String, Double> p = new LinkedHashMap<String, Double>();
			for (int j = 0; j < k; j++)
				p.put(vars.get(j).getConnNodeId(), i == j ? 1.0 : 0.0);
			probes.add(p);
		}
		Map<String, Double> ramp = new LinkedHashMap<String, Double>();
		Map<String, Double> mixed = new LinkedHashMap<String, Double>();
		for (int i = 0; i < k; i++) {
			ramp.put(vars.get(i).getConnNodeId(), i + 1.0);
			// The mixed point uses values that are neither 0 nor 1, so squares and products differ
			// from the linear prediction.
			mixed.put(vars.get(i).getConnNodeId(), (i % 2 == 0 ? -1.5 : 2.25));
		}
		probes.add(ramp);
		probes.add(mixed);
		return probes;
	}

	/**
	 * Each continuous parent may belong to only one group, and comparisons that
	 * are not extracted may not reference a parent claimed by a group.
	 */
	private static boolean safeToExtract(List<ExtractionGroup> groups, List<CellComparison> all,
			Map<String, ExtendedNode> parentById) {
		Set<String> claimed = new LinkedHashSet<String>();
		Set<CellComparison> extracted = new LinkedHashSet<CellComparison>();
		for (ExtractionGroup g : groups) {
			extracted.addAll(g.members);
			for (ExtendedNode n : g.vars)
				if (!claimed.add(n.getConnNodeId()))
					return false;
		}
		for (CellComparison cell : all) {
			if (extracted.contains(cell))
				continue;
			for (ExtendedNode n : continuousParentsReferenced(cell.cmp, parentById)) {
				if (claimed.contains(n.getConnNodeId()))
					return false;
			}
		}
		return true;
	}

	/**
	 * Build one hidden score node per group, rewrite the member comparisons
	 * against it, rewire the parents and regenerate the node's table.
	 * 
	 * @param ebn         the network
	 * @param y           the Comparative() node
	 * @param cells       the original cell strings
	 * @param partitioned whether the node is a partitioned-function node
	 * @param groups      the groups to extract
	 * @return true
	 */
	private static boolean extract(ExtendedBN ebn, ExtendedNode y, List<String> cells, boolean partitioned,
			List<ExtractionGroup> groups) throws Exception {
		String yId = y.getConnNodeId();

		List<String> scoreIds = new ArrayList<String>();
		int counter = 0;
		List<CellComparison> spans = new ArrayList<CellComparison>();
		List<String> replacements = new ArrayList<String>();
		for (ExtractionGroup g : groups) {
			// The name is built from the node's id and a group counter. uniqueId then appends a
			// suffix if that name is already taken.
			String scoreId = uniqueId(ebn, SCORE_PREFIX + yId + "_" + (counter++));
			// Integer-interval score when every variable is an integer-interval node
			// and the rest of the expression is integer arithmetic; otherwise a
			// continuous-interval score.
			String expr = g.base.zeroForm();
			// For an integer score, all variables are integer-interval nodes. Only integer
			// constants and + - * may appear, since a division could yield fractions.
			ContinuousEN score = INTEGER_SCORE_NODES && integerValuedScore(expr, g.vars)
					? ebn.addIntegerIntervalNode(scoreId, scoreId)
					: ebn.addContinuousIntervalNode(scoreId, scoreId);
			markSimulated(score);
			setArithmetic(score, expr);
			for (ExtendedNode rp : g.vars)
				rp.addChild(score);
			scoreIds.add(scoreId);

			for (int m = 0; m < g.members.size(); m++) {
				CellComparison member = g.members.get(m);
				double a = g.coefficients.get(m)[0];
				double b = g.coefficients.get(m)[1];
				// The member comparison crosses zero where a*FBase + b = 0, that is at FBase =
				// -b/a. With a = 2 and b = -6 the threshold is 3.
				double threshold = -b / a;
				score.addMustSplitValue(threshold);
				spans.add(member);
				// A negative a flips the direction of the comparison when it is restated against
				// the score, so the sign is passed on.
				replacements.add(member.cmp.strictAgainst(scoreId, threshold, a < 0));
			}
		}

		List<String> newCells = new ArrayList<String>(cells);
		for (int c = 0; c < newCells.size(); c++) {
			// Apply right-to-left so earlier spans are not shifted by the replacement.
			List<CellComparison> inCell = new ArrayList<CellComparison>();
			List<String> inCellReplacements = new ArrayList<String>();
			for (int i = 0; i < spans.size(); i++) {
				if (spans.get(i).cell == c) {
					inCell.add(spans.get(i));
					inCellReplacements.add(replacements.get(i));
				}
			}
			for (int i = 0; i < inCell.size(); i++) {
				for (int j = i + 1; j < inCell.size(); j++) {
					// Sorts by descending start offset. Each replacement then changes only text
					// after the spans still to be replaced, so their offsets stay valid.
					if (inCell.get(j).cmp.start > inCell.get(i).cmp.start) {
						CellComparison tc = inCell.get(i); inCell.set(i, inCell.get(j)); inCell.set(j, tc);
						String tr = inCellReplacements.get(i); inCellReplacements.set(i, inCellReplacements.get(j)); inCellReplacements.set(j, tr);
					}
				}
			}
			StringBuilder rewritten = new StringBuilder(newCells.get(c));
			for (int i = 0; i < inCell.size(); i++)
				rewritten.replace(inCell.get(i).cmp.start, inCell.get(i).cmp.end, inCellReplacements.get(i));
			newCells.set(c, rewritten.toString());
		}

		// Rewire: parents no longer referenced by any cell lose the child, except
		// partition parents.
		List partitionParents = partitioned ? new ArrayList<ExtendedNode>(y.getPartitionedExpressionModelNodes()) : new ArrayList<ExtendedNode>();
		for (ExtendedNode pn : new ArrayList<ExtendedNode>(ebn.getParentNodes(y))) {
			if (partitionParents.contains(pn))
				continue;
			boolean stillReferenced = false;
			for (String cell : newCells) {
				// Checks the rewritten cells, so parents absorbed into a score are dropped while
				// parents still used elsewhere keep the edge.
				if (referencesId(cell, pn.getConnNodeId())) {
					stillReferenced = true;
					break;
				}
			}
			if (!stillReferenced)
				ebn.removeRelationship(pn, y, false);
		}
		for (String scoreId : scoreIds) {
			ExtendedNode s = ebn.getExtendedNodeWithUniqueIdentifier(scoreId);
			if (s != null)
				s.addChild(y);
		}

		// Write the cells back: one function for a function node, one per partition
		// (with the same partition parents) for a partitioned node.
		if (partitioned) {
			List<ExtendedNodeFunction> cellFunctions = new ArrayList<ExtendedNodeFunction>();
			for (String cell : newCells) {
				List<String> params = new ArrayList<String>();
				params.add(cell);
				cellFunctions.add(new ExtendedNodeFunction("Comparative", params, 1));
			}
			y.setPartitionedExpressionModelNodes(partitionParents);
			y.setPartitionedExpressions(cellFunctions);
		}
		else {
			y.setFunctionMode(1);
			List<String> params = new ArrayList<String>();
			params.add(newCells.get(0));
			y.setCurrentNodeFunction(new ExtendedNodeFunction("Comparative", params, 1));
		}

		// The table is regenerated last, after the parents and the function have both changed.
		ebn.regenerateNPT(y);
		return true;
	}

	/**
	 * The root of a single-variable comparison's zero form, checked to be affine
	 * in the variable by evaluating it at -1, 0, 1 and 2. Null when it is not
	 * affine, constant, or cannot be evaluated.
	 */
	private static Double affineThreshold(ComparativeConditionParser.Comparison cmp, String varId, ExtendedNode child) {
		try {
			String form = cmp.zeroForm();
			double fm1 = evaluate(form, varId, -1, child);
			double f0 = evaluate(form, varId, 0, child);
			double f1 = evaluate(form, varId, 1, child);
			double f2 = evaluate(form, varId, 2, child);
			if (isBad(fm1) || isBad(f0) || isBad(f1) || isBad(f2))
				return null;
			double a = f1 - f0;
			double scale = Math.max(1, Math.abs(a));
			// The two differences must equal the slope from 0 to 1, so the form must be linear
			// over -1..2. For example, 2x-6 gives -8, -6, -4, -2, so a = 2 and the threshold is 3.
			if (Math.abs(f0 - fm1 - a) > AFFINE_TOLERANCE * scale)
				return null;
			if (Math.abs(f2 - f1 - a) > AFFINE_TOLERANCE * scale)
				return null;
			if (a == 0)
				return null;
			// The root of f0 + a*x. With f0 = -6 and a = 2 this gives 3.
			double threshold = -f0 / a;
			return isBad(threshold) ? null : Double.valueOf(threshold);
		}
		catch (Exception e) {
			Logger.printThrowableIfDebug(e);
			return null;
		}
	}

	private static boolean isBad(double d) {
		return Double.isNaN(d) || Double.isInfinite(d);
	}

	private static double evaluate(String form, String varId, double value, ExtendedNode child) throws Exception {
		Map<String, Double> binding = new LinkedHashMap<String, Double>();
		binding.put(varId, Double.valueOf(value));
		return evaluate(form, binding, child);
	}

	private static double evaluate(String form, Map<String, Double> binding, ExtendedNode child) throws Exception {
		ExpressionParser parser = new ExpressionParser();
		for (Map.Entry<String, Double> e : binding.entrySet())
			parser.addVariable(e.getKey(), e.getValue());
		if (child.getExpressionVariables() != null)
			parser.addVariableVars(child.getExpressionVariables().getVariables());
		parser.parse(form);
		Object result = parser.evaluate();
		// A non-numeric result, such as a boolean, becomes NaN, which callers treat as a failed
		// evaluation.
		if (!(result instanceof Number))
			return Double.NaN;
		return ((Number) result).doubleValue();
	}

	/** The extractable continuous parents a comparison touches, in parent order. */
	private static List<ExtendedNode> continuousParentsReferenced(ComparativeConditionParser.Comparison cmp, Map<String, ExtendedNode> parentById) {
		List<ExtendedNode> refs = new ArrayList<ExtendedNode>();
		// The two sides are joined with a space so that an identifier cannot be formed across the
		// boundary between them.
		String text = cmp.lhs + " " + cmp.rhs;
		for (Map.Entry<String, ExtendedNode> e : parentById.entrySet()) {
			if (isExtractableContinuous(e.getValue()) && referencesId(text, e.getKey()))
				refs.add(e.getValue());
		}
		return refs;
	}

	/** Whether the comparison touches any parent that is not an extractable continuous node. */
	private static boolean referencesAnyDiscreteParent(ComparativeConditionParser.Comparison cmp, Map<String, ExtendedNode> parentById) {
		String text = cmp.lhs + " " + cmp.rhs;
		for (Map.Entry<String, ExtendedNode> e : parentById.entrySet()) {
			if (!isExtractableContinuous(e.getValue()) && referencesId(text, e.getKey()))
				return true;
		}
		return false;
	}

	/**
	 * Estimated clique size of the unfactored node, counting
	 * {@link #ASSUMED_CONTINUOUS_BINS} states for each extractable continuous parent.
	 */
	private static long estimatedClique(ExtendedBN ebn, ExtendedNode y) throws Exception {
		long clique = y.getExtendedStates().size();
		for (Object p : ebn.getParentNodes(y)) {
			ExtendedNode pn = (ExtendedNode) p;
			// A parent reporting zero states counts as 1 so that it cannot zero the estimate.
			long stateCount = isExtractableContinuous(pn) ? ASSUMED_CONTINUOUS_BINS : Math.max(1, pn.getExtendedStates().size());
			clique *= stateCount;
			// The check runs after each multiplication. The next factor is at most
			// ASSUMED_CONTINUOUS_BINS only for continuous parents, and the product saturates at
			// Long.MAX_VALUE rather than wrapping negative.
			if (clique > Long.MAX_VALUE / ASSUMED_CONTINUOUS_BINS)
				return Long.MAX_VALUE;
		}
		return clique;
	}

	/**
	 * Whether every variable is an integer-interval node and the rest of the
	 * expression contains only integer constants, + - * and parentheses.
	 */
	private static boolean integerValuedScore(String expr, List<ExtendedNode> vars) {
		if (vars == null || vars.isEmpty())
			return false;
		String rest = expr;
		for (ExtendedNode v : vars) {
			if (!(v instanceof IntegerIntervalEN))
				return false;
			// Whole-word removal prevents an id that is a prefix of another id from eating part of
			// it. The leftover text is then checked for integer arithmetic only.
			rest = rest.replaceAll("\\b" + Pattern.quote(v.getConnNodeId()) + "\\b", " ");
		}
		return rest.matches("[0-9+\\-*()\\s]*");
	}

	private static void markSimulated(ContinuousEN node) {
		node.setSimulationNode(true);
		node.setDynamicallyDiscretisable(true);
	}

	/** Set a node's function to Arithmetic over the given expression. */
	private static void setArithmetic(ExtendedNode node, String expr) throws Exception {
		node.setFunctionMode(1);
		List<String> params = new ArrayList<String>();
		params.add(expr);
		node.setCurrentNodeFunction(new ExtendedNodeFunction("Arithmetic", params, 1));
	}

	/** Whole-word reference test, ignoring string literals. */
	private static boolean referencesId(String expr, String id) {
		// Text inside string literals is removed first, so a state name that happens to equal a
		// node id does not count as a reference.
		return Pattern.compile("\\b" + Pattern.quote(id) + "\\b").matcher(stripStrings(expr)).find();
	}

	/** Remove double-quoted string literals before identifier matching. */
	private static String stripStrings(String s) {
		return s.replaceAll("\"(?:[^\"\\\\]|\\\\.)*\"", "");
	}

	private static String uniqueId(ExtendedBN ebn, String base) {
		String id = base;
		int n = 0;
		while (ebn.getExtendedNodeWithUniqueIdentifier(id) != null)
			id = base + "_" + (n++);
		return id;
	}
}

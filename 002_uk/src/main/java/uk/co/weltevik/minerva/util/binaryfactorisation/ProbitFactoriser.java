package uk.co.weltevik.minerva.util.binaryfactorisation;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;

/**
 * Factorises <b>Probit</b> nodes.
 * <p>
 * A qualifying node has an inline expression of the form
 * {@code Probit(p1, p2, cutpoints...)}. The first two parameters are lifted into
 * helper nodes (ids prefixed with {@link #IND_PREFIX} and {@link #SCORE_PREFIX})
 * by {@link PredictorExtraction}, and the host's <b>Probit</b> expression is
 * rewritten over the lifted parameters followed by the original cutpoints.
 * </p>
 */
public class ProbitFactoriser {

	public static final String SCORE_PREFIX = "probit_score_";
	public static final String IND_PREFIX = "probit_ind_";

	/**
	 * Factorises every qualifying <b>Probit</b> node in every Extended BN of the
	 * Model. Qualifying nodes are collected first and then expanded one at a
	 * time.
	 *
	 * @param model The Model to factorise
	 *
	 * @return True if the Model was changed, false otherwise
	 *
	 * @throws Exception in the case of an exception
	 */
	public static boolean factorise(final Model model) throws Exception {
		boolean changed = false;
		for (final Object o : model.getExtendedBNList().getExtendedBNs()) {
			final ExtendedBN ebn = (ExtendedBN) o;
			// Freeze qualifying nodes before expanding any of them
			final List<ExtendedNode> probits = new ArrayList<ExtendedNode>();
			for (final Object n : ebn.getExtendedNodes()) {
				final ExtendedNode en = (ExtendedNode) n;
				// Collecting first keeps helper nodes added by expand out of the list being
				// walked.
				if (qualifies(ebn, en)) {
					probits.add(en);
				}
			}

			for (final ExtendedNode y : probits) {
				expand(ebn, y);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * @return true if the Model contains at least one factorisable
	 *             <b>Probit</b> node
	 *
	 * @param model The Model to check
	 */
	public static boolean anyQualifies(final Model model) {
		try {
			for (final Object o : model.getExtendedBNList().getExtendedBNs()) {
				final ExtendedBN ebn = (ExtendedBN) o;
				for (final Object n : ebn.getExtendedNodes()) {
					if (qualifies(ebn, (ExtendedNode) n)) {
						return true;
					}
				}
			}
		} catch (final Exception e) {
			// Any exception is logged and reported as no qualifying node.
			Logger.printThrowableIfDebug(e);
		}
		return false;
	}

	/**
	 * @return true if the {@code node} qualifies for factorisation
	 *
	 * @param ebn The ExtendedBN the node belongs to
	 * @param y   The node in question
	 */
	public static boolean qualifiesNode(final ExtendedBN ebn, final ExtendedNode y) {
		return ProbitFactoriser.qualifies(ebn, y);
	}

	/**
	 * @return true if the child <b>y</b> qualifies for factorisation:
	 * it is in inline function mode and has a <b>Probit</b> function, none of its
	 * parents is a <b>score</b> node, and it has either at least two parents or a
	 * single parent that is not continuous (ranked parents do not count as continuous).
	 *
	 * @param ebn The ExtendedBN the node belongs to
	 * @param y   The node in question
	 */
	private static boolean qualifies(final ExtendedBN ebn, final ExtendedNode y) {
		try {
			// Mode 1 is inline function mode; any other mode never qualifies.
			if (y.getFunctionMode() != 1) {
				return false;
			}
			if (!y.containsFunctionOfType("Probit")){
				return false;
			}
			final List parents = ebn.getParentNodes(y);
			int continuousParents = 0;
			for (final Object p : parents) {
				final ExtendedNode pn = (ExtendedNode) p;
				if (pn.getConnNodeId().startsWith(ProbitFactoriser.SCORE_PREFIX)) {
					return false;
				}
				// A ranked node counts as non-continuous here even though it is a ContinuousEN.
				if (pn instanceof ContinuousEN && !(pn instanceof RankedEN)) {
					continuousParents++;
				}
			}
			// Two or more parents qualify whatever their types; no parents never qualify.
			if (parents.size() >= 2) {
				return true;
			}else if (parents.size() == 1 && continuousParents == 0) {
				// A single parent qualifies only if it is not continuous
				return true;
			}
		} catch (final Exception e) {
			// Any exception while checking is logged and treated as not qualifying.
			Logger.printThrowableIfDebug(e);
		}
		return false;
	}

	/**
	 * Expands the qualifying child <b>y</b>: lifts the first two parameters of its
	 * <b>Probit</b> function into helper nodes and rewrites <b>y</b>'s <b>Probit</b>
	 * function over the lifted parameters and the remaining cutpoints.
	 *
	 * @param ebn The ExtendedBN containing {@code y}
	 * @param y   The qualifying node to expand
	 *
	 * @throws Exception in the case of an exception
	 */
	private static void expand(final ExtendedBN ebn, final ExtendedNode y) throws Exception {
		// The parameter list is copied, so splitting it below leaves the host's own function
		// untouched until rewriteHost replaces it.
		final ExtendedNodeFunction fn = y.getCurrentNodeFunction();
		final List<String> args = new ArrayList<String>(fn.getParameters());
		// Fewer than three parameters means no cutpoint after the two predictors; such a node is
		// left as it is, although factorise still reports the Model as changed.
		if (args.size() < 3) {
			return;
		}

		// The first two parameters are the predictors, the rest are cutpoints
		final List<String> predictors = new ArrayList<String>(args.subList(0, 2));
		final List<String> cutpoints = new ArrayList<String>(args.subList(2, args.size()));

		// Parents whose id starts with SCORE_PREFIX make a node fail qualifies, so helpers made
		// here keep their host from being expanded a second time.
		final List<String> lifted = PredictorExtraction.extract(
				ebn, y, predictors, IND_PREFIX, SCORE_PREFIX);
		final List<String> newArgs = new ArrayList<String>(lifted);
		newArgs.addAll(cutpoints);
		// Parameter order is kept: the lifted predictors come first, then the cutpoints in their
		// original order, e.g. Probit(a, b, c1, c2) becomes Probit(ind, score, c1, c2) when
		// extract returns two ids.
		PredictorExtraction.rewriteHost(ebn, y, "Probit", newArgs);
	}

}

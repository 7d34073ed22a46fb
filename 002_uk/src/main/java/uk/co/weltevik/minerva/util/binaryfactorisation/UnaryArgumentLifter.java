package uk.co.weltevik.minerva.util.binaryfactorisation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.util.Logger;

/**
 * Lifts the argument of a unary function call into its own continuous
 * arithmetic node.
 * <p>
 * The lift applies to a continuous node in inline function mode with more than two
 * parents whose function is a single-parameter <b>Arithmetic</b> expression of the
 * exact form {@code f(argument)}, for f in {@link #UNARY}. A new simulation node
 * holding {@code argument} is created, the node's parents are moved onto it, and the
 * node's expression becomes {@code f(liftedId)}.
 * </p>
 */
public final class UnaryArgumentLifter {

	/** Unary functions whose single argument may be lifted. */
	private static final List<String> UNARY = Arrays.asList(
			"abs", "cos", "cosh", "e^", "exp", "ln", "log", "sin", "sinh",
			"sqrt", "tan", "tanh", "phi", "probit");

	/** Name prefix of automatically created lifted nodes. */
	public static final String LIFT_PREFIX = "lift_";

	private UnaryArgumentLifter() {
		// Static utility class
	}

	/**
	 * @return true if the Model contains at least one node whose function is a unary
	 *             function applied to a non-empty argument.
	 *
	 * @param model The Model to check
	 */
	public static boolean anyQualifies(final Model model) {
		try {
			for (final Object o : model.getExtendedBNList().getExtendedBNs()) {
				final ExtendedBN ebn = (ExtendedBN) o;
				for (final Object n : ebn.getExtendedNodes()) {
					if (argumentOf(ebn, (ExtendedNode) n) != null) {
						return true;
					}
				}
			}
		} catch (final Throwable t) {
			Logger.printThrowableIfDebug(t);
		}
		return false;
	}

	/**
	 * Lifts the argument of every qualifying unary function in the model.
	 *
	 * @param model The Model to modify
	 * @return True if the Model was changed
	 */
	public static boolean lift(final Model model) {
		boolean changed = false;
		try {
			for (final Object o : model.getExtendedBNList().getExtendedBNs()) {
				final ExtendedBN ebn = (ExtendedBN) o;
				// Snapshot the node list - lifting adds nodes to the BN
				for (final Object item : new ArrayList<>(ebn.getExtendedNodes())) {
					final ExtendedNode n = (ExtendedNode) item;
					final String arg = argumentOf(ebn, n);
					if (arg == null) {
						continue;
					}
					try {
						if (liftOne(ebn, n, arg)) {
							changed = true;
						}
					} catch (final Throwable t) {
						// A failed lift is logged and skipped
						Logger.printThrowableIfDebug(t);
					}
				}
			}
		} catch (final Throwable t) {
			Logger.printThrowableIfDebug(t);
		}
		return changed;
	}

	/**
	 * @return the lifted argument text if {@code n} is a continuous arithmetic node
	 *             with more than two parents whose whole expression is
	 *             {@code unary(argument)} for a qualifying unary function, else null.
	 */
	private static String argumentOf(final ExtendedBN ebn, final ExtendedNode n) {
		try {
			// Mode 1 is inline function mode.
			if (!(n instanceof ContinuousEN) || n.getFunctionMode() != 1) {
				return null;
			}
			final ExtendedNodeFunction fn = n.getCurrentNodeFunction();
			if (fn == null || !"Arithmetic".equals(fn.getName())) {
				return null;
			}
			final List params = fn.getParameters();
			if (params == null || params.size() != 1) {
				return null;
			}
			// Only nodes with more than two parents are lifted
			final List parents = ebn.getParentNodes(n);
			// Two or fewer parents are never lifted.
			if (parents == null || parents.size() <= 2) {
				return null;
			}
			// A lift replaces the whole expression with a single new node, so we only
			// handle nodes that ARE exactly unary(argument).
			final String expr = String.valueOf(params.get(0)).trim();
			// List order decides which function is tried first; "e^" is matched as "e^(".
			for (int i = 0; i < UNARY.size(); i++) {
				final String f = UNARY.get(i);
				final String arg = wrappedArgument(expr, f);
				// A blank argument such as sqrt( ) is rejected.
				if (arg != null && !arg.trim().isEmpty()) {
					return arg.trim();
				}
			}
		} catch (final Throwable t) {
			Logger.printThrowableIfDebug(t);
		}
		return null;
	}

	/**
	 * @return the text between the outer parentheses if {@code expr} is exactly
	 *             {@code f(...)} (only whitespace follows the parenthesis that
	 *             matches the opening one), else null.
	 */
	static String wrappedArgument(final String expr, final String f) {
		// Only the prefix test ignores case; the returned argument keeps its original case.
		final String lower = expr.toLowerCase();
		final String head = f + "(";
		if (!lower.startsWith(head)) {
			return null;
		}
		// Find the matching close of the head's opening parenthesis and require only
		// whitespace after it, so that log(a)+log(b) is not mistaken for log(a).
		int depth = 0;
		// Scanning from f.length() starts at the opening parenthesis, so depth first becomes 1
		// there; unbalanced input returns null.
		for (int i = f.length(); i < expr.length(); i++) {
			final char c = expr.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
				if (depth == 0) {
					// For "log(a)+log(b)" the first close is followed by "+log(b)", so null is
					// returned.
					return expr.substring(i + 1).trim().isEmpty() ? expr.substring(f.length() + 1, i) : null;
				}
			}
		}
		return null;
	}

	/**
	 * Creates a lifted child for {@code node}'s argument and rewrites {@code node} to
	 * apply the unary function to it.
	 *
	 * @return true if a lifted node was created and wired in
	 */
	private static boolean liftOne(final ExtendedBN ebn, final ExtendedNode node, final String arg) throws Exception {
		final String id = LIFT_PREFIX + node.getConnNodeId();
		// An existing lift_ node with this id is treated as already lifted, leaving the node
		// unchanged.
		if (ebn.getExtendedNodeWithUniqueIdentifier(id) != null) {
			return false; // already lifted
		}

		// Existing parents become parents of the lifted node, and the lifted
		// node becomes the node's single parent.
		final List parents = new ArrayList<>(ebn.getParentNodes(node));

		final ContinuousIntervalEN lifted = ebn.addSimulationNode(id, id);
		lifted.setDynamicallyDiscretisable(true);
		lifted.setFunctionMode(1);
		lifted.setCurrentNodeFunction(
				new ExtendedNodeFunction("Arithmetic", Arrays.asList(new String[] { arg }), 1));

		for (int i = 0; i < parents.size(); i++) {
			final ExtendedNode p = (ExtendedNode) parents.get(i);
			p.addChild(lifted);
			// Each parent is added to the lifted node before its edge to the node is removed.
			ebn.removeRelationship(p, node, false);
		}
		lifted.addChild(node);

		// Node now consumes the lifted node: rewrite its function from unary(argument)
		// to unary(liftedId). unary is recovered from the original expression so any
		// qualifying function is covered.
		final String outer = outerFunction(node);
		// outerFunction reads the original expression, so it must run before the parameters are
		// replaced; the function name keeps its written case.
		node.getCurrentNodeFunction().setParameters(Arrays.asList(new String[] { outer + "(" + id + ")" }));
		return true;
	}

	/**
	 * @return the leading {@code name} of the node's {@code name(...)} expression.
	 */
	private static String outerFunction(final ExtendedNode node) {
		final String expr = String.valueOf(node.getCurrentNodeFunction().getParameters().get(0)).trim();
		final int open = expr.indexOf('(');
		// Text before the first parenthesis, untrimmed inside, e.g. "sqrt (x)" gives "sqrt ".
		return (open > 0) ? expr.substring(0, open) : expr;
	}
}

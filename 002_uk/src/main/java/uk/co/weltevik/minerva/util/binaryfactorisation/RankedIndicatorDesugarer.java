package uk.co.weltevik.minerva.util.binaryfactorisation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataSet;

/**
 * Desugars <b>Indicator(trigger, "label")</b> references in node expressions.
 * References to <b>RankedEN</b> parents are replaced by a binary integer dummy node
 * that points to the host node; references to <b>DiscreteRealEN</b> parents are
 * rewritten inline to <b>Indicator(trigger, value)</b> using the state's numerical value.
 */
public class RankedIndicatorDesugarer {

	public static final String RANKED_IND_PREFIX = "rind_";

	/**
	 * Matches {@code Indicator(nodeId, "label")}; group 1 is the node id, group 2 the label.
	 */
	private static final Pattern INDICATOR_LABEL =
			Pattern.compile("Indicator\\s*\\(\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*,\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*\\)");

	/**
	 * @return true if the Model contains at least one <b>Indicator</b> reference
	 *             to a <b>RankedEN</b> or <b>DiscreteRealEN</b> parent that can be desugared.
	 *
	 * @param model The Model to check
	 */
	public static boolean anyQualifies(final Model model) {
		try {
			for (final Object o : model.getExtendedBNList().getExtendedBNs()) {
				final ExtendedBN ebn = (ExtendedBN) o;
				for (final Object host : ebn.getExtendedNodes()) {
					if (!termsToRewrite(ebn, (ExtendedNode) host).isEmpty()) {
						return true;
					}
				}
			}
		} catch (final Exception e) {
			Logger.printThrowableIfDebug(e);
		}
		return false;
	}

	/**
	 * Desugars every qualifying <b>Indicator</b> reference in the Model.
	 *
	 * @param model The Model to desugar
	 *
	 * @return True if the Model was changed, false otherwise
	 *
	 * @throws Exception in the case of an exception
	 */
	public static boolean desugar(final Model model) throws Exception {
		boolean changed = false;
		for (final Object o : model.getExtendedBNList().getExtendedBNs()) {
			final ExtendedBN ebn = (ExtendedBN) o;
			// Snapshot the hosts; dummies added by rewriting must not be revisited
			final List<ExtendedNode> hosts = new ArrayList<ExtendedNode>();
			for (final Object n : ebn.getExtendedNodes()) {
				hosts.add((ExtendedNode) n);
			}
			for (final ExtendedNode host : hosts) {
				if (rewriteNode(ebn, host)) {
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * @return a map from the original <b>Indicator(...)</b> expression string to the
	 *             parent node it references, for referenced <b>RankedEN</b> or
	 *             <b>DiscreteRealEN</b> parents of the host.
	 *
	 * @param ebn The ExtendedBN the node belongs to
	 * @param host The node in question
	 */
	private static Map<String, ExtendedNode> termsToRewrite(final ExtendedBN ebn, final ExtendedNode host) {
		final Map<String, ExtendedNode> out = new LinkedHashMap<String, ExtendedNode>();
		try {
			// Never reconsider the dummies we ourselves create
			if (host.getConnNodeId() != null
					&& host.getConnNodeId().startsWith(RANKED_IND_PREFIX)) {
				return out;
			}
			final List<String> exprs = expressionsOf(host);
			if (exprs.isEmpty()) {
				return out;
			}
			final Map<String, ExtendedNode> parentById = new LinkedHashMap<String, ExtendedNode>();
			for (final Object p : ebn.getParentNodes(host)) {
				final ExtendedNode pn = (ExtendedNode) p;
				// A duplicate id keeps the last parent put under it.
				parentById.put(pn.getConnNodeId(), pn);
			}
			for (final String expr : exprs) {
				final Matcher m = INDICATOR_LABEL.matcher(expr);
				while (m.find()) {
					// Ids that are not parents give null, which fails both instanceof tests, so
					// such terms are skipped.
					final ExtendedNode parent = parentById.get(m.group(1));
					if (parent instanceof RankedEN || parent instanceof DiscreteRealEN) {
						// Keyed by the full matched text, so the same term repeated in one or
						// several expressions is handled once.
						out.put(m.group(0), parent);
					}
				}
			}
		} catch (final Exception e) {
			Logger.printThrowableIfDebug(e);
		}
		return out;
	}

	/**
	 * @return every string function-parameter expression of the host in inline or
	 *             partitioned function mode; empty for any other mode.
	 *
	 * @param host The node in question
	 */
	private static List<String> expressionsOf(final ExtendedNode host) {
		final List<String> out = new ArrayList<String>();
		if (host.getFunctionMode() == 1) {
			final ExtendedNodeFunction f = host.getCurrentNodeFunction();
			if (f != null && f.getParameters() != null) {
				for (final Object p : f.getParameters()) {
					if (p instanceof String) {
						out.add((String) p);
					}
				}
			}
		} else if (host.getFunctionMode() == 2) {
			final List partitioned = host.getCurrentPartitionedModelNodeFunctions();
			if (partitioned != null) {
				for (final Object o : partitioned) {
					final ExtendedNodeFunction f = (ExtendedNodeFunction) o;
					if (f != null && f.getParameters() != null) {
						for (final Object p : f.getParameters()) {
							if (p instanceof String) {
								out.add((String) p);
							}
						}
					}
				}
			}
		}
		return out;
	}

	/**
	 * Rewrites the {@code host}'s expressions, replacing every qualifying
	 * <b>Indicator</b> reference by the id of (or inline literal for
	 * <b>DiscreteRealEN</b>) the binary indicator of one of its referenced nodes.
	 *
	 * @param ebn The ExtendedBN the node belongs to
	 * @param host The node in question
	 *
	 * @return True if the host was rewritten, false otherwise
	 *
	 * @throws Exception in the case of an exception
	 */
	private static boolean rewriteNode(final ExtendedBN ebn, final ExtendedNode host) throws Exception {
		final Map<String, ExtendedNode> terms = termsToRewrite(ebn, host);
		if (terms.isEmpty()) {
			return false;
		}

		final Map<String, String> replacement = new LinkedHashMap<String, String>();
		int counter = 0;
		for (final Map.Entry<String, ExtendedNode> e : terms.entrySet()) {
			final String term = e.getKey();
			final ExtendedNode parent = e.getValue();
			final Matcher m = INDICATOR_LABEL.matcher(term);
			// matches(), not find(): the key is a whole Indicator(...) term, and this recovers its
			// label as group 2.
			if (!m.matches()) {
				continue;
			}
			final String label = m.group(2);
			final int stateIndex = indexOfState(parent, label);
			// A label that names no state leaves the term as written.
			if (stateIndex < 0) {
				continue;
			}

			// DiscreteRealEN - inline - no edge needed
			if (parent instanceof DiscreteRealEN) {
				final double value = stateValue(parent, stateIndex);
				// Keeps the parent id and swaps the quoted label for the state's number, e.g. a
				// state valued 3.0 gives Indicator(x,3).
				replacement.put(term, "Indicator(" + parent.getConnNodeId() + "," + trim(value) + ")");
				continue;
			}

			// RankedEN -> a dedicated dummy pointing to the host
			final String indId = uniqueId(ebn,
					RANKED_IND_PREFIX + host.getConnNodeId() + "_" + parent.getConnNodeId() + "_" + counter++);
			final ExtendedNode dummy = addEnumeratedDummy(ebn, indId, parent, stateIndex);
			dummy.addChild(host);
			replacement.put(term, indId);
		}

		if (replacement.isEmpty()) {
			return false;
		}
		// Replacements are applied before the edge check, so stillReferenced sees the rewritten
		// text.
		applyReplacements(host, replacement);
		// Drop the parent edge of a RankedEN once nothing references it anymore.
		// DiscreteRealEN keeps its edge
		for (final ExtendedNode parent : new LinkedHashSet<ExtendedNode>(terms.values())) {
			if (parent instanceof RankedEN && !stillReferenced(host, parent.getConnNodeId())) {
				try {
					// Failure to remove an edge is only logged; the host is still reported
					// rewritten.
					ebn.removeRelationship(parent, host, false);
				} catch (final Exception e) {
					Logger.printThrowableIfDebug(e);
				}
			}
		}
		return true;
	}

	/**
	 * @return true if the {@code parentId} is still referenced as an identifier
	 *             outside quoted strings in any of the host's expressions
	 *
	 * @param host The node in question
	 * @param parentId The id to check
	 */
	private static boolean stillReferenced(final ExtendedNode host, final String parentId) {
		final Pattern token = Pattern.compile("\\b" + Pattern.quote(parentId) + "\\b");
		for (final String expr : expressionsOf(host)) {
			// Quoted strings are removed first, so an id that appears only inside a label does not
			// count as a reference.
			final String stripped = expr.replaceAll("\"(?:[^\"\\\\]|\\\\.)*\"", "");
			if (token.matcher(stripped).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a binary integer indicator node of {@code parent} (deterministic
	 * indicator CPT of the chosen state), wired as parent -> indicator.
	 *
	 * @param ebn The ExtendedBN the node belongs to
	 * @param indId The id of the new dummy node
	 * @param parent The parent node whose state the dummy indicates
	 * @param stateIndex The index of the indicated state of the parent node
	 *
	 * @return the new indicator node
	 *
	 * @throws Exception in the case of an exception
	 */
	private static ExtendedNode addEnumeratedDummy(final ExtendedBN ebn, final String indId,
			final ExtendedNode parent, final int stateIndex) throws Exception {
		final IntegerIntervalEN ind = ebn.addIntegerIntervalNode(indId, indId);
		ind.setSimulationNode(false);
		ind.setDynamicallyDiscretisable(false);

		final DataSet states = new DataSet();
		states.addIntervalDataPoint(0d, 0d);
		states.addIntervalDataPoint(1d, 1d);
		ind.createExtendedStates(states);

		// Parent -> indicator edge; NPT conditions on it, so it must hold
		parent.addChild(ind);

		final int k = parent.getExtendedStates().size();
		final double[][] npt = new double[k][2];
		for (int c = 0; c < k; c++) {
			// Deterministic CPT: for parent state c the dummy is 1 exactly when c equals
			// stateIndex, e.g. with 3 states and index 1 the rows are [1,0], [0,1], [1,0].
			npt[c][0] = (c == stateIndex) ? 0d : 1d;
			npt[c][1] = (c == stateIndex) ? 1d : 0d;
		}
		ind.setNPT(npt, Arrays.asList(parent));
		return ind;
	}

	/**
	 * @return the index of the state of {@code node} whose name equals {@code label},
	 *             or -1. For <b>DiscreteRealEN</b> a state is also matched by its
	 *             numerical value.
	 *
	 * @param node The node in question
	 * @param label The state label to find
	 */
	private static int indexOfState(final ExtendedNode node, final String label) {
		try {
			final List states = node.getExtendedStates();
			for (int i = 0; i < states.size(); i++) {
				final ExtendedState es = (ExtendedState) states.get(i);
				final String name = es.getName().getShortDescription();
				if (label.equals(name)) {
					return i;
				}
				if (node instanceof DiscreteRealEN) {
					try {
						// Exact double comparison, so "2" matches a state valued 2.0 but not
						// 1.9999.
						if (Double.parseDouble(label) == es.getNumericalValue()) {
							return i;
						}
					} catch (final NumberFormatException ignore) {
						// Label is not a number
					}
				}
			}
		} catch (final Exception e) {
			Logger.printThrowableIfDebug(e);
		}
		return -1;
	}

	/**
	 * @return the numerical value of the state at {@code index} of the {@code node}
	 */
	private static double stateValue(final ExtendedNode node, final int index) {
		return ((ExtendedState) node.getExtendedStates().get(index)).getNumericalValue();
	}

	/**
	 * @return the number formatted without a trailing ".0" for whole values
	 */
	private static String trim(final double v) {
		// Infinity is excluded because its cast to long would give Long.MAX_VALUE; NaN fails the
		// rint test and stays "NaN".
		return (v == Math.rint(v) && !Double.isInfinite(v)) ? String.valueOf((long) v) : String.valueOf(v);
	}

	/**
	 * Stores the substituted expressions onto the host.
	 *
	 * @param host The node whose expressions to replace
	 * @param replacement The mapping of original <b>Indicator(...)</b>
	 *          expressions to the replacement expressions
	 *
	 * @throws Exception in the case of an exception
	 */
	private static void applyReplacements(final ExtendedNode host, final Map<String, String> replacement)
			throws Exception {
		if (host.getFunctionMode() == 1) {
			final ExtendedNodeFunction f = host.getCurrentNodeFunction();
			host.setCurrentNodeFunction(new ExtendedNodeFunction(f.getName(),
					substituted(f.getParameters(), replacement), 1));
		} else if (host.getFunctionMode() == 2) {
			final List partitioned = host.getCurrentPartitionedModelNodeFunctions();
			final List<ExtendedNodeFunction> next = new ArrayList<ExtendedNodeFunction>();
			for (final Object o : partitioned) {
				final ExtendedNodeFunction f = (ExtendedNodeFunction) o;
				// Each partition is rebuilt with the same name and substituted parameters, in the
				// original partition order.
				next.add(new ExtendedNodeFunction(f.getName(), substituted(f.getParameters(), replacement),
						1));
			}
			host.setPartitionedExpressions(next);
		}
	}

	/**
	 * @return the parameters with every replacement applied
	 */
	private static List<String> substituted(final List params, final Map<String, String> replacement) {
		final List<String> out = new ArrayList<String>();
		for (final Object p : params) {
			// Null parameters become empty strings and non-strings their toString text.
			String s = (p == null) ? "" : p.toString();
			for (final Map.Entry<String, String> r : replacement.entrySet()) {
				// Plain text replacement of every occurrence, applied in map order.
				s = s.replace(r.getKey(), r.getValue());
			}
			out.add(s);
		}
		return out;
	}

	/**
	 * @return the {@code base} plus a numeric suffix that makes it an unused id in the ebn
	 */
	private static String uniqueId(final ExtendedBN ebn, final String base) {
		String id = base;
		int n = 0;
		while (ebn.getExtendedNodeWithUniqueIdentifier(id) != null) {
			// Suffixes count from 0, e.g. base, then base_0, base_1.
			id = base + "_" + (n++);
		}
		return id;
	}
}

package uk.co.weltevik.minerva.util.binaryfactorisation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.PhaseProgress;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;
import uk.co.weltevik.minerva.util.nptgenerator.ScalarProbabilitySupport;

/**
 * Folds scalar-probability readers in node expressions into literal numbers:
 * <ul>
 * <li>{@code pTrue(src)} / {@code pFalse(src)} — the True/False probability of
 * the discrete node {@code src};</li>
 * <li>{@code pstate(src,"State")} — the probability of state {@code State} on
 * discrete node {@code src};</li>
 * <li>{@code pgt(src,t)} / {@code plt(src,t)} / {@code pbetween(src,lo,hi)} —
 * the probability of exceeding / undershooting a threshold, or of lying between
 * two thresholds, on the <em>continuous</em> node {@code src};</li>
 * <li>{@code nps(src)} — the mass above 8.5 minus the mass below 6.5 on the
 * continuous node {@code src};</li>
 * <li>{@code mean(src)} / {@code median(src)} / {@code mode(src)} /
 * {@code sd(src)} / {@code variance(src)} — statistics of the marginal;</li>
 * <li>{@code percentile(src,p)} — the {@code p}-th percentile (
 * {@code p}=0&ndash;100) of the marginal;</li>
 * <li>{@code valueAtRisk(src,conf)} — the {@code conf} quantile of the
 * marginal;</li>
 * <li>{@code condValueAtRisk(src,conf)} &mdash; the probability-weighted mean
 * of the part of the distribution at or above {@code valueAtRisk(src,conf)}.
 * Continuous nodes only.</li>
 * </ul>
 * Each appears as an ordinary numeric function parameter
 * (e.g. <code>Multiply(0.6,pTrue(a))</code>,
 * <code>Arithmetic(plt(span,15))</code>).
 *
 * <p>
 * A reader may nest another reader; readers are evaluated inner-first against
 * the source node's particles or marginal, and each is replaced by a literal
 * number. Nonsensical requests fail with a {@link ScalarProbabilityException}.
 */
public final class ScalarProbabilityExpander {

	private ScalarProbabilityExpander() {
	}

	/**
	 * Set while readers are being resolved, so that calculations triggered by
	 * the expansion itself do not report qualifying readers. Thread-local.
	 */
	private static final ThreadLocal<Boolean> EXPANDING = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};

	/** true when the model holds any reader call and no expansion is running */
	public static boolean anyQualifies(Model model) {
		if (EXPANDING.get().booleanValue())
			return false;
		return !collect(model).isEmpty();
	}

	public static void expand(Model model) throws Exception {
		expand(model, null);
	}

	public static void expand(Model model, PhaseProgress progress)
			throws Exception {
		expand(model, progress, false);
	}

	public static void expand(Model model, PhaseProgress progress,
			boolean particle) throws Exception {
		List<Target> targets = collect(model);
		expandTargets(model, progress, particle, targets);
	}

	/**
	 * The record {@link #neutralise} leaves of the readers it folded: each call
	 * with its network, container and source, and the reader keys each
	 * container held.
	 */
	public static final class Readers {
		/** expression key, network id, container node id, source node id */
		final List<Object[]> calls = new ArrayList<Object[]>();
		/** networkId, containerNodeId -> the expression keys it contained */
		final Map<Long, List<String>> containedBy = new HashMap<Long, List<String>>();

		/** true when nothing qualified */
		public boolean isEmpty() {
			return calls.isEmpty();
		}

		/** readers whose container lies in the given networks only */
		public Readers restrictedTo(java.util.Set<Integer> networkIds) {
			Readers r = new Readers();
			for (Object[] c : calls)
				if (networkIds.contains((Integer) c[1]))
					r.calls.add(c);
			for (Map.Entry<Long, List<String>> e : containedBy.entrySet())
				if (networkIds.contains((int) (e.getKey().longValue() >> 32)))
					r.containedBy.put(e.getKey(), e.getValue());
			return r;
		}

		/** the number of distinct reader keys */
		public int size() {
			java.util.Set<String> k = new java.util.HashSet<String>();
			for (Object[] c : calls)
				k.add((String) c[0]);
			return k.size();
		}
	}

	/**
	 * Cuts every reader's source link and folds every reader to the default
	 * placeholder value.
	 *
	 * @return the readers folded, or null when nothing qualified
	 * @throws ScalarProbabilityException
	 *             if any reader is nonsensical
	 */
	public static Readers neutralise(Model working) throws Exception {
		List<Target> targets = collect(working);
		for (Target t : targets)
			if (t.error != null)
				throw new ScalarProbabilityException(t.error);
		if (targets.isEmpty())
			return null;

		Readers out = new Readers();
		/* no values yet: every reader folds to the 0.5 placeholder */
		Map<String, Double> none = new HashMap<String, Double>();
		for (Target t : targets) {
			// Packs the network id into the high 32 bits and the node id into the low 32; the mask
			// stops a negative node id from sign-extending over the network half. For example,
			// network 3 and node 7 pack to 0x0000000300000007.
			long ck = ((long) t.bn.getId() << 32)
					| (t.node.getId() & 0xffffffffL);
			List<String> keys = new ArrayList<String>();
			// A failed link removal is ignored, so a missing relationship does not stop the
			// neutralisation.
			for (Ref r : t.refs) {
				if (r.source != null && r.container != null) {
					try {
						r.bn.removeRelationship(r.source, r.container, false);
					} catch (Exception e) {
					}
				}
				// This runs even when the removal above was skipped. That holds because collect
				// already threw for any ref with an error, so every ref here has a source.
				out.calls.add(new Object[] { r.key, t.bn.getId(),
						t.node.getId(), r.source.getId() });
				keys.add(r.key);
			}
			out.containedBy.put(ck, keys);
			// With an empty map every reader folds to the 0.5 written by rewriteString and fmt.
			applySnapshot(t, none);
		}
		return out;
	}

	/**
	 * Evaluates the readers that are not resolved yet and whose source's own
	 * readers are all resolved. The result holds only the newly resolved
	 * readers, and is empty when nothing was resolvable. {@code scenarioIndex}
	 * selects the particle sample read; without one the calculated marginal is
	 * read.
	 */
	public static Map<String, Double> evaluateResolvable(Model original,
			Readers readers, Map<String, Double> resolved) throws Exception {
		return evaluateResolvable(original, readers, resolved, 0);
	}

	public static Map<String, Double> evaluateResolvable(Model original,
			Readers readers, Map<String, Double> resolved, int scenarioIndex)
			throws Exception {
		Map<String, Double> fresh = new HashMap<String, Double>();
		for (Object[] c : readers.calls) {
			String key = (String) c[0];
			// Keys already resolved by the caller, or earlier in this pass, are skipped, so a key
			// shared by several containers is evaluated once.
			if (resolved.containsKey(key) || fresh.containsKey(key))
				continue;
			int bnId = (Integer) c[1];
			int srcId = (Integer) c[3];

			/*
			 * A reader is ready once every reader inside its source's own
			 * expression is resolved.
			 */
			List<String> own = readers.containedBy
					.get(((long) bnId << 32) | (srcId & 0xffffffffL));
			boolean ready = true;
			if (own != null)
				for (String k : own)
					if (!resolved.containsKey(k)) {
						ready = false;
						break;
					}
			if (!ready)
				continue;

			ExtendedBN bn = original.getExtendedBNList()
					.getExtendedBNWithID(bnId);
			if (bn == null)
				continue;
			ExtendedNode container = bn.getExtendedNode((Integer) c[2]);
			ExtendedNode source = bn.getExtendedNode(srcId);
			if (container == null || source == null)
				continue;

			/* rebuild the reference from the container's call text */
			Snapshot snap = snapshot(container);
			List<String> callTexts = new ArrayList<String>();
			collectCallTexts(snap, callTexts);
			// The reference is rebuilt from the current call text, not stored, because the Ref
			// objects from neutralise belong to the working model while this reads the original
			// model.
			for (String callText : callTexts) {
				// Only the call whose normalised text equals the key is parsed; any others in the
				// container are left for their own entries.
				if (!ScalarProbabilitySupport.normalise(callText).equals(key))
					continue;
				Ref r = parseRef(bn, container, callText);
				if (r.error != null)
					throw new ScalarProbabilityException(r.error);
				fresh.put(key, evaluate(original, r, scenarioIndex));
				break;
			}
		}
		return fresh;
	}

	/** networks holding a container whose readers all have values */
	public static Set<Integer> foldedNetworkIds(Readers readers,
			Map<String, Double> resolved) {
		Set<Integer> out = new HashSet<Integer>();
		for (Map.Entry<Long, List<String>> e : readers.containedBy.entrySet()) {
			boolean all = true;
			for (String k : e.getValue())
				if (!resolved.containsKey(k)) {
					all = false;
					break;
				}
			if (all)
				out.add((int) (e.getKey().longValue() >> 32));
		}
		return out;
	}

	/**
	 * The containers whose readers are all resolved, each as
	 * {networkId, containerNodeId, sourceNodeId}; the source id is -1 when no
	 * call names it.
	 */
	public static List<int[]> containersFolded(Readers readers,
			Map<String, Double> resolved) {
		List<int[]> out = new ArrayList<int[]>();
		for (Map.Entry<Long, List<String>> e : readers.containedBy.entrySet()) {
			boolean all = true;
			for (String k : e.getValue())
				if (!resolved.containsKey(k)) {
					all = false;
					break;
				}
			if (all) {
				int bnId = (int) (e.getKey().longValue() >> 32);
				int nodeId = (int) (e.getKey().longValue() & 0xffffffffL);
				// -1 is kept when no call in the list has this container; otherwise the first
				// matching call's source is taken, even if several sources are read.
				int srcId = -1;
				for (Object[] c : readers.calls)
					if (((Integer) c[1]) == bnId
							&& ((Integer) c[2]) == nodeId) {
						srcId = (Integer) c[3];
						break;
					}
				out.add(new int[] { bnId, nodeId, srcId });
			}
		}
		return out;
	}

	/**
	 * The resolved value of a container whose whole expression is
	 * {@code Arithmetic(reader call)}, or null otherwise.
	 */
	public static Double constantOf(ExtendedNode container,
			Map<String, Double> resolved) {
		Snapshot snap = snapshot(container);
		if (snap == null || snap.parts != null || snap.mainName == null
				|| snap.mainParams == null || snap.mainParams.size() != 1)
			return null;
		// Spaces are removed before comparing, so a name written with stray spaces still counts as
		// Arithmetic.
		if (!snap.mainName.replace(" ", "").equals(
				"Arithmetic".replace(" ", "")))
			return null;
		String arg = snap.mainParams.get(0).trim();
		int open = arg.indexOf('(');
		// open <= 0 rejects both a missing parenthesis and a call with no function name in front
		// of it.
		if (open <= 0 || !arg.endsWith(")")
				|| !ScalarProbabilitySupport.isReaderToken(
						arg.substring(0, open).trim()))
			return null;
		return resolved.get(ScalarProbabilitySupport.normalise(arg));
	}

	public static void fold(Model working, Map<String, Double> resolved)
			throws Exception {
		List<Target> targets = collect(working);
		for (Target t : targets) {
			if (t.error != null)
				throw new ScalarProbabilityException(t.error);
			for (Ref r : t.refs)
				if (r.source != null && r.container != null)
					try {
						r.bn.removeRelationship(r.source, r.container, false);
					} catch (Exception e) {
					}
			applySnapshot(t, resolved);
		}
	}

	private static void expandTargets(Model model, PhaseProgress progress,
			boolean particle, List<Target> targets)
			throws Exception {

		/* Validate the whole model before mutating any of it. */
		for (Target t : targets)
			if (t.error != null)
				throw new ScalarProbabilityException(t.error);
		if (targets.isEmpty())
			return;

		List<Ref> allRefs = new ArrayList<Ref>();
		for (Target t : targets)
			allRefs.addAll(t.refs);
		Map<ExtendedNode, List<Ref>> containedBySource = new HashMap<ExtendedNode, List<Ref>>();
		for (Target t : targets)
			containedBySource.put(t.node, t.refs);

		/* Cut every source's link to its container up front. */
		for (Ref r : allRefs) {
			if (r.source != null && r.container != null)
				try {
					r.bn.removeRelationship(r.source, r.container, false);
				} catch (Exception e) {
				}
		}

		Map<String, Double> resolved = new HashMap<String, Double>();
		Set<String> allKeys = new HashSet<String>();
		for (Ref r : allRefs)
			allKeys.add(r.key);

		// The previous flag is restored in finally, not cleared, so a nested expansion on the same
		// thread leaves the outer one's flag intact.
		boolean prev = EXPANDING.get();
		EXPANDING.set(Boolean.TRUE);
		try {
			/*
			 * Resolve in dependency order: a reader is read only once every
			 * reader in its source's own expression is folded. Each pass
			 * recalculates, so the marginals reflect the readers folded so far.
			 */
			int guard = 0;
			// Each pass must fold at least one key, so the passes are bounded by the key count.
			// The guard of keys + 2 is a backstop in case the progressed check does not fire.
			while (resolved.size() < allKeys.size()) {
				if (guard++ > allKeys.size() + 2)
					throw new ScalarProbabilityException(
							"Scalar-probability readers could not be resolved in order — "
									+ "a cyclic reference between them slipped past validation.");
				// Readers not yet resolved are written as 0.5, so the model still calculates while
				// their real values are pending.
				for (Target t : targets)
					applySnapshot(t, resolved);
				if (progress != null)
					progress.setDetail("reading marginals ("
							+ resolved.size() + " of " + allKeys.size() + ")");
				if (particle) {
					model.propagateDDAlgorithm(null, null,
							Model.PropagationFlag.CHECK_EXPRESSIONS,
							Model.PropagationFlag.USE_PARTICLE_ENGINE);
					if (!model.isLastPropagationSuccessful())
						throw new ScalarProbabilityException(
								"Scalar-probability readers could not be resolved: "
										+ "the particle calculation of the source marginals did not succeed.");
				} else {
					model.calculate();
				}
				boolean progressed = false;
				// A key is resolved once per pass from the marginals just calculated. A ref whose
				// key is already present is skipped, even when it sits in another container.
				for (Ref r : allRefs)
					if (!resolved.containsKey(r.key)
							&& sourceFullyResolved(r, containedBySource,
									resolved)) {
						resolved.put(r.key, evaluate(model, r));
						progressed = true;
					}
				// A pass that folds nothing while keys remain can only mean the readers form a
				// cycle, so the loop stops here instead of spinning.
				if (!progressed && resolved.size() < allKeys.size()) {
					/* nothing resolved this pass while readers remain */
					throw new ScalarProbabilityException(
							"Scalar-probability readers could not be resolved — "
									+ "a source node depends, through these functions, on one of its own consumers.");
				}
			}
			// This final write replaces every remaining reader with its resolved value.
			for (Target t : targets)
				applySnapshot(t, resolved);
		} finally {
			EXPANDING.set(prev);
		}
		Logger.logIfDebug("ScalarProbabilityExpander: folded " + allKeys.size()
				+ " reader call(s) across " + targets.size() + " node(s).");
	}

	/**
	 * True when every reader nested in the source's own expression has already
	 * been resolved.
	 */
	private static boolean sourceFullyResolved(Ref r,
			Map<ExtendedNode, List<Ref>> contained, Map<String, Double> resolved) {
		// A source with no readers of its own is always ready.
		List<Ref> own = contained.get(r.source);
		if (own == null)
			return true;
		for (Ref o : own)
			if (!resolved.containsKey(o.key))
				return false;
		return true;
	}

	// ------------------------------------------------------------------
	// Collection and validation
	// ------------------------------------------------------------------

	private static List<Target> collect(Model model) {
		List<Target> found = new ArrayList<Target>();
		// Networks and nodes are visited in list order, and targets and refs keep that order.
		List bns = model.getExtendedBNList().getExtendedBNs();
		for (int i = 0; i < bns.size(); i++) {
			ExtendedBN bn = (ExtendedBN) bns.get(i);
			List nodes = bn.getExtendedNodes();
			for (int j = 0; j < nodes.size(); j++) {
				ExtendedNode node = (ExtendedNode) nodes.get(j);
				Snapshot snap = snapshot(node);
				List<String> callTexts = new ArrayList<String>();
				collectCallTexts(snap, callTexts);
				if (callTexts.isEmpty())
					continue;
				Target t = new Target();
				t.bn = bn;
				t.node = node;
				t.snap = snap;
				t.refs = new ArrayList<Ref>();
				for (String callText : callTexts) {
					// Only the first error in a node is kept on the target, but every ref is still
					// added.
					Ref r = parseRef(bn, node, callText);
					t.refs.add(r);
					if (r.error != null && t.error == null)
						t.error = r.error;
				}
				found.add(t);
			}
		}
		return found;
	}

	private static Ref parseRef(ExtendedBN bn, ExtendedNode container,
			String callText) {
		Ref r = new Ref();
		r.bn = bn;
		r.container = container;

		/* the normalised call text is the reader's key */
		r.key = ScalarProbabilitySupport.normalise(callText);
		// callText is taken to contain '(' and ')'. Without them, substring would throw on index
		// -1.
		int open = callText.indexOf('(');
		r.token = callText.substring(0, open).trim();
		String inner = callText.substring(open + 1, callText.lastIndexOf(')'));
		r.args = ScalarProbabilitySupport.splitTopLevel(inner);

		if (r.args.length < 1) {
			r.error = r.token + " needs a node as its first argument.";
			return r;
		}
		r.sourceId = ScalarProbabilitySupport.stripQuotes(r.args[0].trim());
		r.source = bn.getExtendedNodeWithUniqueIdentifier(r.sourceId);
		if (r.source == null) {
			r.error = r.token + " references node '" + r.sourceId
					+ "', which is not in the same network as '"
					+ container.getName().getShortDescription() + "'.";
			return r;
		}

		// Readers in this list need a ContinuousEN source; pTrue, pFalse, pstate and nps are not
		// in it, so nps is not checked here.
		boolean continuous = r.token.equals("pgt") || r.token.equals("plt")
				|| r.token.equals("pbetween") || r.token.equals("mean")
				|| r.token.equals("median") || r.token.equals("mode")
				|| r.token.equals("sd") || r.token.equals("variance")
				|| r.token.equals("percentile")
				|| r.token.equals("valueAtRisk")
				|| r.token.equals("condValueAtRisk");
		if (continuous && !(r.source instanceof ContinuousEN)) {
			r.error = r.token + " needs a numeric (continuous) node; '"
					+ r.sourceId + "' is "
					+ r.source.getClass().getSimpleName()
					+ ". Use pstate/pTrue/pFalse for a discrete node.";
			return r;
		}

		// pbetween takes 3 arguments. pTrue, pFalse, nps and the plain statistics take 1. Every
		// other token, such as pstate, pgt, percentile or valueAtRisk, takes 2.
		int expectedArgs = r.token.equals("pbetween") ? 3
				: (r.token.equals("pTrue") || r.token.equals("pFalse")
						|| r.token.equals("nps") || r.token.equals("mean")
						|| r.token.equals("median") || r.token.equals("mode")
						|| r.token.equals("sd") || r.token.equals("variance"))
						? 1
						: 2;
		// An argument-count error is recorded but the ref is still returned with its source set.
		if (r.args.length != expectedArgs) {
			r.error = r.token + " takes " + expectedArgs + " argument(s); got "
					+ r.args.length + ".";
		}
		return r;
	}

	// ------------------------------------------------------------------
	// Evaluation
	// ------------------------------------------------------------------

	private static double evaluate(Model model, Ref r) throws Exception {
		return evaluate(model, r, 0);
	}

	private static double evaluate(Model model, Ref r, int scenarioIndex)
			throws Exception {
		/*
		 * A continuous source with a particle sample is read from the sample;
		 * otherwise the calculated marginal is read.
		 */
		double[] pop = model.getParticleSampleValues(r.bn.getId(), scenarioIndex,
				r.source.getId());
		if (pop != null && pop.length > 0 && r.source instanceof ContinuousEN) {
			Double fromPop = evaluateFromPopulation(r, pop);
			if (fromPop != null)
				return fromPop;
		}

		DataSet ds = posterior(model, r.bn, r.source);

		double v;
		if (r.token.equals("pTrue")) {
			v = discreteStateProb(r.source, ds, "True");
		} else if (r.token.equals("pFalse")) {
			v = discreteStateProb(r.source, ds, "False");
		} else if (r.token.equals("pstate")) {
			v = discreteStateProb(r.source, ds,
					ScalarProbabilitySupport.stripQuotes(r.args[1].trim()));
		} else if (r.token.equals("pgt")) {
			v = massInInterval(ds, constant(r.container, r.args[1]),
					Double.POSITIVE_INFINITY);
		} else if (r.token.equals("plt")) {
			v = massInInterval(ds, Double.NEGATIVE_INFINITY,
					constant(r.container, r.args[1]));
		} else if (r.token.equals("pbetween")) {
			v = massInInterval(ds, constant(r.container, r.args[1]),
					constant(r.container, r.args[2]));
		} else if (r.token.equals("nps")) {
			double promoters = massInInterval(ds, 8.5, Double.POSITIVE_INFINITY);
			double detractors = massInInterval(ds, Double.NEGATIVE_INFINITY, 6.5);
			v = promoters - detractors;
		} else if (r.token.equals("mean")) {
			v = mean(ds);
		} else if (r.token.equals("median")) {
			v = percentile(ds, 50.0);
		} else if (r.token.equals("mode")) {
			v = mode(ds);
		} else if (r.token.equals("variance")) {
			v = variance(ds);
		} else if (r.token.equals("sd")) {
			v = Math.sqrt(Math.max(0.0, variance(ds)));
		} else if (r.token.equals("percentile")) {
			v = percentile(ds, constant(r.container, r.args[1]));
		} else if (r.token.equals("valueAtRisk")) {
			// A conf of 0.95 asks for the 95th percentile.
			v = percentile(ds, 100.0 * constant(r.container, r.args[1]));
		} else if (r.token.equals("condValueAtRisk")) {
			v = condValueAtRisk(ds, constant(r.container, r.args[1]));
		} else {
			throw new ScalarProbabilityException(
					"Unknown scalar-probability reader '" + r.token + "'.");
		}
		// A NaN or infinite result becomes 0 before clamping, so a failed statistic never reaches
		// an expression.
		if (Double.isNaN(v) || Double.isInfinite(v))
			v = 0.0;
		/* probabilities are clamped to [0,1], nps to [-1,1] */
		if (isProbabilityReader(r.token)) {
			if (v < 0)
				v = 0;
			return v > 1 ? 1 : v;
		}
		if (r.token.equals("nps")) {
			if (v < -1)
				v = -1;
			return v > 1 ? 1 : v;
		}
		/* variance and sd are never negative */
		if (r.token.equals("variance") || r.token.equals("sd")) {
			return v < 0 ? 0 : v;
		}
		return v;
	}

	private static boolean isProbabilityReader(String token) {
		return token.equals("pstate") || token.equals("pTrue")
				|| token.equals("pFalse") || token.equals("pgt")
				|| token.equals("plt") || token.equals("pbetween");
	}

	/**
	 * The marginal probability of one named state on a discrete node.
	 */
	private static double discreteStateProb(ExtendedNode source, DataSet ds,
			String label) throws Exception {
		List states = source.getExtendedStates();
		ExtendedState match = null;
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < states.size(); i++) {
			ExtendedState s = (ExtendedState) states.get(i);
			String sn = s.getName().getShortDescription();
			names.add(sn);
			if (sn.equalsIgnoreCase(label)) {
				match = s;
				break;
			}
		}
		if (match == null)
			throw new ScalarProbabilityException("State '" + label
					+ "' not found on node '"
					+ source.getName().getShortDescription()
					+ "'. Its states are: " + names + ".");
		DataPoint dp = ds.getDataPointWithConnObjectID(match.getId());
		if (dp == null)
			throw new ScalarProbabilityException("No marginal probability for state '"
					+ label + "' on node '"
					+ source.getName().getShortDescription() + "'.");
		return dp.getValue();
	}

	/**
	 * The probability mass of a continuous marginal lying between two bounds.
	 * Bins straddling a bound contribute by their overlap fraction, assuming
	 * uniform density within the bin &mdash; an approximation at the
	 * discretisation's own resolution.
	 */
	private static double massInInterval(DataSet ds, double lo, double hi) {
		// An empty or reversed range, or a NaN bound, gives 0.
		if (!(hi > lo))
			return 0.0;
		double mass = 0.0;
		List pts = ds.getDataPoints();
		for (int i = 0; i < pts.size(); i++) {
			Object o = pts.get(i);
			if (!(o instanceof IntervalDataPoint))
				continue;
			IntervalDataPoint idp = (IntervalDataPoint) o;
			double a = idp.getIntervalLowerBound();
			double b = idp.getIntervalUpperBound();
			double p = idp.getValue();
			if (p <= 0)
				continue;
			double width = b - a;
			// An open-ended bin cannot be split by overlap, so any contact with the range counts
			// its whole mass.
			if (Double.isInfinite(width) || width <= 0) {
				/*
				 * Unbounded or zero-width bin: counted whole when it touches
				 * the query range.
				 */
				if (b > lo && a < hi)
					mass += p;
				continue;
			}
			// With bin [0,10], mass 0.4 and query [5,inf), the overlap is 5 out of a width of 10,
			// giving 0.2.
			double overlap = Math.min(b, hi) - Math.max(a, lo);
			if (overlap > 0)
				mass += p * (overlap / width);
		}
		return mass;
	}

	// ------------------------------------------------------------------
	// Statistics over a continuous marginal, read as interval-data, so (as
	// massInInterval) they are an approximation at the discretisation's own
	// resolution.
	// ------------------------------------------------------------------

	/** The representative point of a bin: its midpoint, or the finite edge of an
	 *  open-ended end bin. */
	private static double representativePoint(double a, double b) {
		// An open-ended bin sits at its finite edge; a bin open at both ends has no point and is
		// skipped by callers.
		if (Double.isFinite(a) && Double.isFinite(b))
			return (a + b) / 2.0;
		if (Double.isFinite(a))
			return a;
		if (Double.isFinite(b))
			return b;
		return Double.NaN;
	}

	/** Mean of the marginal &mdash; the probability-weighted sum of bin
	 *  midpoints. */
	private static double mean(DataSet ds) {
		double sum = 0.0, mass = 0.0;
		List pts = ds.getDataPoints();
		for (int i = 0; i < pts.size(); i++) {
			Object o = pts.get(i);
			if (!(o instanceof IntervalDataPoint))
				continue;
			IntervalDataPoint idp = (IntervalDataPoint) o;
			double p = idp.getValue();
			if (p <= 0)
				continue;
			double mid = representativePoint(idp.getIntervalLowerBound(),
					idp.getIntervalUpperBound());
			if (Double.isNaN(mid))
				continue;
			sum += p * mid;
			mass += p;
		}
		return mass > 0 ? sum / mass : 0.0;
	}

	/** Variance: each bin treated as uniform over its width (second moment
	 *  (a&sup2;+ab+b&sup2;)/3), open-ended end bins as a point at their finite
	 *  edge. Clamped at zero to absorb E[X&sup2;]-E[X]&sup2; rounding. */
	private static double variance(DataSet ds) {
		double m = mean(ds);
		double sum = 0.0, mass = 0.0;
		List pts = ds.getDataPoints();
		for (int i = 0; i < pts.size(); i++) {
			Object o = pts.get(i);
			if (!(o instanceof IntervalDataPoint))
				continue;
			IntervalDataPoint idp = (IntervalDataPoint) o;
			double p = idp.getValue();
			if (p <= 0)
				continue;
			double a = idp.getIntervalLowerBound();
			double b = idp.getIntervalUpperBound();
			double second;
			// A uniform bin on [0,2] has E[X^2] = (0+0+4)/3, about 1.33.
			if (Double.isFinite(a) && Double.isFinite(b))
				second = (a * a + a * b + b * b) / 3.0;
			else {
				double pt = representativePoint(a, b);
				if (Double.isNaN(pt))
					continue;
				second = pt * pt;
			}
			sum += p * second;
			mass += p;
		}
		if (mass <= 0)
			return 0.0;
		double var = sum / mass - m * m;
		return var < 0 ? 0.0 : var;
	}

	/** Modal bin: the midpoint of the finite bin with the greatest density.
	 *  Open-ended and zero-width bins are skipped; with no finite bin the mean
	 *  is returned. */
	private static double mode(DataSet ds) {
		double bestDensity = -1.0, bestMid = Double.NaN;
		List pts = ds.getDataPoints();
		for (int i = 0; i < pts.size(); i++) {
			Object o = pts.get(i);
			if (!(o instanceof IntervalDataPoint))
				continue;
			IntervalDataPoint idp = (IntervalDataPoint) o;
			double p = idp.getValue();
			if (p <= 0)
				continue;
			double a = idp.getIntervalLowerBound();
			double b = idp.getIntervalUpperBound();
			double width = b - a;
			if (Double.isInfinite(width) || width <= 0)
				continue;
			// Density, not mass, picks the mode, so a wide bin does not win just by holding more.
			double density = p / width;
			if (density > bestDensity) {
				bestDensity = density;
				bestMid = (a + b) / 2.0;
			}
		}
		return Double.isNaN(bestMid) ? mean(ds) : bestMid;
	}

	/** The p-th percentile (p in 0&ndash;100) by interpolating through the
	 *  cumulative mass, treating each finite bin as uniform across its width (the
	 *  inverse of massInInterval). percentile(0) is the lowest finite edge and
	 *  percentile(100) the highest. */
	private static double percentile(DataSet ds, double p) {
		/* {a, b, mass} per positive bin, sorted by lower bound */
		List<double[]> ivs = new ArrayList<double[]>();
		double total = 0.0, minLo = Double.POSITIVE_INFINITY, maxHi = Double.NEGATIVE_INFINITY;
		List pts = ds.getDataPoints();
		for (int i = 0; i < pts.size(); i++) {
			Object o = pts.get(i);
			if (!(o instanceof IntervalDataPoint))
				continue;
			IntervalDataPoint idp = (IntervalDataPoint) o;
			double mass = idp.getValue();
			if (mass <= 0)
				continue;
			double a = idp.getIntervalLowerBound();
			double b = idp.getIntervalUpperBound();
			ivs.add(new double[] { a, b, mass });
			total += mass;
			if (Double.isFinite(a) && a < minLo)
				minLo = a;
			if (Double.isFinite(b) && b > maxHi)
				maxHi = b;
		}
		if (ivs.isEmpty() || total <= 0)
			return 0.0;
		java.util.Collections.sort(ivs, new java.util.Comparator<double[]>() {
			public int compare(double[] x, double[] y) {
				return Double.compare(x[0], y[0]);
			}
		});
		// percentile(0) falls back to the first bin's upper edge when no lower edge is finite.
		if (p <= 0)
			return Double.isFinite(minLo) ? minLo : ivs.get(0)[1];
		if (p >= 100)
			return Double.isFinite(maxHi) ? maxHi : ivs.get(ivs.size() - 1)[0];
		double target = (p / 100.0) * total;
		double cum = 0.0;
		for (int i = 0; i < ivs.size(); i++) {
			double a = ivs.get(i)[0], b = ivs.get(i)[1], mass = ivs.get(i)[2];
			// The first bin whose cumulative mass reaches the target holds the quantile. For
			// example, with bins [0,10] at 0.5 and [10,20] at 0.5 and p=75, the target is 0.75, so
			// within = 0.5 and the result is 15.
			if (cum + mass >= target) {
				double width = b - a;
				if (Double.isInfinite(width) || width <= 0)
					return representativePoint(a, b);
				double within = (target - cum) / mass;
				return a + within * width;
			}
			cum += mass;
		}
		// This is reached only when rounding leaves cum short of the target.
		return Double.isFinite(maxHi) ? maxHi : ivs.get(ivs.size() - 1)[1];
	}

	/**
	 * Conditional Value-at-Risk: the probability-weighted mean of the part of
	 * the distribution at or above the {@code conf} quantile. The boundary bin
	 * is interpolated linearly: only its portion above the quantile is
	 * averaged, weighted by uniform density within the bin. Open-ended and
	 * zero-width bins count whole, as a point at their finite edge, when that
	 * point lies at or above the quantile.
	 */
	private static double condValueAtRisk(DataSet ds, double conf) {
		// conf <= 0 covers the whole distribution, so the plain mean is returned; conf >= 1 keeps
		// only the top edge.
		if (conf <= 0)
			return mean(ds);
		if (conf >= 1)
			return percentile(ds, 100.0);
		double q = percentile(ds, 100.0 * conf);
		double num = 0.0, mass = 0.0;
		List pts = ds.getDataPoints();
		for (int i = 0; i < pts.size(); i++) {
			Object o = pts.get(i);
			if (!(o instanceof IntervalDataPoint))
				continue;
			IntervalDataPoint idp = (IntervalDataPoint) o;
			double p = idp.getValue();
			if (p <= 0)
				continue;
			double a = idp.getIntervalLowerBound();
			double b = idp.getIntervalUpperBound();
			double width = b - a;
			if (Double.isInfinite(width) || width <= 0) {
				/* open-ended end bin: a point at its finite edge, counted whole
				 * if it lies in the tail */
				double pt = representativePoint(a, b);
				if (Double.isFinite(pt) && pt >= q) {
					num += p * pt;
					mass += p;
				}
				continue;
			}
			// Only the part of the bin above q is kept. With bin [10,20], mass 0.4 and q=15, this
			// adds mass 0.2 at point 17.5.
			double lo = Math.max(a, q);
			if (!(lo < b))
				continue;
			double subMass = p * ((b - lo) / width);
			double subMean = (lo + b) / 2.0;
			num += subMass * subMean;
			mass += subMass;
		}
		// When no mass lies at or above q, the quantile itself is returned.
		return mass > 0 ? num / mass : q;
	}

	/**
	 * The calculated marginal of a node.
	 */
	private static DataSet posterior(Model model, ExtendedBN bn,
			ExtendedNode node) throws ScalarProbabilityException {
		MarginalDataItemList list = model.getMarginalDataStore()
				.getMarginalDataItemListForNode(bn, node);
		// Only the first marginal item is read.
		if (list == null || list.getMarginalDataItems().isEmpty()
				|| list.getMarginalDataItemAtIndex(0).getDataset() == null)
			throw new ScalarProbabilityException("Node `"
					+ node.getConnNodeId()
					+ "` in network `" + bn.getConnID()
					+ "` has no result to read a statistic from (it was not calculated in this run).");
		return list.getMarginalDataItemAtIndex(0).getDataset();
	}

	// ------------------------------------------------------------------
	// Mutation via node snapshots
	// ------------------------------------------------------------------

	/**
	 * One expression slot: its function name and its parameters.
	 */
	private static final class Slot {
		String name;
		List<String> params;
	}

	/**
	 * The functions a node carries: its main expression, or, in partitioned
	 * mode (function mode 2), each of its partitioned expressions.
	 */
	private static final class Snapshot {
		String mainName;
		List<String> mainParams;
		List<Slot> parts;
	}

	private static Snapshot snapshot(ExtendedNode node) {
		Snapshot s = new Snapshot();
		ExtendedNodeFunction main = node.getExpression();
		// Mode 2 means partitioned expressions; in that mode the main expression is ignored.
		if (main != null && node.getFunctionMode() != 2) {
			s.mainName = main.getName();
			s.mainParams = copyStrings(main.getParameters());
		}
		if (node.getFunctionMode() == 2) {
			List parts = node.getPartitionedExpressions();
			if (parts != null) {
				s.parts = new ArrayList<Slot>();
				for (int i = 0; i < parts.size(); i++) {
					if (!(parts.get(i) instanceof ExtendedNodeFunction))
						continue;
					ExtendedNodeFunction enf = (ExtendedNodeFunction) parts.get(i);
					Slot sl = new Slot();
					sl.name = enf.getName();
					sl.params = copyStrings(enf.getParameters());
					s.parts.add(sl);
				}
				if (s.parts.isEmpty())
					s.parts = null;
			}
		}
		return s;
	}

	/** Every reader call text in a snapshot, main expression first. */
	private static void collectCallTexts(Snapshot s, List<String> out) {
		if (s.mainName != null)
			slotCallTexts(s.mainName, s.mainParams, out);
		if (s.parts != null)
			for (Slot sl : s.parts)
				slotCallTexts(sl.name, sl.params, out);
	}

	/**
	 * A slot whose function is itself a reader is one call; otherwise the
	 * reader calls are searched for inside its parameters.
	 */
	private static void slotCallTexts(String name, List<String> params,
			List<String> out) {
		if (ScalarProbabilitySupport.isReaderToken(name)) {
			out.add(ScalarProbabilitySupport.reconstruct(name, params));
			return;
		}
		if (params != null)
			for (String p : params)
				ScalarProbabilitySupport.findCalls(p, out);
	}

	/**
	 * An Arithmetic expression holding a value as a literal; a missing value
	 * is written as 0.5.
	 */
	private static ExtendedNodeFunction constExpr(Double value) {
		List<String> p = new ArrayList<String>();
		p.add(fmt(value));
		return new ExtendedNodeFunction("Arithmetic", p);
	}

	/**
	 * Copy of a parameter list with every scalar-probability call inside it
	 * replaced by its resolved value &mdash; the readers of a mixed expression
	 * folded away, the rest of the expression kept.
	 */
	private static List<String> rewriteParams(List<String> params,
			Map<String, Double> resolved) {
		List<String> out = new ArrayList<String>();
		if (params != null)
			for (String p : params)
				out.add(rewriteString(p, resolved));
		return out;
	}

	private static String rewriteString(String s,
			Map<String, Double> resolved) {
		if (s == null || s.isEmpty())
			return s;
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			int[] span = ScalarProbabilitySupport.nextCall(s, i);
			if (span == null) {
				out.append(s.substring(i));
				break;
			}
			out.append(s, i, span[0]);
			String call = s.substring(span[0], span[1]);
			Double v = resolved.get(ScalarProbabilitySupport.normalise(call));
			// An unresolved call is written as 0.5, so the text stays a valid number while it
			// waits.
			out.append(v != null ? fmt(v) : "0.5");
			i = span[1];
		}
		return out.toString();
	}

	private static void applySnapshot(Target t, Map<String, Double> resolved) {
		if (t.snap.mainName != null) {
			if (ScalarProbabilitySupport.isReaderToken(t.snap.mainName)) {
				String key = ScalarProbabilitySupport.normalise(reconstruct(
						t.snap.mainName, t.snap.mainParams));
				t.node.setExpression(constExpr(resolved.get(key)));
			} else {
				t.node.setExpression(new ExtendedNodeFunction(
						t.snap.mainName,
						rewriteParams(t.snap.mainParams, resolved)));
			}
			// Setting mode 1 after rewriting main switches the node to its main expression.
			t.node.setFunctionMode(1);
		}
		if (t.snap.parts != null) {
			List<ExtendedNodeFunction> rebuilt = new ArrayList<ExtendedNodeFunction>();
			for (Slot sl : t.snap.parts) {
				if (ScalarProbabilitySupport.isReaderToken(sl.name)) {
					String key = ScalarProbabilitySupport.normalise(
							reconstruct(sl.name, sl.params));
					rebuilt.add(constExpr(resolved.get(key)));
				} else {
					rebuilt.add(new ExtendedNodeFunction(sl.name,
							rewriteParams(sl.params, resolved)));
				}
			}
			t.node.setPartitionedExpressions(new ArrayList<ExtendedNodeFunction>(
					rebuilt));
		}
	}

	/**
	 * Rebuilds a call's text from its function name and parameters.
	 */
	private static String reconstruct(String name, List<String> params) {
		return ScalarProbabilitySupport.reconstruct(name, params);
	}

	private static String fmt(Double value) {
		// A null value (not yet resolved) becomes the 0.5 placeholder, and NaN or infinity becomes
		// 0.
		double v = value == null ? 0.5 : value.doubleValue();
		if (Double.isNaN(v) || Double.isInfinite(v))
			v = 0.0;
		// plain decimal rather than scientific notation
		return BigDecimal.valueOf(v).toPlainString();
	}

	private static List<String> copyStrings(List src) {
		List<String> out = new ArrayList<String>();
		if (src != null)
			for (int i = 0; i < src.size(); i++)
				out.add(String.valueOf(src.get(i)));
		return out;
	}

	/**
	 * A numeric reader argument: a literal, or otherwise an expression
	 * evaluated against the node's expression variables.
	 */
	private static double constant(ExtendedNode node, String text)
			throws Exception {
		try {
			// A plain number skips building a parser.
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException notALiteral) {
		}
		ExpressionParser parser = new ExpressionParser();
		if (node.getExpressionVariables() != null)
			parser.addVariableVars(node.getExpressionVariables().getVariables());
		parser.parse(text);
		Object result = parser.evaluate();
		if (!(result instanceof Number))
			throw new ScalarProbabilityException("'" + text
					+ "' does not evaluate to a number.");
		return ((Number) result).doubleValue();
	}

	/**
	 * A reader's statistic evaluated from the particle sample of its source,
	 * ignoring non-finite draws. Returns null when no finite draw remains or
	 * the token has no sample form, so the marginal path runs.
	 */
	private static Double evaluateFromPopulation(Ref r, double[] pop)
			throws Exception {
		double[] s = new double[pop.length];
		int n = 0;
		for (double x : pop)
			if (!Double.isNaN(x) && !Double.isInfinite(x))
				s[n++] = x;
		if (n == 0)
			return null;
		s = java.util.Arrays.copyOf(s, n);
		java.util.Arrays.sort(s);
		String t = r.token;
		if (t.equals("pgt"))
			return fractionAbove(s, constant(r.container, r.args[1]));
		if (t.equals("plt"))
			return 1.0 - fractionAbove(s, constant(r.container, r.args[1]));
		if (t.equals("pbetween")) {
			double lo = constant(r.container, r.args[1]);
			double hi = constant(r.container, r.args[2]);
			return Math.max(0.0,
					fractionAbove(s, lo) - fractionAbove(s, hi));
		}
		if (t.equals("nps"))
			return Math.max(-1.0, Math.min(1.0,
					fractionAbove(s, 8.5)
							- (1.0 - fractionAbove(s, 6.5))));
		if (t.equals("mean"))
			return meanOf(s, 0, n);
		if (t.equals("median"))
			return quantileOf(s, 0.5);
		if (t.equals("sd"))
			return Math.sqrt(varianceOf(s));
		if (t.equals("variance"))
			return varianceOf(s);
		if (t.equals("percentile"))
			return quantileOf(s, Math.max(0.0, Math.min(1.0,
					constant(r.container, r.args[1]) / 100.0)));
		if (t.equals("valueAtRisk"))
			return quantileOf(s, Math.max(0.0, Math.min(1.0,
					constant(r.container, r.args[1]))));
		if (t.equals("condValueAtRisk")) {
			double conf = Math.max(0.0, Math.min(1.0,
					constant(r.container, r.args[1])));
			// With conf 0.9 and n = 100, the mean is taken over the top 10 sorted draws,
			// s[90..99].
			int from = (int) Math.floor(conf * n);
			// When conf is 1 no draws remain, so the largest draw is returned.
			if (from >= n)
				return s[n - 1];
			return meanOf(s, from, n);
		}
		return null;
	}

	/** Quantile of a sorted sample. */
	private static double quantileOf(double[] sorted, double p) {
		return uk.co.weltevik.minerva.util.helpers.MathsHelper.sampleQuantile(
				sorted, p);
	}

	/** Fraction of a sorted sample strictly above a cutoff (binary search). */
	private static double fractionAbove(double[] sorted, double c) {
		int lo = 0, hi = sorted.length;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (sorted[mid] <= c)
				lo = mid + 1;
			else
				hi = mid;
		}
		// lo ends at the first index whose value exceeds c. With {1,2,3,4} and c=2, lo is 2 and
		// the result is 0.5.
		return (double) (sorted.length - lo) / sorted.length;
	}

	private static double meanOf(double[] s, int from, int to) {
		double sum = 0.0;
		for (int i = from; i < to; i++)
			sum += s[i];
		return sum / (to - from);
	}

	private static double varianceOf(double[] s) {
		double m = meanOf(s, 0, s.length), sum = 0.0;
		for (double x : s)
			sum += (x - m) * (x - m);
		// This divides by n, giving the population variance, not the sample variance.
		return sum / s.length;
	}

	/** One reader call parsed from a container's expression. */
	private static final class Ref {
		String key;
		String token;
		String sourceId;
		String[] args;
		ExtendedBN bn;
		ExtendedNode source;
		ExtendedNode container;
		String error;
	}

	/** A node holding reader calls, with its snapshot and parsed calls. */
	private static final class Target {
		ExtendedBN bn;
		ExtendedNode node;
		Snapshot snap;
		List<Ref> refs;
		String error;
	}

	public static class ScalarProbabilityException extends Exception {
		private static final long serialVersionUID = 1L;

		public ScalarProbabilityException(String message) {
			super(message);
		}
	}
}

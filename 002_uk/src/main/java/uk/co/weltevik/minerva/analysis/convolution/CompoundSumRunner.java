package uk.co.weltevik.minerva.analysis.convolution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.helpers.ToolRun;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;

/**
 * Headless runner for the compound sum of a frequency node and a severity node. Each run calculates on a deep copy of
 * the caller's model and convolves in a fresh empty model; both are bound to a {@link ToolRun} and released with it.
 */
public final class CompoundSumRunner {

	private CompoundSumRunner() {
	}

	/**
	 * Run the compound sum and return the compound distribution.
	 *
	 * @param model            the model holding the network; only read, the run works on a copy
	 * @param bn               the extended BN holding the two nodes
	 * @param frequencyId      unique identifier of the frequency node
	 * @param severityId       unique identifier of the severity node
	 * @param scenarioName     scenario to use
	 * @return compound-sum DataSet
	 * @throws Exception if a node is missing or a calculation fails
	 */
	public static DataSet run(
			final Model model,
			final ExtendedBN bn,
			final String frequencyId,
			final String severityId,
			final String scenarioName) throws Exception {
		return compute(model, bn, frequencyId, severityId, scenarioName, null).compound;
	}

	/**
	 * The compound sum together with the frequency distribution it mixes over. A null
	 * {@code frequencyEntropyThreshold} uses the convolution's default frequency threshold.
	 */
	public static Result compute(
			final Model model,
			final ExtendedBN bn,
			final String frequencyId,
			final String severityId,
			final String scenarioName,
			final Double frequencyEntropyThreshold) throws Exception {
		return compute(model, bn, frequencyId, severityId, scenarioName, frequencyEntropyThreshold, false);
	}

	/**
	 * As {@link #compute(Model, ExtendedBN, String, String, String, Double)}, with {@code columnsOnly} passed to the
	 * convolution (see {@code Convolution.columnsOnly}).
	 */
	public static Result compute(
			final Model model,
			final ExtendedBN bn,
			final String frequencyId,
			final String severityId,
			final String scenarioName,
			final Double frequencyEntropyThreshold,
			final boolean columnsOnly) throws Exception {
		return compute(model, bn, frequencyId, severityId, scenarioName, frequencyEntropyThreshold, columnsOnly, false);
	}

	/**
	 * As {@link #compute(Model, ExtendedBN, String, String, String, Double, boolean)}, with {@code allFrequencyStates}
	 * passed to the convolution (see {@code Convolution.allFrequencyStates}).
	 */
	public static Result compute(
			final Model model,
			final ExtendedBN bn,
			final String frequencyId,
			final String severityId,
			final String scenarioName,
			final Double frequencyEntropyThreshold,
			final boolean columnsOnly,
			final boolean allFrequencyStates) throws Exception {
		return compute(model, bn, frequencyId, severityId, scenarioName, frequencyEntropyThreshold, columnsOnly,
				allFrequencyStates, false);
	}

	/**
	 * As {@link #compute(Model, ExtendedBN, String, String, String, Double, boolean, boolean)}, with
	 * {@code parallelColumns} passed to the convolution (see {@code Convolution.parallelColumns}).
	 */
	public static Result compute(
			final Model model,
			final ExtendedBN bn,
			final String frequencyId,
			final String severityId,
			final String scenarioName,
			final Double frequencyEntropyThreshold,
			final boolean columnsOnly,
			final boolean allFrequencyStates,
			final boolean parallelColumns) throws Exception {
		return compute(model, bn, frequencyId, severityId, scenarioName, frequencyEntropyThreshold, columnsOnly,
				allFrequencyStates, parallelColumns, null);
	}

	/**
	 * As {@link #compute(Model, ExtendedBN, String, String, String, Double, boolean, boolean, boolean)}, with a
	 * {@code columnListener} passed to the convolution (see {@code Convolution.columnListener}).
	 */
	public static Result compute(
			final Model model,
			final ExtendedBN bn,
			final String frequencyId,
			final String severityId,
			final String scenarioName,
			final Double frequencyEntropyThreshold,
			final boolean columnsOnly,
			final boolean allFrequencyStates,
			final boolean parallelColumns,
			final uk.co.weltevik.minerva.analysis.convolution.Convolution.ColumnListener columnListener) throws Exception {
		// models bound to the run are released when it closes, also on an exception
		try (ToolRun convRun = ToolRun.open("compound sum")) {
			// the caller's model is only read; all calculation happens on this copy
			final Model scratch = convRun.bind(Model.deepCopyInMemory(model));
			// Nodes are looked up in the copy by the caller's BN id and unique identifiers; the
			// nodes in the caller's model are never touched.
			final ExtendedBN scratchBn = scratch.getExtendedBN(bn.getId());
			final ContinuousEN freqNode = (ContinuousEN) scratchBn.getExtendedNodeWithUniqueIdentifier(frequencyId);
			final ContinuousEN sevNode = (ContinuousEN) scratchBn.getExtendedNodeWithUniqueIdentifier(severityId);
			// The casts above run before these null checks; a cast of null succeeds, so a missing
			// node reaches this check and is reported.
			if (freqNode == null) {
				throw new CompoundSumException(
						"Frequency node '" + frequencyId + "' not found in network '" + bn.getName().getShortDescription() + "'.");
			}
			if (sevNode == null) {
				throw new CompoundSumException(
						"Severity node '" + severityId + "' not found in network '" + bn.getName().getShortDescription() + "'.");
			}

			// source is used only for its settings (freqthre, numoffreq, numofiteration) and for
			// getPosterior on the scratch model.
			final Convolution source = new Convolution(scratch, scratchBn, freqNode, sevNode, 0, scenarioName);

			// empty target model holding the frequency and severity nodes the convolution runs on
			final Model workingModel = convRun.bind(Model.createEmptyModel());
			workingModel.SimulationSettingWarningMessage = false;
			final ExtendedBN workingBn = workingModel.getExtendedBNAtIndex(0);
			final ContinuousIntervalEN sevNodeCore = workingBn.addContinuousIntervalNode("Sev", "Sev");
			final IntegerIntervalEN freqNodeCore = workingBn.addIntegerIntervalNode("Fre", "Fre");
			final DataSet bounds = new DataSet();
			// Placeholder two-state discretisation so the nodes exist; setPrior below supplies the
			// real distributions.
			bounds.addIntervalDataPoint(0, 10);
			bounds.addIntervalDataPoint(10, Double.POSITIVE_INFINITY);
			freqNodeCore.createExtendedStates(bounds);
			sevNodeCore.createExtendedStates(bounds);

			applyIntermediateSettings(workingModel, sevNode);

			final Convolution convCore =
				new Convolution(workingModel, workingBn, freqNodeCore, sevNodeCore, 0, "");
			convCore.columnsOnly = columnsOnly;
			convCore.allFrequencyStates = allFrequencyStates;
			convCore.parallelColumns = parallelColumns;
			convCore.columnListener = columnListener;
			// frequency posterior: calculated with the frequency iteration count
			freqNode.setEntropyConvergenceThreshold(
					frequencyEntropyThreshold == null ? source.freqthre : frequencyEntropyThreshold.doubleValue());
			// Frequency is calculated first with its own iteration count. The severity posterior
			// is then recalculated below with the general count, so the two calculate() calls must
			// stay in this order.
			scratch.setSimulationNoOfIterations(source.numoffreq);
			scratch.convolutionCalculationOn = true;
			scratch.SimulationSettingWarningMessage = false;
			scratch.calculate();
			final DataSet frequencyPosterior = source.getPosterior(scratch, scratchBn, freqNode);
			IntervalDataPoint frequencyLowestPoint = frequencyPosterior.getIntervalDataPointWithLowestRangeValue();
			// A count cannot be negative. Only the lowest interval is checked, which is enough if
			// the lowest-range point carries the smallest lower bound.
			if (frequencyLowestPoint.getIntervalLowerBound() < 0) {
				throw new CompoundSumException(
						"Frequency node '" + frequencyId + "' contains negative values, so it cannot be a count.");
			}
			convCore.setPrior(workingBn, freqNodeCore, frequencyPosterior);

			// severity posterior: recalculated with the general iteration count
			scratch.setSimulationNoOfIterations(source.numofiteration);
			// The warning flag is set again before the second calculate(); the first calculation
			// may have reset it.
			scratch.SimulationSettingWarningMessage = false;
			scratch.calculate();
			// Integer-state severities are widened to unit intervals before they reach the
			// convolution.
			convCore.setPrior(workingBn, sevNodeCore,
					severityForConvolution(sevNode, source.getPosterior(scratch, scratchBn, sevNode)));

			final Result result = new Result();
			result.frequency = frequencyPosterior;
			result.compound = convCore.compound();
			result.columns = convCore.columns;
			return result;
		}
	}

	/**
	 * Run a fixed-frequency compound sum with no frequency node: the distribution of the sum of {@code n} losses drawn
	 * from the severity node's posterior.
	 *
	 * @param model        the model holding the severity node; only read, the run works on a copy
	 * @param bn           the extended BN holding the node
	 * @param severityId   unique identifier of the severity node
	 * @param n            the fixed loss count, >= 0
	 * @param scenarioName scenario to use
	 * @return the compound DataSet
	 */
	public static DataSet runFixed(
			final Model model,
			final ExtendedBN bn,
			final String severityId,
			final int n,
			final String scenarioName) throws Exception {
		// n = 0 is accepted, giving the sum of zero losses.
		if (n < 0) {
			throw new CompoundSumException("nFold needs a non-negative count, not " + n + ".");
		}
		try (ToolRun convRun = ToolRun.open("compound sum")) {
			// the caller's model is only read; all calculation happens on this copy
			final Model scratch = convRun.bind(Model.deepCopyInMemory(model));
			final ExtendedBN scratchBn = scratch.getExtendedBN(bn.getId());
			final ContinuousEN sevNode = (ContinuousEN) scratchBn.getExtendedNodeWithUniqueIdentifier(severityId);
			if (sevNode == null) {
				throw new CompoundSumException(
						"Severity node '" + severityId + "' not found in network '" + bn.getName().getShortDescription() + "'.");
			}

			// A null frequency node and a fixed n (set on convCore) select the fixed-count
			// convolution.
			final Convolution source = new Convolution(scratch, scratchBn, null, sevNode, 0, scenarioName);

			final Model workingModel = convRun.bind(Model.createEmptyModel());
			workingModel.SimulationSettingWarningMessage = false;
			final ExtendedBN workingBn = workingModel.getExtendedBNAtIndex(0);
			final ContinuousIntervalEN sevNodeCore = workingBn.addContinuousIntervalNode("Sev", "Sev");
			final DataSet bounds = new DataSet();
			bounds.addIntervalDataPoint(0, 10);
			bounds.addIntervalDataPoint(10, Double.POSITIVE_INFINITY);
			sevNodeCore.createExtendedStates(bounds);

			scratch.setSimulationNoOfIterations(source.numofiteration);
			scratch.convolutionCalculationOn = true;
			scratch.SimulationSettingWarningMessage = false;
			scratch.calculate();

			// The tolerance is taken from the scratch copy's severity node, which carries the same
			// threshold as the caller's node.
			applyIntermediateSettings(workingModel, sevNode);

			final Convolution convCore = new Convolution(workingModel, workingBn, null, sevNodeCore, n, "");
			convCore.setPrior(workingBn, sevNodeCore,
					severityForConvolution(sevNode, source.getPosterior(scratch, scratchBn, sevNode)));
			return convCore.compound();
		}
	}

	/**
	 * Build the fixed-frequency compound sum of a severity distribution, without a model.
	 *
	 * @param severityPrior the severity distribution to compound
	 * @param n             the fixed loss count, >= 0
	 */
	public static DataSet fromSeverityDistribution(final DataSet severityPrior, final int n) throws Exception {
		return fromSeverityDistribution(severityPrior, n, null);
	}

	/**
	 * As {@link #fromSeverityDistribution(DataSet, int)}; when {@code severityNode} is given, its entropy convergence
	 * threshold sets the target model's tolerance, and an integer-states node's point masses are widened to unit
	 * intervals first.
	 */
	public static DataSet fromSeverityDistribution(
			final DataSet severityPrior,
			final int n,
			final ContinuousEN severityNode) throws Exception {
		if (n < 0) {
			throw new CompoundSumException("nFold needs a non-negative count, not " + n + ".");
		}
		try (ToolRun convRun = ToolRun.open("compound sum")) {
			final Model workingModel = convRun.bind(Model.createEmptyModel());
			workingModel.SimulationSettingWarningMessage = false;
			final ExtendedBN workingBn = workingModel.getExtendedBNAtIndex(0);
			final ContinuousIntervalEN sevNodeCore = workingBn.addContinuousIntervalNode("Sev", "Sev");
			final DataSet bounds = new DataSet();
			bounds.addIntervalDataPoint(0, 10);
			bounds.addIntervalDataPoint(10, Double.POSITIVE_INFINITY);
			sevNodeCore.createExtendedStates(bounds);

			if (severityNode != null) {
				applyIntermediateSettings(workingModel, severityNode);
			}

			final Convolution convCore = new Convolution(workingModel, workingBn, null, sevNodeCore, n, "");
			convCore.setPrior(workingBn, sevNodeCore,
					severityNode == null ? severityPrior : severityForConvolution(severityNode, severityPrior));
			return convCore.compound();
		}
	}

	/**
	 * Carry the node's entropy convergence threshold, when positive, into the working model's simulation entropy
	 * convergence tolerance.
	 */
	private static void applyIntermediateSettings(final Model workingModel, final ContinuousEN sourceNode) {
		final double spreadTarget = sourceNode.getEntropyConvergenceThreshold();
		// A zero or negative threshold leaves the working model's default tolerance in place.
		if (spreadTarget > 0) {
			workingModel.setSimulationEntropyConvergenceTolerance(spreadTarget);
		}
	}

	/**
	 * Feed a severity distribution to the convolution: an integer-states severity node's point masses are rewritten to
	 * unit intervals first; a continuous severity passes through unchanged.
	 */
	private static DataSet severityForConvolution(final ExtendedNode severityNode, final DataSet distribution) {
		return (severityNode instanceof IntegerIntervalEN) ? integerStatesAsIntervals(distribution) : distribution;
	}

	/**
	 * Copy of the interval points with each zero-width state {@code v} widened to {@code (v - 0.5, v + 0.5)}, keeping
	 * every interval's mass.
	 */
	static DataSet integerStatesAsIntervals(final DataSet severity) {
		final DataSet widened = new DataSet();
		final List<Double> masses = new ArrayList<Double>();
		final List points = severity.getDataPoints();
		for (int i = 0; i < points.size(); i++) {
			final Object o = points.get(i);
			if (!(o instanceof IntervalDataPoint)) {
				continue;
			}
			final IntervalDataPoint idp = (IntervalDataPoint) o;
			double lo = idp.getIntervalLowerBound();
			double hi = idp.getIntervalUpperBound();
			// Only exact zero-width intervals are widened. Example: state 3 becomes (2.5, 3.5)
			// with its mass unchanged. Non-zero-width intervals are copied as they are.
			if (hi == lo) { // a point-mass state: widen it to the unit interval around v
				lo = lo - 0.5;
				hi = hi + 0.5;
			}
			widened.addIntervalDataPoint(lo, hi);
			masses.add(idp.getValue());
		}
		final List wp = widened.getDataPoints();
		// The masses are set in a second pass, relying on widened keeping points in the order they
		// were added, so that index i lines up with masses.get(i).
		for (int i = 0; i < wp.size(); i++) {
			((DataPoint) wp.get(i)).setValue(masses.get(i).doubleValue());
		}
		return widened;
	}

	/**
	 * The frequency distribution together with the compound sum it mixes to.
	 */
	public static class Result {

		/** The compound sum: severity mixed over the frequency distribution. */
		public DataSet compound;

		/** The frequency posterior the compound mixes over. */
		public DataSet frequency;

		/** The per-column distributions from the convolution. */
		public Map<Integer, DataSet> columns;
	}

	public static class CompoundSumException extends Exception {

		private static final long serialVersionUID = 1L;

		public CompoundSumException(final String message) {
			super(message);
		}
	}
}

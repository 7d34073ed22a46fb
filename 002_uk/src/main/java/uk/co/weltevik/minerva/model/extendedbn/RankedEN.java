package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Title: RankedEN
 * <p>
 * Description: Representation of a ranked node, that is, an <i>ExtendedNode</i> with extended states defined on the
 * bounded range 0 to 1. In reality, the <i>ExtendedState</i>s are a number of equally wide bands between the range (0 to 1).
 *
 */

public class RankedEN extends ContinuousIntervalEN {

    /**
     * Number of samples used by Ranked functions sampling states. Models can provide their own sampling size.
     */
    private static volatile int rankedSampleSize = 5;
    /**
     * Holds a per-thread sample size. Until clearThreadLocalRankedSampleSize is called it stays on
     * the thread, including one reused from a pool.
     */
    private static final ThreadLocal<Integer> rankedSampleSizeOverride = new ThreadLocal<>();

    /**
     * Ranked node functions are currently restricted to TruncatedNormal (called here TNormal).
     */
    protected final static String[] supportedFunctionTypes = new String[]{"TNormal"};

    /**
     * Sets of default state names.
     */
    protected static final String[][] defaultStateNames =
            {{"Very Low", "Low", "Medium", "High", "Very High"}, {"Very High", "High", "Medium", "Low", "Very Low"},
                    {"Low", "Medium", "High"}, {"High", "Medium", "Low"},
                    {"Lowest", "Very Low", "Low", "Medium", "High", "Very High", "Highest"},
                    {"Highest", "Very High", "High", "Medium", "Low", "Very Low", "Lowest"}};

    //****************************************************************
    //Constructors
    //****************************************************************
    /**
     * Empty constructor.
     */
    public RankedEN() {
    }

    /**
     * Construct an ExtendedNode with the given DiscreteNode.
     * @param name     Minerva name of the new ExtendedNode, should be unique.
     * @param connNodeId DiscreteNode on which this ExtendedNode should be based.
     * @param connBn     CoreBN that contains this node.
     *
     * @throws ExtendedBNException If there is an error creating the node.
     */
    public RankedEN(NameDescription name, String connNodeId, CoreBN connBn)
            throws ExtendedBNException {
        super(name, connNodeId, connBn);
    }

    /**
     * Construct an ExtendedNode, creating the underlying DiscreteNode.
     * @param name      Minerva name of the new ExtendedNode, should be unique.
     * @param connBn The CoreBN that contains this node.
     *
     * @throws ExtendedBNException If there is an error creating the node.
     */
    public RankedEN(NameDescription name, CoreBN connBn) throws ExtendedBNException {
        super(name, connBn);
    }


    //****************************************************************
    //Methods
    //****************************************************************


    /**
     * Get the sets of default state names.
     * @return The default state names.
     */
    public static String[][] getDefaultStateNames() {
        return defaultStateNames;
    }

    /**
     * Returns the fixed size to be used when sampling a ranked state.
     * A value set for the current thread by {@link #setThreadLocalRankedSampleSize(int)}
     * takes precedence over the value set by {@link #setRankedSampleSize(int)}.
     * @return The sample size.
     */
    public static int getRankedSampleSize() {
        // The thread's own value, if set, wins over the shared value.
        Integer override = rankedSampleSizeOverride.get();
        return override != null
                ? override.intValue()
                : rankedSampleSize;
    }

    /**
     * Sets the fixed size to be used when sampling a ranked state.
     * @param valueFromModel The sampling size provided by the model.
     */
    public static void setRankedSampleSize(int valueFromModel) {
       // The shared value is volatile, so the write is visible to other threads; threads holding
       // an override are not affected.
       rankedSampleSize = valueFromModel;
    }

    /**
     * Sets a sample size that applies to the current thread only, overriding the shared value.
     * @param value The new sampling value.
     */
    public static void setThreadLocalRankedSampleSize(int value) {
        rankedSampleSizeOverride.set(value);
    }


    /**
     * Remove the modified ranked node value provided by {@link #setThreadLocalRankedSampleSize}.
     * Once cleared, the shared sample size is used again on this thread.
     */
    public static void clearThreadLocalRankedSampleSize() {
        // After removal this thread reads the shared rankedSampleSize again.
        rankedSampleSizeOverride.remove();
    }

    /**
     * Configure the default five {@link ExtendedState}s, dividing 0 to 1 into equal ranges. Default state names taken from
     * {@link #getDefaultStateNames()}.
     * @throws ExtendedStateException If the states cannot be configured.
     */
    @Override
    public void configureDefaultExtendedStates() throws ExtendedStateException {
        try {
            CoreBNNode node = connBn.getNodeWithAltId(connNodeId);

            // Uses the first set of default names, the five from "Very Low" to "Very High".
            String[] labels = getDefaultStateNames()[0];
            // The core node's states are set from the same labels before the matching extended
            // states are added.
            connBn.initialiseStates(node, labels);

            //so now we split up the range into intervals
            Range[] ranges = MathsHelper.divideZeroToOneIntoRanges(labels.length);
            for (int i = 0; i < labels.length; i++) {
                ExtendedState es = new ExtendedState(i, new NameDescription(labels[i], ""), true);
                es.setRange(ranges[i]);
                // The midpoint serves as the state's numerical value, e.g. 0.1 for the first of
                // five, and is what mean and variance use.
                es.setNumericalValue(ranges[i].midPoint());
                addExtendedState(es, true);
            }
        } catch (Exception e) {
            throw new ExtendedStateException(e);
        }
    }

    /**
     * Divide the {ExtendedState}'s range into {@link #getRankedSampleSize()} equal steps.
     * @param index index to {@link ExtendedState} on interest
     * @param boundsOnly whether only samples on the boundary are desired
     * @return Object of double[] samples
     * @throws ExtendedStateException If there is an error getting the samples
     * @see #sampleRankedState(ExtendedState)
     */
    @Override
    public Object getSamplesForState(int index, boolean boundsOnly)
            throws ExtendedStateException {
        // boundsOnly is ignored; every state is sampled the same way.
        return sampleRankedState((ExtendedState) this.getExtendedStates().get(index));
    }

    /**
     * Divide the {ExtendedState}'s range into {@link #getRankedSampleSize()} equal steps.
     * @param es {@link ExtendedState} to be sampled
     * @param index index to {@link ExtendedState} on interest
     * @param boundsOnly whether only samples on the boundary are desired
     * @return Object of double[] samples
     * @throws ExtendedStateException If there is an error getting the samples
     * @see #sampleRankedState(ExtendedState)
     */
    @Override
    public Object getSamplesForState(ExtendedState es, int index,
            boolean boundsOnly) throws ExtendedStateException {
        return sampleRankedState(es);
    }

    /**
     * Divide the {ExtendedState}'s range into {@link #getRankedSampleSize()} equal steps.
     * If the range has zero width, returns its midpoint once only.
     * Sampling is inclusive of range's end points.
     * @param es  {@link ExtendedState} to be sampled
     * @return double[] array of samples
     * @throws ExtendedStateException If error to find the scaling of the interval's infinities
     * @see MathsHelper#scaleInfinities
     */
    private Object sampleRankedState(ExtendedState es)
            throws ExtendedStateException {
        try {
            Range r = MathsHelper.scaleInfinities(es.getRange());
            double rangeWidth = r.size();
            // A zero-width range yields one sample, the midpoint, rather than several identical
            // values and a zero step.
            if (rangeWidth == 0) {
                return new double[] {r.midPoint()};
            }

            // Read once, so one call uses a single size even if another call changes it meanwhile.
            // A size of 1 returns only the lower bound, because the step is never used.
            int effectiveSampleSize = getRankedSampleSize();
            double lower = r.getLowerBound();

            // Sample count includes both end points, hence size - 1 steps. E.g. a range of 0 to
            // 0.2 with 5 samples gives a step of 0.05: 0, 0.05, 0.1, 0.15, 0.2.
            double stepSize = rangeWidth / (effectiveSampleSize - 1);
            double[] samples = new double[effectiveSampleSize];
            for (int i = 0; i < effectiveSampleSize; i++) {
                if (i == 0) {
                    samples[i] = lower;
                } else {
                    // Each sample is built from the previous one, so rounding error is removed at
                    // each step to keep it from accumulating.
                    samples[i] =
                            MathsHelper.removeRoundingError(samples[i - 1] + stepSize);
                }
            }
            return samples;
        } catch (MinervaRangeException mre) {
            throw new ExtendedStateException(mre);
        }
    }

    /**
     * Samples the state in the same way as {@link #sampleRankedState(ExtendedState)}.
     *
     * @param es            {@link ExtendedState} to be sampled.
     * @param index           index to {@link ExtendedState} on interest.
     * @param boundsOnly      whether only samples on the boundary are desired.
     * @param numberOfSamples requested number of samples; ignored, {@link #getRankedSampleSize()} is used.
     * @return Object of double[] samples.
     * @throws ExtendedStateException If error to find the scaling of the interval's infinities.
     */
    @Override
    public Object getSamplesForState(ExtendedState es, int index, boolean boundsOnly, int numberOfSamples)
            throws ExtendedStateException {
        // numberOfSamples and boundsOnly are ignored; the ranked sample size always applies.
        return sampleRankedState(es);
    }


    /**
     * Replace the ExtendedStates of this ExtendedNode with one state per <i>DataPoint</i> in the given DataSet,
     * labelled with the DataPoint's label. The states divide 0 to 1 into equal ranges.
     * @param ds 			DataSet containing the state labels.
     * @return List A List of the ExtendedStates added to this ExtendedNode
     */
    @Override
    public List createExtendedStates(DataSet ds)
            throws ExtendedStateNumberingException, ExtendedStateException
    {
        try{
            int numStates = ds.size();
            // Replaces the whole list, discarding any previous states.
            extendedStates = new ArrayList<>(numStates);
            CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
            // so now we split up the range into intervals
            Range[] ranges = MathsHelper.divideZeroToOneIntoRanges(numStates);
            for(int i = 0; i < numStates; i++) {
                DataPoint dp = ds.getDataPointAtOrderPosition(i);
                // The DataPoint label serves as both short and long name, and the range midpoint
                // as the numerical value.
                ExtendedState es = new ExtendedState(i, new NameDescription(dp.getLabel(), dp.getLabel()), ranges[i].midPoint(), ranges[i], true);
                addExtendedState(es, true);
            }
            // The core node's states are initialised only after all extended states exist, so both
            // use the same names in the same order.
            connBn.initialiseStates(node, this.getExtendedStateShortNames());

            // Listeners are told that the states were replaced.
            extendedNodeEventGenerator.fireExtendedNodeStatesReplaced(this);
            // Earlier input marginals no longer match the new states, so the flag is reset.
            this.setInputNodeReceivedMarginals(false);
            return extendedStates;
        }
        catch(Exception e) {
            throw new ExtendedStateException(e);
        }
    }

    /**
     * Merging extended states is not supported for ranked nodes.
     *
     * @param startIndex index of first extended state to merge in collection of extended states
     * @param endIndex index of second extended state to merge in collection of extended states
     * @throws ExtendedNodeMethodNotSupportedException if this method is called (e.g. from the API)
     * @return never returns normally.
     */
    @Override
    public ExtendedState mergeExtendedStates(int startIndex, int endIndex)
            throws ExtendedNodeMethodNotSupportedException, ExtendedBNException {
        throw new ExtendedNodeMethodNotSupportedException("mergeExtendedStates is not supported for Ranked nodes.");
    }

    /**
     * Inserting extended states is not supported for ranked nodes.
     * @param index The index of the new state.
     * @param r The range of the new state.
     * @return never returns normally.
     * @throws ExtendedNodeMethodNotSupportedException If this method is called (e.g. from the API).
     * @throws ExtendedBNException If there's some error in adding the new state.
     */
    @Override
    public ExtendedState insertExtendedState(int index, Range r)
            throws ExtendedNodeMethodNotSupportedException, ExtendedBNException {
        throw new ExtendedNodeMethodNotSupportedException("insertExtendedState is not supported for Ranked nodes.");
    }

    /**
     * Returns the list of function types supported for nodes of this type.
     *
     * @return the list of function types (Strings).
     */
    @Override
    public String[] getSupportedFunctionTypes() {
        return supportedFunctionTypes;
    }

    /**
     * Ranked nodes are never dynamically discretised.
     * @return false
     */
    @Override
    public boolean isDynamicallyDiscretisable() {
        // Always false for ranked nodes, whatever the inherited field holds.
        return false;
    }
}

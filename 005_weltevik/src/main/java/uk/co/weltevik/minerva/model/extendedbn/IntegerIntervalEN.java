/*
 * Models a network node whose states are integer intervals such as 0 - 9, keeping its inherited
 * extendedStates list and the state labels of the linked CoreBN node (found through connNodeId) in
 * step. States come from the default labels, from a DataSet of IntervalDataPoints through
 * createExtendedStates, or from splitting. replaceState cuts one state with the integer splitter,
 * inserts the new states after it and re-initialises the core node's states; the value-insertion
 * and log-state methods build on it, and the evidence split rebuilds the node through
 * createExtendedStates. Value insertion records past values in the shared insertedList,
 * insertedPointList and insertedBoundsList fields, and it skips values inside any range in
 * rangesNotToBeSplit. Lookups by value treat both bounds of a state as inclusive.
 */
package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.nptgenerator.Arithmetic;
import uk.co.weltevik.minerva.util.nptgenerator.Binomial;
import uk.co.weltevik.minerva.util.nptgenerator.Exponential;
import uk.co.weltevik.minerva.util.nptgenerator.Geometric;
import uk.co.weltevik.minerva.util.nptgenerator.Hypergeometric;
import uk.co.weltevik.minerva.util.nptgenerator.NegativeBinomial;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;
import uk.co.weltevik.minerva.util.nptgenerator.Poisson;
import uk.co.weltevik.minerva.util.nptgenerator.TNormal;
import uk.co.weltevik.minerva.util.nptgenerator.Triangle;
import uk.co.weltevik.minerva.util.nptgenerator.Uniform;

/**
 * Implements a continuous estate node that contains sub states where the
 * boundaries of the state are Integers. The class includes the names of the states
 * with Integers at the bounds. For example "0 - 9".
 *
 */
public class IntegerIntervalEN
        extends ContinuousEN {
    /**
     * Display names of the NPT generators this node type offers. The array is static, so every
     * instance shares it.
     */
    protected static String[] supportedFunctionTypes = {Arithmetic.displayName, Binomial.displayName,
            Geometric.displayName, Hypergeometric.displayName, NegativeBinomial.displayName, Poisson.displayName,
            Uniform.displayName, Normal.displayName, TNormal.displayName, Triangle.displayName, Exponential.displayName};

    static {
        // Sorts the shared array in place once, when the class loads, so getSupportedFunctionTypes
        // returns the names in alphabetical order without sorting on each call.
        Arrays.sort(supportedFunctionTypes);
    }

    /**
     * Two sets of default labels, each in the form "lower - upper". configureDefaultExtendedStates
     * reads only the first row. Its parser splits each label at the first hyphen, so a label must
     * hold two non-negative integers.
     */
    protected static String[][] defaultStateNames = {
            {"0 - 9", "10 - 19", "20 - 29", "30 - 39", "40 - 50"},
            {"0 - 4", "5 - 9", "10 - 14", "15 - 20"}
    };

    private boolean nodeMerged = false;
    private double mergedLower = -Double.MIN_VALUE;
    private double mergedUpper = Double.MAX_VALUE;

    /**
     * Creates a new instance
     *  
     */
    public IntegerIntervalEN() {

        super();
    }

    /**
     * A convenience method to get all the supported function types. This list
     * is alphabetically ordered.
     * 
     */
    public String[] getSupportedFunctionTypes() {
        // Returns the static array itself, not a copy. A caller that changes an element changes
        // the list for every instance.
        return supportedFunctionTypes;

    }

    /**
     * Creates a new instance
     *  
     */
    public IntegerIntervalEN(NameDescription name, String connNodeId, CoreBN connBn)
            throws ExtendedBNException {

        super(name, connNodeId, connBn);
    }

    /**
     * Creates a new instance
     *  
     */
    public IntegerIntervalEN(NameDescription name, CoreBN connBn) throws ExtendedBNException {

        super(name, connBn);
    }

    /**
     * Returns the shared static table itself, so changes made through it affect every later call
     * of configureDefaultExtendedStates.
     */
    public static String[][] getDefaultStateNames() {
        return defaultStateNames;

    }

    /**
     * Configures the estate to use the default continuous states
     * 
     * @throws ExtendedStateException
     *  
     */
    public void configureDefaultExtendedStates() throws ExtendedStateException {
        // Looks up the linked core node, gives it the default labels as its states, and then
        // builds one ExtendedState per label with a Range parsed from that label. Any failure,
        // such as a label that will not parse, is rethrown as ExtendedStateException.
        try {
            CoreBNNode conn = connBn.getNodeWithAltId(connNodeId);
            // Only the first default row is used, which gives five states from 0 - 9 up to 40 -
            // 50.
            String[] labels = getDefaultStateNames()[0];
            connBn.initialiseStates(conn, labels);
            for (int i = 0; i < labels.length; i++) {
                ExtendedState es = new ExtendedState(i, new NameDescription(labels[i], ""), true);
                // The text on each side of the first hyphen is trimmed and parsed. For "40 - 50",
                // indexOf("-") is 3, so fromValue is "40", toValue is "50", and the Range is 40 to
                // 50.
                String fromValue = labels[i].substring(0, labels[i].indexOf("-")).trim();
                String toValue = labels[i].substring(labels[i].indexOf("-") + 1).trim();
                Range r = new Range(Integer.parseInt(fromValue), Integer.parseInt(toValue));
                es.setRange(r);
                this.addExtendedState(es, true);
            }
        } catch (Exception e) {
            // Wraps every failure type, including parse and lookup errors, so callers handle a
            // single checked exception.
            throw new ExtendedStateException(e);
        }
    }

    /**
     * Creates a list of extended states that are based on the passed ranges.
     * 
     * @return the created extended states
     * @throws ExtendedStateNumberingException
     * @throws ExtendedStateException
     *  
     */
    public List createExtendedStates(DataSet ds) throws ExtendedStateNumberingException, ExtendedStateException {
        // Replaces all states with one state per data point, taken in order position. The state at
        // position i gets id i, a name built from its integer bounds, and a numerical value at the
        // midpoint of its range. After the loop it pushes the state short names to the core node,
        // fires the states-replaced event and clears the received-marginals flag. Only the bounds
        // of each data point are read; its label and value are ignored. A data point that is not
        // an IntervalDataPoint fails the cast and is rethrown as ExtendedStateException.
        try {
            int numStates = ds.size();
            // The old list is dropped, not merged, so any earlier states and their ids are lost.
            extendedStates = new ArrayList(numStates);
            CoreBNNode conn = connBn.getNodeWithAltId(connNodeId);
            for (int i = 0; i < numStates; i++) {
                IntervalDataPoint idp = (IntervalDataPoint) ds.getDataPointAtOrderPosition(i);
                boolean lowerIsInfinity = false;
                boolean upperIsInfinity = false;
                double lb = idp.getIntervalLowerBound();
                double ub = idp.getIntervalUpperBound();
                if (Double.isInfinite(lb))
                    lowerIsInfinity = true;
                if (Double.isInfinite(ub))
                    upperIsInfinity = true;
                // An infinite bound is named "-Infinity" or "+Infinity". A finite bound is cast to
                // int, which truncates toward zero, so a lower bound of 9.7 is named "9".
                String stateNameLower = "";
                if (lowerIsInfinity)
                    stateNameLower = "-Infinity";
                else
                    stateNameLower = new Integer((int) lb).toString();
                // Both branches keep ub unchanged; they differ only in the label they build.
                double newUpperBound = 0;
                String stateNameUpper = "";
                if (upperIsInfinity) {
                    newUpperBound = ub;
                    stateNameUpper = "+Infinity";
                } else {
                    newUpperBound = ub;
                    stateNameUpper = new Integer((int) newUpperBound).toString();
                }
                Range r = new Range(lb, newUpperBound);
                // Infinite bounds are scaled to finite values before the midpoint is taken, so
                // open-ended states still get a usable numerical value. A finite 10 to 19 gives
                // 14.5.
                double numericalValue = MathsHelper.scaleInfinities(r).midPoint();
                // The two names differ only in spacing. Bounds 10 and 19 give "10 - 19" and
                // "10-19".
                ExtendedState es = new ExtendedState(i, new NameDescription(stateNameLower + " - " + stateNameUpper,
                        stateNameLower + "-" + stateNameUpper), numericalValue, r, true);
                addExtendedState(es, true);
            }
            // The core node is re-initialised once, after every state is added, so its state count
            // and labels match the new list.
            connBn.initialiseStates(conn, getExtendedStateShortNames());
            this.extendedNodeEventGenerator.fireExtendedNodeStatesReplaced(this);
            // The new states make any marginals received earlier meaningless, so the flag is
            // reset.
            setInputNodeReceivedMarginals(false);
            return extendedStates;
        } catch (Exception e) {
            throw new ExtendedStateException(e);
        }
    }

    /**
     * Makes neighbouring states disjoint integer intervals when any state's upper bound reaches
     * the next state's lower bound. Each state whose upper bound is above its lower bound loses
     * one from its upper bound, and the next state's lower bound moves to the new upper bound plus
     * one. For example, 0-10, 10-20, 20-30 becomes 0-9, 10-19, 20-29. An empty state list throws
     * on get(0), and that error is rethrown as MinervaRangeException.
     */
    public void fixIntegerStatesIfInvalid() throws MinervaRangeException {
        try {
            int numStates = extendedStates.size();
            // These starting values are overwritten inside the loops; the get(0) calls only fix
            // the variable types and fail early on an empty list.
            ExtendedState es = extendedStates.get(0);
            ExtendedState nextState = extendedStates.get(0);
            Range stateRange = es.getRange();
            Range nextRange = nextState.getRange();
            NameDescription nameState = new NameDescription();
            boolean invalidStates = false;
            // Checks each adjacent pair. With one state there are no pairs, so the method returns
            // unchanged.
            for (int i = 0; i < numStates - 1; i++) {
                es = extendedStates.get(i);
                ExtendedState nextEs = extendedStates.get(i + 1);
                stateRange = es.getRange();
                Range nextStateRange = nextEs.getRange();
                // The test is >= so touching bounds, as in 0-10 followed by 10-20, count as
                // invalid, as well as overlaps.
                if (stateRange.getUpperBound() >= nextStateRange.getLowerBound())
                    invalidStates = true;
            }
            // If every state already ends below the next one's start, nothing is changed, names
            // included.
            if (invalidStates == false)
                return;
            // The bounds are changed through setUpperBound and setLowerBound on the Range objects
            // returned by getRange; no setRange call follows.
            for (int i = 0; i < numStates; i++) {
                es = extendedStates.get(i);
                stateRange = es.getRange();
                // The last state has no successor, so only its own upper bound is reduced.
                if (i == numStates - 1) {
                    // An open-ended last state keeps its +Infinity upper bound.
                    if (stateRange.getUpperBound() != Double.POSITIVE_INFINITY) {
                        // A single-value state such as 5-5 is not reduced, which would invert it.
                        if (stateRange.getUpperBound() > stateRange.getLowerBound()) {
                            stateRange.setUpperBound(stateRange.getUpperBound() - 1);
                            es
                                    .setNumericalValue(MathsHelper.scaleInfinities(stateRange).midPoint());
                            // Each repaired state is given its own NameDescription.
                            nameState = new NameDescription();
                            nameState.setLongDescription(es.getRange().toString());
                            nameState.setShortDescription(es.getRange().toString());
                            es.setName(nameState);
                        }
                    }
                } else {
                    nextState = extendedStates.get(i + 1);
                    nextRange = nextState.getRange();
                    // A state skipped here, with upper <= lower, leaves the next state's lower
                    // bound as it was.
                    if (stateRange.getUpperBound() > stateRange.getLowerBound()) {
                        stateRange.setUpperBound(stateRange.getUpperBound() - 1);
                        // Runs after the decrement, so the next state starts at the old upper
                        // bound. For 0-10 then 10-20, this state becomes 0-9 and the next one
                        // starts at 10.
                        nextRange.setLowerBound(stateRange.getUpperBound() + 1);
                        es
                                .setNumericalValue(MathsHelper.scaleInfinities(stateRange).midPoint());
                        // Each state is renamed from its new range text, and the short and long
                        // descriptions are the same.
                        nameState = new NameDescription();
                        nameState.setLongDescription(es.getRange().toString());
                        nameState.setShortDescription(es.getRange().toString());
                        es.setName(nameState);
                    }
                }
            }
        } catch (Exception e) {
            throw new MinervaRangeException(e);
        }

    }

    /**
     * Creates an interval data point for the given state, labelled with its
     * integer bounds.
     *  
     */
    protected DataPoint createDataPointFromExtendedState(ExtendedState es, double value) throws ExtendedBNException {
        // Builds an IntervalDataPoint for the state, carrying the given value and the state's id,
        // with a label made from its bounds. A single-value state such as 7 to 7 is labelled "7";
        // other states get "lower - upper".
        try {
            Range r = es.getRange();
            double lower = r.getLowerBound();
            double upper = r.getUpperBound();
            // An inverted range is clamped so the data point never has its upper bound below its
            // lower bound.
            if (upper < lower)
                upper = lower;
            IntervalDataPoint idp = new IntervalDataPoint(es.getName().getShortDescription(), value, es.getId(), lower,
                    upper);
            if (idp.getIntervalLowerBound() == idp.getIntervalUpperBound())
                idp.setLabel(String.valueOf((int) idp.getIntervalLowerBound()));
            else {
                String lowerLabel = String.valueOf((int) idp.getIntervalLowerBound());
                String upperLabel = String.valueOf((int) idp.getIntervalUpperBound());
                // Casting an infinite double to int gives Integer.MAX_VALUE or MIN_VALUE, so
                // infinite bounds are printed as "Infinity" or "-Infinity" text instead.
                if (Double.isInfinite(idp.getIntervalLowerBound()))
                    lowerLabel = String.valueOf(idp.getIntervalLowerBound());
                if (Double.isInfinite(idp.getIntervalUpperBound()))
                    upperLabel = String.valueOf(idp.getIntervalUpperBound());
                idp.setLabel(lowerLabel + " - " + upperLabel);
            }
            return idp;
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
    }

    /**
     * Gives this node the same state bounds and ids as another node. It converts that node's
     * states into a DataSet and rebuilds this node through createExtendedStates, which reads only
     * the bounds; the copied labels and values do not reach the new states. A source state with no
     * range leaves its data point bounds as the new IntervalDataPoint sets them.
     */
    public void replicateNodeStates(ExtendedNode states2copyNode) throws ExtendedBNException {
        List states = states2copyNode.getExtendedStates();
        DataSet ds = new DataSet();
        for (int j = 0; j < states.size(); j++) {
            ExtendedState exs = (ExtendedState) states.get(j);
            Range r = exs.getRange();
            NameDescription nd = exs.getName();
            IntervalDataPoint dp = new IntervalDataPoint();
            if (nd != null)
                dp.setLabel(nd.getShortDescription());
            dp.setValue(exs.getNumericalValue());
            if (r != null) {
                dp.setIntervalLowerBound(r.getLowerBound());
                dp.setIntervalUpperBound(r.getUpperBound());
            }
            ds.addDataPoint(dp);
        }
        createExtendedStates(ds);
        // Ids are copied by position, which assumes the i-th new state matches the i-th source
        // state.
        for (int i = 0; i < extendedStates.size(); i++) {
            ExtendedState estate = extendedStates.get(i);
            estate.setId(((ExtendedState) states.get(i)).getId());
        }
    }

    /**
     * Removing a variable needs no work from this node type, so the event is ignored.
     */
    public void extendedNodeVariableRemoved(ExtendedNodeEvent ene, Variable removedVarible) {
    }

    /**
     * Returns sample x-values for one state. If the range holds no more integers than the samples
     * asked for, every integer in the range is returned through the helper. Otherwise it returns
     * numberOfSamples+1 evenly spaced, rounded values from the lower bound, clamped to the range.
     * For 0-99 with 4 samples the step is 100/4 = 25, giving 0, 25, 50, 75 and 100, which is
     * clamped to 99. An index outside the list throws IndexOutOfBoundsException, which is not
     * wrapped.
     */
    public Object getSamplesForState(int index, boolean boundsOnly, int numberOfSamples) throws ExtendedStateException {
        try {
            ExtendedState es = (ExtendedState) (getExtendedStates().get(index));
            // Infinite bounds are scaled to finite numbers first so that the int casts below give
            // usable values.
            Range r = MathsHelper.scaleInfinities(es.getRange());
            int lower = (int) r.getLowerBound();
            int upper = (int) r.getUpperBound();
            // Bounds at or beyond plus or minus 2147473647 are pulled in to plus or minus
            // 2000000000.
            if (lower <= -2147473647)
                lower = -2000000000;
            if (upper >= 2147473647)
                upper = 2000000000;
            // Counts integers inclusively, so 0-9 gives 10.
            int sizeOfRange = (upper - lower) + 1;
            double intervalSize = (double) sizeOfRange / numberOfSamples;
            // One more slot than requested holds both ends: the first value is the lower bound and
            // the last step lands on or near the upper bound.
            numberOfSamples = numberOfSamples + 1;
            double vals[] = new double[numberOfSamples];
            double currentSample = lower;
            // For 0-9 with 20 samples, 21 >= 10, so the ten integers 0 through 9 are returned in
            // place of repeated rounded values.
            if (numberOfSamples >= Math.abs(sizeOfRange))
                return MathsHelper.getIntsInRangeAsRealValues(lower, upper);
            for (int i = 0; i < numberOfSamples; i++) {
                if (i == 0) {
                    vals[i] = currentSample;
                } else {
                    currentSample += intervalSize;
                    // Rounding keeps every sample on an integer, and the clamps below catch
                    // rounding past either end.
                    vals[i] = Math.round(currentSample);
                    if (vals[i] < lower)
                        vals[i] = lower;
                    if (vals[i] > upper)
                        vals[i] = upper;
                }
            }
            return vals;
        } catch (MinervaRangeException mre) {
            throw new ExtendedStateException(mre);
        }

    }

    /**
     * Turns a number into hard evidence: a DataSet, named with a clone of name and tied to this
     * node's id, that holds one IntervalDataPoint with value 1.0 on the state that holds the
     * number. Values below the first state or at or above the last state's scaled upper bound go
     * to the end states. With states 0-9 and 10-19, 9.5 floors to 9 and picks 0-9, and 19 picks
     * 10-19 through the upper-end test.
     */
    public DataSet createDataSetFromNumericValue(double value, NameDescription name) throws ExtendedBNException {
        try {
            DataSet ds = new DataSet((NameDescription) name.clone(), id);
            ExtendedState firstState = extendedStates.get(0);
            ExtendedState lastState = extendedStates.get(extendedStates.size() - 1);
            Range firstRange = MathsHelper.scaleInfinities(firstState.getRange());
            Range lastRange = MathsHelper.scaleInfinities(lastState.getRange());
            Range rangeToUse = null;
            ExtendedState stateToUse = null;
            // The end tests use ranges with infinities scaled, so an open-ended first or last
            // state can still be compared against.
            if (value < firstRange.getLowerBound()) {
                stateToUse = firstState;
                rangeToUse = firstRange;
            } else if (value >= lastRange.getUpperBound()) {
                stateToUse = lastState;
                rangeToUse = lastRange;
            } else {
                for (int i = 0; i < extendedStates.size(); i++) {
                    ExtendedState es = extendedStates.get(i);
                    Range r = es.getRange();
                    // Inner states are tested with both bounds inclusive on their unscaled range.
                    // The value is floored first, as a state a - b covers [a, b+1), so a value in
                    // the gap between integer states goes to the state below it.
                    if (r.contains(Math.floor(value), false, false)) {
                        stateToUse = es;
                        rangeToUse = r;
                        break;
                    }
                }
            }
            // If no inner state holds the floored value, stateToUse is null, the dereference
            // throws, and the error is rethrown as ExtendedBNException. A null name fails the same
            // way at the clone.
            IntervalDataPoint idp = new IntervalDataPoint(1.0, stateToUse.getId(), rangeToUse.getLowerBound(),
                    rangeToUse.getUpperBound());
            // The label is rebuilt from the integer bounds, such as "10 - 19".
            this.setNameOfIntervalDataPoint(idp);
            ds.addDataPoint(idp);
            return ds;
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
    }

    /**
     * Splits with the integer range helper, so replaceState always yields integer-bounded pieces
     * for this node type.
     */
    protected List performSplit(Range rangeToSplit, int numDivisions) throws MinervaRangeException {
        return GenericHelper.splitIntegerRange(rangeToSplit, numDivisions, true);
    }

    /**
     * Both descriptions are the range's integer text, so the short name the core node receives
     * matches the long name.
     */
    public void setNameOfStateUsingRange(ExtendedState es, Range r) {
        es.setName(new NameDescription(r.toIntString(), r.toIntString()));
    }

    /**
     * Labels the data point "lower - upper" from int casts. An infinite bound prints as the
     * Integer.MAX_VALUE or MIN_VALUE digits, unlike createDataPointFromExtendedState, which prints
     * Infinity text.
     */
    public void setNameOfIntervalDataPoint(IntervalDataPoint idp) {
        int lower = (int) idp.getIntervalLowerBound();
        int upper = (int) idp.getIntervalUpperBound();
        String label = "";
        label = lower + " - " + upper;
        idp.setLabel(label);
    }

    /**
     * Lists the states as IntervalDataPoints in list order, each holding the state's numerical
     * value, id and unscaled bounds, without labels. Any failure is rethrown as
     * ExtendedStateException.
     */
    public DataSet createDataSetForExtendedStates() throws ExtendedStateException, ExtendedBNException {
        try {
            int numStates = extendedStates.size();
            DataSet ds = new DataSet();
            for (int i = 0; i < numStates; i++) {
                ExtendedState es = extendedStates.get(i);
                Range stateRange = es.getRange();
                IntervalDataPoint idp = new IntervalDataPoint(es.getNumericalValue(), es.getId(), stateRange
                        .getLowerBound(), stateRange.getUpperBound());
                ds.addDataPoint(idp);
            }
            return ds;
        } catch (Exception e) {
            throw new ExtendedStateException(e);
        }
    }

    /**
     * Inserts state boundaries at the log values contained in the given
     * bounds. Zero is always inserted; very large bounds are limited to one
     * million and extra boundaries at 1e10, 1e12 and 1e15 are added.
     * 
     * @param from
     *            the lower bound
     * @param to
     *            the upper bound
     * @throws ExtendedBNException
     * @throws ExtendedStateException
     *  
     */
    public void createLogStates(double from, double to, boolean updateCoreNPTSizes) throws ExtendedBNException,
            ExtendedStateException, MinervaRangeException {
        // Collects the boundary values first and then inserts them in one insertStatesForValues
        // call as bounds, not point states. The extra plus or minus 1e10, 1e12 and 1e15 boundaries
        // are added whenever the matching end is clamped to plus or minus one million.
        List logValues = new ArrayList();
        logValues.add(new Double(0));
        // get log values for both negative and positive ranges (if any)
        // and if applicable
        boolean lowerIsNegative = false;
        boolean upperIsNegative = false;
        double lower = from;
        double upper = to;
        if (lower <= -1000000) {
            lower = -1000000;
            logValues.add(new Double(-1e15));
            logValues.add(new Double(-1e12));
            logValues.add(new Double(-1e10));
        }
        if (upper >= 1000000) {
            upper = 1000000;
            logValues.add(new Double(1e15));
            logValues.add(new Double(1e12));
            logValues.add(new Double(1e10));
        }
        // The sign of each end picks which branch below gathers the log values. A lower bound that
        // is non-negative with a negative upper bound matches none of them, so only zero and any
        // large boundaries are inserted.
        if (lower < 0)
            //-ve range
            lowerIsNegative = true;
        if (upper < 0)

            upperIsNegative = true;
        if (lowerIsNegative && upperIsNegative) {
            // both numbers negative
            double swap = lower;
            // The negative range is mirrored onto positives. For -500 to -20 the helper is called
            // with 20 and 500, and each value it returns is negated.
            lower = -upper;
            upper = -swap;
            double[] logvalues = MathsHelper.getContainedLogValues(lower, upper);
            // Walks the helper's values backwards, so the negated values are added from the one
            // nearest zero outward.
            for (int i = logvalues.length - 1; i >= 0; i--) {
                double value = logvalues[i];
                logValues.add(new Double(-value));
            }
            swap = lower;
            lower = -upper;
            upper = -swap;
        }
        if ((!lowerIsNegative) && (!upperIsNegative)) {
            // both numbers positive
            double[] logvalues = MathsHelper.getContainedLogValues(lower, upper);
            for (int i = 0; i < logvalues.length; i++) {
                double value = logvalues[i];
                logValues.add(new Double(value));
            }
        }
        // A range crossing zero is handled as two halves from zero: the negative half is mirrored,
        // and the positive half is used as it is.
        if (lowerIsNegative && !upperIsNegative) {
            // range with zero crossover
            double[] logvaluesLower = null;
            double[] logvaluesUpper = null;
            double upperFacade = -lower;
            logvaluesLower = MathsHelper.getContainedLogValues(0, upperFacade);
            for (int i = logvaluesLower.length - 1; i >= 0; i--) {
                double value = logvaluesLower[i];
                logValues.add(new Double(-value));
            }
            logvaluesUpper = MathsHelper.getContainedLogValues(0, upper);
            for (int i = 0; i < logvaluesUpper.length; i++) {
                double value = logvaluesUpper[i];
                logValues.add(new Double(value));
            }
        }
        // convert the log values for insertion
        double valuesToInsert[] = new double[logValues.size()];
        for (int i = 0; i < logValues.size(); i++) {
            valuesToInsert[i] = ((Double) logValues.get(i)).doubleValue();
        }
        // The values go in as bounds (discrete off) with range extension allowed, and
        // updateCoreNPTSizes is passed through to each split.
        this.insertStatesForValues(valuesToInsert, false, updateCoreNPTSizes, true);
    }

    /**
     * Replaces the states of this node so that the evidence range forms a
     * state of its own, with states for the rest of the original range below
     * and above it. Always returns false.
     * 
     * @throws ExtendedNodeMethodNotSupportedException
     * @throws MinervaRangeException
     *  
     */

    public boolean splitForEvidence(Range userEnteredToleranceRange) throws ExtendedNodeMethodNotSupportedException,
            ExtendedBNException, MinervaRangeException, PropagationException {

        // The original span is read from the first state's lower bound and the last state's upper
        // bound, and the evidence bounds are cast to int, which truncates any fraction. With an
        // original 0-50, evidence 10-19 gives 0-9, 10-19 and 20-50, evidence 0-19 gives 0-19 and
        // 20-50, and evidence 30-50 gives 0-29 and 30-50.
        List extendedStates = this.getExtendedStates();
        int originalRangeLB = (int) ((ExtendedState) extendedStates.get(0)).getRange().getLowerBound();
        int originalRangeUB = (int) ((ExtendedState) extendedStates.get(extendedStates.size() - 1)).getRange()
                .getUpperBound();

        int evidenceLower = (int) userEnteredToleranceRange.getLowerBound();
        int evidenceUpper = (int) userEnteredToleranceRange.getUpperBound();
        ExtendedState es = null;

        List<ExtendedState> extendedStatesNew = new ArrayList<ExtendedState>();

        try {
            //check if evidenceLower or evidenceUpper have the same bounds as the
            //original range
            boolean evidenceAtLower = false;
            boolean evidenceAtUpper = false;

            if (evidenceLower == originalRangeLB) {
                evidenceAtLower = true;
            }

            if (evidenceUpper == originalRangeUB) {
                evidenceAtUpper = true;
            }

            //a single state covering the original range is built when the evidence covers all of it
            if (!(evidenceAtLower&&evidenceAtUpper)) {
                // Evidence at the low end only leaves a single remainder state above it, starting
                // one past the evidence's upper bound.
                if (evidenceAtLower && !evidenceAtUpper) {
                    //the first state is made up of the evidence
                    es = ExtendedState.createIntegerIntervalState(evidenceLower, evidenceUpper);
                    es.setId(0);
                    extendedStatesNew.add(es);
                    // the second state to split into is made up of the last bit
                    es = ExtendedState.createIntegerIntervalState((evidenceUpper + 1), originalRangeUB);
                    es.setId(1);
                    extendedStatesNew.add(es);

                } else if (!evidenceAtLower && evidenceAtUpper) {
                    // Evidence at the high end only leaves a single remainder state below it,
                    // ending one before the evidence's lower bound.
                    es = ExtendedState.createIntegerIntervalState(originalRangeLB, (evidenceLower - 1));
                    es.setId(0);
                    extendedStatesNew.add(es);
                    es = ExtendedState.createIntegerIntervalState(evidenceLower, evidenceUpper);
                    es.setId(1);
                    extendedStatesNew.add(es);

                } else {
                    // Evidence strictly inside the span gives three states: below, the evidence
                    // itself, and above.
                    es = ExtendedState.createIntegerIntervalState(originalRangeLB, (evidenceLower - 1));
                    es.setId(0);
                    extendedStatesNew.add(es);
                    es = ExtendedState.createIntegerIntervalState(evidenceLower, evidenceUpper);
                    es.setId(1);
                    extendedStatesNew.add(es);
                    es = ExtendedState.createIntegerIntervalState((evidenceUpper + 1), originalRangeUB);
                    es.setId(2);
                    extendedStatesNew.add(es);
                }
            } else {
                es = ExtendedState.createIntegerIntervalState(originalRangeLB, originalRangeUB);
                es.setId(0);
                extendedStatesNew.add(es);
            }
        } catch (MinervaRangeException e) {
            // A range error while building is passed on, so the node is not rebuilt from a partial
            // state list.
            throw e;
        }

        //creates a DataSet from the new states to replace the
        //current states of the node
        DataSet ds = new DataSet();
        // The new states are converted to interval data points so that createExtendedStates can
        // rebuild the node. It reads only their bounds and gives ids by position.
        for (int j = 0; j < extendedStatesNew.size(); j++) {
            ExtendedState exs = extendedStatesNew.get(j);
            Range r = exs.getRange();
            NameDescription nd = exs.getName();
            IntervalDataPoint dp = new IntervalDataPoint();
            if (nd != null)
                dp.setLabel(nd.getShortDescription());
            dp.setValue(exs.getNumericalValue());
            if (r != null) {
                dp.setIntervalLowerBound(r.getLowerBound());
                dp.setIntervalUpperBound(r.getUpperBound());
            }
            ds.addDataPoint(dp);
        }

        // Replaces the whole state list, re-initialises the core node's states and fires the
        // states-replaced event.
        this.createExtendedStates(ds);

        return false;

    }

    /**
     * Inserts the passed values as exclusive boundaries or points to the given
     * estate.
     * 
     * @param valuesToInsert
     *            the values to insert.
     * @param discreteValueStates
     *            sets whether the values in the array should be
     *            treated as discrete value states.
     * @param updateCoreNPTSizes
     * @param allowExtensionToRange
     * @throws MinervaRangeException
     * @throws ExtendedNodeMethodNotSupportedException
     * @throws ExtendedBNException
     */
    public void insertStatesForValues(double[] valuesToInsert, boolean discreteValueStates, boolean updateCoreNPTSizes,
            boolean allowExtensionToRange) throws MinervaRangeException, ExtendedNodeMethodNotSupportedException,
            ExtendedBNException {

        // Normalises each value and queues it in the shared insertedList. In discrete mode a value
        // is skipped if it is already in insertedList, insertedPointList or mergedPointList; bound
        // mode queues every value. The caller's array is changed in place.
        for (int i = 0; i < valuesToInsert.length; i++) {
            // The test also matches +0.0, because == treats the two zeros as equal; either way the
            // stored value becomes +0.0, so a later Double equality check in the lists does not
            // tell the zeros apart.
            if (valuesToInsert[i] == -0.0)
                valuesToInsert[i] = 0.0;
            // clean any rounding error from value
            valuesToInsert[i] = MathsHelper.removeRoundingError(valuesToInsert[i]);
            if (discreteValueStates) {
                if (!this.insertedList.contains(new Double(valuesToInsert[i])) && !insertedPointList.contains(new
                        Double(valuesToInsert[i])) && !mergedPointList.contains(new Double(valuesToInsert[i])))
                    insertedList.add(new Double(valuesToInsert[i]));
            } else
                insertedList.add(new Double(valuesToInsert[i]));
        }
        // Everything in insertedList, including entries left from earlier calls, is copied out
        // before the list is cleared and refilled below.
        double valuesToInsert2[] = new double[insertedList.size()];
        double maxValueInserted = -Integer.MAX_VALUE;
        double minValueInserted = Integer.MAX_VALUE;
        for (int i = 0; i < insertedList.size(); i++) {
            valuesToInsert2[i] = ((Double) insertedList.get(i)).doubleValue();
            if (valuesToInsert2[i] > maxValueInserted)
                maxValueInserted = valuesToInsert2[i];
            if (valuesToInsert2[i] < minValueInserted)
                minValueInserted = valuesToInsert2[i];
        }

        if (allowExtensionToRange) {
            //define the lowest and highest state in this node EXCLUDING the
            // Infs            
            double nodesLowerBound = getFirstBound();
            double nodesUpperBound = getLastBound();
            if (nodesLowerBound == -Integer.MAX_VALUE) {
                ExtendedState state = extendedStates.get(1);
                nodesLowerBound = state.getRange().getUpperBound();
            }
            if (nodesUpperBound == Integer.MAX_VALUE) {
                ExtendedState state = extendedStates.get(extendedStates.size() - 1);
                nodesUpperBound = state.getRange().getLowerBound();
            }
            //define the lowest and highest values to include

            double lowestValueToInsert = Integer.MAX_VALUE;
            double highestValueToInsert = -Integer.MAX_VALUE;
            for (int i = 0; i < valuesToInsert2.length; i++) {
                double avalue = valuesToInsert2[i];
                if (!Double.isNaN(avalue)) {
                    if (avalue < lowestValueToInsert)
                        lowestValueToInsert = avalue;
                    if (avalue > highestValueToInsert)
                        highestValueToInsert = avalue;
                }
            }

            boolean nodeRangesExtended = false;

            if (lowestValueToInsert < -1000 * 1e12)
                lowestValueToInsert = -1000 * 1e12;
            if (highestValueToInsert > 1000 * 1e12)
                highestValueToInsert = 1000 * 1e12;
        }

        // insertedList is now rebuilt to hold only values never inserted before: insertedPointList
        // is checked in discrete mode and insertedBoundsList otherwise. Both lists persist across
        // calls, so a value is inserted at most once per mode.
        insertedList.clear();

        for (int i = 0; i < valuesToInsert2.length; i++) {
            if (discreteValueStates) {
                if (!insertedPointList.contains(new Double(valuesToInsert2[i]))) {
                    this.insertedList.add(new Double(valuesToInsert2[i]));
                    insertedPointList.add(new Double(valuesToInsert2[i]));
                }
            } else {
                if (!insertedBoundsList.contains(new Double(valuesToInsert2[i]))) {
                    this.insertedList.add(new Double(valuesToInsert2[i]));
                    insertedBoundsList.add(new Double(valuesToInsert2[i]));
                }
            }
        }
        // Nothing new to insert leaves the states untouched.
        if (insertedList.isEmpty())
            return;
        double valuesToInsertFiltered[] = new double[insertedList.size()];
        for (int i = 0; i < insertedList.size(); i++) {
            valuesToInsertFiltered[i] = ((Double) insertedList.get(i)).doubleValue();

        }
        for (int i = 0; i < valuesToInsertFiltered.length; i++) {
            boolean allowInsertionOfValue = true;
            // Values outside the int range are not inserted. Others are truncated toward zero by
            // the int cast, so 5.7 is inserted as 5.
            if (valuesToInsertFiltered[i] > Integer.MAX_VALUE || valuesToInsertFiltered[i] < -Integer.MAX_VALUE)
                allowInsertionOfValue = false;
            // don't bother with NaN or infinity
            int valueToInclude = (int) valuesToInsertFiltered[i];
            if (!Double.isNaN(valueToInclude)) {
                // check that we do not have a range that is not to be split at our value
                for (int j = 0; j < rangesNotToBeSplit.size(); j++) {
                    Range rangeNotToSplit = (Range) rangesNotToBeSplit.get(j);
                    if (rangeNotToSplit.contains(valueToInclude))
                        allowInsertionOfValue = false;
                }
                if (allowInsertionOfValue) {

                    ExtendedState state;
                    // Only the first state that holds the value, with both bounds inclusive, is
                    // changed. An infinite bound holds every value on its side.
                    for (int j = 0; j < this.extendedStates.size(); j++) {
                        state = extendedStates.get(j);
                        Range r = state.getRange();
                        double currentLower = r.getLowerBound();
                        double currentUpper = r.getUpperBound();
                        if ((valueToInclude >= currentLower) && (valueToInclude <= currentUpper)) {
                            Range r_nonScaled = r;
                            r = MathsHelper.scaleInfinities(r);
                            // split at the value unless it is already a finite bound of the state
                            if ((!discreteValueStates) && ((r_nonScaled.getUpperBound() == Integer.MAX_VALUE) || (
                                    r.getUpperBound() != valueToInclude)) && ((r_nonScaled.getLowerBound() ==
                                    -Integer.MAX_VALUE) || (r.getLowerBound() != valueToInclude))) {
                                // The state at j is split through the integer splitter, and then
                                // both halves are given exact ranges, names and midpoints below.
                                this.replaceState(j, 2, updateCoreNPTSizes);
                                state = extendedStates.get(j);
                                double lowerBound = state.getRange().getLowerBound();
                                Range newRange1 = new Range(lowerBound, valueToInclude);
                                state.setRange(newRange1);
                                state.setName(new NameDescription(newRange1.toString(), newRange1.toString()));
                                state.setNumericalValue(newRange1.midPoint());
                                state = extendedStates.get(j + 1);
                                double upperBound = state.getRange().getUpperBound();
                                Range newRange2 = new Range(valueToInclude + 1, upperBound);
                                state.setRange(newRange2);
                                state.setName(new NameDescription(newRange2.toString(), newRange2.toString()));
                                state.setNumericalValue(newRange2.midPoint());
                                if (discreteValueStates) {
                                    boolean discreteValueExists = false;
                                    double newRange_upperBound = newRange1.getUpperBound();
                                    if (newRange_upperBound == newRange1.getLowerBound()) {
                                        if (newRange1.getLowerBound() == valueToInclude)
                                            discreteValueExists = true;
                                    }
                                    newRange_upperBound = newRange2.getUpperBound();
                                    if (newRange_upperBound == newRange2.getLowerBound()) {
                                        if (newRange2.getLowerBound() == valueToInclude)
                                            discreteValueExists = true;
                                    }
                                    // inserted value already exists as a single discrete point
                                    if (discreteValueExists)
                                        break;

                                    int positionToSplit = j + 1;
                                    double lowerBound_state2 = newRange2.getLowerBound();
                                    double upperBound_state2 = newRange2.getUpperBound();
                                    // split the range so add a new state to execute the point discrete state
                                    this.replaceState(positionToSplit, 2, updateCoreNPTSizes);
                                    ExtendedState newDiscrecteState = extendedStates.get(
                                            positionToSplit);
                                    ExtendedState newState2 = extendedStates.get(positionToSplit + 1);
                                    Range newDiscreteStateRange = new Range(valueToInclude, valueToInclude);
                                    Range newState2Range = new Range((valueToInclude + 1), upperBound_state2);
                                    newDiscrecteState.setRange(newDiscreteStateRange);
                                    newState2.setRange(newState2Range);
                                    newDiscrecteState.setName(new NameDescription(newDiscreteStateRange.toString(),
                                            newDiscreteStateRange.toString()));
                                    newDiscrecteState.setNumericalValue(newDiscreteStateRange.midPoint());
                                    newState2.setName(new NameDescription(newState2Range.toString(),
                                            newState2Range.toString()));
                                    newState2.setNumericalValue(newState2Range.midPoint());
                                }
                                // After a split, insertedList is emptied; the loop reads the
                                // separate filtered array, so later values are still processed.
                                this.insertedList.clear();
                                break;
                            } else {
                                // A value that is both bounds of the state already has its own
                                // point state, so the state is left as it is.
                                if (r.getLowerBound() == valueToInclude) {
                                    if (r.getUpperBound() == valueToInclude) {
                                        allowInsertionOfValue = false;
                                        break;
                                    }

                                }
                            }
                            // split the existing range into two around our value

                            Range newR = new Range(valueToInclude, valueToInclude);
                            // create a new state and put it after our current state (j)
                            this.createNewExtendedState(j, false);
                            ExtendedState statej = extendedStates.get(j);
                            ExtendedState statejplus1 = extendedStates.get(j + 1);
                            // At the lower bound the point comes first. Inserting 10 into 10-19
                            // gives 10-10 and 11-19.
                            if (r.getLowerBound() == valueToInclude) {
                                newR = new Range(valueToInclude, valueToInclude);
                                // our new discrete state is the first state          
                                statej.setRange(newR);
                                // the second state to split into is made up of the last bit
                                statejplus1.setRange(new Range(valueToInclude + 1, currentUpper));
                                Range statejRange = statej.getRange();
                                statej.setName(new NameDescription(statejRange.toString(), statejRange.toString()));
                                statej.setNumericalValue(statejRange.midPoint());
                                // the new part
                                Range statejplus1Range = statejplus1.getRange();
                                statejplus1.setName(new NameDescription(statejplus1Range.toString(),
                                        statejplus1Range.toString()));
                                statejplus1.setNumericalValue(statejplus1Range.midPoint());
                            } else if (r.getUpperBound() == valueToInclude) {
                                statej.setRange(new Range(currentLower, valueToInclude - 1));
                                // the second state to split into is our new discrete state
                                statejplus1.setRange(newR);
                                Range statejRange = statej.getRange();
                                statej.setName(new NameDescription(statejRange.toString(), statejRange.toString()));
                                statej.setNumericalValue(statejRange.midPoint());
                                // the new part
                                Range statejplus1Range = statejplus1.getRange();
                                statejplus1.setName(new NameDescription(statejplus1Range.toString(),
                                        statejplus1Range.toString()));
                                statejplus1.setNumericalValue(statejplus1Range.midPoint());
                            }
                            break;
                        }
                    }

                }
            }
        }
    }

    /**
     * Splits states at the given values directly. Unlike insertStatesForValues, it does not
     * normalise the values and does not record them in the inserted lists, so repeat calls split
     * again. It applies the same int-range and protected-range filters and changes only the first
     * state that holds each value.
     */
    public void insertBoundsForValues(double[] valuesToInsert, boolean discreteValueStates, boolean updateCoreNPTSizes,
            boolean allowExtensionToRange) throws MinervaRangeException, ExtendedNodeMethodNotSupportedException,
            ExtendedBNException {
        if (allowExtensionToRange) {
            //define the lowest and highest values to include
            double lowestValueToInsert = Double.MAX_VALUE;
            double highestValueToInsert = -Double.MAX_VALUE;
            for (int i = 0; i < valuesToInsert.length; i++) {
                double avalue = valuesToInsert[i];
                if (!Double.isNaN(avalue)) {
                    if (avalue < lowestValueToInsert)
                        lowestValueToInsert = avalue;
                    if (avalue > highestValueToInsert)
                        highestValueToInsert = avalue;
                }
            }
            if (lowestValueToInsert < -1000 * 1e12)
                lowestValueToInsert = -1000 * 1e12;
            if (highestValueToInsert > 1000 * 1e12)
                highestValueToInsert = 1000 * 1e12;

        }
        for (int i = 0; i < valuesToInsert.length; i++) {
            boolean allowInsertionOfValue = true;
            // Values beyond the int range are not inserted. Others are truncated by the int cast
            // below.
            if (valuesToInsert[i] > Integer.MAX_VALUE || valuesToInsert[i] < -Integer.MAX_VALUE)
                allowInsertionOfValue = false;
            // don't bother with NaN or infinity
            int valueToInclude = (int) valuesToInsert[i];
            if (!Double.isNaN(valueToInclude)) {
                // check that we do not have a range that is not to be split at our value
                for (int j = 0; j < rangesNotToBeSplit.size(); j++) {
                    Range rangeNotToSplit = (Range) rangesNotToBeSplit.get(j);
                    if (rangeNotToSplit.contains(valueToInclude))
                        allowInsertionOfValue = false;
                }
                if (allowInsertionOfValue) {

                    ExtendedState state;
                    for (int j = 0; j < this.extendedStates.size(); j++) {
                        state = extendedStates.get(j);
                        Range r = state.getRange();
                        double currentLower = r.getLowerBound();
                        double currentUpper = r.getUpperBound();
                        // Both bounds are tested inclusively. An infinite bound holds every value
                        // on its side.
                        if ((valueToInclude >= currentLower) && (valueToInclude <= currentUpper)) {
                            Range r_nonScaled = r;
                            r = MathsHelper.scaleInfinities(r);
                            // a finite single value state holding our value is left as it is
                            if ((r_nonScaled.getUpperBound() != Double.POSITIVE_INFINITY)
                                    && (r.getUpperBound() == valueToInclude)
                                    && (r_nonScaled.getLowerBound() != Double.NEGATIVE_INFINITY)
                                    && (r.getLowerBound() == valueToInclude))
                                break;
                            // split the state at j into two
                            this.replaceState(j, 2, updateCoreNPTSizes);
                            // In non-discrete mode, inserting 0 into 0-9 gives 0-0 and 1-9, and
                            // inserting 9 gives 0-8 and 9-9.
                            state = extendedStates.get(j);
                            double lowerBound = state.getRange().getLowerBound();
                            Range newRange1 = null;
                            // A value in the middle of a state ends the lower part, and the upper
                            // part starts one above. 0-9 split at 5 gives 0-5 and 6-9. In discrete
                            // mode, or when the value is the state's upper bound, the lower part
                            // ends one below, leaving the value for its point state.
                            if ((lowerBound != valueToInclude) && (discreteValueStates || currentUpper == valueToInclude))
                                newRange1 = new Range(lowerBound, valueToInclude - 1);
                            else
                                newRange1 = new Range(lowerBound, valueToInclude);
                            state.setRange(newRange1);
                            state.setName(new NameDescription(newRange1.toString(), newRange1.toString()));
                            state.setNumericalValue(newRange1.midPoint());
                            state = extendedStates.get(j + 1);
                            double upperBound = state.getRange().getUpperBound();
                            Range newRange2 = null;
                            // When the value is the state's upper bound, the upper part becomes
                            // the single point value to value. Otherwise it starts one above the
                            // value.
                            if (upperBound != valueToInclude)
                                newRange2 = new Range(valueToInclude + 1, upperBound);
                            else
                                newRange2 = new Range(upperBound, valueToInclude);
                            state.setRange(newRange2);
                            state.setName(new NameDescription(newRange2.toString(), newRange2.toString()));
                            state.setNumericalValue(newRange2.midPoint());
                            // In discrete mode the value needs its own point state. With 0-9 and
                            // 5, the halves are 0-4 and 6-9, and the upper half is split again
                            // into 5-5 and 6-9, which gives 0-4, 5-5 and 6-9.
                            if (discreteValueStates) {
                                boolean discreteValueExists = false;
                                double newRange_upperBound = newRange1.getUpperBound();
                                if (newRange_upperBound == newRange1.getLowerBound()) {
                                    if (newRange1.getLowerBound() == valueToInclude)
                                        discreteValueExists = true;
                                }
                                newRange_upperBound = newRange2.getUpperBound();
                                if (newRange_upperBound == newRange2.getLowerBound()) {
                                    if (newRange2.getLowerBound() == valueToInclude)
                                        discreteValueExists = true;
                                }
                                // inserted value already exists as a single discrete point
                                if (discreteValueExists)
                                    break;

                                int positionToSplit = j + 1;
                                double lowerBound_state2 = newRange2.getLowerBound();
                                double upperBound_state2 = newRange2.getUpperBound();
                                // split the range so add a new state to execute the point discrete state
                                this.replaceState(positionToSplit, 2, updateCoreNPTSizes);
                                ExtendedState newDiscrecteState = extendedStates.get(
                                        positionToSplit);
                                ExtendedState newState2 = extendedStates.get(positionToSplit + 1);
                                Range newDiscreteStateRange = new Range(valueToInclude, valueToInclude);
                                Range newState2Range = new Range((valueToInclude + 1), upperBound_state2);
                                newDiscrecteState.setRange(newDiscreteStateRange);
                                newState2.setRange(newState2Range);
                                newDiscrecteState.setName(new NameDescription(newDiscreteStateRange.toString(),
                                        newDiscreteStateRange.toString()));
                                newDiscrecteState.setNumericalValue(newDiscreteStateRange.midPoint());
                                newState2.setName(new NameDescription(newState2Range.toString(),
                                        newState2Range.toString()));
                                newState2.setNumericalValue(newState2Range.midPoint());
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first state that holds value, or -1 if none does. The flag argument
     * is overwritten, so both bounds are always tested inclusively, which matches integer states
     * where a - b includes b.
     */
    protected int getIndexOfStateThatContains(double value, boolean upperBoundIsExclusive) {
        upperBoundIsExclusive = false;
        boolean lowerBoundIsExclusive = false;
        for (int i = 0; i < extendedStates.size(); i++) {
            ExtendedState es = extendedStates.get(i);
            Range r = es.getRange();
            double lowerBound = r.getLowerBound();
            double upperBound = r.getUpperBound();
            if (r.contains(value, lowerBoundIsExclusive, upperBoundIsExclusive))
                return i;
        }
        return -1;
    }

    /**
     * Fills xVals with the midpoint of each marginal's state range, with infinities scaled, and
     * pXs with its probability. Entries follow the order of the marginal data points, not the
     * state order, and both arrays must be at least as long as the marginals.
     */
    protected void fillArraysUsingAbsolutes(double[] xVals, double[] pXs) throws ExtendedBNException {
        try {
            List probDataPoints = getMarginals().getDataPoints();
            DataPoint dp = null;
            for (int i = 0; i < probDataPoints.size(); i++) {
                dp = (DataPoint) probDataPoints.get(i);
                ExtendedState es = getExtendedState(dp.getConnObjectId());
                Range oldRange = MathsHelper.scaleInfinities(es.getRange());
                double lower = oldRange.getLowerBound();
                double upper = oldRange.getUpperBound();
                Range newRange = new Range(lower, upper);
                xVals[i] = newRange.midPoint();
                pXs[i] = dp.getValue();
            }
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
    }

    /**
     * Works like fillArraysUsingAbsolutes but stores each state's scaled range in place of its
     * midpoint.
     */
    protected void fillArraysUsingIntervals(Range[] xIntervals, double[] pXs) throws ExtendedBNException {
        try {
            List probDataPoints = getMarginals().getDataPoints();
            DataPoint dp = null;
            for (int i = 0; i < probDataPoints.size(); i++) {
                dp = (DataPoint) probDataPoints.get(i);
                ExtendedState es = getExtendedState(dp.getConnObjectId());
                Range r = MathsHelper.scaleInfinities(es.getRange());
                double lower = r.getLowerBound();
                double upper = r.getUpperBound();
                Range newRange = new Range(lower, upper);
                xIntervals[i] = newRange;
                pXs[i] = dp.getValue();
            }
        } catch (Exception e) {
            throw new ExtendedBNException(e);
        }
    }

    /**
     * Returns the last state's scaled upper bound minus one, so a last state 40 - 50 gives 49. A
     * range error is logged and gives 0; an empty state list throws IndexOutOfBoundsException,
     * which is not caught.
     */
    public double getLastBound() {
        try {
            ExtendedState es = extendedStates.get(extendedStates.size() - 1);
            return MathsHelper.scaleInfinities(es.getRange()).getUpperBound() - 1;
        } catch (MinervaRangeException e) {
            e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());
            return 0;
        }
    }

    /**
     * A state can be split only if its range holds at least two integers: 5-6 gives true and 5-5
     * gives false.
     */
    public boolean isStateSplitable(int stateindex) {
        ExtendedState es = extendedStates.get(stateindex);
        Range stateRange = es.getRange();
        if (((stateRange.getUpperBound() - stateRange.getLowerBound())) >= 1)
            return true;
        else
            return false;
    }

    /**
     * Splits the state and also updates the core node's NPT sizes.
     */
    public ExtendedState createNewExtendedState(int index) throws ExtendedNodeMethodNotSupportedException,
            ExtendedBNException {
        return createNewExtendedState(index, true);
    }

    /**
     * Splits the state at index into two and fires the added-state event for the new state, which
     * sits at index + 1. If the splitter leaves the state whole, the event reports the existing
     * state. An index outside the list gives an empty list from replaceState, and get(0) then
     * throws IndexOutOfBoundsException.
     */
    public ExtendedState createNewExtendedState(int index, boolean updateCoreNPTSizes)
            throws ExtendedNodeMethodNotSupportedException, ExtendedBNException {
        boolean rememberName = false;
        NameDescription rememberedName = null;
        List statesAdded = this.replaceState(index, 2, updateCoreNPTSizes);
        ExtendedState stateAdded = (ExtendedState) statesAdded.get(0);
        this.extendedNodeEventGenerator.fireExtendedStateAdded(this, stateAdded);
        return stateAdded;
    }

    /**
     * Splits the state at index into numDivisions parts. The first part stays in the original
     * state, which keeps its id; the other parts become new states inserted after it. The core
     * node's states are re-initialised and the conn state indices recalculated. The returned list
     * holds only the new states, or just the original state when the splitter returns one range.
     * An index outside the list returns an empty list with no change, and any other failure is
     * rethrown as ExtendedStateException.
     */
    public List replaceState(int index, int numDivisions, boolean updateCoreNPTSizes) throws ExtendedStateException {
        try {
            List splitStates = new ArrayList();
            if ((index < 0) || (index >= extendedStates.size()))
                return splitStates;

            ExtendedState stateToSplit = this.extendedStates.get(index);
            Range rangeToSplit = stateToSplit.getRange();
            List splitRanges = performSplit(rangeToSplit, numDivisions);
            if (splitRanges.size() == 1) {
                splitStates.add(stateToSplit);
                return splitStates;
            }
            Range r = (Range) splitRanges.get(0);
            stateToSplit.setRange(r);
            setNameOfStateUsingRange(stateToSplit, r);
            // Infinities are scaled before the midpoint so that open-ended pieces still get finite
            // numerical values.
            stateToSplit.setNumericalValue(MathsHelper.scaleInfinities(r).midPoint());
            for (int i = 1; i < splitRanges.size(); i++) {
                r = (Range) splitRanges.get(i);
                // New states get ids 1 to n-1, counted within this split.
                ExtendedState es = new ExtendedState(i, new NameDescription(r.toString(), r.toString()),
                        MathsHelper.scaleInfinities(r).midPoint(), r, true);
                splitStates.add(es);
            }
            addExtendedStates(splitStates, index + 1, true);
            CoreBNNode conn = connBn.getNodeWithAltId(connNodeId);
            // The core node must be re-initialised after the states are added so that its labels
            // and, when asked, its NPT sizes match the longer list. The conn indices are then
            // recalculated to map each state to its new core position.
            connBn.initialiseStates(conn, getExtendedStateShortNames(), updateCoreNPTSizes);
            recalculateConnStateIndices();
            return splitStates;
        } catch (Exception mre) {
            throw new ExtendedStateException(mre);
        }
    }

    /**
     * Returns the lower bounds of the states whose Range reports size() of 0, in state order. The
     * instanceof test holds for this class and any subclass.
     */
    public double[] getDisceteValues() {
        List discreteValues = new ArrayList();
        for (int i = 0; i < extendedStates.size(); i++) {
            ExtendedState contExtendedState = extendedStates.get(i);
            Range range = contExtendedState.getRange();
            if (this instanceof IntegerIntervalEN) {
                if (range.size() == 0)
                    discreteValues.add(new Double(range.getLowerBound()));
            }
        }
        double[] values = new double[discreteValues.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((Double) discreteValues.get(i)).doubleValue();
        }
        return values;
    }
}

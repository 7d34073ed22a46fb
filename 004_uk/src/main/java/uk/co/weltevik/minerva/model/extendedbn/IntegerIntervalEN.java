/*
 * Models a network node whose states are integer intervals such as "0 - 9", held as an ordered
 * list of extended states, each with a range, an id, a name and a numerical midpoint, and mirrored
 * as state labels on a core node found by alternate id. States come from a default label set, from
 * data sets of interval data points, or from another node. They are later reshaped by splitting
 * for single values, bounds or evidence, by widening the outer states to reach new values, and by
 * inserting log-spaced split points. createExtendedStates and replaceState re-initialise the core
 * node's states from the short names after changing the list, which keeps both sides the same
 * length. Several methods read the first or last state directly, so the list must hold at least
 * one state before they are called.
 */
package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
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

public class IntegerIntervalEN extends ContinuousEN {

  /**
   * Display names of the NPT generators offered for this node type. getSupportedFunctionTypes
   * returns this static array itself, so a caller that writes into it changes the list for every
   * instance.
   */
  protected static String[] supportedFunctionTypes = new String[] { Arithmetic.displayName, Binomial.displayName,
      Geometric.displayName, Hypergeometric.displayName, NegativeBinomial.displayName, Exponential.displayName,
      Poisson.displayName, Triangle.displayName, Uniform.displayName, Normal.displayName, TNormal.displayName };

  /**
   * Two label sets in the form "lower - upper"; configureDefaultExtendedStates uses only the
   * first. That method splits each label at its first hyphen, so a label with a negative lower
   * bound would not parse.
   */
  protected static String[][] defaultStateNames = { { "0 - 9", "10 - 19", "20 - 29", "30 - 39", "40 - 50" },
      { "0 - 4", "5 - 9", "10 - 14", "15 - 20" } };

  /**
   * Read together with mergedLower and mergedUpper in the min/max scans of insertStatesForValues
   * and insertBoundsForValues; no method shown here sets it.
   */
  private boolean nodeMerged = false;

  /**
   * -Double.MIN_VALUE is the negative double closest to zero, so this default lower merge limit
   * sits just below 0. It is not the most negative double.
   */
  private double mergedLower = -Double.MIN_VALUE;

  /**
   * Default upper merge limit: the largest finite double.
   */
  private double mergedUpper = Double.MAX_VALUE;

  public IntegerIntervalEN() {
    super();
  }

  @Override
  public String[] getSupportedFunctionTypes() {
    return supportedFunctionTypes;
  }

  /**
   * The core node's alternate id and the core network go to the superclass; later methods find the
   * core node by passing that id to connBn.getNodeWithAltId.
   */
  public IntegerIntervalEN(NameDescription name, String connNodeId, CoreBN connBn) throws ExtendedBNException {
    super(name, connNodeId, connBn);
  }

  public IntegerIntervalEN(NameDescription name, CoreBN connBn) throws ExtendedBNException {
    super(name, connBn);
  }

  /**
   * Returns the shared static table itself, not a copy.
   */
  public static String[][] getDefaultStateNames() {
    return defaultStateNames;
  }

  @Override
  public void configureDefaultExtendedStates() throws ExtendedStateException {
    try {
      CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
      String[] labels = getDefaultStateNames()[0];
      connBn.initialiseStates(node, labels);
      for (int i = 0; i < labels.length; i++) {
        ExtendedState es = new ExtendedState(i, new NameDescription(labels[i], ""), true);
        // Bounds are the trimmed text on either side of the first hyphen, e.g. "10 - 19" gives
        // "10" and "19" and then Range(10, 19).
        String lowerBound = labels[i].substring(0, labels[i].indexOf("-")).trim();
        String upperBound = labels[i].substring(labels[i].indexOf("-") + 1).trim();
        Range r = new Range(Integer.parseInt(lowerBound), Integer.parseInt(upperBound));
        es.setRange(r);
        addExtendedState(es, true);
      }
    } catch (Exception e) {
      throw new ExtendedStateException(e);
    }
  }

  /**
   * Creates a range of labels for the states with the underlying intervals attached, and configures dependent
   * nodes/objects.
   * 
   * @param ds
   *          the interval data points, one for each new state
   */
  @Override
  public List createExtendedStates(DataSet ds) throws ExtendedStateNumberingException, ExtendedStateException {
    // Every state is rebuilt from its data point: both bounds are kept as given, the name uses the
    // bounds truncated to int (or ±Infinity), and the numerical value is the midpoint with
    // infinite bounds scaled. The label and value of the data point are not read, so callers that
    // fill them in have no effect on the result.
    try {
      int numStates = ds.size();
      // A fresh list drops all earlier states, so the ids assigned below restart at 0 and follow
      // order position.
      extendedStates = new ArrayList(numStates);
      CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
      for (int i = 0; i < numStates; i++) {
        IntervalDataPoint idp = (IntervalDataPoint) ds.getDataPointAtOrderPosition(i);
        boolean lowerIsInfinity = false;
        boolean upperIsInfinity = false;
        double lb = idp.getIntervalLowerBound();
        double ub = idp.getIntervalUpperBound();
        if (Double.isInfinite(lb)) lowerIsInfinity = true;
        if (Double.isInfinite(ub)) upperIsInfinity = true;
        String stateNameLower = "";
        if (lowerIsInfinity) stateNameLower = "-Infinity";
        else stateNameLower = (new Integer((int) lb)).toString();
        double newUpperBound = 0D;
        String stateNameUpper = "";
        // Both branches keep ub as the range's upper bound; only the label differs, so e.g. [10,
        // 19.6] is named "10 - 19" but still covers up to 19.6.
        if (upperIsInfinity) {
          newUpperBound = ub;
          stateNameUpper = "+Infinity";
        } else {
          newUpperBound = ub;
          stateNameUpper = (new Integer((int) newUpperBound)).toString();
        }
        Range r = new Range(lb, newUpperBound);
        // Scaling replaces infinite bounds with finite values before taking the midpoint, so an
        // open-ended state still gets a finite numerical value; e.g. [0, 9] gives 4.5.
        double numericalValue = MathsHelper.scaleInfinities(r).midPoint();
        // The two name strings differ only in the spaces around the hyphen: "10 - 19" and "10-19".
        ExtendedState es = new ExtendedState(i, new NameDescription(stateNameLower + " - " + stateNameUpper, stateNameLower
            + "-" + stateNameUpper), numericalValue, r, true);
        addExtendedState(es, true);
      }
      // Runs after every state is added, so the core node gets exactly one label per extended
      // state in the same order.
      connBn.initialiseStates(node, this.getExtendedStateShortNames());
      // Listeners are told only after the core node matches the new states.
      extendedNodeEventGenerator.fireExtendedNodeStatesReplaced(this);
      // Any marginals received before no longer fit the new states, so the flag is cleared.
      this.setInputNodeReceivedMarginals(false);
    } catch (Exception e) {
      throw new ExtendedStateException(e);
    }
    return this.extendedStates;
  }

  /**
   * Makes adjacent states disjoint when any pair overlaps or touches. The first pass only detects:
   * it flags the list when some state's upper bound is at or above the next state's lower bound.
   * The second pass then shifts every state with width above zero, not only the overlapping ones.
   * Example: [0,10],[10,20],[20,30] becomes [0,9],[10,19],[20,29]. An empty list throws on get(0),
   * and that failure is rethrown as MinervaRangeException.
   */
  public void fixIntegerStatesIfInvalid() throws MinervaRangeException {
    try {
      // ensure no states overlap
      int numStates = this.extendedStates.size();
      // These start values are overwritten inside both loops before they are read.
      ExtendedState es = (ExtendedState) extendedStates.get(0);
      ExtendedState nextState = (ExtendedState) extendedStates.get(0);
      Range stateRange = es.getRange();
      Range nextRange = nextState.getRange();
      // Each state renamed below is given its own NameDescription, so no two renamed states share
      // a name object.
      NameDescription nameState = new NameDescription();

      boolean invalidStates = false;
      for (int i = 0; i < numStates - 1; i++) {
        es = (ExtendedState) extendedStates.get(i);
        ExtendedState nextEs = (ExtendedState) extendedStates.get(i + 1);
        stateRange = es.getRange();
        Range nextStateRange = nextEs.getRange();
        // Equality counts as overlap, because integer ranges include both ends: [0,10] and [10,19]
        // share the value 10.
        if (stateRange.getUpperBound() >= nextStateRange.getLowerBound()) invalidStates = true;
      }

      // Lists with no overlap are left untouched, so names and midpoints change only when a repair
      // is needed.
      if (!invalidStates) return;

      for (int i = 0; i < numStates; i++) {
        es = (ExtendedState) extendedStates.get(i);
        stateRange = es.getRange();
        // if last state we need only move the upper bound
        if (i == numStates - 1) {
          // A last state that is open upward keeps its infinite bound.
          if (stateRange.getUpperBound() == Double.POSITIVE_INFINITY) break;
          // A zero-width state such as [5,5] is left as it is, since reducing its upper bound
          // would place it below its lower bound.
          if (stateRange.getUpperBound() > stateRange.getLowerBound()) {
            // move the upper bound and calibrate the numerical value and
            // name
            stateRange.setUpperBound(stateRange.getUpperBound() - 1);
            // The midpoint is taken from the raw bounds here, without scaling infinities.
            es.setNumericalValue((stateRange.getUpperBound() + stateRange.getLowerBound()) / 2);
            nameState = new NameDescription();
            nameState.setLongDescription(es.getRange().toString());
            nameState.setShortDescription(es.getRange().toString());
            es.setName(nameState);
          }
        } else {
          nextState = (ExtendedState) extendedStates.get(i + 1);
          nextRange = nextState.getRange();
          // Only states with width above zero are shifted; a single-value state neither moves its
          // upper bound nor pushes the next state's lower bound.
          if (stateRange.getUpperBound() > stateRange.getLowerBound()) {
            // move the upper bound and calibrate the numerical value and
            // name
            stateRange.setUpperBound(stateRange.getUpperBound() - 1);
            // The next state is made to start just after this one's new upper bound, e.g. [0,9]
            // forces the next lower bound to 10. It is not left where it was.
            nextRange.setLowerBound(stateRange.getUpperBound() + 1);
            es.setNumericalValue((stateRange.getUpperBound() + stateRange.getLowerBound()) / 2);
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
   * Creates an interval data point for the given state, labelled with its integer bounds.
   */
  @Override
  protected DataPoint createDataPointFromExtendedState(ExtendedState es, double value) throws ExtendedBNException {
    // The value and the state id travel with the point, and the point's name comes from the
    // state's short description. The label is then rebuilt from the bounds.
    try {
      Range r = es.getRange();
      double lower = r.getLowerBound();
      double upper = r.getUpperBound();
      // An inverted range is collapsed to its lower bound, which turns it into a single-value
      // point.
      if (upper < lower) upper = lower;
      IntervalDataPoint idp = new IntervalDataPoint(es.getName().getShortDescription(), value, es.getId(), lower, upper);
      // A single-value point is labelled by one integer, e.g. [5,5] gives "5".
      if (idp.getIntervalLowerBound() == idp.getIntervalUpperBound()) idp.setLabel(String.valueOf((int) idp
          .getIntervalLowerBound()));
      else {
        String lowerLabel = String.valueOf((int) idp.getIntervalLowerBound());
        String upperLabel = String.valueOf((int) idp.getIntervalUpperBound());
        // Casting an infinite double to int saturates at the int limits, so infinite bounds are
        // printed as doubles instead: [0, +inf] is labelled "0 - Infinity".
        if (Double.isInfinite(idp.getIntervalLowerBound())) lowerLabel = String.valueOf(idp.getIntervalLowerBound());
        if (Double.isInfinite(idp.getIntervalUpperBound())) upperLabel = String.valueOf(idp.getIntervalUpperBound());
        idp.setLabel(lowerLabel + " - " + upperLabel);
      }
      return idp;
    } catch (Exception e) {
      throw new ExtendedBNException(e);
    }
  }

  @Override
  public void replicateNodeStates(ExtendedNode states2copyNode) throws ExtendedBNException {
    List states = states2copyNode.getExtendedStates();
    DataSet ds = new DataSet();

    for (int j = 0; j < states.size(); j++) {

      ExtendedState exs = (ExtendedState) states.get(j);
      Range r = exs.getRange();
      NameDescription nd = exs.getName();

      IntervalDataPoint dp = new IntervalDataPoint();

      // Label and value are carried over, but createExtendedStates rebuilds names and midpoints
      // from the bounds alone. A state without a range leaves the point's bounds at whatever
      // IntervalDataPoint defaults to.
      if (nd != null) dp.setLabel(nd.getShortDescription());
      dp.setValue(exs.getNumericalValue());
      if (r != null) {
        dp.setIntervalLowerBound(r.getLowerBound());
        dp.setIntervalUpperBound(r.getUpperBound());
      }
      ds.addDataPoint(dp);
    }
    this.createExtendedStates(ds);

    for (int i = 0; i < extendedStates.size(); i++) {
      ExtendedState estate = (ExtendedState) extendedStates.get(i);
      // createExtendedStates numbers states from 0, so the source ids have to be restored
      // afterwards.
      estate.setId(((ExtendedState) states.get(i)).getId());
    }

  }

  @Override
  public void extendedNodeVariableRemoved(ExtendedNodeEvent ene, Variable removedVarible) {
    // Does nothing
  }

  @Override
  public Object getSamplesForState(int index, boolean boundsOnly, int numberOfSamples) throws ExtendedStateException {
    try {
      double[] samples = null;
      ExtendedState es = (ExtendedState) this.getExtendedStates().get(index);

      Range r = MathsHelper.scaleInfinities(es.getRange());
      // A scaled bound beyond the int range saturates at Integer.MIN_VALUE or Integer.MAX_VALUE in
      // this cast, which the two checks below then catch.
      int lower = (int) r.getLowerBound();
      int upper = (int) r.getUpperBound();
      if (lower <= -Integer.MAX_VALUE + 10000) lower = -1000000;
      if (upper >= Integer.MAX_VALUE - 10000) upper = 1000000;
      double currentSample = 0;
      int sizeOfRange = upper - lower;
      if (numberOfSamples >= sizeOfRange) return MathsHelper.getIntsInRangeAsRealValues(lower, upper);
      double intervalSize = (double) sizeOfRange / (double) numberOfSamples;
      // One extra point so that both the lower bound and the last step, which reaches upper, are
      // included.
      numberOfSamples = numberOfSamples + 1;
      samples = new double[numberOfSamples];
      currentSample = lower;
      for (int i = 0; i < numberOfSamples; i++) {
        if (i == 0) samples[i] = currentSample;
        else {
          currentSample = currentSample + intervalSize;
          // Rounding keeps the samples on integers; the clamps stop rounding from stepping outside
          // [lower, upper].
          samples[i] = Math.round(currentSample);
          if (samples[i] < lower) samples[i] = lower;
          if (samples[i] > upper) samples[i] = upper;
        }
      }
      return samples;
    } catch (MinervaRangeException mre) {
      throw new ExtendedStateException(mre);
    }
  }

  /**
   * Creates a data set holding a single interval data point for the state that contains the given value. Values below
   * the first state or at/above the last state map to the first or last state respectively.
   * 
   * @param value
   *          the value to find a state for
   * @param name
   *          the name of the data set
   */
  @Override
  public DataSet createDataSetFromNumericValue(double value, NameDescription name) throws ExtendedBNException {
    try {
      // The name is cloned, so the data set does not share the caller's NameDescription object.
      DataSet ds = new DataSet(((NameDescription) name.clone()), this.id);
      // get lower and upper bounds of the first and last state
      ExtendedState firstState = (ExtendedState) extendedStates.get(0);
      ExtendedState lastState = (ExtendedState) extendedStates.get(extendedStates.size() - 1);
      Range firstRange = MathsHelper.scaleInfinities(firstState.getRange());
      Range lastRange = MathsHelper.scaleInfinities(lastState.getRange());
      Range rangeToUse = null;
      ExtendedState stateToUse = null;

      // The outer checks use scaled bounds, so values beyond a finite or scaled end map to the end
      // state. With states 0-9, 10-19 and 20-29, a value of -4 goes to the first state and 29 or
      // more goes to the last.
      if (value < firstRange.getLowerBound()) {
        stateToUse = firstState;
        rangeToUse = firstRange;
      } else if (value >= lastRange.getUpperBound()) {
        stateToUse = lastState;
        rangeToUse = lastRange;
      } else for (int i = 0; i < extendedStates.size(); i++) {

        ExtendedState es = (ExtendedState) extendedStates.get(i);
        Range r = es.getRange();

        // Both bounds are inclusive here. The value is floored first, as a state a - b covers
        // [a, b+1), so 9.5 between 0 - 9 and 10 - 19 goes to 0 - 9.
        if (r.contains(Math.floor(value), false, false)) {
          stateToUse = es;
          rangeToUse = r;
          break;
        }
      }
      // The point's value is 1.0, and it carries the chosen state's id and its bounds. For the
      // outer states those are the scaled bounds; for a state found in the loop they are the raw
      // ones.
      IntervalDataPoint idp = new IntervalDataPoint(1D, stateToUse.getId(), rangeToUse.getLowerBound(), rangeToUse
          .getUpperBound());
      setNameOfIntervalDataPoint(idp);
      ds.addDataPoint(idp);
      return ds;

    } catch (Exception e) {
      throw new ExtendedBNException(e);
    }
  }

  @Override
  protected List performSplit(Range rangeToSplit, int numDivisions) throws MinervaRangeException {
    return GenericHelper.splitIntegerRange(rangeToSplit, numDivisions, true);
  }

  @Override
  public void setNameOfStateUsingRange(ExtendedState es, Range r) {
    es.setName(new NameDescription(r.toIntString(), r.toIntString()));
  }

  @Override
  public void setNameOfIntervalDataPoint(IntervalDataPoint idp) {
    String label = "";
    int lower = (int) idp.getIntervalLowerBound();
    int upper = (int) idp.getIntervalUpperBound();
    label = lower + " - " + upper;
    idp.setLabel(label);
  }

  @Override
  public DataSet createDataSetForExtendedStates() throws ExtendedStateException, ExtendedBNException {
    try {
      int numStates = extendedStates.size();
      DataSet ds = new DataSet();

      for (int i = 0; i < numStates; i++) {
        ExtendedState es = (ExtendedState) extendedStates.get(i);
        Range stateRange = es.getRange();
        IntervalDataPoint idp = new IntervalDataPoint(es.getNumericalValue(), es.getId(), stateRange.getLowerBound(),
            stateRange.getUpperBound());
        ds.addDataPoint(idp);
      }
      return ds;
    } catch (Exception e) {
      throw new ExtendedStateException(e);
    }
  }

  @Override
  public void createLogStates(double from, double to, boolean updateCoreNPTSizes) throws ExtendedBNException,
      ExtendedStateException, MinervaRangeException {
    List logValues = new ArrayList();
    logValues.add(new Double(0D));
    boolean lowerIsNegative = false;
    boolean upperIsNegative = false;

    double lower = from;
    double upper = to;

    // Clamping only narrows the range given to getContainedLogValues; the far split points stand
    // in for the part beyond ±1e6.
    if (lower <= -1E06) {
      lower = -1E06;
      logValues.add(new Double(-1E+15));
      logValues.add(new Double(-1E+12));
      logValues.add(new Double(-1E+10));
    }

    if (upper >= 1E06) {
      upper = 1E06;
      logValues.add(new Double(+1E+15));
      logValues.add(new Double(+1E+12));
      logValues.add(new Double(+1E+10));
    }

    if (lower < 0D) lowerIsNegative = true;
    if (upper < 0D) upperIsNegative = true;

    double[] logvalues;
    // case 1: both bounds are -ve: we need to adjust the range to make
    // the logs suitable
    if (lowerIsNegative && upperIsNegative) {
      // Both ends negative: the range is mirrored onto positives, e.g. [-500, -20] becomes [20,
      // 500]. Log values are taken there and negated, then lower and upper are swapped back.
      double upperFacade = lower;
      lower = -upper;
      upper = -upperFacade;
      logvalues = MathsHelper.getContainedLogValues(lower, upper);
      for (int i = (logvalues.length - 1); i >= 0; i--) {
        double value = (double) logvalues[i];
        logValues.add(new Double(-value));
      }
      // reverse order again
      upperFacade = lower;
      lower = -upper;
      upper = -upperFacade;
    }

    // When from is above to and only to is negative, none of the three cases applies, and only 0
    // plus any far split points are inserted.
    if (!lowerIsNegative && !upperIsNegative) {
      logvalues = MathsHelper.getContainedLogValues(lower, upper);
      for (int i = 0; i < logvalues.length; i++) {
        double value = (double) logvalues[i];
        logValues.add(new Double(value));
      }
    }

    if (lowerIsNegative && !upperIsNegative) {
      double upperFacade = -lower;
      // Mixed signs: the negative side is handled as (0, -lower) and negated, and the positive
      // side as (0, upper), so split points fall on both sides of 0.
      double[] logvaluesLower = MathsHelper.getContainedLogValues(0D, upperFacade);
      for (int i = (logvaluesLower.length - 1); i >= 0; i--) {
        double value = (double) logvaluesLower[i];
        logValues.add(new Double(-value));
      }
      double[] logvaluesUpper = MathsHelper.getContainedLogValues(0D, upper);
      for (int i = 0; i < logvaluesUpper.length; i++) {
        double value = (double) logvaluesUpper[i];
        logValues.add(new Double(value));
      }
    }

    double[] valuesToInsert = new double[logValues.size()];
    for (int i = 0; i < logValues.size(); i++) {
      valuesToInsert[i] = ((Double) logValues.get(i)).doubleValue();
    }
    // Not discrete, so each split point becomes a plain state boundary and not a single-value
    // state.
    this.insertStatesForValues(valuesToInsert, false, updateCoreNPTSizes, true);
  }

  /**
   * Splits the node for evidence of value in range.
   * 
   * @param userEnteredToleranceRange
   *          the range containing the value to be represented as a single state.
   */
  @Override
  public boolean splitForEvidence(Range userEnteredToleranceRange) throws ExtendedNodeMethodNotSupportedException,
      ExtendedBNException, MinervaRangeException, PropagationException {
    // Rebuilds the node as one to three states around the evidence range, using bounds truncated
    // to int. Evidence [20,30] on a node spanning 0 to 100 gives [0,19], [20,30] and [31,100].
    // Evidence [0,30] gives [0,30] and [31,100], and evidence [20,100] gives [0,19] and [20,100].
    // The method always returns false.
    List extendedStates = this.getExtendedStates();
    int originalRangeLB = (int) ((ExtendedState) extendedStates.get(0)).getRange().getLowerBound();
    // An infinite last upper bound saturates to Integer.MAX_VALUE in this cast, so evidence
    // reaches the top only when its upper bound saturates the same way.
    int originalRangeUB = (int) ((ExtendedState) extendedStates.get(extendedStates.size() - 1)).getRange().getUpperBound();
    int evidenceLower = (int) userEnteredToleranceRange.getLowerBound();
    int evidenceUpper = (int) userEnteredToleranceRange.getUpperBound();
    ExtendedState es = null;
    List extendedStatesNew = new ArrayList();

    try {

      boolean evidenceAtLower = false;
      boolean evidenceAtUpper = false;
      if (evidenceLower == originalRangeLB) evidenceAtLower = true;
      if (evidenceUpper == originalRangeUB) evidenceAtUpper = true;

      // When the evidence spans the whole range, a single state covering that range is made.
      if (!evidenceAtLower || !evidenceAtUpper) {
        if (evidenceAtLower && !evidenceAtUpper) {
          es = ExtendedState.createIntegerIntervalState(evidenceLower, evidenceUpper);
          // These ids are replaced anyway, because createExtendedStates numbers the rebuilt states
          // by position.
          es.setId(0);
          extendedStatesNew.add(es);
          es = ExtendedState.createIntegerIntervalState(evidenceUpper + 1, originalRangeUB);
          es.setId(1);
          extendedStatesNew.add(es);
        } else if (!evidenceAtLower && evidenceAtUpper) {
          es = ExtendedState.createIntegerIntervalState(originalRangeLB, evidenceLower - 1);
          es.setId(0);
          extendedStatesNew.add(es);
          es = ExtendedState.createIntegerIntervalState(evidenceLower, evidenceUpper);
          es.setId(1);
          extendedStatesNew.add(es);
        } else {
          es = ExtendedState.createIntegerIntervalState(originalRangeLB, evidenceLower - 1);
          es.setId(0);
          extendedStatesNew.add(es);
          es = ExtendedState.createIntegerIntervalState(evidenceLower, evidenceUpper);
          es.setId(1);
          extendedStatesNew.add(es);
          es = ExtendedState.createIntegerIntervalState(evidenceUpper + 1, originalRangeUB);
          es.setId(2);
          extendedStatesNew.add(es);
        }
      } else {
        es = ExtendedState.createIntegerIntervalState(originalRangeLB, originalRangeUB);
        es.setId(0);
        extendedStatesNew.add(es);
      }
    } catch (MinervaRangeException e) {
      // A range failure here is passed on, so the node is not rebuilt from a partial state list.
      throw e;
    }

    // Same conversion as in replicateNodeStates: only the bounds survive createExtendedStates,
    // which also resets the core node's states.
    DataSet ds = new DataSet();
    for (int j = 0; j < extendedStatesNew.size(); j++) {
      ExtendedState exs = (ExtendedState) extendedStatesNew.get(j);
      Range r = exs.getRange();
      NameDescription nd = exs.getName();

      IntervalDataPoint dp = new IntervalDataPoint();

      if (nd != null) dp.setLabel(nd.getShortDescription());
      dp.setValue(exs.getNumericalValue());
      if (r != null) {
        dp.setIntervalLowerBound(r.getLowerBound());
        dp.setIntervalUpperBound(r.getUpperBound());
      }
      ds.addDataPoint(dp);
    }
    createExtendedStates(ds);

    return false;
  }

  @Override
  public void extendedStateRangesForValue(double valueToInclude, int percentageBufferSize, boolean insertLogStates,
      boolean updateCoreNPTSizes) throws ExtendedStateException, MinervaRangeException {

    try {
      ExtendedState lowestState = (ExtendedState) extendedStates.get(0);
      ExtendedState highestState = (ExtendedState) extendedStates.get(extendedStates.size() - 1);

      double upper = getLastBound();
      double lower = getFirstBound();

      // getLastBound is the scaled top bound minus 1, so with a last state 40-50 any value up to
      // 49 counts as inside.
      if (((lower <= valueToInclude) && (valueToInclude <= upper))) return;

      if (valueToInclude < lower) {
        double newLower = valueToInclude;
        newLower = MathsHelper.removeRoundingError(newLower);
        Range oldRange = (Range) lowestState.getRange();
        lowestState.setRange(new Range(newLower, oldRange.getUpperBound()));
        String rangeAsString = lowestState.getRange().toString();
        lowestState.setName(new NameDescription(rangeAsString, rangeAsString));
        CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
        node.getStateLabels()[0] = rangeAsString;

        if ((insertLogStates) && (dynamicallyDiscretisable) && (hasObservation)) this.createLogStates(newLower,
            oldRange.getUpperBound(), updateCoreNPTSizes);

      } else if ((valueToInclude > upper)) {
        double newUpper = valueToInclude;
        newUpper = MathsHelper.removeRoundingError(newUpper);
        // This test holds for every instance of this class, so the new upper bound is always one
        // above the value: 55 widens 40-50 to [40,56].
        if (this instanceof IntegerIntervalEN) newUpper = newUpper + 1D;
        Range oldRange = highestState.getRange();
        highestState.setRange(new Range(oldRange.getLowerBound(), newUpper));
        String rangeAsString = highestState.getRange().toString();
        highestState.setName(new NameDescription(rangeAsString, rangeAsString));
        CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
        node.getStateLabels()[node.getStateLabels().length - 1] = rangeAsString;

        if ((insertLogStates) && (dynamicallyDiscretisable) && (hasObservation)) this.createLogStates(oldRange
            .getLowerBound(), newUpper, updateCoreNPTSizes);

      }
    } catch (CoreBNNodeNotFoundException e) {
      throw new ExtendedStateException("Problem occured setting the name on the state at the core level.");
    } catch (ExtendedStateException e1) {
      throw new ExtendedStateException("Problem occured setting the name on the state at the core level.");
    } catch (ExtendedBNException e2) {
      throw new ExtendedStateException("Problem occured setting the name on the state at the core level.");
    } catch (MinervaRangeException e3) {
      throw new ExtendedStateException("Problem occured setting the name on the state at the core level.");
    }
  }

  @Override
  public void insertStatesForValues(double[] valuesToInsert, boolean discreteValueStates, boolean updateCoreNPTSizes, boolean allowExtensionToRange)
      throws MinervaRangeException, ExtendedNodeMethodNotSupportedException, ExtendedBNException {

    if (allowExtensionToRange) {

      double nodesLowerBound = this.getFirstBound();
      double nodesUpperBound = this.getLastBound();

      double lowestValueToInsert = Double.MAX_VALUE;
      double highestValueToInsert = -Double.MAX_VALUE;

      // Choose lowest and highest values form values to insert so we can set the min and max bound on the node
      for (int i = 0; i < valuesToInsert.length; i++) {
        double avalue = valuesToInsert[i];

        if (!Double.isNaN(avalue)) {
          if (avalue < lowestValueToInsert) lowestValueToInsert = avalue;
          if (avalue > highestValueToInsert) highestValueToInsert = avalue;
          if ((avalue < mergedLower && nodeMerged)) continue;
          if (avalue > mergedUpper && nodeMerged) continue;
        }
      }

      boolean nodeRangesExtended = false;

      // Decide on min and max bounded values and if these are outside the range insert log states
      if (lowestValueToInsert < -1E15) lowestValueToInsert = -1E15;
      if (highestValueToInsert > 1E+15) highestValueToInsert = 1E+15;

      // Insert the lowest and highest values and then start inserting true states again
      if (lowestValueToInsert < nodesLowerBound) {
        this.extendedStateRangesForValue(lowestValueToInsert, 10, true, updateCoreNPTSizes);
        this.createLogStates(true);
        nodeRangesExtended = true;
      }
      if (highestValueToInsert > nodesUpperBound) {
        this.extendedStateRangesForValue(highestValueToInsert, 10, true, updateCoreNPTSizes);
        this.createLogStates(true);
        nodeRangesExtended = true;
      }
      if (nodeRangesExtended)
        this.insertStatesForValues(valuesToInsert, discreteValueStates, updateCoreNPTSizes, allowExtensionToRange);
    }

    // RE INSERT STATES THAT NEED TO BE ADDED
    for (int i = 0; i < valuesToInsert.length; i++) {

      int j;
      boolean allowInsertionOfValue = true;
      // Values beyond the int range would saturate in the cast below, so they are not inserted.
      if ((valuesToInsert[i] > 2147483647D) || (valuesToInsert[i] < -2147483647D)) allowInsertionOfValue = false;

      // The cast truncates toward zero: 12.7 is inserted as 12 and -3.2 as -3.
      int valueToInclude = (int) valuesToInsert[i];
      if (Double.isNaN(valueToInclude)) continue;
      // rangesNotToBeSplit comes from the superclass; a value inside any of those ranges is
      // skipped.
      for (j = 0; j < rangesNotToBeSplit.size(); j++) {
        Range rangeNotToSplit = (Range) rangesNotToBeSplit.get(j);
        if (rangeNotToSplit.contains(valueToInclude)) allowInsertionOfValue = false;
      }

      if (allowInsertionOfValue) for (j = 0; j < extendedStates.size(); j++) {

        ExtendedState state = (ExtendedState) extendedStates.get(j);
        Range r = state.getRange();
        double currentLower = r.getLowerBound();
        double currentUpper = r.getUpperBound();
        // Only the first state whose raw range contains the value, with both ends included, is
        // changed.
        if (valueToInclude < currentLower || valueToInclude > currentUpper) continue;
        Range r_nonScaled = r;
        r = MathsHelper.scaleInfinities(r);
        // The value sits on a finite bound of the state. Non-discrete mode has nothing to split
        // there; discrete mode carves out [v, v] unless the state already is [v, v].
        if (((r_nonScaled.getUpperBound() != Double.POSITIVE_INFINITY) && r.getUpperBound() == valueToInclude) ||
            ((r_nonScaled.getLowerBound() != Double.NEGATIVE_INFINITY) && r.getLowerBound() == valueToInclude)) {
          if (discreteValueStates) {
            if (r.getLowerBound() == valueToInclude && r.getUpperBound() == valueToInclude) {
              allowInsertionOfValue = false;
              break;
            }
            Range newR = new Range(valueToInclude, valueToInclude);
            // The state is first split into two by createNewExtendedState without updating core
            // NPT sizes, and the two pieces are then given exact ranges. For [10,19], v = 10 gives
            // [10,10] and [11,19], while v = 19 gives [10,18] and [19,19].
            createNewExtendedState(j, false);
            ExtendedState statej = (ExtendedState) extendedStates.get(j);
            ExtendedState statejplus1 = (ExtendedState) extendedStates.get(j + 1);
            if (r.getLowerBound() == valueToInclude) {
              newR = new Range(valueToInclude, valueToInclude);
              statej.setRange(newR);
              statejplus1.setRange(new Range(valueToInclude + 1, currentUpper));
              Range statejRange = statej.getRange();
              statej.setName(new NameDescription(statejRange.toString(), statejRange.toString()));
              statej.setNumericalValue(statejRange.midPoint());
              Range statejplus1Range = statejplus1.getRange();
              statejplus1.setName(new NameDescription(statejplus1Range.toString(), statejplus1Range.toString()));
              statejplus1.setNumericalValue(statejplus1Range.midPoint());
            } else if (r.getUpperBound() == valueToInclude) {
              statej.setRange(new Range(currentLower, valueToInclude - 1));
              statejplus1.setRange(newR);
              Range statejRange = statej.getRange();
              statej.setName(new NameDescription(statejRange.toString(), statejRange.toString()));
              statej.setNumericalValue(statejRange.midPoint());
              Range statejplus1Range = statejplus1.getRange();
              statejplus1.setName(new NameDescription(statejplus1Range.toString(), statejplus1Range.toString()));
              statejplus1.setNumericalValue(statejplus1Range.midPoint());
            }
          }
          break;
        }

        // Interior value: the state is split in two and the pieces become [lower, v - 1] and [v,
        // upper]. For [10,19], v = 15 gives [10,14] and [15,19].
        replaceState(j, 2, updateCoreNPTSizes);
        ExtendedState state1 = (ExtendedState) extendedStates.get(j);
        double lowerBound = state1.getRange().getLowerBound();
        Range newRange1 = new Range(lowerBound, valueToInclude - 1);
        state1.setRange(newRange1);
        state1.setName(new NameDescription(newRange1.toString(), newRange1.toString()));
        state1.setNumericalValue(newRange1.midPoint());

        ExtendedState state2 = (ExtendedState) extendedStates.get(j + 1);
        double upperBound = state2.getRange().getUpperBound();
        Range newRange2 = new Range(valueToInclude, upperBound);
        state2.setRange(newRange2);
        state2.setName(new NameDescription(newRange2.toString(), newRange2.toString()));
        state2.setNumericalValue(newRange2.midPoint());

        // Discrete mode continues below: unless a part already is [v, v], the second part is split
        // again into [v, v] and [v + 1, upper]. For example, [10,19] with v = 15 ends as [10,14],
        // [15,15] and [16,19].
        if (!discreteValueStates) break;
        boolean discreteValueExists = false;
        double newRange_upperBound = newRange1.getUpperBound();
        if (newRange_upperBound == newRange1.getLowerBound()) if (newRange1.getLowerBound() == valueToInclude) discreteValueExists = true;
        newRange_upperBound = newRange2.getUpperBound();
        if (newRange_upperBound == newRange2.getLowerBound()) if (newRange2.getLowerBound() == valueToInclude) discreteValueExists = true;
        if (discreteValueExists) break;

        // create another two new states
        int positionToSplit = j + 1;
        double upperBound_state2 = newRange2.getUpperBound();
        replaceState(positionToSplit, 2, updateCoreNPTSizes);
        ExtendedState newDiscrecteState = (ExtendedState) extendedStates.get(positionToSplit);
        ExtendedState newState2 = (ExtendedState) extendedStates.get(positionToSplit + 1);
        Range newDiscreteStateRange = new Range(valueToInclude, valueToInclude);
        Range newState2Range = new Range(valueToInclude + 1, upperBound_state2);
        newDiscrecteState.setRange(newDiscreteStateRange);
        newState2.setRange(newState2Range);
        newDiscrecteState.setName(new NameDescription(newDiscreteStateRange.toString(), newDiscreteStateRange.toString()));
        newDiscrecteState.setNumericalValue(newDiscreteStateRange.midPoint());
        newState2.setName(new NameDescription(newState2Range.toString(), newState2Range.toString()));
        newState2.setNumericalValue(newState2Range.midPoint());
        break;
      }
    }
  }

  @Override
  public void insertBoundsForValues(double[] valuesToInsert, boolean discreteValueStates, boolean updateCoreNPTSizes, boolean allowExtensionToRange)
      throws MinervaRangeException, ExtendedNodeMethodNotSupportedException, ExtendedBNException {
    if (allowExtensionToRange) {
      double nodesLowerBound = getFirstBound();
      double nodesUpperBound = getLastBound();

      double lowestValueToInsert = Double.MAX_VALUE;
      double highestValueToInsert = -Double.MAX_VALUE;

      // Choose lowest and highest values form values to insert so we can set the min and max bound on the node
      for (int i = 0; i < valuesToInsert.length; i++) {
        double avalue = valuesToInsert[i];
        // NaN values are skipped before the min/max scan, so they cannot become the lowest or
        // highest value.
        if (Double.isNaN(avalue)) continue;
        if (avalue < lowestValueToInsert) lowestValueToInsert = avalue;
        if (avalue > highestValueToInsert) highestValueToInsert = avalue;
        if ((avalue < mergedLower) && (nodeMerged)) continue;
        if ((avalue > mergedUpper) && (nodeMerged)) continue;
      }

      boolean nodeRangesExtended = false;

      // Decide on min and max bounded values and if these are outside the range insert log states
      if (lowestValueToInsert < -1E15) lowestValueToInsert = -1E15;
      if (highestValueToInsert > 1E15) highestValueToInsert = 1E+15;

      // Insert the lowest and highest values and then start inserting true states again
      if (lowestValueToInsert < nodesLowerBound) {
        extendedStateRangesForValue(lowestValueToInsert, 10, true, updateCoreNPTSizes);
        createLogStates(true);
        nodeRangesExtended = true;
      }
      if (highestValueToInsert > nodesUpperBound) {
        extendedStateRangesForValue(highestValueToInsert, 10, true, updateCoreNPTSizes);
        createLogStates(true);
        nodeRangesExtended = true;
      }
      if (nodeRangesExtended)
        insertBoundsForValues(valuesToInsert, discreteValueStates, updateCoreNPTSizes, allowExtensionToRange);
    }

    // RE INSERT STATES THAT NEED TO BE ADDED
    for (int i = 0; i < valuesToInsert.length; i++) {
      boolean allowInsertionOfValue = true;
      // Values beyond the int range would saturate in the cast, so they are not inserted.
      if ((valuesToInsert[i] > 2147483647D) || (valuesToInsert[i] < -2147483647D)) allowInsertionOfValue = false;

      int valueToInclude = (int) valuesToInsert[i];
      if (Double.isNaN(valueToInclude)) continue;
      // Values inside any range in rangesNotToBeSplit are not inserted.
      for (int j = 0; j < rangesNotToBeSplit.size(); j++) {
        Range rangeNotToSplit = (Range) rangesNotToBeSplit.get(j);
        if (rangeNotToSplit.contains(valueToInclude)) allowInsertionOfValue = false;
      }
      if (allowInsertionOfValue) for (int j = 0; j < extendedStates.size(); j++) {
        ExtendedState state = (ExtendedState) extendedStates.get(j);
        Range r = state.getRange();
        double currentLower = r.getLowerBound();
        double currentUpper = r.getUpperBound();
        // Only the first state whose raw range contains the value, with both ends included, is
        // split.
        if ((valueToInclude < currentLower) || (valueToInclude > currentUpper)) continue;
        Range r_nonScaled = r;
        r = MathsHelper.scaleInfinities(r);
        // Only a state that already is exactly [v, v], with both bounds finite, is skipped.
        if (((r_nonScaled.getUpperBound() != Double.POSITIVE_INFINITY) && r.getUpperBound() == valueToInclude) &&
            ((r_nonScaled.getLowerBound() != Double.NEGATIVE_INFINITY) && r.getLowerBound() == valueToInclude)) break;
        // The state is split into two pieces, and both ranges are then rewritten below.
        replaceState(j, 2, updateCoreNPTSizes);
        ExtendedState state1 = (ExtendedState) extendedStates.get(j);
        double lowerBound = state1.getRange().getLowerBound();
        Range newRange1 = null;

        // When v is the state's own lower bound, the first part becomes [v, v] and does not go
        // empty. Otherwise v ends the first part, except in discrete mode or at the state's upper
        // bound, where the first part ends at v - 1 and v goes to its own single-value state.
        if ((lowerBound != valueToInclude) && (discreteValueStates || currentUpper == valueToInclude))
          newRange1 = new Range(lowerBound, valueToInclude - 1);
        else newRange1 = new Range(lowerBound, valueToInclude);

        state1.setRange(newRange1);
        state1.setName(new NameDescription(newRange1.toString(), newRange1.toString()));
        state1.setNumericalValue(newRange1.midPoint());

        ExtendedState state2 = (ExtendedState) extendedStates.get(j + 1);
        double upperBound = state2.getRange().getUpperBound();
        Range newRange2 = null;

        // When v is the upper bound, the second part becomes [v, v]. Otherwise it starts at v + 1,
        // and in discrete mode the step below adds [v, v] between the parts.
        if (upperBound != valueToInclude)
          newRange2 = new Range(valueToInclude + 1, upperBound);
        else newRange2 = new Range(upperBound, valueToInclude);

        state2.setRange(newRange2);
        state2.setName(new NameDescription(newRange2.toString(), newRange2.toString()));
        state2.setNumericalValue(newRange2.midPoint());

        if (!discreteValueStates) break;
        boolean discreteValueExists = false;
        double newRange_upperBound = newRange1.getUpperBound();
        if (newRange_upperBound == newRange1.getLowerBound()) if (newRange1.getLowerBound() == valueToInclude) discreteValueExists = true;
        newRange_upperBound = newRange2.getUpperBound();
        if (newRange_upperBound == newRange2.getLowerBound()) if (newRange2.getLowerBound() == valueToInclude) discreteValueExists = true;
        if (discreteValueExists) break;

        // create another two new states
        int positionToSplit = j + 1;
        // The second part ends at the original upper bound, so the extra split yields [v, v] and
        // [v + 1, upper].
        double upperBound_state2 = newRange2.getUpperBound();
        replaceState(positionToSplit, 2, updateCoreNPTSizes);
        ExtendedState newDiscrecteState = (ExtendedState) extendedStates.get(positionToSplit);
        ExtendedState newState2 = (ExtendedState) extendedStates.get(positionToSplit + 1);
        Range newDiscreteStateRange = new Range(valueToInclude, valueToInclude);
        Range newState2Range = new Range(valueToInclude + 1, upperBound_state2);
        newDiscrecteState.setRange(newDiscreteStateRange);
        newState2.setRange(newState2Range);
        newDiscrecteState.setName(new NameDescription(newDiscreteStateRange.toString(), newDiscreteStateRange.toString()));
        newDiscrecteState.setNumericalValue(newDiscreteStateRange.midPoint());
        newState2.setName(new NameDescription(newState2Range.toString(), newState2Range.toString()));
        newState2.setNumericalValue(newState2Range.midPoint());
        break;
      }
    }
  }

  // Both bounds are always searched inclusively, whatever the caller asks for
  @Override
  protected int getIndexOfStateThatContains(double value, boolean upperBoundIsExclusive) {
    // Scans states in list order with raw, unscaled ranges and returns the first index that holds
    // the value. When the value lies in a gap or beyond every state, it returns -1.
    upperBoundIsExclusive = false;
    boolean lowerBoundIsExclusive = false;
    for (int i = 0; i < extendedStates.size(); i++) {
      ExtendedState es = (ExtendedState) extendedStates.get(i);
      Range r = es.getRange();
      if (r.contains(value, lowerBoundIsExclusive, upperBoundIsExclusive)) return i;
    }
    return -1;
  }

  /**
   * Iterates through the marginals and fills the arrays with values for each state. Values for xs are the midpoints of
   * the state ranges, with infinite bounds scaled.
   * 
   * @param xVals
   *          receives the midpoint of each state
   * @param pXs
   *          receives the probability of each state
   */
  @Override
  protected void fillArraysUsingAbsolutes(double[] xVals, double[] pXs) throws ExtendedBNException {
    try {
      // Entry i of both arrays follows marginal data point i, and each point finds its state
      // through its connObjectId. The arrays must be at least as long as the marginals list. A
      // state [0,9] yields x = 4.5.
      List probDataPoints = this.getMarginals().getDataPoints();
      for (int i = 0; i < probDataPoints.size(); i++) {
        DataPoint dp = (DataPoint) probDataPoints.get(i);
        ExtendedState es = this.getExtendedState(dp.getConnObjectId());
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
   * Iterates through the marginals and fills the arrays with values for each state. Values for xs are the state ranges,
   * with infinite bounds scaled.
   * 
   * @param xIntervals
   *          receives the range of each state
   * @param pXs
   *          receives the probability of each state
   */
  @Override
  protected void fillArraysUsingIntervals(Range[] xIntervals, double[] pXs) throws ExtendedBNException {
    try {
      // Each entry is a new Range built from the scaled bounds, so the array does not hold the
      // states' own range objects. A lookup or range failure is rethrown as an
      // ExtendedBNException.
      List probDataPoints = this.getMarginals().getDataPoints();
      for (int i = 0; i < probDataPoints.size(); i++) {
        DataPoint dp = (DataPoint) probDataPoints.get(i);
        ExtendedState es = this.getExtendedState(dp.getConnObjectId());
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

  @Override
  public double getLastBound() {
    try {
      ExtendedState es = (ExtendedState) extendedStates.get(extendedStates.size() - 1);
      return MathsHelper.scaleInfinities(es.getRange()).getUpperBound() - 1D;
    } catch (MinervaRangeException e) {
      e.printStackTrace();
    }
    return 0D;
  }

  @Override
  public boolean isStateSplitable(int stateindex) {
    ExtendedState es = (ExtendedState) extendedStates.get(stateindex);
    Range stateRange = es.getRange();
    if ((stateRange.getUpperBound() - stateRange.getLowerBound()) > 0.0D) return true;
    return false;
  }

  @Override
  public ExtendedState createNewExtendedState(int index) throws ExtendedNodeMethodNotSupportedException,
      ExtendedBNException {
    return createNewExtendedState(index, true);
  }

  @Override
  public ExtendedState createNewExtendedState(int index, boolean updateCoreNPTSizes) throws ExtendedNodeMethodNotSupportedException,
      ExtendedBNException {

    boolean rememberName = false;
    NameDescription rememberedName = null;
    List statesAdded = replaceState(index, 2, updateCoreNPTSizes);
    ExtendedState stateAdded = (ExtendedState) statesAdded.get(0);
    extendedNodeEventGenerator.fireExtendedStateAdded(this, stateAdded);

    return stateAdded;
  }

  /**
   * Overriden to use an int split for integer states. Please note that the names are currently formed based on the range.
   * Name maniuplation may be required
   */
  @Override
  public List replaceState(int index, int numDivisions, boolean updateCoreNPTSizes) throws ExtendedStateException {
    try {
      List splitStates = new ArrayList();
      if (index < 0 || index >= extendedStates.size()) return splitStates;
      ExtendedState stateToSplit = (ExtendedState) extendedStates.get(index);
      Range rangeToSplit = stateToSplit.getRange();
      List splitRanges = performSplit(rangeToSplit, numDivisions);
      if (splitRanges.size() == 1) {
        splitStates.add(stateToSplit);
        return splitStates;
      }
      Range r = (Range) splitRanges.get(0);
      stateToSplit.setRange(r);
      setNameOfStateUsingRange(stateToSplit, r);
      stateToSplit.setNumericalValue(MathsHelper.scaleInfinities(r).midPoint());
      for (int i = 1; i < splitRanges.size(); i++) {
        r = (Range) splitRanges.get(i);
        // New states get the loop index as their id, i.e. 1 up to the number of pieces minus 1.
        ExtendedState es = new ExtendedState(i, new NameDescription(r.toString(), r.toString()), MathsHelper
            .scaleInfinities(r).midPoint(), r, true);
        splitStates.add(es);
      }
      addExtendedStates(splitStates, index + 1, true);
      CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
      connBn.initialiseStates(node, this.getExtendedStateShortNames(), updateCoreNPTSizes);
      recalculateConnStateIndices();
      return splitStates;
    } catch (Exception mre) {
      throw new ExtendedStateException(mre);
    }
  }

  @Override
  public double[] getDisceteValues() {
    List discreteValues = new ArrayList();
    for (int i = 0; i < extendedStates.size(); i++) {
      ExtendedState contExtendedState = (ExtendedState) extendedStates.get(i);
      Range range = contExtendedState.getRange();
      if ((this instanceof IntegerIntervalEN) && (range.size() == 0)) discreteValues.add(new Double(range.getLowerBound()));
    }
    double[] values = new double[discreteValues.size()];

    for (int i = 0; i < values.length; i++) {
      values[i] = ((Double) discreteValues.get(i)).doubleValue();
    }
    return values;
  }

}

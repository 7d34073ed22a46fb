/*
 * Represents a numeric node whose states are contiguous intervals, or zero-width point values,
 * held in the inherited extendedStates list in ascending order. It keeps that list in shape by
 * splitting, merging, truncating and rebuilding states, and by inserting interval bounds or point
 * states at given values. It also builds data sets from the states, draws sample values across
 * them, and holds the settings for repeated refinement: an entropy-error history, stop flags,
 * ranges that must not be split and values that must be split. The split and insert paths
 * reinitialise the connected core node's states from the new state names and then recalculate the
 * state indices. Value insertion on one node is serialised by a lazily created reentrant lock.
 */
package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.scenario.ObservationNotFoundException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Range;

public abstract class ContinuousEN extends NumericalEN {
	
	/**
	 * Shared by every node: the number of samples drawn per state by the getSamplesForState
	 * overloads that take no count. It starts at 3 and is volatile, so a value set on one thread
	 * is seen by the others.
	 */
	private static volatile int sampleSize = 3;
	/**
	 * The set of functions supported. 
	 * The array is sorted in the static initialiser.
	 */
	protected static final String[] supportedFunctionTypes = {"Arithmetic", "Beta", "BetaPert", "Cauchy",
		"ChiSquared", "Exponential", "ExtremeValue", "Gamma", "Logistic", "LogNormal", "Normal",
		"Pareto", "Student", "TNormal", "Triangle", "Uniform", "Weibull", 
		"Laplace", "GEV", "GeneralisedPareto", "TimeSeries", "SeriesForecast", "SeriesState", "SeriesChangeTime", "ARForecast",
		"MultivariateNormal", "MvnMean", "MvnSd", "MvnCorrelation", "MvnPredict",
		"FactorModel", "NormalMixture",
		"MultiResponse", "MultiResponseValue",
		"Regression", "RegressionCoefficient"};
	/**
	 * The set of functions supported when compound sum functions are enabled.
	 * The array is sorted in the static initialiser.
	 */
	protected static final String[] supportedFunctionTypesWithCompoundSum = {"Arithmetic", "Beta", "BetaPert", "Cauchy",
		"ChiSquared", "Exponential", "ExtremeValue", "Gamma", "Logistic", "LogNormal", "Normal",
		"Pareto", "Student", "TNormal", "Triangle", "Uniform", "Weibull", 
	"nFold", "CompoundSum", "pointAvailability",
	"Laplace", "GEV", "GeneralisedPareto", "TimeSeries", "SeriesForecast", "SeriesState", "SeriesChangeTime", "ARForecast",
	"MultivariateNormal", "MvnMean", "MvnSd", "MvnCorrelation", "MvnPredict",
	"FactorModel", "NormalMixture",
	"MultiResponse", "MultiResponseValue",
	"Regression", "RegressionCoefficient"};
	
	/**
	 * A single flag behind both the simulation-node and dynamic-discretisation accessors. It is
	 * written out as the first extra field by constructExtraFieldString and read back first by
	 * processExtraFields.
	 */
	protected boolean dynamicallyDiscretisable = false;
	/**
	 * Rolling history of the last ten summed entropy errors, oldest at index 0 and newest at index
	 * 9. addEntropyErrorValue shifts it, and initialiseEntropyError replaces it with ten positive
	 * infinities.
	 */
	protected double[] sumEntropyErrors = new double[10];
	/**
	 * A negative value means no threshold has been set. It is persisted as the second extra field,
	 * and on load it is only read back when the stored version is at least 1.6.
	 */
	protected double entropyConvergenceThreshold = -1.0d;
	protected double entropyTarget = -1.0d;
	
	/**
	 * Raw list of Range objects. Both insertion methods refuse any value that falls inside one of
	 * them, and truncateStates widens its cutoffs to the outer bound of a protected range.
	 */
	List rangesNotToBeSplit = new ArrayList();
	/**
	 * Filled only through addMustSplitValue, which drops non-finite values and values within a
	 * small relative tolerance of one already held.
	 */
	List<Double> mustSplitValues = new ArrayList<Double>();
	protected boolean continueToDynamicallyDiscretise = true;
	protected boolean continueToDynamicallyDiscretiseAbsoluteStop = false;
	protected boolean uniformJustSet = false;
	public double sumEntropyError = 0.0d;
	private boolean singleSplit = false; 
	private boolean nodeMerged = false;
	public double averageVariance = 1.0d;
	private boolean decelerate = false;
	
	
	/**
	 * The node's one pair of percentile settings: index 0 is the lower percentile and index 1 the
	 * upper. The constructors fill it with 25 and 75, and the scenario setters overwrite both
	 * entries in place.
	 */
	private ArrayList<Double> percentiles = new ArrayList();
	public double[] tempMarginals = null;
	
	/**
	 * checkStateHasZeroMarginalValue reads element 1 of this list as a double array of marginals,
	 * aligned index for index with the current states.
	 */
	public List entropyMarginalsList = new ArrayList();
	
	public boolean restartDDdone = false;

	public double lowerBoundFromExpression = 0.0d;
	public double upperBoundFromExpression = 0.0d;
	
	public HashMap childExpectationsMaximaMap = new HashMap();
	
	 public ArrayList expectationsMaxima = new ArrayList();
	 
	 public boolean nodeZeroBounded = false;
	 public boolean nodeBounded = false;
	 		 
		
	/**
	 * Scratch list of candidate values for insertStatesForValuesImpl, which fills, clears and
	 * refills it on every call.
	 */
	List insertedList;
	/**
	 * Every value that has been inserted as a point state. In discrete mode a value already here
	 * is filtered out, so repeating an insertion does nothing.
	 */
	public List insertedPointList;
	/**
	 * Every value that has been inserted as an interval bound. In bound mode a value already here
	 * is filtered out. It is kept apart from the point list, so a value used as a bound can still
	 * become a point state later.
	 */
	public List insertedBoundsList;
	/**
	 * In discrete mode a value found in this list is not queued for insertion.
	 */
	public List mergedPointList;
	public volatile boolean ddBoundsComputedThisIteration = false;
	
	// Overlapping-insertion diagnostics, enabled with -Dagena.dd.insrace=true.
	public static final boolean INSRACE_DETECT =
			Boolean.getBoolean("weltevik.dd.insrace");
	/**
	 * Number of insertStatesForValues calls inside their body on this node at once. It is only
	 * changed when INSRACE_DETECT is set. Because it is final and transient, it stays a
	 * per-instance counter that starts at zero.
	 */
	public final transient AtomicInteger __insInFlight =
			new AtomicInteger(0);
	/**
	 * Static, so overlap reports from all nodes share one running number.
	 */
	public static final AtomicInteger __insRaceCount =
			new AtomicInteger(0);

	// Per-node lock serialising insertStatesForValues; transient, so it is created lazily.
	private transient ReentrantLock insertStatesLock;
	/**
	 * The dd arrays are transient and so are left out of Java serialisation.
	 */
	transient public double[][] ddNptMatrix = null;
	transient public Object[] ddParentKeys = null;
	transient public double[] ddChildBounds = null;
	transient public double[][][] ddSampleParams = null;
	transient public double[][][] ddParentSampleValues = null;
	transient public double[] ddBounds = null;

	/**
	 * setPriorBoundsOnNode fills these two fields from the bounds taken from the expression.
	 */
	public double priorLowerBound = 0.0;
	public double priorUpperBound = 0.0;

	static{
		 // Both arrays are sorted in place once, when the class loads. String order is
		 // case-sensitive, so "nFold" and "pointAvailability" sort after every capitalised name.
		 Arrays.sort(supportedFunctionTypes);
		 Arrays.sort(supportedFunctionTypesWithCompoundSum);
	}


	 
	/**
	 * All three constructors do the same set-up: they append the default 25 and 75 percentiles and
	 * create empty insertion-tracking lists. Any new constructor needs the same steps, or the
	 * percentile setters and the insertion code will fail on empty or null lists.
	 */
	public ContinuousEN() {
		super();
		percentiles.add(new Double(25.0d));
		percentiles.add(new Double(75.0d));
		
		
		insertedList = new ArrayList();
		insertedPointList = new ArrayList();
		insertedBoundsList = new ArrayList();
		mergedPointList = new ArrayList();
	}
	
	public ContinuousEN(NameDescription name, CoreBN connBn) throws ExtendedBNException {
		super(name, connBn);
		percentiles.add(new Double(25.0d));
		percentiles.add(new Double(75.0d));
		
		insertedList = new ArrayList();
		insertedPointList = new ArrayList();
		insertedBoundsList = new ArrayList();
		mergedPointList = new ArrayList();
	}
	
	public ContinuousEN(NameDescription name, String connNodeId, CoreBN connBn) throws ExtendedBNException {
		super(name, connNodeId, connBn);
		percentiles.add(new Double(25.0d));
		percentiles.add(new Double(75.0d));
		
		insertedList = new ArrayList();
		insertedPointList = new ArrayList();
		insertedBoundsList = new ArrayList();
		mergedPointList = new ArrayList();
	}
	
	/**
	 * This method will convert a simulation ExtendedNode to a non-simulation extended node, and create  
	 * states for this node from the given data set. Nothing is done if the scenario holds an
	 * observation for the node.
         * @param en  
	 * @param ds
	 * @param ebn
	 * @param scenario
	 * @throws ExtendedStateNumberingException
	 * @throws ExtendedStateException
	 */
	public static void ConvertToNonSimulation(ContinuousEN en, DataSet ds, ExtendedBN ebn, Scenario scenario) throws ExtendedStateNumberingException, ExtendedStateException{
		// The scenario check needs both the network and the scenario. getObservation returning
		// normally means an observation exists, so abort stays true and the node is left as it is.
		// Only ObservationNotFoundException clears abort. With either argument null, the
		// conversion always goes ahead.
		if(ebn!=null && scenario!=null){
			boolean abort=true;
			try {
				scenario.getObservation(ebn.getId(), en.getId());
			} catch (ObservationNotFoundException e) {
				abort=false;
			}
			if(abort)
				return;
			
		}
		// The old states are cleared before createExtendedStates, so the data set alone defines
		// the new states. The flag is dropped before the rebuild, which fires the
		// attribute-changed event first.
		en.getExtendedStates().clear();
		en.setSimulationNode(false);
		en.createExtendedStates(ds);
	}
	
	
	/**
	 * Passes no network and no scenario, so the observation check is skipped and the node is
	 * always converted.
	 */
	public static void ConvertToNonSimulation(ContinuousEN en, DataSet ds) throws ExtendedStateNumberingException, ExtendedStateException{
		ConvertToNonSimulation(en, ds, null,null);
	}
	
	
	/**
	 * Sets only the simulation flag through setSimulationNode, which also fires the
	 * attribute-changed event. The states are not changed.
	 */
	public static void convertToSimulation(ContinuousEN en, boolean removeUnnecessaryStates){
		en.setSimulationNode(true);
			
	}
	
	public static int getSampleSize() { return sampleSize; }
	
	public boolean getNodeMerged() { return nodeMerged; }
	
	public void setNodeMerged(boolean merged) { nodeMerged = merged; }
	
	public static void setSampleSize(int sampleSize) { ContinuousEN.sampleSize = sampleSize; }
	
	/**
	 * Simulation and dynamic discretisation are the same flag, so this and
	 * isDynamicallyDiscretisable always agree.
	 */
	public boolean isSimulationNode() { return dynamicallyDiscretisable; }
	
	public void setSimulationNode(boolean simulationNode) { setDynamicallyDiscretisable(simulationNode); }
	
	public boolean isDynamicallyDiscretisable() { return dynamicallyDiscretisable; }
	
	/**
	 * Every change fires attribute-changed event 3 to listeners, even when the value is unchanged.
	 */
	public void setDynamicallyDiscretisable(boolean dynamicallyDiscretisable) { this.dynamicallyDiscretisable = dynamicallyDiscretisable; 
	extendedNodeEventGenerator.fireExtendedNodeAttributeChanged(this, 3);}
	
	

	
	/**
	 * Each field is prefixed with "~". With the defaults the result is "~false~-1.0", and
	 * processExtraFields reads the tokens back in the same order.
	 */
	protected String constructExtraFieldString() {
		StringBuffer sb = new StringBuffer();
		sb.append("~").append(dynamicallyDiscretisable);
		sb.append("~").append(entropyConvergenceThreshold);
		return sb.toString();
	}
	
	/**
	 * The tokenizer must be positioned at the dynamic-discretisation token. When the stored
	 * version is below 1.6, or no token is left, the threshold keeps its current value.
	 */
	protected void processExtraFields(StringTokenizer extraFields, double localVersion) {
		if(extraFields != null && extraFields.hasMoreTokens()) {
			// Boolean of a string is true only for "true", ignoring case, so any other token turns
			// the flag off. The assignment goes straight to the field, so no attribute-changed
			// event is fired on load.
			dynamicallyDiscretisable = (new Boolean(extraFields.nextToken())).booleanValue();
			if(localVersion >= 1.6 && extraFields.hasMoreTokens())
				entropyConvergenceThreshold = Double.parseDouble(extraFields.nextToken());
		}
	}
	
	public double[] getEntropyErrors() {
		return sumEntropyErrors;
	}

	/**
	 * Set error to positive infinite and reset errors in array.
	 * 
	 */
	public void initialiseEntropyError(){
		// Resets the node for a fresh discretisation run: error set to infinity, refinement
		// allowed again, and the uniform, single-split and merged markers cleared.
		sumEntropyError = Double.POSITIVE_INFINITY;
		continueToDynamicallyDiscretise = true;
		uniformJustSet = false;
		singleSplit = false;
		nodeMerged = false;
		// A new array is allocated rather than the old one overwritten. Any array handed out
		// earlier by getEntropyErrors keeps its old values.
		sumEntropyErrors = new double[10];
		sumEntropyErrors[0] = sumEntropyError;
		sumEntropyErrors[1] = sumEntropyErrors[0];
		sumEntropyErrors[2] = sumEntropyErrors[1];
		sumEntropyErrors[3] = sumEntropyErrors[2];
		sumEntropyErrors[4] = sumEntropyErrors[3];
		sumEntropyErrors[5] = sumEntropyErrors[4];
		sumEntropyErrors[6] = sumEntropyErrors[5];
		sumEntropyErrors[7] = sumEntropyErrors[6];
		sumEntropyErrors[8] = sumEntropyErrors[7];
		sumEntropyErrors[9] = sumEntropyErrors[8];
	}

	public double getEntropyError() {
		return sumEntropyError;
	}
	/**
	 * Only an array of exactly ten entries is accepted. The caller's array is stored by reference,
	 * so later writes to it show up in this node's history.
	 */
	public void setDdRelativeSumWidthEntropyErrors(double[] currentSumEntropyError) throws ExtendedBNException {
		if (currentSumEntropyError.length != 10) {
			throw new ExtendedBNException("An attempt to set the relative sum Width entropy error has " + 
					"failed because the correct, number of errors is not supplied.");
		}
		sumEntropyErrors = currentSumEntropyError;

	}
	/**
	 * Add an entropy error to the ten element list of errors.
	 * 
	 * The existing errors are shifted down by one and the new value is
	 * stored in element 9, the most recent value.
	 */
	public void addEntropyErrorValue(double sumEntropyErrorValue) {
		// Drops the oldest entry and appends the new one. For example, [a,b,...,j] with value x
		// becomes [b,c,...,j,x].
		sumEntropyErrors[0] = sumEntropyErrors[1];
		sumEntropyErrors[1] = sumEntropyErrors[2];
		sumEntropyErrors[2] = sumEntropyErrors[3];
		sumEntropyErrors[3] = sumEntropyErrors[4];
		sumEntropyErrors[4] = sumEntropyErrors[5];
		sumEntropyErrors[5] = sumEntropyErrors[6];
		sumEntropyErrors[6] = sumEntropyErrors[7];
		sumEntropyErrors[7] = sumEntropyErrors[8];
		sumEntropyErrors[8] = sumEntropyErrors[9];
		sumEntropyErrors[9] = sumEntropyErrorValue;
	}
	
	public boolean isContinueToDynamicallyDiscretise(){
		return continueToDynamicallyDiscretise;
	}
	
	public void setContinueToDynamicallyDiscretise(boolean continueToDynamicallyDiscretise){
		this.continueToDynamicallyDiscretise = continueToDynamicallyDiscretise;

	}
	
	public void setContinueToDynamicallyDiscretiseAbsoluteStop(boolean continueToDynamicallyDiscretiseAbsoluteStopIn){
		this.continueToDynamicallyDiscretiseAbsoluteStop = continueToDynamicallyDiscretiseAbsoluteStopIn;

	}
	
	public boolean getContinueToDynamicallyDiscretiseAbsoluteStop(){
		return continueToDynamicallyDiscretiseAbsoluteStop;
	}

	public void setDecelerate(boolean decelerate) {
		this.decelerate = decelerate;
	}
	
	public boolean getdecelerate() {
		return this.decelerate;
	}
	
	public void addRangeNotToBeSplit(Range doNotSplit){
		rangesNotToBeSplit.add(doNotSplit);
	}

	public List getRangesNotToBeSplit(){
		return rangesNotToBeSplit;
	}
	
	public void resetRangesNotToBeSplitList() {
		this.rangesNotToBeSplit = new ArrayList();
	}
	/**
	 * Ignores NaN and infinite values. The duplicate tolerance is relative: 1e-12 times the larger
	 * of 1 and |v|. So for v = 1e6 anything within 1e-6 is rejected, and for v = 0.5 only values
	 * within 1e-12 are.
	 */
	public void addMustSplitValue(double v) {
		if (Double.isNaN(v) || Double.isInfinite(v))
			return;

		// normalise -0.0 to 0.0
		if (v == (double)0)
			v = (double)0;

		// Avoid exact/near-duplicates accumulating as bound-points.
		for (int i = 0; i < mustSplitValues.size(); i++) {
			double ex = mustSplitValues.get(i).doubleValue();
			if (ex == v || Math.abs(ex - v) <= 1e-12 * Math.max(1.0d, Math.abs(v))) {
				return; // near-duplicate of an existing bound-point -> suppress
			}
		}
		mustSplitValues.add(new Double(v));
	}
	public List<Double> getMustSplitValues(){
		return mustSplitValues;
	}
	public void resetMustSplitValues() {
		this.mustSplitValues = new ArrayList<Double>();
	}
	
	
	/**
	 * Builds a one-point data set with value 1.0 on the state that holds the value. Values below
	 * the first state's lower bound go to the first state, and values at or above the last state's
	 * upper bound go to the last, using bounds with infinities scaled. If no state matches, the
	 * data set is returned empty.
	 */
	public DataSet createDataSetFromNumericValue(double value, NameDescription name) throws ExtendedBNException{
			try {
				DataSet dataSet = new DataSet((NameDescription)name.clone(), id);
				
				
				ExtendedState firstState = extendedStates.get(0);
				ExtendedState lastState = extendedStates.get(extendedStates.size()-1);
				
				Range firstRange = MathsHelper.scaleInfinities(firstState.getRange());
				Range lastRange = MathsHelper.scaleInfinities(lastState.getRange());
				
				if(value < firstRange.getLowerBound()){
					dataSet.addDataPoint(new DataPoint(firstRange.toString(), 1.0d, firstState.getId()));
				}else if(value >= lastRange.getUpperBound()){
					dataSet.addDataPoint(new DataPoint(lastRange.toString(), 1.0d, lastState.getId()));
				}else{
					for(int i=0; i<extendedStates.size(); i++){
						ExtendedState es=extendedStates.get(i);
						int currentId = es.getId();
						Range currentRange = MathsHelper.scaleInfinities(es.getRange());
						// The flags for point-valued neighbours go to Range.contains, so a bound
						// shared with a point state is judged the same way here as in the
						// insertion and lookup methods. The first state found wins.
						boolean[] discreteNeighbours = areNeighboringStatesDisceteValues(i);
						if(currentRange.contains(value, discreteNeighbours[0], discreteNeighbours[1])){
							dataSet.addDataPoint(new DataPoint(currentRange.toString(), 1.0d, currentId));
							break;
						}
					}
				}
				return dataSet;
			} catch (Exception e) {
				throw new ExtendedBNException(e);
			}
		}	

	@Override
	public String getTargetValueAsString(){
		// With no target the text is empty, not "0.0".
		if(targetValuePresent){
			return String.valueOf(targetValue);
		}
		return "";
	}


	@Override
	public void setTargetValueFromString(String text){

		try {
			double value = Double.parseDouble(text);
			Range rangeOfNode = getTargetValueRange(false);
			double lower = rangeOfNode.getLowerBound();
			double upper = rangeOfNode.getUpperBound();
			if (value < lower)
				targetValue = lower;
			else if (value > upper)
				targetValue = upper;
			else
				targetValue = value;
			targetValuePresent=true;
		} catch (Exception e) {
			targetValue = 0.0d;
			targetValuePresent = false;
		} // catch

	}
	@Override
	public Range getTargetValueRange(boolean scaledInfinities) throws ExtendedBNException{
		try {
			ExtendedState firstState = this.extendedStates.get(0);
			ExtendedState lastState = this.extendedStates.get(this.extendedStates.size()-1);
			Range firststateRange = firstState.getRange();
			if (scaledInfinities)
				 firststateRange = MathsHelper.scaleInfinities(firststateRange);
			Range laststateRange = lastState.getRange();
			if (scaledInfinities)
				laststateRange = MathsHelper.scaleInfinities(laststateRange);
			double start = firststateRange.getLowerBound();
			double end = laststateRange.getUpperBound();
			return new Range(start, end);
		} catch (Exception e) {
			throw new ExtendedBNException(e);
		}

	}
	@Override
	public double getScaledTargetValue() throws ExtendedBNException{
		try {
			double scaledTarget = 0.0d;
			DataSet ds = createEmptyDataSet();
			List dataPoints = ds.getDataPoints();
			for(int i=0; i<dataPoints.size(); i++){
				IntervalDataPoint idp = (IntervalDataPoint)dataPoints.get(i);
				scaledTarget = (double)i;
				double lb = idp.getIntervalLowerBound();
				double ub = idp.getIntervalUpperBound();
				if(targetValue>=lb && targetValue < ub){
					double dividend = targetValue - lb;
					double ratio = (dividend)/(ub-lb);
					scaledTarget = i+ratio;
					break;
				}
			}
			return scaledTarget;
		} catch (Exception e) {
			throw new ExtendedBNException(e);
		}		
	}

	/**
	 * Gets the index of the state with a non-zero marginal value whose range midpoint
	 * is closest to the numerical value of the state at indexOfES.
	 * @param indexOfES
	 * @param marginals
	 * @return the state index, or -1 if no state has a non-zero marginal value
	 * @throws MinervaRangeException 
	 */
	protected int getClosestMedianStateIndex(int indexOfES, DataSet marginals) throws MinervaRangeException{
		// The marginal data points must line up index for index with extendedStates. States with a
		// zero marginal are skipped, and because the comparison is strict, a tie keeps the earlier
		// state.
		ExtendedState es =extendedStates.get(indexOfES);
		double esNumericValue = es.getNumericalValue();
		int closestStateIndex =-1;
		double diff=Double.MAX_VALUE;
		List dps = marginals.getDataPoints();
		for(int i=0; i<dps.size(); i++){
			DataPoint dp = (DataPoint)dps.get(i);
			
			ExtendedState state = extendedStates.get(i);
			if(dp.getValue() != (double)0){
				Range r = MathsHelper.scaleInfinities(state.getRange());
				double median = (r.getUpperBound()+r.getLowerBound())/2.0d;
				double tdiff=0.0d;
				
				// The two branches together give the absolute distance between the midpoint and
				// the state's numerical value.
				if(median <= esNumericValue){
					tdiff = esNumericValue-median;
				}else if(median > esNumericValue){
					tdiff = median - esNumericValue;
				}
				if(tdiff<diff){
					diff = tdiff;
					closestStateIndex = i;
				}
			}
		}
		
		return closestStateIndex;
		
	}

	/**
	 * The result is an IntervalDataPoint carrying the state's unscaled bounds, so truncateStates
	 * can cast it back.
	 */
	protected DataPoint createDataPointFromExtendedState(ExtendedState es, double value)throws ExtendedBNException{
		try {
			Range r = es.getRange();
			return new IntervalDataPoint(es.getName().getShortDescription(), value, es.getId(), r.getLowerBound(), r.getUpperBound());
		} catch (Exception e) {
			throw new ExtendedBNException(e);
		}
	}
	/**
	 * One zero-valued interval point per state, in state order, with unscaled bounds and a label
	 * such as "0.0 - 10.0". getScaledTargetValue walks these bounds.
	 */
	protected DataSet createEmptyDataSet() throws ExtendedBNException{
		DataSet ds = new DataSet(this.getName(), this.getId());
		try {
			for(int i=0; i<getExtendedStates().size();i++){
				ExtendedState state =(ExtendedState)this.getExtendedStates().get(i);
				Range r = state.getRange();
				IntervalDataPoint idp = new IntervalDataPoint(0.0d, state.getId(),r.getLowerBound(), r.getUpperBound());
				this.setNameOfIntervalDataPoint(idp);
				ds.addDataPoint(idp);
			}
			return ds;
		} catch (Exception e) {
			throw new ExtendedBNException(e);
		}
	}

	public void cloneTypeSpecific(ExtendedNode oldEXN) throws ExtendedBNException{
		ContinuousEN cexn = (ContinuousEN)oldEXN;
		this.setDynamicallyDiscretisable(cexn.isDynamicallyDiscretisable());
		this.setDdRelativeSumWidthEntropyErrors(this.getEntropyErrors().clone());
		this.setContinueToDynamicallyDiscretise(cexn.isContinueToDynamicallyDiscretise());
	}
	
	/**
	 * The copy gets the same flag, which also fires its attribute-changed event. When the flag is
	 * on, it gets a fresh ten-zero error history and this node's continue flag; when it is off,
	 * those fields keep the copy's defaults.
	 */
	public ExtendedNode copy(Class type) throws ExtendedBNException {
		ExtendedNode en = super.copy(type);
		if(en instanceof ContinuousEN){
			ContinuousEN cen = (ContinuousEN)en;
			cen.setDynamicallyDiscretisable(dynamicallyDiscretisable);
			if (dynamicallyDiscretisable) {
				double[] sumEntropyErrors = new double[10];
				cen.setDdRelativeSumWidthEntropyErrors(sumEntropyErrors);
				cen.setContinueToDynamicallyDiscretise(continueToDynamicallyDiscretise);
			}

		}
		
		return en;
	}
		
	
	
	/**
	 * Sets a uniform function over the node's range as the current node function.
	 */
	public void setUniform(){
		// Function mode 1 is the mode in which checkExpressionToDetectComplexFunction reads
		// getCurrentNodeFunction. The bounds come from getFirstBound and getLastBound, so infinite
		// outer bounds go in as their scaled finite values. The uniformJustSet flag stays set
		// until setUniformJustSet or initialiseEntropyError clears it.
		this.setFunctionMode(1);
		String lower = String.valueOf(this.getFirstBound());
		String upper = String.valueOf(this.getLastBound());
		List currentParams = new ArrayList();
		currentParams.add(lower);
		currentParams.add(upper);
		setCurrentNodeFunction(new ExtendedNodeFunction("Uniform", currentParams, 1));
		this.uniformJustSet = true;
	}
	
	public boolean isUniformJustSet(){
		return this.uniformJustSet;
	}
	
	public void setUniformJustSet(boolean uniformJustSet){
		this.uniformJustSet = uniformJustSet;
	}
	
	
	/**
	 * Merges the states from the start index to the end index (inclusive) into a single state
	 * ranging from the lower bound of the start state to the upper bound of the end state.
	 * If all states are merged, the one remaining state is given the merged range.
         * @param startIndex
         * @param endIndex
	 * @return the new extended state
	 * @throws ExtendedNodeMethodNotSupportedException
	 * @throws ExtendedBNException
	 * @throws MinervaRangeException
	 */
	public ExtendedState mergeExtendedStates(int startIndex, int endIndex) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException, MinervaRangeException {
		return this.mergeExtendedStates(startIndex,endIndex,true);
	}
	/**
	 * Merges the states from the start index to the end index (inclusive) into a single state
	 * ranging from the lower bound of the start state to the upper bound of the end state.
	 * If all states are merged, the one remaining state is given the merged range.
         * @param startIndex
         * @param endIndex
         * @param resizeCoreNPTs
	 * @return the new extended state
	 * @throws ExtendedNodeMethodNotSupportedException
	 * @throws ExtendedBNException
	 * @throws MinervaRangeException
	 */
	public ExtendedState mergeExtendedStates(int startIndex, int endIndex, boolean resizeCoreNPTs) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException, MinervaRangeException {
		
		// Both bounds are read before anything is removed, because removal shifts the indices.
		double lowerBound = extendedStates.get(startIndex).getRange().getLowerBound();
		double upperBound = extendedStates.get(endIndex).getRange().getUpperBound();
		
		boolean justRenameLastState = false;
		
		int numberOfStatesToRemove = endIndex + 1 - startIndex;
		
		// When the span covers every state, one fewer state is removed, so the last state in the
		// span survives and is renamed. For example, merging 0..3 of four states removes three and
		// widens the survivor to [lb0, ub3].
		if (numberOfStatesToRemove == extendedStates.size()) {
			justRenameLastState = true;
			numberOfStatesToRemove--;
		}
		
		// Ids are collected first and removed by id, because removing by index while the list
		// shrinks would skip states.
		int[] extendedStatesToRemoveIds = new int[numberOfStatesToRemove];
		int counter = 0;
		int indexToRemove = startIndex;

		while (counter < numberOfStatesToRemove) {
			extendedStatesToRemoveIds[counter++] = extendedStates.get(indexToRemove).getId();
			indexToRemove++;
		} // while
		
		// remove the extended states to be merged
		for (int i = 0; i < extendedStatesToRemoveIds.length; i++)
			removeExtendedState(extendedStatesToRemoveIds[i]);
		
		Range newStateRange = new Range(lowerBound, upperBound);
		
		ExtendedState newState = null;
		
		if (justRenameLastState) {
			// just rename the remaining state
			ExtendedState lastState = extendedStates.get(0);
			lastState.setRange(newStateRange);
			lastState.setNumericalValue(newStateRange.midPoint());
			lastState.setName(new NameDescription(newStateRange.toString(), newStateRange.toString()));
			newState =lastState;
		}else {
			// add a new extended state into the start index
			newState = insertExtendedState(startIndex,newStateRange,resizeCoreNPTs);
		}

		return newState;
	}
	
	
	// Debugging method: prints the states and their bounds
	public void listStates(){
			
			// Prints each state's index, id and raw bounds to the logger's output stream, then a
			// blank line.
			int numberStates = extendedStates.size();
			for (int i=0; i<numberStates; i++) {
				ExtendedState state = extendedStates.get(i);
				double LowerBound = state.getRange().getLowerBound();
				double UpperBound = state.getRange().getUpperBound();
				Logger.out().println("i " + i + " state id " + state.getId() + " [" + LowerBound + " , " + UpperBound + "]");
			}
			Logger.out().println("\n");
	}
	
	public boolean checkStateHasZeroMarginalValue(ExtendedState estate) throws ExtendedBNException {
		boolean zeroValue = false;
		// Only checked for a merged node that is not a RankedEN. The state is matched by exact
		// bounds, not by index, against the marginals in element 1 of entropyMarginalsList. No
		// match, or a non-zero marginal, gives false.
		if (nodeMerged && !(this instanceof RankedEN)) {
			double[] marginals = (double[])entropyMarginalsList.get(1);
			
			Range r = estate.getRange();
			double lowerBound = r.getLowerBound();
			double upperBound = r.getUpperBound();
			for (int i=0; i<marginals.length; i++) {
				ExtendedState state = extendedStates.get(i);
				Range stateRange = state.getRange();
				double stateLowerBound = stateRange.getLowerBound();
				double stateUpperBound = stateRange.getUpperBound();
				if (stateLowerBound == lowerBound && stateUpperBound == upperBound && marginals[i]==0.0d) {
					zeroValue = true;
					break;
				} // if
			} // for
		} // if
		
		return zeroValue;
	}
	/**
	 * Insert a new state into the extended node at index idx.  
         * @param idx
         * @param r
	 * @return  The newly inserted state.
	 * @throws ExtendedNodeMethodNotSupportedException 
         * @throws ExtendedBNException 
	 */
	public ExtendedState insertExtendedState(int idx, Range r) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException {
		return insertExtendedState(idx,r,true);
	}
	 /**
         * Insert a new state into the extended node at index idx.
         * @param idx
         * @param r
         * @param resizeCoreNPTs
         * @return  The newly inserted state.
         * @throws ExtendedNodeMethodNotSupportedException
         * @throws ExtendedBNException
         */
        public ExtendedState insertExtendedState(int idx, Range r, boolean resizeCoreNPTs) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException {
		try {
			// The numerical value is the midpoint of the range with infinities scaled, so a state
			// such as (-inf, 0] still gets a finite value.
			double numericalValue = MathsHelper.scaleInfinities(r).midPoint();
			ExtendedState es = new ExtendedState(idx, new NameDescription(r.toString(), r.toString()), numericalValue, r, true);
			addExtendedState(es, true, idx);
			// The order matters: the extended state is added first, then the core node's states
			// are rebuilt from the updated short names, and only then are the connected state
			// indices recalculated against the rebuilt node.
			CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
			this.connBn.initialiseStates(node, getExtendedStateShortNames(), resizeCoreNPTs);
			this.recalculateConnStateIndices();
			return es;
		} catch (CoreBNException e) {
			throw new ExtendedBNException(e);
		} catch (MinervaRangeException e) {
			throw new ExtendedBNException(e);
		}
	}
	
	/**
	 * Splits the node into three states; one for the specified evidence range, and two for the ranges 
	 * on either side of the evidence range. The value returned is always false.
	 * @param userEnteredToleranceRange
	 * @return
	 * @throws ExtendedNodeMethodNotSupportedException
	 * @throws ExtendedBNException
	 * @throws MinervaRangeException
	 * @throws PropagationException 
	 */
	public boolean splitForEvidence(Range userEnteredToleranceRange) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException, MinervaRangeException, PropagationException {
		
		// The new states are [nodeLB, evLB], [evLB, evUB] and [evUB, nodeUB]. For a node spanning
		// [0,100] with evidence [40,60] that gives [0,40], [40,60] and [60,100]. The local list
		// hides the field of the same name.
		List extendedStates = getExtendedStates();
		double originalRangeLB = ((ExtendedState)extendedStates.get(0)).getRange().getLowerBound();
		double originalRangeUB = ((ExtendedState)extendedStates.get(extendedStates.size() - 1)).getRange().getUpperBound();
		
		ExtendedState es = null;
		List extendedStatesNew = new ArrayList();
		try {
			// first state
			es = ExtendedState.createContinuousIntervalState(originalRangeLB, userEnteredToleranceRange.getLowerBound());
			es.setId(0);
			extendedStatesNew.add(es);
			// second state
			es = ExtendedState.createContinuousIntervalState(userEnteredToleranceRange.getLowerBound(), userEnteredToleranceRange.getUpperBound());
			es.setId(1);
			extendedStatesNew.add(es);
			// third state
			es = ExtendedState.createContinuousIntervalState(userEnteredToleranceRange.getUpperBound(), originalRangeUB);
			es.setId(2);
			extendedStatesNew.add(es);
		} catch (MinervaRangeException e) {
			throw e;
		}
		
		// create a dataset from the extended states and reconstruct the node with this dataset	
		DataSet ds = new DataSet();
		for(int j=0; j<extendedStatesNew.size(); j++){
			ExtendedState exs =(ExtendedState)extendedStatesNew.get(j);
			Range r = exs.getRange();
			NameDescription nd = exs.getName();
			// Each data point carries the state's label, numerical value and bounds, which is all
			// createExtendedStates needs to rebuild the three states.
			IntervalDataPoint dp = new IntervalDataPoint();
			if(nd!=null){
				dp.setLabel(nd.getShortDescription());
			}
			dp.setValue(exs.getNumericalValue());
			if(r!=null){
				dp.setIntervalLowerBound(r.getLowerBound());
				dp.setIntervalUpperBound(r.getUpperBound());
			}
			ds.addDataPoint(dp);
		}
		createExtendedStates(ds);
		
		return false;
	}


	public ExtendedState createNewExtendedState(int index) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException {
		return this.createNewExtendedState(index, true);
	}

        /**
         * Splits the state in two through replaceState and reports the first state of the result
         * as added. If the state cannot be split, replaceState returns the original state, and the
         * event is fired for that one. An out-of-range index leaves the list empty, so get(0)
         * throws.
         */
        public ExtendedState createNewExtendedState(int index, boolean updateCoreNPTSizes) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException {
		boolean rememberName = false;
		NameDescription rememberedName = null;
		
		List statesAdded = this.replaceState(index, 2, updateCoreNPTSizes);

		ExtendedState stateAdded = (ExtendedState) statesAdded.get(0);
		extendedNodeEventGenerator.fireExtendedStateAdded(this, stateAdded);
		
		return stateAdded;
	}
		
	/**
	 * Create a DataSet using the extended states to get the
	 * values, state ids, upper and lower bounds.
         * @return
         * @throws ExtendedStateException
         * @throws ExtendedBNException
	 */
	public DataSet createDataSetForExtendedStates() throws ExtendedStateException, ExtendedBNException {
		// Unlike createEmptyDataSet, each point carries the state's numerical value rather than
		// zero, and no label is set.
		try {
			int numStates = extendedStates.size();
			DataSet ds = new DataSet();
			for (int i=0; i < numStates; i++) {
				ExtendedState es = extendedStates.get(i);
				Range stateRange = es.getRange();
				IntervalDataPoint idp = new IntervalDataPoint(es.getNumericalValue(), es.getId(), stateRange.getLowerBound(), stateRange.getUpperBound());
				ds.addDataPoint(idp);
			}
			return ds;
		} catch (Exception e) {
			throw new ExtendedStateException(e);
		}
	}
	
	/**
	 * Replace the states at the index by numDivisions number of states. 
	 * If the states cannot be split (for example is a single numerical
	 * value) the index state is returned.
         * @param index
         * @param numDivisions
	 * @return  A list of ExtendedState objects.  This will be the newly added
	 *          states or the original state if no new states have been added.
	 * @throws ExtendedStateException 
	 */
	public List replaceState(int index, int numDivisions) throws ExtendedStateException {
		return replaceState(index, numDivisions, true);
	}
	
	/**
	 * Replace the states at the index by numDivisions number of states. 
	 * If the states cannot be split (for example is a single numerical
	 * value) the index state is returned.
         * @param index
         * @param numDivisions
         * @param updateCoreNPTSizes
	 * @return  A list of ExtendedState objects.  This will be the newly added
	 *          states or the original state if no new states have been added.
	 * @throws ExtendedStateException 
	 */
	public List replaceState(int index, int numDivisions, boolean updateCoreNPTSizes) throws ExtendedStateException {
		try {
			List splitStates = new ArrayList();
			// Locking on the connected network serialises state replacement against other code
			// that locks the same network object.
			synchronized(connBn) {
				// An out-of-range index gives an empty list, not an exception.
				if(index<0 || index>=extendedStates.size()){
					return splitStates;
				}
				
				ExtendedState stateToSplit = extendedStates.get(index);
				Range rangeToSplit = stateToSplit.getRange();
				
				List splitRanges = this.performSplit(rangeToSplit, numDivisions);
				
				// A single returned range means the range could not be divided, so the unchanged
				// state is returned as the only element and the core node is left alone.
				if(splitRanges.size() == 1){
					splitStates.add(stateToSplit);
					return splitStates;
				}
				
				
				// The existing state shrinks to the first sub-range and keeps its id. New states
				// are made for the remaining sub-ranges and inserted straight after it, at index +
				// 1, so the order of intervals is kept.
				Range r = (Range)splitRanges.get(0);
				stateToSplit.setRange(r);
				setNameOfStateUsingRange(stateToSplit, r);
				stateToSplit.setNumericalValue(MathsHelper.scaleInfinities(r).midPoint());
				
				for(int i=1; i<splitRanges.size(); i++){
					r = (Range)splitRanges.get(i);
					// The id passed here is the sub-range's position in the split list.
					ExtendedState es = new ExtendedState(i, new NameDescription(r.toString(), r.toString()), MathsHelper.scaleInfinities(r).midPoint(), r, true);
					splitStates.add(es);
				}
				
				this.addExtendedStates(splitStates, index + 1, true);
				CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
				this.connBn.initialiseStates(node, getExtendedStateShortNames(), updateCoreNPTSizes);
				this.recalculateConnStateIndices();
			}
			
			
			return splitStates;
		} catch (Exception mre) {
			throw new ExtendedStateException(mre);
		}
	}
	
	public void setNameOfStateUsingRange(ExtendedState es, Range r) {
		es.setName(new NameDescription(r.toString(), r.toString()));
	}
	
	
	/**
	 * Obtains the split range values using GenericHelper.splitRange.
	 * Subclasses can change the split method by overriding only this method.
         * @param rangeToSplit
         * @param numDivisions
	 * @return Range objects representing the split ranges
	 */
	protected List performSplit(Range rangeToSplit, int numDivisions) throws MinervaRangeException {
		// Subclasses change the split method by overriding this method.
		return GenericHelper.splitRange(rangeToSplit, numDivisions, false);
	}
	
	  public String[] getSupportedFunctionTypes() {
		  // Model.COMPOUND_SUM_FUNCTION picks the list that also holds nFold, CompoundSum and
		  // pointAvailability.
		  return (Model.COMPOUND_SUM_FUNCTION) ? supportedFunctionTypesWithCompoundSum : supportedFunctionTypes;
	  }
	  
	  /** Marks entry of an insertion on this node; if another insertion is already
	   *  in flight, logs the overlap with the current stack trace. */
	  protected void __insEnter(String where) {
		  // A count above 1 means another insertion is already inside this node. Because the
		  // insertion lock is reentrant, that includes a nested call on the same thread as well as
		  // another thread. Up to 18 stack frames of the current thread are printed.
		  int n = __insInFlight.incrementAndGet();
		  if (n > 1) {
			  int c = __insRaceCount.incrementAndGet();
			  Thread t = Thread.currentThread();
			  // The name lookup is wrapped so that printing diagnostics can never throw into the
			  // insertion.
			  String nm; try { nm = (getName()==null?"?":getName().getShortDescription()); } catch (Throwable x) { nm = "?"; }
			  System.err.println("[INSRACE] #" + c + " overlap=" + n
					  + " node='" + nm + "' id=" + this.getId()
					  + " where=" + where
					  + " thread=" + t.getName());
			  StackTraceElement[] st = t.getStackTrace();
			  for (int i = 0; i < st.length && i < 18; i++)
				  System.err.println("[INSRACE]     at " + st[i]);
		  }
	  }
	  /**
	   * Must pair with __insEnter; insertStatesForValues calls it in a finally block so the
	   * counter returns to zero even when the insertion throws.
	   */
	  protected void __insExit() {
		  __insInFlight.decrementAndGet();
	  }

	  /** Lazily creates the per-node insertion lock (the field is transient). */
	  protected synchronized ReentrantLock getInsertStatesLock() {
		  if (insertStatesLock == null) insertStatesLock = new ReentrantLock();
		  return insertStatesLock;
	  }

	  /**
	   * The lock is taken before the diagnostic counter is raised and released in the outer
	   * finally, so an exception from the implementation still releases it.
	   */
	  public void insertStatesForValues( double [] valuesToInsert, boolean discreteValueStates, boolean updateCoreNPTSizes, boolean allowExtensionToRange ) throws MinervaRangeException, ExtendedNodeMethodNotSupportedException, ExtendedBNException
          {
		  // Only one insertion runs on a node at a time; the lock is reentrant, so nested
		  // calls from the same thread do not deadlock.
		  getInsertStatesLock().lock();
		  try {
			  if (INSRACE_DETECT) __insEnter("insertStatesForValues:ContinuousEN");
			  try {
				  insertStatesForValuesImpl(valuesToInsert, discreteValueStates, updateCoreNPTSizes, allowExtensionToRange);
			  } finally {
				  if (INSRACE_DETECT) __insExit();
			  }
		  } finally {
			  getInsertStatesLock().unlock();
		  }
	  }
	   /**
	    * Runs in three stages. First the values are normalised and queued in insertedList. Then
	    * values already recorded in the point or bound history for this mode are dropped. Finally
	    * each remaining value splits the state that contains it, and in discrete mode a zero-width
	    * point state is added as well. The lock is taken only by insertStatesForValues, not here.
	    */
	   public void insertStatesForValuesImpl( double [] valuesToInsert, boolean discreteValueStates, boolean updateCoreNPTSizes, boolean allowExtensionToRange ) throws MinervaRangeException, ExtendedNodeMethodNotSupportedException, ExtendedBNException
          {
		   
		   // sort a copy so that the caller's array remains unaltered
		   if( valuesToInsert != null && 
				   valuesToInsert.length > 1 ) {
			   
			   valuesToInsert = valuesToInsert.clone();
			   Arrays.sort( valuesToInsert );
		   }
		  
	
			for (int i = 0; i < valuesToInsert.length; i++) {
				
				 // normalise -0.0 to 0.0
				 if (valuesToInsert[i] == -0.0)
					 valuesToInsert[i] = 0.0;
				 valuesToInsert[i] = MathsHelper.removeRoundingError(valuesToInsert[i]);
				
				   // In discrete mode a value already queued, already inserted as a point, or
				   // found in mergedPointList is skipped. In bound mode every value is queued, and
				   // repeats are dropped by the later filter.
				   if( discreteValueStates ) {
					   if( ! insertedList.contains( valuesToInsert[i] ) && ! insertedPointList.contains( valuesToInsert[i] ) && ! mergedPointList.contains( valuesToInsert[i] ) )
						   insertedList.add( valuesToInsert[i] );
				   } else
					   insertedList.add( valuesToInsert[i] );
			}
			
			// Takes a snapshot of the queue, since insertedList is cleared and reused for the
			// filtered values below.
			double[] valuesToInsert2 = new double[insertedList.size()];
			double maxValueInserted = Double.NEGATIVE_INFINITY;
			double minValueInserted = Double.POSITIVE_INFINITY;
			
			for (int i = 0; i < insertedList.size(); i++) {
				valuesToInsert2[i] = ((Double) insertedList.get(i)).doubleValue();
				 
				
				if (valuesToInsert2[i] > maxValueInserted)
					maxValueInserted = valuesToInsert2[i];
				
				if (valuesToInsert2[i] < minValueInserted)
					minValueInserted = valuesToInsert2[i];
			} // for
			 if (allowExtensionToRange) {
				double nodesLowerBound = this.getFirstBound();
				double nodesUpperBound = this.getLastBound();

				if (Double.isInfinite(nodesLowerBound))
					nodesLowerBound = extendedStates.get(1).getRange().getUpperBound();

				if (Double.isInfinite(nodesUpperBound))
					nodesUpperBound = extendedStates.get(extendedStates.size()-1).getRange().getLowerBound();
				
				double lowestValueToInsert = Double.MAX_VALUE;
				double highestValueToInsert = -Double.MAX_VALUE;

				for (int i = 0; i < insertedList.size(); i++) {
					double avalue = ((Double) insertedList.get(i)).doubleValue();
					if (!Double.isNaN(avalue)) {
						if (avalue < lowestValueToInsert)
							lowestValueToInsert = avalue;
						if (avalue > highestValueToInsert)
							highestValueToInsert = avalue;
					} // if
				} // for
				
				if (lowestValueToInsert < -1e15)
					lowestValueToInsert = -1e15;
				if (highestValueToInsert > 1e15)
					highestValueToInsert = 1e15;
			} // if allowExtensionToRange
			
			// keep only the values not already inserted as points or bounds
			insertedList.clear();
			for (int i = 0; i < valuesToInsert2.length; i++) {
				if (discreteValueStates) {
					if (!insertedPointList.contains(valuesToInsert2[i])) {
						insertedList.add(valuesToInsert2[i]);
						insertedPointList.add(valuesToInsert2[i]);
					}
				} else if (!insertedBoundsList.contains(valuesToInsert2[i])) {
					insertedList.add(valuesToInsert2[i]);
					insertedBoundsList.add(valuesToInsert2[i]);
				}
			}
			if (insertedList.isEmpty())
				return;
				
			double[] valuesToInsertFiltered = new double[insertedList.size()];
			for (int i = 0; i < insertedList.size(); i++)
				valuesToInsertFiltered[i] = ((Double) insertedList.get(i)).doubleValue();
			
			// Absolute tolerance handed to MathsHelper.eq when comparing a value with existing
			// state bounds.
			double DELTA = 1e-8;
				 for( int i = 0 ; i < valuesToInsertFiltered.length ; i++ )
		         {
					 double valueToInclude = MathsHelper.removeRoundingError(valuesToInsertFiltered[i]);
					 if( Double.isNaN(valueToInclude))
							 continue;

					// check the ranges not to be split do not contain the value
					boolean allowInsertionOfValue = true;
					// The whole list is scanned, and any protected range holding the value blocks
					// its insertion.
					for (int j = 0; j < rangesNotToBeSplit.size(); j++) {
						Range rangeNotToSplit = (Range) rangesNotToBeSplit.get(j);
						if (rangeNotToSplit.contains(valueToInclude))
							allowInsertionOfValue = false;
					} // for
					if( discreteValueStates )
					{
						// a discrete state for this value already exists
						for( int j = 0 ; j < extendedStates.size() ; j++ )
						{
							ExtendedState state = extendedStates.get( j );
							Range r = state.getRange();
							double lower = MathsHelper.removeRoundingError(r.getLowerBound());
							double upper = MathsHelper.removeRoundingError(r.getUpperBound());
							if( MathsHelper.eq( lower, upper, DELTA ) && MathsHelper.eq( lower, valueToInclude, DELTA )  )
							{
								allowInsertionOfValue = false;
							}

						}
					}


					if(allowInsertionOfValue){
						// Only the first state that contains the value is changed; every branch
						// below ends the scan.
						for (int j = 0; j < this.extendedStates.size(); j++) {
							ExtendedState state = extendedStates.get(j);
							Range r = state.getRange();
							boolean[] discreteNeighbours = areNeighboringStatesDisceteValues(j);
							boolean excludeUpperBound = discreteNeighbours[1];
							if (r.contains(valueToInclude, discreteNeighbours[0], excludeUpperBound)) {
								Range r_nonScaled = r;
								r = MathsHelper.scaleInfinities(r);
								double lower = MathsHelper.removeRoundingError(r.getLowerBound());
								double upper = MathsHelper.removeRoundingError(r.getUpperBound());
								
								// the value matches a finite bound of the state
								if (( (r_nonScaled.getUpperBound() != Double.POSITIVE_INFINITY) && (MathsHelper.eq(upper, valueToInclude, DELTA) ))
									|| ( (r_nonScaled.getLowerBound() != Double.NEGATIVE_INFINITY) && (MathsHelper.eq(lower, valueToInclude, DELTA) ) ) )
									{
									if( discreteValueStates ) {
										if( r.getUpperBound() == r.getLowerBound() )
										{
											allowInsertionOfValue = false;
											break;
										}
										// split off a discrete state holding the value next to the existing range
										Range newR = new Range(valueToInclude, valueToInclude);
										// createNewExtendedState splits the state in two. Both
										// halves are then overwritten, so the split only adds a
										// slot. Its false argument means this path does not resize
										// the core NPTs, whatever updateCoreNPTSizes says.
										createNewExtendedState(j, false);
										
										ExtendedState statej = extendedStates.get( j );
										ExtendedState statejplus1 = extendedStates.get( j + 1 );
										
										// For state [0,10] the value 0 gives [0,0] followed by
										// [0,10], and the value 10 gives [0,10] followed by
										// [10,10]. The interval keeps its scaled bounds.
										if( r.getLowerBound() == valueToInclude )
										{
											statej.setRange( newR );
											statejplus1.setRange( new Range( lower, upper ) );
											
										}
										else {
										
											statej.setRange( new Range( lower, upper ) );
											statejplus1.setRange( newR );
											
										}
										Range statejRange = statej.getRange();
										statej.setName( new NameDescription( statejRange.toString(), statejRange.toString() ) );
										statej.setNumericalValue( statejRange.midPoint() );
										Range statejplus1Range = statejplus1.getRange();
										statejplus1.setName( new NameDescription( statejplus1Range.toString(), statejplus1Range.toString() ) );
										statejplus1.setNumericalValue( statejplus1Range.midPoint() );
									}
									break;
								}
									
								// split the state into the part below the value and the part above it
								replaceState(j, 2, updateCoreNPTSizes);
								ExtendedState state1 = extendedStates.get(j);
								double lowerBound = state1.getRange().getLowerBound();
								Range newRange1 = new Range(lowerBound, valueToInclude);
								state1.setRange(newRange1);
								state1.setName(new NameDescription(newRange1.toString(), newRange1
										.toString()));
								state1.setNumericalValue(newRange1.midPoint());

								// One state left means replaceState could not split, so there is
								// no second state to adjust.
								if (extendedStates.size() == 1)
									return;

								ExtendedState state2 = extendedStates.get(j + 1);
								double upperBound = state2.getRange().getUpperBound();
								Range newRange2 = new Range(valueToInclude, upperBound);
								state2.setRange(newRange2);
								state2.setName(new NameDescription(newRange2.toString(), newRange2
										.toString()));
								state2.setNumericalValue(newRange2.midPoint());
								
								// In discrete mode the upper piece is split again, so the value
								// becomes its own point state. [0,3] and [3,10] become [0,3],
								// [3,3] and [3,10]. The check first makes sure neither piece is
								// already that point.
								if( discreteValueStates ){
									
									// check the discrete value is not already there
									boolean discreteValueExists = false;
									double newRange_upperBound = newRange1.getUpperBound();
									if( newRange_upperBound == newRange1.getLowerBound() && newRange1.getLowerBound() == valueToInclude)
									{
										discreteValueExists = true;
									}
									
									newRange_upperBound = newRange2.getUpperBound();
									if( MathsHelper.eq( newRange_upperBound, newRange2.getLowerBound(), DELTA) && MathsHelper.eq( newRange2.getLowerBound(), valueToInclude, DELTA ))
									{
										discreteValueExists = true;
									}
									if( discreteValueExists )
										break;
									
									// split the upper state again; its lower part becomes the discrete value
									int positionToSplit = j + 1;
									@SuppressWarnings("unused")
									double lowerBound_state2 = newRange2.getLowerBound();
									double upperBound_state2 = newRange2.getUpperBound();

									// The two states made by this split are found by position,
									// positionToSplit and positionToSplit + 1, and both are then
									// given their final ranges and names.
									replaceState( positionToSplit, 2 , updateCoreNPTSizes );
								
									ExtendedState newDiscrecteState = extendedStates.get( positionToSplit );
								
									ExtendedState newState2 = extendedStates.get( positionToSplit + 1 );
									Range newDiscreteStateRange = new Range( valueToInclude, valueToInclude );
									Range newState2Range = new Range( valueToInclude, upperBound_state2 );
									newDiscrecteState.setRange( newDiscreteStateRange );
									newState2.setRange( newState2Range );

									newDiscrecteState.setName( new NameDescription( newDiscreteStateRange.toString(), newDiscreteStateRange.toString() ) );
									newDiscrecteState.setNumericalValue( newDiscreteStateRange.midPoint() );
								
									newState2.setName( new NameDescription( newState2Range.toString(), newState2Range.toString() ) );
									newState2.setNumericalValue( newState2Range.midPoint());
								} // if( discreteValueStates )
								// Clearing the list does not end the outer loop. That loop walks
								// the valuesToInsertFiltered array, so the remaining values are
								// still inserted.
								insertedList.clear(); // so it does not contain this discrete value
								break;
							}
						}
					}
		} // for valuesToInsertFiltered
	} // of method 'insertStatesForValuesImpl'
	   
	  /**
			 * Insert bounds for the specified values into the extended node.
	         * @param valuesToInsert
			 * @throws MinervaRangeException 
	         * @throws ExtendedNodeMethodNotSupportedException
	         * @throws ExtendedBNException
	         *
	         */
	        public void insertBoundsForValues(double[] valuesToInsert, boolean fixRoundingError, boolean updateCoreNPTSizes, boolean allowExtensionToRange) throws MinervaRangeException, ExtendedNodeMethodNotSupportedException, ExtendedBNException {
			if (allowExtensionToRange) {
				double lowestValueToInsert = Double.MAX_VALUE;
				double highestValueToInsert = -Double.MAX_VALUE;
				
				for (int i = 0; i < valuesToInsert.length; i++) {
					double avalue = valuesToInsert[i];
					if (!Double.isNaN(avalue)) {
						if (avalue < lowestValueToInsert)
							lowestValueToInsert = avalue;
						if (avalue > highestValueToInsert)
							highestValueToInsert = avalue;
					}// if
				}// for
				
				if (lowestValueToInsert < -1e15)
					lowestValueToInsert = -1e15;
				if (highestValueToInsert > 1e15)
					highestValueToInsert = 1e15;
			} // if allowExtensionToRange

			
			
			// Unlike insertStatesForValues, this path takes no lock, keeps no record of inserted
			// values and does not remove rounding error. Each value is tried once against the
			// current states, and a later value may split a state made by an earlier one.
			for (int i = 0; i < valuesToInsert.length; i++) {

				double valueToInclude = valuesToInsert[i];
				if (Double.isNaN(valueToInclude))
					continue;
				// check the ranges not to be split do not contain the value
				boolean allowInsertionOfValue = true;
				for (int j = 0; j < rangesNotToBeSplit.size(); j++) {
					Range rangeNotToSplit = (Range) rangesNotToBeSplit.get(j);
					if (rangeNotToSplit.contains(valueToInclude))
						allowInsertionOfValue = false;
				} // for
				if(allowInsertionOfValue){
					for (int j = 0; j < this.extendedStates.size(); j++) {
						ExtendedState state = extendedStates.get(j);
						Range r = state.getRange();
						boolean[] discreteNeighbours = areNeighboringStatesDisceteValues(j);
						boolean excludeUpperBound = discreteNeighbours[1];
						if (r.contains(valueToInclude, discreteNeighbours[0], excludeUpperBound)) {

							Range r_nonScaled = r;
							r = MathsHelper.scaleInfinities(r);
							// the value matches a finite bound of the state
							if (((r_nonScaled.getUpperBound() != Double.POSITIVE_INFINITY) && (r.getUpperBound() == valueToInclude)) ||
									((r_nonScaled.getLowerBound() != Double.NEGATIVE_INFINITY) && (r.getLowerBound() == valueToInclude))) {
								break; // No state to split so break			
							} // if
							// The state is split, and the shared bound is then forced to the exact
							// value. For example, [0,10] with 4 gives [0,4] and [4,10].
							replaceState(j, 2, updateCoreNPTSizes);
							// reset the range for the old state, and make a new range for the
							// 	new state
							ExtendedState state1 = extendedStates.get(j);
							double lowerBound = state1.getRange().getLowerBound();
							Range newRange1 = new Range(lowerBound, valueToInclude);
							state1.setRange(newRange1);
							state1.setName(new NameDescription(newRange1.toString(), newRange1
									.toString()));
							state1.setNumericalValue(newRange1.midPoint());
							if (extendedStates.size() == 1)
								return;
							ExtendedState state2 = extendedStates.get(j + 1);
							double upperBound = state2.getRange().getUpperBound();
							Range newRange2 = new Range(valueToInclude, upperBound);
							state2.setRange(newRange2);
							state2.setName(new NameDescription(newRange2.toString(), newRange2
									.toString()));
							state2.setNumericalValue(newRange2.midPoint());
							break;
							
						}
					}
				}
				
			} // for valuesToInsert
		} // of method 'insertBoundsForValues'    

	/**
	 * @return the entropyConvergenceThreshold
	 */
	public double getEntropyConvergenceThreshold() {
		return entropyConvergenceThreshold;
	}

	/**
	 * @param entropyConvergenceThreshold the entropyConvergenceThreshold to set
	 */
	public void setEntropyConvergenceThreshold(double entropyConvergenceThreshold) {
		this.entropyConvergenceThreshold = entropyConvergenceThreshold;
		// Fires attribute-changed event 5 on every call.
		extendedNodeEventGenerator.fireExtendedNodeAttributeChanged(this, 5);
	}

	public void truncateStates(double lowerCutoff, double upperCutoff) throws ExtendedStateException {
		if (upperCutoff < lowerCutoff)
			throw new ExtendedStateException("Upper bound must be greater than lower bound.");
		
		// A cutoff inside a protected range moves out to that range's edge, so the range is kept
		// whole. With [4,6] protected, a lower cutoff of 5 becomes 4 and an upper cutoff of 5
		// becomes 6.
		for (int j = 0; j < rangesNotToBeSplit.size(); j++) {
			Range rangeNotToSplit = (Range) rangesNotToBeSplit.get(j);
			if (rangeNotToSplit.contains(lowerCutoff))
				lowerCutoff = rangeNotToSplit.getLowerBound();
			if (rangeNotToSplit.contains(upperCutoff))
				upperCutoff = rangeNotToSplit.getUpperBound();
		} // for		
		
		ExtendedState firstState = extendedStates.get(0); 
		ExtendedState lastState = extendedStates.get(extendedStates.size() - 1);
		try {
			// what is the lower index to cut from
			int newFirstIndex = getIndexOfStateThatContains(lowerCutoff, true);
			if (newFirstIndex == -1) {
				newFirstIndex = 0;
				lowerCutoff = firstState.getRange().getLowerBound();
			} // if
			// what is the upper index to cut from
			int newLastIndex = getIndexOfStateThatContains(upperCutoff, false);
			if(newLastIndex==-1 || newLastIndex < newFirstIndex){
				newLastIndex=extendedStates.size()-1;
				upperCutoff = lastState.getRange().getUpperBound();
			}
			
			// subList is a view, so setting bounds on its first and last elements changes the
			// Range objects of the live states. The data set is built from them before
			// createExtendedStates replaces the states.
			List statesOfInterest = extendedStates.subList(newFirstIndex, (newLastIndex+1));		
			
			
			ExtendedState firstTempState =  (ExtendedState)statesOfInterest.get(0);
			ExtendedState lastTempState = (ExtendedState)statesOfInterest.get(statesOfInterest.size()-1);
			
			firstTempState.getRange().setLowerBound(lowerCutoff);
			lastTempState.getRange().setUpperBound(upperCutoff);
			
			firstTempState.setNumericalValue(firstTempState.getRange().midPoint());
			lastTempState.setNumericalValue(lastTempState.getRange().midPoint());
			
			DataSet extendedStatesDataSet = new DataSet();
			
			for(int i=0; i < statesOfInterest.size(); i++){
				ExtendedState statex = (ExtendedState)statesOfInterest.get(i);
				IntervalDataPoint idp = (IntervalDataPoint)createDataPointFromExtendedState(statex, statex.getNumericalValue());
				extendedStatesDataSet.addDataPoint(idp);
			}
			
			createExtendedStates(extendedStatesDataSet);			
			
			// Uses the initialiseStates overload without the NPT-size flag, and fires a
			// states-replaced event rather than state-added events.
			CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
			this.connBn.initialiseStates(node, getExtendedStateShortNames());
			extendedNodeEventGenerator.fireExtendedNodeStatesReplaced(this);
			
		} catch (Exception e) {
			throw new ExtendedStateException(e);
		}
	}
	
	/**
	 * Returns the first matching index, scanning from 0, or -1 when no state contains the value.
	 */
	protected int getIndexOfStateThatContains(double value, boolean upperBoundIsExclusive) {
		for (int i = 0; i < extendedStates.size(); i++) {
			ExtendedState es = extendedStates.get(i);
			Range r = es.getRange();
			double lb = r.getLowerBound();
			double ub = r.getUpperBound();
			boolean[] discreteNeighbours = areNeighboringStatesDisceteValues(i);
			// When the next state is a point value, its shared bound belongs to that point, so the
			// upper bound is made exclusive here, for this index only.
			boolean excludeUpper = upperBoundIsExclusive || discreteNeighbours[1];
			if (r.contains(value, discreteNeighbours[0], excludeUpper)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the first state's lower bound with infinities scaled. On a range exception it logs
	 * the trace and returns 0.0.
	 */
	public double getFirstBound(){
		try {			
			ExtendedState es = extendedStates.get(0);
			return MathsHelper.scaleInfinities(es.getRange()).getLowerBound();
		} catch (MinervaRangeException e) {
			e.printStackTrace(Logger.err());
			return 0.0d;
		}
	}
	
	/**
	 * Returns the last state's upper bound with infinities scaled. On a range exception it logs
	 * the trace and returns 0.0.
	 */
	public double getLastBound(){
		try {			
			ExtendedState es = extendedStates.get(extendedStates.size()-1);
			return MathsHelper.scaleInfinities(es.getRange()).getUpperBound();
		} catch (MinervaRangeException e) {
			e.printStackTrace(Logger.err());
			return 0.0d;
		}
	}
	
	
	public void setNameOfIntervalDataPoint(IntervalDataPoint idp){
		// Produces labels such as "0.0 - 10.0" from the data point's own bounds.
		idp.setLabel(idp.getIntervalLowerBound() + " - " + idp.getIntervalUpperBound());
	}
	
	// deal with discrete values
	private void dealWithDiscreteValues(double valueToInclude, boolean discreteValueStates, boolean updateCoreNPTSizes) {
		
		try {
			for (int j = 0; j < this.extendedStates.size(); j++) {
				ExtendedState state = extendedStates.get(j);
				Range r = state.getRange();
				boolean[] discreteNeighbours = areNeighboringStatesDisceteValues(j);
				boolean excludeUpperBound = discreteNeighbours[1];
				if (r.contains(valueToInclude, discreteNeighbours[0], excludeUpperBound)) {
					Range r_nonScaled = r;
					r = MathsHelper.scaleInfinities(r);
					double lower = MathsHelper.removeRoundingError(r.getLowerBound());
					double upper = MathsHelper.removeRoundingError(r.getUpperBound());
						
						// the value matches a finite bound of the state
						if (( (r_nonScaled.getUpperBound() != Double.POSITIVE_INFINITY) && (MathsHelper.eq(upper, valueToInclude, 5e-3) ))
							|| ( (r_nonScaled.getLowerBound() != Double.NEGATIVE_INFINITY) && (MathsHelper.eq(lower, valueToInclude, 5e-3) ) ) ) {
							if( discreteValueStates && r.getUpperBound() != r.getLowerBound() )
								{
									// split off a discrete state holding the value next to the existing range
									Range newR = new Range(valueToInclude, valueToInclude);
									createNewExtendedState(j, false);
									
									ExtendedState statej = extendedStates.get( j );
									ExtendedState statejplus1 = extendedStates.get( j + 1 );
									if( r.getLowerBound() == valueToInclude )
									{
										statej.setRange( newR );
										statejplus1.setRange( new Range( lower, upper ) );
										
									}
									else {
									
										statej.setRange( new Range( lower, upper ) );
										statejplus1.setRange( newR );
										
									}
									
									Range statejRange = statej.getRange();
									statej.setName( new NameDescription( statejRange.toString(), statejRange.toString() ) );
									statej.setNumericalValue( statejRange.midPoint() );
									
									Range statejplus1Range = statejplus1.getRange();
									statejplus1.setName( new NameDescription( statejplus1Range.toString(), statejplus1Range.toString() ) );
									statejplus1.setNumericalValue( statejplus1Range.midPoint() );
								}
							break;
						}
						
						// split the state into the part below the value and the part above it
						replaceState(j, 2, updateCoreNPTSizes);
						ExtendedState state1 = extendedStates.get(j);
						double lowerBound = state1.getRange().getLowerBound();
						Range newRange1 = new Range(lowerBound, valueToInclude);
						state1.setRange(newRange1);
						state1.setName(new NameDescription(newRange1.toString(), newRange1
								.toString()));
						state1.setNumericalValue(newRange1.midPoint());

						if (extendedStates.size() == 1)
							return;

						ExtendedState state2 = extendedStates.get(j + 1);
						double upperBound = state2.getRange().getUpperBound();
						Range newRange2 = new Range(valueToInclude, upperBound);
						state2.setRange(newRange2);
						state2.setName(new NameDescription(newRange2.toString(), newRange2
								.toString()));
						state2.setNumericalValue(newRange2.midPoint());
						
						if( discreteValueStates ){
							
							// check the discrete value is not already there
							boolean discreteValueExists = false;
							double newRange_upperBound = newRange1.getUpperBound();
							if( newRange_upperBound == newRange1.getLowerBound() && newRange1.getLowerBound() == valueToInclude)
							{
								discreteValueExists = true;
							}
							
							newRange_upperBound = newRange2.getUpperBound();
							if( MathsHelper.eq( newRange_upperBound, newRange2.getLowerBound(), 5e-3) && MathsHelper.eq( newRange2.getLowerBound(), valueToInclude, 5e-3 ))
							{
								discreteValueExists = true;
							}
							if( discreteValueExists )
								break;
							
							// split the upper state again; its lower part becomes the discrete value
							int positionToSplit = j + 1;
							@SuppressWarnings("unused")
							double lowerBound_state2 = newRange2.getLowerBound();
							double upperBound_state2 = newRange2.getUpperBound();
							
							replaceState( positionToSplit, 2 , updateCoreNPTSizes );
						
							ExtendedState newDiscrecteState = extendedStates.get( positionToSplit );
						
							ExtendedState newState2 = extendedStates.get( positionToSplit + 1 );
							Range newDiscreteStateRange = new Range( valueToInclude, valueToInclude );
							Range newState2Range = new Range( valueToInclude, upperBound_state2 );
							newDiscrecteState.setRange( newDiscreteStateRange );
							newState2.setRange( newState2Range );

							newDiscrecteState.setName( new NameDescription( newDiscreteStateRange.toString(), newDiscreteStateRange.toString() ) );
							newDiscrecteState.setNumericalValue( newDiscreteStateRange.midPoint() );
						
							newState2.setName( new NameDescription( newState2Range.toString(), newState2Range.toString() ) );
							newState2.setNumericalValue( newState2Range.midPoint());
							
						} // if( discreteValueStates )
						break;

				}
			}
		
		} catch(Exception e) {
			return;
		}
	}

	public boolean isStateSplitable(int stateindex){
		ExtendedState es = extendedStates.get(stateindex);
		Range stateRange = es.getRange();
		// Any state of positive width can be split; a point state of zero width cannot.
		if (stateRange.getUpperBound() - stateRange.getLowerBound()>0) 
			return true;
		else 
			return false;
	}
	
	public Object getSamplesForState(int index, boolean boundsOnly) throws ExtendedStateException{
		// Calls through to the count overload with the shared static sample size.
		return this.getSamplesForState(index, boundsOnly, this.getSampleSize());
	}

	public Object getSamplesForState(ExtendedState es, int index, boolean boundsOnly) throws ExtendedStateException{
		return this.getSamplesForState(es, index, boundsOnly, this.getSampleSize());
	}

	/**
	 * Return a double array of sample values over the range of the given state.  If the range 
	 * size is 0 then an array containing the range midpoint will be returned. Except for the
	 * first and last states of the node, the end samples lie just inside the state's bounds.
	 * @param es the state at index
	 * @param index index of the state in the node
	 * @param boundsOnly if true, only two samples are returned
	 * @param numberOfSamples number of samples, including the bounds
	 * @return A double array containing the sample values
	 * @throws ExtendedStateException
	 */
	public Object getSamplesForState(ExtendedState es, int index, boolean boundsOnly, int numberOfSamples) throws ExtendedStateException {
		
		try {
			double delta = Double.MIN_VALUE;
			
			if (boundsOnly)
				numberOfSamples = 2;
			
			Range r = MathsHelper.scaleInfinities(es.getRange());
			double rangeWidth = r.size();
			
			// A point state, or one whose scaled bounds are equal, yields one sample at its
			// midpoint, whatever count was asked for.
			if(rangeWidth == 0.0d){
				double[] d = {r.midPoint()};
				return d;
			}
			
			double lower = r.getLowerBound();
			double upper = r.getUpperBound();
			
			// Even spacing that includes both ends: a width of 10 with 3 samples gives a step of
			// 5. A request for one sample uses half the width instead.
			double stepSize = rangeWidth/(numberOfSamples - (double)1);
			
			if(numberOfSamples==1)
				stepSize = rangeWidth/(double)2;
			
			double[] samples = new double[numberOfSamples];
			
			// The end samples are moved one ulp inward, except at the node's outer bounds, so a
			// sample never lands on a bound shared with a neighbour. For the middle state [10,20]
			// of three, this gives just above 10, then 15, then just below 20.
			if(!boundsOnly){
				boolean lastState = (index==this.getExtendedStates().size()-1); 
				for (int i = 0; i < numberOfSamples; i++){
					if(i==0)
						samples[i] = index==0?lower:Math.nextUp(lower); // node bound for the first state, else just above the lower bound
					else if( i == numberOfSamples-1)
						samples[i] = lastState?upper:Math.nextDown(upper); // node bound for the last state, else just below the upper bound
					else 
						samples[i] = MathsHelper.removeRoundingError(lower + (i*stepSize));
				}
				return samples;
			}

			// With boundsOnly the count is 2, so this loop yields the start and then start plus
			// the full width.
			for (int i = 0; i < numberOfSamples; i++){
				if(i == 0){
					if (index == 0)
						samples[i] = lower;
					else
						samples[i] = lower + delta;
				}else{
					samples[i] = MathsHelper.removeRoundingError(samples[i-1] + stepSize);
				}
			}
			return samples;
		} catch (MinervaRangeException mre) {
			throw new ExtendedStateException(mre);
		}
	}
	
	/**
	 * Uses the same stepping as the bounds-only branch above for every count, with no one-ulp
	 * inward shift at the upper end.
	 */
	public Object getSamplesForState(int index, boolean boundsOnly, int numberOfSamples) throws ExtendedStateException{
		try {
			double delta = Double.MIN_VALUE;
			
			if (boundsOnly)
				numberOfSamples = 2;
			
			ExtendedState es = (ExtendedState)this.getExtendedStates().get(index);
			Range r = MathsHelper.scaleInfinities(es.getRange());
			double rangeWidth = r.size();
			
			if(rangeWidth == 0.0d){
				double[] d = {r.midPoint()};
				return d;
			}
			
			double lower = r.getLowerBound();
			double upper = r.getUpperBound();
			
			double stepSize = rangeWidth/(numberOfSamples - (double)1);
			
			if(numberOfSamples==1)
				stepSize = rangeWidth/(double)2;

			double[] samples = new double[numberOfSamples];
			
			for (int i = 0; i < numberOfSamples; i++){
				if(i == 0){
					if (index == 0)
						samples[i] = lower;
					else
						samples[i] = lower + delta;
				}else{
					samples[i] = MathsHelper.removeRoundingError(samples[i-1] + stepSize);
				}
			}
			return samples;
		} catch (MinervaRangeException mre) {
			throw new ExtendedStateException(mre);
		}
	}

	/**
	 *  Returns a list of the discrete values on this node.
	 *  <p>
	 *  A discrete value on a continuous node has a state range of only one discrete value (e.g. 2.0)
	 *  
	 */
	public double[] getDisceteValues(){
		// Lower bounds of every zero-width state, in state order. A node with no point states
		// gives an empty array.
		List discreteValues = new ArrayList();
		for(int i=0; i<extendedStates.size(); i++){
			ExtendedState contExtendedState = extendedStates.get(i);
			Range range = contExtendedState.getRange();	
			if(range.size()==0.0d)
				discreteValues.add(new Double(range.getLowerBound()));
		}	
						
		double[] values = new double[discreteValues.size()];
		for(int i=0; i<values.length; i++){
			values[i] = ((Double)discreteValues.get(i)).doubleValue();
		}							
		return values;
	}

	/**
	 *  Returns a list of the indexes of the discrete values on this node.
	 *  <p>
	 *  A discrete value on a continuous node has a state range of only one discrete value (e.g. 2.0)
	 *  
	 */
	public double[] getDisceteValuesStateIndexes(){
		// The indexes are returned as doubles, in state order.
		List discreteValuesStateIndexes = new ArrayList();
		for(int i=0; i<extendedStates.size(); i++){
			ExtendedState contExtendedState = extendedStates.get(i);
			Range range = contExtendedState.getRange();	
			if(range.size()==0.0d)
				discreteValuesStateIndexes.add(new Integer(i));
		}	
						
		double[] values = new double[discreteValuesStateIndexes.size()];
		for(int i=0; i<values.length; i++){
			values[i] = ((Integer)discreteValuesStateIndexes.get(i)).intValue();
		}							
		return values;
	}
	
	/**
	 * Returns [the state below is a point, the state above is a point]. The first state has no
	 * lower neighbour and the last has no upper one, so those entries stay false, and a
	 * single-state node gives both false.
	 */
	public boolean[] areNeighboringStatesDisceteValues(int stateIndex){
		boolean[] returnArray = {false,false}; 
		boolean checkLower=true;
		boolean checkUpper=true;
		if(stateIndex==0)
			checkLower=false;
		if(stateIndex==extendedStates.size()-1)
			checkUpper=false;
		
		if(checkLower){
			ExtendedState contExtendedState = extendedStates.get(stateIndex-1);
			Range range = contExtendedState.getRange();	
			if(range.size()==0.0d)
				returnArray[0] = true;
		}
		
		if(checkUpper){
			ExtendedState contExtendedState = extendedStates.get(stateIndex+1);
			Range range = contExtendedState.getRange();	
			if(range.size()==0.0d)
				returnArray[1] = true;
		}
		
		return returnArray;
	}

	public void createLogStates(boolean updateCoreNPTSizes) throws ExtendedBNException, ExtendedStateException, MinervaRangeException {
		// Uses the unscaled node range, so infinite ends reach the overload below, which clamps
		// them to plus or minus 1e6.
		Range rangeOfNode = this.getTargetValueRange(false);
		double lower = rangeOfNode.getLowerBound();
		double upper = rangeOfNode.getUpperBound();

		this.createLogStates(lower, upper, updateCoreNPTSizes);
	}	
	
	public void createLogStates(double from, double to, boolean updateCoreNPTSizes) throws ExtendedBNException, ExtendedStateException, MinervaRangeException {

		List logValues = new ArrayList();
		boolean lowerIsNegative = false, upperIsNegative = false;

		double lower = from;
		double upper = to;
		
		// Ends beyond plus or minus 1e6 are clamped for the log lookup, and the fixed values 1e10,
		// 1e12 and 1e15, with the sign of the clamped end, are added instead.
		if (lower <= -1e6) {
			lower = -1e6;
			logValues.add(new Double(-1e15));
			logValues.add(new Double(-1e12));
			logValues.add(new Double(-1e10));
		} // if
		
		if (upper >= 1e6) {
			upper = 1e6;
			logValues.add(new Double(1e15));
			logValues.add(new Double(1e12));
			logValues.add(new Double(1e10));
		} // if		
		
		if (lower < 0)
			lowerIsNegative = true;
		if (upper < 0)
			upperIsNegative = true;

		// When both ends are negative the range is mirrored. For [-500,-5] the values contained in
		// [5,500] are looked up, negated and added in reverse order, and the bounds are then put
		// back.
		if (lowerIsNegative && upperIsNegative) {
			// reverse the bounds
			double reversedLower = -upper;
			upper = -lower;
			lower = reversedLower;
			double[] logvalues = MathsHelper.getContainedLogValues(lower, upper);
			for (int i = (logvalues.length-1); i >=0; i--) {
				double value = logvalues[i];
				logValues.add(new Double(-value));
			}
			// put the reversed bounds back
			reversedLower = -upper;
			upper = -lower;
			lower = reversedLower;
		} // if
		
		if (!lowerIsNegative && !upperIsNegative) {
			// lower and upper >= 0
			double[] logvalues = MathsHelper.getContainedLogValues(lower, upper);
			for (int i = 0; i < logvalues.length; i++) {
				double value = logvalues[i];
				logValues.add(new Double(value));
			}
		} // if

		// A range across zero is handled as two halves, from -lower down to 0 and from 0 up to
		// upper, with the negative half negated.
		if (lowerIsNegative && !upperIsNegative) {
			// lower < 0 and upper >= 0, need values on both sides of 0
			double upperFacade = -lower;
			double[] logvaluesLower = MathsHelper.getContainedLogValues(0.0d, upperFacade);
			for (int i = (logvaluesLower.length-1); i >=0; i--) {
				double value = logvaluesLower[i];
				logValues.add(new Double(-value));
			} // for
			double[] logvaluesUpper = MathsHelper.getContainedLogValues(0.0d, upper);
			for (int i = 0; i < logvaluesUpper.length; i++) {
				double value = logvaluesUpper[i];
				logValues.add(new Double(value));
			} // for
		} // if
		
		// add the 0
		logValues.add(new Double(0.0d));
			
		
			double[] valuesToInsert = new double[logValues.size()];
			for (int i=0; i < logValues.size(); i++)
				valuesToInsert[i] = ((Double)logValues.get(i)).doubleValue();
				
		// The values are inserted as interval bounds (discrete mode off). Their order here does
		// not matter, since the insertion sorts a copy of any array of more than one value.
		insertStatesForValues(valuesToInsert, false, updateCoreNPTSizes, true);
		
	} // of method 'createLogStates'
	
	public void createSmallLogStates(boolean updateCoreNPTSizes) throws ExtendedBNException, ExtendedStateException, MinervaRangeException {
		List logValues = new ArrayList();
		// Fixed bounds packed toward 0 and 1, for nodes whose range lies within [0,1]. Values
		// outside the node's states split nothing.
		double[] smallLogValues = {0.0d, 1e-8, 1e-7, 1e-6, 1e-5, 1e-4, 0.001d, 0.01d, 0.1d, 0.2d, 0.3d, 0.4d, 0.5d, 0.6d,
				0.7d, 0.8d, 0.9d, 0.99d, 0.999d, 0.999999d};
		for (int i = 0; i < smallLogValues.length; i++)
			logValues.add(new Double(smallLogValues[i]));
		
		double[] valuesToInsert = new double[logValues.size()];
		for (int i=0; i < logValues.size(); i++)
			valuesToInsert[i] = ((Double)logValues.get(i)).doubleValue();
		
		insertStatesForValues(valuesToInsert, false, updateCoreNPTSizes, true);
	}
	
	public void createLogStatesDuringSplitting(double from, double to, boolean updateCoreNPTSizes) throws ExtendedBNException, ExtendedStateException, MinervaRangeException {
		List logValues = new ArrayList();
		double lower = from;
		double upper = to;
		double lowerLimit = 0.0d;
		double upperLimit = 0.0d;
		// An IntegerIntervalEN uses plus and minus 2147483647 as its full-range limits; other
		// nodes use the infinities.
		if (this instanceof IntegerIntervalEN)
			lowerLimit = -2147483647.0d;
		else
			lowerLimit = Double.NEGATIVE_INFINITY;
		if (this instanceof IntegerIntervalEN)
			upperLimit = 2147483647.0d;
		else
			upperLimit = Double.POSITIVE_INFINITY;
		
		// insert the powers of ten lying within the range, unless the range is the full limit range
		if (lower != lowerLimit || upper != upperLimit) {
			if (lower < -100.0d && upper >= -100.0d)
				logValues.add(new Double(-100.0d));
			if (lower < -1000.0d && upper >= -1000.0d)
				logValues.add(new Double(-1000.0d));
			if (lower < -10000.0d && upper >= -10000.0d)
				logValues.add(new Double(-10000.0d));
			if (lower < -100000.0d && upper >= -100000.0d)
				logValues.add(new Double(-100000.0d));
			if (lower < -1e6 && upper >= -1e6)
				logValues.add(new Double(-1e6));
			if (lower < -1e7 && upper >= -1e7)
				logValues.add(new Double(-1e7));
			if (lower < -1e8 && upper >= -1e8)
				logValues.add(new Double(-1e8));
			if (lower < -1e9 && upper >= -1e9)
				logValues.add(new Double(-1e9));
			if (lower < -1e10 && upper >= -1e10)
				logValues.add(new Double(-1e10));
			if (lower < -1e11 && upper >= -1e11)
				logValues.add(new Double(-1e11));
			if (lower < -1e12 && upper >= -1e12)
				logValues.add(new Double(-1e12));
			if (lower < -1e13 && upper >= -1e13)
				logValues.add(new Double(-1e13));
			if (lower < -1e14 && upper >= -1e14)
				logValues.add(new Double(-1e14));
			if (lower < -1e15 && upper >= -1e15)
				logValues.add(new Double(-1e15));
			if (lower < -1e16 && upper >= -1e16)
				logValues.add(new Double(-1e16));
			if (lower < 100.0d && upper >= 100.0d)
				logValues.add(new Double(100.0d));
			if (lower < 1000.0d && upper >= 1000.0d)
				logValues.add(new Double(1000.0d));
			if (lower < 10000.0d && upper >= 10000.0d)
				logValues.add(new Double(10000.0d));
			if (lower < 100000.0d && upper >= 100000.0d)
				logValues.add(new Double(100000.0d));
			if (lower < 1e6 && upper >= 1e6)
				logValues.add(new Double(1e6));
			if (lower < 1e7 && upper >= 1e7)
				logValues.add(new Double(1e7));
			if (lower < 1e8 && upper >= 1e8)
				logValues.add(new Double(1e8));
			if (lower < 1e9 && upper >= 1e9)
				logValues.add(new Double(1e9));
			if (lower < 1e10 && upper >= 1e10)
				logValues.add(new Double(1e10));
			if (lower < 1e11 && upper >= 1e11)
				logValues.add(new Double(1e11));
			if (lower < 1e12 && upper >= 1e12)
				logValues.add(new Double(1e12));
			if (lower < 1e13 && upper >= 1e13)
				logValues.add(new Double(1e13));
			if (lower < 1e14 && upper >= 1e14)
				logValues.add(new Double(1e14));
			if (lower < 1e15 && upper >= 1e15)
				logValues.add(new Double(1e15));
			if (lower < 1e16 && upper >= 1e16)
				logValues.add(new Double(1e16));
		} // if
		
		double[] valuesToInsert = new double[logValues.size()];
		for (int i=0; i < logValues.size(); i++)
			valuesToInsert[i] = ((Double)logValues.get(i)).doubleValue();
		
		insertStatesForValues(valuesToInsert, false, updateCoreNPTSizes, true);
	}
	
	/**
	 * Remove a series of extended states.
         * @param startIndex
         * @param endIndex
         * @param resizeCoreNPTs
         * @throws ExtendedNodeMethodNotSupportedException
         * @throws ExtendedBNException
         * @throws MinervaRangeException
         */
        public void removeExtendedStates(int startIndex, int endIndex, boolean resizeCoreNPTs) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException, MinervaRangeException {
		
		// Both indices are inclusive. Ids are collected before any removal, since the indices
		// shift as states go. Unlike mergeExtendedStates, no state is kept or added, and the
		// resize flag is not used.
		int numberOfStatesToRemove = endIndex + 1 - startIndex;
		int[] extendedStatesToRemoveIds = new int[numberOfStatesToRemove];
		int counter = 0;
		int indexToRemove = startIndex;

		while (counter < numberOfStatesToRemove) {
			extendedStatesToRemoveIds[counter++] = extendedStates.get(indexToRemove).getId();
			indexToRemove++;
		} // while
		
		// remove the extended states from start -> end index
		for (int i = 0; i < extendedStatesToRemoveIds.length; i++)
			removeExtendedState(extendedStatesToRemoveIds[i]);

	}
	
	public void setPercentileSettingsOnNodeForScenario(String scenarioName, double lower, double upper){
		// Both entries of the node's single percentile pair are overwritten, whichever scenario
		// name is given.
		percentiles.set(0, lower);
		percentiles.set(1, upper);
	}
	
	public List getPercentileSettingsOnNodeForScenario(String scenarioName){
		// Returns [scenario name, or "no scenario match" when none is given, lower setting, upper
		// setting].
		List localPercentileList = new ArrayList();
		if(scenarioName != null && !scenarioName.isEmpty())
			localPercentileList.add(scenarioName);
		else
			localPercentileList.add("no scenario match");
		localPercentileList.addAll(percentiles);
		return localPercentileList;
	}
	
	public void setPercentileSettingsOnNodeForMultipleScenarios(Map nodeScenarioPercentileList){
		
		// The map is keyed by node, and its value list must hold [scenario name, lower, upper]
		// with Double bounds. A missing entry for this node throws NullPointerException.
		List percentileList = (List)nodeScenarioPercentileList.get(this);
		String scenarioName = (String)percentileList.get(0);
		double lower = (double)percentileList.get(1);
		double upper = (double)percentileList.get(2);
		
		setPercentileSettingsOnNodeForScenario( scenarioName, lower, upper );
		
		
	}
	
	public List getPercentileSettingsAndValues(MarginalDataItem mdi){
		
		List percentileSettings = this.getPercentileSettingsOnNodeForScenario(mdi.getScenarioName());
		// Reads the lower and upper settings at positions 1 and 2 of the list from
		// getPercentileSettingsOnNodeForScenario.
		double lowerPercentileSetting = (double)percentileSettings.get(1);
		double upperPercentileSetting = (double)percentileSettings.get(2);
		
		DataSet connDataSet = mdi.getDataset();
		double lowerPercentileValue = 0.0d;
		double upperPercentileValue = 0.0d;
		// If MathsHelper.percentile throws, the error is dropped and the value that failed stays
		// 0.0.
		try {
			lowerPercentileValue = MathsHelper.percentile(lowerPercentileSetting, connDataSet);
			upperPercentileValue = MathsHelper.percentile(upperPercentileSetting, connDataSet);
	
	
		} catch (Exception e) {
			
		}
		
		// Returns [lower setting, lower value, upper setting, upper value], and also stores both
		// values on the MarginalDataItem.
		List localPercentileValueList = new ArrayList();
		localPercentileValueList.add(new Double(lowerPercentileSetting));
		localPercentileValueList.add(new Double(lowerPercentileValue));
		localPercentileValueList.add(new Double(upperPercentileSetting));
		localPercentileValueList.add(new Double(upperPercentileValue));
		
		mdi.lowerPercentile = lowerPercentileValue;
		mdi.upperPercentile = upperPercentileValue;
		
		return localPercentileValueList;
	}
	
	
	
	/**
	 * @param value the singleSplit to set
	 */
	public void setSingleSplit(boolean value) {
		this.singleSplit = value;
	}

	/**
	 * @return the singleSplit
	 */
	public boolean getSingleSplit() {
		return this.singleSplit;
	}
	
	public boolean checkExpressionToDetectComplexFunction(){
		List<ExtendedNodeFunction> functions = new ArrayList<ExtendedNodeFunction>();
		// Mode 1 checks the current function and mode 2 each partitioned expression; any other
		// mode gives false. A null function counts as not complex.
		if (functionMode == 1)
			functions.add( getCurrentNodeFunction() );
		if (functionMode == 2)
			functions.addAll( getPartitionedExpressions() );

		return functions.stream().anyMatch( (function) -> checkExpressionToDetectComplexFunction( function ) );
	}
		
	public static boolean checkExpressionToDetectComplexFunction(ExtendedNodeFunction function) {
		if (function == null) return false;
		return ContinuousEN.checkExpressionToDetectComplexFunction( function.toString() );
	}

	public static boolean checkExpressionToDetectComplexFunction(String expression) {
		if (expression == null ) return false;
		// Matching is on trimmed, lower-cased text, so "Normal(0, SQRT(4))" contains "sqrt(" and
		// is complex. Markers are found anywhere as substrings, and a "%" anywhere also counts.
		expression = expression.trim().toLowerCase();

		final String[] complexFunctionMarkers = { "%", "abs(", "cos(", "cosh(", "e^(", "exp(", "ln(", "log(", "mod(", "round(", "sin(", "sinh(", "sqrt(", "tan(", "tanh(", "phi(", "probit(", "pand(", "wsp(", "voting(", "pv(", "fv(", "discountfactor(", "annuity(", "annuitydue(", "pmt(", "perpetuity(", "npv(", "irr(", "xirr(", "gperpetuity(", "gannuity(", "fvannuity(", "fvannuitydue(", "mirr(", "bondprice(", "macaulayduration(", "modifiedduration(", "convexity(", "dv01(", "pv01(", "bpv(", "ytm(", "layer(", "retention(", "stoploss(", "effectiverate(", "nominalrate(", "discountcontinuous(", "bscall(", "bsput(", "bscalldelta(", "bsputdelta(", "bsgamma(", "bsvega(", "bscalltheta(", "bsputtheta(", "bscallrho(", "bsputrho(", "binomialcall(", "binomialput(", "binomialcallamerican(", "binomialputamerican(", "black76call(", "black76put(", "forwardprice(", "impliedvolcall(", "impliedvolput(", "bscalldiv(", "bsputdiv(", "logit(", "expit(", "zscore(", "cp(", "cpk(", "pp(", "ppk(", "cpu(", "cpl(", "cpm(", "yieldnormal(", "ppmdefective(", "dpmo(", "zbench(", "sigmalevel(", "availability(", "unavailability(", "availabilityexpt(", "mtbf(", "mttf(", "reliabilityexp(", "reliabilityweibull(", "hazardweibull(", "mttfweibull(", "blife(", "db(", "dbamplitude(", "logisticgrowth(", "gompertz(", "exponentialgrowth(", "richards(", "vonbertalanffy(", "bass(", "bassrate(", "basspeaktime(", "hillsaturation(", "expsaturation(", "adstock(", "elasticity(", "clv(", "clvfinite(", "softmaxshare(", "cobbdouglas(", "ces(", "crra(", "cara(", "hyperbolicdiscount(", "prospectvalue(", "probweight(", "gini(", "theil(", "atkinson(", "fisherrealrate(", "realvalue(", "rogangladen(", "testlrpos(", "testlrneg(" };
		for (final String complexFunctionMarker : complexFunctionMarkers) {
			if (expression.contains( complexFunctionMarker )) {
				return true;
			}
		}

		return false;
	}

	
	
	/**
	 * Unlike the complex-function check, this matches the function text as written, without
	 * lower-casing, so "EXP(" is not detected. Any "^" or "/" anywhere in the text also counts as
	 * non-linear.
	 */
	public boolean checkExpressionToDetectNonLinearFunction(){
		ExtendedNodeFunction func = this.getCurrentNodeFunction();
		if(func==null){
			return false;
		}
		if(func.toString().contains("exp(")){
			return true;
		}
		if(func.toString().contains("log(")){
			return true;
		}
		if(func.toString().contains("ln(")){
			return true;
		}
		if(func.toString().contains("sqrt(")){
			return true;
		}
		
		if(func.toString().contains("sin(")){
			return true;
		}		
		if(func.toString().contains("sinh(")){
			return true;
		}
		if(func.toString().contains("cos(")){
			return true;
		}
		if(func.toString().contains("cosh(")){
			return true;
		}
		if(func.toString().contains("tan(")){
			return true;
		}
		if(func.toString().contains("tanh(")){
			return true;
		}
		if(func.toString().contains("^")){
			return true;
		}
		if(func.toString().contains("/")){
			return true;
		}
		return false;
	}
	
	/* Sets the prior bounds from the bounds taken from the expression, with infinities scaled. */
	public void setPriorBoundsOnNode(){
		// Both prior bounds go through MathsHelper.scaleInfinities, so infinite expression bounds
		// are stored as their scaled values.
		priorLowerBound = MathsHelper.scaleInfinities(lowerBoundFromExpression);
		priorUpperBound= MathsHelper.scaleInfinities(upperBoundFromExpression);
	}

}

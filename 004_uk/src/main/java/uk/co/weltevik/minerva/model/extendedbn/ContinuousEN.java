package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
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
import uk.co.weltevik.minerva.util.nptgenerator.Arithmetic;
import uk.co.weltevik.minerva.util.nptgenerator.Beta;
import uk.co.weltevik.minerva.util.nptgenerator.ChiSquared;
import uk.co.weltevik.minerva.util.nptgenerator.Exponential;
import uk.co.weltevik.minerva.util.nptgenerator.ExtremeValue;
import uk.co.weltevik.minerva.util.nptgenerator.Gamma;
import uk.co.weltevik.minerva.util.nptgenerator.LogNormal;
import uk.co.weltevik.minerva.util.nptgenerator.Logistic;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;
import uk.co.weltevik.minerva.util.nptgenerator.Student;
import uk.co.weltevik.minerva.util.nptgenerator.TNormal;
import uk.co.weltevik.minerva.util.nptgenerator.Triangle;
import uk.co.weltevik.minerva.util.nptgenerator.Uniform;
import uk.co.weltevik.minerva.util.nptgenerator.Weibull;

/**
 *
 * Base class for nodes with continuous states: contains variables that determine if/how the node can dynamically
 * discretise itself in a sampling algorithm, as well as a default for the sampling size used to convert a continuous
 * distribution to discrete intervals.
 */

public abstract class ContinuousEN extends NumericalEN
{
	private static int sampleSize = 3;
	protected static String[] supportedFunctionTypes = { Arithmetic.displayName, Beta.displayName, ChiSquared.displayName, Gamma.displayName, Exponential.displayName, ExtremeValue.displayName, Logistic.displayName, LogNormal.displayName, Normal.displayName, Student.displayName, TNormal.displayName, Triangle.displayName, Uniform.displayName, Weibull.displayName };
	
	protected boolean dynamicallyDiscretisable = false;
	protected double[] sumEntropyErrors = new double[4];
	protected double entropyConvergenceThreshold = -1;
	protected double entropyTarget = -1;
        
        List rangesNotToBeSplit = new ArrayList();
        protected boolean continueToDynamicallyDiscretise = true;
        protected boolean uniformJustSet = false;
        public double sumEntropyError = 0;
        private boolean singleSplit = false;
        private boolean nodeMerged = false;
	private double mergedLower = -Double.MIN_VALUE;
	private double mergedUpper = Double.MAX_VALUE;
	
	private ArrayList listofPercentileLists = new ArrayList(); // a list of all percentileLists
	private List percentileList = new ArrayList(); // list containing: scenario name, lower percentile value, upper percentile value
	
	public double[] tempMarginals = null;

        public List entropyMarginalsList = new ArrayList();

    public ContinuousEN()
    {
    }

	/**
	* Constructor.
	*/
	public ContinuousEN(NameDescription name, CoreBN connBn) throws ExtendedBNException
	{
		super(name, connBn);
	}

	/**
	 * Constructor.
	 */
	public ContinuousEN(NameDescription name, String connNodeId, CoreBN connBn) throws ExtendedBNException
	{
		super(name, connNodeId, connBn);
	}

        /**
         * Converts a continuous node to a non-simulation node, replacing its extended states
         * with the ones described by the supplied data set.
         * @param en A continuous EN which needs to be changed into a non-simulation node
         * @param ds The dataset with which the extended states must be updated, once the simulation node feature is disabled
         * @throws ExtendedStateNumberingException As per {@link #createExtendedStates(DataSet)}
         * @throws ExtendedStateException	As per {@link #createExtendedStates(DataSet)}
         */
        public static void ConvertToNonSimulation(ContinuousEN en, DataSet ds) throws ExtendedStateNumberingException, ExtendedStateException
        {
            // The states are cleared and the simulation flag is turned off before the states are
            // rebuilt from the data set.
            en.getExtendedStates().clear();
            en.setSimulationNode(false);
            en.createExtendedStates(ds);
        }
    /**
     * Returns the default sampling size.
     * @return int
     */
    public static int getSampleSize()
	{
		return sampleSize;
	}
    @Override
    public boolean getNodeMerged()
    {
    	return nodeMerged;
    }
    @Override
    public void setNodeMerged(boolean merged)
    {
    	nodeMerged = merged;
    }

	
	/**
	 * Sets the default sampling size.
	 * @param sampleSize int
	 */
	public static void setSampleSize(int sampleSize)
	{
		ContinuousEN.sampleSize = sampleSize;
	}
	
	/**
	 * Returns true if the node is Simulation Node.
	 * @return boolean
	 */
	public boolean isSimulationNode()
	{
		return dynamicallyDiscretisable;
	}

	/**
	* Sets a simulation property to determine if the node can dynamically create new states on the fly.
	*
	* @param simulationNode boolean
	*/
	public void setSimulationNode(boolean simulationNode)
	{
		setDynamicallyDiscretisable(simulationNode);
	}

    /**
     *
     * @return boolean
     */
    public boolean isDynamicallyDiscretisable()
    {
        return dynamicallyDiscretisable;
    }

    /**
	 * Sets a simulation property to determine if the node can dynamically create new states on the fly.
	 * @param dynamicallyDiscretisable boolean
	 */
	public void setDynamicallyDiscretisable(boolean dynamicallyDiscretisable)
	{
		this.dynamicallyDiscretisable = dynamicallyDiscretisable;
		// An attribute-changed event with code 3 is fired.
		extendedNodeEventGenerator.fireExtendedNodeAttributeChanged(this, 3);
	}
    
    @Override
    protected String constructExtraFieldString()
    {
    	StringBuffer sb = new StringBuffer();
    	// The order of these fields must match what processExtraFields reads back.
    	sb.append("~").append(dynamicallyDiscretisable);
    	sb.append("~").append(entropyConvergenceThreshold);
    	return sb.toString();
    }
    
    @Override
    protected void processExtraFields(StringTokenizer extraFields, double localVersion)
    {
    	if (extraFields != null)
    		{
    		if (extraFields.hasMoreTokens())
    			{
    			// Version 1.6 and later also store the entropy convergence threshold, matching the
    			// two fields written by constructExtraFieldString.
    			dynamicallyDiscretisable = new Boolean(extraFields.nextToken()).booleanValue();
        		if (localVersion >= 1.6 && extraFields.hasMoreTokens()) entropyConvergenceThreshold = Double.parseDouble(extraFields.nextToken());
    			}
    		}
    }

	/**
	 * Returns the entropy errors in an array
	 * @return double[]
	 */
	public double[] getEntropyErrors()
	{
		return sumEntropyErrors;
	}
        /**
	 * Returns the sum entropy error
	 * @return double
	 */
	public double getEntropyError()
	{
		return sumEntropyError;
	}
	/**
	 * Sets the last four entropy errors
	 * (for dynamic discretisation)
	 * @param currentSumEntropyError double[]
	 * @throws ExtendedBNException if the array does not hold exactly four errors
	 */
	public void setDdRelativeSumWidthEntropyErrors(double[] currentSumEntropyError) throws ExtendedBNException
	{
		// Exactly four values are required. addEntropyErrorValue shifts through indexes 0 to 3.
		if (currentSumEntropyError.length != 4) throw new ExtendedBNException("An attempt to set the relative sum Width entropy error has failed because the correct, number of errors is not supplied.");
		// The array is stored by reference. The copying callers clone it before passing it in.
		this.sumEntropyErrors = currentSumEntropyError;
	}

	/**
	 * Adds an entropy error value to the node.
	 * Some clients may want to add entropy error values in order to work out when to stop the dynamic discretisation algorithm.
	 * @param sumEntropyErrorValue double
	 */
	public void addEntropyErrorValue(double sumEntropyErrorValue)
	{
		// This is a sliding window of the last four errors: the oldest drops out of index 0 and
		// the newest goes to index 3.
		this.sumEntropyErrors[0] = this.sumEntropyErrors[1];
		this.sumEntropyErrors[1] = this.sumEntropyErrors[2];
		this.sumEntropyErrors[2] = this.sumEntropyErrors[3];
		this.sumEntropyErrors[3] = sumEntropyErrorValue;
	}
    
	public boolean isContinueToDynamicallyDiscretise()
    {
        return continueToDynamicallyDiscretise;
    }

    public void setContinueToDynamicallyDiscretise(boolean continueToDynamicallyDiscretise)
    {
        this.continueToDynamicallyDiscretise = continueToDynamicallyDiscretise;
    }
    
    public void addRangeNotToBeSplit( Range doNotSplit )
    {
        rangesNotToBeSplit.add( doNotSplit );
    }
    
    public List getRangesNotToBeSplit( )
    {
        return rangesNotToBeSplit;
    }

    public void resetRangesNotToBeSplitList()
    {
        // A new list is created rather than clearing the old one, so any list handed out earlier
        // keeps its contents.
        rangesNotToBeSplit = new ArrayList();
    }
    
    @Override
    public DataSet createDataSetFromNumericValue(double value, NameDescription name) throws ExtendedBNException
    {
    	try
			{
			DataSet dataSet = new DataSet((NameDescription)name.clone(), this.id);
			ExtendedState firstState = (ExtendedState) this.extendedStates.get(0);
			ExtendedState lastState = (ExtendedState) this.extendedStates.get(this.extendedStates.size() - 1);
			Range firstRange = MathsHelper.scaleInfinities(firstState.getRange());
			Range lastRange = MathsHelper.scaleInfinities(lastState.getRange());
			
			// A value below the first bound maps to the first state, and a value at or above the
			// last bound maps to the last state. The dataset always gets one point while the value
			// is inside or outside the range; it may come back empty only if no state contains the
			// value.
			if (value < firstRange.getLowerBound())
				{
				// Is it below the lowest bound of the first state?
				dataSet.addDataPoint(new DataPoint(firstRange.toString(), 1, firstState.getId()));
				return dataSet;
				}
			else if (value >= lastRange.getUpperBound())
				{
				// Is it above the upper bound of the last state?
				dataSet.addDataPoint(new DataPoint(lastRange.toString(), 1, lastState.getId()));
				return dataSet;
				}
			
			for (int i = 0; i < extendedStates.size(); i++)
				{
				ExtendedState es = extendedStates.get(i);
				int currentId = es.getId();
				Range currentRange = MathsHelper.scaleInfinities(es.getRange());
				// The neighbours decide which side of a shared boundary owns it when the neighbour
				// is a zero-width discrete state.
				boolean discreteNeighbours[] = areNeighboringStatesDisceteValues(i);
				if (currentRange.contains(value, discreteNeighbours[0], discreteNeighbours[1]))
					{
					dataSet.addDataPoint(new DataPoint(currentRange.toString(), 1, currentId));
					return dataSet;
					}
				
				}
			return dataSet;
			}
    	catch (Exception e)
    		{
    		throw new ExtendedBNException(e);
    		}
    }
    
    @Override
    public String getTargetValueAsString()
    {
    	if (this.targetValuePresent) 
    		{
    		return String.valueOf(this.targetValue);
    		}
    	else
    		{
    		return "";
    		}
    }
    
    @Override
    public void setTargetValueFromString(String text)
    {
    	try
    		{
    		double value = Double.parseDouble(text);
    		Range rangeOfNode = getTargetValueRange(false);
    		double lower = rangeOfNode.getLowerBound();
    		double upper = rangeOfNode.getUpperBound();
    		// The parsed target is clamped into the node's unscaled range.
    		if (value < lower)
    			this.targetValue = lower;
    		else if (value > upper)
    			this.targetValue = upper;
    		else
    			this.targetValue = value;
    		this.targetValuePresent = true;
    		}
    	catch (Exception e)
    		{
    		// Text that cannot be parsed clears the target: the value becomes 0 and it is marked
    		// absent.
    		targetValue = 0;
    		this.targetValuePresent = false;
    		}
    }
    
    /**
     * Returns the range that the target value of this node can take
     * @param scaledInfinities if true, infinite bounds are replaced by their scaled values
     * @return the range from the lower bound of the first state to the upper bound of the last state
     * @throws ExtendedBNException 
     */
    @Override
    public Range getTargetValueRange(boolean scaledInfinities) throws ExtendedBNException
    {
    	try
    		{
    		ExtendedState firstState = (ExtendedState) extendedStates.get(0);
    		ExtendedState lastState = (ExtendedState) extendedStates.get(extendedStates.size() - 1);
    		Range firststateRange = firstState.getRange();
    		if (scaledInfinities) firststateRange = MathsHelper.scaleInfinities(firststateRange);
    		Range laststateRange = lastState.getRange();
    		if (scaledInfinities) laststateRange = MathsHelper.scaleInfinities(laststateRange);

    		double start = firststateRange.getLowerBound();
    		double end = laststateRange.getUpperBound();
			return new Range(start, end);
    		}
    	catch (Exception e)
    		{
    		throw new ExtendedBNException(e);
    		}
    }
    
    @Override
    public double getScaledTargetValue() throws ExtendedBNException
    {
    	try
    		{
    		double scaledTarget = 0;
    		DataSet ds = createEmptyDataSet();
    		List dataPoints = ds.getDataPoints();
    		for (int i = 0; i < dataPoints.size(); i++)
    			{
    			IntervalDataPoint idp = (IntervalDataPoint) dataPoints.get(i);
    			// If the target lies in no interval, the result is the index of the last interval.
    			// Otherwise it is the state index plus the fraction across that state. For
    			// example, target 7 in [5,10] at index 2 gives 2.4.
    			scaledTarget = i;
    			double lb = idp.getIntervalLowerBound();
    			double ub = idp.getIntervalUpperBound();
    			if (targetValue >= lb && targetValue < ub)
    				{
    				// found the state that the scaledTarget falls into
    				double dividend = targetValue - lb;
    				double ratio = dividend/(ub - lb);
    				scaledTarget = i + ratio;
    				break;
    				}
    			}
    		return scaledTarget;
    		}
    	catch (Exception e)
			{
			throw new ExtendedBNException(e);
			}
    }
    
    /**
     * Returns the index of the state with a non-zero marginal whose median is closest to the
     * numerical value of the specified state. If more than one state has the same difference,
     * the state with the lowest index is returned.
     *
     * @param indexOfES int
     * @param 	marginals DataSet
     * @return int  The index of the closest median state, -1 if none
     */
    protected int getClosestMedianStateIndex(int indexOfES, DataSet marginals) throws MinervaRangeException
    {
    	ExtendedState es = (ExtendedState) this.extendedStates.get(indexOfES);
        double esNumericValue = es.getNumericalValue();
        int closestStateIndex = -1;
        double diff = Double.MAX_VALUE;
        List dps = marginals.getDataPoints();
        for (int i = 0; i < dps.size(); i++)
            {
            DataPoint dp = (DataPoint) dps.get(i);
            // This assumes the data points are in the same order as the extended states.
            ExtendedState state = (ExtendedState) extendedStates.get(i);
            if (dp.getValue() != 0)
                {
                Range r = MathsHelper.scaleInfinities(state.getRange());
                double median = (r.getUpperBound() + r.getLowerBound()) / 2.0;
                double tdiff = 0;
                // This is the absolute distance. A later state wins only on a strictly smaller
                // distance, so ties keep the lower index.
                if (median <= esNumericValue)
                    {
                    tdiff = esNumericValue - median;
                    }
                else if (median > esNumericValue)
                    {
                    tdiff = median - esNumericValue;
                    }
                if (tdiff < diff)
                   {
                   diff = tdiff;
                   closestStateIndex = i;
                   }
                }
            }
        return closestStateIndex;
    }
    
	@Override
	protected DataPoint createDataPointFromExtendedState(ExtendedState es, double value) throws ExtendedBNException
	{ 
		try
			{
            Range r = es.getRange();
            return new IntervalDataPoint(es.getName().getShortDescription(), value, es.getId(), r.getLowerBound(), r.getUpperBound());	
			}
		catch (Exception e)
			{
			throw new ExtendedBNException(e);
			}
	}//createDataPointFromExtendedState()

	/**
	 * Creates a dataset with the extended states (range) in it.
	 * @return an empty dataset
	 * @throws ExtendedBNException
	 */
	protected DataSet createEmptyDataSet() throws ExtendedBNException
	{
		DataSet ds = new DataSet(getName(), getId());
		try
    		{
    		for (int i = 0; i < getExtendedStates().size(); i++)
    			{
    			ExtendedState state = (ExtendedState) getExtendedStates().get(i);
    			Range r = state.getRange();
    			IntervalDataPoint idp = new IntervalDataPoint(0, state.getId(), r.getLowerBound(), r.getUpperBound());
    			this.setNameOfIntervalDataPoint(idp);
    			ds.addDataPoint(idp);
    			}
    		return ds;
    		}
    	catch (Exception e) 
    		{
    		throw new ExtendedBNException(e);
    		}
	}
    
    @Override
    public void cloneTypeSpecific(ExtendedNode oldEXN) throws ExtendedBNException
    {
    	ContinuousEN cexn = (ContinuousEN) oldEXN;
    	setDynamicallyDiscretisable(cexn.isDynamicallyDiscretisable());
    	// The errors are cloned so that the two nodes never share the array.
    	setDdRelativeSumWidthEntropyErrors((double[])cexn.getEntropyErrors().clone());
    	setContinueToDynamicallyDiscretise(cexn.isContinueToDynamicallyDiscretise());
    }
    
    @Override
    public ExtendedNode copy(Class type) throws ExtendedBNException
	{
		ExtendedNode en = super.copy(type);
		if (en instanceof ContinuousEN)
			{
			ContinuousEN cen = (ContinuousEN) en;
	    	cen.setDynamicallyDiscretisable(this.dynamicallyDiscretisable);
	    	cen.setDdRelativeSumWidthEntropyErrors((double[])this.sumEntropyErrors.clone());
	    	cen.setContinueToDynamicallyDiscretise(this.continueToDynamicallyDiscretise);
	    	}
		return en;
	}
    public void setUniform()
    {
    	// The function mode is set and a uniform distribution is built over the node's scaled
    	// first and last bounds, stored as strings.
    	this.setFunctionMode(1);
        String lower = String.valueOf(this.getFirstBound());
        String upper = String.valueOf(this.getLastBound());
        List currentParams = new ArrayList();
        currentParams.add(lower);
        currentParams.add(upper);
        setCurrentNodeFunction(new ExtendedNodeFunction(Uniform.displayName, currentParams, 1));
        uniformJustSet = true;
    }
    
    public boolean isUniformJustSet()
    {
        return uniformJustSet;
    }

    public void setUniformJustSet(boolean uniformJustSet)
    {
        this.uniformJustSet = uniformJustSet;
    }
    /**
     * Merge a range of extended states together.
     *
     * @param startIndex int
     * @param     endIndex int
     * @throws ExtendedNodeMethodNotSupportedException As per {@link ExtendedNode#removeExtendedState(int) }
     * @throws ExtendedBNException
     * @throws MinervaRangeException
     * @return ExtendedState
     */
    public ExtendedState mergeExtendedStates(int startIndex, int endIndex) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException, MinervaRangeException
    {
        return mergeExtendedStates(startIndex, endIndex, true);
    }

    /**
     * Merge a range of extended states together.
     *
     * @param 	startIndex int
     * @param 	endIndex int
     * @param 	resizeCoreNPTs boolean
     * @throws 	ExtendedNodeMethodNotSupportedException As per {@link ExtendedNode#removeExtendedState(int) }
     * @throws	MinervaRangeException 
     * @throws ExtendedBNException 
     * @return	ExtendedState
     */
    public ExtendedState mergeExtendedStates(int startIndex, int endIndex, boolean resizeCoreNPTs) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException, MinervaRangeException
    {
        double lowerBound = ((ExtendedState)extendedStates.get(startIndex)).getRange().getLowerBound();
        double upperBound = ((ExtendedState)extendedStates.get(endIndex)).getRange().getUpperBound();
        boolean justRenameLastState = false;

        // The count is inclusive of both ends. For example, indexes 2..4 give 3 states.
        int numberOfStatesToRemove = endIndex + 1 - startIndex;
        // Merging every state would leave the node empty. Instead one state is kept and its range,
        // name and value are rewritten to cover the merged span.
        if (numberOfStatesToRemove == extendedStates.size())
            {
            justRenameLastState = true;
            numberOfStatesToRemove--;
            }
        //collect the ids first, since removing states shifts the indices
        int[] extendedStatesToRemoveIds = new int[numberOfStatesToRemove];
        int counter = 0;
        int indexToRemove = startIndex;
        while (counter < numberOfStatesToRemove)
            {
            // Ids are gathered before any removal, because removing a state shifts the positions
            // of the states after it.
            extendedStatesToRemoveIds[counter++] = ((ExtendedState)extendedStates.get(indexToRemove)).getId();
            indexToRemove++;
            }
        for (int i = 0; i < extendedStatesToRemoveIds.length; i++)
        	removeExtendedState(extendedStatesToRemoveIds[i]);


        //add a new state
        Range newStateRange = new Range(lowerBound, upperBound);
        ExtendedState newState;

        if (justRenameLastState) //all states merged into 1 bigger range (only 1 state left)
            {
            //rename last state to new range
            ExtendedState lastState = (ExtendedState)extendedStates.get(0);
            lastState.setRange(newStateRange);
            lastState.setNumericalValue(newStateRange.midPoint());
            lastState.setName(new NameDescription(newStateRange.toString(), newStateRange.toString()));
            newState = lastState;
            }
        else
            newState = insertExtendedState(startIndex, newStateRange, resizeCoreNPTs); //insert new state, resizing core NPTs

        return newState;
    }
    

    
    @Override
    public void listStates()
    {
    	
    	int numberStates = extendedStates.size(); // store the number of states
    	
    	for (int i = 0; i < numberStates; i++)
    	{
    		ExtendedState state = (ExtendedState) extendedStates.get(i);
    		double LowerBound = state.getRange().getLowerBound(); //the lowerbound of the state
    		double UpperBound = state.getRange().getUpperBound(); //the upperbound of the state
	    	System.out.println( "i " + i + " state id " + state.getId()+ " [" + LowerBound +" , " +UpperBound +"]" );
    	       			
    	}
        System.out.println ("\n");

    }
    
    public boolean checkStateHasZeroMarginalValue(ExtendedState estate) throws ExtendedBNException

    {
    	boolean zeroValue = false;
    	if (nodeMerged && !(this instanceof RankedEN))
    	{
        	// Index 1 of entropyMarginalsList is read as the marginals. It must hold at least as
        	// many entries as there are states.
        	double[] marginals2 = (double[])entropyMarginalsList.get(1);

        	Range r = estate.getRange();
        	double lowerBound = r.getLowerBound();
        	double upperBound = r.getUpperBound();
    		for (int i = 0; i < marginals2.length; i++)
    		{
    			ExtendedState state = (ExtendedState)extendedStates.get(i);
    			Range stateRange = state.getRange();
    			double stateLowerBound = stateRange.getLowerBound();
    			double stateUpperBound = stateRange.getUpperBound();
    			// The match is on exact double equality of both bounds.
    			if ( stateLowerBound == lowerBound && stateUpperBound == upperBound && marginals2[i] == 0 )
    			{
    				zeroValue = true;
    				break;
    			}
    			
    		}
    		return zeroValue;
    	}
    	return false;
    }
    	public double getMergedUpper() 
    	{
    		return mergedUpper;
    	}
    	
    	public double getMergedLower() 
    	{
    		return mergedLower;
    	}
    	
    	public void setMergedLower(double mergedLowerValue) 
    	{
    		mergedLower = mergedLowerValue;
    	}
    	
    	public void setMergedUpper(double mergedUpperValue) 
    	{
    		mergedUpper = mergedUpperValue;
    	}
    /**
     * Inserts an extended state with the supplied range at the specified state
     * index
     * @param index
     * @param r
     * @return the inserted state
     * @throws ExtendedNodeMethodNotSupportedException
     * @throws ExtendedBNException
     */
    public ExtendedState insertExtendedState(int index, Range r) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException
    {
        return insertExtendedState(index, r, true);
    }
    
    public ExtendedState insertExtendedState(int index, Range r, boolean resizeCoreNPTs) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException
    {
    	try
			{
			// Infinite bounds are scaled before the midpoint is taken, so the numerical value
			// stays finite.
			double numericalValue = MathsHelper.scaleInfinities(r).midPoint();  
			ExtendedState es = new ExtendedState(index, new NameDescription(r.toString(), r.toString()), numericalValue, r, true);
			//create the ExtendedState
			addExtendedState(es, true, index);
			//add the state at the given index
			CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
			// The core node is reinitialised with the new state names; only then are the
			// connection state indices recalculated.
			connBn.initialiseStates(node, this.getExtendedStateShortNames(), resizeCoreNPTs);
			//recalculate state indexes at the core level, since we resized the coreNPTs
			recalculateConnStateIndices();
			return es;
			}
		catch (CoreBNException e)
			{
			throw new ExtendedBNException(e);
			}
    	catch (MinervaRangeException e)
		{
		throw new ExtendedBNException(e);
		}
    }  
    
	/**
	 * Splits the node for evidence into three states: below, inside and above the supplied range
	 * @param userEnteredToleranceRange	the range of values that the middle state will cover
	 * @return	always false
	 * @throws ExtendedNodeMethodNotSupportedException
	 * @throws ExtendedBNException	if something goes wrong whilst creating new states
	 * @throws MinervaRangeException	if something goes wrong creating a Range
	 * @throws PropagationException 
	 */
	public boolean splitForEvidence(Range userEnteredToleranceRange) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException, MinervaRangeException, PropagationException
	{
		List extendedStates = this.getExtendedStates();
		
		double originalRangeLB = ((ExtendedState)extendedStates.get(0)).getRange().getLowerBound();
		double originalRangeUB = ((ExtendedState)extendedStates.get(extendedStates.size()-1)).getRange().getUpperBound();
		
		// Create new states: { lowerBound - userEnteredToleranceRange.getLowerBound() }, { userEnteredToleranceRange.getLowerBound() - userEnteredToleranceRange.getUpperBound() }, { userEnteredToleranceRange.getUpperBound() - upperBound }
		ExtendedState es = null;
		List extendedStatesNew = new ArrayList();
		
		try
			{
			// Any of these states may fail to build. The exception is passed on, so the node is
			// not rebuilt from a partial state list.
			es = ExtendedState.createContinuousIntervalState(originalRangeLB, userEnteredToleranceRange.getLowerBound());
			es.setId(0);
			extendedStatesNew.add(es);
			es = ExtendedState.createContinuousIntervalState(userEnteredToleranceRange.getLowerBound(), userEnteredToleranceRange.getUpperBound());
			es.setId(1);
			extendedStatesNew.add(es);
			es = ExtendedState.createContinuousIntervalState(userEnteredToleranceRange.getUpperBound(), originalRangeUB);
			es.setId(2);
			extendedStatesNew.add(es);
			}
		catch (MinervaRangeException e)
			{
			throw e;
			}
		
		//create a dataset to update the node to
		DataSet ds = new DataSet();
		for (int j=0; j<extendedStatesNew.size(); j++)
			{
			ExtendedState exs = (ExtendedState)extendedStatesNew.get(j);
			Range r = exs.getRange();
			NameDescription nd = exs.getName();
			IntervalDataPoint dp = new IntervalDataPoint();
			if (nd != null) dp.setLabel(nd.getShortDescription());
			dp.setValue(exs.getNumericalValue());
			if (r!=null)
				{
				dp.setIntervalLowerBound(r.getLowerBound());
				dp.setIntervalUpperBound(r.getUpperBound());
				}
			ds.addDataPoint(dp);
			}		
		
		//update the node
		this.createExtendedStates(ds);

		// This always returns false.
		return false;

	}
    
    @Override
    public ExtendedState createNewExtendedState(int index) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException
	{
		return createNewExtendedState(index, true);    
	}
    
    /**
     * Splits the extended state that is at position <code>index</code> into two states that divide its current range in half,
     * and returns the state that was added.
     *
     * @param index int
     * @param     updateCoreNPTSizes boolean
     * @throws ExtendedNodeMethodNotSupportedException
     * @throws ExtendedBNException
     * @return ExtendedState
     */
    public ExtendedState createNewExtendedState(int index, boolean updateCoreNPTSizes) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException
	{
        boolean rememberName = false;
        NameDescription rememberedName = null;
        // Splitting in two adds one state after the index. The first added state is returned and
        // an event is fired for it.
        List statesAdded = replaceState(index, 2, updateCoreNPTSizes); //split into 2 equal sized ranges
        ExtendedState stateAdded = (ExtendedState) statesAdded.get(0);
        extendedNodeEventGenerator.fireExtendedStateAdded(this, stateAdded);
        return stateAdded;
	}

	/**
	 * Creates a dataset based on the extended states (where a singular midpoint has been defined
	 * for the states.)
	 * @return the dataset
	 * @throws ExtendedStateException
	 * @throws ExtendedBNException
	 */
	@Override
	public DataSet createDataSetForExtendedStates() throws ExtendedStateException, ExtendedBNException
	{
		try
			{
			int numStates = this.extendedStates.size();
			DataSet ds = new DataSet();
			for (int i = 0; i < numStates; i++)
				{
				ExtendedState es = (ExtendedState) extendedStates.get(i);
				Range stateRange = es.getRange();
				IntervalDataPoint idp = new IntervalDataPoint(es.getNumericalValue(), es.getId(), stateRange.getLowerBound(), stateRange.getUpperBound()); 
				ds.addDataPoint(idp);
				}
			return ds;
			}
		catch (Exception e)
			{
			throw new ExtendedStateException(e);
			}
	}
    
    /**
     * Replaces the extended state that is at position <code>index</code> with numDivisions new states. It splits the original state into equal slices.
     *
     * @param index int
     * @param     numDivisions int
     * @throws ExtendedStateException 
     * @return List
     */
    @Override
    public List replaceState(int index, int numDivisions) throws ExtendedStateException
    {
        return replaceState(index, numDivisions, true);
    }
    
    /**
     * Replaces the extended state that is at position <code>index</code> with numDivisions new states. It splits the original state into equal slices.
     *
     * @param 	index int
     * @param 	numDivisions int
     * @param 	updateCoreNPTSizes boolean
     * @throws 	ExtendedStateException	if anything goes wrong while splitting
     * @return 	List			The list of new states created, empty if the index is out of range, or only the original state if it cannot be split
     */
    public List replaceState(int index, int numDivisions, boolean updateCoreNPTSizes) throws ExtendedStateException
    {
    	try
    		{
    		List splitStates = new ArrayList();
    		if (index < 0 || index >= this.extendedStates.size())
    			{
    			return splitStates;
    			}
            ExtendedState stateToSplit = (ExtendedState)this.extendedStates.get(index);
    
            Range rangeToSplit = stateToSplit.getRange();
            
            List splitRanges = performSplit(rangeToSplit, numDivisions);
            // performSplit returned a single range, so the state cannot be split; the original
            // state is returned unchanged.
            if (splitRanges.size() == 1)
            	{
            	//we couldn't split the range any more
        		splitStates.add(stateToSplit);
        		return splitStates;
            	}
            //use the first split range to replace the existing state
                Range r = (Range)splitRanges.get(0);
                // The original state is reused for the first slice, keeping its id. Only the later
                // slices are created as new states.
                stateToSplit.setRange(r); //update the range
                setNameOfStateUsingRange(stateToSplit, r); //update the name
                stateToSplit.setNumericalValue(MathsHelper.scaleInfinities(r).midPoint()); //update numerical value
            
        //create the rest of the new states
        for (int i = 1; i < splitRanges.size(); i++)
            {
            r = (Range)splitRanges.get(i);
            ExtendedState es = new ExtendedState(i, new NameDescription(r.toString(), r.toString()), MathsHelper.scaleInfinities(r).midPoint(), r, true);
            splitStates.add(es); //add to list of new states created
            }
            // The new states go right after the split state, and then the core node is
            // reinitialised.
            addExtendedStates(splitStates, index + 1, true);
			CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
			connBn.initialiseStates(node, this.getExtendedStateShortNames(), updateCoreNPTSizes);
            recalculateConnStateIndices();
            return splitStates;
    		}
    	catch (Exception mre)
    		{
    		throw new ExtendedStateException(mre);
    		}
    }
    
    
    /**
     * Works out the name that the state should have from its range.
     * This is called when replacing an extended state. The default is to use the
     * toString field of the range as the name. Subclasses that don't want states to be
     * named with their range can override this method.
     *
     * @param  es ExtendedState
     * @param  r Range
     */
    public void setNameOfStateUsingRange(ExtendedState es, Range r)
    {
        es.setName(new NameDescription(r.toString(), r.toString()));
    }
    
    /**
     * This method is called from the replaceState() method.
     * This does NOT update the CoreBn or coreNPTs.
     * The method can be overriden to split a range in any way preferred.
     *
     * @param  rangeToSplit The Range object that is to be split into smaller range objects
     * @param   numDivisions The number of divisions required. The performSplit() method should create the required number
     * of ranges using this value AND ALSO the returned List object must contain Range objects, and its size
     * should be the number of divisions specified.
     * @throws  MinervaRangeException 
     * @return List
     */
    protected List performSplit(Range rangeToSplit, int numDivisions) throws MinervaRangeException
    {
        return GenericHelper.splitRange(rangeToSplit, numDivisions, false);

    }
    
	@Override
	public String[] getSupportedFunctionTypes() {
		return supportedFunctionTypes;
	}
    
    List insertedList = new ArrayList();
    public List insertedPointList = new ArrayList();
    public List insertedBoundsList = new ArrayList();
    
    
    /**
     * Splits states so that each supplied value becomes a state boundary, or a discrete single-value
     * state when discreteValueStates is true. Values already inserted before are skipped. If allowed,
     * the node's range is extended first to contain the values.
     */
    public void insertStatesForValues(double[] valuesToInsert, boolean discreteValueStates, boolean updateCoreNPTSizes, boolean allowExtensionToRange) throws MinervaRangeException, ExtendedNodeMethodNotSupportedException, ExtendedBNException
    {
    	// Negative zero is normalised to 0.0. Without this, the Double-boxed contains() checks
    	// against the inserted lists would treat -0.0 and 0.0 as different values.
    	for (int i=0; i<valuesToInsert.length; i++)
    	{
    		if (valuesToInsert[i] == -0.0)
    			valuesToInsert[i] = 0.0;

    		insertedList.add(valuesToInsert[i]);
    	}

    	if (allowExtensionToRange)
    		{
	    	double nodesLowerBound = getFirstBound();
	    	double nodesUpperBound = getLastBound();
	    	
	    	double lowestValueToInsert = Double.MAX_VALUE;
	    	double highestValueToInsert = -Double.MAX_VALUE;
	    	for (int i=0; i<valuesToInsert.length; i++)
	    		{
	    		double avalue = valuesToInsert[i];
	    		if (!Double.isNaN(avalue))
	    			{
		    		if (avalue < lowestValueToInsert)
		    			lowestValueToInsert = avalue;
		    		if (avalue > highestValueToInsert)
		    			highestValueToInsert = avalue;
		    		// These two comparisons have empty bodies and change nothing.
		    		if (avalue < this.mergedLower);
		    		else if (avalue> this.mergedUpper);
	    			}
	    		}
	    	boolean nodeRangesExtended = false;
	    	
	    	// The values used for extending the range are clamped to ±10^15 before the node range
	    	// is compared and widened.
	    	if (lowestValueToInsert < -1*Math.pow(10, 15))
	    		{
	    		lowestValueToInsert = -1*Math.pow(10,15);
	    		}
	    	if (highestValueToInsert > Math.pow(10,15))
	    		{
	    		highestValueToInsert = Math.pow(10,15);
	    		}
	    	// Extending the range can add or rename states. Log-scale boundaries are then added
	    	// when the node has no observation, and the method runs again on the widened range.
	    	if (lowestValueToInsert < nodesLowerBound)
	    		{
	    		extendedStateRangesForValue(lowestValueToInsert, 10, true, updateCoreNPTSizes);
			    if(hasObservation == false)
			    	createLogStates(true);
	    		nodeRangesExtended = true;
	    		}
	    	if (highestValueToInsert > nodesUpperBound)
	    		{
	    		extendedStateRangesForValue(highestValueToInsert, 10, true, updateCoreNPTSizes);
			    if(hasObservation == false)
			    	createLogStates(true);
	    		nodeRangesExtended = true;
	    		}
	    	
	    	if (nodeRangesExtended)
	    		{	    		
	    		//call this method again
	    		insertStatesForValues(valuesToInsert, discreteValueStates, updateCoreNPTSizes, allowExtensionToRange);
	    		}
    		}

		// The pending list is rebuilt. Values already recorded in insertedPointList or
		// insertedBoundsList from earlier calls on this node are skipped, so repeated calls never
		// insert the same value twice.
		insertedList.clear();
       
		
		for (int i = 0; i < valuesToInsert.length; i++)
		{
		
				if (discreteValueStates)
			    {
			    	if (!(insertedPointList.contains(valuesToInsert[i])))
			    	{
			    		insertedList.add(valuesToInsert[i]);
			    		insertedPointList.add(valuesToInsert[i]);
			    	}
			    } 
				else
				{
					if(!(insertedBoundsList.contains(valuesToInsert[i])))
			    	{
			    		insertedList.add(valuesToInsert[i]);
			    		insertedBoundsList.add(valuesToInsert[i]);
			    	}
				}
		}
		// If nothing is new, the method returns without touching the states.
		if (insertedList.isEmpty())
		    return;
		double[] valuesToInsertFiltered = new double[insertedList.size()];
		for (int i = 0; i < insertedList.size(); i++)
			valuesToInsertFiltered[i] = (Double) insertedList.get(i);

    	for (int i=0; i<valuesToInsertFiltered.length; i++)
    	{
    		double valueToInclude = valuesToInsertFiltered[i];
    		if (!Double.isNaN(valueToInclude))
    			{
				boolean allowInsertionOfValue = true;
				// A value inside any range marked not to be split is never inserted.
				for (int j=0; j<rangesNotToBeSplit.size(); j++)
					{
					Range rangeNotToSplit = (Range)rangesNotToBeSplit.get(j);
					if (rangeNotToSplit.contains(valueToInclude))
						{
						//shouldn't split this node
						allowInsertionOfValue = false;
						}
					}
				if (discreteValueStates)
					{
					// A zero-width state already equal to the value means the discrete state
					// exists, so the value is not inserted again.
					for (int j = 0; j < this.extendedStates.size(); j++)
					{
						ExtendedState state = (ExtendedState)extendedStates.get(j);
						Range r = state.getRange();
						//check for existing discrete values
						if (r.getUpperBound()==r.getLowerBound())
						{
							if(valueToInclude == r.getLowerBound())
							{	//do not insert a duplicate discrete value
								allowInsertionOfValue = false;
							}
						}

					}
					}
				if (allowInsertionOfValue)
    			for (int j = 0; j < this.extendedStates.size(); j++)
    			{
		    		ExtendedState state = (ExtendedState)extendedStates.get(j);
		    		Range r = state.getRange();
					// When a neighbour is a zero-width state, the shared bound belongs to that
					// neighbour, so this state's contains test excludes it.
					boolean[] discreteNeighbours = areNeighboringStatesDisceteValues(j);
					boolean excludeUpperBound = discreteNeighbours[1];
		    		if (r.contains(valueToInclude, discreteNeighbours[0], excludeUpperBound))
		    			{
		    			//insert states around valueToInclude
		    			//first check that the value isn't already at a boundary
						Range r_nonScaled = r;
		    			r = MathsHelper.scaleInfinities(r);
		    			if (   ( r_nonScaled.getUpperBound() != Double.POSITIVE_INFINITY && r.getUpperBound()==valueToInclude) || ((r_nonScaled.getLowerBound() != Double.NEGATIVE_INFINITY && r.getLowerBound()==valueToInclude))   )
		    				{
							// For discrete insertion at an existing boundary, the state is split
							// into a zero-width state for the value plus the whole original range.
							// Which of the two comes first depends on whether the value is the
							// lower or the upper bound.
							if (discreteValueStates) {
								// A state that is already zero-width and equal to the value must
								// not be split again; doing so would create a duplicate discrete
								// state.
								if (r.getUpperBound()==r.getLowerBound())
								{
									allowInsertionOfValue = false;
									break;
								}
							double lowbound_new_first = r.getLowerBound();
							
							// create a new discrete state
							Range new_range = new Range(valueToInclude, valueToInclude);
							double upbound_new_last = r.getUpperBound();
														
							// The core NPT sizes are not updated by this split, even when
							// updateCoreNPTSizes is true.
							this.createNewExtendedState(j, false);
							ExtendedState statej = (ExtendedState) extendedStates.get(j);
							ExtendedState statejplus1 = (ExtendedState) extendedStates.get(j+1);
							if(r.getLowerBound() == valueToInclude)
							{
								
								statej.setRange(new_range);
								statejplus1.setRange(new Range(lowbound_new_first, upbound_new_last)); 
							}								
							else								
							{
							statej.setRange(new Range(lowbound_new_first, upbound_new_last));
							
							statejplus1.setRange(new_range);
							}
								

							Range statejRange = statej.getRange();
							statej.setName(new NameDescription(statejRange.toString(), statejRange.toString()));
							//update numerical value
							statej.setNumericalValue(statejRange.midPoint());

							Range statejplus1Range = statejplus1.getRange();
							statejplus1.setName(new NameDescription(statejplus1Range.toString(), statejplus1Range.toString()));
							//update numerical value
							statejplus1.setNumericalValue(statejplus1Range.midPoint());	
							}
							break;
		    				}
		    			
		    			//OK, we need to split the range
		    			//first replace the range with two new states
		    			replaceState(j, 2, updateCoreNPTSizes);
		    			ExtendedState state1 = (ExtendedState) extendedStates.get(j);
		    			double lowerBound = state1.getRange().getLowerBound();
		    			Range newRange1 = new Range(lowerBound, valueToInclude);
		    			state1.setRange(newRange1);
		    			state1.setName(new NameDescription(newRange1.toString(), newRange1.toString()));
		    			//update numerical value
		    			state1.setNumericalValue(newRange1.midPoint());
		    			
		    			//only one state in node if merge
		    			if(extendedStates.size() == 1)
		    				return;
		    			ExtendedState state2 = (ExtendedState) extendedStates.get(j+1);
		    			
		    			
		    			double upperBound = state2.getRange().getUpperBound();
		    			Range newRange2 = new Range(valueToInclude, upperBound);
		    			state2.setRange(newRange2);
		    			state2.setName(new NameDescription(newRange2.toString(), newRange2.toString()));
		    			//update numerical value
		    			state2.setNumericalValue(newRange2.midPoint());	
		
						// For a discrete value, the upper half [value, ub] is split once more into
						// [value,value] and [value,ub], unless one half is already the zero-width
						// state for the value.
						if (discreteValueStates)
							{
							boolean discreteValueExists = false;
							
							double newRange_upperBound = newRange1.getUpperBound();
							if (newRange_upperBound==newRange1.getLowerBound() && newRange1.getLowerBound()==valueToInclude)
								discreteValueExists=true;
							newRange_upperBound = newRange2.getUpperBound();
							if (newRange_upperBound==newRange2.getLowerBound() && newRange2.getLowerBound()==valueToInclude)
								discreteValueExists=true;
							
							if (discreteValueExists)
							{
								break;
							}
							else{	
							int positionToSplit = j+1;
								double lowerbound_state2 = newRange2.getLowerBound();
								double upperBound_state2 = newRange2.getUpperBound();
								
								replaceState(positionToSplit, 2, updateCoreNPTSizes);

								//get the new discrete state
								ExtendedState newDiscrecteState = ((ExtendedState)extendedStates.get(positionToSplit));
								//get the new upper state
								ExtendedState newState2 = (ExtendedState)extendedStates.get(positionToSplit+1);
							
								Range newDiscreteStateRange = new Range(valueToInclude, valueToInclude);
								Range newState2Range = new Range(valueToInclude, upperBound_state2);
								
								//state to split is now the new discrete state
								newDiscrecteState.setRange(newDiscreteStateRange);
								newState2.setRange(newState2Range);
								
								newDiscrecteState.setName(new NameDescription(newDiscreteStateRange.toString(), newDiscreteStateRange.toString()));
								//update numerical value
								newDiscrecteState.setNumericalValue(newDiscreteStateRange.midPoint());
								
								newState2.setName(new NameDescription(newState2Range.toString(), newState2Range.toString()));
								//update numerical value
								newState2.setNumericalValue(newState2Range.midPoint());
							}
							



							}
		    			
						// The pending list is cleared after a successful insertion. The inner loop
						// then stops, so each value splits at most one state.
						insertedList.clear();

						break;
		    			}
    			}
    		}
		
		
		
		
    	}
    }//insertstatesforvalues()
    
    /**
     * Splits states so that each supplied value becomes a state boundary. If allowed,
     * the node's range is extended first to contain the values.
     */
    public void insertBoundsForValues(double[] valuesToInsert, boolean discreteValueStates, boolean updateCoreNPTSizes, boolean allowExtensionToRange) throws MinervaRangeException, ExtendedNodeMethodNotSupportedException, ExtendedBNException
    {
    	if (allowExtensionToRange)
    		{
	    	double nodesLowerBound = getFirstBound();
	    	double nodesUpperBound = getLastBound();
	    	double lowestValueToInsert = Double.MAX_VALUE;
	    	double highestValueToInsert = -Double.MAX_VALUE;
	    	for (int i=0; i<valuesToInsert.length; i++)
	    		{
	    		double avalue = valuesToInsert[i];
	    		if (!Double.isNaN(avalue))
	    			{
		    		if (avalue < lowestValueToInsert)
		    			lowestValueToInsert = avalue;
		    		if (avalue > highestValueToInsert)
		    			highestValueToInsert = avalue;
		    		if (avalue < this.mergedLower);
		    		else if (avalue> this.mergedUpper);
	    			}
	    		}
	    	boolean nodeRangesExtended = false;
	    	
	    	if (lowestValueToInsert < -1*Math.pow(10, 15))
	    		{
	    		lowestValueToInsert = -1*Math.pow(10,15);
	    		}
	    	if (highestValueToInsert > Math.pow(10,15))
	    		{
	    		highestValueToInsert = Math.pow(10,15);
	    		}
	    	if (lowestValueToInsert < nodesLowerBound)
	    		{
	    		extendedStateRangesForValue(lowestValueToInsert, 10, true, updateCoreNPTSizes);
			    if(hasObservation == false)
			    	createLogStates(true);
	    		nodeRangesExtended = true;
	    		}
	    	if (highestValueToInsert > nodesUpperBound)
	    		{
	    		extendedStateRangesForValue(highestValueToInsert, 10, true, updateCoreNPTSizes);
			    if(hasObservation == false)
			    	createLogStates(true);
	    		nodeRangesExtended = true;
	    		}
	    	
	    	if (nodeRangesExtended)
	    		{	    		
	    		// After extending, this delegates to insertStatesForValues rather than to itself.
	    		// The loop below then runs again on the same values; values already at a boundary
	    		// are skipped by the boundary check.
	    		insertStatesForValues(valuesToInsert, discreteValueStates, updateCoreNPTSizes, allowExtensionToRange);
	    		}
    		}
    	for (int i=0; i<valuesToInsert.length; i++)
    	{
    		
    		double valueToInclude = valuesToInsert[i];

    		if (!Double.isNaN(valueToInclude))
    			{
				boolean allowInsertionOfValue = true;
				for (int j=0; j<rangesNotToBeSplit.size(); j++)
					{
					Range rangeNotToSplit = (Range)rangesNotToBeSplit.get(j);
					if (rangeNotToSplit.contains(valueToInclude))
						{
						//shouldn't split this node
						allowInsertionOfValue = false;
						}
					}
				if (allowInsertionOfValue)
    			for (int j = 0; j < this.extendedStates.size(); j++)
    			{
		    		ExtendedState state = (ExtendedState)extendedStates.get(j);
		    		Range r = state.getRange();
					boolean[] discreteNeighbours = areNeighboringStatesDisceteValues(j);
					boolean excludeUpperBound = discreteNeighbours[1];
		    		if (r.contains(valueToInclude, discreteNeighbours[0], excludeUpperBound))
		    			{
		    			//insert states around valueToInclude
		    			//first check that the value isn't already at a boundary
		    			Range r_nonScaled = r;
		    			r = MathsHelper.scaleInfinities(r);
		    			// A value already at a finite bound is left alone. Infinite bounds never
		    			// match, even after scaling.
		    			if (   ( r_nonScaled.getUpperBound() != Double.POSITIVE_INFINITY && r.getUpperBound()==valueToInclude) || ((r_nonScaled.getLowerBound() != Double.NEGATIVE_INFINITY && r.getLowerBound()==valueToInclude))   )
		    				break;
		    			
		    			//OK, we need to split the range
		    			//first replace the range with two new states
		    			replaceState(j, 2, updateCoreNPTSizes);
		    			ExtendedState state1 = (ExtendedState) extendedStates.get(j);
		    			double lowerBound = state1.getRange().getLowerBound();
		    			Range newRange1 = new Range(lowerBound, valueToInclude);
		    			state1.setRange(newRange1);
		    			state1.setName(new NameDescription(newRange1.toString(), newRange1.toString()));
		    			//update numerical value
		    			state1.setNumericalValue(newRange1.midPoint());
		    			
		    			//only one state in node if merge
		    			if(extendedStates.size() == 1)
		    				return;
		    			ExtendedState state2 = (ExtendedState) extendedStates.get(j+1);
		    			
		    			double upperBound = state2.getRange().getUpperBound();
		    			Range newRange2 = new Range(valueToInclude, upperBound);
		    			state2.setRange(newRange2);
		    			state2.setName(new NameDescription(newRange2.toString(), newRange2.toString()));
		    			//update numerical value
		    			state2.setNumericalValue(newRange2.midPoint());		    			
		    			break;
		    			}
    			}
    		}
		
		
		
		
    	}
    }//insertboundsforvalues()
    
    public double getEntropyConvergenceThreshold()
    {
    	return entropyConvergenceThreshold;
    }
    
    public void setEntropyConvergenceThreshold(double entropyConvergenceThreshold)
    {
    	this.entropyConvergenceThreshold = entropyConvergenceThreshold;
    	// An attribute-changed event with code 5 is fired.
    	extendedNodeEventGenerator.fireExtendedNodeAttributeChanged(this, 5);
    }
    
    
    /**
     * Allows the creator of this node to specify an interval in which all data will be stored.
     * Data outside of this interval will be discarded (truncated).
     *
     * @param 	lowerCutoff double
     * @param 	upperCutoff double
     *
     * @throws ExtendedStateException If the upper cutoff is below the lower cutoff, or the states cannot be recreated
     */
    public void truncateStates(double lowerCutoff, double upperCutoff) throws ExtendedStateException
    {
    	//check for valid cutoffs
    	if (upperCutoff < lowerCutoff)
    		{
    		throw new ExtendedStateException("Upper bound must be greater than lower bound.");
    		}
    		{
    		// A cutoff falling inside a range that must not be split is widened to that range's
    		// bound, so truncation never cuts through it.
    		for (int j=0; j<rangesNotToBeSplit.size(); j++)
				{
				Range rangeNotToSplit = (Range)rangesNotToBeSplit.get(j);
				if (rangeNotToSplit.contains(lowerCutoff))
					{
					//resize to the same bounds as the discrete range
					lowerCutoff = rangeNotToSplit.getLowerBound();
					}
				if (rangeNotToSplit.contains(upperCutoff))
					{
					//resize to the same bounds as the discrete range
					upperCutoff = rangeNotToSplit.getUpperBound();
					}
				}
    		}
    	ExtendedState firstState = (ExtendedState)extendedStates.get(0);
    	ExtendedState lastState = (ExtendedState)extendedStates.get(extendedStates.size()-1);
    	try
    	{
        // The state holding the lower cutoff is found with an exclusive upper bound; the state
        // holding the upper cutoff is found with an inclusive one. A cutoff on a shared boundary
        // therefore picks the state that lies above it for the lower cutoff and the state below it
        // for the upper cutoff.
        int newFirstIndex = getIndexOfStateThatContains(lowerCutoff, true);
        // A cutoff outside every state falls back to the node's own outer bound.
        if (newFirstIndex == -1)
        	{
        	newFirstIndex = 0;
        	lowerCutoff = firstState.getRange().getLowerBound();
        	}
        int newLastIndex = getIndexOfStateThatContains(upperCutoff, false);
        // An upper index before the lower one also falls back to the last state and its upper
        // bound.
        if (newLastIndex == -1 || newLastIndex < newFirstIndex)
        	{
        	newLastIndex = this.extendedStates.size()-1;
        	upperCutoff = lastState.getRange().getUpperBound();
        	}
        
        List statesOfInterest = this.extendedStates.subList(newFirstIndex, newLastIndex+1);
        
        //change range of first state and last state
        ExtendedState firstTempState = (ExtendedState)statesOfInterest.get(0);
        ExtendedState lastTempState = (ExtendedState)statesOfInterest.get(statesOfInterest.size()-1);
        
        // The bounds are mutated on the existing Range objects of the kept edge states before the
        // states are rebuilt from a DataSet.
        firstTempState.getRange().setLowerBound(lowerCutoff);
        lastTempState.getRange().setUpperBound(upperCutoff);
        firstTempState.setNumericalValue(firstTempState.getRange().midPoint());		
        lastTempState.setNumericalValue(lastTempState.getRange().midPoint());		
        
        DataSet extendedStatesDataSet = new DataSet();
        for (int i = 0; i < statesOfInterest.size(); i++)
    		{
        	ExtendedState statex = (ExtendedState)statesOfInterest.get(i);
			IntervalDataPoint idp = (IntervalDataPoint) createDataPointFromExtendedState(statex, statex.getNumericalValue());
			extendedStatesDataSet.addDataPoint(idp);
    		}
        
        createExtendedStates(extendedStatesDataSet);
        CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
        connBn.initialiseStates(node, this.getExtendedStateShortNames());
        extendedNodeEventGenerator.fireExtendedNodeStatesReplaced(this);
        
        return;
    	}
		catch (Exception e)
    		{
    		throw new ExtendedStateException(e);
    		}
    }
    
    /**
     * Returns the index of the state that contains the value passed in.
     * Returns -1 if no range contains the value.
     *
     * @param 	value double
     *
     * @return int
     */
    protected int getIndexOfStateThatContains(double value, boolean upperBoundIsExclusive)
    {
        for (int i = 0; i < extendedStates.size(); i++)
            {
            ExtendedState es = (ExtendedState)extendedStates.get(i);
            Range r = es.getRange();
            double lb = r.getLowerBound();
            double ub = r.getUpperBound();
			boolean[] discreteNeighbours = areNeighboringStatesDisceteValues(i);
			// When the next state is zero-width, the upper bound is made exclusive for this
			// index only.
			boolean excludeUpper = upperBoundIsExclusive || discreteNeighbours[1]; //next state is a discrete value state
            if (r.contains(value, discreteNeighbours[0], excludeUpper))
                return i;
            }
        return -1;
    }
    
    /**
     * Gets the lowest bound at state 0.
     * Note: This method could change to work out the extremity by looking over all states, but
     * at the moment it's just assumed that the logically first state has the lowest bound. For
     * most clients this will be the case.
     * For non-interval nodes (and probably for non-continuous nodes in the general case, this method
     * should not be called).
     * @return double
     */
    public double getFirstBound()
    {
        try
        	{
            ExtendedState es = (ExtendedState)extendedStates.get(0);
            return MathsHelper.scaleInfinities(es.getRange()).getLowerBound();
        	}
        catch (MinervaRangeException e)
        	{
            //should not occur
            e.printStackTrace();
            return 0;
        	}
    }
    
    /**
     * Gets the highest bound at the last state.
     * Note: This method could change to work out the extremity by looking over all states, but
     * at the moment it's just assumed that the logically last state has the highest bound. For
     * most clients this will be the case.
     * For non-interval nodes (and probably for non-continuous nodes in the general case, this method
     * should not be called).
     * @return double
     */
    public double getLastBound()
    {
        try
        	{
            ExtendedState es = (ExtendedState)extendedStates.get(extendedStates.size() - 1);
            return MathsHelper.scaleInfinities(es.getRange()).getUpperBound();
        	}
        catch (MinervaRangeException e)
        	{
            //should not occur
            e.printStackTrace();
            return 0;
        	}
    }
    
    /**
     * Sets the name of the supplied interval data point, based on its bounds.
     * This is called in {@link #createEmptyDataSet() }
     *
     * @param  idp IntervalDataPoint
     */
    public void setNameOfIntervalDataPoint(IntervalDataPoint idp)
    {
        // The label is the interval written as "lower - upper".
        idp.setLabel(idp.getIntervalLowerBound() + " - " + idp.getIntervalUpperBound());  
    }
    
    /**
     * Ensures that the range of the extended states includes the specified value
     * @param valueToInclude
     * @param percentageBufferSize If the range requires extending, the extension is the required extension multiplied by this factor (0 extends exactly to the value)
     * @param insertLogStates If true will call the createLogStates method for a simulation node with an observation
     * @param updateCoreNPTSizes Passed on to createLogStates
     * @throws ExtendedStateException 
     * @throws MinervaRangeException 
     */
    public void extendedStateRangesForValue(double valueToInclude, int percentageBufferSize, boolean insertLogStates, boolean updateCoreNPTSizes) throws ExtendedStateException, MinervaRangeException
    {
    	try
			{
	    	ExtendedState lowestState = (ExtendedState)extendedStates.get(0);
	    	ExtendedState highestState = (ExtendedState)extendedStates.get(extendedStates.size()-1);
	
	    	double upper  = getLastBound();
			double lower = getFirstBound();
	    	// A value already inside [first, last] bounds changes nothing.
	    	if (lower <= valueToInclude && valueToInclude <= upper)
			{
				//nothing to do...
				return;
			}
			else if (valueToInclude < lower)
				{
				double newLower;
				double diff = lower - valueToInclude;
					// The edge is moved out by the gap times percentageBufferSize. For example,
					// lower 0, value -5 and factor 10 give a new lower bound of -50; a factor of 0
					// places the bound exactly on the value.
					if ( percentageBufferSize == 0) newLower = valueToInclude;
					else newLower = lower - (diff * percentageBufferSize);
					
					newLower = MathsHelper.removeRoundingError(newLower);
						Range oldRange = lowestState.getRange();
						lowestState.setRange(new Range(newLower, oldRange.getUpperBound()));
					
					String rangeAsString = lowestState.getRange().toString();
					lowestState.setName(new NameDescription(rangeAsString, rangeAsString));
	
					CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
			    	
					// The core state label is updated in place, so the core node keeps the same
					// number of states.
					node.getStateLabels()[0]=rangeAsString;
					
					// Log states are added here only for simulation nodes with an observation.
					if(insertLogStates && this.dynamicallyDiscretisable && this.hasObservation)
						createLogStates(newLower, oldRange.getUpperBound(), updateCoreNPTSizes);
				} //if - (valueToInclude < lower)
            
				else if (valueToInclude > upper)
					{
					double newUpper;
					double diff = valueToInclude - upper;
					if (percentageBufferSize == 0) newUpper = valueToInclude;
					else newUpper = upper + (diff * percentageBufferSize);
					newUpper = MathsHelper.removeRoundingError(newUpper);
					
				    // The upper bound of an integer interval node is pushed one higher, so the
				    // value itself stays inside the last state.
				    if (this instanceof IntegerIntervalEN) //it's an integer interval node - so need to add 1
				        newUpper++;
						Range oldRange = highestState.getRange();
						highestState.setRange(new Range(oldRange.getLowerBound(), newUpper));
						String rangeAsString = highestState.getRange().toString();
						highestState.setName(new NameDescription(rangeAsString, rangeAsString));
		
						CoreBNNode node = connBn.getNodeWithAltId(connNodeId);
				    	
						node.getStateLabels()[node.getStateLabels().length-1]=rangeAsString;
						
						if(insertLogStates && this.dynamicallyDiscretisable && this.hasObservation)
							createLogStates(oldRange.getLowerBound(), newUpper, updateCoreNPTSizes);
					} //else if (valueToInclude > upper)
			}
    	catch (CoreBNNodeNotFoundException e)
        	{
            throw new ExtendedStateException("Problem occured setting the name on the state at the core level.");
        	}
    	catch (ExtendedStateException e)
    		{
            throw new ExtendedStateException("Problem occured setting the name on the state at the core level.");
    		}
    	catch (ExtendedBNException e)
			{
            throw new ExtendedStateException("Problem occured setting the name on the state at the core level.");
			}
    	catch (MinervaRangeException e)
		{
        throw new ExtendedStateException("Problem occured setting the name on the state at the core level.");
		}
    }
    
    /**
     *@param 	stateindex int
     *@return    true if the state's range has a non-zero width
     */
    public boolean isStateSplitable(int stateindex)
    {
            ExtendedState es = (ExtendedState)extendedStates.get(stateindex);
            Range stateRange = es.getRange();
            // Only a positive width counts as splittable; zero-width discrete states are not.
            if (stateRange.getUpperBound() - stateRange.getLowerBound() > 0 )
                    return true;
            return false;
    }
    
    /**
     * Creates a sorted list of state values by un-normalising the range of a continuous node state and starting at the
     * lower value and adding an increment for the variable <code>sampleSize</code>
     *
     * @param 	index int
     * @param 	boundsOnly boolean
     * @return	Object
     * @throws	ExtendedStateException 
     */
    @Override
	public Object getSamplesForState(int index, boolean boundsOnly) throws ExtendedStateException
	{
    	return getSamplesForState(index, boundsOnly, sampleSize);
    }
	
    /**
     * Creates a sorted list of state values by un-normalising the range of a continuous node state and starting at the
     * lower value and adding an increment for the given number of samples
     *
     * @param 	index int
     * @param 	boundsOnly boolean
     * @param 	numberOfSamples int 
     * @return	Object
     * @throws	ExtendedStateException 
     */
	public Object getSamplesForState(int index, boolean boundsOnly, int numberOfSamples) throws ExtendedStateException
	{
    	try
    		{
	    	// When only the bounds are wanted, exactly two samples are returned: the lower and the
	    	// upper bound.
	    	if (boundsOnly) numberOfSamples = 2;
	    	  
	    	ExtendedState es = (ExtendedState)getExtendedStates().get(index);
	    	Range r = MathsHelper.scaleInfinities(es.getRange());
	    	double rangeWidth = r.size();
	    	// A zero-width state yields its single value. This avoids dividing by zero when
	    	// working out the step.
	    	if (rangeWidth == 0) return new double[]{r.midPoint()};
	    	double lower = r.getLowerBound();
	    	double upper = r.getUpperBound();
	    	// The samples are evenly spaced and include both ends. For example, [0,10] with 3
	    	// samples gives 0, 5 and 10.
	    	double stepSize = rangeWidth / ((double)numberOfSamples - 1);
	    	double[] samples = new double[numberOfSamples];
	    	for (int i = 0; i < numberOfSamples; i++)
	    		{
	    	   if (i == 0) samples[i] = lower;
	    	   else
	    		   {
	    	   		// Each sample is built from the one before, so rounding is removed at every
	    	   		// step to stop error piling up.
	    	   		samples[i] = samples[i-1] + stepSize;
	    	   		double sv = samples[i];
	    	   		samples[i] = MathsHelper.removeRoundingError(sv);
	    		   }
	    		} //for
	    	return samples;
    		}
    	catch (MinervaRangeException mre)
    		{
    		throw new ExtendedStateException(mre);
    		}
	}//
	
	/**
	 * Returns an array of the node values that are discrete
	 *
	 * @return double[]
	 */
	@Override
	public double[] getDisceteValues()
    {
        List discreteValues = new ArrayList();
        for (int i = 0; i < extendedStates.size(); i++)
            {
            ExtendedState contExtendedState = (ExtendedState)extendedStates.get(i);
            Range range = contExtendedState.getRange();
            // Zero width marks a discrete-value state.
            if (range.size() == 0)
                {
                discreteValues.add(new Double(range.getLowerBound()));
                }
            }
        double[] values = new double[discreteValues.size()];
        for (int i = 0; i < values.length; i++)
            {
            values[i] = ((Double)discreteValues.get(i)).doubleValue();
            }
        return values;
    }//method getDisceteValues()
	
	/**
	 * Returns an array of the state indexes of node values that are discrete
	 *
	 * @return double[]
	 */
	public double[] getDisceteValuesStateIndexes()
    {
        List discreteValuesStateIndexes = new ArrayList();
        for (int i = 0; i < extendedStates.size(); i++)
            {
            ExtendedState contExtendedState = (ExtendedState)extendedStates.get(i);
            Range range = contExtendedState.getRange();
            if (range.size() == 0)
                {
                discreteValuesStateIndexes.add(new Integer(i));
                }
            }
        double[] values = new double[discreteValuesStateIndexes.size()];
        for (int i = 0; i < values.length; i++)
            {
            values[i] = ((Integer)discreteValuesStateIndexes.get(i)).intValue();
            }
        return values;
    }//method getDisceteValuesStateIndexes()
	
	/**
	 * Tests whether neighboring states are discrete values
	 * returns array of [lower,upper] true if neighbours are discrete values
	 */
	public boolean[] areNeighboringStatesDisceteValues(int stateIndex)
    {
		boolean[] returnArray = {false, false};
		boolean checkLower = true;
		boolean checkUpper = true;
		// The first state has no lower neighbour and the last state has no upper neighbour, so
		// those sides are reported as false.
		if (stateIndex == 0)
			checkLower = false;
		if (stateIndex == extendedStates.size()-1)
			checkUpper = false;

		if (checkLower)
		{
			 ExtendedState contExtendedState = (ExtendedState)extendedStates.get(stateIndex-1);
	         Range range = contExtendedState.getRange();
	         if (range.size() == 0)
	         	returnArray[0] = true;
		}
		if (checkUpper)
			{
	         ExtendedState contExtendedState = (ExtendedState)extendedStates.get(stateIndex+1);
	         Range range = contExtendedState.getRange();
	         if (range.size() == 0)
	         	returnArray[1] = true;
			}
			
		return returnArray;
    }	
    
   public void createLogStates(boolean updateCoreNPTSizes) throws ExtendedBNException, ExtendedStateException, MinervaRangeException
    {
	   Range rangeOfNode = getTargetValueRange(false);
	   double lower = rangeOfNode.getLowerBound();
   	   double upper = rangeOfNode.getUpperBound();
   	   createLogStates(lower, upper, updateCoreNPTSizes);
    }//method createLogStates()
    
    /**
     * Inserts state boundaries at powers of ten contained in the given range, plus 0
     * (and small values between 0 and 1 for the unit interval).
     * @param from
     * @param to
     * @throws ExtendedBNException
     * @throws ExtendedStateException
     * @throws MinervaRangeException
     */
    public void createLogStates(double from, double to, boolean updateCoreNPTSizes) throws ExtendedBNException, ExtendedStateException, MinervaRangeException
    {
    	List logValues = new ArrayList();
    	boolean lowerIsNegative = false;
    	boolean upperIsNegative = false;

    	double lower = from;
    	double upper = to;
    	
    	//if the lower bound is at most minus 10^6, reset it to minus 10^6 and add large negative values
    	if (lower <= -1*Math.pow(10,6))
    	{
			lower = -1*Math.pow(10,6);
			logValues.add(new Double(-1*Math.pow(10,15)));
			logValues.add(new Double(-1*Math.pow(10,12)));
			logValues.add(new Double(-1*Math.pow(10,10)));
    	}
    	//if the upper bound is at least 10^6, reset it to 10^6 and add large positive values
    	if (upper >= Math.pow(10,6))
    	{
			upper = Math.pow(10,6);
			logValues.add(new Double(Math.pow(10,15)));
			logValues.add(new Double(Math.pow(10,12)));
			logValues.add(new Double(Math.pow(10,10)));
    	}
		
     	//Check if node is entirely positive, entirely negative, or traverses negative and positive    	
    	if (lower < 0)
    		lowerIsNegative = true;
       	if (upper < 0)
       		upperIsNegative = true;
    	
    	//if node is entirely negative then add in negative values
    	if (lowerIsNegative && upperIsNegative)
    	{
			double reversedLower = -upper;
			upper = -lower;
			lower = reversedLower;
	      
	      //get the log values for the positive range
			double[] logvalues = MathsHelper.getContainedLogValues(lower, upper);
	      //take the log values and add in the negative values
			for (int i=logvalues.length-1; i>=0; i--)
			{
				double value = logvalues[i];
				logValues.add(new Double(-value));
			}	
			reversedLower = -upper;
			upper = -lower;
			lower = reversedLower;
    	}
		
		//if node is entirely positive then add in positive values
		if (!lowerIsNegative && !upperIsNegative)
		{
			double[] logvalues = MathsHelper.getContainedLogValues(lower, upper);
			for (int i=0; i<logvalues.length; i++)
			{
				double value = logvalues[i];
				logValues.add(new Double(value));
			}
		}
		//if node traverses zero then add in positive and negative values
		if (lowerIsNegative && !upperIsNegative)
		{
			// For a range that crosses zero, the negative side is mirrored to positive for
			// getContainedLogValues, negated back, and added from most negative upwards.
			double upperFacade = -lower;
			double[] logvaluesLower = MathsHelper.getContainedLogValues(0, upperFacade);
			//put in reverse order
			for (int i=logvaluesLower.length-1; i>=0; i--)
			{
				double value = logvaluesLower[i];
				logValues.add(new Double(-value));
			}
			double[] logvaluesUpper = MathsHelper.getContainedLogValues(0, upper);
			for (int i=0; i<logvaluesUpper.length; i++)
			{
				double value = logvaluesUpper[i];
				logValues.add(new Double(value));
			}   
		}
		
		//add 0 in
		logValues.add(new Double(0));

		double[] smallLogValues = {1.0e-6, 1.0e-5, 1.0e-4, 1.0e-3, 1.0e-2, 1.0e-1, 0.9, 0.999999};
		
		boolean negative = false;
		boolean positive = false;
		
		//unit interval
		if (lower == 0 && upper == 1)
			positive = true;
		
		for (int i=0; i<smallLogValues.length; i++)
		{
			if (positive)
				logValues.add(new Double(smallLogValues[i]));
		}

		double[] valuesToInsert = new double[logValues.size()];
		for (int i=0; i<logValues.size(); i++)
		{
			valuesToInsert[i] = ((Double) logValues.get(i)).doubleValue();
		}
			
		// The values go in as boundaries, not discrete states, and the range may be extended to
		// contain them.
		insertStatesForValues(valuesToInsert, false, updateCoreNPTSizes, true);
		
       }//method createLogStates()
    

    /**
     * Inserts state boundaries at the powers of ten (from 100 upwards, positive and negative)
     * that lie inside the given range, unless the range is the node type's full range.
     */
    public void createLogStatesDuringSplitting(double from, double to, boolean updateCoreNPTSizes) throws ExtendedBNException, ExtendedStateException, MinervaRangeException
    {
    	List logValues = new ArrayList();

    	double lower = from;
    	double upper = to;
    	double lowerLimit = 0;
    	double upperLimit = 0;
       	if (this instanceof IntegerIntervalEN)
       		lowerLimit = -Integer.MAX_VALUE;
       	else
       		lowerLimit = Double.NEGATIVE_INFINITY;
       	
       	if (this instanceof IntegerIntervalEN)
       		upperLimit = Integer.MAX_VALUE;
       	else
       		upperLimit = Double.POSITIVE_INFINITY;
    	
       	// Nothing is added when the range is the node type's full range. For an integer interval
       	// node that is ±Integer.MAX_VALUE; otherwise it is the two infinities.
       	if (lower==lowerLimit && upper==upperLimit)
       		;//do nothing
       	else
       	{
       		// A power of ten is added only when it lies in (lower, upper]. Each one becomes a
       		// boundary through insertStatesForValues.
       		if (lower < -100 && upper >= -100)
       			logValues.add(new Double(-100));
       		if (lower < -1000 && upper >= -1000)
       			logValues.add(new Double(-1000));
       		if (lower < -10000 && upper >= -10000)
       			logValues.add(new Double(-10000));
       		if (lower < -100000 && upper >= -100000)
       			logValues.add(new Double(-100000));
       		if (lower < -1*Math.pow(10,6) && upper >= -1*Math.pow(10,6))
       			logValues.add(new Double(-1*Math.pow(10,6)));
       		if (lower < -1*Math.pow(10,7) && upper >= -1*Math.pow(10,7))
       			logValues.add(new Double(-1*Math.pow(10,7)));
       		if (lower < -1*Math.pow(10,8) && upper >= -1*Math.pow(10,8))
       			logValues.add(new Double(-1*Math.pow(10,8)));
       		if (lower < -1*Math.pow(10,9) && upper >= -1*Math.pow(10,9))
       			logValues.add(new Double(-1*Math.pow(10,9)));
       		if (lower < -1*Math.pow(10,10) && upper >= -1*Math.pow(10,10))
       			logValues.add(new Double(-1*Math.pow(10,10)));
       		if (lower < -1*Math.pow(10,11) && upper >= -1*Math.pow(10,11))
       			logValues.add(new Double(-1*Math.pow(10,11)));
       		if (lower < -1*Math.pow(10,12) && upper >= -1*Math.pow(10,12))
       			logValues.add(new Double(-1*Math.pow(10,12)));
       		if (lower < -1*Math.pow(10,13) && upper >= -1*Math.pow(10,13))
       			logValues.add(new Double(-1*Math.pow(10,13)));
       		if (lower < -1*Math.pow(10,14) && upper >= -1*Math.pow(10,14))
       			logValues.add(new Double(-1*Math.pow(10,14)));
       		if (lower < -1*Math.pow(10,15) && upper >= -1*Math.pow(10,15))
       			logValues.add(new Double(-1*Math.pow(10,15)));
       		// This test uses two different exponents and adds -10^15 a second time. The repeat is
       		// filtered out by insertedBoundsList.
       		if (lower < -1*Math.pow(10,16) && upper >= -1*Math.pow(10,14))
       			logValues.add(new Double(-1*Math.pow(10,15)));
       		
       		if (lower < 100 && upper >= 100)
       			logValues.add(new Double(100));
       		if (lower < 1000 && upper >= 1000)
       			logValues.add(new Double(1000));
       		if (lower < 10000 && upper >= 10000)
       			logValues.add(new Double(10000));
       		if (lower < 100000 && upper >= 100000)
       			logValues.add(new Double(100000));
       		if (lower < Math.pow(10,6) && upper >= Math.pow(10,6))
       			logValues.add(new Double(Math.pow(10,6)));
       		if (lower < Math.pow(10,7) && upper >= Math.pow(10,7))
       			logValues.add(new Double(Math.pow(10,7)));
       		if (lower < Math.pow(10,8) && upper >= Math.pow(10,8))
       			logValues.add(new Double(Math.pow(10,8)));
       		if (lower < Math.pow(10,9) && upper >= Math.pow(10,9))
       			logValues.add(new Double(Math.pow(10,9)));
       		if (lower < Math.pow(10,10) && upper >= Math.pow(10,10))
       			logValues.add(new Double(Math.pow(10,10)));
       		if (lower < Math.pow(10,11) && upper >= Math.pow(10,11))
       			logValues.add(new Double(Math.pow(10,11)));
       		if (lower < Math.pow(10,12) && upper >= Math.pow(10,12))
       			logValues.add(new Double(Math.pow(10,12)));
       		if (lower < Math.pow(10,13) && upper >= Math.pow(10,13))
       			logValues.add(new Double(Math.pow(10,13)));
       		if (lower < Math.pow(10,14) && upper >= Math.pow(10,14))
       			logValues.add(new Double(Math.pow(10,14)));
       		if (lower < Math.pow(10,15) && upper >= Math.pow(10,15))
       			logValues.add(new Double(Math.pow(10,15)));
       		if (lower < Math.pow(10,16) && upper >= Math.pow(10,16))
       			logValues.add(new Double(Math.pow(10,16)));
      	}
       	
		double[] valuesToInsert = new double[logValues.size()];
		for (int i=0; i<logValues.size(); i++)
		{
			valuesToInsert[i] = ((Double) logValues.get(i)).doubleValue();
		}
		
		insertStatesForValues(valuesToInsert, false, updateCoreNPTSizes, true);

       }//method createLogStatesDuringSplitting()
    
    public void removeExtendedStates(int startIndex, int endIndex, boolean resizeCoreNPTs) throws ExtendedNodeMethodNotSupportedException, ExtendedBNException, MinervaRangeException
    {
        // Ids are gathered before removal, because removing states shifts their indexes.
        int numberOfStatesToRemove = endIndex + 1 - startIndex;
        int[] extendedStatesToRemoveIds = new int[numberOfStatesToRemove];
        int counter = 0;
        int indexToRemove = startIndex;
        while (counter < numberOfStatesToRemove)
            {
            extendedStatesToRemoveIds[counter++] = ((ExtendedState)extendedStates.get(indexToRemove)).getId();
            indexToRemove++;
            }
        for (int i = 0; i < extendedStatesToRemoveIds.length; i++)
        	removeExtendedState(extendedStatesToRemoveIds[i]);
    }

    public void setPercentileSettingsOnNodeForScenario (String scenarioName, double lower, double upper)
    {
    	List percentileList = new ArrayList();
    	percentileList.add(scenarioName);
    	percentileList.add(lower);
    	percentileList.add(upper);
    	listofPercentileLists.add(percentileList);
    }
    
public List getPercentileSettingsOnNodeForScenario (String scenarioName)
    {
    	String scenarioNameFromList;
    	List localPercentileList = new ArrayList();
    	
    	if (scenarioName == null || scenarioName.isEmpty()) //no scenario name set so list with 25 and 75 percentile - no match
    	{
        	localPercentileList.add("no scenario match");
        	localPercentileList.add(new Double(25.0));
        	localPercentileList.add(new Double(75.0));
        	return localPercentileList;
    	}
    	
    	
    	// The search runs backwards, so the most recently added entry for a scenario wins.
    	for (int i = listofPercentileLists.size() - 1; i >= 0; i--)
     	{
    		localPercentileList = (List) listofPercentileLists.get(i);
    		scenarioNameFromList = localPercentileList.get(0).toString();
    		if (scenarioName.equals(scenarioNameFromList)) //found scenario in percentile list
    			return localPercentileList;
     	}
    	//scenario didn't match so no bounds stored in percentile list
    	localPercentileList = new ArrayList();
    	localPercentileList.add("no scenario match");
    	localPercentileList.add(new Double(25.0));
    	localPercentileList.add(new Double(75.0));
    	return localPercentileList;
    }
    	/**
    	 * 
    	 * @param nodeScenarioPercentileList	maps this node to its list of scenario name, lower and upper percentile
    	 */
    public void setPercentileSettingsOnNodeForMultipleScenarios (Map nodeScenarioPercentileList)
    {
    	percentileList = (List) nodeScenarioPercentileList.get(this);

    	
    	// The loop runs once per entry in the map but always reads the same three elements of this
    	// node's list.
    	for (int i = nodeScenarioPercentileList.size() - 1; i >= 0; i--)
     	{
    		String scenarioName = (String) percentileList.get(0);
     		double lower = (Double) percentileList.get(1);
    		double upper = (Double) percentileList.get(2);
    		setPercentileSettingsOnNodeForScenario(scenarioName, lower, upper);
     	}
    }
	public List getPercentileSettingsAndValues(MarginalDataItem mdi)
	{
		List percentileSettings = this.getPercentileSettingsOnNodeForScenario(mdi.getScenarioName()); //percentileSettings[1] is lower bound & [2] is higher
		double lowerPercentileSetting = (Double) percentileSettings.get(1);
		double upperPercentileSetting = (Double) percentileSettings.get(2);
 		
 		DataSet connDataSet = mdi.getDataset();
 		
		double lowerPercentileValue = 0;
		double upperPercentileValue = 0;

		try {
			// When the percentile cannot be computed, the exception is dropped and the value stays
			// 0.
			lowerPercentileValue = MathsHelper.percentile(lowerPercentileSetting, connDataSet);
			upperPercentileValue = MathsHelper.percentile(upperPercentileSetting, connDataSet);
		}

		catch (Exception e)
		{
		}
		
    	List localPercentileValueList = new ArrayList();
    	localPercentileValueList.add(lowerPercentileSetting);
    	localPercentileValueList.add(lowerPercentileValue);
    	localPercentileValueList.add(upperPercentileSetting);
    	localPercentileValueList.add(upperPercentileValue);
        mdi.lowerPercentile = lowerPercentileValue; // store these ready for display panel
        mdi.upperPercentile = upperPercentileValue; //
    	return localPercentileValueList;
	}
	
	public void setSingleSplit(boolean value)
	{
		singleSplit = value;
		
	}
	
	public boolean getSingleSplit ()
	{
		return singleSplit;
		
	}

	public boolean checkExpressionToDetectComplexFunction()
	{
		ExtendedNodeFunction func = this.getCurrentNodeFunction();

        // These are plain substring tests on the function text. For example, "sinh" already
        // matches "sin", and any name containing "pi" or "ln" also matches.
        if (func.toString().contains("exp")) 
                return true; 
        
        if (func.toString().contains("log")) 
            return true;

        if (func.toString().contains("ln")) 
            return true;

        if (func.toString().contains("sqrt")) 
            return true; 

        if (func.toString().contains("mod")) 
            return true; 

        if (func.toString().contains("%")) 
            return true; 

        if (func.toString().contains("abs")) 
            return true; 

        if (func.toString().contains("sin")) 
            return true; 

        if (func.toString().contains("sinh")) 
            return true; 
        
        if (func.toString().contains("cos")) 
            return true; 

        if (func.toString().contains("cosh")) 
            return true; 

        if (func.toString().contains("tan")) 
            return true; 

        if (func.toString().contains("tanh")) 
            return true; 
        
        if (func.toString().contains("pi")) 
            return true; 

        return false;
	}
}//class

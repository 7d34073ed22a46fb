package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.model.StringDataPoint;
import uk.co.weltevik.minerva.util.nptgenerator.complex.ExtendedString;

public class NPTGenerator implements Progressable { 

	ExtendedNode functionNode;
	List parentNodes;
	
	/**
	 * Counts the parent nodes that are dynamically discretisable or connectable input nodes.
	 */
	private int getDDParentNodeCount(ExtendedNode node){
		int count = 0;
		// Any exception, including one from getParentNodes, returns the count reached so far; the
		// other counters below do the same.
		try{
			List ppnodes = ebn.getParentNodes(node);
			for(int p=0;p<ppnodes.size();p++){
				ExtendedNode pnode = (ExtendedNode)ppnodes.get(p);
				if(pnode instanceof ContinuousEN && (((ContinuousEN)pnode).isDynamicallyDiscretisable()|| ((ContinuousEN)pnode).isConnectableInputNode()  ))
					count++;
			}
		}catch(Exception e){}

		return count;	
	}
	
	/**
	 * Counts the number of ranked parent nodes.
	 */
	private int getRankedParentNodeCount(ExtendedNode node){
		int count = 0;
		try{
			List ppnodes = ebn.getParentNodes(node);
			for(int p=0;p<ppnodes.size();p++){
				ExtendedNode pnode = (ExtendedNode)ppnodes.get(p);
				if(pnode instanceof RankedEN)
					count++;
			}
		}catch(Exception e){}

		return count;	
	}
	
	/**
	 * Counts the dynamically discretisable, connectable input or ranked parent nodes which have no observations
	 */
	private int getDDParentWithoutObservationsNodeCount(ExtendedNode node){
		int count = 0;
		try{
			List ppnodes = ebn.getParentNodes(node);
			for(int p=0;p<ppnodes.size();p++){
				ExtendedNode pnode = (ExtendedNode)ppnodes.get(p);
				if(pnode instanceof ContinuousEN && (((ContinuousEN)pnode).isDynamicallyDiscretisable()|| ((ContinuousEN)pnode).isConnectableInputNode()  || pnode instanceof RankedEN) ){
					// The cast holds because the first conjunct already requires a ContinuousEN.
					if(!((ContinuousEN)pnode).hasObservation)
						count++;
				}
			}
		}catch(Exception e){}

		return count;	
	}
	
	
	/**
	 * Counts the number of continuous parents that have no observations
	 */
	private int getNumericalParentNodeCountWithoutObservationsNodeCount(ExtendedNode node){
		int count = 0;
		try{
			List ppnodes = ebn.getParentNodes(node);
			for(int p=0;p<ppnodes.size();p++){
				ExtendedNode pnode = (ExtendedNode)ppnodes.get(p);
				if(pnode instanceof ContinuousEN){
					if(!((ContinuousEN)pnode).hasObservation)
						count++;
				}
			}
		}catch(Exception e){}

		return count;	
	}
	
	/**
	 * If exactly one continuous parent has no observations, returns the summed width of its
	 * finite intervals; otherwise returns 0
	 */
	private double getSingleNumericalParentWithoutObservationsWidestInterval(ExtendedNode node){
		int count = 0;
		try{
			List ppnodes = ebn.getParentNodes(node);
			ExtendedNode noObservationsNode = null;
			
			for(int p=0;p<ppnodes.size();p++){
				ExtendedNode pnode = (ExtendedNode)ppnodes.get(p);
				if(pnode instanceof ContinuousEN &&!((ContinuousEN)pnode).hasObservation){
					count++;
					noObservationsNode=pnode;		
				}
			}
			// Zero or several unobserved continuous parents give 0, which tells the caller to use
			// the standard method.
			if(count!=1) // use standard method
				return 0;
			// else calculate width
			List estates = noObservationsNode.getExtendedStates();

			double cumulativeValue = 0;
			for(int i = 0;i<estates.size();i++){
				ExtendedState state = (ExtendedState)estates.get(i);
				double lower= state.getRange().getLowerBound();
				double upper= state.getRange().getUpperBound();
				double range = upper-lower;
				// Only finite intervals count: bounds at ±infinity or ±2147483647, and spans over
				// 10,000,000, are skipped. The +1 counts both ends as whole values, so a state
				// [0,4] adds 5 while (-inf,0] adds nothing.
				if(lower!=Double.NEGATIVE_INFINITY && upper !=Double.POSITIVE_INFINITY && lower!=-2147483647 && upper!=2147483647 && !(range>10000000)){
					double width = (upper-lower)+1;
					cumulativeValue+=width;
				}
			}
			
			return cumulativeValue;			

		}catch(Exception e){
			return 0;
		}

	}
	
	/**
	 * Counts the number of numerical parent nodes.
	 */
	private int getNumericalParentNodeCount(ExtendedNode node){
		int count = 0;
		try{
			List ppnodes = ebn.getParentNodes(node);
			for(int p=0;p<ppnodes.size();p++){
				ExtendedNode pnode = (ExtendedNode)ppnodes.get(p);
				if(pnode instanceof NumericalEN)
					count++;
			}
		}catch(Exception e){}
		

		return count;	
	}

	/**
	 * Nothing here clears these lists, so entries accumulate across calls.
	 */
	private List parentCombinationStatisticsList = new ArrayList();
	private List parentCombinationSampless = new ArrayList();
	
  	/**
	 * Generates all possible combinations of the parents' samples. Unless probabilities are
	 * being calculated, collects the expectation, variance and bounds for each combination and
	 * records the minimum and maximum values for function index k; otherwise calculates the
	 * probability of each combination.
	 *
	 * @return true if every continuous parent supplies a single sample, or the min and max values are equal
	 * @throws NPTGeneratorException
	 */
	private boolean generateValueCombinationsAndCalculateStatistics(int k,List singleParentStateCombo,Function activeFunction,boolean calculateProbabilities)  throws NPTGeneratorException{
		// The extremes are chosen so that the first recorded value replaces them.
		double minValue = Double.MAX_VALUE;
		double maxValue = -Double.MAX_VALUE;
		int[] digitsCombination = new int[singleParentStateCombo.size()];
		int[] lengthForDigits = new int[digitsCombination.length];
		List expectations = new ArrayList();
		List variances = new ArrayList();
		List lowerBounds = new ArrayList();
		List upperBounds = new ArrayList();
		List dataSetsForCombo = new ArrayList();
		boolean oneSampleFromAllContinuousParents = true;
		
		for(int i=0;i<lengthForDigits.length;i++){
			int length = 0;
			Object samples = singleParentStateCombo.get(i);
			// Only double arrays with more than one sample clear the single-sample flag; string
			// arrays never do, and any other entry gets length 0.
			if(samples instanceof double[]){
				length = ((double[])samples).length;
				if(length>1)
					oneSampleFromAllContinuousParents = false;
					
			}
			else if(samples instanceof String[]){
				length = ((String[])samples).length;
			}
			lengthForDigits[i] = length;
		}

		// Parents are indexed in step with singleParentStateCombo, so both must be in the same
		// order.
		List parents = parentNodes;
		
		int combinationCounter=0;
		boolean moreCombinations = true;

		boolean positiveInfinity = false;
		boolean negativeInfinity = false;

		while(moreCombinations){
			try{
				List dataPoints = new ArrayList();
				DataSet ds = new DataSet();
				ds.setDataPoints(dataPoints);

				for(int i=0;i<digitsCombination.length;i++){
					String nextStringValue = null;
					ExtendedNode parent = (ExtendedNode)parents.get(i);
					
					DataPoint dp = null;
					Object values = singleParentStateCombo.get(i);
					
					if(values instanceof double[]){
						double[] tempVals = (double[])values;
						double nextValue = 0;
						try{
							// An empty sample array leaves the value at 0 instead of failing.
							nextValue = tempVals[digitsCombination[i]];
						}catch(ArrayIndexOutOfBoundsException aioob){}
						dp = new DataPoint(parent.getConnNodeId(),nextValue,-1);
					}
					else{
						String[] stringVals = (String[])values;
						try{
							// The first string is needed only for the empty-array fallback below;
							// an empty array logs the exception and leaves it null.
							nextStringValue = stringVals[0];
						}
						catch(Exception np){
							np.printStackTrace(Logger.err());
						}
						
						if(stringVals.length > 0){
							// A non-empty string array becomes one alias point that carries every
							// string.
							dp = new StringAliasDataPoint(parent.getConnNodeId(),-1,new ExtendedString(stringVals));
						}
						else{
						dp  = new StringDataPoint(parent.getConnNodeId(),-1,nextStringValue);
						}
					}
					dataPoints.add(dp);
				}
				if(!calculateProbabilities){
				double[] bounds = activeFunction.getBounds();		
				double lowerBound = bounds[0];
				double upperBound = bounds[1];
				double mean = activeFunction.calculateMean(ds);
				double variance = activeFunction.calculateVariance(ds);
				expectations.add(new Double(mean));
				variances.add(new Double(variance));
				lowerBounds.add(new Double(lowerBound));
				upperBounds.add(new Double(upperBound));
				dataSetsForCombo.add(ds);

				// for arithmetic functions, track the min and max of each evaluated expression
				if(	activeFunction instanceof Arithmetic ){		
					double value = 0;
					value = activeFunction.evaluateExpressionAsDouble(ds,0);
					// Infinite results are kept out of min and max, but anything at or beyond
					// ±1e38 still raises the singularity flags below.
					if(value<minValue && !Double.isInfinite(value))
						minValue=value;
					if(value>maxValue && !Double.isInfinite(value))
						maxValue=value;
					if(value>=1e38)
						positiveInfinity = true;
					if(value<=-1e38)
						negativeInfinity = true;
					
					
				}
				// Bounded functions widen min and max to their per-combination bounds.
				if(activeFunction.isCurrentFunctionBounded()){
					bounds = activeFunction.setBounds(ds);
					if(bounds[0]<minValue)
						minValue=bounds[0];
					if(bounds[1]>maxValue)
						maxValue = bounds[1];
				}
				

				// The same five list objects are appended on every combination, so this list holds
				// repeated references to lists that keep growing.
				parentCombinationStatisticsList.add(expectations);
				parentCombinationStatisticsList.add(variances);
				parentCombinationStatisticsList.add(lowerBounds);
				parentCombinationStatisticsList.add(upperBounds);
				parentCombinationStatisticsList.add(dataSetsForCombo);
				}								
				else{ // probabilities
					activeFunction.calculateProbability(ds);
				}
				combinationCounter++;
				// advance to the next combination of sample indices
				// NOTE: incrementDigits gets the LENGTHS of the SAMPLE ARRAYS
				digitsCombination = incrementDigits(digitsCombination,1,lengthForDigits);
				if(digitsCombination==null)
					moreCombinations=false;				
			}
			catch (NPTGeneratorException nptgex){
				moreCombinations=false;
			}
			catch(Exception e){ throw new NPTGeneratorException(e);}
		}
		if(!calculateProbabilities){
			// A singularity pushes the maximum ten times further out: 50 becomes 500, and -5
			// becomes 50.
			if(positiveInfinity){
				functionNode.singularityFlag = true;
	
				if(maxValue>0)
					maxValue*=10;
				else
					maxValue=-maxValue*10;
					
			}
			
			if(negativeInfinity){
				functionNode.singularityFlag=true;
	
				// The minimum moves the same way in the negative direction: 5 becomes -50, and -5
				// becomes -50.
				if(minValue>0)
					minValue=-minValue*10;
				else
					minValue=minValue*10;
			}
			
			// if the min and max are the same, we don't need to bother with the interpolation
			if(!oneSampleFromAllContinuousParents  && minValue == maxValue)
				oneSampleFromAllContinuousParents = true;
			
			// Both arrays start null and must be allocated with length greater than k before
			// statistics are collected.
			minValueForArithmeticFunctionIndex[k]=minValue;		
			maxValueForArithmeticFunctionIndex[k]=maxValue;
			
		}
		
		return oneSampleFromAllContinuousParents;
	}


	double[][] npt = null;

	private void printNPT () {
		System.out.println("NPT "+ functionNode.getName());
		int numColumns = npt.length;
		int numRows = npt[0].length;
		for (int i = 0; i < numColumns; i++) {
			for (int j = 0; j < numRows; j++) {
				double value = npt[i][j];
				System.out.println("npt[i][j] "+npt[i][j]);
			}
		}
	}


	private ExtendedBN ebn = null;
	private double[] minValueForArithmeticFunctionIndex = null;
	private double[] maxValueForArithmeticFunctionIndex = null;


  	private void giveAllDDNodesStandardBounds(ContinuousEN node){
  		try{
	 		List extendedStates = node.getExtendedStates();
	 		List idListToRemove = new ArrayList();
	 		
	 		// States past index 2 are removed, leaving the first three to be given standard ranges
	 		// below.
	 		if(extendedStates.size()>=3){
		 		for(int i=3;i<extendedStates.size();i++){
					ExtendedState stateToRemove = (ExtendedState)extendedStates.get(i);
					int id = stateToRemove.getId();	 			
					idListToRemove.add(new Integer(id));
		 		}
		 		
		 		List newExtendedStates = new ArrayList(extendedStates.size());
		 		
		 		for(int i=0;i<extendedStates.size();i++){
		 			ExtendedState state = (ExtendedState)extendedStates.get(i);
		 			
		 			newExtendedStates.add(state);
		 		}
		 		
		 		List rangeListToKeep = new ArrayList();
		 		
		 		for(int i=0;i<newExtendedStates.size();i++){
		 			ExtendedState state = (ExtendedState)newExtendedStates.get(i);
		 			boolean found = false;
		 			for(int j=0;j<idListToRemove.size();j++){
		 				int idToRemove = ((Integer)idListToRemove.get(j)).intValue();
		 				if(state.getId()==idToRemove){
		 					found=true;
		 					break;
		 				}
		 			}
		 			if (!found)
		 				rangeListToKeep.add(state.getRange());
		 		}
		 		
		 		for(int i=0;i<rangeListToKeep.size();i++){
		 			ExtendedState state = (ExtendedState)extendedStates.get(i);
		 			Range newRange = (Range)rangeListToKeep.get(i);
		 			state.setRange(newRange);
		 			double numericalValue = MathsHelper.scaleInfinities(newRange).midPoint();
		 			state.setRange(newRange);
		 			state.setNumericalValue(numericalValue);
					state.setName(new NameDescription(newRange.toString(),newRange.toString()));
		 		}
		 		// The size checks below depend on extendedStates now holding the reduced set of
		 		// states.
		 		node.removeExtendedStates(rangeListToKeep.size(), extendedStates.size()-1, true);
	 		}
	 		
	 		// Standard bounds are (-inf,-1], [-1,1], [1,inf). scaleInfinities keeps the midpoints
	 		// finite; the middle state's midpoint is 0.
	 		if(extendedStates.size()==3){
	 			ExtendedState state0 = (ExtendedState) extendedStates.get(0);
	 			Range r = new Range(java.lang.Double.NEGATIVE_INFINITY, -1.0d);
	 			state0.setRange(r);
	 			double numericalValue = MathsHelper.scaleInfinities(r).midPoint();
	 			state0.setNumericalValue(numericalValue);
	 			node.setNameOfStateUsingRange(state0, state0.getRange() );
	 			
	 			ExtendedState state1 = (ExtendedState) extendedStates.get(1);
				 r = new Range(-1.0d, 1.0d);
	 			state1.setRange(r);
	 			numericalValue = MathsHelper.scaleInfinities(r).midPoint();
	 			state1.setNumericalValue(numericalValue);
	 			node.setNameOfStateUsingRange(state1, state1.getRange() );
	 		
	 			ExtendedState state2 = (ExtendedState) extendedStates.get(2);
	 			 r = new Range(1.0d, java.lang.Double.POSITIVE_INFINITY);
	 			state2.setRange(r);
	 			numericalValue = MathsHelper.scaleInfinities(r).midPoint();
	 			state2.setNumericalValue(numericalValue);
	 			node.setNameOfStateUsingRange(state2, state2.getRange() );
			}
	 		else 
	 			if(extendedStates.size()==2){

		 			ExtendedState state0 = (ExtendedState) extendedStates.get(0);
		 			Range r = new Range(java.lang.Double.NEGATIVE_INFINITY, -1.0d);
		 			state0.setRange(r);
		 			double numericalValue = MathsHelper.scaleInfinities(r).midPoint();
		 			state0.setNumericalValue(numericalValue);
		 			node.setNameOfStateUsingRange(state0, state0.getRange() );
		 			
		 			ExtendedState state1 = (ExtendedState) extendedStates.get(1);
					 r = new Range(-1.0d, 1.0d);
		 			state1.setRange(r);
		 			numericalValue = MathsHelper.scaleInfinities(r).midPoint();
		 			state1.setNumericalValue(numericalValue);
		 			node.setNameOfStateUsingRange(state1, state1.getRange() );
		 		
		 			r = new Range(1.0d, java.lang.Double.POSITIVE_INFINITY);
		 			numericalValue = MathsHelper.scaleInfinities(r).midPoint();
		 			ExtendedState state2 = new ExtendedState(2,new NameDescription(r.toString(),r.toString()),numericalValue, r, true);
		 			node.addExtendedState(state2, true);
	 			}
	 			else if(extendedStates.size()==1){
		 			ExtendedState state0 = (ExtendedState) extendedStates.get(0);
		 			Range r = new Range(java.lang.Double.NEGATIVE_INFINITY, -1.0d);
		 			state0.setRange(r);
		 			double numericalValue = MathsHelper.scaleInfinities(r).midPoint();
		 			state0.setNumericalValue(numericalValue);
		 			node.setNameOfStateUsingRange(state0, state0.getRange() );
	
		 			r = new Range(-1.0d, 1.0d);
		 			numericalValue = MathsHelper.scaleInfinities(r).midPoint();
		 			ExtendedState state1 = new ExtendedState(1,new NameDescription(r.toString(),r.toString()),numericalValue, r, true);
		 			node.addExtendedState(state1, true);
		 		
		 			r = new Range(1.0d, java.lang.Double.POSITIVE_INFINITY);
		 			numericalValue = MathsHelper.scaleInfinities(r).midPoint();
		 			ExtendedState state2 = new ExtendedState(2,new NameDescription(r.toString(),r.toString()),numericalValue, r, true);
		 			node.addExtendedState(state2, true);
	 			}
	 		
	 		
	 		// Integer nodes instead get (-inf,-1], [0,3], [4,inf); the middle midpoint is 1.5.
	 		// Fewer than three states makes get(2) throw, and that exception is only logged.
	 		if(node instanceof IntegerIntervalEN){
	 			ExtendedState state0 = (ExtendedState) extendedStates.get(0);
	 			Range r = new Range(java.lang.Double.NEGATIVE_INFINITY, -1.0d);
	 			state0.setRange(r);
	 			double numericalValue = MathsHelper.scaleInfinities(r).midPoint();
	 			state0.setNumericalValue(numericalValue);
	 			node.setNameOfStateUsingRange(state0, state0.getRange() );
	 			
	 			ExtendedState state1 = (ExtendedState) extendedStates.get(1);
				 r = new Range(0.0d, 3.0d);
	 			state1.setRange(r);
	 			numericalValue = MathsHelper.scaleInfinities(r).midPoint();
	 			state1.setNumericalValue(numericalValue);
	 			node.setNameOfStateUsingRange(state1, state1.getRange() );
	 		
	 			ExtendedState state2 = (ExtendedState) extendedStates.get(2);
	 			 r = new Range(4.0d, java.lang.Double.POSITIVE_INFINITY);
	 			state2.setRange(r);
	 			numericalValue = MathsHelper.scaleInfinities(r).midPoint();
	 			state2.setNumericalValue(numericalValue);
	 			node.setNameOfStateUsingRange(state2, state2.getRange()  );
			}

 		}catch(Exception e){
			Logger.err().println(e.toString());
		}
  	}
  	
  	/**
  	 * Return a boolean saying whether this node has a continuous, non-ranked parent
  	 * @throws ExtendedBNException
  	 */
  	private boolean hasDDparent() throws ExtendedBNException{
  		boolean hasDDparent = false;
  		for(int j=0;j<parentNodes.size();j++){
	  		ExtendedNode parent = (ExtendedNode)parentNodes.get(j);
	  		// Ranked nodes are ContinuousEN too, so they are excluded explicitly.
	  		if(parent instanceof ContinuousEN && !(parent instanceof RankedEN))
	  			hasDDparent=true;
	  	}
  		return hasDDparent;
  	}
  	
  	/**
  	 * Resets all the values in a Comparative(DecisionUniform()) node's NPT to 1 and then normalises it.
  	 */
  	private void resetUDNPT () {
  			// Every entry is set equal and then normalised, which gives a uniform table; the match
  			// is on the exact function string.
  			if (functionNode.getFunctionMode() == 1 && "Comparative(DecisionUniform())".equals(functionNode.getCurrentNodeFunction().toString())) {
  			for (double[] row : npt) {
  				Arrays.fill (row, 1.0);
  			}
  			MathsHelper.normaliseMatrix(npt);
  		}
  	}
}

package uk.co.weltevik.minerva.util.nptgenerator;

import static java.lang.Double.NEGATIVE_INFINITY;
import static java.lang.Double.POSITIVE_INFINITY;
import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import uk.co.weltevik.minerva.model.DynDiscPropagationRTError;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.Progressable;

public class NPTGenerator implements Progressable {
    ExtendedNode functionNode;
    List parentStateConfigurations = new ArrayList();
    /**
     * The sub-region and log-state steps run only while this is 0, which they treat as the first
     * iteration.
     */
    private int IterationCounter = -1;
    /**
     * Computes expression bounds for a continuous node from the statistics of its function or
     * partitioned functions. It builds the initial sub-regions on the first iteration, then trims
     * the node's states to those bounds.
     */
    private void computeBoundsAndInitialDiscretisation(){
        try {
            boolean boundedFunctionEncountered = false;
            double Expectation = 0;
            double Variance = 0;
            double LowerBound = 0;
            double UpperBound = 0;
            double lower = 0;
            double upper = 0;
            int numberofStandardDeviations = 0;
            //the following list stores the statistics produced by running Arithmetic or distribution functions
            List arrayOfstatistics = new ArrayList();
            //the following list stores the expectations associated with the current node function
            List expectations = new ArrayList();
            //this will store particular function(s) and their statistics
            HashMap functionsAndStatistics = calculateStatisticsForNode(); 
            //retrieve manner in which bounds are defined
            int expressionType = functionNode.getFunctionMode();
            //cast node to ContinuousEN
            ContinuousEN node = (ContinuousEN)functionNode;
            
            // Mode 1 is handled as a single function and mode 2 as partitioned. Any other value
            // sets no bounds but still runs the steps after the switch.
            switch(expressionType){
            case 1:{
                //retrieve current node function
                ExtendedNodeFunction enf1 = functionNode.getCurrentNodeFunction();
                //retrieve the statistics associated with the current node function
                arrayOfstatistics = (List)functionsAndStatistics.get(enf1);
                // These are sentinels, so the first usable row replaces them. If every row is NaN
                // they stay infinite, and the finiteness check further down falls back to the
                // node's current first and last bounds.
                double minExpectation = POSITIVE_INFINITY;
                double maxExpectation = NEGATIVE_INFINITY;
                double maxVariance = NEGATIVE_INFINITY;
                double lowerLowerBound = POSITIVE_INFINITY;
                double upperUpperBound = NEGATIVE_INFINITY;
                
                for (int j = 0; j < arrayOfstatistics.size(); j++) {
                	//obtain the statistics for current function
                    List row = (List)arrayOfstatistics.get(j); 
                    // Each row holds the function, then expectation, variance, lower bound and
                    // upper bound.
                    Function f = (Function)row.get(0);
                    //determine the number of standard deviations to include
                    numberofStandardDeviations = getStandardDeviations(node,f); 
                    Expectation = ((Double) row.get(1)).doubleValue();
                    Variance = ((Double) row.get(2)).doubleValue();
                    LowerBound = ((Double) row.get(3)).doubleValue();
                    UpperBound = ((Double) row.get(4)).doubleValue();
                    // If scaling fails, the unscaled value is used and processing continues.
                    try {
                        Expectation = MathsHelper.scaleInfinities(Expectation);
                        Variance = MathsHelper.scaleInfinities(Variance);
                    } catch (Exception e) {
                        e.printStackTrace(Logger.err());
                    }
                    Expectation = MathsHelper.removeRoundingError(Expectation);
                    Variance = MathsHelper.removeRoundingError(Variance);
                    LowerBound = MathsHelper.removeRoundingError(LowerBound);
                    UpperBound = MathsHelper.removeRoundingError(UpperBound);
                    // Expectations are collected before the NaN check, so NaN values are kept.
                    // Collections.sort places them after all numbers.
                    expectations.add(new Double(Expectation));
                    //swap the bounds where the lower bound is greater than the upper bound
                    if (LowerBound > UpperBound) {
                    	double temp = LowerBound;
                    	LowerBound = UpperBound;
                    	UpperBound = temp;
                    }

                    if (!Double.isNaN(Expectation)) {
                        //retrieve the minimum expectation
                        minExpectation = min(Expectation, minExpectation);
                        //retrieve the maximum
                        if (!Double.isNaN(Expectation)) {
                        	
                            maxExpectation = max(Expectation, maxExpectation);
                            // A NaN variance also keeps this row's bounds out of lowerLowerBound
                            // and upperUpperBound.
                            if (!Double.isNaN(Variance)) {
                                maxVariance = max(Variance, maxVariance);
                                lowerLowerBound = min(LowerBound, lowerLowerBound);
                                upperUpperBound = max(UpperBound, upperUpperBound);
                            }
                        }
                    }
                }
                Collections.sort(expectations);
                // The bounded and zero-bounded flags come from the first row only. An empty
                // statistics list throws here, and the outer catch ends the method.
                List row = (List)arrayOfstatistics.get(0);
                Function f = (Function)row.get(0);
                boolean boundedFunction = f.isCurrentFunctionBounded();
                if (node.isSimulationNode()) {
					node.nodeBounded = boundedFunction;
					node.nodeZeroBounded = f.isCurrentFunctionZeroBounded();
				}

    	        addBoundsforBoundedfunction(node,lowerLowerBound, upperUpperBound,f,minExpectation,  maxExpectation);
                Expectation = 0;
                double ExpectationVariance = 0;
                double standardDeviation = 0;                
               
                //need to set the bounds of ddnodes
        		boolean hasDDparent = hasDDparent();

        		// With a DD parent the band runs from the lowest expectation minus k standard
        		// deviations to the highest plus k. Without one it is centred on the midpoint.
        		// Expectations 2 and 6, max variance 4 and k = 3 give [-4, 12] here and [-2, 10]
        		// in the branch below.
        		if (hasDDparent ) {
        			Expectation = (maxExpectation + minExpectation)/2;
                    ExpectationVariance = pow(maxExpectation - minExpectation, 2) / 12;
                    standardDeviation = sqrt(maxVariance);
                    // Bounded functions are also clipped to the extreme bounds gathered across
                    // rows.
                    if (boundedFunction) {
                   	 	lower = max(lowerLowerBound,MathsHelper.removeRoundingError(minExpectation - numberofStandardDeviations * standardDeviation));
                        upper = min(upperUpperBound,MathsHelper.removeRoundingError(maxExpectation + numberofStandardDeviations * standardDeviation));
                        if (f.isCurrentFunctionZeroBounded()) {
                       	 	if (functionNode instanceof IntegerIntervalEN) {
                       	 		if (lower < 0) lower = 0;
                       	 		// UpperBound here is the last row's upper bound, not
                       	 		// upperUpperBound. With UpperBound 4 the upper limit grows by 4,
                       	 		// and it grows by 10 once UpperBound reaches 10 or more.
                       	 		upper += min(10,UpperBound);
                       	 	} else if (lower <= 0) lower = 1E-6; 
                       	 }
                    } else if (!f.getDisplayName().equals("Arithmetic")) {
                    	lower = MathsHelper.removeRoundingError(minExpectation - numberofStandardDeviations * standardDeviation);
                        upper = MathsHelper.removeRoundingError(maxExpectation + numberofStandardDeviations * standardDeviation);
                        if (f.isCurrentFunctionZeroBounded()) {
	                       	if (functionNode instanceof IntegerIntervalEN) {
	                       		if (lower < 0) lower = 0;
	                       		upper += min(10,UpperBound);
	                       	 } else if (lower <= 0){
	                       		// The lower bound sits just above zero. For an unobserved node a
	                       		// boundary at 1E-6 is inserted, so a narrow state separates values
	                       		// near zero. Insertion failures are ignored.
	                       		lower = 1E-9;
	                       		if (!functionNode.hasObservation) {
	                            	try {
	                            		double values[] = {1E-6};
	    	                            node.insertStatesForValues(values, false, true, true);
	    	                        } catch (Exception e) {
	    	
	                            	}
	                            }
	                       	 	}
	                       	}
                    	} else if (f.getDisplayName().equals("Arithmetic")) {
                    		// Arithmetic functions get the bare expectation range, with no
                    		// standard-deviation margin.
                    		lower = minExpectation;
                    		upper = maxExpectation;
                    	}
                    } else {
        			Expectation = (maxExpectation + minExpectation)/2;
                    standardDeviation = sqrt(maxVariance);
	                    if (boundedFunction) {
	                   	 	lower = max(lowerLowerBound,MathsHelper.removeRoundingError(Expectation - numberofStandardDeviations * standardDeviation));
	                        upper = min(upperUpperBound,MathsHelper.removeRoundingError(Expectation + numberofStandardDeviations * standardDeviation));
	                        if (f.isCurrentFunctionZeroBounded()) {
	                       	 	if (functionNode instanceof IntegerIntervalEN) {
	                       	 		if (lower < 0) lower = 0;
	                       	 		upper += min(10,UpperBound);
	                       	 	} else if (lower <= 0) lower = 1E-6; 
	                       	 }
	                    } else if (!f.getDisplayName().equals("Arithmetic")) {
	                    	lower = MathsHelper.removeRoundingError(Expectation - numberofStandardDeviations * standardDeviation);
	                        upper = MathsHelper.removeRoundingError(Expectation + numberofStandardDeviations * standardDeviation);
	                        if (f.isCurrentFunctionZeroBounded()) {
		                       	if (functionNode instanceof IntegerIntervalEN) {
		                       		if (lower < 0) lower = 0;
		                       		upper += min(10,UpperBound);
		                       	 } else if (lower <= 0){
		                       		lower = 1E-9;
		                       		if (!functionNode.hasObservation) {
		                            	try {
		                            		double values[] = {1E-6};
		    	                            node.insertStatesForValues(values, false, true, true);
		    	                        } catch (Exception e) {
		    	
		                            	}
		                            }
		                       	 	}
		                       	}
	                	} else if (f.getDisplayName().equals("Arithmetic")) {
	                		lower = minExpectation;
	                		upper = maxExpectation;
	                	}
        		}
		                 // Sub-regions are generated only on the first iteration (IterationCounter
		                 // 0). Arithmetic ones here also need at least one parent state
		                 // configuration.
		                 if (!f.getDisplayName().equals("Arithmetic")) {
		                	 if (IterationCounter == 0) generateSubRegionsForDistributionFunctions(node, lower, upper, Expectation);
		                 } else if (IterationCounter == 0) {
		                	 if (parentStateConfigurations.size() > 0) generateSubRegionsForArithmeticFunctions(node,expectations);
		                 }
                    //check whether the bounds are NaN or infinite
                    if (!Double.isNaN(lower) && !Double.isNaN(upper) && !Double.isInfinite(lower) && !Double.isInfinite(upper)) {
                    // Only finite bounds are stored. Otherwise the node's existing first and last
                    // state bounds become the expression bounds.
                    node.lowerBoundFromExpression = lower;
    				node.upperBoundFromExpression = upper;
                    } else {
                    	node.lowerBoundFromExpression = node.getFirstBound();
                        node.upperBoundFromExpression = node.getLastBound();
                    }
                   boundedFunction = f.isCurrentFunctionBounded();
                  if (node.isSimulationNode()) {
         			node.nodeBounded = boundedFunction;
         			node.nodeZeroBounded = f.isCurrentFunctionZeroBounded();
         		}
                   if (!boundedFunctionEncountered && boundedFunction) {
                     boundedFunctionEncountered = true;
                 }
                   // The first iteration always trims the states to the new bounds. Later
                   // iterations trim only once a bounded function has been seen.
                   if (IterationCounter == 0) {
		                   fixBoundsOnDDNodes(node);                                        
		           } else {
		        	   if (boundedFunctionEncountered) { 
		        		   
		                   fixBoundsOnDDNodes(node);                                        
		               }                         
		           }
            }break;
            // PARTITIONED EXPRESSIONS
            case 2:{
                node = (ContinuousEN)functionNode;
                double lowerLowerBound = POSITIVE_INFINITY;
                double upperUpperBound = NEGATIVE_INFINITY;

                // Each partition's function is bounded on its own and the results are joined into
                // one range. The expectations list is not reset, so it accumulates every
                // partition's values.
                List extendedNodeFunctions = functionNode.getCurrentPartitionedModelNodeFunctions();
                for (int i = 0; i < extendedNodeFunctions.size(); i++) {
                    ExtendedNodeFunction enf2 = (ExtendedNodeFunction) extendedNodeFunctions.get(i);
                    arrayOfstatistics = (List)functionsAndStatistics.get(enf2);
                    double minExpectation = POSITIVE_INFINITY;
                    double maxExpectation = NEGATIVE_INFINITY;
                    double maxVariance = NEGATIVE_INFINITY;

                    for (int j = 0; j < arrayOfstatistics.size(); j++) {
                    	 //obtain the statistics for current function
                        List row = (List)arrayOfstatistics.get(j); 
                        Function f = (Function)row.get(0);
                        //determine the number of standard deviations to include
                        numberofStandardDeviations = getStandardDeviations(node,f);
                        Expectation = ((Double) row.get(1)).doubleValue();
                        Variance = ((Double) row.get(2)).doubleValue();
                        LowerBound = ((Double) row.get(3)).doubleValue();
                        UpperBound = ((Double) row.get(4)).doubleValue();
                        try {
                            Expectation = MathsHelper.scaleInfinities(Expectation);
                            Variance = MathsHelper.scaleInfinities(Variance);
                        } catch (Exception e) {
                            e.printStackTrace(Logger.err());
                        }
                        Expectation = MathsHelper.removeRoundingError(Expectation);
                        Variance = MathsHelper.removeRoundingError(Variance);
                        LowerBound = MathsHelper.removeRoundingError(LowerBound);
                        UpperBound = MathsHelper.removeRoundingError(UpperBound);
                        expectations.add(new Double(Expectation));
                        //swap the bounds where the lower bound is greater than the upper bound
                        if (LowerBound > UpperBound) {
                        	double temp = LowerBound;
                        	LowerBound = UpperBound;
                        	UpperBound = temp;
                        }
                        if (!Double.isNaN(Expectation)) {
                        	
                            //retrieve the minimum expectation
                            minExpectation = min(Expectation, minExpectation);
                            //retrieve the maximum
                            if (!Double.isNaN(Expectation)) {

                                maxExpectation = max(Expectation, maxExpectation);
                                if (!Double.isNaN(Variance)) {
                                    maxVariance = max(Variance, maxVariance);
                                }
                            }
                        }
                    }
                    Collections.sort(expectations);
                   
                    Expectation = (maxExpectation + minExpectation)/2;
                    double standardDeviation = sqrt(maxVariance);
                    //check if bounded for the current function
                    List row = (List)arrayOfstatistics.get(0);
                    Function f = (Function)row.get(0);
                    boolean boundedFunction = f.isCurrentFunctionBounded();
                    if (node.isSimulationNode()) {
             			node.nodeBounded = boundedFunction;
             			node.nodeZeroBounded = f.isCurrentFunctionZeroBounded();
             		}
                    if (!boundedFunctionEncountered && boundedFunction) {
                        boundedFunctionEncountered = true;
                    }
                    // Clipping here uses LowerBound and UpperBound from the last row only. A
                    // zero-bounded continuous node gets a lower bound of exactly 0 rather than
                    // 1E-6.
                    if (boundedFunction && !((ContinuousEN)functionNode).getdecelerate()) {
                        //to reflect the boundedness use the lower and upper bound from the node function
                    	lower = max(LowerBound,MathsHelper.removeRoundingError(minExpectation - numberofStandardDeviations * standardDeviation));
                        upper = min(UpperBound,MathsHelper.removeRoundingError(maxExpectation + numberofStandardDeviations * standardDeviation));
                        if (f.isCurrentFunctionZeroBounded()) {
                       	 if (functionNode instanceof IntegerIntervalEN) {
	                       	 if (lower < 0) lower = 0;
	                       	 upper += 10;
                       	 } else if (lower <= 0){
                       		 lower = 0;
                       		 if (!functionNode.hasObservation) {
                            	try {
                            		double values[] = {1E-6};
    	                            node.insertStatesForValues(values, false, true, true);
    	                        } catch (Exception e) {
    	
                            	}
                       		 }
                       	 }
                        }
                         
                    } else if (!f.getDisplayName().equals("Arithmetic")) {
                        lower = MathsHelper.removeRoundingError(minExpectation - numberofStandardDeviations * standardDeviation);
                        upper = MathsHelper.removeRoundingError(maxExpectation + numberofStandardDeviations * standardDeviation);
                        if (f.isCurrentFunctionZeroBounded()) {
                           	 if (functionNode instanceof IntegerIntervalEN) {
                                	if (lower < 0) lower = 0;
                                	upper += 10;

                           	 } else if (lower <= 0){
                           		lower = 0;
                           		 if (!functionNode.hasObservation) {
                                	try {
                                		double values[] = {1E-6};
        	                            node.insertStatesForValues(values, false, true, true);
        	                        } catch (Exception e) {
        	
                                	}
                           		 }
                           	 }
                           }
                        } else if (f.getDisplayName().equals("Arithmetic")) {
                    		lower = minExpectation;
                    		upper = maxExpectation;
                    	}
                   
                    addBoundsforBoundedfunction(node,lower, upper,f,minExpectation,  maxExpectation);
               	 if (!f.getDisplayName().equals("Arithmetic")) {
	                 if (IterationCounter == 0) generateSubRegionsForDistributionFunctions(node, lower, upper, Expectation);
               	 } else if (IterationCounter == 0) {
	                		// After arithmetic sub-regions, this partition's range is read back
	                		// from the node's expression bounds rather than taken from the
	                		// expectation range above.
	                		generateSubRegionsForArithmeticFunctions(node,expectations);
	                		lower = node.lowerBoundFromExpression;
	                		upper = node.upperBoundFromExpression;
                	 }

                  // The node's range is the union of the partitions' ranges.
                  lowerLowerBound = min(lower, lowerLowerBound);
                  upperUpperBound = max(upper, upperUpperBound);

                }
                 
                if (!Double.isNaN(lowerLowerBound) && !Double.isNaN(upperUpperBound) && !Double.isInfinite(lowerLowerBound) && !Double.isInfinite(upperUpperBound)) {
                	 node.lowerBoundFromExpression = lowerLowerBound;
                     node.upperBoundFromExpression = upperUpperBound;
                } else {
                	node.lowerBoundFromExpression = node.getFirstBound();
        			node.upperBoundFromExpression = node.getLastBound();
                }
                
            }break;
            }
            //set states
            ContinuousEN cnode = (ContinuousEN)functionNode;
            List extendedStates = cnode.getExtendedStates();
            ExtendedState lowerState = (ExtendedState)extendedStates.get(0);
            ExtendedState upperState = (ExtendedState)extendedStates.get(extendedStates.size() - 1);
            lower = lowerState.getRange().getUpperBound();
            upper = upperState.getRange().getLowerBound();
            // On the first iteration with back-propagated evidence the node is given log-spaced
            // states across the expression bounds. A range starting at 0 and ending at 10 or less
            // gets small log states first.
            if (IterationCounter == 0 && cnode.backPropagatedEvidence) {
            	if (cnode.lowerBoundFromExpression == 0 && cnode.upperBoundFromExpression <= 10) {
            		cnode.createSmallLogStates(true);
            		cnode.createLogStates(cnode.lowerBoundFromExpression,cnode.upperBoundFromExpression,true);
            	} else cnode.createLogStates(cnode.lowerBoundFromExpression,cnode.upperBoundFromExpression,true);
            }
            
        
            if (IterationCounter == 0) {
            
                   fixBoundsOnDDNodes(node);                                        
           } else {
        	   if (boundedFunctionEncountered) { 
        		   
                   fixBoundsOnDDNodes(node);
               }                         
           }

        } catch (DynDiscPropagationRTError e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
    }
    
    /**
     * Narrows the node's states to [lowerBoundFromExpression, upperBoundFromExpression]. It
     * inserts boundaries at both ends, drops states wholly outside, adds a boundary at 0 when the
     * range spans it and stretches the outer states to the ends. Nonlinear expressions are left
     * untouched.
     */
    private void fixBoundsOnDDNodes(ContinuousEN node){
    	
    	
    	boolean nonLinearFunction =false;
    	if (node instanceof ContinuousEN) {nonLinearFunction = node.checkExpressionToDetectNonLinearFunction();}
		if (nonLinearFunction) {
			return;
	   }

    	List states = node.getExtendedStates();
    	List indexToRemove = new ArrayList();
    	if (node instanceof IntegerIntervalEN) {
    	
    			// Integer nodes widen their bounds outward to whole numbers, so 2.3 and 7.1 become
    			// 2 and 8. This changes the node's fields, not a local copy.
    			node.lowerBoundFromExpression = floor(node.lowerBoundFromExpression);
        		node.upperBoundFromExpression = ceil(node.upperBoundFromExpression);
        	
    	}
   
   	
		// Any exception while trimming is swallowed, so the node may be left partly trimmed.
		try {
			double maxMinValues[] = new double[2];
			maxMinValues[0] = node.lowerBoundFromExpression;
			maxMinValues[1] = node.upperBoundFromExpression;
    		try {
                // Boundaries are inserted at both ends so existing states are split there before
                // trimming. With back-propagated evidence this is skipped, and insertion failures
                // are ignored.
                if (!node.backPropagatedEvidence)      	 node.insertStatesForValues(maxMinValues, false, true, true);
            } catch (Exception e) {
    		}
    	
    	for (int i = 0; i < states.size(); i++) {
        	ExtendedState state = (ExtendedState)states.get(i);

         // mark states lying below or above the bounds from the expression for removal
    		if (node instanceof IntegerIntervalEN) {
        		int valueLowerBoundFromExpression = (int)node.lowerBoundFromExpression;
        		int valueUpperBoundFromExpression = (int)node.upperBoundFromExpression;
        		// An integer state is dropped only when its whole range lies outside the bounds. A
        		// state touching a bound stays.
        		if (state.getRange().getUpperBound() < valueLowerBoundFromExpression) {
            	indexToRemove.add(new Integer(i));
        		}
        		if (state.getRange().getLowerBound() > valueUpperBoundFromExpression) {
            	indexToRemove.add(new Integer(i));
        		}
        		
        		
        	} else {
        		
	            // A state ending below the lower bound is always marked. One ending exactly on it
	            // goes through the point-state test.
	            if (state.getRange().getUpperBound() <= node.lowerBoundFromExpression){
	            	if (state.getRange().getUpperBound() == node.lowerBoundFromExpression) {
	            		// if at lower bound AND lower and upper ranges are different then remove the state. If the lower and upper ranges are the same then leave in
	            		// as this is a state with probability.
	            		if (state.getRange().getUpperBound() != state.getRange().getLowerBound()) {
	            			indexToRemove.add(new Integer(i));
	            		}
	     	     } else {
	     		      indexToRemove.add(new Integer(i));
	     	     }
	         }
	            if (state.getRange().getLowerBound() >= node.upperBoundFromExpression) {
	            	if (state.getRange().getUpperBound() == node.upperBoundFromExpression) {
	            		// if at upper bound AND lower and upper ranges are different then remove the state. If the lower and upper ranges are the same then leave in
	            		// as this is a state with probability.
	            		if (state.getRange().getUpperBound() != state.getRange().getLowerBound()) {
	            			indexToRemove.add(new Integer(i));
	            		}
	     	     } else {
	     		      indexToRemove.add(new Integer(i));
	     	     }
	     	    }
	       }
    	}
    	// Each mark covers a single index because start equals end, so statesRemoved counts marks.
    	int statesRemoved = 0;
    	List idListToRemove = new ArrayList();
    	for (int i = 0; i < indexToRemove.size(); i++) {
        	int start = ((Integer)indexToRemove.get(i)).intValue();
        	int end = ((Integer)indexToRemove.get(i)).intValue();
        	for(int j = start; j <= end; j++) {
        		ExtendedState stateToRemove = (ExtendedState)states.get(j);
        		int id = stateToRemove.getId();
        		idListToRemove.add(Integer.valueOf(id));
        		
        	}
        	statesRemoved = statesRemoved + ((end - start) + 1);
    	}
    	// If the marked states would take all of them, nothing is removed and the outer bounds are
    	// not stretched, so the node never ends with zero states. Duplicate marks count toward
    	// this total.
    	if (statesRemoved >= states.size()) return;
    	// Removal goes by id rather than index because each removal shifts later indices. The
    	// inner search skips an id already removed, so a state marked twice is removed once.
    	for(int i = 0; i < idListToRemove.size(); i++) {
    		int idToRemove = ((Integer)idListToRemove.get(i)).intValue();
    		for(int j = 0; j < states.size(); j++) {
    			ExtendedState stateToRemove = (ExtendedState)states.get(j);
    			if (stateToRemove.getId() == idToRemove) {
    				node.removeExtendedState(idToRemove);
    				 break;
    			}
    		}
    	}
    	idListToRemove.clear();
    	indexToRemove.clear();
    	// If the remaining range spans zero, a boundary is added at 0. values[1] keeps Java's
    	// default of 0.0, so both entries are zero.
    	if (node.getFirstBound()<0 && node.getLastBound()>0) {
    		double values[] = new double[2];
    		values[0] = 0.0;
            node.insertStatesForValues(values, false, true, true);
    	}
    	if (node instanceof IntegerIntervalEN) {
    	
    			// The first state's lower bound and the last state's upper bound are set to the
    			// expression bounds, so the outer states cover the full range.
    			int valueLowerBoundFromExpression = (int)node.lowerBoundFromExpression;
    			int valueUpperBoundFromExpression = (int)node.upperBoundFromExpression;
    			ExtendedState state = (ExtendedState)states.get(0);
    			state.getRange().setLowerBound(valueLowerBoundFromExpression);
    			
    			state = (ExtendedState)states.get(states.size() - 1);
    			state.getRange().setUpperBound(valueUpperBoundFromExpression);
    		} else {
    			ExtendedState state = (ExtendedState)states.get(0);
    			state.getRange().setLowerBound(node.lowerBoundFromExpression);
    			
    			state = (ExtendedState)states.get(states.size() - 1);
    			state.getRange().setUpperBound(node.upperBoundFromExpression);
    		}
		} catch (Exception e) {
			
		}
    
    }

}

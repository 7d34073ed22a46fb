package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.StringDataPoint;
import uk.co.weltevik.minerva.util.nptgenerator.complex.ExtendedString;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.IntCont;

/**
 * <p>Generates NPTs through a list of functions, according to parent states.</p>
 */

public class NPTGenerator implements Progressable{
	
	
	public int comparativeSampleValue;
	/**
	 * The map is built lazily on first use without synchronisation, and it is also public and
	 * assignable.
	 */
	public static Map getFunctionParametersMap(){
		if(functionParametersMap==null){
			buildFunctionParametersMap();
		}
		return functionParametersMap;
	}
	public static Map functionParametersMap = null;
	double lower=0;
	double upper=0;
	
	private static void buildFunctionParametersMap(){
		functionParametersMap = new HashMap();
		functionParametersMap.put(Arithmetic.displayName, Arithmetic.parameterDisplayNames);
		functionParametersMap.put(Beta.displayName, Beta.parameterDisplayNames);
		functionParametersMap.put(Binomial.displayName, Binomial.parameterDisplayNames);
		functionParametersMap.put(ChiSquared.displayName, ChiSquared.parameterDisplayNames);
		functionParametersMap.put(Comparative.displayName, Comparative.parameterDisplayNames);
		functionParametersMap.put(Exponential.displayName, Exponential.parameterDisplayNames);
		functionParametersMap.put(ExtremeValue.displayName, ExtremeValue.parameterDisplayNames);
		functionParametersMap.put(Gamma.displayName, Gamma.parameterDisplayNames);
		functionParametersMap.put(Geometric.displayName, Geometric.parameterDisplayNames);
		functionParametersMap.put(Hypergeometric.displayName, Hypergeometric.parameterDisplayNames);
		functionParametersMap.put(LogNormal.displayName, LogNormal.parameterDisplayNames);
		functionParametersMap.put(Logistic.displayName, Logistic.parameterDisplayNames);
		functionParametersMap.put(NegativeBinomial.displayName, NegativeBinomial.parameterDisplayNames);
		functionParametersMap.put(Normal.displayName, Normal.parameterDisplayNames);
		functionParametersMap.put(Poisson.displayName, Poisson.parameterDisplayNames);
		functionParametersMap.put(Student.displayName, Student.parameterDisplayNames);
		functionParametersMap.put(TNormal.displayName, TNormal.parameterDisplayNames);
		functionParametersMap.put(Triangle.displayName, Triangle.parameterDisplayNames);
		functionParametersMap.put(Uniform.displayName, Uniform.parameterDisplayNames);
		functionParametersMap.put(Weibull.displayName, Weibull.parameterDisplayNames);
	}
	
	/**
	 * An unknown function name returns null from the map, so this throws NullPointerException.
	 */
	public static int getNumParameters(String function){
		return((String[])getFunctionParametersMap().get(function)).length;
	}
	
	public static int getMaxNumParameters(){
		int maxLength = 0;
		Iterator iterator = getFunctionParametersMap().keySet().iterator();
		while(iterator.hasNext()){
			String[] params = (String[])getFunctionParametersMap().get(iterator.next());
			if(params.length>maxLength){
				maxLength = params.length;
			}
		}
		return maxLength;
	}
    double[][] npt = (double[][])null;
    private boolean canContinueFromError = false;
    List parentStateConfigurations = new ArrayList();
    List parentStateConfigurations_intCont = new ArrayList();
    private List parentStateConfigurationContainsFinalBin = new ArrayList();
    private List parentStateConfigurationContainsZeroMarginals = new ArrayList();
    /**
     * -Double.MIN_VALUE is the smallest negative value near zero, not the most negative double.
     * generateNPT resets this to -Double.MAX_VALUE before use.
     */
    private double maximumValueForNPT = -Double.MIN_VALUE;
    private double minimumValueForNPT = Double.MAX_VALUE;
    protected int lengthOfProgressableTask = -1;
	protected int progress = 0;
	protected boolean progressableTaskDone = false;
	protected boolean terminateProgressableTask = false;
	private static final double PROGRESS_BUFFER = 1.03;  //allow for a 3% error
	public static final int PROGRESSABLE_GENERATE_NPT = 0;
	private static final int PROGRESS_NPT_GEN_PRE_PROCESSING = 1;
	private static final int PROGRESS_NPT_GEN_PROCESSING = 20;
    private ExtendedBN ebn = null;
    private int IterationCounter = -1;
    ExtendedNode functionNode;
    List parentNodes;
    int noOfParentsStateCombinations;
    Function[] functions;


    public NPTGenerator(ExtendedBN exbn,ExtendedNode functionNode) throws ExtendedBNException, InconsistentEvidenceException
    {
      this.functionNode = functionNode;
      this.ebn = exbn;
      parentNodes = exbn.getParentNodes(functionNode);
      // to get the number of parent state combinations
      noOfParentsStateCombinations = 1;
      for(int i=0;i<parentNodes.size();i++)
      {
        ExtendedNode enode = (ExtendedNode)parentNodes.get(i);
        int noOfStates = enode.getExtendedStates().size();
        noOfParentsStateCombinations *= noOfStates;
      }
      // size the npt by the no. of parent state combinations
      // and the number of states of the node
      npt = new double[noOfParentsStateCombinations][functionNode.getExtendedStates().size()];
    }
    public NPTGenerator(int IterationCounter, ExtendedBN exbn,ExtendedNode functionNode) throws ExtendedBNException, InconsistentEvidenceException
    {
      this.IterationCounter = IterationCounter;
      this.functionNode = functionNode;
      this.ebn = exbn;
      parentNodes = exbn.getParentNodes(functionNode);
      // to get the number of parent state combinations
      noOfParentsStateCombinations = 1;
      for(int i=0;i<parentNodes.size();i++)
      {
        ExtendedNode enode = (ExtendedNode)parentNodes.get(i);
        int noOfStates = enode.getExtendedStates().size();
        noOfParentsStateCombinations *= noOfStates;
      }
      // size the npt by the no. of parent state combinations
      // and the number of states of the node
      npt = new double[noOfParentsStateCombinations][functionNode.getExtendedStates().size()];
    }
    /**
     * Used to determine how many functions are required to determine the functionNode's NPT.
     */ 
    public int howManyFunctionsDoINeed()
    {
      return noOfParentsStateCombinations;
    }

    public void setFunctions(Function[] functions) throws NPTGeneratorException
    {
      // Exactly one Function is needed per parent state combination, in the same order as the NPT
      // columns.
      if (functions.length != noOfParentsStateCombinations)
        throw new NPTGeneratorException("The number of functions for a NPT "+
            "Generator must be equal to the number of parents state combinations.  "+
            "Currently there are "+noOfParentsStateCombinations +
            " parents state combinations and only "+functions.length+
            " functions have been supplied on the node "+functionNode.getName().getShortDescription()+".");
      this.functions = functions;
    }
    public void setFunctions(String functionType, List functionParams)
        throws NPTGeneratorException,
        NPTGeneratorException, InconsistentEvidenceException
    {
      if(functionNode != null)
      {
        int numberOfFunctions = howManyFunctionsDoINeed();
        Function[] arrayOfFunctions = new Function[numberOfFunctions];
        for(int i=0;i<numberOfFunctions;i++)
        {
          // Every combination gets its own Function instance built from the same parameters.
          Function f = Function.createFunction(functionType,functionNode,parentNodes,functionParams);
          arrayOfFunctions[i] = f;
        }
        setFunctions(arrayOfFunctions);
      }
    }
    /**
     * numberOfStatesHere is read from the same node just before the comparison, so the
     * function-reset branch only runs if the state count changes between the two reads.
     */
    private void expandOrRestrictStateRangOverParents(ContinuousEN cen) throws Exception{
                int numberOfStatesHere = cen.getExtendedStates().size();
                // The min and max are swapped if they are inverted, so later range use sees min ≤
                // max.
                if (minimumValueForNPT > maximumValueForNPT) {
                    double tempMax = maximumValueForNPT;
                    maximumValueForNPT = minimumValueForNPT;
                    minimumValueForNPT = tempMax;
                }
                if (cen.getExtendedStates().size() != numberOfStatesHere) {
                    //This means we have to reset the function otherwise it will now be out of range
                  Function tempFunction = functions[0];
                  List functionParams = new ArrayList();
                  String[] expressions = tempFunction.expressions;
                  for(int mm=0;mm<expressions.length;mm++)
                    functionParams.add(expressions[mm]);

                  // Mode 1 puts the same expression on every parent state combination. Mode 2
                  // rebuilds the functions from the partitioned model nodes and their functions.
                  if(functionNode.getFunctionMode() == 1)
                  {
                    Function[] functions = new Function[noOfParentsStateCombinations];
                    for(int kk=0;kk<noOfParentsStateCombinations;kk++)
                    {
                      Function f = Function.createFunction(functionNode.getCurrentNodeFunction().getName(),functionNode,parentNodes,functionParams);
                      functions[kk] = f;
                    }
                    setFunctions(functions);
                  }
                  else if(functionNode.getFunctionMode() == 2)
                  {
                    List parentStateFunctions = functionNode.getCurrentPartitionedModelNodeFunctions();
                    List functions = new ArrayList();
                    for(int i=0;i<parentStateFunctions.size();i++)
                    {
                      ExtendedNodeFunction enf = (ExtendedNodeFunction)parentStateFunctions.get(i);
                      functions.add(enf.clone());
                    }
                    boolean result = createFunctionListForModelNodes(functionNode.getCurrentPartitionedParentModelNodes(),functions);
                    if(!result) throw new Exception("Error generating function list for parent state function on node: "+ functionNode.getName());
                  }
                }
    }
    /**
     * Clears the parent state configuration lists.
     */
  private void clearupNPT(){
    this.parentStateConfigurations.clear();
    this.parentStateConfigurations_intCont.clear();
    this.parentStateConfigurationContainsFinalBin.clear();
    this.parentStateConfigurationContainsZeroMarginals.clear();
  }
    /**
     * Generates the NPT, inserting states on the function node for bounded or arithmetic
     * functions where the node is dynamically discretisable, and stores the result on the node.
     */
    public void generateNPT(boolean autoExtendStatesAsRequired, boolean autoRestrictStates, boolean imitateNewEvidence, boolean duringDD) throws
            ExtendedBNException, InconsistentEvidenceException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
        // With no parents the NPT has exactly one column, so exactly one Function is needed.
        if (parentNodes.size() == 0) {
            if (functions.length != 1) throw new NPTGeneratorException("There should only be 1 expression on " +
                    functionNode.getName().getShortDescription() + " but there are " + functions.length + ".");
            Function f = functions[0];
            // Dynamically discretisable nodes have their states extended only on iteration 0.
            // Later iterations keep the discretisation already produced, and non-dynamic nodes are
            // always extended.
            if (functionNode instanceof ContinuousEN && ( ( ( (ContinuousEN) functionNode).isDynamicallyDiscretisable() &&
                    IterationCounter == 0) || ! ( (ContinuousEN) functionNode).isDynamicallyDiscretisable())) { //Only call the state extension if the function is NOT dynamic discretisable or if it is then only do this for iteration 0
                try{
                  if(f.isCurrentFunctionBounded()) insertBoundedStateRangeNoParents(f,duringDD);
                }catch(Exception ee){
                  throw new NPTGeneratorException(ee);
                }
            }
            f.generateNPTForNodeWithoutSampling();
            npt[0] = f.getSingleColumnNPT(); //Can only have one expression thus only one row of the NPT
        } else {
            // Progress is tracked only outside dynamic discretisation, where a caller may be
            // watching or cancelling the task.
            if(!duringDD)calculateLengthOfProgressableTask(PROGRESSABLE_GENERATE_NPT);
            createParentStateCombinations(functions, autoExtendStatesAsRequired);
            if (functions.length != parentStateConfigurations.size()) { //Need to check to make sure there is a 1 correspondence to the number of parent state configs
                throw new NPTGeneratorException("There is not the expected number of Parent state" +
                        " configurations or functions available.  There are " + functions.length + " functions, but " +
                        parentStateConfigurations.size() + " parent" + " state configurations.");
            }

            // These are reset before each pass, so ranges from an earlier call never leak into
            // this one.
            minimumValueForNPT = Double.MAX_VALUE;
            maximumValueForNPT = - (Double.MAX_VALUE);
            // Per-combination ranges are filled by insertBoundedStateRangeParents and then read
            // back when each column is generated.
            double[] minValueForArithmeticFunctionIndex = new double[functions.length]; //array the size of functions
            double[] maxValueForArithmeticFunctionIndex = new double[functions.length];

            try {
                boolean minMaxValueSet = false;
                if (functionNode instanceof ContinuousEN) {

                    ContinuousEN cen = (ContinuousEN) functionNode;
                    for (int i = 0; i < parentStateConfigurations.size(); i++) { //Iterate through all the parent state combinations
                        if(!duringDD){  //Don't want to have progress bar when called during dynamic discretisation
                          if (terminateProgressableTask) {
	              	      progressableTaskDone = true;
			      return;
                	    }
	                }
                        List singleParentStateCombo = (List)parentStateConfigurations.get(i);
                        Function aFunction = functions[i];
                        minMaxValueSet = insertBoundedStateRangeParents(minMaxValueSet,aFunction,singleParentStateCombo,i,
                                minValueForArithmeticFunctionIndex,maxValueForArithmeticFunctionIndex);
                        if(!duringDD) { updateCurrentProgress(PROGRESS_NPT_GEN_PRE_PROCESSING);}
                    }
                    // This runs after every combination has inserted its states, since the node's
                    // state list may have changed.
                    expandOrRestrictStateRangOverParents(cen);
                }
            } catch (Exception ee) {
                throw new NPTGeneratorException(ee);
            }
            // A true result means the task was cancelled part-way, so the partial NPT is not
            // stored.
            if (generateNPToverStateCombinations(duringDD, minValueForArithmeticFunctionIndex,maxValueForArithmeticFunctionIndex, autoExtendStatesAsRequired, imitateNewEvidence)) {
                return;
            }
        }
        // These are reset to the same values used as field initialisers.
        maximumValueForNPT = - (Double.MIN_VALUE);
        minimumValueForNPT = Double.MAX_VALUE; //reset these for good practice
        storeNPTtoNode(imitateNewEvidence);        // record the result in memory

// storeNPTtoNode sets nptGenerationFailed, so the sync flags here reflect whether the NPT was
// actually stored.
if(functionNode.nptGenerationFailed){
  functionNode.setNptSynchronisedWithFormula(false);
  functionNode.setNptReCalcRequired(true);  
}else{
  ebn.addModificationLogItem(new NameDescription("NPT for node "+functionNode.getName()+" has been re-generated.","NPT for node "+functionNode.getName()+" has been re-generated."));
  functionNode.setNptSynchronisedWithFormula(true);
  functionNode.setNptReCalcRequired(false);
}
    }
    /**
     * This applies only to the no-parent case: a bounded function on a dynamically discretisable
     * continuous node gets log states and bound states covering its range.
     */
    private void insertBoundedStateRangeNoParents(Function f,boolean duringDD) throws ExtendedBNException, MinervaRangeException, NPTGeneratorException{
      boolean minMaxValueSet = false;
      // Every node that is not a RankedEN is cast to ContinuousEN here, so other node types passed
      // in would fail the cast.
      if (!(functionNode instanceof RankedEN)) {
          ContinuousEN enode = (ContinuousEN)functionNode;
          if (functionNode instanceof ContinuousEN && f.isCurrentFunctionBounded() && enode.isDynamicallyDiscretisable()) { //Only relevant for ContinousEN's
              ContinuousEN cen = (ContinuousEN) functionNode;
              double[] minmaxBoundForFunction = new double[2];
              if (f.requiresSampling()) {
                try {
                    DataSet ds = new DataSet();
                    double[] bounds = f.setBounds(ds);
                    minmaxBoundForFunction[0] = bounds[0];
                    minmaxBoundForFunction[1] = bounds[1];
                } catch (IntContParseException intcontException) {
                }
            } else { //We can calculate the value here as we have no parents over which to iterate
              DataSet ds = new DataSet(); //Create an empty Dataset, there is no need to have any DataPoints
              double[] bounds = f.setBounds(ds);
              minmaxBoundForFunction[0] = bounds[0];
              minmaxBoundForFunction[1] = bounds[1];
            }
            double minTemp = minmaxBoundForFunction[0];
            double maxTemp = minmaxBoundForFunction[1];
            if (minTemp < minimumValueForNPT) {
                minimumValueForNPT = minTemp;
                minMaxValueSet = true;
            }
            if (maxTemp > maximumValueForNPT) {
                maximumValueForNPT = maxTemp;
                minMaxValueSet = true;
            }
            double[] valuesToInsert = { minimumValueForNPT, maximumValueForNPT };
            cen.createLogStates(minimumValueForNPT, maximumValueForNPT, true);
            cen.insertBoundsForValues(valuesToInsert, true, true, true);
            }
        }

    }

/**
 * Works out the value range of one combination's function and stores it in the per-index min and
 * max arrays. For dynamically discretisable continuous nodes it also inserts states so the
 * function's range or constant value has its own states. It returns the updated minMaxValueSet
 * flag.
 */
private boolean insertBoundedStateRangeParents(boolean minMaxValueSet, Function aFunction, List singleParentStateCombo, int i, double[] minValueForArithmeticFunctionIndex, double[] maxValueForArithmeticFunctionIndex) throws NPTGeneratorException, NPTGeneratorInsufficientStateRangeException {
        if (!(functionNode instanceof RankedEN)) {
            if (aFunction instanceof Arithmetic || aFunction.isCurrentFunctionTypeContinuous()) { //Can only compare doubles
              double[] minmaxBoundForFunction = new double[2];
              double[] minmaxForFunction;
              // A non-sampling distribution does not depend on parents, so a single evaluation
              // against an empty DataSet is enough.
              if (!aFunction.requiresSampling()   &&    !(aFunction instanceof Arithmetic) ) { //No sampling, therefore no range of simulated values
                DataSet ds = new DataSet(); //Dataset, needed for the call to evaluateExpressionAsDouble
                minmaxForFunction = new double[2];
                if (aFunction.isCurrentFunctionBounded()) {
                  double[] bounds = aFunction.setBounds(ds);
                  minmaxBoundForFunction[0] = bounds[0];
                  minmaxBoundForFunction[1] = bounds[1];
                }
                double value = aFunction.evaluateExpressionAsDouble(ds, 0);
                minmaxForFunction[0] = value;
                minmaxForFunction[1] = value;
              } else { //For sampling, the min and the max is needed, therefore Arithmetic must be included here if it is used as a sampler
                try {
                  minmaxForFunction = generateValueCombinations(singleParentStateCombo, aFunction, true);
                  if (aFunction.isCurrentFunctionBounded()) {
                    minmaxBoundForFunction[0] = minmaxForFunction[0];
                    minmaxBoundForFunction[1] = minmaxForFunction[1];
                  }
                } catch (IntContParseException intcontException) { //Retry with the IntCont elements replaced
                  minmaxForFunction = generateValueCombinationsUsingIntCont(i, aFunction, true);
                }
              }
              double minTemp;
              double maxTemp;
              if (aFunction.isCurrentFunctionBounded()) {
                minTemp = minmaxBoundForFunction[0];
                maxTemp = minmaxBoundForFunction[1];
                // The simulated range is clipped to the function's bounds. If the range lies
                // wholly outside the bounds, the full bounds are used. If it overlaps one side,
                // the bound replaces that side. If it lies inside, it is kept as is. For example,
                // simulated [-2,5] with bounds [0,10] gives [0,5].
                if ( (minmaxForFunction[0] <= minmaxBoundForFunction[0]) && (minmaxForFunction[1] <=
                    minmaxBoundForFunction[0])
                    || (minmaxForFunction[0] >= minmaxBoundForFunction[1]) && (minmaxForFunction[1] >=
                    minmaxBoundForFunction[1])) {
                  minValueForArithmeticFunctionIndex[i] = minmaxBoundForFunction[0];
                  maxValueForArithmeticFunctionIndex[i] = minmaxBoundForFunction[1];
                } else if ( (minmaxForFunction[0] <= minmaxBoundForFunction[0]) && (minmaxForFunction[1] <= minmaxBoundForFunction[1])) {
                  minValueForArithmeticFunctionIndex[i] = minmaxBoundForFunction[0];
                  maxValueForArithmeticFunctionIndex[i] = minmaxForFunction[1];
                } else if ( (minmaxForFunction[0] >= minmaxBoundForFunction[0]) && (minmaxForFunction[1] <= minmaxBoundForFunction[1])) {
                  minValueForArithmeticFunctionIndex[i] = minmaxForFunction[0];
                  maxValueForArithmeticFunctionIndex[i] = minmaxForFunction[1];
                } else if ( (minmaxForFunction[0] >= minmaxBoundForFunction[0]) && (minmaxForFunction[1] >= minmaxBoundForFunction[1])) {
                  minValueForArithmeticFunctionIndex[i] = minmaxForFunction[0];
                  maxValueForArithmeticFunctionIndex[i] = minmaxBoundForFunction[1];
                }
              }
              else { //Unbounded: use the exact simulated spread of the function
              	minTemp = minmaxForFunction[0];
                maxTemp = minmaxForFunction[1];
                minValueForArithmeticFunctionIndex[i] = minmaxForFunction[0];
                  maxValueForArithmeticFunctionIndex[i] = minmaxForFunction[1];
                }
                //Now do it for the node
                ContinuousEN node = (ContinuousEN) functionNode;
                if (node.isDynamicallyDiscretisable() &&
                (aFunction.isCurrentFunctionBounded()||aFunction instanceof Arithmetic)) { //This also applies to Arithmetic functions (constants).
                    // Equal min and max means an arithmetic constant, which must not widen the
                    // node-wide range.
                    if (minmaxForFunction[0] != minmaxForFunction[1])  {//Don't set the following values for arithmetic constants
                        if (minTemp < minimumValueForNPT) {
                            minimumValueForNPT = minTemp;
                            minMaxValueSet = true;
                        } else if (maxTemp > maximumValueForNPT) {
                            maximumValueForNPT = maxTemp;
                            minMaxValueSet = true;
                        }
                    }
                    double[] valuesToInsertForRange = {minmaxForFunction[0], minmaxForFunction[1]};
                    double[] valuesToInsertForArithmeticConstants = {minmaxForFunction[0], minmaxForFunction[1]};
                    if (aFunction.isCurrentFunctionBounded()) { //Therefore cannot exceed these ranges
                        DataSet ds = new DataSet();
                        double[] bounds = aFunction.setBounds(ds);
                        // Integer interval nodes get one unit of slack on each side of the bounds.
                        // For example, bounds [0,10] insert [-1,11].
                        if (node instanceof IntegerIntervalEN) {
                            minmaxBoundForFunction[0] = bounds[0] - 1.0;
                            minmaxBoundForFunction[1] = bounds[1] + 1.0;
                        }
                        else {
                            minmaxBoundForFunction[0] = bounds[0];
                            minmaxBoundForFunction[1] = bounds[1];
                        }
                    }
                    double[] valuesToInsertForBounds = {minmaxBoundForFunction[0], minmaxBoundForFunction[1]};

                    boolean discreteValue = false;
                    try {
                        if (aFunction instanceof Arithmetic) {
                            if (!(node instanceof IntegerIntervalEN)) {
                                // A constant gets an exact point state so all of its probability
                                // can sit on one state. Integer interval nodes are excluded.
                                if (minmaxForFunction[0] == minmaxForFunction[1]) { //A constant value gets its own exact state
                                    discreteValue = true;
                                    node.insertStatesForValues(valuesToInsertForArithmeticConstants, discreteValue, true, true);
                                }
                            }
                        } else { //A range exists
                            if (aFunction.isCurrentFunctionBounded()) {
                                discreteValue = false;
                                node.insertStatesForValues(valuesToInsertForBounds, discreteValue, true, true);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return minMaxValueSet;
    }


private boolean generateNPToverStateCombinations(boolean duringDD, double[] minValueForArithmeticFunctionIndex, double[] maxValueForArithmeticFunctionIndex, boolean autoExtendStatesAsRequired, boolean imitateNewEvidence) throws InconsistentEvidenceException, NPTGeneratorException, NPTGeneratorInsufficientStateRangeException, ExtendedBNException {
        // The NPT is resized here because state insertion above may have added states to the node
        // since construction.
        npt = new double[noOfParentsStateCombinations][functionNode.getExtendedStates().size()];
        for (int i = 0; i < parentStateConfigurations.size(); i++) { //Iterate through all the parent state combinations
          if(!duringDD){
              if (terminateProgressableTask) {
                    progressableTaskDone = true;
                    return true;
                }
            }
            List singleParentStateCombo = (List)parentStateConfigurations.get(i);
            Function aFunction = functions[i];
            if (aFunction.requiresSampling()) {  //If it needs sampling, call the generateValueCombination function
                if (aFunction instanceof Comparative) {
                    generateValueCombinations(singleParentStateCombo, aFunction, false);
                    npt[i] = aFunction.getSingleColumnNPT();
                } else if (aFunction instanceof Arithmetic || aFunction.isCurrentFunctionTypeContinuous() || aFunction.isCurrentFunctionTypeDiscrete()) {
                    boolean allRanges = areAllCombinationsValidRanges(singleParentStateCombo);
                    try {
                        generateValueCombinations(singleParentStateCombo, aFunction, true);
                    } catch (IntContParseException intcontException) {
                        // When the plain samples hit an IntCont parse error, the range test is
                        // redone on the IntCont samples.
                        List singleParentStateCombo_intcont = (List) parentStateConfigurations_intCont.get(i);
                        allRanges = areAllCombinationsValidRanges(singleParentStateCombo_intcont);
                    }
                    if (allRanges) {
                        double minValueDouble = minValueForArithmeticFunctionIndex[i];
                        double maxValueDouble = maxValueForArithmeticFunctionIndex[i];
                        // A zero-width range on a non-integer node means an exact value. An
                        // Arithmetic function puts all its probability on that state and skips the
                        // rest of the loop body.
                        if (minValueDouble == maxValueDouble && ! (functionNode instanceof IntegerIntervalEN))  { //OK then that means I need to create an exact value
                            if (aFunction instanceof Arithmetic) {  //If arithmetic create an exact value on the functionNode
                                aFunction.updatesNPTColumnSize();
                                Arithmetic arithmetic = (Arithmetic) aFunction;

                                arithmetic.setExactProbabilityOnState(minValueDouble);
                                npt[i] = aFunction.getSingleColumnNPT();
                                continue; //the exact value is all that is needed, no uniform evaluation
                            } else { //It is a Discrete or Continuous, take its current column
                                npt[i] = aFunction.getSingleColumnNPT();
                            }
                        }
                        // Infinite end points are clamped to ±Double.MAX_VALUE so they can be
                        // written as finite Uniform parameters.
                        if (minValueDouble == Double.NEGATIVE_INFINITY) {
                            minValueDouble = - (Double.MAX_VALUE);
                        }
                        if (maxValueDouble == Double.POSITIVE_INFINITY) {
                            maxValueDouble = Double.MAX_VALUE;
                        }
                        String minValue = String.valueOf(minValueDouble);
                        String maxValue = String.valueOf(maxValueDouble);
                        List functionParams = new ArrayList();
                        functionParams.add(minValue);
                        functionParams.add(maxValue);
                        // An Arithmetic function whose parents span ranges is replaced by
                        // Uniform(min,max) over its range. The replacement is kept in
                        // functions[i].
                        if (aFunction instanceof Arithmetic) {
                            aFunction = Function.createFunction("Uniform", functionNode, parentNodes, functionParams);
                            functions[i] = aFunction; //Replace the function so that actual values don't have to be regenerated later on

                            functions[i].generateNPTForNodeWithoutSampling();
                            npt[i] = functions[i].getSingleColumnNPT();
                            continue;
                        } else {
                            aFunction.updatesNPTColumnSize();
                            try {
                                generateValueCombinations(singleParentStateCombo,aFunction,false);
                            }
                            catch (Exception e) {
                              e.printStackTrace();
                            }

                            npt[i] = aFunction.getSingleColumnNPT();
                        }
                    } else { //No parent state covers a range of values
                        double minValueDouble = minValueForArithmeticFunctionIndex[i];
                        double maxValueDouble = maxValueForArithmeticFunctionIndex[i];
                        if (minValueDouble == maxValueDouble && ! (functionNode instanceof IntegerIntervalEN)) { //OK then that means I need to create an exact value
                            if (aFunction instanceof Arithmetic) {                      //If arithmetic create an exact value on the functionNode
                                aFunction.updatesNPTColumnSize();
                                Arithmetic arithmetic = (Arithmetic) aFunction;

                                arithmetic.setExactProbabilityOnState(minValueDouble);
                                npt[i] = aFunction.getSingleColumnNPT();
                                continue; //the exact value is all that is needed, no uniform evaluation
                            } else { //It is a Discrete or Continuous, take its current column
                                npt[i] = aFunction.getSingleColumnNPT();
                            }
                        } else { //just do as normal
                            aFunction.updatesNPTColumnSize();
                            generateValueCombinations(singleParentStateCombo, aFunction, false);
                            npt[i] = functions[i].getSingleColumnNPT();
                        }
                    }
                }
          } else if (aFunction.isCurrentFunctionTypeContinuous() || aFunction.isCurrentFunctionTypeDiscrete() ||
                    aFunction instanceof Comparative || aFunction instanceof Arithmetic) {
                // Functions that need no sampling depend only on their parameters, so each column
                // is generated directly.
                functions[i] = aFunction;
                functions[i].generateNPTForNodeWithoutSampling();
                npt[i] = functions[i].getSingleColumnNPT();
            } else {
                // For other function types no column is copied into npt[i], so that row stays at
                // zero.
                aFunction.generateNPTForNodeWithoutSampling(); //Apply the Distribution(s) to the functionNode
            }
            if(!duringDD) updateCurrentProgress(PROGRESS_NPT_GEN_PROCESSING);
        }
        return false;
    }
    /**
     * The IntCont-stripped expression is only temporary. The original is put back before
     * returning, so the Function keeps its real expression.
     */
    private double[] generateValueCombinationsUsingIntCont(int indexOfParentStateCombo, Function function, boolean simulateOnly) throws NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
        String expression_original = new String(function.expressions[0]); //keep the original expression, the IntCont elements are edited out of a copy
        String expression = expression_original;
        expression = IntCont.stringReplaceIntCont(expression);
        function.expressions[0] = expression;
        List singleParentStateCombo_intcont = (List) parentStateConfigurations_intCont.get(indexOfParentStateCombo);
        double[] minmaxForFunction = generateValueCombinations(singleParentStateCombo_intcont, function, simulateOnly);
        // If generateValueCombinations throws, this restore is skipped and expressions[0] stays
        // rewritten.
        function.expressions[0] = expression_original; //Restore the original expression on the Function
        return minmaxForFunction;
    }
    /**
     * Despite its name, this returns true as soon as any one parent's samples span a range,
     * meaning the first two entries differ. It returns false for an empty combination.
     */
    private boolean areAllCombinationsValidRanges(List singleParentStateCombo) {
        boolean existsARange = false;
        for (int i = 0; i < singleParentStateCombo.size(); i++) {
            int length = 0;
            Object samples = singleParentStateCombo.get(i);
            if (samples instanceof double[]) {
                double[] doubleSamples = (double[]) samples;
                length = doubleSamples.length;
                if (length > 1 && doubleSamples[0] != doubleSamples[1]) {
                    existsARange = true;
                }
            } else if (samples instanceof String[]) {
                String[] stringSamples = (String[]) samples;
                length = stringSamples.length;
                if (length > 1 && (! (stringSamples[0].equalsIgnoreCase(stringSamples[1])))) {
                    existsARange = true;
                }
            }
        }
        return existsARange;
    }
    /**
     * Creates the parentStateConfigurations containing a list of the sample values for each parent at a state, this
     * list is then stored in a list for each parent state configuration.  To run,
     * <br>Uses the number of parents to define a set of digits to be used for walking over the configurations
     * <br>Increments the digits array to get one combination of the parents
     * <br>Asks each parent for it's sample values for each state
     * <br>Stores these in parentStateConfigurations for the NPT generation
     * @throws NPTGeneratorException if the number of combinations created doesn't match the expected number
     * @param autoExtendStatesAsRequired boolean is only called once for the whole generation and passed here
     * @param functions Function[] is the array of functions, one per parent state combination
     */
    private void createParentStateCombinations(Function[] functions,boolean autoExtendStatesAsRequired) throws
            ExtendedBNException, NPTGeneratorException {
        clearupNPT();
        int[] stateCombinations = new int[parentNodes.size()];
        int[] stateSizes = new int[stateCombinations.length];
        for (int i = 0; i < parentNodes.size(); i++) {
            ExtendedNode enode = (ExtendedNode) parentNodes.get(i);
            int numberOfStates = enode.getExtendedStates().size();
            stateSizes[i] = numberOfStates;
        }
        // rowMajorCounter indexes functions in the same order the combinations are produced, so
        // functions[k] must be the Function for the k-th combination in last-parent-fastest order.
        int rowMajorCounter = 0;
        boolean moreCombinations = true;
        // The loop ends only when incrementDigits throws NPTGeneratorException after the last
        // combination; the combination that raised it has already been stored, so every
        // combination is added exactly once.
        while (moreCombinations) {
            try {
                boolean boundsOnly = false;
                Function function = functions[rowMajorCounter];
                // Arithmetic expressions only need each parent's interval end points, not a full
                // set of samples.
                if (function instanceof Arithmetic) { //Arithmetic Functions only need bounds
                    boundsOnly = true;
                }
                List singleIntervalCombination = new ArrayList();
                List singleIntervalCombination_intCont = new ArrayList();
                List singleIntervalCombinationContainsFinalBin = new ArrayList();
                List singleIntervalCombinationContainsZeroMass = new ArrayList();
                for (int i = 0; i < stateCombinations.length; i++) {
                    int stateIndex = stateCombinations[i];
                    ExtendedNode aParentNode = (ExtendedNode) parentNodes.get(i);
                    List extendedStates = aParentNode.getExtendedStates();
                    int numberOfExtendedStates = extendedStates.size();
                    ExtendedState estate = (ExtendedState) extendedStates.get(stateIndex);
                    boolean zeroMassFlag = false;
                    singleIntervalCombinationContainsZeroMass.add(zeroMassFlag);
                    Boolean doesThisIntervalCombinationContainAnEndRange = Boolean.FALSE;
                    // Marks whether this parent is in its last state, so later code can tell which
                    // combinations touch the final bin.
                    if (numberOfExtendedStates == stateIndex + 1) {
                        doesThisIntervalCombinationContainAnEndRange = Boolean.TRUE;
                    }
                    singleIntervalCombinationContainsFinalBin.add(doesThisIntervalCombinationContainAnEndRange);
                    Object sampleValues = null;
                    Object intCont_sampleValues = null;
                    // Comparative functions sample continuous parents more densely when there are
                    // few parents, which keeps the product of samples bounded. One parent gives
                    // 100 samples, two give 10 each (100), and three or more give 2 each (8 for
                    // three parents).
                    if(function instanceof Comparative  && aParentNode instanceof ContinuousEN){ //Do something special with the sampling values for only the Comparative function
                      if(parentNodes.size() == 1) comparativeSampleValue = 100;
                      else if(parentNodes.size() == 2) comparativeSampleValue = 10;
                      else if(parentNodes.size() > 2) comparativeSampleValue = 2;

                      if(aParentNode instanceof IntegerIntervalEN){
                        sampleValues = ( (IntegerIntervalEN) aParentNode).getSamplesForState(stateIndex,false,comparativeSampleValue);
                      }
                      else  sampleValues =  ( (ContinuousEN) aParentNode).getSamplesForState(stateIndex,false,comparativeSampleValue);

                    }else sampleValues = aParentNode.getSamplesForState(stateIndex, boundsOnly);
                    // The IntCont retry evaluates the expression with intcont() stripped, on the same samples.
                    intCont_sampleValues = sampleValues;

                    singleIntervalCombination.add(sampleValues);
                    singleIntervalCombination_intCont.add(intCont_sampleValues);
                }
                parentStateConfigurations.add(singleIntervalCombination);
                parentStateConfigurations_intCont.add(singleIntervalCombination_intCont);
                parentStateConfigurationContainsFinalBin.add(singleIntervalCombinationContainsFinalBin);
                parentStateConfigurationContainsZeroMarginals.add(singleIntervalCombinationContainsZeroMass);
                rowMajorCounter++;
                stateCombinations = incrementDigits(stateCombinations, 1, stateSizes);
            } catch (NPTGeneratorException nptgenException) {
                moreCombinations = false;
            } catch (ExtendedStateException ese) {
                ese.printStackTrace();
                moreCombinations = false;
            }
        }
        // If the walk stopped early, the count no longer matches the NPT rows and generation is
        // aborted here.
        if (noOfParentsStateCombinations !=
            parentStateConfigurations.size()) {
            throw new NPTGeneratorException(
                "There are inequal number of parent state combinations created (" +
                parentStateConfigurations.size() +
                "), where there should be +" +
                noOfParentsStateCombinations);
        }
    }
    /**
     * Takes an array of digits and increments which ever are specified - but in a rowProbMajor form
     * @param currentDigits int[] to be incremented
     * @param incrementBy int, the number of times to increment the specified digits
     * @param indexLengths int[], an array of how large each digit can go up to
     * @return int[] which has successfully incremented
     * @throws NPTGeneratorException When all combinations of digits are exhausted.
     */
    private static int[] incrementDigits(int[] currentDigits, int incrementBy, int[] indexLengths) throws NPTGeneratorException {
        if (currentDigits.length != indexLengths.length)
            throw new NPTGeneratorException("The number of nodes required is not equal to the digits in the combination array.");
        // The input array is cloned first, so the caller's digits are untouched even though
        // _incrementDigits edits its argument in place.
        int[] newDigits = (int[]) currentDigits.clone();
        for (int i = 0; i < incrementBy; i++) {
            newDigits = _incrementDigits(newDigits, indexLengths);
        }
        return newDigits;
    }
    /**
     * The last digit changes fastest, like an odometer. With sizes {2,3}, {0,2} becomes {1,0}, and
     * {1,2} throws because every digit wrapped.
     */
    private static int[] _incrementDigits(int[] currentDigits, int[] maxDigitSize) throws NPTGeneratorException {
        int position2change = currentDigits.length - 1;
        boolean complete = true;
        while (complete) {
            int value = currentDigits[position2change] + 1;
            int states = maxDigitSize[position2change];
            if (value >= states) {
                currentDigits[position2change] = 0;
                position2change--;
                if (position2change < 0)
                    throw new NPTGeneratorException("All combinations of digits exhausted.");
            } else {
                currentDigits[position2change] = value;
                complete = false;
            }
        }
        return currentDigits;
    }
    private void testNPTdimensions(){
      int numColumns = npt.length;
      int rowLength = npt[0].length;
      System.out.println("numColumns "+ numColumns);
      System.out.println("functionNode.getExtendedStates().size() "+ functionNode.getExtendedStates().size());
      for(int i=0;i<numColumns;i++){
        rowLength = npt[i].length;
        System.out.println("rowLength "+ rowLength);
      }
    }
    /**
     * If the whole matrix sums to zero, the node is marked failed and keeps its old NPT. The
     * dialog is shown only on the first failure in a row, because the flag is set afterwards.
     */
    private void storeNPTtoNode(boolean imitateNewEvidence) throws NPTGeneratorException, InconsistentEvidenceException {
      try{

      // The NPT is normalised in place before storing, and the returned sum is used to spot an
      // all-zero table.
      double sum = MathsHelper.normaliseMatrix(this.npt);

      if (sum == 0) {
          if(!functionNode.nptGenerationFailed){
          JOptionPane.showMessageDialog(null, "The entire node probability table for the \""+
                                        functionNode+"\" node has sum zero probability."+"\n"+
                                        "This might mean the probability mass generated is outside of the state range for a node. "+"\n"+"\n"+
                                        "Consider changing state boundaries by increasing the values. E.g. from [0-10][10-inf] to [0-100][100-inf]"+"\n"+"\n"
                                       +
                                         "Or it may mean that the parameters set on an expression are invalid. E.g. Normal(1, 0) [Normal cannot have zero variance].",
                                        "Zero probability in node table",
                                        JOptionPane.
                                        ERROR_MESSAGE);

        }
          functionNode.nptGenerationFailed = true;
          functionNode.setNptReCalcRequired(true);
        }
        else {
          functionNode.setNPT(npt, parentNodes,imitateNewEvidence);
          functionNode.nptGenerationFailed = false;
          functionNode.setNptReCalcRequired(false);
        }
      } catch (ExtendedBNException enbn) {
        throw new NPTGeneratorException(enbn);
      }
    }
    /**
     * creates and returns a minerva dataset from the the parent sampling objects and the digits
     */
    private DataSet getDatasetFromSamplingObjects(List listOfSamplingObjects, int[] digitsCombination,List parents){
        List dataPoints = new ArrayList();
        DataSet ds = new DataSet();
        ds.setDataPoints(dataPoints);

        for(int i=0;i<digitsCombination.length;i++){
            boolean doubleValue = true;
            String nextStringValue = null;

            ExtendedNode parent = (ExtendedNode)parents.get(i);
            DataPoint dp=null;
            Object values = listOfSamplingObjects.get(i);

            // An out-of-range sample index leaves the value at 0.0 rather than failing.
            if (values instanceof double[]) {
                double[] tempVals = (double[]) values;
                double nextValue = 0.0;
                try {
                    nextValue = tempVals[digitsCombination[i]];
                } catch (ArrayIndexOutOfBoundsException aiode) {

                }
                doubleValue = true;
                nextStringValue = null;
                dp = new DataPoint(parent.getConnNodeId(),nextValue,-1);
            }
            else{
                String[] stringVals = (String[])values;

                try {
                    nextStringValue = stringVals[0];
                }
                catch (Exception np) {
                  np.printStackTrace();
                }
                // A non-empty string array becomes one alias data point carrying every string. An
                // empty array throws before this line, because stringVals[0] is read first.
                if (stringVals.length > 0) {
                    dp = new StringAliasDataPoint(parent.getConnNodeId(),-1,new ExtendedString(stringVals));
                }
                else {
                    dp = new StringDataPoint(parent.getConnNodeId(),-1,nextStringValue);
                }
                doubleValue = false;
            }
            dataPoints.add(dp);
        }
        return ds;

    }
    /**
     * Obtain combinations of values from sampling the parents at each state, where each state has a list of
     * samples across the interval, then loop through these sample sizes to attempt to generate probabilities at
     * the functionNode.
     * @param listOfSamplingObjects List of sampling objects
     * @param activeFunction Function
     * @param simulateOnly boolean
     * @return double[] an array containing minimum and maximum values found for the expression - but only if "simulateOnly" is true
     */
    private double[] generateValueCombinations(List listOfSamplingObjects, Function activeFunction,
                                               boolean simulateOnly) throws
            NPTGeneratorInsufficientStateRangeException, NPTGeneratorException {
        // The seeds are the opposite extremes, so the first evaluated value or bound replaces
        // both.
        double minValue = Double.MAX_VALUE;
        double maxValue = - (Double.MAX_VALUE);
        int[] digitsCombination = new int[listOfSamplingObjects.size()];
        int[] lengthForDigits = new int[digitsCombination.length];

        //create instruction set with the form {2,3,6,8,5} - 5 parents where the counter
        //is at the second value of the 3 sampling points in parent one,
        for (int i = 0; i < lengthForDigits.length; i++) {
            int length = 0;
            Object samples = listOfSamplingObjects.get(i);
            if (samples instanceof double[]) {
                length = ( (double[]) samples).length;
            } else if (samples instanceof String[]) {
                length = ( (String[]) samples).length;
            }
            // A parent whose samples are neither double[] nor String[] gets length 0.
            lengthForDigits[i] = length;
        }
        List parents = parentNodes;
        int combinationCounter = 0;
        boolean moreCombinations = true;
        boolean positiveInfinity = false;
        boolean negativeInfinity = false;
        while (moreCombinations) {
            try {
                //Create a minerva dataset from the parents and their sample values
                List dataPoints = new ArrayList();
                DataSet ds = new DataSet();
                ds.setDataPoints(dataPoints);
                for (int i = 0; i < digitsCombination.length; i++) {
                    //add dp for each parent
                    boolean doubleValue = true;
                    String nextStringValue = null;

                    ExtendedNode parent = (ExtendedNode) parents.get(i);
                    DataPoint dp = null;
                    Object values = listOfSamplingObjects.get(i);
                    if (values instanceof double[]) {
                        double[] tempVals = (double[]) values;
                        double nextValue = 0.0;
                        try {
                            nextValue = tempVals[digitsCombination[i]];
                        } catch (ArrayIndexOutOfBoundsException aiode) {

                        }
                        doubleValue = true;
                        nextStringValue = null;
                        dp = new DataPoint(parent.getConnNodeId(), nextValue, -1);
                    } else {
                        String[] stringVals = (String[]) values;

                        try {
                            nextStringValue = stringVals[0];
                        } catch (Exception np) {
                          np.printStackTrace();
                        }
                        if (stringVals.length > 0) {
                            dp = new StringAliasDataPoint(parent.getConnNodeId(), -1,
                                                          new ExtendedString(stringVals));
                        } else {
                            dp = new StringDataPoint(parent.getConnNodeId(), -1, nextStringValue);
                        }
                        doubleValue = false;
                    }
                    dataPoints.add(dp);
                }
                if (simulateOnly) { //used for finding out the range that's covered across the state (as in finding Min and Max across a Weibull or Normal)
                    if (activeFunction instanceof Arithmetic) { //Need to know the value of the expression as this is a constant
                        double value = 0.0;
                        value = activeFunction.evaluateExpressionAsDouble(ds, 0);

                        // Infinite values are left out of the min and max and are only recorded
                        // through the flags below.
                        if (value < minValue && !Double.isInfinite(value))
                	   minValue = value;
                        if (value > maxValue && !Double.isInfinite(value))
                	   maxValue = value;


                        // Anything at or beyond ±1E38 counts as a singularity, even though it is
                        // finite.
                        if (value >= 1E38){ positiveInfinity=true;}
                        if (value <= -1E38){ negativeInfinity=true;}
                    }
                    if (activeFunction.isCurrentFunctionBounded()) {
                        double[] bounds = activeFunction.setBounds(ds);

                        if (bounds[0] < minValue) minValue = bounds[0];
                        if (bounds[1] > maxValue) maxValue = bounds[1];
                    }

                } else {
                    activeFunction.calculateProbability(ds);
                }
                combinationCounter++;
                digitsCombination = incrementDigits(digitsCombination, 1, lengthForDigits);
            } catch (IntContParseException intContException) {
                throw intContException;
            } catch (NPTGeneratorException nptgex) {
                moreCombinations = false; //There are no more combinations to generation probabilities for
            } catch (NPTGeneratorInsufficientStateRangeException ngisre) {
                throw ngisre;
            } catch (Exception aiofbe) {
              aiofbe.printStackTrace();
                // In probability mode (simulateOnly false) the method always returns null; the
                // results build up inside activeFunction.
                return null;
            }
        }
        // When a singularity was seen, the range is pushed outward by a factor of ten, with the
        // sign forced to match the direction. For example, max 5 becomes 50, max -5 becomes 50,
        // min 5 becomes -50 and min -5 becomes -50.
        if (simulateOnly) {
            if (positiveInfinity){
                functionNode.singularityFlag = true;
                if(maxValue > 0.0) maxValue *= 10.0;
                else maxValue =- maxValue * 10.0;
            }

            if (negativeInfinity){
                functionNode.singularityFlag = true;
                if(minValue > 0.0) minValue =- minValue * 10.0;
                else minValue *= 10.0;
            }
            double[] minMaxOfFunction = {
                    minValue, maxValue};
            return minMaxOfFunction;
        }
        return null;
    }
    /**
     * Populates the state array passed in sensitivity analysis
     * @param combos int[][]
     * @param noOfCombinations int
     * @param parentsOfInterest List
     */
    public void populateStateCombinationArray(int[][] combos, int noOfCombinations,List parentsOfInterest) {
    // coeff is the product of the state counts of all later parents, so parent i repeats each
    // state coeff times. For parents with 2 and 3 states, parent 1 cycles 0,1,2,0,1,2 and parent 0
    // gives 0,0,0,1,1,1.
    int coeff = 1;
    for(int i = parentsOfInterest.size()-1; i >= 0; i--){
      int coeffCounter = coeff;
      ExtendedNode currentParent = (ExtendedNode)parentsOfInterest.get(i);
      int comboCounter = 0;
      // noOfCombinations must be a multiple of each repeat cycle, or the inner loop will write
      // past combos.
      while(comboCounter <= (noOfCombinations - 1))
      {
        for(int j = 0; j < currentParent.getExtendedStates().size(); j++)
        {
                combos[comboCounter][i] = j;
          if(coeffCounter > 1)
          {
            coeffCounter--;
            // Stepping j back repeats the same state until it has been written coeff times.
            j--;
                }
          else
                {

            coeffCounter = coeff;
          }
          comboCounter++;
        }
      }
      coeff *= currentParent.getExtendedStates().size();
        }
    }
    /**
     * Maps a state combination of the user selected nodes onto the order of reqNodeOrder,
     * positions not covered are -1.
     * @param userSelectedModelNodes List
     * @param userStateCombo int[]
     * @param reqNodeOrder List
     * @return int[]
     */
    public int[] getTrueOrderStateCode(List userSelectedModelNodes, int[] userStateCombo, List reqNodeOrder) {
        int[] stateCode = new int[reqNodeOrder.size()];
        for (int j = 0; j < stateCode.length; j++) {
            // -1 marks a position as a wildcard for putFunctionInArray and getFunctionFromArray.
            stateCode[j] = - 1; //Define the values that aren't being changed here to be -1.  So that they don't interfere anywhere.
        }

        for (int i = 0; i < userSelectedModelNodes.size(); i++) {
            ExtendedNode currentEXN = (ExtendedNode) userSelectedModelNodes.get(i);
            int truePos = getTruePosition(currentEXN, reqNodeOrder);
            if (truePos == - 1)
                continue;
            stateCode[truePos] = userStateCombo[i];
        }
        return stateCode;
    }
    /**
     * Returns the position of the ExtendedNode in reqNodeOrder, or -1 if it is not there
     * @param exn ExtendedNode
     * @param reqNodeOrder List
     * @return int
     */
    private int getTruePosition(ExtendedNode exn, List reqNodeOrder) {
        for (int i = 0; i < reqNodeOrder.size(); i++) {
            ExtendedNode currentEXN = (ExtendedNode) reqNodeOrder.get(i);
            if (currentEXN == exn)return i;
        }
        return - 1;
    }
    /**
     * Every parent combination that agrees with the pattern on all positions other than -1 gets
     * its own clone of enf.
     */
    private void putFunctionInArray(ExtendedNodeFunction enf, int[] pattern,int[][] stateCombos, ExtendedNodeFunction[] allFunctions) throws NPTGeneratorException, InconsistentEvidenceException {
        for(int i=0;i<stateCombos.length;i++){
            int[] currentEntry = stateCombos[i];
            boolean match = true;
            for(int j=0;j<pattern.length;j++){
                if(pattern[j] != currentEntry[j]){
                    if(pattern[j] != -1) match = false;
                }
            }
            if(match){
                allFunctions[i] = (ExtendedNodeFunction)enf.clone();
            }
        }
    }
    /**
     * Returns the function for the first combination matching the pattern, or null if there is no
     * match or allFunctions is too short.
     */
    public ExtendedNodeFunction getFunctionFromArray(int[] pattern,int[][] stateCombos, List allFunctions) throws NPTGeneratorException, InconsistentEvidenceException {
        for(int i=0;i<stateCombos.length;i++){
            int[] currentEntry = stateCombos[i];
            boolean match = true;
            for(int j=0;j<pattern.length;j++){
                if(pattern[j] != currentEntry[j]){
                    if(pattern[j] != -1) match = false;
                }
            }
            if(match){
              try{
                 ExtendedNodeFunction enf = (ExtendedNodeFunction)allFunctions.get(i);
                        return enf;
                 } catch (IndexOutOfBoundsException e) {
                    return null;
                }
            }
        }
        return null;
    }
    /**
     * Used to create the functions array
     * @param choosenModelNodes List of chosen nodes
     * @param modelFunctions List of model functions
     * @throws InconsistentEvidenceException InconsistentEvidenceException
     * @throws NPTGeneratorException NPTGeneratorException
     * @return whether or not this function list was successfully generated
     */
    public boolean createFunctionListForModelNodes(List choosenModelNodes, List modelFunctions) throws InconsistentEvidenceException, NPTGeneratorException {
      canContinueFromError = false;
      // If no model nodes are chosen, the functions are partitioned by the first parent's states.
      if(choosenModelNodes == null || choosenModelNodes.size() < 1){ //If this is empty then select a single parent node
        if(parentNodes == null || parentNodes.size() < 1){ //If there are no parent nodes then throw an exception as this function mode won't work
          canContinueFromError = false;
          throw new NPTGeneratorException("No chosen model node(s) exist on '"+functionNode.getName().getShortDescription()+"' and there are no parents nodes to use instead.");
        }
        choosenModelNodes = new ArrayList(); //Reset the array
        choosenModelNodes.add(parentNodes.get(0)); //add in the first of the parent nodes

      }
      int noOfCombinations = 1;
      for(int i=0;i<choosenModelNodes.size();i++){
        ExtendedNode tmpNode = (ExtendedNode)choosenModelNodes.get(i);
        noOfCombinations *= tmpNode.getExtendedStates().size();
      }
      boolean throwAlteredFunctionListException = false;
      // Missing functions are filled with Uniform defaults. Extra ones are dropped from the end,
      // which also changes the caller's list.
      if(noOfCombinations > modelFunctions.size()){ //There are not enough functions so add in Uniform ones
        for(int i=modelFunctions.size(); i < noOfCombinations; i++){
          // A DiscreteRealEN falls back to mode 0 and returns false, even though some Uniforms may
          // already have been added.
          if(functionNode instanceof DiscreteRealEN){ //Can't have the chosen model strategy on a DiscreteRealEN therefore return
            functionNode.setFunctionMode(0); //Set the function mode back to the simple mode
            System.out.println("Error - Rare to be here");
            return false;
          }
          ExtendedNodeFunction extraEXNFunction = new ExtendedNodeFunction("Uniform",new ArrayList(),1);
          modelFunctions.add(extraEXNFunction);
        }
      }else if(noOfCombinations < modelFunctions.size()){
        throwAlteredFunctionListException = true;
        //THIS WOULD MEAN THAT THERE ARE TOO MANY EXPRESSIONS TO CHOOSE FROM SO REMOVE THE ADDITIONAL ONES
        List itemsToRemove = new ArrayList();
        for(int i=noOfCombinations;i < modelFunctions.size();i++){
          itemsToRemove.add(modelFunctions.get(i));
        }
        for(int j=0;j<itemsToRemove.size();j++){
          modelFunctions.remove(itemsToRemove.get(j));
        }
      }
      //Now I can sort the functions out
      int[][] combos = new int[noOfParentsStateCombinations][parentNodes.size()];
      populateStateCombinationArray(combos,noOfParentsStateCombinations,parentNodes);
      int[][] userCombinations = new int[noOfCombinations][choosenModelNodes.size()];
      populateStateCombinationArray(userCombinations,noOfCombinations,choosenModelNodes);
      ExtendedNodeFunction[] allFunctions = new ExtendedNodeFunction[noOfParentsStateCombinations];
      for(int j=0;j<userCombinations.length;j++){
        int[] tmp = userCombinations[j];
        int[] currentUserEntry = getTrueOrderStateCode(choosenModelNodes, tmp, parentNodes);
        ExtendedNodeFunction enf = (ExtendedNodeFunction)modelFunctions.get(j);
        putFunctionInArray(enf,currentUserEntry,combos,allFunctions);
      }
      //Now convert the allFunctions array of ExtendedNodeFunctions to an array of normal functions
      Function[] funConvert = new Function[noOfParentsStateCombinations];
      for(int i=0;i<allFunctions.length;i++){
        ExtendedNodeFunction enf = allFunctions[i];
        Function f = Function.createFunction(enf.getName(),functionNode,parentNodes,enf.getParameters());
        funConvert[i] = f;
      }
      //And set the functions to this list now that it has converted
      functions = funConvert;
      //Now assign the exNodeFuns and exNodes
      List exNodeFuns = new ArrayList();
      for(int i=0;i<modelFunctions.size();i++){
        ExtendedNodeFunction enf = (ExtendedNodeFunction)modelFunctions.get(i);
        exNodeFuns.add(enf.clone());
      }
      List newCurrents = new ArrayList();
      for(int i=0;i<choosenModelNodes.size();i++){
        ExtendedNode exn = (ExtendedNode)choosenModelNodes.get(i);
        newCurrents.add(exn);
      }
      // The node keeps clones of the functions, so later edits to modelFunctions do not affect it.
      functionNode.setCurrentPartitionedParentModelNodes(newCurrents);
      functionNode.setCurrentPartitionedModelNodeFunctions(exNodeFuns);
      canContinueFromError = true;
      if(throwAlteredFunctionListException){
        canContinueFromError = true;
        System.err.println("Too many Functions were specified for the choosen Model Nodes on '"+functionNode.getName().getShortDescription()+".'\n" +
                           "Only the correct number of Functions were processed therefore, the results should be checked\n"+
                           "to make sure they are as expected.");
      }
      return true;
    }
    public boolean isCanContinueFromError() {
        return canContinueFromError;
    }

	//Implementation of Progressable methods

	public int getCurrentProgress(){ return progress; };

	public int getLengthOfProgressableTask(){ return lengthOfProgressableTask; };

	public void terminateProgressableTask()
	{
		terminateProgressableTask = true;
	};

	public boolean isProgressableTaskDone(){return progressableTaskDone;}

	public void resetProgressableTask()
	{
		progress = 0;
		lengthOfProgressableTask = -1;
		progressableTaskDone = false;
		terminateProgressableTask = false;
	}

	private void calculateLengthOfProgressableTask(int taskType)
	{
		int ct = 0;
		if (taskType==PROGRESSABLE_GENERATE_NPT)
		{
			ct+=noOfParentsStateCombinations * PROGRESS_NPT_GEN_PRE_PROCESSING;
			ct+=noOfParentsStateCombinations * PROGRESS_NPT_GEN_PROCESSING;
		}
		// The length is padded by 3% because the progress increments may overshoot the estimate.
		// For example, 10 combinations give (10+200)×1.03 = 216.
		lengthOfProgressableTask = (new Double(ct*PROGRESS_BUFFER)).intValue();
	}

	public void updateCurrentProgress(int inc)
	{
		progress+=inc;
		try
		{
			// The short sleep gives a watching progress display time to repaint between
			// increments.
			Thread.sleep(5);
		}
		catch(InterruptedException e){ e.printStackTrace(); }
	}

}

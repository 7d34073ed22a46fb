package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.model.DynDiscPropagation;
import uk.co.weltevik.minerva.model.DynDiscPropagationRTError;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Progressable;

public class NPTGenerator
implements Progressable
{
	private List parentCombinationSampless = new ArrayList();
	Map discreteValueNodesAndStates = new HashMap();
	Map literalValueNodesAndStates = new HashMap();
	List discreteValueStatesParents = new ArrayList();
	List literalValueStatesParents = new ArrayList();
	public int comparativeSampleValue;
	
	/**The keys are function types and the values are arrays
	 * of the names of parameters for that function type.*/
	public static Map getFunctionParametersMap(){
		// Built on the first call, and later calls return the same map.
		if(functionParametersMap == null){
			buildFunctionParametersMap();
		}
		return functionParametersMap;
	}
	public static Map functionParametersMap = null;
	private static void buildFunctionParametersMap(){
		functionParametersMap = new HashMap();
		functionParametersMap.put(Arithmetic.displayName, Arithmetic.parameterDisplayNames);
		functionParametersMap.put(Beta.displayName, Beta.parameterDisplayNames);
		functionParametersMap.put(BetaPert.displayName, BetaPert.parameterDisplayNames);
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
	
	/**The number of parameters for this function type.*/
	public static int getNumParameters(String function){
		// The function must be a key of the map, otherwise get returns null and reading length
		// throws NullPointerException.
		return ((String[])getFunctionParametersMap().get(function)).length;
	}
	
	/**Return the largest maximum number of parameters for any function type
	 * based on the function parameters map.*/
	public static int getMaxNumParameters(){
		// An empty map gives 0.
		int maxLength = 0;
		Iterator iterator = getFunctionParametersMap().keySet().iterator();
		while(iterator.hasNext()){
			String[] params = (String[])getFunctionParametersMap().get(iterator.next());
			if(params.length > maxLength){
				maxLength = params.length;
			}
		}
		return maxLength;
	}
	
	
	/**
	 * Used to locate double values in a complex number through
	 * regular expressions.
	 */
	final static Pattern pattern_double_in_complex = Pattern.compile("(?<![\\d\\-\\.])([0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?)");

	
	/**The node for which we're creating a NPT on.*/
	ExtendedNode functionNode;
	
	/**The nodes which are parents of this function node.*/
	List parentNodes;
	
	/**The numbers of parents states for all parents taken together.
	 * This is the same as the number of items in the matrix.*/
	int noOfParentsStateCombinations;
	
	/**The function for each parent state combination.*/
	Function[] functions;
	
	/**The table to be generated.*/
	double[][] npt = null;
	
	private boolean canContinueFromError = false;
	
	/**A list of each parent state configuration held as a List<Object>,
	 * where each member of this List is either a double array or a String
	 * array. The length of the list is the same as the number of parent
	 * state combinations.*/
	List parentStateConfigurations = new ArrayList();
	

	/**The length of the current progressable task.*/
	protected int lengthOfProgressableTask = -1;
	
	/**The amount of progress though the current Progressable task.*/
	protected int progress = 0;
	
	/**Set once the progressable task has been terminated.*/
	protected boolean progressableTaskDone = false;
	
	/**Terminate the progressable task that the monitors are progressing
	 * through.*/
	protected boolean terminateProgressableTask = false;
	
	/**To help prevent the monitor being a 100% when the task isn't
	 * done yet (i.e. make sure the lengthOfProgressableTask is higher
	 * than what is programmed to run by a tiny bit).*/
	private static final double PROGRESS_BUFFER = 1.03;
	
	/**Task type for generating the NPT.*/
	public static final int PROGRESSABLE_GENERATE_NPT = 0;
	
	/**Progress step for each pre-processing stage of a parent state combination.*/
	private static final int PROGRESS_NPT_GEN_PRE_PROCESSING = 1;
	
	/**Progress step for generating the NPT column of a parent state combination.*/
	private static final int PROGRESS_NPT_GEN_PROCESSING = 20;
	
	
	/**The network holding the function node.*/
	private ExtendedBN ebn = null;
	
	/**Used for backIteration calculations.*/
	private int IterationCounter = -1;
	
	/**The model the network belongs to.*/
	private Model model;
	
	/**The minimum value produced by the function of each parent state combination.*/
	private double[] minValueForArithmeticFunctionIndex = null;
	
	/**The maximum value produced by the function of each parent state combination.*/
	private double[] maxValueForArithmeticFunctionIndex = null;
	
	
	/**The scenario holding the observations, if one was supplied.*/
	private Scenario scenario;


	/**
	 * Create a new nptGenerator that is to calculate the
	 * npt for node functionNode.  The node must already
	 * have been added to the exbn.  It's parents are inferred
	 * from it.
	 */
	public NPTGenerator( ExtendedBN exbn, ExtendedNode functionNode )
	throws ExtendedBNException,
	InconsistentEvidenceException
	{
		this.functionNode = functionNode;
		this.ebn = exbn;
		this.model = ebn.getModel();
		
		//Discover the node's parents, which is basically the nodes
		//whose columns in the matrix change it's values.
		parentNodes = exbn.getParentNodes( functionNode );
		
		//The noOfParentsStateCombinations is the product of the state counts of all parents.
		noOfParentsStateCombinations = 1;
		// The number of columns is the product of the parents' state counts, e.g. parents with 3
		// and 4 states give 12. With no parents it stays 1, which is the single column of a root
		// node.
		for( int i=0; i<parentNodes.size(); i++ ){
			ExtendedNode enode = (ExtendedNode)parentNodes.get(i);
			int noOfStates = enode.getExtendedStates().size();
			noOfParentsStateCombinations *= noOfStates;
		}
		
		//Create that empty npt that we're going to store.
		npt = new double[noOfParentsStateCombinations][functionNode.getExtendedStates().size()];
	}
	
	/**
	 * Create a new nptGenerator that is to calculate the
	 * npt for node functionNode.  The node must already
	 * have been added to the exbn.  It's parents are inferred
	 * from it.
	 */
	public NPTGenerator( int IterationCounter, Scenario scenario, ExtendedBN exbn, ExtendedNode functionNode, Model model )
	throws ExtendedBNException,
	InconsistentEvidenceException
	{
		this.IterationCounter = IterationCounter;
		this.functionNode = functionNode;
		this.ebn = exbn;
		this.model = model;
		this.scenario = scenario;
		
		//Discover the node's parents, which is basically the nodes
		//whose columns in the matrix change it's values.
		parentNodes = exbn.getParentNodes( functionNode );
		
		//The noOfParentsStateCombinations is the product of the state counts of all parents.
		noOfParentsStateCombinations = 1;
		for( int i=0; i<parentNodes.size(); i++ ){
			ExtendedNode enode = (ExtendedNode)parentNodes.get(i);
			int noOfStates = enode.getExtendedStates().size();
			noOfParentsStateCombinations *= noOfStates;
		}
		
		//Create that empty npt that we're going to store.
		npt = new double[noOfParentsStateCombinations][functionNode.getExtendedStates().size()];
	}
	
	/**
	 * Return the number of functions that need to be supplied so
	 * that an NPT may be generated.
	 */
	public int howManyFunctionsDoINeed()
	{
		return noOfParentsStateCombinations;
	}
	
	
	/**
	 * Set the functions that we can use to generate the NPT.
	 *
	 * <p>The number of functions must equal the value returned by
	 * howManyFunctionsDoINeed().
	 */
	public void setFunctions( Function[] functions )
	throws NPTGeneratorException
	{
		// Exactly one function is needed per parent state combination, e.g. 12 for parents with 3
		// and 4 states.
		if( functions.length != noOfParentsStateCombinations ){
			throw new NPTGeneratorException(
					"The number of functions for a NPT Generator must " +
					"be equal to the number of parents state combinations.  " +
					"Currently there are " + noOfParentsStateCombinations +
					" parents state combinations and only " + functions.length +
					" functions have been supplied on the node " + functionNode.getName().getShortDescription() +
			".");
		}
		
		this.functions = functions;
	}
	
	/**
	 * Convinience method for more quickly generating all the functions
	 * to be used in the npt, i.e. it is a direct replacement of using a
	 * Function.createFunction(...) and setFunction(...) method within
	 * the same chronological code body.
	 *
	 * @param functionParams The List of String values that are used as the
	 * parameters for determing the function.
	 */
	public void setFunctions( String functionType, List functionParams )
	throws NPTGeneratorException,
	
	NPTGeneratorException,
	InconsistentEvidenceException{
		
		// With no function node nothing is set, and functions keeps its earlier value.
		if(functionNode!=null){
			int numberOfFunctions = howManyFunctionsDoINeed();
			Function[] functions = new Function[ numberOfFunctions ]; // ONE FOR EACH PARENT STATE COMBINATION
			for( int i=0; i<numberOfFunctions; i++ ){
				// Each parent state combination gets its own Function instance built from the same
				// type and parameters, because generateNPToverStateCombinations may replace or
				// regenerate functions[i] one column at a time.
				Function f = Function.createFunction( functionType, functionNode, parentNodes, functionParams );
				functions[i] = f;
			}
			setFunctions( functions );
		}
	}
	
	/**Clear up any potentially large objects once this NPTGenerator has finished with them*/
	private void clearupNPT() {
		parentStateConfigurations.clear();
	}
	
	private double minExpectationForParentCombos = Double.POSITIVE_INFINITY;
	private double maxExpectationForParentCombos = Double.NEGATIVE_INFINITY;
	private double averageVarianceForParentCombos = 0.0;
	
	/**
	 * This runs the generator, calculating the NPT based on the statistics
	 * produced when generating individual values/samples for the Functions
	 * representing each parent state combo, and stores the NPT on the
	 * function node.
	 */
	public void generateNPT(
			boolean autoExtendStatesAsRequired,
			boolean autoRestrictStates,
			boolean imitateNewEvidence,
			boolean duringDD
			)
			throws
			ExtendedBNException,
			InconsistentEvidenceException,
			NPTGeneratorInsufficientStateRangeException,
			NPTGeneratorException			{

		// Counted before any generation, for the uniform fill-in decision after the NPT is built.
		int numberOfDDParents = getDDParentNodeCount(functionNode);

		// THE MINIMUM AND MAXIMUM VALUE OF THE FUNCTION OF EACH PARENT STATE COMBINATION
		this.minValueForArithmeticFunctionIndex = new double[functions.length] ;
		// Indexed by combination and read at index i when column i is built.
		this.maxValueForArithmeticFunctionIndex = new double[functions.length] ;

		if( parentNodes.size() == 0 ){ // NODE HAS NO PARENTS
			// A node without parents has exactly one parent state combination, so exactly one
			// function.
			if (functions.length != 1) {
				throw new NPTGeneratorException( "There should only be 1 expression on " + functionNode.getName().getShortDescription() + " but there are " + functions.length + "." );
			}
			Function f = functions[0];

			// Initial bounds are only computed for an unobserved, dynamically discretisable,
			// non-ranked continuous node with positive entropy error. DynDiscPropagationRTError is
			// wrapped so that callers only see NPTGeneratorException.
			if (!functionNode.hasObservation && functionNode instanceof ContinuousEN && ((ContinuousEN)functionNode).getEntropyError() > 0 && ((ContinuousEN)functionNode).isDynamicallyDiscretisable() && !(functionNode instanceof RankedEN)) {
				try{
					computeBoundsAndInitialDiscretisation(); // compute the Nodes intial bounds
				} catch (DynDiscPropagationRTError e) {
					throw new NPTGeneratorException(e) ;
				}
			}
			// A failure is only logged, and npt[0] then takes whatever column the function holds.
			try {
				f.generateNPTForNodeWithoutSampling();
			} catch (Exception e) {
				e.printStackTrace(Logger.err());
			}
			npt[0] = f.getSingleColumnNPT();
			
			// Apply the observation to a dynamically discretised root node
			if (functionNode instanceof ContinuousEN && functionNode.hasObservation && !functionNode.hasParents() && ((ContinuousEN)functionNode).isDynamicallyDiscretisable() && !(functionNode instanceof RankedEN)){
				double userAnswer = 0;
				try {
					// The scenario is only set by the second constructor. With the first
					// constructor this throws, the catch below logs it, and npt[0] keeps the
					// column generated without evidence. An answer that does not parse as a double
					// ends the same way.
					Observation observation = scenario.getObservation(ebn.getId(), functionNode.getId());
					if (observation != null) {
						String userEneteredAnswer = observation.getUserEnteredAnswer(); // get user answer
						userAnswer = Double.valueOf(userEneteredAnswer);

						// The evidence column replaces the one generated just above.
						npt[0] = f.generateNPTForDDNodeWithEvidence( userAnswer );
					}
				} catch (Exception e) {
					e.printStackTrace();
					e.printStackTrace(Logger.err());
				}
			}			
		}// End if in root node
		else { // NON-ROOT NODES
		
			// Progress is only tracked outside dynamic discretisation propagation.
			if (!duringDD) {
				this.calculateLengthOfProgressableTask(PROGRESSABLE_GENERATE_NPT);
			}

			boolean nonLinearFunction = false ;
			if (functionNode instanceof ContinuousEN) {
				nonLinearFunction = ((ContinuousEN)functionNode).checkExpressionToDetectNonLinearFunction();
			}

			// DISCOVER THE PARENT STATE COMBINATIONS
			createParentStateCombinations(functions, false); 


			int countOfDiscretePointValues = 0 ;  // USED TO WARN WHEN TOO MANY ARITHMETIC POINT VALUES ARE GENERATED

			for( int i=0; i<parentStateConfigurations.size(); i++ ){

				// Returning here skips storeNPTtoNode, so the node keeps its previous NPT and its
				// synchronisation flags.
				if(!duringDD & terminateProgressableTask){
					this.progressableTaskDone = true;
					return;
				}

				List singleParentStateCombo = (List)parentStateConfigurations.get(i);// the single parent combi
				Function aFunction = functions[i];

				if (!duringDD){
					updateCurrentProgress(PROGRESS_NPT_GEN_PRE_PROCESSING);
				}

				// INSERT CONSTANTS AND GENERATE THE VALUE COMBINATIONS FOR THIS PARENT STATE COMBINATION
				countOfDiscretePointValues = insertConstantsArithmeticUsingParentsAndGenerateValueCombinations(i, singleParentStateCombo, aFunction, countOfDiscretePointValues) ;

				// The dialog is only shown when none of these model-wide modes is on. Answering
				// Yes (0) sets a static flag, which stops the dialog for the rest of this loop and
				// for every later generator. The loop carries on whatever the answer.
				if ( !Model.EM_ON & !Model.SMA & !Model.HID_ON & !Model.convolutionCalculationOn & !Model.VOI_ON) {
					if (countOfDiscretePointValues > 100000 & !DynDiscPropagation.excessiveArithmeticalPointsWarning) {
						JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
						int returned = jOptionHandler.showOptionDialog(null, 
								"The node " + functionNode.getName().getShortDescription() + " in risk object " + ebn.getName() +
								"\n contains one or more arithmetic functions that generate many point values.\n\n " +
								"The number of these increases memory and computation time.\n\n " +
								"It is possible to speed up the calculation by replacing Arithmetic(expression) functions\n with Normal(expresion, X) where X is a suitably small variance.\n\n " +
								"To continue calculation choose Yes, otherwise choose No.", "More than 100,000 arithmetical point values generated", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
						if (returned == 0){
							DynDiscPropagation.excessiveArithmeticalPointsWarning = true ;
						}
					}
				}

				// TUNE THE SAMPLING RESOLUTION FOR THIS PARENT STATE COMBINATION
				tuneSamplingForResolution(i, singleParentStateCombo, aFunction);

				if (!duringDD){
					updateCurrentProgress(PROGRESS_NPT_GEN_PRE_PROCESSING);
				}
			}

			// RECALCULATE THE PARENT STATE COMBINATIONS AFTER TUNING, EXCEPT FOR RANKED NODES
			if ( functionNode instanceof ContinuousEN & !(functionNode instanceof RankedEN) ) {
				// The combinations are rebuilt because tuning may have changed the samples taken
				// for each parent. Ranked nodes keep the first-pass combinations.
				this.createParentStateCombinations(functions, true);
			} 

			// Column i of the NPT is built from functions[i] and configuration i, so the two
			// counts must match.
			if (functions.length != this.parentStateConfigurations.size() ) {
				throw new NPTGeneratorException("There is not the expected number of Parent state configurations or functions available.  There are "+functions.length+" functions, but "+this.parentStateConfigurations.size()+" parent state configurations.");
			}

			try {
				// Bounds are computed after tuning, so they reflect the final samples. A
				// non-linear expression triggers this even when the entropy error is not positive.
				if (functionNode instanceof ContinuousEN && !functionNode.hasObservation && functionNode instanceof ContinuousEN && (((ContinuousEN)functionNode).getEntropyError() > 0 || nonLinearFunction) && ((ContinuousEN)functionNode).isDynamicallyDiscretisable() && !(functionNode instanceof RankedEN)) {
					computeBoundsAndInitialDiscretisation();
				}
			} catch (Exception ee) {
				throw new NPTGeneratorException(ee) ;
			}	

			// Maxima and roots are only detected on the first back-iteration pass
			// (IterationCounter 0) and only for back-propagated evidence.
			if (IterationCounter==0 && functionNode.backPropagatedEvidence && !(functionNode instanceof RankedEN)) {
				getDetectedMaximaAndRoots();
			}

			generateNPToverStateCombinations(duringDD); 

		}// end of non-root node processing

		if (functionNode instanceof ContinuousEN) { 
			boolean ddNode = ((ContinuousEN)functionNode).isDynamicallyDiscretisable();
			// The uniform fill-in only runs for a dynamically discretisable continuous node that
			// has at least one dynamically discretised parent and has collected parent combination
			// samples.
			if (!ddNode || numberOfDDParents<1 || parentCombinationSampless.isEmpty() ) {
				;// do nothing
			} else {
				uniformFillIn1();
			}
		}		
		this.storeNPTtoNode(imitateNewEvidence);
		// The failure flag is read after storing. A failed generation leaves the NPT marked out of
		// sync with its formula and in need of recalculation. Only a successful one is logged as a
		// modification.
		if (this.functionNode.nptGenerationFailed) {
			this.functionNode.setNptSynchronisedWithFormula(false);
			this.functionNode.setNptReCalcRequired(true);
		} else {
			ebn.addModificationLogItem(new NameDescription("NPT for node "+this.functionNode.getName()+" has been re-generated.","NPT for node "+this.functionNode.getName()+" has been re-generated."));
			this.functionNode.setNptSynchronisedWithFormula(true);
			this.functionNode.setNptReCalcRequired(false);
		}

	}


	private void generateNPToverStateCombinations(boolean duringDD) throws InconsistentEvidenceException, NPTGeneratorException, NPTGeneratorInsufficientStateRangeException, ExtendedBNException {  
		boolean allRanges;
		// The table is reallocated here, so anything written into npt since construction is
		// discarded.
		this.npt = new double[noOfParentsStateCombinations][functionNode.getExtendedStates().size()];
		for( int i=0; i<parentStateConfigurations.size(); i++ ){

			if(!duringDD & terminateProgressableTask){
				this.progressableTaskDone = true;
			}
			List singleParentStateCombo = (List)parentStateConfigurations.get(i);// the single parent combi
			Function aFunction = functions[i];

			double minValueDouble = 0 ;
			double maxValueDouble = 0 ;

			if ( aFunction.requiresSampling() ) {

				if (aFunction instanceof Comparative) {
					this.generateValueCombinationsAndCalculateStatistics(i, singleParentStateCombo, aFunction, true);
					npt[i] = aFunction.getSingleColumnNPT();

				}// End of Comparitive handling
				else if	( aFunction instanceof Arithmetic	|| 
						aFunction.isCurrentFunctionTypeContinuous()  || aFunction.isCurrentFunctionTypeDiscrete()) {
					allRanges = areAllCombinationsValidRanges(singleParentStateCombo); 

					if (allRanges) {
						minValueDouble = (double)minValueForArithmeticFunctionIndex[i] ;
						maxValueDouble = (double)maxValueForArithmeticFunctionIndex[i] ;

						if ( minValueDouble == maxValueDouble && !(functionNode instanceof IntegerIntervalEN) && !(functionNode instanceof RankedEN)) {
							// When the minimum equals the maximum, an Arithmetic result is a
							// single point, so all probability goes on the state holding that
							// value and sampling is skipped for this column. Integer-interval and
							// ranked nodes never take this shortcut.
							if (aFunction instanceof Arithmetic) {
								aFunction.updatesNPTColumnSize();
								Arithmetic arithmetic = (Arithmetic)aFunction;
								arithmetic.setExactProbabilityOnState(minValueDouble);
								npt[i] = aFunction.getSingleColumnNPT();
								continue;
							}
							npt[i] = aFunction.getSingleColumnNPT();
						}

						// Replace infinite bounds by the largest finite values
						if (minValueDouble == Double.NEGATIVE_INFINITY) {
							minValueDouble = -(Double.MAX_VALUE);
						} if (maxValueDouble == Double.POSITIVE_INFINITY) {
							maxValueDouble = Double.MAX_VALUE;
						}             					


						String minValue = String.valueOf( minValueDouble);
						String maxValue = String.valueOf( maxValueDouble );

						List functionParams = new ArrayList();
						functionParams.add(minValue);
						functionParams.add(maxValue);


						if (aFunction instanceof Arithmetic) {
							// An Arithmetic column whose parents span a range is replaced by
							// Uniform(min, max) over its computed range, e.g. min 2 and max 5 give
							// the parameters "2.0" and "5.0". It is stored back into functions[i]
							// so later reads of that slot see the Uniform.
							aFunction = Function.createFunction( "Uniform", functionNode, parentNodes, functionParams);// replace the FUNCTION with Uniform(min,max)

							functions[i] = aFunction;
							try {
								functions[i].generateNPTForNodeWithoutSampling();                             
							} catch (Exception e) {
								e.printStackTrace(Logger.err());
							}
							npt[i] = functions[i].getSingleColumnNPT();
							continue;
						} else {

							aFunction.updatesNPTColumnSize();

							try{
								generateValueCombinationsAndCalculateStatistics(i, singleParentStateCombo, aFunction, true);
							} catch (Exception e) {
								e.printStackTrace(Logger.err());
							}
							npt[i] = aFunction.getSingleColumnNPT();

						} 


					}
					else {
						minValueDouble = (double)minValueForArithmeticFunctionIndex[i] ;
						maxValueDouble = (double)maxValueForArithmeticFunctionIndex[i] ;
						if (minValueDouble == maxValueDouble && !(functionNode instanceof IntegerIntervalEN) && !(functionNode instanceof RankedEN)) {					
							if (aFunction instanceof Arithmetic) {
								aFunction.updatesNPTColumnSize();
								Arithmetic arithmetic = (Arithmetic)aFunction;
								arithmetic.setExactProbabilityOnState(minValueDouble);
								npt[i] = aFunction.getSingleColumnNPT();
								continue;
							} else {
								// A ranked node with a single-point result is regenerated without
								// sampling. Other functions keep their current column.
								if (functionNode instanceof RankedEN){
									functions[i] = aFunction;
									try {
										functions[i].generateNPTForNodeWithoutSampling();                             
									} catch (Exception e) {
										e.printStackTrace(Logger.err());
									}
									npt[i] = functions[i].getSingleColumnNPT();
								} 
								else {
									npt[i] = aFunction.getSingleColumnNPT();
								}
							}
						}
						else {


							aFunction.updatesNPTColumnSize();
							generateValueCombinationsAndCalculateStatistics(i, singleParentStateCombo, aFunction, true);

							npt[i] = functions[i].getSingleColumnNPT();
						}
					}
				}
			} 
			else { // THE FUNCTION DOESN'T REQUIRE SAMPLING
				if( aFunction.isCurrentFunctionTypeContinuous() || aFunction.isCurrentFunctionTypeDiscrete() || aFunction instanceof Comparative || aFunction instanceof Arithmetic) {
					functions[i] = aFunction; 
					try {
						functions[i].generateNPTForNodeWithoutSampling();                        
					} catch (Exception e) {
						e.printStackTrace(Logger.err());
					}
					npt[i] = functions[i].getSingleColumnNPT();
				} else { // THE FUNCTION DOESN'T REQUIRE SAMPLING AND IS NOT A CONTINUOUS OR DISCRETE FUNCTION

					try {
						aFunction.generateNPTForNodeWithoutSampling();                        
					} catch (Exception e) {
						e.printStackTrace(Logger.err());
					}

				}
			}		

			if (!duringDD){
				updateCurrentProgress(PROGRESS_NPT_GEN_PROCESSING);
			}
		}

	}

	
	
	/**
	 * Return true if any member of the given parent state combination
	 * holds a range of samples, i.e. its first two samples differ.
	 */
	private boolean areAllCombinationsValidRanges( List singleParentStateCombo) {
		boolean existsARange = false ;
		for( int i=0; i<singleParentStateCombo.size(); i++) {
			int length = 0 ;
			Object samples = singleParentStateCombo.get( i );					
			if( samples instanceof double[] ){								
				double[] doubleSamples = (double[])samples;
				length = doubleSamples.length ;
				if (length > 1 && ( (doubleSamples[0] != doubleSamples[1])) ) {
					existsARange = true;
				}

			} else if( samples instanceof String[] ){
				String[] stringSamples = (String[])samples;
				length = stringSamples.length ;
				if (length > 1 && ( (!(stringSamples[0].equalsIgnoreCase(stringSamples[1]))) ) ) {
					existsARange = true;
				}
			}
		}
		return existsARange ;
	}	
	
	/**
	 * Advances mixed-radix digits, the rightmost fastest, incrementBy times on a copy, e.g.
	 * lengths {2,3} with digits {0,2} plus 1 give {1,0}. If incrementBy passes the last
	 * combination, the null from _incrementDigits is passed back in and throws
	 * NullPointerException.
	 */
	private static int[] incrementDigits( int[] currentDigits, int incrementBy, int[] indexLengths )
	throws NPTGeneratorException
	{
		if( currentDigits.length != indexLengths.length ){
			throw new NPTGeneratorException("The number of nodes required is not equal to the digits in the combination array.");
		}
		int[] newDigits = (int[])currentDigits.clone();
		for( int i=0; i<incrementBy; i++ ){
			newDigits = _incrementDigits( newDigits, indexLengths );
		}
		return newDigits;
	}

	private static int[] _incrementDigits( int[] currentDigits, int[] maxDigitSize )
	throws NPTGeneratorException
	{
		int position2change = currentDigits.length-1;
		boolean complete = true;
		while( complete ){
			int value = currentDigits[position2change] + 1;
			int states = maxDigitSize[position2change];
			if(value >= states){
				currentDigits[position2change] = 0;
				// Every digit has wrapped to 0, e.g. {1,2} with lengths {2,3}, so no combination
				// is left.
				if(--position2change < 0){
					return null;	//Rolled over past the last combination
				}
			}else{
				currentDigits[position2change] = value;
				complete = false;
			}
		}
		
		return currentDigits;
	}

	/**
	 * Needs at least one row, since npt[0] is read before the loop.
	 */
	private void testNPTdimensions(){
		int numColumns = npt.length;
		int rowLength = npt[0].length;
		Logger.out().println("numColumns " + numColumns);
		Logger.out().println("functionNode.getExtendedStates().size() " + functionNode.getExtendedStates().size());
		
		for(int i=0; i<numColumns; i++){
			rowLength = npt[i].length;
			Logger.out().println("rowLength " + rowLength);
		}
	}

}

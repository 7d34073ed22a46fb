/*
 * Builds the node probability table of one node in an extended Bayesian network: one row of npt
 * per parent state combination, each filled from its own Function. The constructors size npt from
 * the parents' state counts, setFunctions or createFunctionListForModelNodes supply the functions,
 * and generateNPT drives the rest. For a node with parents it samples each parent state into
 * parentStateConfigurations, evaluates statistics per combination, tunes sample counts, samples
 * again, may rediscretise a dynamically discretised child, then fills rows in
 * generateNPToverStateCombinations. Statistics pass between steps through
 * parentCombinationStatisticsList and the per-combination min and max arrays, so this order
 * matters; storeNPTtoNode normalises the table and writes it to the node.
 */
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

import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateException;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.StringDataPoint;
import uk.co.weltevik.minerva.util.nptgenerator.complex.ExtendedString;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import com.singularsys.jep.JepException;
import com.singularsys.jep.standard.Complex;
import java.util.regex.Matcher;
import uk.co.weltevik.minerva.model.scenario.ObservationNotFoundException;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.Range;
import java.util.Arrays;
import static java.lang.Double.NEGATIVE_INFINITY;
import static java.lang.Double.POSITIVE_INFINITY;
import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;
import java.util.Collections;

/**
 * Per-combination sample counts and the running expectation and variance bounds persist across
 * calls on one instance.
 * <p>
 * Works on one function node at a time: functionNode, its network ebn and the Function objects in
 * functions. ebn must be set before any ExtendedNodeFunction is converted, while model may be
 * null.
 */
public class NPTGenerator
implements Progressable
{
    /**
     * Sample counts chosen per parent state combination: tuneSamplingForResolution appends the
     * count for combination k, or raises it if k is the last entry. The tuning pass of
     * createParentStateCombinations reads it at a simulation parent's state index, and generateNPT
     * calls uniformFillIn1 only when it is non-empty. Being an instance field, it keeps its
     * entries across calls of generateNPT on one generator.
     */
    private List parentCombinationSampless = new ArrayList<>();
	/**
	 * Filled by calculateStatisticsForNode, where each NumericalEN parent maps to the array from
	 * getDisceteValues; cleared at the start of each such call, so it only reflects the latest
	 * parents.
	 */
	Map discreteValueNodesAndStates = new HashMap();
	/**
	 * Filled by calculateStatisticsForNode for every parent that is not a NumericalEN, mapping it
	 * to its state short names; these parents are bound as literal values when parameters are
	 * evaluated.
	 */
	Map literalValueNodesAndStates = new HashMap();
	/**
	 * Key sets of the two maps above, copied into lists so calculateStatisticsForNode can test
	 * with contains whether a parent named in a parameter is numeric or literal.
	 */
	List discreteValueStatesParents = new ArrayList();
	List literalValueStatesParents = new ArrayList();
	/**
	 * Samples per parent state last chosen by tuneSamplingForComparatives, which resets it to 4
	 * before applying its table; it stays 0 until that method first runs.
	 */
	public int comparativeSampleValue;

	/**The keys are function types and the values are arrays
	 * of the names of parameters for that function type.*/
	public static Map getFunctionParametersMap(){
		// Built on the first call and reused afterwards, so later calls return the same map
		// object.
		if(functionParametersMap == null){
			buildFunctionParametersMap();
		}
		return functionParametersMap;
	}
	/**
	 * Public and static, so every generator shares one map; it stays null until
	 * getFunctionParametersMap first runs.
	 */
	public static Map functionParametersMap = null;
	/**
	 * Keys are each function class's displayName and values its parameterDisplayNames array, one
	 * entry for each of the 21 classes listed; if two classes shared a display name, the later put
	 * would replace the earlier array.
	 */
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
		// An unknown function type makes get return null, and reading length on it throws a
		// NullPointerException.
		return ((String[])getFunctionParametersMap().get(function)).length;
	}

	/**Return the largest maximum number of parameters for any function type
	 * based on the function parameters map.*/
	public static int getMaxNumParameters(){
		// Scans every entry and keeps the longest array length; every array is compared, so the
		// result does not depend on map iteration order.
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
	 * Matches an unsigned decimal number with an optional exponent that is not preceded by a
	 * digit, minus sign or dot. In the text "(2.5, 1.0)" the first match is 2.5; in "(-4.0, 2.0)"
	 * no match starts inside -4.0, because the 4 follows a minus, the dot follows a digit and the
	 * 0 follows a dot, so 2.0 is found first.
	 */
	static final Pattern pattern_double_in_complex = Pattern.compile(
			"(?<![\\d\\-\\.])([0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?)");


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

	/**
	 * Set true only when createFunctionListForModelNodes reaches its end; that method clears it on
	 * entry, so every early exit leaves it false.
	 */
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

	/**
	 * Stays -1 with the three-argument constructor; the five-argument one supplies it. Many
	 * branches below act only when it equals 0, so a generator built without it skips them.
	 */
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
		// Same setup as the five-argument constructor, except that the model comes from the
		// network and IterationCounter and scenario stay at -1 and null.
		this.functionNode = functionNode;
		this.ebn = exbn;
		this.model = ebn.getModel();
		
		//Discover the node's parents, which is basically the nodes
		//whose columns in the matrix change it's values.
		parentNodes = exbn.getParentNodes( functionNode );
		
		//The noOfParentsStateCombinations is the product of the state counts of all parents.
		noOfParentsStateCombinations = 1;
		// The product of the parent state counts gives the number of rows: parents with 3 and 4
		// states give 12, and no parents give 1 because the product starts at 1.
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
		// Identical to the three-argument constructor apart from the extra fields; the model comes
		// from the caller and may be null, in which case getStandardDeviations and
		// getNumberOfSubIntervals use 0.001 wherever a node's threshold is -1.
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
		// Same product as in the other constructor, so both give the same row count for the same
		// parents.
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
		// Equals the row count of npt, and setFunctions(Function[]) rejects an array of any other
		// length.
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
		// Guards the rule that functions[i] belongs to row i of npt and to entry i of
		// parentStateConfigurations.
		if( functions.length != noOfParentsStateCombinations ){
			throw new NPTGeneratorException(
					"The number of functions for a NPT Generator must " +
					"be equal to the number of parents state combinations.  " +
					"Currently there are " + noOfParentsStateCombinations +
					" parents state combinations and only " + functions.length +
					" functions have been supplied on the node " + functionNode.getName().getShortDescription() +
			".");
		}
		
		// The array is kept by reference: generateNPToverStateCombinations later replaces entries
		// in it, for example swapping an Arithmetic for a Uniform, and the caller's array sees
		// those changes.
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
		
		// With no function node nothing is built and functions is left as it was.
		if(functionNode!=null){
			int numberOfFunctions = howManyFunctionsDoINeed();
			Function[] functions = new Function[ numberOfFunctions ]; // ONE FOR EACH PARENT STATE COMBINATION
			for( int i=0; i<numberOfFunctions; i++ ){
				// A separate Function is created for each combination from the same type and
				// parameter list, so later per-row changes such as resizing or replacement affect
				// only one row.
				Function f = Function.createFunction( functionType, functionNode, parentNodes, functionParams );
				functions[i] = f;
			}
			setFunctions( functions );
		}
	}

	/**Clear up any potentially large objects once this NPTGenerator has finished with them*/
	private void clearupNPT() {
		// Emptying this list lets createParentStateCombinations rebuild it from scratch on its
		// second, tuned pass without keeping the first pass's samples.
		parentStateConfigurations.clear();
	}

    /**
     * Lowest expectation seen by tuneSamplingForResolution over all combinations; starting at
     * positive infinity lets the first value replace it.
     */
    private double minExpectationForParentCombos = Double.POSITIVE_INFINITY;
	/**
	 * Highest expectation seen over all combinations; starting at negative infinity lets the first
	 * value replace it.
	 */
	private double maxExpectationForParentCombos = Double.NEGATIVE_INFINITY;
    /**
     * Largest average variance of any combination seen so far; starting at 0 means it never holds
     * a negative value.
     */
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

		// Counted before any states change, so the decision to run uniformFillIn1 at the end uses
		// the parents as they were on entry.
		int numberOfDDParents = getDDParentNodeCount(functionNode);

		// THE MINIMUM AND MAXIMUM VALUE OF THE FUNCTION OF EACH PARENT STATE COMBINATION
		this.minValueForArithmeticFunctionIndex = new double[functions.length] ;
		this.maxValueForArithmeticFunctionIndex = new double[functions.length] ;

		if( parentNodes.size() == 0 ){ // NODE HAS NO PARENTS
			// A node without parents has exactly one combination, so exactly one function is
			// required.
			if (functions.length != 1) {
				throw new NPTGeneratorException( "There should only be 1 expression on " + functionNode.getName().getShortDescription() + " but there are " + functions.length + "." );
			}
			Function f = functions[0];

			// The initial discretisation is computed only for an unobserved, dynamically
			// discretisable, non-ranked continuous node whose entropy error is positive; its
			// runtime error is wrapped so the caller sees an NPTGeneratorException.
			if (!functionNode.hasObservation && functionNode instanceof ContinuousEN && ((ContinuousEN)functionNode).getEntropyError() > 0 && ((ContinuousEN)functionNode).isDynamicallyDiscretisable() && !(functionNode instanceof RankedEN)) {
				try{
					computeBoundsAndInitialDiscretisation(); // compute the Nodes intial bounds
				} catch (DynDiscPropagationRTError e) {
					throw new NPTGeneratorException(e) ;
				}
			}
			try {
				// A failure here is only logged, so npt[0] receives whatever column the function
				// already holds.
				f.generateNPTForNodeWithoutSampling();
			} catch (Exception e) {
				e.printStackTrace(Logger.err());
			}
			npt[0] = f.getSingleColumnNPT();
			
			// Apply the observation to a dynamically discretised root node
			if (functionNode instanceof ContinuousEN && functionNode.hasObservation && !functionNode.hasParents() && ((ContinuousEN)functionNode).isDynamicallyDiscretisable() && !(functionNode instanceof RankedEN)){
				double userAnswer = 0;
				try {
					// A missing scenario or an answer that does not parse as a number raises an
					// exception caught below, leaving the unobserved column in place.
					Observation observation = scenario.getObservation(ebn.getId(), functionNode.getId());
					if (observation != null) {
						String userEneteredAnswer = observation.getUserEnteredAnswer(); // get user answer
						userAnswer = Double.valueOf(userEneteredAnswer);

						// The observed value replaces the whole column with one built from that
						// value; an answer of "12.5" gives the column for 12.5.
						npt[0] = f.generateNPTForDDNodeWithEvidence( userAnswer );
					}
				} catch (Exception e) {
					// The trace is written twice, once to standard error and once to the logger.
					e.printStackTrace();
					e.printStackTrace(Logger.err());
				}
			}			
		}// End if in root node
		else { // NON-ROOT NODES
		
			if (!duringDD) {
				// Progress is tracked only outside dynamic discretisation; during it neither the
				// task length nor the progress counter changes.
				this.calculateLengthOfProgressableTask(PROGRESSABLE_GENERATE_NPT);
			}

			boolean nonLinearFunction = false ;
			if (functionNode instanceof ContinuousEN) {
				// Computed once here and used further down to also force the initial
				// discretisation for non-linear expressions.
				nonLinearFunction = ((ContinuousEN)functionNode).checkExpressionToDetectNonLinearFunction();
			}

			// DISCOVER THE PARENT STATE COMBINATIONS
			createParentStateCombinations(functions, false); 


			int countOfDiscretePointValues = 0 ;  // USED TO WARN WHEN TOO MANY ARITHMETIC POINT VALUES ARE GENERATED

			// First pass over all combinations: statistics and point states for each, then a
			// sample count per combination; npt is not filled here.
			for( int i=0; i<parentStateConfigurations.size(); i++ ){

				// Both operands of & are evaluated. On a terminate request the task is marked done
				// and the method returns before storeNPTtoNode, so the node keeps its previous
				// table.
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

				// The warning is considered only when none of the model's global modes is on; &
				// evaluates every flag.
				if ( !Model.EM_ON & !Model.SMA & !Model.HID_ON & !Model.convolutionCalculationOn & !Model.VOI_ON) {
					if (countOfDiscretePointValues > 100000 & !DynDiscPropagation.excessiveArithmeticalPointsWarning) {
						JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
						int returned = jOptionHandler.showOptionDialog(null, 
								"The node " + functionNode.getName().getShortDescription() + " in risk object " + ebn.getName() +
								"\n contains one or more arithmetic functions that generate many point values.\n\n " +
								"The number of these increases memory and computation time.\n\n " +
								"It is possible to speed up the calculation by replacing Arithmetic(expression) functions\n with Normal(expresion, X) where X is a suitably small variance.\n\n " +
								"To continue calculation choose Yes, otherwise choose No.", "More than 100,000 arithmetical point values generated", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
						// Answer 0 is the Yes button; the static flag it sets suppresses this
						// dialog for later nodes as well.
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
				// Second sampling pass: with the tuning flag, simulation parents are sampled with
				// the counts just chosen; ranked nodes keep the first pass's samples.
				this.createParentStateCombinations(functions, true);
			} 

			// Rows of npt, functions and parent combinations must line up one to one before rows
			// are generated.
			if (functions.length != this.parentStateConfigurations.size() ) {
				throw new NPTGeneratorException("There is not the expected number of Parent state configurations or functions available.  There are "+functions.length+" functions, but "+this.parentStateConfigurations.size()+" parent state configurations.");
			}

			try {
				// Besides the root-node conditions, a non-linear expression also triggers the
				// bounds and initial discretisation even when the entropy error is not positive.
				if (functionNode instanceof ContinuousEN && !functionNode.hasObservation && functionNode instanceof ContinuousEN && (((ContinuousEN)functionNode).getEntropyError() > 0 || nonLinearFunction) && ((ContinuousEN)functionNode).isDynamicallyDiscretisable() && !(functionNode instanceof RankedEN)) {
					computeBoundsAndInitialDiscretisation();
				}
			} catch (Exception ee) {
				throw new NPTGeneratorException(ee) ;
			}	

			// The root search runs only on the first iteration of a node with back-propagated
			// evidence; detectMaximaAndRoots also requires an observation.
			if (IterationCounter==0 && functionNode.backPropagatedEvidence && !(functionNode instanceof RankedEN)) {
				detectMaximaAndRoots();
			}

			// Second pass, which fills every row of npt from its function.
			generateNPToverStateCombinations(duringDD); 

		}// end of non-root node processing

		if (functionNode instanceof ContinuousEN) { 
			boolean ddNode = ((ContinuousEN)functionNode).isDynamicallyDiscretisable();
			// uniformFillIn1 runs only for a dynamically discretisable node with at least one
			// dynamically discretisable or connectable input parent and some recorded sample
			// counts.
			if (!ddNode || numberOfDDParents<1 || parentCombinationSampless.isEmpty() ) {
				;// do nothing
			} else {
				uniformFillIn1();
			}
		}		
		// Runs for root and non-root nodes alike, after any uniform fill, so the stored table
		// includes it.
		this.storeNPTtoNode(imitateNewEvidence);
		// storeNPTtoNode sets this flag when a simulation node's table sums to zero; the node is
		// then marked out of step with its formula and due for recalculation.
		if (this.functionNode.nptGenerationFailed) {
			this.functionNode.setNptSynchronisedWithFormula(false);
			this.functionNode.setNptReCalcRequired(true);
		} else {
			ebn.addModificationLogItem(new NameDescription("NPT for node "+this.functionNode.getName()+" has been re-generated.","NPT for node "+this.functionNode.getName()+" has been re-generated."));
			this.functionNode.setNptSynchronisedWithFormula(true);
			this.functionNode.setNptReCalcRequired(false);
		}

	}


	/**
	 * Fills one row of npt per combination from functions[i], choosing between exact point mass,
	 * Uniform replacement, sampling with probabilities, and direct generation without sampling.
	 */
	private void generateNPToverStateCombinations(boolean duringDD) throws InconsistentEvidenceException, NPTGeneratorException, NPTGeneratorInsufficientStateRangeException, ExtendedBNException {  
		boolean allRanges;
		// A fresh table discards anything left from an earlier run and takes the current number of
		// child states, which discretisation may have changed since construction.
		this.npt = new double[noOfParentsStateCombinations][functionNode.getExtendedStates().size()];
		for( int i=0; i<parentStateConfigurations.size(); i++ ){

			// Here a terminate request only marks the task done; the loop continues to fill every
			// row.
			if(!duringDD & terminateProgressableTask){
				this.progressableTaskDone = true;
			}
			List singleParentStateCombo = (List)parentStateConfigurations.get(i);// the single parent combi
			Function aFunction = functions[i];

			double minValueDouble = 0 ;
			double maxValueDouble = 0 ;

			if ( aFunction.requiresSampling() ) {

				if (aFunction instanceof Comparative) {
					// With calculateProbabilities true, every combination of parent samples is
					// passed to calculateProbability, which accumulates the column read just
					// after.
					this.generateValueCombinationsAndCalculateStatistics(i, singleParentStateCombo, aFunction, true);
					npt[i] = aFunction.getSingleColumnNPT();

				}// End of Comparitive handling
				else if	( aFunction instanceof Arithmetic	|| 
						aFunction.isCurrentFunctionTypeContinuous()  || aFunction.isCurrentFunctionTypeDiscrete()) {
					// True when at least one parent of this combination supplies two different
					// leading samples.
					allRanges = areAllCombinationsValidRanges(singleParentStateCombo); 

					if (allRanges) {
						// Minimum and maximum recorded for this combination by
						// generateValueCombinationsAndCalculateStatistics in the first pass.
						minValueDouble = minValueForArithmeticFunctionIndex[i] ;
						maxValueDouble = maxValueForArithmeticFunctionIndex[i] ;

						// Equal minimum and maximum mean the function yields a single value;
						// integer and ranked nodes are excluded from this shortcut.
						if ( minValueDouble == maxValueDouble && !(functionNode instanceof IntegerIntervalEN) && !(functionNode instanceof RankedEN)) {
							if (aFunction instanceof Arithmetic) {
								aFunction.updatesNPTColumnSize();
								Arithmetic arithmetic = (Arithmetic)aFunction;
								// All probability goes to the child state holding that value, so
								// 5.0 puts mass 1 on the state containing 5.0, and continue skips
								// the rest of this row.
								arithmetic.setExactProbabilityOnState(minValueDouble);
								npt[i] = aFunction.getSingleColumnNPT();
								continue;
							}
							// A non-Arithmetic function keeps its current column here, then still
							// goes on to the steps below, which may overwrite it.
							npt[i] = aFunction.getSingleColumnNPT();
						}

						// Replace infinite bounds by the largest finite values
						if (minValueDouble == Double.NEGATIVE_INFINITY) {
							// The bounds become Uniform parameters through String.valueOf, so
							// infinities are replaced by finite extremes; negative infinity
							// becomes "-1.7976931348623157E308".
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
							// An Arithmetic whose parents span ranges is replaced by Uniform(min,
							// max): a minimum of 2.0 and a maximum of 8.0 give Uniform with
							// parameters "2.0" and "8.0".
							aFunction = Function.createFunction( "Uniform", functionNode, parentNodes, functionParams);// replace the FUNCTION with Uniform(min,max)

							// Stored back into functions, which is the caller's array, so the
							// replacement outlives this call.
							functions[i] = aFunction;
							try {
								functions[i].generateNPTForNodeWithoutSampling();                             
							} catch (Exception e) {
								e.printStackTrace(Logger.err());
							}
							npt[i] = functions[i].getSingleColumnNPT();
							continue;
						} else {

							// Resizes the column before sampling, since the child's states may
							// have changed during discretisation.
							aFunction.updatesNPTColumnSize();

							try{
								// Failures while sampling are logged, and the row takes whatever
								// the function had accumulated.
								generateValueCombinationsAndCalculateStatistics(i, singleParentStateCombo, aFunction, true);
							} catch (Exception e) {
								e.printStackTrace(Logger.err());
							}
							npt[i] = aFunction.getSingleColumnNPT();

						} 


					}
					else {
						// Here no parent supplied two different leading samples, so each parent is
						// effectively a single point.
						minValueDouble = minValueForArithmeticFunctionIndex[i] ;
						maxValueDouble = maxValueForArithmeticFunctionIndex[i] ;
						if (minValueDouble == maxValueDouble && !(functionNode instanceof IntegerIntervalEN) && !(functionNode instanceof RankedEN)) {					
							if (aFunction instanceof Arithmetic) {
								aFunction.updatesNPTColumnSize();
								Arithmetic arithmetic = (Arithmetic)aFunction;
								arithmetic.setExactProbabilityOnState(minValueDouble);
								npt[i] = aFunction.getSingleColumnNPT();
								continue;
							} else {
								if (functionNode instanceof RankedEN){
									// A ranked node with a single value gets its row built
									// directly, without sampling.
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


							// Otherwise the function is sampled over every parent sample
							// combination, as in the range case; the row is read from
							// functions[i], which is still aFunction here.
							aFunction.updatesNPTColumnSize();
							generateValueCombinationsAndCalculateStatistics(i, singleParentStateCombo, aFunction, true);

							npt[i] = functions[i].getSingleColumnNPT();
						}
					}
				}
			} 
			else { // THE FUNCTION DOESN'T REQUIRE SAMPLING
				// Functions that need no sampling build their column directly from their
				// parameters.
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

			// Adds 20 per row, matching the second term of the task length.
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
		// Only the first two entries of each parent's samples are compared, so {1.0, 1.0, 5.0}
		// does not count as a range; an empty combination returns false, and String samples
		// compare ignoring case.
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

	private static int[] incrementDigits( int[] currentDigits, int incrementBy, int[] indexLengths )
	throws NPTGeneratorException
	{
		// Each digit needs a matching radix; otherwise the exception ends the caller's loop.
		if( currentDigits.length != indexLengths.length ){
			throw new NPTGeneratorException("The number of nodes required is not equal to the digits in the combination array.");
		}
		// The clone keeps the caller's array unchanged while _incrementDigits changes the copy in
		// place.
		int[] newDigits = currentDigits.clone();
		for( int i=0; i<incrementBy; i++ ){
			// Once _incrementDigits returns null the result is null; every caller in this class
			// passes 1, so null is never fed back in.
			newDigits = _incrementDigits( newDigits, indexLengths );
		}
		return newDigits;
	}

	private static int[] _incrementDigits( int[] currentDigits, int[] maxDigitSize )
	throws NPTGeneratorException
	{
		// Works like an odometer with the last position changing fastest: with sizes {2, 3}, {0,
		// 2} becomes {1, 0}, and {1, 2} rolls past the end and returns null.
		int position2change = currentDigits.length-1;
		boolean complete = true;
		while( complete ){
			int value = currentDigits[position2change] + 1;
			int states = maxDigitSize[position2change];
			// A position of size 0 or 1 always rolls over, so it never leaves 0.
			if(value >= states){
				currentDigits[position2change] = 0;
				if(--position2change < 0){
					return null;	//Rolled over past the last combination
				}
			}else{
				// The array is changed in place and returned, so the argument and the result are
				// the same object.
				currentDigits[position2change] = value;
				complete = false;
			}
		}
		
		return currentDigits;
	}

	private void testNPTdimensions(){
		// Reads npt[0], so it needs at least one row; it only writes sizes to the log.
		int numColumns = npt.length;
		int rowLength = npt[0].length;
		Logger.out().println("numColumns " + numColumns);
		Logger.out().println("functionNode.getExtendedStates().size() " + functionNode.getExtendedStates().size());
		
		for(int i=0; i<numColumns; i++){
			rowLength = npt[i].length;
			Logger.out().println("rowLength " + rowLength);
		}
	}


    private void storeNPTtoNode(boolean imitateNewEvidence)
        throws NPTGeneratorException, InconsistentEvidenceException
    {
        // Runs first, so a decision-uniform node is set to a uniform table before the zero-sum
        // check.
        this.resetUDNPT();
        try
        {
            // The returned value is compared with zero below to detect a table with no probability
            // mass.
            double sum = MathsHelper.normaliseMatrix(this.npt);
            boolean simulationNode = false;

            if (this.functionNode instanceof ContinuousEN)
            {
                ContinuousEN enode = (ContinuousEN)this.functionNode;
                // Only simulation nodes are treated as failures when the table sums to zero.
                if (enode.isSimulationNode())
                {
                    simulationNode = true;
                }
            }
            // A zero table on a node that is not a simulation node is neither stored nor flagged,
            // so the node keeps its previous table.
            if (sum == 0.0D)
            {
                if (simulationNode)
                {
                    // The dialog and exception appear only when the node is not already marked
                    // failed and is not a convolution node; otherwise the node is just flagged
                    // again.
                    if(!this.functionNode.nptGenerationFailed && !this.functionNode.convolutionNode)
                    {
                        JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
                        String message = "The entire node probability table for the Bayesian network:\n\n" + this.ebn.getName() + "\n\n  and node: \n\n" + this.functionNode + " " + this.functionNode.getConnNodeId() + "\n\n has sum zero probability. This might mean there is an inconsistency in your model.\n\nOr it may mean that the parameters set on an expression are invalid. \nE.g. Normal(1, 0) [Normal cannot have zero variance].";
                        jOptionHandler.showMessageDialog(Logger.getTopLevelComponent(), JOptionMessageHandler.wrapHTMLMessage(message, 400), "Zero probabilities in node probability table", 0);
                        throw new NPTGeneratorException(message);
                    }
                    
                    this.functionNode.nptGenerationFailed = true;
                    this.functionNode.setNptReCalcRequired(true);
                }
            }
            else
            {
                // Rows are stored against parentNodes, whose order matches the row-major order
                // built by createParentStateCombinations.
                this.functionNode.setNPT(this.npt, this.parentNodes, imitateNewEvidence);
                this.functionNode.nptGenerationFailed = false;
                this.functionNode.setNptReCalcRequired(false);
            }
        }
        catch (ExtendedBNException e) {
            throw new NPTGeneratorException(e);
        }
    }

    /**
     * Builds a data set for one combination of sample indices, one data point per parent, in the
     * same way as the inner loop of generateValueCombinationsAndCalculateStatistics.
     */
    private DataSet getDatasetFromSamplingObjects(List listOfSamplingObjects, int[] digitsCombination, List parents)
    {
        List dataPoints = new ArrayList();
        DataSet ds = new DataSet();
        ds.setDataPoints(dataPoints);
        for (int i = 0; i < digitsCombination.length; i++)
        {
            boolean doubleValue = true;
            String nextStringValue = null;
            ExtendedNode parent = (ExtendedNode)parents.get(i);
            DataPoint dp = null;

            Object values = listOfSamplingObjects.get(i);
            if ((values instanceof double[]))
            {
                double[] tempVals = (double[])values;
                double nextValue = 0.0D;
                try
                {
                    // An index past the array leaves the value at 0.0.
                    nextValue = tempVals[digitsCombination[i]];
                }
                catch (ArrayIndexOutOfBoundsException e) {
	    		}
                doubleValue = true;
                nextStringValue = null;

                dp = new DataPoint(parent.getConnNodeId(), nextValue, -1);
            }
            else
            {
                String[] stringVals = (String[])values;
                try
                {
                    // An empty array throws here; the trace is logged and the name stays null.
                    nextStringValue = stringVals[0];
                }
                catch (Exception np)
                {
                    np.printStackTrace(Logger.err());
                }
                // A non-empty array becomes one alias data point carrying every name, so the index
                // for a string parent is not used.
                if (stringVals.length > 0)
                {
                    dp = new StringAliasDataPoint(parent.getConnNodeId(), -1, new ExtendedString(stringVals));
                }
                else
                {
                    dp = new StringDataPoint(parent.getConnNodeId(), -1, nextStringValue);
                }
                doubleValue = false;
            }
            dataPoints.add(dp);
        }
        return ds;
    }

    public void populateStateCombinationArray(int[][] combos, int noOfCombinations, List parentsOfInterest)
    {
        // Fills each row of combos with parent state indices in row-major order, the last parent
        // changing fastest. coeff is the product of the state counts of the parents to the right,
        // and each state is written coeff times in a row. For parents A with 2 states and B with
        // 3, column B reads 0,1,2,0,1,2 and column A reads 0,0,0,1,1,1.
        int coeff = 1;
        for (int i = parentsOfInterest.size() - 1; i >= 0; i--)
        {
            int coeffCounter = coeff;
            ExtendedNode currentParent = (ExtendedNode)parentsOfInterest.get(i);
            int comboCounter = 0;
            // noOfCombinations must equal the product of all state counts, so the inner loop ends
            // exactly at the last row of combos.
            while (comboCounter <= noOfCombinations - 1)
            {
                for (int j = 0; j < currentParent.getExtendedStates().size(); j++)
                {
                    combos[comboCounter][i] = j;
                    if (coeffCounter > 1)
                    {
                        coeffCounter--;
                        // Repeats the same state by undoing the loop step until coeffCounter
                        // reaches 1.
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

    public int[] getTrueOrderStateCode(List userSelectedModelNodes, int[] userStateCombo, List reqNodeOrder)
    {
        // Positions of parents that were not chosen stay -1 and act as wildcards. For parents [A,
        // B, C], chosen nodes [C, A] and user combination {2, 1}, the result is {1, -1, 2}.
        int[] stateCode = new int[reqNodeOrder.size()];
        for (int j = 0; j < stateCode.length; j++)
        {
            stateCode[j] = -1;
        }
        for (int i = 0; i < userSelectedModelNodes.size(); i++)
        {
            ExtendedNode currentEXN = (ExtendedNode)userSelectedModelNodes.get(i);
            // Chosen nodes that are not in reqNodeOrder get no position and are skipped.
            int truePos = getTruePosition(currentEXN, reqNodeOrder);
            if (truePos != -1) {
                stateCode[truePos] = userStateCombo[i];
            }
        }
        return stateCode;
    }

    private int getTruePosition(ExtendedNode exn, List reqNodeOrder)
    {
        for (int i = 0; i < reqNodeOrder.size(); i++)
        {
            ExtendedNode currentEXN = (ExtendedNode)reqNodeOrder.get(i);
            // Compares by identity, so an equal but distinct node object is not found.
            if (currentEXN == exn) {
                return i;
            }
        }
        return -1;
    }

    private void putFunctionInArray(ExtendedNodeFunction enf, int[] pattern, int[][] stateCombos, ExtendedNodeFunction[] allFunctions)
        throws NPTGeneratorException, InconsistentEvidenceException
    {
        // Every full combination that agrees with the pattern at each position that is not -1
        // receives its own clone; pattern {1, -1, 2} matches all combinations with A in state 1
        // and C in state 2, whatever B is.
        for (int i = 0; i < stateCombos.length; i++)
        {
            int[] currentEntry = stateCombos[i];

            boolean match = true;
            for (int j = 0; j < pattern.length; j++) {
                if ((pattern[j] != currentEntry[j]) && (pattern[j] != -1)) {
                    match = false;
                }
            }
            if (match) {
                // Cloning keeps each row's function independent of the others.
                allFunctions[i] = ((ExtendedNodeFunction)enf.clone());
            }
        }
    }

    public ExtendedNodeFunction getFunctionFromArray(int[] pattern, int[][] stateCombos, List allFunctions)
        throws NPTGeneratorException, InconsistentEvidenceException
    {
        // Returns the function of the first combination matching the pattern, or null when none
        // matches or the list is shorter than that combination's index.
        for (int i = 0; i < stateCombos.length; i++)
        {
            int[] currentEntry = stateCombos[i];

            boolean match = true;
            for (int j = 0; j < pattern.length; j++) {
                if ((pattern[j] != currentEntry[j]) && (pattern[j] != -1)) {
                    match = false;
                }
            }
            if (match) {
                try
                {
                    return (ExtendedNodeFunction)allFunctions.get(i);
                }
                catch (IndexOutOfBoundsException e)
                {
                    return null;
                }
            }
        }
        return null;
    }

    public boolean createFunctionListForModelNodes(List choosenModelNodes, List modelFunctions)
        throws InconsistentEvidenceException, NPTGeneratorException
    {
        // Cleared on entry, so a call that fails leaves the flag false.
        this.canContinueFromError = false;

        // With no chosen nodes the first parent is used; with no parents either, nothing can be
        // partitioned and an exception is thrown.
        if ((choosenModelNodes == null) || (choosenModelNodes.size() < 1))
        {
            if ((this.parentNodes == null) || (this.parentNodes.size() < 1))
            {
                this.canContinueFromError = false;
                throw new NPTGeneratorException("No chosen model node(s) exist on '" + this.functionNode.getName().getShortDescription() + "' and there are no parents nodes to use instead.");
            }
            choosenModelNodes = new ArrayList();
            choosenModelNodes.add(this.parentNodes.get(0));
        }
        // Number of user functions expected: the product of the chosen nodes' state counts, so
        // chosen nodes with 2 and 3 states need 6.
        int noOfCombinations = 1;
        for (int i = 0; i < choosenModelNodes.size(); i++)
        {
            ExtendedNode tmpNode = (ExtendedNode)choosenModelNodes.get(i);
            noOfCombinations *= tmpNode.getExtendedStates().size();
        }

        boolean throwAlteredFunctionListException = false;

        // Missing functions are padded with Uniform functions without parameters, except on
        // DiscreteRealEN nodes, where the function mode is set to 0 and the method returns false
        // without touching functions.
        if (noOfCombinations > modelFunctions.size()) {
            for (int i = modelFunctions.size(); i < noOfCombinations; i++)
            {
                if ((this.functionNode instanceof DiscreteRealEN))
                {
                    this.functionNode.setFunctionMode(0);
                    Logger.out().println("Error - Rare to be here");
                    return false;
                }
                ExtendedNodeFunction extraEXNFunction = new ExtendedNodeFunction("Uniform", new ArrayList(), 1);
                modelFunctions.add(extraEXNFunction);
            }
        } else if (noOfCombinations < modelFunctions.size())
        {
            throwAlteredFunctionListException = true;
            List itemsToRemove = new ArrayList();
            for (int i = noOfCombinations; i < modelFunctions.size(); i++) {
                itemsToRemove.add(modelFunctions.get(i));
            }
            for (int j = 0; j < itemsToRemove.size(); j++) {
                modelFunctions.remove(itemsToRemove.get(j));
            }
        }
        // Full combinations over every parent, in the same row-major order as npt.
        int[][] combos = new int[this.noOfParentsStateCombinations][this.parentNodes.size()];

        populateStateCombinationArray(combos, this.noOfParentsStateCombinations, this.parentNodes);
        int[][] userCombinations = new int[noOfCombinations][choosenModelNodes.size()];

        populateStateCombinationArray(userCombinations, noOfCombinations, choosenModelNodes);

        ExtendedNodeFunction[] allFunctions = new ExtendedNodeFunction[this.noOfParentsStateCombinations];
        // Each user function is copied into every full combination matching its chosen states. For
        // parents A with 2 states and B with 3 and chosen node B, function j fills the two rows
        // where B is in state j.
        for (int j = 0; j < userCombinations.length; j++)
        {
            int[] tmp = userCombinations[j];
            // A chosen node that is not a parent contributes no position, so when no chosen node
            // is a parent every pattern is all wildcards and each function overwrites the previous
            // one in every row.
            int[] currentUserEntry = getTrueOrderStateCode(choosenModelNodes, tmp, this.parentNodes);

            ExtendedNodeFunction enf = (ExtendedNodeFunction)modelFunctions.get(j);
            putFunctionInArray(enf, currentUserEntry, combos, allFunctions);
        }
        // Each row's ExtendedNodeFunction becomes a Function built from its name and parameters.
        Function[] funConvert = new Function[this.noOfParentsStateCombinations];
        for (int i = 0; i < allFunctions.length; i++)
        {
            ExtendedNodeFunction enf = allFunctions[i];
            Function f = Function.createFunction(enf.getName(), this.functionNode, this.parentNodes, enf.getParameters());
            funConvert[i] = f;
        }
        this.functions = funConvert;

        // The node stores clones, so later changes to modelFunctions do not reach it.
        List exNodeFuns = new ArrayList();
        for (int i = 0; i < modelFunctions.size(); i++)
        {
            ExtendedNodeFunction enf = (ExtendedNodeFunction)modelFunctions.get(i);
            exNodeFuns.add(enf.clone());
        }

        // The chosen nodes are copied into a new list before being stored on the node.
        List newCurrents = new ArrayList();
        for (int i = 0; i < choosenModelNodes.size(); i++)
        {
            ExtendedNode exn = (ExtendedNode)choosenModelNodes.get(i);
            newCurrents.add(exn);
        }
        this.functionNode.setCurrentPartitionedParentModelNodes(newCurrents);

        this.functionNode.setCurrentPartitionedModelNodeFunctions(exNodeFuns);

        // Reaching here means functions is fully set, even when extra functions were dropped.
        this.canContinueFromError = true;
        if (throwAlteredFunctionListException)
        {
            this.canContinueFromError = true;
            Logger.err().println("Too many Functions were specified for the choosen Model Nodes on '" + this.functionNode.getName().getShortDescription() + ".'\n" + 
                "Only the correct number of Functions were processed therefore, the results should be checked\n" + 
                "to make sure they are as expected.");
        }
        // false is returned only on the DiscreteRealEN path above; the other failure throws.
        return true;
    }

    public boolean isCanContinueFromError()
    {
        return this.canContinueFromError;
    }

    @Override
    public int getCurrentProgress() {
        return this.progress;
    }

    @Override
    public int getLengthOfProgressableTask() {
        return this.lengthOfProgressableTask;
    }

    @Override
    public void terminateProgressableTask() {
        // Only sets the flag; generateNPT checks it once per combination.
        this.terminateProgressableTask = true;
    }

    @Override
    public boolean isProgressableTaskDone() {
        return this.progressableTaskDone;
    }

    @Override
    public void resetProgressableTask() {
        // Clears progress and flags so the task can run again.
        this.progress = 0;
        this.lengthOfProgressableTask = -1;
        this.progressableTaskDone = false;
        this.terminateProgressableTask = false;
    }

    /**
     * For generating the NPT the length is 21 units per combination times 1.03, truncated: 10
     * combinations give 210 * 1.03 = 216.3, stored as 216. Any other task type gives 0.
     */
    private void calculateLengthOfProgressableTask(int taskType)
    {
        int ct = 0;
        if (taskType == 0)
        {
        	ct += noOfParentsStateCombinations * 1;
        	ct += noOfParentsStateCombinations * 20;
        }
        // The factor 1.03 is the PROGRESS_BUFFER value, keeping the reported length a little above
        // the steps counted.
        this.lengthOfProgressableTask = new Double(ct * 1.03D).intValue();
    }

    public void updateCurrentProgress(int inc) {
        // The counter is not capped at the task length.
        this.progress += inc;
    }

    private void createParentStateCombinations(Function[] functions, boolean tuningFlag)
        throws ExtendedBNException, NPTGeneratorException
    {
        // Clears the previous pass so the finished list has exactly one entry per combination.
        clearupNPT();
        int[] stateCombinations = new int[this.parentNodes.size()];
        int[] stateSizes = new int[stateCombinations.length];
        for (int i = 0; i < this.parentNodes.size(); i++)
        {
            ExtendedNode enode = (ExtendedNode)this.parentNodes.get(i);
            int numberOfStates = enode.getExtendedStates().size();
            stateSizes[i] = numberOfStates;
        }
        // Counts combinations in the same row-major order as incrementDigits, so
        // functions[rowMajorCounter] is the function of the current combination.
        int rowMajorCounter = 0;
        boolean moreCombinations = true;
        boolean nonLinearFunction = false;

        if ((this.functionNode instanceof ContinuousEN)) {
            nonLinearFunction = ((ContinuousEN)this.functionNode).checkExpressionToDetectNonLinearFunction();
        }
        while (moreCombinations)
        {
            try
            {
                boolean boundsOnly = false;

                Function function = functions[rowMajorCounter];

                // For Arithmetic functions the boundsOnly argument is set when fetching parent
                // samples.
                if ((function instanceof Arithmetic)) {
                    boundsOnly = true;
                }
                List singleParentStateCombo = new ArrayList();
                List mids = new ArrayList();

                List singleIntervalCombinationContainsFinalBin = new ArrayList();
                List singleIntervalCombinationContainsZeroMass = new ArrayList();

                for (int i = 0; i < stateCombinations.length; i++)
                {
                    // Index of the current state of parent i within this combination.
                    int stateIndex = stateCombinations[i];

                    ExtendedNode aParentNode = (ExtendedNode)this.parentNodes.get(i);

                    List extendedStates = aParentNode.getExtendedStates();
                    int numberOfExtendedStates = extendedStates.size();
                    ExtendedState estate = (ExtendedState)extendedStates.get(stateIndex);
                    boolean zeroMassFlag = false;

                    singleIntervalCombinationContainsZeroMass.add(Boolean.valueOf(zeroMassFlag));
                    Boolean doesThisIntervalCombinationContainAnEndRange = Boolean.FALSE;

                    if (numberOfExtendedStates == stateIndex + 1) {
                        doesThisIntervalCombinationContainAnEndRange = Boolean.TRUE;
                    }
                    singleIntervalCombinationContainsFinalBin.add(doesThisIntervalCombinationContainAnEndRange);

                    Object sampleValues = null;

                    // Comparative functions on continuous parents take their sample count from
                    // tuneSamplingForComparatives instead.
                    if ((function instanceof Comparative) && (aParentNode instanceof ContinuousEN))
                    {
                        sampleValues = tuneSamplingForComparatives(aParentNode, stateIndex);
                    }
                    else
                    {
                        int rankedParents = getRankedParentNodeCount(this.functionNode);

                        if (!tuningFlag) {
                            // A ranked child with more than three ranked parents calls the static
                            // RankedEN.setRankedSampleSize: four parents give 4, five or more give
                            // 3.
                            if (((this.functionNode instanceof RankedEN)) && 
                                (rankedParents > 3)) {
                                if (rankedParents == 4)
                                {
                                    RankedEN.setRankedSampleSize(4);
                                } else if (rankedParents > 4) {
                                    RankedEN.setRankedSampleSize(3);
                                }

                            }

                            // First pass: every parent is sampled with its default count.
                            sampleValues = aParentNode.getSamplesForState(stateIndex, boundsOnly);
                        }
                        else if (((aParentNode instanceof ContinuousEN)) && (!(function instanceof Arithmetic))) {
                            ContinuousEN cnode = (ContinuousEN)aParentNode;
                            int samples = 0;
                            if (cnode.isSimulationNode())
                            {
                                // An empty list means tuneSamplingForResolution recorded no count.
                                // The exception is caught by the NPTGeneratorException handler of
                                // this loop, which stops it, and the count check after the loop
                                // then throws.
                                if(this.parentCombinationSampless.isEmpty())
                                {
                                    throw new NPTGeneratorException("You have declared a node with parents but none of these appear in the expression for that node.");
                                }
                                // The count is read at the parent's state index, and this many
                                // samples are drawn from that state.
                                samples = ((Integer)this.parentCombinationSampless.get(stateIndex)).intValue();
                                sampleValues = cnode.getSamplesForState(stateIndex, false, samples);
                            }
                            else {
                                // Non-simulation parents get the same ranked sample-size
                                // adjustment as in the first pass.
                                if (((this.functionNode instanceof RankedEN)) && 
                                    (rankedParents > 3)) {
                                    if (rankedParents == 4)
                                    {
                                        RankedEN.setRankedSampleSize(4);
                                    } else if (rankedParents > 4) {
                                        RankedEN.setRankedSampleSize(3);
                                    }

                                }

                                sampleValues = cnode.getSamplesForState(stateIndex, boundsOnly);
                            }
                        }
                        else {
                            sampleValues = aParentNode.getSamplesForState(stateIndex, boundsOnly);
                        }
                    }
                    // With a scenario, an observed parent is replaced by its observed value unless
                    // the function is Comparative or the child is ranked.
                    if (this.scenario != null) {
                        if ((!(function instanceof Comparative)) && (
                            (this.functionNode instanceof RankedEN) == false)) {
                            try
                            {
                                // A continuous, non-ranked observed parent is represented by a
                                // single sample, so an answer of "3.5" gives {3.5}.
                                if (((aParentNode instanceof ContinuousEN)) && 
                                    ((aParentNode instanceof RankedEN) == false) && 
                                    (aParentNode.hasObservation)) {
                                    try
                                    {
                                        Observation observation = this.scenario.getObservation(this.ebn.getId(), aParentNode.getId());
                                        if (observation != null)
                                        {
                                            String userEneteredAnswer = observation.getUserEnteredAnswer();
                                            // A non-numeric answer throws here; the trace is
                                            // logged and the parent keeps its sampled values.
                                            double userAnswer = Double.valueOf(userEneteredAnswer).doubleValue();
                                            double[] samples = new double[1];
                                            samples[0] = userAnswer;
                                            sampleValues = samples;
                                        }
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                        e.printStackTrace(Logger.err());
                                    }

                                }

                                // A DiscreteRealEN parent uses either the numeric answer or, for a
                                // direct observation, the name of the observed state parsed as a
                                // number, so a state named "10" gives {10.0}.
                                if (((aParentNode instanceof DiscreteRealEN)) && 
                                    (aParentNode.hasObservation)) {
                                    try
                                    {
                                        Observation observation = this.scenario.getObservation(this.ebn.getId(), aParentNode.getId());
                                        String userEneteredAnswer = null;

                                        if (observation != null)
                                        {
                                            if (observation.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_NUMERIC) {
                                                userEneteredAnswer = observation.getUserEnteredAnswer();

                                                double userAnswer = Double.valueOf(userEneteredAnswer).doubleValue();
                                                double[] samples = new double[1];
                                                samples[0] = userAnswer;
                                                sampleValues = samples;
                                            }
                                            else if (observation.isDirectObservation()) {
                                                int stateID = observation.getDirectObservation();

                                                ExtendedState exs = aParentNode.getExtendedState(stateID);
                                                userEneteredAnswer = exs.getName().getShortDescription();

                                                // A state name that is not a number throws and
                                                // leaves the sampled values in place.
                                                double userAnswer = Double.valueOf(userEneteredAnswer).doubleValue();
                                                double[] samples = new double[1];
                                                samples[0] = userAnswer;
                                                sampleValues = samples;
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        e.printStackTrace(Logger.err());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace(Logger.err());
                            }

                        }

                    }

                    // One entry per parent, in parentNodes order, holding either a double array or
                    // a String array.
                    singleParentStateCombo.add(sampleValues);
                }

                this.parentStateConfigurations.add(singleParentStateCombo);

                rowMajorCounter++;
                // Returns null after the last combination, which ends the loop.
                stateCombinations = incrementDigits(stateCombinations, 1, stateSizes);
                if (stateCombinations == null)
                    moreCombinations = false;
            }
            catch (NPTGeneratorException nptgenException)
            {
                // incrementDigits throws only on a length mismatch; the loop stops and the size
                // check below reports the shortfall.
                moreCombinations = false;
            }
            catch (ExtendedStateException ese) {
                ese.printStackTrace(Logger.err());
            }
        }
        // Every combination must have produced one entry; a shorter list means sampling stopped
        // early.
        if (this.noOfParentsStateCombinations != this.parentStateConfigurations.size())
            throw new NPTGeneratorException("There are inequal number of parent state combinations created (" + this.parentStateConfigurations.size() + "), where there should be +" + this.noOfParentsStateCombinations);
    }

	/**
	 * Filled by generateValueCombinationsAndCalculateStatistics with five lists: expectations,
	 * variances, lower bounds, upper bounds and data sets, one entry each per sample combination.
	 * The same five list objects are appended on every combination, so indices 0 to 4 always refer
	 * to them. tuneSamplingForResolution and detectMaximaAndRoots read it and then clear it.
	 */
	private List parentCombinationStatisticsList = new ArrayList();

	/**
	 * For each parent combination, walks in from both ends of the child states while densities do
	 * not fall and, when this yields a run of several states, spreads the run's mass to a flat
	 * density, then normalises the table again.
	 */
	private void uniformFillIn1() {
		// npt.length counts parent combinations and npt[0].length child states, so below i runs
		// over combinations and j over child states.
		int nodeStates = npt.length;
		int parentStates = npt[0].length;

		// Normalised first so densities are computed from probabilities.
		MathsHelper.normaliseMatrix(npt);

		double[][] densityTable = new double[nodeStates][parentStates];

		List functionParams = new ArrayList();
		Function tempFunction = functions[0];
		// Parameters of the first function's expressions, passed when a single node function is
		// rebuilt below.
		String[] expressions = tempFunction.expressions;
		Function[] functions2 = new Function[noOfParentsStateCombinations];
		for (int mm = 0; mm < expressions.length; mm++) {
			functionParams.add(expressions[mm]);
		}

		Function f1 = null;
		try {
			// functions2 gets a function per combination only in modes 1 and 2; otherwise every
			// entry stays null.
			if (functionNode.getFunctionMode() == 1 || functionNode.getFunctionMode() == 2)
			{
				for (int kk = 0; kk < noOfParentsStateCombinations; kk++) {
					int expressionType = functionNode.getFunctionMode();
					switch (expressionType) {
					case 1:
						f1 = Function.createFunction(functionNode.getCurrentNodeFunction().getName(), functionNode,
								parentNodes, functionParams);
						functions2[kk] = f1;
					case 2:
						List extendedNodeFunctions = functionNode.getCurrentPartitionedModelNodeFunctions();
						for (int i = 0; i < extendedNodeFunctions.size(); i++) {
							functions2[kk] = functions[i];
						}
						break;
					}
				}

			}
			// Density is the probability divided by the state width after scaling infinite bounds,
			// with one extra unit for integer nodes: probability 0.2 on [0, 4] gives 0.05 on a
			// continuous node and 0.04 on an integer node. Zero-width continuous states get
			// density 1.
			for (int i = 0; i < nodeStates; i++) {
				for (int j = 0; j < parentStates; j++) {
					try {
						ExtendedState es = functionNode.getExtendedStateAtIndex(j);
						double lowerBound = MathsHelper.scaleInfinities(es.getRange()).getLowerBound();
						double upperBound = MathsHelper.scaleInfinities(es.getRange()).getUpperBound();
						double range = upperBound - lowerBound;

						if (functionNode instanceof IntegerIntervalEN) {
							range = range + 1;
						}
						if (range > 0) {
							densityTable[i][j] = npt[i][j] / range;
						} else {
							densityTable[i][j] = 1;
						}
					} catch (Exception e) {
					}
				}

			}

			// Find the modal range of rows in each column and spread its
			// probability evenly over that range

			for (int i = 0; i < nodeStates; i++) {
				// Rows whose function is Arithmetic are left as they are.
				if (!(functions2[i] instanceof Arithmetic)) {
					int lowerModalRow = 0;
					int upperModalRow = parentStates - 1;

					// Walks up from the first state while densities do not fall, skipping zeros,
					// and stops at the first fall; for densities 0.1, 0.3, 0.2 it stops with
					// lowerModalRow 1.
					for (int j = 0; j < parentStates; j++) {
						if (j > 0) {
							if (densityTable[i][j] != 0) {
								if (!(densityTable[i][j] >= densityTable[i][j - 1])) {
									break;
								} else {
									lowerModalRow = j;
								}
							}
						}
					}

					// The same walk downward from the last state; for 0.1, 0.3, 0.2 it also stops
					// at row 1.
					for (int j = parentStates - 1; j >= 0; j--) {
						if (j < parentStates - 1) {
							if (densityTable[i][j] != 0) {
								if (!(densityTable[i][j] >= densityTable[i][j + 1])) {
									break;
								} else {
									upperModalRow = j;
								}
							}
						}
					}

					// When one end's density is over 100 times the other, both ends collapse onto
					// the denser one; a zero density at the upper end gives an infinite ratio and
					// collapses too.
					if (densityTable[i][lowerModalRow] / densityTable[i][upperModalRow] > 100) {
						upperModalRow = lowerModalRow;
					}

					if (densityTable[i][lowerModalRow] / densityTable[i][upperModalRow] < 0.01) {
						lowerModalRow = upperModalRow;
					}

					// A run of one state, or one covering every child state, stops the flattening;
					// break leaves the loop over combinations, so later combinations are left
					// unchanged.
					if (lowerModalRow == upperModalRow
							|| (lowerModalRow == 0 && upperModalRow == functionNode.getExtendedStates().size() - 1)) {
						break;
					}

					double sumModalDensity = 0;
					double averageModalDensity = 0;

					// Probability mass of the run, recovered as density times width: states [0, 2]
					// and [2, 6] with probabilities 0.2 and 0.4 give densities 0.1 and 0.1 and a
					// mass of 0.6.
					for (int j = 0; j < parentStates; j++) {
						if (j >= lowerModalRow && j <= upperModalRow) {
							ExtendedState es = functionNode.getExtendedStateAtIndex(j);
							double lowerBound = MathsHelper.scaleInfinities(es.getRange()).getLowerBound();
							double upperBound = MathsHelper.scaleInfinities(es.getRange()).getUpperBound();
							double range = upperBound - lowerBound;

							if (functionNode instanceof IntegerIntervalEN) {
								range = range + 1;
							}

							if (range > 0) {
								sumModalDensity = densityTable[i][j] * range + sumModalDensity;
							} else {
								sumModalDensity = densityTable[i][j] + sumModalDensity;
							}
						}
					}

					// Span of the run, from the lower bound of its first state to the upper bound
					// of its last; in the example it is 6, so the average density is 0.6 / 6 =
					// 0.1.
					ExtendedState esLower = functionNode.getExtendedStateAtIndex(lowerModalRow);
					double lowerBoundMode = MathsHelper.scaleInfinities(esLower.getRange())
							.getLowerBound();

					ExtendedState esUpper = functionNode.getExtendedStateAtIndex(upperModalRow);
					double upperBoundMode = MathsHelper.scaleInfinities(esUpper.getRange())
							.getUpperBound();

					// Integer nodes count one extra unit, as for single states.
					if (functionNode instanceof IntegerIntervalEN) {
						averageModalDensity = sumModalDensity / (upperBoundMode - lowerBoundMode + 1);
					} else {
						if (upperBoundMode - lowerBoundMode != 0) {
							averageModalDensity = sumModalDensity / (upperBoundMode - lowerBoundMode);
						}
					}

					// A zero average also breaks out of the loop over combinations.
					if (averageModalDensity == 0) {
						break;
					}

					// Set the modal rows to the average modal density
					for (int j = 0; j < parentStates; j++) {
						if (j >= lowerModalRow && j <= upperModalRow) {
							try {
								ExtendedState es = functionNode.getExtendedStateAtIndex(j);
								double lowerBound = MathsHelper.scaleInfinities(es.getRange())
										.getLowerBound();
								double upperBound = MathsHelper.scaleInfinities(es.getRange())
										.getUpperBound();
								double range = upperBound - lowerBound;
								if (functionNode instanceof IntegerIntervalEN) {
									range = range + 1;
								}
								if (range > 0) {
									npt[i][j] = range * averageModalDensity;
								} else {
									npt[i][j] = averageModalDensity;
								}
							} catch (Exception e) {
							}
						}
					}
				}
			}

			// Normalised again after the changes to the rows.
			MathsHelper.normaliseMatrix(npt);

		} catch (Exception e) {
			// Any failure is logged, and the table keeps whatever changes were already made.
			e.printStackTrace(Logger.err());
		}

	}

	/**
	 * For an observed node, finds where the expectation over parent samples meets the observed
	 * value, appends the parent values there to each parent's expectationsMaxima, and maps the
	 * child to that list in childExpectationsMaximaMap.
	 */
	private void detectMaximaAndRoots() {
		if (functionNode.hasObservation) {
			try {
				// Same parents as the field, fetched again from the network.
				List parentNodes = ebn.getParentNodes(functionNode);
				// First create ArrayList objects for each parent
				for (int k = 0; k < parentNodes.size(); k++) {
					// Every parent is cast to ContinuousEN; any other parent type throws, and the
					// empty catch at the end abandons the search.
					ExtendedNode parentNode = (ExtendedNode) parentNodes.get(k);
					ContinuousEN cnode = (ContinuousEN) parentNode;
					if (cnode.isDynamicallyDiscretisable()) {
						// Fresh lists are created only for dynamically discretisable parents;
						// others keep what they had.
						cnode.expectationsMaxima = new ArrayList();
					}
				}

				// Get list of expectations and variances
				ArrayList allExpectations = new ArrayList();
				ArrayList allVariances = new ArrayList();
				ArrayList allDataSets = new ArrayList();
				ArrayList allFunctions = new ArrayList();

				for (int i = 0; i < parentStateConfigurations.size(); i++) {
					List singleParentStateCombo = (List) parentStateConfigurations.get(i);
					Function aFunction = functions[i];
					if (aFunction.requiresSampling()) {
						if (functionNode instanceof ContinuousEN) {
							// Runs the statistics pass again for this combination, then reads
							// expectations, variances and data sets at indices 0, 1 and 4.
							generateValueCombinationsAndCalculateStatistics(i, singleParentStateCombo, aFunction, false);
							List expectations = (List) parentCombinationStatisticsList.get(0);
							List variances = (List) parentCombinationStatisticsList.get(1);
							List dataSetList = (List) parentCombinationStatisticsList.get(4);

							// Flattens entries across combinations so each sample combination has
							// its expectation, variance, data set and function at the same index.
							for (int j = 0; j < expectations.size(); j++) {
								double expectation = (Double) expectations.get(j);
								double variance = (Double) variances.get(j);
								DataSet ds = (DataSet) dataSetList.get(j);

								allExpectations.add(expectation);
								allVariances.add(variance);
								allDataSets.add(ds);
								allFunctions.add(aFunction);
							}

							// Cleared so the next combination's statistics start empty.
							parentCombinationStatisticsList.clear();
						}
					}
				}

				// When every expectation is the same there is no sign change to bracket, so
				// nothing is searched.
				boolean constantExpectations = true;

				for (int i = 0; i < allExpectations.size() - 1; i++) {
					double expectationi1 = (Double) allExpectations.get(i);
					double expectationi2 = (Double) allExpectations.get(i + 1);

					if (!(expectationi1 == expectationi2)) {
						constantExpectations = false;
						break;
					}
				}
				if (!constantExpectations) {
					// Create minima detected array
					ArrayList minimaMapsExpectations = detectMinimaAndRoots(allExpectations, allVariances, allDataSets,
							allFunctions, "Expectations");

					// detectMinimaAndRoots returns the indices with roots first, then a map from
					// each such index to the roots per parent.
					List minima = (List) minimaMapsExpectations.get(0);
					HashMap hashMapForMinimaDetected = (HashMap) minimaMapsExpectations.get(1);

					for (int l = 0; l < minima.size(); l++) {
						int index = (Integer) minima.get(l);
						HashMap parentRootsMap = (HashMap) hashMapForMinimaDetected.get(index);

						DataSet ds = (DataSet) allDataSets.get(index);
						double expectationTest = (Double) allExpectations.get(index);
						List dataPoints = ds.getDataPoints();

						for (int j = 0; j < dataPoints.size(); j++) {
							DataPoint dp = (DataPoint) dataPoints.get(j);
							String dataPointId = dp.getLabel();
							for (int k = 0; k < parentNodes.size(); k++) {
								ExtendedNode parentNode = (ExtendedNode) parentNodes.get(k);
								ContinuousEN cnode = (ContinuousEN) parentNode;
								// A parent matches a data point when its connection id is
								// contained in the point's label, a substring test.
								if (dataPointId.contains(parentNode.getConnNodeId())) {
									// The root value for this parent is appended, and the list is
									// stored for this child, replacing any earlier list.
									cnode.expectationsMaxima.add(parentRootsMap.get(cnode));
									ContinuousEN fnode = (ContinuousEN) functionNode;
									cnode.childExpectationsMaximaMap.put(fnode, cnode.expectationsMaxima);
								}

							}

						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	public double getMinNodeEntropyTarget() {
		// Starts at positive infinity and keeps the smallest target over dynamically discretisable
		// continuous parents; with none, positive infinity is returned.
		double minNodeEntropyTarget = Double.POSITIVE_INFINITY;
		double nodeEntropyTarget = 0;
		NumericalEN numericalParent = null;

		try {
			List parents = ebn.getParentNodes(functionNode);
			for (int i = 0; i < parents.size(); i++) {
				ExtendedNode parent = (ExtendedNode) parents.get(i);
				if (parent instanceof NumericalEN) {
					numericalParent = (NumericalEN) parent;
					if (numericalParent instanceof ContinuousEN) {
						ContinuousEN enode = (ContinuousEN) numericalParent;
						if (enode.isDynamicallyDiscretisable()) {
							nodeEntropyTarget = enode.getEntropyConvergenceThreshold();
							// A threshold of -1 defers to the model's tolerance, so thresholds
							// 0.01 and -1 with a model tolerance of 0.001 give 0.001.
							if (enode.getEntropyConvergenceThreshold() == -1) {
								nodeEntropyTarget = model.getSimulationEntropyConvergenceTolerance();
							}
							if (nodeEntropyTarget < minNodeEntropyTarget) {
								minNodeEntropyTarget = nodeEntropyTarget;
							}
						}
					}
				}
			}

		} catch (Exception e) {
		}
		// A failure, such as a null model, returns the smallest target found so far.
		return minNodeEntropyTarget;
	}

	/**
	 * Chooses the number of samples to take from a parent state, then takes them.
	 * 
	 * @param aParentNode
	 * @param stateIndex
	 * @return sampleValues
	 */
	private Object tuneSamplingForComparatives(ExtendedNode aParentNode, int stateIndex) {

		// sampleValues stays null if anything below fails, and that null is what the caller adds
		// to the combination.
		Object sampleValues = null;
		// Default count, kept when no case below applies, for example when no continuous parent
		// lacks an observation.
		comparativeSampleValue = 4;

		// Only continuous parents without observations count; the count selects a row of the table
		// below.
		double numberOfNumericalParentsWithoutObservations = (double) getNumericalParentNodeCountWithoutObservationsNodeCount(
				functionNode);
		// A target at or below 0.001 changes most counts below.
		double minNodeEntropyTarget = getMinNodeEntropyTarget();

		try {
			// For integer-interval parents with a single unobserved continuous parent, the total
			// interval width is used, so states [0, 4] and [5, 9] give 10 samples; a width of 0
			// gives 10000 on the first iteration and 1000 later.
			if (aParentNode instanceof IntegerIntervalEN) {
				double largestIntergIntervalWidth = getSingleNumericalParentWithoutObservationsWidestInterval(
						functionNode);
				// The first iteration uses larger counts than later ones: two unobserved parents
				// give 50 rather than 25.
				if (IterationCounter == 0) {
					if (numberOfNumericalParentsWithoutObservations == 1) {
						if (largestIntergIntervalWidth > 0) {
							comparativeSampleValue = (int) largestIntergIntervalWidth;
						} else {
							comparativeSampleValue = 10000;
						}
					} else if (numberOfNumericalParentsWithoutObservations == 2) {
						comparativeSampleValue = 50;
						// On integer parents a fine target raises the count, so two unobserved
						// parents with target 0.0005 take 100.
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 100;
						}
					} else if (numberOfNumericalParentsWithoutObservations == 3) {
						comparativeSampleValue = 6;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 10;
						}
					} else if (numberOfNumericalParentsWithoutObservations > 3) {
						comparativeSampleValue = 2;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 4;
						}
					}
				} else {
					if (numberOfNumericalParentsWithoutObservations == 1) {
						if (largestIntergIntervalWidth > 0) {
							comparativeSampleValue = (int) largestIntergIntervalWidth;
						} else {
							comparativeSampleValue = 1000;
						}
					} else if (numberOfNumericalParentsWithoutObservations == 2) {
						comparativeSampleValue = 25;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 50;
						}
					} else if (numberOfNumericalParentsWithoutObservations == 3) {
						comparativeSampleValue = 2;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 4;
						}
					} else if (numberOfNumericalParentsWithoutObservations > 3) {
						comparativeSampleValue = 2;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 2;
						}
					}
				}
			} else {
				// For non-integer parents on the first iteration, two unobserved parents with a
				// fine target drop from 50 to 10, while three rise from 6 to 10.
				if (IterationCounter == 0) {
					if (numberOfNumericalParentsWithoutObservations == 1) {
						comparativeSampleValue = 100;
					} else if (numberOfNumericalParentsWithoutObservations == 2) {
						comparativeSampleValue = 50;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 10;
						}
					} else if (numberOfNumericalParentsWithoutObservations == 3) {
						comparativeSampleValue = 6;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 10;
						}
					} else if (numberOfNumericalParentsWithoutObservations > 3) {
						comparativeSampleValue = 2;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 4;
						}
					}
				} else {
					if (numberOfNumericalParentsWithoutObservations == 1) {
						comparativeSampleValue = 20;
					} else if (numberOfNumericalParentsWithoutObservations == 2) {
						comparativeSampleValue = 10;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 20;
						}
					} else if (numberOfNumericalParentsWithoutObservations == 3) {
						comparativeSampleValue = 2;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 4;
						}
					} else if (numberOfNumericalParentsWithoutObservations > 3) {
						comparativeSampleValue = 2;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 2;
						}
					}
				}
			}

			// Samples are drawn from the state with the chosen count.
			if (aParentNode instanceof IntegerIntervalEN) {
				sampleValues = ((IntegerIntervalEN) aParentNode).getSamplesForState(stateIndex, false,
						comparativeSampleValue);

			} else {
				sampleValues = ((ContinuousEN) aParentNode).getSamplesForState(stateIndex, false,
						comparativeSampleValue);

			}
		} catch (Exception e) {

		}
		return sampleValues;
	}

    // Determines the number of samples needed for the parent state combination k
    private void tuneSamplingForResolution(int k, List singleParentStateCombo, Function aFunction) {
        // Chooses a sample count for combination k from the spread of the expectations and
        // variances left by the preceding statistics pass, then stores it in
        // parentCombinationSampless.
        try {

            double minExpectation = 0.0;
            double maxExpectation = 0.0;
            double sumVariance = 0.0;
            double averageVariance = 0.0;

            HashMap hashMapStateRangesSampled = new HashMap<>();

            if ((aFunction.requiresSampling()) && (functionNode instanceof ContinuousEN)) {
                try {
                    // Both lists come from the statistics pass just run for combination k.
                    List expectations = (List) parentCombinationStatisticsList.get(0);
                    List variances = (List) parentCombinationStatisticsList.get(1);

                    // Starts from the first expectation; later values equal to negative infinity
                    // are skipped.
                    minExpectation = (double) expectations.get(0);
                    maxExpectation = (double) expectations.get(0);

                    for (int j = 1; j < expectations.size(); j++) {
                        if (!((double) expectations.get(j) <= Double.NEGATIVE_INFINITY)) {
                            if ((double) expectations.get(j) > maxExpectation) {
                                maxExpectation = (double) expectations.get(j);
                            }

                            if ((double) expectations.get(j) < minExpectation) {
                                minExpectation = (double) expectations.get(j);
                            }
                        }

                    }

                    for (int j = 1; j < variances.size(); j++) {
                        if (!((double) variances.get(j) <= Double.NEGATIVE_INFINITY)) {
                            sumVariance = (double) variances.get(j) + sumVariance;
                        }
                    }

                    averageVariance = sumVariance / variances.size();

                    // A zero average becomes 1.0, so later use never sees zero.
                    if (averageVariance == 0.0) {
                        averageVariance = 1.0;
                    }

                } catch (Exception e) {
                }
            }

            // The overall maximum and minimum expectation and the largest average variance are
            // kept across combinations.
            if (maxExpectation > maxExpectationForParentCombos) {
                maxExpectationForParentCombos = maxExpectation;
            }

            if (minExpectation < minExpectationForParentCombos) {
                minExpectationForParentCombos = minExpectation;
            }

            if (averageVariance > averageVarianceForParentCombos) {
                averageVarianceForParentCombos = averageVariance;
            }

            // Only sampled functions on continuous, non-ranked nodes get a tuned count; other
            // combinations add nothing to parentCombinationSampless.
            if ((aFunction.requiresSampling()) && ((functionNode instanceof ContinuousEN) && !(functionNode instanceof RankedEN))) {
                ContinuousEN node = (ContinuousEN) functionNode;

                // non-linear functions get more samples to explore the child distribution
                boolean nonLinearFunction = node.checkExpressionToDetectNonLinearFunction();

                // Stored on the node for its own use.
                node.averageVariance = averageVariance;

                // Replaced below once the sparseness is known.
                double maxSamples = 24.0;

                double numberOfDDParentsWithoutObservations = getDDParentWithoutObservationsNodeCount(node);

                double tunedSamplePoints = 2.0;
                List expectations = (List) parentCombinationStatisticsList.get(0);
                List variances = (List) parentCombinationStatisticsList.get(1);

                // Every child state starts at proportion 0.
                List states = node.getExtendedStates();

                for (int i = 0; i < states.size(); i++) {
                    ExtendedState es = ((ExtendedState) states.get(i));

                    double proportion = 0;

                    hashMapStateRangesSampled.put(es, proportion);
                }

                // For each finite expectation, the band of one standard deviation either side is
                // compared with every state, and each state keeps the largest fraction of its
                // width the band covers. With expectation 10 and variance 4 the band is [8, 12]:
                // state [0, 20] gets 4/20 = 0.2, state [11, 15] gets (12 - 11)/(15 - 11) = 0.25,
                // and state [9, 11] lies inside and gets 1.0.
                for (int j = 0; j < expectations.size(); j++) {
                    double expectation = (double) expectations.get(j);
                    double variance = (double) variances.get(j);

                    if (!(expectation <= Double.NEGATIVE_INFINITY) && !(expectation >= Double.POSITIVE_INFINITY)) {

                        double expectationPlusXsd = expectation + (1.0 * Math.sqrt(variance));
                        double expectationMinusXsd = expectation - (1.0 * Math.sqrt(variance));
                        for (int i = 0; i < states.size(); i++) {
                            ExtendedState es = ((ExtendedState) states.get(i));

                            double lower = MathsHelper.scaleInfinities(es.getRange()).getLowerBound();
                            double upper = MathsHelper.scaleInfinities(es.getRange()).getUpperBound();

                            // point states are skipped unless the node is integer valued
                            if ((node instanceof IntegerIntervalEN) || (lower != upper)) {

                                // state range lies entirely above the sd range
                                if ((lower > expectationPlusXsd) && (upper > expectationPlusXsd)) {
                                    hashMapStateRangesSampled.put(es, 0.0);
                                } else if ((lower < expectationMinusXsd) && (upper < expectationMinusXsd)) {
                                    // state range lies entirely below the sd range
                                    hashMapStateRangesSampled.put(es, 0.0);
                                } else if ((lower <= expectationMinusXsd) && (upper >= expectationPlusXsd)) {
                                    // proportion of the state range spanned by the sd range

                                    double proportion = ((expectationPlusXsd - expectationMinusXsd) / (upper - lower));
                                    double existingProportion = ((double) hashMapStateRangesSampled.get(es));

                                    proportion = Math.max(existingProportion, proportion);

                                    hashMapStateRangesSampled.put(es, proportion);
                                } else if ((lower > expectationMinusXsd) && (upper > expectationPlusXsd)) {

                                    // the top of the sd range overlaps the bottom of the state range

                                    double proportion = ((expectationPlusXsd - lower) / (upper - lower));
                                    double existingProportion = ((double) hashMapStateRangesSampled.get(es));
                                    proportion = Math.max(existingProportion, proportion);
                                    hashMapStateRangesSampled.put(es, proportion);

                                } else if ((lower < expectationMinusXsd) && (upper < expectationPlusXsd)) {
                                    // the bottom of the sd range overlaps the top of the state range

                                    double proportion = ((upper - expectationMinusXsd) / (upper - lower));
                                    double existingProportion = ((double) hashMapStateRangesSampled.get(es));
                                    proportion = Math.max(existingProportion, proportion);
                                    hashMapStateRangesSampled.put(es, proportion);

                                } else if ((lower > expectationMinusXsd) && (upper < expectationPlusXsd)) {
                                    // the state range lies entirely within the sd range

                                    hashMapStateRangesSampled.put(es, 1.0);
                                }

                            }
                        }
                    }

                }

                // Smallest non-zero proportion; if no state was covered it stays 1.0.
                double minNonZeroProportionEncountered = 1.0; // start with 1.0 as it is the maximum proportion

                for (int i = 0; i < states.size(); i++) {
                    ExtendedState es = ((ExtendedState) states.get(i));

                    if (hashMapStateRangesSampled.get(es) != null) {
                        Double proportion = (Double) hashMapStateRangesSampled.get(es);
                        if (proportion > 0.0) {
                            minNonZeroProportionEncountered = Math.min(minNonZeroProportionEncountered, proportion);

                        }
                    }

                }

                // log of min proportion gives us magnitude of sparseness

                double logMinNonZeroProportionEncountered = -Math.log10(minNonZeroProportionEncountered);

                // -log10 of the smallest proportion measures sparseness: 0.002 gives about 2.699,
                // so maxSamples is max(2, 2.699) + 2 = 4.699.
                maxSamples = (Math.max(2, logMinNonZeroProportionEncountered) + 2.0);

                // Back-propagated evidence picks from a table keyed on non-linearity, first
                // iteration and the number of unobserved dynamically discretisable parents; a
                // single such parent, a non-linear function, the first iteration and maxSamples
                // 4.699 give 4.699, stored below as 4.
                if (node.backPropagatedEvidence) {

                    if (nonLinearFunction) {
                        if (IterationCounter == 0) {
                            if (numberOfDDParentsWithoutObservations > 1) {
                                tunedSamplePoints = 7;
                            } else {
                                tunedSamplePoints = Math.max(4, maxSamples);
                            }

                        } else {
                            if (numberOfDDParentsWithoutObservations > 1) {
                                tunedSamplePoints = 5;
                            } else {
                                tunedSamplePoints = Math.max(4, maxSamples);
                            }
                        }
                    } else {

                        if (IterationCounter == 0) {
                            if (numberOfDDParentsWithoutObservations > 1) {
                                tunedSamplePoints = 4;
                            } else {
                                tunedSamplePoints = Math.max(2, maxSamples);
                            }
                        } else {
                            if (numberOfDDParentsWithoutObservations > 1) {
                                tunedSamplePoints = 2;
                            } else {
                                tunedSamplePoints = 4;
                            }
                        }
                    }

                } else {
                    // Without back-propagated evidence, several unobserved parents give 2; a
                    // single one gives 2 unless sparseness exceeds 2, when 20 is added, so 4.699
                    // becomes 24.699.
                    if (numberOfDDParentsWithoutObservations > 1) {
                        tunedSamplePoints = 2;
                    } else {
                        if (logMinNonZeroProportionEncountered > 2.0) {
                            tunedSamplePoints = (Math.max(4, maxSamples)) + 20.0;
                        } else {
                            tunedSamplePoints = 2;
                        }
                    }
                }

                // Guards against a NaN coming from the proportions.
                if (Double.isNaN(tunedSamplePoints)) {

                    tunedSamplePoints = 2.0;
                }

                // Truncated to an int and at least 2, so 24.699 becomes 24.
                int sampleSize = Math.max(2, (int) tunedSamplePoints);

                // If k is the last stored index its count is only raised, keeping the larger;
                // otherwise the count is appended, which places it at index k when combinations
                // are tuned in order from an empty list.
                if ((!parentCombinationSampless.isEmpty()) && (parentCombinationSampless.size() - 1 == k)) {
                    int currentSamplesForCombo = (int) parentCombinationSampless.get(k);
                    if (currentSamplesForCombo < sampleSize) {

                        parentCombinationSampless.set(k, sampleSize);
                    }
                } else {
                    // add the number of samples required for the state combination k
                    parentCombinationSampless.add(sampleSize);
                }

            }

            // Cleared so the next combination's statistics start from an empty list.
            parentCombinationStatisticsList.clear();

        } catch (
                Exception e
                )

        {
            // A failure is logged and no count is stored for k.
            e.printStackTrace(Logger.err());
        }

    }

    /**
     * Processing of single values
     */

    private int insertConstantsArithmeticUsingParentsAndGenerateValueCombinations(int k, List singleParentStateCombo,
                                                                                  Function aFunction, int countOfDiscretePointValues)
            throws NPTGeneratorException {
        // Number of point values inserted for this combination, added to the running total.
        int numberPoints = 0;

        boolean oneSampleFromAllContinuousParents = false;

        // Ranked nodes and other function kinds are left alone and add nothing to the total.
        if (!(functionNode instanceof RankedEN) &&
                (((aFunction instanceof Arithmetic)
                        || (aFunction.isCurrentFunctionTypeContinuous()))
                        || ((aFunction.isCurrentFunctionTypeDiscrete())))) {

            if ((aFunction.requiresSampling()) || (aFunction instanceof Arithmetic)) {

                try {
                    // Also records the minimum and maximum for k; the result tells whether every
                    // continuous parent gave a single sample or the minimum equals the maximum.
                    oneSampleFromAllContinuousParents = generateValueCombinationsAndCalculateStatistics(k, singleParentStateCombo, aFunction, false);
                } catch (Exception e) {
                    e.printStackTrace(Logger.err());
                }

            }

            // The child is cast to ContinuousEN here, outside any try block.
            ContinuousEN node = (ContinuousEN) functionNode;

            if (node.isDynamicallyDiscretisable()) {
                boolean discreteValue = false;
                try {
                    // An Arithmetic on a non-integer node whose parents give single points, or
                    // whose extremes are equal, inserts its minimum and maximum as point states
                    // and adds 2 to the count; a value of 5.0 inserts {5.0, 5.0}.
                    if ((aFunction instanceof Arithmetic) && (!(node instanceof IntegerIntervalEN)) && oneSampleFromAllContinuousParents) {
                        discreteValue = true;
                        double[] valuesToInsertForArithmeticConstants = new double[]{minValueForArithmeticFunctionIndex[k], maxValueForArithmeticFunctionIndex[k]};
                        node.insertStatesForValues(valuesToInsertForArithmeticConstants, discreteValue, true, true);
                        numberPoints = valuesToInsertForArithmeticConstants.length;
                    }
                } catch (Exception e) {

                }

            }
        }

        // Running total used by generateNPT for its warning above 100000 point values.
        return (countOfDiscretePointValues + numberPoints);
    }

    /**
     * Method to detect any minima in a function
     */

    private ArrayList detectMinimaAndRoots(List expectations, List variances, List dataSetList, List functions, String type) {

        // Works along the expectations and looks at the difference between each expectation
        // and the user entered answer; where that difference changes sign a root is bracketed.
        List indexForMinimaDetected = new ArrayList();
        // Indices whose bisection found a root; only these are returned.
        List indexForTrueMinimaDetected = new ArrayList();
        HashMap hashMapForMinimaDetected = new HashMap();
        ArrayList minimaMaps = new ArrayList();
        try {

            double userAnswer = 0;

            //get the userEnteredAnswer and compare relative size of expectation and answer
            Observation observation = scenario.getObservation(ebn.getId(), functionNode.getId());
            if (observation != null) {
                String userEneteredAnswer = observation.getUserEnteredAnswer();
                userAnswer = Double.valueOf(userEneteredAnswer);
            }
            double expectation;
            double ratio;

            // difference between each expectation and the user entered answer
            double[] differences = new double[expectations.size()];

            // Difference of each expectation from the answer, with infinite expectations scaled
            // first.
            for (int j = 0; j < expectations.size(); j++) {
                expectation = MathsHelper.scaleInfinities((double) expectations.get(j));

                if (type.contains("Expectations")) {
                    differences[j] = expectation - userAnswer;
                }

            }

            // Stops consecutive indices from reporting the same crossing twice.
            boolean lastIndexContainsRoot = false;
            //loop over values in expectations
            for (int j = 1; j < (differences.length - 1); j++) {
                expectation = MathsHelper.scaleInfinities((double) expectations.get(j));

                // When the answer is non-zero, only expectations within a factor of five of it are
                // examined: with answer 10, expectation 1 gives ratio 0.1 and is skipped.
                ratio = expectation / userAnswer;   // don't evaluate if ratio too small or too large
                if (j > 1 && j < differences.length - 1) {
                    if (userAnswer != 0) {

                        if ((ratio > 0.2) && (ratio < 5)) {
                            // A sign change between the neighbours brackets a root at j:
                            // differences -1, 0.5 and 2 around j satisfy the first test.
                            if ((differences[j - 1] <= 0 && differences[j + 1] >= 0) || (differences[j - 1] >= 0 && differences[j + 1] <= 0)) {
                                if (!lastIndexContainsRoot) {
                                    indexForMinimaDetected.add(j); // this gives index of the minimum (ie where abs(f(x-u)->0 )
                                    lastIndexContainsRoot = true;
                                }

                            } else {
                                lastIndexContainsRoot = false;
                            }
                        }
                    } else if ((differences[j - 1] <= 0 && differences[j + 1] >= 0) || (differences[j - 1] >= 0 && differences[j + 1] <= 0)) {
                        if (!lastIndexContainsRoot) {
                            indexForMinimaDetected.add(j); // this gives index of the minimum (ie where abs(f(x-u)->0 )
                            lastIndexContainsRoot = true;
                        }

                    } else {
                        lastIndexContainsRoot = false;
                    }

                }
            }
            double left;
            double middle;
            double right;

            DataSet dsRight = new DataSet();
            DataSet dsLeft = new DataSet();
            DataSet dsMid = new DataSet();
            // Defaults to the first function until a middle index is found.
            Function fMiddle = (Function) functions.get(0);
            HashMap parentRootsMap = new HashMap();
            int index = -1;
            int indexLast = -1;
            int indexNext = -1;
            // The three tests are equivalent, each holding exactly when index equals i, so every
            // detected index inside the range is bisected once with i as its centre.
            for (int i = 1; i < functions.size() - 1; i++) {
                for (int j = 0; j < indexForMinimaDetected.size(); j++) {

                    index = (int) indexForMinimaDetected.get(j);
                    indexLast = index - 1;
                    indexNext = index + 1;
                    if (index == i || (indexLast == i - 1) || (indexNext == i + 1)) {

                        left = 0;
                        middle = 0;
                        right = 0;

                        // The left, middle and right differences and data sets come from the
                        // neighbours of i.
                        if ((i - 1) == indexLast) {
                            Function fLast = (Function) functions.get(i - 1);
                            DataSet dsLast = (DataSet) dataSetList.get(i - 1);
                            fLast.calculateMean(dsLast);
                            left = differences[i - 1];

                            dsLeft = dsLast;
                        }
                        if (i == index) {
                            fMiddle = (Function) functions.get(i);
                            DataSet dsMiddle = (DataSet) dataSetList.get(i);
                            fMiddle.calculateMean(dsMiddle);
                            middle = differences[i];

                            dsMid = dsMiddle;
                        }
                        if ((i + 1) == indexNext) {

                            Function fNext = (Function) functions.get(i + 1);
                            DataSet dsNext = (DataSet) dataSetList.get(i + 1);
                            fNext.calculateMean(dsNext);
                            right = differences[i + 1];

                            dsRight = dsNext;
                        }

                        {
                            // The answer is the target value the bisection solves for.
                            double maxima = userAnswer;

                            List dataSetlist = determineBisectDirection(dsLeft, dsMid, dsRight, left, middle, right);
                            parentRootsMap = bisectMultipleParents(fMiddle, maxima, dataSetlist, type);

                            // A null result means no root, a false integer root or a failure; such
                            // indices are dropped.
                            if (parentRootsMap != null) {
                                hashMapForMinimaDetected.put(index, parentRootsMap);
                                indexForTrueMinimaDetected.add(index);
                            }
                        }

                    }

                } // close j

            } // close i
        } catch (Exception f) {
            f.printStackTrace(Logger.err());
        }

        minimaMaps.add(indexForTrueMinimaDetected);
        minimaMaps.add(hashMapForMinimaDetected);
        return minimaMaps;
    }

    // Picks the pair of data sets that brackets the sign change of the difference

    private List determineBisectDirection(DataSet dsLeft, DataSet dsMiddle, DataSet dsRight, double left, double middle, double right) {
        // Four tests run in order and later matches overwrite earlier ones; the first data set of
        // the pair is the side where the difference is negative. For left -1 and middle 2 the pair
        // is (left, middle); if right is also -3, the fourth test replaces it with (right,
        // middle). With no match both are new empty data sets.
        DataSet ds_a = new DataSet();
        DataSet ds_b = new DataSet();

        if (left < 0 && middle >= 0) {  //( :\ & |)
            ds_a = dsLeft;
            ds_b = dsMiddle;
        }
        if (right >= 0 && middle < 0) { //(| & //)
            ds_a = dsMiddle;
            ds_b = dsRight;
        }
        if (left >= 0 && middle < 0) { // (/ & |)
            ds_b = dsLeft;
            ds_a = dsMiddle;

        }
        if (right < 0 && middle >= 0) { // (| & \)
            ds_b = dsMiddle;
            ds_a = dsRight;

        }

        ArrayList dataSetlist = new ArrayList();
        dataSetlist.add(ds_a);
        dataSetlist.add(ds_b);
        return dataSetlist;

    }

    // Bisects the bounds of every parent to find the parent values where the function meets the user answer
    private HashMap bisectMultipleParents(Function f, double maxima, List dataSetlist, String type) {

        // Bisects each parent's value between its values in the two data sets until f's mean meets
        // the target or every interval is below 1e-7, returning the root value per parent; null
        // means no root, a false integer root or a failure.
        HashMap parentRootsMap = new HashMap();

        try {
            DataSet ds_a = (DataSet) dataSetlist.get(0);
            DataSet ds_b = (DataSet) dataSetlist.get(1);
            double a = 0.0;
            double b = 0.0;
            double c = 0.0;

            ExtendedNode parentNode;
            ContinuousEN cnode;
            ContinuousEN cpnode;
            ExtendedNode pNode;

            HashMap oldParentBoundsMap = new HashMap();
            HashMap newParentBoundsMap = new HashMap();
            HashMap currentToleranceParent = new HashMap();

            double currentTolerance = 0.0;

            // For each parent, a and b come from the data points whose labels contain its
            // connection id; a parent with no such point keeps the a and b of the previous parent.
            for (int k = 0; k < parentNodes.size(); k++) {
                double[] bounds = new double[2];
                parentNode = (ExtendedNode) parentNodes.get(k);
                cnode = (ContinuousEN) parentNode;

                List dataPoints = ds_a.getDataPoints();
                for (int l = 0; l < dataPoints.size(); l++) {
                    DataPoint dp = (DataPoint) dataPoints.get(l);
                    String dataPointId = dp.getLabel();
                    if (dataPointId.contains(parentNode.getConnNodeId())) {

                        a = dp.getValue();

                    }
                }
                dataPoints = ds_b.getDataPoints();
                for (int l = 0; l < dataPoints.size(); l++) {
                    DataPoint dp = (DataPoint) dataPoints.get(l);
                    String dataPointId = dp.getLabel();
                    if (dataPointId.contains(parentNode.getConnNodeId())) {

                        b = dp.getValue();

                    }
                }

                bounds[0] = a;
                bounds[1] = b;

                // The same bounds array goes into both maps.
                oldParentBoundsMap.put(cnode, bounds);
                newParentBoundsMap.put(cnode, bounds);
                currentTolerance = Double.POSITIVE_INFINITY;
                currentToleranceParent.put(cnode, currentTolerance);

            }

            // Up to 999 rounds, each bisecting every parent in turn.
            double tolerance = 1e-7;
            int nMax = 1000;
            double function_a = 0.0;
            double function_c = 0.0;

            double[] function_C = new double[parentNodes.size()];

            boolean nonLinearFunction = ((ContinuousEN) functionNode).checkExpressionToDetectNonLinearFunction();

            for (int n = 1; n < nMax; n++) {
                for (int k = 0; k < parentNodes.size(); k++) {
                    double[] bounds = new double[2];
                    parentNode = (ExtendedNode) parentNodes.get(k);
                    cnode = (ContinuousEN) parentNode;

                    bounds = (double[]) newParentBoundsMap.get(cnode);

                    oldParentBoundsMap.put(cnode, bounds);

                    a = bounds[0];
                    b = bounds[1];

                    // The midpoint is the parent's current root estimate; if the bounds have met,
                    // the root is that point, or NaN for a non-linear expression, which skips this
                    // parent.
                    c = (a + b) / 2.0;
                    if (a == b) {
                        // the bounds have collapsed onto a single point

                        if (nonLinearFunction) {
                            parentRootsMap.put(cnode, Double.NaN);
                            continue;
                        } else {
                            parentRootsMap.put(cnode, a);
                        }

                    } else {
                        parentRootsMap.put(cnode, c);
                    }

                    // reconstructDataSet writes the midpoint into ds_a and returns ds_a itself, so
                    // ds_a now carries the midpoint for this parent.
                    DataSet ds_c = reconstructDataSet(newParentBoundsMap, ds_a, cnode);

                    // f's mean at the midpoint minus the target is the value whose sign steers the
                    // bisection.
                    double expectation = f.calculateMean(ds_c);

                    if (type.contains("Expectations")) {
                        function_c = expectation - maxima;

                    }

                    function_C[k] = function_c;

                    // For non-linear expressions, the same value as for the previous parent marks
                    // this parent's root as NaN and skips it.
                    if (k > 0) {
                        if (function_c == function_C[k - 1]) {

                            if (nonLinearFunction) {
                                parentRootsMap.put(cnode, Double.NaN);
                                continue;

                            }

                        }
                    }

                    // Half the current interval is this parent's tolerance.
                    currentTolerance = ((b - a) / 2.0);

                    currentToleranceParent.put(cnode, currentTolerance);

                    // An exact hit returns at once, after checkFalseRootIntegers rounds and
                    // rechecks whenever any parent is an integer node.
                    if (function_c == 0.0) {

                        boolean falseRoot = false;
                        for (int l = 0; l < parentNodes.size(); l++) {

                            pNode = (ExtendedNode) parentNodes.get(l);
                            cpnode = (ContinuousEN) pNode;

                            if (cpnode instanceof IntegerIntervalEN) {

                                ArrayList mapAndRoot = checkFalseRootIntegers(ds_c, maxima, f, parentRootsMap);
                                falseRoot = (boolean) mapAndRoot.get(0);
                                parentRootsMap = (HashMap) mapAndRoot.get(1);
                            }
                            if (falseRoot) {

                                return null;

                            }
                        }

                        return parentRootsMap;
                    } else {

                        // Returns only when every parent's half-interval is below 1e-7.
                        int allTolerancesMet = 0;
                        for (int l = 0; l < parentNodes.size(); l++) {
                            pNode = (ExtendedNode) parentNodes.get(l);
                            cpnode = (ContinuousEN) pNode;
                            currentTolerance = Math.abs((double) currentToleranceParent.get(cpnode));
                            if (currentTolerance < tolerance) {
                                allTolerancesMet++;
                            }
                        }
                        if (allTolerancesMet == parentNodes.size()) {

                            boolean falseRoot = false;
                            for (int l = 0; l < parentNodes.size(); l++) {

                                pNode = (ExtendedNode) parentNodes.get(l);
                                cpnode = (ContinuousEN) pNode;

                                if (cpnode instanceof IntegerIntervalEN) {

                                    ArrayList mapAndRoot = checkFalseRootIntegers(ds_c, maxima, f, parentRootsMap);
                                    falseRoot = (boolean) mapAndRoot.get(0);
                                    parentRootsMap = (HashMap) mapAndRoot.get(1);
                                }
                                if (falseRoot) {

                                    return null;
                                }

                            }
                            return parentRootsMap;
                        } else {

                            // ds_a carries the midpoints written above. When both values are
                            // negative the lower end moves up to c, otherwise the upper end moves
                            // down: for [0, 4] with both negative at c = 2 the interval becomes
                            // [2, 4].
                            function_a = 0.0;
                            expectation = f.calculateMean(ds_a);
                            if (type.contains("Expectations")) {
                                function_a = expectation - maxima;
                            }

                            if ((function_c < 0) && (function_a < 0)) {
                                a = c;
                            } else {
                                b = c;
                            }

                            bounds[0] = a;
                            bounds[1] = b;

                            // A new array is stored, so the array held in oldParentBoundsMap keeps
                            // the earlier bounds.
                            newParentBoundsMap.put(cnode, bounds);

                        }
                    }
                }
            }

            // no root found within the iteration limit
            return null;
        } catch
                (Exception e) {
            // Any exception, including a cast failure on a non-continuous parent, gives null.
            return null;
        }
    }

	private DataSet reconstructDataSet(HashMap parentBoundsMap,
			DataSet dataSet, ContinuousEN cnode) {
		// set the data points of the given parent to the midpoint of its bounds

		DataSet reconstructed = new DataSet();
		// Only the given parent's data points change: bounds [2, 6] set them to 4. The data set
		// passed in is changed and returned, not a copy.
		for (int k = 0; k < parentNodes.size(); k++) {
			ExtendedNode parentNode = (ExtendedNode) parentNodes.get(k);
			ContinuousEN cpnode = (ContinuousEN) parentNode;
			if (cpnode == cnode) {
				double[] bounds = (double[]) parentBoundsMap.get(cnode);
				double lowerBound = bounds[0];
				double upperBound = bounds[1];

				List dataPoints = dataSet.getDataPoints();
				for (int l = 0; l < dataPoints.size(); l++) {
					// loop through datapoints
					DataPoint dp = (DataPoint) dataPoints.get(l);
					String dataPointId = dp.getLabel();
					if (dataPointId.contains(parentNode.getConnNodeId())) {
						double midpoint = (lowerBound + upperBound) / 2;
						dp.setValue(midpoint);
					}
				}
			}
		}

		reconstructed = dataSet;
		return reconstructed;
	}

	private ArrayList checkFalseRootIntegers(DataSet dataSet, double maxima,
			Function f, HashMap parentRootsMap) {

		// Rounds every parent's non-whole data point values, recording them in parentRootsMap,
		// then re-evaluates f; any difference from the target marks a false root.
		boolean falseRoot = false;
		ArrayList mapAndRoot = new ArrayList();

		try {

			for (int k = 0; k < parentNodes.size(); k++) {
				// check for false root in integers
				ExtendedNode parentNode = (ExtendedNode) parentNodes.get(k);

				List dataPoints = dataSet.getDataPoints();
				for (int l = 0; l < dataPoints.size(); l++) {
					// loop through datapoints
					DataPoint dp = (DataPoint) dataPoints.get(l);
					String dataPointId = dp.getLabel();
					if (dataPointId.contains(parentNode.getConnNodeId())) {
						double value1 = dp.getValue();
						double value2 = value1;

						// Only values with a fractional part are rounded, through roundDouble with
						// 0 digits.
						if (value1 % 1 != 0) { // is not whole number
							value2 = MathsHelper.roundDouble(value1, 0);
							dp.setValue(value2);
							parentRootsMap.put(parentNode, value2);
						}

					}
				}

			}

			// Any non-zero difference after rounding is a false root, so an integer root must hit
			// the target exactly.
			double function_c = f.calculateMean(dataSet) - maxima;
			if (function_c != 0) {
				falseRoot = true;
			}

			mapAndRoot.add(falseRoot);
			mapAndRoot.add(parentRootsMap);

		} catch (Exception e) {
		}
		// If an exception occurred, the list can be empty and the caller's get(0) fails, which
		// bisectMultipleParents turns into null.
		return mapAndRoot;

	}

	/**
	 * Evaluates the distribution statistics of each node function across parent values, returning
	 * a map from each ExtendedNodeFunction to a list of statistic rows of [Function, expectation,
	 * variance, lower bound, upper bound].
	 */
	private HashMap calculateStatisticsForNode() {
		// Rebuilt on every call from the current parents.
		discreteValueNodesAndStates.clear();
		literalValueNodesAndStates.clear();

		try {
			List parents = ebn.getParentNodes(functionNode);

			for (int i = 0; i < parents.size(); i++) { // loop through the
														// parents

				ExtendedNode parent = (ExtendedNode) parents.get(i);
				NumericalEN numericalParent = null;

				if (parent instanceof NumericalEN) { // discrete numeric node
					numericalParent = (NumericalEN) parent;

					double[] discreteValues = numericalParent
							.getDisceteValues();
					discreteValueNodesAndStates.put(parent, discreteValues);

				} else { // literal nodes

					String[] literalValues = parent.getExtendedStateShortNames();
					literalValueNodesAndStates.put(parent, literalValues);

				}
			}

			discreteValueStatesParents.clear();
			discreteValueStatesParents.addAll(discreteValueNodesAndStates
					.keySet());
			literalValueStatesParents.clear();
			literalValueStatesParents.addAll(literalValueNodesAndStates
					.keySet());
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}

		double valueParam1 = 0;
		double valueParam2 = 0;
		double valueParam3 = 0;
		double valueParam4 = 0;

		// Mode 1 uses the single current function and mode 2 the partitioned list; any other mode
		// leaves the list empty and an empty map is returned.
		int expressionType = functionNode.getFunctionMode();
		List functions = new ArrayList();

		switch (expressionType) {
		case 1:
			ExtendedNodeFunction enf1 = functionNode.getCurrentNodeFunction();
			functions.add(enf1);
			break;

		case 2:
			List extendedNodeFunctions = functionNode
					.getCurrentPartitionedModelNodeFunctions();
			for (int i = 0; i < extendedNodeFunctions.size(); i++) {
				ExtendedNodeFunction enf2 = (ExtendedNodeFunction) extendedNodeFunctions
						.get(i);

				functions.add(enf2);
			}

			break;
		}

		// One shared parser; variables added here stay on it unless removed in the finally block
		// below.
		ExpressionParser parser = ExpressionParser.getInstance();

		List parentNames = new ArrayList();
		for (int j = 0; j < parentNodes.size(); j++) {
			String altId = ((ExtendedNode) parentNodes.get(j)).getConnNodeId();
			parentNames.add(altId);
		}

		try {
			// Parent ids are declared as string variables so parameters naming them parse.
			parser.addStringVars(parentNames);
		} catch (JepException ex) {
			Logger.printThrowableIfDebug(ex);
		}

		HashMap functionsAndStatistics = new HashMap();
		for (int i = 0; i < functions.size(); i++) { // loop through functions
			List statistics = new ArrayList();
			ExtendedNodeFunction enf = (ExtendedNodeFunction) functions.get(i);

			List params = enf.getParameters();

			functionNode.getExpressionVariables().getVariables();
			try {
				parser.addVariableVars(functionNode.getExpressionVariables()
						.getVariables());
			} catch (Exception ex) {
				Logger.printThrowableIfDebug(ex);
			}

			String param1 = null;
			String param2 = null;
			String param3 = null;
			String param4 = null;

			// At most four parameters are read, and the fourth only when there are exactly four.
			if (params.size() >= 1) {
				param1 = (String) params.get(0);
			}
			if (params.size() >= 2) {
				param2 = (String) params.get(1);
			}
			if (params.size() >= 3) {
				param3 = (String) params.get(2);
			}
			if (params.size() == 4) {
				param4 = (String) params.get(3);
			}
			// True only when no parent is continuous or DiscreteRealEN: parents [labelled,
			// continuous] give false, as does any list with a continuous parent first.
			boolean allNonContinuousParents = false;

			for (int k = 0; k < parentNodes.size(); k++) {
				ExtendedNode parent = (ExtendedNode) parentNodes.get(k);
				if (parent instanceof ContinuousEN
						|| parent instanceof DiscreteRealEN) {
					allNonContinuousParents = false;
					break;
				}
				allNonContinuousParents = true;
			}

			// Constant path: each parameter is evaluated once, without parent values.
			if (parentNodes.size() == 0 || allNonContinuousParents) {

				// A failed parse leaves the previous value, which may belong to the previous
				// function, since these variables are declared outside the loop.
				if (params.size() >= 1) {
					try {
						parser.parse(param1);
						valueParam1 = parser.evaluateD();
						valueParam1 = MathsHelper.removeRoundingError(valueParam1); // removes
																					// rounding
																					// error
					} catch (Exception ex) {
						Logger.printThrowableIfDebug(ex);
					}
				}
				if (params.size() >= 2) {
					try {
						parser.parse(param2);
						valueParam2 = parser.evaluateD();
						valueParam2 = MathsHelper.removeRoundingError(valueParam2); // removes
																					// rounding
																					// error
					} catch (Exception ex) {
						Logger.printThrowableIfDebug(ex);
					}
				}
				if (params.size() >= 3) {
					try {
						parser.parse(param3);
						valueParam3 = parser.evaluateD();
						valueParam3 = MathsHelper.removeRoundingError(valueParam3); // removes
																					// rounding
																					// error
					} catch (Exception ex) {
						Logger.printThrowableIfDebug(ex);
					}
				}
				if (params.size() == 4) {
					try {
						parser.parse(param4);
						valueParam4 = parser.evaluateD();
						valueParam4 = MathsHelper.removeRoundingError(valueParam4); // removes
																					// rounding
																					// error
					} catch (Exception ex) {
						Logger.printThrowableIfDebug(ex);
					}
				}
				List arrayOfstatistics = new ArrayList();
				try {
					valueParam1 = MathsHelper.scaleInfinities(valueParam1);
					valueParam2 = MathsHelper.scaleInfinities(valueParam2);
					valueParam3 = MathsHelper.scaleInfinities(valueParam3);
					valueParam4 = MathsHelper.scaleInfinities(valueParam4);
				} catch (Exception e) {
					e.printStackTrace(Logger.err());
				}

				// This overload takes its Function from functions[i], so the i-th node function is
				// paired with the i-th row's function.
				statistics = calculateStatistics(i, valueParam1, valueParam2,
						valueParam3, valueParam4);

				arrayOfstatistics.add(statistics);

				// A one-row list keeps the same shape as the per-combination lists built below.
				functionsAndStatistics.put(enf, arrayOfstatistics); // list
																	// kept to
																	// maintain
																	// structure
																	// with
																	// continuous
																	// case
																	// below

			} else {
				// combination of parents for this function
				List parentsInvolved = new ArrayList(); // involves only the
														// discrete or
														// continuous parents
				List parentsWithLiteralsInvolved = new ArrayList();

				// A parent is involved when TextHelper.indexOfWholeWord finds its connection id in
				// any parameter; numeric and literal parents are collected separately, each once.
				for (int k = 0; k < parentNodes.size(); k++) { // see which
																// parents are
																// involved in
																// this
																// function.
																// Not all
																// parents may
																// be involved
					ExtendedNode parent = (ExtendedNode) parentNodes.get(k);

					for (int p = 0; p < params.size(); p++) {
						String paramx = null;
						if (p == 0) {
							paramx = param1;
						} else if (p == 1) {
							paramx = param2;
						} else if (p == 2) {
							paramx = param3;
						} else if (p == 3) {
							paramx = param4;
						}
						if (TextHelper.indexOfWholeWord(paramx,
								parent.getConnNodeId()) > -1) {

							if (discreteValueStatesParents.contains(parent)) {
								// parent involved in this function. only add
								// once
								if (!parentsInvolved.contains(parent)) {
									parentsInvolved.add(parent);
								}
							}
							if (literalValueStatesParents.contains(parent)) {
								// parent involved in this function. only add
								// once
								if (!parentsWithLiteralsInvolved
										.contains(parent)) {
									parentsWithLiteralsInvolved.add(parent);
								}
							}
						}
					}
				}

				// get the function
				Function f = convertExtendedNodeFunctionToFunction(enf);
				Boolean functionZeroBounded = f.isCurrentFunctionZeroBounded();

				List discreteStateListForInvolvedParents = new ArrayList();

				for (int j = 0; j < parentsInvolved.size(); j++) {
					// loop through parents involved in the function. For
					// continuous parents need to calculate states from bounds
					ExtendedNode parent = (ExtendedNode) parentsInvolved.get(j);
					// Numeric parents contribute values between their bounds; only continuous and
					// DiscreteRealEN parents add a list.
					if (parent instanceof NumericalEN) { // numerical node
						if (parent instanceof ContinuousEN) {
							ContinuousEN cParent = (ContinuousEN) parent;
							// get first iteration
							if (IterationCounter == 0
									&& (cParent.isConnectableInputNode() || !cParent
											.isDynamicallyDiscretisable())) {

								// On the first iteration, connectable input or
								// non-dynamically-discretised parents take bounds from their first
								// and last states; an infinite end is replaced by the other bound
								// of that state, so a first state of (-infinity, -5] gives a lower
								// bound of -5.
								Range firstStateRange = ((ExtendedState) cParent
										.getExtendedStates().get(0))
										.getRange();
								Range lastStateRange = ((ExtendedState) cParent
										.getExtendedStates().get(
												cParent.getExtendedStates()
														.size() - 1))
										.getRange();
								// don't want infinities as upper/lower bounds:
								if (firstStateRange.getLowerBound() != Double.NEGATIVE_INFINITY) {
									cParent.lowerBoundFromExpression = firstStateRange
											.getLowerBound();
								} else { // lower bound is -infinity
									cParent.lowerBoundFromExpression = firstStateRange
											.getUpperBound();
								}

								if (lastStateRange.getUpperBound() != Double.POSITIVE_INFINITY) {
									cParent.upperBoundFromExpression = lastStateRange
											.getUpperBound();
								} else { // upper bound is +infinity
									cParent.upperBoundFromExpression = lastStateRange
											.getLowerBound();
								}

							}
							// Dynamically discretised, non-integer parents also take state bounds
							// on the first iteration unless the child has back-propagated evidence
							// or the function is zero bounded; otherwise they keep bounds set
							// earlier.
							if (IterationCounter == 0
									&& cParent.isDynamicallyDiscretisable()
									&& (!(cParent instanceof IntegerIntervalEN))
									&& !functionNode.backPropagatedEvidence
									&& !functionZeroBounded) {

								Range firstStateRange = ((ExtendedState) cParent
										.getExtendedStates().get(0))
										.getRange();
								Range lastStateRange = ((ExtendedState) cParent
										.getExtendedStates().get(
												cParent.getExtendedStates()
														.size() - 1))
										.getRange();
								if (firstStateRange.getLowerBound() != Double.NEGATIVE_INFINITY) {
									cParent.lowerBoundFromExpression = firstStateRange
											.getLowerBound();
								} else { // lower bound is -infinity
									cParent.lowerBoundFromExpression = firstStateRange
											.getUpperBound();
								}

								if (lastStateRange.getUpperBound() != Double.POSITIVE_INFINITY) {
									cParent.upperBoundFromExpression = lastStateRange
											.getUpperBound();
								} else { // upper bound is +infinity
									cParent.upperBoundFromExpression = lastStateRange
											.getLowerBound();
								}

							}

							// An observed parent's bounds both become its answer, so only that
							// value is used; a missing observation or non-numeric answer leaves
							// the bounds unchanged.
							if (cParent.hasObservation) {
								// then upper and lower bound both become
								// userEnteredAnswer
								Observation observation = null;
								String userEneteredAnswer = null;
								double userAnswer = -1;
								try {
									observation = scenario.getObservation(
											ebn.getId(), cParent.getId());
									userEneteredAnswer = observation
											.getUserEnteredAnswer();
									userAnswer = Double
											.valueOf(userEneteredAnswer);
									cParent.lowerBoundFromExpression = userAnswer;
									cParent.upperBoundFromExpression = userAnswer;

								} catch (ObservationNotFoundException
										| NullPointerException
										| NumberFormatException e) {
									// ObservationNotFoundException or
									// NullPointerException if observation does
									// not exist - do nothing
									// NumberFormatException happens if
									// userEnteredAnswer is null - do nothing
								}
							}

							double lower = cParent.lowerBoundFromExpression;
							double upper = cParent.upperBoundFromExpression;

							// Values from lower to upper, spaced as in
							// generateValuesBetweenParentBounds.
							discreteStateListForInvolvedParents
									.add(generateValuesBetweenParentBounds(
											lower, upper, parent));

						} else {
							if (parent instanceof DiscreteRealEN) {

								ExtendedState firstState = (ExtendedState) parent
										.getExtendedStates().get(0);
								ExtendedState lastState = (ExtendedState) parent
										.getExtendedStates().get(
												parent.getExtendedStates()
														.size() - 1);
								// For DiscreteRealEN the bounds come from the first and last
								// states' numerical values, though the values generated are every
								// state's value.
								double lower = firstState.getNumericalValue();
								double upper = lastState.getNumericalValue();
								discreteStateListForInvolvedParents
										.add(generateValuesBetweenParentBounds(
												lower, upper, parent));
							}
						}

					}
				}

				List literalStateListForInvolvedParents = new ArrayList();
				for (int j = 0; j < parentsWithLiteralsInvolved.size(); j++) {
					// loop through literal parents involved in the function.
					ExtendedNode parent = (ExtendedNode) parentsWithLiteralsInvolved
							.get(j);

					String[] literalValues = (String[]) literalValueNodesAndStates
							.get(parent);
					literalStateListForInvolvedParents.add(literalValues);

				}

				// keep this, needed to know how many rows to allocate in the
				// resultsFromExpression array
				List parentStateCombinations = GenericHelper
						.createCombinationsList(discreteStateListForInvolvedParents);
				List literalParentStateCombinations = GenericHelper
						.createStringsCombinationsList(literalStateListForInvolvedParents);

				// With no literal parents the literal loop runs once without binding any literal.
				boolean ignoreLiteralParents = parentsWithLiteralsInvolved
						.size() == 0;

				int literalParentStateCombinationCount = ignoreLiteralParents ? 1
						: literalParentStateCombinations.size();

				// One slot per numeric combination for each of the four parameters; unused
				// parameters stay 0.
				double[] Param1resultsFromExpression = new double[parentStateCombinations
						.size()];
				double[] Param2resultsFromExpression = new double[parentStateCombinations
						.size()];
				double[] Param3resultsFromExpression = new double[parentStateCombinations
						.size()];
				double[] Param4resultsFromExpression = new double[parentStateCombinations
						.size()];

				for (int p = 0; p < params.size(); p++) { // for each parameter
															// of the function
					String paramx = null;

					if (p == 0) {
						paramx = param1;
					} else if (p == 1) {
						paramx = param2;
					} else if (p == 2) {
						paramx = param3;
					} else if (p == 3) {
						paramx = param4;
					}
					// Results are indexed by j only, so each literal combination writes into the
					// same slots and the last one evaluated remains.
					for (int lIndex = 0; lIndex < literalParentStateCombinationCount; lIndex++) {

						if (!ignoreLiteralParents) {
							String[] literalCombinations = (String[]) literalParentStateCombinations
									.get(lIndex);

							for (int lCombIndex = 0; lCombIndex < literalCombinations.length; lCombIndex++) {
								ExtendedNode parentInvolved = (ExtendedNode) parentsWithLiteralsInvolved
										.get(lCombIndex);

								String altId = parentInvolved.getConnNodeId();
								try {
									// Binds the literal value for this combination; an error is
									// ignored.
									parser.addVariable(altId,
											literalCombinations[lCombIndex]);
								} catch (Exception e) {
									// don't worry, literal already defined
								}
							}
						}

						for (int j = 0; j < parentStateCombinations.size(); j++) { // for
																					// each
																					// combination
																					// of
																					// states
																					// of
																					// involved
																					// parents

							double[] singleCombination = (double[]) parentStateCombinations
									.get(j);

							try {
								// Re-added before every evaluation because the finally block
								// removes them after each one.
								parser.addVariableVars(functionNode
										.getExpressionVariables()
										.getVariables());
							} catch (Exception ex) {
								Logger.printThrowableIfDebug(ex);
							}

							// Binds each involved parent's value for this combination, in
							// parentsInvolved order.
							for (int k = 0; k < singleCombination.length; k++) {
								// add the constants - parent values
								ExtendedNode parentInvolved = (ExtendedNode) parentsInvolved
										.get(k);

								String altId = parentInvolved.getConnNodeId();
								try {
									parser.addVariable(altId,
											singleCombination[k]);
								} catch (Exception e) {
									// don't worry, already defined
								}
							}
							try {
								// now parse the parameter

								parser.parse(paramx);

								double value = 0;
								try {
									Object v = parser.evaluate();

									// A Complex result keeps only the first unsigned number in its
									// text, as matched by pattern_double_in_complex; with no match
									// the value stays 0.
									if (v instanceof Complex) {
										// complex numbers are not wanted,
										// take the first number found in
										// its string form
										String v_string = v + ""; // drop it back
																	// to a string

										Matcher matcher = pattern_double_in_complex
												.matcher(v_string);
										if (matcher.find()) {
											String double_str = matcher.group();
											value = Double
													.parseDouble(double_str);
										}
									} else {
										// double
										value = (Double) v;
									}
								} catch (JepException e) {

									// A parse failure is shown to the user and rethrown as a
									// propagation error, which the handler below passes on.
									String message = "There is a problem with this expression "
											+ paramx
											+ " in node "
											+ functionNode.getName()
													.getShortDescription()
											+ " .\nThis may be caused by a value generated by a parent node, for example such that the expression generates a complex number.";

									JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
									jOptionHandler
											.showMessageDialog(
													Logger.getTopLevelComponent(),
													message,
													"Problem with Expression",
													JOptionPane.ERROR_MESSAGE);
									throw new DynDiscPropagationRTError(
											"Propagation error occured: "
													+ e.getMessage());

								}

								// Applied twice in a row.
								value = MathsHelper.removeRoundingError(value);
								value = MathsHelper.removeRoundingError(value); // remove
																				// rounding
																				// errors
																				// a
																				// second
																				// time

								if (p == 0) {
									Param1resultsFromExpression[j] = value;
								} else if (p == 1) {
									Param2resultsFromExpression[j] = value;
								} else if (p == 2) {
									Param3resultsFromExpression[j] = value;
								} else if (p == 3) {
									Param4resultsFromExpression[j] = value;
								}

							} catch (DynDiscPropagationRTError e) {
								throw e;
							} catch (Exception ex) {
								Logger.printThrowableIfDebug(ex);
							} finally { // clear the parser variables after
										// each evaluation
								parser.removeStringVars(parentNames);
								parser.removeVariableVars(functionNode
										.getExpressionVariables()
										.getVariables());
							}
						}
					}
				}

				List arrayOfstatistics = new ArrayList();

				// One statistics row per numeric combination, from the four parameter values of
				// that combination.
				for (int j = 0; j < parentStateCombinations.size(); j++) { // for
																			// each
																			// combination
																			// of
																			// discrete
																			// or
																			// continuous
																			// parent
																			// states
					try {
						valueParam1 = MathsHelper
								.scaleInfinities(Param1resultsFromExpression[j]);
						valueParam2 = MathsHelper
								.scaleInfinities(Param2resultsFromExpression[j]);
						valueParam3 = MathsHelper
								.scaleInfinities(Param3resultsFromExpression[j]);
						valueParam4 = MathsHelper
								.scaleInfinities(Param4resultsFromExpression[j]);
					} catch (Exception e) {
						e.printStackTrace(Logger.err());
					}
					convertExtendedNodeFunctionToFunction(enf);

					// This overload converts enf afresh on every call.
					statistics = calculateStatistics(enf, valueParam1,
							valueParam2, valueParam3, valueParam4);
					arrayOfstatistics.add(statistics);

					functionsAndStatistics.put(enf, arrayOfstatistics);

				}
			}
		}
		return functionsAndStatistics;
	}


	/**
	 * Returns candidate values for a parent: for continuous parents the bounds, zero when the
	 * bounds straddle it and the expression is non-linear, and equally spaced interior points; for
	 * DiscreteRealEN parents every state's value.
	 */
	private double[] generateValuesBetweenParentBounds(double lower, double upper, ExtendedNode parent) {
		int initialSubIntervals = 10;
		boolean nonLinearFunction = false;

		double discreteValues[] = new double[1];

		//first scale up any infinite bounds to get a more manageable number for maths & distribution calculations
		if (Double.isInfinite(lower)) {
			lower = MathsHelper.scaleInfinities(lower);
		}

		if (Double.isInfinite(upper)) {
			upper = MathsHelper.scaleInfinities(upper);
		}

		if (parent instanceof ContinuousEN) {//parent is continuous
			nonLinearFunction = ((ContinuousEN) functionNode).checkExpressionToDetectNonLinearFunction();
			// Non-linear expressions with back-propagated evidence use 100 steps instead of 10 for
			// non-ranked parents; functionNode must be a ContinuousEN here.
			if (nonLinearFunction && functionNode.backPropagatedEvidence && !(parent instanceof RankedEN)) {
				initialSubIntervals = 100;
			}
			double value = lower;
			double increment = (upper - lower) / initialSubIntervals;
			// Integer parents step by at least 1: bounds 0 and 5 give 0, 5, 1, 2, 3, 4, while a
			// plain continuous parent gives 0, 5 and 0.5 to 4.5 in steps of 0.5.
			if (increment < 1 && parent instanceof IntegerIntervalEN) {
				increment = 1;
			}
			List values = new ArrayList();
			values.add(new Double(lower));
			values.add(new Double(upper));

			//for non-linear functions also add a point at zero when the range spans it
			if (lower < 0 && upper > 0 && ((ContinuousEN) functionNode).checkExpressionToDetectNonLinearFunction()) {
				values.add(new Double(0.0));
			}

			// Compares at 16 decimals to limit drift from repeated addition; only values strictly
			// between the bounds are added, since the bounds are already in the list.
			while (MathsHelper.roundDouble(value, 16) < MathsHelper.roundDouble(upper, 16)) {
				value += increment;
				if (value < upper && value > lower) {
					values.add(new Double(value));
				}
			}

			discreteValues = new double[values.size()];
			for (int y = 0; y < values.size(); y++) {
				double value2 = ((Double)(values.get(y))).doubleValue();
				discreteValues[y] = value2;
			}

		}

		if (parent instanceof DiscreteRealEN) {//parent is DiscreteReal


			// A state whose text is not a number throws a NumberFormatException.
			discreteValues = new double[parent.getExtendedStates().size()];
			for (int y=0; y<parent.getExtendedStates().size(); y++) {
				ExtendedState estate = ((ExtendedState)parent.getExtendedStates().get(y));
				Double value = new Double(estate.toString()).doubleValue();
				discreteValues[y] = value;
			}
		}

		return discreteValues;
	}

	 /** Converts an ExtendedNodeFunction into a Function object.
     */
    private Function convertExtendedNodeFunctionToFunction(ExtendedNodeFunction enf) {

        // Copies the parameters into a String array for the Function constructors.
        try {
            List paramsList = enf.getParameters();
            String[] stringlist = new String[paramsList.size()];
            for (int i = 0; i < paramsList.size(); i++) {
            	String param =(String)paramsList.get(i);
                stringlist[i] = param;
            }


            List parents = ebn.getParentNodes(functionNode);
            String functionType  = enf.getName();
            // Arithmetic is the default, so an unmatched name yields an Arithmetic function.
            Function f = new Arithmetic(functionNode, parents, stringlist);

            // Names are matched exactly, including spaces, as in "Log Normal" and "Chi Squared".
            if(functionType.equals("Arithmetic")){


            	return f;
			}else if  (functionType.equals("Log Normal")){
				f = new LogNormal(functionNode, parents, stringlist);
				return f;
			}else if (functionType.equals("TNormal")){
				f= new TNormal(functionNode, parents, stringlist);
				return f;
			}else if (functionType.equals("Normal")){
				f = new Normal(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("BetaPert")){
				f = new BetaPert(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Beta")){
				f = new Beta(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Negative Binomial")){
				f = new NegativeBinomial(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Binomial")){
				f = new Binomial(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Chi Squared")){
				f = new ChiSquared(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Exponential")){
				f = new Exponential(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Extreme Value")){
				f = new ExtremeValue(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Gamma")){
				f = new Gamma(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Geometric")){
				f = new Geometric(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Hypergeometric")){
				// Hypergeometric goes on to the final return, which gives the same result.
				f =  new Hypergeometric(functionNode, parents, stringlist);
			}
			else if (functionType.equals("Logistic")) {
				f = new Logistic(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Poisson")){
				f = new Poisson(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Student")){
				f = new Student(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Triangle")){
				f = new Triangle(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Uniform")){
				f = new Uniform(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Weibull")){
				f = new Weibull(functionNode, parents, stringlist);
				return f;
			}

            return f;

        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }

        // null is returned only after an exception.
        return null;
    }

    /** Calculates the summary statistics for a function and a set of parameter values.
     *
     * @param i index of the function in functions
     * @return A List containing, respectively: the Function object, Expectation, Variance, Lower Bound, Upper Bound
     */
	private List calculateStatistics(int i, double valueParam1, double valueParam2,
            double valueParam3, double valueParam4) {
        // Expectation and variance come from the function's own formulas on the parameter array;
        // bounds are set only for Uniform, Beta, BetaPert, Binomial, Hypergeometric, TNormal and
        // Triangle and stay 0 otherwise. Uniform(2, 8) gives bounds 2 and 8, and Binomial gives 0
        // and its first parameter.
        double Expectation = 0.0;
        double Variance = 0.0;
        double LowerBound = 0.0;
        double UpperBound = 0.0;
        List statistics = new ArrayList();

        try {
        	Function f = functions[i];

            // Each branch passes only as many parameters as the type uses: one, two, three or
            // four.
            if (f instanceof Normal) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Arithmetic) {
            	double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Uniform) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam1;
                UpperBound = valueParam2;
            } else if (f instanceof Beta) {
                double[] parameterSet = new double[4];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                parameterSet[3] = valueParam4;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam3;
                UpperBound = valueParam4;
            } else if (f instanceof BetaPert) {
                double[] parameterSet = new double[4];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                parameterSet[3] = valueParam4;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam3;
                UpperBound = valueParam4;
            } else if (f instanceof Binomial) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = 0;
                UpperBound = valueParam1;
            } else if (f instanceof ChiSquared) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Exponential) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Gamma) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Geometric) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof ExtremeValue) {
                double[] parameterSet = new double[3];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Hypergeometric) {
                double[] parameterSet = new double[3];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = 0;
                UpperBound = valueParam3;
            } else if (f instanceof LogNormal) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Logistic) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof NegativeBinomial) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            }  else if (f instanceof Poisson) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof TNormal) {
                double[] parameterSet = new double[4];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                parameterSet[3] = valueParam4;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam3;
                UpperBound = valueParam4;
            } else if (f instanceof Student) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Triangle) {
                double[] parameterSet = new double[3];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam1;
                UpperBound = valueParam2;
            } else if (f instanceof Weibull) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            }

        // On an exception the list may be empty or partial.
        statistics.add(f);
        statistics.add(new Double(Expectation));
        statistics.add(new Double(Variance));
        statistics.add(new Double(LowerBound));
        statistics.add(new Double(UpperBound));
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
        return statistics;}

    /** Same as the other calculateStatistics but from an ExtendedNodeFunction instead of an index.
     *
     * @param enf ExtendedNodeFunction
     */
	private List calculateStatistics(ExtendedNodeFunction enf, double valueParam1, double valueParam2,
            double valueParam3, double valueParam4) {
        // Same rules as the index-based overload, but the Function comes from enf.
        double Expectation = 0.0;
        double Variance = 0.0;
        double LowerBound = 0.0;
        double UpperBound = 0.0;
        List statistics = new ArrayList();

        try {
        	Function f = convertExtendedNodeFunctionToFunction(enf);
            if (f instanceof Normal) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Arithmetic) {
            	double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Uniform) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam1;
                UpperBound = valueParam2;
            } else if (f instanceof Beta) {
                double[] parameterSet = new double[4];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                parameterSet[3] = valueParam4;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam3;
                UpperBound = valueParam4;
            } else if (f instanceof BetaPert) {
                double[] parameterSet = new double[4];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                parameterSet[3] = valueParam4;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam3;
                UpperBound = valueParam4;
            } else if (f instanceof Binomial) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = 0;
                UpperBound = valueParam1;
            } else if (f instanceof ChiSquared) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Exponential) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Gamma) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Geometric) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof ExtremeValue) {
                double[] parameterSet = new double[3];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Hypergeometric) {
                double[] parameterSet = new double[3];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = 0;
                UpperBound = valueParam3;
            } else if (f instanceof LogNormal) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Logistic) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof NegativeBinomial) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            }  else if (f instanceof Poisson) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof TNormal) {
                double[] parameterSet = new double[4];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                parameterSet[3] = valueParam4;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam3;
                UpperBound = valueParam4;
            } else if (f instanceof Student) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Triangle) {
                double[] parameterSet = new double[3];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam1;
                UpperBound = valueParam2;
            } else if (f instanceof Weibull) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            }

        statistics.add(f);
        statistics.add(new Double(Expectation));
        statistics.add(new Double(Variance));
        statistics.add(new Double(LowerBound));
        statistics.add(new Double(UpperBound));
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
        return statistics;
    }

   /**
    * Number of standard deviations used to widen the range around the expectations; later rules
    * override earlier ones.
    */
   private int getStandardDeviations(ContinuousEN node, Function f){
	boolean backPropagatedEvidence      = (node.backPropagatedEvidence);
    boolean longTail         	        = (f.isCurrentFunctionTypeLongTail());
    boolean extremeTail         	    = (f.isCurrentFunctionTypeExtremeTail());
    boolean zeroBounded             	= (f.isCurrentFunctionZeroBounded());
    boolean isDiscrete              	= (f.isCurrentFunctionTypeDiscrete());
    double nodeEntropyTarget= node.getEntropyConvergenceThreshold();
    // A threshold of -1 defers to the model, and without a model 0.001 is used.
    if (node.getEntropyConvergenceThreshold() == -1) {
        try {
        	nodeEntropyTarget   = model.getSimulationEntropyConvergenceTolerance();
        } catch (NullPointerException e) { //in case there is no model available
        	nodeEntropyTarget =  0.001;
        }
    }

    int numberofStandardDeviations =0;
    int numberNumericalParents = getNumericalParentNodeCount(functionNode);
    // Back-propagated evidence, or at most one numerical parent, gives 6; several numerical
    // parents give 4.
    if (backPropagatedEvidence) {numberofStandardDeviations = 6;}
    else if (numberNumericalParents>1){numberofStandardDeviations = 4;}
    else {numberofStandardDeviations = 6;}
    // Long tails give 8, extreme tails 20, zero-bounded discrete functions 10, or 20 when the
    // target is at most 0.1: a long-tailed zero-bounded discrete function with target 0.5 ends at
    // 10.
    if (longTail) numberofStandardDeviations = 8;
    if(extremeTail) numberofStandardDeviations = 20;
    if (zeroBounded && isDiscrete) {numberofStandardDeviations = 10;}
    if (nodeEntropyTarget <=0.1 && zeroBounded && isDiscrete) {numberofStandardDeviations = 20;}
	return numberofStandardDeviations;
    }

	private void createSmallLogStates(final ContinuousEN node, final double LowerBound, final double UpperBound)
		{
		// Acts only on the first iteration with back-propagated evidence: bounds [0, 1] on a node
		// whose states run from 0 to at most 10 get small log states, any other bounds log states
		// over the bounds.
		final boolean backPropagatedEvidence = node.backPropagatedEvidence; // if we have back propagated evidence to a
																	// continuous node we need more refined
																	// states
		try
			{
			if (IterationCounter == 0 && backPropagatedEvidence)
				{ // create log node states appropriate for the values
				if (LowerBound == 0.0 && UpperBound == 1.0 && node.getFirstBound() == 0.0 && node.getLastBound() <= 10.0)
					{
					node.createSmallLogStates(true);
					} else
					{
					node.createLogStates(LowerBound, UpperBound, true);
					}
				}
			} catch (final Exception e)
			{
			// we are not worried here
			}
		}

	/**
	 * Number of equal intervals between a distribution's bounds at which states are inserted.
	 */
	private int getNumberOfSubIntervals(final ContinuousEN node)
		{
		final boolean backPropagatedEvidence = node.backPropagatedEvidence; // if we have back propagated evidence to a
																	// continuous node we need more refined
																	// states
		int initialSubIntervals = 5;
		double nodeEntropyTarget = node.getEntropyConvergenceThreshold();
		if (node.getEntropyConvergenceThreshold() == -1.0)
			{
			try
				{
				nodeEntropyTarget = model.getSimulationEntropyConvergenceTolerance();
				} catch (final NullPointerException e)
				{
				nodeEntropyTarget = 0.001;
				}
			}
		// With back-propagated evidence or deceleration only one interval is used.
		if (!backPropagatedEvidence && !((ContinuousEN) functionNode).getdecelerate())
			{
			// Finer targets give more intervals: at most 0.00001 gives 30, 0.0001 gives 20, 0.001
			// gives 10, otherwise 5.
			if (nodeEntropyTarget <= 0.00001)
				{
				initialSubIntervals = 30;
				} else if (nodeEntropyTarget <= 0.0001)
				{
				initialSubIntervals = 20;
				} else if (nodeEntropyTarget <= 0.001)
				{
				initialSubIntervals = 10;
				}
			// Integer nodes always start at 30.
			if (node instanceof IntegerIntervalEN)
				{
				initialSubIntervals = 30;
				}
			// reduce the number of sub-intervals when the node has many partitioned functions
			final List extendedNodeFunctions = this.functionNode.getCurrentPartitionedModelNodeFunctions();
			// Many partitioned functions divide the count, with a floor of 3: target 0.001 and 12
			// functions give 10 / 5 = 2, raised to 3; an integer node with 25 functions gives 30 /
			// 10 = 3.
			if (extendedNodeFunctions.size() > 20)
				{
				initialSubIntervals = Math.abs(initialSubIntervals / 10);
			} else if (extendedNodeFunctions.size() > 10)
				{
				initialSubIntervals = Math.abs(initialSubIntervals / 5);
			} else if (extendedNodeFunctions.size() > 5)
				{
				initialSubIntervals = Math.abs(initialSubIntervals / 2);
				}
			if (initialSubIntervals < 3)
				{
				initialSubIntervals = 3;
				}
			} else
			{
			initialSubIntervals = 1;
			}
		return initialSubIntervals;
		}

	/**
	 * Inserts states at a distribution's expectation, bounds and equally spaced points between
	 * them, then log states over the bounds.
	 */
	private void generateSubRegionsForDistributionFunctions(final ContinuousEN node, final double lower,
																		final double upper, final double Expectation)
		{
		// Nodes with back-propagated evidence are left unchanged.
		if (node.backPropagatedEvidence) return;
		final List values = new ArrayList();
		final int initialSubIntervals = getNumberOfSubIntervals(node);
		double value = lower;
		// For lower 0, upper 10 and 5 intervals the step is 2, giving 2, 4, 6 and 8 besides the
		// expectation and bounds; integer nodes round each point and step by at least 1.
		double increment = (upper - lower) / initialSubIntervals;
		if (increment < 1.0 && node instanceof IntegerIntervalEN)
			{
			increment = 1;
			}
		values.add(Expectation);
		values.add(lower);
		values.add(upper);
		while (value < upper)
			{
			value += increment;
			if (node instanceof IntegerIntervalEN)
				{
				value = Math.round(value);
				}
			if (value < upper && value > lower)
				{
				values.add(value);
				}
			}
		final double[] doubleValues = new double[values.size()];
		final double[] maxMinValues = new double[2];
		double max = Double.NEGATIVE_INFINITY;
		double min = Double.POSITIVE_INFINITY;
		for (int l = 0; l < values.size(); l++)
			{
			doubleValues[l] = (Double) values.get(l);
			if (doubleValues[l] > max)
				{
				max = doubleValues[l];
				}
			if (doubleValues[l] < min)
				{
				min = doubleValues[l];
				}
			}
		// The first iteration inserts every point and later iterations only the smallest and
		// largest; a decelerating node inserts none.
		if (IterationCounter == 0 && !((ContinuousEN) functionNode).getdecelerate())
			{
			try
				{
				node.insertStatesForValues(doubleValues, false, true, true);
				} catch (final Exception e)
				{
				// ignored
				}
			} else if (!((ContinuousEN) functionNode).getdecelerate())
			{
			maxMinValues[0] = min;
			maxMinValues[1] = max;
			try
				{
				node.insertStatesForValues(maxMinValues, false, true, true);
				} catch (final Exception e)
				{
				// ignored
				}
			}
		if (lower < 1.0 && upper > 100.0)
			{
			createSmallLogStates(node, lower, upper);
			}
		try
			{
			node.createLogStates(lower, upper, true);
			} catch (final Exception e)
			{
			// ignored
			}
		}

	/**
	 * Acts only on the first iteration: a bounded function inserts states at its bounds, with
	 * small log states first for [0, 1] on non-integer nodes; an Arithmetic with finite
	 * expectations inserts states at the least and greatest expectation.
	 */
	private void addBoundsforBoundedfunction(final ContinuousEN node, final double LowerBound,
																		final double UpperBound, final Function f, final double minExpectation,
																		final double maxExpectation)
		{
		try
			{
			final boolean boundedFunction = f.isCurrentFunctionBounded();
			if (IterationCounter == 0)
				{
				// create states at the bounds if the function is bounded
				if (boundedFunction && !((ContinuousEN) functionNode).getdecelerate())
					{
					if (LowerBound == 0.0 && UpperBound == 1.0 && !(node instanceof IntegerIntervalEN))
						{
						node.createSmallLogStates(true);
						final double[] values3 = { LowerBound, UpperBound };
						node.insertStatesForValues(values3, false, true, true);
						} else
						{
						final double[] values3 = { LowerBound, UpperBound };
						node.insertStatesForValues(values3, false, true, true);
						}
					} else if (f.getDisplayName().equals("Arithmetic") && !Double.isNaN(minExpectation)
								&& !Double.isNaN(maxExpectation) && !Double.isInfinite(minExpectation)
								&& !Double.isInfinite(maxExpectation)
								&& minExpectation != Double.NEGATIVE_INFINITY
								&& maxExpectation != Double.POSITIVE_INFINITY)
					{
					final double[] values3 = { minExpectation, maxExpectation };
					node.insertStatesForValues(values3, false, true, true);
					}
				}
			} catch (final Exception e)
			{
			// ignored
			}
		}

	/**
	 * Inserts states for an Arithmetic function at the extremes of its values, adds log states
	 * across them, and records them as the node's expression bounds.
	 */
	private void generateSubRegionsForArithmeticFunctions(final ContinuousEN node, final List expectations)
		{
		final List values = new ArrayList();
		Boolean discreteRealNodeAsParent = false;
		try
			{
			// need to check if the functionNode has a DiscreteRealEN as parent node
			@SuppressWarnings("unchecked")
			final List<ExtendedNode> pnodes = (List<ExtendedNode>) ebn.getParentNodes(functionNode);
			for (int k = 1; k < pnodes.size(); k++)
				{
				final ExtendedNode pnode = pnodes.get(k);
				if (pnode instanceof DiscreteRealEN)
					{
					discreteRealNodeAsParent = true;
					break;
					}
				}
			} catch (final Exception e)
			{
			// we are not worried here
			}
		if (discreteRealNodeAsParent)
			{
			// With a DiscreteRealEN parent, the per-combination minima and maxima recorded by the
			// statistics pass are used.
			for (int k = 1; k < parentStateConfigurations.size(); k++)
				{
				values.add(this.minValueForArithmeticFunctionIndex[k]);
				values.add(this.maxValueForArithmeticFunctionIndex[k]);
				}
			} else
			{
			// use the neighbouring expectation where the first or last one is infinite
			double expectation = 0;
			try
				{
				expectation = MathsHelper.scaleInfinities(((Double) expectations.get(0)).doubleValue());
				} catch (final Exception e)
				{
				/* Ignore */
				}
			// The caller sorts the expectations; if the first scales to an extreme double the next
			// one is used, and likewise at the top, so a sorted list whose first scales to
			// -Double.MAX_VALUE followed by 2, 5 and 9 adds 2 and 9.
			if (expectation == Double.MAX_VALUE || expectation == -Double.MAX_VALUE)
				{
				values.add(expectations.get(1));
				} else
				{
				values.add(expectations.get(0));
				}
			try
				{
				expectation = MathsHelper
							.scaleInfinities(((Double) expectations.get(expectations.size() - 1)).doubleValue());
				} catch (final Exception e)
				{
				/* Ignore */
				}
			if (expectation == Double.MAX_VALUE || expectation == -Double.MAX_VALUE)
				{
				values.add(expectations.get(expectations.size() - 2));
				} else
				{
				values.add(expectations.get(expectations.size() - 1));
				}
			// Without back-propagated evidence the smallest and largest per-combination minimum
			// and maximum are also added; the last index equals the array length minus 1 because
			// both arrays have one entry per combination.
			if (!node.backPropagatedEvidence)
				{ // add the smallest and largest of the per-configuration minimum and maximum values
				double[] newList = Arrays.copyOf(this.minValueForArithmeticFunctionIndex,
															minValueForArithmeticFunctionIndex.length);
				Arrays.sort(newList);
				values.add(newList[0]);
				values.add(newList[parentStateConfigurations.size() - 1]);
				newList = Arrays.copyOf(this.maxValueForArithmeticFunctionIndex, maxValueForArithmeticFunctionIndex.length);
				Arrays.sort(newList);
				values.add(newList[0]);
				values.add(newList[parentStateConfigurations.size() - 1]);
				}
			}
		final double[] doubleValues = new double[values.size()];
		final double[] maxMinValues = new double[2];
		double max = Double.NEGATIVE_INFINITY;
		double min = Double.POSITIVE_INFINITY;
		for (int l = 0; l < values.size(); l++)
			{
			doubleValues[l] = (Double) values.get(l);
			if (doubleValues[l] > max)
				{
				max = doubleValues[l];
				}
			if (doubleValues[l] < min)
				{
				min = doubleValues[l];
				}
			}
		// As for distributions, the first iteration inserts every value and later ones only the
		// min and max.
		if (this.IterationCounter == 0 && !((ContinuousEN) this.functionNode).getdecelerate())
			{
			try
				{
				node.insertStatesForValues(doubleValues, false, true, true);
				} catch (final Exception e)
				{
				// ignored
				}
			} else if (!((ContinuousEN) this.functionNode).getdecelerate())
			{
			maxMinValues[0] = min;
			maxMinValues[1] = max;
			try
				{
				node.insertStatesForValues(maxMinValues, false, true, true);
				} catch (final Exception e)
				{
				// ignored
				}
			}
		if (min < 1.0 && max > 100.0)
			{ /* create small log node states */
			createSmallLogStates(node, min, max);
			}
		try
			{ /* create log node states */
			node.createLogStates(min, max, true);
			} catch (final Exception e)
			{
			// ignored
			}
		// The min and max of the values become the node's expression bounds even if inserting
		// states failed.
		node.lowerBoundFromExpression = min;
		node.upperBoundFromExpression = max;
		}

    /**
     * Computes the range the child's values should cover from the statistics of its functions,
     * inserts candidate states, records the range as lowerBoundFromExpression and
     * upperBoundFromExpression, and trims states outside it with fixBoundsOnDDNodes. Each range is
     * the expectations widened by a number of standard deviations; case 1 handles a single
     * function, case 2 partitioned ones.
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
            
            // expressionType is the function mode: 1 for a single function, 2 for partitioned
            // functions.
            switch(expressionType){
            case 1:{
                //retrieve current node function
                ExtendedNodeFunction enf1 = functionNode.getCurrentNodeFunction();
                //retrieve the statistics associated with the current node function
                arrayOfstatistics = (List)functionsAndStatistics.get(enf1);
                double minExpectation = POSITIVE_INFINITY;
                double maxExpectation = NEGATIVE_INFINITY;
                double maxVariance = NEGATIVE_INFINITY;
                double lowerLowerBound = POSITIVE_INFINITY;
                double upperUpperBound = NEGATIVE_INFINITY;
                
                // Each row is one parent value combination; the number of standard deviations ends
                // as the last row's value.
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
                    // Rounding errors are removed from all four statistics.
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

                    // NaN expectations are ignored, and bounds are gathered only from rows whose
                    // variance is not NaN.
                    if (!Double.isNaN(Expectation)) {
                        //retrieve the minimum expectation
                        minExpectation = min(Expectation, minExpectation);
                        //retrieve the maximum
                        if (!Double.isNaN(Expectation)) {
                        	
                            maxExpectation = max(Expectation, maxExpectation);
                            if (!Double.isNaN(Variance)) {
                                maxVariance = max(Variance, maxVariance);
                                lowerLowerBound = min(LowerBound, lowerLowerBound);
                                upperUpperBound = max(UpperBound, upperUpperBound);
                            }
                        }
                    }
                }
                // Sorted so generateSubRegionsForArithmeticFunctions can take the first and last.
                Collections.sort(expectations);
                // The first row's function decides boundedness for the whole node; a function with
                // no statistics makes this throw, caught at the end.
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

        		// With a continuous non-ranked parent, the range runs from the least expectation
        		// minus k standard deviations to the greatest plus k, using the largest variance:
        		// expectations 10 to 20, variance 4 and k = 6 give [-2, 32]. Bounded functions are
        		// clipped to their own bounds.
        		if (hasDDparent ) {
        			Expectation = (maxExpectation + minExpectation)/2;
                    ExpectationVariance = pow(maxExpectation - minExpectation, 2) / 12;
                    standardDeviation = sqrt(maxVariance);
                    if (boundedFunction) {
                   	 	lower = max(lowerLowerBound,MathsHelper.removeRoundingError(minExpectation - numberofStandardDeviations * standardDeviation));
                        upper = min(upperUpperBound,MathsHelper.removeRoundingError(maxExpectation + numberofStandardDeviations * standardDeviation));
                        // Zero-bounded functions keep the range non-negative: integer nodes lift
                        // lower to 0 and extend upper by the smaller of 10 and the last row's
                        // upper bound, others lift a non-positive lower to 1E-6.
                        if (f.isCurrentFunctionZeroBounded()) {
                       	 	if (functionNode instanceof IntegerIntervalEN) {
                       	 		if (lower < 0) lower = 0;
                       	 		upper += min(10,UpperBound);
                       	 	} else if (lower <= 0) lower = 1E-6; 
                       	 }
                    } else if (!f.getDisplayName().equals("Arithmetic")) {
                    	// Unbounded non-Arithmetic functions get the same range without clipping;
                    	// on a non-integer node a non-positive lower of a zero-bounded function
                    	// becomes 1E-9, and an unobserved node also gets a state at 1E-6.
                    	lower = MathsHelper.removeRoundingError(minExpectation - numberofStandardDeviations * standardDeviation);
                        upper = MathsHelper.removeRoundingError(maxExpectation + numberofStandardDeviations * standardDeviation);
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
                    		// An Arithmetic takes its range from the expectations alone.
                    		lower = minExpectation;
                    		upper = maxExpectation;
                    	}
                    } else {
        			// Without such a parent the range is centred on the midpoint of the
        			// expectations: 10 to 20 with variance 4 and k = 6 gives 15 plus or minus 12,
        			// so [3, 27].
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
		                 // States are inserted only on the first iteration.
		                 if (!f.getDisplayName().equals("Arithmetic")) {
		                	 if (IterationCounter == 0) generateSubRegionsForDistributionFunctions(node, lower, upper, Expectation);
		                 } else if (IterationCounter == 0) {
		                	 if (parentStateConfigurations.size() > 0) generateSubRegionsForArithmeticFunctions(node,expectations);
		                 }
                    //check whether the bounds are NaN or infinite
                    if (!Double.isNaN(lower) && !Double.isNaN(upper) && !Double.isInfinite(lower) && !Double.isInfinite(upper)) {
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
                   // On the first iteration states are always trimmed; later only when a bounded
                   // function was seen.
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
                // Each partitioned function gets its own range, and the node covers the union of
                // them.
                node = (ContinuousEN)functionNode;
                double lowerLowerBound = POSITIVE_INFINITY;
                double upperUpperBound = NEGATIVE_INFINITY;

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
                    // Bounded functions clip to the bounds of their last statistics row;
                    // zero-bounded ones lift a non-positive lower to 0, and on integer nodes
                    // extend upper by 10.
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
                   
                    // Called after the range is known, with the range itself as the bounds.
                    addBoundsforBoundedfunction(node,lower, upper,f,minExpectation,  maxExpectation);
               	 if (!f.getDisplayName().equals("Arithmetic")) {
	                 if (IterationCounter == 0) generateSubRegionsForDistributionFunctions(node, lower, upper, Expectation);
               	 } else if (IterationCounter == 0) {
	                		// The arithmetic routine sets the node's bounds, which are read back
	                		// as this function's range.
	                		generateSubRegionsForArithmeticFunctions(node,expectations);
	                		lower = node.lowerBoundFromExpression;
	                		upper = node.upperBoundFromExpression;
                	 }

                  // The union grows over functions: ranges [0, 5] and [3, 12] give [0, 12].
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
            // With back-propagated evidence on the first iteration, log states span the bounds,
            // plus small log states when they run from 0 to at most 10.
            if (IterationCounter == 0 && cnode.backPropagatedEvidence) {
            	if (cnode.lowerBoundFromExpression == 0 && cnode.upperBoundFromExpression <= 10) {
            		cnode.createSmallLogStates(true);
            		cnode.createLogStates(cnode.lowerBoundFromExpression,cnode.upperBoundFromExpression,true);
            	} else cnode.createLogStates(cnode.lowerBoundFromExpression,cnode.upperBoundFromExpression,true);
            }
            
        
            // Trims states to the bounds under the same rule as in case 1.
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
     * Inserts states at the expression bounds, removes states lying wholly outside them, then
     * stretches the first and last states to the bounds; nodes with non-linear expressions are
     * left untouched.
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
    	
    			// Integer nodes widen to whole numbers: 2.3 and 7.6 become 2 and 8.
    			node.lowerBoundFromExpression = floor(node.lowerBoundFromExpression);
        		node.upperBoundFromExpression = ceil(node.upperBoundFromExpression);
        	
    	}
   
   	
		try {
			double maxMinValues[] = new double[2];
			maxMinValues[0] = node.lowerBoundFromExpression;
			maxMinValues[1] = node.upperBoundFromExpression;
    		try {
                // With back-propagated evidence no states are inserted at the bounds.
                if (!node.backPropagatedEvidence)      	 node.insertStatesForValues(maxMinValues, false, true, true);
            } catch (Exception e) {
    		}
    	
    	for (int i = 0; i < states.size(); i++) {
        	ExtendedState state = (ExtendedState)states.get(i);

         // mark states lying below or above the bounds from the expression for removal
    		if (node instanceof IntegerIntervalEN) {
        		int valueLowerBoundFromExpression = (int)node.lowerBoundFromExpression;
        		int valueUpperBoundFromExpression = (int)node.upperBoundFromExpression;
        		// Integer states are removed when they end below the lower bound or start above
        		// the upper bound.
        		if (state.getRange().getUpperBound() < valueLowerBoundFromExpression) {
            	indexToRemove.add(new Integer(i));
        		}
        		if (state.getRange().getLowerBound() > valueUpperBoundFromExpression) {
            	indexToRemove.add(new Integer(i));
        		}
        		
        		
        	} else {
        		
	            // For bounds [0, 10], a state [-5, 0] ends at the lower bound and is removed,
	            // while a point state [0, 0] holds probability and stays; [10, 20] is removed
	            // likewise at the top.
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
    	int statesRemoved = 0;
    	List idListToRemove = new ArrayList();
    	// start and end are the same index, so each marked index contributes one id.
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
    	// If removal would leave no states, nothing is removed.
    	if (statesRemoved >= states.size()) return;
    	for(int i = 0; i < idListToRemove.size(); i++) {
    		int idToRemove = ((Integer)idListToRemove.get(i)).intValue();
    		// Looks states up by id, since removing one shifts the indices of the rest.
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
    	// When the range straddles zero a state boundary is inserted at 0; the array's second slot
    	// keeps its default 0.0, so both values are 0.
    	if (node.getFirstBound()<0 && node.getLastBound()>0) {
    		double values[] = new double[2];
    		values[0] = 0.0;
            node.insertStatesForValues(values, false, true, true);
    	}
    	// The first and last states are stretched to the bounds, truncated to ints on integer
    	// nodes.
    	if (node instanceof IntegerIntervalEN) {
    	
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

	/**
	 * Counts the parent nodes that are dynamically discretisable or connectable input nodes.
	 */
	private int getDDParentNodeCount(ExtendedNode node){
		// Counts continuous parents that are dynamically discretisable or connectable inputs; a
		// failure returns the count so far.
		int count = 0;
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
		// Ranked parents only; used to lower the ranked sample size in
		// createParentStateCombinations.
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
		// RankedEN is tested only inside the ContinuousEN test, so ranked parents count only when
		// they are continuous nodes.
		int count = 0;
		try{
			List ppnodes = ebn.getParentNodes(node);
			for(int p=0;p<ppnodes.size();p++){
				ExtendedNode pnode = (ExtendedNode)ppnodes.get(p);
				if(pnode instanceof ContinuousEN && (((ContinuousEN)pnode).isDynamicallyDiscretisable()|| ((ContinuousEN)pnode).isConnectableInputNode()  || pnode instanceof RankedEN) ){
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
		// Counts continuous parents without an observation; the count selects rows in
		// tuneSamplingForComparatives.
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
		// Sums width plus one over finite states: [0, 4] and [5, 9] give 5 + 5 = 10.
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
				// States with an infinite bound, a bound of plus or minus 2147483647, or a width
				// over 10,000,000 are left out.
				if(lower!=Double.NEGATIVE_INFINITY && upper !=Double.POSITIVE_INFINITY && lower!=-2147483647 && upper!=2147483647 && !(range>10000000)){
					double width = (upper-lower)+1;
					cumulativeValue+=width;
				}
			}
			
			return cumulativeValue;			

		}catch(Exception e){
			// Any failure gives 0, which tuneSamplingForComparatives treats as no usable width.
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
	 * Generates all possible combinations of the parents' samples. Unless probabilities are
	 * being calculated, collects the expectation, variance and bounds for each combination and
	 * records the minimum and maximum values for function index k; otherwise calculates the
	 * probability of each combination.
	 *
	 * @return true if every continuous parent supplies a single sample, or the min and max values are equal
	 * @throws NPTGeneratorException
	 */
	private boolean generateValueCombinationsAndCalculateStatistics(int k,List singleParentStateCombo,Function activeFunction,boolean calculateProbabilities)  throws NPTGeneratorException{
		// Evaluates the function on every combination of the parents' samples. Without
		// probabilities it collects statistics and tracks extreme values into the min and max
		// arrays at k; with them it passes each data set to calculateProbability. A pair never
		// updated stays at min Double.MAX_VALUE and max -Double.MAX_VALUE.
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
		
		// The number of samples per parent sets the radix of each index digit; any numeric parent
		// with more than one sample clears the single-sample flag. String parents do not affect
		// it, and an entry of any other type, such as null, has length 0.
		for(int i=0;i<lengthForDigits.length;i++){
			int length = 0;
			Object samples = singleParentStateCombo.get(i);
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

		List parents = parentNodes;
		
		int combinationCounter=0;
		boolean moreCombinations = true;

		boolean positiveInfinity = false;
		boolean negativeInfinity = false;

		// Visits every index combination, so parents with 2 and 3 samples give 6 data sets.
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
							// An index past the array, as with length 0, leaves the value at 0.
							nextValue = tempVals[digitsCombination[i]];
						}catch(ArrayIndexOutOfBoundsException aioob){}
						dp = new DataPoint(parent.getConnNodeId(),nextValue,-1);
					}
					else{
						String[] stringVals = (String[])values;
						try{
							nextStringValue = stringVals[0];
						}
						catch(Exception np){
							np.printStackTrace(Logger.err());
						}
						
						// A string parent contributes all its names in one alias data point.
						if(stringVals.length > 0){
							dp = new StringAliasDataPoint(parent.getConnNodeId(),-1,new ExtendedString(stringVals));
						}
						else{
						dp  = new StringDataPoint(parent.getConnNodeId(),-1,nextStringValue);
						}
					}
					dataPoints.add(dp);
				}
				if(!calculateProbabilities){
				// Bounds, mean and variance of the function for this data set are appended to the
				// shared statistics lists.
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
					if(value<minValue && !Double.isInfinite(value))
						minValue=value;
					if(value>maxValue && !Double.isInfinite(value))
						maxValue=value;
					if(value>=1e38)
						positiveInfinity = true;
					if(value<=-1e38)
						negativeInfinity = true;
					
					
				}
				// Bounded functions also widen min and max with their bounds for this data set.
				if(activeFunction.isCurrentFunctionBounded()){
					bounds = activeFunction.setBounds(ds);
					if(bounds[0]<minValue)
						minValue=bounds[0];
					if(bounds[1]>maxValue)
						maxValue = bounds[1];
				}
				

				// The same five lists are appended on each combination; see
				// parentCombinationStatisticsList.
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
			// A singularity pushes the extreme further out: a maximum of 50 becomes 500 and -3
			// becomes 30; a minimum of 4 becomes -40 and -2 becomes -20.
			if(positiveInfinity){
				functionNode.singularityFlag = true;
	
				if(maxValue>0)
					maxValue*=10;
				else
					maxValue=-maxValue*10;
					
			}
			
			if(negativeInfinity){
				functionNode.singularityFlag=true;
	
				if(minValue>0)
					minValue=-minValue*10;
				else
					minValue=minValue*10;
			}
			
			// if the min and max are the same, we don't need to bother with the interpolation
			if(!oneSampleFromAllContinuousParents  && minValue == maxValue)
				oneSampleFromAllContinuousParents = true;
			
			// Stored for generateNPToverStateCombinations and the arithmetic state insertion.
			minValueForArithmeticFunctionIndex[k]=minValue;		
			maxValueForArithmeticFunctionIndex[k]=maxValue;
			
		}
		
		return oneSampleFromAllContinuousParents;
	}

	private void printNPT () {
		// Writes every cell to standard output, row by row.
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


  	/**
  	 * Reduces the node to three states with standard ranges (-infinity, -1], [-1, 1] and [1,
  	 * infinity), adding states when there are fewer; integer nodes then get (-infinity, -1], [0,
  	 * 3] and [4, infinity).
  	 */
  	private void giveAllDDNodesStandardBounds(ContinuousEN node){
  		try{
	 		List extendedStates = node.getExtendedStates();
	 		List idListToRemove = new ArrayList();
	 		
	 		// States from index 3 onward are removed; the first three keep their own ranges, with
	 		// names and midpoints refreshed.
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
		 		node.removeExtendedStates(rangeListToKeep.size(), extendedStates.size()-1, true);
	 		}
	 		
	 		// The three ranges are set directly, with numerical values at the scaled midpoints.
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

		 			// With two states, the first two are reset and a third is added for [1,
		 			// infinity).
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
		 			// With one state, it is reset and two more are added.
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
	 		
	 		
	 		// Integer nodes overwrite the first three states with integer-style ranges.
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
  		// True when any parent is continuous and not ranked.
  		boolean hasDDparent = false;
  		for(int j=0;j<parentNodes.size();j++){
	  		ExtendedNode parent = (ExtendedNode)parentNodes.get(j);
	  		if(parent instanceof ContinuousEN && !(parent instanceof RankedEN))
	  			hasDDparent=true;
	  	}
  		return hasDDparent;
  	}

  	/**
  	 * Resets all the values in a Comparative(DecisionUniform()) node's NPT to 1 and then normalises it.
  	 */
  	private void resetUDNPT () {
  			// Only a node in single-function mode whose function prints exactly as
  			// "Comparative(DecisionUniform())" is reset; every entry becomes 1 before the table is
  			// normalised.
  			if (functionNode.getFunctionMode() == 1 && "Comparative(DecisionUniform())".equals(functionNode.getCurrentNodeFunction().toString())) {
  			for (double[] row : npt) {
  				Arrays.fill (row, 1.0);
  			}
  			MathsHelper.normaliseMatrix(npt);
  		}
  	}
}

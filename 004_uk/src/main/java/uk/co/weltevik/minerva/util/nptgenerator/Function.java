package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.MixMinMax;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMax;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMean;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMin;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WeightedFunction;

/**
 * Abstract base class for NPT generator functions.
 */
public abstract class Function {

	public static double NPTlowerBound;
	public static double NPTupperBound;

	public static final double[][] VARIANCE_MAP = { { 0, 1, 2, 3, 4, 5, 6 },
			{ 0.0005, 0.001, 0.005, 0.01, 0.05, 0.1, 0.5 } };

	public static final String NEWLINE = System.getProperty("line.separator");

	public static final char TAB = '\t';

	public static String displayName;

	public static final String ALLOWED_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
			+ "abcdefghijklmnopqrstuvwxyz"
			+ "1234567890 \"!&()<>|-+*/^=,._" + NEWLINE + TAB;

	public static final Class[] WEIGHTED_FUNCTIONS = { WMin.class, WMax.class,
			WMean.class, MixMinMax.class };

	/**
	 * Replaces the whole cache, so parsers built for earlier expression strings are discarded and
	 * parsed again on next use.
	 */
	public static void resetParserCache() {
		parsedExpressions = new Hashtable(10, 0.5F);
	}

	String[] expressions;

	/**
	 * The FunctionNode related to this Function
	 */
	public ExtendedNode extendedFunctionNode = null;
	/**
	 * The node of the function being evaluated on the current thread, for the static methods. Set by
	 * the constructor and by calculateFunction.
	 */
	static final ThreadLocal<ExtendedNode> currentFunctionNode = new ThreadLocal<ExtendedNode>();
	int numberOfStates = -1;
	List parentNodes = null;

	// optimisations
	double[] singleColumnNPT = null; // the result of the latest (sampling?)
	// calculation of the function.
	double[] CumNPTSumLast = null; // the cumulative sum matching
	// SingleColumnNPT

	/**
	 * Will force the generator to use sampling, even if no columns are assigned
	 * to the expressions in the function.
	 */
	boolean forceSampling = false;

	/**
	 * The current function type.
	 */
	private String currentFunctionType = "";

	/*
	 * records the maximum and minimum possible expression value
	 */
	private double maximumValueReached = -Double.MAX_VALUE;
	private double minimumValueReached = Double.MAX_VALUE;

	/**
	 * Cache of parsed expressions
	 */
	private static Hashtable parsedExpressions = new Hashtable(10, 0.5f);

	/**
	 * Constructor for the Function (machine type).
	 */
	public Function() {

	}

	/**
	 * Constructor for the Function (real type).
	 * 
	 * @param fn
	 * @param parents
	 * @param expressions
	 * @param functionType
	 * @throws NPTGeneratorException
	 * @throws InconsistentEvidenceException
	 */
	public Function(ExtendedNode fn, List parents, String[] expressions,
			String functionType) throws NPTGeneratorException, InconsistentEvidenceException {
		this.extendedFunctionNode = fn;
		currentFunctionNode.set(fn);
		this.expressions = expressions;
		this.currentFunctionType = functionType;
		this.parentNodes = parents;

		try {
			this.numberOfStates = extendedFunctionNode.getExtendedStates().size();
		} catch (OutOfMemoryError e) {
			// Running out of memory here shows a dialog and ends the whole process instead of
			// throwing.
			JOptionPane.showMessageDialog(null,
					"[6] Memory required exceeds that available. \n"
							+ " ValsaFen will close.", "Out of Memory",
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		// Both arrays match the node's state count at construction; call updatesNPTColumnSize if
		// the states change later.
		this.singleColumnNPT = new double[numberOfStates]; // store it locally
		// to reduce
		// calculation
		this.CumNPTSumLast = new double[numberOfStates]; // leave as zero ones
		// for now
	}

	/**
	 * Subclasses should implement this method to return their display name.
	 * 
	 * @return The display name of this Function
	 */
	public abstract String getDisplayName();

	/**
	 * Subclasses should implement this method to return their parameter display
	 * names.
	 * 
	 * @return The parameter display names of this Function
	 */
	public abstract String[] getParameterDisplayNames();

	/**
	 * Resizes the single-column NPT arrays to the node's current number of
	 * states.
	 */
	public void updatesNPTColumnSize() {
		numberOfStates = extendedFunctionNode.getExtendedStates().size();
		singleColumnNPT = new double[numberOfStates];
		CumNPTSumLast = new double[numberOfStates]; // leave as zero ones for
		// now
	}

	/**
	 * Recompute the probabilities for this Function. Subclasses should
	 * implement this method appropriately
	 * 
	 * @throws NPTGeneratorException
	 * @throws NPTGeneratorInsufficientStateRangeException
	 * @throws ExtendedBNException 
	 */
	public abstract void calculateProbability(DataSet values)
			throws NPTGeneratorException, ExtendedBNException, NPTGeneratorInsufficientStateRangeException;

	/**
	 * Evaluates the expression at expressionIndex, and return a double result.
	 * 
	 * @param values
	 * @param expressionIndex
	 * @return the double value
	 * @throws NPTGeneratorException
	 */
	public double evaluateExpressionAsDouble(DataSet values, int expressionIndex)
			throws NPTGeneratorException {
		Object value = evaluateExpressionAsObject(values, expressionIndex);
		// A non-numeric result, such as a String, gives NaN rather than an exception.
		double doubleValue = Double.NaN;
		if (value instanceof Number)
			doubleValue = ((Number) value).doubleValue();

		return doubleValue;
	}

	/**
	 * Evaluates the expression at expressionIndex, and returns an object,
	 * either a Double or a String
	 * 
	 * @param values
	 * @param expressionIndex
	 * @return the value
	 * @throws NPTGeneratorException
	 */
	public Object evaluateExpressionAsObject(DataSet values,
			int expressionIndex) throws NPTGeneratorException {
		String expressionString = this.expressions[expressionIndex];

		// Parsers are cached by expression text alone, so every Function and node using the same
		// string shares one parser instance.
		ExpressionParser expressionParser = (ExpressionParser) parsedExpressions.get(expressionString);

		if (expressionParser == null) {
			// if there is no cached version, parse it
			expressionParser = new ExpressionParser();

			expressionParser.addDataSetVars(values);
			expressionParser.addVariableVars(extendedFunctionNode
					.getExpressionVariables()
					.getVariables());
			expressionParser.parseExpression(expressionString);

			// store the expression - we already have the correct API vars.
			parsedExpressions.put(expressionString, expressionParser);
		}

		// Variables are bound again on every call, not just after parsing, because a cached parser
		// may still hold the data set values or node variables from an earlier call or another
		// node.
		expressionParser.addDataSetVars(values);
		expressionParser.addVariableVars(extendedFunctionNode
				.getExpressionVariables()
				.getVariables());

		try {
			try {
				expressionParser.checkForErrors(extendedFunctionNode.getName()
						.getShortDescription());
			} catch (NPTGeneratorException npge) {
				// the exception is only passed on when the parser reports an error
				if (expressionParser.hasError()) {
					String errors = expressionParser.getErrorInfo();
					// Error text containing "IntCont Error" is turned into IntContParseException
					// so callers can tell this case apart from other parse errors.
					if (errors.indexOf("IntCont Error") != -1)
						throw new IntContParseException("IntCont Found");
					else
						throw npge; // this was not an IntCont issue
				}
			}
		} catch (Throwable e) { // Can throw an IntContParseException
			throw e;
		}

		Object returnObject = expressionParser.getValueAsObject();
		// After evaluation, only IntCont errors are raised; any other reported error is ignored
		// and whatever object the parser produced is returned.
		if (expressionParser.hasError())
		{
			String errors = expressionParser.getErrorInfo();
			if (errors.indexOf("IntCont Error") != -1)
				throw new IntContParseException("IntCont Found");
			// other errors are not thrown, so go on
		}

		return returnObject;
	}

	// OPTIMISATION STUFF

	public boolean isForceSampling() {
		return this.forceSampling;
	}

	public void setForceSampling(boolean forceSampling) {
		this.forceSampling = forceSampling;
	}

	protected void generateNPTForNodeWithoutSampling()
			throws NPTGeneratorException {
		try {

			List extendedStates = extendedFunctionNode.getExtendedStates();

			List childStateInformation = new ArrayList();

			for (int i = 0; i < extendedStates.size(); i++) {
				ExtendedState state = (ExtendedState) extendedStates.get(i);

				if (state.getRange() != null) {
					Range r = state.getRange();

					// reset integer intervals ranges for discrete distributions...
					if (extendedFunctionNode instanceof IntegerIntervalEN 
							&& !	
							this.isCurrentFunctionTypeContinuous()) // but is discrete...
							{
							double lower = r.getLowerBound();
							double upper = r.getUpperBound();
							r = new Range(lower, upper);
					}
					childStateInformation.add(r);
				} else {
					childStateInformation.add(state);
				}

			}

			this.singleColumnNPT = calculateFunction(currentFunctionType,
					childStateInformation, expressions, extendedFunctionNode);
		} catch (MinervaRangeException mre) {
			throw new NPTGeneratorException(mre);
		}
	}

	// convenience methods for determining whether the current function type
	// is discrete or continuous
	public boolean isCurrentFunctionTypeContinuous() {
		// Matching is by display name; a type in neither list, such as Arithmetic or Comparative,
		// gives false here and from the discrete check.
		if (currentFunctionType.equals(Beta.displayName)
				|| currentFunctionType.equals(ChiSquared.displayName)
				|| currentFunctionType.equals(Exponential.displayName)
				|| currentFunctionType.equals(ExtremeValue.displayName)
				|| currentFunctionType.equals(Gamma.displayName)
				|| currentFunctionType.equals(Logistic.displayName)
				|| currentFunctionType.equals(LogNormal.displayName)
				|| currentFunctionType.equals(Normal.displayName)
				|| currentFunctionType.equals(Student.displayName)
				|| currentFunctionType.equals(TNormal.displayName)
				|| currentFunctionType.equals(Triangle.displayName)
				|| currentFunctionType.equals(Uniform.displayName)
				|| currentFunctionType.equals(Weibull.displayName))
			return true;
		else
			return false;
	}

	public boolean isCurrentFunctionTypeDiscrete() {
		if (currentFunctionType.equals(Binomial.displayName)
				|| currentFunctionType.equals(Poisson.displayName)
				|| currentFunctionType.equals(Geometric.displayName)
				|| currentFunctionType.equals(Hypergeometric.displayName)
				|| currentFunctionType.equals(NegativeBinomial.displayName))
			return true;
		else
			return false;
	}

	public boolean isCurrentFunctionBounded() {
		if (currentFunctionType.equals(Beta.displayName)
				|| currentFunctionType.equals(TNormal.displayName)
				|| currentFunctionType.equals(Triangle.displayName)
				|| currentFunctionType.equals(Uniform.displayName)
				|| currentFunctionType.equals(Hypergeometric.displayName)
				|| currentFunctionType.equals(Binomial.displayName))
			return true;
		else
			return false;
	}

	/**
	 * Returns a weighted function as a dummy, i.e. does not actually have the
	 * weights and parameters. Used merely for matching display/true names,
	 * perhaps
	 * 
	 * @param trueName
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static WeightedFunction getDummyWeightedFunctionFromTrueName(
			String trueName) throws InstantiationException,
			IllegalAccessException {
		for (int i = 0; i < WEIGHTED_FUNCTIONS.length; i++) {
			Class cl = WEIGHTED_FUNCTIONS[i];

			// Each class is instantiated with its no-argument constructor on every lookup; null is
			// returned when no true name matches.
			WeightedFunction wf = (WeightedFunction) cl.newInstance();
			if (wf.getTrueName().equals(trueName))
				return wf;
		}

		return null;
	}

	/**
	 * Create the Expression based on a function name.
	 * 
	 * @param functionType
	 * @param node
	 * @param parents
	 * @param functionParams
	 * @return an appropriate function
	 */
	public static Function createFunction(String functionType,
			ExtendedNode node, List parents, List functionParams)
			throws NPTGeneratorException, InconsistentEvidenceException {
		Function function;

		if (functionType.equals(Normal.displayName))
			function = Normal.Normal(node, parents, functionParams);
		else if (functionType.equals(TNormal.displayName))
			function = TNormal.TNormal(node, parents, functionParams);
		else if (functionType.equals(Binomial.displayName))
			function = Binomial.Binomial(node, parents, functionParams);
		else if (functionType.equals(Beta.displayName))
			function = Beta.Beta(node, parents, functionParams);
		else if (functionType.equals(ChiSquared.displayName))
			function = ChiSquared.ChiSquared(node, parents, functionParams);
		else if (functionType.equals(Gamma.displayName))
			function = Gamma.Gamma(node, parents, functionParams);
		else if (functionType.equals(ExtremeValue.displayName))
			function = ExtremeValue.ExtremeValue(node, parents, functionParams);
		else if (functionType.equals(Exponential.displayName))
			function = Exponential.Exponential(node, parents, functionParams);
		else if (functionType.equals(NegativeBinomial.displayName))
			function = NegativeBinomial.NegativeBinomial(node, parents,
					functionParams);
		else if (functionType.equals(Poisson.displayName))
			function = Poisson.Poisson(node, parents, functionParams);
		else if (functionType.equals(Arithmetic.displayName))
			function = Arithmetic.Arithmetic(node, parents, functionParams);
		else if (functionType.equals(Geometric.displayName))
			function = Geometric.Geometric(node, parents, functionParams);
		else if (functionType.equals(Hypergeometric.displayName))
			function = Hypergeometric.Hypergeometric(node, parents,
					functionParams);
		else if (functionType.equals(LogNormal.displayName))
			function = LogNormal.LogNormal(node, parents, functionParams);
		else if (functionType.equals(Logistic.displayName))
			function = Logistic.Logistic(node, parents, functionParams);
		else if (functionType.equals(Student.displayName))
			function = Student.Student(node, parents, functionParams);
		else if (functionType.equals(Triangle.displayName))
			function = Triangle.Triangle(node, parents, functionParams);
		else if (functionType.equals(Weibull.displayName))
			function = Weibull.Weibull(node, parents, functionParams);
		else if (functionType.equals(Uniform.displayName))
			function = Uniform.Uniform(node, parents, functionParams);
		else if (functionType.equals(Comparative.displayName))
			function = Comparative.Comparative(node, parents, functionParams);
		else
			throw new NPTGeneratorException("Function " + functionType
					+ " is not currently supported.");

		return function;
	}

	/**
	 * Here we actually assume exactly the same number of functionParams as
	 * required by extendedFunctionNode.
	 * 
	 * @param functionType
	 * @param stateInformation
	 * @param functionParams
	 * @param extendedFunctionNode
	 * @return
	 * @throws NPTGeneratorException
	 */
	public static double[] calculateFunction(String functionType,
			List stateInformation, String[] functionParams,
			ExtendedNode extendedFunctionNode) throws NPTGeneratorException {
		currentFunctionNode.set(extendedFunctionNode);

		ExpressionParser parser = ExpressionParser.getInstance();

		List variables = extendedFunctionNode.getExpressionVariables()
				.getVariables();

		double[] function;

		try {
			parser.addVariableVars(variables);

			Object[] parsedParameters = new Object[functionParams.length];
			for (int i = 0; i < functionParams.length; i++) {
				try {
					// try first to assign CPs as double values, rather than
					// expressions.
					parsedParameters[i] = new Double(functionParams[i]);
				} catch (Exception e) {
					try {
						parser.parseExpression(functionParams[i]);
						parser.checkForErrors(extendedFunctionNode.getName()
								.getShortDescription());
					} catch (NPTGeneratorException nptge) {						
						// Variables are removed before rethrowing so the shared parser instance is
						// not left holding this node's variables.
						parser.removeVariableVars(variables);						
						throw nptge;
					}
					parsedParameters[i] = parser.getValueAsObject();
				}
				if (parser.hasError()) //allows IntCont	
				{
					String errors = parser.getErrorInfo();
					if (errors.indexOf("IntCont Error") != -1)
						throw new IntContParseException(
								"IntCont Found - This hasn't been dealt with.");
				}

			}

			// sort out functions...
			if (functionType.equals(Normal.displayName))
				function = Normal.Normal(stateInformation,
						((Number) parsedParameters[0]).doubleValue(),
						((Number) parsedParameters[1]).doubleValue());
			else if (functionType.equals(TNormal.displayName)) {
				double upper = ((Number) parsedParameters[3]).doubleValue();
				function = TNormal.TNormal(stateInformation,
						((Number) parsedParameters[0]).doubleValue(),
						((Number) parsedParameters[1]).doubleValue(),
						((Number) parsedParameters[2]).doubleValue(), upper);

			} else if (functionType.equals(Binomial.displayName))
				function = Binomial.Binomial(stateInformation,
						((Number) parsedParameters[0]).intValue(),
						((Number) parsedParameters[1]).doubleValue());
			else if (functionType.equals(Beta.displayName)) {
				double upper = ((Number) parsedParameters[3]).doubleValue();
				function = Beta.Beta(stateInformation,
						((Number) parsedParameters[0]).doubleValue(),
						((Number) parsedParameters[1]).doubleValue(),
						((Number) parsedParameters[2]).doubleValue(), upper);

			} else if (functionType.equals(ChiSquared.displayName))
				function = ChiSquared.ChiSquared(stateInformation,
						((Number) parsedParameters[0]).doubleValue());
			else if (functionType.equals(Exponential.displayName))
				function = Exponential.Exponential(stateInformation,
						((Number) parsedParameters[0]).doubleValue());
			else if (functionType.equals(ExtremeValue.displayName))
				function = ExtremeValue.ExtremeValue(stateInformation,
						((Number) parsedParameters[0]).intValue(),
						((Number) parsedParameters[1]).doubleValue(),
						((Number) parsedParameters[2]).doubleValue());
			else if (functionType.equals(Gamma.displayName))
				function = Gamma.Gamma(stateInformation,
						((Number) parsedParameters[0]).doubleValue(),
						((Number) parsedParameters[1]).doubleValue());
			else if (functionType.equals(NegativeBinomial.displayName))
				function = NegativeBinomial.NegativeBinomial(stateInformation,
						((Number) parsedParameters[0]).intValue(),
						((Number) parsedParameters[1]).doubleValue());
			else if (functionType.equals(Poisson.displayName))
				function = Poisson.Poisson(stateInformation,
						((Number) parsedParameters[0]).doubleValue());
			else if (functionType.equals(Uniform.displayName)) {
				double upper = ((Number) parsedParameters[1]).doubleValue();
				function = Uniform.Uniform(stateInformation,
						((Number) parsedParameters[0]).doubleValue(), upper);

			} else if (functionType.equals(Arithmetic.displayName))
				function = Arithmetic.Arithmetic(stateInformation,
						((Number) parsedParameters[0]).doubleValue());
			else if (functionType.equals(Geometric.displayName))
				function = Geometric.Geometric(stateInformation,
						((Number) parsedParameters[0]).doubleValue());
			else if (functionType.equals(Hypergeometric.displayName))
				function = Hypergeometric.Hypergeometric(stateInformation,
						((Number) parsedParameters[0]).intValue(),
						((Number) parsedParameters[1]).intValue(),
						((Number) parsedParameters[2]).intValue());
			else if (functionType.equals(LogNormal.displayName))
				function = LogNormal.LogNormal(stateInformation,
						((Number) parsedParameters[0]).doubleValue(),
						((Number) parsedParameters[1]).doubleValue());
			else if (functionType.equals(Logistic.displayName))
				function = Logistic.Logistic(stateInformation,
						((Number) parsedParameters[0]).doubleValue(),
						((Number) parsedParameters[1]).doubleValue());
			else if (functionType.equals(Student.displayName))
				function = Student.Student(stateInformation,
						((Number) parsedParameters[0]).intValue());
			else if (functionType.equals(Triangle.displayName))
				function = Triangle.Triangle(stateInformation,
						((Number) parsedParameters[0]).doubleValue(),
						((Number) parsedParameters[1]).doubleValue(),
						((Number) parsedParameters[2]).doubleValue());
			else if (functionType.equals(Weibull.displayName))
				function = Weibull.Weibull(stateInformation,
						((Number) parsedParameters[0]).doubleValue(),
						((Number) parsedParameters[1]).doubleValue());
			else if (functionType.equals(Comparative.displayName))
				function = Comparative.Comparative(stateInformation,
						parsedParameters[0]);
			else
				throw new NPTGeneratorException("Function " + functionType
						+ " is not currently supported.");
		} catch (MinervaRangeException mre) {
			throw new NPTGeneratorException(mre);
		}

		// Only reached when nothing escapes the try block above.
		parser.removeVariableVars(variables); // clear from parser

		return function;
	}

	public double[] getSingleColumnNPT() {
		return this.singleColumnNPT;
	}

	public double[] getSingleColumnZerosNPT() {
		double[] singleColumnZerosNPT = new double[numberOfStates];

		for (int i = 0; i < numberOfStates; i++) {
			// A new double array already holds zeros; the loop just sets them explicitly.
			singleColumnZerosNPT[i] = 0.0f;
		}
		return singleColumnZerosNPT;
	}

	// true if any expression refers to the id of a parent node
	protected boolean requiresSampling() {
		for (int i = 0; i < expressions.length; i++) {
			String exp = expressions[i];

			for (int j = 0; j < parentNodes.size(); j++) {
				ExtendedNode enode = (ExtendedNode) parentNodes.get(j);

				String coreNodeId = enode.getConnNodeId();

				// This is a substring test on the connected node id, so any expression text
				// containing that id counts as a reference.
				if (exp.indexOf(coreNodeId) != -1)
					return true;
			}
		}

		return false;
	}

	public void setPossibleMaxOrMinVaule(double value) {
		// The two checks are independent, so the first value recorded sets both the minimum and
		// the maximum.
		if (value < this.minimumValueReached) {
			this.minimumValueReached = value;
		}
		if (value > this.maximumValueReached) {
			this.maximumValueReached = value;
		}

	}

	/**
	 * @return Returns the maximumValueReached.
	 */
	public double getMaximumValueReached() {
		return maximumValueReached;
	}

	/**
	 * @return Returns the minimumValueReached.
	 */
	public double getMinimumValueReached() {
		return minimumValueReached;
	}

	protected void setMaximumValueReached(double maximumValueReached) {

		this.maximumValueReached = maximumValueReached;
	}

	/**
	 * @param minimumValueReached
	 *            The minimumValueReached to set.
	 */
	protected void setMinimumValueReached(double minimumValueReached) {
		this.minimumValueReached = minimumValueReached;
	}

	@Override
	public String toString() {
		return "Function";
	}
	
	//Performs a congruency check and interpolates states with zero, surrounded by non-zero NPT states leading to conduct density interpolation on zero states
	public void checkDiscontinuityAndInterpolate() throws NPTGeneratorException{

		int startingState=-1;
		int endingState=-1;

		//Loop from first state to find first non-zero NPT value
		for (int i = 0; i < this.singleColumnNPT.length; i++) {
			if (this.singleColumnNPT[i]!=0) {
				startingState=i;
				break;
			}
		}
		//Loop from last state to find first non-zero NPT value
		for (int i = (this.singleColumnNPT.length-1); i > 0; i--) {
			if (this.singleColumnNPT[i]!=0) {
				endingState=i;
				break;
			}
		}
		//Only interpolate when there is a non-zero interval spanning more than one state
		if (startingState==endingState||startingState==-1||endingState==-1){
			return;
		}

		//Initialise: 1) list of discontinuous states 2) dArray 3) newNPT
		List discontinousStates = new ArrayList();
		double[] densities = new double[this.singleColumnNPT.length];
		double[] newSingleColumnNPT = new double[this.singleColumnNPT.length];
		double[] midpoints = new double[this.singleColumnNPT.length];

		//Get extended states from extended node
		List estates = extendedFunctionNode.getExtendedStates();
		
		Range range;

		//Loop on each node state
		for (int i = startingState; i <= endingState; i++) {
			ExtendedState state = (ExtendedState) estates.get(i);
			try {
				range = MathsHelper.scaleInfinities(
						state.getRange());
			} catch (MinervaRangeException e) {
				throw new NPTGeneratorException(e);
			}
			
			midpoints[i] = range.midPoint();
			
			if (this.singleColumnNPT[i]==0){
				//Add zero state to the discontinuous state list
				discontinousStates.add(new Integer(i));
			}
			else{
				//Calculate upper and lower bounds for the range of the current state
				double upper=range.getUpperBound();
				double lower = range.getLowerBound();

				//Integer intervals include their upper bound
				if (this.extendedFunctionNode instanceof IntegerIntervalEN){
					// An integer interval [2, 4] covers 2, 3 and 4, so its width is taken as 3
					// rather than 2.
					upper=range.getUpperBound()+1;
				}
				else{
					upper=range.getUpperBound();
				}
				// Density is probability over width; 0.3 over a width of 3 gives 0.1, and
				// multiplying back reproduces 0.3.
				densities[i]=(this.singleColumnNPT[i]/(upper-lower));
				newSingleColumnNPT[i] = (upper - lower)*densities[i];
			}				
		}

		//If no discontinuities return
		if (discontinousStates.size()==0){
			return;
		}

		//Loop on discontinuous states
		for (int i = 0; i < discontinousStates.size(); i++) {
			int discontStateIndex = ((Integer) discontinousStates.get(i)).intValue();
			ExtendedState state = (ExtendedState) estates.get(discontStateIndex);

			//Calculate range related to discontinuous state.
			try {
				range = MathsHelper.scaleInfinities(state.getRange());
			} catch (MinervaRangeException e) {
				throw new NPTGeneratorException(e);
			}

			//Get nearest non-zero states that surround the discontinuous state
			int LUindexes[] = getLUNonZeroStates(discontStateIndex);
			int lowerStateIndex = LUindexes[0];
			int upperStateIndex = LUindexes[1];

			//Get least value of the density of non-zero states surrounding discontinuous state.
			double densityToInterpolate=-1;
			// The smaller of the two neighbouring densities is used for the zero state.
			if (densities[lowerStateIndex]<=densities[upperStateIndex]){
				densityToInterpolate=densities[lowerStateIndex];
			}
			else{
				densityToInterpolate=densities[upperStateIndex];
			}

			//Calculate upper and lower bounds for the range of the current state
			double upper=range.getUpperBound();
			double lower = range.getLowerBound();

			//Integer intervals include their upper bound
			if (this.extendedFunctionNode instanceof IntegerIntervalEN){
				upper=range.getUpperBound()+1;
			}
			else{
				upper=range.getUpperBound();
			}
			//Calculate new discontinous densities based on the smaller surrounding non-zero density and the range
			densities[discontStateIndex]= densityToInterpolate;
			newSingleColumnNPT[discontStateIndex] = (upper - lower)*densities[discontStateIndex];

			//update original NPT prob value.
			this.singleColumnNPT[discontStateIndex]=newSingleColumnNPT[discontStateIndex];

		}
	}

	/**
	 * Returns {lower, upper} indexes of the nearest non-zero states on each side; throws when
	 * either side has none.
	 */
	private int[] getLUNonZeroStates(int stateIndex) throws NPTGeneratorException {
		int[] LUStateIndexes = new int[2];
		LUStateIndexes[0]=-1;
		LUStateIndexes[1]=-1;
		//Traverse down the array till we find first non-zero value
		for (int i = (stateIndex-1); i >= 0; i--) {
			if (this.singleColumnNPT[i]!=0){
				LUStateIndexes[0]=i;
				break;
			}
		}
		//Traverse up the array till we find first non-zero value
		for (int i = (stateIndex+1); i < this.singleColumnNPT.length; i++) {
			if (this.singleColumnNPT[i]!=0){
				LUStateIndexes[1]=i;
				break;
			}
		}
		// For a zero state strictly between startingState and endingState both neighbours always
		// exist.
		if (LUStateIndexes[0]!=-1 && LUStateIndexes[1]!=-1){
			return LUStateIndexes;
		}
		else{
			throw new NPTGeneratorException("Surrounding NON-ZERO value not found in " + this.getDisplayName() + " in method \"checkDiscontinuityAndInterpolate\".");
		}

	}

	/**
	 * An array to store the lower and upper bounds in
	 * 
	 * (say, bounds[0] = lower bound, bounds[1] = upper bound
	 */
	protected double[] bounds = new double[2];

	/**
	 * Default implementation returns an empty array; subclasses may override.
	 * 
	 * @param values
	 * @return
	 * @throws NPTGeneratorException
	 */
	public double[] setBounds(DataSet values) throws NPTGeneratorException {
		// This local array shadows the bounds field, which this method leaves unchanged.
		double[] bounds = new double[0];

		return bounds;
	}

	public static double[] checkDiscontinuityAndInterpolateNoContinuousParents(List ranges, double[] conditionalDistribution) throws NPTGeneratorException{

		// An empty list throws here; the value is replaced inside the loop before use.
		Range range = (Range) ranges.get(0);

		int startingState=-1;
		int endingState=-1;

		//Loop from first state to find first non-zero NPT value
		for (int i = 0; i < conditionalDistribution.length; i++) {
			if (conditionalDistribution[i]!=0) {
				startingState=i;
				break;
			}
		}
		//Loop from last state to find first non-zero NPT value
		for (int i = (conditionalDistribution.length-1); i > 0; i--) {
			if (conditionalDistribution[i]!=0) {
				endingState=i;
				break;
			}
		}
		//Only interpolate when there is a non-zero interval spanning more than one state
		if (startingState==endingState||startingState==-1||endingState==-1){
			return conditionalDistribution;
		}

		//Initialise: 1) list of discontinuous states 2) dArray 3) newNPT
		List discontinousStates = new ArrayList();
		double[] densities = new double[conditionalDistribution.length];
		double[] newConditionalDistribution = new double[conditionalDistribution.length];

		//Loop on each node state
		for (int i = startingState; i <= endingState; i++) {
			double[] bounds;
			try {
				range = (Range) ranges.get(i);
				bounds = MathsHelper.scaleInfinitiesNotRangeClass(
						range.getLowerBound(), 
						range.getUpperBound());
			} catch (MinervaRangeException e) {
				throw new NPTGeneratorException(e);
			}
			
			double lower = bounds[0];
			double upper = bounds[1];

			if (conditionalDistribution[i]==0){
				//Add zero state to the discontinuous state list
				discontinousStates.add(new Integer(i));
			}
			else{
				//Integer intervals include their upper bound
				if (currentFunctionNode.get() instanceof IntegerIntervalEN){
					upper+=1.0;
				}
				densities[i]=(conditionalDistribution[i]/(upper-lower));
				newConditionalDistribution[i] = (upper - lower)*densities[i];
			}
		}

		// These are not reset for each zero state; inside the span both scans always find a
		// neighbour and overwrite them.
		int lowerStateIndex=-1;
		int upperStateIndex=-1;

		//Loop on discontinuous states
		for (int i = 0; i < discontinousStates.size(); i++) {
			int discontStateIndex = ((Integer) discontinousStates.get(i)).intValue();

			//Traverse down the array till we find first non-zero value
			for (int j = (discontStateIndex-1); j >= 0; j--) {
				if (conditionalDistribution[j]!=0){
					lowerStateIndex=j;
					break;
				}
			}
			//Traverse up the array till we find first non-zero value
			for (int k = (discontStateIndex+1); k < conditionalDistribution.length; k++) {
				if (conditionalDistribution[k]!=0){
					upperStateIndex=k;
					break;
				}
			}

			// With a missing neighbour the array is returned as it stands, including any states
			// already filled.
			if (lowerStateIndex==-1 || upperStateIndex==-1){
				return conditionalDistribution;
			}

			//Get least value of the density of non-zero states surrounding discontinuous state.
			double densityToInterpolate=-1;
			if (densities[lowerStateIndex]<=densities[upperStateIndex]){
				densityToInterpolate=densities[lowerStateIndex];
			}
			else{
				densityToInterpolate=densities[upperStateIndex];
			}

			//Calculate range related to discontinuous state.
			double[] bounds;
			try {
				range = (Range) ranges.get(discontStateIndex);	
				bounds = MathsHelper.scaleInfinitiesNotRangeClass(
						range.getLowerBound(), 
						range.getUpperBound());
			} catch (MinervaRangeException e) {
				throw new NPTGeneratorException(e);
			}

			//Calculate upper and lower bounds for the range of the current state
			double lower = bounds[0];
			double upper = bounds[1];

			//Integer intervals include their upper bound
			if (currentFunctionNode.get() instanceof IntegerIntervalEN){
				upper+=1.0;
			}
			
			// A zero or negative width keeps the state's original zero value.
			if ((upper-lower)<=0){
				newConditionalDistribution[discontStateIndex] = conditionalDistribution[discontStateIndex];
			}
			else {
				//Calculate new discontinous densities based on the smaller surrounding non-zero density and the range
				densities[discontStateIndex]= densityToInterpolate;
				newConditionalDistribution[discontStateIndex] = (upper - lower)*densities[discontStateIndex];
			}
			
			//update original NPT prob value.
			conditionalDistribution[discontStateIndex]=newConditionalDistribution[discontStateIndex];

		}
		return conditionalDistribution;
	}
}

package uk.co.weltevik.minerva.util.nptgenerator;

import com.singularsys.jep.JepException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.corebn.JunctionTreeTooLargeException;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.MixMinMax;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMax;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMean;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMin;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WeightedFunction;

/**
 * Generates a NPT from an expression and list of node states.
 */
public abstract class Function {

    /**
     * Two rows: indexes 0 to 6 in the first and the matching values in the second.
     */
    public final static double VARIANCE_MAP[][] = {{0, 1, 2, 3, 4, 5, 6},
										{0.0005, 0.001, 0.005, 0.01, 0.05, 0.1, 0.5}};
    public static final String NEWLINE = System.getProperty("line.separator");
    public static final char TAB = '\t';
    
    /** a list of all the allowed characters in functions */
    public static final String ALLOWED_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890 \"!&()<>|-+*/^=,._" + NEWLINE + TAB;

    /** the weighted function classes */
    public static final Class[] WEIGHTED_FUNCTIONS = {WMin.class, WMax.class, WMean.class, MixMinMax.class};
    
    /**
     * The node of the function being evaluated on the current thread. Set by the constructor and by
     * {@link #calculateFunction}.
     */
    static final ThreadLocal<ExtendedNode> currentFunctionNode = new ThreadLocal<ExtendedNode>();
    /** the expressions (formulae and single values) that define the function */
    String[] expressions;
    /** the extended node the function is connected to */
    public ExtendedNode extendedFunctionNode = null;
    /** the number of states in the NPT representing the number of columns */
    int numberOfStates = -1;
    /** stores the parent nodes, required for many evaluation methods */
    List parentNodes = null;
    /** the single column NPT to which the weighting is applied */
    double[] singleColumnNPT = null;
    /** the cumulative NPT sum for the last parent column evaluated */
    double[] CumNPTSumLast = null;
    /** whether sampling should be used to generate the Node Probability Table */
    boolean forceSampling = false;
    /** the function type name */
    private String currentFunctionType = "";
    
	/** maximum possible value reached from NPT generation - for scaling in sampling */
    private double maximumValueReached = -Double.MIN_VALUE;
    /** minimum possible value reached from NPT generation - for scaling in sampling */
    private double minimumValueReached = Double.MAX_VALUE;

    public ArrayList _paramCapture = null;
    public ArrayList _sampleValCapture = null;

    /*
     *  Null object Design Pattern
     */
    public Function() {}
    
    /**
     * Creates a new instance of Function.
     *
     * @param extendedNode the node the function is connected to
     * @param parents a list of the parent Extended Nodes of the node that the function is connected to - this is used for sampling.
     * @param expressions the expressions (typically formulae and single values) that define the function - remember that
     * parameters such as the mean can be the function of a parent.
     * @param functionType the function type (e.g. "Uniform")
     * @throws NPTGeneratorException if there is an error with the expressions and parents
     * @throws InconsistentEvidenceException if the evidence on the node is inconsistent
     */
    public Function(ExtendedNode extendedNode, List parents, String[] expressions, String functionType) throws NPTGeneratorException, InconsistentEvidenceException {
        this.extendedFunctionNode = extendedNode;
        /* lets code without a Function instance find the node being evaluated on this thread */
        currentFunctionNode.set(extendedNode);
        this.expressions = expressions;
        this.currentFunctionType = functionType;
        this.parentNodes = parents;
        
	    /* sizing the node's states may exhaust memory, in which case the user is warned */
	    try {
	        // Sizing the states of a large node may raise OutOfMemoryError; it is reported to the
	        // user and turned into JunctionTreeTooLargeException.
	        numberOfStates = extendedFunctionNode.getExtendedStates().size();
	    } catch (OutOfMemoryError e) {
	    	(new JOptionMessageHandler()).showMessageDialog(Logger.getTopLevelComponent(),
	    			"[6] Memory required exceeds that available.", "Out of Memory", 0);
	    	throw new JunctionTreeTooLargeException("[6] Memory required exceeds that available while sizing the node probability table.");
	    }
	    // Both arrays have one entry per node state; updatesNPTColumnSize must be called whenever
	    // the states change.
	    singleColumnNPT = new double[numberOfStates];
	    CumNPTSumLast = new double[numberOfStates];
    }

	/**
	 * Returns the display name of the function.
	 * @return the display name of the function
	 */
	public abstract String getDisplayName();
    
    /**
     * Returns the parameter names for the function.
     * @return the parameter names for the function
     */
    public abstract String[] getParameterDisplayNames();

    /**
     * Updates the NPT column (numberOfStates) size and the single column NPT arrays from the node's current states.
     */
    public void updatesNPTColumnSize() {
    	// Replaces rather than clears the arrays, so any accumulated column values are lost.
    	numberOfStates = extendedFunctionNode.getExtendedStates().size();
    	singleColumnNPT = new double[numberOfStates];
	    CumNPTSumLast = new double[numberOfStates];
    }
    
    
    /**
     * Calculates the probability mass for the chosen function. This has to be overridden for each function.
     * 
     * @param values the values of the parents
     * @throws NPTGeneratorException if there is an error from the expressions
     * @throws NPTGeneratorInsufficientStateRangeException if the state range is insufficient
     * @throws ExtendedBNException 
     */
    abstract public void calculateProbability(DataSet values) throws ExtendedBNException, NPTGeneratorInsufficientStateRangeException, NPTGeneratorException;
    
    /**
     * Gets the mean value for the distribution.
     * @param values the values of the parents
     * @return the mean
     */
    public abstract double calculateMean(DataSet values) throws NPTGeneratorException;
    /**
     * Gets the variance value for the distribution.
     * @param values the values of the parents
     * @return the variance
     */
    public  abstract double calculateVariance(DataSet values) throws NPTGeneratorException;
    
    /**
     * Gets the mean value, from the parameters.
     * @param params the parameters - as taken from the NPT column evaluation routine
     * @return the mean
     */
    public  abstract double calculateMeanFromParameter(double[] params) throws NPTGeneratorException;
    /**
     * Gets the variance value, from the parameters.
     * @param params the parameters - as taken from the NPT column evaluation routine
     * @return the variance
     */
    public abstract double calculateVarianceFromParameter(double[] params) throws NPTGeneratorException;
    
    /**
     * Evaluates the parameters of the distribution for the given parent values.
     * 
     * @param values the parent values
     * @return the parameters, or {@code null} if the function does not expose them
     */
    public double[] evaluateParams(DataSet values) throws NPTGeneratorException {
    	return null;
    }
    
    /**
     * The probability mass of a single child state.
     * @return the mass, or {@code Double.NaN} if the function does not compute it
     */
    public double computeForChildState(double lowerBound, double upperBound, double[] params, boolean isIntegerInterval) {
    	return Double.NaN;
    }
    
    /*
     * The indexes of the truncation bounds, appended to the expression list.
     */
    private int truncLowerIndex = -1;
    private int truncUpperIndex = -1;
    
    protected void setTruncation(String lowerParameter, String upperParameter) {
    	// The two bounds are appended after the existing expressions; their indexes are kept so
    	// that isTruncated and the evaluators can find them.
    	String[] truncatedExpressions = new String[expressions.length + 2];
    	System.arraycopy(expressions, 0, truncatedExpressions, 0, expressions.length);
    	truncLowerIndex = expressions.length;
    	truncUpperIndex = expressions.length + 1;
    	truncatedExpressions[truncLowerIndex] = lowerParameter;
    	truncatedExpressions[truncUpperIndex] = upperParameter;
    	expressions = truncatedExpressions;
    }
    
    /**
     * A function counts as truncated only after setTruncation has been called.
     */
    public boolean isTruncated() {
    	return truncLowerIndex >= 0 && truncUpperIndex >= 0;
    }
    
    /**
     * Adds the truncated distribution's mass for each child state to the single column NPT and
     * interpolates any discontinuities.
     * 
     * @return {@code true} if this function is truncated and the column has been filled
     */
    public boolean applyTruncatedColumn(DataSet values) throws NPTGeneratorException {
    	if(!isTruncated())
    		return false;
    	
    	// Parameters carry the window and its mass at the end so that childStateMass can clip and
    	// renormalise.
    	double[] params = evaluateParamsForRebin(values);
    	if(params == null)
    		throw new NPTGeneratorException("Truncation is not supported by function " + currentFunctionType + " on node " + extendedFunctionNode.getName().getShortDescription() + ": it does not expose its distribution parameters.");
    	
    	List extendedStates = extendedFunctionNode.getExtendedStates();
    	for(int i = 0; i < extendedStates.size(); i++) {
    		Range range = ((ExtendedState) extendedStates.get(i)).getRange();
    		// NaN masses are skipped, so those states keep whatever the column already held.
    		double mass = childStateMass(range.getLowerBound(), range.getUpperBound(), params, hostIsIntegerInterval());
    		if(!Double.isNaN(mass)) {
    			setPossibleMaxOrMinVaule(mass);
    			singleColumnNPT[i] += mass;
    		}
    	}
    	
		// Clipping can leave zero states between non-zero ones; interpolation fills them from
		// their neighbours.
		checkDiscontinuityAndInterpolate();
    	
    	return true;
    }
    
    /**
     * Whether the host node has integer interval states.
     */
    private boolean hostIsIntegerInterval() {
    	return extendedFunctionNode instanceof IntegerIntervalEN;
    }
    
    /**
     * Whether the clipped range is empty - a continuous interval needs positive width, while an
     * integer state with equal bounds still holds mass.
     */
    private static boolean clippedRangeIsEmpty(double lowerBound, double upperBound, boolean isIntegerInterval) {
    	// Integer states are closed at both ends, so [3,3] still holds the value 3; a continuous
    	// [3,3] has no width and so no mass.
    	return isIntegerInterval ? lowerBound > upperBound : lowerBound >= upperBound;
    }
    
    /**
     * As {@link #evaluateParams(DataSet)}, but when truncated the parameters are followed by the
     * truncation window bounds and the mass the distribution places inside the window.
     * 
     * @return the (possibly extended) parameters, or {@code null} if the function does not expose them
     */
    public final double[] evaluateParamsForRebin(DataSet values) throws NPTGeneratorException {
    	// The window is evaluated per parent combination here, unlike clipStateRangesToTruncation,
    	// which evaluates it with no parent values.
    	double[] params = evaluateParams(values);
    	if(params == null || !isTruncated())
    		return params;
    	
    	double[] windowFractions = evaluateTruncationWindow(values);
    	double coefficient = 0d;
    	// An empty or inverted window keeps a coefficient of zero, which makes childStateMass
    	// return zero for every state.
    	if(!clippedRangeIsEmpty(windowFractions[0], windowFractions[1], hostIsIntegerInterval())) {
    		coefficient = this.computeForChildState(windowFractions[0], windowFractions[1], params, hostIsIntegerInterval());
    		// A NaN mass from the function is treated as no mass inside the window.
    		if(Double.isNaN(coefficient))
    			coefficient = 0d;
    	}
    	
    	// Layout: the base parameters, then window lower, window upper and window mass, which
    	// childStateMass reads back from the end.
    	double[] extendedParams = new double[params.length + 3];
    	System.arraycopy(params, 0, extendedParams, 0, params.length);
    	extendedParams[params.length] = windowFractions[0];
    	extendedParams[params.length + 1] = windowFractions[1];
    	extendedParams[params.length + 2] = coefficient;
    	return extendedParams;
    }
    
    /**
     * The mass a distribution places in one child state; when truncated, the state is clipped to the
     * window and the mass divided by the mass inside the window.
     * 
     * @param lowerBound the lower bound of the child state
     * @param upperBound the upper bound of the child state
     * @param params the array returned by {@link #evaluateParamsForRebin(DataSet)}
     * @param isIntegerInterval whether the host node has integer interval states
     * @return the mass
     */
    public final double childStateMass(double lowerBound, double upperBound, double[] params, boolean isIntegerInterval) {
    	// Untruncated functions, or those without parameters, take the distribution's own mass for
    	// the whole state.
    	if(!isTruncated() || params == null)
    		return this.computeForChildState(lowerBound, upperBound, params, isIntegerInterval);
    	
    	// The truncation window and its mass are the last three entries, as appended by
    	// evaluateParamsForRebin; e.g. a two-parameter function gives params of length 5 and
    	// offset 2.
    	int offset = params.length - 3;
    	double windowLower = params[offset];
    	double windowUpper = params[offset + 1];
    	double coefficient = params[offset + 2];
    	// A window holding no mass (zero or NaN coefficient) gives every state zero rather than
    	// dividing by zero.
    	if(!(coefficient > 0d))
    		return 0d;
    	
    	// Clipping to the window means a state straddling a window bound only counts the part
    	// inside it.
    	double clippedLowerBound = Math.max(lowerBound, windowLower);
    	double clippedUpperBound = Math.min(upperBound, windowUpper);
    	if(clippedRangeIsEmpty(clippedLowerBound, clippedUpperBound, isIntegerInterval))
    		return 0d;
    	
    	double mass = this.computeForChildState(clippedLowerBound, clippedUpperBound, params, isIntegerInterval);
    	// Renormalises by the mass inside the window; e.g. a state holding 0.2 of a window that
    	// holds 0.5 of the distribution gets 0.4.
    	return Double.isNaN(mass) ? Double.NaN : (mass / coefficient);
    }
    
    /**
     * Evaluates the truncation window, clipped to the host node's state range.
     */
    private double[] evaluateTruncationWindow(DataSet values) throws NPTGeneratorException {
		double truncationLowerBound;
		double truncationUpperBound;
		try {
			truncationLowerBound = this.evaluateExpressionAsDouble(values, truncLowerIndex);
			truncationUpperBound = this.evaluateExpressionAsDouble(values, truncUpperIndex);
		} catch(JepException je) {
			throw new NPTGeneratorException("Could not evaluate the truncation bounds of " + currentFunctionType + " on node " + extendedFunctionNode.getName().getShortDescription() + ": " + je.getMessage(), je);
		}
		// NaN arises when an expression fails to evaluate or does not yield a number.
		if(Double.isNaN(truncationLowerBound) || Double.isNaN(truncationUpperBound))
			throw new NPTGeneratorException("The truncation bounds of " + currentFunctionType + " on node " + extendedFunctionNode.getName().getShortDescription() + " did not evaluate to numbers (lower=" + truncationLowerBound + ", upper=" + truncationUpperBound + ").");
		
		List extendedStates = extendedFunctionNode.getExtendedStates();
		Range firstRange = ((ExtendedState) extendedStates.get(0)).getRange();
		Range lastRange = ((ExtendedState) extendedStates.get(extendedStates.size() - 1)).getRange();
		// The window is clipped to the node's outermost state bounds, so a bound beyond the state
		// range behaves like the range edge; this needs at least one state.
		if(truncationLowerBound < firstRange.getLowerBound())
			truncationLowerBound = firstRange.getLowerBound();
		if(truncationUpperBound > lastRange.getUpperBound())
			truncationUpperBound = lastRange.getUpperBound();
		
		return new double[] {truncationLowerBound, truncationUpperBound};
    }
    
    /**
     * Clips the state ranges in the list to the truncation window. A state wholly outside the window
     * is replaced by a zero-width range at its lower bound and marked in the returned mask.
     * A window that no state falls inside is rejected.
     * 
     * @return for each state, whether it lies outside the window
     */
    private boolean[] clipStateRangesToTruncation(List childStateInformation) throws NPTGeneratorException, MinervaRangeException {
		// the bounds are evaluated without any parent values
		double truncationLowerBound;
		double truncationUpperBound;
		try {
			// An empty DataSet means bound expressions that name parents cannot pick up parent
			// values here.
			truncationLowerBound = this.evaluateExpressionAsDouble(new DataSet(), truncLowerIndex);
			truncationUpperBound = this.evaluateExpressionAsDouble(new DataSet(), truncUpperIndex);
		} catch(JepException je) {
			throw new NPTGeneratorException("Could not evaluate the truncation bounds of " + currentFunctionType + " on node " + extendedFunctionNode.getName().getShortDescription() + ": " + je.getMessage(), je);
		}
		// A window with no width is refused outright, before any state is clipped.
		if(Double.isNaN(truncationLowerBound) || Double.isNaN(truncationUpperBound) || clippedRangeIsEmpty(truncationLowerBound, truncationUpperBound, hostIsIntegerInterval()))
			throw new NPTGeneratorException("The truncation window of " + currentFunctionType + " on node " + extendedFunctionNode.getName().getShortDescription() + " is not a usable interval (lower=" + truncationLowerBound + ", upper=" + truncationUpperBound + ").");
		
		boolean[] statesOutsideOfWindow = new boolean[childStateInformation.size()];
		boolean anyStateInWindow = false;
		for(int i = 0; i < childStateInformation.size(); i++) {
			Object stateInformation = childStateInformation.get(i);
			// States without a range are left in the list unchanged and are never marked as
			// outside the window.
			if(stateInformation instanceof Range) {
				Range currentRange = (Range) stateInformation;
				double clippedLowerBound = Math.max(currentRange.getLowerBound(), truncationLowerBound);
				double clippedUpperBound = Math.min(currentRange.getUpperBound(), truncationUpperBound);
				// A state wholly outside the window keeps a zero-width range at its lower bound so
				// the list keeps one entry per state and the indexes still match the NPT column.
				if(clippedRangeIsEmpty(clippedLowerBound, clippedUpperBound, hostIsIntegerInterval())) {
					statesOutsideOfWindow[i] = true;
					clippedLowerBound = currentRange.getLowerBound();
					clippedUpperBound = currentRange.getLowerBound();
				} else {
					anyStateInWindow = true;
				}
				childStateInformation.set(i, new Range(clippedLowerBound, clippedUpperBound));
			}
		}
		// At least one state must overlap the window, or every column would be all zeros.
		if(!anyStateInWindow)
			throw new NPTGeneratorException("The truncation window [" + truncationLowerBound + ", " + truncationUpperBound + "] of " + currentFunctionType + " on node " + extendedFunctionNode.getName().getShortDescription() + " lies entirely outside the node's state range.");
		return statesOutsideOfWindow;
    }
    
    /**
     * Zeroes the states outside the window and rescales the weights of those within it.
     */
    private void applyTruncationMask(boolean[] statesOutsideOfWindow) {
		double sumOfMasses = 0d;
		// Only indexes present in both arrays are looked at; states in the column beyond the mask
		// are left as they are and not counted in the sum.
		for(int i = 0; i < singleColumnNPT.length && i < statesOutsideOfWindow.length; i++) {
			if(statesOutsideOfWindow[i])
				singleColumnNPT[i] = 0d;
			else
				sumOfMasses += singleColumnNPT[i];
		}
		// An all-zero column is left as it is rather than divided by zero.
		if(sumOfMasses <= 0d)
			return;
		// Rescales so the states inside the window sum to 1; e.g. masses 0.2 and 0.3 inside become
		// 0.4 and 0.6.
		for(int i = 0; i < singleColumnNPT.length; i++)
			singleColumnNPT[i] = singleColumnNPT[i] / sumOfMasses;
    }
	
	/**
	 * The parameter names declared by the class behind a function type.
	 * 
	 * @param functionString the function type
	 * @return a copy of the names, or {@code null} if they cannot be read
	 */
	public static String[] parameterDisplayNames(String functionString) {
		try {
			// Reads a public static field "parameterDisplayNames" by reflection, so a function
			// class without that field yields null here.
			String[] names = (String[]) resolveFunctionClass(functionString).getField("parameterDisplayNames").get(null);
			// A clone is returned so that callers cannot change the class's own array.
			return (names == null ? null : names.clone());
		} catch(Throwable t) {
			return null;
		}
	}
	
	/**
	 * The fixed number of parameters a function type requires, or -1 if none is fixed. Memoised.
	 * 
	 * @param functionString the function type
	 * @return the fixed number of parameters required, or -1 if not specified
	 */
	public static int requiredArity(String functionString) {
		if(functionString == null)
			return -1;
		// The result per function type is memoised for the life of the JVM, so a change in a
		// class's declared names is not seen after the first call.
		Integer cached = REQUIRED_ARITY.get(functionString);
		if(cached != null)
			return (cached.intValue());
		int requiredArity;
		// Expression-based types take any number of parameters.
		if(functionString.equals("Arithmetic") || functionString.equals("Comparative") || functionString.equals(MultinomialLogit.displayName) || functionString.equals("Probit"))
			requiredArity = -1;
		else {
			requiredArity = declaredArity(functionString);
			// Zero declared names, unreadable names, or a class that cannot report per-state mass
			// all count as no fixed arity.
			if(requiredArity <= 0 || exposesPerStateProbability(functionString) == false)
				requiredArity = -1;
		}
		REQUIRED_ARITY.put(functionString, Integer.valueOf(requiredArity));
		return (requiredArity);
	}
	
	/**
	 * A concurrent map, because requiredArity may be called from several threads.
	 */
	private static final ConcurrentHashMap<String, Integer> REQUIRED_ARITY = new ConcurrentHashMap<String, Integer>();
	
	public static int declaredArity(String functionString) {
		try {
			String[] names = (String[]) resolveFunctionClass(functionString).getField("parameterDisplayNames").get(null);
			return (names == null ? -1 : names.length);
		} catch(Throwable t) {
			// the declared names could not be read
			return (-1);
		}
	}
	
	private static Class<?> resolveFunctionClass(String functionString) throws ClassNotFoundException {
		// The name is looked up with spaces removed, and also as given.
		return (ExpressionSandbox.resolveFunctionClass(functionString.replace(" ",""), functionString));
	}
	
	/**
	 * Whether the class behind a function type overrides both {@link #computeForChildState} and
	 * {@link #evaluateParams}, i.e. can report the probability it puts in a single state.
	 * 
	 * @param functionString the function type
	 * @return whether the function reports per-state probabilities
	 */
	public static boolean exposesPerStateProbability(String functionString) {
		try {
			Class<?> cls = resolveFunctionClass(functionString);
			Method pointwise = cls.getMethod("computeForChildState", double.class, double.class, double[].class, boolean.class);
			Method params = cls.getMethod("evaluateParams", DataSet.class);
			// True only when the class, or a superclass other than Function, overrides both
			// methods; the base versions return NaN and null.
			return(pointwise.getDeclaringClass() != Function.class && params.getDeclaringClass() != Function.class);
		} catch(Throwable t) {
			// if the class cannot be resolved or inspected, assume that it does
			return(true);
		}
	}
	
	/**
	 * Whether the given number of parameters for a function type includes a truncation window
	 * as its last two.
	 * 
	 * @param functionString the function type
	 * @param arity the number of parameters given
	 * @return whether they carry a truncation window
	 */
	public static boolean carriesTruncationWindow(String functionString, int arity) {
		if(isTruncatable(functionString) == false)
			return(false);
		int knownArity = declaredArity(functionString);
		// A truncation window is recognised only by count: exactly two more parameters than the
		// class declares. For example, Normal with 2 declared names and 4 given carries a window.
		return(knownArity >= 0 && arity == (knownArity + 2));
	}

	/**
	 * Whether a truncation window may be offered for this function type.
	 * 
	 * @param functionString the function type
	 * @return whether a truncation window may be offered for it
	 */
	public static boolean isTruncatable(String functionString) {
		if(functionString == null)
			return(false);
		// The global switch turns off all truncation, whatever the function.
		if(Model.DISTRIBUTION_TRUNCATION == false)
			return(false);
		/* already truncated by its own parameters */
		if(functionString.equals("TNormal"))
			return(false);
		/* expression-based functions rather than distributions */
		if(functionString.equals("Arithmetic") || functionString.equals("Comparative") || functionString.equals(MultinomialLogit.displayName) || functionString.equals("Probit"))
			return(false);
		// A type whose declared names cannot be read cannot be told apart from one with a window,
		// so it is refused.
		if(declaredArity(functionString) < 0)
			return(false);
		return(exposesPerStateProbability(functionString));
	}
	
	/**
	 * Why a function may not be truncated on the given node, or {@code null} if it may.
	 * 
	 * @param functionString the function type
	 * @param node the node the function belongs to
	 * @param numberOfParents the number of parent nodes
	 * @return a description of the refusal, or null
	 */
	public static String truncationRefusalReason(String functionString, ExtendedNode node, int numberOfParents) {
		String nodeName = node.getName().getShortDescription();
		// The node must have more than two parents and a function mode of 2 for this refusal to
		// apply; function mode 2 is checked as the code gives it.
		if(Model.BINARY_FACTORIZATION && numberOfParents > 2 && node instanceof ContinuousEN && ((ContinuousEN) node).isDynamicallyDiscretisable() && node.getFunctionMode() == 2)
			return("Truncation is not yet supported on the partitioned table of node " + nodeName + ", which has " + numberOfParents + " parents. Binary factorisation cannot rewrite a partitioned table over more than two parents even without a truncation window, so reduce the node to two parents, or truncate the distribution in a parent that feeds it.");
		if(functionString.equals("TNormal"))
			return("TNormal on node " + nodeName + " is already truncated by its third and fourth parameters; it takes no further truncation window.");
		if(exposesPerStateProbability(functionString) == false)
			return("Truncation is not available on " + functionString + " (node " + nodeName + "): it does not report the probability it puts in a single state, which is what a truncation window is applied to. Truncate the distribution that feeds it instead.");
		if(functionString.equals("Arithmetic") || functionString.equals("Comparative") || functionString.equals(MultinomialLogit.displayName) || functionString.equals("Probit"))
			return("Truncation is not available on " + functionString + " (node " + nodeName + "). Truncating the result of an expression is a statement about the joint distribution of its parents, so renormalising each column cannot express it: a parent combination that barely reaches into the window would be given the same weight as one wholly inside it. Add a child node comparing the result against the bounds and observe it instead.");
		// A ContinuousEN that is not a RankedEN is accepted; IntegerIntervalEN is assumed here to
		// be a ContinuousEN.
		if((node instanceof ContinuousEN) && ((node instanceof RankedEN) == false))
			return(null);
		return("Truncation requires a continuous or integer node; " + nodeName + " is a " + node.getClass().getSimpleName() + ".");
	}
	
	/**
	 * Throws with the refusal reason so that the user sees why truncation was not accepted.
	 */
	private static void checkTruncationAllowed(String functionString, ExtendedNode node, int numberOfParents) throws NPTGeneratorException {
		String reason = truncationRefusalReason(functionString, node, numberOfParents);
		if(reason != null)
			throw new NPTGeneratorException(reason);
	}

    
    /**
     * Evaluates an expression and converts the result to a double. If the result is not a number,
     * Double.NaN is returned.
     *
     * @param values the values to populate the Jep variables
     * @param expressionIndex the index of the expression
     * @return the double resulting from the expression
     * @throws NPTGeneratorException
     * @throws JepException generated from Jep unable to parse an expression
     */
    public double evaluateExpressionAsDouble(DataSet values, int expressionIndex) throws NPTGeneratorException, JepException {
    	// Evaluation errors arrive as a null object, which becomes NaN here.
    	Object value = this.evaluateExpressionAsObject(values, expressionIndex);
		double doubleValue = Double.NaN;
		if(value instanceof Number) {
			doubleValue = ((Number) value).doubleValue();
		}
		return(doubleValue);
    }

    /**
     * Each thread keeps its own cache of parsers keyed by the expression text, since a parser
     * holds variable values and must not be shared between threads.
     */
    private static final ThreadLocal<Hashtable> parsedExpressions = ThreadLocal.withInitial(() -> new Hashtable<>(10, (float) 0.5));

    public static void resetParserCache() {
        // Clears only the calling thread's cache.
        Function.parsedExpressions.set(new Hashtable(10, (float) 0.5));
    }

    /**
     * Evaluates an expression, using a per-thread cache of parsed expressions. Evaluation errors yield null.
     *
     * @param values the values to populate the Jep variables
     * @param expressionIndex the index of the expression
     * @return the resulting Object from the expression
     * @throws NPTGeneratorException
     * @throws JepException
     */
    public Object evaluateExpressionAsObject(DataSet values, int expressionIndex) throws NPTGeneratorException, JepException {
		ExpressionParser expressionParser;
		Object returnObject;
		
        String expressionString = expressions[expressionIndex];
        Hashtable threadCache = parsedExpressions.get();
        
        // The cache key is the expression text alone, so the same text on different nodes shares
        // one parser; variables are therefore re-added on every call.
        expressionParser = (ExpressionParser) threadCache.get(expressionString);
		if(expressionParser == null) {
			expressionParser = new ExpressionParser();
            // Variables are added before parsing so the parser knows the names the expression
            // uses.
            expressionParser.addDataSetVars(values);
            expressionParser.addVariableVars(extendedFunctionNode.getExpressionVariables().getVariables());
			expressionParser.parse(expressionString);
			threadCache.put(expressionString, expressionParser);

		}
        // Reapplies the current values, as a cached parser still holds those of its last use.
        expressionParser.addDataSetVars(values);
        expressionParser.addVariableVars(extendedFunctionNode.getExpressionVariables().getVariables());
		returnObject = null;
		try {			
			// A JepException from evaluation is swallowed and yields null; parse errors above
			// still propagate.
			returnObject = expressionParser.evaluate();			
		} catch(JepException e) {
			e.getMessage();
		}
		return(returnObject);
    }

    

    /**
     * Whether sampling is forced when generating the NPT for this function.
     */
    public boolean isForceSampling() {
        return forceSampling;
    }

    /**
     * Sets whether sampling is forced when generating the NPT for this function.
     *
     * @param forceSampling if true, forces the use of sampling
     */
    public void setForceSampling(boolean forceSampling) {
        this.forceSampling = forceSampling;
    }

    /**
     * Generates the Node Probability Table for this node using the expressions <code>expressions</code>, without
     * sampling, producing a single column.
     *
     * @throws JepException generated from Jep unable to parse an expression
     * @throws NPTGeneratorException thrown if the NPT cannot be generated
     */
    protected void generateNPTForNodeWithoutSampling() throws
            NPTGeneratorException, JepException {
        try {
            List extendedStates = extendedFunctionNode.getExtendedStates();
            List childStateInformation = new ArrayList();
            /*
             * collect the range of each state, or the state itself where it has no range
             */
            for(int i = 0; i < extendedStates.size(); i++) {
                ExtendedState state = (ExtendedState) extendedStates.get(i);

                if(state.getRange() != null) {
                    Range r = state.getRange();

                    // Integer interval nodes with non-continuous functions get a new Range with
                    // the same bounds, so the stored state range is not shared.
                    if(extendedFunctionNode instanceof IntegerIntervalEN && !isCurrentFunctionTypeContinuous()) {

                        double lower = r.getLowerBound();
                        double upper = r.getUpperBound();

                        r = new Range(lower, upper);
                    }
                    childStateInformation.add(r);
                } else {
                    childStateInformation.add(state);
                }
            }

            /* when truncated, the state ranges are clipped to the window and the states outside it masked */
            boolean[] statesOutsideOfWindow = null;
            // Clipping happens before calculation, so the distribution's mass is computed over the
            // clipped ranges only.
            if(isTruncated()) {
            	statesOutsideOfWindow = clipStateRangesToTruncation(childStateInformation);
            }
            
            singleColumnNPT = Function.calculateFunction(currentFunctionType,
                    childStateInformation,
                    expressions,
                    extendedFunctionNode);
            
            // Masking after calculation zeroes states outside the window and renormalises the
            // rest.
            if(isTruncated() && statesOutsideOfWindow != null) {
            	applyTruncationMask(statesOutsideOfWindow);
            }
        } catch(MinervaRangeException mre) {
            throw new NPTGeneratorException(mre);
        }
    }
    
    /**
     * Checks to see if the function type is continuous or not.
     *
     * @return is the function type continuous
     */
    public boolean isCurrentFunctionTypeContinuous() {
        if(currentFunctionType.equals("Beta") ||
                currentFunctionType.equals("BetaPert") ||
                currentFunctionType.equals("ChiSquared") ||
                currentFunctionType.equals("Exponential") ||
                currentFunctionType.equals("ExtremeValue") ||
                currentFunctionType.equals("Gamma") ||
                currentFunctionType.equals("Logistic") ||
                currentFunctionType.equals("LogNormal") ||
                currentFunctionType.equals("Normal") ||
                currentFunctionType.equals("Student") ||
                currentFunctionType.equals("TNormal") ||
                currentFunctionType.equals("Triangle") ||
                currentFunctionType.equals("Uniform") ||
                currentFunctionType.equals("Cauchy") ||
                currentFunctionType.equals("Pareto") ||
                currentFunctionType.equals("Laplace") ||
                currentFunctionType.equals("GEV") ||
                currentFunctionType.equals("GeneralisedPareto") ||
                currentFunctionType.equals("Weibull")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests for whether the function type is a "long-tail" distribution.
     *
     * @return whether the function type is a "long-tail" distribution
     */
    public boolean isCurrentFunctionTypeLongTail() {
        if(currentFunctionType.equals("ChiSquared") ||
                currentFunctionType.equals("Exponential") ||
                currentFunctionType.equals("Gamma") ||
                currentFunctionType.equals("Pareto") ||
                currentFunctionType.equals("Laplace") ||
                currentFunctionType.equals("Weibull")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests for whether the function type is an "extreme-tailed" distribution.
     *
     * @return whether the function type is an "extreme-tailed" distribution
     */
    public boolean isCurrentFunctionTypeExtremeTail() {
        if(currentFunctionType.equals("ExtremeValue") ||
                currentFunctionType.equals("GEV") ||
                currentFunctionType.equals("GeneralisedPareto") ||
                currentFunctionType.equals("Cauchy") ||
                currentFunctionType.equals("LogNormal")) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Checks to see if the function type is discrete or not.
     *
     * @return is the function type discrete
     */
    public boolean isCurrentFunctionTypeDiscrete() {
        if(currentFunctionType.equals("Binomial") ||
                currentFunctionType.equals("Poisson") ||
                currentFunctionType.equals("Geometric") ||
                currentFunctionType.equals("Hypergeometric") ||
                currentFunctionType.equals("NegativeBinomial")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Whether the function yields discrete state probabilities; false unless overridden.
     *
     * @return whether the function yields discrete state probabilities
     */
    public boolean producesDiscreteStateProbabilities() {
    	return false;
    }
    
    /**
     * Tests for whether the function type is a "strongly bounded" distribution.
     *
     * @return whether the function type is a "strongly bounded" distribution
     */
    public boolean isCurrentFunctionBounded() {
        if(currentFunctionType.equals("Beta") ||
                currentFunctionType.equals("BetaPert") ||
                currentFunctionType.equals("TNormal") ||
                currentFunctionType.equals("Triangle") ||
                currentFunctionType.equals("Uniform") ||
                currentFunctionType.equals("Hypergeometric") ||
                currentFunctionType.equals("Binomial")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests for whether the function type is a "zero bounded" distribution.
     *
     * @return whether the function type is a "zero bounded" distribution
     */
    public boolean isCurrentFunctionZeroBounded() {
        if(currentFunctionType.equals("Gamma") ||
                currentFunctionType.equals("Binomial") ||
                currentFunctionType.equals("Exponential") ||
                currentFunctionType.equals("Geometric") ||
                currentFunctionType.equals("Poisson") ||
                currentFunctionType.equals("NegativeBinomial") ||
                currentFunctionType.equals("Hypergeometric") ||
                currentFunctionType.equals("LogNormal") ||
                currentFunctionType.equals("Weibull") ||
                currentFunctionType.equals("Pareto") ||
                currentFunctionType.equals("ChiSquared") ||
                currentFunctionType.equals("Binomial")) {
            return true;
        } else {
            return false;
        }
    }

	/**
     * Returns an instance of the weighted function class whose true name matches the given one.
     *
     * @param trueName the true name of the weighted function
     * @return an instance of that class, or null if none matches
     * @throws InstantiationException thrown if there are issues creating the object
     * @throws IllegalAccessException thrown if there are issues accessing the object
     */
	public static WeightedFunction getDummyWeightedFunctionFromTrueName(String trueName) throws InstantiationException, IllegalAccessException {
        // A new instance is made for every class checked until a match is found.
        for(int i = 0; i < WEIGHTED_FUNCTIONS.length; i++) {
            Class weightedClass = WEIGHTED_FUNCTIONS[i];
            WeightedFunction wf = (WeightedFunction) weightedClass.newInstance();

            if(wf.getTrueName().equals(trueName)) {
                return wf;
            }
        }
        return null;
    }
    
    /**
     * Creates a new Function based on the function type and parameter expressions.
     *
     * @param functionType the name of the function being used
     * @param node the extended node associated with this parameter expression
     * @param parents the list of parent extended nodes
     * @param functionParams the expressions/values associated with the function, optionally followed by a truncation window
     * @return the function object with the parameter expressions/values attached
     * @throws NPTGeneratorException is thrown if this is an invalid function type or the truncation is not allowed
     */
    public static Function createFunction(String functionType, ExtendedNode node, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
    	Function function;
        if(functionType.equals("Normal")) {
            function = Normal.Normal(node, parents, functionParams);
        } else if(functionType.equals("TNormal")) {
            function = TNormal.TNormal(node, parents, functionParams);
        } else if(functionType.equals("Binomial")) {
            function = Binomial.Binomial(node, parents, functionParams);
        } else if(functionType.equals("BetaPert")) {
        	function = BetaPert.BetaPert(node, parents, functionParams);
        } else if(functionType.equals("Beta")) {
            function = Beta.Beta(node, parents, functionParams);
        } else if(functionType.equals("ChiSquared")) {
            function = ChiSquared.ChiSquared(node, parents, functionParams);
        } else if(functionType.equals("Gamma")) {
            function = Gamma.Gamma(node, parents, functionParams);
        } else if(functionType.equals("ExtremeValue")) {
            function = ExtremeValue.ExtremeValue(node, parents, functionParams);
        } else if(functionType.equals("Exponential")) {
            function = Exponential.Exponential(node, parents, functionParams);
        } else if(functionType.equals("NegativeBinomial")) {
            function = NegativeBinomial.NegativeBinomial(node, parents, functionParams);
        } else if(functionType.equals("Poisson")) {
            function = Poisson.Poisson(node, parents, functionParams);
        } else if(functionType.equals("Arithmetic")) {
            function = Arithmetic.Arithmetic(node, parents, functionParams);
        } else if(functionType.equals("Geometric")) {
            function = Geometric.Geometric(node, parents, functionParams);
        } else if(functionType.equals("Hypergeometric")) {
            function = Hypergeometric.Hypergeometric(node, parents, functionParams);
        } else if(functionType.equals("LogNormal")) {
            function = LogNormal.LogNormal(node, parents, functionParams);
        } else if(functionType.equals("Logistic")) {
            function = Logistic.Logistic(node, parents, functionParams);
        } else if(functionType.equals("Student")) {
            function = Student.Student(node, parents, functionParams);
        } else if(functionType.equals("Triangle")) {
            function = Triangle.Triangle(node, parents, functionParams);
        } else if(functionType.equals("Weibull")) {
            function = Weibull.Weibull(node, parents, functionParams);
        } else if(functionType.equals("Uniform")) {
            function = Uniform.Uniform(node, parents, functionParams);
        } else if(functionType.equals("Cauchy")) {
            function = Cauchy.Cauchy(node, parents, functionParams);
        } else if(functionType.equals("Pareto")) {
            function = Pareto.Pareto(node, parents, functionParams);
        } else if(functionType.equals("Laplace")) {
            function = Laplace.Laplace(node, parents, functionParams);
        } else if(functionType.equals("GEV")) {
            function = GEV.GEV(node, parents, functionParams);
        } else if(functionType.equals("GeneralisedPareto")) {
            function = GeneralisedPareto.GeneralisedPareto(node, parents, functionParams);
        } else if(functionType.equals("Comparative")) {
            function = Comparative.Comparative(node, parents, functionParams);
        } else if(functionType.equals(MultinomialLogit.displayName)) {
            function = MultinomialLogit.MultinomialLogit(node, parents, functionParams);
        } else if(functionType.equals("Probit")) {
            function = Probit.Probit(node, parents, functionParams);
        } else if(NFold.isNFold(functionType)) {
            function = NFold.NFold(node, parents, functionParams);
        } else if(functionType.equals("CompoundSum")) {
            function = CompoundSum.CompoundSum(node, parents, functionParams);
        } else if(PointAvailability.isPointAvailability(functionType)) {
            function = PointAvailability.PointAvailability(node, parents, functionParams);
        } else {
            throw new NPTGeneratorException("Function " + functionType + " is not currently supported.");
        }
        // The window is detected by parameter count before checks, so an extra pair of parameters
        // on a disallowed node raises an error rather than being ignored.
        if(Model.DISTRIBUTION_TRUNCATION && functionParams != null && carriesTruncationWindow(functionType, functionParams.size())) {
        	// The window entries sit just after the declared parameters, so their index is that
        	// declared count.
        	int numberOfParameters = function.getParameterDisplayNames().length;
        	checkTruncationAllowed(functionType, node, (parents == null ? 0 : parents.size()));
        	function.setTruncation(String.valueOf(functionParams.get(numberOfParameters)), String.valueOf(functionParams.get(numberOfParameters + 1)));
        }
        
        return function;
    }
    
    /**
     * Calculates a single NPT column for the given function type over the given state information.
     *
     * @param functionType the name of the function being used
     * @param stateInformation the state ranges (or states) of the node
     * @param functionParams the parameter expressions of the function
     * @param extendedFunctionNode the node the function belongs to
     * @return the calculated single column for the NPT
     * @throws NPTGeneratorException is thrown if this is an invalid function type or a range is invalid
     * @throws JepException generated from Jep unable to evaluate an expression
     */
    public static double[] calculateFunction(String functionType, List stateInformation, String[] functionParams, ExtendedNode extendedFunctionNode) throws NPTGeneratorException, JepException {
    	// Set first so the static interpolation helper can tell whether this node has integer
    	// states.
    	currentFunctionNode.set(extendedFunctionNode);
        double[] function;

        ExpressionParser parser = ExpressionParser.getInstance();

        List variables = extendedFunctionNode.getExpressionVariables().getVariables();
        
        try {
            parser.addVariableVars(variables);
            
            Object parsedParameters[] = new Object[functionParams.length];
            
            for(int i = 0; i < functionParams.length; i++) {
				try {
                    // Plain numbers are used directly; anything else is parsed and evaluated as an
                    // expression.
                    parsedParameters[i] = new Double(functionParams[i]);
                }
				catch(Exception e) {
                    // not a plain number, so parse and evaluate it as an expression
					try {
						parser.parse(functionParams[i]);
					} catch(JepException e1) {
						e1.getMessage();
						// After a parse failure the variables are removed and the error is passed
						// on to the caller.
						parser.removeVariableVars(variables);
						throw e1;
					}
					parsedParameters[i] = parser.evaluate();
				}
			}

			/* NORMAL DISTRIBUTION */
			if(functionType.equals("Normal")) {
                function = Normal.Normal(stateInformation, ((Number) parsedParameters[0]).doubleValue(), ((Number) parsedParameters[1]).doubleValue());
            }
            /* TRUNCATED NORMAL DISTRIBUTION */
			else if(functionType.equals("TNormal")) {			
				
                double upper = ((Number) parsedParameters[3]).doubleValue();
				
                function = TNormal.TNormal(stateInformation, ((Number) parsedParameters[0]).doubleValue(), ((Number) parsedParameters[1]).doubleValue(), ((Number) parsedParameters[2]).doubleValue(), upper);
            }
            /* BINOMIAL DISTRIBUTION */
			else if(functionType.equals("Binomial")) {
				
                function = Binomial.Binomial(stateInformation, ((Number) parsedParameters[0]).intValue(), ((Number) parsedParameters[1]).doubleValue());
            }
            /* BETA DISTRIBUTION */
			else if(functionType.equals("Beta")) {
                double upper = ((Number) parsedParameters[3]).doubleValue();
				
                function = Beta.Beta(stateInformation, ((Number) parsedParameters[0]).doubleValue(), ((Number) parsedParameters[1]).doubleValue(), ((Number) parsedParameters[2]).doubleValue(), upper);
            } else if(functionType.equals("BetaPert")) {
                double upper = ((Number) parsedParameters[3]).doubleValue();
            	
            	function = BetaPert.BetaPert(stateInformation, ((Number) parsedParameters[0]).doubleValue(), ((Number) parsedParameters[1]).doubleValue(), ((Number) parsedParameters[2]).doubleValue(), upper);
            }
            /* CHI-SQUARED DISTRIBUTION */
			else if(functionType.equals("ChiSquared")) {
                function = ChiSquared.ChiSquared(stateInformation, ((Number) parsedParameters[0]).doubleValue());
            }
            /* EXPONENTIAL DISTRIBUTION */
			else if(functionType.equals("Exponential")) {
				
                function = Exponential.Exponential(stateInformation, ((Number) parsedParameters[0]).doubleValue());
            }
            /* EXTREME VALUE DISTRIBUTION */
			else if(functionType.equals("ExtremeValue")) {
                function = ExtremeValue.ExtremeValue(stateInformation, ((Number) parsedParameters[0]).intValue(), ((Number) parsedParameters[1]).doubleValue(), ((Number) parsedParameters[2]).doubleValue());
            }
            /* GAMMA DISTRIBUTION */
			else if(functionType.equals("Gamma")) {
				
                function = Gamma.Gamma(stateInformation, ((Number) parsedParameters[0]).doubleValue(), ((Number) parsedParameters[1]).doubleValue());
            }
            /* NEGATIVE BINOMIAL DISTRIBUTION */
			else if(functionType.equals("NegativeBinomial")) {
				
                function = NegativeBinomial.NegativeBinomial(stateInformation, ((Number) parsedParameters[0]).intValue(), ((Number) parsedParameters[1]).doubleValue());
            }
            /* POISSON DISTRIBUTION */
			else if(functionType.equals("Poisson")) {
				
                function = Poisson.Poisson(stateInformation, ((Number) parsedParameters[0]).doubleValue());
            }
            /* UNIFORM DISTRIBUTION */
			else if(functionType.equals("Uniform")) {
				
                double upper = ((Number) parsedParameters[1]).doubleValue();
				function = Uniform.Uniform(stateInformation, ((Number) parsedParameters[0]).doubleValue(), upper);
            }
			/* ARITHMETIC */
			else if(functionType.equals("Arithmetic")) {
				// Only finite results are rounded, so that NaN and infinity pass through
				// unchanged.
				double av = ((Number) parsedParameters[0]).doubleValue();
				if(extendedFunctionNode instanceof IntegerIntervalEN && !Double.isNaN(av) && !Double.isInfinite(av))
					// round to the nearest integer for integer interval nodes
					av = Math.rint(av);
				function = Arithmetic.Arithmetic(stateInformation, av);
            }
            /* GEOMETRIC DISTRIBUTION */
			else if(functionType.equals("Geometric")) {
				
                function = Geometric.Geometric(stateInformation, ((Number) parsedParameters[0]).doubleValue());
            }
            /* HYPERGEOMETRIC DISTRIBUTION */
			else if(functionType.equals("Hypergeometric")) {
				
                function = Hypergeometric.Hypergeometric(stateInformation, ((Number) parsedParameters[0]).intValue(), ((Number) parsedParameters[1]).intValue(), ((Number) parsedParameters[2]).intValue());
            }
            /* LOGNORMAL DISTRIBUTION */
			else if(functionType.equals("LogNormal")) {
				
                function = LogNormal.LogNormal(stateInformation, ((Number) parsedParameters[0]).doubleValue(), ((Number) parsedParameters[1]).doubleValue());
            }
            /* LOGISTIC DISTRIBUTION */
			else if(functionType.equals("Logistic")) {
				
                function = Logistic.Logistic(stateInformation, ((Number) parsedParameters[0]).doubleValue(), ((Number) parsedParameters[1]).doubleValue());
            }
            /* STUDENTS DISTRIBUTION */
			else if(functionType.equals("Student")) {
				
                function = Student.Student(stateInformation, ((Number) parsedParameters[0]).intValue());
            }
            /* TRIANGLE DISTRIBUTION */
			else if(functionType.equals("Triangle")) {
				
                function = Triangle.Triangle(stateInformation, ((Number) parsedParameters[0]).doubleValue(), ((Number) parsedParameters[1]).doubleValue(), ((Number) parsedParameters[2]).doubleValue());
            }
            /* WEIBULL DISTRIBUTION */
			else if(functionType.equals("Weibull")) {
				
                function = Weibull.Weibull(stateInformation, ((Number) parsedParameters[0]).doubleValue(), ((Number) parsedParameters[1]).doubleValue());
            }
            /* CAUCHY DISTRIBUTION */
			else if(functionType.equals("Cauchy")) {
				
                function = Cauchy.Cauchy(stateInformation, ((Number) parsedParameters[0]).doubleValue(), ((Number) parsedParameters[1]).doubleValue());
            }
            /* PARETO DISTRIBUTION */
			else if(functionType.equals("Pareto")) {
				
                function = Pareto.Pareto(stateInformation, ((Number) parsedParameters[0]).doubleValue(), ((Number) parsedParameters[1]).doubleValue());
            }
            /* LAPLACE DISTRIBUTION */
			else if(functionType.equals("Laplace")) {
				
                function = Laplace.Laplace(stateInformation, ((Number) parsedParameters[0]).doubleValue(), ((Number) parsedParameters[1]).doubleValue());
            }
            /* GEV DISTRIBUTION */
			else if(functionType.equals("GEV")) {
				
                function = GEV.GEV(stateInformation, ((Number) parsedParameters[0]).doubleValue(), ((Number) parsedParameters[1]).doubleValue(), ((Number) parsedParameters[2]).doubleValue());
            }
            /* GENERALISED PARETO DISTRIBUTION */
			else if(functionType.equals("GeneralisedPareto")) {
				
                function = GeneralisedPareto.GeneralisedPareto(stateInformation, ((Number) parsedParameters[0]).doubleValue(), ((Number) parsedParameters[1]).doubleValue(), ((Number) parsedParameters[2]).doubleValue());
            }
			/* Comparative */
			else if(functionType.equals("Comparative")) {
				function = Comparative.Comparative(stateInformation, parsedParameters[0]);
            }
			/* Multinomial logit */
			else if(functionType.equals(MultinomialLogit.displayName)) {
				function = MultinomialLogit.MultinomialLogit(stateInformation, parsedParameters);
            }
			else if(functionType.equals("Probit")) {
				function = Probit.Probit(stateInformation, parsedParameters);
            }
			/* N-FOLD CONVOLUTION */
			else if(NFold.isNFold(functionType)) {
				function = NFold.NFold(stateInformation, parsedParameters);
            }
            /* COMPOUND SUM */
			else if(functionType.equals("CompoundSum")) {
				function = CompoundSum.CompoundSum(stateInformation, parsedParameters);
            }			
			else if(PointAvailability.isPointAvailability(functionType)) {
				function = PointAvailability.PointAvailability(stateInformation, parsedParameters);
            }
			else {
				throw new NPTGeneratorException("Function " + functionType + " is not currently supported.");
			}
        } catch(MinervaRangeException mre) {
        	throw new NPTGeneratorException(mre);
		}
        // Variables are removed only on success; an exception leaves them in the shared parser.
        parser.removeVariableVars(variables);
        return function;
    }

	/**
     * Returns the single column of the Node Probability Table.
     *
     * @return the single column of the Node Probability Table
     */
    public double[] getSingleColumnNPT() {
        return singleColumnNPT;
    }
    
    /**
     * Adds a column's contribution to a child state to {@link #singleColumnNPT} and, where the index is
     * within range, to {@link #CumNPTSumLast}.
     * 
     * @param childStateIndex the index of the node state
     * @param mass the contribution to the child state
     */
    public final void accumulateColumnContribution(int childStateIndex, double mass) {
    		singleColumnNPT[childStateIndex] += mass;
    		// The cumulative array may be null or shorter than the column, in which case it is
    		// left alone.
    		if (CumNPTSumLast != null && (childStateIndex) < CumNPTSumLast.length)
    			CumNPTSumLast[childStateIndex] += mass;
    }
    
    /**
     * Returns the single column of zeros of the Node Probability Table.
     *
     * @return the single column of zeros of the Node Probability Table
     */
    public double[] getSingleColumnZerosNPT() {
        // Java already zero-fills new double arrays, so the loop only restates that.
        double[] singleColumnZerosNPT = new double[numberOfStates];

        for(int i = 0; i < numberOfStates; i++) {
            singleColumnZerosNPT[i] = 0d;
        }
        return singleColumnZerosNPT;
    }
    
    /**
     * Checks whether any expression refers to a parent node, in which case sampling is required.
     *
     * @return whether an expression contains a parent node id
     */
    protected boolean requiresSampling() {
        for(int i = 0; i < expressions.length; i++) {
            String exp = expressions[i];

            for(int j = 0; j < parentNodes.size(); j++) {
                ExtendedNode enode = (ExtendedNode) parentNodes.get(j);
                String coreNodeId = enode.getConnNodeId();
                // A plain substring match on the parent's id, so an id that is part of a longer
                // name also counts.
                if (exp.indexOf(coreNodeId) != -1) {
					return (true);
				}
            }
        }
        return (false);
    }
    
    /**
     * Checks to see if the new value is either bigger or smaller than the existing values - this is an assistance function to be called while generating
     * the NPT.
     *
     * @param value the next maximum or minimum value
     */
    public void setPossibleMaxOrMinVaule(double value) {
        // Both checks run on every value, so the first value sets both minimum and maximum.
        if (value < minimumValueReached) {
            minimumValueReached = value;
        }
        if (value > maximumValueReached) {
            maximumValueReached = value;
        }
    }

    /**
     * The maximum value reached during probability table evaluation.
     *
     * @return the maximum value reached during probability table evaluation
     */
    public double getMaximumValueReached() {
        return maximumValueReached;
    }

    /**
     * The minimum value reached during probability table evaluation.
     *
     * @return the minimum value reached during probability table evaluation
     */
    public double getMinimumValueReached() {
        return minimumValueReached;
    }
    
    /**
     * Sets the maximum value reached during probability table evaluation.
     *
     * @param value the maximum value reached during probability table evaluation
     */
    protected void setMaximumValueReached(double value) {
        this.maximumValueReached = value;
    }

    /**
     * Sets the minimum value reached during probability table evaluation.
     *
     * @param value the minimum value reached during probability table evaluation
     */
    protected void setMinimumValueReached(double value) {
        this.minimumValueReached = value;
    }

    public String toString() {
		return ("Function");
	}
    
    /**
     * Fills zero-probability states lying between non-zero states of the single column NPT by
     * interpolating the density of the surrounding states.
     */
	public void checkDiscontinuityAndInterpolate()
	throws NPTGeneratorException {
		
		/* the first and last non-zero states */
		int startingState = -1;
		int endingState = -1;
		
		/* find the first non-zero state */
		for(int i = 0; i < singleColumnNPT.length; i++) {		
			if(singleColumnNPT[i] != 0d) {
				startingState = i;
				break;
			}
		}
		
		/* find the last non-zero state, searching backwards */
		for(int i = singleColumnNPT.length - 1; i > 0; i--) {			
			if(singleColumnNPT[i] != 0d) {
				endingState = i;
				break;
			}
		}
		
		/* must have more than one value */
		if (startingState == endingState || startingState == -1 || endingState == -1) {
			return;
		}
		
		List discontinousStates = new ArrayList();
		double[] densities = new double[singleColumnNPT.length];
		double[] newSingleColumnNPT = new double[singleColumnNPT.length];
		double[] midpoints = new double[singleColumnNPT.length];

		/* compute the density of each non-zero state and collect the zero states */
		List estates = this.extendedFunctionNode.getExtendedStates();
		for(int i = startingState; i <= endingState; i++) {

			ExtendedState state = (ExtendedState) estates.get(i);
			
			Range range;
			try {
				// Infinite bounds are scaled to finite values so widths and midpoints can be
				// computed.
				range = MathsHelper.scaleInfinities(state.getRange());
			} catch(MinervaRangeException e) {
				throw new NPTGeneratorException(e);
			}
			double upper;
			double lower;
			
			midpoints[i] = range.midPoint();
			
			if(singleColumnNPT[i] == 0d) {			
				discontinousStates.add(new Integer(i));
			} else {
				upper = range.getUpperBound();
				lower = range.getLowerBound();
				if (this.extendedFunctionNode instanceof IntegerIntervalEN) {
					// Integer states are closed intervals, so their width is upper minus lower
					// plus one; e.g. [3,5] covers 3 values.
					upper = range.getUpperBound() + 1;
				} else {
					upper = range.getUpperBound();
				}
				// A zero-width continuous state would divide by zero here.
				densities[i] = singleColumnNPT[i] / (upper - lower);
				
				newSingleColumnNPT[i] = (upper - lower) * densities[i];
			}
		}
		
		/* nothing to interpolate */
		if(discontinousStates.size() == 0) {
			return;
		}
					

		for (int i = 0; i < discontinousStates.size(); i++) {
			int discontStateIndex = ((Integer)discontinousStates.get(i)).intValue();
			ExtendedState state = (ExtendedState) estates.get(discontStateIndex);
			Range range;
			try {
				range = MathsHelper.scaleInfinities(state.getRange());
			} catch(MinervaRangeException e) {
				throw new NPTGeneratorException(e);
			}
			
			double upper;
			double lower;
			
			// The gap lies strictly between the first and last non-zero states, so both neighbours
			// exist; otherwise this throws.
			int[] LUindexes = getLUNonZeroStates(discontStateIndex);
			int lowerStateIndex = LUindexes[0];
			int upperStateIndex = LUindexes[1];
			double densityToInterpolate;
			// The smaller neighbouring density is used, so a filled gap never exceeds its lower
			// neighbour's density.
			if (densities[lowerStateIndex] <= densities[upperStateIndex])
				densityToInterpolate = densities[lowerStateIndex];
			else 
				densityToInterpolate = densities[upperStateIndex];
						
			upper = range.getUpperBound();
			lower = range.getLowerBound();
			if (this.extendedFunctionNode instanceof IntegerIntervalEN) {
				upper = range.getUpperBound() + 1;
			} else {
				upper = range.getUpperBound();
			}

			// The gap takes the interpolated density, so the filled mass equals density times
			// width; e.g. density 0.1 over width 2 gives 0.2.
			densities[discontStateIndex] = densityToInterpolate;
			newSingleColumnNPT[discontStateIndex] = (upper - lower) * densities[discontStateIndex];
						
			singleColumnNPT[discontStateIndex] = newSingleColumnNPT[discontStateIndex];
		}
	}
	
	/**
	 * Returns the nearest non-zero states below and above the given state, searching outward from
	 * it.
	 */
	private int[] getLUNonZeroStates(int stateIndex)
	throws NPTGeneratorException {
		int[] LUStateIndexes = new int[2];
		LUStateIndexes[0] = -1;
		LUStateIndexes[1] = -1;
		
		/* find the first lower non-zero state starting from here going down */
		for(int i = stateIndex - 1; i >= 0; i--) {			
			if(singleColumnNPT[i] != 0d) {
				LUStateIndexes[0] = i;
				break;
			}
		}
		
		/* find the first upper non-zero state starting from here going up */
		for(int i = stateIndex + 1; i < singleColumnNPT.length; i++) {			
			if(singleColumnNPT[i] != 0d) { 	
				LUStateIndexes[1] = i;
				break;
			}
		}
		
		if (LUStateIndexes[0] != -1 && LUStateIndexes[1] != -1)
			return(LUStateIndexes);
		// Throws when either side has no non-zero state.
		throw new NPTGeneratorException("Surrounding NON-ZERO value not found in " + getDisplayName() + " in method \"checkDiscontinuityAndInterpolate\".");
	}
	
	/** the lower and upper bounds of the node */
	protected double[] bounds = new double[2];

	/**
	 * Sets up the bounds of a node. Returns an empty array unless overridden.
	 * 
	 * @return	the bounds of the node
	 * @throws NPTGeneratorException 
	 */
	public double[] setBounds(DataSet contiguousParentStateIndexes)
	throws NPTGeneratorException {
		return (new double[]{});
	}
        
	/**
	 * Fills zero-probability states lying between non-zero states of a distribution by
	 * interpolating the density of the surrounding states.
	 * 
	 * @param ranges	the ranges of the states
	 * @param conditionalDistribution	the distribution over the states, updated in place
	 * @return interpolated values
	 * @throws NPTGeneratorException
	 */
	public static double[] checkDiscontinuityAndInterpolateNoContinuousParents(List ranges, double [] conditionalDistribution)
	throws NPTGeneratorException {
	
		// Reads the first range up front, so an empty list throws before any checks.
		Range range = (Range) ranges.get(0);

		/* the first and last non-zero states */
		int startingState = -1;
		int endingState = -1;
		
		/* find the first non-zero state */
		for(int i = 0; i < conditionalDistribution.length; i++) {		
			if(conditionalDistribution[i] != 0d) {
				startingState = i;
				break;
			}
		}
		
		/* find the last non-zero state, searching backwards */
		for(int i = conditionalDistribution.length - 1; i > 0; i--) {			
			if(conditionalDistribution[i] != 0d) {
				endingState = i;
				break;
			}
		}
		
		/* must have more than one value */
		if (startingState == endingState || startingState == -1 || endingState == -1) {
			return(conditionalDistribution);
		}
		
		List discontinousStates = new ArrayList();
		double[] densities = new double[conditionalDistribution.length];
		double[] newConditionalDistribution = new double[conditionalDistribution.length];

		/* compute the density of each non-zero state and collect the zero states */
		for(int i = startingState; i <= endingState; i++) {

			/* lower bound and upper bound of a state */
			double upper, lower; 
			
			double[] bounds;
			try {
				range = (Range) ranges.get(i);
				bounds = MathsHelper.scaleInfinitiesNotRangeClass(range.getLowerBound(), range.getUpperBound());
			} catch(MinervaRangeException e) {
				throw new NPTGeneratorException(e);
			}
			lower = bounds[0];
			upper =  bounds[1];

			if(conditionalDistribution[i] == 0d) {			
				discontinousStates.add(new Integer(i));
			} else {
				// Uses the node set on this thread by the constructor or calculateFunction; from
				// another thread the width adjustment for integer states is skipped.
				if (currentFunctionNode.get() instanceof IntegerIntervalEN) {
					upper++;
				}
				
				densities[i] = conditionalDistribution[i] / (upper - lower);
				newConditionalDistribution[i] = (upper - lower) * densities[i];
			}
		}
		// The neighbour indexes are not reset between gaps, so a later gap may reuse indexes found
		// for an earlier one.
		int lowerStateIndex = -1;
		int upperStateIndex = -1;
		for (int i = 0; i < discontinousStates.size(); i++) {
			int discontStateIndex = ((Integer)discontinousStates.get(i)).intValue();
			/* find the first lower non-zero state starting from here going down */
			for(int j = discontStateIndex - 1; j >= 0; j--) {			
				if(conditionalDistribution[j] != 0d) {
					lowerStateIndex = j;
					break;
				}
			}
			
			/* find the first upper non-zero state starting from here going up */
			for(int k = discontStateIndex + 1; k < conditionalDistribution.length; k++) {			
				if(conditionalDistribution[k] != 0d) { 	
					upperStateIndex = k;
					break;
				}
			}
			
			// Without a non-zero neighbour on both sides the distribution is returned with only
			// the earlier gaps filled.
			if (lowerStateIndex == -1 || upperStateIndex == -1) {
				return(conditionalDistribution);
			}
			double densityToInterpolate;
			if (densities[lowerStateIndex] <= densities[upperStateIndex])
				densityToInterpolate = densities[lowerStateIndex];
			else 
				densityToInterpolate = densities[upperStateIndex];
			
			double[] bounds;
			try {
				range = (Range) ranges.get(discontStateIndex);
				bounds = MathsHelper.scaleInfinitiesNotRangeClass(range.getLowerBound(), range.getUpperBound());
			} catch(MinervaRangeException e) {
				throw new NPTGeneratorException(e);
			}
			double lower = bounds[0];
			double upper = bounds[1];
			if (currentFunctionNode.get() instanceof IntegerIntervalEN) {
				upper++;
			}

			// A zero-width or inverted gap keeps its current value.
			if (upper - lower <= 0d) {
				newConditionalDistribution[discontStateIndex] = conditionalDistribution[discontStateIndex]; 
			} else {
				densities[discontStateIndex] = densityToInterpolate;
				newConditionalDistribution[discontStateIndex] = (upper - lower) * densities[discontStateIndex];
			}			
		
			// The distribution is updated in place, and the same array is returned.
			conditionalDistribution[discontStateIndex] = newConditionalDistribution[discontStateIndex];
		}
		return(conditionalDistribution);
	}
		
	/**
	 * Returns the lower/upper bounds of the node.
	 * 
	 * @return	the lower/upper bounds
	 */
	public double[] getBounds() {
		return bounds;
	}

	/**
	 * Sets the single column NPT to 1 for the state whose bounds both equal the user's answer, and 0 for the other
	 * states with a range.
	 * 
	 * @param userAnswer the observed value
	 * @return the single column NPT
	 * @throws NPTGeneratorException
	 * @throws JepException
	 */
	protected double[] generateNPTForDDNodeWithEvidence(double userAnswer)
	throws NPTGeneratorException, JepException {
		List extendedStates = this.extendedFunctionNode.getExtendedStates();
        
		for(int i = 0; i < extendedStates.size(); i++) {
			ExtendedState state = (ExtendedState) extendedStates.get(i);           
            if(state.getRange() != null) {
                Range r = state.getRange();                 
                double lower = r.getLowerBound();
                double upper = r.getUpperBound();                
                           
                // Only a point state, both of whose bounds equal the answer, gets 1; states
                // without a range keep their previous value.
                if (userAnswer == lower && userAnswer == upper)             	
	                singleColumnNPT[i] = 1.0;
                else
	                singleColumnNPT[i] = 0.0;
            }
		}
        return singleColumnNPT;
	}
	
}

package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.StudentDistribution;

/**
 * Represents a Student probability distribution function
 */
public class Student extends Function {
	public static String displayName = "Student";

	public static String[] parameterDisplayNames = {
	        "Degrees of Freedom"};
	
	//instantiate a student distribution that will be reused
	private static StudentDistribution studentDistribution = new StudentDistribution();

	/**
	 * Returns a probability distribution for the Student function based on the specified bounds
	 * 
	 * @param ranges
	 * @param n
	 * @return
	 * @throws NPTGeneratorException
	 */
	public static double[] Student(List ranges, int n) throws NPTGeneratorException {

		double[] studentDistribution = new double[ranges.size()];
		for (int i=0; i < studentDistribution.length; i++) {
			Range range = (Range) ranges.get(i);
			// Each state's mass is P(lower < T <= upper) under a standard t distribution with n
			// degrees of freedom.
			studentDistribution[i] = student(range, n);
		}
		
		try {
			studentDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, studentDistribution);
		} catch (NPTGeneratorException e) {
			throw new NPTGeneratorException(e);
		}

		return studentDistribution;
	}
	
	/**
	 * Standard factory method
	 * 
	 * @param extendedNode
	 * @param parents
	 * @param functionParams
	 * @return An instance of the Function with the specified parameters
	 * @throws NPTGeneratorException
	 * @throws InconsistentEvidenceException
	 */
	public static Student Student(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException,
			InconsistentEvidenceException {
		//retrieve the function parameters from the list
		String n = (String) functionParams.get(0);
		String[] expressions = {n};
		return new Student(extendedNode, parents, expressions);
	}

	/**
	 * Private constructor which adds the relevant parameters to the possible instantiation
	 * variables (in order to account for scenarios where the discretisations of the parents
	 * change)
	 * 
	 * @param extendedNode
	 * @param parents
	 * @param expressions
	 * @throws NPTGeneratorException
	 * @throws InconsistentEvidenceException
	 */
	private Student(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException,
			InconsistentEvidenceException {
		super(extendedNode, parents, expressions, displayName);

		setForceSampling(false);
	}

	/**
	 * Calculates the probabilities based on the sum of Student functions and adds
	 * the results to the single-column NPT (singleColumnNPT)
	 * 
	 * @throws NPTGeneratorException
	 */
	public void calculateProbability(DataSet values) throws NPTGeneratorException {
		// Calculate the parameter value (a double, as it may be used for calculating probabilities)
		int n = (int)evaluateExpressionAsDouble(values, 0);
		List extendedStates = extendedFunctionNode.getExtendedStates();
		for (int i = 0; i < extendedStates.size(); i++) {
			ExtendedState es = (ExtendedState) extendedStates.get(i);

			Range range = (Range) es.getRange();
			double probabilityForValues = student(range, n);
			setPossibleMaxOrMinVaule(probabilityForValues);

			singleColumnNPT[i] += probabilityForValues;
			
		}
		//check for zero values in the diagonal, and replace with interpolated value
		checkDiscontinuityAndInterpolate();
	}

	/**
	 * Calculates the probability that occurs within a range (lower, upper)
	 * 
	 * @param range
	 * @param n
	 * @return
	 */
	private static double student(Range range, int n) {

		studentDistribution.setDegrees(n);
		// Degrees of freedom below 1 give zero mass. setDegrees is still called first with that
		// value.
		if (n < 1) return 0;
		
		double upperProbability = studentDistribution.getCDF(range.getUpperBound());
		double lowerProbability = studentDistribution.getCDF(range.getLowerBound());

		// A NaN CDF, as at infinite bounds, is read as 1 at the top and 0 at the bottom.
		if (Double.isNaN(upperProbability)) upperProbability = 1;
		if (Double.isNaN(lowerProbability)) lowerProbability = 0;

		// If the difference is negative, the state is given zero mass.
		if ((upperProbability - lowerProbability) < 0) return 0;
		
		return (upperProbability - lowerProbability);
	}
	
	public String toString() {
		return displayName + "(" + expressions[0] +  ")";
	}
	
	public String getDisplayName () {
		return displayName; 
	}

	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}
}

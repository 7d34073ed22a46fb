package uk.co.weltevik.minerva.util.hid.d3dt;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.Jep;
import com.singularsys.jep.ParseException;
import com.singularsys.jep.parser.Node;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.util.helpers.Percentile;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;

/**
 * This class represents a Utility Calculation Function formula evaluated
 * against the summary statistics of a MarginalDataItem.
 */
public class UtilityCalculationFunction {

	private final String	formula;

	/* The Jep parser will be initialised using the Jep Expression Parser and
	 * populated with variables representing the summary statistics of the
	 * MarginalDataItem (i.e. mean, median, stdev, variance) and a percentile
	 * function. */
	private Jep				parser;

	/* The following lists remember the variables/functions we've added to the
	 * Jep parser, so that we can process input from the user regarding the
	 * variables/functions present and avoid error messages. */
	private List<String>	ucfFunctionList			= new ArrayList<>();

	private List<String>	ucfVariableList			= new ArrayList<>();

	/* Variables made available to the formula by default. */
	public static final String	MEAN				= "ss_mean";
	public static final String	MEDIAN				= "ss_median";
	public static final String	ST_DEV				= "ss_stdev";
	public static final String	VARIANCE			= "ss_variance";

	/* Function made available to the formula by default. */
	public static final String	PERCENTILE			= "ss_percentile";


	public UtilityCalculationFunction(final String formula) {
		// Remove leading and trailing spaces
		this.formula = formula.trim();
	}
	
	
	/**
	 * @param mdi MarginalDataItem providing the summary statistics. If this MarginalDataItem is null,
	 *           then the associated summary statistics are set to NaN.
	 * @return The result of parsing the UtilityCalculationFunction based on "mdi".
	 * @throws ParseException
	 */
	public Node parse(final MarginalDataItem mdi) throws ParseException {
		// A new parser is built on every call, so the statistics always come from the current mdi.
		this.buildUcfParser(mdi);
		// Parse into Jep node
		return parser.parse(this.formula);
	}
	
	
	/**
	 * @param mdi MarginalDataItem to calculate utility for
	 * @return The result of parsing and evaluating the UCF based on "mdi".
	 * @throws EvaluationException
	 * @throws ParseException
	 */
	public Double calculateUtility(final MarginalDataItem mdi) throws EvaluationException, ParseException {
		if(mdi == null)
			throw new EvaluationException("MarginalDataItem provided to calculate utility is null.");
		final Node parse_result = this.parse(mdi);
		// Use the ExpressionParser to get a string representing the parse result with values in place of variable names.
		final String parsed_expression_values = ExpressionParser.getParsedExpressionWithValues(parse_result);
		// This evaluates the tree that was just parsed by the parser.
		final double value = this.parser.evaluateD();

		// Check that the evaluation result makes sense.
		if(Double.isNaN(value))
			throw new EvaluationException("Utility expression (" + this.formula + ") evaluates to NaN with values (" + parsed_expression_values + ")");
		else if(Double.isInfinite(value))
			throw new EvaluationException("Utility expression (" + this.formula + ") evaluates to Infinity with values (" + parsed_expression_values + ")");

		return Double.valueOf(value);
	}
	

	public List<String> getUcfFunctionList() {
		return ucfFunctionList;
	}


	public List<String> getUcfVariableList() {
		return ucfVariableList;
	}


	private void buildUcfParser(final MarginalDataItem mdi) {
		// The variable and function lists grow on every build, so repeated parses add duplicate
		// names.
		parser = new ExpressionParser();

		// Make sure true and false are not supported, as this is for pure
		// maths...
		parser.getVariableTable().remove("true");
		parser.getVariableTable().remove("false");
		// Undeclared names are rejected, so the formula may only use the statistics and functions
		// registered here.
		parser.setAllowUndeclared(false);
		parser.setAllowAssignment(false);
		parser.setImplicitMul(false);

		ucfVariableList.add(MEAN);
		ucfVariableList.add(MEDIAN);
		ucfVariableList.add(ST_DEV);
		ucfVariableList.add(VARIANCE);
		ucfFunctionList.add(PERCENTILE);

		// Add the variables
		/* Get the associated summary statistics from the MarginalDataItem and
		 * if no such MarginalDataItem is provided set these to NaN */
		parser.addVariable(MEAN).setValue(mdi == null ? Double.NaN : mdi.getMeanValue());
		parser.addVariable(MEDIAN).setValue(mdi == null ? Double.NaN : mdi.getMedianValue());
		parser.addVariable(ST_DEV).setValue(mdi == null ? Double.NaN : mdi.getStandardDeviationValue());
		parser.addVariable(VARIANCE).setValue(mdi == null ? Double.NaN : mdi.getVarianceValue());

		/* Expose the percentile function to JEP. */
		parser.addFunction(PERCENTILE, new Percentile(mdi == null ? null : mdi.getDataset()));
	}
	
	
	public String getFormula(){
		return this.formula;
	}

}

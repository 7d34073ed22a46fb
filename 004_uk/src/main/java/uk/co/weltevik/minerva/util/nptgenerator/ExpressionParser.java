/*
 * A JEP parser set up with the standard functions and constants plus the model's own functions,
 * used to evaluate node expressions. Undeclared symbols are rejected, so variables must be loaded
 * before parsing. The add/remove method pairs load a DataSet, a list of Variable objects, or a
 * list of bare names into the parser, and later take them out again by name. checkForErrors turns
 * JEP's error info into an NPTGeneratorException, while checkForErrorsAtStart returns the message
 * together with an "ok" or "notok" flag. A lazily created instance is kept in a static field, and
 * getNewInstance replaces it.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import org.nfunk.jep.JEP;

import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.StringDataPoint;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.IntCont;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Internal_IntContDiscretePoint;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.MFromN;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Max;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Min;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.MixMinMax;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyAnd;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyOr;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.Val;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMax;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMean;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.WMin;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.XOr;

public class ExpressionParser extends JEP {
	/**
	 * getInstance creates this on first call and returns the same object until getNewInstance
	 * overwrites it; a caller still holding the earlier object keeps that object's variables.
	 */
	private static ExpressionParser instance = null;

	public static ExpressionParser getInstance() {
		if (instance == null) {
			instance = new ExpressionParser();
		}
		return instance;
	}

	public static ExpressionParser getNewInstance() {
		instance = new ExpressionParser();
		return instance;
	}

	public ExpressionParser() {
		super();
		// With undeclared symbols disallowed, an expression naming a variable that was not added
		// produces an "Unrecognized symbol" error, which the two error checks below reword.
		setAllowUndeclared(false);
		addStandardFunctions();
		addStandardConstants();
		// These names are the identifiers expressions must use to call each custom function, e.g.
		// noisyor(...) or wmean(...).
		addFunction("max", new Max());
		addFunction("min", new Min());
		
		addFunction("xor", new XOr());
		addFunction("noisyor", new NoisyOr());
		addFunction("noisyand", new NoisyAnd());
		addFunction("val", new Val());
		addFunction("mfromn", new MFromN());
		addFunction("wmin", new WMin());
		addFunction("wmax", new WMax());
		addFunction("wmean", new WMean());
		addFunction("mixminmax", new MixMinMax());
		addFunction("intcont", new IntCont());
		addFunction("internal_int_contDiscretePoint", new Internal_IntContDiscretePoint());
	}

	public void addDataSetVars(DataSet dataSet) {
		List variables = dataSet.getDataPoints();
		for (int i = 0; i < variables.size(); i++) {
			DataPoint variable = (DataPoint) variables.get(i);
			String variableName = variable.getLabel();
			// The alias check sits inside the string branch, so only string data points reach it;
			// aliases supply their extended string, other strings their plain value, and every
			// other point its numeric getValue().
			if (variable instanceof StringDataPoint) {
				if (variable instanceof StringAliasDataPoint) {
					StringAliasDataPoint stringAliasVariable = (StringAliasDataPoint) variable;
					addVariable(variableName, (stringAliasVariable.getExtendedString()));
				} else {
					StringDataPoint stringVariable = (StringDataPoint) variable;
					addVariable(variableName, (stringVariable.getStringValue()));
				}
			} else {
				addVariable(variableName, variable.getValue());
			}
		}
	}

	/**
	 * Removes by label alone, so a variable of the same name added by another method is removed as
	 * well.
	 */
	public void removeDataSetVars(DataSet dataSet) {
		List variables = dataSet.getDataPoints();
		for (int i = 0; i < variables.size(); i++) {
			DataPoint variable = (DataPoint) variables.get(i);
			String variableName = variable.getLabel();
			removeVariable(variableName);
		}
	}

	public void addVariableVars(List variables) {
		for (int i = 0; i < variables.size(); i++) {
			Variable variable = (Variable) variables.get(i);
			String variableName = variable.getName();
			// A Variable with no value set falls back to its default value.
			double variableValue = (variable.isValueSet() ? variable.getValue()
					: variable.getDefaultValue());
			addVariable(variableName, variableValue);
		}
	}

	public void removeVariableVars(List variables) {
		for (int i = 0; i < variables.size(); i++) {
			Variable variable = (Variable) variables.get(i);
			String variableName = variable.getName();
			removeVariable(variableName);
		}
	}

	public void addStringVars(List variables) {
		for (int i = 0; i < variables.size(); i++) {
			String variableName = (String) variables.get(i);
			// Each name is declared with value 0.0, which is enough for expressions that mention
			// it to parse.
			addVariable(variableName, 0.0);
		}
	}

	public void removeStringVars(List variables) {
		for (int i = 0; i < variables.size(); i++) {
			String variableName = (String) variables.get(i);
			removeVariable(variableName);
		}
	}

	/**
	 * Throws an NPTGeneratorException if there are parsing errors, with the message
	 * indicating the 1st error that occurred. This does not have to be the
	 * 1st error in the expression, hece should be tackled 1st.
	 * 
	 * @throws NPTGeneratorException
	 */
	public void checkForErrors(String nodeName) throws NPTGeneratorException {
		// Only "Unrecognized symbol" errors are rewritten to name the node; the last character of
		// JEP's message is cut off and a full stop appended. Any other error is thrown with JEP's
		// text as it is.
		if (hasError()) {
			String error = getErrorInfo();
			if (error.indexOf("Unrecognized symbol") != -1) {
				error.substring(19, error.length() - 1);
				StringBuffer sb = new StringBuffer("In the Node \"");
				sb.append(nodeName);
				sb.append("\", ");
				sb.append(" the expression has the following errors:\n");
				sb.append(error.substring(0, error.length() - 1));
				sb.append(".");
				throw new NPTGeneratorException(sb.toString());
			} else {
				throw new NPTGeneratorException(getErrorInfo());
			}
		}
	}
	
	// returns the error message and "ok" or "notok" instead of throwing
	public String[] checkForErrorsAtStart(String nodeName) {
		// With no parse error this returns {"empty", "ok"}; otherwise element 0 holds the message
		// and element 1 holds "notok".
		String[] ErrorAndMessage = {
			     "empty", "ok"
			};
		ErrorAndMessage[0] = "empty";
		ErrorAndMessage[1] = "ok";
		if (hasError()) {
			ErrorAndMessage[0] = getErrorInfo();
			ErrorAndMessage[1] = "notok";
			if (ErrorAndMessage[0].indexOf("Unrecognized symbol") != -1) { 
				ErrorAndMessage[0].substring(19, ErrorAndMessage[0].length() - 1);
				StringBuffer sb = new StringBuffer("In the Node \"");
				sb.append(nodeName);
				sb.append("\", ");
				sb.append(" the expression has the following errors:\n");
				sb.append(ErrorAndMessage[0].substring(0, ErrorAndMessage[0].length() - 1));
				sb.append(".");
				ErrorAndMessage[0] = (sb.toString());
			} else {
				// Errors other than unrecognised symbols are returned exactly as JEP reports them.
				ErrorAndMessage[0] = getErrorInfo();
			}
		}
		return ErrorAndMessage;
	}
}

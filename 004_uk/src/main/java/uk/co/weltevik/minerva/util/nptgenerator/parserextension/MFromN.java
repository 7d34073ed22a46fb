package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import java.util.List;
import java.util.Stack;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;

/**
*
* This command is an extension of the Minerva expression parser.
*
* This operator returns 1 if the number of occurences of n is equal to m, 0 otherwise.
*/

public class MFromN extends PostfixMathCommand {

	/**
	 * Constructor
	 */
	public MFromN() {
		// -1 lets the parser accept any number of arguments, but run reads at least two.
		this.numberOfParameters = -1;

	}

	/**
	 * Runs the command.
	 * @param stack
	 * @throws ParseException
	 */
	public void run(Stack stack) throws ParseException
	{
		checkStack(stack);
		int result = 0;
		int argument = 0;
		Object param = null;
		List parameters = GenericHelper.convertStackToList(stack, this.curNumberOfParameters);
		param =  parameters.get(0);
		//convert the first parameter (the argument m) to an int value
		if(param instanceof Number){
			// intValue truncates toward zero, so m = 2.9 counts as 2.
			argument = ((Number)param).intValue();
		}
		else {
			throw new ParseException("Invalid parameter type; first parameter must be a number.");
		}
		// The type of the second argument decides how all the rest are read: either all numbers or
		// all booleans. Any other type throws ParseException.
		Object firstValParam = parameters.get(1);
		//Then, convert the rest to booleans or Numbers and process
		if(firstValParam instanceof Number) {
			result = processNumbers(parameters, 1, argument);
		}
		else if(firstValParam instanceof Boolean) {
			result = processBooleans(parameters, 1, argument);
		}
		else throw new ParseException("Invalid parameter type; parameters must be numbers or booleans.");
		// The result is pushed as an Integer, not a Double.
		stack.push(new Integer(result));
	}

	private int processBooleans(List parameters, int start, int argument) throws ParseException{
		// Every argument after m is a value, so there are size-1 of them.
		boolean[] values = new boolean[parameters.size()-1];
		Object param = null;
		int startAt = start;
		for (int i=0;i<values.length;i++) {
			param = parameters.get(startAt);
			if(param instanceof Boolean){
				values[i] = ((Boolean)param).booleanValue();
				startAt++;
			}
			else throw new ParseException("Invalid parameter type: must be a boolean");
		}
		//Return the int result
		return MathsHelper.mFromN(argument, values);
	}

	private int processNumbers(List parameters, int start, int argument) throws ParseException{
		double[] numKnt = new double[parameters.size()-1];
		Object param = null;
		int startAt = start;
		for (int i=0;i<numKnt.length;i++) {
			param = parameters.get(startAt);
			if(param instanceof Number){
				numKnt[i] = ((Number)param).doubleValue();
				startAt++;
			}
			else throw new ParseException("Invalid parameter type: must be a number");
		}
		//Return the int result
		return MathsHelper.mFromN(argument, numKnt);


	}
}

package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import java.util.Stack;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

/**
 * A class used to define functionality for
 * the intcont() statement.
 */
public class IntCont extends PostfixMathCommand {

	/**
	 *  Constructor, sets number of parameters to 1.
	 */
	public IntCont ()
	{
		// The parser counts one argument, which is the text inside the parentheses.
		numberOfParameters=1;
	}


	/**
	 *  Runs the command.
	 * @param stack
	 * @throws EvaluationException
	 */
	public void run(Stack stack) throws EvaluationException
	{
		checkStack(stack);
		// run never pushes a value and always throws. Any intcont call must therefore be rewritten
		// by one of the static methods below before the expression is evaluated.
		if ( this.curNumberOfParameters != 0 ) {
			throw new EvaluationException("The 'IntCont' function must have 3 paramaters (node, up/down, width).");
		}

		// runs the normal IntCont - this should never happen.
		throw new EvaluationException("IntCont Error");
	}

	/**
	 * Strips each intcont wrapper and keeps its contents, so "2*intcont(A)+1" becomes "2*A+1". The
	 * contents end at the first ")" after the name, and matching is case-sensitive.
	 */
	public static String stringReplaceIntCont (String equation){

		int place = equation.indexOf("intcont");
		while (place != -1) {
			int index = equation.indexOf("(",place+1) ;
			int index2 = equation.indexOf(")",place+1) ;
			String parentsEquationName = equation.substring(index+1,index2) ;
			String temp = equation.substring(0, place);
			String temp2 = equation.substring(index2+1,equation.length());
			equation = temp + parentsEquationName + temp2;
			place = equation.indexOf("intcont");
		}

		return equation;
	}

	/**
	 * Replaces the intcont() function with an internal function which generates a set of discrete child values
	 * rather than casting as a continuous function where probability is spread thin between extremes of the interval.
	 * @param equation
	 * @return
	 */
	public static String stringReplaceIntContForDiscretePoints (String equation){

		// Renames each intcont call, so "intcont(A)" becomes "internal_int_contDiscretePoint(A)".
		// The new name does not contain "intcont", so the loop ends once every call is renamed.
		int place = equation.indexOf("intcont");
		while (place != -1) {
			int index = equation.indexOf("(",place+1) ;
			int index2 = equation.indexOf(")",place+1) ;
			String pEquationName = equation.substring(index+1,index2) ;
			String temp = equation.substring(0, place);
			String temp2 = equation.substring(index2+1,equation.length());
			equation = temp + "internal_int_contDiscretePoint(" + pEquationName + ")" +temp2;
			place = equation.indexOf("intcont");
		}

		return equation;
	}

}

package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import java.util.Stack;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

/**
*
* This command is an extension of the Minerva expression parser
* A class used to define functionality for
 * the internal_int_contDiscretePoint() statement.
*/

public class Internal_IntContDiscretePoint extends PostfixMathCommand {


	/**
	 *  Constructor, sets number of parameters to 1.
	 */
	public Internal_IntContDiscretePoint ()
	{
		numberOfParameters=1;
	}

	/**
	 *  Runs the command: discards the parameter and pushes zero.
	 * @param stack
	 * @throws EvaluationException
	 */
	public void run(Stack stack) throws EvaluationException
	{
		checkStack(stack);
		if ( this.curNumberOfParameters != 0 ) {
			throw new EvaluationException("The 'internal_int_contDiscretePoint' function can only have 1 parameter.");
		}
		// The argument is consumed and ignored. The call always evaluates to 0.0, whatever the
		// argument.
		stack.pop();
		Number temp = new Double(0.0);
		stack.push(temp);
		return;
	}
}

package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import java.util.Stack;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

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
	 * @throws org.nfunk.jep.ParseException
	 */
	public void run(Stack stack) throws ParseException
	{
		checkStack(stack);
		if ( this.curNumberOfParameters != 0 ) {
			throw new ParseException("The 'internal_int_contDiscretePoint' function can only have 1 parameter.");
		}
		// The argument is consumed and ignored. The call always evaluates to 0.0, whatever the
		// argument.
		stack.pop();
		Number temp = new Double(0.0);
		stack.push(temp);
		return;
	}
}

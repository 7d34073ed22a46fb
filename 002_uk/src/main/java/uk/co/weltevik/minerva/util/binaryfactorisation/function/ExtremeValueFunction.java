package uk.co.weltevik.minerva.util.binaryfactorisation.function;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
<pre>
Dummy function.

</pre>
 */
public class ExtremeValueFunction extends PostfixMathCommand {
	public static final String TRUE_NAME = "ExtremeValue";
	public static final String DISPLAY_NAME = "ExtremeValue";
	
	public String getDisplayName() {
		return DISPLAY_NAME;
	}

	/**
	 * Returns the true name of this function.
	 * 
	 * @return String
	 */
	public String getTrueName() {
		return TRUE_NAME;
	}
	
	public ExtremeValueFunction() {
		// Fixed arity: checkStack rejects any call that does not supply exactly three arguments.
		numberOfParameters = 3;
	}
	
	@Override
    public void run(Stack inStack) throws EvaluationException {
		// Consumes all three arguments (checked by checkStack) and pushes nothing back, so the
		// function yields no value of its own.
		checkStack(inStack);// check the stack
		inStack.pop();
		inStack.pop();
		inStack.pop();
    }

}

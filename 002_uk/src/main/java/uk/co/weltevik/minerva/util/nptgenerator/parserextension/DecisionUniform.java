package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import java.util.Stack;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

/**
 * {@code DecisionUniform()} marks a decision node, written as Comparative(DecisionUniform()).
 * It takes no parameters and pushes 0; the NPT generator then makes the node's table uniform.
 */
public class DecisionUniform extends PostfixMathCommand {

    public DecisionUniform() {
        // With zero parameters, a call written with arguments fails the stack check.
        this.numberOfParameters = 0;
    }

    public void run(Stack stack) throws EvaluationException {
        // A null stack is reported as an evaluation error rather than a NullPointerException.
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        // The value is only a placeholder; the call itself is the marker.
        stack.push(Double.valueOf(0.0));
    }
}

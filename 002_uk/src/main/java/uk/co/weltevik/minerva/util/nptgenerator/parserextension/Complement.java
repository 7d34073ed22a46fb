/*
 * Computes one minus a single numeric argument for the expression parser. The argument is taken
 * off the evaluation stack and the result is pushed back in its place.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code complement(p)} → {@code 1 - p}.
 */
public class Complement extends PostfixMathCommand {

    public Complement() {
        this.numberOfParameters = 1;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        Object param = stack.pop();
        if (!(param instanceof Number)) {
            throw new EvaluationException("Invalid parameter type");
        }
        // Any Number subtype is widened to double, so an integer 1 gives 0.0 and p = 0.25 gives
        // 0.75.
        double p = ((Number) param).doubleValue();
        stack.push(1d - p);
    }
}

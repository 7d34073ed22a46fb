/*
 * Sums any number of numeric arguments for the expression parser. It pops exactly
 * curNumberOfParameters values off the stack and pushes a single double total.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code csp(a, b, [...])} — sum of all arguments. Variadic: at least one.
 */
public class Csp extends PostfixMathCommand {

    public Csp() {
        // The value -1 marks the function as variadic. The parser then reports the real argument
        // count in curNumberOfParameters before run is called.
        this.numberOfParameters = -1;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        // No checkStack call is made here. The loop relies on n alone to decide how many values to
        // pop.
        int n = curNumberOfParameters;
        if (n < 1) {
            throw new EvaluationException("csp requires at least one argument");
        }
        double sum = 0d;
        for (int i = 0; i < n; i++) {
            // For csp(1, 2, 3), the values 3, 2 and 1 are popped in that order and the pushed
            // result is 6.0.
            Object param = stack.pop();
            if (!(param instanceof Number)) {
                throw new EvaluationException("Invalid parameter type");
            }
            sum += ((Number) param).doubleValue();
        }
        stack.push(sum);
    }
}

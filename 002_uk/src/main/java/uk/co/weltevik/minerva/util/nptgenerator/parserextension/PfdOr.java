/*
 * Implements a variadic pfd_or function. It pops every argument and clamps each to [0,1]. It
 * multiplies the complements into a joint survival probability and pushes one minus that product.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "pfd_or(p1, p2, ...)" — probability an OR-gate / redundant system
 * fails: 1 - prod(1 - p_i). Inputs are clamped to [0,1].
 */
public class PfdOr extends PostfixMathCommand {

    public PfdOr() {
        numberOfParameters = -1;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        Object param;

        int args = curNumberOfParameters;
        // With no arguments the product would stay 1 and the result would be 0, so an empty call
        // is rejected instead.
        if (args < 1) throw new EvaluationException("pfd_or requires at least one probability");

        double survive = 1.0;
        // Multiplication commutes, so the values are popped in stack order without being
        // reordered.
        for (int i = 0; i < args; i++) {
            param = stack.pop();
            if (!(param instanceof Number)) throw new EvaluationException("Invalid parameter type");
            double p = ((Number) param).doubleValue();
            if (p < 0.0) p = 0.0;
            if (p > 1.0) p = 1.0;
            survive *= (1.0 - p);
        }
        // Example: p = 0.1 and 0.2 give survive = 0.9 * 0.8 = 0.72, so the result is 0.28.
        stack.push(1.0 - survive);
    }
    
}

/*
 * Computes exponential growth of an amount for the expression parser. It pops three numbers and
 * pushes amount · exp(rate·t).
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code exponentialGrowth(t, amount, rate)} = {@code amount · exp(rate·t)}.
 */
public class ExponentialGrowth extends PostfixMathCommand {

    public ExponentialGrowth() {
        this.numberOfParameters = 3;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        // The pops run in reverse of the written order (t, amount, rate). The rate therefore comes
        // off first and t last.
        double r = PresentValue.popDouble(stack);
        double a = PresentValue.popDouble(stack);
        double t = PresentValue.popDouble(stack);
        // For example, amount 100, rate 0.1 and t 10 give 100 · e ≈ 271.83. A negative rate gives
        // decay toward zero instead.
        stack.push(a * Math.exp(r * t));
    }
}

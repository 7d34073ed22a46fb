package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code dbAmplitude(ratioLinear)} → {@code 20·log10(ratio)}. Standard
 * dB for amplitude / pressure / voltage ratios (P²-based power ratios
 * use 10·log10 — see {@link Db}).
 */
public class DbAmplitude extends PostfixMathCommand {

    public DbAmplitude() {
        this.numberOfParameters = 1;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        double ratio = PresentValue.popDouble(stack);
        // Example: a ratio of 10 gives 20 dB. Zero and negative ratios behave as in Db.
        stack.push(20d * Math.log10(ratio));
    }
}

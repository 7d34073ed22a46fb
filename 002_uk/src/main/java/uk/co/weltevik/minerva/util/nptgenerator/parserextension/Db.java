package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code db(ratioLinear)} → {@code 10·log10(ratio)}. Standard dB
 * for power / probability ratios. Returns -Infinity at 0; clients
 * wanting amplitude dB (20·log) should use {@link DbAmplitude}.
 */
public class Db extends PostfixMathCommand {

    public Db() {
        this.numberOfParameters = 1;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        double ratio = PresentValue.popDouble(stack);
        // Example: a ratio of 100 gives 20 dB. A ratio of 0 gives -Infinity and a negative ratio
        // gives NaN.
        stack.push(10d * Math.log10(ratio));
    }
}

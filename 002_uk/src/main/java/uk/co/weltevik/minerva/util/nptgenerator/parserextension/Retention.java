/*
 * Pops limit, then attachment, then loss, which is the reverse of the written argument order. It
 * pushes the loss retained below and above the layer.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "retention(x, attachment, limit)" —
 * the loss retained around a layer: min(x, attachment) +
 * max(x - attachment - limit, 0).
 */
public class Retention extends PostfixMathCommand {

    public Retention() {
        numberOfParameters = 3;
    }

    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        checkStack(stack);
        double limit = PresentValue.popDouble(stack);
        double attachment = PresentValue.popDouble(stack);
        double x = PresentValue.popDouble(stack);
        // Example: x 150, attachment 50, limit 80 gives min 50 plus excess 150 - 130 = 20, so 70
        // in total. A loss inside the layer retains just the attachment.
        stack.push(Math.min(x, attachment) + Math.max(x - attachment - limit, 0.0));
    }
}

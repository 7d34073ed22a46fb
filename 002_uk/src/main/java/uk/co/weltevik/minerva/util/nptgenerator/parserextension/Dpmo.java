package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code dpmo(defects, units, opportunities)} →
 * {@code (defects / (units · opportunities)) · 1e6}.
 *
 * <p>Six-Sigma defects-per-million-opportunities. {@code defects} is the
 * observed defect count across {@code units} units; {@code opportunities} is
 * the number of defect-opportunity sites per unit. Result is a rate per
 * million defect-opportunities.
 */
public class Dpmo extends PostfixMathCommand {

    public Dpmo() {
        this.numberOfParameters = 3;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        // Popped in reverse of dpmo(defects, units, opportunities).
        double opportunities = PresentValue.popDouble(stack);
        double units         = PresentValue.popDouble(stack);
        double defects       = PresentValue.popDouble(stack);
        // A zero unit or opportunity count gives Infinity or NaN. Example: 5 defects over 100
        // units with 10 opportunities each give 5000.
        stack.push((defects / (units * opportunities)) * 1e6);
    }
}

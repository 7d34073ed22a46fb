package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Parser extension for the annuity-due factor (payments at the start of each
 * period): the ordinary annuity factor multiplied by (1 + rate). Takes two
 * parameters in the order: rate (per period) and periods.
 */
public class AnnuityDue extends PostfixMathCommand {

    public AnnuityDue() {
        numberOfParameters = 2;
    }

    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        checkStack(stack);

        final double periods = PresentValue.popDouble(stack);
        final double rate = PresentValue.popDouble(stack);

        // Each payment arrives one period earlier, so the factor grows by (1 + rate); for rate 0.1
        // and periods 2, about 1.7355 * 1.1 = 1.9091.
        stack.push(Annuity.factor(rate, periods) * (1.0 + rate));
    }
}

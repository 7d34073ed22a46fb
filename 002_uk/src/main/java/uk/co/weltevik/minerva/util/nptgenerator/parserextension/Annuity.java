package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Parser extension for the annuity factor (ordinary annuity).
 * annuity(rate, periods) ->
 * (1 - (1 + rate)^(-periods)) / rate, with limit 'periods'
 * when rate = 0. Takes two parameters in the order: rate (per period) and periods.
 */
public class Annuity extends PostfixMathCommand {

    public Annuity() {
        numberOfParameters = 2;
    }

    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        checkStack(stack);

        // Periods is the last argument, so it is popped before rate.
        final double periods = PresentValue.popDouble(stack);
        final double rate = PresentValue.popDouble(stack);

        stack.push(factor(rate, periods));
    }

    /** The annuity factor for a per-period rate and number of periods. Shared with AnnuityDue. */
    static double factor(double rate, double periods) {
        // The rate 0 branch avoids dividing by zero; it equals the limit of the formula as rate
        // tends to 0.
        if (rate == 0.0) {
            return periods;
        }
        // For rate 0.1 and periods 2 this gives (1 - 1/1.21) / 0.1, about 1.7355.
        return (1.0 - Math.pow(1.0 + rate, -periods)) / rate;
    }
}

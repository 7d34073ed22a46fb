package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Parser extension implementing instantaneous availability of a single-unit
 * repairable system with exponential failure and repair rates:
 * A(t) = mu/(lambda+mu) + (lambda/(lambda+mu)) * exp(-(lambda+mu)*t).
 * AvailabilityExpT takes three parameters in the order: lambda (failure rate),
 * mu (repair rate), and t (time).
 */
public class AvailabilityExpT extends PostfixMathCommand {

    public AvailabilityExpT() {
        numberOfParameters = 3;
    }

    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        checkStack(stack);

        final double t = PresentValue.popDouble(stack);
        final double mu = PresentValue.popDouble(stack);
        final double lambda = PresentValue.popDouble(stack);

        final double sum = lambda + mu;
        final double availability;
        // With no failure and no repair rate the expression would divide by zero, so the unit is
        // taken as always available.
        if (sum <= 0.0) {
            availability = 1.0;
        } else {
            final double ss = mu / sum;
            // At t = 0 this is 1; as t grows it falls towards mu/(lambda+mu).
            availability = ss + (lambda / sum) * Math.exp(-sum * t);
        }
        stack.push(availability);
    }
}

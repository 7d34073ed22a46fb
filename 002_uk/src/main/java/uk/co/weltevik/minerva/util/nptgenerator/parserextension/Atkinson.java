package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Parser extension implementing the Atkinson inequality index:
 * A = 1 - [ (1/n) * sum( (x_i/mean)^(1-epsilon) ) ]^(1/(1-epsilon))
 * for epsilon != 1, or the geometric-mean form A = 1 - (prod(x_i)^(1/n)) / mean
 * for epsilon = 1. Atkinson takes a variable number of parameters: epsilon (the
 * inequality-aversion parameter) followed by the income/asset observations.
 */
public class Atkinson extends PostfixMathCommand {

    public Atkinson() {
        numberOfParameters = -1;
    }

    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        // The count is variable, so curNumberOfParameters is used instead of checkStack.
        int n = curNumberOfParameters;
        // Need epsilon plus at least 2 observations; otherwise the index is 0.
        if (n < 3) {
            // The arguments are still popped so the stack stays balanced before the 0 result is
            // pushed.
            for (int i = 0; i < n; i++) {
                stack.pop();
            }
            stack.push(0.0);
            return;
        }

        final double[] values = new double[n];
        // Fills values from the end, because the last argument is on top, so values[0] ends up as
        // epsilon.
        for (int i = n - 1; i >= 0; i--) {
            Object param = stack.pop();
            if (!(param instanceof Number)) {
                throw new EvaluationException("Invalid parameter type");
            }
            values[i] = ((Number) param).doubleValue();
        }

        final double epsilon = values[0];
        final int m = n - 1;
        double sum = 0.0;
        for (int i = 1; i < n; i++) {
            sum += values[i];
        }
        final double mean = sum / m;
        // A non-positive mean would make x_i/mean meaningless, so 0 is returned.
        if (mean <= 0.0) {
            stack.push(0.0);
            return;
        }

        double atkinson;
        // Treats epsilon within 1e-12 of 1 as exactly 1, where the general exponent 1/(1-epsilon)
        // would blow up.
        if (Math.abs(epsilon - 1.0) < 1e-12) {
            double logSum = 0.0;
            for (int i = 1; i < n; i++) {
                // Any non-positive observation gives 0, because log and fractional powers of it
                // are undefined.
                if (values[i] <= 0.0) {
                    stack.push(0.0);
                    return;
                }
                logSum += Math.log(values[i]);
            }
            double geomean = Math.exp(logSum / m);
            atkinson = 1.0 - geomean / mean;
        } else {
            double s = 0.0;
            for (int i = 1; i < n; i++) {
                if (values[i] <= 0.0) {
                    stack.push(0.0);
                    return;
                }
                s += Math.pow(values[i], 1.0 - epsilon);
            }
            // For epsilon 0 this is the arithmetic mean, giving an index of 0.
            double ede = Math.pow(s / m, 1.0 / (1.0 - epsilon));
            atkinson = 1.0 - ede / mean;
        }

        stack.push(atkinson);
    }
}

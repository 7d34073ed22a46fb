package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "theil(x1, x2, ...)" — the Theil T inequality index of a set of
 * values: (1/n) * sum( (xi/mu) * ln(xi/mu) ). Zero for a flat
 * (perfectly equal) distribution (each term ln(1)=0) and rising with
 * concentration; non-positive values contribute nothing, and a
 * non-positive mean gives 0.
 */
public class Theil extends PostfixMathCommand {

    public Theil() {
        numberOfParameters = -1;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");
        Object param;

        int nargs = curNumberOfParameters;
        // With no arguments the result is 0 instead of an error, and nothing is popped.
        if (nargs < 1) { stack.push(0.0); return; }

        double[] x = new double[nargs];
        // Values are filled in written order, although only their sum and individual terms are
        // used.
        for (int i = nargs - 1; i >= 0; i--) {
            param = stack.pop();
            if (!(param instanceof Number)) throw new EvaluationException("Invalid parameter type");
            x[i] = ((Number) param).doubleValue();
        }

        double sum = 0.0;
        for (double v : x) sum += v;
        double mean = sum / nargs;
        // A non-positive mean returns 0 and stops before any ratio is divided or logged.
        if (mean <= 0.0) { stack.push(0.0); return; }

        double t = 0.0;
        for (double v : x) {
            // Only positive values contribute, which avoids the log of zero or of a negative
            // number. The division still uses the full count n.
            if (v > 0.0) {
                double ratio = v / mean;
                t += ratio * Math.log(ratio);
            }
        }
        // For example, (1, 3) has mean 2 and gives (0.5 ln 0.5 + 1.5 ln 1.5) / 2, about 0.131.
        stack.push(t / nargs);
    }
    
}

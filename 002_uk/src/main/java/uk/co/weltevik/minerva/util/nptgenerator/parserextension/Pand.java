package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * 'pand' (pand) — Priority-AND of times-to-failure / completion.
 *
 * <p>The logic is as follows:
 *  <ul>
 *	  <li>If the arguments are supplied in strictly increasing order, the
 * 		result is the maximum of the arguments.
 *    <li>Otherwise Pand fails, and the result is the sentinel value
 * 		{@link #SENTINEL}.
 *  </ul>
 */
public class Pand extends PostfixMathCommand {

    /** The result returned when the ordering constraint fails. */
    public static final double SENTINEL = 1.0E9;

    public Pand() {
        numberOfParameters = -1;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        // Collect the arguments off the stack.
        int nargs = curNumberOfParameters;
        if (nargs < 1) throw new EvaluationException("pand requires at least one argument");
        double[] time = new double[nargs];
        // The array is filled from the end so that time[i] keeps the order in which the arguments
        // were written, even though the stack yields them in reverse.
        for (int i = nargs - 1; i >= 0; i--) {
            Object param = stack.pop();
            if (!(param instanceof Number)) {
                throw new EvaluationException("Invalid parameter type");
            }
            time[i] = ((Number) param).doubleValue();
        }

        // Pand = the largest (latest) argument, but only if the
        // arguments were supplied in strictly increasing order; otherwise the
        // constraint fails and the result is the out-of-range sentinel.
        boolean ordered = true;
        // The search starts at -MAX_VALUE so that any finite argument, even a negative one,
        // becomes the maximum.
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < nargs; i++) {
            if (time[i] > max) max = time[i];
            // Every adjacent pair must rise strictly. A NaN fails the < test, so it always breaks
            // the ordering.
            if (i > 0 && !(time[i - 1] < time[i])) {
                // NOTE: equal neighbouring arguments also fail the ordering.
                ordered = false;
            }
        }

        // For example, (1, 3, 5) gives 5, while (1, 5, 3) or (2, 2) gives SENTINEL.
        stack.push(ordered ? max : SENTINEL);
    }

}

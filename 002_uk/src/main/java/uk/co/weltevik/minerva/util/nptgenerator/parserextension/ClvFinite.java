/*
 * Computes customer lifetime value over a finite number of periods as a four-argument Jep
 * function. It multiplies the margin by a geometric series whose ratio combines retention and
 * discount.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Customer lifetime value over a finite horizon.
 * <ul>
 *   <li>{@code clvFinite(margin, retention, discount, periods)} —
 *       margin * (1 - r^n) / (1 - r), with r = retention / (1 + discount).</li>
 * </ul>
 */
public class ClvFinite extends PostfixMathCommand {

    public ClvFinite() { numberOfParameters = 4; }

    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        // Popped last-first: periods, then discount, then retention, then margin.
        double periods = PresentValue.popDouble(inputStack);
        double discount = PresentValue.popDouble(inputStack);
        double retention = PresentValue.popDouble(inputStack);
        double margin = PresentValue.popDouble(inputStack);
        // Periods is rounded to the nearest whole count, so 2.6 becomes 3.
        int n = (int) Math.round(periods);
        // Zero or negative counts, including inputs that round to 0 such as 0.4, push 0.
        if (n <= 0) {
            inputStack.push(0.0d);
            return;
        }
        // Retention-adjusted discount factor per period.
        double r = retention / (1.0d + discount);
        double sum;
        // When r is within 1e-12 of 1, the closed form would be 0/0, so the sum is just n terms of
        // 1.
        if (Math.abs(r - 1.0d) < 1e-12d) {
            sum = (double) n;
        } else {
            // Geometric sum 1 + r + ... + r^(n-1). Example retention 0.8, discount 0.25, n 3:
            // r=0.64, sum=(1-0.262144)/0.36 ≈ 2.0496.
            sum = (1.0d - Math.pow(r, n)) / (1.0d - r);
        }
        // With margin 100 the example pushes about 204.96; the first period's margin enters
        // undiscounted.
        inputStack.push(margin * sum);
    }
}

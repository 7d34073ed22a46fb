package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * "pmt(pv, rate, n)" — level periodic payment that amortises a
 * present-value pv over n periods at the given rate (ordinary
 * annuity).
 */
public class Pmt extends PostfixMathCommand {

    public Pmt() {
        numberOfParameters = 3;
    }

    /** {@inheritDoc} */
    @Override
    public void run(Stack stack) throws EvaluationException {
        if (stack == null) throw new EvaluationException("Stack argument null");

        checkStack(stack);

        // 1: time
        double n = PresentValue.popDouble(stack);
        // 2: discount rate
        double rate = PresentValue.popDouble(stack);
        // 3: present value
        double pv = PresentValue.popDouble(stack);

        double payment;
        // Handled separately because the annuity formula divides 0 by 0 at a zero rate. With no
        // interest, the payment is a straight split, pv/n.
        if (rate == 0.0) {
            payment = pv / n;
        } else {
            // For example, pv 1000, rate 0.1 and n 2 give about 576.19.
            payment = pv * rate / (1.0 - Math.pow(1.0 + rate, -n));
        }
        stack.push(payment);
    }
    
}

package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * {@code dv01(face, couponRate, ytm, n)} → bond price change in currency
 * units per basis-point yield move (positive by convention).
 *
 * <p>Computed as the price change for a 1bp (1e-4) UP-move in yield:
 *   {@code dv01 = -MD · Price · 1e-4} where {@code MD} is modified duration.
 * Returned as a positive number — "you lose this much per bp".
 */
public class Dv01 extends PostfixMathCommand {

    public Dv01() {
        this.numberOfParameters = 4;
    }

    public void run(Stack stack) throws EvaluationException {
        if (stack == null) {
            throw new EvaluationException("Stack argument null");
        }
        checkStack(stack);
        // Popped in reverse of dv01(face, couponRate, ytm, n), so face comes off last.
        double n          = PresentValue.popDouble(stack);
        double ytm        = PresentValue.popDouble(stack);
        double couponRate = PresentValue.popDouble(stack);
        double face       = PresentValue.popDouble(stack);

        // Dividing Macaulay duration by (1 + ytm) gives modified duration for annual periods.
        double modifiedDuration = BondMath.macaulay(couponRate, ytm, n) / (1d + ytm);
        // BondMath.price is scaled by face, so it is treated as a price per unit of face value.
        double price            = face * BondMath.price(couponRate, ytm, n);
        // The minus sign of the formula is left out, so a normal bond gives a positive loss per
        // 1e-4 yield move.
        stack.push(modifiedDuration * price * 1e-4);
    }
}

/*
 * Exposes coupon-bond pricing as a four-argument Jep function: it pops face, coupon, yield and
 * periods, and pushes face times the unit-principal price from BondMath.price.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Coupon-bond pricing.
 * <ul>
 *   <li>{@code bondPrice(faceValue, couponRate, yield, periods)}</li>
 * </ul>
 */
public class BondPrice extends PostfixMathCommand {
    public BondPrice() { numberOfParameters = 4; }
    @SuppressWarnings("rawtypes")
    public void run(Stack inputStack) throws EvaluationException {
        if (inputStack == null) throw new EvaluationException("Stack argument null");
        checkStack(inputStack);
        // Popped in reverse order; BondMath rounds periods to a whole count, so 9.6 prices as 10.
        double periods = PresentValue.popDouble(inputStack);
        double yld = PresentValue.popDouble(inputStack);
        double coupon = PresentValue.popDouble(inputStack);
        double face = PresentValue.popDouble(inputStack);
        // coupon and yld are per-period decimals and face scales the unit result; coupon 0.05,
        // yield 0.05 and 10 periods give 1.0, so face 1000 gives 1000.
        inputStack.push(face * BondMath.price(coupon, yld, periods));
    }
}

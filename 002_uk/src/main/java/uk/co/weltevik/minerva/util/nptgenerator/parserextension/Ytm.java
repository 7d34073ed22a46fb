package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Yield to maturity: the rate r per period that discounts a bond's cash
 * flows to its current price. The price is a negative flow at time 0, then
 * each coupon is a positive flow, with the face value redeemed at maturity
 * folded into the final flow.
 *
 *   Price = sum(C_t/(1+r)^t) + F/(1+r)^n
 *
 * Solved to the rate that zeroes the NPV.
 *
 * Parameters: ytm(price, faceValue, couponRate, periods).
 *
 */
public class Ytm extends PostfixMathCommand {

  public Ytm() {
    this.numberOfParameters = 4;
  }

  @Override
  public void run(final Stack inStack) throws EvaluationException {
    if (inStack == null) {
      throw new EvaluationException("Stack argument null");
    }
    checkStack(inStack); // check the stack
    final double n = PresentValue.popDouble(inStack);
    final double couponRate = PresentValue.popDouble(inStack);
    final double face = PresentValue.popDouble(inStack);
    final double price = PresentValue.popDouble(inStack);
    // The period count comes from BondMath, so a fractional periods argument is turned into an
    // integer there.
    final int periods = BondMath.periods(n);
    final double[] cf = new double[periods + 1];
    final double[] t = new double[periods + 1];
    // The price goes out at time 0, so a solved rate zeroes the bond's NPV.
    cf[0] = -price;
    t[0] = 0.0d;
    for (int i = 1; i <= periods; i++) {
      cf[i] = face * couponRate;
      t[i] = i;
    }
    // Face value is added after the loop so the last period holds both coupon and redemption. For
    // example, face 100, coupon 0.05 and 2 periods give flows 5 and 105.
    cf[periods] += face;

    inStack.push((Object) new Double(Irr.solveRate(cf, t)));
  }

}

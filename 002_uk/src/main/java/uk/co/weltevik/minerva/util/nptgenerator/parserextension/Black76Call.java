/*
 * Computes the Black-76 call price on a futures price as the discounted value of F*N(d1) -
 * K*N(d2).
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

public class Black76Call extends PostfixMathCommand {
  public Black76Call() {
    numberOfParameters = 5;
  }

  @Override
  public void run(Stack stack) throws EvaluationException {
    if (stack == null)
      throw new EvaluationException("Stack argument null");
    checkStack(stack);

    // Values are popped in reverse of the parameter order, so the last argument comes off first.
    final double timeToExpiry = PresentValue.popDouble(stack);
    final double volatility = PresentValue.popDouble(stack);
    final double riskFreeRate = PresentValue.popDouble(stack);
    final double strike = PresentValue.popDouble(stack);
    final double futurePrice = PresentValue.popDouble(stack);

    final double vSqrtT = volatility * Math.sqrt(timeToExpiry);
    // Example: when future equals strike, the log term is 0; with volatility 0.2 and T = 1, d1 is
    // 0.1 and d2 is -0.1.
    final double d1 = (Math.log(futurePrice / strike) + 0.5 * volatility * volatility * timeToExpiry) / vSqrtT;
    final double d2 = d1 - vSqrtT;

    final double undiscountedCall = futurePrice * BlackScholesSupport.normCdf(d1) - strike * BlackScholesSupport.normCdf(d2);
    stack.push(Math.exp(-riskFreeRate * timeToExpiry) * undiscountedCall);
  }
}

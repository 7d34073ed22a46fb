package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Sigma level equivalent for a DPMO (defects per million opportunities):
 *   Zbench = Phi^-1(1 - DPMO/1e6),
 * i.e. the standard normal deviate corresponding to a yield of
 * (1 - DPMO/1e6).
 *
 * Parameters: zbench(DPMO).
 *
 */
public class ZBench extends PostfixMathCommand {

  public ZBench() {
    this.numberOfParameters = 1;
  }

  @Override
  public void run(final Stack inStack) throws EvaluationException {
    if (inStack == null) {
      throw new EvaluationException("Stack argument null");
    }
    checkStack(inStack); // check the stack
    final double dpmo = PresentValue.popDouble(inStack);
    // A DPMO of 0 asks for the inverse CDF at 1, and 1e6 asks for it at 0.
    inStack.push((Object) new Double(StatsSupport.normInv(1.0 - dpmo / 1000000.0)));
  }

}

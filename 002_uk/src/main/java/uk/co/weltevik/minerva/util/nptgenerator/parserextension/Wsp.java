package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Weighted combination of a main value and a secondary value, with the
 * weighting alpha,
 *
 *   Pst = Pm + alpha * max(0, Psb - Pm).
 *
 * A secondary value larger than the main one adds a fraction alpha of its
 * excess; a smaller one contributes nothing.
 *
 * Parameters: wsp(Pm, Psb, alpha).
 *
 */
public class Wsp extends PostfixMathCommand {

  public Wsp() {
    this.numberOfParameters = 3;
  }

  @Override
  public void run(final Stack inStack) throws EvaluationException {
    if (inStack == null) {
      throw new EvaluationException("Stack argument null");
    }
    checkStack(inStack); // check the stack
    // Arguments are popped in reverse order. With Pm 0.2, Psb 0.6 and alpha 0.5 the result is 0.4.
    final double alpha = Wsp.popDouble(inStack);
    final double psb = Wsp.popDouble(inStack);
    final double pm = Wsp.popDouble(inStack);
    inStack.push((Object) new Double(pm + alpha * Math.max(0.0d, psb - pm)));
  }

  /**
   * This is a local copy of the number check, so any non-numeric argument fails with the same
   * message.
   */
  private static double popDouble(final Stack inStack) throws EvaluationException {
    final Object param = inStack.pop();
    if (!(param instanceof Number)) {
      throw new EvaluationException("Invalid parameter type");
    }
    return ((Number) param).doubleValue();
  }

}

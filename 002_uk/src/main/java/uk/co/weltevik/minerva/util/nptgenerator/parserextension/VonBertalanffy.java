/*
 * Evaluates the von Bertalanffy growth curve as a four-argument parser function, popping its
 * numbers off the evaluation stack and pushing one Double back.
 */
package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Von Bertalanffy growth: L(t) = Linf * (1 - e^(-k*(t-t0))).
 *
 * Parameters: vonbertalanffy(t, Linf, k, t0).
 */
public class VonBertalanffy extends PostfixMathCommand {

  public VonBertalanffy() {
    this.numberOfParameters = 4;
  }

  @Override
  public void run(final Stack inStack) throws EvaluationException {
    if (inStack == null) {
      throw new EvaluationException("Stack argument null");
    }
    checkStack(inStack); // check the stack
    // Arguments come off the stack last-first, so t0 is popped before t.
    final double t0 = PresentValue.popDouble(inStack);
    final double k = PresentValue.popDouble(inStack);
    final double linf = PresentValue.popDouble(inStack);
    final double t = PresentValue.popDouble(inStack);
    // Example: Linf=100, k=0.5, t-t0=2 gives 100*(1-e^-1) ≈ 63.2; t equal to t0 gives 0.
    inStack.push((Object) new Double(linf * (1.0d - Math.exp(-k * (t - t0)))));
  }

}

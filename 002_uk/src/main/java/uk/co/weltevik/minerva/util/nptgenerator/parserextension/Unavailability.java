package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Steady-state unavailability of a repairable item: the fraction of time it is
 * down, UA = MTTR/(MTTF+MTTR).
 *
 * Parameters: unavailability(MTTF, MTTR).
 */
public class Unavailability extends PostfixMathCommand {

  public Unavailability() {
    this.numberOfParameters = 2;
  }

  @Override
  public void run(final Stack inStack) throws EvaluationException {
    if (inStack == null) {
      throw new EvaluationException("Stack argument null");
    }
    checkStack(inStack); // check the stack
    // Parameters come off the stack in reverse order, so MTTR, the last argument, is popped first.
    // With MTTF 99 and MTTR 1 the result is 0.01.
    final double mttr = PresentValue.popDouble(inStack);
    final double mttf = PresentValue.popDouble(inStack);
    // Both times zero gives 0/0, which is NaN.
    inStack.push((Object) new Double(mttr / (mttf + mttr)));
  }

}

package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Standard score of {@code x} for a distribution with mean {@code mu} and
 * standard deviation {@code sigma}: {@code (x - mu)/sigma}.
 *
 * Parameters: zscore(x, mu, sigma).
 */
public class ZScore extends PostfixMathCommand {

  public ZScore() {
    this.numberOfParameters = 3;
  }

  @Override
  public void run(final Stack inStack) throws EvaluationException {
    if (inStack == null) {
      throw new EvaluationException("Stack argument null");
    }
    checkStack(inStack); // check the stack
    final double sigma = PresentValue.popDouble(inStack);
    final double mu = PresentValue.popDouble(inStack);
    final double x = PresentValue.popDouble(inStack);
    // A sigma of 0 gives an infinity or NaN, with no error.
    inStack.push((Object) new Double((x - mu) / sigma));
  }

}

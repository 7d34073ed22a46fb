package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * Normal-capability process yield: the fraction of a Normal(mu, sigma)
 * process that lands within the specification limits,
 *   Y = Phi((USL - mu)/sigma) - Phi((LSL - mu)/sigma),
 * with Phi the standard Normal CDF.
 *
 * Parameters: yieldnormal(USL, LSL, mu, sigma). sigma must be positive.
 *
 */
public class YieldNormal extends PostfixMathCommand {

  public YieldNormal() {
    this.numberOfParameters = 4;
  }

  @Override
  public void run(final Stack inStack) throws EvaluationException {
    if (inStack == null) {
      throw new EvaluationException("Stack argument null");
    }
    checkStack(inStack); // check the stack
    // Popped in reverse of yieldnormal(USL, LSL, mu, sigma).
    final double sigma = PresentValue.popDouble(inStack);
    final double mu = PresentValue.popDouble(inStack);
    final double lsl = PresentValue.popDouble(inStack);
    final double usl = PresentValue.popDouble(inStack);
    inStack.push((Object) new Double(YieldNormal.fraction(usl, lsl, mu, sigma)));
  }

  /**
   * sigma is not checked. Zero or a negative value gives infinite arguments or a negative yield,
   * and swapped limits also give a negative result.
   */
  static double fraction(final double usl, final double lsl, final double mu, final double sigma) {
    return StatsSupport.normCdf((usl - mu) / sigma)
           - StatsSupport.normCdf((lsl - mu) / sigma);
  }

}

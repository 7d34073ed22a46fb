package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

/**
 * k-out-of-n voting: the probability that at least k of n independent items
 * work, given the availability A_i of each item. Availabilities are clamped
 * to [0, 1]; k is rounded to the nearest integer.
 *
 * Parameters: voting(k, A1, A2, ..., An).
 *
 */
public class Voting extends PostfixMathCommand {

  public Voting() {
    this.numberOfParameters = -1; // takes (k, A1, ..., An)
  }

  @Override
  public void run(final Stack inStack) throws EvaluationException {
    if (inStack == null) {
      throw new EvaluationException("Stack argument null");
    }
    final int total = this.curNumberOfParameters;
    if (total < 2) {
      throw new EvaluationException("voting requires k and at least one probability");
    }
    final double[] a = new double[total];
    // Filling from the end undoes the stack order, so a[0] is k and a[1..n] are the
    // availabilities.
    for (int i = total - 1; i >= 0; i--) {
      final Object param = inStack.pop();
      if (!(param instanceof Number)) {
        throw new EvaluationException("Invalid parameter type");
      }
      a[i] = ((Number) param).doubleValue();
    }
    final int k = (int) Math.round(a[0]);
    final int n = total - 1;
    // Needing none to work is certain, and needing more than n is impossible; both return before
    // the loop.
    if (k <= 0) {
      inStack.push(1.0d);
      return;
    }
    if (k > n) {
      inStack.push(0.0d);
      return;
    }
    // Poisson-binomial distribution over heterogeneous per-item availabilities:
    // dp[j] = P(exactly j of the first i items work). The voting result is the
    // upper tail P(at least k work). When every A_i is equal it reduces to the
    // binomial tail.
    final double[] dp = new double[n + 1];
    dp[0] = 1.0d;
    int filled = 0;
    for (int i = 1; i <= n; i++) {
      double p = a[i];
      if (p < 0.0d) {
        p = 0.0d;
      } else if (p > 1.0d) {
        p = 1.0d;
      }
      filled++;
      // Going downwards reads dp[j-1] before this item updates it, so one array is enough.
      // Example: two items at 0.5 give dp = 0.25, 0.5, 0.25.
      for (int j = filled; j >= 1; j--) {
        dp[j] = dp[j] * (1.0d - p) + dp[j - 1] * p;
      }
      // dp[0] is updated last because the loop above still needs its old value.
      dp[0] *= (1.0d - p);
    }
    double tail = 0.0d;
    for (int j = k; j <= n; j++) {
      tail += dp[j];
    }
    inStack.push(tail);
  }

}

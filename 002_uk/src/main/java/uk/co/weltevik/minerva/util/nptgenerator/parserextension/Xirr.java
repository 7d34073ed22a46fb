package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.List;
import java.util.Stack;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;

/**
 * The internal rate of return for irregular dates: the rate r that makes the
 * NPV of an irregularly-dated stream zero,
 * sum(amount(i) / (1+r)^years(i)) = 0.
 *
 * Parameters: xirr(amount1, years1, amount2, years2, ...) &mdash; the
 * interleaved signed amount and fractional-year offset of each flow
 * (spreadsheet XIRR), which here takes years rather than absolute dates.
 * Solved over the year column with the rate-from-flows solver in
 * uk.co.weltevik.minerva.util.nptgenerator.parserextension.Irr.
 *
 */
public class Xirr extends PostfixMathCommand {

  public Xirr() {
    this.numberOfParameters = -1; // takes (amount, years) pairs
  }

  @Override
  public void run(final Stack inStack) throws EvaluationException {
    checkStack(inStack);
    final List params = GenericHelper.convertStackToList(inStack, this.curNumberOfParameters);
    // Arguments must come as interleaved pairs, with at least two flows so the rate equation can
    // have a sign change.
    if (params.size() < 4 || params.size() % 2 != 0) {
      throw new EvaluationException("XIRR() needs (amount, year) pairs: an even number of arguments, at least two pairs.");
    }
    final int pairs = params.size() / 2;
    final double[] cf = new double[pairs];
    final double[] t = new double[pairs];
    for (int i = 0; i < pairs; i++) {
      // Even positions are amounts and odd positions are year offsets, which may be fractional.
      cf[i] = Npv.asDouble(params.get(2 * i));
      t[i] = Npv.asDouble(params.get(2 * i + 1));
    }
    // The rate is pushed as returned by the solver, with no extra checks here.
    inStack.push(Irr.solveRate(cf, t));
  }

}

package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.List;
import java.util.Stack;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;

/**
 * The <em>xor</em> (exclusive or) operator.
 * <p>
 * It is the analogue of Microsoft Excel's <code>=XOR(...)</code> spreadsheet
 * function. It is a variable-argument function, returning <code>true</code>
 * if an <em>odd</em> number of the supplied arguments are themselves
 * <code>true</code>.
 * <p>
 * Example:
 * <code>xor(ParentA=="Wet", ParentB=="Wet")</code>
 *
 */
public class XOr extends PostfixMathCommand {

  public static String getOperatorName() {
    return "xor";
  }

  /**
   * No-argument constructor that sets the "number of parameters" to -1.
   * <p>
   * In claiming that the function can have up to an infinite number of parameters,
   * we are then responsible for checking the number of parameters passed to the
   * function using the {@link #checkNumberOfParameters(int)} method below.
   */
  public XOr() {
    this.numberOfParameters = -1;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void run(final Stack inStack) throws EvaluationException {
    if (inStack == null) {
      throw new EvaluationException("Stack argument null");
    }
    // The arguments come out in call order.
    final List params = GenericHelper.convertStackToList(inStack, this.curNumberOfParameters);
    // numbers in, numbers out
    final boolean numeric = TruthValues.allNumbers(params, 0);
    // A non-condition argument throws here with the usage hint, before any counting.
    final boolean[] vals = TruthValues.of(params, 0,
                                         "Expected xor(condition, condition, ...) with two or more conditions.");

    // xor returns true when an ODD number of arguments are true
    int trueCount = 0;
    for (int i = 0; i < vals.length; i++) {
      if (vals[i]) {
        trueCount++;
      }
    }
    // For example, three true arguments give true and two give false.
    final boolean odd = (trueCount % 2 == 1);
    if (numeric) {
      inStack.push(new Double(odd ? 1d : 0d));
    } else {
      inStack.push(Boolean.valueOf(odd));
    }
  }

  /**
   * Restore "proper parser-like" behaviour: checking that the number of
   * arguments supplied is as needed.
   */
  @Override
  public boolean checkNumberOfParameters(final int n) {
    // The parser rejects fewer than two arguments, so the run method never sees a count of 0 or 1.
    return n >= 2; // at least two arguments needed to 'exclude' anything
  }

}

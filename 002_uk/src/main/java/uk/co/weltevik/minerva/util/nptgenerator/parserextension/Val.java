package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.nptgenerator.complex.ExtendedString;

/**
 * Converts a Boolean node (in one of Minerva's conventional state names) or a
 * number to a number (1 if true, 0 if false).
 *
 */
public class Val extends PostfixMathCommand {

  public Val() {
    this.numberOfParameters = 1;
  }

  public void run(final Stack inStack) throws EvaluationException {
    // check the stack
    if (inStack == null) {
      throw new EvaluationException("Stack argument null");
    }
    // Any numeric value passes through unchanged, so 2 stays 2 rather than becoming 1.
    final Object param1 = inStack.pop();
    if (param1 instanceof Number) {
      inStack.push(param1);
      return;
    }
    if (param1 instanceof String) {
      final String s1 = (String) param1;
      double result = 0.0d;
      // Only positive state names give 1; any other string, including "true" when it is not
      // listed, gives 0.
      if (GenericHelper.alreadyContains(s1, BooleanEN.POSITIVE_STATE_NAMES)) {
        result = 1.0d;
      }
      inStack.push(new Double(result));
      return;
    }
    // The input may itself be an ExtendedString, in which case unwrap to
    // its value before applying the state-name test.
    if (param1 instanceof ExtendedString) {
      // Only getValue is tested here, not the aliases, unlike TruthValues.
      final String s1 = ((ExtendedString) param1).getValue();
      double result = 0.0d;
      if (GenericHelper.alreadyContains(s1, BooleanEN.POSITIVE_STATE_NAMES)) {
        result = 1.0d;
      }
      inStack.push(new Double(result));
      return;
    }
    throw new EvaluationException("Parameters must be numbers or strings.");
  }

}

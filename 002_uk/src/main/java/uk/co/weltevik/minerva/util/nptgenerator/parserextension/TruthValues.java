package uk.co.weltevik.minerva.util.nptgenerator.parserextension;

import com.singularsys.jep.EvaluationException;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.nptgenerator.complex.ExtendedString;

/**
 * Interprets condition parameters. A condition may be a {@link Boolean}, a
 * number (true only when equal to 1), an {@link ExtendedString} whose aliases
 * name a Boolean state, or a plain string. {@link #truth} accepts any of these.
 *
 * <p>A plain string that names no Boolean state counts as false.
 */
public final class TruthValues {

  private TruthValues() {
  }

  /**
   * Interprets the conditions from position {@code from} of a variable-arity
   * parameter list.
   *
   * @throws EvaluationException for a value that is not a condition at all
   */
  public static boolean[] of(final List params,
                             final int from,
                             final String usageHint) throws EvaluationException {
    // Every position from from onwards is a condition; when from equals the list size the result
    // is empty, and a from larger than the size throws here.
    final boolean[] vals = new boolean[params.size() - from];
    for (int i = 0; i < vals.length; i++) {
      final Object param = params.get(from + i);
      final Boolean truth = TruthValues.truth(param);
      // Null means the value is neither a Boolean, a number nor a recognised label, so the error
      // names it instead of silently treating it as false.
      if (truth == null) {
        throw new EvaluationException("\nInvalid parameter `"
                                      + TruthValues.describe(param)
                                      + "`: a condition must be a boolean, a number, or a Boolean node's state. For a non-Boolean parent, write the condition out, e.g. x==\"High\".\n"
                                      + usageHint);
      }
      vals[i] = truth.booleanValue();
    }
    return vals;
  }

  /**
   * Interprets one condition, or {@code null} when it is no condition at all.
   */
  public static Boolean truth(final Object param) {
    if (param instanceof Boolean) {
      return (Boolean) param;
    }
    if (param instanceof Number) {
      // Only exactly 1 counts as true: 2, 0.5 and -1 are all false.
      return Boolean.valueOf(((Number) param).doubleValue() == 1.0d);
    }
    if (param instanceof ExtendedString) {
      // Accept any alias, because the user may spell the state as "1" or "True".
      final String[] aliases = ((ExtendedString) param).getAliases();
      for (int i = 0; i < aliases.length; i++) {
        final Boolean known = TruthValues.fromLabel(aliases[i]);
        if (known != null) {
          return known;
        }
      }
      // An ExtendedString with no recognised alias is rejected, unlike a plain string, which falls
      // back to false.
      return null;
    }
    if (param instanceof String) {
      final Boolean known = TruthValues.fromLabel((String) param);
      return known != null ? known : Boolean.FALSE; // unknown plain string counts as false
    }
    return null;
  }

  /** Just the Boolean state names and "true"/"false" &mdash; no value-based guessing. */
  private static Boolean fromLabel(final String label) {
    if (label == null) {
      return null;
    }
    // Positive names are tested first, so a label in both lists reads as true.
    if (GenericHelper.alreadyContains(label, BooleanEN.POSITIVE_STATE_NAMES)) {
      return Boolean.TRUE;
    }
    if (GenericHelper.alreadyContains(label, BooleanEN.NEGATIVE_STATE_NAMES)) {
      return Boolean.FALSE;
    }
    if ("true".equalsIgnoreCase(label)) {
      return Boolean.TRUE;
    }
    if ("false".equalsIgnoreCase(label)) {
      return Boolean.FALSE;
    }
    return null;
  }

  private static String describe(final Object param) {
    if (param instanceof ExtendedString) {
      final String[] aliases = ((ExtendedString) param).getAliases();
      // An ExtendedString with no aliases is shown as an empty name in the error message.
      return aliases.length > 0 ? aliases[0] : "";
    }
    return String.valueOf(param);
  }

  /**
   * True when every value from position {@code from} onwards is a number &mdash;
   * used to decide whether a Boolean result should be {@code 1.0}/{@code 0.0} so
   * that it can itself feed expressions that require a number.
   */
  public static boolean allNumbers(final List params,
                                   final int from) {
    for (int i = from; i < params.size(); i++) {
      if (!(params.get(i) instanceof Number)) {
        return false;
      }
    }
    // An empty range is not "all numbers", so no conditions gives a Boolean result rather than a
    // numeric one.
    return params.size() > from;
  }

}

package uk.co.weltevik.minerva.util.binaryfactorisation.function;

/**
 * Helper class to parse arguments of the Min and Max functions. The goal is to convert an arbitrarily long string representing arbitrary combination of min's and max's into a parenthesised hierarchy,
 * in which the arguments of each min are separated by {@link #CHAR_MIN} and the arguments of each max by {@link #CHAR_MAX}. Spaces are removed; all other characters are preserved.<br>
 * 
 * In order to successfully parse the string, the following rules must be met:
 * <ul>
 * <li> String containing min or max must start with min or max, respectively.
 * <li> The fourth character must be an opening parenthesis and the last character a closing parenthesis.
 * <li> If min or max function is used, all parent variables must be inside this function.
 * <li> Note that this class does not perform comprehensive check for illegal characters. For example max(x(,y)) is a valid string yet being semantically incorrect can be produced.
 * <li> For convenience, input string may also contain spaces. In such case they will be simply removed from the string.
 * </ul>
 */
public class MinMaxParser {

  /** Parentheses insert a MIN function */
  public final static byte OPERATION_MIN = 1;
  /** Parentheses insert a MAX function */
  public final static byte OPERATION_MAX = 2;
  /** Parentheses are added normally, without insertion of any function */
  public final static byte OPERATION_NONE = 3;  
  /** Delimiter separating the arguments of a MIN function in the parsed output. It is chosen so that it does not collide with any other meaningful character, in particular operator characters */
  public final static char CHAR_MIN = '@';
  /** Delimiter separating the arguments of a MAX function in the parsed output. It is chosen so that it does not collide with any other meaningful character, in particular operator characters */
  public final static char CHAR_MAX = '~';
  /** Level of safety of parsing. If true, the function name and opening parenthesis are checked. Defaults to true. */
  private static boolean SAFE = true;

  /**
   * Recursively parses the input String and converts it to a hierarchy of parentheses, in which the arguments of min's and max's are separated by their delimiter characters.
   * 
   * @param raw String to be parsed
   * @return output String that contains only the arguments, parentheses and {@link #CHAR_MIN} / {@link #CHAR_MAX} delimiters; empty if the input is empty
   * @throws IllegalArgumentException if the input is not syntactically correct as defined in class's description.
   */
  public static String parseRecursive(String raw) throws IllegalArgumentException {    
    raw = raw.trim();
    raw = raw.replace(" ", "");
    // Empty or all-space input is returned as empty before any charAt call.
    if (raw == null || raw.length() == 0) return "";
    int raw_length = raw.length();
    byte operation = 0;

    // Check if the string is syntactically correct
    if (raw.charAt(0) != 'm' || raw_length < 4 || raw.charAt(3) != '(' || SAFE && !raw.startsWith("min") && !raw.startsWith("max")) { // Alphanumeric string
      // A plain operand is returned unchanged, while a comma outside any min or max yields an
      // empty string without an error.
      if (!raw.contains(",")) return raw;
      return ""; // silent error
    }

    // With SAFE off, an unrecognised name leaves operation at 0, which falls through to the MIN
    // delimiter below.
    if (raw.charAt(1) == 'i' && raw.charAt(2) == 'n') operation = OPERATION_MIN;
    else if (raw.charAt(1) == 'a' && raw.charAt(2) == 'x') operation = OPERATION_MAX;
    else if (SAFE) throw new IllegalArgumentException("Input string \"" + raw + "\" must be either " + "MIN" + " or " + "MAX");

    // Precedence: the && binds first, so the closing-parenthesis check runs even when SAFE is
    // false, while the opening-parenthesis check does not.
    if (SAFE && raw.charAt(3) != '(' || raw.charAt(raw_length - 1) != ')') throw new IllegalArgumentException("Input string \"" + raw + "\" misses parentheses.\n" + "Note that if Min or Max function is used, all parent "
        + "variables must be inside this function.");

    // Strips the three-letter name, the opening parenthesis and the final closing one, e.g.
    // "max(a,min(b,c))" leaves "a,min(b,c)".
    raw = raw.substring(4, raw_length - 1);
    String output = "";
    char operation_delim = operation == OPERATION_MAX ? CHAR_MAX : CHAR_MIN;
    // Seeded so the first loop pass splits the whole argument list; element 0 is ignored.
    String[] member_tail = new String[] { "", raw };

    // Each top-level member is parsed recursively, so "max(a,min(b,c))" becomes "(a~(b@c))".
    do {
      member_tail = getFirstMember(member_tail[1]);
      String member = parseRecursive(member_tail[0]);
      // The delimiter goes only between members, never before the first.
      output += (output.length() == 0 ? "" : operation_delim) + member;
    }
    while (!member_tail[1].equals(""));

    return "(" + output + ")";
  }

  /**
   * Sets the safety of parsing, i.e. whether the function name and opening parenthesis are checked.
   * @param safe true if arguments should be checked, false if not
   */
  public static void performSafetyChecks(boolean safe) {
    // Static and global: this affects every later parse on all threads.
    SAFE = safe;
  }

  /**
   * Goes through the input String and returns an array. The first element of the array is the first top-level member, i.e. everything before the first comma that is not inside parentheses.
   * The second element is the tail (i.e. the rest) of input String after that comma.
   * e.g. "x3+MIN(x1+x2),MAX(x1+x2,x1)" would return {"x3+MIN(x1+x2)", "MAX(x1+x2,x1)"}.
   * The parsing itself is done by keeping count of opening and closing mathematical parentheses, and terminating the parsing whenever
   * the count is zero and the current character is comma (meaning that a full member of MIN or MAX function has been passed).
   * If the member happens to be the last element of the MIN/MAX function, its second returning element will be an empty string.
   * @param raw the argument list to split
   * @return the first member and the remaining tail
   */
  private static String[] getFirstMember(String raw) {
    String[] out = new String[2];
    // Depth of parentheses; commas are split points only at depth 0, so the arguments of nested
    // calls stay together.
    byte level = 0;

    for (int i = 0; i < raw.length(); i++) {
      if (raw.charAt(i) == ',' && level == 0) {
        out[0] = raw.substring(0, i);
        out[1] = raw.substring(i + 1, raw.length());
        return out;
      }
      if (raw.charAt(i) == '(') level++;
      if (raw.charAt(i) == ')') level--;
    }

    // No top-level comma: the whole string is the last member, and the empty tail ends the
    // caller's loop.
    out[0] = raw;
    out[1] = "";
    return out;
  }

}

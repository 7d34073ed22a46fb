/*
 * Checks that each listed variable, at its first appearance in the expression with spaces removed,
 * is directly followed by one of the characters '=', '!', '<' or '>'. StrReplace does the space
 * removal by splicing substrings.
 */
package uk.co.weltevik.minerva.util.helpers;

public class StringParser {

	public static final char OPERATION_EQ = '=';
	public static final char OPERATION_IEQ = '!';
	public static final char OPERATION_LESS = '<';
	public static final char OPERATION_GRET = '>';

	public static boolean StringChecker(String expression, String[] vars)
			throws IllegalArgumentException {

		expression = StrReplace(expression, " ", "");

		if (expression == null || expression.length() == 0 || vars == null)
			return false;

		for (int i = 0; i < vars.length; i++) {
			String str = vars[i];
			// An absent variable is skipped, and the variables after it are still checked.
			if (expression.indexOf(str) == -1)
				continue;
			// Only the first occurrence is tested: for "M0>=2||M1<=4", M0 ends at index 2 where
			// '>' sits and M1 ends at index 9 on '<', so the result is true.
			int pos = expression.indexOf(str) + str.length();

			// the variable must be followed by a comparison operator
			if (pos >= expression.length())
				return false;

			if (expression.charAt(pos) != '=' && expression.charAt(pos) != '!'
					&& expression.charAt(pos) != '<'
					&& expression.charAt(pos) != '>')
				return false;

		}

		return true;
	}

	public static String StrReplace(String rStr, String rFix, String rRep) {

		int l = 0;
		String gRtnStr = rStr;

		while (true) {

			if ((l = rStr.indexOf(rFix, l)) != -1) {

				gRtnStr = rStr.substring(0, l) + rRep
						+ rStr.substring(l + rFix.length());
				// Resuming after the inserted text keeps it from being matched again; replacing "
				// " with "" in "a b" splices at index 1 and yields "ab".
				l = l + rRep.length();
				rStr = gRtnStr;

			} else {
				break;
			}

		}

		return gRtnStr.substring(0, gRtnStr.length());
	}

	public static void main(String[] args) {
		String str = args[0];
		str = "if(M0  >=2||M1 <=4, T, F)";
		str = StringParser.StrReplace(str, " ", "");
		String[] variables = new String[2];
		variables[0] = "M0";
		variables[1] = "M1";
		StringParser.StringChecker(str, variables);
	}

}

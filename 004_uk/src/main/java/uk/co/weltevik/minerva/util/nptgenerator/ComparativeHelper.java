package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;

// a class to help to deal with Comparative function
public class ComparativeHelper {

	// a stat final array to include the expression that can be used in
	// Comparaitve, more expressions can add later if needed.
	public static final String[] Types = { "==", "!=", "<=", ">=", ">", "<" };

	/**
	 * @param expression
	 *            ,a string is a comparative formula.
	 * @return condition in the comparative formula, which is the part included
	 *         in brackets.
	 */
	public static String getConditionInExpress(String expression) {

		// The condition is the text between the first '(' and the first ','. For example, "if(a>b,
		// 1, 0)" gives "a>b". With no comma, substring throws StringIndexOutOfBoundsException.
		int indexofbracket = expression.indexOf('(');
		int indexofcomman = expression.indexOf(',');

		return expression.substring(indexofbracket + 1, indexofcomman);

	}

	/**
	 * @param expression
	 *            a string is a comparative formula
	 * @return array of string that len 2 with true value and false value
	 */
	public static String[] getTrueFalseValues(String expression) {

		String[] values = new String[2];

		// For "if(a>b, 1, 0)" this gives " 1" and " 0", with the leading spaces kept. The false
		// value ends at the first ')' after the second comma.
		int indexFirstComma = expression.indexOf(',');

		int indexSecondComma = expression.indexOf(',', indexFirstComma + 1);

		int indexThirdComma = expression.indexOf(')', indexSecondComma + 1);

		values[0] = expression.substring(indexFirstComma + 1, indexSecondComma);
		values[1] = expression
				.substring(indexSecondComma + 1, indexThirdComma);

		return values;
	}

	/**
	 * @param expression
	 * @return the two parts in the expression seprate with a operator like
	 *         ">,<...." e.g. "if (a==b, a, b)" return a and b in a array of
	 *         string of len 2.
	 */
	public static String[] splitExpression(String expression) {
		expression.matches("(if).*[(].*(==|<=|>=|!=|>|<)(.*),(.*),(.*)[)]");
		expression = ComparativeHelper.getConditionInExpress(expression);
		// At each position the alternatives are tried left to right. Two-character operators come
		// first, so "a<=b" splits at "<=" into "a" and "b", not at "<".
		return expression.split("==|<=|>=|!=|>|<");

	}

	// a private method to give adjusted range value when lRange == uRange.
	// the logic here is compare the lRange + 1 with the upper bound value if
	// lRange +1 >= upperbound, the original lRange minus 1; other wise. uRange
	// plus 1.
	private static double[] reValueRanges(double lRange, double uRange,
			double lowerBound, double upperBound) {
		// A zero-width range is widened by one. For lRange = uRange = 5, upperBound 6 gives {4, 5}
		// and upperBound 10 gives {5, 6}.
		double[] newRanges = { lRange, uRange };
		if (lRange == uRange) {
			if (lRange + 1 >= upperBound) {
				newRanges[0] = newRanges[0] - 1;
			} else {
				newRanges[1] = newRanges[1] + 1;
			}
		}
		return newRanges;
	}

	// a method use the limit of two arrays (array1[2] and array2[2]. to get a
	// probability with condition in the expression "if(a==b, 0, 1)", usually
	// equal to
	// use the function Uniform(("less limit of b to large limit of a",
	// "large limit of b to large limit of a"), "minimum value of a and b",
	// "max value of a and b" )

	public static double getProbability(String expression, double[] f,
			double[] g) {
		// f and g are two-element bound pairs in either order, since only min and max are used.
		// lBound and uBound bound f - g: f = [0, 10] and g = [2, 4] give -4 and 8.
		String condition = getConditionInExpress(expression);
		double value = 0;
		List ranges = new ArrayList();
		double lBound = 0;
		double uBound = 0;
		double lBoundRange = 0;
		double uBoundRange = 0;
		// "==" and "!=" must be tested before ">" and "<", because ">=" and "<=" fall into those
		// later branches. A condition with no operator returns 0.
		if (condition.contains("==")) {
			lBound = Math.min(f[0], f[1]) - Math.max(g[0], g[1]);
			uBound = Math.max(f[0], f[1]) - Math.min(g[0], g[1]);
			try {
				lBoundRange = Math.max(Math.min(g[0], g[1]), Math.min(f[0],
						f[1]));
				uBoundRange = Math.min(Math.max(g[0], g[1]), Math.max(f[0],
						f[1]));
				ranges.add(new Range(lBoundRange, uBoundRange));
				double[] values = uk.co.weltevik.minerva.util.nptgenerator.Uniform
						.Uniform(ranges, lBound, uBound);
				value = values[0];

			} catch (MinervaRangeException e) {
				// On a range error the stack trace is printed and value stays 0.
				e.printStackTrace();
			}

		} else if (condition.contains("!=")) {
			lBound = Math.min(f[0], f[1]) - Math.max(g[0], g[1]);
			uBound = Math.max(f[0], f[1]) - Math.min(g[0], g[1]);

			try {
				lBoundRange = Math.max(Math.min(g[0], g[1]), Math.min(f[0],
						f[1]));
				uBoundRange = Math.min(Math.max(g[0], g[1]), Math.max(f[0],
						f[1]));
				ranges.add(new Range(lBoundRange, uBoundRange));
				double[] values = uk.co.weltevik.minerva.util.nptgenerator.Uniform
						.Uniform(ranges, lBound, uBound);
				value = values[0];
				// the following is needed when lBound==uBound and f & g is no
				// between g & h, then the probability will be 0, to avoid
				// that,
				// the value will be assigned to 1 which will be minuts with 1
				// in
				// the next step.
				if (lBound == uBound && lBoundRange == uBoundRange){
					value = 1;
				}

			} catch (MinervaRangeException e) {
				e.printStackTrace();
			}

			// The "!=" result is the complement of the uniform value. After a range error, value
			// is still 0 here, so this returns 1.
			value = 1 - value;
		} else if (condition.contains(">")) {
			lBound = Math.min(f[0], f[1]) - Math.max(g[0], g[1]);
			uBound = Math.max(f[0], f[1]) - Math.min(g[0], g[1]);
			try {
				lBoundRange = 0;
				uBoundRange = Math.max(f[0], f[1]) - Math.min(g[0], g[1]);
				ranges.add(new Range(lBoundRange, uBoundRange));
				double[] values = uk.co.weltevik.minerva.util.nptgenerator.Uniform
						.Uniform(ranges, lBound, uBound);
				value = values[0];

			} catch (MinervaRangeException e) {
				e.printStackTrace();
			}

		} else if (condition.contains("<")) {
			lBound = Math.min(f[0], f[1]) - Math.max(g[0], g[1]);
			uBound = Math.max(f[0], f[1]) - Math.min(g[0], g[1]);
			try {
				lBoundRange = Math.min(f[0], f[1]) - Math.max(g[0], g[1]);
				uBoundRange = 0;
				ranges.add(new Range(lBoundRange, uBoundRange));
				double[] values = uk.co.weltevik.minerva.util.nptgenerator.Uniform
						.Uniform(ranges, lBound, uBound);
				value = values[0];

			} catch (MinervaRangeException e) {
				e.printStackTrace();
			}

		}
		// A NaN result is returned as 0.
		if (Double.isNaN(value)) {
			value = 0;
		}
		return value;
	}

}

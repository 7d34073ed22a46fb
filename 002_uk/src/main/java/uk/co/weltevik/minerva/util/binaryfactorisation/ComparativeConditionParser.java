package uk.co.weltevik.minerva.util.binaryfactorisation;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the comparison atoms ({@code ==, !=, >=, <=, >, <}) of a conditional
 * expression, with paren/bracket depth and quoting tracked so operators nested
 * inside brackets, or inside a string literal, are ignored.
 */
public final class ComparativeConditionParser {

    /** Two-character operators must be tried before their one-character forms. */
    private static final String[] OPERATORS = new String[] { "==", "!=", ">=", "<=", ">", "<" };
    private static final String[] CONNECTIVES = new String[] { "&&", "||" };

    /**
     * Static helpers only; not instantiated.
     */
    private ComparativeConditionParser() {
    }

    /**
     * One comparison atom. {@link #start} and {@link #end} bound the whole atom
     * (its left and right operands included) within the searched expression.
     */
    public static final class Comparison {
        public final int start;
        public final int end;
        public final String lhs;
        public final String op;
        public final String rhs;

        Comparison(int start, int end, String lhs, String op, String rhs) {
            this.start = start;
            this.end = end;
            this.lhs = lhs;
            this.op = op;
            this.rhs = rhs;
        }

        /**
         * The affine boundary form {@code lhs - rhs}, as a parenthesised
         * string. When one side is a numeric literal zero the subtraction is
         * elided rather than written as {@code (x) - (0)}.
         */
        public String zeroForm() {
            // The right side is checked first, so when both sides are zero the result is "(0)".
            if (isLiteralZero(rhs)) {
                return "(" + lhs + ")";
            }
            if (isLiteralZero(lhs)) {
                // Zero on the left negates the right side: "0 < x" gives "-(x)".
                return "-(" + rhs + ")";
            }
            return "(" + lhs + ") - (" + rhs + ")";
        }

        private static boolean isLiteralZero(String side) {
            try {
                // Any numeric spelling of zero counts, such as "0", "0.0", "-0" or "0e5"; text
                // that does not parse as a number is never treated as zero.
                return Double.parseDouble(side.trim()) == 0.0d;
            } catch (NumberFormatException ex) {
                return false;
            }
        }

        /** True for the four strict-or-non-strict ordering operators. */
        public boolean isInequality() {
            return ">".equals(op) || ">=".equals(op) || "<".equals(op) || "<=".equals(op);
        }

        /**
         * Compares {@code scoreId} against zero using this atom's operator.
         *
         * <p>Returns {@code null} for {@code ==} and {@code !=}.
         */
        public String strictAgainstZero(String scoreId) {
            return strictAgainst(scoreId, 0.0d, false);
        }

        /**
         * Rewrites this atom as a comparison of {@code scoreId} against
         * {@code threshold}, using this atom's operator.
         *
         * @param negativeSlope when true the operator direction is reversed,
         *        as when dividing both sides by a negative factor.
         *
         * @return the comparison string, or {@code null} for non-ordering
         *         operators.
         */
        public String strictAgainst(String scoreId, double threshold, boolean negativeSlope) {
            if (!isInequality()) {
                return null;
            }
            String strictOp;
            if (negativeSlope) {
                strictOp = reverse(op);
            } else {
                strictOp = op;
            }
            // With op ">", strictAgainst("s", 2.0, true) gives "s < 2".
            return scoreId + " " + strictOp + " " + literal(threshold);
        }

        /** Reverses an inequality operator, as when dividing both sides by a negative. */
        private static String reverse(String op) {
            if (">".equals(op)) {
                return "<";
            }
            if (">=".equals(op)) {
                return "<=";
            }
            if ("<".equals(op)) {
                return ">";
            }
            // Only reached with "<=", because callers pass only the four ordering operators.
            return ">=";
        }

        /** Formats a number for re-injection into a boolean expression. */
        static String literal(double v) {
            // Integral values below 1e15 in magnitude print without a decimal point, since they
            // fit a long exactly: 3.0 gives "3", while 2.5 gives "2.5" and 1e20 gives "1.0E20".
            if (v == Math.rint(v) && Math.abs(v) < 1.0e15d) {
                long asLong = (long) v;
                return String.valueOf(asLong);
            }
            return Double.toString(v);
        }

        @Override
        public String toString() {
            return lhs + " " + op + " " + rhs;
        }
    }

    /**
     * Returns every comparison atom found in {@code expression}, in document
     * order, recursing through {@code &&}, {@code ||}, parenthesised
     * sub-expressions and call arguments.
     */
    public static List<Comparison> collectComparisons(String expression) {
        List<Comparison> found = new ArrayList<Comparison>();
        // A null expression yields an empty list instead of an exception.
        if (expression == null) {
            return found;
        }
        collect(expression, 0, expression.length(), found);
        return found;
    }

    /**
     * Collects the atoms of {@code expression[from..to)}. Splits first on the
     * connectives {@code &&} and {@code ||} at this depth; within a single
     * clause it finds the one top-level comparison operator, or, failing that,
     * recurses into an enclosing parenthesis or a call's argument list.
     */
    private static void collect(String expr, int from, int to, List<Comparison> out) {
        // Leading and trailing whitespace is trimmed so the checks below see the first and last
        // real characters.
        int f = from;
        int t = to;
        while (f < t && Character.isWhitespace(expr.charAt(f))) {
            f++;
        }
        while (t > f && Character.isWhitespace(expr.charAt(t - 1))) {
            t--;
        }
        if (f >= t) {
            return;
        }

        // Split on && and || at the top of this clause.
        for (int c = 0; c < CONNECTIVES.length; c++) {
            // "&&" is tried before "||", so the first split is on "&&" and each part is then split
            // on "||" when it recurses.
            List<int[]> parts = splitTopLevel(expr, f, t, CONNECTIVES[c]);
            if (parts.size() > 1) {
                for (int i = 0; i < parts.size(); i++) {
                    collect(expr, parts.get(i)[0], parts.get(i)[1], out);
                }
                return;
            }
        }

        // One clause: a single top-level comparison part.
        int[] cmp = findTopLevelOperator(expr, f, t);
        if (cmp != null) {
            String op = OPERATORS[cmp[1]];
            String lhs = expr.substring(f, cmp[0]).trim();
            String rhs = expr.substring(cmp[0] + op.length(), t).trim();
            // An atom with an empty side, such as "> 3", is dropped.
            if (lhs.length() > 0 && rhs.length() > 0) {
                // start and end are the clause bounds after whitespace trimming, so they exclude
                // surrounding spaces.
                out.add(new Comparison(f, t, lhs, op, rhs));
            }
            return;
        }

        // No comparison at this level: look inside enclosing parens or a call's
        // argument list.
        if (expr.charAt(f) == '(' && matchingParen(expr, f, t) == t - 1) {
            collect(expr, f + 1, t - 1, out);
            return;
        }
        // Finds the first '(' outside string literals, whatever its bracket depth.
        int open = indexOfTopLevelChar(expr, f, t, '(');
        // open > f requires a name before the paren, as in "max(a > b, c < d)", whose arguments
        // are split on top-level commas and searched separately.
        if (open > f && matchingParen(expr, open, t) == t - 1) {
            List<int[]> args = splitTopLevel(expr, open + 1, t - 1, ",");
            for (int i = 0; i < args.size(); i++) {
                collect(expr, args.get(i)[0], args.get(i)[1], out);
            }
        }
    }

    /**
     * Splits {@code expr[from..to)} on a top-level (depth 0) occurrence of
     * {@code token}, skipping bracket depth and string literals. Returns the
     * {@code [start,end)} part bounds.
     */
    private static List<int[]> splitTopLevel(String expr, int from, int to, String token) {
        List<int[]> parts = new ArrayList<int[]>();
        int depth = 0;
        boolean inString = false;
        int partStart = from;
        for (int i = from; i < to; i++) {
            char ch = expr.charAt(i);
            if (inString) {
                // A backslash skips the next character, so an escaped quote does not end the
                // literal.
                if (ch == '\\') {
                    i++;
                } else if (ch == '"') {
                    inString = false;
                }
                continue;
            }
            if (ch == '"') {
                inString = true;
                continue;
            }
            if (ch == '(' || ch == '[') {
                depth++;
                continue;
            }
            if (ch == ')' || ch == ']') {
                depth--;
                continue;
            }
            // The bound check keeps a token that straddles the end of the clause from matching.
            if (depth == 0 && expr.startsWith(token, i) && i + token.length() <= to) {
                parts.add(new int[] { partStart, i });
                // Skips the rest of the token, so the next part starts just after it.
                i += token.length() - 1;
                partStart = i + 1;
            }
        }
        // The last part is always added, so the list is never empty; more than one part means the
        // token was found.
        parts.add(new int[] { partStart, to });
        return parts;
    }

    /**
     * Finds the leftmost top-level comparison operator in
     * {@code expr[from..to)}, trying the two-character operators at each
     * position before the one-character ones.
     *
     * @return {@code {position, operatorIndex}} or {@code null}.
     */
    private static int[] findTopLevelOperator(String expr, int from, int to) {
        int depth = 0;
        boolean inString = false;
        for (int i = from; i < to; i++) {
            char ch = expr.charAt(i);
            if (inString) {
                if (ch == '\\') {
                    i++;
                } else if (ch == '"') {
                    inString = false;
                }
                continue;
            }
            if (ch == '"') {
                inString = true;
                continue;
            }
            if (ch == '(' || ch == '[') {
                depth++;
                continue;
            }
            if (ch == ')' || ch == ']') {
                depth--;
                continue;
            }
            if (depth == 0) {
                for (int o = 0; o < OPERATORS.length; o++) {
                    // OPERATORS lists two-character forms first, so ">=" is taken whole rather
                    // than as ">" with a right side starting with "=". The bound check keeps an
                    // operator from running past the end of the clause.
                    if (expr.startsWith(OPERATORS[o], i) && i + OPERATORS[o].length() <= to) {
                        return new int[] { i, o };
                    }
                }
            }
        }
        return null;
    }

    /** Index of the first {@code target} outside string literals, or -1. */
    private static int indexOfTopLevelChar(String expr, int from, int to, char target) {
        boolean inString = false;
        for (int i = from; i < to; i++) {
            char ch = expr.charAt(i);
            if (inString) {
                if (ch == '\\') {
                    i++;
                } else if (ch == '"') {
                    inString = false;
                }
                continue;
            }
            if (ch == '"') {
                inString = true;
                continue;
            }
            if (ch == target) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the {@code ')'} that closes the {@code '('} at {@code open}, bounded by {@code to}, or -1. */
    private static int matchingParen(String expr, int open, int to) {
        int depth = 0;
        boolean inString = false;
        for (int i = open; i < to; i++) {
            char ch = expr.charAt(i);
            if (inString) {
                if (ch == '\\') {
                    i++;
                } else if (ch == '"') {
                    inString = false;
                }
                continue;
            }
            if (ch == '"') {
                inString = true;
                continue;
            }
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
                // Returns when the depth comes back to zero, which is the paren opened at open,
                // since the scan starts on it.
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }
}

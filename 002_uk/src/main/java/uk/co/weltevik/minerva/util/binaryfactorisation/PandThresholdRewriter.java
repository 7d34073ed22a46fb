/*
 * Rewrites, in place, node expressions in which a pand(...) call is compared with <, <=, > or >=
 * against a right-hand term. anyQualifies and rewrite both inspect only the first parameter of
 * each node whose function mode is 1. For each qualifying call, rewriteExpression splices in an
 * ordering guard plus a comparison against a new max node, which emitMaxNode creates and wires to
 * the nodes its arguments name. A counter array is shared by all nodes of one network and numbers
 * the max nodes. The scanning helpers work on raw text, tracking parenthesis depth and
 * double-quoted strings.
 */
package uk.co.weltevik.minerva.util.binaryfactorisation;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;

/**
 * Approximate rewriter: replaces a threshold comparison on a {@code pand}
 * call with an ordering guard combined with a comparison on a single
 * {@code max(...)} node.
 *
 * <p>For each {@code pand(c1, c2, ..., cn) <op> X} it emits a plain
 * Arithmetic continuous node {@code pand_max_<node>_<n> = max(c1, ..., cn)}
 * and rewrites the comparison to
 * <pre>
 *   ((c1 < c2) && ... && (c_{n-1} < c_n)) && (pand_max_<node>_<n> <op> X)
 * </pre>
 * for {@code <} and {@code <=}, or to
 * <pre>
 *   !((c1 < c2) && ...) || (pand_max_<node>_<n> <op> X)
 * </pre>
 * for {@code >} and {@code >=}.
 */
public final class PandThresholdRewriter {

    /**
     * Generated max node ids are this prefix, then the host node id, an underscore and the
     * per-network counter, e.g. pand_max_Y_0.
     */
    public static final String MAX_PREFIX = "pand_max_";

    private PandThresholdRewriter() {}

    /** True if any node uses a pand call in a threshold (<,<=,>,>=) comparison. */
    public static boolean anyQualifies(Model model) {
        // Any exception while scanning is logged in debug mode and treated as no match, so this
        // check never throws.
        try {
            for (Object o : model.getExtendedBNList().getExtendedBNs()) {
                ExtendedBN ebn = (ExtendedBN) o;
                for (Object n : ebn.getExtendedNodes()) {
                    ExtendedNode en = (ExtendedNode) n;
                    if (en.getFunctionMode() != 1 || en.getCurrentNodeFunction() == null) {
                        continue;
                    }
                    java.util.List params = en.getCurrentNodeFunction().getParameters();
                    if (params == null || params.isEmpty()) {
                        continue;
                    }
                    if (firstPandComparison(String.valueOf(params.get(0))) >= 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            uk.co.weltevik.minerva.util.Logger.printThrowableIfDebug(e);
        }
        return false;
    }

    /** Applies the approximate rewrite to the whole model. @return true if anything changed */
    public static boolean rewrite(Model model) throws Exception {
        boolean changed = false;
        for (Object o : model.getExtendedBNList().getExtendedBNs()) {
            ExtendedBN ebn = (ExtendedBN) o;
            // The node list is snapshotted first, so the max nodes added to this network during
            // the loop are never themselves visited.
            java.util.List<ExtendedNode> nodes = new java.util.ArrayList<ExtendedNode>();
            for (Object n : ebn.getExtendedNodes()) {
                nodes.add((ExtendedNode) n);
            }
            // A one-element array lets rewriteExpression advance the counter and keep the value
            // across every node of this network; it restarts at 0 for the next network.
            final int[] counter = {0};
            for (ExtendedNode y : nodes) {
                if (y.getFunctionMode() != 1 || y.getCurrentNodeFunction() == null) {
                    continue;
                }
                java.util.List params = y.getCurrentNodeFunction().getParameters();
                if (params == null || params.isEmpty()) {
                    continue;
                }
                String expr = String.valueOf(params.get(0));
                if (firstPandComparison(expr) < 0) {
                    continue;
                }
                String rewritten = rewriteExpression(ebn, y, expr, counter);
                // An unchanged result means every pand comparison was skipped, as nested or as an
                // arithmetic operand, so the node keeps its function.
                if (rewritten == null || rewritten.equals(expr)) {
                    continue;
                }
                String fn = y.getCurrentNodeFunction().getName();
                java.util.List<String> np = new java.util.ArrayList<String>();
                np.add(rewritten);
                // The function name is kept and its parameters are replaced by the single
                // rewritten expression; the NPT is then regenerated from it.
                y.setCurrentNodeFunction(new ExtendedNodeFunction(fn, np, 1));
                ebn.regenerateNPT(y);
                changed = true;
            }
        }
        return changed;
    }

    /** Index of the first pand( call directly followed by a comparison operator; -1 if none. */
    private static int firstPandComparison(String expr) {
        // Each pand call is checked in turn, and the search moves past its closing parenthesis
        // when no operator follows. An unbalanced call ends the search with -1, even if a later
        // call would qualify.
        int from = 0;
        while (true) {
            int p = indexOfCall(expr, "pand", from);
            if (p < 0) {
                return -1;
            }
            int open = expr.indexOf('(', p);
            int close = matchParen(expr, open);
            if (close < 0) {
                return -1;
            }
            if (readOp(expr, skipWs(expr, close + 1)) != null) {
                return p;
            }
            from = close + 1;
        }
    }

    /** Rewrites every threshold pand call in {@code expr}; returns {@code expr} unchanged if none. */
    private static String rewriteExpression(ExtendedBN ebn, ExtendedNode host, String expr, final int[] counter)
            throws Exception {
        int p = firstPandComparison(expr);
        while (p >= 0) {
            int open = expr.indexOf('(', p);
            int close = matchParen(expr, open);
            String argsStr = expr.substring(open + 1, close);
            // a call whose arguments embed another pand( or that is an arithmetic operand is left
            // as it is
            if (argsStr.contains("pand(") || followsArithmetic(expr, p)) {
                int next = firstPandComparison(expr.substring(close + 1));
                p = next < 0 ? -1 : close + 1 + next;
                continue;
            }
            int opAt = skipWs(expr, close + 1);
            String op = readOp(expr, opAt);
            // op is never null here, because p always comes from firstPandComparison. For
            // "pand(a,b) <= 5 && z", op is "<=" and rhs is "5".
            int rhsStart = opAt + op.length();
            // The right-hand term runs up to the next top-level ',', '&', '|' or unmatched ')', so
            // "pand(a,b) > x + 1" gives rhs "x + 1".
            int rhsEnd = endOfTerm(expr, rhsStart);
            String rhs = expr.substring(rhsStart, rhsEnd).trim();

            java.util.List<String> args = splitTopLevel(argsStr);
            String maxId = uniqueId(ebn, MAX_PREFIX + host.getConnNodeId() + "_" + (counter[0]++));
            emitMaxNode(ebn, maxId, args);

            // ordering guard c1 < c2 < ... < cn
            StringBuilder ordering = new StringBuilder("(");
            for (int i = 0; i + 1 < args.size(); i++) {
                if (i > 0) {
                    ordering.append(" && ");
                }
                ordering.append("(").append(args.get(i).trim()).append(" < ")
                        .append(args.get(i + 1).trim()).append(")");
            }
            ordering.append(")");
            // With a single argument the loop appends nothing and leaves "()", which is why it is
            // replaced by an always-true guard.
            if (args.size() < 2) {
                ordering = new StringBuilder("(1==1)"); // degenerate single-arg: no order constraint
            }

            // (<, <=): ordering AND threshold
            // (>, >=): NOT ordering OR threshold
            boolean lessThan = op.startsWith("<");
            String threshold = "(" + maxId + " " + op + " " + rhs + ")";
            String replacement = lessThan
                    ? "(" + ordering + " && " + threshold + ")"
                    : "(!" + ordering + " || " + threshold + ")";

            // The max node is made a parent of the host, so the host's rewritten expression can
            // refer to it by id.
            ExtendedNode maxNode = ebn.getExtendedNodeWithUniqueIdentifier(maxId);
            if (maxNode != null) {
                maxNode.addChild(host);
            }

            // The text from the pand call through the end of rhs is replaced. Scanning resumes
            // after the replacement, so the inserted text is not rescanned.
            expr = expr.substring(0, p) + replacement + expr.substring(rhsEnd);
            int searchFrom = p + replacement.length();
            int next = firstPandComparison(expr.substring(searchFrom));
            p = next < 0 ? -1 : searchFrom + next;
        }
        return expr;
    }

    /** Emits a plain Arithmetic {@code max(c1, ..., cn)} bridging node. */
    private static void emitMaxNode(ExtendedBN ebn, String id, java.util.List<String> args) throws Exception {
        ContinuousIntervalEN max = ebn.addContinuousIntervalNode(id, id);
        max.setSimulationNode(true);
        max.setDynamicallyDiscretisable(true);

        StringBuilder m = new StringBuilder("max(");
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                m.append(",");
            }
            m.append(args.get(i).trim());
        }
        m.append(")");
        java.util.List<String> ps = new java.util.ArrayList<String>();
        ps.add(m.toString());
        max.setFunctionMode(1);
        max.setCurrentNodeFunction(new ExtendedNodeFunction("Arithmetic", ps, 1));

        // Every existing node whose id appears as a whole word in the max expression becomes a
        // parent of the new node before its NPT is regenerated.
        for (Object o : ebn.getExtendedNodes()) {
            ExtendedNode n = (ExtendedNode) o;
            if (n == max) {
                continue;
            }
            if (referencesId(m.toString(), n.getConnNodeId())) {
                n.addChild(max);
            }
        }
        ebn.regenerateNPT(max);
    }

    // ---- scanning / parsing helpers -------------------------------------

    /** index of {@code name} as a whole identifier immediately followed by optional ws + '(' . */
    private static int indexOfCall(String s, String name, int from) {
        // A match needs a non-identifier character, or the string start, before the name, and '('
        // after optional whitespace. So "xpand(" and "pand_x(" are passed over.
        int i = from;
        while ((i = s.indexOf(name, i)) >= 0) {
            boolean boundaryBefore = i == 0 || !isIdentChar(s.charAt(i - 1));
            int after = i + name.length();
            int j = skipWs(s, after);
            if (boundaryBefore && j < s.length() && s.charAt(j) == '(') {
                return i;
            }
            i = after;
        }
        return -1;
    }

    /** matching ')' for the '(' at {@code open}; -1 if unbalanced. */
    private static int matchParen(String s, int open) {
        // Parentheses inside double-quoted strings are ignored when counting depth.
        if (open < 0 || open >= s.length() || s.charAt(open) != '(') {
            return -1;
        }
        int depth = 0;
        boolean inStr = false;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                inStr = !inStr;
            } else if (!inStr) {
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static int skipWs(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    /** comparison operator symbol at index {@code i}, or null. */
    private static String readOp(String s, int i) {
        if (i >= s.length()) {
            return null;
        }
        char c = s.charAt(i);
        // n becomes the zero char at the end of the string, so a trailing '<' or '>' reads as a
        // one-character operator.
        char n = i + 1 < s.length() ? s.charAt(i + 1) : 0;
        if ((c == '<' || c == '>') && n == '=') {
            return "" + c + "=";
        }
        if (c == '<' || c == '>') {
            return "" + c;
        }
        return null;
    }

    /** end index of the rhs term: next top-level ',', '&', '|' or unmatched ')'. */
    private static int endOfTerm(String s, int i) {
        // depth counts only parentheses opened inside the term, so a ')' at depth 0 closes an
        // enclosing group and ends the term.
        int depth = 0;
        boolean inStr = false;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '"') {
                inStr = !inStr;
            } else if (!inStr) {
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    if (depth == 0) {
                        return i;
                    }
                    depth--;
                } else if (depth == 0 && (c == ',' || c == '&' || c == '|')) {
                    return i;
                }
            }
            i++;
        }
        return s.length();
    }

    /**
     * Splits only on commas at depth 0 outside strings: "a, max(b,c)" gives "a" and " max(b,c)".
     * An empty string yields one empty element.
     */
    private static java.util.List<String> splitTopLevel(String s) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        int depth = 0;
        int start = 0;
        boolean inStr = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                inStr = !inStr;
            } else if (!inStr && c == '(') {
                depth++;
            } else if (!inStr && c == ')') {
                depth--;
            } else if (!inStr && c == ',' && depth == 0) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    private static boolean isIdentChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** true if the text before index {@code p} ends with an arithmetic operator. */
    private static boolean followsArithmetic(String s, int p) {
        // For "1 + pand(a,b) < 3" this returns true, because the call is an operand of '+'.
        int i = p - 1;
        while (i >= 0 && Character.isWhitespace(s.charAt(i))) {
            i--;
        }
        return i >= 0 && "+-*/%^".indexOf(s.charAt(i)) >= 0;
    }

    /**
     * The lookarounds require whole-word matches, and quoting keeps any regex characters in the id
     * literal.
     */
    private static boolean referencesId(String expr, String id) {
        return java.util.regex.Pattern
                .compile("(?<![A-Za-z0-9_])" + java.util.regex.Pattern.quote(id) + "(?![A-Za-z0-9_])")
                .matcher(expr).find();
    }

    /**
     * The base id is tried first, then base_0, base_1 and so on, until the network has no node
     * with that identifier.
     */
    private static String uniqueId(ExtendedBN ebn, String base) {
        String id = base;
        int n = 0;
        while (ebn.getExtendedNodeWithUniqueIdentifier(id) != null) {
            id = base + "_" + (n++);
        }
        return id;
    }
}

package uk.co.weltevik.minerva.util.binaryfactorisation;

import java.util.ArrayList;
import java.util.List;

/**
 * Textually rewrites the aggregation functions ({@code sum}, {@code avg}, {@code product},
 * {@code compound}, {@code wmean}, {@code wmin}, {@code wmax}, {@code mixminmax} and
 * multi-argument {@code min}/{@code max}) into arithmetic over binary {@code min(a,b)} and
 * {@code max(a,b)} calls. Reliability-gate and diagnostic-test functions are aliased or expanded
 * first. Binary {@code min}/{@code max} calls are left untouched.
 */
public final class AggregationDesugarer {

  private static final int MAX_DEPTH = 64;

  private AggregationDesugarer() {}

  /**
   * True iff {@code expr} (trimmed) is a single {@code min(...)} or {@code max(...)} call spanning
   * the entire expression (e.g. {@code "min(a,b)"}), as opposed to a min/max nested inside a
   * larger expression (e.g. {@code "a+min(b,c)"}).
   */
  public static boolean isWholeMinMaxCall(String expr) {
    if (expr == null) return false;
    String s = expr.trim();
    if (!(s.startsWith("min(") || s.startsWith("max("))) return false;
    // The first '(' is the one after "min" or "max", since the string starts with that prefix.
    int open = s.indexOf('(');
    return matchingParen(s, open) == s.length() - 1;
  }

  /**
   * Aliases the reliability gate functions onto the aggregation functions by renaming the
   * function token: {@code orgate} to {@code min}, {@code andgate} to {@code max}, {@code csp} to
   * {@code sum} and {@code pfd_and} to {@code product}. Only a token that is not preceded by an
   * identifier character and is followed by {@code (} is renamed. {@code pfd_or} and
   * {@code complement} are then expanded by {@link #rewritePfdOrComplement}, and the diagnostic
   * test functions by {@link #rewriteDiagnosticTests}.
   */
  static String aliasReliabilityGates(String expr) {
    if (expr == null) return null;
    // The contains() checks only skip the regex when the name is absent; the lookbehind does the
    // whole-word test.
    if (expr.contains("orgate"))
      expr = expr.replaceAll("(?<![A-Za-z0-9_])orgate\\s*\\(", "min(");
    if (expr.contains("andgate"))
      expr = expr.replaceAll("(?<![A-Za-z0-9_])andgate\\s*\\(", "max(");
    if (expr.contains("csp"))
      expr = expr.replaceAll("(?<![A-Za-z0-9_])csp\\s*\\(", "sum(");
    if (expr.contains("pfd_and"))
      expr = expr.replaceAll("(?<![A-Za-z0-9_])pfd_and\\s*\\(", "product(");
    // The gates expand before the diagnostic tests, so each pass sees every name already renamed.
    if (expr.contains("pfd_or") || expr.contains("complement"))
      expr = rewritePfdOrComplement(expr);
    expr = rewriteDiagnosticTests(expr);
    return expr;
  }

  /** The diagnostic-accuracy functions expanded by {@link #rewriteDiagnosticTests}. */
  private static final String[] DIAGNOSTIC_TESTS = {
      "testPositiveRate", "testPPV", "testNPV", "serialSens", "serialSpec",
      "parallelSens", "parallelSpec", "poolPositiveRate", "testedPrev" };

  /**
   * Rewrites the diagnostic-accuracy functions to their closed-form algebraic formulas. The
   * leftmost call is rewritten first, and each argument is parenthesised and substituted
   * verbatim, so calls nested in its arguments are expanded on a later pass.
   *
   * <pre>
   *   testPositiveRate(prev, sens, spec)   = prev*sens + (1-prev)*(1-spec)            (= pos)
   *   testPPV(prev, sens, spec)            = prev*sens / (pos + tiny)
   *   testNPV(prev, sens, spec)            = (1-prev)*spec / ((1-prev)*spec + prev*(1-sens) + tiny)
   *   serialSens(a, b [, cov])             = a*b + cov                (also parallelSpec)
   *   serialSpec(a, b [, cov])             = 1 - (1-a)*(1-b) - cov    (also parallelSens)
   *   poolPositiveRate(prev, n, sens, spec) = sens*(1-(1-prev)^n) + (1-spec)*(1-prev)^n
   *   testedPrev(prev, sens)               = prev*sens / (prev*sens + (1-prev) + tiny)
   * </pre>
   *
   * <p>{@code tiny} is {@code 1e-300}, guarding the divisions against a zero denominator;
   * {@code cov} defaults to {@code 0}. A call with the wrong number of arguments stops the
   * rewriting and is left as written.
   */
  public static String rewriteDiagnosticTests(String expr) {
    if (expr == null) return null;
    boolean any = false;
    // Most formulas hold no diagnostic call, so this quick check skips the scanning loop.
    for (String n : DIAGNOSTIC_TESTS) if (expr.contains(n)) { any = true; break; }
    if (!any) return expr;
    // Each pass replaces one call, and nested calls show up again on later passes; 256 caps the
    // number of passes.
    for (int guard = 0; guard < 256; guard++) {
      int at = -1;
      String name = null;
      for (String n : DIAGNOSTIC_TESTS) {
        int i = indexOfCall(expr, n);
        // The leftmost call across all names wins, so a nested call is reached only after its
        // enclosing call is rewritten.
        if (i >= 0 && (at < 0 || i < at)) { at = i; name = n; }
      }
      if (at < 0) break;
      int open = expr.indexOf('(', at);
      int close = matchingParen(expr, open);
      if (close < 0) break;
      List<String> a = splitTopLevel(expr.substring(open + 1, close));
      // Parenthesising each argument keeps operator precedence when it is pasted next to '*', '-'
      // or '^'.
      for (int i = 0; i < a.size(); i++) a.set(i, "(" + a.get(i).trim() + ")");
      String r = diagnosticFormula(name, a);
      if (r == null) break; // mis-arity: leave the call as written
      // The whole result is wrapped so it acts as one operand wherever the call stood.
      expr = expr.substring(0, at) + "(" + r + ")" + expr.substring(close + 1);
    }
    return expr;
  }

  private static String diagnosticFormula(String name, List<String> a) {
    int n = a.size();
    // With two arguments cov is "0", so serialSens(a,b) gives "(a)*(b)+0".
    String cov = (n == 3) ? a.get(2) : "0";
    switch (name) {
      case "testPositiveRate":
        return n == 3 ? pos(a.get(0), a.get(1), a.get(2)) : null;
      case "testPPV":
        return n == 3 ? a.get(0) + "*" + a.get(1) + "/(" + pos(a.get(0), a.get(1), a.get(2)) + "+1e-300)" : null;
      case "testNPV":
        if (n != 3) return null;
        return "(1.0-" + a.get(0) + ")*" + a.get(2) + "/((1.0-" + a.get(0) + ")*" + a.get(2)
            + "+" + a.get(0) + "*(1.0-" + a.get(1) + ")+1e-300)";
      case "serialSens":
      case "parallelSpec":
        return (n == 2 || n == 3) ? a.get(0) + "*" + a.get(1) + "+" + cov : null;
      case "serialSpec":
      case "parallelSens":
        return (n == 2 || n == 3) ? "1.0-(1.0-" + a.get(0) + ")*(1.0-" + a.get(1) + ")-" + cov : null;
      case "poolPositiveRate":
        return n == 4
            ? a.get(2) + "*(1.0-(1.0-" + a.get(0) + ")^" + a.get(1) + ")+(1.0-" + a.get(3)
                + ")*(1.0-" + a.get(0) + ")^" + a.get(1) : null;
      case "testedPrev":
        return n == 2
            ? a.get(0) + "*" + a.get(1) + "/(" + a.get(0) + "*" + a.get(1) + "+1.0-" + a.get(0) + "+1e-300)" : null;
      default:
        return null;
    }
  }

  private static String pos(String prev, String sens, String spec) {
    return prev + "*" + sens + "+(1.0-" + prev + ")*(1.0-" + spec + ")";
  }

  /**
   * Rewrites every {@code pfd_or(a,b,…)} into {@code (1.0-product((1.0-(a)),(1.0-(b)),…))} and
   * every single-argument {@code complement(x)} into {@code (1.0-(x))}, leftmost call first.
   * Arguments are carried over verbatim (only trimmed). A malformed call (an empty
   * {@code pfd_or} or a {@code complement} without exactly one argument) stops the rewriting.
   */
  private static String rewritePfdOrComplement(String expr) {
    if (expr == null) return null;
    for (int guard = 0; guard < 256; guard++) {
      int orAt = indexOfCall(expr, "pfd_or");
      int compAt = indexOfCall(expr, "complement");
      if (orAt < 0 && compAt < 0) break;
      // On a tie (never for distinct names) pfd_or goes first; otherwise the earlier offset wins,
      // so nested calls are handled outside-in.
      boolean isOr = (compAt < 0) || (orAt >= 0 && orAt <= compAt);
      int at = isOr ? orAt : compAt;
      int open = expr.indexOf('(', at);
      int close = matchingParen(expr, open);
      if (close < 0) break;
      List<String> args = splitTopLevel(expr.substring(open + 1, close));
      String replacement;
      if (isOr) {
        // pfd_or(a,b,…) = 1 - Π(1 - aᵢ)
        if (args.isEmpty()) break;
        StringBuilder prod = new StringBuilder("product(");
        for (int i = 0; i < args.size(); i++) {
          if (i > 0) prod.append(',');
          prod.append("(1.0-(").append(args.get(i).trim()).append("))");
        }
        prod.append(')');
        replacement = "(1.0-" + prod + ")"; // 1 - Π(1 - aᵢ)
      } else {
        // complement(x) = 1 - x (left untouched when malformed)
        if (args.size() != 1) break;
        replacement = "(1.0-(" + args.get(0).trim() + "))"; // 1 - x
      }
      expr = expr.substring(0, at) + replacement + expr.substring(close + 1);
    }
    return expr;
  }

  /**
   * The zero-argument parent-link tokens ({@code sumParents()}, …), each mapped to the explicit
   * aggregation it stands for over all of the node's parents.
   */
  private static final String[][] PARENT_FORMS = {
      {"sumParents", "sum"},
      {"avgParents", "avg"},
      {"minParents", "min"},
      {"maxParents", "max"},
      {"productParents", "product"},
      {"compoundParents", "compound"},
  };

  /**
   * The aggregation function names recognised by {@link #nextCall}. Longer names that share a
   * prefix with a shorter one are listed first.
   */
  private static final String[] AGGREGATIONS = {
      "compound", "product", "sum", "avg", "mixminmax", "wmean", "wmin", "wmax", "min", "max"
  };

  /** True iff {@code expr} uses a parent-link token ({@link #PARENT_FORMS}). */
  public static boolean containsParentToken(String expr) {
    if (expr == null) return false;
    for (String[] form : PARENT_FORMS) if (expr.contains(form[0])) return true;
    return false;
  }

  /**
   * Finds the next occurrence of {@code name(} as a whole call (not an embedding inside a longer
   * identifier, e.g. {@code bestAvg} or an aggregation name nested inside a parent-link token),
   * skipping quoted string literals; or {@code -1} if absent. A name followed by something other
   * than optional whitespace and {@code '('} does not qualify.
   */
  private static int indexOfCall(String expr, String name) {
    boolean inString = false;
    for (int i = 0; i + name.length() <= expr.length(); i++) {
      char c = expr.charAt(i);
      if (c == '"') { inString = !inString; continue; }
      if (inString) continue;
      if (!expr.regionMatches(i, name, 0, name.length())) continue;
      // This skips names such as bestAvg, and aggregation names inside tokens such as sumParents.
      if (i > 0 && isIdentifierChar(expr.charAt(i - 1))) continue; // embedded in a longer name
      int j = i + name.length();
      while (j < expr.length() && Character.isWhitespace(expr.charAt(j))) j++;
      if (j < expr.length() && expr.charAt(j) == '(') return i;
    }
    return -1;
  }

  /**
   * Expands the parent-link tokens into explicit aggregations, then runs the normal
   * {@link #desugar} pass so an n-ary result lowers to nested binary nodes. Each parent-link
   * token becomes {@code <aggregation>(parentIds…)}, with this node's parent ids substituted.
   * A call whose name is not in {@link #PARENT_FORMS} (e.g. {@code parents()}) is left as is.
   * A token call carrying arguments is rejected with a hint to use the explicit form. If a token
   * call has no matching closing parenthesis, the expression is returned as expanded so far.
   *
   * @param expr the formula, which contains a parent-link token
   * @param parentIds this node's parent ids, in order; must be non-empty
   * @throws IllegalArgumentException if a token had arguments, or there are no parents
   */
  public static String expandParentTokens(String expr, List<String> parentIds) {
    if (!containsParentToken(expr)) return expr;
    String out = expr;
    for (String[] form : PARENT_FORMS) {
      String token = form[0];
      // After each splice the search starts again from the beginning, since offsets past the
      // splice have moved.
      for (int at = indexOfCall(out, token); at >= 0; at = indexOfCall(out, token)) {
        int open = out.indexOf('(', at);
        int close = matchingParen(out, open);
        // An unclosed token stops the expansion, and desugar is not run on the partly expanded
        // text.
        if (close < 0) return out; // malformed: return without desugaring
        if (!out.substring(open + 1, close).trim().isEmpty())
          throw new IllegalArgumentException(token + "() takes no arguments — it already means "
              + "every parent of this node. Use " + form[1] + "(...) to aggregate a specific "
              + "list.");
        // The no-parents check comes after the argument check, so an argument error is reported
        // first.
        if (parentIds == null || parentIds.isEmpty())
          throw new IllegalArgumentException(token + "() was used on a node with no parents "
              + "to aggregate. Link the parents first, or use a literal expression.");
        StringBuilder call = new StringBuilder(form[1]).append('(');
        for (int i = 0; i < parentIds.size(); i++) {
          if (i > 0) call.append(',');
          call.append(parentIds.get(i));
        }
        call.append(')');
        out = out.substring(0, at) + call + out.substring(close + 1);
      }
    }
    // Desugar then turns the spliced n-ary call, e.g. sum(a,b,c), into binary form.
    return desugar(out);
  }

  /**
   * Applies {@link #aliasReliabilityGates}, then rewrites every aggregation call in {@code expr}
   * to arithmetic and binary {@code min}/{@code max}. Returns {@code null} for {@code null};
   * calls with no arguments, binary {@code min}/{@code max}, and malformed calls are kept as
   * written.
   */
  public static String desugar(String expr) {
    return desugar(aliasReliabilityGates(expr), 0);
  }

  private static String desugar(String expr, int depth) {
    // Past MAX_DEPTH of nested arguments the text is returned unchanged, which bounds the
    // recursion.
    if (expr == null || depth > MAX_DEPTH) return expr; // depth guard: return as-is, never throw
    StringBuilder out = new StringBuilder(expr.length() + 16);
    int i = 0;
    while (i < expr.length()) {
      int start = nextCall(expr, i);
      if (start < 0) { out.append(expr, i, expr.length()); break; }
      int open = expr.indexOf('(', start);
      int close = matchingParen(expr, open);
      // Text from i onward is copied verbatim, including any aggregation calls it contains.
      if (close < 0) { out.append(expr, i, expr.length()); break; } // malformed: leave rest
      out.append(expr, i, start);
      String name = expr.substring(start, open).trim();
      List<String> args = splitTopLevel(expr.substring(open + 1, close));
      // Desugar each argument before expanding this call.
      List<String> rewritten = new ArrayList<String>(args.size());
      // Arguments are desugared first, so the expansion works on already lowered text.
      for (String a : args) rewritten.add(desugar(a, depth + 1));
      out.append(expand(name, rewritten, expr.substring(start, close + 1)));
      i = close + 1;
    }
    return out.toString();
  }

  /** Emits the binary-only expansion of {@code name(args…)}, or the original on mis-arity. */
  private static String expand(String name, List<String> args, String original) {
    if (args.isEmpty()) return original;
    // multiplicative: compound(x…) = Π(1+xᵢ) − 1,  product(x…) = Π xᵢ
    if ("product".equals(name) || "compound".equals(name))
      return expandMultiplicative(name, args);
    // n-ary min / max become a nested binary chain; the binary form is already canonical
    if ("min".equals(name) || "max".equals(name)) {
      // One or two arguments are already canonical, so only the desugared arguments are carried over.
      if (args.size() <= 2) return name + "(" + String.join(",", args) + ")";
      return nestBinary(name, args);
    }
    // weighted aggregations over (weight, value) pairs
    if ("wmean".equals(name) || "wmin".equals(name) || "wmax".equals(name))
      return expandWeighted(name, args, original);
    if ("mixminmax".equals(name)) return expandMixMinMax(args, original);
    // additive default — sum; avg divides by n
    double n = args.size();
    StringBuilder sum = new StringBuilder("(");
    for (int i = 0; i < args.size(); i++) {
      if (i > 0) sum.append('+');
      sum.append('(').append(args.get(i).trim()).append(')');
    }
    sum.append(')');
    if ("avg".equals(name)) return "(" + sum + "/" + (int) n + ")";
    return sum.toString();   // sum
  }

  /** Folds {@code args} into a left-nested binary chain: {@code op(op(a,b),c)}. */
  private static String nestBinary(String op, List<String> args) {
    String acc = op + "(" + args.get(0).trim() + "," + args.get(1).trim() + ")";
    for (int i = 2; i < args.size(); i++)
      acc = op + "(" + acc + "," + args.get(i).trim() + ")";
    return acc;
  }

  /**
   * Lowers {@code wmean/wmin/wmax(w1,x1,w2,x2,…)} to arithmetic over binary min/max.
   * {@code wmean} is {@code Σ wᵢ·xᵢ / Σ wᵢ}. For {@code wmin}/{@code wmax}, when every weight is
   * the same numeric literal {@code w ≥ 1} the result is
   * {@code ((w-1)·min/max(x…) + Σ xᵢ) / (w + n - 1)}; otherwise it is the min/max over i of
   * {@code ((wᵢ-1)·xᵢ + Σ xⱼ) / (wᵢ + n - 1)}.
   *
   * <p>Malformed arity (odd, or &lt; 2 args) and a single {@code wmin}/{@code wmax} pair are left
   * untouched.
   */
  private static String expandWeighted(String name, List<String> args, String original) {
    // Arguments must come as (weight, value) pairs; an odd count or no pair keeps the original.
    if (args.size() < 2 || args.size() % 2 != 0) return original;
    int n = args.size() / 2;
    List<String> weights = new ArrayList<String>(n), values = new ArrayList<String>(n);
    for (int i = 0; i < args.size(); i += 2) {
      weights.add(args.get(i).trim());
      values.add(args.get(i + 1).trim());
    }
    if ("wmean".equals(name)) {
      // Σ wᵢ·xᵢ / Σ wᵢ, each sum folded as a balanced binary tree
      List<String> terms = new ArrayList<String>(n), ws = new ArrayList<String>(n);
      for (int i = 0; i < n; i++) {
        terms.add("((" + weights.get(i) + ")*(" + values.get(i) + "))");
        ws.add("(" + weights.get(i) + ")");
      }
      return "(" + foldBalanced(terms, "+") + "/" + foldBalanced(ws, "+") + ")";
    }
    // Only wmean is defined for a single pair; wmin/wmax with one pair stay unexpanded.
    if (n == 1) return original;
    String pick = "wmin".equals(name) ? "min" : "max";
    List<String> vals = new ArrayList<String>(n);
    for (String v : values) vals.add("(" + v + ")");
    String sum = foldBalanced(vals, "+");

    // Every weight is the same numeric literal w ≥ 1:
    //   ((w-1)·min/max(x…) + Σ xᵢ) / (w + n - 1)
    Double shared = sharedLiteralWeight(weights);
    // Example: wmin(2,a,2,b) with n=2 gives "(((1.0)*min((a),(b))+((a)+(b)))/(3.0))".
    if (shared != null && shared >= 1.0) {
      String mix = nestBinary(pick, vals); // min/max over the unweighted values
      return "(((" + trimNumber(shared - 1.0) + ")*" + mix + "+" + sum + ")/("
          + trimNumber(shared + n - 1.0) + "))";
    }

    // General weights: min/max over the candidates ((wᵢ-1)·xᵢ + Σ xⱼ) / (wᵢ + (n-1)),
    // each emitted as one self-contained parenthesised chunk.
    List<String> candidates = new ArrayList<String>(n);
    for (int i = 0; i < n; i++) {
      String w = "(" + weights.get(i) + ")";
      // Each candidate gets its own copy of the full value sum, so the output grows about
      // quadratically in n.
      candidates.add("((((" + w + "-1.0)*(" + values.get(i) + "))+" + sum + ")/("
          + w + "+" + trimNumber(n - 1) + "))");
    }
    return nestBinary(pick, candidates);
  }

  /**
   * {@code mixminmax(wMin, wMax, x1, x2, …)} is the weighted mean of the minimum and the maximum
   * of the xᵢ, at weights {@code wMin} and {@code wMax}:
   * <pre>
   *   mixminmax(a,b,x1,x2,…) = (a*min(x1,x2,…) + b*max(x1,x2,…)) / (a+b)
   * </pre>
   * The multi-argument min/max are nested in binary form. Fewer than 4 args (two weights plus at
   * least two values) are left untouched.
   */
  private static String expandMixMinMax(List<String> args, String original) {
    if (args.size() < 4) return original;
    String wMin = "(" + args.get(0).trim() + ")";
    String wMax = "(" + args.get(1).trim() + ")";
    List<String> vals = new ArrayList<String>(args.size() - 2);
    for (int i = 2; i < args.size(); i++) vals.add("(" + args.get(i).trim() + ")");
    // With exactly four arguments there are two values; the single-value branch is not reached
    // here.
    String lo = (vals.size() == 1) ? vals.get(0) : nestBinary("min", vals);
    String hi = (vals.size() == 1) ? vals.get(0) : nestBinary("max", vals);
    return "((" + wMin + "*" + lo + "+" + wMax + "*" + hi + ")/(" + wMin + "+" + wMax + "))";
  }

  /** The single shared numeric constant if every weight is the same literal, else {@code null}. */
  private static Double sharedLiteralWeight(List<String> weights) {
    double first = Double.NaN;
    for (int i = 0; i < weights.size(); i++) {
      double d;
      // Any weight that is not a plain number, such as a variable, turns off the shared-weight
      // shortcut.
      try { d = Double.parseDouble(weights.get(i)); } catch (NumberFormatException nfe) { return null; }
      if (i == 0) first = d;
      else if (d != first) return null;
    }
    // NaN never equals itself, so a NaN literal with more than one weight returns null; a lone NaN
    // weight is returned.
    return weights.isEmpty() ? null : first;
  }

  /** Renders a number; a finite whole number is written as its integer part plus {@code ".0"}. */
  private static String trimNumber(double d) {
    // Integer-valued numbers print as "2.0", not in the form Double.toString gives for large
    // values such as "1.0E10".
    if (d == Math.rint(d) && !Double.isInfinite(d)) return Long.toString((long) d) + ".0";
    return Double.toString(d);
  }

  /**
   * {@code product} / {@code compound}, lowered to a balanced binary tree over {@code *}.
   * {@code compound} shifts each term by +1 and the result by −1: {@code (Π(1+xᵢ) − 1)}.
   */
  private static String expandMultiplicative(String name, List<String> args) {
    boolean compound = "compound".equals(name);
    List<String> terms = new ArrayList<String>(args.size());
    for (String a : args) {
      String t = a.trim();
      terms.add(compound ? "(1.0+(" + t + "))" : "(" + t + ")");
    }
    String folded = foldBalanced(terms, "*");
    // Example: compound(a,b) gives "(((1.0+(a))*(1.0+(b)))-1.0)".
    return compound ? "(" + folded + "-1.0)" : folded;
  }

  /** Folds {@code terms} into a balanced binary tree over {@code op} (each pair parenthesised). */
  private static String foldBalanced(List<String> terms, String op) {
    List<String> level = new ArrayList<String>(terms);
    // Pairing neighbours each round keeps the nesting depth near log2(n) instead of n.
    while (level.size() > 1) {
      List<String> next = new ArrayList<String>((level.size() + 1) / 2);
      int i = 0;
      for (; i + 1 < level.size(); i += 2)
        next.add("(" + level.get(i) + op + level.get(i + 1) + ")");
      if (i < level.size()) next.add(level.get(i)); // an odd leftover passes through unchanged
      level = next;
    }
    // Callers never pass an empty list here; an empty list would throw.
    return level.get(0);
  }

  // ---------------------------------------------------------------------------------------
  // scanning helpers — quote-aware, nestable, whole-word

  /** Finds the next {@code <name>(} call at or after {@code from}, skipping {@code "..."} strings. */
  private static int nextCall(String expr, int from) {
    boolean inString = false;
    for (int i = from; i < expr.length(); i++) {
      char c = expr.charAt(i);
      if (c == '"') { inString = !inString; continue; }
      if (inString) continue;
      // Each character tested is the first letter of some name in AGGREGATIONS, a cheap filter
      // before matchName.
      if (c == 's' || c == 'a' || c == 'm' || c == 'p' || c == 'c' || c == 'w') {
        String name = matchName(expr, i);
        if (name == null) continue;
        // whole-word: not preceded by an identifier character
        if (i > 0 && isIdentifierChar(expr.charAt(i - 1))) continue;
        int j = i + name.length();
        while (j < expr.length() && Character.isWhitespace(expr.charAt(j))) j++;
        if (j < expr.length() && expr.charAt(j) == '(') return i;
      }
    }
    return -1;
  }

  /** The aggregation name starting at {@code i}, or null if the text there isn't one. */
  private static String matchName(String expr, int i) {
    for (String n : AGGREGATIONS)
      if (expr.regionMatches(i, n, 0, n.length())) return n;
    return null;
  }

  private static boolean isIdentifierChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  /** Returns the index of the {@code )} matching the {@code (} at {@code open}, or -1. */
  private static int matchingParen(String expr, int open) {
    if (open < 0 || open >= expr.length() || expr.charAt(open) != '(') return -1;
    int level = 0;
    boolean inString = false;
    for (int i = open; i < expr.length(); i++) {
      char c = expr.charAt(i);
      // Parentheses inside quoted strings do not count; an escaped quote is not handled specially.
      if (c == '"') { inString = !inString; continue; }
      if (inString) continue;
      if (c == '(') level++;
      else if (c == ')' && --level == 0) return i;
    }
    return -1;
  }

  /** Splits a raw argument string on top-level commas (not inside nested parens or string literals). */
  private static List<String> splitTopLevel(String args) {
    List<String> out = new ArrayList<String>();
    int level = 0;
    boolean inString = false;
    int start = 0;
    for (int i = 0; i < args.length(); i++) {
      char c = args.charAt(i);
      if (c == '"') { inString = !inString; continue; }
      if (inString) continue;
      if (c == '(') level++;
      else if (c == ')') level--;
      else if (c == ',' && level == 0) { out.add(args.substring(start, i)); start = i + 1; }
    }
    String tail = args.substring(start);
    // a blank argument string means a call with no arguments
    if (out.isEmpty() && tail.trim().isEmpty()) return out;
    out.add(tail);
    return out;
  }
}

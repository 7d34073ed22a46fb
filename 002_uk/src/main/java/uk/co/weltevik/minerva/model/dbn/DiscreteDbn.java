package uk.co.weltevik.minerva.model.dbn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exact filtering, smoothing and Viterbi for a Dynamic Bayesian Network held as a
 * discrete step, driven by a table of evidence.
 *
 * The network is unrolled over the rows of the table - one time slice a row, plus
 * the step's horizon - with hard evidence read from the table's columns, then
 * solved by the forward-backward recursion. A node that reads a previous value
 * ({@code Previous(name)}) must carry its own table for the first slice.
 *
 * Static values may be passed in. They are substituted into the dynamic tables'
 * entries before the tables are checked and inference is done on them.
 *
 * Exact over the joint of the step's dynamic nodes: the transitions a step (the
 * joint states squared) must stay within CELL_BUDGET. A larger step is refused
 * with a message pointing to the sampled route (class E).
 */
public final class DiscreteDbn {

    /** The most transitions a step may carry: the joint states, squared. */
    public static final long CELL_BUDGET = 1_000_000;

    static final class DNode {
        String id;
        String[] states;
        String[] parents;      // a lagged parent named Previous(x)
        double[][] cpt;        // [state][parent config], columns follow `parents`
        double[][] initCpt;    // the first slice, from the step's own initial table
        String[] initParents;  // the parents the initial table is written over
    }

    final List<DNode> nodes = new ArrayList<DNode>();
    final Map<String, Integer> index = new LinkedHashMap<String, Integer>();
    final int S;               // joint states of the step
    final int[] radix;         // mixed-radix encoding of a joint state, one digit per node
    final int[][] evidence;    // [slice][node] observed state, -1 if not observed
    final int T;               // slices = table rows + horizon
    final List<String> statIds = new ArrayList<String>();   // statics without a constant value
    final List<String> statPriors = new ArrayList<String>(); // a static's expression, by position
    final Map<String, Double> known = new LinkedHashMap<String, Double>(); // constant statics
    boolean invalid;           // the given values make a table invalid
    private final Map<String, Double> values;

    public DiscreteDbn(JSONObject step) { this(step, null); }

    /**
     * @param values the static values, by static id, or null when none are given.
     */
    public DiscreteDbn(JSONObject step, Map<String, Double> values) {
        this.values = values;

        // Statics first: the dynamic tables may read them.
        JSONArray ns = step.getJSONArray("nodes");
        for (int i = 0; i < ns.length(); i++) {
            JSONObject o = ns.getJSONObject(i);
            // A node with no role counts as dynamic. A role other than static or dynamic is
            // skipped by both loops.
            if (!"static".equals(o.optString("role", "dynamic"))) continue;
            String e = o.optString("expression", "").trim();
            // A constant static keeps its value; any other is recorded with its expression.
            Double v = DbnCompiler.constantOf(e);
            if (v != null) known.put(o.getString("id"), v);
            else { statIds.add(o.getString("id")); statPriors.add(e); }
        }

        // Node shapes first - a table indexed over a parent needs the parent's
        // state count before its own table can be checked.
        for (int i = 0; i < ns.length(); i++) {
            JSONObject o = ns.getJSONObject(i);
            if (!"dynamic".equals(o.optString("role", "dynamic"))) continue;
            DNode n = new DNode();
            n.id = o.getString("id");
            JSONArray st = o.getJSONArray("states");
            n.states = new String[st.length()];
            for (int k = 0; k < n.states.length; k++) n.states[k] = st.getString(k);
            n.parents = strings(o.optJSONArray("parents"));
            n.cpt = table(o.getJSONArray("probabilities"), n.id);
            if (o.has("initial")) {
                n.initParents = strings(o.optJSONArray("initialParents"));
                n.initCpt = table(o.getJSONArray("initial"), n.id);
            }
            index.put(n.id, nodes.size());
            nodes.add(n);
        }
        long s = 1;
        radix = new int[nodes.size()];
        // The product is capped at CELL_BUDGET + 1 at each node, so neither it nor its square
        // below can overflow a long. Nodes of 10, 10 and 20 states give 2000 joint states and
        // 4,000,000 transitions, which is refused. At most 1000 joint states pass.
        for (int i = 0; i < nodes.size(); i++) { radix[i] = nodes.get(i).states.length; s = Math.min(s * radix[i], CELL_BUDGET + 1); }
        if (s * s > CELL_BUDGET) throw new IllegalArgumentException(
            "The step's dynamic nodes have " + (s > CELL_BUDGET ? "over " + CELL_BUDGET : String.valueOf(s))
            + " joint states, " + (s > CELL_BUDGET ? "over " + CELL_BUDGET * CELL_BUDGET : String.valueOf(s * s))
            + " transitions a step - more than the exact limit of " + CELL_BUDGET
            + ". It needs the sampled route (class E).");
        // The check above leaves s at most 1000, so the cast cannot overflow.
        this.S = (int) s;

        // Validate every table against its parents; a node that reads a previous
        // value must also have a first-step table.
        for (DNode n : nodes) {
            // Tables are checked only after every node is read, because a parent may come later in
            // the list than its child.
            check(n, n.parents, n.cpt, false);
            boolean lagged = false;
            for (String p : n.parents) if (p.startsWith("Previous(")) lagged = true;
            if (n.initCpt != null) check(n, n.initParents, n.initCpt, true);
            else if (lagged) throw new IllegalArgumentException("Node " + n.id
                + " reads a previous value, so it needs its table at the first step (initial).");
        }

        JSONObject table = step.getJSONObject("table");
        JSONArray cols = table.getJSONArray("columns");
        JSONArray rows = table.getJSONArray("rows");
        // Horizon slices get no evidence, so they are pure prediction. A negative horizon counts
        // as none.
        T = rows.length() + Math.max(0, step.optInt("horizon", 0));
        evidence = new int[T][nodes.size()];
        for (int[] e : evidence) Arrays.fill(e, -1);

        for (int c = 0; c < cols.length(); c++) {
            // Columns may come in any order. A node with no column is unobserved at every slice.
            Integer ni = index.get(cols.getString(c));
            if (ni == null) throw new IllegalArgumentException("The table's column \""
                + cols.getString(c) + "\" is not a node of the step.");
            DNode n = nodes.get(ni);
            for (int t = 0; t < rows.length(); t++) {
                // A row shorter than the column list leaves its missing cells unobserved.
                Object v = rows.getJSONArray(t).opt(c);
                if (v == null || JSONObject.NULL.equals(v) || String.valueOf(v).trim().isEmpty())
                    continue; // an empty cell is not observed
                // The cell's trimmed text is matched against the state names, case-sensitively.
                int k = Arrays.asList(n.states).indexOf(String.valueOf(v).trim());
                if (k < 0) throw new IllegalArgumentException("Row " + (t + 1) + ": \""
                    + v + "\" is not a state of " + n.id + ".");
                evidence[t][ni] = k;
            }
        }
    }

    private static String[] strings(JSONArray a) {
        // A missing array reads as no entries. Entries are trimmed, so the Previous( prefix test
        // holds despite leading spaces.
        if (a == null) return new String[0];
        String[] o = new String[a.length()];
        for (int i = 0; i < o.length; i++) o[i] = a.getString(i).trim();
        return o;
    }

    /**
     * Reads a table. A number is kept; anything else is an arithmetic expression
     * over the statics, evaluated against the constant statics and the values that
     * have come in. With no values, an entry that reads a non-constant static is refused.
     */
    private double[][] table(JSONArray a, String id) {
        double[][] o = new double[a.length()][];
        for (int k = 0; k < o.length; k++) {
            JSONArray r = a.getJSONArray(k);
            o[k] = new double[r.length()];
            for (int c = 0; c < r.length(); c++) {
                Object v = r.get(c);
                if (v instanceof Number) { o[k][c] = ((Number) v).doubleValue(); continue; }
                String e = String.valueOf(v).trim();
                // A constant needs no values - but a learned static does, so
                // without values a table that reads one is refused.
                if (values == null && !allKnown(e)) throw new IllegalArgumentException(
                    "Node " + id + ": its table reads " + e
                    + ", a learned static - the tables are learned (class B').");
                // Names are looked up in order: constant statics, then given values, then the 0.5
                // fallback, so a given value cannot override a constant.
                o[k][c] = Arith.eval(e, name -> {
                    Double kv = known.get(name);
                    if (kv != null) return kv;
                    Double pv = values == null ? null : values.get(name);
                    if (pv != null) return pv;
                    // This is reached only when values are given but lack this static. Without
                    // values, such an entry was refused above.
                    if (statIds.contains(name)) return 0.5; // a static without a given value reads as 0.5
                    throw new IllegalArgumentException("Node " + id + ": its table reads "
                        + name + ", which is not a static of the step.");
                });
            }
        }
        return o;
    }

    /**
     * This is false for any entry that fails against the constants alone, including one that
     * cannot be parsed. NumberFormatException is an IllegalArgumentException, so a malformed
     * number lands here too.
     */
    private boolean allKnown(String e) {
        try { Arith.eval(e, name -> { Double kv = known.get(name); if (kv == null) throw new IllegalArgumentException(name); return kv; }); return true; }
        catch (IllegalArgumentException x) { return false; }
    }

    /** Just enough arithmetic for a table entry: + - * / ( ) and named values. */
    static final class Arith {
        final String s; final Names names; int i;
        Arith(String s, Names names) { this.s = s; this.names = names; }
        interface Names { double get(String name); }
        static double eval(String e, Names names) {
            Arith a = new Arith(e, names);
            double v = a.sum();
            a.ws();
            // Trailing input is refused, so "1 2" does not read as 1.
            if (a.i != a.s.length()) throw new IllegalArgumentException("Cannot read \"" + e + "\" as a table entry.");
            return v;
        }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        double sum() {
            double v = term();
            // Operators are left-associative, so "1 - 2 - 3" is -4.
            for (;;) { ws(); if (i >= s.length() || (s.charAt(i) != '+' && s.charAt(i) != '-')) return v;
                char op = s.charAt(i++); double t = term(); v = op == '+' ? v + t : v - t; }
        }
        double term() {
            double v = unary();
            for (;;) { ws(); if (i >= s.length() || (s.charAt(i) != '*' && s.charAt(i) != '/')) return v;
                char op = s.charAt(i++); double t = unary(); v = op == '*' ? v * t : v / t; }
        }
        /**
         * Unary signs bind tighter than * and /, so "2 * -3" reads as -6.
         */
        double unary() { ws(); if (i < s.length() && s.charAt(i) == '-') { i++; return -unary(); }
            if (i < s.length() && s.charAt(i) == '+') { i++; return unary(); } return atom(); }
        double atom() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("Cannot read \"" + s + "\" as a table entry.");
            char c = s.charAt(i);
            if (c == '(') { i++; double v = sum(); ws();
                if (i < s.length() && s.charAt(i) == ')') { i++; return v; }
                throw new IllegalArgumentException("Cannot read \"" + s + "\": a bracket is not closed."); }
            int j = i;
            if (Character.isDigit(c) || c == '.') {
                // A sign joins the number only straight after e or E. "1e-3" is one number, while
                // "1-3" stops at the minus.
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.'
                    || s.charAt(j) == 'e' || s.charAt(j) == 'E' || ((s.charAt(j) == '-' || s.charAt(j) == '+') && (s.charAt(j - 1) == 'e' || s.charAt(j - 1) == 'E')))) j++;
                double v = Double.parseDouble(s.substring(i, j)); i = j; return v;
            }
            if (Character.isLetter(c) || c == '_') {
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) j++;
                String name = s.substring(i, j); i = j; return names.get(name);
            }
            throw new IllegalArgumentException("Cannot read \"" + s + "\" as a table entry.");
        }
    }

    private void check(DNode n, String[] parents, double[][] cpt, boolean initial) {
        int configs = 1;
        for (String p : parents) {
            boolean prev = p.startsWith("Previous(");
            if (initial && prev) throw new IllegalArgumentException("Node " + n.id
                + ": its first-step table cannot read a previous value.");
            // 9 is the length of "Previous("; the closing bracket is dropped as well.
            String id = prev ? p.substring(9, p.length() - 1).trim() : p;
            Integer pi = index.get(id);
            if (pi == null) throw new IllegalArgumentException("Node " + n.id
                + ": parent " + id + " is not a node of the step.");
            // The column count is the product of the parents' state counts, so parents of 2 and 3
            // states need 6 columns.
            configs *= radix[pi];
        }
        if (cpt.length != n.states.length) throw new IllegalArgumentException(
            "Node " + n.id + ": its table needs a row per state (" + n.states.length + ").");
        for (int k = 0; k < cpt.length; k++) if (cpt[k].length != configs)
            throw new IllegalArgumentException("Node " + n.id + ": its table needs "
                + configs + " columns, one per parent configuration.");
        // With values given (a candidate), an invalid column marks the step invalid
        // instead of throwing; without values the failure is reported.
        for (int c = 0; c < configs; c++) {
            double s = 0;
            for (double[] row : cpt) {
                // The negated test also rejects NaN, such as 0/0 from an entry. The first bad
                // column sets invalid and stops checking this table.
                if (!(row[c] >= 0)) { if (values != null) { this.invalid = true; return; }
                    throw new IllegalArgumentException("Node " + n.id + ": a negative probability."); }
                s += row[c];
            }
            // A sum within 1e-9 of 1 passes, which allows for rounding in evaluated entries.
            if (Math.abs(s - 1) > 1e-9) { if (values != null) { this.invalid = true; return; }
                throw new IllegalArgumentException("Node " + n.id + ": column " + (c + 1)
                + " of its table sums to " + s + ", not 1."); }
        }
    }

    /** Decodes one node's state out of a joint state. */
    int stateOf(int x, int i) {
        // The last node is the least significant digit. With radix {2, 3}, joint state 4 decodes
        // to node 1 = 4 % 3 = 1 and node 0 = (4 / 3) % 2 = 1.
        for (int j = nodes.size() - 1; j > i; j--) x /= radix[j];
        return x % radix[i];
    }

    /**
     * P(x | prev), where prev is the joint state of the previous slice (-1 for the
     * first slice, where each node with an initial table reads it).
     */
    double transition(int prev, int x) {
        double p = 1;
        for (int i = 0; i < nodes.size(); i++) {
            DNode n = nodes.get(i);
            // Only nodes with an initial table switch tables at the first slice. A node without
            // one has no lagged parent, since the constructor refuses that, so stateOf is never
            // reached with prev = -1.
            boolean first = prev < 0 && n.initCpt != null;
            String[] ps = first ? n.initParents : n.parents;
            double[][] cpt = first ? n.initCpt : n.cpt;
            int c = 0;
            for (String pa : ps) {
                boolean lag = pa.startsWith("Previous(");
                int pi = index.get(lag ? pa.substring(9, pa.length() - 1).trim() : pa);
                // The first parent is the most significant digit, matching the table's column
                // order. Parents of 2 and 3 states, in states 1 and 2, give column 1 * 3 + 2 = 5.
                c = c * radix[pi] + (lag ? stateOf(prev, pi) : stateOf(x, pi));
            }
            p *= cpt[stateOf(x, i)][c];
            // One zero factor makes the product zero, so the remaining nodes are not evaluated.
            if (p == 0) return 0;
        }
        return p;
    }

    boolean consistent(int t, int x) {
        for (int i = 0; i < nodes.size(); i++)
            if (evidence[t][i] >= 0 && stateOf(x, i) != evidence[t][i]) return false;
        return true;
    }

    public static final class Result {
        /** node id -> [slice][state] */
        public Map<String, double[][]> smoothed = new LinkedHashMap<String, double[][]>();
        public Map<String, double[][]> filtered = new LinkedHashMap<String, double[][]>();
        public Map<String, String[]> mostProbable = new LinkedHashMap<String, String[]>();
        /** Per slice, the distribution before that slice's evidence is applied. */
        public Map<String, double[][]> predictive = new LinkedHashMap<String, double[][]>();
        public double logEvidence;
    }

    public Result solve() {
        // An invalid candidate returns empty maps and -infinity log evidence without running
        // inference.
        if (invalid) { Result r0 = new Result(); r0.logEvidence = Double.NEGATIVE_INFINITY; return r0; }
        // Row S holds the first slice's probabilities, and rows 0 to S-1 hold P(x | previous joint
        // state a). With S at most 1000 this is about a million doubles.
        double[][] trans = new double[S + 1][S]; // row S is the initial slice
        for (int x = 0; x < S; x++) trans[S][x] = transition(-1, x);
        for (int a = 0; a < S; a++) for (int x = 0; x < S; x++) trans[a][x] = transition(a, x);

        double[][] f = new double[T][S], pred = new double[T][S];
        double ll = 0;
        for (int t = 0; t < T; t++) {
            double z = 0;
            for (int x = 0; x < S; x++) {
                double v;
                if (t == 0) v = trans[S][x];
                else { v = 0; for (int a = 0; a < S; a++) if (f[t - 1][a] > 0) v += f[t - 1][a] * trans[a][x]; }
                pred[t][x] = v;
                // pred keeps the mass before evidence. f keeps only states that agree with this
                // slice's observations.
                if (consistent(t, x)) { f[t][x] = v; z += v; }
            }
            // The negated test also catches a NaN sum.
            if (!(z > 0)) {
                // With values given, impossible evidence scores -infinity instead of failing.
                if (values != null) { Result r = new Result(); r.logEvidence = Double.NEGATIVE_INFINITY; return r; }
                throw new IllegalArgumentException("The evidence at step " + (t + 1)
                    + " is impossible given the steps before it.");
            }
            for (int x = 0; x < S; x++) f[t][x] /= z; // normalised
            // Each slice's normaliser is the probability of its evidence given the earlier
            // evidence, so the sum of their logs is the log-likelihood of the whole table. A slice
            // with no evidence has z = 1, because every transition row sums to 1, and it adds
            // nothing.
            ll += Math.log(z);
        }

        double[][] sm = new double[T][S];
        double[] beta = new double[S];
        Arrays.fill(beta, 1);
        for (int t = T - 1; t >= 0; t--) {
            double z = 0;
            for (int x = 0; x < S; x++) { sm[t][x] = f[t][x] * beta[x]; z += sm[t][x]; }
            for (int x = 0; x < S; x++) sm[t][x] /= z;
            // The first slice has no earlier slice to pass a message to.
            if (t == 0) break;
            double[] nb = new double[S]; double nz = 0;
            for (int a = 0; a < S; a++) {
                double v = 0;
                // The backward message folds in the evidence at slice t. It is rescaled by its
                // maximum below to keep it from underflowing over long tables. The scale cancels
                // when the smoothed slice is normalised.
                for (int x = 0; x < S; x++) if (beta[x] > 0 && consistent(t, x)) v += trans[a][x] * beta[x];
                nb[a] = v; nz = Math.max(nz, v);
            }
            for (int a = 0; a < S; a++) nb[a] /= (nz > 0 ? nz : 1); // scaled: the smoothed marginals are ratios
            beta = nb;
        }

        Result r = new Result();
        r.logEvidence = ll;
        for (int i = 0; i < nodes.size(); i++) {
            DNode n = nodes.get(i);
            double[][] s = new double[T][n.states.length];
            double[][] fl = new double[T][n.states.length];
            double[][] pr = new double[T][n.states.length];
            // A node's marginal sums every joint state that shares that node's state.
            for (int t = 0; t < T; t++) for (int x = 0; x < S; x++) {
                s[t][stateOf(x, i)] += sm[t][x]; fl[t][stateOf(x, i)] += f[t][x]; pr[t][stateOf(x, i)] += pred[t][x];
            }
            r.smoothed.put(n.id, s);
            r.filtered.put(n.id, fl);
            r.predictive.put(n.id, pr);
        }

        double[][] dv = new double[T][S];
        int[][] back = new int[T][S];
        for (int x = 0; x < S; x++)
            dv[0][x] = consistent(0, x) && trans[S][x] > 0 ? Math.log(trans[S][x]) : Double.NEGATIVE_INFINITY;
        for (int t = 1; t < T; t++) for (int x = 0; x < S; x++) {
            dv[t][x] = Double.NEGATIVE_INFINITY;
            if (!consistent(t, x)) continue;
            for (int a = 0; a < S; a++) {
                // back[t][x] stays 0 when no predecessor is reachable. Such an x stays at
                // -infinity and never beats a finite score.
                if (dv[t - 1][a] == Double.NEGATIVE_INFINITY || trans[a][x] == 0) continue;
                double v = dv[t - 1][a] + Math.log(trans[a][x]);
                if (v > dv[t][x]) { dv[t][x] = v; back[t][x] = a; }
            }
        }
        int best = 0;
        // Ties go to the lowest joint state index.
        for (int x = 1; x < S; x++) if (dv[T - 1][x] > dv[T - 1][best]) best = x;
        int[] path = new int[T];
        path[T - 1] = best;
        for (int t = T - 1; t > 0; t--) path[t - 1] = back[t][path[t]];
        for (int i = 0; i < nodes.size(); i++) {
            String[] p = new String[T];
            for (int t = 0; t < T; t++) p[t] = nodes.get(i).states[stateOf(path[t], i)];
            r.mostProbable.put(nodes.get(i).id, p);
        }
        return r;
    }
}

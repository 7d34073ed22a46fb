package uk.co.weltevik.minerva.model.dbn;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sequential route: a step of continuous dynamic nodes is run as a
 * sequential Monte Carlo filter over the whole table at once.
 *
 * Nodes that are not linear-Gaussian are sampled by each particle; the rest
 * are tracked analytically, per particle, in a linear-Gaussian factor graph.
 * Each particle's importance weight is the product of its one-step predictive
 * densities, so the evidence is the marginal likelihood of the whole table,
 * estimated by the particles. A static or link without a fixed value or a
 * closed Normal form is a parameter, whose value the caller gives.
 */
public final class NonlinearDbn {

    /** A step this route does not take. */
    public static final class Unsupported extends IllegalArgumentException {
        Unsupported(String m) { super(m); }
    }

    /** Default particle count and number of smoothing paths. */
    public static final int DEFAULT_PARTICLES = 1000;
    public static final int DEFAULT_TRAJECTORIES = 100;

    // ---- the step -----------------------------------------------------

    static final int NORMAL = 0;   // mean, variance
    static final int DET = 1;      // a mean
    static final int DIST = 2;     // a named family            : sampled

    /** One dynamic node's update, read in whichever form was given. */
    static final class Ex {
        int kind;
        Ast mean;            // NORMAL and DET: the expression
        Ast var;             // NORMAL: the variance expression
        String dist;         // DIST: the family
        Ast[] args;          // DIST: its parameters
        int[] refs;          // slots the mean reads
        int[] all;           // every slot read
        int maxLag;
    }

    final int n, K;
    final String[] ids;

    // Inputs, links and statics.
    final List<String> inputs = new ArrayList<>();
    final String[] linkIds, linkExpr;
    final double[] linkMean, linkVar;
    final boolean[] linkIntegrated;
    final List<String> statIds = new ArrayList<>();
    final List<String> statPriors = new ArrayList<>();

    // The step as it is given.
    final Ex[] step, init;
    final int[] firstSteps;

    // Whether each dynamic node is carried exactly in the per-particle
    // linear-Gaussian factor graph; the others are sampled.
    final boolean[] lin;

    // Pairs {node, lag} of linear nodes the factor graph carries to the next step.
    final int[][] carrySpec;

    // The table's T steps followed by H forecast steps.
    final int T, H, L;
    final double[][] obs;     // [t][k], NaN where there is no value
    final double[][] in;      // [t][j]
    final double[] dt;        // [t]

    // slots: previous values 0..K-1, the current step K, then inputs, linked
    // and static values, then the step's clock and length.
    final int nSlots;

    // The evaluation order, cached per pattern of first-step and later expressions.
    final Map<String, int[]> orders = new HashMap<>();

    int prevSlot(int k, int l) { return (l - 1) * n + k; }
    int curSlot(int k) { return K * n + k; }
    int inSlot(int j) { return (K + 1) * n + j; }
    int linkSlot(int j) { return (K + 1) * n + inputs.size() + j; }
    int statSlot(int j) { return (K + 1) * n + inputs.size() + linkIds.length + j; }
    int tSlot() { return statSlot(statIds.size()); }
    int dtSlot() { return tSlot() + 1; }

    static final Pattern PREVIOUS = Pattern.compile("Previous\\(\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*(?:,\\s*(\\d+)\\s*)?\\)");

    // ---- construction -------------------------------------------------

    public NonlinearDbn(JSONObject spec) {
        // Sort the nodes by role.
        JSONArray ns = spec.getJSONArray("nodes");
        List<JSONObject> dyn = new ArrayList<>();
        List<JSONObject> links = new ArrayList<>();
        // This map is only looked up by name; a static fixed at a constant is folded into the
        // expressions as a number and never gets a slot.
        Map<String, Double> known = new LinkedHashMap<>();   // statics fixed at a constant
        for (int i = 0; i < ns.length(); i++) {
            JSONObject o = ns.getJSONObject(i);
            String role = o.optString("role", "dynamic");
            String id = o.getString("id");
            switch (role) {
                case "dynamic":
                    if (o.has("states")) throw new Unsupported("Node " + id
                            + " is discrete: the sequential route takes continuous steps.");
                    dyn.add(o); break;
                case "input": inputs.add(id); break;
                case "static": {
                    String e = o.optString("expression", "");
                    Double v = DbnCompiler.constantOf(e);
                    // Fixed statics are removed before parsing, so they can never be parameters.
                    if (v != null) known.put(id, v);         // a static fixed at a value: a constant
                    else { statIds.add(id); statPriors.add(e.trim()); }
                    break;
                }
                case "link": links.add(o); break;
                default: throw new IllegalArgumentException("Node " + id
                            + ": its role is dynamic, static, input or link, not \"" + role + "\".");
            }
        }
        n = dyn.size();
        if (n == 0) throw new Unsupported("The step has no dynamic node.");
        ids = new String[n];
        for (int k = 0; k < n; k++) ids[k] = dyn.get(k).getString("id");

        // How far back any dynamic node reaches.
        int lag = 1;
        for (JSONObject o : dyn) {
            Matcher m = PREVIOUS.matcher(o.optString("expression", ""));
            while (m.find()) lag = Math.max(lag, m.group(2) == null ? 1 : Integer.parseInt(m.group(2)));
        }
        K = lag;

        // Links: closed Normal ones are integrated, the rest are parameters.
        linkIds = new String[links.size()];
        linkExpr = new String[links.size()];
        linkMean = new double[links.size()];
        linkVar = new double[links.size()];
        linkIntegrated = new boolean[links.size()];
        for (int j = 0; j < links.size(); j++) {
            linkIds[j] = links.get(j).getString("id");
            linkExpr[j] = links.get(j).optString("expression", "").trim();
            double[] mv = DbnCompiler.normalOf(linkExpr[j]);
            if (mv != null) { linkMean[j] = mv[0]; linkVar[j] = mv[1]; linkIntegrated[j] = true; }
        }
        // The layout is (K+1)·n node slots, then inputs, links and statics, then t and dt. With n
        // = 2, K = 1, one input, one link and no statics, t is slot 6 and dt is slot 7.
        nSlots = dtSlot() + 1;

        step = new Ex[n];
        init = new Ex[n];
        firstSteps = new int[n];
        for (int k = 0; k < n; k++) {
            JSONObject o = dyn.get(k);
            String e = o.optString("expression", "").trim();
            String e0 = o.optString("initial", "").trim();
            step[k] = parseEx(e, ids[k], false, known);
            init[k] = e0.isEmpty() ? null : parseEx(e0, ids[k], true, known);
            if (step[k].maxLag > 0 && init[k] == null)
                throw new IllegalArgumentException("Node " + ids[k]
                    + " reads Previous(..) and has no first-step expression: give one (it is used for its first "
                    + step[k].maxLag + " step" + (step[k].maxLag > 1 ? "s" : "") + ").");
            // How many leading steps take the first-step expression.
            firstSteps[k] = (init[k] == null) ? 0 : Math.max(1, step[k].maxLag);
        }
        // A link a step expression reads, or a first-step expression used past step 0, is not integrated.
        for (int j = 0; j < linkIds.length; j++)
            for (int k = 0; k < n; k++) {
                for (int s : step[k].all)
                    if (s == linkSlot(j)) linkIntegrated[j] = false;
                if (init[k] != null && firstSteps[k] > 1) for (int s : init[k].all)
                    if (s == linkSlot(j)) linkIntegrated[j] = false;
            }

        // A node with a named distribution is sampled; the rest start out linear.
        lin = new boolean[n];
        // Any named family, in either the step or the first-step expression, makes the node
        // sampled from the start.
        for (int k = 0; k < n; k++) lin[k] = step[k].kind != DIST && (init[k] == null || init[k].kind != DIST);
        // A linear slot that enters a mean nonlinearly, a variance, a
        // distribution's parameters or a sampled arithmetic node's mean is
        // sampled instead. This repeats to a fixpoint, as each change may
        // unpick another slot.
        boolean changed = true;
        // Unmarking one slot shrinks linSlots, which can make another expression newly nonlinear.
        // The loop stops only after a full pass changes nothing.
        while (changed) {
            changed = false;
            boolean[] ls = linSlots();
            Set<Integer> bad = new HashSet<>();
            for (int k = 0; k < n; k++) for (Ex e : new Ex[]{step[k], init[k]}) {
                if (e == null) continue;
                // Every linear slot a distribution reads is marked, whatever its degree.
                if (e.kind == DIST) { for (int s : e.all) if (ls[s]) bad.add(s); continue; }
                deg(e.mean, ls, bad);
                // A variance must be a plain number per particle, so every linear slot in it is
                // marked.
                if (e.var != null) for (int s : slots(e.var)) if (ls[s]) bad.add(s);
                // A sampled arithmetic node takes its inputs as values.
                if (!lin[k] && e.kind == DET) for (int s : slots(e.mean)) if (ls[s]) bad.add(s);
            }
            for (int s : bad) {
                // Link slots lie between linkSlot(0) and statSlot(0). A bad input or static slot
                // can never arise, because linSlots marks only node and link slots.
                if (s >= linkSlot(0) && s < statSlot(0)) {
                    int j = s - linkSlot(0);
                    if (linkIntegrated[j]) { linkIntegrated[j] = false; changed = true; }
                } else {
                    // A node's current or previous value: the node is sampled.
                    int k = (s < K * n) ? s % n : s - K * n;
                    if (lin[k]) { lin[k] = false; changed = true; }
                }
            }
        }

        // Each linear node is carried back as far as any step expression reads it.
        List<int[]> cs = new ArrayList<>();
        for (int x = 0; x < n; x++) if (lin[x]) {
            int lx = 0;
            for (int k = 0; k < n; k++)
                for (int s : step[k].all) if (s < K * n && s % n == x) lx = Math.max(lx, s / n + 1);
            for (int l = 1; l <= lx; l++) cs.add(new int[]{x, l});
        }
        carrySpec = cs.toArray(new int[0][]);

        // The table.
        JSONObject table = spec.getJSONObject("table");
        JSONArray cols = table.getJSONArray("columns");
        JSONArray rows = table.getJSONArray("rows");
        T = rows.length();
        H = Math.max(0, spec.optInt("horizon", 0));
        L = T + H;
        if (L == 0) throw new IllegalArgumentException("The table has no rows and there is no horizon.");
        obs = new double[L][n];
        in = new double[L][inputs.size()];
        for (double[] r : obs) Arrays.fill(r, Double.NaN);
        List<String> idl = Arrays.asList(ids);
        for (int c = 0; c < cols.length(); c++) {
            String col = cols.getString(c);
            int k = idl.indexOf(col);
            int j = inputs.indexOf(col);
            for (int t = 0; t < T; t++) {
                double v = cell(rows.getJSONArray(t).opt(c));
                if (k >= 0) obs[t][k] = v;
                if (j >= 0) {
                    // An input must have a finite value at every table row; a missing input is
                    // never treated as unobserved.
                    if (!Double.isFinite(v)) throw new IllegalArgumentException(
                            "Input " + col + " has no value at step " + t + ".");
                    in[t][j] = v;
                }
            }
        }
        // Every input needs a column, and forecast steps take their inputs from futureInputs.
        JSONObject fut = spec.optJSONObject("futureInputs");
        for (int j = 0; j < inputs.size(); j++) {
            boolean listed = false;
            for (int c = 0; c < cols.length(); c++) if (cols.getString(c).equals(inputs.get(j))) listed = true;
            // With no table rows, an input needs no column, but it still needs a value at every
            // forecast step.
            if (!listed && T > 0) throw new IllegalArgumentException(
                    "Input " + inputs.get(j) + " has no column in the table.");
            for (int t = T; t < L; t++) {
                JSONArray f = (fut == null) ? null : fut.optJSONArray(inputs.get(j));
                if (f == null || t - T >= f.length()) throw new IllegalArgumentException("Input "
                        + inputs.get(j) + " has no value at forecast step " + (t - T + 1) + " (futureInputs).");
                in[t][j] = f.getDouble(t - T);
            }
        }

        dt = new double[L];
        Arrays.fill(dt, 1.0);
        JSONArray times = table.optJSONArray("times");
        // Times are used only when they cover every row and there are at least two. Otherwise
        // every step has dt 1. The first step copies the second's interval, and forecast steps
        // copy the last one.
        if (times != null && times.length() == T && T > 1) {
            for (int t = 1; t < T; t++) {
                double d = cell(times.opt(t)) - cell(times.opt(t - 1));
                // Written as !(d > 0) so that a NaN time is refused along with a repeated or
                // decreasing one.
                if (!(d > 0)) throw new IllegalArgumentException("Row " + t + ": the times must increase.");
                dt[t] = d;
            }
            dt[0] = dt[1];
            for (int t = T; t < L; t++) dt[t] = dt[T - 1];
        }

        // A value for a sampled arithmetic node cannot be weighed as an
        // observation, so it is refused.
        for (int k = 0; k < n; k++) for (int t = 0; t < T; t++)
            if (!lin[k] && exAt(k, t).kind == DET && Double.isFinite(obs[t][k]))
                throw new Unsupported("Node " + ids[k] + " is a sampled Arithmetic node with data: "
                        + "not taken by the sequential route.");
    }

    static double cell(Object v) {
        if (v == null || JSONObject.NULL.equals(v)) return Double.NaN;
        if (v instanceof Number) return ((Number) v).doubleValue();
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) return Double.NaN;
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return Double.NaN; }
    }

    /**
     * Why this route does not take a step, or {@code null} when it does.
     * Other errors in the step are thrown.
     */
    public static String unsupportedReason(JSONObject step) {
        try {
            new NonlinearDbn(step);
            return null;
        } catch (Unsupported e) {
            return e.getMessage();
        }
    }

    /** Whether the table has any value for a dynamic node. */
    public boolean hasObservations() {
        for (double[] row : obs) for (double v : row) if (!Double.isNaN(v)) return true;
        return false;
    }

    // ---- what the run reports -----------------------------------------

    /** The dynamic nodes a particle samples. */
    public List<String> sampled() {
        List<String> o = new ArrayList<>();
        for (int k = 0; k < n; k++) if (!lin[k]) o.add(ids[k]);
        return o;
    }

    /** The nodes whose distribution comes exactly from the factor graph. */
    public List<String> exactGiven() {
        List<String> o = new ArrayList<>();
        for (int k = 0; k < n; k++) if (lin[k]) o.add(ids[k]);
        return o;
    }

    /** The unknowns to learn, in the order the priors come in. */
    public List<String> parameters() {
        List<String> o = new ArrayList<>(statIds);
        for (int j = 0; j < linkIds.length; j++) if (!linkIntegrated[j]) o.add(linkIds[j]);
        return o;
    }

    /** Their priors, one expression each. */
    public List<String> parameterPriors() {
        List<String> o = new ArrayList<>(statPriors);
        for (int j = 0; j < linkIds.length; j++) if (!linkIntegrated[j]) o.add(linkExpr[j]);
        return o;
    }

    public List<String> nodes() { return Arrays.asList(ids); }
    public int steps() { return L; }

    Ex exAt(int k, int t) { return t < firstSteps[k] ? init[k] : step[k]; }

    /** The slots the factor graph carries exactly under the current split. */
    boolean[] linSlots() {
        boolean[] ls = new boolean[nSlots];
        for (int k = 0; k < n; k++) if (lin[k]) {
            for (int l = 1; l <= K; l++) ls[prevSlot(k, l)] = true;
            ls[curSlot(k)] = true;
        }
        for (int j = 0; j < linkIds.length; j++) if (linkIntegrated[j]) ls[linkSlot(j)] = true;
        return ls;
    }

    /** The order the nodes are evaluated in at step t: each after the nodes of the step it reads. */
    int[] orderAt(int t) {
        StringBuilder key = new StringBuilder();
        // The order depends only on which nodes are still on their first-step expression. The key
        // has one '0' or '1' per node, so steps share cached orders.
        for (int k = 0; k < n; k++) key.append(t < firstSteps[k] ? '0' : '1');
        // Particles run in parallel, so the cache is read and filled under its own lock.
        synchronized (orders) {
            int[] o = orders.get(key.toString());
            if (o != null) return o;
            List<Integer> out = new ArrayList<>();
            boolean[] done = new boolean[n];
            // Each sweep places every node whose same-step reads are done. n+2 sweeps are enough
            // for any acyclic step, so nodes left over after that mean a cycle.
            for (int guard = 0; out.size() < n && guard <= n + 1; guard++) {
                for (int k = 0; k < n; k++) {
                    if (done[k]) continue;
                    boolean ready = true;
                    for (int s : exAt(k, t).all) {
                        if (s == curSlot(k)) throw new IllegalArgumentException("Node " + ids[k]
                                + " reads itself: only Previous(" + ids[k] + ") may.");
                        // Only reads of another node's current value constrain the order; Previous
                        // values, inputs, links and statics do not.
                        if (s >= K * n && s < (K + 1) * n && !done[s - K * n]) ready = false;
                    }
                    if (ready) { out.add(k); done[k] = true; }
                }
            }
            if (out.size() < n) throw new IllegalArgumentException(
                    "The step has a cycle within it: only a relation to an earlier step may close a loop.");
            o = out.stream().mapToInt(Integer::intValue).toArray();
            orders.put(key.toString(), o);
            return o;
        }
    }

    // ---- expressions --------------------------------------------------

    static final Set<String> FUNCTIONS = new HashSet<>(Arrays.asList("exp", "ln", "log", "log10", "sqrt",
            "abs", "sin", "cos", "tan", "min", "max", "pow"));

    /** Read a node's expression: Arithmetic, Normal(mean, variance), another named family, or a bare expression. */
    Ex parseEx(String e, String node, boolean first, Map<String, Double> known) {
        String s = e.trim();
        Ex x = new Ex();
        Matcher h = Pattern.compile("^([A-Za-z_][A-Za-z0-9_]*)\\s*\\(").matcher(s);
        String head = h.find() ? h.group(1) : null;
        Parser p;
        // A head counts as a node form only when the closing bracket ends the string. "Normal(a,
        // b) + 1" is read as a bare expression and then refused for naming Normal.
        if (head != null && s.endsWith(")") && ("Arithmetic".equals(head) || DbnDistributions.ARITY.containsKey(head))) {
            p = new Parser(s.substring(h.end(), s.length() - 1), node, first, known);
            List<Ast> args = new ArrayList<>();
            do args.add(p.expr()); while (p.eat(','));
            p.end();
            if ("Arithmetic".equals(head)) {
                if (args.size() != 1)
                    throw new IllegalArgumentException("Node " + node + ": Arithmetic takes one expression.");
                x.kind = DET;
                x.mean = args.get(0);
            } else if ("Normal".equals(head) && args.size() == 2) {
                x.kind = NORMAL;
                x.mean = args.get(0);
                x.var = args.get(1);
            } else {
                if (!DbnDistributions.known(head, args.size()))
                    throw new IllegalArgumentException("Node " + node + ": " + head + " does not take "
                            + args.size() + " parameters.");
                x.kind = DIST;
                x.dist = head;
                x.args = args.toArray(new Ast[0]);
            }
        } else {
            // A bare expression may start with a call only to Previous, a built-in function or an
            // engine function; any other head names a node type this route does not take.
            if (head != null && !"Previous".equals(head) && !FUNCTIONS.contains(head.toLowerCase(Locale.ROOT))
                    && !EngineFunctions.known(head))
                throw new Unsupported("Node " + node + " is " + head
                        + ": the sequential route takes Normal, Arithmetic, "
                        + String.join(", ", new TreeSet<>(DbnDistributions.ARITY.keySet())) + " nodes.");
            p = new Parser(s, node, first, known);
            x.kind = DET;
            x.mean = p.expr();
            p.end();
        }
        x.maxLag = p.maxLag;
        Set<Integer> all = new HashSet<>();
        if (x.mean != null) collect(x.mean, all);
        if (x.var != null) collect(x.var, all);
        if (x.args != null) for (Ast a : x.args) collect(a, all);
        x.all = all.stream().mapToInt(Integer::intValue).sorted().toArray();
        x.refs = x.mean == null ? new int[0] : slots(x.mean).stream().mapToInt(Integer::intValue).sorted().toArray();
        return x;
    }

    /**
     * An expression tree. op: 'c' a constant, 'v' a slot, 'n' negation,
     * '+', '-', '*', '/', '^', 'f' a built-in function, 'g' an engine function.
     */
    static final class Ast {
        final char op;
        final double c;
        final int slot;
        final String fn;
        final Ast a, b;
        final Ast[] args;

        Ast(char op, double c, int slot, String fn, Ast a, Ast b) { this(op, c, slot, fn, a, b, null); }

        Ast(char op, double c, int slot, String fn, Ast a, Ast b, Ast[] args) {
            this.op = op;
            this.c = c;
            this.slot = slot;
            this.fn = fn;
            this.a = a;
            this.b = b;
            this.args = args;
        }

        double eval(double[] v) {
            switch (op) {
                case '*': return a.eval(v) * b.eval(v);
                case '+': return a.eval(v) + b.eval(v);
                case '-': return a.eval(v) - b.eval(v);
                case '/': return a.eval(v) / b.eval(v);
                case '^': return Math.pow(a.eval(v), b.eval(v));
                case 'c': return c;
                case 'g': {
                    double[] av = new double[args.length];
                    for (int i = 0; i < av.length; i++) av[i] = args[i].eval(v);
                    return EngineFunctions.eval(fn, av);
                }
                case 'n': return -a.eval(v);
                case 'v': return v[slot];
                default: {
                    double x = a.eval(v);
                    switch (fn) {
                        case "exp": return Math.exp(x);
                        case "ln": return Math.log(x);
                        case "log":
                        case "log10": return Math.log10(x);
                        case "sqrt": return Math.sqrt(x);
                        case "abs": return Math.abs(x);
                        case "sin": return Math.sin(x);
                        case "cos": return Math.cos(x);
                        case "tan": return Math.tan(x);
                        case "min": return Math.min(x, b.eval(v));
                        case "max": return Math.max(x, b.eval(v));
                        default: return Math.pow(x, b.eval(v));
                    }
                }
            }
        }
    }

    static Set<Integer> slots(Ast e) {
        Set<Integer> out = new HashSet<>();
        collect(e, out);
        return out;
    }

    static void collect(Ast e, Set<Integer> out) {
        if (e == null) return;
        if (e.op == 'v') out.add(e.slot);
        collect(e.a, out);
        collect(e.b, out);
        if (e.args != null) for (Ast x : e.args) collect(x, out);
    }

    /**
     * The degree of an expression in the linear slots: 0, 1, or 2 for anything
     * nonlinear, whose linear slots are added to {@code bad}.
     */
    static int deg(Ast e, boolean[] ls, Set<Integer> bad) {
        switch (e.op) {
            case '*': {
                int x = deg(e.a, ls, bad), y = deg(e.b, ls, bad);
                if (x > 0 && y > 0) { markAll(e, ls, bad); return 2; }
                return Math.max(x, y);
            }
            case '+':
            case '-':
                return Math.max(deg(e.a, ls, bad), deg(e.b, ls, bad));
            case '/': {
                int x = deg(e.a, ls, bad), y = deg(e.b, ls, bad);
                if (y > 0) { markAll(e.b, ls, bad); return 2; }
                return x;
            }
            case 'c':
                return 0;
            case 'g': {
                int m = 0;
                for (Ast x : e.args) m = Math.max(m, deg(x, ls, bad));
                if (m > 0) { markAll(e, ls, bad); return 2; }
                return 0;
            }
            case 'n':
                return deg(e.a, ls, bad);
            case 'v':
                return ls[e.slot] ? 1 : 0;
            default: {
                int x = deg(e.a, ls, bad);
                int y = e.b == null ? 0 : deg(e.b, ls, bad);
                if (x <= 0 && y <= 0) return 0;
                markAll(e, ls, bad);
                return 2;
            }
        }
    }

    static void markAll(Ast e, boolean[] ls, Set<Integer> bad) {
        for (int s : slots(e)) if (ls[s]) bad.add(s);
    }

    /** A recursive-descent reader of one expression over the step's slots. */
    final class Parser {
        final String s;
        final String node;
        final boolean first;
        final Map<String, Double> known;
        int i;
        int maxLag;

        Parser(String s, String node, boolean first, Map<String, Double> known) {
            this.s = s;
            this.node = node;
            this.first = first;
            this.known = known;
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        void expect(char c) { if (!eat(c)) throw err("'" + c + "' expected"); }

        void end() {
            ws();
            if (i < s.length()) throw err("unexpected text");
        }

        IllegalArgumentException err(String m) {
            return new IllegalArgumentException("Node " + node + ": " + m + " at \""
                    + s.substring(Math.min(i, s.length())).trim() + "\".");
        }

        Ast expr() {
            Ast a = term();
            while (true) {
                if (eat('+')) a = new Ast('+', 0, 0, null, a, term());
                else if (eat('-')) a = new Ast('-', 0, 0, null, a, term());
                else return a;
            }
        }

        Ast term() {
            Ast a = unary();
            while (true) {
                if (eat('*')) a = new Ast('*', 0, 0, null, a, unary());
                else if (eat('/')) a = new Ast('/', 0, 0, null, a, unary());
                else return a;
            }
        }

        Ast unary() {
            if (eat('-')) return new Ast('n', 0, 0, null, unary(), null);
            if (eat('+')) return unary();
            Ast b = primary();
            // Exponentiation binds tighter than unary minus and groups to the right: -2^2 is -4,
            // and 2^3^2 is 2^9.
            if (eat('^')) return new Ast('^', 0, 0, null, b, unary());
            return b;
        }

        Ast primary() {
            ws();
            if (eat('(')) { Ast e = expr(); expect(')'); return e; }
            int st = i;
            // A run of digits and dots followed by an optional exponent is scanned greedily. A
            // malformed number such as "1.2.3" is caught when it is parsed, with the position
            // reset to its start for the message.
            if (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                    i++;
                    if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
                    while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
                }
                try {
                    return new Ast('c', Double.parseDouble(s.substring(st, i)), 0, null, null, null);
                } catch (NumberFormatException e) {
                    i = st;
                    throw err("not a number");
                }
            }
            if (i < s.length() && (Character.isLetter(s.charAt(i)) || s.charAt(i) == '_')) {
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
                String name = s.substring(st, i);
                if (eat('(')) {
                    if ("Previous".equals(name)) {
                        ws();
                        int a = i;
                        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
                        String x = s.substring(a, i);
                        int lag = 1;
                        if (eat(',')) {
                            ws();
                            int b = i;
                            while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
                            if (b == i) throw err("a lag expected");
                            lag = Integer.parseInt(s.substring(b, i));
                            if (lag < 1) throw err("a lag of at least 1 expected");
                        }
                        expect(')');
                        int k = Arrays.asList(ids).indexOf(x);
                        if (k < 0) throw err("Previous(" + x + "): " + x + " is not a dynamic node");
                        // First-step expressions cannot read earlier steps. The check comes after
                        // the name is resolved, so an unknown name is reported first.
                        if (first) throw new IllegalArgumentException("Node " + node
                                + "'s first-step expression reads Previous(" + x + "): it has no earlier step.");
                        maxLag = Math.max(maxLag, lag);
                        return new Ast('v', 0, prevSlot(k, lag), null, null, null);
                    }
                    String f = name.toLowerCase(Locale.ROOT);
                    if (!FUNCTIONS.contains(f)) {
                        if (!EngineFunctions.known(name)) throw new Unsupported("Node " + node + " reads " + name
                                + "(..): not a function the engine evaluates.");
                        List<Ast> as = new ArrayList<>();
                        // An argument that fails to parse makes the whole node unsupported rather
                        // than a plain error. Unsupported is rethrown as it is so its own message
                        // survives.
                        try {
                            do as.add(expr()); while (eat(','));
                            expect(')');
                        } catch (Unsupported u) {
                            throw u;
                        } catch (IllegalArgumentException ia) {
                            throw new Unsupported("Node " + node + " reads " + name
                                    + "(..): the sequential route cannot evaluate its arguments ("
                                    + ia.getMessage() + ").");
                        }
                        return new Ast('g', 0, 0, name, null, null, as.toArray(new Ast[0]));
                    }
                    Ast a = expr();
                    Ast b = null;
                    // Only min, max and pow take a second argument; the other built-ins take
                    // exactly one.
                    if ("min".equals(f) || "max".equals(f) || "pow".equals(f)) {
                        expect(',');
                        b = expr();
                    }
                    expect(')');
                    return new Ast('f', 0, 0, f, a, b);
                }
                // Names resolve in a fixed order: dynamic node, input, fixed static, static
                // parameter, link, then t, dt and pi. A node called t therefore hides the step
                // clock.
                int k = Arrays.asList(ids).indexOf(name);
                if (k >= 0) return new Ast('v', 0, curSlot(k), null, null, null);
                int j = inputs.indexOf(name);
                if (j >= 0) return new Ast('v', 0, inSlot(j), null, null, null);
                if (known.containsKey(name)) return new Ast('c', known.get(name), 0, null, null, null);
                int st2 = statIds.indexOf(name);
                if (st2 >= 0) return new Ast('v', 0, statSlot(st2), null, null, null);
                int l = Arrays.asList(linkIds).indexOf(name);
                if (l >= 0) return new Ast('v', 0, linkSlot(l), null, null, null);
                if ("t".equals(name)) return new Ast('v', 0, tSlot(), null, null, null);
                if ("dt".equals(name)) return new Ast('v', 0, dtSlot(), null, null, null);
                if ("pi".equals(name)) return new Ast('c', Math.PI, 0, null, null, null);
                throw new Unsupported("Node " + node + " reads " + name
                        + ", which is not a node, input, static or link of the step.");
            }
            throw err("an expression expected");
        }
    }

    // =====================================================================
    //  one step of a factor graph
    // =====================================================================

    /** A Gaussian over the factor graph's slots. */
    static final class Gauss {
        int d;
        double[] m;
        double[][] P;
        /**
         * The storage starts at 8 slots and at least doubles when it grows; only the first d rows
         * and columns are meaningful.
         */
        Gauss() { m = new double[8]; P = new double[8][8]; }

        void grow(int need) {
            if (need <= m.length) return;
            int c = Math.max(need, 2 * m.length);
            m = Arrays.copyOf(m, c);
            double[][] q = new double[c][c];
            // Only the live d×d block is copied. The new rows and columns start at zero, which
            // append overwrites.
            for (int i = 0; i < d; i++) System.arraycopy(P[i], 0, q[i], 0, d);
            P = q;
        }

        /** Add {@code x = c + a·x + noise(v)}; return the new slot. */
        int append(double c, double[] a, double v) {
            grow(d + 1);
            double mu = c, s = v;
            double[] pa = new double[d];
            // pa is P·a, the covariance of every existing slot with the new value. The new
            // variance is v + aᵀP a.
            for (int i = 0; i < d; i++) if (a[i] != 0) {
                mu += a[i] * m[i];
                for (int j = 0; j < d; j++) pa[j] += P[j][i] * a[i];
            }
            for (int i = 0; i < d; i++) s += a[i] * pa[i];
            m[d] = mu;
            for (int i = 0; i < d; i++) { P[d][i] = pa[i]; P[i][d] = pa[i]; }
            // The variance is clamped at zero because rounding can push aᵀP a slightly negative.
            P[d][d] = Math.max(s, 0);
            return d++;
        }

        /** Predict this value, without conditioning on it. */
        double[] predict(double c, double[] a, double r) {
            double mu = c, s = r;
            for (int i = 0; i < d; i++) if (a[i] != 0) {
                mu += a[i] * m[i];
                for (int j = 0; j < d; j++) s += a[i] * P[i][j] * a[j];
            }
            return new double[]{mu, Math.max(s, 0)};
        }

        /** Condition on the affine value, returning its predictive log-density. */
        double observe(double c, double[] a, double r, double x) {
            double mu = c;
            double[] pa = new double[d];
            for (int i = 0; i < d; i++) if (a[i] != 0) {
                mu += a[i] * m[i];
                for (int j = 0; j < d; j++) pa[j] += P[j][i] * a[i];
            }
            double s = r;
            for (int i = 0; i < d; i++) s += a[i] * pa[i];
            double e = x - mu;
            // A zero predictive variance cannot be conditioned on by division. The value must
            // match the prediction to a relative 1e-9, and the graph is left unchanged.
            if (!(s > 1e-300)) {
                // An observation with no uncertainty at all has log-density zero
                // where it was predicted, and no density elsewhere.
                return Math.abs(e) <= 1e-9 * (1 + Math.abs(x)) ? 0.0 : Double.NEGATIVE_INFINITY;
            }
            for (int i = 0; i < d; i++) {
                double ki = pa[i] / s;
                if (ki == 0) continue;
                m[i] += ki * e;
                // This is the rank-one Kalman update P − k·paᵀ with gain k = pa/s; the diagonal is
                // clamped afterwards against rounding.
                for (int j = 0; j < d; j++) P[i][j] -= ki * pa[j];
            }
            for (int i = 0; i < d; i++) P[i][i] = Math.max(P[i][i], 0);
            // The log-density of x under Normal(mu, s).
            return -0.5 * (Math.log(2 * Math.PI * s) + e * e / s);
        }

        double observeVar(int idx, double x) {
            double[] a = new double[d]; a[idx] = 1;
            return observe(0, a, 0, x);
        }
    }

    static final class State {
        double[][] hist;     // [lag 0..K-1], each length n, NaN where linear
        /**
         * Each entry packs a node and a lag as node·K + (lag−1). With K = 2, node 3 at lag 2 is 7.
         */
        int[] ents;          // carried entries, node * K + (lag - 1)
        double[] cm;         // carried marginal: mean
        double[][] cP;       // carried marginal: covariance
    }

    /** What {@link #record} keeps of a step for the smoother. */
    static final class Rec {
        double[] fm, fv;     // each node's filtered mean and variance
        double[][] Kb;       // regression of each rest slot on the carry
        double[] mR;         // rest means
        double[][] S;        // rest covariance given carry
        int[] carryNode;     // -1 where a slot is an older value instead
        int[] restNode;
        int[] oldPos;        // position in (carry, rest) of each slot taken from the step before
        double[] mC;
    }

    // ---- parameter layout: statics then non-integrated links ----

    /** Slot values for step t, linear slots left at zero for the caller to fill. */
    double[] base(int t, State p, double[] par) {
        double[] v = new double[nSlots];
        // Sampled nodes take their earlier values from the history. Linear nodes' previous slots
        // stay zero here and are wired to the graph by start.
        if (p.hist != null) for (int l = 1; l <= K; l++)
            for (int k = 0; k < n; k++) if (!lin[k]) v[prevSlot(k, l)] = p.hist[l - 1][k];
        for (int j = 0; j < inputs.size(); j++) v[inSlot(j)] = in[t][j];
        int q = 0;
        for (int j = 0; j < statIds.size(); j++) v[statSlot(j)] = par[q++];
        for (int j = 0; j < linkIds.length; j++)
            if (!linkIntegrated[j]) v[linkSlot(j)] = par[q++];
        v[tSlot()] = t;
        v[dtSlot()] = dt[t];
        return v;
    }

    /** The factor graph at step t: the integrated links at the first step, else the carried marginal. */
    Gauss start(State p, int t, int[] at) {
        Arrays.fill(at, -1);
        Gauss g = new Gauss();
        if (t == 0) {
            for (int j = 0; j < linkIds.length; j++)
                if (linkIntegrated[j]) at[linkSlot(j)] = g.append(linkMean[j], new double[g.d], linkVar[j]);
        } else if (p.ents != null) {
            int c = p.ents.length;
            g.grow(c);
            g.d = c;
            for (int i = 0; i < c; i++) {
                g.m[i] = p.cm[i];
                System.arraycopy(p.cP[i], 0, g.P[i], 0, c);
                // Decoding an entry: node = ent / K and lag = ent % K + 1. The carried value then
                // sits in that node's previous slot.
                at[prevSlot(p.ents[i] / K, p.ents[i] % K + 1)] = i;
            }
        }
        return g;
    }

    /** One pass at step t, its state written into {@code out} and recorded into {@code rec} if given; its log-likelihood. */
    double exact(int t, State p, double[] par, int mode, double[] xs, Random rng, State out, Rec rec) {
        Pass ps = pass(t, p, par, mode, xs, rng);
        if (ps == null) return Double.NEGATIVE_INFINITY;
        // The history shifts by one: this step's values become lag 1, and each older lag moves
        // back. Before the first step, the older lags are NaN.
        out.hist = new double[K][];
        out.hist[0] = ps.now;
        for (int l = 1; l < K; l++) {
            if (p.hist != null) out.hist[l] = p.hist[l - 1];
            else { out.hist[l] = new double[n]; Arrays.fill(out.hist[l], Double.NaN); }
        }
        int cN = ps.ci.length;
        out.ents = ps.ents;
        out.cm = new double[cN];
        out.cP = new double[cN][cN];
        for (int i = 0; i < cN; i++) {
            out.cm[i] = ps.g.m[ps.ci[i]];
            for (int j = 0; j < cN; j++) out.cP[i][j] = ps.g.P[ps.ci[i]][ps.ci[j]];
        }
        if (rec != null) record(rec, ps.g, ps.at, ps.ci, ps.ents, ps.cOld, ps.now);
        return ps.ll;
    }

    /** What a pass produces. */
    static final class Pass {
        double ll;            // the log-likelihood of the pass
        Gauss g;
        int[] at;
        int[] ci;             // the carry as Gaussian slots, in carry order
        int[] ents;
        int cOld;             // how many slots came from the step before
        double[] now;         // the sampled dynamic values this step (NaN where linear)
    }

    // Modes of a pass: FORCED takes the unobserved sampled values from xs and
    // weighs them; BOOT draws them from their conditional.
    static final int FORCED = 0, BOOT = 1;

    /**
     * One forward pass over the step. Linear nodes join the factor graph and
     * are conditioned on their observations; sampled nodes take their observed
     * value, entered as a likelihood, or else a drawn or given one.
     */
    Pass pass(int t, State p, double[] par, int mode, double[] xs, Random rng) {
        // A state with no carry after step 0 comes from a failed pass, so the particle has zero
        // weight.
        if (t > 0 && p.ents == null) return null;
        int[] at = new int[nSlots];
        Gauss g = start(p, t, at);
        int cOld = g.d;
        double[] v = base(t, p, par);
        double ll = 0;
        double[] now = new double[n];
        Arrays.fill(now, Double.NaN);

        for (int k : orderAt(t)) {
            Ex e = exAt(k, t);
            double y = obs[t][k];
            boolean seen = Double.isFinite(y);
            if (e.kind == DIST) {
                // An observed value enters as a likelihood.
                double[] pa = new double[e.args.length];
                for (int i = 0; i < pa.length; i++) pa[i] = e.args[i].eval(v);
                double x = seen ? y
                        : (mode == BOOT ? DbnDistributions.sample(e.dist, pa, rng) : xs[k]);
                if (seen || mode == FORCED) ll += DbnDistributions.logPdf(e.dist, pa, x);
                if (!Double.isFinite(x) || ll == Double.NEGATIVE_INFINITY) return null;
                v[curSlot(k)] = x;
                now[k] = x;
                continue;
            }
            double[] a = new double[g.d];
            double c = affine(e.mean, e.refs, v, at, a);
            double vr = (e.kind == DET) ? 0 : e.var.eval(v);
            // Written so that a NaN variance fails along with a negative one.
            if (!(vr >= 0) || Double.isNaN(c)) return null;
            if (lin[k]) {
                // Carried exactly, and conditioned on where observed.
                int idx = g.append(c, a, vr);
                at[curSlot(k)] = idx;
                if (seen) ll += g.observeVar(idx, y);
            } else {
                // Sampled when unobserved, entered as a likelihood when observed.
                double x;
                // An observed sampled node is conditioned into the graph, so the linear nodes it
                // depends on are updated.
                if (seen) { x = y; ll += g.observe(c, a, vr, x); }
                else if (e.kind == DET) x = c;
                else if (mode == BOOT) {
                    double[] ms = g.predict(c, a, vr);
                    x = ms[0] + Math.sqrt(ms[1]) * rng.nextGaussian();
                    // Conditioning on the drawn value keeps the graph consistent with it. Its
                    // density is not added, because it was drawn from this same predictive.
                    g.observe(c, a, vr, x);
                } else {
                    // A given value: its density enters the weight.
                    x = xs[k];
                    ll += g.observe(c, a, vr, x);
                }
                v[curSlot(k)] = x;
                now[k] = x;
            }
            if (ll == Double.NEGATIVE_INFINITY) return null;
        }

        // What is carried forward: each linear node, at the lags something reads it at.
        List<Integer> ents = new ArrayList<>(), gi = new ArrayList<>();
        for (int[] cs : carrySpec) {
            int x = cs[0], l = cs[1];
            // After the step, a value read at lag l next step is this step's value when l = 1. For
            // l > 1 it is the previous slot at lag l−1, if that is wired.
            int idx = (l == 1) ? at[curSlot(x)] : at[prevSlot(x, l - 1)];
            if (idx < 0) continue;
            ents.add(x * K + (l - 1));
            gi.add(idx);
        }
        Pass ps = new Pass();
        ps.ll = ll;
        ps.g = g;
        ps.at = at;
        ps.ci = gi.stream().mapToInt(Integer::intValue).toArray();
        ps.ents = ents.stream().mapToInt(Integer::intValue).toArray();
        ps.cOld = cOld;
        ps.now = now;
        return ps;
    }

    /** The carried Gaussian, conditioned on a concrete carry; its log-density. */
    static double conditionCarry(Pass ps, double[] c) {
        double ll = 0;
        for (int q = 0; q < ps.ci.length; q++) {
            int i = ps.ci[q];
            double[] a = new double[ps.g.d];
            a[i] = 1;
            // Conditioning on a concrete carry value uses a tiny observation noise that scales
            // with the slot's variance and the value's size. A variance of exactly zero would make
            // observe return zero or minus infinity instead of a density.
            ll += ps.g.observe(0, a, 1e-12 * (1 + ps.g.P[i][i] + c[q] * c[q]), c[q]);
            if (ll == Double.NEGATIVE_INFINITY) return ll;
        }
        return ll;
    }

    /** Draw the slots taken from the step before jointly from the pass's Gaussian. */
    static double[] drawOld(Pass ps, Random r) {
        int c = ps.cOld;
        double[] out = new double[c];
        if (c == 0) return out;
        double[][] C = new double[c][c];
        for (int i = 0; i < c; i++) for (int j = 0; j < c; j++) C[i][j] = ps.g.P[i][j];
        double[][] l = cholesky(C);
        double[] z = new double[c];
        for (int i = 0; i < c; i++) z[i] = r.nextGaussian();
        for (int i = 0; i < c; i++) {
            double s = ps.g.m[i];
            if (l != null) for (int j = 0; j <= i; j++) s += l[i][j] * z[j];
            out[i] = s;
        }
        return out;
    }

    /** Draw a full (mean,cov) Gaussian. */
    static double[] drawNormal(double[] m, double[][] P, Random r) {
        int c = m.length;
        double[] out = m.clone();
        if (c == 0) return out;
        double[][] l = cholesky(P);
        if (l == null) return out;
        double[] z = new double[c];
        for (int i = 0; i < c; i++) z[i] = r.nextGaussian();
        for (int i = 0; i < c; i++) for (int j = 0; j <= i; j++) out[i] += l[i][j] * z[j];
        return out;
    }

    /**
     * One particle's step. Where every distribution node is observed, the
     * unobserved sampled Normal nodes are proposed jointly from a linearised
     * graph and the weight is divided by the proposal's density; otherwise
     * everything unobserved is drawn from its conditional.
     */
    double step(int t, State p, double[] par, Random rng, State out, Rec rec) {
        if (t > 0 && p.ents == null) return Double.NEGATIVE_INFINITY;
        boolean boot = false;
        for (int k = 0; k < n; k++)
            if (exAt(k, t).kind == DIST && !Double.isFinite(obs[t][k])) { boot = true; break; }
        if (!boot) {
            double[] xs = new double[n];
            double logq = propose(t, p, par, rng, xs);
            // NaN from propose means the proposal broke down, not that its density is NaN.
            if (!Double.isNaN(logq)) {
                double ll = exact(t, p, par, FORCED, xs, rng, out, rec);
                // The weight is the target density of the proposed values over their proposal
                // density, taken in logs.
                return ll == Double.NEGATIVE_INFINITY ? ll : ll - logq;
            }
            // The proposal broke down: draw forward instead.
        }
        return exact(t, p, par, BOOT, null, rng, out, rec);
    }

    /**
     * The proposal: the step linearised about the current means and
     * conditioned on its observations. Fills {@code xs} for the sampled Normal
     * nodes without a value and returns the proposal's log-density (NaN where
     * the proposal broke down).
     */
    double propose(int t, State p, double[] par, Random rng, double[] xs) {
        int[] at = new int[nSlots];
        Gauss g = start(p, t, at);
        double[] v = base(t, p, par);
        for (int k : orderAt(t)) {
            Ex e = exAt(k, t);
            if (e.kind == DIST) {
                v[curSlot(k)] = obs[t][k];
                continue;
            }
            double[] a = new double[g.d];
            double c = linearise(e.mean, e.refs, v, at, g, a);
            double vr = (e.kind == DET) ? 0 : e.var.eval(pointAt(v, at, g));
            if (!(vr >= 0) || !Double.isFinite(c)) return Double.NaN;
            int idx = g.append(c, a, vr);
            at[curSlot(k)] = idx;
            if (Double.isFinite(obs[t][k])) g.observeVar(idx, obs[t][k]);
        }
        List<Integer> draw = new ArrayList<>();
        for (int k = 0; k < n; k++)
            if (!lin[k] && exAt(k, t).kind == NORMAL && !Double.isFinite(obs[t][k])) draw.add(k);
        // With nothing to propose, the proposal density is 1, so its log is 0.
        if (draw.isEmpty()) return 0;
        int m = draw.size();
        double[] mu = new double[m];
        double[][] C = new double[m][m];
        for (int i = 0; i < m; i++) {
            int ii = at[curSlot(draw.get(i))];
            mu[i] = g.m[ii];
            for (int j = 0; j < m; j++) C[i][j] = g.P[ii][at[curSlot(draw.get(j))]];
        }
        double[][] l = cholesky(C);
        if (l == null) return Double.NaN;
        double[] z = new double[m];
        double ld = 0;
        for (int i = 0; i < m; i++) { z[i] = rng.nextGaussian(); ld += Math.log(l[i][i]); }
        for (int i = 0; i < m; i++) {
            double s = mu[i];
            for (int j = 0; j <= i; j++) s += l[i][j] * z[j];
            xs[draw.get(i)] = s;
        }
        double zz = 0;
        for (double zi : z) zz += zi * zi;
        // The log-density of the drawn vector is that of a standard normal z, minus log|det L|.
        // The sum of log l[i][i] is that log-determinant.
        return -0.5 * (m * Math.log(2 * Math.PI) + zz) - ld;
    }

    /** The slot vector with every wired slot at its current mean. */
    double[] pointAt(double[] v, int[] at, Gauss g) {
        double[] w = v.clone();
        for (int s = 0; s < nSlots; s++) if (at[s] >= 0) w[s] = g.m[at[s]];
        return w;
    }

    // ---- one particle, one step ---------------------------------------

    /** The mean as an affine form over the graph, exact for an affine mean. */
    double affine(Ast e, int[] rf, double[] v, int[] at, double[] a) {
        // Wired slots are set to zero so that c is the mean with the graph part removed. Each slot
        // is then raised to 1 to read its coefficient. For an affine mean the result is exact;
        // otherwise it is a secant over one unit. Wired slots of v are left at zero afterwards.
        for (int s : rf) if (at[s] >= 0) v[s] = 0;
        double c = e.eval(v);
        for (int s : rf) if (at[s] >= 0) {
            v[s] = 1;
            a[at[s]] += e.eval(v) - c;
            v[s] = 0;
        }
        return c;
    }

    /** Whether a slot is carried exactly rather than sampled. */
    boolean exactSlot(int s) {
        // Slots below (K+1)·n are previous or current node values; their node is s % n for a
        // previous value and s − K·n for a current one.
        if (s < (K + 1) * n) return lin[(s < K * n) ? s % n : s - K * n];
        return true; // inputs/links/statics/t/dt are exact
    }

    /** Linearise the mean about the graph's current means. */
    double linearise(Ast e, int[] rf, double[] v, int[] at, Gauss g, double[] a) {
        double[] w = pointAt(v, at, g);
        double f = e.eval(w);
        double c = f;
        for (int s : rf) if (at[s] >= 0) {
            // An exact slot is differenced over one whole unit, a sampled one
            // by a small central difference.
            boolean ex = exactSlot(s);
            double x = w[s];
            // A slot carried exactly is affine in the graph, so a one-unit difference gives its
            // coefficient exactly. A sampled slot uses a central difference with step
            // 1e-5·(1+|x|). For x = 100 that step is about 1.01e-3.
            double h = ex ? 1 : 1e-5 * (1 + Math.abs(x));
            double d;
            if (ex) {
                w[s] = x + 1;
                d = e.eval(w) - f;
            } else {
                w[s] = x + h;
                double up = e.eval(w);
                w[s] = x - h;
                d = (up - e.eval(w)) / (2 * h);
            }
            w[s] = x;
            // A non-finite derivative is dropped, so that slot does not feed the proposal's mean
            // form.
            if (!Double.isFinite(d)) d = 0;
            a[at[s]] += d;
            // Shifting c by d·x makes c + a·m equal f at the current means. This keeps the
            // linearisation centred on the point it was taken about.
            c -= d * x;
        }
        return c;
    }

    // ---- the carry, and its blocks for the smoother -------------------

    /** Copy one step's filtered marginals and carry blocks out of the pass. */
    void record(Rec rec, Gauss g, int[] at, int[] ci, int[] ents, int cOld, double[] now) {
        rec.fm = new double[n];
        rec.fv = new double[n];
        for (int k = 0; k < n; k++) {
            int i = at[curSlot(k)];
            if (lin[k] && i >= 0) { rec.fm[k] = g.m[i]; rec.fv[k] = g.P[i][i]; }
            else { rec.fm[k] = now[k]; rec.fv[k] = 0; }  // sampled: its value, no spread
        }
        int cN = ci.length;
        int[] posC = new int[g.d];
        Arrays.fill(posC, -1);
        for (int i = 0; i < cN; i++) posC[ci[i]] = i;
        int r = g.d - cN;
        int[] ri = new int[r];
        int[] nodeAt = new int[g.d];
        Arrays.fill(nodeAt, -1);
        for (int k = 0; k < n; k++) if (lin[k] && at[curSlot(k)] >= 0) nodeAt[at[curSlot(k)]] = k;
        rec.restNode = new int[r];
        int q = 0;
        int[] posR = new int[g.d];
        Arrays.fill(posR, -1);
        for (int i = 0; i < g.d; i++) if (posC[i] < 0) {
            ri[q] = i;
            posR[i] = q;
            rec.restNode[q] = nodeAt[i];
            q++;
        }
        rec.carryNode = new int[cN];
        // Entries at lag 1 are this step's node values and are reported per node. Older lags get
        // −1, because their step reports them.
        for (int i = 0; i < cN; i++) rec.carryNode[i] = (ents[i] % K == 0) ? ents[i] / K : -1;
        rec.oldPos = new int[cOld];
        // Each slot taken from the step before sits at the start of the graph, in carry order. Its
        // position in the (carry, rest) layout is where the smoother finds it one step back.
        for (int i = 0; i < cOld; i++) rec.oldPos[i] = (posC[i] >= 0) ? posC[i] : cN + posR[i];
        rec.mC = new double[cN];
        double[][] Pcc = new double[cN][cN];
        for (int i = 0; i < cN; i++) {
            rec.mC[i] = g.m[ci[i]];
            for (int j = 0; j < cN; j++) Pcc[i][j] = g.P[ci[i]][ci[j]];
        }
        rec.mR = new double[r];
        double[][] Prc = new double[r][cN];
        for (int i = 0; i < r; i++) {
            rec.mR[i] = g.m[ri[i]];
            for (int j = 0; j < cN; j++) Prc[i][j] = g.P[ri[i]][ci[j]];
        }
        rec.Kb = new double[r][cN];
        if (cN > 0) {
            double[][] l = cholesky(Pcc);
            // Kb is Prc·Pcc⁻¹, the regression of each rest slot on the carry. If Pcc cannot be
            // factorised, the regression is zero.
            for (int i = 0; i < r; i++) rec.Kb[i] = (l == null) ? new double[cN] : cholSolve(l, Prc[i]);
        }
        rec.S = new double[r][r];
        for (int i = 0; i < r; i++) for (int j = 0; j < r; j++) {
            double s = g.P[ri[i]][ri[j]];
            // S is the rest covariance given the carry: Prr − Kb·Pcr.
            for (int k = 0; k < cN; k++) s -= rec.Kb[i][k] * Prc[j][k];
            rec.S[i][j] = s;
        }
    }

    /**
     * Backward smoothing along one trajectory, from its last step to the
     * first, giving each linear node's smoothed mean and variance.
     */
    void smoothPath(Rec[] recs, State last, double[][] mean, double[][] var) {
        double[] ms = last.cm.clone();
        double[][] Ps = new double[ms.length][];
        for (int a = 0; a < ms.length; a++) Ps[a] = last.cP[a].clone();
        for (int t = L - 1; t >= 0; t--) {
            Rec r = recs[t];
            int cN = ms.length, rN = r.mR.length, D1 = cN + rN;
            double[] cm = new double[D1];
            double[][] cv = new double[D1][D1];
            System.arraycopy(ms, 0, cm, 0, cN);
            for (int a = 0; a < cN; a++) System.arraycopy(Ps[a], 0, cv[a], 0, cN);
            double[][] KP = new double[rN][cN];
            for (int a = 0; a < rN; a++) {
                double s = r.mR[a];
                for (int b = 0; b < cN; b++) {
                    // The smoothed rest mean is mR + Kb·(smoothed carry − filtered carry), and its
                    // covariance is S + Kb·Ps·Kbᵀ. This is the joint Gaussian over (carry, rest)
                    // at step t.
                    s += r.Kb[a][b] * (ms[b] - r.mC[b]);
                    double kp = 0;
                    for (int e = 0; e < cN; e++) kp += r.Kb[a][e] * Ps[e][b];
                    KP[a][b] = kp;
                }
                cm[cN + a] = s;
                for (int b = 0; b < cN; b++) { cv[cN + a][b] = KP[a][b]; cv[b][cN + a] = KP[a][b]; }
            }
            for (int a = 0; a < rN; a++) for (int b = 0; b < rN; b++) {
                double s = r.S[a][b];
                for (int e = 0; e < cN; e++) s += KP[a][e] * r.Kb[b][e];
                cv[cN + a][cN + b] = s;
            }
            for (int a = 0; a < cN; a++)
                if (r.carryNode[a] >= 0) { mean[r.carryNode[a]][t] = cm[a]; var[r.carryNode[a]][t] = Math.max(cv[a][a], 0); }
            for (int a = 0; a < rN; a++)
                if (r.restNode[a] >= 0) {
                    mean[r.restNode[a]][t] = cm[cN + a];
                    var[r.restNode[a]][t] = Math.max(cv[cN + a][cN + a], 0);
                }
            if (t == 0) break;
            // Next time round, the carry is the slots this step took from the step before, read
            // out of the joint at the positions oldPos gives.
            int c0 = r.oldPos.length;
            ms = new double[c0];
            Ps = new double[c0][c0];
            for (int a = 0; a < c0; a++) {
                ms[a] = cm[r.oldPos[a]];
                for (int b = 0; b < c0; b++) Ps[a][b] = cv[r.oldPos[a]][r.oldPos[b]];
            }
        }
    }

    // =====================================================================
    //  the run
    // =====================================================================

    /** What a run returns. */
    public static final class Result {
        public double logEvidence;
        // The cumulative log evidence after each step.
        public double[] stepLogEvidence;
        public int particles, trajectories;
        public List<String> sampled, exactGiven;
        // filtered and smoothed, per dynamic node
        public Map<String, double[]> mean = new LinkedHashMap<>(), sd = new LinkedHashMap<>();
        public Map<String, double[]> filteredMean = new LinkedHashMap<>(), filteredSd = new LinkedHashMap<>();
        /**
         * Where each observed value falls in the predictive distribution the
         * filter had before it, per step and node. Unobserved cells are NaN.
         */
        public double[][] pit;
        /** The smoothed quantiles of each node at each step. */
        public Map<String, double[][]> bands = new LinkedHashMap<>();
        public int[] distinctPaths;
        // How many times the particle filter resampled.
        public int resamples;
        // The smoothed mean and variance per node, step and trajectory.
        public double[][][] pathMean, pathVar;
        public Map<String, JSONArray[]> density = new LinkedHashMap<>();

        public JSONObject json(NonlinearDbn d) {
            JSONObject nodes = new JSONObject();
            for (int k = 0; k < d.n; k++) {
                String id = d.ids[k];
                JSONArray mu = new JSONArray(), s = new JSONArray(), b = new JSONArray(),
                        fm = new JSONArray(), fs = new JSONArray(), ob = new JSONArray();
                for (int t = 0; t < d.L; t++) {
                    if (mean.containsKey(id)) {
                        mu.put(mean.get(id)[t]);
                        s.put(sd.get(id)[t]);
                        b.put(new JSONArray(bands.get(id)[t]));
                    }
                    if (filteredMean.containsKey(id)) { fm.put(filteredMean.get(id)[t]); fs.put(filteredSd.get(id)[t]); }
                    ob.put(Double.isFinite(d.obs[t][k]) ? d.obs[t][k] : JSONObject.NULL);
                }
                JSONObject o = new JSONObject().put("observed", ob).put("sampled", !d.lin[k]);
                if (mu.length() > 0) o.put("mean", mu).put("sd", s).put("bands", b);
                if (density.containsKey(id)) {
                    JSONArray dn = new JSONArray();
                    for (JSONArray x : density.get(id)) dn.put(x == null ? JSONObject.NULL : x);
                    o.put("density", dn);
                }
                if (fm.length() > 0) o.put("filteredMean", fm).put("filteredSd", fs);
                if (pit != null) {
                    // A cell without a value is written as null.
                    JSONArray pa = new JSONArray();
                    boolean any = false;
                    for (int t = 0; t < pit.length; t++) {
                        // Rows of pit shorter than k read as NaN and are written as null.
                        double u = k < pit[t].length ? pit[t][k] : Double.NaN;
                        any |= Double.isFinite(u);
                        pa.put(Double.isFinite(u) ? u : JSONObject.NULL);
                    }
                    if (any) o.put("pit", pa);
                }
                nodes.put(id, o);
            }
            JSONObject out = new JSONObject().put("logEvidence", logEvidence)
                    .put("particles", particles).put("trajectories", trajectories)
                    .put("sampled", new JSONArray(sampled)).put("exactGiven", new JSONArray(exactGiven))
                    .put("quantiles", new JSONArray(DbnResults.Q))
                    .put("nodes", nodes);
            if (distinctPaths != null) out.put("distinctPaths", new JSONArray(distinctPaths));
            return out;
        }
    }

    public Result solve() { return solve(DEFAULT_PARTICLES, 1L); }

    public Result solve(int particles, long seed) {
        if (!parameters().isEmpty()) throw new IllegalStateException("The step has parameters ("
                    + String.join(", ", parameters()) + "): give their values, or learn them (DbnStatics).");
        return solve(particles, seed, new double[0], true, DEFAULT_TRAJECTORIES);
    }

    /** The PIT is opt-in: it costs a pass per particle every step. */
    private boolean recordPit;
    public void recordPit(boolean on) { this.recordPit = on; }

    /**
     * The predictive CDF at every observed cell of step t, before the cell's
     * value is conditioned on; NaN elsewhere.
     */
    double[] pitPass(int t, State p, double[] par, Random rng) {
        double[] out = new double[n];
        Arrays.fill(out, Double.NaN);
        if (t > 0 && p.ents == null) return out;
        int[] at = new int[nSlots];
        Gauss g = start(p, t, at);
        double[] v = base(t, p, par);
        for (int k : orderAt(t)) {
            Ex e = exAt(k, t);
            double y = obs[t][k];
            boolean seen = Double.isFinite(y);
            if (e.kind == DIST) {
                double[] pa = new double[e.args.length];
                for (int i = 0; i < pa.length; i++) pa[i] = e.args[i].eval(v);
                if (seen) { out[k] = DbnDistributions.cdf(e.dist, pa, y); v[curSlot(k)] = y; }
                else { double x = DbnDistributions.sample(e.dist, pa, rng); if (!Double.isFinite(x)) return out; v[curSlot(k)] = x; }
                continue;
            }
            double[] a = new double[g.d];
            double c = affine(e.mean, e.refs, v, at, a);
            double varE = (e.kind == DET) ? 0 : e.var.eval(v);
            if (!(varE >= 0) || Double.isNaN(c)) return out;
            if (seen) {
                double[] ms = g.predict(c, a, varE);
                // The predictive CDF under the graph; a prediction with no
                // spread gives 0, 1 or 0.5.
                out[k] = ms[1] > 0 ? DbnDistributions.cdf((y - ms[0]) / Math.sqrt(ms[1]))
                        : (y < ms[0] ? 0 : (y > ms[0] ? 1 : 0.5));
            }
            if (lin[k]) {
                int idx = g.append(c, a, varE);
                at[curSlot(k)] = idx;
                if (seen) g.observeVar(idx, y);
            } else {
                double x;
                if (seen) { x = y; g.observe(c, a, varE, x); }
                else if (e.kind == DET) x = c;
                else {
                    double[] ms = g.predict(c, a, varE);
                    x = ms[0] + Math.sqrt(ms[1]) * rng.nextGaussian();
                    g.observe(c, a, varE, x);
                }
                v[curSlot(k)] = x;
            }
        }
        return out;
    }

    public Result solve(int particles, long seed, double[] par, boolean smooth, int trajectories) {
        if (par.length != parameters().size())
            throw new IllegalArgumentException("Expected " + parameters().size() + " parameter values.");
        // A step with no sampled node is exactly linear-Gaussian: one particle
        // reproduces the factor graph.
        boolean sampling = !sampled().isEmpty();
        // With no sampled node, every particle would be identical, so one is run.
        int N = sampling ? Math.max(1, particles) : 1;
        Random master = new Random(seed);

        State[] cur = new State[N];
        for (int i = 0; i < N; i++) cur[i] = new State();
        double[] logW = new double[N]; // unnormalised log weights
        State[][] states = new State[L][];
        int[][] anc = new int[L][N];
        double[][] wAt = new double[L][];
        double[][][] fm = new double[L][N][], fv = new double[L][N][];
        double logZ = 0;
        int resamples = 0;
        Result res = new Result();
        res.particles = N;
        res.sampled = sampled();
        res.exactGiven = exactGiven();
        res.stepLogEvidence = new double[L];

        for (int t = 0; t < L; t++) {
            int[] par0 = new int[N];
            for (int i = 0; i < N; i++) par0[i] = i;
            double[] w = normalised(logW);
            // Resample only when the effective sample size drops below half the particles.
            // Afterwards the weights are reset to uniform, so w is renormalised from the reset log
            // weights.
            if (t > 0 && ess(w) < 0.5 * N) {
                par0 = systematic(w, master);
                Arrays.fill(logW, -Math.log(N));
                w = normalised(logW);
                resamples++;
            }
            anc[t] = par0;
            final int tt = t;
            final int[] pp = par0;
            final State[] from = cur;
            if (recordPit) {
                if (res.pit == null) {
                    res.pit = new double[L][n];
                    for (double[] row : res.pit) Arrays.fill(row, Double.NaN);
                }
                // The weights before this step's values are conditioned on.
                final double[] wPre = w;
                double[][] pc = new double[N][];
                long sp = master.nextLong();
                IntStream.range(0, N).parallel().forEach(i -> {
                    // Each particle gets its own generator, seeded from one master draw mixed with
                    // its index. The results therefore do not depend on how the parallel stream
                    // schedules the work.
                    pc[i] = pitPass(tt, from[pp[i]], par, new Random(sp ^ (-7046029254386353131L * (i + 1))));
                });
                for (int k = 0; k < n; k++) {
                    double s = 0, ws = 0;
                    for (int i = 0; i < N; i++)
                        if (Double.isFinite(pc[i][k])) { s += wPre[i] * pc[i][k]; ws += wPre[i]; }
                    res.pit[t][k] = ws > 0 ? s / ws : Double.NaN;
                }
            }

            State[] next = new State[N];
            double[] inc = new double[N];
            long sd = master.nextLong();
            IntStream.range(0, N).parallel().forEach(i -> {
                // This uses the same per-index seeding as the PIT pass, but from a fresh master
                // draw, so the two streams differ.
                Random r = new Random(sd ^ (-7046029254386353131L * (i + 1)));
                State o = new State();
                Rec rc = new Rec();
                inc[i] = step(tt, from[pp[i]], par, r, o, rc);
                next[i] = o;
                fm[tt][i] = rc.fm;
                fv[tt][i] = rc.fv;
            });
            double mx = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < N; i++) mx = Math.max(mx, inc[i]);
            // When every particle has zero likelihood, the run stops and reports an evidence of
            // minus infinity; the later steps are not filled in.
            if (mx == Double.NEGATIVE_INFINITY) { res.logEvidence = Double.NEGATIVE_INFINITY; return res; }
            double s = 0;
            // This step's evidence increment is log Σ w_i·exp(inc_i). It is computed after
            // subtracting the largest increment so the exponentials cannot overflow.
            for (int i = 0; i < N; i++) s += w[i] * Math.exp(inc[i] - mx);
            logZ += mx + Math.log(s);
            res.stepLogEvidence[t] = logZ;
            // The new unnormalised log weight is the old normalised weight times this step's
            // incremental likelihood.
            for (int i = 0; i < N; i++) logW[i] = Math.log(w[i]) + inc[i];
            wAt[t] = normalised(logW);
            cur = next;
            states[t] = next;
        }
        res.logEvidence = logZ;
        res.resamples = resamples;

        for (int k = 0; k < n; k++) {
            double[] m1 = new double[L], s1 = new double[L];
            for (int t = 0; t < L; t++) {
                double m = 0, m2 = 0;
                // Particles with zero weight, and any without a record, are skipped. The spread
                // adds each particle's filtered variance to the variance of the particle means.
                for (int i = 0; i < N; i++) if (fm[t][i] != null && wAt[t][i] != 0) {
                    m += wAt[t][i] * fm[t][i][k];
                    m2 += wAt[t][i] * (fv[t][i][k] + fm[t][i][k] * fm[t][i][k]);
                }
                m1[t] = m;
                s1[t] = Math.sqrt(Math.max(m2 - m * m, 0));
            }
            res.filteredMean.put(ids[k], m1);
            res.filteredSd.put(ids[k], s1);
        }
        if (!smooth) return res;
        int M = sampling ? Math.max(1, trajectories) : 1;
        res.trajectories = M;

        double[][][] pm = new double[n][L][M], pv = new double[n][L][M];
        int[][] chosen = new int[L][M];
        long bs = master.nextLong();
        IntStream.range(0, M).parallel().forEach(m -> {
            // Each trajectory's generator is seeded from its own master draw and index, with a
            // different multiplier from the particle streams.
            Random r = new Random(bs ^ (-4417276706812531889L * (m + 1)));
            double[][] path = new double[L][];
            // This is backward simulation. It picks a final particle by its weight, then steps
            // back one step at a time, reweighting every particle at the earlier step by how well
            // it explains the path already chosen.
            int i = pick(wAt[L - 1], r);
            chosen[L - 1][m] = i;
            path[L - 1] = states[L - 1][i].hist[0];
            double[] carry = drawNormal(states[L - 1][i].cm, states[L - 1][i].cP, r);
            double[] lw = new double[N], w1 = new double[N];
            for (int t = L - 2; t >= 0; t--) {
                double mx = Double.NEGATIVE_INFINITY;
                for (int j = 0; j < N; j++) {
                    if (wAt[t][j] == 0) { lw[j] = Double.NEGATIVE_INFINITY; continue; }
                    // The candidate's weight is its filter weight, times the likelihood of the
                    // next step's sampled values forced from it, times the density of the carried
                    // linear values drawn so far.
                    Pass ps = pass(t + 1, states[t][j], par, FORCED, path[t + 1], null);
                    lw[j] = (ps == null) ? Double.NEGATIVE_INFINITY
                            : Math.log(wAt[t][j]) + ps.ll + conditionCarry(ps, carry);
                    mx = Math.max(mx, lw[j]);
                }
                int j;
                if (mx == Double.NEGATIVE_INFINITY) {
                    // If no candidate can explain the path, follow the particle's own ancestor
                    // instead.
                    j = anc[t + 1][i];
                } else {
                    for (int q = 0; q < N; q++) w1[q] = Math.exp(lw[q] - mx);
                    j = pick(w1, r);
                }
                chosen[t][m] = j;
                path[t] = states[t][j].hist[0];
                Pass ps = pass(t + 1, states[t][j], par, FORCED, path[t + 1], null);
                // The next carry is drawn from the pass's joint Gaussian over the slots from the
                // step before, which is conditioned on the later values. If conditioning failed,
                // it is drawn from the chosen state's own carried marginal.
                carry = (ps != null && Double.isFinite(conditionCarry(ps, carry)))
                        ? drawOld(ps, r)
                        : drawNormal(states[t][j].cm, states[t][j].cP, r);
                i = j;
            }

            Rec[] recs = new Rec[L];
            State s2 = new State();
            for (int t = 0; t < L; t++) {
                State o = new State();
                recs[t] = new Rec();
                // Re-run the filter along the chosen sampled path with the values forced. This
                // records the per-step blocks that the linear smoother needs.
                exact(t, s2, par, FORCED, path[t], null, o, recs[t]);
                s2 = o;
            }
            double[][] mean = new double[n][L], var = new double[n][L];
            // When the forced re-run fails at some step, s2 keeps no carry and the smoothed means
            // and variances stay at zero.
            if (s2.ents != null) smoothPath(recs, s2, mean, var);
            for (int k = 0; k < n; k++) for (int t = 0; t < L; t++)
                if (lin[k]) { pm[k][t][m] = mean[k][t]; pv[k][t][m] = var[k][t]; }
                else { pm[k][t][m] = path[t][k]; pv[k][t][m] = 0; }
        });
        res.pathMean = pm;
        res.pathVar = pv;
        res.distinctPaths = new int[L];
        for (int t = 0; t < L; t++) {
            Set<Integer> dd = new HashSet<>();
            for (int m = 0; m < M; m++) dd.add(chosen[t][m]);
            res.distinctPaths[t] = dd.size();
        }
        summarise(res, pm, pv, null);
        return res;
    }

    /** The smoothed bands, densities, means and sds of each node, from the trajectories. */
    void summarise(Result res, double[][][] pm, double[][][] pv, double[] w) {
        int M = pm[0][0].length;
        final double[] ww;
        if (w == null) {
            ww = new double[M];
            Arrays.fill(ww, 1.0 / M);
        } else ww = w;
        double[][][] bandsAll = new double[n][L][];
        JSONArray[][] dens = new JSONArray[n][L];
        // Each (node,step) is independent of the others, so they run in parallel.
        IntStream.range(0, n * L).parallel().forEach(q -> {
            // q runs over n·L cells, with node q / L and step q % L.
            int k = q / L, t = q % L;
            // An observed cell's band is its value.
            bandsAll[k][t] = Double.isFinite(obs[t][k]) ? filled(obs[t][k])
                    : quantiles(ww, pm[k][t], pv[k][t]);
            if (!Double.isFinite(obs[t][k])) {
                double[] sd = new double[M];
                for (int i = 0; i < M; i++) sd[i] = Math.sqrt(Math.max(pv[k][t][i], 0));
                dens[k][t] = DbnResults.density(ww, pm[k][t], sd);
            }
        });
        for (int k = 0; k < n; k++) res.density.put(ids[k], dens[k]);
        for (int k = 0; k < n; k++) {
            double[] mu = new double[L], s = new double[L];
            for (int t = 0; t < L; t++) {
                double m = 0, m2 = 0;
                for (int i = 0; i < M; i++) {
                    m += ww[i] * pm[k][t][i];
                    m2 += ww[i] * (pv[k][t][i] + pm[k][t][i] * pm[k][t][i]);
                }
                mu[t] = m;
                s[t] = Math.sqrt(Math.max(m2 - m * m, 0));
            }
            res.mean.put(ids[k], mu);
            res.sd.put(ids[k], s);
            res.bands.put(ids[k], bandsAll[k]);
        }
    }

    /** An index drawn with probability proportional to its weight. */
    static int pick(double[] w, Random r) {
        double s = 0;
        for (double x : w) s += x;
        double u = r.nextDouble() * s, c = 0;
        for (int i = 0; i < w.length; i++) {
            c += w[i];
            if (u < c) return i;
        }
        // If rounding leaves u at or above the total, the last positive weight is taken. With all
        // weights zero, index 0 is returned.
        for (int i = w.length - 1; i >= 0; i--) if (w[i] > 0) return i;
        return 0;
    }

    static double[] filled(double v) {
        double[] o = new double[DbnResults.Q.length];
        Arrays.fill(o, v);
        return o;
    }

    /**
     * Weighted quantiles of a mixture of normals, one per trajectory (a point
     * where its variance is zero). When every component is a point they are
     * read off directly; otherwise they are found by bisection on the
     * mixture's CDF.
     */
    static double[] quantiles(double[] w, double[] m, double[] v) {
        Integer[] ix = new Integer[w.length];
        for (int i = 0; i < ix.length; i++) ix[i] = i;
        // Sorting by mean, then variance, puts identical components next to each other so they can
        // be merged in one pass.
        Arrays.sort(ix, (p, q) -> m[p] != m[q] ? Double.compare(m[p], m[q]) : Double.compare(v[p], v[q]));
        // Merge components with equal mean and sd.
        double[] cw = new double[w.length], cm = new double[w.length], cs = new double[w.length];
        int k = 0;
        boolean points = true;
        for (int i : ix) {
            // Zero-weight and non-finite components are dropped; if none is left, every quantile
            // is NaN.
            if (w[i] == 0 || !Double.isFinite(m[i])) continue;
            double s = Math.sqrt(Math.max(v[i], 0));
            if (k > 0 && cm[k - 1] == m[i] && cs[k - 1] == s) cw[k - 1] += w[i];
            else { cw[k] = w[i]; cm[k] = m[i]; cs[k] = s; if (s > 0) points = false; k++; }
        }
        double[] out = new double[DbnResults.Q.length];
        if (k == 0) { Arrays.fill(out, Double.NaN); return out; }
        double tot = 0;
        for (int i = 0; i < k; i++) tot += cw[i];
        if (points) {
            double c = 0;
            int j = 0;
            for (int q = 0; q < out.length; q++) {
                while (j < k - 1 && c + cw[j] / tot < DbnResults.Q[q]) c += cw[j++] / tot;
                out[q] = cm[j];
            }
            return out;
        }
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY, sMin = Double.POSITIVE_INFINITY;
        for (int i = 0; i < k; i++) {
            // The bracket reaches 8 sds past every component, so the mixture CDF at its ends is 0
            // and 1 to double precision.
            lo = Math.min(lo, cm[i] - 8 * cs[i] - 1e-12);
            hi = Math.max(hi, cm[i] + 8 * cs[i] + 1e-12);
            if (cs[i] > 0) sMin = Math.min(sMin, cs[i]);
        }
        // The tolerance scales with the narrowest non-point component. Bisection also stops after
        // 100 halvings.
        double tol = 1e-6 * sMin;
        for (int q = 0; q < out.length; q++) {
            double a = lo, b = hi;
            for (int it = 0; it < 100 && b - a > tol; it++) {
                double x = 0.5 * (a + b);
                double cdf = 0;
                for (int i = 0; i < k; i++)
                    cdf += cw[i] * (cs[i] > 0 ? Probability.normal((x - cm[i]) / cs[i]) : (x < cm[i] ? 0 : 1));
                if (cdf / tot < DbnResults.Q[q]) a = x;
                else b = x;
            }
            out[q] = 0.5 * (a + b);
        }
        return out;
    }

    static double[] normalised(double[] logW) {
        double mx = Double.NEGATIVE_INFINITY;
        for (double x : logW) mx = Math.max(mx, x);
        double[] w = new double[logW.length];
        double s = 0;
        for (int i = 0; i < w.length; i++) {
            // If every log weight is minus infinity, the weights become uniform rather than NaN.
            w[i] = (mx == Double.NEGATIVE_INFINITY) ? 1 : Math.exp(logW[i] - mx);
            s += w[i];
        }
        for (int i = 0; i < w.length; i++) w[i] /= s;
        return w;
    }

    static double ess(double[] w) {
        double s = 0;
        for (double x : w) s += x * x;
        return 1.0 / s;
    }

    static int[] systematic(double[] w, Random r) {
        int N = w.length;
        int[] out = new int[N];
        // Systematic resampling uses one uniform offset in [0, 1/N) and N evenly spaced points.
        // With weights {0.5, 0.25, 0.25} and u = 0.1, the points 0.1, 0.433 and 0.767 pick indices
        // 0, 0 and 2.
        double u = r.nextDouble() / N, c = w[0];
        int j = 0;
        for (int i = 0; i < N; i++) {
            double x = u + (double) i / N;
            while (x > c && j < N - 1) c += w[++j];
            out[i] = j;
        }
        return out;
    }

    // ---- small dense linear algebra -----------------------------------

    static double[][] cholesky(double[][] A) {
        int m = A.length;
        double tr = 0;
        for (int i = 0; i < m; i++) tr += Math.abs(A[i][i]);
        // Try the factorisation with no jitter first. Then add 1e-12 times the mean absolute
        // diagonal, growing it a hundredfold per try until it passes 1e-5 times the trace. If
        // every try finds a non-positive pivot, return null; callers then fall back or give up.
        for (double jit = 0; jit <= 1e-6 * (tr + 1e-300) * 10; jit = (jit == 0) ? 1e-12 * (tr / Math.max(m, 1) + 1e-300) : jit * 100) {
            double[][] l = new double[m][m];
            boolean ok = true;
            for (int i = 0; i < m && ok; i++) for (int j = 0; j <= i; j++) {
                double s = A[i][j] + (i == j ? jit : 0);
                for (int k = 0; k < j; k++) s -= l[i][k] * l[j][k];
                if (i == j) {
                    if (!(s > 0)) { ok = false; break; }
                    l[i][i] = Math.sqrt(s);
                } else l[i][j] = s / l[j][j];
            }
            if (ok) return l;
        }
        return null;
    }

    static double[] cholSolve(double[][] l, double[] b) {
        int m = b.length;
        double[] y = new double[m];
        for (int i = 0; i < m; i++) {
            double s = b[i];
            for (int k = 0; k < i; k++) s -= l[i][k] * y[k];
            y[i] = s / l[i][i];
        }
        double[] x = new double[m];
        for (int i = m - 1; i >= 0; i--) {
            double s = y[i];
            for (int k = i + 1; k < m; k++) s -= l[k][i] * x[k];
            x[i] = s / l[i][i];
        }
        return x;
    }
}

/*
 * Turns one step's JSON description into a linear-Gaussian state-space model, or rejects it with a
 * reason. compile runs build, which sorts the nodes into env by role and uses Parser to turn each
 * dynamic node's step expression and first-step expression into linear forms. In these forms the
 * key "1" is the constant and "name@lag" is a node. resolve then substitutes same-step parents,
 * and the transition, intercept, noise and start matrices are written out as bracketed text.
 * Coefficients are kept as text, so learned statics and inputs appear by name, while number-only
 * parts are folded by add, mul, div and fn. Any NotLinear thrown along the way ends the build.
 */
package uk.co.weltevik.minerva.model.dbn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Kalman compiler. A step whose dynamic nodes are linear-Gaussian in each other over one step
 * back (Normal with a linear mean and a variance that reads no node, or Arithmetic of a linear
 * form) is written as a state-space model: the state is the dynamic nodes at the step, its
 * transition, intercept and noise follow from the expressions (each node's same-step parents
 * substituted in), the first-step expressions give its start, and the nodes with a table column
 * are observed without noise. Class A when the matrices hold numbers only; A' when they read
 * learned statics (their priors travel in the series spec); otherwise E, with the reason.
 */
public final class DbnCompiler {

    private DbnCompiler() {
    }

    /** A compiled step: its class, the series spec, and the matrices that read every node off the state. */
    public static final class Compiled {
        /**
         * Stays "E" unless build completes; in that case reason is set, and seriesSpec and
         * nodeMatrices stay null.
         */
        public String stepClass = "E";
        public String reason;
        public JSONObject seriesSpec;
        public String nodeMatrices;
        /**
         * Dynamic node ids in the order of the step's nodes array; this order indexes the rows and
         * columns of every matrix. After a failure, these lists may be partly filled, because
         * build adds to them before it throws.
         */
        public final List<String> nodes = new ArrayList<>();
        public final List<String> observed = new ArrayList<>();
        /**
         * Ids of fixed nodes whose expression does not fold to a number; any entry here makes the
         * class A'.
         */
        public final List<String> statics = new ArrayList<>();
        public final Set<String> states = new HashSet<>();
    }

    /** A step outside the compiler's form; the message is the reason. */
    private static final class NotLinear extends RuntimeException {
        NotLinear(String m) {
            super(m);
        }
    }

    /** The value of an expression that reads nothing (a number, or Arithmetic of one), or null. */
    public static Double constantOf(String e) {
        // The expression is parsed with an empty environment, so reading any node throws and gives
        // null; t or dt leave a non-numeric coefficient, which also gives null. Example:
        // "Arithmetic(2*3+1)" unwraps to "2*3+1", parses to {1: "7"} and returns 7.0. "Normal(0,
        // 1)" is not unwrapped, and Normal is not one of the functions Parser takes, so it gives
        // null.
        try {
            String s = e == null ? "" : e.trim();
            if (s.isEmpty()) return null;
            String[] h = head(s);
            if (h != null && "Arithmetic".equals(h[0])) s = h[1];
            Map<String, String> c = new Parser(s, new LinkedHashMap<>()).all();
            // A missing constant reads as 0; a size above 1 means the form reads a node.
            String v = c.getOrDefault("1", "0");
            return c.size() <= 1 && num(v) ? Double.parseDouble(v) : null;
        } catch (RuntimeException x) {
            return null;
        }
    }

    /** {mean, variance} of a Normal with constant parameters, or null. */
    public static double[] normalOf(String e) {
        String[] h = e == null ? null : head(e.trim());
        if (h == null || !"Normal".equals(h[0])) return null;
        List<String> a = args(h[1]);
        // Needs exactly two arguments, both constant by constantOf; "Normal(1, 0.5)" gives {1.0,
        // 0.5}.
        Double m = a.size() == 2 ? constantOf(a.get(0)) : null, v = a.size() == 2 ? constantOf(a.get(1)) : null;
        return m == null || v == null ? null : new double[]{m, v};
    }

    public static Compiled compile(JSONObject step) {
        Compiled c = new Compiled();
        try {
            build(step, c);
            // A' when at least one learned static was found, else A.
            c.stepClass = c.statics.isEmpty() ? "A" : "A'";
        } catch (NotLinear e) {
            c.stepClass = "E";
            c.reason = e.getMessage();
        }
        return c;
    }

    private static void build(JSONObject step, Compiled c) {
        JSONArray ns = step.getJSONArray("nodes");
        Map<String, String> env = new LinkedHashMap<>();   // name -> "@" (dynamic), its value text, or itself
        List<JSONObject> dyn = new ArrayList<>();
        List<String> inputs = new ArrayList<>();
        JSONObject priors = new JSONObject();
        for (int i = 0; i < ns.length(); i++) {
            JSONObject o = ns.getJSONObject(i);
            // The role defaults to dynamic, and an absent expression reads as empty text.
            String id = o.getString("id"), role = o.optString("role", "dynamic"), e = o.optString("expression", "").trim();
            if ("dynamic".equals(role)) {
                if (o.has("states") || o.has("partitions"))
                    throw new NotLinear("Node " + id + " is " + (o.has("states") ? "discrete" : "partitioned")
                            + ": the Kalman compiler takes continuous linear-Gaussian nodes.");
                dyn.add(o);
                // The "@" marker makes Parser turn this name into a same-step term "id@0".
                env.put(id, "@");
            } else if ("input".equals(role)) {
                inputs.add(id);
                // Inputs, like learned statics below, map to their own name, so they enter forms
                // as symbolic coefficient text and appear by name in the matrices.
                env.put(id, id);
            } else {
                // A fixed node that folds to a number is substituted as that number's text;
                // otherwise it is learned, and its expression is kept as its prior.
                Double v = constantOf(e);
                if (v != null) {
                    env.put(id, txt(v));
                } else if (o.has("states")) {
                    throw new NotLinear("Node " + id + " is a discrete value fixed for the run.");
                } else {
                    c.statics.add(id);
                    priors.put(id, e);
                    env.put(id, id);
                }
            }
        }
        if (dyn.isEmpty()) throw new NotLinear("The step has no dynamic node.");
        int n = dyn.size();
        List<Map<String, String>> mean = new ArrayList<>(), mean0 = new ArrayList<>();
        List<String> var = new ArrayList<>(), var0 = new ArrayList<>();
        for (JSONObject o : dyn) {
            String id = o.getString("id");
            c.nodes.add(id);
            c.states.add(id);
            // form appends to mean and var, so the last entry belongs to this node; the lag check
            // reads the form before same-step parents are substituted.
            form(id, o.optString("expression", ""), env, mean, var);
            String e0 = o.optString("initial", "").trim();
            boolean lagged = lag(mean.get(mean.size() - 1)) > 0;
            // Previous(x) gives key x@1 and is accepted; Previous(x, 2) gives x@2 and is refused
            // here.
            if (lag(mean.get(mean.size() - 1)) > 1)
                throw new NotLinear("Node " + id + " reads more than one step back: the Kalman compiler takes one-step relations.");
            if (lagged && e0.isEmpty())
                throw new NotLinear("Node " + id + " reads Previous(..) and has no first-step expression.");
            // Without an initial expression, the step expression is the start, and that is allowed
            // only when it reads no earlier step.
            form(id, e0.isEmpty() ? o.optString("expression", "") : e0, env, mean0, var0);
            if (lag(mean0.get(mean0.size() - 1)) > 0)
                throw new NotLinear("Node " + id + ": a first-step expression has no step before it to read.");
        }
        // After resolve, every node key left in a form is at lag 1, and each noise is an explicit
        // "e:<id>" key.
        List<Map<String, String>> r = resolve(c.nodes, mean, var), r0 = resolve(c.nodes, mean0, var0);
        String[][] tm = new String[n][n], q = new String[n][n], p0 = new String[n][n];
        String[] cv = new String[n], a0 = new String[n];
        for (int k = 0; k < n; k++) {
            cv[k] = r.get(k).getOrDefault("1", "0");
            a0[k] = r0.get(k).getOrDefault("1", "0");
            for (int j = 0; j < n; j++) {
                // Example: x = Normal(Previous(x), 1) and y = Normal(2*x, 3) resolve to x {x@1: 1,
                // e:x: 1} and y {x@1: 2, e:x: 2, e:y: 1}. This gives T = [[1, 0], [2, 0]] and Q =
                // [[1, 2], [2, 7]], where 7 = 2*2*1 + 1*1*3.
                tm[k][j] = r.get(k).getOrDefault(c.nodes.get(j) + "@1", "0");
                q[k][j] = noise(r.get(k), r.get(j), c.nodes, var);
                // P0 is built the same way from the first-step forms and their variances.
                p0[k][j] = noise(r0.get(k), r0.get(j), c.nodes, var0);
            }
        }
        JSONObject table = step.optJSONObject("table");
        JSONArray cols = table == null ? new JSONArray() : table.optJSONArray("columns");
        JSONArray rows = table == null ? new JSONArray() : table.optJSONArray("rows");
        // optJSONArray gives null for a missing or non-array entry, so both fall back to empty
        // arrays.
        if (cols == null) cols = new JSONArray();
        if (rows == null) rows = new JSONArray();
        List<String> colNames = new ArrayList<>();
        for (int i = 0; i < cols.length(); i++) colNames.add(cols.getString(i));
        // observed follows the order of the nodes, not the order of the columns.
        for (String id : c.nodes) if (colNames.contains(id)) c.observed.add(id);
        // With no matching column, the first dynamic node is observed anyway, so Z has at least
        // one row.
        if (c.observed.isEmpty()) c.observed.add(c.nodes.get(0));
        int p = c.observed.size();
        String[][] z = new String[p][n], zn = new String[n][n];
        // Row i of z has a single 1, at the state column of the i-th observed node.
        for (int i = 0; i < p; i++) for (int j = 0; j < n; j++) z[i][j] = c.observed.get(i).equals(c.nodes.get(j)) ? "1" : "0";
        for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) zn[i][j] = i == j ? "1" : "0";
        String common = "T = " + mat(tm) + "; c = " + vec(cv) + "; Q = " + mat(q) + "; a0 = " + vec(a0) + "; P0 = " + mat(p0)
                + (inputs.isEmpty() ? "" : "; inputs = " + String.join(", ", inputs));
        // nodeMatrices uses an identity Z and a zero H, so every node is read straight off the
        // state; the series spec below uses the observation Z instead.
        c.nodeMatrices = common + "; Z = " + mat(zn) + "; H = " + mat(zeros(n));
        // A negative horizon counts as 0. Example: 10 rows with horizon 3 give L = 13, and times
        // 10 to 12 carry null observations.
        int T = rows.length(), L = T + Math.max(0, step.optInt("horizon", 0));
        JSONArray series = new JSONArray();
        for (int t = 0; t < L; t++) {
            JSONArray y = new JSONArray();
            for (String id : c.observed) {
                int ci = colNames.indexOf(id);
                double v = t < T && ci >= 0 ? NonlinearDbn.cell(rows.getJSONArray(t).opt(ci)) : Double.NaN;
                // Non-finite values become JSON null; this includes the NaN used past the table or
                // for an observed node without a column.
                y.put(Double.isFinite(v) ? (Object) v : JSONObject.NULL);
            }
            // A single observed node gives a scalar y; otherwise y is an array in observed order.
            series.put(new JSONObject().put("y", p == 1 ? y.get(0) : y));
        }
        JSONObject in = new JSONObject(), fut = step.optJSONObject("futureInputs");
        for (String nm : inputs) {
            JSONArray v = new JSONArray();
            int ci = colNames.indexOf(nm);
            for (int t = 0; t < L; t++) {
                // Within the table, an input is read from its column; after the table, from
                // futureInputs[name][t - T], where optDouble gives NaN for a missing entry.
                double x = t < T ? (ci < 0 ? Double.NaN : NonlinearDbn.cell(rows.getJSONArray(t).opt(ci)))
                        : (fut == null || fut.optJSONArray(nm) == null ? Double.NaN : fut.getJSONArray(nm).optDouble(t - T));
                v.put(Double.isFinite(x) ? (Object) x : JSONObject.NULL);
            }
            in.put(nm, v);
        }
        // The spec's horizon is 0, since the forecast times are already rows with null y; priors
        // maps each learned static to its expression.
        c.seriesSpec = new JSONObject().put("model", "statespace").put("start", 0).put("horizon", 0)
                .put("matrices", common + "; Z = " + mat(z) + "; H = " + mat(zeros(p)))
                .put("series", series).put("inputs", in).put("priors", priors);
    }

    /** Reads one node's expression into its mean (a linear form) and its noise variance. */
    private static void form(String id, String e, Map<String, String> env, List<Map<String, String>> mean, List<String> var) {
        String s = e.trim();
        String[] h = head(s);
        String v = "0";
        // For Arithmetic, the inside is the mean and the variance stays "0", so resolve gives the
        // node no noise key.
        if (h != null && "Arithmetic".equals(h[0])) {
            s = h[1];
        } else if (h != null && "Normal".equals(h[0]) && args(h[1]).size() == 2) {
            s = args(h[1]).get(0);
            // The variance may be symbolic but must be constant: Normal(x, s) with a learned s
            // gives variance "s", while reading a dynamic node or a Previous term is refused.
            Map<String, String> vf = new Parser(args(h[1]).get(1), env).all();
            if (vf.size() > 1 || vf.size() == 1 && !vf.containsKey("1"))
                throw new NotLinear("Node " + id + ": its variance reads a node, so it is not linear-Gaussian.");
            v = vf.getOrDefault("1", "0");
        } else if (h != null && DbnDistributions.ARITY.containsKey(h[0])) {
            throw new NotLinear("Node " + id + " is a " + h[0] + " node: the Kalman compiler takes Normal and Arithmetic nodes.");
        }
        try {
            mean.add(new Parser(s, env).all());
        } catch (NotLinear x) {
            // Parser errors are rethrown with the node id in front.
            throw new NotLinear("Node " + id + ": " + x.getMessage());
        }
        var.add(v);
    }

    private static int lag(Map<String, String> f) {
        int l = 0;
        // Keeps the largest l over keys "x@l"; it is 0 when the form reads only same-step nodes or
        // constants, and keys without '@', such as "1", are skipped.
        for (String k : f.keySet()) if (k.contains("@")) l = Math.max(l, Integer.parseInt(k.substring(k.indexOf('@') + 1)));
        return l;
    }

    /** Each node's form with its same-step parents substituted, plus its own noise "e:<id>". */
    private static List<Map<String, String>> resolve(List<String> ids, List<Map<String, String>> forms, List<String> var) {
        List<Map<String, String>> out = new ArrayList<>();
        // Filling out with nulls first lets the recursive resolve use it as a memo of finished
        // nodes.
        for (int k = 0; k < ids.size(); k++) out.add(null);
        // Each top-level call starts with its own open set for cycle detection.
        for (int k = 0; k < ids.size(); k++) resolve(k, ids, forms, var, out, new HashSet<>());
        return out;
    }

    private static Map<String, String> resolve(int k, List<String> ids, List<Map<String, String>> forms, List<String> var,
            List<Map<String, String>> out, Set<Integer> open) {
        if (out.get(k) != null) return out.get(k);
        // Re-entering a node that is still open means its same-step parents lead back to it, as
        // with x = y and y = x.
        if (!open.add(k)) throw new NotLinear("The step has a cycle within it at " + ids.get(k) + ".");
        Map<String, String> r = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : forms.get(k).entrySet()) {
            if (e.getKey().endsWith("@0")) {
                // The parent's id is the key without its "@0"; each term of the parent's resolved
                // form is scaled by this node's coefficient on the parent, so intercepts and
                // noises pass down chains of parents.
                Map<String, String> d = resolve(ids.indexOf(e.getKey().substring(0, e.getKey().length() - 2)), ids, forms, var, out, open);
                for (Map.Entry<String, String> x : d.entrySet()) r.merge(x.getKey(), mul(e.getValue(), x.getValue()), DbnCompiler::add);
            } else {
                r.merge(e.getKey(), e.getValue(), DbnCompiler::add);
            }
        }
        // Only a node with a variance other than "0" gets its own noise key, with coefficient 1.
        if (!"0".equals(var.get(k))) r.put("e:" + ids.get(k), "1");
        out.set(k, r);
        return r;
    }

    /** The covariance of two resolved nodes: the sum over the noises both load on. */
    private static String noise(Map<String, String> a, Map<String, String> b, List<String> ids, List<String> var) {
        String s = "0";
        for (int m = 0; m < ids.size(); m++) {
            String x = a.get("e:" + ids.get(m)), y = b.get("e:" + ids.get(m));
            // Adds coefficient in a times coefficient in b times that noise's variance. In the
            // example above, q[0][1] finds e:x in both forms (1 and 2), while e:y appears only in
            // y, giving 2.
            if (x != null && y != null) s = add(s, mul(mul(x, y), var.get(m)));
        }
        return s;
    }

    // ---- the linear reading of an expression -------------------------------

    /** An expression as a linear form: "1" the constant, "x@l" node x l steps back; each with its coefficient's text. */
    private static final class Parser {
        final String s;
        final Map<String, String> env;
        /**
         * Read position in s; each method advances it past what it consumed.
         */
        int i;

        Parser(String s, Map<String, String> env) {
            this.s = s;
            this.env = env;
        }

        Map<String, String> all() {
            Map<String, String> f = expr();
            ws();
            // Unread text such as the "y" of "x y" is refused.
            if (i < s.length()) throw new NotLinear("cannot read \"" + s.substring(i) + "\".");
            return f;
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        boolean eat(char ch) {
            ws();
            if (i < s.length() && s.charAt(i) == ch) {
                i++;
                return true;
            }
            return false;
        }

        Map<String, String> expr() {
            // Each term is added; subtraction adds the term scaled by "-1".
            Map<String, String> a = term();
            while (true) {
                if (eat('+')) a = plus(a, term());
                else if (eat('-')) a = plus(a, scale(term(), "-1"));
                else return a;
            }
        }

        Map<String, String> term() {
            Map<String, String> a = unary();
            while (true) {
                if (eat('*')) {
                    Map<String, String> b = unary();
                    // A product is linear when either factor is constant, and that constant may be
                    // symbolic: a*x with a learned a gives {x@0: "a"}.
                    if (constant(b)) a = scale(a, b.getOrDefault("1", "0"));
                    else if (constant(a)) a = scale(b, a.getOrDefault("1", "0"));
                    else throw new NotLinear("a product of two nodes is not linear.");
                } else if (eat('/')) {
                    Map<String, String> b = unary();
                    if (!constant(b)) throw new NotLinear("a division by a node is not linear.");
                    Map<String, String> o = new LinkedHashMap<>();
                    // Every coefficient, the constant included, is divided by the constant b.
                    for (Map.Entry<String, String> e : a.entrySet()) o.put(e.getKey(), div(e.getValue(), b.getOrDefault("1", "0")));
                    a = o;
                } else {
                    return a;
                }
            }
        }

        Map<String, String> unary() {
            // Signs are read before powers, so -2^2 reads -(2^2) = -4; the exponent is read by
            // unary again, so 2^3^2 reads 2^(3^2) = 512.
            if (eat('-')) return scale(unary(), "-1");
            if (eat('+')) return unary();
            Map<String, String> b = primary();
            if (eat('^')) {
                Map<String, String> e = unary();
                if (!constant(b) || !constant(e)) throw new NotLinear("a power of a node is not linear.");
                return cons(fn("pow", b.getOrDefault("1", "0"), e.getOrDefault("1", "0")));
            }
            return b;
        }

        Map<String, String> primary() {
            ws();
            if (eat('(')) {
                Map<String, String> e = expr();
                if (!eat(')')) throw new NotLinear("')' expected.");
                return e;
            }
            int st = i;
            // Digits and dots, then an optional exponent; txt writes the number back, so "2.0"
            // becomes "2".
            if (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                    i++;
                    if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
                    while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
                }
                return cons(txt(Double.parseDouble(s.substring(st, i))));
            }
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
            String name = s.substring(st, i);
            if (name.isEmpty()) throw new NotLinear("an expression expected at \"" + s.substring(st) + "\".");
            if (eat('(')) {
                // Scans from just past '(' to its matching ')', counting depth; close ends one
                // past that ')'.
                int close = i, depth = 1;
                while (close < s.length() && depth > 0) {
                    char ch = s.charAt(close++);
                    depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
                }
                List<String> a = args(s.substring(i, close - 1));
                i = close;
                if ("Previous".equals(name)) {
                    String x = a.get(0).trim();
                    if (!"@".equals(env.get(x))) throw new NotLinear("Previous(" + x + ") reads no dynamic node.");
                    Map<String, String> f = new LinkedHashMap<>();
                    // The name must be a dynamic node; Previous(x) gives key x@1, and Previous(x,
                    // n) gives x@n.
                    f.put(x + "@" + (a.size() > 1 ? Integer.parseInt(a.get(1).trim()) : 1), "1");
                    return f;
                }
                String[] v = new String[a.size()];
                for (int k = 0; k < v.length; k++) {
                    // Each argument is parsed as its own expression and must be constant.
                    Map<String, String> f = new Parser(a.get(k), env).all();
                    if (!constant(f)) throw new NotLinear(name + "(..) of a node is not linear.");
                    v[k] = f.getOrDefault("1", "0");
                }
                // Only these names are taken; fn evaluates them when all arguments are numbers.
                if (!name.matches("exp|sqrt|abs|pow|min|max")) throw new NotLinear(name + "(..) is not taken by the Kalman compiler.");
                return cons(fn(name, v));
            }
            // t and dt stay as their own names in a constant term; any other name must be in env.
            String k = "t".equals(name) || "dt".equals(name) ? name : env.get(name);
            if (k == null) throw new NotLinear("it reads " + name + ", which is not a node of the step.");
            Map<String, String> f = new LinkedHashMap<>();
            // A dynamic name gives a same-step term for resolve to substitute; any other name
            // gives a constant holding env's text.
            if ("@".equals(k)) f.put(name + "@0", "1");
            else f.put("1", k);
            return f;
        }
    }

    private static boolean constant(Map<String, String> f) {
        // Empty, or holding only the constant key.
        return f.isEmpty() || f.size() == 1 && f.containsKey("1");
    }

    private static Map<String, String> cons(String v) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("1", v);
        return f;
    }

    private static Map<String, String> plus(Map<String, String> a, Map<String, String> b) {
        // Keys of a keep their order, keys found only in b follow, and shared keys add their
        // coefficients.
        Map<String, String> o = new LinkedHashMap<>(a);
        for (Map.Entry<String, String> e : b.entrySet()) o.merge(e.getKey(), e.getValue(), DbnCompiler::add);
        return o;
    }

    private static Map<String, String> scale(Map<String, String> a, String k) {
        Map<String, String> o = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : a.entrySet()) o.put(e.getKey(), mul(e.getValue(), k));
        return o;
    }

    // ---- coefficient text: folded where both sides are numbers --------------

    private static boolean num(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String txt(double v) {
        // Whole values below 1e15 print without a decimal point, so 2.0 gives "2"; add, mul and
        // div rely on this when they test for "0" and "1".
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
    }

    private static String add(String a, String b) {
        if (num(a) && num(b)) return txt(Double.parseDouble(a) + Double.parseDouble(b));
        // Symbolic sides join as "a + b", and a "0" side is dropped.
        return "0".equals(a) ? b : "0".equals(b) ? a : a + " + " + b;
    }

    private static String mul(String a, String b) {
        if (num(a) && num(b)) return txt(Double.parseDouble(a) * Double.parseDouble(b));
        if ("0".equals(a) || "0".equals(b)) return "0";
        // mul("2", "s") gives "(2) * (s)", and mul("0", "s") gives "0".
        return "1".equals(a) ? b : "1".equals(b) ? a : "(" + a + ") * (" + b + ")";
    }

    private static String div(String a, String b) {
        if (num(a) && num(b)) return txt(Double.parseDouble(a) / Double.parseDouble(b));
        // Division by "1" keeps a; otherwise both sides are wrapped in parentheses.
        return "1".equals(b) ? a : "(" + a + ") / (" + b + ")";
    }

    private static String fn(String name, String... a) {
        boolean nums = true;
        // Evaluates only when every argument is numeric; otherwise it keeps the call as text, such
        // as "exp(s)". Any name not listed in the switch evaluates as pow.
        for (String x : a) nums &= num(x);
        if (!nums) return name + "(" + String.join(", ", a) + ")";
        double x = Double.parseDouble(a[0]), y = a.length > 1 ? Double.parseDouble(a[1]) : 0;
        switch (name) {
            case "exp": return txt(Math.exp(x));
            case "sqrt": return txt(Math.sqrt(x));
            case "abs": return txt(Math.abs(x));
            case "min": return txt(Math.min(x, y));
            case "max": return txt(Math.max(x, y));
            default: return txt(Math.pow(x, y));
        }
    }

    // ---- text --------------------------------------------------------------

    /** {name, inside} when the whole text is one call name(inside), else null. */
    private static String[] head(String s) {
        // "Normal(a, b)" gives {"Normal", "a, b"}; "f(x) + g(y)" ends with ')', but its first call
        // closes early, so the result is null.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^([A-Za-z_][A-Za-z0-9_]*)\\s*\\(").matcher(s);
        if (!m.find() || !s.endsWith(")")) return null;
        int depth = 0;
        // Starts at the call's opening parenthesis and fails if depth returns to 0 before the last
        // character.
        for (int k = m.end() - 1; k < s.length(); k++) {
            depth += s.charAt(k) == '(' ? 1 : s.charAt(k) == ')' ? -1 : 0;
            if (depth == 0 && k < s.length() - 1) return null;
        }
        return new String[]{m.group(1), s.substring(m.end(), s.length() - 1)};
    }

    /** The arguments of a call, split at the top-level commas. */
    private static List<String> args(String s) {
        // Depth tracking keeps commas inside nested calls: "pow(a, b), c" gives "pow(a, b)" and "
        // c". Pieces are not trimmed, and empty text yields one empty argument.
        List<String> out = new ArrayList<>();
        int depth = 0, from = 0;
        for (int k = 0; k < s.length(); k++) {
            char ch = s.charAt(k);
            if (ch == '(') depth++;
            else if (ch == ')') depth--;
            else if (ch == ',' && depth == 0) {
                out.add(s.substring(from, k));
                from = k + 1;
            }
        }
        out.add(s.substring(from));
        return out;
    }

    private static String mat(String[][] m) {
        StringBuilder b = new StringBuilder("[");
        // Rows are joined as "[[a, b], [c, d]]".
        for (int r = 0; r < m.length; r++) b.append(r == 0 ? "" : ", ").append(vec(m[r]));
        return b.append("]").toString();
    }

    private static String vec(String[] v) {
        return "[" + String.join(", ", v) + "]";
    }

    private static String[][] zeros(int n) {
        // An n-by-n matrix of "0", used for the zero noise matrix H.
        String[][] z = new String[n][n];
        for (String[] r : z) java.util.Arrays.fill(r, "0");
        return z;
    }
}

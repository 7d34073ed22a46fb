package uk.co.weltevik.minerva.model.constructs;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The plate builder behind the constructs.
 *
 * <p>A construct is first written as a parameterised tree {@code {nodes, plates}}. Each node is
 * {@code {kind: "node", key, name, nodeType, role, expression | expressions + partitionOn |
 * states + probabilities, parents?, constants?, observe?, output?, simulated?}}; a node without
 * {@code parents} takes as parents the nodes its expressions name. A plate
 * {@code {table | members | count, nodes, plates}} repeats its nodes once per row of a data table,
 * each key suffixed with the row's label; {@code observe: {column}} reads the row.</p>
 *
 * <p>{@link #build} turns the tree into a BN JSON document {@code {id, name, nodes, links,
 * observations}} (nodes {@code {id, name, role, configuration: {type, simulated, output, states,
 * variables, table: {type, expressions | probabilities | partitions}}}}). The named conjugate
 * constructs (Beta-Binomial, Normal, event rate, lifetime, Dirichlet-multinomial and the GLM) are
 * built here as such trees.</p>
 */
public final class PlateConstructBuilder {

    private PlateConstructBuilder() {
    }

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    // ---- the tree --------------------------------------------------------

    /** The BN JSON document of a tree; {@code tables} names the plates' data tables. */
    public static JSONObject build(JSONObject tree, JSONObject tables, String groupLabel) {
        List<JSONObject> specs = new ArrayList<>();
        expand(tree, tables == null ? new JSONObject() : tables, new HashMap<>(), null, specs);
        // All keys are gathered before any links are made, so a node may name a parent that comes
        // later in the list.
        Set<String> keys = new LinkedHashSet<>();
        for (JSONObject n : specs) keys.add(n.getString("key"));
        JSONArray nodes = new JSONArray(), links = new JSONArray(), obs = new JSONArray();
        for (JSONObject n : specs) {
            String id = n.getString("key");
            String type = n.optString("nodeType", "ContinuousInterval");
            JSONObject cfg = new JSONObject().put("type", type);
            boolean numeric = "ContinuousInterval".equals(type) || "IntegerInterval".equals(type);
            if (n.optBoolean("simulated", numeric)) cfg.put("simulated", true);
            if (n.optBoolean("output", false)) cfg.put("output", true);
            if (n.has("states")) cfg.put("states", n.get("states"));
            JSONArray consts = n.optJSONArray("constants");
            if (consts != null && consts.length() > 0) cfg.put("variables", consts);
            JSONArray ex = n.optJSONArray("expressions");
            String expr = n.optString("expression", "").trim();
            JSONObject table = new JSONObject();
            // Partitioned needs both partitionOn and expressions. A single expression wins over a
            // list, and a node with neither becomes a Manual table.
            if (n.has("partitionOn") && ex != null) {
                table.put("type", "Partitioned").put("partitions", n.get("partitionOn")).put("expressions", ex);
            } else if (!expr.isEmpty()) {
                table.put("type", "Expression").put("expressions", new JSONArray().put(expr));
            } else if (ex != null && ex.length() > 0) {
                table.put("type", "Expression").put("expressions", ex);
            } else {
                table.put("type", "Manual").put("probabilities", manual(n));
            }
            cfg.put("table", table);
            JSONObject node = new JSONObject().put("id", id).put("name", n.optString("name", id));
            for (String k : new String[]{"description", "role", "working"}) {
                if (n.has(k)) node.put(k, n.get(k));
            }
            nodes.put(node.put("configuration", cfg));
            for (String p : parents(n, keys)) links.put(new JSONObject().put("parent", p).put("child", id));
            JSONObject o = n.optJSONObject("observe");
            if (o != null) obs.put(new JSONObject().put("node", id).put("entries", new JSONArray().put(entry(o))));
        }
        return new JSONObject().put("id", tokenName(groupLabel == null ? "Construct" : groupLabel))
                .put("name", groupLabel).put("nodes", nodes).put("links", links).put("observations", obs);
    }

    /** A network of plain nodes that runs on the particle engine (series and block likelihoods). */
    public static JSONObject buildTimeSeriesNodes(JSONArray nodes, String title) {
        return build(new JSONObject().put("nodes", nodes).put("plates", new JSONArray()), new JSONObject(), title)
                .put("settings", new JSONObject().put("engine", "particle"));
    }

    /** Flattens the tree's nodes and plates, renaming plate-local keys per row. */
    private static void expand(JSONObject tree, JSONObject tables, Map<String, String> rename,
            JSONObject row, List<JSONObject> out) {
        JSONArray ns = tree.optJSONArray("nodes");
        for (int i = 0; ns != null && i < ns.length(); i++) {
            // Each node is copied through its JSON text, so per-row renames and observations never
            // touch the tree that is shared across rows.
            JSONObject n = new JSONObject(ns.getJSONObject(i).toString());
            if (!"node".equals(n.optString("kind", "node"))) continue;
            n.put("key", rename.getOrDefault(n.getString("key"), n.getString("key")));
            if (n.has("expression")) n.put("expression", renamed(n.getString("expression"), rename));
            for (String k : new String[]{"expressions", "parents", "partitionOn"}) {
                JSONArray a = n.optJSONArray(k);
                for (int j = 0; a != null && j < a.length(); j++) a.put(j, renamed(a.getString(j), rename));
            }
            JSONObject o = n.optJSONObject("observe");
            // A missing or null cell drops the observation. Outside a plate (row null), a column
            // observation is left as is.
            if (o != null && o.has("column") && row != null) {
                Object v = row.opt(o.getString("column"));
                if (v == null || JSONObject.NULL.equals(v)) n.remove("observe");
                else n.put("observe", new JSONObject().put("value", v));
            }
            JSONArray cs = n.optJSONArray("constants");
            for (int j = 0; cs != null && row != null && j < cs.length(); j++) {
                JSONObject c = cs.getJSONObject(j);
                if (c.has("column")) {
                    double v = asDouble(row.opt(c.getString("column")));
                    // A constant's column that is not numeric gives a null value.
                    c.put("value", Double.isFinite(v) ? (Object) v : JSONObject.NULL).remove("column");
                }
            }
            out.add(n);
        }
        JSONArray plates = tree.optJSONArray("plates");
        for (int i = 0; plates != null && i < plates.length(); i++) {
            JSONObject p = plates.getJSONObject(i);
            List<String> local = new ArrayList<>();
            // Nested plates' keys are local too, so an inner key takes every enclosing label. For
            // example, z in outer row A and inner row 1 becomes z_A_1.
            localKeys(p, local);
            List<JSONObject> rows = plateRows(p, tables);
            for (int r = 0; r < rows.size(); r++) {
                JSONObject rw = rows.get(r);
                // A row's label is its group, else its label, else its 1-based position.
                String label = rw.has("group") ? String.valueOf(rw.opt("group"))
                        : rw.has("label") ? String.valueOf(rw.opt("label")) : String.valueOf(r + 1);
                Map<String, String> sub = new HashMap<>(rename);
                for (String k : local) sub.put(k, rename.getOrDefault(k, k) + "_" + label.trim().replaceAll("\\s+", "_"));
                expand(p, tables, sub, rw, out);
            }
        }
    }

    private static void localKeys(JSONObject plate, List<String> out) {
        JSONArray ns = plate.optJSONArray("nodes");
        for (int i = 0; ns != null && i < ns.length(); i++) out.add(ns.getJSONObject(i).optString("key"));
        JSONArray ps = plate.optJSONArray("plates");
        for (int i = 0; ps != null && i < ps.length(); i++) localKeys(ps.getJSONObject(i), out);
    }

    /** A plate's rows: its table's rows (objects, or arrays under the table's columns), its members, or its count. */
    private static List<JSONObject> plateRows(JSONObject p, JSONObject tables) {
        List<JSONObject> out = new ArrayList<>();
        Object t = p.has("table") ? tables.opt(p.getString("table")) : null;
        // A table may be a bare array or an object with rows. Array rows need columns; cells past
        // the columns are dropped, and other rows are skipped. Table rows take precedence over
        // members, and members over count.
        JSONArray rows = t instanceof JSONArray ? (JSONArray) t
                : t instanceof JSONObject ? ((JSONObject) t).optJSONArray("rows") : null;
        JSONArray cols = t instanceof JSONObject ? ((JSONObject) t).optJSONArray("columns") : null;
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                Object r = rows.get(i);
                if (r instanceof JSONObject) {
                    out.add((JSONObject) r);
                } else if (r instanceof JSONArray && cols != null) {
                    JSONObject o = new JSONObject();
                    for (int c = 0; c < cols.length() && c < ((JSONArray) r).length(); c++)
                        o.put(cols.getString(c), ((JSONArray) r).get(c));
                    out.add(o);
                }
            }
        } else if (p.optJSONArray("members") != null) {
            JSONArray m = p.getJSONArray("members");
            for (int i = 0; i < m.length(); i++) out.add(new JSONObject().put("label", m.get(i)));
        } else {
            for (int i = 0; i < p.optInt("count", 0); i++) out.add(new JSONObject());
        }
        return out;
    }

    /** The text with every name in the map replaced; function names (followed by "(") stay. */
    private static String renamed(String text, Map<String, String> rename) {
        if (rename.isEmpty()) return text;
        Matcher m = NAME.matcher(text);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            String r = rename.get(m.group());
            // A name followed by "(" is a call, so a function that shares a key's name keeps its
            // name.
            boolean call = text.substring(m.end()).trim().startsWith("(");
            m.appendReplacement(b, Matcher.quoteReplacement(r == null || call ? m.group() : r));
        }
        return m.appendTail(b).toString();
    }

    /** The given parents, or the partition nodes plus the nodes the expressions name. */
    private static List<String> parents(JSONObject n, Set<String> keys) {
        List<String> out = new ArrayList<>();
        JSONArray given = n.optJSONArray("parents");
        // Given parents replace inference entirely. Duplicates are dropped.
        if (given != null) {
            for (int i = 0; i < given.length(); i++) if (!out.contains(given.getString(i))) out.add(given.getString(i));
            return out;
        }
        JSONArray part = n.optJSONArray("partitionOn");
        // Partition nodes are added as parents without checking them against the known keys.
        for (int i = 0; part != null && i < part.length(); i++) out.add(part.getString(i));
        List<String> texts = new ArrayList<>();
        texts.add(n.optString("expression", ""));
        JSONArray ex = n.optJSONArray("expressions");
        for (int i = 0; ex != null && i < ex.length(); i++) texts.add(ex.getString(i));
        String self = n.getString("key");
        for (String t : texts) {
            Matcher m = NAME.matcher(t);
            while (m.find()) {
                String k = m.group();
                // Inferred parents exclude the node itself, names that are not keys, and calls.
                if (!k.equals(self) && keys.contains(k) && !out.contains(k)
                        && !t.substring(m.end()).trim().startsWith("(")) out.add(k);
            }
        }
        return out;
    }

    /** A manual table: the node's probabilities, one row per state, or an even table. */
    private static JSONArray manual(JSONObject n) {
        JSONArray out = new JSONArray();
        JSONArray p = n.optJSONArray("probabilities");
        if (p != null) {
            for (int i = 0; i < p.length(); i++)
                out.put(p.get(i) instanceof JSONArray ? p.get(i) : new JSONArray().put(p.get(i)));
            return out;
        }
        JSONArray st = n.optJSONArray("states");
        int s = st == null ? 0 : st.length();
        // With no states, the table is empty. With s states, each row is 1/s.
        for (int i = 0; i < s; i++) out.put(new JSONArray().put(1.0 / s));
        return out;
    }

    /** An observation entry: a value, or a censoring range from {@code min}/{@code max}. */
    private static JSONObject entry(JSONObject o) {
        // A value wins over censoring. Bounds come from a censoring object, or from min/max on the
        // observation itself.
        if (o.has("value")) return new JSONObject().put("value", o.get("value"));
        JSONObject c = o.optJSONObject("censoring") != null ? o.getJSONObject("censoring") : o;
        JSONObject r = new JSONObject();
        if (c.has("min")) r.put("min", c.get("min"));
        if (c.has("max")) r.put("max", c.get("max"));
        return new JSONObject().put("censoring", r);
    }

    // ---- shared helpers --------------------------------------------------

    /** A constant {@code {name, value}}. */
    public static JSONObject varObj(String name, double value) {
        return new JSONObject().put("name", name).put("value", value);
    }

    public static JSONObject varObj(String name, int value) {
        return varObj(name, (double) value);
    }

    public static JSONObject varObj(String name, Double value) {
        return varObj(name, value == null ? Double.NaN : value.doubleValue());
    }

    /** A name as an identifier: runs of other characters become "_", and a name that is empty or starts with a digit gets "v_" in front. */
    public static String tokenName(String name) {
        String s = (name == null ? "" : name.trim()).replaceAll("[^A-Za-z0-9_]+", "_");
        // For example, "Model 2!" gives "Model_2_" and "3 groups" gives "v_3_groups".
        return s.isEmpty() || Character.isDigit(s.charAt(0)) ? "v_" + s : s;
    }

    /** The category node key for a category label at index k. */
    public static String categoryKey(String label, int k) {
        String sk = label.replaceAll("[^A-Za-z0-9_]+", "_");
        // A label that is empty or starts with a digit is prefixed by its 1-based position. For
        // example, "10-20" at index 0 gives "c1_10_20".
        return sk.isEmpty() || Character.isDigit(sk.charAt(0)) ? "c" + (k + 1) + "_" + sk : sk;
    }

    /** A cell as a number: numbers, booleans and numeric text; NaN otherwise. */
    public static double asDouble(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof Boolean) return (Boolean) o ? 1.0 : 0.0;
        if (o instanceof String) {
            try {
                return Double.parseDouble(((String) o).trim());
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    /** Rounds to 6 significant figures; zero and non-finite values pass through unchanged. */
    public static double sig6(double v) {
        if (!Double.isFinite(v) || v == 0) return v;
        // new BigDecimal takes the exact binary value before rounding. For example, 123456789
        // gives 123457000.
        return new BigDecimal(v).round(new MathContext(6)).doubleValue();
    }

    /** A number as expression text: whole numbers without ".0", never an exponent. */
    public static String numStr(double v) {
        // NaN is written as 0 and infinities as ±1e300, so the text always parses.
        if (Double.isNaN(v)) return "0";
        if (Double.isInfinite(v)) return v > 0 ? "1e300" : "-1e300";
        if (v == Math.rint(v) && Math.abs(v) < 1e15) return Long.toString((long) v);
        // For example, 2.0 gives "2" and 1e-7 gives "0.0000001".
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    private static String num(double v) {
        return numStr(sig6(v));
    }

    /** The link a family takes when the spec names none. */
    public static String defaultLink(String family) {
        switch (family == null ? "" : family) {
            case "bernoulli":
            case "binomial": return "logit";
            case "poisson": return "log";
            case "categorical": return "softmax";
            case "ordinal": return "probit";
            default: return "identity";
        }
    }

    /** The outcome's categories: the spec's own list, else the outcomes in order of first appearance (in numeric order when all are numbers). */
    public static List<String> categories(JSONObject spec) {
        List<String> out = new ArrayList<>();
        JSONArray c = spec.optJSONArray("categories");
        if (c != null) {
            for (int i = 0; i < c.length(); i++) out.add(String.valueOf(c.opt(i)));
            return out;
        }
        JSONArray rows = spec.optJSONArray("rows");
        boolean numeric = true;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            Object y = rows.getJSONObject(i).opt("y");
            if (y == null || JSONObject.NULL.equals(y) || String.valueOf(y).trim().isEmpty()) continue;
            if (!out.contains(String.valueOf(y))) out.add(String.valueOf(y));
            numeric &= Double.isFinite(asDouble(y));
        }
        // Numeric outcomes are sorted by value, so "10" and "2" order as 2, 10. With no outcomes,
        // the list is empty.
        if (numeric) out.sort((a, b) -> Double.compare(asDouble(a), asDouble(b)));
        return out;
    }

    /** The categories of a categorical or ordinal regression, the first the reference. */
    public static List<String> glmCategories(JSONObject spec) {
        return categories(spec);
    }

    /** Each covariate's mean [0] and standard deviation [1] over the rows; 0 and 1 when standardising is off. */
    public static double[][] glmStandardisation(JSONObject spec) {
        JSONArray ca = spec.optJSONArray("covariates");
        int q = ca == null ? 0 : ca.length();
        double[][] ms = new double[2][q];
        // Standardising is on unless the spec sets it off. When off, the means stay 0 and the SDs
        // stay 1.
        boolean on = !spec.has("standardise") || spec.optBoolean("standardise", true);
        JSONArray rows = spec.optJSONArray("rows");
        for (int j = 0; j < q; j++) {
            ms[1][j] = 1;
            if (!on) continue;
            double s = 0, s2 = 0;
            int n = 0;
            for (int r = 0; rows != null && r < rows.length(); r++) {
                JSONArray x = rows.getJSONObject(r).optJSONArray("x");
                double v = x != null && j < x.length() ? asDouble(x.opt(j)) : Double.NaN;
                if (Double.isFinite(v)) {
                    s += v;
                    s2 += v * v;
                    n++;
                }
            }
            ms[0][j] = n > 0 ? s / n : 0;
            // This is the sample SD with n - 1. The max guards against rounding below 0.
            double sd = n > 1 ? Math.sqrt(Math.max(0, (s2 - s * s / n) / (n - 1))) : 0;
            ms[1][j] = sd > 0 ? sd : 1;
        }
        return ms;
    }

    /** The mean and standard deviation (1 when zero) of the numeric outcomes; null with fewer than two. */
    public static double[] outcomeMeanSd(JSONObject spec) {
        JSONArray rows = spec.optJSONArray("rows");
        double s = 0, s2 = 0;
        int n = 0;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            double y = asDouble(rows.getJSONObject(i).opt("y"));
            if (Double.isFinite(y)) {
                s += y;
                s2 += y * y;
                n++;
            }
        }
        if (n < 2) return null;
        double sd = Math.sqrt(Math.max(0, (s2 - s * s / n) / (n - 1)));
        return new double[]{s / n, sd > 0 ? sd : 1};
    }

    /** The factor on the coefficient prior's scale: the outcome's SD for a Gaussian regression over standardised covariates, else 1. */
    public static double coefficientSdScale(JSONObject spec, String family) {
        boolean std = !spec.has("standardise") || spec.optBoolean("standardise", true);
        if (!"gaussian".equals(family) || !std) return 1.0;
        double[] ms = outcomeMeanSd(spec);
        return ms == null ? 1.0 : ms[1];
    }

    /** The residual SD's prior when the spec gives none: Uniform from 0 to twice the outcome's SD. */
    public static String defaultSigmaPrior(JSONObject spec) {
        double[] ms = outcomeMeanSd(spec);
        double hi = Math.max(1e-6, 2.0 * (ms == null ? 1.0 : ms[1]));
        // The upper bound is rounded to 3 significant figures. For example, an SD of 1.23456 gives
        // "Uniform(0.0, 2.47)".
        return "Uniform(0.0, " + new BigDecimal(hi).round(new MathContext(3)).stripTrailingZeros().toPlainString() + ")";
    }

    /** The Gamma prior on a noise precision from its typical SD t and weight w: Gamma(w/2, 2/(w t²)). */
    public static String precisionPrior(JSONObject sigmaSpread) {
        double t = sigmaSpread == null ? 1 : sigmaSpread.optDouble("typical", 1);
        double w = sigmaSpread == null ? 1 : sigmaSpread.optDouble("weight", 1);
        if (!(t > 0)) t = 1;
        if (!(w > 0)) w = 1;
        // Gamma(shape, scale) has mean 1/t². For example, t 0.5 and w 4 give Gamma(2, 2), with
        // mean 4. A value of t or w that is not positive, or is NaN, is replaced by 1.
        return "Gamma(" + num(w / 2.0) + ", " + num(2.0 / (w * t * t)) + ")";
    }

    /**
     * The constant of the data likelihood that the regression's nodes leave out. The outcome
     * enters the network on its own scale and each row's node carries its whole density, so
     * nothing is left out.
     */
    public static double glmEvidenceOffset(JSONObject spec, String family) {
        return 0.0;
    }

    /** Whether the prediction is given an input expression of its own. */
    public static boolean hasPredictInput(JSONObject predict) {
        return predict != null && !predict.optString("input", "").trim().isEmpty();
    }

    /** An input node for a prediction: the predict's input expression, else the value as a constant. */
    public static JSONObject predictInput(String key, String nodeType, JSONObject predict, double value) {
        return nd(key, "input", nodeType, hasPredictInput(predict)
                ? predict.getString("input").trim() : "Arithmetic(" + num(value) + ")");
    }

    private static JSONObject nd(String key, String role, String type, String expr) {
        return new JSONObject().put("kind", "node").put("role", role).put("key", key).put("name", key)
                .put("nodeType", type).put("expression", expr);
    }

    private static JSONObject param(String key, String prior) {
        return nd(key, "parameter", "ContinuousInterval", prior).put("output", true);
    }

    private static String opt(JSONObject spec, String key, String def) {
        String s = spec.optString(key, "").trim();
        return s.isEmpty() ? def : s;
    }

    private static String parameter(JSONObject spec, String def) {
        String p = spec.optString("parameter", "").trim();
        return p.isEmpty() ? def : p;
    }

    private static String gk(Object group) {
        return String.valueOf(group).replaceAll("\\s+", "_");
    }

    /** The rows by their group label, in order of first appearance. */
    private static Map<String, List<JSONObject>> byGroup(JSONArray rows) {
        Map<String, List<JSONObject>> g = new LinkedHashMap<>();
        // A row without a group falls under the key "null".
        for (int i = 0; rows != null && i < rows.length(); i++)
            g.computeIfAbsent(String.valueOf(rows.getJSONObject(i).opt("group")), k -> new ArrayList<>())
                    .add(rows.getJSONObject(i));
        return g;
    }

    private static JSONObject value(double v) {
        return new JSONObject().put("value", v);
    }

    private static JSONObject tree(JSONArray nodes) {
        return new JSONObject().put("nodes", nodes).put("plates", new JSONArray());
    }

    // ---- Beta-Binomial ----------------------------------------------------

    /**
     * A chance p (per group {@code p_<group>} when pooled per group) under a Beta prior on the
     * bounds: fixed (constants alpha and beta, or mu and kappa) or learned from hyper nodes
     * (alpha/beta, mu/kappa or mu/spread). Each group's successes are {@code x_<group>} ~
     * Binomial(n, p) (n a constant, or the node {@code n_<group>} when only its range is known),
     * or with {@code compact} off one {@code y_<group>_<i>} ~ Binomial(1, p) per attempt.
     */
    public static JSONObject buildBetaBinomial(JSONObject spec) {
        String p = parameter(spec, "p");
        boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
        boolean learned = "learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"));
        String pp = spec.optString("priorParam", "ab");
        // meanSpread is a kind of mean-concentration prior, so ms implies mc.
        boolean ms = "meanSpread".equalsIgnoreCase(pp), mc = ms || "meanConc".equalsIgnoreCase(pp);
        JSONArray b = spec.optJSONArray("bounds");
        // The bounds default to 0 and 1, and this text closes the Beta's bracket.
        String bounds = ", " + num(b == null ? 0 : b.optDouble(0, 0)) + ", " + num(b == null ? 1 : b.optDouble(1, 1)) + ")";
        JSONArray nodes = new JSONArray();
        JSONArray consts = new JSONArray();
        String prior;
        if (learned && ms) {
            nodes.put(param("mu", opt(spec, "meanPrior", "Uniform(0.0, 1.0)")));
            nodes.put(param("spread", opt(spec, "spreadPrior", "Uniform(0.02, 0.95)")));
            // This is kappa = 1/spread² - 1. For example, spread 0.5 gives kappa 3.
            prior = "Beta(mu * (1 / (spread * spread) - 1), (1 - mu) * (1 / (spread * spread) - 1)" + bounds;
        } else if (learned && mc) {
            nodes.put(param("mu", opt(spec, "meanPrior", "Uniform(0.0, 1.0)")));
            nodes.put(param("kappa", opt(spec, "concentrationPrior", "Uniform(1.0, 100.0)")));
            prior = "Beta(mu * kappa, (1 - mu) * kappa" + bounds;
        } else if (learned) {
            nodes.put(param("alpha", opt(spec, "alphaPrior", "Uniform(0.0, 999.0)")));
            nodes.put(param("beta", opt(spec, "betaPrior", "Uniform(0.0, 999.0)")));
            prior = "Beta(alpha, beta" + bounds;
        } else if (mc) {
            double m = spec.optDouble("mean", 0.5), s = spec.optDouble("spread", 0.5);
            consts.put(varObj("mu", m)).put(varObj("kappa", ms ? 1 / (s * s) - 1 : spec.optDouble("concentration", 2)));
            prior = "Beta(mu * kappa, (1 - mu) * kappa" + bounds;
        } else {
            consts.put(varObj("alpha", spec.optDouble("alpha", 1))).put(varObj("beta", spec.optDouble("beta", 1)));
            prior = "Beta(alpha, beta" + bounds;
        }
        JSONArray rows = spec.optJSONArray("rows");
        // With no rows, a per-group pooling falls back to one shared p.
        boolean groups = perGroup && rows != null && rows.length() > 0;
        if (!groups) nodes.put(param(p, prior).put("constants", consts));
        boolean compact = spec.optBoolean("compact", true);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            String g = gk(r.opt("group"));
            String pg = groups ? p + "_" + g : p;
            // Each group gets its own copy of the constants.
            if (groups) nodes.put(param(pg, prior).put("constants", new JSONArray(consts.toString())));
            JSONObject nb = r.optJSONObject("nBound"), xb = r.optJSONObject("xBound");
            double n = r.optDouble("n", 0), x = r.optDouble("x", 0);
            // A bound on n or x forces the one-binomial form even with compact off.
            if (compact || nb != null || xb != null) {
                JSONObject xn;
                if (nb != null) {
                    nodes.put(nd("n_" + g, "likelihood", "IntegerInterval", "Uniform(" + num(nb.optDouble("min", 0))
                            + ", " + num(nb.optDouble("max", Math.max(n, 1))) + ")"));
                    xn = nd("x_" + g, "likelihood", "IntegerInterval", "Binomial(n_" + g + ", " + pg + ")");
                } else {
                    xn = nd("x_" + g, "likelihood", "IntegerInterval", "Binomial(n, " + pg + ")")
                            .put("constants", new JSONArray().put(varObj("n", n)));
                }
                nodes.put(xn.put("observe", xb != null ? xb : value(x)));
            } else {
                // One Bernoulli per attempt. The first x attempts observe 1.
                for (int k = 1; k <= n; k++)
                    nodes.put(nd("y_" + g + "_" + k, "likelihood", "IntegerInterval", "Binomial(1, " + pg + ")")
                            .put("observe", value(k <= x ? 1 : 0)));
            }
        }
        JSONObject pr = spec.optJSONObject("predict");
        if (pr != null) {
            // The constants go with the prediction's prior, since a fixed prior names alpha and
            // beta (or mu and kappa).
            if (groups) nodes.put(param(p + "_new", prior).put("role", "prediction").put("constants", consts));
            nodes.put(predictInput("n_new", "IntegerInterval", pr, pr.optDouble("n", 1)));
            nodes.put(nd("x_new", "prediction", "IntegerInterval", "Binomial(n_new, " + (groups ? p + "_new" : p) + ")")
                    .put("output", true));
        }
        return build(tree(nodes), new JSONObject(), "Beta-Binomial: " + p);
    }

    // ---- Normal -----------------------------------------------------------

    /**
     * A mean per group {@code <theta>_<group>} (or one shared mean) under a Normal prior: fixed
     * (mean, betweenSd) or learned from {@code mu} and {@code tau}. Known within-group spread:
     * each group's estimate is {@code y_<group>} ~ Normal(theta, se²); otherwise each value
     * {@code y_<group>_<i>} ~ Normal(theta, sigma²), with one {@code sigma} or one per group.
     */
    public static JSONObject buildNormal(JSONObject spec) {
        String th = parameter(spec, "theta");
        // Pooling and prior treatment default the other way here: per group and learned.
        boolean perGroup = !"shared".equalsIgnoreCase(spec.optString("pooling", "perGroup"));
        boolean learned = !"fixed".equalsIgnoreCase(spec.optString("priorTreatment", "learned"));
        String wv = spec.optString("withinVar", "known");
        Map<String, List<JSONObject>> groups = byGroup(spec.optJSONArray("rows"));
        boolean per = perGroup && !groups.isEmpty();
        JSONArray nodes = new JSONArray();
        String prior;
        if (learned && per) {
            nodes.put(param("mu", opt(spec, "meanPrior", "Normal(0.0, 1000.0)")));
            nodes.put(param("tau", opt(spec, "betweenSdPrior", "Uniform(0.0, 100.0)")));
            prior = "Normal(mu, tau * tau)";
        } else if (learned) {
            prior = opt(spec, "meanPrior", "Normal(0.0, 1000.0)");
        } else {
            double s = spec.optDouble("betweenSd", 1.0);
            prior = "Normal(" + num(spec.optDouble("mean", 0.0)) + ", " + num(s * s) + ")";
        }
        if (!per) nodes.put(param(th, prior));
        // withinVar is "known" (a standard error per row), "perGroup" (a sigma per group), or
        // otherwise one shared sigma.
        boolean known = "known".equalsIgnoreCase(wv), own = "perGroup".equalsIgnoreCase(wv);
        if (!known && !own) nodes.put(param("sigma", opt(spec, "sigmaPrior", "Uniform(0.0, 100.0)")));
        for (Map.Entry<String, List<JSONObject>> e : groups.entrySet()) {
            String g = gk(e.getKey());
            String tg = per ? th + "_" + g : th;
            if (per) nodes.put(param(tg, prior));
            if (own) nodes.put(param("sigma_" + g, opt(spec, "sigmaPrior", "Uniform(0.0, 100.0)")));
            String s = own ? "sigma_" + g : "sigma";
            for (JSONObject r : e.getValue()) {
                if (known) {
                    double se = r.optDouble("se", 0);
                    nodes.put(nd("y_" + g, "likelihood", "ContinuousInterval", "Normal(" + tg + ", " + num(se * se) + ")")
                            .put("observe", value(r.optDouble("estimate", 0))));
                    continue;
                }
                JSONArray v = r.optJSONArray("values");
                for (int i = 0; v != null && i < v.length(); i++)
                    nodes.put(nd("y_" + g + "_" + (i + 1), "likelihood", "ContinuousInterval",
                            "Normal(" + tg + ", " + s + " * " + s + ")").put("observe", value(v.getDouble(i))));
            }
        }
        if (spec.optJSONObject("predict") != null)
            nodes.put(nd("theta_pred", "prediction", "ContinuousInterval", per ? prior : "Arithmetic(" + th + ")")
                    .put("output", true));
        return build(tree(nodes), new JSONObject(), "Normal: " + th);
    }

    // ---- rates: event rate and lifetime ------------------------------------

    /** The prior of a rate: fixed Gamma(strength, mean/strength) or the rate prior, or learned from mu and cv (or kappa). */
    private static String ratePrior(JSONObject spec, JSONArray nodes) {
        if ("learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"))) {
            nodes.put(param("mu", opt(spec, "meanPrior", "Uniform(0.0, 10.0)")));
            if (!spec.optString("strengthPrior", "").trim().isEmpty()) {
                nodes.put(param("kappa", spec.getString("strengthPrior").trim()));
                // Gamma(kappa, mu/kappa) has mean mu. The cv form has mean mu and coefficient of
                // variation cv.
                return "Gamma(kappa, mu / kappa)";
            }
            nodes.put(param("cv", opt(spec, "spreadPrior", "Uniform(0.05, 3.0)")));
            return "Gamma(1 / (cv * cv), mu * cv * cv)";
        }
        double m = spec.optDouble("mean", 1.0), k = spec.optDouble("strength", 1.0);
        // The fixed Gamma(strength, mean/strength) has mean m. For example, mean 2 and strength 4
        // give Gamma(4, 0.5).
        return opt(spec, "ratePrior", "Gamma(" + num(k) + ", " + num(m / k) + ")");
    }

    /**
     * A rate per group {@code <rate>_<group>} (or one shared rate) under a Gamma prior. Each
     * group's events are {@code x_<group>} ~ Poisson(rate t), t its total exposure; with
     * {@code compact} off each record is {@code x_<group>_<i>} with its own exposure.
     */
    public static JSONObject buildEventRate(JSONObject spec) {
        String r = parameter(spec, "rate");
        boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
        Map<String, List<JSONObject>> groups = byGroup(spec.optJSONArray("rows"));
        boolean per = perGroup && !groups.isEmpty();
        JSONArray nodes = new JSONArray();
        String prior = ratePrior(spec, nodes);
        if (!per) nodes.put(param(r, prior));
        boolean compact = spec.optBoolean("compact", true);
        for (Map.Entry<String, List<JSONObject>> e : groups.entrySet()) {
            String g = gk(e.getKey());
            String rg = per ? r + "_" + g : r;
            if (per) nodes.put(param(rg, prior));
            double ev = 0, ex = 0;
            List<JSONObject> recs = e.getValue();
            for (int i = 0; i < recs.size(); i++) {
                double v = recs.get(i).optDouble("events", 0), t = recs.get(i).optDouble("exposure", 0);
                if (!compact) nodes.put(rateCount("x_" + g + "_" + (i + 1), rg, sig6(t), v));
                ev += v;
                ex += t;
            }
            // Summed Poisson counts are Poisson in the summed exposure. For example, events 3 and
            // 2 over exposures 10 and 5 give one node observing 5 from Poisson(rate * 15).
            if (compact) nodes.put(rateCount("x_" + g, rg, sig6(ex), ev));
        }
        JSONObject pr = spec.optJSONObject("predict");
        if (pr != null) {
            if (per) nodes.put(param(r + "_new", prior).put("role", "prediction"));
            nodes.put(predictInput("exposure_new", "ContinuousInterval", pr, pr.optDouble("exposure", 1)));
            nodes.put(nd("events_new", "prediction", "IntegerInterval", "Poisson(" + (per ? r + "_new" : r)
                    + " * exposure_new)").put("output", true));
        }
        return build(tree(nodes), new JSONObject(), "Event rate: " + r);
    }

    private static JSONObject rateCount(String key, String rate, double t, double events) {
        return nd(key, "likelihood", "IntegerInterval", "Poisson(" + rate + " * t)")
                .put("constants", new JSONArray().put(varObj("t", t))).put("observe", value(events));
    }

    /**
     * Each unit's life {@code t_<group>_<i>}: Exponential(rate), Gamma(k, 1/rate), Weibull(k,
     * eta) or LogNormal(loglife, sigma); a survivor's life is at least its time. The rate (or
     * eta, loglife) is per group or shared, fixed or learned; a compact exponential counts each
     * group's failures {@code x_<group>} ~ Poisson(rate T) over its total time T.
     */
    public static JSONObject buildLifetime(JSONObject spec) {
        String fam = spec.optString("family", "exponential").toLowerCase();
        boolean weibull = "weibull".equals(fam), lognormal = "lognormal".equals(fam), gamma = "gamma".equals(fam);
        boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
        boolean learned = "learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"));
        Map<String, List<JSONObject>> groups = byGroup(spec.optJSONArray("rows"));
        boolean per = perGroup && !groups.isEmpty();
        JSONArray nodes = new JSONArray();
        String p = weibull ? "eta" : lognormal ? "loglife" : "rate";
        String prior;
        if (weibull || lognormal) {
            if (learned) {
                nodes.put(param("m", opt(spec, "logLifePrior", "Normal(0.0, 4.0)")));
                nodes.put(param("s", opt(spec, "spreadPrior", "Uniform(0.05, 3.0)")));
                // Both forms put a spread of s on the log scale of the parameter.
                prior = weibull ? "LogNormal(m, s)" : "Normal(m, s * s)";
            } else {
                double t = spec.optDouble("typicalLife", 1.0), s = spec.optDouble("lifeSpread", 2.0);
                if (!(t > 0)) t = 1.0;
                prior = opt(spec, "lifePrior", weibull ? "LogNormal(" + num(Math.log(t)) + ", " + num(s) + ")"
                        : "Normal(" + num(Math.log(t)) + ", " + num(s * s) + ")");
            }
        } else {
            prior = ratePrior(spec, nodes);
        }
        if (weibull || gamma) nodes.put(param("k", opt(spec, "shapePrior", "Uniform(0.1, 10.0)")));
        if (lognormal) nodes.put(param("sigma", opt(spec, "sigmaPrior", "Uniform(0.05, 3.0)")));
        if (!per) nodes.put(param(p, prior));
        // Only the exponential family can be summarised.
        boolean summary = "exponential".equals(fam) && spec.optBoolean("compact", false);
        for (Map.Entry<String, List<JSONObject>> e : groups.entrySet()) {
            String g = gk(e.getKey());
            String pg = per ? p + "_" + g : p;
            if (per) nodes.put(param(pg, prior));
            double fails = 0, ttt = 0;
            List<JSONObject> units = e.getValue();
            for (int i = 0; i < units.size(); i++) {
                JSONObject u = units.get(i);
                double t = u.optDouble("time", 0);
                boolean survived = u.optBoolean("survived", false);
                if (!survived) fails++;
                ttt += t;
                if (!summary)
                    nodes.put(nd("t_" + g + "_" + (i + 1), "likelihood", "ContinuousInterval", life(fam, pg))
                            .put("observe", survived ? new JSONObject().put("min", sig6(t)) : value(sig6(t))));
            }
            // For an exponential life, failures over the total time give a Poisson term in the
            // rate with the same rate likelihood up to a constant.
            if (summary) nodes.put(rateCount("x_" + g, pg, sig6(ttt), fails));
        }
        if (spec.optJSONObject("predict") != null) {
            if (per) nodes.put(param(p + "_new", prior).put("role", "prediction"));
            nodes.put(nd("life_new", "prediction", "ContinuousInterval", life(fam, per ? p + "_new" : p)).put("output", true));
        }
        return build(tree(nodes), new JSONObject(), "Lifetime: " + fam);
    }

    private static String life(String fam, String p) {
        switch (fam) {
            case "gamma": return "Gamma(k, 1 / " + p + ")";
            case "weibull": return "Weibull(k, " + p + ")";
            case "lognormal": return "LogNormal(" + p + ", sigma)";
            default: return "Exponential(" + p + ")";
        }
    }

    // ---- Dirichlet-multinomial ---------------------------------------------

    /**
     * The shares {@code <p>_<category>} of K categories, broken off a stick: each share but the
     * last takes the chance {@code q_<category>} ~ Beta(alpha_k, the later alphas) of what the
     * earlier left (fixed when {@code shares} are given), and each count but the last is
     * {@code x_<category>} ~ Binomial(the count not yet taken, q).
     */
    public static JSONObject buildDirichletMultinomial(JSONObject spec) {
        JSONArray cats = spec.optJSONArray("categories");
        if (cats == null || cats.length() < 2)
            throw new IllegalArgumentException("A Dirichlet-multinomial needs at least two categories.");
        int K = cats.length();
        String p = parameter(spec, "p");
        Object al = spec.opt("alpha");
        double[] alpha = new double[K];
        for (int k = 0; k < K; k++)
            alpha[k] = al instanceof JSONArray ? ((JSONArray) al).optDouble(k, 1.0) : spec.optDouble("alpha", 1.0);
        double[] fixed = null;
        Object sh = spec.opt("shares");
        if ("equal".equals(sh) || sh instanceof JSONArray && ((JSONArray) sh).length() == K) {
            fixed = new double[K];
            double t = 0;
            for (int k = 0; k < K; k++) t += fixed[k] = "equal".equals(sh) ? 1.0 : ((JSONArray) sh).optDouble(k, 0);
            for (int k = 0; k < K; k++) fixed[k] /= t;
        }
        JSONArray counts = spec.optJSONArray("counts");
        double remaining = 0;
        for (int k = 0; counts != null && k < K; k++) remaining += counts.optDouble(k, 0);
        JSONArray nodes = new JSONArray();
        String rest = "1";
        double used = 0;
        for (int k = 0; k < K; k++) {
            String key = categoryKey(String.valueOf(cats.opt(k)), k);
            if (k == K - 1) {
                nodes.put(nd(p + "_" + key, "parameter", "ContinuousInterval",
                        fixed != null ? "Arithmetic(" + num(fixed[k]) + ")" : "Arithmetic(" + rest + ")").put("output", true));
                break;
            }
            String q;
            if (fixed != null) {
                // Each fixed share is taken as a chance of what the earlier ones left. Shares 0.5,
                // 0.3 and 0.2 give q 0.5, then 0.3/0.5 = 0.6, and the last is the remainder. The
                // 1e-300 floor avoids a division by zero once nothing is left.
                q = num(Math.min(1, fixed[k] / Math.max(1e-300, 1 - used)));
                used += fixed[k];
                nodes.put(nd(p + "_" + key, "parameter", "ContinuousInterval", "Arithmetic(" + num(fixed[k]) + ")")
                        .put("output", true));
            } else {
                double later = 0;
                for (int j = k + 1; j < K; j++) later += alpha[j];
                q = "q_" + key;
                // A Beta(alpha_k, sum of later alphas) chance per step, multiplied down the stick,
                // gives Dirichlet(alpha) shares.
                nodes.put(nd(q, "parameter", "ContinuousInterval", "Beta(" + num(alpha[k]) + ", " + num(later) + ", 0, 1)"));
                nodes.put(nd(p + "_" + key, "parameter", "ContinuousInterval", "Arithmetic(" + q + ("1".equals(rest) ? "" : " * " + rest) + ")")
                        .put("output", true));
                // rest is the product of (1 - q) so far, and it becomes the last category's share.
                rest = rest.equals("1") ? "(1 - " + q + ")" : rest + " * (1 - " + q + ")";
            }
            if (counts != null) {
                double x = counts.optDouble(k, 0);
                // Each count is binomial in what the earlier counts left. Counts 5, 3, 2 give x_1
                // ~ Binomial(10, q_1) and x_2 ~ Binomial(5, q_2). The last count follows from
                // these, so it gets no node.
                nodes.put(nd("x_" + key, "likelihood", "IntegerInterval", "Binomial(" + num(remaining) + ", " + q + ")")
                        .put("observe", value(x)));
                remaining -= x;
            }
        }
        return build(tree(nodes), new JSONObject(), "Dirichlet-multinomial: " + p);
    }

    // ---- the generalised linear model ----------------------------------------

    public static JSONObject buildGLM(JSONObject spec) {
        return buildGLM(spec, null);
    }

    /**
     * The regression as nodes: the intercept {@code b0}, a coefficient {@code b_<covariate>} per
     * covariate (on the standardised covariate when standardising), the factors' level effects
     * {@code u_<factor>_<level>} and spreads {@code tau_<factor>}, a categorical outcome's blocks
     * per non-reference category (suffix {@code _<category>}), an ordinal outcome's cut points
     * {@code cut_<k>} and a Gaussian outcome's {@code sigma} (from {@code sigma_prec} in the
     * precision form). With selection each coefficient is {@code in_<covariate>} times its slab.
     * Each complete row is an observed node {@code y_<i>} (a categorical or ordinal outcome the chain
     * {@code y_<i>_<j>} of its 0/1 steps); {@code extra} nodes are added as given.
     */
    public static JSONObject buildGLM(JSONObject spec, JSONArray extra) {
        String fam = spec.optString("family", "gaussian").toLowerCase();
        boolean logit = "logit".equals(spec.optString("link", defaultLink(fam)).toLowerCase());
        boolean ordinal = "ordinal".equals(fam), categorical = "categorical".equals(fam), gauss = "gaussian".equals(fam);
        // An ordinal outcome has no intercept, since the cut points carry the level.
        boolean intercept = spec.optBoolean("intercept", true) && !ordinal;
        boolean std = !spec.has("standardise") || spec.optBoolean("standardise", true);
        List<String> covs = new ArrayList<>();
        JSONArray ca = spec.optJSONArray("covariates");
        for (int i = 0; ca != null && i < ca.length(); i++) covs.add(String.valueOf(ca.opt(i)));
        int q = covs.size();
        double[][] st = glmStandardisation(spec);
        List<String> cats = categorical || ordinal ? glmCategories(spec) : new ArrayList<>();
        if ((categorical || ordinal) && cats.size() < 2)
            throw new IllegalArgumentException("A " + fam + " regression needs at least two categories of the outcome.");
        List<String> sfx = new ArrayList<>();
        // Categorical outcomes get one block per category after the first, which is the reference.
        if (categorical) for (int k = 1; k < cats.size(); k++) sfx.add("_" + tokenName(cats.get(k)));
        else sfx.add("");
        JSONObject cp = spec.optJSONObject("coefPrior");
        boolean learnedScale = cp != null && "learned".equalsIgnoreCase(cp.optString("treatment", "fixed"));
        double sdScale = coefficientSdScale(spec, fam), scale = cp == null ? 2.5 : cp.optDouble("scale", 2.5);
        // This is the coefficient variance. For example, scale 2.5 and an outcome SD of 4 give
        // 100.
        String coefVar = learnedScale ? "coef_scale * coef_scale * " + num(sdScale * sdScale)
                : num(scale * sdScale * scale * sdScale);
        boolean selection = spec.optBoolean("selection", false) && q > 0;
        // The inclusion chance is clamped to 0.01 to 0.99.
        double pi = Math.min(0.99, Math.max(0.01, spec.optDouble("inclusionPrior", 0.5)));
        JSONArray nodes = new JSONArray();
        if (learnedScale) nodes.put(param("coef_scale", opt(cp, "prior", "Uniform(0.0, 5.0)")));
        String[] tok = new String[q];
        for (int j = 0; j < q; j++) {
            tok[j] = tokenName(covs.get(j));
            if (selection) nodes.put(nd("in_" + tok[j], "parameter", "IntegerInterval", "Binomial(1, " + num(pi) + ")"));
        }
        double[] ms = outcomeMeanSd(spec);
        // A Gaussian intercept is centred on the outcome's mean with variance 100 SD², or on 0
        // with variance 100 when fewer than two outcomes.
        String b0 = opt(spec, "interceptPrior", gauss ? "Normal(" + num(ms == null ? 0 : ms[0]) + ", "
                + num(100 * (ms == null ? 1 : ms[1] * ms[1])) + ")" : "Normal(0, " + coefVar + ")");
        for (String s : sfx) {
            if (intercept) nodes.put(param("b0" + s, b0));
            for (int j = 0; j < q; j++) {
                if (!selection) {
                    nodes.put(param("b_" + tok[j] + s, "Normal(0, " + coefVar + ")"));
                    continue;
                }
                nodes.put(nd("slab_" + tok[j] + s, "parameter", "ContinuousInterval", "Normal(0, " + coefVar + ")"));
                nodes.put(nd("b_" + tok[j] + s, "transform", "ContinuousInterval",
                        "Arithmetic(in_" + tok[j] + " * slab_" + tok[j] + s + ")").put("output", true));
            }
        }
        List<GlmFactors.Factor> fs = GlmFactors.of(spec);
        for (GlmFactors.Factor f : fs) {
            for (String s : sfx) {
                String var = coefVar;
                if (f.random()) {
                    String tau = GlmFactors.spreadKey(f, s);
                    nodes.put(param(tau, f.spreadPrior.isEmpty() ? GlmFactors.defaultSpreadPrior(spec, fam) : f.spreadPrior));
                    var = tau + " * " + tau;
                }
                for (String lt : f.levels.values())
                    if (!GlmFactors.reference(f, lt, intercept))
                        nodes.put(param(GlmFactors.effectKey(f, lt, s), "Normal(0, " + var + ")"));
                if (!f.random()) continue;
                for (String cov : f.slopes) {
                    String t = tokenName(cov), tau = GlmFactors.slopeSpreadKey(f, t, s);
                    nodes.put(param(tau, GlmFactors.defaultSpreadPrior(spec, fam)));
                    for (String lt : f.levels.values())
                        nodes.put(param(GlmFactors.slopeKey(f, t, lt, s), "Normal(0, " + tau + " * " + tau + ")"));
                }
            }
        }
        StringBuilder cuts = new StringBuilder();
        for (int k = 1; ordinal && k < cats.size(); k++) {
            double sc = cp == null ? 2.5 : cp.optDouble("scale", 2.5);
            if (k == 1) {
                nodes.put(param("cut_1", "Normal(0, " + num(sc * sc) + ")"));
            } else {
                // Non-negative gaps keep the cut points increasing.
                nodes.put(nd("cut_gap_" + k, "parameter", "ContinuousInterval", "Uniform(0.0, " + num(2 * sc) + ")"));
                nodes.put(nd("cut_" + k, "transform", "ContinuousInterval", "Arithmetic(cut_" + (k - 1) + " + cut_gap_" + k + ")")
                        .put("output", true));
            }
            cuts.append(", cut_").append(k);
        }
        boolean precision = "precision".equalsIgnoreCase(spec.optString("spreadForm", "sd"));
        String noise = precision ? "1 / sigma_prec" : "sigma * sigma";
        if (gauss && precision) {
            nodes.put(param("sigma_prec", precisionPrior(spec.optJSONObject("sigmaSpread"))));
            nodes.put(nd("sigma", "transform", "ContinuousInterval", "Arithmetic(1 / sqrt(sigma_prec))").put("output", true));
        } else if (gauss) {
            nodes.put(param("sigma", opt(spec, "sigmaPrior", defaultSigmaPrior(spec))));
        }
        JSONArray rows = spec.optJSONArray("rows");
        int kept = 0;
        for (int r = 0; rows != null && r < rows.length(); r++) {
            JSONObject row = rows.getJSONObject(r);
            JSONArray xa = row.optJSONArray("x");
            double[] x = new double[q];
            boolean ok = true;
            for (int j = 0; j < q && ok; j++) ok = Double.isFinite(x[j] = xa != null && j < xa.length() ? asDouble(xa.opt(j)) : Double.NaN);
            Object y = outcome(fam, cats, row.opt("y"));
            double m = row.has("trials") ? asDouble(row.opt("trials")) : 1, e = row.has("exposure") ? asDouble(row.opt("exposure")) : 1;
            String[] lv = levels(row, fs);
            // A row is skipped when a covariate is missing or not finite, the outcome does not
            // fit, trials or exposure are not positive, or a factor level is missing.
            if (!ok || y == null || !(m > 0) || !(e > 0) || lv == null) continue;
            String[] terms = new String[q];
            // The standardised value is written in as a number, and a negative is bracketed.
            for (int j = 0; j < q; j++) terms[j] = signed(std ? num((x[j] - st[0][j]) / st[1][j]) : numStr(x[j]));
            Map<String, Double> raw = new HashMap<>();
            for (int j = 0; j < q; j++) raw.put(covs.get(j), x[j]);
            List<String> etas = etas(sfx, intercept, tok, terms, fs, lv, raw);
            // kept numbers only the rows that are used, so the keys y_1.. have no gaps.
            String key = "y_" + (++kept);
            if (categorical || ordinal) {
                int k = cats.indexOf((String) y), K = cats.size();
                // The steps run to k, capped at K-2. With K 3, categorical category 1 observes 0
                // then 1, and category 2 observes 0, 0. Ordinal category 2 observes 1, 1.
                for (int j = 0; j <= Math.min(k, K - 2); j++)
                    nodes.put(nd(key + "_" + (j + 1), "likelihood", "IntegerInterval", "Binomial(1, " + step(ordinal, etas, j, K) + ")")
                            .put("observe", value(ordinal ? (j < k ? 1 : 0) : (j == k ? 1 : 0))));
                continue;
            }
            nodes.put(likelihood(key, fam, logit, cats, etas, cuts, noise, m, e)
                    .put("role", "likelihood").put("observe", new JSONObject().put("value", y)));
        }
        JSONObject pr = spec.optJSONObject("predict");
        if (pr != null) {
            JSONObject ins = pr.optJSONObject("inputs");
            JSONArray px = pr.optJSONArray("x");
            String[] terms = new String[q];
            Map<String, Double> raw = new HashMap<>();
            for (int j = 0; j < q; j++) {
                String k = "new_" + tok[j];
                double v = px != null && j < px.length() ? asDouble(px.opt(j)) : Double.NaN;
                // A missing covariate takes its mean, which is 0 when standardising is off.
                if (!Double.isFinite(v)) v = st[0][j];
                nodes.put(predictInput(k, "ContinuousInterval", new JSONObject().put("input", ins == null ? "" : ins.optString(k, "")), v)
                        .put("name", covs.get(j) + " (new row)"));
                terms[j] = std ? "((" + k + " - " + num(st[0][j]) + ") / " + num(st[1][j]) + ")" : k;
                raw.put(covs.get(j), v);
            }
            String[] lv = new String[fs.size()];
            for (int f = 0; f < fs.size(); f++) {
                String key = GlmFactors.levelKey(pr, fs, f);
                lv[f] = key == null ? null : fs.get(f).levels.get(key);
                // An unseen level of a random factor gets a new effect drawn from its spread.
                // Otherwise the factor adds nothing.
                if (lv[f] == null && fs.get(f).random()) {
                    lv[f] = "new";
                    for (String s : sfx) {
                        String tau = GlmFactors.spreadKey(fs.get(f), s);
                        nodes.put(nd(GlmFactors.effectKey(fs.get(f), "new", s), "prediction", "ContinuousInterval",
                                "Normal(0, " + tau + " * " + tau + ")"));
                    }
                }
            }
            nodes.put(likelihood("y_new", fam, logit, cats, etas(sfx, intercept, tok, terms, fs, lv, raw), cuts, noise,
                    pr.optDouble("trials", 1), pr.optDouble("exposure", 1)).put("role", "prediction").put("output", true));
        }
        for (int i = 0; extra != null && i < extra.length(); i++) nodes.put(extra.get(i));
        return build(tree(nodes), new JSONObject(), "Regression of " + spec.optString("outcome", "y"));
    }

    /** A negative number in brackets, so it can follow an operator. */
    private static String signed(String v) {
        // For example, "-0.5" becomes "(-0.5)", so "b * -0.5" is written "b * (-0.5)".
        return v.startsWith("-") ? "(" + v + ")" : v;
    }

    /** The outcome as the value its node observes; null when the row cannot take it. */
    private static Object outcome(String fam, List<String> cats, Object y) {
        if ("categorical".equals(fam) || "ordinal".equals(fam)) return cats.contains(String.valueOf(y)) ? String.valueOf(y) : null;
        double v = asDouble(y);
        if ("bernoulli".equals(fam)) {
            String l = String.valueOf(y).trim().toLowerCase();
            // Text true/yes counts as 1 and false/no as 0. Any non-zero number counts as 1.
            if (Double.isNaN(v)) v = "true".equals(l) || "yes".equals(l) ? 1 : "false".equals(l) || "no".equals(l) ? 0 : Double.NaN;
            return Double.isNaN(v) ? null : (Object) (v != 0 ? 1.0 : 0.0);
        }
        return Double.isFinite(v) ? (Object) v : null;
    }

    /** The row's level token per factor, or null when a level is missing. */
    private static String[] levels(JSONObject row, List<GlmFactors.Factor> fs) {
        String[] out = new String[fs.size()];
        for (int f = 0; f < fs.size(); f++) {
            String k = GlmFactors.levelKey(row, fs, f);
            if (k == null || (out[f] = fs.get(f).levels.get(k)) == null) return null;
        }
        // Normal(a, b) takes a variance as its second argument throughout (see sigma * sigma), so
        // the default prior's spread is 10 times the data SD. For example, SD 2 gives 20 and a
        // variance of 400. For logloc it is 10 times the SD of the logs.
        return out;
    }

    /**
     * The chance that a categorical or ordinal outcome at or past category j stops there
     * (categorical) or goes on past it (ordinal): a row's category k is observed as the chain of
     * these 0/1 steps up to k, whose product is its probability.
     */
    private static String step(boolean ordinal, List<String> etas, int j, int K) {
        if (ordinal) {
            // The ordinal step j is the chance of passing cut j+1 given that cut j was passed: (1
            // - Φ(cut_(j+1) - η)) / (1 - Φ(cut_j - η)).
            String up = "(1 - phi(cut_" + (j + 1) + " - (" + etas.get(0) + ")))";
            return j == 0 ? up : up + " / (1 - phi(cut_" + j + " - (" + etas.get(0) + ")))";
        }
        // The categorical step j is the chance of stopping at j given that j was reached, exp(η_j)
        // over the sum for l ≥ j. Step 0 adds the reference's 1. For K 3, step 0 is 1 / (1 + e^η1
        // + e^η2) and step 1 is e^η1 / (e^η1 + e^η2).
        StringBuilder den = new StringBuilder(j == 0 ? "1" : "");
        for (int l = Math.max(j, 1); l < K; l++) den.append(den.length() == 0 ? "" : " + ").append("exp(").append(etas.get(l - 1)).append(")");
        return (j == 0 ? "1" : "exp(" + etas.get(j - 1) + ")") + " / (" + den + ")";
    }

    /** The linear predictor of each block. */
    private static List<String> etas(List<String> sfx, boolean intercept, String[] tok, String[] terms,
            List<GlmFactors.Factor> fs, String[] lv, Map<String, Double> raw) {
        List<String> etas = new ArrayList<>();
        for (String s : sfx) {
            StringBuilder b = new StringBuilder(intercept ? "b0" + s : "");
            for (int j = 0; j < tok.length; j++) b.append(b.length() == 0 ? "" : " + ").append("b_").append(tok[j]).append(s).append(" * ").append(terms[j]);
            for (int f = 0; f < fs.size(); f++) {
                GlmFactors.Factor fa = fs.get(f);
                if (lv[f] == null) continue;
                if (!GlmFactors.reference(fa, lv[f], intercept)) b.append(b.length() == 0 ? "" : " + ").append(GlmFactors.effectKey(fa, lv[f], s));
                // Random slopes multiply the raw covariate, not the standardised one, and a new
                // level has none.
                for (String cov : fa.random() && !"new".equals(lv[f]) ? fa.slopes : new ArrayList<String>())
                    b.append(b.length() == 0 ? "" : " + ").append(GlmFactors.slopeKey(fa, tokenName(cov), lv[f], s))
                            .append(" * ").append(signed(numStr(raw.getOrDefault(cov, 0.0))));
            }
            // An empty predictor is written as "0".
            etas.add(b.length() == 0 ? "0" : b.toString());
        }
        return etas;
    }

    /** One outcome node over the blocks' linear predictors. */
    private static JSONObject likelihood(String key, String fam, boolean logit, List<String> cats, List<String> etas,
            CharSequence cuts, String noise, double m, double e) {
        String eta = etas.get(0);
        switch (fam) {
            case "bernoulli":
            case "binomial":
                // The role is left empty here, and callers set it.
                return nd(key, "", "IntegerInterval", "Binomial(" + ("bernoulli".equals(fam) ? "1" : num(m)) + ", "
                        + (logit ? "1 / (1 + exp(-(" + eta + ")))" : "phi(" + eta + ")") + ")");
            case "poisson":
                // The exposure appears only when it is not 1.
                return nd(key, "", "IntegerInterval", "Poisson(exp(" + eta + ")" + (e != 1 ? " * " + num(e) : "") + ")");
            case "categorical":
                return nd(key, "", "Labelled", "MultinomialLogit(" + String.join(", ", etas) + ")").put("states", new JSONArray(cats));
            case "ordinal":
                return nd(key, "", "Labelled", "Probit(" + eta + ", 1" + cuts + ")").put("states", new JSONArray(cats));
            default:
                return nd(key, "", "ContinuousInterval", "Normal(" + eta + ", " + noise + ")");
        }
    }
}

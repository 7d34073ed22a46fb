package uk.co.weltevik.minerva.model.constructs;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared FACTOR (grouping) machinery for the regressions.
 *
 * A factor gives each of its levels an effect: RANDOM (level effects under a shared spread) or
 * FIXED (an own effect per level, with a reference level dropped). Level effects are keyed
 * "u_factor_level"; a random factor may also carry {@code slopes}, keyed
 * {@code v_factor_<covariate>_<level>} with their own spread {@code tau_factor_<covariate>}.
 *
 * NESTING: a factor with {@code nestedIn: "parent"} is keyed by "parent level / own level", so the
 * same level name under different parent levels is a different level.
 *
 * INTERACTIONS: a factor with {@code interaction: [list]} is crossed against the factors it names;
 * its level is the tuple of their levels joined by " \u00d7 ", and it is always a FIXED effect.
 * Such a factor has no column of its own in a row's {@code levels} array.
 */
public final class GlmFactors {
    private GlmFactors() {}

    /** One factor: its name, effect type, and its levels in order of appearance. */
    public static final class Factor {
        public String name, token;
        /** "random" or "fixed". */
        public String effect;
        /** Index of the PARENT factor when this one is nested in another, or -1 when flat. */
        public int nestedIn = -1;
        /** Indices of the factors this one is CROSSED against, empty when not an interaction. */
        public List<Integer> of = new ArrayList<>();
        /** Level tokens that own no effect (the reference level or, for an interaction, every cell
         * with some part at that part's reference level). */
        public Set<String> reference = new HashSet<>();
        /** Covariates whose effect varies by this factor's level - the random slopes. */
        public List<String> slopes = new ArrayList<>();
        /** The spread prior given in the spec; blank when none was given. */
        public String spreadPrior;
        /** {level key -> covariate token}, in order of first appearance. */
        public LinkedHashMap<String, String> levels = new LinkedHashMap<>();

        public boolean random() { return "random".equals(effect); }
    }

    public static boolean present(JSONObject spec) {
        JSONArray f = spec == null ? null : spec.optJSONArray("factors");
        return f != null && f.length() > 0;
    }

    /** The factors in spec order. */
    public static List<Factor> of(JSONObject spec) {
        List<Factor> out = new ArrayList<>();
        JSONArray fa = spec == null ? null : spec.optJSONArray("factors");
        if (fa == null) return out;
        for (int i = 0; i < fa.length(); i++) {
            JSONObject o = fa.getJSONObject(i);
            Factor f = new Factor();
            // An unnamed factor at index i gets the name "group" + (i + 1).
            f.name = o.optString("name", "group" + (i + 1));
            f.token = PlateConstructBuilder.tokenName(f.name);
            // Any effect other than "fixed" (case-insensitive), including a missing one, becomes
            // random.
            f.effect = "fixed".equalsIgnoreCase(o.optString("effect", "random")) ? "fixed" : "random";
            f.spreadPrior = o.optString("spreadPrior", "").trim();
            JSONArray sl = o.optJSONArray("slopes");
            if (sl != null) for (int j = 0; j < sl.length(); j++)
                f.slopes.add(String.valueOf(sl.opt(j)));
            out.add(f);
        }
        // nesting resolves to a factor INDEX once every factor exists, so order no longer matters
        for (int i = 0; i < fa.length(); i++) {
            String p = fa.getJSONObject(i).optString("nestedIn", "").trim();
            if (p.isEmpty()) continue;
            for (int j = 0; j < out.size(); j++)
                if (j != i && out.get(j).name.equals(p)) out.get(i).nestedIn = j;
        }
        // interaction factors resolve to a list of factor INDICES and are forced to a FIXED effect
        for (int i = 0; i < fa.length(); i++) {
            JSONArray ia = fa.getJSONObject(i).optJSONArray("interaction");
            if (ia == null) continue;
            for (int k = 0; k < ia.length(); k++)
                for (int j = 0; j < out.size(); j++)
                    if (j != i && out.get(j).name.equals(String.valueOf(ia.opt(k))))
                        out.get(i).of.add(j);
            // An interaction is forced to fixed even if the spec says random.
            out.get(i).effect = "fixed";
        }
        // levels in order of first appearance across the rows. A NESTED factor is keyed by the
        // PAIR (parent level, its own level): school "A" under district 1 is a different school
        // from school "A" under district 2.
        JSONArray rows = spec.optJSONArray("rows");
        if (rows != null) for (int r = 0; r < rows.length(); r++)
            for (int f = 0; f < out.size(); f++) {
                // Levels are collected row by row across all factors. A factor's first level is
                // the first one seen in row order, and that level becomes its reference.
                String k = levelKey(rows.getJSONObject(r), out, f);
                if (k == null || out.get(f).levels.containsKey(k)) continue;
                String t = PlateConstructBuilder.tokenName(k.replace(" / ", "_").replace(" \u00d7 ", "_x_")), base = t;
                int n = 2;
                while (out.get(f).levels.containsValue(t)) t = base + "_" + (n++);   // keep tokens unique
                out.get(f).levels.put(k, t);
            }
        // the reference of a flat factor is its first level; inside an interaction every cell
        // with some part at that part's first level is a reference
        for (Factor f : out) {
            if (f.levels.isEmpty()) continue;
            // The values() iterator of a LinkedHashMap yields insertion order, so this picks the
            // first level seen.
            if (f.of.isEmpty()) f.reference.add(f.levels.values().iterator().next());
            else for (Map.Entry<String, String> e : f.levels.entrySet()) {
                String[] parts = e.getKey().split(" \u00d7 ");
                // Cells are split on " × " and matched by position to the factors in of. A cell is
                // a reference if any part equals that part's first level.
                for (int k = 0; k < parts.length && k < f.of.size(); k++) {
                    Factor part = out.get(f.of.get(k));
                    if (!part.levels.isEmpty()
                            && part.levels.keySet().iterator().next().equals(parts[k]))
                        f.reference.add(e.getValue());
                }
            }
        }
        return out;
    }

    /** Position of {@code f} among the STORED levels arrays. An interaction factor owns no stored
     * array - its level is the tuple of OTHER factors' levels - so only the earlier flat factors
     * count. */
    static int slot(List<Factor> fs, int f) {
        int s = 0;
        // Only flat (non-interaction) factors before f count. With factors [A, A×B, B], B's slot
        // is 1, not 2.
        for (int i = 0; i < f; i++) if (fs.get(i).of.isEmpty()) s++;
        return s;
    }

    /** The level key of one row for a factor: a crossed factor is the TUPLE of its parts, a nested
     * one prepends its parent, a flat one is its own. Null when any part of it is absent. */
    public static String levelKey(JSONObject row, List<Factor> fs, int f) {
        if (!fs.get(f).of.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int k : fs.get(f).of) {
                String part = levelKey(row, fs, k);
                if (part == null) return null;
                if (sb.length() > 0) sb.append(" \u00d7 ");
                sb.append(part);
            }
            return sb.toString();
        }
        JSONArray lv = row.optJSONArray("levels");
        int sl = slot(fs, f);
        // A level array that is missing, too short or null in the slot means this row has no level
        // for the factor.
        if (lv == null || sl >= lv.length() || lv.isNull(sl)) return null;
        String own = String.valueOf(lv.opt(sl)).trim();
        if (own.isEmpty()) return null;
        int p = fs.get(f).nestedIn;
        // p == f is treated as flat, which guards against self-recursion.
        if (p < 0 || p == f) return own;
        String parent = levelKey(row, fs, p);
        // When the parent level is missing, the row falls back to its own level alone rather than
        // dropping the row.
        return parent == null ? own : parent + " / " + own;
    }

    /** Key of a level's effect. */
    public static String effectKey(Factor f, String levelToken, String sfx) {
        return "u_" + f.token + "_" + levelToken + sfx;
    }

    /** Key of one level's SLOPE on a covariate. */
    public static String slopeKey(Factor f, String cov, String levelToken, String sfx) {
        return "v_" + f.token + "_" + cov + "_" + levelToken + sfx;
    }

    /** Key of a factor's group SPREAD parameter. */
    public static String spreadKey(Factor f, String sfx) { return "tau_" + f.token + sfx; }

    /** Key of a slope's own group SPREAD. */
    public static String slopeSpreadKey(Factor f, String cov, String sfx) {
        return "tau_" + f.token + "_" + cov + sfx;
    }

    /** Whether a level carries no own effect: never for a RANDOM factor; for a FIXED one, when it
     * is a reference (for a flat factor only when the model has an intercept). */
    public static boolean reference(Factor f, String levelToken, boolean intercept) {
        if (f.random()) return false;
        return !f.of.isEmpty() ? f.reference.contains(levelToken)
                : intercept && f.reference.contains(levelToken);   // no intercept => every level
    }

    /** The default prior on the SPREAD of a factor's effects. A gaussian response gets a Uniform
     * from zero to twice the response SD; the other families a fixed Uniform(0, 3). */
    public static String defaultSpreadPrior(JSONObject spec, String family) {
        if (!"gaussian".equals(family)) return "Uniform(0.0, 3.0)";
        JSONArray rows = spec.optJSONArray("rows");
        double s = 0, s2 = 0;
        int n = 0;
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            double y = rows.getJSONObject(i).optDouble("y", Double.NaN);
            if (Double.isFinite(y)) { s += y; s2 += y * y; n++; }
        }
        // This is the sample SD from running sums, clamped at zero against rounding. With n < 2 it
        // falls back to SD 1.
        double sd = n > 1 ? Math.sqrt(Math.max(0.0, (s2 - s * s / n) / (n - 1))) : 1.0;
        // The bound is twice the SD, or 2 when the SD is zero, and never below 1e-6. It is printed
        // with three significant digits: SD 1.2345 gives Uniform(0.0, 2.47).
        double hi = Math.max(1e-6, 2.0 * (sd > 0 ? sd : 1.0));
        return "Uniform(0.0, " + new BigDecimal(hi)
                .round(new MathContext(3)).stripTrailingZeros().toPlainString() + ")";
    }

    /** SPEC WITHOUT FACTORS (source spec untouched). Every level that owns an effect becomes a 0/1
     * dummy covariate appended AFTER the spec's own covariates, with the covariate indices of each
     * factor's dummies recorded in {@code columns}. Slopes are not carried. */
    public static JSONObject dummySpec(JSONObject spec, Map<String, List<Integer>> columns) {
        List<Factor> fs = of(spec);
        // Copying through the JSON string means removals and row edits below leave the caller's
        // spec unchanged.
        JSONObject s = new JSONObject(spec.toString());
        s.remove("factors");
        JSONArray covs = s.optJSONArray("covariates") == null ? new JSONArray() : s.getJSONArray("covariates");
        List<String> covNames = new ArrayList<>();
        for (int i = 0; i < covs.length(); i++) covNames.add(String.valueOf(covs.opt(i)));
        JSONArray rows = s.optJSONArray("rows");
        for (int f = 0; f < fs.size(); f++) {
            Factor fa = fs.get(f);
            List<Integer> cols = new ArrayList<>();
            // The intercept defaults to true when the spec does not give it.
            boolean icpt = spec.optBoolean("intercept", true);
            List<String> lv = new ArrayList<>();
            for (Map.Entry<String, String> e : fa.levels.entrySet()) {
                // A flat factor's reference is dropped only with an intercept; an interaction
                // drops every cell in its reference set.
                boolean ref = fa.of.isEmpty()
                        ? icpt && e.getValue().equals(fa.levels.values().iterator().next())
                        : fa.reference.contains(e.getValue());
                if (!ref) lv.add(e.getKey());
            }
            for (String l : lv) {
                // The index of each new column is its position in the growing covariate list, so
                // columns records where each factor's dummies start.
                cols.add(covs.length());
                covs.put(fa.name + " = " + l);
            }
            columns.put(fa.name, cols);
            // each factor appends one 0/1 per non-reference level to every row's x
            if (rows != null) for (int r = 0; r < rows.length(); r++) {
                JSONObject row = rows.getJSONObject(r);
                // The level is read from the source spec's rows because the copy's rows are being
                // edited; the factor indices in fs refer to the source.
                String k = levelKey(spec.getJSONArray("rows").getJSONObject(r), fs, f);
                JSONArray x = row.optJSONArray("x") == null ? new JSONArray() : row.getJSONArray("x");
                spec.getJSONArray("rows").getJSONObject(r).optJSONArray("x");
                // Rows whose level is absent (k null) get all zeros, the same as the reference
                // level.
                for (String l : lv) x.put(l.equals(k) ? 1.0 : 0.0);
                row.put("x", x);
            }
        }
        s.put("covariates", covs);
        // the levels are now carried by the dummy columns
        if (rows != null) for (int r = 0; r < rows.length(); r++) rows.getJSONObject(r).remove("levels");
        // The prediction is dropped because its levels are no longer in a usable form once levels
        // become dummy columns.
        s.remove("predict");
        return s;
    }

    /** Spec with ONE factor removed, its per-row levels preserved so the factor can be put back.
     * {@code leftOutFactors} accumulates the removed factor, its levels and any interactions that
     * named it (read by {@link #withFactorBack}). Returns a NEW spec; the source is untouched. */
    public static JSONObject withoutFactor(JSONObject spec, int f) {
        JSONObject s = new JSONObject(spec.toString());
        JSONArray fa = s.getJSONArray("factors");
        JSONArray nf = new JSONArray();
        String name = fa.getJSONObject(f).optString("name");
        // an INTERACTION factor owns no column in the rows' levels arrays, so no column is removed
        boolean isInteraction = !GlmFactors.of(spec).get(f).of.isEmpty();
        // This slot is computed from the source spec, before removal, so it indexes the rows'
        // current level arrays.
        int sl = slot(GlmFactors.of(spec), f);
        // interactions that name the removed factor leave with it
        JSONArray goneWith = new JSONArray();
        JSONArray nested = new JSONArray();
        for (int i = 0; i < fa.length(); i++) {
            if (i == f) continue;
            JSONObject o = fa.getJSONObject(i);
            JSONArray ia = o.optJSONArray("interaction");
            // A dependent interaction is saved in goneWith instead of being kept.
            if (ia != null && ia.toList().contains(name)) { goneWith.put(o); continue; }
            // a factor nested in the removed one becomes flat
            if (o.has("nestedIn") && name.equals(o.optString("nestedIn"))) {
                o.remove("nestedIn");
                if (o.has("name")) nested.put(o.optString("name"));
            }
            nf.put(o);
        }
        JSONArray kept = new JSONArray();    // this factor's level per row
        JSONArray rows = s.optJSONArray("rows");
        if (rows != null && !isInteraction) for (int r = 0; r < rows.length(); r++) {
            JSONObject row = rows.getJSONObject(r);
            JSONArray lv = row.optJSONArray("levels"), nl = new JSONArray();
            // remember this factor's level id for this row, then carry only the others on
            kept.put(lv != null && sl < lv.length() ? lv.opt(sl) : JSONObject.NULL);
            if (lv != null) {
                for (int i = 0; i < lv.length(); i++) if (i != sl) nl.put(lv.opt(i));
                row.put("levels", nl);
            }
        }
        // An empty factors array is removed rather than left empty, so present() reports false.
        if (nf.length() == 0) s.remove("factors"); else s.put("factors", nf);
        JSONArray lo = s.optJSONArray("leftOutFactors") == null ? new JSONArray() : s.getJSONArray("leftOutFactors");
        JSONObject entry = new JSONObject().put("factor", fa.getJSONObject(f)).put("levels", kept);
        if (goneWith.length() > 0) entry.put("interactions", goneWith);
        if (nested.length() > 0) entry.put("nested", nested);
        lo.put(entry);
        s.put("leftOutFactors", lo);
        // keep the prediction's levels aligned with the rows' levels arrays
        if (!isInteraction && s.optJSONObject("predict") != null
                && s.getJSONObject("predict").optJSONArray("levels") != null) {
            JSONArray pl = s.getJSONObject("predict").getJSONArray("levels"), np = new JSONArray();
            for (int i = 0; i < pl.length(); i++) if (i != sl) np.put(pl.opt(i));
            entry.put("predictLevel", sl < pl.length() ? pl.opt(sl) : JSONObject.NULL);
            s.getJSONObject("predict").put("levels", np);
        }
        return s;
    }

    /** Spec with the k-th left-out factor RESTORED. Inverse of {@link #withoutFactor}. Returns a
     * NEW spec. */
    public static JSONObject withFactorBack(JSONObject spec, int k) {
        JSONObject s = new JSONObject(spec.toString());
        JSONArray lo = s.getJSONArray("leftOutFactors");
        JSONObject entry = lo.getJSONObject(k);
        // The entry is taken out of leftOutFactors, so restoring the same k twice picks different
        // entries.
        lo.remove(k);
        if (lo.length() == 0) s.remove("leftOutFactors");
        JSONArray fa = s.optJSONArray("factors") == null ? new JSONArray() : s.getJSONArray("factors");
        JSONObject factor = entry.getJSONObject("factor");
        boolean interaction = factor.optJSONArray("interaction") != null;
        JSONArray nf = new JSONArray();
        // a returning FLAT factor goes after the other flat factors, since its level is appended
        // to the end of each row's levels array; interactions follow
        for (int i = 0; i < fa.length(); i++) if (fa.getJSONObject(i).optJSONArray("interaction") == null)
            nf.put(fa.getJSONObject(i));
        // A flat factor is placed after all other flat factors, matching the level appended at the
        // end of each row. Its slot is therefore the last one, not its old position.
        if (!interaction) nf.put(factor);
        for (int i = 0; i < fa.length(); i++) if (fa.getJSONObject(i).optJSONArray("interaction") != null)
            nf.put(fa.getJSONObject(i));
        if (interaction) nf.put(factor);
        // interactions removed with it return too
        JSONArray with = entry.optJSONArray("interactions");
        if (with != null) for (int i = 0; i < with.length(); i++) nf.put(with.get(i));
        s.put("factors", nf);
        JSONArray nested = entry.optJSONArray("nested");
        if (nested != null) for (int i = 0; i < nf.length(); i++)
            if (nf.getJSONObject(i).has("name")
                    && nested.toList().contains(nf.getJSONObject(i).optString("name")))
                nf.getJSONObject(i).put("nestedIn", factor.optString("name"));
        if (!interaction) {
            JSONArray levels = entry.optJSONArray("levels"), rows = s.optJSONArray("rows");
            JSONObject pr = s.optJSONObject("predict");
            if (pr != null && pr.optJSONArray("levels") != null && entry.has("predictLevel"))
                pr.getJSONArray("levels").put(entry.get("predictLevel"));
            if (rows != null) for (int r = 0; r < rows.length(); r++) {
                JSONObject row = rows.getJSONObject(r);
                JSONArray lv = row.optJSONArray("levels") == null ? new JSONArray() : row.getJSONArray("levels");
                // Level r is paired to row r by index; rows beyond the saved list get null,
                // meaning no level.
                lv.put(levels != null && r < levels.length() ? levels.opt(r) : JSONObject.NULL);
                row.put("levels", lv);
            }
        }
        return s;
    }

    /** Spec with one factor's effect type set. Returns a NEW spec. */
    public static JSONObject withEffect(JSONObject spec, int f, String effect) {
        JSONObject s = new JSONObject(spec.toString());
        JSONObject o = s.getJSONArray("factors").getJSONObject(f);
        o.put("effect", effect);
        // slopes belong to a RANDOM effect, so any other effect drops them
        if (!"random".equals(effect)) o.remove("slopes");
        return s;
    }

}

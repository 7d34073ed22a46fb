package uk.co.weltevik.minerva.model.constructs;

import cern.jet.stat.Gamma;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a node fragment for a fitted regression: the outcome's expression over
 * the fitted coefficients, and a node for each covariate.
 *
 * <p>Two modes, chosen by the {@code covariates} option:</p>
 * <ul>
 *   <li><b>{@code inputs}</b>: the covariates are value inputs, each set to its
 *       column's mean until the user sets it.</li>
 *   <li><b>{@code data}</b> (the default): the covariates are distributed from
 *       the rows. Columns with few distinct values get their observed
 *       frequencies; continuous ones get the best-fitting family by AIC, or,
 *       with {@code dependence} on and more than one of them, a chained joint
 *       Normal with the data's means and covariance. With dependence off the
 *       strongest neglected pairwise correlation is reported.</li>
 * </ul>
 *
 * <p>A factor becomes a labelled node with a manual table of its level
 * frequencies (within each parent level when it is nested), with indicator and
 * slope transforms partitioned on it. A random factor adds a state for a new
 * level, whose intercept and slopes are drawn from the fitted population. An
 * interaction factor becomes the product of its parts' indicators.</p>
 */
public final class RegressionFittedForm {

    /** At most this many distinct values become a discrete node. */
    static final int FEW = 12;

    private RegressionFittedForm() {}

    /** Fit the spec and build its fragment. */
    public static JSONObject fragment(JSONObject spec, JSONObject options) {
        // A null options object is treated as empty, so every option takes its default:
        // data-distributed covariates with dependence off.
        return fragment(spec, RegressionFit.fit(spec), options == null ? new JSONObject() : options);
    }

    /** Build the fragment for a completed fit. */
    public static JSONObject fragment(JSONObject spec, RegressionFit.Result fit,
            JSONObject options) {
        final boolean inputs = "inputs".equalsIgnoreCase(
                options.optString("covariates", "data"));
        // Entered covariates are independent inputs, so dependence only
        // applies when they are distributed from the data.
        final boolean dependence = options.optBoolean("dependence", false) && !inputs;

        final RegressionFit.Data d = RegressionFit.data(spec);
        final String y = id(spec.optString("outcome", "y").trim().isEmpty()
                ? "y" : spec.optString("outcome", "y"));

        final JSONArray nodes = new JSONArray();
        final List<String> xs = new ArrayList<>();
        final JSONObject notes = new JSONObject();

        // The covariate columns in the data's own units.
        final double[][] raw = rawColumns(spec, d);

        // The continuous covariates, in the order the regression holds them.
        final List<Integer> continuous = new ArrayList<>();

        // Terms and parents added to the outcome's expression beyond the
        // covariates, and the manual tables of the factor nodes.
        String extraTerm = "";
        final List<String> extraParents = new ArrayList<>();
        final Map<String, JSONArray> manual = new LinkedHashMap<>();

        // Regressors of the varying slopes: a value to set, or distributed
        // like any other covariate.
        for (int s = 0; s < d.slopeRegs.size(); s++) {
            final String xid = id(d.slopeRegs.get(s));
            final double[] v = d.slopeRaw[s];
            if (inputs) {
                nodes.put(node(xid, d.slopeRegs.get(s), "ContinuousInterval",
                        "Arithmetic(" + num(mean(v)) + ")", null, "input"));
                notes.put(xid, "A value to set: " + d.slopeRegs.get(s)
                        + " (the column's mean until it is set).");
            } else {
                final double[] distinct = Arrays.stream(v).distinct().sorted().toArray();
                if (distinct.length <= FEW) {
                    nodes.put(discrete(xid, d.slopeRegs.get(s), v, distinct));
                    notes.put(xid, d.slopeRegs.get(s) + ": the observed frequencies of "
                            + "its " + distinct.length + " values (" + v.length + " rows).");
                } else {
                    final String[] best = bestFamily(v);
                    nodes.put(node(xid, d.slopeRegs.get(s), "ContinuousInterval",
                            best[0], null, "input"));
                    notes.put(xid, d.slopeRegs.get(s) + ": " + best[1]
                            + " (maximum likelihood, the lowest AIC of the families tried).");
                }
            }
            extraParents.add(xid);
        }

        // The factors, with the states of each kept for the factors nested in it.
        final Map<String, JSONArray> stateLists = new HashMap<>();
        for (final RegressionFit.FactorFit ff : fit.factors) {
            final boolean random = "random".equals(ff.effect);
            final int L = ff.levels.size();
            final JSONArray st = new JSONArray();
            final JSONArray pr = new JSONArray();
            double total = 0;
            for (final double c : ff.counts) total += c;
            // A random factor reserves an equal share 1/(L+1) for the new-level state, and the
            // observed levels split the rest by frequency. With L = 3 and counts 10, 20, 10, the
            // new level gets 0.25 and the others 0.1875, 0.375 and 0.1875.
            final double newShare = random ? 1.0 / (L + 1) : 0.0;
            for (int l = 0; l < L; l++) st.put(ff.levels.get(l));
            if (random) st.put("A new level");
            // This is recorded before the interaction check so that factors nested in an
            // interaction can still find its states; the map is filled in order, so a parent must
            // come before the factors nested in it.
            stateLists.put(ff.token, st);

            // An interaction of other factors has no node of its own: each of
            // its indicators the model uses is the product of its parts'
            // indicators.
            if (!ff.of.isEmpty()) {
                for (int l = 0; l < L; l++) {
                    final String key = ff.levels.get(l);
                    final String iid = ff.token + "_is_" + RegressionFit.levelToken(key);
                    // Only the indicators that appear among the model's covariates get a node; a
                    // reference level or a dropped level is skipped.
                    if (!d.covs.contains(iid)) continue;
                    // An interaction level's key joins its parts' levels with " × ", in the order
                    // of ff.of, so the k-th part names the level of the k-th factor.
                    final String[] parts = key.split(" \u00d7 ");
                    final List<String> pids = new ArrayList<>();
                    final StringBuilder prod = new StringBuilder();
                    // The loop stops at whichever runs out first, the parts or the factors, so a
                    // level name that itself contains " × " cannot index past ff.of.
                    for (int k = 0; k < parts.length && k < ff.of.size(); k++) {
                        final RegressionFit.FactorFit part =
                                fit.factors.get(ff.of.get(k));
                        final String pid =
                                part.token + "_is_" + RegressionFit.levelToken(parts[k]);
                        pids.add(pid);
                        prod.append(k == 0 ? "" : " * ").append(pid);
                    }
                    nodes.put(node(iid, ff.name + " = " + key, "ContinuousInterval",
                            "Arithmetic(" + prod + ")", pids, "transform"));
                }
                notes.put(ff.token, ff.name + ": the interaction of "
                        + String.join(" and ", ff.ofNames)
                        + " (treatment coding: 0 at either reference).");
                // An interaction has no table and no node of its own, so the indicator, slope and
                // intercept steps below are skipped for it.
                continue;
            }

            if (ff.nestedIn >= 0) {
                // A nested factor: one column of its table per parent state,
                // its levels at their frequencies within that parent level.
                final RegressionFit.FactorFit parent = fit.factors.get(ff.nestedIn);
                final JSONArray pst = stateLists.get(parent.token);
                // When the parent is random, its last state is "A new level", which has no rows of
                // its own.
                final int P = pst.length();
                final boolean parentRandom = "random".equals(parent.effect);
                for (int l = 0; l < st.length(); l++) pr.put(new JSONArray());
                for (int p = 0; p < P; p++) {
                    final String plevel = pst.getString(p);
                    final boolean newParent = parentRandom && p == P - 1;
                    // The rows within this parent level.
                    double inParent = 0;
                    for (int l = 0; l < L; l++) {
                        // A nested level's name carries its parent level as a "parent / " prefix,
                        // and this is what ties the level to its parent column.
                        if (ff.levels.get(l).startsWith(plevel + " / "))
                            inParent += ff.counts[l];
                    }
                    for (int l = 0; l < st.length(); l++) {
                        final double v;
                        // Index L exists only when this factor is random, because st has one extra
                        // state only then.
                        if (l == L) {
                            // The new-level state: certain under a new parent,
                            // otherwise its share.
                            v = newParent ? 1.0 : newShare;
                        } else if (newParent) {
                            // Under a new parent a fixed factor spreads evenly
                            // over its levels; a random one takes the new level.
                            v = random ? 0.0 : 1.0 / L;
                        } else if (inParent > 0
                                && ff.levels.get(l).startsWith(plevel + " / ")) {
                            // A level's share within its parent level in the rows.
                            v = (1.0 - newShare) * ff.counts[l] / inParent;
                        } else {
                            v = 0.0;
                        }
                        pr.getJSONArray(l).put(v);
                    }
                }
                final JSONObject fnode = node(ff.token, ff.name, "Labelled", null,
                        Arrays.asList(parent.token), "input")
                        .put("simulated", false).put("states", st);
                nodes.put(fnode);
                manual.put(ff.token, pr);
                notes.put(ff.token, ff.name + " within " + parent.name
                        + ": its levels at their frequencies within each " + parent.name
                        + (random ? ", and a new level drawn from the fitted population" : "")
                        + ".");
            } else {
                for (int l = 0; l < L; l++)
                    pr.put(new JSONArray().put((1.0 - newShare) * ff.counts[l] / Math.max(1, total)));
                if (random) pr.put(new JSONArray().put(newShare));
                final JSONObject fnode = node(ff.token, ff.name, "Labelled", null, null, "input")
                        .put("simulated", false).put("states", st);
                nodes.put(fnode);
                manual.put(ff.token, pr);
                notes.put(ff.token, ff.name + ": its levels at their frequencies in the rows"
                        + (random ? ", and a new level drawn from the fitted population" : "") + ".");
            }

            // Treatment-coded indicators, existing where the model uses them.
            for (int l = 0; l < L; l++) {
                final String iid = ff.token + "_is_" + RegressionFit.levelToken(ff.levels.get(l));
                if (!d.covs.contains(iid)) continue;
                final JSONArray exprs = new JSONArray();
                // The indicator is 1 in its own level's state and 0 in every other state,
                // including the new level, so a new level behaves like the reference.
                for (int k = 0; k < st.length(); k++)
                    exprs.put("Arithmetic(" + (k == l ? "1" : "0") + ")");
                nodes.put(node(iid, ff.name + " = " + ff.levels.get(l), "ContinuousInterval",
                        "", Arrays.asList(ff.token), "transform")
                        .put("partitionOn", new JSONArray().put(ff.token))
                        .put("expressions", exprs));
            }
            // The slopes that vary by this factor: the regressor within each
            // level the model uses, partitioned on the factor.
            for (final RegressionFit.SlopeFit sf : ff.slopes) {
                final String xid = id(sf.regressor);
                for (int l = 0; l < L; l++) {
                    final String cid = sf.token + "_by_" + ff.token + "_"
                            + RegressionFit.levelToken(ff.levels.get(l));
                    if (!d.covs.contains(cid)) continue;
                    final JSONArray exprs = new JSONArray();
                    for (int k = 0; k < st.length(); k++)
                        exprs.put("Arithmetic(" + (k == l ? xid : "0") + ")");
                    nodes.put(node(cid, sf.regressor + " at " + ff.name + " = " + ff.levels.get(l),
                            "ContinuousInterval", "",
                            Arrays.asList(ff.token, xid), "transform")
                            .put("partitionOn", new JSONArray().put(ff.token))
                            .put("expressions", exprs));
                }
                // A new level's slope: zero at the observed levels, drawn from
                // the fitted population at the new one.
                final String vid = "v_" + sf.token + "_" + ff.token + "_new";
                final JSONArray exprs = new JSONArray();
                for (int k = 0; k < L; k++) exprs.put("Arithmetic(0)");
                // The variance is floored at 1e-12 so that a zero fitted tau still gives a proper
                // Normal.
                exprs.put("Normal(" + num(sf.mu) + ", " + num(Math.max(sf.tau * sf.tau, 1e-12)) + ")");
                nodes.put(node(vid, "Slope of " + sf.regressor + " for a new " + ff.name,
                        "ContinuousInterval", "",
                        Arrays.asList(ff.token), "transform")
                        .put("partitionOn", new JSONArray().put(ff.token))
                        .put("expressions", exprs));
                // This term is added to the outcome's expression directly, apart from the
                // coefficients, so the new level's slope is multiplied by the regressor's own
                // node.
                extraTerm += " + " + vid + " * " + xid;
                extraParents.add(vid);
                notes.put(vid, "A new level's slope of " + sf.regressor + ": Normal("
                        + num(sf.mu) + ", " + num(sf.tau) + "^2) by REML and empirical Bayes"
                        + (sf.failure != null ? ". Maximum likelihood failed for " + sf.failure : "") + ".");
            }
            // A new level's intercept: zero at the observed levels, drawn from
            // the fitted population at the new one.
            if (random) {
                final String uid = "u_" + ff.token + "_new";
                final JSONArray exprs = new JSONArray();
                for (int k = 0; k < L; k++) exprs.put("Arithmetic(0)");
                // As with the slopes, the variance tau² is floored at 1e-12 so a degenerate
                // population still gives a valid Normal.
                exprs.put("Normal(" + num(ff.mu0) + ", " + num(Math.max(ff.tau * ff.tau, 1e-12)) + ")");
                nodes.put(node(uid, "Intercept of a new " + ff.name,
                        "ContinuousInterval", "", Arrays.asList(ff.token), "transform")
                        .put("partitionOn", new JSONArray().put(ff.token))
                        .put("expressions", exprs));
                extraTerm += " + " + uid;
                extraParents.add(uid);
                notes.put(uid, "A new level's intercept: Normal(" + num(ff.mu0) + ", "
                        + num(ff.tau) + "^2) by REML and empirical Bayes"
                        + (ff.failure != null ? ". Maximum likelihood failed for " + ff.failure : "") + ".");
            }
        }

        // All q covariate ids go into xs, in the regression's column order, because eta pairs the
        // coefficients with xs by position. Only the first q0 columns are plain covariates that
        // need their own nodes; the rest are the indicator and slope columns built above.
        for (int j = 0; j < d.q; j++) {
            final String xid = id(d.covs.get(j));
            xs.add(xid);
            if (j >= d.q0) continue; // only the first q0 columns get nodes here
            double[] v = raw[j];
            if (inputs) {
                nodes.put(node(xid, d.covs.get(j), "ContinuousInterval",
                        "Arithmetic(" + num(mean(v)) + ")", null, "input"));
                notes.put(xid, "A value to set: " + d.covs.get(j)
                        + " (the column's mean until it is set).");
                continue;
            }
            // Small sets of distinct values, such as 0/1 flags, become a discrete node, and
            // anything larger is treated as continuous.
            final double[] distinct = Arrays.stream(v).distinct().sorted().toArray();
            if (distinct.length <= FEW) {
                nodes.put(discrete(xid, d.covs.get(j), v, distinct));
                notes.put(xid, d.covs.get(j) + ": the observed frequencies of its "
                        + distinct.length + " values (" + v.length + " rows).");
            } else {
                continuous.add(j);
            }
        }

        // Continuous covariates: marginals as the data gives them, or - when
        // dependence is asked for - chained so the joint is reproduced.
        if (!inputs) {
            // The chain needs at least two continuous covariates; with one or none it falls back
            // to the per-column marginals below.
            if (dependence && continuous.size() > 1) {
                chain(nodes, notes, d, raw, continuous);
            } else {
                for (final int j : continuous) {
                    final String[] best = bestFamily(raw[j]);
                    nodes.put(node(id(d.covs.get(j)), d.covs.get(j), "ContinuousInterval",
                            best[0], null, "input"));
                    notes.put(id(d.covs.get(j)), d.covs.get(j) + ": " + best[1]
                            + " (maximum likelihood, the lowest AIC of the families tried).");
                }
                // The strongest neglected dependence is reported.
                final String dropped = strongestCorrelation(d, raw, continuous);
                if (dropped != null) notes.put("_dropped", dropped);
            }
        }

        // The outcome's parents, with the trials or exposure where the family
        // needs them.
        final List<String> par = new ArrayList<>(xs);
        par.addAll(extraParents);
        String trials = null;
        String exposure = null;
        if ("binomial".equals(fit.family)) {
            // The id is kept clear of the covariate ids so it cannot clash with a column named
            // "trials".
            trials = uniqueId("trials", xs);
            // The trials are given as their observed discrete frequencies, whatever their number
            // of distinct values.
            final double[] m = column(spec, "trials");
            nodes.put(discrete(trials, "trials", m, Arrays.stream(m).distinct().sorted().toArray()));
            par.add(trials);
        }
        if ("poisson".equals(fit.family) && hasField(spec, "exposure")) {
            exposure = uniqueId("exposure", xs);
            final double[] e = column(spec, "exposure");
            final String[] best = bestFamily(e);
            nodes.put(node(exposure, "exposure", "ContinuousInterval", best[0], null, "input"));
            par.add(exposure);
        }

        final String how = fit.estimate + (fit.reason != null ? " (" + fit.reason + ")" : "")
                + ", from " + fit.n + " rows";
        switch (fit.family) {
            case "gaussian": {
                // The mean is its own node, and the outcome is Normal around it
                // with the residual variance.
                final String mean = uniqueId(y + "_mean", xs);
                nodes.put(node(mean, "Mean of " + y, "ContinuousInterval",
                        "Arithmetic(" + eta(fit, 0, xs) + extraTerm + ")", par, "transform"));
                nodes.put(node(y, y, "ContinuousInterval",
                        "Normal(" + mean + ", " + num(fit.sigma * fit.sigma) + ")",
                        Arrays.asList(mean), "prediction"));
                notes.put(y, "Fitted linear regression of " + y + ": coefficients and the "
                        + "residual SD " + num(fit.sigma) + " by " + how + ".");
                break;
            }
            case "bernoulli":
            case "binomial": {
                final String e = eta(fit, 0, xs) + extraTerm;
                final boolean logit = "logit".equals(fit.link);
                if ("binomial".equals(fit.family)) {
                    // The logit form is written out as the logistic function, and any other link
                    // is taken as probit through phi.
                    final String p = logit ? "1 / (1 + exp(-(" + e + ")))" : "phi(" + e + ")";
                    nodes.put(node(y, y, "IntegerInterval",
                            "Binomial(" + trials + ", " + p + ")", par, "prediction"));
                } else {
                    nodes.put(node(y, y, "Boolean",
                            logit ? "MultinomialLogit(" + e + ")" : "Probit(" + e + ", 1, 0)",
                            par, "prediction"));
                }
                notes.put(y, "Fitted " + (logit ? "logistic" : "probit") + " regression of "
                        + y + ": " + how + ".");
                break;
            }
            case "poisson": {
                final String mu = "exp(" + eta(fit, 0, xs) + extraTerm + ")"
                        + (exposure != null ? " * " + exposure : "");
                nodes.put(node(y, y, "IntegerInterval", "Poisson(" + mu + ")", par, "prediction"));
                notes.put(y, "Fitted Poisson regression of " + y + ": " + how + ".");
                break;
            }
            case "categorical": {
                final StringBuilder s = new StringBuilder("MultinomialLogit(");
                // There is one linear predictor per block of fit.raw. The note names the first
                // category as the reference.
                for (int b = 0; b < fit.raw.length; b++) s.append(b == 0 ? "" : ", ").append(eta(fit, b, xs));
                final JSONObject n = node(y, y, "Labelled", s.append(")").toString(), par, "prediction");
                n.put("states", new JSONArray(fit.categories));
                nodes.put(n);
                notes.put(y, "Fitted multinomial regression of " + y + " ("
                        + fit.categories.get(0) + " the reference): " + how + ".");
                break;
            }
            case "ordinal": {
                final StringBuilder s = new StringBuilder("Probit(" + eta(fit, 0, xs) + ", 1");
                // The cut points are appended after the unit scale, in order, lowest level first.
                for (final double c : fit.cutsRaw) s.append(", ").append(num(c));
                final JSONObject n = node(y, y, "Labelled", s.append(")").toString(), par, "prediction");
                n.put("states", new JSONArray(fit.categories));
                nodes.put(n);
                notes.put(y, "Fitted ordinal (ordered probit) regression of " + y
                        + ", lowest level first: " + how + ".");
                break;
            }
            default:
                throw new IllegalArgumentException("No fitted form for the family " + fit.family);
        }

        // Lay the nodes out with the plate builder; notes and manual tables
        // are attached to its output below.
        final JSONObject sub = PlateConstructBuilder.build(
                new JSONObject().put("nodes", nodes).put("plates", new JSONArray()),
                new JSONObject(), "Fitted " + y);

        final JSONArray out = sub.getJSONArray("nodes");
        for (int i = 0; i < out.length(); i++) {
            final JSONObject n = out.getJSONObject(i);
            final String note = notes.optString(n.getString("id"), null);
            if (note != null) n.put("description", note);
            // A factor's table is the manual one built above, in place of the
            // simulated default.
            final JSONArray probs = manual.get(n.getString("id"));
            if (probs != null) {
                n.getJSONObject("configuration").put("table",
                        new JSONObject().put("type", "Manual").put("probabilities", probs));
                // The simulated flag is dropped because the manual table now stands in for the
                // simulated one.
                n.getJSONObject("configuration").remove("simulated");
            }
        }
        sub.put("fit", fit.toJson());
        if (notes.has("_dropped")) sub.put("droppedDependence", notes.getString("_dropped"));
        return sub;
    }

    // --- The expression -----------------------------------------------------

    /**
     * The linear predictor of one block as an expression over the covariate ids.
     */
    static String eta(final RegressionFit.Result fit, final int block, final List<String> xs) {
        final StringBuilder s = new StringBuilder();
        final double[] b = fit.raw[block];
        int k = 0;
        // The intercept, when there is one, is the first coefficient, so k runs one position ahead
        // of j.
        if (fit.intercept) s.append(num(b[k++]));
        for (int j = 0; j < xs.size(); j++, k++) {
            final double c = b[k];
            // Signs are written into the operator, giving "a - 2 * x" rather than "a + -2 * x". A
            // lone first term keeps its own sign.
            if (s.length() == 0) s.append(num(c)).append(" * ").append(xs.get(j));
            else s.append(c < 0 ? " - " : " + ").append(num(Math.abs(c))).append(" * ").append(xs.get(j));
        }
        // With no intercept and no covariates the predictor is the constant 0.
        return s.length() == 0 ? "0" : s.toString();
    }

    /** A value at ten significant figures, without trailing zeros; "0" for zero or non-finite. */
    static String num(final double v) {
        // Non-finite values are written as 0 so that the expression always parses.
        // BigDecimal(double) would throw on NaN or infinity.
        if (v == 0 || !Double.isFinite(v)) return "0";
        final String s = new BigDecimal(v)
                .round(new MathContext(10)).stripTrailingZeros().toPlainString();
        return s;
    }

    private static double[][] rawColumns(final JSONObject spec, final RegressionFit.Data d) {
        final double[][] out = new double[d.q][d.n];
        for (int j = 0; j < d.q; j++)
            for (int i = 0; i < d.n; i++) out[j][i] = d.z[i][j] * d.sd[j] + d.mean[j];
        return out;
    }

    private static JSONObject discrete(final String id, final String name, final double[] v,
            final double[] states) {
        final double[] cnt = new double[states.length];
        // Every value is present in states, because states is the sorted set of distinct values of
        // v, so the binary search always finds an index.
        for (final double x : v) cnt[Arrays.binarySearch(states, x)]++;
        final JSONArray st = new JSONArray();
        final JSONArray pr = new JSONArray();
        for (int k = 0; k < states.length; k++) {
            st.put(stateLabel(states[k]));
            pr.put(cnt[k] / v.length);
        }
        final JSONObject n = node(id, name, "DiscreteReal", null, null, "input");
        n.put("states", st).put("probabilities", pr).put("simulated", false);
        return n;
    }

    private static String stateLabel(final double v) {
        // Whole numbers are labelled like "3.0" and others use Java's default form, so the labels
        // match those of a double.
        return v == Math.rint(v) ? String.valueOf((long) v) + ".0" : String.valueOf(v);
    }

    /**
     * The family whose maximum-likelihood fit to the data is best by AIC, as an
     * expression and a description. Normal always; for positive data also
     * LogNormal, Gamma, Weibull and Exponential. Constant data gives an
     * Arithmetic of its mean.
     */
    static String[] bestFamily(final double[] v) {
        final int n = v.length;
        final double m = mean(v);
        double var = 0;
        for (final double x : v) var += (x - m) * (x - m);
        // This is the maximum-likelihood variance, dividing by n rather than n - 1, which is what
        // the likelihoods below assume.
        var /= n;
        final double sd = Math.sqrt(var);
        final TreeMap<Double, String[]> byAic = new TreeMap<>();

        if (sd > 0) {
            // AIC = 2k - 2(logLik), k the parameters estimated.
            final double ll = -0.5 * n * (Math.log(2 * Math.PI * var) + 1);
            // The TreeMap is keyed by AIC, so the lowest AIC comes first. A tie with an existing
            // key replaces the earlier family.
            byAic.put(4 - 2 * ll, new String[] { "Normal(" + num(m) + ", " + num(var) + ")",
                    "Normal, mean " + num(m) + ", SD " + num(sd) });
        }
        final boolean positive = Arrays.stream(v).allMatch(x -> x > 0);
        if (positive && sd > 0) {
            double lm = 0, lv = 0, sl = 0;
            for (final double x : v) { lm += Math.log(x); sl += Math.log(x); }
            lm /= n;
            for (final double x : v) lv += (Math.log(x) - lm) * (Math.log(x) - lm);
            lv /= n;
            if (lv > 0) {
                // This is the Normal log-likelihood of the logs, minus Σln x, the Jacobian of the
                // log transform.
                final double ll = -0.5 * n * (Math.log(2 * Math.PI * lv) + 1) - sl;
                byAic.put(4 - 2 * ll, new String[] { "LogNormal(" + num(lm) + ", " + num(Math.sqrt(lv)) + ")",
                        "LogNormal, log-mean " + num(lm) + ", log-SD " + num(Math.sqrt(lv)) });
            }
            // Gamma: the shape from a closed-form start, refined by Newton on
            // log(k) - digamma(k) = log(mean) - mean(log); the scale follows.
            double s = Math.log(m) - lm;
            // This is the usual closed-form approximation for the shape, used as the Newton start.
            double k = (3 - s + Math.sqrt((s - 3) * (s - 3) + 24 * s)) / (12 * s);
            if (s > 0) {
                for (int it = 0; it < 50 && s > 0; it++) {
                    final double f = Math.log(k) - digamma(k) - s;
                    final double df = 1 / k - trigamma(k);
                    final double nk = k - f / df;
                    // The iteration stops on a non-positive step, keeping the last good k, or when
                    // the relative change falls below 1e-12.
                    if (!(nk > 0) || Math.abs(nk - k) < 1e-12 * k) { k = nk > 0 ? nk : k; break; }
                    k = nk;
                }
                if (k > 0 && s > 0) {
                    final double th = m / k;
                    // This is the Gamma log-likelihood with the scale at its estimate m/k, so Σx/θ
                    // equals n·m/θ.
                    final double ll = (k - 1) * sl - n * m / th - n * k * Math.log(th) - n * logGamma(k);
                    byAic.put(4 - 2 * ll, new String[] { "Gamma(" + num(k) + ", " + num(th) + ")",
                            "Gamma, shape " + num(k) + ", scale " + num(th) });
                }
            }
            // Weibull by Newton on the shape, and the scale in closed form.
            double c = 1.2 / Math.max(Math.sqrt(lv), 1e-6);
            for (int it = 0; it < 100; it++) {
                double a = 0, b = 0, b2 = 0;
                for (final double x : v) {
                    final double xc = Math.pow(x, c), lx = Math.log(x);
                    a += xc; b += xc * lx; b2 += xc * lx * lx;
                }
                // This is the profile score for the shape: Σxᶜln x / Σxᶜ − 1/c − mean(ln x) = 0.
                final double g = b / a - 1 / c - lm;
                final double dg = (b2 * a - b * b) / (a * a) + 1 / (c * c);
                final double nc = c - g / dg;
                // On an invalid step the shape is left at its last finite value.
                if (!(nc > 0) || !Double.isFinite(nc)) break;
                if (Math.abs(nc - c) < 1e-12 * c) { c = nc; break; }
                c = nc;
            }
            double a = 0;
            for (final double x : v) a += Math.pow(x, c);
            // The scale is (Σxᶜ/n)^(1/c), the maximum-likelihood estimate given the shape.
            final double lam = Math.pow(a / n, 1 / c);
            if (c > 0 && lam > 0 && Double.isFinite(lam)) {
                final double ll = n * Math.log(c) - n * c * Math.log(lam) + (c - 1) * sl
                        - a / Math.pow(lam, c);
                byAic.put(4 - 2 * ll, new String[] { "Weibull(" + num(c) + ", " + num(lam) + ")",
                        "Weibull, shape " + num(c) + ", scale " + num(lam) });
            }
            // Exponential: the rate is the mean's reciprocal, and its
            // log-likelihood at that rate is n*ln(rate) - n.
            final double ll = n * Math.log(1 / m) - n;
            // The Exponential has one parameter, so its AIC uses 2 rather than 4.
            byAic.put(2 - 2 * ll, new String[] { "Exponential(" + num(1 / m) + ")", "Exponential, rate " + num(1 / m) });
        }
        // The map is empty only when sd is 0, that is, when every value is the same. Empty input
        // gives a mean of 0 and a NaN sd, and lands here too.
        if (byAic.isEmpty()) return new String[] { "Arithmetic(" + num(m) + ")", "a constant (every value " + num(m) + ")" };
        return byAic.firstEntry().getValue();
    }

    // --- Dependence among the continuous covariates -------------------------

    /**
     * Chain the continuous covariates one node at a time: each a Normal with
     * the conditional mean and variance given its predecessors, so the joint
     * the chain implies is a multivariate Normal with the data's means and
     * covariance.
     */
    private static void chain(final JSONArray nodes, final JSONObject notes,
            final RegressionFit.Data d, final double[][] raw, final List<Integer> cont) {
        final int k = cont.size();
        final int n = d.n;
        final double[] mu = new double[k];
        final double[][] s = new double[k][k];
        for (int a = 0; a < k; a++) mu[a] = mean(raw[cont.get(a)]);
        for (int a = 0; a < k; a++) {
            for (int b = 0; b < k; b++) {
                double c = 0;
                for (int i = 0; i < n; i++)
                    c += (raw[cont.get(a)][i] - mu[a]) * (raw[cont.get(b)][i] - mu[b]);
                // This is the population covariance, dividing by n, which matches the variances
                // used in bestFamily.
                s[a][b] = c / n;
            }
        }
        for (int a = 0; a < k; a++) {
            // The regression of a on its predecessors.
            double[] w = new double[a];
            double v = s[a][a];
            if (a > 0) {
                final double[][] sp = new double[a][a];
                final double[] sa = new double[a];
                for (int i = 0; i < a; i++) {
                    sa[i] = s[a][i];
                    for (int j = 0; j < a; j++) sp[i][j] = s[i][j];
                }
                // The weights solve Σ_pp·w = Σ_pa, and the conditional variance is then s_aa −
                // w·Σ_pa. If the solve fails, the node keeps its marginal variance and has no
                // parents.
                final double[] sol = RegressionFit.solveSpd(sp, sa);
                if (sol != null) {
                    w = sol;
                    for (int i = 0; i < a; i++) v -= w[i] * sa[i];
                }
            }
            final StringBuilder m = new StringBuilder(num(mu[a]));
            final List<String> parents = new ArrayList<>();
            for (int i = 0; i < a; i++) {
                // A predecessor with zero weight is left out of the parents.
                if (w[i] == 0) continue;
                final String pid = id(d.covs.get(cont.get(i)));
                parents.add(pid);
                m.append(w[i] < 0 ? " - " : " + ").append(num(Math.abs(w[i])))
                        .append(" * (").append(pid).append(" - ").append(num(mu[i])).append(")");
            }
            final String xid = id(d.covs.get(cont.get(a)));
            nodes.put(node(xid, d.covs.get(cont.get(a)), "ContinuousInterval",
                    "Normal(" + m + ", " + num(Math.max(v, 1e-12)) + ")", parents, "input"));
            notes.put(xid, d.covs.get(cont.get(a)) + ": jointly Normal with the other continuous"
                    + " covariates (the data's means and covariance), given "
                    + (parents.isEmpty() ? "nothing" : String.join(", ", parents)) + ".");
        }
    }

    /**
     * The largest pairwise correlation among the continuous covariates, or
     * {@code null} when no pair is correlated.
     */
    private static String strongestCorrelation(final RegressionFit.Data d, final double[][] raw,
            final List<Integer> cont) {
        String out = null;
        double best = 0;
        for (int a = 0; a < cont.size(); a++) {
            for (int b = a + 1; b < cont.size(); b++) {
                final double r = corr(raw[cont.get(a)], raw[cont.get(b)]);
                // Only a strictly larger magnitude replaces the current pair, so ties keep the
                // first pair found and all-zero correlations give null.
                if (Math.abs(r) > Math.abs(best)) {
                    best = r;
                    out = d.covs.get(cont.get(a)) + " and " + d.covs.get(cont.get(b))
                            + ", correlation " + num(Math.round(r * 1000.0) / 1000.0);
                }
            }
        }
        return out;
    }

    // --- Node construction --------------------------------------------------

    private static JSONObject node(final String id, final String name, final String type,
            final String expression, final List<String> parents, final String role) {
        final JSONObject n = new JSONObject()
                .put("kind", "node").put("key", id).put("name", name)
                .put("nodeType", type).put("role", role);
        if (expression != null) n.put("expression", expression);
        if (parents != null && !parents.isEmpty()) n.put("parents", new JSONArray(parents));
        return n;
    }

    /**
     * The node id for a column name. A token that the expression language
     * reads as one of its own names (e, pi, phi, sd, t, dt) gets a
     * {@code _value} suffix; the name itself is unchanged.
     */
    public static String id(final String name) {
        final String t = PlateConstructBuilder.tokenName(name);
        // The match ignores case, so "E" and "PI" get the suffix too.
        return t.matches("(?i)e|pi|phi|sd|t|dt") ? t + "_value" : t;
    }

    private static String uniqueId(final String want, final List<String> taken) {
        String s = want;
        int i = 2;
        while (taken.contains(s)) s = want + "_" + i++;
        return s;
    }

    private static boolean hasField(final JSONObject spec, final String f) {
        final JSONArray rows = spec.optJSONArray("rows");
        for (int i = 0; rows != null && i < rows.length(); i++)
            if (rows.getJSONObject(i).has(f)) return true;
        return false;
    }

    private static double[] column(final JSONObject spec, final String f) {
        // The spec is parsed again here to read the trials or exposure column.
        final RegressionFit.Data d = RegressionFit.data(spec);
        return "trials".equals(f) ? d.m : d.e;
    }

    static double mean(final double[] v) {
        double s = 0;
        for (final double x : v) s += x;
        return v.length == 0 ? 0 : s / v.length;
    }

    private static double corr(final double[] a, final double[] b) {
        final double ma = mean(a), mb = mean(b);
        double sab = 0, saa = 0, sbb = 0;
        for (int i = 0; i < a.length; i++) {
            sab += (a[i] - ma) * (b[i] - mb);
            saa += (a[i] - ma) * (a[i] - ma);
            sbb += (b[i] - mb) * (b[i] - mb);
        }
        // A constant column has correlation 0, so it is never reported.
        return saa > 0 && sbb > 0 ? sab / Math.sqrt(saa * sbb) : 0;
    }

    private static double digamma(double x) {
        double r = 0;
        // The argument is shifted up to 6 or more by the recurrence ψ(x) = ψ(x+1) − 1/x, and the
        // asymptotic series is then used there.
        for (; x < 6; x += 1) r -= 1 / x;
        final double f = 1 / (x * x);
        return r + Math.log(x) - 0.5 / x
                - f * (1.0 / 12 - f * (1.0 / 120 - f * (1.0 / 252 - f * (1.0 / 240 - f / 132))));
    }

    private static double trigamma(double x) {
        double r = 0;
        // Trigamma uses the same shift, with ψ'(x) = ψ'(x+1) + 1/x².
        for (; x < 6; x += 1) r += 1 / (x * x);
        final double f = 1 / (x * x);
        return r + 1 / x + f / 2 + f / x * (1.0 / 6 - f * (1.0 / 30 - f * (1.0 / 42 - f / 30)));
    }

    private static double logGamma(final double x) {
        return Gamma.logGamma(x);
    }

}

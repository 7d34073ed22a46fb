package uk.co.weltevik.minerva.model.hypothesis;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.constructs.ConstructAlternatives;
import uk.co.weltevik.minerva.model.constructs.Constructs;
import uk.co.weltevik.minerva.model.dbn.DbnHypothesis;

/**
 * Choose between candidate Models: turn each one's log evidence into a Bayes factor
 * against the best and into a posterior probability over the candidates.
 *
 * <p>Every number this produces is <em>comparative</em> &mdash; evidence {@code p(data|model)},
 * never "the probability that the model is true". Priors are <b>equal by default</b> and, when
 * they are not, a warning names the resulting equal-priors figure; the Bayes factor is shown
 * beside the posterior.
 *
 * <p>A candidate with no log evidence yet is reported back as missing (it cannot be ranked on a
 * guess); the caller is expected to calculate it and ask again.
 */
public final class ModelComparison {

    private ModelComparison() {
    }

    public static JSONObject compare(JSONObject config) {
        JSONArray cands = config.optJSONArray("candidates");
        JSONObject out = new JSONObject();
        if (cands == null || cands.length() < 2) {
            return out.put("error", "A comparison needs at least two networks.");
        }

        // Calculate the evidence of any "dbn" candidate that has none yet, from its step.
        for (int i = 0; i < cands.length(); i++) {
            JSONObject c = cands.getJSONObject(i);
            // Only "dbn" candidates are calculated here; other constructs must arrive with their
            // evidence or be reported missing.
            if (!"dbn".equalsIgnoreCase(c.optString("construct"))) {
                continue;
            }
            if (c.has("logEvidence") && !c.isNull("logEvidence")) {
                continue;
            }
            JSONObject spec = c.optJSONObject("spec");
            JSONObject step = (spec == null) ? null : spec.optJSONObject("step");
            if (step == null) {
                return out.put("error", "“" + c.optString("label") + "” has no step to calculate.");
            }
            try {
                DbnHypothesis.Statics s = DbnHypothesis.calculate(step, c.optJSONObject("options"));
                // Non-finite results are not stored, so such a candidate is reported as missing
                // further down instead of being ranked.
                if (Double.isFinite(s.logEvidence)) {
                    c.put("logEvidence", s.logEvidence);
                }
                // Sampling error of this step's figure, so a Bayes factor too close to call can be marked.
                if (Double.isFinite(s.logEvidenceSe)) {
                    c.put("logEvidenceSe", s.logEvidenceSe);
                }
                // The step's evidence on the series' scale, where the calculation gives one.
                if (Double.isFinite(s.seriesLogEvidence)) {
                    c.put("seriesLogEvidence", s.seriesLogEvidence);
                }
                c.put("route", s.route);
            } catch (RuntimeException e) {
                return out.put("error", "“" + c.optString("label") + "” could not be calculated: " + e.getMessage());
            }
        }

        // The candidates must have learned from the same data, in the same form: a Bayes factor is
        // over one data set.
        String sig0 = null, label0 = null, content0 = null;
        for (int i = 0; i < cands.length(); i++) {
            JSONObject c = cands.getJSONObject(i);
            String sig = ConstructAlternatives.dataSignature(c.optString("construct"), c.optJSONObject("spec"));
            String content = ConstructAlternatives.dataContent(c.optString("construct"), c.optJSONObject("spec"));
            if (sig == null) {
                return out.put("error", "“" + c.optString("label")
                        + "” is not a network Model comparison can compare yet.");
            }
            if (sig0 == null) {
                sig0 = sig;
                content0 = content;
                label0 = c.optString("label");
            } else {
                // Data content is compared before the signature, so different data is reported
                // ahead of a difference in scale or form.
                if (!content0.equals(content)) {
                    return out.put("error",
                            "“" + c.optString("label") + "” learns from different data than “" + label0
                            + "”: a comparison needs every network to learn from the same data.")
                            .put("dataDiffer", c.optString("id"));
                }
                // Same data, two scales: a count network scores the probability of its count
                // pattern, a measurement network the density of a real value, so their evidences
                // cannot be compared.
                if (!sig0.equals(sig)) {
                    // A signature ending in "|counts" marks the count scale; a mismatch involving
                    // one is reported as counts against measurements, and any other mismatch as a
                    // difference in form.
                    if (sig.endsWith("|counts") || sig0.endsWith("|counts")) {
                        return out.put("error",
                                "“" + c.optString("label") + "” treats the values as "
                                + (sig.endsWith("|counts") ? "counts" : "measurements") + " and “" + label0
                                + "” as " + (sig0.endsWith("|counts") ? "counts" : "measurements")
                                + ": the probability of a count and the density of a measurement are not on the"
                                + " same scale, so they cannot be compared.")
                                .put("dataDiffer", c.optString("id"));
                    }
                    // A summary and one node per observation learn the same, but their evidence
                    // differs by a constant of the data alone, so they are not ranked together.
                    return out.put("error",
                            "“" + c.optString("label") + "” holds its data in a different form than “" + label0
                            + "” (a summary, or one node per observation). The two forms learn the same, but"
                            + " their evidence differs by a constant of the data alone, so a comparison needs"
                            + " every network to hold its data in the same form.")
                            .put("dataDiffer", c.optString("id"));
                }
            }
        }

        int k = cands.length();
        double[] lz = new double[k];
        double[] prior = new double[k];
        List<String> missing = new ArrayList<>();
        double priorSum = 0;
        boolean userPriors = false;
        boolean useExact = config.optBoolean("exact", true);
        // Whether each figure is exact, and the figure as given before any exact substitution.
        boolean[] exact = new boolean[k];
        double[] given = new double[k];
        // With a series among the candidates, a candidate's series-scale evidence is used when it has one.
        boolean seriesPresent = false;
        for (int i = 0; i < k; i++) {
            if ("timeSeries".equalsIgnoreCase(cands.getJSONObject(i).optString("construct"))) {
                seriesPresent = true;
            }
        }
        for (int i = 0; i < k; i++) {
            JSONObject c = cands.getJSONObject(i);
            given[i] = (c.has("logEvidence") && !c.isNull("logEvidence"))
                    ? c.optDouble("logEvidence", Double.NaN) : Double.NaN;
            // With a time series present, a candidate's series-scale figure replaces its step
            // figure, so the step and the series are measured on the same data.
            if (seriesPresent && c.has("seriesLogEvidence")) {
                given[i] = c.optDouble("seriesLogEvidence", given[i]);
            }
            // Where the evidence is computable in closed form, that exact figure replaces the given one.
            double ex = useExact ? ExactEvidence.logEvidence(c.optString("construct", ""), c.optJSONObject("spec"))
                    : Double.NaN;
            exact[i] = Double.isFinite(ex);
            // An exact figure wins over the given one whenever it is finite; given[i] keeps the
            // estimate so the row can show what was replaced.
            lz[i] = exact[i] ? ex : given[i];
            // Put every candidate on the same data scale before it is ranked. Only a finite figure
            // gets the offset; a NaN or infinite one stays missing.
            if (Double.isFinite(lz[i])) {
                // The offset is added after the exact substitution, so exact and particle figures
                // both end up on the same scale.
                lz[i] += Constructs.evidenceOffset(c.optString("construct", ""), c.optJSONObject("spec"));
            }
            // Only a NaN or infinite figure is missing; a finite figure counts however negative.
            if (Double.isNaN(lz[i]) || Double.isInfinite(lz[i])) {
                missing.add(c.optString("label"));
            }
            prior[i] = c.has("prior") ? c.optDouble("prior", 1.0) : 1.0;
            if (c.has("prior")) {
                userPriors = true;
            }
            // A candidate with a zero prior could never be preferred, so it is rejected.
            if (!(prior[i] > 0)) {
                return out.put("error",
                        "“" + c.optString("label") + "” has a prior probability of 0: it could never be"
                        + " preferred, so it cannot be compared. Give it a probability above 0, or leave"
                        + " it out.");
            }
            priorSum += prior[i];
        }
        // Every prior is checked before the missing list is reported, so a zero prior is reported
        // ahead of missing evidence.
        if (!missing.isEmpty()) {
            return out.put("error", "Not calculated yet: " + String.join(", ", missing)
                    + ". Calculate them with the particle engine first.")
                    .put("missing", new JSONArray(missing));
        }
        for (int i = 0; i < k; i++) {
            // Priors are scaled to sum to 1, so only their ratios matter: priors 2 and 6 become
            // 0.25 and 0.75.
            prior[i] /= priorSum;
        }
        // Unequal priors are used, but flagged below with the outcome under equal priors.
        boolean unequal = false;
        for (int i = 1; i < k; i++) {
            // A tolerance of 1e-9 keeps rounding in the division above from counting equal priors
            // as unequal.
            if (Math.abs(prior[i] - prior[0]) > 1e-9) {
                unequal = true;
            }
        }
        int best = 0;
        for (int i = 1; i < k; i++) {
            // The best is picked by evidence alone, not by posterior; bestPost may differ when the
            // priors are unequal, and that case is warned about.
            if (lz[i] > lz[best]) {
                best = i;
            }
        }
        double[] post = posterior(lz, prior);
        double[] postEqual = posterior(lz, equal(k));
        int bestPost = 0;
        for (int i = 1; i < k; i++) {
            if (post[i] > post[bestPost]) {
                bestPost = i;
            }
        }

        // Standard error of each candidate's evidence: none for an exact figure, the engine's for a
        // particle figure (NaN when not given).
        double[] se = new double[k];
        for (int i = 0; i < k; i++) {
            // An exact figure has a standard error of 0, so a pair of two exact figures gets a
            // difference error of 0 and cannot be unresolved.
            se[i] = exact[i] ? 0.0 : cands.getJSONObject(i).optDouble("logEvidenceSe", Double.NaN);
        }
        JSONArray rows = new JSONArray();
        boolean[] unresolved = new boolean[k]; // overlaps the best within sampling error
        boolean allExact = true;
        JSONArray exactIds = new JSONArray();
        for (int i = 0; i < k; i++) {
            JSONObject c = cands.getJSONObject(i);
            double logBf = lz[best] - lz[i];
            JSONObject row = new JSONObject()
                    .put("id", c.optString("id"))
                    .put("label", c.optString("label"))
                    .put("logEvidence", lz[i]);
            if (c.has("route")) {
                row.put("route", c.optString("route"));
            }
            row.put("logBfBestOverThis", logBf)
                    .put("bfBestOverThis", Math.exp(Math.min(700, logBf)))
                    .put("prior", prior[i])
                    .put("posterior", post[i])
                    .put("posteriorEqualPriors", postEqual[i])
                    .put("strengthAgainst", i == best ? "" : strength(logBf))
                    .put("best", i == best)
                    .put("exact", exact[i]);
            allExact &= exact[i];
            if (exact[i]) {
                // What the figure is exact for, and the particle estimate it replaces.
                exactIds.put(c.optString("id"));
                row.put("exactWhat", ExactEvidence.what(c.optString("construct", "")));
                if (Double.isFinite(given[i])) {
                    row.put("particleLogEvidence", given[i]); // the estimate it stands in for
                }
            }
            if (Double.isFinite(se[i])) {
                row.put("logEvidenceSe", se[i]);
                // The difference of two independent estimates has variance seA² + seB²; with seA =
                // 0.3 and seB = 0.4 the error of the difference is 0.5, so a log Bayes factor
                // below max(1.0, 1.0) is unresolved.
                double sd = i == best ? 0 : Math.sqrt(se[i] * se[i] + se[best] * se[best]);
                // The best's own error must be finite too; when it is NaN the row gets no logBfSe
                // and stays resolved, and the margin check further down takes over.
                if (i != best && Double.isFinite(se[best])) {
                    // Two exact figures carry no sampling error, so only a comparison involving a
                    // particle figure can be too close to call.
                    unresolved[i] = (!exact[i] || !exact[best]) && logBf < Math.max(2 * sd, TOO_CLOSE);
                    row.put("logBfSe", sd)
                            .put("unresolved", unresolved[i]);
                }
            }
            rows.put(row);
        }
        out.put("candidates", rows)
                .put("best", cands.getJSONObject(best).optString("id"))
                .put("exact", allExact)
                // Which candidates' figures are exact (no particle sampling error).
                .put("exactCandidates", exactIds);
        // The cautions: the verdict is only as fair as its runs are.
        JSONArray cautions = new JSONArray();
        // A "dbn" candidate run as a step, beside a time series, is not on quite the series' scale.
        boolean anySeriesC = false;
        java.util.List<String> asSteps = new java.util.ArrayList<String>();
        for (int i = 0; i < k; i++) {
            JSONObject c = cands.getJSONObject(i);
            if ("timeSeries".equalsIgnoreCase(c.optString("construct"))) {
                anySeriesC = true;
            }
            // Any "dbn" candidate whose route is not "series", including one with no route, counts
            // as run as a step.
            if ("dbn".equalsIgnoreCase(c.optString("construct")) && !"series".equals(c.optString("route"))) {
                asSteps.add(c.optString("label"));
            }
        }
        if (anySeriesC && !asSteps.isEmpty()) {
            cautions.put("Run as a step, not as the series: " + String.join(", ", asSteps)
                    + ". A step's evidence counts the first values the series only conditions on (its start),"
                    + " so its evidence is not on quite the same scale as the series'.");
        }
        // Bayes factors depend on the parameter priors: a very wide prior lowers a model's evidence
        // regardless of fit.
        cautions.put("Bayes factors depend on the priors: a very wide prior on a model's parameters lowers its"
                + " evidence, so a model with more parameters can lose because its priors are vague, not because"
                + " the data contradict it.");
        // Integer.MAX_VALUE means no particle count is known; the caution text leaves out the
        // count in that case.
        int particles = Integer.MAX_VALUE; // the fewest particles among the particle-estimated candidates
        for (int i = 0; i < k; i++) {
            if (!exact[i]) {
                // Only particle-estimated candidates count, and one with no "particles" field does
                // not lower the minimum.
                particles = Math.min(particles, cands.getJSONObject(i).optInt("particles", Integer.MAX_VALUE));
            }
        }
        // The strongest rival to the best, by evidence.
        int second = best == 0 ? 1 : 0;
        for (int i = 0; i < k; i++) {
            if (i != best && lz[i] > lz[second]) {
                second = i;
            }
        }
        double margin = lz[best] - lz[second];
        List<String> noisy = new ArrayList<>();
        for (int i = 0; i < k; i++) {
            if (unresolved[i]) {
                noisy.add("“" + cands.getJSONObject(i).optString("label") + "”");
            }
        }
        // The plain margin test is used only when standard errors are missing, so the same pair is
        // never flagged twice.
        boolean haveSe = Double.isFinite(se[best]) && Double.isFinite(se[second]);
        if (!noisy.isEmpty()) {
            cautions.put("Within sampling error of “" + cands.getJSONObject(best).optString("label") + "”: "
                    + String.join(", ", noisy) + ". Their log evidence differs from the best by less than"
                    + " twice the error of the difference"
                    + (particles < Integer.MAX_VALUE ? " at " + particles + " particles" : "")
                    + ", so another calculation may order them differently. Run to precision"
                    + " (more particles) to settle it.");
        } else if (!haveSe && margin < TOO_CLOSE) {
            cautions.put("“" + cands.getJSONObject(best).optString("label") + "” and “"
                    + cands.getJSONObject(second).optString("label") + "” are too close to call: their"
                    + " log evidence differs by " + num(margin) + ", within what the calculation resolves"
                    + (particles < Integer.MAX_VALUE ? " at " + particles + " particles" : "")
                    + ". Calculating them with more particles would sharpen it.");
        }
        // Flag a candidate that learns its population with a wide prior, since that width costs it evidence.
        if (learnedHyperpriors(cands)) {
            cautions.put("At least one network learns its population with a wide prior on it (for"
                    + " example Uniform(0, 100)); that width counts against it here. A narrower,"
                    + " defensible prior gives a fairer comparison.");
        }
        out.put("cautions", cautions);

        JSONArray warnings = new JSONArray();
        if (unequal) {
            warnings.put("The prior probabilities are not equal, so the result leans on your preference:"
                    + " with equal prior probabilities " + cands.getJSONObject(argmax(postEqual)).optString("label")
                    + " would have " + pct(postEqual[argmax(postEqual)]) + ".");
            // Evidence favours one candidate but the posterior picks another only when the priors
            // outweigh the Bayes factor.
            if (bestPost != best) {
                warnings.put("Your prior probabilities decide the result on their own: the data favour “"
                        + cands.getJSONObject(best).optString("label") + "”, but the prior odds outweigh that evidence.");
            }
        }
        out.put("warnings", warnings)
                // True when any candidate was given a prior probability.
                .put("userPriors", userPriors);

        // The result sentences.
        JSONArray summary = new JSONArray();
        String bl = cands.getJSONObject(best).optString("label");
        // second is the rival with the highest evidence; if the best has no close rival by error,
        // the data are reported as favouring it even if another, lower candidate is also marked
        // unresolved.
        if (unresolved[second]) {
            // The best is within sampling error of its strongest rival.
            summary.put("**Too close to call at this precision:** “" + bl + "” leads (" + pct(post[best])
                    + " probability), but the calculation cannot yet separate it from " + String.join(", ", noisy) + ".");
        } else {
            summary.put("**The data favour “" + bl + "”** (" + pct(post[best]) + " probability"
                    + (unequal ? " with your prior probabilities" : " with equal prior probabilities") + ").");
        }
        for (int i = 0; i < k; i++) {
            if (i != best) {
                double logBf = lz[best] - lz[i];
                summary.put("Against “" + cands.getJSONObject(i).optString("label") + "”: a Bayes factor of "
                        + bfText(logBf) + " — evidence that is **" + strength(logBf) + "**"
                        + (unresolved[i] ? ", within sampling error" : "") + ".");
            }
        }
        // Which figures are exact and which are particle estimates.
        if (allExact) {
            summary.put("Every network's evidence here is **exact** (closed form: a fixed conjugate prior),"
                    + " so these figures carry no sampling error.");
        } else if (exactIds.length() > 0) {
            List<String> ex = new ArrayList<>();
            for (int i = 0; i < k; i++) {
                if (exact[i]) {
                    ex.add("“" + cands.getJSONObject(i).optString("label") + "”");
                }
            }
            summary.put("The evidence of " + String.join(", ", ex)
                    + " is **exact** (closed form: a fixed conjugate prior); the others' are particle estimates.");
        }
        out.put("summary", summary);
        return out;
    }

    /** posterior ∝ prior × evidence, computed in log space for stability. */
    static double[] posterior(double[] lz, double[] prior) {
        double mx = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < lz.length; i++) {
            // A prior of 0 would give log 0 = -infinity; compare rejects such priors earlier, so
            // every term here is finite.
            mx = Math.max(mx, lz[i] + Math.log(prior[i]));
        }
        double[] p = new double[lz.length];
        double s = 0;
        for (int i = 0; i < lz.length; i++) {
            // Subtracting the largest log term keeps the biggest exponent at 0, so log evidences
            // near -1000 do not all underflow to 0 and divide 0 by 0. Example: lz = {-1000,
            // -1001}, equal priors give about {0.731, 0.269}.
            p[i] = Math.exp(lz[i] + Math.log(prior[i]) - mx);
            s += p[i];
        }
        for (int i = 0; i < lz.length; i++) {
            p[i] /= s;
        }
        return p;
    }

    private static double[] equal(int k) {
        double[] e = new double[k];
        java.util.Arrays.fill(e, 1.0 / k);
        return e;
    }

    private static int argmax(double[] v) {
        int b = 0;
        for (int i = 1; i < v.length; i++) {
            if (v[i] > v[b]) {
                b = i;
            }
        }
        return b;
    }

    /** The verbal strength of a Bayes factor. */
    static String strength(double logBf) {
        // Thresholds on the factor itself: exp(1.0) ≈ 2.7 is "barely worth mentioning", exp(3) ≈
        // 20.1 is "strong".
        double bf = Math.exp(Math.min(700, logBf));
        return bf < 3 ? "barely worth mentioning" : bf < 20 ? "positive" : bf < 150 ? "strong" : "very strong";
    }

    /** A Bayes factor as text, as a power of ten once it exceeds a million. */
    static String bfText(double logBf) {
        // Above a million the factor is given as a rounded power of ten: a log Bayes factor of 46
        // gives 46 / ln 10 ≈ 20, so "about 10^20".
        if (logBf > Math.log(1e6)) {
            return "about 10^" + Math.round(logBf / Math.log(10));
        }
        double bf = Math.exp(logBf);
        // One decimal below 10 (e.g. 3.4), a whole number from 10 up to a million.
        return bf < 10 ? String.format("%.1f", bf) : String.valueOf(Math.round(bf));
    }

    /**
     * True when a candidate with the "learned" prior treatment has a uniform prior at least 50 wide
     * on one of its {@code alphaPrior}/{@code betaPrior}/{@code concentrationPrior}/
     * {@code betweenSdPrior}/{@code strengthPrior} fields.
     */
    private static boolean learnedHyperpriors(JSONArray cands) {
        for (int i = 0; i < cands.length(); i++) {
            JSONObject s = cands.getJSONObject(i).optJSONObject("spec");
            if (s == null || !"learned".equalsIgnoreCase(s.optString("priorTreatment", ""))) {
                continue;
            }
            for (String key : new String[]{"alphaPrior", "betaPrior", "concentrationPrior",
                    "betweenSdPrior", "strengthPrior"}) {
                String e = s.optString(key, "");
                java.util.regex.Matcher m = java.util.regex.Pattern
                        .compile("Uniform\\(\\s*([-0-9.eE]+)\\s*,\\s*([-0-9.eE]+)\\s*\\)").matcher(e);
                if (m.find()) {
                    double lo = Double.parseDouble(m.group(1)), hi = Double.parseDouble(m.group(2));
                    // Width is hi − lo, so Uniform(0, 100) has width 100 and triggers the caution,
                    // while Uniform(0, 10) does not.
                    if (hi - lo >= 50.0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The log-evidence margin below which two models cannot be ordered. */
    static final double TOO_CLOSE = 1.0;

    static String pct(double p) {
        // Values within half a tenth of a percent of 0 or 1 are shown as bounds, so 0.9996 is
        // "more than 99.9%", never "100.0%".
        return p >= 0.9995 ? "more than 99.9%"
                : p <= 0.0005 ? "less than 0.1%" : String.format("%.1f%%", p * 100);
    }

    static String num(double v) {
        // Two significant figures with trailing zeros stripped: 0.4567 becomes "0.46" and 0.5
        // stays "0.5".
        return new java.math.BigDecimal(v)
                .round(new java.math.MathContext(2)).stripTrailingZeros().toPlainString();
    }
}

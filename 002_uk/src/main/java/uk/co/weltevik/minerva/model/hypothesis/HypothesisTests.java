/*
 * Turns the particle draws of one parameter table, and optionally matching prior draws, into a
 * JSON report of summaries, group comparisons, Bayes factors, classical tests and plain-English
 * sentences. analyse is the entry point: it picks a table with chooseSet, takes the closed-form
 * route through ExactPosteriors where one exists, and otherwise reads each node's draws and fills
 * the report field by field. bayesOverall and classical work from the spec alone, so both routes
 * share them. summary is always called last, because it builds its sentences only by reading back
 * keys the earlier steps wrote. No state is kept between calls; mean, sd, quantile, density and
 * densityAt are the shared numeric helpers.
 */
package uk.co.weltevik.minerva.model.hypothesis;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.constructs.Constructs;
import uk.co.weltevik.minerva.model.constructs.FactorModelBuilder;
import uk.co.weltevik.minerva.model.constructs.MultiResponseBuilder;
import uk.co.weltevik.minerva.model.constructs.MultivariateNormalBuilder;
import uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder;

/**
 * Analyses the particle draws for a parameter table: the posterior
 * mean and spread with a credible interval, a posterior density curve,
 * whether the data taught anything, optional sign and threshold tests,
 * and -- for tables whose rows were entered to be compared -- pairwise
 * "which is bigger" probabilities and the chance each is the largest;
 * alongside them the Bayes factor for pooling and the classical tests.
 */
public final class HypothesisTests {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private HypothesisTests() {}

    /**
     * Used twice. analyse uses it to limit the pairs to those with the leading row, and summary
     * uses it to choose between a full ordering sentence and a top-and-bottom list. With 13 rows,
     * for example, 12 pairs are made instead of 78.
     */
    static final int RANK_IN_FULL = 12;   // above this many rows the pairwise table is ranked, not spelled out
    /**
     * Only read by summary once there are more than RANK_IN_FULL rows, so at least 13. The four
     * labels taken from each end of the list therefore never overlap.
     */
    static final int RANK_ENDS    = 4;    // rows spelled out at each end of that ranking
    /**
     * Compared with sd / priorSd. A posterior sd of 0.95 against a prior sd of 1 gives a share of
     * 0.95, which is above 0.9, so the node is flagged as barely learned.
     */
    static final double NOT_LEARNED = 0.9; // posterior sd above this share of the prior sd: barely learned
    static final int PAIRS_ALL = 12;      // at most this many rows: show every pair
    /**
     * The grid includes both ends, so the 64 x values run from a to b in steps of (b - a) / 63.
     */
    static final int DENSITY_POINTS = 64; // density curves are drawn with this many points

    /** The nodes the parameter tables of a construct read. */
    public static List<String> requiredNodes(String construct, JSONObject spec) {
        // Insertion order is kept, and each contains() check stops duplicates, so every node id
        // appears once, in the order it is first met.
        List<String> ids = new ArrayList<>();
        // Each table can name nodes in five places: nodes, overall, populationOf, inclusion, and
        // for non-AR time series the builder's own parameters. All of them are gathered here so
        // the caller can fetch every draw analyse might read.
        JSONArray sets = Constructs.parameterSets(construct, spec);
        for (int i = 0; i < sets.length(); i++) {
            JSONObject s = sets.getJSONObject(i);
            JSONArray nodes = s.getJSONArray("nodes");
            for (int j = 0; j < nodes.length(); j++) {
                if (!ids.contains(nodes.getString(j))) ids.add(nodes.getString(j));
            }
            // An overall entry reads either a single node or the two nodes of a Beta mean a/(a+b).
            // Both ends of the pair must be fetched so analyse can form the ratio particle by
            // particle.
            JSONArray ov = s.optJSONArray("overall");
            if (ov != null) {
                for (int j = 0; j < ov.length(); j++) {
                    JSONObject o = ov.getJSONObject(j);
                    if (o.has("node") && !ids.contains(o.getString("node"))) ids.add(o.getString("node"));
                    JSONArray m = o.optJSONArray("betaMeanOf");
                    if (m != null) for (int k = 0; k < m.length(); k++)
                        if (!ids.contains(m.getString(k))) ids.add(m.getString(k));
                }
            }
            // Only the values of populationOf are node ids. The keys (alpha, beta, mean,
            // concentration, tau) are roles, and are not added.
            JSONObject pop = s.optJSONObject("populationOf");
            if (pop != null) for (String k : pop.keySet())
                if (!ids.contains(pop.getString(k))) ids.add(pop.getString(k));
            // Inclusion nodes hold spike indicators. analyse averages them into pIncluded.
            JSONArray inc = s.optJSONArray("inclusion");
            if (inc != null) for (int j = 0; j < inc.length(); j++)
                if (!ids.contains(inc.getString(j))) ids.add(inc.getString(j));
        }
        // The default "ar" means that a spec with no model key adds nothing beyond its tables.
        if ("timeSeries".equalsIgnoreCase(construct) && spec != null
                && !"ar".equalsIgnoreCase(spec.optString("model", "ar"))) {
            // Time-series models other than AR add their own parameters.
            for (TimeSeriesBuilder.Param p : TimeSeriesBuilder.params(spec)) {
                if (!ids.contains(p.name)) ids.add(p.name);
            }
        }
        // Order follows the tables, then their overall entries, population nodes and inclusion
        // nodes, then any time-series parameters.
        return ids;
    }

    /**
     * Analyse one parameter table. Returns JSON with parameterSets, set,
     * credibleLevel, missing, particles, parameters (per node: mean, sd,
     * lo, hi, meanSe, q25, median, q75, density and, where they apply,
     * priorSd, sdShareOfPrior, notLearned, pPositive, excludesZero,
     * bfNonzero, pIncluded, inclusionBf, weight, pAbovePopulation),
     * overall, population, thresholds, pairwise and largest for
     * comparable tables, priorDraws, bayesOverall, classical and
     * summary:[{level,text}]. {@code samples} reads a node's particle
     * array (null or empty when none); {@code prior} reads a node's
     * prior draws, or is null.
     */
    public static JSONObject analyse(JSONObject config, Function<String, double[]> samples) {
        // With no prior reader, every Bayes factor that needs prior draws is left out: bfNonzero,
        // the threshold bf, the pairwise factors, bfAbovePopulation and the largest bf.
        return analyse(config, samples, null);
    }

    /**
     * When prior is given, it must return draws whose index k matches across nodes. The pairwise
     * and "largest" factors compare px[k] with py[k] and pc[i][k] draw by draw, just as the
     * posterior columns are compared.
     */
    public static JSONObject analyse(JSONObject config, Function<String, double[]> samples,
                                     Function<String, double[]> prior) {
        // A time series is a fan, not a table: nothing else applies.
        if ("timeSeries".equals(config.optString("analysis"))) {
            // The fan route returns at once, so no table is chosen and no credible level is
            // recorded for it.
            return TimeSeriesAnalysis.fan(config, samples, prior);
        }
        String construct = config.optString("construct", "");
        JSONObject spec = config.optJSONObject("spec");
        JSONArray sets = Constructs.parameterSets(construct, spec);
        // An id that matches no table does not fail: chooseSet falls back to the first comparable
        // table, and then to the first table.
        JSONObject set = chooseSet(sets, config.optString("parameterSet", ""));
        // The list of tables is written before any early return, so even an error reply lets the
        // caller offer the other tables.
        JSONObject out = new JSONObject().put("parameterSets", sets);
        // chooseSet gives null only when the construct has no tables at all.
        if (set == null) return out.put("error", "This network has no parameters to test.");

        double level = config.optDouble("credibleLevel", 0.95);
        // The negated tests also catch NaN. A level given as 95, or as exactly 1, falls back to
        // 0.95.
        if (!(level > 0) || !(level < 1)) level = 0.95;
        out.put("set", new JSONObject().put("id", set.getString("id"))
                .put("label", set.getString("label")).put("scale", set.getString("scale")))
           .put("credibleLevel", level);

        // The exact route first: where the posterior has a closed form,
        // no particles are needed. exact=false opts out.
        ExactPosteriors.Model exactModel = config.optBoolean("exact", true)
                ? ExactPosteriors.of(construct, spec, set) : null;
        // On this route no particle is read here. Every per-node field comes from
        // ExactPosteriors.analyse, and only bayesOverall, classical and summary are added
        // afterwards, in the same order as the particle route.
        if (exactModel != null) {
            ExactPosteriors.analyse(out, exactModel, set, config, level);
            JSONObject cl = config.optJSONObject("classical");
            JSONObject bo = bayesOverall(construct, spec, cl);
            if (bo != null) out.put("bayesOverall", bo);
            if (cl != null && cl.optBoolean("on", false)) {
                out.put("classical", classical(construct, spec, cl, level));
            }
            out.put("summary", summary(out, level));
            return out;
        }

        // nodes and labels are parallel arrays. priorSd, when present, is indexed the same way and
        // may hold null for a node with no prior sd.
        JSONArray nodes = set.getJSONArray("nodes");
        JSONArray labels = set.getJSONArray("labels");
        JSONArray priorSd = set.optJSONArray("priorSd");

        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<double[]> cols = new ArrayList<>();
        JSONArray missing = new JSONArray();
        // A node with no draws goes to missing and is skipped. ids, names and cols therefore stay
        // parallel to each other but can be shorter than nodes, which is why indexOf is used below
        // to find a node's original position.
        for (int i = 0; i < nodes.length(); i++) {
            double[] v = samples.apply(nodes.getString(i));
            if (v == null || v.length == 0) { missing.put(nodes.getString(i)); continue; }
            ids.add(nodes.getString(i));
            names.add(labels.getString(i));
            cols.add(v);
        }
        out.put("missing", missing);
        if (cols.isEmpty()) {
            return out.put("error", "No particle values for these parameters: calculate this case with the particle engine first.");
        }
        // n is taken from the first present column and used as the particle count for all of them.
        // The pairwise, ranking and population loops index every column from 0 to n - 1.
        int n = cols.get(0).length;
        out.put("particles", n);

        String scale = set.getString("scale");
        // Each tail gets half of what the interval leaves out. A level of 0.95 gives alpha 0.025,
        // so lo is the 2.5% quantile and hi the 97.5% quantile.
        double alpha = (1.0 - level) / 2.0;
        // On these two scales every density is clipped to [0, 1] and reflected at both ends. On
        // other scales density() decides the lower bound from the draws themselves.
        boolean bounded01 = "probability".equals(scale) || "share".equals(scale);

        JSONArray params = new JSONArray();
        for (int i = 0; i < cols.size(); i++) {
            double[] v = cols.get(i);
            double m = mean(v);
            double sd = sd(v, m);
            // meanSe = sd / sqrt(n) treats the particles as independent draws. For example, sd 0.2
            // with 10000 particles gives 0.002.
            JSONObject p = new JSONObject()
                    .put("node", ids.get(i)).put("label", names.get(i))
                    .put("mean", m).put("sd", sd)
                    .put("lo", quantile(v, alpha)).put("hi", quantile(v, 1 - alpha))
                    .put("meanSe", sd / Math.sqrt(n))
                    .put("q25", quantile(v, 0.25)).put("median", quantile(v, 0.5))
                    .put("q75", quantile(v, 0.75))
                    .put("density", density(v, bounded01 ? 0.0 : Double.NaN, bounded01 ? 1.0 : Double.NaN));
            // i counts only the present columns, so the node's position in the table's own arrays
            // (priorSd, inclusion) is found again here.
            int idx = indexOf(nodes, ids.get(i));
            // isNull lets the priorSd array hold a gap for a node that has no prior sd.
            if (priorSd != null && idx >= 0 && !priorSd.isNull(idx)) {
                double ps = priorSd.getDouble(idx);
                // sdShareOfPrior below 1 means the data narrowed the node. For example, sd 0.3
                // against a prior sd of 1 gives a share of 0.3, and notLearned is false.
                p.put("priorSd", ps).put("sdShareOfPrior", sd / ps)
                 .put("notLearned", sd / ps > NOT_LEARNED);
            }
            if (set.optBoolean("signTest", false)) {
                // Exactly 0 is "switched off" only under a spike seat:
                // there it does not count toward the sign split.
                boolean spike = set.has("inclusion");
                // Worked case: with a spike seat and draws {0, 0, 1, -1, 2}, pos = 2 and nz = 3,
                // so pPositive = 2/3. Without a spike seat nz = 5 and pPositive = 0.4. If nz is 0,
                // the even 0.5 is reported.
                double pos = 0, nz = 0;
                for (double x : v) { if (x > 0) pos++; if (!spike || x != 0) nz++; }
                // excludesZero just checks whether the credible interval lies wholly on one side
                // of 0.
                p.put("pPositive", nz > 0 ? pos / nz : 0.5)
                 .put("excludesZero", p.getDouble("lo") > 0 || p.getDouble("hi") < 0);
                // Savage-Dickey density ratio at 0; a spike seat answers
                // through its inclusion probability instead.
                double[] pv = prior == null || spike
                        ? null : prior.apply(ids.get(i));
                // At least two prior draws are needed, since densityAt needs a positive sd to set
                // a bandwidth.
                if (pv != null && pv.length > 1) {
                    savageDickey(p, "bfNonzero", v, pv, 0.0);
                }
            }
            JSONArray inc = set.optJSONArray("inclusion");
            // inc is parallel to the table's nodes, so it is indexed by the original position idx
            // and not by i.
            if (inc != null && idx >= 0 && idx < inc.length()) {
                double[] in = samples.apply(inc.getString(idx));
                if (in != null && in.length > 0) {
                    // The indicator draws are 0 or 1, so their mean is the share of particles in
                    // which the input is included.
                    double pin = mean(in);
                    // With the default prior 0.5 the prior odds are 1, and inclusionBf equals the
                    // capped posterior odds.
                    double pi = set.optDouble("inclusionPrior", 0.5);
                    // The posterior odds of inclusion over the prior odds,
                    // the share capped at the particle count's resolution.
                    double lo = 0.5 / in.length;
                    double pc = Math.min(1 - lo, Math.max(lo, pin));
                    p.put("pIncluded", pin)
                     .put("inclusionBf", (pc / (1 - pc)) / (pi / (1 - pi)));
                }
            }
            params.put(p);
        }
        out.put("parameters", params);

        // The group-level summaries: each a node, or a Beta mean a/(a+b).
        JSONArray ov = set.optJSONArray("overall");
        // Every overall entry yields a row only when its draws come out at length n, so that the
        // rows line up with the parameter columns.
        if (ov != null) {
            JSONArray rows = new JSONArray();
            // Kept from the entry whose id is "population", for the per-particle "above the
            // population" comparison below.
            double[] population = null;
            for (int k = 0; k < ov.length(); k++) {
                JSONObject o = ov.getJSONObject(k);
                double[] v = null;
                if (o.has("node")) {
                    v = samples.apply(o.getString("node"));
                } else if (o.has("betaMeanOf")) {
                    double[] a = samples.apply(o.getJSONArray("betaMeanOf").getString(0));
                    double[] b = samples.apply(o.getJSONArray("betaMeanOf").getString(1));
                    // Both halves of the Beta mean must exist and have n draws, so that a[i] and
                    // b[i] come from the same particle.
                    if (a != null && b != null && a.length == n && b.length == n) {
                        v = new double[n];
                        for (int i = 0; i < n; i++) v[i] = a[i] / (a[i] + b[i]);
                    }
                }
                // An entry with no usable draws is skipped without a note, so overall can be
                // shorter than the list in the table.
                if (v == null || v.length != n) continue;
                double m = mean(v);
                double s = sd(v, m);
                rows.put(new JSONObject().put("id", o.getString("id")).put("label", o.getString("label"))
                        .put("mean", m).put("sd", s)
                        .put("lo", quantile(v, alpha)).put("hi", quantile(v, 1 - alpha))
                        .put("q25", quantile(v, 0.25)).put("median", quantile(v, 0.5))
                        .put("q75", quantile(v, 0.75))
                        .put("density", density(v, bounded01 ? 0.0 : Double.NaN, bounded01 ? 1.0 : Double.NaN)));
                // Only the entry with this exact id feeds pAbovePopulation. Other entries, such as
                // a new group, are reported but not compared.
                if ("population".equals(o.getString("id"))) population = v;
            }
            out.put("overall", rows);
            JSONObject po = set.optJSONObject("populationOf");
            // A tau key marks a Normal population. Without one, the Beta form below is used, from
            // either alpha/beta or mean/concentration.
            if (po != null && po.has("tau")) {
                // A Normal population: its average and spread are nodes.
                normalPopulation(out, po, spec, samples, n, alpha, cols, names, params);
            } else if (po != null) {
                // Average and strength either stored directly or folded
                // back from the Beta: with K = alpha+beta the mean is
                // alpha/K and the spread between groups sqrt(m(1-m)/(1+K)).
                double[] m = null, k = null;
                // Worked case: a = 2 and b = 6 give K = 8, m = 0.25 and spread = sqrt(0.1875 / 9),
                // about 0.144.
                if (po.has("alpha")) {
                    double[] a = samples.apply(po.getString("alpha"));
                    double[] b = samples.apply(po.getString("beta"));
                    if (a != null && b != null && a.length == n && b.length == n) {
                        m = new double[n]; k = new double[n];
                        for (int i = 0; i < n; i++) { k[i] = a[i] + b[i]; m[i] = a[i] / k[i]; }
                    }
                } else {
                    m = samples.apply(po.getString("mean"));
                    k = samples.apply(po.getString("concentration"));
                }
                // Without both series at length n there is no population output and no weights,
                // but overall is still reported.
                if (m != null && k != null && m.length == n && k.length == n) {
                    double[] spread = new double[n];
                    for (int i = 0; i < n; i++) {
                        // Math.max(0, …) stops a slightly negative m(1 - m) from producing NaN
                        // when a draw of m falls a hair outside [0, 1].
                        spread[i] = Math.sqrt(Math.max(0, m[i] * (1 - m[i])) / (k[i] + 1));
                    }
                    JSONObject popOut = new JSONObject()
                            .put("average", stat(m, alpha))
                            .put("spread", stat(spread, alpha))
                            .put("strength", stat(k, alpha));
                    // fewestTrials is the smallest n among rows with an exact count. Rows with an
                    // nBound have only a range and are left out of this minimum.
                    JSONArray dataRows = spec == null ? null : spec.optJSONArray("rows");
                    double fewest = Double.POSITIVE_INFINITY;
                    if (dataRows != null) {
                        for (int i = 0; i < dataRows.length(); i++) {
                            if (!dataRows.getJSONObject(i).has("nBound")) {
                                fewest = Math.min(fewest,
                                        dataRows.getJSONObject(i).optDouble("n", Double.POSITIVE_INFINITY));
                            }
                        }
                    }
                    // The infinity sentinel is still there when no row gave a finite n, and in
                    // that case the key is not written. summary then adds no trials sentence.
                    if (fewest < Double.POSITIVE_INFINITY) popOut.put("fewestTrials", fewest);
                    out.put("population", popOut);

                    // Each group's share of the combined evidence about the
                    // population, averaged over the particles. Its trial
                    // count is the observed one when it has one, else the
                    // midpoint of its range.
                    double[] trials = new double[cols.size()];
                    // all stays true only while every group finds a positive trial count. If one
                    // group fails, the loop stops early and no weights are written.
                    boolean all = dataRows != null;
                    for (int g = 0; g < cols.size() && all; g++) {
                        // NaN is the starting value, so a group that no data row names fails the
                        // positive check.
                        trials[g] = Double.NaN;
                        for (int i = 0; i < dataRows.length(); i++) {
                            JSONObject row = dataRows.getJSONObject(i);
                            // Rows are matched by the group's label. When several rows name the
                            // same group, the last one decides its trial count.
                            if (!String.valueOf(row.opt("group")).equals(names.get(g))) continue;
                            JSONObject nb = row.optJSONObject("nBound");
                            // Worked case: a group with nBound {min: 10, max: 30} is given 20
                            // trials. A bound missing either end gives NaN, which stops the
                            // weights.
                            trials[g] = nb == null ? row.optDouble("n", Double.NaN)
                                    : (nb.has("min") && nb.has("max"))
                                            ? (nb.getDouble("min") + nb.getDouble("max")) / 2 : Double.NaN;
                        }
                        // The negated test also rejects NaN and zero trials.
                        if (!(trials[g] > 0)) all = false;
                    }
                    if (all) {
                        // Each group's weight is 1 / (sampling variance + between-group variance),
                        // normalised within each particle and then averaged. Worked case: with m =
                        // 0.5 (v = 0.25), trials of 25 and 100, and spread 0.1 (s2 = 0.01), the
                        // raw weights are 1/0.02 = 50 and 1/0.0125 = 80, so the shares are about
                        // 0.385 and 0.615.
                        double[] w = new double[cols.size()];
                        for (int i = 0; i < n; i++) {
                            double v = Math.max(0, m[i] * (1 - m[i])); // Bernoulli variance at this probability
                            double s2 = spread[i] * spread[i];
                            double sum = 0;
                            double[] wi = new double[cols.size()];
                            for (int g = 0; g < cols.size(); g++) {
                                // The tiny term keeps the denominator above zero when m sits at 0
                                // or 1 and the spread is 0. Without it the division would give
                                // infinity and then NaN after normalising.
                                wi[g] = 1.0 / (v / trials[g] + s2 + 1e-300);
                                sum += wi[g];
                            }
                            for (int g = 0; g < cols.size(); g++) w[g] += wi[g] / sum;
                        }
                        for (int g = 0; g < cols.size(); g++) {
                            // Each particle's shares sum to 1, so the averaged weights across
                            // groups also sum to 1.
                            params.getJSONObject(g).put("weight", w[g] / n);
                        }
                    }
                }
            }
            // Each group's chance of being above the population, and,
            // when prior draws are given, the Bayes factor for that.
            if (population != null) {
                // The same reading of the overall list is applied to the prior reader, so the
                // prior population is formed exactly as the posterior one.
                double[] priorPop = prior == null
                        ? null : populationOf(ov, prior);
                for (int i = 0; i < cols.size(); i++) {
                    double c = 0;
                    for (int k = 0; k < n; k++) {
                        // Strict comparison: a particle where the group equals the population
                        // counts as not above.
                        if (cols.get(i)[k] > population[k]) c++;
                    }
                    params.getJSONObject(i).put("pAbovePopulation", c / n);
                    double[] pv = prior == null ? null : prior.apply(ids.get(i));
                    // The prior comparison is made draw by draw, so the group's and the
                    // population's prior draws must have the same length.
                    if (priorPop == null || pv == null
                            || pv.length != priorPop.length) continue;
                    double c0 = 0;
                    for (int k = 0; k < pv.length; k++) {
                        if (pv[k] > priorPop[k]) c0++;
                    }
                    JSONObject ab = new JSONObject();
                    // oddsBf writes its "bf…" keys into a scratch object, and they are copied
                    // under "bfAbovePopulation…" names. When every prior draw falls on one side,
                    // only bfPrior is written, so nothing is copied.
                    oddsBf(ab, "bf", c, n, c0, pv.length);
                    if (ab.has("bf")) params.getJSONObject(i)
                            .put("bfAbovePopulation", ab.get("bf"))
                            .put("bfAbovePopulationLogSe", ab.get("bfLogSe"))
                            .put("bfAbovePopulationPrior", ab.get("bfPrior"));
                    // A bound is written only when the posterior count was 0 or n. The factor then
                    // lies beyond the capped value.
                    if (ab.has("bfBound")) params.getJSONObject(i)
                            .put("bfAbovePopulationBound", ab.get("bfBound"));
                }
            }
        }

        // The questions posed about individual nodes -- "what is the
        // chance this is above X?" -- answered from each node's draws,
        // with a Bayes factor when prior draws are given.
        JSONArray th = new JSONArray();
        // The threshold questions come from the request, not from the table, so they apply to
        // whichever table was chosen.
        JSONArray want = config.optJSONArray("thresholds");
        if (want != null) {
            for (int t = 0; t < want.length(); t++) {
                JSONObject q = want.getJSONObject(t);
                // A node that is not in the table, or that had no draws, gives -1 and its question
                // is dropped without a row.
                int i = ids.indexOf(q.optString("node"));
                if (i < 0) continue;
                // Any op other than "<" is read as ">". Both comparisons are strict, so a draw
                // equal to value counts for neither side.
                boolean above = !"<".equals(q.optString("op", ">"));
                double value = q.optDouble("value", 0.0);
                double c = 0;
                for (double x : cols.get(i)) if (above ? x > value : x < value) c++;
                // pSe is the binomial standard error of this share. For example, p = 0.3 with 100
                // particles gives about 0.046.
                double pr = c / n;
                JSONObject row = new JSONObject()
                        .put("node", ids.get(i)).put("label", names.get(i))
                        .put("op", above ? ">" : "<").put("value", value)
                        .put("p", pr).put("pSe", binomialSe(pr, n));
                // The stated alternative weighed against not: the
                // posterior odds over the prior odds.
                double[] pv = prior == null ? null : prior.apply(ids.get(i));
                // The prior side uses the same strict comparison, so the prior and posterior
                // shares answer the same question.
                if (pv != null && pv.length > 1) {
                    double c0 = 0;
                    for (double x : pv) if (above ? x > value : x < value) c0++;
                    oddsBf(row, "bf", c, n, c0, pv.length);
                }
                // An extreme answer the particles cannot resolve gets the
                // tail of a Normal fitted to the draws.
                if (c == 0 || c == n) {
                    // Runs only when every particle, or none, meets the condition. It needs a
                    // positive sd, so a constant column gets no pTail.
                    double m = mean(cols.get(i));
                    double s = sd(cols.get(i), m);
                    if (s > 0) row.put("pTail", above
                            ? ClassicalTests.normalUpper((value - m) / s)
                            : 1 - ClassicalTests.normalUpper((value - m) / s));
                }
                // Rows keep the order of the questions asked, minus any that were dropped.
                th.put(row);
            }
        }
        out.put("thresholds", th);

        // Comparisons are made only where the rows were entered to be
        // compared. The answers are probabilities: the share of particles
        // in which a's value is the greater.
        if (set.optBoolean("comparable", false) && cols.size() >= 2) {
            // An optional equivalence delta: the chance |a-b| < delta.
            JSONObject eq = config.optJSONObject("equivalence");
            // The sign is ignored, so a delta of -0.1 also gives 0.1. NaN, when no delta is given,
            // switches off every equivalence count and factor below.
            double delta = eq == null ? Double.NaN : Math.abs(eq.optDouble("delta", Double.NaN));
            // Ratios are summarised only on scales whose values are meant to be positive. Odds
            // ratios also need values inside (0, 1).
            boolean ratios = "probability".equals(scale) || "share".equals(scale)
                    || "positive".equals(scale) || "rate".equals(scale);
            boolean odds = "probability".equals(scale) || "share".equals(scale);

            // Past this many rows only the pairs with the row of largest
            // mean are made; below it, every pair.
            JSONArray pairs = new JSONArray();
            // Ties in mean keep the earlier row as leader, because only a strictly larger mean
            // replaces it.
            int lead = 0;
            if (cols.size() > RANK_IN_FULL) {
                for (int a = 1; a < cols.size(); a++) {
                    if (mean(cols.get(a)) > mean(cols.get(lead))) lead = a;
                }
                // Tells the reader which row every pair is taken against once the table has been
                // cut down.
                out.put("pairwiseAgainst", ids.get(lead));
            }
            for (int a = 0; a < cols.size(); a++) {
                for (int b = a + 1; b < cols.size(); b++) {
                    // Above the limit only pairs that include the leader survive. With 13 rows
                    // that is 12 pairs.
                    if (cols.size() > RANK_IN_FULL && a != lead && b != lead) continue;
                    double[] x = cols.get(a), y = cols.get(b);
                    // The per-particle differences are kept for the interval, the density, the
                    // fitted tail and the Savage-Dickey factor.
                    double[] d = new double[n];
                    double gt = 0, within = 0;
                    for (int k = 0; k < n; k++) {
                        d[k] = x[k] - y[k];
                        // Ties half-count, so identical particles give the
                        // even split.
                        if (d[k] > 0) gt += 1;
                        else if (d[k] == 0) gt += 0.5;
                        // Strict less-than: a difference exactly equal to delta does not count as
                        // equivalent.
                        if (!Double.isNaN(delta) && Math.abs(d[k]) < delta) within++;
                    }
                    // Worked case: with 4 particles and differences {1, 0, -1, 2}, gt = 2.5, so
                    // pGreater = 0.625.
                    double pg = gt / n;
                    double dm = mean(d);
                    // On a [0, 1] scale the difference of two values lies in [-1, 1], so its
                    // density is clipped and reflected at those ends.
                    JSONObject pr = new JSONObject()
                            .put("a", ids.get(a)).put("b", ids.get(b))
                            .put("labelA", names.get(a)).put("labelB", names.get(b))
                            .put("pGreater", pg)
                            .put("pGreaterSe", binomialSe(pg, n))
                            .put("difference", new JSONObject()
                                    .put("mean", dm)
                                    .put("lo", quantile(d, alpha)).put("hi", quantile(d, 1 - alpha))
                                    .put("density", density(d,
                                            bounded01 ? -1.0 : Double.NaN, bounded01 ? 1.0 : Double.NaN)));
                    // The count within delta uses the same n, so pEquivalent is a plain share of
                    // particles.
                    if (!Double.isNaN(delta)) pr.put("pEquivalent", within / n).put("delta", delta);
                    // Where no particle separates the rows, the tail of a
                    // Normal fitted to the differences.
                    double ds = sd(d, dm);
                    // A difference with zero sd has no fitted Normal, so no tail is written.
                    if (ds > 0) {
                        // This tail is given only when every particle falls on one side, and so
                        // the share alone would read as 0 or 1.
                        if (gt == 0 || gt == n)
                            pr.put("pGreaterTail",
                                    ClassicalTests.normalUpper(-dm / ds));
                        // The fitted Normal's mass between -delta and delta. Math.max(0, …) stops
                        // rounding in the difference of two tails from going below zero.
                        if (!Double.isNaN(delta) && (within == 0 || within == n))
                            pr.put("pEquivalentTail", Math.max(0,
                                    ClassicalTests.normalUpper((-delta - dm) / ds)
                                            - ClassicalTests.normalUpper((delta - dm) / ds)));
                    }
                    // With prior draws: Bayes factors for a > b, for a
                    // difference at all, and for practical equivalence.
                    double[] px = prior == null ? null : prior.apply(ids.get(a));
                    double[] py = prior == null ? null : prior.apply(ids.get(b));
                    // Prior differences are taken draw by draw, so both prior columns must be the
                    // same length and hold at least two draws.
                    if (px != null && py != null && px.length == py.length && px.length > 1) {
                        int m0 = px.length;
                        double[] d0 = new double[m0];
                        double gt0 = 0, within0 = 0;
                        for (int k = 0; k < m0; k++) {
                            d0[k] = px[k] - py[k];
                            if (d0[k] > 0) gt0 += 1;
                            else if (d0[k] == 0) gt0 += 0.5;
                            if (!Double.isNaN(delta) && Math.abs(d0[k]) < delta) within0++;
                        }
                        // Uses the same half-counting of ties as the posterior count above.
                        oddsBf(pr, "bfGreater", gt, n, gt0, m0);
                        // Compares the prior and posterior densities of the difference at 0: a
                        // prior density higher than the posterior one favours a real difference.
                        savageDickey(pr, "bfDiffer", d, d0, 0.0);
                        if (!Double.isNaN(delta))
                            oddsBf(pr, "bfEquivalent", within, n, within0, m0);
                    }
                    // The ratio is x / y per particle. The odds ratio is only added on the [0, 1]
                    // scales.
                    if (ratios) pr.put("ratio", ratioSummary(x, y, alpha, false));
                    if (odds) pr.put("oddsRatio", ratioSummary(x, y, alpha, true));
                    pairs.put(pr);
                }
            }
            out.put("pairwise", pairs);

            // Which is largest in each particle, and each row's expected
            // rank over the particles.
            double[] largest = new double[cols.size()];
            // Rank 1 is the largest. Rows that tie share the better rank: values 3, 3, 1 give
            // ranks 1, 1, 3.
            double[] rankSum = new double[cols.size()];
            for (int k = 0; k < n; k++) {
                // A tie for the top goes to the lower index, because only a strictly larger value
                // replaces best.
                int best = 0;
                for (int i = 1; i < cols.size(); i++) {
                    if (cols.get(i)[k] > cols.get(best)[k]) best = i;
                }
                // Each particle credits exactly one row, so the shares in largest sum to 1.
                largest[best]++;
                for (int i = 0; i < cols.size(); i++) {
                    int r = 1; // only a strictly higher value raises the rank
                    // j also runs over i itself, but a value is never strictly above itself, so i
                    // never raises its own rank.
                    for (int j = 0; j < cols.size(); j++) {
                        if (cols.get(j)[k] > cols.get(i)[k]) r++;
                    }
                    rankSum[i] += r;
                }
            }
            // With prior draws for every row: how often each is largest
            // under the prior.
            double[] largest0 = null;
            // m0 stays 0 unless every row has usable prior draws, and largest0 is only used when
            // it was filled.
            int m0 = 0;
            if (prior != null) {
                double[][] pc = new double[cols.size()][];
                boolean all = true;
                // Every row's prior draws must exist, hold at least two values and match the first
                // row's length. One failure stops the loop and skips all the "largest" factors.
                for (int i = 0; i < cols.size() && all; i++) {
                    pc[i] = prior.apply(ids.get(i));
                    all = pc[i] != null && pc[i].length > 1 && pc[i].length == pc[0].length;
                }
                if (all) {
                    m0 = pc[0].length;
                    largest0 = new double[cols.size()];
                    for (int k = 0; k < m0; k++) {
                        int best = 0;
                        for (int i = 1; i < cols.size(); i++) {
                            if (pc[i][k] > pc[best][k]) best = i;
                        }
                        largest0[best]++;
                    }
                }
            }
            JSONArray lg = new JSONArray();
            for (int i = 0; i < cols.size(); i++) {
                // pSe is the binomial standard error of that share over n particles.
                double pl = largest[i] / n;
                JSONObject row = new JSONObject()
                        .put("node", ids.get(i)).put("label", names.get(i))
                        .put("p", pl)
                        .put("pSe", binomialSe(pl, n))
                        .put("expectedRank", rankSum[i] / n);
                // The Bayes factor for being the largest: posterior odds
                // over prior odds.
                if (largest0 != null)
                    oddsBf(row, "bf", largest[i], n, largest0[i], m0);
                lg.put(row);
            }
            out.put("largest", lg);
        }

        // How many prior draws there are.
        if (prior != null && !cols.isEmpty()) {
            // The count is read from the first present node only.
            double[] pv = prior.apply(ids.get(0));
            if (pv != null) out.put("priorDraws", pv.length);
        }

        // The exact Bayes factor for the pooling question where there is
        // one, and the classical tests when switched on.
        JSONObject cl = config.optJSONObject("classical");
        // The classical settings are passed on because a multinomial pooling factor reads its
        // shares from them.
        JSONObject bo = bayesOverall(construct, spec, cl);
        if (bo != null) out.put("bayesOverall", bo);
        if (cl != null && cl.optBoolean("on", false)) {
            out.put("classical", classical(construct, spec, cl, level));
        }

        // Plain-English findings, tagged by how far they can be claimed.
        out.put("summary", summary(out, level));
        // On this route every field has been written before summary runs, including thresholds and
        // missing, which are present even when empty.
        return out;
    }

    // The population draws named in an overall list, read through src:
    // a node, or a Beta mean a/(a+b).
    static double[] populationOf(JSONArray ov, Function<String, double[]> src) {
        // The first entry with id "population" decides the result. It gives null when there is
        // none, or when the two Beta halves are missing or differ in length.
        for (int k = 0; k < ov.length(); k++) {
            JSONObject o = ov.getJSONObject(k);
            if (!"population".equals(o.getString("id"))) continue;
            // An entry with neither node nor betaMeanOf falls through, and the loop moves on to
            // the next entry.
            if (o.has("node")) return src.apply(o.getString("node"));
            if (o.has("betaMeanOf")) {
                double[] a = src.apply(o.getJSONArray("betaMeanOf").getString(0));
                double[] b = src.apply(o.getJSONArray("betaMeanOf").getString(1));
                if (a == null || b == null || a.length != b.length) return null;
                double[] v = new double[a.length];
                for (int i = 0; i < v.length; i++) v[i] = a[i] / (a[i] + b[i]);
                return v;
            }
        }
        return null;
    }

    /**
     * The Bayes factor for groups differing against one value for all
     * (or for correlated variables, or free shares), exact where the
     * prior is fixed and conjugate; a note pointing to model comparison
     * where it is not; null where there is no such question.
     */
    static JSONObject bayesOverall(String construct, JSONObject spec, JSONObject cl) {
        // Without a spec there is no data to pool, so no factor.
        if (spec == null) return null;
        JSONArray rows = spec.optJSONArray("rows");
        // perGroup does not change any number. It is only passed to notExact, as compareWith.
        boolean perGroup = "perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
        JSONObject out = new JSONObject();
        if ("betaBinomial".equalsIgnoreCase(construct)) {
            // Rows are summed per group, with successes in x and trials in n, so two rows of one
            // group count as one group.
            LinkedHashMap<String, double[]> g = groupSums(rows, "n", "x");
            // Fewer than two groups leave no pooling question.
            if (g == null || g.size() < 2) return null;
            // Exact only with a fixed Beta prior on the unit interval.
            boolean learned = "learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"));
            JSONArray bnds = spec.optJSONArray("bounds");
            // A missing bounds array, or an exact [0, 1], counts as the unit interval. A missing
            // end takes the matching default, so [0] alone also passes.
            boolean unit = bnds == null || (bnds.optDouble(0, 0) == 0 && bnds.optDouble(1, 1) == 1);
            double[] ab = (learned || !unit) ? null : betaPrior(spec);
            if (ab == null) return notExact(out, "groups' chances", perGroup);
            double a = ab[0], b = ab[1];
            double sx = 0, sf = 0, sep = 0;
            for (double[] v : g.values()) {
                // Each group's log marginal under its own Beta, minus the prior's normaliser.
                // Worked case: Beta(1, 1) with two groups of 5 successes in 10 gives sep = 2 × log
                // B(6, 6), about -15.85. The pooled term log B(11, 11) is about -15.17, so logBf
                // is about -0.68, a factor near 0.5 that favours one value for all.
                sep += logBeta(a + v[1], b + v[0] - v[1]) - logBeta(a, b);
                sx += v[1]; sf += v[0] - v[1];
            }
            // The pooled model treats every success and failure as coming from one shared chance.
            double pool = logBeta(a + sx, b + sf) - logBeta(a, b);
            return exact(out, sep - pool, "groups' chances of success",
                    "Beta(" + num(a) + ", " + num(b) + ")");
        }
        if ("eventRate".equalsIgnoreCase(construct)) {
            LinkedHashMap<String, double[]> g = groupSums(rows, "exposure", "events");
            if (g == null || g.size() < 2) return null;
            // Exact only with a fixed Gamma prior given by mean and strength.
            boolean learned = "learned".equalsIgnoreCase(spec.optString("priorTreatment", "fixed"));
            // The defaults are mean 1 and strength 1.
            double mu = spec.optDouble("mean", 1), k = spec.optDouble("strength", 1);
            // A non-blank ratePrior, a learned prior, or a non-positive mean or strength each send
            // the answer to notExact.
            if (learned || !spec.optString("ratePrior", "").trim().isEmpty() || !(mu > 0) || !(k > 0))
                return notExact(out, "groups' event rates", perGroup);
            // The Gamma rate is chosen so that shape / rate equals the mean. For example, mean 2
            // and strength 4 give rate 2.
            double beta = k / mu;
            double sep = 0, sx = 0, st = 0;
            for (double[] v : g.values()) {
                // A group with no positive exposure stops the factor altogether.
                if (!(v[0] > 0)) return null;
                // The t^x / x! factors of the Poisson likelihood are the same under both models,
                // so they cancel in sep minus pool and are left out of gammaPoisson.
                sep += gammaPoisson(k, beta, v[1], v[0]);
                sx += v[1]; st += v[0];
            }
            return exact(out, sep - gammaPoisson(k, beta, sx, st), "groups' event rates",
                    "Gamma with mean " + num(mu) + " and strength " + num(k));
        }
        if ("normal".equalsIgnoreCase(construct)) {
            if (rows == null || rows.length() < 2) return null;
            // Exact only with a fixed Normal prior and known standard errors.
            boolean learned = !"fixed".equalsIgnoreCase(spec.optString("priorTreatment", "learned"));
            if (learned || !"known".equalsIgnoreCase(spec.optString("withinVar", "known")))
                return notExact(out, "groups' means", perGroup);
            // The defaults are prior mean 0 and between-group sd 1.
            double m = spec.optDouble("mean", 0), tau = spec.optDouble("betweenSd", 1);
            int G = rows.length();
            double[] e = new double[G], s2 = new double[G];
            for (int i = 0; i < G; i++) {
                JSONObject r = rows.getJSONObject(i);
                e[i] = r.optDouble("estimate", Double.NaN);
                double se = r.optDouble("se", Double.NaN);
                s2[i] = se * se;
                // Any row without a finite estimate or a positive se ends with no factor, not a
                // partial one.
                if (!Double.isFinite(e[i]) || !(se > 0)) return null;
            }
            double t2 = tau * tau;
            double sep = 0, w = 0, q = 0, lin = 0, ld = 0;
            for (int i = 0; i < G; i++) {
                // Under separate means, each estimate is marginally Normal(m, tau² + se²),
                // independently of the others.
                double v = t2 + s2[i], u = e[i] - m;
                sep += -0.5 * (Math.log(2 * Math.PI * v) + u * u / v);
                w += 1 / s2[i]; q += u * u / s2[i]; lin += u / s2[i]; ld += Math.log(2 * Math.PI * s2[i]);
            }
            // Under one shared mean θ ~ Normal(m, tau²), integrating θ out of Π Normal(e_i | θ,
            // se_i²) gives -0.5 × [Σ log(2π se_i²) + log(1 + tau² w) + q − tau² lin² / (1 + tau²
            // w)]. Here w = Σ 1/se², q = Σ u²/se², lin = Σ u/se² and u = e − m.
            double pool = -0.5 * (ld + Math.log(1 + t2 * w) + q - t2 * lin * lin / (1 + t2 * w));
            return exact(out, sep - pool, "groups' means", "Normal(" + num(m) + ", " + num(tau) + "²)");
        }
        if ("multivariateNormal".equalsIgnoreCase(construct)
                && !spec.optBoolean("independent", false)) {
            // The same network's evidence with and without correlations.
            JSONObject ind = new JSONObject(spec.toString()).put("independent", true);
            double lf = MultivariateNormalBuilder.logEvidence(spec);
            double li = MultivariateNormalBuilder.logEvidence(ind);
            // A non-finite evidence on either side gives no factor.
            if (!Double.isFinite(lf) || !Double.isFinite(li)) return null;
            out.put("question", "related").put("against", "independent variables");
            return exact(out, lf - li, "correlations (against independent variables)",
                    "Normal-Inverse-Wishart");
        }
        if ("dirichletMultinomial".equalsIgnoreCase(construct)
                || "multinomial".equalsIgnoreCase(construct)) {
            JSONArray counts = spec.optJSONArray("counts");
            if (counts == null || counts.length() < 2) return null;
            int K = counts.length();
            double[] x = new double[K], al = new double[K], sh = new double[K];
            // alpha can be one number for every category or an array. Array entries that are
            // missing default to 1.
            Object alpha = spec.opt("alpha");
            // The shares given in the classical settings are used only when there is one per
            // category. Otherwise every share is 1 and, after normalising, all shares are equal.
            JSONArray given = cl == null ? null : cl.optJSONArray("shares");
            double n = 0, a0 = 0, ssum = 0;
            for (int k = 0; k < K; k++) {
                x[k] = counts.optDouble(k, 0);
                n += x[k];
                al[k] = alpha instanceof JSONArray ? ((JSONArray) alpha).optDouble(k, 1)
                        : spec.optDouble("alpha", 1);
                a0 += al[k];
                sh[k] = given != null && given.length() == K ? given.optDouble(k, 0) : 1;
                ssum += sh[k];
            }
            // The Dirichlet-multinomial log evidence. The multinomial coefficient is the same
            // under both models, so it is left out of both.
            double free = ClassicalTests.logGamma(a0) - ClassicalTests.logGamma(a0 + n);
            double fixed = 0;
            for (int k = 0; k < K; k++) {
                if (!(al[k] > 0)) return null;
                free += ClassicalTests.logGamma(al[k] + x[k]) - ClassicalTests.logGamma(al[k]);
                // Shares are normalised first. Given shares {1, 1, 2} become 0.25, 0.25 and 0.5.
                double s = sh[k] / ssum;
                // A zero count adds nothing, which also avoids computing 0 × log 0.
                if (x[k] > 0) {
                    // A count in a category whose share is 0 has zero likelihood under the fixed
                    // shares, so the factor is infinite and reported as certain.
                    if (!(s > 0)) return exact(out, Double.POSITIVE_INFINITY,
                            "shares", "Dirichlet");
                    fixed += x[k] * Math.log(s);
                }
            }
            String against = given != null && given.length() == K
                    ? "the shares given" : "equal shares";
            out.put("question", "shares").put("against", against);
            return exact(out, free - fixed, "shares (against " + against + ")", "Dirichlet");
        }
        return null;
    }

    // The rows summed by group over two columns; null when there are no
    // rows or any row carries a bound.
    private static LinkedHashMap<String, double[]> groupSums(JSONArray rows, String nKey, String xKey) {
        // No rows gives null. A row with a count range also gives null, because the exact sums
        // would not be known.
        if (rows == null) return null;
        LinkedHashMap<String, double[]> g = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            if (r.has("nBound") || r.has("xBound")) return null;
            // First-seen group order is kept. A row with no group is gathered under the text
            // "null". Worked case: rows A(n 10, x 3) and A(n 5, x 1) give A = [15, 4].
            double[] s = g.computeIfAbsent(String.valueOf(r.opt("group")), k -> new double[2]);
            s[0] += r.optDouble(nKey, 0);
            s[1] += r.optDouble(xKey, 0);
        }
        return g;
    }

    /** The prior Beta(alpha,beta) of a betaBinomial spec, or null when its
     *  parameters are not valid. */
    static double[] betaPrior(JSONObject spec) {
        // Without priorParam the prior is read directly as alpha and beta.
        String pp = spec.optString("priorParam", "ab");
        double a, b;
        if ("meanSpread".equalsIgnoreCase(pp)) {
            double m = spec.optDouble("mean", 0.5), s = spec.optDouble("spread", 0.5);
            if (!(m > 0) || !(m < 1) || !(s > 0) || !(s < 1)) return null;
            // With c = 1/s² − 1, a + b = c, so the Beta's sd is s·sqrt(m(1 − m)). For example, m =
            // 0.5 and s = 0.5 give c = 3 and Beta(1.5, 1.5).
            double c = 1 / (s * s) - 1; a = m * c; b = (1 - m) * c;
        } else if ("meanConc".equalsIgnoreCase(pp)) {
            double m = spec.optDouble("mean", 0.5), c = spec.optDouble("concentration", 2);
            // No range check here: a mean outside (0, 1) or a non-positive concentration is caught
            // by the positivity test below. For example, m = 0.5 and c = 2 give Beta(1, 1).
            a = m * c; b = (1 - m) * c;
        } else {
            a = spec.optDouble("alpha", 1); b = spec.optDouble("beta", 1);
        }
        // Null, not an exception, tells the caller the prior is unusable.
        return a > 0 && b > 0 ? new double[]{a, b} : null;
    }

    private static double logBeta(double a, double b) {
        // log B(a, b) = log Γ(a) + log Γ(b) − log Γ(a + b). It stays finite where B itself would
        // underflow.
        return ClassicalTests.logGamma(a) + ClassicalTests.logGamma(b) - ClassicalTests.logGamma(a + b);
    }

    // log of the Gamma(k, rate beta) marginal of a Poisson count with
    // total exposure t.
    private static double gammaPoisson(double k, double beta, double x, double t) {
        // log[β^k / Γ(k) × Γ(k + x) / (β + t)^(k + x)], the Gamma-mixed Poisson evidence without
        // its data-only factor.
        return k * Math.log(beta) - ClassicalTests.logGamma(k) + ClassicalTests.logGamma(k + x)
                - (k + x) * Math.log(beta + t);
    }

    private static JSONObject exact(JSONObject out, double logBf, String what, String prior) {
        // Every exact answer carries available, exact, what and prior, whatever the value.
        out.put("available", true).put("exact", true).put("what", what).put("prior", prior);
        // An infinite log factor sets certain and leaves logBf out. summary therefore reads logBf
        // with an infinite default.
        if (Double.isInfinite(logBf)) return out.put("bf", JSONObject.NULL).put("certain", true);
        // Past a log of 700 the factor overflows: only its log is kept.
        return out.put("logBf", logBf)
                .put("bf", logBf > 700 ? JSONObject.NULL : Math.exp(logBf));
    }

    /**
     * compareWith tells the caller whether the network keeps a value per group, as opposed to the
     * shared default.
     */
    private static JSONObject notExact(JSONObject out, String what, boolean perGroup) {
        return out.put("available", false).put("what", what).put("compareWith", perGroup).put("why",
                "This network's prior is learned (or not conjugate), so the Bayes factor comes from "
                + "Model comparison: Compare with makes the pooled network (one value for every group) and "
                + "compares the two by their evidence.");
    }

    /**
     * The Bayes factor a proportion carries: the posterior odds (the
     * share capped at the particle count's resolution) over the prior
     * odds, with the standard error of its log. A posterior count of 0
     * or of every particle is reported as a bound.
     */
    static void oddsBf(JSONObject row, String key, double cPost, int nPost, double cPrior, int nPrior) {
        // The prior share is always written, even when the function returns before computing a
        // factor.
        double p0 = cPrior / nPrior;
        row.put(key + "Prior", p0);
        // Worked case: with 1000 prior draws and a count of 0 or 1000, the prior odds would be 0
        // or infinite, so no factor is given.
        if (cPrior < 1 || cPrior > nPrior - 1) return; // the prior puts no draw on one side
        // The posterior share is held half a particle from each end. Worked case: 2000 of 2000
        // posterior particles and 500 of 1000 prior draws give pc = 0.99975, odds of 3999, prior
        // odds of 1, and a factor of 3999 with Bound "above".
        double lo = 0.5 / nPost;
        double p = cPost / nPost;
        double pc = Math.min(1 - lo, Math.max(lo, p));
        double bf = (pc / (1 - pc)) / (p0 / (1 - p0));
        row.put(key, bf).put(key + "LogSe",
                Math.sqrt(1.0 / (nPost * pc * (1 - pc)) + 1.0 / (nPrior * p0 * (1 - p0))));
        // An all-or-none posterior count means the factor is capped, so it is flagged as a bound
        // in the direction of the cap.
        if (cPost <= 0) row.put(key + "Bound", "below");
        else if (cPost >= nPost) row.put(key + "Bound", "above");
    }

    /**
     * Savage-Dickey at x0: the prior density over the posterior density.
     * Where one density is only a bound the factor is reported as a
     * bound; where both are, nothing is reported.
     */
    static void savageDickey(JSONObject row, String key, double[] post, double[] pri, double x0) {
        // Each call returns {density, isBound, relSe}. Only the density and bound flag decide
        // which of the cases below applies.
        double[] fp = densityAt(post, x0);
        double[] f0 = densityAt(pri, x0);
        // A zero or NaN density on either side would give a ratio of zero or a division by zero,
        // so nothing is written.
        if (!(f0[0] > 0) || !(fp[0] > 0)) return;
        // With both densities only upper bounds, their ratio has no known direction.
        if (fp[1] > 0 && f0[1] > 0) return;
        // Relative standard errors combine in quadrature into the standard error of the log ratio,
        // which is written only when neither side is a bound.
        row.put(key, f0[0] / fp[0]);
        if (fp[1] > 0) row.put(key + "Bound", "above");        // posterior density only an upper bound
        else if (f0[1] > 0) row.put(key + "Bound", "below");   // prior density only an upper bound
        else row.put(key + "LogSe", Math.sqrt(fp[2] * fp[2] + f0[2] * f0[2]));
    }

    // Gaussian-kernel density at one point: {f, isBound, relSe}. With at
    // least 30 draws near x0 it is an estimate with a relative standard
    // error; with fewer it is an upper bound.
    static double[] densityAt(double[] v, double x0) {
        // The bandwidth uses the same rule as density(), so the plotted curve and this point
        // estimate agree in smoothing.
        int n = v.length;
        double m = mean(v), sd = sd(v, m);
        // Constant draws have no spread, and their zero density makes savageDickey write nothing.
        if (!(sd > 0)) return new double[]{0, 0, 0};
        double iqr = quantile(v, 0.75) - quantile(v, 0.25);
        // When the IQR is 0 the sd alone sets the scale.
        double spread = Math.min(sd, iqr > 0 ? iqr / 1.34 : sd);
        // The usual n^(-1/5) shrink: with sd 1 and 10000 draws, h = 0.9 × 10000^(-0.2), about
        // 0.143.
        double h = 0.9 * spread * Math.pow(n, -0.2);
        double h2 = h / 2;
        // The integral of the squared standard Gaussian kernel, used in the variance f·R / (n·h)
        // of a kernel estimate.
        double rk = 1 / (2 * Math.sqrt(Math.PI));
        int near = 0, nearHalf = 0; double sum = 0, sumHalf = 0;
        for (double x : v) {
            double u = (x - x0) / h;
            // near counts draws within 2h of x0. nearHalf counts draws within h, which is 2
            // bandwidths at h/2.
            if (Math.abs(u) <= 2) near++;
            if (Math.abs(u) <= 1) nearHalf++;
            sum += kernel(u);
            // kernel(2u) is the kernel at bandwidth h/2. Its normaliser, with h2, is applied
            // below.
            sumHalf += kernel(2 * u);
        }
        double f = sum / (n * h * Math.sqrt(2 * Math.PI));
        double fHalf = sumHalf / (n * h2 * Math.sqrt(2 * Math.PI));
        if (nearHalf >= 30) { // Richardson extrapolation from bandwidths h and h/2
            // (4·f(h/2) − f(h)) / 3 cancels the h² bias term common to both estimates. If that
            // comes out non-positive, the plain h/2 estimate is used.
            double fr = (4 * fHalf - f) / 3;
            double use = fr > 0 ? fr : fHalf;
            // The relative error is that of the h/2 estimate, scaled by the 4/3 weight that
            // estimate carries in the extrapolation.
            return new double[]{use, 0, (4.0 / 3.0) * Math.sqrt(rk / (n * h2 * fHalf))};
        }
        // With enough draws within 2h but fewer within h, the plain bandwidth-h estimate is used,
        // with its own relative error.
        if (near >= 30) return new double[]{f, 0, Math.sqrt(rk / (n * h * f))};
        // Worked case: 1000 draws, h = 0.1 and 10 near gives 13 / 400 = 0.0325, which is reported
        // as an upper bound.
        return new double[]{(near + 3) / (n * 4.0 * h), 1, Double.NaN}; // density at most this
    }

    // A log Bayes factor in the same words bfWords uses for a ratio: an
    // extreme value reads as a power of ten.
    static String bfWordsLog(double logBf) {
        // The cut is log(1e6), about 13.8. A log factor of 23.03 reads as "about 10^10".
        if (Math.abs(logBf) > Math.log(1e6)) return "about 10^" + Math.round(logBf / Math.log(10));
        return bfWords(Math.exp(logBf));
    }

    // The strength of a Bayes factor in words, said "against" when it is
    // below 1.
    static String bfStrength(double bf) {
        // Worked case: bf 0.04 gives b = 25, so the result is "strong, against". bf 0.5 gives b =
        // 2, which stays "barely worth mentioning" with no "against".
        double b = bf >= 1 ? bf : 1 / bf;
        String w = b < 3 ? "barely worth mentioning" : b < 20 ? "positive"
                : b < 150 ? "strong" : "very strong";
        return bf < 1 && b >= 3 ? w + ", against" : w;
    }

    // A Bayes factor as a phrase, bounds said as bounds.
    static String bfPhrase(JSONObject row, String key) {
        // An absent key gives the empty string, which callers test to leave out the clause.
        if (!row.has(key)) return "";
        double bf = row.getDouble(key);
        String bound = row.optString(key + "Bound", "");
        // A bound is said without a strength word, because its size is not known.
        if ("above".equals(bound))
            return "Bayes factor at least " + bfWords(bf)
                    + " (beyond what the particles can measure)";
        if ("below".equals(bound))
            return "Bayes factor at most " + bfWords(bf)
                    + " (beyond what the particles can measure)";
        // The "approximate" word is only added when a matching …Approx flag is true on the row.
        return "Bayes factor " + bfWords(bf) + " (" + bfStrength(bf)
                + (row.optBoolean(key + "Approx", false) ? ", approximate" : "") + ")";
    }

    /**
     * The outcome in plain English, strongest claims first. Each item is
     * tagged "finding", "uncertain", "warning" or "classical" by how far
     * its claim can be made.
     */
    static JSONArray summary(JSONObject r, double level) {
        // Items are added in a fixed order: pooling factor, sign and inclusion, comparisons,
        // population, largest, not learned, thresholds, single value, classical.
        JSONArray out = new JSONArray();
        // For example, level 0.95 gives "95%", used in each interval phrase.
        String lv = pctText(level, false);

        // The exact Bayes factor for the pooling question, when there is one.
        JSONObject bo = r.optJSONObject("bayesOverall");
        // Runs only for an exact answer with a number or a certainty. notExact answers leave
        // available false and are skipped.
        if (bo != null && bo.optBoolean("available") && (bo.has("logBf") || bo.optBoolean("certain"))) {
            // A certain answer has no logBf, so the infinite default makes it favour differing, or
            // free shares.
            double lb = bo.optDouble("logBf", Double.POSITIVE_INFINITY);
            boolean shares = "shares".equals(bo.optString("question"));
            boolean related = "related".equals(bo.optString("question"));
            String fav = related
                    ? (lb >= 0 ? "**The data favour the variables being correlated**"
                            : "**The data favour independent variables**")
                    : (lb >= 0
                    ? (shares ? "**The data favour shares different from " + bo.getString("against") + "**"
                            : "**The data favour the groups differing**")
                    : (shares ? "**The data favour " + bo.getString("against") + "**"
                            : "**The data favour one value for every group**"));
            // The log is clamped to ±700 before exp, so bfStrength always gets a finite ratio.
            String v = Double.isInfinite(lb) ? "certain (a count the stated shares rule out)"
                    : bfWordsLog(lb) + " (" + bfStrength(Math.exp(Math.max(-700, Math.min(700, lb)))) + ")";
            String what = related ? " for correlated against independent variables"
                    : (shares ? " for free shares against " + bo.getString("against")
                            : " for each group its own value against one for all");
            // A finding needs the factor to be at least 3 or at most 1/3, that is |log| ≥ log 3,
            // about 1.10.
            out.put(item(Math.abs(lb) >= Math.log(3) ? "finding" : "uncertain",
                    fav + " — Bayes factor " + v + what + "; exact, with the network's prior "
                            + bo.getString("prior") + "."));
        }

        // Sign tests: which coefficients are clearly away from 0.
        JSONArray coefs = r.optJSONArray("parameters");
        // pPositive is on the first row only when the table asked for sign tests, and then every
        // row has it.
        if (coefs != null && coefs.length() > 0 && coefs.getJSONObject(0).has("pPositive")) {
            List<String> clear = new ArrayList<>(), unclear = new ArrayList<>();
            for (int i = 0; i < coefs.length(); i++) {
                JSONObject q = coefs.getJSONObject(i);
                double pp = q.getDouble("pPositive");
                // Exactly 0.5 is called positive.
                String dir = pp >= 0.5 ? "positive" : "negative";
                // The probability of the stated direction, so it is never below 50%.
                String pr = pctText(Math.max(pp, 1 - pp), true);
                String bfz = q.has("bfNonzero")
                        ? "; " + bfPhrase(q, "bfNonzero") + " for ≠ 0" : "";
                // The "clear" list holds rows whose interval leaves 0 out. The rest go to
                // "unclear", with their leaning.
                if (q.optBoolean("excludesZero"))
                    clear.add("**" + q.getString("label") + "** " + dir + " (" + pr + bfz + ")");
                else
                    unclear.add(q.getString("label") + " (" + dir + " with " + pr + bfz + ")");
            }
            // A spike seat: whether each input belongs in the model, by
            // its inclusion probability.
            if (coefs.getJSONObject(0).has("pIncluded")) {
                List<String> in = new ArrayList<>(), out2 = new ArrayList<>(), open = new ArrayList<>();
                for (int i = 0; i < coefs.length(); i++) {
                    JSONObject q = coefs.getJSONObject(i);
                    if (!q.has("pIncluded")) continue;
                    // Worked case: pin 0.8 → in; 0.2 → out; 0.5 → open.
                    double pin = q.getDouble("pIncluded"), bf = q.getDouble("inclusionBf");
                    String why = " (" + pctText(pin, true) + ", Bayes factor " + bfWords(bf) + ")";
                    if (pin >= 0.75) in.add("**" + q.getString("label") + "**" + why);
                    else if (pin <= 0.25) out2.add(q.getString("label") + why);
                    else open.add(q.getString("label") + why);
                }
                if (!in.isEmpty())
                    out.put(item("finding", "Belong in the model: " + String.join("; ", in) + "."));
                if (!out2.isEmpty())
                    out.put(item("finding", "Probably not needed: " + String.join("; ", out2) + "."));
                if (!open.isEmpty())
                    out.put(item("uncertain", "The data do not settle whether these belong: "
                            + String.join("; ", open) + "."));
            }
            if (!clear.isEmpty())
                out.put(item("finding", "Clearly away from 0 — the " + lv + " interval leaves 0 out: "
                        + String.join("; ", clear) + "."));
            // Under a spike seat the inclusion items already speak to each input, so the "cannot
            // tell from 0" list is held back.
            if (!unclear.isEmpty() && !coefs.getJSONObject(0).has("pIncluded"))
                out.put(item("uncertain", "The data cannot tell from 0: " + String.join("; ", unclear) + "."));
        }

        // Comparisons. With three or more rows the finding is the
        // ordering in words, plus the closest pairs.
        JSONArray pairs = r.optJSONArray("pairwise");
        JSONArray params = r.optJSONArray("parameters");
        if (pairs != null && pairs.length() > 0) {
            // With only one or two rows there is a single pair at most, and the ordering sentence
            // is not built.
            if (params != null && params.length() >= 3) {
                List<JSONObject> order = new ArrayList<>();
                for (int i = 0; i < params.length(); i++) order.add(params.getJSONObject(i));
                // Sorted by descending posterior mean.
                order.sort((x, y) -> Double.compare(y.getDouble("mean"), x.getDouble("mean")));
                StringBuilder rank = new StringBuilder(order.get(0).getString("label"));
                List<JSONObject> close = new ArrayList<>();
                for (int i = 0; i + 1 < order.size(); i++) {
                    // Only neighbours in the order are checked. Above RANK_IN_FULL most neighbour
                    // pairs were not made, so findPair returns null and the pair counts as "≈" at
                    // 0.5.
                    JSONObject p = findPair(pairs, order.get(i).getString("node"),
                            order.get(i + 1).getString("node"));
                    // pGreater is stored from a's side, so it is flipped when the higher-mean row
                    // is the pair's b.
                    double pr = p == null ? 0.5 : p.getString("a").equals(order.get(i).getString("node"))
                            ? p.getDouble("pGreater") : 1 - p.getDouble("pGreater");
                    // Worked case: 0.97 prints ">", 0.90 prints "≈" and joins the close list.
                    rank.append(pr >= 0.95 ? " > " : " ≈ ").append(order.get(i + 1).getString("label"));
                    if (pr < 0.95 && p != null) close.add(p);
                }
                int decisive = 0;
                for (int i = 0; i < pairs.length(); i++) {
                    // |pGreater − 0.5| ≥ 0.45 means pGreater is at least 0.95 or at most 0.05.
                    if (Math.abs(pairs.getJSONObject(i).getDouble("pGreater") - 0.5) >= 0.45) decisive++;
                }
                // Up to RANK_IN_FULL rows the whole order is spelled out. Beyond it, only the ends
                // are named.
                if (order.size() <= RANK_IN_FULL) {
                    out.put(item("finding", "**From largest to smallest: " + rank + "** — “>” means that order "
                            + "holds with at least 95% probability, “≈” that the data can\u2019t settle which is "
                            + "larger. " + decisive + " of " + pairs.length()
                            + " pairs are clearly ordered."));
                } else {
                    List<String> top = new ArrayList<>(), bottom = new ArrayList<>();
                    for (int i = 0; i < RANK_ENDS; i++) top.add(order.get(i).getString("label"));
                    for (int i = order.size() - RANK_ENDS; i < order.size(); i++)
                        bottom.add(order.get(i).getString("label"));
                    out.put(item("finding", "**Largest: " + String.join(", ", top)
                            + "; smallest: " + String.join(", ", bottom) + "** (by mean, of "
                            + order.size() + "). " + decisive + " of " + pairs.length() + " pairs are clearly "
                            + "ordered (at least 95% probability); every pair is under "
                            + "“Which is larger”."));
                }
                // The pairs nearest an even split come first, and at most two of them are turned
                // into sentences.
                close.sort((x, y) -> Double.compare(Math.abs(x.getDouble("pGreater") - 0.5),
                        Math.abs(y.getDouble("pGreater") - 0.5)));
                for (int i = 0; i < Math.min(2, close.size()); i++) out.put(pairItem(close.get(i), lv));
            } else {
                // With two rows the only pair is the first one.
                out.put(pairItem(pairs.getJSONObject(0), lv));
            }
        }

        // The population: its average, where a new group would fall,
        // which groups sit clearly above or below it, and how the groups
        // spread about it.
        JSONArray ovr = r.optJSONArray("overall");
        // Population sentences need both the overall rows and the per-group parameters.
        if (ovr != null && params != null) {
            JSONObject pop = null, fresh = null;
            for (int i = 0; i < ovr.length(); i++) {
                // The whole list is scanned, so the last matching entry wins if an id repeats.
                if ("population".equals(ovr.getJSONObject(i).getString("id"))) pop = ovr.getJSONObject(i);
                if ("newGroup".equals(ovr.getJSONObject(i).getString("id"))) fresh = ovr.getJSONObject(i);
            }
            if (pop != null) {
                List<String> above = new ArrayList<>(), below = new ArrayList<>();
                for (int i = 0; i < params.length(); i++) {
                    JSONObject q = params.getJSONObject(i);
                    if (!q.has("pAbovePopulation")) continue;
                    // Bands of at least 0.95 and at most 0.05. A group in between is named in
                    // neither list.
                    if (q.getDouble("pAbovePopulation") >= 0.95) above.add(q.getString("label"));
                    else if (q.getDouble("pAbovePopulation") <= 0.05) below.add(q.getString("label"));
                }
                StringBuilder sb = new StringBuilder("**The population average is " + num(pop.getDouble("mean"))
                        + "** (" + lv + ": " + num(pop.getDouble("lo")) + " to " + num(pop.getDouble("hi")) + ")");
                if (fresh != null) sb.append("; a new group would most likely fall between "
                        + num(fresh.getDouble("lo")) + " and " + num(fresh.getDouble("hi")));
                sb.append(".");
                // The verb agrees with the count, using join's "A, B and C" form.
                if (!above.isEmpty()) sb.append(" **" + join(above) + (above.size() == 1 ? " is" : " are")
                        + " above it**");
                if (!below.isEmpty()) sb.append(above.isEmpty() ? " **" : "; **")
                        .append(join(below) + (below.size() == 1 ? " is" : " are") + " below it**");
                if (!above.isEmpty() || !below.isEmpty()) sb.append(" (each with at least 95% probability).");
                out.put(item("finding", sb.toString()));
                JSONObject po = r.optJSONObject("population");
                // Only the Beta population has strength, so its absence marks the Normal form,
                // which has average and spread.
                if (po != null && !po.has("strength")) {
                    // A Normal population: the spread is the SD between groups.
                    JSONObject sp = po.getJSONObject("spread");
                    out.put(item("finding", "**The groups' means spread about ±"
                            + num(sp.getDouble("median")) + " around the population mean** (the SD between "
                            + "groups τ; " + lv + ": " + num(sp.getDouble("lo")) + " to "
                            + num(sp.getDouble("hi")) + "). A group whose own uncertainty is much larger "
                            + "than that is drawn most of the way to the population mean."));
                } else if (po != null) {
                    // Worked case: strength median 20 and fewestTrials 120 (≥ 5 × 20) adds that
                    // every group keeps close to its data. fewestTrials 15 (≤ 20) adds the pull
                    // sentence. Anything in between adds neither.
                    JSONObject sp = po.getJSONObject("spread"), st = po.getJSONObject("strength");
                    out.put(item("finding", "**The groups' chances spread about ±"
                            + num(sp.getDouble("median")) + " around the average** (the SD between groups; "
                            + lv + ": " + num(sp.getDouble("lo")) + " to " + num(sp.getDouble("hi"))
                            + "). The pull towards the average is worth about **" + num(st.getDouble("median"))
                            + " trials**: a group with far fewer trials than that is drawn most of the way "
                            + "to the average, one with far more keeps close to its own data."
                            + (po.has("fewestTrials") ? (po.getDouble("fewestTrials") >= 5 * st.getDouble("median")
                            ? " Every group here has " + num(po.getDouble("fewestTrials"))
                            + " or more trials, so each keeps close to its own data."
                            : po.getDouble("fewestTrials") <= st.getDouble("median")
                            ? " Groups with only a few trials here are drawn noticeably towards the average." : "")
                            : "")));
                }
            }
        }

        // Which is largest at all, with more than two rows.
        JSONArray lg = r.optJSONArray("largest");
        // With only two rows, the pair sentence already says which is larger.
        if (lg != null && lg.length() > 2) {
            JSONObject best = null, second = null;
            for (int i = 0; i < lg.length(); i++) {
                JSONObject l = lg.getJSONObject(i);
                // One pass keeps the top two. A later row that merely equals best goes to second,
                // if it beats the current second.
                if (best == null || l.getDouble("p") > best.getDouble("p")) { second = best; best = l; }
                else if (second == null || l.getDouble("p") > second.getDouble("p")) second = l;
            }
            double pb = best.getDouble("p");
            // At least 0.9 is a finding, from 0.4 up to 0.9 an uncertain item naming the
            // runner-up, and below 0.4 no sentence.
            if (pb >= 0.9)
                out.put(item("finding", "**" + best.getString("label") + " is very probably the largest** ("
                        + pctText(pb, true) + ")."));
            else if (pb >= 0.4 && second != null)
                out.put(item("uncertain", "**" + best.getString("label") + " is most likely the largest** ("
                        + pctText(pb, true) + "), followed by " + second.getString("label") + " ("
                        + pctText(second.getDouble("p"), true) + ")."));
        }

        // Parameters the data barely touched: their posterior is still
        // mostly the prior.
        if (params != null) {
            // Collects every row that notLearned flagged, so a table with no priorSd adds nothing
            // here.
            List<String> nl = new ArrayList<>();
            for (int i = 0; i < params.length(); i++) {
                if (params.getJSONObject(i).optBoolean("notLearned", false))
                    nl.add(params.getJSONObject(i).getString("label"));
            }
            if (!nl.isEmpty())
                out.put(item("warning", "**" + join(nl) + (nl.size() == 1 ? " was" : " were")
                        + " hardly learned from the data**: "
                        + (nl.size() == 1 ? "its result is" : "their results are") + " mostly the prior."));
        }

        // Each posed threshold question in words, with its Bayes factor
        // when there is one.
        JSONArray th = r.optJSONArray("thresholds");
        if (th != null) {
            for (int i = 0; i < th.length(); i++) {
                JSONObject x = th.getJSONObject(i);
                double p = x.getDouble("p");
                String word = x.getString("op").equals(">") ? "above" : "below";
                // Worked case: p = 0.97 → "very probably", 0.03 → "very unlikely to be", 0.5 →
                // "about as likely as not to be".
                String how = p >= .99 ? "almost certainly"
                        : p >= .95 ? "very probably"
                        : p >= .80 ? "probably"
                        : p <= .01 ? "almost certainly not"
                        : p <= .05 ? "very unlikely to be"
                        : p <= .20 ? "unlikely to be"
                        : "about as likely as not to be";
                String verb = " is " + how + " ";
                String bfp = bfPhrase(x, "bf");
                // A finding is made only for p at least 0.80 or at most 0.20. The Bayes factor
                // clause is added only when bfPhrase found one.
                out.put(item(p >= .80 || p <= .20 ? "finding" : "uncertain",
                        "**" + x.getString("label") + verb + word + " " + num(x.getDouble("value")) + "** ("
                                + pctText(p, true) + (bfp.isEmpty() ? "" :
                                "; " + bfp + " for " + word + " against not") + ")."));
            }
        }

        // A single parameter with nothing to compare: say what it is.
        if (params != null && params.length() == 1
                && (pairs == null || pairs.length() == 0)) {
            // Runs only for a lone parameter with no comparisons made.
            JSONObject p1 = params.getJSONObject(0);
            JSONObject set = r.optJSONObject("set");
            // The scale picks a generic subject. Other scales use the row's own label.
            String what = set != null && "probability".equals(set.optString("scale"))
                    ? "The chance of success"
                    : (set != null && "rate".equals(set.optString("scale")) ? "The event rate" : p1.getString("label"));
            out.put(item("finding", "**" + what + " is about " + num(p1.getDouble("mean")) + "** ("
                    + lv + ": " + num(p1.getDouble("lo")) + " to " + num(p1.getDouble("hi")) + ")."));
        }

        // The classical overall test in words. A test that groups share
        // one value, rejected where the network assumes one value for all,
        // is a warning about that assumption.
        JSONObject cl = r.optJSONObject("classical");
        // Only classical output with an overall test gives a sentence.
        JSONObject ov = cl == null ? null : cl.optJSONObject("overall");
        if (ov != null) {
            // The significance level follows the classical settings, not the credible level.
            double p = ov.getDouble("p"), sig = 1 - cl.optDouble("level", .95);
            String pv = p < .0001 ? "p < 0.0001" : "p = " + num(p);
            // The kind of test is told from words in the test names that classical() writes.
            // Changing those names there changes which branch runs here.
            boolean rate = ov.getString("test").contains("same event rate");
            boolean meanTest = ov.getString("test").contains("mean");
            boolean groups = ov.getString("test").contains("same chance")
                    || rate || meanTest;
            // A lone parameter with a group test means the network assumed one shared value, so a
            // rejection warns about that assumption.
            boolean shared = params != null && params.length() == 1 && groups;
            // The factor-analysis overall test is matched by its fixed name.
            if (ov.getString("test").contains("enough (maximum-likelihood factor analysis")) {
                out.put(item("classical",
                        p < sig
                                ? "The classical test finds the factors do not account for all the correlations "
                                + "(" + pv + "): more factors may be needed."
                                : "The classical test finds the factors account for the correlations (" + pv + ")."));
            } else if (ov.getString("test").startsWith("Bartlett")) {
                out.put(item("classical",
                        p < sig
                                ? "The classical test (Bartlett's) finds the variables correlated (" + pv + ")."
                                : "The classical test (Bartlett's) finds no evidence the variables are correlated ("
                                + pv + ")."));
            } else {
            // Every other test lands here. A rejection of a shared-value network's assumption
            // becomes a warning, and any other result stays a classical item.
            out.put(item(shared && p < sig ? "warning" : "classical", p < sig
                    ? "The classical test " + (groups ? "finds the groups differ"
                    : "finds the counts differ from those shares") + " (" + pv + ")"
                    + (shared
                    ? (meanTest
                    ? ", which questions this network's assumption that every group shares one mean"
                    + ": a separate mean per group may describe the data better."
                    : rate
                    ? ", which questions this network's assumption that every group shares one event rate"
                    + ": a separate rate per group may describe the data better."
                    : ", which questions this network's assumption that every group shares one chance of success"
                    + ": a separate chance per group may describe the data better.") : ".")
                    : "The classical test finds no evidence " + (groups ? "the groups differ" : "against those shares")
                    + " (" + pv + ")."));
            }
        }
        // Items are JSON objects holding a level and a text, in the order they were added.
        return out;
    }

    // One pairwise comparison, said as a sentence -- which row is
    // bigger, by how much, how sure.
    private static JSONObject pairItem(JSONObject p, String lv) {
        // The sentence is told from the side that is more likely the larger, so pr is always at
        // least 0.5.
        double pg = p.getDouble("pGreater");
        boolean aFirst = pg >= .5;
        String big = aFirst ? p.getString("labelA") : p.getString("labelB");
        String small = aFirst ? p.getString("labelB") : p.getString("labelA");
        double pr = aFirst ? pg : 1 - pg;
        JSONObject d = p.getJSONObject("difference");
        // When b is the larger, the interval for b − a is [−hi, −lo] of the stored a − b interval.
        double lo = aFirst ? d.getDouble("lo") : -d.getDouble("hi");
        double hi = aFirst ? d.getDouble("hi") : -d.getDouble("lo");
        String eq = "";
        if (p.has("pEquivalent")) {
            double pe = p.getDouble("pEquivalent");
            // At least 0.95 calls the rows practically the same. Otherwise the chance is reported,
            // with a caveat when it is at least 0.5.
            eq = pe >= .95
                    ? " They are **practically the same**: " + pctText(pe, true) + " probability they differ by less than "
                    + num(p.getDouble("delta")) + "."
                    : " The chance they differ by less than " + num(p.getDouble("delta")) + " is "
                    + pctText(pe, true) + (pe < .5 ? "." : ", not enough to call them the same.");
        }
        // Below 0.80 there is no adverb, and the sentence becomes "can't be told apart".
        String how = pr >= .99 ? "almost certainly" : pr >= .95 ? "very probably" : pr >= .80 ? "probably" : null;
        String bf = "";
        if (p.has("bfGreater")) {
            // Turning the question round inverts the factor, and an upper bound becomes a lower
            // one.
            JSONObject o = new JSONObject().put("bf",
                    aFirst ? p.getDouble("bfGreater") : 1 / p.getDouble("bfGreater"));
            String bound = p.optString("bfGreaterBound", "");
            if (!bound.isEmpty()) o.put("bfBound", aFirst ? bound
                    : ("above".equals(bound) ? "below" : "above"));
            bf = bf + " " + bfPhrase(o, "bf") + " for " + big + " > " + small;
        }
        // The factor for any difference is symmetric, so it is used as stored.
        if (p.has("bfDiffer")) bf = bf + (bf.isEmpty() ? " " : "; ")
                + bfPhrase(p, "bfDiffer") + " for a difference against none";
        if (!bf.isEmpty()) bf = bf + ".";
        // A finding needs at least 0.95. From 0.80 up to 0.95 the same sentence is tagged
        // uncertain.
        if (how != null)
            return item(pr >= .95 ? "finding" : "uncertain",
                    "**" + big + " is " + how + " larger than " + small + "** (" + pctText(pr, true)
                            + "), by about " + num(Math.abs(d.getDouble("mean"))) + " (" + lv + ": "
                            + num(lo) + " to " + num(hi) + ")." + bf + eq);
        return item("uncertain", "**" + big + " and " + small + " can't be told apart**: "
                + pctText(pr, true) + " that " + big + " is larger, and " + big + " − " + small
                + " could be anywhere from " + num(lo) + " to " + num(hi) + "." + bf + eq);
    }

    private static JSONObject findPair(JSONArray pairs, String a, String b) {
        // Matches either orientation, and returns null when the pair was never made.
        for (int i = 0; i < pairs.length(); i++) {
            JSONObject p = pairs.getJSONObject(i);
            if ((p.getString("a").equals(a) && p.getString("b").equals(b))
                    || (p.getString("a").equals(b) && p.getString("b").equals(a))) return p;
        }
        return null;
    }

    // A Normal population: its average and the SD between groups, and
    // each group's shrinkage weight from its own standard error (known)
    // or its sigma over its count of values.
    private static void normalPopulation(JSONObject out, JSONObject po, JSONObject spec,
                                         Function<String, double[]> samples, int n, double alpha,
                                         List<double[]> cols, List<String> names, JSONArray params) {
        // The mean and tau roles name the nodes of the population average and the between-group
        // sd.
        double[] mu = samples.apply(po.getString("mean"));
        double[] tau = samples.apply(po.getString("tau"));
        // Without both series at length n, nothing is written, not even the population summary.
        if (mu == null || tau == null || mu.length != n || tau.length != n) return;
        out.put("population", new JSONObject()
                .put("average", stat(mu, alpha))
                .put("spread", stat(tau, alpha)));
        // The summary is already out. Only the weights depend on the data rows.
        JSONArray rows = spec == null ? null : spec.optJSONArray("rows");
        if (rows == null) return;
        // withinVar "known" uses each row's se. "perGroup" reads a sigma node per group. Any other
        // value reads one shared sigma node.
        boolean known = "known".equalsIgnoreCase(spec.optString("withinVar", "known"));
        boolean perGroupSigma = "perGroup".equalsIgnoreCase(spec.optString("withinVar", "known"));
        double[] se2 = new double[cols.size()];
        double[] count = new double[cols.size()];
        double[][] sig = new double[cols.size()][];
        for (int g = 0; g < cols.size(); g++) {
            se2[g] = Double.NaN;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                if (!String.valueOf(r.opt("group")).equals(names.get(g))) continue;
                // The se is squared. When several rows share a group, the last one decides.
                if (known) se2[g] = r.optDouble("se", Double.NaN) * r.optDouble("se", Double.NaN);
                else {
                    JSONArray v = r.optJSONArray("values");
                    // The number of raw values in the row, used as the sample size under sigma² /
                    // count.
                    count[g] = v == null ? 0 : v.length();
                }
            }
            if (!known) {
                // Whitespace in the label becomes underscores, so a group labelled "North East"
                // reads "sigma_North_East".
                sig[g] = samples.apply(perGroupSigma ? "sigma_"
                        + names.get(g).replaceAll("\\s+", "_") : "sigma");
                // One group without sigma draws or values ends the method with no weights. The
                // population summary written above stays.
                if (sig[g] == null || sig[g].length != n || !(count[g] > 0)) return;
            } else if (!(se2[g] > 0)) return;
        }
        double[] w = new double[cols.size()];
        for (int i = 0; i < n; i++) {
            double t2 = tau[i] * tau[i], sum = 0;
            double[] wi = new double[cols.size()];
            for (int g = 0; g < cols.size(); g++) {
                // The group's sampling variance in this particle: the known se², or sigma² /
                // count.
                double s2 = known ? se2[g] : (sig[g][i] * sig[g][i]) / count[g];
                // Same form as the Beta case: inverse total variance, with the tiny term keeping a
                // zero sum finite.
                wi[g] = 1 / (s2 + t2 + 1e-300);
                sum += wi[g];
            }
            for (int g = 0; g < cols.size(); g++) w[g] += wi[g] / sum;
        }
        // Averaged over particles, so the weights sum to 1 across groups.
        for (int g = 0; g < cols.size(); g++) params.getJSONObject(g).put("weight", w[g] / n);
    }

    private static JSONObject stat(double[] v, double alpha) {
        // lo and hi use the same alpha as the parameter rows, so every interval in the report has
        // one level.
        double m = mean(v);
        return new JSONObject().put("mean", m)
                .put("median", quantile(v, 0.5))
                .put("sd", sd(v, m))
                .put("lo", quantile(v, alpha))
                .put("hi", quantile(v, 1 - alpha));
    }

    private static JSONObject item(String level, String text) {
        // summary's items carry a level (finding, uncertain, warning or classical) and the text
        // shown.
        return new JSONObject().put("level", level).put("text", text);
    }

    private static String join(List<String> s) {
        // Callers pass non-empty lists. For example, [A, B, C] gives "A, B and C" and [A] gives
        // "A".
        if (s.size() == 1) return s.get(0);
        return String.join(", ", s.subList(0, s.size() - 1)) + " and " + s.get(s.size() - 1);
    }

    // A Bayes factor in words: beyond a million (or below a millionth) it
    // reads as a power of ten.
    static String bfWords(double bf) {
        // Zero, negative, NaN and infinite factors all print as a dash.
        if (!(bf > 0) || Double.isInfinite(bf)) return "—";
        // Worked case: 3.2e7 has log10 of about 7.5, which rounds to print "about 10^8".
        if (bf > 1e6 || bf < 1e-6) return "about 10^" + Math.round(Math.log10(bf));
        // Below 1: two significant figures.
        if (bf < 1) return new java.math.BigDecimal(bf)
                .round(new java.math.MathContext(2))
                .stripTrailingZeros().toPlainString();
        // Values below 1 were given two significant figures above, so 0.0347 reads "0.035". Here
        // 4.26 reads "4.3" and 27.6 reads "28".
        return bf < 10 ? String.format(java.util.Locale.ROOT, "%.1f", bf)
                : String.valueOf(Math.round(bf));
    }

    // A probability as a percentage. When bounded, the ends are held off
    // so a rounded extreme never reads as certainty.
    static String pctText(double p, boolean bounded) {
        // Only when bounded: 0.9996 reads "more than 99.9%" and not "100%".
        if (bounded && p >= 0.9995) return "more than 99.9%";
        if (bounded && p <= 0.0005) return "less than 0.1%";
        // Rounded to one decimal place, and a whole number drops its ".0": 0.95 → "95%", 0.1234 →
        // "12.3%".
        double v = Math.round(p * 1000) / 10.0;
        return (v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v)) + "%";
    }

    // A number for sentences: 2 significant figures, a real minus.
    private static String num(double v) {
        // Zero is handled first, because rounding 0 would print as "0" with a scale suffix
        // otherwise.
        if (v == 0) return "0";
        // The exact binary value is rounded to 2 significant figures. For example, 0.12345 →
        // "0.12", 1234 → "1200", and -0.5 → "−0.5" with a true minus sign.
        return new java.math.BigDecimal(v).round(new java.math.MathContext(2))
                .stripTrailingZeros().toPlainString().replace('-', '−');
    }

    /** Gaussian-kernel density at evenly spaced x. The bandwidth is
     *  Silverman's rule of thumb (0.9 x the lesser of the sd and
     *  IQR/1.34). The range runs from the 0.1% to the 99.9% quantile
     *  plus three bandwidths each side, clipped at a known bound; with no
     *  lower bound given, draws that are never negative are taken as
     *  bounded at 0. At each bound the kernel is reflected, so the mass
     *  stays inside it.
     */
    static JSONObject density(double[] v, double lo, double hi) {
        // The bandwidth, range and normaliser all use the full draw count n.
        int n = v.length;
        double m = mean(v), sd = sd(v, m);
        double iqr = quantile(v, 0.75) - quantile(v, 0.25);
        // Whichever of sd and IQR / 1.34 is smaller sets the scale, and a zero IQR leaves the sd
        // alone.
        double spread = Math.min(sd, iqr > 0 ? iqr / 1.34 : sd);
        // A degenerate sample (SD = IQR = 0) still gets a narrow bump
        // scaled to its centre.
        if (!(spread > 0)) spread = Math.max(Math.abs(m) * 1e-3, 1e-9);
        // Same rule as densityAt, so the plotted curve and the Savage-Dickey point share one
        // smoothing.
        double h = 0.9 * spread * Math.pow(n, -0.2);
        // Extreme tails are trimmed to the 0.1% and 99.9% quantiles, then padded by three
        // bandwidths on each side.
        double a = quantile(v, 0.001) - 3 * h;
        double b = quantile(v, 0.999) + 3 * h;
        // With no lower bound given and every draw at 0 or above, 0 becomes the lower bound, and
        // reflection is applied there as well.
        if (Double.isNaN(lo) && quantile(v, 0.0) >= 0) lo = 0;
        if (!Double.isNaN(lo)) a = Math.max(a, lo);
        if (!Double.isNaN(hi)) b = Math.min(b, hi);
        // A binned Gaussian KDE: the particles are histogrammed onto a
        // fine grid once, and each plotted point is a sum over the bins.
        int bins = 1024; double binW = (b - a) / bins;
        // Histogramming first makes each grid point cost 1024 bins, not n particles.
        double[] count = new double[bins];
        for (double x : v) {
            // Draws outside [a, b) fall into no bin and add nothing, though the normaliser still
            // divides by n.
            int k = (int) Math.floor((x - a) / binW);
            if (k >= 0 && k < bins) count[k]++;
        }
        JSONArray xs = new JSONArray(), ys = new JSONArray();
        // The normaliser for a Gaussian kernel density over n draws at bandwidth h.
        double norm = 1.0 / (n * h * Math.sqrt(2 * Math.PI));
        for (int i = 0; i < DENSITY_POINTS; i++) {
            // Grid point i sits at a + (b − a)·i / 63, so the first and last points are the range
            // ends.
            double x = a + (b - a) * i / (DENSITY_POINTS - 1.0);
            double y = 0;
            for (int k = 0; k < bins; k++) {
                // Empty bins are skipped, since they add nothing.
                if (count[k] == 0) continue;
                // Each bin's draws are placed at the bin centre.
                double c = a + (k + 0.5) * binW;
                y += count[k] * kernel((x - c) / h);
                // Reflection adds the mirror of each bin across the bound, so mass that would leak
                // past it is folded back in. For example, a bin centred at 0.01 with lo = 0 is
                // mirrored to −0.01.
                if (!Double.isNaN(lo)) y += count[k] * kernel((x - (2 * lo - c)) / h);
                if (!Double.isNaN(hi)) y += count[k] * kernel((x - (2 * hi - c)) / h);
            }
            xs.put(x);
            ys.put(y * norm);
        }
        return new JSONObject().put("x", xs).put("y", ys);
    }

    private static double kernel(double u) {
        // Beyond 8 bandwidths the weight is below e^−32 and is taken as 0, which saves the exp
        // call.
        return Math.abs(u) > 8 ? 0 : Math.exp(-0.5 * u * u);
    }

    // The set asked for by id; otherwise the first comparable set, else
    // the first.
    private static JSONObject chooseSet(JSONArray sets, String id) {
        // An exact id match returns at once. With no match, the first comparable table wins, then
        // the first table, and an empty list gives null.
        JSONObject first = null, firstComparable = null;
        for (int i = 0; i < sets.length(); i++) {
            JSONObject s = sets.getJSONObject(i);
            if (s.getString("id").equals(id)) return s;
            if (first == null) first = s;
            if (firstComparable == null && s.optBoolean("comparable", false)) firstComparable = s;
        }
        return firstComparable != null ? firstComparable : first;
    }

    // ratio = x/y per particle, summarised as median + interval. With
    // odds, terms in (0,1) are turned to odds[x/(1-x)] first.
    private static JSONObject ratioSummary(double[] x, double[] y, double alpha, boolean odds) {
        // r is filled from the front, and m counts the particles that gave a ratio.
        double[] r = new double[x.length];
        int m = 0;
        for (int k = 0; k < x.length; k++) {
            double v;
            if (odds) {
                // Odds need values strictly inside (0, 1). Worked case: x = 0.6 and y = 0.5 give
                // odds 1.5 and 1, so a ratio of 1.5.
                if (x[k] <= 0 || x[k] >= 1 || y[k] <= 0 || y[k] >= 1) continue;
                v = (x[k] / (1 - x[k])) / (y[k] / (1 - y[k]));
            } else {
                // Only a non-positive denominator is skipped. The numerator may be any value.
                if (y[k] <= 0) continue;
                v = x[k] / y[k];
            }
            r[m++] = v;
        }
        // With no usable particle the summary is only the undefined flag.
        if (m == 0) return new JSONObject().put("undefined", true);
        // The quantiles run over the m usable ratios, not over the unused tail of r.
        double[] rr = java.util.Arrays.copyOf(r, m);
        return new JSONObject()
                .put("median", quantile(rr, 0.5))
                .put("lo", quantile(rr, alpha))
                .put("hi", quantile(rr, 1 - alpha));
    }

    // JSON has no non-finite numbers: a degenerate test's value travels
    // as null.
    static Object fin(double v) { return Double.isFinite(v) ? (Object) v : JSONObject.NULL; }

    /**
     * The classical tests matching the construct, at cl's level (the
     * credible level by default); a test's reading flags p below
     * 1 - level.
     */
    static JSONObject classical(String construct, JSONObject spec, JSONObject cl, double credibleLevel) {
        // cl must be non-null: its level overrides the credible level, and the multinomial branch
        // reads its shares.
        double level = cl.optDouble("level", credibleLevel);
        // Holm-adjusted pair p-values below sig are flagged significant, and reading() compares
        // each raw p with it.
        double sig = 1 - level;
        JSONObject out = new JSONObject().put("level", level);
        // Notes gather every exclusion and caveat, and are written on every return path.
        JSONArray notes = new JSONArray();

        if ("betaBinomial".equalsIgnoreCase(construct)) {
            JSONArray rows = spec == null ? null : spec.optJSONArray("rows");
            List<String> g = new ArrayList<>(); List<double[]> nx = new ArrayList<>();
            // Rows given only a range are named in a note and left out. Every other row becomes
            // its own entry, without merging rows that share a group.
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                if (r.has("nBound") || r.has("xBound")) {
                    notes.put("Group `" + r.opt("group") + "` has a range of counts, so it is left out of the classical tests.");
                } else {
                    g.add(String.valueOf(r.opt("group"))); nx.add(new double[]{r.optDouble("n", 0), r.optDouble("x", 0)});
                }
            }
            if (g.size() >= 2) {
                double[] n = new double[g.size()], x = new double[g.size()];
                for (int i = 0; i < g.size(); i++) { n[i] = nx.get(i)[0]; x[i] = nx.get(i)[1]; }
                // Gives the statistic, df, p and the smallest expected count, which decides the
                // small-count flag and note.
                ClassicalTests.Result h = ClassicalTests.chiSquareHomogeneity(n, x);
                out.put("overall", new JSONObject().put("test", "Chi-square test that every group has the same chance of success")
                        .put("statistic", fin(h.statistic)).put("df", fin(h.df)).put("p", fin(h.p)).put("reading", reading(h.p, sig,
                                "groups this different would be rare if every group had the same chance of success",
                                "differences this large are common when every group has the same chance; the test finds no evidence the groups differ"))
                        .put("smallExpected", h.minExpected < 5));
                if (h.minExpected < 5) notes.put("Some expected counts are below 5, so the chi-square p-value is approximate.");
                JSONArray pairs = new JSONArray(); List<Double> ps = new ArrayList<>();
                // Pairs run a < b in order, so ps lines up with pairs and each Holm-adjusted value
                // returns to its own pair.
                for (int a = 0; a < g.size(); a++) for (int b = a + 1; b < g.size(); b++) {
                    ClassicalTests.Result z = ClassicalTests.twoProportionZ(n[a], x[a], n[b], x[b]);
                    ClassicalTests.Result r; String test;
                    // When the z test's smallest expected count is under 5, Fisher's exact test is
                    // used instead, with counts rounded to whole numbers.
                    if (z.minExpected < 5) {
                        r = ClassicalTests.fisherExact(Math.round(x[a]), Math.round(n[a] - x[a]), Math.round(x[b]), Math.round(n[b] - x[b]));
                        test = "Fisher's exact test";
                    } else { r = z; test = "Two-proportion z test"; }
                    pairs.put(new JSONObject().put("a", g.get(a)).put("b", g.get(b)).put("test", test)
                            .put("statistic", fin(r.statistic)).put("p", fin(r.p)));
                    ps.add(r.p);
                }
                // Holm adjusts over every pair of this family.
                double[] adj = ClassicalTests.holm(ps.stream().mapToDouble(Double::doubleValue).toArray());
                for (int i = 0; i < pairs.length(); i++) { JSONObject pr = pairs.getJSONObject(i); pr.put("pHolm", fin(adj[i])).put("significant", adj[i] < sig); }
                out.put("pairwise", pairs).put("pairwiseCorrection", "Holm");
            } else notes.put("The classical tests compare groups: this network has fewer than two groups with exact counts.");

        } else if ("normal".equalsIgnoreCase(construct)) {
            JSONArray rows = spec == null ? null : spec.optJSONArray("rows");
            // A missing spec or withinVar counts as known standard errors.
            boolean known = "known".equalsIgnoreCase(spec == null ? "known" : spec.optString("withinVar", "known"));
            List<String> g = new ArrayList<>(); List<double[]> data = new ArrayList<>();
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                if (known) {
                    // In the known case a row needs a positive se. The estimate is read as given.
                    if (r.optDouble("se", 0) > 0) { g.add(String.valueOf(r.opt("group"))); data.add(new double[]{r.optDouble("estimate"), r.optDouble("se")}); }
                    else notes.put("Group `" + r.opt("group") + "` has no standard error, so it is left out of the classical tests.");
                } else {
                    JSONArray v = r.optJSONArray("values");
                    // In the raw-values case a row needs at least two values, so that a variance
                    // exists.
                    if (v != null && v.length() >= 2) {
                        double[] a = new double[v.length()]; for (int j = 0; j < a.length; j++) a[j] = v.optDouble(j);
                        g.add(String.valueOf(r.opt("group"))); data.add(a);
                    } else notes.put("Group `" + r.opt("group") + "` has fewer than two values, so it is left out of the classical tests.");
                }
            }
            if (g.size() >= 2) {
                ClassicalTests.Result h;
                if (known) {
                    double[] est = new double[g.size()], se = new double[g.size()];
                    for (int i = 0; i < g.size(); i++) { est[i] = data.get(i)[0]; se[i] = data.get(i)[1]; }
                    // Known standard errors lead to Cochran's Q. Raw values lead to one-way ANOVA
                    // below.
                    h = ClassicalTests.cochranQ(est, se);
                    out.put("overall", new JSONObject().put("test", "Cochran's Q test that every group has the same true mean")
                            .put("statistic", fin(h.statistic)).put("df", fin(h.df)).put("p", fin(h.p)).put("reading", reading(h.p, sig,
                                    "estimates this different would be rare if every group had the same true mean",
                                    "differences this large are common when every group has the same true mean; the test finds no evidence the groups differ"))
                            .put("smallExpected", false));
                } else {
                    // Each group's raw values form one array of the ANOVA.
                    h = ClassicalTests.oneWayAnova(data.toArray(new double[0][]));
                    out.put("overall", new JSONObject().put("test", "One-way analysis of variance: do the groups' means differ?")
                            .put("statistic", fin(h.statistic)).put("df", fin(h.df)).put("p", fin(h.p)).put("reading", reading(h.p, sig,
                                    "means this different would be rare if every group had the same mean",
                                    "differences this large are common when every group has the same mean; the test finds no evidence the groups differ"))
                            .put("smallExpected", false));
                }
                JSONArray pairs = new JSONArray(); List<Double> ps = new ArrayList<>();
                for (int a = 0; a < g.size(); a++) for (int b = a + 1; b < g.size(); b++) {
                    // Pairs use the z test of two estimates with known standard errors, and
                    // Welch's t test with raw values.
                    ClassicalTests.Result t = known
                            ? ClassicalTests.twoEstimatesZ(data.get(a)[0], data.get(a)[1], data.get(b)[0], data.get(b)[1])
                            : ClassicalTests.welchT(data.get(a), data.get(b));
                    pairs.put(new JSONObject().put("a", g.get(a)).put("b", g.get(b))
                            .put("test", known ? "z test of two estimates" : "Welch's t test")
                            .put("statistic", fin(t.statistic)).put("p", fin(t.p)));
                    ps.add(t.p);
                }
                double[] adj = ClassicalTests.holm(ps.stream().mapToDouble(Double::doubleValue).toArray());
                for (int i = 0; i < pairs.length(); i++) { pairs.getJSONObject(i).put("pHolm", fin(adj[i])).put("significant", adj[i] < sig); }
                out.put("pairwise", pairs).put("pairwiseCorrection", "Holm");
            } else notes.put("The classical tests compare groups: this network has fewer than two groups to compare.");

        } else if ("eventRate".equalsIgnoreCase(construct)) {
            JSONArray rows = spec == null ? null : spec.optJSONArray("rows");
            // Events and exposure are summed per group in first-seen order, so repeated rows of a
            // group merge here.
            LinkedHashMap<String, double[]> byGroup = new LinkedHashMap<>(); // x, t
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                double[] s = byGroup.computeIfAbsent(String.valueOf(r.opt("group")), k -> new double[2]);
                s[0] += r.optDouble("events", 0); s[1] += r.optDouble("exposure", 0);
            }
            List<String> g = new ArrayList<>();
            // A group with zero total exposure has no rate, so it is noted and dropped.
            for (Map.Entry<String, double[]> e : byGroup.entrySet()) if (e.getValue()[1] > 0) g.add(e.getKey());
                else notes.put("Group `" + e.getKey() + "` has no exposure, so it is left out of the classical tests.");
            if (g.size() >= 2) {
                double[] x = new double[g.size()], t = new double[g.size()];
                for (int i = 0; i < g.size(); i++) { x[i] = byGroup.get(g.get(i))[0]; t[i] = byGroup.get(g.get(i))[1]; }
                ClassicalTests.Result h = ClassicalTests.poissonHomogeneity(x, t);
                out.put("overall", new JSONObject().put("test", "Chi-square test that every group has the same event rate")
                        .put("statistic", fin(h.statistic)).put("df", fin(h.df)).put("p", fin(h.p)).put("reading", reading(h.p, sig,
                                "groups this different would be rare if every group had the same rate",
                                "differences this large are common when every group has the same rate; the test finds no evidence the groups differ"))
                        .put("smallExpected", h.minExpected < 5));
                if (h.minExpected < 5) notes.put("Some expected counts are below 5, so the chi-square p-value is approximate.");
                JSONArray pairs = new JSONArray(); List<Double> ps = new ArrayList<>();
                for (int a = 0; a < g.size(); a++) for (int b = a + 1; b < g.size(); b++) {
                    // Exact test of two rates: the events' split given
                    // their total.
                    ClassicalTests.Result r = ClassicalTests.poissonRatesExact(Math.round(x[a]), t[a], Math.round(x[b]), t[b]);
                    pairs.put(new JSONObject().put("a", g.get(a)).put("b", g.get(b))
                            .put("test", "Exact test of two rates (conditional binomial)")
                            .put("statistic", fin(r.statistic)).put("p", fin(r.p)));
                    ps.add(r.p);
                }
                double[] adj = ClassicalTests.holm(ps.stream().mapToDouble(Double::doubleValue).toArray());
                for (int i = 0; i < pairs.length(); i++) { pairs.getJSONObject(i).put("pHolm", fin(adj[i])).put("significant", adj[i] < sig); }
                out.put("pairwise", pairs).put("pairwiseCorrection", "Holm");
            } else notes.put("The classical tests compare groups: this network has fewer than two groups with exposure.");

        } else if ("factorModel".equalsIgnoreCase(construct)) {
            String[] vars = MultivariateNormalBuilder.variables(spec);
            // Only complete rows are passed on to the fit.
            double[][] rows = MultivariateNormalBuilder.complete(MultivariateNormalBuilder.rows(spec, vars.length));
            int k = FactorModelBuilder.factors(spec);
            // The fit needs more complete rows than variables plus one, and at least three
            // variables.
            if (rows.length <= vars.length + 1 || vars.length < 3) {
                notes.put("The classical factor analysis needs more complete rows than variables.");
            } else {
                // Maximum-likelihood factor analysis with its
                // likelihood-ratio test that k factors are enough.
                FactorClassical.Fit f = FactorClassical.fit(rows, k);
                JSONObject ov = new JSONObject()
                        .put("test", k + (k == 1 ? " factor is" : " factors are")
                                + " enough (maximum-likelihood factor analysis, likelihood-ratio test)")
                        .put("statistic", fin(f.chiSquare)).put("df", fin(f.df)).put("p", fin(f.p))
                        .put("bic", fin(f.bic)).put("converged", f.converged);
                // With no degrees of freedom left there is no test. Only a note with the BIC is
                // written, and overall is left out.
                if (f.df > 0) {
                    ov.put("reading", reading(f.p, sig,
                            "the correlations left over are too large: "
                                    + k + (k == 1 ? " factor does" : " factors do") + " not account for them",
                            "the factors account for the correlations; the test finds no evidence more are needed"));
                    out.put("overall", ov);
                } else {
                    notes.put(k + " factors leave no degrees of freedom to test: the model fits the correlations exactly (BIC "
                            + num(f.bic) + ").");
                }
                JSONArray est = new JSONArray();
                for (int i = 0; i < vars.length; i++) {
                    JSONArray lv = new JSONArray(), rv = new JSONArray();
                    // Per variable, the raw and varimax loadings on each of the k factors.
                    for (int q = 0; q < k; q++) { lv.put(fin(f.loadings[i][q])); rv.put(fin(f.varimax[i][q])); }
                    est.put(new JSONObject().put("label", vars[i]).put("loadings", lv).put("varimax", rv)
                            .put("communality", fin(f.communality[i])).put("uniqueness", fin(f.uniqueness[i])));
                }
                out.put("estimates", est).put("factors", k);
                if (!f.converged) notes.put("The maximum-likelihood fit had not fully converged after "
                        + f.iterations + " iterations.");
            }

        } else if ("multiResponse".equalsIgnoreCase(construct)) {
            // Multivariate regression: Wilks' lambda per term, t tests of
            // the coefficients, and the residual correlations.
            MultiResponseBuilder.Classical cd = MultiResponseBuilder.classicalData(spec);
            // r stays null when there is no classical data or no outcome rows.
            MultiResponseClassical.Result r = cd != null && cd.y.length != 0
                    ? MultiResponseClassical.analyse(cd.y, cd.x, cd.g, cd.groups, cd.covariates, level) : null;
            if (r == null) {
                notes.put("The classical multivariate regression needs more complete rows than coefficients plus outcomes.");
            } else {
                // The Holm values across terms appear only in the test text. The p field keeps the
                // raw value.
                double[] tp = new double[r.terms.length];
                for (int k = 0; k < r.terms.length; k++) tp[k] = r.terms[k].p;
                double[] tadj = ClassicalTests.holm(tp);
                JSONArray also = new JSONArray();
                for (int k = 0; k < r.terms.length; k++) {
                    MultiResponseClassical.Term t = r.terms[k];
                    // The term labelled "groups" is named by the grouping variable, when there is
                    // one.
                    String what = "groups".equals(t.label) ? cd.group : t.label;
                    also.put(new JSONObject()
                            .put("test", "Does " + what + " affect any outcome? Wilks' lambda " + num(t.wilks)
                                    + ", Rao's F" + (r.terms.length > 1
                                    ? " (p Holm-corrected across the " + r.terms.length + " terms: " + num(tadj[k]) + ")" : ""))
                            .put("statistic", fin(t.f)).put("df", num(t.df1) + " and " + num(t.df2)).put("p", fin(t.p))
                            .put("reading", reading(t.p, sig,
                                    "differences this large across the outcomes would be rare if " + what
                                            + " had no effect on them",
                                    "differences this large are common when " + what
                                            + " has no effect; the test finds no evidence of one")));
                }
                if (also.length() > 0) out.put("also", also);
                JSONArray coefs = new JSONArray();
                for (MultiResponseClassical.Coef c : r.coefs) {
                    // Term 0 is skipped. Term k ≥ 1 is named by covariates[k − 1].
                    if (c.term == 0) continue;
                    coefs.put(new JSONObject()
                            .put("label", cd.covariates[c.term - 1] + " on " + cd.outcomes[c.outcome])
                            .put("estimate", fin(c.estimate)).put("se", fin(c.se)).put("statistic", fin(c.t))
                            .put("p", fin(c.p)).put("test", "t").put("significant", c.p < sig));
                }
                if (coefs.length() > 0) out.put("coefficients", coefs);
                JSONArray pairs = new JSONArray();
                double[] ps = new double[r.corrs.length];
                for (int k = 0; k < r.corrs.length; k++) {
                    MultiResponseClassical.Corr c = r.corrs[k];
                    ps[k] = c.p;
                    pairs.put(new JSONObject().put("a", cd.outcomes[c.a]).put("b", cd.outcomes[c.b])
                            .put("test", "Residual (partial) correlation, t test of zero").put("estimate", fin(c.r))
                            .put("statistic", fin(c.t)).put("p", fin(c.p)));
                }
                // Holm adjusts over every pair of outcomes.
                double[] adj = ClassicalTests.holm(ps);
                for (int k = 0; k < pairs.length(); k++) { pairs.getJSONObject(k).put("pHolm", fin(adj[k])).put("significant", adj[k] < sig); }
                out.put("pairwise", pairs).put("pairwiseCorrection", "Holm");
                if (cd.group != null) notes.put("The classical fit treats the groups as fixed effects (MANCOVA); the network treats them as random, each group's intercepts drawn from a common spread.");
            }

        } else if ("multivariateNormal".equalsIgnoreCase(construct)) {
            String[] vars = MultivariateNormalBuilder.variables(spec);
            double[][] rows = MultivariateNormalBuilder.complete(MultivariateNormalBuilder.rows(spec, vars.length));
            // At least 4 complete rows and 2 variables are needed.
            if (rows.length < 4 || vars.length < 2) {
                notes.put("The classical tests need at least 4 complete rows.");
            } else {
                // One call gives Bartlett's test, per-variable means and sds, and every pairwise
                // correlation with its interval.
                MultivariateClassical.Result r = MultivariateClassical.analyse(rows, level);
                out.put("overall", new JSONObject()
                        .put("test", "Bartlett's test of sphericity (are the variables correlated at all?)")
                        .put("statistic", fin(r.bartlett)).put("df", fin(r.bartlettDf)).put("p", fin(r.bartlettP))
                        .put("reading", reading(r.bartlettP, sig,
                                "correlations this large would be rare if the variables were unrelated",
                                "correlations this large are common when the variables are unrelated; the test finds no evidence of correlation")));
                JSONArray est = new JSONArray();
                for (int i = 0; i < vars.length; i++) {
                    est.put(new JSONObject().put("label", vars[i]).put("mean", fin(r.mean[i])).put("sd", fin(r.sd[i])));
                }
                out.put("estimates", est);
                JSONArray pairs = new JSONArray();
                double[] ps = new double[r.pairs.length];
                for (int k = 0; k < r.pairs.length; k++) {
                    MultivariateClassical.Pair p = r.pairs[k];
                    ps[k] = p.p;
                    pairs.put(new JSONObject().put("a", vars[p.a]).put("b", vars[p.b])
                            .put("test", "Pearson correlation, t test of zero").put("estimate", fin(p.r))
                            .put("lower", fin(p.lo)).put("upper", fin(p.hi)).put("statistic", fin(p.t))
                            .put("p", fin(p.p)));
                }
                double[] adj = ClassicalTests.holm(ps);
                for (int k = 0; k < pairs.length(); k++) { pairs.getJSONObject(k).put("pHolm", fin(adj[k])).put("significant", adj[k] < sig); }
                out.put("pairwise", pairs).put("pairwiseCorrection", "Holm");
            }

        } else if ("distributionFit".equalsIgnoreCase(construct)) {
            JSONArray rows = spec == null ? null : spec.optJSONArray("rows");
            String fam = spec == null ? "normal" : spec.optString("family", "normal");
            LinkedHashMap<String, List<Double>> byGroup = new LinkedHashMap<>();
            // Counts rows that are only a range or have no finite value. They are reported
            // together in one note.
            int ranged = 0;
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                double v = r.optDouble("value", Double.NaN);
                if (r.has("bound") || !Double.isFinite(v)) { ranged++; continue; }
                // Values are grouped by label in first-seen order.
                byGroup.computeIfAbsent(String.valueOf(r.opt("group")), k -> new ArrayList<>()).add(v);
            }
            if (ranged > 0) notes.put(ranged + " value" + (ranged == 1 ? " is" : "s are")
                    + " known only as a range, so " + (ranged == 1 ? "it is" : "they are")
                    + " left out of the classical tests.");
            // A mixture is tested as one Normal over all the values together.
            boolean mixture = "normalmix".equals(fam);
            // The mixture's group labels are dropped, so all values form a single group named
            // "all".
            if (mixture) {
                List<Double> all = new ArrayList<>();
                for (List<Double> l : byGroup.values()) all.addAll(l);
                byGroup.clear();
                if (!all.isEmpty()) byGroup.put("all", all);
                // Switching the family to normal sends the pooled values through the Normal tests
                // below.
                fam = "normal";
                notes.put("A test that one Normal describes the values: evidence against it is evidence "
                        + "for more than one class, but says nothing of how many. Compare with → the number "
                        + "of classes weighs 2, 3 and 4.");
            }
            boolean logs = "lognormal".equals(fam);
            if (logs) {
                boolean dropped = false;
                // removeIf reports whether it removed anything, and |= keeps that across groups
                // for the one note.
                for (List<Double> l : byGroup.values()) dropped |= l.removeIf(x1 -> !(x1 > 0));
                for (List<Double> l : byGroup.values()) l.replaceAll(Math::log);
                // A group left empty after dropping non-positive values is removed, so it counts
                // toward no test.
                byGroup.values().removeIf(List::isEmpty);
                if (dropped) notes.put("Values of 0 or below have no logarithm, so they are left out of the classical tests.");
            }
            List<String> g = new ArrayList<>(byGroup.keySet());
            double[][] v = new double[g.size()][];
            // v is indexed like g, and every branch below reads groups through that pairing.
            for (int j = 0; j < g.size(); j++) v[j] = byGroup.get(g.get(j)).stream().mapToDouble(Double::doubleValue).toArray();
            String onLogs = logs ? " (on the logs)" : "";
            // Normal and LogNormal families are compared by ANOVA on the values or their logs.
            if (g.size() >= 2 && ("normal".equals(fam) || logs)) {
                List<Integer> ok = new ArrayList<>();
                // Groups with fewer than two values are kept in g but left out of the test, and
                // their indices are skipped through ok.
                for (int j = 0; j < g.size(); j++) if (v[j].length >= 2) ok.add(j);
                else notes.put("Group `" + g.get(j) + "` has fewer than two values, so it is left out of the classical tests.");
                if (ok.size() >= 2) {
                    ClassicalTests.Result h = ClassicalTests.oneWayAnova(ok.stream().map(j -> v[j]).toArray(double[][]::new));
                    String what = logs ? "typical values (the means of the logs)" : "means";
                    out.put("overall", testJson("One-way analysis of variance" + onLogs + ": do the groups' " + what + " differ?", h)
                            .put("reading", reading(h.p, sig,
                                    "groups this different would be rare if every group had the same " + (logs ? "typical value" : "mean"),
                                    "differences this large are common when every group has the same " + (logs ? "typical value" : "mean")
                                            + "; the test finds no evidence the groups differ"))
                            .put("smallExpected", false));
                    JSONArray pairs = new JSONArray(); List<Double> ps = new ArrayList<>();
                    for (int a = 0; a < ok.size(); a++) for (int b = a + 1; b < ok.size(); b++) {
                        ClassicalTests.Result t = ClassicalTests.welchT(v[ok.get(a)], v[ok.get(b)]);
                        pairs.put(new JSONObject().put("a", g.get(ok.get(a))).put("b", g.get(ok.get(b)))
                                .put("test", "Welch's t test" + onLogs)
                                .put("statistic", fin(t.statistic)).put("p", fin(t.p)));
                        ps.add(t.p);
                    }
                    // holmPairs writes pairwise and its correction, as the inline loops in the
                    // other branches do.
                    holmPairs(out, pairs, ps, sig);
                } else notes.put("The classical tests compare groups: this network has fewer than two groups with two or more values.");
            } else if (g.size() >= 2 && "exponential".equals(fam)) {
                // The exponential test needs only each group's total and count.
                double[] tot = new double[g.size()]; int[] cnt = new int[g.size()];
                for (int j = 0; j < g.size(); j++) { for (double x : v[j]) tot[j] += x; cnt[j] = v[j].length; }
                ClassicalTests.Result h = ClassicalTests.equalExponentialRates(tot, cnt);
                out.put("overall", testJson("Likelihood-ratio test that every group has the same rate (the same mean)", h)
                        .put("reading", reading(h.p, sig,
                                "means this different would be rare if every group had the same rate",
                                "differences this large are common when every group has the same rate; the test finds no evidence the groups differ"))
                        .put("smallExpected", false));
                JSONArray pairs = new JSONArray(); List<Double> ps = new ArrayList<>();
                for (int a = 0; a < g.size(); a++) for (int b = a + 1; b < g.size(); b++) {
                    ClassicalTests.Result r = ClassicalTests.twoExponentialRatesF(tot[a], cnt[a], tot[b], cnt[b]);
                    pairs.put(new JSONObject().put("a", g.get(a)).put("b", g.get(b))
                            .put("test", "Exact F test of two rates")
                            .put("statistic", fin(r.statistic)).put("p", fin(r.p)));
                    ps.add(r.p);
                }
                holmPairs(out, pairs, ps, sig);
            } else if (g.size() >= 2 && "poisson".equals(fam)) {
                // Each value counts as one unit of exposure, so the rate compared is the mean
                // count.
                double[] x = new double[g.size()], t = new double[g.size()];
                for (int j = 0; j < g.size(); j++) { for (double c : v[j]) x[j] += c; t[j] = v[j].length; }
                ClassicalTests.Result h = ClassicalTests.poissonHomogeneity(x, t);
                out.put("overall", testJson("Chi-square test that every group has the same mean count", h)
                        .put("reading", reading(h.p, sig,
                                "counts this different would be rare if every group had the same mean",
                                "differences this large are common when every group has the same mean; the test finds no evidence the groups differ"))
                        .put("smallExpected", h.minExpected < 5));
                if (h.minExpected < 5) notes.put("Some expected counts are below 5, so the chi-square p-value is approximate.");
                JSONArray pairs = new JSONArray(); List<Double> ps = new ArrayList<>();
                for (int a = 0; a < g.size(); a++) for (int b = a + 1; b < g.size(); b++) {
                    ClassicalTests.Result r = ClassicalTests.poissonRatesExact(Math.round(x[a]), t[a], Math.round(x[b]), t[b]);
                    pairs.put(new JSONObject().put("a", g.get(a)).put("b", g.get(b))
                            .put("test", "Exact test of two mean counts (conditional binomial)")
                            .put("statistic", fin(r.statistic)).put("p", fin(r.p)));
                    ps.add(r.p);
                }
                holmPairs(out, pairs, ps, sig);
                // The dispersion test pools every value across groups.
                ClassicalTests.Result disp = ClassicalTests.poissonDispersion(Arrays.stream(v).flatMapToDouble(Arrays::stream).toArray());
                out.put("also", new JSONArray().put(dispersionJson(disp, sig)));
            } else if (g.size() >= 2 && ("negbinr".equals(fam) || "geometric".equals(fam))) {
                // The chance per trial compared across groups: r stops per
                // value for the Negative Binomial, 1 for the geometric.
                boolean geo = "geometric".equals(fam);
                // r is rounded to a whole number of at least 1. For example, 2.6 becomes 3.
                double r = geo ? 1 : Math.max(1, Math.round(spec.optDouble("r", 1)));
                double[] stops = new double[g.size()], others = new double[g.size()];
                for (int j = 0; j < g.size(); j++) {
                    // Worked case: geometric values {1, 3} give 2 stops and others = 0 + 2 = 2.
                    // Negative Binomial values {1, 3} with r = 2 give 4 stops and others = 4.
                    stops[j] = r * v[j].length;
                    for (double c : v[j]) others[j] += geo ? c - 1 : c;
                }
                ClassicalTests.Result h = ClassicalTests.equalNegBinChance(stops, others);
                out.put("overall", testJson("Likelihood-ratio test that every group has the same chance per trial", h)
                        .put("reading", reading(h.p, sig,
                                "counts this different would be rare if every group had the same chance",
                                "differences this large are common when every group has the same chance; the test finds no evidence the groups differ"))
                        .put("smallExpected", false));
                JSONArray pairs = new JSONArray(); List<Double> ps = new ArrayList<>();
                for (int a = 0; a < g.size(); a++) for (int b = a + 1; b < g.size(); b++) {
                    ClassicalTests.Result t = ClassicalTests.twoNegBinChancesExact(
                            Math.round(others[a]), stops[a], Math.round(others[b]), stops[b]);
                    pairs.put(new JSONObject().put("a", g.get(a)).put("b", g.get(b))
                            .put("test", "Exact test of two chances (conditional on the total)")
                            .put("statistic", fin(t.statistic)).put("p", fin(t.p)));
                    ps.add(t.p);
                }
                holmPairs(out, pairs, ps, sig);
            } else if (g.size() >= 2) {
                // Any other family with two or more groups falls back to rank tests.
                ClassicalTests.Result h = ClassicalTests.kruskalWallis(v);
                out.put("overall", testJson("Kruskal-Wallis test that every group's values come from the same distribution", h)
                        .put("reading", reading(h.p, sig,
                                "values this different would be rare if every group had the same distribution",
                                "differences this large are common when every group has the same distribution; the test finds no evidence the groups differ"))
                        .put("smallExpected", false));
                JSONArray pairs = new JSONArray(); List<Double> ps = new ArrayList<>();
                for (int a = 0; a < g.size(); a++) for (int b = a + 1; b < g.size(); b++) {
                    ClassicalTests.Result r = ClassicalTests.mannWhitney(v[a], v[b]);
                    pairs.put(new JSONObject().put("a", g.get(a)).put("b", g.get(b))
                            .put("test", "Mann-Whitney U test").put("statistic", fin(r.statistic)).put("p", fin(r.p)));
                    ps.add(r.p);
                }
                holmPairs(out, pairs, ps, sig);
                notes.put("These rank tests assume no family, so they hold for this one.");
            } else if (g.size() == 1) {
                // A single group is tested for fit to the family, not compared.
                double[] x = v[0];
                // Normal and LogNormal need at least 8 values for the Anderson-Darling test.
                // LogNormal is tested on the logs taken above.
                if (("normal".equals(fam) || logs) && x.length >= 8) {
                    ClassicalTests.Result r = ClassicalTests.andersonDarlingNormal(x);
                    String name = logs ? "LogNormal" : "Normal";
                    out.put("overall", testJson("Anderson-Darling test that the values are " + name
                            + ", its parameters estimated from them", r)
                            .put("reading", reading(r.p, sig,
                                    "values this far from " + name + " would be rare if they were " + name,
                                    "departures this large are common in " + name + " values; the test finds no evidence against the family"))
                            .put("smallExpected", false));
                } else if ("exponential".equals(fam) && x.length >= 5) {
                    ClassicalTests.Result r = ClassicalTests.andersonDarlingExponential(x);
                    out.put("overall", testJson("Anderson-Darling test that the values are Exponential, the rate estimated from them", r)
                            .put("reading", reading(r.p, sig,
                                    "values this far from Exponential would be rare if they were Exponential",
                                    "departures this large are common in Exponential values; the test finds no evidence against the family"))
                            .put("smallExpected", false));
                } else if ("poisson".equals(fam) && x.length >= 2) {
                    // With a single Poisson group, the dispersion test becomes the overall test.
                    out.put("overall", dispersionJson(ClassicalTests.poissonDispersion(x), sig).put("smallExpected", false));
                } else if (GoodnessOfFit.covers(fam) && x.length >= GoodnessOfFit.minimum(fam)) {
                    // A family with fitted parameters: p by parametric
                    // bootstrap, the fixed seed keeping it repeatable.
                    ClassicalTests.Result r = GoodnessOfFit.andersonDarling(fam, x, 24301L);
                    // Null means the maximum-likelihood fit failed, which is reported as a note.
                    if (r != null) {
                        String name = familyName(fam);
                        out.put("overall", testJson("Anderson-Darling test that the values are " + name
                                + ", its parameters fitted to them (p by parametric bootstrap, 499 refitted samples)", r)
                                .put("reading", reading(r.p, sig,
                                        "values this far from " + name + " would be rare if they were " + name,
                                        "departures this large are common in " + name
                                                + " values; the test finds no evidence against the family"))
                                .put("smallExpected", false));
                    } else {
                        notes.put("The " + familyName(fam) + " family could not be fitted to these values "
                                + "by maximum likelihood, so there is no classical goodness-of-fit test.");
                    }
                } else if (!"normal".equals(fam) && !logs && !"exponential".equals(fam)
                        && !GoodnessOfFit.covers(fam)) {
                    // Families with no test of their own get a pointer to model comparison
                    // instead.
                    notes.put("There is no standard classical goodness-of-fit test for this family with its parameters "
                            + "estimated from the data. Compare with → other families weighs it against the others.");
                } else {
                    // Too few values for the test this family has.
                    notes.put("The Anderson-Darling test needs at least "
                            + ("exponential".equals(fam) ? 5
                            : GoodnessOfFit.covers(fam) ? GoodnessOfFit.minimum(fam) : 8) + " values.");
                }
            } else notes.put("There are no values to test.");
            // Where the groups share one distribution, a fitted family is
            // also tested on all the values together.
            boolean pooledShared = spec != null
                    && !"perGroup".equalsIgnoreCase(spec.optString("pooling", "shared"));
            // Runs only for two or more groups that share one distribution and a family
            // GoodnessOfFit covers.
            if (g.size() >= 2 && pooledShared && GoodnessOfFit.covers(fam)) {
                double[] all = Arrays.stream(v).flatMapToDouble(Arrays::stream).toArray();
                if (all.length >= GoodnessOfFit.minimum(fam)) {
                    ClassicalTests.Result r = GoodnessOfFit.andersonDarling(fam, all, 24301L);
                    if (r != null) {
                        // An "also" list that already exists, such as the Poisson dispersion test,
                        // is extended and not replaced.
                        JSONArray also = out.optJSONArray("also") == null
                                ? new JSONArray() : out.getJSONArray("also");
                        String name = familyName(fam);
                        also.put(testJson("Anderson-Darling test that all the values together are "
                                + name + " (one distribution shared by the groups; p by "
                                + "parametric bootstrap)", r)
                                .put("reading", reading(r.p, sig,
                                        "values this far from " + name + " would be rare if they were " + name,
                                        "departures this large are common in " + name
                                                + " values; the test finds no evidence against the family")));
                        out.put("also", also);
                    }
                }
            }

        } else if ("reliabilityGrowth".equalsIgnoreCase(construct)) {
            // The MIL-HDBK-189 no-growth test: for each system the sum of
            // log(T/t) over its failure times, and their count.
            JSONArray systems = spec == null ? null : spec.optJSONArray("systems");
            // g, sums and counts are parallel, with one entry per system that has a positive test
            // time.
            List<String> g = new ArrayList<>();
            List<Double> sums = new ArrayList<>(); List<Integer> counts = new ArrayList<>();
            // The failure times as fractions t/T, pooled for the Laplace
            // trend test.
            List<Double> fractions = new ArrayList<>();
            if (systems != null) for (int i = 0; i < systems.length(); i++) {
                JSONObject s = systems.getJSONObject(i);
                double tEnd = s.optDouble("testTime", 0);
                JSONArray f = s.optJSONArray("failures");
                // A system with no positive test time is noted and skipped.
                if (!(tEnd > 0)) { notes.put("System `" + s.opt("group") + "` has no test time, so it is left out of the classical tests."); continue; }
                double sum = 0; int n = 0;
                if (f != null) for (int j = 0; j < f.length(); j++) {
                    double t = f.optDouble(j, Double.NaN);
                    // Only failures in (0, tEnd] count. Worked case: tEnd 100 with failures at 10
                    // and 50 gives sum ln 10 + ln 2 ≈ 3.00, n = 2, and fractions 0.1 and 0.5.
                    if (t > 0 && !(t > tEnd)) { sum += Math.log(tEnd / t); n++; fractions.add(t / tEnd); }
                }
                g.add(String.valueOf(s.opt("group"))); sums.add(sum); counts.add(n);
            }
            int total = counts.stream().mapToInt(Integer::intValue).sum();
            double sumAll = sums.stream().mapToDouble(Double::doubleValue).sum();
            // The test needs at least one failure and a positive log sum. Failures all at tEnd
            // give a sum of 0.
            if (total > 0 && sumAll > 0) {
                double[] sArr = sums.stream().mapToDouble(Double::doubleValue).toArray();
                int[] nArr = counts.stream().mapToInt(Integer::intValue).toArray();
                ClassicalTests.Result h = ClassicalTests.noGrowthChiSquare(sArr, nArr);
                // The estimated shape is failures over the summed log ratios. The worked case
                // above gives 2 / 3.00 ≈ 0.67, read as improving.
                double beta = total / sumAll;
                String est = "the estimated growth shape \u03b2 is "
                        + String.format(java.util.Locale.ROOT, "%.3g", beta)
                        + (beta < 1 ? " (below 1: improving)" : " (above 1: getting worse)");
                out.put("overall", testJson(
                        "Chi-square test of no growth (MIL-HDBK-189): is the growth shape \u03b2 different from 1?", h)
                        .put("reading", reading(h.p, sig,
                                "failure times this unevenly spread would be rare with no growth; " + est,
                                "a spread this uneven is common with no growth; the test finds no evidence "
                                        + "the failure rate is changing (" + est + ")"))
                        .put("smallExpected", false));
                // The Laplace trend test: whether failures come earlier
                // (improving) or later (worsening) than a steady rate gives.
                JSONArray also = new JSONArray();
                ClassicalTests.Result lp = ClassicalTests.laplaceTrend(
                        fractions.stream().mapToDouble(Double::doubleValue).toArray());
                also.put(testJson("Laplace trend test: are failures coming earlier or later in the "
                        + "test than a steady rate gives?", lp)
                        .put("reading", reading(lp.p, sig,
                                "a trend this strong would be rare at a steady failure rate"
                                        + (lp.statistic < 0 ? "; failures come early: the system is improving"
                                        : "; failures come late: the system is getting worse"),
                                "a trend this small is common at a steady failure rate; the test finds no "
                                        + "evidence of a trend")));
                // Whether the systems with failures share one growth
                // shape, and each pair by an F test.
                List<Integer> withFailures = new ArrayList<>();
                // Only systems with failures and a positive sum carry a shape of their own to
                // compare.
                for (int j = 0; j < g.size(); j++) if (nArr[j] > 0 && sArr[j] > 0) withFailures.add(j);
                if (withFailures.size() >= 2) {
                    double[] s2 = withFailures.stream().mapToDouble(j -> sArr[j]).toArray();
                    int[] n2 = withFailures.stream().mapToInt(j -> nArr[j]).toArray();
                    ClassicalTests.Result eq = ClassicalTests.equalGrowthShape(s2, n2);
                    also.put(testJson("Likelihood-ratio test that every system has the same growth shape \u03b2", eq)
                            .put("reading", reading(eq.p, sig,
                                    "shapes this different would be rare if every system grew the same way",
                                    "differences this large are common when every system has the same shape; "
                                            + "the test finds no evidence the systems differ")));
                    JSONArray pairs = new JSONArray(); List<Double> ps = new ArrayList<>();
                    for (int a = 0; a < withFailures.size(); a++) for (int b = a + 1; b < withFailures.size(); b++) {
                        int ia = withFailures.get(a), ib = withFailures.get(b);
                        ClassicalTests.Result r = ClassicalTests.twoGrowthShapesF(sArr[ia], nArr[ia], sArr[ib], nArr[ib]);
                        pairs.put(new JSONObject().put("a", g.get(ia)).put("b", g.get(ib))
                                .put("test", "F test of two growth shapes").put("statistic", fin(r.statistic)).put("p", fin(r.p)));
                        ps.add(r.p);
                    }
                    holmPairs(out, pairs, ps, sig);
                }
                // In this branch also always holds at least the Laplace test, even when no shapes
                // are compared.
                out.put("also", also);
                // Systems with no failures carry no shape of their own.
                for (int j = 0; j < g.size(); j++) if (nArr[j] == 0)
                    notes.put("System `" + g.get(j) + "` has no failures, so it is left out of the comparison of shapes.");
            } else notes.put("There are no failures to test.");

        } else if ("lifetime".equalsIgnoreCase(construct)) {
            // Units with no time above 0 are left out and counted.
            JSONArray rows = spec == null ? null : spec.optJSONArray("rows");
            // Each unit is stored as {time, 1 if it failed, 0 if it survived}.
            LinkedHashMap<String, List<double[]>> byGroup = new LinkedHashMap<>(); // time, failed(1)/censored(0)
            int skipped = 0;
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                double t = r.optDouble("time", Double.NaN);
                // A unit with a non-positive, NaN or infinite time is counted and left out.
                if (!(t > 0) || !Double.isFinite(t)) { skipped++; continue; }
                byGroup.computeIfAbsent(String.valueOf(r.opt("group")), k -> new ArrayList<>())
                        .add(new double[]{t, r.optBoolean("survived", false) ? 0 : 1});
            }
            if (skipped > 0) notes.put(skipped + " unit" + (skipped == 1 ? " has" : "s have")
                    + " no time above 0, so " + (skipped == 1 ? "it is" : "they are")
                    + " left out of the classical tests.");
            List<String> g = new ArrayList<>(byGroup.keySet());
            if (g.size() >= 2) {
                double[][] time = new double[g.size()][];
                boolean[][] failed = new boolean[g.size()][];
                for (int j = 0; j < g.size(); j++) {
                    List<double[]> u = byGroup.get(g.get(j));
                    time[j] = new double[u.size()]; failed[j] = new boolean[u.size()];
                    for (int i = 0; i < u.size(); i++) { time[j][i] = u.get(i)[0]; failed[j][i] = u.get(i)[1] > 0; }
                }
                // The log-rank test is computed in both cases below. It is the overall test, or an
                // extra beside the rate test.
                ClassicalTests.Result h = ClassicalTests.logRank(time, failed);
                // With no spec or no family given, the exponential family is assumed.
                boolean exponential = "exponential".equals(spec == null ? "exponential" : spec.optString("family", "exponential"));
                if (exponential) {
                    // An exponential family: the failure rates (failures
                    // over total time on test) are compared, the log-rank
                    // test kept beside them.
                    double[] x = new double[g.size()], tt = new double[g.size()];
                    // tt is the total time on test, survivors' time included, and x counts the
                    // failures.
                    for (int j = 0; j < g.size(); j++)
                        for (double[] u : byGroup.get(g.get(j))) { tt[j] += u[0]; if (u[1] > 0) x[j]++; }
                    ClassicalTests.Result rate = ClassicalTests.poissonHomogeneity(x, tt);
                    out.put("overall", testJson(
                                    "Chi-square test that every group has the same failure rate "
                                    + "(failures over total time on test)", rate)
                            .put("reading", reading(rate.p, sig,
                                    "failure rates this different would be rare if every group had the same rate",
                                    "differences this large are common when every group has the same rate; the test finds no evidence the groups differ"))
                            .put("smallExpected", rate.minExpected < 5));
                    out.put("also", new JSONArray()
                            .put(testJson(
                                    "Log-rank test that every group has the same survival (assumes no family)", h)
                                    .put("reading", reading(h.p, sig,
                                            "lifetimes this different would be rare if every group had the same survival",
                                            "differences this large are common when every group has the same survival; the test finds no evidence the groups differ"))));
                    JSONArray pairs = new JSONArray(); List<Double> ps = new ArrayList<>();
                    for (int a = 0; a < g.size(); a++) for (int b = a + 1; b < g.size(); b++) {
                        // Exact test of two failure rates: the failures'
                        // split given their total.
                        ClassicalTests.Result r = ClassicalTests.poissonRatesExact(
                                Math.round(x[a]), tt[a], Math.round(x[b]), tt[b]);
                        pairs.put(new JSONObject().put("a", g.get(a)).put("b", g.get(b))
                                .put("test", "Exact test of two failure rates (conditional binomial)")
                                .put("statistic", fin(r.statistic)).put("p", fin(r.p)));
                        ps.add(r.p);
                    }
                    holmPairs(out, pairs, ps, sig);
                    // The note uses the rate test's smallest expected count, which also set the
                    // small-count flag.
                    if (rate.minExpected < 5) notes.put(
                            "Some groups expect fewer than 5 failures, so the chi-square p-value is approximate.");
                } else {
                    out.put("overall", testJson("Log-rank test that every group has the same survival", h)
                            .put("reading", reading(h.p, sig,
                                    "lifetimes this different would be rare if every group had the same survival",
                                    "differences this large are common when every group has the same survival; the test finds no evidence the groups differ"))
                            .put("smallExpected", h.minExpected < 5));
                    if (h.minExpected < 5) notes.put(
                            "Some groups expect fewer than 5 failures, so the log-rank p-value is approximate.");
                    JSONArray pairs = new JSONArray(); List<Double> ps = new ArrayList<>();
                    for (int a = 0; a < g.size(); a++) for (int b = a + 1; b < g.size(); b++) {
                        // Each pair is tested on its own two groups only.
                        ClassicalTests.Result r = ClassicalTests.logRank(
                                new double[][]{time[a], time[b]}, new boolean[][]{failed[a], failed[b]});
                        pairs.put(new JSONObject().put("a", g.get(a)).put("b", g.get(b))
                                .put("test", "Log-rank test")
                                .put("statistic", fin(r.statistic)).put("p", fin(r.p)));
                        ps.add(r.p);
                    }
                    holmPairs(out, pairs, ps, sig);
                    notes.put("The log-rank test uses the survivors' times as well as the failures', and assumes "
                            + "no family: it compares the survival curves directly.");
                }
            } else notes.put("The classical tests compare groups: this network has fewer than two groups to compare.");

        } else if ("dirichletMultinomial".equalsIgnoreCase(construct)
                || "multinomial".equalsIgnoreCase(construct)) {
            // At least two categories are needed.
            JSONArray counts = spec == null ? null : spec.optJSONArray("counts");
            if (counts == null || counts.length() < 2) notes.put("There are no observed counts to test.");
            else {
                double[] c = new double[counts.length()];
                for (int i = 0; i < c.length; i++) c[i] = counts.optDouble(i, 0);
                JSONArray sh = cl.optJSONArray("shares");
                double[] shares = null;
                // Given shares are used only when there is one per category. Otherwise null means
                // equal shares, as the test name says.
                if (sh != null && sh.length() == c.length) {
                    shares = new double[c.length];
                    for (int i = 0; i < c.length; i++) shares[i] = sh.optDouble(i, 0);
                }
                ClassicalTests.Result r = ClassicalTests.chiSquareGoodnessOfFit(c, shares);
                out.put("overall", new JSONObject()
                        .put("test", "Chi-square goodness of fit against " + (shares == null ? "equal shares" : "the shares given"))
                        .put("statistic", fin(r.statistic)).put("df", fin(r.df)).put("p", fin(r.p)).put("reading", reading(r.p, sig,
                                "counts this far from those shares would be rare if they were the true shares",
                                "counts this far from those shares are common when they are the true shares; the test finds no evidence against them"))
                        .put("smallExpected", r.minExpected < 5));
                if (r.minExpected < 5) notes.put("Some expected counts are below 5, so the chi-square p-value is approximate.");
            }

        } else if (Constructs.regressionFamily(construct, spec) != null) {
            // A regression's classical counterpart: the Wald tests of its
            // coefficients, from DataPlots.
            JSONObject w = DataPlots.waldTests(construct, spec);
            // An error from the Wald tests becomes a note, and no overall test is written.
            if (w.has("error")) notes.put(w.getString("error"));
            else {
                JSONObject ov = w.getJSONObject("overall");
                // The overall test is rebuilt with a reading at this level, and its raw number
                // fields are copied over.
                out.put("overall", new JSONObject().put("test", ov.getString("test"))
                        .put("statistic", ov.getDouble("statistic")).put("df", ov.getDouble("df"))
                        .put("p", ov.getDouble("p")).put("reading", reading(ov.getDouble("p"), sig,
                                "a fit this much better than the intercept alone would be rare if no regressor mattered",
                                "a fit this much better is common when no regressor matters; the test finds no evidence the regressors explain the outcome"))
                        .put("smallExpected", false));
                JSONArray coefs = w.getJSONArray("coefficients");
                // The significant flag is added in place on the coefficient objects taken from
                // waldTests.
                for (int i = 0; i < coefs.length(); i++) coefs.getJSONObject(i).put("significant", coefs.getJSONObject(i).getDouble("p") < sig);
                out.put("coefficients", coefs);
                // Notes from the Wald tests are appended after this method's own.
                for (int i = 0; i < w.getJSONArray("notes").length(); i++) notes.put(w.getJSONArray("notes").getString(i));
            }

        } else {
            // Constructs with no classical counterpart get only this note.
            notes.put("Classical tests for this kind of network are not available yet.");
        }
        // notes is written on every return, empty or not.
        return out.put("notes", notes);
    }

    // The name a family is called by in the text.
    static String familyName(String fam) {
        // An unknown family name is returned unchanged.
        switch (fam) {
            case "gamma": return "Gamma";
            case "weibull": return "Weibull";
            case "gumbel": return "Gumbel";
            case "logistic": return "Logistic";
            case "laplace": return "Laplace";
            case "cauchy": return "Cauchy";
            case "pareto": return "Pareto";
            case "gev": return "GEV";
            case "gpd": return "generalised Pareto";
            case "beta": return "Beta";
            default: return fam;
        }
    }

    // A test's name, statistic and p; its df only when finite.
    private static JSONObject testJson(String test, ClassicalTests.Result r) {
        // statistic and p pass through fin, so a non-finite value is written as null.
        JSONObject o = new JSONObject().put("test", test).put("statistic", fin(r.statistic)).put("p", fin(r.p));
        if (Double.isFinite(r.df)) o.put("df", fin(r.df));
        return o;
    }

    private static JSONObject dispersionJson(ClassicalTests.Result r, double sig) {
        // Whether the statistic is above its df picks the overdispersed or underdispersed wording.
        // It only shows in the "rare" reading.
        return testJson("Dispersion test: are the counts as variable as a Poisson's (variance = mean)?", r)
                .put("reading", reading(r.p, sig,
                        "counts this " + (r.statistic > r.df
                                ? "spread out (overdispersed: a Negative Binomial may fit better)"
                                : "even (underdispersed)") + " would be rare if they were Poisson",
                        "a spread like this is common in Poisson counts; the test finds no evidence against the Poisson"));
    }

    // Holm-corrected p-values for the pairs, put on out.
    private static void holmPairs(JSONObject out, JSONArray pairs, List<Double> ps, double sig) {
        // ps must be in the same order as pairs, since the adjusted values are matched back by
        // position.
        double[] adj = ClassicalTests.holm(ps.stream().mapToDouble(Double::doubleValue).toArray());
        for (int i = 0; i < pairs.length(); i++) {
            pairs.getJSONObject(i).put("pHolm", fin(adj[i])).put("significant", adj[i] < sig);
        }
        out.put("pairwise", pairs).put("pairwiseCorrection", "Holm");
    }

    // A p-value read against the significance level, in words.
    private static String reading(double p, double sig, String rare, String common) {
        // Worked case: p 0.0312 with sig 0.05 reads "p = 0.031 (below 0.05): …" followed by the
        // rare wording.
        String ps = p < 0.0001 ? "p < 0.0001" : "p = " + fmt(p);
        return ps + (p < sig ? " (below " + fmt(sig) + "): " + rare + "."
                : " (not below " + fmt(sig) + "): " + common + ".");
    }

    static double mean(double[] v) {
        double s = 0;
        for (double x : v) s += x;
        // An empty array gives 0.0 / 0, which is NaN.
        return s / v.length;
    }

    static double sd(double[] v, double m) {
        double s = 0;
        for (double x : v) s += (x - m) * (x - m);
        // Divides by n − 1, with a floor of 1, so a single value gives 0 and not NaN.
        return Math.sqrt(s / Math.max(1, v.length - 1));
    }

    // Linear interpolation between the order statistics.
    static double quantile(double[] v, double q) {
        // The array is copied and sorted on every call, so the caller's order is left alone.
        // Worked case: {1, 2, 3, 4} at q = 0.25 gives pos 0.75 and 1 + 0.75 × (2 − 1) = 1.75.
        double[] s = v.clone();
        Arrays.sort(s);
        double pos = q * (s.length - 1);
        int lo = (int) Math.floor(pos);
        int hi = Math.min(s.length - 1, lo + 1);
        return s[lo] + (pos - lo) * (s[hi] - s[lo]);
    }

    static double binomialSe(double p, int n) {
        // The max with 0 keeps a p a hair outside [0, 1] from giving NaN.
        return Math.sqrt(Math.max(p * (1 - p), 0) / n);
    }

    private static int indexOf(JSONArray a, String s) {
        for (int i = 0; i < a.length(); i++) {
            // optString compares entries as text, so a non-string entry can still match.
            if (s.equals(a.optString(i))) return i;
        }
        return -1;
    }

    // 2 significant figures, plain minus.
    private static String fmt(double v) {
        // Like num, but keeps the ASCII minus and has no special case for zero. For example, 0.05
        // → "0.05" and 0.04567 → "0.046".
        return new BigDecimal(v).round(new MathContext(2)).stripTrailingZeros().toPlainString();
    }
}

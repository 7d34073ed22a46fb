package uk.co.weltevik.minerva.model.hypothesis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <b>Evidence compare</b>: which of several networks best accounts for the
 * same observed evidence. The networks need not have the same nodes: each
 * evidence item is mapped onto each network through its own node
 * correspondence ("in"), and an observation that a network does not model is
 * counted against it at the probability or density given for it ("ignored"),
 * or at 1 / the number of states when none is given.
 *
 * <p>A value observation is mapped by its scale/offset, and the log of the
 * absolute scale is added to the network's plausibility. The evidence can also
 * be run in cumulative subsets ("chain") to show each observation's term given
 * the ones before it. Each network's plausibility is its log-evidence with all
 * observations; priors are equal unless supplied (the result says which).
 * Differences inside the calculation's sampling error are reported as too
 * close to call.</p>
 *
 * <p>{@link #plan} produces the per-network data sets to run, and
 * {@link #compare} reads the results back. Results are returned as
 * {@link JSONObject}s carrying both the data and the formatted text.</p>
 */
public final class EvidenceComparison {

    /**
     * Differences below this many standard errors of the sampling are
     * reported as too close to call.
     */
    static final double CLOSE_SE = 2.0;

    private EvidenceComparison() {
    }

    // ---------------- planning ----------------

    /**
     * The per-network data sets to run: for each network, one data set with
     * all observations and, when an assertion is supplied, one with the
     * assertion only and one with the observations plus the assertion.
     * "chain" (default on) adds the cumulative data sets of the first k
     * observations.
     */
    public static JSONObject plan(JSONObject request) {
        JSONObject out = new JSONObject();
        // validate first so an invalid request yields an error message
        String err = check(request);
        if (err != null) return out.put("error", err);
        boolean chain = request.optBoolean("chain", true);
        JSONArray dataSets = new JSONArray();
        JSONArray networks = request.getJSONArray("networks");
        for (int i = 0; i < networks.length(); i++) {
            JSONObject net = networks.getJSONObject(i);
            String id = net.getString("id");
            List<JSONObject> obs = observations(request, id);
            JSONObject assertion = assertionObs(net);
            dataSets.put(set(id, "full", obs, null));
            if (assertion != null) {
                dataSets.put(set(id, "assert", new ArrayList<JSONObject>(), assertion));
                dataSets.put(set(id, "full+assert", obs, assertion));
            }
            if (chain) {
                // k runs from 1 to n−1. The n-observation case is the "full" set, which is already
                // planned, so chain() reuses it.
                for (int k = 1; k < obs.size(); k++) {
                    dataSets.put(set(id, "k" + k, obs.subList(0, k), null));
                }
            }
        }
        return out.put("dataSets", dataSets);
    }

    static String setId(String net, String kind) {
        return "mc:" + net + ":" + kind;
    }

    private static JSONObject set(String net, String kind, List<JSONObject> obs, JSONObject assertion) {
        JSONArray o = new JSONArray();
        for (JSONObject x : obs) o.put(x);
        if (assertion != null) o.put(assertion);
        return new JSONObject().put("id", setId(net, kind)).put("network", net).put("observations", o);
    }

    private static JSONObject assertionObs(JSONObject net) {
        JSONObject a = net.optJSONObject("assertion");
        // An assertion needs both a non-empty node and a non-empty state. Otherwise no "assert" or
        // "full+assert" data sets are planned.
        if (a == null || a.optString("node").isEmpty() || !a.has("state") || a.optString("state").isEmpty()) return null;
        return obs(net.getString("id"), a.getString("node"), a.get("state"));
    }

    private static JSONObject obs(String net, String node, Object value) {
        return new JSONObject().put("network", net).put("node", node)
                .put("entries", new JSONArray().put(new JSONObject().put("value", value).put("weight", 1)));
    }

    /** The evidence as data-set observations for one network. */
    private static List<JSONObject> observations(JSONObject request, String net) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray facts = request.getJSONArray("facts");
        // Facts are scanned in request order for every network, so the "kN" data sets hold the
        // first N observations this network models, not the first N facts.
        for (int i = 0; i < facts.length(); i++) {
            JSONObject f = facts.getJSONObject(i);
            // a fact with no mapping for this network is skipped here
            JSONObject in = f.optJSONObject("in") == null ? null : f.getJSONObject("in").optJSONObject(net);
            if (in == null) continue;
            // A range mapped to a state is treated as a plain state observation. Only an
            // unmapped-state range becomes an interval.
            if ("range".equals(f.optString("kind")) && !in.has("state")) {
                out.add(rangeObs(net, in, f));
                continue;
            }
            // Value observations are mapped as scale·value + offset, defaulting to scale 1 and
            // offset 0. Other kinds pass the network's state through unchanged.
            Object value = "value".equals(f.optString("kind"))
                    ? in.optDouble("scale", 1) * f.getDouble("value") + in.optDouble("offset", 0)
                    : in.get("state");
            out.add(obs(net, in.getString("node"), value));
        }
        return out;
    }

    /**
     * A range observation as an interval (censored) observation on this
     * network's variable. The bounds are mapped by the correspondence's
     * scale/offset; a negative scale swaps them.
     */
    private static JSONObject rangeObs(String net, JSONObject in, JSONObject f) {
        double a = in.optDouble("scale", 1), b = in.optDouble("offset", 0);
        // A bound that is absent stays null and is left out of the censoring object, so a
        // one-sided range stays one-sided after mapping.
        Double lo = f.has("min") ? a * f.getDouble("min") + b : null;
        Double hi = f.has("max") ? a * f.getDouble("max") + b : null;
        // A negative scale reverses order. With scale -2, offset 0 and a range 1..3, the mapped
        // bounds are -2 and -6, so lo must become -6.
        if (a < 0) { Double t = lo; lo = hi; hi = t; }
        JSONObject c = new JSONObject();
        if (lo != null) c.put("min", lo);
        if (hi != null) c.put("max", hi);
        return new JSONObject().put("network", net).put("node", in.getString("node"))
                .put("entries", new JSONArray().put(new JSONObject()
                        .put("value", "").put("weight", 1).put("censoring", c)));
    }

    /**
     * Validate a request: at least two networks and at least one observation;
     * every value observation has a value and every range observation a
     * bound; every observation names a node (and, unless value or range, a
     * state) on each network it maps into; a value observation a network
     * ignores has an explicit density there.
     *
     * @return an error sentence for the user, or null when valid
     */
    static String check(JSONObject request) {
        JSONArray networks = request.optJSONArray("networks");
        JSONArray facts = request.optJSONArray("facts");
        if (networks == null || networks.length() < 2)
            return "A comparison needs at least two networks.";
        if (facts == null || facts.length() == 0)
            return "There are no observations to compare the networks on.";
        for (int i = 0; i < facts.length(); i++) {
            JSONObject f = facts.getJSONObject(i);
            boolean value = "value".equals(f.optString("kind"));
            boolean range = "range".equals(f.optString("kind"));
            if (value && !f.has("value"))
                return "The observation “" + f.optString("label") + "” has no value.";
            if (range && !f.has("min") && !f.has("max"))
                return "The range observation “" + f.optString("label") + "” has neither a lower nor an upper bound.";
            for (int j = 0; j < networks.length(); j++) {
                String id = networks.getJSONObject(j).getString("id");
                JSONObject in = f.optJSONObject("in") == null ? null : f.getJSONObject("in").optJSONObject(id);
                if (in == null) {
                    Object ig = f.optJSONObject("ignored") == null ? null : f.getJSONObject("ignored").opt(id);
                    // A value observation needs an explicit reference object here, because a
                    // density has no default the way 1/states does for a discrete observation.
                    if (value && !(ig instanceof JSONObject))
                        return "“" + label(networks.getJSONObject(j)) + "” ignores the value “" + f.optString("label")
                                + "”: give the density you expect for it there (for example a range it is equally likely to fall in) - a density has no natural default.";
                } else if (!in.has("node") || (!value && !range && !in.has("state"))) {
                    return "The observation “" + f.optString("label") + "” names no node or state in “"
                            + label(networks.getJSONObject(j)) + "”.";
                }
            }
        }
        return null;
    }

    private static String label(JSONObject network) {
        return network.optString("label", network.optString("id"));
    }

    // ---------------- interpreting results ----------------

    private static final class Term {
        static final Term ZERO = new Term(0, 0, false, false);
        final double log, se;
        final boolean impossible, approximate;
        Term(double log, double se, boolean impossible, boolean approximate) {
            this.log = log; this.se = se; this.impossible = impossible; this.approximate = approximate;
        }
    }

    /**
     * Interpret the comparison data sets (already run) into the candidates,
     * the Bayes factors, the averaged answer and the prose.
     *
     * @param request       the original request
     * @param dataSetResults results keyed by data set id
     * @param answerResults per-network results of the average query (may be empty)
     * @return the comparison payload, with a "summary" (and cautions/warnings)
     */
    public static JSONObject compare(JSONObject request, JSONObject dataSetResults, JSONObject answerResults) {
        JSONObject out = new JSONObject();
        // compare validates again so that it can be called independently of plan, and it returns
        // the same error.
        String err = check(request);
        if (err != null) return out.put("error", err);
        JSONArray networks = request.getJSONArray("networks");
        JSONArray facts = request.getJSONArray("facts");
        int k = networks.length();
        double[] lz = new double[k], se = new double[k], prior = new double[k];
        boolean[] impossible = new boolean[k];
        boolean approximate = false, userPriors = false;
        List<String> missing = new ArrayList<String>();
        JSONArray rows = new JSONArray();
        Map<String, JSONArray> chainByNet = new LinkedHashMap<String, JSONArray>();
        double priorSum = 0;

        for (int i = 0; i < k; i++) {
            JSONObject net = networks.getJSONObject(i);
            String id = net.getString("id");
            prior[i] = net.has("prior") ? net.optDouble("prior", 1) : 1;
            if (net.has("prior")) userPriors = true;
            // A prior of zero, a negative prior or NaN fails this test, because !(p > 0) is also
            // true for NaN. A non-numeric "prior" falls back to 1 through optDouble.
            if (!(prior[i] > 0)) return out.put("error", "“" + label(net) + "” has a prior probability of 0: it could never be preferred, so it cannot be compared.");
            priorSum += prior[i];

            // A missing result is collected rather than returned at once, so the error lists every
            // network that has not been calculated. A result marked "unavailable" stops at once
            // with its note.
            Term full = term(dataSetResults, setId(id, "full"));
            if (full == null) {
                String why = unavailableNote(dataSetResults, setId(id, "full"));
                if (why != null) return out.put("error", "“" + label(net) + "”: " + why);
                missing.add(label(net));
                continue;
            }
            approximate |= full.approximate;

            // terms from outside the network: the log of each mapped value's
            // scale, and the log probability of each ignored observation
            double outside = 0;
            JSONArray ignored = new JSONArray();
            for (int j = 0; j < facts.length(); j++) {
                JSONObject f = facts.getJSONObject(j);
                JSONObject in = f.optJSONObject("in") == null ? null : f.getJSONObject("in").optJSONObject(id);
                if (in != null) {
                    // The change of variables from y = scale·x + offset gives density_x =
                    // density_y · |scale|. So log|scale| is added. Scale 2 adds ln 2 ≈ 0.693.
                    if ("value".equals(f.optString("kind"))) outside += Math.log(Math.abs(in.optDouble("scale", 1)));
                } else {
                    double lp = ignoredLog(f, id);
                    outside += lp;
                    ignored.put(new JSONObject().put("fact", f.optString("id", f.optString("label")))
                            .put("label", f.optString("label")).put("log", lp));
                }
            }

            // An impossible network keeps negative infinity and skips the outside terms. Adding a
            // finite or negative-infinity outside value could not change it anyway.
            if (full.impossible) { impossible[i] = true; lz[i] = Double.NEGATIVE_INFINITY; }
            else lz[i] = full.log + outside;
            se[i] = full.se;

            chainByNet.put(id, chain(request, dataSetResults, net));

            JSONObject row = new JSONObject().put("id", id).put("label", label(net)).put("ignored", ignored)
                    .put("impossible", impossible[i]);
            JSONObject ev0 = dataSetResults == null ? null : dataSetResults.optJSONObject(id);
            if (ev0 != null && ev0.optBoolean("exact", false)) row.put("exact", true);
            JSONObject granted = granted(dataSetResults, net, full, outside);
            if (granted != null) row.put("granted", granted);
            rows.put(row);
        }

        if (!missing.isEmpty())
            return out.put("error", "Not calculated yet: " + String.join(", ", missing) + ".").put("missing", new JSONArray(missing));

        // Dividing by the sum makes priors relative. Priors 2 and 6 become 0.25 and 0.75, the same
        // as 1 and 3.
        for (int i = 0; i < k; i++) prior[i] /= priorSum; // normalise what the user supplied
        boolean allImpossible = true;
        for (boolean b : impossible) allImpossible &= b;
        if (allImpossible)
            return out.put("error", "None of the networks can explain the observations: each gives them a probability of 0.");

        double[] post = ModelComparison.posterior(lz, prior);
        double[] postEqual = ModelComparison.posterior(lz, equal(k));
        int best = 0;
        // Best is chosen by log plausibility alone, ignoring the priors. The highest posterior can
        // therefore be a different network; the summary below reports that case.
        for (int i = 1; i < k; i++) if (lz[i] > lz[best]) best = i;
        double guess = guessLog(facts);

        for (int i = 0; i < k; i++) {
            JSONObject r = rows.getJSONObject(i);
            double logBf = lz[best] - lz[i];
            r.put("prior", prior[i]).put("posterior", post[i]).put("posteriorEqualPriors", postEqual[i])
                    .put("best", i == best);
            if (!impossible[i]) {
                r.put("logPlausibility", lz[i]).put("se", se[i])
                        .put("logBfBestOverThis", logBf)
                        .put("bfBestOverThis", Math.exp(Math.min(700, logBf)))
                        .put("strengthAgainst", i == best ? "" : ModelComparison.strength(logBf));
                if (!Double.isNaN(guess)) r.put("belowGuess", lz[i] < guess);
            }
            r.put("chain", chainByNet.get(networks.getJSONObject(i).getString("id")));
        }
        out.put("candidates", rows).put("best", networks.getJSONObject(best).getString("id"))
                .put("userPriors", userPriors).put("approximate", approximate);
        if (!Double.isNaN(guess)) out.put("logGuess", guess);

        // ---- the probability-weighted average over the networks ----
        JSONObject avg = average(networks, answerResults, post, request.optString("averageLabel", ""));
        if (avg != null) out.put("average", avg);

        // ---- prose ----
        JSONArray summary = new JSONArray();
        JSONArray cautions = new JSONArray();
        JSONArray warnings = new JSONArray();
        String bl = label(networks.getJSONObject(best));
        boolean unequal = false;
        // Priors are compared after normalisation, so equal supplied values, such as all 5, count
        // as equal.
        for (int i = 1; i < k; i++) if (Math.abs(prior[i] - prior[0]) > 1e-9) unequal = true;

        int top = 0;
        for (int i = 1; i < k; i++) if (post[i] > post[top]) top = i;
        if (top == best)
            summary.put("**The observations favour “" + bl + "”** (" + ModelComparison.pct(post[best])
                    + " probability" + (unequal ? " with your prior probabilities" : " with equal prior probabilities") + ").");
        else
            summary.put("**The observations favour “" + bl + "”**, but with your prior probabilities **“"
                    + label(networks.getJSONObject(top)) + "” is the most probable** (" + ModelComparison.pct(post[top])
                    + ", against " + ModelComparison.pct(post[best]) + ").");

        for (int i = 0; i < k; i++) if (i != best) {
            if (impossible[i])
                summary.put("“" + label(networks.getJSONObject(i)) + "” cannot explain the observations: it gives them a probability of 0.");
            else {
                double logBf = lz[best] - lz[i];
                summary.put("Against “" + label(networks.getJSONObject(i)) + "”: a Bayes factor of "
                        + ModelComparison.bfText(logBf) + " — evidence that is **" + ModelComparison.strength(logBf) + "**.");
            }
        }
        if (avg != null && avg.has("summary")) summary.put(avg.getString("summary"));

        // Second starts at any index other than best, then moves to the highest-plausibility
        // network among the rest. k ≥ 2 is guaranteed by check.
        int second = best == 0 ? 1 : 0;
        for (int i = 0; i < k; i++) if (i != best && lz[i] > lz[second]) second = i;
        // The two sampling errors are combined as independent: sqrt(0.3² + 0.4²) = 0.5. A
        // difference below 1.0, which is CLOSE_SE × 0.5, is too close to call.
        double diffSe = Math.sqrt(se[best] * se[best] + se[second] * se[second]);
        // diffSe > 0 means exact results, with se 0, never produce this caution.
        if (!impossible[second] && diffSe > 0 && lz[best] - lz[second] < CLOSE_SE * diffSe)
            cautions.put("“" + bl + "” and “" + label(networks.getJSONObject(second))
                    + "” are too close to call: their log plausibility differs by " + ModelComparison.num(lz[best] - lz[second])
                    + ", within the calculation's sampling error (± " + ModelComparison.num(diffSe) + "). Calculating with more particles would sharpen it.");
        if (approximate)
            cautions.put("Some densities come from dynamic discretisation (the probability of a narrow interval around each observed value, over its width): approximate.");
        cautions.put("Observations a network ignores count against it at the probability you give them (1 / the number of states unless set): that choice can decide the result, so it is shown with each network.");
        if (unequal) {
            int be = 0;
            for (int i = 1; i < k; i++) if (postEqual[i] > postEqual[be]) be = i;
            warnings.put("The prior probabilities are not equal, so the result leans on them: with equal prior probabilities “"
                    + label(networks.getJSONObject(be)) + "” would have " + ModelComparison.pct(postEqual[be]) + ".");
        }
        return out.put("summary", summary).put("cautions", cautions).put("warnings", warnings);
    }

    /**
     * What an assertion was granted: its conclusion's prior probability, its
     * posterior probability given the observations (when they are possible),
     * and the log plausibility the assertion adds to the observations. An
     * impossible conclusion or combination is reported as "impossible".
     */
    private static JSONObject granted(JSONObject dataSetResults, JSONObject network, Term full, double outside) {
        JSONObject a = network.optJSONObject("assertion");
        // The same test plan used to decide whether the "assert" data sets exist, so they are
        // looked up only when they were planned.
        if (assertionObs(network) == null) return null;
        String id = network.getString("id");
        Term base = term(dataSetResults, setId(id, "assert"));
        Term both = term(dataSetResults, setId(id, "full+assert"));
        if (base == null || both == null) return null;
        JSONObject g = new JSONObject().put("node", a.getString("node")).put("state", a.get("state"));
        if (base.impossible)
            return g.put("impossible", true).put("priorConclusion", 0.0).put("note", "its conclusion has probability 0 in it");
        g.put("priorConclusion", Math.exp(base.log)).put("se", Math.sqrt(base.se * base.se + both.se * both.se));
        // P(conclusion | obs) = P(obs, conclusion) / P(obs) = exp(both − full). It is clamped to 1
        // because sampling error can push the ratio slightly above it.
        if (!full.impossible)
            g.put("posteriorConclusion", both.impossible ? 0.0 : Math.min(1.0, Math.exp(both.log - full.log)));
        if (both.impossible)
            return g.put("impossible", true);
        // This is log P(obs | conclusion) plus the outside terms: log P(obs, conclusion) − log
        // P(conclusion).
        return g.put("logPlausibility", both.log - base.log + outside);
    }

    /**
     * The note a data set's result carries when it is marked "unavailable":
     * its first note, or a generic sentence. Null when it is not so marked.
     */
    private static String unavailableNote(JSONObject dataSetResults, String id) {
        JSONObject e = dataSetResults == null ? null : dataSetResults.optJSONObject(id);
        if (e != null && e.optBoolean("unavailable", false)) {
            JSONArray n = e.optJSONArray("notes");
            return n != null && n.length() > 0 ? n.getString(0)
                    : "its probability of the evidence could not be computed.";
        }
        return null;
    }

    /** One data set's log-evidence, or null if it was not run ("impossible" => -inf). */
    private static Term term(JSONObject dataSetResults, String id) {
        JSONObject e = dataSetResults == null ? null : dataSetResults.optJSONObject(id);
        if (e == null) return null;
        // An impossible result takes precedence over any logEvidence present, and its se is taken
        // as 0.
        if (e.optBoolean("impossible", false)) return new Term(Double.NEGATIVE_INFINITY, 0, true, e.optBoolean("approximate", false));
        // A result with neither "impossible" nor "logEvidence" is treated as not run.
        if (!e.has("logEvidence")) return null;
        return new Term(e.getDouble("logEvidence"), e.optDouble("se", 0), false, e.optBoolean("approximate", false));
    }

    /**
     * The log probability of an observation that {@code netId} ignores: the
     * given reference density for a value observation, the given probability
     * when one is set, or 1/states otherwise.
     */
    static double ignoredLog(JSONObject fact, String netId) {
        Object ig = fact.optJSONObject("ignored") == null ? null : fact.getJSONObject("ignored").opt(netId);
        if ("value".equals(fact.optString("kind")))
            return referenceLog((JSONObject) ig, fact.getDouble("value"));
        // A given probability is used as is. A value of 0 gives negative infinity for this
        // network.
        if (ig instanceof Number) return Math.log(((Number) ig).doubleValue());
        // States below 2, or a missing count, default to 2, so the term is at most −ln 2 and never
        // log 0 or a positive value. Five states give −ln 5 ≈ −1.609.
        return -Math.log(Math.max(2, fact.optInt("states", 2)));
    }

    /** A reference distribution's log density at value {@code v}. */
    static double referenceLog(JSONObject ref, double v) {
        // An explicit density takes precedence over lo/hi.
        if (ref.has("density")) return Math.log(ref.getDouble("density"));
        double lo = ref.getDouble("lo"), hi = ref.getDouble("hi");
        // A uniform reference on [lo, hi] has density 1/(hi − lo). [0, 4] gives −ln 4. A value
        // outside it, or an empty interval, gives negative infinity.
        return (v >= lo && v <= hi && hi > lo) ? -Math.log(hi - lo) : Double.NEGATIVE_INFINITY;
    }

    /** The user's log-plausibility guess, from the supplied references ({@code NaN} where absent). */
    static double guessLog(JSONArray facts) {
        double g = 0;
        for (int j = 0; j < facts.length(); j++) {
            JSONObject f = facts.getJSONObject(j);
            if ("value".equals(f.optString("kind"))) {
                JSONObject ref = f.optJSONObject("reference");
                // A single value observation without a reference makes the whole guess NaN. The
                // callers then omit logGuess and belowGuess.
                if (ref == null) return Double.NaN;
                g += referenceLog(ref, f.getDouble("value"));
            } else {
                // Non-value observations in the guess use 1/states with the same minimum of 2 as
                // ignoredLog.
                g -= Math.log(Math.max(2, f.optInt("states", 2)));
            }
        }
        return g;
    }

    /**
     * The cumulative terms for one network: each modelled observation's log
     * effect given the ones before it (plus the log of its scale for a value
     * observation), the ignored observations labelled as such, and a mark
     * where a term was unavailable.
     */
    private static JSONArray chain(JSONObject request, JSONObject dataSetResults, JSONObject net) {
        String id = net.getString("id");
        JSONArray facts = request.getJSONArray("facts");
        JSONArray out = new JSONArray();
        Term prev = Term.ZERO;
        int modelled = 0, total = 0;
        for (int j = 0; j < facts.length(); j++)
            if (facts.getJSONObject(j).optJSONObject("in") != null
                    && facts.getJSONObject(j).getJSONObject("in").has(id)) total++;
        for (int j = 0; j < facts.length(); j++) {
            JSONObject f = facts.getJSONObject(j);
            JSONObject row = new JSONObject().put("fact", f.optString("id", f.optString("label")))
                    .put("label", f.optString("label"));
            boolean in = f.optJSONObject("in") != null && f.getJSONObject("in").has(id);
            if (!in) {
                out.put(row.put("ignored", true).put("log", ignoredLog(f, id)));
                continue;
            }
            // The last modelled observation reads the "full" data set rather than a "kN" one,
            // because plan only builds "k1" to "k(n-1)". With three modelled observations: k1, k2,
            // then full.
            Term t = (++modelled == total) ? term(dataSetResults, setId(id, "full")) : term(dataSetResults, setId(id, "k" + modelled));
            // Once one term is unavailable, prev becomes null and every later term is marked
            // unavailable too, since a difference needs both ends.
            if (t == null || prev == null) { out.put(row.put("unavailable", true)); prev = t; continue; }
            // An impossible subset makes this term negative infinity. Every later term then has an
            // impossible prev, and its log difference goes through infinity arithmetic.
            double lp = t.impossible ? Double.NEGATIVE_INFINITY : t.log - prev.log;
            if ("value".equals(f.optString("kind")))
                lp += Math.log(Math.abs(f.getJSONObject("in").getJSONObject(id).optDouble("scale", 1)));
            if (Double.isInfinite(lp)) row.put("impossible", true); else row.put("log", lp);
            out.put(row);
            prev = t;
        }
        return out;
    }

    /**
     * The probability-weighted average of the per-network answers. Defined
     * only when the averaged node has the same states in every network.
     * Weights are the posterior probabilities of the networks.
     */
    private static JSONObject average(JSONArray networks, JSONObject answerResults, double[] post, String node) {
        if (answerResults == null || answerResults.length() == 0) return null;
        JSONArray labels = null;
        JSONArray byNetwork = new JSONArray();
        double[] avg = null;
        double used = 0;
        for (int i = 0; i < networks.length(); i++) {
            String id = networks.getJSONObject(i).getString("id");
            JSONObject q = answerResults.optJSONObject(id);
            // If any network lacks an answer, no average is given at all, rather than a partial
            // one.
            if (q == null) return null; // an answer is missing: not computable
            JSONArray l = q.getJSONArray("labels");
            JSONArray p = q.getJSONArray("probabilities");
            // The first network's labels fix the output order. Later networks are matched by label
            // name, so the same states in a different order still average correctly.
            if (labels == null) { labels = l; avg = new double[l.length()]; }
            if (l.length() != labels.length())
                return new JSONObject().put("error", "The averaged node has different states in different networks.");
            // map this network's probabilities onto the common label order
            JSONArray own = new JSONArray(), share = new JSONArray();
            for (int s = 0; s < labels.length(); s++) {
                int at = -1;
                for (int t = 0; t < l.length(); t++) if (l.getString(t).equals(labels.getString(s))) at = t;
                if (at < 0) return new JSONObject().put("error", "The averaged node's states differ between the networks (“" + labels.getString(s) + "”).");
                avg[s] += post[i] * p.getDouble(at);
                own.put(p.getDouble(at));
                share.put(post[i] * p.getDouble(at));
            }
            // Used is the sum of the posteriors, normally 1. Dividing by it keeps the average
            // normalised.
            used += post[i];
            byNetwork.put(new JSONObject().put("id", id).put("weight", post[i]).put("probabilities", own).put("contributions", share));
        }
        JSONArray probs = new JSONArray();
        for (double v : avg) probs.put(v / used);
        JSONObject out = new JSONObject().put("labels", labels).put("probabilities", probs).put("byNetwork", byNetwork);
        if (labels.length() == 2) {
            // For two states, the second label is reported if it reads True or Yes, ignoring case.
            // Otherwise the first label is reported.
            int t = ("True".equalsIgnoreCase(labels.getString(1)) || "Yes".equalsIgnoreCase(labels.getString(1))) ? 1 : 0;
            out.put("summary", (node.isEmpty() ? "Averaged over the networks, the answer is "
                    : "Averaged over the networks, “" + node + "” is ") + labels.getString(t)
                    + " with probability " + fmt(avg[t] / used) + ".");
        } else if (labels.length() > 2) {
            int top = 0;
            for (int s = 1; s < avg.length; s++) if (avg[s] > avg[top]) top = s;
            out.put("summary", (node.isEmpty() ? "Averaged over the networks, the most probable answer is "
                    : "Averaged over the networks, the most probable state of “" + node + "” is ")
                    + labels.getString(top) + " (probability " + fmt(avg[top] / used) + ").");
        }
        return out;
    }

    /** A probability to three places, or two significant figures when tiny or near-certain. */
    private static String fmt(double p) {
        // Three decimals between 0.001 and 0.999, otherwise %.2g. For example, 0.0004 prints as
        // 0.00040.
        return (p >= 1e-3 && p <= 1 - 1e-3) ? String.format("%.3f", p) : String.format("%.2g", p);
    }

    /**
     * Equal priors 1/k are used for the posterior that is reported beside the prior-weighted one.
     */
    private static double[] equal(int k) { double[] e = new double[k]; Arrays.fill(e, 1.0 / k); return e; }
}

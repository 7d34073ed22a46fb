package uk.co.weltevik.minerva.model.dbn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.hypothesis.HypothesisTests;

/**
 * A dynamic Bayesian network's learned static parameters as a hypothesis test:
 * calculate the network, take the particle samples of its learned continuous
 * statics, and score the configured hypotheses against them with
 * HypothesisTests, using draws from each static's prior for comparison.
 *
 * This is stateless.
 */
public final class DbnHypothesis
{
    private DbnHypothesis() {}

    public static final String CONSTRUCT = "dbn";

    /**
     * The step's learned continuous parameters: static, not taken from a
     * prior, without states or partitions, and defined by a non-empty
     * expression that is not an Arithmetic one.
     */
    public static List<String> learnedStatics(JSONObject step)
    {
        List<String> out = new ArrayList<String>();
        JSONArray ns = step.optJSONArray("nodes");
        for (int i = 0; ns != null && i < ns.length(); i++)
        {
            JSONObject n = ns.getJSONObject(i);
            if (!"static".equals(n.optString("role", "dynamic")) || n.optBoolean("fromPrior", false) || n.has("states") || n.has("partitions"))
            {
                continue;
            }
            String e = n.optString("expression", "").trim();
            if (e.isEmpty() || e.startsWith("Arithmetic"))
            {
                continue;
            }
            out.add(n.optString("id"));
        }
        return out;
    }

    /** The ids of the discrete statics (those with states or probabilities) */
    static List<String> discreteStatics(JSONObject step)
    {
        List<String> out = new ArrayList<String>();
        JSONArray ns = step.optJSONArray("nodes");
        for (int i = 0; ns != null && i < ns.length(); i++)
        {
            JSONObject n = ns.getJSONObject(i);
            if ("static".equals(n.optString("role", "dynamic")) && (n.has("states") || n.has("probabilities")))
            {
                out.add(n.optString("id"));
            }
        }
        return out;
    }

    /** The prior expression for one static, by id */
    public static String priorOf(JSONObject step, String id)
    {
        JSONArray ns = step.optJSONArray("nodes");
        for (int i = 0; ns != null && i < ns.length(); i++)
        {
            if (id.equals(ns.getJSONObject(i).optString("id")))
            {
                return ns.getJSONObject(i).optString("expression", "");
            }
        }
        return "";
    }

    // ------------------------------------------------------------------
    // The calculation, shared by calculate and test, so a hypothesis is
    // scored against what the engine actually returns.
    // ------------------------------------------------------------------

    /** What the engine did with the network, reduced to what the test needs */
    public static final class Statics
    {
        /** The learned statics that carry a sample, in step order */
        public final List<String> ids = new ArrayList<String>();
        /** id to its prior expression */
        public final Map<String, String> priors = new HashMap<String, String>();
        /** id to its particle sample */
        public final Map<String, double[]> samples = new HashMap<String, double[]>();
        public String route = "";
        /** the engine's exactness word */
        public String exact = "";
        /** log P(evidence | model) as reported; NaN when the route did not
         *  report one. */
        public double logEvidence = Double.NaN;
        /** its Monte Carlo standard error; NaN when not reported */
        public double logEvidenceSe = Double.NaN;
        /** the engine's series log-evidence; NaN when the route did not
         *  report it */
        public double seriesLogEvidence = Double.NaN;
        /** why no static could be tested; null when some could */
        public String none;
        /** the raw engine result */
        public org.json.JSONObject result;
    }

    /**
     * Run the calculation with statics on. A learned static is included when
     * the engine returns particle draws for it; when none is, {@code none}
     * says why: nothing learned, only discrete learned parameters, or no
     * particles exposed by the route.
     */
    public static Statics calculate(org.json.JSONObject step, org.json.JSONObject options)
    {
        // The caller's options are copied through their JSON text so forcing statics on never
        // alters the object passed in; a null options behaves as empty.
        org.json.JSONObject o = options == null ? new org.json.JSONObject() : new org.json.JSONObject(options.toString());
        o.put("statics", true);
        // The same seed, default 1, drives the written-out particle run below and keeps repeated
        // calls reproducible.
        long seed = o.optLong("seed", 1L);

        Statics s = new Statics();
        List<String> learned = learnedStatics(step);
        List<String> discrete = discreteStatics(step);
        org.json.JSONObject res = DbnEngine.calculate(step, o);
        s.result = res;
        s.route = res.optString("route", "");
        s.exact = res.optString("exact", "");
        s.logEvidence = res.optDouble("logEvidence", Double.NaN);
        s.logEvidenceSe = res.optDouble("logEvidenceSe", Double.NaN);
        s.seriesLogEvidence = res.optDouble("seriesLogEvidence", Double.NaN);

        // Only the unrolled route needs a second calculation; every other route is expected to
        // return draws under "parameters" in the engine result.
        if ("unrolled".equals(s.route))
        {
            // The written-out subgraph must be calculated before its parameter
            // nodes carry particles, so the evidence is fed and propagated here
            // once and every learned static read from the one calculation.
            unrolled(res, o, seed, s, learned);
        }
        else
        {
            org.json.JSONObject ps = res.optJSONObject("parameters");
            for (String id : learned)
            {
                org.json.JSONObject p = ps == null ? null : ps.optJSONObject(id);
                org.json.JSONArray d = p == null ? null : p.optJSONArray("draws");
                // A static with no draws or an empty array is left out rather than failing, so ids
                // holds only statics that carry a sample and may end up empty.
                if (d == null || d.length() == 0)
                {
                    continue;
                }
                double[] v = new double[d.length()];
                for (int i = 0; i < v.length; i++) v[i] = d.getDouble(i);
                s.ids.add(id);
                s.samples.put(id, v);
                // The engine's own prior text wins; the step's expression is the fallback when the
                // result gives none.
                s.priors.put(id, p.optString("prior", priorOf(step, id)));
            }
        }

        // An empty result is explained in order: nothing learned at all, only discrete statics
        // learned, or learned statics the route did not expose.
        if (s.ids.isEmpty())
        {
            if (learned.isEmpty())
            {
                s.none = discrete.isEmpty()
                        ? "nothing is learned in this network: its parameters are fixed"
                        : "the learned parameters are discrete ("
                                + String.join(", ", discrete) + "): no numeric hypothesis test yet";
            }
            else
            {
                s.none = "the route " + s.route + " exposes no particles of "
                        + String.join(", ", learned);
            }
        }
        return s;
    }

    /** Supply the step's evidence to the written-out subgraph, propagate, and
     * read consistent particle draws for every learned static in one pass. */
    private static void unrolled(org.json.JSONObject res, org.json.JSONObject o, long seed,
                                 Statics s, List<String> learned)
    {
        try
        {
            // The subgraph is copied through its text so adding observations leaves the engine
            // result unchanged.
            org.json.JSONObject sub = new org.json.JSONObject(
                    res.getJSONObject("subgraph").toString());
            sub.put("observations", res.optJSONArray("observations"));
            uk.co.weltevik.minerva.model.Model m = uk.co.weltevik.minerva.model.constructs
                    .SubgraphModel.load(sub);
            uk.co.weltevik.minerva.model.extendedbn.ExtendedBN bn = m.getExtendedBNAtIndex(0);

            // Auto count and a target standard error are switched off so the run uses exactly the
            // requested count (default 2000) with the given seed, and is repeatable.
            m.setParticleAutoCount(false);
            m.setParticleCount(o.optInt("unrolledParticles", 2000));
            m.setParticleSeed(seed);
            m.setParticleTargetSe(0.0);
            m.setParticleSharpen(null);
            m.propagateDDAlgorithm(null, null,
                    uk.co.weltevik.minerva.model.Model.PropagationFlag.USE_PARTICLE_ENGINE);
            // A failed propagation would leave no particles to read, so it is turned into an error
            // here rather than giving an empty sample.
            if (!m.isLastPropagationSuccessful())
            {
                throw new IllegalStateException("the written-out network did not calculate");
            }
            for (String id : learned)
            {
                uk.co.weltevik.minerva.model.extendedbn.ExtendedNode n
                        = bn.getExtendedNodeWithUniqueIdentifier(id);
                double[] v = n == null ? null
                        : m.getParticleSampleValues(bn.getId(), 0, n.getId());
                if (v == null || v.length == 0)
                {
                    continue;
                }
                s.ids.add(id);
                s.samples.put(id, v);
                // The prior is read from the subgraph's node, since the written-out network may
                // define the static differently from the step.
                s.priors.put(id, priorOf(stepOf(res, id), id));
            }
            double lz = m.getParticleLogEvidence(bn.getId(), 0);
            double se = m.getParticleLogEvidenceSe(bn.getId(), 0);
            // Only finite values replace what the engine reported, so a missing particle evidence
            // keeps the route's figure or NaN.
            if (Double.isFinite(lz)) s.logEvidence = lz;
            if (Double.isFinite(se)) s.logEvidenceSe = se;
            s.exact = "sampled";
        }
        catch (Exception e)
        {
            throw new IllegalStateException("the written-out network could not be calculated: "
                    + e.getMessage(), e);
        }
    }

    /** A step holding just the subgraph node of one static (for priorOf to read) */
    private static org.json.JSONObject stepOf(org.json.JSONObject res, String id)
    {
        org.json.JSONArray ns = res.getJSONObject("subgraph").optJSONArray("nodes");
        org.json.JSONObject step = new org.json.JSONObject().put("nodes", new org.json.JSONArray());
        for (int i = 0; ns != null && i < ns.length(); i++)
        {
            org.json.JSONObject n = ns.getJSONObject(i);
            if (id.equals(n.optString("id")))
            {
                step.getJSONArray("nodes").put(new org.json.JSONObject()
                        .put("id", id).put("expression", n.optString("expression", "")));
            }
        }
        return step;
    }

    /**
     * Returns an error object rather than throwing when nothing can be calculated or no static can
     * be tested; otherwise the HypothesisTests analysis plus route, exactness, finite log-evidence
     * and any recognition.
     */
    public static JSONObject test(JSONObject step, JSONObject config)
    {
        JSONObject cfg = config == null ? new JSONObject() : config;

        // One engine calculation; the statics are read off it (see calculate).
        Statics s;
        try
        {
            s = calculate(step, cfg.optJSONObject("options"));
        }
        catch (RuntimeException e)
        {
            // Nothing could be calculated: report it as data rather than throwing.
            return new JSONObject().put("error", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        if (s.none != null)
        {
            return new JSONObject().put("error", s.none).put("route", s.route);
        }
        JSONObject priors = new JSONObject();
        for (String id : s.ids) priors.put(id, s.priors.get(id));
        JSONObject spec = new JSONObject()
                .put("step", step)
                .put("learned", new JSONArray(s.ids))
                .put("priors", priors);
        // The config is copied through its text so the added construct and spec, and the removal
        // of options, never touch the caller's config.
        JSONObject hc = new JSONObject(cfg.toString()).put("construct", CONSTRUCT).put("spec", spec);
        hc.remove("options");

        // The first static's sample size sets how many prior draws are taken for every static; ids
        // is non-empty here because none was null.
        int n = s.samples.get(s.ids.get(0)).length;
        long seed = cfg.optJSONObject("options") == null ? 1L
                : cfg.getJSONObject("options").optLong("seed", 1L);
        // The prior draws use their own generator derived from the seed, e.g. seed 1 gives 42, so
        // they are repeatable yet not the engine's stream.
        Random rng = new Random(seed * 31 + 11);
        Map<String, double[]> pd = new HashMap<String, double[]>();
        for (String id : s.ids)
        {
            try
            {
                DbnStatics.Prior pr = DbnStatics.prior(id, s.priors.get(id));
                double[] d = new double[n];
                for (int i = 0; i < n; i++) d[i] = DbnDistributions.sample(pr.dist, pr.p, rng);
                pd.put(id, d);
            }
            catch (RuntimeException ex)
            {
                // a prior that cannot be read or sampled is left out of the
                // comparison rather than failing the whole test
            }
        }
        // With no usable prior at all the analysis gets no prior source, rather than one that
        // returns nothing for every id.
        JSONObject out = HypothesisTests.analyse(hc, s.samples::get, pd.isEmpty() ? null : pd::get);
        out.put("route", s.route).put("exact", s.exact);
        if (Double.isFinite(s.logEvidence)) out.put("logEvidence", s.logEvidence);
        if (Double.isFinite(s.logEvidenceSe)) out.put("logEvidenceSe", s.logEvidenceSe);
        if (s.result != null && s.result.has("recognition"))
        {
            out.put("recognition", s.result.get("recognition"));
        }
        return out;
    }
}

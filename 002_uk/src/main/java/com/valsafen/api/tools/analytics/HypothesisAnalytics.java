package com.valsafen.api.tools.analytics;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.api.util.DataGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.hypothesis.HypothesisTests;
import uk.co.weltevik.minerva.model.particle.SeriesSyntax;

/**
 * Service wrapper that supplies {@link HypothesisTests} with the joint population and the prior
 * it cannot gather for itself: it builds a {@link JointPopulation} for the nodes the construct
 * needs, draws a prior sample on the same nodes, and hands both to the core.
 * It does no statistics itself.
 */
public final class HypothesisAnalytics {

    /** Number of prior draws. */
    static final int PRIOR_DRAWS = 40000;

    /** Fixed seed so the prior draw is reproducible. */
    static final long PRIOR_SEED = 20261010L;

    /** Static utility. */
    private HypothesisAnalytics() {}

    /**
     * @param model  the loaded model
     * @param config {networkId, construct, dataSet, spec}
     * @return the full hypothesis-tests result object (see {@link HypothesisTests#analyse})
     * @throws JointPopulation.NoWarmPopulationException if the posterior cannot be obtained
     *         and the construct has no exact answer
     */
    public static JSONObject compute(final Model model, final JSONObject config)
            throws JointPopulation.NoWarmPopulationException {
        final String networkId = config.optString("networkId", "");
        final String construct = config.optString("construct", "");
        final JSONObject spec = config.optJSONObject("spec");
        final List<String> ids = HypothesisTests.requiredNodes(construct, spec);
        final JointPopulation jp;
        // Stays null if the network is missing or sampling fails; analyse then receives a null
        // prior lookup.
        Map<String, double[]> prior = null;
        String priorWhy = null;
        try {
            jp = JointPopulation.of(model, networkId, config.optString("dataSet", ""), ids);
        } catch (final JointPopulation.NoWarmPopulationException e) {
            // Without a posterior, return the result only if the construct can be answered exactly.
            final JSONObject exact = HypothesisTests.analyse(config, id -> null, null);
            // Only a result marked exact is returned; otherwise the original exception goes to the
            // caller.
            if (exact.optBoolean("exact", false)) {
                return exact;
            }
            throw e;
        }
        try {
            // Prior sample on the required nodes; nodes whose function is a series token are skipped.
            final Network net = model.getNetwork(networkId);
            if (net != null) {
                final List<String> drawn = new ArrayList<>();
                for (final String id : ids) {
                    final Node node = net.getNode(id);
                    final ExtendedNodeFunction f =
                            node == null ? null : node.getLogicNode().getCurrentNodeFunction();
                    // A node whose function is absent, or whose node is missing, is still drawn.
                    // Only series-token functions are left out.
                    if (f == null || !SeriesSyntax.isSeriesToken(f.getName())) {
                        drawn.add(id);
                    }
                }
                // The fixed seed and draw count make repeat calls return the same prior sample.
                prior = new DataGenerator(PRIOR_SEED).sampleValues(net, drawn, PRIOR_DRAWS);
            }
        } catch (final RuntimeException e) {
            // degrade to a posterior-only result rather than failing the whole test
            priorWhy = String.valueOf(e.getMessage());
        }
        // An effectively final copy is needed so the method reference captures prior.
        final Map<String, double[]> pr = prior;
        final JSONObject out = HypothesisTests.analyse(config, jp::valuesFor, pr == null ? null : pr::get);
        if (priorWhy != null) {
            out.put("bayesFactorsUnavailable", "The prior could not be sampled (" + priorWhy
                    + "), so there are no Bayes factors.");
        }
        // Attach the population's reason for each node the construct could not cover.
        final JSONArray missing = out.optJSONArray("missing");
        if (missing != null) {
            final JSONObject why = new JSONObject();
            for (int i = 0; i < missing.length(); i++) {
                // Reasons are looked up per missing id; ids with no recorded reason are left out
                // of missingReasons.
                final String r = jp.reasonNotCovered(networkId, missing.getString(i));
                if (r != null) {
                    why.put(missing.getString(i), r);
                }
            }
            out.put("missingReasons", why);
        }
        return out;
    }
}

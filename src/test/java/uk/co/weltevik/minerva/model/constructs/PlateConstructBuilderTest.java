/*
 * Builds networks from named construct specs, and from plate descriptions with their tables. The
 * resulting JSON is read back into a map of node id to first expression, plus a links string, to
 * check expressions, links, observations and constant values. The last test loads a built
 * beta-binomial into a model, runs the particle engine, and compares the posterior mean and log
 * evidence with closed forms.
 */
package uk.co.weltevik.minerva.model.constructs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.Config;

/** The plate builder: the named constructs' nodes and expressions, the plates, and a calculated construct. */
class PlateConstructBuilderTest {

    /** id -> the node's first expression, "parents" -> "child<-parent" per link. */
    private static Map<String, String> read(JSONObject net) {
        // A node whose table has no expressions is recorded by the whole JSON text of its table
        // instead.
        Map<String, String> out = new HashMap<>();
        JSONArray ns = net.getJSONArray("nodes");
        for (int i = 0; i < ns.length(); i++) {
            JSONObject t = ns.getJSONObject(i).getJSONObject("configuration").getJSONObject("table");
            out.put(ns.getJSONObject(i).getString("id"), t.has("expressions") ? t.getJSONArray("expressions").getString(0) : t.toString());
        }
        StringBuilder l = new StringBuilder();
        // Each link is written as child<-parent followed by a space, so the string keeps link
        // order and ends in a space.
        for (Object o : net.getJSONArray("links")) l.append(((JSONObject) o).getString("child")).append("<-").append(((JSONObject) o).getString("parent")).append(' ');
        out.put("links", l.toString());
        return out;
    }

    @Test
    void aBetaBinomialPerGroupLearnsItsChancesFromAMeanAndConcentration() {
        JSONObject net = Constructs.build(new JSONObject("{construct: betaBinomial, spec: {pooling: perGroup,"
                + " priorTreatment: learned, priorParam: meanConc, rows: [{group: 'Site A', n: 10, x: 3}, {group: B, n: 8, x: 5}]}}"));
        Map<String, String> n = read(net);
        assertEquals("Uniform(0.0, 1.0)", n.get("mu"));
        assertEquals("Uniform(1.0, 100.0)", n.get("kappa"));
        // The group name Site A becomes Site_A in node ids, and p is a Beta with mean mu and
        // concentration kappa.
        assertEquals("Beta(mu * kappa, (1 - mu) * kappa, 0, 1)", n.get("p_Site_A"));
        assertEquals("Binomial(n, p_Site_A)", n.get("x_Site_A"));
        assertTrue(n.get("links").contains("p_Site_A<-mu p_Site_A<-kappa x_Site_A<-p_Site_A"));
        // Observations follow the rows, so index 1 is group B's x = 5.
        JSONObject obs = net.getJSONArray("observations").getJSONObject(1);
        assertEquals("x_B", obs.getString("node"));
        assertEquals(5, obs.getJSONArray("entries").getJSONObject(0).getInt("value"));
    }

    @Test
    void aNormalWithKnownStandardErrorsObservesEachEstimate() {
        Map<String, String> n = read(Constructs.build(new JSONObject("{construct: normal, spec: {rows: ["
                + "{group: A, estimate: 1.2, se: 0.5}, {group: B, estimate: 0.4, se: 0.3}]}}")));
        assertEquals("Normal(mu, tau * tau)", n.get("theta_A"));
        // The observation variance is the standard error squared: 0.5² = 0.25 and 0.3² = 0.09.
        assertEquals("Normal(theta_A, 0.25)", n.get("y_A"));
        assertEquals("Normal(theta_B, 0.09)", n.get("y_B"));
    }

    @Test
    void anOrdinalRowIsObservedAsTheChainOfItsSteps() {
        JSONObject net = Constructs.build(new JSONObject("{construct: ordinalRegression, spec: {covariates: [x],"
                + " categories: [low, mid, high], rows: [{x: [1], y: high}, {x: [3], y: low}]}}"));
        Map<String, String> n = read(net);
        // The value -0.707107 is x = 1 standardised as (1 − 2) / √2, since the mean of 1 and 3 is
        // 2 and their sample standard deviation is √2.
        assertEquals("Binomial(1, (1 - phi(cut_1 - (b_x * (-0.707107)))))", n.get("y_1_1"));
        // The row's category is high, so it is observed as two steps; the second step is
        // conditional on passing the first, hence the division by the first step's probability.
        assertEquals("Binomial(1, (1 - phi(cut_2 - (b_x * (-0.707107)))) / (1 - phi(cut_1 - (b_x * (-0.707107)))))", n.get("y_1_2"));
        // Each cut after the first is the previous cut plus a gap node.
        assertEquals("Arithmetic(cut_1 + cut_gap_2)", n.get("cut_2"));
        // Row 2 is low, the first category, so its chain stops after one step.
        assertTrue(n.containsKey("y_2_1") && !n.containsKey("y_2_2"));
    }

    @Test
    void aPlateRepeatsItsNodesOncePerRowOfItsTable() {
        Map<String, String> n = read(PlateConstructBuilder.build(new JSONObject("{nodes: [{key: mu, expression: 'Normal(0, 100)'}],"
                + " plates: [{table: obs, nodes: [{key: y, expression: 'Normal(mu, 1)', observe: {column: v}}]}]}"),
                new JSONObject("{obs: [{group: a, v: 1.5}, {group: b, v: 2.5}]}"), "Plate"));
        assertEquals("Normal(mu, 1)", n.get("y_a"));
        // There is one copy of y per table row, named by its group, and each copy links to the
        // shared mu.
        assertEquals("y_a<-mu y_b<-mu ", n.get("links"));
    }

    @Test
    void aBlankConstantCellLeavesThatRowsConstantWithoutAValue() {
        JSONArray ns = PlateConstructBuilder.build(new JSONObject("{nodes: [{key: mu, expression: 'Normal(0, 100)'}],"
                + " plates: [{table: obs, nodes: [{key: y, expression: 'Normal(mu * n, 1)', constants: [{name: n, column: n}]}]}]}"),
                new JSONObject("{obs: [{group: a, n: 2}, {group: b, n: ''}]}"), "Plate").getJSONArray("nodes");
        // Node 0 is mu and nodes 1 and 2 are y_a and y_b; row a's constant n holds 2, while row
        // b's blank cell leaves the value null.
        assertEquals(2, ns.getJSONObject(1).getJSONObject("configuration").getJSONArray("variables").getJSONObject(0).getDouble("value"));
        assertTrue(ns.getJSONObject(2).getJSONObject("configuration").getJSONArray("variables").getJSONObject(0).isNull("value"));
    }

    @Test
    void aBuiltBetaBinomialCalculatesToItsConjugatePosterior(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("product.json"), "{\"id\": \"TEST_PRODUCT_ID\"}");
        // Sets up the product directory the same way AnalysisModels.init does, before the model is
        // loaded.
        Config.init(new String[] { "--directoryProduct", dir.toString() });
        Model m = SubgraphModel.load(Constructs.build(new JSONObject("{construct: betaBinomial, spec: {alpha: 1, beta: 1, rows: [{group: A, n: 10, x: 3}]}}")));
        m.setParticleCount(20000);
        // The auto count is turned off so that the 20000 particles set above are the ones used.
        m.setParticleAutoCount(false);
        m.propagateDDAlgorithm(null, null, Model.PropagationFlag.USE_PARTICLE_ENGINE);
        ExtendedBN ebn = m.getExtendedBNAtIndex(0);
        ExtendedNode p = ebn.getExtendedNodeWithUniqueIdentifier("p");
        // Beta(1 + 3, 1 + 7): mean 1/3
        assertEquals(1 / 3.0, m.getMarginalDataStore().getMarginalDataItemListForNode(ebn, p).getMarginalDataItemAtIndex(0).getMeanValue(), 2e-3);
        // the marginal probability of 3 successes in 10 under a flat prior is 1/11
        assertEquals(Math.log(1 / 11.0), m.getParticleLogEvidence(ebn.getId(), 0), 1e-6);
    }
}

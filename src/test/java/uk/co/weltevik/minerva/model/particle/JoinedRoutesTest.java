/*
 * Runs small networks through the particle engine with a fixed particle count and seed. It
 * compares the means, variances, first-state probabilities and log evidence with answers worked
 * out in closed form. The cases are a compiled local level series, a series with a forecast
 * observed ahead, an integer region summed out, a discrete chain, and a continuous latent over a
 * discrete parent. Where a route is expected, the routing report must name it. The BeforeAll setup
 * must run before any model loads, because Config is pointed at a temporary product folder there.
 */
package uk.co.weltevik.minerva.model.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.constructs.SubgraphModel;
import uk.co.weltevik.minerva.model.constructs.TimeSeriesBuilder;
import uk.co.weltevik.minerva.model.dbn.DbnCompiler;
import uk.co.weltevik.minerva.model.dbn.DbnResults;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.model.DataPoint;

/** The parts the particle engine runs beside its exact routes: series, integer, categorical and quadrature regions. */
class JoinedRoutesTest {

	@BeforeAll
	static void testProduct(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("product.json"), "{\"id\": \"TEST_PRODUCT_ID\"}");
		// Config reads the product file from the folder given here, so the file is written first.
		Config.init(new String[] { "--directoryProduct", dir.toString() });
		// Set to false before any propagation; every test here reads marginals from the store and
		// not from monitors.
		Model.checkMonitorsOpen = false;
	}

	private static Model run(JSONObject net) throws Exception {
		Model m = SubgraphModel.load(net);
		// A fixed 20000 particles, auto count off and seed 3 make each run repeatable, so the
		// tolerances below hold from run to run.
		m.setParticleCount(20000);
		m.setParticleAutoCount(false);
		m.setParticleSeed(3);
		m.propagateDDAlgorithm(null, null, Model.PropagationFlag.USE_PARTICLE_ENGINE);
		return m;
	}

	private static MarginalDataItem item(Model m, String id) {
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		// Index 0 is the marginal of the first (and only) scenario.
		return m.getMarginalDataStore().getMarginalDataItemListForNode(ebn, ebn.getExtendedNodeWithUniqueIdentifier(id))
				.getMarginalDataItemAtIndex(0);
	}

	private static double first(Model m, String id) {
		// For a labelled node, the first data point is the probability of its first state, for
		// example C = T or A = a.
		return ((DataPoint) item(m, id).getDataset().getDataPoints().get(0)).getValue();
	}

	private static double logZ(Model m) {
		// Log evidence of the first network under scenario 0.
		return m.getParticleLogEvidence(m.getExtendedBNAtIndex(0).getId(), 0);
	}

	/** A network in the subgraph form: {id, type, table[, states]} per node, links "parent>child". */
	private static JSONObject net(String[][] nodes, String links, String obs) {
		// Each row is {id, type, table JSON[, states JSON]}; links come as "parent>child" pairs
		// separated by spaces, so "lambda>N N>X" gives two links.
		JSONArray ns = new JSONArray(), ls = new JSONArray();
		for (String[] n : nodes) {
			JSONObject cf = new JSONObject().put("type", n[1]).put("table", new JSONObject(n[2]));
			if (n.length > 3) cf.put("states", new JSONArray(n[3]));
			ns.put(new JSONObject().put("id", n[0]).put("configuration", cf));
		}
		for (String l : links.split(" ")) ls.put(new JSONObject().put("parent", l.split(">")[0]).put("child", l.split(">")[1]));
		return new JSONObject().put("nodes", ns).put("links", ls).put("observations", new JSONArray(obs));
	}

	@Test
	void aCompiledLocalLevelAgreesWithItsExactKalmanFilter() throws Exception {
		DbnCompiler.Compiled c = DbnCompiler.compile(new JSONObject("{nodes: [{id: level, expression: 'Normal(Previous(level), 0.5)',"
				+ " initial: 'Normal(0, 100)'}, {id: y, expression: 'Normal(level, 1)'}], table: {columns: [y], rows: [[1], [1.5], [0.8], [2]]}}"));
		Model m = run(TimeSeriesBuilder.build(c.seriesSpec));
		// The same hand-run filter as in the compiler test: step variance 0.5, observation
		// variance 1.
		double a = 0, p = 100, ll = 0;
		double[] y = { 1, 1.5, 0.8, 2 };
		for (int t = 0; t < y.length; t++) {
			if (t > 0) p += 0.5;
			double f = p + 1, e = y[t] - a;
			ll -= 0.5 * (Math.log(2 * Math.PI * f) + e * e / f);
			a += p / f * e;
			p *= 1 - p / f;
		}
		// The engine's log evidence must equal both the compiled class A result and the hand
		// filter to 1e-9, so the series is handled exactly and not sampled.
		assertEquals(DbnResults.classA(c, null).getDouble("logEvidence"), logZ(m), 1e-9);
		assertEquals(ll, logZ(m), 1e-9);
		// The final state's mean and variance are sampled, hence the looser 0.02.
		assertEquals(a, item(m, "state_now").getMeanValue(), 0.02);
		assertEquals(p, item(m, "state_now").getVarianceValue(), 0.02);
	}

	@Test
	void anObservedForecastConditionsTheSeries() throws Exception {
		JSONObject spec = new JSONObject("{model: locallevel, start: 0, horizon: 2, levelNoisePrior: 'Arithmetic(0.7)',"
				+ " obsNoisePrior: 'Arithmetic(1.0)', series: [{y: 1}, {y: 1.5}, {y: 0.8}, {y: 2}, {y: 2.4}, {y: 1.9}]}");
		Model m = run(TimeSeriesBuilder.build(spec).put("observations", new JSONArray("[{node: forecast_1, entries: [{value: 2.5}]}]")));
		double[] init = TimeSeriesBuilder.initialState(spec), y = { 1, 1.5, 0.8, 2, 2.4, 1.9, 2.5 };
		// The filter starts from the builder's own initial state, and the observed forecast 2.5 is
		// the seventh value.
		double a = init[0], p = init[1], ll = 0, lvl = 0, lvar = 0;
		for (int t = 0; t < y.length; t++) {
			// The level noise 0.7 enters as the variance 0.49 = 0.7²; the observation noise 1.0
			// gives f = p + 1.
			if (t > 0) p += 0.49;
			double f = p + 1, e = y[t] - a;
			ll -= 0.5 * (Math.log(2 * Math.PI * f) + e * e / f);
			if (t == 6) {
				// the last level given the value one step on
				double pt = p - 0.49;
				lvl = a + pt / f * e;
				lvar = pt - pt * pt / f;
			}
			a += p / f * e;
			p *= 1 - p / f;
		}
		// the forecast's value counts as one more point of the filter
		assertEquals(ll, logZ(m), 1e-9);
		assertEquals(lvl, item(m, "level_last").getMeanValue(), 0.02);
		assertEquals(lvar, item(m, "level_last").getVarianceValue(), 0.02);
		// The observed forecast node's mean is the observed value itself.
		assertEquals(2.5, item(m, "forecast_1").getMeanValue(), 1e-9);
	}

	@Test
	void anIntegerRegionIsSummedOutExactly() throws Exception {
		// X | lambda ~ Poisson(lambda / 2): lambda | X = 3 ~ Gamma(5, 1), N = 3 + Poisson(lambda / 2)
		Model m = run(net(new String[][] { { "lambda", "ContinuousInterval", "{expressions: ['Gamma(2, 2)']}" },
				{ "N", "IntegerInterval", "{expressions: ['Poisson(lambda)']}" },
				{ "X", "IntegerInterval", "{expressions: ['Binomial(N, 0.5)']}" } }, "lambda>N N>X",
				"[{node: X, entries: [{value: 3}]}]"));
		// The report must show that N and X were summed out as an integer region and not sampled.
		assertTrue(m.getParticleRouting(m.getExtendedBNAtIndex(0).getId(), 0).toString().contains("integer region"));
		assertEquals(5, item(m, "lambda").getMeanValue(), 0.08);
		// N = 3 + Poisson(λ/2) has mean 3 + 5/2 = 5.5 and variance E[λ/2] + Var(λ/2) = 2.5 + 1.25
		// = 3.75.
		assertEquals(5, item(m, "lambda").getVarianceValue(), 0.3);
		assertEquals(5.5, item(m, "N").getMeanValue(), 0.08);
		assertEquals(3.75, item(m, "N").getVarianceValue(), 0.25);
		// X is negative binomial (2, 1/2): P(3) = 4 / 32
		assertEquals(Math.log(0.125), logZ(m), 0.02);
	}

	@Test
	void aCategoricalRegionIsSummedOutExactly() throws Exception {
		// P(B = y | C = T) = 0.76, P(B = y | C = F) = 0.41, P(C = T) = 1/2
		Model m = run(net(new String[][] { { "X", "ContinuousInterval", "{expressions: ['Normal(0, 1)']}" },
				{ "C", "Labelled", "{expressions: ['Comparative(if(X > 0, \"T\", \"F\"))']}", "['T', 'F']" },
				{ "A", "Labelled", "{type: Manual, probabilities: [[0.8, 0.3], [0.2, 0.7]]}", "['a', 'b']" },
				{ "B", "Labelled", "{type: Manual, probabilities: [[0.9, 0.2], [0.1, 0.8]]}", "['y', 'n']" } },
				"X>C C>A A>B", "[{node: B, entries: [{value: 'y'}]}]"));
		assertTrue(m.getParticleRouting(m.getExtendedBNAtIndex(0).getId(), 0).toString().contains("categorical region"));
		// P(C = T | B = y) = 0.5·0.76 / (0.5·0.76 + 0.5·0.41) = 0.76/1.17. P(A = a) = 0.55, so P(A
		// = a, B = y) = 0.55·0.9 = 0.495 and P(B = y) = 0.495 + 0.45·0.2 = 0.585.
		assertEquals(0.76 / 1.17, first(m, "C"), 0.01);
		assertEquals(0.495 / 0.585, first(m, "A"), 0.005);
		assertEquals(Math.log(0.585), logZ(m), 0.01);
	}

	@Test
	void aLatentOverDiscreteParentsIsIntegratedByQuadrature() throws Exception {
		// Y | D ~ N(mu_D, 0.25 I + 1 1'), with mu_a = 0, mu_b = 3; L | D, Y ~ N((mu_D + 4 (Y1 + Y2)) / 9, 1/9)
		Model m = run(net(new String[][] { { "D", "Labelled", "{type: Manual, probabilities: [[0.3], [0.7]]}", "['a', 'b']" },
				{ "L", "ContinuousInterval", "{type: Partitioned, partitions: [D], expressions: ['Normal(0, 1)', 'Normal(3, 1)']}" },
				{ "Y1", "ContinuousInterval", "{expressions: ['Normal(L, 0.25)']}" },
				{ "Y2", "ContinuousInterval", "{expressions: ['Normal(L, 0.25)']}" } }, "D>L L>Y1 L>Y2",
				"[{node: Y1, entries: [{value: 2.5}]}, {node: Y2, entries: [{value: 1.2}]}]"));
		// L's two partitions are integrated over numerically, and the tolerances allow for
		// quadrature and sampling error.
		assertTrue(m.getParticleRouting(m.getExtendedBNAtIndex(0).getId(), 0).toString().contains("quadrature"));
		assertEquals(0.144225, first(m, "D"), 0.01);
		assertEquals(1.929703, item(m, "L").getMeanValue(), 0.01);
		assertEquals(-4.028900, logZ(m), 0.02);
	}
}

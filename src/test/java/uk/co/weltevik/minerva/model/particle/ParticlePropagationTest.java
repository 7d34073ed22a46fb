/*
 * Checks the particle engine against closed forms. A Normal mean with a Normal prior and three
 * Normal observations has a conjugate posterior and a Gaussian log evidence, which the engine's
 * marginal, particles and evidence must match. Single distribution families are checked for CDF,
 * log density, quantile and moments. A last test checks that a table built for a registered law
 * can be garbage collected.
 */
package uk.co.weltevik.minerva.model.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;

class ParticlePropagationTest {

	/** Prior mu ~ N(10, 4); three observations x ~ N(mu, 9) at 12.5, 14 and 11. */
	private static final double[] XS = { 12.5, 14.0, 11.0 };
	/**
	 * Posterior precision is the prior's 1/4 plus 1/9 for each of the three observations: 0.25 +
	 * 0.3333 = 0.5833.
	 */
	private static final double PREC = 1 / 4.0 + 3 / 9.0;
	/**
	 * Mean (10/4 + 37.5/9) / 0.5833 = 6.6667 / 0.5833 ≈ 11.4286, and variance 1 / 0.5833 ≈ 1.7143.
	 */
	private static final double POST_MEAN = (10 / 4.0 + (12.5 + 14.0 + 11.0) / 9.0) / PREC, POST_VAR = 1 / PREC;

	/** The product directory holds the test product, which runs headless. */
	@BeforeAll
	static void testProduct(@TempDir Path dir) throws Exception {
		// The product file is written before Config.init is pointed at its directory.
		Files.writeString(dir.resolve("product.json"), "{\"id\": \"TEST_PRODUCT_ID\"}");
		Config.init(new String[] { "--directoryProduct", dir.toString() });
		Model.checkMonitorsOpen = false;
	}

	/**
	 * Parents are linked before the expression is set, so the names in the expression refer to
	 * existing parents.
	 */
	private static ContinuousIntervalEN node(ExtendedBN ebn, String id, String expr, ExtendedNode... parents) throws Exception {
		ContinuousIntervalEN x = ebn.addContinuousIntervalNode(id, id);
		x.setSimulationNode(true);
		for (ExtendedNode p : parents) p.addChild(x);
		x.setExpression(ExpressionParser.parseFunctionFromString(expr, null, false));
		return x;
	}

	/** The Normal-mean model with its observations in a scenario. */
	private static Model normalMean() throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ExtendedNode mu = node(ebn, "mu", "Normal(10, 4)");
		Scenario sc = m.addScenario("Observed");
		for (int i = 0; i < XS.length; i++) {
			// Each x_i is a child of mu with Normal(mu, 9), and XS[i] is entered as a real
			// observation in the one scenario.
			sc.addRealObservation(ebn.getId(), node(ebn, "x" + i, "Normal(mu, 9)", mu).getId(), XS[i]);
		}
		return m;
	}

	private static double[] meanVar(double[] v) {
		double m = 0, s = 0;
		// Population mean and variance, dividing by n rather than n - 1.
		for (double t : v) m += t / v.length;
		for (double t : v) s += (t - m) * (t - m) / v.length;
		return new double[] { m, s };
	}

	@Test
	void theParticleEngineGivesTheConjugatePosteriorOfANormalMean() throws Exception {
		Model m = normalMean();
		m.setParticleCount(20000);
		m.setParticleAutoCount(false);
		m.setParticleSeed(7);
		m.propagateDDAlgorithm(null, null, Model.PropagationFlag.USE_PARTICLE_ENGINE);
		assertTrue(m.wasLastPropagationParticleEngine());
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		ExtendedNode mu = ebn.getExtendedNodeWithUniqueIdentifier("mu");
		MarginalDataItem mdi = m.getMarginalDataStore().getMarginalDataItemListForNode(ebn, mu).getMarginalDataItemAtIndex(0);
		// The 1e-6 tolerance holds the reported marginal to the closed-form posterior, while the
		// particles below are allowed 0.05 of sampling error.
		assertEquals(POST_MEAN, mdi.getMeanValue(), 1e-6);
		assertEquals(POST_VAR, mdi.getVarianceValue(), 1e-6);
		// the particles drawn from that posterior agree within sampling error
		double[] mv = meanVar(m.getParticleSampleValues(ebn.getId(), 0, mu.getId()));
		assertEquals(POST_MEAN, mv[0], 0.05);
		assertEquals(POST_VAR, mv[1], 0.05);
		// and the log evidence is that of the three observations' joint Normal, mean 10, covariance
		// 9 I + 4 11' (inverse (I - 4/21 11') / 9, determinant 81 * 21)
		double sum = 0, sq = 0;
		for (double x : XS) {
			sum += x - 10;
			sq += (x - 10) * (x - 10);
		}
		// With sum = 7.5 and sq = 23.25, the quadratic form is (23.25 - 4 × 56.25 / 21) / 9 ≈
		// 1.393.
		double logZ = -0.5 * ((sq - 4 * sum * sum / 21) / 9 + Math.log(81 * 21) + 3 * Math.log(2 * Math.PI));
		assertEquals(logZ, m.getParticleLogEvidence(ebn.getId(), 0), 1e-9);
	}

	@Test
	void familyMathsMatchClosedForms() {
		ForwardSampler fs = new ForwardSampler(1, 0L);
		// Normal parameters are mean and variance: F(3) for mean 1 and variance 4 is Φ((3 - 1) /
		// 2) = Φ(1).
		assertEquals(0.841344746, ForwardSampler.familyCdf("Normal", new double[] { 1, 4 }, 3), 1e-8);
		// The log of the N(0, 4) density at 2 is -0.5 log(8π) - 4 / 8.
		assertEquals(-0.5 * (1 + Math.log(8 * Math.PI)), fs.logpdf("Normal", new double[] { 0, 4 }, 2), 1e-12);
		// Gamma(shape 2, scale 3): F(x) = 1 - exp(-x/3)(1 + x/3)
		assertEquals(1 - Math.exp(-2) * 3, ForwardSampler.familyCdf("Gamma", new double[] { 2, 3 }, 6), 1e-10);
		// Beta(2, 3) on [0, 1] at 0.5 equals the chance of at least two successes in four trials
		// at 0.5, (6 + 4 + 1) / 16.
		assertEquals(0.6875, ForwardSampler.familyCdf("Beta", new double[] { 2, 3, 0, 1 }, 0.5), 1e-10);
		// Poisson(2) at 3 is log(2³ e^-2 / 3!).
		assertEquals(3 * Math.log(2) - 2 - Math.log(6), fs.logpdf("Poisson", new double[] { 2 }, 3), 1e-12);
		// a truncation window renormalises: N(0, 1) on [0, inf) has F(1) = 2 (Phi(1) - 1/2)
		assertEquals(2 * (0.841344746 - 0.5), ForwardSampler.familyCdf("Normal[T]", new double[] { 0, 1, 0, 1e300 }, 1), 1e-8);
		// An exponential with rate log 2 has median log 2 / log 2 = 1.
		assertEquals(1.0, ObservedTreeSolve.componentQuantile("Exponential", new double[] { Math.log(2) }, 0.5), 1e-9);
		// Gamma with shape 2 and scale 3 has mean 6 and variance 18, which 200000 draws from a
		// seeded Random must match within 0.05 and 0.3.
		double[] mv = ForwardSampler.familyMoments("Gamma", new double[] { 2, 3 });
		double s = 0, s2 = 0;
		Random rng = new Random(3);
		for (int i = 0; i < 200000; i++) {
			double v = fs.draw("Gamma", new double[] { 2, 3 }, rng);
			s += v / 200000;
			s2 += v * v / 200000;
		}
		assertEquals(mv[0], s, 0.05);
		// The variance comes from the raw moments, E[v²] - E[v]².
		assertEquals(mv[1], s2 - s * s, 0.3);
	}

	@Test
	void aDiscreteQuantileIsTheSmallestCountReachingTheLevel() {
		// Poisson(2): F(1) = 0.406 and F(2) = 0.677, so the median is 2
		assertEquals(2.0, ObservedTreeSolve.componentQuantile("Poisson", new double[] { 2 }, 0.5), 0.0);
	}

	@Test
	void aRegisteredLawLetsItsTableBeCollected() throws Exception {
		// The CDF clamps x to [0, 1], the uniform law, whose mean and variance are 0.5 and 1/12.
		ExactTransforms.Law uniform = new ExactTransforms.Law(x -> x <= 0 ? 0 : x >= 1 ? 1 : x, 0, 1, 0.5, 1 / 12.0, false, false);
		// The table is reachable only through a weak reference, so the test passes only if nothing
		// kept by monotoneLaw holds it strongly.
		java.lang.ref.WeakReference<double[][]> table = new java.lang.ref.WeakReference<>(GateAlgebra.monotoneLaw(uniform, x -> 2 * x + 1));
		assertTrue(table.get() != null);
		// Runs up to 50 collections 20 ms apart, stopping as soon as the reference clears.
		for (int i = 0; i < 50 && table.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertTrue(table.get() == null);
	}
}

package uk.co.weltevik.minerva.analysis.convolution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.AnalysisModels;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;

/** The compound sum S = X1 + ... + XN, as the compound sum analysis runs it on a model. */
class CompoundSumTest {

	@BeforeAll
	static void testProduct(@TempDir Path dir) throws Exception {
		AnalysisModels.init(dir);
	}

	/** {mass, mean, variance} of an interval distribution, uniform within each finite interval. */
	static double[] moments(DataSet ds) {
		double p = 0, m1 = 0, m2 = 0;
		for (Object o : ds.getDataPoints()) {
			IntervalDataPoint d = (IntervalDataPoint) o;
			double lo = d.getIntervalLowerBound(), hi = d.getIntervalUpperBound(), v = d.getValue();
			if (v == 0) continue;
			p += v;
			m1 += v * (lo + hi) / 2;
			m2 += v * (lo * lo + lo * hi + hi * hi) / 3;
		}
		return new double[] { p, m1 / p, m2 / p - (m1 / p) * (m1 / p) };
	}

	/** N ~ Poisson(2), X ~ Uniform(0, 10): E[S] = E[N]E[X] = 10, Var[S] = E[N]Var[X] + Var[N]E[X]^2 = 66.67. */
	@Test
	void theCompoundSumOfAPoissonFrequencyHasTheClosedFormMeanAndVariance() throws Exception {
		Model m = Model.createEmptyModel();
		ExtendedBN ebn = m.getExtendedBNAtIndex(0);
		IntegerIntervalEN n = ebn.addIntegerIntervalNode("N", "N");
		n.setSimulationNode(true);
		n.setExpression(ExpressionParser.parseFunctionFromString("Poisson(2)", null, false));
		ContinuousIntervalEN x = ebn.addContinuousIntervalNode("X", "X");
		x.setSimulationNode(true);
		x.setExpression(ExpressionParser.parseFunctionFromString("Uniform(0, 10)", null, false));
		m.addScenario("Scenario 1");

		CompoundSumRunner.Result r = CompoundSumRunner.compute(m, ebn, "N", "X", "Scenario 1", null);

		double[] s = moments(r.compound);
		assertEquals(1.0, s[0], 1e-6);
		assertEquals(10.0, s[1], 0.3);
		assertEquals(2 * 25 / 3.0 + 2 * 25, s[2], 3.5);
		assertEquals(10.0, moments(r.columns.get(2))[1], 0.1); // the column of N = 2 is X1 + X2
		assertEquals(2, ebn.getExtendedNodes().size()); // the run worked on a copy
	}

	/** X is 1, 2 or 4 (narrow intervals) with P 0.5, 0.3, 0.2; X1 + X2 takes 2, 3, 4, 5, 6, 8. */
	@Test
	void theTwoFoldConvolutionGivesTheProbabilitiesOfTheSums() throws Exception {
		DataSet x = new DataSet();
		double[] at = { 1, 2, 4 }, p = { 0.5, 0.3, 0.2 };
		for (int i = 0; i < 3; i++) x.addIntervalDataPoint(at[i] - 0.1, at[i] + 0.1);
		for (int i = 0; i < 3; i++) ((DataPoint) x.getDataPoints().get(i)).setValue(p[i]);

		DataSet sum = CompoundSumRunner.fromSeverityDistribution(x, 2);

		double[] k = { 2, 3, 4, 5, 6, 8 }, expected = { 0.25, 0.30, 0.09, 0.20, 0.12, 0.04 };
		List points = sum.getDataPoints();
		for (int j = 0; j < k.length; j++) {
			double mass = 0;
			for (Object o : points) {
				IntervalDataPoint d = (IntervalDataPoint) o;
				double mid = (d.getIntervalLowerBound() + d.getIntervalUpperBound()) / 2;
				if (Math.abs(mid - k[j]) < 0.5) mass += d.getValue();
			}
			assertEquals(expected[j], mass, 1e-3, "P(X1 + X2 = " + k[j] + ")");
		}
		double[] three = moments(CompoundSumRunner.fromSeverityDistribution(x, 3));
		double[] one = moments(x);
		assertEquals(3 * one[1], three[1], 0.02);
		assertEquals(3 * one[2], three[2], 0.1);
	}

	/** Every column a point mass at 5: the grid has one breakpoint, and the masses still land in a bin. */
	@Test
	void pointMassesAtOneSeverityKeepTheirMass() {
		DataSet[] cols = new DataSet[2];
		for (int c = 0; c < 2; c++) {
			cols[c] = new DataSet();
			cols[c].addIntervalDataPoint(5, 5);
			((DataPoint) cols[c].getDataPoints().get(0)).setValue(1.0);
		}
		double[][] mass = ColumnSet.build(new int[] { 1, 2 }, cols).rebin(new double[] { 0, 10 });
		assertEquals(1.0, mass[0][0], 0.0);
		assertEquals(1.0, mass[1][0], 0.0);
	}
}

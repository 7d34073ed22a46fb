/*
 * Exercises the static statistics and range utilities of MathsHelper under JUnit 3. setUp builds a
 * four-point discrete distribution: probabilities pXs, point values xVals at the midpoints of the
 * unit intervals in xIntervals, and a weights array. Each test reads these fields or overwrites
 * xVals and weights before calling one helper. Most tests wrap the call in try/catch so that any
 * exception prints its trace and fails the test. The wrong-length tests instead pass only when
 * MinervaIndexException is thrown.
 */
package unittests.uk.co.weltevik.minerva.util.helpers;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.Range;

public class TestMathsHelper  extends TestCase {

	/**
	 * Probabilities of the four outcomes; they sum to 1.0, which the mean, variance and percentile
	 * expectations rely on.
	 */
	double[] pXs;
	/**
	 * Outcome values, each the midpoint of the matching interval in xIntervals.
	 */
	double[] xVals;
	double[] weights;
	/**
	 * Contiguous unit intervals covering 0 to 4, one for each probability in pXs.
	 */
	Range[] xIntervals;

	public TestMathsHelper(String aName) {
		super(aName);
	}
	@Override
	protected void setUp() {
		pXs = new double[] { 0.1, 0.3, 0.4, 0.2 };
		xVals = new double[] { 0.5, 1.5, 2.5, 3.5 };
		weights = new double[]{1.0, 2.0, 3.0, 4.0};
		// If Range construction throws, the trace is printed and xIntervals stays unset, so the
		// percentile tests fail rather than setUp.
		try {
			xIntervals = new Range[] { new Range(0, 1.0), new Range(1.0, 2.0), new Range(2.0, 3.0), new Range(3.0, 4.0) };
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void tearDown() {
		// Only pXs and xIntervals are cleared; xVals and weights are reassigned by the next setUp
		// anyway.
		pXs = null;
		xIntervals = null;
	}
	
	/**
	 * Expected results fit mapping the sub-range onto the whole range as (value - min) / (max -
	 * min): (10 - 0) / 50 = 0.2 and (-40 + 50) / 100 = 0.1.
	 */
	public void testNormaliseRange() {
		try {
			double[] range = MathsHelper.normaliseRange(0, 50, 0, 10);
			assertEquals(0, range[0], 0.0000001);
			assertEquals(0.2, range[1], 0.0000001);
			range = MathsHelper.normaliseRange(10, 100, 10, 100);
			assertEquals(0, range[0], 0.0000001);
			assertEquals(1, range[1], 0.0000001);
			range = MathsHelper.normaliseRange(-50, 50, -50, -40);
			assertEquals(0, range[0], 0.0000001);
			assertEquals(0.1, range[1], 0.0000001);
			range = MathsHelper.normaliseRange(-50, 50, -50, -40);
			assertEquals(0, range[0], 0.0000001);
			assertEquals(0.1, range[1], 0.0000001);
			// Raw (5 - 10) / 10 would be -0.5, but the lower end is expected as 0, so a sub-range
			// starting below the whole range is pinned to its start; (15 - 10) / 10 gives the 0.5
			// upper end.
			range = MathsHelper.normaliseRange(10, 20, 5, 15);
			assertEquals(0, range[0], 0.0000001);
			assertEquals(0.5, range[1], 0.0000001);

		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}


	/**
	 * Five ranges give five values spaced evenly from 0 to 1, a step of 1 / (5 - 1) = 0.25.
	 */
	public void testCreateMappedRealValues() {
		try {
			Range[] ranges = new Range[] { new Range(0.0, 0.2), new Range(0.2, 0.4), new Range(0.4, 0.6), new Range(0.6, 0.8), new Range(0.8, 1.0) };
			double[] reals = MathsHelper.createMappedRealValues(ranges);
			assertEquals(0.0, reals[0], 0.0000001);
			assertEquals(0.25, reals[1], 0.0000001);
			assertEquals(0.5, reals[2], 0.0000001);		
			assertEquals(0.75, reals[3], 0.0000001);		
			assertEquals(1.0, reals[4], 0.0000001);

		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}

	
	/**
	 * Tolerance 0.0 requires the exact array element back, since min and max only pick a value.
	 */
	public void testMinAndMax() {
		assertEquals(0.1, MathsHelper.min(pXs), 0.0);
		assertEquals(3.5, MathsHelper.max(xVals), 0.0);
	}

	/**
	 * Row 0 of the matrix holds weights and row 1 the values: (3*2 + 2*3) / 5 = 2.4, then (3*1 +
	 * 2*5) / 5 = 2.6.
	 */
	public void testWeightedAverage() {
		try {
			xVals = new double[] { 2.0, 3.0 };
			weights = new double[]{3.0, 2.0};
			double[][] matrix = {weights, xVals};
			assertEquals(2.4, MathsHelper.weightedMean(matrix), 0.0);
			xVals = new double[] { 1.0, 5.0 };
			matrix = new double[][]{weights, xVals};
			assertEquals(2.6, MathsHelper.weightedMean(matrix), 0.0);

		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}
	
	/**
	 * Expected values match (4 * min + 1 * max) / 5 of the array: (8 + 3) / 5 = 2.2 and (4 + 5) /
	 * 5 = 1.8.
	 */
	public void testMixMinMax() {
		try {
			xVals = new double[] { 2.0, 3.0 };
			assertEquals(2.2, MathsHelper.mixMinMax(4.0, 1.0, xVals), 0.0);
			xVals = new double[] { 1.0, 5.0 };
			assertEquals(1.8, MathsHelper.mixMinMax(4.0, 1.0, xVals), 0.0);
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}
	
	/**
	 * With weights {5, 1} the expectations equal (5*2 + 1*3) / 6 = 13/6, written as 26/12, and
	 * (5*1 + 1*5) / 6 = 10/6.
	 */
	public void testWeightedMin() {
		try {
			xVals = new double[] { 2.0, 3.0 };
			weights = new double[]{5.0, 1.0};
			double[][] matrix = {weights, xVals};
			assertEquals(26.0/12.0, MathsHelper.weightedMin(matrix), 0.0);
			xVals = new double[] { 1.0, 5.0 };
			matrix = new double[][]{weights, xVals};
			assertEquals(10.0/6.0, MathsHelper.weightedMin(matrix), 0.0);
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}
	
	/**
	 * The expected 2.5 and 3.0 are the midpoints of {2, 3} and {1, 5}.
	 */
	public void testWeightedMax() {
		try {
			xVals = new double[] { 2.0, 3.0 };
			weights = new double[]{5.0, 1.0};
			double[][] matrix = {weights, xVals};
			assertEquals(2.5, MathsHelper.weightedMax(matrix), 0.0);
			xVals = new double[] { 1.0, 5.0 };
			matrix = new double[][]{weights, xVals};
			assertEquals(3.0, MathsHelper.weightedMax(matrix), 0.0);
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}
	
	/**
	 * Every expectation fits mFromN returning 1 when at least m entries equal the target (1.0 or
	 * true unless one is given) and 0 otherwise: four 1.0s satisfy m = 2 and 3 but not 5, three
	 * 0.0s satisfy m = 2, four 1.6s satisfy m = 4, and m = 0 is met by any array.
	 */
	public void testMFromN() {
		try {
			xVals = new double[] { 1.0, 1.0, 1.0, 1.0, 0.0 };
			assertTrue(MathsHelper.mFromN(2, xVals) == 1);
			assertTrue(MathsHelper.mFromN(3, xVals) == 1);
			assertTrue(MathsHelper.mFromN(5, xVals) == 0);
			xVals = new double[] { 0.0, 0.0, 1.0, 1.0, 0.0 };
			assertTrue(MathsHelper.mFromN(2, xVals, 0.0) == 1);
			assertTrue(MathsHelper.mFromN(3, xVals) == 0);
			xVals = new double[] { 1.6, 1.6, 1.7, 1.6, 1.0, 1.0,  1.6 };
			assertTrue(MathsHelper.mFromN(4, xVals, 1.6) == 1);
			assertTrue(MathsHelper.mFromN(10, xVals) == 0);
			xVals = new double[] { 0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0 };
			assertTrue(MathsHelper.mFromN(0, xVals) == 1);			
			boolean[] bVals = new boolean[] { true, true, true, false };
			assertTrue(MathsHelper.mFromN(2, bVals) == 1);
			assertTrue(MathsHelper.mFromN(3, bVals) == 1);
			assertTrue(MathsHelper.mFromN(4, bVals) == 0);	
			assertTrue(MathsHelper.mFromN(1, bVals, false) == 1);	
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}

	/**
	 * 0.1*0.5 + 0.3*1.5 + 0.4*2.5 + 0.2*3.5 = 2.2.
	 */
	public void testSimpleMean() {
		try {
			assertEquals(220.0/100.0, MathsHelper.mean(pXs, xVals), 0.0);
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}

	/**
	 * Four probabilities against three values; only MinervaIndexException passes, and the empty
	 * catch block is the success path.
	 */
	public void testMeanWrongNumberOfValues() {
		try {
			xVals = new double[] { 0.5, 1.5, 2.5};
			MathsHelper.mean(pXs, xVals);
			fail("Should have thrown MinervaIndexException");
		} catch (MinervaIndexException mie) {
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}


	/**
	 * E[x^2] = 0.025 + 0.675 + 2.5 + 2.45 = 5.65, minus the squared mean 4.84, gives 0.81.
	 */
	public void testSimpleVariance() {
		try {
			assertEquals(81.0/100.0, MathsHelper.variance(pXs, xVals), 0.0);
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}

	}

	public void testVarianceWrongNumberOfValues() {
		try {
			xVals = new double[] { 0.5, 1.5, 2.5};
			MathsHelper.variance(pXs, xVals);
			fail("Should have thrown MinervaIndexException");
		} catch (MinervaIndexException mie) {
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}


	/**
	 * The square root of the 0.81 variance.
	 */
	public void testSimpleStandardDeviation() {
		try {
			assertEquals(9.0/10.0, MathsHelper.standardDeviation(pXs, xVals), 0.0);
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}

	}

	public void testStandardDeviationWrongNumberOfValues() {
		try {
			xVals = new double[] { 0.5, 1.5, 2.5};
			MathsHelper.standardDeviation(pXs, xVals);
			fail("Should have thrown MinervaIndexException");
		} catch (MinervaIndexException mie) {
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}

	/**
	 * Linear interpolation: 2.0 + (0.5 - 0.4) / (0.7 - 0.4) * (3.0 - 2.0) = 2.333...
	 */
	public void testInterpolation() {
		try {
			double interpolation = MathsHelper.interpolate(0.4,0.7, 2.0, 3.0, 0.5);
			assertEquals(2.33333333, interpolation, 0.000001);
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}
	
	/**
	 * Cumulative probability is 0.1 at 1.0 and 0.4 at 2.0, so 25% lies in the second interval: 1.0
	 * + (0.25 - 0.1) / 0.3 = 1.5.
	 */
	public void testSimplePercentile() {
		try {
			double percentile = MathsHelper.percentile(25.0,pXs,xIntervals);
			assertEquals(1.5, percentile, 0.1);
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}

	}

	/**
	 * 40% is exactly the cumulative probability at the end of the second interval, so the bound
	 * 2.0 is expected with no tolerance.
	 */
	public void testExactPercentile() {
		try {
			double percentile = MathsHelper.percentile(40.0, pXs, xIntervals);
			assertEquals(2.0, percentile, 0.0);
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}

	}

	/**
	 * 0% maps to the lower bound of the first interval.
	 */
	public void testZerothPercentile() {
		try {
			double percentile = MathsHelper.percentile(0.0,pXs,xIntervals);
			assertEquals(0.0, percentile, 0.0);
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}


	/**
	 * 100% maps to the upper bound of the last interval.
	 */
	public void testHundredthPercentile() {
		try {
			double percentile = MathsHelper.percentile(100.0,pXs,xIntervals);
			assertEquals(4.0, percentile, 0.0);
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}

	}	
	
	/**
	 * A difference within the tolerance counts as equal, including zero difference at tolerance
	 * 0.0; 1.3 and 1.0 differ by 0.3, which exceeds 0.1.
	 */
	public void testEq() {
		try {
			assertTrue(MathsHelper.eq(1.1, 1.1, 0.0));
			assertTrue(MathsHelper.eq(1.05, 1.06, 0.1));
			assertTrue(!MathsHelper.eq(1.3, 1.0, 0.1));
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
		
	}

	/**
	 * Five equal slices of width 0.2, each lower bound equal to the previous upper bound;
	 * tolerance 0.0 demands the bounds match these double literals exactly.
	 */
	public void testDivideZeroToOneIntoRanges() {
		try {
			Range[] ranges = MathsHelper.divideZeroToOneIntoRanges(5);
			assertEquals(0.0, ranges[0].getLowerBound(), 0.0);
			assertEquals(0.2, ranges[0].getUpperBound(), 0.0);
			assertEquals(0.2, ranges[1].getLowerBound(), 0.0);
			assertEquals(0.4, ranges[1].getUpperBound(), 0.0);
			assertEquals(0.4, ranges[2].getLowerBound(), 0.0);
			assertEquals(0.6, ranges[2].getUpperBound(), 0.0);
			assertEquals(0.6, ranges[3].getLowerBound(), 0.0);
			assertEquals(0.8, ranges[3].getUpperBound(), 0.0);
			assertEquals(0.8, ranges[4].getLowerBound(), 0.0);
			assertEquals(1.0, ranges[4].getUpperBound(), 0.0);
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}
	
	 /**
	  * Builds a suite from the public test methods so a runner can run this class directly.
	  */
	 public static Test suite() {
	     return new TestSuite(TestMathsHelper.class);
	 }

	
}

package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.Progressable;

public class NPTGenerator implements Progressable
	{
	ExtendedNode functionNode;
	List parentStateConfigurations = new ArrayList();
	private ExtendedBN ebn = null;
	/**
	 * Full state creation happens only when this counter is 0.
	 */
	private int IterationCounter = -1;
	private Model model;
	private double[] minValueForArithmeticFunctionIndex = null;
	private double[] maxValueForArithmeticFunctionIndex = null;

	private void createSmallLogStates(final ContinuousEN node, final double LowerBound, final double UpperBound)
		{
		final boolean backPropagatedEvidence = node.backPropagatedEvidence; // if we have back propagated evidence to a
																	// continuous node we need more refined
																	// states
		try
			{
			if (IterationCounter == 0 && backPropagatedEvidence)
				{ // create log node states appropriate for the values
				// The unit range on a node bounded by 0 and at most 10 gets small log states,
				// otherwise log states span the given range.
				if (LowerBound == 0.0 && UpperBound == 1.0 && node.getFirstBound() == 0.0 && node.getLastBound() <= 10.0)
					{
					node.createSmallLogStates(true);
					} else
					{
					node.createLogStates(LowerBound, UpperBound, true);
					}
				}
			} catch (final Exception e)
			{
			// we are not worried here
			}
		}

	private int getNumberOfSubIntervals(final ContinuousEN node)
		{
		final boolean backPropagatedEvidence = node.backPropagatedEvidence; // if we have back propagated evidence to a
																	// continuous node we need more refined
																	// states
		int initialSubIntervals = 5;
		double nodeEntropyTarget = node.getEntropyConvergenceThreshold();
		// A threshold of -1.0 means the node has none of its own, so the model tolerance is used,
		// or 0.001 when there is no model.
		if (node.getEntropyConvergenceThreshold() == -1.0)
			{
			try
				{
				nodeEntropyTarget = model.getSimulationEntropyConvergenceTolerance();
				} catch (final NullPointerException e)
				{
				nodeEntropyTarget = 0.001;
				}
			}
		if (!backPropagatedEvidence && !((ContinuousEN) functionNode).getdecelerate())
			{
			if (nodeEntropyTarget <= 0.00001)
				{
				initialSubIntervals = 30;
				} else if (nodeEntropyTarget <= 0.0001)
				{
				initialSubIntervals = 20;
				} else if (nodeEntropyTarget <= 0.001)
				{
				initialSubIntervals = 10;
				}
			if (node instanceof IntegerIntervalEN)
				{
				initialSubIntervals = 30;
				}
			// reduce the number of sub-intervals when the node has many partitioned functions
			final List extendedNodeFunctions = this.functionNode.getCurrentPartitionedModelNodeFunctions();
			if (extendedNodeFunctions.size() > 20)
				{
				// Integer division, for example 10 sub-intervals with 25 functions gives 1, which
				// is then raised to 3, and 30 with 12 functions gives 6.
				initialSubIntervals = Math.abs(initialSubIntervals / 10);
			} else if (extendedNodeFunctions.size() > 10)
				{
				initialSubIntervals = Math.abs(initialSubIntervals / 5);
			} else if (extendedNodeFunctions.size() > 5)
				{
				initialSubIntervals = Math.abs(initialSubIntervals / 2);
				}
			if (initialSubIntervals < 3)
				{
				initialSubIntervals = 3;
				}
			} else
			{
			// With back-propagated evidence or deceleration only a single interval is used.
			initialSubIntervals = 1;
			}
		return initialSubIntervals;
		}

	private void generateSubRegionsForDistributionFunctions(final ContinuousEN node, final double lower,
																		final double upper, final double Expectation)
		{
		if (node.backPropagatedEvidence) return;
		final List values = new ArrayList();
		final int initialSubIntervals = getNumberOfSubIntervals(node);
		double value = lower;
		// For example lower 0, upper 10 and 5 sub-intervals give an increment of 2, adding the
		// interior points 2, 4, 6 and 8.
		double increment = (upper - lower) / initialSubIntervals;
		// Integer nodes step by at least 1 so each rounded value moves forward and the loop ends.
		if (increment < 1.0 && node instanceof IntegerIntervalEN)
			{
			increment = 1;
			}
		values.add(Expectation);
		values.add(lower);
		values.add(upper);
		while (value < upper)
			{
			value += increment;
			if (node instanceof IntegerIntervalEN)
				{
				value = Math.round(value);
				}
			// The last step can overshoot upper, and the bounds are already in the list, so only
			// interior points are kept.
			if (value < upper && value > lower)
				{
				values.add(value);
				}
			}
		final double[] doubleValues = new double[values.size()];
		final double[] maxMinValues = new double[2];
		double max = Double.NEGATIVE_INFINITY;
		double min = Double.POSITIVE_INFINITY;
		for (int l = 0; l < values.size(); l++)
			{
			doubleValues[l] = (Double) values.get(l);
			if (doubleValues[l] > max)
				{
				max = doubleValues[l];
				}
			if (doubleValues[l] < min)
				{
				min = doubleValues[l];
				}
			}
		// On the first iteration every point becomes a state boundary, later iterations add only
		// the extremes, and deceleration adds none.
		if (IterationCounter == 0 && !((ContinuousEN) functionNode).getdecelerate())
			{
			try
				{
				node.insertStatesForValues(doubleValues, false, true, true);
				} catch (final Exception e)
				{
				// ignored
				}
			} else if (!((ContinuousEN) functionNode).getdecelerate())
			{
			maxMinValues[0] = min;
			maxMinValues[1] = max;
			try
				{
				node.insertStatesForValues(maxMinValues, false, true, true);
				} catch (final Exception e)
				{
				// ignored
				}
			}
		if (lower < 1.0 && upper > 100.0)
			{
			createSmallLogStates(node, lower, upper);
			}
		try
			{
			node.createLogStates(lower, upper, true);
			} catch (final Exception e)
			{
			// ignored
			}
		}

	private void addBoundsforBoundedfunction(final ContinuousEN node, final double LowerBound,
																		final double UpperBound, final Function f, final double minExpectation,
																		final double maxExpectation)
		{
		try
			{
			final boolean boundedFunction = f.isCurrentFunctionBounded();
			if (IterationCounter == 0)
				{
				// create states at the bounds if the function is bounded
				if (boundedFunction && !((ContinuousEN) functionNode).getdecelerate())
					{
					// A bounded [0, 1] range on a non-integer node gets small log states before
					// the bound states are inserted.
					if (LowerBound == 0.0 && UpperBound == 1.0 && !(node instanceof IntegerIntervalEN))
						{
						node.createSmallLogStates(true);
						final double[] values3 = { LowerBound, UpperBound };
						node.insertStatesForValues(values3, false, true, true);
						} else
						{
						final double[] values3 = { LowerBound, UpperBound };
						node.insertStatesForValues(values3, false, true, true);
						}
					} else if (f.getDisplayName().equals("Arithmetic") && !Double.isNaN(minExpectation)
								&& !Double.isNaN(maxExpectation) && !Double.isInfinite(minExpectation)
								&& !Double.isInfinite(maxExpectation)
								&& minExpectation != Double.NEGATIVE_INFINITY
								&& maxExpectation != Double.POSITIVE_INFINITY)
					{
					final double[] values3 = { minExpectation, maxExpectation };
					node.insertStatesForValues(values3, false, true, true);
					}
				}
			} catch (final Exception e)
			{
			// ignored
			}
		}

	private void generateSubRegionsForArithmeticFunctions(final ContinuousEN node, final List expectations)
		{
		final List values = new ArrayList();
		Boolean discreteRealNodeAsParent = false;
		try
			{
			// need to check if the functionNode has a DiscreteRealEN as parent node
			@SuppressWarnings("unchecked")
			final List<ExtendedNode> pnodes = (List<ExtendedNode>) ebn.getParentNodes(functionNode);
			// The scan starts at index 1, so the parent at index 0 is never tested for being a
			// DiscreteRealEN.
			for (int k = 1; k < pnodes.size(); k++)
				{
				final ExtendedNode pnode = pnodes.get(k);
				if (pnode instanceof DiscreteRealEN)
					{
					discreteRealNodeAsParent = true;
					break;
					}
				}
			} catch (final Exception e)
			{
			// we are not worried here
			}
		if (discreteRealNodeAsParent)
			{
			// Configuration 0 is skipped here, so its minimum and maximum are not added.
			for (int k = 1; k < parentStateConfigurations.size(); k++)
				{
				values.add(this.minValueForArithmeticFunctionIndex[k]);
				values.add(this.maxValueForArithmeticFunctionIndex[k]);
				}
			} else
			{
			// use the neighbouring expectation where the first or last one is infinite
			double expectation = 0;
			try
				{
				expectation = MathsHelper.scaleInfinities(((Double) expectations.get(0)).doubleValue());
				} catch (final Exception e)
				{
				/* Ignore */
				}
			// When the first expectation scales to plus or minus Double.MAX_VALUE, its neighbour
			// is used instead, so the list must then hold at least two entries. If scaling throws,
			// expectation stays 0 and the first entry is used.
			if (expectation == Double.MAX_VALUE || expectation == -Double.MAX_VALUE)
				{
				values.add(expectations.get(1));
				} else
				{
				values.add(expectations.get(0));
				}
			try
				{
				expectation = MathsHelper
							.scaleInfinities(((Double) expectations.get(expectations.size() - 1)).doubleValue());
				} catch (final Exception e)
				{
				/* Ignore */
				}
			if (expectation == Double.MAX_VALUE || expectation == -Double.MAX_VALUE)
				{
				values.add(expectations.get(expectations.size() - 2));
				} else
				{
				values.add(expectations.get(expectations.size() - 1));
				}
			if (!node.backPropagatedEvidence)
				{ // add the smallest and largest of the per-configuration minimum and maximum values
				double[] newList = Arrays.copyOf(this.minValueForArithmeticFunctionIndex,
															minValueForArithmeticFunctionIndex.length);
				Arrays.sort(newList);
				values.add(newList[0]);
				// After sorting, this index is the largest entry only when the array length equals
				// the number of parent state configurations.
				values.add(newList[parentStateConfigurations.size() - 1]);
				newList = Arrays.copyOf(this.maxValueForArithmeticFunctionIndex, maxValueForArithmeticFunctionIndex.length);
				Arrays.sort(newList);
				values.add(newList[0]);
				values.add(newList[parentStateConfigurations.size() - 1]);
				}
			}
		final double[] doubleValues = new double[values.size()];
		final double[] maxMinValues = new double[2];
		double max = Double.NEGATIVE_INFINITY;
		double min = Double.POSITIVE_INFINITY;
		for (int l = 0; l < values.size(); l++)
			{
			doubleValues[l] = (Double) values.get(l);
			if (doubleValues[l] > max)
				{
				max = doubleValues[l];
				}
			if (doubleValues[l] < min)
				{
				min = doubleValues[l];
				}
			}
		// Same rule as for distribution functions: all points on the first iteration, only min and
		// max afterwards.
		if (this.IterationCounter == 0 && !((ContinuousEN) this.functionNode).getdecelerate())
			{
			try
				{
				node.insertStatesForValues(doubleValues, false, true, true);
				} catch (final Exception e)
				{
				// ignored
				}
			} else if (!((ContinuousEN) this.functionNode).getdecelerate())
			{
			maxMinValues[0] = min;
			maxMinValues[1] = max;
			try
				{
				node.insertStatesForValues(maxMinValues, false, true, true);
				} catch (final Exception e)
				{
				// ignored
				}
			}
		if (min < 1.0 && max > 100.0)
			{ /* create small log node states */
			createSmallLogStates(node, min, max);
			}
		try
			{ /* create log node states */
			node.createLogStates(min, max, true);
			} catch (final Exception e)
			{
			// ignored
			}
		// If no values were collected, min stays positive infinity and max negative infinity, and
		// those are the bounds stored.
		node.lowerBoundFromExpression = min;
		node.upperBoundFromExpression = max;
		}

}

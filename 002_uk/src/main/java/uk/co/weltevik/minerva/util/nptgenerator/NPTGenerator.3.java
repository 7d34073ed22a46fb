package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Progressable;

public class NPTGenerator implements Progressable
{
	ExtendedNode functionNode;
	List parentNodes;
	int noOfParentsStateCombinations;

	double[][] npt = null;

	List parentStateConfigurations = new ArrayList();

	public int comparativeSampleValue;

	private ExtendedBN ebn = null;

	private Model model;

	private List parentCombinationStatisticsList = new ArrayList();

	Function[] functions;

	/**
	 * Starts at -1, so until it is set to 0, sampling uses the counts of the non-zero branches.
	 */
	private int IterationCounter = -1;

	private void uniformFillIn1() {
		int nodeStates = npt.length;
		int parentStates = npt[0].length;

		// Normalised first so that densities come from probabilities.
		MathsHelper.normaliseMatrix(npt);

		double[][] densityTable = new double[nodeStates][parentStates];

		List functionParams = new ArrayList();
		Function tempFunction = functions[0];
		String[] expressions = tempFunction.expressions;
		// Filled only in function modes 1 and 2. Otherwise every entry stays null, and null is
		// never an Arithmetic, so every row is flattened.
		Function[] functions2 = new Function[noOfParentsStateCombinations];
		for (int mm = 0; mm < expressions.length; mm++) {
			functionParams.add(expressions[mm]);
		}

		Function f1 = null;
		try {
			if (functionNode.getFunctionMode() == 1 || functionNode.getFunctionMode() == 2)
			{
				for (int kk = 0; kk < noOfParentsStateCombinations; kk++) {
					int expressionType = functionNode.getFunctionMode();
					switch (expressionType) {
					case 1:
						f1 = Function.createFunction(functionNode.getCurrentNodeFunction().getName(), functionNode,
								parentNodes, functionParams);
						functions2[kk] = f1;
					case 2:
						List extendedNodeFunctions = functionNode.getCurrentPartitionedModelNodeFunctions();
						for (int i = 0; i < extendedNodeFunctions.size(); i++) {
							functions2[kk] = functions[i];
						}
						break;
					}
				}

			}
			for (int i = 0; i < nodeStates; i++) {
				for (int j = 0; j < parentStates; j++) {
					try {
						// Columns are matched to the states of functionNode by index, so npt's
						// second dimension must follow the node's state order.
						ExtendedState es = functionNode.getExtendedStateAtIndex(j);
						double lowerBound = MathsHelper.scaleInfinities(es.getRange()).getLowerBound();
						double upperBound = MathsHelper.scaleInfinities(es.getRange()).getUpperBound();
						double range = upperBound - lowerBound;

						if (functionNode instanceof IntegerIntervalEN) {
							// Integer intervals count both ends, so a state from 3 to 5 holds 5 -
							// 3 + 1 = 3 values.
							range = range + 1;
						}
						// Zero-width states get density 1 rather than a division by zero.
						if (range > 0) {
							densityTable[i][j] = npt[i][j] / range;
						} else {
							densityTable[i][j] = 1;
						}
					} catch (Exception e) {
					}
				}

			}

			// Find the modal range of rows in each column and spread its
			// probability evenly over that range

			for (int i = 0; i < nodeStates; i++) {
				if (!(functions2[i] instanceof Arithmetic)) {
					int lowerModalRow = 0;
					int upperModalRow = parentStates - 1;

					// Walks right while density does not fall, skipping zero cells without ending
					// the walk, so lowerModalRow stops at the top of the first rising run; for
					// densities 0.1, 0.3, 0.2 it ends at 1.
					for (int j = 0; j < parentStates; j++) {
						if (j > 0) {
							if (densityTable[i][j] != 0) {
								if (!(densityTable[i][j] >= densityTable[i][j - 1])) {
									break;
								} else {
									lowerModalRow = j;
								}
							}
						}
					}

					// Mirror walk from the right, so upperModalRow stops at the top of the last
					// falling run.
					for (int j = parentStates - 1; j >= 0; j--) {
						if (j < parentStates - 1) {
							if (densityTable[i][j] != 0) {
								if (!(densityTable[i][j] >= densityTable[i][j + 1])) {
									break;
								} else {
									upperModalRow = j;
								}
							}
						}
					}

					// If one end of the modal span is over 100 times denser than the other, the
					// span collapses onto the denser end. A zero upper density makes this ratio
					// infinite, which also collapses it.
					if (densityTable[i][lowerModalRow] / densityTable[i][upperModalRow] > 100) {
						upperModalRow = lowerModalRow;
					}

					if (densityTable[i][lowerModalRow] / densityTable[i][upperModalRow] < 0.01) {
						lowerModalRow = upperModalRow;
					}

					// A single-row mode, or a span covering every state of the node, leaves
					// nothing to spread.
					if (lowerModalRow == upperModalRow
							|| (lowerModalRow == 0 && upperModalRow == functionNode.getExtendedStates().size() - 1)) {
						break;
					}

					double sumModalDensity = 0;
					double averageModalDensity = 0;

					// Recovers the probability mass of the modal rows as density times width.
					// Point states add their density directly.
					for (int j = 0; j < parentStates; j++) {
						if (j >= lowerModalRow && j <= upperModalRow) {
							ExtendedState es = functionNode.getExtendedStateAtIndex(j);
							double lowerBound = MathsHelper.scaleInfinities(es.getRange()).getLowerBound();
							double upperBound = MathsHelper.scaleInfinities(es.getRange()).getUpperBound();
							double range = upperBound - lowerBound;

							if (functionNode instanceof IntegerIntervalEN) {
								range = range + 1;
							}

							if (range > 0) {
								sumModalDensity = densityTable[i][j] * range + sumModalDensity;
							} else {
								sumModalDensity = densityTable[i][j] + sumModalDensity;
							}
						}
					}

					ExtendedState esLower = functionNode.getExtendedStateAtIndex(lowerModalRow);
					double lowerBoundMode = MathsHelper.scaleInfinities(esLower.getRange())
							.getLowerBound();

					ExtendedState esUpper = functionNode.getExtendedStateAtIndex(upperModalRow);
					double upperBoundMode = MathsHelper.scaleInfinities(esUpper.getRange())
							.getUpperBound();

					// Average density is the mass over the whole modal span; for example, 0.6 over
					// a span from 0 to 3 gives 0.2. Integer spans count both endpoints.
					if (functionNode instanceof IntegerIntervalEN) {
						averageModalDensity = sumModalDensity / (upperBoundMode - lowerBoundMode + 1);
					} else {
						// A zero-width span leaves the average at 0, which the check below
						// catches.
						if (upperBoundMode - lowerBoundMode != 0) {
							averageModalDensity = sumModalDensity / (upperBoundMode - lowerBoundMode);
						}
					}

					if (averageModalDensity == 0) {
						break;
					}

					// Set the modal rows to the average modal density
					for (int j = 0; j < parentStates; j++) {
						if (j >= lowerModalRow && j <= upperModalRow) {
							try {
								ExtendedState es = functionNode.getExtendedStateAtIndex(j);
								double lowerBound = MathsHelper.scaleInfinities(es.getRange())
										.getLowerBound();
								double upperBound = MathsHelper.scaleInfinities(es.getRange())
										.getUpperBound();
								double range = upperBound - lowerBound;
								if (functionNode instanceof IntegerIntervalEN) {
									range = range + 1;
								}
								if (range > 0) {
									npt[i][j] = range * averageModalDensity;
								} else {
									npt[i][j] = averageModalDensity;
								}
							} catch (Exception e) {
							}
						}
					}
				}
			}

			// Renormalised because flattening can change the total, for example where point states
			// take the density unscaled.
			MathsHelper.normaliseMatrix(npt);

		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}

	}

	private void getDetectedMaximaAndRoots() {
		if (functionNode.hasObservation) {
			try {
				List parentNodes = ebn.getParentNodes(functionNode);
				// First create ArrayList objects for each parent
				for (int k = 0; k < parentNodes.size(); k++) {
					ExtendedNode parentNode = (ExtendedNode) parentNodes.get(k);
					ContinuousEN cnode = (ContinuousEN) parentNode;
					if (cnode.isDynamicallyDiscretisable()) {
						// Each run starts a fresh maxima list for dynamically discretisable
						// parents. Every parent is cast to ContinuousEN, and the outer catch ends
						// the method quietly on any failure.
						cnode.expectationsMaxima = new ArrayList();
					}
				}

				// Get list of expectations and variances
				ArrayList allExpectations = new ArrayList();
				ArrayList allVariances = new ArrayList();
				ArrayList allDataSets = new ArrayList();
				ArrayList allFunctions = new ArrayList();

				for (int i = 0; i < parentStateConfigurations.size(); i++) {
					List singleParentStateCombo = (List) parentStateConfigurations.get(i);
					Function aFunction = functions[i];
					if (aFunction.requiresSampling()) {
						if (functionNode instanceof ContinuousEN) {
							generateValueCombinationsAndCalculateStatistics(i, singleParentStateCombo, aFunction, false);
							// After each call the list holds expectations at 0, variances at 1 and
							// data sets at 4. Clearing it below makes the next combination's
							// results start at index 0 again.
							List expectations = (List) parentCombinationStatisticsList.get(0);
							List variances = (List) parentCombinationStatisticsList.get(1);
							List dataSetList = (List) parentCombinationStatisticsList.get(4);

							for (int j = 0; j < expectations.size(); j++) {
								double expectation = (Double) expectations.get(j);
								double variance = (Double) variances.get(j);
								DataSet ds = (DataSet) dataSetList.get(j);

								allExpectations.add(expectation);
								allVariances.add(variance);
								allDataSets.add(ds);
								allFunctions.add(aFunction);
							}

							parentCombinationStatisticsList.clear();
						}
					}
				}

				// Detection runs only when expectations differ. With fewer than two expectations
				// the flag stays true and nothing is recorded.
				boolean constantExpectations = true;

				for (int i = 0; i < allExpectations.size() - 1; i++) {
					double expectationi1 = (Double) allExpectations.get(i);
					double expectationi2 = (Double) allExpectations.get(i + 1);

					if (!(expectationi1 == expectationi2)) {
						constantExpectations = false;
						break;
					}
				}
				if (!constantExpectations) {
					// Create minima detected array
					ArrayList minimaMapsExpectations = detectMinimaAndRoots(allExpectations, allVariances, allDataSets,
							allFunctions, "Expectations");

					List minima = (List) minimaMapsExpectations.get(0);
					HashMap hashMapForMinimaDetected = (HashMap) minimaMapsExpectations.get(1);

					for (int l = 0; l < minima.size(); l++) {
						int index = (Integer) minima.get(l);
						HashMap parentRootsMap = (HashMap) hashMapForMinimaDetected.get(index);

						DataSet ds = (DataSet) allDataSets.get(index);
						double expectationTest = (Double) allExpectations.get(index);
						List dataPoints = ds.getDataPoints();

						for (int j = 0; j < dataPoints.size(); j++) {
							DataPoint dp = (DataPoint) dataPoints.get(j);
							String dataPointId = dp.getLabel();
							for (int k = 0; k < parentNodes.size(); k++) {
								ExtendedNode parentNode = (ExtendedNode) parentNodes.get(k);
								ContinuousEN cnode = (ContinuousEN) parentNode;
								// A parent is matched to a data point when its connection id
								// appears in the point's label. The map stores the same list that
								// later additions extend.
								if (dataPointId.contains(parentNode.getConnNodeId())) {
									cnode.expectationsMaxima.add(parentRootsMap.get(cnode));
									ContinuousEN fnode = (ContinuousEN) functionNode;
									cnode.childExpectationsMaximaMap.put(fnode, cnode.expectationsMaxima);
								}

							}

						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Smallest entropy threshold among dynamically discretisable continuous parents. A threshold
	 * of -1 defers to the model's tolerance. Returns positive infinity when no such parent exists.
	 */
	public double getMinNodeEntropyTarget() {
		double minNodeEntropyTarget = Double.POSITIVE_INFINITY;
		double nodeEntropyTarget = 0;
		NumericalEN numericalParent = null;

		try {
			List parents = ebn.getParentNodes(functionNode);
			for (int i = 0; i < parents.size(); i++) {
				ExtendedNode parent = (ExtendedNode) parents.get(i);
				if (parent instanceof NumericalEN) {
					numericalParent = (NumericalEN) parent;
					if (numericalParent instanceof ContinuousEN) {
						ContinuousEN enode = (ContinuousEN) numericalParent;
						if (enode.isDynamicallyDiscretisable()) {
							nodeEntropyTarget = enode.getEntropyConvergenceThreshold();
							if (enode.getEntropyConvergenceThreshold() == -1) {
								nodeEntropyTarget = model.getSimulationEntropyConvergenceTolerance();
							}
							if (nodeEntropyTarget < minNodeEntropyTarget) {
								minNodeEntropyTarget = nodeEntropyTarget;
							}
						}
					}
				}
			}

		} catch (Exception e) {
		}
		return minNodeEntropyTarget;
	}

	/**
	 * Chooses the number of samples to take from a parent state, then takes them.
	 * 
	 * @param aParentNode
	 * @param stateIndex
	 * @return sampleValues
	 */
	private Object tuneSamplingForComparatives(ExtendedNode aParentNode, int stateIndex) {

		Object sampleValues = null;
		// Kept at 4 when no branch matches, for example with no unobserved numerical parents.
		comparativeSampleValue = 4;

		double numberOfNumericalParentsWithoutObservations = (double) getNumericalParentNodeCountWithoutObservationsNodeCount(
				functionNode);
		double minNodeEntropyTarget = getMinNodeEntropyTarget();

		try {
			if (aParentNode instanceof IntegerIntervalEN) {
				double largestIntergIntervalWidth = getSingleNumericalParentWithoutObservationsWidestInterval(
						functionNode);
				// A counter of 0 mostly picks larger sample counts than later values.
				if (IterationCounter == 0) {
					if (numberOfNumericalParentsWithoutObservations == 1) {
						if (largestIntergIntervalWidth > 0) {
							// A single integer parent takes one sample per unit of its widest
							// interval; width 12 gives 12 samples, and any fraction is truncated.
							// A non-positive width falls back to a fixed count.
							comparativeSampleValue = (int) largestIntergIntervalWidth;
						} else {
							comparativeSampleValue = 10000;
						}
					} else if (numberOfNumericalParentsWithoutObservations == 2) {
						comparativeSampleValue = 50;
						// Integer parents get more samples when the entropy target is 0.001 or
						// tighter.
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 100;
						}
					} else if (numberOfNumericalParentsWithoutObservations == 3) {
						comparativeSampleValue = 6;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 10;
						}
					} else if (numberOfNumericalParentsWithoutObservations > 3) {
						comparativeSampleValue = 2;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 4;
						}
					}
				} else {
					if (numberOfNumericalParentsWithoutObservations == 1) {
						if (largestIntergIntervalWidth > 0) {
							comparativeSampleValue = (int) largestIntergIntervalWidth;
						} else {
							comparativeSampleValue = 1000;
						}
					} else if (numberOfNumericalParentsWithoutObservations == 2) {
						comparativeSampleValue = 25;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 50;
						}
					} else if (numberOfNumericalParentsWithoutObservations == 3) {
						comparativeSampleValue = 2;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 4;
						}
					} else if (numberOfNumericalParentsWithoutObservations > 3) {
						comparativeSampleValue = 2;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 2;
						}
					}
				}
			} else {
				if (IterationCounter == 0) {
					if (numberOfNumericalParentsWithoutObservations == 1) {
						comparativeSampleValue = 100;
					} else if (numberOfNumericalParentsWithoutObservations == 2) {
						comparativeSampleValue = 50;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 10;
						}
					} else if (numberOfNumericalParentsWithoutObservations == 3) {
						comparativeSampleValue = 6;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 10;
						}
					} else if (numberOfNumericalParentsWithoutObservations > 3) {
						comparativeSampleValue = 2;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 4;
						}
					}
				} else {
					if (numberOfNumericalParentsWithoutObservations == 1) {
						comparativeSampleValue = 20;
					} else if (numberOfNumericalParentsWithoutObservations == 2) {
						comparativeSampleValue = 10;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 20;
						}
					} else if (numberOfNumericalParentsWithoutObservations == 3) {
						comparativeSampleValue = 2;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 4;
						}
					} else if (numberOfNumericalParentsWithoutObservations > 3) {
						comparativeSampleValue = 2;
						if (minNodeEntropyTarget <= 0.001) {
							comparativeSampleValue = 2;
						}
					}
				}
			}

			// Parents that are not integer-interval nodes are sampled as ContinuousEN.
			if (aParentNode instanceof IntegerIntervalEN) {
				sampleValues = ((IntegerIntervalEN) aParentNode).getSamplesForState(stateIndex, false,
						comparativeSampleValue);

			} else {
				sampleValues = ((ContinuousEN) aParentNode).getSamplesForState(stateIndex, false,
						comparativeSampleValue);

			}
		} catch (Exception e) {

		}
		// Null when sampling threw.
		return sampleValues;
	}

}

package uk.co.weltevik.minerva.util.nptgenerator;

import com.singularsys.jep.JepException;
import com.singularsys.jep.standard.Complex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JOptionPane;
import uk.co.weltevik.minerva.model.DynDiscPropagationRTError;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.ObservationNotFoundException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Range;

public class NPTGenerator implements Progressable {

	/**
	 * Both maps are cleared and rebuilt on every statistics run, and the two parent lists mirror
	 * their key sets.
	 */
	Map discreteValueNodesAndStates = new HashMap();
	Map literalValueNodesAndStates = new HashMap();

	List discreteValueStatesParents = new ArrayList();
	List literalValueStatesParents = new ArrayList();

	/**
	 * Matches an unsigned decimal, optionally with an exponent, that is not preceded by a digit,
	 * minus sign or dot. A number written with a leading minus is never matched, even in part. For
	 * "(3.0, 4.0)" the first match is 3.0.
	 */
	static final Pattern pattern_double_in_complex = Pattern.compile(
			"(?<![\\d\\-\\.])([0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?)");

	ExtendedNode functionNode;
	List parentNodes;

	private ExtendedBN ebn = null;

	/**
	 * Bounds are read from the first and last states only while this equals 0. Otherwise the
	 * lowerBoundFromExpression and upperBoundFromExpression already held on the parent are used.
	 */
	private int IterationCounter = -1;

	private Scenario scenario;

	/**
	 * Sets every data point whose label contains the connNodeId of cnode to the midpoint of
	 * cnode's bounds. The given dataSet is changed in place and returned.
	 */
	private DataSet reconstructDataSet(HashMap parentBoundsMap,
			DataSet dataSet, ContinuousEN cnode) {
		// set the data points of the given parent to the midpoint of its bounds

		DataSet reconstructed = new DataSet();
		for (int k = 0; k < parentNodes.size(); k++) {
			ExtendedNode parentNode = (ExtendedNode) parentNodes.get(k);
			ContinuousEN cpnode = (ContinuousEN) parentNode;
			// Every entry of parentNodes is cast to ContinuousEN, so all parents must be of that
			// type. parentBoundsMap must hold {lower, upper} for cnode.
			if (cpnode == cnode) {
				double[] bounds = (double[]) parentBoundsMap.get(cnode);
				double lowerBound = bounds[0];
				double upperBound = bounds[1];

				List dataPoints = dataSet.getDataPoints();
				for (int l = 0; l < dataPoints.size(); l++) {
					// loop through datapoints
					DataPoint dp = (DataPoint) dataPoints.get(l);
					String dataPointId = dp.getLabel();
					// This is a substring test, so a label that merely contains this id also
					// matches.
					if (dataPointId.contains(parentNode.getConnNodeId())) {
						// Bounds 2 and 6 give 4.
						double midpoint = (lowerBound + upperBound) / 2;
						dp.setValue(midpoint);
					}
				}
			}
		}

		reconstructed = dataSet;
		return reconstructed;
	}

	/**
	 * Rounds non-integer parent data points to whole numbers and records each rounded value in
	 * parentRootsMap. It returns [falseRoot, parentRootsMap].
	 */
	private ArrayList checkFalseRootIntegers(DataSet dataSet, double maxima,
			Function f, HashMap parentRootsMap) {

		boolean falseRoot = false;
		ArrayList mapAndRoot = new ArrayList();

		try {

			for (int k = 0; k < parentNodes.size(); k++) {
				// check for false root in integers
				ExtendedNode parentNode = (ExtendedNode) parentNodes.get(k);

				List dataPoints = dataSet.getDataPoints();
				for (int l = 0; l < dataPoints.size(); l++) {
					// loop through datapoints
					DataPoint dp = (DataPoint) dataPoints.get(l);
					String dataPointId = dp.getLabel();
					if (dataPointId.contains(parentNode.getConnNodeId())) {
						double value1 = dp.getValue();
						double value2 = value1;

						// A value of 2.4 becomes 2.0, while 3.0 is left untouched and not
						// recorded.
						if (value1 % 1 != 0) { // is not whole number
							value2 = MathsHelper.roundDouble(value1, 0);
							dp.setValue(value2);
							parentRootsMap.put(parentNode, value2);
						}

					}
				}

			}

			double function_c = f.calculateMean(dataSet) - maxima;
			// This is an exact comparison, so any nonzero difference after rounding marks a false
			// root.
			if (function_c != 0) {
				falseRoot = true;
			}

			mapAndRoot.add(falseRoot);
			mapAndRoot.add(parentRootsMap);

		} catch (Exception e) {
		}
		// If an exception occurs before the two adds, the list comes back empty.
		return mapAndRoot;

	}

	/**
	 * Returns a map from each ExtendedNodeFunction of the node to a list of statistics lists.
	 * Errors while reading parents are logged, and the method goes on with whatever was collected.
	 */
	private HashMap calculateStatisticsForNode() {
		discreteValueNodesAndStates.clear();
		literalValueNodesAndStates.clear();

		try {
			List parents = ebn.getParentNodes(functionNode);

			for (int i = 0; i < parents.size(); i++) { // loop through the
														// parents

				ExtendedNode parent = (ExtendedNode) parents.get(i);
				NumericalEN numericalParent = null;

				// NumericalEN parents contribute their discrete values and all other parents their
				// state short names. Each parent lands in exactly one of the two maps.
				if (parent instanceof NumericalEN) { // discrete numeric node
					numericalParent = (NumericalEN) parent;

					double[] discreteValues = numericalParent
							.getDisceteValues();
					discreteValueNodesAndStates.put(parent, discreteValues);

				} else { // literal nodes

					String[] literalValues = parent.getExtendedStateShortNames();
					literalValueNodesAndStates.put(parent, literalValues);

				}
			}

			discreteValueStatesParents.clear();
			discreteValueStatesParents.addAll(discreteValueNodesAndStates
					.keySet());
			literalValueStatesParents.clear();
			literalValueStatesParents.addAll(literalValueNodesAndStates
					.keySet());
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}

		// These are declared outside the function loop. A parameter that a later function lacks,
		// or that fails to evaluate, keeps the value from the previous function rather than 0.
		double valueParam1 = 0;
		double valueParam2 = 0;
		double valueParam3 = 0;
		double valueParam4 = 0;

		int expressionType = functionNode.getFunctionMode();
		List functions = new ArrayList();

		// Any mode other than 1 or 2 leaves the function list empty, and an empty map is returned.
		switch (expressionType) {
		case 1:
			ExtendedNodeFunction enf1 = functionNode.getCurrentNodeFunction();
			functions.add(enf1);
			break;

		case 2:
			List extendedNodeFunctions = functionNode
					.getCurrentPartitionedModelNodeFunctions();
			for (int i = 0; i < extendedNodeFunctions.size(); i++) {
				ExtendedNodeFunction enf2 = (ExtendedNodeFunction) extendedNodeFunctions
						.get(i);

				functions.add(enf2);
			}

			break;
		}

		ExpressionParser parser = ExpressionParser.getInstance();

		List parentNames = new ArrayList();
		for (int j = 0; j < parentNodes.size(); j++) {
			String altId = ((ExtendedNode) parentNodes.get(j)).getConnNodeId();
			parentNames.add(altId);
		}

		try {
			// The parser is a shared instance. Parent names are registered here, and the finally
			// block in the evaluation loop removes them again.
			parser.addStringVars(parentNames);
		} catch (JepException ex) {
			Logger.printThrowableIfDebug(ex);
		}

		HashMap functionsAndStatistics = new HashMap();
		for (int i = 0; i < functions.size(); i++) { // loop through functions
			List statistics = new ArrayList();
			ExtendedNodeFunction enf = (ExtendedNodeFunction) functions.get(i);

			List params = enf.getParameters();

			functionNode.getExpressionVariables().getVariables();
			try {
				parser.addVariableVars(functionNode.getExpressionVariables()
						.getVariables());
			} catch (Exception ex) {
				Logger.printThrowableIfDebug(ex);
			}

			String param1 = null;
			String param2 = null;
			String param3 = null;
			String param4 = null;

			if (params.size() >= 1) {
				param1 = (String) params.get(0);
			}
			if (params.size() >= 2) {
				param2 = (String) params.get(1);
			}
			if (params.size() >= 3) {
				param3 = (String) params.get(2);
			}
			if (params.size() == 4) {
				param4 = (String) params.get(3);
			}
			boolean allNonContinuousParents = false;

			// This ends true only when there is at least one parent and none is ContinuousEN or
			// DiscreteRealEN.
			for (int k = 0; k < parentNodes.size(); k++) {
				ExtendedNode parent = (ExtendedNode) parentNodes.get(k);
				if (parent instanceof ContinuousEN
						|| parent instanceof DiscreteRealEN) {
					allNonContinuousParents = false;
					break;
				}
				allNonContinuousParents = true;
			}

			// Parameters are evaluated once as constants, giving a single statistics entry for the
			// function.
			if (parentNodes.size() == 0 || allNonContinuousParents) {

				if (params.size() >= 1) {
					try {
						parser.parse(param1);
						valueParam1 = parser.evaluateD();
						valueParam1 = MathsHelper.removeRoundingError(valueParam1); // removes
																					// rounding
																					// error
					} catch (Exception ex) {
						Logger.printThrowableIfDebug(ex);
					}
				}
				if (params.size() >= 2) {
					try {
						parser.parse(param2);
						valueParam2 = parser.evaluateD();
						valueParam2 = MathsHelper.removeRoundingError(valueParam2); // removes
																					// rounding
																					// error
					} catch (Exception ex) {
						Logger.printThrowableIfDebug(ex);
					}
				}
				if (params.size() >= 3) {
					try {
						parser.parse(param3);
						valueParam3 = parser.evaluateD();
						valueParam3 = MathsHelper.removeRoundingError(valueParam3); // removes
																					// rounding
																					// error
					} catch (Exception ex) {
						Logger.printThrowableIfDebug(ex);
					}
				}
				if (params.size() == 4) {
					try {
						parser.parse(param4);
						valueParam4 = parser.evaluateD();
						valueParam4 = MathsHelper.removeRoundingError(valueParam4); // removes
																					// rounding
																					// error
					} catch (Exception ex) {
						Logger.printThrowableIfDebug(ex);
					}
				}
				List arrayOfstatistics = new ArrayList();
				try {
					valueParam1 = MathsHelper.scaleInfinities(valueParam1);
					valueParam2 = MathsHelper.scaleInfinities(valueParam2);
					valueParam3 = MathsHelper.scaleInfinities(valueParam3);
					valueParam4 = MathsHelper.scaleInfinities(valueParam4);
				} catch (Exception e) {
					e.printStackTrace(Logger.err());
				}

				statistics = calculateStatistics(i, valueParam1, valueParam2,
						valueParam3, valueParam4);

				arrayOfstatistics.add(statistics);

				functionsAndStatistics.put(enf, arrayOfstatistics); // list
																	// kept to
																	// maintain
																	// structure
																	// with
																	// continuous
																	// case
																	// below

			} else {
				// combination of parents for this function
				List parentsInvolved = new ArrayList(); // involves only the
														// discrete or
														// continuous parents
				List parentsWithLiteralsInvolved = new ArrayList();

				// A parent counts as involved only if its connNodeId appears as a whole word in
				// some parameter. Parents keep their parentNodes order, and each is added at most
				// once.
				for (int k = 0; k < parentNodes.size(); k++) { // see which
																// parents are
																// involved in
																// this
																// function.
																// Not all
																// parents may
																// be involved
					ExtendedNode parent = (ExtendedNode) parentNodes.get(k);

					for (int p = 0; p < params.size(); p++) {
						String paramx = null;
						if (p == 0) {
							paramx = param1;
						} else if (p == 1) {
							paramx = param2;
						} else if (p == 2) {
							paramx = param3;
						} else if (p == 3) {
							paramx = param4;
						}
						if (TextHelper.indexOfWholeWord(paramx,
								parent.getConnNodeId()) > -1) {

							// Only NumericalEN parents are in this list, so parentsInvolved never
							// holds a literal parent.
							if (discreteValueStatesParents.contains(parent)) {
								// parent involved in this function. only add
								// once
								if (!parentsInvolved.contains(parent)) {
									parentsInvolved.add(parent);
								}
							}
							if (literalValueStatesParents.contains(parent)) {
								// parent involved in this function. only add
								// once
								if (!parentsWithLiteralsInvolved
										.contains(parent)) {
									parentsWithLiteralsInvolved.add(parent);
								}
							}
						}
					}
				}

				// get the function
				Function f = convertExtendedNodeFunctionToFunction(enf);
				Boolean functionZeroBounded = f.isCurrentFunctionZeroBounded();

				List discreteStateListForInvolvedParents = new ArrayList();

				for (int j = 0; j < parentsInvolved.size(); j++) {
					// loop through parents involved in the function. For
					// continuous parents need to calculate states from bounds
					ExtendedNode parent = (ExtendedNode) parentsInvolved.get(j);
					if (parent instanceof NumericalEN) { // numerical node
						if (parent instanceof ContinuousEN) {
							ContinuousEN cParent = (ContinuousEN) parent;
							// get first iteration
							if (IterationCounter == 0
									&& (cParent.isConnectableInputNode() || !cParent
											.isDynamicallyDiscretisable())) {

								// An infinite end is replaced by the finite end of the same state.
								// A first state (-inf, 0] gives lower 0, and a last state [100,
								// +inf) gives upper 100.
								Range firstStateRange = ((ExtendedState) cParent
										.getExtendedStates().get(0))
										.getRange();
								Range lastStateRange = ((ExtendedState) cParent
										.getExtendedStates().get(
												cParent.getExtendedStates()
														.size() - 1))
										.getRange();
								// don't want infinities as upper/lower bounds:
								if (firstStateRange.getLowerBound() != Double.NEGATIVE_INFINITY) {
									cParent.lowerBoundFromExpression = firstStateRange
											.getLowerBound();
								} else { // lower bound is -infinity
									cParent.lowerBoundFromExpression = firstStateRange
											.getUpperBound();
								}

								if (lastStateRange.getUpperBound() != Double.POSITIVE_INFINITY) {
									cParent.upperBoundFromExpression = lastStateRange
											.getUpperBound();
								} else { // upper bound is +infinity
									cParent.upperBoundFromExpression = lastStateRange
											.getLowerBound();
								}

							}
							// This block applies only to dynamically discretisable parents that
							// are not IntegerIntervalEN, when the node has no back-propagated
							// evidence and its function is not zero bounded.
							if (IterationCounter == 0
									&& cParent.isDynamicallyDiscretisable()
									&& (!(cParent instanceof IntegerIntervalEN))
									&& !functionNode.backPropagatedEvidence
									&& !functionZeroBounded) {

								Range firstStateRange = ((ExtendedState) cParent
										.getExtendedStates().get(0))
										.getRange();
								Range lastStateRange = ((ExtendedState) cParent
										.getExtendedStates().get(
												cParent.getExtendedStates()
														.size() - 1))
										.getRange();
								if (firstStateRange.getLowerBound() != Double.NEGATIVE_INFINITY) {
									cParent.lowerBoundFromExpression = firstStateRange
											.getLowerBound();
								} else { // lower bound is -infinity
									cParent.lowerBoundFromExpression = firstStateRange
											.getUpperBound();
								}

								if (lastStateRange.getUpperBound() != Double.POSITIVE_INFINITY) {
									cParent.upperBoundFromExpression = lastStateRange
											.getUpperBound();
								} else { // upper bound is +infinity
									cParent.upperBoundFromExpression = lastStateRange
											.getLowerBound();
								}

							}

							// An observation pins both bounds to the observed value. If there is
							// no observation or the answer does not parse, the bounds stay as set
							// above.
							if (cParent.hasObservation) {
								// then upper and lower bound both become
								// userEnteredAnswer
								Observation observation = null;
								String userEneteredAnswer = null;
								double userAnswer = -1;
								try {
									observation = scenario.getObservation(
											ebn.getId(), cParent.getId());
									userEneteredAnswer = observation
											.getUserEnteredAnswer();
									userAnswer = Double
											.valueOf(userEneteredAnswer);
									cParent.lowerBoundFromExpression = userAnswer;
									cParent.upperBoundFromExpression = userAnswer;

								} catch (ObservationNotFoundException
										| NullPointerException
										| NumberFormatException e) {
									// ObservationNotFoundException or
									// NullPointerException if observation does
									// not exist - do nothing
									// NumberFormatException happens if
									// userEnteredAnswer is null - do nothing
								}
							}

							// These fields live on the parent, so values set in an earlier call
							// persist here whenever neither block above ran.
							double lower = cParent.lowerBoundFromExpression;
							double upper = cParent.upperBoundFromExpression;

							discreteStateListForInvolvedParents
									.add(generateValuesBetweenParentBounds(
											lower, upper, parent));

						} else {
							if (parent instanceof DiscreteRealEN) {

								// Bounds are the numerical values of the first and last states, in
								// state-list order.
								ExtendedState firstState = (ExtendedState) parent
										.getExtendedStates().get(0);
								ExtendedState lastState = (ExtendedState) parent
										.getExtendedStates().get(
												parent.getExtendedStates()
														.size() - 1);
								double lower = firstState.getNumericalValue();
								double upper = lastState.getNumericalValue();
								discreteStateListForInvolvedParents
										.add(generateValuesBetweenParentBounds(
												lower, upper, parent));
							}
						}

					}
				}

				List literalStateListForInvolvedParents = new ArrayList();
				for (int j = 0; j < parentsWithLiteralsInvolved.size(); j++) {
					// loop through literal parents involved in the function.
					ExtendedNode parent = (ExtendedNode) parentsWithLiteralsInvolved
							.get(j);

					String[] literalValues = (String[]) literalValueNodesAndStates
							.get(parent);
					literalStateListForInvolvedParents.add(literalValues);

				}

				// keep this, needed to know how many rows to allocate in the
				// resultsFromExpression array
				List parentStateCombinations = GenericHelper
						.createCombinationsList(discreteStateListForInvolvedParents);
				List literalParentStateCombinations = GenericHelper
						.createStringsCombinationsList(literalStateListForInvolvedParents);

				boolean ignoreLiteralParents = parentsWithLiteralsInvolved
						.size() == 0;

				// With no literal parents the count is 1, so the loop below still runs once and
				// evaluates the numeric combinations.
				int literalParentStateCombinationCount = ignoreLiteralParents ? 1
						: literalParentStateCombinations.size();

				double[] Param1resultsFromExpression = new double[parentStateCombinations
						.size()];
				double[] Param2resultsFromExpression = new double[parentStateCombinations
						.size()];
				double[] Param3resultsFromExpression = new double[parentStateCombinations
						.size()];
				double[] Param4resultsFromExpression = new double[parentStateCombinations
						.size()];

				for (int p = 0; p < params.size(); p++) { // for each parameter
															// of the function
					String paramx = null;

					if (p == 0) {
						paramx = param1;
					} else if (p == 1) {
						paramx = param2;
					} else if (p == 2) {
						paramx = param3;
					} else if (p == 3) {
						paramx = param4;
					}
					for (int lIndex = 0; lIndex < literalParentStateCombinationCount; lIndex++) {

						if (!ignoreLiteralParents) {
							String[] literalCombinations = (String[]) literalParentStateCombinations
									.get(lIndex);

							for (int lCombIndex = 0; lCombIndex < literalCombinations.length; lCombIndex++) {
								// Entry lCombIndex of a literal combination is taken to belong to
								// the lCombIndex-th entry of parentsWithLiteralsInvolved.
								ExtendedNode parentInvolved = (ExtendedNode) parentsWithLiteralsInvolved
										.get(lCombIndex);

								String altId = parentInvolved.getConnNodeId();
								try {
									parser.addVariable(altId,
											literalCombinations[lCombIndex]);
								} catch (Exception e) {
									// don't worry, literal already defined
								}
							}
						}

						for (int j = 0; j < parentStateCombinations.size(); j++) { // for
																					// each
																					// combination
																					// of
																					// states
																					// of
																					// involved
																					// parents

							double[] singleCombination = (double[]) parentStateCombinations
									.get(j);

							try {
								// The finally block below removes these variables after every
								// evaluation, so they have to be added again for each combination.
								parser.addVariableVars(functionNode
										.getExpressionVariables()
										.getVariables());
							} catch (Exception ex) {
								Logger.printThrowableIfDebug(ex);
							}

							for (int k = 0; k < singleCombination.length; k++) {
								// add the constants - parent values
								ExtendedNode parentInvolved = (ExtendedNode) parentsInvolved
										.get(k);

								String altId = parentInvolved.getConnNodeId();
								try {
									// A failed add is ignored and any existing definition stays.
									// Index k of the combination is taken to be the k-th entry of
									// parentsInvolved, so both must keep the same order.
									parser.addVariable(altId,
											singleCombination[k]);
								} catch (Exception e) {
									// don't worry, already defined
								}
							}
							try {
								// now parse the parameter

								parser.parse(paramx);

								// Stays 0 if a complex result contains no matchable number.
								double value = 0;
								try {
									Object v = parser.evaluate();

									if (v instanceof Complex) {
										// complex numbers are not wanted,
										// take the first number found in
										// its string form
										String v_string = v + ""; // drop it back
																	// to a string

										Matcher matcher = pattern_double_in_complex
												.matcher(v_string);
										if (matcher.find()) {
											String double_str = matcher.group();
											value = Double
													.parseDouble(double_str);
										}
									} else {
										// double
										value = (Double) v;
									}
								} catch (JepException e) {

									String message = "There is a problem with this expression "
											+ paramx
											+ " in node "
											+ functionNode.getName()
													.getShortDescription()
											+ " .\nThis may be caused by a value generated by a parent node, for example such that the expression generates a complex number.";

									JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
									jOptionHandler
											.showMessageDialog(
													Logger.getTopLevelComponent(),
													message,
													"Problem with Expression",
													JOptionPane.ERROR_MESSAGE);
									throw new DynDiscPropagationRTError(
											"Propagation error occured: "
													+ e.getMessage());

								}

								value = MathsHelper.removeRoundingError(value);
								value = MathsHelper.removeRoundingError(value); // remove
																				// rounding
																				// errors
																				// a
																				// second
																				// time

								if (p == 0) {
									// The result slots are indexed by j alone. With several
									// literal combinations, each pass writes into the same slots,
									// so the values kept are those from the last literal
									// combination.
									Param1resultsFromExpression[j] = value;
								} else if (p == 1) {
									Param2resultsFromExpression[j] = value;
								} else if (p == 2) {
									Param3resultsFromExpression[j] = value;
								} else if (p == 3) {
									Param4resultsFromExpression[j] = value;
								}

							} catch (DynDiscPropagationRTError e) {
								// Rethrown here so the generic catch below cannot swallow the
								// propagation error raised after the dialog.
								throw e;
							} catch (Exception ex) {
								Logger.printThrowableIfDebug(ex);
							} finally { // clear the parser variables after
										// each evaluation
								parser.removeStringVars(parentNames);
								parser.removeVariableVars(functionNode
										.getExpressionVariables()
										.getVariables());
							}
						}
					}
				}

				List arrayOfstatistics = new ArrayList();

				// One statistics entry is added per parent state combination, in the same order as
				// parentStateCombinations.
				for (int j = 0; j < parentStateCombinations.size(); j++) { // for
																			// each
																			// combination
																			// of
																			// discrete
																			// or
																			// continuous
																			// parent
																			// states
					try {
						valueParam1 = MathsHelper
								.scaleInfinities(Param1resultsFromExpression[j]);
						valueParam2 = MathsHelper
								.scaleInfinities(Param2resultsFromExpression[j]);
						valueParam3 = MathsHelper
								.scaleInfinities(Param3resultsFromExpression[j]);
						valueParam4 = MathsHelper
								.scaleInfinities(Param4resultsFromExpression[j]);
					} catch (Exception e) {
						e.printStackTrace(Logger.err());
					}
					convertExtendedNodeFunctionToFunction(enf);

					statistics = calculateStatistics(enf, valueParam1,
							valueParam2, valueParam3, valueParam4);
					arrayOfstatistics.add(statistics);

					functionsAndStatistics.put(enf, arrayOfstatistics);

				}
			}
		}
		return functionsAndStatistics;
	}

}

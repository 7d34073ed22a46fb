package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Progressable;

/**
 * Per-combination sample counts and the running expectation and variance bounds persist across
 * calls on one instance.
 */
public class NPTGenerator implements Progressable {
    ExtendedNode functionNode;
    List parentNodes;
    private ExtendedBN ebn = null;
    private int IterationCounter = -1;
    private double[] minValueForArithmeticFunctionIndex = null;
    private double[] maxValueForArithmeticFunctionIndex = null;
    private Scenario scenario;

    /**
     * Start at the opposite infinities so the first combination's values always replace them.
     */
    private double minExpectationForParentCombos = Double.POSITIVE_INFINITY;
    private double maxExpectationForParentCombos = Double.NEGATIVE_INFINITY;
    /**
     * Holds the largest average variance seen so far, not a running mean.
     */
    private double averageVarianceForParentCombos = 0.0;

    private List parentCombinationStatisticsList = new ArrayList<>();
    /**
     * Entry k is the sample count for parent state combination k.
     */
    private List parentCombinationSampless = new ArrayList<>();

    // Determines the number of samples needed for the parent state combination k
    private void tuneSamplingForResolution(int k, List singleParentStateCombo, Function aFunction) {
        try {

            double minExpectation = 0.0;
            double maxExpectation = 0.0;
            double sumVariance = 0.0;
            double averageVariance = 0.0;

            HashMap hashMapStateRangesSampled = new HashMap<>();

            if ((aFunction.requiresSampling()) && (functionNode instanceof ContinuousEN)) {
                try {
                    // Entry 0 holds expectations and entry 1 variances. If either is missing, the
                    // exception is swallowed here and the values stay 0.0.
                    List expectations = (List) parentCombinationStatisticsList.get(0);
                    List variances = (List) parentCombinationStatisticsList.get(1);

                    minExpectation = (double) expectations.get(0);
                    maxExpectation = (double) expectations.get(0);

                    // Negative infinity marks an entry to skip. Entry 0 seeds the bounds without
                    // this check.
                    for (int j = 1; j < expectations.size(); j++) {
                        if (!((double) expectations.get(j) <= Double.NEGATIVE_INFINITY)) {
                            if ((double) expectations.get(j) > maxExpectation) {
                                maxExpectation = (double) expectations.get(j);
                            }

                            if ((double) expectations.get(j) < minExpectation) {
                                minExpectation = (double) expectations.get(j);
                            }
                        }

                    }

                    for (int j = 1; j < variances.size(); j++) {
                        if (!((double) variances.get(j) <= Double.NEGATIVE_INFINITY)) {
                            sumVariance = (double) variances.get(j) + sumVariance;
                        }
                    }

                    averageVariance = sumVariance / variances.size();

                    // A zero average becomes 1.0, so the node never receives a zero spread.
                    if (averageVariance == 0.0) {
                        averageVariance = 1.0;
                    }

                } catch (Exception e) {
                }
            }

            // Runs even when no statistics were read, so zeros are folded into the running bounds.
            if (maxExpectation > maxExpectationForParentCombos) {
                maxExpectationForParentCombos = maxExpectation;
            }

            if (minExpectation < minExpectationForParentCombos) {
                minExpectationForParentCombos = minExpectation;
            }

            if (averageVariance > averageVarianceForParentCombos) {
                averageVarianceForParentCombos = averageVariance;
            }

            // Ranked nodes are left out and get no sample count.
            if ((aFunction.requiresSampling()) && ((functionNode instanceof ContinuousEN) && !(functionNode instanceof RankedEN))) {
                ContinuousEN node = (ContinuousEN) functionNode;

                // non-linear functions get more samples to explore the child distribution
                boolean nonLinearFunction = node.checkExpressionToDetectNonLinearFunction();

                node.averageVariance = averageVariance;

                double maxSamples = 24.0;

                double numberOfDDParentsWithoutObservations = getDDParentWithoutObservationsNodeCount(node);

                double tunedSamplePoints = 2.0;
                // These reads sit outside the inner try. An empty statistics list throws here, is
                // logged below, and skips both the sample count and the clear at the end.
                List expectations = (List) parentCombinationStatisticsList.get(0);
                List variances = (List) parentCombinationStatisticsList.get(1);

                List states = node.getExtendedStates();

                // Every state starts at 0.0, so the later casts of map values never meet null.
                for (int i = 0; i < states.size(); i++) {
                    ExtendedState es = ((ExtendedState) states.get(i));

                    double proportion = 0;

                    hashMapStateRangesSampled.put(es, proportion);
                }

                // Each finite expectation defines a band of one standard deviation, e.g.
                // expectation 10 and variance 4 give 8 to 12. Each state records the largest share
                // of its range that any band has covered.
                for (int j = 0; j < expectations.size(); j++) {
                    double expectation = (double) expectations.get(j);
                    double variance = (double) variances.get(j);

                    if (!(expectation <= Double.NEGATIVE_INFINITY) && !(expectation >= Double.POSITIVE_INFINITY)) {

                        double expectationPlusXsd = expectation + (1.0 * Math.sqrt(variance));
                        double expectationMinusXsd = expectation - (1.0 * Math.sqrt(variance));
                        for (int i = 0; i < states.size(); i++) {
                            ExtendedState es = ((ExtendedState) states.get(i));

                            double lower = MathsHelper.scaleInfinities(es.getRange()).getLowerBound();
                            double upper = MathsHelper.scaleInfinities(es.getRange()).getUpperBound();

                            // point states are skipped unless the node is integer valued
                            if ((node instanceof IntegerIntervalEN) || (lower != upper)) {

                                // state range lies entirely above the sd range
                                if ((lower > expectationPlusXsd) && (upper > expectationPlusXsd)) {
                                    hashMapStateRangesSampled.put(es, 0.0);
                                } else if ((lower < expectationMinusXsd) && (upper < expectationMinusXsd)) {
                                    // state range lies entirely below the sd range
                                    hashMapStateRangesSampled.put(es, 0.0);
                                } else if ((lower <= expectationMinusXsd) && (upper >= expectationPlusXsd)) {
                                    // proportion of the state range spanned by the sd range

                                    double proportion = ((expectationPlusXsd - expectationMinusXsd) / (upper - lower));
                                    // With a state of 0 to 20 and a band of 8 to 12, the
                                    // proportion is 4 / 20 = 0.2.
                                    double existingProportion = ((double) hashMapStateRangesSampled.get(es));

                                    proportion = Math.max(existingProportion, proportion);

                                    hashMapStateRangesSampled.put(es, proportion);
                                } else if ((lower > expectationMinusXsd) && (upper > expectationPlusXsd)) {

                                    // the top of the sd range overlaps the bottom of the state range

                                    double proportion = ((expectationPlusXsd - lower) / (upper - lower));
                                    double existingProportion = ((double) hashMapStateRangesSampled.get(es));
                                    proportion = Math.max(existingProportion, proportion);
                                    hashMapStateRangesSampled.put(es, proportion);

                                } else if ((lower < expectationMinusXsd) && (upper < expectationPlusXsd)) {
                                    // the bottom of the sd range overlaps the top of the state range

                                    double proportion = ((upper - expectationMinusXsd) / (upper - lower));
                                    double existingProportion = ((double) hashMapStateRangesSampled.get(es));
                                    proportion = Math.max(existingProportion, proportion);
                                    hashMapStateRangesSampled.put(es, proportion);

                                } else if ((lower > expectationMinusXsd) && (upper < expectationPlusXsd)) {
                                    // the state range lies entirely within the sd range

                                    hashMapStateRangesSampled.put(es, 1.0);
                                }

                            }
                        }
                    }

                }

                // Zero proportions are ignored, so if no state was touched the minimum stays 1.0
                // and its log is 0.
                double minNonZeroProportionEncountered = 1.0; // start with 1.0 as it is the maximum proportion

                for (int i = 0; i < states.size(); i++) {
                    ExtendedState es = ((ExtendedState) states.get(i));

                    if (hashMapStateRangesSampled.get(es) != null) {
                        Double proportion = (Double) hashMapStateRangesSampled.get(es);
                        if (proportion > 0.0) {
                            minNonZeroProportionEncountered = Math.min(minNonZeroProportionEncountered, proportion);

                        }
                    }

                }

                // log of min proportion gives us magnitude of sparseness

                double logMinNonZeroProportionEncountered = -Math.log10(minNonZeroProportionEncountered);

                // The smallest covered share sets the count. A share of 0.001 gives a log of 3 and
                // maxSamples of 5; any share of 0.01 or more gives 4.
                maxSamples = (Math.max(2, logMinNonZeroProportionEncountered) + 2.0);

                // Fixed counts apply when more than one DD parent lacks observations; otherwise
                // the count follows maxSamples. The first iteration, with IterationCounter at 0,
                // gets more points than later ones.
                if (node.backPropagatedEvidence) {

                    if (nonLinearFunction) {
                        if (IterationCounter == 0) {
                            if (numberOfDDParentsWithoutObservations > 1) {
                                tunedSamplePoints = 7;
                            } else {
                                tunedSamplePoints = Math.max(4, maxSamples);
                            }

                        } else {
                            if (numberOfDDParentsWithoutObservations > 1) {
                                tunedSamplePoints = 5;
                            } else {
                                tunedSamplePoints = Math.max(4, maxSamples);
                            }
                        }
                    } else {

                        if (IterationCounter == 0) {
                            if (numberOfDDParentsWithoutObservations > 1) {
                                tunedSamplePoints = 4;
                            } else {
                                tunedSamplePoints = Math.max(2, maxSamples);
                            }
                        } else {
                            if (numberOfDDParentsWithoutObservations > 1) {
                                tunedSamplePoints = 2;
                            } else {
                                tunedSamplePoints = 4;
                            }
                        }
                    }

                } else {
                    if (numberOfDDParentsWithoutObservations > 1) {
                        tunedSamplePoints = 2;
                    } else {
                        // Only a state covered by less than 1% triggers dense sampling. For
                        // example, 0.001 gives max(4, 5) + 20 = 25 points.
                        if (logMinNonZeroProportionEncountered > 2.0) {
                            tunedSamplePoints = (Math.max(4, maxSamples)) + 20.0;
                        } else {
                            tunedSamplePoints = 2;
                        }
                    }
                }

                // The count never falls below 2. A NaN is also reset to 2 before the truncating
                // cast.
                if (Double.isNaN(tunedSamplePoints)) {

                    tunedSamplePoints = 2.0;
                }

                int sampleSize = Math.max(2, (int) tunedSamplePoints);

                // Assumes combinations arrive in order, so a new k is always the next index to
                // append. A repeat call for the last k only ever raises its count, never lowers
                // it.
                if ((!parentCombinationSampless.isEmpty()) && (parentCombinationSampless.size() - 1 == k)) {
                    int currentSamplesForCombo = (int) parentCombinationSampless.get(k);
                    if (currentSamplesForCombo < sampleSize) {

                        parentCombinationSampless.set(k, sampleSize);
                    }
                } else {
                    // add the number of samples required for the state combination k
                    parentCombinationSampless.add(sampleSize);
                }

            }

            // Cleared so the next combination's statistics do not mix with this one's.
            parentCombinationStatisticsList.clear();

        } catch (
                Exception e
                )

        {
            e.printStackTrace(Logger.err());
        }

    }

    /**
     * Processing of single values
     */

    private int insertConstantsArithmeticUsingParentsAndGenerateValueCombinations(int k, List singleParentStateCombo,
                                                                                  Function aFunction, int countOfDiscretePointValues)
            throws NPTGeneratorException {
        int numberPoints = 0;

        boolean oneSampleFromAllContinuousParents = false;

        if (!(functionNode instanceof RankedEN) &&
                (((aFunction instanceof Arithmetic)
                        || (aFunction.isCurrentFunctionTypeContinuous()))
                        || ((aFunction.isCurrentFunctionTypeDiscrete())))) {

            if ((aFunction.requiresSampling()) || (aFunction instanceof Arithmetic)) {

                try {
                    oneSampleFromAllContinuousParents = generateValueCombinationsAndCalculateStatistics(k, singleParentStateCombo, aFunction, false);
                } catch (Exception e) {
                    e.printStackTrace(Logger.err());
                }

            }

            // The cast requires every non-ranked node reaching here to be a ContinuousEN.
            ContinuousEN node = (ContinuousEN) functionNode;

            if (node.isDynamicallyDiscretisable()) {
                boolean discreteValue = false;
                try {
                    // For arithmetic functions on non-integer nodes, when one sample was drawn
                    // from all continuous parents, the minimum and maximum results for combination
                    // k are inserted as point states. This adds 2 to the count.
                    if ((aFunction instanceof Arithmetic) && (!(node instanceof IntegerIntervalEN)) && oneSampleFromAllContinuousParents) {
                        discreteValue = true;
                        double[] valuesToInsertForArithmeticConstants = new double[]{minValueForArithmeticFunctionIndex[k], maxValueForArithmeticFunctionIndex[k]};
                        node.insertStatesForValues(valuesToInsertForArithmeticConstants, discreteValue, true, true);
                        // A failure during insertion is swallowed and adds no points.
                        numberPoints = valuesToInsertForArithmeticConstants.length;
                    }
                } catch (Exception e) {

                }

            }
        }

        // Returns the running count of discrete point values, grown by any points inserted for
        // this combination.
        return (countOfDiscretePointValues + numberPoints);
    }

    /**
     * Method to detect any minima in a function
     */

    private ArrayList detectMinimaAndRoots(List expectations, List variances, List dataSetList, List functions, String type) {

        // Works along the expectations and looks at the difference between each expectation
        // and the user entered answer; where that difference changes sign a root is bracketed.
        List indexForMinimaDetected = new ArrayList();
        // The result always holds two entries: the indices whose bisection succeeded, and a map
        // from each such index to its parent root values.
        List indexForTrueMinimaDetected = new ArrayList();
        HashMap hashMapForMinimaDetected = new HashMap();
        ArrayList minimaMaps = new ArrayList();
        try {

            double userAnswer = 0;

            //get the userEnteredAnswer and compare relative size of expectation and answer
            Observation observation = scenario.getObservation(ebn.getId(), functionNode.getId());
            // Without an observation the target is 0. A non-numeric answer throws and ends the
            // search with empty results.
            if (observation != null) {
                String userEneteredAnswer = observation.getUserEnteredAnswer();
                userAnswer = Double.valueOf(userEneteredAnswer);
            }
            double expectation;
            double ratio;

            // difference between each expectation and the user entered answer
            double[] differences = new double[expectations.size()];

            for (int j = 0; j < expectations.size(); j++) {
                expectation = MathsHelper.scaleInfinities((double) expectations.get(j));

                // Only types containing "Expectations" fill the differences; other types leave
                // them all 0.
                if (type.contains("Expectations")) {
                    differences[j] = expectation - userAnswer;
                }

            }

            boolean lastIndexContainsRoot = false;
            //loop over values in expectations
            for (int j = 1; j < (differences.length - 1); j++) {
                expectation = MathsHelper.scaleInfinities((double) expectations.get(j));

                // Only ratios between 0.2 and 5 are tested: with an answer of 10, only
                // expectations between 2 and 50 count. A zero answer skips this filter.
                ratio = expectation / userAnswer;   // don't evaluate if ratio too small or too large
                if (j > 1 && j < differences.length - 1) {
                    if (userAnswer != 0) {

                        if ((ratio > 0.2) && (ratio < 5)) {
                            // A sign change between neighbours j-1 and j+1 brackets a root at j.
                            // lastIndexContainsRoot keeps a single crossing from being recorded at
                            // consecutive indices.
                            if ((differences[j - 1] <= 0 && differences[j + 1] >= 0) || (differences[j - 1] >= 0 && differences[j + 1] <= 0)) {
                                if (!lastIndexContainsRoot) {
                                    indexForMinimaDetected.add(j); // this gives index of the minimum (ie where abs(f(x-u)->0 )
                                    lastIndexContainsRoot = true;
                                }

                            } else {
                                lastIndexContainsRoot = false;
                            }
                        }
                    } else if ((differences[j - 1] <= 0 && differences[j + 1] >= 0) || (differences[j - 1] >= 0 && differences[j + 1] <= 0)) {
                        if (!lastIndexContainsRoot) {
                            indexForMinimaDetected.add(j); // this gives index of the minimum (ie where abs(f(x-u)->0 )
                            lastIndexContainsRoot = true;
                        }

                    } else {
                        lastIndexContainsRoot = false;
                    }

                }
            }
            double left;
            double middle;
            double right;

            DataSet dsRight = new DataSet();
            DataSet dsLeft = new DataSet();
            DataSet dsMid = new DataSet();
            Function fMiddle = (Function) functions.get(0);
            HashMap parentRootsMap = new HashMap();
            int index = -1;
            int indexLast = -1;
            int indexNext = -1;
            for (int i = 1; i < functions.size() - 1; i++) {
                for (int j = 0; j < indexForMinimaDetected.size(); j++) {

                    index = (int) indexForMinimaDetected.get(j);
                    indexLast = index - 1;
                    indexNext = index + 1;
                    // All three tests hold exactly when index equals i.
                    if (index == i || (indexLast == i - 1) || (indexNext == i + 1)) {

                        left = 0;
                        middle = 0;
                        right = 0;

                        if ((i - 1) == indexLast) {
                            Function fLast = (Function) functions.get(i - 1);
                            DataSet dsLast = (DataSet) dataSetList.get(i - 1);
                            fLast.calculateMean(dsLast);
                            left = differences[i - 1];

                            dsLeft = dsLast;
                        }
                        if (i == index) {
                            fMiddle = (Function) functions.get(i);
                            DataSet dsMiddle = (DataSet) dataSetList.get(i);
                            fMiddle.calculateMean(dsMiddle);
                            middle = differences[i];

                            dsMid = dsMiddle;
                        }
                        if ((i + 1) == indexNext) {

                            Function fNext = (Function) functions.get(i + 1);
                            DataSet dsNext = (DataSet) dataSetList.get(i + 1);
                            fNext.calculateMean(dsNext);
                            right = differences[i + 1];

                            dsRight = dsNext;
                        }

                        {
                            // The user answer is the target that bisection drives each expectation
                            // towards.
                            double maxima = userAnswer;

                            List dataSetlist = determineBisectDirection(dsLeft, dsMid, dsRight, left, middle, right);
                            parentRootsMap = bisectMultipleParents(fMiddle, maxima, dataSetlist, type);

                            // A null result means no root was found or it was rejected, and the
                            // index is not kept.
                            if (parentRootsMap != null) {
                                hashMapForMinimaDetected.put(index, parentRootsMap);
                                indexForTrueMinimaDetected.add(index);
                            }
                        }

                    }

                } // close j

            } // close i
        } catch (Exception f) {
            f.printStackTrace(Logger.err());
        }

        minimaMaps.add(indexForTrueMinimaDetected);
        minimaMaps.add(hashMapForMinimaDetected);
        return minimaMaps;
    }

    // Picks the pair of data sets that brackets the sign change of the difference

    private List determineBisectDirection(DataSet dsLeft, DataSet dsMiddle, DataSet dsRight, double left, double middle, double right) {
        // If no test below matches, both stay empty data sets.
        DataSet ds_a = new DataSet();
        DataSet ds_b = new DataSet();

        // Whichever test matches, ds_a ends on the side with a negative difference and ds_b on the
        // side with a non-negative one. When several tests match, the last one wins.
        if (left < 0 && middle >= 0) {  //( :\ & |)
            ds_a = dsLeft;
            ds_b = dsMiddle;
        }
        if (right >= 0 && middle < 0) { //(| & //)
            ds_a = dsMiddle;
            ds_b = dsRight;
        }
        if (left >= 0 && middle < 0) { // (/ & |)
            ds_b = dsLeft;
            ds_a = dsMiddle;

        }
        if (right < 0 && middle >= 0) { // (| & \)
            ds_b = dsMiddle;
            ds_a = dsRight;

        }

        ArrayList dataSetlist = new ArrayList();
        dataSetlist.add(ds_a);
        dataSetlist.add(ds_b);
        return dataSetlist;

    }

    // Bisects the bounds of every parent to find the parent values where the function meets the user answer
    private HashMap bisectMultipleParents(Function f, double maxima, List dataSetlist, String type) {

        HashMap parentRootsMap = new HashMap();

        try {
            DataSet ds_a = (DataSet) dataSetlist.get(0);
            DataSet ds_b = (DataSet) dataSetlist.get(1);
            double a = 0.0;
            double b = 0.0;
            double c = 0.0;

            ExtendedNode parentNode;
            ContinuousEN cnode;
            ContinuousEN cpnode;
            ExtendedNode pNode;

            HashMap oldParentBoundsMap = new HashMap();
            HashMap newParentBoundsMap = new HashMap();
            HashMap currentToleranceParent = new HashMap();

            double currentTolerance = 0.0;

            // Each parent's starting bounds come from the data point whose label contains its
            // connection id. Both maps share the same array.
            for (int k = 0; k < parentNodes.size(); k++) {
                double[] bounds = new double[2];
                parentNode = (ExtendedNode) parentNodes.get(k);
                cnode = (ContinuousEN) parentNode;

                List dataPoints = ds_a.getDataPoints();
                for (int l = 0; l < dataPoints.size(); l++) {
                    DataPoint dp = (DataPoint) dataPoints.get(l);
                    String dataPointId = dp.getLabel();
                    if (dataPointId.contains(parentNode.getConnNodeId())) {

                        a = (double) dp.getValue();

                    }
                }
                dataPoints = ds_b.getDataPoints();
                for (int l = 0; l < dataPoints.size(); l++) {
                    DataPoint dp = (DataPoint) dataPoints.get(l);
                    String dataPointId = dp.getLabel();
                    if (dataPointId.contains(parentNode.getConnNodeId())) {

                        b = (double) dp.getValue();

                    }
                }

                bounds[0] = a;
                bounds[1] = b;

                oldParentBoundsMap.put(cnode, bounds);
                newParentBoundsMap.put(cnode, bounds);
                // An infinite tolerance keeps a parent from counting as converged before it has
                // been bisected once.
                currentTolerance = Double.POSITIVE_INFINITY;
                currentToleranceParent.put(cnode, currentTolerance);

            }

            // A root counts as converged when every parent's half-width is below 1e-7. There are
            // at most 999 rounds, and each round bisects every parent in turn.
            double tolerance = 1e-7;
            int nMax = 1000;
            double function_a = 0.0;
            double function_c = 0.0;

            double[] function_C = new double[parentNodes.size()];

            boolean nonLinearFunction = ((ContinuousEN) functionNode).checkExpressionToDetectNonLinearFunction();

            for (int n = 1; n < nMax; n++) {
                for (int k = 0; k < parentNodes.size(); k++) {
                    double[] bounds = new double[2];
                    parentNode = (ExtendedNode) parentNodes.get(k);
                    cnode = (ContinuousEN) parentNode;

                    bounds = (double[]) newParentBoundsMap.get(cnode);

                    oldParentBoundsMap.put(cnode, bounds);

                    a = bounds[0];
                    b = bounds[1];

                    // The midpoint is recorded as the parent's root estimate before it is tested.
                    c = (a + b) / 2.0;
                    // For nonlinear functions a collapsed interval gives NaN and the parent is
                    // skipped. For linear ones the point itself is the root.
                    if (a == b) {
                        // the bounds have collapsed onto a single point

                        if (nonLinearFunction) {
                            parentRootsMap.put(cnode, Double.NaN);
                            continue;
                        } else {
                            parentRootsMap.put(cnode, a);
                        }

                    } else {
                        parentRootsMap.put(cnode, c);
                    }

                    DataSet ds_c = reconstructDataSet(newParentBoundsMap, ds_a, cnode);

                    double expectation = f.calculateMean(ds_c);

                    if (type.contains("Expectations")) {
                        function_c = expectation - maxima;

                    }

                    function_C[k] = function_c;

                    if (k > 0) {
                        // Identical values for consecutive parents on a nonlinear function mark
                        // this parent's root as NaN and skip its update.
                        if (function_c == function_C[k - 1]) {

                            if (nonLinearFunction) {
                                parentRootsMap.put(cnode, Double.NaN);
                                continue;

                            }

                        }
                    }

                    currentTolerance = ((b - a) / 2.0);

                    currentToleranceParent.put(cnode, currentTolerance);

                    // An exact zero returns at once. Integer parents are checked for a false root,
                    // and a rejection returns null.
                    if (function_c == 0.0) {

                        boolean falseRoot = false;
                        for (int l = 0; l < parentNodes.size(); l++) {

                            pNode = (ExtendedNode) parentNodes.get(l);
                            cpnode = (ContinuousEN) pNode;

                            if (cpnode instanceof IntegerIntervalEN) {

                                ArrayList mapAndRoot = checkFalseRootIntegers(ds_c, maxima, f, parentRootsMap);
                                falseRoot = (boolean) mapAndRoot.get(0);
                                parentRootsMap = (HashMap) mapAndRoot.get(1);
                            }
                            if (falseRoot) {

                                return null;

                            }
                        }

                        return parentRootsMap;
                    } else {

                        int allTolerancesMet = 0;
                        for (int l = 0; l < parentNodes.size(); l++) {
                            pNode = (ExtendedNode) parentNodes.get(l);
                            cpnode = (ContinuousEN) pNode;
                            currentTolerance = Math.abs((double) currentToleranceParent.get(cpnode));
                            if (currentTolerance < tolerance) {
                                allTolerancesMet++;
                            }
                        }
                        if (allTolerancesMet == parentNodes.size()) {

                            boolean falseRoot = false;
                            for (int l = 0; l < parentNodes.size(); l++) {

                                pNode = (ExtendedNode) parentNodes.get(l);
                                cpnode = (ContinuousEN) pNode;

                                if (cpnode instanceof IntegerIntervalEN) {

                                    ArrayList mapAndRoot = checkFalseRootIntegers(ds_c, maxima, f, parentRootsMap);
                                    falseRoot = (boolean) mapAndRoot.get(0);
                                    parentRootsMap = (HashMap) mapAndRoot.get(1);
                                }
                                if (falseRoot) {

                                    return null;
                                }

                            }
                            return parentRootsMap;
                        } else {

                            // ds_a stays the negative side, so if both f(c) and f(a) are negative
                            // the root lies in the upper half. For example, with bounds 0 to 8, c
                            // = 4, and a negative f(4) moves the bounds to 4 to 8.
                            function_a = 0.0;
                            expectation = f.calculateMean(ds_a);
                            if (type.contains("Expectations")) {
                                function_a = expectation - maxima;
                            }

                            if ((function_c < 0) && (function_a < 0)) {
                                a = c;
                            } else {
                                b = c;
                            }

                            // Writes into the array held by the map, so the next round sees the
                            // halved interval.
                            bounds[0] = a;
                            bounds[1] = b;

                            newParentBoundsMap.put(cnode, bounds);

                        }
                    }
                }
            }

            // no root found within the iteration limit
            return null;
        } catch
                (Exception f) {
            // Any exception also yields null, the same as finding no root.
            return null;
        }
    }

}

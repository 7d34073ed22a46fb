package com.weltevik.dynamicdiscretizer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class DynamicDiscretizer {

    static class Bin {
        double lowerBound;
        double upperBound;
        List<Double> dataPoints;
        double entropyError;
        double discreteDensity;
        double binMidpoint;
        int splitNumber;
        boolean isInteger;

        // Constructor, initializes data structures, and defaults
        Bin(double lower, double upper, boolean isInteger) {
            this.lowerBound = lower;
            this.upperBound = upper;
            this.isInteger = isInteger;
            this.dataPoints = new ArrayList<>();
            this.entropyError = 0.0;
            this.discreteDensity = 0.0;
            this.binMidpoint = 0.0;
            this.splitNumber = 0;

        }
        // Return the bin width based on bin lower and upper bounds.
        // If isInteger = true, width = upper - lower + 1
        // If isInteger = false, width = upper - lower
        double getWidth() {
            if (isInteger) {
                return (this.upperBound - this.lowerBound + 1);
            }
            return (this.upperBound - this.lowerBound);
        }

        // Return the bin midpoint based on bin lower and upper bounds.
        // The midpoint calculation is continuous. If isInteger = true then floor the result
        double getMidPoint() {
            if (isInteger) {
                // With isInteger, [2,5] gives floor(3.5) = 3. The value is also cached in
                // binMidpoint.
                this.binMidpoint = Math.floor((this.lowerBound + (this.upperBound - this.lowerBound)/2.0));
            }
            else {
                this.binMidpoint = this.lowerBound + (this.upperBound - this.lowerBound)/2.0;
            }
            return this.binMidpoint;
        }

        // Return the number of data points in the bin
        int getCount() {
            return dataPoints.size();
        }

        // Return the discrete probability-mass based on the number of data points in the bin
        // and the total number of points in the data set
        double getDiscreteProb(int totalPoints) {
            // A totalPoints of 0 gives NaN, or Infinity for integer-valued counts in
            // getContinuousDensity.
            return (double) getCount() / totalPoints;
        }

        // Return the continuous probability-density based on the number of data points in the bin,
        // the total number of points in the data set, and bin width
        double getContinuousDensity(int totalPoints) {
            return getCount() / (totalPoints * getWidth());
        }
    }

    private final List<Bin> bins = new ArrayList<>();
    private final double[] data;  // The data column (fingerprints)
    private final boolean isIntegerInput; // is the input fingerprint dataset integer or real (continuous)
    private final double targetEntropyError;
    private final double dataMin, dataMax;
    private final ArrayList<Double> totalErrorj = new ArrayList<>(); // An arrayList to store the total error after each split iteration
    private final ArrayList<Integer> binCountj = new ArrayList<>();  // An arrayList to bin count after each split iteration
    private final int dataPointLimit = 1; // A bin must hold more than this number of data points to be considered for a split
    private int totalSplits; // The total number of splits of any type.

    // Initialization of the bin candidate to be split. Sometimes doesn't change if there are no bins suggested as candidates
    private Bin bestBinToSplit = null;

    // Bin method parameters
    private final String binningMode;            // Mode for binning methods. valid options are "dynamic" (default), "forced", "fixedwidth", and "fixedbounds"
    private final int initialForcedSplits;  // The initial number of splits for forced split mode, and is the user-defined number of bins - 1
    private final boolean forceSplits;      // Flag to enforce splitting until the desired number of bins is aquired
    private final double discreteProbabilityLimitMustSplit = 0.2; // The maximum desired discrete probability (mass) per bin

    private List<double[]> userBinBounds = null;    // List of bin bounds. Each double[] holds the lower and upper bounds of a bin

    /**
     * Constructor: initializes the bin list with the initial bin.
     */
    public DynamicDiscretizer(double[] data, boolean isIntegerInput, String binMode, double targetError, int numberBins, List<double[]> userBinBounds) {
        this.data = data;
        this.isIntegerInput = isIntegerInput;
        this.binningMode = (binMode == null ? "dynamic" : binMode.toLowerCase());
            // Both "forced" and "forcesplits" turn on forced mode. Any other unrecognized mode
            // behaves as dynamic.
            forceSplits = binningMode.equals("forced") || binningMode.equals("forcesplits");

        initialForcedSplits = numberBins - 1; // Number of forced splits (if enforcing splits)
        this.targetEntropyError = targetError;
        // An empty data array leaves both bounds as NaN. main rejects empty input before reaching
        // here.
        dataMin = Arrays.stream(data).min().orElse(Double.NaN);
        dataMax = Arrays.stream(data).max().orElse(Double.NaN);

        this.userBinBounds = userBinBounds;

        // --- Bin production method hierarchy and logic
        if (binningMode.equals("fixedwidth")) {
            createFixedWidthBins(numberBins); // create fixed-with bins
        } else if (binningMode.equals("fixedbounds")) {
            createFixedBoundsBins(userBinBounds); // create fixed-bounds bins
        } else {
            // Create the initial bin. Either integer or continuous (both fixed at creation)
            Bin initialBin = new Bin(dataMin, dataMax, isIntegerInput);
            for (double d : data) initialBin.dataPoints.add(d);
            bins.add(initialBin); // dynamic and forced splits modes.
        }
    }

    /**
     * Create fixed-width bins
     */
    private void createFixedWidthBins(int numberBins) {
        bins.clear();
        double range = dataMax - dataMin;
        // With integer data, a range of 10 over 3 bins gives a width of 3.33, so the rounded
        // bins start at min, min+3 and min+7. The last bin always ends exactly at dataMax.
        double binWidth = isIntegerInput ? Math.max(1, range / numberBins) : (range / numberBins);
        for (int i = 0; i < numberBins; i++) {
            double lb = isIntegerInput ? (int) Math.round(dataMin + i * binWidth) : (dataMin + i * binWidth);
            // Integer upper bounds are the next start minus 1, so the bins are contiguous and do
            // not overlap.
            double ub = (i == numberBins-1) ? dataMax :
                    (isIntegerInput ? ((int)Math.round(dataMin + (i + 1) * binWidth) - 1) : (dataMin + (i + 1) * binWidth));
            bins.add(new Bin(lb, ub, isIntegerInput));
        }
        for (double v : data) {
            for (Bin bin : bins) {
                // Each value goes to the first bin containing it, so at a shared real boundary the
                // lower bin wins. Values outside every bin are dropped.
                if ((v >= bin.lowerBound) && (v <= bin.upperBound)) {
                    bin.dataPoints.add(v);
                    break;
                }
            }
        }
    }

    /**
     * Create user defined fixed-bounds bins in ascending order
     */
    private void createFixedBoundsBins(List<double[]> boundsList) {
        bins.clear();
        if (boundsList == null || boundsList.isEmpty()) {
            System.err.println("Warning: No bin bounds provided for fixedbounds mode.");
            return;
        }
        for (double[] pair : boundsList) {
            // Pairs are used in the given order and are not sorted or checked for overlap. A value
            // falls into the first listed bin that holds it.
            bins.add(new Bin(pair[0], pair[1], isIntegerInput));
        }
        for (double v : data) {
            for (Bin bin : bins) {
                if ((v >= bin.lowerBound) && (v <= bin.upperBound)) {
                    bin.dataPoints.add(v);
                    break;
                }
            }
        }
    }

    /**
     * Find best split point for an integer-valued bin using unique values and entropy minimization.
     * Candidate split points are midpoints between unique values.
     */
    private double findBestSplitPointIntegerBin(Bin bin) {
        Set<Integer> uniqueSet = new TreeSet<>();
        // Data points are truncated to int, and the TreeSet keeps the unique values in ascending
        // order. For example, the values 2, 2, 5 give the candidate splits 2.5 and 3.5.
        for (Double d : bin.dataPoints) uniqueSet.add((int)(double)d);
        List<Integer> uniqueVals = new ArrayList<>(uniqueSet);
        if (uniqueVals.size() <= 1) return Double.NaN;
        double bestSplit = Double.NaN;
        double bestEntropy = Double.MAX_VALUE;
        // Candidate splits between unique values
        for (int i = 0; i < uniqueVals.size() - 1; i++) {
            double candidateSplit = uniqueVals.get(i) + 0.5;
            double entropy = simulateSplitEntropy(bin, candidateSplit);
            if (entropy < bestEntropy) {
                bestEntropy = entropy;
                bestSplit = candidateSplit;
            }
        }
        return bestSplit;
    }

    /**
     * Simulate entropy after a split as if this split was made, but do NOT mutate main data.
     */
    private double simulateSplitEntropy(Bin bin, double splitPoint) {
        int totalPoints = data.length;
        Bin left = new Bin(bin.lowerBound, splitPoint, isIntegerInput);
        Bin right = new Bin(splitPoint, bin.upperBound, isIntegerInput);
        for (Double d : bin.dataPoints) {
            if (d < splitPoint) left.dataPoints.add(d);
            else right.dataPoints.add(d);
        }
        // Make a testing bins list: all current bins except the one being split, plus the candidate splits.
        List<Bin> testBins = new ArrayList<>(bins);
        // Removal uses object identity, because Bin does not override equals.
        testBins.remove(bin);
        testBins.add(left);
        testBins.add(right);
        // Passing -1 as counter has no effect, but this call still reorders the bins and resets
        // bestBinToSplit when not forcing.
        return computeEntropyError(testBins, -1);
    }

    /**
     * The main bin-split refinement loop.
     * If fixedwidth or fixedbounds mode has been selected it just returns 0 error. No refinement is performed.
     */
    public double refineBins() {
        // --- Fixed-width or fixed-bounds: No refinement
        if (binningMode.equals("fixedwidth") || binningMode.equals("fixedbounds")) {
            for (Bin bin : bins) {
                bin.entropyError = 0.0;
                bin.discreteDensity = bin.getDiscreteProb(data.length);
            }
            // Return error of 0 (no splits are performed)
            return 0;
        }

        // --- Other dynamic splitting logic (dynamic and forced)
        boolean splitMade = true;
        int forcedSplitsCount = 0;
        double totalError = 0.0;

        totalSplits = 0;    // Reset here so that the initial bin is not counted as a split
        int counter = 0;
        while (splitMade) {
            splitMade = false;
            totalError = 0.0;

            // Exit loop if forced splits finished
            if (forcedSplitsCount > initialForcedSplits && forceSplits) {
                break;
            }

            bestBinToSplit = null;
            double bestSplitPoint = Double.NaN;

            if (forcedSplitsCount < initialForcedSplits && forceSplits) {
                // --- Forced splitting phase: Split only if challenger yields better objective
                List<Bin> candidateBins = bins.stream()
                        .filter(b -> b.getCount() > 1)
                        .sorted(Comparator.comparingInt(Bin::getCount).reversed())
                        .collect(Collectors.toList());

                Bin bestCandidate = null;
                double bestCandidateSplit = Double.NaN;
                double bestCandidateError = Double.MAX_VALUE;

                for (Bin candidateBin : candidateBins) {
                    // Integer bins take an entropy-minimizing midpoint such as 3.5, while real
                    // bins take the median. A split point on or outside the bin bounds would
                    // produce an empty or inverted bin, so it is skipped.
                    double candidateSplit = (isIntegerInput) ? findBestSplitPointIntegerBin(candidateBin) : findMedian(candidateBin.dataPoints);
                    if (Double.isNaN(candidateSplit) || (candidateSplit <= candidateBin.lowerBound) || (candidateSplit >= candidateBin.upperBound)) {
                        continue;
                    }
                    // The error is computed on the unchanged bin list, not with this candidate
                    // split applied. candidateError is therefore the same for every candidate, and
                    // only the first one in descending count order is ever kept.
                    List<Bin> candidateBinsCopy = new ArrayList<>(bins);
                    double candidateError = computeEntropyError(candidateBinsCopy, counter);

                    if (candidateError < bestCandidateError) {
                        bestCandidateError = candidateError;
                        bestCandidate = candidateBin;
                        bestCandidateSplit = candidateSplit;
                    }
                }

                if (bestCandidate == null) {
                    break;
                }

                bestBinToSplit = bestCandidate;
                bestSplitPoint = bestCandidateSplit;
                totalError = bestCandidateError;
                splitMade = true;

                forcedSplitsCount++;
            } else {   // --- Main splitting/flexible forced phase
                List<Bin> candidates = new ArrayList<>(bins);
                for (Bin bin : candidates) {
                    // Only bins holding more than dataPointLimit points are considered
                    if (bin.getCount() <= dataPointLimit) {
                        continue;
                    }
                    List<Bin> candidateBinsCopy = new ArrayList<>(bins);

                    // This call sorts candidateBinsCopy and sets bestBinToSplit as a side effect.
                    // The loop body never uses the bin variable itself, so every pass evaluates
                    // the same full bin set.
                    double newError = computeEntropyError(candidateBinsCopy, counter);
                    totalError = newError;

                    boolean acceptSplit = false;
                    // A split is accepted while the error is still above the target. Below the
                    // target, splits are accepted only during the first three iterations, so a
                    // coarse start cannot stop refinement at once. Forced mode never reaches
                    // acceptance here.
                    if ( (totalError < targetEntropyError) && (counter < 3) && !forceSplits) {
                        acceptSplit = true;
                    } else if ( (totalError > targetEntropyError) && !forceSplits) {
                        acceptSplit = true;
                    }

                    // The expression on the next line is used to determine premature convergence
                    if ( (counter > 8) && !forceSplits && (totalError > totalErrorj.get(counter-1)) && (totalError > totalErrorj.get(counter-2)) && (totalError > totalErrorj.get(counter-3)) ) {
                        acceptSplit = false;
                        break;
                    }

                    // This checks for minimum bin size. If the bin to be split is smaller than a lower value then stop the split
                    if (bestBinToSplit != null) {
                        // bestBinToSplit is the bin chosen by the computeEntropyError call just
                        // above, because that call reassigns it whenever forceSplits is false. A
                        // bin whose bounds coincide (zero width, or under 1e-10 for real data) is
                        // never split again.
                        if (Math.abs(bestBinToSplit.lowerBound - bestBinToSplit.upperBound) < (isIntegerInput ? 1 : 1e-10)) {
                            acceptSplit = false;
                        }
                    }

                    if (acceptSplit && (bestBinToSplit != null)) {
                        splitMade = true;

                        if (isIntegerInput) {
                            bestSplitPoint = findIntegerMedian(bestBinToSplit.dataPoints);
                        } else {
                            bestSplitPoint = findMedian(bestBinToSplit.dataPoints);
                        }
                    } else {
                        // Leaving the inner loop with splitMade still false ends the outer while
                        // loop, so rejecting any candidate stops refinement.
                        break;
                    }
                }
            }

            if (splitMade && (bestBinToSplit != null)) {
                totalErrorj.add(totalError);
                binCountj.add(bins.size() + 1);

                if (isIntegerInput) {
                    // An integer split at 3.5 becomes intSplit = 3, so the left bin is [lower, 3]
                    // and the right bin starts at 4. That keeps integer bins adjacent without
                    // overlap.
                    int intSplit = (int) Math.floor(bestSplitPoint);
                    Bin leftBin = new Bin(0, 0, true);
                    Bin rightBin = new Bin(0, 0, true);
                    // Check if lower and upper bounds are separated by more than 1. If not, then split is invalid because can't separate them any further
                    if ((bestBinToSplit.getWidth() - 1) > 1) {
                        if (intSplit >= bestBinToSplit.upperBound) intSplit = (int) bestBinToSplit.upperBound - 1;
                        leftBin = new Bin(bestBinToSplit.lowerBound, intSplit, true);
                        rightBin = new Bin(intSplit+1, bestBinToSplit.upperBound, true);

                        for (Double d : bestBinToSplit.dataPoints) {
                            if ((int)(double)d <= intSplit) {
                                leftBin.dataPoints.add(d);
                            } else {
                                rightBin.dataPoints.add(d);
                            }
                        }
                    } else {
                        // Bins are of width=1, can't be split any further
                        leftBin = new Bin(bestBinToSplit.lowerBound, bestBinToSplit.lowerBound, true);
                        rightBin = new Bin(bestBinToSplit.upperBound, bestBinToSplit.upperBound, true);

                        for (Double d : bestBinToSplit.dataPoints) {
                            if ((int)(double)d == bestBinToSplit.lowerBound) {
                                leftBin.dataPoints.add(d);
                            } else {
                                rightBin.dataPoints.add(d);
                            }
                        }
                    }

                    bins.remove(bestBinToSplit);
                    bins.add(leftBin);
                    bins.add(rightBin);

                    leftBin.splitNumber = totalSplits;
                    rightBin.splitNumber = totalSplits;

                } else {
                    Bin leftBin = new Bin(bestBinToSplit.lowerBound, bestSplitPoint, false);
                    Bin rightBin = new Bin(bestSplitPoint, bestBinToSplit.upperBound, false);

                    // This assignment is complicated because it has to account for the fact that a value of bestSplitPoint can exist and could contain data
                    for (Double d : bestBinToSplit.dataPoints) {
                        // A zero-width bin, where lower equals upper equals the point, keeps the
                        // value equal to its bound. Otherwise a value exactly at the split point
                        // goes right, because the test is d < bestSplitPoint.
                        if ((d == leftBin.lowerBound) && (d == leftBin.upperBound)) {
                            leftBin.dataPoints.add(d);
                        } else if ((d == rightBin.lowerBound) && (d == rightBin.upperBound)) {
                            rightBin.dataPoints.add(d);
                        } else if (d < bestSplitPoint) {
                            leftBin.dataPoints.add(d);
                        } else {
                            rightBin.dataPoints.add(d);
                        }
                    }

                    bins.remove(bestBinToSplit);
                    bins.add(leftBin);
                    bins.add(rightBin);

                    leftBin.splitNumber = totalSplits;
                    rightBin.splitNumber = totalSplits;
                }
                // update the total number of splits
                totalSplits++;
                // Sort the bins in ascending order based on lowerBound
                bins.sort(Comparator.comparingDouble(bin -> bin.lowerBound));
            }
            // Increment the number of main split iterations
            counter++;
        }
        // Merge the zero density bins into their lower neighbours
        mergeZeroDensityBins();

        // A recorded error is returned only if some split set bestBinToSplit. Otherwise the result
        // is 0.0, even when the initial error was not zero.
        if (bestBinToSplit != null && !totalErrorj.isEmpty()) {
            return totalErrorj.get(totalErrorj.size()-1);
        } else {
            return 0.0; // (no more splits performed, return last error  which is 0)
        }
    }

    /**
     * After refinement, merge each bin with zero (or near-zero) density into the preceding
     * bin that has a non-zero density.
     */
    private void mergeZeroDensityBins() {
        int totalPoints = data.length;
        double densityThreshold = 1e-10; // Again, deem anything <= threshold as zero
        // Sort the bins in ascending order based on lowerBound
        bins.sort(Comparator.comparingDouble(bin -> bin.lowerBound));
        List<Bin> mergedBins = new ArrayList<>();
        Bin lastNonZeroBin = null;

        for (Bin bin : bins) {
            double density = bin.getContinuousDensity(totalPoints);
            // Continuous density for a real-valued bin of zero width is count/0. That gives
            // Infinity, or NaN for an empty bin, and NaN fails this test, so such bins are kept
            // and never absorbed.
            if (density <= densityThreshold) {
                if (lastNonZeroBin != null) {
                    // Merge this zero density bin into the last non-zero bin
                    lastNonZeroBin.upperBound = bin.upperBound;
                    // Bin data points do not need to be merged since we are only concerned with density and discrete probability (mass)
                    // Exclude this bin from output
                } else {
                    // Edge: leading zero-density bins are kept as they are
                    mergedBins.add(bin);
                }
            } else {
                mergedBins.add(bin);
                lastNonZeroBin = bin;
            }
        }

        // Replace original bins with mergedBins
        bins.clear();
        bins.addAll(mergedBins);
    }

    /**
     * Utility: compute the median of selected bin data points.
     */
    public static double findMedian(List<Double> values) {
        if ((values == null) || (values.isEmpty())) {
            throw new IllegalArgumentException("List is null or empty");
        }
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int size = sorted.size();
        if (size % 2 == 1) {
            return sorted.get(size / 2);
        } else {
            return (sorted.get(size / 2 - 1) + sorted.get(size / 2)) / 2.0;
        }
    }

    /**
     * Utility: compute the integer median of selected bin data points.
     */
    public static int findIntegerMedian(List<Double> values) {
        if ((values == null) || (values.isEmpty())) {
            throw new IllegalArgumentException("List is null or empty");
        }
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        // For an even count this takes the lower of the two middle values. For example, [1,2,3,4]
        // gives 2.
        return (int) Math.round(sorted.get((sorted.size() - 1) / 2));
    }

    /**
     * Compute the total relative entropy-based error for the current bin configuration.
     */
    private double computeEntropyError(List<Bin> binsToEvaluate, int counter) {
        int totalPoints = data.length;
        double totalError = 0.0;

        // Sort the bins in ascending order based on lowerBound
        binsToEvaluate.sort(Comparator.comparingDouble(bin -> bin.lowerBound));

        // Calculate the entropy error for each bin
        int n = binsToEvaluate.size();
        for (int i = 0; i < n; i++) {
            Bin bin = binsToEvaluate.get(i);

            // The first and last bins use their own density for the missing neighbour, so an end
            // bin is compared against itself on one side.
            double fPrev = (i > 0) ? binsToEvaluate.get(i-1).getContinuousDensity(totalPoints) :
                    (bin.getContinuousDensity(totalPoints));
            double fCurr = bin.getContinuousDensity(totalPoints);
            double fNext = (i < n-1) ? binsToEvaluate.get(i+1).getContinuousDensity(totalPoints) :
                    (bin.getContinuousDensity(totalPoints));

            double f_avg = (fPrev + fCurr + fNext) / 3;
            double f_min = Math.min(fPrev, Math.min(fCurr, fNext));
            double f_max = Math.max(fPrev, Math.max(fCurr, fNext));
            double maxMinusMin = f_max - f_min;
            double maxMinusAvg = f_max - f_avg;
            double avgMinusMin = f_avg - f_min;

            // Put in checks to avoid singularities where a denominator can be 0. This sets a minimum where the
            // values are arbitrarily small, but still non-zero.
            if (f_min == 0) {
                f_min = 1e-25;
            }
            if (f_max == 0) {
                f_max = 1e-25;
            }
            if (f_avg == 0) {
                f_avg = 1e-25;
            }
            if (maxMinusAvg == 0) {
                maxMinusAvg = 1e-25;
            }
            if (maxMinusMin == 0) {
                maxMinusMin = 1e-25;
            }
            if (avgMinusMin == 0) {
                avgMinusMin = 1e-25;
            }

            // Both terms weight a log ratio against the three-bin average. When the neighbours
            // have equal density, f_min, f_avg and f_max are equal and both logs are 0, so Ej is
            // 0.
            double product1 = ((maxMinusAvg / maxMinusMin) * f_min) * (Math.log10(f_min / f_avg) * f_min);
            double product2 = ((avgMinusMin / maxMinusMin) * f_max) * (Math.log10(f_max / f_avg) * f_max);

            // Estimate of bin entropy error for bin[i] based on neighbors
            double Ej = (product1 + product2) * bin.getWidth();

            // A NaN error, for instance from a zero-width bin's infinite density, becomes a tiny
            // positive value so that totalError stays a number.
            if (Double.isNaN(Ej)) {
                Ej = 1e-30;
            }

            // Integer bins that contain a single integer value in the range get a 0 error and zero
            // relative uncertainty
            bin.entropyError = Ej;

            // the following if statement only applies to datasets containing integers
             if (isIntegerInput) {
                 // A single-value integer bin (width 1) cannot be split, so its error is cleared
                 // to 0 for the split search. totalError still adds the unzeroed Ej.
                 if (bin.getWidth() == 1) {
                     bin.entropyError = 0.0;
                 }
             }
            bin.discreteDensity = bin.getDiscreteProb(totalPoints);
            totalError += Ej;
        }

        // NEXT: Do a search for the bin with the greatest entropy error to split.
        int maxIndex = 0;
        for (int i = 0; i < n; i++) {
            Bin bin = binsToEvaluate.get(i);
            Bin Maxbin = binsToEvaluate.get(maxIndex);
            // This allows only bins over a certain size to be considered for split
            if (bin.entropyError > Maxbin.entropyError && bin.getCount() > 1) {
                maxIndex = i;
            }

            // this allows bins that have a relative probability > cut to be considered most important for splitting
            // This works essentially as a forced split which overrides entropy-based splits
            double discreteProbabilityOfBin = bin.getDiscreteProb(totalPoints);
            // Any splittable bin holding more than 20% of all points takes precedence. The first
            // such bin in bound order wins immediately.
            if (discreteProbabilityOfBin > discreteProbabilityLimitMustSplit && bin.getCount() >= 1 && bin.getWidth() > (isIntegerInput ? 1 : 0)) {
                maxIndex = i;
                break;
            }
        }

        // A later pass overrides both choices above. It picks the last interior bin next to an
        // empty neighbour, unless it first meets a zero-width bin, which ends the pass.
        for (int j=1; j<n-1; j++)
        {
            Bin bin1 = binsToEvaluate.get(j);
            Bin bin0 = binsToEvaluate.get(j-1);
            Bin bin2 = binsToEvaluate.get(j+1);
            if (bin0.getDiscreteProb(totalPoints) == 0 || bin2.getDiscreteProb(totalPoints) == 0)
            {
                // This checks for minimum bin size. If the bin to be split is smaller than a lower value then stop the split
                if (Math.abs(bin1.lowerBound - bin1.upperBound) < (isIntegerInput ? 1 : 1e-10)) {
                    break;
                }
                maxIndex = j;
            }
        }

        // In forced mode bestBinToSplit is left untouched here, because refineBins assigns it from
        // the candidate search.
        if (!forceSplits) {
            // bestBinToSplit is the bin that we want the code to split next. Initial value = initial
            bestBinToSplit = binsToEvaluate.get(maxIndex);
        }
        return totalError;
    }

    /**
     * Return the resulting bins after refinement
     */
    public List<Bin> getBins() {
        return bins;
    }

    // ---- Utilities for reading/writing CSV files ----

    /**
     * Reads a column of CSV data to a double[] array.
     * @param csvPath Path to input CSV file
     * @param columnIndex Zero-based index of the column
     * @param isIntegerInput Boolean flag set by user to indicate whether data is real or integer
     */
    public static double[] readCSVColumn(String csvPath, int columnIndex, boolean isIntegerInput) throws IOException {
        List<Double> dataList = new ArrayList<>();
        try (BufferedReader br = Files.newBufferedReader(Paths.get(csvPath))) {
            String line;
            boolean firstLine = true;
            while ((line = br.readLine()) != null) {
                String[] parts = line.split(",");
                // Rows too short for the column are skipped without clearing firstLine, so a
                // header can come after them.
                if (parts.length <= columnIndex) continue;
                String col = parts[columnIndex].trim();
                try {
                    if (isIntegerInput) {
                        int val = Integer.parseInt(col);
                        dataList.add((double)val);
                    } else {
                        double val = Double.parseDouble(col);
                        dataList.add(val);
                    }
                } catch (NumberFormatException e) {
                    // Skips headers or non-numeric
                    if (firstLine) {
                        firstLine = false;
                        continue;
                    }
                }
                firstLine = false;
            }
        }
        double[] data = new double[dataList.size()];
        for (int i = 0; i < data.length; i++) data[i] = dataList.get(i);
        return data;
    }

    /**
     * Reads bin bounds from CSV.
     * Usage: binBounds.csv file is comprised of 1 or 2 columns. The first column entry may be a header.
     * If 1 column, then the entry is the bin midpoint (header not included). If two columns, then the first column
     * is the lower bound of the bin and the second column is the upper bound of the bin, respectively
     * @param binBoundsCsv Path to .csv file containing bin bounds as detailed above
     */
    public static List<double[]> readBinBoundsCSV(String binBoundsCsv) throws IOException {
        List<double[]> boundsList = new ArrayList<>();
        try (BufferedReader br = Files.newBufferedReader(Paths.get(binBoundsCsv))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // Remove BOM if present
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                // Remove leading/trailing double quotes
                if (line.startsWith("\"") && line.endsWith("\"")) {
                    line = line.substring(1, line.length()-1);
                }
                // Detect if comma-separated or only one column
                String[] parts;
                if (line.contains(",")) {
                    parts = line.split(",");
                } else if (line.matches(".*[0-9.]\\s*-.*")) {
                    // Handles potential case for "x-y", but user should use commas
                    parts = line.split("(?<=[0-9.])\\s*-");
                } else {
                    // Single number
                    parts = new String[]{line};
                }
                // Clean each part
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = parts[i].trim();
                    if (parts[i].startsWith("\"") && parts[i].endsWith("\"")) {
                        parts[i] = parts[i].substring(1, parts[i].length()-1);
                    }
                }
                try {
                    if (parts.length == 1) {
                        // Single value: bin with zero width
                        double val = Double.parseDouble(parts[0]);
                        // A single value becomes a zero-width bin [v,v] that only catches exact
                        // matches.
                        boundsList.add(new double[]{val, val});
                    } else if (parts.length == 2) {
                        double lower = Double.parseDouble(parts[0]);
                        double upper = Double.parseDouble(parts[1]);
                        boundsList.add(new double[]{lower, upper});
                    } else {
                        System.err.println("Warning: Ignoring malformed bin bounds line: " + line);
                    }
                } catch (NumberFormatException e) {
                    // Likely a header or non-numeric
                    System.err.println("Warning: Skipping line due to parse error: " + line);
                }
            }
        }
        return boundsList;
    }

    /**
     * Write out bin output in the following standard bin write format.
     * splitNumber, lowerBound, upperBound, count, probability, entropyerror, midpoint, density
     */
    public static void writeBinsToCSV(String outPath, List<Bin> bins, int totalPoints, boolean isIntegerInput) throws IOException {
        try (BufferedWriter bw = Files.newBufferedWriter(Paths.get(outPath))) {
            bw.write("splitNumber,lowerBound,upperBound,count,probability,entropyerror,midpoint,density\n");
            for (Bin bin : bins) {
                if (isIntegerInput) {
                    // Integer output truncates the bounds and the midpoint to int.
                    bw.write(String.format(Locale.US, "%d,%d,%d,%d,%.2e,%.2e,%d,%.2e\n",
                            bin.splitNumber,
                            (int) bin.lowerBound,
                            (int) bin.upperBound,
                            bin.getCount(),
                            bin.discreteDensity, // discrete probability
                            bin.entropyError,
                            (int) bin.getMidPoint(),
                            bin.getContinuousDensity(totalPoints))); // continuous density
                } else {
                    bw.write(String.format(Locale.US, "%d,%.6f,%.6f,%d,%.2e,%.2e,%.6f,%.2e\n",
                            bin.splitNumber,
                            bin.lowerBound,
                            bin.upperBound,
                            bin.getCount(),
                            bin.discreteDensity, // discrete probability
                            bin.entropyError,
                            bin.getMidPoint(),
                            bin.getContinuousDensity(totalPoints))); // continuous density
                }
            }
        }
    }

    /**
     * Main method (program entry point).  The target error can be placed to 0 if fixed widths are desired.
     */
    public static void main(String[] args) {
        // Argument list:
        // args[0]: inputCsv path
        // args[1]: outputCsv path
        // args[2]: isIntegerInput (true/false)
        // args[3]: binningMode ("dynamic", "forced", "fixedwidth", "fixedbounds"). Fixedbounds only available if binbounds file provided at command line
        // args[4]: numberBins (integer)
        // args[5]: targetEntropyError (float/double)
        // For 'fixedbounds', provide binbounds.csv as 7th argument

        if (args.length < 6) {
            System.err.println("Usage: java DynamicDiscretizer <input.csv> <output.csv> <isIntegerInput> <binningMode> <numberBins> <targetEntropyError> [<binBounds.csv>]");
            System.err.println("binningMode options: dynamic | forced | fixedwidth | fixedbounds");
            System.err.println("Examples:");
            System.err.println("  java DynamicDiscretizer data.csv bins.csv true dynamic 10 0.05");
            System.err.println("  java DynamicDiscretizer data.csv bins.csv true forced 10 0.05");
            System.err.println("  java DynamicDiscretizer data.csv bins.csv false fixedwidth 8 0");
            System.err.println("  java DynamicDiscretizer data.csv bins.csv false fixedbounds 6 0 binbounds.csv");
            System.exit(1);
        }

        String inputCsv = args[0];
        String outputCsv = args[1];
        boolean isIntegerInput = Boolean.parseBoolean(args[2]);

        String binningMode = args[3].toLowerCase();

        int numberBins = 0;
        double targetEntropyError = 0.0;
        // Try to parse numberBins
        try {
            numberBins = Integer.parseInt(args[4]);
            // Zero is rejected as well, because fixed-width mode divides the range by numberBins.
            if (numberBins <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            System.err.println("Error: numberBins must be a positive integer.");
            return;
        }
        // Try to parse targetEntropyError
        try {
            targetEntropyError = Double.parseDouble(args[5]);
            // Zero is accepted, although the message says positive.
            if (targetEntropyError < 0.0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            System.err.println("Error: targetEntropyError must be a positive number.");
            return;
        }

        List<double[]> binBoundList = null;
        if (binningMode.equals("fixedbounds")) {
            if (args.length < 7) {
                System.err.println("fixedbounds mode requires path to binbounds.csv as final argument.");
                return;
            }
            try {
                binBoundList = readBinBoundsCSV(args[6]);
            } catch (IOException e) {
                System.err.println("Error reading binbounds file: " + e.getMessage());
                return;
            }
        }
        try {
            // Read data from input CSV file
            double[] data = readCSVColumn(inputCsv, 0, isIntegerInput);
            if (data.length == 0) {
                System.err.println("No data found in column 0");
                return;
            }

            // Construct the discretizer object
            DynamicDiscretizer discretizer = new DynamicDiscretizer(data, isIntegerInput, binningMode, targetEntropyError, numberBins, binBoundList);
            // Refine bins (this will handle all modes)
            discretizer.refineBins();
            // Get the final bins
            List<Bin> bins = discretizer.getBins();
            // Write output CSV file
            writeBinsToCSV(outputCsv, bins, data.length, isIntegerInput);
        } catch (IOException e) {
            System.err.println("File I/O error: " + e.getMessage());
        }
    }
}

package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.List;

/**
 * Comparison of an estimated structure against the true one.
 *
 * <p>Two structural Hamming distances are reported: a half-credit one, in which
 * reversed and unresolved edges count half an error, and the textbook count, in
 * which every missing, spurious, reversed or unresolved edge counts one.
 *
 * <p>The balanced scoring function (BSF) aggregates matches, omissions and additions,
 * normalised by the true edge count and by the count of absent true edges, in
 * {@code [-1, 1]}, higher is better.
 */
public final class StructureMetrics {

    private StructureMetrics() {
    }

    public static class Result {
        public int variableCount;
        public int trueEdges;
        public int estimatedEdges;
        /** Edges recovered with the correct orientation (or the same edge type). */
        public int arcsExact;
        /** Edges present in both but oriented the wrong way. */
        public int arcsReversed;
        /** True edges whose orientation the estimate left unresolved or marked differently (half credit). */
        public int arcsLeftUndirected;
        /** True edges absent from the estimate. */
        public int arcsMissing;
        /** Estimated edges absent from the truth. */
        public int arcsSpurious;
        /** SHD with half credit for reversed and unresolved edges. */
        public double shdHalfCredit;
        /** Textbook SHD: missing, spurious, reversed and unresolved edges each count one. */
        public double shdTextbook;
        /** Arc-level precision, with reversals and undirected edges counted by their credit. */
        public double precision;
        /** Arc-level recall. */
        public double recall;
        public double f1;
        /** Balanced scoring function: credit and omissions normalised by the true edge count, additions by the count of absent true edges, in {@code [-1, 1]}. */
        public double bsf;
        /** Adjacency-level precision: skeleton edges present in the truth, orientation ignored. */
        public double adjacencyPrecision;
        /** Adjacency-level recall. */
        public double adjacencyRecall;
        public double adjacencyF1;
        /** Total symmetric difference of the per-variable Markov blankets. */
        public int markovBlanketError;

        public List<String> summaryLines() {
            List<String> lines = new ArrayList<>();
            lines.add(String.format("edges: %d true, %d estimated", trueEdges, estimatedEdges));
            lines.add(String.format("exact %d, reversed %d, undirected %d, missing %d, spurious %d",
                    arcsExact, arcsReversed, arcsLeftUndirected, arcsMissing, arcsSpurious));
            lines.add(String.format("SHD %.1f (half-credit) / %.0f (textbook), BSF %.3f, F1 %.3f",
                    shdHalfCredit, shdTextbook, bsf, f1));
            lines.add(String.format("adjacency P %.3f R %.3f F1 %.3f, Markov-blanket error %d",
                    adjacencyPrecision, adjacencyRecall, adjacencyF1, markovBlanketError));
            return lines;
        }

        @Override
        public String toString() {
            return String.join("; ", summaryLines());
        }
    }

    public static Result compare(CausalGraph truth, CausalGraph estimate) {
        int n = truth.size();
        if (n != estimate.size()) {
            // Both graphs must index the same variables in the same order; only the count is
            // checked.
            throw new IllegalArgumentException("Graphs cover different variable counts");
        }
        Result result = new Result();
        result.variableCount = n;
        result.trueEdges = truth.getEdgeCount();
        result.estimatedEdges = estimate.getEdgeCount();
        int exact = 0;
        int reversed = 0;
        int leftUndirected = 0;
        int missing = 0;
        int spurious = 0;
        // Each true edge lands in exactly one of missing, exact, left undirected or reversed, so
        // those four add up to trueEdges.
        for (int[] edge : truth.edgeList()) {
            int a = edge[0];
            int b = edge[1];
            if (!estimate.isAdjacent(a, b)) {
                missing++;
                continue;
            }
            boolean trueArcAB = truth.isDirected(a, b);
            boolean trueArcBA = truth.isDirected(b, a);
            if (!trueArcAB && !trueArcBA) {
                // Compare the full edge type (the mark in both directions), so only edges in the exact same state match.
                if (sameEdgeType(truth, estimate, a, b)) {
                    exact++;
                } else {
                    leftUndirected++;
                }
                continue;
            }
            // True oriented arc: unresolved in the estimate earns half credit; an oriented arc agreeing in direction is exact, a reversal earns half credit too.
            if (estimate.isUndirected(a, b) || estimate.isBidirected(a, b) || hasCircle(estimate, a, b)) {
                leftUndirected++;
            } else if (estimate.isDirected(a, b) == trueArcAB) {
                exact++;
            } else {
                reversed++;
            }
        }
        for (int[] edge : estimate.edgeList()) {
            if (!truth.isAdjacent(edge[0], edge[1])) {
                spurious++;
            }
        }
        result.arcsExact = exact;
        result.arcsReversed = reversed;
        result.arcsLeftUndirected = leftUndirected;
        result.arcsMissing = missing;
        result.arcsSpurious = spurious;
        double unoriented = reversed + leftUndirected;
        // Reversed and unresolved edges earn half a true positive each: 3 exact, 1 reversed and 1
        // undirected give tp = 4.
        double tp = exact + unoriented / 2.0;
        // Every unordered pair of variables is a possible edge: n = 5 gives 10.
        double positives = n * (n - 1) / 2.0;
        double negatives = positives - result.trueEdges;
        double fp = spurious;
        double tn = negatives - fp;
        double fn = result.trueEdges - tp;
        // The denominator counts each unoriented edge in full although tp credits it half, so they
        // lower precision.
        result.precision = (exact + unoriented + fp) > 0 ? tp / (exact + unoriented + fp) : 0.0;
        result.recall = (tp + fn) > 0 ? tp / (tp + fn) : 0.0;
        result.f1 = (result.precision + result.recall) > 0
                ? 2 * result.precision * result.recall / (result.precision + result.recall) : 0.0;
        result.shdHalfCredit = fp + fn;
        // shdTextbook counts each reversed or unresolved edge as one, whereas shdHalfCredit (fp +
        // fn) counts them as half.
        result.shdTextbook = missing + spurious + reversed + leftUndirected;
        // Returns 0 when there are no true edges or no absent pairs, since either term would
        // divide by zero.
        result.bsf = (result.trueEdges > 0 && negatives > 0)
                ? (tp / result.trueEdges + tn / negatives - fp / negatives - fn / result.trueEdges) / 2.0 : 0.0;
        // Adjacency-level summary, orientation ignored.
        int adjacent = exact + reversed + leftUndirected;
        result.adjacencyPrecision = result.estimatedEdges > 0 ? (double) adjacent / result.estimatedEdges : 0.0;
        result.adjacencyRecall = result.trueEdges > 0 ? (double) adjacent / result.trueEdges : 0.0;
        result.adjacencyF1 = (result.adjacencyPrecision + result.adjacencyRecall) > 0
                ? 2 * result.adjacencyPrecision * result.adjacencyRecall / (result.adjacencyPrecision + result.adjacencyRecall) : 0.0;
        result.markovBlanketError = totalMarkovBlanketError(truth, estimate);
        return result;
    }

    /** True if either end of the edge carries a circle mark (mark 3); such an edge is not a completed CPDAG edge. */
    private static boolean hasCircle(CausalGraph g, int a, int b) {
        return g.markAt(a, b) == 3 || g.markAt(b, a) == 3;
    }

    /** True if the two graphs carry the same edge type, the mark in both directions, on the pair. */
    private static boolean sameEdgeType(CausalGraph truth, CausalGraph estimate, int a, int b) {
        return truth.markAt(a, b) == estimate.markAt(a, b) && truth.markAt(b, a) == estimate.markAt(b, a);
    }

    /** Symmetric difference of the per-variable Markov blankets, summed over all variables. */
    public static int totalMarkovBlanketError(CausalGraph truth, CausalGraph estimate) {
        int error = 0;
        for (int i = 0; i < truth.size(); i++) {
            error += markovBlanketError(truth, estimate, i);
        }
        return error;
    }

    public static int markovBlanketError(CausalGraph truth, CausalGraph estimate, int variable) {
        // Sized by each graph's own variable count; compare checks that the counts match, but this
        // public method does not.
        boolean[] blanketTruth = new boolean[truth.size()];
        for (int v : truth.getMarkovBlanket(variable)) {
            blanketTruth[v] = true;
        }
        boolean[] blanketEstimate = new boolean[estimate.size()];
        for (int v : estimate.getMarkovBlanket(variable)) {
            blanketEstimate[v] = true;
        }
        int differences = 0;
        for (int i = 0; i < blanketTruth.length; i++) {
            if (blanketTruth[i] != blanketEstimate[i]) {
                differences++;
            }
        }
        return differences;
    }

    /** Like {@link #compare(CausalGraph, CausalGraph)} but converts DAGs to their completed partial DAGs first. */
    public static Result compareAsCpdags(CausalGraph truthDag, CausalGraph estimate) {
        // Only DAGs are converted; a graph that is already a CPDAG or a PAG is compared as given.
        CausalGraph truthClass = truthDag.isDag() ? GraphTransforms.dagToCpdag(truthDag) : truthDag;
        CausalGraph estimateClass = estimate.isDag() ? GraphTransforms.dagToCpdag(estimate) : estimate;
        return compare(truthClass, estimateClass);
    }

}

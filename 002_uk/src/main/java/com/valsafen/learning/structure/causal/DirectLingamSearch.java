package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * DirectLiNGAM: a direct estimate of a linear non-Gaussian acyclic model. The causal order is
 * built source-first: at each step, the variable with the lowest exogeneity cost (summed squared
 * negative pairwise-likelihood ratios against the remaining variables) is taken as the next
 * exogenous variable, after which every remaining variable is replaced by its residual on it.
 *
 * <p>The order is then pruned by penalised-score regressions via {@link CausalOrderPruning}, with
 * edge orientation given by the order. All variables must be numeric.
 */
public class DirectLingamSearch {

    private final MixedDataset data;
    private final Knowledge knowledge;

    private Score score;
    private double penaltyDiscount = 1.0;
    private int maxParents = Integer.MAX_VALUE;

    private List<Integer> causalOrder = new ArrayList<Integer>();
    private double orderStrength;
    private final Set<String> requiredArcsLostToOrder = new LinkedHashSet<String>();

    public DirectLingamSearch(MixedDataset data) {
        // Knowledge.none gives the search no required or forbidden arcs to honour.
        this(data, Knowledge.none(data.getVariableCount()));
    }

    public DirectLingamSearch(MixedDataset data, Knowledge knowledge) {
        // Discrete columns are rejected here because the search reads every variable as
        // continuous.
        data.requireAllNumeric("DirectLiNGAM");
        this.data = data;
        this.knowledge = knowledge == null ? Knowledge.none(data.getVariableCount()) : knowledge;
    }

    public DirectLingamSearch withScore(Score score) {
        this.score = score;
        return this;
    }

    public DirectLingamSearch withPenaltyDiscount(double penaltyDiscount) {
        this.penaltyDiscount = penaltyDiscount;
        return this;
    }

    public DirectLingamSearch withMaxParents(int maxParents) {
        // Zero or a negative value means unlimited.
        this.maxParents = maxParents < 1 ? Integer.MAX_VALUE : maxParents;
        return this;
    }

    /** The estimated causal order, source first. */
    public List<String> getCausalOrder() {
        List<String> names = new ArrayList<String>();
        for (int v : causalOrder) names.add(data.getVariableName(v));
        return names;
    }

    /**
     * An indicative strength of the order: the margin of the weakest step,
     * {@code min over steps of (second-best cost - best cost)}; 0 when no step compared candidates.
     */
    public double getOrderStrength() {
        return orderStrength;
    }

    /** Required arcs that the estimated order contradicts, as found by the last {@link #search()}. */
    public Set<String> getRequiredArcsLostToOrder() {
        return new LinkedHashSet<String>(requiredArcsLostToOrder);
    }

    public CausalGraph search() {
        int p = data.getVariableCount();
        causalOrder = new ArrayList<Integer>();
        requiredArcsLostToOrder.clear();
        // Starts at infinity so the first compared step sets it; it is reset to 0 after the loop
        // if no step compared two candidates.
        orderStrength = Double.POSITIVE_INFINITY;

        double[][] working = new double[p][];
        for (int v = 0; v < p; v++) {
            // Standardising first lets residual treat the correlation as the regression slope.
            working[v] = NonGaussianity.standardise(data.getContinuousColumn(v));
        }

        List<Integer> remaining = new ArrayList<Integer>();
        for (int v = 0; v < p; v++) remaining.add(v);

        // The last variable needs no comparison and is appended after the loop; with no variables
        // the order stays empty.
        while (remaining.size() > 1) {
            int best = -1;
            double bestT = Double.POSITIVE_INFINITY, secondT = Double.POSITIVE_INFINITY;
            for (int j : remaining) {
                double t = exogeneityCost(working, remaining, j);
                // Strict comparison keeps the earliest variable in the remaining list on a tie.
                if (t < bestT) {
                    secondT = bestT;
                    bestT = t;
                    best = j;
                } else if (t < secondT) {
                    secondT = t;
                }
            }
            if (secondT < Double.POSITIVE_INFINITY) orderStrength = Math.min(orderStrength, secondT - bestT);
            causalOrder.add(best);
            remaining.remove(Integer.valueOf(best));
            // Must come after the removal so the chosen variable is not regressed on itself.
            for (int i : remaining) working[i] = residual(working[i], working[best]);
        }
        if (!remaining.isEmpty()) causalOrder.add(remaining.get(0));
        if (orderStrength == Double.POSITIVE_INFINITY) orderStrength = 0.0; // no step compared candidates

        return prune();
    }

    private double exogeneityCost(double[][] working, List<Integer> remaining, int j) {
        double total = 0.0;
        for (int i : remaining) {
            if (i == j) continue;
            double r = NonGaussianity.pairwiseLikelihoodRatio(working[j], working[i]);
            // Only negative ratios count, so a candidate with no negative ratio costs zero and is
            // exogenous-looking.
            double shortfall = Math.min(0.0, r);
            total += shortfall * shortfall;
        }
        return total;
    }

    /** The least-squares residual of {@code y} on the standardised {@code x}, re-standardised. */
    private static double[] residual(double[] y, double[] x) {
        double rho = NonGaussianity.correlation(x, y);
        double[] out = new double[y.length];
        for (int i = 0; i < y.length; i++) out[i] = y[i] - rho * x[i];
        return NonGaussianity.standardise(out);
    }

    private CausalGraph prune() {
        // Falls back to a SEM BIC score using this search's penalty discount when no score has
        // been set.
        Score s = score != null ? score : new SemBicScore(data, penaltyDiscount);
        CausalGraph graph = CausalOrderPruning.prune(data, knowledge, s, causalOrder, maxParents);
        // Found against the order alone, so required arcs pointing against the order are reported
        // even though pruning cannot add them.
        requiredArcsLostToOrder.addAll(CausalOrderPruning.requiredArcsLostToOrder(data, knowledge, causalOrder));
        return graph;
    }

    @Override
    public String toString() {
        return "DirectLiNGAM(variables=" + data.getVariableCount() + ", order=" + Arrays.toString(getCausalOrder().toArray()) + ")";
    }
}

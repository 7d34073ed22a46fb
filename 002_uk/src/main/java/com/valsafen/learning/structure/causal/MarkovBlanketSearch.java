package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Discovery of the Markov blanket of a single target variable: the parents, children and
 * spouses that shield it from the rest of the network.
 *
 * Two procedures are offered, a grow-shrink pass by conditional independence and a score-based
 * variant that makes the same two passes against a {@link Score}. The blanket {@code B(X)} they
 * aim for is defined by:
 * <ul>
 *   <li>{@code X} is independent of every variable outside {@code B(X)} given {@code B(X)};</li>
 *   <li>no proper subset of {@code B(X)} has that property.</li>
 * </ul>
 */
public class MarkovBlanketSearch {

    public static final int DEFAULT_MAX_SIZE = 20;

    private final int target;
    private final IndependenceTest test;
    private final Score score;
    private int maxSize = DEFAULT_MAX_SIZE;
    private Knowledge knowledge;

    public MarkovBlanketSearch(int target, IndependenceTest test) {
        this(target, test, null);
    }

    public MarkovBlanketSearch(int target, Score score) {
        this(target, null, score);
    }

    private MarkovBlanketSearch(int target, IndependenceTest test, Score score) {
        // Exactly one of test or score is non-null here, because the public constructors pass null
        // for the other.
        int variables = test != null ? test.getVariableCount() : score.getVariableCount();
        if (target < 0 || target >= variables) {
            throw new IllegalArgumentException(
                    "Target " + target + " is outside the " + variables + " variables");
        }
        this.target = target;
        this.test = test;
        this.score = score;
    }

    /** Cap the blanket size; the grow phase stops there. Default 20. */
    public MarkovBlanketSearch withMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    /**
     * Variables with a protected arc into the target start in the blanket and are never removed;
     * variables forbidden in both directions are never admitted.
     */
    public MarkovBlanketSearch withKnowledge(Knowledge knowledge) {
        this.knowledge = knowledge;
        return this;
    }

    /**
     * Grow-shrink by conditional independence: grow the blanket one variable at a time, taking
     * the most significant dependence on the target given the blanket, then shrink it by
     * discarding members the rest already accounts for.
     */
    public int[] growShrink() {
        if (test == null) {
            throw new IllegalStateException("growShrink needs an independence test; this search "
                    + "was built with a score, so call scoreBased instead");
        }
        int variables = test.getVariableCount();
        // Seeded members count toward maxSize. If there are more of them than the cap, no grow
        // step runs.
        Set<Integer> blanket = new LinkedHashSet<>(seeded(variables));

        // Grow: while something outside the blanket still depends on X given the blanket, admit
        // the strongest dependence found. Repeat until nothing new is dependent.
        boolean grew = true;
        while (grew && blanket.size() < maxSize) {
            grew = false;
            int strongest = -1;
            // Lowest p-value among dependent results wins. Strict < keeps the lowest index on
            // equal p-values.
            double strongestP = Double.MAX_VALUE;
            int[] given = toArray(blanket);
            for (int v = 0; v < variables; v++) {
                if (v == target || blanket.contains(v) || forbidden(v)) {
                    continue;
                }
                IndependenceTest.Result result = test.checkIndependence(target, v, given);
                // Invalid results are skipped rather than treated as dependence, so a variable the
                // test cannot judge never enters.
                if (!result.isValid() || !result.isDependent()) {
                    continue;
                }
                if (result.getPValue() < strongestP) {
                    strongestP = result.getPValue();
                    strongest = v;
                }
            }
            if (strongest >= 0) {
                blanket.add(strongest);
                grew = true;
            }
        }

        // Shrink: a member that the other members already screen off only inflates the blanket.
        boolean shrank = true;
        while (shrank) {
            shrank = false;
            // Iterate over a copy because blanket is replaced mid-loop. After each removal the
            // scan restarts from the first member, since screening-off depends on the whole
            // remaining set.
            for (Integer member : new ArrayList<>(blanket)) {
                if (required(member)) {
                    continue;
                }
                Set<Integer> without = new LinkedHashSet<>(blanket);
                without.remove(member);
                IndependenceTest.Result result =
                        test.checkIndependence(target, member, toArray(without));
                // Invalid results count as "keep", so only a valid independence verdict removes a
                // member.
                if (result.isValid() && result.isIndependent()) {
                    blanket = without;
                    shrank = true;
                    break;
                }
            }
        }
        return toArray(blanket);
    }

    /**
     * The same two passes against a local score: admit the variable that most improves the
     * target's local score, then drop members whose removal improves it.
     */
    public int[] scoreBased() {
        if (score == null) {
            throw new IllegalStateException("scoreBased needs a score; this search was built with "
                    + "an independence test, so call growShrink instead");
        }
        int variables = score.getVariableCount();
        Set<Integer> blanket = new LinkedHashSet<>(seeded(variables));
        // The baseline is the target's score with just the seeded parents, or with none. A
        // variable is admitted only if it strictly beats this.
        double current = score.localScore(target, toArray(blanket));

        boolean grew = true;
        while (grew && blanket.size() < maxSize) {
            grew = false;
            int best = -1;
            // Starting bestGain at the current score means a variable is added only when it
            // strictly raises the score. Zero improvement ends the grow pass.
            double bestGain = current;
            for (int v = 0; v < variables; v++) {
                if (v == target || blanket.contains(v) || forbidden(v)) {
                    continue;
                }
                Set<Integer> with = new LinkedHashSet<>(blanket);
                with.add(v);
                // This local shadows the score field, hence this.score on the same line.
                double score = this.score.localScore(target, toArray(with));
                if (score > bestGain) {
                    bestGain = score;
                    best = v;
                }
            }
            if (best >= 0) {
                blanket.add(best);
                current = bestGain;
                grew = true;
            }
        }

        boolean shrank = true;
        while (shrank) {
            shrank = false;
            for (Integer member : new ArrayList<>(blanket)) {
                if (required(member)) {
                    continue;
                }
                Set<Integer> without = new LinkedHashSet<>(blanket);
                without.remove(member);
                double score = this.score.localScore(target, toArray(without));
                // Strict > means a member whose removal leaves the score unchanged stays. Each
                // accepted removal raises current, so this loop ends.
                if (score > current) {
                    blanket = without;
                    current = score;
                    shrank = true;
                    break;
                }
            }
        }
        return toArray(blanket);
    }

    /**
     * A DAG over the blanket members plus the target, learned with BOSS on a table restricted to
     * those variables.
     *
     * @param blanket        the blanket as returned by {@link #growShrink()} or {@link #scoreBased()}
     * @param dataset        the table to score against
     * @param penaltyDiscount the BIC penalty discount; larger learns a sparser neighbourhood
     */
    public CausalGraph localGraph(int[] blanket, DiscreteDataset dataset, double penaltyDiscount) {
        int[] vars = new int[blanket.length + 1];
        System.arraycopy(blanket, 0, vars, 0, blanket.length);
        vars[blanket.length] = target;
        // Sorting keeps the columns in original index order, so local index j maps back to
        // vars[j]. The target's place varies with its index.
        Arrays.sort(vars);

        // Rebuild the rows of the chosen columns as state labels, so the restricted table can be
        // built the same way as any table read from rows.
        List<String> names = new ArrayList<>(vars.length);
        List<int[]> columns = new ArrayList<>(vars.length);
        List<List<String>> labels = new ArrayList<>(vars.length);
        for (int v : vars) {
            names.add(dataset.getVariableName(v));
            columns.add(dataset.getColumn(v));
            labels.add(dataset.getStateLabels(v));
        }
        List<List<String>> rows = new ArrayList<>(dataset.getRowCount());
        for (int r = 0; r < dataset.getRowCount(); r++) {
            List<String> row = new ArrayList<>(vars.length);
            for (int j = 0; j < vars.length; j++) {
                // Column values are taken as indexes into that variable's state labels. fromRows
                // re-derives the states from the labels, so states never seen in these rows
                // disappear from the local table.
                row.add(labels.get(j).get(columns.get(j)[r]));
            }
            rows.add(row);
        }
        DiscreteDataset local = DiscreteDataset.fromRows(names, rows);
        return new BossSearch(new CachedScore(new DiscreteBicScore(local, penaltyDiscount))).search();
    }

    /** The blanket's members resolved to their names. */
    public static List<String> namesOf(int[] blanket, List<String> names) {
        List<String> result = new ArrayList<>(blanket.length);
        for (int member : blanket) {
            result.add(names.get(member));
        }
        return result;
    }

    /** What the knowledge insists on before either pass has run: required variables, nothing less. */
    private List<Integer> seeded(int variables) {
        List<Integer> seed = new ArrayList<>();
        if (knowledge == null) {
            return seed;
        }
        for (int v = 0; v < variables; v++) {
            // The target is skipped even if the knowledge protects an arc from it to itself, so it
            // never joins its own blanket.
            if (v != target && required(v)) {
                seed.add(v);
            }
        }
        return seed;
    }

    /** True only when the arc is forbidden in both directions, which is what "excluded" means. */
    private boolean forbidden(int v) {
        // An arc forbidden in only one direction does not exclude the variable. It can still join
        // as a parent or child the other way round.
        return knowledge != null
                && knowledge.isForbidden(v, target) && knowledge.isForbidden(target, v);
    }

    private boolean required(int v) {
        return knowledge != null && knowledge.isProtected(v, target);
    }

    private static int[] toArray(Set<Integer> set) {
        int[] result = new int[set.size()];
        int i = 0;
        for (Integer value : set) {
            result[i++] = value;
        }
        // Sorted output gives the tests and scores the same set in the same order whatever the
        // insertion order was.
        Arrays.sort(result);
        return result;
    }
}

/*
 * Finds groups of variables whose data columns map onto each other one-to-one, then uses those
 * groups to prune a causal graph. The static factory joins qualifying pairs with a union-find
 * forest, picks a representative for each group and stores it per variable. collapse then deletes
 * edges from non-representative members to anything except their representative, so find must run
 * before collapse.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups variables whose columns determine each other one-to-one, choosing
 * the variable with the smallest name in each group as its representative.
 */
final class Twins {
    /**
     * Maps each variable index to its group's representative; a variable with no twin maps to
     * itself.
     */
    private final int[] representative;
    /**
     * True once any pair has been joined; collapse returns early when it is false.
     */
    private final boolean any;

    private Twins(int[] representative, boolean any) {
        this.representative = representative;
        this.any = any;
    }

    static Twins find(DiscreteDataset data) {
        int n = data.getVariableCount();
        int[] parent = new int[n];
        for (int v = 0; v < n; v++) {
            parent[v] = v;
        }
        boolean any = false;
        for (int first = 0; first < n; first++) {
            // Constant columns are skipped, and a constant second column then fails the
            // equal-count check below.
            if (distinct(data, first) < 2) {
                continue;
            }
            for (int second = first + 1; second < n; second++) {
                // A one-to-one mapping needs equal value counts, so 3 versus 2 distinct values is
                // rejected before any row scan.
                if (distinct(data, first) != distinct(data, second)) {
                    continue;
                }
                // Both directions are checked: {0,1,2} determines {0,0,1}, but not the reverse.
                if (determines(data, first, second) && determines(data, second, first)) {
                    union(parent, first, second);
                    any = true;
                }
            }
        }
        List<String> names = data.getVariableNames();
        Map<Integer, Integer> chosen = new HashMap<>();
        for (int v = 0; v < n; v++) {
            int root = find(parent, v);
            Integer held = chosen.get(root);
            // The comparison is strict, so when two names are equal the lower index is kept.
            if (held == null || names.get(v).compareTo(names.get(held)) < 0) {
                chosen.put(root, v);
            }
        }
        int[] representative = new int[n];
        for (int v = 0; v < n; v++) {
            representative[v] = chosen.get(find(parent, v));
        }
        return new Twins(representative, any);
    }

    boolean any() {
        return any;
    }

    int representativeOf(int v) {
        return representative[v];
    }

    /**
     * Removes edges from non-representative twins to variables other than their
     * representative, recording the representative as the separating set.
     */
    int collapse(CausalGraph graph, Map<Long, int[]> separatingSets, Map<Long, Double> separatingPValues) {
        if (!any) {
            return 0;
        }
        List<int[]> remove = new ArrayList<>();
        for (int[] edge : graph.edgeList()) {
            // Example: with group {2,5} whose representative is 2, edge (5,7) is queued with
            // separating set {2}, while (2,5) stays. The break queues each edge once.
            for (int k = 0; k < 2; k++) {
                int twin = edge[k];
                int other = edge[1 - k];
                int rep = representative[twin];
                if (rep != twin && other != rep) {
                    remove.add(new int[] {twin, other, rep});
                    break;
                }
            }
        }
        // Edges are queued during the scan and removed afterwards, so the scan works on the edges
        // present at the start.
        for (int[] r : remove) {
            graph.removeEdge(r[0], r[1]);
            long key = SeparatorSearch.pairKey(r[0], r[1]);
            separatingSets.put(key, new int[] {r[2]});
            // A p-value of 1.0 is stored with the representative as the separating set.
            separatingPValues.put(key, 1.0);
        }
        return remove.size();
    }

    private static int distinct(DiscreteDataset data, int v) {
        BitSet seen = new BitSet();
        for (int value : data.getColumn(v)) {
            seen.set(value);
        }
        return seen.cardinality();
    }

    /** True when each value of column a maps to a single value of column b. */
    private static boolean determines(DiscreteDataset data, int a, int b) {
        int[] valuesA = data.getColumn(a);
        int[] valuesB = data.getColumn(b);
        // Indexed by a's values, which must lie in [0, getStateCount(a)); -1 marks a value not yet
        // seen. Example: a=[0,1,0] with b=[2,3,4] fails at row 2.
        int[] seen = new int[data.getStateCount(a)];
        Arrays.fill(seen, -1);
        for (int r = 0; r < valuesA.length; r++) {
            if (seen[valuesA[r]] < 0) {
                seen[valuesA[r]] = valuesB[r];
            } else if (seen[valuesA[r]] != valuesB[r]) {
                return false;
            }
        }
        return true;
    }

    private static int find(int[] parent, int v) {
        while (parent[v] != v) {
            // Path halving points each visited node at its grandparent, which shortens later
            // lookups.
            parent[v] = parent[parent[v]];
            v = parent[v];
        }
        return v;
    }

    private static void union(int[] parent, int a, int b) {
        parent[find(parent, a)] = find(parent, b);
    }
}

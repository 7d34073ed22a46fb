package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

/**
 * Per-child parent legality compiled to bitmasks once per run. A parent set is legal when it
 * contains every required parent and is a subset of the allowed ones.
 */
class ExactConstraints {

    private final int variableCount;
    private final int[] allowedParents;

    private final int[] requiredParents;

    /** Per child, the variables that are neither required parents nor in a required adjacency with it. */
    private final int[] droppable;

    private ExactConstraints(int variableCount, int[] allowedParents, int[] requiredParents, int[] droppable) {
        this.variableCount = variableCount;
        this.allowedParents = allowedParents;
        this.requiredParents = requiredParents;
        this.droppable = droppable;
    }

    /**
     * @param knowledge the constraints for this analysis
     * @return masks for every child
     * @throws StructureLearningException when there are more than 30 variables, or an arc is both
     *             required and forbidden
     */
    static ExactConstraints from(Knowledge knowledge) {
        int n = knowledge.getVariableCount();
        // Bit n of the all-variables mask must fit in a signed int; 30 keeps 1 << n and (1 << n) -
        // 1 positive.
        if (n > 30) {
            throw new StructureLearningException("Subset masks are 32-bit, so at most 30 variables can be "
                    + "addressed; got " + n);
        }
        int all = (1 << n) - 1;
        int[] allowed = new int[n];
        int[] required = new int[n];
        int[] droppable = new int[n];
        for (int v = 0; v < n; v++) {
            int fixed = 0;
            for (int u = 0; u < n; u++) {
                if (u == v) {
                    continue;
                }
                if (knowledge.isAllowed(u, v)) {
                    allowed[v] |= 1 << u;
                }
                if (knowledge.isRequired(u, v)) {
                    required[v] |= 1 << u;
                }
                if (knowledge.isRequiredAdjacency(u, v)) {
                    fixed |= 1 << u;
                }
            }
            // A required parent that is not allowed means no legal parent set exists for this
            // child.
            if ((required[v] & ~allowed[v]) != 0) {
                throw new StructureLearningException("An arc into " + knowledge.nameOf(v)
                        + " is required and also forbidden by another constraint");
            }
            // The child itself is never droppable, nor any required parent or required neighbour.
            droppable[v] = all & ~(fixed | required[v]) & ~(1 << v);
        }
        return new ExactConstraints(n, allowed, required, droppable);
    }

    int getVariableCount() {
        return variableCount;
    }

    /**
     * Whether {@code parents} contains every required parent and is a subset of the allowed ones.
     */
    boolean isLegalParentSet(int child, int parents) {
        // Example: allowed 0b0110 and required 0b0100 accept 0b0100 and 0b0110 but reject 0b0010
        // and 0b1100.
        return (parents & ~allowedParents[child]) == 0
                && (requiredParents[child] & ~parents) == 0;
    }

    /**
     * The variables that are neither required parents of {@code child} nor in a required
     * adjacency with it.
     */
    int droppable(int child) {
        return droppable[child];
    }

    /**
     * Ascending member indices of a 32-bit subset.
     */
    static int[] members(int mask) {
        int[] out = new int[Integer.bitCount(mask)];
        int at = 0;
        // Unsigned shift, so a mask with the top bit set still ends.
        for (int i = 0; mask != 0; i++, mask >>>= 1) {
            if ((mask & 1) != 0) {
                out[at++] = i;
            }
        }
        return out;
    }
}

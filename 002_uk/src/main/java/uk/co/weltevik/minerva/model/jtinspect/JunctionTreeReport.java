package uk.co.weltevik.minerva.model.jtinspect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable junction-tree inspection report: for every network, the
 * size of each clique (the product of its members' state counts) and the
 * largest and total of those sizes.
 */
public class JunctionTreeReport implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One junction-tree report per network. */
    public List<NetworkJT> networks = new ArrayList<NetworkJT>();

    /** The model-wide largest clique size in cells. */
    public double modelMaxCliqueCells;

    /** Model-wide total cells across all cliques of all networks. */
    public double modelTotalCells;

    /** The estimated model-wide memory cost in bytes. */
    public double estimatedBytes;

    /** The heap capacity the build ran against, for context. */
    public long heapMaxBytes;

    /** The simulation node state count in force. */
    public int simNodeStates;

    /** True when the model was judged infeasible. */
    public boolean infeasible;

    /**
     * Report for one network. Its size fields are in cells, and the aggregation fields stay at
     * their defaults until annotate runs.
     */
    public static class NetworkJT implements Serializable {

        private static final long serialVersionUID = 1L;

        /** The original network's connection id. */
        public String networkId;

        /** The original network's name. */
        public String networkName;

        /** One entry per clique. */
        public List<CliqueDim> cliques = new ArrayList<CliqueDim>();

        /**
         * Largest clique size among this network's cliques. widestCliqueMembers compares against
         * it exactly.
         */
        public double maxCliqueCells;

        /**
         * Sum of the cell counts of this network's cliques.
         */
        public double totalCells;

        /**
         * Estimated memory cost of this network in bytes.
         */
        public double estimatedBytes;

        /**
         * True when this network on its own was judged infeasible.
         */
        public boolean infeasible;

        /** Non-null if measuring this network failed (report is then partial). */
        public String error;

        // ---- aggregation-overlap classification ----
        // Filled by AggregationOverlap.annotate(...).

        /** Widest member count among the cliques with the maximum cell count. */
        public int maxCliqueMembers;

        /** Ids of the detected aggregation roots (empty = not an aggregation model). */
        public List<String> aggregationRootIds = new ArrayList<String>();

        /**
         * Short names of the roots, in the same order as aggregationRootIds.
         */
        public List<String> aggregationRootNames = new ArrayList<String>();

        /** Count of distinct parent variables shared pairwise between
         *  aggregation roots. */
        public int aggregationSharedParents;

        /** How many distinct aggregation roots are involved in those sharings. */
        public int aggregationRootsSharingParents;

        /** Approximate clique member count that a single aggregation
         *  variable would form, for comparison with
         *  {@code maxCliqueMembers}. */
        public int soloMaxCliqueMembers;
    }

    /**
     * Size of one clique. memberNodeIds and memberStates are parallel lists, and cells is the
     * product of memberStates. For example, state counts 4, 5 and 10 give 200 cells.
     */
    public static class CliqueDim implements Serializable {

        private static final long serialVersionUID = 1L;

        /** The clique's id. */
        public int cliqueId;

        /** Member node ids. */
        public List<String> memberNodeIds = new ArrayList<String>();

        /** Member state counts. */
        public List<Integer> memberStates = new ArrayList<Integer>();

        /** The clique table size in cells. */
        public double cells;
    }
}

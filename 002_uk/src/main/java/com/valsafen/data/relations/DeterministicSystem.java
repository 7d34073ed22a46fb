/*
 * Immutable result holder for the relations found across a table: plain, partitioned and ratio
 * relations, the columns that are determined but cannot be expressed, and the column roles. It
 * also holds the dimension and spanned counts, the number of missing equations, the per-column
 * certificates and a completeness flag. Every list argument is wrapped in a read-only view and
 * handed out as is by its getter. The wrapping does not copy: callers cannot modify the lists
 * through the getters, but changes to the original lists still show through. The two SpaceCounts
 * values are stored and returned without wrapping.
 */
package com.valsafen.data.relations;

import java.util.Collections;
import java.util.List;

/**
 * The deterministic relations found across a table's columns, with the
 * column accounting and per-column certificates.
 */
public final class DeterministicSystem {
    private final List<SystemRelation> relations;
    /**
     * Relations keyed by the state of a partition column; DeterministicFill fills each state's
     * rows separately.
     */
    private final List<PartitionedIdentity> partitioned;
    private final List<RatioRelation> ratios;
    private final List<String> determinedButUnexpressible;
    private final SpaceCounts dimension;
    private final SpaceCounts spanned;
    private final List<String> inputs;
    private final List<String> computed;
    private final List<String> unexplained;
    /**
     * Stored exactly as given; nothing here checks it against the relation or column lists.
     */
    private final int missingEquations;
    /**
     * One entry per checked column, each saying whether the column is reproduced, with its worst
     * error and envelope.
     */
    private final List<ColumnCertificate> certificate;
    private final boolean complete;

    public DeterministicSystem(List<SystemRelation> relations, List<PartitionedIdentity> partitioned,
                               List<RatioRelation> ratios, List<String> determinedButUnexpressible,
                               SpaceCounts dimension, SpaceCounts spanned, List<String> inputs,
                               List<String> computed, List<String> unexplained, int missingEquations,
                               List<ColumnCertificate> certificate, boolean complete) {
        // Collections.unmodifiableList rejects null, so every list argument must be non-null, even
        // when empty.
        this.relations = Collections.unmodifiableList(relations);
        this.partitioned = Collections.unmodifiableList(partitioned);
        this.ratios = Collections.unmodifiableList(ratios);
        this.determinedButUnexpressible = Collections.unmodifiableList(determinedButUnexpressible);
        this.dimension = dimension;
        this.spanned = spanned;
        this.inputs = Collections.unmodifiableList(inputs);
        this.computed = Collections.unmodifiableList(computed);
        this.unexplained = Collections.unmodifiableList(unexplained);
        this.missingEquations = missingEquations;
        this.certificate = Collections.unmodifiableList(certificate);
        // Stored as given; not derived here from the certificates or from the unexplained columns.
        this.complete = complete;
    }

    public List<SystemRelation> getRelations() {
        return relations;
    }

    public List<PartitionedIdentity> getPartitioned() {
        return partitioned;
    }

    public List<RatioRelation> getRatios() {
        return ratios;
    }

    public List<String> getDeterminedButUnexpressible() {
        return determinedButUnexpressible;
    }

    public SpaceCounts getDimension() {
        return dimension;
    }

    public SpaceCounts getSpanned() {
        return spanned;
    }

    public List<String> getInputs() {
        return inputs;
    }

    public List<String> getComputed() {
        return computed;
    }

    public List<String> getUnexplained() {
        return unexplained;
    }

    public int getMissingEquations() {
        return missingEquations;
    }

    public List<ColumnCertificate> getCertificate() {
        return certificate;
    }

    public boolean isComplete() {
        return complete;
    }
}

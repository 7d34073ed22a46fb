/*
 * Immutable record of a dependency fitted separately in each state of a partition column. It holds
 * the child, the term column names, one DeterministicIdentity per state, and the row count,
 * exactness flag and expression. RelationsJson.partitioned serialises it, and RelationKeys builds
 * its key from the form, the partition column and the sorted child and term names.
 */
package com.valsafen.data.relations;

import com.valsafen.data.table.JsRecord;

import java.util.Collections;
import java.util.List;

/**
 * A dependency that holds within each state of a category column, with one identity per state.
 */
public final class PartitionedIdentity {

    private final String child;
    private final String partitionColumn;
    private final IdentityForm form;
    private final List<String> terms;
    /**
     * Keyed by partition state; stored as passed, not copied.
     */
    private final JsRecord<DeterministicIdentity> byState;
    private final int rowsChecked;
    private final boolean exact;
    private final String expression;

    public PartitionedIdentity(String child, String partitionColumn, IdentityForm form,
            List<String> terms, JsRecord<DeterministicIdentity> byState, int rowsChecked, boolean exact,
            String expression) {
        this.child = child;
        this.partitionColumn = partitionColumn;
        this.form = form;
        // An unmodifiable view, so later changes to the caller's list still show through.
        this.terms = Collections.unmodifiableList(terms);
        this.byState = byState;
        this.rowsChecked = rowsChecked;
        this.exact = exact;
        this.expression = expression;
    }

    public String getChild() {
        return child;
    }

    public String getPartitionColumn() {
        return partitionColumn;
    }

    public IdentityForm getForm() {
        return form;
    }

    public List<String> getTerms() {
        return terms;
    }

    /** One identity per category state. */
    public JsRecord<DeterministicIdentity> getByState() {
        return byState;
    }

    public int getRowsChecked() {
        return rowsChecked;
    }

    public boolean isExact() {
        return exact;
    }

    public String getExpression() {
        return expression;
    }
}

/*
 * Immutable record of one fitted relation: its shape (child, terms, constant, form) and its fit
 * figures and printable expressions. DeterministicFill reads the shape and tolerance to evaluate
 * or invert the relation and reports the expression when it declines a route. withFillableRows is
 * the only way to change a value, and it gives a new copy.
 */
package com.valsafen.data.relations;

import java.util.Collections;
import java.util.List;

/**
 * An algebraic relation giving a child column from its terms: the constant plus
 * the weighted terms in affine form, otherwise the constant times each term
 * raised to its coefficient.
 */
public final class DeterministicIdentity {
    private final String child;
    private final List<IdentityTerm> terms;
    private final double constant;
    private final IdentityForm form;
    private final double maxResidual;
    /**
     * Divided by a member's sensitivity in DeterministicFill to give the error the relation
     * induces in that column.
     */
    private final double tolerance;
    private final boolean exact;
    private final int rowsChecked;
    private final int fillableRows;
    private final String expression;
    private final String nodeExpression;

    public DeterministicIdentity(String child, List<IdentityTerm> terms, double constant, IdentityForm form,
                                 double maxResidual, double tolerance, boolean exact, int rowsChecked,
                                 int fillableRows, String expression, String nodeExpression) {
        this.child = child;
        // A read-only view over the caller's list, so later changes to that list still show
        // through; a null list throws NullPointerException.
        this.terms = Collections.unmodifiableList(terms);
        this.constant = constant;
        this.form = form;
        this.maxResidual = maxResidual;
        this.tolerance = tolerance;
        this.exact = exact;
        this.rowsChecked = rowsChecked;
        this.fillableRows = fillableRows;
        this.expression = expression;
        this.nodeExpression = nodeExpression;
    }

    /**
     * Returns a new identity that shares the same terms view; this instance is unchanged.
     */
    public DeterministicIdentity withFillableRows(int rows) {
        return new DeterministicIdentity(child, terms, constant, form, maxResidual, tolerance, exact,
                rowsChecked, rows, expression, nodeExpression);
    }

    public String getChild() {
        return child;
    }

    public List<IdentityTerm> getTerms() {
        return terms;
    }

    public double getConstant() {
        return constant;
    }

    public IdentityForm getForm() {
        return form;
    }

    public double getMaxResidual() {
        return maxResidual;
    }

    public double getTolerance() {
        return tolerance;
    }

    public boolean isExact() {
        return exact;
    }

    public int getRowsChecked() {
        return rowsChecked;
    }

    public int getFillableRows() {
        return fillableRows;
    }

    public String getExpression() {
        return expression;
    }

    public String getNodeExpression() {
        return nodeExpression;
    }
}

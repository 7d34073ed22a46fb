/*
 * Immutable record of a ratio dependency: the child is reproduced from numerator over denominator
 * using a coefficient and a constant. It also keeps the fit's maximum residual, tolerance, row
 * count and exactness flag. RelationsJson.ratios writes every field. RelationKeys.ratioKey uses
 * only the three sorted column names, so two ratios over the same columns share a key whatever
 * their coefficients.
 */
package com.valsafen.data.relations;

/** That the ratio of two columns reproduces the child to within a measured tolerance. */
public final class RatioRelation {

    private final String child;
    private final String numerator;
    private final String denominator;
    /**
     * Written as JSON null when not finite, as are the constant, maxResidual and tolerance.
     */
    private final double coefficient;
    private final double constant;
    private final String expression;
    private final String nodeExpression;
    private final double maxResidual;
    private final double tolerance;
    private final int rowsChecked;
    /**
     * Stored exactly as given; nothing here derives it from maxResidual and tolerance.
     */
    private final boolean exact;

    public RatioRelation(String child, String numerator, String denominator, double coefficient,
            double constant, String expression, String nodeExpression, double maxResidual,
            double tolerance, int rowsChecked, boolean exact) {
        this.child = child;
        this.numerator = numerator;
        this.denominator = denominator;
        this.coefficient = coefficient;
        this.constant = constant;
        this.expression = expression;
        this.nodeExpression = nodeExpression;
        this.maxResidual = maxResidual;
        this.tolerance = tolerance;
        this.rowsChecked = rowsChecked;
        this.exact = exact;
    }

    public String getChild() {
        return child;
    }

    public String getNumerator() {
        return numerator;
    }

    public String getDenominator() {
        return denominator;
    }

    public double getCoefficient() {
        return coefficient;
    }

    public double getConstant() {
        return constant;
    }

    public String getExpression() {
        return expression;
    }

    public String getNodeExpression() {
        return nodeExpression;
    }

    public double getMaxResidual() {
        return maxResidual;
    }

    public double getTolerance() {
        return tolerance;
    }

    public int getRowsChecked() {
        return rowsChecked;
    }

    public boolean isExact() {
        return exact;
    }
}

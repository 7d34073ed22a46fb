/*
 * Immutable record of one candidate expression for a relation: a child, weighted terms, a
 * constant, two expression strings and a score. RelationsJson.system writes each variant of a
 * relation into its variants array.
 */
package com.valsafen.data.relations;

import java.util.Collections;
import java.util.List;

/**
 * One way the data expresses a dependency; a relation can carry several.
 */
public final class RelationVariant {

    private final String child;
    private final List<IdentityTerm> terms;
    private final double constant;
    private final String expression;
    private final String nodeExpression;
    private final double score;

    public RelationVariant(String child, List<IdentityTerm> terms, double constant, String expression,
            String nodeExpression, double score) {
        this.child = child;
        // An unmodifiable view of the caller's list, not a copy.
        this.terms = Collections.unmodifiableList(terms);
        this.constant = constant;
        this.expression = expression;
        this.nodeExpression = nodeExpression;
        this.score = score;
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

    public String getExpression() {
        return expression;
    }

    public String getNodeExpression() {
        return nodeExpression;
    }

    public double getScore() {
        return score;
    }
}

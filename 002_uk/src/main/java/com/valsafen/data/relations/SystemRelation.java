/*
 * Describes one relation among named members, with its form, its variants and the tolerance, worst
 * residual, rows checked and exactness measured for it. Everything is fixed at construction except
 * chosen and pinRefused, which only code in this package can change through the setters.
 * unoriented() gives a fresh copy with chosen reset to 0, so resetting it never touches the
 * instance other holders see.
 */
package com.valsafen.data.relations;

import java.util.Collections;
import java.util.List;

/**
 * One relation among source columns, identified by {@code key}, with the
 * {@link RelationVariant}s describing how it appears.
 */
public final class SystemRelation {

    private final String key;
    private final IdentityForm form;
    private final List<String> members;
    private final List<RelationVariant> variants;
    /**
     * Mutable, unlike the measurement fields below; changed only through setChosen.
     */
    private int chosen;
    private String pinRefused;
    private final double tolerance;
    private final double maxResidual;
    private final int rowsChecked;
    private final boolean exact;

    public SystemRelation(String key, IdentityForm form, List<String> members,
            List<RelationVariant> variants, int chosen, String pinRefused,
            double tolerance, double maxResidual, int rowsChecked, boolean exact) {
        this.key = key;
        this.form = form;
        // Collections.unmodifiableList wraps without copying, so getters cannot change these
        // lists, but later edits to the caller's lists still show through.
        this.members = Collections.unmodifiableList(members);
        this.variants = Collections.unmodifiableList(variants);
        this.chosen = chosen;
        this.pinRefused = pinRefused;
        this.tolerance = tolerance;
        this.maxResidual = maxResidual;
        this.rowsChecked = rowsChecked;
        this.exact = exact;
    }

    /**
     * Keeps pinRefused and every measurement and shares the same list contents, only chosen
     * becomes 0.
     */
    SystemRelation unoriented() {
        return new SystemRelation(key, form, members, variants, 0, pinRefused,
            tolerance, maxResidual, rowsChecked, exact);
    }

    public String getKey() {
        return key;
    }

    public IdentityForm getForm() {
        return form;
    }

    public List<String> getMembers() {
        return members;
    }

    public List<RelationVariant> getVariants() {
        return variants;
    }

    public int getChosen() {
        return chosen;
    }

    /**
     * No check is made here that the value fits the variants list.
     */
    void setChosen(int chosen) {
        this.chosen = chosen;
    }

    public String getPinRefused() {
        return pinRefused;
    }

    void setPinRefused(String pinRefused) {
        this.pinRefused = pinRefused;
    }

    public double getTolerance() {
        return tolerance;
    }

    public double getMaxResidual() {
        return maxResidual;
    }

    public int getRowsChecked() {
        return rowsChecked;
    }

    public boolean isExact() {
        return exact;
    }
}

/*
 * Wraps an integer node-type code and works out one boolean flag per known code, so exactly one
 * flag is true for codes 1, 2 and 3, and none is true for any other value.
 */
package uk.co.weltevik.minerva.util.tree.decision;

import uk.co.weltevik.minerva.util.tree.IType;

public class DTType implements IType {
    public static final int TYPE_CHANCE = 1;
    public static final int TYPE_DECISION = 2;
    public static final int TYPE_UTILITY = 3;

    public final int type;
    public final boolean chance;
    public final boolean decision;
    public final boolean utility;

    public DTType(int itype) {
        this.type = itype;
        this.chance = type == TYPE_CHANCE;
        this.decision = type == TYPE_DECISION;
        this.utility = type == TYPE_UTILITY;
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public String toString() {
        // Any code other than 1, 2 or 3 prints as N/A.
        return chance ? "C" : decision ? "D" : utility ? "U" : "N/A";
    }
}

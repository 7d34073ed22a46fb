package com.valsafen.api.model;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;

/** A state of a node. */
public class State {

    private final ExtendedState logicState;

    State(ExtendedState logicState) {
        this.logicState = logicState;
    }

    public ExtendedState getLogicState() {
        return logicState;
    }

    /** The state's label, as shown and as written in the JSON. */
    public String getLabel() {
        return logicState.getName().getShortDescription();
    }

    /**
     * The bounds a range label names: {@code "LOW - HIGH"} or a single number (a point); null when the
     * label is neither. {@code Infinity} and {@code -Infinity} are accepted.
     */
    public static double[] bounds(String label) {
        // A null label is treated as empty, which parses as neither form, so the answer is null.
        String s = label == null ? "" : label.trim();
        try {
            // Double.parseDouble also accepts "NaN", which gives the point {NaN, NaN}.
            double v = Double.parseDouble(s);
            return new double[]{v, v};
        } catch (NumberFormatException ex) {
            // not a single number
        }
        // The separator needs a space on each side, so "1-2" is not a range, while "-5 - -3"
        // splits into -5 and -3.
        int at = s.indexOf(" - ", s.startsWith("-") ? 1 : 0);
        if (at < 0) {
            return null;
        }
        try {
            double lo = Double.parseDouble(s.substring(0, at).trim());
            double hi = Double.parseDouble(s.substring(at + 3).trim());
            // The bounds are put in order, so "10 - 2" gives {2, 10}.
            return new double[]{Math.min(lo, hi), Math.max(lo, hi)};
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    public String toString() {
        return getLabel();
    }
}

package com.valsafen.api.model;

import org.json.JSONObject;

/** The calculated probability of one state of a node. */
public class ResultValue {

    /** Members of a result value's JSON. */
    public enum Field {
        label, value
    }

    private final String label;

    private final double value;

    public ResultValue(String label, double value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public double getValue() {
        return value;
    }

    /**
     * Only label and value are written, and ResultInterval does not override this, so an
     * interval's bounds are left out of the JSON.
     */
    public JSONObject toJson() {
        return new JSONObject().put(Field.label.toString(), label).put(Field.value.toString(), value);
    }
}

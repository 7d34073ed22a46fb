package com.valsafen.learning.structure.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parsed mapping for one imported variable: a matched node's type, whether it is
 * simulated, and its ordered state labels.
 *
 * <p>Immutable. {@link #simulated} of {@code null} means "not stated"; {@code true} or
 * {@code false} is an explicit choice.
 */
public final class VariableMapping {

    private final String type;
    private final Boolean simulated;
    private final List<String> states;

    public VariableMapping(String type, Boolean simulated, List<String> states) {
        this.type = type;
        this.simulated = simulated;
        // The list is copied and wrapped read-only. Null stays null, so "no states given" remains
        // distinct from an empty list.
        this.states = states == null ? null : Collections.unmodifiableList(new ArrayList<>(states));
    }

    /**
     * Parses one mapping object. Tolerant of missing fields: an absent or non-string type is
     * {@code null} and an absent or non-boolean {@code simulated} is {@code null}. State entries
     * are stringified.
     */
    public static VariableMapping fromJson(JSONObject j) {
        // opt gives null for an absent key, and JSONObject.NULL fails both instanceof checks
        // below, so both cases end as null.
        Object type = j.opt("type");
        Object simulated = j.opt("simulated");
        JSONArray states = j.optJSONArray("states");
        List<String> list = null;
        if (states != null) {
            list = new ArrayList<>();
            for (int i = 0; i < states.length(); i++) {
                // Each element goes through String.valueOf, so a number 2 becomes "2" and a JSON
                // null becomes "null".
                list.add(String.valueOf(states.get(i)));
            }
        }
        return new VariableMapping(
                type instanceof String ? (String) type : null,
                simulated instanceof Boolean ? (Boolean) simulated : null,
                list);
    }

    public String getType() {
        return type;
    }

    public Boolean getSimulated() {
        return simulated;
    }

    public List<String> getStates() {
        return states;
    }

    /**
     * The JSON shape {@code {type, simulated, states}}, with absent fields omitted.
     */
    JSONObject toJson() {
        // Null fields are omitted and an empty states list is written as [], so fromJson reads
        // each field back unchanged.
        JSONObject j = new JSONObject();
        if (type != null) {
            j.put("type", type);
        }
        if (simulated != null) {
            j.put("simulated", simulated);
        }
        if (states != null) {
            j.put("states", new JSONArray(states));
        }
        return j;
    }
}

package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the JSON {@code knowledge} object accepted by the structure-learning
 * jobs into a {@link Knowledge}, and strips named variables out of it.
 * <p>
 * The JSON object holds the {@code connections*} lists plus the temporal-tier settings.
 */
public final class KnowledgeJson {

    private KnowledgeJson() {
    }

    /**
     * Parse a JSON knowledge object.
     * @param jKnowledge the {@code knowledge} object from the input JSON (may be
     *        {@code null} or empty for no background knowledge)
     * @param variableNames variable names, in node-index order (data order)
     * @return immutable {@link Knowledge}
     */
    public static Knowledge parse(JSONObject jKnowledge, List<String> variableNames) {
        Knowledge.Builder builder = Knowledge.builder(variableNames.size())
                .names(variableNames);
        if (jKnowledge == null || jKnowledge.length() == 0) {
            return builder.build();
        }
        // The name of the current field is kept so that a JSON error is reported against the field
        // being read.
        String current = null;
        try {
            current = "connectionsDirected";
            for (int[] pair : pairs(jKnowledge, current, variableNames)) {
                builder.require(pair[0], pair[1]);
            }
            current = "connectionsUndirected";
            for (int[] pair : pairs(jKnowledge, current, variableNames)) {
                builder.requireAdjacency(pair[0], pair[1]);
            }
            current = "connectionsConfounded";
            for (int[] pair : pairs(jKnowledge, current, variableNames)) {
                builder.confound(pair[0], pair[1]);
            }
            current = "connectionsForbidden";
            for (int[] pair : pairs(jKnowledge, current, variableNames)) {
                builder.forbidBoth(pair[0], pair[1]);
            }
            current = "connectionsForbiddenDirected";
            for (int[] pair : pairs(jKnowledge, current, variableNames)) {
                builder.forbid(pair[0], pair[1]);
            }
            current = "connectionsInitialGuess";
            for (int[] pair : pairs(jKnowledge, current, variableNames)) {
                builder.guess(pair[0], pair[1]);
            }
            current = "connectionsTemporal";
            // tier count is checked against the next-tier-only flags below
            int tierCount = 0;
            // Tier t holds the variables of the t-th inner array, starting at 0; a variable that
            // is listed again is passed to tier() again.
            if (jKnowledge.has(current)) {
                JSONArray jTiers = jKnowledge.getJSONArray(current);
                tierCount = jTiers.length();
                for (int t = 0; t < jTiers.length(); t++) {
                    JSONArray jTier = jTiers.getJSONArray(t);
                    for (int v = 0; v < jTier.length(); v++) {
                        builder.tier(indexOf(jTier.getString(v), variableNames, current), t);
                    }
                }
            }
            current = "prohibitConnectionsSameTemporalTier";
            // A missing flag means false.
            builder.prohibitWithinTier(jKnowledge.optBoolean(current, false));
            current = KnowledgeJson.NEXT_TIER_ONLY;
            // false flags are recorded too; a true flag must refer to an existing tier
            if (jKnowledge.has(current)) {
                JSONArray jFlags = jKnowledge.getJSONArray(current);
                for (int t = 0; t < jFlags.length(); t++) {
                    boolean flag = jFlags.getBoolean(t);
                    // For example, with 2 tiers a true flag at index 2 is rejected, while a false
                    // flag there is still passed on.
                    if (flag && t >= tierCount) {
                        throw new StructureLearningException("Knowledge constraint '" + current
                                + "' marks tier " + (t + 1) + ", but connectionsTemporal has "
                                + tierCount + " tier(s)");
                    }
                    builder.nextTierOnly(t, flag);
                }
            }
        } catch (JSONException | ClassCastException ex) {
            throw new StructureLearningException("Invalid knowledge constraint '" + current + "': " + ex.getMessage(), ex);
        }
        return builder.build();
    }

    /**
     * Remove every knowledge constraint that names one of the given variables,
     * leaving the remaining constraints in their original (JSON) positions.
     * @param jKnowledge original {@code knowledge} object (not modified)
     * @param excluded variable names to strip out
     * @param dropped optional list to which a human-readable description of each
     *        dropped constraint is appended (may be {@code null})
     * @return a new JSON object, or the original when it is {@code null} or nothing was excluded
     */
    public static JSONObject withoutVariables(JSONObject jKnowledge, Set<String> excluded, List<String> dropped) {
        if (jKnowledge == null || excluded.isEmpty()) {
            return jKnowledge;
        }
        // The object is copied through its string form, so the caller's object is never changed.
        JSONObject out = new JSONObject(jKnowledge.toString());
        for (String field : new String[] {
            "connectionsDirected", "connectionsUndirected", "connectionsConfounded",
            "connectionsForbidden", "connectionsForbiddenDirected", "connectionsInitialGuess"
        }) {
            JSONArray jRows = out.optJSONArray(field);
            if (jRows == null) {
                continue;
            }
            JSONArray kept = new JSONArray();
            for (int i = 0; i < jRows.length(); i++) {
                // A row that is not an array is kept as it is, because it names nothing.
                JSONArray jRow = jRows.optJSONArray(i);
                boolean names = false;
                for (int k = 0; jRow != null && k < jRow.length(); k++) {
                    names |= excluded.contains(jRow.optString(k));
                }
                if (names) {
                    if (dropped != null) {
                        dropped.add(field + ": " + jRow.optString(0) + " - " + jRow.optString(1));
                    }
                } else {
                    kept.put(jRows.get(i));
                }
            }
            out.put(field, kept);
        }
        JSONArray jTiers = out.optJSONArray("connectionsTemporal");
        if (jTiers != null) {
            JSONArray keptTiers = new JSONArray();
            for (int t = 0; t < jTiers.length(); t++) {
                // Unlike the pair lists, getJSONArray throws here if a tier is not an array.
                JSONArray jTier = jTiers.getJSONArray(t);
                JSONArray keptTier = new JSONArray();
                for (int v = 0; v < jTier.length(); v++) {
                    if (excluded.contains(jTier.getString(v))) {
                        if (dropped != null) {
                            dropped.add("connectionsTemporal: " + jTier.getString(v) + " in tier " + (t + 1));
                        }
                    } else {
                        keptTier.put(jTier.getString(v));
                    }
                }
                // Tiers that end up empty are kept, so tier indices and the next-tier-only flags
                // still line up.
                keptTiers.put(keptTier);
            }
            out.put("connectionsTemporal", keptTiers);
        }
        return out;
    }

    /**
     * Find the knowledge links — {@code connectionsDirected} /
     * {@code connectionsUndirected} pairs — that name an excluded
     * variable, to surface back to the user.
     * @param jKnowledge original {@code knowledge} object
     * @param excluded variable names being excluded
     * @return list of {first, second, field} triples; for undirected links the excluded variable comes first
     */
    public static List<String[]> linksNaming(JSONObject jKnowledge, Set<String> excluded) {
        List<String[]> out = new ArrayList<>();
        if (jKnowledge == null || excluded.isEmpty()) {
            return out;
        }
        for (String field : new String[] {"connectionsDirected", "connectionsUndirected"}) {
            JSONArray jRows = jKnowledge.optJSONArray(field);
            for (int i = 0; jRows != null && i < jRows.length(); i++) {
                JSONArray jRow = jRows.optJSONArray(i);
                if (jRow == null || jRow.length() < 2) {
                    continue;
                }
                String a = jRow.optString(0);
                String b = jRow.optString(1);
                if (excluded.contains(a) || excluded.contains(b)) {
                    // for undirected links, put the excluded variable first
                    boolean flip = field.equals("connectionsUndirected") && !excluded.contains(a);
                    out.add(flip ? new String[] {b, a, field} : new String[] {a, b, field});
                }
            }
        }
        return out;
    }

    /**
     * Whether the knowledge demands that every variable be an endpoint of at least one edge (the {@code variablesAreRelevant} flag).
     * @param jKnowledge the {@code knowledge} object from the input JSON (may be {@code null})
     * @return {@code true} if isolated variables are prohibited
     */
    public static boolean requiresEveryVariableConnected (JSONObject jKnowledge) {
        return jKnowledge != null
                && jKnowledge.optBoolean("variablesAreRelevant", false);
    }

    private static List<int[]> pairs(JSONObject jKnowledge, String field, List<String> variableNames) {
        List<int[]> out = new ArrayList<>();
        if (!jKnowledge.has(field)) {
            return out;
        }
        JSONArray jArray = jKnowledge.getJSONArray(field);
        // drop exact duplicate pairs
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < jArray.length(); i++) {
            JSONArray jRow = jArray.getJSONArray(i);
            if (jRow.length() < 2) {
                throw new StructureLearningException("Constraint " + (i + 1)
                        + " in '" + field + "' needs two variable names but has " + jRow.length());
            }
            int a = indexOf(jRow.getString(0), variableNames, field);
            int b = indexOf(jRow.getString(1), variableNames, field);
            if (a == b) {
                throw new StructureLearningException("Constraint " + (i + 1)
                        + " in '" + field + "' connects '" + variableNames.get(a) + "' to itself");
            }
            // Duplicates are found by direction, so "A,B" and "B,A" are both kept.
            if (seen.add(a + " " + b)) {
                out.add(new int[]{a, b});
            }
        }
        return out;
    }

    private static int indexOf(String name, List<String> variableNames, String field) {
        // Names must match exactly, and with duplicate names the first index wins.
        int index = variableNames.indexOf(name);
        if (index < 0) {
            throw new StructureLearningException("Knowledge constraint '" + field
                    + "' refers to '" + name + "', which is not a variable in the data. "
                    + "Available: " + String.join(", ", variableNames));
        }
        return index;
    }

    public static final String NEXT_TIER_ONLY = "connectionsTemporalNextTierOnly";
}

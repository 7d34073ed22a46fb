package com.valsafen.learning.structure.utility;

import org.json.JSONObject;

/**
 * Receives a run's progress events, each a JSON object with a {@code type} and the
 * {@code nodeLabel} it concerns.
 */
@FunctionalInterface
public interface ProgressSink {

    /** Hands on one event. */
    void emit(JSONObject event);

    /** A {@code nodeProgress} event; {@code current} and {@code total} are left out when null. */
    default void nodeProgress(String nodeLabel, String description, Integer current, Integer total) {
        JSONObject event = new JSONObject().put("type", "nodeProgress").put("nodeLabel", nodeLabel)
                .put("description", description);
        // A null count is left out, not written, so a receiver sees no current or total key at
        // all.
        if (current != null) {
            event.put("current", current);
        }
        if (total != null) {
            event.put("total", total);
        }
        emit(event);
    }
}

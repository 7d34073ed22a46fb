package com.valsafen.learning.structure.config;

import org.json.JSONObject;

/**
 * A strategy configured from a nested object in the main learning config.
 *
 * <p>The implementer parses its own sub-keys from the JSON input and returns a
 * configurer with those values applied.
 */
public interface ConfigurableFromJson<T extends Configurer> {

    /** Returns a configurer with values from {@code obj} applied. */
    T configureFromJson(JSONObject obj);
}

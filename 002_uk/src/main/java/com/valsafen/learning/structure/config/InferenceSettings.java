package com.valsafen.learning.structure.config;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Settings;
import com.valsafen.learning.structure.exception.StructureLearningException;

import org.json.JSONObject;

/**
 * Reading the inference settings out of a run configuration, and applying them to a model.
 *
 * <p>The learning config can carry model settings under {@code "inferenceSettings"}. They are re-applied to the
 * model after probability learning.
 */
public class InferenceSettings {

    /** The config key these settings travel under. */
    public static final String CONFIG_KEY = "inferenceSettings";

    private InferenceSettings() {
    }

    /**
     * The settings a config carries, or null when it carries none or the object is empty.
     *
     * @throws StructureLearningException when the key is present but not an object of settings
     */
    public static JSONObject fromConfig(JSONObject json) {

        // A missing key or null config means the run has no settings.
        if (json == null || !json.has(CONFIG_KEY)) {
            return null;
        }

        JSONObject settings = json.optJSONObject(CONFIG_KEY);
        if (settings == null) {
            // A key that is present but not an object is a config error, not something to skip.
            throw new StructureLearningException("'" + CONFIG_KEY + "' must be an object of model settings");
        }

        // An empty object is treated the same as no settings.
        return settings.length() == 0 ? null : settings;
    }

    /**
     * Applies {@code settings} to the model with {@code Settings.loadSettings}. A null model or a null or empty
     * object is a no-op.
     */
    public static void applyTo(Model model, JSONObject settings) {

        if (model == null || settings == null || settings.length() == 0) {
            return;
        }

        Settings.loadSettings(model, settings);
    }
}

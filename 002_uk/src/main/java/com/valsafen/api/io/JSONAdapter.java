package com.valsafen.api.io;

import org.json.JSONObject;

import com.valsafen.api.exception.AdapterException;
import com.valsafen.api.model.Model;

/** Converts the program's models to the JSON model format. */
public final class JSONAdapter {

    private JSONAdapter() {
    }

    /** The model in the JSON model format, with everything it holds. */
    public static JSONObject toJSONObject(uk.co.weltevik.minerva.model.Model model) throws AdapterException {
        try {
            // Wrapping first makes the output match Model.toJson: meta, observations, results and
            // questionnaire table. Any failure, checked or not, becomes an AdapterException.
            return Model.createModel(model).toJson();
        } catch (Exception ex) {
            throw new AdapterException("Failed to convert the model to JSON: " + ex.getMessage(), ex);
        }
    }
}

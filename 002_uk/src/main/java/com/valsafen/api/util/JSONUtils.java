package com.valsafen.api.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small JSON helpers. */
public final class JSONUtils {

    private JSONUtils() {
    }

    /** An object from key-value pairs; each key is taken by its toString (enum constants give their names). */
    public static JSONObject toJSONObject(Object[][] pairs) {
        JSONObject json = new JSONObject();
        for (Object[] pair : pairs) {
            // A null value is stored as JSONObject.NULL so the key stays present. A later pair
            // with the same key replaces the earlier one.
            json.put(String.valueOf(pair[0]), pair[1] == null ? JSONObject.NULL : pair[1]);
        }
        return json;
    }

    /** The array's elements of the given type, in order; other elements are skipped; a null array gives an empty list. */
    public static <T> List<T> toList(JSONArray array, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            Object o = array.opt(i);
            // Missing entries and JSON nulls fail this test unless the type admits them, so they
            // are skipped.
            if (type.isInstance(o)) {
                out.add(type.cast(o));
            }
        }
        return out;
    }
}

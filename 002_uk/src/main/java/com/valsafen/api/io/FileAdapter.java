package com.valsafen.api.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valsafen.api.exception.AdapterException;

/** Reads JSON content from files; a file starting with {@code <} is read as {@link XMLAdapter} XML. */
public final class FileAdapter {

    private FileAdapter() {
    }

    /** The file's text, without a leading byte-order mark. */
    public static String readText(String path) throws AdapterException {
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            // UTF-8 decodes a byte-order mark to U+FEFF. trim() keeps it because it removes only
            // characters up to a space, so JSON parsing would fail on it.
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (IOException | RuntimeException ex) {
            throw new AdapterException("Failed to read file " + path + ": " + ex.getMessage(), ex);
        }
    }

    /** The JSON object the file holds. */
    public static JSONObject extractJSONObject(String path) throws AdapterException {
        String text = readText(path).trim();
        // The test follows the trim, so whitespace before the '<' still selects XML.
        if (text.startsWith("<")) {
            return XMLAdapter.xmlToJson(text);
        }
        try {
            return new JSONObject(text);
        } catch (JSONException ex) {
            throw new AdapterException("File " + path + " does not hold a JSON object: " + ex.getMessage(), ex);
        }
    }

    /** The JSON array the file holds. */
    public static JSONArray extractJSONArray(String path) throws AdapterException {
        try {
            // A file holding an object rather than an array fails here.
            return new JSONArray(readText(path).trim());
        } catch (JSONException ex) {
            throw new AdapterException("File " + path + " does not hold a JSON array: " + ex.getMessage(), ex);
        }
    }
}

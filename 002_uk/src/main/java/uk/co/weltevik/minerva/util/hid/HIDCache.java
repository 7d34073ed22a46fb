package uk.co.weltevik.minerva.util.hid;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes and reads a solved decision tree with its settings (HIDSolver.getFullExportJSON) as a
 * JSON file, so that a later solution can skip the calculation stage.
 */
public class HIDCache {

	public void exportHIDCache(File file, JSONObject cache) throws IOException, JSONException {
		// Files.write creates the file or truncates an existing one. The JSON is indented by two
		// spaces and stored as UTF-8.
		Files.write(file.toPath(), cache.toString(2).getBytes(StandardCharsets.UTF_8));
	}

	/** The cache in the file; an HIDException when it lacks the settings or the tree. */
	public JSONObject importHIDCache(File file) throws IOException, JSONException, HIDException {
		JSONObject cache = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Only the two keys are checked here. A missing field inside the tree fails later, when
		// the tree is rebuilt.
		if (!cache.has("config") || !cache.has("cached_tree"))
			throw new HIDException("The file holds no decision tree settings and tree: " + file.getName() + ".");
		return cache;
	}
}

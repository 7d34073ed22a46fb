/*
 * Reads the version once, when the class is loaded, and keeps it in a static field, so every call
 * returns the same text without reading resources again.
 */
package com.valsafen.api.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import uk.co.weltevik.minerva.util.Logger;

/**
 * API version text, as supplied during the build: the first line of {@code /api.properties}, else the
 * manifest's implementation version, else {@code master-SNAPSHOT}.
 */
public class VersionApi {

    private static final String versionText = retrieveVersion();

    private static String retrieveVersion() {
        String version = null;
        // A missing resource yields a null stream, and the reader then throws
        // NullPointerException, which is caught below so that the manifest is tried next.
        try (InputStream is = VersionApi.class.getResourceAsStream("/api.properties");
                BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            version = br.readLine();
        } catch (NullPointerException | IOException ex) {
            Logger.logIfDebug("Failed to read API version from api.properties: " + ex.getMessage());
        }
        // A blank first line counts as no version, as a missing file does.
        if (version == null || version.trim().isEmpty()) {
            version = VersionApi.class.getPackage().getImplementationVersion();
        }
        return version == null || version.trim().isEmpty() ? "master-SNAPSHOT" : version.trim();
    }

    public static String getVersionText() {
        return versionText;
    }
}

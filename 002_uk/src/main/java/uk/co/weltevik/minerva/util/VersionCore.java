/*
 * Reads a version string once, at class load, from the first line of the core.properties resource.
 * When that is absent or ends in -SNAPSHOT, it uses or appends the manifest's implementation
 * version instead. It also derives an integer revision from that text.
 */
package uk.co.weltevik.minerva.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Core version text and revision
 *
 */
public class VersionCore {
    
    private static final String versionText = retrieveVersion();
    
    /**
     * This depends on versionText already being set, which the field order guarantees because
     * static initialisers run top to bottom.
     */
    private static final int revision = retrieveRevision(versionText);
    
    private static String retrieveVersion() {
        String masterSnapshot = "master-SNAPSHOT";

        String version = null;
        // If this read fails, version stays null and the result falls back to the manifest stamp
        // or master-SNAPSHOT.
        try (InputStream is = VersionCore.class.getResourceAsStream("/core.properties"); BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            version = br.readLine();
        } catch (NullPointerException | IOException ex) {
            Logger.logIfDebug("Failed to read Core version from core.properties: " + ex.getMessage(), 11);
        }

        if (version == null || version.endsWith("-SNAPSHOT")) {
            String stamp = VersionCore.class.getPackage().getImplementationVersion();

            if (stamp == null || stamp.trim().isEmpty()) {
                Logger.logIfDebug("Failed to read Core build stamp from manifest", 11);
                stamp = null;
            }

            // For example, 2.1-SNAPSHOT with stamp b42 gives "2.1-SNAPSHOT (b42)", while
            // master-SNAPSHOT is replaced by the stamp alone.
            if (version != null && !masterSnapshot.equals(version)) {
                return stamp != null ? version + " (" + stamp.trim() + ")" : version;
            } else {
                return stamp != null ? stamp : masterSnapshot;
            }
        }

        return version;
    }
    
    private static Integer retrieveRevision(final String version) {
        Integer revParsed = null;
        if (version != null) {
            try {
                // Only a purely numeric version parses; text such as 2.1 or any appended stamp
                // leaves revision at 0.
                revParsed = Integer.parseInt(version);
            } catch (NumberFormatException ex) {
                Logger.logIfDebug("Failed to parse Core version string: " + ex.getMessage());
            }
        }

        if (revParsed == null) {
            return 0;
        }

        return revParsed;
    }
    
    public static int getRevision() {
        return revision;
    }
    
    public static String getVersionText() {
        return versionText;
    }
}

package uk.co.weltevik.minerva.guicomponents.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import uk.co.weltevik.minerva.util.Logger;

/**
 * Simple class to retrieve the current build revision number of Desktop, as supplied during the build process.
 */
public class VersionDesktop {
    /**
     * The current revision.
     */
    private static final int revision;

    /**
     * The current version text.
     */
    private static final String versionText;

    static {
        // Retrieve the version text
        versionText = retrieveVersion();

        // Parse the revision from the version text
        revision = retrieveRevision(versionText);
    }

    /**
     * Retrieves the version text.
     *
     * @return the version text
     */
    private static String retrieveVersion() {
        // First let's see if the version is in this JAR's manifest file
        Package p = VersionDesktop.class.getPackage();
        String revString = p.getImplementationVersion();

        // Not able to read revision number from manifest
        if (revString == null) {
            Logger.logIfDebug("Failed to read Desktop version from manifest");

            // Now let's see if the version is in a properties file
            try (InputStream is = VersionDesktop.class.getResourceAsStream("/desktop.properties"); BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                // Only the first line of the file is read, and it is taken as the whole version
                // text.
                revString = br.readLine();
            } catch (NullPointerException | IOException ex) {
                // Failed to read
                Logger.logIfDebug("Failed to read Desktop version from desktop.properties: " + ex.getMessage());
            }
        }

        return revString;
    }

    /**
     * Retrieves the revision number from the given version number.
     *
     * @param version the version number
     * @return the revision number, or 0 if not parseable
     */
    private static Integer retrieveRevision(String version) {
        Integer revParsed = null;
        if (version != null) {
            try {
                // The whole text must be a plain integer; text such as "1.2" fails and gives 0.
                revParsed = Integer.parseInt(version);
            } catch (NumberFormatException ex) {
                Logger.logIfDebug("Failed to parse Desktop version string: " + ex.getMessage());
            }
        }

        // Invalid revision; set to 0
        if (revParsed == null) {
            return 0;
        } else {
            return revParsed;
        }
    }

    /**
     * Returns the revision number for this revision of Minerva desktop.
     *
     * @return the revision number
     */
    public static int getRevision() {
        return revision;
    }

    /**
     * Returns the version text for this revision of Minerva desktop.
     *
     * @return the version text
     */
    public static String getVersionText() {
        return versionText;
    }
}

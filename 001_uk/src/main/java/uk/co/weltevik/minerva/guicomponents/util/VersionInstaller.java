package uk.co.weltevik.minerva.guicomponents.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import uk.co.weltevik.minerva.util.Logger;

/**
 * Simple class to retrieve the installer revision number, as read from the lib/updater.version file.
 */
public class VersionInstaller {
    private static final int REVISION = retrieveRevision();

    /**
     * Retrieves the revision number from the installer.
     *
     * @return the revision number, or 0 if not parseable
     */
    private static Integer retrieveRevision() {
        Path path = Paths.get("lib", "updater.version");
        // A missing file gives 0 without logging anything.
        if (!Files.exists(path)) {
            return 0;
        }

        int revision = 0;
        try {
            // All lines are joined with no separator before trimming, so "12" and "3" on two lines
            // read as 123.
            String revisionText = Files.readAllLines(path).stream().collect(Collectors.joining()).trim();
            revision = Integer.valueOf(revisionText);
        } catch (Exception ex) {
            Logger.printThrowableIfDebug(ex);
        }

        return revision;
    }

    /**
     * Returns the installer revision number.
     *
     * @return the revision number
     */
    public static int getRevision() {
        return REVISION;
    }
}

package uk.co.weltevik.minerva.util.io;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Logger;

/**
 * Helper class to copy files from old data directory to new data directory at
 *       first application usage. In other words, allow upgrading to newer version without effort
*/
public class RebrandMigration {
    /**
     * Computed during class initialisation, so the static block below runs the first time any
     * member of this class is used.
     */
    public static final Path NewHomePath = Paths.get(Config.getDirectoryHomeValsaFen());      
    /**
     * The old data directory is assumed to be a sibling named "ValsaFen" inside the same parent
     * directory as the new home.
     */
    public static final Path OldHomePath = NewHomePath.getParent().resolve("ValsaFen");
    public static final Path NewPropertiesFile = NewHomePath.resolve("minerva.properties");
        
    static {
        if (!Files.exists(NewHomePath)) {
            try {
                // Creates only the last path element; if the parent is missing, this fails and is
                // only logged when debugging.
                Files.createDirectory(NewHomePath);
            } catch (IOException ex) {
                Logger.logIfDebug("Failed to create directory `" + NewHomePath + "`: " + ex.getMessage());
                Logger.logIfDebug(ex, 50);
            }
        }
    }
    
    public static boolean isOldDataAvailable() {
        return Files.exists(OldHomePath) && Files.isDirectory(OldHomePath);
    }
    
    public static boolean isNewPropertiesExists() {
        return Files.exists(NewPropertiesFile) && Files.isRegularFile(NewPropertiesFile);
    }
    
    public static void copyUserDataIfExists() {
        // Runs only once per install in effect: once the new properties file exists, no copy is
        // attempted again.
        if (!isNewPropertiesExists() && isOldDataAvailable()) {     // know we have old data, will copy its content to a new directory, except Model Library and Examples folders
            try {
                Logger.log("Copying existing user data and settings from " + OldHomePath + " to " + NewHomePath);
                // Walk order visits each directory before its contents, so target directories
                // exist before files are copied into them.
                try (Stream<Path> paths = Files.walk(OldHomePath)) {
                    paths.forEach(path -> {
                        // do not copy model library and examples within data directory
                        if (path.startsWith(OldHomePath.resolve("Model Library")) || path.startsWith(OldHomePath.resolve("Examples"))) {
                            // Excluded trees are skipped entry by entry, so none of their files or
                            // subdirectories is copied.
                            return;
                        }
                        try {
                            Path dest = NewHomePath.resolve(OldHomePath.relativize(path));
                            try {
                                Files.copy(path, dest, StandardCopyOption.COPY_ATTRIBUTES);
                            } catch (FileAlreadyExistsException ex) {
                                // Existing targets are kept, not overwritten, so a partly migrated
                                // directory is never clobbered.
                                Logger.log("Already exists, skipped: " + path);
                            }
                        } catch (Exception ex) {
                             // Any other copy error aborts the whole walk, which the outer handler
                             // logs; files copied before the failure remain.
                             throw new RuntimeException(ex);
                        }
                    });
                }
            } catch (Exception ex) {
                Logger.log("Failed to copy existing user data and settings");
                ex.printStackTrace(Logger.err());
            }
        }
    }
}

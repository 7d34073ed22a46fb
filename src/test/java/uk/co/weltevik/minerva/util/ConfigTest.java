/*
 * Checks that Config.init reads its command-line options. Each directory option sets its getter's
 * path with Config.FS appended, and --fileProperties names the properties file. A -P option both
 * sets the property in memory and writes it to that file. The test passes an unknown option first,
 * and the options after it must still be read. After each test the defaults and their properties
 * are restored, so later tests see the usual settings.
 */
package uk.co.weltevik.minerva.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.util.io.MinervaProperties;

/** Config's command-line options: the directory options set their paths, -Pkey=value writes the property. */
class ConfigTest {

    @TempDir
    Path dir;

    @AfterEach
    void restoreDefaults() {
        // initDefaults must run first, so that getFilepathMinervaProperties gives the default file
        // to reload and not the temporary one.
        Config.initDefaults();
        MinervaProperties.reloadMinervaProperties(Config.getFilepathMinervaProperties());
    }

    @Test
    void optionsSetDirectoriesAndWriteProperty() throws Exception {
        Path props = dir.resolve("minerva.properties");
        Config.init(new String[] {"--unknownOption", "x",
                "--directoryWorking", dir.resolve("work").toString(),
                "--directoryProduct", dir.resolve("product").toString(),
                "--directoryNativeLibs", dir.resolve("native").toString(),
                "--directoryHome", dir.resolve("home").toString(),
                "--fileProperties", props.toString(),
                "-Pcom.valsafen.test.configOption=written"});

        String fs = Config.FS;
        // Each directory getter returns the path with the separator appended, for example
        // ".../work" + FS.
        assertEquals(dir.resolve("work") + fs, Config.getDirectoryWorking());
        assertEquals(dir.resolve("product") + fs, Config.getDirectoryValsaFenProduct());
        assertEquals(dir.resolve("native") + fs, Config.getDirectoryNativeLibs());
        assertEquals(dir.resolve("home") + fs, Config.getDirectoryHomeValsaFen());
        assertEquals(props.toString(), Config.getFilepathMinervaProperties());

        assertEquals("written", MinervaProperties.getProperty("com.valsafen.test.configOption"));
        // Loading the file again shows that the property was written to disk and not only set in
        // memory.
        Properties stored = new Properties();
        try (InputStream in = Files.newInputStream(props)) {
            stored.load(in);
        }
        assertEquals("written", stored.getProperty("com.valsafen.test.configOption"));
    }
}

package licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The four licence commands report the licence stand-in's refusal. Each main runs in its own JVM,
 * since License ends the process with System.exit; the product is "Test" (runs with or without a
 * display) and the stored floating server points at this machine.
 */
class LicenceCommandsTest {

    @TempDir
    Path dir;

    private String run(int expectedExit, String main, String... args) throws Exception {
        // Launches the same java binary and class path as the test JVM, headless, with user.home
        // moved into the temporary directory so the settings written below are the ones the
        // command reads.
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Duser.home=" + dir.resolve("home"),
                "-cp", System.getProperty("java.class.path"), "licensing." + main));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Stderr is merged into stdout, and the whole output is read before waitFor so the child
        // cannot stall on a full output pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the failure message, so a wrong exit code shows what the command printed.
        assertEquals(expectedExit, process.waitFor(), output);
        return output;
    }

    @Test
    void eachCommandReportsTheRefusal() throws Exception {
        Files.createDirectories(dir.resolve("lib"));
        Files.writeString(dir.resolve("lib/product.json"), "{\"id\": \"TEST_PRODUCT_ID\"}");
        Path settings = dir.resolve("home/weltevik.ai modeller/minerva.properties");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "uk.co.weltevik.minerva.floatIP=127.0.0.1\nuk.co.weltevik.minerva.floatPort=1\n");

        String out = run(1, "DeveloperKeyActivate", "TEST-KEY");
        assertTrue(out.contains("Failed to connect to the licence server"), out);
        assertFalse(out.contains("Key activated successfully"), out);

        assertTrue(run(1, "DeveloperKeyRelease").contains("ValsaFen not yet activated"));

        out = run(1, "DeveloperUseFloatingServer");
        assertTrue(out.contains("Failed to lease a license"), out);

        assertTrue(run(0, "DeveloperReleaseFloatingLicense").contains("No floating licenses currently leased"));
    }
}

/*
 * Checks that the sidecar stops when the licence gate refuses: once in-process through Sidecar.run
 * with stderr captured, and once as a separate java process started on Sidecar's main class with
 * Config arguments. A refused start must exit with Sidecar.REFUSED, print the refusal text and
 * leave no descriptor in the home directory.
 */
package com.valsafen.sidecar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On this machine the licence gate refuses, and the start says why and does not serve. */
class SidecarRefusalTest {

    /** The test product runs headless; the Desktop product the repository's lib/product.json names ends the process without a GUI. */
    @BeforeAll
    static void testProduct(@TempDir final Path product) throws Exception {
        // The product directory holds only a product.json naming the test product, and Config.init
        // reads it from there.
        Files.writeString(product.resolve("product.json"), "{\"id\": \"TEST_PRODUCT_ID\"}");
        uk.co.weltevik.minerva.util.Config.init(new String[]{"--directoryProduct", product.toString()});
    }

    @Test
    void theStartReportsTheGatesRefusal(@TempDir final Path dir) throws Exception {
        // A non-null refusal is what the gate returns when it refuses, and the rest of the check
        // depends on that.
        final String refusal = LicenceGate.MACHINE.refusal();
        assertNotNull(refusal);
        final PrintStream err = System.err;
        final ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // stderr is swapped for an in-memory stream so the printed refusal can be searched, and
        // the finally block puts the original back even if run throws.
        System.setErr(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            assertEquals(Sidecar.REFUSED, Sidecar.run(LicenceGate.MACHINE, new SidecarHome(dir), PeerPolicy.forThisOs(false),
                    Duration.ofSeconds(5)));
        } finally {
            System.setErr(err);
        }
        assertTrue(seen.toString(StandardCharsets.UTF_8).contains(refusal));
        // A fresh SidecarHome on the same directory finds no descriptor, so the refused start
        // never advertised an endpoint.
        assertNull(new SidecarHome(dir).readDescriptor());
    }

    /** The start hands its arguments to Config.init: the product folder and the debug setting they name are used. */
    @Test
    void theStartTakesConfigArguments(@TempDir final Path dir) throws Exception {
        final Path product = Files.createDirectories(dir.resolve("product"));
        Files.writeString(product.resolve("product.json"), "{\"id\": \"TEST_PRODUCT_ID\"}");
        // The child runs headless, with user.home inside the temp directory and this test's
        // classpath, and gets the product directory and a -P debug property as program arguments.
        final Process p = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Duser.home=" + dir.resolve("home"), "-cp", System.getProperty("java.class.path"),
                Sidecar.class.getName(), "--directoryProduct", product.toString(), "-Puk.co.weltevik.minerva.debug=true"))
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // All merged output is read before waitFor, so a full pipe cannot stall the child.
        final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(Sidecar.REFUSED, p.waitFor(), out);
        // The output must show both the working directory line and the edition refusal, and the
        // exit code check reports the whole output when it fails.
        assertTrue(out.contains("Working dir path") && out.contains("needs the Developer edition"), out);
    }
}

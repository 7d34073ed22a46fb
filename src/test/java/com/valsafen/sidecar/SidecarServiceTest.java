/*
 * Runs the sidecar behind a licence that grants and drives it as a client through a whole session.
 * Sidecar.run runs on a background thread and advertises its socket in the home directory's
 * descriptor. The test polls for that descriptor, connects, and calls echo, a cancellable count, a
 * parameter error, capabilities, validate and run on a small workflow, and calculate on a two-node
 * model. Finally it sends shutdown and expects the service to return ENDED and remove the
 * descriptor.
 */
package com.valsafen.sidecar;

import static com.valsafen.sidecar.WireClient.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/** Behind a licence that grants, the service starts, answers a client on its socket, and shuts down. */
@DisabledOnOs(OS.WINDOWS)
class SidecarServiceTest {

    /** The test product runs headless. */
    @BeforeAll
    static void testProduct(@TempDir final Path product) throws Exception {
        Files.writeString(product.resolve("product.json"), "{\"id\": \"TEST_PRODUCT_ID\"}");
        uk.co.weltevik.minerva.util.Config.init(new String[]{"--directoryProduct", product.toString()});
    }

    @Test
    void servesAClient(@TempDir final Path dir) throws Exception {
        final SidecarHome home = new SidecarHome(dir.resolve("home"));
        // A licence whose refusal is null grants.
        final Licence grants = () -> null;
        // The FutureTask lets the test collect run's exit code once shutdown is sent.
        final FutureTask<Integer> service = new FutureTask<>(() -> Sidecar.run(grants, home, PeerPolicy.forThisOs(true), Duration.ofMinutes(1)));
        final Thread t = new Thread(service, "service");
        t.setDaemon(true);
        t.start();
        JSONObject descriptor = null;
        // The descriptor is polled up to 200 times, 50 ms apart, which gives about 10 seconds for
        // the service to come up.
        for (int i = 0; i < 200 && (descriptor = home.readDescriptor()) == null; i++) Thread.sleep(50);
        assertNotNull(descriptor, "no descriptor");
        // The service runs on a thread in this JVM, so its advertised pid is the test's own.
        assertEquals(ProcessHandle.current().pid(), descriptor.getLong("pid"));

        try (WireClient c = new WireClient(Path.of(descriptor.getString("endpoint")))) {
            assertEquals(3, c.call("echo", new JSONObject().put("a", 3)).getJSONObject("result").getInt("a"));

            // Progress, then a cancel, answered as cancelled.
            final int count = c.request("count", new JSONObject().put("n", 1000).put("delayMs", 5));
            final JSONObject progress = c.next();
            assertEquals("$/progress", progress.getString("method"));
            assertEquals(count, progress.getJSONObject("params").getInt("id"));
            assertEquals(1, progress.getJSONObject("params").getInt("value"));
            // The cancel is a notification carrying the request's id, and answer then passes over
            // any later progress messages until the -32800 reply for that id.
            c.send(new JSONObject().put("jsonrpc", "2.0").put("method", "$/cancelRequest").put("params", new JSONObject().put("id", count)).toString());
            assertEquals(-32800, code(c.answer(count)));

            assertEquals(-32602, code(c.call("blob", new JSONObject().put("size", -5))));
            assertTrue(c.call("capabilities", new JSONObject()).has("result"));

            // A small workflow: two columns, discovered with hill climbing.
            final Path data = dir.resolve("data.csv");
            final StringBuilder csv = new StringBuilder("a,b\n");
            // Column a is i % 2, and b equals a except when i is a multiple of 3, where it is 1;
            // for example, i = 6 gives "0,1", so the two columns are related but not equal.
            for (int i = 0; i < 40; i++) csv.append(i % 2).append(',').append(i % 3 == 0 ? 1 : i % 2).append('\n');
            Files.writeString(data, csv);
            final JSONObject config = new JSONObject().put("threads", 1).put("outputDirPath", dir.resolve("out").toString())
                    .put("graph", new JSONObject().put("nodes", new JSONArray()
                            .put(new JSONObject().put("label", "data").put("type", "dataSource")
                                    .put("options", new JSONObject().put("path", data.toString())))
                            .put(new JSONObject().put("label", "learn").put("type", "discreteStructureDiscovery")
                                    .put("options", new JSONObject().put("dataSource", "data").put("algorithm", "HC")))));
            // base is the directory relative paths in the config resolve against, though every
            // path here is absolute.
            final JSONObject params = new JSONObject().put("config", config).put("base", dir.toString());
            final JSONObject validated = c.call("validate", params);
            assertFalse(validated.has("error"), validated::toString);
            final JSONObject ran = c.call("run", params);
            assertFalse(ran.has("error"), ran::toString);
            // The outer result is the JSON-RPC answer and the inner one is the workflow result,
            // whose node 1 is the learn node.
            final JSONObject result = ran.getJSONObject("result").getJSONObject("result");
            assertEquals("success", result.getString("status"), result::toString);
            assertEquals("success", result.getJSONArray("nodes").getJSONObject(1).getString("status"));
            assertTrue(Files.isRegularFile(dir.resolve("out/learn.cmpx")));

            // Rain -> Wet; with Wet observed True, P(Rain = True) = 2/3.
            final Path model = dir.resolve("garden.cmpx"), cases = dir.resolve("cases.csv"), out = dir.resolve("calculated.csv");
            // Rain is True with 0.2, and Wet is True with 0.1 if Rain is False or 0.8 if it is
            // True; with Wet True, P(Rain = True) = 0.16 / (0.16 + 0.08) = 2/3.
            Files.writeString(model, "{\"model\":{\"networks\":[{\"id\":\"net\",\"nodes\":["
                    + "{\"id\":\"Rain\",\"configuration\":{\"type\":\"Labelled\",\"states\":[\"False\",\"True\"],"
                    + "\"table\":{\"type\":\"Manual\",\"probabilities\":[[0.8],[0.2]]}}},"
                    + "{\"id\":\"Wet\",\"configuration\":{\"type\":\"Labelled\",\"states\":[\"False\",\"True\"],"
                    + "\"table\":{\"type\":\"Manual\",\"probabilities\":[[0.9,0.2],[0.1,0.8]]}}}],"
                    + "\"links\":[{\"parent\":\"Rain\",\"child\":\"Wet\"}]}]}}");
            // A single case labelled "wet" sets Wet to True.
            Files.writeString(cases, "Case,Wet\nwet,True\n");
            final JSONObject calculated = c.call("calculate", new JSONObject().put("model", model.toString())
                    .put("data", cases.toString()).put("out", out.toString()));
            assertEquals(0, calculated.getJSONObject("result").getInt("code"), calculated::toString);
            final String lines = Files.readString(out);
            // Each output line holds the case, network, node, state and probability, so the
            // posterior shows up as 0.666 followed by more digits.
            assertTrue(lines.contains("wet,net,Rain,True,0.666"), lines);

            final JSONObject shutdown = c.call("shutdown", new JSONObject());
            // A successful shutdown answers with a result that is present and JSON null.
            assertTrue(shutdown.has("result") && shutdown.isNull("result"));
        }
        assertEquals(Sidecar.ENDED, service.get(10, TimeUnit.SECONDS));
        // After it ends, the service has removed the descriptor it wrote.
        assertNull(home.readDescriptor());
    }
}

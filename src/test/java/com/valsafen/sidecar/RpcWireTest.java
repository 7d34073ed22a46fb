/*
 * Drives the JSON-RPC service over a Unix domain socket with WireClient, checking answers and
 * error codes. Each check starts a SocketEndpoint in a temporary directory, serves every accepted
 * client on its own daemon thread through RpcConnection with the diagnostic methods, and closes
 * the endpoint and ends the lifetime afterwards.
 */
package com.valsafen.sidecar;

import static com.valsafen.sidecar.WireClient.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsafen.sidecar.rpc.RpcConnection;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/** The framing and the JSON-RPC error paths, over the Unix socket endpoint with the diagnostic methods. */
@DisabledOnOs(OS.WINDOWS)
class RpcWireTest {

    @TempDir
    Path dir;

    /**
     * One minute of lifetime is handed to the diagnostic methods, and stop ends it once the check
     * is over.
     */
    private final Lifetime lifetime = new Lifetime(Duration.ofMinutes(1));
    /**
     * The endpoint's callback adds to this list from another thread while the test reads it, hence
     * a thread-safe list.
     */
    private final List<Integer> pids = new CopyOnWriteArrayList<>();
    private SocketEndpoint endpoint;

    @BeforeEach
    void start() throws IOException {
        // Each client records its peer process id, then gets a thread that serves until an
        // IOException and closes the client either way.
        endpoint = new SocketEndpoint(dir.resolve("engine.sock"), client -> {
            pids.add(client.clientProcessId());
            final Thread t = new Thread(() -> {
                try {
                    new RpcConnection(client.input(), client.output(), Diagnostics.methods(lifetime)).serve();
                } catch (final IOException ignored) {
                } finally {
                    client.close();
                }
            });
            // Daemon threads do not keep the JVM alive if a connection is still open when the
            // tests end.
            t.setDaemon(true);
            t.start();
        });
        endpoint.start();
    }

    @AfterEach
    void stop() {
        endpoint.close();
        lifetime.end("test over");
    }

    @Test
    void answersAndReportsErrors() throws IOException {
        try (WireClient c = new WireClient(dir.resolve("engine.sock"))) {
            assertEquals("héllo", c.call("echo", new JSONObject().put("text", "héllo")).getJSONObject("result").getString("text"));
            // The client runs in this same JVM, so the peer process id is the test's own.
            assertEquals(ProcessHandle.current().pid(), (long) pids.get(0));
            // A 1 << 20 request yields a result string of 1,048,576 characters, which checks that
            // large bodies are framed whole.
            assertEquals(1 << 20, c.call("blob", new JSONObject().put("size", 1 << 20)).getString("result").length());
            assertEquals(-32601, code(c.call("nothing", new JSONObject())));

            // The body is cut off mid-object, so it cannot be parsed, and the answer is -32700
            // with a null id because no id could be read.
            c.send("{\"jsonrpc\": \"2.0\", \"id\": 70, \"method\"");
            JSONObject m = c.next();
            assertEquals(-32700, code(m));
            assertTrue(m.isNull("id"));
            // Version "1.0" is an invalid request (-32600), but the id was readable, so the answer
            // carries 71.
            c.send("{\"jsonrpc\": \"1.0\", \"id\": 71, \"method\": \"echo\"}");
            m = c.next();
            assertEquals(-32600, code(m));
            assertEquals(71, m.getInt("id"));
            c.send("[1, 2]");
            assertEquals(-32600, code(c.next()));
            // echo given params as an array answers invalid params, -32602.
            c.send("{\"jsonrpc\": \"2.0\", \"id\": 72, \"method\": \"echo\", \"params\": [1]}");
            assertEquals(-32602, code(c.next()));

            // A notification is not answered, even for an unknown method: the next message answers the echo.
            c.send("{\"jsonrpc\": \"2.0\", \"method\": \"nothing\"}");
            // Because the notification got no reply, the next message must be the echo's answer.
            final int id = c.request("echo", new JSONObject());
            assertEquals(id, c.next().getInt("id"));
        }
    }

    @Test
    void brokenFramingIsAParseErrorThatEndsTheConnection() throws IOException {
        try (WireClient c = new WireClient(dir.resolve("engine.sock"))) {
            // The blank line ends the headers without a Content-Length, which the service answers
            // as a parse error and then closes, so the next read sees end of stream and gives
            // null.
            c.sendRaw("{\"jsonrpc\": \"2.0\", \"id\": 1, \"method\": \"echo\"}\r\n\r\n");
            assertEquals(-32700, code(c.next()));
            assertNull(c.next());
        }
    }
}

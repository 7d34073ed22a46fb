/*
 * Builds the four development RPC handlers, keyed by method name in insertion order; each gets the
 * request parameters p and the call c, and shutdown ends the given lifetime.
 */
package com.valsafen.sidecar;

import com.valsafen.sidecar.rpc.RpcConnection;
import com.valsafen.sidecar.rpc.RpcException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Development test methods: an echo, a sized payload, a cancellable counter that reports progress, and a
 * delayed shutdown.
 */
final class Diagnostics {

    private Diagnostics() {}

    static Map<String, RpcConnection.Method> methods(final Lifetime lifetime) {
        final Map<String, RpcConnection.Method> m = new LinkedHashMap<>();

        // Round-trip fidelity checks.
        m.put("echo", (p, c) -> p);
        m.put("blob", (p, c) -> {
            final int size = p.optInt("size", -1);
            // The default of -1 rejects a missing size, and the ceiling 64 << 20 is 67,108,864
            // bytes, so size 3 returns "xxx".
            if (size < 0 || size > (64 << 20)) throw new RpcException(-32602, "size must be 0 to 64 MiB");
            return "x".repeat(size);
        });
        m.put("count", (p, c) -> {
            final int n = p.optInt("n", 10);
            final long delay = p.optLong("delayMs", 10);
            // Cancellation is checked before each sleep, so a cancel takes effect within one
            // delay; progress reports 1 to n, and n of 0 or less returns at once without any.
            for (int i = 1; i <= n; i++) {
                c.checkCancelled();
                Thread.sleep(delay);
                c.progress(i);
            }
            return n;
        });
        m.put("shutdown", (p, c) -> {
            // The handler returns null at once, and the lifetime ends about 200 ms later on a
            // daemon thread that does not keep the JVM alive.
            final Thread t = new Thread(() -> {
                try { Thread.sleep(200); } catch (final InterruptedException ignored) { Thread.currentThread().interrupt(); }
                lifetime.end("shutdown requested");
            });
            t.setDaemon(true);
            t.start();
            return null;
        });
        return m;
    }
}

package com.valsafen.sidecar.rpc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON-RPC 2.0 with one client over a byte stream.
 *
 * <p>Each message is framed as in the Language Server Protocol: {@code Content-Length: N}, an empty line
 * ({@code \r\n\r\n}), then N bytes of UTF-8 JSON. Each request runs on its own thread. A call's progress,
 * log lines and queue state reach the client as the notifications {@code $/progress}, {@code $/log} and
 * {@code $/queue} with params {@code {id, value}}; the client cancels a call with the notification
 * {@code $/cancelRequest {id}}, which the call answers with -32800. Batches are not supported.</p>
 */
public final class RpcConnection {

    /**
     * Standard JSON-RPC 2.0 codes. -32800 is the Language Server Protocol's RequestCancelled.
     */
    private static final int PARSE_ERROR = -32700, INVALID_REQUEST = -32600, METHOD_NOT_FOUND = -32601,
            INVALID_PARAMS = -32602, INTERNAL_ERROR = -32603, CANCELLED = -32800;

    /** The notification that cancels a call, by its id. */
    private static final String CANCEL = "$/cancelRequest";

    /** A method: its answer to the params, or an {@link RpcException} for an error answer. */
    @FunctionalInterface
    public interface Method {
        /**
         * Runs on its own thread. A long method can poll c.cancelled() or register c.onCancel to
         * stop early.
         */
        Object call(JSONObject params, Call c) throws Exception;
    }

    private final InputStream in;
    private final OutputStream out;
    private final Map<String, Method> methods;

    /** The calls not yet answered, by id. */
    private final Map<Object, Call> pending = new ConcurrentHashMap<>();

    public RpcConnection(final InputStream in, final OutputStream out, final Map<String, Method> methods) {
        // Buffered because header() reads one byte at a time.
        this.in = new BufferedInputStream(in, 65536);
        this.out = out;
        this.methods = methods;
    }

    /**
     * Reads and answers messages until the stream ends, or until its framing breaks, which is answered
     * with a parse error; the calls still running are then cancelled.
     */
    public void serve() throws IOException {
        try {
            // Messages are parsed one at a time on this thread. Only method bodies run elsewhere,
            // so a slow method does not hold up the next message.
            for (byte[] body; (body = read()) != null; ) handle(body);
        } catch (final RpcException e) {
            // A framing error ends the connection: once the framing is lost, the next message's
            // start cannot be found.
            send(error(null, e.code(), e.getMessage()));
        } finally {
            pending.values().forEach(Call::cancel);
        }
    }

    /** Cancels every call still running and answers it with this error. */
    public void abort(final int code, final String message) {
        for (final Call c : pending.values()) {
            c.cancel();
            // answer() sends at most once, so a call that finishes after this sends nothing.
            c.answer(null, code, message);
        }
    }

    private void handle(final byte[] body) throws IOException {
        final Object message;
        try {
            final JSONTokener t = new JSONTokener(new String(body, StandardCharsets.UTF_8));
            message = t.nextValue();
            // One body must hold exactly one JSON value, so input like {}{} is a parse error.
            if (t.nextClean() != 0) throw t.syntaxError("Text after the JSON value");
        } catch (final JSONException e) {
            send(error(null, PARSE_ERROR, "Parse error: " + e.getMessage()));
            return;
        }
        // A non-object, such as a batch array, becomes an empty object and fails below as Invalid
        // Request.
        final JSONObject r = message instanceof JSONObject o ? o : new JSONObject();
        final Object id = r.opt("id");
        // An id of any other type is not echoed back. The error then carries id null.
        final boolean validId = id == null || id == JSONObject.NULL || id instanceof String || id instanceof Number;
        if (!"2.0".equals(r.opt("jsonrpc")) || !(r.opt("method") instanceof String name) || !validId) {
            send(error(validId ? id : null, INVALID_REQUEST, "Invalid Request"));
            return;
        }
        // No reply ever goes to a notification, not even an error.
        final boolean notification = id == null;
        final Object params = r.opt("params");
        if (params != null && !(params instanceof JSONObject)) {
            if (!notification) send(error(id, INVALID_PARAMS, "params must be an object"));
            return;
        }
        final JSONObject p = params == null ? new JSONObject() : (JSONObject) params;
        if (CANCEL.equals(name)) {
            // ConcurrentHashMap rejects null keys. A missing id is looked up as JSONObject.NULL,
            // the key a request with "id": null is pending under.
            final Call c = pending.get(Objects.requireNonNullElse(p.opt("id"), JSONObject.NULL));
            if (c != null) c.cancel();
            if (!notification) send(new JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", JSONObject.NULL));
            return;
        }
        final Method m = methods.get(name);
        if (m == null) {
            if (!notification) send(error(id, METHOD_NOT_FOUND, "Method not found: " + name));
            return;
        }
        final Call call = new Call(id);
        // Registered before the thread starts, so a cancel read next finds the call.
        if (!notification) pending.put(id, call);
        // One unpooled thread per request, since a method may block for as long as it runs.
        final Thread t = new Thread(() -> call.run(m, p), "rpc " + name);
        t.setDaemon(true);
        t.start();
    }

    /** The next message's body, or null when the stream ends. */
    private byte[] read() throws IOException, RpcException {
        long length = -1;
        for (String line; (line = header()) != null; ) {
            if (line.isEmpty()) {
                // A length beyond an int cannot fit one array, so it is a parse error rather than
                // a truncated read.
                if (length < 0 || length > Integer.MAX_VALUE)
                    throw new RpcException(PARSE_ERROR, "Parse error: a message needs a Content-Length header");
                final byte[] body = in.readNBytes((int) length);
                // A body cut short by the end of the stream ends serving like a clean end.
                return body.length == length ? body : null;
            }
            final int colon = line.indexOf(':');
            if (colon < 0) throw new RpcException(PARSE_ERROR, "Parse error: not a header: " + line);
            // Other headers, such as Content-Type, are ignored. If Content-Length appears twice,
            // the last one counts.
            if (line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                try {
                    length = Long.parseLong(line.substring(colon + 1).trim());
                } catch (final NumberFormatException e) {
                    throw new RpcException(PARSE_ERROR, "Parse error: " + line);
                }
            }
        }
        return null;
    }

    /** One header line without its line end, or null at the end of the stream. */
    private String header() throws IOException, RpcException {
        final StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) >= 0; ) {
            if (b == '\n') {
                final int n = line.length();
                // A bare \n ends a line as well as \r\n.
                return n > 0 && line.charAt(n - 1) == '\r' ? line.substring(0, n - 1) : line.toString();
            }
            // Caps a line at 1025 chars, so a stream without line ends cannot grow the builder
            // without bound.
            if (line.length() > 1024) throw new RpcException(PARSE_ERROR, "Parse error: a header line is too long");
            // Each byte becomes one char, as in Latin-1.
            line.append((char) b);
        }
        return null;
    }

    private static JSONObject error(final Object id, final int code, final String message) {
        return new JSONObject().put("jsonrpc", "2.0").put("id", id == null ? JSONObject.NULL : id)
                .put("error", new JSONObject().put("code", code).put("message", String.valueOf(message)));
    }

    private void send(final JSONObject message) throws IOException {
        final byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        // Answers and notifications come from many call threads. Locking out keeps each header
        // next to its own body.
        synchronized (out) {
            // The length counts UTF-8 bytes, not chars: a body of {"a":"é"} is 10 bytes but 9
            // chars.
            out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        }
    }

    /** One call, as its method sees it. */
    public final class Call {

        /** Null for a notification, which is never answered. */
        private final Object id;
        /**
         * Set by whichever answer is sent, so abort() and run() never both reply.
         */
        private final AtomicBoolean answered = new AtomicBoolean();
        private volatile boolean cancelled;

        /** Run once on cancellation; guarded by this. */
        private final List<Runnable> onCancel = new ArrayList<>();

        private Call(final Object id) {
            this.id = id;
        }

        private void run(final Method m, final JSONObject params) {
            Object result = null;
            int code = 0;
            String message = null;
            try {
                result = m.call(params, this);
            } catch (final RpcException e) {
                code = e.code();
                message = e.getMessage();
            } catch (final Throwable e) {
                // A call that fails once cancelled counts as cancelled.
                code = cancelled ? CANCELLED : INTERNAL_ERROR;
                message = cancelled ? "Request cancelled" : "Internal error: " + e;
            }
            answer(result, code, message);
        }

        /** Sends the answer unless one was sent already; code 0 answers with the result. */
        private void answer(final Object result, final int code, final String message) {
            if (id == null) return;
            // remove(id, this) leaves in place a newer call that reuses the same id.
            pending.remove(id, this);
            JSONObject reply;
            // Building the reply can throw a JSONException. It is then answered as an internal
            // error.
            try {
                reply = code != 0 ? error(id, code, message)
                        : new JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", JSONObject.wrap(result));
            } catch (final RuntimeException e) {
                reply = error(id, INTERNAL_ERROR, "Internal error: " + e.getMessage());
            }
            // Tested after the reply is built, so exactly one of racing answers gets to send.
            if (!answered.compareAndSet(false, true)) return;
            try {
                send(reply);
            } catch (final IOException ignored) {
                // The client has gone.
            }
        }

        /** Tells the client how far the call has got. */
        public void progress(final Object value) throws IOException { tell("$/progress", value); }

        /** Passes the client a line of the call's output. */
        public void log(final String text) throws IOException { tell("$/log", text); }

        /** Tells the client where the call stands in the job queue. */
        public void queue(final JSONObject message) throws IOException { tell("$/queue", message); }

        private void tell(final String method, final Object value) throws IOException {
            // Skipped for notifications and for calls already answered.
            if (id == null || answered.get()) return;
            send(new JSONObject().put("jsonrpc", "2.0").put("method", method)
                    .put("params", new JSONObject().put("id", id).put("value", JSONObject.wrap(value))));
        }

        public boolean cancelled() {
            return cancelled;
        }

        /** Throws the cancelled error (-32800) once the call is cancelled. */
        public void checkCancelled() throws RpcException {
            if (cancelled) throw new RpcException(CANCELLED, "Request cancelled");
        }

        /** Marks the call cancelled and runs what was registered with {@link #onCancel}, once. */
        public void cancel() {
            final List<Runnable> hooks;
            synchronized (this) {
                // The flag and the copy change together under the lock. A hook passed to onCancel
                // is then either in the list or run at once, never both or neither.
                if (cancelled) return;
                cancelled = true;
                hooks = List.copyOf(onCancel);
                onCancel.clear();
            }
            // Run outside the lock, so a hook may block or call back into this Call without
            // holding its monitor.
            for (final Runnable r : hooks) {
                try {
                    r.run();
                } catch (final RuntimeException ignored) {
                    // The other hooks still run.
                }
            }
        }

        /** Runs r when the call is cancelled, or at once if it already is. */
        public void onCancel(final Runnable r) {
            synchronized (this) {
                if (!cancelled) {
                    onCancel.add(r);
                    return;
                }
            }
            // Runs on the caller's thread, outside the lock.
            r.run();
        }
    }
}

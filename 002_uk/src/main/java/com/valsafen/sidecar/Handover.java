package com.valsafen.sidecar;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.json.JSONObject;

/**
 * The handover between a freshly launched service and the incumbent it may replace.
 *
 * <p>The starter writes {@code replace.json} and then waits on {@link SidecarHome#acquire}. If the
 * incumbent's protocol is not newer than the newcomer's, the waiting is won once the incumbent lets go; if
 * it is newer it writes a per-request {@code replace-refused-<pid>.json}. A request whose requester is no
 * longer alive is ignored.</p>
 */
final class Handover {

    /** The request file's name, in the home directory. */
    static final String REQUEST = "replace.json";

    /**
     * The error code used when this service is replaced by a newer one.
     */
    static final int ENGINE_REPLACED = -32030;

    /** How often {@link #awaitLock} re-checks. */
    static final Duration POLL = Duration.ofMillis(200);

    /** The request a starter writes before waiting. */
    record Request(Protocol.Version protocol, String engine, long pid) {

        JSONObject toJson() {
            return new JSONObject().put("protocol", protocol.toString()).put("engine", engine).put("pid", pid);
        }

        static Request fromJson(final JSONObject json) {
            return new Request(Protocol.Version.parse(json.getString("protocol")), json.getString("engine"),
                    json.getLong("pid"));
        }
    }

    private Handover() {}

    static Path requestPath(final SidecarHome home) {
        return home.dir().resolve(REQUEST);
    }

    static Path refusalPath(final SidecarHome home, final long pid) {
        return home.dir().resolve("replace-refused-" + pid + ".json");
    }

    /** Writes the handover request, replacing any existing one. */
    static void writeRequest(final SidecarHome home, final Request request) throws IOException {
        write(requestPath(home), request.toJson());
    }

    /**
     * The pending request, or {@code null} when there is none, it cannot be read, or its requester is no
     * longer alive: a request whose requester has gone is stale.
     */
    static Request readRequest(final SidecarHome home) {
        try {
            final Request r = Request.fromJson(new JSONObject(Files.readString(requestPath(home), StandardCharsets.UTF_8)));
            // A dead or unknown requester makes the request stale, so it reads as none.
            return ProcessHandle.of(r.pid()).map(ProcessHandle::isAlive).orElse(false) ? r : null;
        } catch (final Exception ignored) {
            return null;
        }
    }

    /** Why an incumbent speaking {@code ours} refuses the request, or {@code null} when it may be replaced. */
    static String refusal(final Request request, final Protocol.Version ours) {
        // Equal or newer protocols may replace; for example a request at 2.1 against an incumbent
        // at 2.3 is refused.
        if (request.protocol().compareTo(ours) >= 0) return null;
        return "The running engine service (protocol " + ours
                + ") is newer than the one asking to replace it (protocol " + request.protocol() + ").";
    }

    /** Tells a waiting newcomer why it will not be replacing the incumbent, then clears the request. */
    static void refuse(final SidecarHome home, final Request request, final String reason) throws IOException {
        // The refusal is written before the request is deleted, so a waiting newcomer never sees
        // the request vanish without its answer.
        write(refusalPath(home, request.pid()), new JSONObject().put("reason", reason));
        Files.deleteIfExists(requestPath(home));
    }

    /** What happened to one waiting newcomer, from its own point of view. */
    enum Outcome {
        /** The lock is now ours. */
        ACQUIRED,
        /** The incumbent refused the request. */
        REFUSED,
        /** A service other than the incumbent and us now holds the lock. */
        OTHER_WON,
        /** Nothing decided within the wait. */
        TIMED_OUT,
    }

    /**
     * Waits for a handover decided with {@code incumbent}, the pid this service's request asked to exit.
     *
     * @return what happened: this service won the lock, the incumbent refused it, some other
     *         service won it ({@link Outcome#OTHER_WON}), or nothing happened within {@code timeout}.
     */
    static Outcome awaitLock(final SidecarHome home, final long incumbent, final Duration timeout)
            throws IOException, InterruptedException {
        final long pid = ProcessHandle.current().pid();
        // Uses nanoTime so a wall-clock change cannot shorten or lengthen the wait.
        final long until = System.nanoTime() + timeout.toNanos();
        try {
            while (System.nanoTime() < until) {
                // Taking the lock is tried before the refusal check, so a lock already released
                // counts as acquired.
                if (home.acquire()) return Outcome.ACQUIRED;
                if (Files.exists(refusalPath(home, pid))) return Outcome.REFUSED;
                // The descriptor names a service other than the incumbent and us: someone else won.
                final JSONObject descriptor = home.readDescriptor();
                // A missing pid reads as 0, which matches neither the incumbent nor us and so
                // counts as another winner.
                if (descriptor != null && descriptor.optLong("pid") != incumbent && descriptor.optLong("pid") != pid)
                    return Outcome.OTHER_WON;
                Thread.sleep(POLL.toMillis());
            }
            return Outcome.TIMED_OUT;
        } finally {
            // Remove the request only while it is still ours; another starter may have replaced it.
            final Request pending = readRequest(home);
            if (pending != null && pending.pid() == pid) Files.deleteIfExists(requestPath(home));
        }
    }

    /**
     * The waiting newcomer's reason for refusal, or blank when none can be read.
     */
    static String refusalReason(final SidecarHome home) {
        // The refusal file is keyed by our own pid, so concurrent newcomers each read only their
        // own answer.
        final Path p = refusalPath(home, ProcessHandle.current().pid());
        try {
            final String reason = new JSONObject(Files.readString(p, StandardCharsets.UTF_8)).optString("reason", "");
            Files.deleteIfExists(p);
            return reason;
        } catch (final Exception ignored) {
            return "";
        }
    }

    private static void write(final Path target, final JSONObject json) throws IOException {
        // The temporary name carries our pid so two processes writing the same target do not share
        // a temporary file.
        final Path tmp = target.resolveSibling(target.getFileName() + "." + ProcessHandle.current().pid() + ".tmp");
        Files.writeString(tmp, json.toString(), StandardCharsets.UTF_8);
        try {
            // Readers see either the old file or the whole new one; if the file system cannot move
            // atomically, the plain move may expose a partial file.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (final AtomicMoveNotSupportedException e) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

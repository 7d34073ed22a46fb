package com.valsafen.sidecar;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.json.JSONObject;

/**
 * The service's directory: the lock held by the one service that runs, the descriptor telling clients where
 * it listens ({@code engine.json}: pid, protocol, engine, endpoint), and the {@link Handover} files.
 */
final class SidecarHome implements AutoCloseable {

    /**
     * The lock file is never deleted. Services coordinate through the OS lock on it, not through
     * whether the file exists.
     */
    static final String LOCK = "engine.lock";
    static final String DESCRIPTOR = "engine.json";

    private final Path dir;

    /** The held lock and its channel, or null; guarded by this. */
    private FileLock lock;

    SidecarHome(final Path dir) {
        this.dir = dir;
    }

    Path dir() {
        return dir;
    }

    /** Takes the lock unless another service holds it; true while this one holds it. */
    synchronized boolean acquire() throws IOException {
        // Re-entrant for this object. Opening a second channel here would only hit
        // OverlappingFileLockException.
        if (lock != null) return true;
        Files.createDirectories(dir);
        // The channel stays open for as long as the lock is held, because closing it releases the
        // lock.
        final FileChannel channel = FileChannel.open(dir.resolve(LOCK), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            lock = channel.tryLock();
        } catch (final OverlappingFileLockException e) {
            // Held through another channel of this same process.
        }
        // A failed attempt closes its channel, so acquire() can be retried without leaking file
        // descriptors.
        if (lock == null) channel.close();
        return lock != null;
    }

    /** The running service's descriptor, or null when there is none or it cannot be read. */
    JSONObject readDescriptor() {
        try {
            // A missing, unreadable or malformed file all read as null.
            return new JSONObject(Files.readString(dir.resolve(DESCRIPTOR), StandardCharsets.UTF_8));
        } catch (final Exception e) {
            return null;
        }
    }

    /** Publishes the descriptor whole, so readers never see part of it. */
    void writeDescriptor(final JSONObject descriptor) throws IOException {
        final Path target = dir.resolve(DESCRIPTOR);
        // The pid in the temporary name keeps two processes that write at once from sharing one
        // temporary file.
        final Path tmp = dir.resolve(DESCRIPTOR + "." + ProcessHandle.current().pid() + ".tmp");
        Files.writeString(tmp, descriptor.toString(), StandardCharsets.UTF_8);
        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (final AtomicMoveNotSupportedException e) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Withdraws the descriptor and lets go of the lock, when held. */
    @Override
    public synchronized void close() {
        // Only the lock holder withdraws the descriptor, so a service that lost the race leaves
        // the running one's descriptor in place.
        if (lock == null) return;
        try {
            Files.deleteIfExists(dir.resolve(DESCRIPTOR));
        } catch (final IOException ignored) {
            // A stale descriptor is overwritten by the next service.
        }
        try {
            lock.channel().close();
        } catch (final IOException ignored) {
            // The lock goes with the process in any case.
        }
        lock = null;
    }
}

package uk.co.weltevik.minerva.util.product;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import uk.co.weltevik.minerva.util.Logger;

/**
 * Registry of the processes on this machine currently using the floating
 * licence activation.
 *
 * <p>Users are tracked by locks on marker files in a shared folder.
 * All operations are serialised by a lock on a guard file. A marker whose lock
 * can be taken belongs to a process that has ended and is removed as stale.
 */
final class ActivationUsers {
    private static final String MARKER_PREFIX = "user-";
    private static final String MARKER_SUFFIX = ".lease";
    private final java.nio.file.Path dir;
    private FileChannel ownChannel;
    private FileLock ownLock;
    private java.nio.file.Path ownMarker;

    ActivationUsers(java.nio.file.Path dir) {
        this.dir = dir;
    }

    /**
     * Registers this process by creating and locking its own marker file.
     *
     * @throws IOException when the registry cannot be accessed
     */
    synchronized void join() throws IOException {
        Files.createDirectories(dir);
        try (FileChannel guard = guard();
                FileLock held = guard.lock()) {
            // The temp file name gives each process a distinct marker, so two processes joining at
            // once never share one.
            this.ownMarker = Files.createTempFile(dir, MARKER_PREFIX, MARKER_SUFFIX);
            this.ownChannel = FileChannel.open(ownMarker, StandardOpenOption.WRITE);
            // The lock is held for the life of the process; the OS drops it when the process ends,
            // which is what lets leave() recognise a marker as stale.
            this.ownLock = ownChannel.tryLock();
            // A null lock means another holder has the new file, so the marker is removed rather
            // than left as a user that cannot be traced.
            if (ownLock == null) {
                ownChannel.close();
                Files.deleteIfExists(ownMarker);
                throw new IOException("Could not lock own marker " + ownMarker);
            }
        }
    }

    /**
     * Removes this process from the registry and, when it was the last user,
     * runs the release action.
     *
     * @return {@code true} when this was the last user, so the release action
     * was run, {@code false} when other processes still hold it
     *
     * @throws IOException when the registry cannot be accessed
     */
    synchronized boolean leave(Runnable release) throws IOException {
        try (FileChannel guard = guard();
                FileLock held = guard.lock()) {
            // Own marker is dropped before the scan, so this process never counts itself among the
            // others.
            dropOwn();
            int others = 0;
            try (DirectoryStream<Path> markers = Files.newDirectoryStream(dir, MARKER_PREFIX + "*" + MARKER_SUFFIX)) {
                for (Path marker : markers) {
                    // Every marker still locked by a live process counts once; an unlocked one is
                    // left by a process that ended without leaving.
                    if (isHeld(marker)) {
                        others++;
                    } else {
                        try {
                            Files.deleteIfExists(marker);
                        } catch (IOException ex) {
                            // A stale marker that cannot be removed is only logged; it is probed
                            // again on the next leave and does not count as a user.
                            Logger.logIfDebug("Could not remove stale licence user marker " + marker + ": " + ex.getMessage(), 10);
                        }
                    }
                }
            }
            Logger.logIfDebug("Licence activation users still running: " + others, 10);
            if (others > 0) {
                return false;
            }
            // Runs while the guard lock is still held, so no process can join between the count of
            // zero and the release.
            release.run();
            return true;
        }
    }

    /**
     * Returns false only when this process could take the lock itself, which proves no other
     * process holds it.
     */
    private static boolean isHeld(java.nio.file.Path marker) {
        try (FileChannel channel = FileChannel.open(marker, StandardOpenOption.WRITE)) {
            FileLock probe = channel.tryLock();
            if (probe == null) {
                return true;
            }
            probe.release();
            return false;
        } catch (OverlappingFileLockException ex) {
            return true;
        } catch (IOException ex) {
            // cannot tell - never release floating activations on doubt
            return true;
        }
    }

    private void dropOwn() {
        try {
            if (ownLock != null) {
                ownLock.release();
            }
            if (ownChannel != null) {
                ownChannel.close();
            }
            if (ownMarker != null) {
                Files.deleteIfExists(ownMarker);
            }
        } catch (IOException ex) {
            Logger.logIfDebug("Could not remove own licence user marker " + ownMarker + ": " + ex.getMessage(), 10);
        } finally {
            // Cleared in finally so a second call, or a partly failed one, never releases or
            // deletes the same marker twice.
            ownLock = null;
            ownChannel = null;
            ownMarker = null;
        }
    }

    /**
     * Opened with CREATE so the first user on a machine makes the guard file; it is never deleted,
     * so all processes lock the same file.
     */
    private FileChannel guard() throws IOException {
        return FileChannel.open(dir.resolve(".guard"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }
}

package com.valsafen.sidecar;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * When a sidecar leaves: on request, or once it has gone a grace period with no client connected.
 *
 * <p>The idle timeout is armed on creation and whenever the last client disconnects, and is
 * cancelled as soon as a client connects.</p>
 */
public final class Lifetime {

    /**
     * Zero or negative is not checked; the timeout is then scheduled to run at once, ending the
     * sidecar unless a client has already connected.
     */
    private final Duration grace;

    /**
     * A daemon thread, so a timer that is still armed never keeps the JVM alive on its own.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sidecar-lifetime");
        t.setDaemon(true);
        return t;
    });

    /**
     * Counted down once only; a count of zero is the single mark that the lifetime is over.
     */
    private final CountDownLatch ended = new CountDownLatch(1);

    /** How many clients are connected; guarded by this. */
    private int clients;

    /** The armed timeout, or null; guarded by this. */
    private ScheduledFuture<?> idle;

    /** Why it ended; guarded by this. */
    private String reason;

    public Lifetime(final Duration grace) {
        this.grace = grace;
        // The lock makes the first write to idle happen under the same monitor that connected()
        // reads it with.
        synchronized (this) {
            arm();
        }
    }

    /* ----------------------------------------------------------------------------------------- */
    /* Clients                                                                                   */
    /* ----------------------------------------------------------------------------------------- */

    /** One more client; an armed idle timeout is cancelled. */
    public synchronized void connected() {
        // Only idle is cleared; a timeout that has already started to run still ends the sidecar,
        // since cancel(false) does not interrupt it.
        clients++;
        if (idle != null) {
            idle.cancel(false);
            idle = null;
        }
    }

    /** A client has left; when it was the last, the idle timeout is armed again. */
    public synchronized void disconnected() {
        // Unmatched calls take the count below zero, and from there no later disconnect ever arms
        // the timeout again.
        if (--clients == 0) {
            arm();
        }
    }

    public synchronized int clients() {
        return clients;
    }

    /* ----------------------------------------------------------------------------------------- */
    /* The end of it                                                                             */
    /* ----------------------------------------------------------------------------------------- */

    private void arm() {
        // After end() the timer is shut down, so scheduling would throw
        // RejectedExecutionException; this return keeps that from happening.
        if (ended.getCount() == 0) return;
        idle = timer.schedule(() -> end("idle for " + grace.toSeconds() + " s with no client"),
            grace.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** Wants the engine gone; whoever is waiting with {@link #await()} wakes to find it. */
    public synchronized void end(final String why) {
        // Only the first reason counts; later calls are ignored.
        if (ended.getCount() == 0) return;
        reason = why;
        ended.countDown();
        // Stops a pending idle timeout and the timer thread as well.
        timer.shutdownNow();
    }

    public void await() throws InterruptedException {
        ended.await();
    }

    public boolean await(final Duration timeout) throws InterruptedException {
        // Returns false if the timeout passes before the end; the duration is truncated to whole
        // milliseconds.
        return ended.await(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** Why it ended, or null while it has not. */
    public synchronized String reason() {
        return reason;
    }
}

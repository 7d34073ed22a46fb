package com.valsafen.sidecar;

import com.valsafen.sidecar.rpc.RpcConnection;
import com.valsafen.sidecar.rpc.RpcException;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.util.concurrency.ParallelismAllocation;

/**
 * Runs: registry, run queue and cancellation.
 *
 * <p>Admission is gated on {@link Heap#aboveHighWater() live heap}: a job starts when it is at the head of
 * the queue and either nothing runs or the live heap is below the high-water mark. A queued caller is
 * {@link Request#queue told it is waiting}, and told again when it starts.</p>
 */
final class Jobs {

    /** What the service needs of a caller: liveness, a message, and cancellation's far end. */
    interface Request {
        boolean cancelled();
        void cancel();
        void queue(JSONObject message);
    }

    static Request of(final RpcConnection.Call call) {
        return new Request() {
            @Override public boolean cancelled() { return call.cancelled(); }
            @Override public void cancel() { call.cancel(); }
            // A failed notice is dropped so queueing is not cut short by a broken client.
            @Override public void queue(final JSONObject message) { try { call.queue(message); } catch (final IOException ignored) {} }
        };
    }

    private final ThreadShares threads;
    private final Heap heap;

    /**
     * The registry holds both waiting and running jobs, in order of arrival.
     */
    private final Map<Long, Job> jobs = new LinkedHashMap<>();
    private final Deque<Job> waiting = new ArrayDeque<>();
    private long nextId = 1;

    /** Whatever frees memory on demand, asked when a job first has to wait. */
    private volatile Runnable whenShort = () -> {};

    void whenMemoryShort(final Runnable free) { whenShort = free; }

    Jobs(final ThreadShares threads, final Heap heap) {
        this.threads = threads;
        this.heap = heap;
        // Recheck the queue after every collection.
        heap.onCollection(this::wake);
    }

    private synchronized void wake() { notifyAll(); }

    /**
     * Blocks until admitted; on cancellation, interruption or a runtime error the job is removed
     * from the queue and the registry before rethrowing.
     */
    Job start(final Object client, final String method, final String label, final Request call,
            final int maxThreads) throws RpcException, InterruptedException {
        final Job job;
        boolean waited = false;
        synchronized (this) {
            // Ids start at 1 and only increase, so an id is never reused within this service.
            job = new Job(nextId++, client, method, label, call);
            jobs.put(job.id, job);
            waiting.addLast(job);
        }
        try {
            while (true) {
                JSONObject update = null;
                synchronized (this) {
                    if (call.cancelled())
                        throw new RpcException(-32800, "Request cancelled");
                    // The head starts when nothing runs or the live heap is below the high-water mark.
                    if (waiting.peekFirst() == job && (running() == 0 || !heap.aboveHighWater())) {
                        waiting.removeFirst();
                        job.started = Instant.now();
                        // The share must be set before the job is returned, since allocation()
                        // reads it.
                        job.share = threads.open(client, maxThreads);
                        // Wakes the next waiter, which may now be at the head of the queue.
                        notifyAll();
                        break;
                    }
                    // First observation only: one message, never a stream.
                    if (!waited) {
                        waited = true;
                        update = waitingNotice(job);
                    } else {
                        // Wait for a collection or a finished job, and ask for a fresh reading while the
                        // heap looks full.
                        wait(1000);
                        if (heap.aboveHighWater()) heap.refresh();
                    }
                }
                // Sent outside the lock so a slow client does not hold up the registry.
                if (update != null) {
                    call.queue(update);
                    // Ask for memory to be freed and for a fresh reading.
                    whenShort.run();
                    heap.refresh();
                }
            }
        } catch (final RpcException | InterruptedException | RuntimeException e) {
            // The job never started: take it out of the queue and the registry.
            synchronized (this) {
                waiting.remove(job);
                jobs.remove(job.id);
                notifyAll();
            }
            throw e;
        }
        // Only a caller that was told it is waiting is told it is running.
        if (waited) call.queue(new JSONObject().put("state", "running"));
        return job;
    }

    /** What a waiting caller is told: where it stands, and why the memory gate is holding it. */
    private JSONObject waitingNotice(final Job job) {
        int ahead = 0;
        for (final Job j : waiting) { if (j == job) break; ahead++; }
        return new JSONObject().put("state", "waiting").put("reason", "memory")
                .put("ahead", ahead).put("running", running())
                .put("liveBytes", heap.live()).put("highWaterBytes", heap.highWater()).put("maxBytes", heap.max());
    }

    /**
     * Must be called while holding this object's lock.
     */
    private int running() {
        int n = 0;
        for (final Job j : jobs.values()) if (j.started != null) n++;
        return n;
    }

    private synchronized void end(final Job job) {
        // A repeated close is harmless: a job already removed is ignored.
        if (jobs.remove(job.id) == null) return;
        // Release the thread share before waking the queue.
        if (job.share != null) job.share.close();
        // A waiter may fit now; ask for a fresh reading.
        if (!waiting.isEmpty()) heap.refresh();
        notifyAll();
    }

    /** Cancels a job's call; {@code false} when there is no such job. */
    boolean cancel(final long id) {
        final Job job;
        synchronized (this) {
            job = jobs.get(id);
        }
        // Cancels outside the lock, then wakes waiters so a queued job sees its cancellation at
        // once.
        if (job == null) return false;
        job.call.cancel();
        wake();
        return true;
    }

    synchronized JSONArray describe(final Function<Object, Object> clientId, final Object viewer) {
        final JSONArray out = new JSONArray();
        for (final Job j : jobs.values()) {
            final JSONObject d = new JSONObject().put("id", j.id).put("client", clientId.apply(j.client))
                    .put("you", j.client == viewer).put("method", j.method).put("label", j.label)
                    .put("queuedAt", j.queued.toString()).put("state", j.started == null ? "waiting" : "running");
            if (j.started == null) {
                int ahead = 0;
                for (final Job w : waiting) { if (w == j) break; ahead++; }
                d.put("ahead", ahead);
            } else {
                // Running jobs always have a share, set at admission under the same lock.
                d.put("startedAt", j.started.toString()).put("threads", j.share.allocation().permits());
            }
            out.put(d);
        }
        return out;
    }

    final class Job implements AutoCloseable {
        private final long id;
        private final Object client;
        private final String method;
        private final String label;
        private final Request call;
        private final Instant queued = Instant.now();
        private volatile Instant started;
        private volatile ThreadShares.Share share;

        private Job(final long id, final Object client, final String method, final String label, final Request call) {
            this.id = id;
            this.client = client;
            this.method = method;
            this.label = label;
            this.call = call;
        }

        /** The job's thread allocation. */
        ParallelismAllocation allocation() {
            return share.allocation();
        }

        @Override
        public void close() {
            end(this);
        }
    }
}

package uk.co.weltevik.minerva.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import uk.co.weltevik.minerva.util.concurrency.CpuMeter;
import uk.co.weltevik.minerva.util.concurrency.DiagnosticsCollector;
import uk.co.weltevik.minerva.util.concurrency.ParallelismAllocation;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

/**
 * Central thread-pool / fork-join pool provider.
 *
 * <p>{@link #enginePool()} returns one process-wide
 * {@link java.util.concurrent.ForkJoinPool} sized to the concurrency budget
 * and reused across calls. {@link #newWorkerPool(int, String)} replaces
 * {@link Executors#newFixedThreadPool(int)} with daemon workers that are
 * registered for {@link #shutdownPools()}.</p>
 *
 * <p>The budget is resolved from {@link Config#getPropagationThreads()}
 * (or {@link #setThreadCount(int)}):</p>
 * <ul>
 *   <li>{@link #getAvailableProcessors()} / {@link #getDefaultThreadCount()}
 *       — budget maths.</li>
 *   <li>{@link ParallelismAllocation} / {@link #callWithAllocation} — per-thread
 *       slot budget for nested pools;
 *       {@code invokeAllOnPool} acquires a slot per task and runs the task
 *       in place on the submitting thread when none is free.</li>
 *   <li>{@link #callWithDiagnostics} — per-call
 *       {@code DiagnosticsCollector} carried into pooled tasks.</li>
 * </ul>
 * <p>The value is cached in {@link #cachedThreadCount};
 * {@link #applyThreadCount(int)} replaces the cached value and
 * {@link #invalidateCache()} makes the next call re-read it.</p>
 */
public final class Concurrency {

    /** Processors left free when deriving the default thread count. */
    public static final int RESERVED_PROCESSORS = 2;

    private Concurrency() {
    }

    /** JVM cores visible to this process — the base of the budget. */
    public static int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** Default thread budget when the user has not set one — cores minus
     *  {@link #RESERVED_PROCESSORS}, floored at 1. */
    public static int getDefaultThreadCount() {
        // With 8 cores this gives 6; with 2 or fewer it gives 1.
        return Math.max(1, getAvailableProcessors() - RESERVED_PROCESSORS);
    }

    /** Resolved concurrency budget; {@code <= 0} means not yet read. */
    private static volatile int cachedThreadCount = -1;

    /** Resolve the concurrency budget — delegates to
     *  {@link Config#getPropagationThreads()}, cached after the first call. */
    public static int resolveThreadCount() {
        int cached = cachedThreadCount;
        // Only a value of 1 or more counts as cached; -1 after invalidateCache, or a zero or
        // negative config value, makes the next call read the config again.
        if (cached >= 1) {
            return cached;
        }
        int count = Config.getPropagationThreads();
        // The read and the store are not synchronized, so two threads may both read the config;
        // both store the same value, which is harmless.
        cachedThreadCount = count;
        return count;
    }

    /** The engine-wide thread/concurrency budget. Parallel regions draw from
     *  this budget rather than {@code availableProcessors()} directly. */
    public static int getProcessBudget() {
        return resolveThreadCount();
    }

    /** Set and persist the concurrency budget (clamped to {@code >= 1});
     *  routes through {@link MinervaProperties#setProperty}. Returns the
     *  applied value. */
    public static synchronized int setThreadCount(int threads) {
        int clamped = clamp(threads);
        // The cache is updated before storing so the new budget applies even if persisting fails.
        MinervaProperties.setProperty("com.valsafen.core.propagationThreads", String.valueOf(clamped));
        cachedThreadCount = clamped;
        try {
            MinervaProperties.storeProperties();
        } catch (IOException ex) {
            // persistence failure must not break the caller; debug-logged and swallowed
            Logger.printThrowableIfDebug(ex);
        }
        return clamped;
    }

    /** Replace the cached budget (clamped to {@code >= 1}) without persisting it.
     *  Returns whether the cached value changed. */
    public static synchronized boolean applyThreadCount(int threads) {
        int clamped = clamp(threads);
        // The comparison also returns true after invalidateCache, since -1 never equals a clamped
        // value.
        if (clamped == cachedThreadCount) {
            return false;
        }
        cachedThreadCount = clamped;
        return true;
    }

    /** Drop the cached value so the next call re-reads the budget. */
    public static synchronized void invalidateCache() {
        cachedThreadCount = -1;
    }

    private static int clamp(int threads) {
        return Math.max(1, threads);
    }

    /** Registry of the worker pools created or registered here, so
     *  {@link #shutdownPools()} can shut them all down. */
    private static final java.util.List<java.util.concurrent.ExecutorService> MANAGED_POOLS = new java.util.ArrayList<>();

    /** Named daemon-thread factory — every worker is a daemon so a pool can
     *  never by itself keep the JVM alive. */
    public static java.util.concurrent.ThreadFactory workerFactory(final String name) {
        final java.util.concurrent.atomic.AtomicInteger seq = new java.util.concurrent.atomic.AtomicInteger(1);
        return new java.util.concurrent.ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Threads are numbered from 1 per factory, e.g. weltevik-solver-1, weltevik-solver-2.
                Thread t = new Thread(r, "weltevik-" + name + "-" + seq.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        };
    }

    /**
     * Replacement for {@code Executors.newFixedThreadPool(n)} — same behaviour,
     * but daemon worker threads (a non-daemon worker would hold the JVM open
     * after main exits) and registered for lifecycle shutdown.
     */
    public static synchronized java.util.concurrent.ExecutorService newWorkerPool(int n, String name) {
        // Opportunistically drop pools that have already been shut down.
        java.util.Iterator<java.util.concurrent.ExecutorService> it = MANAGED_POOLS.iterator();
        // Pruning shut-down pools keeps the registry from growing across many create and shutdown
        // cycles.
        while (it.hasNext()) {
            if (it.next().isShutdown()) {
                it.remove();
            }
        }
        java.util.concurrent.ExecutorService pool = Executors.newFixedThreadPool(n, workerFactory(name));
        MANAGED_POOLS.add(pool);
        return pool;
    }

    /** Register an already-built pool (e.g. {@link #enginePool()}) so it is shut down on lifecycle teardown too. */
    public static synchronized void registerPool(java.util.concurrent.ExecutorService pool) {
        if (pool != null && !MANAGED_POOLS.contains(pool)) {
            MANAGED_POOLS.add(pool);
        }
    }

    /**
     * Shut down every registered worker pool, waiting up to 5 seconds for each
     * before forcing {@code shutdownNow()}. The registry is emptied first; a
     * later {@link #enginePool()} call sees its pool is shut down and builds a
     * fresh one instead of returning a dead one.
     * @return the number of pools shut down
     */
    public static int shutdownPools() {
        java.util.List<java.util.concurrent.ExecutorService> pools;
        synchronized (Concurrency.class) {
            // The registry is copied and cleared under the lock, but waiting happens outside it so
            // new pools can be created meanwhile.
            pools = new java.util.ArrayList<>(MANAGED_POOLS);
            MANAGED_POOLS.clear();
        }
        for (java.util.concurrent.ExecutorService p : pools) {
            // All pools are told to shut down first so their termination waits overlap instead of
            // adding up.
            p.shutdown();
        }
        for (java.util.concurrent.ExecutorService p : pools) {
            try {
                if (!p.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS)) {
                    p.shutdownNow();
                }
            } catch (InterruptedException ex) {
                p.shutdownNow();
                // The interrupt flag is restored so callers can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
        return pools.size();
    }

    /** The single shared Minerva engine fork-join pool. */
    private static volatile java.util.concurrent.ForkJoinPool ENGINE_POOL = null;

    /**
     * The single shared fork-join pool used by the whole engine. Created for the
     * current concurrency budget and reused across calls; rebuilt when the budget
     * changes or the pool has been shut down.
     */
    public static java.util.concurrent.ForkJoinPool enginePool() {
        // Key the cached pool on the concurrency budget so a budget change
        // rebuilds it.
        final int want = getProcessBudget();
        final java.util.concurrent.ForkJoinPool current = ENGINE_POOL;
        // Fast path without locking; the volatile read gives a fully built pool, and a budget
        // change or shutdown falls through to the rebuild.
        if (current != null && current.getParallelism() == want && !current.isShutdown()) {
            return current;
        }
        java.util.concurrent.ForkJoinPool pool;
        synchronized (Concurrency.class) {
            // Conditions are checked again under the lock because another thread may have rebuilt
            // the pool since the fast path.
            if (ENGINE_POOL == null || ENGINE_POOL.getParallelism() != want || ENGINE_POOL.isShutdown()) {
                // Shut the outdated engine pool down before replacing it.
                if (ENGINE_POOL != null) {
                    // The old pool is shut down gracefully so queued tasks still finish, though it
                    // stays in the registry until shutdownPools or pruning.
                    ENGINE_POOL.shutdown();
                }
                ENGINE_POOL = new java.util.concurrent.ForkJoinPool(want);
                registerPool(ENGINE_POOL);
            }
            pool = ENGINE_POOL;
        }
        return pool;
    }

    /** Per-call worker allocation shared across nested parallel levels. */
    private static final ThreadLocal<ParallelismAllocation> CURRENT_ALLOCATION =
            new ThreadLocal<ParallelismAllocation>();

    /**
     * Runs {@code body} with {@code allocation} as the current per-call worker
     * budget visible to this thread (and to any task submitted via
     * {@link #invokeAllOnPool} from a callable run on this thread). Restores the
     * previous allocation afterwards.
     */
    public static <T> T callWithAllocation(ParallelismAllocation allocation, java.util.concurrent.Callable<T> body)
            throws Exception {
        ParallelismAllocation prev = CURRENT_ALLOCATION.get();
        CURRENT_ALLOCATION.set(allocation);
        try {
            return body.call();
        } finally {
            // Removing rather than setting null keeps pooled threads from holding a stale entry.
            if (prev == null) {
                CURRENT_ALLOCATION.remove();
            } else {
                CURRENT_ALLOCATION.set(prev);
            }
        }
    }

    /** The calling thread's current per-call allocation, or null. */
    public static ParallelismAllocation currentAllocation() {
        return CURRENT_ALLOCATION.get();
    }

    /** Per-call diagnostics collector, set via {@link #callWithDiagnostics}. */
    private static final ThreadLocal<uk.co.weltevik.minerva.util.concurrency.DiagnosticsCollector> CURRENT_DIAGNOSTICS =
            new ThreadLocal<uk.co.weltevik.minerva.util.concurrency.DiagnosticsCollector>();

    /** Runs {@code body} with {@code diagnostics} as the current diagnostics
     *  collector visible to this thread (and to tasks submitted via
     *  {@link #invokeAllOnPool}), restoring the previous one afterwards. */
    public static <T> T callWithDiagnostics(
            uk.co.weltevik.minerva.util.concurrency.DiagnosticsCollector diagnostics,
            java.util.concurrent.Callable<T> body) throws Exception {
        uk.co.weltevik.minerva.util.concurrency.DiagnosticsCollector prev = CURRENT_DIAGNOSTICS.get();
        CURRENT_DIAGNOSTICS.set(diagnostics);
        try {
            return body.call();
        } finally {
            if (prev == null) {
                CURRENT_DIAGNOSTICS.remove();
            } else {
                CURRENT_DIAGNOSTICS.set(prev);
            }
        }
    }

    /** The calling thread's current diagnostics collector, or null. */
    public static uk.co.weltevik.minerva.util.concurrency.DiagnosticsCollector currentDiagnostics() {
        return CURRENT_DIAGNOSTICS.get();
    }

    /** Wraps a callable so the given diagnostics collector is bound on the
     *  executing thread for the duration of the call. */
    private static <T> java.util.concurrent.Callable<T> diagnosticsWrapped(
            final java.util.concurrent.Callable<T> body,
            final uk.co.weltevik.minerva.util.concurrency.DiagnosticsCollector diag) {
        return new java.util.concurrent.Callable<T>() {
            @Override
            public T call() throws Exception {
                uk.co.weltevik.minerva.util.concurrency.DiagnosticsCollector prevD = CURRENT_DIAGNOSTICS.get();
                CURRENT_DIAGNOSTICS.set(diag);
                try {
                    return body.call();
                } finally {
                    if (prevD == null) {
                        CURRENT_DIAGNOSTICS.remove();
                    } else {
                        CURRENT_DIAGNOSTICS.set(prevD);
                    }
                }
            }
        };
    }

    /**
     * The shared parallel-for scatter primitive for the engine. Runs
     * {@code tasks} in parallel on {@code pool}, collecting results in
     * submission order, and rethrows a task failure as
     * {@link ExecutionException}.
     *
     * <p>When called from a worker of {@code pool} the tasks are forked onto
     * that worker's queue; otherwise they are submitted to the pool. Without a
     * current {@link ParallelismAllocation} every task runs on the pool. With
     * one, each task that wins a slot runs on the pool with the caller's
     * allocation and {@link DiagnosticsCollector} rebound, releasing its slot
     * when done; the rest run in place on the calling thread.</p>
     */
    public static <T> List<T> invokeAllOnPool(java.util.concurrent.ForkJoinPool pool, List<? extends java.util.concurrent.Callable<T>> tasks)
            throws InterruptedException, ExecutionException {
        // Forking is valid only from a worker of the same pool; from any other thread tasks must
        // go through submit.
        final boolean nestedWorker = Thread.currentThread() instanceof java.util.concurrent.ForkJoinWorkerThread
                && ((java.util.concurrent.ForkJoinWorkerThread) Thread.currentThread()).getPool() == pool;
        final ParallelismAllocation alloc = CURRENT_ALLOCATION.get();
        final DiagnosticsCollector diag = CURRENT_DIAGNOSTICS.get();
        final CpuMeter meter = CpuMeter.current();
        if (alloc == null) {
            // No allocation governing this region — the budget = the pool itself.
            final List<java.util.concurrent.ForkJoinTask<T>> fjts =
                    new ArrayList<java.util.concurrent.ForkJoinTask<T>>(tasks.size());
            for (final java.util.concurrent.Callable<T> original : tasks) {
                // CPU meter and diagnostics rebound on the worker for the task duration.
                java.util.concurrent.Callable<T> callable =
                        CpuMeter.wrap(diag == null ? original : diagnosticsWrapped(original, diag), meter);
                java.util.concurrent.ForkJoinTask<T> t =
                        java.util.concurrent.ForkJoinTask.adapt(callable);
                fjts.add(t);
                if (nestedWorker) {
                    t.fork(); // push to the calling worker's local queue
                } else {
                    pool.submit(t);
                }
            }
            List<T> results = new ArrayList<T>(tasks.size());
            for (java.util.concurrent.ForkJoinTask<T> t : fjts) {
                // quietlyJoin waits without throwing, so the first failure in submission order is
                // rethrown wrapped in ExecutionException.
                t.quietlyJoin();
                if (t.isCompletedAbnormally()) {
                    throw new ExecutionException(t.getException());
                }
                results.add(t.getRawResult());
            }
            return results;
        }
        // Slot-bounded path: tasks that win an allocation slot run off-thread,
        // CPU-metered, with the allocation (and diagnostics) re-bound; the rest
        // run in place on this thread.
        final int count = tasks.size();
        // Prefilled with nulls so results can be set by index, since forked and in-place tasks
        // finish in mixed order.
        List<T> results = new ArrayList<T>(java.util.Collections.nCopies(count, (T) null));
        List<java.util.concurrent.ForkJoinTask<T>> forked =
                new ArrayList<java.util.concurrent.ForkJoinTask<T>>(count);
        List<Integer> forkedIdx = new ArrayList<Integer>(count);
        for (int i = 0; i < count; i++) {
            final java.util.concurrent.Callable<T> callable = tasks.get(i);
            // A slot is released only in the task's finally block, so a slot that is won is always
            // returned even if the task fails.
            if (alloc.tryAcquire()) {
                final java.util.concurrent.Callable<T> metered = CpuMeter.wrap(callable, meter);
                java.util.concurrent.Callable<T> wrapped = new java.util.concurrent.Callable<T>() {
                    @Override
                    public T call() throws Exception {
                        ParallelismAllocation prev = CURRENT_ALLOCATION.get();
                        DiagnosticsCollector prevD = CURRENT_DIAGNOSTICS.get();
                        CURRENT_ALLOCATION.set(alloc);
                        if (diag != null) {
                            // Diagnostics are rebound only when the caller had a collector, so a
                            // worker's own collector is otherwise left alone.
                            CURRENT_DIAGNOSTICS.set(diag);
                        }
                        try {
                            return metered.call();
                        } finally {
                            if (prev == null) {
                                CURRENT_ALLOCATION.remove();
                            } else {
                                CURRENT_ALLOCATION.set(prev);
                            }
                            if (diag != null) {
                                if (prevD == null) {
                                    CURRENT_DIAGNOSTICS.remove();
                                } else {
                                    CURRENT_DIAGNOSTICS.set(prevD);
                                }
                            }
                            alloc.release();
                        }
                    }
                };
                java.util.concurrent.ForkJoinTask<T> t =
                        java.util.concurrent.ForkJoinTask.adapt(wrapped);
                forked.add(t);
                forkedIdx.add(i);
                if (nestedWorker) {
                    t.fork();
                } else {
                    pool.submit(t);
                }
            } else {
                // No free slot — run on the submitting thread. If it fails, wait
                // for the already-forked tasks to finish before rethrowing.
                try {
                    // Inline tasks run in submission order on this thread while forked ones run in
                    // parallel.
                    results.set(i, callable.call());
                } catch (Exception e) {
                    for (java.util.concurrent.ForkJoinTask<T> t : forked) {
                        // Forked tasks are drained rather than cancelled so their slots are
                        // released before the failure propagates.
                        t.quietlyJoin(); // drain; do not cancel real work
                    }
                    throw new ExecutionException(e);
                }
            }
        }
        for (int k = 0; k < forked.size(); k++) {
            java.util.concurrent.ForkJoinTask<T> t = forked.get(k);
            t.quietlyJoin();
            if (t.isCompletedAbnormally()) {
                throw new ExecutionException(t.getException());
            }
            // forkedIdx maps each forked task back to its original position, keeping results in
            // submission order.
            results.set(forkedIdx.get(k), t.getRawResult());
        }
        return results;
    }
}

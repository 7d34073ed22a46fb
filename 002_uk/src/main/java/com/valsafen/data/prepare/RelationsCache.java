package com.valsafen.data.prepare;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleConsumer;
import java.util.function.Function;

/**
 * Memoises relation searches per key, so each key is searched at most once no matter how many
 * consumers ask.
 *
 * <p>Consumers may run on different threads, so a second asker waits on the first asker's future
 * instead of searching again. Waiters report live progress by polling the running search's completed
 * fraction; completed entries are kept in an access-ordered map trimmed to the capacity.</p>
 */
public final class RelationsCache {
    /** Maximum number of entries kept in a cache. */
    static final int CAPACITY = 256;
    private static final RelationsCache SHARED = new RelationsCache(CAPACITY);

    private final int capacity;
    /**
     * Access order makes iteration run from least to most recently used, which trim relies on.
     */
    private final LinkedHashMap<String, Search> found = new LinkedHashMap<>(16, 0.75f, true);
    private final AtomicInteger searches = new AtomicInteger();
    private static final long WAIT_MS = 100L;

    private static final class Search {
        final CompletableFuture<Preparation.KnownRelations> result = new CompletableFuture<>();
        volatile double fraction;
    }

    RelationsCache(int capacity) {
        this.capacity = capacity;
    }

    public static RelationsCache shared() {
        return SHARED;
    }

    /**
     * The relations for {@code key}, computing them via {@code search} at most once across threads;
     * waiters' {@code progress} follows the running search's fraction. When the running search is
     * cancelled, the waiter looks the key up again and may search itself.
     */
    Preparation.KnownRelations get(String key, DoubleConsumer progress,
            Function<DoubleConsumer, Preparation.KnownRelations> search) {
        do {
            Search s;
            boolean mine = false;
            // Lookup and insert happen under one lock, so exactly one thread owns each new entry.
            synchronized (this) {
                s = found.get(key);
                if (s == null) {
                    s = new Search();
                    found.put(key, s);
                    mine = true;
                    // Trimming runs only when an entry is added, and never drops the new one
                    // because it is not yet done.
                    trim();
                }
            }
            if (mine) {
                Search own = s;
                try {
                    // The owner's fraction is stored so waiters polling this entry can report it.
                    Preparation.KnownRelations k = search.apply(f -> {
                        own.fraction = f;
                        if (progress != null) progress.accept(f);
                    });
                    searches.incrementAndGet();
                    s.result.complete(k);
                    return k;
                } catch (RuntimeException | Error e) {
                    synchronized (this) {
                        // Removing only this exact entry stops a failed search from evicting a
                        // newer one under the same key.
                        found.remove(key, s);
                    }
                    // Waiters see the same failure; a cancellation cause makes them search again.
                    s.result.completeExceptionally(e);
                    throw e;
                }
            }
            // A null result means the search was cancelled; any other failure is rethrown to the
            // waiter.
            Preparation.KnownRelations k = await(s, progress);
            if (k != null) {
                // Waiters last saw a polled fraction, so they report completion explicitly.
                if (progress != null) progress.accept(1.0);
                return k;
            }
            // the running search was cancelled and its entry removed, so look up again
        } while (true);
    }

    private static Preparation.KnownRelations await(Search s, DoubleConsumer progress) {
        do {
            try {
                // The short timeout lets the waiter pass on progress every 100 ms while the search
                // runs.
                return s.result.get(WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (progress != null) progress.accept(s.fraction);
            } catch (CancellationException e) {
                return null;
            } catch (ExecutionException e) {
                if (e.getCause() instanceof CancellationException) return null;
                if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                if (e.getCause() instanceof Error) throw (Error) e.getCause();
                throw new IllegalStateException(e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before leaving, so the caller can still see it.
                throw new CancellationException();
            }
        } while (true);
    }

    /** Drops completed entries, least recently used first, until the map fits the capacity. */
    private void trim() {
        Iterator<Map.Entry<String, Search>> it = found.entrySet().iterator();
        // Unfinished searches are skipped, so the map can stay above capacity while many are
        // running.
        while (it.hasNext() && found.size() > capacity) {
            if (it.next().getValue().result.isDone()) it.remove();
        }
    }

    /** Number of searches this cache has completed. */
    public int searches() {
        return searches.get();
    }

    public synchronized void clear() {
        found.clear();
    }
}

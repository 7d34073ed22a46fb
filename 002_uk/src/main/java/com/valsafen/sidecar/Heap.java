package com.valsafen.sidecar;

import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

import uk.co.weltevik.minerva.util.Config;

/**
 * The JVM's heap, watched for live use rather than size.
 *
 * <p>The live figure is the total used across the heap pools after a collection, as reported by the
 * collectors' notifications. Between collections it holds its last value; {@link #refresh()} forces a
 * collection to learn the current figure.</p>
 */
final class Heap {

    private final long max;
    private final long highWater;

    /** Used bytes of the heap pools after the last collection. */
    private volatile long liveAfterCollection;

    /** When a refresh was last requested, for the floor on how often one may be forced. */
    private volatile long lastRequested;

    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * max and highWater are in bytes; highWater is the live level above which jobs queue.
     */
    Heap(final long max, final long highWater) {
        this.max = max;
        this.highWater = highWater;
    }

    /** The watched heap, its ceiling being the heap the process was actually granted. */
    static Heap watching() {
        final long max = Runtime.getRuntime().maxMemory();
        // For example, a 4 GiB heap at the default 70% gives a high-water mark of about 2.8 GiB.
        final Heap heap = new Heap(max, (long) (max * highWaterPercent() / 100.0));
        // Only the heap pools count towards the live figure.
        final Set<String> heapPools = ManagementFactory.getMemoryPoolMXBeans().stream()
                .filter(p -> p.getType() == MemoryType.HEAP)
                .map(MemoryPoolMXBean::getName)
                .collect(Collectors.toSet());
        // Collectors that do not emit notifications never update the live figure.
        for (final GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans())
            if (collector instanceof NotificationEmitter emitter)
                emitter.addNotificationListener((n, h) -> {
                    // Other notification types are ignored.
                    if (!GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION.equals(n.getType()))
                        return;
                    final GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData) n.getUserData());
                    long used = 0;
                    for (final Map.Entry<String, MemoryUsage> e : info.getGcInfo().getMemoryUsageAfterGc().entrySet())
                        if (heapPools.contains(e.getKey())) used += e.getValue().getUsed();
                    heap.observe(used);
                }, null, null);
        return heap;
    }

    /** The safe fraction of the heap to hand the engine, as a percentage. */
    private static double highWaterPercent() {
        final String v = Config.getSetting("WELTEVIK_ENGINE_MEMORY_HIGH_WATER",
                "com.valsafen.sidecar.memoryHighWater");
        // Unset, unparsable, or outside (0, 100] all fall back to 70%.
        if (v == null) return 70;
        try {
            final double percent = Double.parseDouble(v.trim());
            return percent > 0 && percent <= 100 ? percent : 70;
        } catch (final NumberFormatException e) {
            return 70;
        }
    }

    /** A collection has completed and left this many heap bytes in use. */
    void observe(final long used) {
        // Listeners run on the collector's notification thread after the new figure is stored.
        liveAfterCollection = used;
        listeners.forEach(Runnable::run);
    }

    /** Runs whenever a collection reports. */
    void onCollection(final Runnable run) { listeners.add(run); }

    long max() { return max; }
    long highWater() { return highWater; }

    /** The live heap at the last collection. */
    long live() { return liveAfterCollection; }

    /** Heap bytes in use right now, including garbage not yet collected. */
    long used() {
        final Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    /** Whether the last collection left more of the heap live than the high-water mark. */
    boolean aboveHighWater() { return liveAfterCollection > highWater; }

    /**
     * Forces a collection on a background thread, at most once per {@link #FLOOR}, so the live figure
     * is fresh.
     */
    void refresh() {
        final long now = System.nanoTime();
        final long last = lastRequested;
        // Two racing callers may both pass this check; the floor limits how often collections are
        // forced, not exact counts.
        if (last != 0 && now - last < FLOOR.toNanos()) return;  // zero means none requested yet
        lastRequested = now;
        // Never collect on the caller's thread.
        final Thread t = new Thread(System::gc, "sidecar-heap-refresh");
        t.setDaemon(true);
        t.start();
    }

    /** The least time between forced collections. */
    private static final Duration FLOOR = Duration.ofSeconds(15);
}

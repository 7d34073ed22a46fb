package com.valsafen.api.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.weltevik.minerva.util.Logger;

/**
 * Warnings the API raises while it works (for example a link or an observation it had to skip), gathered
 * per group: a caller links its thread to a group, and reads the group's messages when it is done.
 * Warnings on a thread linked to no group are only logged.
 */
public final class Advisory {

    private static final Map<Object, AdvisoryGroup> GROUPS = new ConcurrentHashMap<>();

    /**
     * Keyed by thread, so a thread reports to at most one group; linking it again moves it.
     */
    private static final Map<Thread, AdvisoryGroup> THREADS = new ConcurrentHashMap<>();

    private Advisory() {
    }

    /** The messages raised on the threads linked to one key. */
    public static final class AdvisoryGroup {

        private final Object key;

        private final List<String> messages = new ArrayList<>();

        private AdvisoryGroup(Object key) {
            this.key = key;
        }

        /** Warnings raised on this thread from now on go to this group. */
        public void linkToThread(Thread thread) {
            // A thread stays linked until destroy removes its group, so a reused pool thread keeps
            // reporting into this group until then.
            THREADS.put(thread, this);
        }

        /**
         * Synchronized because several linked threads may add at once, and the list is not
         * thread-safe.
         */
        private synchronized void add(String message) {
            messages.add(message);
        }

        private synchronized List<String> messages() {
            return new ArrayList<>(messages);
        }
    }

    /** The group of this key, made when there is none. */
    public static AdvisoryGroup getGroupByKey(Object key) {
        return GROUPS.computeIfAbsent(key, AdvisoryGroup::new);
    }

    /** Raises a warning in the group linked to the current thread. */
    public static void warning(String message) {
        AdvisoryGroup group = THREADS.get(Thread.currentThread());
        if (group != null) {
            group.add(message);
        } else {
            Logger.logIfDebug("Advisory: " + message);
        }
    }

    /** The group's messages in the order raised, each once. */
    public static List<String> compileAdvisoryMessages(AdvisoryGroup group) {
        // LinkedHashSet drops repeats and keeps the order of each message's first appearance.
        return group == null ? new ArrayList<>() : new ArrayList<>(new LinkedHashSet<>(group.messages()));
    }

    /** Forgets the group and unlinks its threads. */
    public static void destroy(AdvisoryGroup group) {
        if (group == null) {
            return;
        }
        // This removes the entry only while the key still maps to this group, so a newer group for
        // the same key survives.
        GROUPS.remove(group.key, group);
        THREADS.values().removeIf(g -> g == group);
    }
}

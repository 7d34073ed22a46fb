package com.valsafen.sidecar;

import com.valsafen.api.model.Model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The engine's most recent models, kept warm between the connections that use them.
 *
 * <p>Keyed on the SHA-256 of the model's bytes rather than on the staged file's name, so the same
 * model staged under another name is still found.</p>
 */
import uk.co.weltevik.minerva.util.Config;

final class WarmModels implements AutoCloseable {

    private static final int DEFAULT_CAPACITY = 2;

    private final int capacity;

    /** In use order: eldest first, so the coldest model is the one that gives way. */
    private final Map<String, Kept> kept = new LinkedHashMap<>(4, 0.75f, true);

    WarmModels(final int capacity) {
        // Zero keeps nothing: every model handed in is dropped straight away.
        this.capacity = Math.max(0, capacity);
    }

    /**
     * How many models to keep: the configured number, or two when none or an unreadable one is set.
     */
    static int configuredCapacity() {
        final String v = Config.getSetting(
            "WELTEVIK_ENGINE_WARM_MODELS",
            "com.valsafen.sidecar.warmModels");
        if (v != null) {
            // Negative values are clamped to zero, which turns keeping off.
            try { return Math.max(0, Integer.parseInt(v.trim())); }
            catch (final NumberFormatException ignored) { }
        }
        return DEFAULT_CAPACITY;
    }

    /** The content hash under which a staged model may be kept. */
    static String contentOf(final Path file) throws IOException {
        try {
            // Reads the whole file into memory to hash it.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        } catch (final NoSuchAlgorithmException e) { // SHA-256 is present
            throw new IllegalStateException(e);
        }
    }

    /**
     * The kept model for these bytes, or null. A model is lent to one connection at a time.
     */
    synchronized Kept borrow(final String content) {
        final Kept k = kept.get(content);
        // Only one borrower at a time; a second caller gets null and has to load its own copy.
        if (k == null || k.lent) return null;
        k.lent = true;
        return k;
    }

    /** Keeps a model someone has just finished with, unless one is kept for these bytes already. */
    synchronized void keep(final String content, final Model model) {
        // Does not refresh the model's position in use order, since containsKey does not count as
        // an access.
        if (kept.containsKey(content)) return;
        kept.put(content, new Kept(content, model));
        // Lent models are skipped, so the map can stay above capacity while they are out.
        trim(capacity);
    }

    /**
     * Lets go of every kept model not in use.
     *
     * @return how many were dropped
     */
    synchronized int dropIdle() {
        final int before = kept.size();
        trim(0);
        return before - kept.size();
    }

    /** How many models are kept. */
    synchronized int size() {
        return kept.size();
    }

    /** Drops the coldest models not lent out until at most {@code to} remain, or none can go. */
    private void trim(final int to) {
        final Iterator<Kept> it = kept.values().iterator();
        while (it.hasNext() && kept.size() > to) {
            // Removing through the iterator is required; removing from the map directly would
            // throw ConcurrentModificationException.
            if (!it.next().lent) it.remove();
        }
    }

    private synchronized void giveBack(final Kept k, final boolean keep) {
        k.lent = false;
        // Removes the entry only if it still maps to this same Kept.
        if (!keep) kept.remove(k.content, k);
        trim(capacity);
    }

    @Override
    public synchronized void close() {
        // Models still lent stay with their borrowers; a later giveBack only clears their flag.
        kept.clear();
    }

    /**
     * A model lent to a connection, which hands it back with {@link #giveBack}.
     */
    final class Kept {

        private final String content;

        private final Model model;

        private boolean lent;

        private Kept(final String content, final Model model) {
            this.content = content;
            this.model = model;
        }

        Model model() {
            return model;
        }

        /** @param stillGood whether to keep it; false drops it. */
        void giveBack(final boolean stillGood) {
            WarmModels.this.giveBack(this, stillGood);
        }
    }
}

package com.valsafen.data.table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A string-keyed record whose entries keep the order they were first put in. */
public final class JsRecord<V> {

    /**
     * Backed by a LinkedHashMap, so iteration follows first insertion and a repeated put of the
     * same key does not move it.
     */
    private final Map<String, V> map = new LinkedHashMap<>();

    public V get(String key) {
        return map.get(key);
    }

    /** Sets the value; a key already present keeps its place. */
    public JsRecord<V> put(String key, V value) {
        map.put(key, value);
        return this;
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /** The entries, in order. */
    public Set<Map.Entry<String, V>> entries() {
        return map.entrySet();
    }

    /** The values, in order ({@code Object.values}). */
    public List<V> values() {
        // A copy: changing the returned list leaves the record as it is, unlike entries(), which
        // is the map's own view.
        return new ArrayList<>(map.values());
    }
}

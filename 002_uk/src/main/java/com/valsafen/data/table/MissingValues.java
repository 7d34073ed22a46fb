package com.valsafen.data.table;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which cells count as missing: a blank cell always, and any cell matching one of the tokens,
 * compared trimmed and case-insensitively.
 */
public final class MissingValues {

    /**
     * Shared by every caller of defaults() and of(null); the empty set is never added to after
     * construction.
     */
    private static final MissingValues DEFAULTS = new MissingValues(new HashSet<>());

    private final Set<String> tokens;

    private MissingValues(Set<String> tokens) {
        this.tokens = tokens;
    }

    /** Blank cells only. */
    public static MissingValues defaults() {
        return DEFAULTS;
    }

    /** Blank cells and the given tokens; null gives the defaults. */
    public static MissingValues of(List<String> tokens) {
        if (tokens == null) {
            return DEFAULTS;
        }
        Set<String> set = new HashSet<>();
        for (String t : tokens) {
            // Tokens are stored trimmed and lower-cased, the same way isMissing treats the cell,
            // so " NA " matches "na".
            set.add(JsCompat.toLowerCase(JsCompat.trim(t)));
        }
        return new MissingValues(set);
    }

    public boolean isMissing(String cell) {
        String t = JsCompat.trim(cell);
        // The blank test comes after the trim, so a whitespace-only cell counts as missing too.
        return t.isEmpty() || tokens.contains(JsCompat.toLowerCase(t));
    }
}

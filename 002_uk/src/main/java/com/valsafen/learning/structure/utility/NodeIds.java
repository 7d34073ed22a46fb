package com.valsafen.learning.structure.utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;

/**
 * How a column header becomes a node id the model can actually reference.
 *
 * <p>Node ids stop at letters, digits and {@code _}, but dataset columns are named
 * whatever suits the data ("Tor node", "train (AB)"). Every character outside
 * that set becomes {@code _}, so "Tor node" becomes {@code Tor_node}; an id that
 * would start with a digit gets a leading {@code _}; and a reserved word of the
 * expression language is renamed.
 *
 * <p>The transform makes a legal id, not necessarily a <em>distinct</em> one:
 * {@code "Start_Time"} and {@code "Start Time"} both become {@code Start_Time}.
 * {@link #sanitiseAll} disambiguates, and keeps giving the same answer for the
 * same list of names.
 */
public class NodeIds {

    private NodeIds() { }

    /** The last resort, for a header that is null or empty once trimmed. */
    private static final String FALLBACK = "column";

    /**
     * The words the expression language reserves, as listed by
     * {@link ExtendedBN#RESERVED_KEYWORDS}.
     */
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(ExtendedBN.RESERVED_KEYWORDS));

    /** Whether a name is one the expression language reserves. */
    public static boolean isReserved(String id) {
        return RESERVED.contains(id);
    }

    /** The reserved words, sorted, for telling a caller what it may not use. */
    public static List<String> reservedWords() {
        List<String> words = new ArrayList<>(RESERVED);
        Collections.sort(words);
        return words;
    }

    /**
     * A name for a column whose own is reserved — {@code parents} becomes
     * {@code parents_1}, then {@code parents_2}, and so on.
     *
     * <p>The candidates already in use are taken into account, so
     * {@code [parents, parents_1]} renames to {@code parents_2} rather than onto a
     * column that is already there. A candidate that is itself reserved is skipped.
     */
    public static String reservedRename(String word, Set<String> taken) {
        // Terminates because the taken set is finite: some suffix eventually falls outside both it
        // and the reserved words.
        for (int n = 1; ; n++) {
            String candidate = word + "_" + n;
            if (!taken.contains(candidate) && !RESERVED.contains(candidate)) return candidate;
        }
    }

    /** Reserved-word-safe id for a single header, with no regard for the others. */
    public static String sanitise(String header) {
        String id = legal(header);
        // With nothing taken, a reserved id always gets the suffix _1 unless that too is reserved;
        // two columns can therefore still collide, which sanitiseAll handles.
        return RESERVED.contains(id) ? reservedRename(id, Collections.emptySet()) : id;
    }

    /** The bare transform, before any reserved-word protection. */
    private static String legal(String header) {
        if (header == null) return FALLBACK;
        String trimmed = header.trim();
        if (trimmed.isEmpty()) return FALLBACK;

        // One spare slot for the underscore a leading digit may need.
        StringBuilder sb = new StringBuilder(trimmed.length() + 1);
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // isLetterOrDigit accepts any Unicode letter or digit, so accented letters are kept as
            // they are.
            sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        // Checked after the transform, so "9 lives" becomes _9_lives.
        if (Character.isDigit(sb.charAt(0))) sb.insert(0, '_');
        return sb.toString();
    }

    /**
     * Sanitises a whole column set, disambiguating collisions in header order.
     *
     * <p>Collisions arise from the transform, from reserved-word protection — a
     * renamed {@code parents} column must not land on a {@code parents_1} that is
     * already there — and from both at once. Whatever arrives is renamed into a
     * free name; nothing is an error.
     */
    public static List<String> sanitiseAll(List<String> headers) {
        // The names that are already safe cannot be moved, so a renamed reserved
        // word has to step around them as well as around the ones already taken.
        List<String> legalIds = new ArrayList<>(headers.size());
        Set<String> nonReserved = new HashSet<>();
        for (String header : headers) {
            String id = legal(header);
            legalIds.add(id);
            // Only names that stay put go here; a reserved id is absent because it will itself
            // move.
            if (!RESERVED.contains(id)) nonReserved.add(id);
        }

        List<String> ids = new ArrayList<>(headers.size());
        Set<String> taken = new HashSet<>();
        for (String legal : legalIds) {
            String id = legal;

            if (RESERVED.contains(id)) {
                // A copy, so the names to avoid do not leak into taken; only the chosen id is
                // recorded.
                Set<String> avoid = new HashSet<>(taken);
                avoid.addAll(nonReserved);
                id = reservedRename(id, avoid);
            }

            // Numbering for a plain collision starts at 2, so [a b, a_b] gives a_b and a_b_2,
            // always the same for the same header order.
            if (taken.contains(id)) {
                String base = id;
                int n;
                // Advances past every suffix already used, e.g. with a_b and a_b_2 taken the next
                // is a_b_3.
                for (n = 2; taken.contains(base + "_" + n); n++) {
                }
                id = base + "_" + n;
            }

            taken.add(id);
            ids.add(id);
        }
        return ids;
    }
}

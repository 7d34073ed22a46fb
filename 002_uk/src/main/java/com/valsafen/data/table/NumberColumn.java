package com.valsafen.data.table;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a column as numbers, eight bytes a row. A cell whose text the number would not print back
 * (a word, "1.50", "+3") is kept aside as text; blank cells are flagged.
 */
final class NumberColumn extends TypedColumn {

    /** Past this many cells kept aside, the column reports itself {@link #irregular()}. */
    private static final int ASIDE_ALLOWANCE = 4096;

    private double[] values = new double[0];
    private int size;
    private final BitSet blank = new BitSet();
    private final Map<Integer, String> aside = new HashMap<>();
    private long asideChars;
    private int words;

    @Override
    public String kind() {
        return NUMBER;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    void append(String cell) {
        if (size == values.length) {
            values = Arrays.copyOf(values, grow(values.length, size + 1));
        }
        // Only a truly empty cell is blank. "  " reads as 0 through toNumber, fails both
        // print-back tests and is kept aside, so it prints back as typed.
        if (cell.isEmpty()) {
            blank.set(size);
            values[size++] = Double.NaN;
            return;
        }
        double v = JsCompat.toNumber(cell);
        values[size] = v;
        // plain() is tried first as a cheaper test. "1.50" reads as 1.5, which prints "1.5", so it
        // is kept aside; so are words and "Infinity".
        if (!JsCompat.isFinite(v) || !(plain(cell) || JsCompat.numberToString(v).equals(cell))) {
            aside.put(size, cell);
            asideChars += cell.length();
            // Only NaN cells count as words; "-Infinity" is kept aside but still counts as a
            // number for mostlyText.
            if (Double.isNaN(v)) {
                words++;
            }
        }
        size++;
    }

    /**
     * Whether the text is a number as JavaScript prints it, with at most 15 significant digits
     * (which read back unchanged): no sign but '-', no leading or trailing zeros, no exponent,
     * nothing under 1e-6.
     */
    private static boolean plain(String s) {
        int i = s.startsWith("-") ? 1 : 0;
        int n = s.length();
        int dot = s.indexOf('.');
        int intEnd = dot < 0 ? n : dot;
        // Rejects text with no digits before the dot ("", "-", ".5") and integer parts with a
        // leading zero ("012").
        if (intEnd == i || (s.charAt(i) == '0' && intEnd > i + 1)) {
            return false;
        }
        int significant = 0;
        int zeros = 0;
        for (int k = i; k < n; k++) {
            char c = s.charAt(k);
            if (k == dot) {
                continue;
            }
            if (c < '0' || c > '9') {
                return false;
            }
            // zeros counts only the zeros between the dot and the first significant digit; a sixth
            // one means under 1e-6, which String(x) writes in exponent form.
            if (significant > 0 || c != '0') {
                significant++;
            } else if (k > dot && dot >= 0) {
                zeros++;
            }
        }
        boolean zero = significant == 0;
        // "-0" and "0.0" fail because zero prints as "0"; "5." and "1.50" fail because the
        // fraction must be non-empty and end in a non-zero digit.
        return significant <= 15 && zeros <= 5 && !(zero && (i == 1 || dot >= 0))
                && (dot < 0 || (dot < n - 1 && s.charAt(n - 1) != '0'));
    }

    @Override
    public String text(int row) {
        if (blank.get(row)) {
            return "";
        }
        String t = aside.get(row);
        return t != null ? t : JsCompat.numberToString(values[row]);
    }

    @Override
    public boolean isBlank(int row) {
        return blank.get(row);
    }

    @Override
    public double number(int row) {
        return values[row];
    }

    /** Whether so many cells are kept aside that a coded column would hold them more cheaply. */
    boolean irregular() {
        // Both limits must be passed: more than 4096 cells aside, and more than half of all rows.
        return aside.size() > ASIDE_ALLOWANCE && aside.size() * 2 > size;
    }

    /** Whether words outnumber the numbers, read once the whole column is in. */
    boolean mostlyText() {
        // Blanks are neither words nor numbers, so with 10 rows, 3 blank and 4 words, the 4 words
        // beat 3 numbers.
        return words > size - words - blank.cardinality();
    }

    @Override
    public long approximateBytes() {
        // 8 bytes a slot, plus about 64 bytes and 2 a character for each cell kept aside.
        return 8L * values.length + 64L * aside.size() + 2 * asideChars + blank.size() / 8;
    }
}

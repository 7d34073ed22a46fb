/*
 * Stores a text column with dictionary encoding. Each distinct string is kept once in dictionary,
 * index maps it back to its position, and codes holds one such position per row in append order.
 * text(row) resolves a row's code through dictionary, of() builds a column by re-appending every
 * cell of another column, and approximateBytes estimates memory from these three structures.
 */
package com.valsafen.data.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CodedColumn extends TypedColumn {

    /**
     * Capacity may exceed size; only the first size entries are rows.
     */
    private int[] codes = new int[0];
    private int size;
    private final List<String> dictionary = new ArrayList<>();
    private final Map<String, Integer> index = new HashMap<>();
    private long dictionaryChars;

    @Override
    public String kind() {
        return "coded";
    }

    @Override
    public int size() {
        return size;
    }

    public int distinctCount() {
        return dictionary.size();
    }

    @Override
    void append(String value) {
        // When full, grows the array to the capacity grow returns for the needed size + 1.
        if (size == codes.length) {
            codes = Arrays.copyOf(codes, grow(codes.length, size + 1));
        }
        Integer code = index.get(value);
        // A first occurrence takes the next dictionary position as its code, so appending "a",
        // "b", "a" gives codes 0, 1, 0 and dictionary [a, b].
        if (code == null) {
            code = dictionary.size();
            dictionary.add(value);
            index.put(value, code);
            dictionaryChars += value.length();
        }
        codes[size++] = code;
    }

    static CodedColumn of(TypedColumn source) {
        CodedColumn column = new CodedColumn();
        for (int r = 0; r < source.size(); ++r) {
            column.append(source.text(r));
        }
        return column;
    }

    @Override
    public String text(int row) {
        return dictionary.get(codes[row]);
    }

    @Override
    public long approximateBytes() {
        // Counts every allocated code slot, not just size; e.g. 1000 slots and 3 entries of 10
        // chars total give 4000 + 20 + 288 = 4308.
        return 4L * codes.length + 2L * dictionaryChars + 96L * dictionary.size();
    }
}

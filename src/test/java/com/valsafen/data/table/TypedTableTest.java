/*
 * Reads a one-column CSV through TypedTable.read and checks that the column is typed as numbers
 * while every cell still reads back as its original text.
 */
package com.valsafen.data.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class TypedTableTest {

    @Test
    void aNumberColumnGivesBackEveryCellAsWritten() throws Exception {
        // Text forms that a number parse would change, such as a trailing zero, leading zeros,
        // negative zero, an exponent and a 20-digit integer, sit beside a blank and "n/a", and the
        // column must still come out as NUMBER.
        String[] cells = {"2.5", "1.50", "007", "-0", "1e3", "0.000001", "0.0000001", "12345678901234567890", "", "n/a", "-3"};
        TypedTable t = TypedTable.read(new ByteArrayInputStream(("n\n" + String.join("\n", cells)).getBytes(StandardCharsets.UTF_8)));
        assertEquals(TypedColumn.NUMBER, t.column(0).kind());
        for (int r = 0; r < cells.length; r++) {
            assertEquals(cells[r], t.cell(r, 0));
        }
        // Row 4 is "1e3", so its numeric value is 1000 while its cell text stays "1e3".
        assertEquals(1000, t.column(0).number(4));
    }
}

package com.valsafen.data.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

class CsvTest {

    private static final String TEXT = "h1,h2,h3\r\n\"a,b\",\"say \"\"hi\"\"\",x\r\n1.50,007,-0\n"
            + "mid\"q\"x,\"two\nlines\",\r\n\n e ,1e3,\"\"\rlast,\u00e9,";

    @Test
    void parsesQuotesAndLineBreaksLikeTheTypedReader() throws Exception {
        byte[] bytes = TEXT.getBytes(StandardCharsets.UTF_8);
        CsvTable csv = Csv.parse(bytes);
        CsvTable typed = CsvTable.of(TypedTable.read(new ByteArrayInputStream(bytes)));
        assertEquals(List.of("h1", "h2", "h3"), csv.headers());
        assertEquals(List.of("a,b", "say \"hi\"", "x"), csv.row(0));
        assertEquals(List.of("midqx", "two\nlines", ""), csv.row(2));
        assertEquals(List.of(""), csv.row(3)); // an empty line is a row with one blank cell
        assertEquals(List.of("last", "\u00e9", ""), csv.row(5)); // no row after the final cell
        assertEquals(6, csv.rowCount());
        for (int r = 0; r < csv.rowCount(); r++) {
            // The typed reader keeps every cell's text, numbers included ("1.50", "007", "-0", "1e3").
            assertEquals(csv.row(r), typed.row(r));
        }
        CsvTable back = Csv.parse(Csv.serialize(csv).getBytes(StandardCharsets.UTF_8));
        for (int r = 0; r < csv.rowCount(); r++) {
            assertEquals(csv.row(r), back.row(r));
        }
    }

    @Test
    void aNumberColumnGivesBackEveryCellAsWritten() throws Exception {
        String[] cells = {"2.5", "1.50", "007", "-0", "1e3", "0.000001", "0.0000001", "12345678901234567890", "", "n/a", "-3"};
        TypedTable t = TypedTable.read(new ByteArrayInputStream(("n\n" + String.join("\n", cells)).getBytes(StandardCharsets.UTF_8)));
        assertEquals(TypedColumn.NUMBER, t.column(0).kind());
        for (int r = 0; r < cells.length; r++) {
            assertEquals(cells[r], t.cell(r, 0));
        }
        assertEquals(1000, t.column(0).number(4));
    }

    @Test
    void blanksAndTokensAreMissingTrimmedAndCaseBlind() {
        MissingValues m = MissingValues.of(List.of("NA"));
        assertTrue(m.isMissing(" na "));
        assertTrue(m.isMissing("  "));
        assertFalse(m.isMissing("0"));
        assertFalse(MissingValues.defaults().isMissing("NA"));
        ColumnInfo c = ColumnAnalysis.analyze(Csv.parse("x\n1\nNA\n\n3\n".getBytes(StandardCharsets.UTF_8)), m).get(0);
        assertEquals(2, c.getMissingCount());
        assertTrue(c.isNumeric());
    }

    @Test
    void rowIdentityTellsRowNumbersCodesAndLabels() {
        assertEquals(RowIdentity.Kind.ROW_NUMBER, RowIdentity.of(true, true, 50, 50, 1, 50));
        assertEquals(RowIdentity.Kind.ALL_DISTINCT, RowIdentity.of(true, true, 50, 50, 1, 90));
        assertNull(RowIdentity.of(true, false, 50, 50, 0.5, 9.5)); // measurements are no identity
        assertEquals(RowIdentity.Kind.IDENTIFIER, RowIdentity.of(false, false, 97, 100, Double.NaN, Double.NaN));
        assertNull(RowIdentity.of(false, false, 18, 19, Double.NaN, Double.NaN)); // under 20 rows: all must differ
    }
}

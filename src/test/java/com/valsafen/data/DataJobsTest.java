/*
 * Runs the profiling, preparation and relation-detection jobs on one generated CSV table and
 * checks their results against values worked out from the same formulas. The table has 31 rows: 30
 * generated rows and a copy of the last one.
 */
package com.valsafen.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsafen.data.prepare.PrepareOptions;
import com.valsafen.data.prepare.Preparation;
import com.valsafen.data.profile.Profiler;
import com.valsafen.data.profile.ProfileOptions;
import com.valsafen.data.relations.DeterministicIdentity;
import com.valsafen.data.relations.Identities;
import com.valsafen.data.relations.IdentityOptions;
import com.valsafen.data.table.Csv;
import com.valsafen.data.table.CsvTable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The data jobs on one small table: C = A + B, B missing in row 5, the last row repeating row 30. */
class DataJobsTest {

    private static final int ROWS = 30;

    private static CsvTable table() {
        StringBuilder csv = new StringBuilder("A,B,C,G\n");
        String last = "";
        for (int i = 1; i <= ROWS; i++) {
            // For row i, A = 7i mod 23, B = 11i mod 17, C = A + B, and G cycles mid, high, low by
            // i mod 3. For i = 5: A = 12, B = 4 (left blank), C = 16.
            int a = (i * 7) % 23;
            int b = (i * 11) % 17;
            last = a + "," + (i == 5 ? "" : b) + "," + (a + b) + "," + new String[] {"low", "mid", "high"}[i % 3] + "\n";
            csv.append(last);
        }
        // The last generated row is appended a second time, so it repeats row 30.
        return Csv.parse(csv.append(last).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Finds a column's profile by name, failing with the name if it is absent.
     */
    private static JSONObject column(JSONObject profile, String name) {
        for (Object c : profile.getJSONArray("columns")) {
            if (((JSONObject) c).getString("name").equals(name)) {
                return (JSONObject) c;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    void profile() {
        JSONObject p = Profiler.profile(table(), ProfileOptions.DEFAULTS, null).toJson();
        assertEquals(ROWS + 1, p.getInt("rows"));
        // Only row 5, with its blank B, is incomplete.
        assertEquals(ROWS, p.getInt("completeRows"));
        JSONObject b = column(p, "B");
        assertEquals(1, b.getInt("missing"));
        assertEquals("continuous", b.getString("role"));
        assertEquals("categorical", column(p, "G").getString("role"));
        // The assertion requires the three states in alphabetical order.
        assertEquals(List.of("high", "low", "mid"), column(p, "G").getJSONArray("states").toList());
        assertEquals("C = A + B", p.getJSONArray("identities").getJSONObject(0).getString("expression"));
        double sum = 0;
        for (int i = 1; i <= ROWS; i++) {
            sum += (i * 7) % 23;
        }
        // The mean counts the repeated row twice; row 30 has A = 210 mod 23 = 3, which is added to
        // the 30 generated values before dividing by 31.
        assertEquals((sum + (ROWS * 7) % 23) / (ROWS + 1), column(p, "A").getDouble("mean"), 1e-12);
    }

    @Test
    void prepare() {
        // Blank cells count as missing, fully repeated rows are dropped, missing values are filled
        // by the median, and binning is off.
        PrepareOptions options = PrepareOptions.fromJson(new JSONObject("{\"cleaning\":{\"trim\":true,"
                + "\"missingTokens\":[\"\"],\"dropDuplicates\":\"all\"},"
                + "\"imputation\":{\"enabled\":true,\"method\":\"median\"},\"binning\":{\"enabled\":false}}"));
        Preparation.Result r = Preparation.processTable(table(), options);
        CsvTable t = r.getTable();
        // Dropping the repeated row leaves 30 rows.
        assertEquals(ROWS, r.getRowCounts().get("clean"));
        assertEquals(ROWS, t.rowCount());
        List<Double> bs = new ArrayList<>();
        // Collects the 29 B values that are present and sorts them; the expected fill value is the
        // mean of sorted entries 13 and 14, rounded.
        for (int i = 1; i <= ROWS; i++) {
            if (i != 5) {
                bs.add((double) ((i * 11) % 17));
            }
        }
        bs.sort(null);
        double median = (bs.get(13) + bs.get(14)) / 2;
        // Cell (4, 1) is zero-based: the fifth data row, column B, which was blank.
        assertEquals(String.valueOf(Math.round(median)), t.cell(4, 1));
    }

    @Test
    void relations() {
        // Exactly one relation is expected, the exact sum C = A + B.
        List<DeterministicIdentity> found = Identities.detectRelations(table(), IdentityOptions.DEFAULTS).getIdentities();
        assertEquals(1, found.size());
        assertEquals("C", found.get(0).getChild());
        assertEquals("C = A + B", found.get(0).getExpression());
        assertTrue(found.get(0).isExact());
    }
}

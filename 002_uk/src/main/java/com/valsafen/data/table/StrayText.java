package com.valsafen.data.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds text sitting in a column that is otherwise numbers.
 *
 * <p>A column qualifies only when it has at least {@link #MIN_NUMBERS} numeric readings, those
 * readings are not all the same, and it holds at most {@link #MAX_VALUES} distinct non-numeric
 * values. Each such value is reported with the number of rows that carry it.
 */
public final class StrayText {

  /** The fewest numeric readings a column needs before its text is reported. */
  public static final int MIN_NUMBERS = 5;

  /** At most this many distinct stray values; past it, nothing is reported. */
  public static final int MAX_VALUES = 3;

  /** One stray value of a column: its text and how many rows carry it. */
  public static final class Value {

    private final String value;
    private final int rows;

    Value(String value, int rows) {
      this.value = value;
      this.rows = rows;
    }

    public String getValue() {
      return value;
    }

    public int getRows() {
      return rows;
    }

    public JSONObject toJson() {
      return new JSONObject().put("value", value).put("rows", rows);
    }
  }

  private StrayText() { }

  /** The qualifying values of a numeric column and how many rows each carries, or empty. */
  public static List<Value> of(Iterable<String> present) {
    // the numeric readings must vary for the column to qualify
    Map<String, Integer> text = new LinkedHashMap<>();
    // A cell that reads as a finite number counts here; anything else, including infinities and
    // NaN text, is treated as stray text.
    int numbers = 0;
    Double first = null;
    boolean varies = false;
    for (String v : present) {
      double x = JsCompat.toNumber(v);
      if (JsCompat.isFinite(x)) {
        numbers++;
        if (first == null) {
          first = x;
        } else if (x != first) {
          varies = true;
        }
      } else {
        // Counts rows per distinct text, keeping first-seen order so the report lists values in
        // the order they appear.
        text.merge(v, 1, Integer::sum);
        // Stops as soon as a fourth distinct value turns up: such a column is text, not numbers
        // with a few strays.
        if (text.size() > MAX_VALUES) {
          return Collections.emptyList();
        }
      }
    }
    // An empty result also covers columns with no text at all, fewer than five numbers, or one
    // repeated number.
    if (text.isEmpty() || numbers < MIN_NUMBERS || !varies) {
      return Collections.emptyList();
    }
    List<Value> out = new ArrayList<>(text.size());
    text.forEach((word, count) -> out.add(new Value(word, count)));
    return out;
  }

  /** As {@link #of(Iterable)}, reading the column off a table, trimming each cell and skipping
   *  cells the missing-value rules call missing. */
  public static List<Value> of(CsvTable table, int column, MissingValues missing) {
    List<String> present = new ArrayList<>(table.rowCount());
    for (int r = 0; r < table.rowCount(); r++) {
      // A row shorter than the column reads as blank, which the missing-value rules decide on like
      // any other cell.
      String cell = column < table.rowLength(r) ? table.cell(r, column) : "";
      if (!missing.isMissing(cell)) {
        // Trimmed after the missing check, so the check sees the cell as it sat.
        present.add(JsCompat.trim(cell));
      }
    }
    return of(present);
  }

  /** The qualifying values as a JSON array. */
  public static JSONArray toJson(List<Value> values) {
    JSONArray out = new JSONArray();
    for (Value v : values) {
      out.put(v.toJson());
    }
    return out;
  }
}

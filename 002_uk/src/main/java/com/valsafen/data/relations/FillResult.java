/*
 * Holds the outcome of one auto-fill pass: the resulting table, the filled counts record, a total,
 * and optionally the declined cells and the back-solve counts. It is built once through the
 * constructor and only read afterwards; the nested Declined type records, for each cell the fill
 * refused, its column, the route it would have used, and the error against the required limit.
 */
package com.valsafen.data.relations;

import com.valsafen.data.table.CsvTable;
import com.valsafen.data.table.JsRecord;

import java.util.Collections;
import java.util.List;

/** Result of an auto-fill pass (fillDeterministic / fillPartitioned). */
public final class FillResult {
  private final CsvTable table;
  private final JsRecord<Integer> filled;
  private final int total;
  /** Cells the fill declined; may be null. */
  private final List<Declined> declined;
  /** May be null. */
  private final Integer backSolvable;
  /** May be null. */
  private final Integer backSolved;

  /** A declined cell. */
  public static final class Declined {
    private final String column;
    private final String via;
    private final double error;
    private final double required;

    public Declined(String column, String via, double error, double required) {
      this.column = column;
      this.via = via;
      this.error = error;
      this.required = required;
    }

    public String getColumn() {
      return column;
    }

    public String getVia() {
      return via;
    }

    public double getError() {
      return error;
    }

    public double getRequired() {
      return required;
    }
  }

  public FillResult(CsvTable table, JsRecord<Integer> filled, int total, List<Declined> declined,
      Integer backSolvable, Integer backSolved) {
    this.table = table;
    this.filled = filled;
    this.total = total;
    // Wraps rather than copies, so later changes the caller makes to the passed list still show
    // through getDeclined; null is kept as null.
    this.declined = declined == null ? null : Collections.unmodifiableList(declined);
    this.backSolvable = backSolvable;
    this.backSolved = backSolved;
  }

  public CsvTable getTable() {
    return table;
  }

  public JsRecord<Integer> getFilled() {
    return filled;
  }

  public int getTotal() {
    return total;
  }

  /** Unmodifiable view, or null. */
  public List<Declined> getDeclined() {
    return declined;
  }

  public Integer getBackSolvable() {
    return backSolvable;
  }

  public Integer getBackSolved() {
    return backSolved;
  }
}

package com.valsafen.data.table;

/**
 * One column of a {@link TypedTable}, held by its value kind instead of as plain text.
 *
 * <p>Every implementation still answers {@link #text(int)} with the cell exactly as it was read.
 */
public abstract class TypedColumn {

  public static final String NUMBER = "number";

  public static final String CODED = "coded";

  TypedColumn() { }

  /** The kind of the column. */
  public abstract String kind();

  /** The number of cells. */
  public abstract int size();

  /** The cell, exactly as it sat on the sheet. */
  public abstract String text(int row);

  /** Whether the cell is blank. */
  public boolean isBlank(int row) {
    return text(row).isEmpty();
  }

  /** The cell read as a number, {@code NaN} when it is blank. */
  public double number(int row) {
    String text = text(row);
    // Blank is handled here so an empty cell reads as NaN whatever the number conversion would
    // make of it.
    return text.isEmpty() ? Double.NaN : JsCompat.toNumber(text);
  }

  /** The approximate memory the column takes. */
  public abstract long approximateBytes();

  /** Adds one more cell at the end. */
  abstract void append(String cell);

  /** A capacity of at least {@code needed}, doubling from {@code capacity} (at least 16). */
  static int grow(int capacity, int needed) {
    // Starts at 16 so small or zero capacities do not double slowly from nothing.
    int next = Math.max(16, capacity);
    while (next < needed) {
      // Doubling stops at 2^29; past it the jump is straight to the cap so the int never
      // overflows. Example: 16 with 40 needed grows to 32, then 64.
      next = next < 1 << 29 ? next * 2 : 0x7ffffff7; // the largest safe array size
    }
    return next;
  }
}

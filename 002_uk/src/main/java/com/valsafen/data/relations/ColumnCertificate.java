package com.valsafen.data.relations;

/**
 * Whether a column is reproduced by the relations, with the worst error seen,
 * the allowed envelope and the number of rows checked.
 */
public final class ColumnCertificate {
    private final String column;
    private final boolean reproduced;
    private final double worstError;
    private final double envelope;
    private final int rowsChecked;

    /**
     * Values are stored as given; nothing checks that the worst error lies within the envelope.
     */
    public ColumnCertificate(String column, boolean reproduced, double worstError, double envelope,
                             int rowsChecked) {
        this.column = column;
        this.reproduced = reproduced;
        this.worstError = worstError;
        this.envelope = envelope;
        this.rowsChecked = rowsChecked;
    }

    public String getColumn() {
        return column;
    }

    public boolean isReproduced() {
        return reproduced;
    }

    public double getWorstError() {
        return worstError;
    }

    public double getEnvelope() {
        return envelope;
    }

    public int getRowsChecked() {
        return rowsChecked;
    }
}

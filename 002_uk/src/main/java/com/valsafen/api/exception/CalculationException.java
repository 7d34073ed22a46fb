/*
 * Checked, so callers of Model.calculate must handle it; it carries the engine's exception as its
 * cause when there is one.
 */
package com.valsafen.api.exception;

/** A calculation could not be completed. */
public class CalculationException extends Exception {

    public CalculationException(String message) {
        super(message);
    }

    public CalculationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CalculationException(Throwable cause) {
        super(cause);
    }
}

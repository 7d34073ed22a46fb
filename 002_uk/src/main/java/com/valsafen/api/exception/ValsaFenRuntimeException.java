/*
 * Extends RuntimeException, so methods may throw it undeclared; Model.createNetwork throws it for
 * an empty or taken id.
 */
package com.valsafen.api.exception;

/** An unchecked failure inside the API. */
public class ValsaFenRuntimeException extends RuntimeException {

    public ValsaFenRuntimeException(String message) {
        super(message);
    }

    public ValsaFenRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Checked exception; the cause-only constructor takes its message from the cause's toString, the
 * others keep the given message.
 */
package com.valsafen.api.exception;

/** Data could not be converted between formats. */
public class AdapterException extends Exception {

    public AdapterException(String message) {
        super(message);
    }

    public AdapterException(String message, Throwable cause) {
        super(message, cause);
    }

    public AdapterException(Throwable cause) {
        super(cause);
    }
}

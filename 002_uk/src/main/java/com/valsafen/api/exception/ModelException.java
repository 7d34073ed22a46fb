package com.valsafen.api.exception;

/** A model could not be created, loaded or changed. */
public class ModelException extends Exception {

    /**
     * Checked, so model loading and changing callers must handle it.
     */
    public ModelException(String message) {
        super(message);
    }

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }

    public ModelException(Throwable cause) {
        super(cause);
    }
}

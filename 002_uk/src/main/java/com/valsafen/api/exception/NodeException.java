package com.valsafen.api.exception;

/** A node could not be created or changed. */
public class NodeException extends Exception {

    /**
     * Checked; thrown for nodes and their evidence or conversion.
     */
    public NodeException(String message) {
        super(message);
    }

    public NodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public NodeException(Throwable cause) {
        super(cause);
    }
}

package com.valsafen.api.exception;

/** A file could not be read or written. */
public class FileIOException extends Exception {

    /**
     * Checked; the cause keeps the underlying I/O failure for callers.
     */
    public FileIOException(String message) {
        super(message);
    }

    public FileIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileIOException(Throwable cause) {
        super(cause);
    }
}

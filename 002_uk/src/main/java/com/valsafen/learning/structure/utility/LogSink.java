package com.valsafen.learning.structure.utility;

/**
 * Emits one line of log output.
 *
 * <p>The interface makes the out stream substitutable, so callers can hand the
 * same sink to a routine whatever the output ends up being.
 */
@FunctionalInterface
public interface LogSink {

    /** Writes one line. */
    void write(String message);

}

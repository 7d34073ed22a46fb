package com.valsafen.learning.structure.exception;

/**
 * A structure learning run, or one of its steps, could not be carried out.
 */
public class StructureLearningException extends RuntimeException {

    /**
     * Unchecked, so any step may throw it without declaring it.
     */
    private static final long serialVersionUID = 1L;

    public StructureLearningException(String message) {
        super(message);
    }

    public StructureLearningException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.valsafen.learning.structure.utility;

import com.valsafen.learning.structure.exception.StructureLearningException;

/**
 * A request to stop a run once it reaches a safe point.
 */
public final class RunCancellation {

    /**
     * Volatile, so a cancel from another thread is seen by the next check without locking.
     */
    private volatile boolean cancelled;

    /** Requests cancellation. */
    public void cancel() {
        cancelled = true;
    }

    /** Whether cancellation has been requested. */
    public boolean isCancelled() {
        return cancelled;
    }

    /** Throws once cancellation has been requested. */
    public void check() {
        // Unchecked, so the exception unwinds through any code between the check and the run's
        // owner.
        if (cancelled) throw new CancelledException();
    }

    /** Raised when a run is cancelled. */
    public static final class CancelledException extends StructureLearningException {

        private static final long serialVersionUID = 1L;

        public CancelledException() {
            super("The run was cancelled.");
        }

    }

}

package uk.co.weltevik.minerva.util.model;

/**
 * Used for multi-phase progress dialogs. Classes doing tasks with multiple
 * phases can create an instance of PhaseProgress and update it as they carry
 * out their task. A termination request is recorded and can be queried with
 * isTerminateRequested().
 */
public class PhaseProgress implements Progressable {

    /**
     * The fields are volatile so a worker thread's updates can be seen by a thread polling them,
     * such as a dialog.
     */
    private volatile int current = 0;
    private volatile int total = 0;
    private volatile String phase = null;
    private volatile String detail = null;
    private volatile boolean done = false;
    private volatile boolean terminate = false;

    public PhaseProgress(final int total) {
        this.total = total;
    }

    public void setTotal(final int total) {
        this.total = total;
    }

    public void setPhase(final String phase) {
        this.phase = phase;
        this.detail = null;
    }

    public void setDetail(final String detail) {
        this.detail = detail;
    }

    /**
     * This is a read-modify-write and is not atomic, so it is only correct with a single updating
     * thread.
     */
    public void completeOne() {
        current++;
    }

    @Override
    public int getCurrentProgress() {
        return current;
    }

    @Override
    public int getLengthOfProgressableTask() {
        return total;
    }

    @Override
    public void terminateProgressableTask() {
        terminate = true;
    }

    public boolean isTerminateRequested() {
        return terminate;
    }

    @Override
    public boolean isProgressableTaskDone() {
        return done;
    }

    public void setDone() {
        done = true;
    }

    @Override
    public void resetProgressableTask() {
        // The total is kept, so a reset task reports against the same length.
        current = 0;
        phase = null;
        detail = null;
        done = false;
        terminate = false;
    }

    @Override
    public String getProgressMessage() {
        // Local copies keep the null checks and the result consistent if another thread changes
        // the fields during the call.
        final String p = phase;
        final String d = detail;
        if (p == null && d == null) {
            return null;
        }
        if (p == null) {
            return d;
        }
        if (d == null) {
            return p;
        }
        // When both are set, the phase and detail go on separate lines.
        return p + "\n" + d;
    }
}

package uk.co.weltevik.minerva.model;

/**
 * Thrown when an opened model or a calculation would exceed the licence's size/usage limits.
 */
public class LicenceLimitException extends PropagationException {

    private static final long serialVersionUID = 1L;

    /** Which limit is exceeded. */
    public enum Limit {
        /** The calculation would use more than the licensed calculation limit. */
        CALCULATIONS,
        /** The model is larger than the licence allows. */
        MODEL_SIZE
    }

    private final Limit limit;

    public LicenceLimitException(Limit limit, String message) {
        super(message);
        this.limit = limit;
    }

    public Limit getLimit() {
        return limit;
    }

    /**
     * Finds a {@link LicenceLimitException} in a throwable's cause chain (searching at most
     * 32 levels deep), or null if none is present.
     */
    public static LicenceLimitException find(Throwable t) {
        // The depth cap of 32 ends the search even when a cause chain forms a cycle.
        for (int depth = 0; t != null && depth < 32; depth++, t = t.getCause()) {
            if (t instanceof LicenceLimitException) {
                // Returns the outermost match, so a limit exception nested more deeply behind
                // another one is not reported.
                return (LicenceLimitException) t;
            }
        }
        return null;
    }
}

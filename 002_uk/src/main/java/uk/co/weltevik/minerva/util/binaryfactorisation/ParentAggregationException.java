/*
 * Checked exception that holds only a message and an optional cause, adding no fields or behaviour
 * beyond Exception.
 */
package uk.co.weltevik.minerva.util.binaryfactorisation;

public class ParentAggregationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParentAggregationException(final String message) {
        super(message);
    }

    public ParentAggregationException(final String message, final Throwable cause) {
        super(message, cause);
    }

}

/*
 * Checked exception for failures while building linked models, thrown for example when an unknown
 * factorisation type is chosen. Its four constructors pass the message and cause straight to
 * Exception.
 */
package uk.co.weltevik.minervaapps.basicminerva.linkgenerator;

/**
 * Exception Class for Model Link Issues.
 *
 */
public class LinkModelException extends Exception {

    public LinkModelException() {
        super();
    }

    public LinkModelException(String message) {
        super(message);
    }

    public LinkModelException(Throwable cause) {
        super(cause);
    }

    public LinkModelException(String message, Throwable cause) {
        super(message, cause);
    }
}

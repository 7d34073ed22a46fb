/*
 * Unchecked Error for product failures; each constructor only passes its message and cause on to
 * Error.
 */
package uk.co.weltevik.minerva.util.product;

public class ProductError extends Error {

    public ProductError() {
    }

    public ProductError(String string) {
        super(string);
    }

    public ProductError(String string, Throwable thrwbl) {
        super(string, thrwbl);
    }

    public ProductError(Throwable thrwbl) {
        super(thrwbl);
    }

}

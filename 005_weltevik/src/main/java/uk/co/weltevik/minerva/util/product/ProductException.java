/*
 * Unchecked exception that pairs its message with a Code classifying the failure; constructors
 * without a code argument record Unspecified.
 */
package uk.co.weltevik.minerva.util.product;

public class ProductException extends RuntimeException {
    /**
     * PhAdapter raises Permissions for an unwritable working directory and Settings for a missing
     * or rejected unlock key.
     */
    public enum Code {NativeLibs, OSType, Product, Settings, Permissions, License, Expired, Unspecified};
    
    private final Code code;

    public ProductException(String string) {
        super(string);
        this.code = Code.Unspecified;
    }

    public ProductException(String string, Code code) {
        super(string);
        this.code = code;
    }

    public ProductException(String string, Throwable thrwbl) {
        super(string, thrwbl);
        this.code = Code.Unspecified;
    }

    public ProductException(String string, Throwable thrwbl, Code code) {
        super(string, thrwbl);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

}

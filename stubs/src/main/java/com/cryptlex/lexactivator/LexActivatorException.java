/*
 * Stand-in for the unavailable LexActivator licence service (com.cryptlex.lexactivator).
 * The real library is not available to this build. This stand-in always refuses: it behaves
 * like a licence service that cannot be reached. Only the members this program calls are here.
 */
package com.cryptlex.lexactivator;

/**
 * Error raised by the licence service stand-in, carrying a status code (0 means OK).
 */
public class LexActivatorException extends Exception {

    private final int code;

    public LexActivatorException(int code) {
        super(getErrorMessage(code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Plain message for a status code.
     */
    public static String getErrorMessage(int code) {
        switch (code) {
            case 0:
                return "Success.";
            case LexActivator.STATUS_SERVER_UNREACHABLE:
                return "Failed to connect to the licence server: the network or the server cannot be reached.";
            default:
                return "Unknown error!";
        }
    }
}

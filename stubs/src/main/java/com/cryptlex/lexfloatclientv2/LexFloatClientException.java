/*
 * Stand-in for the unavailable LexFloatClient v2 floating licence service (com.cryptlex.lexfloatclientv2).
 * The real library is not available to this build. This stand-in always refuses: it behaves
 * like a floating licence server that cannot be reached. Only the members this program calls
 * are here.
 */
package com.cryptlex.lexfloatclientv2;

/**
 * Error raised by the floating licence stand-in, carrying a status code (0 means OK).
 */
public class LexFloatClientException extends Exception {

    private final int code;

    public LexFloatClientException(int code) {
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
            case LexFloatClient.STATUS_SERVER_UNREACHABLE:
                return "Failed to connect to the floating licence server: the network or the server cannot be reached.";
            default:
                return "Unknown error!";
        }
    }
}

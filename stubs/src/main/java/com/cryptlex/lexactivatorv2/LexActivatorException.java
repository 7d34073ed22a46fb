/*
 * Stand-in for the unavailable LexActivator v2 licence service (com.cryptlex.lexactivatorv2).
 * The real library is not available to this build. This stand-in always refuses: it behaves
 * like a licence service that cannot be reached. Only what this program needs is here.
 */
package com.cryptlex.lexactivatorv2;

/**
 * Error raised by the v2 licence service stand-in, with the message for its status code.
 */
public class LexActivatorException extends Exception {

    public LexActivatorException(int code) {
        super(code == LexActivator.STATUS_SERVER_UNREACHABLE
                ? "Failed to connect to the licence server: the network or the server cannot be reached."
                : "Unknown error!");
    }
}

/*
 * Stand-in for the unavailable LexActivator licence service (com.cryptlex.lexactivator).
 * The real library is not available to this build. This stand-in always refuses: it behaves
 * like a licence service that cannot be reached. Only the members this program calls are here.
 */
package com.cryptlex.lexactivator;

/**
 * Listener for licence status changes. The stand-in never calls it, since it never grants a
 * licence that could later change.
 */
public interface LicenseCallbackEvent {

    void LicenseCallback(int status);
}

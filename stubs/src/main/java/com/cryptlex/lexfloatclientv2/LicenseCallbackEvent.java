/*
 * Stand-in for the unavailable LexFloatClient v2 floating licence service (com.cryptlex.lexfloatclientv2).
 * The real library is not available to this build. This stand-in always refuses: it behaves
 * like a floating licence server that cannot be reached. Only the members this program calls
 * are here.
 */
package com.cryptlex.lexfloatclientv2;

/**
 * Listener for lease status changes. The stand-in never calls it, since it never grants a lease.
 */
public interface LicenseCallbackEvent {

    void LicenseCallback(int status);
}

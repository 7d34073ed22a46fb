/*
 * Stand-in for the unavailable LexActivator v2 licence service (com.cryptlex.lexactivatorv2).
 * The real library is not available to this build. This stand-in always refuses: it behaves
 * like a licence service that cannot be reached. Setters accept their arguments and do nothing;
 * reading the stored product key fails with a LexActivatorException of status 5 (network or
 * server unreachable). No key, date, setting or environment variable makes it succeed.
 * Only the members this program calls are here.
 */
package com.cryptlex.lexactivatorv2;

public final class LexActivator {

    /** Status used for every refusal: the licence server cannot be reached. 0 would be OK. */
    static final int STATUS_SERVER_UNREACHABLE = 5;

    private LexActivator() {
    }

    public static void SetProductFile(String filePath) throws LexActivatorException {
    }

    public static void SetVersionGUID(String versionGUID, int flags) throws LexActivatorException {
    }

    public static String GetProductKey() throws LexActivatorException {
        // The real call returns the stored key; none is kept here.
        throw new LexActivatorException(STATUS_SERVER_UNREACHABLE);
    }
}

/*
 * Stand-in for the unavailable LexFloatClient floating licence service (com.cryptlex.lexfloatclient).
 * The real library is not available to this build. This stand-in always refuses: it behaves
 * like a floating licence server that cannot be reached. Requesting, dropping or reading a
 * lease fails with a LexFloatClientException of status 2 (server unreachable). Setters accept
 * their arguments and do nothing. No key, address, port, setting or environment variable makes
 * it succeed. Only the members this program calls are here.
 */
package com.cryptlex.lexfloatclient;

import java.io.UnsupportedEncodingException;

public class LexFloatClient {

    /** Status used for every refusal: the floating licence server cannot be reached. 0 would be OK. */
    static final int STATUS_SERVER_UNREACHABLE = 2;

    public LexFloatClient() {
    }

    private static LexFloatClientException refused() {
        return new LexFloatClientException(STATUS_SERVER_UNREACHABLE);
    }

    // Setters: accepted, nothing is stored.

    public static void SetProductFile(String filePath) throws LexFloatClientException {
    }

    public static void GlobalCleanUp() {
    }

    public void SetVersionGUID(String versionGUID) throws LexFloatClientException {
    }

    /**
     * Address and port are ignored; the real client keeps them for lease requests.
     */
    public void SetFloatServer(String hostAddress, short port) throws LexFloatClientException {
    }

    public void AddLicenseCallbackListener(LicenseCallbackEvent listener) throws LexFloatClientException {
    }

    // Lease calls: the server cannot be reached, so they throw.

    public void RequestLicense() throws LexFloatClientException {
        throw refused();
    }

    public void DropLicense() throws LexFloatClientException {
        throw refused();
    }

    public String GetCustomLicenseField(String fieldId) throws LexFloatClientException, UnsupportedEncodingException {
        throw refused();
    }
}

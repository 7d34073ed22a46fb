/*
 * Stand-in for the unavailable LexActivator licence service (com.cryptlex.lexactivator).
 * The real library is not available to this build. This stand-in always refuses: it behaves
 * like a licence service that cannot be reached. Every call that would activate, validate or
 * read a licence or trial fails with status 5 (network or server unreachable), either returned
 * or thrown as a LexActivatorException. Setters accept their arguments and do nothing.
 * No key, date, setting or environment variable makes it succeed.
 * Only the members this program calls are here.
 */
package com.cryptlex.lexactivator;

import java.io.UnsupportedEncodingException;

public final class LexActivator {

    /** Status used for every refusal: the licence server cannot be reached. 0 would be OK. */
    static final int STATUS_SERVER_UNREACHABLE = 5;

    private LexActivator() {
    }

    private static LexActivatorException refused() {
        return new LexActivatorException(STATUS_SERVER_UNREACHABLE);
    }

    // Setters: accepted, nothing is stored.

    public static void SetProductFile(String filePath) throws LexActivatorException {
    }

    /**
     * Nothing is kept, unlike the real library, which holds this setting for later calls.
     */
    public static void SetProductData(String productData) throws LexActivatorException {
    }

    public static void SetProductId(String productId, int flags) throws LexActivatorException {
    }

    public static void SetVersionGUID(String versionGUID, int flags) throws LexActivatorException {
    }

    public static void SetUserLock(boolean userLock) throws LexActivatorException {
    }

    public static void SetCustomDeviceFingerprint(String fingerprint) throws LexActivatorException {
    }

    public static void SetLicenseCallbackListener(LicenseCallbackEvent listener) throws LexActivatorException {
    }

    public static void SetProductKey(String productKey) throws LexActivatorException {
    }

    public static void SetLicenseKey(String licenseKey) throws LexActivatorException {
    }

    public static void SetTrialKey(String trialKey) throws LexActivatorException {
    }

    public static void SetActivationMetadata(String key, String value) throws LexActivatorException {
    }

    public static void SetDayIntervalForServerCheck(int dayInterval) throws LexActivatorException {
    }

    public static void SetGracePeriodForNetworkError(int gracePeriod) throws LexActivatorException {
    }

    // Status calls: always the failing status, never 0.

    public static int ActivateProduct() throws LexActivatorException {
        // The real call contacts the licence server; this one returns 5 without any network
        // access.
        return STATUS_SERVER_UNREACHABLE;
    }

    public static int DeactivateProduct() throws LexActivatorException {
        return STATUS_SERVER_UNREACHABLE;
    }

    public static int IsProductGenuine() throws LexActivatorException {
        return STATUS_SERVER_UNREACHABLE;
    }

    public static int ActivateProductOffline(String filePath) throws LexActivatorException {
        return STATUS_SERVER_UNREACHABLE;
    }

    public static int ActivateLicense() throws LexActivatorException {
        return STATUS_SERVER_UNREACHABLE;
    }

    public static int DeactivateLicense() throws LexActivatorException {
        return STATUS_SERVER_UNREACHABLE;
    }

    public static int IsLicenseGenuine() throws LexActivatorException {
        // The real call also checks a locally stored activation; none exists here, so 5 comes
        // back.
        return STATUS_SERVER_UNREACHABLE;
    }

    public static int ActivateLicenseOffline(String filePath) throws LexActivatorException {
        return STATUS_SERVER_UNREACHABLE;
    }

    public static int IsTrialGenuine() throws LexActivatorException {
        return STATUS_SERVER_UNREACHABLE;
    }

    public static int ActivateTrial() throws LexActivatorException {
        return STATUS_SERVER_UNREACHABLE;
    }

    public static int ExtendTrial(String trialExtensionKey) throws LexActivatorException {
        return STATUS_SERVER_UNREACHABLE;
    }

    // Request files: some callers ignore the returned status, so these throw; no file is written.

    public static int GenerateOfflineActivationRequest(String filePath) throws LexActivatorException {
        throw refused();
    }

    public static int GenerateOfflineDeactivationRequest(String filePath) throws LexActivatorException {
        throw refused();
    }

    // Reads of licence or trial data: there is none, so they throw.

    public static String GetProductKey() throws LexActivatorException, UnsupportedEncodingException {
        // The real call returns the stored key; no key is ever stored here, so this throws.
        throw refused();
    }

    public static long GetProductKeyExpiryDate() throws LexActivatorException {
        throw refused();
    }

    public static int GetDaysLeftToExpiration() throws LexActivatorException {
        throw refused();
    }

    public static String GetCustomLicenseField(String fieldId) throws LexActivatorException, UnsupportedEncodingException {
        throw refused();
    }

    public static int GetTrialDaysLeft(int trialType) throws LexActivatorException {
        throw refused();
    }

    public static String GetActivationMetadata(String key) throws LexActivatorException {
        throw refused();
    }

    public static String GetLicenseMetadata(String key) throws LexActivatorException {
        throw refused();
    }

    public static String GetLicenseType() throws LexActivatorException {
        throw refused();
    }

    public static int GetLicenseAllowedActivations() throws LexActivatorException {
        throw refused();
    }

    public static int GetLicenseTotalActivations() throws LexActivatorException {
        throw refused();
    }

    public static int GetLicenseExpiryDate() throws LexActivatorException {
        throw refused();
    }

    public static int GetServerSyncGracePeriodExpiryDate() throws LexActivatorException {
        throw refused();
    }

    public static String GetLicenseUserName() throws LexActivatorException {
        throw refused();
    }

    public static String GetLicenseUserEmail() throws LexActivatorException {
        throw refused();
    }

    public static String GetLicenseUserCompany() throws LexActivatorException {
        throw refused();
    }

    public static String GetLicenseKey() throws LexActivatorException {
        throw refused();
    }

    public static int GetTrialExpiryDate() throws LexActivatorException {
        throw refused();
    }

    public static String GetTrialId() throws LexActivatorException {
        throw refused();
    }
}

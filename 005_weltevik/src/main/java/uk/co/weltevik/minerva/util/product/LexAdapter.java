/*
 * Wraps the LexActivator calls that KeyAdapter needs so each returns an int status instead of
 * throwing, and maps any status to a user-facing message. 0 means success, and a
 * LexActivatorException is replaced by its code, so callers branch on numbers only.
 */
package uk.co.weltevik.minerva.util.product;

import com.cryptlex.lexactivator.LexActivator;
import com.cryptlex.lexactivator.LexActivatorException;

public class LexAdapter {
    
    public static final String MSG_OK = "Success";
    public static final String MSG_FAIL = "Error";
    public static final String MSG_EXPIRED = "The license has expired or system time has been "
                    + "tampered with. Ensure your date and time settings are correct.";
    public static final String MSG_SUSPENDED = "The license has been suspended.";
    public static final String MSG_GRACE_PERIOD_OVER = "The grace period for server sync is over. "
                    + "You need to ensure ValsaFen can connect to license servers and try again.";
    public static final String MSG_TRIAL_EXPIRED = "The trial has expired or system time has been "
                    + "tampered with. Ensure your date and time settings are correct.";
    public static final String MSG_LOCAL_TRIAL_EXPIRED = "The local trial has expired or system "
                    + "time has been tampered with. Ensure your date and time settings are correct.";
    public static final String MSG_RELEASE_UPDATE_AVAILABLE = "A new update is available for the "
                    + "product. This means a new release has been published for the product.";
    public static final String MSG_RELEASE_NO_UPDATE_AVAILABLE = "No new update is available for "
                    + "the product. The current version is latest.";
    public static final String MSG_DEFAULT = "Unknown error!";
    
	/**
	 * Fixed texts cover the codes that the product names itself. Every other code goes to
	 * LexActivatorException.getErrorMessage; for example, 58 gets the library's own message.
	 */
	public static String getStatusMessage(final int statusCode) {
        String ret;
        switch(statusCode) {
            case 0:
                ret = MSG_OK;
                break;
            case 1:
                ret = MSG_FAIL;
                break;
            case 20:
                ret = MSG_EXPIRED;
                break;
            case 21:
                ret = MSG_SUSPENDED;
                break;
            case 22:
                ret = MSG_GRACE_PERIOD_OVER;
                break;
            case 25:
                ret = MSG_TRIAL_EXPIRED;
                break;
            case 26:
                ret = MSG_LOCAL_TRIAL_EXPIRED;
                break;
            case 30:
                ret = MSG_RELEASE_UPDATE_AVAILABLE;
                break;
            case 31:
                ret = MSG_RELEASE_NO_UPDATE_AVAILABLE;
                break;
            default:
                ret = LexActivatorException.getErrorMessage(statusCode);
                break;

        }

        return ret;
    }

    /**
     * Every wrapper here follows this pattern: the library's return value passes through, and a
     * thrown LexActivatorException is replaced by its code, so success and failure both arrive as
     * an int.
     */
    public static int DeactivateLicense() {
        try {
            return LexActivator.DeactivateLicense();
        }
        catch(LexActivatorException ex) {
            return ex.getCode();
        }
    }
    
    public static int IsLicenseGenuine() {
        try {
            return LexActivator.IsLicenseGenuine();
        }
        catch(LexActivatorException ex) {
            return ex.getCode();
        }
    }
    
    public static int ActivateLicenseOffline(final String path) {
        try {
            return LexActivator.ActivateLicenseOffline(path);
        }
        catch(LexActivatorException ex) {
            return ex.getCode();
        }
    }

    public static int GenerateOfflineDeactivationRequest(final String path) {
        try {
            return LexActivator.GenerateOfflineDeactivationRequest(path);
        }
        catch(LexActivatorException ex) {
            return ex.getCode();
        }
    }
    
    /**
     * KeyAdapter.trialValidate treats 0 from this call as an active trial and 25 as a final
     * expiry; any other value leads it to call ActivateTrial.
     */
    public static int IsTrialGenuine() {
        try {
            return LexActivator.IsTrialGenuine();
        }
        catch(LexActivatorException ex) {
            return ex.getCode();
        }
    }
    
    public static int ActivateTrial() {
        try {
            return LexActivator.ActivateTrial();
        }
        catch(LexActivatorException ex) {
            return ex.getCode();
        }
    }

}

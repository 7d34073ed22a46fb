/*
 * Fetches a floating license server's JSON stats once, in the constructor, and exposes the results
 * through getters. `activationStatus` maps to a `Status`; only "ok" also fills in pool sizes, days
 * left and a computed expiry date. If the request or parsing throws anything, the error is kept
 * and the address is probed on port 22 and on the given port to help diagnose the failure.
 * `lexError` is never filled here and is attached afterwards by callers through `setLexError`.
 */
package uk.co.weltevik.minerva.util.product;

import com.cryptlex.lexfloatclientv2.LexFloatClientException;

import java.time.LocalDate;

import org.json.JSONObject;

import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.NetworkHelper;

/**
 * Get info from stats information via web API request
 *
 */
public class FloatingServerInfo {

    public enum Status {
        Offline, Active, Inactive, Expired
    }

    private String address = "";
    private String port = "";

    /**
     * Stays `Offline` when the request fails or the status matches no known value.
     */
    private Status status = Status.Offline;

    private int poolMax = 0;
    private int poolAvailable = 0;
    private int daysLeft = 0;
    /**
     * The defaults describe a server that could not be queried: zero days, an empty pool and
     * "Expired".
     */
    private String licenseExpiry = "Expired";

    private Throwable error = null;
    private LexFloatClientException lexError = null;

    private boolean serverReachablePort = false;
    private boolean serverReachable22 = false;

    public FloatingServerInfo(String address, String port) {

        this.address = address;
        this.port = port;

        final String statsURL = "http://" + address + ":" + port + "/services/api/stats";

        int portInt = 0;

        try {
            // The port is parsed before the request, so a non-numeric port fails fast into the
            // catch block with `portInt` still 0.
            portInt = Integer.parseInt(port);

            String jsonString = NetworkHelper.getURLContents(statsURL);

            JSONObject json = new JSONObject(jsonString);

            String statusString = json.optString("activationStatus");

            // Any other value, including a missing key, matches no case and leaves the defaults in
            // place with no error recorded.
            switch (statusString) {
                case "ok":
                    this.status = Status.Active;
                    this.daysLeft = json.optInt("daysLeftToExpiration", 0);
                    this.poolMax = json.optInt("totalLicenses", 0);
                    this.poolAvailable = json.optInt("availableLicenses", 0);
                    // Expiry is derived as today plus days left; for example, 30 days is formatted
                    // as the date 30 days from now.
                    this.licenseExpiry = LocalDate.now().plusDays(daysLeft).format(ProductInstance.DATE_FORMATTER);
                    break;
                case "expired":
                    this.status = Status.Expired;
                    break;
                case "failed":
                    this.status = Status.Inactive;
                    break;
            }

        } catch (Throwable ex) {

            // `Throwable` is caught, so network, JSON and number errors all end here instead of
            // propagating out of the constructor.
            this.error = ex;

            // collect info about possible causes
            this.serverReachable22 = NetworkHelper.isReachable(address, 22, 300);
            this.serverReachablePort = NetworkHelper.isReachable(address, portInt, 300);

            Logger.logIfDebug("Can't extract floating server information: " + this.error.getMessage(), 5);
            Logger.printThrowableIfDebug(error, 10);
        }

    }

    public Status getStatus() {
        return this.status;
    }

    public int getPoolMax() {
        return this.poolMax;
    }

    public int getPoolAvailable() {
        return this.poolAvailable;
    }

    public int getDaysLeft() {
        return this.daysLeft;
    }

    public String getLicenseExpiry() {
        return this.licenseExpiry;
    }

    public Throwable getError() {
        return this.error;
    }

    public String getAddress() {
        return this.address;
    }

    public String getPort() {
        return this.port;
    }

    public boolean isServerReachablePort() {
        return this.serverReachablePort;
    }

    public boolean isServerReachable22() {
        return this.serverReachable22;
    }

    public LexFloatClientException getLexError() {
        return this.lexError;
    }

    /**
     * The constructor never sets this field; callers attach a client error so it travels with the
     * server info.
     */
    public void setLexError(LexFloatClientException lexError) {
        this.lexError = lexError;
    }

}

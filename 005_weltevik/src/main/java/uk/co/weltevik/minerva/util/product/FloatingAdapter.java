/*
 * Works out which product edition is installed by reading three product files from the product
 * directory and matching their guid and aid against the `Product` constants. It then picks the
 * config setting names for the float server address and port, and registers a temp copy of the
 * .dat file with the `LexFloatClient` and `LexActivator` native libraries. It also installs a
 * shutdown hook that drops any lease. `requestLease`, `dropLease` and `fetchLicenseInfo` read and
 * write the shared `ProductInfo` singleton for server address, port, license mode and expiry.
 * `fetchLicenseInfo` falls back to `FloatingServerInfo` when the license itself carries no
 * readable expiry date.
 */
package uk.co.weltevik.minerva.util.product;

import com.cryptlex.lexactivatorv2.LexActivator;
import com.cryptlex.lexfloatclientv2.LexFloatClient;
import com.cryptlex.lexfloatclientv2.LexFloatClientException;
import com.cryptlex.lexfloatclientv2.LicenseCallbackEvent;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;

public final class FloatingAdapter {

    /**
     * Resolved once in the constructor: `None` when no product files exist, otherwise the first
     * constant whose guid and aid match the files.
     */
    private final Product product;
    /**
     * Holds the name of a config setting, not an address; callers look up the actual server
     * address under this key.
     */
    private final String settingServerAddress;
    private final String settingServerPort;
    /**
     * Single client per adapter; `requestLease`, `dropLease` and `fetchLicenseInfo` all go through
     * it after the constructor has set its product file and version GUID.
     */
    private final LexFloatClient lexFloatClient;

    /**
     * Each constant pairs a display version with the guid and aid that the product files must
     * contain to select it, plus a trial key; `None` carries empty strings for all three values.
     */
    public enum Product {

        Desktop(
                "Desktop",
                "<DESKTOP_VERSION_GUID>", "<DESKTOP_PRODUCT_ID>",
                "<DESKTOP_TRIAL_KEY>"
        ),
        Developer(
                "Developer",
                "<DEVELOPER_VERSION_GUID>", "<DEVELOPER_PRODUCT_ID>",
                "<DEVELOPER_TRIAL_KEY>"
        ),
        Enterprise(
                "Enterprise",
                "<ENTERPRISE_VERSION_GUID>", "<ENTERPRISE_PRODUCT_ID>",
                ""
        ),
        Test(
                "Test",
                "<TEST_VERSION_GUID>", "<TEST_PRODUCT_ID>",
                ""
        ),
        None(
                "None",
                "", "", ""
        );;

        private final String version;
        private final String guid;
        private final String aid;
        private final String trialKey;

        private Product(String version, String guid, String aid, String trialKey) {
            this.version = version;
            this.guid = guid;
            this.aid = aid;
            this.trialKey = trialKey;
        }

        public String version() {
            return version;
        }

        public String guid() {
            return guid;
        }

        public String aid() {
            return aid;
        }

        public String trialKey() {
            return trialKey;
        }

    }

    /**
     * Ids are the custom license field numbers, passed as strings to `GetCustomLicenseField`; for
     * example `expiryDate` is queried as "301".
     */
    public enum InfoField {

        licensedTo(300),
        expiryDate(301),
        type(302),
        extra(303);

        private final int id;

        private InfoField(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }

    }

    /**
     * Builds an adapter with product `None`, the generic setting names and a client that has no
     * product file or version GUID set.
     */
    protected FloatingAdapter() {

        this.product = Product.None;

        this.settingServerAddress = "uk.co.weltevik.minerva.floatIP";
        this.settingServerPort = "uk.co.weltevik.minerva.floatPort";
        this.lexFloatClient = new LexFloatClient();

    }

    /**
     * Parametrized constructor Create FloatingAdapter for specific product /
     * version
     *
     * @param listener produce event on initialization steps
     * @throws ProductException failure creating adapter object
     */
    protected FloatingAdapter(LicenseCallbackEvent listener) throws ProductException {

        Path productDatPath = Paths.get(Config.getDirectoryValsaFenProduct(), "ValsaFen.dat").toAbsolutePath();
        Path guidPath = Paths.get(Config.getDirectoryValsaFenProduct(), "guid").toAbsolutePath();
        Path aidPath = Paths.get(Config.getDirectoryValsaFenProduct(), "aid").toAbsolutePath();

        Product productCandidate;

        // Only when all three files are absent is the product reported as `None`; a partial set
        // falls through and is rejected by the loop below.
        if (!Files.exists(productDatPath) && !Files.exists(guidPath) && !Files.exists(aidPath)) {  // no cv2 product files, report no product

            this.product = Product.None;

            this.settingServerAddress = "uk.co.weltevik.minerva.floatIP";
            this.settingServerPort = "uk.co.weltevik.minerva.floatPort";
            this.lexFloatClient = new LexFloatClient();

            return;
        }

        String guid = "", aid = "";
        // For example, if the .dat and guid files exist but aid does not, this throws with the aid
        // path in the message.
        List<Path> cv2Files = Arrays.asList(productDatPath, guidPath, aidPath);
        for (Path path : cv2Files) {
            if (!Files.exists(path))
                throw new ProductException("File not found: " + path, ProductException.Code.Product);
        }

        boolean error = false;
        try {
            // Lines are joined and trimmed, so a trailing newline in either file does not break
            // the case-insensitive comparison below.
            aid = Files.lines(aidPath).collect(Collectors.joining("\n")).trim();
            guid = Files.lines(guidPath).collect(Collectors.joining("\n")).trim();
        } catch (IOException ex) {
            error = true;
        }

        if (!error) {
            Logger.logIfDebug("Found cv2 files:", 5);
            Logger.logIfDebug("guid: " + guid, 5);
            Logger.logIfDebug("aid: " + aid, 5);
        }

        productCandidate = null;

        // Constants are tried in the order Desktop, Developer, Enterprise, Test; both guid and aid
        // must match, ignoring case.
        if (Product.Desktop.guid().equalsIgnoreCase(guid) && Product.Desktop.aid().equalsIgnoreCase(aid)) {
            productCandidate = Product.Desktop;
        } else if (Product.Developer.guid().equalsIgnoreCase(guid) && Product.Developer.aid().equalsIgnoreCase(aid)) {
            productCandidate = Product.Developer;
        } else if (Product.Enterprise.guid().equalsIgnoreCase(guid) && Product.Enterprise.aid().equalsIgnoreCase(aid)) {
            productCandidate = Product.Enterprise;
        } else if (Product.Test.guid().equalsIgnoreCase(guid) && Product.Test.aid().equalsIgnoreCase(aid)) {
            productCandidate = Product.Test;
        }

        this.product = productCandidate;

        // Each edition gets its own pair of setting names; the default branch keeps the generic
        // names used for `None`.
        switch (this.getProduct()) {
            case Desktop:
                this.settingServerAddress = "uk.co.weltevik.minerva.float.address.desktop";
                this.settingServerPort = "uk.co.weltevik.minerva.float.port.desktop";
                break;
            case Developer:
                this.settingServerAddress = "uk.co.weltevik.minerva.float.address.developer";
                this.settingServerPort = "uk.co.weltevik.minerva.float.port.developer";
                break;
            case Enterprise:
                this.settingServerAddress = "uk.co.weltevik.minerva.float.address.enterprise";
                this.settingServerPort = "uk.co.weltevik.minerva.float.port.enterprise";
                break;
            case Test:
                this.settingServerAddress = "uk.co.weltevik.minerva.float.address.test";
                this.settingServerPort = "uk.co.weltevik.minerva.float.port.test";
                break;
            default:
                this.settingServerAddress = "uk.co.weltevik.minerva.floatIP";
                this.settingServerPort = "uk.co.weltevik.minerva.floatPort";
                break;
        }

        // The .dat file is copied to a uniquely named file in the temp directory, deleted on JVM
        // exit, and that copy is what the native libraries are given. If a random name can't be
        // allocated, `createTempFile` with a PID prefix is used instead. An `IOException` during
        // copying is only logged and the original path is kept.
        try {
            File file = null;
            String filePath = "";

            try {
                String randomFileName = FileHandler.generateRandomFileName(Config.getDirectoryTempValsaFen(), "", "dat", true, true);
                filePath = Config.getDirectoryTempValsaFen() + randomFileName;
                file = new File(filePath);
                file.deleteOnExit();
            } catch (FileHandlingException ex) {
                Logger.logIfDebug("Failed to allocate temp path: " + filePath, 10);
                file = File.createTempFile("temp_dat_" + Environment.PID + "", ".dat", new File(Config.getDirectoryTempValsaFen()));
                file.deleteOnExit();
            }

            Path pathTemp = Paths.get(file.getAbsolutePath());

            Files.copy(productDatPath, pathTemp, StandardCopyOption.REPLACE_EXISTING);

            productDatPath = pathTemp;

        } catch (IOException ex) {
            Logger.logIfDebug(ex.getMessage(), 5);
        }

        try {
            // The product file is set statically before the client is constructed and given its
            // version GUID.
            LexFloatClient.SetProductFile(productDatPath.toString());

            lexFloatClient = new LexFloatClient();
            lexFloatClient.SetVersionGUID(guid);
            // The listener passed to the constructor receives the client's license callback
            // events.
            lexFloatClient.AddLicenseCallbackListener(listener);

        } catch (LexFloatClientException ex) {

            // A `LexFloatClientException` here is reported as a missing or corrupted product file
            // or properties file.
            String message = Arrays.asList(
                    "Missing or corrupted ValsaFen.dat or minerva.properties",
                    "Try to restart ValsaFen or reinstall"
            ).stream().collect(Collectors.joining("\n"));

            throw new ProductException(message, ex, ProductException.Code.Product);
        } catch (UnsatisfiedLinkError ex) {

            // The regex keeps only the quoted library name, e.g. "Unable to load library 'foo':
            // reason" becomes "foo"; a message without that shape is left unchanged.
            String message = Arrays.asList(
                    "Failed to load a native library from: ",
                    ex.getMessage().replaceFirst("Unable to load library '(.*)'.*", "$1"),
                    "Check the following:",
                    "∙ Library file exists and that it has read and execute permissions",
                    "∙ Java security isn't blocking Java Native Access / Interface;"
            ).stream().collect(Collectors.joining("\n"));

            // On Windows the hint also lists the two runtime DLLs the native library depends on.
            if (Environment.getOS().equals(Environment.OS.Windows)) {
                message = message + "\n∙ Dependencies `msvcp100.dll` and `msvcr100.dll` also exist;";
            }

            throw new ProductException(message, ex, ProductException.Code.NativeLibs);

        }

        // On JVM shutdown the lease is dropped first, then the client's global cleanup runs.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            this.dropLease();
            LexFloatClient.GlobalCleanUp();
        }));

        // Failure to configure `LexActivator` is logged but not thrown, so the adapter still works
        // for floating leases.
        try {  // also configure LexActivator v2 with the same product file
            LexActivator.SetProductFile(productDatPath.toString());
            LexActivator.SetVersionGUID(guid, 1);
        } catch (Exception ex) {
            Logger.logIfDebug("Failed to register LexActivator v2", 10);
            Logger.printThrowableIfDebug(ex, 10);
        }

    }

    /**
     * Returns currently used license key
     */
    @Deprecated
    protected String getV2Key() {
        // With no product installed, `LexActivator` is not queried at all.
        if (Product.None.equals(this.getProduct())) {
            return "";
        }

        String key = "";

        try {
            // Any exception from `LexActivator`, such as no key being stored, yields an empty
            // string.
            key = LexActivator.GetProductKey(); // v2 key
        } catch (Exception ex) {
            Logger.logIfDebug("No key stored in LexActivator v2", 10);
        }

        return key;
    }

    /**
     * Getter for retrieving Product instance
     */
    protected Product getProduct() {
        return this.product;
    }

    /**
     * Getter for retrieving the setting name of the server address
     */
    protected String getSettingServerAddress() {
        return this.settingServerAddress;
    }

    /**
     * Getter for retrieving the setting name of the server port
     */
    protected String getSettingServerPort() {
        return this.settingServerPort;
    }

    /**
     * Getter for retrieving LexFloatClient ref
     */
    protected LexFloatClient getLexFloatClient() {
        return this.lexFloatClient;
    }

    /**
     * Obtain a floating license
     *
     * @throws ProductException fail while obtaining a floating license from a
     * server
     */
    protected void requestLease() throws ProductException {

        // Server address and port come from the `ProductInfo` singleton, not from this adapter's
        // setting names.
        ProductInfo pi = ProductInfo.getInstance();

        if (pi.isLicenseValid() && pi.isFloating()) {
            Logger.logIfDebug("Already in floating license mode, abort lease attempt", 10);
        }

        // Both address and port must be non-empty; otherwise the else branch throws "Server
        // address or port not specified".
        if (!pi.getFloatServerAddress().isEmpty() && !pi.getFloatServerPort().isEmpty()) {

            Logger.logIfDebug("Attempting to lease a license from: " + pi.getFloatServerAddress() + ":" + pi.getFloatServerPort(), 5);

            Short port;

            try {
                // Parsed as a `short`, so only values up to 32767 are accepted: "8090" works,
                // while "40000" or "abc" throw and become "Invalid port".
                port = Short.parseShort(pi.getFloatServerPort());
            } catch (NumberFormatException ex) {
                throw new ProductException("Invalid port", ex);
            }

            try {

                lexFloatClient.SetFloatServer(pi.getFloatServerAddress(), port);
                lexFloatClient.RequestLicense();

                // A successful lease clears any earlier pool-empty flag.
                ProductInfo.getInstance().setFloatingKeyPoolEmpty(false);

            } catch (LexFloatClientException ex) {

                // Code 5 is treated as success and returns without an error; the pool-empty flag
                // is left as it was.
                if (ex.getCode() == 5) { // already have lease
                    return;
                }

                // Code 4 records that the pool is empty but still throws below, so callers get
                // both the flag and the exception.
                if (ex.getCode() == 4) { // no keys in the pool
                    ProductInfo.getInstance().setFloatingKeyPoolEmpty(true);
                }

                // an error occurred while requesting floating license
                Logger.logIfDebug("Floating license failure: (" + ex.getCode() + ") " + ex.getMessage(), 5);

                String message = "Failed to lease a license";

                // Code 2 replaces the generic message with a connectivity hint; every other code
                // keeps "Failed to lease a license".
                if (ex.getCode() == 2) {
                    message = "Check that server address is accessible and server listening on that port.";
                }

                throw new ProductException(message, ex);

            }

        } else {
            throw new ProductException("Server address or port not specified");
        }
    }

    /**
     * Relinquish a floating license
     */
    protected void dropLease() {

        ProductInfo pi = ProductInfo.getInstance();

        // Drops only when `ProductInfo` reports a valid floating license. A
        // `LexFloatClientException` is logged rather than thrown, so callers, including the
        // shutdown hook, never see it.
        if (pi.isLicenseValid() && pi.isFloating()) {
            Logger.logIfDebug("Dropping currently leased license", 10);
            // dispose of floating lease
            try {
                lexFloatClient.DropLicense();
                Logger.logIfDebug("Ok", 10);
            } catch (LexFloatClientException ex) {
                Logger.logIfDebug("(" + ex.getCode() + ") " + LexFloatClientException.getErrorMessage(ex.getCode()), 10);
            }
        } else {
            Logger.logIfDebug("Not currently floating, nothing to drop", 10);
        }
    }

    /**
     * Fill ProductInfo with the floating license details
     */
    protected void fetchLicenseInfo() {

        ProductInfo pi = ProductInfo.getInstance();

        // Mode is set to `Floating`, and expiry and days are reset to "" and -1 before lookup, so
        // values from a previous call never survive.
        pi.setLicenseMode(ProductInfo.LicenseMode.Floating);
        pi.setLicenseExpiry("");
        pi.setDaysLeft(-1);

        try {
            // try to get license expiration date from field information
            pi.setLicenseExpiry(lexFloatClient.GetCustomLicenseField(InfoField.expiryDate.id() + ""));
            // Days left counts from today to the expiry field date; an expiry 10 days ahead gives
            // 10, yesterday gives -1.
            LocalDate dateExpiry = LocalDate.parse(pi.getLicenseExpiry(), ProductInstance.DATE_FORMATTER);
            pi.setDaysLeft(Math.toIntExact(LocalDate.now().until(dateExpiry, ChronoUnit.DAYS)));
        } catch (LexFloatClientException | NumberFormatException | UnsupportedEncodingException | DateTimeParseException ex) {
            // if failed, the field is missing or unreadable

            Logger.logIfDebug("Can't resolve license server expiration date from license information: " + ex.getMessage(), 10);

            // try to obtain expiration date from the floating server instead

            Logger.logIfDebug("Attempt to resolve from stats", 10);

            // Fallback to the server's stats API; if that request also fails, `FloatingServerInfo`
            // supplies 0 days and "Expired".
            FloatingServerInfo floatingServerInfo = new FloatingServerInfo(pi.getFloatServerAddress(), pi.getFloatServerPort());

            pi.setLicenseExpiry(floatingServerInfo.getLicenseExpiry());
            pi.setDaysLeft(floatingServerInfo.getDaysLeft());
        }

        // Zero counts as expired, so a license expiring today, or one resolved through a failed
        // stats lookup, is marked expired.
        pi.setFullLicenseExpired(pi.getDaysLeft() <= 0);

        try {
            // Licensee and type are read in separate try blocks, so a failure on one field does
            // not prevent reading the other.
            pi.setLicensedTo(lexFloatClient.GetCustomLicenseField(InfoField.licensedTo.id() + ""));
        } catch (LexFloatClientException ex) {
            Logger.logIfDebug("Failed to extract floating license information p1: (" + ex.getCode() + ") " + LexFloatClientException.getErrorMessage(ex.getCode()), 10);
            Logger.printThrowableIfDebug(ex, 10);
        } catch (UnsupportedEncodingException | NullPointerException ex) {
            Logger.logIfDebug("Failed to extract floating license information p1: " + ex.getMessage(), 10);
            Logger.printThrowableIfDebug(ex, 10);
        }

        try {
            pi.setLicenseType(lexFloatClient.GetCustomLicenseField(InfoField.type.id() + ""));
        } catch (LexFloatClientException ex) {
            Logger.logIfDebug("Failed to extract floating license information p2: (" + ex.getCode() + ") " + LexFloatClientException.getErrorMessage(ex.getCode()), 10);
            Logger.printThrowableIfDebug(ex, 10);
        } catch (UnsupportedEncodingException | NullPointerException ex) {
            Logger.logIfDebug("Failed to extract floating license information p2: " + ex.getMessage(), 10);
            Logger.printThrowableIfDebug(ex, 10);
        }

    }

}

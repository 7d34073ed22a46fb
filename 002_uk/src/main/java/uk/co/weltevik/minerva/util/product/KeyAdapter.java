/*
 * Sets up the LexActivator library for the product named in product.json and wraps its licence
 * checks, activations, deactivations and trial calls, storing results in the ProductInfo
 * singleton. The constructor reads the product id and data, picks activation flags, registers this
 * process in a per-product leases folder unless leasing per instance, configures the library and
 * installs a shutdown hook. On exit that hook releases a floating activation directly when there
 * is no registry, and otherwise only when the registry finds no other live user. ExtraInfo queries
 * all licence details in one pass and defaults any field whose query fails.
 */
package uk.co.weltevik.minerva.util.product;

import com.cryptlex.lexactivator.LexActivator;
import com.cryptlex.lexactivator.LexActivatorException;
import com.cryptlex.lexactivator.LicenseCallbackEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;

import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;

/**
 * LexActivator license key adapter
 */
public final class KeyAdapter {

    /**
     * onlineActivate checks licence keys against this prefix to tell a floating key whose pool has
     * run out from other activation failures.
     */
    public static final String FLOATING_KEY_PREFIX = "FLOAT";

    /**
     * Each constant holds the exact string that the "id" field of product.json must equal for that
     * product to be chosen.
     */
    public enum Product {
        Desktop("DESKTOP_PRODUCT_ID"),
        Developer("DEVELOPER_PRODUCT_ID"),
        Enterprise("ENTERPRISE_PRODUCT_ID"),
        Test("TEST_PRODUCT_ID"),
        Embedded("EMBEDDED_PRODUCT_ID");

        private final String id;

        Product(String id) {
            this.id = id;
        }

        public String id() {
            return this.id;
        }
    }

    /**
     * Set once in the constructor from the product.json id; getSettingKey derives its name from
     * this constant.
     */
    private final Product product;
    private final String settingKey;
    /**
     * When true, the process activates under a random fingerprint of its own and is never entered
     * in the shared leases folder.
     */
    private final boolean leasePerInstance;
    /**
     * Null either under per-instance leasing or when the leases folder could not be joined;
     * releaseOnExit then releases the floating key without asking other users.
     */
    private final ActivationUsers activationUsers;

    public KeyAdapter(LicenseCallbackEvent listener) throws ProductException {
        // Resolved against the product directory from Config and made absolute so the error and
        // log messages show the full location.
        Path productPath = Paths.get(Config.getDirectoryValsaFenProduct(), "product.json").toAbsolutePath();
        if (!Files.exists(productPath)) {
            // Startup stops here when product.json is absent, before any registry entry is made or
            // the native library is touched.
            throw new ProductException("File not found: " + productPath, ProductException.Code.Product);
        }

        Logger.logIfDebug("Reading product.json from " + productPath, 10);

        JSONObject productJson;
        try {
            // Bytes are decoded with the platform default charset and trimmed, so a trailing
            // newline or leading whitespace does not affect parsing.
            productJson = new JSONObject(new String(Files.readAllBytes(productPath)).trim());
        } catch (IOException ex) {
            throw new ProductException("Failed to read product.json from " + productPath, ex, ProductException.Code.Product);
        }

        // optString returns an empty string when "id" is missing, and since no Product id is
        // empty, that case ends in the exception below.
        String productId = productJson.optString("id");
        // Picks the first Product whose id equals the file's id exactly; the match is
        // case-sensitive.
        product = Arrays.asList(Product.values()).stream()
                .filter((m) -> Objects.equals(m.id(), productId))
                .findFirst()
                .orElseThrow(() -> {
                    return new ProductException("Invalid product ID in product.json", ProductException.Code.Product);
                });
        // For example Product.Developer gives "com.valsafen.developer.license.key".
        settingKey = "com.valsafen." + product.toString().toLowerCase() + ".license.key";

        String productData = productJson.optString("data");
        Logger.logIfDebug("Product ID: " + productId, 10);
        Logger.logIfDebug("Product Data: " + productData, 10);

        // Per-instance leasing: this process activates under its own device
        // fingerprint and does not register in the shared leases folder.
        // The activation is kept in the process memory.
        leasePerInstance = Config.isLeasePerInstance();

        // Android and per-instance leasing use different activation flags.
        int lexFlags = 1;
        // Android and per-instance leasing both switch the flag value from 1 to 4; every other
        // platform keeps 1.
        if (Environment.OS.Android.equals(Environment.getOS()) || leasePerInstance) {
            lexFlags = 4;
        }

        // Register this installation among the floating key users of this
        // machine (shared leases folder).
        // Per-instance leasing skips the shared folder: the instances must not
        // count towards any installation's guard.
        activationUsers = leasePerInstance ? null : joinActivationUsers(productId);

        try {
            // Product data goes to the library before the product id is set; under per-instance
            // leasing the fingerprint is also set before SetProductId.
            LexActivator.SetProductData(productData);

            if (leasePerInstance) {
                // Activate under this process's own identity instead of the
                // machine identity every installation shares.
                try {
                    // A new fingerprint is made on each start, so every process activates as a
                    // separate device and no two share an activation.
                    LexActivator.SetCustomDeviceFingerprint(instanceFingerprint());
                } catch (LexActivatorException ex) {
                    // Failing to set the fingerprint ends construction, so per-instance leasing
                    // never falls back to the shared machine identity.
                    throw new ProductException("Could not set a device fingerprint of its own for this process (WELTEVIK_LEASE_PER_INSTANCE): " + LexAdapter.getStatusMessage(ex.getCode()), ex, ProductException.Code.Product);
                }
                Logger.logIfDebug("Licence lease per instance: own device fingerprint, activation in memory", 10);
            }

            // Uses the flag value chosen above, 1 or 4.
            LexActivator.SetProductId(productId, lexFlags);
            LexActivator.SetLicenseCallbackListener(listener);
        } catch (LexActivatorException ex) {
            String message = "ValsaFen product data corrupted or invalid, please try to reinstall product";
            // A configuration error is fatal unless the licence is valid and isPhLicense is true;
            // only then is it logged and construction goes on.
            ProductInfo pinfo = ProductInfo.getInstance();
            if (!pinfo.isLicenseValid() || !pinfo.isPhLicense()) {
                throw new ProductException(message, ex, ProductException.Code.Product);
            } else {
                Logger.logIfDebug(message, 10);
                Logger.printThrowableIfDebug(ex, 10);
            }
        } catch (UnsatisfiedLinkError ex) {
            // Library loading failure
            String message = Arrays.asList(
                    "Failed to load a native library from: ",
                    ex.getMessage().replaceFirst("Unable to load library '(.*)'.*", "$1"),
                    "Check the following:",
                    "∙ Library file exists and that it has read and execute permissions",
                    "∙ Java security isn't blocking Java Native Access / Interface;"
            ).stream().collect(Collectors.joining("\n"));

            // Each platform adds its own dependency hint to the joined checklist; other platforms
            // get only the general lines.
            if (Environment.getOS().equals(Environment.OS.Windows)) {
                message += "\n∙ Dependency `Microsoft Visual C++ Redistributable` is installed";
            }

            if (Environment.getOS().equals(Environment.OS.Linux)) {
                message += "\n∙ Dependency `libnss3` is installed";
            }

            Logger.logIfDebug(message, 11);
            Logger.printThrowableIfDebug(ex, 11);
            ProductInfo pinfo = ProductInfo.getInstance();
            // Same rule as for configuration errors: a valid licence with isPhLicense true lets
            // startup continue without the native library.
            if (!pinfo.isLicenseValid() || !pinfo.isPhLicense()) {
                throw new ProductException(message, ex, ProductException.Code.NativeLibs);
            }
        }
        // The hook is added only when the constructor gets this far; if it throws earlier, a
        // marker already joined stays locked until the process ends and is then removed as stale
        // by another process's leave.
        Runtime.getRuntime().addShutdownHook(new Thread(this::releaseOnExit));
    }

    /**
     * Releases a floating licence on exit
     */
    private void releaseOnExit() {
        // Runs in a shutdown hook, so it only releases when a valid licence is currently marked
        // floating and does nothing for other licence modes.
        ProductInfo pinfo = ProductInfo.getInstance();
        if (!pinfo.isLicenseValid() || !pinfo.isKeyFloating()) {
            return;
        }

        // Kept as a Runnable so ActivationUsers.leave can run it while holding the guard lock,
        // after counting the other live users.
        Runnable release = () -> {
            int status = LexAdapter.DeactivateLicense();
            Logger.logIfDebug("Releasing floating key upon exit status: " + status, 10);
        };

        // Without a registry there is no way to count other users, so the key is released at once.
        if (activationUsers == null) {
            release.run();
            return;
        }
        try {
            // leave removes this process's marker, deletes markers whose lock can be taken and
            // runs release only when no locked marker is left; false means at least one other
            // process still holds its marker.
            boolean released = activationUsers.leave(release);
            if (!released) {
                Logger.logIfDebug("Floating key kept on exit: other processes on this machine still use it", 10);
            }
        } catch (IOException ex) {
            // Better released needlessly than kept forever.
            Logger.logIfDebug("Licence user check failed on exit (" + ex.getMessage() + "), releasing floating key", 10);
            release.run();
        }
    }

    /**
     * Registers this installation among the floating key users of this machine.
     *
     * @return the tracker, or {@code null} when the shared leases folder is not
     * usable - the adapter then leaves the release to the plain floating
     * behaviour instead of failing to start
     */
    private static ActivationUsers joinActivationUsers(String productId) {
        // One folder per product id under the user's home, so installations of different products
        // never count towards each other's release.
        Path dir = Paths.get(System.getProperty("user.home"), "weltevik.ai modeller", "leases", productId);
        ActivationUsers users = new ActivationUsers(dir);
        try {
            users.join();
            return users;
        } catch (IOException | RuntimeException ex) {
            Logger.logIfDebug("Licence user registry unavailable at " + dir + ": " + ex.getMessage(), 10);
            return null;
        }
    }

    /**
     * Fingerprint unique to this process, for activation under its own
     * identity. Derived from a random UUID and the current time.
     */
    private static String instanceFingerprint() {
        try {
            // SHA-256 of the text gives 32 bytes, which the loop turns into 64 lowercase hex
            // characters.
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] bytes = sha256.digest(
                    ("valsafen-instance|" + UUID.randomUUID() + "|" + System.nanoTime())
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // %02x pads each byte to two digits, e.g. 10 becomes "0a" and -1 becomes "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            // SHA-256 is mandatory for every Java platform - this cannot happen
            throw new IllegalStateException("SHA-256 unavailable", ex);
        }
    }

    protected Product getProduct() {
        return product;
    }

    protected String getSettingKey() {
        return settingKey;
    }

    /**
     * This is our method to validate the key. Purpose of this is to be run on
     * startup to make sure the key is valid and to throw fatal exception
     * otherwise
     *
     * @throws ProductException
     */
    protected void validate() throws ProductException {
        // Zero means genuine; any other status either passes through the grace-period case below
        // or ends in an exception.
        int status = LexAdapter.IsLicenseGenuine();
        Logger.logIfDebug("License check status: " + status, 10);

        // license is genuine
        if (status == 0) {
            return;
        }

        // Status 20 is the one that marks the full licence expired; every other failing status
        // clears that flag.
        ProductInfo.getInstance().setFullLicenseExpired(status == 20);

        // grace period over: still accepted for offline activations
        if (status == 22) {
            Boolean offline = false;
            try {
                // offlineGenerate stores "offline" as "true" in the activation metadata, so only
                // licences activated offline pass this check; Boolean.valueOf gives false for any
                // other text.
                offline = Boolean.valueOf(LexActivator.GetActivationMetadata("offline"));
            } catch (Exception ex) {
                Logger.logIfDebug("GP_OVER and not offline", 10);
            }
            // If reading the metadata throws, offline stays false and the method falls through to
            // the exception.
            if (offline) {
                return;
            }
        }

        throw new ProductException("No genuine license found", new LexActivatorException(status));
    }

    /**
     * Collect the license information and store in product info
     */
    protected void fetchInfo() {
        ProductInfo pi = ProductInfo.getInstance();
        ExtraInfo info = new ExtraInfo();

        // ExtraInfo has already queried the library by this point, so each setter receives a value
        // or the default of an empty string or 0.
        pi.setLicenseExpiry(info.getExpiry());
        pi.setDaysLeft(info.getDaysLeft());
        pi.setTrialId(info.getTrialId());
        // The mode is floating only when the library reports the licence type "hosted-floating".
        pi.setLicenseMode(info.isFloating() ? ProductInfo.LicenseMode.KeyFloating : ProductInfo.LicenseMode.KeyActivation);
        pi.setLicenseKey(info.getLicenseKey());
        pi.setLicensedTo(info.getLicensedTo());
        pi.setLicenseType(info.getLicenseType());
        // Derived from daysLeft, so a failed expiry query, which leaves daysLeft at 0, also marks
        // the licence expired; e.g. 3 days left gives false and 0 gives true.
        pi.setFullLicenseExpired(pi.getDaysLeft() <= 0);
    }

    /**
     * Generate offline activation request
     *
     * @param path Path to output request file
     * @throws ProductException
     */
    protected void offlineGenerate(String path) throws ProductException {
        try {
            // The key comes from ProductInfo, so it must be stored there before this call.
            LexActivator.SetLicenseKey(ProductInfo.getInstance().getLicenseKey());
            // This metadata is what validate reads later to accept an offline activation after the
            // grace period is over.
            LexActivator.SetActivationMetadata("offline", "true");
            LexActivator.GenerateOfflineActivationRequest(path);
        } catch (LexActivatorException ex) {
            throw new ProductException("Offline activation request generation failed", ex);
        }
    }

    /**
     * Offline activate license with provided activation file
     *
     * @param path Path to input file
     * @throws ProductException
     */
    protected void offlineActivate(String path) throws ProductException {
        int status = LexAdapter.ActivateLicenseOffline(path);
        if (status == 0) {
            // A successful activation clears the empty pool flag that a failed online activation
            // of a floating key may have set.
            ProductInfo.getInstance().setFloatingKeyPoolEmpty(false);
            return;
        }
        ProductInfo.getInstance().setFullLicenseExpired(status == 20);
        throw new ProductException("Offline activation request generation failed", new LexActivatorException(status));
    }

    /**
     * Generate offline deactivation request
     *
     * @param path Path to output file
     * @throws ProductException
     */
    protected void offlineRelease(String path) throws ProductException {
        int status = LexAdapter.GenerateOfflineDeactivationRequest(path);
        if (status == 0) {
            // Success clears the empty pool flag, in the same way as the other activation and
            // deactivation paths.
            ProductInfo.getInstance().setFloatingKeyPoolEmpty(false);
            return;
        }
        throw new ProductException("Offline deactivation request generation failed", new LexActivatorException(status));
    }

    /**
     * Online activate license key
     *
     * @throws ProductException
     */
    protected void onlineActivate() throws ProductException {
        ProductInfo pinfo = ProductInfo.getInstance();
        try {
            LexActivator.SetLicenseKey(pinfo.getLicenseKey());
            int status = LexActivator.ActivateLicense();
            Logger.logIfDebug("Online activation status: " + status, 10);
            if (status != 0) {
                ProductInfo.getInstance().setFullLicenseExpired(status == 20);
                // Only status 58 on a key starting with the floating prefix marks the pool empty;
                // other failures leave the flag as it was.
                if (status == 58 && pinfo.getLicenseKey().startsWith(FLOATING_KEY_PREFIX)) {
                    ProductInfo.getInstance().setFloatingKeyPoolEmpty(true);
                }
                // Thrown inside the try, so the catch below wraps it, like any other exception, as
                // an online activation failure.
                throw new LexActivatorException(status);
            }
            ProductInfo.getInstance().setFloatingKeyPoolEmpty(false);
        } catch (Exception ex) {
            throw new ProductException("Online activation failed", ex);
        }
    }

    /**
     * Online deactivate license key
     *
     * @throws ProductException
     */
    protected void onlineDeactivate() throws ProductException {
        int status = LexAdapter.DeactivateLicense();
        Logger.logIfDebug("Online deactivation status: " + status, 10);
        if (status == 0) {
            ProductInfo.getInstance().setFloatingKeyPoolEmpty(false);
            return;
        }
        throw new ProductException("Online deactivation failed", new LexActivatorException(status));
    }

    /**
     * Check the current trial and activate a timed trial if none is running
     *
     * @throws ProductException
     */
    protected void trialValidate() throws ProductException {
        Logger.logIfDebug("Checking current trial and starting it if necessary", 10);
        int status = LexAdapter.IsTrialGenuine();
        Logger.logIfDebug("Online trial status: " + status, 10);
        if (status == 0) {
            return;
        }
        // Status 25 stops here without trying to start a new trial; any other non-zero status
        // attempts a timed trial activation.
        if (status == 25) {
            throw new ProductException("Trial already expired");
        }

        Logger.logIfDebug("Trying to activate timed trial", 10);
        int activationStatus = LexAdapter.ActivateTrial();
        Logger.logIfDebug("Online trial activation status: " + activationStatus, 10);
        if (activationStatus != 0) {
            throw new ProductException("Trial activation failed: " + LexAdapter.getStatusMessage(activationStatus), new LexActivatorException(activationStatus));
        }
    }

    /**
     * Collect the trial information and store in product info
     */
    protected void trialFetchInfo() {
        ProductInfo pi = ProductInfo.getInstance();
        // Mode and defaults are set first, so a failed expiry query still leaves an empty expiry
        // and 0 days left.
        pi.setLicenseMode(ProductInfo.LicenseMode.TimedTrial);
        pi.setLicenseExpiry("");
        pi.setDaysLeft(0);
        try {
            ZonedDateTime expiry = Instant.ofEpochSecond(LexActivator.GetTrialExpiryDate()).atZone(ZoneId.systemDefault());
            pi.setLicenseExpiry(expiry.format(ProductInstance.DATE_FORMATTER));
            // Whole days from today to the expiry date in the system zone, e.g. an expiry ten days
            // ahead gives 10 and a past expiry gives a negative number.
            pi.setDaysLeft(Math.toIntExact(LocalDate.now().until(expiry, ChronoUnit.DAYS)));
        } catch (Exception ex) {
            Logger.logIfDebug("Failed to fetch trial expiry: " + ex.getMessage(), 10);
        }
        try {
            pi.setTrialId(LexActivator.GetTrialId());
        } catch (Exception ex) {
            Logger.logIfDebug("Failed to fetch trial id: " + ex.getMessage(), 10);
        }
    }

    /**
     * Temporary object to fetch all information at once.
     */
    public static class ExtraInfo {

        /**
         * All fields are final and set once from the locals at the end of the constructor, after
         * every query has run or failed on its own.
         */
        private final String keyType;
        private final String licensedTo;
        private final String licenseType;
        private final String licenseKey;
        private final int maxActivations;
        private final int currentActivations;
        private final String expiry;
        private final int expiryTimestamp;
        private final int daysLeft;
        private final String expiryGracePeriod;
        private final String userName;
        private final String userEmail;
        private final String userCompany;
        private final String trialId;

        /**
         * Each library query is wrapped separately, so one failing query only leaves its own field
         * at the default and never stops the others.
         */
        public ExtraInfo() {
            Logger.logIfDebug("Attempting to extract full license info", 10);

            // default values
            String keyType = "";
            String licensedTo = "";
            String licenseType = "";
            String licenseKey = "";
            int maxActivations = 0;
            int currentActivations = 0;
            String expiry = "";
            int expiryTimestamp = 0;
            int daysLeft = 0;
            String expiryGracePeriod = "";
            String userName = "";
            String userEmail = "";
            String userCompany = "";
            String trialId = "";

            try {
                keyType = LexActivator.GetLicenseType();
            } catch (Exception ex) {
                Logger.logIfDebug("Failed to fetch key type: " + ex.getMessage(), 10);
            }
            try {
                licensedTo = LexActivator.GetLicenseMetadata("licensed_to");
            } catch (Exception ex) {
                Logger.logIfDebug("Failed to fetch licensed to: " + ex.getMessage(), 10);
            }
            try {
                licenseType = LexActivator.GetLicenseMetadata("license_type");
            } catch (Exception ex) {
                Logger.logIfDebug("Failed to fetch license type: " + ex.getMessage(), 10);
            }
            try {
                maxActivations = LexActivator.GetLicenseAllowedActivations();
            } catch (Exception ex) {
                Logger.logIfDebug("Failed to fetch allowed activations: " + ex.getMessage(), 10);
            }
            try {
                currentActivations = LexActivator.GetLicenseTotalActivations();
            } catch (Exception ex) {
                Logger.logIfDebug("Failed to fetch total activations: " + ex.getMessage(), 10);
            }
            try {
                // The expiry text, timestamp and days left come from one query, so if it fails all
                // three keep their defaults together.
                expiryTimestamp = LexActivator.GetLicenseExpiryDate();
                ZonedDateTime expiryZdt = Instant.ofEpochSecond(expiryTimestamp).atZone(ZoneId.systemDefault());
                expiry = expiryZdt.format(DateTimeFormatter.ISO_LOCAL_DATE);
                // The same day count as in trialFetchInfo, taken against the licence expiry
                // instead of the trial expiry.
                daysLeft = Math.toIntExact(LocalDate.now().until(expiryZdt, ChronoUnit.DAYS));
            } catch (Exception ex) {
                Logger.logIfDebug("Failed to fetch license expiry: " + ex.getMessage(), 10);
            }
            try {
                // Formatted as an ISO date such as 2000-01-31 in the system zone; the epoch
                // seconds themselves are not kept.
                expiryGracePeriod = Instant.ofEpochSecond(LexActivator.GetServerSyncGracePeriodExpiryDate())
                        .atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ISO_LOCAL_DATE);
            } catch (Exception ex) {
                Logger.logIfDebug("Failed to fetch grace period expiry: " + ex.getMessage(), 10);
            }
            try {
                userName = LexActivator.GetLicenseUserName();
            } catch (Exception ex) {
                Logger.logIfDebug("Failed to fetch user name: " + ex.getMessage(), 10);
            }
            try {
                userEmail = LexActivator.GetLicenseUserEmail();
            } catch (Exception ex) {
                Logger.logIfDebug("Failed to fetch user email: " + ex.getMessage(), 10);
            }
            try {
                userCompany = LexActivator.GetLicenseUserCompany();
            } catch (Exception ex) {
                Logger.logIfDebug("Failed to fetch user company: " + ex.getMessage(), 10);
            }
            try {
                trialId = LexActivator.GetTrialId();
            } catch (Exception ex) {
                Logger.logIfDebug("Failed to fetch trial id: " + ex.getMessage(), 10);
            }
            try {
                licenseKey = LexActivator.GetLicenseKey();
            } catch (Exception ex) {
                Logger.logIfDebug("Failed to fetch license key: " + ex.getMessage(), 10);
            }

            this.keyType = keyType;
            this.licensedTo = licensedTo;
            this.licenseType = licenseType;
            this.licenseKey = licenseKey;
            this.maxActivations = maxActivations;
            this.currentActivations = currentActivations;
            this.expiry = expiry;
            this.expiryTimestamp = expiryTimestamp;
            this.daysLeft = daysLeft;
            this.expiryGracePeriod = expiryGracePeriod;
            this.userName = userName;
            this.userEmail = userEmail;
            this.userCompany = userCompany;
            this.trialId = trialId;
        }

        public String getKeyType() {
            return keyType;
        }

        public String getLicensedTo() {
            return licensedTo;
        }

        public String getLicenseType() {
            return licenseType;
        }

        public int getMaxActivations() {
            return maxActivations;
        }

        public int getCurrentActivations() {
            return currentActivations;
        }

        public String getExpiry() {
            return expiry;
        }

        public String getExpiryGracePeriod() {
            return expiryGracePeriod;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserEmail() {
            return userEmail;
        }

        public String getUserCompany() {
            return userCompany;
        }

        public boolean isFloating() {
            // Compares against the key type text from the library; an empty default after a failed
            // query counts as not floating.
            return "hosted-floating".equals(keyType);
        }

        public String getTrialId() {
            return trialId;
        }

        public String getLicenseKey() {
            return licenseKey;
        }

        public int getExpiryTimestamp() {
            return expiryTimestamp;
        }

        public int getDaysLeft() {
            return daysLeft;
        }
    }

}

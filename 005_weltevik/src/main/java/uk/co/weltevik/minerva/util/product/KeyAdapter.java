/*
 * Loads the product identity from product.json and configures the Cryptlex LexActivator native
 * library with it. It then runs license and trial checks and online and offline activation and
 * deactivation, copying the results into the shared ProductInfo singleton. LexActivator is
 * configured only in the constructor, so its product data and ID are set before any instance
 * method can run. validate and trialValidate throw ProductException when no usable license or
 * trial exists. fetchInfo and trialFetchInfo read the details back, with ExtraInfo gathering each
 * license field separately. Status codes arrive as ints through LexAdapter, where 0 means success.
 */
package uk.co.weltevik.minerva.util.product;

import com.cryptlex.lexactivator.LexActivator;
import com.cryptlex.lexactivator.LexActivatorException;
import com.cryptlex.lexactivator.LicenseCallbackEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONObject;

import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;

public final class KeyAdapter {
    
    /**
     * Keys that begin with this prefix get special handling in onlineActivate: if such a key hits
     * the activation limit, the floating key pool is marked empty.
     */
    public static final String FLOATING_KEY_PREFIX = "FLOAT";
    
    private final Product product;
    /**
     * Built in the constructor from the matched product's lower-cased enum name, so each product
     * gets its own key.
     */
    private final String settingKey;
    
    /**
     * Maps each product to the id string that product.json must contain exactly; the constructor
     * picks the first constant whose id equals the file's id.
     */
    public static enum Product {
        Desktop("PRODUCT_ID_DESKTOP"),
        Developer("PRODUCT_ID_DEVELOPER"),
        Enterprise("PRODUCT_ID_ENTERPRISE"),
        Test("PRODUCT_ID_TEST"),
        Embedded("PRODUCT_ID_EMBEDDED");
        
        private final String id;
        
        private Product(String id) {
            this.id = id;
        }
        
        public String id() {
            return id;
        }
    }
    
    public KeyAdapter(final LicenseCallbackEvent listener)
            throws ProductException{
            
        // load product data from product.json
        final Path productPath = Paths
                .get(Config.getDirectoryValsaFenProduct(), "product.json")
                .toAbsolutePath();
        // A missing file stops construction before any LexActivator setup and reports the Product
        // error code.
        if(!Files.exists(productPath)) {
            throw new ProductException("File not found: " + productPath,
                    ProductException.Code.Product);
        }
        Logger.logIfDebug("Reading product.json from " + productPath, 10);
        
        final JSONObject productJson;
        try {
            // The whole file is read with the platform default charset and trimmed before parsing.
            // Malformed JSON makes the org.json constructor throw an unchecked exception, which
            // this catch does not handle.
            productJson = new JSONObject(new String(Files.readAllBytes(productPath)).trim());
        }
        catch(IOException ex) {
            throw new ProductException("Failed to read product.json from " + productPath, ex,
                    ProductException.Code.Product);
        }
        
        // optString returns an empty string when id is absent; that matches no Product, so the
        // orElseThrow below fires.
        final String productId = productJson.optString("id");
        this.product = Arrays
                .asList(Product.values())
                .stream()
                .filter(productType -> Objects.equals(productType.id(), productId))
                .findFirst()
                .orElseThrow(() -> new ProductException("Invalid product ID in product.json",
                        ProductException.Code.Product));
        // Example: Product.Developer gives "com.valsafen.developer.license.key".
        this.settingKey = "com.valsafen." + product.toString().toLowerCase() + ".license.key";
        // Passed unchanged to SetProductData; it is an empty string when the data field is absent.
        final String productData = productJson.optString("data");
        
        Logger.logIfDebug("Product ID: " + productId, 10);
        Logger.logIfDebug("Product Data: " + productData, 10);
        
        // init Cryptlex Lex Activator; Android uses a different storage flag
        int lexFlags = 1;
        if(Environment.OS.Android.equals(Environment.getOS())) {
            lexFlags = 4;
        }
        try {
            // The three calls run in this order, so a throw from any of them skips the ones after
            // it, including registration of the callback listener.
            LexActivator.SetProductData(productData);
            LexActivator.SetProductId(productId, lexFlags);
            LexActivator.SetLicenseCallbackListener(listener);
        }
        catch(final LexActivatorException ex) {
            String msg = "ValsaFen product data corrupted or invalid, please try to reinstall product";
            final ProductInfo pinfo = ProductInfo.getInstance();
            
            // A setup failure is fatal unless ProductInfo already reports a valid license that is
            // also a PhLicense. In that case construction continues and the failure is only logged
            // in debug mode.
            if(!pinfo.isLicenseValid() || !pinfo.isPhLicense()) {
                throw new ProductException(msg, ex, ProductException.Code.Product);
            }
            else {
                Logger.logIfDebug(msg, 10);
                Logger.printThrowableIfDebug(ex, 10);
            }
        }
        catch(final UnsatisfiedLinkError ex) {
            // Builds a multi-line hint. The regex keeps only the quoted library path, so a message
            // like Unable to load library 'x.so': reason becomes x.so; a message without that
            // pattern is kept whole.
            String msg = Arrays.asList(
                    "Failed to load a native library from: ",
                    ex.getMessage().replaceFirst("Unable to load library '(.*)'.*", "$1"),
                    "Check the following:",
                    "\u2219 Library file exists and that it has read and execute permissions",
                    "\u2219 Java security isn't blocking Java Native Access / Interface;"
            )
                    .stream()
                    .collect(Collectors.joining("\n"));
            // Platform-specific dependency hints are appended after the shared checklist.
            if(Environment.getOS().equals(Environment.OS.Windows)) {
                msg += "\n\u2219 Dependency `Microsoft Visual C++ Redistributable` is installed";
            }
            if(Environment.getOS().equals(Environment.OS.Linux)) {
                msg += "\n\u2219 Dependency `libnss3` is installed";
            }
            
            final ProductInfo pinfo = ProductInfo.getInstance();
            
            // Same rule as for bad product data, but this error carries the NativeLibs code so
            // callers can tell a library load failure apart.
            if(!pinfo.isLicenseValid() || !pinfo.isPhLicense()) {
                throw new ProductException(msg, ex, ProductException.Code.NativeLibs);
            }
            else {
                Logger.logIfDebug(msg, 10);
                Logger.printThrowableIfDebug(ex, 10);
            }
        }
        
        // Each construction registers its own hook. At JVM exit, a valid floating key is
        // deactivated through the non-throwing wrapper, and the resulting status is only logged.
        Runtime.getRuntime().addShutdownHook(
                new Thread(() -> {
                    final ProductInfo pinfo = ProductInfo.getInstance();
                    if(pinfo.isLicenseValid() && pinfo.isKeyFloating()) {
                        int status = LexAdapter.DeactivateLicense();
                        Logger.logIfDebug("Releasing floating key upon exit status: " + status,
                                10);
                    }
                })
        );
    }
    
    protected Product getProduct() {
        return product;
    }
    
    protected String getSettingKey() {
        return settingKey;
    }
    
    protected void validate()
            throws ProductException {
        
        // The wrapper returns a status code instead of throwing, so every outcome is handled below
        // by number. 0 is genuine, 20 is expired and 22 is grace period over, matching
        // LexAdapter.getStatusMessage.
        int status = LexAdapter.IsLicenseGenuine();
        Logger.logIfDebug("License check status: " + status, 10);
        final boolean gracePeriodOver = status == 22;
        
        if(status == 0) {
            return;
        }
        else {
            // Any non-zero status rewrites the expired flag: true only for 20, false for every
            // other failure.
            ProductInfo.getInstance().setFullLicenseExpired(
                    status == 20
            );
            
            if(gracePeriodOver) {
                // Boolean.valueOf returns true only for the text true, ignoring case, so missing
                // metadata, other text or a failed read keeps this false. offlineGenerate writes
                // this metadata, so a machine activated through the offline flow still passes
                // after the grace period ends.
                Boolean offline = false;
                try {
                    String offlineMeta = LexActivator.GetActivationMetadata("offline");
                    offline = Boolean.valueOf(offlineMeta);
                }
                catch(Exception ex) {
                    Logger.logIfDebug("GP_OVER and not offline", 10);
                }
                if(offline) {
                    return;
                }
            }

            // Reached for every other non-zero status, and for 22 when the activation is not
            // marked offline; the status code travels inside the wrapped LexActivatorException.
            throw new ProductException("No genuine license found",
                new LexActivatorException(status));
        }
    }
    
    protected void fetchInfo() {
        final ProductInfo pi = ProductInfo.getInstance();
        // ExtraInfo reads every field in its constructor, so the values copied below form one
        // snapshot; any field it failed to read arrives as an empty string or 0.
        final ExtraInfo info = new ExtraInfo();
        pi.setLicenseExpiry(info.getExpiry());
        pi.setDaysLeft(info.getDaysLeft());
        pi.setTrialId(info.getTrialId());
        // Floating mode is chosen only when the key type is hosted-floating. Any other type,
        // including an empty one from a failed read, counts as key activation.
        pi.setLicenseMode(
                info.isFloating() ? ProductInfo.LicenseMode.KeyFloating : ProductInfo.LicenseMode.KeyActivation
        );
        pi.setLicenseKey(info.getLicenseKey());
        pi.setLicensedTo(info.getLicensedTo());
        pi.setLicenseType(info.getLicenseType());
        // Expiry is derived from daysLeft, not from a status code. An expiry today or earlier
        // gives 0 or less and marks the license expired. So does an expiry that could not be read,
        // because daysLeft then stays 0.
        pi.setFullLicenseExpired(pi.getDaysLeft() <= 0);
    }
    
    protected void offlineGenerate(final String path)
            throws ProductException {
        
        try {
            // The key is taken from ProductInfo, so it must be set there before this call. The
            // offline metadata written here is what validate reads to allow use after the grace
            // period.
            LexActivator.SetLicenseKey(ProductInfo.getInstance().getLicenseKey());
            LexActivator.SetActivationMetadata("offline", "true");
            LexActivator.GenerateOfflineActivationRequest(path);
        }
        catch(LexActivatorException ex) {
            throw new ProductException("Offline activation request generation failed", ex);
        }
    }
    
    protected void offlineActivate(final String path)
            throws ProductException {
        
        // On success the floating-pool flag is cleared. On failure the expired flag is set true
        // only for status 20, then the status is thrown.
        int status = LexAdapter.ActivateLicenseOffline(path);
        
        if(status == 0) {
            ProductInfo.getInstance().setFloatingKeyPoolEmpty(false);
        }
        else {
            ProductInfo.getInstance().setFullLicenseExpired(
                    status == 20
            );
            throw new ProductException("Offline activation request generation failed",
                new LexActivatorException(status));
        }
    }
    
    protected void offlineRelease(final String path)
            throws ProductException {
        
        // A successfully generated request file clears the floating-pool flag; any non-zero status
        // is thrown with its code.
        final int status = LexAdapter.GenerateOfflineDeactivationRequest(path);

        if(status == 0) {
            ProductInfo.getInstance().setFloatingKeyPoolEmpty(false);
        }
        else {
            throw new ProductException("Offline deactivation request generation failed",
                new LexActivatorException(status));
        }
    }
    
    protected void onlineActivate()
            throws ProductException {
        
        final ProductInfo pinfo = ProductInfo.getInstance();
        try {
            // Status 0 clears the pool flag. A non-zero status first updates the expired flag and
            // is then thrown as a LexActivatorException, which the catch below wraps.
            LexActivator.SetLicenseKey(pinfo.getLicenseKey());
            int status = LexActivator.ActivateLicense();
            Logger.logIfDebug("Online activation status: " + status, 10);
            if(status != 0) {
                ProductInfo.getInstance().setFullLicenseExpired(
                    status == 20
                );
                // 58: activation limit reached
                if(status == 58
                        && pinfo.getLicenseKey().startsWith(FLOATING_KEY_PREFIX)) {
                    ProductInfo.getInstance().setFloatingKeyPoolEmpty(true);
                }
                throw new LexActivatorException(status);
            }
            else {
                ProductInfo.getInstance().setFloatingKeyPoolEmpty(false);
            }
        }
        catch(Exception ex) {
            // Catches every Exception, so the status thrown above and any failure from
            // SetLicenseKey or ActivateLicense all surface as one ProductException with the
            // original as its cause.
            throw new ProductException("Online activation failed", ex);
        }
    }
    
    protected void onlineDeactivate()
            throws ProductException {
        
        // Uses the wrapper, so a LexActivator failure arrives as a non-zero status rather than an
        // exception.
        int status = LexAdapter.DeactivateLicense();
        Logger.logIfDebug("Online deactivation status: " + status, 10);
        if(status == 0) {
            ProductInfo.getInstance().setFloatingKeyPoolEmpty(false);
        }
        else {
            throw new ProductException("Online deactivation failed",
                new LexActivatorException(status));
        }
    }
    
    protected void trialValidate()
            throws ProductException {
        
        Logger.logIfDebug("Checking current trial and starting it if necessary",
                10);

        // Only 25, trial expired, is final. Every other non-zero status, including 26 for an
        // expired local trial, falls through to an attempt to start the trial.
        int status = LexAdapter.IsTrialGenuine();
        Logger.logIfDebug("Online trial status: " + status, 10);
        if(status == 0) {
            return;
        }
        else if(status == 25) {
            throw new ProductException("Trial already expired");    
        }
        else {
            Logger.logIfDebug("Trying to activate timed trial", 10);
            status = LexAdapter.ActivateTrial();
            Logger.logIfDebug("Online trial activation status: " + status,
                    10);
            if(status != 0) {
                // The message adds the readable text from getStatusMessage; for example, a status
                // of 21 appends the suspended-license text.
                throw new ProductException(
                    "Trial activation failed: " + LexAdapter.getStatusMessage(status),
                    new LexActivatorException(status)
                );
            }
        }
    }
    
    protected void trialFetchInfo() {
        final ProductInfo pi = ProductInfo.getInstance();
        // Defaults are stored first, so a failed expiry read leaves an empty expiry and 0 days
        // rather than values from an earlier license.
        pi.setLicenseMode(ProductInfo.LicenseMode.TimedTrial);
        pi.setLicenseExpiry("");
        pi.setDaysLeft(0);
        try {
            final ZonedDateTime expiry = Instant
                    .ofEpochSecond(LexActivator.GetTrialExpiryDate())
                    .atZone(ZoneId.systemDefault());
            pi.setLicenseExpiry(expiry.format(ProductInstance.DATE_FORMATTER));
            // Counts whole days from today to the expiry's local date: an expiry 3 days ahead
            // gives 3, and one from yesterday gives -1. Math.toIntExact throws on overflow, and
            // the catch turns that into a debug log.
            pi.setDaysLeft(Math.toIntExact(LocalDate.now().until(expiry, ChronoUnit.DAYS)));
        }
        catch(Exception ex) {
            Logger.logIfDebug("Failed to fetch trial expiry: " + ex.getMessage(),
                    10);
        }
        try {
            // Read in its own try block, so a missing trial ID does not discard the expiry set
            // above.
            pi.setTrialId(LexActivator.GetTrialId());
        }
        catch(Exception ex) {
            Logger.logIfDebug("Failed to fetch trial id: " + ex.getMessage(),
                    10);
        }
        
    }
    
    /**
     * Immutable snapshot of license details, read once from LexActivator when constructed; there
     * are no setters.
     */
    public static class ExtraInfo {
        private final String keyType;
        private final String licensedTo;
        private final String licenseType;
        private final String licenseKey;
        private final int maxActivations;
        private final int currentActivations;
        private final String expiry;
        /**
         * Expiry in epoch seconds as returned by LexActivator, later converted to a date in the
         * system time zone.
         */
        private final int expiryTimestamp;
        private final int daysLeft;
        private final String expiryGracePeriod;
        private final String userName;
        private final String userEmail;
        private final String userCompany;
        private final String trialId;
        
        /**
         * Each value starts at an empty string or 0 and is read in its own try block. A failed
         * call therefore only logs in debug mode and keeps its default, while the remaining reads
         * still run.
         */
        public ExtraInfo() {
            
            Logger.logIfDebug("Attempting to extract full license info",
                    10);
            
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
            }
            catch(Exception ex){
                Logger.logIfDebug("Failed to fetch key type: " + ex.getMessage(),
                        10);
            }
            try { 
                licensedTo = LexActivator.GetLicenseMetadata("licensed_to");
            }
            catch(Exception ex){
                Logger.logIfDebug("Failed to fetch licensed to: " + ex.getMessage(),
                        10);
            }
            try { 
                licenseType = LexActivator.GetLicenseMetadata("license_type");
            }
            catch(Exception ex){
                Logger.logIfDebug("Failed to fetch license type: " + ex.getMessage(),
                        10);
            }
            try { 
                maxActivations = LexActivator.GetLicenseAllowedActivations();
            }
            catch(Exception ex){
                Logger.logIfDebug("Failed to fetch allowed activations: " + ex.getMessage(),
                        10);
            }
            try { 
                currentActivations = LexActivator.GetLicenseTotalActivations();
            }
            catch(Exception ex){
                Logger.logIfDebug("Failed to fetch total activations: " + ex.getMessage(),
                        10);
            }
            try { 
                // The date string and daysLeft both come from this timestamp, and a failure keeps
                // all three at their defaults. For example, an expiry two days ahead gives
                // daysLeft 2.
                expiryTimestamp = LexActivator.GetLicenseExpiryDate();
                final ZonedDateTime expiryZdt = Instant.ofEpochSecond(expiryTimestamp)
                        .atZone(ZoneId.systemDefault());
                expiry = expiryZdt
                        .format(DateTimeFormatter.ISO_LOCAL_DATE);
                daysLeft = Math.toIntExact(LocalDate.now().until(expiryZdt, ChronoUnit.DAYS));
            }
            catch(Exception ex){
                Logger.logIfDebug("Failed to fetch license expiry: " + ex.getMessage(),
                        10);
            }
            try { 
                // Converted the same way as the license expiry, to an ISO local date in the system
                // zone.
                expiryGracePeriod = Instant.ofEpochSecond(LexActivator.GetServerSyncGracePeriodExpiryDate())
                        .atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ISO_LOCAL_DATE);
            }
            catch(Exception ex){
                Logger.logIfDebug("Failed to fetch grace period expiry: " + ex.getMessage(),
                        10);
            }
            try {
                userName = LexActivator.GetLicenseUserName();
            }
            catch(Exception ex){
                Logger.logIfDebug("Failed to fetch user name: " + ex.getMessage(),
                        10);
            }
            try {
                userEmail = LexActivator.GetLicenseUserEmail();
            }
            catch(Exception ex){
                Logger.logIfDebug("Failed to fetch user email: " + ex.getMessage(),
                        10);
            }
            try {
                userCompany = LexActivator.GetLicenseUserCompany();
            }
            catch(Exception ex){
                Logger.logIfDebug("Failed to fetch user company: " + ex.getMessage(),
                        10);
            }
            try {
                trialId = LexActivator.GetTrialId();
            }
            catch(Exception ex){
                Logger.logIfDebug("Failed to fetch trial id: " + ex.getMessage(),
                        10);
            }
            try {
                licenseKey = LexActivator.GetLicenseKey();
            }
            catch(Exception ex){
                Logger.logIfDebug("Failed to fetch license key: " + ex.getMessage(),
                        10);
            }
                    
            // Locals collect the results so that each final field is assigned exactly once, after
            // all the reads.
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
            // Exact, case-sensitive match; an empty key type from a failed read gives false.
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

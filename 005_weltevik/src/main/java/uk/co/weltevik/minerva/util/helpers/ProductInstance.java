/*
 * Decides at startup which edition is installed and whether it is licensed, and keeps the result
 * in one lazily created shared instance. The constructor reads the guid and aid files next to the
 * product data file to pick a Product, rejects edition and GUI or headless mismatches, recovers
 * any activated key, then runs validate. validate tries in turn a local license file, a floating
 * lease, key activation, a forced reactivation, a timed trial and finally free-trial mode. Most
 * failures are collected as text in messages rather than thrown. LexActivatorInitiate must run
 * before each LexActivator call sequence because it sets the product file, GUID and user lock.
 */
package uk.co.weltevik.minerva.util.helpers;

import com.cryptlex.lexactivator.LexActivator;
import com.cryptlex.lexactivator.LexActivatorException;
import com.cryptlex.lexfloatclient.LexFloatClient;
import com.cryptlex.lexfloatclient.LexFloatClientException;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

/**
 * This class provides a singleton instance to handle license validation.
 *
 */
public final class ProductInstance {

    /**
     * Editions recognised by matching the guid and aid files. Each holds a display version name,
     * the version GUID passed to both licensing libraries, the aid compared against the aid file,
     * and a trial key used to restart a timed trial.
     */
    public enum Product {

        BK("Bayes-Knowledge Edition", //version id
                "D514172C-1B8A-9FE3-1152-3BFAF8051F23", //guid
                "", //aid
                "B03D975B-315151A7-23347C61-6BEB2229-11A2CFA3"), //trial key
        Desktop("Desktop",
                "F5BC4821-93EA-63F1-C3AC-68C1AD31CF77",
                "11879",
                "92FD9FB3-62017934-8687A4E7-3D842B41-D0625F4A"),
        Developer("Developer",
                "3D5BB66B-701F-7436-590B-E501B75C1224",
                "11881",
                "6B16BCDE-027C197B-55B77FA5-C73029FF-69CC8FBF"),
        Enterprise("Enterprise",
                "C08C3F84-F776-ACDF-15D7-0C19A35CE386",
                "11882",
                ""),
        Test("Test",
                "CEEA844B-4CDF-EC8C-0BD1-0E4AF71D1B7D",
                "11883",
                "");

        private final String version;   //version id
        private final String guid;
        /**
         * Compared case-insensitively against the trimmed aid file. BK's value is never checked,
         * because BK is matched by guid alone.
         */
        private final String aid;
        /**
         * Handed to LexActivator.SetTrialKey when a trial is not genuine. validateTimedTrial only
         * ever reads the BK, Desktop and Developer values.
         */
        private final String trialKey;

        private Product(final String version, final String guid, final String aid, final String trialKey) {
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
     * Label shown for the current license. The string is also what validateLicenseSubtype matches
     * the license's type field against, so changing a string changes which licenses map to which
     * value.
     */
    public enum LicenseDisplay {
        FreeTrial("Free Trial"),
        TimedTrial("Timed Trial"),
        BK("Free"),
        Commercial(""),
        Academic("Academic"),
        Enterprise("Enterprise"),
        Floating("Floating"),
        Test("Test");

        private final String string;

        private LicenseDisplay(final String string) {
            this.string = string;
        }

        public String string() {
            return string;
        }
    }

    /**
     * How the current license was obtained. The is* mode helpers and the early exits in
     * validateFloatingLicense, dropFloatingLicense and verifyTrial test this, separately from the
     * display label.
     */
    public enum LicenseMode {
        FreeTrial,
        TimedTrial,
        KeyActivation,
        Floating,
        PhLicense
    }

    /**
     * Ids of custom license fields. Each id is turned into a decimal string before it is passed to
     * GetCustomLicenseField, e.g. licensedTo becomes "300". expiryDate is read only from the
     * floating client.
     */
    public enum InfoField {
        licensedTo(300),
        expiryDate(301),
        type(302),
        extra(303);

        private final int id;

        private InfoField(final int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }
    }

    /**
     * Created by the first successful getInstance call. A constructor that throws leaves this
     * null, so the next call runs the whole startup again.
     */
    private static ProductInstance instance = null;

    /**
     * Fallback key text used when a PhLicense is valid but no key is stored. forceLicenseRecovery
     * treats it like an empty key.
     */
    private static final String STRING_KEY_NOT_STORED = "Key not stored";
    private static final String LEX_TIMEZONE_ID = "America/Denver";
    private static final ZoneId LEX_ZONE_ID = ZoneId.of(LEX_TIMEZONE_ID);
    /**
     * Hours added to the UTC expiry timestamp in extractLexActivatorData before the timestamp is
     * formatted as a date.
     */
    private static final int LEX_TIME_DIFF = 7;

    /**
     * Shared format for every expiry string this class builds. extractLexFloatClientData also
     * expects the server's expiry field in this form: four-digit year, two-digit month and
     * two-digit day, separated by slashes.
     */
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * Background thread that rechecks a timed trial hourly. startTrialWatcher replaces it and
     * killTrialWatcher detaches it.
     */
    private TrialWatcher trialWatcher = null;

    /**
     * Installed product data file. The constructor refuses to continue without it, and
     * LexActivatorInitiate copies it before each activation call sequence.
     */
    private Path productDatPath = new File(Config.getDirectoryValsaFenProduct() + Config.FS + "ValsaFen.dat").getAbsoluteFile().toPath();
    /**
     * This file and the aid file below select the Product through their trimmed contents.
     */
    private Path guidPath = new File(Config.getDirectoryValsaFenProduct() + Config.FS + "guid").getAbsoluteFile().toPath();
    private Path aidPath = new File(Config.getDirectoryValsaFenProduct() + Config.FS + "aid").getAbsoluteFile().toPath();

    /**
     * Central result of validation. Each validate method resets or sets it, and the lease-expiry
     * callback and TrialWatcher may change it later from other threads.
     */
    private boolean licenseValid = false;
    /**
     * Only extractLexFloatClientData sets this, when days left is negative.
     * extractLexActivatorData clears it.
     */
    private boolean infoLicenseExpired = false;
    private Product infoProduct = Product.Desktop;
    private LicenseDisplay infoLicenseDisplay = LicenseDisplay.FreeTrial;
    private LicenseMode infoLicenseMode = LicenseMode.FreeTrial;
    /**
     * Starts as the key stored in properties, is replaced by a key recovered from the activated
     * license, and is cleared on trial paths so that a trial key is never kept as the license key.
     */
    private String infoLicenseKey = "";
    /**
     * Holds -1 while a floating expiry is unresolved. It is 0 by default, in free trial, and after
     * failed reads.
     */
    private int infoDaysLeft = 0;
    private String infoDateStart = "";
    private String infoLicenseExpiry = "";
    private String infoLicensedTo = "";
    /**
     * The float server port stays a string until Short.parseShort in validateFloatingLicense. A
     * non-numeric value, or one above 32767, therefore fails there as an invalid port.
     */
    private String infoFloatServerAddress = "";
    private String infoFloatServerPort = "";
    private String infoExtra = "";

    /**
     * Created anew on each floating attempt. dropFloatingLicense uses whichever client was created
     * last.
     */
    private LexFloatClient lexFloatClient = null;
    /**
     * Endpoint and library error of the last floating attempt that got past the lease request.
     * extractLexFloatClientData falls back to its stats.
     */
    private FloatingServerInfo cachedFloatingServerInfo = null;
    /**
     * Collects user-facing errors from every path. Only extendBK clears it, and the lease-expiry
     * callback appends to it from another thread.
     */
    private final List<String> messages = new ArrayList<>();

    /**
     * Order matters here. The product comes from the guid and aid files, headless and GUI
     * combinations are checked, an activated key is recovered, then validate runs. ValsaFen.dat
     * must exist, or this throws before anything else.
     */
    private ProductInstance() throws MinervaInitializationException {
        //basic data exists check
        String guid = "";
        String aid = "";

        if (!Files.exists(productDatPath)) {
            throw new MinervaInitializationException("File not found: " + productDatPath);
        }

        // Both files must exist to be read. If either is missing, guid and aid stay empty, no
        // edition matches, and the headless check below decides the product.
        if (Files.exists(aidPath) && Files.exists(guidPath)) {
            boolean error = false;
            try {
                // Lines are rejoined and trimmed so that trailing newlines or spaces in the files
                // do not break the equalsIgnoreCase matches below.
                aid = Files.lines(aidPath).collect(Collectors.joining("\n")).trim();
                guid = Files.lines(guidPath).collect(Collectors.joining("\n")).trim();

            } catch (IOException ex) {
                error = true;
            }

            if (!error) {
                Logger.logIfDebug("Found lib files:");
                Logger.logIfDebug("guid: " + guid);
                Logger.logIfDebug("aid: " + aid);
            }
        }

        // The property key is only a fallback. A key recovered from an activated license later in
        // the constructor overrides it.
        infoLicenseKey = MinervaProperties.getProperty("uk.co.weltevik.minerva.LicenseKey", "").trim();

        Product productCandidate = null;

        // BK matches on guid alone. Every other edition needs both guid and aid to match and reads
        // its own float server properties. Desktop and Developer keep the default FreeTrial
        // display label.
        try {
            if (Product.BK.guid().equalsIgnoreCase(guid)) {
                productCandidate = Product.BK;
                infoLicenseDisplay = LicenseDisplay.BK;

            } else if (Product.Desktop.guid().equalsIgnoreCase(guid) && Product.Desktop.aid().equalsIgnoreCase(aid)) {
                productCandidate = Product.Desktop;
                infoFloatServerAddress = MinervaProperties.getProperty("uk.co.weltevik.minerva.float.address.desktop", "");
                infoFloatServerPort = MinervaProperties.getProperty("uk.co.weltevik.minerva.float.port.desktop", "");

            } else if (Product.Developer.guid().equalsIgnoreCase(guid) && Product.Developer.aid().equalsIgnoreCase(aid)) {
                productCandidate = Product.Developer;
                infoFloatServerAddress = MinervaProperties.getProperty("uk.co.weltevik.minerva.float.address.developer", "");
                infoFloatServerPort = MinervaProperties.getProperty("uk.co.weltevik.minerva.float.port.developer", "");

            } else if (Product.Enterprise.guid().equalsIgnoreCase(guid) && Product.Enterprise.aid().equalsIgnoreCase(aid)) {
                productCandidate = Product.Enterprise;
                infoLicenseDisplay = LicenseDisplay.Enterprise;
                infoFloatServerAddress = MinervaProperties.getProperty("uk.co.weltevik.minerva.float.address.enterprise", "");
                infoFloatServerPort = MinervaProperties.getProperty("uk.co.weltevik.minerva.float.port.enterprise", "");

            } else if (Product.Test.guid().equalsIgnoreCase(guid) && Product.Test.aid().equalsIgnoreCase(aid)) {
                productCandidate = Product.Test;
                infoLicenseDisplay = LicenseDisplay.Test;
                infoFloatServerAddress = MinervaProperties.getProperty("uk.co.weltevik.minerva.float.address.test", "");
                infoFloatServerPort = MinervaProperties.getProperty("uk.co.weltevik.minerva.float.port.test", "");
            }
        } catch (NullPointerException ex) {
            //simply treat as incorrect product
        }

        // Trimming here makes whitespace-only property values count as empty in the fallback check
        // below.
        infoFloatServerAddress = infoFloatServerAddress.trim();
        infoFloatServerPort = infoFloatServerPort.trim();

        // If either edition-specific value is missing, both are replaced by the generic pair. An
        // address from one set is therefore never mixed with a port from the other.
        if (Objects.equals("", infoFloatServerAddress) || Objects.equals("", infoFloatServerPort)) {
            infoFloatServerAddress = MinervaProperties.getProperty("uk.co.weltevik.minerva.floatIP", "").trim();
            infoFloatServerPort = MinervaProperties.getProperty("uk.co.weltevik.minerva.floatPort", "").trim();
        }

        // An unmatched product is accepted only in a headless environment, where it becomes
        // Enterprise. When a display is available, an unmatched product is a startup error.
        if (productCandidate != null) {
            infoProduct = productCandidate;

        } else {
            if (GraphicsEnvironment.isHeadless()) {
                //likely Enterprise case on Linux where there is no GE
                infoProduct = Product.Enterprise;
                infoLicenseDisplay = LicenseDisplay.Enterprise;

            } else { //not headless, throw error
                throw new MinervaInitializationException(
                        "The following files are missing, corrupt or wrong"
                        + ": ValsaFen.dat, guid, aid in location: "
                        + Config.getDirectoryValsaFenProduct(),
                        MinervaInitializationException.CODE.PRODUCT_INVALID);
            }
        }

        //now that product and intended version is known, we can check for incompatible combinations
        if (!isTest()) {
            // Test skips all four checks, and only the first matching rule throws. For example,
            // Desktop outside GUI mode fails the first rule. Enterprise with a display but outside
            // GUI mode passes the first two rules and fails the third.
            if (!Environment.isGuiMode() && isDesktop()) {
                throw new MinervaInitializationException(
                        "You are running ValsaFen Desktop but GUI has not been initialized",
                        MinervaInitializationException.CODE.HEAD_MISMATCH);

            } else if (Environment.isGuiMode() && (isEnterprise() || isDeveloper())) {
                throw new MinervaInitializationException(
                        "You are running a headless version of ValsaFen but GUI has been initialized",
                        MinervaInitializationException.CODE.HEAD_MISMATCH);

            } else if (!GraphicsEnvironment.isHeadless() && isEnterprise()) {
                throw new MinervaInitializationException(
                        "ValsaFen Enterprise version can only run in a headless environment",
                        MinervaInitializationException.CODE.HEAD_MISMATCH);

            } else if (GraphicsEnvironment.isHeadless() && !isEnterprise()) {
                throw new MinervaInitializationException(
                        "Only ValsaFen Enterprise version can run in a headless environment",
                        MinervaInitializationException.CODE.HEAD_MISMATCH);
            }
        }

        //try to recover a key from an activated license, first with user lock, then without
        try {
            String keyRecovered = recoverKeyFromLicense(true);

            // Each call initialises LexActivator again with the given lock flag, so this second
            // call looks for a license activated without user lock.
            if (keyRecovered == null) {
                keyRecovered = recoverKeyFromLicense(false);
            }

            // A recovered key wins over the property key. When both lookups return null, the
            // property key stays in place.
            if (keyRecovered != null) {
                infoLicenseKey = keyRecovered;
            }

        } catch (UnsatisfiedLinkError ex) {
            // throwLibError always throws, so a missing native library ends construction here and
            // nothing below runs.
            throwLibError(ex);
        }

        try {
            // A NO_LICENSE failure is swallowed only when GenericHelper detects the License class
            // in the application. In that case the instance is still created, with licenseValid
            // false. Any other failure code ends startup.
            validate();

        } catch (MinervaInitializationException ex) {
            if (!ex.getCode().equals(MinervaInitializationException.CODE.NO_LICENSE)) {
                throw ex;
            }

            boolean licenseCallInitiated = GenericHelper.detectClassInApplication("uk.co.weltevik.minerva.util.helpers.License");
            if (!licenseCallInitiated) {
                throw ex;
            }
        }

        // In GUI mode the EULA step runs after licensing. A failure there ends the JVM with status
        // 1 instead of throwing to the caller.
        if (Environment.isGuiMode()) {
            try {
                CompatibilityMediator.showEula();

            } catch (MinervaInitializationException ex) {
                Logger.err().println(ex.getMessage());
                System.exit(1);
            }
        }
    }

    public boolean isLicenseValid() {
        return licenseValid;
    }

    /**
     * Runs the license sources in a fixed priority and stops at the first one that sets
     * licenseValid. A state that is already valid returns at once, so calling this again never
     * downgrades a working license.
     */
    private void validate() throws MinervaInitializationException {

        if (licenseValid) {
            return;
        }

        // Local license files come first. On success, the display label, licensee, expiry and days
        // left are copied from properties and from ProbabilityCalculator's static fields.
        validatePhLicense();

        if (licenseValid) {
            Logger.logIfDebug("Valid PhLicense found");
            infoLicenseDisplay = LicenseDisplay.Commercial;
            infoLicensedTo = MinervaProperties.getProperty("uk.co.weltevik.minerva.LicensedTo", "ValsaFen User");
            // A key that is null, blank or the literal "None" is replaced by the stored key
            // property, or by the placeholder text when that property is absent.
            if (infoLicenseKey == null || "None".equals(infoLicenseKey) || infoLicenseKey.trim().isEmpty()) {
                infoLicenseKey = MinervaProperties.getProperty("uk.co.weltevik.minerva.LicenseKey", STRING_KEY_NOT_STORED);
            }
            infoLicenseExpiry = ProbabilityCalculator.expiryDate;

            // A non-numeric days string becomes 0 rather than failing validation.
            try {
                infoDaysLeft = Integer.parseInt(ProbabilityCalculator.daysLeftToEnd);

            } catch (NumberFormatException e) {
                infoDaysLeft = 0;
            }
            return;
        }

        // BK only ever gets a timed or free trial and returns here, never trying floating or key
        // activation. The key is cleared so that a trial key is not reported as a license.
        if (isBK()) {
            validateTimedTrial();

            infoLicenseDisplay = LicenseDisplay.BK; //reset to what was defined here (timed trial in validateTimedTrial)

            if (!licenseValid) {
                infoLicenseMode = LicenseMode.FreeTrial; // updates Free Trial label
            }
            infoLicenseKey = "";
            return;
        }

        //activation by floating
        validateFloatingLicense();
        if (licenseValid) {
            return;
        }

        //activation by key
        validateActivationLicense(true);
        // validateActivationLicense was called with true, so a status-4 result triggers one online
        // activation and one recheck before this test.
        if (licenseValid) {
            return;
        }

        //forced license recovery
        String forcedRecoveryPropKey = "uk.co.weltevik.minerva.frec." + infoProduct.name();
        // The per-product flag name is built from the enum name, e.g.
        // "uk.co.weltevik.minerva.frec.Desktop". The flag is set and stored before the recovery it
        // guards is attempted.
        boolean forcedRecoveryPerformed = Boolean.valueOf(MinervaProperties.getProperty(forcedRecoveryPropKey, "false"));
        if (!forcedRecoveryPerformed) {
            Logger.logIfDebug("Check if we can try to recover the license");
            MinervaProperties.setProperty(forcedRecoveryPropKey, "true");
            boolean error = false;
            try {
                MinervaProperties.storeProperties();

            } catch (IOException ex) {
                error = true;
                Logger.printThrowableIfDebug(ex);
            }

            if (!error) { //means it was possible to store the recovery flag
                forceLicenseRecovery();
            }
        }

        forceLicenseRecovery();
        if (licenseValid) {
            return;
        }

        //start/track timed trial
        if (isEnterprise()) {
            // Enterprise has no trial, so failing every license source here is fatal. The
            // constructor rethrows this unless the License class is present.
            throw new MinervaInitializationException(
                    "No valid ValsaFen Enterprise license found",
                    MinervaInitializationException.CODE.NO_LICENSE);
        }

        // Desktop and Developer fall back to a timed trial. For Test, validateTimedTrial returns
        // without changing licenseValid, which is still false at this point.
        validateTimedTrial();
        if (licenseValid) {

            infoLicenseKey = "";
            return;
        }

        // A Developer install whose trial is expired or refused is fatal. Desktop and Test drop to
        // free-trial mode instead.
        if (!licenseValid && isDeveloper()) {
            throw new MinervaInitializationException(
                    "No valid ValsaFen Developer license found, and Timed Trial had expired.",
                    MinervaInitializationException.CODE.NO_LICENSE);
        }
        //set to free trial regardless of edition
        enableFreeTrialMode();
    }

    /**
     * Checks the local trial and, if it is not genuine, installs the edition's trial key and
     * activates a trial. Status 0 makes the trial valid, sets days left and an expiry of today
     * plus that many days, and starts the hourly watcher. It calls no LexActivatorInitiate itself,
     * so it relies on the product file, GUID and lock set by the last earlier call.
     */
    private void validateTimedTrial() {
        Logger.logIfDebug("Checking Timed Trial");
        if (isTest()) {
            Logger.logIfDebug("No timed trial available for Test product");
            return;
        }

        // Cleared first, so an exception from the library leaves the trial invalid.
        licenseValid = false;

        int trialStatus = -1;
        String error = "";
        try {
            trialStatus = LexActivator.IsTrialGenuine();
            if (0 != trialStatus) { //error state
                //get trial key per product
                if (isBK()) {
                    infoLicenseKey = Product.BK.trialKey();
                }

                if (isDesktop()) {
                    infoLicenseKey = Product.Desktop.trialKey();
                }

                if (isDeveloper()) {
                    infoLicenseKey = Product.Developer.trialKey();
                }

                //reset trial
                LexActivator.SetTrialKey(infoLicenseKey);
                trialStatus = LexActivator.ActivateTrial();
            }

            if (0 == trialStatus) { //good key
                licenseValid = true;

                infoLicenseMode = LicenseMode.TimedTrial;
                infoLicenseDisplay = LicenseDisplay.TimedTrial;
                infoDaysLeft = LexActivator.GetTrialDaysLeft(1);
                infoLicenseExpiry = LocalDate.now().plus(infoDaysLeft, ChronoUnit.DAYS).format(DATE_FORMATTER);

                startTrialWatcher();

            } else {
                // Status 19 is reported as expiry. Every other non-zero status is reported as not
                // started, tampered with or revoked.
                if (19 == trialStatus) {
                    error = "Trial has expired!";

                } else {
                    error = "Either trial has not started or has been tampered with or revoked!";
                }
            }

            //clear the trial key for it to not be used as a license key
            infoLicenseKey = "";

        } catch (LexActivatorException ex) {
            // The key is cleared on failure as well, so no path out of this method leaves a trial
            // key behind.
            infoLicenseKey = "";

            Logger.logIfDebug("Timed trial check failure: (" + ex.getCode() + ") "
                    + LexActivatorException.getErrorMessage(ex.getCode()));
            Logger.printThrowableIfDebug(ex);
        }

        // Only the non-zero-status branches set error. A library exception is logged but adds no
        // message.
        if (!error.isEmpty()) {
            messages.add(error);
            licenseValid = false;
        }
    }

    /**
     * Leases a license from the configured float server. A valid floating lease that is already
     * held returns at once. A blank address or port returns with licenseValid false and no
     * message. On success it registers a lease-expiry callback and a shutdown hook, then reads the
     * license fields from the server. The callback calls this method again on another thread.
     */
    public void validateFloatingLicense() throws MinervaInitializationException {
        Logger.logIfDebug("Checking floating license");
        if (isLicenseValid() && isFloating()) {
            Logger.logIfDebug("Already floating abort");
            return;
        }

        licenseValid = false;

        if (infoFloatServerAddress.isEmpty() || infoFloatServerPort.isEmpty()) {
            return;
        }

        String error = "";

        try {
            // A library or product-file failure here is fatal and carries PRODUCT_INVALID. A
            // missing native library is turned into NATIVE_LIBS by throwLibError.
            LexFloatClient.SetProductFile(productDatPath.toString());
            lexFloatClient = new LexFloatClient();
            lexFloatClient.SetVersionGUID(infoProduct.guid());

        } catch (UnsatisfiedLinkError ex) {
            throwLibError(ex);
        } catch (LexFloatClientException e) {
            messages.add("Missing or corrupted ValsaFen.dat or minerva.properties.");
            messages.add("Try to restart ValsaFen or reinstall.");
            throw new MinervaInitializationException(e.getMessage(), e, MinervaInitializationException.CODE.PRODUCT_INVALID);
        }

        LexFloatClientException lexError = null;

        try {
            Logger.logIfDebug("Configuring floating client to use " + infoFloatServerAddress + ":" + infoFloatServerPort);
            // The port must fit a Java short. For example, 8090 works, but 40000 throws
            // NumberFormatException, which is reported below as an invalid port.
            lexFloatClient.SetFloatServer(infoFloatServerAddress, Short.parseShort(infoFloatServerPort));

            // Runs when the lease is lost. It records a reason, starts a thread that tries once to
            // reacquire the lease after five minutes, and warns the user in the meantime.
            lexFloatClient.AddLicenseCallbackListener((status) -> {
                String errors = "";

                // Statuses 7, 8, 14 and 16 have specific texts, and every other status gets the
                // generic one, so errors is never empty after this switch.
                switch (status) {
                    case 7:
                        errors = "Floating license error: the lease expired before it could be renewed.";
                        break;

                    case 8:
                        errors = "Floating license error: the lease expired due to network connection failure.";
                        break;

                    case 14:
                        errors = "Floating license error: the lease expired because Server System time was modified or Server not running.";
                        break;

                    case 16:
                        errors = "Floating license error: the lease expired because Client System time was modified.";
                        break;

                    default:
                        errors = "Floating license error: the lease expired due to some other reason.";
                }

                if (!errors.isEmpty()) {
                    messages.add(errors);
                }

                // The reacquire thread drops the old lease, which also resets the instance to
                // free-trial state, then calls validateFloatingLicense again. If that still fails,
                // the JVM exits with status 1.
                new Thread(() -> {
                    try {
                        Thread.sleep(300 * 1000);//sleep for 5 minutes

                    } catch (InterruptedException e) {
                        //system is already terminating, this is an edge case and we simply want a safe exit
                        System.exit(1);
                    }

                    dropFloatingLicense();

                    licenseValid = false;
                    try {
                        validateFloatingLicense();

                    } catch (MinervaInitializationException e) {
                        licenseValid = false;
                    }

                    if (!licenseValid) { //still not valid, shut down the app
                        System.exit(1);

                    } else if (!Environment.VerboseMode.NONE.getString().equals(Model.suppressMessages)) { //possible to re-request so soft shut down
                        String message1 = "License lease successfully reacquired!";
                        if (Environment.isGuiMode()) {
                            message1 = JOptionMessageHandler.wrapHTMLMessage(message1, 200);
                            JOptionPane.showMessageDialog(CompatibilityMediator.getTopComponent(), message1, "Shut down cancelled", JOptionPane.INFORMATION_MESSAGE);

                        } else {
                            Logger.out().println(message1);
                        }
                    }

                }).start();

                // The warning follows the same suppression rule. In GUI mode the modal dialog
                // blocks this callback thread, not the reacquire thread, which has already been
                // started.
                if (!Environment.VerboseMode.NONE.getString().equals(Model.suppressMessages)) {
                    Logger.err().println(errors);

                    String message = "ValsaFen will shut down in 5 minutes unless floating license lease is renewed. "
                    + "Please save your work.";
                    message = message + "\n";
                    message = message + "ValsaFen will attempt to reacquire a license lease and will cancel the shutdown"
                    + " if that's successful.";
                    if (Environment.isGuiMode()) {
                        message = JOptionMessageHandler.wrapHTMLMessage(message, 200);
                        JOptionPane.showMessageDialog(CompatibilityMediator.getTopComponent(), message, "Shutting Down", JOptionPane.WARNING_MESSAGE);

                    } else {
                        Logger.out().println(message);
                    }
                }
            });

            // A throw here skips the success lines, so licenseValid stays false unless the catch
            // below accepts code 5.
            lexFloatClient.RequestLicense();

            licenseValid = true;
            infoLicenseMode = LicenseMode.Floating;
            killTrialWatcher();

            // Each successful lease adds another shutdown hook. At JVM exit every hook drops the
            // current lease and runs the floating client's global cleanup.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                dropFloatingLicense();
                LexFloatClient.GlobalCleanUp();
            }));

        } catch (LexFloatClientException ex) {
            error = ex.getMessage();
            lexError = ex;

            // Code 5 returns before the server info is cached or any fields are read, so
            // infoLicenseMode keeps whatever value it had before.
            if (ex.getCode() == 5) {
                //license already leased, treat as valid
                licenseValid = true;
                return;
            }

            Logger.logIfDebug("Floating license failure: (" + ex.getCode() + ") " + ex.getMessage());
            Logger.printThrowableIfDebug(ex);
            // Code 2 gets a connectivity hint appended to the library message.
            if (ex.getCode() == 2) {
                error += "\n" + "Check that address is accessible and server listening on that port.";
            }

        } catch (NumberFormatException ex) {
            error = "Invalid port format: " + ex.getMessage();
        }

        // Cached on both success and failure, together with the library error or null, so
        // getCachedFloatingServerInfo reflects the last attempt that reached this point.
        cachedFloatingServerInfo = new FloatingServerInfo(infoFloatServerAddress, infoFloatServerPort);
        cachedFloatingServerInfo.setLexError(lexError);

        // A failure adds the message and prints it unless messages are suppressed. Only success
        // reads expiry, licensee, type and extra from the server.
        if (!error.isEmpty()) {
            licenseValid = false;
            messages.add(error);

            if (!Environment.VerboseMode.NONE.getString().equals(Model.suppressMessages)) {
                Logger.out().println(error);
            }

        } else {
            extractLexFloatClientData(lexFloatClient);
        }
    }

    /**
     * Resets validity, mode, label, licensee, expiry and days left. The key, the float settings,
     * infoExtra and the expired flag are kept.
     */
    private void enableFreeTrialMode() {
        //reset whatever was entered so we don't display anything
        infoLicenseDisplay = LicenseDisplay.FreeTrial;
        infoLicenseMode = LicenseMode.FreeTrial;
        licenseValid = false;

        infoLicensedTo = "";
        infoLicenseExpiry = "";
        infoDaysLeft = 0;
    }

    /**
     * Returns false with no side effects unless a client exists and the mode is Floating.
     * Otherwise it always switches to free-trial state and returns true, even when the drop call
     * fails. The mode change makes a repeat call return false.
     */
    public boolean dropFloatingLicense() {
        Logger.logIfDebug("Dropping currently leased license");

        if (lexFloatClient == null || !isFloating()) {
            Logger.logIfDebug("Not floating, abort");
            return false;
        }

        try {
            lexFloatClient.DropLicense();

        } catch (NumberFormatException ex) {
            Logger.logIfDebug("Floating license drop failed: " + ex.getMessage());
            Logger.printThrowableIfDebug(ex);

        } catch (LexFloatClientException ex) {
            Logger.logIfDebug("Floating license drop failed: (" + ex.getCode() + ") "
                    + LexActivatorException.getErrorMessage(ex.getCode()));
            Logger.printThrowableIfDebug(ex);
        }

        //never fail drop, switch to free trial regardless
        enableFreeTrialMode();

        Logger.logIfDebug("Floating license dropped");
        return true;
    }

    /**
     * Returns the genuine status of a key-activated license under the given user lock, retrying up
     * to three times one second apart while the status is 1 or 5. An exception from init or from
     * the check returns its code instead, so callers always get one integer. If all three tries
     * return 1 or 5, that last status is returned.
     */
    public int checkActivationLicense(boolean userLock) {
        Logger.logIfDebug("Checking activation license");
        // Cleared up front. This method never sets it true, so validating is left to the callers.
        licenseValid = false;

        int status = 1;

        for (int i = 0; i < 3; i++) { //retry for status 1 and 5
            try {
                LexActivatorInitiate(userLock);

            } catch (LexActivatorException ex) {
                Logger.logIfDebug("Failed license pre-check: (" + ex.getCode() + ") "
                        + LexActivatorException.getErrorMessage(ex.getCode()));

                return ex.getCode();
            }

            try {
                status = LexActivator.IsProductGenuine();

            } catch (LexActivatorException ex) {
                Logger.logIfDebug("Failed license check: (" + ex.getCode() + ") "
                        + LexActivatorException.getErrorMessage(ex.getCode()));

                return ex.getCode();
            }

            Logger.logIfDebug("Genuine status: (" + status + ") " + LexActivatorException.getErrorMessage(status));

            if (status == 1
                    || status == 5) {

                Logger.logIfDebug("Retry...");
                try {
                    // An interrupt only cuts the wait short, and the loop still continues.
                    Thread.sleep(1000);

                } catch (InterruptedException ex) {
                }

                continue;
            }

            break;
        }

        return status;
    }

    /**
     * Checks without user lock only. Status 0 makes the license valid, and so does status 4 when
     * the offline-activation property is true. Otherwise, status 4 with allowRetry runs one online
     * activation and one recheck that cannot retry again. Any other status leaves licenseValid
     * false.
     */
    public void validateActivationLicense(boolean allowRetry) {
        int status = checkActivationLicense(false);

        boolean activatedOffline = Boolean.valueOf(MinervaProperties.getProperty("uk.co.weltevik.minerva.ofl", "false"));

        // For example, status 4 with the offline property true skips this block and is treated as
        // valid, while status 4 without that property enters it.
        if (status != 0
                && (!activatedOffline || status != 4)) {

            if (status == 4) {
                if (allowRetry) {
                    activateKeyLicenseOnline();
                    validateActivationLicense(false);
                }
                return;
            }

            licenseValid = false;
            return;
        }

        Logger.logIfDebug("License is valid");

        licenseValid = true;
        infoLicenseMode = LicenseMode.KeyActivation;

        extractLexActivatorData();

        killTrialWatcher();
    }

    /**
     * Writes an offline activation request for the current key to path, with the server-check
     * interval and network grace period set to 0. The file is deleted first. True is returned only
     * if the delete left no file and the library then created a new one, so an old request file is
     * never reported as new.
     */
    public boolean offlineGenerate(String path) {
        Logger.logIfDebug("Generating offline activation request");
        try {
            LexActivatorInitiate(false);
            LexActivator.SetProductKey(infoLicenseKey);
            LexActivator.SetDayIntervalForServerCheck(0);
            LexActivator.SetGracePeriodForNetworkError(0);

            File file = new File(path);
            file.delete();
            boolean cleared = !file.exists();

            LexActivator.GenerateOfflineActivationRequest(file.getCanonicalPath());
            if (!cleared || !file.exists()) {
                return false;
            }

        } catch (IOException ex) {
            String message = "File access failure: " + ex.getMessage();

            messages.add(message);
            Logger.logIfDebug(message);
            Logger.printThrowableIfDebug(ex);

            return false;

        } catch (LexActivatorException ex) {
            String message = "Offline activation request generation failed: (" + ex.getCode() + ") "
                    + LexActivatorException.getErrorMessage(ex.getCode());

            messages.add(ex.getMessage());
            Logger.logIfDebug(message);
            Logger.printThrowableIfDebug(ex);

            return false;
        }

        return true;
    }

    /**
     * Applies an offline activation response file. Status 0 sets key activation, stops the trial
     * watcher and stores the offline flag that validateActivationLicense and forceLicenseRecovery
     * read. A non-zero status is turned into a LexActivatorException so that it goes through the
     * same failure handling below.
     */
    public boolean offlineActivate(String path) {
        Logger.logIfDebug("Attempting offline activation");
        try {
            LexActivatorInitiate(false);
            LexActivator.SetProductKey(infoLicenseKey);
            LexActivator.SetDayIntervalForServerCheck(0);
            LexActivator.SetGracePeriodForNetworkError(0);

            File file = new File(path);
            int status = LexActivator.ActivateProductOffline(file.getCanonicalPath());
            if (status == 0) {
                licenseValid = true;

                infoLicenseMode = LicenseMode.KeyActivation;
                extractLexActivatorData();
                killTrialWatcher();

                MinervaProperties.setProperty("uk.co.weltevik.minerva.ofl", "true");
                MinervaProperties.storeProperties();

            } else {
                throw new LexActivatorException(status);
            }

        } catch (IOException ex) {
            String message = "File access failure: " + ex.getMessage();

            messages.add(message);
            Logger.logIfDebug(message);
            Logger.printThrowableIfDebug(ex);

            return false;

        } catch (LexActivatorException ex) {
            String message = "Offline activation failed: (" + ex.getCode() + ") "
                    + LexActivatorException.getErrorMessage(ex.getCode());

            messages.add(ex.getMessage());
            Logger.logIfDebug(message);
            Logger.printThrowableIfDebug(ex);

            return false;
        }

        return true;
    }

    /**
     * Writes an offline deactivation request for the key to path, then attempts a second request
     * with user lock into a random temp file, ignoring any failure of that second request. Success
     * needs the same new-file check as offlineGenerate. After that it clears the offline flag,
     * resets the free-trial fields directly and starts the trial watcher.
     */
    public boolean offlineRelease(String path) {
        Logger.logIfDebug("Attempting offline release");
        try {
            LexActivatorInitiate(false);
            LexActivator.SetProductKey(infoLicenseKey);

            File file = new File(path);
            file.delete();
            boolean cleared = !file.exists();

            //Here we request to invalidate any existing activation key licenses (offline or online)
            LexActivator.GenerateOfflineDeactivationRequest(file.getCanonicalPath());

            //Here we request to unlock any user locked licenses
            try {
                LexActivatorInitiate(true);
                LexActivator.SetProductKey(infoLicenseKey);

                String temp = FileHandler.generateRandomTempPath(true);
                temp = FileHandler.generateRandomFileName(temp, "tempunlock", "dat", true, true);
                LexActivator.GenerateOfflineDeactivationRequest(temp);

            } catch (FileHandlingException | LexActivatorException ex) {
            }

            if (!cleared || !file.exists()) {
                return false;
            }

            MinervaProperties.setProperty("uk.co.weltevik.minerva.ofl", "false");
            MinervaProperties.storeProperties();

            //reset whatever was entered so the product displays as if never entered
            infoLicenseDisplay = LicenseDisplay.FreeTrial;
            infoLicenseMode = LicenseMode.FreeTrial;
            licenseValid = false;

            infoLicensedTo = "";
            infoLicenseExpiry = "";
            infoDaysLeft = 0;

            startTrialWatcher();

        } catch (IOException ex) {
            String message = "File access failure: " + ex.getMessage();

            messages.add(message);
            Logger.logIfDebug(message);
            Logger.printThrowableIfDebug(ex);

            return false;

        } catch (LexActivatorException ex) {
            String message = "Offline release failed: (" + ex.getCode() + ") "
                    + LexActivatorException.getErrorMessage(ex.getCode());

            messages.add(ex.getMessage());
            Logger.logIfDebug(message);
            Logger.printThrowableIfDebug(ex);

            return false;
        }

        return true;
    }

    /**
     * Looks for license files in the working directory: llf or ull files for Desktop and Test, lla
     * or alf files for Developer, Enterprise and Test. The Desktop check validates the key through
     * ProbabilityCalculator, prompting for an unlock key when an llf file exists. The API check
     * builds the calculator by reflection and needs Ceex.Ika to accept its verifier. Every path
     * that does not end valid resets through enableFreeTrialMode or the catch.
     */
    public void validatePhLicense() throws MinervaInitializationException {
        Logger.logIfDebug("Looking for PhLicense");

        boolean llfFound = FileHandler.pathContainsFilesOfExtensions(".", new String[]{"llf"});

        // Test can take both branches: a failed Desktop check still falls through to the API
        // check.
        boolean checkDesktop = (isDesktop() || isTest()) && (llfFound
                || FileHandler.pathContainsFilesOfExtensions(".", new String[]{"ull"}));

        boolean checkAPI = (isDeveloper() || isEnterprise() || isTest()) && FileHandler.pathContainsFilesOfExtensions(".", new String[]{"lla", "alf"});

        if (checkDesktop) {
            Logger.logIfDebug("Checking Desktop PhLicense");

            // Set before the calculator runs. The catch below undoes it when the check fails.
            licenseValid = true;
            infoLicenseMode = LicenseMode.PhLicense;

            String phkey = infoLicenseKey;
            String path = new File("").getAbsolutePath();

            //a locked license file requires write access and an unlock key
            if (llfFound) {
                // Creating a temp file in the working directory serves as the write-permission
                // check. path only becomes the canonical form when that succeeds.
                try {
                    File.createTempFile("write", "test", new File(""));
                    path = new File("").getCanonicalPath();

                } catch (IOException ex) {
                    throw new MinervaInitializationException(
                            "Locked license file detected, but you don't have write permissions in: `" + path
                            + "`. Make sure you are running as admin and restart as normal user after activation.");
                }

                String question = "Input ValsaFen license unlock key";
                if (Environment.isGuiMode()) {
                    phkey = JOptionPane.showInputDialog(CompatibilityMediator.getTopComponent(),
                            question, "Register ValsaFen License", JOptionPane.QUESTION_MESSAGE);
                } else {
                    Logger.out().println(question);

                    // Closing this Scanner also closes System.in for the rest of the process.
                    Scanner scanner = new Scanner(System.in);
                    phkey = scanner.nextLine().trim();
                    scanner.close();
                }

                // A cancelled dialog returns null, and blank input counts the same. Both are fatal
                // because a locked file requires a key.
                if (phkey == null || phkey.trim().isEmpty()) { //cancelled
                    throw new MinervaInitializationException("Locked license file detected, but key not provided");
                }
            }

            try {
                ProbabilityCalculator probabilityCalculator = new ProbabilityCalculator();
                // Any exception from the calculator means the license is invalid. Without an llf
                // file that falls through quietly; with one it is fatal.
                probabilityCalculator.randomiseProbabilities(phkey, true, false, ".llf");
                probabilityCalculator.getVerifier();

            } catch (Exception ex) {
                licenseValid = false;
                infoLicenseMode = LicenseMode.FreeTrial;

                if (llfFound) { //locked license file, meaning given key must be correct
                    throw new MinervaInitializationException("Locked license file detected, but key provided is invalid", ex);
                }
            }

            // Only a key that passed is stored as infoLicenseKey, so a rejected entry at the
            // prompt never replaces the previous key.
            if (licenseValid) {
                //save key only if passed
                setInfoLicenseKey(phkey);

                killTrialWatcher();
                return;
            }
        }

        if (checkAPI) {
            Logger.logIfDebug("Checking API PhLicense");

            try {
                // The calculator is created and invoked reflectively with an empty key, the API
                // flag and the .lla extension. getMethod only finds the method if its parameters
                // are declared with exactly these boxed Boolean types.
                Class dynClass = Class.forName("uk.co.weltevik.minerva.util.helpers.ProbabilityCalculator");

                String callStr = "randomiseProbabilities";

                Object dyn = dynClass.newInstance();
                Method methodObj = dynClass.getMethod(callStr, String.class, Boolean.class, Boolean.class, String.class);
                methodObj.invoke(dyn, "", new Boolean(false), new Boolean(true), ".lla");
                ProbabilityCalculator probabilityCalculator = (ProbabilityCalculator) dyn;

                Adsb probCalcVerifier = probabilityCalculator.getVerifier();
                Ceex chal1 = new Ceex();
                // A false result is turned into an exception so that it shares the catch that
                // resets state.
                boolean chalOk = chal1.Ika(probCalcVerifier);
                if (!chalOk) {
                    throw new Exception("No API license found");
                }

                licenseValid = true;
                infoLicenseMode = LicenseMode.PhLicense;

                killTrialWatcher();

            } catch (Exception ex) {
                //make as if PH license never found
                Logger.logIfDebug("Valid API PhLicense not found: " + ex.getMessage());
                // Reflection wraps exceptions thrown by the invoked method, so the cause is logged
                // instead when it is a ProbabilityCalculatorException.
                if (ex.getCause() != null
                        && ex.getCause() instanceof ProbabilityCalculatorException) {
                    Logger.printThrowableIfDebug(ex.getCause());

                } else { //default
                    Logger.printThrowableIfDebug(ex);
                }

                //restore pre-validatePhLicense state
                enableFreeTrialMode();
            }

        } else {
            //restore pre-validatePhLicense state
            enableFreeTrialMode();
        }
    }

    /**
     * Product checks compare the selected edition, while the mode checks further down compare how
     * that edition was licensed.
     */
    public boolean isDeveloper() {
        return Product.Developer.equals(infoProduct);
    }

    public boolean isFreeTrial() {
        return LicenseMode.FreeTrial.equals(infoLicenseMode);
    }

    public boolean isDesktop() {
        return Product.Desktop.equals(infoProduct);
    }

    public boolean isBK() {
        return Product.BK.equals(infoProduct);
    }

    public boolean isEnterprise() {
        return Product.Enterprise.equals(infoProduct);
    }

    public boolean isTest() {
        return Product.Test.equals(infoProduct);
    }

    public boolean isKeyActivation() {
        return LicenseMode.KeyActivation.equals(infoLicenseMode);
    }

    public boolean isFloating() {
        return LicenseMode.Floating.equals(infoLicenseMode);
    }

    public boolean isPhLicense() {
        return LicenseMode.PhLicense.equals(infoLicenseMode);
    }

    public boolean isTimedTrial() {
        return LicenseMode.TimedTrial.equals(infoLicenseMode);
    }

    public LicenseMode getInfoLicenseMode() {
        return infoLicenseMode;
    }

    public Product getInfoProduct() {
        return infoProduct;
    }

    /**
     * May hold the placeholder text instead of a real key after a PhLicense validation.
     */
    public String getInfoLicenseKey() {
        return infoLicenseKey;
    }

    public void setInfoLicenseKey(String infoLicenseKey) {
        this.infoLicenseKey = infoLicenseKey;
    }

    public LicenseDisplay getInfoLicenseDisplay() {
        return infoLicenseDisplay;
    }

    public int getInfoDaysLeft() {
        return infoDaysLeft;
    }

    public String getInfoDateStart() {
        return infoDateStart;
    }

    public String getInfoLicenseExpiry() {
        return infoLicenseExpiry;
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and can clear it.
     */
    public List<String> getMessages() {
        return messages;
    }

    public String getInfoLicensedTo() {
        return infoLicensedTo;
    }

    public String getInfoExtra() {
        return infoExtra;
    }

    public boolean isInfoLicExpired() {
        return infoLicenseExpired;
    }

    public String getInfoFloatServerAddress() {
        return infoFloatServerAddress;
    }

    public String getInfoFloatServerPort() {
        return infoFloatServerPort;
    }

    /**
     * These setters only update memory. saveFloatingSettings persists the values, and
     * validateFloatingLicense uses them on its next run.
     */
    public void setInfoFloatServerAddress(String infoFloatServerAddress) {
        this.infoFloatServerAddress = infoFloatServerAddress;
    }

    public void setInfoFloatServerPort(String infoFloatServerPort) {
        this.infoFloatServerPort = infoFloatServerPort;
    }

    /**
     * Maps the license's type field to a display label by exact match against each LicenseDisplay
     * string, e.g. "Academic" gives Academic. A null or unmatched value falls back to Floating for
     * a floating license and to Commercial otherwise. A floating license with a blank value goes
     * straight to Floating.
     */
    private void validateLicenseSubtype(String subtype) {
        if (isFloating() && (subtype == null || subtype.trim().isEmpty())) {
            infoLicenseDisplay = LicenseDisplay.Floating;
            return;
        }

        LicenseDisplay defaultLicDisp = isFloating() ? LicenseDisplay.Floating : LicenseDisplay.Commercial;
        infoLicenseDisplay = Arrays.asList(LicenseDisplay.values()).stream()
                .filter(e -> Objects.equals(e.string(), subtype))
                .findFirst().orElseGet(() -> defaultLicDisp);
    }

    /**
     * Copies days left, expiry, licensee, type label and extra from the activated license, each in
     * its own try so that one missing field does not stop the rest. A failed days read gives 0, a
     * failed expiry gives today's date, and failed text fields give empty strings.
     */
    private void extractLexActivatorData() {
        infoLicenseExpired = false;
        try {
            infoDaysLeft = LexActivator.GetDaysLeftToExpiration();

        } catch (LexActivatorException ex) {
            Logger.logIfDebug("Failed to extract license information p1: (" + ex.getCode() + ") "
                    + LexActivatorException.getErrorMessage(ex.getCode()));
            Logger.printThrowableIfDebug(ex);

            infoDaysLeft = 0;
        }

        try {
            long ts = LexActivator.GetProductKeyExpiryDate(); //timestamp at GMT TZ
            // For example, a timestamp at 20:00 UTC becomes 03:00 the next day after the 7-hour
            // shift, so the formatted date moves forward one day. Times before 17:00 UTC keep
            // their date.
            infoLicenseExpiry = Instant.ofEpochSecond(ts).atZone(ZoneId.of("UTC")).plus(LEX_TIME_DIFF, ChronoUnit.HOURS).format(DATE_FORMATTER);

        } catch (LexActivatorException ex) {
            Logger.logIfDebug("Failed to extract license information p2: (" + ex.getCode() + ") "
                    + LexActivatorException.getErrorMessage(ex.getCode()));
            Logger.printThrowableIfDebug(ex);

            //keep days alone and set to today so that days is not breaking anything
            infoLicenseExpiry = LocalDate.now().format(DATE_FORMATTER);
        }

        try {
            infoLicensedTo = LexActivator.GetCustomLicenseField(InfoField.licensedTo.id() + "");
            // A licensee that was read successfully is also put into properties, where the
            // PhLicense path in validate reads it back. No storeProperties call follows here.
            MinervaProperties.setProperty("uk.co.weltevik.minerva.LicensedTo", infoLicensedTo);

        } catch (LexActivatorException ex) {
            Logger.logIfDebug("Failed to extract license information p3: (" + ex.getCode() + ") "
                    + LexActivatorException.getErrorMessage(ex.getCode()));
            Logger.printThrowableIfDebug(ex);
            infoLicensedTo = "";

        } catch (UnsupportedEncodingException | NullPointerException ex) {
            Logger.logIfDebug("Failed to extract license information p3: " + ex.getMessage());
            Logger.printThrowableIfDebug(ex);
            infoLicensedTo = "";
        }

        String subtype = null;
        try {
            subtype = LexActivator.GetCustomLicenseField(InfoField.type.id() + "");

        } catch (LexActivatorException ex) {
            Logger.logIfDebug("Failed to extract license information p4: (" + ex.getCode() + ") "
                    + LexActivatorException.getErrorMessage(ex.getCode()));
            Logger.printThrowableIfDebug(ex);

        } catch (UnsupportedEncodingException | NullPointerException ex) {
            Logger.logIfDebug("Failed to extract license information p4: " + ex.getMessage());
            Logger.printThrowableIfDebug(ex);
        }
        validateLicenseSubtype(subtype);

        String extra = "";
        try {
            extra = LexActivator.GetCustomLicenseField(InfoField.extra.id() + "");

        } catch (LexActivatorException ex) {
            Logger.logIfDebug("Failed to extract license information p5: (" + ex.getCode() + ") "
                    + LexActivatorException.getErrorMessage(ex.getCode()));
            Logger.printThrowableIfDebug(ex);
            extra = "";

        } catch (UnsupportedEncodingException | NullPointerException ex) {
            Logger.logIfDebug("Failed to extract license information p5: " + ex.getMessage());
            Logger.printThrowableIfDebug(ex);
            extra = "";
        }

        infoExtra = extra;
    }

    /**
     * Reads expiry, licensee, type and extra from the server's custom fields. Days left runs from
     * today to the parsed expiry, so an expiry 10 days ahead gives 10. If the field is missing or
     * not in yyyy/MM/dd form, the cached server stats are used when their status is Active;
     * otherwise days left stays -1.
     */
    private void extractLexFloatClientData(LexFloatClient lexFloatClient) {

        infoLicenseExpiry = "";
        infoDaysLeft = -1;
        try {
            infoLicenseExpiry = lexFloatClient.GetCustomLicenseField(InfoField.expiryDate.id() + "");
            LocalDate dateExpiry = LocalDate.parse(infoLicenseExpiry, DATE_FORMATTER);
            infoDaysLeft = Math.toIntExact(LocalDate.now().until(dateExpiry, ChronoUnit.DAYS));

        } catch (LexFloatClientException | NumberFormatException | UnsupportedEncodingException | DateTimeParseException ex) {
            Logger.logIfDebug("Can't resolve license server expiration date from license information: " + ex.getMessage());

            //fall back to the floating server stats
            Logger.logIfDebug("Attempt to resolve from stats");

            // validateFloatingLicense always sets cachedFloatingServerInfo before it calls this
            // method.
            if (cachedFloatingServerInfo.getStatus().equals(FloatingServerInfo.Status.Active)) {
                infoDaysLeft = cachedFloatingServerInfo.getDaysLeft();
                infoLicenseExpiry = cachedFloatingServerInfo.getLicenseExpiry();
            }
        }

        try {
            infoLicensedTo = lexFloatClient.GetCustomLicenseField(InfoField.licensedTo.id() + "");

        } catch (LexFloatClientException ex) {
            Logger.logIfDebug("Failed to extract floating license information p1: (" + ex.getCode() + ") "
                    + LexFloatClientException.getErrorMessage(ex.getCode()));
            Logger.printThrowableIfDebug(ex);
            infoLicensedTo = "";

        } catch (UnsupportedEncodingException | NullPointerException ex) {
            Logger.logIfDebug("Failed to extract floating license information p1: " + ex.getMessage());
            Logger.printThrowableIfDebug(ex);
            infoLicensedTo = "";
        }

        String subtype = null;
        try {
            subtype = lexFloatClient.GetCustomLicenseField(InfoField.type.id() + "");

        } catch (LexFloatClientException ex) {
            Logger.logIfDebug("Failed to extract floating license information p2: (" + ex.getCode() + ") "
                    + LexFloatClientException.getErrorMessage(ex.getCode()));
            Logger.printThrowableIfDebug(ex);

        } catch (UnsupportedEncodingException | NullPointerException ex) {
            Logger.logIfDebug("Failed to extract floating license information p2: " + ex.getMessage());
            Logger.printThrowableIfDebug(ex);
        }
        validateLicenseSubtype(subtype);

        // Any negative count, including the unresolved -1, flags the license as expired. This
        // method only ever sets the flag, never clears it.
        if (infoDaysLeft < 0) {
            infoLicenseExpired = true;
        }

        String extra = "";
        try {
            extra = lexFloatClient.GetCustomLicenseField(InfoField.extra.id() + "");

        } catch (LexFloatClientException ex) {
            Logger.logIfDebug("Failed to extract floating license information p3: (" + ex.getCode() + ") "
                    + LexFloatClientException.getErrorMessage(ex.getCode()));
            Logger.printThrowableIfDebug(ex);

        } catch (UnsupportedEncodingException | NullPointerException ex) {
            Logger.logIfDebug("Failed to extract floating license information p3: " + ex.getMessage());
            Logger.printThrowableIfDebug(ex);
        }

        infoExtra = extra;
    }

    /**
     * Each call points LexActivator at a fresh temp copy of ValsaFen.dat, so the installed file
     * is never handed to the library directly. If the copy fails, the original path is used. The
     * copy is deleted on JVM exit. The version GUID and user-lock flag are set again on every
     * call, so the last caller's userLock value is the one in force.
     */
    private void LexActivatorInitiate(boolean userLock) throws LexActivatorException {
        Logger.logIfDebug("Init LexActivator");

        File file = null;
        String filePath = "";
        try {
            try {
                String randomFileName = FileHandler.generateRandomFileName(Config.getDirectoryTempValsaFen(), "", "dat", true, true);
                filePath = Config.getDirectoryTempValsaFen() + randomFileName;
                file = new File(filePath);
                file.deleteOnExit();

            } catch (FileHandlingException ex) {
                Logger.logIfDebug("Failed to allocate temp path: " + filePath);

                //revert to a tempfile
                file = File.createTempFile("temp_dat_" + Environment.PID + "", ".dat", new File(Config.getDirectoryTempValsaFen()));
                file.deleteOnExit();
            }

            Files.copy(productDatPath, Paths.get(file.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
            LexActivator.SetProductFile(file.getAbsolutePath());

        } catch (IOException ex) { //fallback
            LexActivator.SetProductFile(productDatPath.toString());
        }

        LexActivator.SetVersionGUID(infoProduct.guid(), Environment.SYSPERM);
        LexActivator.SetUserLock(userLock);
    }

    /**
     * Works only for BK outside an active timed trial. It clears messages, extends the trial with
     * the given key if the trial is not genuine, and checks again; a status still non-zero is
     * thrown and reported. On success it mirrors validateTimedTrial, setting TimedTrial mode, days
     * left, expiry and a new watcher, but leaves the display label as it was.
     */
    public boolean extendBK(String key) {
        if (!isBK() || isTimedTrial()) {
            return false;
        }

        messages.clear();

        try {
            LexActivatorInitiate(false);

            int status = LexActivator.IsTrialGenuine();
            if (0 != status) { //error state
                // The extension's own status is overwritten by the recheck, so only IsTrialGenuine
                // decides success.
                status = LexActivator.ExtendTrial(key);

                //check again whether operation has succeeded
                status = LexActivator.IsTrialGenuine();
            }

            if (0 != status) { //still error state
                Logger.logIfDebug("Error 2 status: " + status);
                throw new LexActivatorException(status);
            }

            //same as in validateTimedTrial
            int daysLeft = LexActivator.GetTrialDaysLeft(1);
            licenseValid = true;
            infoLicenseMode = LicenseMode.TimedTrial;
            infoDaysLeft = daysLeft;
            infoLicenseExpiry = LocalDate.now().plus(infoDaysLeft, ChronoUnit.DAYS).format(DATE_FORMATTER);
            infoLicenseKey = ""; //so that it does not get saved

            startTrialWatcher();

        } catch (LexActivatorException ex) {
            Logger.logIfDebug("Trial extension failed: (" + ex.getCode() + ") "
                    + LexActivatorException.getErrorMessage(ex.getCode()));
            Logger.printThrowableIfDebug(ex);
            messages.add(ex.getMessage());

            return false;
        }

        return true;
    }

    /**
     * Synchronized so that only one thread builds the instance. A constructor failure propagates
     * on every call until one succeeds. The constructor can wait on a dialog or a console prompt
     * while holding this lock.
     */
    public synchronized static ProductInstance getInstance() throws MinervaInitializationException {
        if (instance == null) {
            instance = new ProductInstance();
        }

        return instance;
    }

    /**
     * TrialWatcher calls this hourly, and it does nothing unless a timed trial is active. A trial
     * that is not genuine, zero or fewer days left, or any library exception switches to
     * free-trial mode. On success, days left and expiry are not refreshed.
     */
    private void verifyTrial() {
        if (!isTimedTrial()) {
            return;
        }

        boolean endTrial = false;
        try {
            LexActivatorInitiate(false);

            if (LexActivator.IsTrialGenuine() != 0) {
                endTrial = true;

            } else {
                int daysLeft = LexActivator.GetTrialDaysLeft(1);
                endTrial = (daysLeft <= 0);
            }

        } catch (LexActivatorException ex) {
            Logger.logIfDebug("Failed to verify timed trial: (" + ex.getCode() + ") "
                    + LexActivatorException.getErrorMessage(ex.getCode()));
            Logger.printThrowableIfDebug(ex);

            //clearly something went wrong
            endTrial = true;
        }

        if (endTrial) {
            Logger.logIfDebug("Trial expired");
            enableFreeTrialMode();
        }
    }

    /**
     * Detaches any previous watcher first, so at most one watcher is referenced at a time.
     */
    private void startTrialWatcher() {
        killTrialWatcher();

        trialWatcher = new TrialWatcher();
        trialWatcher.start();
    }

    /**
     * A detached watcher still finishes its current sleep and calls verifyTrial once more before
     * it exits. That call returns at once unless the mode is TimedTrial.
     */
    private void killTrialWatcher() {
        if (trialWatcher == null) {
            return; //instance was already killed so nothing left to do
        }

        if (trialWatcher.isKill()) {
            //already told to stop, just free current instance
            trialWatcher = null;
            return;
        }

        //tell current instance to stop itself
        trialWatcher.setKill(true);

        //free current instance
        trialWatcher = null;

        //instance will finish its current sleep and then terminate
    }

    /**
     * Thread that sleeps an hour, then calls verifyTrial, and repeats. The kill flag is only
     * checked after each full sleep and check.
     */
    private class TrialWatcher extends Thread {

        /**
         * 60 * 60 * 1000 = 3,600,000 milliseconds.
         */
        private static final long HOUR = 60 * 60 * 1000; //60*60*1000 ms
        private boolean kill = false;

        public boolean isKill() {
            return kill;
        }

        public void setKill(boolean kill) {
            this.kill = kill;
        }

        @Override
        public void run() {
            //re-verify the timed trial every hour until killed
            while (!isKill()) {
                try {
                    // An interrupt ends the current sleep early without a check, and the loop goes
                    // on.
                    sleep(HOUR);
                    verifyTrial();

                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Initialises LexActivator with the given lock and returns the trimmed stored product key, or
     * null when none can be read. Code 6 is logged as "No key available"; every library error adds
     * its message to messages. An encoding failure also returns null.
     */
    public String recoverKeyFromLicense(boolean userLock) {
        Logger.logIfDebug("Attempting to recover key");

        String key = null;

        try {
            LexActivatorInitiate(userLock);
            key = LexActivator.GetProductKey();

        } catch (UnsupportedEncodingException ex) {
            String message = "Failed to recover key: " + ex.getMessage();

            messages.add(message);
            Logger.logIfDebug(message);
            Logger.printThrowableIfDebug(ex);

        } catch (LexActivatorException ex) {
            String message;
            if (ex.getCode() == 6) { //could be expired or not available
                message = "No key available";
                messages.add(ex.getMessage());

            } else {
                message = "Failed to recover key: (" + ex.getCode() + ") "
                        + LexActivatorException.getErrorMessage(ex.getCode());
                messages.add(ex.getMessage());
                Logger.printThrowableIfDebug(ex);
            }

            Logger.logIfDebug(message);
            return null;
        }

        Logger.logIfDebug("Key recovered: " + (key != null));

        if (key != null) {
            key = key.trim();
        }
        return key;
    }

    /**
     * Activates infoLicenseKey online. Status 0 sets key activation mode and reads the license
     * fields. Non-zero statuses and exceptions are both recorded in messages as "(code) text" and
     * return false.
     */
    public boolean activateKeyLicenseOnline() {
        try {
            int status = LexActivatorActivate();

            if (status == 0) {
                licenseValid = true;
                infoLicenseMode = LicenseMode.KeyActivation;
                extractLexActivatorData();
                killTrialWatcher();

                return true;
            }

            String message = "(" + status + ") " + LexActivatorException.getErrorMessage(status);
            messages.add(message);

            Logger.logIfDebug("Failed activate: " + message);

        } catch (LexActivatorException ex) {
            String message = "(" + ex.getCode() + ") " + LexActivatorException.getErrorMessage(ex.getCode());
            messages.add(message);

            Logger.logIfDebug("Failed activate: " + message);
            Logger.printThrowableIfDebug(ex);
        }

        return false;
    }

    /**
     * Deactivates the license under the given lock. Success switches to free-trial mode but,
     * unlike offlineRelease, starts no watcher and keeps the key.
     */
    public boolean releaseKeyLicenseOnline(boolean userLock) {
        try {
            int status = LexActivatorDeactivate(userLock);

            if (status == 0) {
                enableFreeTrialMode();
                return true;
            }

            String message = "(" + status + ") " + LexActivatorException.getErrorMessage(status);
            messages.add(message);

            Logger.logIfDebug("Failed to release license: " + message);

        } catch (LexActivatorException ex) {
            String message = "(" + ex.getCode() + ") " + LexActivatorException.getErrorMessage(ex.getCode());
            messages.add(message);

            Logger.logIfDebug("Failed to release license: " + message);
            Logger.printThrowableIfDebug(ex);
        }

        return false;
    }

    /**
     * Always runs without user lock. It asks for a server check every 14 days with a 178-day grace
     * period for network errors, while the offline methods set both to 0.
     */
    private int LexActivatorActivate() throws LexActivatorException {
        Logger.logIfDebug("Attempting to activate license");

        LexActivatorInitiate(false);

        LexActivator.SetProductKey(infoLicenseKey);
        LexActivator.SetDayIntervalForServerCheck(14);
        LexActivator.SetGracePeriodForNetworkError(178);

        final int status = LexActivator.ActivateProduct();

        Logger.logIfDebug("Result: (" + status + ") " + LexActivatorException.getErrorMessage(status));
        return status;
    }

    private int LexActivatorDeactivate(boolean userLock) throws LexActivatorException {
        Logger.logIfDebug("Attempting to release license with user lock = " + userLock);

        LexActivatorInitiate(userLock);
        final int status = LexActivator.DeactivateProduct();

        Logger.logIfDebug("Result: (" + status + ") " + LexActivatorException.getErrorMessage(status));
        return status;
    }

    /**
     * Skipped when the offline flag is set. It prefers a key recovered without lock, then one
     * recovered with lock, over infoLicenseKey, and stops when none of these exists. It then
     * clears a user lock at most once, activates again online and rechecks with one retry allowed.
     */
    public void forceLicenseRecovery() {
        Logger.logIfDebug("Attempting a forced license recheck");

        boolean activatedOffline = Boolean.valueOf(MinervaProperties.getProperty("uk.co.weltevik.minerva.ofl", "false"));
        if (activatedOffline) {
            Logger.logIfDebug("This method will not work without an Internet connection");
            Logger.logIfDebug("To force this any way, unset the property in minerva properties first");
            return;
        }

        String keyRecovered = recoverKeyFromLicense(false); //no lock
        if (keyRecovered == null) {
            keyRecovered = recoverKeyFromLicense(true); //with lock
        }

        // For example, when no key is recovered and infoLicenseKey is null, empty or the
        // placeholder text, the attempt ends here.
        if (keyRecovered == null
                && (infoLicenseKey == null || infoLicenseKey.equals("") || infoLicenseKey.equalsIgnoreCase(STRING_KEY_NOT_STORED))) {

            Logger.logIfDebug("No key available to recover license, aborting");
            return;
        }

        if (keyRecovered != null
                && !infoLicenseKey.equalsIgnoreCase(keyRecovered)) {

            Logger.logIfDebug("Recovered key does not match saved key"
                    + " -> possible multiple products installed");
            Logger.logIfDebug("Using recovered key");

            infoLicenseKey = keyRecovered;
        }

        clearUserLock();

        try {
            // The activation status is ignored; validateActivationLicense decides the outcome.
            LexActivatorActivate();

        } catch (LexActivatorException ex) {
            String message = "Failed to reactivate: (" + ex.getCode() + ") "
                    + LexActivatorException.getErrorMessage(ex.getCode());

            messages.add(ex.getMessage());
            Logger.logIfDebug(message);
            Logger.printThrowableIfDebug(ex);
        }

        validateActivationLicense(true);
    }

    /**
     * Runs only until the funlocked flag is stored. If a user-locked license checks as status 0 or
     * 4, it deactivates that lock and activates again without it. The results of both steps are
     * only logged, and the flag is stored even when they failed.
     */
    private void clearUserLock() {
        Logger.logIfDebug("Clear user locked license if possible");

        boolean forceUnlocked = Boolean.valueOf(MinervaProperties.getProperty("uk.co.weltevik.minerva.funlocked", "false"));
        if (forceUnlocked) {
            Logger.logIfDebug("User lock already cleared once, aborting");
            return;
        }

        Logger.logIfDebug("Check if valid license found with user lock");
        int status = checkActivationLicense(true);

        Logger.logIfDebug("License status with user lock: (" + status + ") " + LexActivatorException.getErrorMessage(status));

        if (status != 0
                && status != 4) {

            Logger.logIfDebug("User lock not detected, aborting");
            return;
        }

        //there should be a license with lock here
        try {
            Logger.logIfDebug("Removing user lock by reactivation");

            int status2 = LexActivatorDeactivate(true);
            Logger.logIfDebug("Deactivate status: (" + status2 + ") " + LexActivatorException.getErrorMessage(status2));

            status2 = LexActivatorActivate();
            Logger.logIfDebug("Activate status: (" + status2 + ") " + LexActivatorException.getErrorMessage(status2));

            MinervaProperties.setProperty("uk.co.weltevik.minerva.funlocked", "true");
            MinervaProperties.storeProperties();

        } catch (IOException ex) {
            Logger.logIfDebug("Failed to update uk.co.weltevik.minerva.funlocked");
            Logger.printThrowableIfDebug(ex);

        } catch (LexActivatorException ex) {
            Logger.logIfDebug("User unlock failed: (" + ex.getCode() + ") "
                    + LexActivatorException.getErrorMessage(ex.getCode()));
            Logger.printThrowableIfDebug(ex);
        }
    }

    /**
     * Always throws NATIVE_LIBS, including the cause when one is given. The first line reads the
     * cache's last entry before the cache is cleared. The lines are then joined with spaces for
     * the exception text and also stored back into the environment cache.
     */
    private void throwLibError(Throwable cause) throws MinervaInitializationException {
        List<String> errorMessageLines = new ArrayList<>();
        errorMessageLines.add("Failed to load a native library in path `" + Environment.getCache().getLastEntry() + "`.");
        errorMessageLines.add("");

        errorMessageLines.add("Check the following:");
        errorMessageLines.add("\u2219 Library file exists and that it has read and execute permissions;");
        if (Environment.getOS().equals(Environment.OS.Windows)) {
            errorMessageLines.add("\u2219 " + "Dependencies `msvcp100.dll` and `msvcr100.dll` also exist;");
        }
        errorMessageLines.add("\u2219 Java security isn't blocking Java Native Access / Interface;");

        Environment.getCache().clear();
        String message = errorMessageLines.stream().collect(Collectors.joining(" "));

        Environment.getCache().addEntries(errorMessageLines);

        if (cause == null) {
            throw new MinervaInitializationException(message, MinervaInitializationException.CODE.NATIVE_LIBS);

        } else {
            throw new MinervaInitializationException(message, cause, MinervaInitializationException.CODE.NATIVE_LIBS);
        }
    }

    /**
     * Stores the address and port under the current product's property names. BK uses the generic
     * floatIP and floatPort names, which the constructor also reads as its fallback.
     */
    public void saveFloatingSettings() throws IOException {
        MinervaProperties.setProperty(getPropertyNameFloatingAddress(), infoFloatServerAddress);
        MinervaProperties.setProperty(getPropertyNameFloatingPort(), infoFloatServerPort);
        MinervaProperties.storeProperties();
    }

    /**
     * These names must match the property names the constructor reads for each product. The port
     * method below follows the same mapping.
     */
    protected String getPropertyNameFloatingAddress() {
        switch (infoProduct) {
            case Desktop:
                return "uk.co.weltevik.minerva.float.address.desktop";

            case Developer:
                return "uk.co.weltevik.minerva.float.address.developer";

            case Enterprise:
                return "uk.co.weltevik.minerva.float.address.enterprise";

            case Test:
                return "uk.co.weltevik.minerva.float.address.test";

            default:
                return "uk.co.weltevik.minerva.floatIP";
        }
    }

    protected String getPropertyNameFloatingPort() {
        switch (infoProduct) {
            case Desktop:
                return "uk.co.weltevik.minerva.float.port.desktop";

            case Developer:
                return "uk.co.weltevik.minerva.float.port.developer";

            case Enterprise:
                return "uk.co.weltevik.minerva.float.port.enterprise";

            case Test:
                return "uk.co.weltevik.minerva.float.port.test";

            default:
                return "uk.co.weltevik.minerva.floatPort";
        }
    }

    public FloatingServerInfo getCachedFloatingServerInfo() {
        return cachedFloatingServerInfo;
    }

    /**
     * True only if all four host and port pairs answer within the 300 timeout passed to
     * NetworkHelper, so one unreachable pair makes it false. All four probes always run, so the
     * worst case is four timeouts in a row.
     */
    public static boolean isLicenseServerAccessible() {
        boolean cryptlex80 = NetworkHelper.isReachable("cryptlex.com", 80, 300);
        boolean cryptlexapi80 = NetworkHelper.isReachable("api.cryptlex.com", 80, 300);
        boolean cryptlex443 = NetworkHelper.isReachable("cryptlex.com", 443, 300);
        boolean cryptlexapi443 = NetworkHelper.isReachable("api.cryptlex.com", 443, 300);

        boolean cryptlexAccessible = cryptlex80 && cryptlexapi80 && cryptlex443 && cryptlexapi443;
        return cryptlexAccessible;
    }

}

/*
 * Runs the command-line license actions against the one ProductInstance that Environment supplies:
 * online key activation and release, leasing and dropping a floating license, and offline request,
 * activation and release. Each action locks that instance, clears its message list and calls the
 * matching ProductInstance operation. Where the operation changes settings, it saves them through
 * saveSettings. It then prints the outcome and ends the process with System.exit, 0 for success
 * and 1 for failure. keyActivate is the one action that can return without exiting, when a license
 * is already active. getSummary builds the JSON printed after a successful activation.
 */
package uk.co.weltevik.minerva.util.product;

import java.util.stream.Collectors;

import org.json.JSONObject;

import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;

public class License {
    /**
     * Fetched once when the class loads; every action synchronizes on it, so actions on different
     * threads run one at a time.
     */
    private static final ProductInstance pi = Environment.getProductInstance();
    
    /**
     * Active means any of the floating, floating-key, activation-key or PhLicense modes. The
     * monitor is reentrant, so calling this inside an action's synchronized block does not block.
     */
    private static boolean isActive() {
        synchronized (pi) {
            return pi.isFloating() || pi.isFloatingKey() || pi.isActivationKey() || pi.isPhLicense();
        }
    }
    
    public static void keyActivate(String licenseKey) {
        synchronized (pi) {
            // A missing key ends the process with status 1 before any state is touched.
            if (licenseKey == null) {
                Logger.out().println("License key not provided");
                System.exit(1);
            }
            // Cleared first so printErrors shows only messages from this attempt.
            pi.getMessages().clear();
            
            if (isActive()) {
                Logger.out().println("ValsaFen already activated");
                return;
            }
            
            pi.setInfoLicenseKey(licenseKey);
            pi.activateKeyLicenseOnline();
            KeyAdapter.ExtraInfo info = new KeyAdapter.ExtraInfo();

            // A failed activation is tolerated only for a floating key whose pool is full, e.g. 5
            // of 5 activations. In that case the note is printed and the method goes on to save
            // the key and exit 0; any other failure prints the messages and exits 1.
            if (!pi.isLicenseValid()) {
                if (info.isFloating() && info.getCurrentActivations() >= info.getMaxActivations()) {
                    String message = "This floating key is fully leased out at the moment ("+info.getCurrentActivations()+" / "+info.getMaxActivations()+")";
                    message += "\nThe key is saved and a license will be leased automatically when you launch ValsaFen the next time, provided a license is available in the pool";
                    Logger.out().println(message);
                } else {
                    printErrors();
                    System.exit(1);
                }
            }
            
            // The result of saving is ignored, so the process exits 0 even when the settings could
            // not be written.
            saveSettings();
            Logger.out().println("License summary:");
            Logger.out().println(getSummary().toString(2));
            System.exit(0);
        }
    }
    
    public static void keyRelease() {
        synchronized (pi) {
            pi.getMessages().clear();

            // Nothing to release is not treated as an error, so the exit status is 0.
            if (!isActive()) {
                Logger.out().println("ValsaFen not yet activated");
                System.exit(0);
            }

            // Read before the release call so the confirmation can show which key was released.
            String key = pi.getInfoLicenseKey();
            pi.releaseKeyLicenseOnline();

            // Success is judged by the license no longer being valid after the online release.
            boolean released = !pi.isLicenseValid();
            if (!released) {
                printErrors();
                System.exit(1);
            }
            Logger.out().println("Key released: "+key);
            saveSettings();
            System.exit(0);
        }
    }
    
    public static void floatingLicenseLease(String serverAddress, String serverPort) {
        synchronized (pi) {
            pi.getMessages().clear();
            // Server address and port must be set before validateFloatingLicense, which takes no
            // arguments.
            pi.setInfoFloatServerAddress(serverAddress);
            pi.setInfoFloatServerPort(serverPort);

            if (pi.validateFloatingLicense()) {
                Logger.out().println("License successfully leased!");
                // The reuse note is printed only if saving worked, yet the exit status is 0 either
                // way.
                if (saveSettings()) Logger.out().println("ValsaFen will automatically try to lease a license from this server next time it is launched.");
                System.exit(0);
            } else {
                Logger.out().println("Failed to lease a license");
                printErrors();
            }
            // Reached only after a failed lease, since the success branch has already exited.
            System.exit(1);
        }
    }

    public static void floatingLicenseRelease() {
        synchronized (pi) {
            pi.getMessages().clear();

            if (pi.isFloating()) {
                pi.dropFloatingLicense();
                Logger.out().println("Floating license released");
                // Blanking the server before saving keeps the stored settings from naming it
                // again.
                pi.setInfoFloatServerAddress("");
                pi.setInfoFloatServerPort("");
                saveSettings();
            } else {
                // Goes to the error stream, though the exit status is still 0.
                Logger.err().println("No floating licenses currently leased");
            }
            System.exit(0);
        }
    }

    public static void offlineActivationRequestSave(String licenseKey, String offlineActivationRequestPath) {
        synchronized (pi) {
            if (licenseKey == null) {
                Logger.out().println("License key not provided");
                System.exit(1);
            }
            pi.getMessages().clear();
            // The key is trimmed here, unlike keyActivate, which passes it on as given.
            pi.setInfoLicenseKey(licenseKey.trim());
            
            if (pi.offlineGenerate(offlineActivationRequestPath)) {
                Logger.out().println("Offline request file generated: "+offlineActivationRequestPath);
                Logger.out().print("Please send it to support@vendor.example to receive the activation file");
                System.exit(0);
            } else {
                Logger.out().println("Failed to generate offline request file:");
                printErrors();
                System.exit(1);
            }
        }
    }
    
    public static void offlineActivate(String offlineActivationConfirmationPath) {
        synchronized (pi) {
            pi.getMessages().clear();
            if (pi.offlineActivate(offlineActivationConfirmationPath)) {
                saveSettings();
                Logger.out().println("License summary:");
                Logger.out().println(getSummary().toString(2));
                System.exit(0);
            } else {
                Logger.out().println("License could not be activated with key `"+pi.getInfoLicenseKey()+"`:");
                printErrors();
                Logger.out().println("Please contact support@vendor.example");
                System.exit(1);
            }
        }
    }
    
    public static void offlineRelease(String offlineReleaseConfirmationPath) {
        synchronized (pi) {
            pi.getMessages().clear();
            if (pi.offlineRelease(offlineReleaseConfirmationPath)) {
                saveSettings();
                Logger.out().println("Offline request file generated!");
                Logger.out().println("Please send it to support@vendor.example to confirm deactivation.");
                Logger.out().println("");
                System.exit(0);
            } else {
                Logger.out().println("Failed to generate offline request file:");
                printErrors();
                System.exit(1);
            }
        }
    }
    
    /**
     * Persists the instance's properties and reports whether that worked. On failure it prints the
     * settings file path and the collected messages, using the floating-server wording for every
     * caller.
     */
    private static boolean saveSettings() {
        if (pi.storeProperties()) {
            Logger.out().println("Settings saved.");
            return true;
        } else {
            Logger.out().println("Failed to save floating server settings. Please check whether location is accessible and writable:");
            Logger.out().println(Config.getFilepathMinervaProperties());
            printErrors();
            return false;
        }
    }

    private static void printErrors() {
        // Joins all collected messages into one newline-separated block; an empty list prints a
        // blank line.
        Logger.out().println(pi.getMessages().stream().collect(Collectors.joining("\n")));
    }
    
    /**
     * The fixed fields are always present, while License Key and Trial ID are added only when
     * non-empty, so a blank key or trial id leaves its entry out.
     */
    public static JSONObject getSummary() {
        JSONObject json = new JSONObject();
        json.put("Product", pi.getInfoProduct().toString());
        json.put("Mode", pi.getInfoLicenseMode());
        json.put("Licensed to", pi.getInfoLicensedTo());
        json.put("Type", pi.getInfoLicenseType());
        json.put("Expires", pi.getInfoLicenseExpiry());
        json.put("Days left", pi.getInfoDaysLeft());
        if (!pi.getInfoLicenseKey().isEmpty()) json.put("License Key", pi.getInfoLicenseKey());
        if (!pi.getInfoTrialId().isEmpty()) json.put("Trial ID", pi.getInfoTrialId());
        return json;
    }

}

/*
 * Runs command-line license operations on the product instance that Environment obtained at
 * start-up. These cover online key activation and release, leasing and releasing a floating
 * license, and offline activation and release through files. Each public method locks the shared
 * instance and clears its message list, so printErrors shows only that operation's messages. It
 * then reports on out() and, in most outcomes, ends the JVM with status 0 on success or 1 on
 * failure. Reading Environment.getProductInstance here runs Environment's initialisation first,
 * including its own license check.
 */
package uk.co.weltevik.minerva.util;

import java.io.IOException;
import java.util.stream.Collectors;

import uk.co.weltevik.minerva.util.helpers.MinervaInitializationException;
import uk.co.weltevik.minerva.util.helpers.ProductInstance;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

public class License {
    
    /**
     * Every method synchronizes on this single instance, so license operations from different
     * threads run one at a time.
     */
    private static final ProductInstance pi = Environment.getProductInstance();
    
    /**
     * Callers already hold the lock on pi; Java monitors are reentrant, so this nested
     * synchronized block does not wait.
     */
    private static boolean isActive() {
        synchronized(pi) {
            return pi.isFloating() || pi.isKeyActivation() || pi.isPhLicense();
        }
    }
    
    public static void keyActivate(String licenseKey) {
        synchronized(pi) {
            pi.getMessages().clear();
            // An already active product returns without exiting the JVM, unlike every other
            // outcome here.
            if (isActive()) {
                Environment.out().println("ValsaFen already activated");
                return;
            }
            // Trimmed before storing, so whitespace around a command-line argument doesn't reach
            // activation.
            pi.setInfoLicenseKey(licenseKey.trim());
            pi.activateKeyLicenseOnline();
            if (!pi.isLicenseValid()) {
                printErrors();
                System.exit(1);
            }
            Environment.out().println("License successfully activated!");
            System.exit(0);
        }
    }
    
    public static void keyRelease() {
        synchronized(pi) {
            pi.getMessages().clear();
            if (!isActive()) {
                Environment.out().println("ValsaFen not yet activated");
                System.exit(1);
            }
            // Read before releasing so the key can still be printed afterwards.
            String key = pi.getInfoLicenseKey();
            // Release is called twice, first with true and then with false; success is judged only
            // by the license no longer being valid.
            pi.releaseKeyLicenseOnline(true);
            pi.releaseKeyLicenseOnline(false);
            boolean released = !pi.isLicenseValid();
            if (!released) {
                printErrors();
                System.exit(1);
            }
            Environment.out().println("Key released: " + key);
            System.exit(0);
        }
    }
    
    public static void floatingLicenseLease(String serverAddress, String serverPort) {
        synchronized(pi) {
            pi.getMessages().clear();
            if (isActive()) {
                Environment.out().println("ValsaFen already activated, release any keys and leases first");
                return;
            }
            pi.getMessages().clear();
            pi.setInfoFloatServerAddress(serverAddress);
            pi.setInfoFloatServerPort(serverPort);
            try {
                // Any MinervaInitializationException is caught without being reported;
                // isLicenseValid below alone decides the outcome.
                pi.validateFloatingLicense();
            } catch (MinervaInitializationException ex) {
                if (ex.getCode().equals(MinervaInitializationException.CODE.PRODUCT_INVALID)) {
                }
            }
            if (pi.isLicenseValid()) {
                Environment.out().println("License successfully leased! ValsaFen will automatically try to lease a license from this server next time it is launched.");
                // A successful lease exits with status 0 whether or not the settings could be
                // saved; only the printed message differs.
                boolean saved = true;
                try {
                    MinervaProperties.setProperty("uk.co.weltevik.minerva.floatIP", serverAddress);
                    MinervaProperties.setProperty("uk.co.weltevik.minerva.floatPort", serverPort);
                    MinervaProperties.storeProperties();
                } catch (IOException ex) {
                    if (Environment.DEBUG)
                        ex.printStackTrace(Environment.err());
                    saved = false;
                }
                if (saved) {
                    Environment.out().println("Settings saved.");
                } else {
                    Environment.out().println("Failed to save floating server settings. Please check whether location is accessible and writable:");
                    Environment.out().println(MinervaProperties.MINERVA_PROPERTIES_FULL_PATH);
                }
                System.exit(0);
            } else {
                Environment.out().println("Failed to lease a license");
            }
            // Reached only when leasing failed, because the success branch has already exited.
            System.exit(1);
        }
    }
    
    public static void floatingLicenseRelease() {
        synchronized(pi) {
            pi.getMessages().clear();
            // With no floating lease held, this prints a message and returns without exiting.
            if (pi.isFloating()) {
                pi.dropFloatingLicense();
                Environment.out().println("Floating license released");
                boolean saved = true;
                try {
                    // Empty strings overwrite the stored server address and port; the keys
                    // themselves stay in the properties.
                    MinervaProperties.setProperty("uk.co.weltevik.minerva.floatIP", "");
                    MinervaProperties.setProperty("uk.co.weltevik.minerva.floatPort", "");
                    MinervaProperties.storeProperties();
                } catch (IOException ex) {
                    if (Environment.DEBUG)
                        ex.printStackTrace(Environment.err());
                    saved = false;
                }
                if (saved) {
                    Environment.out().println("Settings saved.");
                } else {
                    Environment.out().println("Failed to save floating server settings. Please check whether location is accessible and writable:");
                    Environment.out().println(MinervaProperties.MINERVA_PROPERTIES_FULL_PATH);
                }
                System.exit(0);
            } else {
                Environment.out().println("No floating licenses currently leased");
            }
        }
    }
    
    public static void offlineActivationRequestSave(String licenseKey, String offlineActivationRequestPath) {
        synchronized(pi) {
            pi.getMessages().clear();
            pi.setInfoLicenseKey(licenseKey.trim());
            // Only the boolean result picks the exit status; on failure the collected messages are
            // printed first.
            if (pi.offlineGenerate(offlineActivationRequestPath)) {
                Environment.out().println("Offline request file generated: " + offlineActivationRequestPath);
                System.exit(0);
            } else {
                Environment.out().println("Failed to generate offline request file:");
                printErrors();
                System.exit(1);
            }
        }
    }
    
    public static void offlineActivate(String licenseKey, String offlineActivationConfirmationPath) {
        synchronized(pi) {
            pi.getMessages().clear();
            pi.setInfoLicenseKey(licenseKey);
            if (pi.offlineActivate(offlineActivationConfirmationPath)) {
                Environment.out().println("License successfully activated!");
                System.exit(0);
            } else {
                Environment.out().println("License could not be activated:");
                printErrors();
                Environment.out().println("Please contact support@vendor.example");
                System.exit(1);
            }
        }
    }
    
    public static void offlineRelease(String licenseKey, String offlineReleaseConfirmationPath) {
        synchronized(pi) {
            pi.getMessages().clear();
            pi.setInfoLicenseKey(licenseKey);
            if (pi.offlineRelease(offlineReleaseConfirmationPath)) {
                Environment.out().println("Offline request file generated!");
                Environment.out().println("Please send it to support@vendor.example to confirm deactivation.");
                Environment.out().println("");
                System.exit(0);
            } else {
                Environment.out().println("Failed to generate offline request file:");
                printErrors();
                System.exit(1);
            }
        }
    }
    
    /**
     * Joins the messages gathered since the last clear with newlines; an empty list prints an
     * empty line.
     */
    private static void printErrors() {
        Environment.out().println(pi.getMessages().stream().collect(Collectors.joining("\n")));
    }

}

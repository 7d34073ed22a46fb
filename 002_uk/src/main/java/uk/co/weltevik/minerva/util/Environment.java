package uk.co.weltevik.minerva.util;

import com.sun.jna.Platform;

import java.awt.GraphicsEnvironment;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.product.ProductException;
import uk.co.weltevik.minerva.util.product.ProductInstance;

/**
 * Static class initializing and holding information about the execution
 * environment.
 */
public class Environment {

    /**
     * SYSPERM_USER is a user-level permission .
     */
    public static final int SYSPERM_USER = 1;
    /**
     * SYSPERM_SYSTEM is a system-level permission .
     */
    public static final int SYSPERM_SYSTEM = 2;

    /**
     * Verbose modes enum based on Minerva's built-in modes
     */
    public enum VerboseMode {

        /**
         * Convenience constant to turn ON verbose printing of messages.
         */
        ALL("all"),
        /**
         * Convenience constant to turn ON printing only System messages.
         */
        SYSTEM("system"),
        /**
         * Convenience constant to turn OFF verbose printing of messages.
         */
        NONE("none");

        /**
         * String representation of particular mode.
         */
        private final String string;
        /**
         * Sets the string representation.
         * @param string desired string value
         */
        VerboseMode(String string) {
            this.string = string;
        }
        /**
         * String representation getter.
         * @return String of a given enum type
         */
        public String getString() {
            return string;
        }

    }

    /**
     * Gets the platform-specific path separator character as String
     */
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * GUI mode flag.
     */
    private static boolean GUIMODE = false;

    /**
     * System permissions policy.
     */
    public static final int SYSPERM;
    static { // determine permissions
        // Non-Windows platforms always get user-level permission.
        int perm = SYSPERM_USER;
        if (Platform.isWindows()) {
            // If user can write to Program Files directory, treat as system permission.
            String progFiles = System.getenv("ProgramFiles");
            
            // If the ProgramFiles variable is unset, Paths.get receives null and throws, which
            // would fail class initialization.
            boolean progFilesWriteable = Files.isWritable(Paths.get(progFiles));
            
            if (progFilesWriteable) {
                perm = SYSPERM_SYSTEM;
            }
        }
        SYSPERM = perm;
    }

    /**
     * JVM process ID
     */
    public static final int PID;
    static { // determine JVM PID
        int pid_temp = 0;
        try {
            if (!Platform.isAndroid()) {
                // Relies on the runtime name taking the form "pid@host", e.g. "12345@myhost" gives
                // 12345; any other form leaves PID at 0.
                pid_temp = Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
            }
        } catch (NumberFormatException e) {
            // PID stays 0 if this fails
        }
        PID = pid_temp;
    }
    
    /**
     * Returns whether execution environment has no display attached.
     *
     * @return true if there is no display
     */
    public static boolean isHeadless() {
        // Android is reported as not headless without asking AWT.
        if (Platform.isAndroid()) {
            return false;
        }
        return GraphicsEnvironment.isHeadless();
    }
    
    /**
     * Gets the mode of operation - GUI or CLI.
     *
     * @return true if in GUI mode, false if in CLI mode
     */
    public static boolean isGuiMode() {
        return GUIMODE;
    }

    /**
     * ValsaFen product instance.
     */
    private static final ProductInstance product;

    static { // Initialize config and logger, report startup info and load the product instance

        // Constructing these forces their static initializers, so paths and log settings are
        // loaded before anything below reads them.
        new Config();     // make sure config is initialized
        new Logger();     // make sure the logger is initialized
        // Determine whether we are in GUI mode, based on the types of classes that
        // are on the classpath.
        GUIMODE = GenericHelper.detectClassInApplication("uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame");

            Logger.logIfDebug("Permissions detected: (" + SYSPERM + ") " + (SYSPERM == SYSPERM_USER ? "user" : "system"), 1);

            Logger.logIfDebug("PID: " + PID, 1);
            Logger.logIfDebug("Working dir path: " + Config.getDirectoryWorking(), 1);
            Logger.logIfDebug("System temp dir path: " + Config.getDirectoryTempSystem(), 1);
            Logger.logIfDebug("AR temp dir path: " + Config.getDirectoryTempValsaFen(), 1);
            Logger.logIfDebug("AR home dir path: " + Config.getDirectoryHomeValsaFen(), 1);
            Logger.logIfDebug(
                    "CPU cores: " + Concurrency.getAvailableProcessors()
                            + ", default worker threads: " + Concurrency.resolveThreadCount()
                            + " (reserving 2 for OS/UI/GC)", 1);

            // Log level 0 silences Model messages as well as Logger output.
            if (Logger.isSilentMode()) {
                Model.suppressMessages = VerboseMode.NONE.getString();
            }

            // Outside the GUI, messages that are not already fully suppressed are limited to
            // system messages.
            if (!VerboseMode.NONE.getString().equals(Model.suppressMessages)) {

                if (!isGuiMode()) {
                    Model.suppressMessages = VerboseMode.SYSTEM.getString();
                    Logger.logIfDebug("GUI not initiated", 1);
                } else {
                    Logger.logIfDebug("GUI initiated", 1);
                }
                Logger.logIfDebug("Headless mode: " + isHeadless(), 1);

                // print revision
                Logger.log("weltevik.ai modeller Core Revision " + VersionCore.getVersionText(), 1);
            }

            // read license info
            String error = "";
            ProductInstance productInstance = null;
            // check if can write into temp path
            if (!Files.isWritable(Paths.get(Config.getDirectoryTempSystem()))) {
                error = "You don't have write permissions for temp path `" + Config.getDirectoryTempSystem() + "`";
            } else
            try {
                productInstance = ProductInstance.getInstance();
            } catch (ProductException ex) {
                Logger.printThrowableIfDebug(ex, 5);
                error = ex.getMessage();
                // Product and native library failures get a reinstall hint appended to the
                // message.
                if (ProductException.Code.Product.equals((ex.getCode())) || ProductException.Code.NativeLibs.equals((ex.getCode()))) {
                    error = error + " Please reinstall ValsaFen.";
                }
            }

            if (productInstance == null) {
                String message = "ValsaFen initialization failed: " + (isGuiMode() ? "\n" : "") + error;
                if (isGuiMode()) {
                    message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                    JOptionPane.showMessageDialog(Logger.getTopLevelComponent(), message, "Initialization Failed", JOptionPane.ERROR_MESSAGE);
                } else {
                    Logger.out().println(message);
                }
                // Without a product instance the process exits, so product is never null after
                // static initialization.
                System.exit(1);
            }

            product = productInstance;

            Logger.logIfDebug("License summary:", 1);
            Logger.logIfDebug("Product:\t" + product.getInfoProduct(), 1);
            Logger.logIfDebug("License Type:\t" + product.getInfoLicenseType(), 1);
            Logger.logIfDebug("Licensed to:\t" + product.getInfoLicensedTo(), 1);
            Logger.logIfDebug("Mode:\t\t" + product.getInfoLicenseMode(), 1);
            Logger.logIfDebug("Expires:\t" + product.getInfoLicenseExpiry(), 1);
            Logger.logIfDebug("Days left:\t" + product.getInfoDaysLeft(), 1);
    }

    /**
     * Get the ValsaFen product instance loaded during static initialization.
     *
     * @return an initialized ValsaFen product instance
     */
    public static synchronized ProductInstance getProductInstance() {
        return product;
    }

    /**
     * Null method to force the static part of this class to run.
     */
    public static void initialize() {
    }

    /**
     * Returns number of logical CPUs available, as reported by
     * {@link Concurrency#getAvailableProcessors()}.
     *
     * @return logical processor count
     */
    public static int getAvailableProcessors() {
        return Concurrency.getAvailableProcessors();
    }

    /**
     * Returns the default worker thread count for parallel tasks, as
     * reported by {@link Concurrency#getDefaultThreadCount()}.
     *
     * @return default thread count
     */
    public static int getDefaultThreadCount() {
        return Concurrency.getDefaultThreadCount();
    }

    // Operating Systems we know and love
    public enum OS {
        Windows, Mac, Linux, Android, Other;
    }

    /**
     * Returns the OS running on this system: one of the enums in
     * Environment.OS.
     *
     * @return OS enum value
     */
    public static OS getOS() {
        switch (Platform.getOSType()) {
            case Platform.MAC:
                return OS.Mac;
            case Platform.LINUX:
                return OS.Linux;
            case Platform.WINDOWS:
                return OS.Windows;
            case Platform.ANDROID:
                return OS.Android;
            case Platform.FREEBSD:
            case Platform.OPENBSD:
            case Platform.WINDOWSCE:
            default:
                return OS.Other;
        }
    }
    
}

/*
 * Computes process-wide settings once, when the class is first initialised: the permission level,
 * process id, working, home and temp paths, date formatters, debug and GUI flags, a shared random
 * generator, a message cache and the licensed product instance. Static initialisers and field
 * initialisers run in textual order, so the formatters and the out/err streams exist before the
 * second block logs through logIfDebug. If no product instance can be obtained, initialisation
 * ends the JVM with status 1, so first use of this class can exit the process. Other code reads
 * the results through static fields and getters, and can redirect all output through setOut and
 * setErr.
 */
package uk.co.weltevik.minerva.util;

import com.sun.jna.Platform;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.product.ProductException;
import uk.co.weltevik.minerva.util.product.ProductInstance;

public class Environment {

    /// ========================================================================
    /// ======================= Permissions detection ==========================
    /// ========================================================================
    public static final int SYSPERM_USER = 1;
    public static final int SYSPERM_SYSTEM = 2;

    /// ========================================================================
    /// ============================= Debug mode ===============================
    /// ========================================================================
    public static final boolean DEBUG;
    
    /**
     * getString values are compared with Model.suppressMessages in the static initialiser, where
     * only NONE and SYSTEM are used.
     */
    public static enum VerboseMode {
        ALL("all"),
        SYSTEM("system"),
        NONE("none");

        private final String string;

        private VerboseMode(String string) {
            this.string = string;
        }

        public String getString() {
            return string;
        }
    }

    /// ========================================================================
    /// ============================= Directories ==============================
    /// ========================================================================
    
    /// System's temp directory path
    public static final String TEMPORARY_DIRECTORY = System.getProperty("java.io.tmpdir");
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    public static final String WELTEVIK_LICENSE_DIRECTORY = "Minerva";
    public static final String WORKING_DIRECTORY;
    public static String TEMPORARY_DIRECTORY_AR;
    public static final String VALSAFEN_HOME_DIRECTORY;
    
    /// ========================================================================
    /// ================================ Time  =================================
    /// ========================================================================
    public static final ZoneId TIMEZONE;
    public static final DateTimeFormatter DATE_TIME_FORMAT;
    public static final DateTimeFormatter DATE_FORMAT;
    public static final DateTimeFormatter DATE_TIME_DETAILED;

    static {
        TIMEZONE = ZoneId.systemDefault();
        DATE_TIME_FORMAT = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);
        DATE_FORMAT = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
        // Fixed pattern, so debug timestamps look the same in every locale, unlike the two
        // localized formatters above.
        DATE_TIME_DETAILED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    }

    /// ========================================================================
    /// ============================= Output streams ===========================
    /// ========================================================================
    private static PrintStream out = System.out;
    /**
     * Both streams start as the standard ones; every print in this class goes through out() and
     * err(), so a redirect also captures later log lines.
     */
    private static PrintStream err = System.err;
    
    /// ========================================================================
    /// ========================= ValsaFen GUI mode ===========================
    /// ========================================================================
    private static boolean GUIMODE = false;
    
    /// ========================================================================
    /// =================== Random numbers generator ===========================
    /// ========================================================================
    public static final Random RANDOM = new Random(Instant.now().getEpochSecond() + (long)(Math.random() * 100000d));

    /// ========================================================================
    /// ==================== License and product information ===================
    /// ========================================================================
    
    /// Process ID
    public static final int PID;
    
    /// Permissions detected at class initialisation
    public static final int SYSPERM;
    
    /// cache for activation messages
    private static final Cache CACHE = new Cache();

    /// Product instance
    private static final ProductInstance product;
    
    static {
        // Starts at user level; system level is chosen only on Windows, and only when the
        // directory named by the ProgramFiles environment variable is writable.
        int flag = SYSPERM_USER;
        if (Platform.isWindows()) {
            String progFiles = System.getenv("ProgramFiles");
            boolean progFilesWriteable = Files.isWritable(Paths.get(progFiles));
            if (progFilesWriteable) {
                flag = SYSPERM_SYSTEM;
            }
        }
        // DEBUG is not assigned until later in this block, so it still reads as false here and
        // this call prints nothing; the same line is logged again once DEBUG is set.
        logIfDebug("Permissions detected: (" + flag + ") " + (flag == SYSPERM_USER ? "user" : "system"));
        SYSPERM = flag;
        
        int pid_temp = 0;
        try {
            // The runtime MXBean name is split at "@" and its first part parsed; if that part
            // isn't an integer, PID stays 0.
            pid_temp = Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        } catch (NumberFormatException e) {}
        PID = pid_temp;
        
        /// working directory
        WORKING_DIRECTORY = (new File("").getAbsolutePath() + FILE_SEPARATOR).replace(FILE_SEPARATOR + FILE_SEPARATOR, FILE_SEPARATOR);
        /// home directory
        VALSAFEN_HOME_DIRECTORY = (System.getProperty("user.home") + FILE_SEPARATOR + "ValsaFen" + FILE_SEPARATOR).replace(FILE_SEPARATOR + FILE_SEPARATOR, FILE_SEPARATOR);
        /// temp directory for ValsaFen files
        String temp_candidate1 = (TEMPORARY_DIRECTORY + FILE_SEPARATOR + "ValsaFen" + FILE_SEPARATOR).replace(FILE_SEPARATOR + FILE_SEPARATOR, FILE_SEPARATOR);
        String temp_candidate2 = VALSAFEN_HOME_DIRECTORY;
        // mkdirs returns true only when it creates the directory, so an existing one falls through
        // to the writability check. The doubled-separator collapse above turns, for example, a
        // root "/" plus "/" into "/" instead of "//". If neither candidate works,
        // TEMPORARY_DIRECTORY_AR is the empty string.
        if (new File(temp_candidate1).mkdirs() || Files.isWritable(Paths.get(temp_candidate1))) {
            TEMPORARY_DIRECTORY_AR = temp_candidate1;
        } else if (new File(temp_candidate2).mkdirs() || Files.isWritable(Paths.get(temp_candidate2))) {
            TEMPORARY_DIRECTORY_AR = temp_candidate2;
        } else {
            TEMPORARY_DIRECTORY_AR = "";
        }
        
        // GUI mode depends only on whether GenericHelper.detectClassInApplication finds the main
        // frame class; isHeadless reports the display separately.
        GUIMODE = GenericHelper.detectClassInApplication("uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame");
        // new Boolean(String) is true only for "true" in any letter case, so a missing or other
        // property value leaves DEBUG false.
        DEBUG = new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.debug", "false"));
        
        logIfDebug("Permissions detected: (" + SYSPERM + ") " + (SYSPERM == SYSPERM_USER ? "user" : "system"));
        logIfDebug("PID: " + PID);
        logIfDebug("Working dir path: " + WORKING_DIRECTORY);
        logIfDebug("System temp dir path: " + Environment.TEMPORARY_DIRECTORY);
        logIfDebug("AR temp dir path: " + Environment.TEMPORARY_DIRECTORY_AR);
        logIfDebug("AR home dir path: " + VALSAFEN_HOME_DIRECTORY);
        // Start-up messages print unless suppressMessages is already "none"; outside GUI mode it
        // is also set to "system" before printing.
        if (!Environment.VerboseMode.NONE.getString().equals(Model.suppressMessages)) {
            if (!isGuiMode()) {
                Model.suppressMessages = Environment.VerboseMode.SYSTEM.getString();
                out().println("GUI not initiated");
            } else {
                out().println("GUI initiated");
            }
            out().println("Headless mode: " + isHeadless());
            out().println(Model.getApplicationVersionAndRevisionNumber());
        }       
        
        ///check license
        String error = "";
        ProductInstance productInstance = null;
        // This checks the system temp directory, not TEMPORARY_DIRECTORY_AR; if it isn't writable,
        // no product instance is requested.
        if (!Files.isWritable(Paths.get(TEMPORARY_DIRECTORY))) {
            error = "You don't have write permissions for temp path `" + TEMPORARY_DIRECTORY + "`";
        } else {
            try {
                productInstance = ProductInstance.getInstance();
            } catch (ProductException e) {
                printThrowableIfDebug(e);
                error = e.getMessage();
                // The product adapters put native library failures in the message itself.
                if (e.getCode().equals(ProductException.Code.Product) || e.getCode().equals(ProductException.Code.NativeLibs)) {
                    error = error + " Please reinstall ValsaFen.";
                }
            }
        }
        // In GUI mode the error is shown in a dialog, wrapped at width 300; otherwise it goes to
        // both err and out. In either case the process exits with status 1, so product is non-null
        // once initialisation completes.
        if (productInstance == null) {
            String message = "ValsaFen initialization failed: " + (isGuiMode() ? "\n" : "") + error;
            if (isGuiMode()) {
                message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                JOptionPane.showMessageDialog(null, message, "Initialization Failed", JOptionPane.ERROR_MESSAGE);
            } else {
                err().println(message);
                out().println(message);
            }
            System.exit(1);
        }
        product = productInstance;
        
        logIfDebug("License summary:");
        logIfDebug("Product:\t" + product.getInfoProduct());
        logIfDebug("Mode:\t\t" + product.getInfoLicenseMode());
        logIfDebug("Licensed to:\t" + product.getInfoLicensedTo());
        logIfDebug("License:\t" + product.getInfoLicenseType());
        logIfDebug("Expires:\t" + product.getInfoLicenseExpiry());
        logIfDebug("Days left:\t" + product.getInfoDaysLeft());

    }

    /// ========================================================================
    /// ============================= Output streams ===========================
    /// ========================================================================
    public static synchronized void setOut(PrintStream out) {
        // Synchronized together with out(), so a thread reading the stream sees the latest
        // replacement.
        Environment.out = out;
    }
    public static synchronized PrintStream out() {
        return out;
    }
    
    public static synchronized void setErr(PrintStream err) {
        Environment.err = err;
    }
    public static synchronized PrintStream err() {
        return err;
    }
    
    /// ========================================================================
    /// ============================ Headless mode =============================
    /// ========================================================================
    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }
    
    /// ========================================================================
    /// ========================= ValsaFen GUI mode ===========================
    /// ========================================================================
    public static boolean isGuiMode() {
        return GUIMODE;
    }

    /// ========================================================================
    /// ================================ Time  =================================
    /// ========================================================================
    public static String getCurrentTimeFormatted() {
        // Builds a new day-first formatter on each call instead of using one of the shared
        // formatters.
        return ZonedDateTime.now(TIMEZONE).format(DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm:ss.SSS"));
    }
    
    public static synchronized ProductInstance getProductInstance() {
        return product;
    }
    
    /**
     * The body is empty, but any static method call triggers the class's static initialisers,
     * license check included, so calling this lets a caller choose when that happens.
     */
    public static void initialize() {
        
    }
    
    /// ========================================================================
    /// ================================ Logging ===============================
    /// ========================================================================
    public static synchronized void logIfDebug(String message) {
        logIfDebug(message, null);
    }

    /**
     * Prints nothing unless DEBUG is true. A null stream falls back to the current out(), and each
     * line is prefixed with a DATE_TIME_DETAILED timestamp and a tab.
     */
    public static synchronized void logIfDebug(String message, PrintStream printStream) {
        if (!DEBUG) {
            return;
        }
        if (printStream == null) {
            printStream = Environment.out();
        }
        String dateTime = ZonedDateTime.now(TIMEZONE).format(DATE_TIME_DETAILED);
        printStream.println(dateTime + "\t" + message);
    }
    
    public static synchronized void printThrowableIfDebug(Throwable t) {
        // The header goes to err(), and passing null below sends the trace to err() as well.
        logIfDebug("Stack trace:", err());
        printThrowableIfDebug(t, null);
    }
    
    public static synchronized void printThrowableIfDebug(Throwable t, PrintStream printStream) {
        if (!DEBUG) {
            return;
        }
        if (printStream == null) {
            printStream = Environment.err();
        }
        t.printStackTrace(printStream);
    }
    
    public static Cache getCache() {
        return CACHE;
    }
    
    /**
     * Synchronized list of strings shared through getCache(); getEntries hands out a copy, so
     * callers can't change the cache through it.
     */
    public static class Cache {

        private final List<String> cache = new ArrayList<>();
        
        public synchronized void addEntry(String entry) {
            cache.add(entry);
        }

        public synchronized void addEntries(List<String> entries) {
            cache.addAll(entries);
        }

        public synchronized String getLastEntry() {
            // On an empty cache the index is -1, so this throws IndexOutOfBoundsException.
            return cache.get(cache.size() - 1);
        }

        public synchronized List<String> getEntries() {
            return new ArrayList<>(cache);
        }

        public synchronized void clear() {
            cache.clear();
        }
    }

    /// ========================================================================
    /// ============================ OS detection ==============================
    /// ========================================================================
    public static OS getOS() {
        // Maps the JNA platform type to OS; any type not listed here gives Other.
        switch (Platform.getOSType()) {
            case Platform.MAC:
                return OS.Mac;
            case Platform.LINUX:
                return Environment.OS.Linux;
            case Platform.WINDOWS:
                return Environment.OS.Windows;
            case Platform.ANDROID:
                return Environment.OS.Android;
        }
        return Environment.OS.Other;
    }
    public static enum OS {Windows, Mac, Linux, Android, Other}

}

/*
 * Sets up process-wide runtime facts once, in the static initializer that runs when the class is
 * first loaded; calling initialize() only forces that load. It detects the permission level and
 * process ID, constructs Config and Logger, decides GUI mode and message suppression, then obtains
 * the ProductInstance, ending the process with status 1 if that fails. Later callers read the
 * results through the static getters, and getOS maps the JNA platform type to the nested OS enum.
 */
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

public class Environment {
    
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    
    /**
     * Set once in the static initializer from class detection; read through isGuiMode.
     */
    private static boolean GUIMODE = false;
    
    /**
     * Permissions for user
     */
    public static final int SYSPERM_USER = 1;
    
    /**
     * Permissions for system
     */
    public static final int SYSPERM_SYSTEM = 2;
    
    /**
     * Permissions for the detected system
     * 
     * @see #SYSPERM_SYSTEM
     * @see #SYSPERM_USER
     */
    public static final int SYSPERM;
    
    /**
     * Process ID
     */
    public static final int PID;
    
    private static final ProductInstance product;
    
    static {
        
        // Starts at user level; only Windows can raise it to system, so Mac, Linux and others
        // always report user.
        int flag = SYSPERM_USER;
        
        if (Platform.isWindows()) {
            
            //if "Program Files" is writeable
            //then system
            String progFiles = System.getenv("ProgramFiles");
            
            // A writable Program Files directory is taken as the sign of system-level rights.
            boolean progFilesWriteable = Files.isWritable(Paths.get(progFiles));
            
            if (progFilesWriteable) {
                flag = SYSPERM_SYSTEM;
            }
            
        }
        SYSPERM = flag;
        
        int pid_temp = 0;
        
        try {
            if (!Platform.isAndroid()) {
                // Takes the text before the first '@' of the runtime name, e.g. "12345@host" gives
                // 12345; on Android, or when that text is not a number, PID stays 0.
                pid_temp = Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
            }
        } catch (NumberFormatException ex) {
        }
        PID = pid_temp;
        
        // Both objects are discarded; only their construction runs, and it comes before the
        // directory and log lines below that read Config and Logger.
        new Config();
        
        new Logger();
        
        // GUI mode is true only when GenericHelper detects the named main-frame class in the
        // application.
        GUIMODE = GenericHelper.detectClassInApplication("uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame");
        
        Logger.logIfDebug("Permissions detected: (" + SYSPERM + ") " + (SYSPERM == SYSPERM_USER ? "user" : "system"), 1);
        
        Logger.logIfDebug("PID: " + PID, 1);
        
        Logger.logIfDebug("Working dir path: " + Config.getDirectoryWorking(), 1);
        
        Logger.logIfDebug("System temp dir path: " + Config.getDirectoryTempSystem(), 1);
        
        Logger.logIfDebug("AR temp dir path: " + Config.getDirectoryTempValsaFen(), 1);
        
        Logger.logIfDebug("AR home dir path: " + Config.getDirectoryHomeValsaFen(), 1);
        
        // Log level 0 forces NONE, which also skips the whole next block, so no revision line is
        // logged.
        if (Logger.isSilentMode()) {
            Model.suppressMessages = VerboseMode.NONE.getString();
        }
        
        if (!VerboseMode.NONE.getString().equals(Model.suppressMessages)) {
            
            // Without a GUI, suppression is set to the SYSTEM string; with a GUI the current value
            // is kept.
            if (!Environment.isGuiMode()) {
                Model.suppressMessages = VerboseMode.SYSTEM.getString();
                Logger.logIfDebug("GUI not initiated", 1);
            } else {
                Logger.logIfDebug("GUI initiated", 1);
            }

            Logger.logIfDebug("Headless mode: " + isHeadless(), 1);
            
            Logger.log("ValsaFen 10 Core Revision " + VersionCore.getVersionText(), 1);
            
        }
        
        ProductInstance pi = null;
        
        // Stays empty unless the temp check or a ProductException fills it; in either case pi
        // remains null.
        String error = "";
        
        //check if the system temp directory is writeable
        if (!Files.isWritable(Paths.get(Config.getDirectoryTempSystem()))) {
            error = "You don't have write permissions for temp path `" + Config.getDirectoryTempSystem() + "`";
        } else {
            try {
                pi = ProductInstance.getInstance();
            } catch (ProductException ex) {
                Logger.printThrowableIfDebug(ex, 5);
                error = ex.getMessage();
                // Product and NativeLibs codes get a reinstall hint appended to the exception
                // message.
                if (ProductException.Code.Product.equals(ex.getCode())
                        || ProductException.Code.NativeLibs.equals(ex.getCode())) {
                    error += " Please reinstall ValsaFen.";
                }
            }            
        }
        
        if (pi == null) {
            
            // In GUI mode a newline separates the prefix from the error and the text is wrapped at
            // width 300 for the dialog; otherwise it goes on one line to Logger.out.
            String message = "ValsaFen initialization failed: " + (Environment.isGuiMode() ? "\n" : "") + error;

            if (Environment.isGuiMode()) {
                message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                JOptionPane.showMessageDialog(Logger.getTopLevelComponent(), message, "Initialization Failed", JOptionPane.ERROR_MESSAGE);
            } else {
                Logger.out().println(message);
            }
            
            // Exits before product is assigned, so the assignment below is reached only with a
            // non-null instance.
            System.exit(1);
        }
        
        product = pi;
        
        Logger.logIfDebug("License summary:", 1);
        Logger.logIfDebug("Product:\t" + product.getInfoProduct(), 1);
        Logger.logIfDebug("License Type:\t" + product.getInfoLicenseType(), 1);
        Logger.logIfDebug("Licensed to:\t" + product.getInfoLicensedTo(), 1);
        Logger.logIfDebug("Mode:\t\t" + product.getInfoLicenseMode(), 1);
        Logger.logIfDebug("Expires:\t" + product.getInfoLicenseExpiry(), 1);
        Logger.logIfDebug("Days left:\t" + product.getInfoDaysLeft(), 1);
    }
    
    public static void initialize() {
    }
    
    /**
     * Android is reported as not headless without asking AWT.
     */
    public static boolean isHeadless() {
        
        if (Platform.isAndroid()) {
            return false;
        }
        
        return GraphicsEnvironment.isHeadless();
    }
    
    public static boolean isGuiMode() {
        return GUIMODE;
    }
    
    /**
     * Each constant carries the string that Model.suppressMessages is compared with and set to.
     */
    public static enum VerboseMode {
        ALL ("all"),
        SYSTEM ("system"),
        NONE ("none");
        
        private final String string;
        
        VerboseMode(String string) {
            this.string = string;
        }

        public String getString() {
            return string;
        }
    }
    
    public static synchronized ProductInstance getProductInstance() {
        return product;
    }
    
    /**
     * Any JNA OS type other than the four listed maps to Other.
     */
    public static OS getOS() {
        
        switch (Platform.getOSType()) {
            case Platform.WINDOWS:
                return OS.Windows;
            case Platform.MAC:
                return OS.Mac;
            case Platform.LINUX:
                return OS.Linux;
            case Platform.ANDROID:
                return OS.Android;
            default:
                return OS.Other;
        }
        
    }
    
    public enum OS {
        Windows,
        Mac,
        Linux,
        Android,
        Other;
    }
    
}

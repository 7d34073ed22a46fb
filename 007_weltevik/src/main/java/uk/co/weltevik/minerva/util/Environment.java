/*
 * Holds process-wide settings computed once when the class loads: output streams, a seeded random
 * generator, the process ID, working, home and temporary directories, GUI and debug flags, and the
 * product licence instance. The static block runs in a fixed order because later steps read
 * earlier results. The GUI and debug flags are set before the product instance is loaded, and they
 * decide how a failure is reported. If no product instance is obtained, the process ends with exit
 * code 1. All output goes through out() and err(), whose streams setOut and setErr can swap at
 * runtime.
 */
package uk.co.weltevik.minerva.util;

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
import java.util.Random;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MinervaInitializationException;
import uk.co.weltevik.minerva.util.helpers.ProductInstance;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

public class Environment {
    
    // Possible verbosity states, compared by their string values
    public enum VerboseMode{
        ALL("all"), // every message
        SYSTEM("system"), // only system outputs
        NONE("none"); // nothing
        
        private final String string; // string corresponding to the entry
        
        VerboseMode(String string){
            this.string = string;
        }
        
        public String getString(){
            return this.string;
        }
    }
    
    //Debug mode
    public static final boolean DEBUG;
    
    
    public static final String TEMPORARY_DIRECTORY = System.getProperty("java.io.tmpdir");
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    public static final String WELTEVIK_LICENSE_DIRECTORY = "Minerva";
    public static final String WORKING_DIRECTORY;
    /**
     * Not final: the static block sets it to the first of two candidate directories that can be
     * created or is writable, and to the empty string if neither qualifies.
     */
    public static String TEMPORARY_DIRECTORY_AR;
    public static final String VALSAFEN_HOME_DIRECTORY;
    public static final ZoneId TIMEZONE = ZoneId.systemDefault();
    public static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
    /**
     * Access goes through synchronized methods, so readers see the latest stream set by setOut or
     * setErr.
     */
    private static PrintStream out;
    private static PrintStream err;
    private static boolean GUIMODE;
    public static final Random RANDOM;
    public static final int PID;
    private static final ProductInstance product;
    
    static{
        // Initialise
        out = System.out;
        err = System.err;        
        GUIMODE = false;
        
        // initialise random number generator based on time and completely random base
        RANDOM = new Random(Instant.now().getEpochSecond() + (long) (Math.random()*100000));
        
        // obtain process ID
        int pid_temp=0;
        // Takes the runtime MXBean name up to the first '@'; a name like 1234@host gives 1234, and
        // a non-integer prefix leaves PID at 0.
        try {
        	pid_temp = Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        }
        catch (NumberFormatException ex){
        	
        }
        PID = pid_temp;

        // working directory and home directory, each with a single trailing separator
        WORKING_DIRECTORY = (System.getProperty("user.dir")+ Environment.FILE_SEPARATOR).replace(Environment.FILE_SEPARATOR+Environment.FILE_SEPARATOR, Environment.FILE_SEPARATOR);
        // Appending a separator and then collapsing doubled ones leaves one trailing separator; a
        // user.dir of "/" becomes "//" and then "/". The replace acts on every doubled separator
        // in the string.
        VALSAFEN_HOME_DIRECTORY = (System.getProperty("user.home") + Environment.FILE_SEPARATOR + "ValsaFen" + Environment.FILE_SEPARATOR).replace(Environment.FILE_SEPARATOR+Environment.FILE_SEPARATOR, Environment.FILE_SEPARATOR);
        // try to make or access AR temp directory and home directory
        String temp_candidate1 = (TEMPORARY_DIRECTORY + Environment.FILE_SEPARATOR + "ValsaFen" + Environment.FILE_SEPARATOR).replace(Environment.FILE_SEPARATOR+Environment.FILE_SEPARATOR, Environment.FILE_SEPARATOR);
        String temp_candidate2 = VALSAFEN_HOME_DIRECTORY;
        // mkdirs returns false for a directory that already exists, so the writability check lets
        // an existing one qualify. The system temp location is tried before the home directory.
        if(new File(temp_candidate1).mkdirs() || Files.isWritable(Paths.get(temp_candidate1))){
        	TEMPORARY_DIRECTORY_AR = temp_candidate1;
        }
        else if(new File(temp_candidate2).mkdirs() || Files.isWritable(Paths.get(temp_candidate2))){
        	TEMPORARY_DIRECTORY_AR = temp_candidate2;
        }
        else{
        	TEMPORARY_DIRECTORY_AR = "";
        }

        // Set from GenericHelper.detectClassInApplication for the main frame class name; each
        // isGuiMode branch below depends on this having run first.
        GUIMODE = GenericHelper.detectClassInApplication("uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame");
        
        // Boolean parsing gives true only for "true" in any letter case; the default or any other
        // value leaves debugging off.
        DEBUG = new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.debug","false"));
        if(DEBUG){
        	Environment.out().println("Working dir path: " + new File("").getAbsolutePath());
            Environment.out().println("System temp dir path: " + Environment.TEMPORARY_DIRECTORY);
            Environment.out().println("AR temp dir path: " + TEMPORARY_DIRECTORY_AR);
            Environment.out().println("AR home dir path: " + VALSAFEN_HOME_DIRECTORY);
        }
        
        // Unless messages are fully suppressed, console mode lowers Model.suppressMessages to the
        // system level before the startup lines are printed.
        if (!VerboseMode.NONE.getString().equals(Model.suppressMessages)){
	        if(isGuiMode()){
            	out().println("GUI initiated");
	        }
	        else{
	        	Model.suppressMessages = VerboseMode.SYSTEM.getString();
	        	out().println("GUI not initiated");
                }
                
                out().println("Headless mode: " + GraphicsEnvironment.isHeadless());
                
                out().println(Model.getApplicationVersionAndRevisionNumber());
                
        }
        
        
        // Initialize product instance
        ProductInstance productInstance = null;
        String error = "";
        try{
        	productInstance = ProductInstance.getInstance(); // initialize
        }
        catch(MinervaInitializationException e){
        	if (DEBUG){
				e.printStackTrace(Environment.err());
        	}
        	// The exception text is appended to the failure message, and an invalid-product code
        	// also adds a reinstall hint.
        	error = ": " + e.getMessage();
        	if (e.getCode().equals(MinervaInitializationException.CODE.PRODUCT_INVALID)){
        		error += " Please reinstall ValsaFen.";
        	}
        	
        }
        // A null instance returned without an exception also ends up here, with no detail in the
        // message. Because of the exit, product is never null once initialization completes.
        if (productInstance == null){
    		String message = "ValsaFen initialization failed" + error;
    		if(isGuiMode()){
	    		message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
	    		JOptionPane.showMessageDialog(null, message, "Initialization Failed", JOptionPane.ERROR_MESSAGE);
	    	}
	    	else{
	    		Environment.err().println(message);
	    	}
    		System.exit(1);	        	
        }
        product = productInstance;
        
    	if(DEBUG){
    		System.out.println("License summary:");
	        Environment.out().println("GUID:\t\t" + product.getInfoProduct().guid());
	        Environment.out().println("Product:\t" + product.getInfoProduct().version());
	        Environment.out().println("Mode:\t\t" + product.getInfoLicenceMode());
	        Environment.out().println("Licensed to:\t" + product.getInfoLicensedTo());
	        Environment.out().println("License:\t" + product.getInfoLicenceDisplay());
	        Environment.out().println("Expires:\t" + product.getInfoLicenceExpiry());
	        Environment.out().println("Days left:\t" + product.getInfoDaysLeft());
	    }
        
    }

    public static synchronized void setOut( PrintStream out ) {
        Environment.out = out;
    }
    /**
     * On first use this call loads the class, so the static block and its possible exit run at a
     * point the caller chooses.
     */
    public static void initialize() {
    	// calling this forces the static initialisation of the class
    }

    
    public static synchronized PrintStream out() {
      return out;
    }

    public static synchronized void setErr( PrintStream err ) {
      Environment.err = err;
    }
    public static synchronized PrintStream err() {
      return err;
    }
    /**
     * Check whether the GUI application class was detected
     * @return true in GUI mode
     */
    public static boolean isGuiMode(){
    	
    	return GUIMODE;
    }
    
    public static String getCurrentTimeFormatted(){
    	// hh is a 12-hour field with no AM/PM marker, so 14:05 and 02:05 both print as 02:05,
    	// followed by seconds and milliseconds.
    	return ZonedDateTime.now(TIMEZONE).format(DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm:ss.SSS"));
    }

    public static synchronized ProductInstance getProductInstance() {
    	return product;
    }

}

/*
 * Keeps one lazily loaded, process-wide Properties table backed by minerva.properties in the
 * ValsaFen home directory. getProperty and setProperty load the file on first use if the table is
 * still null. A missing or unreadable file leaves an empty table, so lookups return null or the
 * caller's default. reloadMinervaProperties replaces the table from a file in a folder the caller
 * names, while storeProperties writes the current table back to the home-directory path. Changes
 * made with setProperty stay in memory until storeProperties runs.
 */
package uk.co.weltevik.minerva.util.io;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import uk.co.weltevik.minerva.util.Environment;

/** 
 * This class opens the properties file minerva.properties if it is able to, and if
 * not it simply stores defaults.
 *
 */
public abstract class MinervaProperties {
	
	/**
	 * Written as the comment line at the top of the file each time storeProperties runs.
	 */
	private static String PROP_HEADER
     = "Properties file generated automatically by Minerva";

	/** The name of the file in which the properties are stored: minerva.properties */
	public static String MINERVA_PROPERTIES_FILE = "minerva.properties";
	
	/** The full path name to the minerva.properties file, which is held in the 
	 * ValsaFen home directory for this user */
	public static String MINERVA_PROPERTIES_FULL_PATH = Environment.VALSAFEN_HOME_DIRECTORY  + Environment.FILE_SEPARATOR + MINERVA_PROPERTIES_FILE;

    /**
     * Shared by every static method; null means not yet loaded, so the first get or set call
     * triggers loadProperties.
     */
    private static Properties props = null;
    
    /**
     * Keys for the six folder paths that resetDirectories sets together; offlineLicenseDir is not
     * among them.
     */
    public final static String modelDir = "uk.co.weltevik.miverva.modelDir";
    public final static String learningDir = "uk.co.weltevik.miverva.learningDir";
    public final static String scenariosAndDataDir = "uk.co.weltevik.miverva.scenariosAndDataDir";
    public final static String imageDir = "uk.co.weltevik.miverva.imageDir";
    public final static String modelImportExportDir = "uk.co.weltevik.miverva.modelImportExportDir";
    public final static String reportDir = "uk.co.weltevik.miverva.reportDir";
    public final static String offlineLicenseDir = "uk.co.weltevik.miverva.offlineLicenceDir";
    /**
     * Keys for licence values, kept in the same file as the folder paths.
     */
    public final static String LIC_FORCED_UNLOCKED = "uk.co.weltevik.minerva.funlocked";
    public final static String LIC_FORCED_RECOVERED = "uk.co.weltevik.minerva.frec";
    public final static String LIC_ACTIVATED_OFFLINE = "uk.co.weltevik.minerva.ofl";
    public final static String LIC_SAVED_KEY = "uk.co.weltevik.minerva.LicenseKey";
    public final static String LIC_FLOATING_ADDRESS = "uk.co.weltevik.minerva.floatIP";
    public final static String LIC_FLOATING_PORT = "uk.co.weltevik.minerva.floatPort";
    public final static String LIC_LICENSED_TO = "uk.co.weltevik.minerva.LicensedTo";
    
	public static String getProperty(String key){
		if (props == null){
			loadProperties();
		}
		// Gives null when the key is absent, which includes every key when the file could not be
		// read.
		String value = props.getProperty(key);
		return value;
	}
	
	public static String getProperty(String key, String defaultValue){
		if (props == null){
			loadProperties();
		}
		return props.getProperty(key, defaultValue);
	}
	
	/** Reload the properties from the minerva.properties file, which is expected
	 * to reside in the given folder path
	 * 
	 * @param folderForFile the containing folder for the minerva.properties file
	 */
	public static void reloadMinervaProperties(String folderForFile) {
		// The table is replaced before the read, so a failed load drops earlier values and unsaved
		// changes rather than keeping them.
		props = new Properties();
        
		try{
            // Builds the path from the system file separator and the caller's folder;
            // storeProperties still writes to the home-directory path, not this one.
            FileInputStream in = new FileInputStream(folderForFile + System.getProperty("file.separator") + MINERVA_PROPERTIES_FILE);
            props.load(in);
            in.close();
        }catch(IOException fnfe){
        	Environment.out().println("minerva.properties could not be found or loaded - using defaults");
        }

		
	}

	/**
	 * This loads the properties in the properties file.
	 */
    public static boolean loadProperties(){
        // Same replacement rule as the reload: on failure the table stays empty and the method
        // returns false.
        props = new Properties();
        
        try{
            FileInputStream in = new FileInputStream(MINERVA_PROPERTIES_FULL_PATH);
            props.load(in);
            in.close();

            return true;
        }catch(IOException fnfe){
        	Environment.printThrowableIfDebug(fnfe);
        	Environment.out().println("minerva.properties could not be found or loaded - using defaults");
        	return false;
        }
    }
    
    public static void setProperty(String name, String value) {
        if (props==null){
            loadProperties();
        }
        props.setProperty(name, value);
    }
    
    public static void storeProperties() throws IOException {
        
        // Passing false opens the file for overwrite, so keys not present in the table disappear
        // from the file.
        try (FileOutputStream fos = new FileOutputStream(MINERVA_PROPERTIES_FULL_PATH, false)) {
            props.store(fos, PROP_HEADER);
        }
        
    }
    
    /**
     * Points all six folder keys at the one path and then saves; an IOException from the save is
     * not reported, so the new values may exist only in memory.
     */
    public static void resetDirectories(String newPath){
        MinervaProperties.setProperty(MinervaProperties.modelDir, newPath);
        MinervaProperties.setProperty(MinervaProperties.learningDir, newPath);
        MinervaProperties.setProperty(MinervaProperties.scenariosAndDataDir, newPath);
        MinervaProperties.setProperty(MinervaProperties.imageDir, newPath);
        MinervaProperties.setProperty(MinervaProperties.modelImportExportDir, newPath);
        MinervaProperties.setProperty(MinervaProperties.reportDir, newPath);
        
        try {
            MinervaProperties.storeProperties(); 
        } catch (IOException ioex) {
        }
    }
	

}

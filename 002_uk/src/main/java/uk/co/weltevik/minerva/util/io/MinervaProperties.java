/*
 * Holds application settings in one static Properties table, loaded lazily from the file whose
 * path Config.getFilepathMinervaProperties() returns. The first getProperty or setProperty call
 * triggers loadProperties. Before reading, loadProperties asks RebrandMigration to copy user data
 * from the older data directory when the new properties file is absent. Changes made with
 * setProperty stay in memory until storeProperties rewrites the whole file. The public string
 * constants are the keys other code passes in.
 */
package uk.co.weltevik.minerva.util.io;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Logger;

public abstract class MinervaProperties{
    /**
     * Properties.store writes this text as a leading # comment line, followed by its own timestamp
     * comment.
     */
    private static String PROP_HEADER = "Properties file generated automatically by Minerva";
    public static String DEFAULT_FILENAME = "minerva.properties";

    /**
     * Shared by every method here and null until the first load. Once any load has run it stays
     * non-null, even when the load failed and left it empty, so the lazy getters do not retry
     * reading the file.
     */
    private static Properties props;
    
    /**
     * Directory setting keys; resetDirectories overwrites the first six of them and leaves
     * offlineLicenseDir and modelExportDir unchanged.
     */
    public static final String modelDir = "uk.co.weltevik.miverva.modelDir";
    public static final String learningDir = "uk.co.weltevik.miverva.learningDir";
    public static final String scenariosAndDataDir = "uk.co.weltevik.miverva.scenariosAndDataDir";
    public static final String imageDir = "uk.co.weltevik.miverva.imageDir";
    public static final String modelImportExportDir = "uk.co.weltevik.miverva.modelImportExportDir";
    public static final String reportDir = "uk.co.weltevik.miverva.reportDir";
    public static final String offlineLicenseDir = "uk.co.weltevik.miverva.offlineLicenceDir";
    public static final String modelExportDir = "uk.co.weltevik.miverva.modelExportDir";
    
    public static final String LIC_SAVED_KEY = "uk.co.weltevik.minerva.LicenseKey";  
    public static final String LIC_LICENSED_TO = "uk.co.weltevik.minerva.LicensedTo";  
    public static final String LIC_V2_RECOVERED = "uk.co.weltevik.minerva.v2.recovered";  
    public static final String LIC_FORCED_UNLOCKED = "uk.co.weltevik.minerva.funlocked";  
    public static final String LIC_FORCED_RECOVERED = "uk.co.weltevik.minerva.frec";  
    public static final String LIC_ACTIVATED_OFFLINE = "uk.co.weltevik.minerva.ofl";  

    public static final String LIC_FLOATING_ADDRESS = "uk.co.weltevik.minerva.floatIP";  
    public static final String LIC_FLOATING_PORT = "uk.co.weltevik.minerva.floatPort";  
    
    public static final String LIC_FLOATING_ADDRESS_DESK = "uk.co.weltevik.minerva.float.address.desktop";  
    public static final String LIC_FLOATING_PORT_DESK = "uk.co.weltevik.minerva.float.port.desktop";  
    public static final String LIC_FLOATING_ADDRESS_DEV = "uk.co.weltevik.minerva.float.address.developer";  
    public static final String LIC_FLOATING_PORT_DEV = "uk.co.weltevik.minerva.float.port.developer";  
    public static final String LIC_FLOATING_ADDRESS_ENT = "uk.co.weltevik.minerva.float.address.enterprise";  
    public static final String LIC_FLOATING_PORT_ENT = "uk.co.weltevik.minerva.float.port.enterprise";  
    public static final String LIC_FLOATING_ADDRESS_TEST = "uk.co.weltevik.minerva.float.address.test";  
    public static final String LIC_FLOATING_PORT_TEST = "uk.co.weltevik.minerva.float.port.test";  
    
    public static final String PROP_DEBUG = "uk.co.weltevik.minerva.debug";    
    public static final String PROP_LOGLEVEL = "com.valsafen.logger.level";
    public static final String SCREEN_POSITION_RESTORE = "com.valsafen.desktop.window.r";
    public static final String SCREEN_POSITION_X = "com.valsafen.desktop.window.x";
    public static final String SCREEN_POSITION_Y = "com.valsafen.desktop.window.y";
    public static final String SCREEN_POSITION_WIDTH = "com.valsafen.desktop.window.w";
    public static final String SCREEN_POSITION_HEIGHT = "com.valsafen.desktop.window.h";
    public static final String SCREEN_POSITION_SCREEN = "com.valsafen.desktop.window.s";
    public static final String SCREEN_POSITION_MAXIMISED = "com.valsafen.desktop.window.m";
    
    public static final String MEMORY_COMPRESSION = "com.valsafen.core.memoryCompression";
    public static final String DISABLE_AUTO_UPDATE_CHECK = "com.valsafen.desktop.disableAutoUpdateCheck";
    public static final String SHOW_PROGRESS_BAR = "com.valsafen.desktop.showProgressBar";
    
    public static final String PROP_PROPAGATION_THREADS = "com.valsafen.core.propagationThreads";

    public static final String PROP_SANDBOX_EXPRESSIONS = "com.valsafen.core.sandboxExpressions";
    public static final String PROP_JT_PREFLIGHT = "com.valsafen.core.jtPreflight";
    public static final String PROP_NPT_PREFLIGHT = "com.valsafen.core.nptPreflight";
    public static final String PROP_COMPOUND_SUM = "com.valsafen.core.compoundSum";
    public static final String PROP_DD_AFFINE_BOUNDS = "com.valsafen.core.ddAffineBounds";
    public static final String PROP_DD_SINGULARITY_FACTOR = "com.valsafen.core.ddSingularityFactor";
    public static final String PROP_DD_PARENT_CONSTRAINT_VETO = "com.valsafen.core.ddParentConstraintVeto";
    public static final String PROP_LEASE_PER_INSTANCE = "com.valsafen.core.leasePerInstance";
    
    /**
     * Get a property or return <code>null</code> if undefined.
     *
     * @param key property key
     * @return property value or <code>null</code>
     */
    public static String getProperty(String key) {
        // Lazy initialisation; without it the first lookup would hit a null table.
        if(props == null){
            loadProperties();
        }
        String value = props.getProperty(key);
        return value;
    }
    
    /**
     * Get a property or if it is <code>null</code> return default value.
     * 
     * @param key
     * @param defaultValue
     * @return 
     */
    public static String getProperty(String key, String defaultValue){
        if(props == null){
            loadProperties();
        }        
        // The default is returned only when the key is absent. A key present with an empty value
        // returns that empty value.
        return props.getProperty(key, defaultValue);
    }
    
    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case. A stored "yes" or "1"
     * therefore reads as false, and a missing key falls back to defaultValue.
     */
    public static boolean getFlagValue(String flag, boolean defaultValue){
        return Boolean.parseBoolean(getProperty(flag, String.valueOf(defaultValue)));
    }
    
    /**
     * Replaces the shared table with the contents of the given file and does not run the migration
     * step. If the file cannot be read, the table stays empty, so later lookups return null or
     * their defaults.
     */
    public static void reloadMinervaProperties(String propertiesFile){
        props = new Properties();
        
        try(FileInputStream in = new FileInputStream(propertiesFile)) {
            props.load(in);
        } catch (IOException fnfe) {
            Logger.out().println("minerva.properties could not be found or loaded - using defaults");
        }
    }

    /**
     * Returns true only when the file was read without an IOException. On failure the fresh, empty
     * table stays in place and false is returned.
     */
    public static boolean loadProperties() {
        // copy existing user data from the old data directory if the new properties file is missing
        if (!RebrandMigration.isNewPropertiesExists()) {
            RebrandMigration.copyUserDataIfExists();
        }    
        // A new table is created before reading, so keys set earlier with setProperty are
        // discarded by a reload.
        props = new Properties();

        try {
            try (FileInputStream in = new FileInputStream(Config.getFilepathMinervaProperties())) {
                props.load(in);              
            }
            return true;
        } catch (IOException fnfe) {
            Logger.printThrowableIfDebug(fnfe);
            Logger.out().println("minerva.properties could not be found or loaded - using defaults");
        }
        return false;
    }
    
    /**
     * Changes only the in-memory table; call storeProperties to persist the change.
     */
    public static void setProperty(String name, String value){
        if(props == null){
            loadProperties();
        }
        props.setProperty(name, value);
    }
    
    /**
     * Store current properties in the minerva.properties file.
     * 
     * Can throw exception.
     * 
     * @throws IOException 
     */
    public static void storeProperties() throws IOException{
        // Opened with append set to false, so the file is truncated and rewritten with exactly the
        // current table. This writes whatever props holds at the time, so it relies on an earlier
        // load or get/set call having created the table.
        try(FileOutputStream fos = new FileOutputStream(Config.getFilepathMinervaProperties(), false)){
            props.store(fos, PROP_HEADER);
        }        
    }
    
    /**
     * Points every one of the six directory keys at the same path, then tries to save. A failed
     * save is discarded, so the in-memory values change even when the file is not written.
     */
    public static void resetDirectories(String newPath) {
        setProperty(modelDir, newPath);
        setProperty(learningDir, newPath);
        setProperty(scenariosAndDataDir, newPath);
        setProperty(imageDir, newPath);
        setProperty(modelImportExportDir, newPath);
        setProperty(reportDir, newPath);
        try {
            storeProperties();
        } catch(IOException ioe){
            // ignore
        }
    }    
}

package uk.co.weltevik.minerva.util.io;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Custom wrapper for java.util.Properties - used to read and write the
 * minerva.properties file.
 *
 */
public abstract class MinervaProperties {
	
	private static String PROP_HEADER = "Properties file generated automatically by Minerva";
    public static String MINERVA_PROPERTIES_FILE = "minerva.properties";
    /**
     * This path is fixed when the class is initialised, from the application directory as it is at
     * that moment.
     */
    public static String MINERVA_PROPERTIES_FULL_PATH = MinervaMainFrame.APPLICATION_DIRECTORY + System.getProperty("file.separator") + MINERVA_PROPERTIES_FILE;
    
    private static Properties props;
    
    //property keys
    public static final String modelDir = "uk.co.weltevik.miverva.modelDir";
    public static final String learningDir = "uk.co.weltevik.miverva.learningDir";
    public static final String scenariosAndDataDir = "uk.co.weltevik.miverva.scenariosAndDataDir";
    public static final String imageDir = "uk.co.weltevik.miverva.imageDir";
    public static final String modelImportExportDir = "uk.co.weltevik.miverva.modelImportExportDir";
    public static final String reportDir = "uk.co.weltevik.miverva.reportDir";
    public static final String offlineLicenceDir = "uk.co.weltevik.miverva.offlineLicenceDir";
    
    
    /**
     * Returns the property value, or null if the property does not exist.
     * @param key property name
     * @return property value
     */
    public static String getProperty(String key) {
        if(props == null) {
            //load props lazily
            loadProperties();
        }
        
        String value = props.getProperty(key);
        return value;
    }
    
    /**
     * Returns the property value, or the defaultValue if the property does not exist.
     * @param key property name
     * @return property value
     */
    public static String getProperty(String key, String defaultValue) {
        if(props == null) {
            //load props lazily
            loadProperties();
        }
        
        return props.getProperty(key, defaultValue);
    }
    
    /**
     * Reloads the minerva.properties file from the given folder.
     * @param folderForFile directory in which the minerva.properties file is located
     */
    public static void reloadMinervaProperties(String folderForFile) {
    	// The old properties are replaced before loading. If the file is missing, all earlier
    	// values are lost and the properties end up empty rather than null.
    	props = new Properties();
    	try {
    		FileInputStream in = new FileInputStream(folderForFile + System.getProperty("file.separator") + MINERVA_PROPERTIES_FILE);
    		props.load(in);
    		in.close();
    		
    	} catch (IOException fnfe) {
    		//file not found or could not be loaded.
    		Environment.out().println("minerva.properties could not be found or loaded - using defaults");
    	}
    	
    }
    
    /**
     * Load the Minerva properties file.
     * Returns true if properties loaded successfully otherwise false.
     */
    public static boolean loadProperties() {

        // When loading fails, props is still left as an empty Properties object, so the getters
        // return null or their default instead of throwing.
        props = new Properties();
        try {
            FileInputStream in = new FileInputStream(MINERVA_PROPERTIES_FULL_PATH);
            props.load(in);
            in.close();
            return true;
            
        } catch (IOException fnfe) {
            //file not found or could not be loaded as expected
            Environment.out().println("minerva.properties could not be found or loaded - using defaults");
            return false;
        }
        
    }
    
    
    /**
     * Set the value of the specified property.
     * @param name the name of the property.
     * @param value the value to be assigned to the property
     */
    public static void setProperty(String name, String value)
    {
    	if(props == null) {
            /** load props lazily */
            loadProperties();
        }   
    	props.setProperty(name, value);
    }
    
    /**
     * Store the properties in the minerva.properties file.
     * @throws IOException
     */
    public static void storeProperties() throws IOException
    {
    	FileOutputStream fos = new FileOutputStream(MINERVA_PROPERTIES_FULL_PATH,false);
    	try {
    		props.store(fos, PROP_HEADER);
    	} finally {
    		fos.close();
    	}
    }
    
    
    /**
     * Points every directory key except offlineLicenceDir at newPath and saves the file; a failure
     * to write is ignored and the new values stay in memory only.
     */
    public static void resetDirectories(String newPath)
    {
    	setProperty(modelDir,newPath);//path to store models
		setProperty(learningDir,newPath);//path to store learning files
		setProperty(scenariosAndDataDir,newPath);//path to store scenarios and data files
		setProperty(imageDir,newPath);//path to store images
		setProperty(modelImportExportDir,newPath);//path to store exported models
		setProperty(reportDir,newPath);//path to store reports
		
		try {
			storeProperties();
		} catch (IOException e) {
			// handle silently
		}
    }
    
}

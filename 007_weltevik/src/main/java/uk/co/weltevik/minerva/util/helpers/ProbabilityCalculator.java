/*
 * Performs the application's license check and records its result. randomiseProbabilities calls
 * Loader.load with a decoded string while stderr is captured, then scans the working directory for
 * license files. A file with the caller's locked extension triggers a one-time unlock through
 * LicenseUnlocker, using a key taken from the argument or from a dialog. Otherwise an .ull file
 * must already exist. LicenseVerifier then checks the directory, and the resulting details go into
 * fields, some of them static and shared by all instances, and into MinervaProperties. Every
 * failure reaches the caller as a ProbabilityCalculatorException carrying a user-facing message.
 * compileProperties and yearlyWarningRequire read verifier, so they depend on
 * randomiseProbabilities having reached the verification step.
 */
package uk.co.weltevik.minerva.util.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

/**
 * Unlocks and verifies the application license
 * 
 */

public class ProbabilityCalculator{
	
    /**
     * Set only when the verifier reports error code 3 (expired), just before the exception is
     * thrown, so a caller can still read it through isTurnToViewer after catching.
     */
    private boolean turnToViewer = false;
    /**
     * Null until randomiseProbabilities reaches the verification step, and it stays set even when
     * verification then fails.
     */
    private LicenseVerifier verifier = null;
    
    private String type = ""; //Type of License
    private int daysLeft = -1; //Number of days left on an evaluation
    /**
     * Static, so a value written through this.expiryDate in compileProperties is seen by every
     * instance.
     */
    public static String expiryDate = ""; //Date license expires
    public static String licensedTo = ""; //License belongs to
    /**
     * Filled only on an initial unlock, and persisted by makeList.
     */
    private String licenseForProperties = ""; //License key for storing in properties
    private String licenseKey = ""; //License key used for unlocking
    private String licenseType = "";
    private String licensedProduct = "";
    private String expiryDateForProperties = "";
    /**
     * Whole days left as text, truncated toward zero.
     */
    public static String daysLeftToEnd = "";
    
    public ProbabilityCalculator() {
    }
    
    public void randomiseProbabilities(String key, Boolean showEula, Boolean API, String lockedFileExtension) throws ProbabilityCalculatorException {
    	showEula=false;
        try {
            //The string is stored mangled and unmangled before loading
            String unlockKeyString = "usxhqgmaffdpapscezkekaylhqukrwsd";
            // Collects anything written to stderr while the loader runs.
            ByteArrayOutputStream baos_errors = new ByteArrayOutputStream();
            
            // Create PrintStream
            PrintStream capture_errors = new PrintStream(baos_errors);
            
            // Capture stderr while loading
            System.setErr(capture_errors); 
            byte[] mangledString = StringCodec.toBytes(unlockKeyString);
            String unmangledString = StringCodec.fromBytes(mangledString);
            
            Loader.load (unmangledString);
            
            String possibleErrors = baos_errors.toString();
            
            // Restores the Environment's error stream. The captured text is echoed only in DEBUG
            // mode.
            System.setErr(Environment.err());
            
            if((!(possibleErrors.isEmpty())) && (Environment.DEBUG) ){
            	Environment.err().println(possibleErrors);
            }
            
            LicenseUnlocker unlocker = new LicenseUnlocker();
            
            //Verifies a license
            boolean ok;
            boolean initialUnlock = false;
            boolean ulfFound = false;
            
            File f = new File(".");
            String[] names = f.list();
            for(int i = 0; i < names.length; i++) {
                String current = names[i];
                // License files with lockedFileExtension are renamed to *.llf and
                // trigger an initial unlock. *.ull files hold an unlocked license.
                if(current.endsWith(lockedFileExtension)) {
                    if(!current.endsWith(".llf")){
                        File oldLockedfile = new File(current);
                        String currentNoExtension = FileHandler.removeFileExtension(current);
                        // Naming the .alf marker after the same base name is what lets the API
                        // branch later pair it with the .ull file.
                        File llffile = new File( currentNoExtension + ".llf");
                        oldLockedfile.renameTo(llffile);
                        if(API){
                        	File apiFile = new File(currentNoExtension + ".alf");
                        	apiFile.createNewFile();
                        }
                        
                    }
                    initialUnlock = true;
                }
                else if(current.endsWith(".ull") && (!API)){
                	if (Environment.DEBUG) Environment.out().println("Valid desktop professional license file found.");
                    ulfFound = true;
                } else if (current.endsWith(".ull") && API){
                    if (Environment.DEBUG) Environment.out().println("Unlocking API professional license file.");
                    ulfFound = true;
                } 
            }
            
            // If no locked and no unlocked license file found, return error.
            if(!initialUnlock && !ulfFound){
                throw new ProbabilityCalculatorException("No valid ValsaFen PhLicense found");
            }
            if (initialUnlock) {
            	if (showEula) {
	            	EULADialog eulaDialog = new EULADialog();
	            	eulaDialog.showModal();;
	            	if (!eulaDialog.isAcceptAgreement()) 
	            		throw new ProbabilityCalculatorException("The EULA must be accepted in order to run ValsaFen. Please visit www.product-site.example for help.");
            	}
                // An empty key opens the input dialog, except in API mode. A cancelled dialog
                // returns null, and that is rejected by the check below.
                String input = key;
            	if (input.equals("") && !API) {
                    input = JOptionPane.showInputDialog(null,"Please enter your license key code. You will have received this in an e-mail from Weltevik.", "Enter License Key Code", JOptionPane.QUESTION_MESSAGE);            
                    licenseKey = input == null ? null : input.trim();
            	}
            	else 
            		licenseKey = input;
            	
            	if( (licenseKey == null) || (licenseKey.length() == 0) ) {
                    throw new ProbabilityCalculatorException("No license key code has been entered.\nPlease have a look at the README, which is in your installation directory, for help.\nYou can also visit www.product-site.example for help.");
                }
            	// Unlocking runs against the working directory, the same directory that was
            	// scanned above.
            	ok = unlocker.unlock(".", licenseKey);
                
                if (!ok) {
                    //error code 1: the key does not match
                    if (unlocker.getErrorCode() == 1) {
                        throw new ProbabilityCalculatorException("An invalid license key code has been entered.\nPlease have a look at the README, which is in your installation directory, for help.\n You can also visit www.product-site.example for help.");
                    }  else    {
                    	unlocker.getLastException();
                        throw new ProbabilityCalculatorException("An unknown error occured while unlocking the license. You may require administration privileges.\nPlease have a look at the README, which is in your installation directory, for help.\n You can also visit www.company-site.example for help.");
                    }
                }
                // The trimmed key is what makeList stores. licenseKey itself keeps an argument key
                // untrimmed.
                licenseForProperties = input.trim();
            } else if (API) {
            	//if, an API professional user we check for a valid
            	// ulf license key
            	
            	if(!ulfFound){
            		throw new ProbabilityCalculatorException("The API license has not been verified.  Please contact support@company-site.example");
            	} 
            	showEula = false;
            	//check .alf and ulf filenames match
            	String firstName = null;
            	String secondName = null;
            	
                for(int i = 0; i < names.length; i++) {
                    String current = names[i];
                    if(current.endsWith(".alf") ) {
                        String currentNoExtension = FileHandler.removeFileExtension(current);
                        firstName = currentNoExtension;
                    }
                }
                for(int i = 0; i < names.length; i++) {
                    String current = names[i];
                    if(current.endsWith(".ull")) {
                        String currentNoExtension = FileHandler.removeFileExtension(current);
                        secondName = currentNoExtension;
                    }
                }
                if( !firstName.equals(secondName)){
                	throw new ProbabilityCalculatorException("The API license has not been verified.  Please contact support@company-site.example");
                }
                Environment.out().println("API professional license files found.");
                
       		}
            // Verification runs on both paths: after a fresh unlock and with an existing .ull
            // file.
            verifier = new LicenseVerifier();
            ok = verifier.verify(".");
            
            if (!ok) {
                int errCode = verifier.getErrorCode();
                
                //error code 2: verification failed with an exception
                if(errCode == 2) {
                    Exception lastException = verifier.getLastException();
                    lastException.printStackTrace(Environment.err());
                    throw new ProbabilityCalculatorException("An unknown error occured while verifying the license.You may require administration privileges.\nPlease have a look at the README, which is in your installation directory, for help.\nYou can also visit www.product-site.example for help.");
                }
                //error code 3: the license has expired
                else if(errCode == 3) {
                    this.turnToViewer = true;
                    throw new ProbabilityCalculatorException("You have reached the end of your license agreement for ValsaFen.\nPlease email sales@product-site.example for information about buying a license.\n\nIf you do not wish to buy a license Weltevik would appreciate any\ncomments you have on your experiences of using ValsaFen.\n\nEmail sales@product-site.example or visit www.product-site.example");
                }
                else {
                    throw new ProbabilityCalculatorException("Invalid license file found.\nPlease have a look at the README, which is in your installation directory, for help.\nYou can also visit www.product-site.example for help.");
                }
            }
            
            Environment.out().println("License verified " + licenseKey);
            
        	//Process the license properties
            java.util.Hashtable licenceProps = new java.util.Hashtable();
            // The cast reads below expect "Type", "Licensed To" and "Product" to hold Strings.
            licenceProps = verifier.getProperties();
            licenseType = (String) licenceProps.get("Type");
            licensedTo = (String) licenceProps.get("Licensed To");
            
            
            
            Date exDate = verifier.getExpiryDate();
            long currentTime = System.currentTimeMillis(); //gets current time in milliseconds (unix time)
            long expiryTime = exDate.getTime(); // gets expiry date in milliseconds
            long millsToExpiry = expiryTime - currentTime; //gets time left in milliseconds
            // Integer division truncates toward zero. 36 hours left gives 1 day, and 12 hours past
            // expiry gives 0.
            long convertedDate = millsToExpiry / (24 * 60 * 60 * 1000); //converts millseconds to days
            daysLeftToEnd = Long.toString(convertedDate);
            
            // Month, day and four-digit year with no separators, formatted in the JVM's default
            // time zone.
            SimpleDateFormat dateformatMMDDYYYY = new SimpleDateFormat("MMddyyyy");
            StringBuilder MMDDYYYY = new StringBuilder(dateformatMMDDYYYY.format( exDate ));
            expiryDateForProperties = MMDDYYYY.toString();
           
            if (initialUnlock) {
            	// The file update runs before the range check, so it happens even when the check
            	// below then rejects the license.
            	verifier.updateLicenceFile(licenceProps, 0);
                // A fresh unlock may have at most 731 days left. Later runs may have at most 366
                // days left and must also name the expected product.
                if (convertedDate > 731){
                	throw new ProbabilityCalculatorException("You have used an invalid license. Please contact Weltevik at sales@product-site.example");
                }
                Environment.out().println("License updated.");
                // License details are persisted only on the initial unlock. Later runs rely on the
                // values already stored.
                makeList();
            } else {
            	if (convertedDate > 366){
            		throw new ProbabilityCalculatorException("You have used an invalid license. Please contact Weltevik at sales@product-site.example");
            	}
            	licensedProduct = (String) licenceProps.get("Product");
            	if (licensedProduct.equals("ValsaFen")) {
            		//do nothing
            	} else {
            		throw new ProbabilityCalculatorException("The license file is not valid for ValsaFen.\nPlease have a look at the README, which is in your installation directory, for help.\nYou can also visit www.company-site.example for help.");
            	}
            }
            
            // These lines print the stored properties, with defaults that match the placeholders
            // makeList writes, not the values read from the license just now.
            Environment.out().println("Licensed to: " + MinervaProperties.getProperty("uk.co.weltevik.minerva.LicensedTo","ValsaFen User"));
            Environment.out().println("License key: " + MinervaProperties.getProperty("uk.co.weltevik.minerva.LicenseKey","Key not stored"));
            Environment.out().println("Expiry date: " + expiryDateForProperties);
            Environment.out().println("Days left to expiry: " + daysLeftToEnd);
            //Build the data from the properties
            compileProperties(licenceProps, verifier.getExpiryDate().toGMTString() );
            
            return;       
        } catch (ProbabilityCalculatorException pce) { 
        	// The specific exception is rethrown unchanged so its message reaches the user. Any
        	// other exception, runtime ones included, becomes the general message.
        	throw pce;
        } catch (Exception e) {
        	throw new ProbabilityCalculatorException("There has been a problem with license issue or acceptance. Please visit www.product-site.example for help.");
        }
    		

    }
    
    //Stores the license details in the Minerva properties
    private void makeList() {
        // Blank values are replaced with the same placeholders the startup printout uses as
        // defaults. The type is always written as "Professional". A failed store is logged and
        // ignored, so it does not fail the license check.
        try{
				if (licensedTo == null || licensedTo.trim().isEmpty())
					licensedTo = "ValsaFen User";
		        if (licenseForProperties == null || licenseForProperties.trim().isEmpty())
		        	licenseForProperties = "Key not stored";
		        	
                MinervaProperties.setProperty("uk.co.weltevik.minerva.LicensedTo",licensedTo);
                MinervaProperties.setProperty("uk.co.weltevik.minerva.LicenseKey",licenseForProperties);
                MinervaProperties.setProperty("uk.co.weltevik.minerva.LicenseType","Professional");
                MinervaProperties.setProperty("uk.co.weltevik.minerva.LicenseExpiry",expiryDateForProperties);
                MinervaProperties.storeProperties();
        } catch (Exception e){
            Environment.out().println("Error writing to Minerva.Properties while updating File History - Start Ignoring");
            e.printStackTrace(Environment.err());
            Environment.out().println("Error writing to Minerva.Properties while updating File History - End Ignoring");
        }
    }
    
    /**
     * A null entry leaves the current field value in place. "Eval Expiry Date" is read as a Long
     * millisecond timestamp and turned into whole days, truncated.
     */
    private void compileProperties(java.util.Hashtable props, String expDate) {
        //Collates the license data and warns if the license expires soon

        String type = (String) props.get("Type");
        if (type != null) {
            this.type = type;
        }
        String licencedTo = (String) props.get("Licensed To");
        if (licencedTo != null) {
            this.licensedTo = licencedTo;
        }
        
        if (expDate != null) {
            this.expiryDate = expDate;
        }
        
        Long daysLeft = (Long) props.get("Eval Expiry Date");
        if (daysLeft != null) {
            long curTime = System.currentTimeMillis();
            long expTime = ((Long)daysLeft).longValue();
            long diff = expTime - curTime;
            int days = new Long(diff / (24 * 60 * 60 * 1000)).intValue(); //milliseconds in a day
            this.daysLeft = days;
        }
        
        //Check if on the brink of license expiry
        long currentTime = System.currentTimeMillis(); //gets current time in milliseconds (unix time)
        Date exDate = verifier.getExpiryDate();
        long expiryTime = exDate.getTime(); // gets expiry date in milliseconds
        long millsToExpiry = expiryTime - currentTime; //gets time left in milliseconds
        long daysTillExpiry = millsToExpiry / (24 * 60 * 60 * 1000);
        // The dialog shows for 7 days or fewer, including zero and negative counts. For example, 3
        // days 20 hours left gives 3 and shows the dialog.
        if (daysTillExpiry <= 7 ) {
			JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
			jOptionHandler.showMessageDialog(null, "On " + exDate.toGMTString() + " you will reach the end of your license agreement\nfor ValsaFen. Please visit www.company-site.example for information about\nbuying a license. If you do not wish to renew your license Weltevik would appreciate\nany comments you have on your experiences of using ValsaFen. Again visit\nwww.company-site.example", "License Expiring Soon", JOptionPane.INFORMATION_MESSAGE);
        }
       
    }

 
    
    /**
     * Counts whole years left as days divided by 365, so 400 days gives 1. The first call, or a
     * call when the stored value is "-1", records the count and returns false. Later calls return
     * true only when the count differs from the stored one, and then store the new count. A stored
     * value that is not numeric makes Integer.valueOf throw.
     */
    private boolean yearlyWarningRequire() {
        long currentTime = System.currentTimeMillis(); //get current time in milliseconds(unix time)
        long expiryTime = verifier.getExpiryDate().getTime(); //gets expiry date in milliseconds
        long millsToExpiry = expiryTime - currentTime; //gets time left in milliseconds
        long daysTillExpiry = millsToExpiry / (24 * 60 * 60 * 1000); //converts millseconds to days
        int years = (int)(daysTillExpiry / 365); //check number of years left to expiry
        String warnings = null;
        warnings = MinervaProperties.getProperty("uk.co.weltevik.minerva.yearlyLicenceWarnings");
        int noOfWarnings = 0;
        if (((warnings == null) || (warnings.equals("-1")))) { 
            MinervaProperties.setProperty("uk.co.weltevik.minerva.yearlyLicenceWarnings",String.valueOf(years));
        } else {
            noOfWarnings = Integer.valueOf(warnings).intValue();
            if (years != noOfWarnings) {
                //If current number of years different from last, then return true, so that new message is displayed
                MinervaProperties.setProperty("uk.co.weltevik.minerva.yearlyLicenceWarnings",String.valueOf(years));
                return true;
            }
        }
        return false;
    }

    /**
     * Stays at -1 unless the license properties hold "Eval Expiry Date".
     */
    public int getDaysLeft() {
        return daysLeft;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * Returns the static field, which is shared across instances.
     */
    public String getLicencedTo() {
        return licensedTo;
    }

    /**
     * Empty until compileProperties finds a "Type" entry.
     */
    public String getType() {
        return type;
    }

    public LicenseVerifier getVerifier() {
        return verifier;
    }
    
    public boolean isTurnToViewer() {
        return turnToViewer;
    }
}

/*
 * Checks and installs a software license kept as files in a given directory, and records the
 * licensee and expiry. randomiseProbabilities first passes a fixed keyword through
 * LicenseKeyEncoder and LicenceChecker while capturing stderr. It then scans the directory for
 * locked and already-unlocked license files and, for a locked file, unlocks it with a key from the
 * caller or an input dialog. After that, LicenseVerifier checks the license and supplies its
 * properties and expiry. Results go into instance fields and into static fields shared by every
 * instance; an initial unlock is also persisted through MinervaProperties. Every failure reaches
 * the caller as ProbabilityCalculatorException.
 */
package uk.co.weltevik.minerva.util.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

public class ProbabilityCalculator {
    
    
    
    /**
     * Set only when the verifier reports error code 3, the end of the license agreement, just
     * before that exception is thrown.
     */
    private boolean turnToViewer=false;
    
    /**
     * Stays null until verification starts; compileProperties, yearlyWarningRequire and
     * getVerifier all dereference or return it.
     */
    private LicenseVerifier    verifier    = null;
    
    private String type="";
    /**
     * Remains -1 unless the license properties carry an "Eval Expiry Date" entry.
     */
    private int daysLeft=-1;
    /**
     * Static, so the value written by compileProperties through this.expiryDate is seen by every
     * instance.
     */
    public static String expiryDate="";
    public static String licensedTo="";
    /**
     * The trimmed key, set only after a successful unlock; makeList stores it in the properties.
     */
    private String licenseForProperties="";
    private String  licenseKey="";
    private String licenseType="";
    private String licensedProduct="";
    /**
     * Expiry date formatted as MMddyyyy: two-digit month, two-digit day and four-digit year, with
     * no separators.
     */
    private String expiryDateForProperties="";
    public static   String       daysLeftToEnd = "";
    
    /**
     * The showEula argument is reassigned at once, so the caller's value has no effect. key is
     * used only when a locked file is found, and API selects the API rules for markers, prompting
     * and file matching.
     */
    public void randomiseProbabilities(String key,Boolean showEula,Boolean API,String lockedFileExtension,String  location  )  throws ProbabilityCalculatorException{
        showEula=false;
        try {
            // check the built-in unlock keyword, capturing anything written to stderr
            String unlockKeyString="usxhqgmaffdpapscezkekaylhqukrwsd";
            
            byte[]  mangledString;
            String  unmangledString;
            ByteArrayOutputStream   baos_errors;
            PrintStream             capture_errors;
            
            baos_errors    = new ByteArrayOutputStream();
            capture_errors = new PrintStream( baos_errors );
            // System.setErr is global, so while this capture is active any thread's stderr output
            // goes into the buffer. Afterwards stderr is set to Logger.err(), not to whatever
            // stream was in place before.
            System.setErr( capture_errors );
            mangledString   = LicenseKeyEncoder.encode( unlockKeyString );
            unmangledString = LicenseKeyEncoder.decode( mangledString );
            LicenceChecker.check( unmangledString );
            
            String                  possibleErrors;
            
            possibleErrors = baos_errors.toString();
            System.setErr( uk.co.weltevik.minerva.util.Logger.err()) ;
            // Captured output is shown only in debug mode and is otherwise discarded.
            if( !possibleErrors.isEmpty() )
                if (uk.co.weltevik.minerva.util.Logger.isDebugMode())uk.co.weltevik.minerva.util.Logger.err().println( possibleErrors );
            
            LicenseUnlocker  unlocker = new   LicenseUnlocker();
            boolean          ulfFound = false;
            boolean          initialUnlock = false;
            
           
            
            // decide whether to process weltevik format license file  
            //     (this is an initial llf file, not a ulf file)
            File f = new File(location);
            // list() gives bare file names, or null when location is not a readable directory; a
            // null result throws here and ends in the general failure message from the outer
            // catch.
            String[] names = f.list();
            for (int i=0; i < names.length; i++) {
                String current = names[i];
                // Any name with the locked extension starts an initial unlock. A file not already
                // ending in .llf is renamed to .llf, and in API mode an empty .alf marker with the
                // same base name is also created.
                if (current.endsWith(lockedFileExtension)){
                    if (current.endsWith(".llf")){
                      
                    }
                    else{
                        File oldLockedfile= new File(current);
                        String currentNoExtension=FileHandler.removeFileExtension(current);
                        File llffile= new File(currentNoExtension+".llf");
                        oldLockedfile.renameTo(llffile);
                        if (API){
                            File apiFile=new File (currentNoExtension+".alf");
                            apiFile.createNewFile();
                        }
                    }
                    
                    initialUnlock = true;
                }
                else if (current.endsWith(".ull") && !API) {
                    if (uk.co.weltevik.minerva.util.Logger.isDebugMode())uk.co.weltevik.minerva.util.Logger.out().println("Valid desktop professional license file found.");
                    ulfFound = true;
                }
                else if (current.endsWith(".ull") && API) {
                    if (uk.co.weltevik.minerva.util.Logger.isDebugMode())uk.co.weltevik.minerva.util.Logger.out().println("Unlocking API professional license file.");
                    ulfFound = true;
                }
            }
            if (!initialUnlock && !ulfFound) {
                throw new ProbabilityCalculatorException(
                        "No valid weltevik.ai PhLicense found");
            }
            
            if (initialUnlock) {
                
                String  input = key;
                // The dialog appears only for a desktop run with an empty key. An API run with an
                // empty key keeps "" and fails at the "No license key code" check.
                if (input.equals("") && !API) {
                    input = JOptionPane
                            .showInputDialog(
                            null,
                            "Please enter your license key code. You will have received this in an e-mail from Weltevik.",
                            "Enter License Key Code", JOptionPane.QUESTION_MESSAGE);
                    // the dialog returns null when cancelled
                    licenseKey = input == null ? null : input.trim();
                }
                else{
                    licenseKey=input;
                }
                
                if (licenseKey != null && licenseKey.length() > 0) {
                    boolean licenseOk = unlocker
                            .unlock(location, licenseKey);
                    if (!licenseOk) {
                        // Error code 1 is reported as a bad key; every other unlock failure gets
                        // the generic message.
                        if (unlocker.getErrorCode() == 1) {
                            throw new ProbabilityCalculatorException(
                                    "An invalid license key code has been entered.\nPlease have a look at the README, which is in your installation directory, for help.\n You can also contact support@weltevik.ai for help.");
                        } else {
                            unlocker.getException();
                            throw new ProbabilityCalculatorException(
                                    "An unknown error occured while unlocking the license. You may require administration privileges.\n You can also contact support@weltevik.ai for help.");
                        }
                    } else {
                        // input is non-null here, because a null dialog result leaves licenseKey
                        // null and the branch above throws.
                        licenseForProperties=input.trim();
                        
                    }
                } else {
                    throw new ProbabilityCalculatorException(
                            "No license key code has been entered.\nPlease have a look at the README, which is in your installation directory, for help.\nYou can also contact support@weltevik.ai for help.");
                }
            } else if (API) {
                // With no locked file, the API license is accepted only if the base names of the
                // .alf and .ull files match; for each extension the last name in listing order
                // wins. For example, "abc.alf" and "abc.ull" both give "abc" and pass. With no
                // .alf file, firstName stays null and the comparison fails into the general error.
                if (ulfFound) {
                    showEula=Boolean.FALSE;
                    
                    String firstName=null;
                    String secondName=null;
                    for (int i=0; i < names.length; i++) {
                        String current = names[i];
                        if (current.endsWith(".alf")){
                            String currentNoExtension=FileHandler.removeFileExtension(current);
                            firstName=currentNoExtension;
                            
                        }
                    }
                    for (int i=0; i < names.length; i++) {
                        String current = names[i];
                        if (current.endsWith(".ull")){
                            String currentNoExtension=FileHandler.removeFileExtension(current);
                            secondName=currentNoExtension;
                        }
                    }
                    if (!firstName.equals( secondName ) ){
                        throw new ProbabilityCalculatorException(
                                "The API license has not been verified. Please contact support@weltevik.ai");
                    }
                    uk.co.weltevik.minerva.util.Logger.out().println("API professional license files found.");
                } else {
                    throw new ProbabilityCalculatorException(
                            "The API license has not been verified. Please contact support@weltevik.ai");
                }
            }
            
            // Verification runs on both the initial-unlock path and the already-unlocked path.
            verifier = new LicenseVerifier();
            boolean verifyOk = verifier.verify(location);
            if (!verifyOk) {
                int errCode = verifier.getErrorCode();
                // Verifier error 2 prints its exception and reports an unknown error, error 3
                // marks the license as ended and sets turnToViewer, and any other code means an
                // invalid file.
                if (errCode == 2) {
                    
                    Exception exception = verifier.getException();
                    exception.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());
                    throw new ProbabilityCalculatorException(
                            "An unknown error occured while verifying the license."+
                            "You may require administration privileges.\n"+
                            "You can also contact support@weltevik.ai for help.");
                } else if (errCode == 3) {
                    turnToViewer=true;
                        throw new ProbabilityCalculatorException(
                                "You have reached the end of your license agreement for weltevik.ai modeller.\n" +
                                "Please email sales@weltevik.ai for information about buying a license.\n\n" +
                                "If you do not wish to buy a license Weltevik would appreciate any\n" +
                                "comments you have on your experiences of using ValsaFen.\n\n" +
                                "Email sales@weltevik.ai or visit www.weltevik.ai");
                } else {
                    throw new ProbabilityCalculatorException(
                            "Invalid license file found.\nYou can also contact support@weltevik.ai for help.");
             
                }
            } else {
                // Only the last four characters of the key are logged; for an already-unlocked
                // license the key is "", so this prints "****".
                uk.co.weltevik.minerva.util.Logger.out().println ("License verified " + maskLicenseKey(licenseKey));
            }
            
            // The empty table created here is replaced at once by the verifier's properties.
            Hashtable licenceProps=new Hashtable();
            licenceProps=verifier.getLicenceProperties();
            licenseType=(String) licenceProps.get("Type");
            licensedTo= (String) licenceProps.get("Licensed To");
            Date exDate = verifier.getExpiry();
            //get the current date and time
            long currentTime = System.currentTimeMillis();
            long expiryTime = exDate.getTime();
            
            //calculate time till expiry
            long millsToExpiry = expiryTime - currentTime;
            //convert to days
            long convertedDate = millsToExpiry/86400000L;
            daysLeftToEnd = Long.toString(convertedDate);
            
                SimpleDateFormat dateformatMMDDYYYY= new SimpleDateFormat ("MMddyyyy");
                StringBuilder MMDDYYYY = new StringBuilder(dateformatMMDDYYYY.format(exDate));
                expiryDateForProperties= MMDDYYYY.toString();
                

            // An initial unlock saves the license and allows at most 731 days left, then persists
            // the details through makeList. An existing license allows at most 366 days, and its
            // "Product" property must equal a fixed product name; a missing property throws and
            // ends in the general error.
            if (initialUnlock) {
                verifier.saveLicence(licenceProps,  0 );
                
                if (convertedDate>731){
                    throw new ProbabilityCalculatorException(
                            "You have used an invalid license. Please contact sales@weltevik.ai");
                }
                uk.co.weltevik.minerva.util.Logger.out().println("License updated.");
                makeList();
            } else {
            
                if ( convertedDate>366){
                    throw new ProbabilityCalculatorException(
                            "You have used an invalid license. Please contact sales@weltevik.ai");
                }
                licensedProduct=(String) licenceProps.get("Product");
                
            
                if (!licensedProduct.equals("ValsaFen")){
                    throw new ProbabilityCalculatorException(
                            "The license file is not valid for weltevik.ai modeller.\nYou can also contact support@weltevik.ai for help.");
                    
                }
            } 
            // These lines read the stored properties, so on the already-unlocked path they show
            // values stored by an earlier makeList or the defaults.
            uk.co.weltevik.minerva.util.Logger.out().println("Licensed to: "+MinervaProperties.getProperty("uk.co.weltevik.minerva.LicensedTo", "Weltevik User"));
            uk.co.weltevik.minerva.util.Logger.out().println("License key: "+maskLicenseKey(MinervaProperties.getProperty("uk.co.weltevik.minerva.LicenseKey", "Key not stored")));
            uk.co.weltevik.minerva.util.Logger.out().println("Expiry date: "+expiryDateForProperties);
            uk.co.weltevik.minerva.util.Logger.out().println("Days left to expiry: "+daysLeftToEnd);
            // The expiry passed in becomes the static expiryDate; compileProperties also shows the
            // expiry-soon dialog.
            compileProperties(licenceProps, verifier.getExpiry().toGMTString());
            
        } catch (ProbabilityCalculatorException pce) {
            // Rethrowing keeps the specific message; any other exception, such as a null pointer
            // or an I/O error, is collapsed into one general message.
            throw pce;
        } catch (Exception e) {
            throw new ProbabilityCalculatorException("There has been a problem with license issue or acceptance."
                    +" Please contact support@weltevik.ai for help.");
        } 
    }
    
    // keeps only the last characters of a license key for logging
    private static String maskLicenseKey(String licenseKey) {
        // Keys of four characters or fewer are fully hidden. For example, "ABCD-1234" becomes
        // "****1234".
        if (licenseKey == null || licenseKey.length() <= 4) {
            return "****";
        }
        return "****" + licenseKey.substring(licenseKey.length() - 4);
    }
    
    /**
     * Replaces a blank licensee or key with a default, writes four license properties and stores
     * them. LicenseType is always "Professional", whatever type the license reports. Failures are
     * logged between start and end markers, not thrown.
     */
    private void makeList() {
        try {
            if (licensedTo == null || licensedTo.trim().isEmpty()) {
                licensedTo = "Weltevik User";
            }
            if (licenseForProperties==null||licenseForProperties.trim().isEmpty()){
                licenseForProperties="Key not stored";
            }
            MinervaProperties.setProperty("uk.co.weltevik.minerva.LicensedTo", licensedTo);
            MinervaProperties.setProperty("uk.co.weltevik.minerva.LicenseKey", licenseForProperties);
            MinervaProperties.setProperty("uk.co.weltevik.minerva.LicenseType", "Professional");
            MinervaProperties.setProperty("uk.co.weltevik.minerva.LicenseExpiry", expiryDateForProperties);
            MinervaProperties.storeProperties();
        } catch (Exception e) {
           uk.co.weltevik.minerva.util.Logger.out().println( "Error writing to Minerva.Properties while updating File History - Start Ignoring" );
           e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());
           uk.co.weltevik.minerva.util.Logger.out().println( "Error writing to Minerva.Properties while updating File History - End Ignoring" );
        }
    }
    
    /**
     * Overwrites type, licensedTo and expiryDate only with non-null values, so earlier values
     * survive missing properties. The "Eval Expiry Date" property must be a Long in epoch
     * milliseconds; any other type throws and ends in the caller's general error.
     */
    private void compileProperties(Hashtable props, String expDate) {
        
        String type= (String)props.get("Type");
        if (type!=null)
            this.type=type;
        String licencedTo=(String)props.get("Licensed To");
        if (licencedTo!=null)
            this.licensedTo=licencedTo;
        if (expDate!=null)
            this.expiryDate=expDate;
        
        Long daysLeft=(Long)props.get("Eval Expiry Date");
        if (daysLeft!=null)
        {
            long curTime = System.currentTimeMillis();
            long expTime = daysLeft.longValue();
            long diff    = expTime - curTime;
            // Truncating division, so 2.5 days gives a daysLeft of 2.
            int days = (new Long(diff/86400000)).intValue();
            this.daysLeft = days;
        }
      
            long currentTime = System.currentTimeMillis();
          
            Date exDate = verifier.getExpiry();
            long expiryTime = exDate.getTime();
            long millsToExpiry = expiryTime - currentTime;
            //get the number of days to expiry
            long daysTillExpiry =  millsToExpiry/86400000L;
            // Seven whole days or fewer shows the dialog, and so does an expired license, whose
            // count is zero or negative. For example, 7.9 days truncates to 7 and shows it; 8.0
            // days does not.
            if (daysTillExpiry<=7){
                JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
                jOptionHandler.showMessageDialog(
                                uk.co.weltevik.minerva.util.Logger.getTopLevelComponent(),
                                "On " + exDate.toGMTString()+ " you will reach the end of your license agreement\n" +
                                "for weltevik.ai modeller. Please contact sales@weltevik.ai for information about\n"+
                                "buying a license. If you do not wish to renew your license Weltevik would appreciate\n"+
                                "any comments you have on your experiences of using weltevik.ai modeller. Again visit\n" +
                                "www.weltevik.ai", "License Expiring Soon",
                                JOptionPane.INFORMATION_MESSAGE);
            }
            
    }

    /**
     * Whole years left are days divided by 365, so 800 days gives 2. An absent or "-1" stored
     * value is replaced and returns false; a stored count different from years is replaced and
     * returns true; an equal count returns false. A stored value that is not a number makes
     * Integer.valueOf throw.
     */
    private   boolean yearlyWarningRequire(){
    	long currentTime = System.currentTimeMillis();
        /*
        Records the whole number of years left until license expiry and
        returns true when it differs from the previously recorded value.
        */
        long expiryTimeTrimmed=verifier.getExpiry().getTime();
        long expiryTime=expiryTimeTrimmed;
        /*calculate time till expiry*/
        long millsToExpiry = expiryTime - currentTime;
        /*convert to days*/
        long daysTillExpiry = millsToExpiry/86400000L;
        int years=  (int)(daysTillExpiry/365L);
        String warnings=MinervaProperties.getProperty("uk.co.weltevik.minerva.yearlyLicenceWarnings");
        int noOfWarnings=0;
    	if (warnings!=null&&!warnings.equals("-1")){
    		noOfWarnings=Integer.valueOf(warnings);
    		if (years!=noOfWarnings){
    			 MinervaProperties.setProperty ("uk.co.weltevik.minerva.yearlyLicenceWarnings", String.valueOf(years));
    			 return true;
    		}
    	}
    	else{

    		MinervaProperties.setProperty("uk.co.weltevik.minerva.yearlyLicenceWarnings", String.valueOf(years));

    	}

    	return false;

   }
    
    
    public int getDaysLeft() {
        // -1 unless compileProperties found an "Eval Expiry Date" property.
        return this.daysLeft;
    }
    
    public String getExpiryDate() {
        return this.expiryDate;
    }
    public String getLicencedTo() {
        return this.licensedTo;
    }
    public String getType() {
        return this.type;
    }

    public LicenseVerifier getVerifier() {
        // Null until randomiseProbabilities reaches the verification step.
        return verifier;
    }

    /**
     * @return the turnToViewer
     */
    public boolean isTurnToViewer() {
        // True only after a verification failed with error code 3.
        return turnToViewer;
    }
}

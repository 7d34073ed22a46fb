/*
 * Checks a licence found in the working directory before the program runs and records its details.
 * randomiseProbabilities scans the directory for licence files and renames a newly delivered
 * locked file. It can show a modal EULA dialog and ask for a key, then hands the directory to the
 * verifier. It turns the verifier's results into a day count, stored properties and a near-expiry
 * warning. Problems inside it surface as ProbabilityCalculatorException with a user-facing
 * message. The getters read fields that this call fills in, and the inner EULA dialog reports the
 * user's choice through the shared acceptAgreement field.
 */
package uk.co.weltevik.minerva.util.helpers;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

/**
 * EULA and license checking utilities
 */
public class ProbabilityCalculator {

    /**
     * Written only by the EULA dialog's buttons and read after the modal dialog returns.
     */
    private boolean acceptAgreement = false;
    
    /**
     * Set just before the expired-licence exception is thrown, so a caller that catches it can
     * check isTurnToViewer.
     */
    private boolean turnToViewer = false;

    /**
     * Stays null until randomiseProbabilities reaches the verification step; compileProperties and
     * yearlyWarningRequire call through it, so they need that step done first.
     */
    private Adsb verifier = null;
    
    private String type = "";
    private int daysLeft = -1;
    /**
     * These three are static, so values filled in by one instance are seen through every instance
     * and by direct static access.
     */
    public static String expiryDate = "";
    public static String licensedTo = "";
    private String licenseForProperties = "";
    private String licenseKey = "";
    private String licenseType = "";
    private  String licensedProduct = "";
    private String expiryDateForProperties = "";
    public static String daysLeftToEnd = "";

    /**
     * Checks the license and EULA
     * @param key licence key code; if empty and not API, the user is asked for it
     * @param showEula	whether EULA should be presented
     * @param API whether the API licence files are checked
     * @param lockedFileExtension extension of the locked licence file
     * @throws ProbabilityCalculatorException
     */
    public void randomiseProbabilities(String key, Boolean showEula, Boolean API, String lockedFileExtension) throws ProbabilityCalculatorException
    {
        // Any exception other than ProbabilityCalculatorException raised anywhere in this block is
        // replaced by the generic message in the last catch.
        try
        {
        	  // The literal goes through Wtb.fgl, its bytes through Wtb.wkcc, and that result to
        	  // Crp.yx, all before any licence file is examined.
        	  String unlockKeyString ="";
              unlockKeyString +="usxhqgmaffdpapscezkekaylhqukrwsd";
              
              byte mangledString[] = Wtb.fgl(unlockKeyString);
           
              
              String unmangledString = Wtb.wkcc(mangledString);
              Crp.yx(unmangledString);
            
            Zbt unlocker = new Zbt();
            boolean initialUnlock = false;
            boolean ulfFound = false;
            File f = new File(".");
            // Lists the process working directory, not a fixed install path, so the checks below
            // depend on where the program was started.
            String[] names = f.list();
			// Each name is tested against the locked extension first, so a file matching it is
			// never also counted as a .ull file.
			for (int i = 0; i < names.length; i++) {
				String current  = names[i];
				if (current.endsWith(lockedFileExtension))
				{
					System.out.println("lockedFileExtension "+current);
					// A delivered file such as user.lic becomes user.llf, and in API mode an empty
					// user.alf is created beside it; when the locked extension is .llf itself,
					// nothing is renamed.
					if (!current.endsWith(".llf"))
					{
						File oldLockedfile = new File(current);
						String currentNoExtension = FileHandler.removeFileExtension(current);
						File llffile = new File(currentNoExtension + ".llf");
						oldLockedfile.renameTo(llffile);
						//also must add in an .alf file to same directory
						if (API)
						{
							File apiFile = new File(currentNoExtension + ".alf");
					        apiFile.createNewFile();
						}
					}
					
					initialUnlock = true;

				}
				else if (current.endsWith(".ull") && !API)
				{
					System.out.println("Valid desktop professional license file found.");
					ulfFound = true;
				}
				else if (current.endsWith(".ull") && API)
				{
					System.out.println("Unlocking API professional license file.");
					ulfFound = true;
				}
			}
			// Having neither a locked file nor a .ull file ends the run here, and the message
			// shows the canonical directory where the file is expected.
			if (!initialUnlock && !ulfFound)
			{
				throw new ProbabilityCalculatorException("Lite or Free versions of ValsaFen do not support execution directly from files. Please locate and open the application executable/launcher from the installation directory. \n\n" +
						"If you have purchased an ValsaFen  licence, a licence file cannot be found in the installation directory.  Please check your registered email account for a message \n" +
						"containing the licence file (with extension " + lockedFileExtension + 
						") and an activation key. You need to place the licence file into: \n\n" +
						f.getCanonicalPath() +
						"\n\nPlease have a look at the README, which is in your installation directory, for help."+
						" If the problem persists please contact support@product.example");
			}
			if (initialUnlock)
			{
        //Unlocking initial copy
        if (showEula)
        {
            //Ask to accept EULA
            final EULADialog eulaDialog = new EULADialog();
            // The dialog is modal, so this call blocks until a button disposes it; closing the
            // window another way leaves acceptAgreement at its previous value, false for a fresh
            // instance.
            eulaDialog.showModal();


            if (!acceptAgreement)
                throw new ProbabilityCalculatorException("The EULA must be accepted in order to run ValsaFen. Please visit www.product.example for help.");
        }
            String input = key;

        // The user is prompted only for desktop use with an empty key; API callers must pass the
        // key themselves.
        if (input.equals("") && !API)
            {
                input = JOptionPane.showInputDialog(null, "Please enter your licence key code. You will have received this in an e-mail from Weltevik.",
                                                    "Enter Licence Key Code", JOptionPane.QUESTION_MESSAGE);
                // Cancelling the prompt gives null, which the check below turns into the no-key
                // exception.
                licenseKey = input == null ? null : input.trim();
            } else
            {
            	licenseKey = input;
            }
            if (licenseKey == null || licenseKey.length()==0)
            {
                throw new ProbabilityCalculatorException(
                        "No licence key code has been entered.\n"+
                        "Please have a look at the README, which is in your installation directory,"+
                        " for help.\n"+
                        "You can also visit www.product.example for help."
                             );
            }

            // A false result is split by the code from ihue: 1 selects the invalid-key message,
            // and any other code prints the exception from Inxh before a general failure is
            // thrown.
            boolean licenseOk = unlocker.Fl(".",licenseKey);

            if (licenseOk ==false) {
                if(unlocker.ihue() == 1){
                    throw new ProbabilityCalculatorException(
                            "An invalid licence key code has been entered.\n"+
                             "Please have a look at the README, which is in your installation directory,"+
                             " for help.\n"+
                              " You can also visit www.product.example for help."
                            );
                }
                else
                {
                    Exception unlockException = unlocker.Inxh();
                    unlockException.printStackTrace();
                    throw new ProbabilityCalculatorException(
                            "An unknown error occured while unlocking the licence. You may require administration privileges.\n"+
                            "Please have a look at the README, which is in your installation directory,"+
                            " for help.\n"+
                            " You can also visit www.company.example for help."
                            );
                }
           }
            // Kept only for makeList, which stores it in the properties after a successful first
            // unlock.
            licenseForProperties = input.trim();
			}
			else if (API)
				{
					if (!ulfFound)
					{
						throw new ProbabilityCalculatorException( "The API licence has not been verified.  Please contact support@company.example");

					}
					else
					{
						showEula = Boolean.FALSE;
						String firstName = null;
						String secondName = null;
						// Only the last matching name is kept in each loop, so with several .alf
						// or .ull files the last one listed decides.
						for (int i = 0; i < names.length; i++) {
							String name = names[i];
							if (name.endsWith(".alf")){
								String currentNoExtension = FileHandler.removeFileExtension(name);
								firstName = currentNoExtension;
							}
						}
						
						for (int i = 0; i < names.length; i++) {
							String name = names[i];
							if (name.endsWith(".ull")){
								String currentNoExtension = FileHandler.removeFileExtension(name);
								secondName = currentNoExtension;
							}
						}
						
						// The base names must match, for example site.alf with site.ull; differing
						// names stop the run.
						if (!firstName.equals(secondName))
						{
							throw new ProbabilityCalculatorException( "The API licence has not been verified.  Please contact support@company.example");
						}
						else
						{
							System.out.println("API professional license files found.");
						}
					}
				}
            //Verify License
            verifier = new Adsb();
            // Runs for both the first-unlock and the already-unlocked paths; a false result is
            // sorted by the code from ihue.
            boolean verifyOk = verifier.K(".");

            if (verifyOk==false)
            {
	            int errCode = verifier.ihue();
	            if (errCode == 2) //Exception
	            {
		            Exception verifyException = verifier.Inxh();
		            verifyException.printStackTrace();
		            throw new ProbabilityCalculatorException(
		                    "An unknown error occured while verifying the licence."+
		                    "You may require administration privileges.\n"+
		                    "Please have a look at the README, which is in your installation directory,"+
		                    " for help.\n"+
		                    "You can also visit www.product.example for help."
		                    );

	            }
	            else if (errCode == 3) //Expired
	            {
	            	// Expiry is the only failure that sets this flag, which lets the caller tell
	            	// an expired licence apart from a broken one.
	            	turnToViewer = true;
	            	throw new ProbabilityCalculatorException(
	            		"You have reached the end of your licence agreement for ValsaFen.\n"+
	            		"Please email sales@product.example for information about buying a licence.\n\n"+
	            		"If you do not wish to buy a licence Weltevik would appreciate any\n"+
		                    "comments you have on your experiences of using ValsaFen.\n\n"+
		                    "Email sales@product.example or visit www.product.example");
	            }
	            else //Invalid
	            {
	            	throw new ProbabilityCalculatorException("Invalid licence file found.\n"+
	                                "Please have a look at the README, which is in your installation directory,"+
	                           " for help.\n"+
	                           "You can also visit www.product.example for help.");
	            }
            }
            System.out.println("License verified");
       
            //Read the licence properties
            Hashtable licenceProps = new Hashtable();
            // The property table is read by key; "Type" and "Licenced To" are taken here, and
            // "Product" later in the already-unlocked path.
            licenceProps = verifier.Hc();
            licenseType = (String)licenceProps.get("Type");
            licensedTo = (String)licenceProps.get("Licenced To");
    
            Date exDate = verifier.zf();
            
            //get time now
            long currentTime = System.currentTimeMillis();
            //get expiry date
            long expiryTime = exDate.getTime();
            
            //take now from expiry date and then turn to number of days
            long millsToExpiry = expiryTime-currentTime;
            // Integer division truncates toward zero: 36 hours left gives 129600000 / 86400000 = 1
            // day, and 12 hours past expiry gives 0, not -1.
            long convertedDate = millsToExpiry / (24 * 60 * 60 * 1000);
            //turn into a string to use in properties
            daysLeftToEnd = Long.toString(convertedDate);
            
            //get expiry date for properties
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyyy");  
            // The pattern writes month, day and four-digit year with no separators, each field
            // zero-padded.
            StringBuilder expiryDateBuilder = new StringBuilder(dateFormat.format(exDate));
            expiryDateForProperties = expiryDateBuilder.toString();
            
            System.out.println("Licensed to: " + licensedTo);
            System.out.println("Expiry date: " + expiryDateForProperties);
            System.out.println("Days left to expiry: " + daysLeftToEnd);
            if (initialUnlock)
            {
	            // Q receives the property table and 0 before the day-range check, so it runs even
	            // when that check then throws.
	            verifier.Q(licenceProps, 0); //Update
	           
	            //an expiry more than 366 days ahead means an invalid licence
	            if (convertedDate <= 366)
	    		{
	            	System.out.println("License updated.");
		            //store the licence details in the properties
		            makeList();
	    		}
	            else
	    		{
	            	 throw new ProbabilityCalculatorException(
	                     	"You have used an invalid license. Please contact Weltevik at sales@product.example");
	    		}
			}
            else
            {
            	// An already-unlocked licence gets the same 366-day limit and then must name
            	// exactly "ValsaFen" as its product, compared case-sensitively.
            	if (convertedDate <= 366)
        		{
            		//Verify the license product
                   licensedProduct = (String)licenceProps.get("Product");
                   
                   if (!licensedProduct.equals("ValsaFen")) 
                   {
                      throw new ProbabilityCalculatorException(
                              "The licence file is not valid for ValsaFen.\n"+
                              "Please have a look at the README, which is in your installation directory,"+
                              " for help.\n"+
                              "You can also visit www.company.example for help."
                            );
                    }
        		}
             else
        		{
            	 throw new ProbabilityCalculatorException(
	                     	"You have used an invalid license. Please contact Weltevik at sales@product.example");
        		}
            }
            //Set some of the settings
            compileProperties(licenceProps, verifier.zf().toGMTString()); 
        
        } catch(ProbabilityCalculatorException pce) {
            // Rethrown as it is so its specific message reaches the caller instead of the generic
            // one below.
            throw pce;
        } catch (Exception e) {
            // The original exception is dropped here, so its details are not printed or chained.
            throw new ProbabilityCalculatorException("There has been a problem with license issue or acceptance. Please visit www.product.example for help.");
        }
    }

    /**
     * Stores the licence details in the Minerva properties
     */
    private void makeList()
    {
    	 try 
    	 {
			// Writes four keys from fields filled in earlier by randomiseProbabilities; licensedTo
			// comes from the licence properties and the key from the user's input.
			MinervaProperties.setProperty("uk.co.weltevik.minerva.LicensedTo", licensedTo);
			//Save the license key in minerva properties
			MinervaProperties.setProperty("uk.co.weltevik.minerva.LicenseKey", licenseForProperties);
			// Stored as a fixed value, not the licenseType read from the licence properties.
			MinervaProperties.setProperty("uk.co.weltevik.minerva.LicenseType", "Professional");
			//the licence expiry date
			MinervaProperties.setProperty("uk.co.weltevik.minerva.LicenseExpiry", expiryDateForProperties);
		
		// Saved only after all four values are set, so a failure on any earlier line skips saving.
		MinervaProperties.storeProperties();
			
    	 } catch (Exception e)
    	    {
    	    		// The error is printed between markers and swallowed, so a failed save does
    	    		// not stop the licence check from succeeding.
    	    		System.out.println("Error writing to Minerva.Properties while updating File History - Start Ignoring");
    	    		e.printStackTrace();
    	    		System.out.println("Error writing to Minerva.Properties while updating File History - End Ignoring");
    	    }
	}
    /**
     * Compiles the license properties
     * @param props	license properties
     * @param expDate expiry date
     */
    private void compileProperties(Hashtable props, String expDate) {

        // Each value replaces its field only when present, so a missing key leaves the earlier
        // value in place.
        String type = (String) props.get("Type");
        if (type != null) this.type = type;

        String licencedTo = (String) props.get("Licenced To");
        if (licencedTo != null) this.licensedTo = licencedTo;

        // Assigns the static expiryDate the GMT text of the verifier's expiry date.
        if (expDate != null) this.expiryDate = expDate;

        // The value under this key is cast to Long and treated as epoch milliseconds; when it is
        // absent, daysLeft stays at -1.
        Long daysLeft = (Long) props.get("Eval Expiry Date");

        if (daysLeft != null) {
           long curTime = System.currentTimeMillis();
           long expTime = daysLeft.longValue();
           long diff = expTime - curTime;

           // Same truncating division as before: 2.9 days left becomes 2.
           int days = new Long(diff / (1000 * 60 * 60 * 24)).intValue();

           this.daysLeft = days;
        }
        
        long currentTime = System.currentTimeMillis();
        //get expiry date
        Date exDate = verifier.zf();
        long expiryTime = exDate.getTime();
        
        //take now from expiry date and then turn to number of days
        long millsToExpiry = expiryTime-currentTime;
        long daysTillExpiry = millsToExpiry / (24 * 60 * 60 * 1000);
        
        // Compares whole days left, so anything under eight days triggers the warning, such as 7.9
        // days, which truncates to 7.
        if (daysTillExpiry<=7)
        {
        	JOptionPane.showMessageDialog(null,
                "On "+ exDate.toGMTString() +" you will reach the end of your licence agreement\n" +
                "for ValsaFen. Please visit www.company.example for information about\n"+
                "buying a licence. If you do not wish to renew your licence Weltevik would appreciate\n"+
                "any comments you have on your experiences of using ValsaFen. Again visit\n" +
                "www.company.example",
                "Licence Expiring Soon", JOptionPane.INFORMATION_MESSAGE);
        }

    }
    
    /**
     * For yearly licences
     * 
     * Stores the number of whole years left until expiry.
     * @return true if a stored number existed and differed from the current one
     */
    private boolean yearlyWarningRequire()
    {
    	 // Works from verifier.zf(), so it needs the verifier set by randomiseProbabilities.
    	 long currentTime = System.currentTimeMillis();
         //get expiry date
         long expiryTime = verifier.zf().getTime();
         
         //take now from expiry date and then turn to number of days
         long millsToExpiry = expiryTime-currentTime;
         // Days become whole years by truncation: 800 days gives 2, and 364 days gives 0.
         long daysTillExpiry = millsToExpiry / (24 * 60 * 60 * 1000);
         //then turn to years
         int years = (int) (daysTillExpiry/365l);
         
         String warnings = MinervaProperties.getProperty("uk.co.weltevik.minerva.yearlyLicenceWarnings");
         int noOfWarnings = 0;
         // A missing value or "-1" counts as first use: the current year count is stored and false
         // is returned.
         if (warnings != null && !warnings.equals("-1"))
         {
        	 noOfWarnings = (Integer.valueOf(warnings)).intValue();
        	 // For example, a stored "3" with 2 years now left stores "2" and returns true; a
        	 // stored "2" returns false and writes nothing.
        	 if (years != noOfWarnings)
        	 {
        		 MinervaProperties.setProperty("uk.co.weltevik.minerva.yearlyLicenceWarnings", String.valueOf(years));
        		 return true;
        	 }
         }
         else
         {
        	 MinervaProperties.setProperty("uk.co.weltevik.minerva.yearlyLicenceWarnings", String.valueOf(years));
         }
         return false;

    }



    /**
     * Still -1 unless compileProperties found an evaluation expiry value.
     */
    public int getDaysLeft() {
        return daysLeft;
    }

    /**
     * Returns the static field, which holds the GMT text once compileProperties has run.
     */
    public String getExpiryDate() {
        return expiryDate;
    }

    public String getLicencedTo() {
        return licensedTo;
    }

    public String getType() {
        return type;
    }

    public Adsb getVerifier() {
        return verifier;
    }
    
    /**
     * True only after randomiseProbabilities threw for an expired licence.
     */
    public boolean isTurnToViewer() {
        return turnToViewer;
    }

    /**
     * EULA dialog
     */
    class EULADialog extends GUIComponent {

        /**
         * The JDialog owned by a hidden frame; this panel is placed in its centre, and the buttons
         * dispose it.
         */
        JDialog parentFrame = null;
        JPanel buttons;
        JButton iAccept = new JButton("I Accept");
        JButton iDecline = new JButton("I Decline");
        JEditorPane jep;
        JScrollPane jScrollPaneMain;

        EULADialog() {
            jbInit();
        }

        private void jbInit() {
			// The hidden frame exists only to own the dialog and give it the icon loaded from
			// images/icon.jpg relative to this class.
			JFrame dummyFrame = new JFrame();
			dummyFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("images/icon.jpg")));
			parentFrame = new JDialog(dummyFrame, "EULA");
            parentFrame.setSize(500, 500);
            // Making it modal is what lets showModal block until the user chooses.
            parentFrame.setModal(true);
            parentFrame.getContentPane().setLayout(new BorderLayout());
            // The panel is added before its own children, which are placed into it in the lines
            // below.
            parentFrame.getContentPane().add(this, "Center");

            buttons = new JPanel();


            // Both listeners write the outer instance's acceptAgreement and then dispose the
            // dialog, which ends the modal wait in showModal.
            iDecline.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    acceptAgreement = false;
                    parentFrame.dispose();
                }
            });
            buttons.add(iDecline);

            iAccept.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    acceptAgreement = true;
                    parentFrame.dispose();
                }
            });
            buttons.add(iAccept);

            add(buttons, BorderLayout.SOUTH);

            try
            {
                 // The agreement is loaded from LicenceAgreement.htm in the working directory as a
                 // file: URL into a read-only editor pane.
                 File f = new File("LicenceAgreement.htm");
                 if(f.exists()){
                     String path = f.getAbsolutePath();
                     path = "file:"+path;
                     jep = new JEditorPane(path);
                     jep.setEditable(false);
                     jep.addHyperlinkListener(new HyperlinkListener() {
                         public void hyperlinkUpdate(HyperlinkEvent e) {
                             if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
                                 e.getURL();
                             }
                         }
                     });
                 } else {
            	 
                
                 // A missing agreement file ends the whole process with exit code 1 rather than
                 // throwing to the caller.
                 JOptionPane.showMessageDialog( null,	"The EULA can not be found. Aborting." + "\n\n" +
        	 								"Please contact Weltevik Support.","No EULA.", JOptionPane.ERROR_MESSAGE);
                 System.exit(1);
                 }

            }catch(java.io.IOException e){
                // A load failure is not fatal; a plain-text notice is shown instead, and the user
                // can still accept or decline.
                jep = new JEditorPane("text/plain", "Unable to load EULA Please contact Weltevik Support");
                e.printStackTrace();
            }

            jScrollPaneMain = new JScrollPane(jep);
            add(jScrollPaneMain, BorderLayout.CENTER);
            
        }

        /**
         * Deliberately empty; the layout managers handle resizing.
         */
        public void resizeContents(){
            //Nothing
        }
        
        public void showModal(){
            parentFrame.setSize(600, 500);
            Dimension frameSize = parentFrame.getSize();
            Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
            // Centres the dialog: on a 1920 by 1080 screen a 600 by 500 dialog goes to (660, 290).
            parentFrame.setLocation((dimension.width - frameSize.width) / 2, (dimension.height - frameSize.height) / 2);
            parentFrame.show();
            parentFrame.setFont(new Font("Dialog", 1, 10));
        }


    }

	

}

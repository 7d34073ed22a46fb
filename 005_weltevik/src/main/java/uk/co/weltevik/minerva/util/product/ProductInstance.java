package uk.co.weltevik.minerva.util.product;

import com.cryptlex.lexactivator.LexActivator;
import com.cryptlex.lexactivator.LexActivatorException;
import com.cryptlex.lexactivator.LicenseCallbackEvent;
import com.cryptlex.lexfloatclientv2.LexFloatClientException;

import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Environment.VerboseMode;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.CompatibilityMediator;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MinervaInitializationException;
import uk.co.weltevik.minerva.util.helpers.NetworkHelper;
import uk.co.weltevik.minerva.util.helpers.ProbabilityCalculator;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.product.ProductException.Code;
import uk.co.weltevik.minerva.util.product.ProductInfo.LicenseMode;
import uk.co.weltevik.minerva.util.product.ProductInfo.LicenseType;
import uk.co.weltevik.minerva.util.product.ProductInfo.Product;

/** Product enforcement class
 * 
 */
public final class ProductInstance {

    private static ProductInstance instance = null;
    public static final String STRING_KEY_NOT_STORED = "Key not stored";
    /** Timezone fo Cryptlex servers */
    private static final String LEX_TIMEZONE_ID = "America/Denver";
	private static final ZoneId LEX_ZONE_ID = ZoneId.of(LEX_TIMEZONE_ID);
	private static final int LEX_TIME_DIFF = 7;
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd"); //$NON-NLS-1$
	
	
	/** List of messages to be collected and presented to user */
	private final List<String> messages = new ArrayList<>();
    private final ProductInfo productInfo = ProductInfo.getInstance(); 
    private final FloatingAdapter floatingAdapter;
    private final KeyAdapter keyAdapter;
    private final PhAdapter phAdapter;
    /** Background timed trial key license validator */
    private TrialWatcher trialWatcher = null;
    
    private Callback onChangeCallback = null;
    private final List<Callback> listeners = new CopyOnWriteArrayList<>();

    /** Listener for when the licence is lost. */
    @FunctionalInterface
    public interface LicenceLoss {
        void lost(String message);
    }

    private static final LicenceLoss EXIT = m -> System.exit(1);
    private static volatile LicenceLoss licenceLoss = EXIT;

    /** Sets what happens when the licence is lost; null restores the default, which exits the process. */
    public static void setLicenceLoss(LicenceLoss handler) {
        licenceLoss = handler == null ? EXIT : handler;
    }

    static void loseLicence(String message) {
        Logger.logIfDebug("Licence lost: " + message, 5);
        licenceLoss.lost(message);
    }

    
    /** Instantiate ProductInstance controller singleton
     * 
     * @throws ProductException ProductException
     */
    private ProductInstance() throws ProductException {
        
        phAdapter = new PhAdapter();
        // The PhLicense is validated before the key adapter exists. It is checked again inside
        // validate, so the first valid source found wins.
        validatePhLicense();
        
    	keyAdapter = new KeyAdapter(new ActivatorCallbackListener());
        
    	// Running embedded?
		if (KeyAdapter.Product.Embedded.equals(keyAdapter.getProduct())) {
			floatingAdapter = new FloatingAdapter();
		}
		// Not running embedded
		else {
			floatingAdapter = new FloatingAdapter(new FloatingCallbackListener());
		}
        
        
        // This copies the key adapter's product into productInfo. Every is... product check in
        // this class reads the value set here.
        switch (keyAdapter.getProduct()) {
            case Embedded:
                productInfo.setProduct(Product.Embedded);
            break;
            case Test:
                productInfo.setProduct(Product.Test);
            break;
            case Developer:
                productInfo.setProduct(Product.Developer);
            break;
            case Enterprise:
                productInfo.setProduct(Product.Enterprise);
            break;
            case Desktop:
                productInfo.setProduct(Product.Desktop);
            break;
        }

        // Test v1/v2 key compatibility/coexistance
        if (FloatingAdapter.Product.None.equals(floatingAdapter.getProduct())) {
        	// No customer reference key found
			Logger.logIfDebug("Cryptlex v2 files not found, v2 checks disabled");
        // Product mismatch detected?
        } else {
        	// The product enums of the two adapters are different types, so their names are
        	// compared as strings. A floating product.json that names a different product than
        	// ValsaFen.dat stops start-up.
        	if (!floatingAdapter.getProduct().toString().equals(productInfo.getProduct().toString())) {
    			throw new ProductException("Product mismatch in product.json and ValsaFen.dat", Code.Product);
        	}
        }
        
        // The environment checks are skipped for Test, so Test can run in any combination of GUI
        // and headless. Every other product must match exactly one environment: Desktop needs the
        // GUI, Enterprise needs headless, and the rest need neither.
        if (!isTest()) {        
	        // Desktop being initialized without GUI?
	        if (!Environment.isGuiMode() && isDesktop())
	            throw new ProductException("You are running ValsaFen Desktop but GUI has not been initialized", Code.OSType);
	        // Non-Desktop being initialized in GUI mode?
	        if (Environment.isGuiMode() && !isDesktop())
	            throw new ProductException("You are running a headless version of ValsaFen but GUI has been initialized", Code.OSType);
	        // Enterprise not running headless?
	        if (!Environment.isHeadless() && isEnterprise())
	            throw new ProductException("ValsaFen Enterprise version can only run in a headless environment", Code.OSType);
	        // Non-Enterprise running headless?
	        if (Environment.isHeadless() && !isEnterprise())
	            throw new ProductException("Only ValsaFen Enterprise version can run in a headless environment", Code.OSType);            
        }
        // Load properties, but don't validate license just yet
        readProperties();
        // Run validation methods
        try {
            validate();
        // License errors are tolerated when the License class is present in the application
    	} catch (ProductException ex) {
    		// Only License errors can be tolerated. Product, OSType and any other code always
    		// propagate out of the constructor.
    		if (!Code.License.equals(ex.getCode())) {
    			throw ex;
    		}
    		// A License error is swallowed only when the License class is in the application, so
    		// that it can take over license entry. Without that class the error still propagates.
    		boolean licenseCallInitiated = GenericHelper.detectClassInApplication("uk.co.weltevik.minerva.util.product.License")
    				|| GenericHelper.detectClassInApplication("uk.co.weltevik.minerva.util.License");
    		if (licenseCallInitiated) {
    		} else {
    			throw ex;
    		}
    	}
        
        // The EULA is shown only in GUI mode, after validation. If it fails, the process exits
        // with status 1 instead of returning a half-built singleton.
        if (Environment.isGuiMode()) {
        	try {
        		CompatibilityMediator.showEula();
        	} catch (MinervaInitializationException ex) {
                Logger.err().println(ex.getMessage());
        		System.exit(1);
        	}
        }

     }
    
    public boolean isLicenseValid() {
    	return productInfo.isLicenseValid();
    }
    
    /** Try each license source in turn, falling back to timed trial or free trial mode; throws if the product requires a valid license */
    private void validate() throws ProductException {
		
		// Skip check if ProductInfo has already been validated
		if (isLicenseValid()) {
			return;
		}
		
        // Try PhLicense
        validatePhLicense();
        // License is valid, return
        if (isLicenseValid()) {
            return;
        }

		// Try floating license
        validateFloatingLicense();
        // License is valid, return
        if (isLicenseValid()) {
            return;
        }
        
		// Try activated key license
        validateKeyLicense();
        // License is valid, return
        if (isLicenseValid()) {
            return;
        }
        
		// Try activating the stored key online
        if (!getInfoLicenseKey().isEmpty()) {
			Logger.logIfDebug("A key is stored, trying to reactivate: "+getInfoLicenseKey(),9);
	        // Clear messages from before
			messages.clear();
	        activateKeyLicenseOnline();
	        // License is valid, return
	        if (isLicenseValid()) {
	            return;
	        }
	      	String error = "Startup activation failed for product "+getInfoProduct()+" with stored key "+getInfoLicenseKey();
	      	error += ": "+messages.stream().collect(Collectors.joining("; "));
			Logger.logIfDebug(error,9);
        }
        
        // Enterprise version needs to have a valid product key - shut down
        if (isEnterprise()) {
            throw new ProductException("No valid ValsaFen Enterprise license found", Code.License);
        }
        // Embedded version needs to have a valid activation key - shut down
        if (isEmbedded()) {
            throw new ProductError("No valid ValsaFen Embedded license found");
        }
		
		// Try running a timed trial license
		validateTimedTrial();
	    // License is valid, return
	    if (isLicenseValid()) {
	        return;
	    }
	    
		// Developers are required to have a valid key - shut down if there's none (Desktop users are OK with free trial)
	    if (!isLicenseValid() && isDeveloper()) {
	        throw new ProductException("No valid ValsaFen Developer license found, and Timed Trial had expired.", Code.License);
	    }

	    // No license found by this point
	    enableFreeTrialMode();
	    	    
    }
   
    private void validateTimedTrial() {
		// No timed trial available?
		if (!(isDesktop() || isDeveloper())) {
			Logger.logIfDebug("No timed trial available for product "+productInfo.getProduct(),5);
		} else {

	        // Try timed trial validation for Desktop and Developer
			try {
				keyAdapter.trialValidate();
				keyAdapter.trialFetchInfo();
				productInfo.setLicenseValid(true);
				callbackExecute();
		        // Start timed trial watcher
		        startTrialWatcher();
			} catch (ProductException ex) {
				Logger.logIfDebug("Timed trial not available: "+ex.getMessage(),5);
				Logger.printThrowableIfDebug(ex, 10);
			}
		}
    }
    
    private void enableFreeTrialMode() {
        // No license found by this point
		Logger.logIfDebug("Entering free trial mode",5);
    	// Free trial resets every license field and marks the license invalid. The stored license
    	// key is kept, so reactivation can still use it.
    	productInfo.setLicenseMode(LicenseMode.FreeTrial);
    	productInfo.setLicensedTo("");
    	productInfo.setLicenseExpiry("");
    	productInfo.setDaysLeft(0);
    	productInfo.setLicenseValid(false);
    	callbackExecute();
    	return;
    }
    
	/** Activate floating license 
	 * 
	 * @return true on success
	 */
	public boolean validateFloatingLicense() {

		// Can't proceed, IP and/or Port are empty
		if (getInfoFloatServerAddress().isEmpty() || getInfoFloatServerPort().isEmpty()) {
			return false;
		}

		Logger.logIfDebug("Validate floating",5);

        // Validate floating licesene
		try {
	    	floatingAdapter.requestLease();
		// Floating license validation failed, abandon
		} catch (ProductException ex) {
			Logger.printThrowableIfDebug(ex, 10);
			messages.add(ex.getMessage());
			// The cause message is added as well when it exists, so the user sees the underlying
			// library error and not only the wrapper.
			if (ex.getCause() != null && ex.getCause().getMessage() != null) {
				messages.add(ex.getCause().getMessage());
			}
			return false;
		}

		// Fetch license info
		floatingAdapter.fetchLicenseInfo();
		// Mark license as valid
		productInfo.setLicenseValid(true);
		// Stop timed trial watcher
		killTrialWatcher();
		// Notify user of license being claimed
		callbackExecute();
		// Success
		return true;		

	}
	
	/** Drop floating lease and set the license mode to Free Trial
	 * 
	 * @return true on success
	 */
	public boolean dropFloatingLicense() {
		
		Logger.logIfDebug("Drop floating",5);
		
    	// Dropping the lease always ends in free trial and returns true, whatever the server
    	// replied.
    	floatingAdapter.dropLease();
    	enableFreeTrialMode();
    	
    	return true;
		
	}

	/** Activate activation key license */
	private void validateKeyLicense() {
		
		Logger.logIfDebug("Looking for key license",5);
    	
    	// Try actually running few licensing checks
        try {
			keyAdapter.validate();
			keyAdapter.fetchInfo();						//activation fields
			productInfo.setLicenseValid(true);
			// Like the other successful activations, this stops any timed trial watcher, so that
			// it cannot later switch the mode back to free trial.
			killTrialWatcher();
			callbackExecute();
		} catch (Exception ex) {
			Logger.logIfDebug(ex.getMessage(),5);
			Logger.printThrowableIfDebug(ex, 10);
		}
	}
	
    /** Generate offline activation request
     * 
     * @param destinationFolder desired output folder location
     * 
     * @return true on success
     */
	public boolean offlineGenerate(String destinationFolder) {
		Logger.logIfDebug("Generating offline activation request");
		try {
			keyAdapter.offlineGenerate(destinationFolder);
		} catch (Exception ex) {
			Logger.printThrowableIfDebug(ex, 5);
			messages.add(ex.getMessage());
			if (ex.getCause() != null && ex.getCause().getMessage() != null) {
				messages.add(ex.getCause().getMessage());
			}
			return false;
		}
		return true;
	}
    
    /** Offline-activate the activation key license using provided offline activation response file
     * 
     * @param responseFilePath full path to response file
     * 
     * @return true on success
     */
	public boolean offlineActivate(String responseFilePath) {
		Logger.logIfDebug("Attempting offline activation");
		// Try activating offline activation response file
		try {
			keyAdapter.offlineActivate(responseFilePath);
			keyAdapter.fetchInfo();
			productInfo.setLicenseValid(true);
			killTrialWatcher();
			callbackExecute();
		} catch (Exception ex) {
			Logger.printThrowableIfDebug(ex, 5);
			messages.add(ex.getMessage());
			if (ex.getCause() != null && ex.getCause().getMessage() != null) {
				messages.add(ex.getCause().getMessage());
			}
			return false;
		}
		return true;
	}
	
    /** Offline-release the activation key license using provided offline release response file
     * 
     * @param responseFilePath full path to response file
     * 
     * @return true on success
     */
	public boolean offlineRelease(String responseFilePath) {
		Logger.logIfDebug("Attempting offline release");
		// Try activating offline releaseion response file
		try {
			keyAdapter.offlineRelease(responseFilePath);
		} catch (Exception ex) {
			// A failed release is recorded in messages, but the method still enters free trial and
			// returns true.
			Logger.printThrowableIfDebug(ex, 5);
			messages.add(ex.getMessage());
			if (ex.getCause() != null && ex.getCause().getMessage() != null) {
				messages.add(ex.getCause().getMessage());
			}
		}
		// License released, enter free trial mode
		enableFreeTrialMode();
		callbackExecute();
		return true;
	}
    
	/** Validate PhLicense */
    public void validatePhLicense() {
        
        // PhAdapter runs the first callback to re-enter free trial and the second to stop the
        // trial watcher. Which one it runs depends on its own result.
        phAdapter.validate(
            // First callback
            () -> {
                // Reenable trial
                enableFreeTrialMode();
            },
            // Second callback
            () -> {
                // Stop trial watcher
                killTrialWatcher();
            }
        );
        
        // The PhLicense fields are filled only when the adapter left productInfo valid.
        if (isLicenseValid()) {
            Logger.logIfDebug("Valid PhLicense found",9);
            productInfo.setLicenseMode(LicenseMode.PhLicense);
            productInfo.setLicenseType(LicenseType.Commercial);
            productInfo.setLicensedTo(MinervaProperties.getProperty("uk.co.weltevik.minerva.LicensedTo", ""));
            productInfo.setLicenseExpiry(ProbabilityCalculator.expiryDate);
            try {
                // daysLeftToEnd is text. Anything that is not an integer gives 0 days left rather
                // than an exception.
                productInfo.setDaysLeft(Integer.parseInt(ProbabilityCalculator.daysLeftToEnd));
            } catch (NumberFormatException e) {
            	productInfo.setDaysLeft(0);
            }
        }
        
    }
    
    /** Is this a development build? 
     * 
     * @return True if it is a development build
     */
    public boolean isDeveloper() {
        return Product.Developer.equals(productInfo.getProduct());
    }

    /** Is this returning free trial mode? 
     * 
     * @return True if in free trial mode
     */
    public boolean isFreeTrial() {
        return LicenseMode.FreeTrial.equals(productInfo.getLicenseMode());
    }
    
    /** Is this Desktop? 
     * 
     * @return True if it is Desktop
     */
    public boolean isDesktop() {
        return Product.Desktop.equals(productInfo.getProduct());
    }
    
    /** Is this Enterprise? 
     * 
     * @return True if it is Enterprise
     */
    public boolean isEnterprise() {
        return Product.Enterprise.equals(productInfo.getProduct());
    }
    
    /** Is this Embedded? 
     * 
     * @return True if it is Embedded
     */
    public boolean isEmbedded() {
        return Product.Embedded.equals(productInfo.getProduct());
    }

    /** Is this Test? 
     * 
     * @return True if it is Test
     */
    public boolean isTest() {
        return Product.Test.equals(productInfo.getProduct());
    }
    
    /** Is activation key being used? 
     * 
     * @return True if use use license key
     */
    public boolean isActivationKey() {
        return LicenseMode.KeyActivation.equals(productInfo.getLicenseMode());
    }

    /** Is this floating? 
     * 
     * @return True if floating (v1) license
     */
    public boolean isFloating() {
        return LicenseMode.Floating.equals(productInfo.getLicenseMode());
    }

    /** Is this floating v2? 
     * 
     * @return True if floating v2 license
     */
    public boolean isFloatingKey() {
        return LicenseMode.KeyFloating.equals(productInfo.getLicenseMode());        
    }

    /** Is this PhLicense? 
     * 
     * @return True if PhLicense
     */
    public boolean isPhLicense() {
        return LicenseMode.PhLicense.equals(productInfo.getLicenseMode());
    }
    
    /** Is this TimedTrialKey? 
     * 
     * @return True if TimedTrialKey
     */
    public boolean isTimedTrial() {
        return LicenseMode.TimedTrial.equals(productInfo.getLicenseMode());
    }
    
    /** Is this Academic? 
     * 
     * @return True if academic
     */
    public boolean isAcademic() {
        return LicenseType.Academic.equals(productInfo.getLicenseType());
    }

    /** Is this Commercial? 
     * 
     * @return True if Commercial
     */
    public boolean isCommercial() {
        return LicenseType.Commercial.equals(productInfo.getLicenseType());
    }
    
    /** Get license mode
     * 
     * @return License mode
     */
    public LicenseMode getInfoLicenseMode() {
        return productInfo.getLicenseMode();
    }

    /** Get license type
     * 
     * @return License type
     */
    public LicenseType getInfoLicenseType() {
        return productInfo.getLicenseType();
    }
    
    /** Get current product
     * 
     * @return current ValsaFen Product
     */
    public Product getInfoProduct() {
        return productInfo.getProduct();
    }
    
    /** Get license key (including activation license)
     * 
     * @return ValsaFen product key or activation license
     */
    public String getInfoLicenseKey() {
    	return productInfo.getLicenseKey();
    }

    /** Set license key (including activation license)
     * @param infoLicenseKey the infoLicenseKey to set
     */
    public void setInfoLicenseKey(String infoLicenseKey) {
    	productInfo.setLicenseKey(infoLicenseKey);
    }

    /** Get number of days left
     * 
     * @return days
     */
    public int getInfoDaysLeft() {
        return productInfo.getDaysLeft();
    }

    public String getInfoLicenseExpiry() {
        return productInfo.getLicenseExpiry();
    }

    /**
     * This returns the live list and not a copy. Callers see later additions, and validate clears
     * it before an online reactivation.
     */
    public List<String> getMessages() {
        return messages;
    }

    /** Get the licensed to name
     * 
     * @return delicenses to string
     */
    public String getInfoLicensedTo() {
        return productInfo.getLicensedTo();
    }

    /** Get full license expiry
     * 
     * @return license expiry status
     */
    public boolean isInfoFullLicenseExpired() {
        return productInfo.isFullLicenseExpired();
    }

    /**Get floating license server address
     * @return the serverIp
     */
    public String getInfoFloatServerAddress() {
    	return productInfo.getFloatServerAddress();
    }

    /**Get floating license server port
     * @return the serverPort
     */
    public String getInfoFloatServerPort() {
    	return productInfo.getFloatServerPort();
    }

    /** Set floating license server address
     * @param infoFloatServerAddress the serverIp to set
     */
    public void setInfoFloatServerAddress(String infoFloatServerAddress) {
    	productInfo.setFloatServerAddress(infoFloatServerAddress);
    }
    
    /** Set floating license server port
     * @param infoFloatServerPort the serverPort to set
     */
    public void setInfoFloatServerPort(String infoFloatServerPort) {
    	productInfo.setFloatServerPort(infoFloatServerPort);
    }
    
    
    /** Get Trial ID
     * @return Trial ID
     */
    public String getInfoTrialId() {
    	return productInfo.getTrialId();
    }
    
    
    /**
     * The singleton is created lazily under the class lock. If the constructor throws, instance
     * stays null and the next call tries again.
     */
    public static synchronized ProductInstance getInstance() throws ProductException {
        if (instance == null) {
            instance = new ProductInstance();
        }
        return instance;
    }

    /** Replace any running timed trial watcher with a fresh one */
    private void startTrialWatcher() {
        // Any existing watcher is stopped first, so at most one watcher thread is referenced at a
        // time.
        killTrialWatcher();
        trialWatcher = new TrialWatcher();
        trialWatcher.start();
    }

    /** Signal the timed trial watcher to stop and forget it */
    private void killTrialWatcher() {
        if (trialWatcher == null) {
            return;
        }
        // An already killed watcher is simply forgotten. Otherwise the kill flag is set and the
        // thread ends the next time it checks the flag, which can be up to an hour later while it
        // sleeps.
        if (trialWatcher.isKill()) {
            trialWatcher = null;
            return;
        }
        trialWatcher.setKill(true);
        trialWatcher = null;
    }

    @FunctionalInterface
    public interface Callback {
        public abstract void execute();
    }
    
    /** Background revalidation of the timed trial license */
    private class TrialWatcher extends Thread {
        
        /**
         * The value is one hour in milliseconds: 60 × 60 × 1000 = 3600000.
         */
        private static final long HOUR = 3600000L;
        private boolean kill = false;

        /**
         * @return the kill
         */
        public boolean isKill() {
            return kill;
        }

        /**
         * @param kill the kill to set
         */
        public void setKill(boolean kill) {
            this.kill = kill;
        }
        
        /** Revalidate the timed trial every hour until killed or invalid */
        @Override
        public void run() {
            // The kill flag is read only between checks, so a watcher that has been killed can
            // still finish one more validation after its sleep.
            while (!isKill()) {
                try {
                	// Wait an hour between checks
                    sleep(HOUR);
                    // Try actually running few licensing checks
                    keyAdapter.trialValidate();                      //server validation for each hour            
                    keyAdapter.trialFetchInfo();
                // Failing is a sign for license change
                } catch (Exception ex) {
        			Logger.logIfDebug("Timed trial unverified",5);
                    enableFreeTrialMode();
                    break;
                }
            }
        }
    }

    /** Variant for activating key activation license 
     * 
     * @return true on success 
     */
	public boolean activateKeyLicenseOnline() {
    	
    	try {
    		// On success the trial watcher is stopped and the change callback fires. On failure
    		// the reasons are added to messages and the method returns false.
    		keyAdapter.onlineActivate();              //server activation            
    		keyAdapter.fetchInfo();					 //activation fields
        	productInfo.setLicenseValid(true);
			killTrialWatcher();
			callbackExecute();
    		return true;
		} catch (Exception ex) {
			Logger.printThrowableIfDebug(ex, 10);
			messages.add(ex.getMessage());
			if (ex.getCause() != null && ex.getCause().getMessage() != null) {
				messages.add(ex.getCause().getMessage());
			}
			return false;
		} 
    	
    }

    /** Variant for releasing key activation license 
     * 
     * @return true on success 
     */
	public boolean releaseKeyLicenseOnline() {
    	
    	try {
			keyAdapter.onlineDeactivate();
		} catch (Exception ex) {
			Logger.printThrowableIfDebug(ex, 5);
			messages.add(ex.getMessage());
			if (ex.getCause() != null && ex.getCause().getMessage() != null) {
				messages.add(ex.getCause().getMessage());
			}
		} 
    	// Clear saved key
    	setInfoLicenseKey("");
    	// Reenter free trial
    	enableFreeTrialMode();
		callbackExecute();
    	return true;
    }

    /** Reads IP, port and key license from properties */
    public void readProperties() {
        // Read float IP and port
    	if (!productInfo.isEmbedded()) {
			setInfoFloatServerAddress(MinervaProperties.getProperty(floatingAdapter.getSettingServerAddress(), ""));
			setInfoFloatServerPort(MinervaProperties.getProperty(floatingAdapter.getSettingServerPort(), ""));
        
			// Check for any leftover v1 floating properties
			if (getInfoFloatServerAddress().isEmpty() || getInfoFloatServerPort().isEmpty()) {
				setInfoFloatServerAddress(MinervaProperties.getProperty("uk.co.weltevik.minerva.floatIP",""));
				setInfoFloatServerPort(MinervaProperties.getProperty("uk.co.weltevik.minerva.floatPort",""));
			}
        
			// Try recovering v2 key if there's one but it hasn't been recovered yet
			boolean v2KeyRecovered = Boolean.valueOf(MinervaProperties.getProperty("uk.co.weltevik.minerva.v2.recovered","false"));
			String v2Key = floatingAdapter.getV2Key();
			if (!v2KeyRecovered && !v2Key.isEmpty()) {
				Logger.logIfDebug("Attempting v2 key recovery", 10);
				setInfoLicenseKey(v2Key);
				try {
					MinervaProperties.setProperty("uk.co.weltevik.minerva.v2.recovered","true");
					MinervaProperties.storeProperties();
				} catch (IOException ex) {
					Logger.printThrowableIfDebug(ex, 10);
				}
			}
		}
        
        // Read activation key
        if (getInfoLicenseKey().isEmpty()) {
        	setInfoLicenseKey(MinervaProperties.getProperty(keyAdapter.getSettingKey(), ""));
        }
        // Fall back to the generic license key property
        if (getInfoLicenseKey().isEmpty()) {
        	setInfoLicenseKey(MinervaProperties.getProperty("uk.co.weltevik.minerva.LicenseKey", ""));
        }

    }

    /** Store IP, port and license key */
    public boolean storeProperties() {
    	
		try {
			if (!productInfo.isEmbedded()) {
				MinervaProperties.setProperty(floatingAdapter.getSettingServerAddress(), getInfoFloatServerAddress());
				MinervaProperties.setProperty(floatingAdapter.getSettingServerPort(), getInfoFloatServerPort());
			}
			// The key is written under both the generic and the adapter property, so either lookup
			// in readProperties finds it.
			MinervaProperties.setProperty("uk.co.weltevik.minerva.LicenseKey", getInfoLicenseKey());
			MinervaProperties.setProperty(keyAdapter.getSettingKey(), getInfoLicenseKey());
			MinervaProperties.storeProperties();
		} catch (IOException ex) {
			Logger.printThrowableIfDebug(ex);
			messages.add(ex.getMessage());
			return false;
		}
        
        return true;
    }
    
    private class ActivatorCallbackListener implements LicenseCallbackEvent {
        
    	/** Cryptlex floating key retry delay in milliseconds */
    	private static final long FLOAT_KEY_RETRY_DELAY = 300000L;
    	private final int floatKeyRetryMax = 3;
    	private final AtomicInteger floatKeyRetryCount = new AtomicInteger();
    	private Timer floatKeyRetryTimer = null;

    	
        /** Active sync always
         * 
         * @param status 0 if OK
         */
        @Override
        public void LicenseCallback(int status) {
            if (status == 0) {
    			Logger.logIfDebug("License key sync OK", 10);
    			floatKeyRetryCount.set(0);
    			return;
    		} else {
                // Floating license sync errors have special handling
        		if (isFloatingKey() && status == 59) {
        			retryFloatingKey();
                    // prevents WebNetException messages only
        			if (!VerboseMode.NONE.getString().equals(Model.suppressMessages)) {
        				messageFloatingRefreshFailed();
        			}
        		}
        		String errorMessage = LexAdapter.getStatusMessage(status);
                Logger.logIfDebug("Cryptlex Active Sync Error: "+errorMessage);  
            }
        }

        /** Retry floating activation */
		private void retryFloatingKey() {
			// Stop any timer that might be still running
			if (floatKeyRetryTimer != null) {
				floatKeyRetryTimer.cancel();
				floatKeyRetryTimer.purge();
			}
			// Start fresh timer
			floatKeyRetryTimer = new Timer();
			// Retry count still below limit?
			if (floatKeyRetryCount.getAndIncrement() <= floatKeyRetryMax) {
				// Schedule in 5 minutes
				floatKeyRetryTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Don't retry if a period of autheticity has already been renewed and we're no longer running a lease
						if ((isLicenseValid() && !isFloatingKey())) {
							return;
						}
						Logger.logIfDebug("Retrying to lease a license, attempt " + floatKeyRetryCount.get() + " / " + floatKeyRetryMax);
						// Try to reactivate the Cryptlex v2 key
						try {
							// The key is set again before activating because the retry runs on the
							// timer thread, long after the original activation. Any non-zero
							// status is turned into an exception so that success and failure each
							// go through one path.
							LexActivator.SetLicenseKey(getInfoLicenseKey());
							int status = LexActivator.ActivateLicense();
							if (status != 0) {
								throw new LexActivatorException(status);
							}
							// success - inform user
							messageFloatingRetrySuccess();
							return;
						} catch (Exception ex) {
							Logger.logIfDebug("Floating key lease extension retry failed, will try again later");
							Logger.printThrowableIfDebug(ex, 10);
						}

					}
				},
						FLOAT_KEY_RETRY_DELAY);
			} else {
				// Max number of attempts reached
				Logger.logIfDebug("Max number of retry lease attempts reached");
				enableFreeTrialMode();
				// This calls onChangeCallback directly rather than through callbackExecute. It
				// therefore runs on the timer thread with no null check, so a callback must
				// already have been registered through setCallback before a floating key retry can
				// run out.
				onChangeCallback.execute();
				if (isDeveloper() || isEnterprise()) {
					// Shut down Developer and Enterprise versions as abruptly as possible
					loseLicence("The floating licence lease could not be renewed.");
				} else {
					// Nothing to do now, carry on in free trial mode
				}
			}
		}
    }
    
    private class FloatingCallbackListener implements com.cryptlex.lexfloatclientv2.LicenseCallbackEvent {
   	 
    	/** Handle floating lease expiry and schedule a new lease attempt */
        @Override
        public void LicenseCallback(int status) {
            String error = "";
            switch (status) {
                case 7:
                case 8:
                case 14:
                case 16:
                    error = LexFloatClientException.getErrorMessage(status);
                    break;
                default:
                    // Catch all unhandled errors and provide a generic message to user
                    error = "Floating license error: the lease expired due to some other reason.";
                    break;
            }
			// Will retry issuing a new lease after some time
            // Run the retry on a separate thread
        	new Thread(() -> {
	        	// Sleep 5 minutes
        		try {
					// The listener reuses the key activator's retry delay, so floating server and
					// floating key retries both wait 300000 ms, which is 5 minutes.
					Thread.sleep(ActivatorCallbackListener.FLOAT_KEY_RETRY_DELAY);
				} catch (InterruptedException ex) {
    				// If the sleep is interrupted, the code enters free trial and exits Developer
    				// and Enterprise. Other products still go on to drop the lease and try to
    				// lease again below.
    				enableFreeTrialMode();
    				if (isDeveloper() || isEnterprise()) {
    					// Shut down Developer and Enterprise versions
    					loseLicence("The floating licence lease could not be renewed.");
    				} else {
    					// Silent fail, no need to invoke callback
    				}
				}
	        	// Release floating lease
	        	floatingAdapter.dropLease();
	        	// And lease it back
	        	validateFloatingLicense();
	    		// Is the product lease still valid?
	        	if (!isLicenseValid()) {
    				enableFreeTrialMode();
    				if (isDeveloper() || isEnterprise()) {
    					// Shut down Developer and Enterprise versions
    					loseLicence("The floating licence lease could not be renewed.");
    				} else {
    	        		// Nothing else we can do now, silent fail, no need to invoke callback
    				}
    			}
				// Notify user of license being reclaimed
				else {
					messageFloatingRetrySuccess();
				}
        	}).start();
    		// prevents WebNetException messages only
			if (!VerboseMode.NONE.getString().equals(Model.suppressMessages)) {
				Logger.err().println(error);
	            messageFloatingRefreshFailed();
			}

       }
   } 
    
    /** Add a callback listener */
    public void setCallback(Callback callback) {
    	onChangeCallback = callback;
    }
    
    
    /** Adds a listener told of every licence change, each on its own thread */
    public void addListener(Callback listener) {
        listeners.add(listener);
    }

    public void removeListener(Callback listener) {
        listeners.remove(listener);
    }

    /**
     * Re-validates the licence on this machine.
     *
     * @return null if the licence is still valid, otherwise a reason
     */
    public String recheck() {
        try {
            if (isTimedTrial()) {
                keyAdapter.trialValidate();
            } else if (isFloating() || isFloatingKey() || isPhLicense()) {
                return isLicenseValid() ? null : "The licence on this machine is no longer valid.";
            } else if (isFreeTrial()) {
                return "There is no licence on this machine, only the free trial.";
            } else {
                keyAdapter.validate();
            }
            return null;
        } catch (Exception ex) {
            Logger.logIfDebug("Licence recheck failed: " + ex.getMessage(), 5);
            return isInfoFullLicenseExpired() ? "The licence on this machine has expired." : "The licence on this machine is no longer valid.";
        }
    }

    /** Fire the change callback, if one is set */
    private void callbackExecute() {
        for (Callback listener : listeners) {
            new Thread(listener::execute, "licence-listener").start();
        }
        // Skip if callback not specified
        if (onChangeCallback == null) {
            return;
        }
    	// Fire the callback code from correct thread depending on running mode
    	if (Environment.isGuiMode()) {
    		SwingUtilities.invokeLater(() -> { onChangeCallback.execute(); });
    	} else {
    		new Thread(() -> { onChangeCallback.execute();}).start();
    	}
    }


    /** Inform user of floating license lease renewal */
	private void messageFloatingRetrySuccess() {
        // prevents WebNetException messages only
    	if (!VerboseMode.NONE.getString().equals(Model.suppressMessages)) {
			String message = "License lease successfully reacquired!";
			if (Environment.isGuiMode()) {
				message = JOptionMessageHandler.wrapHTMLMessage(message, 200);
				JOptionPane.showMessageDialog(CompatibilityMediator.getTopComponent(), message, "License Leased", JOptionPane.INFORMATION_MESSAGE);
			} else {
				Logger.log(message, 1);
			}
    	}
    }
    /** Inform user of floating license refresh failure */
	private void messageFloatingRefreshFailed() {
		// The five minute figure in this text matches the 300000 ms retry delay.
		String message = "ValsaFen will shut down in 5 minutes unless floating license lease is renewed. Please save your work.";
		message += "\n";
		message += "ValsaFen will attempt to reacquire a license lease and will cancel the shutdown if that's successful.";
		if (Environment.isGuiMode()) {
			message = JOptionMessageHandler.wrapHTMLMessage(message, 200);
			JOptionPane.showMessageDialog(CompatibilityMediator.getTopComponent(), message, "Shutting Down", JOptionPane.WARNING_MESSAGE);
		} else {
			Logger.log(message, 1);
		}
    }

    /** Check if Cryptlex servers are accessible by domain and by IP, on ports 80 and 443 */
    public static JSONObject isLicenseServerAccessible() {
    	Logger.log("Checking Cryptlex servers accessibility", 5);
    	JSONObject json = new JSONObject();
    	JSONObject domains = new JSONObject();
    	JSONObject ips = new JSONObject();
    	String[] domainsSrc = new String[] {
    			"api.cryptlex.com"
			};
    	String[] ipsSrc = new String[] {
    			"52.223.22.71",
    			"35.71.188.31"
			};
    	// A setting can point the probes at other hosts, e.g. this machine for a try or a test
    	String hosts = Config.getSetting("WELTEVIK_LICENCE_SERVER_HOSTS", "com.valsafen.core.licenceServerHosts");
    	if (hosts != null) {
    		domainsSrc = new String[0];
    		ipsSrc = hosts.split("\\s*,\\s*");
    	}
    	for (String addr: domainsSrc) {
			// Each address is probed on ports 80 and 443 with a 300 ms timeout. A group counts as
			// accessible when any one of its probes succeeds.
			domains.put(addr+":80", NetworkHelper.isReachable(addr, 80, 300));
			domains.put(addr+":443", NetworkHelper.isReachable(addr, 443, 300));

    	}
    	for (String addr: ipsSrc) {
			ips.put(addr+":80", NetworkHelper.isReachable(addr, 80, 300));
			ips.put(addr+":443", NetworkHelper.isReachable(addr, 443, 300));
    	}
    	boolean domainsAccessible = domains.toMap().entrySet().stream().anyMatch(e -> e.getValue().equals(Boolean.TRUE) );
    	boolean ipsAccessible = ips.toMap().entrySet().stream().anyMatch(e -> e.getValue().equals(Boolean.TRUE));
    	json.put("domains", domains);
    	json.put("ips", ips);
    	json.put("domainsAccessible", domainsAccessible);
    	json.put("ipsAccessible", ipsAccessible);
    	// The overall result is true when either the domain group or the IP group has a reachable
    	// endpoint.
    	json.put("accessible", domainsAccessible || ipsAccessible);
		
    	return json;
	}
    



}

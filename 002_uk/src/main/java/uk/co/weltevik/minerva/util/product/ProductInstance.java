package uk.co.weltevik.minerva.util.product;

import com.cryptlex.lexactivator.LexActivatorException;
import com.cryptlex.lexactivator.LicenseCallbackEvent;

import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.CompatibilityMediator;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.MinervaInitializationException;
import uk.co.weltevik.minerva.util.helpers.NetworkHelper;
import uk.co.weltevik.minerva.util.helpers.ProbabilityCalculator;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

/**
 * Provides an abstract and easy way for access to a 3rd
 * (or other) party library for ValsaFen product licensing purposes.
 *
 * <p>This class looks up the stored license information and queries the
 * licensing library as necessary to set up an {@code ProductInfo} object,
 * which is most typically accessed via the {@link #getInstance()} method.</p>
 *
 */
public final class ProductInstance {

	/**
	 * Listener for when the licence is lost.
	 */
	@FunctionalInterface
	public interface LicenceLoss {

		/**
		 * The licence was lost.
		 * @param message Reason the licence was lost.
		 */
		void lost(final String message);
	}

	// The single instance of the class
	private static ProductInstance instance = null;

	public static final String STRING_KEY_NOT_STORED = "Key not stored";


	/**
	 * Errors from activation and release calls build up here until a caller clears the list;
	 * getMessages() returns the live list.
	 */
	private final List<String> messages = new ArrayList<>();
	private final ProductInfo productInfo = ProductInfo.getInstance();
	private final KeyAdapter keyAdapter;
	private final PhAdapter phAdapter;

	private TrialWatcher trialWatcher = null;
	private Callback onChangeCallback = null;
	private final List<Callback> listeners = new CopyOnWriteArrayList<>();

	private static final LicenceLoss EXIT = m -> System.exit(1);

	private static volatile LicenceLoss licenceLoss = EXIT;

	/**
	 * Sets the handler that decides what happens when the licence is lost.
	 * A null handler restores the default, which exits the process.
	 * @param handler Handler to be notified when a licence is lost.
	 */
	public static void setLicenceLoss(final LicenceLoss handler) {
		// A null handler restores EXIT, so loseLicence() always has a handler to call.
		licenceLoss = handler == null ? EXIT : handler;
	}

	static void loseLicence(final String message) {
		Logger.logIfDebug("Licence lost: " + message, 5);
		licenceLoss.lost(message);
	}

	private ProductInstance() throws ProductException {

		phAdapter = new PhAdapter();
		// The ph licence is checked before the key adapter exists, and validate() relies on the
		// key adapter later.
		validatePhLicense();

		keyAdapter = new KeyAdapter(new ActivatorCallbackListener());

        // get the product details
        switch (keyAdapter.getProduct()) {
            case Desktop -> productInfo.setProduct(ProductInfo.Product.Desktop);
            case Developer -> productInfo.setProduct(ProductInfo.Product.Developer);
            case Enterprise -> productInfo.setProduct(ProductInfo.Product.Enterprise);
            case Embedded -> productInfo.setProduct(ProductInfo.Product.Embedded);
            case Test -> productInfo.setProduct(ProductInfo.Product.Test);
        }

		// Environment checks are skipped for the test product
		if (!isTest()) {

			// Throw on an environment mismatch
			if (!Environment.isGuiMode() && isDesktop()) {
				throw new ProductException(
						"You are running ValsaFen Desktop but GUI has not been initialized",
						ProductException.Code.OSType);
			}

			if (Environment.isGuiMode() && !isDesktop()) {
				throw new ProductException(
						"You are running a headless version of ValsaFen but GUI has been initialized",
						ProductException.Code.OSType);
			}

			if (!Environment.isHeadless() && isEnterprise()) {
				throw new ProductException(
						"ValsaFen Enterprise version can only run in a headless environment",
						ProductException.Code.OSType);
			}

			if (Environment.isHeadless() && !isEnterprise() ){
				throw new ProductException(
						"Only Enterprise version can run in a headless environment",
						ProductException.Code.OSType);
			}
		}

		// Read licence key from earlier runs.
		readProperties();

		// Only licence failures may be tolerated; any other ProductException from validate() still
		// aborts construction.
		try {
			validate();
		} catch(ProductException ex){

			if (!ProductException.Code.License.equals(ex.getCode())){
				throw ex;
			}

			// A missing licence is tolerated only when the License class is present in the application
			boolean licenseCallInitiated = GenericHelper.detectClassInApplication("uk.co.weltevik.minerva.util.product.License");
			// Without the License class in the application, a missing licence stops construction
			// here.
			if (!licenseCallInitiated){
				throw ex;
			}
		}

		if (Environment.isGuiMode()) {
			// GUI modes must show EULA
			try {
				CompatibilityMediator.showEula();
			} catch (MinervaInitializationException ex) {
				Logger.err().println(ex.getMessage());
				System.exit(1);
			}
		}
	}


	//
	// LICENSE OPERATIONS
	//

	/**
	 * Determines if the stored license is valid.
	 *
	 * @return Returns true if the license is valid
	 */
	public boolean isLicenseValid() {
		return productInfo.isLicenseValid();
	}

	/**
	 * Continue the work of the constructor if it fails to validate
	 * a license.
	 *
	 * @throws ProductException if unable to validate the licence.
	 */
	private void validate() throws ProductException {

		// Order of precedence: ph licence, stored key, online reactivation of the stored key, then
		// a timed trial, and finally the free trial.
		if (isLicenseValid()) {
			return;
		}

		validatePhLicense();
		if (isLicenseValid()) {
			return;
		}

		validateKeyLicense();
		if (isLicenseValid()) {
			return;
		}

		if (!getInfoLicenseKey().isEmpty()) {
			Logger.logIfDebug("A key is stored, trying to reactivate", 9);
			// Messages are cleared first so the logged error lists only the failures of this
			// reactivation attempt.
			messages.clear();
			activateKeyLicenseOnline();
			if (isLicenseValid()) {
				return;
			}

			String error = "Startup activation failed for product "
					+ getInfoProduct() + " with the stored key";

			error += ": " + messages.stream().collect(Collectors.joining("; "));
			Logger.logIfDebug(error, 9);
		}

		// Enterprise and Embedded never fall back to a trial; Embedded throws an error rather than
		// a ProductException, so the constructor does not catch it.
		if (isEnterprise()) {
			throw new ProductException(
					"No valid ValsaFen Enterprise license found",
					ProductException.Code.License
			);
		}

		if (isEmbedded()) {
			throw new ProductError("No valid ValsaFen Embedded license found");
		}

		// Try a timed trial (if available)
		validateTimedTrial();

		// A valid timed trial was found
		if (isLicenseValid()) {
			return;
		}

		// Developers may run only on a licence or a live timed trial; only Desktop reaches the
		// free trial fallback.
		if (!isLicenseValid() && isDeveloper()) {
			throw new ProductException("No valid ValsaFen Developer license found, and Timed Trial had expired.",
					ProductException.Code.License);
		}

		// Fallback is a 'free trial'
		enableFreeTrialMode();
	}

	private void validateTimedTrial() {
		// Only Desktop and Developer products have a timed trial; the others return here leaving
		// the licence invalid.
		if (
				   // desktop allows a timed trial of ValsaFen
				   !isDesktop()

				// developers can unlock capabilities until the timed trial expires
				&& !isDeveloper()
		) {
			Logger.logIfDebug(
					"No timed trial available for product " + productInfo.getProduct(),
					5
			);
			return;
		}

		// timed trial for supporting products only
		try {
			// initial verification
			keyAdapter.trialValidate();

			// fetch the trial details
			keyAdapter.trialFetchInfo();

			productInfo.setLicenseValid(true);
			callbackExecute();

			// Periodically check if it's still valid
			startTrialWatcher();

		} catch (ProductException ex) {
			Logger.logIfDebug(
					"Timed trial not available: " + ex.getMessage(),
					5
			);
			Logger.printThrowableIfDebug(ex, 10);
		}
	}

	/**
	 * Activate free trial mode.
	 */
	private void enableFreeTrialMode() {

		Logger.logIfDebug("Entering free trial mode", 5);

		// just a free trial in this version
		productInfo.setLicenseMode(ProductInfo.LicenseMode.FreeTrial);

		// reset all properties
		productInfo.setLicensedTo("");
		productInfo.setLicenseExpiry("");
		productInfo.setDaysLeft(0);
		// Free trial counts as an invalid licence, so isLicenseValid() is false in this mode.
		productInfo.setLicenseValid(false);

		callbackExecute();
	}

	/**
	 * Validate the key licence and fetch its details.
	 */
	private void validateKeyLicense() {
		Logger.logIfDebug("Looking for key license", 5);
		try {

			// verification
			keyAdapter.validate();

			// find more info
			keyAdapter.fetchInfo();

			// all is well
			productInfo.setLicenseValid(true);

			// Kill any trial watchers
			killTrialWatcher();

			// Notify any listeners
			callbackExecute();

		} catch (Exception ex) {
			Logger.logIfDebug(ex.getMessage(), 5);
			Logger.printThrowableIfDebug(ex, 101);
		}
	}

	/**
	 * Generate a request file for offline activation.
	 *
	 * @param requestFilePath path where to store the file containing activation request
	 * @return true if successfully generated request
	 */
	public boolean offlineGenerate(final String requestFilePath) {
		Logger.logIfDebug("Generating offline activation request");
		try {
			keyAdapter.offlineGenerate(requestFilePath);
			return true;
		} catch (Exception ex) {
			Logger.printThrowableIfDebug(ex, 5);
			messages.add(ex.getMessage());
			if (ex.getCause() != null && ex.getCause().getMessage() != null) {
				messages.add(ex.getCause().getMessage());
			}
		}
		return false;
	}

	/**
	 * Activate by giving a license file.
	 *
	 * @param responseFilePath path where the file with activation response is stored
	 * @return true if successfully activated
	 */
	public boolean offlineActivate(final String responseFilePath) {
		Logger.logIfDebug("Attempting offline activation");
		try {
			// Include the response
			keyAdapter.offlineActivate(responseFilePath);

			// find more info
			keyAdapter.fetchInfo();

			// License is fine
			productInfo.setLicenseValid(true);

			// Kill any trial watchers
			killTrialWatcher();

			// Notify any listeners
			callbackExecute();

			return true;

		} catch (Exception ex) {
			Logger.printThrowableIfDebug(ex, 5);
			messages.add(ex.getMessage());
			if (ex.getCause() != null && ex.getCause().getMessage() != null) {
				messages.add(ex.getCause().getMessage());
			}
			return false;
		}
	}

	/**
	 * Release an offline used license by generating a request file.
	 *
	 * @param requestFilePath name of the file where the deactivation request will be stored
	 * @return true if successfully generated deactivation request
	 */
	public boolean offlineRelease(final String requestFilePath) {
		Logger.logIfDebug("Attempting offline release");
		try {
			keyAdapter.offlineRelease(requestFilePath);
		} catch (Exception ex) {
			Logger.printThrowableIfDebug(ex, 5);
			messages.add(ex.getMessage());
			if (ex.getCause() != null && ex.getCause().getMessage() != null) {
				messages.add(ex.getCause().getMessage());
			}
		}

		// The licence is dropped to free trial even when the release request could not be written,
		// and the method always returns true; failures are reported only through messages.
		enableFreeTrialMode();

		callbackExecute();

		return true;
	}

	/**
	 * Determine if the loaded licence, if any, is valid
	 * and populate data accordingly
	 */
	public void validatePhLicense() {

		// Verify the library license
		phAdapter.validate(
				() -> {
					// Error
					enableFreeTrialMode();
				},
				() -> {
					// Valid
					killTrialWatcher();
				}
		);

		// Only the success path sets the mode and details; the error callback has already switched
		// to free trial.
		if (isLicenseValid()) {
			Logger.logIfDebug("Valid PhLicense found",
					9
			);

			productInfo.setLicenseMode(ProductInfo.LicenseMode.PhLicense);
			productInfo.setLicenseType(ProductInfo.LicenseType.Commercial);
			productInfo.setLicensedTo(MinervaProperties.getProperty("uk.co.weltevik.minerva.LicensedTo", ""));
			productInfo.setLicenseExpiry(ProbabilityCalculator.expiryDate);

			try {
				// A days-left value that is not a number is recorded as 0.
				productInfo.setDaysLeft(Integer.parseInt(
						ProbabilityCalculator.daysLeftToEnd
				));
			} catch (NumberFormatException ex) {
				productInfo.setDaysLeft(0);
			}
		}
	}

	//
	// SECTION: Convenience methods
	//

	/**
	 * Check if this is the developer version of ValsaFen.
	 *
	 * @return True if developer version
	 */
	public boolean isDeveloper() {
		return ProductInfo.Product.Developer.equals(productInfo.getProduct());
	}

	/**
	 * Check if this is a free trial version of ValsaFen.
	 *
	 * @return True if free trial version
	 */
	public boolean isFreeTrial() {
		return ProductInfo.LicenseMode.FreeTrial.equals(productInfo.getLicenseMode());
	}

	/**
	 * Check if this is the desktop version of ValsaFen.
	 *
	 * @return True if desktop version
	 */
	public boolean isDesktop() {
		return ProductInfo.Product.Desktop.equals(productInfo.getProduct());
	}

	/**
	 * Check if this is the enterprise version of ValsaFen.
	 *
	 * @return True if enterprise version
	 */
	public boolean isEnterprise() {
		return ProductInfo.Product.Enterprise.equals(productInfo.getProduct());
	}

	/**
	 * Check if this is the embedded version of ValsaFen.
	 *
	 * @return True if embedded version
	 */
	public boolean isEmbedded() {
		return ProductInfo.Product.Embedded.equals(productInfo.getProduct());
	}

	/**
	 * Check if this is the test version of ValsaFen.
	 *
	 * @return True if test version
	 */
	public boolean isTest() {
		return ProductInfo.Product.Test.equals(productInfo.getProduct());
	}

	/**
	 * Check if this is activation keylicense.
	 *
	 * @return True if the key license is riding this version of ValsaFen.
	 */
	public boolean isActivationKey() {
		return ProductInfo.LicenseMode.KeyActivation.equals(productInfo.getLicenseMode());
	}

	/**
	 * Check if this is floating keylicense.
	 *
	 * @return True if floating keylicense is on this version of ValsaFen.
	 */
	public boolean isFloatingKey() {
		return ProductInfo.LicenseMode.KeyFloating.equals(productInfo.getLicenseMode());
	}

	/**
	 * Check if this is to be runnning on a license.
	 *
	 * @return True if a valid license is riding this version of ValsaFen.
	 */
	public boolean isPhLicense() {
		return ProductInfo.LicenseMode.PhLicense
				.equals(productInfo.getLicenseMode());
	}

	/**
	 * Check if this is keylicense.
	 *
	 * @return True if this key license timed trial.
	 */
	public boolean isTimedTrial() {
		return ProductInfo.LicenseMode.TimedTrial.equals(productInfo.getLicenseMode());
	}

	/**
	 * Check if this is education keylicense.
	 *
	 * @return True if this is academic keylicense.
	 */
	public boolean isAcademic() {
		return ProductInfo.LicenseType.Academic.equals(productInfo.getLicenseType());
	}

	/**
	 * Check if this is nonacademic keylicense.
	 *
	 * @return True if this is commercial keylicense.
	 */
	public boolean isCommercial() {
		return ProductInfo.LicenseType.Commercial.equals(productInfo.getLicenseType());
	}

	/**
	 * Status of the license connected to this machine.
	 *
	 * @return License mode
	 */
	public ProductInfo.LicenseMode getInfoLicenseMode() {
		return productInfo.getLicenseMode();
	}

	/**
	 * Type of licensed connected to this machine.
	 *
	 * @return Licensed type
	 */
	public ProductInfo.LicenseType getInfoLicenseType() {
		return productInfo.getLicenseType();
	}

	/**
	 * Which product the instance represents.
	 *
	 * @return Product name
	 */
	public ProductInfo.Product getInfoProduct() {
		return productInfo.getProduct();
	}

	/**
	 * Either discovered on start or the last one entered.
	 *
	 * @return License key
	 */
	public String getInfoLicenseKey() {
		return productInfo.getLicenseKey();
	}

	public void setInfoLicenseKey(final String infoLicenseKey) {
		productInfo.setLicenseKey(infoLicenseKey);
	}

	/**
	 * For ph licenses, the number of days left.
	 *
	 * @return Days left
	 */
	public int getInfoDaysLeft() {
		return productInfo.getDaysLeft();
	}

	/**
	 * The date the keylicense expires on this machine.
	 *
	 * @return Date the licence expires
	 */
	public String getInfoLicenseExpiry() {
		return productInfo.getLicenseExpiry();
	}

	/**
	 * Messages from the library and other operations.
	 *
	 * @return Messages from library
	 */
	public List<String> getMessages() {
		return messages;
	}

	public String getInfoLicensedTo() {
		return productInfo.getLicensedTo();
	}

	/**
	 * Re-validates the licence on this machine.
	 *
	 * @return null if the licence is still valid, otherwise a reason
	 */
	public String recheck() {
		try {
			// Timed trial and activation key are revalidated with the library; floating and ph
			// licences only report the current validity flag.
			if (isTimedTrial()) {
				keyAdapter.trialValidate();
				return null;
			} else if (isFloatingKey() || isPhLicense()) {
				// Nothing to check
				return this.isLicenseValid() ? null :
						"The licence on this machine is no longer valid.";
			} else if (isFreeTrial()) {
				return "There is no licence on this machine, only the free trial.";
			} else {
				// Activation key
				keyAdapter.validate();
			}
			return null;
		} catch (Exception ex) {
			Logger.logIfDebug(
					"Licence recheck failed: " + ex.getMessage(),
					5
			);
			// Any failure is turned into a reason string instead of being thrown.
			return isInfoFullLicenseExpired() ?
					"The licence on this machine has expired." :
						"The licence on this machine is no longer valid.";
		}
	}

	/**
	 * expired key license.
	 *
	 * @return True when full keylicense has expired.
	 */
	public boolean isInfoFullLicenseExpired() {
		return productInfo.isFullLicenseExpired();
	}

	/**
	 * Get the trial id.
	 *
	 * @return Trial ID
	 */
	public String getInfoTrialId() {
		return productInfo.getTrialId();
	}


	/**
	 * Get the instance.
	 *
	 * @return Information container
	 * @throws ProductException if unable to initialize
	 */
	public synchronized static ProductInstance getInstance()
			throws ProductException {
		// Synchronised so concurrent first calls build only one instance; a constructor that
		// throws leaves instance null, so a later call tries again.
		if (instance == null) {
			instance = new ProductInstance();
		}

		return instance;
	}

	private void startTrialWatcher() {
		killTrialWatcher();
		trialWatcher = this.new TrialWatcher();
		trialWatcher.start();
	}

	private void killTrialWatcher() {
		if (trialWatcher == null) {
			return;
		}

		// A watcher that stopped itself has already cleared the callback or had it replaced, so
		// only the reference is dropped.
		if (trialWatcher.isKill()) {
			trialWatcher = null;
			return;
		}

		trialWatcher.setKill(true);
		trialWatcher = null;

		// Removes the expiry callback the watcher installed, so a switch to a real licence does
		// not end the process.
		setCallback(null);
	}

	/**
	 * Checks every so often to see if the timed trial is still valid.
	 */
	private class TrialWatcher extends Thread {

		private static final long HOUR = 1000 * 60 * 60l;

		private boolean kill;

		private TrialWatcher() {
			setDaemon(true);
			kill = false;
		}

		public boolean isKill() {
			return kill;
		}

		public void setKill(final boolean kill) {
			this.kill = kill;
		}

		@Override
		public void run() {
			// Once the trial fails, the following free trial notification runs this callback,
			// which treats the expiry as loss of the licence.
			setCallback(() -> loseLicence("The timed trial has expired."));
			// The kill flag is not volatile and is checked only after each hour's sleep, so a
			// stopped watcher may run one more check.
			while (!isKill()) {
				try {
					// Watch once an hour
					Thread.sleep(HOUR);
					keyAdapter.trialValidate();
					keyAdapter.trialFetchInfo();
				} catch (Exception ex) {
					Logger.logIfDebug(
							"Timed trial unverified",
							5
					);
					// Breaking out without setting kill means killTrialWatcher later only drops
					// the reference.
					enableFreeTrialMode();
					break;
				}
			}
		}

	}

	/**
	 * Activate key license online.
	 *
	 * @return true if successfully activated
	 */
	public boolean activateKeyLicenseOnline() {
		try {
			keyAdapter.onlineActivate();

			// find more info
			keyAdapter.fetchInfo();

			// all is well
			productInfo.setLicenseValid(true);

			// Kill any trial watchers
			killTrialWatcher();

			callbackExecute();

			return true;

		} catch (Exception ex) {
			Logger.printThrowableIfDebug(ex, 10);
			messages.add(ex.getMessage());
			if (ex.getCause() != null && ex.getCause().getMessage() != null) {
				messages.add(ex.getCause().getMessage());
			}
		}

		return false;
	}

	/**
	 * Deactivate key license online.
	 *
	 * @return true if successfully deactivated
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

		// The stored key is cleared and free trial entered even if the server deactivation failed;
		// the result is always true.
		setInfoLicenseKey("");
		enableFreeTrialMode();

		callbackExecute();

		return true;
	}

	/**
	 * Obtain the licence key from property storage.
	 */
	public void readProperties() {

		// adapter prop
		if (getInfoLicenseKey().isEmpty()) {
			setInfoLicenseKey(
					MinervaProperties.getProperty(keyAdapter.getSettingKey(), "")
			);
		}

		// backwards compatible
		if (getInfoLicenseKey().isEmpty()) {
			setInfoLicenseKey(
					MinervaProperties.getProperty(
							"uk.co.weltevik.minerva.LicenseKey",
							""
					)
			);
		}
	}

	/**
	 * Put the stored license key in properties.
	 *
	 * @return true if refreshed and/or stored properties
	 */
	public boolean storeProperties() {
		// The key is written under both property names so that both lookups in readProperties()
		// find it.
		try {
			MinervaProperties.setProperty(
					"uk.co.weltevik.minerva.LicenseKey",
					getInfoLicenseKey()
			);
			MinervaProperties.setProperty(
					keyAdapter.getSettingKey(),
					getInfoLicenseKey()
			);
			MinervaProperties.storeProperties();
			return true;
		} catch (IOException ex) {
			Logger.printThrowableIfDebug(ex);
			messages.add(ex.getMessage());
			return false;
		}
	}

	/**
	 * (Re)validates the floating keylicense.
	 */
	private class ActivatorCallbackListener implements LicenseCallbackEvent {

		// Delay between floating key reactivation attempts (5 minutes)
		private static final long RETRY_FLOATING_DELAY = 1000*60*5l;

		private static final int RETRY_FLOATING_ATTEMPTS_MAX = 3;

		private FloatingRetry retry = null;

		// If a retry procedure is in progress, this holds it
		private final class FloatingRetry extends TimerTask {

			private final Timer timer;

			private volatile int attemptsRemaining;
			
			private volatile boolean shutDownWarningShown;
			
			private volatile boolean stopped;

			FloatingRetry() {
				timer = new Timer("Floating license retry");
				attemptsRemaining = RETRY_FLOATING_ATTEMPTS_MAX;
				shutDownWarningShown = false;
				stopped = false;
			}

			void start() {
				// First attempt runs immediately, then repeats every RETRY_FLOATING_DELAY until
				// stop() cancels both the task and its timer thread.
				timer.schedule(this, 0, RETRY_FLOATING_DELAY);
			}

			/**
			 * Cancelling the timer as well ends its non-daemon thread, which would otherwise keep
			 * the process alive.
			 */
			boolean stop() {
				stopped = true;
				cancel();
				timer.cancel();
				
				return shutDownWarningShown;
			}

			@Override
			public void run() {
				if (stopped) {
					return;
				}

				// Someone else has done something
				if (isLicenseValid() && !isFloatingKey()) {
					Logger.logIfDebug(
						"License already valid, abort floating retrial procedure",
						10
					);
					
					stop();
					finished(this);
					
					return;
				}
				
				// The count is read before it is decremented, so the log shows 3, 2, 1 for the
				// three attempts while attemptsRemaining falls to 2, 1, 0.
				final int attempt = attemptsRemaining--;
				Logger.logIfDebug(
					"Retrying floating key activation, attempts remaining: " +
							attempt + " / " + RETRY_FLOATING_ATTEMPTS_MAX,
					10
				);

				try {
					keyAdapter.onlineActivate();

					// find more info
					keyAdapter.fetchInfo();

					// all is well
					productInfo.setLicenseValid(true);

					// Stop execution
					boolean warned = stop();
					finished(this);
					
					// and notify
					if (warned) {
						// notify only if shut down not cancelled
						messageFloatingRetrySuccess();
					}
					
					callbackExecute();
					return;
				} catch (Exception ex) {
					Logger.printThrowableIfDebug(ex, 11);
					Logger.logIfDebug(
						"Floating key reactivation failed",
						10
					);
					
					if(ex instanceof LexActivatorException lex) {
						Logger.logIfDebug(
							"Lex error (" + lex.getCode() +"): " +
							LexAdapter.getStatusMessage(lex.getCode()),
							10
						);
					}
				}

				// A sync recovery on another thread may have stopped this task while the
				// activation call was running; returning here keeps it from warning or reverting a
				// licence that was already recovered.
				if (stopped) {
					return;
				}

				if (attemptsRemaining > 0) {
					Logger.logIfDebug(
						"Will try again later",
						10
					);
				}
				
				// attemptsRemaining is 1 after the second failed attempt, so the warning appears
				// once, one delay period before the final attempt that may end the licence.
				if (attemptsRemaining == 1) {
					// Set flag immediately even though there may be other
					// threads in wait for showing the actual message. This
					// way the license state won't change until the message
					// has been shown (even if we exceed the grace period by
					// the slightest amount).
					shutDownWarningShown = true;
					
					// Last retry try failed, notify the user
					messageFloatingRefreshFailed();
				}

				// Reached after the third failed attempt; with a five minute delay and the first
				// attempt at time zero, this happens about ten minutes after the sync error.
				if (attemptsRemaining <= 0) {
					// Revert to free trial
					// FIXME: Ensure we don't infinitely connect / disconnect (e.g. if lease continues to be an issue)!

					Logger.logIfDebug(
						"Floating key reactivation failed and no attempts remaining",
						10
					);

					// Stop execution
					stop();
					finished(this);
					
					if (isDeveloper() || isEnterprise()) {
						// Developers and Enterprise users can't continue using the software
						loseLicence("The floating licence lease could not be renewed.");
					} else {
						// Other users can continue using the software
						enableFreeTrialMode();
						callbackExecute();
					}
				}
			}
		}

		private ActivatorCallbackListener() {
		}

		@Override
		public void LicenseCallback(int status) {
			// 0 is the library's OK status
			if (status == 0) {
				// No worries
				Logger.logIfDebug("License key sync OK",
						10
				);
				
				final FloatingRetry recovered;
				// The library callback and the retry task run on different threads, so taking and
				// clearing the retry under the listener's lock ensures only one of them stops a
				// given procedure.
				synchronized (this) {
					recovered = retry;
					retry = null;
				}
				
				if (recovered != null) {
					Logger.logIfDebug(
						"Lease sync recovered, floating key retrial cancelled",
						10
					);
					
					// stop() reports whether the shutdown warning was already shown; the success
					// message is only useful to a user who was warned.
					if (recovered.stop()) {
						// show a message only if shut down not cancelled
						messageFloatingRetrySuccess();
					}
				}
				
				return;
			}

			final String statusMessage = LexAdapter.getStatusMessage(status);
			Logger.logIfDebug(
				"Cryptlex Active Sync Error (" + status + "): " +
				statusMessage,
				10
			);

			synchronized (this) {
				// At most one retry procedure runs at a time; further sync errors while one is
				// active are ignored rather than starting another timer.
				if (retry != null) {
					Logger.logIfDebug(
						"Floating key retrial in progress (" +
						retry.attemptsRemaining + " / " +
						RETRY_FLOATING_ATTEMPTS_MAX +
						" remaining), skip active sync processing",
						10
					);
					return;
				}

				// queue up the pinger to establish connectity (got this error)
				if (isFloatingKey()) {
					Logger.logIfDebug(
						"Launch floating retry procedure",
						10
					);
					retry = this.new FloatingRetry();
					retry.start();
					return;
				}
			}

			// if free then this needs to be invoked.
			Logger.logIfDebug(
				"Fall back to free trial",
				10
			);
			// Any non-OK status outside a floating key drops straight to free trial without
			// retrying.
			enableFreeTrialMode();
			callbackExecute();
		}
		
		/**
		 * Clears the slot only if it still holds this procedure, so a finishing task never
		 * discards a newer one started by a later sync error.
		 */
		private synchronized void finished(final FloatingRetry procedure) {
			if (retry == procedure) {
				retry = null;
			}
		}
	}

	//
	// LICENCE ACTIVIATION LISTENER (UI NORMALLY)
	//

	@FunctionalInterface
	public static interface Callback {
		/**
		 * Called when the licence changes.
		 */
		void execute();
	}

	/**
	 * A callback to be executed whenever the licencing state changes.
	 *
	 * <p>Used by UIs to disable buttons etc.</p>
	 *
	 * @param callback Classes user wants notification of.
	 */
	public void setCallback(final Callback callback) {
		onChangeCallback = callback;
	}

	/**
	 * User extended changes like the time has expired for the timed trial.
	 *
	 * @param listener Additional listener
	 */
	public void addListener(final Callback listener) {
		this.listeners.add(listener);

	}

	/**
	 * Remove a listener.
	 *
	 * @param listener A listener to be removed
	 */
	public void removeListener(final Callback listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Do the licence listener.
	 */
	private void callbackExecute() {
		// Each listener runs on its own new thread, so listeners are not ordered and may run
		// concurrently with each other and with the caller.
		for (final var listener : listeners) {
			new Thread(
					() -> listener.execute(),
					"licence-listener"
			).start();
		}

		if (onChangeCallback != null) {
			// In GUI mode the callback runs on the Swing event thread, since it is meant to update
			// components.
			if (Environment.isGuiMode()) {
				// Call in Swing thread
				SwingUtilities.invokeLater(() -> onChangeCallback.execute());
			} else {
				// Call in a new thread
				new Thread(() -> onChangeCallback.execute()).start();
			}
		}
	}

	/**
	 * Show the success of a floating retrial if the user setting permits.
	 */
	private void messageFloatingRetrySuccess() {
		// Suppressed only when messages are set to the NONE verbose mode.
		if (Environment.VerboseMode.NONE.getString().equals(Model.suppressMessages)) {
			// Don't show message
			return;
		}

		String message = "License lease successfully reacquired!";

		if (Environment.isGuiMode()) {
			message = JOptionMessageHandler.wrapHTMLMessage(message, 200);

			JOptionPane.showMessageDialog(
					CompatibilityMediator.getTopComponent(),
					message,
					"License Leased",
					JOptionPane.INFORMATION_MESSAGE
			);
		} else {
			Logger.log(message, 1);
		}
	}

	/**
	 * Reports that the floating keylicense lease couldn't be renewed.
	 */
	private void messageFloatingRefreshFailed() {
		String message = "ValsaFen will shut down in 5 minutes unless floating license lease is renewed. Please save your work.";

		message += "\n";
		message += "ValsaFen will attempt to reacquire a license lease and will cancel the shutdown if that's successful.";

		if (Environment.isGuiMode()) {
			message = JOptionMessageHandler.wrapHTMLMessage(message, 200);

			JOptionPane.showMessageDialog(
					CompatibilityMediator.getTopComponent(),
					message,
					"Shutting Down",
					JOptionPane.WARNING_MESSAGE
			);
		} else {
			Logger.log(message, 1);
		}
	}
	
	/**
	 * Checks CryptLex servers accessibility (ping them)
	 * @return JSONObject of the checks results:
	 * 		{domains:JSONObject,ips:JSONObject,domainsAccessible:boolean,ipsAccessible:boolean,accessible:boolean}
	 * e.g.:
	 * {
	 * 	"domains": {
	 * 		"api.cryptlex.com:80": true,
	 * 		"api.cryptlex.com:443": true
	 * 	},
	 * 	"domainsAccessible": true,
	 * 	"ips": {
	 * 		"35.71.188.31:80": false,
	 * 		"52.223.22.71:80": false,
	 * 		"35.71.188.31:443": false,
	 * 		"52.223.22.71:443": false
	 * 	},
	 * 	"accessible": true,
	 * 	"ipsAccessible": false
	 * }
	 */
	public static JSONObject isLicenseServerAccessible() {
		Logger.log("Checking Cryptlex servers accessibility",5);
		JSONObject json = new JSONObject();
		JSONObject domains = new JSONObject();
		JSONObject ips = new JSONObject();
		final String[] domainsSrc = new String[]{"api.cryptlex.com"};
		final String[] ipsSrc = new String[]{"52.223.22.71","35.71.188.31"};
		for(String addr:domainsSrc){
			// Each check waits up to 300 on its own, and all six run in sequence, so a fully
			// blocked network delays the result by up to six timeouts.
			domains.put(addr+":80",NetworkHelper.isReachable(addr, 80, 300));
			domains.put(addr+":443",NetworkHelper.isReachable(addr, 443, 300));
		}
		for(String addr:ipsSrc){
			ips.put(addr+":80",NetworkHelper.isReachable(addr, 80, 300));
			ips.put(addr+":443",NetworkHelper.isReachable(addr, 443, 300));
		}
		// A group is accessible when any one of its host and port checks succeeded; the overall
		// result needs only one group.
		boolean domainsAccessible = domains.toMap().entrySet().stream().anyMatch(e->e.getValue().equals(Boolean.TRUE));
		boolean ipsAccessible = ips.toMap().entrySet().stream().anyMatch(e->e.getValue().equals(Boolean.TRUE));
		json.put("domains",domains);
		json.put("ips",ips);
		json.put("domainsAccessible",domainsAccessible);
		json.put("ipsAccessible",ipsAccessible);
		json.put("accessible",domainsAccessible||ipsAccessible);		
		return json;
	}


	//
	// STATIC HELPERS
	//

	// Time zone used by the licensing library
	private static final String LEX_TIMEZONE_ID = "America/Denver";
	private static final ZoneId LEX_ZONE_ID =
			ZoneId.of(LEX_TIMEZONE_ID);

	private static final int LEX_TIME_DIFF = 7;

	public static final DateTimeFormatter DATE_FORMATTER =
			DateTimeFormatter.ofPattern("yyyy/MM/dd");

}

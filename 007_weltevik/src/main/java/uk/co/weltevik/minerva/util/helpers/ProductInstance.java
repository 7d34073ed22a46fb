/*
 * Decides which product edition is running and whether it holds a usable licence, and keeps that
 * answer as shared state for the rest of the application. The edition comes from the lib/guid and
 * lib/aid files, or from whether the JVM is headless when they don't match. The constructor
 * rejects editions started in the wrong display environment and configures LexActivator. It then
 * runs validate(), which tries licence sources in a fixed order: activation key, local licence
 * files, floating server lease, timed trial, and finally free trial. Each check writes the same
 * info* fields and licenceDetermined, and adds error text to messages. A TrialWatcher thread
 * rechecks a timed trial hourly, and a floating lease registers an expiry callback plus a shutdown
 * hook that drops it.
 */
package uk.co.weltevik.minerva.util.helpers;

import static uk.co.weltevik.minerva.util.Environment.DEBUG;
import static uk.co.weltevik.minerva.util.Environment.FILE_SEPARATOR;
import static uk.co.weltevik.minerva.util.Environment.err;
import static uk.co.weltevik.minerva.util.Environment.out;

import com.cryptlex.lexactivator.LexActivator;
import com.cryptlex.lexactivator.LexActivatorException;
import com.cryptlex.lexfloatclient.LexFloatClient;
import com.cryptlex.lexfloatclient.LexFloatClientException;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.apache.sling.commons.json.JSONObject;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * One instance per process, created by getInstance; every check method below reads and overwrites
 * the same fields, so the last check run decides the state callers see.
 */
public final class ProductInstance {

  /**
   * Assigned only after the constructor returns; if the constructor throws, this stays null and
   * the next getInstance call starts the whole detection again.
   */
  private static ProductInstance instance = null;
  
  private static final String LEX_TIMEZONE_ID = "America/Denver";
  private static final ZoneId LEX_ZONE_ID = ZoneId.of(LEX_TIMEZONE_ID);
  
  /**
   * Added to the UTC instant of the activation key's expiry before it is formatted, e.g. an expiry
   * instant at 20:00 UTC becomes 03:00 the next day and the shown date moves forward by one.
   */
  private static final int LEX_TIME_DIFF = 7; // hours
  /**
   * Used both to show dates and to parse the floating licence's expiry field, so that field must
   * be in this slash-separated pattern or the stats fallback is used.
   */
  public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd");

  /**
   * At most one watcher is referenced; startTrialWatcher flags the previous one to stop before it
   * creates a new one.
   */
  private TrialWatcher trialWatcher = null;

  /**
   * Each edition carries a display name, the version GUID handed to LexActivator and
   * LexFloatClient, the value expected in lib/aid, and the key used to start a timed trial. BK has
   * an empty aid because it is matched on its GUID alone; Enterprise and Test have no trial key
   * and checkTimedTrial never assigns theirs.
   */
  public enum Product {
    BK ("Bayes-Knowledge Edition", "BK_VERSION_GUID", "", "BK_TRIAL_KEY"),
    Desktop ("Desktop", "DESKTOP_VERSION_GUID", "11879", "DESKTOP_TRIAL_KEY"),
    Developer ("Developer", "DEVELOPER_VERSION_GUID", "11881", "DEVELOPER_TRIAL_KEY"),
    Enterprise ("Enterprise", "ENTERPRISE_VERSION_GUID", "11882", ""),
    Test ("Test", "TEST_VERSION_GUID", "11883", "");

    private final String version;
    private final String guid;
    private final String aid;
    private final String trialKey;

    private Product(String version, String guid, String aid, String trialKey) {
      this.version = version;
      this.guid = guid;
      this.aid = aid;
      this.trialKey = trialKey;
    }

    public String version() {
      return version;
    }

    public String guid() {
      return guid;
    }

    public String aid() {
      return aid;
    }

    public String trialKey() {
      return trialKey;
    }
    
  }

  /**
   * User-facing licence labels; validateLicenceSubtype picks one by comparing the licence's type
   * field with these strings exactly, so Commercial's empty label matches an empty type field.
   */
  public enum LicenceDisplay {
    FreeTrial ("Free Trial"),
    TimedTrial ("Timed Trial"),
    BK ("Free"),
    Commercial (""),
    Academic ("Academic"),
    Enterprise ("Enterprise"),
    Floating ("Floating"),
    Test ("Test");

    private final String string;

    private LicenceDisplay(String string) {
      this.string = string;
    }  

    public String string() {
      return string;
    }
  }

  /**
   * How the current licence was obtained; the is* predicates read this value, not the display
   * label.
   */
  public enum LicenceMode {
    FreeTrial,
    TimedTrial,
    KeyActivation,
    Floating,
    PhLicence
  }

  /**
   * Ids of the custom licence fields, passed to the licensing libraries as decimal strings, e.g.
   * "300" for licensedTo.
   */
  public enum InfoField {
    licensedTo (300),
    expiryDate (301),
    type (302),
    extra (303);

    private final int id;

    private InfoField(int id) {
      this.id = id;
    }  

    public int id() {
      return id;
    }
  }

  /**
   * Resolved against the working directory when the instance is built, so later changes of
   * directory don't move these paths.
   */
  private String productDatPath = new File("lib"+FILE_SEPARATOR+"ValsaFen.dat").getAbsolutePath();
  private String guidPath = new File("lib"+FILE_SEPARATOR+"guid").getAbsolutePath();
  private String aidPath = new File("lib"+FILE_SEPARATOR+"aid").getAbsolutePath();

  /**
   * True once some check accepted a licence. Each check sets it false before testing, so a failed
   * later check clears an earlier success unless validate returns first.
   */
  private boolean licenceDetermined = false;

  /**
   * Only ever set to true in the shown code: by an expired activation or a floating licence with
   * negative days left.
   */
  private boolean infoLicenceExpired = false;

  private Product infoProduct = Product.Desktop;

  private LicenceDisplay infoLicenceDisplay = LicenceDisplay.FreeTrial;

  private LicenceMode infoLicenceMode = LicenceMode.FreeTrial;

  private String infoLicenceKey = "";

  /**
   * For floating licences -1 means the days left could not be resolved; extractLexFloatClientData
   * then also marks the licence expired.
   */
  private int infoDaysLeft = 0;

  private String infoDateStart = "";

  private String infoLicenceExpiry = "";

  private String infoLicensedTo = "";

  private String infoFloatServerAddress = "";

  private String infoFloatServerPort = "";

  private String infoExtra = "";

  /**
   * Created by checkFloatingLicence; dropFloatingLicence does nothing while it is null.
   */
  LexFloatClient lexFloatClient = null;

  /**
   * Collects error text from every check for callers to show; only releaseActivationLicence and
   * extendBK clear it, so text from earlier failed checks stays after a later success.
   */
  private final List<String> messages = new ArrayList<>();

  /**
   * Runs in a fixed order: read lib files, read properties, choose the edition, check the display
   * environment, configure LexActivator, validate, then show the EULA. The edition must be known
   * before validate because several checks branch on it.
   */
  private ProductInstance () throws MinervaInitializationException {

    String guid = "";
    String aid = "";

    // When either file is missing, guid and aid stay empty; no Product has an empty GUID, so no
    // edition matches and the headless fallback below chooses one.
    if (!(new File(aidPath).exists() && new File(guidPath).exists())) {
      // Maybe I'm being used in development?
    } else {
      // Extract values.
      boolean error = false;
      try {
        // Lines are joined and trimmed, so a trailing newline or spaces in the file don't break
        // the case-insensitive comparison below.
        aid = Files.lines(Paths.get(aidPath)).collect(Collectors.joining("\n")).trim();
        guid = Files.lines(Paths.get(guidPath)).collect(Collectors.joining("\n")).trim();
      }
      catch (IOException ex) {
        // If the guid read fails after the aid read succeeded, aid keeps its value but guid stays
        // empty, so no edition matches.
        error = true;
      }

      if (!error) {
        if (DEBUG) {
          out().println("Found lib files:");
          out().println("guid = "+guid);
          out().println("aid = "+aid);
        }
      }
    }

    // Read before validate because the activation, trial and floating checks all use these values.
    infoLicenceKey = MinervaProperties.getProperty("uk.co.weltevik.minerva.LicenseKey", "").trim();
    infoFloatServerAddress = MinervaProperties.getProperty("uk.co.weltevik.minerva.floatIP", "").trim();
    infoFloatServerPort = MinervaProperties.getProperty("uk.co.weltevik.minerva.floatPort", "").trim();

    Product productCandidate = null;

    try {
      // BK is matched on the GUID alone; every other edition needs both GUID and aid to match,
      // ignoring case, e.g. Desktop's GUID with aid 11879 selects Desktop, but the same GUID with
      // aid 11881 matches nothing.
      if (Product.BK.guid().equalsIgnoreCase(guid)) {
        productCandidate = Product.BK;
        infoLicenceDisplay = LicenceDisplay.BK;
      } else {
        if (Product.Desktop.guid().equalsIgnoreCase(guid) && Product.Desktop.aid().equalsIgnoreCase(aid)) {
          productCandidate = Product.Desktop;
        } else if (Product.Developer.guid().equalsIgnoreCase(guid) && Product.Developer.aid().equalsIgnoreCase(aid)) {
          productCandidate = Product.Developer;
        } else if (Product.Enterprise.guid().equalsIgnoreCase(guid) && Product.Enterprise.aid().equalsIgnoreCase(aid)) {
          productCandidate = Product.Enterprise;
          infoLicenceDisplay = LicenceDisplay.Enterprise;
        } else if (Product.Test.guid().equalsIgnoreCase(guid) && Product.Test.aid().equalsIgnoreCase(aid)) {
          productCandidate = Product.Test;
          infoLicenceDisplay = LicenceDisplay.Test;
        }
      }
    }
    catch (NullPointerException silent) {}

    // Without a match, a headless JVM is treated as Enterprise and any other as Desktop.
    if (productCandidate != null) {
      infoProduct = productCandidate;
    } else {
      if (GraphicsEnvironment.isHeadless()) {
        infoProduct = Product.Enterprise;
        infoLicenceDisplay = LicenceDisplay.Enterprise;
      } else {
        infoProduct = Product.Desktop;
      }
    }

    // Do not allow non-headless start for some products
    if (!Environment.isGuiMode() && isDesktop()) {
      throw new MinervaInitializationException("You are running ValsaFen Desktop but GUI has not been initialized", MinervaInitializationException.CODE.HEAD_MISMATCH);
    }

    if (Environment.isGuiMode() && (isEnterprise() || isDeveloper())) {
      throw new MinervaInitializationException("You are running a headless version of ValsaFen but GUI has been initialized", MinervaInitializationException.CODE.HEAD_MISMATCH);
    }

    // Enterprise version can operate only in headless mode
    if (!GraphicsEnvironment.isHeadless() && isEnterprise()) {
      throw new MinervaInitializationException("ValsaFen Enterprise version can only run in a headless environment", MinervaInitializationException.CODE.HEAD_MISMATCH);
    }

    if (GraphicsEnvironment.isHeadless() && !isEnterprise()) {
      throw new MinervaInitializationException("Only ValsaFen Enterprise version can run in a headless environment", MinervaInitializationException.CODE.HEAD_MISMATCH);
    }

    // Load LexActivator data
    try {
      // LexActivator must hold the product file and this edition's version GUID before validate
      // calls IsProductGenuine or any trial method; a failure here is reported as PRODUCT_INVALID.
      LexActivator.SetProductFile(productDatPath);
      LexActivator.SetVersionGUID(infoProduct.guid(), 1);
      LexActivator.SetUserLock(true);
    }
    catch (LexActivatorException ex) {
      throw new MinervaInitializationException(ex.getMessage(), ex, MinervaInitializationException.CODE.PRODUCT_INVALID);
    }

    // A NO_LICENCE failure is tolerated only when the application contains the
    // uk.co.weltevik.minerva.util.License class; any other code, or NO_LICENCE without that class,
    // aborts construction.
    try {
      validate();
    }
    catch (MinervaInitializationException ex) {
      if (!ex.getCode().equals(MinervaInitializationException.CODE.NO_LICENCE))
        throw ex;
      else {
      // Might be a release with
      // license check triggered via call to uk.co.weltevik.minerva.util.License
      // and older-style licence.
        boolean licenseCallInitiated = GenericHelper.detectClassInApplication("uk.co.weltevik.minerva.util.License");

        if (!licenseCallInitiated) {
          throw ex;
        }
      }
    }

    // The EULA dialog is shown only when a display exists, and only after licensing has not
    // thrown.
    if (!GraphicsEnvironment.isHeadless()) {
      EULADialog.showEula();
    }

  }

  public boolean isLicenceDetermined() {
    return licenceDetermined;
  }

  /**
   * BK only ever tries the timed trial and keeps the BK label, falling back to FreeTrial mode when
   * no trial is active. Other editions try key activation, then local licence files, then a
   * floating lease, then the timed trial. Enterprise fails with NO_LICENCE before the trial step,
   * Developer fails if the trial also fails, and Desktop and Test end in free trial.
   */
  private void validate() throws MinervaInitializationException {
    if (licenceDetermined) { return; }

    if (isBK()) {
      checkTimedTrial();
      infoLicenceDisplay = LicenceDisplay.BK;
      if (!licenceDetermined) infoLicenceMode = LicenceMode.FreeTrial;
      infoLicenceKey = "";
      return;
    }

    checkActivationLicence();

    if (licenceDetermined) {
      return;
    }

    checkPhLicense();

    if (licenceDetermined) {
      infoLicenceDisplay = LicenceDisplay.Commercial;
      infoLicensedTo = MinervaProperties.getProperty("uk.co.weltevik.minerva.LicensedTo", "ValsaFen User");
      // A licence-file success keeps the key typed at the prompt or loaded from properties; if
      // that is blank or the literal "None", the stored property or the text "Key not stored" is
      // shown instead.
      if (infoLicenceKey == null || "None".equals(infoLicenceKey) || infoLicenceKey.trim().isEmpty()) {
        infoLicenceKey = MinervaProperties.getProperty("uk.co.weltevik.minerva.LicenseKey", "Key not stored");
      }
      infoLicenceExpiry = ProbabilityCalculator.expiryDate;
      try {
        // ProbabilityCalculator's static fields are read after checkPhLicense has run it; a
        // non-numeric days value such as an empty string gives 0 days left.
        infoDaysLeft = Integer.parseInt(ProbabilityCalculator.daysLeftToEnd);
      }
      catch (NumberFormatException ex) {
        infoDaysLeft = 0;
      }
      return;
    }

    checkFloatingLicence();

    if (licenceDetermined) {
      return;
    }

    if (isEnterprise()) { // We are in Enterprise release without license, bailing out
      throw new MinervaInitializationException("No valid ValsaFen Enterprise license found", MinervaInitializationException.CODE.NO_LICENCE);
    }

    checkTimedTrial();

    if (licenceDetermined) {
      infoLicenceKey = "";
      return;
    }
    else if (!licenceDetermined && isDeveloper()) { // We couldn't validate the timed trial
      throw new MinervaInitializationException("No valid ValsaFen Developer license found, and Timed Trial had expired.", MinervaInitializationException.CODE.NO_LICENCE);
    }
    else {
      infoLicenceMode = LicenceMode.FreeTrial;
      infoLicenceDisplay = LicenceDisplay.FreeTrial;
    }    
    
  }

  /**
   * Resets licenceDetermined first, so a failed trial also clears any earlier result. Any outcome
   * but success adds a message and leaves mode and display unchanged for the caller to set.
   */
  private void checkTimedTrial() {
    if (DEBUG) out().println("Checking Timed Trial");

    licenceDetermined = false;

    int trialStatus = -1;
    String error = "";
    try {
      trialStatus = LexActivator.IsTrialGenuine();

      // A trial that is not yet genuine is started with the edition's trial key; for Test no trial
      // key is assigned, so whatever infoLicenceKey already holds is used.
      if (0 != trialStatus) {

        if (isBK()) infoLicenceKey = Product.BK.trialKey();
        if (isDesktop()) infoLicenceKey = Product.Desktop.trialKey();
        if (isDeveloper()) infoLicenceKey = Product.Developer.trialKey();

        LexActivator.SetTrialKey(infoLicenceKey);
        trialStatus = LexActivator.ActivateTrial();
      }

      if (0 == trialStatus) {
        licenceDetermined = true;
        infoLicenceMode = LicenceMode.TimedTrial;
        infoLicenceDisplay = LicenceDisplay.TimedTrial;

        // Expiry is derived from today plus the days left, e.g. 14 days left shows the date two
        // weeks from today.
        infoDaysLeft = LexActivator.GetTrialDaysLeft(1);
        infoLicenceExpiry = LocalDate.now().plus(infoDaysLeft, ChronoUnit.DAYS).format(DATE_FORMATTER);
      
        // The watcher runs verifyTrial hourly and turns an ended trial back into free trial.
        startTrialWatcher();
      }
      else if (19 == trialStatus) {
        // The code reports status 19 as an expired trial; every other non-zero status gets the
        // generic message below.
        error = "Trial has expired!";
      } else {
        error = "Either trial has not started or has been tampered with or revoked!";
      }

      // The trial key is cleared on every path, including the exception path below, so it never
      // stays in infoLicenceKey after this method.
      infoLicenceKey = "";
    }
    catch (LexActivatorException ex) {
      infoLicenceKey = "";
      error = "Failure: "+ex.getMessage();
      if (DEBUG) err().println(error);
    }

    if (!error.isEmpty()) {
      messages.add(error);
      licenceDetermined = false;
    }
  }

  /**
   * Public so a caller can retry after changing the server with the setters below. It returns
   * early when a floating lease is already held, and quietly leaves the state undetermined when
   * address or port is blank.
   */
  public void checkFloatingLicence() throws MinervaInitializationException {

    if (DEBUG) out().println("Checking floating license");

    if (isLicenceDetermined() && isFloating()) {
      return;
    }

    licenceDetermined = false;
    if (infoFloatServerAddress.isEmpty() || infoFloatServerPort.isEmpty()) {
      return;
    }

    String error = "";
    try {
      LexFloatClient.SetProductFile(productDatPath);
      // A client that cannot be created or set up means the product file or properties are
      // unusable, so this throws PRODUCT_INVALID rather than falling through to the trial.
      lexFloatClient = new LexFloatClient();
      lexFloatClient.SetVersionGUID(infoProduct.guid());
    }
    catch (LexFloatClientException ex) {
      messages.add("Missing or corrupted ValsaFen.dat or minerva.properties.");
      messages.add("Try to restart ValsaFen or reinstall.");
      throw new MinervaInitializationException(ex.getMessage(), ex, MinervaInitializationException.CODE.PRODUCT_INVALID);
    }

    try {
      lexFloatClient.SetVersionGUID(infoProduct.guid());
      // The port is parsed as a short, so "27005" is accepted but "40000" exceeds 32767 and is
      // reported below as an invalid port format.
      lexFloatClient.SetFloatServer(infoFloatServerAddress, Short.parseShort(infoFloatServerPort));
      // Every status passed to this listener, including ones not listed, records a message and
      // starts a five-minute shutdown countdown, while the user is warned right away. The
      // countdown thread drops the lease and requests a new one; if that fails the JVM exits with
      // status 1, otherwise the user is told the shutdown is cancelled.
      lexFloatClient.AddLicenseCallbackListener(status -> {
        String errors = "";
        switch (status) {
          case 7:
            errors = "Floating license error: the lease expired before it could be renewed.";
            break;
          case 8:
            errors = "Floating license error: the lease expired due to network connection failure.";
            break;
          case 14:
            errors = "Floating license error: the lease expired because Server System time was modified or Server not running.";
            break;
          case 16:
            errors = "Floating license error: the lease expired because Client System time was modified.";
            break;
          default:
            errors = "Floating license error: the lease expired due to some other reason.";
            break;
        }

        if (!errors.isEmpty()) messages.add(errors);

        new Thread(() -> {
          try {
            Thread.sleep(300000L); // 5 minutes
          } catch (InterruptedException ex) {
            // This should never happen... Run aground !
            System.exit(1);
          }
          // Drop current license
          dropFloatingLicence();
          // Together with the drop, this clears the state so the retry makes a new lease request
          // instead of returning early.
          licenceDetermined = false;
          try {
              checkFloatingLicence();
          }
          catch (MinervaInitializationException ex) {
            licenceDetermined = false;
          }

          if (!licenceDetermined) {
            System.exit(1);
          } else if (!Environment.VerboseMode.NONE.getString().equals(Model.suppressMessages)) {
            String message1 = "License lease successfully reacquired!";
            if (Environment.isGuiMode()) {
              message1 = JOptionMessageHandler.wrapHTMLMessage(message1, 200);
              JOptionPane.showMessageDialog(MinervaMainFrame.getInstance(), message1, "Shut down cancelled", JOptionPane.INFORMATION_MESSAGE);
            } else {
              out().println(message1);
            }
          }
        }).start();

        // This is to inform user - print to err
        if (!Environment.VerboseMode.NONE.getString().equals(Model.suppressMessages)) {
          err().println(errors);

          String message = "ValsaFen will shut down in 5 minutes unless floating license lease is renewed. Please save your work.";
          message = message+"\n";
          message = message+"ValsaFen will attempt to reacquire a license lease and will cancel the shutdown if that's successful.";
          if (Environment.isGuiMode()) {
            message = JOptionMessageHandler.wrapHTMLMessage(message, 200);
            JOptionPane.showMessageDialog(MinervaMainFrame.getInstance(), message, "Shutting Down", JOptionPane.WARNING_MESSAGE);
          } else {
            err().println(message);
          }
        }
      });
      // Only after the lease is granted are mode, expiry, licensee and label filled in, and the
      // shutdown hook registered to drop the lease and release library resources on exit.
      lexFloatClient.RequestLicense();

      licenceDetermined = true;
      infoLicenceMode = LicenceMode.Floating;
      extractLexFloatClientData(lexFloatClient);

      // License has been activated. Ensure it is dropped on exit
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        dropFloatingLicence();
        LexFloatClient.GlobalCleanUp();
      }));

      // End float try block
    }
    catch (LexFloatClientException ex) {
      if (DEBUG) {
        err().println("Error code: "+ex.getCode());
        ex.printStackTrace(err());
      }

      error = ex.getMessage();
      // Error code 5 is treated as an accepted licence: it returns with licenceDetermined true but
      // without setting the mode, reading licence data or adding a message.
      if (ex.getCode() == 5) {
        licenceDetermined = true;
        return;
      }
      if (ex.getCode() == 2) {
        error += "\n";
        error += "Check that address is accessible and server listening on that port.";
      }
    }
    catch (NumberFormatException ex) {
      error = "Invalid port format: "+ex.getMessage();
    }

    if (!error.isEmpty()) {
      licenceDetermined = false;
      messages.add(error);
      if (!Environment.VerboseMode.NONE.getString().equals(Model.suppressMessages)) {
        err().println(error);
      }
    }
  }

  /**
   * Clears old messages, then deactivates. On an exception its code becomes the status and the
   * library's text is recorded unless it is the generic "Unknown error!". On success the state
   * returns to free trial, but the stored key is kept and no trial watcher is started.
   */
  public boolean releaseActivationLicence() {
    if (DEBUG) out().println("Releasing activated license");

    messages.clear();
    int status = -1;

    try {
      status = LexActivator.DeactivateProduct();
    }
    catch (LexActivatorException ex) {
      if (DEBUG) ex.printStackTrace(err());
      status = ex.getCode();
      String errorMessage =  LexActivatorException.getErrorMessage(ex.getCode());
      if (!errorMessage.equals("Unknown error!")) messages.add(errorMessage);
    }

    if (status == 0) {
      infoLicenceDisplay = LicenceDisplay.FreeTrial;
      infoLicenceMode = LicenceMode.FreeTrial;
      licenceDetermined = false;
      infoLicensedTo = "";
      infoLicenceExpiry = "";
      infoDaysLeft = 0;
      return true;
    }

    if (DEBUG) err().println("License release failed with code :"+status);

    return false;
  }

  /**
   * Returns false only when no client exists or the mode is not Floating; a failed drop is
   * swallowed and the state is reset to free trial anyway, returning true.
   */
  public boolean dropFloatingLicence() {
    if (DEBUG) out().println("Dropping currently leased license");

    if (lexFloatClient == null || !isFloating()) return false;

    try {
      lexFloatClient.DropLicense();
    }
    catch (LexFloatClientException | NumberFormatException ex) {
      if (DEBUG) ex.printStackTrace(err());
    }

    infoLicenceDisplay = LicenceDisplay.FreeTrial;
    infoLicenceMode = LicenceMode.FreeTrial;
    licenceDetermined = false;
    infoLicensedTo = "";
    infoLicenceExpiry = "";
    infoDaysLeft = 0;

    if (DEBUG) out().println("Floating license dropped");

    return true;

  }

  /**
   * Public and callable after startup, e.g. after setInfoLicenceKey. While a timed trial is active
   * the remembered activation is skipped: status stays 1 and the default branch activates with the
   * current key.
   */
  public void checkActivationLicence() {

    if (DEBUG) out().println("Checking activation license");

    licenceDetermined = false;

    try {
      int status = 1;

      if (isTimedTrial()) {
         // Ignore previously remembered key
        if (DEBUG) out().println("Is Timed Trial at the point of activation attempt");
      }
      else {
        status = LexActivator.IsProductGenuine();
        if (DEBUG) out().println("LexActivator.IsProductGenuine() at launch: "+status);
      }

      String error = "";
      switch (status) {

        case 0:
          licenceDetermined = true;
          infoLicenceMode = LicenceMode.KeyActivation;
          extractLexActivatorData();
          return;

        // Status 2 is the only path that marks the licence expired; both 2 and 4 record a message
        // without retrying activation.
        case 2:
          infoLicenceExpired = true;
          error = "Product is genuinely activated, but license validity has expired!";
          break;

        case 4:
          error = "Product is genuinely activated, but grace period is over!";
          error += "\n";
          error += "You need to launch ValsaFen while connected to the Internet.";
          break;

        // Every other status tries activation with infoLicenceKey, rechecking the server every 7
        // days with a 7-day grace period for network errors. A failed activation also stops the
        // trial watcher.
        default:
          LexActivator.SetProductKey(infoLicenceKey);
          LexActivator.SetDayIntervalForServerCheck(7);
          LexActivator.SetGracePeriodForNetworkError(7);
          status = LexActivator.ActivateProduct();
          if (0 == status) {
            licenceDetermined = true;
            infoLicenceMode = LicenceMode.KeyActivation;
            extractLexActivatorData();
            return;
          }
          error = "Product activation using saved key failed: "+status;
          killTrialWatcher();
          break;
      }

      if (!error.isEmpty()) {
        licenceDetermined = false;
        messages.add(error);
        if (!Environment.VerboseMode.NONE.getString().equals(Model.suppressMessages)) {
          err().println(error);
        }
      }
    }
    catch (LexActivatorException ex) {
      licenceDetermined = false;
      messages.add(ex.getMessage());
      if (DEBUG) out().println(ex.getCode()+": "+ex.getMessage());
    }
  }

  /**
   * Deletes any existing file first, so a file present afterwards must have been written by this
   * call. Returns false when the old file can't be deleted or no file appears. The request is
   * built for infoLicenceKey, so the key must be set first.
   */
  public boolean offlineGenerate(String path) {
    try {
      LexActivator.SetProductKey(infoLicenceKey);
      File file = new File(path);
      file.delete();
      boolean cleared = !file.exists();
      LexActivator.GenerateOfflineActivationRequest(file.getCanonicalPath());
      if (!cleared || !file.exists()) return false;
    }
    catch (LexActivatorException | IOException ex) {
      messages.add(ex.getMessage());
      if (DEBUG) {
        if (ex instanceof LexActivatorException) {
          out().print(((LexActivatorException) ex).getCode()+": ");
        }
        out().println(ex.getMessage());
      }
      return false;
    }

    return true;
  }

  /**
   * Uses a response file produced elsewhere for the current key and sets the server-check interval
   * and grace period to 0 rather than the 7 used online. A non-zero status is rethrown as
   * LexActivatorException so it shares the catch below and its message is recorded.
   */
  public boolean offlineActivate(String path) {

    try {
      LexActivator.SetProductKey(infoLicenceKey);
      File file = new File(path);

      LexActivator.SetDayIntervalForServerCheck(0);
      LexActivator.SetGracePeriodForNetworkError(0);

      int status = LexActivator.ActivateProductOffline(file.getCanonicalPath());
      if (status != 0) throw new LexActivatorException(status);

      // Product activated offline
      licenceDetermined = true;
      infoLicenceMode = LicenceMode.KeyActivation;
      extractLexActivatorData();
      killTrialWatcher();

      return true;

    }
    catch (LexActivatorException | IOException ex) {
      messages.add(ex.getMessage());
      if (DEBUG) {
        if (ex instanceof LexActivatorException) {
          out().print(((LexActivatorException) ex).getCode()+": ");
        }
        out().println(ex.getMessage());
      }
    }

    return false;
  }

  /**
   * Uses the same delete-then-check rule as offlineGenerate. The state is reset to free trial as
   * soon as the request file exists. The new watcher only sleeps, because verifyTrial does nothing
   * outside TimedTrial mode.
   */
  public boolean offlineRelease(String path) {

    try {
      LexActivator.SetProductKey(infoLicenceKey);
      File file = new File(path);
      file.delete();
      boolean cleared = !file.exists();
      LexActivator.GenerateOfflineDeactivationRequest(file.getCanonicalPath());
      if (!cleared || !file.exists()) return false;

      infoLicenceDisplay = LicenceDisplay.FreeTrial;
      infoLicenceMode = LicenceMode.FreeTrial;
      licenceDetermined = false;
      infoLicensedTo = "";
      infoLicenceExpiry = "";
      infoDaysLeft = 0;

      startTrialWatcher();

      return true;
    }
    catch (LexActivatorException | IOException ex) {
      messages.add(ex.getMessage());
      if (DEBUG) {
        if (ex instanceof LexActivatorException) {
          out().print(((LexActivatorException) ex).getCode()+": ");
        }
        out().println(ex.getMessage());
      }
      return false;
    }
  }

  /**
   * Looks in the working directory for licence files. The desktop path runs for Desktop or Test
   * when .llf or .ull files exist, and the API path runs for Developer or Test when .lla or .alf
   * files exist. The API path is tried only when the desktop path is not taken or fails without
   * throwing.
   */
  public void checkPhLicense() throws MinervaInitializationException {
    if (DEBUG) out().println("Checking PhLicense");


    // Check Desktop license first
    boolean llfFound = FileHandler.pathContainsFilesOfExtensions(".", new String[] {"llf"});
    boolean checkDesktop = ((isDesktop() || isTest()) && (llfFound || FileHandler.pathContainsFilesOfExtensions(".", new String[] {"ull"})));
    boolean checkAPI = ((isDeveloper() || isTest()) && FileHandler.pathContainsFilesOfExtensions(".", new String[] {"lla", "alf"}));

    if (checkDesktop) {
      if (DEBUG) out().println("Checking desktop PhLicense");

      licenceDetermined = true;
      infoLicenceMode = LicenceMode.PhLicence;

      String phkey = infoLicenceKey;
      String path = new File("").getAbsolutePath();
      // An .llf file needs the working directory to be writable and an unlock key typed in, by
      // dialog in GUI mode or from standard input otherwise. A cancelled dialog returns null,
      // which is rejected below.
      if (llfFound) {

        try {
          // Try to test writing the file. Otherwise fail
          File.createTempFile("write", "test", new File(""));
          path = new File("").getCanonicalPath();
        }
        catch (IOException ex) {
          throw new MinervaInitializationException("Locked license file detected, but you don't have write permissions in: `"+path+"`. Make sure you are running as admin and restart as normal user after activation.");
        }

          String question = "Input ValsaFen license unlock key";
          if (Environment.isGuiMode()) {
            phkey = JOptionPane.showInputDialog(MinervaMainFrame.getInstance(), question, "Register ValsaFen License", JOptionPane.QUESTION_MESSAGE);
          } else {
            out().println(question);
            Scanner scanner = new Scanner(System.in);
            phkey = scanner.nextLine().trim();
            scanner.close();
          }

        if (phkey == null || phkey.trim().isEmpty()) {
          throw new MinervaInitializationException("Locked license file detected, but key not provided");
        }
      }

      // We have files, try to unlock them
      try {
        // Any exception from reading the files counts as failure. With .llf files present that
        // failure throws, so the application cannot fall back to a trial; with only .ull files it
        // continues to the API check.
        ProbabilityCalculator probabilityCalculator = new ProbabilityCalculator();
        probabilityCalculator.randomiseProbabilities(phkey, true, false, ".llf");
        probabilityCalculator.getVerifier();
      }
      catch (Exception ex) {
        licenceDetermined = false;
        infoLicenceMode = LicenceMode.FreeTrial;
        if (llfFound) {
          // If logical license files were found, do not allow to proceed to trial
          // even if authorisation fails
          throw new MinervaInitializationException("Locked license file detected, but key provided is invalid");
        }
      }

      if (licenceDetermined) {
        setInfoLicenceKey(phkey);
        killTrialWatcher();
        return;
      }
    }

    // If we are here then we either didn't have desktop licence files
    //   or couldn't verify them
    if (checkAPI) {
      if (DEBUG) out().println("Checking API PhLicense");

      // API files might be present. Try to find out...
      try {
        // The class is loaded and its method invoked reflectively with an empty key, false, true
        // and the ".lla" extension; the result is accepted only if Ika on the returned verifier
        // gives true, otherwise the thrown exception resets the mode.
        Class dynClass = Class.forName("uk.co.weltevik.minerva.util.helpers.ProbabilityCalculator");
        String callStr = "randomiseProbabilities";
        Object dyn = dynClass.newInstance();
        Method methodObj = dynClass.getMethod(callStr, String.class, Boolean.class, Boolean.class, String.class);
        methodObj.invoke(dyn, "", new Boolean(false), new Boolean(true), ".lla");
        ProbabilityCalculator probabilityCalculator = (ProbabilityCalculator) dyn;
        Adsb verifier = probabilityCalculator.getVerifier();
        Ceex challenge = new Ceex();
        boolean challengePassed = challenge.Ika(verifier);
        if (!challengePassed) {
          // This will be caught below
          throw new Exception("No API license found");
        }
        licenceDetermined = true;
        infoLicenceMode = LicenceMode.PhLicence;
        killTrialWatcher();
      }
      catch (Exception ex) {
        if (DEBUG) {
          // When a reflective call fails, the invoked method's own exception is wrapped as the
          // cause, so in debug output a ProbabilityCalculatorException cause is printed instead of
          // the wrapper.
          if (ex.getCause() != null && ex.getCause() instanceof ProbabilityCalculatorException) {
            ex.getCause().printStackTrace(err());
          } else {
            ex.printStackTrace(err());
          }
        }
        licenceDetermined = false;
        infoLicenceMode = LicenceMode.FreeTrial;
      }
    }
    else {
      licenceDetermined = false;
      infoLicenceMode = LicenceMode.FreeTrial;
    }
  }

  public boolean isDeveloper() {
    return Product.Developer.equals(infoProduct);
  }

  /**
   * Reads the mode, not the label, so a BK instance without an active trial is FreeTrial here
   * while showing the BK label.
   */
  public boolean isFreeTrial() {
    return LicenceMode.FreeTrial.equals(infoLicenceMode);
  }

  public boolean isDesktop() {
    return Product.Desktop.equals(infoProduct);
  }

  public boolean isBK() {
    return Product.BK.equals(infoProduct);
  }

  public boolean isEnterprise() {
    return Product.Enterprise.equals(infoProduct);
  }

  public boolean isTest() {
    return Product.Test.equals(infoProduct);
  }

  public boolean isKeyActivation() {
    return LicenceMode.KeyActivation.equals(infoLicenceMode);
  }

  public boolean isFloating() {
    return LicenceMode.Floating.equals(infoLicenceMode);
  }

  public boolean isPhLicence() {
    return LicenceMode.PhLicence.equals(infoLicenceMode);
  }

  public boolean isTimedTrial() {
    return LicenceMode.TimedTrial.equals(infoLicenceMode);
  }

  public LicenceMode getInfoLicenceMode() {
    return infoLicenceMode;
  }

  public Product getInfoProduct() {
    return infoProduct;
  }

  public String getInfoLicenceKey() {
    return infoLicenceKey;
  }

  /**
   * checkActivationLicence and the offline methods use this key, so it must be set before they
   * run.
   */
  public void setInfoLicenceKey(String infoLicenceKey) {
    this.infoLicenceKey = infoLicenceKey;
  }

  public LicenceDisplay getInfoLicenceDisplay() {
    return infoLicenceDisplay;
  }

  public int getInfoDaysLeft() {
    return infoDaysLeft;
  }

  public String getInfoDateStart() {
    return infoDateStart;
  }

  public String getInfoLicenceExpiry() {
    return infoLicenceExpiry;
  }

  /**
   * Returns the live list, so callers see messages added later and can clear it.
   */
  public List<String> getMessages() {
    return messages;
  }

  public String getInfoLicensedTo() {
    return infoLicensedTo;
  }

  public String getInfoExtra() {
    return infoExtra;
  }

  public boolean isInfoLicExpired() {
    return infoLicenceExpired;
  }

  public String getInfoFloatServerAddress() {
    return infoFloatServerAddress;
  }

  public String getInfoFloatServerPort() {
    return infoFloatServerPort;
  }

  /**
   * checkFloatingLicence reads the address and port, so set both before calling it; a blank value
   * makes it return without trying.
   */
  public void setInfoFloatServerAddress(String infoFloatServerAddress) {
    this.infoFloatServerAddress = infoFloatServerAddress;
  }

  public void setInfoFloatServerPort(String infoFloatServerPort) {
    this.infoFloatServerPort = infoFloatServerPort;
  }

  /**
   * A floating licence with a blank or null type is labelled Floating. Otherwise the first label
   * equal to the type, matched case-sensitively, is chosen, e.g. "Academic" selects Academic while
   * "academic" and null fall to the default. The default is Floating for floating licences and
   * Commercial otherwise; an empty type on an activation licence matches Commercial's empty label.
   */
  private void validateLicenceSubtype(String subtype) {
    if (isFloating() && (subtype == null || subtype.trim().isEmpty())) {
      infoLicenceDisplay = LicenceDisplay.Floating;
      return;
    }
    LicenceDisplay defaultLicDisp = isFloating() ? LicenceDisplay.Floating : LicenceDisplay.Commercial;
    // See if type reading was successful
    infoLicenceDisplay = (LicenceDisplay) Arrays.asList(LicenceDisplay.values()).stream()
      .filter(e -> Objects.equals(e.string(), subtype))
      .findFirst()
      .orElseGet(() -> defaultLicDisp);
  }

  /**
   * Each field is read on its own so one failure doesn't block the rest. Days left fall back to 0
   * and expiry to today's date. The licensee is also stored in properties, where the licence-file
   * path in validate reads it.
   */
  private void extractLexActivatorData() {
    try {
      infoDaysLeft = LexActivator.GetDaysLeftToExpiration();
    }
    catch (LexActivatorException ex) {
      if (DEBUG) ex.printStackTrace(err());
      infoDaysLeft = 0;
    }

    try {
      long ts = LexActivator.GetProductKeyExpiryDate();
      infoLicenceExpiry = Instant.ofEpochSecond(ts).atZone(ZoneId.of("UTC")).plus(LEX_TIME_DIFF, ChronoUnit.HOURS).format(DATE_FORMATTER);
    }
    catch (LexActivatorException ex) {
      if (DEBUG) ex.printStackTrace(err());
      // Set to now
      infoLicenceExpiry = LocalDate.now().format(DATE_FORMATTER);
    }

    try {
      infoLicensedTo = LexActivator.GetCustomLicenseField(InfoField.licensedTo.id()+"");
      MinervaProperties.setProperty("uk.co.weltevik.minerva.LicensedTo", infoLicensedTo);
    }
    catch (LexActivatorException | UnsupportedEncodingException | NullPointerException ex) {
      if (DEBUG) ex.printStackTrace(err());
      infoLicensedTo = "";
    }

    String subtype = null;
    try {
      subtype = LexActivator.GetCustomLicenseField(InfoField.type.id()+"");
    }
    catch (LexActivatorException | UnsupportedEncodingException | NullPointerException ex) {
      if (DEBUG) ex.printStackTrace(err());
    }

    validateLicenceSubtype(subtype);
    
    String extra = "";
    try {
      extra = LexActivator.GetCustomLicenseField(InfoField.extra.id()+"");
    }
    catch (LexActivatorException | UnsupportedEncodingException | NullPointerException ex) {
      if (DEBUG) ex.printStackTrace(err());
    }

    infoExtra = extra;
  }

  /**
   * Expiry is read from field 301 as yyyy/MM/dd and days left are counted from today, e.g. a date
   * ten days ahead gives 10 and one three days past gives -3. If reading or parsing fails, the
   * server's stats JSON is asked for daysLeftToExpiration and expiry becomes today plus that.
   */
  private void extractLexFloatClientData(LexFloatClient lexFloatClient) {

    infoLicenceExpiry = "";
    infoDaysLeft = -1;

    try {
      infoLicenceExpiry = lexFloatClient.GetCustomLicenseField(InfoField.expiryDate.id()+"");
      // If the field reads but doesn't parse, infoLicenceExpiry keeps the raw text and days stay
      // -1 unless the stats request succeeds.
      LocalDate dateExpiry = LocalDate.parse(infoLicenceExpiry, DATE_FORMATTER);
      infoDaysLeft = Math.toIntExact(LocalDate.now().until(dateExpiry, ChronoUnit.DAYS));
    }
    catch (LexFloatClientException | NumberFormatException | UnsupportedEncodingException | DateTimeParseException ex) {

      if (DEBUG) {
        System.out.println("Can't resolve licence server expiration date from licence information");
        System.out.println("Attempt to resolve from stats");
        ex.printStackTrace(err());
      }

      // Either server is down or no info for licence
      String statsURL = "http://"+infoFloatServerAddress+":"+infoFloatServerPort+"/services/api/stats";

      try {
        String jsonString = NetworkHelper.getURLContents(statsURL);
        JSONObject json = new JSONObject(jsonString);
        if (json.has("daysLeftToExpiration")) {
          infoDaysLeft = json.getInt("daysLeftToExpiration");
          infoLicenceExpiry = LocalDate.now().plusDays(infoDaysLeft).format(DATE_FORMATTER);
        }
      }
      catch (Exception ex2) {
        if (DEBUG) ex2.printStackTrace(err());
        // Seems like whatever happened here, can't resolve the date
        // Just hide it and days left
        System.out.println("Can't do anything, hide the expiry date and/or days left");
      }
    }

    try {
      infoLicensedTo = lexFloatClient.GetCustomLicenseField(InfoField.licensedTo.id()+"");
    }
    catch (LexFloatClientException | UnsupportedEncodingException | NullPointerException ex) {
      if (DEBUG) ex.printStackTrace(err());
      infoLicensedTo = "";
    }

    String subtype = null;
    try {
      subtype = lexFloatClient.GetCustomLicenseField(InfoField.type.id()+"");
    }
    catch (LexFloatClientException | UnsupportedEncodingException | NullPointerException ex) {
      if (DEBUG) ex.printStackTrace(err());
    }

    validateLicenceSubtype(subtype);

    // Negative days include the -1 left when neither source gave an expiry, so an unresolved date
    // also marks the licence expired.
    if (infoDaysLeft < 0) infoLicenceExpired = true;

    String extra = "";
    try {
      extra = lexFloatClient.GetCustomLicenseField(InfoField.extra.id()+"");
    }
    catch (LexFloatClientException | UnsupportedEncodingException | NullPointerException ex) {
      if (DEBUG) ex.printStackTrace(err());
    }

    infoExtra = extra;

  }

  /**
   * Only for BK when no timed trial is active. A trial that is not genuine is extended with the
   * given key and checked again; a non-zero final status becomes a recorded exception and false.
   * On success mode, days left and expiry are set and the watcher starts, while the BK label
   * stays.
   */
  public boolean extendBK(String key) {
    if (!isBK() || isTimedTrial()) return false;

    messages.clear();

    try {
      int status = LexActivator.IsTrialGenuine();
      if (0 != status) {
        status = LexActivator.ExtendTrial(key);
        status = LexActivator.IsTrialGenuine(); // Recheck
      }

      if (status != 0) {
        if (DEBUG) err().println("Error 2 status: "+status);
        throw new LexActivatorException(status);
      }
    }
    catch (LexActivatorException ex) {
      if (DEBUG) ex.printStackTrace(err());
      messages.add(ex.getMessage());
      return false;
    }
    
    int daysLeft = 0;
    try {
      daysLeft = LexActivator.GetTrialDaysLeft(1);
    }
    catch (LexActivatorException ex) {
      if (DEBUG) ex.printStackTrace(err());
      messages.add(ex.getMessage());
      return false;
    }

    licenceDetermined = true;
    infoLicenceMode = LicenceMode.TimedTrial;

    infoDaysLeft = daysLeft;
    infoLicenceExpiry = LocalDate.now().plus(infoDaysLeft, ChronoUnit.DAYS).format(DATE_FORMATTER);
    infoLicenceKey = "";
    startTrialWatcher();

    return true;
  }
  
  /**
   * Synchronized so concurrent first calls build only one instance; constructor exceptions reach
   * the caller.
   */
  public static synchronized ProductInstance getInstance() throws MinervaInitializationException {

    if (instance == null) {
      instance = new ProductInstance();
    }
    return instance;
  }

  /**
   * Runs on the watcher thread. The trial ends when it is no longer genuine, has zero or fewer
   * days left, or any licensing call throws; the state then reverts to free trial.
   */
  private void verifyTrial() {
    if (!isTimedTrial()) { return; }

    boolean endTrial = false;

    try {
      if (LexActivator.IsTrialGenuine() != 0) { endTrial = true; }
      else {
        int daysLeft = LexActivator.GetTrialDaysLeft(1);
        endTrial = (daysLeft <= 0);
      }
    }
    catch (LexActivatorException ex) { endTrial = true; }

    if (endTrial) {
      if (DEBUG) out().println("Trial expired");
      licenceDetermined = false;
      infoLicenceMode = LicenceMode.FreeTrial;
      infoLicenceDisplay = LicenceDisplay.FreeTrial;
      infoDaysLeft = 0; 
      infoLicenceExpiry = "";
    }
  }

  /**
   * Stopping first means an older watcher ends its loop instead of running beside the new one.
   */
  private void startTrialWatcher() {
    killTrialWatcher();

    trialWatcher = new TrialWatcher();
    trialWatcher.start();
  }
  
  /**
   * Only sets the flag; the thread is not interrupted, so it ends after its current hour of sleep
   * and one more verifyTrial call.
   */
  private void killTrialWatcher() {
    
    if (trialWatcher == null) { return; }
    if (trialWatcher.isKill()) { trialWatcher = null; return; }
    
    trialWatcher.setKill(true);
    trialWatcher = null;
  }

  /**
   * Sleeps an hour, then calls verifyTrial, until its kill flag is set; an interrupted sleep just
   * starts the next round.
   */
  private class TrialWatcher extends Thread {
    /**
     * 60 × 60 × 1000 milliseconds.
     */
    private static final long HOUR = 3600000;
    private boolean kill = false;

    public boolean isKill() { return kill; }
    public void setKill(boolean kill) { this.kill = kill; }

    @Override 
    public void run() {
      while (!isKill()) {
        try {
          sleep(HOUR);
          verifyTrial();
        }
        catch (InterruptedException ex) {}
      }
    }
  }

}

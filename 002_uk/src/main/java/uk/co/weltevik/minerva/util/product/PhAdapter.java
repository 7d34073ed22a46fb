/*
 * Decides whether a valid license file exists and switches between licensed and free-trial
 * behaviour through two caller-supplied callbacks. The two-argument validate checks the working
 * directory, then the home directory only if the shared ProductInfo singleton still reports the
 * license as invalid. The three-argument validate scans one location by file extension. Desktop
 * files (llf or ull) are checked first, and locked llf files need an unlock key typed into a
 * dialog or read from standard input. API files (lla or alf) are checked next through a
 * reflectively created ProbabilityCalculator. A success marks ProductInfo valid and runs
 * killTrialWatcher; reaching the end without returning runs enableFreeTrialMode.
 */
package uk.co.weltevik.minerva.util.product;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Scanner;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.Adsb;
import uk.co.weltevik.minerva.util.helpers.Ceex;
import uk.co.weltevik.minerva.util.helpers.CompatibilityMediator;
import uk.co.weltevik.minerva.util.helpers.ProbabilityCalculator;
import uk.co.weltevik.minerva.util.helpers.ProbabilityCalculatorException;
import uk.co.weltevik.minerva.util.io.FileHandler;

public class PhAdapter {
    /**
     * Fixed at construction from Environment.isGuiMode: Desktop in GUI mode, API otherwise.
     */
    private final Product product;

    public enum Product {Desktop, API}

    @FunctionalInterface
    protected interface WrapperFunction {
        void execute();
    }

    public PhAdapter() {
        if (Environment.isGuiMode()) {
            product = Product.Desktop;
        } else {
            product = Product.API;
        }
    }

    /**
     * If the first location fails, enableFreeTrialMode may already have run before the home
     * directory is tried, so both callbacks can run in one call.
     */
    protected void validate(WrapperFunction enableFreeTrialMode, WrapperFunction killTrialWatcher) {
        validate(enableFreeTrialMode, killTrialWatcher, Config.getDirectoryWorking());

        if (!ProductInfo.getInstance().isLicenseValid()) {
            validate(enableFreeTrialMode, killTrialWatcher, Config.getDirectoryHomeValsaFen());
        }

    }

    protected void validate(WrapperFunction enableFreeTrialMode, WrapperFunction killTrialWatcher, String location) {
        ProductInfo productInfo = ProductInfo.getInstance();

        Logger.logIfDebug("Looking for PhLicense in: " + location, 5);
        boolean llfFound = FileHandler.pathContainsFilesOfExtensions(location, new String[]{"llf"});
        // An llf file implies the desktop check. An ull file alone also triggers it, but uses the
        // stored key without prompting.
        boolean checkDesktop = llfFound || FileHandler.pathContainsFilesOfExtensions(location, new String[]{"ull"});
        // Both flags can be true. The desktop check runs first and returns on success, so the API
        // check only matters when the desktop check failed or was skipped.
        boolean checkAPI = FileHandler.pathContainsFilesOfExtensions(location, new String[]{"lla", "alf"});

        if (checkDesktop) {
            Logger.logIfDebug("Checking Desktop PhLicense", 5);
            // Marked valid before verification. The catch below resets it, and the test after the
            // catch reads it to decide success.
            productInfo.setLicenseValid(true);
            // Starts from the stored key: the WELTEVIK_KEY value, or empty. Only an llf file
            // replaces it with a prompted key.
            String phkey = productInfo.getLicenseKey();

            String path = new File(location).getAbsolutePath();
            if (llfFound) {
                try {
                    // Check for write permissions in the license location
                    File.createTempFile("write", "test", new File(location));
                    path = new File(location).getCanonicalPath();
                } catch (IOException ex) {
                    throw new ProductException("Locked license file detected, but you don't have write permissions in: `"
                            + path + "`. Make sure you are running as admin and restart as normal user after activation.", ProductException.Code.Permissions);
                }

                String question = "Input weltevik.ai license unlock key";
                if (Environment.isGuiMode()) {
                    // The dialog returns null on cancel, which the blank-key check below rejects.
                    phkey = JOptionPane.showInputDialog(CompatibilityMediator.getTopComponent(), question, "Register weltevik.ai license", JOptionPane.QUESTION_MESSAGE);
                } else {
                    Logger.out().println(question);
                    Scanner scanner = new Scanner(System.in);
                    phkey = scanner.nextLine().trim();
                    scanner.close();
                }

                if (phkey == null || phkey.trim().isEmpty()) {
                    throw new ProductException("Locked license file detected, but key not provided", ProductException.Code.Settings);
                }
            }

            // Any exception from construction, randomiseProbabilities or getVerifier counts as a
            // failed desktop license.
            try {
                ProbabilityCalculator probabilityCalculator = new ProbabilityCalculator();
                probabilityCalculator.randomiseProbabilities(phkey, true, false, ".llf", location);
                probabilityCalculator.getVerifier();
            } catch (Exception ex) {
                productInfo.setLicenseValid(false);
                enableFreeTrialMode.execute();
                // For a locked llf file a bad key is fatal. With only an ull file, control falls
                // through to the API check.
                if (llfFound) {
                    throw new ProductException("Locked license file detected, but key provided is invalid", ex, ProductException.Code.Settings);
                }
            }

            if (productInfo.isLicenseValid()) {
                // Only a successful desktop check stores the key, and setLicenseKey trims it.
                productInfo.setLicenseKey(phkey);
                killTrialWatcher.execute();
                return;
            }
        }

        if (checkAPI) {
            Logger.logIfDebug("Checking API PhLicense", 5);
            try {
                // Any reflective failure, as well as errors thrown inside the invoked method, ends
                // up in the catch below.
                Class dynClass = Class.forName("uk.co.weltevik.minerva.util.helpers.ProbabilityCalculator");
                String callStr = "randomiseProbabilities";
                Object dyn = dynClass.newInstance();
                Method methodObj = dynClass.getMethod(
                        callStr, new Class[]{String.class, Boolean.class, Boolean.class, String.class});
                // Exceptions raised inside the invoked method arrive wrapped, which is why the
                // catch below inspects getCause.
                methodObj.invoke(dyn, "", new Boolean(false), new Boolean(true), ".lla");

                ProbabilityCalculator probabilityCalculator = (ProbabilityCalculator) dyn;
                Adsb probCalcVerifier = probabilityCalculator.getVerifier();
                Ceex chal1 = new Ceex();
                boolean chalOk = chal1.Ika(probCalcVerifier);
                // A false result is turned into an exception so the same catch handles the
                // logging.
                if (!chalOk) {
                    throw new Exception("No API license found");
                }
                productInfo.setLicenseValid(true);
                killTrialWatcher.execute();
                return;
            } catch (Exception ex) {
                Logger.logIfDebug("Valid API PhLicense not found: " + ex.getMessage(), 10);
                // Prints the inner ProbabilityCalculatorException when there is one, otherwise the
                // outer exception.
                if (ex.getCause() != null && ex.getCause() instanceof ProbabilityCalculatorException) {
                    Logger.printThrowableIfDebug(ex.getCause(), 10);
                } else {
                    Logger.printThrowableIfDebug(ex, 10);
                }
            }
        }

        // Reached only when neither check returned.
        enableFreeTrialMode.execute();
    }

    public Product getProduct() {
        return product;
    }
}

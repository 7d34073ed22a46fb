/*
 * Checks license files in the working directory and records the result in the ProductInfo
 * singleton. validate first tries the Desktop route for llf or ull files, asking for an unlock key
 * when an llf file is present. It returns once that route leaves the license valid; otherwise it
 * tries the API route for lla or alf files. The caller's two callbacks carry the side effects:
 * enableFreeTrialMode runs on the failure paths and killTrialWatcher after a success. The product
 * kind is fixed at construction from the GUI mode.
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

/**
 * Adapter for interfacing ProbabilityCalculator class in Desktop and API
 * modes.
 */
public class PhAdapter {
    public enum Product {
        Desktop,
        API
    }
    
    /**
     * No-argument callback that lets validate trigger trial-mode changes it does not own.
     */
    @FunctionalInterface
    protected static interface WrapperFunction {
        public void execute();
    }

    private final Product product;

    /**
     * GUI mode selects Desktop and any other mode API; the field is final, so this cannot change
     * later.
     */
    public PhAdapter() {
        if (Environment.isGuiMode()) {
            product = Product.Desktop;
        } else {
            product = Product.API;
        }
    }
    
    /**
     * Validate a PH license found in the working directory:
     * llf or ull file for Desktop (llf requires an unlock key),
     * lla or alf file for API.
     * @param enableFreeTrialMode function to enable trial mode if not valid
     * @param killTrialWatcher function to kill trial watcher if valid
     */
    protected void validate(WrapperFunction enableFreeTrialMode, WrapperFunction killTrialWatcher) {
        ProductInfo productInfo = ProductInfo.getInstance();

        // check for locked Ph licenses (instruments)
        Logger.logIfDebug("Looking for PhLicense", 5);
        // llf is tracked on its own because only llf files need an unlock key; ull files alone
        // still enable the Desktop check.
        boolean llfFound   = FileHandler.pathContainsFilesOfExtensions(
                Config.getDirectoryWorking(), new String[] {"llf"});
        boolean checkDesktop = llfFound
                       || FileHandler.pathContainsFilesOfExtensions(
                Config.getDirectoryWorking(), new String[] {"ull"});
        boolean checkAPI = FileHandler.pathContainsFilesOfExtensions(
                Config.getDirectoryWorking(), new String[] {"lla", "alf"});

        // attempt to unlock the desktop route
        if (checkDesktop) {
            Logger.logIfDebug("Checking Desktop PhLicense", 5);

            // The flag is set before verification, and the check after verification decides
            // whether the Desktop route returns or control falls through to the API route.
            productInfo.setLicenseValid(true);
            // For an ull file the key already held by ProductInfo is used unchanged, possibly
            // empty.
            String phkey = productInfo.getLicenseKey();
            String path = new File(Config.getDirectoryWorking()).getAbsolutePath();
            
            // unlock license only for llf
            if (llfFound) {
                try {
                    // Creating a temp file tests that the directory is writable. If that fails, a
                    // Permissions exception is thrown, and the path in its message stays absolute
                    // rather than canonical.
                    File.createTempFile("write", "test", new File(Config.getDirectoryWorking()));
                    path = new File(Config.getDirectoryWorking()).getCanonicalPath();
                } catch (IOException ex) {
                    throw new ProductException("Locked license file detected, but you don't have write permissions in: `"+path+"`. Make sure you are running as admin and restart as normal user after activation.", ProductException.Code.Permissions);
                }
                String question = "Input ValsaFen license unlock key";
                if (Environment.isGuiMode()) {
                   // The dialog returns null on cancel, which the blank check below turns into a
                   // Settings exception.
                   phkey = (String) JOptionPane.showInputDialog(
                        CompatibilityMediator.getTopComponent(),
                        question,
                        "Register ValsaFen License",
                        JOptionPane.QUESTION_MESSAGE);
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

            try {
                ProbabilityCalculator probabilityCalculator = new ProbabilityCalculator();
                // only llf files will be unlocked
                probabilityCalculator.randomiseProbabilities(phkey, true, false, ".llf");
                probabilityCalculator.getVerifier();
            } catch (Exception ex) {
                enableFreeTrialMode.execute();
                if (llfFound) throw new ProductException("Locked license file detected, but key provided is invalid", ex, ProductException.Code.Settings);
            }

            if (productInfo.isLicenseValid()) {
                productInfo.setLicenseKey(phkey);
                killTrialWatcher.execute();
                return;
            }
        }
        
        // attempt to unlock the API route
        if (checkAPI) {
            Logger.logIfDebug("Checking API PhLicense", 5);

            try {
                // The calculator is loaded and its method looked up by name with Boolean wrapper
                // parameter types, then run with an empty key for lla files.
                Class dynClass;
                Object dyn;
                Method methodObj;
                String callStr;

                dynClass = Class.forName("uk.co.weltevik.minerva.util.helpers.ProbabilityCalculator");
                callStr = "randomiseProbabilities";
                dyn = dynClass.newInstance();
                methodObj = dynClass.getMethod(callStr, String.class, Boolean.class, Boolean.class, String.class);
                methodObj.invoke(dyn, "", new Boolean(false), new Boolean(true),  ".lla");

                ProbabilityCalculator probabilityCalculator = (ProbabilityCalculator) dyn;
                Adsb probCalcVerifier = probabilityCalculator.getVerifier();
                Ceex chal1 = new Ceex();

                boolean chalOk = chal1.Ika(probCalcVerifier);
                // A false result from Ika is thrown as an exception so it shares the failure path
                // below.
                if (!chalOk) throw new Exception("No API license found");
                productInfo.setLicenseValid(true);
                killTrialWatcher.execute();
            } catch (Exception ex) {
                Logger.logIfDebug("Valid API PhLicense not found: "+ex.getMessage(), 10);
                // Method.invoke wraps errors in InvocationTargetException, so the calculator's own
                // exception arrives as the cause and is logged in place of the wrapper.
                if (ex.getCause() != null && ex.getCause() instanceof ProbabilityCalculatorException)
                    Logger.printThrowableIfDebug(ex.getCause(), 10);
                else 
                    Logger.printThrowableIfDebug(ex, 10);
                enableFreeTrialMode.execute();
            }
        } else {
            // Also reached when Desktop files existed but did not leave the license valid.
            enableFreeTrialMode.execute();
        }
    }

    public Product getProduct() {return product;}

}

/*
 * Runs the license actions behind command-line style entry points: online key activation and
 * release, leasing and releasing a floating license, and the offline request, activation and
 * release steps. Every public method runs under the lock of the shared product instance, either
 * directly or through the method it calls, and starts by clearing the instance's message list. It
 * then calls the matching operation and judges the result, either through isLicenseValid or a
 * boolean return. Most paths end the JVM with System.exit: status 0 on success, and status 1 on
 * failure after printErrors shows the messages. Floating server settings are also written to the
 * stored properties or cleared from them.
 */
package uk.co.weltevik.minerva.util;

import java.io.IOException;
import java.util.stream.Collectors;

import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.product.ProductException;
import uk.co.weltevik.minerva.util.product.ProductInstance;

/*
Activation and deactivation operations, all guarded by the same lock so that they do not overlap
*/
public class License  {

    /**
     * Fetched once when the class loads. It is both the object every operation acts on and the
     * monitor that stops operations from overlapping.
     */
    private static final ProductInstance productInstance = Environment.getProductInstance();
    
    /**
     * True when any of the three license kinds is in force. It takes the monitor its callers
     * already hold, which Java allows because monitors are reentrant.
     */
    private static boolean isActive() {
        
        boolean active;
        
        synchronized(productInstance) {
            active = (productInstance.isFloating() || productInstance.isActivationKey() || productInstance.isPhLicense());
        }
        
        return active;
    }
    
    
    public static void keyActivate(String licenseKey) {
        
        synchronized(productInstance) {
            // Cleared first so that printErrors reports only messages from this attempt.
            productInstance.getMessages().clear();
            // An already active license is not treated as an error: the method returns without
            // exiting.
            if(isActive()) {
                Environment.out().println("ValsaFen already activated");
                return;
            }
            
            // Trims surrounding whitespace before storing the key. A null key throws
            // NullPointerException here.
            productInstance.setInfoLicenseKey(licenseKey.trim());
            productInstance.activateKeyLicenseOnline();
                
            // Judges success by the instance's validity after the online call.
            if(!productInstance.isLicenseValid()) {
                printErrors();
                System.exit(1);
            }
                
            Environment.out().println("License successfully activated!");
            System.exit(0);
        }
        
    }
    
    
    
    /**
     * Activates the key already held by the product instance (the stored key), as
     * {@link #keyActivate(String)} does.
     */
    public static void keyActivate() {
        keyActivate(productInstance.getInfoLicenseKey());
    }
    
    
    
    public static void keyRelease() {
        
        synchronized(productInstance) {
            productInstance.getMessages().clear();

            // Unlike the activation check, this case exits with status 1.
            if(!isActive()) {
                Environment.out().println("ValsaFen not yet activated");
                System.exit(1);
            }
            
            // get key
            String key = productInstance.getInfoLicenseKey();
            
            // The release counts as done only when the license is no longer valid afterwards.
            productInstance.releaseKeyLicenseOnline();
            boolean released = !productInstance.isLicenseValid();

            if(!released) {
                printErrors();
                System.exit(1);
            }
            
            // The key printed here was read before the release call.
            Environment.out().println("Key released: "+key);
            System.exit(0);
            
        }
        
    }
    
    
    
    public static void floatingLicenseLease(String serverAddress, String serverPort) {
        
        synchronized(productInstance) {

            productInstance.getMessages().clear();
            // Any active license, including a key, blocks a lease. The method returns without
            // exiting.
            if(isActive()) {
                Environment.out().println("ValsaFen already activated, release any keys and leases first");
                return;
            }
  
            productInstance.getMessages().clear();
            
            // validateFloatingLicense takes no arguments, so the server details must be on the
            // instance first.
            productInstance.setInfoFloatServerAddress(serverAddress);
            productInstance.setInfoFloatServerPort(serverPort);
            
            try {
                // Failure is judged from isLicenseValid below rather than from the exception, so
                // any ProductException is absorbed here.
                productInstance.validateFloatingLicense();
            } catch (ProductException ex) {
                if(ex.getCode().equals(ProductException.Code.Product)) {
                }
            }
            
            if(productInstance.isLicenseValid()) {
                
                Environment.out().println("License successfully leased! ValsaFen will automatically try to lease a license from this server next time it is launched.");
                
                boolean saved = true;
                
                try {
                    // Saves the server so the next launch can reuse it. A failed save still counts
                    // as a successful lease: the properties file path is printed and the method
                    // exits with status 0.
                    MinervaProperties.setProperty("uk.co.weltevik.minerva.floatIP", serverAddress);
                    MinervaProperties.setProperty("uk.co.weltevik.minerva.floatPort", serverPort);
                    MinervaProperties.storeProperties();
                } catch (IOException ex) {
                    if(Environment.DEBUG) ex.printStackTrace(Environment.err());
                    saved = false;
                }
                
                if(saved) {
                    Environment.out().println("Settings saved.");
                }
                else {
                    Environment.out().println("Failed to save floating server settings. Please check whether location is accessible and writable:");
                    Environment.out().println(Config.getFilepathMinervaProperties());
                }
                
                System.exit(0);
            }
            else {
                Environment.out().println("Failed to lease a license");
            }
            
            // Reached only when the lease failed, because the success branch always exits.
            System.exit(1);
            
        }
        
    }
    
    
    
    /**
     * Leases from the floating license server already held by the product instance (the stored
     * address and port), as {@link #floatingLicenseLease(String, String)} does.
     */
    public static void floatingLicenseLease() {
        floatingLicenseLease(productInstance.getInfoFloatServerAddress(), productInstance.getInfoFloatServerPort());
    }
    
    
    
    public static void floatingLicenseRelease() {
        
        synchronized(productInstance) {

            productInstance.getMessages().clear();
            // When no floating lease is held, the message below is printed and the method returns
            // without exiting.
            if(productInstance.isFloating()) {
                productInstance.dropFloatingLicense();
                Environment.out().println("Floating license released");
                
                boolean saved = true;
                
                try {
                    // Empty strings overwrite the stored server, so later launches no longer use
                    // it.
                    MinervaProperties.setProperty("uk.co.weltevik.minerva.floatIP", "");
                    MinervaProperties.setProperty("uk.co.weltevik.minerva.floatPort", "");
                    MinervaProperties.storeProperties();
                } catch (IOException ex) {
                    if(Environment.DEBUG) ex.printStackTrace(Environment.err());
                    saved = false;
                }
                
                if(saved) {
                    Environment.out().println("Settings saved.");
                }
                else {
                    Environment.out().println("Failed to save floating server settings. Please check whether location is accessible and writable:");
                    Environment.out().println(Config.getFilepathMinervaProperties());
                }
                
                System.exit(0);
            }
            else {
                Environment.out().println("No floating licenses currently leased");
            }
            
        }
        
    }
    
    
    
    public static void offlineActivationRequestSave(String licenseKey, String offlineActivationRequestPath) {
        
        synchronized(productInstance) {
            productInstance.getMessages().clear();
            productInstance.setInfoLicenseKey(licenseKey.trim());
            if(productInstance.offlineGenerate(offlineActivationRequestPath)) {

                Environment.out().println("Offline request file generated: "+offlineActivationRequestPath);
                System.exit(0);
            }
            else {
                Environment.out().println("Failed to generate offline request file:");
                printErrors();
                System.exit(1);
            }

        }
        
    }
    
    
    public static void offlineActivate(String licenseKey, String offlineActivationConfirmationPath) {
        
        synchronized(productInstance) {
            productInstance.getMessages().clear();
            // The key is stored exactly as given. Unlike online activation and request generation,
            // it is not trimmed.
            productInstance.setInfoLicenseKey(licenseKey);
            if(productInstance.offlineActivate(offlineActivationConfirmationPath)) {

                Environment.out().println("License successfully activated!");
                System.exit(0);
            }
            else {
                // Reads the key back from the instance, so the message shows the key that was
                // actually used.
                Environment.out().println("License could not be activated with key `"+productInstance.getInfoLicenseKey()+"`:");
                printErrors();
                Environment.out().println("Please contact support@vendor.example");
                System.exit(1);
            }

        }
        
    }
    
    
    public static void offlineRelease(String licenseKey, String offlineReleaseConfirmationPath) {
        
        synchronized(productInstance) {
            productInstance.getMessages().clear();
            productInstance.setInfoLicenseKey(licenseKey);
            if(productInstance.offlineRelease(offlineReleaseConfirmationPath)) {

                Environment.out().println("Offline request file generated!");
                Environment.out().println("Please send it to support@vendor.example to confirm deactivation.");
                Environment.out().println("");
                System.exit(0);
            }
            else {
                Environment.out().println("Failed to generate offline request file:");
                printErrors();
                System.exit(1);
            }

        }
        
    }
    
    
    private static void printErrors() {
        // Prints the accumulated messages one per line. With no messages this prints an empty
        // line.
        Environment.out().println(productInstance.getMessages().stream().collect(Collectors.joining("\n")));
    }
    
    
}

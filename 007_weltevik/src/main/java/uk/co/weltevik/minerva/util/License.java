/*
 * Runs licence activation, release and floating-lease commands against the shared product instance
 * from Environment and reports the results on the console. Each public method locks that instance
 * and clears its message list. It then sets the key or server details and calls the matching
 * product operation. In most outcomes it ends the process with exit code 0 on success or 1 on
 * failure, and prints the product's messages on error. Floating lease and release also write or
 * clear the saved server address and port in the properties file.
 */
package uk.co.weltevik.minerva.util;

import java.io.IOException;
import java.util.stream.Collectors;

import uk.co.weltevik.minerva.util.helpers.MinervaInitializationException;
import uk.co.weltevik.minerva.util.helpers.ProductInstance;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

/*

	The purpose of this class is to provide command line access to the full range of license management functions.

 */
public class License {


	/**
	 * Loaded from Environment when this class initializes, which also runs Environment's static
	 * block; it is the lock for every command.
	 */
	private static final ProductInstance pi = Environment.getProductInstance();



	/**
	 * True if any licence path is in effect: a floating lease, key activation or isPhLicence.
	 * Callers already hold the lock, and the nested synchronized is reentrant.
	 */
	private static boolean isActive(){
		synchronized(pi){
			return pi.isFloating()||pi.isKeyActivation() || pi.isPhLicence();
		}
	}


	public static void keyActivate(String licenseKey){
		synchronized(pi){
			pi.getMessages().clear();

			// The already-active case returns without exiting, unlike the failure path below,
			// which exits with 1.
			if(isActive()){
				Environment.out().println("ValsaFen already activated");
				return;
			}
			pi.setInfoLicenceKey(licenseKey.trim());
			// run the activation check
			pi.checkActivationLicence();
			// Success is judged only by isLicenceDetermined after the check.
			if (pi.isLicenceDetermined()){
				Environment.out().println("License successfully activated!");
				System.exit(0);
				return;
			}
			printErrors();
			System.exit(1);

		}
	}

	public static void keyRelease(){

		synchronized(pi){
			pi.getMessages().clear();
			if(!isActive()){
				Environment.out().println("ValsaFen not yet activated");
				System.exit(1);
			}
			// The key is read before the release so it can still be printed afterwards.
			String key = pi.getInfoLicenceKey();
			boolean released = pi.releaseActivationLicence();
			if(!released){
				printErrors();
				System.exit(1);
			}
			Environment.out().println("Key released: " + key);
			System.exit(0);

		}

	}

	public static void floatingLicenseLease(String serverAddress, String serverPort){

		synchronized(pi){
			pi.getMessages().clear();
			if(isActive()){
				Environment.out().println("ValsaFen already activated, release any keys and leases first");
				return;
			}
			pi.getMessages().clear();
			pi.setInfoFloatServerAddress(serverAddress);
			pi.setInfoFloatServerPort(serverPort);
			// An initialization exception does not abort the command; isLicenceDetermined below
			// decides the outcome.
			try{
				pi.checkFloatingLicence();
			}
			catch (MinervaInitializationException ex){
				if (ex.getCode().equals(MinervaInitializationException.CODE.PRODUCT_INVALID)){
				}
			}
			if(pi.isLicenceDetermined()){
				Environment.out().println("License successfully leased! ValsaFen will automatically try to lease a license from this server next time it is launched.");
				// A failed save does not change the result: the lease stands, the properties file
				// path is shown, and the process still exits with 0.
				boolean saved = true;
				try {
					MinervaProperties.setProperty("uk.co.weltevik.minerva.floatIP", serverAddress);
					MinervaProperties.setProperty("uk.co.weltevik.minerva.floatPort", serverPort);
					MinervaProperties.storeProperties();
				} catch (IOException ex) {
					if(Environment.DEBUG){
						ex.printStackTrace(Environment.err());
					}
					saved = false;    		
				}	    		
				if (saved){
					Environment.out().println("Settings saved.");
				}
				else{
					Environment.out().println("Failed to save floating server settings. Please check whether location is accessible and writable:");
					Environment.out().println(MinervaProperties.MINERVA_PROPERTIES_FULL_PATH);	    			
				}	    		
				System.exit(0);
				return;
			}

			Environment.out().println("Failed to lease a license");
			System.exit(1);

		}

	}



	public static void floatingLicenseRelease(){

		synchronized(pi){
			pi.getMessages().clear();
			if (pi.isFloating()){
				pi.dropFloatingLicence();
				Environment.out().println("Floating license released");
				boolean saved = true;
				try {
					// Empty strings overwrite the saved address and port instead of removing the
					// keys.
					MinervaProperties.setProperty("uk.co.weltevik.minerva.floatIP", "");
					MinervaProperties.setProperty("uk.co.weltevik.minerva.floatPort", "");
					MinervaProperties.storeProperties();
				} catch (IOException ex) {
					if(Environment.DEBUG){
						ex.printStackTrace(Environment.err());
					}
					saved = false;    		
				}	    		
				if (saved){
					Environment.out().println("Settings saved.");
				}
				else{
					Environment.out().println("Failed to save floating server settings. Please check whether location is accessible and writable:");
					Environment.out().println(MinervaProperties.MINERVA_PROPERTIES_FULL_PATH);	    			
				}	    		
				System.exit(0);
				return;
			}
			// Without a floating lease this method returns normally and does not call System.exit.
			Environment.out().println("No floating licenses currently leased");

		}

	}

	public static void offlineActivationRequestSave(String licenseKey, String offlineActivationRequestPath){
		synchronized(pi){
			pi.getMessages().clear();
			pi.setInfoLicenceKey(licenseKey.trim());
			if (pi.offlineGenerate(offlineActivationRequestPath)){
				Environment.out().println("Offline request file generated: " + offlineActivationRequestPath);
				System.exit(0);
			}
			else{
				Environment.out().println("Failed to generate offline request file:");

				printErrors();
				System.exit(1);
			}

		}

	}

	public static void offlineActivate(String licenseKey, String offlineActivationConfirmationPath){
		synchronized(pi){
			pi.getMessages().clear();
			pi.setInfoLicenceKey(licenseKey);
			// Reads the confirmation file at the given path; on failure the product's messages are
			// printed before the support note.
			if (pi.offlineActivate(offlineActivationConfirmationPath)){
				Environment.out().println("License successfully activated!");
				System.exit(0);
			}
			else{
				Environment.out().println("License could not be activated:");
				printErrors();
				Environment.out().println("Please contact support@vendor.example");
				System.exit(1);

			}

		}

	}

	public static void offlineRelease(String licenseKey, String offlineReleaseConfirmationPath){

		synchronized(pi){
			pi.getMessages().clear();
			pi.setInfoLicenceKey(licenseKey);
			// A true result means the release file was produced; the process exits with 0 after
			// telling the user to send it on.
			if (pi.offlineRelease(offlineReleaseConfirmationPath)){
				Environment.out().println("Offline request file generated!");
				Environment.out().println("Please send it to support@vendor.example to confirm deactivation.");
				Environment.out().println("");
				System.exit(0);
			}
			else{
				Environment.out().println("Failed to generate offline request file:");
				printErrors();
				System.exit(1);
			}

		}

	}

	private static void printErrors(){
		// Messages are joined one per line, so an empty list prints a single blank line.
		Environment.out().println(pi.getMessages().stream().collect(Collectors.joining("\n")));		
	}
}

/*
 * Checks that the desktop and its BROWSE action are supported, then passes the path to
 * Desktop.open as a file. It returns false if either check fails or if the open throws, in which
 * case it prints the exception message.
 */
package uk.co.weltevik.minervaapps.basicminerva;

import java.awt.Desktop;
import java.io.File;

public class OpenInBrowser {
	
	public static boolean main(String args) {
		boolean runSucess=true;

		if (!Desktop.isDesktopSupported()) {
			runSucess=false;
			return runSucess;
		}

		Desktop desktop = Desktop.getDesktop();
		if (!desktop.isSupported(Desktop.Action.BROWSE)) {
			runSucess=false;
			return runSucess;
		}

		try {
			File f = new File(args);
			desktop.open(f);
			runSucess=true;
		} catch (Exception e) {
			// A failed open is reported to the caller as false.
			runSucess=false;
			System.err.println(e.getMessage());
		}
		
		return runSucess;

	} 

}

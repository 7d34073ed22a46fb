package uk.co.weltevik.minervaapps.basicminerva;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import uk.co.weltevik.minerva.util.Logger;

public class OpenInBrowser {

	/**
	 * Despite the name, this opens a local file path, but it requires BROWSE support rather than
	 * OPEN support.
	 */
	public static boolean main(String args) {
		boolean runSucess = true;
		if (!Desktop.isDesktopSupported()) {
			runSucess = false;
			return runSucess;
		}
		Desktop desktop = Desktop.getDesktop();
		if (!desktop.isSupported(Desktop.Action.BROWSE)) {
			runSucess = false;
			return runSucess;
		} else {
			try {
				File f = new File(args);
				desktop.open(f);
				runSucess = true;
			} catch (Exception e) {
				// A failed open is reported to the caller as false.
				runSucess = false;
				Logger.err().println(e.getMessage());
			}
		}

		return runSucess;
	}
	
	/**
	 * Returns true when the browser was asked to open the URI, false when browsing is unsupported
	 * or browse throws.
	 */
	public static boolean open(URI uri) {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        
        // Checked only after the headless test, since getDesktop fails in a headless environment.
        if (!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            return false;
        }
        
        try {
        	Desktop.getDesktop().browse(uri);
        } catch (IOException ex) {
            if (Logger.isDebugMode()) {
                ex.printStackTrace(Logger.err());
            }
            return false;
        }
        return true;
    }
}

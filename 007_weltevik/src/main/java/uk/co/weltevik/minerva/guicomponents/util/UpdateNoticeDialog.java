/*
 * Asks the user whether to download a newer installer revision, described by an
 * UpdateHelper.InstallerResource, and acts on the answer. show offers three buttons. Download
 * opens the resource URL in the default browser and then reports success or gives the URL for a
 * manual download. Remind Later does nothing. Ignore This Revision records the revision in
 * MinervaProperties and stores the properties. Closing the dialog returns an index that matches no
 * button, so it behaves like Remind Later.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.UpdateHelper;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.OpenInBrowser;

public class UpdateNoticeDialog 
{
	private final UpdateHelper.InstallerResource installerResource;
			
	public UpdateNoticeDialog(UpdateHelper.InstallerResource installerResource) {
		this.installerResource = installerResource;
	}
		
	public void show()
	{
		// Platform, architecture and revision all come from the installer resource.
		String message = "There is a newer version of ValsaFen 10 available for " + installerResource.platform + " " + installerResource.arch + "bit: revision " + installerResource.revision;
		
		message += "\n";
		message += "Would you like to download the installer?";

		Object[] buttons = new String[]{"Download", "Remind Later", "Ignore This Revision"};
		Object buttonDefault = buttons[0];
		
		// Returns the index of the chosen entry in buttons, or JOptionPane.CLOSED_OPTION (-1) if
		// the dialog is dismissed.
		int action = JOptionPane.showOptionDialog(MinervaMainFrame.getInstance()
				, message
				, "Update available"
				, JOptionPane.YES_NO_CANCEL_OPTION
				, JOptionPane.QUESTION_MESSAGE
				, MinervaMainFrame.ICON_32
				, buttons, buttonDefault);
		
		 // open in browser
		if (action == 0) {
			try {
				// A false result means the browser could not be used, so the URL is shown instead
				// for a manual download.
				boolean openedInBrowser = OpenInBrowser.open(new URI(installerResource.url));
				if (openedInBrowser) { // success
										
					String message2 = "The download should now be handled by your default browser.";
					message2 += "\n";
					message2 += "If you have a default download location set up, please check the download folder.";

					message2 = JOptionMessageHandler.wrapHTMLMessage(message2, 350);
					
					JOptionPane.showMessageDialog(MinervaMainFrame.getInstance(), message2);
					
				} else {
					
					String message2  = "There seems to be a problem with default browser configuration.";
					message2 += "\n";
					message2 += "Please download the update from this location manually:";
					message2 += "\n";
					message2 += installerResource.url;
					
					message2 =  JOptionMessageHandler.wrapHTMLMessage(message2, 400);
					
					JOptionPane.showMessageDialog(MinervaMainFrame.getInstance()
							, message2);
				}
			} catch (URISyntaxException ex) {
				// A malformed URL is only printed; the user sees no further message.
				ex.printStackTrace(Environment.err());
			}
			
			return;
		}
		
		 // remind later
		if (action == 1) {
			return;
		}
		
		 // ignore this update 
		if (action == 2) {
			// The revision number is stored as text under this key.
			MinervaProperties.setProperty("uk.co.weltevik.minerva.ignoreUpdate", installerResource.revision + "");
			
			try {
				MinervaProperties.storeProperties();
			} catch (IOException ex) {
				// A failed save is reported only when Environment.DEBUG is set; otherwise the
				// dialog closes silently.
				if (Environment.DEBUG) ex.printStackTrace(Environment.err());
			}
			return;
		}
	}
}

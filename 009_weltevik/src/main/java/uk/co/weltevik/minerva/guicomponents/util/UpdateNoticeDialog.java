/*
 * Shows a modal notice that a newer revision can be installed, with optional change notes and
 * three choices. Download opens the installer link in the browser and then tells the user where
 * the download went, or gives the link for manual download. Ignore saves the revision number to
 * the properties, and Remind Later does nothing. The installer resource passed in supplies both
 * the revision number and the download link.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.UpdateHelper;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.OpenInBrowser;

public class UpdateNoticeDialog {
	
	/**
	 * Supplies the revision shown, the download link and the value stored when a revision is
	 * ignored.
	 */
	private final UpdateHelper.InstallerResource installerResource;
	
	public UpdateNoticeDialog(UpdateHelper.InstallerResource installerResource) {
		super();
		this.installerResource = installerResource;
	}

	public void show() {
		        
		JPanel noticePanel = new JPanel();
		noticePanel.setLayout(new BorderLayout());
		
		JPanel upperPanel = new JPanel();
		upperPanel.setLayout(new BoxLayout(upperPanel, BoxLayout.Y_AXIS));
		
		upperPanel.add(new JLabel("A newer version of ValsaFen 10 (revision "+installerResource.getRevisionAvailable()+") is available."));
		
		// Notes come from UpdateHelper for the available revision and the running product; an
		// empty list leaves out the notes area altogether.
		final List<String> changesList = UpdateHelper.findApplicableChanges(5993, installerResource.getRevisionAvailable(), Environment.getProductInstance().getInfoProduct());
		if(!changesList.isEmpty()){
			upperPanel.add(new JLabel("Revision notes:"));
			
			// The notes box height is kept between 5 and 15 rows: 3 notes give 5 rows, 8 give 8
			// and 20 give 15, and longer lists scroll.
			int lines = Math.max(5,Math.min(changesList.size(),15));
			
			final JTextArea jta = new JTextArea(lines,50);
			jta.setEditable(false);
			JScrollPane jsp = new JScrollPane(jta,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			// Each note gets a bullet prefix and its own line.
			jta.setText(changesList.stream().map(r->{
				return "\u2219 "+r;
			}).collect(Collectors.joining("\n")));
			
			noticePanel.add(jsp, BorderLayout.CENTER);
		}
		
		noticePanel.add(upperPanel, BorderLayout.NORTH);
		
		// With YES_NO_CANCEL_OPTION the buttons map by position: Download to YES_OPTION, Remind
		// Later to NO_OPTION and Ignore to CANCEL_OPTION. Closing the dialog returns
		// CLOSED_OPTION, which matches no branch, so nothing happens.
		Object[] buttons = new String[] {
				"Download", "Remind Later", "Ignore This Revision" 
		};
		Object buttonDefault = buttons[0];
		
		int action = JOptionPane.showOptionDialog(
				MinervaMainFrame.getInstance(),
				noticePanel,
				"Update available", 
				JOptionPane.YES_NO_CANCEL_OPTION, 
				JOptionPane.QUESTION_MESSAGE,
				MinervaMainFrame.ICON_32,
				buttons,
				buttonDefault
			);
		
		if(action==JOptionPane.YES_OPTION){//download
			
		    try {

                // A false result means no browser opened, so the link is shown for manual download
                // instead.
                boolean openedInBrowser = OpenInBrowser.open(new URI(installerResource.getDownloadURL()));

                if (openedInBrowser) {

                    String message2 = "The download should now be handled by your default browser.";
                    message2 = message2 + "\n";
                    message2 = message2 + "If you have a default download location set up, please check the download folder.";
                    message2 = JOptionMessageHandler.wrapHTMLMessage(message2, 350);
                    JOptionPane.showMessageDialog(MinervaMainFrame.getInstance(), message2);

                } else {

                    String message2 = "There seems to be a problem with default browser configuration.";
                    message2 = message2 + "\n";
                    message2 = message2 + "Please download the update from this location manually:";
                    message2 = message2 + "\n";
                    message2 = message2 + installerResource.getDownloadURL();
                    message2 = JOptionMessageHandler.wrapHTMLMessage(message2, 400);
                    JOptionPane.showMessageDialog(MinervaMainFrame.getInstance(), message2);

                }
            } catch (URISyntaxException ex) {
                // A malformed link is only printed; the user sees no message.
                ex.printStackTrace(Environment.err());
            }
		
		}else if(action==JOptionPane.NO_OPTION){//remind later
		    // Nothing is stored, so the same revision is offered again next time.
		    return;
			
		}else if(action==JOptionPane.CANCEL_OPTION){//ignore this revision
			
			// The ignored revision is saved and then written out at once. A write failure is
			// printed only in debug mode.
			MinervaProperties.setProperty("uk.co.weltevik.minerva.ignoreUpdate", installerResource.getRevisionAvailable()+"");
			try {
				MinervaProperties.storeProperties();
			} catch (IOException ex) {
				if(Environment.DEBUG) ex.printStackTrace(Environment.err());
			}
			
		}
		
	}

}

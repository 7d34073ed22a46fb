/*
 * Shows a modal notice that a newer installer revision is available and acts on the user's choice
 * of three buttons. The caller supplies an UpdateHelper.InstallerResource whose available revision
 * has already been looked up. show() reads that revision and the download URL from it, fetches the
 * notes for revisions between the running one and the available one, and places them in a
 * scrolling area under the heading. Download opens the URL in the default browser, Remind Later
 * does nothing, and Ignore This Revision saves the revision in the stored properties.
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

import uk.co.weltevik.minerva.model.ProductVersionAndRevision;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.UpdateHelper;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.OpenInBrowser;

public class UpdateNoticeDialog {

    
    /**
     * Supplies the revision number that is shown and saved, and the installer URL opened on
     * Download.
     */
    private final UpdateHelper.InstallerResource installerResource;
    
    
    public UpdateNoticeDialog(UpdateHelper.InstallerResource installerResource) {
        this.installerResource = installerResource;
    }
    
    
    public void show() {
        
        JPanel noticePanel = new JPanel();
        noticePanel.setLayout(new java.awt.BorderLayout());
        
        // upper
        JPanel upperPanel = new JPanel();
        upperPanel.setLayout(new javax.swing.BoxLayout(upperPanel, javax.swing.BoxLayout.Y_AXIS));
        
        upperPanel.add(new JLabel("A newer version of " + ProductVersionAndRevision.APPNAME + " 10 (revision " + installerResource.getRevisionAvailable() + ") is available."));
        
        // Collects notes for revisions after the running one, up to and including the available
        // one. A network or JSON failure gives an empty list, and the notes area is then left out.
        List<String> changesList = UpdateHelper.findApplicableChanges(ProductVersionAndRevision.REVISION, installerResource.getRevisionAvailable(), Environment.getProductInstance().getInfoProduct());
        
        // notes
        if(!changesList.isEmpty()) {
            upperPanel.add(new JLabel("Revision notes:"));

            // Clamps the height to 5 to 15 rows. With 2 notes the area still gets 5 rows; with 20
            // notes it gets 15 and the rest scroll.
            int lines = Math.max(5, Math.min(changesList.size(), 15));
            JTextArea jta = new JTextArea(lines, 50);
            jta.setEditable(false);
            JScrollPane jsp = new JScrollPane(jta,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            
            jta.setText(changesList.stream().map((r) -> "∙ " + r).collect(Collectors.joining("\n")));
            noticePanel.add(jsp, BorderLayout.CENTER);
        }
        
        noticePanel.add(upperPanel, BorderLayout.NORTH);
        
        Object[] buttons = {"Download", "Remind Later", "Ignore This Revision"};
        Object buttonDefault = buttons[0];
        
        // With custom options the dialog returns the index of the pressed button, so 0, 1 and 2
        // match YES_OPTION, NO_OPTION and CANCEL_OPTION. Closing the window returns CLOSED_OPTION,
        // which no branch below handles, so nothing happens.
        int action = JOptionPane.showOptionDialog(MinervaMainFrame.getInstance(), noticePanel, "Update available", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, MinervaMainFrame.ICON_32, buttons, buttonDefault);
        
        if(action == JOptionPane.YES_OPTION) {
            
            try {
                // A download URL that cannot be parsed only prints a stack trace in the catch
                // below; the user sees no message.
                boolean openedInBrowser = OpenInBrowser.open(new URI(this.installerResource.getDownloadURL()));
                
                if(openedInBrowser) {
                    String message = "The download should now be handled by your default browser.";
                    message += "\n";
                    message += "If you have a default download location set up, please check the download folder.";
                    message = JOptionMessageHandler.wrapHTMLMessage(message, 350);
                    JOptionPane.showMessageDialog(MinervaMainFrame.getInstance(), message);
                }
                else {
                    String message = "There seems to be a problem with default browser configuration.";
                    message += "\n";
                    message += "Please download the update from this location manually:";
                    message += "\n";
                    message += this.installerResource.getDownloadURL();
                    message = JOptionMessageHandler.wrapHTMLMessage(message, 400);
                    JOptionPane.showMessageDialog(MinervaMainFrame.getInstance(), message);
                }

            } catch (URISyntaxException ex) {
                ex.printStackTrace(Environment.err());
            }
            
        }
        else if(action == JOptionPane.NO_OPTION) {
            return;
        }
        else if(action == JOptionPane.CANCEL_OPTION) {
            // Stores the revision as a string so that this revision can be skipped. A failed save
            // is printed only in debug mode and is never shown to the user.
            MinervaProperties.setProperty("uk.co.weltevik.minerva.ignoreUpdate", this.installerResource.getRevisionAvailable()+"");
            try {
                MinervaProperties.storeProperties();
            } catch (IOException ex) {
                if(Environment.DEBUG) ex.printStackTrace(Environment.err());
            }
        }

    }
    
}

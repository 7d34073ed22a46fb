/*
 * Tells the user that a newer installer revision is available and lists the change notes between
 * the running revision and the new one. The user's choice then drives what happens. Download opens
 * the download URL in the default browser and reports whether that worked. Remind Later does
 * nothing. Ignore This Revision stores the available revision as a property and saves the
 * properties.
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
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.UpdateHelper;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.OpenInBrowser;

/**
 * Notification about updates
 */
public class UpdateNoticeDialog {

  private final UpdateHelper.InstallerResource installerResource;

  public UpdateNoticeDialog(final UpdateHelper.InstallerResource installerResource) {
    this.installerResource = installerResource;
  }

  public void show() {
    final JPanel noticePanel = new JPanel();
    noticePanel.setLayout(new BorderLayout());
    final JPanel upperPanel = new JPanel();
    upperPanel.setLayout(new BoxLayout(upperPanel, BoxLayout.Y_AXIS));
    upperPanel.add(new JLabel("A newer version of weltevik.ai modeller("
            + "revision " + installerResource.getRevisionAvailable()
            + ") is available."));
    // Change notes are looked up from the running revision to the available one for the current
    // product; with none, no notes area is added.
    final List<String> changesList = UpdateHelper.findApplicableChanges(VersionInstaller.getRevision(),
            installerResource.getRevisionAvailable(), Environment.getProductInstance().getInfoProduct());
    if (!changesList.isEmpty()) {
      upperPanel.add(new JLabel("Revision notes:"));
      // The text area shows at least 5 and at most 15 rows. For example, 3 notes give 5 rows and
      // 40 notes give 15 rows with a scroll bar.
      final int lines = Math.max(5, Math.min(changesList.size(), 15));
      final JTextArea jta = new JTextArea(lines, 50);
      jta.setEditable(false);
      final JScrollPane jsp = new JScrollPane(jta, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      // Each note goes on its own line with a bullet prefix.
      jta.setText(changesList.stream().map(r -> "\u2219 " + r).collect(Collectors.joining("\n")));
      noticePanel.add(jsp, BorderLayout.CENTER);
    }
    noticePanel.add(upperPanel, BorderLayout.NORTH);
    final Object[] buttons = new String[] {
      "Download",
      "Remind Later",
      "Ignore This Revision"
    };
    final Object buttonDefault = buttons[0];
    // Returns the index of the chosen button, because custom options replace the YES_NO_OPTION
    // buttons. Closing the dialog returns -1, which matches no branch and so behaves like Remind
    // Later.
    final int action = JOptionPane.showOptionDialog(MinervaMainFrame.getInstance(),
            noticePanel,
            "Update available",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            MinervaMainFrame.ICON_32,
            buttons,
            buttonDefault);
    if (action == 0) {
      // download
      try {
        // A malformed download URL is only printed to the error log, and the user sees no message.
        final boolean openedInBrowser = OpenInBrowser.open(new URI(installerResource.getDownloadURL()));
        if (openedInBrowser) {
          String message = "The download should now be handled by your default browser.";
          message += "\n";
          message += "If you have a default download location set up, please check the download folder.";
          message = JOptionMessageHandler.wrapHTMLMessage(message, 350);
          JOptionPane.showMessageDialog(Logger.getTopLevelComponent(), message);
        }
        else {
          // If the browser could not be opened, the raw URL is shown so the user can download the
          // update by hand.
          String message = "There seems to be a problem with default browser configuration.";
          message += "\n";
          message += "Please download the update from this location manually:";
          message += "\n";
          message += installerResource.getDownloadURL();
          message = JOptionMessageHandler.wrapHTMLMessage(message, 400);
          JOptionPane.showMessageDialog(Logger.getTopLevelComponent(), message);
        }
      }
      catch (final URISyntaxException ex) {
        ex.printStackTrace(Logger.err());
      }
    }
    else if (action == 1) {
      //remind later
    }
    else if (action == 2) {
      //ignore
      MinervaProperties.setProperty("uk.co.weltevik.minerva.ignoreUpdate", installerResource.getRevisionAvailable() + "");
      try {
        MinervaProperties.storeProperties();
      }
      catch (final IOException ex) {
        // A failure to save the properties is printed only in debug mode, so the ignore choice may
        // silently not persist.
        if (Logger.isDebugMode()) {
          ex.printStackTrace(Logger.err());
        }
      }
    }
  }

}

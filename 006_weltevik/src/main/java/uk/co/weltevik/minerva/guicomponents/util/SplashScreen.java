/*
 * Builds a borderless splash window that shows the splash image above an HTML licence summary for
 * the current product instance. jbInit gathers the licence and version values into a map and reads
 * the splashscreen.html template resource. It then replaces each %key% placeholder and drops every
 * template line left with class="hide", before rendering the result in a JLabel. The window is
 * built hidden, always on top, with its Close button hidden. A caller makes it visible and calls
 * showButton to let the user close it, which re-enables the main frame and disposes the window.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import com.valsafen.api.util.VersionApi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.VersionCore;
import uk.co.weltevik.minerva.util.product.ProductInfo;
import uk.co.weltevik.minerva.util.product.ProductInstance;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public class SplashScreen extends JWindow {

  /**
   * Loaded once, when the class loads, and shared by every splash; its width and height set the
   * window's width and the image area.
   */
  public static final ImageIcon SPLASH_IMAGE
          = new ImageIcon(MinervaMainFrame.class
                  .getResource("/uk/co/weltevik/minervaapps/basicminerva/images/valsafen/agenamodellersplashscreen.jpg"));
  JLabel jLabelImage;
  JPanel mainPanel = new JPanel();
  JPanel buttonPanel = new JPanel();

  public SplashScreen() {
    // Owned by a new hidden Frame rather than an application window.
    super(new Frame());
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace(Logger.err());
    }
  }

  private void jbInit() throws Exception {
    final ProductInstance pi = Environment.getProductInstance();
    final int mainWidth = SPLASH_IMAGE.getIconWidth();
    final int mainNorthHeight = SPLASH_IMAGE.getIconHeight();
    // Fixed height given to the licence label when it is created.
    final int mainSouthHeight = 300;

    mainPanel.setLayout(new BorderLayout(0, 0));
    final JLabel mainNorthPanel = new JLabel(SPLASH_IMAGE);
    mainNorthPanel.setPreferredSize(new Dimension(mainWidth, mainNorthHeight));

    mainPanel.add(mainNorthPanel, BorderLayout.NORTH);
    String version = "";
    String revision = "";
    // Uses the installer revision when it is positive. Otherwise it joins the three version texts
    // with dots, and any result containing SNAPSHOT is shown as Master Snapshot.
    if (VersionInstaller.getRevision() > 0) {
      revision = "Revision " + VersionInstaller.getRevision();
    }
    else {
      revision = VersionCore.getVersionText() + "."
              + VersionApi.getVersionText() + "."
              + VersionDesktop.getVersionText();
    }
    if (revision.contains("SNAPSHOT")) {
      revision = "Master Snapshot";
    }
    // Keys match the %key% placeholders in the template. Each hide_* entry is either "hide" or an
    // empty string, and a line is removed later only if substitution leaves class="hide" on it.
    final HashMap<String, Object> htmlBits = new HashMap<>();

    htmlBits.put("version", version);
    htmlBits.put("product", pi.getInfoProduct());
    htmlBits.put("revision", revision);
    htmlBits.put("year", new GregorianCalendar().get(GregorianCalendar.YEAR) + "");
    htmlBits.put("trialId", pi.getInfoTrialId());
    htmlBits.put("licensedTo", pi.getInfoLicensedTo());
    htmlBits.put("licenceKey", pi.getInfoLicenseKey());
    htmlBits.put("days_to_expiry", pi.getInfoDaysLeft());
    htmlBits.put("hide_licensed_to", pi.getInfoLicensedTo().isEmpty() ? "hide" : "");
    // Academic and floating gives "Academic Floating", floating alone gives " Floating" trimmed to
    // "Floating", and neither gives an empty string, which hides the licence type.
    String licenceType = (pi.isAcademic() ? "Academic" : "") + (pi.isFloating() || pi.isFloatingKey() ? " Floating" : "");
    licenceType = licenceType.trim();
    htmlBits.put("licenceType", licenceType);
    htmlBits.put("hide_license_type", licenceType.isEmpty() ? "hide" : "");
    htmlBits.put("hide_free_trial", pi.isFreeTrial() ? "" : "hide");
    htmlBits.put("hide_floating_full", ProductInfo.getInstance().isFloatingKeyPoolEmpty() ? "" : "hide");
    htmlBits.put("hide_timed_trial", pi.isTimedTrial() ? "" : "hide");
    htmlBits.put("hide_license_key", pi.getInfoLicenseKey().isEmpty() ? "hide" : "");
    htmlBits.put("licenceExpiry", pi.getInfoLicenseExpiry());
    // The trial ID is hidden when it is empty or when the product is neither a timed nor a free
    // trial.
    htmlBits.put("hide_trial_id", pi.getInfoTrialId().isEmpty() || (!pi.isTimedTrial() && !pi.isFreeTrial()) ? "hide" : "");
    htmlBits.put("hide_expiry", pi.isFreeTrial() || pi.getInfoLicenseExpiry().isEmpty() ? "hide" : "");
    // Days left are hidden when negative or when the licence is not valid.
    htmlBits.put("hide_days_left", pi.getInfoDaysLeft() < 0 || !pi.isLicenseValid() ? "hide" : "");
    htmlBits.put("hide_full_expired", pi.isInfoFullLicenseExpired() ? "" : "hide");
    // Days left turn red at 20 days or fewer.
    htmlBits.put("daysColor", pi.getInfoDaysLeft() > 20 ? "black" : "red");
    final InputStream inputTemplate = this.getClass().getResourceAsStream("/uk/co/weltevik/minerva/guicomponents/util/splashscreen.html");
    // Lines are joined with newlines so the removal pattern, whose dot does not match line breaks,
    // blanks each hidden line on its own instead of the whole document.
    String html = new BufferedReader(new InputStreamReader(inputTemplate)).lines().collect(Collectors.joining("\n"));
    for (final String key : htmlBits.keySet()) {
      // Each value is converted with string concatenation, so numbers such as days_to_expiry are
      // inserted as text. Each key is a plain word, so it matches literally inside the pattern.
      html = html.replaceAll("%" + key + "%", htmlBits.get(key) + "");
    }
    // drop every template line marked as hidden
    html = html.replaceAll(".*class=\"hide\".*", "");
    // The label starts at the image width by 300 pixels high.
    final JLabel mainSouthPanel = generateLicenceLabel(html, mainSouthHeight);
    mainSouthPanel.setBounds(0, 0, mainWidth, mainSouthHeight);
    mainPanel.setBorder(BorderFactory.createLineBorder(Color.gray));

    mainPanel.add(mainSouthPanel, BorderLayout.CENTER);

    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 2));
    buttonPanel.setBackground(Color.WHITE);
    buttonPanel.add(new JButton() {
      {
        setText("Close");
        addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(final ActionEvent e) {
            // Re-enables the main frame before disposing the splash.
            MinervaMainFrame.getInstance().setEnabled(true);
            close();
          }
        });
      }
    });
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    // The Close button stays hidden until showButton is called.
    hideButton();
    setContentPane(mainPanel);
    // Clearing the fixed preferred size lets pack size the licence area from the rendered HTML
    // instead of the fixed 300 pixels.
    mainSouthPanel.setPreferredSize(null);
    pack();
    // A null reference centres the window on the screen.
    setLocationRelativeTo(null);
    validate();
    setVisible(false);
    setAlwaysOnTop(true);
  }

  public JLabel generateLicenceLabel(final String html,
          final int textAreaHeight) {
    final JLabel jLabelLicense = new JLabel();
    jLabelLicense.setBackground(Color.white);
    jLabelLicense.setOpaque(true);
    jLabelLicense.setHorizontalAlignment(SwingConstants.CENTER);
    jLabelLicense.setFont(new java.awt.Font("Dialog", Font.BOLD, 10));
    jLabelLicense.setText(html);
    jLabelLicense.setPreferredSize(new Dimension(SPLASH_IMAGE.getIconWidth(), textAreaHeight));
    // Setting the size as well as the preferred size gives the label real bounds before any layout
    // pass.
    jLabelLicense.setSize(jLabelLicense.getPreferredSize());
    return jLabelLicense;
  }

  public void close() {
    dispose();
  }

  public void showButton() {
    buttonPanel.setVisible(true);
  }

  public void hideButton() {
    buttonPanel.setVisible(false);
  }
}

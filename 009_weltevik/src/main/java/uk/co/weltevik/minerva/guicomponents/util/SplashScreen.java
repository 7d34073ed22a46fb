/*
 * Builds the startup window: the splash image on top, an HTML licence panel below it and a hidden
 * Close button. The HTML comes from a template resource whose %name% placeholders are filled from
 * a map of values taken from the product instance. Optional sections are switched on or off
 * through paired marker keys set by htmlHelperCommentOut. Any pair left unset is turned into an
 * HTML comment. The window is built hidden, so callers must make it visible and may call
 * showButton and close.
 */
package uk.co.weltevik.minerva.guicomponents.util;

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
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.ProductInstance;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public class SplashScreen extends JWindow {

    /**
     * Loaded once when the class initialises; its width and height set the window width and the
     * height of the image area.
     */
    final public static ImageIcon SPLASH_IMAGE = new ImageIcon(MinervaMainFrame.class.getResource("/uk/co/weltevik/minervaapps/basicminerva/images/valsafen/agenarisklogo.jpg"));

    JLabel jLabelImage;

    JPanel mainPanel = new JPanel();

    JPanel buttonPanel = new JPanel();

    public SplashScreen() {

        // The owner is a new Frame that is never shown, not the main window.
        super(new Frame());

        try {

            jbInit();

        } catch (Exception e) {

            // A failure while building is only printed, which leaves the window partly built but
            // still constructible.
            e.printStackTrace(Environment.err());

        }

    }

    private void jbInit() throws Exception {

        ProductInstance pi = Environment.getProductInstance();
        //find sizes for image and text area
        int mainWidth = SPLASH_IMAGE.getIconWidth();
        int mainNorthHeight = SPLASH_IMAGE.getIconHeight();
        // Fixed height for the licence text area; it is cleared again before pack.
        int mainSouthHeight = 300;

        //define layout and add components
        mainPanel.setLayout(new BorderLayout(0, 0));

        JLabel mainNorthPanel = new JLabel(SPLASH_IMAGE);
        mainNorthPanel.setPreferredSize(new Dimension(mainWidth, mainNorthHeight));
        mainPanel.add(mainNorthPanel, BorderLayout.NORTH);

        String version = "10";
        String revision = MinervaMainFrame.getRevision();
        URL bkLogoURL = MinervaMainFrame.class.getResource("images/bk_logo.jpg");

        //Constants to be replaced in the HTML template of splash screen
        HashMap<String, Object> htmlBits = new HashMap<>();
        // Empty for non-BK products, so the template's %bk-class% placeholder becomes blank.
        htmlBits.put("bk-class", (pi.isBK() ? "bk" : ""));
        htmlBits.put("version", version);
        htmlBits.put("product", pi.getInfoProduct().version());
        htmlBits.put("revision", revision);
        htmlBits.put("year", new GregorianCalendar().get(Calendar.YEAR) + "");

        if (pi.isBK()) {

            htmlBits.put("bkLogoURL", bkLogoURL.toString());
            // Call order matters because each call overwrites the same two keys; for example, the
            // cc6 pair set in a branch below is replaced at the expiry check when the expiry
            // string is blank.
            htmlHelperCommentOut(htmlBits, "cc1", true);
            htmlHelperCommentOut(htmlBits, "cc4a", true);

        } else if (pi.isFreeTrial() || pi.isTimedTrial()) {

            htmlHelperCommentOut(htmlBits, "cc4", true);

            htmlHelperCommentOut(htmlBits, "cc2a", pi.isTimedTrial());
            htmlHelperCommentOut(htmlBits, "cc2b", pi.isFreeTrial());

            htmlHelperCommentOut(htmlBits, "cc6", pi.isTimedTrial());
            htmlHelperCommentOut(htmlBits, "cc7", pi.isTimedTrial());
            htmlHelperCommentOut(htmlBits, "cc8", pi.isInfoLicExpired());

        } else {

            // Under a non-trial licence, the licence type is shown only for academic or floating
            // licences.
            boolean show_lic_type = pi.getInfoLicenseDisplay().equals(ProductInstance.LicenseDisplay.Academic) || pi.isFloating();

            htmlHelperCommentOut(htmlBits, "cc2", true);
            htmlHelperCommentOut(htmlBits, "cc2a", show_lic_type);

            htmlHelperCommentOut(htmlBits, "cc6", true);
            htmlHelperCommentOut(htmlBits, "cc7", pi.getInfoDaysLeft() >= 0);

            htmlHelperCommentOut(htmlBits, "cc5", !pi.isFloating());

        }

        htmlHelperCommentOut(htmlBits, "cc3", pi.isFreeTrial());

        htmlBits.put("licenceType", pi.getInfoLicenseDisplay().string());
        htmlBits.put("licensedTo", pi.getInfoLicensedTo());
        htmlBits.put("licenceKey", pi.getInfoLicenseKey());
        htmlBits.put("licenceExpiry", pi.getInfoLicenseExpiry());
        // This holds the number of days and is replaced by the text "Last Day" below when zero
        // days remain for the listed licence kinds.
        htmlBits.put("days_to_expiry", pi.getInfoDaysLeft());

        if (pi.getInfoDaysLeft() == 0 && (pi.isKeyActivation() || pi.isFloating() || pi.isTimedTrial() || pi.isPhLicense())) {

            htmlBits.put("days_to_expiry", "Last Day");

        }

        if (pi.getInfoLicenseExpiry().trim().isEmpty()) {

            htmlHelperCommentOut(htmlBits, "cc6", false);

        }

        // Numbers up to 20 are drawn in red: 21 days gives black, 20 gives red.
        htmlBits.put("daysColor", (pi.getInfoDaysLeft() > 20) ? "black" : "red");

        //get Html template
        InputStream inputTemplate = getClass().getResourceAsStream("/uk/co/weltevik/minerva/guicomponents/util/splashscreen.html");
        String html = new BufferedReader(new InputStreamReader(inputTemplate)).lines().collect(Collectors.joining("\n"));

        //do the string replacements
        for (String key : htmlBits.keySet()) {

            // Each key is wrapped in percent signs and used as a regex, so "version" replaces
            // every %version% in the template.
            html = html.replaceAll("%" + key + "%", htmlBits.get(key) + "");

        }

        // any conditional markers not set above comment their section out
        html = html.replaceAll("%cc[0-9][aA-zZ]?1%", "<!--");

        // Together with the line above, this hides any section whose markers were never put in the
        // map, so such sections stay hidden by default.
        html = html.replaceAll("%cc[0-9][aA-zZ]?2%", "-->");

        //make the label holding the licence information
        JLabel mainSouthPanel = generateLicenceLabel(html, mainSouthHeight);

        //add the "south panel" (made above)
        //to mainPanel, as well as the button panel
        mainSouthPanel.setBounds(0, 0, mainWidth, mainSouthHeight);
        mainPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
        mainPanel.add(mainSouthPanel, BorderLayout.CENTER);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        buttonPanel.setBackground(Color.WHITE);
        JButton jbutton1 = new JButton() {

            {
                setText("Close");
                addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {

                        // Re-enables the main frame before disposing of the splash, so the frame
                        // becomes usable again when the splash closes.
                        MinervaMainFrame.getInstance().setEnabled(true);
                        close();

                    }

                });

            }

        };
        buttonPanel.add(jbutton1);

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        // The Close button starts hidden; showButton makes it visible.
        hideButton();

        //now have mainPanel as the content pane
        this.setContentPane(mainPanel);
        // Clearing the fixed preferred size lets pack size the window from the label's rendered
        // HTML instead of the fixed text height.
        mainSouthPanel.setPreferredSize(null);//needed
        this.pack();

        this.setLocationRelativeTo(null);//add this to centre window on screen
        this.validate();
        // Left hidden but kept always on top; showing it is up to the caller.
        this.setVisible(false);
        this.setAlwaysOnTop(true);

    }

    /**
     * Creates the label that shows the given HTML below the splash image.
     * 
     * @param html
     * @param textAreaHeight
     * @return the licence label
     */
    public JLabel generateLicenceLabel(String html, int textAreaHeight) {

        JLabel jLabelLicense = new JLabel();
        jLabelLicense.setBackground(Color.white);
        jLabelLicense.setOpaque(true);
        jLabelLicense.setHorizontalAlignment(JLabel.CENTER);
        jLabelLicense.setFont(new Font("Dialog", Font.BOLD, 10));
        jLabelLicense.setText(html);
        // The label is as wide as the splash image and as tall as textAreaHeight until its
        // preferred size is cleared.
        jLabelLicense.setPreferredSize(new Dimension(SPLASH_IMAGE.getIconWidth(), textAreaHeight));
        jLabelLicense.setSize(jLabelLicense.getPreferredSize());
        return jLabelLicense;

    }

    /**
     * Closes the splash screen by disposing it. Called by the close button.
     */
    public void close() {

        this.dispose();

    }

    private void htmlHelperCommentOut(Map<String, Object> map, String key, boolean condition) {

        // A true condition puts empty strings, so the section shows. False wraps it in a comment.
        // For example, key "cc2a" with false maps "cc2a1" to "<!--" and "cc2a2" to "-->".
        map.put(key + "1", condition ? "" : "<!--");
        map.put(key + "2", condition ? "" : "-->");

    }

    /** Shows the close button. */
    public void showButton() {

        buttonPanel.setVisible(true);

    }

    /** Hides the close button. */
    public void hideButton() {

        buttonPanel.setVisible(false);

    }

}

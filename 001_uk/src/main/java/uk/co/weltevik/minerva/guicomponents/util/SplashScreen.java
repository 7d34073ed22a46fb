/*
 * Builds an always-on-top splash window with the logo image above an HTML licence summary and a
 * Close button that starts hidden. The constructor runs jbInit, which fills a map of placeholder
 * values from the product instance and puts them into an HTML template resource. Any leftover
 * conditional markers become HTML comment delimiters, so whole sections of the template drop out.
 * The window is packed and centred but left invisible, so the caller must show it; showButton
 * reveals the button, and clicking it re-enables the main frame and disposes the window.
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
import javax.swing.SwingConstants;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.ProductInstance;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public class SplashScreen extends JWindow {

    /**
     * Loaded once when the class initialises; its icon width sets the window width and its height
     * sets the image area.
     */
    public static final ImageIcon SPLASH_IMAGE = new ImageIcon(MinervaMainFrame.class.getResource("/uk/co/weltevik/minervaapps/basicminerva/images/valsafen/agenarisklogo.jpg"));

    JLabel jLabelImage;
    JPanel mainPanel = new JPanel();
    JPanel buttonPanel = new JPanel();

    /**
     * The main constructor of the class.
     */
    public SplashScreen() {
        // The window gets a new Frame of its own as owner rather than the main frame.
        super(new Frame());

        try {
            jbInit();
        } catch (Exception e) {
            // A failure while building the layout is only printed to the environment's error
            // stream, so the constructor still returns a window that may be only partly built.
            e.printStackTrace(Environment.err());
        }
    }

    // ====================== PRIVATE METHODS ====================== 
    private void jbInit() throws Exception {

        ProductInstance pi = Environment.getProductInstance();

        // sizes and positions of various splash screen elements
        int mainWidth = SPLASH_IMAGE.getIconWidth();
        int mainNorthHeight = SPLASH_IMAGE.getIconHeight();
        int mainSouthHeight = 300;

        mainPanel.setLayout(new BorderLayout(0, 0));

        // ==== NORTH PANEL ====
        JLabel mainNorthPanel = new JLabel(SPLASH_IMAGE);
        mainNorthPanel.setPreferredSize(new Dimension(mainWidth, mainNorthHeight));
        mainPanel.add(mainNorthPanel, BorderLayout.NORTH);

        // ==== CENTER PANEL ====
        String version = "10 Alpha";
        String revision = MinervaMainFrame.getRevision();

        //----------- build html content
        URL bkLogoURL = MinervaMainFrame.class.getResource("images/bk_logo.jpg");

        Map<String, Object> htmlBits = new HashMap<>();
        // Empty unless the product is BK, so the template's class attribute is then blank.
        htmlBits.put("bk-class", pi.isBK() ? "bk" : "");
        htmlBits.put("version", version);
        htmlBits.put("product", pi.getInfoProduct().version());
        htmlBits.put("revision", revision);
        htmlBits.put("year", new GregorianCalendar().get(Calendar.YEAR) + "");

        if (pi.isBK()) {
            htmlBits.put("bkLogoURL", bkLogoURL.toString());
            htmlHelperCommentOut(htmlBits, "cc1", true);
            htmlHelperCommentOut(htmlBits, "cc4a", true);
        } else if (pi.isFreeTrial() || pi.isTimedTrial()) {
            htmlHelperCommentOut(htmlBits, "cc4", true);
            htmlHelperCommentOut(htmlBits, "cc2a", pi.isTimedTrial());
            htmlHelperCommentOut(htmlBits, "cc2b", pi.isFreeTrial());
            //-------------------------- NOTE: cc6 hidden on free trial
            htmlHelperCommentOut(htmlBits, "cc6", pi.isTimedTrial());
            //-------------------------- NOTE: cc7 hidden on free trial
            htmlHelperCommentOut(htmlBits, "cc7", pi.isTimedTrial());
            htmlHelperCommentOut(htmlBits, "cc8", pi.isInfoLicExpired());
        } else {
            // The licence-type section cc2a is shown only for academic or floating licences.
            boolean show_lic_type = pi.getInfoLicenseDisplay().equals(ProductInstance.LicenseDisplay.Academic) || pi.isFloating();
            htmlHelperCommentOut(htmlBits, "cc2", true);
            htmlHelperCommentOut(htmlBits, "cc2a", show_lic_type);
            htmlHelperCommentOut(htmlBits, "cc6", true);
            // The days-left section cc7 is shown only when days left is zero or more.
            htmlHelperCommentOut(htmlBits, "cc7", pi.getInfoDaysLeft() >= 0);
            //---------------------- NOTE: cc5 not visible on floating
            htmlHelperCommentOut(htmlBits, "cc5", !pi.isFloating());
        }

        // Runs after every branch, so section cc3 is shown only on a free trial, whatever the
        // licence type.
        htmlHelperCommentOut(htmlBits, "cc3", pi.isFreeTrial());
        htmlBits.put("licenceType", pi.getInfoLicenseDisplay().string());
        htmlBits.put("licensedTo", pi.getInfoLicensedTo());
        htmlBits.put("licenceKey", pi.getInfoLicenseKey());
        htmlBits.put("licenceExpiry", pi.getInfoLicenseExpiry());
        htmlBits.put("days_to_expiry", pi.getInfoDaysLeft());
        // For these licence kinds a zero-day count shows as "Last Day". Other kinds keep showing
        // 0.
        if (pi.getInfoDaysLeft() == 0 && ((pi.isKeyActivation() || pi.isFloating() || pi.isTimedTrial() || pi.isPhLicense()))) {
            htmlBits.put("days_to_expiry", "Last Day");
        }
        // Runs after the branches, so an empty expiry date hides cc6 even where a branch showed
        // it.
        if (pi.getInfoLicenseExpiry().trim().isEmpty()) {   // no expiry date to show
            htmlHelperCommentOut(htmlBits, "cc6", false);
        }
        // For example, 21 days left shows black and 20 days left shows red.
        htmlBits.put("daysColor", pi.getInfoDaysLeft() > 20 ? "black" : "red");

        //----------- read html template from resources + fill out values
        InputStream inputTemplate = this.getClass().getResourceAsStream("/uk/co/weltevik/minerva/guicomponents/util/splashscreen.html");
        // The template is read as whole lines and joined with newline, so any original line
        // endings become \n.
        String html = new BufferedReader(new InputStreamReader(inputTemplate)).lines().collect(Collectors.joining("\n"));
        for (String key : htmlBits.keySet()) {
            // Each key is used as a regex pattern of the form %key%. Values go through string
            // concatenation, so a null value is written as the text "null".
            html = html.replaceAll("%" + key + "%", htmlBits.get(key) + "");
        }
        // Any cc marker not set in the map defaults to hidden. For example, cc1 is never set
        // outside the BK branch, so %cc11% becomes "<!--" and %cc12% becomes "-->".
        html = html.replaceAll("%cc[0-9][aA-zZ]?1%", "<!--");
        html = html.replaceAll("%cc[0-9][aA-zZ]?2%", "-->");

        //----------- insert html into a label
        JLabel mainSouthPanel = generateLicenceLabel(html, mainSouthHeight);
        mainSouthPanel.setBounds(0, 0, mainWidth, mainSouthHeight);

        mainPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
        mainPanel.add(mainSouthPanel, BorderLayout.CENTER);

        // ==== SOUTH (BUTTON) PANEL ====
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        buttonPanel.setBackground(Color.WHITE);
        // An anonymous subclass whose instance initializer sets the label and the click handler.
        JButton okButton = new JButton() {
            {
                setText("Close");
                addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Re-enables the main frame before disposing, so the main frame is usable
                        // again once the splash is dismissed.
                        MinervaMainFrame.getInstance().setEnabled(true);
                        close();
                    }
                });
            }
        };
        buttonPanel.add(okButton);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // The button stays hidden until showButton is called.
        hideButton();
        setContentPane(mainPanel);
        // Clearing the fixed preferred size lets pack size the label from its HTML content.
        mainSouthPanel.setPreferredSize(null);
        pack();
        // Passing null centres the window on the screen.
        setLocationRelativeTo(null);
        validate();

        setVisible(false);
        this.setAlwaysOnTop(true);
    }

    /**
     * Makes a white, opaque, centred, bold label that is as wide as the logo and has the given
     * height. Its size is set to that preferred size so it has one before any layout runs.
     */
    public JLabel generateLicenceLabel(String html, int textAreaHeight) {
        JLabel jLabelLicense = new JLabel();
        jLabelLicense.setBackground(Color.white);
        jLabelLicense.setOpaque(true);
        jLabelLicense.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelLicense.setFont(new Font("Dialog", Font.BOLD, 10));
        jLabelLicense.setText(html);
        jLabelLicense.setPreferredSize(new Dimension(SPLASH_IMAGE.getIconWidth(), textAreaHeight));
        jLabelLicense.setSize(jLabelLicense.getPreferredSize());
        return jLabelLicense;
    }

    /**
     * Close the splash screen .
     */
    public void close() {
        dispose();
    }

    /**
     * Similar to ('%thisString%', 'value'), but applies it twice for _commentStart_X and X_commentStop_
     * to push values to comment out, except only adds comments _IF_ value is false
     *
     * @param map placeholder values to fill in
     * @param var key prefix of the placeholder pair
     * @param condition the main value, this is the flag to push for or against
     * hiding in html comments
     */
    private void htmlHelperCommentOut(Map<String, Object> map, String var, boolean condition) {
        // When condition is true both markers map to empty strings. When it is false the call
        // ("cc8", false) maps cc81 to "<!--" and cc82 to "-->", which wraps that section in a
        // comment.
        map.put(var + "1", condition ? "" : "<!--");
        map.put(var + "2", condition ? "" : "-->");
    }

    /**
     * displays button.
     */
    public void showButton() {
        buttonPanel.setVisible(true);
    }

    /**
     * hides button.
     */
    public void hideButton() {
        buttonPanel.setVisible(false);
    }
}

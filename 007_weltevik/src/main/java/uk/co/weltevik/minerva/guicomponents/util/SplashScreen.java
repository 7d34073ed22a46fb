/*
 * Builds an undecorated window showing a logo image above an HTML licence summary and a Close
 * button that starts hidden. jbInit gathers licence facts from the environment's ProductInstance
 * into a map and fills the placeholders of an HTML template resource with them. Paired comment
 * markers hide template sections that do not apply. The window is packed, centred and set always
 * on top, but left invisible, so callers must show it themselves. Callers may call showButton to
 * reveal the Close button, which re-enables the main frame and disposes the window.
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

public class SplashScreen extends JWindow 
{
	/**
	 * Loaded once when the class loads; its width and height size both the image area and the
	 * licence label.
	 */
	public static final ImageIcon SPLASH_IMAGE = new ImageIcon(MinervaMainFrame.class.getResource("/uk/co/weltevik/minervaapps/basicminerva/images/valsafen/agenarisklogo.jpg"));
	
	JLabel jLabelImage;
	JPanel mainPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	
	/**
	 * default constructor
	 */
	public SplashScreen() 
	{
		// A new hidden Frame is passed as owner, so the window does not need an existing frame.
		super(new Frame());
		try 
		{
			jbInit();
		}
		catch (Exception e) 
		{
			// A failure while building is only printed, so the constructor still returns a window
			// that may be only partly built.
			e.printStackTrace(Environment.err());   
		}
	}
	
	private void jbInit() throws Exception 
	{
		ProductInstance pi = Environment.getProductInstance();

		final int mainWidth = SPLASH_IMAGE.getIconWidth();
		final int mainNorthHeight = SPLASH_IMAGE.getIconHeight();
		// Fixed height for the licence label; it is cleared again just before packing.
		final int mainSouthHeight = 300;
		
		mainPanel.setLayout(new BorderLayout(0, 0));
		
		// use label for image
		JLabel mainNorthPanel = new JLabel(SPLASH_IMAGE);
		mainNorthPanel.setPreferredSize(new Dimension(mainWidth, mainNorthHeight));
		
		// Add picture
		mainPanel.add(mainNorthPanel, BorderLayout.NORTH);			
				
		String version = "10";
				
		// Copyright text info box
		String revision = MinervaMainFrame.getRevision();
		URL bkLogoURL = MinervaMainFrame.class.getResource("images/bk_logo.jpg");
		
		// Maps placeholder names to values; each key K replaces every %K% in the template.
		HashMap<String, Object> htmlBits = new HashMap<>();
		
		htmlBits.put("bk-class", pi.isBK() ? "bk" : "");
		htmlBits.put("version", version);
		htmlBits.put("product", pi.getInfoProduct().version());
		htmlBits.put("revision", revision);
		
		int currentYear = new GregorianCalendar().get(Calendar.YEAR) ;
		htmlBits.put("year", currentYear+"");
		
		// Only one of these three branches runs, and it picks which conditional sections stay
		// visible; true keeps a section, false comments it out.
		if (pi.isBK()) {
			htmlBits.put("bkLogoURL", bkLogoURL.toString());
		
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
			boolean show_lic_type = pi.getInfoLicenceDisplay().equals(ProductInstance.LicenceDisplay.Academic) || pi.isFloating();
			
			htmlHelperCommentOut(htmlBits, "cc2", true);
			htmlHelperCommentOut(htmlBits, "cc2a", show_lic_type);
			htmlHelperCommentOut(htmlBits, "cc6", true);
			htmlHelperCommentOut(htmlBits, "cc7", pi.getInfoDaysLeft() >= 0);
			htmlHelperCommentOut(htmlBits, "cc5", ! pi.isFloating());
		}
		
		// Set after the branches, so it applies to every licence type.
		htmlHelperCommentOut(htmlBits, "cc3", pi.isFreeTrial());
		
		htmlBits.put("licenceType", pi.getInfoLicenceDisplay().string());
		htmlBits.put("licensedTo", pi.getInfoLicensedTo());
		htmlBits.put("licenceKey", pi.getInfoLicenceKey());
		htmlBits.put("licenceExpiry", pi.getInfoLicenceExpiry());
		// Stored as a number here; the next check may overwrite it with text.
		htmlBits.put("days_to_expiry", pi.getInfoDaysLeft());
		
		// For example, zero days left on a key-activated licence shows "Last Day" instead of 0.
		if (pi.getInfoDaysLeft() == 0 && (pi.isKeyActivation() || pi.isFloating() || pi.isTimedTrial() || pi.isPhLicence())) {
			htmlBits.put("days_to_expiry", "Last Day");
		}
		
		// Must come after the branches: putting cc6 again overwrites whatever a branch chose, so a
		// blank expiry always hides that section.
		if (pi.getInfoLicenceExpiry().trim().isEmpty()) {
			htmlHelperCommentOut(htmlBits, "cc6", false);
		}
		
		// Example: 21 days left shows black; 20 or fewer shows red.
		htmlBits.put("daysColor", pi.getInfoDaysLeft() > 20 ? "black" : "red");
		
		// read HTML template
		InputStream inputTemplate = getClass().getResourceAsStream("/uk/co/weltevik/minerva/guicomponents/util/splashscreen.html");
		// Reads the whole template into one string, with its lines joined by newlines.
		String html = new BufferedReader(new InputStreamReader(inputTemplate)).lines().collect(Collectors.joining("\n"));
		for (String key : htmlBits.keySet()) {
			// replaceAll treats the pattern as a regular expression; the keys used here contain no
			// regex metacharacters, so they match literally.
			html = html.replaceAll("%"+key+"%", htmlBits.get(key)+"");
		}
		
		// Comment out all sections whose markers were not set above
		html = html.replaceAll("%cc[0-9][aA-zZ]?1%", "<!--");
		html = html.replaceAll("%cc[0-9][aA-zZ]?2%", "-->");
				
		final JLabel mainSouthPanel = generateLicenceLabel(html, mainSouthHeight);
		mainSouthPanel.setBounds(0, 0, mainWidth, mainSouthHeight);
		
		mainPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
		mainPanel.add(mainSouthPanel, BorderLayout.CENTER);
				
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 2));
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.add(new JButton() {{
			setText("Close");
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Re-enables the main frame, then disposes this window.
					MinervaMainFrame.getInstance().setEnabled(true);
					
					close();
				}
			});
		}});
		
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		// The Close button panel starts hidden; showButton reveals it.
		hideButton();
		
		// Add all components to display
		this.setContentPane(mainPanel);
		// Clearing the fixed preferred size lets pack size the label from its HTML content rather
		// than from the 300-pixel height.
		mainSouthPanel.setPreferredSize(null);
		this.pack();
		this.setLocationRelativeTo(null);
		this.validate();
		// Left hidden; making the window visible is up to the caller.
		this.setVisible(false);
		this.setAlwaysOnTop(true);
	}
	
	/**
	 * Generate license label.
	 * 
	 * @param html the html
	 * @param textAreaHeight the text area height
	 * @return the j label
	 */
	public JLabel generateLicenceLabel(String html, int textAreaHeight) {
		JLabel jLabelLicense = new JLabel();
		jLabelLicense.setBackground(Color.white);
		jLabelLicense.setOpaque(true);
		jLabelLicense.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelLicense.setFont(new Font("Dialog", Font.BOLD, 10));
		jLabelLicense.setText(html);
		jLabelLicense.setPreferredSize(new Dimension(SPLASH_IMAGE.getIconWidth(), textAreaHeight));
		// Sets the actual size as well, so the label already has the image width and the given
		// height before any layout runs.
		jLabelLicense.setSize(jLabelLicense.getPreferredSize());
		
		return jLabelLicense;
	}
	
	/**
	 * closes this screen; a shortcut to dispose() method.
	 */
	public void close() {
		this.dispose();
	}
	
	private void htmlHelperCommentOut(final Map<String, Object> map, final String key, final boolean condition) {
		// key+1 appends the digit to the text. With key "cc3" and condition false, this stores
		// cc31 = "<!--" and cc32 = "-->"; with true, both become empty and the section shows.
		map.put(key+1, condition ? "" : "<!--");
		map.put(key+2, condition ? "" : "-->");
	}
	
	/**
	 * show close button
	 */
	public void showButton() {
		buttonPanel.setVisible(true);
	}
	
	/**
	 * hide close button
	 */
	public void hideButton() {
		buttonPanel.setVisible(false);
	}
}

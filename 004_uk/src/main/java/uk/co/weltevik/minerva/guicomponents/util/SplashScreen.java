package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

import uk.co.weltevik.minerva.util.helpers.EvaluationLicense;
import uk.co.weltevik.minerva.util.helpers.ProbabilityCalculator;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * A panel that contains a logo and copyright/version info to display when the program loads.
  */

public class SplashScreen extends JWindow {

  ImageIcon splashImage;
  JLabel jLabelImage;
  private JLabel jLabelLicense = new JLabel();
  ProbabilityCalculator pc;
  


  public SplashScreen(ImageIcon splashImageIcon, ProbabilityCalculator probabilityCalculator) {
    // A JWindow needs an owner, so a new Frame that is never shown serves as one.
    super(new Frame());
    splashImage = splashImageIcon;
    pc = probabilityCalculator;
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

    public SplashScreen(ImageIcon splashImageIcon, EvaluationLicense license) {
    super(new Frame());
    splashImage = splashImageIcon;
        try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

   }
  

  private void jbInit() throws Exception {
    final int textAreaHeight = 300;

    // With a null layout each child shows only where reshape places it; a label added without
    // bounds would have zero size and not appear.
    getContentPane().setLayout(null);
    getContentPane().add( jLabelLicense);
    jLabelLicense.setBackground(Color.white);
    jLabelLicense.setOpaque(true);
    jLabelLicense.setHorizontalAlignment(SwingConstants.CENTER);
    jLabelLicense.setBorder(BorderFactory.createLineBorder(Color.gray));
    jLabelLicense.setFont(new java.awt.Font("Dialog", 1, 10));
    jLabelLicense.setText(getLicenseString());
    // The text label sits directly under the image, as wide as the image and 300 pixels tall,
    // matching textAreaHeight.
    jLabelLicense.reshape(
        0, 
        splashImage.getIconHeight(),
        splashImage.getIconWidth(),
        300);



    jLabelImage = new JLabel(splashImage);
    getContentPane().add(jLabelImage);
    jLabelImage.reshape(
        0, 
        0, 
        splashImage.getIconWidth(), 
        splashImage.getIconHeight());
    // For example, a 400 by 200 image gives a 400 by 500 window.
    setSize(splashImage.getIconWidth(), splashImage.getIconHeight() + textAreaHeight);

    //Center the window
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = this.getSize();
    // getSize returns a copy, so clamping changes only the centring sum: a 500-high window on a
    // 400-high screen is placed at y 0 rather than at a negative y.
    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }
    this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    

    
    // The window stays hidden after setup; showing it is left to the caller.
    this.setVisible(false);

  }

    private String getLicenseString(){
        String type = "";
        type = EvaluationLicense.getLicenseType();
        // copyright year
        java.util.Calendar cal = new java.util.GregorianCalendar();
        // Fallback year, kept if reading the calendar throws.
        int year = 2005;
        try{if (cal != null){
            year = cal.get(java.util.Calendar.YEAR); }}
        catch (Exception exc){}
        // version info
        String version = MinervaMainFrame.getVersion();
        String revision = MinervaMainFrame.getRevision();
        String OS = MinervaMainFrame.getOS();
        String hardware = MinervaMainFrame.getHardware();
        String javaVersion = MinervaMainFrame.getJavaVersion();
        String javaVendor = MinervaMainFrame.getJavaVendor();
        // license info
        String licensedTo = MinervaMainFrame.getLicenseTo();
        String licensedType = MinervaMainFrame.getLicenseType();
        String licenseKey = MinervaMainFrame.getLicenseKey();
        String licenseExpiry = MinervaMainFrame.getLicenseExpiry();
        String licenseLeft = MinervaMainFrame.getLicenseLeft();
          StringBuffer info = new StringBuffer("<html>");
          if (type.equals("Professional")){
            info.append("<h1><center>"+version+"</center></h1>");
            info.append("<h5><center>"+revision+"</center></h5>");
            info.append("<h4><center>Licensed to: "+licensedTo+"</center></h4>");
            info.append("<h4><center>License type: "+licensedType+"</center></h4>");
            info.append("<h4><center>License key: "+licenseKey+"</center></h4>");
            info.append("<h4><center>License expiry: "+licenseExpiry+"</center></h4>");
            // licenseLeft must parse as an integer; 21 or more days prints plainly, while 20 or
            // fewer prints in red.
            if (Integer.parseInt(licenseLeft) > 20)
                info.append("<h4><center>Days left to expiry: "+licenseLeft+"</center></h4>");
            else
                info.append("<h4><center><font color=\"#ff0000\">Days left to expiry: "+licenseLeft+"</font></center></h4>");
          }
          else if (type.equals("Free")){
            info.append("<h1><center>"+version+"</center></h1>");
            info.append("<h5><center>"+revision+"</center></h5>");
          info.append("<h1><center>Free</center></h1>");
            info.append("<h4><center>Some restrictions on functionality.</center></h4>");
          info.append("<h4><center>Professional licenses available from www.licensing.example</center></h4>");
          }
          else if (type.equals("Lite")){
            info.append("<h1><center>"+version+"</center></h1>");
            info.append("<h5><center>"+revision+"</center></h5>");
            info.append("<h1><center>Lite</center></h1>");
            info.append("<h4><center>Some restrictions on functionality.</center></h4>");
             info.append("<h4><center>Professional licenses available from www.licensing.example</center></h4>");
          }
          info.append("<h4><center>Copyright Example Software Ltd. 2002-"+year+"</center></h4>");
          info.append("</html>");
          return info.toString();
    }

  /**
   * Disposing frees the window's native resources; the owner Frame made in the constructor is not
   * disposed here.
   */
  public void close(){
        this.dispose();
  }
}

/*
 * Shows an image in its own window, inside a scroll pane under a row of zoom-in and zoom-out
 * buttons. The constructor keeps the unscaled image and builds the component tree through jbInit,
 * and launch then shows the window. Each button press rescales the stored original to ten percent
 * above or below the label's current size and counts the step in zoom. A button is greyed out once
 * that counter reaches plus or minus ten, and rescaling always starts from the original, so
 * repeated zooming never compounds scaling artefacts.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Window displaying an image with zoom in/out buttons.
 */
public class ImageDisplayGC
    extends JFrame
 {
   JPanel jPanel1 = new JPanel();
   JScrollPane jScrollPane1 = new JScrollPane();
   BorderLayout borderLayout1 = new BorderLayout();
   JLabel jLabelImage;
   JPanel jPanel2 = new JPanel();
   JButton jButtonZoomIn = new JButton();
   JButton jButton2ZoomOut = new JButton();
   JPanel jpanel3=new JPanel();
   /**
    * Unscaled source image; every zoom step rescales this rather than the last scaled copy, so
    * quality does not degrade over repeated presses.
    */
   Image image4zoom;
   /**
    * Bounds for zoom, which counts zoom-in steps minus zoom-out steps; reaching either bound
    * disables the matching button.
    */
   final int ZOOM_MAX=10;
   final int ZOOM_MIN=-10;
   int zoom=0;
   /**
    * Fractional size change per step: zoom in multiplies the label's size by 1.1, zoom out by 0.9.
    */
   double zoomFactor=0.1;
   BorderLayout borderLayout2 = new BorderLayout();
   /**
    * Button images are looked up relative to this class's package through getResource.
    */
   ImageIcon zoomIn_up= new ImageIcon(getClass().getResource("images/zoomIn_up.jpg"));
   ImageIcon zoomIn_pressed =new ImageIcon(getClass().getResource("images/zoomIn_pressed.jpg"));
   ImageIcon zoomOut_up=new ImageIcon(getClass().getResource("images/zoomOut_up.jpg"));
   ImageIcon zoomOut_pressed=new ImageIcon(getClass().getResource("images/zoomOut_pressed.jpg"));


   FlowLayout flowLayout1 = new FlowLayout();

    /**
     * Creates a window displaying the given image.
     * @param frameIcon Image used as the window icon.
     * @param displayImage Image to be displayed.
     * @param title Title of the window.
     */
    public ImageDisplayGC (Image frameIcon,Icon displayImage, String title) {
      super(title);
      jLabelImage=new JLabel(displayImage);
      // The label is sized to the icon's natural dimensions here because jbInit reads this size
      // for the window, the panel and the size limits before any layout has run.
      jLabelImage.setSize(displayImage.getIconWidth(), displayImage.getIconHeight());

      setIconImage(frameIcon);
      // displayImage must be an ImageIcon, because the cast is the only way this code reaches the
      // underlying Image.
      ImageIcon i=(ImageIcon)(displayImage);
      image4zoom=i.getImage();
      try  {
         jbInit();
      }
      catch (Exception e) {
         // A failure while building the components is only logged, and the constructor still
         // returns.
         e.printStackTrace(Logger.err());
      }

   }

    /**
     * Launches the window.
     */
    public void launch()  {
      Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frameSize=this.getSize();

      if (frameSize.height > screenSize.height)
        frameSize.height = screenSize.height;

      if (frameSize.width > screenSize.width)
        frameSize.width = screenSize.width;

      this.setVisible(true);
      // Positions the window relative to the application's main frame after it has been made
      // visible.
      this.setLocationRelativeTo(MinervaMainFrame.getInstance());

    }

    /**
     * Initialises the components and action listeners.
     * @throws Exception
     */
    private void jbInit()
        throws Exception {

      // The window starts at the image's natural size.
      setSize(jLabelImage.getWidth(),jLabelImage.getHeight());
      jButtonZoomIn.setIcon(zoomIn_up);
      jButtonZoomIn.setPressedIcon(zoomIn_pressed);
      jButtonZoomIn.setBorder(null);
      jButtonZoomIn.setPreferredSize(new Dimension(zoomIn_up.getIconWidth(),zoomIn_up.getIconHeight()));
      jButton2ZoomOut.setIcon(zoomOut_up);
      jButton2ZoomOut.setPressedIcon(zoomOut_pressed);
      jButton2ZoomOut.setBorder(null);
      jButton2ZoomOut.setPreferredSize(new Dimension(zoomOut_up.getIconWidth(),zoomOut_up.getIconHeight()));
      jPanel1.setLayout(borderLayout1);
      jScrollPane1.setAutoscrolls(true);
      jScrollPane1.setBorder(null);
      jScrollPane1.setOpaque(false);
      jButtonZoomIn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          jButtonZoomIn_actionPerformed(e);
        }
      });
      jButton2ZoomOut.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          jButton2ZoomOut_actionPerformed(e);
        }
      });
      jPanel2.setLayout(flowLayout1);
      // BorderLayout keeps one component per region, so jPanel1 below replaces the label in the
      // centre; a component also has a single parent, so adding the label to jpanel3 later moves
      // it out of the content pane.
      getContentPane().add(jLabelImage, BorderLayout.CENTER);

      getContentPane().add(jPanel1, BorderLayout.CENTER);
      jPanel1.add(jScrollPane1, BorderLayout.CENTER);
      jPanel1.add(jPanel2, BorderLayout.NORTH);
      jPanel2.add(jButtonZoomIn, null);
      jPanel2.add(jButton2ZoomOut, null);


      jpanel3.setLayout(borderLayout2);
      jpanel3.add(jLabelImage,BorderLayout.CENTER);
      // Limits the panel around the label to twenty times the image's starting size; ten zoom-in
      // steps reach about 2.59 times (1.1 to the tenth power), well within it.
      jpanel3.setMaximumSize(new Dimension(jLabelImage.getWidth()*20,jLabelImage.getHeight()*20));
      jpanel3.setMinimumSize(new Dimension(1,1));
      jpanel3.setSize(jLabelImage.getWidth(),jLabelImage.getHeight());
      jpanel3.setPreferredSize(new Dimension(jLabelImage.getWidth(),jLabelImage.getHeight()));
      jLabelImage.setMaximumSize(new Dimension(jLabelImage.getWidth()*20,jLabelImage.getHeight()*20));
      jLabelImage.setMinimumSize(new Dimension(1,1));
      // jpanel3, not the bare label, is the scroll pane's view, so changing its preferred size on
      // zoom changes the scrollable area.
      jScrollPane1.getViewport().add(jpanel3,null);
      this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * If the user pressed the zoom in button to enlarge the image it is
     * processed here
     * @param e Action event
     */
    void jButtonZoomIn_actionPerformed(ActionEvent e) {
    // The frame size is captured before rescaling and restored at the end, so the window keeps its
    // size while the content inside the scroll pane grows or shrinks.
    int height=this.getHeight();
    int  width=this.getWidth();
    this.jButton2ZoomOut.setEnabled(true);
      if(zoom<ZOOM_MAX){
      double diff=1+zoomFactor;
      // Sizes come from the label's current size, not from the step count: a 200 x 100 label
      // becomes 220 x 110, and intValue drops any fraction.
      int newHeight=new Double(jLabelImage.getHeight()*diff).intValue();
      int newWidth=new Double(jLabelImage.getWidth()*diff).intValue();
      // SCALE_REPLICATE copies pixels rather than smoothing them.
      Image m=image4zoom.getScaledInstance(newWidth,newHeight,java.awt.Image.SCALE_REPLICATE);
      this.jLabelImage.setIcon(new ImageIcon(m));
      this.jpanel3.setSize(newWidth,newHeight);
      this.jpanel3.setPreferredSize(new Dimension(newWidth,newHeight));
      zoom++;
      if(zoom==ZOOM_MAX){
        this.jButtonZoomIn.setEnabled(false);
      }
      }
      this.setSize(width,height);
    }

    /**
     * If the user pressed the zoom out button to shrink the image it is
     * processed here
     * @param e Action event
     */
  void jButton2ZoomOut_actionPerformed(ActionEvent e) {
    int height=this.getHeight();
    int  width=this.getWidth();
    // Any zoom-out leaves room for a zoom-in, so the other button is re-enabled even when this
    // press is refused at the minimum.
    this.jButtonZoomIn.setEnabled(true);
    if(zoom>ZOOM_MIN){
      double diff=1-zoomFactor;
      // A 220 x 110 label becomes 198 x 99; because each step scales the current size, a zoom in
      // followed by a zoom out gives 0.99 of the start, not the original size.
      int newHeight=new Double(jLabelImage.getHeight()*diff).intValue();
      int newWidth=new Double(jLabelImage.getWidth()*diff).intValue();
      Image m=image4zoom.getScaledInstance(newWidth,newHeight,java.awt.Image.SCALE_REPLICATE);
      this.jLabelImage.setIcon(new ImageIcon(m));
      this.jpanel3.setSize(newWidth,newHeight);
      this.jpanel3.setPreferredSize(new Dimension(newWidth,newHeight));

      zoom--;
      if(zoom==ZOOM_MIN){
        this.jButton2ZoomOut.setEnabled(false);
      }
    }
    this.setSize(width,height);
  }
}

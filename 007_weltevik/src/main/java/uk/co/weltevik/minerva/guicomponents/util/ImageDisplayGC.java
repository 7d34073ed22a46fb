/*
 * Shows an image in its own frame, where two buttons zoom it in or out. Each press rescales the
 * untouched original image to 10% above or below the label's current size, and steps a counter
 * from -10 to 10; the button for a direction is disabled when the counter reaches that limit. The
 * constructor builds the components through jbInit, and the caller then calls launch to centre and
 * show the frame.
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

import uk.co.weltevik.minerva.util.Environment;

/**
 * This class creates a frame where an image (Icon) is
 * displayed. It is possible to zoom in and out.
 */
public class ImageDisplayGC extends JFrame {
	JPanel jPanel1 = new JPanel();
	JScrollPane jScrollPane1 = new JScrollPane();
	BorderLayout borderLayout1 = new BorderLayout();
	JLabel jLabelImage;
	JPanel jPanel2 = new JPanel();
	JButton jButtonZoomIn = new JButton();
	JButton jButton2ZoomOut = new JButton();
	JPanel jpanel3 = new JPanel();

	/**
	 * It is never reassigned, so every rescale samples the original pixels instead of re-scaling
	 * an already scaled copy.
	 */
	Image image4zoom; // original image, rescaled each time the zoom changes
	final int ZOOM_MAX = 10;
	final int ZOOM_MIN = -10;
	int zoom = 0;
	double zoomFactor = 0.1; // to zoom in & out by 10% each time user presses the relative button
	BorderLayout borderLayout2 = new BorderLayout();
	/**
	 * getResource resolves these paths relative to this class's package.
	 */
	ImageIcon zoomIn_up = new ImageIcon(getClass().getResource("images/zoomIn_up.jpg"));
	ImageIcon zoomIn_pressed = new ImageIcon(getClass().getResource("images/zoomIn_pressed.jpg"));
	ImageIcon zoomOut_up = new ImageIcon(getClass().getResource("images/zoomOut_up.jpg"));
	ImageIcon zoomOut_pressed = new ImageIcon(getClass().getResource("images/zoomOut_pressed.jpg"));
	FlowLayout flowLayout1 = new FlowLayout();

	
	public ImageDisplayGC(Image frameIcon, Icon displayImage, String title){
		super(title);
		jLabelImage=new JLabel(displayImage);
		// The label is sized by hand because jbInit reads its width and height before any layout
		// has run.
		jLabelImage.setSize(displayImage.getIconWidth(), displayImage.getIconHeight());
		this.setIconImage(frameIcon);
		// The cast requires an ImageIcon; any other Icon implementation throws ClassCastException
		// here.
		ImageIcon icon = (ImageIcon)displayImage;
		image4zoom = icon.getImage();	
		try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
	}
	
	/**
	 * The frame size is clamped to the screen before centring; a 800x600 frame on a 1920x1080
	 * screen is placed at (560, 240).
	 */
	public void launch(){
		Dimension screenSize =   
			Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();

		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		this.setLocation((screenSize.width - frameSize.width) / 2, 
			(screenSize.height - frameSize.height) / 2);
		
		this.setVisible(true);

	}
	
	
	private void jbInit() throws Exception {
		this.setSize(jLabelImage.getWidth(),jLabelImage.getHeight());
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
		// Both adds target CENTER, so jPanel1 replaces the label in the content pane's layout.
		this.getContentPane().add(jLabelImage, BorderLayout.CENTER);
		this.getContentPane().add(jPanel1, BorderLayout.CENTER);
		jPanel1.add(jScrollPane1, BorderLayout.CENTER);
		jPanel1.add(jPanel2, BorderLayout.NORTH);
		jPanel2.add(jButtonZoomIn, null);
		jPanel2.add(jButton2ZoomOut, null);
		jpanel3.setLayout(borderLayout2);
		
		// Adding the label here takes it out of its earlier parent, so it ends up only inside the
		// scrolled panel.
		jpanel3.add(jLabelImage, BorderLayout.CENTER);
		// This allows growth up to 20 times the starting size.
		jpanel3.setMaximumSize(new Dimension(jLabelImage.getWidth()*20, jLabelImage.getHeight()*20));
		jpanel3.setMinimumSize(new Dimension(1, 1));
		jpanel3.setSize(jLabelImage.getWidth(), jLabelImage.getHeight());
		jpanel3.setPreferredSize(new Dimension(jLabelImage.getWidth(), jLabelImage.getHeight()));
		jLabelImage.setMaximumSize(new Dimension(jLabelImage.getWidth()*20, jLabelImage.getHeight()*20));
		jLabelImage.setMinimumSize(new Dimension(1, 1));
		// jpanel3's preferred size, which each zoom step updates, sets the scroll pane's scrollbar
		// extents.
		jScrollPane1.getViewport().add(jpanel3, null);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

	}

	void jButtonZoomIn_actionPerformed(ActionEvent e) {
		int h = this.getHeight();
		int w = this.getWidth();
		// After a zoom-in there is always room to zoom out again, so the opposite button is
		// re-enabled.
		jButton2ZoomOut.setEnabled(true);
		if(zoom<ZOOM_MAX){
			double diff = 1 + zoomFactor;
			// Sizes compound from the label's current size and are truncated to int. For example,
			// 200x100 becomes 220x110, and then 242x121.
			int newH = new Double(jLabelImage.getHeight()*diff).intValue();
			int newW = new Double(jLabelImage.getWidth()*diff).intValue();
			Image m =  image4zoom.getScaledInstance(newW , newH, Image.SCALE_REPLICATE);
			jLabelImage.setIcon(new ImageIcon(m));
			jpanel3.setSize(newW, newH);
			jpanel3.setPreferredSize(new Dimension(newW, newH));
			zoom ++;
			if(zoom==ZOOM_MAX){
				jButtonZoomIn.setEnabled(false);
			}
		}

		// The frame size read on entry is applied again, so zooming changes only the scrolled
		// content and not the window.
		this.setSize(w,h);
	}

	void jButton2ZoomOut_actionPerformed(ActionEvent e) {
		int h = this.getHeight();
		int w = this.getWidth();
		jButtonZoomIn.setEnabled(true);
		if(zoom>ZOOM_MIN){
			double diff = 1 - zoomFactor;
			// The factor is 0.9, so 200x100 becomes 180x90; because of truncation, a zoom-in
			// followed by a zoom-out gives 198x99 instead of 200x100.
			int newH = new Double(jLabelImage.getHeight()*diff).intValue();
			int newW = new Double(jLabelImage.getWidth()*diff).intValue();
			Image m =  image4zoom.getScaledInstance(newW , newH, Image.SCALE_REPLICATE);
			jLabelImage.setIcon(new ImageIcon(m));
			jpanel3.setSize(newW, newH);
			jpanel3.setPreferredSize(new Dimension(newW, newH));
			zoom--;
			if(zoom==ZOOM_MIN){
				jButton2ZoomOut.setEnabled(false);
			}
		}

		this.setSize(w,h);
	}



}

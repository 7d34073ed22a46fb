/*
 * Shows a fixed-layout Swing window where the user picks a directory and whether to compile, then
 * runs Converter over it. Converter turns every .net file in that directory into an .iuc file, or
 * an .ibn file when compiled. jbInit builds and wires the components, and the directory button
 * only fills the text field. The Convert button reads the text field and check box, adds a
 * trailing separator and does all the work in Converter's constructor. It then reports the outcome
 * in a dialog, and closing the window or pressing Close ends the whole JVM.
 */
package uk.co.weltevik.minervaapps.netfileconverter;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * <b>Title:</b><br>
 * ConvertorFrame
 * <p>
 * <b>Description:</b><br>
 * Using this you can convert Hugin .net files into our network format.
 * </p>
 */

public class ConvertorFrame extends JFrame {

		/**
		 * Filled from the properties in jbInit, and shown in both the help text and the window
		 * title.
		 */
		private String applicationDisplayName = "";
		private String resourceLocationDir = "";
	
		JPanel contentPane;
		JTextPane jTextPane1 = new JTextPane();
		JLabel jLabelTitle = new JLabel();
		JLabel jLabelDir = new JLabel();
		JTextField jTextFieldDir = new JTextField();
		JButton jButtonDir = new JButton();
		JCheckBox jCheckBoxCompile = new JCheckBox();
		JTextPane jTextPaneCompile = new JTextPane();
		JButton jButtonConvert = new JButton();
		JButton jButtonClose = new JButton();
		 
		/**
		 * Used only to beep before the success and error dialogs.
		 */
		Toolkit tk = Toolkit.getDefaultToolkit();



		/** Construct the frame */
		public ConvertorFrame() {
			// Enabling window events lets processWindowEvent see WINDOW_CLOSING, so closing the
			// frame exits the process.
			enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			// A failure while building components is only printed, so the frame is still created
			// but may be missing the components after the failing step.
			try {
				jbInit();
			} catch (Exception e) {
				e.printStackTrace(Environment.err());
			}
		}

		/**
		 *
		 * Component initialization.
		 *
		 *@exception  Exception  Exception creating frame components
		 */
		private void jbInit() 
			throws Exception
		{
		// Read before any text is set, because the help text and title built below include the
		// display name.
		applicationDisplayName = MinervaProperties.getProperty("uk.co.weltevik.minerva.applicationDisplayName","MODIST");
		resourceLocationDir = MinervaProperties.getProperty("uk.co.weltevik.minerva.resourceLocationDir","modist");
		
		this.setIconImages(Arrays.asList(new Image[] {MinervaMainFrame.ICON_16.getImage(), MinervaMainFrame.ICON_32.getImage(), MinervaMainFrame.ICON_64.getImage()}));

			contentPane = (JPanel) this.getContentPane();
			jTextPane1.setBackground(UIManager.getColor("info"));
			jTextPane1.setFont(new Font("Dialog", 0, 12));
			jTextPane1.setEditable(false);
			jTextPane1.setText("Using this you can convert Hugin .net files into our " + applicationDisplayName + " file format.  Please first select a directory for where the .net files are kept (note all .net files in this directory will be converted.  ");
			jTextPane1.setBounds(new Rectangle(33, 65, 341, 81));
			// With no layout manager, each component appears only at its setBounds rectangle, so
			// moving or adding one means editing these coordinates by hand.
			contentPane.setLayout(null);
			this.setSize(new Dimension(400, 420));
			this.setTitle("" + applicationDisplayName + "File Converter");
			jLabelTitle.setFont(new Font("Dialog", 1, 20));
			jLabelTitle.setText("File Converter");
			jLabelTitle.setBounds(new Rectangle(138, 12, 140, 15));
			jLabelDir.setText("Directory for files:");
			jLabelDir.setBounds(new Rectangle(17, 191, 101, 17));
			jTextFieldDir.setBounds(new Rectangle(125, 189, 201, 21));
			jButtonDir.setBounds(new Rectangle(329, 190, 40, 19));
			jButtonDir.setText("...");
			jButtonDir.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						jButtonDir_actionPerformed(e);
					}
				});
			jCheckBoxCompile.setText("Compiled");
			jCheckBoxCompile.setBounds(new Rectangle(18, 244, 90, 25));
			jTextPaneCompile.setBackground(SystemColor.control);
			jTextPaneCompile.setFont(new Font("Dialog", 0, 12));
			jTextPaneCompile.setEditable(false);
			jTextPaneCompile.setText("You may select if you would like the networks to be compiled before they are saved in their new format.  (compiling can drastically increase the file sizes).");
			jTextPaneCompile.setBounds(new Rectangle(107, 241, 264, 72));
			jButtonConvert.setBounds(new Rectangle(90, 355, 79, 27));
			jButtonConvert.setText("Convert");
			jButtonConvert.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						jButtonConvert_actionPerformed(e);
					}
				});
			jButtonClose.setBounds(new Rectangle(190, 355, 79, 27));
			jButtonClose.setText("Close");
			jButtonClose.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						jButtonClose_actionPerformed(e);
					}
				});
			contentPane.add(jButtonConvert, null);
			contentPane.add(jButtonClose, null);
			contentPane.add(jTextPaneCompile, null);
			contentPane.add(jCheckBoxCompile, null);
			contentPane.add(jTextFieldDir, null);
			contentPane.add(jLabelDir, null);
			contentPane.add(jButtonDir, null);
			contentPane.add(jTextPane1, null);
			contentPane.add(jLabelTitle, null);
		}

		//Overridden so we can exit when window is closed
		protected void processWindowEvent(WindowEvent e) {
			// The default handling runs first, and then WINDOW_CLOSING stops the whole JVM rather
			// than just disposing this frame.
			super.processWindowEvent(e);
			if (e.getID() == WindowEvent.WINDOW_CLOSING) {
				System.exit(0);
			}
		}

		void jButtonDir_actionPerformed(ActionEvent e) {
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogType(JFileChooser.OPEN_DIALOG);
			// Only directories can be chosen, which matches Converter's check that its path is a
			// directory.
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setApproveButtonText("Select Directory");
			int returnVal = chooser.showOpenDialog(this);

			// Cancelling the dialog leaves any text already in the field unchanged.
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				String path = chooser.getSelectedFile().getAbsolutePath();
				jTextFieldDir.setText(path);
			}
		}
		
		void jButtonConvert_actionPerformed(ActionEvent e) {
			boolean compile = jCheckBoxCompile.isSelected();
			// The field is editable, so this may be a typed path; Converter throws an IOException
			// for a non-directory, and that shows the error dialog below.
			String dir = jTextFieldDir.getText();
			// Only a completely empty field is rejected here; whitespace or a bad path goes on to
			// Converter.
			if (dir.equalsIgnoreCase("")) {
				JOptionPane
					.showMessageDialog(
						this,
						"Please select a path for the files to be converted.",
						"IO Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}	
			// Converter joins directory and file name with no separator, so it must end with one;
			// for example "C:\nets" becomes "C:\nets\", so "a.net" is read from "C:\nets\a.net"
			// and saved as "C:\nets\a.iuc".
			if (!dir.endsWith(File.separator)) dir = dir + File.separator;
			try {
				// All conversion happens in the constructor on the event dispatch thread, so the
				// window does not respond until every file is done.
				new Converter(dir, compile);
			} 
			catch (Exception d) {
				tk.beep();
				JOptionPane
					.showMessageDialog(
						this,
						"There was an error converting your file. \n "
							+ d.getMessage(),
						"Conversion Error",
						JOptionPane.ERROR_MESSAGE);
				d.printStackTrace(Environment.err());				
				return;
			}
			tk.beep();					
			JOptionPane
			.showMessageDialog(
				this,
				"Conversion completed succesfully.",
				"Completed",
				JOptionPane.PLAIN_MESSAGE);
	}
	/**
	 * Close behaves like closing the window and exits the process.
	 */
	void jButtonClose_actionPerformed(ActionEvent e) {
		System.exit(0);
	}
}

/*
 * Shows a modal licence-agreement dialog once per installation and records acceptance in the
 * persistent properties. showEula reads a boolean property and, when it is not "true", builds the
 * dialog; the constructor lays out the licence text and two buttons, and showModal blocks until a
 * button disposes the dialog. The buttons set the shared acceptAgreement flag, which is read once
 * the modal call returns. Declining raises an initialization exception, while accepting stores the
 * property so that later starts skip the dialog.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MinervaInitializationException;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public class EULADialog extends GUIComponent {
    /**
     * Stays false unless the accept button is pressed, so closing the window from its frame also
     * counts as declining.
     */
    private boolean acceptAgreement = false;
    JDialog parentFrame = null;
    JPanel buttons;
    JButton iAccept = new JButton("I Accept");
    JButton iDecline = new JButton("I Decline");
    JEditorPane jep;
    JScrollPane jScrollPaneMain;

    EULADialog() {
        jbInit();
    }


    private void jbInit() {

        // The frame is never made visible; it only owns the dialog so that the dialog carries the
        // application icons.
        JFrame dummyFrame = new JFrame();
        dummyFrame.setIconImages(Arrays.asList(
                MinervaMainFrame.ICON_16.getImage(),
                MinervaMainFrame.ICON_32.getImage(),
                MinervaMainFrame.ICON_64.getImage()));
        parentFrame = new JDialog(dummyFrame, "EULA");
        parentFrame.setSize(500, 500);
        // Being modal, show() in showModal blocks its caller until one of the two buttons disposes
        // the dialog.
        parentFrame.setModal(true);
        parentFrame.getContentPane().setLayout(new BorderLayout());
        // The buttons and the scroll pane are added to this component rather than directly to the
        // dialog's content pane.
        parentFrame.getContentPane().add(this, BorderLayout.CENTER);

        buttons = new JPanel();
        iDecline.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                acceptAgreement = false;
                parentFrame.dispose();
            }
        });
        buttons.add(iDecline);

        iAccept.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                acceptAgreement = true;
                parentFrame.dispose();
            }
        });
        buttons.add(iAccept);


        add(buttons, BorderLayout.SOUTH);


        try {

            // Looks in the working directory first, then in the ValsaFen home directory; the
            // string is concatenated directly, so both directory values must end with a separator.
            File f = new File(Config.getDirectoryWorking() + "LicenceAgreement.htm");

            if (!f.exists()) {
                // Fallback when the working-directory copy does not exist.
                f = new File(Config.getDirectoryHomeValsaFen() + "LicenceAgreement.htm");


                if (!f.exists()) {


                    JOptionPane.showMessageDialog(Logger.getTopLevelComponent(), "The EULA can not be found. Aborting.\n\nPlease contact Quillmark Support.", "No EULA.", JOptionPane.ERROR_MESSAGE);
                    // With no licence file in either place, the whole process ends with status 1
                    // instead of returning to the caller.
                    System.exit(1);
                }

            }


            String s = f.getAbsolutePath();

            // JEditorPane's String constructor expects a URL, so the absolute path is turned into
            // a file URL; for example, /opt/app/LicenceAgreement.htm becomes
            // file:/opt/app/LicenceAgreement.htm.
            s = "file:" + s;

            jep = new JEditorPane(s);
            jep.setEditable(false);
            jep.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        e.getURL();
                    }
                }
            });

        } catch (IOException e) {
            // If the file exists but cannot be read, a plain-text notice is shown instead, and
            // both buttons still work.
            jep = new JEditorPane("text/plain",
                    "Unable to load EULA Please contact Quillmark Support");
            if (Logger.isDebugMode()) {
                e.printStackTrace(Logger.err());
            }
        }

        jScrollPaneMain = new JScrollPane(jep);
        add(jScrollPaneMain, BorderLayout.CENTER);


    }


    public void showModal() {

        // Replaces the 500x500 size set in jbInit with a 600-pixel width.
        parentFrame.setSize(600, 500);
        parentFrame.show();
        parentFrame.setLocationRelativeTo(MinervaMainFrame.getInstance());
        parentFrame.setFont(new Font("Dialog", Font.BOLD, 10));

    }


    public void resizeContents() {

    }

    public boolean isAcceptAgreement() {
        return acceptAgreement;
    }

    public static void showEula() throws MinervaInitializationException {
        String EULA_SHOWN_PROPERTY = "uk.co.weltevik.minerva.eulaShown";

        // A missing property defaults to "false", and parseBoolean treats any value other than a
        // case-insensitive "true" as false, so the dialog is shown.
        boolean eulashown = Boolean.parseBoolean(MinervaProperties.getProperty(EULA_SHOWN_PROPERTY, "false"));

        if (!eulashown) {
            EULADialog lag = new EULADialog();
            lag.showModal();

            // Reached after the modal dialog has closed; the flag is false for a decline or a
            // window close.
            if (!lag.isAcceptAgreement()) {
                throw new MinervaInitializationException("The EULA must be accepted in order to run quillmark modeller. Please visit www.quillmark.example for help.", MinervaInitializationException.CODE.EULA);
            }

            MinervaProperties.setProperty(EULA_SHOWN_PROPERTY, "true");
            // A failed save is only logged in debug mode; the current run continues, but the
            // dialog will appear again on the next start.
            try {
                MinervaProperties.storeProperties();
            } catch (IOException ex) {
                if (Logger.isDebugMode()) {
                    ex.printStackTrace(Logger.err());
                }
            }
        }
    }


}

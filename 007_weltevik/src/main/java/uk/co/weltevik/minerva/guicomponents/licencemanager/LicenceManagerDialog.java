/*
 * Builds and runs a modal Swing dialog, kept as a single instance, through which the user
 * activates, leases or releases a licence for the running product. One card is shown at a time:
 * key activation, offline activation or floating licence. The Advanced menu lists the other cards,
 * and picking one rebuilds that card's panel from the current ProductInstance state. Button
 * handlers clear the ProductInstance message list, call one licence operation on it, then show
 * either success or the joined messages in a box titled with the current card, and refresh which
 * controls are enabled. Successful operations record the key or server settings through
 * MinervaProperties and most ask the main frame to refresh its free-trial limits.
 */
package uk.co.weltevik.minerva.guicomponents.licencemanager;

import com.cryptlex.lexactivator.LexActivatorException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogPluginGC;
import uk.co.weltevik.minerva.guicomponents.util.MinervaFileFilter;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MinervaInitializationException;
import uk.co.weltevik.minerva.util.helpers.ProductInstance;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Modal dialog for handling various license operations.
 */
public final class LicenceManagerDialog extends JDialog {

    /**
     * Singleton instance
     */
    private static LicenceManagerDialog instance = null;

    // scaled copy of the question icon bundled in GenericDialogPluginGC
    private final static ImageIcon questionIcon = new ImageIcon(GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING));

    /**
     * Size of the rigid spacer placed between rows of each card's vertical BoxLayout.
     */
    private final static Dimension spacerSize = new Dimension(5, 5);

    /**
     * Only the width of 350 is read in this class: text boxes are 6 pixels narrower, and the card
     * holder takes this width when the dialog is repacked. The height is not used.
     */
    private final static Dimension defaultSize = new Dimension(350, 250);

    /**
     * The single ProductInstance that all handlers query and drive. Its message list is cleared
     * before each operation and read afterwards to build error text.
     */
    private final ProductInstance pi = Environment.getProductInstance();

    /**
     * Current panel for each card. An entry is replaced whenever generateCardPanels rebuilds that
     * card, so a panel is never reused after a rebuild.
     */
    private final HashMap<Card, JPanel> cardsToPanels = new HashMap<>();
    /**
     * One menu item per card, built once in the constructor. updateMenu re-adds all of them except
     * the active one each time the card changes.
     */
    private final HashMap<Card, AdvancedMenuItem> cardsToMenuItems = new HashMap<>();

    /**
     * Menu that switches cards. Each switch rebuilds the target panel, swaps it into the holder,
     * and updates which footer buttons are visible.
     */
    private class AdvancedMenu extends JMenu {

        public AdvancedMenu() {
            super("Advanced");
        }

        public final void updateMenu(Card card) {
            updateMenu(card, false);
        }

        /**
         * Rebuilds only the chosen card so it reflects licence changes made on other cards, then
         * lists every other card in the menu. repack must be false while the constructor is
         * running, because getInstance() would still see a null instance and start building a
         * second dialog.
         */
        public final void updateMenu(Card card, boolean repack) {
            generateCardPanels(card);
            // Clears the old items first; otherwise items from earlier switches would pile up in
            // the menu.
            removeAll();
            // add all menu items except currently active
            for (Card c : Card.values()) {
                // Leaves out the active card, so with three cards the menu always offers the other
                // two.
                if (!Objects.equals(c, card)) {
                    add(cardsToMenuItems.get(c));
                }
            }
            // finally, show the selected card
            panelCardsHolder.removeAll();
            // The CardLayout holder only ever has this one child, so the new panel is shown
            // without naming a card constraint.
            panelCardsHolder.add(cardsToPanels.get(card));
            // Forces an immediate repaint of the swapped content. It does not wait for the next
            // paint cycle.
            panelCardsHolder.paintAll(panelCardsHolder.getGraphics());
            // Must be set before the footer buttons are updated below, since their visibility is
            // tested against currentCard.
            currentCard = card;
            // show or hide some buttons
            buttonSave.setVisible(currentCard.equals(Card.FloatingLicence));
            buttonTryServer.setVisible(currentCard.equals(Card.FloatingLicence));
            // resize root pane to content
            if (repack) {
                // Clearing the fixed size lets the holder report its natural preferred height for
                // the new card. The holder is then pinned to 350 pixels wide at that height. For
                // example, a natural height of 180 gives 350 by 180, after which the dialog is
                // packed around it.
                panelCardsHolder.setPreferredSize(null);
                panelCardsHolder.setPreferredSize(new Dimension(defaultSize.width, panelCardsHolder.getPreferredSize().height));
                getInstance().pack();
            }
        }

    }

    /**
     * Menu entry for one card. Clicking it switches to that card with a repack, because the cards
     * differ in height.
     */
    private class AdvancedMenuItem extends JMenuItem {

        public AdvancedMenuItem(Card card) {
            super(card.getText());
            addActionListener((evt) -> {
                advancedMenu.updateMenu(card, true);
            });
        }

    }

    /**
     * The three licence-handling cards. The text is used both as the menu label and as the title
     * of every message box shown while the card is active.
     */
    private enum Card {
        KeyActivation("Key Activation"),
        OfflineActivation("Offline Activation"),
        FloatingLicence("Floating License");

        private final String text;

        private Card(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Field initialisers run in textual order. This field must come before menuBar, whose
     * initialiser adds advancedMenu; if the order were reversed, a null menu would be added.
     */
    private AdvancedMenu advancedMenu = new AdvancedMenu();
    private final JMenuBar menuBar = new JMenuBar() {
        {
            add(advancedMenu);
        }
    };

    /**
     * Set by updateMenu and used as the title of every message box and confirmation, so it must be
     * non-null before any handler can run.
     */
    private Card currentCard;

    /**
     * The holder is created before generateCardPanels runs, and updateMenu replaces its only child
     * on every switch.
     */
    private final JPanel panelCardsHolder;

    /**
     * Declared here rather than on the floating card because the footer is shared by all cards.
     * The floating card's listeners enable or disable it, so it must exist before
     * generateCardPanels is first called.
     */
    private final JButton buttonTryServer;
    private final JButton buttonSave;
    private final JButton buttonClose;

    /**
     * These belong to the floating card and are reassigned each time that card is rebuilt. Try
     * Lease and Save read them, which works because the constructor builds all cards before any
     * click can happen.
     */
    private JTextField boxAddress;
    private JTextField boxPort;

    private LicenceManagerDialog() {
        // Owned by the main frame and modal. The title depends on isBK, matching the key card's
        // header text.
        super(MinervaMainFrame.getInstance(), Environment.getProductInstance().isBK() ? "Activate All Features" : "Register License", true);
        // init the modal dialog
        setLayout(new BorderLayout());
        // add content pane
        panelCardsHolder = new JPanel(new CardLayout());
        // The card holder fills the centre; the footer buttons go to the south.
        add(panelCardsHolder, BorderLayout.CENTER);
        // add buttons
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BorderLayout());

        JPanel wrapperTryServer = new JPanel();
        // Leases a floating licence from the server named in the two text boxes. It replaces any
        // current licence, after confirmation when a non-floating one is active.
        buttonTryServer = new JButton("Try Lease") {
            {
                addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Asks only when a non-floating licence is already determined. With no
                        // licence, or an existing floating one, the lease goes ahead without a
                        // question.
                        if (pi.isLicenceDetermined()
                                && !pi.isFloating()) {
                            // we already have valid key active
                            String message = "You currently have a valid license already.";
                            message += "\n";
                            message += "Are you sure you want to switch to a floating license?";
                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                            int answer = JOptionPane.showConfirmDialog(instance, message, currentCard.getText(), JOptionPane.YES_NO_OPTION);
                            // Only an explicit No stops the lease. Closing the confirmation box
                            // returns a different code, so the lease continues as if Yes had been
                            // pressed.
                            if (answer == JOptionPane.NO_OPTION) {
                                return;
                            }
                        }
                        // we are here if we either had no valid key or user decided to overwrite existing one
                        if (pi.isFloating()) {
                            // drop the current floating licence
                            pi.dropFloatingLicence();
                        }
                        // The server settings are passed to ProductInstance before the check, so
                        // the lease uses what the user typed, not what is saved in the properties.
                        pi.setInfoFloatServerAddress(boxAddress.getText());
                        pi.setInfoFloatServerPort(boxPort.getText());
                        // clear any previous messaages
                        pi.getMessages().clear();
                        // The exception is caught and not reported here. The outcome is judged
                        // only by isLicenceDetermined below, and any failure text is expected in
                        // the message list.
                        try {
                            pi.checkFloatingLicence();
                        } catch (MinervaInitializationException ex) {
                            if (ex.getCode().equals(MinervaInitializationException.CODE.PRODUCT_INVALID)) {
                            }
                        }
                        // report the result
                        if (pi.isLicenceDetermined()) {
                            String message = "License successfully leased!";
                            boolean saved = true;
                            try {
                                MinervaProperties.setProperty("uk.co.weltevik.minerva.floatIP", boxAddress.getText());
                                MinervaProperties.setProperty("uk.co.weltevik.minerva.floatPort", boxPort.getText());
                                MinervaProperties.storeProperties();
                            } catch (IOException ex) {
                                if (Environment.DEBUG) {
                                    ex.printStackTrace(Environment.err());
                                }
                                saved = false;
                            }
                            if (saved) {
                                message += "\n";
                                message += "Settings saved.";
                            }
                            message = JOptionMessageHandler.wrapHTMLMessage(message, 150);
                            JOptionPane.showMessageDialog(instance, message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            // Each ProductInstance message goes on its own line under the failure
                            // heading.
                            String message = "Failed to lease a license:";
                            message += "\n";
                            message += pi.getMessages().stream().collect(Collectors.joining("\n"));
                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                            JOptionPane.showMessageDialog(instance, message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                        }
                        // update free trial panel depending on whether the key is loaded or not
                        MinervaMainFrame.getInstance().limitFreeTrial(true);
                    }
                });
            }
        };
        wrapperTryServer.add(buttonTryServer);
        buttonsPanel.add(wrapperTryServer, BorderLayout.WEST);

        JPanel wrapperSaveClose = new JPanel();
        // Records the address and port under the floating-licence property keys without contacting
        // the server. The user is pointed to Try Lease to test them.
        buttonSave = new JButton("Save") {
            {
                addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        MinervaProperties.setProperty("uk.co.weltevik.minerva.floatIP", boxAddress.getText());
                        MinervaProperties.setProperty("uk.co.weltevik.minerva.floatPort", boxPort.getText());
                        String message = "Settings saved!";
                        message += "\n";
                        message += "Click 'Try Lease' to test these settings";
                        message = JOptionMessageHandler.wrapHTMLMessage(message, 150);
                        JOptionPane.showMessageDialog(instance, message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                    }
                });
            }
        };
        wrapperSaveClose.add(buttonSave);
        buttonClose = new JButton("Close") {
            {
                addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Goes through the overridden dispose, which also clears the singleton.
                        dispose();
                    }
                });
            }
        };
        wrapperSaveClose.add(buttonClose);
        buttonsPanel.add(wrapperSaveClose, BorderLayout.EAST);

        add(buttonsPanel, BorderLayout.SOUTH);

        // Makes the window's close box take the same overridden dispose path as the Close button.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // generate all the panels
        generateCardPanels(null);
        // show the menu if the copy is not BK
        if (!pi.isBK()) {
            // For BK copies no menu bar is set, so only the Key Activation card can ever be
            // reached.
            setJMenuBar(menuBar);
        }
        setResizable(false);

        // generate menu items for each card
        for (Card card : Card.values()) {
            // Every menu item must exist before the updateMenu call below, which adds them to the
            // menu.
            cardsToMenuItems.put(card, new AdvancedMenuItem(card));
        }
        // Rebuilds the key card again and shows it. repack stays false because instance is still
        // null here; the pack on the next line sizes the dialog instead.
        advancedMenu.updateMenu(Card.KeyActivation);
        pack();
        setLocationRelativeTo(MinervaMainFrame.getInstance());
    }

    @Override
    public void dispose() {
        // Hides the dialog and releases it. Clearing instance makes the next getInstance build a
        // new dialog whose panels read the licence state afresh.
        setVisible(false);
        super.dispose();
        instance = null;
    }

    /**
     * Creates the dialog lazily on first use and returns the same object until it is disposed.
     */
    public static LicenceManagerDialog getInstance() {
        if (instance == null) {
            instance = new LicenceManagerDialog();
        }
        return instance;
    }

    /**
     * Generates GUI card panel element based on different license handling
     * options.
     *
     * @param singleCard If null then all card panels are generated, otherwise only the specified one is generated
     */
    public void generateCardPanels(Card singleCard) {
        // A null argument rebuilds every card. A named card rebuilds only that one, and the new
        // panel replaces the old entry in cardsToPanels. Each panel is an anonymous JPanel whose
        // fields hold its own controls, so handlers on one card never touch another card's text
        // box.
        if (null == singleCard || Card.KeyActivation.equals(singleCard)) {
            cardsToPanels.put(Card.KeyActivation, new JPanel() {

                private JTextField boxKey;
                private JButton buttonActivate;
                private JButton buttonRelease;

                {
                    // Each card wraps a vertical BoxLayout column in a left-aligned FlowLayout
                    // with 3-pixel horizontal gaps. This keeps the column at its preferred size in
                    // the top-left corner.
                    setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
                    JPanel content = new JPanel();
                    add(content);
                    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
                    // header
                    content.add(new JLabel() {
                        {
                            String title = "Key Activation";
                            // The header text follows isBK in the same way the dialog title does.
                            if (pi.isBK()) {
                                title = "Activate All Features";
                            }
                            setText(title);
                            setFont(new Font("Tahoma", Font.BOLD, 16));
                        }
                    });
                    // skip the line
                    content.add(Box.createRigidArea(spacerSize));
                    // the textbox
                    content.add(new JLabel("Enter key:"));
                    boxKey = new JTextField() {
                        {
                            // Pre-filled with the ProductInstance key, trimmed.
                            setText(pi.getInfoLicenceKey().trim());

                            // The text box is editable only during a trial: BK copies need a free
                            // trial, while other copies accept a free or a timed trial. Otherwise
                            // the key shown cannot be changed.
                            boolean enableBK = pi.isBK() && pi.isFreeTrial();
                            boolean enableNonBK = !pi.isBK() && (pi.isFreeTrial() || pi.isTimedTrial());
                            setEnabled(enableBK || enableNonBK);
                        }
                    };
                    // The text box is 344 pixels wide, the 350 default minus 6. Fixing the
                    // minimum, maximum and preferred sizes stops BoxLayout from stretching or
                    // shrinking it.
                    Dimension textBoxSize = new Dimension((int) defaultSize.getWidth() - 6, boxKey.getPreferredSize().height);
                    content.add(boxKey);
                    boxKey.setMaximumSize(textBoxSize);
                    boxKey.setMinimumSize(textBoxSize);
                    boxKey.setPreferredSize(textBoxSize);
                    // the activate button
                    buttonActivate = new JButton() {
                        {
                            setText("Activate");
                            // && binds tighter than ||, so Activate is enabled either for a BK
                            // copy in free trial or for a non-BK copy that has no key activation
                            // yet.
                            setEnabled((pi.isBK() && pi.isFreeTrial()) || !pi.isBK() && !pi.isKeyActivation());
                            addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // The trimmed key is written back into the box so the user
                                    // sees exactly what is sent to ProductInstance.
                                    String key = boxKey.getText().trim();
                                    boxKey.setText(key);
                                    // check which product is running
                                    pi.getMessages().clear();
                                    // BK copies go through extendBK with the key. Other copies
                                    // replace their key activation.
                                    if (pi.isBK()) {
                                        // On success the box and Activate button are disabled so
                                        // the same key cannot be applied twice.
                                        if (pi.extendBK(key)) {
                                            JOptionPane.showMessageDialog(instance, "All features activated!", currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                            boxKey.setEnabled(false);
                                            buttonActivate.setEnabled(false);
                                        } else {
                                            // Joins all messages and trims them, so a single
                                            // message equal to "unknown error!" in any case is
                                            // swapped for the virtual-machine hint.
                                            String piMessages = pi.getMessages().stream().collect(Collectors.joining("\n")).trim();
                                            if (piMessages != null && piMessages.toLowerCase().equalsIgnoreCase("unknown error!")) {
                                                // show a virtual machine hint instead of the generic error
                                                piMessages = "Please make sure you are not running ValsaFen in a virtual machine.";
                                            }
                                            String message = "Activation failed.";
                                            message += "\n";
                                            message += piMessages;
                                            message += "\n";
                                            // Compares the messages with LexActivator's own text
                                            // for error code 5. A match adds a network hint;
                                            // anything else adds a contact line.
                                            if (piMessages != null && piMessages.toLowerCase().equalsIgnoreCase(LexActivatorException.getErrorMessage(5))) {
                                                message += "Check your network cable, hardware and settings or contact your network administrator.";
                                            } else {
                                                message += "Please contact support@vendor.example";
                                            }
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 200);
                                            JOptionPane.showMessageDialog(LicenceManagerDialog.getInstance(), message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                        }
                                    } else {
                                        // The key is set both before and after releasing the
                                        // current activation, so checkActivationLicence runs with
                                        // the entered key whatever the release leaves behind.
                                        pi.setInfoLicenceKey(key);
                                        // release the currently activated licence
                                        pi.releaseActivationLicence();
                                        // set a new key
                                        pi.setInfoLicenceKey(key);
                                        // try activating the new key
                                        pi.checkActivationLicence();
                                        // Success requires a determined licence that is also a key
                                        // activation. A licence determined in some other way, such
                                        // as a trial, counts as failure here.
                                        if (pi.isLicenceDetermined()
                                                && pi.isKeyActivation()) {
                                            // update free trial panel depending on whether the key is loaded or not
                                            MinervaMainFrame.getInstance().limitFreeTrial(true);
                                            // The key is saved to properties and stored. A storing
                                            // failure is printed only in debug mode and the
                                            // success message is still shown.
                                            MinervaProperties.setProperty("uk.co.weltevik.minerva.LicenseKey", key);
                                            try {
                                                MinervaProperties.storeProperties();
                                            } catch (IOException ex) {
                                                if (Environment.DEBUG) {
                                                    ex.printStackTrace(Environment.err());
                                                }
                                            }
                                            JOptionPane.showMessageDialog(instance, "License successfully activated!", currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        } else {
                                            // update free trial panel depending on whether the key is loaded or not
                                            MinervaMainFrame.getInstance().limitFreeTrial(true);
                                            // Shows the joined ProductInstance messages plus a
                                            // contact line. The main frame was already refreshed
                                            // above, so trial limits follow the unchanged state.
                                            String message = "License could not be activated:";
                                            message += "\n";
                                            message += pi.getMessages().stream().collect(Collectors.joining("\n"));
                                            message += "\n";
                                            message += "Please contact support@vendor.example";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(LicenceManagerDialog.getInstance(), message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                        }
                                        // disable textbox and activate button if the key is now activated
                                        boxKey.setEnabled(!pi.isKeyActivation());
                                        // Leaves the card in a consistent state: with an active
                                        // key activation the box and Activate are disabled and
                                        // Release is enabled, and the reverse otherwise.
                                        buttonActivate.setEnabled(!pi.isKeyActivation());
                                        // enable release button
                                        buttonRelease.setEnabled(pi.isKeyActivation());
                                    }
                                }
                            });
                        }
                    };
                    content.add(buttonActivate);
                    // Release exists only for non-BK copies, so buttonRelease stays null on BK
                    // copies. The activate handler touches buttonRelease only in its non-BK
                    // branch, which matches this condition.
                    if (!pi.isBK()) {
                        // skip the line
                        content.add(Box.createRigidArea(spacerSize));
                        // add release
                        content.add(new JLabel("Release license to enable activation on another machine"));
                        buttonRelease = new JButton() {
                            {
                                setText("Release");
                                setEnabled(pi.isKeyActivation());
                                addActionListener(new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        // On success the stored key property, the text box and the
                                        // ProductInstance key are all cleared. Here the property
                                        // is only set, not stored to file.
                                        if (pi.releaseActivationLicence()) {
                                            // release succesful
                                            MinervaMainFrame.getInstance().limitFreeTrial(true);
                                            MinervaProperties.setProperty("uk.co.weltevik.minerva.LicenseKey", "");
                                            boxKey.setText("");
                                            pi.setInfoLicenceKey("");
                                            JOptionPane.showMessageDialog(instance, "License successfully released!", currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        } else {
                                            // The default text is shown only when ProductInstance
                                            // gave no messages; otherwise the joined messages
                                            // replace it.
                                            String message = "License release failed. Please restart ValsaFen to finish releasing the license.";
                                            if (!pi.getMessages().isEmpty()) {
                                                message = pi.getMessages().stream().collect(Collectors.joining("\n"));
                                            }
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 350);
                                            JOptionPane.showMessageDialog(instance, message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                        }
                                        // Refreshes the same three states as after activation, so
                                        // a failed release leaves Release enabled for another try.
                                        boxKey.setEnabled(!pi.isKeyActivation());
                                        buttonActivate.setEnabled(!pi.isKeyActivation());
                                        buttonRelease.setEnabled(pi.isKeyActivation());
                                    }
                                });
                            }
                        };
                        content.add(buttonRelease);
                    }
                    // aligh all text/components to the left
                    for (Component comp : content.getComponents()) {
                        // BoxLayout lines up children by their alignmentX. Giving every child the
                        // same left alignment stops labels and fields from being offset against
                        // each other.
                        if (comp instanceof JComponent) {
                            ((JComponent) comp).setAlignmentX(JComponent.LEFT_ALIGNMENT);
                        }
                    }
                }
            });
        }
        if (null == singleCard || Card.OfflineActivation.equals(singleCard)) {
            // Handles offline activation in three steps: generate a signature file for the entered
            // key, activate from a code file, and release the licence into a deactivation file.
            cardsToPanels.put(Card.OfflineActivation, new JPanel() {

                private JTextField boxKey;
                private JButton buttonGenerate;
                private JButton buttonBrowse;
                private JButton buttonRelease;

                {
                    setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
                    JPanel content = new JPanel();
                    add(content);
                    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
                    // header
                    content.add(new JLabel() {
                        {
                            setText("Offline Activation");
                            setFont(new Font("Tahoma", Font.BOLD, 16));
                        }
                    });
                    // skip the line
                    content.add(Box.createRigidArea(spacerSize));
                    // the textbox
                    content.add(new JLabel("Enter key:"));
                    boxKey = new JTextField() {
                        {
                            // Falls back to the saved LicenseKey property when ProductInstance has
                            // no key. This lets a key entered during Generate reappear after the
                            // dialog is reopened.
                            String key = pi.getInfoLicenceKey().trim();
                            if (key.isEmpty()) {
                                key = MinervaProperties.getProperty("uk.co.weltevik.minerva.LicenseKey", "");
                            }
                            // The text is set before the document listener is attached. This
                            // matters because the listener reads buttonGenerate and buttonBrowse,
                            // which are still null at this point.
                            setText(key);
                            setEnabled(!pi.isKeyActivation());
                            // Inserts and removals both go through changedUpdate, so every edit
                            // re-evaluates the two buttons.
                            getDocument().addDocumentListener(new DocumentListener() {
                                @Override
                                public void insertUpdate(DocumentEvent e) {
                                    changedUpdate(e);
                                }

                                @Override
                                public void removeUpdate(DocumentEvent e) {
                                    changedUpdate(e);
                                }

                                @Override
                                public void changedUpdate(DocumentEvent e) {
                                    // Generate and Browse need an entered key and no current key
                                    // activation. Typing only spaces counts as empty because the
                                    // text is trimmed.
                                    buttonGenerate.setEnabled(!pi.isKeyActivation() && !boxKey.getText().trim().isEmpty());
                                    buttonBrowse.setEnabled(!pi.isKeyActivation() && !boxKey.getText().trim().isEmpty());
                                }
                            });
                        }
                    };
                    // The same 344-pixel fixed width as the key card's text box.
                    Dimension textBoxSize = new Dimension((int) defaultSize.getWidth() - 6, boxKey.getPreferredSize().height);
                    content.add(boxKey);
                    boxKey.setMaximumSize(textBoxSize);
                    boxKey.setMinimumSize(textBoxSize);
                    boxKey.setPreferredSize(textBoxSize);
                    // skip the line
                    content.add(Box.createRigidArea(spacerSize));
                    // add generate panel and button
                    content.add(new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
                        {
                            add(new JLabel("Generate offline activation signature"));
                            add(Box.createRigidArea(new Dimension(5, 5)));
                            add(new JLabel() {
                                {
                                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                                    setIcon(questionIcon);
                                    addMouseListener(new MouseAdapter() {
                                        @Override
                                        public void mouseClicked(MouseEvent e) {
                                            String message = "In order to activate ValsaFen offline, you need to:";
                                            message += "\n";
                                            message += "1) Enter your valid License Key into the text field above";
                                            message += "\n";
                                            message += "2) Press 'Generate' to save your computer's signature file";
                                            message += "\n";
                                            message += "3) Email this signature file to support@vendor.example";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(LicenceManagerDialog.getInstance(), message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    });
                                }
                            });
                            // Caps each label row at its preferred size so the vertical BoxLayout
                            // does not stretch it across the column.
                            setMaximumSize(getPreferredSize());
                        }
                    });

                    buttonGenerate = new JButton() {
                        {
                            setText("Generate");
                            addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // Trims and writes back the key before opening the save
                                    // dialog, so the saved key matches what is shown.
                                    String key = boxKey.getText().trim();
                                    boxKey.setText(key);
                                    // open the file save dialog
                                    MinervaFileFilter filter = new MinervaFileFilter(FileHandler.getOfflineActivationExtensions(),
                                            "Offline Activation",
                                            MinervaProperties.getProperty("uk.co.weltevik.miverva.offlineLicenceDir"));
                                    // The file chooser starts in the last directory saved under
                                    // the offline directory property. A null or empty result means
                                    // the user cancelled, and the handler stops without changing
                                    // anything.
                                    String file2save = filter.getFileToSave(MinervaMainFrame.getInstance());
                                    if (file2save == null || file2save.isEmpty()) {
                                        return;
                                    }
                                    // append the extension type if none
                                    file2save = FileHandler.appendFileExtension(file2save, "oar");
                                    // verify the filename
                                    try {
                                        // getCanonicalFile throws IOException for a path the file
                                        // system cannot resolve. In that case an invalid-name
                                        // error is shown, and neither the directory property nor
                                        // ProductInstance is touched.
                                        new File(file2save).getCanonicalFile();
                                    } catch (IOException ex) {
                                        String message = "Failed to generate offline request file:";
                                        message += "\n";
                                        message += "Invalid file name";
                                        message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                        JOptionPane.showMessageDialog(LicenceManagerDialog.getInstance(), message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                        return;
                                    }
                                    // saved the preferred directory
                                    MinervaProperties.setProperty("uk.co.weltevik.miverva.offlineLicenceDir", new File(file2save).getParentFile().getPath());
                                    // clear any previous messages
                                    pi.getMessages().clear();
                                    // store the entered key before generating the signature file
                                    pi.setInfoLicenceKey(key);
                                    // generate
                                    if (pi.offlineGenerate(file2save)) {
                                        // save as valid offline activation key
                                        MinervaProperties.setProperty("uk.co.weltevik.minerva.LicenseKey", key);
                                        // Reached only when offlineGenerate succeeds; by then the
                                        // key has already been saved to the LicenseKey property.
                                        // Unlike Browse, this path does not refresh the main
                                        // frame's trial limits.
                                        String message = "Offline request file generated!";
                                        message += "\n";
                                        message += "Please send it to support@vendor.example for activation.";
                                        message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                        JOptionPane.showMessageDialog(LicenceManagerDialog.getInstance(), message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                    } else {
                                        // The heading reads the same as the invalid-name case,
                                        // followed by the joined ProductInstance messages.
                                        String message = "Failed to generate offline request file:";
                                        message += "\n";
                                        message += pi.getMessages().stream().collect(Collectors.joining("\n"));
                                        message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                        JOptionPane.showMessageDialog(LicenceManagerDialog.getInstance(), message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                    }
                                }
                            });
                        }
                    };
                    content.add(buttonGenerate);

                    // skip the line
                    content.add(Box.createRigidArea(spacerSize));
                    // add activate panel and button
                    content.add(new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
                        {
                            add(new JLabel("Activate using offline activation code file"));
                            add(Box.createRigidArea(new Dimension(5, 5)));
                            add(new JLabel() {
                                {
                                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                                    setIcon(questionIcon);
                                    addMouseListener(new MouseAdapter() {
                                        @Override
                                        public void mouseClicked(MouseEvent e) {
                                            String message = "Once you have received your offline activation code file from support@vendor.example, you can activate your copy of ValsaFen by pressing 'Browse' and selecting this offline activation code file";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(LicenceManagerDialog.getInstance(), message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    });
                                }
                            });
                            setMaximumSize(getPreferredSize());
                        }
                    });
                    buttonBrowse = new JButton() {
                        {
                            setText("Browse");
                            addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // Activates from a code file the user chooses. The entered key
                                    // is set on ProductInstance first so it is matched against
                                    // that file.
                                    String key = boxKey.getText().trim();
                                    boxKey.setText(key);
                                    // open the file open dialog
                                    MinervaFileFilter filter = new MinervaFileFilter(FileHandler.getOfflineActivationExtensions(),
                                            "Offline Activation",
                                            MinervaProperties.getProperty("uk.co.weltevik.miverva.offlineLicenceDir"));
                                    // Uses the open dialog instead of the save dialog, so no
                                    // extension is appended and no name check is done. Cancelling
                                    // leaves everything unchanged.
                                    String file2open = filter.getFileToOpen(MinervaMainFrame.getInstance());
                                    if (file2open == null || file2open.isEmpty()) {
                                        return;
                                    }

                                    // saved the preferred directory
                                    MinervaProperties.setProperty("uk.co.weltevik.miverva.offlineLicenceDir", new File(file2open).getParentFile().getPath());
                                    // clear any previous messages
                                    pi.getMessages().clear();
                                    // store the entered key before activating
                                    pi.setInfoLicenceKey(key);
                                    // activate
                                    if (pi.offlineActivate(file2open)) {
                                        // update free trial panel depending on whether the key is loaded or not
                                        MinervaMainFrame.getInstance().limitFreeTrial(true);
                                        // save as valid offline activation key
                                        MinervaProperties.setProperty("uk.co.weltevik.minerva.LicenseKey", key);
                                        // The key was saved to the LicenseKey property just before
                                        // this point, but storeProperties is not called in this
                                        // handler.
                                        JOptionPane.showMessageDialog(instance, "License successfully activated!", currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                    } else {
                                        // update free trial panel depending on whether the key is loaded or not
                                        MinervaMainFrame.getInstance().limitFreeTrial(true);
                                        // The trial-limit refresh runs on both branches, so the
                                        // main frame reflects the result either way.
                                        String message = "License could not be activated:";
                                        message += "\n";
                                        message += pi.getMessages().stream().collect(Collectors.joining("\n"));
                                        message += "\n";
                                        message += "Please contact support@vendor.example";
                                        message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                        JOptionPane.showMessageDialog(LicenceManagerDialog.getInstance(), message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                    }
                                    // disable textbox and buttons if key activation is set
                                    boxKey.setEnabled(!pi.isKeyActivation());
                                    // Unlike the document listener, these states ignore whether
                                    // the text box is empty; after a failed activation the entered
                                    // key is still there.
                                    buttonGenerate.setEnabled(!pi.isKeyActivation());
                                    buttonBrowse.setEnabled(!pi.isKeyActivation());
                                    buttonRelease.setEnabled(pi.isKeyActivation());
                                }
                            });
                        }
                    };
                    content.add(buttonBrowse);
                    // skip the line
                    content.add(Box.createRigidArea(spacerSize));
                    // add release panel and button
                    content.add(new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
                        {
                            add(new JLabel("Release license and save deactivation confirmation signature"));
                            add(Box.createRigidArea(new Dimension(5, 5)));
                            add(new JLabel() {
                                {
                                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                                    setIcon(questionIcon);
                                    addMouseListener(new MouseAdapter() {
                                        @Override
                                        public void mouseClicked(MouseEvent e) {
                                            String message = "In order to move your ValsaFen copy with your current License Key to another machine, you need to:";
                                            message += "\n";
                                            message += "1) Click 'Release' to save the deactivation confirmation file";
                                            message += "\n";
                                            message += "2) Send this file to support@vendor.example";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(LicenceManagerDialog.getInstance(), message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    });
                                }
                            });
                            setMaximumSize(getPreferredSize());
                        }
                    });
                    buttonRelease = new JButton() {
                        {
                            setText("Release");
                            addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // Release writes a deactivation file through the same save,
                                    // extension and name-check steps as Generate.
                                    String key = boxKey.getText().trim();
                                    boxKey.setText(key);
                                    // open the file save dialog
                                    MinervaFileFilter filter = new MinervaFileFilter(FileHandler.getOfflineActivationExtensions(),
                                            "Offline Activation",
                                            MinervaProperties.getProperty("uk.co.weltevik.miverva.offlineLicenceDir"));
                                    // Cancelling the dialog returns before ProductInstance is
                                    // touched, so the licence stays active.
                                    String file2save = filter.getFileToSave(MinervaMainFrame.getInstance());
                                    if (file2save == null || file2save.isEmpty()) {
                                        return;
                                    }
                                    // append the extension type if none
                                    file2save = FileHandler.appendFileExtension(file2save, "oar");
                                    // verify the filename
                                    try {
                                        // An unresolvable path is reported with the offline
                                        // request heading and stops the release.
                                        new File(file2save).getCanonicalFile();
                                    } catch (IOException ex) {
                                        String message = "Failed to generate offline request file:";
                                        message += "\n";
                                        message += "Invalid file name";
                                        message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                        JOptionPane.showMessageDialog(LicenceManagerDialog.getInstance(), message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                        return;
                                    }
                                    // saved the preferred directory
                                    MinervaProperties.setProperty("uk.co.weltevik.miverva.offlineLicenceDir", new File(file2save).getParentFile().getPath());
                                    // clear any previous messages
                                    pi.getMessages().clear();
                                    // store the entered key before releasing
                                    pi.setInfoLicenceKey(key);
                                    // release
                                    if (pi.offlineRelease(file2save)) {
                                        // clear stroed licence key
                                        MinervaProperties.setProperty("uk.co.weltevik.minerva.LicenseKey", "");
                                        // update free trial panel depending on whether the key is loaded or not
                                        MinervaMainFrame.getInstance().limitFreeTrial(true);
                                        // clear key value from the field
                                        boxKey.setText("");
                                        // The ProductInstance key is cleared too, so it agrees
                                        // with the emptied text box and the cleared property.
                                        pi.setInfoLicenceKey("");
                                        // The deactivation file must still be sent on for the
                                        // release to be confirmed, so the user is told to send it.
                                        String message = "Offline request file generated!";
                                        message += "\n";
                                        message += "Please send it to support@vendor.example to confirm deactivation.";
                                        message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                        JOptionPane.showMessageDialog(LicenceManagerDialog.getInstance(), message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                    } else {
                                        // On failure the key and text box are kept, so the release
                                        // can be retried.
                                        String message = "Failed to generate offline request file:";
                                        message += "\n";
                                        message += pi.getMessages().stream().collect(Collectors.joining("\n"));
                                        message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                        JOptionPane.showMessageDialog(LicenceManagerDialog.getInstance(), message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                    }
                                    // update textbox and buttons to the key activation state
                                    boxKey.setEnabled(!pi.isKeyActivation());
                                    // After a successful release the box is empty, so Generate and
                                    // Browse stay disabled until a new key is typed.
                                    buttonGenerate.setEnabled(!pi.isKeyActivation() && !boxKey.getText().trim().isEmpty());
                                    buttonBrowse.setEnabled(!pi.isKeyActivation() && !boxKey.getText().trim().isEmpty());
                                    buttonRelease.setEnabled(pi.isKeyActivation());
                                }
                            });
                        }
                    };
                    content.add(buttonRelease);
                    // Sets the starting enabled states once all four controls exist. The document
                    // listener only runs on later edits, so without these lines the buttons would
                    // keep their default enabled state.
                    boxKey.setEnabled(!pi.isKeyActivation());
                    buttonGenerate.setEnabled(!pi.isKeyActivation() && !boxKey.getText().trim().isEmpty());
                    buttonBrowse.setEnabled(!pi.isKeyActivation() && !boxKey.getText().trim().isEmpty());
                    buttonRelease.setEnabled(pi.isKeyActivation());
                    // aligh all text/components to the left
                    for (Component comp : content.getComponents()) {
                        if (comp instanceof JComponent) {
                            ((JComponent) comp).setAlignmentX(JComponent.LEFT_ALIGNMENT);
                        }
                    }
                    // calculate button sizes and set them to maximum width
                    int maxButtonWidth = 0;
                    // Gives the three buttons the largest preferred width and height among them.
                    // For example, widths of 90, 80 and 85 make all three 90 wide, so they line up
                    // as one column.
                    int maxButtonHeight = 0;
                    JButton[] buttons = new JButton[]{buttonGenerate, buttonBrowse, buttonRelease};
                    for (JButton button : buttons) {
                        int width = button.getPreferredSize().width;
                        if (width > maxButtonWidth) {
                            maxButtonWidth = width;
                        }
                        int height = button.getPreferredSize().height;
                        if (height > maxButtonHeight) {
                            maxButtonHeight = height;
                        }
                    }
                    // Setting the minimum, maximum and preferred sizes to the same value stops
                    // BoxLayout from resizing any button on its own.
                    Dimension size = new Dimension(maxButtonWidth, maxButtonHeight);
                    for (JButton button : buttons) {
                        button.setPreferredSize(size);
                        button.setMaximumSize(size);
                        button.setMinimumSize(size);
                    }
                }
            });
        }
        if (null == singleCard || Card.FloatingLicence.equals(singleCard)) {
            cardsToPanels.put(Card.FloatingLicence, new JPanel() {

                {
                    // Collects the floating-licence server address and port, and keeps the shared
                    // Try Lease button enabled only while both values are valid.
                    setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
                    JPanel content = new JPanel();
                    add(content);
                    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
                    // header
                    content.add(new JLabel() {
                        {
                            setText("Floating License");
                            setFont(new Font("Tahoma", Font.BOLD, 16));
                        }
                    });
                    // skip the line
                    content.add(Box.createRigidArea(spacerSize));
                    // add server ip address text box
                    content.add(new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
                        {
                            // A label row with a help icon; clicking the icon explains that an
                            // administrator supplies these values.
                            add(new JLabel("Enter server address"));
                            add(Box.createRigidArea(new Dimension(5, 5)));
                            add(new JLabel() {
                                {
                                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                                    setIcon(questionIcon);
                                    addMouseListener(new MouseAdapter() {
                                        @Override
                                        public void mouseClicked(MouseEvent e) {
                                            String message = "Your organisation's ValsaFen Float License server's address and port must be provided by your network administrator";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(LicenceManagerDialog.getInstance(), message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    });
                                }
                            });
                            setMaximumSize(getPreferredSize());
                        }
                    });
                    // One listener is shared by both boxes, so editing either one re-evaluates Try
                    // Lease against both values.
                    DocumentListener floatLicenceBoxListener = new DocumentListener() {
                        @Override
                        public void insertUpdate(DocumentEvent e) {
                            changedUpdate(e);
                        }

                        @Override
                        public void removeUpdate(DocumentEvent e) {
                            changedUpdate(e);
                        }

                        @Override
                        public void changedUpdate(DocumentEvent e) {
                            // Reads both boxes, so it must not run before boxPort exists. The text
                            // is set before the listener is attached for that reason.
                            buttonTryServer.setEnabled(validateFloatLicenceSettings());
                        }
                    };
                    InputVerifier floatLicenceBoxVerifier = new InputVerifier() {
                        @Override
                        public boolean verify(JComponent input) {
                            if (validateFloatLicenceSettings()) {
                                return true;
                            }
                            // trim the value; focus is never blocked
                            JTextField inputC = ((JTextField) input);
                            // Trimming fires the document listener, which re-runs validation with
                            // the trimmed value.
                            inputC.setText(inputC.getText().trim());
                            return true;
                        }

                        @Override
                        public boolean shouldYieldFocus(JComponent input) {
                            // Runs verify for its trimming, then re-evaluates Try Lease. It always
                            // lets focus move.
                            verify(input);
                            buttonTryServer.setEnabled(validateFloatLicenceSettings());
                            return true;
                        }
                    };
                    // Pre-filled from ProductInstance before the listener and verifier are
                    // attached, so no validation runs while boxPort is still null.
                    boxAddress = new JTextField() {
                        {
                            setText(pi.getInfoFloatServerAddress());
                            getDocument().addDocumentListener(floatLicenceBoxListener);
                            setInputVerifier(floatLicenceBoxVerifier);
                        }
                    };
                    // The same 344-pixel fixed width as the other cards' text boxes, shared here
                    // by the address and port boxes.
                    Dimension textBoxSize = new Dimension((int) defaultSize.getWidth() - 6, boxAddress.getPreferredSize().height);
                    content.add(boxAddress);
                    boxAddress.setMaximumSize(textBoxSize);
                    boxAddress.setMinimumSize(textBoxSize);
                    boxAddress.setPreferredSize(textBoxSize);
                    // skip the line
                    content.add(Box.createRigidArea(spacerSize));
                    // skip the line
                    content.add(Box.createRigidArea(spacerSize));
                    // add server ip port text box
                    content.add(new JLabel("Enter server port:"));
                    boxPort = new JTextField() {
                        {
                            // Pre-filled from the ProductInstance port before its listener is
                            // attached.
                            setText(pi.getInfoFloatServerPort());
                            getDocument().addDocumentListener(floatLicenceBoxListener);
                            setInputVerifier(floatLicenceBoxVerifier);
                        }
                    };
                    content.add(boxPort);
                    boxPort.setMaximumSize(textBoxSize);
                    boxPort.setMinimumSize(textBoxSize);
                    boxPort.setPreferredSize(textBoxSize);
                    // Sets Try Lease's starting state once both boxes exist, because setting their
                    // text did not trigger the listener. On the first build this runs while the
                    // key card is still the one shown.
                    buttonTryServer.setEnabled(validateFloatLicenceSettings());
                    // aligh all text/components to the left
                    for (Component comp : content.getComponents()) {
                        if (comp instanceof JComponent) {
                            ((JComponent) comp).setAlignmentX(JComponent.LEFT_ALIGNMENT);
                        }
                    }
                }

                /**
                 * Validates the input in the float licence settins.
                 *
                 * @return true if address and port are both non-empty and have no leading or trailing whitespace
                 */
                private boolean validateFloatLicenceSettings() {
                    // check for leading or trailing whitespace
                    boolean boxAddressNotTrimmed = boxAddress.getText().matches("^\\s.*") || boxAddress.getText().matches(".*\\s$");
                    // A value starting or ending with whitespace is flagged. A value made only of
                    // spaces also matches, so it counts as untrimmed rather than as empty.
                    boolean boxPortNotTrimmed = boxPort.getText().matches("^\\s.*") || boxPort.getText().matches(".*\\s$");
                    // Whitespace is checked first. After that, a product of zero lengths means at
                    // least one box is empty: an address of length 8 and an empty port give 8 × 0
                    // = 0, which is invalid.
                    if (boxAddressNotTrimmed || boxPortNotTrimmed) {
                        // values with surrounding whitespace are invalid
                        return false;
                    } else if (boxAddress.getText().length() * boxPort.getText().length() == 0) {
                        // empty server address or port
                        return false;
                    } else {
                        // all nice
                        return true;
                    }
                }

            });
        }
    }

}

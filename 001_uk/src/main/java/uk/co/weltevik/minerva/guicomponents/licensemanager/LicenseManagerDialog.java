/*
 * Runs a modal Swing dialog for managing the product license, with three card panels (key
 * activation, offline activation, floating license) shown one at a time in a centre holder, picked
 * through an "Advanced" menu, above a bottom row of Try Lease, Save and Close buttons. The dialog
 * is a lazy singleton: getInstance builds it, and dispose clears it so the next call rebuilds it
 * from the current license state. generateCardPanels builds each card as an anonymous JPanel whose
 * initializer reads the shared ProductInstance pi for its initial text and enabled states, and
 * whose listeners call pi, report through JOptionPane and refresh the main frame's trial limits.
 * The floating card assigns boxAddress and boxPort, which Try Lease and Save read, so the
 * constructor creates the buttons first and then generates every card.
 */
package uk.co.weltevik.minerva.guicomponents.licensemanager;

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
import java.util.TreeSet;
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
 * Final singleton dialog; the constructor is private, so the only way to get it is getInstance,
 * and every message box raised from it uses it as parent and the current card's text as title.
 */
public final class LicenseManagerDialog extends JDialog {

    /**
     * Holds the live dialog between getInstance and dispose; listeners also pass it as the parent
     * of their message boxes.
     */
    private static LicenseManagerDialog instance = null;

    /**
     * Returns the manual license activation dialog
     *
     * @return the dialog for spawning license request
     */
    public static LicenseManagerDialog getInstance() {
        // Builds the dialog only when none is held, so repeated calls share one window until
        // dispose resets this field to null.
        if (instance == null) {
            instance = new LicenseManagerDialog();
        }
        return instance;
    }

    /**
     * Question-mark image from the generic dialog set, scaled to 20x20 with area averaging; each
     * clickable help label beside a section heading uses it.
     */
    private final static ImageIcon questionIcon
            = new ImageIcon(
                    GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(
                            20, 20, Image.SCALE_AREA_AVERAGING
                    )
            );

    /**
     * Gap of 5x5 pixels used by rigid areas between rows inside each card.
     */
    private final static Dimension spacerSize = new Dimension(5, 5);
    /**
     * Only the width (350) is read here: text fields are sized to 350 - 6 = 344 pixels wide, and a
     * repack fixes the card holder to 350 wide.
     */
    private final static Dimension defaultSize = new Dimension(350, 250);

    /**
     * The single license object that every card, button and listener below reads and changes.
     */
    private final ProductInstance pi = Environment.getProductInstance();

    /**
     * Filled by generateCardPanels; an entry is replaced whenever its card is rebuilt, so it
     * always holds the newest panel for each card.
     */
    private final HashMap<Card, JPanel> cardsToPanels = new HashMap<>();
    /**
     * Built once in the constructor, one item per card; updateMenu decides which of them appear in
     * the menu.
     */
    private final HashMap<Card, AdvancedMenuItem> cardsToMenuItems = new HashMap<>();

    /**
     * Menu whose items switch the dialog to the other cards; it never lists the card currently
     * shown.
     */
    private class AdvancedMenu extends JMenu {

        public AdvancedMenu() {
            super("Advanced");
        }

        /**
         * Switches without repacking; the constructor uses this form because it calls pack itself
         * right afterwards.
         */
        public final void updateMenu(Card card) {
            updateMenu(card, false);
        }

        /**
         * Rebuilds only the chosen card, so its fields and enabled states match the license state
         * at the moment of switching, then rebuilds the menu and swaps the holder's content. For
         * example, choosing Offline Activation leaves the menu with Key Activation and Floating
         * License.
         */
        public final void updateMenu(Card card, boolean repack) {
            // 0) generate card panels
            generateCardPanels(card);
            // 1) init menu
            removeAll();
            // 2) add menu items
            for (Card c : Card.values()) {
                // Skips the card being shown, so the menu always holds the two other cards.
                if (!Objects.equals(c, card)) {
                    // Items are reused from the map rather than created, so each keeps the single
                    // listener added in its constructor.
                    add(cardsToMenuItems.get(c));
                }
            }
            // 3) update display panel
            panelCardsHolder.removeAll();
            // The holder is emptied first, so its CardLayout has a single child and that child is
            // the one displayed.
            panelCardsHolder.add(cardsToPanels.get(card));
            // Repaints the new panel at once instead of waiting for a queued repaint.
            panelCardsHolder.paintAll(panelCardsHolder.getGraphics());
            // 4) update current card
            currentCard = card;
            // 5) buttons
            buttonSave.setVisible(currentCard.equals(Card.FloatingLicense));
            buttonTryServer.setVisible(currentCard.equals(Card.FloatingLicense));
            // 6) repack?
            if (repack) {
                // Clearing the preferred size lets the holder report its natural height for the
                // new card.
                panelCardsHolder.setPreferredSize(null);
                // Keeps the natural height but pins the width to 350, so the dialog width stays
                // the same across cards.
                panelCardsHolder.setPreferredSize(
                        new Dimension(defaultSize.width, panelCardsHolder.getPreferredSize().height)
                );
                // Goes through getInstance, which returns this dialog while it is open, and
                // resizes the window to the new layout.
                LicenseManagerDialog.getInstance().pack();
            }
        }

    }

    /**
     * Menu entry for one card; clicking it switches to that card and repacks.
     */
    private class AdvancedMenuItem extends JMenuItem {

        public AdvancedMenuItem(Card card) {
            // The card's display text is the item label.
            super(card.getText());
            // Switches through the shared advancedMenu, which must already exist when items are
            // clicked; the menu field is set before the constructor body runs.
            addActionListener(e -> advancedMenu.updateMenu(card, true));
        }

    }

    /**
     * The three panels the dialog can show; each constant's text is used both as menu label and as
     * message box title.
     */
    private enum Card {

        KeyActivation("Key Activation"),
        OfflineActivation("Offline Activation"),
        FloatingLicense("Floating License");

        private final String text;

        private Card(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

    }

    /**
     * Single menu instance reused for the dialog's whole life; only its items change.
     */
    private AdvancedMenu advancedMenu = new AdvancedMenu();
    /**
     * The menu bar adds the menu in its initializer; it is installed only for non-BK products.
     */
    private final JMenuBar menuBar = new JMenuBar() {
        {
            add(advancedMenu);
        }
    };

    /**
     * Null until the constructor's first updateMenu call; listeners read it for titles.
     */
    private Card currentCard;

    /**
     * Centre area using a CardLayout, but updateMenu keeps exactly one card panel in it at a time.
     */
    private final JPanel panelCardsHolder;
    /**
     * Created in the constructor before any card, because the floating card's initializer sets its
     * enabled state.
     */
    private final JButton buttonTryServer;
    private final JButton buttonSave;
    private final JButton buttonClose;

    /**
     * Assigned each time the floating card is built, so they always point to the newest floating
     * panel's fields; Try Lease and Save read them.
     */
    private JTextField boxAddress;
    private JTextField boxPort;

    /**
     * The order is required: the buttons must exist before generateCardPanels(null), since the
     * floating card enables Try Lease, and the menu items must exist before updateMenu adds them.
     */
    private LicenseManagerDialog() {
        // Owned by the main frame; BK products get a different title; modal, so the caller's
        // setVisible(true) blocks until the dialog closes.
        super(MinervaMainFrame.getInstance(),
                Environment.getProductInstance().isBK() ? "Activate All Features" : "Register License",
                true); // always modal!
        setLayout(new BorderLayout());

        // cards
        panelCardsHolder = new JPanel(new CardLayout());
        // Cards fill the centre; the button row goes to the south edge further down.
        add(panelCardsHolder, BorderLayout.CENTER);

        // buttons
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BorderLayout());
        //
        JPanel wrapperTryServer = new JPanel();
        // Try Lease: asks for confirmation if needed, drops any current lease, applies the server
        // fields to pi, tries to lease, reports, and on success saves the server settings.
        buttonTryServer = new JButton("Try Lease") {
            {
                addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // ask for confirmation if a valid non-floating license is already active
                        if (pi.isLicenseValid() && !pi.isFloating()) {
                            String message = "You currently have a valid license already.";
                            message += "\n";
                            message += "Are you sure you want to switch to a floating license?";
                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                            // Wrapped to 300 pixels of HTML width before display.
                            int answer = JOptionPane.showConfirmDialog(instance, message,
                                    currentCard.getText(), JOptionPane.YES_NO_OPTION);
                            // Only an explicit No stops here. Closing the question window returns
                            // CLOSED_OPTION, which is not NO_OPTION, so the lease attempt goes on.
                            if (answer == JOptionPane.NO_OPTION) {
                                return; // the user does not want to override license
                            }
                        }
                        // drop current floating license (if any!)
                        if (pi.isFloating()) {
                            pi.dropFloatingLicense();
                        }
                        // update server address
                        pi.setInfoFloatServerAddress(boxAddress.getText());
                        pi.setInfoFloatServerPort(boxPort.getText());
                        // Cleared so a failure report lists only messages from this attempt.
                        pi.getMessages().clear();
                        // try to lease a floating license
                        try {
                            pi.validateFloatingLicense();
                        } catch (MinervaInitializationException ex) {
                            if (ex.getCode().equals(MinervaInitializationException.CODE.PRODUCT_INVALID)) {
                                // failed to retrieve license, fall through
                            }
                        }
                        // success?
                        if (pi.isLicenseValid()) {
                            String message = "License successfully leased!";
                            boolean saved = true;
                            try {
                                MinervaProperties.setProperty("uk.co.weltevik.minerva.floatIP", boxAddress.getText());
                                MinervaProperties.setProperty("uk.co.weltevik.minerva.floatPort", boxPort.getText());
                                MinervaProperties.storeProperties();
                            } catch (IOException ex) {
                                // A storage failure is printed only in debug mode; the user still
                                // sees the success message, only without the saved note.
                                if (Environment.DEBUG) {
                                    ex.printStackTrace(Environment.err());
                                }
                                saved = false;
                            }
                            // Appends the "Settings saved." line only when storeProperties did not
                            // throw.
                            if (saved) {
                                message += "\n";
                                message += "Settings saved."; // notify settings saved
                            }
                            message = JOptionMessageHandler.wrapHTMLMessage(message, 150);
                            JOptionPane.showMessageDialog(instance, message,
                                    currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            String message = "Failed to lease a license:";
                            message += "\n";
                            // Every message pi gathered during the attempt, one per line.
                            message += pi.getMessages().stream().collect(Collectors.joining("\n"));
                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                            JOptionPane.showMessageDialog(instance, message,
                                    currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                        }
                        // Runs after both success and failure, but not when the user declined
                        // above, so the main frame reflects whatever license state results.
                        MinervaMainFrame.getInstance().limitFreeTrial(true);
                    }
                });
            }
        };
        wrapperTryServer.add(buttonTryServer);
        buttonsPanel.add(wrapperTryServer, BorderLayout.WEST);
        //
        JPanel wrapperSaveClose = new JPanel();
        // Save copies both fields into the property keys that Try Lease also writes, then tells
        // the user to test them with Try Lease.
        buttonSave = new JButton("Save") {
            {
                addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        MinervaProperties.setProperty("uk.co.weltevik.minerva.floatIP", boxAddress.getText());
                        // Both values are taken as typed; no trimming or validation happens in
                        // this listener.
                        MinervaProperties.setProperty("uk.co.weltevik.minerva.floatPort", boxPort.getText());
                        // now it is time to tell the user they can test the server address
                        String message = "Settings saved!";
                        message += "\n";
                        message += "Click 'Try Lease' to test these settings";
                        message = JOptionMessageHandler.wrapHTMLMessage(message, 150);
                        JOptionPane.showMessageDialog(instance, message,
                                currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                    }
                });
            }
        };
        wrapperSaveClose.add(buttonSave);
        //
        buttonClose = new JButton("Close") {
            {
                addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dispose();
                    }
                });
            }
        };
        // Save and Close share one wrapper on the east side; Try Lease sits alone on the west.
        wrapperSaveClose.add(buttonClose);
        //
        buttonsPanel.add(wrapperSaveClose, BorderLayout.EAST);
        add(buttonsPanel, BorderLayout.SOUTH);

        // finalize the dialog setup!
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Builds all three cards now so boxAddress and boxPort exist even if the floating card is
        // never chosen.
        generateCardPanels(null);
        // BK products get no menu, so only the key activation card can be reached there.
        if (!pi.isBK()) {
            setJMenuBar(menuBar);
        }
        setResizable(false);
        // One item per card; which items are shown is decided in updateMenu.
        for (Card card : Card.values()) {
            cardsToMenuItems.put(card, new AdvancedMenuItem(card));
        }
        // Starts on key activation; this rebuilds that card again and places it in the holder.
        advancedMenu.updateMenu(Card.KeyActivation);
        // Sizes the dialog to the key card and the button row, then centres it over the main
        // frame.
        pack();
        setLocationRelativeTo(MinervaMainFrame.getInstance());
    }

    /**
     * Hides, releases native resources, then forgets the singleton so the next getInstance builds
     * a fresh dialog with current license state.
     */
    @Override
    public void dispose() {
        setVisible(false);
        super.dispose();
        instance = null; // so that we do not use this dialog again
    }

    /**
     * Ensure that the card panels are created and configured
     */
    public void generateCardPanels(Card singleCard) {
        // 1) KeyActivation
        if (null == singleCard || Card.KeyActivation.equals(singleCard)) {
            // Key activation card. Its content is a vertical BoxLayout inside a left-aligned
            // FlowLayout, so the content keeps its preferred size instead of stretching across the
            // holder. Its fields are private to this anonymous panel, so each rebuild gets new
            // ones.
            cardsToPanels.put(Card.KeyActivation, new JPanel() {
                private JTextField boxKey;
                private JButton buttonActivate;
                private JButton buttonRelease;
                private JButton buttonRecover;

                {
                    // Left flow with a 3-pixel horizontal gap and no vertical gap.
                    setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
                    JPanel content = new JPanel();
                    add(content);
                    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
                    {
                        //  A
                        //  ==============
                        content.add(new JLabel() {
                            {
                                String title = "Key Activation";
                                // BK products see the same heading text as the dialog title.
                                if (pi.isBK()) {
                                    title = "Activate All Features";
                                }
                                setText(title);
                                setFont(new Font("Tahoma", Font.BOLD, 16));
                            }
                        });
                        content.add(Box.createRigidArea(spacerSize));
                    }
                    {
                        // B Enter key:
                        // [KEY             (1)]
                        content.add(new JLabel("Enter key:"));
                        // Key field: text from the license if a key can be recovered from it,
                        // otherwise the stored key, trimmed.
                        boxKey = new JTextField() {
                            {
                                // A null result means no key could be recovered from the license,
                                // which triggers the fallback to the stored key.
                                String key = pi.recoverKeyFromLicense(false);
                                if (key == null) {
                                    key = pi.getInfoLicenseKey().trim();
                                }
                                setText(key);
                                // update state
                                boolean enableBK
                                        = pi.isBK() && pi.isFreeTrial();
                                boolean enableNonBK
                                        = !pi.isBK() && (pi.isFreeTrial() || pi.isTimedTrial());
                                setEnabled(enableBK || enableNonBK);
                            }
                        };
                        // Width 344 and the field's own preferred height; setting maximum, minimum
                        // and preferred sizes stops the BoxLayout from stretching the field.
                        Dimension textBoxSize = new Dimension(
                                (int) defaultSize.getWidth() - 6, boxKey.getPreferredSize().height);
                        content.add(boxKey);
                        boxKey.setMaximumSize(textBoxSize);
                        boxKey.setMinimumSize(textBoxSize);
                        boxKey.setPreferredSize(textBoxSize);
                        // [Activate]         (2)
                        buttonActivate = new JButton() {
                            {
                                setText("Activate");
                                // && binds tighter than ||, so this reads (BK and free trial) or
                                // (non-BK and not key-activated).
                                setEnabled(pi.isBK() && pi.isFreeTrial() || !pi.isBK() && !pi.isKeyActivation());
                                addActionListener(new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        // The trimmed key is written back to the field so the user
                                        // sees exactly the key that was sent.
                                        String key = boxKey.getText().trim();
                                        boxKey.setText(key);
                                        // Cleared so any failure report lists only messages from
                                        // this activation.
                                        pi.getMessages().clear();
                                        if (pi.isBK()) // if we activate a Build Kit license
                                        {
                                            // For BK the key extends the product; on success the
                                            // field and button are disabled so the same key is not
                                            // sent again.
                                            if (pi.extendBK(key)) {
                                                JOptionPane.showMessageDialog(instance, "All features activated!",
                                                        currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                                boxKey.setEnabled(false);
                                                buttonActivate.setEnabled(false);
                                            } else {
                                                // Joined and trimmed so the comparisons below see
                                                // the whole message text.
                                                String piMessages = pi.getMessages().stream().collect(Collectors.joining("\n"));
                                                piMessages = piMessages.trim();
                                                // A lone "Unknown error!" message, in any letter
                                                // case, is replaced by a hint about running inside a
                                                // virtual machine.
                                                if (piMessages != null && piMessages.toLowerCase().equalsIgnoreCase("Unknown error!")) {
                                                    piMessages = "Please make sure you are not running ValsaFen in a virtual machine.";
                                                }
                                                String message = "Activation failed.";
                                                message += "\n";
                                                message += piMessages;
                                                message += "\n";
                                                // If the messages equal the library's text for error
                                                // code 5, a network hint is added; any other text
                                                // gets the support contact line.
                                                if (piMessages != null && piMessages.toLowerCase().equalsIgnoreCase(LexActivatorException.getErrorMessage(5))) {
                                                    message += "Check your network cable, hardware and settings or contact your network administrator.";
                                                } else {
                                                    message += "Please contact support@licensing.example";
                                                }
                                                // Wrapped at 200 pixels, narrower than the 300 used
                                                // for most messages.
                                                message = JOptionMessageHandler.wrapHTMLMessage(message, 200);
                                                JOptionPane.showMessageDialog(getInstance(), message,
                                                        currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                            }
                                        } else // we are validating a "standard" ValsaFen license
                                        {
                                            // set the key
                                            pi.setInfoLicenseKey(key);
                                            // release the current key
                                            pi.releaseKeyLicenseOnline(true);
                                            pi.releaseKeyLicenseOnline(false);
                                            // activate key
                                            pi.getMessages().clear();
                                            // The key is set again right before activating, so the
                                            // activation always uses the field's trimmed text.
                                            pi.setInfoLicenseKey(key);
                                            pi.activateKeyLicenseOnline();
                                            // success?
                                            if (pi.isLicenseValid() && pi.isKeyActivation()) {
                                                // The main frame's trial limits are refreshed on
                                                // both outcomes.
                                                MinervaMainFrame.getInstance().limitFreeTrial(true);
                                                try {
                                                    // Stores the properties; a failure is printed only
                                                    // in debug mode and the success message still
                                                    // follows.
                                                    MinervaProperties.storeProperties();
                                                } catch (IOException ex) {
                                                    if (Environment.DEBUG) {
                                                        ex.printStackTrace(Environment.err());
                                                    }
                                                }
                                                JOptionPane.showMessageDialog(instance, "License successfully activated!",
                                                        currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                            } else {
                                                MinervaMainFrame.getInstance().limitFreeTrial(true);
                                                // The key is shown in backticks so blank or odd keys
                                                // are visible in the report.
                                                String message = "License could not be activated with key `" + pi.getInfoLicenseKey() + "`:";
                                                message += "\n";
                                                message += pi.getMessages().stream().collect(Collectors.joining("\n"));
                                                message += "\n";
                                                message += "Please contact support@licensing.example";
                                                message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                                JOptionPane.showMessageDialog(getInstance(), message,
                                                        currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                            }
                                            // update status of components
                                            enableDisableControls();
                                        }
                                    }
                                });
                            }
                        };
                        content.add(buttonActivate);
                        // Release license to enable activation on another machine:
                        // [Release]           (3)
                        if (!pi.isBK()) {
                            content.add(Box.createRigidArea(spacerSize));
                            content.add(new JLabel("Release license to enable activation on another machine:"));
                            buttonRelease = new JButton() {
                                {
                                    setText("Release");
                                    addActionListener(new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent e) {
                                            // release the current key
                                            pi.getMessages().clear();
                                            pi.releaseKeyLicenseOnline(true);
                                            pi.releaseKeyLicenseOnline(false);
                                            // success?
                                            if (!pi.isLicenseValid()) {
                                                MinervaMainFrame.getInstance().limitFreeTrial(true);
                                                boxKey.setText("");
                                                pi.setInfoLicenseKey("");
                                                JOptionPane.showMessageDialog(instance, "License successfully released!",
                                                        currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                            } else {
                                                String message = "License release failed.";
                                                message += "\n";
                                                message += "This may happen if license is not active at the moment; was activated by another user on this machine; or was activated with significantly different hardware configuration";
                                                message += "\n";
                                                message += "Please restart ValsaFen and try again.";
                                                // The fixed explanation is kept when pi has no
                                                // messages or one of them is "(1) Unknown error!";
                                                // otherwise it is replaced by pi's messages alone.
                                                if (!pi.getMessages().isEmpty()
                                                        && !pi.getMessages().contains("(1) Unknown error!")) {
                                                    // A TreeSet sorts and deduplicates, so messages "b",
                                                    // "a", "b" become "a" and "b" on two lines.
                                                    message = new TreeSet<>(pi.getMessages()).stream().collect(Collectors.joining("\n"));
                                                }
                                                // Wrapped at 350 pixels, the widest here, to fit the
                                                // long explanation.
                                                message = JOptionMessageHandler.wrapHTMLMessage(message, 350);
                                                JOptionPane.showMessageDialog(instance, message,
                                                        currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                            }
                                            // update status of components
                                            enableDisableControls();
                                        }
                                    });
                                }
                            };
                            content.add(buttonRelease);
                            // Perform manual license recovery:
                            // [Recover license]   (5)
                            content.add(Box.createRigidArea(spacerSize));
                            content.add(new JLabel("Perform manual license recovery:"));
                            buttonRecover = new JButton() {
                                {
                                    setText("Recover License");
                                    addActionListener(new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent e) {
                                            // recover the current key
                                            pi.forceLicenseRecovery();
                                            // success?
                                            if (pi.isLicenseValid() && !pi.isTimedTrial()) {
                                                MinervaMainFrame.getInstance().limitFreeTrial(true);
                                                JOptionPane.showMessageDialog(instance, "License successfully recovered!",
                                                        currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                            } else {
                                                JOptionPane.showMessageDialog(instance, "License recovery had no effect.",
                                                        currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                            }
                                            // update controls
                                            boxKey.setText(pi.getInfoLicenseKey());
                                            enableDisableControls();
                                        }
                                    });
                                }
                            };
                            content.add(buttonRecover);
                        }
                    }

                    // ensure they are aligned to the left
                    for (Component comp : content.getComponents()) {
                        if (comp instanceof JComponent) {
                            ((JComponent) comp).setAlignmentX(Component.LEFT_ALIGNMENT);
                        }
                    }

                    // set the components to their initial state
                    enableDisableControls();
                }

                // Once a key is activated, the key field, Activate and Recover are disabled while
                // Release stays enabled; before activation all of them are enabled.
                private void enableDisableControls() {
                    boxKey.setEnabled(!pi.isKeyActivation());
                    buttonActivate.setEnabled(!pi.isKeyActivation());
                    // release and recovery buttons only exist for non-BK products
                    if (buttonRelease != null) {
                        buttonRelease.setEnabled(true);
                    }
                    if (buttonRecover != null) {
                        buttonRecover.setEnabled(!pi.isKeyActivation());
                    }
                }
            });
        }
        // 2) OfflineActivation
        if (null == singleCard || Card.OfflineActivation.equals(singleCard)) {
            // Offline activation card: a signature file is generated, a code file is read back to
            // activate, and a release file is saved. Its key field gates Generate and Browse, and
            // Release is enabled in exactly the opposite state.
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

                    // 1) A  Offline Activation
                    //    ==============
                    content.add(new JLabel() {
                        {
                            setText("Offline Activation");
                            setFont(new Font("Tahoma", Font.BOLD, 16));
                        }
                    });
                    content.add(Box.createRigidArea(spacerSize));

                    // 2) Enter key:
                    //    [<key> ]
                    content.add(new JLabel("Enter key:"));
                    boxKey = new JTextField() {
                        {
                            // Reversed order from the key card: the stored key comes first, and
                            // the key from the license is used only when the stored one is blank.
                            String key = pi.getInfoLicenseKey().trim();
                            if (key.isEmpty()) {
                                key = pi.recoverKeyFromLicense(false);
                            }
                            setText(key);
                            // Key-activated installs cannot edit the key here.
                            setEnabled(!pi.isKeyActivation());
                            // Added after setText, so the initial text does not reach the listener
                            // while buttonGenerate and buttonBrowse are still null.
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
                                    // Generate and Browse need a key that is not blank after
                                    // trimming and no active key activation; a key of only spaces
                                    // counts as empty.
                                    buttonGenerate.setEnabled(
                                            !pi.isKeyActivation() && !boxKey.getText().trim().isEmpty());
                                    buttonBrowse.setEnabled(
                                            !pi.isKeyActivation() && !boxKey.getText().trim().isEmpty());
                                }

                            });
                        }
                    };
                    // Same 344-pixel width as the key card, so the field does not stretch in the
                    // BoxLayout.
                    Dimension textBoxSize = new Dimension(
                            (int) defaultSize.getWidth() - 6, boxKey.getPreferredSize().height);
                    content.add(boxKey);
                    boxKey.setMaximumSize(textBoxSize);
                    boxKey.setMinimumSize(textBoxSize);
                    boxKey.setPreferredSize(textBoxSize);
                    content.add(Box.createRigidArea(spacerSize));
                    // Heading row with a help icon; its maximum size is its preferred size so the
                    // BoxLayout does not widen it.
                    content.add(new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
                        {
                            add(new JLabel("Generate offline activation signature"));
                            add(Box.createRigidArea(new Dimension(5, 5)));
                            add(new JLabel() {
                                {
                                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                                    setIcon(questionIcon);
                                    // Clicking the icon shows the three offline steps as an
                                    // information message.
                                    addMouseListener(new MouseAdapter() {
                                        @Override
                                        public void mouseClicked(MouseEvent e) {
                                            String message = "In order to activate ValsaFen offline, you need to:";
                                            message += "\n";
                                            message += "1) Enter your valid License Key into the text field above";
                                            message += "\n";
                                            message += "2) Press 'Generate' to save your computer's signature file";
                                            message += "\n";
                                            message += "3) Email this signature file to support@licensing.example";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(getInstance(), message,
                                                    currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    });
                                }
                            });
                            setMaximumSize(getPreferredSize());
                        }
                    });
                    // Generate: asks for a save location, checks the name, remembers the folder,
                    // then has pi write the signature request for the typed key.
                    buttonGenerate = new JButton() {
                        {
                            setText("Generate");
                            addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    String key = boxKey.getText().trim();
                                    boxKey.setText(key);
                                    // The chooser filters to the offline activation extensions and
                                    // opens in the last folder used for offline files.
                                    MinervaFileFilter filter = new MinervaFileFilter(
                                            FileHandler.getOfflineActivationExtensions(),
                                            "Offline Activation",
                                            MinervaProperties.getProperty("uk.co.weltevik.miverva.offlineLicenceDir")
                                    );
                                    String file2save = filter.getFileToSave(MinervaMainFrame.getInstance());
                                    // no file chosen
                                    if (file2save == null || file2save.isEmpty()) {
                                        return;
                                    }
                                    // we have to make sure file2save is valid!
                                    file2save = FileHandler.appendFileExtension(file2save, "oar");
                                    try {
                                        // Resolving the canonical path is used only as a validity
                                        // check; an IOException means the name cannot be used and
                                        // nothing is written.
                                        new File(file2save).getCanonicalFile();
                                    } catch (IOException ex) {
                                        String message = "Failed to generate offline request file:";
                                        message += "\n";
                                        message += "Invalid file name";
                                        message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                        JOptionPane.showMessageDialog(getInstance(), message,
                                                currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                        return;
                                    }
                                    // we have a file-to-save
                                    MinervaProperties.setProperty("uk.co.weltevik.miverva.offlineLicenceDir", new File(file2save).getParentFile().getPath());
                                    // set the key, generate the request file
                                    pi.getMessages().clear();
                                    // pi needs the key before offlineGenerate, which produces the
                                    // request file.
                                    pi.setInfoLicenseKey(key);
                                    if (pi.offlineGenerate(file2save)) {
                                        String message = "Offline request file generated!";
                                        message += "\n";
                                        message += "Please send it to support@licensing.example for activation.";
                                        message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                        JOptionPane.showMessageDialog(getInstance(), message,
                                                currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                    } else {
                                        String message = "Failed to generate offline request file:";
                                        message += "\n";
                                        message += pi.getMessages().stream().collect(Collectors.joining("\n"));
                                        message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                        JOptionPane.showMessageDialog(getInstance(), message,
                                                currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                    }
                                }
                            });
                        }
                    };
                    content.add(buttonGenerate);
                    // 6) [Browse    ]
                    content.add(Box.createRigidArea(spacerSize));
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
                                            String message = "Once you have received your offline activation code file from support@licensing.example, you can activate your copy of ValsaFen by pressing 'Browse' and selecting this offline activation code file";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(getInstance(), message,
                                                    currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    });
                                }
                            });
                            setMaximumSize(getPreferredSize());
                        }
                    });
                    // Browse: opens an activation code file chosen by the user and activates with
                    // the typed key; unlike Generate, the file name is not extended or checked
                    // here.
                    buttonBrowse = new JButton() {
                        {
                            setText("Browse");
                            addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    String key = boxKey.getText().trim();
                                    boxKey.setText(key);
                                    MinervaFileFilter filter = new MinervaFileFilter(
                                            FileHandler.getOfflineActivationExtensions(),
                                            "Offline Activation",
                                            MinervaProperties.getProperty("uk.co.weltevik.miverva.offlineLicenceDir")
                                    );
                                    String file2open = filter.getFileToOpen(MinervaMainFrame.getInstance());
                                    // no file chosen
                                    if (file2open == null || file2open.isEmpty()) {
                                        return;
                                    }
                                    // we have a file-to-open
                                    MinervaProperties.setProperty("uk.co.weltevik.miverva.offlineLicenceDir", new File(file2open).getParentFile().getPath());
                                    // set the key, activate offline
                                    pi.getMessages().clear();
                                    pi.setInfoLicenseKey(key);
                                    // Both outcomes refresh the main frame's trial limits; only
                                    // the message differs.
                                    if (pi.offlineActivate(file2open)) {
                                        MinervaMainFrame.getInstance().limitFreeTrial(true);
                                        JOptionPane.showMessageDialog(instance, "License successfully activated!",
                                                currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                    } else {
                                        MinervaMainFrame.getInstance().limitFreeTrial(true);
                                        String message = "License could not be activated with key `" + pi.getInfoLicenseKey() + "`:";
                                        message += "\n";
                                        message += pi.getMessages().stream().collect(Collectors.joining("\n"));
                                        message += "\n";
                                        message += "Please contact support@licensing.example";
                                        message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                        JOptionPane.showMessageDialog(getInstance(), message,
                                                currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                    }
                                    // update the controls
                                    boxKey.setEnabled(!pi.isKeyActivation());
                                    buttonGenerate.setEnabled(!pi.isKeyActivation());
                                    buttonBrowse.setEnabled(!pi.isKeyActivation());
                                    buttonRelease.setEnabled(pi.isKeyActivation());
                                }
                            });
                        }
                    };
                    content.add(buttonBrowse);
                    // 8) C Release license and save deactivation confirmation signature
                    //    [Release   ]
                    content.add(Box.createRigidArea(spacerSize));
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
                                            message += "2) Send this file to support@licensing.example";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(getInstance(), message,
                                                    currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    });
                                }
                            });
                            setMaximumSize(getPreferredSize());
                        }
                    });
                    // Release: saves a deactivation file through the same chooser, extension and
                    // name checks as Generate, then clears the key once pi confirms.
                    buttonRelease = new JButton() {
                        {
                            setText("Release");
                            addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    String key = boxKey.getText().trim();
                                    boxKey.setText(key);
                                    MinervaFileFilter filter = new MinervaFileFilter(
                                            FileHandler.getOfflineActivationExtensions(),
                                            "Offline Activation",
                                            MinervaProperties.getProperty("uk.co.weltevik.miverva.offlineLicenceDir")
                                    );
                                    String file2save = filter.getFileToSave(MinervaMainFrame.getInstance());
                                    // no file chosen
                                    if (file2save == null || file2save.isEmpty()) {
                                        return;
                                    }
                                    // we have to make sure file2save is valid!
                                    file2save = FileHandler.appendFileExtension(file2save, "oar");
                                    try {
                                        new File(file2save).getCanonicalFile();
                                    } catch (IOException ex) {
                                        String message = "Failed to generate offline request file:";
                                        message += "\n";
                                        message += "Invalid file name";
                                        message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                        JOptionPane.showMessageDialog(getInstance(), message,
                                                currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                        return;
                                    }
                                    // we have a file-to-save
                                    MinervaProperties.setProperty("uk.co.weltevik.miverva.offlineLicenceDir", new File(file2save).getParentFile().getPath());
                                    // set the key, release offline
                                    pi.getMessages().clear();
                                    pi.setInfoLicenseKey(key);
                                    // On success the key is cleared from both the field and pi, so
                                    // the released key is not reused by the other buttons.
                                    if (pi.offlineRelease(file2save)) {
                                        MinervaMainFrame.getInstance().limitFreeTrial(true);
                                        boxKey.setText("");
                                        pi.setInfoLicenseKey("");
                                        String message = "Offline request file generated!";
                                        message += "\n";
                                        message += "Please send it to support@licensing.example to confirm deactivation.";
                                        message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                        JOptionPane.showMessageDialog(getInstance(), message,
                                                currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                    } else {
                                        String message = "Failed to generate offline request file:";
                                        message += "\n";
                                        message += pi.getMessages().stream().collect(Collectors.joining("\n"));
                                        message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                        JOptionPane.showMessageDialog(getInstance(), message,
                                                currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                    }
                                    // update overall status of controls
                                    boxKey.setEnabled(!pi.isKeyActivation());
                                    buttonGenerate.setEnabled(!pi.isKeyActivation() && !boxKey.getText().trim().isEmpty());
                                    buttonBrowse.setEnabled(!pi.isKeyActivation() && !boxKey.getText().trim().isEmpty());
                                    buttonRelease.setEnabled(pi.isKeyActivation());
                                }
                            });
                        }
                    };
                    content.add(buttonRelease);
                    // update status of controls
                    boxKey.setEnabled(!pi.isKeyActivation());
                    buttonGenerate.setEnabled(!pi.isKeyActivation() && !boxKey.getText().trim().isEmpty());
                    buttonBrowse.setEnabled(!pi.isKeyActivation() && !boxKey.getText().trim().isEmpty());
                    buttonRelease.setEnabled(pi.isKeyActivation());

                    // allow components to be aligned to the left
                    for (Component comp : content.getComponents()) {
                        if (comp instanceof JComponent) {
                            ((JComponent) comp).setAlignmentX(Component.LEFT_ALIGNMENT);
                        }
                    }

                    // equalize the sizes of the buttons
                    int maxButtonWidth = 0;
                    int maxButtonHeight = 0;
                    JButton[] buttons = new JButton[]{
                        buttonGenerate, buttonBrowse, buttonRelease
                    };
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
                    Dimension size = new Dimension(maxButtonWidth, maxButtonHeight);
                    // Fixing preferred, minimum and maximum sizes makes the BoxLayout give each
                    // button exactly the shared size.
                    for (JButton button : buttons) {
                        button.setPreferredSize(size);
                        button.setMaximumSize(size);
                        button.setMinimumSize(size);
                    }
                }
            });
        }
        // 3) FloatingLicense
        if (null == singleCard || Card.FloatingLicense.equals(singleCard)) {
            // Floating license card: address and port fields that Try Lease and Save read through
            // boxAddress and boxPort.
            cardsToPanels.put(Card.FloatingLicense, new JPanel() {
                {
                    setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
                    JPanel content = new JPanel();
                    add(content);
                    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

                    // 1) A  Floating License
                    //    ==============
                    content.add(new JLabel() {
                        {
                            setText("Floating License");
                            setFont(new Font("Tahoma", Font.BOLD, 16));
                        }
                    });
                    content.add(Box.createRigidArea(spacerSize));

                    // 2) Enter server address
                    content.add(new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
                        {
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
                                            JOptionPane.showMessageDialog(getInstance(), message,
                                                    currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    });
                                }
                            });
                            // Row size fixed to its preferred size so the help icon stays beside
                            // the label.
                            setMaximumSize(getPreferredSize());
                        }
                    });
                    // 3) [Address    ]
                    // A DocumentListener to disable 'Try Lease' if either field is empty or not trimmed
                    DocumentListener floatLicenseBoxListener = new DocumentListener() {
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
                            buttonTryServer.setEnabled(validateFloatLicenseSettings());
                        }
                    };
                    // Never blocks focus: verify always returns true, and when the settings are
                    // invalid it trims the field it is given, so " host " becomes "host" on
                    // leaving the field.
                    InputVerifier floatLicenseBoxVerifier = new InputVerifier() {
                        @Override
                        public boolean verify(JComponent input) {
                            if (validateFloatLicenseSettings()) {
                                return true;
                            }
                            JTextField inputC = (JTextField) input;
                            // Setting the trimmed text fires the document listener, which
                            // re-checks Try Lease.
                            inputC.setText(inputC.getText().trim());
                            return true;
                        }

                        @Override
                        public boolean shouldYieldFocus(JComponent input) {
                            // Trims first and then re-checks, so leaving a field with stray spaces
                            // can enable Try Lease.
                            verify(input);
                            buttonTryServer.setEnabled(validateFloatLicenseSettings());
                            return true;
                        }

                    };
                    // Starts from pi's saved server address; address and port share one listener
                    // and one verifier.
                    boxAddress = new JTextField() {
                        {
                            setText(pi.getInfoFloatServerAddress());
                            getDocument().addDocumentListener(floatLicenseBoxListener);
                            setInputVerifier(floatLicenseBoxVerifier);
                        }
                    };
                    // Width 344 from the address field's preferred height; the port field reuses
                    // the same size.
                    Dimension textBoxSize = new Dimension(
                            (int) defaultSize.getWidth() - 6, boxAddress.getPreferredSize().height);
                    content.add(boxAddress);
                    boxAddress.setMaximumSize(textBoxSize);
                    boxAddress.setMinimumSize(textBoxSize);
                    boxAddress.setPreferredSize(textBoxSize);
                    // 4) Spacer
                    content.add(Box.createRigidArea(spacerSize));
                    content.add(Box.createRigidArea(spacerSize));
                    // 5) Enter server port:
                    // 6) [Port       ]
                    content.add(new JLabel("Enter server port:"));
                    boxPort = new JTextField() {
                        {
                            // Starts from pi's saved server port.
                            setText(pi.getInfoFloatServerPort());
                            getDocument().addDocumentListener(floatLicenseBoxListener);
                            setInputVerifier(floatLicenseBoxVerifier);
                        }
                    };
                    content.add(boxPort);
                    boxPort.setMaximumSize(textBoxSize);
                    boxPort.setMinimumSize(textBoxSize);
                    boxPort.setPreferredSize(textBoxSize);
                    // update status of components
                    buttonTryServer.setEnabled(validateFloatLicenseSettings());

                    // allow subcomponents to be placed on the left
                    for (Component comp : content.getComponents()) {
                        if (comp instanceof JComponent) {
                            ((JComponent) comp).setAlignmentX(Component.LEFT_ALIGNMENT);
                        }
                    }
                }

                // Valid only when both fields are non-empty and neither starts or ends with
                // whitespace; inner spaces are allowed.
                private boolean validateFloatLicenseSettings() {
                    boolean boxAddressNotTrimmed
                            = boxAddress.getText().matches("^\\s.*")
                            || boxAddress.getText().matches(".*\\s$");
                    boolean boxPortNotTrimmed
                            = boxPort.getText().matches("^\\s.*")
                            || boxPort.getText().matches(".*\\s$");
                    if (boxAddressNotTrimmed || boxPortNotTrimmed) {
                        return false;
                    }
                    // The product of the two lengths is zero exactly when one length is zero;
                    // "host" and "" give 4 * 0 = 0, so Try Lease stays disabled.
                    if (boxAddress.getText().length() * boxPort.getText().length() == 0) {
                        return false;
                    }
                    return true;
                }
            });
        }
    }

}

/*
 * Runs a modal dialog with three cards for managing the product license: key activation, offline
 * activation and floating license. A single shared ProductInstance `pi` carries all license state.
 * Each button handler follows the same pattern: it clears `pi`'s messages, calls one `pi`
 * operation, then reads `isLicenseValid`, `isKeyActivation` or the collected messages to pick an
 * information or error dialog. `generateCardPanels` builds a card's panel from `pi`'s state at
 * that moment. `AdvancedMenu.updateMenu` rebuilds the chosen card, swaps it into the CardLayout
 * holder and shows Save and Try Lease only on the floating card. The floating card's text fields
 * are stored in the dialog fields `boxAddress` and `boxPort`, which those two buttons read, so the
 * buttons and the card must be built in the order the constructor uses.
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
import uk.co.weltevik.minerva.util.helpers.FloatingServerInfo;
import uk.co.weltevik.minerva.util.helpers.MinervaInitializationException;
import uk.co.weltevik.minerva.util.helpers.ProductInstance;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Singleton dialog reached through `getInstance`. Because `dispose` clears the static instance,
 * each reopening after a close builds new panels that reflect the license state at that time.
 */
public final class LicenseManagerDialog extends JDialog {
    
    /*
     * This class is not thread-safe!
     */
    
    private static LicenseManagerDialog instance = null;
    
    /**
     * A 20x20 question-mark icon, scaled with area averaging from the generic dialog icon. It is
     * shared by every clickable help label on the offline and floating cards.
     */
    private static final ImageIcon QUESTION_ICON = new ImageIcon(GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(20, 20, java.awt.Image.SCALE_AREA_AVERAGING));
    /**
     * Gap used by `Box.createRigidArea` between rows of each card's vertical column.
     */
    private static final Dimension SPACER_SIZE = new Dimension(5,5);
    /**
     * Only the width is read here. It fixes text-field widths at 350 - 6 = 344 pixels and the card
     * holder's width when a menu switch repacks the dialog.
     */
    private static final Dimension DEFAULT_SIZE = new Dimension(350,250);
    
    /**
     * Captured once per dialog instance. Every card, handler and the floating-card validator work
     * on this same object, so a change made by one card is seen by the others when they are next
     * rebuilt.
     */
    private final ProductInstance pi = Environment.getProductInstance();
    /**
     * Holds at most one panel per card. `generateCardPanels` replaces an entry with `put`, so the
     * map always holds the newest build, and `updateMenu` shows whatever panel is mapped at that
     * moment.
     */
    private final HashMap<Card,JPanel> cardsToPanels = new HashMap<>();
    /**
     * Filled once in the constructor, before the first `updateMenu` call. `updateMenu` adds these
     * items with `get`, so any card without an entry would add null to the menu.
     */
    private final HashMap<Card,AdvancedMenuItem> cardsToMenuItems = new HashMap<>();
    
    /**
     * The "Advanced" menu switches cards. It always lists the cards other than the one currently
     * shown.
     */
    private class AdvancedMenu extends JMenu {
        public AdvancedMenu() {
            super("Advanced");
        }
        /**
         * Switches cards without repacking. The constructor uses this form because it calls `pack`
         * itself straight afterwards.
         */
        public final void updateMenu(final Card card) {
            this.updateMenu(card, false);
        }
        /**
         * Switching to Offline Activation, for example, rebuilds the offline panel, leaves Key
         * Activation and Floating License in the menu, shows only the offline panel, and hides
         * Save and Try Lease because both are visible only for `FloatingLicense`. `currentCard` is
         * updated here, and every later message dialog uses its text as the title.
         */
        public final void updateMenu(final Card card, final boolean repack) {
            // Only the target card is regenerated, so its controls pick up any license change made
            // on another card. For the floating card this also reassigns `boxAddress` and
            // `boxPort` to the new fields.
            generateCardPanels(card);
            removeAll();
            for(final Card c:Card.values()) {
                if(!Objects.equals(c, card)) {
                    add(cardsToMenuItems.get(c));
                }
            }
            // The holder receives exactly one child at a time, so the CardLayout always displays
            // that panel without needing a `show` call.
            panelCardsHolder.removeAll();
            panelCardsHolder.add(cardsToPanels.get(card));
            // Forces an immediate repaint of the swapped content through the holder's current
            // Graphics.
            panelCardsHolder.paintAll(panelCardsHolder.getGraphics());
            currentCard = card;
            buttonSave.setVisible(currentCard.equals(Card.FloatingLicense));
            buttonTryServer.setVisible(currentCard.equals(Card.FloatingLicense));
            // Clearing the preferred size first makes `getPreferredSize` recompute from the new
            // panel's contents. That height is then kept while the width is pinned to 350, so
            // every card shares the same width and only the height changes when `pack` runs.
            if(repack) {
                panelCardsHolder.setPreferredSize(null);
                panelCardsHolder.setPreferredSize(new Dimension((int) DEFAULT_SIZE.width, (int) panelCardsHolder.getPreferredSize().height));
                // `pack` is reached through `getInstance`, which returns this same dialog while it
                // is open. Menu items can only be clicked on an open dialog.
                LicenseManagerDialog.getInstance().pack();
            }
        }
    }
    
    /**
     * One menu item per card; clicking it switches to that card and repacks the dialog to the new
     * card's height.
     */
    private class AdvancedMenuItem extends JMenuItem {
        public AdvancedMenuItem(final Card card) {
            super(card.getText());
            addActionListener((ActionEvent ae)-> {
                advancedMenu.updateMenu(card, true);
            });
        }
    }
    
    /**
     * Declaration order sets the order in which cards appear in the menu and the order in which
     * the constructor creates the menu items.
     */
    private enum Card {
        
        KeyActivation("Key Activation"),
        OfflineActivation("Offline Activation"),
        FloatingLicense("Floating License");
        
        private final String text;
        
        private Card(final String text) {
            this.text = text;
        }
        
        public String getText() {
            return(this.text);
        }
        
    }
    
    /**
     * Must be declared above `menuBar`, because field initializers run in textual order and
     * `menuBar`'s initializer adds this menu.
     */
    private AdvancedMenu advancedMenu = new AdvancedMenu();
    
    /**
     * The instance initializer places the Advanced menu in the bar. The bar is attached to the
     * dialog only for non-BK products.
     */
    private final JMenuBar menuBar = new JMenuBar() {
        {
            add(advancedMenu);
        }
    };
    
    /**
     * Null until the constructor's first `updateMenu` call, and set by each later call. It selects
     * button visibility and supplies the title text for all message dialogs.
     */
    private Card currentCard;
    
    /**
     * Uses a CardLayout but holds only the active card's panel; `updateMenu` replaces its single
     * child.
     */
    private final JPanel panelCardsHolder;
    
    private final JButton buttonTryServer;
    private final JButton buttonSave;
    private final JButton buttonClose;
    
    /**
     * Assigned by the floating card builder each time that card is regenerated. Try Lease and Save
     * read these fields, so they always see the most recently built boxes.
     */
    private JTextField boxAddress;
    private JTextField boxPort;
    
    /**
     * The build order matters. The buttons are created first because the floating card calls
     * `buttonTryServer.setEnabled` while it is being built. Next all three panels are generated,
     * then the menu items, then Key Activation is shown, and finally the dialog is packed and
     * centred.
     */
    private LicenseManagerDialog() {
        
        // Modal and owned by the main application frame; the title wording depends on whether the
        // product is BK.
        super(MinervaMainFrame.getInstance(), (Environment.getProductInstance().isBK()? "Activate All Features":"Register License"), true);
        
        /* add main items */
        this.setLayout(new BorderLayout());
        // Holds the active card's panel in the CENTER region; the button bar goes SOUTH.
        panelCardsHolder = new JPanel(new CardLayout());
        this.add(panelCardsHolder, BorderLayout.CENTER);
        
        /* add buttons on the SOUTH */
        final JPanel buttonsPanel = new JPanel();
        // Puts Try Lease on the left (WEST) and the Save/Close pair on the right (EAST).
        buttonsPanel.setLayout(new BorderLayout());
        
        final JPanel wrapperTryServer = new JPanel();
        
        // Try Lease flow: optionally confirm replacing a fixed license, drop any current lease,
        // store the typed server settings, attempt validation, then report the result.
        buttonTryServer = new JButton("Try Lease"){
            {
                addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // A valid non-floating license is only replaced after the user confirms. A
                        // "No" answer returns before any `pi` state changes.
                        if(pi.isLicenseValid() && !pi.isFloating()) {
                            String message = "You currently have a valid license already.";
                            message += "\n";
                            message += "Are you sure you want to switch to a floating license?";
                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                            final int answer = JOptionPane.showConfirmDialog(instance, message, currentCard.getText(), JOptionPane.YES_NO_OPTION);
                            if(answer == JOptionPane.NO_OPTION) {
                                return;
                            }
                        }
                        // An existing floating lease is dropped before the new address and port
                        // are tried, so the result reflects only the new settings.
                        if(pi.isFloating()) {
                            pi.dropFloatingLicense();
                        }
                        // Trimmed values are stored in `pi` before validation, because
                        // `validateFloatingLicense` takes no arguments and works from `pi`'s
                        // stored settings.
                        pi.setInfoFloatServerAddress(boxAddress.getText().trim());
                        pi.setInfoFloatServerPort(boxPort.getText().trim());
                        // Clearing first means any messages gathered after this point come only
                        // from this lease attempt.
                        pi.getMessages().clear();
                        // Success is not taken from the call itself. Whatever it throws or
                        // returns, the outcome is read from `isLicenseValid` below.
                        try {
                            pi.validateFloatingLicense();
                        } catch (MinervaInitializationException ex) {
                            if(ex.getCode().equals(MinervaInitializationException.CODE.PRODUCT_INVALID)) {
                            }
                        }
                        // On success the settings are saved as well. A failed save only drops the
                        // "Settings saved." line from the message, and prints the stack trace when
                        // DEBUG is on.
                        if(pi.isLicenseValid()) {
                            String message = "License successfully leased!";
                            // save settings
                            boolean saved = true;
                            try {
                                pi.saveFloatingSettings();
                            } catch (IOException ex) {
                                if(Environment.DEBUG) ex.printStackTrace(Environment.err());
                                saved = false;
                            }
                            if(saved) {
                                message += "\n";
                                message += "Settings saved.";
                            }
                            // Wraps the message as HTML at width 150 before showing it.
                            message = JOptionMessageHandler.wrapHTMLMessage(message, 150);
                            JOptionPane.showMessageDialog(instance, message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            // On failure the detailed reason comes from the cached floating-server
                            // info. The dialog is parented to the main frame rather than this
                            // dialog.
                            displayFloatingError(MinervaMainFrame.getInstance(), pi);
                        }
                        // Called whether or not the lease succeeded, so the main frame is updated
                        // after every attempt.
                        MinervaMainFrame.getInstance().limitFreeTrial(true);
                    }
                });
            }
        };
        wrapperTryServer.add(buttonTryServer);
        
        buttonsPanel.add(wrapperTryServer, BorderLayout.WEST);

        final JPanel wrapperSaveClose = new JPanel();
        
        // Save stores the trimmed address and port and writes them out without validating them
        // against the server; the success message points the user to Try Lease for that.
        buttonSave = new JButton("Save"){
            {
                addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        pi.setInfoFloatServerAddress(boxAddress.getText().trim());
                        pi.setInfoFloatServerPort(boxPort.getText().trim());
                        boolean saved = true;
                        try {
                            // An IOException here is reported to the user with its message and
                            // suppresses the success dialog.
                            pi.saveFloatingSettings();
                        } catch (IOException ex) {
                            saved = false;
                            String message = "Failed to save settings:";
                            message += "\n";
                            message += ex.getMessage();
                            message = JOptionMessageHandler.wrapHTMLMessage(message, 150);
                            JOptionPane.showMessageDialog(instance, message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                        }
                        if(saved) {
                            String message = "Settings saved!";
                            message += "\n";
                            message += "Click 'Try Lease' to test these settings";
                            message = JOptionMessageHandler.wrapHTMLMessage(message, 150);
                            JOptionPane.showMessageDialog(instance, message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                });
            }
        };
        wrapperSaveClose.add(buttonSave);
        
        // Close goes through the overridden `dispose`, which also clears the singleton.
        buttonClose = new JButton("Close"){
            {
                addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dispose();
                    }
                });
            }
        };
        wrapperSaveClose.add(buttonClose);
        buttonsPanel.add(wrapperSaveClose, BorderLayout.EAST);
        this.add(buttonsPanel, BorderLayout.SOUTH);
        
        //dispose behaviour
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        //fill panels
        generateCardPanels(null);
        
        //set menu bar for non-BK only
        if(!pi.isBK()) {
            // Only non-BK products get the Advanced menu. BK users therefore see only the Key
            // Activation card, with no way to switch.
            this.setJMenuBar(menuBar);
        }
        
        // The dialog's size is set only by `pack`, both here and after each card switch.
        this.setResizable(false);
        
        // Each card gets exactly one menu item, reused every time the menu is rebuilt.
        for(Card card:Card.values()) {
            cardsToMenuItems.put(card, new AdvancedMenuItem(card));
        }
        // Starts on Key Activation. This regenerates that card a second time after the full build
        // above; no repack is needed because `pack` follows.
        advancedMenu.updateMenu(Card.KeyActivation);
        
        // Packs to the preferred size first so that centring over the main frame uses the final
        // dimensions.
        pack();
        this.setLocationRelativeTo(MinervaMainFrame.getInstance());
        
    }
    
    /**
     * Hides the dialog, releases its native resources, then clears the static instance so the next
     * `getInstance` call constructs a new dialog.
     */
    @Override
    public void dispose() {
        this.setVisible(false);
        super.dispose();
        instance = null;
    }
    
    /**
     * Lazily creates the dialog. After a dispose it returns a fresh instance whose panels reflect
     * the current license state.
     */
    public static LicenseManagerDialog getInstance() {
        if(instance == null) {
            instance = new LicenseManagerDialog();
        }
        return(instance);
    }
    
    /**
     * Passing null builds all three cards; passing a card rebuilds only that card. Each panel is
     * an anonymous JPanel whose initializer reads `pi` once to fill fields and set enable states.
     * Later changes are shown only by the handlers' own updates or by rebuilding the card.
     */
    public void generateCardPanels(final Card singleCard) {
        
        // Key activation card: online key activation, plus release and recovery for non-BK
        // products.
        if(null == singleCard || Card.KeyActivation.equals(singleCard)) {
            cardsToPanels.put(Card.KeyActivation, new JPanel(){
                // Fields of the card panel are shared between its initializer, its handlers and
                // its `enableDisableControls`.
                private JTextField boxKey;
                private JButton buttonActivate;
                private JButton buttonRelease;
                private JButton buttonRecover;
                {
                    // A left-aligned FlowLayout wraps a vertical BoxLayout column, so the column
                    // keeps its natural size in the top-left corner instead of stretching.
                    this.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
                    JPanel content = new JPanel();
                    this.add(content);
                    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
                    content.add(new JLabel() {
                        {
                            String title = "Key Activation";
                            if(pi.isBK()) title = "Activate All Features";
                            this.setText(title);
                            this.setFont(new Font("Tahoma", Font.BOLD, 16));
                        }
                    });
                    content.add(Box.createRigidArea(SPACER_SIZE));
                    content.add(new JLabel("Enter key:"));
                    boxKey = new JTextField() {
                        {
                            // Prefers the key recovered from the active license and falls back to
                            // the stored key (trimmed) only when recovery returns null.
                            String key = pi.recoverKeyFromLicense(false);
                            if(key == null) key = pi.getInfoLicenseKey().trim();
                            this.setText(key);
                            boolean enableBK = pi.isBK() && pi.isFreeTrial();
                            boolean enableNonBK = !pi.isBK() && (pi.isFreeTrial() || pi.isTimedTrial());
                            this.setEnabled(enableBK || enableNonBK);
                        }
                    };
                    // The width is 350 - 6 = 344 and the height is the field's own preferred
                    // height. Setting min, max and preferred to this size stops BoxLayout from
                    // stretching the field.
                    final Dimension textBoxSize = new Dimension((int) DEFAULT_SIZE.getWidth()-6, boxKey.getPreferredSize().height);
                    content.add(boxKey);
                    boxKey.setMaximumSize(textBoxSize);
                    boxKey.setMinimumSize(textBoxSize);
                    boxKey.setPreferredSize(textBoxSize);
                    buttonActivate = new JButton() {
                        {
                            this.setText("Activate");
                            this.setEnabled((pi.isBK() && pi.isFreeTrial()) || (!pi.isBK() && !pi.isKeyActivation()));
                            this.addActionListener(new ActionListener() {

                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // The key is trimmed and written back so the field shows
                                    // exactly the key that is submitted.
                                    final String key = boxKey.getText().trim();
                                    boxKey.setText(key);
                                    // Cleared so that a failure message lists only what this
                                    // activation produced.
                                    pi.getMessages().clear();
                                    if(pi.isBK()) {
                                        // bk activation only
                                        if(pi.extendBK(key)) {
                                            JOptionPane.showMessageDialog(instance, "All features activated!", currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                            boxKey.setEnabled(false);
                                            buttonActivate.setEnabled(false);
                                        } else {
                                            // Joins all messages with newlines and trims the
                                            // result. A lone "Unknown error!" message is replaced
                                            // by a hint about running in a virtual machine.
                                            String piMessages = pi.getMessages().stream().collect(Collectors.joining("\n")).trim();
                                            if(piMessages != null && piMessages.toLowerCase().equalsIgnoreCase("Unknown error!")) {
                                                piMessages = "Please make sure you are not running ValsaFen in a virtual machine.";
                                            }
                                            String message = "Activation failed.";
                                            message += "\n";
                                            message += piMessages;
                                            message += "\n";
                                            // When the joined text equals the library's message
                                            // for error code 5, network-checking advice is
                                            // appended; any other text gets the support-contact
                                            // line.
                                            if(piMessages != null && piMessages.toLowerCase().equalsIgnoreCase(LexActivatorException.getErrorMessage(5))) {
                                                message += "Check your network cable, hardware and settings or contact your network administrator.";
                                            } else {
                                                message += "Please contact support@vendor.example";
                                            }
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 200);
                                            JOptionPane.showMessageDialog(getInstance(), message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                        }
                                    } else {
                                        // online license activation
                                        
                                        // drop old license before activating
                                        pi.setInfoLicenseKey(key);
                                        // The release is called with true and then with false
                                        // before activating, so any previously held key license is
                                        // dropped first.
                                        pi.releaseKeyLicenseOnline(true);
                                        pi.releaseKeyLicenseOnline(false);
                                        // Cleared again so that messages from the two releases do
                                        // not appear in the activation error text.
                                        pi.getMessages().clear();
                                        
                                        // activate
                                        pi.setInfoLicenseKey(key);
                                        // Activation needs the new key stored in `pi` first.
                                        // Success is judged afterwards by a license that is both
                                        // valid and key-activated.
                                        pi.activateKeyLicenseOnline();
                                        
                                        if(pi.isLicenseValid() && pi.isKeyActivation()) {
                                            // After a successful activation the main frame is
                                            // updated and properties are stored. A store failure
                                            // is only printed in debug mode and does not affect
                                            // the success message.
                                            MinervaMainFrame.getInstance().limitFreeTrial(true);
                                            try {
                                                MinervaProperties.storeProperties();
                                            } catch (IOException ex) {
                                                if(Environment.DEBUG) ex.printStackTrace(Environment.err());
                                            }
                                            JOptionPane.showMessageDialog(instance, "License successfully activated!", currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        } else {
                                            // The server-reachability check comes before the error
                                            // text. An unreachable server gets the connectivity
                                            // dialog, and because `return` skips the shared
                                            // refresh below, `enableDisableControls` is called
                                            // here first.
                                            MinervaMainFrame.getInstance().limitFreeTrial(true);
                                            final String errors = pi.getMessages().stream().collect(Collectors.joining("\n"));
                                            if(!ProductInstance.isLicenseServerAccessible()) {
                                                displayLicenseServerConnectivityError(MinervaMainFrame.getInstance());
                                                enableDisableControls();
                                                return;
                                            } else {
                                                // Errors other than "Unknown error!" are shown
                                                // verbatim. When "Unknown error!" appears, a "key
                                                // not recognised" message is shown with the stored
                                                // key, and the raw errors go only to the debug log.
                                                if(!errors.contains("Unknown error!")) {
                                                    String message = "Failed to activate license: "+errors;
                                                    message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                                    JOptionPane.showMessageDialog(getInstance(), message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                                } else {
                                                    String message = "License key not recognised: "+pi.getInfoLicenseKey();
                                                    message += "\nPlease try to copy and paste the key from your license email or contact support@vendor.example";
                                                    Environment.logIfDebug("License key not recognised");
                                                    Environment.logIfDebug(errors);
                                                    message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                                    JOptionPane.showMessageDialog(getInstance(), message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                                }
                                            }
                                        }
                                        // Refreshes the enable states after every non-BK outcome
                                        // that reaches this point.
                                        enableDisableControls();
                                    }
                                }
                            });
                        }
                    };
                    
                    
                    content.add(buttonActivate);
                    // Release and Recover exist only for non-BK products. For BK they stay null,
                    // which is why `enableDisableControls` checks for null.
                    if(!pi.isBK()) {
                        content.add(Box.createRigidArea(SPACER_SIZE));
                        content.add(new JLabel("Release license to enable activation on another machine:"));
                        // Release frees the key license for use on another machine. Success is
                        // judged only by the license no longer being valid afterwards.
                        buttonRelease = new JButton() {
                            {
                                this.setText("Release");
                                this.addActionListener(new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        pi.getMessages().clear();
                                        pi.releaseKeyLicenseOnline(true);
                                        pi.releaseKeyLicenseOnline(false);
                                        //check license
                                        if(!pi.isLicenseValid()) {
                                            MinervaMainFrame.getInstance().limitFreeTrial(true);
                                            // After a successful release both the field and the
                                            // stored key are blanked, so a reopened card does not
                                            // offer the old key.
                                            boxKey.setText("");
                                            pi.setInfoLicenseKey("");
                                            JOptionPane.showMessageDialog(instance, "License successfully released!", currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        } else {
                                            // When the license is still valid, an unreachable
                                            // server gets the connectivity dialog; otherwise a
                                            // generic explanation is built.
                                            if(!ProductInstance.isLicenseServerAccessible()) {
                                                displayLicenseServerConnectivityError(MinervaMainFrame.getInstance());
                                            } else {
                                                String message = "License release failed.";
                                                message += "\n";
                                                message += "This may happen if license is not active at the moment; was activated by another user on this machine; or was activated with significantly different hardware configuration";
                                                message += "\n";
                                                message += "Please restart ValsaFen and try again.";
                                                // When `pi` collected messages and none is exactly
                                                // "(1) Unknown error!", the generic text is replaced
                                                // by those messages, de-duplicated and sorted
                                                // through a TreeSet.
                                                if(!pi.getMessages().isEmpty() && !pi.getMessages().contains("(1) Unknown error!")) {
                                                    message = new TreeSet<>(pi.getMessages()).stream().collect(Collectors.joining("\n"));
                                                }
                                                message = JOptionMessageHandler.wrapHTMLMessage(message, 350);
                                                JOptionPane.showMessageDialog(instance, message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                            }
                                        }
                                        enableDisableControls();
                                    }
                                });
                            }
                        };
                        content.add(buttonRelease);
                        content.add(Box.createRigidArea(SPACER_SIZE));
                        content.add(new JLabel("Perform manual license recovery:"));
                        // Recover forces license recovery. It counts as a success only if the
                        // license is then valid and not a timed trial.
                        buttonRecover = new JButton() {
                            {
                                this.setText("Recover License");
                                this.addActionListener(new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        pi.forceLicenseRecovery();
                                        if(pi.isLicenseValid() && !pi.isTimedTrial()) {
                                            MinervaMainFrame.getInstance().limitFreeTrial(true);
                                            JOptionPane.showMessageDialog(instance, "License successfully recovered!", currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        } else {
                                            JOptionPane.showMessageDialog(instance, "License recovery had no effect.", currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                        }
                                        // Whatever the outcome, the key field is refreshed from
                                        // `pi`'s stored key before the controls are re-evaluated.
                                        boxKey.setText(pi.getInfoLicenseKey());
                                        enableDisableControls();
                                    }
                                });
                            }
                        };
                        content.add(buttonRecover);
                    }
                    //set alignment
                    for(Component comp:content.getComponents()) {
                        // BoxLayout lines children up by `alignmentX`. Giving every child
                        // LEFT_ALIGNMENT keeps labels, fields, buttons and rows flush on the left.
                        if(comp instanceof JComponent) {
                            ((JComponent)comp).setAlignmentX(Component.LEFT_ALIGNMENT);
                        }
                    }
                    //enable/disable controls
                    enableDisableControls();
                }
                // Once a key activation is in place, the key field, Activate and Recover are
                // disabled; Release stays enabled for non-BK products. This runs at the end of
                // construction and after each action, so it sets the card's final enable states.
                private void enableDisableControls() {
                    boxKey.setEnabled(!pi.isKeyActivation());
                    buttonActivate.setEnabled(!pi.isKeyActivation());
                    // release and recover buttons exist for non-BK only
                    if(buttonRelease != null) {
                        buttonRelease.setEnabled(true);
                    }
                    if(buttonRecover != null) {
                        buttonRecover.setEnabled(!pi.isKeyActivation());
                    }
                }
            });
        }
        
        // Offline activation card: generate a request file, activate from a code file, or release
        // with a deactivation file.
        if(null == singleCard || Card.OfflineActivation.equals(singleCard)) {
            cardsToPanels.put(Card.OfflineActivation, new JPanel(){
                private JTextField boxKey;
                private JButton buttonGenerate;
                private JButton buttonBrowse;
                private JButton buttonRelease;
                {
                    this.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
                    JPanel content = new JPanel();
                    this.add(content);
                    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
                    content.add(new JLabel() {
                        {
                            this.setText("Offline Activation");
                            this.setFont(new Font("Tahoma", Font.BOLD, 16));
                        }
                    });
                    content.add(Box.createRigidArea(SPACER_SIZE));
                    content.add(new JLabel("Enter key:"));
                    boxKey = new JTextField() {
                        {
                            // The stored key comes first here and the recovered key only when the
                            // stored one is empty; the key activation card uses the opposite
                            // priority.
                            String key = pi.getInfoLicenseKey().trim();
                            if(key.isEmpty()) {
                                key = pi.recoverKeyFromLicense(false);
                            }
                            this.setText(key);
                            this.setEnabled(!pi.isKeyActivation());
                            // `setText` runs before this listener is attached, so no event fires
                            // while `buttonGenerate` and `buttonBrowse` are still null. From then
                            // on, every edit re-evaluates both buttons.
                            getDocument().addDocumentListener(new DocumentListener() {
                                @Override
                                public void insertUpdate(DocumentEvent e) {
                                    // Insertions and removals both go through `changedUpdate`, so
                                    // all three kinds of edit apply the same rule.
                                    changedUpdate(e);
                                }
                                @Override
                                public void removeUpdate(DocumentEvent e) {
                                    changedUpdate(e);
                                }
                                @Override
                                public void changedUpdate(DocumentEvent e) {
                                    // Generate and Browse need a non-blank key and no active key
                                    // activation. For example, typing only spaces leaves both
                                    // disabled.
                                    buttonGenerate.setEnabled(!pi.isKeyActivation()  && !boxKey.getText().trim().isEmpty());
                                    buttonBrowse.setEnabled(!pi.isKeyActivation()  && !boxKey.getText().trim().isEmpty());
                                }
                            });
                        }
                    };
                    // Same 344-pixel fixed width as the key card, using this field's own preferred
                    // height.
                    final Dimension textBoxSize = new Dimension((int) DEFAULT_SIZE.getWidth()-6, boxKey.getPreferredSize().height);
                    content.add(boxKey);
                    boxKey.setMaximumSize(textBoxSize);
                    boxKey.setMinimumSize(textBoxSize);
                    boxKey.setPreferredSize(textBoxSize);
                    
                    content.add(Box.createRigidArea(SPACER_SIZE));
                    // A label with a clickable help icon. Capping the row's maximum size at its
                    // preferred size keeps BoxLayout from widening it.
                    content.add(new JPanel(new FlowLayout(FlowLayout.LEFT,0,0)) {
                        {
                            this.add(new JLabel("Generate offline activation signature"));
                            this.add(Box.createRigidArea(new Dimension(5,5)));
                            this.add(new JLabel() {
                                {
                                    this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                                    this.setIcon(QUESTION_ICON);
                                    this.addMouseListener(new MouseAdapter() {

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
                                            JOptionPane.showMessageDialog(getInstance(), message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    });
                                }
                            });
                            // Read after the label, spacer and icon are added, so the cap matches
                            // the row's full content.
                            this.setMaximumSize(this.getPreferredSize());
                        }
                    });
                    // Generate flow: choose a save path, add the extension, reject unusable names,
                    // remember the folder, store the key, then ask `pi` to write the request file.
                    buttonGenerate = new JButton() {
                        {
                            this.setText("Generate");
                            this.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    final String key = boxKey.getText().trim();
                                    boxKey.setText(key);
                                    MinervaFileFilter filter = new MinervaFileFilter(FileHandler.getOfflineActivationExtensions(), "Offline Activation", MinervaProperties.getProperty("uk.co.weltevik.miverva.offlineLicenceDir"));
                                    String file2save = filter.getFileToSave(MinervaMainFrame.getInstance());
                                    // A null or empty path, for example when the chooser is
                                    // cancelled, ends the action with no changes.
                                    if(file2save!=null && !file2save.isEmpty()) {
                                        // The chosen path is passed through `appendFileExtension`
                                        // with "oar" before it is used.
                                        file2save = FileHandler.appendFileExtension(file2save, "oar");
                                        try {
                                            // `getCanonicalFile` is used only as a probe. If it
                                            // throws, the error is shown and the action returns
                                            // before the folder property or `pi` is touched.
                                            new File(file2save).getCanonicalFile();
                                        } catch (IOException ex) {
                                            String message = "Failed to generate offline request file:";
                                            message += "\n";
                                            message += "Invalid file name";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(getInstance(), message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                            return;
                                        }
                                        // The parent folder is remembered in properties, so the
                                        // next file chooser opens there.
                                        MinervaProperties.setProperty("uk.co.weltevik.miverva.offlineLicenceDir", new File(file2save).getParentFile().getPath());
                                        pi.getMessages().clear();
                                        // The trimmed key from the field becomes `pi`'s stored key
                                        // before generation, so the request is built for that key.
                                        pi.setInfoLicenseKey(key);
                                        if(pi.offlineGenerate(file2save)) {
                                            String message = "Offline request file generated!";
                                            message += "\n";
                                            message += "Please send it to support@vendor.example for activation.";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(getInstance(), message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        } else {
                                            String message = "Failed to generate offline request file:";
                                            message += "\n";
                                            // Every message `pi` collected during generation is
                                            // listed on its own line under the failure heading.
                                            message += pi.getMessages().stream().collect(Collectors.joining("\n"));
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(getInstance(), message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                        }
                                    }
                                }
                            });
                        }
                    };
                    content.add(buttonGenerate);
                    content.add(Box.createRigidArea(SPACER_SIZE));
                    content.add(new JPanel(new FlowLayout(FlowLayout.LEFT,0,0)) {
                        {
                            this.add(new JLabel("Activate using offline activation code file"));
                            this.add(Box.createRigidArea(new Dimension(5,5)));
                            this.add(new JLabel() {
                                {
                                    this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                                    this.setIcon(QUESTION_ICON);
                                    this.addMouseListener(new MouseAdapter() {
                                        
                                        @Override
                                        public void mouseClicked(MouseEvent e) {
                                            String message = "Once you have received your offline activation code file from support@vendor.example, you can activate your copy of ValsaFen by pressing 'Browse' and selecting this offline activation code file";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(getInstance(), message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    });
                                }
                            });
                            this.setMaximumSize(this.getPreferredSize());
                        }
                    });
                    // Browse opens an activation code file and activates with the trimmed key from
                    // the field.
                    buttonBrowse = new JButton() {
                        {
                            this.setText("Browse");
                            this.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    final String key = boxKey.getText().trim();
                                    boxKey.setText(key);
                                    MinervaFileFilter filter = new MinervaFileFilter(FileHandler.getOfflineActivationExtensions(), "Offline Activation", MinervaProperties.getProperty("uk.co.weltevik.miverva.offlineLicenceDir"));
                                    String file2open = filter.getFileToOpen(MinervaMainFrame.getInstance());
                                    if(file2open!=null && !file2open.isEmpty()) {
                                        MinervaProperties.setProperty("uk.co.weltevik.miverva.offlineLicenceDir", new File(file2open).getParentFile().getPath());
                                        pi.getMessages().clear();
                                        pi.setInfoLicenseKey(key);
                                        if(pi.offlineActivate(file2open)) {
                                            // The main frame is updated after both success and
                                            // failure, so it follows whatever state
                                            // `offlineActivate` left behind.
                                            MinervaMainFrame.getInstance().limitFreeTrial(true);
                                            JOptionPane.showMessageDialog(instance, "License successfully activated!", currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        } else {
                                            MinervaMainFrame.getInstance().limitFreeTrial(true);
                                            String message = "License could not be activated with key `"+pi.getInfoLicenseKey()+"`:";
                                            message += "\n";
                                            message += pi.getMessages().stream().collect(Collectors.joining("\n"));
                                            message += "\n";
                                            message += "Please contact support@vendor.example";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(getInstance(), message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                        }
                                        // After the attempt, the field, Generate and Browse follow
                                        // `!isKeyActivation()` and Release follows
                                        // `isKeyActivation()`. A successful activation therefore
                                        // locks input and enables Release.
                                        boxKey.setEnabled(!pi.isKeyActivation());
                                        buttonGenerate.setEnabled(!pi.isKeyActivation());
                                        buttonBrowse.setEnabled(!pi.isKeyActivation());
                                        buttonRelease.setEnabled(pi.isKeyActivation());
                                    }
                                }
                            });
                        }
                    };
                    content.add(buttonBrowse);
                    content.add(Box.createRigidArea(SPACER_SIZE));
                    content.add(new JPanel(new FlowLayout(FlowLayout.LEFT,0,0)) {
                        {
                            this.add(new JLabel("Release license and save deactivation confirmation signature"));
                            this.add(Box.createRigidArea(new Dimension(5,5)));
                            this.add(new JLabel() {
                                {
                                    this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                                    this.setIcon(QUESTION_ICON);
                                    this.addMouseListener(new MouseAdapter() {
                                        
                                        @Override
                                        public void mouseClicked(MouseEvent e) {
                                            String message = "In order to move your ValsaFen copy with your current License Key to another machine, you need to:";
                                            message += "\n";
                                            message += "1) Click 'Release' to save the deactivation confirmation file";
                                            message += "\n";
                                            message += "2) Send this file to support@vendor.example";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(getInstance(), message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    });
                                }
                            });
                            this.setMaximumSize(this.getPreferredSize());
                        }
                    });
                    // Release uses the same save-path checks as Generate, then writes a
                    // deactivation file through `offlineRelease`.
                    buttonRelease = new JButton() {
                        {
                            this.setText("Release");
                            this.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    final String key = boxKey.getText().trim();
                                    boxKey.setText(key);
                                    MinervaFileFilter filter = new MinervaFileFilter(FileHandler.getOfflineActivationExtensions(), "Offline Activation", MinervaProperties.getProperty("uk.co.weltevik.miverva.offlineLicenceDir"));
                                    String file2save = filter.getFileToSave(MinervaMainFrame.getInstance());
                                    if(file2save!=null && !file2save.isEmpty()) {
                                        file2save = FileHandler.appendFileExtension(file2save, "oar");
                                        try {
                                            new File(file2save).getCanonicalFile();
                                        } catch (IOException ex) {
                                            String message = "Failed to generate offline request file:";
                                            message += "\n";
                                            message += "Invalid file name";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(getInstance(), message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                            return;
                                        }
                                        MinervaProperties.setProperty("uk.co.weltevik.miverva.offlineLicenceDir", new File(file2save).getParentFile().getPath());
                                        pi.getMessages().clear();
                                        pi.setInfoLicenseKey(key);
                                        if(pi.offlineRelease(file2save)) {
                                            MinervaMainFrame.getInstance().limitFreeTrial(true);
                                            // A successful release blanks the field and the stored
                                            // key. The blank field then disables Generate and
                                            // Browse in the refresh below.
                                            boxKey.setText("");
                                            pi.setInfoLicenseKey("");
                                            String message = "Offline request file generated!";
                                            message += "\n";
                                            message += "Please send it to support@vendor.example to confirm deactivation.";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(getInstance(), message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        } else {
                                            String message = "Failed to generate offline request file:";
                                            message += "\n";
                                            message += pi.getMessages().stream().collect(Collectors.joining("\n"));
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(getInstance(), message, currentCard.getText(), JOptionPane.ERROR_MESSAGE);
                                        }
                                        // Re-evaluates all four controls with the same rules used
                                        // at construction, including the non-blank check for
                                        // Generate and Browse.
                                        boxKey.setEnabled(!pi.isKeyActivation());
                                        buttonGenerate.setEnabled(!pi.isKeyActivation()  && !boxKey.getText().trim().isEmpty());
                                        buttonBrowse.setEnabled(!pi.isKeyActivation()  && !boxKey.getText().trim().isEmpty());
                                        buttonRelease.setEnabled(pi.isKeyActivation());
                                    }
                                }
                            });
                        }
                    };
                    content.add(buttonRelease);
                    // Initial enable states: input and request buttons while no key activation
                    // exists, Release only when one does.
                    boxKey.setEnabled(!pi.isKeyActivation());
                    buttonGenerate.setEnabled(!pi.isKeyActivation()  && !boxKey.getText().trim().isEmpty());
                    buttonBrowse.setEnabled(!pi.isKeyActivation()  && !boxKey.getText().trim().isEmpty());
                    buttonRelease.setEnabled(pi.isKeyActivation());
                    //set alignment and preferred sizes
                    for(Component comp:content.getComponents()) {
                        if(comp instanceof JComponent) {
                            ((JComponent)comp).setAlignmentX(Component.LEFT_ALIGNMENT);
                        }
                    }
                    // All three buttons are sized to the largest preferred width and height among
                    // them. For example, widths 80, 70 and 75 give all three a width of 80, so the
                    // column looks even.
                    int maxButtonWidth = 0;
                    int maxButtonHeight = 0;
                    final JButton[] buttons = new JButton[] {
                        buttonGenerate,
                        buttonBrowse,
                        buttonRelease
                    };
                    for(JButton button:buttons) {
                        int width = button.getPreferredSize().width;
                        if(width > maxButtonWidth) {
                            maxButtonWidth = width;
                        }
                        int height = button.getPreferredSize().height;
                        if(height > maxButtonHeight) {
                            maxButtonHeight = height;
                        }
                    }
                    final Dimension size = new Dimension(maxButtonWidth, maxButtonHeight);
                    for(JButton button:buttons) {
                        button.setPreferredSize(size);
                        button.setMaximumSize(size);
                        button.setMinimumSize(size);
                    }
                }
            });
        }
        
        // Floating license card: server address and port fields. Its validator controls whether
        // the dialog-level Try Lease button is enabled.
        if(null == singleCard || Card.FloatingLicense.equals(singleCard)) {
            cardsToPanels.put(Card.FloatingLicense, new JPanel(){
                {
                    this.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
                    JPanel content = new JPanel();
                    this.add(content);
                    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
                    content.add(new JLabel() {
                        {
                            this.setText("Floating License");
                            this.setFont(new Font("Tahoma", Font.BOLD, 16));
                        }
                    });
                    content.add(Box.createRigidArea(SPACER_SIZE));
                    content.add(new JPanel(new FlowLayout(FlowLayout.LEFT,0,0)) {
                        {
                            this.add(new JLabel("Enter server address"));
                            this.add(Box.createRigidArea(new Dimension(5,5)));
                            this.add(new JLabel() {
                                {
                                    this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                                    this.setIcon(QUESTION_ICON);
                                    this.addMouseListener(new MouseAdapter() {

                                        @Override
                                        public void mouseClicked(MouseEvent e) {
                                            String message = "Your organisation's ValsaFen Float License server's address and port must be provided by your network administrator";
                                            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                                            JOptionPane.showMessageDialog(getInstance(), message, currentCard.getText(), JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    });
                                }
                            });
                            this.setMaximumSize(this.getPreferredSize());
                        }
                    });
                    // Shared by both boxes, so an edit to either one re-evaluates Try Lease
                    // against both values.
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
                    // Trims the focused field when the pair is invalid. Both methods always return
                    // true, so focus is never held in a field.
                    InputVerifier floatLicenseBoxVerifier = new InputVerifier() {
                        @Override
                        public boolean verify(JComponent input) {
                            if(validateFloatLicenseSettings()) {
                                return true;
                            } else {
                                JTextField inputC = (JTextField) input;
                                inputC.setText(inputC.getText().trim());
                                return true;
                            }
                        }
                        @Override
                        public boolean shouldYieldFocus(JComponent input) {
                            // On focus change, the field is trimmed first and Try Lease is then
                            // re-evaluated against the trimmed text.
                            verify(input);
                            buttonTryServer.setEnabled(validateFloatLicenseSettings());
                            return true;
                        }
                    };
                    // Assigned to the dialog field used by Try Lease and Save. The text is set
                    // before the listener is attached, so the validator never runs while `boxPort`
                    // is still unassigned.
                    boxAddress = new JTextField() {
                        {
                            this.setText(pi.getInfoFloatServerAddress());
                            this.getDocument().addDocumentListener(floatLicenseBoxListener);
                            this.setInputVerifier(floatLicenseBoxVerifier);
                        }
                    };
                    // Both boxes share this 344-pixel size, with the height taken from the address
                    // field.
                    final Dimension textBoxSize = new Dimension((int) DEFAULT_SIZE.getWidth()-6, boxAddress.getPreferredSize().height);
                    content.add(boxAddress);
                    boxAddress.setMaximumSize(textBoxSize);
                    boxAddress.setMinimumSize(textBoxSize);
                    boxAddress.setPreferredSize(textBoxSize);
                    content.add(Box.createRigidArea(SPACER_SIZE));
                    content.add(Box.createRigidArea(SPACER_SIZE));
                    content.add(new JLabel("Enter server port:"));
                    boxPort = new JTextField() {
                        {
                            // Prefilled from `pi`'s stored port, again before the listener is
                            // attached.
                            this.setText(pi.getInfoFloatServerPort());
                            this.getDocument().addDocumentListener(floatLicenseBoxListener);
                            this.setInputVerifier(floatLicenseBoxVerifier);
                        }
                    };
                    content.add(boxPort);
                    boxPort.setMaximumSize(textBoxSize);
                    boxPort.setMinimumSize(textBoxSize);
                    boxPort.setPreferredSize(textBoxSize);
                    // Both boxes exist at this point, so the initial Try Lease state can be
                    // computed from the prefilled values.
                    buttonTryServer.setEnabled(validateFloatLicenseSettings());
                    for(Component comp:content.getComponents()) {
                        if(comp instanceof JComponent) {
                            ((JComponent)comp).setAlignmentX(Component.LEFT_ALIGNMENT);
                        }
                    }
                }
                // Valid only when neither box has leading or trailing whitespace and both are
                // non-empty. For example, " host" fails the whitespace test; "host" with an empty
                // port gives 4 * 0 = 0 and fails; "host" with "8080" gives 4 * 4 = 16 and passes.
                private boolean validateFloatLicenseSettings() {
                    final boolean boxAddressNotTrimmed = boxAddress.getText().matches("^\\s.*") || boxAddress.getText().matches(".*\\s$");
                    final boolean boxPortNotTrimmed = boxPort.getText().matches("^\\s.*") || boxPort.getText().matches(".*\\s$");
                    if(boxAddressNotTrimmed || boxPortNotTrimmed) {
                        return false;
                    }
                    if(boxAddress.getText().length() * boxPort.getText().length() == 0) {
                        return false;
                    }
                    return true;
                }
            });
        }
    }
    
    /**
     * Describes why a lease failed using the cached server info. It shows nothing when no info is
     * cached. The first lines always give address:port and status, followed by status-specific
     * advice.
     */
    public static void displayFloatingError(final Component parentComponent, final ProductInstance pi) {
        final FloatingServerInfo fsi = pi.getCachedFloatingServerInfo();
        if(fsi == null) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("Failed to lease floating license from ").append(fsi.getAddress()).append(":").append(fsi.getPort());
        sb.append("\n");
        sb.append("Server status: ").append(fsi.getStatus());
        // Active server with free licenses: error code 16 gets clock advice; any other non-null
        // code except 1 is shown with its code and message; a null error or code 1 falls through
        // to the version-mismatch text with this product's version.
        if(fsi.getStatus().equals(FloatingServerInfo.Status.Active) && fsi.getPoolAvailable()>0) {
            sb.append("\n");
            if(fsi.getLexError() != null && fsi.getLexError().getCode()==16) {
                sb.append("It appears your system clock is out of sync.");
                sb.append("\n");
                sb.append("Please try to resync or update your system clock and try again.");
            } else if(fsi.getLexError() != null && fsi.getLexError().getCode()!=1) {
                sb.append("Error ").append(fsi.getLexError().getCode());
                sb.append("\n");
                sb.append(fsi.getLexError().getMessage());
                sb.append("\n");
                sb.append("Please contact support@vendor.example");
            } else {
                sb.append("It appears you are trying to connect to a server for a different version of ValsaFen.");
                sb.append("\n");
                sb.append("Your version is: ").append(pi.getInfoProduct().version());
                sb.append("\n");
                sb.append("If you believe your floating server details to be correct, please contact support@vendor.example");
            }
        } else if(fsi.getStatus().equals(FloatingServerInfo.Status.Active) && fsi.getPoolAvailable()==0) {
            sb.append("\n");
            sb.append("No available licenses left in the server pool. Please release some of the leased licenses.");
        } else if(fsi.getStatus().equals(FloatingServerInfo.Status.Inactive)) {
            sb.append("\n");
            sb.append("There seems to be a problem with the server license. Please contact support@vendor.example");
        } else if(fsi.getStatus().equals(FloatingServerInfo.Status.Offline)) {
            if(!fsi.isServerReachable22()) {
                sb.append("\n");
                sb.append("The server appears to be unreachable.");
                sb.append("\n");
                sb.append("Please check address and that no firewall is blocking it.");
            } else if(!fsi.isServerReachablePort()) {
                sb.append("\n");
                sb.append("Port ").append(fsi.getPort()).append(" is not reachable.");
                sb.append("\n");
                sb.append("The server machine however is generally online and can be reached.");
                sb.append("\n");
                sb.append("Please check that the port is correct and that no firewall is blocking it.");
            }
        }
        // Wrapped as HTML at width 350 and shown through a new `JOptionMessageHandler` parented to
        // the given component.
        String message = JOptionMessageHandler.wrapHTMLMessage(sb.toString(), 350);
        new JOptionMessageHandler().showMessageDialog(parentComponent, message, "Floating license error", JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Tells the user the licensing server cannot be reached and lists the two licensing hosts that
     * must be open on ports 80 and 443. Being static, it is called from this dialog's handlers as
     * well as from other code.
     */
    public static void displayLicenseServerConnectivityError(final Component parentComponent) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Your machine can not access the licensing server.");
        sb.append("\n");
        sb.append("\n").append("Please ask your network administrator to check that the following addresses are accessible on ports 80 and 443:");
        // Each host goes on its own line, prefixed with a bullet character.
        sb.append("\n").append("\u2022 cryptlex.com");
        sb.append("\n").append("\u2022 api.cryptlex.com");
        String message = JOptionMessageHandler.wrapHTMLMessage(sb.toString(), 300);
        new JOptionMessageHandler().showMessageDialog(parentComponent, message, "Floating license error", JOptionPane.ERROR_MESSAGE);
    }

}

/*
 * Shows a modal dialog for registering a license, with two cards: online key activation and
 * offline activation through request and response files. An "Advanced" menu lists every card
 * except the one on screen. Choosing a card rebuilds that card's panel from the current license
 * state before showing it. Each button works on one shared ProductInstance, `pi`: it sets the key,
 * calls an online or offline activate, generate or release operation, reports the outcome in a
 * message box titled with the current card's text, then refreshes which controls are enabled.
 * getInstance builds the dialog lazily and dispose clears it, so each reopening starts from fresh
 * state. A static helper reports that the license server cannot be reached.
 */
package uk.co.weltevik.minerva.guicomponents.licensemanager;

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

import org.json.JSONObject;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogPluginGC;
import uk.co.weltevik.minerva.guicomponents.util.MinervaFileFilter;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.product.ProductInfo;
import uk.co.weltevik.minerva.util.product.ProductInstance;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public final class LicenseManagerDialog extends JDialog {

  /**
   * Singleton reference; it stays null until getInstance builds the dialog and is reset to null by
   * dispose, so the next getInstance builds a new dialog.
   */
  private static LicenseManagerDialog instance = null;

  /**
   * Built once when the class loads, by scaling the shared question icon to 20x20; every help
   * label on the offline card reuses it.
   */
  private static final ImageIcon QUESTION_ICON = new ImageIcon(GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING));
  private static final Dimension SPACER_SIZE = new Dimension(5, 5);
  /**
   * The width of 350 sets the width of both key fields (350 - 6 = 344) and the width of the card
   * holder after a repack; the height of 250 is not read in this class.
   */
  private static final Dimension DEFAULT_SIZE = new Dimension(350, 250);

  /**
   * Read once when the dialog is built. Every listener reads and changes this same object, so a
   * change made by one button is seen by the checks the others make.
   */
  private final ProductInstance pi = Environment.getProductInstance();

  // Advanced menu and related stuff
  // <editor-fold defaultstate="collapsed">
  private final HashMap<Card, JPanel> cardsToPanels = new HashMap<>();

  /**
   * Holds one menu item per card, filled in the constructor before the first updateMenu, which
   * looks items up here when it rebuilds the menu.
   */
  private final HashMap<Card, AdvancedMenuItem> cardsToMenuItems = new HashMap<>();
  /**
   * The menu always lists the cards other than the shown one, so selecting an item is the only way
   * to switch cards.
   */
  private class AdvancedMenu extends JMenu {

    public AdvancedMenu() {
      super("Advanced");
    }

    /**
     * Switches cards without resizing; the constructor uses it because it calls pack() itself
     * afterwards.
     */
    public final void updateMenu(Card card) {
      updateMenu(card, false);
    }

    /**
     * First rebuilds the chosen card's panel so it matches the current state of `pi`. It then
     * refills the menu with the other cards, puts the new panel in the holder and records
     * currentCard, which every message box uses as its title. With repack the height is recomputed
     * for the new content while the width stays 350. Example: going to "Offline Activation" leaves
     * only "Key Activation" in the menu.
     */
    public final void updateMenu(Card card, boolean repack) {
      // re-generate it
      generateCardPanels(card);
      // update menu items
      removeAll();
      for (Card c : Card.values()) {
        // The shown card is left out, so the menu never offers a switch to the card already on
        // screen.
        if (!Objects.equals(c, card)) {
          add(cardsToMenuItems.get(c));
        }
      }
      // update card
      panelCardsHolder.removeAll();
      // The holder keeps only one child, so the CardLayout shows it with no call to show().
      panelCardsHolder.add(cardsToPanels.get(card));
      panelCardsHolder.paintAll(panelCardsHolder.getGraphics());
      // Set on every switch; the message boxes read it for their titles, so it must never be null
      // once a button can be clicked.
      currentCard = card;
      if (repack) {
        // Clearing the fixed size first makes getPreferredSize compute a height from the new panel
        // instead of returning the earlier fixed value.
        panelCardsHolder.setPreferredSize(null);
        panelCardsHolder.setPreferredSize(new Dimension(DEFAULT_SIZE.width, panelCardsHolder.getPreferredSize().height));
        // The dialog is not resizable, so this pack is the only place the window size follows a
        // card switch.
        getInstance().pack();
      }
    }
  }

  /**
   * Each item switches to its own card and repacks, so the dialog height fits the content of that
   * card.
   */
  private class AdvancedMenuItem extends JMenuItem {

    public AdvancedMenuItem(Card card) {
      super(card.getText());
      addActionListener(e -> advancedMenu.updateMenu(card, true));
    }
  }
  /**
   * Declared before menuBar because field initializers run in text order, and the menu bar's
   * initializer adds this menu.
   */
  private AdvancedMenu advancedMenu = new AdvancedMenu();
  /**
   * The instance initializer of this anonymous subclass puts the Advanced menu on the bar as the
   * bar is built.
   */
  private final JMenuBar menuBar = new JMenuBar() {
    {
      add(advancedMenu);
      advancedMenu.setArmed(true);
    }
  };
  /**
   * The order of the constants sets the order of the menu items and of the constructor loop that
   * creates them.
   */
  private enum Card {
    KeyActivation("Key Activation"),
    OfflineActivation("Offline Activation");

    private Card(String text) {
      this.text = text;
    }
    private final String text;

    public String getText() {
      return text;
    }
  }
  /**
   * Null until the constructor's first updateMenu call.
   */
  private Card currentCard;
  // </editor-fold>

  private final JPanel panelCardsHolder;

  /**
   * Its listener calls the overridden dispose, so closing through this button also clears the
   * singleton.
   */
  private final JButton buttonClose;

  // Constructor.
  private LicenseManagerDialog() {
    // Construct the dialog.
    super(MinervaMainFrame.getInstance(), "Register License", true);
    // The steps run in a set order: both card panels are built, then the menu items, then
    // updateMenu shows Key Activation, and only then is the window packed and placed, so pack sees
    // the final content.
    this.setLayout(new BorderLayout());

    // DIALOG - CENTER
    panelCardsHolder = new JPanel(new CardLayout());
    this.add(panelCardsHolder, BorderLayout.CENTER);

    // DIALOG - SOUTH
    // Construct the buttons panel and add it to the dialog.
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new BorderLayout());
    // The wrapper's default FlowLayout keeps Close at its preferred size at the east edge instead
    // of stretching it across the row.
    JPanel wrapperSaveClose = new JPanel();{
      buttonClose = new JButton("Close") {
        {
          addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              // Close the dialog.
              dispose();
            }
          });
        }

      };
      wrapperSaveClose.add(buttonClose);
      buttonsPanel.add(wrapperSaveClose, BorderLayout.EAST);      
    }     
    this.add(buttonsPanel, BorderLayout.SOUTH);

    // Closing the window also goes through the overridden dispose, so the singleton is cleared
    // whichever way the dialog closes.
    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    // Null builds every card, so cardsToPanels holds a panel for each card before any menu item or
    // updateMenu call looks one up.
    generateCardPanels(null);
    setJMenuBar(menuBar);
    // With resizing off, the size changes only through pack, in the constructor and in updateMenu
    // with repack.
    this.setResizable(false);
    // ADVANCED MENU & LAYOUT STUFF
    // <editor-fold defaultstate="collapsed">
    for (Card card : Card.values()) {
      cardsToMenuItems.put(card, new AdvancedMenuItem(card));
    }
    // The dialog opens on Key Activation; that card's panel is built a second time here, so it
    // reflects `pi` as it is now.
    advancedMenu.updateMenu(Card.KeyActivation);
    // </editor-fold>

    pack();

    // Centred over the main frame, which is also the dialog's owner.
    this.setLocationRelativeTo(MinervaMainFrame.getInstance());
  }

  /**
   * Hides the dialog, then frees it, then drops the singleton, so a later getInstance builds the
   * panels again from the current license state.
   */
  @Override
  public void dispose(){
    this.setVisible(false);
    super.dispose();
    // force disposal
    instance = null;
  }

  /**
   * The first call, and the first call after dispose, runs the constructor, which builds both
   * cards and lays the dialog out.
   */
  public static LicenseManagerDialog getInstance() {
    if (instance == null) {
      instance = new LicenseManagerDialog();
    }
    return instance;
  }

  /**
   * With null every card is rebuilt; otherwise only the named one. The map entry is replaced, but
   * the holder keeps showing the old panel until updateMenu swaps the new one in.
   */
  public void generateCardPanels(final Card singleCard) {
    if (null == singleCard || Card.KeyActivation.equals(singleCard)) {
      cardsToPanels.put(Card.KeyActivation,
              // CARD KEY ACTIVATION
              // <editor-fold defaultstate="collapsed">
              new JPanel() {
        // Kept as fields so the button listeners and enableDisableControls can reach the field
        // after the initializer has finished.
        private JTextField boxKey;
        private JButton buttonActivate;
        private JButton buttonRelease;
        {
          // layout
          setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
          JPanel content = new JPanel();
          add(content);
          content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
          content.add(new JLabel() {
            {
              String title = "Key Activation";
              setText(title);
              setFont(new Font("Tahoma", Font.BOLD, 14));
            }
          });
          content.add(Box.createRigidArea(SPACER_SIZE));

          // The field starts with the key stored in `pi`.
          content.add(new JLabel("Enter activation or floating key:"));
          boxKey = new JTextField() {
            {
              setText(pi.getInfoLicenseKey());
              // This trial-based state holds only for a moment: enableDisableControls at the end
              // of the panel's initializer replaces it.
              setEnabled(pi.isFreeTrial() || pi.isTimedTrial());
            }
          };

          // 350 - 6 = 344 wide, with the field's natural height. Setting the minimum, maximum and
          // preferred sizes to the same value makes BoxLayout give it exactly this size.
          Dimension textBoxSize = new Dimension((int)DEFAULT_SIZE.getWidth() - 6, boxKey.getPreferredSize().height);

          content.add(boxKey);
          boxKey.setMaximumSize(textBoxSize);
          boxKey.setMinimumSize(textBoxSize);
          boxKey.setPreferredSize(textBoxSize);

          buttonActivate = new JButton() {
            {
              setText("Activate");
              // Enabled unless `pi` already holds an activation key. enableDisableControls does
              // not touch this button, so its state only changes when the card is rebuilt.
              setEnabled(!pi.isActivationKey());
              addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {

                  // The trimmed key is written back into the field, so the user sees exactly the
                  // text sent for activation.
                  String key = boxKey.getText().trim();
                  boxKey.setText(key);
                  // Old messages are cleared so that any messages read below come only from this
                  // activation attempt.
                  pi.getMessages().clear();
                  pi.setInfoLicenseKey(key);
                  pi.activateKeyLicenseOnline();
                  // Success is judged by asking `pi` whether the license is valid after the online
                  // call, not by a value the call returns.
                  if (pi.isLicenseValid()) {
                    // limitFreeTrial(true) is called on success and on failure alike.
                    MinervaMainFrame.getInstance().limitFreeTrial(true);
                    // Properties are stored only on success, or in the branch below where the
                    // floating pool is empty.
                    pi.storeProperties();
                    if (pi.isFloatingKey()) {
                      String message = "Floating key license successfully activated!";
                      message = JOptionMessageHandler.wrapHTMLMessage(message, 300);

                      JOptionPane.showMessageDialog(
                              instance,
                              message,
                              currentCard.getText(),
                              JOptionPane.INFORMATION_MESSAGE);
                    } else {
                      JOptionPane.showMessageDialog(
                              instance,
                              "License successfully activated!",
                              currentCard.getText(),
                              JOptionPane.INFORMATION_MESSAGE);
                    }
                  } else {
                    MinervaMainFrame.getInstance().limitFreeTrial(true);
                    ProductInfo pinfo = ProductInfo.getInstance();
                    // A key starting with "FLOAT" while the pool reports empty counts as a
                    // deferred lease: the key is still saved and an explanation is shown.
                    if (pi.getInfoLicenseKey().startsWith("FLOAT") && pinfo.isFloatingKeyPoolEmpty()) {
                      String message = "This floating key is fully leased out at the moment";
                      message = message + "\n" + "The key is saved and a license will be leased automatically when you launch weltevik.ai modeller the next time, provided a license is available in the pool";
                      message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                      pi.storeProperties();// <<< save the key
                      JOptionPane.showMessageDialog(
                              getInstance(),
                              message,
                              currentCard.getText(),
                              JOptionPane.ERROR_MESSAGE);

                    } else {
                      // The result of the server check is logged, and its "accessible" flag picks
                      // the message when `pi` has no specific one.
                      JSONObject connectivityCheck = ProductInstance.isLicenseServerAccessible();
                      Logger.log(connectivityCheck);
                      String message = "License activation failed";
                      // The message is chosen in this order: first the messages from `pi`, sorted
                      // and without repeats by the TreeSet and joined by newlines (for example
                      // "b","a","a" gives "a\nb"), unless they include the generic "(1) Unknown
                      // error!"; then the unreachable-server text; otherwise the default failure
                      // text.
                      if (!pi.getMessages().isEmpty() && !pi.getMessages().contains("(1) Unknown error!")) {
                        message = new TreeSet<>(pi.getMessages()).stream().collect(Collectors.joining("\n"));
                      } else if (!connectivityCheck.optBoolean("accessible")) {
                        message = "weltevik.ai modeller could not connect to license server";
                      }
                      message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                      JOptionPane.showMessageDialog(
                              getInstance(),
                              message,
                              currentCard.getText(),
                              JOptionPane.ERROR_MESSAGE);
                    }
                  }
                  // Updates the key field for the new key type; the Activate and Release buttons
                  // keep their states.
                  enableDisableControls();
                }
              });
            }
          };
          content.add(buttonActivate);

          content.add(Box.createRigidArea(SPACER_SIZE));

          content.add(new JLabel("Release license to enable activation on another machine:"));
          // Release has no enable rule in this card, so it can always be clicked.
          buttonRelease = new JButton() {
            {
              setText("Release");
              addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                  pi.getMessages().clear();
                  // Properties are stored whatever the outcome; success means the license is no
                  // longer valid after the release call.
                  pi.releaseKeyLicenseOnline();
                  pi.storeProperties();
                  if (!pi.isLicenseValid()) {
                    MinervaMainFrame.getInstance().limitFreeTrial(true);
                    // Shows whatever key `pi` keeps after the release.
                    boxKey.setText(pi.getInfoLicenseKey());

                    JOptionPane.showMessageDialog(
                            instance,
                            "License successfully released!",
                            currentCard.getText(),
                            JOptionPane.INFORMATION_MESSAGE);
                  } else {
                    JSONObject connectivityCheck = ProductInstance.isLicenseServerAccessible();
                    Logger.log(connectivityCheck);
                    String message = "License release failed.";
                    message = message + "\n";
                    // The failure text lists likely causes, and adds a line about the connection
                    // only when the server check reports it cannot be reached.
                    message = message + "This may happen if:\n- license is not active at the moment\n- was activated by another user on this machine\n- was activated with significantly different hardware configuration";
                    if (!connectivityCheck.optBoolean("accessible")) {
                      message = message + "\n- weltevik.ai modeller could not connect to license server";
                    }
                    message = message + "\n";
                    message = message + "Please restart weltevik.ai modeller and try again.";                    
                    // Specific messages from `pi` replace the whole composed explanation, using
                    // the same filtering as the activation path.
                    if (!pi.getMessages().isEmpty() && !pi.getMessages().contains("(1) Unknown error!")) {
                      message = new TreeSet<>(pi.getMessages()).stream().collect(Collectors.joining("\n"));
                    }
                    // Wrapped at 350 rather than 300 to fit the longer multi-line explanation.
                    message = JOptionMessageHandler.wrapHTMLMessage(message, 350);

                    JOptionPane.showMessageDialog(
                            instance,
                            message,
                            currentCard.getText(),
                            JOptionPane.ERROR_MESSAGE);
                  }
                  enableDisableControls();
                }
              });
            }
          };
          content.add(buttonRelease);

          // align all
          for (Component comp : content.getComponents()) {
            if (comp instanceof JComponent) {
              ((JComponent)comp).setAlignmentX(Component.LEFT_ALIGNMENT);
            }
          }

          // Sets the final enabled state of the key field from the key type in `pi`, replacing the
          // trial-based value set when the field was built.
          enableDisableControls();
        }

        // The key can be edited only when `pi` holds neither an activation key nor a floating key.
        private void enableDisableControls() {
          boxKey.setEnabled(
                  !pi.isActivationKey()
                  && !pi.isFloatingKey()
          );
        }
      });
      // </editor-fold>

    }

    if (null == singleCard || Card.OfflineActivation.equals(singleCard)) {
      cardsToPanels.put(Card.OfflineActivation,
              // CARD OFFLINE ACTIVATION
              // <editor-fold defaultstate="collapsed">
              new JPanel() {
        // Kept as fields because the document listener and each button listener enable and disable
        // the other controls.
        private JTextField boxKey;
        private JButton buttonGenerate;
        private JButton buttonBrowse;
        private JButton buttonRelease;
        {
          // CONTENT PANEL
          setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
          final JPanel content = new JPanel();
          add(content);
          content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
          content.add(new JLabel() {
            {
              setText("Offline Activation");
              setFont(new Font("Tahoma", Font.BOLD, 16));
            }
          });
          content.add(Box.createRigidArea(SPACER_SIZE));

          content.add(new JLabel("Enter key:"));
          boxKey = new JTextField() {
            {
              // The trimmed key is shown unless trimming leaves nothing, in which case the raw
              // value is kept (for example, "  " stays "  ").
              String key = pi.getInfoLicenseKey().trim();
              if (key.isEmpty()) {
                key = pi.getInfoLicenseKey();
              }
              setText(key);
              // Editing is locked while an activation key is in place.
              setEnabled(!pi.isActivationKey());

              // Added after setText, so the listener does not fire while buttonGenerate and
              // buttonBrowse are still null. After that, every edit enables both buttons only when
              // `pi` has no activation key and the field holds non-blank text.
              getDocument().addDocumentListener(
                      new DocumentListener() {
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
                  buttonGenerate.setEnabled(
                          !pi.isActivationKey()
                          && !boxKey.getText().trim().isEmpty()
                  );
                  buttonBrowse.setEnabled(
                          !pi.isActivationKey()
                          && !boxKey.getText().trim().isEmpty()
                  );
                }
              });
            }
          };
          // Same fixed 344-pixel width as the online key field, so both cards line up when
          // switched.
          Dimension textBoxSize = new Dimension((int)DEFAULT_SIZE.getWidth() - 6, boxKey.getPreferredSize().height);
          content.add(boxKey);
          boxKey.setMaximumSize(textBoxSize);
          boxKey.setMinimumSize(textBoxSize);
          boxKey.setPreferredSize(textBoxSize);

          // STEP 1
          content.add(Box.createRigidArea(SPACER_SIZE));
          // A header row holds the step label and a clickable help icon. setMaximumSize below pins
          // the row to its preferred size so BoxLayout does not stretch it.
          content.add(new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
            {
              add(new JLabel("Generate offline activation signature"));
              add(Box.createRigidArea(new Dimension(5, 5)));
              add(new JLabel() {
                {
                  // The hand cursor signals that the icon is clickable; the mouse listener shows
                  // the help text for this step.
                  setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                  setIcon(QUESTION_ICON);
                  addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                      String message = "In order to activate weltevik.ai modeller offline, you need to:";
                      message = message + "\n";
                      message = message + "1) Enter your valid License Key into the text field above";
                      message = message + "\n";
                      message = message + "2) Press 'Generate' to save your computer's signature file";
                      message = message + "\n";
                      message = message + "3) Email this signature file to support@vendor.example";
                      message = JOptionMessageHandler.wrapHTMLMessage(message, 300);

                      JOptionPane.showMessageDialog(
                              getInstance(),
                              message,
                              currentCard.getText(),
                              JOptionPane.INFORMATION_MESSAGE);
                    }
                  });
                }
              });
              setMaximumSize(getPreferredSize());
            }
          });

          buttonGenerate = new JButton() {
            {
              setText("Generate");
              addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {

                  // Trimmed and written back, as on the online card, so the key given to `pi`
                  // matches the field.
                  String key = boxKey.getText().trim();
                  boxKey.setText(key);
                  // The chooser opens in the folder used last for offline files, which is kept in
                  // properties.
                  MinervaFileFilter filter = new MinervaFileFilter(
                          FileHandler.getOfflineActivationExtensions(),
                          "Offline Activation",
                          MinervaProperties.getProperty("uk.co.weltevik.miverva.offlineLicenceDir"));
                  // A null or empty path means the user cancelled, so nothing is saved and no
                  // state changes.
                  String file2save = filter.getFileToSave(MinervaMainFrame.getInstance());
                  if (file2save == null || file2save.isEmpty()) {
                    return;
                  }
                  // Adds the "oar" extension to the chosen name.
                  file2save = FileHandler.appendFileExtension(file2save, "oar");
                  // getCanonicalFile throws IOException for names the file system rejects; in that
                  // case an error is shown and neither the folder nor the key is saved.
                  try {
                    // validates the file name
                    new File(file2save).getCanonicalFile();
                  } catch (IOException ex) {
                    String message = "Failed to generate offline request file:";
                    message = message + "\n";
                    message = message + "Invalid file name";
                    message = JOptionMessageHandler.wrapHTMLMessage(message, 300);

                    JOptionPane.showMessageDialog(
                            getInstance(),
                            message,
                            currentCard.getText(),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                  }
                  // save latest path
                  MinervaProperties.setProperty("uk.co.weltevik.miverva.offlineLicenceDir",
                          (new File(file2save)).getParentFile().getPath());

                  // The key is set in `pi` before offlineGenerate, so the request is built from
                  // the typed key, and messages are cleared so a failure reports only this call.
                  pi.getMessages().clear();
                  pi.setInfoLicenseKey(key);
                  if (pi.offlineGenerate(file2save)) {
                    String message = "Offline request file generated!";
                    message = message + "\n";
                    message = message + "Please send it to support@vendor.example for activation.";
                    message = JOptionMessageHandler.wrapHTMLMessage(message, 300);

                    JOptionPane.showMessageDialog(
                            getInstance(),
                            message,
                            currentCard.getText(),
                            JOptionPane.INFORMATION_MESSAGE);
                  } else {
                    String message = "Failed to generate offline request file:";
                    message = message + "\n";
                    // Messages are joined in the order `pi` stores them; unlike the online card
                    // they are not sorted or stripped of repeats.
                    message = message + pi.getMessages().stream().collect(Collectors.joining("\n"));
                    message = JOptionMessageHandler.wrapHTMLMessage(message, 300);

                    JOptionPane.showMessageDialog(
                            getInstance(),
                            message,
                            currentCard.getText(),
                            JOptionPane.ERROR_MESSAGE);
                  }
                }
              });
            }
          };
          content.add(buttonGenerate);

          // STEP 2
          content.add(Box.createRigidArea(SPACER_SIZE));
          content.add(new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
            {
              add(new JLabel("Activate using offline activation code file"));
              add(Box.createRigidArea(new Dimension(5, 5)));
              add(new JLabel() {
                {
                  setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                  setIcon(QUESTION_ICON);
                  addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                      String message = "Once you have received your offline activation code file from support@vendor.example, you can activate your copy of weltevik.ai modeller by pressing 'Browse' and selecting this offline activation code file";
                      message = JOptionMessageHandler.wrapHTMLMessage(message, 300);

                      JOptionPane.showMessageDialog(
                              getInstance(),
                              message,
                              currentCard.getText(),
                              JOptionPane.INFORMATION_MESSAGE);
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
                  String key = boxKey.getText().trim();
                  boxKey.setText(key);
                  MinervaFileFilter filter = new MinervaFileFilter(
                          FileHandler.getOfflineActivationExtensions(),
                          "Offline Activation",
                          MinervaProperties.getProperty("uk.co.weltevik.miverva.offlineLicenceDir")
                  );

                  // Opens an existing response file; cancelling returns before any state changes.
                  String file2open = filter.getFileToOpen(MinervaMainFrame.getInstance());
                  if (file2open == null || file2open.isEmpty()) {
                    return;
                  }
                  // save latest path
                  MinervaProperties.setProperty("uk.co.weltevik.miverva.offlineLicenceDir",
                          (new File(file2open)).getParentFile().getPath());

                  pi.getMessages().clear();
                  pi.setInfoLicenseKey(key);
                  // The typed key is set in `pi` just before this call, so activation is tried
                  // against that key.
                  if (pi.offlineActivate(file2open)) {
                    MinervaMainFrame.getInstance().limitFreeTrial(true);
                    JOptionPane.showMessageDialog(
                            instance,
                            "License successfully activated!",
                            currentCard.getText(),
                            JOptionPane.INFORMATION_MESSAGE);
                  } else {
                    // limitFreeTrial(true) is called after both outcomes, as in the online paths.
                    MinervaMainFrame.getInstance().limitFreeTrial(true);
                    String message = "License could not be activated with key `"
                            + pi.getInfoLicenseKey() + "`:";
                    message = message + "\n";
                    message = message + pi.getMessages().stream().collect(Collectors.joining("\n"));
                    message = message + "\n";
                    message = message + "Please contact support@vendor.example";
                    message = JOptionMessageHandler.wrapHTMLMessage(message, 300);

                    JOptionPane.showMessageDialog(
                            getInstance(),
                            message,
                            currentCard.getText(),
                            JOptionPane.ERROR_MESSAGE);
                  }
                  // After either outcome the controls follow the activation state: once activated,
                  // the key, Generate and Browse are disabled and Release is enabled. Unlike the
                  // document listener, this check ignores whether the field is blank.
                  boxKey.setEnabled(!pi.isActivationKey());
                  buttonGenerate.setEnabled(!pi.isActivationKey());
                  buttonBrowse.setEnabled(!pi.isActivationKey());
                  buttonRelease.setEnabled(pi.isActivationKey());
                }
              });
            }
          };
          content.add(buttonBrowse);

          // STEP 3
          content.add(Box.createRigidArea(SPACER_SIZE));
          content.add(new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
            {
              add(new JLabel("Release license and save deactivation confirmation signature"));
              add(Box.createRigidArea(new Dimension(5, 5)));
              add(new JLabel() {
                {
                  setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                  setIcon(QUESTION_ICON);
                  addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                      String message = "In order to move your weltevik.ai modeller copy with your current License Key to another machine, you need to:";
                      message = message + "\n";
                      message = message + "1) Click 'Release' to save the deactivation confirmation file";
                      message = message + "\n";
                      message = message + "2) Send this file to support@vendor.example";
                      message = JOptionMessageHandler.wrapHTMLMessage(message, 300);

                      JOptionPane.showMessageDialog(
                              getInstance(),
                              message,
                              currentCard.getText(),
                              JOptionPane.INFORMATION_MESSAGE);
                    }
                  });
                }
              });
              setMaximumSize(getPreferredSize());
            }
          });

          // Writes a deactivation file, using the same chooser, extension and file-name check as
          // Generate.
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
                          MinervaProperties.getProperty("uk.co.weltevik.miverva.offlineLicenceDir"));
                  String file2save = filter.getFileToSave(MinervaMainFrame.getInstance());
                  if (file2save == null || file2save.isEmpty()) {
                    return;
                  }
                  file2save = FileHandler.appendFileExtension(file2save, "oar");
                  try {
                    // validates the file name
                    new File(file2save).getCanonicalFile();
                  } catch (IOException ex) {
                    String message = "Failed to generate offline request file:";
                    message = message + "\n";
                    message = message + "Invalid file name";
                    message = JOptionMessageHandler.wrapHTMLMessage(message, 300);

                    JOptionPane.showMessageDialog(
                            getInstance(),
                            message,
                            currentCard.getText(),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                  }
                  // save latest path
                  MinervaProperties.setProperty("uk.co.weltevik.miverva.offlineLicenceDir",
                          (new File(file2save)).getParentFile().getPath());

                  pi.getMessages().clear();
                  pi.setInfoLicenseKey(key);
                  // On success the field and the key in `pi` are both cleared. Clearing the field
                  // fires the document listener, which disables Generate and Browse because the
                  // text is now blank.
                  if (pi.offlineRelease(file2save)) {
                    MinervaMainFrame.getInstance().limitFreeTrial(true);
                    boxKey.setText("");
                    // The key is cleared only in memory here; this handler makes no
                    // storeProperties call.
                    pi.setInfoLicenseKey("");

                    String message = "Offline request file generated!";
                    message = message + "\n";
                    message = message + "Please send it to support@vendor.example to confirm deactivation.";
                    message = JOptionMessageHandler.wrapHTMLMessage(message, 300);

                    JOptionPane.showMessageDialog(
                            getInstance(),
                            message,
                            currentCard.getText(),
                            JOptionPane.INFORMATION_MESSAGE);
                  } else {
                    String message = "Failed to generate offline request file:";
                    message = message + "\n";
                    message = message + pi.getMessages().stream().collect(Collectors.joining("\n"));
                    message = JOptionMessageHandler.wrapHTMLMessage(message, 300);

                    JOptionPane.showMessageDialog(
                            getInstance(),
                            message,
                            currentCard.getText(),
                            JOptionPane.ERROR_MESSAGE);
                  }
                  // Applies the same enable rules as the document listener and the initial setup,
                  // so all three places agree after a release.
                  boxKey.setEnabled(!pi.isActivationKey());
                  buttonGenerate.setEnabled(
                          !pi.isActivationKey()
                          && !boxKey.getText().trim().isEmpty()
                  );
                  buttonBrowse.setEnabled(
                          !pi.isActivationKey()
                          && !boxKey.getText().trim().isEmpty()
                  );
                  buttonRelease.setEnabled(pi.isActivationKey());
                }
              });
            }
          };
          content.add(buttonRelease);
          // Initial states: the key is editable and Generate and Browse work only without an
          // activation key, and the last two also need a non-blank key; Release is offered only
          // when activated.
          boxKey.setEnabled(!pi.isActivationKey());
          buttonGenerate.setEnabled(
                  !pi.isActivationKey()
                  && !boxKey.getText().trim().isEmpty()
          );
          buttonBrowse.setEnabled(
                  !pi.isActivationKey()
                  && !boxKey.getText().trim().isEmpty()
          );
          buttonRelease.setEnabled(pi.isActivationKey());

          // align all
          for (Component comp : content.getComponents()) {
            // Left-aligns every child in the BoxLayout column, as on the online card.
            if (comp instanceof JComponent) {
              ((JComponent)comp).setAlignmentX(Component.LEFT_ALIGNMENT);
            }
          }

          {
            // same size
            int maxButtonWidth = 0;
            // Finds the largest preferred width and height among the three buttons; for example,
            // widths of 85, 75 and 80 at height 26 make every button 85x26.
            int maxButtonHeight = 0;
            JButton[] buttons = {buttonGenerate, buttonBrowse, buttonRelease};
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
            for (JButton button : buttons) {
              // Setting the preferred, maximum and minimum sizes makes BoxLayout draw every button
              // at the shared size instead of stretching or shrinking it.
              button.setPreferredSize(size);
              button.setMaximumSize(size);
              button.setMinimumSize(size);
            }
          }
        }
      });
      // </editor-fold>

    }
  }

  /**
   * Builds a newline-separated message with one bulleted line per host that must be reachable,
   * wraps it at 300, and shows it as an error over the given parent component.
   */
  public static void displayLicenseServerConnectivityError(Component parentComponent) {
    StringBuilder sb = new StringBuilder();
    sb.append("Your machine can not access the licensing server.");
    sb.append("\n");
    // Ports 80 and 443 are the standard HTTP and HTTPS ports.
    sb.append("\n").append("Please ask your network administrator to check that the following addresses are accessible on ports 80 and 443:");
    // Each entry becomes one bullet line in the message.
    String[] addresses ={
      "api.cryptlex.com", "52.223.22.71", "35.71.188.31"
      };
    // Each host goes on its own line, after a bullet character and a space.
    for (String addr : addresses) {
      sb.append("\n").append("•" + " " + addr);
    }
    // Wrapped as HTML so the newlines show as separate lines in the message box.
    String message = JOptionMessageHandler.wrapHTMLMessage(sb.toString(), 300);

    (new JOptionMessageHandler()).showMessageDialog(
            parentComponent,
            message,
            "Server connectivity error",
            JOptionPane.ERROR_MESSAGE);
  }
}

/*
 * Shows a panel of start-up actions in a modal dialog and collects the user's choice. The
 * constructor builds the widgets in jbInit and, for a free-trial product, first shows an HTML
 * notice. showModal wraps the panel in a centred modal JDialog and blocks until close disposes it.
 * OK, a double-click or Enter in the list stores the selected entry in result and the checkbox
 * state in performSameAction, which callers read afterwards through getResult and
 * isPerformSameAction. A KeyEventDispatcher, added to the global focus manager in jbInit, drives
 * the list from the keyboard and is removed again in close.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import com.sun.jna.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minervaapps.basicminerva.OpenInBrowser;

/**
 * A class to allow the user to select a default action when running the application
 */
public class OpeningActionDialog extends GUIComponent {
  
  /**
   * Both paths are built from system properties when the class loads; TOOL_HELP_FILE is the full
   * path of the manual inside APPLICATION_DIRECTORY.
   */
  public static final String APPLICATION_DIRECTORY = System.getProperty("user.home")+System.getProperty("file.separator")+"ValsaFen"; 
  public static final String TOOL_HELP_FILE = APPLICATION_DIRECTORY + System.getProperty("file.separator") + "ValsaFen 10 Desktop User Manual.pdf";
  
  /**
   * Loaded from resources beside this class; the checkbox draws these in place of the
   * look-and-feel box.
   */
  static ImageIcon checkBoxIcon = new ImageIcon(OpeningActionDialog.class.getResource("images/greySquare.jpg"));
  static ImageIcon selectedCheckBoxIcon = new ImageIcon(OpeningActionDialog.class.getResource("images/pressedSquare.jpg"));
  
  JDialog parentFrame = null;
  
  Border border1;
  
  Border border2;
  
  Border border3;
  
  /**
   * These labels serve both as list entries and as the values getResult returns, so callers
   * compare against these strings.
   */
  public static String OPENING_NO_ACTION = "No Action"; 
  
  public static String OPENING_DEFAULT = "Open Default Model";
  
  public static String OPENING_NEW = "Create New Model"; 
  
  public static String OPENING_EXAMPLE = "Open Model Library"; 
  
  public static String OPENING_FILE = "Open Existing Model";
  
  public static String OPENING_LAST = "Open Most Recent Model"; 
  
  public static String VIEW_HELP = "View ValsaFen User Manual";
  
  private ActionJList listSelection;
  
  JScrollPane scrollPane;
  
  private JCheckBox alwaysDoAction;
  
  private JLabel alwaysDoActionLabel;
  
  private JButton ok;
  
  private JButton cancel;
  
  private JEditorPane help;
  
  private boolean displayDefault = false;
  
  private boolean displayOpenLast = false;
  
  /**
   * Keeps its initial value until ok_actionPerformed runs, so Cancel or closing the window leaves
   * it unchanged.
   */
  private String result = "";
  
  private boolean performSameAction = false;
  
  private String instructions = "Please select the action you would like to perform and check\nthe box if you wish this to happen each time you run ValsaFen.\n"+
  "These options can be changed in the Application Properties\n"+
  "which can be found in the Tools menu.\n";
  
  private JTextArea instructionsTextArea;

/**
 * Kept so that close can unregister this same dispatcher from the global KeyboardFocusManager.
 */
private KeyEventDispatcher OADKED = null;
    
  public OpeningActionDialog(boolean showDefault, boolean showLastOpened) {
    this.displayDefault = showDefault;
    this.displayOpenLast = showLastOpened;
    jbInit();
    
    // Show the free trial notice, filling the template placeholders with the look and feel values
    if (!freeTrialNoticeShown && !Environment.getProductInstance().isBK() && Environment.getProductInstance().isFreeTrial()) {
      freeTrialNoticeShown = true;
      // Reads the template as a classpath resource and joins its lines with newlines.
      InputStream inputTemplate = getClass().getResourceAsStream("/uk/co/weltevik/minerva/guicomponents/util/freeTrialNotice.html");
      String html = new BufferedReader(new InputStreamReader(inputTemplate)).lines().collect(Collectors.joining("\n"));
      
      HashMap<String, Object> htmlBits = new HashMap<String, Object>();
      Color colorB = new JPanel().getBackground();
      // Example: a background of RGB 238, 238, 238 formats as #eeeeee and replaces %background%;
      // %font-size% gets the default label font size.
      String background = String.format("#%02x%02x%02x", colorB.getRed(), colorB.getGreen(), colorB.getBlue());
      htmlBits.put("background", background);
      htmlBits.put("font-size", new JLabel().getFont().getSize());
      for (String key : htmlBits.keySet()) {
        html = html.replaceAll("%" + key + "%", htmlBits.get(key) + "");
      }
      
      JEditorPane pane = new JEditorPane("text/html", html);
      pane.addHyperlinkListener(new HyperlinkListener() {
        public void hyperlinkUpdate(HyperlinkEvent e) {
          // Activated links open in the desktop browser. Failures are printed only when
          // Environment.DEBUG is set.
          if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
            try {
              Desktop.getDesktop().browse(e.getURL().toURI());
            }
            catch (IOException | URISyntaxException ex) {
              if (Environment.DEBUG) {
                ex.printStackTrace(Environment.err());
              }
            }
          }
        }
      });
      pane.setLayout(new BorderLayout());
      pane.setBorder(new EmptyBorder(0, 0, 0, 0));
      pane.setEditable(false);
      // showMessageDialog blocks until the notice is dismissed, so the constructor returns only
      // after that.
      JOptionPane.showMessageDialog(this, pane, "Expired 14 Day Trial", JOptionPane.INFORMATION_MESSAGE);
    }
  }
    
    private boolean freeTrialNoticeShown = false;
    
  /**
   * The interface initialization
   */
  private void jbInit() {
    
    instructionsTextArea = new JTextArea(instructions);
    instructionsTextArea.setOpaque(false);
    instructionsTextArea.setFont(new Font("Dialog", 0, 12));
    instructionsTextArea.setEditable(false);
    
    // Entry order depends on the product and the flags. Example: a free trial built with
    // showDefault true lists the manual, the model library, the default model and No Action. The
    // existing-file, new-model and most-recent entries appear only outside the free trial.
    Vector data = new Vector();
    data.add(OpeningActionDialog.VIEW_HELP);
    data.add(OpeningActionDialog.OPENING_EXAMPLE);
    if (!Environment.getProductInstance().isFreeTrial()) {
      data.add(OpeningActionDialog.OPENING_FILE);
      data.add(OpeningActionDialog.OPENING_NEW);
    }
    if (displayDefault) {
      data.add(OpeningActionDialog.OPENING_DEFAULT);
    }
    if (displayOpenLast && !Environment.getProductInstance().isFreeTrial()) {
      data.add(OpeningActionDialog.OPENING_LAST);
    }
    data.add(OpeningActionDialog.OPENING_NO_ACTION);
    
    listSelection = new ActionJList(data);
    
    scrollPane = new JScrollPane(listSelection);
    
    
    
    // The dispatcher sees key events for the whole application before any component does, which is
    // why it first checks that this dialog has focus.
    KeyboardFocusManager keyManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    OADKED = new KeyEventDispatcher() {
      // Returning true consumes every key press while this dialog's window is focused,
      // so the list never handles the key itself. Moving past either end passes -1 or size to
      // setSelectedIndex, which clears the selection or leaves it unchanged.
      public boolean dispatchKeyEvent(KeyEvent e) {
        // Before showModal runs, or while another window has focus, events pass through untouched.
        if (parentFrame == null || !parentFrame.isFocused()) {
          return false;
        }
        // Only KEY_PRESSED events are consumed; released and typed events still reach the focused
        // component.
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            
          if (e.getKeyCode() == KeyEvent.VK_DOWN) {
              int selectionIndex = listSelection.getSelectedIndex();
              selectionIndex++;
              listSelection.setSelectedIndex(selectionIndex);
          }
          if (e.getKeyCode() == KeyEvent.VK_UP) {
              int selectionIndex = listSelection.getSelectedIndex();
              selectionIndex--;
              listSelection.setSelectedIndex(selectionIndex);
          }
          // Enter and Escape click the OK and Cancel buttons, so they follow the same path as a
          // mouse press.
          if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            ok.doClick();
          }
          if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            cancel.doClick();
          }
          return true;
        }
        return false;
      }
    };
    keyManager.addKeyEventDispatcher(OADKED);
    
    // border1 is still null when read here, so this compound has the lowered bevel as its outer
    // border and no inner one. border3 then nests it inside the raised bevel.
    border1 = BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.white,Color.white,new Color(134, 134, 134),new Color(93, 93, 93)), border1);
    border2 = BorderFactory.createBevelBorder(BevelBorder.RAISED,Color.white,Color.white,new Color(134, 134, 134),new Color(93, 93, 93));
    border3 = BorderFactory.createCompoundBorder(border2,border1);
    
    
    scrollPane.setBorder(border3);
    
    listSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Starts on the first entry, so pressing OK without clicking still yields a result.
    listSelection.setSelectedIndex(0);
    
    // ActionJList fires this on a double-click or a released Enter, so either acts like OK.
    listSelection.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        ok_actionPerformed(ae);
      }
    });
    
    alwaysDoAction = new JCheckBox();
    alwaysDoAction.setIcon(checkBoxIcon);
    alwaysDoAction.setSelectedIcon(selectedCheckBoxIcon);
    
    alwaysDoActionLabel = new JLabel("Perform the selected action each time I open ValsaFen?");
    
    ok = new JButton("OK");
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        ok_actionPerformed(event);
      }
    });
    cancel =new JButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        cancel_actionPerformed(event);
      }
    });
    
    
    
    help = new JEditorPane();
    help.setEditable(false);
    help.setOpaque(false);
    
    help.setContentType("text/html");
    help.setEditorKit(new HTMLEditorKit());
    ((HTMLEditorKit)help.getEditorKit()).setLinkCursor(new Cursor(Cursor.HAND_CURSOR));
    // Any exception from opening the manual is printed to Environment.err instead of being thrown
    // on the event thread.
    help.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate (HyperlinkEvent e) {
        try {
          if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            help_actionPerformed(e);
          }
        }
        catch (Exception exc) {
            exc.printStackTrace(Environment.err());
        }
      }
    });
    
    
    
    // Positions and sizes for these components come from the reshape calls in resizeContents.
    add(scrollPane);
    add(alwaysDoAction);
    add(alwaysDoActionLabel);
    add(instructionsTextArea);
    add(ok);
    add(cancel);
    add(help);
    
    resizeContents();
    
  }
  
  /**
   * Shows the dialog modally, waiting for user input
   */
  public void showModal(JFrame sourceFrame) {
    
    // make sure we don't get multiple frames of the same type open
    
    if (parentFrame != null) {
      // Disposing any earlier dialog means a second call cannot leave two dialogs open for this
      // panel.
      parentFrame.dispose();
    }
    
    JDialog p = new JDialog(sourceFrame);
    // Closing the window from its title bar runs close, so the key dispatcher is removed just as
    // it is on Cancel.
    p.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent we) {
        close();
      }
    });
    
    p.getContentPane().add(this);
    
    parentFrame = p;
    
    // Because the dialog is modal, p.show below blocks the caller until close disposes it; results
    // are read after showModal returns.
    parentFrame.setModal(true);
    
    p.setSize(380,340);
    
    //Center Dialog in the screen
    Dimension frameSize = parentFrame.getSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    
    // Example: on a 1920 by 1080 screen, the 380 by 340 dialog is placed at 770, 370.
    parentFrame.setLocation((screenSize.width - frameSize.width) / 2,
    (screenSize.height - frameSize.height) / 2);
    
    parentFrame.setTitle("Opening Action");
    
    p.show();
    
  }
  
  // add contents to panel
  public void resizeContents() {
    
    if(this.preResizeCodeProcessing()) {
      
      int OFFSET = 10; // border around panel
      
      // Rows stack from the top, each starting a fixed gap below the previous one's getBottom, and
      // are centred on half the panel width. Example: for a width of 380, center is 190 and the
      // 175-pixel list starts at x 103.
      int PANEL_WIDTH = getPanelWidth();
      int yPos = OFFSET;
      
      // centre between x
      int center = PANEL_WIDTH / 2;
      
      int listWidth = 175;
      int instWidth = 380;
      
      // The list is made 15 pixels wider when JNA's Platform reports macOS.
      if (Platform.getOSType() == Platform.MAC) {
          listWidth = 190;
      }
      
      // Sets up the instructions

      instructionsTextArea.reshape(center - (instWidth/2) + 15, yPos, instWidth, 65);
      yPos = getBottom(instructionsTextArea) + OFFSET;
      scrollPane.reshape(center - listWidth/2, yPos, listWidth, 120);
      yPos = getBottom(scrollPane) + OFFSET;
      
      JLabel alwaysDoActionLabel;
      int lenalwaysdoactlabel = 1;
      alwaysDoActionLabel = this.alwaysDoActionLabel;
      
      // do layout
      this.alwaysDoActionLabel.reshape(center - 150, yPos, 275, 20);
      // The checkbox sits just right of the 275-pixel label, at center + 125.
      alwaysDoAction.reshape(center - 150 + this.alwaysDoActionLabel.getWidth(), yPos, 20, 20);
      yPos = getBottom(this.alwaysDoActionLabel) + 10;
      
      int butWidth = 80;
      
      // OK ends 10 pixels left of center and Cancel starts 10 pixels right of it; each is 80
      // pixels wide.
      ok.reshape(center - (butWidth+10), yPos, butWidth ,25);
      cancel.reshape(center + 10, yPos, butWidth ,25);
      
      
      yPos = getBottom(ok) + 10;
      // The help link is pinned 45 pixels from the right edge instead of being centred.
      help.reshape(PANEL_WIDTH - 50 + 5, yPos, 40,20);
      yPos = getBottom(help) + 10;
      
    } // end preResizeCodeProcessing
  } // end resize method
  
  void ok_actionPerformed(ActionEvent e) {
      
      // getSelectedValue returns null when nothing is selected, and the cast passes that through.
      result = (String)listSelection.getSelectedValue();
    
    performSameAction = alwaysDoAction.isSelected();
      // answer starts at 0, the value of JOptionPane.OK_OPTION, so without the checkbox the dialog
      // closes at once. With the checkbox, choosing Cancel in the confirmation keeps the dialog
      // open, though result and performSameAction already hold the new values.
      int answer = 0;
    if (performSameAction)
    {
        answer = JOptionPane.showConfirmDialog(null, "You have choosen to perform the " + result + " action every time you open\n" + "ValsaFen. This selection can be changed in the Application Properties which\n"
        + "can be found in the Tools menu.","Perform Action", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
    }
    if (answer == JOptionPane.OK_OPTION)
    {
        close();
    }
  }
  
  void cancel_actionPerformed(ActionEvent e) {
    close();
  }
  void help_actionPerformed(HyperlinkEvent e) {
    displayHelp(TOOL_HELP_FILE);
    return;
  }
  
  /**
   * The filename received is already the full TOOL_HELP_FILE path, and it is passed unchanged to
   * OpenInBrowser.main.
   */
  private void displayHelp(String filename) {
      String fileSep = System.getProperty("file.separator");
      String helpPath = System.getProperty("user.home")+fileSep+
         OpeningActionDialog.APPLICATION_DIRECTORY+fileSep+filename;
    
    OpenInBrowser.main(filename);
           
    return;
  }
  
  
  public boolean isPerformSameAction() {
    return performSameAction;
  }
  
  public String getResult() {
      return result;
  }

    /**
     * JList that sends an ActionEvent, with the entry's text as its command, when an item is
     * double-clicked or Enter is released over it. It holds one listener only: addActionListener
     * replaces any earlier one, and nothing fires until one is set.
     */
    class ActionJList extends JList {
        ActionListener al;
        
        public ActionJList(Vector data) {
            super(data);
            addMouseListener( new MouseAdapter() {
                public void mouseClicked( MouseEvent mouseEvent ) {
                    
                    if (al == null) {
                        return;
                    }
                    
                    Object[] selectedValues = getSelectedValues();
                    if (selectedValues.length > 1) {
                        return;
                    }
                    if (mouseEvent.getClickCount() == 2) {
                        // 1001 is the value of ActionEvent.ACTION_PERFORMED.
                        al.actionPerformed(new ActionEvent(this, 1001, selectedValues[0].toString()));
                        mouseEvent.consume();
                    }
                }
            });
            
            addKeyListener(new KeyAdapter() {
                public void keyReleased( KeyEvent keyEvent ) {
                    
                    if (al == null) {
                       return; 
                    }
                    
                    Object[] selectedValues = getSelectedValues();
                    if (selectedValues.length > 1) {
                        return;
                    }
                    // Reacts on key release. The global dispatcher consumes only presses, so the
                    // release still arrives here while the list has focus.
                    if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                        al.actionPerformed(new ActionEvent(this, 1001, selectedValues[0].toString()));
                        keyEvent.consume();
                    }
                }
            });
            
            
            setSelectedIndex(0);
            
        }
        
        public void addActionListener(ActionListener al) {
            this.al = al;
        }
    }
    
    /**
     * Unregisters the dispatcher first so it stops taking keys, then calls destroy and disposes
     * the dialog, which ends the modal wait in showModal.
     */
    public void close() {
        
        if (OADKED != null) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(OADKED);
        }
        
        destroy();
        
        if(parentFrame!=null)
            parentFrame.dispose();
    }
 


 
}

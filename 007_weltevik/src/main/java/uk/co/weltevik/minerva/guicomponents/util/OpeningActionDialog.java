/*
 * Shows a panel that lets the user pick a startup action from a list of action strings, with a
 * checkbox to repeat that choice on later runs. The constructor builds the controls through
 * jbInit, then shows an HTML notice first when the product instance is a free trial and isBK() is
 * false. showModal wraps the panel in a modal JDialog, so the calling thread waits until close()
 * disposes it; getResult and isPerformSameAction then report the choice. Arrow, Enter and Escape
 * presses are handled by a global key dispatcher that jbInit registers and only close() removes.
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

import uk.co.weltevik.minervaapps.basicminerva.OpenInBrowser;

public class OpeningActionDialog
    extends GUIComponent {
    /**
     * Built from the user's home directory and the platform file separator; TOOL_HELP_FILE appends
     * the manual's file name inside this directory with the same separator.
     */
    public static final String APPLICATION_DIRECTORY = System.getProperty("user.home") + System.getProperty("file.separator") + "ValsaFen";
    public static final String TOOL_HELP_FILE = APPLICATION_DIRECTORY + System.getProperty("file.separator") + "ValsaFen 10 Desktop User Manual.pdf";


    /**
     * Loaded once when the class loads, from images in this class's package; the checkbox draws
     * these in place of the look-and-feel box.
     */
    static ImageIcon checkBoxIcon = new javax.swing.ImageIcon(OpeningActionDialog.class.getResource("images/greySquare.jpg"));
    static ImageIcon selectedCheckBoxIcon = new javax.swing.ImageIcon(OpeningActionDialog.class.getResource("images/pressedSquare.jpg"));

    /**
     * The modal window made by showModal; null until then. The key dispatcher acts only while this
     * window has focus, and close() disposes it.
     */
    JDialog parentFrame = null;

    Border border1;
    Border border2;
    Border border3;

    /**
     * These strings are both the list items shown and the values getResult returns, so a result
     * can be matched against these constants.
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
  * Set from the selected list item each time ok_actionPerformed runs; stays empty if OK is never
  * pressed.
  */
 private String result = "";
 private boolean performSameAction = false;

 private String instructions =
"Please select the action you would like to perform and check\n" +
"the box if you wish this to happen each time you run ValsaFen.\n" +
"These options can be changed in the Application Properties\n" +
"which can be found in the Tools menu.\n";
private JTextArea instructionsTextArea;
/**
 * Kept so close() can unregister the same dispatcher object that jbInit added to the global focus
 * manager.
 */
private KeyEventDispatcher OADKED = null;
private boolean freeTrialNoticeShown = false;

 /**
  * The two flags only decide whether the default-model and most-recent-model items join the list
  * built by jbInit.
  */
 public OpeningActionDialog(boolean showDefault, boolean showLastOpened) {
    displayDefault = showDefault;
    displayOpenLast = showLastOpened;
    jbInit();
    // The notice appears only for a free-trial instance whose isBK() is false.
    if(!freeTrialNoticeShown && !uk.co.weltevik.minerva.util.Environment.getProductInstance().isBK() && uk.co.weltevik.minerva.util.Environment.getProductInstance().isFreeTrial()) {
      freeTrialNoticeShown = true;
      InputStream inputTemplate = getClass().getResourceAsStream("/uk/co/weltevik/minerva/guicomponents/util/freeTrialNotice.html");
      String html = new BufferedReader(new InputStreamReader(inputTemplate)).lines().collect(Collectors.joining("\n"));
      
      // Template placeholders of the form %background% and %font-size% are replaced so the notice
      // matches the current look and feel.
      HashMap<String, Object> htmlBits = new HashMap();
      Color colorB = new JPanel().getBackground();
      // Formats the panel background as a hex colour, for example red 238, green 238, blue 238
      // gives #eeeeee.
      String background = String.format("#%02x%02x%02x", colorB.getRed(), colorB.getGreen(), colorB.getBlue()); 
      htmlBits.put("background", background);
      htmlBits.put("font-size", new JLabel().getFont().getSize());
      
      for(String key : htmlBits.keySet()) {
        html = html.replaceAll("%" + key + "%", htmlBits.get(key) + "");        
      }            
      
      JEditorPane pane = new JEditorPane("text/html", html);     
      pane.addHyperlinkListener(new HyperlinkListener() {
        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            // Only clicks are handled; hover enter and exit events are ignored.
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                try {
                  Desktop.getDesktop().browse(e.getURL().toURI());
                } catch (IOException|URISyntaxException ex) {
                  // A link that cannot be opened is ignored, and its stack trace is printed only
                  // in debug mode.
                  if(uk.co.weltevik.minerva.util.Environment.DEBUG) {
                    ex.printStackTrace(uk.co.weltevik.minerva.util.Environment.err());
                  }
                }
            }
        }
    });
      pane.setLayout(new BorderLayout());
      pane.setBorder(new EmptyBorder(0,0,0,0));
      pane.setEditable(false);
      // Shown modally with this panel as parent, so the constructor does not return until the
      // notice is dismissed.
      JOptionPane.showMessageDialog(this, pane, "Expired 14 Day Trial", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  private void jbInit() {
    instructionsTextArea = new JTextArea(instructions);
    instructionsTextArea.setOpaque(false);
    instructionsTextArea.setFont(new Font("Dialog", 0, 12));
    instructionsTextArea.setEditable(false);

  // only allow the option of opening last model or default model if app properties is set
  Vector data = new Vector();
  // Items are added in display order: help and library always, file and new only outside a free
  // trial, default when requested, most recent when requested and not a free trial, and No Action
  // last. For example, a free trial with both flags true lists help, library, default and No
  // Action.
  data.add(VIEW_HELP);
  data.add(OPENING_EXAMPLE);
  if(!uk.co.weltevik.minerva.util.Environment.getProductInstance().isFreeTrial()) {
    data.add(OPENING_FILE);
    data.add(OPENING_NEW);
  }
  if(displayDefault)
    data.add(OPENING_DEFAULT);
  if(displayOpenLast && !uk.co.weltevik.minerva.util.Environment.getProductInstance().isFreeTrial())
    data.add(OPENING_LAST);
  data.add(OPENING_NO_ACTION);
      listSelection = new ActionJList(data);
      scrollPane = new JScrollPane(listSelection);

      KeyboardFocusManager keyManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      // This global dispatcher captures key presses while the dialog is the focused window. It
      // returns true for those KEY_PRESSED events, so no component in the dialog receives presses
      // until close() removes it.
      OADKED = new KeyEventDispatcher() {
        public boolean dispatchKeyEvent(KeyEvent e) {
          if( e.getID() == KeyEvent.KEY_PRESSED && parentFrame != null
              && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() == parentFrame ) {
            // Down moves the selection one item forward; pressed on the last item it has no
            // effect, because JList ignores an index past the end.
            if(e.getKeyCode() == KeyEvent.VK_DOWN) {
              int selectionIndex = listSelection.getSelectedIndex();
              selectionIndex++;
              listSelection.setSelectedIndex(selectionIndex);
            }
            if(e.getKeyCode() == KeyEvent.VK_UP) {
              int selectionIndex = listSelection.getSelectedIndex();
              selectionIndex--;
              listSelection.setSelectedIndex(selectionIndex);
            }
            // Enter and Escape go through the buttons' doClick, so they take exactly the OK and
            // Cancel paths.
            if(e.getKeyCode() == KeyEvent.VK_ENTER) {
              ok.doClick();
            }
            if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
              cancel.doClick();
            }
            return true;
          }
          // Key events in any other window pass through unchanged.
          return false;
        }
      };
       keyManager.addKeyEventDispatcher(OADKED);

      border1 = BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.white,Color.white,new Color(134, 134, 134),new Color(93, 93, 93)),border1);
    border2 = BorderFactory.createBevelBorder(BevelBorder.RAISED,Color.white,Color.white,new Color(134, 134, 134),new Color(93, 93, 93));
    // border3 puts the raised bevel outside the lowered one, giving the list's scroll pane a
    // double-bevel frame.
    border3 = BorderFactory.createCompoundBorder(border2,border1);

    scrollPane.setBorder(border3);

        listSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Preselects the first item, the help entry, so OK has a value without any user selection.
        listSelection.setSelectedIndex(0);
        // Double-click or Enter in the list is treated the same as pressing OK.
        listSelection.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent ae) {
              ok_actionPerformed(ae);
          }
      });

    alwaysDoAction = new JCheckBox();
     alwaysDoAction.setIcon(checkBoxIcon);
     alwaysDoAction.setSelectedIcon(selectedCheckBoxIcon);

      alwaysDoActionLabel = new JLabel("Perform the selected action each time I open ValsaFen?");

    ok = new JButton("OK");
        ok.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    ok_actionPerformed(arg0);
                }
            }
        );
    cancel = new JButton("Cancel");
        cancel.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    cancel_actionPerformed(arg0);
                }
            }
        );

      // No text is set here; activating a link in this pane opens the user manual through
      // help_actionPerformed.
      help = new javax.swing.JEditorPane();

      help.setEditable(false);
      help.setOpaque(false);
      help.setContentType("text/html");
      help.setEditorKit(new HTMLEditorKit());
      // show a hand cursor over links to illustrate that they can be clicked
      ((HTMLEditorKit)help.getEditorKit()).setLinkCursor(new Cursor(Cursor.HAND_CURSOR));
      help.addHyperlinkListener(
          new HyperlinkListener() {
              public void hyperlinkUpdate(HyperlinkEvent e) {
                  try {
                      if (e.getEventType()
                          == HyperlinkEvent.EventType.ACTIVATED) {
                          // Any exception raised while opening the manual is printed rather than
                          // propagated into the Swing event handling.
                          help_actionPerformed(e);
                      }
                  }
                  catch (Exception exc) {
                      exc.printStackTrace(uk.co.weltevik.minerva.util.Environment.err());
                  }
              }
          });

      // Components are placed by absolute bounds in resizeContents, not by a layout manager.
      add(scrollPane);
      add(alwaysDoAction);
      add(alwaysDoActionLabel);
      add(instructionsTextArea);
      add(ok);
      add(cancel);
      add(help);
      resizeContents();
  }

    public void showModal(JFrame sourceFrame){
        if(parentFrame!= null)
        {parentFrame.dispose();}
        JDialog frame = new JDialog(sourceFrame);
        frame.getContentPane().add(this);
        parentFrame = frame;
        parentFrame.setModal(true);
        // Closing from the title bar also runs close(), so the global key dispatcher is removed on
        // that path too.
        parentFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                close();
            }
        });
        frame.setSize(380, 340);
        Dimension frameSize = parentFrame.getSize();
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the fixed 380 by 340 window; on a 1920 by 1080 screen it is placed at 770, 370.
        parentFrame.setLocation ((dimension.width - frameSize.width) / 2, (dimension.height - frameSize.height) / 2);
        parentFrame.setTitle("Opening Action");
        // For a modal dialog this call blocks until close() disposes the window.
        parentFrame.show();
    }

  /**
   * Stacks the instructions, the list, the checkbox row, the buttons and the help link from the
   * top, each placed OFFSET below the bottom of the previous one and centred on half the panel
   * width.
   */
  public void resizeContents() {
    if (preResizeCodeProcessing()) {
      int OFFSET = 10;
      final int PANEL_WIDTH = getPanelWidth();
      int yPos = OFFSET;
      int center = PANEL_WIDTH / 2;
      int listWidth = 175;
      final int instWidth = 380;
      if(Platform.getOSType() == Platform.MAC)
        listWidth = 190;

       instructionsTextArea.reshape(center - instWidth/2 + 15, yPos, instWidth, 65);
       yPos = getBottom(instructionsTextArea) + OFFSET;
       // With a panel width of 380 the centre is 190, so the 175-wide list starts at 103; on Mac
       // the list is 190 wide.
       scrollPane.reshape(center - listWidth/2, yPos, listWidth, 120);
       yPos = getBottom(scrollPane) + OFFSET;
         int lenalwaysdoactlabel = 1;
       alwaysDoActionLabel.reshape(center - 150, yPos, 275, 20);
       // The label starts 150 left of centre and the box sits directly after its 275 pixels, at
       // centre plus 125.
       alwaysDoAction.reshape(center - 150 + alwaysDoActionLabel.getWidth(), yPos, 20, 20);
       yPos = getBottom(alwaysDoActionLabel) + OFFSET;
       int butWidth = 80;
       // OK ends 10 pixels left of centre and Cancel starts 10 pixels right of it.
       ok.reshape(center - (butWidth + 10), yPos, butWidth, 25);
       cancel.reshape(center + 10, yPos, butWidth, 25);
       yPos = getBottom(ok) + OFFSET;
       // The help link is pinned 45 pixels in from the right edge.
       help.reshape(PANEL_WIDTH - 45, yPos, 40, 20);
       yPos = getBottom(help) + OFFSET;
    }
  }

    void ok_actionPerformed(ActionEvent e) {
        result = (String)listSelection.getSelectedValue();
        performSameAction = alwaysDoAction.isSelected();
        int answer = 0;
        // When the checkbox is ticked the user must confirm; choosing Cancel there leaves the
        // dialog open, although result has already been set.
        if (performSameAction) {
            answer =  JOptionPane.showConfirmDialog(null,
                 "You have choosen to perform the " + result + " action every time you open\n" +
                 "ValsaFen. This selection can be changed in the Application Properties which\n" +
                 "can be found in the Tools menu.",
                 "Perform Action", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
        }
        // answer starts at 0, which is JOptionPane.OK_OPTION, so an unticked box closes straight
        // away.
        if(answer ==  JOptionPane.OK_OPTION)
            close();
    }

    /**
     * Closes without changing result, which keeps whatever an earlier OK stored.
     */
    void cancel_actionPerformed(ActionEvent e) {
        close();
    }

    void help_actionPerformed(HyperlinkEvent e) {
        displayHelp(TOOL_HELP_FILE);
    }

     private void displayHelp(String filename) {
          String fileSep = System.getProperty("file.separator");
          String helpPath = System.getProperty("user.home") + fileSep + APPLICATION_DIRECTORY + fileSep + filename;
          // The full manual path from TOOL_HELP_FILE is passed to OpenInBrowser.main.
          OpenInBrowser.main(filename);
    }

    public boolean isPerformSameAction() {
        return performSameAction;
    }

    public String getResult() {
        return result;
    }

    /**
     * A JList that fires one registered listener on a double-click or on releasing Enter, with the
     * selected item's text as the action command.
     */
    class ActionJList extends JList {
        ActionListener al;
        public ActionJList(Vector data) {
            super(data);

            addMouseListener( new MouseAdapter() {
              public void mouseClicked(MouseEvent me) {
                  if(al == null)
                      return;

                  // Selections of more than one item fire nothing; jbInit sets single selection,
                  // so this array holds at most one value.
                  Object[] ob = getSelectedValues();
                  if(ob.length > 1)
                      return;

                  if( me.getClickCount() == 2 ) {
                      al.actionPerformed( new ActionEvent( ( Object )this,
                      ActionEvent.ACTION_PERFORMED,
                      ob[0].toString() ));
                      me.consume();
                  }
              }
        } );

        addKeyListener(new KeyAdapter() {
          public void keyReleased(KeyEvent ke) {
                  if(al == null)
                      return;

                  Object[] ob = getSelectedValues();
                  if(ob.length > 1)
                      return;
                      if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                      al.actionPerformed( new ActionEvent( ( Object )this,
                      ActionEvent.ACTION_PERFORMED,
                      ob[0].toString() ));
                      ke.consume();
                  }
              }
          });
          // Selects the first item as soon as the list is built.
          setSelectedIndex(0);
      }
      /**
       * Keeps only one listener; a later call replaces the earlier one.
       */
      public void addActionListener(ActionListener al) {
          this.al = al;
      }
    }
/**
 * Removes the key dispatcher before disposing the window; if showModal never ran, the window step
 * is skipped.
 */
public void close(){
  if(OADKED != null) {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(OADKED);
  }
  destroy();
  if(parentFrame!= null)
  {parentFrame.dispose();}	
}
}

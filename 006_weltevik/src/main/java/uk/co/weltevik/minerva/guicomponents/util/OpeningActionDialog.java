/*
 * Builds a Swing panel that asks the user what to do when the program starts: pick an action from
 * a list, optionally tick a box to repeat it on every start, then press OK or Cancel. The
 * constructor lays out the components through jbInit and may then show a free-trial notice and a
 * floating-key notice as separate message boxes. showModal places the panel in a modal JDialog, so
 * the caller resumes once close() disposes it and can then read getResult and isPerformSameAction.
 * A KeyEventDispatcher registered in jbInit drives the list and buttons from the keyboard while
 * the dialog has focus, and close() unregisters it.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import com.sun.jna.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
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
import java.nio.file.Path;
import java.nio.file.Paths;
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

import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.product.ProductInfo;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.OpenInBrowser;

/**
 * This GUI is used to get the users
 * decisions in what to do when the program opens
 */
public class OpeningActionDialog extends GUIComponent
{
    
    /**
     * The manual is resolved against the working directory taken from Config; TOOL_HELP_FILE is
     * the string form of this path and is what the help link opens.
     */
    public static final Path MANUAL_PATH = Paths.get(Config.getDirectoryWorking()).resolve("weltevik.ai modeller user manual.pdf");
    public static final String APPLICATION_DIRECTORY = Paths.get(System.getProperty("user.home"), "weltevik.ai modeller").toString();
    public static final String TOOL_HELP_FILE = MANUAL_PATH.toString();
  
    /**
     * Both icons are loaded from the images folder beside this class and are shared by every
     * instance, as the check box's unticked and ticked looks.
     */
    static ImageIcon checkBoxIcon =  new ImageIcon(OpeningActionDialog.class.getResource("images/greySquare.jpg"));
    static ImageIcon selectedCheckBoxIcon = new ImageIcon(OpeningActionDialog.class.getResource("images/pressedSquare.jpg"));
    
//  The dialog hosting this component
    JDialog parentFrame = null;
   
    //create the borders of the dialog
   /**
    * Main border.
    */
   
  Border border1;

    /**
     * Secondary border.
     */
  Border border2;

    /**
     * Used to produce a raised border around the JPanel.
     */
  Border border3;

  /**
   * These strings are both the entries shown in the list and the values getResult returns, so
   * callers compare against them and editing the text changes the result value.
   */
  public static String OPENING_NO_ACTION = "No Action";
  public static String OPENING_DEFAULT = "Open Default Model";
  public static String OPENING_NEW = "Create New Model";
  public static String OPENING_EXAMPLE = "Open Model Library";
  public static String OPENING_FILE = "Open Model";
  public static String OPENING_LAST = "Open Most Recent Model";
  public static String VIEW_HELP = "Open User Manual";

  /**
   * List of selections.
   */

  private ActionJList listSelection;

  /**
   * Displays the list of options.
   */

  JScrollPane scrollPane;

  /**
	 * Used to select the behaviour for the "opening action" and whether to perform the action
	 * each time the program opens.
	 */
  private JCheckBox alwaysDoAction;
  
  private JLabel alwaysDoActionLabel;

  /**
   * Button used to select the current option.
   */

  private JButton ok;
  private JButton cancel;


  private JEditorPane help;


  /**
   * jbInit reads these two flags to decide which list entries to add, so the constructor must set
   * them before calling it.
   */
  private boolean displayDefault = false;
  private boolean displayOpenLast = false;
  /**
   * Stays empty until OK is pressed; cancel resets it to the empty string, which is how callers
   * tell that nothing was chosen.
   */
  private String result = "";
  private boolean performSameAction = false;
  private String instructions = "Please select the action you would like to perform and\n" +
      "check the box if you wish this to happen each time you run\n" +
      "weltevik.ai modeller.\n\n" +
      "These options can be changed in the Application Properties\n" +
      "which can be found in the Tools menu.\n";
  private JTextArea instructionsTextArea;
	/**
	 * Kept so close() can remove the dispatcher from the global focus manager; otherwise it would
	 * stay registered after the dialog is gone.
	 */
	private KeyEventDispatcher OADKED = null;
	private boolean freeTrialNoticeShown = false;
   //constructors
  public OpeningActionDialog(boolean showDefault, boolean showLastOpened)
  {
    this.displayDefault = showDefault;
    this.displayOpenLast = showLastOpened;

    jbInit();
    
    
	   //show messages about expired free trial
		if (!freeTrialNoticeShown && Environment.getProductInstance().isFreeTrial()) // Show notice banner for free trial
		{
			freeTrialNoticeShown = true;

			// The notice is an HTML template on the classpath whose %background% and %font-size%
			// placeholders are filled in below.
			InputStream inputTemplate = getClass().getResourceAsStream("/uk/co/weltevik/minerva/guicomponents/util/freeTrialNotice.html");
			
			String html = new BufferedReader(new InputStreamReader(inputTemplate))
			    .lines().collect(Collectors.joining("\n"));
			
			HashMap<String, Object> htmlBits = new HashMap<String, Object>();
			Color colorB = new JPanel().getBackground();
			// Converts the default panel colour to a hex code, for example RGB 238,238,238 becomes
			// "#eeeeee", so the notice blends with the panel.
			String background = String.format("#%02x%02x%02x", colorB.getRed(), colorB.getGreen(), colorB.getBlue());
			htmlBits.put("background", background);
			htmlBits.put("font-size", new JLabel().getFont().getSize()); //we should get this from a generic JLabel so we can scale well
			for (String key :htmlBits.keySet())
			{
				// replaceAll takes a regex, but % has no special meaning there so the placeholder
				// is matched literally; appending "" turns the Integer font size into text, e.g.
				// %font-size% becomes "12".
				html = html.replaceAll("%" + key + "%", htmlBits.get(key) + "");
			}

			JEditorPane pane = new JEditorPane("text/html", html);
			pane.addHyperlinkListener(new HyperlinkListener()
			{
				@Override
				public void hyperlinkUpdate(HyperlinkEvent e)
				{
					if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
					{
						try
						{
							// Activated links open in the system browser; failures are only
							// printed when debug mode is on.
							Desktop.getDesktop().browse(e.getURL().toURI());
						}
						catch (IOException| URISyntaxException ex)
						{
							if (Logger.isDebugMode()) ex.printStackTrace(Logger.err());
						}
					}
				}
			});
			pane.setLayout(new BorderLayout());
			pane.setBorder(new EmptyBorder(0, 0, 0, 0));
			pane.setEditable(false);

			// The constructor runs before showModal, so this notice appears before the opening
			// dialog itself.
			JOptionPane.showMessageDialog(MinervaMainFrame.getInstance(), pane,
			    "Expired 14 Day Trial", JOptionPane.INFORMATION_MESSAGE);
		}

		ProductInfo pinfo = ProductInfo.getInstance();
		// Check whether this is a floating pool key and inform the
		// user if the license is currently used up
		if (!(pinfo.isLicenseValid()) && (pinfo.isFloatingKeyPoolEmpty()))
		{
			String message = "You are using a floating key " + pinfo.getLicenseKey() + ", however all licenses provided by this key are currently leased.\n"
			    + "Please try again later.";
			message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
			JOptionPane.showMessageDialog(MinervaMainFrame.getInstance(), message,
					"Floating Key Pool Empty", JOptionPane.INFORMATION_MESSAGE);

		}

  }



  private void jbInit()
  {
    instructionsTextArea = new JTextArea(instructions);
    instructionsTextArea.setOpaque(false);
    instructionsTextArea.setFont(new Font("Dialog", Font.PLAIN, 12));
    instructionsTextArea.setEditable(false);
    //contstruct a list of options
    Vector data = new Vector();
    // Only allow user to create a new Model or open a model
    // file if they have a valid key
    if (Environment.getProductInstance().isLicenseValid() || Environment.getProductInstance().isTimedTrial())
    {
    	data.add(OPENING_FILE);
    	data.add(OPENING_NEW);
    	
    	if (displayDefault)
    	{
    		data.add(OPENING_DEFAULT);
    	}
    	if (displayOpenLast)
    	{
    		data.add(OPENING_LAST);
    	}
    }
    data.add(OPENING_EXAMPLE);
    data.add(VIEW_HELP);

    listSelection = new ActionJList(data);
    scrollPane = new JScrollPane(listSelection);

    // Keys are caught at the focus-manager level, ahead of any component listener, so they work
    // whichever child of the dialog has focus.
    KeyboardFocusManager keyManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    OADKED = new KeyEventDispatcher()
    			{
    				@Override
    				public boolean dispatchKeyEvent(KeyEvent e)
    				{
    					// Only KEY_PRESSED events in this dialog's focused window are handled here
    					// and all of them are consumed; other windows keep their key presses.
    					// close() must still remove it.
    					if(e.getID() == KeyEvent.KEY_PRESSED && parentFrame != null && parentFrame.isFocused())
    					{
    			            // Up and Down move the selection by one index from the current one.
    			            if (e.getKeyCode() == KeyEvent.VK_DOWN)
    			            {				
    							int selectionIndex = listSelection.getSelectedIndex();
    							selectionIndex++;
    							listSelection.setSelectedIndex(selectionIndex);
    			            }
    			            if (e.getKeyCode() == KeyEvent.VK_UP)
    			            {				
    							int selectionIndex = listSelection.getSelectedIndex();
    							selectionIndex--;
    							listSelection.setSelectedIndex(selectionIndex);
    			            }
    			            // Enter and Escape go through doClick so they follow exactly the same
    			            // path as clicking OK or Cancel.
    			            if (e.getKeyCode() == KeyEvent.VK_ENTER)
    			            {                        
    							ok.doClick();
    			            }
    			            if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
    			            {                        
    							cancel.doClick();
    			            }
    			            // return true to prevent any
    			            // other key listeners from
    			            // processing this event
    			            return true;
    					}
    		
    			        return false;
    		            }
    			};
    keyManager.addKeyEventDispatcher(OADKED);

    //set components borders
    
    border1 = BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,
                                                   new Color(255, 255, 255),
                                                   new Color(255, 255, 255),
                                                   new Color(134, 134, 134),
                                                   new Color(93, 93, 93)), border1);

    // The raised bevel forms the outer part of border3 and border1 the inner part.
    border2 = BorderFactory.createBevelBorder(BevelBorder.RAISED,
                                 new Color(255, 255, 255),
                                 new Color(255, 255, 255),
                                 new Color(134, 134, 134),
                                 new Color(93, 93, 93));
    border3 = BorderFactory.createCompoundBorder(border2, border1);
    scrollPane.setBorder(border3);


    // Single selection means getSelectedValue yields one entry; the list always holds at least the
    // library and manual entries, so index 0 exists.
    listSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    listSelection.setSelectedIndex(0);
    // Double-click or Enter on a list entry is routed to the same handler as the OK button.
    listSelection.addActionListener(
         new java.awt.event.ActionListener()
         {
           public void actionPerformed(ActionEvent ae)
           {
             ok_actionPerformed(ae);
           }
         });


    // Only icons are set here; the question text lives in a separate label that resizeContents
    // places to the left of the box.
    alwaysDoAction = new JCheckBox();
    alwaysDoAction.setIcon(checkBoxIcon);
    alwaysDoAction.setSelectedIcon(selectedCheckBoxIcon);
    alwaysDoActionLabel = new JLabel(
        "Perform the selected action each time I start application?");
    

    ok = new JButton("OK");
    ok.addActionListener(
         new ActionListener()
         {
           public void actionPerformed(ActionEvent arg0)
           {
             ok_actionPerformed(arg0);
           }
         });

    cancel = new JButton("Cancel");
    cancel.addActionListener(
         new ActionListener()
         {
           public void actionPerformed(ActionEvent arg0)
           {
             cancel_actionPerformed(arg0);
           }
         });

    help = new JEditorPane();
    help.setEditable(false);
    help.setOpaque(false);
    help.setContentType("text/html");
    help.setEditorKit(new HTMLEditorKit());
    ( (HTMLEditorKit) help.getEditorKit()).setLinkCursor(new Cursor(
        Cursor.HAND_CURSOR));
    // Clicking the link opens the manual; any exception is printed to the Logger error stream
    // rather than propagated.
    help.addHyperlinkListener(
         new HyperlinkListener()
         {
           public void hyperlinkUpdate(HyperlinkEvent e)
           {
             try
             {
               if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
               {
                 help_actionPerformed(e);
               }

             }
        catch (Exception exc)
        {
          exc.printStackTrace(Logger.err());
        }
           }
         });


    // Each component is given its bounds in resizeContents, called at the end of this method.
    add(scrollPane);
    add(alwaysDoAction);
    add(alwaysDoActionLabel);
    add(instructionsTextArea);
    add(ok);
    add(cancel);
    add(help);
    
    resizeContents();
  }




  public void showModal(JFrame sourceFrame)
  {
    // A dialog left from an earlier showModal call is disposed before a new one is built.
    if (parentFrame != null) parentFrame.dispose();

    JDialog frame = new JDialog(sourceFrame);

    frame.getContentPane().add(this);

    this.parentFrame = frame;
    parentFrame.setModal(true);
    // Closing the window from its title bar counts as Cancel, leaving the result empty.
    frame.addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent we)
      {
        cancel_actionPerformed(null);
      }
    });
    // Fixed at 380 by 320; resizeContents derives positions from the panel width.
    frame.setSize(380, 320);
    
    parentFrame.getSize();
    Toolkit.getDefaultToolkit().getScreenSize();
    parentFrame.setLocationRelativeTo(MinervaMainFrame.getInstance());

    parentFrame.setTitle("Opening Action");
    // Because the dialog is modal, this call blocks until close() disposes it.
    parentFrame.show();
  }

  /**
   * Component was resized - resizes all of its
   * contents proportionally
   */
  @Override
  public void resizeContents()
  {
    // If the GUIComponent pre-check returns false, no layout is done at all.
    if (preResizeCodeProcessing() == false) return;

    //offset value for display elements
    int OFFSET = 10;

    int PANEL_WIDTH = getPanelWidth();

    int yPos = OFFSET;
    // Everything is centred on this value. Example: a panel width of 360 gives center 180, so the
    // instructions start at 180-170+15 = 25 and the list at 180-75 = 105 (85 on Mac, where the
    // list is 190 wide).
    int center = PANEL_WIDTH/2;
    int listWidth = 150;
    int instWidth = 340;
    
    if (Platform.getOSType() == Platform.MAC) listWidth = 190;
  
    instructionsTextArea.reshape(center - (instWidth/2)+15, yPos, instWidth, 65);
    // Each component sits OFFSET below the previous one's bottom: instructions span 10 to 75, so
    // the list starts at 85 and ends at 205, and the label row starts at 215.
    yPos = getBottom(instructionsTextArea) + OFFSET;
    
    scrollPane.reshape(center - listWidth/2 , yPos, listWidth, 120);
    yPos = getBottom(scrollPane) + OFFSET;
    
    JLabel alwaysDoActionLabel = this.alwaysDoActionLabel;
    int lenalwaysdoactlabel = 1;
    this.alwaysDoActionLabel.reshape(center - 150,yPos, 275, 20 );
    // The check box sits right after the 275-wide label, at center-150+275 = center+125.
    alwaysDoAction.reshape(center - 150 +this.alwaysDoActionLabel.getWidth(), yPos, 20, 20);
    yPos = getBottom(this.alwaysDoActionLabel) + OFFSET;
    
    int butWidth = 80;
    // The buttons are mirrored about the centre: OK ends at center-10 and Cancel starts at
    // center+10.
    ok.reshape(center - (butWidth+OFFSET), yPos, butWidth, 25);
    cancel.reshape(center+OFFSET, yPos, butWidth, 25);
    yPos = getBottom(ok) + OFFSET;
    
    // The help link is pinned 45 pixels in from the right edge, below the buttons.
    help.reshape(PANEL_WIDTH-45,yPos, 40 ,20);
    yPos = getBottom(help) + OFFSET;
  }
 





  void ok_actionPerformed(ActionEvent e)
  {
    // result is the text of the selected entry, one of the OPENING_ or VIEW_HELP strings.
    result = (String) listSelection.getSelectedValue();
    performSameAction = alwaysDoAction.isSelected();

    // answer starts at 0, which equals JOptionPane.OK_OPTION, so without the tick the dialog
    // closes at once; with the tick only OK in the confirmation closes it, while Cancel leaves the
    // dialog open with result already set.
    int answer = 0;		// or 0,1 depending on cancel or ok

    if (performSameAction)
    {
      answer = JOptionPane.showConfirmDialog(null,
                                             "You have choosen to perform the " +
                                             result + " action every time you open\n" +
                                             "weltevik.ai modeller. This selection can be changed in the Application Properties which\n" +
                                             "can be found in the Tools menu.",
                                             "Perform Action",
                                             JOptionPane.OK_CANCEL_OPTION,
                                             JOptionPane.INFORMATION_MESSAGE);
    }
    //if the user presses ok or chooses not to perform this action
    //then we are legitimated in closing the dialog
    if (answer == JOptionPane.OK_OPTION)
    {
      this.close();
    }

  }




  void cancel_actionPerformed(ActionEvent e)
  {
    // The empty string tells getResult callers that the dialog was cancelled.
    result = "";
    close();
  }

  void help_actionPerformed(HyperlinkEvent e)
  {
    displayHelp(TOOL_HELP_FILE);
  }




  private void displayHelp(String filename)
  {
    //open the requested file in the browser
    String fileSep = System.getProperty("file.separator");
    String helpPath = System.getProperty("user.home") + fileSep +
        APPLICATION_DIRECTORY +
        fileSep + filename;
    // OpenInBrowser.main receives TOOL_HELP_FILE, the full manual path resolved from the working
    // directory.
    OpenInBrowser.main(filename);
  }

  public boolean isPerformSameAction()
  {
    return performSameAction;
  }

  public String getResult()
  {
    return result;
  }


  //inner classes
  class ActionJList
      extends JList
  {
    /**
     * Holds a single listener; addActionListener replaces it rather than adding another.
     */
    ActionListener al;

    public ActionJList(Vector data)
    {
      super(data);
      addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent me)
        {
          // The event fires only when a listener is set and no more than one entry is selected;
          // 1001 is ActionEvent.ACTION_PERFORMED and the command string is the entry text.
          if (al == null) return;
          Object[] ob = getSelectedValues();
          if (ob.length > 1) return;
          if (me.getClickCount() == 2)
          {
            al.actionPerformed(new ActionEvent( (Object) this, 1001,
                                               ob[0].toString()));
            me.consume();
          }
        }
      });

      addKeyListener(new KeyAdapter()
                     {
                       public void keyReleased(KeyEvent ke)
                       {
                         // Enter is handled on key release here, with the same one-selection rule
                         // and event shape as the double-click path.
                         if (al == null) return;
                         Object[] ob = getSelectedValues();
                         if (ob.length > 1) return;
                         if (ke.getKeyCode() == KeyEvent.VK_ENTER)
                         {
                           al.actionPerformed(new ActionEvent( (Object) this,
                                               1001,
                                               ob[0].toString()));
                           ke.consume();
                         }
                       }
                     });

      setSelectedIndex(0);
    }

    public void addActionListener(ActionListener al)
    {
      this.al = al;
    }

  }
	public void close()
	{
		// The dispatcher is removed first so no further key presses are routed into a dialog that
		// is being torn down; destroy then runs before the window is disposed.
		if(OADKED != null) KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(OADKED);
		destroy();
		if(parentFrame != null) parentFrame.dispose();
		

	}

}// End class OpeningActionDialog

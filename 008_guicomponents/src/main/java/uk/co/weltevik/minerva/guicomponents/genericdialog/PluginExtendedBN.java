package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.KeyboardFocusManager;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/** A plugin for the generic dialog where the user can set the name, ID and
 * description of a Risk Object
 */
public class PluginExtendedBN extends GenericDialogPluginGC {
    ExtendedBN exbn = null;
    Model model = null;
    
    JLabel jLabelExtendedBNName = new JLabel( "Name " + GenericDialogPluginGC.DOTTEDBUFFER);
    JTextField jTextAreaName = new JTextField();
    
    JLabel jLabelExtendedBNConnID = new JLabel( "ID " + GenericDialogPluginGC.DOTTEDBUFFER);
    JTextField jTextFieldConnID = new JTextField();
    
    JLabel jLabelLongExtendedBNName = new JLabel( "Description " + GenericDialogPluginGC.DOTTEDBUFFER);
    JTextArea jTextAreaLongAreaName = new JTextArea();
    JScrollPane jScrollPaneBody = new JScrollPane( jTextAreaLongAreaName, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    
    
    /**Creates a new Extended BN plugin object */
    public PluginExtendedBN( ExtendedBN exBN, Model model) {
        super();
        icon = new ImageIcon( PluginCOApperance.class.getResource("images/extendedBN.gif"));
        rollOverIcon = new ImageIcon( PluginCOApperance.class.getResource("images/extendedBN.gif"));
        this.setTitle( "Risk Object");
        //initialise child gui components
        
        jbInit();
        //make sure we set different parameters of this plugin for each object to configure
        exbn = exBN;
         this.model = model;
        configureForObject();
        //store the initial configuration
        saveConfig();
    }
    
    /**intialises all the gui components for this plugin */
    public void jbInit() {

        super.jbInit();

        // Rows are spaced by TOGGLE_BUTTON_SIZE plus BUFFER. resizeContents later keeps each
        // field's x and y and only widens it.
        int nexttop = 30;
        //name label
        setUpLabel( this, jLabelExtendedBNName, nexttop);
        //name config
        setUpTextFeild( this, jTextAreaName, nexttop);
       
        nexttop += GenericDialogPluginGC.TOGGLE_BUTTON_SIZE + GenericDialogPluginGC.BUFFER;
        //connect id label
        setUpLabel( this, jLabelExtendedBNConnID, nexttop);
        //connect id config
        setUpTextFeild( this, jTextFieldConnID, nexttop);
        
        nexttop += GenericDialogPluginGC.TOGGLE_BUTTON_SIZE + GenericDialogPluginGC.BUFFER;
        //long description
        setUpLabel( this, jLabelLongExtendedBNName, nexttop);
        // long description configuration
        this.add(jScrollPaneBody);
        // Clearing the traversal keys lets Tab go into the description as text, so Tab no longer
        // moves focus out of it.
        jTextAreaLongAreaName.setFocusTraversalKeys( KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
        null);
        jTextAreaLongAreaName.setFocusTraversalKeys( KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
        null);
        jTextAreaLongAreaName.setFont( new Font("Dialog", 0, 11));
        jTextAreaLongAreaName.setForeground( Color.blue);
        jTextAreaLongAreaName.setLineWrap( true);
        jTextAreaLongAreaName.setWrapStyleWord(true);
        jScrollPaneBody.setBorder(BorderFactory.createLineBorder( GenericDialogGC.borderColour));
        // The width of 50 is temporary. resizeContents widens the pane to the panel width.
        jScrollPaneBody.setBounds( GenericDialogPluginGC.LABEL_WIDTH + GenericDialogPluginGC.BUFFER + GenericDialogPluginGC.LEFT_MARGIN,
        nexttop, 50, GenericDialogPluginGC.SCROLL_HEIGHT);
        //setup for next component
        nexttop += GenericDialogPluginGC.SCROLL_HEIGHT + GenericDialogPluginGC.BUFFER;
    }
    
    
    public void resizeContents(){
        
        if( this.preResizeCodeProcessing()){
            //expand and save changes
            jTextAreaName.setBounds( jTextAreaName.getX(), jTextAreaName.getY(), getPanelWidth() - jTextAreaName.getX() - GenericDialogPluginGC.BUFFER, GenericDialogPluginGC.TOGGLE_BUTTON_SIZE);
            
            jTextFieldConnID.setBounds( jTextFieldConnID.getX(), jTextFieldConnID.getY(), getPanelWidth() - jTextFieldConnID.getX() - GenericDialogPluginGC.BUFFER, GenericDialogPluginGC.TOGGLE_BUTTON_SIZE);
            
            jScrollPaneBody.setBounds( jScrollPaneBody.getX(), jScrollPaneBody.getY(), getPanelWidth() - jScrollPaneBody.getX() - GenericDialogPluginGC.BUFFER, GenericDialogPluginGC.SCROLL_HEIGHT);
            
            // Lays out again when the post-resize check asks for it. The recursion ends only when
            // that check returns false.
            if( this.postResizeProcessing()){
                resizeContents();
            }
        }
    }
    
    
    
    /** This is the code that is executed when the user presses the 'apply' or 'ok' buttons
     @return true if the 'apply' handling has been performed ok, or false if there has been a problem
     */
    protected boolean applyButtonPressed(){
        //set the name
         
         exbn.setName( new NameDescription( jTextAreaName.getText(), jTextAreaLongAreaName.getText()));
         
         //checks if ID is UID in same model.
         if( !model.updateConnID( exbn, jTextFieldConnID.getText())){
             //display error message
             JOptionPane.showMessageDialog( this, "You have attempted to assign a non-unique ID to this Risk Object.\nPlease choose a new ID", "Non-unique ID Error", JOptionPane.ERROR_MESSAGE, MinervaMainFrame.ICON_32);
             return false;
         }
         return true;
    }
    
    /** makes sure this onject contains information about the object is is
     meant to configure.*/
    public void configureForObject(){
        
        // This needs exbn to be set, which is why the constructor assigns it before calling this
        // method.
        jTextAreaName.setText( exbn.getName().getShortDescription());
        jTextFieldConnID.setText( exbn.getConnID());
        jTextAreaLongAreaName.setText( exbn.getName().getLongDescription());
        
        
    }
    
    /** SHOULD BE CALLED WHEN THE PLUGIN IS NO LONGER REQUIRED TO PREVENT MEMORY LEAKS
     */
    public void destroy(){
        //delete all refs that may cause memory leaks.
        exbn = null;
        
        
        
    }
    
    
    

}

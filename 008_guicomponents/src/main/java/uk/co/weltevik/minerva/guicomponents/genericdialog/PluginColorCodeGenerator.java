/*
 * Builds a panel in the generic dialog that lists one node's color codes and lets the user add,
 * edit and delete them. Each color code gets a row of three components: a read-only text area, a
 * color swatch label and a delete button. These are held in three maps keyed by the same
 * ColorCode, so any one row component can be found from the key. Clicking a row's text or swatch
 * opens ColorCreationWizard on that code, and the add button opens it on the whole set. Deleting
 * removes the row's components and the code from the node's ColorSet at once. resizeContents then
 * lays the rows out top to bottom below the instructions, with the add button last.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.model.color.ColorCode;
import uk.co.weltevik.minerva.util.model.color.ColorSet;

/**
 * Generic dialog plugin for creating, editing and deleting the color codes of a node.
 */
public final class PluginColorCodeGenerator extends GenericDialogPluginGC {

	/**
	 * Only cleared by destroy; the rows work from colorSet, not from this node.
	 */
	private ExtendedNode extNode;
	/**
	 * The node's color set, read once in the constructor and shared with every wizard opened here,
	 * so their changes land in the node's set.
	 */
	private ColorSet colorSet;
	
	
	 /**
	  * Static text shown above the rows; its height is measured at layout time, so changing its
	  * length changes where the first row starts.
	  */
	 private static final String colorCodeInstructions = "Color codes are created for a set of ranges for a given state or summary statistic. " +
	 "Please click the wizard to add a color code.";

	 private final JTextArea jTextAreaClrCdeInstrc = new JTextArea();
	 //key is color code
	 private final HashMap jTextAreaClrCdeValues = new HashMap();
	 /**
	  * Together with the map above and the one below, maps each ColorCode to one row component;
	  * all three must hold the same keys, because layout and delete look up every key in each map
	  * and cast the result.
	  */
	 private final HashMap jLabelColorSwatches = new HashMap();
	 private final HashMap jButtonDeleteButtons = new HashMap();
	 
	 /**
	  * Loaded from a path relative to this class; the delete icon's size also sets each delete
	  * button's size.
	  */
	 private final ImageIcon addColorCodeIcon = new ImageIcon(PluginColorCodeGenerator.class.getResource("images/add.png"));
	 private final ImageIcon deleteImage = new ImageIcon(PluginColorCodeGenerator.class.getResource("images/delete.png"));	       
	 /**
	  * Its 140x20 size is set in initJButtonAddColorCode and read back when it is laid out.
	  */
	 private final JButton jButtonAddColorCode = new JButton("Add Color Wizard");
	
	/**
	 * Constructor
	 * 
	 * @param node the node for which this plugin is being constructed
	 */
	public PluginColorCodeGenerator( ExtendedNode node) {

		
		super();
		this.setTitle("Color Coding");
		this.icon = new ImageIcon(PluginColorCodeGenerator.class.getResource("images/colorIcon.png"));
        this.rollOverIcon = new ImageIcon(PluginColorCodeGenerator.class.getResource("images/colorIcon.png"));
		this.extNode = node;
		// Taken before jbInit runs, because jbInit builds one row per code already in this set.
		this.colorSet = node.getColorSet();
        
         //make sure we set different parameters of this plugin for each object to configure
		//Some parts of the configure method may require the layout to be computed. As this will call the "ComponentResized" event the contents resize
		//method will be called anyway.
		this.configureForObject();
		// configureForObject runs first, so the system look and feel is in place when jbInit
		// creates the row components; components built by field initializers already exist by
		// then.
		this.jbInit();
		
		
	}

	 /**
	  * Adds the instructions, then one row per existing color code, then the add button; positions
	  * are given later by resizeContents.
	  */
	 public void jbInit()
	    {
	        super.jbInit();

	        initJTextAreaClrCdeInstrc();
	        initJTextAreaClrCdeValues();
	        initJButtonAddColorCode();
	            
	    }

	 /*everytime a new color code is added this method should be called to add it to the interface
	  * and to store refs to it so it can be resized in the resize method
	  * 
	  */
	 private void createColorCodeLine(ColorCode colorCode){
		 
		 // The text area must be mapped before the swatch and button, but all three share the key,
		 // so any later lookup works.
		 createJTextAreaClrCdeValue(colorCode);
		 
		 
		 createJLabelColorSwatch(colorCode);
		 
		 createJButtonDeleteColor(colorCode);

		 
	    }
	 
	 /*iterate through the known delete buttons to find the corresponding color code
	  * 
	  */
	 private ColorCode getColorCodeToDelete(Object component){
		 
		 // Stays null when no mapped button is the given component.
		 ColorCode colorCodeToDelete = null;
		 
		 Set<ColorCode> colorCodes = this.jButtonDeleteButtons.keySet();
		 Iterator<ColorCode> itr = colorCodes.iterator();
		 while(itr.hasNext()){
			 
			 ColorCode color = itr.next();
			 Object button = this.jButtonDeleteButtons.get(color);
			 
			 // Compares by identity, because the event source is the very button object stored in
			 // the map.
			 if (button == component){
				 colorCodeToDelete = color;
				 break;
			 }
			 
		 }
		 
		return colorCodeToDelete;  
	 }
	 
	 private void initJTextAreaClrCdeInstrc()
	    {
		    GenericDialogPluginGC.setUpTextArea( this, jTextAreaClrCdeInstrc, 0);
	        jTextAreaClrCdeInstrc.setText(colorCodeInstructions);
	        jTextAreaClrCdeInstrc.setForeground( Color.BLACK);
	        jTextAreaClrCdeInstrc.setBorder(null);
	        jTextAreaClrCdeInstrc.setLineWrap( true);
	        jTextAreaClrCdeInstrc.setWrapStyleWord( true);
	        jTextAreaClrCdeInstrc.setEditable( false);
	        jTextAreaClrCdeInstrc.setOpaque( false);
	    }

	 private void initJTextAreaClrCdeValues(){
		 
		 // Rows are built in the set's list order, but they are laid out in map key order.
		 Iterator<ColorCode> colorCodes = colorSet.getColorCodes().iterator();
		 while (colorCodes.hasNext()){
			 
			 ColorCode colorCode = colorCodes.next();
			 createColorCodeLine(colorCode);
			 
		 }
		 
	 }

	 private void createJLabelColorSwatch(final ColorCode colorCode){
		 
       //area to click to get color
		 JLabel jLabelColourselector = new JLabel();
		 jLabelColourselector.setOpaque( true);
		 jLabelColourselector.setBackground(colorCode.getColor());
		    // Fixed 21x21 size here, but resizeJButtonColorSwatch later sets the bounds to 20x20
		    // from TEXT_FIELD_HEIGHT.
		    Dimension d = new Dimension( 21, 21);
		    jLabelColourselector.setMinimumSize( d);
		    jLabelColourselector.setPreferredSize( d);
		    jLabelColourselector.setSize( d);
		    jLabelColourselector.setMaximumSize( d);
		    
		    add(jLabelColourselector);
		    
		    // Clicking the swatch runs the same edit path as clicking the row's text.
		    jLabelColourselector.addMouseListener(new MouseAdapter()
		    {
		        
		        public void mouseClicked(MouseEvent e)
		        {
		            editColorCodeLine(colorCode);
		           
		        }
		    });
		    
		    // The key is the ColorCode object captured by the listener, so a click and a map
		    // lookup refer to the same key.
		    this.jLabelColorSwatches.put(colorCode, jLabelColourselector);
		    
	   }
	 
	 //allow the user to edit the color code line
	 private void editColorCodeLine(ColorCode colorCode){
		 
		 //clear out the old color swatch
		 Object colorSwatch = jLabelColorSwatches.remove(colorCode);
		 Object textArea = jTextAreaClrCdeValues.remove(colorCode);
		 Object button = jButtonDeleteButtons.remove(colorCode);
		 
		 //launch the color wizard
		 ColorCreationWizard ccw = new ColorCreationWizard(colorSet, colorCode);
		 // The owner is the top-level frame of this plugin, or a new frame inside a dialog window.
		 ccw.showModal( getOwnerFrame());
		 
		 //add the objects back in
		 jLabelColorSwatches.put(colorCode, colorSwatch);
		 // The entries are put back after the modal wizard returns, so they are hashed by the key
		 // as it stands once the wizard is done with it.
		 jTextAreaClrCdeValues.put(colorCode, textArea);
		 jButtonDeleteButtons.put(colorCode, button);
		 
		 // The wizard is modal, so the row is refreshed only after it closes.
		 updateColorCodeLine(colorCode);
		 this.repaint();		 
	 }
	 
	 private void updateColorCodeLine(ColorCode colorcode){
		 
		 //find the color in the set of known ones, this is the one with the revised values - not the 'colorcode'
		 
		 ColorCode selectedColorCode = getColorCode(colorcode);
		 
		 //retrieve and revise the color swatch
		 JLabel colorSwatch = (JLabel) this.jLabelColorSwatches.get(colorcode);
		 // The color comes from the equal entry found in the set, not from the key passed in.
		 colorSwatch.setBackground(selectedColorCode.getColor());
		 
		 //retrieve and revise the textarea
		 JTextArea textArea = (JTextArea)this.jTextAreaClrCdeValues.get(colorcode);
		 // The label text comes from the key itself.
		 textArea.setText(colorcode.toString());
		 
		 
	 }
		 
	 /**
	  * Returns the first code in the set that equals the given one by equals, or null if none
	  * does.
	  */
	 private ColorCode getColorCode(ColorCode colorCode){
		 
		 List<ColorCode> colors = colorSet.getColorCodes();
		 
		 Iterator<ColorCode> itr = colors.iterator();
		 
		 while(itr.hasNext()){
			 
			 ColorCode color = itr.next();
			ColorCode c = color;
			 if (c.equals(colorCode)){
				 return color;
			 }
		 }
		 
		 return null;
		 
		 
		 
	 }
	 
	 private void createJTextAreaClrCdeValue(final ColorCode colorCode)
	    {
         // Shows the code's toString as the row label; it is not editable, so clicking it is the
         // only way to change the code.
         JTextArea jTextArea = new JTextArea(colorCode.toString());
		    GenericDialogPluginGC.setUpTextArea( this, jTextArea, 0);
	        jTextArea.setForeground( Color.BLACK);
	        jTextArea.setEditable( false);
	        jTextArea.setOpaque( false);
	        
	        //clicking the text opens the wizard to edit this color code
	        jTextArea.addMouseListener( new MouseAdapter()
	 {
	            public void mouseClicked( MouseEvent e)
	            {
	                   super.mouseClicked(e);
	                   //do the wizard
	                   editColorCodeLine(colorCode);
	                   
	               
	            }
	 } );
	        
	        // Not placed here; resizeJTextAreaClrCdeValue sets its bounds.
	        jTextAreaClrCdeValues.put(colorCode, jTextArea);
	        
	    }

	 private void createJButtonDeleteColor(ColorCode colorCode){
		
		        JButton jButtonDelete = new JButton();
		        jButtonDelete.setIcon(deleteImage);
		        jButtonDelete.setName("DeleteColorCode");
		        jButtonDelete.setBorder(null);
		        jButtonDelete.setFocusPainted(false);
		        jButtonDelete.setToolTipText("Delete this color code");
		        

		         // Sizing the button to the icon matters, because resizeJButtonDelete reads the
		         // button's width and height back instead of setting its own.
		         int width = deleteImage.getIconWidth();      
		         int height = deleteImage.getIconHeight();
		         jButtonDelete.setSize( width, height);
		                  
		        jButtonDelete.addActionListener(new ActionListener()
		        {
		            public void actionPerformed( ActionEvent e)
		            {
		            	deleteColor(e.getSource());
		                                
		            }
		        });
		        add(jButtonDelete);
		        
		        jButtonDeleteButtons.put(colorCode, jButtonDelete);
        
	 }
	 
	 /**
	  * Drops the row from all three maps and from the panel, removes the code from the color set,
	  * then lays out again so the rows below move up.
	  */
	 private void deleteColor(Object component){
		 
		 ColorCode colorCodeToDelete = null;
		 
		 // Maps the clicked button back to its color code by identity.
		 colorCodeToDelete = getColorCodeToDelete(component);

		 Object colorSwatch = jLabelColorSwatches.remove(colorCodeToDelete);
		 this.remove( (Component)colorSwatch);
		 
		 Object colorCodeValue=jTextAreaClrCdeValues.remove(colorCodeToDelete);
		 this.remove((Component) colorCodeValue);
		 
		 JButton deleteButton = (JButton)jButtonDeleteButtons.remove(colorCodeToDelete);
		 deleteButton.removeAll();
		 this.remove(deleteButton);
		 
		 
		 // Done after the maps are cleared, so nothing left in the panel still refers to the
		 // removed code.
		 colorSet.removeColor(colorCodeToDelete);
		 
		 this.resizeContents();
		 this.repaint();
	 }
	   
	 /*to add addColor button
	  * 
	  */
	 private void initJButtonAddColorCode(){
		 
		 jButtonAddColorCode.setSize( 140, 20);
		 jButtonAddColorCode.setName("AddNewColorCode");
		 jButtonAddColorCode.setToolTipText("Add new Color Code");
		 
		 jButtonAddColorCode.addActionListener(new ActionListener()
	        {
	            public void actionPerformed( ActionEvent e)
	            {
	                   //do the wizard
	            	addColorCode();
	                   	                               
	            }
	        });
		 add(jButtonAddColorCode);
		 
		 
		 
		 
	 }
	 
	 /*to do this the add color wizard is launched
	  * 
	  */
	 private void addColorCode(){
		 
		   // Built with only the set, so the wizard creates a new code instead of editing one.
		   ColorCreationWizard ccw = new ColorCreationWizard(colorSet);
		   ccw.showModal( getOwnerFrame());
		   
		   ColorCode updatedColorCode = ccw.getUpdatedColorCode();
		   
		   // A null result means the wizard returned no code, so no row is added and the layout
		   // stays unchanged.
		   if(updatedColorCode!=null){
			   createColorCodeLine(updatedColorCode);
			   this.resizeContents();
			   this.repaint();
			  
		   }
		   
		   
	 }
	 
	 
	 private JFrame getOwnerFrame(){
		 Object top = GUIComponent.getTopLevelComponent(this);
		 // When the plugin's top-level component is not a JFrame, for example inside a dialog
		 // window, a new unshown JFrame becomes the wizard's owner.
		 return (top instanceof JFrame) ? (JFrame) top : new JFrame();
	 }
	 
	@Override
	public void resizeContents() {
		
		// Lays out only when preResizeCodeProcessing allows it; otherwise the components keep
		// their current bounds.
		if(preResizeCodeProcessing()){

			final int OFFSET = 10;
	       

	        final int PANEL_WIDTH = getPanelWidth();
	        final int NAME_FIELD_WIDTH = 250;
	        final int TEXT_FIELD_HEIGHT = 20;
	        // Layout starts at y=30 and each step returns the y below what it placed, so the
	        // instructions, rows and add button stack top to bottom.
	        int yPos = 30;

	        yPos = this.resizeJTextAreaClrCdeInstrc(OFFSET, yPos, PANEL_WIDTH);
	        
	       	        
	        // Each row is laid out at x=10 for the text area (250x20), x=270 for the swatch
	        // (10+250+10) and x=300 for the delete button (swatch x 270 + width 20 + 10).
	        yPos =  this.resizeJTextAreaClrCdeLines(OFFSET, yPos, NAME_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
	        
	        this.resizeJButtonAddColorCode(OFFSET, yPos);

			
			
		}
		
		
		
		
	}
	
	
	 /**
	  * Depends on the swatch already having its bounds in this pass, because its x is taken from
	  * the swatch's right edge.
	  */
	 private  int resizeJButtonDelete(Object colorCode, int yPos){
		 
		 
		  JButton deleteButton = (JButton)jButtonDeleteButtons.get(colorCode);
		  
		  JLabel currentColorSwatch = (JLabel) jLabelColorSwatches.get(colorCode);
		  
		  final int xPos = (int) (currentColorSwatch.getX() + currentColorSwatch.getWidth() +10);
	        
	        final int width = deleteButton.getWidth();
	        final int height = deleteButton.getHeight();
	        deleteButton.setBounds( xPos, yPos, width, height);	
	        
	        //set the y pos as the next lower point
	        return getBottom(deleteButton);
		 
	 }
	 
	 private void resizeJButtonAddColorCode(final int OFFSET, int yPos){
		 
		 int xPos = OFFSET;
	       // Leaves a 5-pixel gap below the last row, or below the instructions when there are no
	       // rows.
	       yPos =  yPos+5;
	        
	        final int width = jButtonAddColorCode.getWidth();
	        final int height = jButtonAddColorCode.getHeight();
	        jButtonAddColorCode.setBounds( xPos, yPos, width, height);	 
	        
	        
		 
		 
	 }
	 
	 private int resizeJTextAreaClrCdeLines(final int OFFSET, int yPos, final int NAME_FIELD_WIDTH, final int TEXT_FIELD_HEIGHT){
		 
		 // HashMap key order, so rows need not appear in the order the codes were added, and the
		 // order may change as codes are added or removed.
		 Set colorcodes = jTextAreaClrCdeValues.keySet();
		 Iterator itr = colorcodes.iterator();
		 while(itr.hasNext()){
			 
			 Object colorCode = itr.next();
			 
			 
			 resizeJTextAreaClrCdeValue( colorCode, OFFSET, yPos, NAME_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
			 resizeJButtonColorSwatch(colorCode, OFFSET, NAME_FIELD_WIDTH,yPos, TEXT_FIELD_HEIGHT);
			 
			 // Text area and swatch go first, since the delete button's x comes from the swatch;
			 // the next row starts 5 pixels below the bottom reported for this row's delete
			 // button.
			 yPos =  5 + (int) resizeJButtonDelete(colorCode, yPos);
			 
		 }
		 
		 return yPos;
		 
	 }
	 
	 
	 private int resizeJButtonColorSwatch(Object colorCode, final int OFFSET, final int NAME_FIELD_WIDTH, int yPos, final int TEXT_FIELD_HEIGHT){
		 
		 JLabel colorSwatch = (JLabel)jLabelColorSwatches.get(colorCode);
		 // Places the swatch 10 pixels to the right of the text area, which is OFFSET +
		 // NAME_FIELD_WIDTH wide.
		 final int xPos = OFFSET + NAME_FIELD_WIDTH + 10;
		 colorSwatch.setBounds( xPos, yPos, TEXT_FIELD_HEIGHT, TEXT_FIELD_HEIGHT);	    
		    
		 return yPos + colorSwatch.getHeight();
		 
	 }
	 
	 private JTextArea  resizeJTextAreaClrCdeValue(Object colorCode,  final int OFFSET, int yPos, final int NAME_FIELD_WIDTH, final int TEXT_FIELD_HEIGHT){
		 
		 JTextArea jTextArea =(JTextArea)jTextAreaClrCdeValues.get(colorCode);
		  // Every row's text area has the same fixed height, whatever the length of its text.
		  jTextArea.setBounds( OFFSET, yPos, NAME_FIELD_WIDTH, TEXT_FIELD_HEIGHT);
	        return jTextArea;
	        
	       
		 
	 }
	 
	
	
	 private int resizeJTextAreaClrCdeInstrc(final int OFFSET, int yPos, final int PANEL_WIDTH){
		 
	
	        // Height is measured from the current text and component, and the cast below drops any
	        // fraction.
	        double instHeight = GenericDialogPluginGC.getRequiredHeightToContainText( jTextAreaClrCdeInstrc.getText(),
	        		jTextAreaClrCdeInstrc, true);
	        // Spans the panel width less OFFSET on both sides.
	        jTextAreaClrCdeInstrc.setBounds( OFFSET, yPos, PANEL_WIDTH - (2 * OFFSET), (int) instHeight);
	        return getBottom(jTextAreaClrCdeInstrc);
	 }
	 

	@Override
	public void destroy() {
		// Clears only the node reference; the color set and the row maps are kept.
		extNode=null;
		
	}

	/**
	 * Edits reach the shared color set as they happen (delete calls removeColor directly), so
	 * apply has nothing left to write and reports success.
	 */
	@Override
	protected boolean applyButtonPressed() {
		return true;
	}

	@Override
	protected void configureForObject() {
		try {
			// Sets the look and feel for the whole application through UIManager, not only for
			// this panel; any failure is logged at SEVERE and construction continues.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(PluginColorCodeGenerator.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			Logger.getLogger(PluginColorCodeGenerator.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(PluginColorCodeGenerator.class.getName()).log(Level.SEVERE, null, ex);
		} catch (UnsupportedLookAndFeelException ex) {
			Logger.getLogger(PluginColorCodeGenerator.class.getName()).log(Level.SEVERE, null, ex);
		}
		
	}
	 
	 
    /** Starts the program
     * @throws ModelException 
     */
    public static void main(  String[] args) throws ModelException
    {
        // Stand-alone demo: builds an empty model holding one boolean node, gives it one color
        // code, and shows this plugin in a generic dialog.
        try {
            Model m = Model.createEmptyModel();
            ExtendedBN eBN = ExtendedBN.createEmptyExtendedBN(m);
            ExtendedNode node = eBN.addBooleanNode("A", "A");
            
            ColorSet colorset = node.getColorSet();
            // Adds one color to the set before the plugin is built, so jbInit creates one row at
            // startup.
            colorset.addColor();
            
            
            PluginColorCodeGenerator colorCodeGenerator = new PluginColorCodeGenerator( node);
            
            
            GenericDialogGC dialog = new GenericDialogGC();
            dialog.setTitle("ColorCode Test");
            dialog.addPlugin( colorCodeGenerator, true);
            dialog.showModal( new JFrame());
            // Reached after the modal dialog closes; the dialog is destroyed before the process
            // exits.
            dialog.destroy();
            System.exit(0);
        } catch (CoreBNNodeNotFoundException ex) {
            Logger.getLogger(PluginColorCodeGenerator.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExtendedBNException ex) {
            Logger.getLogger(PluginColorCodeGenerator.class.getName()).log(Level.SEVERE, null, ex);
        }
        
       
       
    }
	
}

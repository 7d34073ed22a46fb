/*
 * Edits the graph display defaults held in one ObjectDefaults through a column of labelled Swing
 * controls, optionally each with an inherit/override toggle beside it. The constructor creates the
 * listeners, lays out the controls in jbInit, loads values from od in configureForObject, then
 * colours the controls; the order matters because jbInit attaches the listeners and reads
 * displayOverrideControls, and loading needs the toggles already registered in overrideControls.
 * While the dialog is open, mouse, key and item events on the value controls rerun
 * validateOverrideCheckBoxes. That method greys values equal to the one held by the ObjectDefaults
 * returned from getFirstODThatContainsDefault, and turns the others blue with their toggle ticked.
 * applyButtonPressed writes the controls back into od, and shouldBeApplied deletes the keys whose
 * toggle is unticked.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.util.io.TextFilter;

/**
 * Dialog for editing the graph display defaults held in an ObjectDefaults,
 * optionally with controls to override inherited values.
 */
public class PluginMonitorDefaults extends GenericDialogPluginGC {

	
	
	/**
	 * The constructor assigns the caller's flag before calling jbInit, because jbInit decides from
	 * it whether to build any override toggles, and configureOverridebox and shouldBeApplied read
	 * it again later.
	 */
	boolean displayOverrideControls = true;	
	
	/**
	 * The defaults being edited in place: every read and write goes to this object, it is replaced
	 * by setOd and cleared by destroy.
	 */
	ObjectDefaults od = null;
	
	/**
	 * Item order fixes the stored code: apply writes selected index + 1, so Line is stored as 1
	 * and Histogram as 5, and configureForObject subtracts 1 when reading back.
	 */
	String[] graphTypes = {"Line","Bar","Area","Scatter plot","Histogram"};
	JLabel jLabelGraphType = new JLabel("Graph Type");
	
	//controls for the graph types
	JLabel jLabelSmallDSSize = new JLabel("Small data set size "+DOTTEDBUFFER);
	/**
	 * Holds the small data set size as an integer; apply parses it with Integer.parseInt, not as a
	 * double like the axis fields.
	 */
	JTextField jTextFieldSmallDSSize = new JTextField();
	JLabel jLabelSmallGraphType = new JLabel("Graph type for small data set "+DOTTEDBUFFER);
	/**
	 * The four graph-type combos share the graphTypes items; each gets its own toggle and the
	 * shared itemListener in jbInit.
	 */
	JComboBox jComboBoxSmallGraphType = new JComboBox(graphTypes);
	JLabel jLabelLargeGraphType = new JLabel("Graph type for large data set "+DOTTEDBUFFER);
	JComboBox jComboBoxLargeGraphType = new JComboBox(graphTypes);
	JLabel jLabelMultipleGraphType = new JLabel("Graph type for multiple data sets "+DOTTEDBUFFER);
	JComboBox jComboBoxMultipleGraphType = new JComboBox(graphTypes);
	JLabel jLabelSingleDataPoint = new JLabel("Graph type for Single data point "+DOTTEDBUFFER);
	JComboBox jComboBoxSingleDataPointGraphType = new JComboBox(graphTypes);


	JLabel jLabelHorizontalGraph = new JLabel("Display graph horizontally");
	JCheckBox jCheckBoxHorizontalGraph = new JCheckBox();
	
    JLabel jLabelPlotType = new JLabel("Plot type "+DOTTEDBUFFER);	 
    /**
     * Its two items are added in jbInit; the selected index itself, 0 or 1, is stored as plottype,
     * with no offset, unlike the graph-type combos.
     */
    JComboBox jComboPlottype = new JComboBox();
    
	JLabel jLabelAxis = new JLabel("Axis");
    JLabel jLabelMinY = new JLabel("Min Y "+DOTTEDBUFFER);
    JTextField jTextFieldMinY = new JTextField();
    JLabel jLabelMaxY = new JLabel("Max Y "+DOTTEDBUFFER);
    JTextField jTextFieldMaxY = new JTextField();
    JLabel jLabelMinX = new JLabel("Min X "+DOTTEDBUFFER);
    JTextField jTextFieldMinX = new JTextField();
    JLabel jLabelMaxX = new JLabel("Max X "+DOTTEDBUFFER);
    JTextField jTextFieldMaxX = new JTextField();
    JLabel jLabelContinousXAxis = new JLabel("Use a Continuous X-Axis "+DOTTEDBUFFER);        
    /**
     * Drives other controls: while ticked, the log-scale controls are shown and the horizontal
     * graph box is cleared and disabled.
     */
    JCheckBox jCheckContinousXAxis = new JCheckBox();
    
    JLabel jLabelLogXScale = new JLabel("As log "+DOTTEDBUFFER);        
    /**
     * Has no toggle of its own; it is written and removed together with Continuous X Axis through
     * shouldBeApplied's second key.
     */
    JCheckBox jCheckBoxLogXScale = new JCheckBox();
    
    JLabel jLabelTreatMinMaxXAsPercentiles = new JLabel("Treat Min/Max X as percentiles "+DOTTEDBUFFER);            
    /**
     * Changes how apply clamps min and max X, and which wording adjustLowerUpperXLabels gives the
     * X bound labels.
     */
    JCheckBox jCheckBoxTreatMinMaxXAsPercentiles= new JCheckBox();
    
    JLabel jLabelVisibility = new JLabel("Visibility");
	JLabel jLabelLegend = new JLabel("Show Legend "+DOTTEDBUFFER);
	JCheckBox jCheckBoxShowLegend = new JCheckBox();
	JLabel jLabelGrid = new JLabel("Show Grid "+DOTTEDBUFFER);
	JCheckBox jCheckBoxShowGrid = new JCheckBox();
	
	JLabel jLabelTransparancy = new JLabel("Dataset Transparency (0-1) "+DOTTEDBUFFER);   
    /**
     * Given ten items, 0% to 90%, in jbInit; item i is stored as 1 - i*0.1.
     */
    JComboBox jComboTransparancy = new JComboBox();
    
    JLabel jLabelNumberFormatterMask =  new JLabel("Displayed Number Format "+DOTTEDBUFFER);   
    JTextField jTextNumberFormatterMask = new JTextField();
    
    JLabel jLabelGraphWidth = new JLabel("Space taken by statistics "+DOTTEDBUFFER);   
    /**
     * Given eleven items, 0% to 100%, with the same 1 - i*0.1 mapping as transparency, so 100% is
     * stored as 0.
     */
    JComboBox jComboGraphWidth = new JComboBox();
    
	JLabel jLabelSummaryStatistics = new JLabel("Summary Statistics");
	JLabel jLabelMean = new JLabel("Mean "+DOTTEDBUFFER);
	JCheckBox jCheckBoxMean = new JCheckBox();
	JLabel jLabelMedian = new JLabel("Median "+DOTTEDBUFFER);
	JCheckBox jCheckBoxMedian = new JCheckBox();
	JLabel jLabelLowerPercentile = new JLabel("Lower Percentile "+DOTTEDBUFFER);
	JCheckBox jCheckBoxLowerPercentile = new JCheckBox();
	/**
	 * The percentile text fields have no toggle of their own; their keys are applied or removed
	 * through the toggle of the display checkbox beside them.
	 */
	JTextField jTextFieldlowerPercentile =  new JTextField();
	JLabel jLabelUpperPercentile = new JLabel("Upper Percentile "+DOTTEDBUFFER);
	JCheckBox jCheckBoxUpperPercentile = new JCheckBox();
	JTextField jTextFieldUpperPercentile =  new JTextField();
	
	
	JLabel jLabelOverrideHeading = new JLabel("Override");
    JLabel jLabelNewValueHeading = new JLabel("New Value");
	
    /**
     * Created in the constructor before jbInit attaches them; all but the override listener only
     * rerun validateOverrideCheckBoxes.
     */
    MouseAdapter overrrideMouseListener = null;
    MouseAdapter mouseListener = null;
    
    KeyAdapter keyListner = null;
    ItemListener itemListener = null;
	
	//A list to store any checkboxes that have been manually set to be overriden 
	private List manuallyOverriden = new ArrayList();
	
	/**
	 * Loaded once per class from resources beside this class. Validation unticks a toggle for an
	 * inherited value, so the unselected icon shows on inherited rows, and the icon's size sets
	 * each toggle's size.
	 */
	private static ImageIcon overrideCheckBoxIcon = new ImageIcon(PluginMonitorDefaults.class.getResource("images/inherit.jpg"));
	private static ImageIcon overrideSelectedCheckBoxIcon = new ImageIcon(PluginMonitorDefaults.class.getResource("images/LocalDefine.jpg"));
	
	boolean complete = false;
	
	/**
	 * Maps each value control to its override toggle. Only createOverrideCheckBox fills it, so it
	 * stays empty when toggles are hidden and every lookup then returns null.
	 */
	Map overrideControls = new HashMap();
	
	
	
	/**
	 * includeOvervideControls decides whether toggles are built. The passed od is kept and written
	 * directly by apply.
	 */
	public PluginMonitorDefaults(ObjectDefaults od, boolean includeOvervideControls) {
		
		 // Value checkboxes get this listener, so a click recolours the row and may tick or untick
		 // its toggle.
		 mouseListener = new MouseAdapter()
		    {
		    	public void mouseReleased(MouseEvent e)
		    	{
		    		validateOverrideCheckBoxes();			
		    	}
		    };
		    
		    // Only the toggles get this listener, so a manual tick is recorded before the
		    // recolouring runs.
		    overrrideMouseListener = new MouseAdapter()
		    {
		    	public void mouseReleased(MouseEvent e)
		    	{
		    		overrrideButtonPressed(e);			
		    	}
		    };
		    
		     keyListner = new KeyAdapter() {
				    public void keyReleased(KeyEvent e) {
				        validateOverrideCheckBoxes();
				    }
				};
				
		    
		     // Fires for every selection change, including the setSelectedIndex calls in
		     // configureForObject, so recolouring also runs while values are being loaded.
		     itemListener = new ItemListener() 
		    {	    
		    	public void itemStateChanged(ItemEvent e) {		    		
		    			validateOverrideCheckBoxes();					
		          }};
		          
		          displayOverrideControls =  includeOvervideControls;
		icon = new ImageIcon(PluginGraph.class.getResource("images/graph.gif"));
		rollOverIcon = new ImageIcon(PluginGraph.class.getResource("images/graph.gif"));
		setTitle("Graph Defaults");
		this.od = od;
		jbInit();
		
		configureForObject();
		saveConfig();
		
		complete = true;
		
		validateOverrideCheckBoxes();
		
	}

	
	/**
	 * Records a toggle the user ticked, so that later validation keeps it ticked and its control
	 * blue even when the value equals the inherited one. Unticking drops the record, and
	 * validation may then tick it again if the value still differs.
	 */
	private void overrrideButtonPressed(MouseEvent e)
	{	
	    JCheckBox jcb = (JCheckBox)e.getSource();
	    
	    if(jcb.isSelected())
	    {
	    	manuallyOverriden.add(jcb);
	    }
	    else
	    {
	    	manuallyOverriden.remove(jcb);
	    } 
	    validateOverrideCheckBoxes();
	}
	
	
	
	/**
	 * When the superclass reports a change and isVisited is true, a JustModified entry is written
	 * into od itself, next to the graph keys. The result is returned unchanged.
	 */
	protected boolean isDifferent()
	{
		boolean toreturn = super.isDifferent();
						
		if (toreturn && isVisited())
			//flag that these defaults have just been modified.
			od.addDefaultToMap("JustModified","JustModified");
		
		return toreturn;		
	}
	
	
	
	/**
	 * Each control is checked against the key that apply writes for it. jCheckBoxLogXScale and the
	 * two percentile text fields have no toggle in overrideControls, so their calls change
	 * nothing.
	 */
	private void validateOverrideCheckBoxes()
	{		
		
		//axis
		validateOverrideCheckBox(this.jTextFieldSmallDSSize,"Small data set size");
		validateOverrideCheckBox(this.jTextFieldMinY,"min Y");
		validateOverrideCheckBox(this.jTextFieldMaxY,"max Y");
		validateOverrideCheckBox(this.jCheckContinousXAxis,"Continuous X Axis");
		validateOverrideCheckBox(this.jCheckBoxTreatMinMaxXAsPercentiles,"Treat min max x as percentile");
		validateOverrideCheckBox(this.jTextFieldMinX,"min X");
		validateOverrideCheckBox(this.jTextFieldMaxX,"max X");
		
		//visibility
		validateOverrideCheckBox(this.jCheckBoxShowLegend,"Visible legend");
		validateOverrideCheckBox(this.jComboPlottype,"plottype");		
		validateOverrideCheckBox(this.jCheckBoxShowGrid,"Visible grid");			
		
		validateOverrideCheckBox(this.jCheckBoxMean,"Display Mean");
		validateOverrideCheckBox(this.jCheckBoxMedian,"Display Median");
		validateOverrideCheckBox(this.jComboBoxSmallGraphType,"Graph type -small dataset");
		validateOverrideCheckBox(this.jComboBoxLargeGraphType,"Graph type -large dataset");
		validateOverrideCheckBox(this.jComboBoxMultipleGraphType,"Graph type -multiple datasets");
		validateOverrideCheckBox(this.jComboBoxSingleDataPointGraphType,"Graph type -single datapoint");
		validateOverrideCheckBox(this.jComboTransparancy,"transparancy");		
		validateOverrideCheckBox(this.jComboGraphWidth,"Space Taken By Graph");
		validateOverrideCheckBox(this.jTextNumberFormatterMask,"Number Mask");
		validateOverrideCheckBox(this.jCheckBoxLogXScale,"Log Plot");
		validateOverrideCheckBox(this.jTextFieldlowerPercentile,"Lower Percentile");		
		validateOverrideCheckBox(this.jCheckBoxLowerPercentile,"Display Lower Percentile");	
		
		validateOverrideCheckBox(this.jTextFieldUpperPercentile,"upper Percentile");		
		validateOverrideCheckBox(this.jCheckBoxUpperPercentile,"Display Upper Percentile");	
		
	}
	
	
	
	
	
	
	/**
	 * A manually ticked toggle forces blue and is left alone. Otherwise the row is judged only
	 * when c has a toggle and od lacks the key locally: if c's value equals firstOD's, c goes grey
	 * and the toggle is unticked; if not, it goes blue and the toggle is ticked, so apply will
	 * write it. Example: firstOD holds Visible grid true and the box is ticked, so it shows grey;
	 * unticking the box turns it blue and ticks its toggle.
	 */
	private void validateOverrideCheckBox(JComponent c, String attribute)
	{
		ObjectDefaults firstOD = null;
		
		firstOD = od.getFirstODThatContainsDefault(attribute,true);
		
		boolean inherited = false;
		
		JCheckBox selCb = (JCheckBox)overrideControls.get(c);
		
		if (manuallyOverriden.contains(selCb))
		{
			//show the component in a different colour to signify it is manually overriden.
			c.setForeground(Color.blue);
			
		}
		else
		{
			//if we are here the box is not manually selected
			//need to validate if the field has been locally set or is coming from a parent.
			//if it is different from the parent set it to be blue.		
						
			if (selCb!=null && !od.containsKey(attribute))
			{			
				if (firstOD!=null)
				{					
					// Text controls compare exact strings, so a difference in formatting from
					// firstOD's string, not only in value, also turns the field blue.
					if (c instanceof JTextArea || c instanceof JTextField)
					{
						String sValue = firstOD.getDefaultValueAsString(attribute,false);
						
						JTextComponent tc = (JTextComponent) c;
						
						if (sValue.equals(tc.getText()))
						{
							inherited= true;					
						}
					}
					
					
					
					
					if (c instanceof JComboBox)
					{					
						JComboBox cb = (JComboBox)c;	
						// getInheritedSelectedState turns the stored value into a combo index,
						// undoing the offset or scaling that apply used for that key.
						int jComboBoxSelState = getInheritedSelectedState( attribute,  firstOD);
						
						
						if (cb.getSelectedIndex()==jComboBoxSelState)
						{
							//not got a value in the OD so must be inherited.
							inherited= true;
							
						}
					}
					
					
					if (c instanceof JCheckBox)
					{					
						boolean bool = firstOD.getDefaultValueAsBoolean(attribute,false);
						JCheckBox cb = (JCheckBox)c;						
						if (cb.isSelected()==bool)
						{
							//not got a value in the OD so must be inherited.
							inherited= true;					
					   }
					}
				}
				else
				{
					//no parent defines this attribute
					if (c instanceof JTextArea || c instanceof JTextField)					
					{					
						JTextComponent tc = (JTextComponent) c;
						
						// With no source for the key, an empty text field counts as inherited only
						// when od has a parent. Combos and checkboxes fall through as not
						// inherited, so they turn blue with their toggle ticked.
						if (tc.getText().equals("") && od.getInheritSettingsFrom()!=null)
						{
							//do nothing lets these be inherited.
							inherited= true;
							firstOD = od.getTopLevelOD();
						}					
					}
				}
				
				if (inherited)
				{
					//show the component in a different colour to signify it is inherited.
					c.setForeground(Color.gray);
					selCb.setSelected(false);	
				}
				else
				{
				   //show the component in a different colour to signify it is locally defined.
				   c.setForeground(Color.blue);
				   selCb.setSelected(true);
				}
			}
		}		
	}
	
	
	
	
	/**
	 * Keys are matched by reference, which works because validateOverrideCheckBoxes passes the
	 * same string literals and Java interns literals; any other key, including equal text built at
	 * run time, gets 0. Graph types subtract 1 (a stored 2 gives index 1, Bar), and plottype is
	 * used as is.
	 */
	private int getInheritedSelectedState(String attribute, ObjectDefaults inheritedFrom)
	{
		if (attribute=="Graph type -small dataset")
		{	
			int selIndex = inheritedFrom.getDefaultValueAsInteger("Graph type -small dataset",false);
			return selIndex-1;
		}
		
		if (attribute=="Graph type -large dataset")
		{	
			int selIndex = inheritedFrom.getDefaultValueAsInteger("Graph type -large dataset",false);
			return selIndex-1;
		}
		
		if (attribute=="Graph type -multiple datasets")
		{	
			int selIndex = inheritedFrom.getDefaultValueAsInteger("Graph type -multiple datasets",false);
			return selIndex-1;
		}
		
		if (attribute=="Graph type -single datapoint")
		{	
			int selIndex = inheritedFrom.getDefaultValueAsInteger("Graph type -single datapoint",false);
			return selIndex-1;
		}
		
		
		
		if (attribute=="plottype")
		{	
			int selIndex = inheritedFrom.getDefaultValueAsInteger("plottype",false);
			return selIndex;
		}
		
		
		if (attribute=="transparancy")
		{	
			double selIndex = inheritedFrom.getDefaultValueAsDouble("transparancy",false);
			// Inverse of the apply mapping 1 - index*0.1: a stored 0.7 gives 10 - 7 = 3, the "30%"
			// item. The product is rounded, so float error in a stored 0.7 still gives index 3.
			return 10-(int)Math.round(selIndex*10);
		}
		
		if (attribute=="Space Taken By Graph")
		{	
			double selIndex = inheritedFrom.getDefaultValueAsDouble("Space Taken By Graph",false);
			// Same inverse on the eleven-item width list: a stored 0.3 gives 10 - 3 = 7, the 70%
			// item, and a stored 0 gives index 10, the 100% item.
			return 10-(int)Math.round(selIndex*10);
		}

		return 0;
	}
	
	
	
	
	/**
	 * Copies the controls into od in a fixed order and returns true. If a number does not parse,
	 * it shows an error and returns false. Controls whose toggle is unticked are skipped and their
	 * keys removed by shouldBeApplied. Nothing is rolled back, so keys written before a failing
	 * field stay in od.
	 */
	protected boolean applyButtonPressed() 
	{
		
		try
		{
			// minY starts at negative infinity so the max Y clamp fires only when min Y was
			// applied. minX and maxX start at 0, and 0 is what the X comparisons use when a field
			// is skipped or empty.
			double minY = Double.NEGATIVE_INFINITY, maxY = 0,minX = 0, maxX = 0;
			
			
			//first thing is to validate all the number fields
			GUIComponent.validateTextFieldForNumber(jTextFieldSmallDSSize);
			
			// The field admits e and E, but parseInt rejects exponent forms, so text such as 1e3
			// throws NumberFormatException and leads to the error dialog.
			if (!jTextFieldSmallDSSize.getText().equals("") && shouldBeApplied(jTextFieldSmallDSSize,"Small data set size",""))
			{
				int upperY = Integer.parseInt(jTextFieldSmallDSSize.getText());
				// Only negatives are reset to 1; zero is stored as it is.
				if (upperY<0)
				{
					upperY = 1;
					jTextFieldSmallDSSize.setText("1");
				}
				od.addDefaultToMap("Small data set size", new Integer(upperY));
			}
			
			if (shouldBeApplied(jComboBoxSmallGraphType,"Graph type -small dataset",""))
			{					
				//need to add 1 to the value as the default for a line graph is 1 in the ObjectDefaults.
				//this avoids crashes for coordinator etc where it could be set to 0
				od.addDefaultToMap("Graph type -small dataset", new Integer(jComboBoxSmallGraphType.getSelectedIndex()+1));				
			}
			
			if (shouldBeApplied(jComboBoxLargeGraphType,"Graph type -large dataset",""))
			{					
				//need to add 1 to the value as the default for a line graph is 1 in the ObjectDefaults.
				//this avoids crashes for coordinator etc where it could be set to 0
				od.addDefaultToMap("Graph type -large dataset", new Integer(jComboBoxLargeGraphType.getSelectedIndex()+1));				
			}
			
			if (shouldBeApplied(jComboBoxMultipleGraphType,"Graph type -multiple datasets",""))
			{					
				//need to add 1 to the value as the default for a line graph is 1 in the ObjectDefaults.
				//this avoids crashes for coordinator etc where it could be set to 0
				od.addDefaultToMap("Graph type -multiple datasets", new Integer(jComboBoxMultipleGraphType.getSelectedIndex()+1));				
			}
			
			if (shouldBeApplied(jComboBoxSingleDataPointGraphType,"Graph type -single datapoint",""))
			{					
				//need to add 1 to the value as the default for a line graph is 1 in the ObjectDefaults.
				//this avoids crashes for coordinator etc where it could be set to 0
				od.addDefaultToMap("Graph type -single datapoint", new Integer(jComboBoxSingleDataPointGraphType.getSelectedIndex()+1));				
			}			
			
			
			
			// Written on every apply: this box has no toggle and does not go through
			// shouldBeApplied.
			boolean showHGraph = this.jCheckBoxHorizontalGraph.isSelected();
			od.addDefaultToMap("horizontal graph", new Boolean(showHGraph));
			
			//min y
			
			
				if (shouldBeApplied(jTextFieldMinY,"min Y","lock min Y"))					
				{
					// Non-empty text stores the value and sets the lock flag. Empty text clears
					// the flag and removes the value, and configureForObject then shows an empty
					// field because the lock reads false.
					if (!jTextFieldMinY.getText().equals(""))
					{					 
						GUIComponent.validateTextFieldForNumber(jTextFieldMinY);					
						minY = Double.parseDouble(jTextFieldMinY.getText());
						od.addDefaultToMap("min Y",new Double(minY));			
						od.addDefaultToMap("lock min Y",  new Boolean(true));					
					}				
					else
					{
						od.addDefaultToMap("lock min Y", new Boolean(false));
						od.removeKey("min Y");
					}
				}
			
			
			
			
				//max y						
				if (shouldBeApplied(jTextFieldMaxY,"max Y","lock max Y"))
				{
					if (!jTextFieldMaxY.getText().equals(""))
					{	
						GUIComponent.validateTextFieldForNumber(jTextFieldMaxY);					
						maxY = Double.parseDouble(jTextFieldMaxY.getText());				
		
						// maxY is clamped up to minY only when min Y was applied and non-empty
						// in this call.
						if (maxY<minY)
						{
							maxY = minY;
							jTextFieldMaxY.setText(String.valueOf(maxY));
						}					
						od.addDefaultToMap("max Y",new Double(maxY));
						od.addDefaultToMap("lock max Y", new Boolean(true));
					}
					else
					{
						od.addDefaultToMap("lock max Y", new Boolean(false));
						od.removeKey("max Y");					
					}
				}
				
				//minx
				
				if (shouldBeApplied(jTextFieldMinX,"min X","lock min X"))					
				{				
					if (!jTextFieldMinX.getText().equals(""))
					{					
						GUIComponent.validateTextFieldForNumber(jTextFieldMinX);					
						minX = Double.parseDouble(jTextFieldMinX.getText());
						
						// In percentile mode min X is forced into 0..100, and anything below 1
						// becomes 0: 0.5 is stored as 0, 150 as 100.
						if (this.jCheckBoxTreatMinMaxXAsPercentiles.isSelected())
						{
							if (minX<1)
								minX = 0;
							
							if (minX>100)
								minX = 100;
						}					
						
						od.addDefaultToMap("lock min X", new Boolean(true));
						od.addDefaultToMap("min X",new Double(minX));			
						// The field is rewritten from the Double, so a typed 5 is left showing
						// 5.0.
						jTextFieldMinX.setText(new Double(minX).toString());
					}
					else
					{
						od.addDefaultToMap("lock min X", new Boolean(false));
						od.removeKey("min X");					
					}
				}
				
				//maxX
				
				if (shouldBeApplied(jTextFieldMaxX,"max X","lock max X"))
				{
					if (!jTextFieldMaxX.getText().equals(""))
					{	
						GUIComponent.validateTextFieldForNumber(jTextFieldMaxX);					
						maxX = Double.parseDouble(jTextFieldMaxX.getText());				
						
						
						// In percentile mode any max above 99 becomes 100, so 99.5 and 250 are
						// both stored as 100.
						if (this.jCheckBoxTreatMinMaxXAsPercentiles.isSelected())
						{
							if (maxX>100)
								maxX = 100;
							
							if (maxX>99)
								maxX = 100;
						}
						
						if (maxX<0)
						{
							maxX = 0;
							jTextFieldMaxX.setText(String.valueOf(maxX));
						}
						
						
						
						
						// A max below the current minX resets max to 100 and updates the field to
						// match: with min 50 and max 20, max X is stored as 100.
						if (maxX<minX)
						{						
							maxX = 100;
							minX = 0;
							jTextFieldMaxX.setText(String.valueOf(maxX));
						}					
						od.addDefaultToMap("lock max X", new Boolean(true));
						od.addDefaultToMap("max X",new Double(maxX));
						 
						jTextFieldMaxX.setText(new Double(maxX).toString());
											
					}
					else
					{
						od.addDefaultToMap("lock max X", new Boolean(false));
						od.removeKey("max X");					
					}				
				}					
				
				
				
				
								
								// Log Plot is the second key, so ticking the continuous-axis
								// toggle writes both keys and unticking it removes both.
								if (shouldBeApplied(jCheckContinousXAxis,"Continuous X Axis","Log Plot"))
								{
									od.addDefaultToMap("Continuous X Axis", new Boolean(jCheckContinousXAxis.isSelected()));
									od.addDefaultToMap("Log Plot", new Boolean(jCheckBoxLogXScale.isSelected()));
									}
								
								 
								if (shouldBeApplied(jCheckBoxTreatMinMaxXAsPercentiles,"Treat min max x as percentile",""))							
									od.addDefaultToMap("Treat min max x as percentile", new Boolean(jCheckBoxTreatMinMaxXAsPercentiles.isSelected()));			
							
								if (shouldBeApplied(jCheckBoxShowLegend,"Visible legend",""))
									od.addDefaultToMap("Visible legend", new Boolean(jCheckBoxShowLegend.isSelected()));				
										
								if (shouldBeApplied(jComboPlottype,"plottype",""))
									od.addDefaultToMap("plottype", new Integer(jComboPlottype.getSelectedIndex()));
							
								if (shouldBeApplied(jCheckBoxShowGrid,"Visible grid",""))
									od.addDefaultToMap("Visible grid", new Boolean(this.jCheckBoxShowGrid.isSelected()));	
								
								
								
									
								if (shouldBeApplied(jComboTransparancy,"transparancy",""))
								{
									//item index i stands for i*10%, stored as 1 - i*0.1
									float value = (float)(1-((double)jComboTransparancy.getSelectedIndex()*0.1));
									// The float cast means index 3 stores about 0.69999999 rather
									// than 0.7; readers multiply by 10 and round, which recovers
									// 7.
									od.addDefaultToMap("transparancy", new Double(value));				
								}
								
								if (shouldBeApplied(jComboGraphWidth,"Space Taken By Graph",""))
								{
									//item index i stands for i*10%, stored as 1 - i*0.1
									float value = (float)(1-((double)jComboGraphWidth.getSelectedIndex()*0.1));
									od.addDefaultToMap("Space Taken By Graph", new Double(value));				
								}
								
							
								if (shouldBeApplied(jCheckBoxMean,"Display Mean",""))
									od.addDefaultToMap("Display Mean", new Boolean(jCheckBoxMean.isSelected()));	
								
								
								if (shouldBeApplied(jCheckBoxMedian,"Display Median",""))
									od.addDefaultToMap("Display Median", new Boolean(jCheckBoxMedian.isSelected()));	
								
								
								
								
								//lower percentile
								double lowerP = 0d; 
								// The display flag and the value share the display checkbox's
								// toggle. An empty value field is stored as 0 and the field is set
								// to show 0.
								if (shouldBeApplied(jCheckBoxLowerPercentile,"Display Lower Percentile","Lower Percentile"))
								{
									od.addDefaultToMap("Display Lower Percentile", new Boolean(jCheckBoxLowerPercentile.isSelected()));
									
									if (!jTextFieldlowerPercentile.getText().equals(""))
									{	
										
										GUIComponent.validateTextFieldForNumber(jTextFieldlowerPercentile);					
										lowerP= Double.parseDouble(jTextFieldlowerPercentile.getText());				
						
										if (lowerP<0)
										{
											lowerP=0;
											jTextFieldlowerPercentile.setText(String.valueOf(lowerP));
										}					
										od.addDefaultToMap("Lower Percentile",new Double(lowerP));
									}
									else
									{									
										od.addDefaultToMap("Lower Percentile",new Double(0));
										jTextFieldlowerPercentile.setText("0");
									}
								}
								
								
								//upper percentile
								double upperP=0d;
								if (shouldBeApplied(jCheckBoxUpperPercentile,"Display Upper Percentile","upper Percentile"))
								{
									od.addDefaultToMap("Display Upper Percentile", new Boolean(jCheckBoxUpperPercentile.isSelected()));
									
									if (!jTextFieldUpperPercentile.getText().equals(""))
									{	
										
										GUIComponent.validateTextFieldForNumber(jTextFieldUpperPercentile);					
										upperP = Double.parseDouble(jTextFieldUpperPercentile.getText());				
						
										if (upperP<0)
										{
											upperP=0;
											jTextFieldUpperPercentile.setText(String.valueOf(upperP));
										}
										
										// lowerP stays 0 unless the lower percentile was applied
										// with text, so only then is upper raised to it: lower 25
										// with upper 10 stores 25.
										if (upperP<lowerP)
										{
											upperP=lowerP;
											jTextFieldUpperPercentile.setText(String.valueOf(upperP));
										}
										od.addDefaultToMap("upper Percentile",new Double(upperP));
									}
									else
									{									
										od.addDefaultToMap("upper Percentile",new Double(0));
										jTextFieldUpperPercentile.setText("0");
									}
								}
								
						
								// The mask is stored exactly as typed, with no validation.
								if (shouldBeApplied(jTextNumberFormatterMask,"Number Mask",""))
									od.addDefaultToMap("Number Mask",   jTextNumberFormatterMask.getText());
		
			return true;	
			
		}
		catch (NumberFormatException nfe)
		{
			// The offending text is taken from the first double quote in the exception message, or
			// the whole message is used when it has no quote.
			String msg = nfe.getMessage();
			String invalidNo = msg.indexOf("\"")>=0 ? msg.substring(msg.indexOf("\"")) : msg;
			JOptionPane.showMessageDialog(this,invalidNo + " is not a valid value for one of the fields.","Graph Defaults Error",JOptionPane.ERROR_MESSAGE);
			nfe.printStackTrace();
			
			return false;
		}
	}

	

	
	
	/**
	 * Loads every control from od, reading with the inherit flag true except for horizontal graph,
	 * and ticks toggles for keys od holds locally, then recolours. Called by the constructor and
	 * by setOd. Combo selections fire itemListener, so recolouring also runs part-way through
	 * loading.
	 */
	public void configureForObject()
	{
		//graph types
		
		
		this.jTextFieldSmallDSSize.setText(od.getDefaultValueAsString("Small data set size",true));
		
		configureOverridebox(jTextFieldSmallDSSize,"Small data set size");
		
		int ptype = od.getDefaultValueAsInteger("Graph type -small dataset", true);
		// validateGraphType keeps the index usable by setSelectedIndex: a stored 0 becomes 1 and
		// is shown as Line.
		ptype = validateGraphType(ptype);		
		jComboBoxSmallGraphType.setSelectedIndex(ptype-1);
		configureOverridebox(jComboBoxSmallGraphType,"Graph type -small dataset");
		
		ptype = od.getDefaultValueAsInteger("Graph type -large dataset", true);
		ptype = validateGraphType(ptype);
		jComboBoxLargeGraphType.setSelectedIndex(ptype-1);
		configureOverridebox(jComboBoxLargeGraphType,"Graph type -large dataset");
		
		ptype = od.getDefaultValueAsInteger("Graph type -multiple datasets", true);
		ptype = validateGraphType(ptype);
		jComboBoxMultipleGraphType.setSelectedIndex(ptype-1);
		configureOverridebox(jComboBoxMultipleGraphType,"Graph type -multiple datasets");
		
		ptype = od.getDefaultValueAsInteger("Graph type -single datapoint", true);
		ptype = validateGraphType(ptype);
		jComboBoxSingleDataPointGraphType.setSelectedIndex(ptype-1);
		configureOverridebox(jComboBoxSingleDataPointGraphType,"Graph type -single datapoint");
		
	
		
		
		//min Y
		if (od.getDefaultValueAsBoolean("lock min Y", true))
			jTextFieldMinY.setText(od.getDefaultValueAsString("min Y",true));
		else
			jTextFieldMinY.setText("");
		
		// The min Y toggle is ticked by the lock key rather than by min Y, because apply writes
		// the lock whenever the field is applied, even when it is empty.
		configureOverridebox(jTextFieldMinY,"lock min Y");	
		
				
		//max Y
		if (od.getDefaultValueAsBoolean("lock max Y", true))
			jTextFieldMaxY.setText(od.getDefaultValueAsString("max Y",true));
		else
			jTextFieldMaxY.setText("");						
		
		configureOverridebox(jTextFieldMaxY,"lock max Y");
		


		//min X
		if (od.getDefaultValueAsBoolean("lock min X", true))
			jTextFieldMinX.setText(od.getDefaultValueAsString("min X",true));
		else
			jTextFieldMinX.setText("");
		
		configureOverridebox(jTextFieldMinX,"lock min X");
		
		//max X
		if (od.getDefaultValueAsBoolean("lock max X", true))
			jTextFieldMaxX.setText(od.getDefaultValueAsString("max X",true));
		else
			jTextFieldMaxX.setText("");
		
		configureOverridebox(jTextFieldMaxX,"lock max X");
		
			//continuous x axis
		boolean contxAxis = od.getDefaultValueAsBoolean("Continuous X Axis",true);
				
		this.jCheckContinousXAxis.setSelected(contxAxis);	
		configureOverridebox(jCheckContinousXAxis,"Continuous X Axis");
		
		
		boolean showHGraph = od.getDefaultValueAsBoolean("horizontal graph",false);
		
		this.jCheckBoxHorizontalGraph.setSelected(showHGraph);	
		// A continuous axis excludes the horizontal layout: the box is cleared and disabled, the
		// same rule jCheckBox_mouseClicked applies on clicks.
		if (this.jCheckContinousXAxis.isSelected())
		{
			jCheckBoxHorizontalGraph.setSelected(false);
			jCheckBoxHorizontalGraph.setEnabled(false);
		}
		
		
		
			//treat min/max x as percentiles
		 boolean minMaxX = od.getDefaultValueAsBoolean("Treat min max x as percentile",true);					
		this.jCheckBoxTreatMinMaxXAsPercentiles.setSelected(minMaxX);			
		configureOverridebox(jCheckBoxTreatMinMaxXAsPercentiles,"Treat min max x as percentile");
		
		
			//log plot
		 boolean logPlot = od.getDefaultValueAsBoolean("Log Plot",true);					
		this.jCheckBoxLogXScale.setSelected(logPlot);			
		 
		 // Log plot has no toggle; whether it is visible follows the continuous-axis value just
		 // loaded.
		 displayLogScaleControls(contxAxis);
		
		adjustLowerUpperXLabels(  contxAxis,  minMaxX);
		
		
		
		
		
		
		
//		legend
		boolean visible = od.getDefaultValueAsBoolean("Visible legend",true);			
		jCheckBoxShowLegend.setSelected(visible);
		configureOverridebox(jCheckBoxShowLegend,"Visible legend");
		
		
		
		


//		Plot Type
		int xval = od.getDefaultValueAsInteger("plottype",true);
		
		
		
		
		// The stored plottype is used as the index directly, so it has to be 0 or 1, the two items
		// jbInit adds.
		jComboPlottype.setSelectedIndex(xval);
			
		configureOverridebox(jComboPlottype,"plottype");
		
//		transparancy
		double trans = od.getDefaultValueAsDouble("transparancy",true);			
		// A stored 1 selects index 0, the 0% item, and 0.1 selects index 9, the 90% item.
		int selection = 10-(int)Math.round(trans*10);
		jComboTransparancy.setSelectedIndex(selection);
		configureOverridebox(jComboTransparancy,"transparancy");
		
		//grid
		visible = od.getDefaultValueAsBoolean("Visible grid",true);			
		jCheckBoxShowGrid.setSelected(visible);
		configureOverridebox(jCheckBoxShowGrid,"Visible grid");
		
		
		
		//graph width
		double graphwidth = od.getDefaultValueAsDouble("Space Taken By Graph",true);			
		// A stored 0 selects index 10, the 100% item, which only this list has.
		selection = 10-(int)Math.round(graphwidth*10);
		jComboGraphWidth.setSelectedIndex(selection);
		configureOverridebox(jComboGraphWidth,"Space Taken By Graph");
		
		//MEAN
		visible = od.getDefaultValueAsBoolean("Display Mean",true);			
		jCheckBoxMean.setSelected(visible);
		configureOverridebox(jCheckBoxMean,"Display Mean");
				
		//median
		visible = od.getDefaultValueAsBoolean("Display Median",true);			
		jCheckBoxMedian.setSelected(visible);
		configureOverridebox(jCheckBoxMedian,"Display Median");
		
		//lower percentile override
		visible = od.getDefaultValueAsBoolean("Display Lower Percentile",true);			
		jCheckBoxLowerPercentile.setSelected(visible);
		configureOverridebox(jCheckBoxLowerPercentile,"Display Lower Percentile");
		
		// The percentile may be held as a String or, after apply, as a Double, so it is shown via
		// toString. Both are read with the inherit flag set.
		Object lower = od.getDefaultValue("Lower Percentile",true);			
		jTextFieldlowerPercentile.setText(lower==null ? null : lower.toString());
		// Both percentile keys tick the display checkbox's toggle, because the text fields have no
		// toggle of their own.
		configureOverridebox(jCheckBoxLowerPercentile,"Lower Percentile");
		
		//upper percentile override
		visible = od.getDefaultValueAsBoolean("Display Upper Percentile",true);			
		jCheckBoxUpperPercentile.setSelected(visible);
		configureOverridebox(jCheckBoxUpperPercentile,"Display Upper Percentile");
		
		Object upper = od.getDefaultValue("upper Percentile",true);			
		jTextFieldUpperPercentile.setText(upper==null ? null : upper.toString());
		configureOverridebox(jCheckBoxUpperPercentile,"upper Percentile");
		
		
		//number display mask
		String s = od.getDefaultValueAsString("Number Mask",true);
		
		 	
		jTextNumberFormatterMask.setText(s);
		configureOverridebox(jTextNumberFormatterMask,"Number Mask");
		
	
	
		
		// Recolours now that values and toggles are set. manuallyOverriden is not cleared here, so
		// earlier manual ticks still force blue after setOd.
		validateOverrideCheckBoxes();
		
	}
	
	
	/**
	 * Values below 1 or above 6 become 1, so a stored 0 or 7 is shown as Line.
	 */
	private int validateGraphType(int value)
	{		
		if (value<1)
			value = 1;
		
		if (value>6)
			value = 1;
		
		return value;		
	}
	
	
	/**
	 * Only ever ticks a toggle, never unticks it. Toggles whose key od lacks keep their current
	 * state until validateOverrideCheckBoxes sets them.
	 */
	private void configureOverridebox(JComponent c, String attribute)
	{
		if (this.displayOverrideControls)
			if ( od.containsKey(attribute))
			{
			   JCheckBox cbox = (JCheckBox)overrideControls.get(c);
			   if (cbox!=null)
			   {
				   cbox.setSelected(true);
			   }
			}
	}
	
	/**
	 * With toggles shown, an unticked or absent toggle removes both keys from od and returns
	 * false, so the value is no longer held in od itself. Without toggles every control is
	 * applied.
	 */
	private boolean shouldBeApplied(JComponent c, String key, String secondKey)
	{
		if (this.displayOverrideControls)
		{
		
			JCheckBox cbox = (JCheckBox)overrideControls.get(c);
			
			if (cbox!=null)
			{	
			   if (cbox.isSelected())			   
				   return true;		   
			}
			
			od.removeKey(key);
			od.removeKey(secondKey);
			
			return false;
		}
		else 
				return true;		
	}
	
	

	/**
	 * Places controls top to bottom in rows of TOGGLE_BUTTON_SIZE + BUFFER, starting at y 30. Each
	 * toggle is created only after its control is placed, since createOverrideCheckBox reads the
	 * control's y and shifts it right. The listeners attached here must already exist.
	 */
	public void jbInit()
	{
		
		 super.jbInit();
		 
		 int nexttop = 30;
		 
		 int overrideLeft = LABEL_WIDTH +BUFFER +LEFT_MARGIN;
		 // The value column starts past the toggle column; the two headings sit over these two
		 // columns.
		 int newValueLeft = LABEL_WIDTH +(BUFFER*3) +LEFT_MARGIN +TOGGLE_BUTTON_SIZE;
		 		 
		 setUpTitleLabel(this,jLabelGraphType,nexttop);
		
		 
		 if (this.displayOverrideControls)
		 {	 
			 setUpTitleLabel(this,this.jLabelOverrideHeading,nexttop);		 
			 jLabelOverrideHeading.reshape(overrideLeft-30,nexttop,150,20);
			 jLabelOverrideHeading.setToolTipText("Tick to override the system level default for this attribute");
							 
			 setUpTitleLabel(this,this.jLabelNewValueHeading,nexttop);		 
			 jLabelNewValueHeading.reshape(newValueLeft,nexttop,150,20);
		 }
 
		 //small data set size		 
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;		
		 
		 setUpLabel(this, jLabelSmallDSSize, nexttop);
		 setUpTextFeild(this, jTextFieldSmallDSSize, nexttop);
		 jTextFieldSmallDSSize.setDocument(new TextFilter("0123456789eE"));
		 
		 if (this.displayOverrideControls)
			 createOverrideCheckBox(jTextFieldSmallDSSize, overrideLeft);
		 
		 jTextFieldSmallDSSize.addKeyListener(keyListner);
		 
		 
		 
		 //graph type small data set
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;		 
		 setUpLabel(this, jLabelSmallGraphType, nexttop);
		 
		 setUpComboBox(this, jComboBoxSmallGraphType, nexttop);
		 
		 if (this.displayOverrideControls)
			 createOverrideCheckBox(jComboBoxSmallGraphType, overrideLeft);
		 
		 jComboBoxSmallGraphType.addItemListener(this.itemListener);
		 
		 
		 //graph type- large data set
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;		 
		 setUpLabel(this, jLabelLargeGraphType, nexttop);
		 
		 setUpComboBox(this, jComboBoxLargeGraphType, nexttop);
		 
		 if (this.displayOverrideControls)
			 createOverrideCheckBox(jComboBoxLargeGraphType, overrideLeft);
		 
		 jComboBoxLargeGraphType.addItemListener(this.itemListener);
		 
		 //graph type- multiple datsets
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;		 
		 setUpLabel(this, jLabelMultipleGraphType, nexttop);
		 
		 setUpComboBox(this, jComboBoxMultipleGraphType, nexttop);
		 
		 if (this.displayOverrideControls)
			 createOverrideCheckBox(jComboBoxMultipleGraphType, overrideLeft);
		 
		 jComboBoxMultipleGraphType.addItemListener(this.itemListener);
		 
		 //graph type- single data points
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;		 
		 setUpLabel(this, jLabelSingleDataPoint, nexttop);
		 
		 setUpComboBox(this, jComboBoxSingleDataPointGraphType, nexttop);
		 // Disabled, so its selection changes only through configureForObject, never through the
		 // user.
		 jComboBoxSingleDataPointGraphType.setEnabled(false);
		 
		 if (this.displayOverrideControls)
			 createOverrideCheckBox(jComboBoxSingleDataPointGraphType, overrideLeft);
		 
		 jComboBoxSingleDataPointGraphType.addItemListener(this.itemListener);


		 
		 //horizontal graph
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;		 
		 setUpLabel(this, this.jLabelHorizontalGraph, nexttop);
		 setUpCheckBox(this,this.jCheckBoxHorizontalGraph);		 
		 jCheckBoxHorizontalGraph.reshape(getRight(jLabelHorizontalGraph)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE ,TOGGLE_BUTTON_SIZE);
		 
		 
		 
		 
		
		//plot type
		nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;		
		setUpLabel(this, this.jLabelPlotType, nexttop);
		 jComboPlottype.addItem("Probability Distribution");  
		 jComboPlottype.addItem("Cumulative Distribution");  
		
		 setUpComboBox(this, jComboPlottype, nexttop);
		
			if (this.displayOverrideControls)
				 createOverrideCheckBox(jComboPlottype, overrideLeft);
		
		jComboPlottype.addItemListener(itemListener);
	
		 
		 
		 
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;		
		 
		 setUpTitleLabel(this,jLabelAxis,nexttop);
		 
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;
			
		 setUpLabel(this, jLabelMinY, nexttop);
		 setUpTextFeild(this, jTextFieldMinY, nexttop);
		 TextFilter tf = new TextFilter("0123456789eE.");   
		 tf.setNegativeAccepted(true);
		 jTextFieldMinY.setDocument(tf);
		 
		 if (this.displayOverrideControls)
			 createOverrideCheckBox(jTextFieldMinY, overrideLeft);
		 
		 jTextFieldMinY.addKeyListener(keyListner);
		 
		 
		 //max Y
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;
		 
		 setUpLabel(this, jLabelMaxY, nexttop);
		 setUpTextFeild(this, jTextFieldMaxY, nexttop);
		 tf = new TextFilter("0123456789eE.");   
		 tf.setNegativeAccepted(true);
		 jTextFieldMaxY.setDocument(tf);
		 
		 if (this.displayOverrideControls)
			 createOverrideCheckBox(jTextFieldMaxY, overrideLeft);
		 
		 jTextFieldMaxY.addKeyListener(keyListner);
		 
		 
		//continuos x axis
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;		 
		 setUpLabel(this, this.jLabelContinousXAxis, nexttop);
		 setUpCheckBox(this,this.jCheckContinousXAxis);
		 
		 
		 jCheckContinousXAxis.reshape(getRight(this.jLabelContinousXAxis)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE ,TOGGLE_BUTTON_SIZE);
		 
		 if (this.displayOverrideControls)
			 createOverrideCheckBox(jCheckContinousXAxis, overrideLeft);	
		
		 jCheckContinousXAxis.addMouseListener(mouseListener);
		 
		 //logscale
		 setUpLabel(this, this.jLabelLogXScale, nexttop);
		 // The log label follows the continuous box's right edge, which createOverrideCheckBox has
		 // already moved; with toggles shown, a further toggle-width gap is added.
		 int pos = getRight(this.jCheckContinousXAxis)+BUFFER;
		 
		 if (this.displayOverrideControls)
			 pos =pos+TOGGLE_BUTTON_SIZE+BUFFER;
			 
		 
		 this.jLabelLogXScale.reshape(pos,nexttop,45,TOGGLE_BUTTON_SIZE);
		
		 setUpCheckBox(this, this.jCheckBoxLogXScale);
		 
		 jCheckBoxLogXScale.reshape(getRight(this.jLabelLogXScale),nexttop,TOGGLE_BUTTON_SIZE ,TOGGLE_BUTTON_SIZE);
		 
		 jCheckBoxLogXScale.addMouseListener(mouseListener);

		 
		 
		 
		//Treat min max x as percentiles
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;		 
		 setUpLabel(this, this.jLabelTreatMinMaxXAsPercentiles, nexttop);
		 setUpCheckBox(this,this.jCheckBoxTreatMinMaxXAsPercentiles);
		 jCheckBoxTreatMinMaxXAsPercentiles.reshape(getRight(this.jLabelTreatMinMaxXAsPercentiles)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE ,TOGGLE_BUTTON_SIZE);
		 
		 
		 if (this.displayOverrideControls)
			 createOverrideCheckBox(jCheckBoxTreatMinMaxXAsPercentiles, overrideLeft);
		 
		 
		 jCheckBoxTreatMinMaxXAsPercentiles.addMouseListener(mouseListener);
		
		 
		 
		 
		 
		 
		 //min x
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;
		 
		 setUpLabel(this, jLabelMinX, nexttop);
		 setUpTextFeild(this, jTextFieldMinX, nexttop);
		 tf = new TextFilter("0123456789eE.");   
		 tf.setNegativeAccepted(true);
		 jTextFieldMinX.setDocument(tf);
		 
		 if (this.displayOverrideControls)
			 createOverrideCheckBox(jTextFieldMinX, overrideLeft);
		 
		 jTextFieldMinX.addKeyListener(keyListner);
		 
		 //max X
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;
		 
		 setUpLabel(this, jLabelMaxX, nexttop);
		 setUpTextFeild(this, jTextFieldMaxX, nexttop);
		 tf = new TextFilter("0123456789eE.");   
		 tf.setNegativeAccepted(true);
		 jTextFieldMaxX.setDocument(tf);
		 
		 if (this.displayOverrideControls)
			 createOverrideCheckBox(jTextFieldMaxX, overrideLeft);
		 
		 jTextFieldMaxX.addKeyListener(keyListner);
		 
		 
		 //visibility
		 
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;
		 
		 setUpTitleLabel(this,jLabelVisibility,nexttop);
		 
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;
		 
		 setUpLabel(this, this.jLabelLegend, nexttop);
		 setUpCheckBox(this,this.jCheckBoxShowLegend);		 
		 jCheckBoxShowLegend.reshape(getRight(this.jLabelLegend)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE ,TOGGLE_BUTTON_SIZE);
		 
		 if (this.displayOverrideControls)
			 createOverrideCheckBox(jCheckBoxShowLegend, overrideLeft);
		 
		 jCheckBoxShowLegend.addMouseListener(mouseListener);
				
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;
		 setUpLabel(this, this.jLabelGrid, nexttop);
		 setUpCheckBox(this,this.jCheckBoxShowGrid);		 
		 // Placed from the legend label's right edge so that the grid box sits in the same column
		 // as the legend box.
		 jCheckBoxShowGrid.reshape(getRight(this.jLabelLegend)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE ,TOGGLE_BUTTON_SIZE);		
		 
		 if (this.displayOverrideControls)
			 createOverrideCheckBox(jCheckBoxShowGrid, overrideLeft);
		 
		 jCheckBoxShowGrid.addMouseListener(mouseListener);
		//transparancy
		
		 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;
		 
		 setUpLabel(this, this.jLabelTransparancy, nexttop);        	    
		 setUpComboBox(this, this.jComboTransparancy, nexttop);
		 
		    jComboTransparancy.addItem("0%");
		    jComboTransparancy.addItem("10%");
		    jComboTransparancy.addItem("20%");
		    jComboTransparancy.addItem("30%");
		    jComboTransparancy.addItem("40%");
		    jComboTransparancy.addItem("50%");
		    jComboTransparancy.addItem("60%");
		    jComboTransparancy.addItem("70%");
		    jComboTransparancy.addItem("80%");   
		    jComboTransparancy.addItem("90%");
		    
		    
		    if (this.displayOverrideControls)
				 createOverrideCheckBox(jComboTransparancy, overrideLeft);
			 
			
		    jComboTransparancy.addItemListener(itemListener);
		    
		    
		    
		//Graph width
		    nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;			    
		    setUpLabel(this, this.jLabelGraphWidth, nexttop);        	    
			setUpComboBox(this, this.jComboGraphWidth, nexttop);
			
		    	jComboGraphWidth.addItem("0%");
		    	jComboGraphWidth.addItem("10%");
		    	jComboGraphWidth.addItem("20%");
		    	jComboGraphWidth.addItem("30%");
		    	jComboGraphWidth.addItem("40%");
		    	jComboGraphWidth.addItem("50%");
		    	jComboGraphWidth.addItem("60%");
		    	jComboGraphWidth.addItem("70%");
		    	jComboGraphWidth.addItem("80%");   
		    	jComboGraphWidth.addItem("90%");
		    	jComboGraphWidth.addItem("100%");
		    	
		    	if (this.displayOverrideControls)
					 createOverrideCheckBox(jComboGraphWidth, overrideLeft);
				 
		    	jComboGraphWidth.addItemListener(itemListener);
		    
		    
		    
		    
		    //SUMMARY STATISTIC
		    nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;
		    
		    this.setUpTitleLabel(this, this.jLabelSummaryStatistics, nexttop);
		    
		    nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;
			 
			 setUpLabel(this, this.jLabelMean, nexttop);
			 setUpCheckBox(this,this.jCheckBoxMean);
			 
			 jCheckBoxMean.reshape(getRight(this.jLabelMean)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE ,TOGGLE_BUTTON_SIZE);
			 
			 if (this.displayOverrideControls)
				 createOverrideCheckBox(jCheckBoxMean, overrideLeft);
			 
			 jCheckBoxMean.addMouseListener(mouseListener);
			 
			 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;
			 
			 setUpLabel(this, this.jLabelMedian, nexttop);
			 setUpCheckBox(this,this.jCheckBoxMedian);			 
			 jCheckBoxMedian.reshape(getRight(this.jLabelMedian)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE ,TOGGLE_BUTTON_SIZE);			 
			 
			 if (this.displayOverrideControls)
				 createOverrideCheckBox(jCheckBoxMedian, overrideLeft);
			 
			 jCheckBoxMedian.addMouseListener(mouseListener);
			 
			 
			 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;
			 
			 setUpLabel(this, this.jLabelLowerPercentile, nexttop);
			 setUpCheckBox(this,this.jCheckBoxLowerPercentile);		
			 setUpTextFeild(this, this.jTextFieldlowerPercentile, nexttop);
			 jCheckBoxLowerPercentile.reshape(getRight(this.jLabelLowerPercentile)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE ,TOGGLE_BUTTON_SIZE);		
			 
			 if (this.displayOverrideControls)
				 createOverrideCheckBox(jCheckBoxLowerPercentile, overrideLeft);
			 
				 // Placed after createOverrideCheckBox so the text field lands to the right of the
				 // display checkbox that has already been shifted.
				 jTextFieldlowerPercentile.reshape(getRight(this.jCheckBoxLowerPercentile)+(BUFFER),nexttop,100,TOGGLE_BUTTON_SIZE);	
				 tf = new TextFilter("0123456789eE.");   
				 tf.setNegativeAccepted(false);
				 jTextFieldlowerPercentile.setDocument(tf);			
				 jCheckBoxLowerPercentile.addMouseListener(mouseListener);
				 jTextFieldlowerPercentile.addKeyListener(keyListner);
							 
			 
			 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;
			 
			 setUpLabel(this, this.jLabelUpperPercentile, nexttop);
			 setUpCheckBox(this,this.jCheckBoxUpperPercentile);		
			 setUpTextFeild(this, this.jTextFieldUpperPercentile, nexttop);
			 jCheckBoxUpperPercentile.reshape(getRight(this.jLabelUpperPercentile)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE ,TOGGLE_BUTTON_SIZE);		
			 
			 if (this.displayOverrideControls)
				 createOverrideCheckBox(jCheckBoxUpperPercentile, overrideLeft);
			 
				 jTextFieldUpperPercentile.reshape(getRight(this.jCheckBoxUpperPercentile)+(BUFFER),nexttop,100,TOGGLE_BUTTON_SIZE);	
				 tf = new TextFilter("0123456789eE.");   
				 tf.setNegativeAccepted(false);
				 jTextFieldUpperPercentile.setDocument(tf);			
				 jCheckBoxUpperPercentile.addMouseListener(mouseListener);
				 jTextFieldUpperPercentile.addKeyListener(keyListner);
			 
			 nexttop = nexttop+ TOGGLE_BUTTON_SIZE+BUFFER;
			 
			
		    // A second listener on each axis checkbox updates the dependent controls on click,
		    // separate from the recolouring listener added earlier.
		    this.jCheckContinousXAxis.addMouseListener(new MouseAdapter() 
		    {
		    	
		    	public void mouseClicked(MouseEvent e) 
		    	{
		    		jCheckBox_mouseClicked(e);
		    	}
		        
		    });
		    

		    this.jCheckBoxTreatMinMaxXAsPercentiles.addMouseListener(new MouseAdapter() 
		    {		    	
		    	public void mouseClicked(MouseEvent e) 
		    	{
		    		jCheckBox_mouseClicked(e);
		    	}		        
		    });

	                
	}	

	
	
	/**
	 * The toggle's size comes from the icon, so callers read its width and height only after this
	 * call. The override listener records manual ticks.
	 */
	public void setUpOverrideCheckBox(JComponent target, JCheckBox tButton )
	{		
		target.add(tButton);
		tButton.setIcon(overrideCheckBoxIcon);
		tButton.setSelectedIcon(overrideSelectedCheckBoxIcon);	
		tButton.setHorizontalAlignment(SwingConstants.CENTER);	
		tButton.setSize(overrideCheckBoxIcon.getIconWidth(),overrideCheckBoxIcon.getIconHeight());
		tButton.addMouseListener(this.overrrideMouseListener);	
	
	}
	
	
	
	/**
	 * Puts the toggle at left on the control's row, moves the control right by the toggle width
	 * plus two BUFFERs, and registers the pair for later lookup.
	 */
	private void createOverrideCheckBox(JComponent component, int left)
	{
		JCheckBox jCheckBox = new JCheckBox();	
		setUpOverrideCheckBox(this, jCheckBox);
		
		jCheckBox.reshape(left, component.getY(),jCheckBox.getWidth(), jCheckBox.getHeight());
		component.reshape(left+(BUFFER*2)+jCheckBox.getWidth(),  component.getY(),component.getWidth(), component.getHeight());
		
		overrideControls.put(component, jCheckBox);		
	}
	
	
	/**
	 * Runs on clicks of the continuous-axis or the percentile box. The log controls are shown only
	 * while the continuous axis is ticked, and the horizontal box is disabled and cleared then,
	 * and enabled otherwise.
	 */
	private void jCheckBox_mouseClicked(MouseEvent e)
	{		
		JCheckBox cb = (JCheckBox)e.getSource();
		
		jLabelLogXScale.setVisible(this.jCheckContinousXAxis.isSelected());
		displayLogScaleControls(this.jCheckContinousXAxis.isSelected());
		
		 adjustLowerUpperXLabels( cb.isSelected(),  jCheckBoxTreatMinMaxXAsPercentiles.isSelected());
		 
		 
		 if (this.jCheckContinousXAxis.isSelected())
		 {
			 this.jCheckBoxHorizontalGraph.setSelected(false);
			 jCheckBoxHorizontalGraph.setEnabled(false);
		 }
		 else
		 {
			 jCheckBoxHorizontalGraph.setEnabled(true);
		 }
					
			
	}
	
	private void displayLogScaleControls(boolean visible)
	{		
		jLabelLogXScale.setVisible(visible);
		jCheckBoxLogXScale.setVisible(visible);
	}
	
	/**
	 * Percentile mode takes precedence: the labels name percentile bounds whenever it is on.
	 * Otherwise they read Min/Max X for a continuous axis and start/end states for a
	 * non-continuous one.
	 */
	private void adjustLowerUpperXLabels(boolean contXScale, boolean percentileValues)
	{
		if (percentileValues)
		{
			this.jLabelMinX.setText("Lower percentile X Bound "+DOTTEDBUFFER);
			this.jLabelMaxX.setText("Upper percentile X Bound "+DOTTEDBUFFER);
		}
		else
		{
			if (contXScale)
			{
				this.jLabelMinX.setText("Min X "+DOTTEDBUFFER);
				this.jLabelMaxX.setText("Max X "+DOTTEDBUFFER);		
			}
			else
			{
				this.jLabelMinX.setText("X-Axis start state "+DOTTEDBUFFER);
				this.jLabelMaxX.setText("X-Axis end state "+DOTTEDBUFFER);	
			}		
		}
	}
		
	
	
	
	/**
	 * Reloads the existing controls from the new od without rebuilding them; the toggles stay
	 * registered and the manual-override list is kept.
	 */
	public void setOd(ObjectDefaults od)
	{
		this.od = od;
		configureForObject();
	}
	
	
	
	/**
	 * After this the dialog must not be validated, loaded or applied again, since all those paths
	 * read od.
	 */
	public void destroy() 
	{	
		od =null;
	}

}

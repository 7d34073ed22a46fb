/*
 * Swing dialog that edits sensitivity-analysis graph defaults held in one ObjectDefaults: the
 * X-axis range, whether that range is read as percentiles, and the response-curve and tornado
 * chart sizes. The constructor lays out the widgets (jbInit), fills them from the defaults
 * (configureForObject), then colours each overridable field by whether it still matches the
 * inherited value. Each overridable field can sit beside an override check box. When Apply is
 * pressed, shouldBeApplied uses that box either to write the field back or to delete the local
 * keys so the value is inherited again.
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

import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalyser;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.util.io.TextFilter;

public class PluginSensitivityAnalysisDefaults extends GenericDialogPluginGC {	
	/**
	 * Read by jbInit, configureOverridebox and shouldBeApplied; the constructor replaces the
	 * default before jbInit runs, so the layout always follows the constructor argument.
	 */
	boolean displayOverrideControls = true;
	/**
	 * Defaults being edited; every read and write in this dialog goes to this object, and it is
	 * null after destroy.
	 */
	ObjectDefaults od = null;
	
	String[] graphTypes = { "Line", "Bar", "Area", "Scatter plot",
	"Histogram" };
		
	JLabel jLabelAxis = new JLabel("Axis");
	
	JLabel jLabelMinY = new JLabel("Min Y " + DOTTEDBUFFER);
	JTextField jTextFieldMinY = new JTextField();
	
	JLabel jLabelMaxY = new JLabel("Max Y " + DOTTEDBUFFER);
	JTextField jTextFieldMaxY = new JTextField();
	
	JLabel jLabelMinX = new JLabel("Min X " + DOTTEDBUFFER);
	JTextField jTextFieldMinX = new JTextField();
	
	JLabel jLabelMaxX = new JLabel("Max X " + DOTTEDBUFFER);
	JTextField jTextFieldMaxX = new JTextField();
	
	JLabel jLabelContinousXAxis = new JLabel("Use a Continuous X-Axis " + DOTTEDBUFFER);
	JCheckBox jCheckContinousXAxis = new JCheckBox();
	
	JLabel jLabelTreatMinMaxXAsPercentiles = new JLabel("Treat Min/Max X as percentiles " + DOTTEDBUFFER);
	JCheckBox jCheckBoxTreatMinMaxXAsPercentiles = new JCheckBox();
	
	JLabel jLabelROCWidth = new JLabel("Response Curve Width" + DOTTEDBUFFER);	
	JLabel jLabelROCHeight = new JLabel("Response Curve Height" + DOTTEDBUFFER);
	JLabel jLabelTornadoWidth = new JLabel("Tornado Width" + DOTTEDBUFFER);	
	JLabel jLabelTornadoHeight = new JLabel("Tornado Height" + DOTTEDBUFFER);
	
	
	JTextField jTextFieldRocWidth = new JTextField();
	JTextField jTextFieldRocHeight = new JTextField();
	JTextField jTextFieldTornadoWidth = new JTextField();
	JTextField jTextFieldTornadoHeight = new JTextField();
	
	/**
	 * Attached only to override check boxes; it records manual overrides before recolouring.
	 */
	MouseAdapter overrrideMouseListener=null;
	
	/**
	 * Shared by the value widgets, so clicking, typing or changing an item re-runs the
	 * inherited/overridden check.
	 */
	MouseAdapter mouseListener= null;
	KeyAdapter keyListner = null;
	ItemListener itemListener = null;
		
	/**
	 * Override boxes the user ticked or unticked by hand; while a box is listed,
	 * validateOverrideCheckBox paints its field blue and does not change the box itself.
	 */
	private List manuallyOverriden = new ArrayList();
	
	/**
	 * Unselected override box image; its width and height also set the size of every override box.
	 */
	private static ImageIcon overrideCheckBoxIcon = new ImageIcon(
			PluginSensitivityAnalysisDefaults.class.getResource("images/inherit.jpg"));
	
	private static ImageIcon overrideSelectedCheckBoxIcon = new ImageIcon(
			PluginSensitivityAnalysisDefaults.class.getResource("images/LocalDefine.jpg"));
	
	boolean complete = false;
	
	/**
	 * Maps each value widget to its override check box; widgets without an entry are skipped by
	 * configureOverridebox and validateOverrideCheckBox, and shouldBeApplied treats them as not
	 * overridden.
	 */
	Map overrideControls = new HashMap();
	/**
	 * The listeners are built first because jbInit attaches them; the widgets are filled before
	 * saveConfig and complete is set, and the last validation colours the fields.
	 */
	public PluginSensitivityAnalysisDefaults(ObjectDefaults od, boolean includeOvervideControls) {
		// Releasing the mouse on a value widget re-checks every override box.
		mouseListener = new MouseAdapter(){
			public void mouseReleased(MouseEvent e){
				validateOverrideCheckBoxes();
			}
		};
		
		overrrideMouseListener = new MouseAdapter(){
			public void mouseReleased(MouseEvent e){
				overrrideButtonPressed(e);
			}			
		};
		
		keyListner = new KeyAdapter(){
			public void keyReleased(KeyEvent e){
				validateOverrideCheckBoxes();
			}
		};
		
		itemListener = new ItemListener(){

			public void itemStateChanged(ItemEvent e) {				
				validateOverrideCheckBoxes();
			}
			
		};
		
		// Must be assigned before jbInit, which decides from it whether to create override boxes.
		displayOverrideControls = includeOvervideControls;
		icon = new ImageIcon(PluginGraph.class.getResource("images/graph.gif"));
		rollOverIcon = new ImageIcon(PluginGraph.class.getResource("images/graph.gif"));
		this.setTitle("Graph Defaults");
		this.od = od;
		jbInit();
		configureForObject();
		// Runs only once configureForObject has put the loaded values into the widgets.
		super.saveConfig();
		complete = true;
		validateOverrideCheckBoxes();
	}
	
	/**
	 * Uses the box's selection at release time: selected adds it to the manual list, unselected
	 * removes it, and then every field is recoloured.
	 */
	private void overrrideButtonPressed(MouseEvent e){
		JCheckBox jcb = (JCheckBox)e.getSource();
		if(jcb.isSelected()){
			manuallyOverriden.add(jcb);
		}else{
			manuallyOverriden.remove(jcb);
		}
		validateOverrideCheckBoxes();
	}
	
	/**
	 * Result comes from the superclass; the placeholder entry is written only when it reports a
	 * change and the dialog has been visited.
	 */
	protected boolean isDifferent(){
		boolean toreturn = super.isDifferent();
		if(toreturn && isVisited()){
			//if there have been changes then 
			//there is chance that the defaultMap is empty
			//hence force something
			od.addDefaultToMap("JustModified", "JustModified");
		}		
		return toreturn;		
	}
	
	/**
	 * Recolours the fields in a fixed list; an entry whose widget has no override box in
	 * overrideControls is left unchanged.
	 */
	private void validateOverrideCheckBoxes(){
		validateOverrideCheckBox(jTextFieldMinY, "min Y");		
		validateOverrideCheckBox(jTextFieldMaxY, "max Y");
		validateOverrideCheckBox(jCheckContinousXAxis, "Continuous X Axis");
		validateOverrideCheckBox(jCheckBoxTreatMinMaxXAsPercentiles, "Treat min max x as percentile");
		validateOverrideCheckBox(jTextFieldMinX, "min X");		
		validateOverrideCheckBox(jTextFieldMaxX, "max X");
	}
	
	/**
	 * Works only for a widget that has an override box, is not in the manual list and whose
	 * attribute is not stored locally in od. It then compares the shown value with the first
	 * ancestor that defines the attribute: a match counts as inherited (gray, box cleared);
	 * anything else counts as overridden (blue, box ticked).
	 */
	private void validateOverrideCheckBox(JComponent c, String attribute){
		ObjectDefaults firstOD = od.getFirstODThatContainsDefault(attribute, true);
		boolean inherited = false;
		JCheckBox selCb = (JCheckBox)overrideControls.get(c);		
		if(manuallyOverriden.contains(selCb)){
			//user has overriden	
			c.setForeground(Color.blue);
		}else{
			//is not currently overriden
			if(selCb!= null && !od.containsKey(attribute) ){
				//currently inherits
				if(firstOD!=null){
					//found an inherit object therefore check to see if 
					//currently set value is same as the defaults value			
					if(c instanceof JTextArea||c instanceof JTextField ){
						// Text widgets match only when their text equals the ancestor's string
						// form exactly, so "5" against a stored "5.0" counts as overridden.
						String sValue = firstOD.getDefaultValueAsString(attribute, false);
						JTextComponent tc = (JTextComponent)c;
						if(sValue.equals(tc.getText())){
							inherited = true;
						}
					}
					// Combo boxes compare indexes, so the stored value is first turned into an
					// index by getInheritedSelectedState.
					if(c instanceof JComboBox){
						JComboBox cb = (JComboBox)c;
						int jComboBoxSelState = getInheritedSelectedState(attribute, firstOD);						
						if(cb.getSelectedIndex()==jComboBoxSelState){
							inherited = true;
						}
					}
					// Check boxes match when their state equals the ancestor's boolean.
					if(c instanceof JCheckBox){
						boolean bool = firstOD.getDefaultValueAsBoolean(attribute, false);
						JCheckBox cb = (JCheckBox)c;
						if(cb.isSelected()==bool){
							inherited = true;
						}
					}					
				}else{
					//did not find inherit object therefore only inherits if entry is empty
					if(c instanceof JTextArea||c instanceof JTextField ){
						JTextComponent tc = (JTextComponent)c;
						// With no ancestor defining the attribute, an empty text field counts as
						// inherited only if od inherits from something.
						if(tc.getText().equals("") && od.getInheritSettingsFrom() != null){
							inherited = true;
							firstOD = od.getTopLevelOD();
						}
					}					
				}
				// A widget that is neither a text component, a combo box nor a check box stays not
				// inherited and is painted as overridden.
				if(inherited){
					c.setForeground(Color.gray);
					selCb.setSelected(false);
				}else{
					c.setForeground(Color.blue);
					selCb.setSelected(true);						
				}
			}
		}
	}
	
	/**
	 * Converts a stored default into a combo box index; attributes it does not handle give index
	 * 0.
	 */
	private int getInheritedSelectedState(String attribute, ObjectDefaults inheritedFrom){
		// Graph-type values are stored counting from 1, so a stored 3 selects index 2.
		if(attribute == "Graph type -small dataset"){
			int selIndex = inheritedFrom.getDefaultValueAsInteger("Graph type -small dataset", false);
			return selIndex-1;
		}else if(attribute == "Graph type -large dataset"){
			int selIndex =inheritedFrom.getDefaultValueAsInteger("Graph type -large dataset", false);
			return selIndex-1;
		}else if(attribute == "Graph type -multiple datasets"){
			int selIndex = inheritedFrom.getDefaultValueAsInteger("Graph type -multiple datasets", false);
			return selIndex-1;
		}else if(attribute == "Graph type -single datapoint"){
			int selIndex = inheritedFrom.getDefaultValueAsInteger("Graph type -single datapoint", false);
			return selIndex-1;
		}else if(attribute == "plottype"){
			return inheritedFrom.getDefaultValueAsInteger("plottype", false);
		}else if(attribute == "transparancy"){
			double selIndex = inheritedFrom.getDefaultValueAsDouble("transparancy", false);
			// Fractions map to a reversed tenths scale, for example 0.3 gives 10 - 3 = 7 and 1.0
			// gives 0.
			return 10-((int)(selIndex *10));
		}else if(attribute == "Space Taken By Graph"){
			double selIndex = inheritedFrom.getDefaultValueAsDouble("Space Taken By Graph", false);
			return 10-((int)(selIndex *10));			
		}
		return 0;
	}
	
	
	/**
	 * Writes each field into od and returns true, or shows an error and returns false if a number
	 * fails to parse. Keys already written before the failure stay in od.
	 */
	protected boolean applyButtonPressed(){
		try {		
			// Stays 0 when min X is not applied or is empty, so max X is then only held at 0 or
			// above.
			double minX = 0;		
			//MINX		
			if(this.shouldBeApplied(jTextFieldMinX, "min X", "lock min X")){
				// A non-empty entry locks the bound and stores it; an empty one unlocks it and
				// drops the value.
				if (!jTextFieldMinX.getText().equals("")) {
					GUIComponent
							.validateTextFieldForNumber(jTextFieldMinX);
					minX = Double.parseDouble(jTextFieldMinX.getText());
					// Uses the box as shown on screen, not the stored percentile flag, so ticking
					// it and applying together clamps at once, for example 150 becomes 100.0.
					if (jCheckBoxTreatMinMaxXAsPercentiles.isSelected()) {
						if(minX < 0.0)
							minX = 0.0;
						if(minX > 100.0)
							minX = 100.0;			
					}
					
					od.addDefaultToMap("lock min X", new Boolean(true));					
					od.addDefaultToMap("min X", new Double(minX));
					// Writes back the parsed form, so "5" is shown as "5.0" and later matches the
					// stored string when compared for inheritance.
					jTextFieldMinX.setText(new Double(minX).toString());
				}else{
					//if empty remove
					od.addDefaultToMap("lock min X", new Boolean(false));
					// The lock key is set to false instead of removed, so the local false stops an
					// ancestor's lock from reaching this object.
					od.removeKey("min X");
				}
			}
			//MAXX
			if(this.shouldBeApplied(jTextFieldMaxX, "max X", "lock max X")){				
				if (!jTextFieldMaxX.getText().equals("")) {
					GUIComponent
							.validateTextFieldForNumber(jTextFieldMaxX);
					double maxX = Double.parseDouble(jTextFieldMaxX.getText());
					// Check validity of value
					if (jCheckBoxTreatMinMaxXAsPercentiles.isSelected()) {
						if(maxX < 0.0)
							maxX = 0.0;
						if(maxX > 100.0)
							maxX = 100.0;						
					}
					// Negative maxima become 0 even when not in percentile mode.
					if (maxX < 0) {
						maxX = 0;
						jTextFieldMaxX.setText(String.valueOf(maxX));
					}
					// Maxima below the applied minimum are raised to it, for example min 20 and
					// max 10 store 20.0 for both.
					if (maxX < minX) {
						maxX = minX;
						jTextFieldMaxX.setText(String.valueOf(maxX));
					}
					od.addDefaultToMap("lock max X", new Boolean(true));
					od.addDefaultToMap("max X", new Double(maxX));
					jTextFieldMaxX.setText(new Double(maxX).toString());
				}else{
					//if empty remove
					od.addDefaultToMap("lock max X", new Boolean(false));
					od.removeKey("max X");
				}
			}		
			// The empty second key means only the percentile flag itself is removed when this box
			// is not overridden.
			if(this.shouldBeApplied(jCheckBoxTreatMinMaxXAsPercentiles, "Treat min max x as percentile","")){
				od.addDefaultToMap("Treat min max x as percentile", new Boolean(jCheckBoxTreatMinMaxXAsPercentiles.isSelected()));
			}
						
			// The four size fields have no override boxes and skip shouldBeApplied; an empty field
			// leaves the stored size unchanged.
			if(!jTextFieldRocWidth.getText().equals("")){
				GUIComponent.validateTextFieldForNumber(jTextFieldRocWidth);
				double rocw = Double.parseDouble(jTextFieldRocWidth.getText());
				// Zero or negative sizes fall back to the analyser's default width; the height
				// fields below do the same with the default height.
				if (rocw <= 0) {
					rocw = SensitivityAnalyser.DEFAULT_WIDTH;
				}
				od.addDefaultToMap("@ROCW", new Double(rocw));
				
			}
			
			if(!jTextFieldRocHeight.getText().equals("")){
				GUIComponent.validateTextFieldForNumber(jTextFieldRocHeight);
				double roch = Double.parseDouble(jTextFieldRocHeight.getText());
				if (roch <= 0) {
					roch = SensitivityAnalyser.DEFAULT_HEIGHT;
				}
				od.addDefaultToMap("@ROCH", new Double(roch));
			}

			if(!jTextFieldTornadoWidth.getText().equals("")){
				GUIComponent.validateTextFieldForNumber(jTextFieldTornadoWidth);
				double tornadow = Double.parseDouble(jTextFieldTornadoWidth.getText());
				if (tornadow <= 0) {
					tornadow = SensitivityAnalyser.DEFAULT_WIDTH;
				}
				od.addDefaultToMap("@TORNADOW", new Double(tornadow));
			}
			
			if(!jTextFieldTornadoHeight.getText().equals("")){
				GUIComponent.validateTextFieldForNumber(jTextFieldTornadoHeight);
				double tornadoh = Double.parseDouble(jTextFieldTornadoHeight.getText());
				if (tornadoh <= 0) {
					tornadoh = SensitivityAnalyser.DEFAULT_HEIGHT;
				}
				od.addDefaultToMap("@TORNADOH", new Double(tornadoh));
			}
			
			
			return true;
		} catch (NumberFormatException nfe) {
			// Takes the text from the first double quote to the end, or the whole parse message
			// when it does not quote the rejected input.
			int quoteIndex = nfe.getMessage().indexOf("\"");
			String invalidNo = quoteIndex >= 0 ? nfe.getMessage().substring(quoteIndex,
					nfe.getMessage().length()) : nfe.getMessage();
			// The message is built from the exception text alone, so it does not name which field
			// failed.
			JOptionPane.showMessageDialog(this, invalidNo
					+ " is not a valid value for one of the fields.", "Graph Defaults Error",
					JOptionPane.ERROR_MESSAGE);
			nfe.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Loads od into the widgets, reading through inheritance, and then recolours them; setOd calls
	 * it again to switch objects.
	 */
	public void configureForObject(){
		//MINX
		if(od.getDefaultValueAsBoolean("lock min X", true))
			jTextFieldMinX.setText(od.getDefaultValueAsString("min X", true));			
		else
			jTextFieldMinX.setText("");
		// The override box is ticked when the lock key is stored locally, not the value key.
		configureOverridebox(jTextFieldMinX, "lock min X");
				
		if(od.getDefaultValueAsBoolean("lock max X", true))
			jTextFieldMaxX.setText(od.getDefaultValueAsString("max X", true));
		else
			jTextFieldMaxX.setText("");
		configureOverridebox(jTextFieldMaxX, "lock max X");
		
		// Missing sizes are first written into od as the analyser defaults, so each size field
		// always shows a number and those keys are local afterwards.
		if(!od.containsKey("@ROCW"))
			od.addDefaultToMap("@ROCW", new Double(SensitivityAnalyser.DEFAULT_WIDTH));
		double crocw = od.getDefaultValueAsDouble("@ROCW", true);
		jTextFieldRocWidth.setText("" + crocw);
		
		if(!od.containsKey("@ROCH"))
			od.addDefaultToMap("@ROCH", new Double(SensitivityAnalyser.DEFAULT_HEIGHT));
		double croch = od.getDefaultValueAsDouble("@ROCH", true);
		jTextFieldRocHeight.setText("" + croch);
		
		if(!od.containsKey("@TORNADOW"))
			od.addDefaultToMap("@TORNADOW", new Double(SensitivityAnalyser.DEFAULT_WIDTH));
		
		double ctornadow = od.getDefaultValueAsDouble("@TORNADOW", true);
		jTextFieldTornadoWidth.setText("" + ctornadow );
		
		if(!od.containsKey("@TORNADOH"))
			od.addDefaultToMap("@TORNADOH", new Double(SensitivityAnalyser.DEFAULT_HEIGHT));
		
		double ctornadoh = od.getDefaultValueAsDouble("@TORNADOH", true);
		jTextFieldTornadoHeight.setText("" + ctornadoh);
		
		// The percentile box is set here, but the min/max X labels are only changed by a click on
		// it, so they may not match a loaded true value.
		boolean minMaxX = (od.getDefaultValueAsBoolean("Treat min max x as percentile", true));
		jCheckBoxTreatMinMaxXAsPercentiles.setSelected(minMaxX);
		configureOverridebox(jCheckBoxTreatMinMaxXAsPercentiles, "Treat min max x as percentile");		
		validateOverrideCheckBoxes();
	}
	
	/**
	 * Values below 1 or above 6 both become 1, for example 0 → 1 and 7 → 1.
	 */
	private int validateGraphType(int value) {
		if (value < 1)
			value = 1;
		if (value > 6)
			value = 1;
		return value;
	}
	
	/**
	 * Only ticks boxes: a stored attribute selects the box, and an absent one leaves it as it was.
	 */
	private void configureOverridebox(JComponent c, String attribute) {
		if (this.displayOverrideControls) {
			if (od.containsKey(attribute)) {
				JCheckBox cbox = (JCheckBox) overrideControls.get(c);
				if (cbox != null) {
					cbox.setSelected(true);
				}
			}
		}
	}
	
	/**
	 * With override controls shown, a field is written only when its box is ticked; otherwise both
	 * keys are removed from od so the value is inherited. Without override controls every field is
	 * written.
	 */
	private boolean shouldBeApplied(JComponent c, String key, String secondKey) {
		if (this.displayOverrideControls) {
			//has been set to be overriden
			JCheckBox cbox = (JCheckBox) overrideControls.get(c);
			if (cbox != null && cbox.isSelected()) {
				return true;
			}
			//the Check Box is Not selected; then inherit
			this.od.removeKey(key);
			this.od.removeKey(secondKey);
			return false;
		}else{
			return true;
		}		
	}

	/**
	 * Places each row below the previous one, TOGGLE_BUTTON_SIZE + BUFFER further down, starting
	 * at y = 30 after the superclass layout.
	 */
	public void jbInit() {
		super.jbInit();
		
		// The first row, the percentile box, sits at y 30; min X follows at 30 +
		// TOGGLE_BUTTON_SIZE + BUFFER.
		int nexttop = 30;
		int overrideLeft = LABEL_WIDTH + BUFFER + LEFT_MARGIN;
		int newValueLeft = LABEL_WIDTH + BUFFER * 3 + LEFT_MARGIN
				+ TOGGLE_BUTTON_SIZE;
		
	
		if (displayOverrideControls) {
		}
		
		
		// Layout calls must come before createOverrideCheckBox, which reads the widget's y and
		// moves it sideways.
		GenericDialogPluginGC.setUpLabel(this, jLabelTreatMinMaxXAsPercentiles, nexttop);
		GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxTreatMinMaxXAsPercentiles);
		jCheckBoxTreatMinMaxXAsPercentiles.reshape(getRight(jLabelTreatMinMaxXAsPercentiles) + BUFFER, nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
		
		// Only the percentile box and the min/max X fields get override boxes.
		if (displayOverrideControls) {
			createOverrideCheckBox(jCheckBoxTreatMinMaxXAsPercentiles,
					overrideLeft);
		}
		
		jCheckBoxTreatMinMaxXAsPercentiles.addMouseListener(mouseListener);
		
		TextFilter tf;
		
		
		//MINX
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		GenericDialogPluginGC.setUpLabel(this, jLabelMinX, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldMinX, nexttop);
		// Accepts digits, exponent letters and the decimal point; sign handling is set separately
		// below.
		tf = new TextFilter("0123456789eE.");
		// X bounds may be negative, while the size fields below reject a minus sign.
		tf.setNegativeAccepted(true);
		jTextFieldMinX.setDocument(tf);
		if (displayOverrideControls) {
			createOverrideCheckBox(jTextFieldMinX, overrideLeft);
		}
		jTextFieldMinX.addKeyListener(keyListner);
		
		
		//MAXX
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		GenericDialogPluginGC.setUpLabel(this, jLabelMaxX, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldMaxX, nexttop);
		tf = new TextFilter("0123456789eE.");
		tf.setNegativeAccepted(true);
		jTextFieldMaxX.setDocument(tf);
		if (displayOverrideControls) {
			createOverrideCheckBox(jTextFieldMaxX, overrideLeft);
		}
		jTextFieldMaxX.addKeyListener(keyListner);
		
		//ROCW
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		GenericDialogPluginGC.setUpLabel(this, jLabelROCWidth, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldRocWidth, nexttop);
		tf = new TextFilter("0123456789eE.");
		tf.setNegativeAccepted(false);
		jTextFieldRocWidth.setDocument(tf);
		// Size fields share the validation key listener, but having no override box they are never
		// recoloured.
		jTextFieldRocWidth.addKeyListener(keyListner);

		
		
		//ROCH
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		GenericDialogPluginGC.setUpLabel(this, jLabelROCHeight, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldRocHeight, nexttop);
		tf = new TextFilter("0123456789eE.");
		tf.setNegativeAccepted(false);
		jTextFieldRocHeight.setDocument(tf);
		jTextFieldRocHeight.addKeyListener(keyListner);
		
		//TORNADOW		
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		GenericDialogPluginGC.setUpLabel(this, jLabelTornadoWidth, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldTornadoWidth, nexttop);
		tf = new TextFilter("0123456789eE.");
		tf.setNegativeAccepted(false);
		jTextFieldTornadoWidth.setDocument(tf);
		jTextFieldTornadoWidth.addKeyListener(keyListner);		

		//TORNADOH		
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;
		GenericDialogPluginGC.setUpLabel(this, jLabelTornadoHeight, nexttop);
		GenericDialogPluginGC.setUpTextFeild(this, jTextFieldTornadoHeight, nexttop);
		tf = new TextFilter("0123456789eE.");
		tf.setNegativeAccepted(false);
		jTextFieldTornadoHeight.setDocument(tf);
		jTextFieldTornadoHeight.addKeyListener(keyListner);	
		
		nexttop = nexttop + TOGGLE_BUTTON_SIZE + BUFFER;

		// A second listener on the same box updates the X labels on click, separately from the
		// validation listener added above.
		jCheckBoxTreatMinMaxXAsPercentiles.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				jCheckBox_mouseClicked(e);
			}

		});

		
	}

	
	/**
	 * The box takes its size from the unselected icon, and its listener records the user's choice
	 * as a manual override.
	 */
	public void setUpOverrideCheckBox(JComponent target, JCheckBox tButton) {
		
		target.add(tButton);
		tButton.setIcon(overrideCheckBoxIcon);
		tButton.setSelectedIcon(overrideSelectedCheckBoxIcon);
		tButton.setHorizontalAlignment(SwingConstants.CENTER);
		tButton.setSize(overrideCheckBoxIcon.getIconWidth(), overrideCheckBoxIcon
				.getIconHeight());
		tButton.addMouseListener(overrrideMouseListener);
	}
	
	/**
	 * Adds the override box at the given left edge, level with the widget, then shifts the widget
	 * right by the box width plus two buffers. The widget must already be positioned, and the
	 * mapping lets later code find the box.
	 */
	private void createOverrideCheckBox(JComponent component, int left) {
		JCheckBox jCheckBox = new JCheckBox();
		setUpOverrideCheckBox(this, jCheckBox);
		jCheckBox.reshape(left, component.getY(), jCheckBox.getWidth(),
				jCheckBox.getHeight());
		component.reshape(left + BUFFER * 2 + jCheckBox.getWidth(), component
				.getY(), component.getWidth(), component.getHeight());
		overrideControls.put(component, jCheckBox);
	}

	/**
	 * Its only source is the percentile box, so both arguments passed to adjustLowerUpperXLabels
	 * are that box's state.
	 */
	private void jCheckBox_mouseClicked(MouseEvent e) {
		JCheckBox cb = (JCheckBox) e.getSource();
		//XAXIS
		
		displayLogScaleControls(jCheckContinousXAxis.isSelected());
		// A ticked box gives the percentile labels; an unticked one passes false as the continuous
		// flag too, which gives the start/end state labels.
		adjustLowerUpperXLabels(cb.isSelected(),jCheckBoxTreatMinMaxXAsPercentiles.isSelected());
	}
	
	private void displayLogScaleControls(boolean visible) {
	}

	/**
	 * Percentile mode takes precedence over the continuous-axis flag when choosing label text.
	 */
	private void adjustLowerUpperXLabels(boolean contXScale, boolean percentileValues) {
		if(percentileValues){
			jLabelMinX.setText("Lower percentile X Bound " + DOTTEDBUFFER);
			jLabelMaxX.setText("Upper percentile X Bound " + DOTTEDBUFFER);
		}else{
			if (contXScale) {
				jLabelMinX.setText("Min X " + DOTTEDBUFFER);
				jLabelMaxX.setText("Max X " + DOTTEDBUFFER);				
			}else{
				jLabelMinX.setText("X-Axis start state " + DOTTEDBUFFER);
				jLabelMaxX.setText("X-Axis end state " + DOTTEDBUFFER);				
			}			
		}		
	}


	/**
	 * Replaces the edited defaults and reloads every widget from them.
	 */
	public void setOd(ObjectDefaults od) {
		this.od = od;
		configureForObject();
	}

	/**
	 * Drops the reference to the defaults, so any later call that reads od would throw
	 * NullPointerException.
	 */
	@Override
	public void destroy() {
		this.od = null;
	}
	
	
	
}

/*
 * Shows a Swing dialog that edits graph display defaults held in an ObjectDefaults object: graph
 * types, axis bounds, number formatting, visibility, and summary statistics. The constructor
 * builds the layout with jbInit, loads every control from od with configureForObject, and then
 * colours each control with validateOverrideCheckBoxes. When override controls are displayed, each
 * editable component gets a paired icon checkbox, stored in overrideControls. shouldBeApplied
 * reads that pair, so applyButtonPressed writes only ticked values and removes the keys of
 * unticked ones. Listeners on the controls re-run validateOverrideCheckBoxes after every mouse
 * release, key release or item change, so each control's colour and override tick follow whether
 * its value still matches the inherited one.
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
import java.util.Objects;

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
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.TextFilter;

/**
 * Builds on GenericDialogPluginGC, using its static layout helpers (setUpLabel, setUpComboBox,
 * setUpTextFeild, setUpCheckBox, setUpTitleLabel) and its sizing constants BUFFER, LABEL_WIDTH,
 * LEFT_MARGIN, TOGGLE_BUTTON_SIZE and DOTTEDBUFFER.
 */
public class PluginMonitorDefaults extends GenericDialogPluginGC{

    /**
     * The constructor overwrites this before jbInit runs. When it is false, no override checkboxes
     * are created, overrideControls stays empty, configureOverridebox does nothing and
     * shouldBeApplied returns true for every control.
     */
    boolean displayOverrideControls = true;
    /**
     * The defaults being edited. configureForObject reads it with inheritance, and
     * applyButtonPressed writes to it. jbInit also reads it to decide whether the formatting
     * section exists, so it must be assigned before jbInit. destroy sets it to null.
     */
    ObjectDefaults od = null;
    
    /**
     * Both graph-type combo boxes share this array, and its order is part of the stored format:
     * the stored value is the one-based position, so "Line" is stored as 1 and "Histogram" as 5.
     */
    String[] graphTypes={"Line","Bar","Area","Scatter plot","Histogram"};
    
    JLabel jLabelGraphType = new JLabel("Graph Type");
    JLabel jLabelLargeGraphType = new JLabel("Graph type for single scenario " + DOTTEDBUFFER);
    JComboBox jComboBoxLargeGraphType = new JComboBox(graphTypes);  
    JLabel jLabelMultipleGraphType = new JLabel("Graph type for multiple scenarios " + DOTTEDBUFFER);
    JComboBox jComboBoxMultipleGraphType = new JComboBox(graphTypes);
    JLabel jLabelHorizontalGraph = new JLabel("Display graph horizontally");
    JCheckBox jCheckBoxHorizontalGraph = new JCheckBox();
    JLabel jLabelPlotType = new JLabel("Plot type "+DOTTEDBUFFER);
    /**
     * Filled in jbInit with two items. Its zero-based index is stored directly under "plottype",
     * with no offset.
     */
    JComboBox jComboPlottype = new JComboBox();
    JLabel jLabelAxis = new JLabel("Axis");
    JLabel jLabelMinY = new JLabel("Min Y " + DOTTEDBUFFER);
    JTextField jTextFieldMinY = new JTextField();
    JLabel jLabelMaxY = new JLabel("Max Y " + DOTTEDBUFFER);
    JTextField jTextFieldMaxY = new JTextField();
    JLabel jLabelMinX = new JLabel("Min X "+DOTTEDBUFFER);
    JTextField jTextFieldMinX = new JTextField();
    JLabel jLabelMaxX = new JLabel("Max X "+DOTTEDBUFFER);
    JTextField jTextFieldMaxX = new JTextField();
    JLabel jLabelContinousXAxis = new JLabel("Use a Continuous X-Axis "+DOTTEDBUFFER);
    JCheckBox jCheckContinousXAxis = new JCheckBox();

    JLabel jLabelLogXScale = new JLabel("As log "+DOTTEDBUFFER);
    JCheckBox jCheckBoxLogXScale = new JCheckBox();
    
    JLabel jLabelTreatMinMaxXAsPercentiles = new JLabel("Treat Min/Max X as percentiles "+DOTTEDBUFFER);
    JCheckBox jCheckBoxTreatMinMaxXAsPercentiles = new JCheckBox();
    JLabel jLabelFormatting = new JLabel("Formatting");
    JLabel jLabelFormattingEnable = new JLabel("Enable individual node formatting"+DOTTEDBUFFER);
    JCheckBox jCheckBoxFormattingEnable = new JCheckBox();
    JLabel jLabelFormattingDecPlaces = new JLabel("Decimal places to round to"+DOTTEDBUFFER);
    JTextField jTextFieldFormattingDecPlaces = new JTextField();
    JLabel jLabelFormattingValuesAsPercent = new JLabel("Show X-Axis values as %"+DOTTEDBUFFER);
    JCheckBox jCheckBoxFormattingValuesAsPercent = new JCheckBox();
    JLabel jLabelFormattingMinProb = new JLabel("Minimum probability value displayed"+DOTTEDBUFFER);
    JTextField jTextFieldFormattingMinProb = new JTextField();
    
    JLabel jLabelVisibility = new JLabel("Visibility");
    JLabel jLabelLegend = new JLabel("Show Legend "+DOTTEDBUFFER);
    JCheckBox jCheckBoxShowLegend = new JCheckBox();
    JLabel jLabelGrid = new JLabel("Show Grid "+DOTTEDBUFFER);
    JCheckBox jCheckBoxShowGrid = new JCheckBox();
    JLabel jLabelTransparancy = new JLabel("Dataset Transparency "+DOTTEDBUFFER);
    /**
     * Filled in jbInit with ten items from "0%" to "90%". Index i is stored as 1 - i*0.1, so
     * "transparancy" ranges from 1.0 down to 0.1.
     */
    JComboBox jComboTransparancy = new JComboBox();
    JLabel jLabelNumberFormatterMask = new JLabel("Displayed Number Format "+DOTTEDBUFFER);
    JTextField jTextNumberFormatterMask = new JTextField();
    JLabel jLabelGraphWidth = new JLabel("Space taken by statistics "+DOTTEDBUFFER);
    /**
     * Filled in jbInit with eleven items from "0%" to "100%". It uses the same index mapping as
     * transparency, so index 10 stores 0.0.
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
     * Shares a row, and the override checkbox, with jCheckBoxLowerPercentile. applyButtonPressed
     * writes "Display Lower Percentile" and "Lower Percentile" together under that one checkbox.
     */
    JTextField jTextFieldlowerPercentile = new JTextField();    
    
    JLabel jLabelUpperPercentile = new JLabel("Upper Percentile "+DOTTEDBUFFER);
    JCheckBox jCheckBoxUpperPercentile = new JCheckBox();    
    /**
     * Shares its override checkbox with jCheckBoxUpperPercentile, in the same way as the lower
     * percentile field.
     */
    JTextField jTextFieldUpperPercentile = new JTextField();          
    
    JLabel jLabelOverrideHeading = new JLabel("Override");
    JLabel jLabelNewValueHeading = new JLabel("New Value");
    
    /**
     * These four listeners are assigned in the constructor before jbInit, which attaches them to
     * the controls; they must exist by then. overrrideMouseListener goes only on override
     * checkboxes, and the other three go on value controls.
     */
    MouseAdapter overrrideMouseListener=null;
    MouseAdapter mouseListener=null;
    KeyAdapter keyListner = null;
    ItemListener itemListener = null;
    /**
     * Holds the override checkboxes the user ticked by hand. While a checkbox is in this list,
     * validateOverrideCheckBox paints its component blue and leaves the tick alone, whatever the
     * value. Unticking by hand removes it again.
     */
    private List manuallyOverriden = new ArrayList();

    /**
     * Loaded once for the class, from images stored beside it. An unticked override checkbox shows
     * the inherit image and a ticked one shows the LocalDefine image.
     */
    private static ImageIcon overrideCheckBoxIcon= new ImageIcon(PluginMonitorDefaults.class.getResource("images/inherit.jpg"));
    private static ImageIcon overrideSelectedCheckBoxIcon= new ImageIcon(PluginMonitorDefaults.class.getResource("images/LocalDefine.jpg"));
    
    /**
     * Set to true as the last step of construction.
     */
    boolean complete = false;    

    /**
     * Maps each editable component to its override JCheckBox and is filled only by
     * createOverrideCheckBox. A component without an entry, or every component when override
     * controls are hidden, gets null from a lookup, and the callers treat that as "no override
     * box".
     */
    Map overrideControls = new HashMap();
    
    /**
     * The order of steps matters. The listeners are built first so jbInit can attach them. The
     * flag and od are set before jbInit, which reads both. configureForObject needs the controls
     * that jbInit laid out. The final validation colours every field against the freshly loaded
     * values.
     */
    public PluginMonitorDefaults(ObjectDefaults od, boolean includeOvervideControls) {
      // Attached to value checkboxes. Each release re-checks every override pair, because a tick
      // change may make a value match, or stop matching, its inherited one.
      mouseListener = new MouseAdapter() {
        public void mouseReleased(MouseEvent e) {
            validateOverrideCheckBoxes();
            //disable textfields connected to (un)selected checkbox
            if(e.getSource().equals(jCheckBoxFormattingEnable)){
                boolean enableIndividualFormatting = jCheckBoxFormattingEnable.isSelected();
                jTextFieldFormattingDecPlaces.setEnabled(enableIndividualFormatting);
                jCheckBoxFormattingValuesAsPercent.setEnabled(enableIndividualFormatting);
                jTextFieldFormattingMinProb.setEnabled(enableIndividualFormatting);
                }
            }
        };
      // Attached to every override checkbox in setUpOverrideCheckBox, so the event source is
      // always one of those checkboxes.
      overrrideMouseListener = new MouseAdapter() {
          public void mouseReleased(MouseEvent e) {
            overrrideButtonPressed(e);

          }
        };
        // Attached to the text fields. It runs on key release so the comparison sees the text
        // after the keystroke has been applied.
        keyListner = new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                validateOverrideCheckBoxes();
              }
            };     
        // Attached to the combo boxes. It fires on selection changes, including ones made in code,
        // such as those in configureForObject.
        itemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                validateOverrideCheckBoxes();
              }
            }; 
            
            
      this.displayOverrideControls = includeOvervideControls;
        // These are static fields of the base class, so assigning them here replaces the icons for
        // every GenericDialogPluginGC instance. Both are loaded from PluginGraph's resources.
        GenericDialogPluginGC.icon= new ImageIcon(PluginGraph.class.getResource("images/graph.gif"));
        GenericDialogPluginGC.rollOverIcon = new ImageIcon(PluginGraph.class.getResource("images/graph.gif"));

        setTitle("Graph Defaults");
        this.od=od;
        // Lays out every control and, when override controls are shown, creates their paired
        // checkboxes. configureForObject depends on these controls already existing.
        jbInit();
        configureForObject();
        saveConfig();
        complete = true;
        // Runs after complete is set, repeating the colouring pass with construction finished.
        validateOverrideCheckBoxes();
    }  
    
    
    /**
     * Records or forgets a manual override, then recolours. An unticked box can be ticked again at
     * once: if its component's value still differs from the inherited one,
     * validateOverrideCheckBox selects it and paints the component blue.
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
   * Defers to the base class. When it reports a change and isVisited is true, the method also
   * writes a "JustModified" marker into od before returning the same result.
   */
  protected boolean isDifferent() {
      boolean toreturn = super.isDifferent();
      if(toreturn && isVisited()){
          od.addDefaultToMap("JustModified", "JustModified");        
      }
      return toreturn;
  }

    /**
     * Each attribute name here must match the key that applyButtonPressed writes for the same
     * control. For the axis bounds this is the value key ("min Y"), not the lock key. A component
     * with no override checkbox is looked up but left unchanged.
     */
    private void validateOverrideCheckBoxes(){
        //validate each JComponent/override JCheckBox pair
        validateOverrideCheckBox(jTextFieldMinY, "min Y");
        validateOverrideCheckBox(jTextFieldMaxY, "max Y");
        validateOverrideCheckBox(jCheckContinousXAxis,"Continuous X Axis");
        validateOverrideCheckBox(jCheckBoxTreatMinMaxXAsPercentiles,"Treat min max x as percentile");
        validateOverrideCheckBox(jTextFieldMinX, "min X");
        validateOverrideCheckBox(jTextFieldMaxX, "max X");
        validateOverrideCheckBox(jCheckBoxShowLegend,"Visible legend");
        validateOverrideCheckBox(jComboPlottype,"plottype");
        validateOverrideCheckBox(jCheckBoxShowGrid,"Visible grid");
        
        validateOverrideCheckBox(jCheckBoxMean,"Display Mean");
        validateOverrideCheckBox(jCheckBoxMedian,"Display Median");
    
        validateOverrideCheckBox(jComboBoxLargeGraphType,"Graph type -large dataset");
        validateOverrideCheckBox(jComboBoxMultipleGraphType,"Graph type -multiple datasets");
        validateOverrideCheckBox(jComboTransparancy,"transparancy");
        validateOverrideCheckBox(jComboGraphWidth,"Space Taken By Graph");
        validateOverrideCheckBox(jTextNumberFormatterMask,"Number Mask");
        
        validateOverrideCheckBox(this.jCheckBoxLogXScale,"Log Plot");
        validateOverrideCheckBox(this.jTextFieldlowerPercentile,"Lower Percentile");
        validateOverrideCheckBox(this.jCheckBoxLowerPercentile,"Display Lower Percentile");
        
        
        validateOverrideCheckBox(this.jTextFieldUpperPercentile,"upper Percentile");
        validateOverrideCheckBox(this.jCheckBoxUpperPercentile,"Display Upper Percentile");        
        validateOverrideCheckBox(jCheckBoxFormattingValuesAsPercent,"hgraph percentage");
        validateOverrideCheckBox(jTextFieldFormattingDecPlaces,"hgraph decimal places");
        validateOverrideCheckBox(jTextFieldFormattingMinProb,"hgraph min threshold display");
        
    }

    // marks the component's value as inherited (gray) or locally overridden (blue)
    private void validateOverrideCheckBox(JComponent c, String attribute){
        // The nearest defaults in the inheritance chain that hold this attribute, or null when
        // none does. The inherited value is compared against this one.
        ObjectDefaults firstOD = od.getFirstODThatContainsDefault(attribute,true);
        boolean inherited = false;
        JCheckBox selCb = (JCheckBox)overrideControls.get(c);

        // A manual override wins outright: the component turns blue, and its checkbox keeps
        // whatever state the user gave it.
        if(manuallyOverriden.contains(selCb)){
            c.setForeground(Color.blue);
        }else{
            // Re-evaluated only when there is an override box and od does not hold the attribute
            // itself. A locally stored value keeps the tick that configureOverridebox set at load.
            if(selCb != null && !od.containsKey(attribute)){
                if(firstOD != null){
                    // Text is compared by exact string equality. Text that differs only in
                    // formatting from the inherited value's string form, such as "5" against
                    // "5.0", counts as overridden.
                    if((c instanceof JTextArea) || (c instanceof JTextField)){
                        String sValue = firstOD.getDefaultValueAsString(attribute, false);
                        JTextComponent tc = (JTextComponent)c;
                        if(sValue.equals(tc.getText())){
                            inherited = true;
                        }
                    }
                    // Combo boxes are compared by index, so the inherited value must first be
                    // turned into an index with the same mapping used when saving.
                    if(c instanceof JComboBox){
                        JComboBox cb = (JComboBox)c;
                        int jComboBoxSelState = getInheritedSelectedState(attribute,firstOD);
                        if(cb.getSelectedIndex() == jComboBoxSelState){
                            inherited = true;
                        }
                    }
                    if(c instanceof JCheckBox){
                        boolean bool = firstOD.getDefaultValueAsBoolean(attribute, false);
                        JCheckBox cb = (JCheckBox)c;
                        if(cb.isSelected() == bool){
                            inherited = true;
                        }
                    }
                }else if((c instanceof JTextArea) || (c instanceof JTextField)){
                    JTextComponent tc = (JTextComponent)c;
                    //check for the top level defaults
                    if(tc.getText().equals("") && od.getInheritSettingsFrom() != null){
                        inherited = true;
                        firstOD = od.getTopLevelOD();
                    }
                }
                // Gray with an unticked box means inherited. Blue with a ticked box means local.
                // So editing a field away from its inherited value ticks its override box
                // automatically, and applyButtonPressed will then save it.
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
    
    // combo box index that corresponds to the inherited value of the attribute
    private int getInheritedSelectedState(String attribute,ObjectDefaults inheritedFrom){

        // Graph types are stored one-based, so a stored 5 ("Histogram") gives index 4.
        if (attribute ==  "Graph type -large dataset"){
            int selIndex = inheritedFrom.getDefaultValueAsInteger("Graph type -large dataset", false);       
            return selIndex-1;
        }
        if (attribute ==  "Graph type -multiple datasets"){
            int selIndex = inheritedFrom.getDefaultValueAsInteger("Graph type -multiple datasets", false);    
            return selIndex-1;
        }
        // Plot type is stored as the index itself, so no offset is needed.
        if(attribute ==  "plottype"){
            return inheritedFrom.getDefaultValueAsInteger("plottype", false);
        }
        if(attribute ==  "transparancy"){
            double selIndex = inheritedFrom.getDefaultValueAsDouble("transparancy", false);       
            // Stored value is opacity in tenths: 1.0 gives index 0 ("0%"), 0.7 gives index 3
            // ("30%"). The value is rounded, so 0.69 also gives 10-7 = index 3.
            return 10-(int)Math.round(selIndex*10);
        }
        // Uses the same tenths mapping as transparency: a stored 0.4 gives 10 - 4 = index 6
        // ("60%"), and 0.0 gives index 10 ("100%").
        if(attribute ==  "Space Taken By Graph"){
            double selIndex = inheritedFrom.getDefaultValueAsDouble("Space Taken By Graph", false);       
            return 10-(int)Math.round(selIndex*10);
        }        
        // Any other attribute yields index 0.
        return 0;
    }
    
    
    /**
     * Writes each applied control into od in a fixed order and returns true. A
     * NumberFormatException from any parse shows an error dialog and returns false. Keys written
     * before the failing field stay written, because nothing is rolled back. Several fields are
     * corrected in place, for example clamped, so the dialog shows what was actually stored.
     */
    protected boolean applyButtonPressed() {
        
        try {
            
           // Written on every apply, with no override check.
           od.addDefaultToMap("Small data set size",1);
           
           if(shouldBeApplied(this.jComboBoxLargeGraphType,"Graph type -large dataset","")){
             // Stored one-based, so selecting "Line" (index 0) stores 1.
             od.addDefaultToMap("Graph type -large dataset", new Integer(jComboBoxLargeGraphType.getSelectedIndex()+1));
           }
           if(shouldBeApplied(this.jComboBoxMultipleGraphType,"Graph type -multiple datasets","")){
             od.addDefaultToMap("Graph type -multiple datasets", new Integer(jComboBoxMultipleGraphType.getSelectedIndex()+1));
           }
           
           // The horizontal flag has no override checkbox and is written on every apply.
           boolean showHGraph = jCheckBoxHorizontalGraph.isSelected();
           od.addDefaultToMap("horizontal graph", new Boolean(showHGraph));
          
          // Stays negative infinity when min Y is blank or not applied, so any max Y passes the
          // ordering check below.
          double minY = Double.NEGATIVE_INFINITY; 
          // Passing the lock key as the second key means an unticked override removes both "min Y"
          // and "lock min Y", so the value reverts to whatever is inherited.
          if(shouldBeApplied(jTextFieldMinY,"min Y","lock min Y")){
              if(!jTextFieldMinY.getText().equals("")){ 
                   GUIComponent.validateTextFieldForNumber(jTextFieldMinY); 
                   // Throws NumberFormatException for text that is not a valid double, such as
                   // "1.2.3", and the catch below reports it.
                   minY = Double.parseDouble(jTextFieldMinY.getText());
                   od.addDefaultToMap("min Y", new Double(minY));
                   // Setting the lock to true makes configureForObject show this value in the
                   // field the next time it loads.
                   od.addDefaultToMap("lock min Y",new Boolean(true));
              }else{//if none is specified
                  //unlock it again, as the (unspecified) user value is now the active one
                  od.addDefaultToMap("lock min Y", new Boolean(false));
                  od.removeKey("min Y");
              }
          }

         //  minY will be set by the above code block
         if(shouldBeApplied(jTextFieldMaxY,"max Y","lock max Y")){
              if(!jTextFieldMaxY.getText().equals("")){
                   GUIComponent.validateTextFieldForNumber(jTextFieldMaxY);
                   double maxY = Double.parseDouble(jTextFieldMaxY.getText());
                   // Max Y is raised to min Y when it is lower. With min 5 and max 2, the stored
                   // max and the field both become 5.0. When min Y is blank or not applied, minY
                   // stays negative infinity, so no clamp happens.
                   if(maxY<minY){
                       maxY = minY;
                       jTextFieldMaxY.setText(String.valueOf(maxY));
                   }
                   od.addDefaultToMap("max Y", new Double(maxY));
                   od.addDefaultToMap("lock max Y",new Boolean(true));
              }else{//if none is specified
                  //unlock it again, as the (unspecified) user value is now the active one
                  od.addDefaultToMap("lock max Y", new Boolean(false));
                  od.removeKey("max Y");
              }
          }

         double minX = Double.NEGATIVE_INFINITY; 
         // Follows the same lock pattern as the Y bounds, with an additional clamp in percentile
         // mode.
         if(shouldBeApplied(jTextFieldMinX,"min X","lock min X")){
              if(!jTextFieldMinX.getText().equals("")){
                   GUIComponent.validateTextFieldForNumber(jTextFieldMinX);
                   minX = Double.parseDouble(jTextFieldMinX.getText());
                   
                   // In percentile mode, values below 1 become 0 (so 0.5 stores 0) and values
                   // above 100 become 100.
                   if(this.jCheckBoxTreatMinMaxXAsPercentiles.isSelected()){
                       if(minX<1) minX=0;
                       if(minX >100) minX = 100;
                   }
                   
                   od.addDefaultToMap("lock min X", new Boolean(true));
                   od.addDefaultToMap("min X", new Double(minX));
                   // The field is rewritten with Double's text form, so typing "3" leaves "3.0" in
                   // the field.
                   jTextFieldMinX.setText(new Double(minX).toString());
              }else{//if none is specified
                  //unlock it again, as the (unspecified) user value is now the active one
                  od.addDefaultToMap("lock min X", new Boolean(false));
                  od.removeKey("min X");
              }
          }
         if(shouldBeApplied(jTextFieldMaxX,"max X","lock max X")){
              if(!jTextFieldMaxX.getText().equals("")){
                   GUIComponent.validateTextFieldForNumber(jTextFieldMaxX);
                  double maxX = Double.parseDouble(jTextFieldMaxX.getText());
                  
                  // In percentile mode, any max above 99 becomes 100, so both 99.5 and 150 store
                  // 100.
                  if(this.jCheckBoxTreatMinMaxXAsPercentiles.isSelected()){
                      if(maxX>100) maxX = 100;
                      if(maxX>99) maxX = 100;
                      }
                  
                  // When max X falls below min X, max X is reset to 100. For example, min 50 and
                  // max 20 stores max 100. Only the max X field and the "max X" key change here.
                  if(maxX < minX){
                       maxX = 100;
                       minX = 0;
                      jTextFieldMaxX.setText(String.valueOf(maxX));
                       }
                  od.addDefaultToMap("lock max X", new Boolean(true));
                  od.addDefaultToMap("max X", new Double(maxX));  
                  jTextFieldMaxX.setText(new Double(maxX).toString());
              }else{//if none is specified
                  //unlock it again, as the (unspecified) user value is now the active one
                  od.addDefaultToMap("lock max X", new Boolean(false));
                  od.removeKey("max X");
              }
          }
         // The Log Plot checkbox has no override box of its own. It is saved, and removed,
         // together with the continuous-axis setting through the second key.
         if(shouldBeApplied(jCheckContinousXAxis,"Continuous X Axis","Log Plot")){
             od.addDefaultToMap("Continuous X Axis", new Boolean(jCheckContinousXAxis.isSelected()));
             od.addDefaultToMap("Log Plot", new Boolean(this.jCheckBoxLogXScale.isSelected()));
         }
         
         if(shouldBeApplied(jCheckBoxTreatMinMaxXAsPercentiles,"Treat min max x as percentile","")){         
             od.addDefaultToMap("Treat min max x as percentile", new Boolean(jCheckBoxTreatMinMaxXAsPercentiles.isSelected()));
         }
         
         if(shouldBeApplied(jCheckBoxShowLegend,"Visible legend","")){         
             od.addDefaultToMap("Visible legend", new Boolean(jCheckBoxShowLegend.isSelected()));
         }
         
         if(shouldBeApplied(jComboPlottype,"plottype","")){  
           od.addDefaultToMap("plottype", new Integer(jComboPlottype.getSelectedIndex()));
         }
        //check whether individual formatting is enabled, then effect the defaults if it is.   
        if (jCheckBoxFormattingEnable.isSelected()){
          if(shouldBeApplied(jTextFieldFormattingDecPlaces,"hgraph decimal places","")){
            // A blank field removes the key so the value is inherited. Non-integer text makes new
            // Integer throw NumberFormatException, which is handled below.
            if (jTextFieldFormattingDecPlaces.getText().equals(""))
                od.removeKey("hgraph decimal places");                 
            else
              od.addDefaultToMap("hgraph decimal places",  new Integer(jTextFieldFormattingDecPlaces.getText()));
          }
          if(shouldBeApplied(jCheckBoxFormattingValuesAsPercent,"hgraph percentage","")){
              od.addDefaultToMap("hgraph percentage",  new Boolean(jCheckBoxFormattingValuesAsPercent.isSelected()));
          }     
          if(shouldBeApplied(jTextFieldFormattingMinProb,"hgraph min threshold display","")){
            if (jTextFieldFormattingMinProb.getText().equals(""))
                od.removeKey("hgraph min threshold display");
            else{
             // Clamped into the range 0 to 0.1, with a warning. For example, 0.25 becomes 0.1 and
             // -0.2 becomes 0, and the field shows the clamped value.
             double tmp = Double.parseDouble(jTextFieldFormattingMinProb.getText());
             boolean minThreDisp_auto_changed = false;
             if (tmp<0){
                 tmp = 0;
                 minThreDisp_auto_changed = true;
              }
             if (tmp>0.1){
                  tmp = 0.1;
                  minThreDisp_auto_changed = true;
                }
             //show warning message if value was not allowed & has to be cahnged.
              if (minThreDisp_auto_changed ) {  
                JOptionPane.showMessageDialog(this, 
                                              "Minimum probability value displayed set outside of allowed boundaries. Reset to: "+tmp, 
                                              "Notice",
                                              JOptionPane.WARNING_MESSAGE);
                  jTextFieldFormattingMinProb.setText(tmp+"");                    
              }
              // Autoboxed to a Double before storing.
              od.addDefaultToMap("hgraph min threshold display", tmp);             
            }
          }
        }else {//if not enabled remove the keys
          // With individual formatting off, these keys are removed so the inherited formatting
          // applies.
          od.removeKey("hgraph decimal places");
          od.removeKey("hgraph percentage");
          od.removeKey("hgraph min threshold display");
        }  
        if(shouldBeApplied(jCheckBoxShowGrid,"Visible grid","")){
          od.addDefaultToMap("Visible grid", new Boolean(jCheckBoxShowGrid.isSelected()));
        }
        if(shouldBeApplied(jComboTransparancy,"transparancy","")){
            // Inverse of the index mapping used when loading: index 3 ("30%") stores 1-0.3 = 0.7.
            // Going through float first means the stored Double is not exactly 0.7, which the
            // rounding on reload absorbs.
            float value = (float)(1-(jComboTransparancy.getSelectedIndex()*0.1));
            od.addDefaultToMap("transparancy",new Double(value));
        }
        if(shouldBeApplied(jComboGraphWidth,"Space Taken By Graph","")){
            // Uses the same mapping as transparency: index 0 ("0%") stores 1.0 and index 10
            // ("100%") stores 0.0.
            float value = (float)(1-(jComboGraphWidth.getSelectedIndex()*0.1));
            od.addDefaultToMap("Space Taken By Graph",new Double(value));
        }
        
        if(shouldBeApplied(jCheckBoxMean,"Display Mean","")){
            od.addDefaultToMap("Display Mean", new Boolean(jCheckBoxMean.isSelected()));
        }
        if(shouldBeApplied(jCheckBoxMedian,"Display Median","")){
            od.addDefaultToMap("Display Median", new Boolean(jCheckBoxMedian.isSelected()));
        }
 
        // Kept outside the block so the upper percentile can be clamped against it. It stays 0
        // when the lower percentile is not applied.
        double lowerP = 0; 
        // The display checkbox's override box controls both the flag and the number, and the
        // second key removes the number along with the flag.
        if(shouldBeApplied(jCheckBoxLowerPercentile,"Display Lower Percentile","Lower Percentile")){
            od.addDefaultToMap("Display Lower Percentile", new Boolean(jCheckBoxLowerPercentile.isSelected()));
            if(!jTextFieldlowerPercentile.getText().equals("")){
                 GUIComponent.validateTextFieldForNumber(jTextFieldlowerPercentile);                 
                lowerP = Double.parseDouble(jTextFieldlowerPercentile.getText());
                // Negative percentiles are raised to 0, and the field is updated to match.
                if(lowerP<0){                 
                    lowerP = 0;
                jTextFieldlowerPercentile.setText(String.valueOf(lowerP));
                }
                od.addDefaultToMap("Lower Percentile", new Double(lowerP));
            }else{//if none is specified
                // A blank field stores 0 and writes "0" back into the field, so the value is never
                // left empty.
                od.addDefaultToMap("Lower Percentile", new Double(0));
                jTextFieldlowerPercentile.setText("0");
            }
        }
        
        double upperP = 0; 
        // The key "upper Percentile" starts with a lower-case u. It must be spelled the same way
        // here, in validateOverrideCheckBoxes and in configureForObject.
        if(shouldBeApplied(jCheckBoxUpperPercentile,"Display Upper Percentile","upper Percentile")){
            od.addDefaultToMap("Display Upper Percentile", new Boolean(jCheckBoxUpperPercentile.isSelected()));
            if(!jTextFieldUpperPercentile.getText().equals("")){
                 GUIComponent.validateTextFieldForNumber(jTextFieldUpperPercentile);                 
                 upperP = Double.parseDouble(jTextFieldUpperPercentile.getText());
                if(upperP<0){                 
                    upperP = 0;
                jTextFieldUpperPercentile.setText(String.valueOf(upperP));
                }
                // Upper is raised to lower when it is smaller. With lower 90 and upper 10, upper
                // is stored as 90.
                if(upperP<lowerP){                 
                     upperP = lowerP;
                     jTextFieldUpperPercentile.setText(String.valueOf(upperP));
                     }
                od.addDefaultToMap("upper Percentile", new Double(upperP));
            }else{//if none is specified
                od.addDefaultToMap("upper Percentile", new Double(0));
                jTextFieldUpperPercentile.setText("0");
            }
    }
        
        if(shouldBeApplied(this.jTextNumberFormatterMask,"Number Mask","")){ 
            // The mask text is stored as typed, with no parsing.
            od.addDefaultToMap("Number Mask",jTextNumberFormatterMask.getText());
        }
        return true;
    }          
    catch (NumberFormatException nfe) {
        // Shows the offending text from the exception message, which quotes the input, or the
        // whole message when it has no quote.
        String msg = nfe.getMessage();
        // For a message such as For input string: "1.2.3", this keeps "1.2.3" with its quotes, and
        // the dialog reads "1.2.3" is not a valid value.
        String invalidNo = msg.indexOf("\"")>=0 ? msg.substring(msg.indexOf("\"")) : msg;
        JOptionPane.showMessageDialog(this, invalidNo+" is not a valid value for one of the fields.", "Graph Defaults Error", JOptionPane.ERROR_MESSAGE);
        nfe.printStackTrace(Environment.err());
    }    
    // False tells the caller that the apply did not complete.
    return false;
    }
    
    /**
     * Loads every control from od, passing true to read inherited values, then ticks the override
     * boxes of keys held locally, then recolours. setOd also calls this to reload after od is
     * replaced.
     */
    public void configureForObject() {
      int ptype=od.getDefaultValueAsInteger("Graph type -large dataset", true);
      // Stored values are one-based, so a stored 1 selects index 0 ("Line").
      jComboBoxLargeGraphType.setSelectedIndex(ptype-1);
      configureOverridebox(jComboBoxLargeGraphType,"Graph type -large dataset");
      ptype=od.getDefaultValueAsInteger("Graph type -multiple datasets", true);
      jComboBoxMultipleGraphType.setSelectedIndex(ptype-1);
      configureOverridebox(jComboBoxMultipleGraphType,"Graph type -multiple datasets");
      
      // When histogram_graph_only is set, both graph-type combos are forced to "Histogram" and
      // disabled, so a later apply stores 5 for each.
      boolean histogram_graph_only = od.getDefaultValueAsBoolean("histogram_graph_only", true);
      if(histogram_graph_only){
          String histogram = "Histogram";
          if(!Objects.equals(histogram, jComboBoxLargeGraphType.getSelectedItem())){
              jComboBoxLargeGraphType.setSelectedItem("Histogram");
          }
          if(!Objects.equals(histogram, jComboBoxMultipleGraphType.getSelectedItem())){
              jComboBoxMultipleGraphType.setSelectedItem("Histogram");
          }
          jComboBoxLargeGraphType.setEnabled(false);
          jComboBoxMultipleGraphType.setEnabled(false);
      }
      
      // The field is filled only when the lock flag is true. An unlocked bound shows blank, which
      // matches applyButtonPressed, where a blank field clears the lock.
      if(od.getDefaultValueAsBoolean("lock min Y", true)){
        jTextFieldMinY.setText(od.getDefaultValueAsString("min Y", true));
      }else{
        jTextFieldMinY.setText("");
      }
      // The override box is keyed on the lock key, not the value key. It is ticked whenever od
      // holds "lock min Y" locally, even when that lock is false.
      configureOverridebox(jTextFieldMinY,"lock min Y");
      if(od.getDefaultValueAsBoolean("lock max Y", true)){
        jTextFieldMaxY.setText(od.getDefaultValueAsString("max Y", true));
      }else{
        jTextFieldMaxY.setText("");
      }
      configureOverridebox(jTextFieldMaxY,"lock max Y");
      
      if(od.getDefaultValueAsBoolean("lock min X", true)){
        jTextFieldMinX.setText(od.getDefaultValueAsString("min X", true));
      }else{
        jTextFieldMinX.setText("");
      }
      configureOverridebox(jTextFieldMinX,"lock min X");
     
      if(od.getDefaultValueAsBoolean("lock max X", true)){
        jTextFieldMaxX.setText(od.getDefaultValueAsString("max X", true));
      }else{
        jTextFieldMaxX.setText("");
      }
      configureOverridebox(jTextFieldMaxX,"lock max X");
      
      boolean contxAxis = od.getDefaultValueAsBoolean("Continuous X Axis", true);
      jCheckContinousXAxis.setSelected(contxAxis);
      configureOverridebox(jCheckContinousXAxis,"Continuous X Axis");

      // Read without inheritance, unlike most settings here.
      boolean showHGraph = od.getDefaultValueAsBoolean("horizontal graph", false);
      jCheckBoxHorizontalGraph.setSelected(showHGraph);

      // A continuous X axis rules out a horizontal graph, so that checkbox is cleared and
      // disabled, as it is in jCheckBox_mouseClicked.
      if(jCheckContinousXAxis.isSelected()){
        jCheckBoxHorizontalGraph.setSelected(false);
        jCheckBoxHorizontalGraph.setEnabled(false);
      }

      boolean minMaxX = od.getDefaultValueAsBoolean("Treat min max x as percentile", true);
      jCheckBoxTreatMinMaxXAsPercentiles.setSelected(minMaxX);
      configureOverridebox(jCheckBoxTreatMinMaxXAsPercentiles,"Treat min max x as percentile");

      boolean logPlot = od.getDefaultValueAsBoolean("Log Plot", true);
      jCheckBoxLogXScale.setSelected(logPlot);

      // The Log controls are visible only with a continuous axis, and the min/max X labels are
      // reworded to suit the loaded mode.
      displayLogScaleControls(contxAxis);
      adjustLowerUpperXLabels(contxAxis,minMaxX);
      
      // The enable box starts ticked when containsStingKey finds any one of the three formatting
      // keys.
      boolean enableIndividualFormatting = false;
      enableIndividualFormatting = enableIndividualFormatting || od.containsStingKey("hgraph decimal places");
      enableIndividualFormatting = enableIndividualFormatting || od.containsStingKey("hgraph percentage");
      enableIndividualFormatting = enableIndividualFormatting || od.containsStingKey("hgraph min threshold display");
      jCheckBoxFormattingEnable.setSelected(enableIndividualFormatting);
      jTextFieldFormattingDecPlaces.setEnabled(enableIndividualFormatting);
      jCheckBoxFormattingValuesAsPercent.setEnabled(enableIndividualFormatting);
      jTextFieldFormattingMinProb.setEnabled(enableIndividualFormatting);
      // Decimal places default to 3 unless od itself or its direct parent holds the key. With
      // neither, the field shows "3".
      int accuracy = 3;
      if (od.containsKey("hgraph decimal places") || 
          od.getInheritSettingsFrom() != null && od.getInheritSettingsFrom().containsKey("hgraph decimal places")){
        accuracy = od.getDefaultValueAsInteger("hgraph decimal places",true);
      }
      jTextFieldFormattingDecPlaces.setText(accuracy+"");
      boolean asPercentage = true;
      if (od.containsStingKey("hgraph percentage") || 
          od.getInheritSettingsFrom() != null && od.getInheritSettingsFrom().containsKey("hgraph percentage"))
        asPercentage = od.getDefaultValueAsBoolean("hgraph percentage",true);
      jCheckBoxFormattingValuesAsPercent.setSelected(asPercentage);
      // Defaults to 0. Because this is a double, the field shows "0.0".
      double minProbabilityThresholdToDisplay = 0;
      if (od.containsStingKey("hgraph min threshold display") ||
          od.getInheritSettingsFrom() != null && od.getInheritSettingsFrom().containsKey("hgraph min threshold display"))
        minProbabilityThresholdToDisplay = od.getDefaultValueAsDouble("hgraph min threshold display",true);
      jTextFieldFormattingMinProb.setText(minProbabilityThresholdToDisplay+"");
      boolean visible = od.getDefaultValueAsBoolean("Visible legend",true);
      jCheckBoxShowLegend.setSelected(visible);
      configureOverridebox(jCheckBoxShowLegend,"Visible legend");
      
      
      int xval = od.getDefaultValueAsInteger("plottype", true);
      // The stored plot type is used directly as the index.
      jComboPlottype.setSelectedIndex(xval);
      configureOverridebox(jComboPlottype,"plottype");
      
      double trans = od.getDefaultValueAsDouble("transparancy", true);
      // The inverse of applyButtonPressed's mapping: 0.7 gives index 3. The stored value must
      // round to a tenth between 0.1 and 1.0, or the index falls outside 0 to 9 and
      // JComboBox.setSelectedIndex throws IllegalArgumentException.
      int selection = 10-(int)Math.round(trans*10);
      jComboTransparancy.setSelectedIndex(selection);
      configureOverridebox(jComboTransparancy,"transparancy");
      visible = od.getDefaultValueAsBoolean("Visible grid",true);
      jCheckBoxShowGrid.setSelected(visible); 
      configureOverridebox(jCheckBoxShowGrid,"Visible grid");     
      double graphwidth = od.getDefaultValueAsDouble("Space Taken By Graph", true);
      // Here the valid range is 0.0 to 1.0, giving indexes 10 down to 0.
      selection = 10-(int)Math.round(graphwidth*10);
      jComboGraphWidth.setSelectedIndex(selection);
      configureOverridebox(jComboGraphWidth,"Space Taken By Graph");
      
      visible = od.getDefaultValueAsBoolean("Display Mean",true);
      jCheckBoxMean.setSelected(visible);
      configureOverridebox(jCheckBoxMean,"Display Mean");
      visible = od.getDefaultValueAsBoolean("Display Median",true);
      jCheckBoxMedian.setSelected(visible);  
      configureOverridebox(jCheckBoxMedian,"Display Median");
      visible = od.getDefaultValueAsBoolean("Display Lower Percentile",true);
      jCheckBoxLowerPercentile.setSelected(visible);
      configureOverridebox(jCheckBoxLowerPercentile,"Display Lower Percentile");
      
      String lower = (String)od.getDefaultValue("Lower Percentile", true);
      
      jTextFieldlowerPercentile.setText(lower);
      // The same display checkbox serves as the override box for the number, so it is ticked when
      // either key is local.
      configureOverridebox(jCheckBoxLowerPercentile,"Lower Percentile");
      
      visible = od.getDefaultValueAsBoolean("Display Upper Percentile",true);
      jCheckBoxUpperPercentile.setSelected(visible);
      configureOverridebox(jCheckBoxUpperPercentile,"Display Upper Percentile");
      
      String upper = (String)od.getDefaultValue("upper Percentile", true);
      
      jTextFieldUpperPercentile.setText(upper);
      // As with the lower percentile, the display checkbox also carries the override for the upper
      // number.
      configureOverridebox(jCheckBoxUpperPercentile,"upper Percentile");
      
      
      String s = od.getDefaultValueAsString("Number Mask",true);
      jTextNumberFormatterMask.setText(s);
      configureOverridebox(jTextNumberFormatterMask,"Number Mask");      
      // Recolours every control against the values just loaded.
      validateOverrideCheckBoxes();
    } 
 
    /**
     * Only ever ticks a box, and only when od holds the attribute locally. It never unticks one,
     * so a box that is already ticked stays ticked on reload.
     */
    private void configureOverridebox(JComponent c, String attribute){
        if(displayOverrideControls){
            if(od.containsKey(attribute)){
                JCheckBox cbox = (JCheckBox)overrideControls.get(c);
                if(cbox != null){
                    cbox.setSelected(true);
                }
            }
        }
    }
    
    /**
     * Has a side effect: when override controls are shown and the box is missing or unticked, both
     * keys are removed from od, so the attribute falls back to its inherited value. Without
     * override controls, every value is applied.
     */
    private boolean shouldBeApplied(JComponent c, String key, String secondKey){
        if(displayOverrideControls){
            JCheckBox cbox = (JCheckBox)overrideControls.get(c);
            if(cbox!=null && cbox.isSelected()){
                return true;
            }else{
                od.removeKey(key);
                od.removeKey(secondKey);
                return false;
            }
        }else{
            return true;
        }
    }
    
    /**
     * Lays out rows from the top, starting at y = 30, and moves down TOGGLE_BUTTON_SIZE + BUFFER
     * for each row. Each createOverrideCheckBox call must follow the positioning of its component,
     * because it reads the component's y and shifts the component right.
     */
    public void jbInit()
    {
        super.jbInit();
        int nexttop = 30;
        // overrideLeft is the x of the override checkbox column. newValueLeft positions the "New
        // Value" heading just past that column.
        int overrideLeft = LABEL_WIDTH + BUFFER + LEFT_MARGIN;
        int newValueLeft = LABEL_WIDTH+ BUFFER*3 + LEFT_MARGIN + TOGGLE_BUTTON_SIZE;
        
        GenericDialogPluginGC.setUpTitleLabel(this,this.jLabelGraphType,nexttop);
        
        if(displayOverrideControls){
            GenericDialogPluginGC.setUpTitleLabel(this,this.jLabelOverrideHeading,nexttop);
            // The Override heading sits 30 pixels left of the checkbox column.
            jLabelOverrideHeading.reshape(overrideLeft-30,nexttop,150,20);
            jLabelOverrideHeading.setToolTipText("Tick to override the system level default for this attribute");
            GenericDialogPluginGC.setUpTitleLabel(this,this.jLabelNewValueHeading,nexttop);
            jLabelNewValueHeading.reshape(newValueLeft,nexttop,150,20);       
            }
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        GenericDialogPluginGC.setUpLabel(this,this.jLabelLargeGraphType,nexttop);
        GenericDialogPluginGC.setUpComboBox(this,this.jComboBoxLargeGraphType,nexttop);
        if(displayOverrideControls){
        createOverrideCheckBox(this.jComboBoxLargeGraphType,overrideLeft);
        }
        jComboBoxLargeGraphType.addItemListener(itemListener);
        
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;   
        
        GenericDialogPluginGC.setUpLabel(this,this.jLabelMultipleGraphType,nexttop);
        GenericDialogPluginGC.setUpComboBox(this,this.jComboBoxMultipleGraphType,nexttop);
        if(displayOverrideControls){
        createOverrideCheckBox(this.jComboBoxMultipleGraphType,overrideLeft);
        }
        jComboBoxMultipleGraphType.addItemListener(itemListener);
        
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this,this.jLabelHorizontalGraph,nexttop);
        GenericDialogPluginGC.setUpCheckBox(this,this.jCheckBoxHorizontalGraph);
        // Placed just right of its label, with no override box.
        jCheckBoxHorizontalGraph.reshape(getRight(this.jLabelHorizontalGraph)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE,TOGGLE_BUTTON_SIZE);
        
       nexttop += TOGGLE_BUTTON_SIZE + BUFFER;      
       GenericDialogPluginGC.setUpLabel(this,this.jLabelPlotType,nexttop);
       // Item order defines the stored plottype value: 0 is the probability distribution and 1 is
       // the cumulative one.
       jComboPlottype.addItem("Probability Distribution");
       jComboPlottype.addItem("Cumulative Distribution");
       GenericDialogPluginGC.setUpComboBox(this,this.jComboPlottype,nexttop);
       if(displayOverrideControls){
       createOverrideCheckBox(this.jComboPlottype,overrideLeft);
   }
       jComboPlottype.addItemListener(itemListener);
        
       nexttop += TOGGLE_BUTTON_SIZE + BUFFER;        
       GenericDialogPluginGC.setUpTitleLabel(this,this.jLabelAxis,nexttop);     
       
       nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
       GenericDialogPluginGC.setUpLabel(this,this.jLabelMinY,nexttop);
       
       GenericDialogPluginGC.setUpTextFeild(this,this.jTextFieldMinY,nexttop);
       // Each numeric field gets its own TextFilter document. Replacing the document discards any
       // earlier text, which is fine because configureForObject fills the fields afterwards.
       TextFilter tf = new TextFilter("0123456789eE.");
       tf.setNegativeAccepted(true);
       jTextFieldMinY.setDocument(tf);
       if(displayOverrideControls){
       createOverrideCheckBox(this.jTextFieldMinY,overrideLeft);
       }
       jTextFieldMinY.addKeyListener(keyListner);
        
        
       nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
       GenericDialogPluginGC.setUpLabel(this,this.jLabelMaxY,nexttop);
       GenericDialogPluginGC.setUpTextFeild(this,this.jTextFieldMaxY,nexttop);
       tf = new TextFilter("0123456789eE.");
       tf.setNegativeAccepted(true);
       jTextFieldMaxY.setDocument(tf);
       if(displayOverrideControls){
          createOverrideCheckBox(this.jTextFieldMaxY,overrideLeft);
       }
       jTextFieldMaxY.addKeyListener(keyListner);
       
       nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
       GenericDialogPluginGC.setUpLabel(this,this.jLabelContinousXAxis,nexttop);
       GenericDialogPluginGC.setUpCheckBox(this,this.jCheckContinousXAxis);  
       jCheckContinousXAxis.reshape(getRight(this.jLabelContinousXAxis)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE,TOGGLE_BUTTON_SIZE);
       if(displayOverrideControls){
          createOverrideCheckBox(this.jCheckContinousXAxis,overrideLeft);
       }
       jCheckContinousXAxis.addMouseListener(mouseListener);
       
       GenericDialogPluginGC.setUpLabel(this,this.jLabelLogXScale,nexttop);
       // Placed right of the continuous checkbox. An extra gap is added when override controls are
       // shown, because createOverrideCheckBox has already moved that checkbox right.
       int pos = getRight(this.jCheckContinousXAxis) + BUFFER;
       if(displayOverrideControls){
           pos+=TOGGLE_BUTTON_SIZE+BUFFER;
       }
       jLabelLogXScale.reshape(pos,nexttop,45,TOGGLE_BUTTON_SIZE); 
       GenericDialogPluginGC.setUpCheckBox(this,this.jCheckBoxLogXScale);
       
       
       // The Log checkbox gets no override box, because its key is saved along with Continuous X
       // Axis.
       jCheckBoxLogXScale.reshape(getRight(this.jLabelLogXScale),nexttop,TOGGLE_BUTTON_SIZE,TOGGLE_BUTTON_SIZE);
       jCheckBoxLogXScale.addMouseListener(mouseListener);

       nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
       GenericDialogPluginGC.setUpLabel(this,this.jLabelTreatMinMaxXAsPercentiles,nexttop);
       GenericDialogPluginGC.setUpCheckBox(this,this.jCheckBoxTreatMinMaxXAsPercentiles);  
       jCheckBoxTreatMinMaxXAsPercentiles.reshape(getRight(this.jLabelTreatMinMaxXAsPercentiles)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE,TOGGLE_BUTTON_SIZE);
       if(displayOverrideControls){
          createOverrideCheckBox(this.jCheckBoxTreatMinMaxXAsPercentiles,overrideLeft);
       }
       jCheckBoxTreatMinMaxXAsPercentiles.addMouseListener(mouseListener);

       nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
       GenericDialogPluginGC.setUpLabel(this,this.jLabelMinX,nexttop);
       GenericDialogPluginGC.setUpTextFeild(this,this.jTextFieldMinX,nexttop);
       tf = new TextFilter("0123456789eE.");
       tf.setNegativeAccepted(true);
       jTextFieldMinX.setDocument(tf);
       if(displayOverrideControls){
           createOverrideCheckBox(this.jTextFieldMinX,overrideLeft);
       }
      jTextFieldMinX.addKeyListener(keyListner);
        
       
       nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
       GenericDialogPluginGC.setUpLabel(this,this.jLabelMaxX,nexttop);
       GenericDialogPluginGC.setUpTextFeild(this,this.jTextFieldMaxX,nexttop);
       tf = new TextFilter("0123456789eE.");
       tf.setNegativeAccepted(true);
       jTextFieldMaxX.setDocument(tf);
       if(displayOverrideControls){
          createOverrideCheckBox(this.jTextFieldMaxX,overrideLeft);
       }
       jTextFieldMaxX.addKeyListener(keyListner);
       
       nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
       // The whole formatting section is laid out only when this setting, read with inheritance,
       // is true. Otherwise its controls are never added to the dialog, and the following sections
       // move up.
       if(od.getDefaultValueAsBoolean("allow_individual_formatting_settings",true)){
        //set up formatting controls
        GenericDialogPluginGC.setUpTitleLabel(this,this.jLabelFormatting,nexttop);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this,this.jLabelFormattingEnable,nexttop);
        GenericDialogPluginGC.setUpCheckBox(this,this.jCheckBoxFormattingEnable);
        jCheckBoxFormattingEnable.reshape(getRight(this.jLabelFormattingEnable)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE,TOGGLE_BUTTON_SIZE);
        if(displayOverrideControls){
            createOverrideCheckBox(this.jCheckBoxFormattingEnable,overrideLeft);
         }    
        jCheckBoxFormattingEnable.addMouseListener(mouseListener);
        
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this,this.jLabelFormattingDecPlaces,nexttop);
        GenericDialogPluginGC.setUpTextFeild(this,this.jTextFieldFormattingDecPlaces,nexttop);
        // Decimal places use a filter built from digits only, with negatives not accepted.
        tf = new TextFilter("0123456789");
        tf.setNegativeAccepted(false);
        jTextFieldFormattingDecPlaces.setDocument(tf);
        if(displayOverrideControls){
          createOverrideCheckBox(this.jTextFieldFormattingDecPlaces,overrideLeft);
        }
        jTextFieldFormattingDecPlaces.addKeyListener(keyListner);
        
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this,this.jLabelFormattingValuesAsPercent,nexttop);
        GenericDialogPluginGC.setUpCheckBox(this,this.jCheckBoxFormattingValuesAsPercent);
        jCheckBoxFormattingValuesAsPercent.reshape(getRight(this.jLabelFormattingValuesAsPercent)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE,TOGGLE_BUTTON_SIZE);
        if(displayOverrideControls){
          createOverrideCheckBox(this.jCheckBoxFormattingValuesAsPercent,overrideLeft);
        }   
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        
        GenericDialogPluginGC.setUpLabel(this,this.jLabelFormattingMinProb,nexttop);
        GenericDialogPluginGC.setUpTextFeild(this,this.jTextFieldFormattingMinProb,nexttop);
        tf = new TextFilter("0123456789eE.");
        tf.setNegativeAccepted(true);
        jTextFieldFormattingMinProb.setDocument(tf);
        if(displayOverrideControls){
          createOverrideCheckBox(this.jTextFieldFormattingMinProb,overrideLeft);
        }
        jTextFieldFormattingMinProb.addKeyListener(keyListner);
        
        
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
       }
        GenericDialogPluginGC.setUpTitleLabel(this,this.jLabelVisibility,nexttop);
        
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this,this.jLabelLegend,nexttop);
        GenericDialogPluginGC.setUpCheckBox(this,this.jCheckBoxShowLegend);
        jCheckBoxShowLegend.reshape(getRight(this.jLabelLegend)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE,TOGGLE_BUTTON_SIZE);
        if(displayOverrideControls){
            createOverrideCheckBox(this.jCheckBoxShowLegend,overrideLeft);
         }  
        jCheckBoxShowLegend.addMouseListener(mouseListener);
        
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this,this.jLabelGrid,nexttop);
        GenericDialogPluginGC.setUpCheckBox(this,this.jCheckBoxShowGrid);
        jCheckBoxShowGrid.reshape(getRight(this.jLabelLegend)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE,TOGGLE_BUTTON_SIZE);
        if(displayOverrideControls){
            createOverrideCheckBox(this.jCheckBoxShowGrid,overrideLeft);
         }
        jCheckBoxShowGrid.addMouseListener(mouseListener);
        
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this,this.jLabelTransparancy,nexttop);
        GenericDialogPluginGC.setUpComboBox(this,this.jComboTransparancy,nexttop);
        // Ten items are added, so the stored transparency spans 1.0 (index 0) down to 0.1 (index
        // 9).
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

        if(displayOverrideControls){
            createOverrideCheckBox(this.jComboTransparancy,overrideLeft);
         }
        jComboTransparancy.addItemListener(itemListener);
        
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this,this.jLabelGraphWidth,nexttop);
        GenericDialogPluginGC.setUpComboBox(this,this.jComboGraphWidth,nexttop);
        // Eleven items are added, so index 10 ("100%") is available and maps to a stored 0.0.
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
        if(displayOverrideControls){
            createOverrideCheckBox(this.jComboGraphWidth,overrideLeft);
         }
        jComboGraphWidth.addItemListener(itemListener);
        
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpTitleLabel(this,this.jLabelSummaryStatistics,nexttop);
        
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this,this.jLabelMean,nexttop);
        GenericDialogPluginGC.setUpCheckBox(this,this.jCheckBoxMean);
        jCheckBoxMean.reshape(getRight(this.jLabelMean)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE,TOGGLE_BUTTON_SIZE);
        if(displayOverrideControls){
            createOverrideCheckBox(this.jCheckBoxMean,overrideLeft);
         }
        jCheckBoxMean.addMouseListener(mouseListener);
        
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this,this.jLabelMedian,nexttop);
        GenericDialogPluginGC.setUpCheckBox(this,this.jCheckBoxMedian);
        jCheckBoxMedian.reshape(getRight(this.jLabelMedian)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE,TOGGLE_BUTTON_SIZE);
        if(displayOverrideControls){
            createOverrideCheckBox(this.jCheckBoxMedian,overrideLeft);
         }
        jCheckBoxMedian.addMouseListener(mouseListener);
        
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this,this.jLabelLowerPercentile,nexttop);
        GenericDialogPluginGC.setUpCheckBox(this,this.jCheckBoxLowerPercentile);
        GenericDialogPluginGC.setUpTextFeild(this,this.jTextFieldlowerPercentile,nexttop);
        jCheckBoxLowerPercentile.reshape(getRight(this.jLabelLowerPercentile)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE,TOGGLE_BUTTON_SIZE);
        if(displayOverrideControls){
            createOverrideCheckBox(this.jCheckBoxLowerPercentile,overrideLeft);
         }
        // The number field sits right of its display checkbox on the same row. It is positioned
        // after createOverrideCheckBox so it follows the checkbox's shifted place.
        jTextFieldlowerPercentile.reshape(getRight(this.jCheckBoxLowerPercentile)+BUFFER,nexttop,100,TOGGLE_BUTTON_SIZE);
        tf = new TextFilter("0123456789eE.");
        tf.setNegativeAccepted(false);
        jTextFieldlowerPercentile.setDocument(tf);
        jCheckBoxLowerPercentile.addMouseListener(mouseListener);
        jTextFieldlowerPercentile.addKeyListener(keyListner);
        
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this,this.jLabelUpperPercentile,nexttop);
        GenericDialogPluginGC.setUpCheckBox(this,this.jCheckBoxUpperPercentile);
        GenericDialogPluginGC.setUpTextFeild(this,this.jTextFieldUpperPercentile,nexttop);
        jCheckBoxUpperPercentile.reshape(getRight(this.jLabelUpperPercentile)+BUFFER,nexttop,TOGGLE_BUTTON_SIZE,TOGGLE_BUTTON_SIZE);
        if(displayOverrideControls){
            createOverrideCheckBox(this.jCheckBoxUpperPercentile,overrideLeft);
         }
        jTextFieldUpperPercentile.reshape(getRight(this.jCheckBoxUpperPercentile)+BUFFER,nexttop,100,TOGGLE_BUTTON_SIZE);
        tf = new TextFilter("0123456789eE.");
        tf.setNegativeAccepted(false);
        jTextFieldUpperPercentile.setDocument(tf);
        jCheckBoxUpperPercentile.addMouseListener(mouseListener);
        jTextFieldUpperPercentile.addKeyListener(keyListner);
        
        
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        // These are added alongside the release listener. On a click, they update the Log
        // controls, the X-bound labels and the horizontal checkbox.
        jCheckContinousXAxis.addMouseListener(new MouseAdapter(){
          public void mouseClicked(MouseEvent e){
            jCheckBox_mouseClicked(e);
          }
        });
        jCheckBoxTreatMinMaxXAsPercentiles.addMouseListener(new MouseAdapter(){
          public void mouseClicked(MouseEvent e){
            jCheckBox_mouseClicked(e);
          }
        });   
    }
    
    /**
     * Sizes the checkbox to its icon so createOverrideCheckBox can use its width for layout. It
     * also attaches overrrideMouseListener, so a click updates manuallyOverriden.
     */
    public void setUpOverrideCheckBox(JComponent target,JCheckBox tButton)
    {
      target.add(tButton);
      tButton.setIcon(overrideCheckBoxIcon);
      tButton.setSelectedIcon(overrideSelectedCheckBoxIcon);
      tButton.setHorizontalAlignment(SwingConstants.CENTER);
      tButton.setSize(overrideCheckBoxIcon.getIconWidth(), overrideCheckBoxIcon.getIconHeight());
      tButton.addMouseListener(overrrideMouseListener);
    }    
    
    /**
     * Puts the checkbox at the given x on the component's row. It then moves the component right
     * by the checkbox width plus two buffers, keeping its size, and records the pair for later
     * lookup.
     */
    private void createOverrideCheckBox(JComponent component,int left){
        JCheckBox jCheckBox = new JCheckBox();
        setUpOverrideCheckBox(this, jCheckBox);
        jCheckBox.reshape(left,component.getY(),jCheckBox.getWidth(),jCheckBox.getHeight());
        component.reshape(left + BUFFER*2 + jCheckBox.getWidth(),component.getY(),component.getWidth(),component.getHeight());
        overrideControls.put(component,jCheckBox);        
    }
    
    /**
     * Fired for both the continuous-axis box and the percentile box. The first argument to
     * adjustLowerUpperXLabels is the state of whichever of the two was clicked.
     */
    private void jCheckBox_mouseClicked(MouseEvent e)
    {       
      JCheckBox cb = ((JCheckBox)e.getSource());     
      jLabelLogXScale.setVisible(jCheckContinousXAxis.isSelected());
      displayLogScaleControls(jCheckContinousXAxis.isSelected());
      adjustLowerUpperXLabels(cb.isSelected(),jCheckBoxTreatMinMaxXAsPercentiles.isSelected());
      
      // Ticking continuous clears and disables the horizontal option. Unticking re-enables it, but
      // the earlier selection is not restored.
      if(jCheckContinousXAxis.isSelected()){
         jCheckBoxHorizontalGraph.setSelected(false);
         jCheckBoxHorizontalGraph.setEnabled(false);
      }else{
         jCheckBoxHorizontalGraph.setEnabled(true);
      }
        
    }
    
    private void displayLogScaleControls(boolean visible){
        jLabelLogXScale.setVisible(visible);        
        jCheckBoxLogXScale.setVisible(visible);
    }
    
    /**
     * adjust the min/max x labels depending on whether
     * a cont x range 
     * is expected or not.
     * @param contXScale
     * @param percentileValues
     */
    private void adjustLowerUpperXLabels(boolean contXScale, boolean percentileValues){
        // Percentile wording takes precedence. The continuous flag decides between numeric and
        // state wording only when percentiles are off.
        if(percentileValues){
            jLabelMinX.setText("Lower percentile X Bound "+DOTTEDBUFFER);
            jLabelMaxX.setText("Upper percentile X Bound "+DOTTEDBUFFER);
        }else{
            if(contXScale){
                jLabelMinX.setText("Min X "+DOTTEDBUFFER);
                jLabelMaxX.setText("Max X "+DOTTEDBUFFER);
            }else{
                jLabelMinX.setText("X-Axis start state "+DOTTEDBUFFER);
                jLabelMaxX.setText("X-Axis end state "+DOTTEDBUFFER);
            }
            
        }
        
    }
    
    /**
     * Reloads the controls for a different od without rebuilding the layout. Whether the
     * formatting section exists is still set by the od given at construction, and
     * manuallyOverriden is not cleared.
     */
    public void setOd(ObjectDefaults od) {
      this.od=od;
      configureForObject();      
    }
        
    /**
     * Drops the reference to the defaults. After this, no method that reads od may be called.
     */
    public void destroy(){
      od = null;
    }
    
}

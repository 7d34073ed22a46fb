/*
 * Edits three model-wide graph settings held in a shared ObjectDefaults map: decimal places,
 * whether horizontal values show as percentages, and the minimum probability value displayed. The
 * constructor lays out the rows, loads or seeds the values and then calls saveConfig. Apply
 * validates and parses each field and stores accepted values. It puts the stored value back into
 * any field it cannot parse, then asks the main frame to refresh its graphs.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public class PluginGraphModelProperties extends GenericDialogPluginGC {
	ObjectDefaults defaults;


	JLabel jLabelDecimalPlaces = new JLabel("Decimal places to round to "
			+ DOTTEDBUFFER);
	JTextField jTextFieldDecimalPlaces = new JTextField();
	                 
	JLabel jLabelMinimumThresholdDisplay = new JLabel(
			"Minimum probability value displayed "
			+ DOTTEDBUFFER);
	JTextField jTextFieldMinimumThresholdDisplay = new JTextField();
	
	JLabel jLabelIsPercentage = new JLabel("Show horizontal graph values as percentage? "
			+ DOTTEDBUFFER);
	JCheckBox jCheckBoxIsPercentage = new JCheckBox();
	
	MinervaMainFrame mainFrame;

	public PluginGraphModelProperties(MinervaMainFrame mmf,ObjectDefaults defaults) {
		super();
		this.defaults = defaults;
		this.mainFrame = mmf;
		this.icon = new ImageIcon(PluginGraphDataSet.class
				.getResource("images/dataset.gif"));
		this.rollOverIcon = new ImageIcon(PluginGraphDataSet.class
				.getResource("images/dataset.gif"));
		this.setTitle("Model Graph Properties");
		jbInit();
		configureForObject();
		saveConfig();
	}
                                                              
	protected boolean applyButtonPressed() {
		GUIComponent.validateTextFieldForNumber(this.jTextFieldDecimalPlaces);
		String decimalPlacesText = this.jTextFieldDecimalPlaces.getText();
		// The stored value is read before parsing so it can be put back into the field when the
		// input is rejected.
		int decPlaces = this.defaults.getDefaultValueAsInteger("hgraph decimal places", false);
		try {
			int decimalPlaces = Integer.parseInt(decimalPlacesText);
			// A negative value resets the field text and the stored default is kept.
			if (decimalPlaces < 0) {
				decimalPlaces = decPlaces;
				decimalPlacesText = decPlaces + "";
				this.jTextFieldDecimalPlaces.setText(decimalPlacesText);
			}
			defaults.addDefaultToMap("hgraph decimal places", new Integer(
					decimalPlaces));
		} catch (NumberFormatException nfe) {
			decimalPlacesText = decPlaces + "";
			this.jTextFieldDecimalPlaces.setText(decimalPlacesText);
		}
		GUIComponent.validateTextFieldForNumber(this.jTextFieldMinimumThresholdDisplay);
		String minThreDisp = this.jTextFieldMinimumThresholdDisplay.getText();
		// This default is read as a double, so the stored value is shown when the parse fails.
		double dblMinThreDisp = this.defaults.getDefaultValueAsDouble("hgraph min threshold display", false);
		try {
			// Any text that parses as a double is stored as it stands.
			double minThreshold = Double.parseDouble(minThreDisp);
			this.jTextFieldMinimumThresholdDisplay.setText(minThreDisp);
			defaults.addDefaultToMap("hgraph min threshold display", new Double(
					minThreshold));
		} catch (NumberFormatException nfe) {
			minThreDisp = dblMinThreDisp + "";
			this.jTextFieldMinimumThresholdDisplay.setText(minThreDisp);
		}
		boolean selected = this.jCheckBoxIsPercentage.isSelected();
		defaults.addDefaultToMap("hgraph percentage", new Boolean(selected));
		System.out.println("update GUI");
		// The main frame is refreshed only after all three settings have been written.
		this.mainFrame.updateGUIForGraph();
		return true;
	}

	/**
	 * Missing keys are seeded with 3 decimal places, percentage on and a minimum of 0.01. These
	 * are written into the map, so the reads in applyButtonPressed find a value.
	 */
	protected void configureForObject() {
		boolean isPercentage;
		if (defaults.containsStingKey("hgraph percentage")) {
			isPercentage = defaults.getDefaultValueAsBoolean("hgraph percentage", true);
		} else {
			isPercentage = true;
			defaults.addDefaultToMap("hgraph percentage", new Boolean(
					isPercentage));
		}
		int decPlaces;
		if (defaults.containsStingKey("hgraph decimal places")) {
			decPlaces = defaults.getDefaultValueAsInteger("hgraph decimal places", true);
		} else {
			decPlaces = 3;
			defaults.addDefaultToMap("hgraph decimal places", new Integer(3));
		}
		double minimumThresholdDisplay;
		if (defaults.containsStingKey("hgraph min threshold display")) {
			minimumThresholdDisplay = defaults.getDefaultValueAsDouble("hgraph min threshold display", true);
		} else {
			minimumThresholdDisplay = 0.01;
			defaults.addDefaultToMap("hgraph min threshold display", new Double(
					0.01));
		}
		
		this.jCheckBoxIsPercentage.setSelected(isPercentage);
		this.jTextFieldDecimalPlaces.setText(decPlaces + "");
		this.jTextFieldMinimumThresholdDisplay.setText(minimumThresholdDisplay + "");

	}

	public void destroy() {

	}

	public void jbInit() {
		super.jbInit();
		
		
		int nexttop = 30;
		setUpLabel(this, jLabelDecimalPlaces, nexttop);
		setUpTextFeild(this, jTextFieldDecimalPlaces, nexttop);
		jTextFieldDecimalPlaces.setToolTipText("Decimal places to round to");
		// Only the decimal-places field gets this input filter. The threshold field relies on
		// validation in applyButtonPressed.
		filterTextFieldNumerically(jTextFieldDecimalPlaces,false,false);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
		
		// The rows appear in the order decimal places, percentage, then minimum threshold, which
		// differs from the field declaration order.
		setUpLabel(this, jLabelIsPercentage, nexttop);
		setUpCheckBox(this,this.jCheckBoxIsPercentage);
		this.jCheckBoxIsPercentage.reshape(getRight(jLabelIsPercentage) + BUFFER, nexttop, TOGGLE_BUTTON_SIZE,
				TOGGLE_BUTTON_SIZE);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
		
		setUpLabel(this, jLabelMinimumThresholdDisplay, nexttop);
		setUpTextFeild(this, jTextFieldMinimumThresholdDisplay, nexttop);
		jTextFieldMinimumThresholdDisplay.setToolTipText("Minimum probability value displayed");
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;


	}
}

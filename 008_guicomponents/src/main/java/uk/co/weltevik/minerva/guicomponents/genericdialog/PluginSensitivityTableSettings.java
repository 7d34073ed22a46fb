/*
 * Lets the user edit the decimal-places setting for a sensitivity table, which lives in a shared
 * ObjectDefaults map under "hgraph decimal places". The constructor lays out the controls, loads
 * the current value into the text field, then calls saveConfig. configureForObject also makes sure
 * an "@SA_USE_INTERNAL_BROWSER" entry exists, adding true when it is absent. On apply, the field
 * text is parsed and written back to the same map key.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalyser;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.Model;

/**
 * Plug-in for setting sensitivity table properties
 */
public class PluginSensitivityTableSettings extends GenericDialogPluginGC {

	Model model = null;
	
	//Formatting controls
	JLabel jLabelDecimalPlaces = new JLabel("Decimal places to round to " + DOTTEDBUFFER);

	JTextField jTextFieldDecimalPlaces = new JTextField();

	JLabel jLabelTableSettings = new JLabel("Table Settings");
	
	SensitivityAnalyser mySA;
	ObjectDefaults defaults;
	

	/**
	 * The order matters: jbInit places the controls, configureForObject fills the field from the
	 * defaults, and saveConfig runs last, once the field holds the loaded value.
	 */
	public PluginSensitivityTableSettings(Model model, SensitivityAnalyser mySA, ObjectDefaults od) {
		defaults = od;
		this.model = model;
		this.mySA = mySA;
		icon = new ImageIcon(PluginGraph.class
				.getResource("images/simulationsettings.gif"));
		rollOverIcon = new ImageIcon(PluginGraph.class
				.getResource("images/simulationsettings.gif"));
		setTitle("Report Settings");
		jbInit();
		this.configureForObject();
		saveConfig();
	}
	
	@Override
	public void resizeContents() {
		if (preResizeCodeProcessing() && postResizeProcessing())
			resizeContents();
	}

	@Override
	protected boolean isDifferent() {
		return super.isDifferent();
	}

	@Override
	protected boolean applyButtonPressed() {
		GUIComponent.validateTextFieldForNumber(jTextFieldDecimalPlaces);
		
		String rss = jTextFieldDecimalPlaces.getText();
		// The value already in the map is the fallback for bad input. For example, with 3 stored
		// and "abc" typed, parsing fails and the field is reset to "3". The map is not written in
		// that case.
		int decPlaces = defaults.getDefaultValueAsInteger("hgraph decimal places", false);
		try {
			int tmp = Integer.parseInt(rss);
			if (tmp < 0) {
				rss = "" + decPlaces;
				jTextFieldDecimalPlaces.setText(rss);
			}
			defaults.addDefaultToMap("hgraph decimal places", new Integer(tmp));
		} catch (NumberFormatException nfe) {
			rss = "" + decPlaces;
			jTextFieldDecimalPlaces.setText(rss);
		}
		return true;
	}

	@Override
	public void configureForObject() {
		int decPlaces;
		// When the key is missing, 3 is shown and also stored, so later reads of the key find a
		// value.
		if (defaults.containsStingKey("hgraph decimal places")) {
			decPlaces = defaults
					.getDefaultValueAsInteger("hgraph decimal places", true);
		} else {
			decPlaces = 3;
			defaults.addDefaultToMap("hgraph decimal places", new Integer(3));
		}
		jTextFieldDecimalPlaces.setText("" + decPlaces);
		
		boolean useInternalBrowser = true;
		
		// A stored flag is read but not changed. Only a missing key is filled in, with true.
		if(defaults.containsKey("@SA_USE_INTERNAL_BROWSER")){
			useInternalBrowser = defaults.getDefaultValueAsBoolean("@SA_USE_INTERNAL_BROWSER", false);
		}
		else
		defaults.addDefaultToMap("@SA_USE_INTERNAL_BROWSER",new Boolean(
				useInternalBrowser));
	}

	@Override
	public void jbInit() {
		super.jbInit();
		// Rows start at y = 30, and each row moves down by TOGGLE_BUTTON_SIZE + BUFFER.
		int nexttop = 30;

		setUpTitleLabel(this, jLabelTableSettings, nexttop);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
		
		setUpLabel(this, jLabelDecimalPlaces, nexttop);
		setUpTextFeild(this, jTextFieldDecimalPlaces, nexttop);
		jTextFieldDecimalPlaces.setToolTipText("Decimal places to round to");
		filterTextFieldNumerically(jTextFieldDecimalPlaces,false,false);
		nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
	}

	@Override
	public void destroy() {
		// Only the model reference is dropped. mySA and defaults are still held.
		model = null;
	}
}

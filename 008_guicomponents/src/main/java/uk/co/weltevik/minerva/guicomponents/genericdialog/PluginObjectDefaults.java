/*
 * Builds one labelled row per entry in the defaults map and writes edited values back into that
 * map when Apply is pressed. jbInit makes a check box for each Boolean value and a text field
 * holding toString() for any other value, storing labels and controls in two parallel lists.
 * applyButtonPressed walks those lists, converts each control's content to the type of the value
 * it replaces, and commits only if every number parses.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;

/**
 * <p>
 * Description: Plugin for editing object defaults
 * </p>
 */

public class PluginObjectDefaults extends GenericDialogPluginGC {

	ObjectDefaults od = null;
	/**
	 * Parallel to jComponents: entry i labels control i, and the label text is the map key looked
	 * up again on Apply.
	 */
	List jLabels = new ArrayList();
	List jComponents = new ArrayList();

	/**
	 * constructor for this class, editing the given defaults
	 */
	public PluginObjectDefaults(ObjectDefaults od) {
		super();
		setTitle("Object Defaults");
		// Must be set before jbInit, which reads this map to build the rows.
		this.od = od;
		jbInit();
		saveConfig();
	}

	/**
	 * What to do (and put back to the objects dialog) if Apply is clicked
	 */

	protected boolean applyButtonPressed() {

		Map odMap = od.getMapOfDefaults();

		// Values are staged here so that a parse failure part way through leaves the defaults map
		// unchanged.
		Map updates = new HashMap();

		try {
			for (int i = 0; i < jLabels.size(); i++) {
				JLabel currentLabel = (JLabel) jLabels.get(i);
				JComponent currentComponent = (JComponent) jComponents.get(i);
				// Only Boolean, String, Double, Integer and Float values are written back; a
				// control whose value has any other type is ignored.
				Object o = odMap.get(currentLabel.getText());
				if (o instanceof Boolean) {
					Boolean b = (Boolean) o;
					JCheckBox currentCB = (JCheckBox) currentComponent;
					Boolean replaceb = new Boolean(currentCB.isSelected());
					updates.put(currentLabel.getText(), replaceb);
				} else if (o instanceof String) {
					String s = (String) o;
					JTextField currentTF = (JTextField) currentComponent;
					String replaces = new String(currentTF.getText());
					updates.put(currentLabel.getText(), replaces);
				} else if (o instanceof Double) {
					Double d = (Double) o;
					JTextField currentTF = (JTextField) currentComponent;
					// A text that does not parse throws NumberFormatException, and then no entry
					// is written back.
					Double replaced = new Double(currentTF.getText());
					updates.put(currentLabel.getText(), replaced);
				} else if (o instanceof Integer) {
					Integer it = (Integer) o;
					JTextField currentTF = (JTextField) currentComponent;
					Integer replaceit = new Integer(currentTF.getText());
					updates.put(currentLabel.getText(), replaceit);
				} else if (o instanceof Float) {
					Float f = (Float) o;
					JTextField currentTF = (JTextField) currentComponent;
					Float replacef = new Float(currentTF.getText());
					updates.put(currentLabel.getText(), replacef);
				}
			}
		} catch (NumberFormatException e) {
			// For example, typing "abc" for an Integer default ends here, returning false with no
			// value changed.
			return false;
		}

		odMap.putAll(updates);

		return true;

	}

	/**
	 * configure this properties dialog for the given object
	 */

	public void configureForObject() {

	}

	/**
	 * method to build the GUI for this class.
	 */

	public void jbInit() {

		super.jbInit();

		Map odMap = od.getMapOfDefaults();
		Set stringKeys = odMap.keySet();
		Iterator iter = stringKeys.iterator();
		while (iter.hasNext()) {
			String currentKey = (String) iter.next();
			JLabel currentLabel = new JLabel(currentKey);
			jLabels.add(currentLabel);
			Object currentValue = odMap.get(currentKey);
			if (currentValue instanceof Boolean) {
				Boolean b = (Boolean) currentValue;
				JCheckBox currentJCheckBox = new JCheckBox();
				currentJCheckBox.setSelected(b);
				jComponents.add(currentJCheckBox);
			} else {
				JTextField currentJTextField = new JTextField(currentValue.toString());
				jComponents.add(currentJTextField);
			}
		}

		int nexttop = 30;

		for (int j = 0; j < jLabels.size(); j++) {
			JLabel jL = (JLabel) jLabels.get(j);
			JComponent jC = (JComponent) jComponents.get(j);
			setUpLabel(this, jL, nexttop);
			if (jC instanceof JCheckBox) {
				JCheckBox cBox = (JCheckBox) jC;
				setUpCheckBox(this, cBox);
				// The check box sits just right of its label as a square of TOGGLE_BUTTON_SIZE.
				cBox.reshape(getRight(jL) + BUFFER, nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
			} else if (jC instanceof JTextField) {
				JTextField tField = (JTextField) jC;
				setUpTextFeild(this, tField, nexttop);
			}
			// Each row moves down by one control height plus BUFFER, whichever control it holds.
			nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
		}

	}

	public void destroy() {
		od = null;
	}

}

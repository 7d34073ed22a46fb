package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraph;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * <p>
 * Description: A plugin that opens a dialog with temporary settings for a scenario graph
 * </p>
 */

public class PluginScenarioGraphProperties extends GenericDialogPluginGC {

	boolean complete = false;
	Map overrideControls = new HashMap();
	/**
	 * Settings are edited in this separate dialog; the plugin panel itself stays empty.
	 */
	GenericDialogGC gc = new GenericDialogGC();
	AdvancedGraph graph;

	/*
	 * constructor for this class, for the given graph
	 */
	public PluginScenarioGraphProperties(AdvancedGraph ag) {

		super();
		gc.setTitle("Temporary Graph Settings");
		this.graph = ag;
		icon = new ImageIcon(PluginGraphDataSet.class.getResource("images/dataset.gif"));
		rollOverIcon = new ImageIcon(PluginGraphDataSet.class.getResource("images/dataset.gif"));
		setTitle("Temp Graph Settings");
		jbInit();

		// Fills gc from the graph before saveConfig, so the saved state reflects the graph's
		// settings; complete is set only after that.
		AdvancedGraph.configureGraphPropertiesDialog(ag, gc, true);
		this.saveConfig();
		this.complete = true;
	}

	/*
	 * What to do (and put back to the objects dialog) if Apply is clicked
	 */

	protected boolean applyButtonPressed() {
		// Nothing is written back here because the settings dialog applies to the graph itself.
		return true;
	}

	/*
	 * configure this properties dialog for the given object
	 */

	public void configureForObject() {

	}

	/*
	 * method to build the GUI for this class.
	 */

	public void jbInit() {

		super.jbInit();

	}

	/*
	 * configure things for this object as soon as it's opened in a dialog
	 */

	public boolean configureOnSelection() {
		JFrame parent = MinervaMainFrame.getInstance();
		// keep the main frame as parent when the top-level component is not a JFrame
		try {
			// Falls back to the main frame when the top-level component is not a JFrame.
			parent = (JFrame) GUIComponent.getTopLevelComponent(this);
		} catch (ClassCastException e) {
		}

		// With no data sets the settings dialog is not shown; a message explains that a
		// calculation is needed first.
		if (graph.getGraphDataSets().size() > 0) {
			gc.showModal(parent);
		} else {
			JOptionPane.showMessageDialog(parent, "There is no probability information available for this node. Run a calculation to get the probability data.",
					"No probability information", JOptionPane.INFORMATION_MESSAGE);
		}
		return true;

	} // end method

	public void destroy() {

	}

}

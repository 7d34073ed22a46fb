/*
 * Opens a temporary settings dialog for an AdvancedGraph. The constructor has
 * AdvancedGraph.configureGraphPropertiesDialog fill a separate GenericDialogGC.
 * configureOnSelection shows that dialog modally when the graph has data sets and an information
 * message when it has none.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraph;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;

public class PluginScenarioGraphProperties extends GenericDialogPluginGC  {
	
	boolean complete = false;
	
	Map overrideControls = new HashMap();
	GenericDialogGC gc = new GenericDialogGC();
	AdvancedGraph graph;
	
	
	public PluginScenarioGraphProperties(AdvancedGraph ag) {
		
		gc.setTitle("Temporary Graph Settings");
		graph = ag;
		icon = new ImageIcon(PluginGraphDataSet.class.getResource("images/dataset.gif"));
		rollOverIcon = new ImageIcon(PluginGraphDataSet.class.getResource("images/dataset.gif"));
		setTitle("Temp Graph Settings");
		jbInit();
		// complete becomes true only after the separate dialog is configured and the configuration
		// is saved.
		AdvancedGraph.configureGraphPropertiesDialog(ag, gc, true);
		saveConfig();
		complete = true;
	}
	/**
	 * Nothing to apply; always reports success.
	 */
	protected boolean applyButtonPressed(){
		return true;
	}
	
	public void configureForObject() {
	}
	
	public void jbInit() { 
		super.jbInit();
	}
	
	/**
	 * Returns true whether the dialog or the message was shown.
	 */
	public boolean configureOnSelection() { 
		if (graph.getGraphDataSets().size() > 0) {
			gc.showModal((JFrame)GUIComponent.getTopLevelComponent(this));
		} else {
			JOptionPane.showMessageDialog((JFrame)GUIComponent.getTopLevelComponent(this), 
					"There is no probability information available for this node. Run a calculation to get the probability data.","No probability information",JOptionPane.INFORMATION_MESSAGE);
		}
		return true; 
	}
	
	public void destroy() { 
		
	}
}

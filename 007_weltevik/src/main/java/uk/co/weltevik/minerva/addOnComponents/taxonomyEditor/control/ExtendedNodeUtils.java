/*
 * Static helpers that act through the main frame's panes: one creates a Boolean node in a network,
 * places it on the diagram canvas and sets up its monitor graph, one removes a node's canvas
 * objects, and one removes a network through the metadata item holding it.
 */
package uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.ViewDC;
import uk.co.weltevik.minerva.guicomponents.monitors.MonitorGC;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeCreationException;
import uk.co.weltevik.minerva.model.metadata.MetaData;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public class ExtendedNodeUtils {

	/**
	 * Returns the new node, or null when node creation throws ExtendedNodeCreationException after
	 * logging it; other exceptions propagate to the caller.
	 */
	public static ExtendedNode createNode(MinervaMainFrame mmf, ExtendedBN exBN) {
		try {
			ViewDC	view =  mmf.getRightPane().getGraphicalViewManager().getDc();
			NameDescription nd= new NameDescription("New Node","New Node");
					
				ExtendedNode enode = exBN.createNewExtendedNode(
						BooleanEN.class.getName(), nd);
				CanvassObjectGrouping cog = view.configureForExtendedNode(enode, null);
				// Each new node is placed at the same fixed canvas point, so repeated calls
				// overlap until moved.
				cog.moveToPosition(100,100);
				view.addCanvassObject(cog);
				
				// The cast assumes the shown monitor is a MonitorGC; any other type throws
				// ClassCastException.
				MonitorGC mgc = (MonitorGC) view.getGraphicalViewManagerGC().getMonitorPanelHelper().showSelectedMonitor(exBN, enode);
				ObjectDefaults od = mgc.getMointorDefaults();
				od.addDefaultToMap("horizontal graph", true);	
				od.addDefaultToMap("Continuous X Axis", false);
				
				// The refresh comes after both defaults are stored so the graph is redrawn with
				// them.
				mgc.refreshGraphFromObjectDefaults();
				
		
					 return enode;
						
						
				
		} catch (ExtendedNodeCreationException ex) {
			Logger.getLogger(ExtendedNodeUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}

	public static void removeCanvasNode(MinervaMainFrame mmf,
			ExtendedNode exBN) {
		ViewDC view = mmf.getRightPane().getGraphicalViewManager().getDc();
		// Despite its name, the parameter here is a node; every canvas object linked to it is
		// removed.
		List canvasList = view.getCanvassObjConnectedToObject(exBN);
		view.removeCanvassObjects(canvasList);
	}

	public static void removeExtendedBN(MinervaMainFrame mmf, ExtendedBN exBN){
		MetaData metaData= mmf.getLeftPane().getMetaData();
		MetaDataItem targetmdi=
		metaData.getMetaDataItemForExtendedBN(exBN);

		
		// When no metadata item holds the network, nothing is removed and nothing is reported.
		if(targetmdi!=null){
			try {
				targetmdi.removeExtendedBNs(exBN,metaData.getConnModel(),true);
			} catch (ModelException ex) {
				Logger.getLogger(ExtendedNodeUtils.class.getName()).log(Level.SEVERE, null, ex);
			}
	
		}
	
	}
}

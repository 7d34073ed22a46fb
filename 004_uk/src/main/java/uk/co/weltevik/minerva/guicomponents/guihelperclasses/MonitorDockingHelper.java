package uk.co.weltevik.minerva.guicomponents.guihelperclasses;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraph;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassClipboard;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.ViewDC;
import uk.co.weltevik.minerva.guicomponents.monitors.MonitorGC;
import uk.co.weltevik.minerva.guicomponents.monitors.MonitorGCEvent;
import uk.co.weltevik.minerva.guicomponents.monitors.MonitorGCListener;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;

/**
 * If a monitor is docking against a node allow that node to be resized for
 * display purposes.
 *  
 */
public class MonitorDockingHelper implements MonitorGCListener {
    
  /**
   * One clipboard is reused for every cut and paste, so each move cuts and pastes in immediate
   * succession and never relies on older contents.
   */
  CanvassClipboard clipboard = new CanvassClipboard();
  /**
   * Keyed by MonitorGC. An entry is added only when a monitor is docked onto a node (dock location
   * 2) and is removed when the graph is returned to its monitor.
   */
  Map dockingInformation = new HashMap();
  /**
   * Values are the DiagramCanvas instances searched by getDCForMonitor; keys are ignored.
   * Replacing this map affects later docking only, not monitors already recorded in
   * dockingInformation.
   */
  Map canvasses = new HashMap();
 

public Map getMapOfAlternitiveCanvasses() {
	return canvasses;
}

public void setMapOfAlternitiveCanvasses(Map mapOfAlternitiveCanvasses) {
	this.canvasses = mapOfAlternitiveCanvasses;
}

    public void decoupledMonitorDestroyed(MonitorGCEvent mgce) {
        refreshCanvassForMonitor((MonitorGC) mgce.getSource());
    }

    private void refreshCanvassForMonitor(MonitorGC mon){
        DockingInformation di = (DockingInformation) dockingInformation.get(mon);
        if(di != null){
            DiagramCanvas dc = di.getDc();
            if(dc != null){
                dc.refresh();
            }
        }
    }

    public void dockLocationChangeRequest(MonitorGCEvent mgce, int newLocation) {
        MonitorGC mongc = (MonitorGC) mgce.getSource();
        
        // turn off various bits so things don't act funny when I move things
        // around
        mongc.setPerformAutomaticResize(false);
        mongc.getGraph().setPerformAutomaticRendering(false);
        // Values 0, 1, 2 and 4 are handled; any other value changes nothing except toggling resize
        // and rendering off and back on.
        switch (newLocation) {
        case 0:
            dockGraphToMonitorPanel(mongc);
            break;
        case 1:
            dockGraphToWindow(mongc, false);
            break;
        case 2:
            dockGraphToGraphView(mongc);
            break;
        case 4:
            dockGraphToWindow(mongc, true);
            break;
        }//end switch
       
        //now turn all the graphics back on
        mongc.setPerformAutomaticResize(true);
        mongc.getGraph().setPerformAutomaticRendering(true);
    }

    private void dockGraphToMonitorPanel(MonitorGC monitor) {
        boolean returnGraph = false;
        // Only a graph docked on a node (location 2) has to be brought back; for other locations
        // only the coupling and location change.
        if(monitor.getDockLocation() == 2){
            returnGraph = true;
        }
        monitor.setCoupledToParent(true);
        monitor.setDockLocation(0);
        if(returnGraph){
            //ensure that graph is maximised first
         monitor.setExpanded(true);
            
            returnGraphToMonitor(monitor);
            monitor.resizeContents();
        }
        
    }

    private void returnGraphToMonitor(MonitorGC monitor) {
        try {
            monitor.setExpanded(true);
            DockingInformation di =  (DockingInformation) dockingInformation.get(monitor);
            // Assumes an entry exists for this monitor; callers reach this only when the dock
            // location is 2, which is set only after the entry was stored.
            DiagramCanvas dc = di.getDc();
            
            //move the graph back from the dc to the monitor
            AdvancedGraph adgraph = monitor.getGraph();
            List l = new ArrayList();
            l.add(adgraph);
            dc.cut(clipboard, l);
            CanvassObject co = di.getConnCanvassObject();
            // The entry is removed only when the node object can still be found; otherwise it
            // stays in the map and the node's shape is not restored.
            if(co != null){
                //restore the node's shape
                di.restoreShape();
                //now remove the old shape information
                dockingInformation.remove(monitor);
            }
            
            
            //move the graph back to the monitor's DC
            adgraph.setRenderSelectionGraphics(false);
            adgraph.getCpFrame().setDropShadow(false);
            adgraph.setLayerThisOccupies(null, true);
            adgraph.getHeading().setVisible(false);//hide the heading again now the graph is back in the monitor
            // Pasted at 0,0 and then locked, so the graph is pinned again at the monitor's origin.
            monitor.getDc().paste(clipboard, 0,0);
            adgraph.setLockPosition(true);
            dc.refresh();
            //now ensure the size is set back to the default
            monitor.getSpiltPane().getGcLeftSide().setIdealwidth(0);
            //ensure that the monitors splitter is moved back too
            double space = monitor.getMointorDefaults().getDefaultValueAsDouble("Space Taken By Graph", true);
            monitor.getSpiltPane().setSpilt(space);
            monitor.getDc().moveCanvassObjectGroupingToFront(adgraph.getLegend());
            
            
            
        } catch (MinervaIndexException e) {
            e.printStackTrace();
        }
    }

    private void dockGraphToWindow(MonitorGC monitor, boolean maximizeSummaryStatistics) {
        boolean returnGraph = false;
        // Location 2 is read before setDockLocation(1) overwrites it.
        if(monitor.getDockLocation() == 2){
            returnGraph = true;
        }
        monitor.setCoupledToParent(false);
        monitor.setDockLocation(1);
        if(returnGraph){
            monitor.setExpanded(true);//ensure that graph is maximised first
            returnGraphToMonitor(monitor);
        }
        //ensure that its monitor has summary statistics maximised
        if(maximizeSummaryStatistics){
            // Location 4 lands here with maximizeSummaryStatistics set: the graph is collapsed and
            // the splitter goes to 0 so the statistics take the panel.
            monitor.setExpanded(false);
            monitor.getSpiltPane().setSpilt(0);
        }
    }

    /**
     * If this is coming from a standalone window then first couple it back
     * to its parent. Then look through all canvasses to see which the nodes
     * connected to this monitor are in. NB note that a monitor may have
     * multiple connected nodes, but this code assumes that everything will be
     * colocated in the same canvas. Then move the graph over.
     * 
     * @param monitor
     */
    private void dockGraphToGraphView(MonitorGC monitor) {
        
        // Docking an already docked monitor does nothing, so a monitor never gets a second
        // DockingInformation or has its rectangular shape saved as the original.
        if (monitor.getDockLocation() != 2) {
            // find out which canvass is holding it and get a reference to that
            // canvas
            CanvassObject co = null;
            DockingInformation di = new DockingInformation(monitor);
            if (monitor.getDockLocation() == 1) {
                // make the monitor again part of the diagram canvas
                monitor.setCoupledToParent(true);
            }

            // A null canvas here makes the cast below give null and the next call fail, so at
            // least one canvas must hold a non-IONode object for the monitor's node.
            di.setDc(getDCForMonitor(di));
            ViewDC myDc = (ViewDC) di.getDc();
            co = di.getConnCanvassObject();// get the co connected to the
                                            // monitor
            if (co != null) {
                CanvassObjectGrouping cog = myDc
                        .getCanvassObjGroupContainingCanvassObj(co, false);
                // move this graph so that it overlays the node

                // keep track of the node's shape so that later it can be set
                // back
                di.setShapeBeforeDock(co.getShape());
                // The entry is stored only when a node object was found; without a node the dock
                // location stays unchanged and nothing is recorded.
                dockingInformation.put(monitor, di);

                // lie to the node that it has a rectangle shape
                Rectangle2D rec = co.getShape().getBounds2D();
                co.setShape(rec);

                // move the graph from the monitor onto the node's canvas
                AdvancedGraph adgraph = monitor.getGraph();
                adgraph.getHeading().setVisible(true);// ensure that the graph has
                                                    // a visible heading - so it
                                                    // has text of some sort!
                List l = new ArrayList();
                l.add(adgraph);
                // Cut from the monitor and paste onto the node's canvas at the node's coordinates,
                // so the clipboard carries only this graph.
                monitor.getDc().cut(clipboard, l);
                myDc.paste(clipboard, co.getX(), co.getY());
                // The graph takes the node's rectangle size, e.g. a node bounded by 120 by 60
                // gives a 120 by 60 graph.
                adgraph.makeSize(rec.getWidth(), rec.getHeight());
                adgraph.setRenderSelectionGraphics(true);
                adgraph.setLockPosition(false);

                adgraph.getCpFrame().setDropShadow(true);
                adgraph.setTransitive(4);// ensure it is transitive, as it is
                                            // now in the same canvas as the
                                            // node.
                adgraph.setLayerThisOccupies(myDc.getMonitorLayer(), true);
                // ensure that the CPDC knows about this graph now lives in it
                myDc.removeCanvassObject(adgraph);
                cog.addNewCanvassObject(adgraph);
                // ensure that the graph has a heading that is the same colour as
                // the node
                CanvassLabel nodeCO = (CanvassLabel) co;
                adgraph.getHeading().setFillColour(nodeCO.getFillColour());
                adgraph.getHeading().setFontColor(nodeCO.getFontColor());
                // move the graph and then the node to the back of the grouping
                cog.moveCanvassObjectToBackOfGrouping(adgraph);
                cog.moveCanvassObjectToBackOfGrouping(co);
                // ensure that the monitor's MDI list shows that the monitor is
                // now coupled to the canvass on which it is being shown
                myDc.addDiagramCanvassListener(monitor);
                monitor.setMonitorViewListener(myDc);
                
                //take the node and the graph out of selection
                co.setSelected(false);
                adgraph.setSelected(false);

                // now ensure that the summary stats are not showing
                monitor.getSpiltPane().setSpilt(0);

                // ensure that the monitor's ideal layout is the same as the
                // monitor is now being shown
                monitor.getSpiltPane().getGcLeftSide().setIdealwidth(1);

                // ensure that the graph is in the same position as the node
                // (everything else should go automatically now.
                adgraph.moveToPosition(rec.getX(),rec.getY());
                //set the dock location to fully connected
                monitor.setDockLocation(2);

            }

        }
    }

	private DiagramCanvas getDCForMonitor(DockingInformation di) {
        //go through all canvasses and look for node monitors are attached to
        //have to assume that there is only one
        Set keys = canvasses.entrySet();
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            Map.Entry element = (Map.Entry) iter.next();
            DiagramCanvas dc = (DiagramCanvas) element.getValue();
            List cos = dc.getCanvassObjConnectedToObject(di.getConnectedNode());
            for (int j = 0; j < cos.size(); j++) {
	            CanvassObject co = (CanvassObject) cos.get(j);
	            // An IONode object alone does not select a canvas; at least one other object
	            // connected to the node is needed.
	            if(!co.getName().getShortDescription().equals("IONode")){
	                return dc;
	            }
	        }
        }
        return null;
    }
    

    
    public void restoreAllNodeShapes(){
        Collection keys = dockingInformation.values();
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            DockingInformation di = (DockingInformation) iter.next();
            di.restoreShape();
        }
    }
    
    /**
     * Set the nodes behind docked monitors back to their rectangular bounds
     */
    public void restoreRectanglesBehindMiniMonitors(){
        Collection keys = dockingInformation.values();
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            DockingInformation di = (DockingInformation) iter.next();
            di.restoreRectangularShape();
        }
    }
    
    /**
     * Restore node shapes for specific nodes
     */
    public void restoreNodeShapes(List cos){
        Collection keys = dockingInformation.values();
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            DockingInformation di = (DockingInformation) iter.next();
            CanvassObject co = di.getConnCanvassObject();
            if(co != null){
                if(cos.contains(co)){
                    di.restoreShape();
                }
            }
        }
    }
    
    /**
     * Set the given nodes behind docked monitors back to their rectangular
     * bounds
     */
    public void restoreRectanglesBehindMiniMonitors(List cos){
        Collection keys = dockingInformation.values();
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            DockingInformation di = (DockingInformation) iter.next();
            CanvassObject co = di.getConnCanvassObject();
            if(co != null){
                if(cos.contains(co)){
                    di.restoreRectangularShape();
                }
            }
        }
    }
    
    public void removeDockingInformation(List cos){
        Collection keys = dockingInformation.values();
        List tempToRemove = new ArrayList();
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            DockingInformation di = (DockingInformation) iter.next();
            CanvassObject co = di.getConnCanvassObject();
            if(co != null){
                if(cos.contains(co)){
                    // Monitors are gathered first and fired afterwards, because the listener may
                    // remove entries from dockingInformation while it is being iterated.
                    if(di.getMonitor() != null){
                        MonitorGC mon = di.getMonitor();
                        tempToRemove.add(mon);
                    }
                }
            }
        }
        for (int i = 0; i < tempToRemove.size(); i++) {
            MonitorGC mon = (MonitorGC) tempToRemove.get(i);
            mon.fireDecoupledMonitorDestroyed(mon);
        }
    }
    
    /**
     * Stores all important information about this monitor and the node
     * holding it
     * 
     *
     */
    private  class DockingInformation {
        Shape shapeBeforeDock = null;
        MonitorGC monitor = null;
        DiagramCanvas dc = null;
        
        public DockingInformation(MonitorGC monitor){
            this.monitor = monitor;
        }
        public MonitorGC getMonitor() {
            return monitor;
        }
        public void setMonitor(MonitorGC monitor) {
            this.monitor = monitor;
        }
        public Shape getShapeBeforeDock() {
            return shapeBeforeDock;
        }
        public void setShapeBeforeDock(Shape shapeBeforeDock) {
            this.shapeBeforeDock = shapeBeforeDock;
        }
        public DiagramCanvas getDc() {
            return dc;
        }
        public void setDc(DiagramCanvas dc) {
            this.dc = dc;
        }
        
        /**
         * The monitor is assumed to only have one node connected to it (the MDI)
         */
        protected ExtendedNode getConnectedNode(){
            
            // Only the first MarginalDataItemList counts; a monitor with none has no connected
            // node, so every lookup from it returns null.
            if(monitor.getMarginalDataItemLists().size() >0){
                MarginalDataItemList mdi = (MarginalDataItemList) monitor.getMarginalDataItemLists().get(0);
                return mdi.getExNode();
            }
            return null;
        }
        
        protected CanvassObject getConnCanvassObject(){
            CanvassObject co = null;
            ExtendedNode exNode = getConnectedNode();
            if(exNode != null){
                // dc must be set before this is called; it is set only in dockGraphToGraphView,
                // which precedes any use of stored entries.
                List connItems = dc.getCanvassObjConnectedToObject(exNode);
                if(connItems.size() > 0){
                     co = (CanvassObject) connItems.get(0);
                }
            }
            return co;
        }
        
        public void restoreShape(){
            CanvassObject co = getConnCanvassObject();
            if(co != null){
                Shape oldShape = shapeBeforeDock;
                // The current bounds are kept so the old shape is redrawn at the node's present
                // size and place, e.g. 150 by 80 at 10,20 rather than its size before docking.
                Rectangle2D newBounds = co.getShape().getBounds2D();
                //restore shape to before it was altered
                co.setShape(oldShape);
                //now make it the same size and shape
                co.makeSize(newBounds.getWidth(), newBounds.getHeight());
                //now ensure that it is in the correct place
                co.moveToPosition(newBounds.getX(), newBounds.getY());
            }
        }
        
        public void restoreRectangularShape(){
            CanvassObject co = getConnCanvassObject();
            if(co != null){
                // Unlike restoreShape, this keeps the saved shape and lets the node be drawn as
                // its bounding box again.
                Rectangle2D rec = co.getShape().getBounds2D();
                //lie again to the node that it has a rectangle shape
                co.setShape(rec);
            }
        }
    }
    public void canvassRefreshRequired(MonitorGCEvent mgce) {
        refreshCanvassForMonitor((MonitorGC) mgce.getSource());
    }
    public void ensureMiniMonitorsAllSameSizeAsContainingObjects() {
        Collection keys = dockingInformation.values();
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            DockingInformation di = (DockingInformation) iter.next();
            CanvassObject containgObject = di.getConnCanvassObject();
            // getGraph is called on the stored monitor with no null check; the null check on graph
            // only guards the resize.
            CanvassObject graph = di.getMonitor().getGraph();
            if(containgObject != null && graph != null){
            	graph.makeSize(containgObject.getWidth(), containgObject.getHeight());
            }
            
        }
        
        
    }
    

}

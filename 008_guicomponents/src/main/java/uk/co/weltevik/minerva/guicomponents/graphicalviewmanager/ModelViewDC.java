/*
 * Shows a Model as a diagram, one canvas grouping per ExtendedBN plus the links between them, and
 * keeps that diagram in step with the model. A new model gets its groupings laid out by
 * configureForModel. A reconstructed view instead copies its groupings from an existing
 * DiagramCanvas and registers itself as a listener on every ExtendedBN and on the model. Later
 * model events about links, added or removed ExtendedBNs, or merges call reconfigureForModel,
 * which adds groupings only for ExtendedBNs that have none yet. Both layout passes wrap their work
 * in setDoNotRefresh(true) and setDoNotRefresh(false), and tooltips are rebuilt from the model's
 * metadata before each display.
 */
package uk.co.weltevik.minerva.guicomponents.graphicalviewmanager;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLine;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvassEvent;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginCLApperance;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginExtendedBN;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.metadata.MetaData;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.util.Environment;

/**
 * For Summary for an Individual Module
 */
public class ModelViewDC extends ViewDC {

    /**
     * Constructor for a newly created model (not from a model)
     * 
     * @param m
     * @param gvc
     */

    public ModelViewDC(Model m, GraphicalViewManagerGC gvc) {
        super (gvc) ;
        // Passing true makes setConnModel run configureForModel, laying out a fresh grouping for
        // every ExtendedBN in the model.
        this.setConnModel(m, true);
        setup(m);
    }

    /**
     * Constructor for reconstructed views when not first created - e.g. from an
     * openned model or a new model
     * 
     * @param dc
     * @param m
     * @param gvc
     * @throws ExtendedBNException
     */
    public ModelViewDC(DiagramCanvas dc, Model m, GraphicalViewManagerGC gvc)
            throws ExtendedBNException {
        super (gvc) ;

        // Passing false skips the automatic layout, because the groupings are copied from dc below
        // instead of being generated.
        this.setConnModel(m, false);
        setup(m);


        // add the objects
        for (int i = 0; i < dc.getCanvassObjectGroupings().size(); i++) {
            // The cast assumes every entry in dc's grouping list is a CanvassObjectGrouping.
            CanvassObjectGrouping cog = (CanvassObjectGrouping) dc
                    .getCanvassObjectGroupings().get(i);
            this.addCanvassObject(cog);
        }
        
        ExtendedBNList ebnsForModelView = new ExtendedBNList();
        ebnsForModelView = m.getExtendedBNList();
        for (int i = 0; i < ebnsForModelView.size(); i++) {
            // Registering on each ExtendedBN routes their events, such as name or node changes, to
            // this view's handlers.
            ExtendedBN ebn = (ExtendedBN) ebnsForModelView.getExtendedBNs().get(i);
            ebn.addExtendedBNListener(this);
        }

    


        // set up the model listener so that we know when the model changes.
        m.addModelListener(this);

    }

    /**
     * Performs constructor tasks common to all constructors.
     */
    private void setup(Model m) {
        // do nothing for now
    }

    /**
     * Returns the connected object (i.e. the model).
     */
    public Object getConnectedObject() {
        // connModel is stored by setConnModel, which both constructors call first.
        return connModel;
    }

    /**
     * Stacks the groupings down the left edge at x = 0, starting at y = 50 and stepping 130 (a
     * fixed 80 height plus a 50 gap), so they land at 50, 180, 310 and so on. The real heights of
     * the groupings are not used. Returns this view as the canvas.
     */
    private DiagramCanvas configureForModel(Model model) {
        setDoNotRefresh(true);
        setEditablelayout(true);
        List exBNs = model.getExtendedBNList().getExtendedBNs();
        int nexttop = 50;
        int defaultHeight = 80;
        for (int x = 0; x < exBNs.size(); x++) {
            ExtendedBN exBN = (ExtendedBN) exBNs.get(x);
            CanvassObjectGrouping cog = configureForExtendedBN (exBN, null);
            this.addCanvassObject(cog);
            cog.moveToPosition(0, nexttop);
            nexttop += defaultHeight + 50;
        }
        // Runs only after every grouping has been added and before refreshing is turned back on.
        configureMessageParseLinks(model);
        setDoNotRefresh(false);
        return this;
    }

    /**
     * Only ExtendedBNs with no connected canvas object get a new one, so repeated calls do not
     * duplicate groupings.
     */
    public void reconfigureForModel(Model m) {
        setDoNotRefresh(true);
        double currentYPos = 0;
        List extendedBNs = m.getExtendedBNList().getExtendedBNs();
        for (int i = 0; i < extendedBNs.size(); i++) {
            ExtendedBN exBN = (ExtendedBN) extendedBNs.get(i);
            List cos = this.getCanvassObjConnectedToObject(exBN);
            if (cos.size() < 1) {
                // The start position is computed once, on the first missing ExtendedBN: the lowest
                // bottom edge of all existing objects plus 20. For example, bottoms at 150 and 300
                // place the first new object at y = 320 and the next at 320 + its height + 20.
                // With no objects, it starts at 20.
                if (currentYPos == 0) {
                    List allCos = getAllCanvassObjects();
                    for (int j = 0; j < allCos.size(); j++) {
                        CanvassObject co = (CanvassObject) allCos.get(j);
                        double maxY = co.getY() + co.getHeight();
                        if (maxY > currentYPos) {
                            currentYPos = maxY;
                        }
                    }
                    currentYPos += 20;
                }
                CanvassObject co = (CanvassObject) configureForExtendedBN (
                        exBN, null);
                co.moveToPosition(20,
                        currentYPos);
                this.addCanvassObject(co);
                currentYPos += (co.getHeight() + 20);
            } 
        }
        // Only allow message parse configure if we are not in the process of creating a
        // message link.
        if (linkBeingCreated == null) {
            configureMessageParseLinks(m);
        }
        setDoNotRefresh(false);
    }
    
    /**
     * Sets each ExtendedBN object's tooltip to its metadata path name, adding the label text in
     * brackets for labels. For example, path "A/B" with label "Risk" gives "A/B (Risk)". Objects
     * without a metadata item show "Unknown path".
     */
    private void redefineExBNTooltips() {
        List cos = getAllCanvassObjects(true);
        MetaData md = getConnModel().getMetaData();
        for (int i = 0; i < cos.size(); i++) {
            CanvassObject co = (CanvassObject) cos.get(i);
            if (co.getConnObject() instanceof ExtendedBN) {
                ExtendedBN exBN = (ExtendedBN) co.getConnObject();
                MetaDataItem mdi = md.getMetaDataItemForExtendedBN(exBN);
                if (mdi != null) {
                    String pathName = md.getPathAsName(mdi);
                    pathName.concat(exBN.getName().getShortDescription());
                    if (co instanceof CanvassLabel) {
                        CanvassLabel cl = (CanvassLabel) co;
                        pathName = pathName + " (" + cl.getLabelText() + ")";
                    }
                    co.setTooltipText(pathName);
                } else {
                    co.setTooltipText("Unknown path");
                }
            }
        }
        
        
    }


    /**
     * The model is stored in the base view before any layout; only a true flag triggers
     * configureForModel.
     */
    public void setConnModel(Model connModel, boolean reconfigureForModel) {
        super.setConnModel(connModel);
        if (reconfigureForModel) {
            this.configureForModel(connModel);
        }
    }

    /**
     * No action
     * 
     */
    public void extendedBNNameDescriptionChanged(ExtendedBNEvent ebne) {
        // do nothing
    }
    


    /**
     * Tooltips are rebuilt on every display, so renamed paths or labels show up without any
     * separate event.
     */
    public void displayToolTip(List tooltipTexts, double xPos,
            double yPos) {
        redefineExBNTooltips();
        super.displayToolTip(tooltipTexts, xPos, yPos);
    }

    /**
     * Handles plugin model-related events.
     * 
     * @see uk.co.weltevik.minerva.model.ModelListener#modelChanged(uk.co.weltevik.minerva.model.ModelEvent)
     */
    public void modelChanged(ModelEvent ebne) {
        // The base class handles the event first. Only the four event types below cause a
        // relayout; all others pass through unchanged.
        super.modelChanged(ebne);
        int e = ebne.getEventType();
        if ((e == ModelEvent.MESSAGE_PASSING_LINKS_CHANGED) || (e == ModelEvent.EXTENDEDBNS_ADDED) || (e == ModelEvent.EXTENDEDBNS_REMOVED) || (e == ModelEvent.MODELS_MERGED)) {
            this.reconfigureForModel(connModel);
        }
    }

    /**
     * No action
     */
    public void canvassLineAutoAnchoured(DiagramCanvassEvent dce,
            CanvassLine cl, boolean startOfline, boolean endOfLine,
            CanvassObject targetCO, CanvassObject previousCO) {
        // do nothing
    }
    
    /**
     * Overiding default Viewdc
     *  - need to check for Canvass Object = CanvassLabel
     */
    public void canvassObjectDeleted(DiagramCanvassEvent dce,
            List deletedCanvassOjects) {

        // Base deletion runs first. Then each deleted entry is treated as a grouping, and its
        // nested objects are searched for labels, whose anchored lines are removed.
        super.canvassObjectDeleted(dce, deletedCanvassOjects);
        // REPEATING THE DELETION PROCESS FOR CANVASSOBJECTS
        for (int i = 0; i < deletedCanvassOjects.size(); i++) {
            CanvassObjectGrouping cog = (CanvassObjectGrouping) deletedCanvassOjects
                    .get(i);
            for (int m = 0; m < cog.getCanvassObjects(true, true).size(); m++) {
                CanvassObject co = (CanvassObject) cog.getCanvassObjects(true,
                        true).get(m);
                if (co instanceof CanvassLabel) {
                    removeAllLinesAnchouredToCanvassObject(co);
                    removeLabelObject((CanvassLabel) co);
                }
            }
        }
        // The selection, minus the deleted objects, is passed back through canvassObjectsSelected
        // so the properties buttons match what remains.
        List selected = dce.getDiagramCanvass().getAllSelectedCanvassObjects();
        selected.removeAll(deletedCanvassOjects);
               // redraw the properties buttons
            this.canvassObjectsSelected(dce, selected, null, null);

    }
    
    private void removeLabelObject(CanvassLabel cl) {
        Object connObject;
        try {
            connObject = cl.getConnObject();
            if (connObject instanceof ExtendedBN) {
                ExtendedBN bn = (ExtendedBN) connObject;
            }
        } catch (Exception e) {
            // Any exception is printed to the environment's error stream and not rethrown, so
            // deletion carries on.
            e.printStackTrace(Environment.err());
        }
    }


    public void extendedNodeReplaced(ExtendedBNEvent ebne, ExtendedNode oldNode,
            ExtendedNode newNode, ExtendedBN ebn) {
        // do nothing for now
    }

	
	public void canvassObjectPropertiesDialogOpened(DiagramCanvassEvent dce, 
			GenericDialogGC dialog, List selCOs) {
		
		// Gathers the distinct ExtendedBNs behind the selected objects; contains() drops
		// duplicates when several objects share one ExtendedBN.
		List extendedBNs = new ArrayList();
		for (int i = 0; i < selCOs.size(); i++) {
			CanvassObject co = (CanvassObject) selCOs.get(i);
			if (co.getConnObject() instanceof ExtendedBN) {
				if (!extendedBNs.contains(co.getConnObject())) {
					extendedBNs.add(co.getConnObject());
				}
			}
		}
		
		// Only a selection tied to exactly one ExtendedBN gets the ExtendedBN plugin at position
		// 0. In that case, label text in every appearance plugin is made read-only. With none or
		// several ExtendedBNs the dialog is left unchanged.
		if (extendedBNs.size() == 1) {
	        PluginExtendedBN exBNPlugin = new PluginExtendedBN (
	                (ExtendedBN) extendedBNs.get(0), getConnModel());
	        dialog.addPlugin(exBNPlugin, 0, true);
	        		for (int i = 0; i < dialog.getPlugins().size(); i++) {
						if (dialog.getPlugins().get(i) instanceof PluginCLApperance) {
							PluginCLApperance piCLA = (PluginCLApperance) dialog.getPlugins().get(i);
							piCLA.setAllowTextToBeEdited(false);
						}
					}
	    }
        
	
	}
	

}

/*
 * Shows a Model on a diagram canvas, with each of its extended BNs drawn as a canvas object
 * grouping. The first constructor lays out every BN from scratch. The second copies the groupings
 * of an existing canvas, skips that layout, and registers itself as a listener on the model and on
 * each BN. Later model events add groupings for any BNs that have no canvas object yet, placing
 * them below the existing content. Tooltips and the properties dialog get BN-specific handling.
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

/**The model view specific extention of Diagram Canvas. This is a drawing area that
 * contains graphics that represent the extendedBNs in a Model.
 */
public class ModelViewDC extends ViewDC {
	public ModelViewDC(Model model, GraphicalViewManagerGC gvc) {
		super(gvc);
		setConnModel(model, true);
		setup(model);
	}

	/**
	 * Passing false to setConnModel keeps configureForModel from running, so the copied groupings
	 * are the only content and no BN is drawn twice.
	 */
	public ModelViewDC(DiagramCanvas dc, Model m, GraphicalViewManagerGC gvc) throws ExtendedBNException {
		super(gvc);
		setConnModel(m, false);
		setup(m);

		// Each grouping of the source canvas is added to this one in its existing order.
		for(int i = 0; i < dc.getCanvassObjectGroupings().size(); i++) {
			CanvassObjectGrouping cog = (CanvassObjectGrouping)dc.getCanvassObjectGroupings().get(i);
			addCanvassObject(cog);
		}

		ExtendedBNList ebnsForModelView = new ExtendedBNList();
		ebnsForModelView = m.getExtendedBNList();
		// Registering on every BN and on the model lets their events reach this view's listener
		// methods, including modelChanged.
		for(int i = 0; i < ebnsForModelView.size(); i++) {
			ExtendedBN ebn = (ExtendedBN)ebnsForModelView.getExtendedBNs().get(i);
			ebn.addExtendedBNListener(this);
		}

		m.addModelListener(this);
	}

	private void setup(Model m) {
	}

// --------------------------------------------------------------------------------------------------------------------------------------------------------
// Getters and Setters

	public Object getConnectedObject() {
		return connModel;
	}

// --------------------------------------------------------------------------------------------------------------------------------------------------------
// Configuration methods

	/**Configures a canvas for a specific Model
	 * @param model the Model to be represented by the canvas
	 * @return a canvas to represent the model*/
	private DiagramCanvas configureForModel(Model model) {
		// Refresh stays off while the groupings are added and is turned back on only after the
		// message links are built.
		setDoNotRefresh(true);

		setEditablelayout(true);
		List exBNs = model.getExtendedBNList().getExtendedBNs();
		int nexttop = 50;
		int defaultHeight = 80;
		for(int x = 0; x < exBNs.size(); x++) {
			ExtendedBN exBN = (ExtendedBN)exBNs.get(x);
			CanvassObjectGrouping cog = configureForExtendedBN(exBN, null);
			addCanvassObject(cog);
			// Groupings stack down the left edge, each step being 80 + 50 = 130. For example,
			// three BNs land at y = 50, 180 and 310.
			cog.moveToPosition(0, nexttop);
			nexttop = nexttop + defaultHeight + 50 ;
		}

		configureMessageParseLinks(model);
		setDoNotRefresh(false);

		return this;
	}

	public void reconfigureForModel(Model m) {
		setDoNotRefresh(true);
		double currentYPos = 0;

		List extendedBNs = m.getExtendedBNList().getExtendedBNs();

		for(int i = 0; i < extendedBNs.size(); i++) {
			ExtendedBN exBN = (ExtendedBN)extendedBNs.get(i);
			// Only BNs with no connected canvas object get a new one, so BNs already on the canvas
			// keep their positions.
			List cos = getCanvassObjConnectedToObject(exBN);
			if (cos.size() < 1) {
				// The lowest bottom edge of all existing objects is found once per call, on the
				// first new BN, and the placement starts 20 below it.
				if (currentYPos == 0) {
					List allCos = this.getAllCanvassObjects();
					for (int j = 0; j < allCos.size(); j++){
						CanvassObject co = (CanvassObject)allCos.get(j);
						double maxY = co.getY() + co.getHeight();
						if (maxY > currentYPos){
							currentYPos = maxY;
						}
					}
					currentYPos = currentYPos + 20;
				}

				CanvassObject co = configureForExtendedBN(exBN, null);
				// New objects go at x = 20 and are separated by a 20 gap. If the lowest edge is
				// 200, the first new object goes at y = 220. With a height of 60, the next goes at
				// 300.
				co.moveToPosition(20, currentYPos);

				addCanvassObject(co);

				currentYPos = currentYPos + co.getHeight() + 20;
			}
		}

		//add any message passing links
		if(this.linkBeingCreated == null) {
			// Message-passing links are rebuilt only when no link is in the middle of being
			// created.
			configureMessageParseLinks(m);
		}
		setDoNotRefresh(false);
	}

	/**Reapplies tooltips to all extendedBNs
	 * */
	private void redefineExBNTooltips() {
		List cos = getAllCanvassObjects(true);
		//for each extendedBN in the diagram get a metadata item
		MetaData md = getConnModel().getMetaData();
		for (int i = 0; i < cos.size(); i++){
			CanvassObject co = (CanvassObject)cos.get(i);
			if (co.getConnObject() instanceof ExtendedBN){
				ExtendedBN exBN = (ExtendedBN)co.getConnObject();
				// A BN with no metadata item gets the tooltip "Unknown path" instead of a path.
				MetaDataItem mdi = md.getMetaDataItemForExtendedBN(exBN);
				if (mdi != null){
				String pathName = md.getPathAsName(mdi);
				pathName.concat(exBN.getName().getShortDescription());

				if(co instanceof CanvassLabel) {
					CanvassLabel cl = (CanvassLabel)co;
					// For labels, the label text is added in parentheses, so a path "A/B" with
					// label "Risk" becomes "A/B (Risk)".
					pathName = pathName + " (" + cl.getLabelText() + ")";
				}
				
				co.setTooltipText(pathName);
				}else{
					co.setTooltipText("Unknown path");
				}

			}
		}
	}

	/**
	 * true runs a full layout of every BN in the model, while false only stores the model.
	 */
	public void setConnModel(Model connModel, boolean reconfigureForModel) {
		super.setConnModel(connModel);
		if (reconfigureForModel){
		this.configureForModel(connModel);
		}

	} 

// --------------------------------------------------------------------------------------------------------------------------------------------------------
// ExtendedBN Listener Methods

	public void extendedBNNameDescriptionChanged(ExtendedBNEvent ebne) {
	}

	public void displayToolTip(List tooltipTexts, double xPos, double yPos) {
		// Tooltips are rebuilt just before every display, so they reflect the current metadata
		// paths and label texts.
		redefineExBNTooltips();
		super.displayToolTip(tooltipTexts, xPos, yPos);
	}

	public void modelChanged(ModelEvent ebne) {
		super.modelChanged(ebne);
		int e = ebne.getEventType();
		// Only these four event types change which BNs or links exist, so only they trigger a
		// reconfigure. That reconfigure adds only BNs that are not yet drawn.
		if (e == ModelEvent.MESSAGE_PASSING_LINKS_CHANGED ||
				e == ModelEvent.EXTENDEDBNS_ADDED ||
				e == ModelEvent.EXTENDEDBNS_REMOVED ||
				e == ModelEvent.MODELS_MERGED)  {

			reconfigureForModel(connModel);
		}
	}

// --------------------------------------------------------------------------------------------------------------------------------------------------------
// DiagramCanvass Listener Methods

	public void canvassLineAutoAnchoured(DiagramCanvassEvent dce,
			CanvassLine cl,
			boolean startOfline,
			boolean endOfLine,
			CanvassObject targetCO,
			CanvassObject previousCO) {
	}

	public void canvassObjectDeleted(DiagramCanvassEvent dce, List deletedCanvassOjects) {
		super.canvassObjectDeleted(dce, deletedCanvassOjects);

		for(int i = 0; i < deletedCanvassOjects.size(); i++) {
			// Every deleted item is cast to a grouping, so the list must hold only
			// CanvassObjectGrouping instances.
			CanvassObjectGrouping cog = (CanvassObjectGrouping)deletedCanvassOjects.get(i);
			for(int m = 0; m < cog.getCanvassObjects(true, true).size(); m++) {
				CanvassObject co = (CanvassObject)cog.getCanvassObjects(true, true).get(m);
				if(co instanceof CanvassLabel) {
					// Lines anchored to a label are removed together with it, so no line is left
					// pointing at a deleted label.
					removeAllLinesAnchouredToCanvassObject(co);

					removeLabelObject((CanvassLabel)co);
				}
			}
		}
	}

	private void removeLabelObject(CanvassLabel cl) {
		try {
			Object connObject = cl.getConnObject();
			if (connObject instanceof ExtendedBN){

				ExtendedBN exBN = (ExtendedBN)connObject;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}


	public void extendedNodeReplaced(ExtendedBNEvent ebne, ExtendedNode oldNode, ExtendedNode newNode, ExtendedBN ebn) {
	}

	
	public void canvassObjectPropertiesDialogOpened(DiagramCanvassEvent dce, GenericDialogGC dialog, List selCOs) {
		//stop people from editing the name of a exBN
		List extendedBNs = new ArrayList();
		// Distinct BNs are collected, so several selected objects that share one BN still count as
		// a single BN.
		for (int i = 0; i < selCOs.size(); i++){
			CanvassObject co = (CanvassObject)selCOs.get(i);
			if ((co.getConnObject() instanceof ExtendedBN) && (!extendedBNs.contains(co.getConnObject()))){
				extendedBNs.add(co.getConnObject());
			}
		}
		// if one single extendedBN has been selected this addition is relavent
		if (extendedBNs.size() == 1){
			PluginExtendedBN exBNPlugin = new PluginExtendedBN((ExtendedBN)extendedBNs.get(0), this.getConnModel());
			// The BN plugin is inserted at index 0, ahead of the plugins already in the dialog.
			dialog.addPlugin(exBNPlugin, 0, true);
			for (int i = 0; i < dialog.getPlugins().size(); i++){
				// Any appearance plugin is set to disallow text editing, so the BN's name cannot
				// be changed through its label.
				if (dialog.getPlugins().get(i) instanceof PluginCLApperance){
					PluginCLApperance piCLA = (PluginCLApperance)dialog.getPlugins().get(i);
					piCLA.setAllowTextToBeEdited(false);
				}
			}
		}
	}
}

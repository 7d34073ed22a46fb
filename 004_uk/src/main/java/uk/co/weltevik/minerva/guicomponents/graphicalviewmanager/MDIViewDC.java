package uk.co.weltevik.minerva.guicomponents.graphicalviewmanager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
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
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.metadata.MetaData;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;

/** Class that extends the ViewDC class and represents a diagram setup by the user with
 * saved position details.
 */
public class MDIViewDC extends ViewDC{
    /**
     * Resolved relative to BNModelEditorToolbarGC, so these images come from that class's images
     * folder.
     */
    static ImageIcon addBNO_BUTTON = new ImageIcon(BNModelEditorToolbarGC.class.getResource("images/BNTool_uh.jpg"));
    static ImageIcon addBNO_BUTTON_PRESSED = new ImageIcon(BNModelEditorToolbarGC.class.getResource("images/BNTool_h.jpg"));

	/** Creates a new instance of MDIViewDC
	 * @param mdi THe MetaDataItem associated with this diagram.
	 * @param m Model being used.
	 * @param gvc GraphicalViewManager
	 */
	public MDIViewDC(MetaDataItem mdi,Model m,GraphicalViewManagerGC gvc) {
		// setup must run first because configureForMetaDataItem and modelChanged use the mdi and
		// model it stores. makeAllLinesUnselectable runs last so it also covers the lines created
		// during configuration.
		super(gvc);
		setup(mdi,m);
		configureForMetaDataItem(mdi,m);
		makeAllLinesUnselectable();
	}

	/** Creates a new instance of MDIViewDC by copying attributes of DiagramCanvas.
	 * @param dc DiagramCanvas to copy.
	 * @param mdi THe MetaDataItem associated with this diagram.
	 * @param m Model being used.
	 * @param gvc GraphicalViewManager
	 */
	public MDIViewDC(DiagramCanvas dc,MetaDataItem mdi,Model m,GraphicalViewManagerGC gvc) {
		super(gvc);
		setup(mdi,m);

		// dc's own grouping objects are passed in, and no per-BN layout is rebuilt from mdi.
		for (int i = 0; i < dc.getCanvassObjectGroupings().size(); i++){
			CanvassObjectGrouping cog = (CanvassObjectGrouping)dc.getCanvassObjectGroupings().get(i);
			this.addCanvassObject(cog);
		}
		makeAllLinesUnselectable();

	}

	/** Initalising baisc objects.
	 * @param mdi MetaDataItem connected with this view.
	 * @param m Model to connect with.
	 */
	private void setup(MetaDataItem mdi,Model m){
		setMdi(mdi);
		setConnModel(m);

		JToggleButton jToggleButtonCreateBNO = new JToggleButton();
                jToggleButtonCreateBNO.setIcon(addBNO_BUTTON);
                jToggleButtonCreateBNO.setSelectedIcon(addBNO_BUTTON_PRESSED);
                jToggleButtonCreateBNO.setFocusPainted(false);
                jToggleButtonCreateBNO.setPressedIcon(addBNO_BUTTON_PRESSED);
                jToggleButtonCreateBNO.setBorder(null);
                jToggleButtonCreateBNO.setHorizontalAlignment(0);
		jToggleButtonCreateBNO.setName("createBNO");
		jToggleButtonCreateBNO.setToolTipText("Create a new Risk Object");
		// Named "createBNO", it is offered alongside the shared view buttons to create a risk
		// object.
		getConnectedButtons().add(jToggleButtonCreateBNO);

	}
	
	public Object getConnectedObject(){
		return (Object) mdi;
	}

	/**Setup the diagram with the specified mdi.
	 * @param mdi MetaDataItem to configure with.
	 * @param model The model the mdi represents.
	 * @return Newly configured diagram
	 */
	private DiagramCanvas configureForMetaDataItem(MetaDataItem mdi,Model model){

		// Refresh is suppressed while the groupings are added and moved. It is switched back on at
		// the end.
		setDoNotRefresh(true);
		setEditablelayout(true);

		java.util.List exBNs = mdi.getConnExtendedBNList().getExtendedBNs();

		// Groupings are stacked at x 0 and y 50, 180, 310 and so on, each step being defaultHeight
		// + 50 = 130.
		int nexttop = 50;
		int defaultHeight = 80;

		for (int x = 0; x < exBNs.size(); x++){
			ExtendedBN exBN = (ExtendedBN)exBNs.get(x);
			CanvassObjectGrouping cog = configureForExtendedBN(exBN,null);


			this.addCanvassObject(cog);
			cog.moveToPosition(0.0,nexttop);
			nexttop += defaultHeight + 50;

		}

		// Message-passing links are configured only after every network's grouping is on the
		// canvas.
		configureMessageParseLinks(model);


		setDoNotRefresh(false);

		return this;
	}

	/** Retrives the Tooltip text for the ExendedBN belonging to a CanvassOject
	 * and assigns it to the CanvassObject.
	 */
	private void redefineExBNTooltips(){

		java.util.List cos = getAllCanvassObjects(true);

		MetaData md = getConnModel().getMetaData();
		MetaDataItem mdi = null;

		for (int i = 0; i < cos.size(); i++){
			CanvassObject co = (CanvassObject)cos.get(i);
			if (co.getConnObject() instanceof ExtendedBN){
				ExtendedBN exBN = (ExtendedBN)co.getConnObject();

				mdi = md.getMetaDataItemForExtendedBN(exBN);

				// The tooltip is the meta data path, with " (label text)" appended for labels. It
				// is "Unknown path" when the network has no meta data item.
				if (mdi != null){
					String pathName = md.getPathAsName(mdi);
					pathName.concat(exBN.getName().getShortDescription());

					if (co instanceof CanvassLabel){
						CanvassLabel cl = (CanvassLabel)co;
						pathName = pathName + " (" + cl.getLabelText() + ")";
					}


					co.setTooltipText(pathName);
				} else {
					co.setTooltipText("Unknown path");
				}

			} // if (co.getConnObject() instanceof ExtendedBN)

		} // for (int i = 0; i < cos.size(); i++)

	}

	/** Updates text displayed in tooltip, updates tooltip names with relating to path of ExBN.
	 * @param tooltipTexts Strings to be displayed.
	 * @param xPos X co-ordinate to display toolip.
	 * @param yPos Y co-ordinate to display tooltip.
	 */
	public void displayToolTip(java.util.List tooltipTexts,double xPos, double yPos){
		// Tooltips are rebuilt on every display, so they reflect the current meta data paths and
		// label texts.
		redefineExBNTooltips();
		super.displayToolTip(tooltipTexts,xPos,yPos);
	}

	/** Is called when an event occurs.
	 * @param ebne ModelEvent that has occured.
	 */
	public void modelChanged(ModelEvent ebne){
		super.modelChanged(ebne);

        // If the meta data item is gone or marked for deletion, the view drops it and destroys
        // itself.
        if (mdi != null && !mdi.isMarkedForDelete()){
                int e = ebne.getEventType();
                if (e == ModelEvent.MESSAGE_PASSING_LINKS_CHANGED ||
                    e == ModelEvent.EXTENDEDBNS_ADDED ||
                    e == ModelEvent.EXTENDEDBNS_REMOVED ||
                    e == ModelEvent.MODELS_MERGED){
                    reconfigureForMetaDataItem(mdi,getConnModel());
                }
                
                // Node changes matter only when the node is a connectable input or output. The
                // first such node triggers a single refresh and ends the handling.
                if (e == ModelEvent.EXTENDED_NODE_ADDED ||
                    e == ModelEvent.EXTENDEDNODE_REMOVED ||
                    e == ModelEvent.EXTENDED_NODES_DELETED) {
                    List eventAttributes = ebne.getEventAttributes();
                    for (int i = 0; i < eventAttributes.size(); i++) {
                        Object attribute = eventAttributes.get(i);
                        if (attribute instanceof ExtendedNode) {
                            ExtendedNode node = (ExtendedNode)attribute;
                            if (node.isConnectableInputNode() || node.isConnectableOutputNode()) {
                                updateExtendedBNRepresentations();
                                return;
                            }
                        }
                    }
                }
        } else {
                mdi = null;
                this.destroy();
        }
	}
    
    @Override
    public void canvassObjectPropertiesDialogOpened(DiagramCanvassEvent dce, GenericDialogGC dialog, List selCOs) {
        // Collects the distinct networks behind the selection. The network plugin is added, and
        // label text editing disabled, only when exactly one network is selected.
        List<ExtendedBN> extendedBNs = new ArrayList<ExtendedBN>();
        for (int i = 0; i < selCOs.size(); i++) {
            CanvassObject co = (CanvassObject)selCOs.get(i);
            if (co.getConnObject() instanceof ExtendedBN && !extendedBNs.contains(co.getConnObject())) {
                extendedBNs.add((ExtendedBN)co.getConnObject());
            }
        }
        if (extendedBNs.size() == 1) {
            PluginExtendedBN exBNPlugin = new PluginExtendedBN(extendedBNs.get(0),getConnModel());
            dialog.addPlugin(exBNPlugin, 0, true);
            for (int i = 0; i < dialog.getPlugins().size(); i++) {
                if (dialog.getPlugins().get(i) instanceof PluginCLApperance) {
                    PluginCLApperance piCLA = (PluginCLApperance)dialog.getPlugins().get(i);
                    piCLA.setAllowTextToBeEdited(false);
                }
            }
        }
    }

}

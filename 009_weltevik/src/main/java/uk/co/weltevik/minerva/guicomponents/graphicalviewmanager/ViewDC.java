/*
 * Draws an extended Bayesian network model on a diagram canvas and turns user clicks into model
 * changes. Each ExtendedBN is shown as a framed grouping of stacked label rows: a title, then one
 * row per input or output node, with arrow flags beside the rows. Message passing links between
 * those rows are drawn as lines. Clicks are read through a static edit mode that toolbar buttons
 * set, and that mode is shared by every instance. The view listens to itself for canvas events and
 * to the connected Model for model events. reconfigureForMetaDataItem keeps the drawing in step
 * with the metadata item: it adds missing BN groupings, drops stale ones, drops stale link lines
 * and then redraws the links.
 */
package uk.co.weltevik.minerva.guicomponents.graphicalviewmanager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraph;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassArrowHead;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassClipboard;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLine;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPicture;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvassEvent;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvassListener;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.monitors.MonitorGC;
import uk.co.weltevik.minerva.guicomponents.monitors.MonitorGCViewListener;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.MessagePassingLinkException;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNListener;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

public class ViewDC extends DiagramCanvas implements ExtendedBNListener,
		ModelListener, DiagramCanvassListener, MonitorGCViewListener {

	// key strings
	public static final String CO_INPUT_NODE = "inputNode";
	/**
	 * Short-description names that mark a canvas object's role: an input arrow flag, an output
	 * arrow flag, or a row label for an input/output node. isIOArrow, createIOArrow and the link
	 * code match on these exact strings.
	 */
	public static final String CO_OUTPUT_NODE = "outputNode";
	/**
	 * Every node row built by configureForExtendedBN is renamed to this value, so a label carrying
	 * it is known to be a BN input/output row and not a stand-alone node label.
	 */
	public static final String CO_IO_NODE = "IONode";

	/**
	 * Model whose metadata, BN list and message passing links are read and changed.
	 * configureForExtendedBN and createNewLink use it without a null check, so setConnModel must
	 * run before them.
	 */
	Model connModel = null;
	/**
	 * BN that node creation and plain edge creation act on. When it is null, node clicks create
	 * nothing and createNewLink returns true for node-to-node links without changing the model.
	 */
	protected ExtendedBN exBN = null;
	/**
	 * Metadata item whose BN list decides which groupings exist. New BNs made by a click are added
	 * to it, and BNs whose groupings are deleted are removed from it.
	 */
	protected MetaDataItem mdi = null;

	/**
	 * This layer with name "monitors" is used to hold all monitor grouped
	 * canvass objects on it.
	 */
	Layer monitorLayer = new Layer("monitors", true);
	/**
	 * Added after the monitor layer in setup.
	 */
	Layer nodeIconLabelsLayer = new Layer("Node Labels", true);

	/**
	 * One flag that switches four canvas permissions together; see setEditablelayout.
	 */
	protected boolean editablelayout = true;
	/**
	 * Searched by findButtonWithName, which casts each element to JToggleButton and reads its
	 * name, so every element must be a named toggle button.
	 */
	private List connectedButtons = new ArrayList();

	/**
	 * Values 0 to 2 add decoration objects and values 101 to 104 change the model.
	 * configureToolbarButtons maps each value back to a button name, except EDITMODE_NEWSIMNODE,
	 * which falls through to the pointer button there.
	 */
	public static final int EDITMODE_NONE = 0;
	public static final int EDITMODE_NEWLABEL = 1;
	public static final int EDITMODE_NEWPICTURE = 2;
	public static final int EDITMODE_NEWNODE = 101;
	public static final int EDITMODE_NEWEDGE = 102;
	public static final int EDITMODE_NEWBNO = 103;
	public static final int EDITMODE_NEWSIMNODE = 104;
	/**
	 * Static, so one value is shared by every ViewDC. Setting it in one view changes how clicks
	 * are read in all the others.
	 */
	static int editMode = EDITMODE_NONE;

	/**
	 * Lets the simulation-node info dialog appear only on the first simulation node this view
	 * creates.
	 */
	private boolean displayNewSimulationNodeDefaults = true;

	/**
	 * Non-null only between the first and second click of edge creation.
	 * reconfigureForMetaDataItem skips redrawing links while it is set.
	 */
	protected CanvassLine linkBeingCreated = null;
	/**
	 * Small ellipse, 20 by 10, that follows the mouse as the loose end of a link being drawn. It
	 * is reused for every link and removed again by stopCreatingLink.
	 */
	protected CanvassObject linkanchour = new CanvassPolygon(new Ellipse2D.Double(0,
			0, 20, 10));
	private ObjectDefaults viewSettings = null;

	private boolean showExpressions = false;

	/**
	 * Used to open the monitor for a node created by a click.
	 */
	GraphicalViewManagerGC graphicalViewManager;

	/**
	 * Kept as a field and added to each popup again; its enabled state is recomputed every time a
	 * popup opens.
	 */
	protected JMenuItem jmiPaste = new JMenuItem("Paste");
	
	public GraphicalViewManagerGC getGraphicalViewManagerGC(){
		return graphicalViewManager;
	}
	
	/**
	 * The view registers as its own canvas listener, so selection, popup and deletion events come
	 * back to the handler methods below.
	 */
	public ViewDC(GraphicalViewManagerGC gvmgc) {
		graphicalViewManager = gvmgc;
		this.addDiagramCanvassListener(this);
		setup();
	}
	
	/**
	 * The anchor is made faint, drawn without selection graphics and skipped when the first
	 * selected object is worked out, so it never shows up as a real selection.
	 */
	private void setup() {
		linkanchour.setFillColour(Color.yellow);
		linkanchour.setTransparancy(0.2f);
		linkanchour.setRenderSelectionGraphics(false);
		linkanchour.setIncludeWhenDerivingFirstObjectSelected(false);
		this.addLayer(monitorLayer);
		this.addLayer(nodeIconLabelsLayer);

	}

	public Layer getMonitorLayer() {
		return monitorLayer;
	}

	public Layer getNodeLableLayer() {
		return nodeIconLabelsLayer;
	}

	/**
	 * @return the viewSettings
	 */
	public ObjectDefaults getViewSettings() {
		return viewSettings;
	}

	/**
	 * @param viewSettings
	 *            the viewSettings to set
	 */
	public void setViewSettings(ObjectDefaults viewSettings) {
		this.viewSettings = viewSettings;
	}

	/**
	 * Always returns null in this class.
	 */
	public Object getConnectedObject() {
		return null;
	}

	public List getConnectedButtons() {
		return connectedButtons;
	}

	public void setConnectedButtons(List connectedButtons) {
		this.connectedButtons = connectedButtons;
	}

	public int getEditMode() {
		return editMode;
	}

	/**
	 * Writes the static mode shared by all views. Returning to EDITMODE_NONE calls
	 * configureTransitiveObjects, which does nothing in this class.
	 */
	public void setEditMode(int editMode) {
		ViewDC.editMode = editMode;
		if (editMode == EDITMODE_NONE) {
			configureTransitiveObjects();
		}

	}

	/**
	 * The model listener is removed after the canvas cleanup, so a destroyed view stops getting
	 * modelChanged calls.
	 */
	public void destroy() {
		super.destroy();
		if (connModel != null) {
			connModel.removeModelListener(this);
		}
	}

	public boolean isEditablelayout() {
		return editablelayout;
	}

	/**
	 * With false, users can no longer drag objects, use control points, drag-select areas or open
	 * popup menus.
	 */
	public void setEditablelayout(boolean editablelayout) {
		this.editablelayout = editablelayout;
		setAllowActiveControlPoints(editablelayout);
		setAllowCanvassObjectsToBeMoved(editablelayout);
		setAllowAreaSelection(editablelayout);
		setAllowPopupMenu(editablelayout);
	}

	public Model getConnModel() {
		return connModel;
	}

	/**
	 * The old model is unregistered first, so only one model notifies this view. The argument must
	 * not be null, because addModelListener is called on it.
	 */
	public void setConnModel(Model connModel) {
		if (this.connModel != null) {
			this.connModel.removeModelListener(this);
		}
		this.connModel = connModel;
		connModel.addModelListener(this);
	}

	public boolean isShowExpressions() {
		return showExpressions;
	}

	public void setShowExpressions(boolean showExpressions) {
		this.showExpressions = showExpressions;
	}

	/**
	 * Two independent settings follow from the button name: the canvas mode and the edit mode. The
	 * raw mode values 100001 and 10000 are the ones configureToolbarButtons maps back to the zoom
	 * and pointer buttons.
	 */
	protected void toolbarButtonPressed(String name) {

		// the zoom button switches the canvas into zoom mode
		if (name.equals("zoom")) {
			// Only "zoom" selects 100001; every other button name sets 10000.
			setMode(100001);
		} else {
			setMode(10000);
		}

		// set the edit mode
		if (name.equals("addLabel")) {
			setEditMode(EDITMODE_NEWLABEL);
		} else if (name.equals("addPicture")) {
			setEditMode(EDITMODE_NEWPICTURE);
		} else
			setEditMode(EDITMODE_NONE);

		// This chain runs after the first one has reset the mode to EDITMODE_NONE for any name
		// other than addLabel or addPicture, so it can override that reset. In a free trial,
		// "createNode" leaves the mode at EDITMODE_NONE.
		if (name.equals("createNode")) {
            if( !Environment.getProductInstance().isFreeTrial() ) {
			setEditMode(EDITMODE_NEWNODE);
            }
		} else if (name.equals("createSimNode")) {
            if( !Environment.getProductInstance().isFreeTrial() ) {
			setEditMode(EDITMODE_NEWSIMNODE);
            }
		} else if (name.equals("createEdge")) {
			setEditMode(EDITMODE_NEWEDGE);
		}

		// Checked separately, but the free-trial rule is the same: no risk-object mode in a trial.
		if (name.equals("createBNO")) {
            if( !Environment.getProductInstance().isFreeTrial() ) {
			setEditMode(EDITMODE_NEWBNO);
            }
		}

	}

	/**
	 * The line runs from the clicked object to the mouse. Its start is anchored to the object and
	 * its end to the floating anchor, which is placed at the click, so the line follows the mouse.
	 * Line style 2 is the style configureForExtendedNode also uses for hidden nodes. The line is
	 * left out of first-selected derivation until createNewLink turns it into a real edge.
	 */
	protected void startCreatingLink(CanvassObject co, MouseEvent e) {

		CanvassLine cl2 = new CanvassLine(new Line2D.Double(0, 0, e.getX(), e
				.getY()));
		CanvassArrowHead ah = new CanvassArrowHead();
		cl2.setEndOfLineArrowHead(ah);
		cl2.getBorderStyle().setLineStyle(2);

		cl2.setStartOfLineAnchourObject(co);
		cl2.setIncludeWhenDerivingFirstObjectSelected(false);

		this.addCanvassObject(cl2);
		this.addCanvassObjectAsFloatingSelection(linkanchour);
		linkanchour.moveToPosition(e.getX(), e.getY());
		cl2.setEndOfLineAnchourObject(linkanchour);

		linkBeingCreated = cl2;

	}

	/**
	 * With true, the whole grouping holding the line is removed. With false, the line stays,
	 * because createNewLink has already re-anchored its end to the target. In both cases the
	 * floating anchor's grouping is removed and linkBeingCreated is cleared, so the next click
	 * starts a new link.
	 */
	protected void stopCreatingLink(boolean removeLinkFromCanvass) {
		if (linkBeingCreated != null) {

			if (removeLinkFromCanvass) {
				CanvassObjectGrouping cog = this
						.getCanvassObjGroupContainingCanvassObj(linkBeingCreated, true);
				this.removeCanvassObject(cog);
				linkBeingCreated = null;
			}

			// remove the floating anchor at the end of the line
			CanvassObjectGrouping cog = this
					.getCanvassObjGroupContainingCanvassObj(linkanchour, true);
			this.removeCanvassObject(cog);
			linkBeingCreated = null;

		}
	}

	/**
	 * With a null grouping, builds a 140 by 100 ellipse label scaled by the zoom factors and wraps
	 * it in a new grouping. With an existing grouping, only the flags and tooltip below are
	 * refreshed. Visible nodes get line style 1 and full opacity; hidden nodes get line style 2,
	 * border opacity 0.5 and fill opacity 0.3.
	 */
	public CanvassObjectGrouping configureForExtendedNode(
			ExtendedNode exNode, CanvassObjectGrouping cog) {

		if (cog == null) {// ensure cog is configured to represent the exNode
			String newName = "New Node";
			CanvassLabel cl;
			cl = new CanvassLabel(
					exNode.getName().getShortDescription(),
					new Ellipse2D.Double(0, 0, 140 * zoomFactorWidth,
							100 * zoomFactorHeight));
			cl.setHorizontialJustification(2);
			cl.setVerticalJustification(2);
			cl.useDefaultFont();

			new NameDescription(exNode.getName()
					.getShortDescription(), exNode.getName()
					.getLongDescription());
			cl.setConnObject(exNode);
			if (exNode.getVisible()) {
				cl
						.getBorderStyle()
						.setLineStyle(1);
				cl.getBorderStyle().setTransparancy(1f);
				cl.setTransparancy(1f);
			} else {
				cl
						.getBorderStyle()
						.setLineStyle(2);

				cl.getBorderStyle().setTransparancy(0.5f);
				cl.setTransparancy(0.3f);
			}

			cog = new CanvassObjectGrouping();
			cog.addNewCanvassObject(cl);

		}

		// Atomic, so the grouping moves and selects as one unit, while its contents may stay on
		// different layers.
		cog.setAtomicCanvassObject(true);
		cog.setEnsureAllContainedObjectsOnSameLayer(false);

		cog.setTooltipText(exNode.getName().getShortDescription());

		return cog;

	}
	
	public void configureTransitiveObjects() {
	}

	/**
	 * Passes each existing BN grouping back into configureForExtendedBN, so rows are rebuilt in
	 * place rather than as new groupings.
	 */
	protected void updateExtendedBNRepresentations() {
		List allCanvassObjects = this.getAllCanvassObjects(true);
		for (int i = 0; i < allCanvassObjects.size(); i++) {
			CanvassObject co = (CanvassObject) allCanvassObjects.get(i);
			if (co.getConnObject() instanceof ExtendedBN
					&& co instanceof CanvassObjectGrouping) {
				configureForExtendedBN(
						(ExtendedBN) co.getConnObject(),
						(CanvassObjectGrouping) co);
			}
		}
	}

	/**
	 * Lays the grouping out as stacked rows of equal width and height: a title row, a "no nodes"
	 * row when needed, then one row per distinct input or output node. Objects are found again by
	 * short-description name or connected object, so calling it again updates the grouping and
	 * does not duplicate it. For a BN with one input and one output node, labels becomes [title,
	 * input, output], ioflags becomes [0, 1, 2], and with a row height of 20 the frame is 60 high.
	 */
	protected CanvassObjectGrouping configureForExtendedBN(ExtendedBN exBn,
			CanvassObjectGrouping cog) {
		if (exBn != null) {

			// Row flags: 0 draws no arrow, 1 an input arrow on the left, 2 an output arrow on the
			// right, 3 both.
			final int NO_IO = 0;
			final int INPUT = 1;
			final int OUTPUT = 2;
			final int INPUT_OUTPUT = 3;

			final String titlename = "Title";
			final String framename = "Frame";
			final String noIONodesname = "NoIONodes";

			double topYPosition = 0;
			double rowHeight = 20;
			double maxWidth = 0;
			double xPosition = 0;

			List labels = new ArrayList();
			List nodes = new ArrayList();
			List arrows = new ArrayList();
			// Kept parallel to labels: each labels.add is paired with one addIntToArray, because
			// the row loop reads ioflags[i] for labels.get(i).
			int[] ioflags = new int[0];// 0- no IO, 1 input, 2 output, 3 input
			// and output

			if (cog == null) {

				cog = new CanvassObjectGrouping();
				CanvassPolygon frame = new CanvassPolygon(new Rectangle2D.Double(0, 0,
						10, 10));
				frame.getName().setShortDescription(framename);
				frame.setFilled(false);
				frame.setTooltipText(framename);
				frame.setIncludeWhenDerivingFirstObjectSelected(false);
				cog.addNewCanvassObject(frame);

			} else {
				// On a refresh the existing position and width are kept. maxWidth only grows
				// through Math.max, so a refresh never narrows the grouping, and the title's
				// height sets the row height.
				topYPosition = cog.getY();
				maxWidth = cog.getWidth();
				xPosition = cog.getX();

				CanvassObject co = cog.getCanvassObjectWithName(titlename);
				if (co != null) {
					rowHeight = co.getHeight();
				}

			}

			CanvassLabel titleCl;

			// get input and output nodes
			List inputNodes = exBn.getInputNodes();
			// combinedset lists the input nodes and then the output nodes. A node that is both
			// appears twice, and the nodes check below keeps only its first row.
			List outputNodes = exBn.getOutputNodes();

			// input nodes followed by output nodes
			List combinedset = exBn.getInputNodes();
            combinedset.addAll(exBn.getOutputNodes());
			// Requires connModel. The path name becomes the grouping tooltip and the prefix of
			// each node row's tooltip.
			String pathname = this.connModel.getMetaData().getPathName(exBn);
			cog.setTooltipText(pathname);

			// ============================ TITLE || add
			// =============================

			titleCl = (CanvassLabel) cog.getCanvassObjectWithName(titlename);

			// The title is created only once; later calls find it by the name "Title" and reuse
			// it.
			if (titleCl == null) {
				titleCl = new CanvassLabel(exBn.getName()
						.getShortDescription(), 0, 0);
				titleCl.getName().setShortDescription(
						titlename);
				titleCl.setVisibleBorder(true);
				titleCl.setFontSize(11);

				cog.addNewCanvassObject(titleCl);

				titleCl.setConnObject(exBn);

				
				titleCl.setTooltipText("My Long name");
           
				
			}
			maxWidth = Math.max(titleCl.getWidth(), maxWidth);

			ioflags = GenericHelper.addIntToArray(NO_IO, ioflags);
			labels.add(titleCl);

			// Adds a placeholder row when the BN has no input or output nodes, so the frame holds
			// more than the title.
			if (combinedset.size() == 0) {

				// ================= No Nodes || add
				// ===========================

				CanvassLabel noNodesCl = (CanvassLabel) cog.getCanvassObjectWithName(noIONodesname);

				if (noNodesCl == null) {
					noNodesCl = new CanvassLabel("No Input/Ouput nodes", 0, 0);
					noNodesCl.getName().setShortDescription(noIONodesname);

					cog.addNewCanvassObject(noNodesCl);

				}

				maxWidth = Math.max(noNodesCl.getWidth(), maxWidth);

				ioflags = GenericHelper.addIntToArray(NO_IO, ioflags);
				labels.add(noNodesCl);

			}

			// =================== Nodes || add
			// =========================

			for (int i = 0; i < combinedset.size(); i++) {

				ExtendedNode exNode = (ExtendedNode) combinedset.get(i);

				// Skips the second occurrence of a node that is both an input and an output.
				if (!nodes.contains(exNode)) {

					// get label if exists, if not create

					CanvassLabel nodeCl = null;

					List connectedLabels = cog.getCanvassObjectWithConnObject(exNode);
					// An existing row for this node is found by its connected object. Only the
					// first match is reused, and its text is refreshed in case the node was
					// renamed.
					if (connectedLabels.size() == 0) {

						nodeCl = new CanvassLabel(exNode.getName()
								.getShortDescription(), 0, 0);
						cog.addNewCanvassObject(nodeCl);

					} else {
						nodeCl = (CanvassLabel) connectedLabels.get(0);
						nodeCl.setLabelText(exNode.getName()
								.getShortDescription(), false);

					}

					// Fill colour and flag come from membership: both lists, inputs only, or
					// outputs only.
					if (inputNodes.contains(exNode) && outputNodes.contains(exNode)) {

						nodeCl.setFillColour(new Color(202, 255, 112));
						ioflags = GenericHelper.addIntToArray(INPUT_OUTPUT, ioflags);
					} else if (inputNodes.contains(exNode)) {

						nodeCl.setFillColour(new Color(102, 148, 255));
						ioflags = GenericHelper.addIntToArray(INPUT, ioflags);

					} else if (outputNodes.contains(exNode)) {

						nodeCl.setFillColour(new Color(0, 255, 138));
						ioflags = GenericHelper.addIntToArray(OUTPUT, ioflags);
					}

					nodes.add(exNode);

					maxWidth = Math.max(nodeCl.getWidth(), maxWidth);

					labels.add(nodeCl);

					nodeCl.setConnObject(exNode);
					nodeCl.setVisibleBorder(true);
					// Renaming every node row to CO_IO_NODE is what lets createNewLink and
					// ensureExsistanceOfMessageParseLinkLine recognise these rows as message
					// passing endpoints.
					nodeCl.getName().setShortDescription(CO_IO_NODE);
					nodeCl.setTooltipText(pathname + "." + exNode.getName().getShortDescription());
					nodeCl.getBorderStyle().setColour(
							new Color(100, 100, 100));
				}
			}

			// =========== reset positions and add graphics =======

			for (int i = 0; i < labels.size(); i++) {
				// Every row is reshaped to the shared width and height and placed directly below
				// the previous one, starting at the grouping's top.
				CanvassLabel cl = (CanvassLabel) labels.get(i);

				cl.setBufferBetweenTextAndBorder(1);
				cl.setFilled(true);
				cl.setHorizontialJustification(2);
				cl.setVerticalJustification(2);
				cl.setTransparancy(0.6f);

				cl.reshape(xPosition, topYPosition, maxWidth, rowHeight);

				int ioflag = ioflags[i];

				// Arrow size follows the row: with a row height of 20 and a width of 140, an arrow
				// is 10 high and 12.6 wide.
				double arrowheight = (rowHeight * 0.5);
				double arrowWidth = (maxWidth * 0.09);

				// Input arrows go left of the row, output arrows right, and a node that is both
				// gets one on each side.
				switch (ioflag) {
				case INPUT:
					arrows.add(createIOArrow(arrowheight, arrowWidth, cl,
							cog, false));
					break;
				case OUTPUT:
					arrows.add(createIOArrow(arrowheight, arrowWidth, cl,
							cog, true));
					break;
				case INPUT_OUTPUT:
					arrows.add(createIOArrow(arrowheight, arrowWidth, cl,
							cog, false));
					arrows.add(createIOArrow(arrowheight, arrowWidth, cl,
							cog, true));
					break;
				default:
					break;
				}

				topYPosition += rowHeight;

			}

			// The frame is found by name and sized to cover every row, for example 3 rows of 20
			// give 60.
			CanvassPolygon frame = (CanvassPolygon) cog.getCanvassObjectWithName(framename);
			frame.reshape(xPosition, cog.getY(), maxWidth, (labels.size()) * rowHeight);

			cog.reshape(xPosition, cog.getY(), maxWidth,
					(labels.size() + 0) * rowHeight);

			// remove any objects no longer tied in
			List cos = cog.getCanvassObjects(true, true);

			// Anything else is stale, such as the row of a node that is no longer an input or
			// output, or the "no nodes" row once nodes exist, and is removed from the grouping.
			cos.removeAll(labels);
			cos.removeAll(arrows);
			cos.remove(frame);

			cog.removeCanvassObjects(cos);

			cog.setConnObject(exBn);
			// Reasserted on every call, so a reused grouping stays atomic and tied to the BN.
			cog.setAtomicCanvassObject(true);

		} // ======================== end non null
		// ===========================

		return cog;

	}

	/**
	 * Returns the input or output flag for one row, reusing an existing flag and resizing it, or
	 * building a new one. The flag's connected object is the row label, not the node, which is why
	 * getConnectedNodeFromIOArrow follows two links to reach the node.
	 */
	private CanvassPolygon createIOArrow(double height, double width,
			CanvassLabel cl, CanvassObjectGrouping cog, boolean output) {
		// Input flags sit just left of the label (x minus width); output flags start at the
		// label's right edge.
		double flagLocation = cl.getX() - width;
		String labelname = CO_INPUT_NODE;
		if (output) {
			flagLocation = cl.getX() + cl.getWidth();
			labelname = CO_OUTPUT_NODE;
		}

		CanvassPolygon cp = null;

		// Each object connected to the label inside the grouping is cast to CanvassPolygon, and
		// the one whose name matches the direction is reused, so a row holds at most one flag per
		// side.
		List connectedArrows = cog.getCanvassObjectWithConnObject(cl);

		// check if arrow already linked to node
		for (int i = 0; i < connectedArrows.size(); i++) {
			CanvassPolygon selcp = (CanvassPolygon) connectedArrows.get(i);
			if (selcp.getName().getShortDescription().equals(labelname)) {
				cp = selcp;
			}
		}

		if (cp == null) {
			if (output) {
				// right half of an ellipse
				Area area = new Area(new Ellipse2D.Double(0, 0, width * 2, height));
				Area intersect = new Area(new Rectangle2D.Double(width, 0, width, height));
				area.intersect(intersect);

				cp = new CanvassPolygon(area);

			} else {

				// Triangle pointing right, with its tip at mid-height.
				GeneralPath gp = new GeneralPath();
				gp.moveTo(0, 0); // start
				gp.lineTo((float) (width),
						(float) (height * 0.5));
				gp.lineTo(0, (float) (height));
				gp.closePath();

				cp = new CanvassPolygon(gp);

			}

			cp.setDropShadow(true);
			cp.setConnObject(cl);
			cp.getName().setShortDescription(labelname);
			cog.addNewCanvassObject(cp);

		} else {

			cp.makeSize((float) width, height);
		}

		// Centred on the row: for a label at y=40 of height 20 and a flag of height 10, the flag
		// goes to y=45. It is then brought to the front so the row fill does not cover it.
		cp.moveToPosition(flagLocation,
				cl.getY()
						+ ((cl.getHeight() * 0.5) - (cp.getHeight() * 0.5)));
		cog.moveCanvassObjectToFrontOfGrouping(cp);

		return cp;
	}

	/**
	 * For each message passing link, resolves both BNs and both nodes by id and makes sure a line
	 * joins their canvas objects, tagging the line with its links object. Any lookup failure is
	 * printed and leaves a node null.
	 */
	protected void configureMessageParseLinks(Model model) {
		List msll = model.getMessagePassingLinks();
		MessagePassingLinks msl;
		for (int i = 0; i < msll.size(); i++) {
			msl = (MessagePassingLinks) msll.get(i);
			msl.startIterator();
			while (msl.next()) { // go through each link and display on canvass
				ExtendedBN sourceBN = null, targetBN = null;
				ExtendedNode sourceNode = null, targetNode = null;
				try {
					sourceBN = model.getExtendedBNList().getExtendedBN(msl
							.getIterationParentExtendedBNId());
					targetBN = model.getExtendedBNList().getExtendedBN(msl
							.getIterationChildExtendedBNId());
					sourceNode = sourceBN.getExtendedNode(msl
							.getIterationParentExtendedNodeId());
					targetNode = targetBN.getExtendedNode(msl
							.getIterationChildExtendedNodeId());
				} catch (ExtendedBNNotFoundException e) {
					e.printStackTrace(Environment.err());
				} catch (ExtendedNodeNotFoundException e) {
					e.printStackTrace(Environment.err());
				}

				// send back if one of the BN's or nodes could not be found
				if (sourceNode == null || targetNode == null) {
					// A single unresolved link ends the whole pass, so links later in the list are
					// not drawn on this call.
					return;
				}
				CanvassLine cl = ensureExsistanceOfMessageParseLinkLine(sourceNode,
						targetNode);
				if (cl != null)
					cl.setConnObject(msl);
				// Runs once per drawn link, removing lines whose links object is no longer in the
				// model.
				this.removeUnconnectedMessageParseLinkCOs();
			}
		}

	}

	/**
	 * Returns null when either node has no canvas object, so no line is made. Otherwise it reuses
	 * any line already joining the two objects, so repeated passes do not stack duplicate lines.
	 */
	protected CanvassLine ensureExsistanceOfMessageParseLinkLine(
			ExtendedNode sourceNode, ExtendedNode targetNode) {
		CanvassLine cl = null;
		// Find the connected canvas objects
		CanvassObject sourceCO = this
				.getFirstCanvassObjConnectedToObject(sourceNode);
		CanvassObject targetCO = this
				.getFirstCanvassObjConnectedToObject(targetNode);
		if ((sourceCO == null) || (targetCO == null)) {
			return cl;
		}
		// if an IO node label has an arrow attached, connect to the arrow instead
		if (sourceCO.getName().getShortDescription().equals(CO_IO_NODE)) {
			CanvassObject sourceArrow = this
					.getFirstCanvassObjConnectedToObject(sourceCO);
			if (sourceArrow != null) {
				sourceCO = sourceArrow;
			}
		}
		if (targetCO.getName().getShortDescription().equals(CO_IO_NODE)) {
			CanvassObject targetArrow = this
					.getFirstCanvassObjConnectedToObject(targetCO);
			if (targetArrow != null) {
				targetCO = targetArrow;
			}
		}

		cl = sourceCO.isConnectedViaALineTo(targetCO);
		if (cl == null) { // need to create a new link via a line
			// The initial coordinates are only a placeholder; the two anchors set the real end
			// points. Control points are switched off so users cannot reshape it.
			cl = new CanvassLine(new Line2D.Double(0, 0, 10, 10));
			this.addCanvassObject(cl);
			cl.setStartOfLineAnchourObject(sourceCO);
			cl.setEndOfLineAnchourObject(targetCO);
			cl.setActiveControlPoints(false);
		}
		return cl;
	}

	/**
	 * Returns true only when the dashed line should stay as a real edge: a plain node-to-node edge
	 * was added, or there is no target BN. Every other case returns false and the caller removes
	 * the line; message passing links are drawn separately by configureMessageParseLinks. A null
	 * end object, such as a click on empty space, matches neither branch and returns false.
	 */
	private boolean createNewLink(CanvassLine line, CanvassObject startCO,
			CanvassObject endCO) {
		Object startObject, endObject;
		startObject = null;
		endObject = null;
		if (startCO != null) {
			startObject = startCO.getConnObject();
		}
		if (endCO != null) {
			endObject = endCO.getConnObject();
		}

		// for standard N<->N links
		if (startObject instanceof ExtendedNode
				&& endObject instanceof ExtendedNode) {

			ExtendedNode parentnode = (ExtendedNode) startObject;
			ExtendedNode childnode = (ExtendedNode) endObject;

			try {
				// a link between IO nodes becomes a message passing link
				if (startCO.getName().getShortDescription().equals(CO_IO_NODE)
						|| endCO.getName().getShortDescription().equals(
								CO_IO_NODE)) {
					if (parentnode.isConnectableOutputNode()
							&& childnode.isConnectableInputNode()) {
						try {
							this.connModel.addMessagePassLink(parentnode, childnode);
						} catch (MessagePassingLinkException e) {
							JOptionPane
									.showMessageDialog(
											null,
											"The requested link can not be created for the following reason:\n"
													+ e.getMessage(),
											"Error - Link not created",
											JOptionPane.ERROR_MESSAGE);
							Environment.printThrowableIfDebug(e);
							return false;
						}
						// after message passing links have been successfully made
						// then recreate all the links
						configureMessageParseLinks(this.connModel);
					}
					return false;
				} else { // if here it is a normal node to parent node link

					if (this.exBN == null) {
					     		
						// With no target BN the model is not touched, and the line is kept.
						return true;
					}
					boolean noLoopAndDAG = false; 
					// nodeIsOrHasDescendant is called with the child first, to refuse an edge that
					// would make a cycle; in that case noLoopAndDAG stays false and the error
					// dialog below is shown. Otherwise the result of addChild decides success.
					if (!this.exBN
							.nodeIsOrHasDescendant(childnode.getConnNodeId(),
									parentnode.getConnNodeId()))
					{         
							noLoopAndDAG = parentnode.addChild(childnode);

							// count continuous parents that are neither simulation nodes nor ranked nodes
							List parentNodes = this.exBN.getParentNodes(childnode);
							int nonDDContNode = 0 ;
							for (int i = 0; i < parentNodes.size(); i++) {
								ExtendedNode enode = (ExtendedNode) parentNodes.get(i);
								if (enode instanceof ContinuousEN) {
									if (!((ContinuousEN) enode).isDynamicallyDiscretisable()) {

										if (!((enode) instanceof RankedEN)) {
											nonDDContNode++;
										}

									}
								}
							}

							if (nonDDContNode>2) {

								String msg= "Node "+childnode.getName().getShortDescription()+" already has " +
								"two continuous parents that are not simulation nodes." +
								" It is recommended that\n the number of " +
								"continuous parents is kept to a maximum of two to avoid memory issues in the model.";
								JOptionPane.showMessageDialog(null,msg,"Error",JOptionPane.INFORMATION_MESSAGE);
							}
					}

					// if no loop has been created then normal behaviour
					if (noLoopAndDAG) {
						// The line's end is moved from the floating anchor to the target, it gets
						// solid style 1, and it becomes selectable.
						line.setEndOfLineAnchourObject(endCO);
						line
								.getBorderStyle()
								.setLineStyle(1);

						// this is a real line now
						line.setIncludeWhenDerivingFirstObjectSelected(true);

						line.setActiveControlPoints(false);
						return true;
					} else {
						JOptionPane
								.showMessageDialog(
										null,
										"The requested edge can not be created. This may be due to one of \n the following reasons: \n\n"
												+ "1. You are trying to introduce a loop or cycle into the Bayesian network.\n"
												+ "2. You are trying to introduce a second edge between two nodes.\n"
												+ "3. You are trying to create a parent of an input node.",
										"Error - Edge not created",
										JOptionPane.ERROR_MESSAGE);
						return false;
					}

				}

			} // end of exbn error catcher
			catch (Exception e) {

				// Any failure in the block above shows this dialog and then falls through to
				// return false, so the line is removed.
				JOptionPane.showMessageDialog(null,
						"The requested link can not be created due to the following error:\n"
								+ e.getMessage() + ".",
						"Error - Link not created", JOptionPane.ERROR_MESSAGE);
				Environment.printThrowableIfDebug(e);

			}

		} // end of standard Node<->Node link
		else if (startObject instanceof ExtendedNode
				&& endObject instanceof ExtendedBN) {
			ExtendedNode parentnode = (ExtendedNode) startObject;
			ExtendedBN childBN = (ExtendedBN) endObject;
          
			if (parentnode.isConnectableOutputNode()) {
				this.connModel.addMessageParseLink(parentnode, childBN);
				this.reconfigureForMetaDataItem(this.mdi, this.connModel);
				configureMessageParseLinks(this.connModel);
			}

		}
		return false;

	}

	/**
	 * Lines that are not fully anchored are left untouched. Each end is resolved to a node either
	 * directly or through an arrow flag, and when both ends resolve, the message passing links
	 * between those nodes are removed from the model before the line is disconnected. Exceptions
	 * are printed, not rethrown.
	 */
	private void removeLineObject(CanvassLine cl) {
		CanvassObject startObject = null;
		CanvassObject endObject = null;
		if (cl.getStartOfLineAnchourObject() != null) {
			startObject = cl.getStartOfLineAnchourObject();
		}
		if (cl.getEndOfLineAnchourObject() != null) {
			endObject = cl.getEndOfLineAnchourObject();
		}
		try {
			ExtendedNode sourceNode = null;
			ExtendedNode targetNode = null;
			if (startObject != null && endObject != null) {
				// find the nodes at both ends of the line
				if (startObject.getConnObject() instanceof ExtendedNode) {
					sourceNode = (ExtendedNode) startObject.getConnObject();
				} else if (isIOArrow(startObject)) {
					sourceNode = getConnectedNodeFromIOArrow(startObject);
				}

				if (endObject.getConnObject() instanceof ExtendedNode) {
					targetNode = (ExtendedNode) endObject.getConnObject();
				} else if (isIOArrow(endObject)) {
					targetNode = getConnectedNodeFromIOArrow(endObject);
				}

				if ((sourceNode != null) && (targetNode != null)) {
					this.connModel
							.removeMessageParseLinks(sourceNode, targetNode);
				}
				// remove line
				cl.disconnectline();
				return;
			}

		} catch (Exception e) {
			e.printStackTrace(Environment.err());

		}

	}

	/**
	 * Matches on the name only, so any object named like an arrow flag is treated as one.
	 */
	private boolean isIOArrow(CanvassObject co) {
		if (!co.getName().getShortDescription().equals(CO_INPUT_NODE) &&
				!co.getName().getShortDescription().equals(CO_OUTPUT_NODE)) {
					return false;
				}
		return true;
	}

	/**
	 * Follows flag to row label to node. A missing link or a wrong type raises an exception that
	 * is caught here, giving null.
	 */
	private ExtendedNode getConnectedNodeFromIOArrow(CanvassObject co) {
		try {
			CanvassObject sourceLabel = (CanvassObject) co.getConnObject();
			return (ExtendedNode) sourceLabel.getConnObject();
		} catch (Exception e) {
			return null;
		}
	}

	public MetaDataItem getMdi() {
		return mdi;
	}

	public void setMdi(MetaDataItem mdi) {
		this.mdi = mdi;
	}

	/**
	 * The ExtendedBN listener callbacks in this class do nothing, except extendedNodeEventFired.
	 */
	public void extendedBNPropagated(ExtendedBNEvent ebne) {
	}

	public void extendedBNAboutToBePropagated(ExtendedBNEvent ebne) {
	}

	public void extendedBNAllEvidenceRetracted(ExtendedBNEvent ebne) {
	}

	public void extendedBNInconsistentEvidencePropagated(ExtendedBNEvent ebne) {
	}

	public void extendedBNConnBNNotFound(ExtendedBNEvent ene) throws ExtendedBNException {
	}

	public void extendedBNIDChanged(ExtendedBNEvent ebne) {
	}

	public void extendedNodeRemoved(ExtendedBNEvent ebne, ExtendedNode exNode) {
	}
	/**
	 * Static, so once one view has shown the parent-count warning, no view shows it again.
	 */
	private static boolean showParentCountReachedWarning = true;
	public void extendedNodeEventFired(ExtendedBNEvent ebne,ExtendedNodeEvent ene,String eventName) {
		// Only this event name is handled; every other node event is ignored.
		if(eventName.equals("extendedNodeParentCountReached") && showParentCountReachedWarning){
			String message = ene.getErrorText();
			JOptionPane.showMessageDialog(null, message,"Possible Memory Problem", JOptionPane.INFORMATION_MESSAGE);
			showParentCountReachedWarning=false;
		}
	}
	public void extendedBNNameDescriptionChanged(ExtendedBNEvent ebne) {
	}

	public void extendedNodeAdded(ExtendedBNEvent ebne, ExtendedNode exNode) {
	}

	public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
	}

	public void extendedEdgeRemoved(ExtendedBNEvent ebne,
			ExtendedNode exNode) {
	}

	/**
	 * Only BN name changes are handled. The first event attribute must be an ExtendedBNEvent whose
	 * source is the renamed BN. Every label tied to that BN gets the new short name and the long
	 * description as its tooltip, and the canvas is then resized to fit the new text width.
	 */
	public void modelChanged(ModelEvent ebne) {
		
		if (ebne.getEventType() == ModelEvent.EXTENDEDBN_NAME_CHANGED) {
			ExtendedBNEvent ebe = (ExtendedBNEvent) ebne.getEventAttributes().get(0);
			ExtendedBN ebn = (ExtendedBN) ebe.getSource();

			List allObjects = this.getCanvassObjConnectedToObject(ebn);
			for (int i = 0; i < allObjects.size(); i++) {
				CanvassObject canvassObject = (CanvassObject) allObjects.get(i);
				if (canvassObject instanceof CanvassLabel) {
					CanvassLabel clabel = (CanvassLabel) canvassObject;
					clabel.setLabelText(ebn.getName().getShortDescription(), false);
					clabel.setTooltipText(ebn.getName().getLongDescription());
				}
			}

			this.resizeContents();
		}
		
	}

	public void modelPropagationStarting(ModelEvent me) {
	}

	public void modelPropagationFinished(ModelEvent me, boolean b) {
	}

	/**
	 * Acts only on left clicks. The edit modes are tested in order as separate if blocks, and each
	 * action resets the mode, so a later block sees EDITMODE_NONE. Edge mode is the exception: it
	 * carries the two-click link protocol across calls. Whatever happens, including exceptions,
	 * the toolbar buttons are refreshed from the current selection at the end.
	 */
	public void canvassObjectsSelected(DiagramCanvassEvent dc, List listOfSelectedDiagramObjects,
			CanvassObject diagramObject, MouseEvent e) {
		try {
			if (e != null && e.getButton() == MouseEvent.BUTTON1) {

				// A new node is a Boolean node named "New Node". It is wrapped by
				// configureForExtendedNode, placed at the click, and its monitor is opened with a
				// horizontal graph and a non-continuous x axis.
				if (editMode == EDITMODE_NEWNODE) {

					if (this.exBN != null) {
						NameDescription description = new NameDescription(
								"New Node", "New Node");

						ExtendedNode enode = this.exBN.createNewExtendedNode(
								BooleanEN.class
										.getName(), description);

						CanvassObjectGrouping cog = configureForExtendedNode(
								enode, null);

						cog.moveToPosition(e.getX(), e.getY());

						addCanvassObject(cog);
						MonitorGC mgc = (MonitorGC) graphicalViewManager.getMonitorPanelHelper()
								.showSelectedMonitor(this.exBN, enode);
						// set new defaults to the monitor
						ObjectDefaults od = mgc.getMointorDefaults();
						od.addDefaultToMap("horizontal graph", new Boolean(true));
						od.addDefaultToMap("Continuous X Axis", new Boolean(false));
						mgc.refreshGraphFromObjectDefaults();
					}
					// The mode resets even when there is no target BN, so a click never leaves the
					// view stuck in node mode.
					this.setEditMode(EDITMODE_NONE);
				}
				// add a simulation node
				if (editMode == EDITMODE_NEWSIMNODE) {

					if (this.exBN != null) {
						
						if( displayNewSimulationNodeDefaults){
						
						JOptionPane.showMessageDialog(
								null,
								"Every Simulation node is given a Normal distribution by default.\nChange this in the Node Properties settings.",
								"New Simulation Nodes", JOptionPane.INFORMATION_MESSAGE);
							displayNewSimulationNodeDefaults = false;
						}
								
								
						NameDescription description = new NameDescription(
								"New Node", "New Node");

						// A simulation node is a continuous interval node with three states split
						// at -1 and 1, open at both infinities, and a Normal expression whose two
						// parameters are passed as the strings "0" and "1000000".
						ExtendedNode enode = this.exBN.createNewExtendedNode(
								ContinuousIntervalEN.class
										.getName(), description);
						// default simulation node expression
						ContinuousIntervalEN cien = (ContinuousIntervalEN) enode;
						DataSet cids = new DataSet();
						cids.addIntervalDataPoint(Double.NEGATIVE_INFINITY, -1);
						cids.addIntervalDataPoint(-1, 1);
						cids.addIntervalDataPoint(1, Double.POSITIVE_INFINITY);
						cien.createExtendedStates(cids);
						cien.setSimulationNode(true);
						List parameters = new ArrayList();
						parameters.add("0");
						parameters.add("1000000");
						ExtendedNodeFunction enf = new ExtendedNodeFunction(Normal.displayName,parameters);
						cien.setExpression(enf);

						CanvassObjectGrouping cog = configureForExtendedNode(
								enode, null);

						cog.moveToPosition(e.getX(), e.getY());

						addCanvassObject(cog);
						MonitorGC mgc = (MonitorGC) graphicalViewManager.getMonitorPanelHelper()
								.showSelectedMonitor(this.exBN, enode);
						// set new defaults to the monitor
						ObjectDefaults od = mgc.getMointorDefaults();
						// The monitor's x axis is continuous and locked to 0 to 100 with those
						// limits read as percentiles. The defaults are stored under literal keys
						// that must match what MonitorGC reads.
						od.addDefaultToMap("Continuous X Axis", new Boolean(true));
						od.addDefaultToMap("Graph type -large dataset", new Integer(5));
						od.addDefaultToMap("Graph type -multiple datasets", new Integer(5));
							
						od.addDefaultToMap("Treat min max x as percentile", new Boolean(true));
						
						od.addDefaultToMap("lock min X", new Boolean(true));
						od.addDefaultToMap("min X", new Double(0));
						od.addDefaultToMap("lock max X", new Boolean(true));
						od.addDefaultToMap("max X", new Double(100));
						
						mgc.refreshGraphFromObjectDefaults();
					}
					this.setEditMode(EDITMODE_NONE);
				}				
				
				if (editMode == EDITMODE_NEWBNO) {
                   
					// The new BN is named, given a connection id derived from its name and added
					// to the metadata item. The local exBN shadows the field, so the view's target
					// BN does not change.
					if ( mdi != null) {

						ExtendedBN exBN = ExtendedBN.createExtendedBN(this.connModel);
						exBN.setName( new NameDescription("New Risk Object", "New Risk Object"));
						exBN.setConnID(this.connModel.generateNewEbnConnId(exBN.getName().getShortDescription()));
						mdi.addExtendedBN(exBN, this.connModel, true);

						// Moves any grouping already tied to the new BN to the click point. If
						// none exists yet, the loop does nothing and the grouping's position is
						// left as is.
						List cos = getCanvassObjConnectedToObject(exBN);
						for (int i = 0; i < cos.size(); i++) {
							if(cos.get(i) instanceof CanvassObjectGrouping){
								CanvassObjectGrouping selco = (CanvassObjectGrouping) cos.get(i);
								selco.moveToPosition(e.getX(), e.getY());

							}
						}

					}
					this.setEditMode(EDITMODE_NONE);
				}				
				
				// add label or picture to the pane
				if (diagramObject == null) {

					this.stopCreatingLink(true);

					CanvassObject cl = null;

					switch (editMode) {

					case EDITMODE_NEWLABEL:
						// Default label is 100 by 60 at the click, scaled by the zoom factors.
						cl = new CanvassLabel("New Label", new Rectangle2D.Double(e
								.getX(), e.getY(), 100 * zoomFactorWidth, 60 * zoomFactorHeight));
						CanvassLabel newLabel = (CanvassLabel) cl;
						newLabel.useDefaultFont();
						newLabel.setDisplaySizeWarnings(false);
						newLabel.setHorizontialJustification(1);
						newLabel.setVerticalJustification(4);
						break;
					case EDITMODE_NEWPICTURE:
						cl = new CanvassPicture();
						CanvassPicture cp = (CanvassPicture) cl;
						ImageIcon pictureIcon = cp
								.showDialogForImageSelection(true);
						// A cancelled image dialog creates nothing and leaves picture mode.
						if (pictureIcon == null) {
							cl = null;
							this.setEditMode(EDITMODE_NONE);
							break;
						}
						cp.moveToPosition(e.getX(), e.getY());
						break;
					}

					if (cl != null) {

						cl.getBorderStyle().setColour(Color.lightGray);

						// add this to the canvass, the returned object is so
						// for future use if required
						CanvassObjectGrouping newCog = (CanvassObjectGrouping) addCanvassObject(cl);
						newCog.setSelected(true);

						// add this object to the component selection array
						addToHotSpotPanelSelection(newCog);
						this.setEditMode(EDITMODE_NONE);
					}
				}

				// the start of an egde connection or adding and edge
				if (this.getEditMode() == EDITMODE_NEWEDGE) {

					// called to find objects under mouse on mouse click,
					// diagramObject is not reliable
					List hits = this.getAllCanvassObjects(e.getX(), e.getY());
					for (int i = 0; i < hits.size(); i++) {
						if (!(hits.get(i) instanceof CanvassLine)) {
							diagramObject = (CanvassObject) hits.get(i);
						}
					}

					if (linkBeingCreated == null) { // first select of edge

						if (diagramObject != null
								&& (diagramObject instanceof CanvassLabel)) {

							startCreatingLink(diagramObject, e);
						} else {
							this.setEditMode(EDITMODE_NONE);
						}
					} else { // completing creating link

						boolean successfullyCreated = createNewLink(
								linkBeingCreated, linkBeingCreated
										.getStartOfLineAnchourObject(),
								diagramObject);
						stopCreatingLink(!successfullyCreated); // when
																// successfully
																// created we want
																// the linkanchor
																// to be removed
																// rather than the
																// line, thus the
																// different case
						this.setEditMode(EDITMODE_NONE);

					}

				}

			}
		} catch (Exception ex) {
			ex.printStackTrace(Environment.err());
		}

		// The incoming parameter is replaced by the canvas's own selection, so the buttons reflect
		// what is actually selected after this click's changes.
		listOfSelectedDiagramObjects = this.getAllSelectedCanvassObjects();
		updateNodeToolbarButtons(listOfSelectedDiagramObjects);

	}
    
    /**
     * Looks inside each selected grouping. A second object tied to an ExtendedBN disables all five
     * buttons and stops. One such object enables only the first button. Labels without a BN enable
     * the second and third, and anything else enables only the second. A null or empty list
     * disables all.
     */
    public void updateNodeToolbarButtons(List<CanvassObject> listOfSelectedCanvassObjects){
		
		if(listOfSelectedCanvassObjects != null && !listOfSelectedCanvassObjects.isEmpty()){
			boolean oneRiskObject = false;
			boolean label = false;
			for(CanvassObject topObject : listOfSelectedCanvassObjects){
				if (topObject instanceof CanvassObjectGrouping){
                    List<CanvassObject> objects = ((CanvassObjectGrouping) topObject).getCanvassObjects(true, true);    
					for(CanvassObject object : objects){
						if(object.getConnObject() != null && object.getConnObject() instanceof ExtendedBN){
							if(!oneRiskObject)
								oneRiskObject = true;
							else{
								MinervaMainFrame.getInstance().setNodeButtonsEnabled(false, false, false, false, false);
								return;
							}
						}else if(object instanceof CanvassLabel){
							label = true;
						}
					}
						
					
				}
			}
			if(oneRiskObject){
				MinervaMainFrame.getInstance().setNodeButtonsEnabled(true, false, false, false, false);
			}else if(label){
				MinervaMainFrame.getInstance().setNodeButtonsEnabled(false, true, true, false, false);
			}else{
				MinervaMainFrame.getInstance().setNodeButtonsEnabled(false, true, false, false, false);
			}
		}else {
			MinervaMainFrame.getInstance().setNodeButtonsEnabled(false, false, false, false, false);

		}
	}


	/**
	 * Adds items at positions counting up from 0, so the view's own entries appear at the top in
	 * the order added. Node entries appear when the clicked object is tied to an ExtendedNode,
	 * graph entries when its grouping holds an AdvancedGraph, and cut, copy and paste in every
	 * view except MDIViewDC.
	 */
	public void popupMenuOpened(DiagramCanvassEvent dce, JPopupMenu menu, List selCOs, CanvassObject co) {

		int menuPositionToAdd = 0;
		List extendedNodes = new ArrayList();
		List advancedGraphs = new ArrayList();

		if (co != null) {
			// Only the first node found drives the submenu, but its entries do not refer to it
			// directly.
			List objects = co.getAllConnectedObjects(true,false);
			for (int i=0; i < objects.size(); i++) {
				if (objects.get(i) instanceof ExtendedNode) {
					extendedNodes.add(objects.get(i));
				}
			}

			if (co instanceof CanvassObjectGrouping) {
				CanvassObjectGrouping cog = (CanvassObjectGrouping) co;

				List cos = cog.getCanvassObjects(true, false);
				for (int i = 0; i < cos.size(); i++) {
					CanvassObject selCo = (CanvassObject) cos.get(i);
					if (selCo instanceof AdvancedGraph) {
						advancedGraphs.add(selCo);
					}

				}
			}
		}

		if (extendedNodes.size() > 0) {
			ExtendedNode exn = (ExtendedNode) extendedNodes.get(0);
			JMenu jMenuDisplayMonitor = new JMenu("Display Risk Graph");
			jMenuDisplayMonitor.setMnemonic(KeyEvent.VK_G);
			JMenuItem jMenuOnMonitorPanel = new JMenuItem("on Risk Graph Panel");
			jMenuOnMonitorPanel.setName("createMonitorOnProbPanel");
			jMenuOnMonitorPanel.setMnemonic(KeyEvent.VK_P);
			jMenuDisplayMonitor.add(jMenuOnMonitorPanel);

			JMenuItem jMenuOwnWindow = new JMenuItem("in Own Window");
			jMenuOwnWindow.setName("createMonitorInOwnWindow");
			jMenuOwnWindow.setMnemonic(KeyEvent.VK_O);
			jMenuDisplayMonitor.add(jMenuOwnWindow);

			JMenuItem jMenuInGraphView = new JMenuItem("on Risk Map");
			jMenuInGraphView.setName("createMonitorOnGraphView");
			jMenuInGraphView.setMnemonic(KeyEvent.VK_M);
			jMenuDisplayMonitor.add(jMenuInGraphView);

			jMenuDisplayMonitor.addSeparator();

			JMenuItem jMenuCloseGraph = new JMenuItem("Close Graph");
			jMenuCloseGraph.setName("closegraph");
			jMenuCloseGraph.setMnemonic(KeyEvent.VK_C);
			jMenuDisplayMonitor.add(jMenuCloseGraph);

			addPopupMenu(jMenuDisplayMonitor, menuPositionToAdd++);
			
			JMenuItem jMenuDisplaySummaryStatistics = new JMenuItem("Display Summary Statistics");
			jMenuDisplaySummaryStatistics.setName("createMonitorInOwnWindowWithSummaryStatistics");
			
			addPopupMenuItem(jMenuDisplaySummaryStatistics, menuPositionToAdd++);
		}

		if (advancedGraphs.size() > 0) {
			JMenu jMenuProbGraph = new JMenu("Risk Graph");
			jMenuProbGraph.setMnemonic(KeyEvent.VK_G);

			// The shared monitor items are copied in, with submenus and plain items added to this
			// menu the same way.
			List menuItems = MonitorGC.getMonitorMenuItems();
			for (int i = 0; i < menuItems.size(); i++) {
				Object o = menuItems.get(i);
				if (o instanceof JMenu) {
					jMenuProbGraph.add((JMenu) o);
				}
				if (o instanceof JMenuItem) {
					jMenuProbGraph.add((JMenuItem) o);
				}
			}
			addPopupMenu(jMenuProbGraph, menuPositionToAdd++);

		}
		if (!(this instanceof MDIViewDC)) {
			// add options for cut, copy and paste

			if (selCOs.size() > 0) {
				JMenuItem jmiCut = new JMenuItem("Cut");
				jmiCut.setName("Cut");
				jmiCut.setMnemonic(KeyEvent.VK_T);
				jmiCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
				addPopupMenuItem(jmiCut);

				JMenuItem jmiCopy = new JMenuItem("Copy");
				jmiCopy.setName("Copy");
				jmiCopy.setMnemonic(KeyEvent.VK_C);
				jmiCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
				addPopupMenuItem(jmiCopy);
			}

			jmiPaste.setName("Paste");
			jmiPaste.setMnemonic(KeyEvent.VK_E);
			jmiPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
			addPopupMenuItem(jmiPaste);
			// Paste is enabled when the clipboard holds items, then limitFreeTrialViewDC may
			// disable it again, so the trial rule wins.
			jmiPaste.setEnabled(ccb.getItems().size()>0);
            limitFreeTrialViewDC();
		}
		
		
	}



	public void canvassLineAutoAnchoured(DiagramCanvassEvent dce, CanvassLine cl,
			boolean startOfline, boolean endOfLine, CanvassObject targetCO, CanvassObject previousCO) {
	}

	/**
	 * Each deleted object is cast to CanvassObjectGrouping. Lines inside are cleaned up through
	 * removeLineObject, which also drops their message passing links from the model, and lines
	 * anchored to labels inside are removed. Each distinct BN whose grouping was deleted is then
	 * removed from the metadata item. Finally the toolbar is refreshed from the selection minus
	 * the deleted objects.
	 */
	public void canvassObjectDeleted(DiagramCanvassEvent dce, List deletedCanvassOjects) {
		try {

			List exBnsRemoved = new ArrayList();
			for (int i = 0; i < deletedCanvassOjects.size(); i++) {
				CanvassObjectGrouping cog = (CanvassObjectGrouping) deletedCanvassOjects.get(i);
				Object connObject = cog.getConnObject();
				if (connObject instanceof ExtendedBN) {
					if (!exBnsRemoved.contains(connObject)) {
						exBnsRemoved.add(connObject);
					}
				}

				// we need to remove own links created using message passing
				// links etc, these may or may not be deleted in the below so would
				// not normally be removed from the model
				// first get a list of all objects within the object being deleted
				List objectsWithinGroup = cog.getCanvassObjects(true, true);
				for (int m = 0; m < objectsWithinGroup.size(); m++) {
					CanvassObject co = (CanvassObject) objectsWithinGroup.get(m);

					if (co instanceof CanvassLine) {
						removeLineObject((CanvassLine) co);
					} else if (co instanceof CanvassLabel) {
						this.removeAllLinesAnchouredToCanvassObject(co);
					}
				}

			}

			// remove exbns not needed anymore from the model
			if (this.mdi != null) {
				this.mdi.removeExtendedBNs(exBnsRemoved, this.connModel, true);
			}

		} catch (ModelException e) {
			e.printStackTrace(Environment.err());
		}
		List selected = this.getAllSelectedCanvassObjects();
		selected.removeAll(deletedCanvassOjects);
		updateNodeToolbarButtons(selected);
	}

	public void canvassObjectPropertiesDialogOpened(DiagramCanvassEvent dce,
			GenericDialogGC dialog, List selCOs) {
	}

	public void menuItemSelected(DiagramCanvassEvent dce, JMenuItem jmi, List selCOs,
			CanvassObject co) {
	}

	public void pasteOccured(DiagramCanvassEvent dce, Map objectsSelectedBeforePasted,
			List objectsPasted, CanvassClipboard.ClipboardItem ccbi) {
	}

	public void pasteAboutToOccur(DiagramCanvassEvent dce, DiagramCanvas srcDC,
			CanvassClipboard.ClipboardItem ccbi) {
	}

	public void keyPressed(DiagramCanvassEvent dce, KeyEvent ke, List selCOs, boolean held) {

	}



	public void extendedNodeReplaced(ExtendedBNEvent ebne, ExtendedNode oldNode,
			ExtendedNode newNode, ExtendedBN ebn) {
	}

	public void CanvassObjectPropertiesDialogClosed(DiagramCanvassEvent dce, GenericDialogGC gd,
			List selCOs) {

	}

	public void extendedNodePasted(ExtendedBNEvent ebne, ExtendedBN sourceEXBN,
			ExtendedNode sourceNode, ExtendedNode exNode) {

	}

	public void extendedNodeAboutToBeCut(ExtendedBNEvent ebne, ExtendedBN sourceEXBN,
			int targetEXNodeID, int sourceEXNodeID, String nameCounter) {
		
	}

	/**
	 * Each element is used as a connected object, and every canvas object tied to it is selected,
	 * so one model object can select several canvas objects.
	 */
	public void selectAllCOsConnectedToSelectedObjects(List selectedObjects) {
		
		for(int i=0; i < selectedObjects.size(); i++) {
			Object o = selectedObjects.get(i);
			List cos = getCanvassObjConnectedToObject(o);
			for(int j=0; j < cos.size(); j++) {
				CanvassObject co = (CanvassObject) cos.get(j);
				co.setSelected(true);
			}
		}
		
		
		
	}

	/**
	 * Syncs the whole diagram with the metadata item while refresh is suppressed: add missing BN
	 * groupings, remove groupings of BNs gone from the model, remove stale link lines, then redraw
	 * links. Link redraw is skipped while an edge is being drawn.
	 */
	public void reconfigureForMetaDataItem(MetaDataItem mdi, Model m) {
		//Check which BNOs need to be added
		setDoNotRefresh(true);
		
		ensureBNOsHaveRepresentationOnDiagram();
		
		removeUnconnectedBNORepresentations();

		removeUnconnectedMessageParseLinkCOs();

		if (this.linkBeingCreated == null) {
			configureMessageParseLinks(m);
		}		
		
		setDoNotRefresh(false);
		
	}
	
	/**
	 * Each BN in the metadata list with no canvas object gets a new grouping at x=20, stacked
	 * below everything already drawn. The lowest bottom edge is found once, at the first missing
	 * BN: with a lowest edge of 300, the first grouping goes to y=320, and a 60-high one moves the
	 * next to y=400.
	 */
	private void ensureBNOsHaveRepresentationOnDiagram(){
		double currentYPos = 0.0;
		List extendedBNs = this.mdi.getConnExtendedBNList().getExtendedBNs();
		for (int i = 0; i < extendedBNs.size(); i++) {
			ExtendedBN exBN = (ExtendedBN) extendedBNs.get(i);
			List cos = this.getCanvassObjConnectedToObject(exBN);
			if (cos.size() < 1) {
				if (currentYPos == 0) { // calculate current maximum drawing
                    // level for already added risk objects
					List allCos = this.getAllCanvassObjects();
					for (int j = 0; j < allCos.size(); j++) {
						CanvassObject co = (CanvassObject) allCos.get(j);
						double maxY = co.getY() + co.getHeight();
						if (maxY > currentYPos)
							currentYPos = maxY;
					}
					currentYPos += 20;
				}

				// Displays and configures the new canvass for use (ensuring defaults
																		// are added)
				CanvassObject co = this.configureForExtendedBN(exBN, null);

				co.moveToPosition(20, currentYPos);

				this.addCanvassObject(co);
				currentYPos += co.getHeight() + 20;
			}
			
		}
		
	}
	
	private void removeUnconnectedBNORepresentations(){
		// Events are off while stale groupings go. A grouping is stale when its BN is missing from
		// connModel's BN list.
		this.setFireEvents(false);
		List allCanvassObjects = this.getAllCanvassObjects();
		for (int i = 0; i < allCanvassObjects.size(); i++) {
			CanvassObject co = (CanvassObject) allCanvassObjects.get(i);
			if (co.getConnObject() instanceof ExtendedBN
					&& co instanceof CanvassObjectGrouping) {
				ExtendedBN exBN = (ExtendedBN) co.getConnObject();
				if (!this.connModel.getExtendedBNList().getExtendedBNs().contains(exBN))
					this.removeCanvassObject(co);
			}
		}
		this.setFireEvents(true);
	}
    
    // Removes the canvass objects representing links between nodes in different risk objects that are no longer in the model.
	public void removeUnconnectedMessageParseLinkCOs() {
		// Events are switched off and back on even when there is no model and nothing is removed.
		this.setFireEvents(false);
		if (this.connModel != null) {
			List cos = this.getAllCanvassObjects();
			for (int i = 0; i < cos.size(); i++) {
				CanvassObject co = (CanvassObject) cos.get(i);
				if (co.getConnObject() instanceof MessagePassingLinks) {
					if (!this.connModel.getMessagePassingLinks().contains((MessagePassingLinks) co.getConnObject())) {
						this.removeCanvassObject(co);
					}
				}
			}
		}
		this.setFireEvents(true);
	}

	/**
	 * Only switches off control points on every line; selection itself is not changed.
	 */
	protected void makeAllLinesUnselectable() {
		List cos = getAllCanvassObjects();
		for (int i = 0; i < cos.size(); i++) {
			if (cos.get(i) instanceof CanvassLine) {
				CanvassLine cl = (CanvassLine) cos.get(i);
				cl.setActiveControlPoints(false);
			}
		}

	}

	/**
	 * Re-selects the toolbar button for the current edit mode, then the one for the canvas mode. A
	 * canvas mode other than 10000 or 100001 leaves the name from the first switch, so the
	 * edit-mode button is simply selected again.
	 */
	public void configureToolbarButtons() {

		String name = "";
		switch (editMode) {
		case EDITMODE_NEWLABEL:
			name = "addLabel";
			break;
		case EDITMODE_NEWPICTURE:
			name = "addPicture";
			break;
		case EDITMODE_NEWNODE:
			name = "createNode";
			break;
		case EDITMODE_NEWEDGE:
			name = "createEdge";
			break;
		case EDITMODE_NEWBNO:
			name = "createBNO";
			break;
		default:
			name = "mousePointer";
		}

		// get the coresponding tool bar button
		JToggleButton button = findButtonWithName(name);
		if (button != null) {
			button.setSelected(true);
		}

		switch (mode) {
		case 10000:
			name = "mousePointer";
			break;
		case 100001:
			name = "zoom";
			break;

		}

		button = findButtonWithName(name);
		if (button != null) {
			button.setSelected(true);
		}

	}

	/**
	 * Returns the first button whose name equals the given name, or null if none matches.
	 */
	private JToggleButton findButtonWithName(String name) {
		JToggleButton button = null;
		for (int i = 0; i < connectedButtons.size(); i++) {
			button = (JToggleButton) connectedButtons.get(i);
			if (button.getName().equals(name)) {
				return button;

			}
		}
		return null;
	}

	/**
	 * Unhooks the monitor in both directions, so it gets no more canvas events and no longer calls
	 * back into this view.
	 */
	public void monitorDestroyed(MonitorGC mgce) {
		
		this.removeDiagramCanvassListener(mgce);
		mgce.setMonitorViewListener(null);
		
	}

	

	public void extendedBNLearnt(ExtendedBNEvent ebne) {
		
	}

    /**
     * In a free trial paste is always disabled, overriding the clipboard check made when the popup
     * opens.
     */
    public void limitFreeTrialViewDC() {
        AbstractButton[] elementsToDisable = new AbstractButton[]{jmiPaste};
        for (AbstractButton abs : elementsToDisable) {
            if (null != abs) {
        	abs.setEnabled(!Environment.getProductInstance().isFreeTrial());
            }
        }
    }
}

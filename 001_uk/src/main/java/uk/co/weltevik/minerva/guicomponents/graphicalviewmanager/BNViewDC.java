/*
 * Draws one ExtendedBN as a diagram of node groupings joined by arrowed parent-to-child lines, and
 * keeps the diagram and the network in step in both directions. A constructor fills the canvas in
 * one of three ways: an automatic level-based layout, positional aesthetics lists, or a copy of
 * another canvas's groupings. It then registers for network events. Canvas actions such as
 * deleting, pasting, observation menu items and properties dialogs are written into the ExtendedBN
 * and the connected Model, while node and model events update labels, styling and lines here.
 * Observation labels, node-property icons and lines bridging hidden nodes carry transitive ids, so
 * each kind is removed and rebuilt as a whole.
 */
package uk.co.weltevik.minerva.guicomponents.graphicalviewmanager;

import com.valsafen.api.io.JSONAdapter;
import com.valsafen.api.io.XMLAdapter;
import com.valsafen.api.model.CalculationResult;
import com.valsafen.api.model.DataSet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraph;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassArrowHead;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassClipboard;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLine;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPicture;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DCFileHandler;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvassEvent;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogPluginGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginCLApperance;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginConstantLinkMapping;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginExNodeProperties;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNPTEditor;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNodeStatesGenerator;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNodeVariables;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNotes;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginQuestionNodeMapping;
import uk.co.weltevik.minerva.guicomponents.monitors.MonitorDefaultsFactory;
import uk.co.weltevik.minerva.guicomponents.monitors.MonitorGC;
import uk.co.weltevik.minerva.guicomponents.util.ValsaFenFileChooser;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.guicomponents.util.ProgressBarDialog;
import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.MessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.questionnaire.Answer;
import uk.co.weltevik.minerva.model.questionnaire.AnswerNotFoundException;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireList;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.ObservationNotFoundException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.reports.NodeDetailsCSVExporter;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Inherited state used throughout: exBN is the network shown, connModel is the Model that holds
 * scenarios, questionnaires and stored results, and graphicalViewManager supplies the node
 * monitors. Most methods read exBN and connModel, so both must be set before any layout or label
 * work runs.
 */
public class BNViewDC extends ViewDC {
	
	
	
	/**
	 * Pastes of this many objects or more run on background threads behind a progress dialog,
	 * unless the debug property is true. Smaller pastes run directly on the calling thread.
	 */
	private static final int NUMBER_OF_PASTE_ITEMS_THRESHOLD = 25;

	/**
	 * When true, nodes whose visible flag is false are still drawn and no bridging lines are made
	 * around them. The flag is read only by configureDummyNodes, so changing it has no effect
	 * until that method runs again.
	 */
	private boolean showInvisible = false;
	/**
	 * Dialog most recently passed to canvassObjectPropertiesDialogOpened. extendedNodeReplaced
	 * walks its plugins to point them at a replacement node. It stays null until a properties
	 * dialog has been opened on this view.
	 */
	private GenericDialogGC lastOpenedGenericDialogGC = null;
	
	/**
	 * Toolbar images for the two create buttons, loaded once per class from resources beside this
	 * class. setup assigns them to the buttons as the normal, selected/pressed and disabled icons.
	 */
	static ImageIcon ADD_NODE_BUTTON = new ImageIcon(BNViewDC.class.getResource("images/nodeTool_uh.jpg"));
	static ImageIcon ADD_NODE_BUTTON_PRESSED = new ImageIcon(BNViewDC.class.getResource("images/nodeTool_h.jpg"));
	static ImageIcon ADD_NODE_BUTTON_DISABLED = new ImageIcon(BNViewDC.class.getResource("images/nodeTool_dis.jpg")); 
	static ImageIcon ADD_SIMULATION_NODE_BUTTON = new ImageIcon(BNViewDC.class.getResource("images/nodeSimulationTool_uh.jpg"));
	static ImageIcon ADD_SIMULATION_NODE_BUTTON_PRESSED = new ImageIcon(BNViewDC.class.getResource("images/nodeSimulationTool_h.jpg"));
	static ImageIcon ADD_SIMULATION_NODE_BUTTON_DISABLED = new ImageIcon(BNViewDC.class.getResource("images/nodeSimulationTool_dis.jpg")); 
        
       
	
	
	/**
	 * Small pictures used as node-property tags by configureNodePropertiesLabels. The NPTICON
	 * images show how a node's table is filled (chosen from getFunctionMode), the NODETYPE images
	 * show the node's exact class, and the NPT_SOURCE images reflect getNptSource.
	 */
	static ImageIcon INPUTNODE_GRAPHIC = new ImageIcon(BNViewDC.class.getResource("images/inputNode.jpg"));
	static ImageIcon OUTPUTNODE_GRAPHIC = new ImageIcon(BNViewDC.class.getResource("images/outputNode.jpg"));
	static ImageIcon DDNODE_GRAPHIC = new ImageIcon(BNViewDC.class.getResource("images/ddNode.jpg"));
	static ImageIcon TARGETVALUE_GRAPHIC = new ImageIcon(BNViewDC.class.getResource("images/targetValue.jpg"));
	static ImageIcon OBS_GRAPHIC = new ImageIcon(BNViewDC.class.getResource("images/obs.jpg"));
	static ImageIcon REAPPLY_FUNCTION_GRAPHIC = new ImageIcon(BNViewDC.class.getResource("images/functionNotDefined.jpg"));
	static ImageIcon NODETYPE_L = new ImageIcon(BNViewDC.class.getResource("images/nodeType_L.jpg"));
	static ImageIcon NODETYPE_B = new ImageIcon(BNViewDC.class.getResource("images/nodeType_B.jpg"));
	static ImageIcon NODETYPE_CI = new ImageIcon(BNViewDC.class.getResource("images/nodeType_CI.jpg"));
	static ImageIcon NODETYPE_R = new ImageIcon(BNViewDC.class.getResource("images/nodeType_R.jpg"));
	static ImageIcon NODETYPE_II = new ImageIcon(BNViewDC.class.getResource("images/nodeType_II.jpg"));
	static ImageIcon NODETYPE_DR = new ImageIcon(BNViewDC.class.getResource("images/nodeType_DR.jpg"));
	static ImageIcon NPTICON_MANUAL = new ImageIcon(BNViewDC.class.getResource("images/npticon_manual.jpg"));
	static ImageIcon NPTICON_EXPRESSION = new ImageIcon(BNViewDC.class.getResource("images/npticon_expression.jpg"));
	static ImageIcon NPTICON_PARTITION = new ImageIcon(BNViewDC.class.getResource("images/npticon_partionedTable.jpg"));
	static ImageIcon NPTICON_UNEDITABLE = new ImageIcon(BNViewDC.class.getResource("images/npticon_uneditable.jpg"));
	static ImageIcon NPT_SOURCE_D = new ImageIcon(BNViewDC.class.getResource("images/nptSource_D.jpg"));
	static ImageIcon NPT_SOURCE_K = new ImageIcon(BNViewDC.class.getResource("images/nptSource_K.jpg"));
	static ImageIcon NPT_SOURCE_M = new ImageIcon(BNViewDC.class.getResource("images/nptSource_M.jpg"));
	
	// layer holding the observation labels
	DiagramCanvas.Layer observationLabelLayer = new DiagramCanvas.Layer("Observations", true);
	
	/**
	 * Transitive ids tag generated canvas objects by kind, so removeTransitiveObjects can clear
	 * one kind in a single call. configureObservationLabels looks for ALL_TRANSATIVE on ordinary
	 * node objects. Any id outside 1 to 3 makes configureTransitiveObjects rebuild all three
	 * kinds.
	 */
	public final static int ALL_TRANSATIVE = -1;
	public final static int TRANSITIVE_DUMMY_NODE_LINES = 1;
	public final static int TRANSITIVE_OBSERVATION_LABELS = 2;
	public final static int TRANSITIVE_NODE_PROPERTIES_LABELS = 3;
	public final static int TRANSITIVE_MONITORS = 4;
	public final static int TRANSITIVE_EXPRESSIONS = 5;
	
	
	/**
	 * Horizontal modes for layoutExtendedBN. ALIGN_LEFT starts every row at x=20. The two centre
	 * modes indent shorter rows, and CENTER_OF_PARENTS then shifts nodes relative to their parents
	 * on neighbouring levels.
	 */
	private int LAYOUT_ALIGN_LEFT = 0;
	private int LAYOUT_ALIGN_CENTER = 1;
	private int LAYOUT_ALIGN_CENTER_OF_PARENTS = 2;
	
	/**
	 * Chooses which end of the level list holds nodes without children. With TOP they stay in
	 * level 0, the first row drawn. With BOTTOM every new level is inserted at the front, so they
	 * end up in the last level.
	 */
	private int LAYOUT_NO_CHILDREN_TOP = 0;
	private int LAYOUT_NO_CHILDREN_BOTTOM = 1;
	
	/**
	 * Search directions for findGapInRanges. The code compares them only for equality, so only
	 * their being distinct matters.
	 */
	private int SEARCH_POS = 0;
	private int SEARCH_NEG = 1;
	private int SEARCH_POS_NEG = 3;
	
	
	/**
	 * True only while _pasteOccured runs. extendedNodeEventFired ignores every node event during
	 * that time, and the paste rebuilds labels and icons itself once the network has been updated.
	 */
	private boolean inPaste = false;
	
	
        /**
         * Create-node toggle buttons, added to the view's connected buttons in setup.
         * limitFreeTrialBNViewDC disables both in free-trial mode.
         */
        JToggleButton jToggleButtonCreateNode = new JToggleButton();
        JToggleButton jToggleButtonCreateSimNode = new JToggleButton();
    
	/**
	 * This contructor will construct the default layout for the supplied Extended
	 * BN.
	 */
	public BNViewDC(Model m, ExtendedBN exBN, GraphicalViewManagerGC gvc){
		// setup must come first, because it assigns exBN and connModel, which
		// configureForExtendedBN and every label method read.
		super(gvc);
		
                setup(m, exBN);
		// Only these three kinds are registered as transitive for the view; the monitor and
		// expression ids are not passed.
		setTransitiveObjectIDs(new int[]{TRANSITIVE_DUMMY_NODE_LINES, TRANSITIVE_OBSERVATION_LABELS, TRANSITIVE_NODE_PROPERTIES_LABELS});
		configureForExtendedBN(m, exBN);
		exBN.addExtendedBNListener(this);
		// Called after layout and edge creation, so it reaches every line that was just added.
		makeAllLinesUnselectable();
		
		
	}
	
	/**
	 * This constructor will take a DiagramCanvas supplied and 
	 * attempt to load all the objects in to this DiagramCanvas. This
	 * means all the nodes are loaded in with exactly this layout.
	 */
	public BNViewDC(DiagramCanvas dc, Model m, ExtendedBN exBN, GraphicalViewManagerGC gvc){
		super(gvc);
		setup(m, exBN);
		setTransitiveObjectIDs(new int[]{TRANSITIVE_DUMMY_NODE_LINES, TRANSITIVE_OBSERVATION_LABELS, TRANSITIVE_NODE_PROPERTIES_LABELS});
		// Each grouping of the supplied canvas is added as it stands, keeping its positions and
		// styles. No layout, edge building or transitive-object rebuilding runs in this
		// constructor.
		for(int i = 0 ; i < dc.getCanvassObjectGroupings().size() ; i++){
			CanvassObjectGrouping cog = (CanvassObjectGrouping)dc.getCanvassObjectGroupings().get(i);
			addCanvassObject(cog);
		}
		exBN.addExtendedBNListener(this);
		makeAllLinesUnselectable();
		
	}
	
	/**
	 * This constructor takes a list of aesthetics and configures the BNView in
	 * line with the aesthetics
	 */
	public BNViewDC(List aesthetics, Model m, ExtendedBN exBN, GraphicalViewManagerGC gvc){
		super(gvc);
		setup(m, exBN);
		setTransitiveObjectIDs(new int[]{TRANSITIVE_DUMMY_NODE_LINES, TRANSITIVE_OBSERVATION_LABELS, TRANSITIVE_NODE_PROPERTIES_LABELS});
		// Positions, colours and size all come from the aesthetics lists, and edges are then drawn
		// from the network's parent relationships.
		layoutExtendedBNWithAesthetics(aesthetics, exBN);
		exBN.addExtendedBNListener(this);
		makeAllLinesUnselectable();
		
		
	}
	
	
	
	/**
	 * This method takes the facilities which all THDView's must 
	 * have and 'sets them up'.
	 * 
	 * @param m our Model
	 * @param exBN our extendedBN
	 */
	private void setup(Model m, ExtendedBN exBN){
		// exBN and connModel are inherited fields. Nearly every other method here reads them,
		// which is why setup runs first in every constructor.
		this.exBN = exBN;
                setConnModel(m);
		
		// Both toggle buttons are styled the same way: no border, no focus painting, and separate
		// selected, pressed and disabled images. Their setName values are what tell them apart.
		jToggleButtonCreateNode.setIcon(ADD_NODE_BUTTON);
		jToggleButtonCreateNode.setSelectedIcon(ADD_NODE_BUTTON_PRESSED);
		jToggleButtonCreateNode.setFocusPainted(false);
		jToggleButtonCreateNode.setPressedIcon(ADD_NODE_BUTTON_PRESSED);
		jToggleButtonCreateNode.setDisabledIcon(ADD_NODE_BUTTON_DISABLED);
		jToggleButtonCreateNode.setBorder(null);
		jToggleButtonCreateNode.setHorizontalAlignment(SwingConstants.CENTER);
		jToggleButtonCreateNode.setName("createNode");
		jToggleButtonCreateNode.setToolTipText("Create a new node");
		
		getConnectedButtons().add(jToggleButtonCreateNode);
		
		//making the simulation nodes buttons
		jToggleButtonCreateSimNode.setIcon(ADD_SIMULATION_NODE_BUTTON);
		jToggleButtonCreateSimNode.setSelectedIcon(ADD_SIMULATION_NODE_BUTTON_PRESSED);
		jToggleButtonCreateSimNode.setFocusPainted(false);
		jToggleButtonCreateSimNode.setPressedIcon(ADD_SIMULATION_NODE_BUTTON_PRESSED);
		jToggleButtonCreateSimNode.setDisabledIcon(ADD_SIMULATION_NODE_BUTTON_DISABLED);
		jToggleButtonCreateSimNode.setBorder(null);
		jToggleButtonCreateSimNode.setHorizontalAlignment(SwingConstants.CENTER);
		jToggleButtonCreateSimNode.setName("createSimNode");
		jToggleButtonCreateSimNode.setToolTipText("Create a new simulation node");
		
		getConnectedButtons().add(jToggleButtonCreateSimNode);

		
                  
		// The observation layer is added here, so configureObservationLabels can later move label
		// groupings onto it.
		addLayer(observationLabelLayer);
                // Runs last, so the buttons it may disable already have their icons and names.
                limitFreeTrialBNViewDC();
	}
	
	/**
	 * Destroys this view and stops listening to the ExtendedBN.
	 */
	@Override
	public void destroy() {
		// Removes the listener after the base teardown. The null check covers a view whose network
		// was set to null through setExBN.
		super.destroy();
		if (exBN != null) {
			exBN.removeExtendedBNListener(this);
		}
	}
	
	/**
	 * This returns our ExtendedBN.
	 * @return ExtendedBN
	 */
	public ExtendedBN getExBN() {
		return exBN;
	}
	
	/**
	 * This method sets up our extendedBN
	 */
	public void setExBN(ExtendedBN exBN) {
		// Only swaps the reference. The canvas is not rebuilt, and the listener registered in the
		// constructor stays on whichever network it was added to.
		this.exBN = exBN;
	}
	
	/**
	 * This method returns the connected object to the supplied DiagramCanvas
	 * @return Object
	 */
	@Override
	public Object getConnectedObject() {
		return exBN;
	}
	
	/**
	 * This method returns boolean value stating whether or not this BNViewDC
	 * is show invisible or not.
	 * @return boolean
	 */
	public boolean isShowInvisible() {
		return showInvisible;
	}
	
	/**
	 * This method is used to set if this BNViewDC should
	 * show invisible nodes or not.
	 */
	public void setShowInvisible(boolean showInvisible) {
		// Takes effect only on the next configureDummyNodes call; nothing is redrawn here.
		this.showInvisible = showInvisible;
	}
	
	/**
	 * This method can be used to configure the supplied Diagram Canvass
	 * for the supplied ExtendedBN. This is the same method in use when a 
	 * new BNView Diagram Canvass is supplied
	 * @param m our Model
	 */
	public void configureForExtendedBN(Model m, ExtendedBN exBN){
		setExBN(exBN);
		// Nodes without children form the top row, and nodes on the other levels are then shifted
		// relative to their parents.
		layoutExtendedBN(exBN, LAYOUT_NO_CHILDREN_TOP, LAYOUT_ALIGN_CENTER_OF_PARENTS);
		// 1 equals TRANSITIVE_DUMMY_NODE_LINES, so only node visibility and the bridging lines
		// around hidden nodes are set up here. Labels and icons wait until view settings are
		// available.
		configureTransitiveObjects(1, null);
	}
	
	/**
	 * This method configures the transitive objects for the type supplied. the 
	 * supplied values are all contained within this object e.g. TRANSITIVE_DUMMY_NODE_LINES
	 */
	public void configureTransitiveObjects(int type, ObjectDefaults viewSettings){
		// Ids 1 to 3 rebuild one kind. Any other value, such as ALL_TRANSATIVE,
		// TRANSITIVE_MONITORS or TRANSITIVE_EXPRESSIONS, rebuilds all three. viewSettings is used
		// only for the property icons; with null those icons are cleared and none are added.
		if(type == TRANSITIVE_DUMMY_NODE_LINES)
			configureDummyNodes();
		else if(type == TRANSITIVE_OBSERVATION_LABELS)
			configureObservationLabels();
		else if(type == TRANSITIVE_NODE_PROPERTIES_LABELS)
			configureNodePropertiesLabels(viewSettings);
		else{
			// In this branch, observation labels are rebuilt before the dummy-node lines and the
			// property icons.
			configureObservationLabels();
			configureDummyNodes();
			configureNodePropertiesLabels(viewSettings);
		}
	}
	
	/**
	 * Creates a CanvassLabel, adds it to the supplied grouping and returns it
	 * @return CanvassLabel
	 */
	public CanvassLabel addTransativeObjectToGraphView(String text, Color c, double x, double y, CanvassObjectGrouping cog) {
		// Height and font size are fixed, and only the width adapts to the text. A longer scenario
		// name or value therefore gives a wider label of the same height.
		int height = 15;
		int fontsize = 12;
		
		CanvassLabel clab = new CanvassLabel(text, x, y);
		clab.setFontSize(fontsize);
		// The width is measured after the font size is set, so it reflects size-12 text in the
		// label's own font.
		double requiredwidth = GUIComponent.calculateRequiredWidthOfTextField(clab.getLabelText(), clab.getLabelFont(), 0.0);
		clab.setFillColour(c);
		clab.setFilled(true);
		clab.setVisibleBorder(true);
		clab.getBorderStyle().setTransparancy(0.5F);
		clab.setTransparancy(0.8F);
		clab.setDropShadow(true);
		
		
		clab.setVerticalJustification(2);
		clab.makeSize(requiredwidth, height);
		clab.setBufferBetweenTextAndBorder(1);
		// Size is locked only after makeSize, so the measured width is the one kept.
		clab.setLockSize(true);
		cog.addNewCanvassObject(clab);
		return clab;
	}
	
	/**
	 * Creates a CanvassPicture, adds it to the supplied grouping and returns it
	 * @return CanvassPicture
	 */
	public CanvassPicture addTransativeObjectToGraphView(Image i, double x, double y, CanvassObjectGrouping cog){
		// The picture goes at the given point with no visible border and a locked size.
		// addTransitiveTag shifts it sideways afterwards.
		CanvassPicture cp = new CanvassPicture(i, x,y);
		cp.setLockSize(true);
		cp.setVisibleBorder(false);
		cog.addNewCanvassObject(cp);
		
		
		return cp;
	}
	
	/**
	 * This method configures the labels containing information about a node. For
	 * example the NPT expression icon.
	 */
	public void configureNodePropertiesLabels(ObjectDefaults viewSettings){
		// Old icons are cleared in two passes: first by transitive id, then any pictures still
		// nested in groupings. Rebuilding therefore starts from no icons.
		removeTransitiveObjects(TRANSITIVE_NODE_PROPERTIES_LABELS, false);
		removeSpuriousNodePropertyLabels(viewSettings);
		List cos = getAllCanvassObjects();
		if(viewSettings != null){
			for(int i = 0 ; i < cos.size() ; i++){
				CanvassObject co = (CanvassObject)cos.get(i);
				if(co.getConnObject() instanceof ExtendedNode){
					// position is the running x offset in pixels from the node's left edge. Each
					// icon added advances it by that icon's width, and it stays 0 when no icon
					// applies.
					int position = 0;
					CanvassObjectGrouping cog = null;
					ExtendedNode exn = (ExtendedNode)co.getConnObject();
					// One atomic grouping per node holds all its icons. It is attached to the
					// canvas only if at least one icon was added.
					cog = new CanvassObjectGrouping();
					cog.setAtomicCanvassObject(true);
					cog.setTransitive(TRANSITIVE_NODE_PROPERTIES_LABELS);
					cog.setLayerThisOccupies(getNodeLableLayer());
					// Function modes 0, 1 and 2 pick the manual, expression and partitioned-table
					// icons; any other mode keeps the uneditable icon. Every string from
					// getNPTPopulationMethodAsString is handed on as tooltip text.
					if(viewSettings.getDefaultValueAsBoolean("showExpressions", false) == true){
						ImageIcon image = NPTICON_UNEDITABLE;
						
						List s = exn.getNPTPopulationMethodAsString();
						
						if(exn.getFunctionMode() == 0)
							image = NPTICON_MANUAL;
						if(exn.getFunctionMode() == 1)
							image = NPTICON_EXPRESSION;
						if(exn.getFunctionMode() == 2)
							image = NPTICON_PARTITION;
						position = addTransitiveTag(image.getImage(), co, cog, position, s);
					}
					// Each flag is read with a default of false, so a setting missing from
					// viewSettings hides that icon.
					if(viewSettings.getDefaultValueAsBoolean("Input", false) == true){
						if(exn.isConnectableInputNode()){
							position = addTransitiveTag(INPUTNODE_GRAPHIC.getImage(), co, cog, position, "Input node");
						}
					}
					if(viewSettings.getDefaultValueAsBoolean("Output", false) == true){
						if(exn.isConnectableOutputNode()){
							position = addTransitiveTag(OUTPUTNODE_GRAPHIC.getImage(), co, cog, position, "Output node");
						}
					}
					if(viewSettings.getDefaultValueAsBoolean("Observation", false) == true){
						// A node counts as observed if any scenario holds an observation for it.
						// Unlike the observation labels, reportability is not checked here.
						ScenarioList sl = connModel.getScenarioList();
						List obs = sl.getObservationsConnectedToExtendedNode(exn.getId());
						if(obs.size()>0){
							position = addTransitiveTag(OBS_GRAPHIC.getImage(), co, cog, position, "Observation present in at least 1 scenario");
						}
						
					}
					// The reapply marker and the table-source icons below do not depend on any
					// viewSettings flag. They appear whenever the node's state calls for them,
					// provided viewSettings is not null.
					if(exn.isNptReCalcRequired()){
						position = addTransitiveTag(REAPPLY_FUNCTION_GRAPHIC.getImage(), co, cog, position, "NPT must be reapplied");
					}
					
					if(viewSettings.getDefaultValueAsBoolean("DynamicDiscretisation", false) == true){
						if(exn instanceof ContinuousEN){
							if(((ContinuousEN)exn).isDynamicallyDiscretisable()){
								position = addTransitiveTag(DDNODE_GRAPHIC.getImage(), co, cog, position, "Simulation node");
							}
						}
					}
					
					// Type icons compare exact classes, so a subclass of one of these node classes
					// gets no type icon.
					if(viewSettings.getDefaultValueAsBoolean("Labelled", false) == true){
						if(exn.getClass().equals(LabelledEN.class))
							position = addTransitiveTag(NODETYPE_L.getImage(), co, cog, position, "Nodetype: Labelled");
					}
					if(viewSettings.getDefaultValueAsBoolean("Boolean", false) == true){
						if(exn.getClass().equals(BooleanEN.class))
							position = addTransitiveTag(NODETYPE_B.getImage(), co, cog, position, "Nodetype: Boolean");
					}
					if(viewSettings.getDefaultValueAsBoolean("ContinuousInterval", false) == true){
						if(exn.getClass().equals(ContinuousIntervalEN.class))
							position = addTransitiveTag(NODETYPE_CI.getImage(), co, cog, position, "Nodetype: Continous Interval");
					}
					if(viewSettings.getDefaultValueAsBoolean("Ranked", false) == true){
						if(exn.getClass().equals(RankedEN.class))
							position = addTransitiveTag(NODETYPE_R.getImage(), co, cog, position, "Nodetype: Ranked");
					}
					if(viewSettings.getDefaultValueAsBoolean("IntegerInterval", false) == true){
						if(exn.getClass().equals(IntegerIntervalEN.class))
							position = addTransitiveTag(NODETYPE_II.getImage(), co, cog, position, "Nodetype: Integer Interval");
					}
					if(viewSettings.getDefaultValueAsBoolean("DiscreteReal", false) == true){
						if(exn.getClass().equals(DiscreteRealEN.class))
							position = addTransitiveTag(NODETYPE_DR.getImage(), co, cog, position, "Nodetype: Discrete Real");
					}
					
					// Sources 1, 2 and 3 are knowledge, data and mixed, as the tooltips show; any
					// other value adds no source icon.
					if(exn.getNptSource() == 1){
						position = addTransitiveTag(NPT_SOURCE_K.getImage(), co, cog, position, "Node probability table source: Knowledge");
					}
					if(exn.getNptSource() == 2){
						position = addTransitiveTag(NPT_SOURCE_D.getImage(), co, cog, position, "Node probability table source: Data");
					}
					if(exn.getNptSource() == 3){
						position = addTransitiveTag(NPT_SOURCE_M.getImage(), co, cog, position, "Node probability table source: Mix of knowledge and data");
					}
					
					// The icon grouping goes into the grouping that holds the node's object and is
					// moved to the front of that grouping's order.
					if(position > 0){
						CanvassObjectGrouping coCOG = getCanvassObjGroupContainingCanvassObj(co, false);
						coCOG.addNewCanvassObject(cog);
						coCOG.moveCanvassObjectToFrontOfGrouping(cog);
						cog.setLockSize(true);
					}
				}
				
			}
		}
	}
	
	/**
	 * this method removes the images which appear on the diagram canvas.
	 */
	private void removeSpuriousNodePropertyLabels(ObjectDefaults viewSettings){
		// Event firing is off while pictures are removed and switched back on afterwards.
		setFireEvents(false);
		List groupings = new ArrayList();
		// Iterates over a copy of the top-level groupings, so removals made in the loop do not
		// shift the indexes being walked.
		groupings.addAll(canvassObjectsGroupings);
		for(int i = 0 ; i < groupings.size() ; i++){
			CanvassObjectGrouping cog = (CanvassObjectGrouping)groupings.get(i);
			List internalCanvasObjectGroupings = cog.getCanvassObjectGroupings();
			for(int j = 0 ; j < internalCanvasObjectGroupings.size() ; j++){
				CanvassObjectGrouping cog2 = (CanvassObjectGrouping)internalCanvasObjectGroupings.get(j);
				// Every picture at any depth of each nested grouping is removed, not only pictures
				// tagged as node-property icons.
				List canvassObjectsList = cog2.getCanvassObjects(true, true);
				for(int kk = 0 ; kk < canvassObjectsList.size() ; kk++){
					CanvassObject co = (CanvassObject)canvassObjectsList.get(kk);
					if(co instanceof CanvassPicture){
						removeCanvassObject(co);
					}
				}
			}
		}
		setFireEvents(true);
	}
	
	/**
	 * This method is used to 'tag' the image to the supplied canvassObject
	 * @return int
	 */
	private int addTransitiveTag(Image i, CanvassObject co, CanvassObjectGrouping addToGrouping, int position, String tooltip){
		// Wraps the single tooltip in a list for the overload below.
		List tooltips = new ArrayList();
		tooltips.add(tooltip);
		return addTransitiveTag(i, co, addToGrouping, position, tooltips);
	}
	
	/**
	 * This method is used to 'tag' the image to the supplied canvassObject
	 * @return int
	 */
	private int addTransitiveTag(Image i, CanvassObject co, CanvassObjectGrouping addToGrouping, int position, List tooltips){
		// The picture starts at the node's top-left corner and is then moved right by position.
		// With 16-pixel icons, the first lands at x, the second at x+16, and 32 is returned after
		// the second.
		CanvassPicture clab = addTransativeObjectToGraphView(i, co.getX(), co.getY(), addToGrouping);
		clab.setTransitive(TRANSITIVE_NODE_PROPERTIES_LABELS);
		clab.moveToPosition(clab.getX()+position, clab.getY());
		position += clab.getWidth();
		
		
		for(int j = 0 ; j < tooltips.size() ; j++){
			String s = (String)tooltips.get(j);
			// Each tooltip string is passed to the picture in list order.
			clab.setTooltipText(s, false);
		}
		
		return position;
	}
	
	/**
	 * This method removes & configures the labels associated with an Observation
	 */
	public void configureObservationLabels(){
		// All observation labels are removed first, so the loop below rebuilds them from the
		// current scenarios.
		removeTransitiveObjects(TRANSITIVE_OBSERVATION_LABELS, false);
		List allCOs = new ArrayList();
		allCOs =  getAllCanvassObjects();
		
		ScenarioList sl = connModel.getScenarioList();
		// Only scenarios linked to this view's network are considered, and the list is fetched
		// once for all nodes.
		List scenarios = sl.getScenariosConnectedToExtendedBN(exBN.getId());
		int position = 0;
		
		for(int j = 0 ; j < allCOs.size() ; j++){
			CanvassObject co = (CanvassObject)allCOs.get(j);
			// position counts the labels made for the current node and resets for each node. It
			// both offsets each label downward and decides whether the grouping is attached.
			position = 0;
			// Only objects carrying ALL_TRANSATIVE are labelled. This skips the icons and labels
			// this class generates, because those are tagged with other ids.
			if(co.getTransitive() == ALL_TRANSATIVE && co.getConnObject() instanceof ExtendedNode){
				ExtendedNode exn = (ExtendedNode)co.getConnObject();
				CanvassObjectGrouping cog = new CanvassObjectGrouping();
				// The grouping starts excluded from outline calculation; addObservationToGraphView
				// switches that back on once a label has been added.
				cog.setIncludeWhenDeterminingGroupOutline(false);
				cog.setAtomicCanvassObject(true);
				cog.setIncludeWhenDerivingFirstObjectSelected(false);
				cog.setTransitive(TRANSITIVE_OBSERVATION_LABELS);
				
				for(int k = 0 ; k < scenarios.size() ; k++){
					Scenario s = (Scenario)scenarios.get(k);
					if(s.isReportable()){
						Observation o;
						try {
							// A scenario with no observation for this node throws
							// ObservationNotFoundException, which skips that scenario without
							// advancing position.
							o = s.getObservation(exBN.getId(), exn.getId());
							addObservationToGraphView(co, s,o ,position, cog);
							position++;
						} catch (ObservationNotFoundException e) {
						}	
					}
				}
				// Attached only when at least one label was made, and then placed on the
				// observation layer that setup added.
				if(position > 0){
					CanvassObjectGrouping coCOG = getCanvassObjGroupContainingCanvassObj(co, false);
					coCOG.addNewCanvassObject(cog);
					coCOG.moveCanvassObjectToFrontOfGrouping(cog);
					cog.setLockSize(true);
					cog.setLayerThisOccupies(observationLabelLayer, true);
				}
				
				
				cog.setLockSize(true);
			}
		}
	}
	
	/**
	 * This method will create the observation label on the diagram canvas.
	 * @param co our canvassObject
	 * @param s our scenario
	 * @param o our observation
	 * @param position the index of the label, used to offset it vertically
	 * @param cog our CanvassObjectGrouping
	 */
	public void addObservationToGraphView(CanvassObject co, Scenario s, Observation o, int position, CanvassObjectGrouping cog){
		
		
		// Each label sits 13 pixels below the previous one. With three observed scenarios, the
		// labels start at the node's bottom minus 10, then minus 10 plus 13, then minus 10 plus
		// 26.
		int height = 13;
		String obString = "";
		try {
			// Numeric observations show the text the user typed, direct ones show the observed
			// state's short name, and any other kind shows Soft Evidence. On any failure the text
			// stays empty, but the label is still created.
			if(o.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_NUMERIC) obString = o.getUserEnteredAnswer();
			else{
				if(o.isDirectObservation()){
					int stateID = o.getDirectObservation();
					ExtendedNode exn = (ExtendedNode) co.getConnObject();
					ExtendedState exs = exn.getExtendedState(stateID);
					obString = exs.getName().getShortDescription();
				}else{
					obString = "Soft Evidence";
				}
			}
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
		
		
		
		// x is the node's horizontal centre, and y starts 10 pixels above the node's bottom edge
		// before the per-label offset is added.
		double xpos = co.getX() + (co.getWidth() / 2.0);
		double ypos = co.getY() + co.getHeight() - 10;
		
		ypos += (position * height);
		// The text is the scenario's short name, then space, colon, space, then the value, for
		// example Baseline : High.
		String text = s.getName().getShortDescription() +" : " + obString;

		Color c = getColourForObservation(o, (ExtendedNode)co.getConnObject(), obString);
		CanvassLabel clab = addTransativeObjectToGraphView(text, c, xpos, ypos, cog);
		clab.setTransitive(TRANSITIVE_OBSERVATION_LABELS);
		cog.setIncludeWhenDeterminingGroupOutline(true);
		
	}

	/**
	 * This method colours the observation label in accordance to its active state.
	 * @return Color
	 */
	public Color getColourForObservation(Observation o, ExtendedNode exn, String obString){
		try{
		// Numeric observations, soft evidence, and direct ones with no linked question or no
		// matching answer all get the same fixed colour. Any exception falls through to the
		// different fixed colour at the end.
		if(o.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_NUMERIC) return new Color(200, 255, 255);
		else{
			if(o.isDirectObservation()){
				
				// Only the first question linked to the node decides the colour, and its answer is
				// matched by short name against the label's value text.
				List qs = connModel.getQuestionnaireList().getQuestionsConnectedToNode(exBN, exn);
				int noOfAnswers = 1;
				Answer a = null;
				Question q = null;
				if(qs.size()>0){
					q = (Question)qs.get(0);
					noOfAnswers = q.getAnswers().size();
					a = q.getAnswerWithShortNameDescription(obString);
				}
				if(q != null && a != null){
					// 100 / noOfAnswers is integer division; the answer's index scales that step
					// and the hue is the result over 300. With 4 answers the step is 25, so index
					// 2 gets hue 50/300, about 0.167, at saturation 0.3 and full brightness. With
					// 3 answers the step is 33.
					double colourVariation = 100/noOfAnswers;
					float actualColour = (int)(q.getAnswers().indexOf(a) * colourVariation);
					return Color.getHSBColor(actualColour/300, (float)0.3, (float)1);
				}else{
					return new Color(200, 255, 255);
				}
				
				
				
				
			}else{
				return new Color(200, 255, 255);
			}	
		}
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
		return new Color(135, 125, 115);
	}
	
	/**
	 * This method lays out the extendedBN
	 */
	public void layoutExtendedBN(ExtendedBN exBN, int yAlign, int xAlign){
		// Refresh is held off during layout and re-enabled at the end. Editing is switched on as
		// part of laying out.
		this.setDoNotRefresh(true);
		setEditablelayout(true);
		
		// Fixed grid: nodes are 100 by 60, placed 130 apart across and 100 apart down, starting at
		// (20, 20). The 30-pixel gap between nodes is the spacing
		// rePositionCOsWithRespectToParents later keeps free.
		int NODE_WIDTH = 100;
		int NODE_HEIGHT = 60;
		
		int X_NODE_SPACE = 130;
		int Y_NODE_SPACE = 100;
		
		int positionCounterY = 20;
		int positionCounterX = 20;
		
		List allLevels = sortNodesInToLevels(exBN.getExtendedNodes(), exBN, yAlign);
		int largestNoOfNodes = 0;
		
		// The widest row, counted in nodes, is needed only by the two centred modes.
		if((xAlign == LAYOUT_ALIGN_CENTER) || (xAlign == LAYOUT_ALIGN_CENTER_OF_PARENTS))
			for(int i = 0 ; i  < allLevels.size() ; i++){
				List level = (List)allLevels.get(i);
				if(level.size() > largestNoOfNodes) largestNoOfNodes = level.size();
			}
		
		for(int i = 0 ; i < allLevels.size() ; i++){
			List currentLevel = (List)allLevels.get(i);
			
			
			if((xAlign == LAYOUT_ALIGN_CENTER) || (xAlign == LAYOUT_ALIGN_CENTER_OF_PARENTS)){
				// work out the x position to start laying out the nodes
				int smallerThanLargest = largestNoOfNodes - currentLevel.size();
				// Shorter rows start indented by half the missing nodes times 130. With a widest
				// row of 5 and this row of 2, the row starts at 20 + 1.5 × 130 = 215.
				double noOfNodesSpaceToLeave = smallerThanLargest / 2.0;
				positionCounterX += (noOfNodesSpaceToLeave * X_NODE_SPACE);
			}
			
			for(int j = 0 ; j < currentLevel.size() ; j++){
				ExtendedNode en = (ExtendedNode)currentLevel.get(j);
				// The grouping returned for the node is then sized onto its grid cell before being
				// added.
				CanvassObjectGrouping cog = configureForExtendedNode(en, null);
				cog.reshape(positionCounterX, positionCounterY, NODE_WIDTH, NODE_HEIGHT);
				addCanvassObject(cog);
				positionCounterX += X_NODE_SPACE;
			}
			// x returns to 20 for each row before that row's indent is added.
			positionCounterX = 20;
			positionCounterY += Y_NODE_SPACE;
			
		}
		if(xAlign == LAYOUT_ALIGN_CENTER_OF_PARENTS){
			// The spacing passed is the 30-pixel gap between nodes, not the full 130 step.
			rePositionCOsWithRespectToParents(allLevels, yAlign, X_NODE_SPACE - NODE_WIDTH);	
		}
		
		// Edges are added only after every node has a canvas object, because each line needs both
		// of its anchors to exist.
		addEdgesToNewBNRepresentation();
		
		
		this.setDoNotRefresh(false);
	}
	
	/**
	 * This method will layout the BN according to the supplied aesthetics
	 */
	public void layoutExtendedBNWithAesthetics(List aesthetics, ExtendedBN exBN){
		this.setDoNotRefresh(true);
		setEditablelayout(true);
		
		
		// The aesthetics list is positional. Index 0 holds nodes, 1 their positions as Dimensions
		// (width used as x, height as y), 2 colour-group integers, and 3 a single Dimension giving
		// every node's size. Lists 0 to 2 are read with the same index.
		List exNodes = (List) aesthetics.get(0);
		List positions = (List) aesthetics.get(1);
		List colors = (List) aesthetics.get(2);
		List size = (List) aesthetics.get(3);
		
		Dimension nodesize = (Dimension)size.get(0);
		double width = nodesize.getWidth();
		double height = nodesize.getHeight();
		
		// xAlt ends as the most negative x, or 0, and yAlt as the largest y, or 0. They shift the
		// layout into non-negative x and flip it vertically.
		double xAlt = 0;
		double yAlt = 0;
		for(int a = 0; a < positions.size() ; a++){
			Dimension dim = (Dimension)positions.get(a);
			if(dim.getWidth() < xAlt){
				xAlt = dim.getWidth();
			}
			if(dim.getHeight() > yAlt){
				yAlt = dim.getHeight();
			}
		}
		
		for(int i = 0 ; i < exNodes.size() ; i++){
			
			ExtendedNode en = (ExtendedNode)exNodes.get(i);
			Dimension d = (Dimension) positions.get(i);
			double x = d.getWidth();
			double y = d.getHeight();
			
			
			// Negative x values are shifted so the leftmost node lands at x=0; for example, x
			// values -40 and 60 become 0 and 100.
			if (xAlt<0){
				x = x - xAlt;
			}
			// y has the largest y subtracted, so it is never positive here, and the first
			// character of its Double text is then dropped, which removes any minus sign. Y values
			// 50 and 200 become 150 and 0 (0.0 reads as .0), turning the layout upside down.
			if (yAlt>0){
				y = y - yAlt;
			}
			
			Double yPos = new Double(y);
			String  tmpY = yPos.toString();
			yPos = new Double(tmpY.substring(1));
			y = yPos.doubleValue();
			
			CanvassObjectGrouping cog = configureForExtendedNode(en, null);
			// The node's monitor is fetched through the view manager, its defaults are set up for
			// this node, and its graph is refreshed before the node is placed.
			MonitorGC mgc = (MonitorGC)graphicalViewManager.getMonitorPanelHelper().showSelectedMonitor(exBN, en);
			ObjectDefaults od = mgc.getMointorDefaults();
			MonitorDefaultsFactory.setupDefaults(en, od);
			mgc.refreshGraphFromObjectDefaults();
			
			cog.reshape(x, y, width, height);
			addCanvassObject(cog);
			
			// COLORING
			List possObjects = cog.getCanvassObjectWithConnObject(en);
			// The colour goes on the first object linked to the node. A group of -1 means yellow;
			// other values go through calculateNetFileGroupColor.
			if(possObjects.size() > 0){
				
				CanvassObject nodeLabel = (CanvassObject)possObjects.get(0);
				Integer col = (Integer)colors.get(i);
				int colInt = col.intValue();
				if (colInt == -1){
					nodeLabel.setFillColour(Color.yellow);
				}else{
					nodeLabel.setFillColour(calculateNetFileGroupColor(colInt));
				}
				
				
			}
			
		}
		
		addEdgesToNewBNRepresentation();
		this.setDoNotRefresh(false);
	}
	
	/**
	 * This method is used to add the relationships between the nodes ( in this 
	 * case CanvassLines )
	 */
	private void addEdgesToNewBNRepresentation(){
		// Each node that has a canvas object gets one line from each parent's first canvas object.
		// Nodes or parents without a canvas object are skipped, and a failing parent lookup skips
		// only that node.
		for(int i = 0 ; i < exBN.getExtendedNodes().size() ; i++){
			ExtendedNode exNode = (ExtendedNode)exBN.getExtendedNodes().get(i);
			CanvassObject targetCO = getFirstCanvassObjConnectedToObject(exNode);
			if(targetCO != null){
				try {
					List parentNodes = exBN.getParentNodes(exNode);
					for(int counter = 0 ; counter < parentNodes.size() ; counter++){
						CanvassObject sourceCO = getFirstCanvassObjConnectedToObject(parentNodes.get(counter));
						
						if(sourceCO != null){
							CanvassLine cl = new CanvassLine(new Line2D.Double());
							cl.setStartOfLineAnchourObject(sourceCO);
							cl.setEndOfLineAnchourObject(targetCO);
							// The arrowhead sits on the child end, so lines point from parent to
							// child.
							cl.setEndOfLineArrowHead(new CanvassArrowHead());
							addCanvassObject(cl);
							
							CanvassObjectGrouping cog =getCanvassObjGroupContainingCanvassObj(cl, false);
							try{
								// The line's grouping is moved to the back of the canvas order,
								// behind the node groupings.
								moveCanvassObjectGroupingToBack(cog);
							}catch(MinervaIndexException mie){
								mie.printStackTrace(Environment.err());
							}
						}
					}
					
					
				} catch (ExtendedBNException e) {
					e.printStackTrace(Environment.err());
				}
				
			}
			
		}
	}
	
	/**
	 * This method will reposition  the a collection of Canvass Objects with their parents :-)
	 */
	private void rePositionCOsWithRespectToParents(List allLevels, int yAlign, int xNodeSpace){
		
		// One level is never moved: the last one with NO_CHILDREN_TOP, otherwise level 0. With TOP
		// the walk runs from the second-to-last level up to level 0, so parents at higher indexes
		// are settled before the nodes placed relative to them.
		for(int i = 1 ; i < allLevels.size() ; i++ ){
			int startingLevel = i;
			if(yAlign == LAYOUT_NO_CHILDREN_TOP){
				startingLevel = allLevels.size() - 1 - i;
			}
			
			// takenRanges records the x spans already claimed on this level, each being the node's
			// width plus the gap. It starts empty for each level.
			List takenRanges = new ArrayList();
			List nonAllocatedNodes = new ArrayList();
			List currentLevel = (List)allLevels.get(startingLevel);
			for(int j = 0 ; j < currentLevel.size() ; j++){
				ExtendedNode exn = (ExtendedNode)currentLevel.get(j);
				try {
					List parents = exBN.getParentNodes(exn);
					// -1 marks that no parent has been found yet. Only parents on the side already
					// processed count: higher levels for TOP, lower ones otherwise.
					double lowestX = -1;
					double highestX = -1;
					for(int k = 0 ; k < parents.size() ; k++){
						ExtendedNode curPar = (ExtendedNode)parents.get(k);
						int parLev = checkNodePresent(allLevels, curPar);
						boolean processNode = false;
						
						if(yAlign == LAYOUT_NO_CHILDREN_TOP){
							if(parLev > startingLevel){
								processNode  = true;
							}
						}else{
							if(parLev < startingLevel){
								processNode = true;
							}
						}
						
						if(processNode == true){
							List cos = getCanvassObjConnectedToObject(curPar);
							if(cos.size() > 0){
								CanvassObject co = (CanvassObject)cos.get(0);
								if((co.getX() < lowestX) || (lowestX == -1)){
									lowestX = co.getX();
								}
								if(co.getX() > highestX){
									highestX = co.getX();
								}
							}
						}
						
						
					}
					if(lowestX != -1){
						// The node is centred on the span of its parents' left edges. Parents at
						// x=20 and x=280 give 20 + 130 = 150, and findGapInRanges then moves the
						// node if that spot is taken.
						double center = ((highestX - lowestX) / 2) + lowestX;
						List cos = getCanvassObjConnectedToObject(exn);
						if(cos.size() > 0){
							CanvassObject co = (CanvassObject)cos.get(0);
							// The width reserved is the node's width plus the gap, 100 + 30 = 130
							// on the default grid.
							center = findGapInRanges(takenRanges, (co.getWidth()+xNodeSpace), center, SEARCH_POS_NEG);
							co.reshape(center, co.getY(), co.getWidth(), co.getHeight());
							takenRanges.add(new Range(center, (center + co.getWidth() + xNodeSpace)));
						}
					}else{
						// Nodes with no qualifying parent keep their x for now. After every
						// parented node on the level has been placed, they are fitted into the
						// free spans nearest that x.
						nonAllocatedNodes.add(exn);
					}
				} catch (ExtendedBNException ebne) {
					ebne.printStackTrace(Environment.err());
				} catch (MinervaRangeException mre) {
					mre.printStackTrace(Environment.err());
				}
				
				
			}
			
			for(int j = 0 ; j < nonAllocatedNodes.size() ; j++){
				ExtendedNode nonAl = (ExtendedNode)nonAllocatedNodes.get(j);
				List cos = getCanvassObjConnectedToObject(nonAl);
				if(cos.size() > 0){
					CanvassObject co = (CanvassObject)cos.get(0);
					double pos = findGapInRanges(takenRanges, (co.getWidth()+xNodeSpace), co.getX(), SEARCH_POS_NEG);
					co.reshape(pos, co.getY(), co.getWidth(), co.getHeight());
					try {
						takenRanges.add(new Range(pos, (pos + co.getWidth() + xNodeSpace)));
					} catch (MinervaRangeException mre) {
						mre.printStackTrace(Environment.err());
					}
				}
			}
			
		}
	}
	
	/**
	 * This method is used to calculate the colour of the node depending on the group it is within
	 * @return Color
	 */
	private Color calculateNetFileGroupColor(int group) { 
		
		// Groups 0 to 5 each have a fixed colour; any other group, negatives included, gets
		// yellow.
		if (group == 0 ){
			return new Color(48,188,241);
		} else if (group == 1) { 
			return new Color(242,174,47); 
		} else if (group == 2) { 
			return new Color(55,234,185);
		} else if (group == 3) { 
			return new Color(255,255,255);
		} else if (group == 4) { 
			return new Color(241,179,141);
		} else if (group == 5) { 
			return new Color(148,253,109);
		} else {
			return Color.yellow;
		}
	}
	
	/**
	 * This method sets whether the layout can be edited, enabling or disabling
	 * control points, moving, area selection and the popup menu accordingly.
	 */
	@Override
	public void setEditablelayout(boolean editablelayout) {
		// One flag drives control points, moving, area selection and the popup menu together.
		this.editablelayout = editablelayout;
		setAllowActiveControlPoints(editablelayout);
		setAllowCanvassObjectsToBeMoved(editablelayout);
		setAllowAreaSelection(editablelayout);
		setAllowPopupMenu(editablelayout);	
	}
	
	/**
	 * This method returns whether the layout can be edited
	 * @return boolean
	 */
	@Override
	public boolean isEditablelayout() {
		return editablelayout;
	}
	
	
	/**
	 * This method takes a list of nodes and assigns a level to them
	 * @return List
	 */
	@SuppressWarnings("rawtypes")
	private List sortNodesInToLevels(List exNodes, ExtendedBN exBN, int noChildrenAlign){
		// Works on a copy, so the caller's node list is not changed as nodes are assigned.
		List nodesToAssign = new ArrayList();
		for(int i = 0 ; i < exNodes.size() ; i++)
			nodesToAssign.add(exNodes.get(i));
		List allLevels = new ArrayList();
		List currentLevel = null;
		
		// Each pass collects the nodes whose children are all in earlier levels. Children placed
		// in the same pass do not count, because checkNodePresent looks only at finished levels.
		// For A -> B -> C the passes give [C], [B], [A].
		while(nodesToAssign.size() > 0){
			currentLevel = new ArrayList();
			for(int j = 0 ; j < nodesToAssign.size() ; j++){
				ExtendedNode currentNode = (ExtendedNode)nodesToAssign.get(j);
				List children = null;
				try {
					
					children = exBN.getChildNodes(currentNode);
				} catch (ExtendedBNException e) {
					e.printStackTrace(Environment.err());
				}
				// Nodes without children join the first pass directly.
				if(children.size() > 0){
					boolean allAssigned = true;
					for(int k = 0 ; k < children.size() ; k++){
						ExtendedNode currentChild = (ExtendedNode)children.get(k);
						if(checkNodePresent(allLevels, currentChild) == -1)
							allAssigned = false;
					}
					if(allAssigned == true){
						currentLevel.add(currentNode);
						nodesToAssign.remove(currentNode);
						// After the current node is removed, j steps back, so the node that
						// shifted into this index is not skipped.
						j--;
					}
				}else{
					currentLevel.add(currentNode);
					nodesToAssign.remove(currentNode);
					j--;
				}
			}
			
			
			// BOTTOM inserts each new level at the front, so A -> B -> C becomes [A], [B], [C] and
			// nodes without children end up last.
			if(noChildrenAlign == LAYOUT_NO_CHILDREN_BOTTOM){
				allLevels.add(0, currentLevel);
			}else{
				allLevels.add(currentLevel);
			}
		}
		
		// Second step: each node without children is moved nearer its parents instead of staying
		// in the childless level.
		if(allLevels.size() > 0){
			int noChildrenLevelInt = 0;
			if(noChildrenAlign == LAYOUT_NO_CHILDREN_BOTTOM){
				noChildrenLevelInt = allLevels.size() - 1;
			}else{
				noChildrenLevelInt = 0;
			}
			
			// The loop walks a copy of that level, because nodes are moved out of the original
			// inside the loop.
			List temp = (List)allLevels.get(noChildrenLevelInt);
			List noChildrenLevel = new ArrayList();
			for(int i = 0 ; i < temp.size() ; i++)
				noChildrenLevel.add(temp.get(i));
			
			for(int i = 0 ; i < noChildrenLevel.size() ; i++){
				
				try {
					ExtendedNode exn = (ExtendedNode)noChildrenLevel.get(i);
					List parents = exBN.getParentNodes(exn);
					int minParLevel = -1;
					int maxParLevel = -1;
					int parLevel = -1;	
					for(int j = 0 ; j < parents.size() ; j++){
						ExtendedNode curParent = (ExtendedNode)parents.get(j);
						parLevel = checkNodePresent(allLevels, curParent);
						if((parLevel < minParLevel) || (minParLevel == -1))
							minParLevel = parLevel;
						if(parLevel > maxParLevel)
							maxParLevel = parLevel;
					}
					// If all parents share one level, the node moves to the neighbouring level on
					// the childless side, unless that is the childless level itself; with TOP and
					// a sole parent on level 3 it moves to 2. Spread parents put it in the middle
					// level: levels 1 and 4 give (4 - 1) / 2 + 1 = 2. Moved nodes go to the front
					// of their new level, and parentless nodes stay put.
					if((minParLevel == maxParLevel) && (minParLevel != -1)){
						if((noChildrenAlign == LAYOUT_NO_CHILDREN_BOTTOM) && ((minParLevel + 1) != noChildrenLevelInt)){
							int newLevel = minParLevel + 1;
							((List)allLevels.get(noChildrenLevelInt)).remove(exn);
							((List)allLevels.get(newLevel)).add(0, exn);
						}else if((noChildrenAlign == LAYOUT_NO_CHILDREN_TOP) && ((minParLevel - 1) != noChildrenLevelInt)){
							int newLevel = minParLevel - 1;
							((List)allLevels.get(noChildrenLevelInt)).remove(exn);
							((List)allLevels.get(newLevel)).add(0, exn);
						}
						
					}else if(minParLevel != -1){
						int middleLevel = ((maxParLevel - minParLevel) / 2) + minParLevel;
						((List)allLevels.get(noChildrenLevelInt)).remove(exn);
						((List)allLevels.get(middleLevel)).add(0, exn);
					}
					
				} catch (ExtendedBNException e) {
					e.printStackTrace(Environment.err());
				}
			}
		}
		return allLevels;
	}
	
	/**
	 * This method takes a range of co-ordinates and tries to find the next available position to place a node
	 * @return double
	 */
	public double findGapInRanges(List ranges, double gapSize, double prefferedPos, int searchDir){
		// MINI_DEC places the downward candidate so that its upper end lands just below the
		// clashing start, not on it.
		final double MINI_DEC = 0.001;
		boolean valid = true;
		
		try {
			// The wanted span runs from prefferedPos to prefferedPos + gapSize. It clashes with a
			// taken range only when that range contains one of its two ends.
			Range req = new Range(prefferedPos, (prefferedPos + gapSize));
			for(int i = 0 ; i < ranges.size() ; i++){
				Range cur = (Range)ranges.get(i);
				// TODO: improve this not quite right as the range may overlap at middle
				if((cur.contains(req.getLowerBound())) || cur.contains(req.getUpperBound())){
					// Both directions are tried and the nearer result wins, but a negative
					// downward result is never chosen. With one taken range 0 to 230, gap 100 and
					// preferred 100: downward tries -0.001 (its end 99.999 still clashes), then
					// -100.002, which is free but negative; upward tries 200, which clashes, then
					// 300, which is returned.
					if(searchDir == SEARCH_POS_NEG){
						double neg = findGapInRanges(ranges, gapSize, (prefferedPos - gapSize - MINI_DEC), SEARCH_NEG);
						double pos = findGapInRanges(ranges, gapSize, (prefferedPos + gapSize), SEARCH_POS);
						if(neg < 0){return pos;}
						double negDiff = prefferedPos - neg;
						double posDiff = pos - prefferedPos;
						if(negDiff < posDiff){return neg;}
						return pos;
					}else if(searchDir == SEARCH_NEG){
						// One-direction searches keep stepping by a whole gap until a span clashes
						// with nothing. That span's start is returned even if it is negative.
						return findGapInRanges(ranges, gapSize, (prefferedPos - gapSize - MINI_DEC), SEARCH_NEG);
					}else{
						return findGapInRanges(ranges, gapSize, (prefferedPos + gapSize), SEARCH_POS);
					}						
				}
			}
			return prefferedPos;
		} catch (MinervaRangeException mre) {
			mre.printStackTrace(Environment.err());
		}
		return prefferedPos;
	}
	
	/**
	 * This method check if the node is already present at the level
	 * @return int
	 */
	private int checkNodePresent(List allLevels, ExtendedNode exn){
		for(int i = 0 ; i < allLevels.size() ; i++){
			List currentLevel = (ArrayList)allLevels.get(i);
			for(int j = 0 ; j < currentLevel.size() ; j++){
				// Matches by identity, not equals, and returns the level's index, or -1 when the
				// node is in no level.
				if(exn == (ExtendedNode)currentLevel.get(j))
					return i;
			}
		}
		return -1;
	}
	
	// TRANSATIVE OBJECTS:
	
	/**
	 * This method is used to configure the dummy nodes
	 */
	public void configureDummyNodes() {
		List co = getAllCanvassObjects();
		
		for(int i = 0 ; i < co.size() ; i++){
			CanvassObject currentCO = (CanvassObject)co.get(i);
			if(currentCO.getConnObject() instanceof ExtendedNode){
				ExtendedNode exn = (ExtendedNode)currentCO.getConnObject();
				CanvassObjectGrouping cog = getCanvassObjGroupContainingCanvassObj(currentCO, false);
				// With showInvisible, every node object and its grouping are shown; otherwise both
				// follow the node's visible flag.
				if(showInvisible){
					currentCO.setVisible(true);
					cog.setVisible(true);
				}else{
					currentCO.setVisible(exn.getVisible());
					cog.setVisible(exn.getVisible());
				}
			}
		}
		// Line visibility is set after node visibility, because it reads whether each line's ends
		// are visible.
		configureCanvassLineVisibility(this);
		if(showInvisible){
			// When all nodes are shown, no bridging lines are needed, so they are only removed;
			// otherwise they are rebuilt around the hidden nodes.
			removeTransitiveObjects(TRANSITIVE_DUMMY_NODE_LINES, false);
		}else{
			configureNodeConnectionViaDummy(this);
		}
	}
	
	/**
	 * This method is used to configure the display of transactive objects
	 */
	@Override
	public void configureTransitiveObjects() {
		// Does nothing until view settings exist.
		ObjectDefaults od = getViewSettings();
		if(od != null){
			configureTransitiveObjects(TRANSITIVE_OBSERVATION_LABELS, null);
			configureTransitiveObjects(TRANSITIVE_NODE_PROPERTIES_LABELS, getViewSettings());
			// TRANSITIVE_EXPRESSIONS has no branch of its own, so this call reaches the catch-all
			// branch and rebuilds observation labels, dummy-node lines and property icons.
			configureTransitiveObjects(TRANSITIVE_EXPRESSIONS, getViewSettings());
		}
	}
	
	/**
	 * This method makes each line visible only when both of its anchour
	 * objects are visible.
	 */
	public void configureCanvassLineVisibility(DiagramCanvas dc){
		List co = getAllCanvassObjects();
		// Bridging lines are cleared first, so only real edges are checked; configureDummyNodes
		// rebuilds them afterwards when needed.
		removeTransitiveObjects(TRANSITIVE_DUMMY_NODE_LINES, false);
		for(int i = 0 ; i < co.size() ; i++){
			CanvassObject currentCO = (CanvassObject)co.get(i);
			if(currentCO instanceof CanvassLine){
				CanvassLine currentCL = (CanvassLine)currentCO;
				CanvassObject start = currentCL.getStartOfLineAnchourObject();
				CanvassObject end = currentCL.getEndOfLineAnchourObject();
				// A line missing either anchor keeps whatever visibility it already had.
				if((end != null) && (start != null)){
					if((end.isVisible()) && (start.isVisible()))
						currentCL.setVisible(true);
					else
						currentCL.setVisible(false);
				}
			}
		}
	}
	
	/**
	 * This method marks the transactions between nodes connected via dummy nodes.
	 */
	public void configureNodeConnectionViaDummy(DiagramCanvas dc){
		removeTransitiveObjects(TRANSITIVE_DUMMY_NODE_LINES, false);
		List dummyCanvassObjects = new ArrayList();
		List co = dc.getAllCanvassObjects();
		
		for(int i = 0 ; i < co.size() ; i++){
			CanvassObject currentCO = (CanvassObject)co.get(i);
			// A dummy is any canvas object tied to a node whose visible flag is false. The dummies
			// are collected from dc, while the new lines are added to this view.
			if(isDummy(currentCO)){
				dummyCanvassObjects.add(currentCO);
			}
		}
		
		connectedNodesViaDummy(dummyCanvassObjects);
		
	}
	
	/**
	 * This method will determine if the supplied CanvassObject is linked to a dummy node
	 * @return boolean
	 */
	private boolean isDummy(CanvassObject co){
		if(co.getConnObject() instanceof ExtendedNode){
			ExtendedNode exn = (ExtendedNode)co.getConnObject();
			if(exn.getVisible() == false){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * this method is used to accept a list of dummy CO's
	 */
	public void connectedNodesViaDummy(List dummyCO){
		
		// Only lines that exist before this call count as real, so the existence check below
		// compares against this snapshot.
		List allCanvassLines = new ArrayList();
		List co = getAllCanvassObjects();
		for(int i = 0 ; i < co.size() ; i++){
			CanvassObject currentCO = (CanvassObject)co.get(i);
			if(currentCO instanceof CanvassLine){
				allCanvassLines.add(currentCO);
			}
		}
		
		
		// For each hidden node, every visible ancestor is joined to every visible descendant
		// reachable through hidden nodes. With A -> D -> B and D hidden, a line A -> B is added
		// unless a line from A's object to B's object already exists.
		for(int i = 0 ; i < dummyCO.size() ; i++){
			CanvassObject currentCO = (CanvassObject)dummyCO.get(i);
			List parents = getListOfParentsToConnect(currentCO);
			List children = getListOfChildrenToConnect(currentCO);
			for(int p = 0 ; p < parents.size() ; p++){
				CanvassObject currentParent = (CanvassObject)parents.get(p);
				for(int c = 0 ; c < children.size() ; c++){
					CanvassObject currentChild = (CanvassObject)children.get(c);
					if(realCanvassLineExist(allCanvassLines, currentParent, currentChild) == false){
						CanvassLine cl = new CanvassLine(new Line2D.Double());
						// Bridging lines differ from real edges in border line style, are left out
						// when deriving the first selected object, and are tagged
						// TRANSITIVE_DUMMY_NODE_LINES so removeTransitiveObjects can clear them.
						cl.getBorderStyle().setLineStyle(2);
						cl.setIncludeWhenDerivingFirstObjectSelected(false);
						cl.setStartOfLineAnchourObject(currentParent);
						cl.setEndOfLineAnchourObject(currentChild);
						cl.setEndOfLineArrowHead(new CanvassArrowHead());
						cl.setTransitive(TRANSITIVE_DUMMY_NODE_LINES);
						CanvassObject newCog = addCanvassObject(cl);
						try {
							CanvassObjectGrouping currentCOCog = getCanvassObjGroupContainingCanvassObj(currentCO, true);
							// addCanvassObject returns the grouping that wraps the new line, which
							// is then ordered right after the hidden node's grouping.
							moveCanvassObjectGroupingAfter((CanvassObjectGrouping)newCog, currentCOCog);
							
						} catch (MinervaIndexException e) {
							e.printStackTrace(Environment.err());
						}
					}
				}
			}
		}
	}
	
	/**
	 * This method is used to determin if another line exists between the supplied
	 * start and end point
	 * @return boolean
	 */
	private boolean realCanvassLineExist(List realLines, CanvassObject start, CanvassObject end){
		// Matches both anchors by identity and in direction, so a line B -> A does not count as A
		// -> B.
		for(int i = 0 ; i < realLines.size() ; i++){
			CanvassLine cl = (CanvassLine)realLines.get(i);
			if( (cl.getStartOfLineAnchourObject() == start) && (cl.getEndOfLineAnchourObject() == end))
				return true;
		}
		return false;
	}
	
	/**
	 * This method is used to obtain a list of parents to connect
	 * checks if parents are a dummy and then the grand parents
	 * if they are a dummy eventully bringing a reference list of 
	 * non dummy parents
	 * @return List
	 */
	private List getListOfParentsToConnect(CanvassObject co){
		// Hidden parents are replaced by their own parents, appended to the same list, so the loop
		// reaches those too and chains of hidden nodes resolve. i steps back after each removal.
		List parents = getListOfParents(co);
		for(int i = 0 ; i < parents.size() ; i++){
			CanvassObject currentParent = (CanvassObject)parents.get(i);
			currentParent.getConnObject();
			if(isDummy(currentParent)){
				parents.remove(currentParent);
				i--;
				parents.addAll(getListOfParents(currentParent));
			}
		}
		return parents;
	}
	
	/**
	 * This method is used to obtain a list of children to be connected
	 * @return List
	 */
	private List getListOfChildrenToConnect(CanvassObject co){
		// The same expansion as for parents, applied through children.
		List children = getListOfChildren(co);
		for(int i = 0 ; i < children.size() ; i++){
			CanvassObject currentChild = (CanvassObject)children.get(i);
			if(isDummy(currentChild)){
				children.remove(currentChild);
				i--;
				children.addAll(getListOfChildren(currentChild));
			}
		}
		return children;
	}
	
	/**
	 * This method is used to obtain a list of parents
	 * @return List
	 */
	private List getListOfParents(CanvassObject co){
		List parents = new ArrayList();
		ExtendedNode exn = (ExtendedNode)co.getConnObject();
		// The node's network is looked up through the model, not taken from this view's exBN.
		ExtendedBN ebn = connModel.getExtendedBNList().getExtendedBNThatContainsNode(exn);
		
		List parentExn = null;
		try {
			parentExn = ebn.getParentNodes(exn);
		} catch (ExtendedBNException e) {
			e.printStackTrace(Environment.err());
		}
		for(int i = 0 ; i < parentExn.size() ; i++){
			ExtendedNode currentParent = (ExtendedNode)parentExn.get(i);
			// Only the first canvas object linked to each parent is used.
			parents.add(getCanvassObjConnectedToObject(currentParent).get(0));
		}
		
		return parents;
	}

    @Override
    public String getSaveString(List imageFiles)throws IOException {
        // Saving is delegated to the shared DCFileHandler, passing this view and the caller's
        // imageFiles list.
        return DCFileHandler.getInstance().saveDCOString(this, new int[]{4, 1000}, imageFiles);
    }
	
    
    @Override
    public void modelChanged(ModelEvent ebne){
		// Only observation add and remove events matter here. They rebuild the observation labels
		// alone; the property icons, including the observation icon, are left as they are.
		if ((ebne.getEventType() == ModelEvent.OBSERVATION_ADDED) || (ebne.getEventType() == ModelEvent.OBSERVATION_REMOVED)){
			configureTransitiveObjects(TRANSITIVE_OBSERVATION_LABELS, null);
		}
	}
    
	
	/**
	 * This method returns a list of children
	 * @param co our CanvassObject
	 * @return List
	 */
	private List getListOfChildren(CanvassObject co){
		List children = new ArrayList();
		ExtendedNode exn = (ExtendedNode)co.getConnObject();
		ExtendedBN ebn = connModel.getExtendedBNList().getExtendedBNThatContainsNode(exn);
		
		List childExn = null;
		try {
			childExn = ebn.getChildNodes(exn);
		} catch (ExtendedBNException e) {
			e.printStackTrace(Environment.err());
		}
		for(int i = 0 ; i < childExn.size() ; i++){
			ExtendedNode currentChild = (ExtendedNode)childExn.get(i);
			children.add(getCanvassObjConnectedToObject(currentChild).get(0));
		}
		
		return children;
	}
	
	
	/**
	 * This method will update our diagram canvass information when an extendedNode  is replaced.
	 */
	@Override
    public void extendedNodeReplaced(ExtendedBNEvent ebne, ExtendedNode oldNode, ExtendedNode newNode, ExtendedBN ebn) {
		// Every object, nested ones included, is rebound from the old node to the new one by
		// identity. The metadata key named after the old node's class is renamed to the new
		// class's name.
		List allCOs = getAllCanvassObjects(true);
		for(int i = 0 ; i < allCOs.size() ; i++){
			CanvassObject co = (CanvassObject)allCOs.get(i);
			if(co.getConnObject() == oldNode){
				co.setConnObject(newNode);
				co.replaceKeyInMetadata(oldNode.getClass().getName(), newNode.getClass().getName());
			} 
		}
		// Open dialog plugins that refer to the old node are pointed at the new one and
		// reconfigured; plugins of other types are left untouched.
		List plugins = lastOpenedGenericDialogGC.getPlugins();
		for(int j = 0 ; j < plugins.size() ; j++){
			GenericDialogPluginGC gd = (GenericDialogPluginGC)plugins.get(j);
			if(gd instanceof PluginExNodeProperties){
				PluginExNodeProperties exnp = (PluginExNodeProperties)gd;
				List exNs = exnp.getExtendedNodes();
				for(int k = 0 ; k < exNs.size() ; k++){
					ExtendedNode exn = (ExtendedNode)exNs.get(k);
					if(exn == oldNode){
						exNs.remove(exn);
						exNs.add(newNode);
					}
				}
				exnp.setExtendedNodes(exNs);
				exnp.configureForObject();
			}else if(gd instanceof PluginNodeStatesGenerator){
				PluginNodeStatesGenerator exnsg = (PluginNodeStatesGenerator)gd;
				if(exnsg.getNode() == oldNode) exnsg.setNode(newNode);
				exnsg.configureForObject();
			}else if(gd instanceof PluginNPTEditor){
				PluginNPTEditor exnpt = (PluginNPTEditor)gd;
				if(exnpt.getNode() == oldNode) exnpt.setNode(newNode);
				exnpt.configureForObject();
			}else if(gd instanceof PluginQuestionNodeMapping){
				PluginQuestionNodeMapping exqm = (PluginQuestionNodeMapping)gd;
				if(exqm.getNode() == oldNode) exqm.setNode(newNode);
				exqm.configureForObject();
			}else if(gd instanceof PluginNodeVariables){
				PluginNodeVariables exnv = (PluginNodeVariables)gd;
				if(exnv.getNode() == oldNode) exnv.setNode(newNode);
				exnv.configureForObject();
			}
		}
		// A change of node type resets the monitor's defaults for the new node and refreshes its
		// graph.
		if(newNode.getNodeType() != oldNode.getNodeType()){
			MonitorGC mgc = (MonitorGC)graphicalViewManager.getMonitorPanelHelper().showSelectedMonitor(exBN, newNode);
			ObjectDefaults od = mgc.getMointorDefaults();
			MonitorDefaultsFactory.setupDefaults(newNode, od);
			mgc.refreshGraphFromObjectDefaults();
		}
		// Property icons are rebuilt, because the type, function-mode and table-source icons all
		// depend on the node.
		configureTransitiveObjects(TRANSITIVE_NODE_PROPERTIES_LABELS, getViewSettings());
	}
	


	/**
	 * This method will determin what action is required when a node event is fired from the connected extendedBN
	 */
	@Override
    public void extendedNodeEventFired(ExtendedBNEvent ebne, ExtendedNodeEvent ene, String eventName){
		// Events during propagation or a paste are dropped entirely, including the base-class
		// handling.
		if((!connModel.isInPropagation()) && (inPaste == false)){
			super.extendedNodeEventFired(ebne, ene, eventName);
			if(ene.getEventType() == ExtendedNodeEvent.NAMEDESCRIPTION_NAME_CHANGED){
				ExtendedNode ebn = (ExtendedNode)ene.getSource();
				List allObjects = getCanvassObjConnectedToObject(ebn);
				for(int i = 0 ; i < allObjects.size() ; i++){
					CanvassObject canvassObject = (CanvassObject)allObjects.get(i);
					if(canvassObject instanceof CanvassLabel){
						CanvassLabel clabel = (CanvassLabel)canvassObject;
						// Every label linked to the node takes the new short name, and
						// resizeContents runs afterwards.
						clabel.setLabelText(ebn.getName().getShortDescription(), false);
					}
				}
				resizeContents();
			}else if(eventName.equals("extendedNodeVisibleAttributeChanged")){
				ExtendedNode exn = (ExtendedNode)ene.getSource();
				List connCOs = getCanvassObjConnectedToObject(exn);
				if(connCOs != null){
					for(int i = 0 ; i < connCOs.size() ; i++){
						CanvassObject co = (CanvassObject)connCOs.get(i);
						// Visible nodes get border line style 1 and full opacity; hidden ones get
						// style 2, a half-transparent border and 0.3 fill transparency.
						if(exn.getVisible()){
							co.getBorderStyle().setLineStyle(1);
							co.getBorderStyle().setTransparancy(1);
							co.setTransparancy(1);
						}else{
							co.getBorderStyle().setLineStyle(2);
							co.getBorderStyle().setTransparancy(0.5F);
							co.setTransparancy(0.3F);
						}
					}
				}
				// Type 1 reruns configureDummyNodes, which updates visibility and the bridging
				// lines.
				configureTransitiveObjects(TRANSITIVE_DUMMY_NODE_LINES, null);
			}else if(eventName.equals("Node Attribute Changed")){
				
				configureNodePropertiesLabels(getViewSettings());
				
				refresh();
			}
		}
		
		
		
	}

	/**
	 * This method will select/ unselect the tool bar buttons according to the selected canvassObjects
	 */
    @SuppressWarnings({"rawtypes", "unchecked"})
	@Override
    public void updateNodeToolbarButtons(List<CanvassObject> listOfSelectedCanvassObjects) {
        // The five flags go to the main frame's node buttons; with nothing selected, all of them
        // are off.
        if (listOfSelectedCanvassObjects == null || listOfSelectedCanvassObjects.isEmpty()) {
			MinervaMainFrame.getInstance().setNodeButtonsEnabled (false, false, false, false, false);
			return;
        }
		boolean oneNode = false;
		boolean label = false;
                
        // Only objects inside groupings are counted. A node-linked object counts as a node even
        // when it is a label, since that check comes first.
        for (CanvassObject topObject : listOfSelectedCanvassObjects) {
            if (topObject instanceof CanvassObjectGrouping) {
                for (CanvassObject object : (List<CanvassObject>) ((CanvassObjectGrouping) topObject).getCanvassObjects(true, true)) {
                    if (object.getConnObject() != null && object.getConnObject() instanceof ExtendedNode) {
                        // A second node-linked object ends the scan at once with the multi-node
                        // pattern.
                        if (oneNode) {
							MinervaMainFrame.getInstance().setNodeButtonsEnabled (true, true, true, false, false);
							return;
                        }
                        oneNode = true;
                    } else if (object instanceof CanvassLabel) {
                    	label = true;
                    }
                }
            }
        }
		// Exactly one node turns all five on; a label without a node turns on the second and
		// third; anything else turns on only the second.
		if (oneNode) {
			MinervaMainFrame.getInstance().setNodeButtonsEnabled (true, true, true, true, true);
		}
        else if (label)
		{
			MinervaMainFrame.getInstance().setNodeButtonsEnabled (false, true, true, false, false);
        }
		else
		{
			MinervaMainFrame.getInstance().setNodeButtonsEnabled (false, true, false, false, false);
        }
    }

    @Override
    public void canvassLineAutoAnchoured(DiagramCanvassEvent dce, CanvassLine cl, boolean startOfline, boolean endOfLine, CanvassObject targetCO, CanvassObject previousCO) {

    }

    /**
	 * 
     * This method is used to delete the selected CanvassObjects and link all edges in the diagram to the 
     * underlying model
	 */
    @SuppressWarnings("rawtypes")
	@Override
    public void canvassObjectDeleted(DiagramCanvassEvent dce, List deletedCanvassOjects) {
		try{
			List canvassObjectsConnectedToNodes = new ArrayList();
			// Deleted groupings are flattened to their member objects first.
			List canvassObjects = DiagramCanvas.exstractAllCanvassObjects(deletedCanvassOjects);
			
			for(int i = 0 ; i < canvassObjects.size() ; i++){
				CanvassObject co = (CanvassObject)canvassObjects.get(i);
				if(co instanceof CanvassLine){
					// Lines touching a node drop the relationship from the network and are taken
					// out of their grouping; lines with no node at either end are not handled
					// here.
					if(isLineEdge((CanvassLine)co)){
						removeLineObject((CanvassLine)co);
						CanvassObjectGrouping targetcog = getCanvassObjGroupContainingCanvassObj(co, false);
						if (targetcog != null) {
							targetcog.removeCanvassObject(co);
						}
					}
				}
				if(co.getConnObject() instanceof ExtendedNode)
					canvassObjectsConnectedToNodes.add(co);
			}
			
			// Nodes are removed after the line pass. Any lines still anchored to them are removed
			// first, then every trace of the node is removed from the model.
			for(int k = 0 ; k < canvassObjectsConnectedToNodes.size() ; k++){
				CanvassObject coToDel = (CanvassObject)canvassObjectsConnectedToNodes.get(k);
				removeAllLinesAnchouredToCanvassObject(coToDel);
				ExtendedNode exnode = (ExtendedNode)coToDel.getConnObject();
				connModel.removeAllTracesOfExtendedNode(exBN, exnode);
			}	
			configureTransitiveObjects(TRANSITIVE_NODE_PROPERTIES_LABELS, getViewSettings());
		}catch(Exception e){
			e.printStackTrace(Environment.err());
		}
		// The toolbar is updated from the selection minus the deleted objects, even if the removal
		// above failed.
		List selected = dce.getDiagramCanvass().getAllSelectedCanvassObjects();
		selected.removeAll(deletedCanvassOjects);
		updateNodeToolbarButtons(selected);
    }
	
	/**
	 * This method determines if the supplied CanvassLine is an edge
	 * @return boolean
	 */
	private boolean isLineEdge(CanvassLine cl){
		CanvassObject startco = cl.getStartOfLineAnchourObject();
		CanvassObject endco = cl.getEndOfLineAnchourObject();
		// A line counts as an edge when either end is on a node, so a line from a node to a plain
		// shape counts too.
		if(startco != null){
			if(startco.getConnObject() instanceof ExtendedNode){
				return true;
			}
		}
		if(endco != null){
			if(endco.getConnObject() instanceof ExtendedNode){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This method will remove the line object from the DiagramCanvass
	 */
	private void removeLineObject(CanvassLine cl){
		Object startObject = null;
		Object endObject = null;
		
		CanvassObject startCO = null;
		CanvassObject endCO = null;
		
		if(cl.getStartOfLineAnchourObject() != null){
			startCO = cl.getStartOfLineAnchourObject(); 
			startObject = startCO.getConnObject();
		}
		if(cl.getEndOfLineAnchourObject() != null) {
			endCO = cl.getEndOfLineAnchourObject(); 
			endObject = endCO.getConnObject();
		}
		
		if(startCO != null){
			// The line is detached from both anchors before the model is changed.
			startCO.getAnchouredLines().remove(cl);
		}
		if(endCO != null){
			endCO.getAnchouredLines().remove(cl);
		}
		
		try {
			// The relationship is removed only when both ends have connected objects. Failures are
			// printed, and the diagram change still stands.
			if((startObject != null) && (endObject != null))
				this.exBN.removeRelationship((ExtendedNode)startObject, (ExtendedNode)endObject);
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
	}
	
	/**
	 * Selection of the most recently opened properties dialog. The close handler refreshes the
	 * monitors of the nodes in it.
	 */
	List canvassObjectsOpened = new ArrayList();
	
	/**
	 * This method is used to open the settings menu for the selected
	 * canvassObject. This method configures the plugin panels which must be
	 * added. It also uses the supplied list of objects selected to determin
	 * the appropriate dialog to launch. e.g. if only Labels must be edited
	 * we do show the PluginNodeStates panel etc.
	 */
	@SuppressWarnings("rawtypes")
	@Override
    public void canvassObjectPropertiesDialogOpened(DiagramCanvassEvent dce, GenericDialogGC dialog, List selCOs) {
		lastOpenedGenericDialogGC = dialog;
		
		// The glass pane stays up while the plugins are built and is lowered at the end.
		if(getRootPane() != null)
			getRootPane().getGlassPane().setVisible(true);
		
		List connExNodes = new ArrayList();
		canvassObjectsOpened = selCOs;
		StringBuffer title = new StringBuffer();
		for(int i = 0 ; i < selCOs.size() ; i++){
			CanvassObject co = (CanvassObject)selCOs.get(i);
			if(co.getConnObject() instanceof ExtendedNode){
				ExtendedNode node = (ExtendedNode)co.getConnObject();
				connExNodes.add(node);
				title.append(node.getName().getShortDescription()).append(",");
			}
		}
		// Node names are joined with commas and the trailing comma is dropped, so nodes A and B
		// give the title A,B.
		if(title.length() > 0) title.setLength(title.length() - 1);
		dialog.setTitle(title.toString());
		if(connExNodes.size() > 0){
			PluginExNodeProperties exnPlugin = new PluginExNodeProperties(this, connExNodes, exBN, connModel);
			
			// Node properties go at index 0, and any appearance plugin is then stopped from
			// editing text.
			dialog.addPlugin(exnPlugin, 0, true);
			for (int i = 0; i < dialog.getPlugins().size(); i++) {
				if (dialog.getPlugins().get(i) instanceof PluginCLApperance) {
					PluginCLApperance piCLA = ((PluginCLApperance)dialog.getPlugins().get(i));
					piCLA.setAllowTextToBeEdited(false);
				}
			}
			// The detailed editors are added only when exactly one node is selected.
			if(connExNodes.size() == 1){
				ExtendedNode exNode = (ExtendedNode)connExNodes.get(0);
				PluginNotes notePlugin = new PluginNotes(exNode.getNotes());
				dialog.addPlugin(notePlugin, 1, false);
				
				List questions = connModel.getQuestionnaireList().getQuestionsConnectedToNode(connModel.getExtendedBNList().getExtendedBNThatContainsNode(exNode), exNode);
				for(int i = 0 ; i < questions.size() ; i++){
					Question q = (Question)questions.get(i);
					PluginQuestionNodeMapping qPlugin = new PluginQuestionNodeMapping(q, connModel);
					qPlugin.setAllowConnectionToNode(false);
					dialog.addPlugin(qPlugin, false);
				}
				
				
				
				PluginNPTEditor nptPlugin = new PluginNPTEditor(exNode.getName().getShortDescription(), connModel, exBN, exNode, dialog);
				nptPlugin.setExnPlugin(exnPlugin);
				PluginNodeStatesGenerator statesGenPlugin = new PluginNodeStatesGenerator(exNode.getName().getShortDescription(), connModel, exBN, exNode);
				statesGenPlugin.setExnPlugin(exnPlugin);
				// The node's current class is fired as a type change so the properties plugin
				// starts in step with the node. The states generator then notifies both the
				// properties and NPT plugins, and the three are cross-linked.
				exnPlugin.fireNodeTypeChanged(exNode.getClass());
				statesGenPlugin.addGenericDialogPluginGCListener(exnPlugin);
				
				statesGenPlugin.addGenericDialogPluginGCListener(nptPlugin);
				
				exnPlugin.setNPTEditorPlugin(nptPlugin);
				statesGenPlugin.setNPTEditorPlugin(nptPlugin);
				nptPlugin.setStateEditorPlugin(statesGenPlugin);
				
				dialog.addPlugin(statesGenPlugin, 1, false);
				PluginNodeVariables exnPluginNodeVariables = new PluginNodeVariables(exNode, exBN);
				
				exnPluginNodeVariables.setNPTEditorPlugin(nptPlugin);
				
				dialog.addPlugin(exnPluginNodeVariables, 3, false);
				dialog.addPlugin(nptPlugin, 2, false);
				
				// Only continuous nodes that are not ranked and are dynamically discretisable can
				// get a constant link mapping. The first set of message-passing links with a link
				// targeting this node is used, and setting mi to the list size ends the search.
				if((exNode instanceof ContinuousEN) && !(exNode instanceof RankedEN)){
					ContinuousEN node = (ContinuousEN)exNode;
					if(node.isDynamicallyDiscretisable()){
						MessagePassingLinks mplinks = null;
						MessagePassingLink mplink = null;
						
						List allmplinks = connModel.getMessagePassingLinks();
						for(int mi = 0; mi < allmplinks.size(); mi++) {
							MessagePassingLinks cmplinks = (MessagePassingLinks)allmplinks.get(mi);
							MessagePassingLink cmplink = cmplinks.getMessagePassingLinkForTarget(exBN.getId(), exNode.getId()); 
							if (cmplink != null) {
								mplinks = cmplinks;
								mplink = cmplink;
								mi = allmplinks.size();
							}
							
						}
					
						// Without such a link, no mapping plugin is added.
						if ((mplinks != null) && (mplink!= null)) {
							try {
								PluginConstantLinkMapping exnPluginConstantMapping = new PluginConstantLinkMapping(exnPlugin, statesGenPlugin, exnPluginNodeVariables, nptPlugin, connModel, exBN, exNode, mplinks, mplink);
								nptPlugin.setConstantLinkMappingPluging(exnPluginConstantMapping);
								dialog.addPlugin(exnPluginConstantMapping, false);
							} catch (ExtendedBNNotFoundException e) {
								e.printStackTrace(Environment.err());
							} catch (ExtendedNodeNotFoundException e) {
                                e.printStackTrace(Environment.err());
                            }
						}
					}
					
				}
			}

		}
		if(getRootPane() != null)
			getRootPane().getGlassPane().setVisible(false);
    }
	
	/**
	 * This method is used to launch the popup menu for the node (s) connected
	 * to the object selected
	 */
	@SuppressWarnings("rawtypes")
	@Override
    public void popupMenuOpened(DiagramCanvassEvent dce, JPopupMenu menu, List selCOs, CanvassObject co) {
		// The base menu is built first. The observation and export menus are added with indexes 1
		// and 2, and only for the first node linked to the clicked object.
		super.popupMenuOpened(dce, menu, selCOs, co);
		List extendedNodes = new ArrayList();
		if(co!=null){
			List objects = co.getAllConnectedObjects(true, false);
			for(int i = 0 ; i < objects.size() ; i++)
				if(objects.get(i) instanceof ExtendedNode)
					extendedNodes.add(objects.get(i));
		}
		if(extendedNodes.size() > 0){
			addPopupMenu(configureMenuForObservations((ExtendedNode)extendedNodes.get(0)), 1);
			JMenu csvMenu = configureMenuForCSVExport((ExtendedNode)extendedNodes.get(0));
			if (csvMenu != null) {
				addPopupMenu(csvMenu, 2);	
			}
		}
    }
	
	/**
	 * This method configures the menu for csv export.
	 * @return JMenu
	 */
	private JMenu configureMenuForCSVExport(ExtendedNode exn) {
		ScenarioList sl = connModel.getScenarioList();
		sl.getScenariosConnectedToExtendedBN(exBN.getId());
		QuestionnaireList ql = connModel.getQuestionnaireList();
        List questions = ql.getQuestionsConnectedToNode(exBN, exn);
		exn.getExtendedStates();
		int countScenarioDataFound = 0;
		MarginalDataItemList mdil = this.connModel.getMarginalDataStore().getMarginalDataItemListForNode(getExBN(), exn);
		JMenu jmEnterObservation = new JMenu("Export Risk Graph Values...");
		jmEnterObservation.setName("ExportRiskGraphCSV");
		// The export menu is always built but disabled in free-trial mode.
		jmEnterObservation.setEnabled(!Environment.getProductInstance().isFreeTrial());
		Question q = null;
		// The first question whose answering mode is not 3 is used. Without one, no items are
		// added and null is returned.
		for(int i = 0 ; i < questions.size() ; i++){
			Question possQuest = (Question)questions.get(i);
			if(possQuest.getRecommendedAnsweringMode() != 3){
				q = possQuest;
				break;
			}
		}
		
		if(q != null){
				mdil = this.connModel.getMarginalDataStore().getMarginalDataItemListForNode(getExBN(), exn);
				List mdiList = mdil.getMarginalDataItems();
				// With no stored results for the node there is nothing to export, so null is
				// returned and popupMenuOpened adds no export menu.
				if (mdiList == null || mdiList.size() == 0) {
					return null;
				}
				MarginalDataItem mdi = null;
				mdi = (MarginalDataItem)mdiList.get(0);
				for(int i = 0 ; i < mdiList.size() ; i++){
					mdi = (MarginalDataItem)mdiList.get(i);
					String name = mdi.getScenarioName();
					// One item per stored result, named after its scenario. The component name
					// Scenario routes clicks to the export branch of menuItemSelected.
					JMenuItem jmScenario = new JMenuItem(name);
					jmScenario.setName("Scenario");
					
					jmEnterObservation.add(jmScenario);
					countScenarioDataFound++;
				}
		}
		if (countScenarioDataFound > 0) {
			return jmEnterObservation;
		}
		return null;
	}
	
	/**
	 * This method is used to configure the appropriate menus for the node
	 * Observations
	 * @return JMenu
	 */
	private JMenu configureMenuForObservations(ExtendedNode exn){
		ScenarioList sl = connModel.getScenarioList();
		List scenarios = sl.getScenariosConnectedToExtendedBN(exBN.getId());
		QuestionnaireList ql = connModel.getQuestionnaireList();
		List questions = ql.getQuestionsConnectedToNode(exBN, exn);
		List exs = exn.getExtendedStates();
		JMenu jmEnterObservation = new JMenu("Enter Observation");
		jmEnterObservation.setName("EnterObservation");
		jmEnterObservation.setMnemonic('o');
		Question q = null;
		for(int i = 0 ; i < questions.size() ; i++){
			Question possQuest = (Question)questions.get(i);
			// The same rule as the export menu: the first question whose answering mode is not 3.
			if(possQuest.getRecommendedAnsweringMode() != 3){
				q = possQuest;
				break;
			}
		}
		
		
		
		if(q != null){
			// Each linked scenario gets a submenu named after it, and menuItemSelected reads that
			// text back as the target scenario.
			for(int i = 0 ; i < scenarios.size() ; i++){
				Scenario s = (Scenario)scenarios.get(i);
				JMenu jmScenario = new JMenu(s.getName().getShortDescription());
				jmScenario.setName("Scenario");
				jmEnterObservation.add(jmScenario);
				// Mode 1 lists one item per node state that has a mapped answer, labelled with
				// that answer; states without an answer are skipped. Mode 0 offers a typed value
				// instead.
				if(q.getRecommendedAnsweringMode() == 1){
					for(int j = 0 ; j < exs.size() ; j++){
						ExtendedState es = (ExtendedState)exs.get(j);
						try {
							Answer a = q.getAnswerByConnExtendedStateId(es.getId());
							JMenuItem jmiObservation = new JMenuItem(a.getName().getShortDescription());
							jmiObservation.setName("Observation");
							jmScenario.add(jmiObservation);
						} catch (AnswerNotFoundException anfe) {
						}	
					}
				}else if(q.getRecommendedAnsweringMode() == 0){
					JMenuItem jmiObservationValue = new JMenuItem("Enter Value");
					jmiObservationValue.setMnemonic('v');
					jmiObservationValue.setName("ObservationValue");
					jmScenario.add(jmiObservationValue);
				}
				
				JMenuItem jmiClearObservation = new JMenuItem("Clear Observation");
				jmiClearObservation.setMnemonic('c');
				jmiClearObservation.setName("ClearObservation");
				jmScenario.add(jmiClearObservation);
				
				// Mode 2 turns the clear item into a disabled Unanswerable entry.
				if (q.getRecommendedAnsweringMode() == 2) {
				
					jmiClearObservation.setText("Unanswerable");
					jmiClearObservation.setEnabled(false);
					jmiClearObservation.setToolTipText("The Risk Table entry associated with this node is unanswerable.");
				}
				
			}
		}
		// Returned even when no question matched, in which case the menu is empty.
		return jmEnterObservation;
	}
	
	/**
	 * This method is used to capture the menu item which was selected.
	 */
	@SuppressWarnings("rawtypes")
	@Override
    public void menuItemSelected(DiagramCanvassEvent dce, JMenuItem jmi, List selCOs, CanvassObject co) {
		List extendedNodes = new ArrayList();
		List objects = new ArrayList();
		if(co!=null){
			objects = co.getAllConnectedObjects(true, false);
		}
		for(int i = 0 ; i < objects.size() ; i++){
			if(objects.get(i) instanceof ExtendedNode){
				extendedNodes.add(objects.get(i));
			}	
		}
		if(extendedNodes.size() > 0){
			// Item names, not their texts, identify the action. For observation items, the
			// scenario is the text of the submenu that owns the popup holding the item, and the
			// value is the item's own text.
			if(jmi.getName().equals("ObservationValue") || jmi.getName().equals("Observation") || jmi.getName().equals("ClearObservation")){
				JPopupMenu jpm = (JPopupMenu)jmi.getParent();
				JMenu jm = (JMenu)jpm.getInvoker();
				ExtendedNode exn = (ExtendedNode)extendedNodes.get(0);
				generateObservation(jmi.getName(), jm.getText(), jmi.getText(), exn);
				// Property icons are rebuilt, since the observation icon depends on which
				// observations exist.
				configureNodePropertiesLabels(getViewSettings());
			} else if(jmi.getName().equals("Scenario")){
				JPopupMenu jpm = (JPopupMenu)jmi.getParent();
				JMenu jm = (JMenu)jpm.getInvoker();
				ExtendedNode exn = (ExtendedNode)extendedNodes.get(0);
				String scenarioName = jmi.getText();
				ExtendedBN exbn = MinervaMainFrame.getInstance().getCurrentModel().getExtendedBNForNode(exn);
				// The default file name is the scenario, network and node names joined by spaces.
				String fileName = scenarioName + " " + exbn.getName().getShortDescription() + " " + exn.getName().getShortDescription();
					
				String directory = MinervaProperties.getProperty("uk.co.weltevik.miverva.scenariosAndDataDir", Environment.VALSAFEN_HOME_DIRECTORY);

				ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Save, directory, fileName); 
				chooser.setFileFiltersSaveResult();
				File fileSelected = chooser.getFile();
				// Cancelling the chooser ends the action with nothing saved.
				if (null == fileSelected) {
					return;
				}
				String selfilepath = fileSelected.getAbsolutePath();
                try {
					// Paths not in cmpx mode get the CSV export; all others get a filtered JSON or
					// XML copy of the model's data sets.
					if (!FileHandler.isCmpxMode(selfilepath)) {
						MarginalDataItemList mdil = this.connModel.getMarginalDataStore().getMarginalDataItemListForNode(getExBN(), exn);
						List mdiList = mdil.getMarginalDataItems();
						MarginalDataItem mdi = (MarginalDataItem)mdiList.get(0);
						// The result whose scenario name equals the chosen one is exported; if
						// none matches, the loop leaves the last result selected.
						for(int i = 0 ; i < mdiList.size() ; i++){
							mdi = (MarginalDataItem)mdiList.get(i);
							String name = mdi.getScenarioName();
							if (scenarioName.equals(name)) {
								break;
							}
						}
						  
						NodeDetailsCSVExporter.getInstance().export(selfilepath, mdi, exn, getExBN());
					} else {
						JSONObject jsonModel = JSONAdapter.toJSONObject(MinervaMainFrame.getInstance().getCurrentModel());
						JSONArray jsonDataSets = jsonModel.getJSONObject(com.valsafen.api.model.Model.Field.model.toString()).getJSONArray(DataSet.Field.dataSets.toString());
						JSONObject jsonToSave = new JSONObject();
						
						// Data sets whose id differs from the scenario name, ignoring case, are
						// removed, and i steps back to stay on the next one. Kept sets lose their
						// observations, displayable and active fields.
						for(int i = 0 ; i < jsonDataSets.length() ; i++){
							JSONObject jsonDataSet = jsonDataSets.optJSONObject(i);
							jsonDataSet.remove(com.valsafen.api.model.Observation.Field.observations.toString());
							jsonDataSet.remove(DataSet.Field.displayable.toString());
							jsonDataSet.remove(DataSet.Field.active.toString());
							if (!scenarioName.equalsIgnoreCase(jsonDataSet.optString(DataSet.Field.id.toString()))) {
								jsonDataSets.remove(i);
								i--;
								continue;
							}
							JSONArray jsonResults = jsonDataSet.optJSONArray(CalculationResult.Field.results.toString());
							if (jsonResults != null) {
								for(int j = 0 ; j < jsonResults.length() ; j++){
									// Within a kept set, only results whose network and node ids
									// match this node survive; j steps back after each removal.
									boolean correctNet = Objects.equals(exbn.getConnID(), jsonResults.optJSONObject(j).optString(CalculationResult.Field.network.toString()));
									boolean correctNode = Objects.equals(exn.getConnNodeId(), jsonResults.optJSONObject(j).optString(CalculationResult.Field.node.toString()));
									if (!correctNet || !correctNode) {
										jsonResults.remove(j);
										j--;
										continue;
									}
								}
							}
						}
						
						jsonToSave.put(DataSet.Field.dataSets.toString(), jsonDataSets);
						String dataToSave;
						// A path ending in xml, in any case, is written as XML text; anything else
						// is written as JSON.
						if (selfilepath.toLowerCase().endsWith("xml")) {
							dataToSave = XMLAdapter.toXMLString(jsonToSave);
						} else {
							dataToSave = jsonToSave.toString();
						}
						FileHandler.write(selfilepath, dataToSave, true);
					}
                	// After a successful save, the folder is remembered for the next chooser.
                	FileHandler.setCurrentDir(new File(selfilepath).getParentFile().getPath());
                	MinervaProperties.setProperty("uk.co.weltevik.miverva.scenariosAndDataDir", FileHandler.getCurrentDir());
                } catch (Exception ex) {
					JOptionPane.showMessageDialog(this, "Problem saving metadata template. " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					ex.printStackTrace(Environment.err());
                }
			}
		}
	}
	
	/**
	 * This method is used to generate an observation
	 * @param obType == Observation type
	 * @param scenarioString == the scenario to assign the observation to
	 * @param valueString == the value of the observation to assign to the node
	 * @param exn == the node to assign the observation to
	 */
	public void generateObservation(String obType, String scenarioString, String valueString, ExtendedNode exn){
		try {
			Scenario theScenario = connModel.getScenarioList().getScenarioWithNameConnectedToExtendedBN(scenarioString, exBN);
			// A typed value is trimmed and cleaned with TextHelper.removeChars. An empty result
			// shows an error, and a cancelled or blank prompt ends quietly. A good value switches
			// the type to ObservationValueProgramatic before Model.generateObservation.
			if(obType.equals("ObservationValue")){
				String s = JOptionPane.showInputDialog (null, "Enter Observation Value:","Observation Value",JOptionPane.PLAIN_MESSAGE); 
				if((s!=null) && (s.length() > 0 )) {
					valueString = s.trim();
					valueString = TextHelper.removeChars(valueString);
                    if (valueString.length()==0) {
						JOptionPane.showMessageDialog (null, "The observation entered is invalid.", "Invalid Observation", JOptionPane.ERROR_MESSAGE);
                        return;
                    } else {
						obType = "ObservationValueProgramatic";
					}	
				} else {
					return;
				}
			}
				
			// Other types pass the menu item's text straight through as the value.
			Model.generateObservation(obType, valueString, theScenario, exn, exBN, connModel);		
		} catch (AnswerNotFoundException anfe) {
			JOptionPane.showMessageDialog (null, "The observation entered is invalid.", "Invalid Observation", JOptionPane.ERROR_MESSAGE);
		} catch (ExtendedStateNotFoundException esnfe){
			JOptionPane.showMessageDialog (null, "The observation entered is invalid.", "Invalid Observation", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * This method is used to fire when a paste has occured on this BNViewDC
	 */
	@SuppressWarnings("rawtypes")
	@Override
    public void pasteOccured(DiagramCanvassEvent dce, Map map, List pastedObjects, CanvassClipboard.ClipboardItem ccbi){
		
		// if all of the objects are AdvancedGraphs then do nothing this will prevent them from being pasted
		boolean allAdvancedGraphs = true;
		// An empty paste also leaves allAdvancedGraphs true, so nothing is pasted and only the
		// toolbar is updated.
		for(int i = 0; i < pastedObjects.size(); i++) {
			Object o = pastedObjects.get(i);
			if (!(o instanceof AdvancedGraph)) {
				allAdvancedGraphs = false;
				break;
			}
		}
		if (allAdvancedGraphs == false) {
			
			JFrame parent = (JFrame)GUIComponent.getTopLevelComponent(this);
			parent.getGlassPane().setVisible(true);
			
			final boolean debug = new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.debug","false")).booleanValue();
			// Small pastes, and any paste while the debug property is true, run on this thread
			// with the glass pane up.
			if (debug || pastedObjects.size() < NUMBER_OF_PASTE_ITEMS_THRESHOLD) {
				try {
					this._pasteOccured(dce, map, pastedObjects, ccbi);
				} finally {
					parent.getGlassPane().setVisible(false);
				}
			} else {
				// An empty mouse listener on the visible glass pane and a do-nothing close
				// operation keep the frame from taking clicks or closing while the paste thread
				// runs.
				MouseAdapter ma = new MouseAdapter() {};
				int currentJDCloseOp = JFrame.HIDE_ON_CLOSE;
				parent.getGlassPane().setVisible(true);
				parent.getGlassPane().addMouseListener(ma);
				currentJDCloseOp = parent.getDefaultCloseOperation();
				parent.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				final ProgressBarDialog pbd = new ProgressBarDialog("Pasting", false, parent);
				
				final DiagramCanvassEvent dcEvent = dce;
				final Map m = map;
				final List pasted = pastedObjects;
				final CanvassClipboard.ClipboardItem ci = ccbi;
				try {
					// The network's progress counter is reset before the paste starts. One thread
					// then attaches the network to the dialog as its progress source while another
					// runs the paste.
					exBN.resetProgressableTask();
					final Runnable PasteTask = new Runnable() {
						public void run() {
							_pasteOccured(dcEvent, m, pasted, ci);
						}
					};
					
					(new Thread( new Runnable() { public void run() { pbd.setProgressable(exBN); } } ) ).start();
					(new Thread( PasteTask )).start();
					
					// The finally block kills the dialog and restores the pane, the listener and
					// the close operation once startProgress returns.
					pbd.startProgress(500);
				} finally {
					pbd.setKillDialog(true);
					parent.getGlassPane().setVisible(false);
					parent.getGlassPane().removeMouseListener(ma);
					parent.setDefaultCloseOperation(currentJDCloseOp);
				}
			}
		}
		// update the button which need it.
		List selected = dce.getDiagramCanvass().getAllSelectedCanvassObjects();
		updateNodeToolbarButtons(selected);
    }
	
	/**
	 * This method is used to fire when a paste has occured on this BNViewDC
	 */
	@SuppressWarnings("rawtypes")
	private void _pasteOccured(DiagramCanvassEvent dce, Map map, List pastedObjects, CanvassClipboard.ClipboardItem ccbi) {
		// inPaste is set for the whole paste and cleared in finally, so node events fired by
		// network changes are ignored even if the paste fails.
		inPaste = true;
		try {
		List itemsToRemove = new ArrayList();
		// PREVENT the pasting of advanced graphs
		for(int i = 0; i < pastedObjects.size(); i++) {
			if (pastedObjects.get(i) instanceof AdvancedGraph) {
				itemsToRemove.add(pastedObjects.get(i));
			}
		}
		// AdvancedGraph objects are dropped from mixed pastes as well.
		pastedObjects.removeAll(itemsToRemove);
		
		// The map's keys are the source objects and its values their copies. Keys that are not
		// node-linked, and lines with no node at either end, are removed, so only nodes and edges
		// reach the network.
		Set s = map.keySet();
		List irrelevantCOs = new ArrayList();
		
		Iterator j = s.iterator();
		while(j.hasNext()){
			CanvassObject co = (CanvassObject)j.next();
			
			// this is to remove CanvassLines which have been pasted that are not associated with ExtendedNode's
			if(co instanceof CanvassLine){
				CanvassLine cl = (CanvassLine)co;
				CanvassObject start = cl.getStartOfLineAnchourObject();
				CanvassObject end = cl.getEndOfLineAnchourObject();
				boolean irrelevent = true;
				
				if(start != null){if(start.getConnObject() instanceof ExtendedNode) irrelevent = false;}
				if(end != null){if(end.getConnObject() instanceof ExtendedNode) irrelevent = false;}
				
				if(irrelevent == true){
					irrelevantCOs.add(co);
				}
			}else{
				if(!(co.getConnObject() instanceof ExtendedNode)){
					irrelevantCOs.add(co);
				}
			}
		}
		for(int i = 0 ; i < irrelevantCOs.size() ; i++){
			map.remove(irrelevantCOs.get(i));	
		}
		propagatePastedNodesAndEdgesToExtendedBNs(map, pastedObjects, ccbi.getDiagramCanvas(), dce.getDiagramCanvass(), ccbi.getCurrentType());
		configureTransitiveObjects(TRANSITIVE_NODE_PROPERTIES_LABELS, getViewSettings());
		configureTransitiveObjects(TRANSITIVE_OBSERVATION_LABELS, null);
		} finally {
			inPaste = false;
		}
	}
	
	/**
	 *  This method is used to propagate the pasted nodes and edges to the underlying model
	 */
	@SuppressWarnings("rawtypes")
	private void propagatePastedNodesAndEdgesToExtendedBNs(Map map, List pastedObjects, DiagramCanvas srcDC, DiagramCanvas destDC, String type){
		Set s = map.keySet();
		List connections = new ArrayList();
		List exNodes  = new ArrayList();
		pastedObjects = DiagramCanvas.exstractAllCanvassObjects(pastedObjects);
		
		// the following code takes into account any variations in zoom factor from the source
		// to the destination
		if((srcDC.getZoomFactorWidth() != 1) || (srcDC.getZoomFactorHeight() != 1) || (getZoomFactorWidth() != 1) || (getZoomFactorHeight() != 1)){
			for(int i = 0 ; i < pastedObjects.size() ; i++){
				CanvassObject co = (CanvassObject)pastedObjects.get(i);
				if(co instanceof CanvassPolygon){
					CanvassObjectGrouping cog = getCanvassObjGroupContainingCanvassObj(co, false);
					double widthFactor = zoomFactorWidth / srcDC.getZoomFactorWidth();
					double heightFactor = zoomFactorHeight / srcDC.getZoomFactorHeight();
					cog.scaleSize(widthFactor, heightFactor);
					cog.scalePosition(widthFactor, heightFactor);
				}
			}
		}
		
		
		// Removes erroneous groupings
		for(int i =0 ; i < pastedObjects.size() ; i++){
			CanvassObject co = (CanvassObject)pastedObjects.get(i);
			if(co instanceof CanvassLine){
				CanvassObject start = ((CanvassLine)co).getStartOfLineAnchourObject();
				CanvassObject end = ((CanvassLine)co).getEndOfLineAnchourObject();
				// A pasted line whose start or end is not on this canvas is detached from that
				// missing anchor, and the line's grouping is removed.
				if((getCanvassObjGroupContainingCanvassObj(end, false) == null) || (getCanvassObjGroupContainingCanvassObj(start, false) == null)){
					CanvassObjectGrouping theCogToDelete = getCanvassObjGroupContainingCanvassObj(co, false);
					CanvassLine toRemove = (CanvassLine)co;
					if(getCanvassObjGroupContainingCanvassObj(end, false) == null){
						CanvassObject tmpEnd = toRemove.getEndOfLineAnchourObject();
						
						if(tmpEnd != null){
							tmpEnd.removeAnchourLineFromThisCanvassObject(co);
						}
					}else{
						CanvassObject tmpStart = toRemove.getStartOfLineAnchourObject();
						if(tmpStart != null){
							tmpStart.removeAnchourLineFromThisCanvassObject(co);	
						}
						
					}
					removeCanvassObject(theCogToDelete);
				}
			}
			
		}
		
		
		Iterator i = s.iterator();
		while(i.hasNext()){
			CanvassObject co = (CanvassObject)i.next();
			if(co.getConnObject() instanceof ExtendedNode){
				exNodes.add(co.getConnObject());
			} else if(co instanceof CanvassLine){
				CanvassLine cl = (CanvassLine)co;
				CanvassObject start = cl.getStartOfLineAnchourObject();
				CanvassObject end = cl.getEndOfLineAnchourObject();
				ExtendedNode[][] connection = new ExtendedNode[1][2];
				DiagramCanvas dc = destDC;
				// A line becomes a relationship when both of its ends were pasted or both are
				// already on the destination. Each relationship is stored as a one-row array of
				// start and end node.
				if( (map.containsKey(start) && map.containsKey(end)) ||
					dc.getCanvassObjGroupContainingCanvassObj(start, true) != null && dc.getCanvassObjGroupContainingCanvassObj(end, true) != null) {
					connection[0][0] = (ExtendedNode)start.getConnObject();
					connection[0][1] = (ExtendedNode)end.getConnObject();
					connections.add(connection);
				}
			}
		}
		Map returnMap = new HashMap();
		ExtendedBN copiedFrom = null;
		if(srcDC instanceof BNViewDC){
			copiedFrom = ((BNViewDC)srcDC).getExBN();
		}
		boolean extendedLayerFail = false;
		boolean diagramLayerFail = false;
		try {
			// paste adds the nodes and relationships to this network and fills returnMap from each
			// source node to its copy.
			exBN.paste(exNodes, connections, copiedFrom, type, returnMap);
			exBN.checkExpressions(); // will check the expressions then display any error messages to the user
			// Each failed expression shows its message, after which both status lists are cleared.
			for(int k =0; k < exBN.expressionStatus.size(); k++){
				String status = exBN.expressionStatus.get(k);
				if (status == "notok"){
					StringBuffer sb = new StringBuffer();
					String message = exBN.expressionMessages.get(k);
					sb.append(message);
					JOptionPane.showMessageDialog(null, "Expression errors discovered in model: " + exBN.getName() + "\n" + sb.toString(), "Expression errors", JOptionPane.ERROR_MESSAGE);
					exBN.expressionMessages.clear();
					exBN.expressionStatus.clear();
				}
			}

		} catch (Exception e) {
			List tmp = exBN.getPasteErrorLog();
			for(int i1 = 0 ; i1 < tmp.size() ; i1++){
                Environment.out().println((String)tmp.get(i1));
			}
			
			
			// A critical paste error removes every pasted copy, runs the consistency pass with
			// removal switched on, and stops. Other errors only set a flag, and the paste
			// continues.
			if(exBN.isPasteErrorCritical()){
				Iterator j = s.iterator();
				while(j.hasNext()){
					CanvassObject orrCO = (CanvassObject)j.next();
					CanvassObject clonedCO = (CanvassObject)map.get(orrCO);
					if(clonedCO instanceof CanvassObject){
						removeCanvassObject(clonedCO);
					}
				}
				makeExtendedBNConsistentWithDiagram(true);
				JOptionPane.showMessageDialog(null, "Sorry a critical error has occurred during the paste operation.\n" +
						"The nature of this error means the pasted BN fragment had to be removed,\n" +
						"it is suggested you create the fragment manually or try the paste operation\n" +
						"again. \n\n" +
						"For a more complete description of the error you can consult the output log in the\n" +
						"installation directory.\n", "Paste Error", JOptionPane.ERROR_MESSAGE);
				
				e.printStackTrace(Environment.err());
				return;
			}
			
			extendedLayerFail = true;
			e.printStackTrace(Environment.err());
		}
		
		try {
			// For copies, each pasted label is relinked to the copied node and gets whatever the
			// copy's name adds to the original. Cost copied as Cost1 appends 1 to the label text.
			if(type.equalsIgnoreCase("copy")){
				Iterator j = s.iterator();
				
				while(j.hasNext()){
					CanvassObject orrCO = (CanvassObject)j.next();
					if(orrCO instanceof CanvassLabel){
						ExtendedNode clonedexn = (ExtendedNode)returnMap.get(orrCO.getConnObject());
						CanvassObject clonedCO = (CanvassObject)map.get(orrCO);
						clonedCO.setConnObject(clonedexn);
						if(clonedCO instanceof CanvassLabel){
							CanvassLabel clonedCL = (CanvassLabel)clonedCO;
							String orrName = ((ExtendedNode)orrCO.getConnObject()).getName().getShortDescription();
							String cloName = ((ExtendedNode)clonedCL.getConnObject()).getName().getShortDescription();
							String toAdd = "";
							if(cloName.length() > orrName.length())
								toAdd = cloName.substring(orrName.length());
							StringBuffer newSD = new StringBuffer(clonedCL.getLabelText());
							newSD.append(toAdd);
							
							clonedCL.setLabelText(newSD.toString(), false);
							CanvassObjectGrouping cog = getCanvassObjGroupContainingCanvassObj(clonedCL, false);
							
							// A grouping that holds only the label is rebuilt around the copied
							// node by configureForExtendedNode.
							if(cog.getCanvassObjects(true, true).size() <= 1){
								configureForExtendedNode(clonedexn, cog);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			diagramLayerFail = true;
			e.printStackTrace(Environment.err());
		}
		
		// A failure in the diagram stage undoes the pasted objects in the same way as a critical
		// error.
		if(diagramLayerFail){
			Iterator j = s.iterator();
			while(j.hasNext()){
				CanvassObject orrCO = (CanvassObject)j.next();
				CanvassObject clonedCO = (CanvassObject)map.get(orrCO);
				if(clonedCO instanceof CanvassObject){
					removeCanvassObject(clonedCO);
				}
			}
			makeExtendedBNConsistentWithDiagram(true);
			JOptionPane.showMessageDialog(null, "Sorry an error has occurred during the crucial final stage of the\n" +
					"paste operation. The nature of this error means the pasted BN fragment had\n" +
					"to be removed, it is suggested you create the fragment manually or try\n" +
					"the paste operation again.\n\n" +
					"For a more complete description of the error you can consult the output log in the\n" +
					"installation directory.\n", "Paste Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		
		
		
		// A non-critical network failure only produces a warning, and only after the diagram stage
		// has succeeded.
		if(extendedLayerFail){
			
			
			JOptionPane.showMessageDialog(null, "Sorry a problem has occurred during the paste operation. Every effort has\n" +
					"been made to allow it to complete correctly but this may not be the case. If any\n" +
					"abnormalities occur it is suggested you delete the problematic BN fragment(s) and\n" +
					"create them manually or try the paste operation again. \n\n" +
					"For a more complete description of the error you can consult the output log in the\n" +
					"installation directory.", "Paste Warning", JOptionPane.WARNING_MESSAGE);
		}
		try {
			// Cuts then clear edges left dangling between the source canvas and this one.
			if(type.equalsIgnoreCase("cut")){
				removeRedundantLines(pastedObjects, srcDC);			
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Sorry an error has occurred while removing redundant edges from the\n" +
					"Risk Map following the paste operation. You are advided to  check the soure and\n" +
					"destination of the paste operation and remove any redundant edges you find manually\n" +
					"by selecting them and pressing delete. This will avoid abnormalities occuring in\n" +
					"the Model.", "Paste Warning", JOptionPane.WARNING_MESSAGE);
			e.printStackTrace(Environment.err());
		}
	}
	
	/**
	 * This method will remove redundant lines on the DiagramCanvass- Lines which have been cut,
	 * copied or pasted
	 */
	@SuppressWarnings("rawtypes")
	private void removeRedundantLines(List cos, DiagramCanvas source){
		if(source instanceof BNViewDC){
			BNViewDC bndc = (BNViewDC) source;
			List linesThatMapToRelationships = new ArrayList();
			List linesThatAreNotConnectedAtBothEnds = new ArrayList();
			
			for(int i =0 ; i < cos.size() ; i++){
				if(cos.get(i) instanceof CanvassLine){
					CanvassLine cl = (CanvassLine) cos.get(i);
					
					CanvassObject start = cl.getStartOfLineAnchourObject();
					CanvassObject end = cl.getEndOfLineAnchourObject();
					if(start != null && end != null) {
						// Only lines with both anchors, at least one of them on a node, are
						// considered.
						if(start.getConnObject() instanceof ExtendedNode || end.getConnObject() instanceof ExtendedNode) {
							
							// not connected at both ends then remove
							if(containsCanvassObject(start)==false || containsCanvassObject(end)==false) {
								// Such lines are collected and removed from this canvas after the
								// scan.
								linesThatAreNotConnectedAtBothEnds.add(cl);
							}
							// if we are cutting and this relationship is within the edge of the group being cut then we must
							// cut the relationship from the underlying nodes.
							
							if((cos.contains(start) == true) && (cos.contains(end) == false)){
								// The end must also be absent from this canvas; a relationship to
								// a node that is here is kept.
								if(this.getCanvassObjGroupContainingCanvassObj(end, true) == null){
									if(linesThatMapToRelationships.contains(cl) == false){
										linesThatMapToRelationships.add(cl);
									}
								}
							}
						}
					}
				}
			}
			
			for(int i = 0; i < linesThatMapToRelationships.size(); i++) {
				CanvassLine remove = (CanvassLine) linesThatMapToRelationships.get(i);
				try {
					bndc.getExBN().removeRelationship((ExtendedNode) remove.getStartOfLineAnchourObject().getConnObject(), (ExtendedNode) remove.getEndOfLineAnchourObject().getConnObject());
					// Failures here are ignored; the line is still removed below if one of its
					// ends is missing from this canvas.
					remove.getEndOfLineAnchourObject().getAnchouredLines().remove(remove);
				}catch(Exception e) {
					// the relationship could not be removed
				}
			}
			for(int k = 0 ; k < linesThatAreNotConnectedAtBothEnds.size() ; k++){
				removeCanvassObject((CanvassLine)linesThatAreNotConnectedAtBothEnds.get(k));
			}
			
		}
	}
	
	
	
	
	/**
	 * This method will make the extended BN (model) consistent with our Diagram Canvass e.g. 
	 * if there is a node with no CanvassObject then create a canvass object for it.
	 */
	public void makeExtendedBNConsistentWithDiagram(boolean removeInconsistencies){
		try {
			List allCOs = getAllCanvassObjects();
			List processedEXNs = new ArrayList();
			for(int i =0 ; i < allCOs.size() ; i++){
				CanvassObject currentCO = (CanvassObject)allCOs.get(i);
				Object connObj = currentCO.getConnObject();
				if((connObj != null) && (connObj instanceof ExtendedNode))
					processedEXNs.add(connObj);
			}
			
			if(exBN != null){
				List allEXNs = exBN.getExtendedNodes();
				// Acts only when the network has more nodes than there are node-linked canvas
				// objects. Each missing node gets a red Error: label, stacked 60 pixels apart
				// starting at y=5.
				if((allEXNs != null) && (processedEXNs.size() < allEXNs.size())){
					List newCOs = new ArrayList();
					int positionCounter = 0;
					for(int j = 0 ; j < allEXNs.size() ; j++){
						ExtendedNode current = (ExtendedNode)allEXNs.get(j);
						if(processedEXNs.contains(current) == false){
							CanvassLabel cl = new CanvassLabel("Error: " + current.getName().getShortDescription(), new Ellipse2D.Double(5,5 + (positionCounter * 60) ,100,60));
							cl.setHorizontialJustification(2);
							cl.setVerticalJustification(2);
							cl.setFillColour(Color.RED);
							cl.setTransparancy(0.6F);
							cl.setConnObject(current);
							addCanvassObject(cl);
							newCOs.add(cl);
							positionCounter++;
						}
					}
					
					
					for(int i = 0 ; i < newCOs.size() ; i++){
						CanvassLabel currentCL = (CanvassLabel)newCOs.get(i);
						ExtendedNode connEXN = (ExtendedNode)currentCL.getConnObject();
						// Relationships come from the node's core network ids, and lines are drawn
						// to the objects found by those ids.
						String[] childrenIDs = connEXN.getConnBn().getChildrenIds(connEXN.getConnNodeId());
						String[] parentIDs = connEXN.getConnBn().getParentIds(connEXN.getConnNodeId());
						List childrenCOs = getCanvassObjectsWithAssociatedCoreNodeIds(childrenIDs);
						List parentCOs = getCanvassObjectsWithAssociatedCoreNodeIds(parentIDs);
						
						
						if(childrenCOs != null){
							if(childrenCOs.size() > 0){
								createCanvassLinesForRelationships(currentCL, childrenCOs, false);
							}
						}
						
						if(parentCOs != null){
							if(parentCOs.size() > 0){
								createCanvassLinesForRelationships(currentCL, parentCOs, true);
							}
						}
						
					}
					// With removeInconsistencies, the error labels are removed again at once and
					// their count is printed.
					if(removeInconsistencies){
						int removeCount = 0;
						for(int i =0 ; i < newCOs.size() ; i++){
							CanvassObject coToRemove = (CanvassObject)newCOs.get(i);
							removeCanvassObject(coToRemove);
							removeCount++;
						}
                        Environment.out().println(removeCount + " CO's removed.");
					}
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
	}
	
	/**
	 * This method is used obtain the CanvassObjects associated with the supplied node id's
	 * @return List
	 */
	public List getCanvassObjectsWithAssociatedCoreNodeIds(String[] coreNodeIDs) {
		List cosToReturn = new ArrayList();
		List allCOs = getAllCanvassObjects(); 
		
		// For each id, the first node object whose core id matches, ignoring case, is added.
		// Unmatched ids add nothing, so the list can be shorter than the ids.
		for(int i = 0 ; i < coreNodeIDs.length ; i++){
			String currentCoreAltID = coreNodeIDs[i];
			for(int j = 0 ; j < allCOs.size(); j++){
				CanvassObject co = (CanvassObject)allCOs.get(j);
				if(co.getConnObject() instanceof ExtendedNode){
					ExtendedNode exn = (ExtendedNode)co.getConnObject();
					if(exn.getConnNodeId().equalsIgnoreCase(currentCoreAltID)){
						cosToReturn.add(co);
						break;
					}
				}
			}	
			
		}
		
		return cosToReturn;
	}
	
	/**
	 * This method is used to create the CanvassLines for the supplied relationships
	 * @param main the main CanvassObject
	 * @return boolean
	 */
	public boolean createCanvassLinesForRelationships(CanvassObject main , List connectTo, boolean mainIsChild){
		// main and each target must be node-linked and on this canvas; the result is true whatever
		// happens.
		if((getCanvassObjGroupContainingCanvassObj(main, true) != null)&&(main.getConnObject() instanceof ExtendedNode) && (connectTo != null) && (connectTo.size() > 0)){
			for(int i = 0 ; i < connectTo.size() ;i++){
				Object obj = connectTo.get(i);
				if(obj instanceof CanvassObject){
					CanvassObject currentCO = (CanvassObject)obj;
					if((currentCO.getConnObject() instanceof ExtendedNode)&&(getCanvassObjGroupContainingCanvassObj(currentCO, true) != null)){
						CanvassLine cl = new CanvassLine(new Line2D.Double());
						// mainIsChild makes main the line's end; otherwise main is its start.
						if(mainIsChild){
							cl.setStartOfLineAnchourObject(currentCO);
							cl.setEndOfLineAnchourObject(main);
						}else{
							cl.setStartOfLineAnchourObject(main);
							cl.setEndOfLineAnchourObject(currentCO);
						}
						cl.setEndOfLineArrowHead(new CanvassArrowHead());
						addCanvassObject(cl);
						
					}
				}
			}
		}
		return true;
		
	}
	
	 /**
	  * This method is used to make the diagram canvass consistent with the existing extendedBN
       */
	public void makeDiagramConsistentWithExtendedBN(){
		try {
			List allCOs = getAllCanvassObjects();
			List cosToGo = new ArrayList();
			for(int i =0 ; i < allCOs.size() ; i++){
				CanvassObject currentCO = (CanvassObject)allCOs.get(i);
				Object connObj = currentCO.getConnObject();
				// Objects linked to nodes no longer in this network are removed.
				if((connObj != null) && (connObj instanceof ExtendedNode)){
					if(exBN.getExtendedNodes().contains(connObj) == false){
						cosToGo.add(currentCO);
					}
				}else if(currentCO instanceof CanvassLine){
					CanvassLine currentCL = (CanvassLine) currentCO;
					Object startConnObj = currentCL.getStartOfLineAnchourObject().getConnObject();
					Object endConnObj = currentCL.getEndOfLineAnchourObject().getConnObject();
					
					boolean startEXN = startConnObj instanceof ExtendedNode;
					boolean endEXN = endConnObj instanceof ExtendedNode;
					
					// A line touching a node stays only when both ends are nodes of this network
					// and the core network still has that relationship. Lines with only one node
					// end always go.
					if(startEXN || endEXN){
						if(startEXN && endEXN){
							if(exBN.getExtendedNodes().contains(startConnObj) && exBN.getExtendedNodes().contains(endConnObj)){
								if(exBN.getConnBN().doesRelationshipExist(((ExtendedNode)startConnObj).getConnNodeId(), ((ExtendedNode)endConnObj).getConnNodeId())==false){
									cosToGo.add(currentCL);
								}
							}else{
								cosToGo.add(currentCL);
							}
						}else{
							cosToGo.add(currentCL);
						}
					}
				}
			}
			
			// Removal waits until the scan has finished, so the list being scanned is not changed.
			for(int i = 0 ; i < cosToGo.size() ; i++){
				CanvassObject co = (CanvassObject)cosToGo.get(i);
				removeCanvassObject(co);
			}
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
	}
	
	/**
	 * This method will remove the NPT editor listeners when the Dialog is closed
	 * and refresh the monitors of the nodes that were opened in it.
	 */
	@Override
    public void CanvassObjectPropertiesDialogClosed(DiagramCanvassEvent dce, GenericDialogGC gd, List selCOs) {
		// Each NPT editor stops listening to its node when the dialog closes.
		for(int i = 0 ; i < gd.getPlugins().size() ; i++){
			GenericDialogPluginGC gdpgc = (GenericDialogPluginGC) gd.getPlugins().get(i);
			if(gdpgc instanceof PluginNPTEditor){
				PluginNPTEditor pnpte = (PluginNPTEditor)gdpgc;
				pnpte.getNode().removeExtendedNodeListener(pnpte);
			}
			
		}
		
		
		List canvasObjects = getAllCanvassObjects();
		
		// Monitors are refreshed for the nodes that were in the dialog's selection and still have
		// a canvas object.
		for(int i = 0 ; i < canvasObjects.size() ; i++){
			CanvassObject coOpened = (CanvassObject)canvasObjects.get(i);
			if(coOpened.getConnObject() instanceof ExtendedNode){
				ExtendedNode node1 = (ExtendedNode)coOpened.getConnObject();
				for(int j = 0 ; j < canvassObjectsOpened.size() ; j++){
					CanvassObject co = (CanvassObject)canvassObjectsOpened.get(j);
					if(co.getConnObject() instanceof ExtendedNode){
						ExtendedNode node2 = (ExtendedNode)co.getConnObject();
						if(node1 == node2){
							MonitorGC mgc = (MonitorGC)graphicalViewManager.getMonitorPanelHelper().showSelectedMonitor(exBN, node2);
							mgc.refreshGraph();
						}
					}
				}
			}
		}
		
		
    }
	
	public void limitFreeTrialBNViewDC() {
		// Null elements are skipped, and every other element's enabled state follows the
		// free-trial flag.
		AbstractButton[] elementsToDisable = new AbstractButton[]{ jToggleButtonCreateNode, jToggleButtonCreateSimNode, jmiPaste};
		for (AbstractButton abs: elementsToDisable) {
			if (null != abs) {
				abs.setEnabled(!Environment.getProductInstance().isFreeTrial());
			}
		}
	}
}

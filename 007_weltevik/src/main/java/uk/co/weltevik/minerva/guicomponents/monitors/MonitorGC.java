/*
 * Shows the marginal probability results for one model node as a graph on a DiagramCanvas, with a
 * scrollable text view of each data set's statistics beside it. A title bar holds expand, float
 * and close buttons. The monitor listens to the model. When a marginal data item list is added, a
 * propagation succeeds, a scenario is removed or graph settings change, refreshGraphWithMDIChanges
 * clears the previous results. addMDIs then rebuilds one MonitorDataItem, one AdvancedGraphDataSet
 * and one DataSetTextualViewGC for each marginal data item. These use per-scenario ObjectDefaults
 * kept by index under AGDS_LIST inside mointorDefaults. resizeContents lays everything out by
 * hand. Docking, moving and closing are only requested through fired events.
 */
package uk.co.weltevik.minerva.guicomponents.monitors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraph;
import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraphDataSet;
import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraphDataSet.ThresholdValue;
import uk.co.weltevik.minerva.guicomponents.advancegraphing.Axis;
import uk.co.weltevik.minerva.guicomponents.advancegraphing.GraphEvent;
import uk.co.weltevik.minerva.guicomponents.advancegraphing.GraphListener;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassClipboard;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLine;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectEvent;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectListener;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvassEvent;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvassListener;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginModificationLog;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.guicomponents.util.VerticalSplitPaneGC;
import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeEvent;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioNotFoundException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.ModificationLog;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * This class is used to represent a single Probability Monitor.
 * <P>
 * A monitor contains the node and graph and is rendered either in a
 * Probability panel or as a decoupled off-canvass monitor.
 */
public class MonitorGC extends MonitorGCInterface
	implements
	  ModelListener,
	  DiagramCanvassListener, CanvassObjectListener, GraphListener {
	/**
	 * Icons are loaded once for the whole class from images beside it. The _h variants are used as
	 * pressed icons on the buttons, and topbarFill_h is used as the fill of a selected monitor.
	 */
	static ImageIcon decouple_h =
		new ImageIcon(
		  MonitorGC.class.getResource("images/AMdecouple_h.jpg"));
	static ImageIcon decouple =
		new ImageIcon(MonitorGC.class.getResource("images/AMdecouple.jpg"));
	static ImageIcon close_h =
		new ImageIcon(MonitorGC.class.getResource("images/AMclose_h.jpg"));
	static ImageIcon close =
		new ImageIcon(MonitorGC.class.getResource("images/AMclose.jpg"));
	static ImageIcon topbarFill =
		new ImageIcon(MonitorGC.class.getResource("images/AMtopbarFill.jpg"));
	static ImageIcon topbarFill_h =
		new ImageIcon(MonitorGC.class.getResource("images/AMtopbarFill_h.jpg"));
	static ImageIcon exapndRetract =
		new ImageIcon(
		  MonitorGC.class.getResource("images/AMexpandRetract.jpg"));
	static ImageIcon expandRetract_h =
		new ImageIcon(
		  MonitorGC.class.getResource("images/AMexpandRetract_h.jpg"));
	static ImageIcon leftEnd =
		new ImageIcon(MonitorGC.class.getResource("images/AMleftEnd.jpg"));
	static ImageIcon expandRetractUp =
		new ImageIcon(
		  MonitorGC.class.getResource("images/AMexpandRetract_up.jpg"));
	static ImageIcon expandRetractUp_h =
		new ImageIcon(
		  MonitorGC.class.getResource("images/AMexpandRetract_up_h.jpg"));
	static ImageIcon modified =
		new ImageIcon(
		  MonitorGC.class.getResource("images/modifiedMonitor.jpg"));
	/** The key used in {@link uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults
	ObjectDefaults} maps to denote the list of {@link AdvancedGraphDataSet
	AdvancedGraphDataSet}s(one per scenario) tracking the marginal probability
	information contained in this graph.*/
	public static final String AGDS_LIST = "AdvancedGraphDataSetList";
	public static final String AGDS_LIST_SIZE =
		"AdvancedGraphDataSetListSize";
	JPanel jPanelTopBarPanel = new JPanel();
	JLabel jLabelleftEnd = new JLabel();
	JButton jButtonExpandRetract = new JButton();
	JButton jButtonClose = new JButton();
	JButton jButtonDecouple = new JButton();
	JLabel jLabeltopbarFill = new JLabel();
	JLabel jLabelTitle = new JLabel();
	JButton jButtonDecoupleDecoupled = new JButton();
	/**
	 * Right-hand side of the split pane. It stacks one statistics panel per graph data set and is
	 * emptied and refilled on every rebuild.
	 */
	TextualViewGC textualView = new TextualViewGC();
	/**
	 * The left side holds the canvas with the graph and the right side the textual view. The split
	 * ratio comes from the "Space Taken By Graph" default.
	 */
	VerticalSplitPaneGC spiltPane = new VerticalSplitPaneGC();
	JLabel jLabelModifiedIcon = new JLabel();
	DiagramCanvas dc = new DiagramCanvas();
	AdvancedGraph graph = null;
	Model model = null;
	/**
	 * When false, resizeContents minimises the split pane so that only the title bar stays
	 * visible.
	 */
	boolean expanded = true;
	/**
	 * Set by configureModifiedFlag when at least one ExtendedBN has a modification log.
	 * resizeContents gives the yellow modified icon room in the title bar only while it is true.
	 */
	boolean monitorContentsModified = false;
	/**
	 * Only while true does an opening properties dialog get the graph settings. It is cleared
	 * again after one dialog.
	 */
	private boolean graphPropertiesSelected = false;
	/**
	 * One entry per marginal data item, in the same index order as the graph data sets and the
	 * AGDS_LIST keys.
	 */
	List monitorDataItems = new ArrayList();
	List oldMonitorDataItems = new ArrayList();
	/**
	 * Expanded flags of the state lists, by index. clearLastPropagationResult records them before
	 * the views are discarded and addMDIs reapplies them, so that a rebuild does not collapse
	 * lists the user had opened.
	 */
	List oldExpandedStatusOfTextualView = new ArrayList();
	/**
	 * Holds the monitor-wide settings read throughout this class. It also holds the AGDS_LIST map
	 * of per-scenario defaults and a scratch "Unknown" entry for the current scenario name.
	 */
	public ObjectDefaults mointorDefaults = null;
	private KeyListener keyListener;
	private MonitorGCViewListener viewListener;
	/**
	 * Mask used by setUpToolTips to format the statistics written into data set tooltips.
	 */
	private String tooltipNumberFormatterMask = "##0.##E0";
	/**
	 * Maps each ContinuousEN to a list of scenario name, lower percentile and upper percentile.
	 * The whole map is handed to the node each time an entry is written.
	 */
	private Map MonitorPanelNodeScenarioPercentileList = new HashMap();

	/**
	 * Constructor from a probability model
	 * @param model model to monitor
	 * @param clipboard A CanvassClipboard upon which the monitor is
	 * represented.
	 * @param od the default settings of the monitor
	 */
	public MonitorGC(
	  Model model,
	  CanvassClipboard clipboard,
	  ObjectDefaults od) {
		// The defaults and the graph must exist before jbInit, because jbInit puts the graph and
		// its legend on the canvas. Any exception is printed to Environment.err, and the monitor
		// is then left only partly built.
		try {
			mointorDefaults = od;
			graph = new AdvancedGraph(od);
			jbInit(clipboard);
			this.model = model;
			// Registration happens after the widgets exist, so model events can rely on the graph
			// and the textual view being in place.
			model.addModelListener(this);
			setupGraph();
		} catch (Exception ex) {
			ex.printStackTrace(Environment.err());
		}
	}

	/**
	 * Builds the widget tree only; positions are set later in resizeContents. The top bar uses a
	 * null layout, so every child is placed explicitly there.
	 */
	void jbInit(CanvassClipboard clipboard) throws Exception {
		// Every title bar button is sized as a square whose side is the height of the fill image.
		int topbarHeight = topbarFill.getIconHeight();
		this.add(jPanelTopBarPanel);
		jPanelTopBarPanel.setLayout(null);
		jPanelTopBarPanel.add(jLabelModifiedIcon);
		jLabelModifiedIcon.setIcon(modified);
		jLabelModifiedIcon.setOpaque(true);
		jLabelModifiedIcon.setBackground(Color.yellow);
		jPanelTopBarPanel.add(jLabelleftEnd);
		jLabelleftEnd.setIcon(leftEnd);
		// The left end cap is fixed at x=0. Its width is where resizeContents starts placing the
		// other title bar items.
		jLabelleftEnd.reshape(0, 0, leftEnd.getIconWidth(), topbarHeight);
		jPanelTopBarPanel.add(jLabelTitle);
		jLabelTitle.setOpaque(false);
		jLabelTitle.setFont(new Font("Dialog", Font.PLAIN, 11));
		jLabelTitle.setText("Unconnected Risk Graph");
		jPanelTopBarPanel.add(jButtonClose);
		jButtonClose.setIcon(close);
		jButtonClose.setPressedIcon(close_h);
		jButtonClose.setBorder(null);
		jButtonClose.setFocusPainted(false);
		jButtonClose.setToolTipText("Close this risk graph");
		jPanelTopBarPanel.add(jButtonDecouple);
		jButtonDecouple.setIcon(decouple);
		jButtonDecouple.setPressedIcon(decouple_h);
		jButtonDecouple.setBorder(null);
		jButtonDecouple.setFocusPainted(false);
		jButtonDecouple.setToolTipText("Float this graph in its own window");
		// This button goes on the monitor itself, not the top bar. When the monitor is decoupled
		// the top bar is minimised, and this is the only button left visible.
		this.add(jButtonDecoupleDecoupled);
		jButtonDecoupleDecoupled.setIcon(decouple);
		jButtonDecoupleDecoupled.setPressedIcon(decouple_h);
		jButtonDecoupleDecoupled.setBorder(null);
		jButtonDecoupleDecoupled.setFocusPainted(false);
		jButtonDecoupleDecoupled.setToolTipText(
		  "Reattach this graph to the risk graph panel");
		jPanelTopBarPanel.add(jLabeltopbarFill);
		// Both fill images are stretched to 3000 pixels wide, so the fill label can cover any
		// title width. Both are scaled to topbarFill's height. These are shared static icons, so
		// every constructed monitor rescales them again.
		topbarFill.setImage(
		  topbarFill.getImage().getScaledInstance(
		    3000,
		    topbarFill.getIconHeight(),
		    Image.SCALE_DEFAULT));
		topbarFill_h.setImage(
		  topbarFill_h.getImage().getScaledInstance(
		    3000,
		    topbarFill.getIconHeight(),
		    Image.SCALE_DEFAULT));
		this.add(spiltPane);
		// A split of 1.0 is used only until setupGraph applies the "Space Taken By Graph" default.
		spiltPane.setSpilt(1.0);
		this.addListener(spiltPane);
		spiltPane.setLefthandComponent(dc);
		dc.setClipboard(clipboard);
		// The same listener instance is kept in a field. Rebuilds can then remove it from the
		// textual view's children before those children are replaced.
		keyListener = new KeyListener() {
			public void keyPressed(KeyEvent ke) {
				statsView_keyPressed(ke);
			}

			public void keyReleased(KeyEvent ke) {
			}

			public void keyTyped(KeyEvent ke) {
			}
		};
		// The textual view has no data set panels yet, so this reaches only its fixed children.
		// addMDIs attaches the listener again each time it adds a panel.
		List allComps = GUIComponent.getChildComponents(textualView);
		for (int i = 0; i < allComps.size(); i++) {
			Component c = (Component) allComps.get(i);
			c.addKeyListener(keyListener);
		}
		spiltPane.setRightthandComponent(textualView);
		// The graph and its legend are separate canvas objects. resizeContents later scales the
		// grouping and keeps the legend in view.
		dc.addCanvassObject(graph);
		dc.addCanvassObject(graph.getLegend());
		// The canvas shows no scroll bars. Instead, resizeContents scales the graph to fit the
		// canvas.
		dc.setDisplayScrollBarsAsRequired(false);
		dc.addDiagramCanvassListener(this);
		jPanelTopBarPanel.add(jButtonExpandRetract);
		jButtonExpandRetract.setBorder(null);
		jButtonExpandRetract.setFocusPainted(false);
		jButtonExpandRetract.setToolTipText("Expand/retract the risk graph");
		// Called before the model is assigned. It sets the retract icon, lays out and fires a
		// resize event.
		setExpanded(true);
		jButtonExpandRetract.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				jButtonExpandRetract_mouseClicked(e);
			}
		});
		jButtonDecouple.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				jButtonDecouple_mouseClicked(e);
			}
		});
		// Both float buttons share one handler, which picks the target dock location from the
		// monitor's current state.
		jButtonDecoupleDecoupled.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				jButtonDecouple_mouseClicked(e);
			}
		});
		jButtonClose.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				jButtonClose_mouseClicked(e);
			}
		});
		jLabelTitle.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				jLabelTitle_mouseClicked(e);
			}
		});
		jLabelModifiedIcon.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				jLabelModifiedIcon_mouseClicked(e);
			}
		});
	}

	/**
	 * Runs once from the constructor, after jbInit. It adds the axes and copies the monitor
	 * defaults onto the graph. refreshGraphFromObjectDefaults repeats most of this work when
	 * settings change later.
	 */
	private void setupGraph() {
		Axis YAxis = graph.addYAxis();
		YAxis.setDataLabelPositioning(2);
		graph.addXAxis();
		graph.setRenderSelectionGraphics(false);
		graph.setLockPosition(true);
		// Each axis bound is applied only when its lock flag is set. An unlocked bound keeps the
		// graph's own value, whereas refreshGraphFromObjectDefaults also writes unlocked bounds.
		if (this.mointorDefaults.getDefaultValueAsBoolean("lock min Y", true)) {
			double minYDefault =
				mointorDefaults.getDefaultValueAsDouble("min Y", true);
			graph.setLockMinY(true);
			graph.setMinY(minYDefault);
		}
		if (this.mointorDefaults.getDefaultValueAsBoolean("lock max Y", true)) {
			double maxYDefault =
				mointorDefaults.getDefaultValueAsDouble("max Y", true);
			graph.setLockMaxY(true);
			graph.setMaxY(maxYDefault);
		}
		if (this.mointorDefaults.getDefaultValueAsBoolean("lock min X", true)) {
			double minXDefault =
				mointorDefaults.getDefaultValueAsDouble("min X", true);
			graph.setLockMinX(true);
			graph.setMinX(minXDefault);
		}
		if (this.mointorDefaults.getDefaultValueAsBoolean("lock max X", true)) {
			double maxXDefault =
				mointorDefaults.getDefaultValueAsDouble("max X", true);
			graph.setLockMaxX(true);
			graph.setMaxX(maxXDefault);
		}
		graph.setHorizontalGraph(
		  mointorDefaults.getDefaultValueAsBoolean("horizontal graph", true));
		String numberFormatter =
			mointorDefaults.getDefaultValueAsString("Number Mask", true);
		graph.setTooltipNumberFormatterMask(numberFormatter);
		spiltPane.setSpilt(
		  mointorDefaults.getDefaultValueAsDouble("Space Taken By Graph", true));
		graph.setTreatXScaleAsNumeric(
		  mointorDefaults.getDefaultValueAsBoolean("Continuous X Axis", true));
		graph.setTreatAsLogScale(
		  mointorDefaults.getDefaultValueAsBoolean("Log Plot", true));
		graph.setTreatMinMaxXAsPercentiles(
		  mointorDefaults.getDefaultValueAsBoolean(
		    "Treat min max x as percentile",
		    false));
		// Registered on both listener interfaces. destroy removes both registrations.
		graph.addListener(this);
		graph.addGraphListener(this);
		// Text shown when the graph has no data sets, for example before the first calculation.
		graph.getNoDataLabel().setLabelText(
		  "There currently is no probability " +
		  "information available for this node.  "
		  + "Run a calculation to get the node probability data", false);
		graph.getNoDataLabel().setFontColor(Color.blue);
		graph.getNoDataLabel().setFillColour(new Color(240, 240, 240));
		graph.getNoDataLabel().getBorderStyle().setColour(Color.darkGray);
		graph.getNoDataLabel().setVisibleBorder(true);
		graph.getNoDataLabel().setTooltipText("");
		// The heading is hidden because the title bar shows the name. setMonitorName still updates
		// the heading text and tooltip.
		graph.getHeading().setVisible(false);
		graph.getHeading().setTransparancy(1f);
	}

	/**
	 * Adjusts the contents of the monitor to fit in the dimensions of the
	 * monitors panel
	 */
	public void resizeContents() {
		// The layout has two shapes. When coupled, the title bar runs along the top and a fixed
		// 200-pixel monitor sits below it. When decoupled, the split pane fills the panel under a
		// thin strip for the reattach button. If postResizeProcessing returns true, the whole
		// layout runs again.
		if (preResizeCodeProcessing()) {
			int buttonSize = topbarFill.getIconHeight();
			int endWidths = 0;
			// The coupled height is fixed at 200, not taken from the panel. The split pane is
			// therefore 200 minus buttonSize high. For example, with a 20-pixel bar it is 180
			// pixels high.
			int monitorHeight = 200;
			int titlebarleftpos = jLabelleftEnd.getWidth();
			// Example with panel width 300, buttonSize 20, a left end 5 wide and no modified icon:
			// expand sits at x=5, close at 280, decouple at 260, and the fill runs from x=25 and
			// is 300-(40+25)=235 pixels wide.
			if (isCoupledToParent() == true) {
				// relocate and resize the rt_Topbar panel.
				jPanelTopBarPanel.reshape(0, 0, getPanelWidth(), buttonSize);
				GUIComponent.minimiseComponent(jButtonDecoupleDecoupled);
				// reshape bits of the topabar
				jButtonExpandRetract.reshape(
				  titlebarleftpos,
				  0,
				  buttonSize,
				  buttonSize);
				titlebarleftpos += buttonSize;
				// The modified icon takes space only while flagged. Otherwise it is minimised and
				// the fill starts right after the expand button.
				if (monitorContentsModified) {
					jLabelModifiedIcon.reshape(
					  titlebarleftpos,
					  0,
					  modified.getIconWidth(),
					  modified.getIconHeight());
					titlebarleftpos += modified.getIconWidth();
				} else {
					GUIComponent.minimiseComponent(jLabelModifiedIcon);
				}
				// endWidths is 0, so the close button sits flush with the right edge and decouple
				// sits one button further left.
				jButtonClose.reshape(
				  getPanelWidth() - (endWidths + buttonSize),
				  0,
				  buttonSize,
				  buttonSize);
				jButtonDecouple.reshape(
				  getPanelWidth() - (endWidths + (buttonSize * 2)),
				  0,
				  buttonSize,
				  buttonSize);
				// A selected monitor shows the highlighted fill image, which is why setIsSelected
				// triggers a relayout.
				ImageIcon selTopImage = topbarFill;
				if (this.getIsSelected()) {
					selTopImage = topbarFill_h;
				}
				jLabeltopbarFill.reshape(
				  titlebarleftpos,
				  0,
				  getPanelWidth()
				    - (((buttonSize * 2) + endWidths + titlebarleftpos)),
				  buttonSize);
				jLabeltopbarFill.setIcon(selTopImage);
				// The title is inset by 2 pixels on each side inside the fill label, so the fill
				// shows around it.
				jLabelTitle.reshape(
				  (int) ((jLabeltopbarFill.getLocation().getX()) + 2),
				  2,
				  jLabeltopbarFill.getWidth() - 4,
				  buttonSize - 4);
				// When retracted, only the title bar keeps any size.
				if (expanded == true) {
					spiltPane.reshape(
					  0,
					  buttonSize,
					  getPanelWidth(),
					  monitorHeight - buttonSize);
					spiltPane.resizeContents();
				} else {
					GUIComponent.minimiseComponent(spiltPane);
				}
			} else {
				// Decoupled layout: only the reattach button is shown, at the top right. The split
				// pane uses the full panel height minus one button height.
				jButtonDecoupleDecoupled.reshape(
				  getPanelWidth() - buttonSize,
				  0,
				  buttonSize,
				  buttonSize);
				GUIComponent.minimiseComponent(jPanelTopBarPanel);
				spiltPane.reshape(
				  0,
				  buttonSize,
				  getPanelWidth(),
				  getPanelHeight() - buttonSize);
				spiltPane.resizeContents();
			}
			if (postResizeProcessing()) {
				resizeContents();
			}
			// dock location 2 is the graph view
			if (getDockLocation() != 2
			  && dc.getCanvassObjGroupContainingCanvassObj(graph, true)
			    != null) {
				// When the monitor is not docked on the graph view and the graph is grouped on the
				// canvas, the graph grouping is scaled to fill the canvas and moved to the origin.
				// The legend is then brought back into the visible area.
				dc.scaleObjectGroupingToDiagramSize(1.0, 1.0, graph, true);
				graph.moveToPosition(0.0, 0.0);
				dc.ensureCanvassObjectGroupingInViewableArea(getGraph().getLegend());
			}
		}
	}

	/**
	 * Tidies up this monitor and removes its listeners
	 */
	public void destroy() {
		// Teardown runs in this order: super.destroy, a dock request to location 0, removal of
		// graph listeners, key listeners and the view listener callback, and finally the model
		// listener removal.
		super.destroy();
		this.fireDockLocationChangeRequest(this, 0);
		if (graph != null) {
			graph.removeListener(this);
			graph.removeGraphListener(this);
		}
		List allComps = GUIComponent.getChildComponents(textualView);
		for (int j = 0; j < allComps.size(); j++) {
			Component c = (Component) allComps.get(j);
			c.removeKeyListener(keyListener);
		}
		// The view listener is optional; only one listener is held, and it is set through
		// setMonitorViewListener.
		if (viewListener != null) {
			viewListener.monitorDestroyed(this);
		}
		if (model != null) {
			model.removeModelListener(this);
		}
	}

	public void setMonitorViewListener(MonitorGCViewListener listener) {
		viewListener = listener;
	}

	/**
	 * After the superclass records the list, the name is derived from the first list and the graph
	 * is fully rebuilt and redrawn.
	 */
	public void addMarginalDataItemList(MarginalDataItemList mdil) {
		super.addMarginalDataItemList(mdil);
		deriveMonitorName();
		refreshGraphWithMDIChanges();
		graph.redraw();
	}

	/**
	 * @see uk.co.weltevik.minerva.model.ModelListener#scenarioAdded(Scenario scenario, int
	 *      scenarioSize)
	 */
	public void scenarioAdded(Scenario scenario, int scenarioSize) {
		HashMap hs = (HashMap) mointorDefaults.getDefaultValue(AGDS_LIST, false);
	}

	/**
	 * @see uk.co.weltevik.minerva.model.ModelListener#scenarioRemoved(int scnIndex)
	 */
	public void scenarioRemoved(int scnIndex) {
		// AGDS_LIST keys are scenario indexes written as decimal strings. The removed scenario's
		// defaults are dropped and every higher key moves down by one. Example: keys 0,1,2,3 with
		// index 1 removed leave size 3, and the loop over i=2..3 moves 2 to 1 and 3 to 2, giving
		// 0,1,2.
		HashMap hs = (HashMap) mointorDefaults.getDefaultValue(AGDS_LIST, false);
		if (hs == null) {
			return;
		} else if (!hs.containsKey("" + scnIndex)) {
			// the scenario is not shown in this monitor
		} else {
			hs.remove("" + scnIndex);
			//reduce the index number of all higher values
			int size = hs.size();
			for (int i = scnIndex + 1; i <= size; i++) {
				String key = "" + i;
				if (hs.containsKey(key)) {
					ObjectDefaults od = (ObjectDefaults) hs.remove(key);
					hs.put((i - 1) + "", od);
				}
			}
			// The removed scenario's item is also taken out of the first list and out of
			// monitorDataItems, and its data set is removed from the graph, before a full rebuild.
			if (getMarginalDataItemLists().size() > 0) {
				MarginalDataItemList mdil =
					(MarginalDataItemList) getMarginalDataItemLists().get(0);
				mdil.getMarginalDataItems().remove(scnIndex);
				MonitorDataItem mdi =
					(MonitorDataItem) monitorDataItems.remove(scnIndex);
				graph.removeGraphDataSet(mdi.getConnAGDS());
				refreshGraphWithMDIChanges();
			}
		}
	}

	/**
	 * Builds the title as "short name (fully qualified path)" from the first list's node and uses
	 * the short name as the graph heading. Example: a node named A at path P gives title "A (P)"
	 * and heading "A". With no lists or no node, both names are "Unknown Node".
	 */
	public void deriveMonitorName() {
		String monitorName = "Unknown Node";
		String nodeName = "Unknown Node";
		if (getMarginalDataItemLists().size() > 0) {
			MarginalDataItemList mdil =
				(MarginalDataItemList) getMarginalDataItemLists().get(0);
			ExtendedNode exNode = mdil.getExNode();
			if (exNode != null) {
				monitorName = exNode.getName().getShortDescription();
				nodeName = monitorName;
				monitorName =
				monitorName
				  + " ("
				  + model.getFullyQualifiedPathForNode(exNode)
				  + ")";
			}
		}
		setMonitorName(monitorName, nodeName);
	}

	public String getMonitorName() {
		return monitorName;
	}

	/////////////////////////////////////////////////////////////////////////////
	//////// DiagramCanvassListener Implementation /////////////////////////////
	/////////////////////////////////////////////////////////////////////////////
	public void canvassObjectsSelected(
	  DiagramCanvassEvent e,
	  List selObjects,
	  CanvassObject seledSketchAsthetic,
	  MouseEvent me) {
	}

	public void canvassLineAutoAnchoured(
	  DiagramCanvassEvent dce,
	  CanvassLine cl,
	  boolean startOfline,
	  boolean endOfLine,
	  CanvassObject targetCO,
	  CanvassObject previousCO) {
	}

	public void canvassObjectDeleted(DiagramCanvassEvent dce, List deletedCOs) {
	}

	public void canvassObjectPropertiesDialogOpened(
	  DiagramCanvassEvent dce,
	  GenericDialogGC dialog,
	  List selCOs) {
		// Acts only when graphPropertiesSelected is set. Clearing the flag means the next dialog
		// opened on the canvas is not treated as a graph settings dialog.
		if (graphPropertiesSelected == true) {
			dialog.setTitle("Probability Graph Settings");
			AdvancedGraph.configureGraphPropertiesDialog(
			  graph,
			  dialog,
			  true);
			graphPropertiesSelected = false;
		}
	}

	/**
	 * allows for optional tidy up after the dialog is closed, called from the
	 * DiagramCanvassEvent
	 */
	public void CanvassObjectPropertiesDialogClosed(
	  DiagramCanvassEvent dce,
	  GenericDialogGC gd,
	  List selCOs) {
	  // The "JustModified" key marks that the dialog changed the settings. Removing it before
	  // refreshing stops a later close without changes from refreshing again. The settings are
	  // reapplied first, then every data set is replotted.
	  if(mointorDefaults.containsStingKey("JustModified")){
	    mointorDefaults.removeKey("JustModified");
		refreshGraphFromObjectDefaults();
		refreshGraph();
	  }
	}

	/**
	 * Copies every monitor default onto the graph again. Unlike setupGraph, each axis bound is
	 * written whether locked or not, and the lock flag follows its default. It also pushes the
	 * monitor-wide graph type, transparency and plot type into each data set's defaults, then
	 * rebuilds through refreshGraphWithMDIChanges.
	 */
	public void refreshGraphFromObjectDefaults() {
		graph.setTreatAsLogScale(
		  mointorDefaults.getDefaultValueAsBoolean("Log Plot", true));
		graph.setTreatMinMaxXAsPercentiles(
		  mointorDefaults.getDefaultValueAsBoolean(
		    "Treat min max x as percentile",
		    false));
		graph.setTreatXScaleAsNumeric(
		  mointorDefaults.getDefaultValueAsBoolean("Continuous X Axis", true));
		graph.setHorizontalGraph(
		  mointorDefaults.getDefaultValueAsBoolean("horizontal graph", true));
		if (this.mointorDefaults.getDefaultValueAsBoolean("lock min Y", true)) {
			double minYDefault =
				mointorDefaults.getDefaultValueAsDouble("min Y", true);
			graph.setLockMinY(true);
			graph.setMinY(minYDefault);
		} else {
			double minYDefault =
				mointorDefaults.getDefaultValueAsDouble("min Y", true);
			graph.setLockMinY(false);
			graph.setMinY(minYDefault);
		}
		if (this.mointorDefaults.getDefaultValueAsBoolean("lock max Y", true)) {
			double maxYDefault =
				mointorDefaults.getDefaultValueAsDouble("max Y", true);
			graph.setLockMaxY(true);
			graph.setMaxY(maxYDefault);
		} else {
			double maxYDefault =
				mointorDefaults.getDefaultValueAsDouble("max Y", true);
			graph.setLockMaxY(false);
			graph.setMaxY(maxYDefault);
		}
		if (this.mointorDefaults.getDefaultValueAsBoolean("lock min X", true)) {
			double minXDefault =
				mointorDefaults.getDefaultValueAsDouble("min X", true);
			graph.setLockMinX(true);
			graph.setMinX(minXDefault);
		} else {
			double minXDefault =
				mointorDefaults.getDefaultValueAsDouble("min X", true);
			graph.setLockMinX(false);
			graph.setMinX(minXDefault);
		}
		if (this.mointorDefaults.getDefaultValueAsBoolean("lock max X", true)) {
			double maxXDefault =
				mointorDefaults.getDefaultValueAsDouble("max X", true);
			graph.setLockMaxX(true);
			graph.setMaxX(maxXDefault);
		} else {
			double maxXDefault =
				mointorDefaults.getDefaultValueAsDouble("max X", true);
			graph.setLockMaxX(false);
			graph.setMaxX(maxXDefault);
		}
		String numberFormatter =
			mointorDefaults.getDefaultValueAsString("Number Mask", true);
		graph.setTooltipNumberFormatterMask(numberFormatter);
		spiltPane.setSpilt(
		  mointorDefaults.getDefaultValueAsDouble("Space Taken By Graph", true));
		// The recommended graph type, transparency and plot type are written both to the data set
		// and to its own defaults, so the monitor-wide values replace any per-scenario choice.
		for (int i = 0; i < monitorDataItems.size(); i++) {
			MonitorDataItem monDI = (MonitorDataItem) monitorDataItems.get(i);
			AdvancedGraphDataSet agds = monDI.getConnAGDS();
			MarginalDataItem mdi = monDI.getConnMarginalDataItem();
			MarginalDataItemList mdil = monDI.getMdil();
			agds.setTooltipText(mdi.getScenarioName(), true);
			ObjectDefaults agdsDef = agds.getDefaults();
			// add default values for modification detection in graph settings dialog box
			int graphType = getRecommendedGraphType(mdi, mdil.getMarginalDataItems());
			// false makes the mean, median and percentile markers take the item's statistics and
			// the monitor defaults, rather than values saved per scenario.
			configurePointValuesOnDataSet(agds, monDI.getExNode(), mdi, false);
			textualView.update();
			// build graphs.
			agds.setGraphTypeChanged(false);
			agds.setGraphType(graphType);
			agdsDef.addDefaultToMap("graphtype", new Integer(graphType));
			agds.setSingleDataPointGraphType(2);
			agds.refreshGraphTypesFromDataSet();
			// Transparency is read as a double and cast to float. The float is then stored back as
			// a Double in the data set's defaults.
			agds.getAstheticTemplate().setTransparancy(
			  (float) mointorDefaults.getDefaultValueAsDouble("transparancy", true));
			agdsDef.addDefaultToMap(
			  "transparancy",
			  new Double(
			    (float) mointorDefaults.getDefaultValueAsDouble("transparancy", true)));
			agds.setPlotType(
			  mointorDefaults.getDefaultValueAsInteger("plottype", true));
			agdsDef.addDefaultToMap(
			  "plottype",
			  new Integer(
			    mointorDefaults.getDefaultValueAsInteger("plottype", true)));
			agds.plotChart();
		}
		// The graph is rebuilt from the marginal data after the defaults have been updated. Legend
		// and grid visibility are applied to the rebuilt graph.
		refreshGraphWithMDIChanges();
		// set visibility of interesting stats
		graph.getLegend().setVisible(
		  mointorDefaults.getDefaultValueAsBoolean("Visible legend", true));
		graph.getGraphGrid().setLinesAreVisible(
		  mointorDefaults.getDefaultValueAsBoolean("Visible grid", true));
		graph.redraw();
	}

	/**
	 * Replots and redraws the existing data sets without rebuilding them.
	 * CanvassObjectPropertiesDialogClosed uses this after refreshGraphFromObjectDefaults.
	 */
	public void refreshGraph() {
		for (int i = 0; i < monitorDataItems.size(); i++) {
			MonitorDataItem monDI = (MonitorDataItem) monitorDataItems.get(i);
			AdvancedGraphDataSet agds = monDI.getConnAGDS();
			agds.setGraphTypeChanged(false);
			agds.plotChart();
		}
		graph.redraw();
	}

	/*
	 * Builds a graph data set and a textual view for every marginal data item
	 * in the list, using the per-scenario defaults stored under AGDS_LIST.
	 */
	private void addMDIs(
	  MarginalDataItemList mdil,
	  boolean attemptToMatchUpOldMDIwithNew) {
		// For item i, addMDIs fetches or creates the per-scenario defaults under key "i" in
		// AGDS_LIST, builds a MonitorDataItem and graph data set, sets its markers, graph type,
		// transparency and plot type, adds it to the graph and the textual view, and sets its
		// tooltips and colour. Finally, visibility is synced with the scenarios.
		List mDIs = mdil.getMarginalDataItems();
		List oldMDIs = new ArrayList();
		boolean foundMatch = false;
		// The map is created and stored on the first call, so that later rebuilds and
		// scenarioRemoved find the same per-scenario defaults.
		HashMap hs =
			(HashMap) mointorDefaults.getDefaultValue(AGDS_LIST, false);
		if (hs == null) {
			hs = new HashMap();
			mointorDefaults.addObjectAsDefaultToMap(
			  AGDS_LIST,
			  hs);
		}
		for (int i = 0; i < mDIs.size(); i++) {
			MarginalDataItem mdi = (MarginalDataItem) mDIs.get(i);
			// Every item in one list shares the list's node, so node-type checks give the same
			// result for every index.
			ExtendedNode exNode = mdil.getExNode();
			DataSet ds = mdi.getDataset();
			String numberMask = "#0.###E0";
			if (exNode instanceof ContinuousIntervalEN
			  && (!(exNode instanceof RankedEN)))
			{
				// Only continuous interval nodes that are not ranked get scientific labels,
				// formatted with the mask "#0.###E0". The conversion is applied to the item's own
				// data set.
				ds.convertLabelsToScientificFormat(numberMask);
			}
			MonitorDataItem monDI = new MonitorDataItem();
			monDI.setExBN(mdil.getExBN());
			monDI.setExNode(exNode);
			// Example: the third item reads key "2". If that key is missing, new defaults are
			// created and stored, so the next rebuild reuses them.
			ObjectDefaults agdsDef = (ObjectDefaults) hs.get("" + i);
			boolean newDefaults = false;
			if (agdsDef == null) {
				newDefaults = true;
				agdsDef = new ObjectDefaults();
				hs.put("" + i, agdsDef);
			}
			// The monitor-wide histogram_graph_only value is copied on every rebuild, as the
			// string "true" or "false", replacing any per-scenario value.
			agdsDef.getMapOfDefaults().put(
			  "histogram_graph_only",
			  this.mointorDefaults.getDefaultValueAsBoolean("histogram_graph_only",true)+"");
			monDI.setDefaults(agdsDef);
			// integer interval nodes need their data set adjusted before plotting
			if (exNode instanceof IntegerIntervalEN) {
				// The adjusted data set replaces ds and is the one the graph data set is built
				// from. The label conversion above has already been applied before this step.
				ds = MathsHelper.adjustForIntegerIntervalNode(ds);
			}
			// Added before the data set is connected, so index i in monitorDataItems lines up with
			// AGDS_LIST key i.
			monitorDataItems.add(monDI);
			AdvancedGraphDataSet agds = null;
			if (oldMDIs.size() > i) {
				MonitorDataItem oldMDI = (MonitorDataItem) oldMDIs.get(i);
				agds = oldMDI.getConnAGDS();
				agds.setConnDataSet(ds, false);
				oldMDI.setDefaults(agdsDef);
				agds.setDefaults(agdsDef);
				foundMatch = true;
			}
			// With agds null, a new graph data set is built from ds and the defaults that
			// setDefaults has just attached.
			agds = monDI.connectToMarginalDataItem(mdi, mdil, agds, ds);
			agds.setTooltipText(mdi.getScenarioName(), true);
			agds.setName(new NameDescription(mdi.getScenarioName(), ""));
			// true lets values saved in this scenario's defaults take priority over the item's
			// computed mean, median and percentiles.
			configurePointValuesOnDataSet(agds, exNode, mdi, true);
			textualView.update();
			graph.addGraphDataSet(agds);
			// build graphs.
			if (foundMatch == false) {
				// The graph type comes from the recommendation. A graphtype saved per scenario is
				// applied only while its defaults carry "JustModified". Transparency and plot type
				// saved per scenario win; when absent, the monitor values are saved into the
				// scenario's defaults for later rebuilds.
				int recGraphType =
					getRecommendedGraphType(mdi, mdil.getMarginalDataItems());
				agds.setGraphType(recGraphType);
				float defTransparency =
					(float) mointorDefaults.getDefaultValueAsDouble(
					  "transparancy",
					  true);
				agds.getAstheticTemplate().setTransparancy(defTransparency);
				int defPlotType = mointorDefaults.getDefaultValueAsInteger("plottype", true);
				agds.setPlotType(defPlotType);
				if (agdsDef.containsKey("graphtype") == false) {
					agdsDef.addDefaultToMap("graphtype", new Integer(recGraphType));
				} else {
					// The graph-type-changed flag is saved and restored around the override, so
					// applying the stored type does not alter it.
					boolean oldchanged = agds.getGraphTypeWasChanged();
					agds.setGraphTypeChanged(false);
					if (agdsDef.containsStingKey("JustModified")) {
						int graphType = agdsDef.getDefaultValueAsInteger("graphtype", false);
						agds.setGraphType(graphType);
					}
					agds.setGraphTypeChanged(oldchanged);
				}
				agds.setSingleDataPointGraphType(2);
				if (agdsDef.containsKey("transparancy") == false) {
					agdsDef.addDefaultToMap("transparancy", new Double(defTransparency));
				} else {
					float value = (float) agdsDef.getDefaultValueAsDouble("transparancy", false);
					agds.getAstheticTemplate().setTransparancy(value);
				}
				if (agdsDef.containsKey("plottype") == false) {
					agdsDef.addDefaultToMap("plottype", new Integer(defPlotType));
				} else {
					int plotType = agdsDef.getDefaultValueAsInteger("plottype", false);
					agds.setPlotType(plotType);
				}
			} else {
				if (agdsDef.containsKey("graphtype") == true) {
					boolean oldchanged = agds.getGraphTypeWasChanged();
					int graphType = agdsDef.getDefaultValueAsInteger("graphtype", false);
					agds.setGraphType(graphType);
					agds.setGraphTypeChanged(oldchanged);
				}
				if (agdsDef.containsKey("Graph type -single datapoint") == true) {
					agds.setGraphTypeChanged(false);
					agds.setSingleDataPointGraphType(2);
				}
				if (agdsDef.containsKey("plottype") == true) {
					int plotType = agdsDef.getDefaultValueAsInteger("plottype", false);
					agds.setPlotType(plotType);
				}
				if (agdsDef.containsKey("transparancy") == true) {
					float value = (float) agdsDef.getDefaultValueAsDouble("transparancy", false);
					agds.getAstheticTemplate().setTransparancy(value);
				}
			}
			// data sets with a single non-zero data point are reconnected
			if (ds.containsXNoZeroDataPoints(1)) {
				agds.setConnDataSet(ds, false);
			}
			// The listener is removed from every child before the new panel is added and then
			// added to every child afterwards. Each child therefore holds exactly one
			// registration, however many panels have been added.
			List allComps =
				GUIComponent.getChildComponents(textualView);
			for (int j = 0; j < allComps.size(); j++) {
				Component c = (Component) allComps.get(j);
				c.removeKeyListener(keyListener);
			}
			DataSetTextualViewGC newDstvgc =
				textualView.addGraphDataSet(agds, mdi, exNode, false);
			// The expanded state is restored by index from the snapshot taken before the previous
			// results were cleared.
			if (oldExpandedStatusOfTextualView.size() > i) {
				Boolean bool = (Boolean) oldExpandedStatusOfTextualView.get(i);
				newDstvgc.setStateListExpanded(bool.booleanValue());
			}
			allComps = GUIComponent.getChildComponents(textualView);
			for (int j = 0; j < allComps.size(); j++) {
				Component c = (Component) allComps.get(j);
				c.addKeyListener(keyListener);
			}
			// Must run after configurePointValuesOnDataSet, because the tooltips read the
			// percentile markers created there.
			setUpToolTips(agds, monDI.getExNode(), mdi);
			ensureAdvancedGraphDataSetIsUpdatedWithDefaults(mdi, agds);
			foundMatch = false;
		}
		// set the visibility of all the datasets to match whether their scenario is ticked
		ensureMDIVisibilityMatchesScenarios();
	}

	private void ensureAdvancedGraphDataSetIsUpdatedWithDefaults(
	  MarginalDataItem mdi,
	  AdvancedGraphDataSet agds) {
		// "graph color" holds a packed RGB int. For example, 0xFF0000 produces red.
		ObjectDefaults agdsdef = agds.getDefaults();
		if (agdsdef.containsKey("graph color")) {
			int rgb = agdsdef.getDefaultValueAsInteger("graph color", false);
			agds.setDataSetColor(new Color(rgb));
		}
	}

	/**
	 * @param agds
	 * @param exNode
	 * @param mdi
	 * @param useIndividualDefaults
	 */
	private void configurePointValuesOnDataSet(
	  AdvancedGraphDataSet agds,
	  ExtendedNode exNode,
	  MarginalDataItem mdi,
	  boolean useIndividualDefaults) {
		// Only NumericalEN nodes get markers. Each marker is found by name: it is created with
		// value 0 as the second argument on the first call and updated in place later. Mean,
		// median and percentile settings honour useIndividualDefaults and save the chosen
		// visibility back. SD and variance read per-scenario defaults regardless of the flag and
		// save nothing back.
		ObjectDefaults agdsdef = agds.getDefaults();
		if (exNode instanceof NumericalEN) {
			ThresholdValue meanTHV = agds.getThresholdValueByName("Mean");
			if (meanTHV == null) {
				if (useIndividualDefaults
				  && agdsdef.containsKey("graph threshold mean")) {
					meanTHV =
						agds.addThresholdValue(
						  agdsdef.getDefaultValueAsDouble("graph threshold mean", false),
						  0);
				} else {
					meanTHV = agds.addThresholdValue(mdi.getMeanValue(), 0);
				}
				if (useIndividualDefaults
				  && agdsdef.containsKey("Display Mean")) {
					meanTHV.setVisible(
					  agdsdef.getDefaultValueAsBoolean("Display Mean", true));
				} else {
					boolean meanVisible =
						this.mointorDefaults.getDefaultValueAsBoolean(
						  "Display Mean",
						  true);
					meanTHV.setVisible(meanVisible);
					// The chosen visibility is saved per scenario, so a later call with
					// useIndividualDefaults true finds and reuses it.
					agdsdef.addDefaultToMap(
					  "Display Mean",
					  new Boolean(meanVisible));
				}
				meanTHV.setName("Mean");
			} else {
				if (useIndividualDefaults
				  && agdsdef.containsKey("graph threshold mean")) {
					meanTHV.setValue(
					  agdsdef.getDefaultValueAsDouble("graph threshold mean", false));
				} else {
					meanTHV.setValue(mdi.getMeanValue());
				}
				if (useIndividualDefaults
				  && agdsdef.containsKey("Display Mean")) {
					meanTHV.setVisible(
					  agdsdef.getDefaultValueAsBoolean("Display Mean", true));
				} else {
					boolean meanVisible =
						this.mointorDefaults.getDefaultValueAsBoolean(
						  "Display Mean",
						  true);
					meanTHV.setVisible(meanVisible);
					agdsdef.addDefaultToMap(
					  "Display Mean",
					  new Boolean(meanVisible));
				}
			}
			ThresholdValue medianTHV =
				agds.getThresholdValueByName("Median");
			if (medianTHV == null) {
				if (useIndividualDefaults
				  && agdsdef.containsKey("graph threshold median")) {
					medianTHV =
						agds.addThresholdValue(
						  agdsdef.getDefaultValueAsDouble("graph threshold median", false),
						  0);
				} else {
					medianTHV = agds.addThresholdValue(mdi.getMedianValue(), 0);
				}
				if (useIndividualDefaults
				  && agdsdef.containsKey("Display Median")) {
					medianTHV.setVisible(
					  agdsdef.getDefaultValueAsBoolean("Display Median", true));
				} else {
					boolean medianVisible =
						this.mointorDefaults.getDefaultValueAsBoolean(
						  "Display Median",
						  true);
					medianTHV.setVisible(medianVisible);
					agdsdef.addDefaultToMap(
					  "Display Median",
					  new Boolean(medianVisible));
				}
				medianTHV.getMarkerShapePolygon().getBorderStyle().setLineStyle(1);
				medianTHV.setName("Median");
			} else {
				if (useIndividualDefaults
				  && agdsdef.containsKey("graph threshold median")) {
					medianTHV.setValue(
					  agdsdef.getDefaultValueAsDouble("graph threshold median", false));
				} else {
					medianTHV.setValue(mdi.getMedianValue());
				}
				if (useIndividualDefaults
				  && agdsdef.containsKey("Display Median")) {
					medianTHV.setVisible(
					  agdsdef.getDefaultValueAsBoolean("Display Median", true));
				} else {
					boolean medianVisible =
						this.mointorDefaults.getDefaultValueAsBoolean(
						  "Display Median",
						  true);
					medianTHV.setVisible(medianVisible);
					agdsdef.addDefaultToMap(
					  "Display Median",
					  new Boolean(medianVisible));
				}
			}
			// SD and variance use a saved per-scenario value whenever one exists, whatever
			// useIndividualDefaults says.
			ThresholdValue sdTHV = agds.getThresholdValueByName("SD");
			if (sdTHV == null) {
				if (agdsdef.containsKey("graph threshold sd")) {
					sdTHV =
						agds.addThresholdValue(
						  agdsdef.getDefaultValueAsDouble("graph threshold sd", false),
						  0);
				} else {
					sdTHV =
						agds.addThresholdValue(
						  mdi.getStandardDeviationValue(),
						  0);
				}
				if (agdsdef.containsKey("Display SD")) {
					sdTHV.setVisible(
					  agdsdef.getDefaultValueAsBoolean("Display SD", true));
				} else {
					sdTHV.setVisible(
					  this.mointorDefaults.getDefaultValueAsBoolean(
					    "Display SD",
					    true));
				}
				sdTHV.getMarkerShapePolygon().getBorderStyle().setLineStyle(1);
				sdTHV.setName("SD");
			} else {
				if (agdsdef.containsKey("graph threshold sd")) {
					sdTHV.setValue(
					  agdsdef.getDefaultValueAsDouble("graph threshold sd", false));
				} else {
					sdTHV.setValue(mdi.getStandardDeviationValue());
				}
				if (agdsdef.containsKey("Display SD")) {
					sdTHV.setVisible(
					  agdsdef.getDefaultValueAsBoolean("Display SD", false));
				} else {
					sdTHV.setVisible(
					  this.mointorDefaults.getDefaultValueAsBoolean(
					    "Display SD",
					    true));
				}
			}
			ThresholdValue varianceTHV =
				agds.getThresholdValueByName("Variance");
			if (varianceTHV == null) {
				if (agdsdef.containsKey("graph threshold var")) {
					varianceTHV =
						agds.addThresholdValue(
						  agdsdef.getDefaultValueAsDouble("graph threshold var", false),
						  0);
				} else {
					varianceTHV =
						agds.addThresholdValue(
						  mdi.getVarianceValue(),
						  0);
				}
				if (agdsdef.containsKey("Display Variance")) {
					varianceTHV.setVisible(
					  agdsdef.getDefaultValueAsBoolean("Display Variance", false));
				} else {
					varianceTHV.setVisible(
					  this.mointorDefaults.getDefaultValueAsBoolean(
					    "Display Variance",
					    true));
				}
				varianceTHV.getMarkerShapePolygon().getBorderStyle().setLineStyle(1);
				varianceTHV.setName("Variance");
			} else {
				if (agdsdef.containsKey("graph threshold var")) {
					varianceTHV.setValue(
					  agdsdef.getDefaultValueAsDouble("graph threshold var", false));
				} else {
					varianceTHV.setValue(mdi.getVarianceValue());
				}
				if (agdsdef.containsKey("Display Variance")) {
					varianceTHV.setVisible(
					  agdsdef.getDefaultValueAsBoolean("Display Variance", false));
				} else {
					varianceTHV.setVisible(
					  this.mointorDefaults.getDefaultValueAsBoolean(
					    "Display Variance",
					    true));
				}
			}
			ThresholdValue lowerPercentileTHV =
				agds.getThresholdValueByName("Lower Percentile");
			// The monitor-wide lower percentile is the fallback in both branches. It is also saved
			// per scenario so that later calls that honour individual defaults reuse it.
			double lowerValue =
				this.mointorDefaults.getDefaultValueAsDouble(
				  "Lower Percentile",
				  true);
			if (lowerPercentileTHV == null) {
				if (useIndividualDefaults
				  && agdsdef.containsKey("graph threshold lowerp")) {
					lowerPercentileTHV =
						agds.addThresholdValue(
						  agdsdef.getDefaultValueAsDouble("graph threshold lowerp", false),
						  0);
				} else {
					// The default is saved before the marker is created, so the marker and the
					// scenario defaults start from the same value.
					agdsdef.addDefaultToMap(
					  "graph threshold lowerp",
					  new Double(lowerValue));
					lowerPercentileTHV =
						agds.addThresholdValue(
						  lowerValue,
						  0);
				}
				if (useIndividualDefaults
				  && agdsdef.containsKey("Display Lower Percentile")) {
					lowerPercentileTHV.setVisible(
					  agdsdef.getDefaultValueAsBoolean("Display Lower Percentile", false));
				} else {
					boolean showLowerPercentile =
						this.mointorDefaults.getDefaultValueAsBoolean(
						  "Display Lower Percentile",
						  true);
					lowerPercentileTHV.setVisible(showLowerPercentile);
					agdsdef.addDefaultToMap(
					  "Display Lower Percentile",
					  new Boolean(showLowerPercentile));
				}
				lowerPercentileTHV.getMarkerShapePolygon().getBorderStyle().setLineStyle(1);
				lowerPercentileTHV.setName("Lower Percentile");
				lowerPercentileTHV.setTreatAsPercentile(true);
				lowerPercentileTHV.setUserEditableValue(true);
			} else {
				if (useIndividualDefaults
				  && agdsdef.containsKey("graph threshold lowerp")) {
					lowerPercentileTHV.setValue(
					  agdsdef.getDefaultValueAsDouble("graph threshold lowerp", false));
				} else {
					lowerPercentileTHV.setValue(lowerValue);
					agdsdef.addDefaultToMap(
					  "graph threshold lowerp",
					  new Double(lowerValue));
				}
				if (useIndividualDefaults
				  && agdsdef.containsKey("Display Lower Percentile")) {
					lowerPercentileTHV.setVisible(
					  agdsdef.getDefaultValueAsBoolean("Display Lower Percentile", false));
				} else {
					boolean showLowerPercentile =
						this.mointorDefaults.getDefaultValueAsBoolean(
						  "Display Lower Percentile",
						  true);
					lowerPercentileTHV.setVisible(showLowerPercentile);
					agdsdef.addDefaultToMap(
					  "Display Lower Percentile",
					  new Boolean(showLowerPercentile));
				}
			}
			ThresholdValue upperPercentileTHV =
				agds.getThresholdValueByName("Upper Percentile");
			// The monitor key here is "upper Percentile" with a lower-case u, while the lower one
			// is "Lower Percentile". Keys are exact strings.
			double upperValue =
				this.mointorDefaults.getDefaultValueAsDouble(
				  "upper Percentile",
				  true);
			if (upperPercentileTHV == null) {
				if (useIndividualDefaults
				  && agdsdef.containsKey("graph threshold upperp")) {
					upperPercentileTHV =
						agds.addThresholdValue(
						  agdsdef.getDefaultValueAsDouble("graph threshold upperp", false),
						  0);
				} else {
					upperPercentileTHV =
						agds.addThresholdValue(
						  upperValue,
						  0);
					agdsdef.addDefaultToMap(
					  "graph threshold upperp",
					  new Double(upperValue));
				}
				if (useIndividualDefaults
				  && agdsdef.containsKey("Display Upper Percentile")) {
					upperPercentileTHV.setVisible(
					  agdsdef.getDefaultValueAsBoolean("Display Upper Percentile", false));
				} else {
					boolean showUpperPercentile =
						this.mointorDefaults.getDefaultValueAsBoolean(
						  "Display Upper Percentile",
						  true);
					upperPercentileTHV.setVisible(showUpperPercentile);
					agdsdef.addDefaultToMap(
					  "Display Upper Percentile",
					  new Boolean(showUpperPercentile));
				}
				upperPercentileTHV.setName("Upper Percentile");
				upperPercentileTHV.getMarkerShapePolygon().getBorderStyle().setLineStyle(1);
				upperPercentileTHV.setTreatAsPercentile(true);
				upperPercentileTHV.setUserEditableValue(true);
			} else {
				if (useIndividualDefaults
				  && agdsdef.containsKey("graph threshold upperp")) {
					upperPercentileTHV.setValue(
					  agdsdef.getDefaultValueAsDouble("graph threshold upperp", false));
				} else {
					upperPercentileTHV.setValue(upperValue);
					agdsdef.addDefaultToMap(
					  "graph threshold upperp",
					  new Double(upperValue));
				}
				if (useIndividualDefaults
				  && agdsdef.containsKey("Display Upper Percentile")) {
					upperPercentileTHV.setVisible(
					  agdsdef.getDefaultValueAsBoolean("Display Upper Percentile", false));
				} else {
					boolean showUpperPercentile =
						this.mointorDefaults.getDefaultValueAsBoolean(
						  "Display Upper Percentile",
						  true);
					upperPercentileTHV.setVisible(showUpperPercentile);
					agdsdef.addDefaultToMap(
					  "Display Upper Percentile",
					  new Boolean(showUpperPercentile));
				}
			}
			// The entropy marker applies only to continuous nodes that are dynamically
			// discretisable and not connectable inputs. setUpToolTips uses the same test to add
			// the entropy line.
			if (exNode instanceof ContinuousEN) {
				ContinuousEN node = (ContinuousEN) exNode;
				if (node.isDynamicallyDiscretisable() == true
				  && node.isConnectableInputNode() == false) {
					ThresholdValue entropyTHV =
						agds.getThresholdValueByName("Entropy");
					if (entropyTHV == null) {
						if (agdsdef.containsKey("graph threshold entropy")) {
							entropyTHV =
								agds.addThresholdValue(
								  agdsdef.getDefaultValueAsDouble("graph threshold entropy", false),
								  0);
						} else {
							entropyTHV =
								agds.addThresholdValue(
								  mdi.getEntropyValue(),
								  0);
						}
						if (agdsdef.containsKey("Display Entropy")) {
							entropyTHV.setVisible(
							  agdsdef.getDefaultValueAsBoolean("Display Entropy", false));
						} else {
							entropyTHV.setVisible(
							  this.mointorDefaults.getDefaultValueAsBoolean(
							    "Display Entropy",
							    true));
						}
						entropyTHV.getMarkerShapePolygon().getBorderStyle().setLineStyle(1);
						entropyTHV.setName("Entropy Error");
					} else {
						if (agdsdef.containsKey("graph threshold entropy")) {
							entropyTHV.setValue(
							  agdsdef.getDefaultValueAsDouble("graph threshold entropy", false));
						} else {
							entropyTHV.setValue(mdi.getEntropyValue());
						}
						if (agdsdef.containsKey("Display Entropy")) {
							entropyTHV.setVisible(
							  agdsdef.getDefaultValueAsBoolean("Display Entropy", false));
						} else {
							entropyTHV.setVisible(
							  this.mointorDefaults.getDefaultValueAsBoolean(
							    "Display Entropy",
							    true));
						}
					}
				}
			}

			// The current scenario name is parked under "Unknown" in the monitor defaults and read
			// straight back as the first list element. Each call overwrites it.
			mointorDefaults.addDefaultToMap("Unknown", mdi.getScenarioName());

			// pass the scenario's percentile settings on to the node
			if (exNode instanceof ContinuousEN) {
				// Builds [scenario name, lower, upper], using a saved per-scenario value where one
				// exists and the monitor default otherwise. Example: a scenario S with a saved
				// lower value of 5.0 and no saved upper value gives [S, 5.0, monitor upper].
				ContinuousEN node = (ContinuousEN) exNode;

				List percentileList = new ArrayList();

				percentileList.add(mointorDefaults.getDefaultValueAsString("Unknown", true));

				if (agdsdef.containsKey("graph threshold lowerp")) {
					double replacementLowerPercentileSettingValue =
						agdsdef.getDefaultValueAsDouble("graph threshold lowerp", true);
					percentileList.add(replacementLowerPercentileSettingValue);
				} else {
					percentileList.add(
					  (Object) mointorDefaults.getDefaultValueAsDouble("Lower Percentile", true));
				}

				if (agdsdef.containsKey("graph threshold upperp")) {
					double replacementLowerPercentileSettingValue =
						agdsdef.getDefaultValueAsDouble("graph threshold upperp", true);
					percentileList.add(replacementLowerPercentileSettingValue);
				} else {
					percentileList.add(
					  (Object) mointorDefaults.getDefaultValueAsDouble("upper Percentile", true));
				}

				// The map is keyed by node, so for one node with several scenarios each call
				// replaces the previous scenario's entry. The node is given the whole shared map
				// after every call.
				MonitorPanelNodeScenarioPercentileList.put(node,percentileList);
				node.setPercentileSettingsOnNodeForMultipleScenarios(MonitorPanelNodeScenarioPercentileList);
			}
		}
	}

	private void setUpToolTips(
	  AdvancedGraphDataSet agds,
	  ExtendedNode exNode,
	  MarginalDataItem mdi) {
		// Each call appends the scenario name plus up to seven statistic lines. The list is
		// cleared once it holds more than ten entries, which stops repeated rebuilds from growing
		// it without end.
		if (agds.getTooltipText().size() > 10) {
			agds.getTooltipText().clear();
		}
		ThresholdValue lowerPercentileTHV =
			agds.getThresholdValueByName("Lower Percentile");
		ThresholdValue upperPercentileTHV =
			agds.getThresholdValueByName("Upper Percentile");
		// All statistics are formatted with tooltipNumberFormatterMask, not with the graph's own
		// number mask.
		String formattedMedianString =
			TextHelper.formatDecimalUsingMask(
			  tooltipNumberFormatterMask,
			  mdi.getMedianValue());
		String formattedMeanString =
			TextHelper.formatDecimalUsingMask(
			  tooltipNumberFormatterMask,
			  mdi.getMeanValue());
		String formattedSDString =
			TextHelper.formatDecimalUsingMask(
			  tooltipNumberFormatterMask,
			  mdi.getStandardDeviationValue());
		String formattedVarianceString =
			TextHelper.formatDecimalUsingMask(
			  tooltipNumberFormatterMask,
			  mdi.getVarianceValue());
		String formattedEntropyString =
			TextHelper.formatDecimalUsingMask(
			  tooltipNumberFormatterMask,
			  mdi.getEntropyValue());
		// set the scenario name as the tooltip for the list of states as well
		agds.setTooltipText(mdi.getScenarioName(), true);
		if (exNode instanceof ContinuousEN) {
			agds.setTooltipText("Mean: " + formattedMeanString, false);
			agds.setTooltipText("Median: " + formattedMedianString, false);
			agds.setTooltipText("Standard Deviation: " + formattedSDString, false);
			agds.setTooltipText("Variance: " + formattedVarianceString, false);
			// These two lines need the percentile markers that configurePointValuesOnDataSet
			// creates, so that method must run first.
			agds.setTooltipText(lowerPercentileTHV.toHTMLString(false), false);
			agds.setTooltipText(upperPercentileTHV.toHTMLString(false), false);
		}
		if (exNode instanceof ContinuousEN) {
			ContinuousEN node = (ContinuousEN) exNode;
			if (node.isDynamicallyDiscretisable() == true
			  && node.isConnectableInputNode() == false) {
				agds.setTooltipText(
				  "Entropy Error: " + formattedEntropyString,
				  false);
			}
		}
	}

	/**
	 * checks if a custom set of preferences exists for the monitors, if not uses the
	 * dataItem size to choose the best monitor
	 * 
	 * 
	 * @param mdi
	 * @param MDIs
	 * @return The recommended graph type
	 */
	private int getRecommendedGraphType(
	  MarginalDataItem mdi,
	  List MDIs) {
		// A monitor-wide "graphtype" other than -1 always wins. Otherwise the choice depends on
		// how many items are shown and how many data points there are.
		int graphtype = mointorDefaults.getDefaultValueAsInteger("graphtype", true);
		if (graphtype != -1) {
			return graphtype;
		}
		if (MDIs.size() > 1) {
			return mointorDefaults.getDefaultValueAsInteger("Graph type -multiple datasets", true);
		} else {
			int numStatesForLargeDataSet =
				this.mointorDefaults.getDefaultValueAsInteger("Small data set size", true);
			// Example: with "Small data set size" 10, a single item with 25 points gets the large
			// data set type, while one with 8 points gets the small type. Any list of two or more
			// items gets the multiple data set type.
			if ((mdi.getDataset().getDataPoints().size()) > numStatesForLargeDataSet) {
				// default to the Large data set preference, because there are loads of  
				// data points
				return mointorDefaults.getDefaultValueAsInteger("Graph type -large dataset", true);
			} else {
				// default to the small data set preference, because there are not many data points
				return mointorDefaults.getDefaultValueAsInteger("Graph type -small dataset", true);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////// end of creation of scenarios on Graph
	//////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private static List getMonitorDIconnToMarginalDataItemList(
	  List monitorDataItemsToSearch,
	  MarginalDataItemList mdil) {
		// Returns the monitor items whose list equals mdil, in their original order. The result is
		// empty when none match.
		List returnValues = new ArrayList();
		for (int i = 0; i < monitorDataItemsToSearch.size(); i++) {
			MonitorDataItem mdi = (MonitorDataItem) monitorDataItemsToSearch.get(i);
			if (mdil.equals(mdi.getMdil())) {
				returnValues.add(mdi);
			}
		}
		return returnValues;
	}

	/**
	 * sets the title of the monitor to fullMonitorName, the heading of the graph is set
	 * to shortMonitorName
	 * 
	 * @param fullMonitorName
	 *            full name
	 * @param shortMonitorName
	 *            heading for the graph
	 */
	public void setMonitorName(String fullMonitorName, String shortMonitorName) {
		// monitorName is the field getMonitorName returns. The title label and heading tooltip
		// show the full name, and the heading text shows the short one.
		monitorName = fullMonitorName;
		jLabelTitle.setText(fullMonitorName);
		jLabelTitle.setToolTipText(fullMonitorName);
		graph.getHeading().setLabelText(shortMonitorName, false);
		graph.getHeading().setTooltipText(fullMonitorName, true);
	}

	/**
	 * @return Returns the expanded.
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * @param expanded
	 *            The expanded to set.
	 */
	public void setExpanded(boolean expanded) {
		// The up-arrow icon is shown while expanded. The layout is redone and a resize event is
		// fired so that the container can reflow around the new height.
		this.expanded = expanded;
		if (expanded == true) {
			jButtonExpandRetract.setIcon(expandRetractUp);
			jButtonExpandRetract.setPressedIcon(expandRetractUp_h);
		} else {
			jButtonExpandRetract.setIcon(exapndRetract);
			jButtonExpandRetract.setPressedIcon(expandRetract_h);
		}
		resizeContents();
		fireResizeRequiredEvent(this);
	}

	void jButtonExpandRetract_mouseClicked(MouseEvent e) {
		setExpanded(!expanded);
	}

	void jButtonDecouple_mouseClicked(MouseEvent e) {
		// dock locations: 0 probability panel, 1 own window, 2 graph view
		if (getDockLocation() != 2
		  && isCoupledToParent() == true) {
			// A monitor coupled to its panel, and not on the graph view, floats into its own
			// window. Every other case requests a return to the panel.
			fireDockLocationChangeRequest(
			  this,
			  1);
		} else {
			fireDockLocationChangeRequest(
			  this,
			  0);
		}
	}

	void jLabelTitle_mouseClicked(MouseEvent e) {
		// Clicking the title toggles selection. The overridden setIsSelected then relays out so
		// that the highlighted fill appears or disappears.
		setIsSelected(!getIsSelected());
	}

	void jLabelModifiedIcon_mouseClicked(MouseEvent e) {
		// Gathers the non-null modification logs of every ExtendedBN and shows them in a modal
		// dialog. The dialog's owner is the top-level component, cast to JFrame.
		List exBns = getAllExtendedBNs();
		List logs = new ArrayList();
		for (int i = 0; i < exBns.size(); i++) {
			ExtendedBN exBN = (ExtendedBN) exBns.get(i);
			if (exBN.getModificationLog() != null) {
				logs.add(exBN.getModificationLog());
			}
		}
		GenericDialogGC gc = new GenericDialogGC();
		gc.setTitle("Modification Log(s) Details");
		PluginModificationLog pml = new PluginModificationLog(logs);
		gc.addPlugin(pml, true);
		gc.showModal(
		  (JFrame) GUIComponent.getTopLevelComponent(this));
	}

	public void setIsSelected(boolean isSelected) {
		super.setIsSelected(isSelected);
		resizeContents();
	}

	void jButtonClose_mouseClicked(MouseEvent e) {
		// Only fires the destroyed event. Removing the monitor is left to whoever receives that
		// event.
		fireDecoupledMonitorDestroyed(this);
	}

	public ObjectDefaults getMointorDefaults() {
		return mointorDefaults;
	}

	public void setMointorDefaults(ObjectDefaults mointorDefaults) {
		this.mointorDefaults = mointorDefaults;
	}

	public AdvancedGraph getGraph() {
		return graph;
	}

	public void setGraph(AdvancedGraph graph) {
		this.graph = graph;
	}

	/**
	 * @return Returns the spiltPane.
	 */
	public VerticalSplitPaneGC getSpiltPane() {
		return spiltPane;
	}

	public DiagramCanvas getDc() {
		return dc;
	}

	public void setDc(DiagramCanvas dc) {
		this.dc = dc;
	}

	/**
	 * Stacks one DataSetTextualViewGC per data set in a null-layout pane inside a vertical-only
	 * scroll pane. The mdi, node and agds fields keep only the most recently added trio, and
	 * updateStatsOnly uses them.
	 */
	private class TextualViewGC extends GUIComponent {
		List displayedItems = new ArrayList();
		JPanel internalPane = new JPanel();
		private MarginalDataItem mdi = null;
		private ExtendedNode node = null;
		private AdvancedGraphDataSet agds = null;
		JScrollPane jScrollPaneLabelled =
			new JScrollPane(
			  internalPane,
			  JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		public TextualViewGC() {
			try {
				jbInit();
			} catch (Exception ex) {
				ex.printStackTrace(Environment.err());
			}
		}

		void jbInit() throws Exception {
			this.add(jScrollPaneLabelled);
			internalPane.setLayout(null);
			internalPane.setBackground(new Color(230, 230, 230));
			internalPane.setOpaque(true);
		}

		public void resizeContents() {
			if (preResizeCodeProcessing()) {
				jScrollPaneLabelled.reshape(
				  0,
				  0,
				  getPanelWidth(),
				  getPanelHeight());
				// Panels are stacked top to bottom using their current heights. Example: heights
				// 80 and 60 give tops 0 and 80 and a content height of 140, which the scroll pane
				// then scrolls over.
				int nextTop = 0;
				for (int i = 0; i < displayedItems.size(); i++) {
					DataSetTextualViewGC dstvgc =
						(DataSetTextualViewGC) displayedItems.get(i);
					dstvgc.reshape(0, nextTop, getPanelWidth(), dstvgc.getHeight());
					dstvgc.resizeContents();
					nextTop += dstvgc.getHeight();
				}
				// The null-layout pane gets its size from these values, so the scroll pane learns
				// the stacked height.
				Dimension d = new Dimension(getPanelWidth(), nextTop);
				internalPane.setMinimumSize(d);
				internalPane.setPreferredSize(d);
				if (this.postResizeProcessing()) {
					resizeContents();
				}
			}
		}

		public DataSetTextualViewGC addGraphDataSet(
		  AdvancedGraphDataSet agds,
		  MarginalDataItem mdi,
		  ExtendedNode node,
		  boolean expanded) {
			// Each call overwrites the remembered trio, so only the last data set added is kept
			// here.
			this.mdi = mdi;
			this.node = node;
			this.agds = agds;
			DataSetTextualViewGC dsvfc = new DataSetTextualViewGC(agds);
			displayedItems.add(dsvfc);
			internalPane.add(dsvfc);
			this.addListener(dsvfc);
			dsvfc.setStateListExpanded(expanded);
			return dsvfc;
		}

		/**
		 * @return Returns the displayedItems.
		 */
		public List getDisplayedItems() {
			return displayedItems;
		}

		public void update() {
			for (int i = 0; i < displayedItems.size(); i++) {
				DataSetTextualViewGC dsvfc =
					(DataSetTextualViewGC) displayedItems.get(i);
				dsvfc.update();
			}
		}

		public void updateStatsOnly() {
			for (int i = 0; i < displayedItems.size(); i++) {
				DataSetTextualViewGC dsvfc =
					(DataSetTextualViewGC) displayedItems.get(i);
				dsvfc.updateStatsOnly();
			}
			// Statistics text is refreshed on every panel, but the tooltips are rebuilt only for
			// the last data set added.
			setUpToolTips(agds, node, mdi);
		}

		/**
		 * Each panel is destroyed and detached before the list is cleared, leaving the view empty
		 * for the next rebuild.
		 */
		public void removeAllDisplayedItems() {
			for (int i = 0; i < displayedItems.size(); i++) {
				DataSetTextualViewGC dstvgc =
					(DataSetTextualViewGC) displayedItems.get(i);
				dstvgc.destroy();
				internalPane.remove(dstvgc);
			}
			displayedItems.clear();
		}
	}

	/**
	 * One block of the textual view: scenario name, statistics text, an expand/retract link, the
	 * state list and a 1-pixel separator line.
	 */
	private class DataSetTextualViewGC extends GUIComponent {
		JLabel jLabelScenarioName = new JLabel();
		JTextArea jTextAreaStats = new JTextArea();
		JLabel jLabelExpandRetract = new JLabel("<html><u>Expand State List</u></html>");
		JTextArea jTextAreaStateList = new JTextArea();
		JLabel border = new JLabel();
		boolean stateListExpanded = false;
		AdvancedGraphDataSet agds = null;

		/**
		 * update runs in the constructor, so a new panel already shows text and has a layout when
		 * it is returned.
		 */
		public DataSetTextualViewGC(AdvancedGraphDataSet agds) {
			try {
				this.agds = agds;
				jbInit();
				update();
			} catch (Exception ex) {
				ex.printStackTrace(Environment.err());
			}
		}

		void jbInit() throws Exception {
			this.add(jLabelScenarioName);
			jLabelScenarioName.setOpaque(false);
			jLabelScenarioName.setFont(new Font("Dialog", Font.BOLD, 11));
			this.add(jTextAreaStats);
			jTextAreaStats.setOpaque(false);
			jTextAreaStats.setFont(new Font("Dialog", Font.BOLD, 10));
			jTextAreaStats.setEditable(false);
			this.add(jLabelExpandRetract);
			jLabelExpandRetract.setOpaque(false);
			jLabelExpandRetract.setFont(new Font("Dialog", Font.BOLD, 10));
			jLabelExpandRetract.setForeground(Color.blue);
			jLabelExpandRetract.setVerticalAlignment(1);
			this.add(jTextAreaStateList);
			jTextAreaStateList.setOpaque(false);
			jTextAreaStateList.setFont(new Font("Dialog", Font.BOLD, 10));
			jTextAreaStateList.setEditable(false);
			this.add(border);
			border.setBorder(BorderFactory.createLineBorder(Color.black));
			jLabelExpandRetract.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					jLabelExpandRetract_mouseClicked(e);
				}
			});
		}

		/**
		 * The layout uses a margin of 5 and an indent of 5. Example: width 200 gives an indented
		 * width of 200-(10+5)=185. The statistics height is measured for a 400-pixel width and
		 * then reduced by 10.
		 */
		public void resizeContents() {
			int margin = 5;
			int indent = 5;
			int width = getPanelWidth();
			int indentedWidth = width - ((margin * 2) + indent);
			if (preResizeCodeProcessing()) {
				jLabelScenarioName.reshape(margin, margin, width - (margin * 2), 15);
				int height =
					(int) getRequiredHeightToContainText(
					  jTextAreaStats.getText(),
					  jTextAreaStats.getFont(),
					  400,
					  true)[0]
					  - 10;
				jTextAreaStats.reshape(
				  margin + indent,
				  getBottom(jLabelScenarioName),
				  indentedWidth,
				  height);
				jLabelExpandRetract.reshape(
				  margin + indent,
				  getBottom(jTextAreaStats),
				  indentedWidth,
				  15);
				// When expanded, the state list takes its preferred height and the separator goes
				// under it. Otherwise the list is minimised and the separator goes under the link.
				if (stateListExpanded == true) {
					jTextAreaStateList.reshape(
					  margin + indent,
					  getBottom(jLabelExpandRetract),
					  indentedWidth,
					  jTextAreaStateList.getPreferredSize().height);
					border.reshape(
					  margin,
					  getBottom(jTextAreaStateList) + margin,
					  indentedWidth,
					  1);
				} else {
					GUIComponent.minimiseComponent(jTextAreaStateList);
					border.reshape(
					  margin,
					  getBottom(jLabelExpandRetract) + margin,
					  indentedWidth,
					  1);
				}
				if (postResizeProcessing()) {
					resizeContents();
				}
			}
		}

		/**
		 * Fills the name, the threshold statistics as HTML and the state list. The state list is
		 * formatted with the graph's tooltip mask. A resize event follows, so the enclosing view
		 * can restack panels.
		 */
		public void update() {
			if (agds != null) {
				jLabelScenarioName.setText(
				  agds.getName().getShortDescription());
				jTextAreaStats.setText(agds.thresholdValuesToHTMLString());
				jTextAreaStateList.setText(
				  agds.getConnDataSet().toString(
				    false,
				    graph.getTooltipNumberFormatterMask()));
			}
			resizeContents();
			fireResizeRequiredEvent(this);
		}

		/**
		 * Changes only the statistics text, with no relayout or resize event. It is used when a
		 * threshold is edited on the graph.
		 */
		public void updateStatsOnly() {
			if (agds != null) {
				jTextAreaStats.setText(agds.thresholdValuesToHTMLString());
			}
		}

		/**
		 * @return Returns the stateListExpanded.
		 */
		public boolean isStateListExpanded() {
			return stateListExpanded;
		}

		/**
		 * @param stateListExpanded
		 *            The stateListExpanded to set.
		 */
		public void setStateListExpanded(boolean stateListExpanded) {
			// The link text always names the action the next click will perform.
			this.stateListExpanded = stateListExpanded;
			if (this.stateListExpanded == true) {
				jLabelExpandRetract.setText("<html><u>Retract State List</u></html>");
			} else {
				jLabelExpandRetract.setText("<html><u>Expand State List</u></html>");
			}
			resizeContents();
			fireResizeRequiredEvent(this);
		}

		public void jLabelExpandRetract_mouseClicked(MouseEvent e) {
			setStateListExpanded(!stateListExpanded);
		}
	}

	public void popupMenuOpened(
	  DiagramCanvassEvent dce,
	  JPopupMenu menu,
	  List selCOs,
	  CanvassObject co) {
		// The local dc is the canvas that raised the event. The monitor's menu is installed only
		// when the object clicked is this monitor's graph.
		DiagramCanvas dc = (DiagramCanvas) dce.getSource();
		if (co != null && co.equals(getGraph())) {
			configureDiagramMenuForMonitor(menu, dc);
		}
	}

	public void configureDiagramMenuForMonitor(
	  JPopupMenu menu,
	  DiagramCanvas dc) {
		// The canvas menu is reset first. JMenu is a subclass of JMenuItem, so a JMenu matches
		// both checks and is passed to both add methods. Null separator entries match neither
		// check and are skipped.
		dc.resetPopupMenu();
		List menuItems = getMonitorMenuItems();
		for (int i = 0; i < menuItems.size(); i++) {
			Object o = menuItems.get(i);
			if (o instanceof JMenu) {
				dc.addPopupMenu((JMenu) o);
			}
			if (o instanceof JMenuItem) {
				dc.addPopupMenuItem((JMenuItem) o);
			}
		}
	}

	/**
	 * creates a list of the menu items belonging to a monitor
	 * 
	 * @return the menu items, with null marking a separator
	 */
	public static List getMonitorMenuItems() {
		// Builds new items on every call. Each item is given a name, and menuItemSelected matches
		// those names rather than the display text.
		List menuItems = new ArrayList();
		JMenuItem moveToTop = new JMenuItem("Move to top of Risk Graph Panel");
		moveToTop.setMnemonic(KeyEvent.VK_T);
		moveToTop.setName("MoveToTop");
		menuItems.add(moveToTop);
		JMenuItem saveasJpeg = new JMenuItem("Save Risk Graph as JPEG");
		saveasJpeg.setMnemonic(KeyEvent.VK_J);
		saveasJpeg.setName("SaveGraphAsJpeg");
		menuItems.add(saveasJpeg);
		JMenu dockingMenu = new JMenu("Docking");
		dockingMenu.setMnemonic(KeyEvent.VK_D);
		JMenuItem dockOnPP = new JMenuItem("Dock on Risk Graph Panel");
		dockOnPP.setMnemonic(KeyEvent.VK_P);
		JMenuItem dockInWindow = new JMenuItem("Dock in Own Window");
		dockInWindow.setMnemonic(KeyEvent.VK_W);
		JMenuItem dockOnGraphView = new JMenuItem("Dock on Risk Map");
		dockOnGraphView.setMnemonic(KeyEvent.VK_M);
		dockingMenu.add(dockOnPP);
		dockingMenu.add(dockInWindow);
		dockingMenu.add(dockOnGraphView);
		// set names for easier identification
		dockOnPP.setName("DockOnProbPanel");
		dockInWindow.setName("DockInWindow");
		dockOnGraphView.setName("DockOnGraphView");
		menuItems.add(dockingMenu);
		menuItems.add(null);
		JMenuItem close = new JMenuItem("Close Risk Graph");
		close.setMnemonic(KeyEvent.VK_C);
		close.setName("closeGraph");
		menuItems.add(close);
		return menuItems;
	}

	public void menuItemSelected(
	  DiagramCanvassEvent dce,
	  JMenuItem jmi,
	  List selCOs,
	  CanvassObject co) {
		// make sure the monitor has been selected, and the menu item belongs to the
		// monitor
		if (co instanceof CanvassObjectGrouping) {
			// Acts only when the selected grouping contains this graph. The names map to dock
			// requests 2, 1, 0 and 3, to closing and to saving. "SaveGraphAsJPEG" is compared
			// ignoring case against the name "SaveGraphAsJpeg".
			CanvassObjectGrouping cog = (CanvassObjectGrouping) co;
			if (cog.getCanvassObjGroupContainingCanvassObj(graph, false)
			  != null) {
				if (jmi.getName().equals("DockOnGraphView")) {
					fireDockLocationChangeRequest(
					  this,
					  2);
				}
				if (jmi.getName().equals("DockInWindow")) {
					fireDockLocationChangeRequest(
					  this,
					  1);
				}
				if (jmi.getName().equals("DockOnProbPanel")) {
					fireDockLocationChangeRequest(
					  this,
					  0);
				}
				if (jmi.getName().equals("MoveToTop")) {
					fireDockLocationChangeRequest(
					  this,
					  3);
				}
				if (jmi.getName().equalsIgnoreCase("closeGraph")) {
					fireDecoupledMonitorDestroyed(this);
				}
				if (jmi.getName().equalsIgnoreCase("SaveGraphAsJPEG")) {
					List cogs = new ArrayList();
					cogs.add(graph);
					// Only the graph is passed, so the saved JPEG holds the graph grouping alone.
					dc.saveWholeCanvassAsJpeg(cogs, 0);
				}
			}
		}
	}

	public void pasteOccured(
	  DiagramCanvassEvent dce,
	  Map map,
	  List pastedObjects,
	  CanvassClipboard.ClipboardItem ccbi) {
	}

	public void pasteAboutToOccur(
	  DiagramCanvassEvent dce,
	  DiagramCanvas srcDC,
	  CanvassClipboard.ClipboardItem ccbi) {
	}

	public void keyPressed(
	  DiagramCanvassEvent dce,
	  KeyEvent ke,
	  List selCOs) {
	}

	public void canvassObjectResizedOrMoved(CanvassObjectEvent coe) {
		// Any move or resize of the graph on the canvas re-runs the monitor layout.
		this.resizeContents();
	}

	public void canvassObjectAstheticChanged(CanvassObjectEvent coe) {
	}

	public void keyPressed(
	  DiagramCanvassEvent dce,
	  KeyEvent ke,
	  List selCOs, 
	  boolean controlDown) {	
	}
	private void statsView_keyPressed(KeyEvent ke) {
	}

	public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
	}

	public void modelChanged(ModelEvent ebne) {
		// A scenario attribute change with flag 2 at attribute index 1 resyncs data set
		// visibility. BN or node name changes rename the monitor. Modification log changes update
		// the modified icon.
		if (ebne.getEventType()== ModelEvent.SCENARIO_ATTRIBUTE_CHANGED){
			int flag = ((Integer) ebne.getEventAttributes().get(1))
				.intValue();
			if (flag == 2) {
				ensureMDIVisibilityMatchesScenarios();	
			}
		}
		if (ebne.getEventType() == ModelEvent.EXTENDEDBN_NAME_CHANGED) {
			deriveMonitorName();
		}
		if (ebne.getEventType() == ModelEvent.EXTENDEDNODE_ATTRIBUTE_CHANGED) {
			ExtendedNodeEvent ene =
				(ExtendedNodeEvent) ebne.getEventAttributes().get(0);
			if (ene.getEventType()
			  == ExtendedNodeEvent.NAMEDESCRIPTION_NAME_CHANGED) {
				deriveMonitorName();
			}
		}
		if (ebne.getEventType() == ModelEvent.MODIFICATION_LOGS_CHANGED) {
			configureModifiedFlag();
		}
	}

	public void configureModifiedFlag() {
		// Every existing log's text is concatenated into one tooltip. The relayout then shows or
		// hides the icon according to the new flag.
		boolean modified = false;
		String tooltip = "";
		List exBns = getAllExtendedBNs();
		for (int i = 0; i < exBns.size(); i++) {
			ExtendedBN exBN = (ExtendedBN) exBns.get(i);
			if (exBN.getModificationLog() != null) {
				modified = true;
				ModificationLog ml = exBN.getModificationLog();
				tooltip += ml.toString();
			}
		}
		jLabelModifiedIcon.setToolTipText(tooltip);
		monitorContentsModified = modified;
		resizeContents();
	}

	private void ensureMDIVisibilityMatchesScenarios() {
		// Each item finds its scenario through the call sign of its marginal data item. Visibility
		// follows that scenario's display-on-risk-graphs flag. A scenario that is not found leaves
		// the data set's visibility as it was.
		for (int i = 0; i < monitorDataItems.size(); i++) {
			MonitorDataItem mdi =
				(MonitorDataItem) monitorDataItems.get(i);
			Integer callSign =
				new Integer(mdi.getConnMarginalDataItem().getCallSignToUpdateOn());
			try {
				Scenario s = model.getScenarioList().getScenario(callSign);
				if (s != null) {
					mdi.getConnAGDS().setVisible(
					  s.isDisplayOnRiskGraphs());
				}
			} catch (ScenarioNotFoundException e) {
				// do nothing.
			}
		}
		graph.redraw();
		// After the redraw, the canvas refresh event is fired so that the change appears on
		// screen.
		this.fireCanvassRefreshRequired(this);
	}

	/**
	 * @see uk.co.weltevik.minerva.model.ModelListener#modelPropagationStarting(uk.co.weltevik.minerva.model.ModelEvent)
	 */
	public void modelPropagationStarting(ModelEvent me) {
	}

	private void clearLastPropagationResult() {
		// The current items are snapshotted before the list is cleared. Expanded states are
		// recorded, and the key listener removed, before the textual panels are destroyed.
		oldMonitorDataItems.clear();
		//	we keep the old monitor ADGS so that we can match them up with new incoming
		// marginals if possible
		oldMonitorDataItems.addAll(monitorDataItems);
		for (int i = 0; i < monitorDataItems.size(); i++) {
			MonitorDataItem mdi = (MonitorDataItem) monitorDataItems.get(i);
			graph.removeGraphDataSet(mdi.getConnAGDS());
		}
		oldExpandedStatusOfTextualView.clear();
		for (int i = 0; i < textualView.getDisplayedItems().size(); i++) {
			DataSetTextualViewGC dstv =
				(DataSetTextualViewGC) textualView.getDisplayedItems().get(
				  i);
			oldExpandedStatusOfTextualView.add(
			  new Boolean(dstv.isStateListExpanded()));
		}
		List allComps =
			GUIComponent.getChildComponents(textualView);
		for (int i = 0; i < allComps.size(); i++) {
			Component c = (Component) allComps.get(i);
			c.removeKeyListener(keyListener);
		}
		textualView.removeAllDisplayedItems();
		monitorDataItems.clear();
	}

	/**
	 * @see uk.co.weltevik.minerva.model.ModelListener#modelPropagationFinished(uk.co.weltevik.minerva.model.ModelEvent)
	 */
	public void modelPropagationFinished(
	  ModelEvent me,
	  boolean completionSuccessful) {
		// Only a successful propagation rebuilds the graph. A failed one leaves the previous
		// results on display.
		if (completionSuccessful == true) {
			refreshGraphWithMDIChanges();
			textualView.update();
		}
	}

	public void refreshGraphWithMDIChanges() {
		// Automatic rendering and resizing are off during the rebuild, so intermediate states are
		// not drawn, and both are switched back on afterwards. At least one marginal data item
		// list must exist, because get(0) is read first.
		graph.setPerformAutomaticRendering(false);
		this.setPerformAutomaticResize(false);
		clearLastPropagationResult();
		MarginalDataItemList mdil =
			(MarginalDataItemList) getMarginalDataItemLists().get(0);
		// The loop leaves mdil set to the last list, and only that list is rebuilt.
		for (int i = 0; i < getMarginalDataItemLists().size(); i++) {
			mdil = (MarginalDataItemList) getMarginalDataItemLists().get(i);
		}
		addMDIs(mdil, true);
		graph.setPerformAutomaticRendering(true);
		this.setPerformAutomaticResize(true, false);
	}

	/**
	 * Ties a marginal data item and its list, node and BN to the graph data set that draws it and
	 * to its per-scenario defaults. setDefaults must be called before connectToMarginalDataItem,
	 * because a new data set is built from od.
	 */
	private class MonitorDataItem {
		MarginalDataItem connMarginalDataItem = null;
		MarginalDataItemList mdil = null;
		ExtendedBN exBN = null;
		ExtendedNode exNode = null;
		AdvancedGraphDataSet connAGDS = null;
		ObjectDefaults od;

		public MonitorDataItem() {
		}

		public void setDefaults(ObjectDefaults agdsDef) {
			od = agdsDef;
		}

		public AdvancedGraphDataSet connectToMarginalDataItem(
		  MarginalDataItem mdi,
		  MarginalDataItemList mdil,
		  AdvancedGraphDataSet agds,
		  DataSet ds) {
			// An existing data set passed in is reused as is. A new one is built from ds and od
			// only when none is given.
			if (agds == null) {
				agds = new AdvancedGraphDataSet(ds, od);
			}
			setConnAGDS(agds);
			connMarginalDataItem = mdi;
			this.mdil = mdil;
			return agds;
		}

		public AdvancedGraphDataSet getConnAGDS() {
			return connAGDS;
		}

		public void setConnAGDS(AdvancedGraphDataSet connAGDS) {
			this.connAGDS = connAGDS;
		}

		public MarginalDataItem getConnMarginalDataItem() {
			return connMarginalDataItem;
		}

		public MarginalDataItemList getMdil() {
			return mdil;
		}

		public void destroy() {
			connAGDS = null;
			connMarginalDataItem = null;
		}

		/**
		 * @return Returns the exBN.
		 */
		public ExtendedBN getExBN() {
			return exBN;
		}

		/**
		 * @param exBN
		 *            The exBN to set.
		 */
		public void setExBN(ExtendedBN exBN) {
			this.exBN = exBN;
		}

		/**
		 * @return Returns the exNode.
		 */
		public ExtendedNode getExNode() {
			return exNode;
		}

		/**
		 * @param exNode
		 *            The exNode to set.
		 */
		public void setExNode(ExtendedNode exNode) {
			this.exNode = exNode;
		}
	}

	/**
	 * @see uk.co.weltevik.minerva.guicomponents.advancegraphing.GraphListener#thresholdObjectModified(uk.co.weltevik.minerva.guicomponents.advancegraphing.GraphEvent,
	 *      uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraphDataSet,
	 *      uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraphDataSet.ThresholdValue)
	 */
	public void thresholdObjectModified(
	  GraphEvent ge,
	  AdvancedGraphDataSet agds,
	  ThresholdValue agdsThreshold) {
		// Refreshes the statistics text on every panel and the tooltips of the most recently added
		// data set, without rebuilding the graph.
		textualView.updateStatsOnly();
	}
}

/*
 * Holds a diagram as an ordered list of top-level CanvassObjectGrouping objects, and keeps a
 * renderer, a hot-spot panel for mouse work, a background grid and an in-place text area sized
 * together over that content. Adding, removing, joining and decomposing objects all go through
 * that grouping list, and adding objects or zooming ends in resizeContents, which shifts negative
 * positions back and resizes the panels. Copy, cut and paste pass items through a CanvassClipboard
 * that must be set first, and also hand an image of the selection to ImageHelper.copyToClipboard.
 * Changes reach DiagramCanvassListener objects through an inner event generator whose firing can
 * be switched off. A tooltip grouping marked with a transitive flag lives among the groupings but
 * is left out of size and bounds calculations.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.GraphicalViewManagerGC;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponentEvent;
import uk.co.weltevik.minerva.guicomponents.util.ImageHelper;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.ProbabilityCalculator;
import uk.co.weltevik.minerva.util.helpers.SwingWorker;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;

/**
 * Simple canvas visual diagramming object.
 */
public class DiagramCanvas extends GUIComponent implements DCHotSpotPanelListener {
	public static final int MODE_NORMAL = 10000;
	public static final int MODE_ZOOM = 100001;
	/**
	 * The mode field is static and shared by every DiagramCanvas, so setMode on any canvas changes
	 * it for all of them; MODE_NORMAL and MODE_ZOOM are the values defined for it here.
	 */
	protected static int mode = MODE_NORMAL;
	/**
	 * Transitive flag given to the tooltip grouping; removeTransitiveObjects called with this
	 * value removes only groupings carrying it, such as the tooltip.
	 */
	public static final int TRANSITIVE_TOOLTIP = 1000;

	/**
	 * Flags cleared by removeTransitiveObjects(boolean); the default single -1 means every
	 * grouping whose flag is above -1 is removed.
	 */
	int[] transitiveObjectIDs = {-1};

	Map userDefinedMetaData = new HashMap();// user defined settings for this
											// diagram

	private DiagramCanvassEventGenerator eventGenerator = new DiagramCanvassEventGenerator();

	VisualgridGC backgroundGrid = new VisualgridGC();

	/**
	 * Built with this canvas so it can reach back into it; jbInit both adds it as a child and
	 * registers it as a GUIComponent listener.
	 */
	DiagramCanvassHotSpotPanel canvassHotSpotPanel = new DiagramCanvassHotSpotPanel(
			this);
	/** this renders all the CanvassObjects held by the DiagramCanvass */
	protected CanvassRenderer canvassRenderer = new CanvassRenderer(this);

	/**
	 * Top-level groupings in list order; every entry is a CanvassObjectGrouping because
	 * addCanvassObject wraps anything else, and the casts throughout this class rely on that.
	 */
	protected List canvassObjectsGroupings = new ArrayList();

	/**
	 * When true, resizeContents sizes the panels to the content's required size so they can
	 * outgrow the view; when false they take the visible panel size.
	 */
	private boolean displayScrollBarsAsRequired = true;

	/**
	 * Read through getDoNotRefresh; clearing it through setDoNotRefresh also makes the renderer
	 * rebuild its image.
	 */
	private boolean doNotRefresh = false;
	/** A clipboard of CanvassObjectGroupings */
	protected CanvassClipboard ccb = null;

	private JColorChooser jColorChooser = null;

	/**
	 * In-place text area laid over the canvas; it starts hidden and hides itself again whenever it
	 * loses focus.
	 */
	private JTextArea jTextArea = new JTextArea();

	private DiagramToolTip tooltip = new DiagramToolTip();

	/**
	 * Running zoom totals: each zoom call multiplies them, so zoom(2) followed by zoom(0.5) brings
	 * both back to 1.0.
	 */
	protected double zoomFactorWidth = 1.0;

	protected double zoomFactorHeight = 1.0;

	public static final String POPUP_MENU_NAME_SAVEASJPG = "SaveAsJpeg";
	public static final String POPUP_MENU_NAME_PROPERTIES = "Properties";

	/**
	 * Codes read by algin; any other value leaves every object where it is.
	 */
	public static final int ALGINMENT_LEFT = 1, ALGINMENT_RIGHT = 2,
			ALGINMENT_CENTER = 3, ALGINMENT_TOP = 4, ALGINMENT_BOTTOM = 5,
			ALGINMENT_MIDDLE = 6;

	/**
	 * Direction codes for distribute; a value matching neither still sorts the objects but moves
	 * none of them.
	 */
	public static final int DISTRIBUTE_HORIZONTALLY = 0,
			DISTRIBUTE_VERTICALLY = 1;

	public static final int CANVASS_BUFFER_ZONE = 0;

	/**
	 * Layers in the order they were added, with the tooltip layer moved by addLayer after each
	 * addition.
	 */
	private List layers = new ArrayList();

	private Layer tooltipLayer = new Layer("TooltipLayer", true);

	/**
	 * Starts empty, but jbInit replaces it with a default text during construction.
	 */
	private String watermarkText = "";

	/**
	 * Constructor
	 */
	public DiagramCanvas() {
		// An Exception thrown while building the component is printed to the error log, so
		// construction does not fail even if setup stopped part way.
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace(Logger.err());

		}

	}

	public JTextArea getJTextArea() {
		return this.jTextArea;
	}

	/**
	 * Wires up the child panels once at construction; the tooltip is configured to sit on the
	 * tooltip layer, and that layer is added last through addLayer.
	 */
	private void jbInit() throws Exception {
		this.getBackgroundComponent().setBackground(Color.white);
		this.watermarkText = "Free Trial";
		this.jTextArea.setWrapStyleWord(true);
		this.jTextArea.setLineWrap(true);
		this.jTextArea.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		this.jTextArea.addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseDragged(MouseEvent arg0) {
			}

			@Override
			public void mouseMoved(MouseEvent arg0) {
				// Moving the mouse over the visible text area pulls keyboard focus into it and
				// repaints the renderer.
				DiagramCanvas.this.jTextArea.requestFocus();
				DiagramCanvas.this.refresh();
			}
		});
		this.jTextArea.setVisible(false);
		this.jTextArea.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent arg0) {
			}

			@Override
			public void focusLost(FocusEvent arg0) {
				// Hiding the text area and repainting run inside a SwingWorker started from the
				// focus-lost handler rather than directly in the handler.
				SwingWorker sw = new SwingWorker() {
					@Override
					public Object construct() throws Exception {
						DiagramCanvas.this.jTextArea.setVisible(false);
						DiagramCanvas.this.refresh();
						return null;
					}
				};
				sw.start();
			}
		});
		this.add(this.canvassHotSpotPanel);
		this.add(this.jTextArea);
		this.addListener(this.canvassHotSpotPanel);
		this.add(this.canvassRenderer);
		this.add(this.backgroundGrid);
		// Lets the grid regenerate its lines when it is resized, which resizeContents does on
		// every pass.
		this.backgroundGrid.setAutoHorizontialGenerateLinesDuringResize(true);
		this.backgroundGrid.setAutoVerticalGenerateLinesDuringResize(true);
		this.tooltip.setLayerThisOccupies(this.tooltipLayer);
		this.tooltip.setRenderSelectionGraphics(false);
		this.addLayer(this.tooltipLayer);

	}

	@Override
	public void resizeContents() {
		// The origin is recalculated before measuring, so groupings that were pushed to negative
		// positions are first shifted back and then counted in the required size.
		this.recalculateOrigin();
		// preResizeCodeProcessing and postResizeProcessing come from GUIComponent; the work runs
		// only when the first returns true, and the whole method runs again while the second
		// returns true.
		if (this.preResizeCodeProcessing()) {
			int left = this.canvassRenderer.getX();
			int top = this.canvassRenderer.getY();
			int width = 0;
			int height = 0;
			if (this.displayScrollBarsAsRequired) {
				// 40 is the buffer handed to each grouping's own size calculation, and true keeps
				// the result at least as large as the visible panel.
				Dimension requiredCanvassSize = this
						.getRequiredCanvassSize(
								40, true);

				width = (int) requiredCanvassSize.getWidth();
				height = (int) requiredCanvassSize.getHeight();
			} else {
				width = this.getPanelWidth();
				height = this.getPanelHeight();
			}
			// Renderer, hot-spot panel and grid always get the same rectangle, so positions on the
			// hot-spot panel line up with what the renderer draws.
			this.canvassRenderer.reshape(left, top, width, height);
			this.canvassHotSpotPanel.reshape(left, top, width, height);

			this.backgroundGrid.reshape(left, top, width, height);
			this.backgroundGrid.resizeContents();
			if (this.postResizeProcessing()) {
				this.resizeContents();
			}
		}
	}

	public String getWatermarkText() {
		return this.watermarkText;
	}

	public void setWatermarkText(String text) {
		this.watermarkText = text;
	}

	public DiagramCanvassHotSpotPanel getDiagramCanvasHotSpotPanel() {
		return this.canvassHotSpotPanel;
	}

	/**
	 * Takes the largest width and the largest height reported by any grouping, which may come from
	 * different groupings, and ignores the tooltip so its position never grows the canvas.
	 * Example: groupings needing 300x200 and 150x400 give 300x400; with doNotMakeSmallerThanScreen
	 * and a 500x350 panel the result is 500x400.
	 */
	public Dimension getRequiredCanvassSize(int includeBuffer,
			boolean doNotMakeSmallerThanScreen) {
		double requiredwidth = 0.0;
		double reuiqredHeight = 0.0;
		for (int i = 0; i < this.canvassObjectsGroupings.size(); i++) {
			CanvassObjectGrouping cog = (CanvassObjectGrouping) this.canvassObjectsGroupings
					.get(i);
			// Do not count tooltip
			if (!(cog instanceof DiagramToolTip)) {
				Dimension d = cog.getRequiredCanvassSize(includeBuffer);
				if (d.getWidth() > requiredwidth) {
					// Values are truncated to int as they are stored, so fractional sizes round
					// down.
					requiredwidth = (int) d.getWidth();
				}
				if (d.getHeight() > reuiqredHeight) {
					reuiqredHeight = (int) d.getHeight();
				}
			}
		}
		if (doNotMakeSmallerThanScreen) {
			if (requiredwidth < this.getPanelWidth()) {
				requiredwidth = this.getPanelWidth();
			}
			if (reuiqredHeight < this.getPanelHeight()) {
				reuiqredHeight = this.getPanelHeight();
			}
		}
		return new Dimension((int) requiredwidth, (int) reuiqredHeight);
	}

	/**
	 * Adds a collection of objects to the Canvass
	 * 
	 * @param cos
	 */
	public void addCanvassObjects(List cos) {
		// Each object goes through addCanvassObject, so the canvas is resized once per element.
		for (int i = 0; i < cos.size(); i++) {
			CanvassObject co = (CanvassObject) cos.get(i);
			this.addCanvassObject(co);
		}
	}

	/**
	 * Adds an object to the CanvassObjectGrouping Collection
	 * 
	 * @param co
	 * @return
	 */
	public CanvassObject addCanvassObject(CanvassObject co) {
		// Objects that are not groupings are wrapped in a new top level grouping
		if (!(co instanceof CanvassObjectGrouping)) {
			CanvassObjectGrouping cog = new CanvassObjectGrouping();
			cog.addNewCanvassObject(co);
			// The wrapper, not the original object, is stored and returned, so callers who need
			// the top-level grouping should use the return value.
			co = cog;
		}
		this.canvassObjectsGroupings.add(co);
		// Resizing after every add keeps the panels large enough for the new content.
		this.resizeContents();
		return co;
	}

	/**
	 * Adds a collection of objects to the Canvass in reverse order
	 * 
	 * @param cos
	 */
	public void addCanvassObject(List cos) {
		for (int i = 0; i < cos.size(); i++) {
			// Walks from the last element to the first, so for [a, b, c] the groupings list gains
			// c, then b, then a.
			CanvassObject co = (CanvassObject) cos.get(cos.size() - 1 - i);

			this.addCanvassObject(co);
		}
	}

	/**
	 * Adds an object to the CanvassObjectGrouping Collection as a floating selection
	 * 
	 * @param co
	 * @return
	 */
	public CanvassObject addCanvassObjectAsFloatingSelection(CanvassObject co) {
		// The cast holds because addCanvassObject always returns a grouping, either the object
		// itself or its new wrapper; the original object, not the wrapper, is what this method
		// returns.
		CanvassObjectGrouping cog = (CanvassObjectGrouping) this
				.addCanvassObject(co);
		this.canvassHotSpotPanel.createFloatingSelection(cog);
		return co;

	}

	/**
	 * Renumbers every object from 0 upward in the order of getAllCanvassObjects(true): each
	 * top-level grouping, then its contents, with line arrowheads numbered last. Example: a
	 * grouping whose members are a node and a line with one arrowhead gets 0, the node and line
	 * get 1 and 2 in the order the grouping lists them, and the arrowhead gets 3.
	 */
	public void configureIDsToBeUniquie() {
		List canvassObjectCollection = this.getAllCanvassObjects(true);
		int iDcounter = 0;
		for (int i = 0; i < canvassObjectCollection.size(); i++) {
			CanvassObject co = (CanvassObject) canvassObjectCollection.get(i);
			co.setId(iDcounter);
			iDcounter++;
		}

	}

	/**
	 * Converts file to string for saving
	 * 
	 * @return
	 * @throws IOException
	 */
	public String getSaveString(List imageFiles) throws IOException {
		// Delegates to the DCFileHandler singleton with an empty int array, passing imageFiles
		// straight through.
		return DCFileHandler.getInstance().saveDCOString(this, new int[0],
				imageFiles);
	}

	/**
	 * Returns a collection of objects on the canvass from any levels
	 * 
	 * @return
	 */
	public List getAllCanvassObjects() {
		// Each top-level grouping is listed before the objects it holds.
		List canvassObjectCollection = new ArrayList();
		for (int i = 0; i < this.canvassObjectsGroupings.size(); i++) {
			CanvassObjectGrouping cog = (CanvassObjectGrouping) this.canvassObjectsGroupings
					.get(i);
			canvassObjectCollection.add(cog);
			canvassObjectCollection.addAll(cog.getCanvassObjects(true, true));
		}
		return canvassObjectCollection;
	}

	/**
	 * return true if the specified canvas object is contained in this diagram
	 */
	public boolean containsCanvassObject(CanvassObject co) {
		// True when some top-level grouping reports a container for co, using the top-level form
		// of the grouping lookup.
		boolean returnValue = false;
		CanvassObjectGrouping cog = this.getCanvassObjGroupContainingCanvassObj(
				co, true);
		if (cog != null) {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * With includeNested false the result is the same as the no-argument version; with true, the
	 * start and end arrowheads of each CanvassLine in that list are appended after every other
	 * entry, and null arrowheads are skipped.
	 */
	public List getAllCanvassObjects(boolean includeNested) {
		List objs = this.getAllCanvassObjects();

		if (includeNested) {
			List arrows = new ArrayList();
			for (int i = 0; i < objs.size(); i++) {
				Object o = objs.get(i);
				if (o instanceof CanvassLine) {
					CanvassLine cl = (CanvassLine) o;
					CanvassArrowHead cah1 = cl.getStartOfLineArrowHead();
					CanvassArrowHead cah2 = cl.getEndOfLineArrowHead();
					if (cah1 != null) {
						arrows.add(cah1);
					}
					if (cah2 != null) {
						arrows.add(cah2);
					}
				}
			}
			// Arrowheads are gathered in a separate list and appended after the scan, so the list
			// being walked is not changed during the walk.
			objs.addAll(arrows);
		}

		return objs;
	}

	/**
	 * Returns the objects passed together with the canvass objects contained in any
	 * CanvassObjectGroupings among them
	 * 
	 * @param cogs
	 * @return
	 */
	public static List exstractAllCanvassObjects(List cogs) {
		// Unlike getAllCanvassObjects, a grouping's contents are added before the grouping itself;
		// entries that are not groupings are copied across as they are.
		List returnList = new ArrayList();
		for (int i = 0; i < cogs.size(); i++) {
			if (cogs.get(i) instanceof CanvassObjectGrouping) {
				returnList.addAll(((CanvassObjectGrouping) cogs.get(i))
						.getCanvassObjects(true, true));
				returnList.add(cogs.get(i));
			} else {
				returnList.add(cogs.get(i));
			}

		}
		return returnList;

	}

	/**
	 * Gets CanvassObjects from a location in the DiagramCanvass
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public List getAllCanvassObjects(double x, double y) {
		// Hits are collected grouping by grouping in the order of the groupings list.
		List hits = new ArrayList();
		for (int i = 0; i < this.canvassObjectsGroupings.size(); i++) {
			CanvassObjectGrouping cog = (CanvassObjectGrouping) this.canvassObjectsGroupings
					.get(i);
			hits.addAll(cog.getCanvassObjectWithinGroupFromPosition(x, y, true));
		}
		return hits;
	}

	/**
	 * Removes all CanvassObjectGroups from the Canvass
	 */
	public void RemoveAllCanvassObjectGroupings() {
		// The list is cleared, listeners are told, the clipboard is emptied when one is set, and
		// the tooltip is added back so an emptied canvas still holds it.
		this.canvassObjectsGroupings.clear();
		this.fireCanvassObjectDeleted(this.getCanvassObjectGroupings());
		if (this.ccb != null) {
			this.ccb.removeAllItems();
		}
		this.addCanvassObject(this.tooltip);
	}

	/**
	 * Removes objects from the CanvassObjectGrouping Collection
	 * 
	 * @param cos
	 */
	public void removeCanvassObjects(List cos) {
		// Listeners are notified before anything is removed, so they still see the objects in
		// place. Top-level groupings are destroyed and dropped, nested objects are removed from
		// their direct parent grouping, and objects found nowhere are skipped.
		this.fireCanvassObjectDeleted(cos);
		for (int i = 0; i < cos.size(); i++) {
			CanvassObject co = (CanvassObject) cos.get(i);
			if (this.canvassObjectsGroupings.contains(co)) {
				co.destroy();
				this.canvassObjectsGroupings.remove(co);
			} else {
				CanvassObjectGrouping cog = this
						.getCanvassObjGroupContainingCanvassObj(co, false);
				if (cog != null) {
					cog.removeCanvassObject(co);
				}
			}
			// The clipboard, when set, is emptied on each pass of the loop.
			if (this.ccb != null) {
				this.ccb.removeAllItems();
			}
		}
	}

	/**
	 * Removes an object from the CanvassObjectGrouping Collection
	 */
	public void removeCanvassObject(CanvassObject co) {
		// Unlike removeCanvassObjects, nothing is destroyed here, and the deleted event fires only
		// when the object is found, just before it is removed.
		List l = new ArrayList();
		l.add(co);

		if (this.canvassObjectsGroupings.contains(co)) {
			this.fireCanvassObjectDeleted(l);
			this.canvassObjectsGroupings.remove(co);
		} else {
			CanvassObjectGrouping cog = this
					.getCanvassObjGroupContainingCanvassObj(co, false);
			if (cog != null) {
				this.fireCanvassObjectDeleted(l);
				cog.removeCanvassObject(co);
			}

		}
	}

	public void removeTransitiveObjects(int toRemove,
			boolean fireEventsWhileRemoving) {
		if (!fireEventsWhileRemoving) {
			this.setFireEvents(false);
		}
		// Works on a copy because removeCanvassObject removes entries from the real list during
		// the loop. Each grouping first drops its nested transitive objects; then the grouping
		// itself goes if its flag is above -1 and toRemove is -1 or equal to that flag. Example:
		// toRemove 1000 removes the tooltip but keeps a grouping flagged 5.
		List groupings = new ArrayList();
		groupings.addAll(this.canvassObjectsGroupings);
		for (int i = 0; i < groupings.size(); i++) {
			CanvassObjectGrouping cog = (CanvassObjectGrouping) groupings.get(i);
			cog.removeTransitiveObjects(toRemove);
			if (cog.getTransitive() > -1) {
				if ((toRemove == -1) || (cog.getTransitive() == toRemove)) {
					this.removeCanvassObject(cog);
				}
			}

		}
		// When events were suppressed here they are switched on at the end regardless of their
		// state before the call.
		if (!fireEventsWhileRemoving) {
			this.setFireEvents(true);
		}
	}

	public void removeTransitiveObjects(boolean fireEventsWhileRemoving) {
		// Runs the int version once per stored flag; with the default {-1} a single pass removes
		// every transitive grouping.
		for (int i = 0; i < this.transitiveObjectIDs.length; i++) {
			this.removeTransitiveObjects(this.transitiveObjectIDs[i],
					fireEventsWhileRemoving);
		}
	}

	/**
	 * Events stay off during the sweep and are switched on afterwards. Nested groupings are
	 * included, and removeCanvassObject finds their parent; a grouping counts as empty when
	 * getCanvassObjects(false, true) returns nothing.
	 */
	public void removeAllEmptyCanvassObjectGroupings() {
		this.setFireEvents(false);
		List objects = this.getAllCanvassObjects(true);
		for (int i = 0; i < objects.size(); i++) {
			CanvassObject co = (CanvassObject) objects.get(i);
			if (co instanceof CanvassObjectGrouping) {
				CanvassObjectGrouping cog = (CanvassObjectGrouping) co;
				if (cog.getCanvassObjects(false, true).size() == 0) {
					this.removeCanvassObject(cog);
				}

			}
		}
		this.setFireEvents(true);

	}

	public int[] getTransitiveObjectIDs() {
		return this.transitiveObjectIDs;
	}

	public void setTransitiveObjectIDs(int[] transitiveObjectIDs) {
		this.transitiveObjectIDs = transitiveObjectIDs;
	}

	/**
	 * Removes all canvass lines anchoured to a canvass object.
	 * 
	 * @param co
	 * @return A list containing the canvass lines that were removed
	 */
	public List removeAllLinesAnchouredToCanvassObject(CanvassObject co) {
		// Returns the list co.getAnchouredLines gave; a line held in some grouping is removed from
		// its direct parent, and a line in no grouping is destroyed instead.
		List anchouredLines = co.getAnchouredLines();
		for (int i = 0; i < anchouredLines.size(); i++) {
			CanvassLine cl = (CanvassLine) anchouredLines.get(i);
			CanvassObjectGrouping targetcog = this
					.getCanvassObjGroupContainingCanvassObj(cl, false);
			if (targetcog != null) {
				targetcog.removeCanvassObject(cl);
			} else {
				cl.destroy();
			}
		}

		return anchouredLines;
	}

	public List getCanvassObjectGroupings() {
		return this.canvassObjectsGroupings;
	}

	/**
	 * Repaints the DiagramCanvas
	 */
	@Override
	public void resizeRequired(GUIComponentEvent gce) {
		// Paints at once with the component's current Graphics rather than scheduling a repaint.
		this.paint(this.getGraphics());

	}

	/**
	 * Deselects all CanvassObjectGroupings in this diagram. This method resets the hotspotpanel selection list.
	 */
	public void deselectAllCanvassObjects() {
		// Only top-level groupings have their flag cleared; the hot-spot panel's selection list is
		// emptied afterwards so the two agree.
		for (int i = 0; i < this.canvassObjectsGroupings.size(); i++) {
			CanvassObjectGrouping cog = (CanvassObjectGrouping) this.canvassObjectsGroupings
					.get(i);
			cog.setSelected(false);
		}
		this.canvassHotSpotPanel.getSelectedCanvassObjects().clear();

	}

	public void selectAllCanvassObjects() {

		this.canvassHotSpotPanel.selectAllCanvassObjects();

	}

	/**
	 * Creates a new CanvasObjectGrouping containing the CanvassObjectGroupings passed. If a single
	 * CanvassObjectGrouping is passed no new CanvasObjectGrouping is created and the original one is
	 * returned.
	 * 
	 * @return A reference to the joined CanvasObjects, Maybe NULL if no CanvassObjectGroupings are there.
	 * @param destroySourceCogs
	 *            if true then the source objects passed are removed from the top level of the canvass.
	 */
	public CanvassObjectGrouping joinCanvassObjectGroupings(
			List sourceCogs,
			boolean destroySourceCogs) {

		// Copying first means that when sourceCogs is this canvas's own groupings list, adding the
		// new grouping to that list does not add it to cogs, so the removeAll below leaves the new
		// grouping in place.
		List cogs = new ArrayList();
		cogs.addAll(sourceCogs);
		if (cogs.size() > 0) {
			// A lone grouping is returned as is; a lone object that is not a grouping still gets a
			// new wrapper.
			if ((sourceCogs.get(0) instanceof CanvassObjectGrouping)
					&& (cogs.size() == 1)) {
				return (CanvassObjectGrouping) cogs.get(0);
			}

			this.deselectAllCanvassObjects();
			CanvassObjectGrouping cog = new CanvassObjectGrouping();
			cog.addNewCanvassObject(
					cogs,
					false);
			this.addCanvassObject(cog);
			if (destroySourceCogs) {
				// Removal happens after the new grouping is added, and only from this canvas's top
				// level.
				this.canvassObjectsGroupings.removeAll(cogs);
			}
			return cog;
		}
		return null;
	}
	

	public List decomposeDiagramCanvassObjectGrouping(
			CanvassObjectGrouping cog,
			boolean ignoreAtomicFlag,
			boolean selectTheDecomposedObjects) {
		//if the atomic flag is true we are not allowed to breakdown the object
		List containedObjects = new ArrayList();
		// Atomic groupings stay intact unless ignoreAtomicFlag is set, and an empty list is
		// returned for them. Otherwise the contents are re-added at top level through
		// addCanvassObject(List), so in reverse order and each wrapped if it is not a grouping,
		// and the old grouping is emptied before it is removed.
		if (!(cog.isAtomicCanvassObject()) || ignoreAtomicFlag) {
			containedObjects=cog.getCanvassObjects(false, true);
			this.addCanvassObject(containedObjects);
			cog.removeAllCanvassObjects();
			this.removeCanvassObject(cog);
			if (selectTheDecomposedObjects){
				for (int i=0;i<containedObjects.size(); i++){
					CanvassObject co=(CanvassObject) containedObjects.get(i);
					// The flag is set on the contained objects themselves, not on any wrapper
					// groupings created for them.
					co.setSelected(true);
				}
			}
		}
		return containedObjects;
	}

	/**
	 * 
	 * @param co
	 * @param returnTopLevelCOG
	 *            true if you wish to return the top level canvass object grouping that contains the canvass object. false to return the canvass object grouping tha
	 *            directly parents the canvass object passed
	 * @return
	 */
	public CanvassObjectGrouping getCanvassObjGroupContainingCanvassObj(
			CanvassObject co,
			boolean returnTopLevelCOG) {
		return DiagramCanvas.getCanvassObjGroupContainingCanvassObj(
				this.getCanvassObjectGroupings(),
				co,
				returnTopLevelCOG);
	}

	/**
	 * 
	 * @param co
	 * @param returnTopLevelCOG
	 *            true if you wish to return the top level canvass object grouping that contains the canvass object. false to return the canvass object grouping tha
	 *            directly parents the canvass object passed
	 * @return
	 */
	public static CanvassObjectGrouping getCanvassObjGroupContainingCanvassObj(
			List COGs,
			CanvassObject co,
			boolean returnTopLevelCOG) {
		// Each top-level grouping is asked in list order and the first non-null answer wins; null
		// means no grouping holds co.
		for (int i = 0; i < COGs.size(); i++) {
			CanvassObjectGrouping cog = (CanvassObjectGrouping) COGs.get(i);

			CanvassObjectGrouping targetCOG = cog
					.getCanvassObjGroupContainingCanvassObj(co, returnTopLevelCOG);
			if (targetCOG != null) {
				return targetCOG;
			}
		}

		
		return null;
	}

	/**
	 * Walks outward from co: its direct parent, then that parent's parent, and so on, until no
	 * parent is found or a grouping repeats, which also ends the loop if a lookup hands back a
	 * grouping already seen. Example: co inside B inside A gives [B, A].
	 */
	public static List getListOfCOGsInWhichCOisContained(List COGs, CanvassObject co) {
		List returnList = new ArrayList();
		boolean end = false;
		CanvassObjectGrouping cog = null;
		while (!end) {
			cog = getCanvassObjGroupContainingCanvassObj(
					COGs,
					co,
					false);
			if ((!returnList.contains(cog)) && (cog != null)) {
				returnList.add(cog);
				co = cog;
			} else {
				end = true;
			}
		}
		return returnList;
	}

	// List cogs is teh list of top level canvasss objects
	public static int[] getTransitiveFlags(List COGs, CanvassObject co) {
		int[] flags = new int[0];

		// co's own flag is taken first when it is not -1; each containing grouping's flag is then
		// added with addIntToFrontOfArray when it is not -1 and not already present. Example: co
		// flagged 3 inside B flagged 7 inside A flagged 3 yields flags 3 and 7, each once.
		if (co.getTransitive() != -1) {
			flags = GenericHelper.addIntToArray(co.getTransitive(), flags);
		}
		List contained = DiagramCanvas.getListOfCOGsInWhichCOisContained(
				COGs,
				co);
		for (int i = 0; i < contained.size(); i++) {
			CanvassObject selCo = (CanvassObject) contained.get(i);
			// if not already contains the transtive flag and if is not negative
			if (!GenericHelper.alreadyContains(selCo.getTransitive(), flags)&& (selCo.getTransitive() != -1)
			
			) {
				flags = GenericHelper.addIntToFrontOfArray(selCo.getTransitive(),
						flags);
			}
		}

		return flags;
	}

	/**
	 * Gets the generic properties dialog for this CanvassObjectGrouping
	 * 
	 * @return
	 */
	public GenericDialogGC getGenericDialog() {
		// The properties dialog is owned by the hot-spot panel; the canvas only hands it out.
		return this.canvassHotSpotPanel.getGd();
	}

	public boolean getDoNotRefresh() {
		return this.doNotRefresh;
	}

	public void setDoNotRefresh(boolean doNotRefresh) {
		this.doNotRefresh = doNotRefresh;
		// Clearing the flag makes the renderer rebuild its image; setting it does nothing further
		// here.
		if (!doNotRefresh) {
			this.canvassRenderer.reCreateImage();
		}
	}

	public List getCanvassObjConnectedToObject(Object connObject) {
		List returnValue = new ArrayList();
		// Collects matches from every top-level grouping; an object reported by two groupings
		// appears twice.
		for (int i = 0; i < this.canvassObjectsGroupings.size(); i++) {
			CanvassObjectGrouping cog = (CanvassObjectGrouping) this.canvassObjectsGroupings
					.get(i);

			List validCOs = cog
					.getCanvassObjectWithConnObject(connObject);
			returnValue.addAll(validCOs);
		}
		return returnValue;

	}

	public List getCanvassObjectsWithID(int id) {
		List returnedItems = new ArrayList();

		for (int i = 0; i < this.canvassObjectsGroupings.size(); i++) {
			CanvassObjectGrouping cog = (CanvassObjectGrouping) this.canvassObjectsGroupings
					.get(i);

			// The null and true arguments are passed straight to each grouping's own search.
			returnedItems.addAll(cog.getCanvassObjectsWithID(id, true, null));

		}

		return returnedItems;
	}

	public List getCanvassObjConnectedToObject(List objects,
			boolean deselectAllbefore,
			boolean select) {
		List returnList = new ArrayList();
		// Each object found is added to the result once, and the top-level grouping holding it is
		// selected; deselecting first, when asked, makes those the only selected groupings.
		if (deselectAllbefore) {
			this.deselectAllCanvassObjects();
		}

		for (int i = 0; i < objects.size(); i++) {
			Object o = objects.get(i);
			List c = this.getCanvassObjConnectedToObject(o);
			for (int j = 0; j < c.size(); j++) {
				CanvassObject co = (CanvassObject) c.get(j);
				if (!returnList.contains(co)) {
					returnList.add(co);
				}
				CanvassObjectGrouping cog = this
						.getCanvassObjGroupContainingCanvassObj(co, true);
				cog.setSelected(true);
			}
		}

		return returnList;

	}

	/**
	 * 
	 * @param connObject
	 * @return null if no CO found
	 */
	public CanvassObject getFirstCanvassObjConnectedToObject(Object connObject) {
		// Returns the first match in grouping order, or null when nothing is connected.
		List coonCanvassObjects = this.getCanvassObjConnectedToObject(connObject);
		if (coonCanvassObjects.size() > 0) {
			return (CanvassObject) coonCanvassObjects.get(0);
		}
		return null;
	}

	/**
	 * Gets the canvass grid object
	 * 
	 * @return
	 */
	public VisualgridGC getBackgroundGrid() {
		return this.backgroundGrid;
	}

	
	public List getAllSelectedCanvassObjects()
	{
		// Only top-level groupings with their selected flag set are returned; selected nested
		// objects are not.
		List cogs= new ArrayList();
		for (int i = 0; i < this.canvassObjectsGroupings.size(); i++) {
			CanvassObjectGrouping cog = (CanvassObjectGrouping) this.canvassObjectsGroupings.get(i);
		if (cog.getSelected()){
			cogs.add(cog);
			}		
		}
		return cogs;
	}

	public void putUserDefinedMetaData(String attribute, String value) {
		this.userDefinedMetaData.put(attribute, value);
	}

	public void removeUserDefinedMetaData(String key) {
		this.userDefinedMetaData.remove(key);
	}

	public void moveCanvassObjectGroupingToFront(CanvassObjectGrouping cog)
			throws MinervaIndexException {
		// Reorders the groupings list, the same order the getAllCanvassObjects methods walk; the
		// int code is interpreted by GenericHelper.moveObjectInList, which may throw
		// MinervaIndexException.
		GenericHelper.moveObjectInList(
				this.canvassObjectsGroupings,
				cog,
				2);
	}

	public void moveCanvassObjectGroupingToBack(CanvassObjectGrouping cog)
			throws MinervaIndexException {
		GenericHelper.moveObjectInList(
				this.canvassObjectsGroupings,
				cog,
				1);
	}

	public void moveCanvassObjectGroupingAfter(
			CanvassObjectGrouping cog,
			CanvassObjectGrouping parent)
			throws MinervaIndexException {
		// Same helper as the other moves, with parent passed as the reference entry along with the
		// code.
		GenericHelper.moveObjectInList(
				this.canvassObjectsGroupings,
				cog,
				parent,
				6);
	}

	public void moveCanvassObjectGroupingBefore(
			CanvassObjectGrouping cog,
			CanvassObjectGrouping parent)
			throws MinervaIndexException {
		GenericHelper.moveObjectInList(
				this.canvassObjectsGroupings,
				cog,
				parent,
				5);
	}

	public void removeDiagramCanvassListener(DiagramCanvassListener dcl) {
		this.eventGenerator.removeDiagramCanvassListener(dcl);
	}

	/**
	 * A listener already registered is ignored, so each listener hears each event once.
	 */
	public void addDiagramCanvassListener(DiagramCanvassListener dcl) {
		this.eventGenerator.addDiagramCanvassListener(dcl);
	}

	/**
	 * Places a listener at a given position in dispatch order; the index follows ArrayList.add, so
	 * it must lie between 0 and the current count, and an existing listener is left where it is.
	 */
	public void insertDiagramCanvassListener(
			int index,
			DiagramCanvassListener dcl) {
		this.eventGenerator.insertDiagramCanvassListener(index, dcl);
	}

	public void fireCanvassLineAutoAnchouredEvent(
			DiagramCanvas dc,
			CanvassLine cl,
			boolean startOfline,
			boolean endOfLine,
			CanvassObject targetCO,
			CanvassObject previousCO) {
		this.eventGenerator.fireCanvassLineAutoAnchouredEvent(
				dc,
				cl,
				startOfline,
				endOfLine,
				targetCO,
				previousCO);
	}

	public void firePasteOccuredEvent(
			DiagramCanvas dc,
			Map map,
			List pastedObjects,
			CanvassClipboard.ClipboardItem ccbi) {
		this.eventGenerator.firePasteOccured(dc, map, pastedObjects, ccbi);
	}

	public void firePasteAboutToOccurEvent(
			DiagramCanvas dc,
			DiagramCanvas srcDC,
			CanvassClipboard.ClipboardItem ccbi) {
		this.eventGenerator.firePasteAboutToOccur(dc, srcDC, ccbi);
	}

	public boolean getAllowCanvassObjectsToBeMoved() {
		// These flags live on the hot-spot panel; the canvas only reads and writes them.
		return this.canvassHotSpotPanel.allowCanvassObjectsToBeMoved;
	}

	public void setAllowCanvassObjectsToBeMoved(
			boolean allowCanvassObjectsToBeMoved) {
		this.canvassHotSpotPanel.allowCanvassObjectsToBeMoved = allowCanvassObjectsToBeMoved;
	}

	public boolean getAllowActiveControlPoints() {
		return this.canvassHotSpotPanel.allowActiveControlPoints;
	}

	public void setAllowActiveControlPoints(boolean allowActiveControlPoints) {
		this.canvassHotSpotPanel.allowActiveControlPoints = allowActiveControlPoints;
	}

	public boolean getAllowAreaSelection() {
		return this.canvassHotSpotPanel.allowAreaSelection;
	}

	public void setAllowAreaSelection(boolean allowAreaSelection) {
		this.canvassHotSpotPanel.allowAreaSelection = allowAreaSelection;
	}

	public void setAllowPopupMenu(boolean allowPopUpMenu) {
		this.canvassHotSpotPanel.setAllowPopUpMenu(allowPopUpMenu);
	}

	public Map getUserDefinedMetaData() {
		return this.userDefinedMetaData;
	}

	/**
	 * Replaces the map reference itself; getUserDefinedMetaData hands out that same map, so
	 * changes made through it land in the canvas's map.
	 */
	public void setUserDefinedMetaData(Map userDefinedMetaData) {
		this.userDefinedMetaData = userDefinedMetaData;
	}

	public void fireCanvassObjectDeleted(List deletedObjects) {
		this.eventGenerator.fireCanvassObjectDeleted(this, deletedObjects);
	}

	public void fireCanvassObjectPropertiesDialogOpened(
			DiagramCanvas dc,
			GenericDialogGC dialog,
			List selCO) {
		// The event is raised for this canvas whatever dc is passed.
		this.eventGenerator.fireCanvassObjectPropertiesDialogOpened(
				this,
				dialog,
				selCO);
	}

	public boolean isDisplayScrollBarsAsRequired() {
		return this.displayScrollBarsAsRequired;
	}

	public void setDisplayScrollBarsAsRequired(boolean displayScrollBarsAsRequired) {
		this.displayScrollBarsAsRequired = displayScrollBarsAsRequired;
	}

	/**
	 * Gets the diagram mode for the diagram canvass
	 * 
	 * @return
	 */
	public static int getMode() {
		return mode;
	}
	
	/**
	 * Sets the diagram mode for the diagram canvass
	 */
	public static void setMode(int mode) {
		// Static, so the mode changes for every canvas at once.
		DiagramCanvas.mode = mode;
	}

	protected CanvassRenderer getCanvassRenderer() {
		return this.canvassRenderer;
	}

	/**
	 * Method shorthand
	 */
	public void refresh() {
		// Only the renderer is asked to repaint; the grid and hot-spot panel are not.
		this.canvassRenderer.repaint();
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	public Rectangle2D getBoundingShape() {
		// Appends every grouping's shape into one path and returns its bounds; groupings without a
		// shape and the tooltip are left out, so the result covers the drawn diagram only.
		GeneralPath gp = new GeneralPath();
		Iterator i = this.canvassObjectsGroupings.iterator();
		while (i.hasNext()) {
			CanvassObjectGrouping co = (CanvassObjectGrouping) i.next();
			if ((co.getShape() != null)

			// and is not tooltip
					&& !(co instanceof DiagramToolTip)) {
				GeneralPath gptemp = new GeneralPath(co.getShape());
				gp.append(gptemp, true);

			}
		}

		return gp.getBounds2D();
	}

	public void centerDiagram() {
		// Does nothing until the panel has a positive size. Example: an 800x600 panel and content
		// bounds at (100, 50) sized 200x100 give centres (400, 300) and (200, 100), so every
		// grouping shifts by (200, 200).
		if (this.getPanelWidth() > 0 && this.getPanelHeight() > 0) {
			Rectangle2D bounds = this.getBoundingShape();
			double boundsXCenter = bounds.getX() + (bounds.getWidth() * 0.5);
			double boundsYCenter = bounds.getY() + (bounds.getHeight() * 0.5);
			double parentXCenter = this.getPanelWidth() * 0.5;
			double parentYCenter = this.getPanelHeight() * 0.5;
			double XShift = parentXCenter - boundsXCenter;
			double YShift = parentYCenter - boundsYCenter;

			// shift everything by the center..
			for (int i = 0; i < this.canvassObjectsGroupings.size(); i++) {
				CanvassObjectGrouping cog = (CanvassObjectGrouping) this.canvassObjectsGroupings.get(i);
				cog.shiftPosition(XShift, YShift);

			}
			// Only the renderer is redrawn after the shift; resizeContents is not called here.
			this.canvassRenderer.redraw();
		}

	}

	/**
	 * All objects are aligned to the bounding box of the whole selection; objects without a shape
	 * are left out of the box and are not moved by the loop below.
	 */
	public void algin(
			List selCanvassObjects,
			int alginType)
	{
		// The path collects every shape before anything moves, and later moves do not change it,
		// so each object is aligned to the bounds of the whole selection as they stood at the
		// start.
		GeneralPath combinedShape = new GeneralPath();
		for (int i = 0; i < selCanvassObjects.size(); i++) {
			CanvassObject co = (CanvassObject) selCanvassObjects .get(i);
			if (co.getShape() != null){
			combinedShape.append(co.getShape(),true);
			}
		}
		for (int i = 0; i < selCanvassObjects.size(); i++) {
			CanvassObject co = (CanvassObject) selCanvassObjects.get(i);
			if (co.getShape() == null) continue;
			Rectangle2D coRec = co.getShape().getBounds2D();
			Rectangle2D combinedRec = combinedShape.getBounds2D();
			switch (alginType) {
			case ALGINMENT_LEFT:
				co.moveToPosition(combinedRec.getX(),coRec.getY()); 
				break;
			case ALGINMENT_RIGHT:
				// Example: a box at x 10 and 200 wide with an object 50 wide puts the object at x
				// 160, so its right edge meets the box's.
				co.moveToPosition(combinedRec.getX()+combinedRec.getWidth()-coRec.getWidth(),coRec.getY());
				break;
			case ALGINMENT_CENTER:
				// Example: a box at x 10 and 200 wide with an object 50 wide gives 10 + 100 - 25 =
				// 85.
				co.moveToPosition(combinedRec.getX()+(combinedRec.getWidth()*0.5)-(coRec.getWidth()*0.5),coRec.getY()); 
				break;
			case ALGINMENT_TOP:
				co.moveToPosition(coRec.getX(),combinedRec.getY()); 
				break;
			case ALGINMENT_BOTTOM:
				co.moveToPosition(coRec.getX(),combinedRec.getY()+combinedRec.getHeight()-coRec.getHeight()); 
				break;
			case ALGINMENT_MIDDLE:
				co.moveToPosition(coRec.getX(),combinedRec.getY()+(combinedRec.getHeight()*0.5)-(coRec.getHeight()*0.5));
				break;
			default:
				break;
			}
		}
	}

	public void distribute(List objectsToAlgin, int distributionMethod, int gapBetween) {
		// Needs at least two objects. orderedList is built by insertion: each object goes after
		// every listed object with a smaller coordinate, so a tie lands before the equal entry,
		// and an object listed twice is placed once. Example: x values 100, 20, 60 give [100],
		// then [20, 100], then [20, 60, 100].
		if (objectsToAlgin.size() > 1) {
			List orderedList = new ArrayList();
			for (int i = 0; i < objectsToAlgin.size(); i++) {
				CanvassObject co = (CanvassObject) objectsToAlgin.get(i);
				double currentObjectValue = 0;
				if (distributionMethod==DISTRIBUTE_HORIZONTALLY){
				   currentObjectValue=co.getX();}
				if (distributionMethod==DISTRIBUTE_VERTICALLY){
				   currentObjectValue=co.getY();}
				
				// now order the list;
				int insertPosition = 0;
				if (!orderedList.contains(co)) {
					for (int j = 0; j < orderedList.size(); j++) {
						CanvassObject compareCO = (CanvassObject) orderedList.get(j);
						double compareObjectValue = 0;
	                    if (distributionMethod==DISTRIBUTE_HORIZONTALLY){
	    				   compareObjectValue=compareCO.getX();}
	    				if (distributionMethod==DISTRIBUTE_VERTICALLY){
	    				   compareObjectValue=compareCO.getY();}
						if (currentObjectValue > compareObjectValue) {
							insertPosition = j + 1;
						}

					}
					orderedList.add(insertPosition, co);
				}
			}

			// The first object keeps its place and each next one starts after the previous
			// object's extent plus gapBetween. Example: start x 20, widths 30 and 50, gap 10 give
			// x positions 20, 60 and 120.
			double xposition = ((CanvassObject) orderedList.get(0)).getX();
			double yposition = ((CanvassObject) orderedList.get(0)).getY();
			for (int i = 0; i < orderedList.size(); i++) {
			 CanvassObject co = (CanvassObject) orderedList.get(i);
			 if (distributionMethod==DISTRIBUTE_HORIZONTALLY){
				 co.moveToPosition(xposition, co.getY());
				 xposition=xposition+co.getWidth()+gapBetween;
			 }
			 if (distributionMethod==DISTRIBUTE_VERTICALLY){
				 co.moveToPosition(co.getX(), yposition);
				yposition=yposition+co.getHeight()+gapBetween; 
			 }
			 
			}
		}
	}

	public void scaleObjectGroupingToDiagramSize(
			double percentageOfDCWidth,
			double percentageOfDCHeight,
			CanvassObjectGrouping cog,
			boolean scaleToViewableSize) {
		// Scales cog to fractions of the canvas: 0.5 and 0.5 on a 1000x800 background component
		// give 500x400, and scaleToViewableSize uses the visible panel size instead. Nothing
		// happens until the panel has a positive size.
		if (this.getPanelHeight() > 0 && this.getPanelWidth() > 0) {
			double requiredWidth = this.getBackgroundComponent().getWidth();
			double requiredheight = this.getBackgroundComponent().getHeight();
			if (scaleToViewableSize) {
				requiredWidth = this.getPanelWidth();
				requiredheight = this.getPanelHeight();
			}
			cog.makeSize((requiredWidth * percentageOfDCWidth), (requiredheight
					* percentageOfDCHeight));
		}
	}

	public void ensureCanvassObjectGroupingInViewableArea(
			CanvassObjectGrouping cog) {
		// The visible window is taken from the scroll bar positions and the panel size. Example: a
		// window spanning x 100 to 900 and a grouping at x 850 and 100 wide gives xShift -50; a
		// grouping starting at x 60 instead gets +40.
		double xShift = 0;
		double yShift = 0;
		double width = this.getPanelWidth();
		double height = this.getPanelHeight();

		double xOrigin = this.getScrollPane().getHorizontalScrollBar()
				.getValue();
		double yOrigin = this.getScrollPane().getVerticalScrollBar()
				.getValue();
		if (cog.getX() + cog.getWidth() > xOrigin + width) {
			xShift = (xOrigin + width) - (cog.getX() + cog.getWidth());
		}
		if (cog.getY() + cog.getHeight() > yOrigin + height) {
			yShift = (yOrigin + height) - (cog.getY() + cog.getHeight());
		}
		// shift back to origin if negative
		if (cog.getX() < xOrigin) {
			xShift = xShift + (xOrigin - cog.getX());
		}
		if (cog.getY() < yOrigin) {
			yShift = yShift + (yOrigin - cog.getY());
		}
		cog.shiftPosition(xShift, yShift);

	}

	/**
	 * Shifts all groupings so that none lies at a negative position.
	 */
	protected void recalculateOrigin() {
		// Finds the most negative x and y among groupings other than the tooltip, starting from 0
		// so positive positions never cause a shift; every grouping, the tooltip included, then
		// moves. Example: smallest x -30 and smallest y 10 shift everything by (45, 0), which is
		// 30 plus a 15 buffer on x and nothing on y.
		double xShift = 0;

		double yShift = 0;

		try {
			for (int i = 0; i < this.canvassObjectsGroupings.size(); i++) {
				CanvassObjectGrouping cog = (CanvassObjectGrouping) this.canvassObjectsGroupings.get(i);
				// do not count tooltip
				if (!(cog instanceof DiagramToolTip)) {
					if (cog.getX() < xShift) {
						xShift = cog.getX();
					}
					if (cog.getY() < yShift) {
						yShift = cog.getY();
					}
				}
			}
			if ((xShift < 0) || (yShift < 0)) {
				xShift = 0 - xShift;
				yShift = 0 - yShift;
				double cpBuffer = 15;
				if (xShift > 0) {
					xShift += cpBuffer;
				}
				if (yShift > 0) {
					yShift += cpBuffer;
				}

				for (int i = 0; i < this.canvassObjectsGroupings.size(); i++) {
					CanvassObjectGrouping cog = (CanvassObjectGrouping) this.canvassObjectsGroupings.get(i);
					cog.shiftPosition(xShift, yShift);
				}
			}
		} catch (NullPointerException e) {
		}
	}

	public void mergeCanvass(DiagramCanvas dc) {
		// Remove test nodes
		dc.removeTransitiveObjects(false);
		this.getAllCanvassObjects();
		Dimension size = this.getRequiredCanvassSize(20, false);

		dc.setClipboard(this.ccb);
		CanvassObjectGrouping cog = dc
				.joinCanvassObjectGroupings(
						dc.getCanvassObjectGroupings(),
						true);
		// joinCanvassObjectGroupings returns null for an empty canvass, so there is nothing to merge.
		if (cog == null) {
			return;
		}
		cog.setSelected(true);
		dc.cut();
		this.paste(50, (int) size.getHeight());
		this.decomposeDiagramCanvassObjectGrouping(
				cog,
				false,
				true);
	}

	public void resetOriginForCurrentCanvassObjects(
			double leftBuffer,
			double topBuffer) {
		double xShift = 0;
		double yShift = 0;

		// Moves all groupings together so the drawn diagram's bounding box starts at (leftBuffer,
		// topBuffer). Example: bounds at (120, 80) with both buffers 10 shift everything by (-110,
		// -70).
		Rectangle2D boundingRec = this.getBoundingShape();
		xShift = leftBuffer - boundingRec.getX();
		yShift = topBuffer - boundingRec.getY();
		for (int i = 0; i < this.canvassObjectsGroupings.size(); i++) {
			CanvassObjectGrouping cog = (CanvassObjectGrouping) this.canvassObjectsGroupings.get(i);
			cog.shiftPosition(xShift, yShift);
		}

	}

	public void centerDiagramOnPoint(double xPos, double yPos) {

		// Half the visible width and height are subtracted so the point lands mid-view, clamped at
		// 0. Example: visible width 800 and xPos 300 give -100, clamped to 0. The background
		// component is then placed at the negated offsets, after resizeContents has sized it.
		double viewAreaWidth = this.getVisibleRect().getWidth() * 0.5;
		double idealX = xPos - viewAreaWidth;
		double viewAreaHeight = this.getVisibleRect().getHeight() * 0.5;
		double idealY = yPos - viewAreaHeight;
		if (idealX < 0) {
			idealX = 0;
		}
		if (idealY < 0) {
			idealY = 0;
		}
		this.resizeContents();
		this.getBackgroundComponent().setLocation((int) -idealX, (int) -idealY);

	}

	/**
	 * @return
	 */
	public JPopupMenu getPopupMenu() {
		// The popup menu and its items are owned by the hot-spot panel; these methods only forward
		// to it.
		return this.canvassHotSpotPanel.getPopup();
	}

	public void addPopupMenuItem(JMenuItem newItem) {
		this.canvassHotSpotPanel.addPopupMenuItem(newItem);
	}

	public void addPopupMenuItem(JMenuItem newItem, int index) {
		this.canvassHotSpotPanel.addPopupMenuItem(newItem, index);
	}

	public void addPopupMenu(JMenu newMenu) {
		this.canvassHotSpotPanel.addPopupMenu(newMenu);
	}

	public void addPopupMenu(JMenu newMenu, int index) {
		this.canvassHotSpotPanel.addPopupMenu(newMenu, index);
	}

	/**
	 * Resets the popup menu with none of the default menu items enabled.
	 */
	public void resetPopupMenu() {

		this.canvassHotSpotPanel.resetPopupMenu(
				false,
				false,
				false,
				false,
				false);
	}

	/**
	 * Save current canvass as image .. see parameters
	 * 
	 * @param cogs
	 *            the CanvassOBjectGroupings to save as image
	 * @param bufferzone
	 *            margin around the contents e.g 0: means only capture contents of current selection 20: means capture from a further 20 pixels.
	 */
	public void saveWholeCanvassAsJpeg(List cogs, int bufferzone) {
		// Renders through a throwaway canvas: the groupings are wrapped in one new grouping,
		// placed bufferzone pixels from the corner, drawn without the visible-rect limit on a
		// temporary frame and handed to ImageHelper.saveAs. Afterwards the wrapper goes back to
		// its recorded origin, the frame is disposed and the throwaway canvas emptied.
		DiagramCanvas dc = new DiagramCanvas();

		CanvassObjectGrouping cog = new CanvassObjectGrouping();
		cog.addNewCanvassObject(
				cogs,
				true);
		dc.addCanvassObject(cog);
		dc.getBackgroundGrid().setRenderLines(this.getBackgroundGrid().isRenderLines());
		dc.deselectAllCanvassObjects();
		Point2D.Double origin = new Point2D.Double(cog.getX(), cog.getY());
		cog.moveToPosition(bufferzone, bufferzone);
		dc.canvassRenderer.setOnlyRenderInVisibleRect(false);
		JFrame tempFrame = dc.mountComponentOnFrame(
				(int) cog.getWidth() + bufferzone,
				(int) cog.getHeight() + bufferzone);
		// The size is the content plus bufferzone on both sides and one extra pixel. Example:
		// content 300x200 with bufferzone 20 gives 341x241.
		dc.reshape(
				0,
				0,
				(int) cog.getWidth() + (bufferzone * 2) + 1,
				(int) cog.getHeight() + (bufferzone * 2) + 1);
		ImageHelper.saveAs(dc);
		cog.moveToPosition(origin.getX(), origin.getY());
		tempFrame.dispose(); // take off the temp frame
		dc.RemoveAllCanvassObjectGroupings();

	}
	
	
	public void copyCanvasImageToClipboard() {
		int BUFFER = 5;
		// Flattens the selected top-level groupings into their visible objects; lines are then
		// added only when both their anchor objects are among them.
		List<CanvassObject> selectedCogs = this.getAllSelectedCanvassObjects();
		List<CanvassObject> objectsToRender = selectedCogs.stream().map(cog1->{
			return CanvassObjectGrouping.getAllVisibleObjects(cog1);			
		}).flatMap(Collection::stream).collect(Collectors.toList());
		
		List canvLines=new ArrayList();
		for (int i = 0; i < objectsToRender.size(); i++) {
			CanvassObject co = objectsToRender.get(i);
			List ancLines=co.getAnchouredLines();
			for (int j = 0; j < ancLines.size(); j++) {
				CanvassLine cl = (CanvassLine) ancLines.get(j);
				// skip invisible lines, and transitive lines while hidden nodes are being shown
				if(
						(GraphicalViewManagerGC.anyNodesHidden && GraphicalViewManagerGC.showHiddenGraphicalViewObjects && cl.getTransitive()>=0) ||
						!cl.isVisible()
						) continue;
				
				// if both nodes of the link are selected
				if(objectsToRender.contains(cl.getStartOfLineAnchourObject()) && objectsToRender.contains(cl.getEndOfLineAnchourObject())){
										
					// check that it is not a multi-link 
					long count = canvLines.stream().filter(tco -> {
						return 
								tco instanceof CanvassLine &&
								((CanvassLine) tco).getStartOfLineAnchourObject() == cl.getStartOfLineAnchourObject() &&
								((CanvassLine) tco).getEndOfLineAnchourObject() == cl.getEndOfLineAnchourObject();							
					}).count();

					// A line is kept only when no kept line already has the same start and end
					// objects in the same direction, so parallel lines between a pair are drawn
					// once, while a line running the other way still counts as different.
					if(count==0)
					canvLines.add(cl);
					
				}
				
				
			}
		}
		objectsToRender.addAll(canvLines);
		CanvassObjectGrouping cog =new CanvassObjectGrouping();
		cog.addCanvasObjects(objectsToRender);
		

		// The image is the renderer's full size and is filled with the background colour before
		// drawing, so objects keep their canvas coordinates in it.
		Dimension canvasSize = this.getCanvassRenderer().getBounds().getSize();
		BufferedImage image = new BufferedImage((int) canvasSize.getWidth(),(int) canvasSize.getHeight(),BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g2 = (Graphics2D) image.getGraphics();

		// set composite and rendering
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);

		// set background and fill with background color
		g2.setBackground(this.getBackgroundComponent().getBackground());
		g2.setColor(this.getBackgroundComponent().getBackground());		
		g2.fillRect(0,0,image.getWidth(),image.getHeight());

		// Render all canvas
		cog.renderCanvassObjectGrouping(g2, null, null, false);
		
		// The crop starts 5 pixels left of and above the wrapper's position, clamped at 0.
		// Example: a wrapper at (40, 3) gives a crop starting at (35, 0).
		int x1 = Math.max(0, (int)cog.getX() - BUFFER);
        int y1 = Math.max(0, (int)cog.getY() - BUFFER);
        int x2 = Math.min(image.getWidth(), (int)cog.getWidth() + (BUFFER*2));
        int y2 = Math.min(image.getHeight(), (int)cog.getHeight() + (BUFFER*2));
        
        BufferedImage clip = image.getSubimage(x1, y1, x2, y2);
		
		
		ImageHelper.copyToClipboard(clip);
		
	}


	/**
	 * Save current canvass as image .. see parameters
	 * 
	 * @param cogs
	 *            the CanvassOBjectGroupings to save as image
	 * @param bufferzone
	 *            margin around the contents e.g 0: means only capture contents of current selection 20: means capture from a further 20 pixels.
	 * @param filename
	 *            the file to save the image to
	 */
	public void saveWholeCanvassAsJpeg(
			List cogs,
			int bufferzone,
			String filename) {
		DiagramCanvas dc = new DiagramCanvas();

		CanvassObjectGrouping cog = new CanvassObjectGrouping();
		cog.addNewCanvassObject(cogs,true);
		dc.addCanvassObject(cog);
		dc.getBackgroundGrid().setRenderLines(this.getBackgroundGrid().isRenderLines());
		dc.deselectAllCanvassObjects();
		Point2D.Double origin = new Point2D.Double(
				cog.getX(),
				cog.getY());
		cog.moveToPosition(bufferzone, bufferzone);
		 
		dc.canvassRenderer.setOnlyRenderInVisibleRect(false);
		JFrame tempFrame = dc.mountComponentOnFrame(
				(int) cog.getWidth() + bufferzone,
				(int) cog.getHeight() + bufferzone);
		// Same steps as the other overload, except the frame is exactly the content plus two
		// buffers and the image is written to filename through ImageHelper.save.
		dc.reshape(0, 0, (int) cog.getWidth() + (bufferzone * 2), (int) cog.getHeight() + (bufferzone * 2));
		ImageHelper.save(dc, filename, null);
		cog.moveToPosition(origin.getX(), origin.getY());
		tempFrame.dispose(); // take off the temp frame
		dc.RemoveAllCanvassObjectGroupings();

	}

	public void saveWholeCanvassAsJpeg() {
		// The tooltip is removed first, with events off, so it is not part of the saved image.
		this.removeTransitiveObjects(
				DiagramCanvas.TRANSITIVE_TOOLTIP,
				false);
		this.saveWholeCanvassAsJpeg(this.getCanvassObjectGroupings(), 0);
	}

	public void zoom(RectangularShape rec) {
		this.zoom(rec.getX(), rec.getY(), rec.getWidth(), rec.getHeight());

	}

	/**
	 * SHORTHAND for zooming to a diagram's required canvass size. This is same as calling zoom(getRequiredCanvassSize)
	 */
	public void zoom() {
		// Fits the content from the origin, using a 10 buffer and no stretching to the panel; an
		// empty diagram leaves the zoom unchanged.
		Dimension d = this.getRequiredCanvassSize(10, false);
		if (d.getWidth() <= 0 || d.getHeight() <= 0) return;
		this.zoom(0, 0, d.getWidth(), d.getHeight());
	}

	/**
	 * Zooms the diagram to fit the height and width of the screen to the dimensions supplied
	 * 
	 * @param xpos
	 *            x position where the zoom region starts
	 * @param ypos
	 *            y position where the zoom region starts
	 * @param width
	 * @param height
	 */
	public void zoom(
			double xpos,
			double ypos,
			double width,
			double height) {
		// Uses the smaller of the two panel-to-region ratios so the whole region fits. Example: an
		// 800x600 panel and a 1600x900 region give 0.667 and 0.5, so 0.5 is used; the view then
		// moves to minus the scaled region corner, never past 0.
		double viewHeight = this.getPanelHeight();
		double viewWidth = this.getPanelWidth();

		double verticalRatio = viewHeight / height;
		double horizontialRatio = viewWidth / width;
		double ratio = Math.min(verticalRatio, horizontialRatio);

		this.zoom(ratio);
		this.resizeContents();
		int left = (int) Math.min(-1 * (xpos * ratio), 0);
		int top = (int) Math.min(-1 * (ypos * ratio), 0);
		this.getBackgroundComponent().setLocation(left, top);

	}

	/**
	 * Zooms the diagram by the amount supplied. A factor of 1 is 100 per cent a factor of 2 is zoomed into twice the amount. A factor of 0.5 is zoomed back to half the amount.
	 * 
	 * @param scalingFactor
	 */
	public void zoom(double scalingFactor) {
		this.zoom(scalingFactor, scalingFactor);
	}

	private void zoom(
			double widthScalingFactor,
			double heightScalingfactor) {
		// The factors multiply into the stored totals, and each grouping has both its size and its
		// position scaled, so the gaps between objects scale with them before the panels are
		// resized.
		this.zoomFactorWidth = this.zoomFactorWidth * widthScalingFactor;
		this.zoomFactorHeight = this.zoomFactorHeight * heightScalingfactor;
		for (int i = 0; i < this.canvassObjectsGroupings.size(); i++) {
			CanvassObjectGrouping cog = (CanvassObjectGrouping) this.canvassObjectsGroupings.get(i);
			cog.scaleSize(widthScalingFactor, heightScalingfactor);
			cog.scalePosition(widthScalingFactor, heightScalingfactor);
		}

		this.resizeContents();

	}

	/**
	 * Gets the instance of the tooltip component for the diagram
	 * 
	 * @return
	 */
	public DiagramToolTip getTooltip() {
		return this.tooltip;
	}

	public void addLayer(Layer layer) {
		// After each addition the tooltip layer is moved with the same code 2 that
		// moveCanvassObjectGroupingToFront passes, and any exception from that move is ignored.
		this.layers.add(layer);
		try // keep the tooltip layer on top
		{
			GenericHelper.moveObjectInList(
					this.layers,
					this.tooltipLayer,
					2);
		} catch (Exception e) {
		}

	}

	protected List getLayers() {
		return this.layers;
	}

	/**
	 * Displays tooltip
	 * 
	 * @param tooltipTexts
	 *            Strings and Images to show
	 * @param xPos
	 * @param yPos
	 */
	public void displayToolTip(List tooltipTexts, double xPos, double yPos) {
		// The tooltip may have been taken off the canvas, for example by removeTransitiveObjects,
		// so it is added back when missing.
		if (!this.containsCanvassObject(this.tooltip)) {
			this.addCanvassObject(this.tooltip);
		}
		this.tooltip.clearAllTooltips();
		// Strings become labels and Images become pictures; entries of any other type are skipped.
		for (int i = 0; i < tooltipTexts.size(); i++) {
			if (tooltipTexts.get(i) instanceof String) {
				String toolTipText = (String) tooltipTexts.get(i);
				this.tooltip.addTooltip(toolTipText, false);
			}
			if (tooltipTexts.get(i) instanceof Image) {
				Image toolTipPicture = (Image) tooltipTexts.get(i);
				this.tooltip.addTooltip(toolTipPicture, false);
			}

		}
		try {
			// A MinervaIndexException from the reorder is ignored and the tooltip is still moved
			// to the requested position.
			this.moveCanvassObjectGroupingToFront(this.tooltip);
		} catch (MinervaIndexException e) {
		}
		this.tooltip.moveToPosition(xPos, yPos);

	}

	public CanvassClipboard getClipboard() {
		return this.ccb;
	}

	public void setClipboard(CanvassClipboard ccb) {
		this.ccb = ccb;
	}

	public void copy() {
		// Reads the two static view flags from GraphicalViewManagerGC; the image copy runs in
		// every case, and a clipboard item is compiled only when hidden nodes are on show or none
		// are hidden.
		Boolean hiddenNodes = GraphicalViewManagerGC.showHiddenGraphicalViewObjects;
		Boolean hiddenNodesInModel = GraphicalViewManagerGC.anyNodesHidden;
		// Any exception from the image copy is logged and the item is compiled regardless.
		try{copyCanvasImageToClipboard();}catch(Exception ex){Logger.printThrowableIfDebug(ex);}
		if(hiddenNodes || !hiddenNodesInModel)
		{
			// compileSelectedToClipboardItem adds to this.ccb, which starts null, so setClipboard
			// must have been called first.
			CanvassClipboard.ClipboardItem ci = this.compileSelectedToClipboardItem(true,"copy");
			
			// Recording the source canvas lets paste tell a cut within this canvas from one coming
			// from another.
			ci.setDiagramCanvas(this);
			// model has hidden nodes and are not currently being displayed
		} else {
			String message = "There are hidden nodes in this model. To copy and paste nodes in this Nodewright modeller window, you need to make hidden nodes shown by clicking the toolbar button 'Show/hide hidden nodes'.";
			message+= "\nThe image of selected items has been copied to clipboard and you can paste it as image into other applications.";
			
			JOptionPane.showMessageDialog(Logger.getTopLevelComponent(), JOptionMessageHandler.wrapHTMLMessage(message,300), "Copy not allowed", JOptionPane.INFORMATION_MESSAGE);

		}
	
	}

	public void cut() {
		Boolean hiddenNodes = GraphicalViewManagerGC.showHiddenGraphicalViewObjects;
		Boolean hiddenNodesInModel = GraphicalViewManagerGC.anyNodesHidden;
		
		try{copyCanvasImageToClipboard();}catch(Exception ex){Logger.printThrowableIfDebug(ex, 50);}
		if(hiddenNodes || !hiddenNodesInModel)
		{		
		
		// Same steps as copy, but the item is typed as a cut, so the next paste removes the source
		// items.
		CanvassClipboard.ClipboardItem ci = this.compileSelectedToClipboardItem(true,"cut");
		ci.setDiagramCanvas(this);
		}else{
			String message = "There are hidden nodes in this model. To copy and paste nodes in this Nodewright modeller window, you need to make hidden nodes shown by clicking the toolbar button 'Show/hide hidden nodes'.";
			message+= "\nThe image of selected items has been copied to clipboard and you can paste it as image into other applications.";
			
			JOptionPane.showMessageDialog(Logger.getTopLevelComponent(), JOptionMessageHandler.wrapHTMLMessage(message,300), "Cut not allowed", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Cuts the given items from the DiagramCanvass into the given clipboard
	 * 
	 * @param canClipB the clipboard the cut items go into
	 * @param selCanvassObjects the items to cut
	 * @return the created clipboard item
	 */
	public CanvassClipboard.ClipboardItem cut(CanvassClipboard canClipB, List selCanvassObjects) {
		// Unlike cut(), this works on a given list and clipboard, with no hidden-node check and no
		// image copy; anchored lines are still included.
		CanvassClipboard.ClipboardItem ci = this.compileToClipboardItem(selCanvassObjects,canClipB,true,"cut");
		ci.setDiagramCanvas(this);
		return ci;
	}

	/**
	 * Compiles all selected items into the ccb.
	 * 
	 * @param addAnchouredLines
	 *            true if the lines anchoured to the selected objects are also added to the clipboard
	 */
	private CanvassClipboard.ClipboardItem compileSelectedToClipboardItem(boolean addAnchouredLines,String type) {
		return this.compileToClipboardItem(this.getAllSelectedCanvassObjects(),this.ccb,addAnchouredLines,type);
	}
	


	/**
	 * Compiles the given items into the given clipboard.
	 * 
	 * @param addAnchouredLines
	 *            true if the lines anchoured to the given objects are also added to the clipboard
	 */
	private CanvassClipboard.ClipboardItem compileToClipboardItem(List selectedItems,CanvassClipboard canClipb,boolean addAnchouredLines,String type) {
		// cogs is the caller's list itself, so the gathered lines are appended to it as well as
		// going into the clipboard item.
		List cogs = selectedItems;
		List allCOs = new ArrayList();
		if (addAnchouredLines) {
			for (int i = 0; i < cogs.size(); i++) {
				// Every entry must be a CanvassObjectGrouping, or this cast fails.
				CanvassObjectGrouping cog = (CanvassObjectGrouping) cogs.get(i);
				allCOs.addAll(cog.getCanvassObjects(true, true));

			}
			List canvLines = new ArrayList();
			for (int i = 0; i < allCOs.size(); i++) {
				CanvassObject co = (CanvassObject) allCOs.get(i);
				List ancLines = co.getAnchouredLines();
				for (int j = 0; j < ancLines.size(); j++) {
					CanvassLine cl = (CanvassLine) ancLines.get(j);

					// For a copy a line is taken only when its end anchor is the object being
					// scanned, while for a cut every anchored line is taken; lines already
					// gathered, or already among the collected objects, are skipped.
					if (((cl.getEndOfLineAnchourObject() != null && cl.getEndOfLineAnchourObject().equals(
							co)) || type.equalsIgnoreCase(
							"cut"))&& !// get all the lines connected to objects but don`t copy if is duplicate

							canvLines.contains(cl)) {
						if (!allCOs.contains(cl)) {// line not re-iteration of an already included actual
							canvLines.add(cl);
						}
					}
				}
			}
			cogs.addAll(canvLines); // add the lines
		}

		// The type string, copy or cut, is stored on the item for paste to read.
		CanvassClipboard.ClipboardItem ci = canClipb.addItem(cogs);
		ci.setCurrentType(type);

		return ci;
	}
	
	
public void paste(double x, double y){
	Boolean hiddenNodes = GraphicalViewManagerGC.showHiddenGraphicalViewObjects;
	Boolean hiddenNodesInModel = GraphicalViewManagerGC.anyNodesHidden;
	// Uses the same hidden-node test as copy and cut, refusing with an error dialog; otherwise
	// pastes from this canvas's own clipboard.
	if(!(hiddenNodes || !hiddenNodesInModel)){
		// model has hidden nodes and are not currently being displayed
		JOptionPane.showMessageDialog(Logger.getTopLevelComponent(), "There are hidden nodes in this model. To copy and paste you will first need to click the toolbar button 'Show/hide hidden nodes' It must be in the on state.", "Paste not allowed", JOptionPane.ERROR_MESSAGE);
		return;
	}
	
	this.paste(this.ccb,x, y);
}	
	
public void paste(CanvassClipboard clipboard, double x, double y){
	
	int selectedIndex = 0;
	// Always takes the first clipboard item; an empty clipboard only logs a message.
	if (clipboard.getItems().size() > selectedIndex) {
		CanvassClipboard.ClipboardItem ci = (CanvassClipboard.ClipboardItem) clipboard.getItems().get(selectedIndex);
		this.firePasteAboutToOccurEvent(this, ci.getDiagramCanvas(), ci);
		// theMap is handed to clipboard.paste and then to the pasteOccured listeners.
		Map theMap = new HashMap();
		// a cut within this canvass removes the source items before pasting
		if (ci.getCurrentType().equalsIgnoreCase("cut") && ci.getDiagramCanvas() == this) {
			ci.removeFromSourceCanvass();
		}
		List newCOs = clipboard.paste(this, selectedIndex, x, y, theMap);
		// The selection is rebuilt so only the top-level groupings holding pasted objects end up
		// selected and in the hot-spot panel's list, each once.
		this.deselectAllCanvassObjects();
		for (int i = 0; i < newCOs.size(); i++) {
			CanvassObject co = (CanvassObject) newCOs.get(i);
			// select the top most CogO
			CanvassObjectGrouping cog = this.getCanvassObjGroupContainingCanvassObj(co, true);
			if (cog != null) {
				cog.setSelected(true);
				this.addToHotSpotPanelSelection(cog);
			}
		}
				this.firePasteOccuredEvent(this, theMap, newCOs, ci);
		// a cut from another canvass removes the source items after pasting
		if (ci.getCurrentType().equalsIgnoreCase("cut") && ci.getDiagramCanvas() != this) {
			ci.removeFromSourceCanvass();
		}

	} else {
		Logger.out().println("Nothing to paste");

	}
}

	/**
	 * Gets the JColorChooser for this dialog
	 * 
	 * @return
	 */
	public JColorChooser getJColorChooser() {
		return this.jColorChooser;
	}

	public void setJColorChooser(JColorChooser colorChooser) {
		this.jColorChooser = colorChooser;
	}

	/**
	 * Gets the zoom factor (percenage as a decimal) of the diagram
	 * 
	 * @return
	 */
	public double getZoomFactorWidth() {
		return this.zoomFactorWidth;
	}

	public double getZoomFactorHeight() {
		return this.zoomFactorHeight;
	}

	public void setBackgroundColor(Color colour) {
		this.getBackgroundComponent().setBackground(colour);
	}

	protected void fireMenuItemSelected(DiagramCanvassHotSpotPanel dcHSP, JMenuItem selectedMenuItem, List selCOs,
			CanvassObject co) {
		this.eventGenerator.fireMenuItemSelected(this, selectedMenuItem, selCOs, co);

	}

	protected void fireCanvassObjectsSelectedEvent(
			DiagramCanvassHotSpotPanel dcHSP,
			List listOfSelectedCanvassGroupingObjects,
			CanvassObject co,
			MouseEvent e) {
		this.eventGenerator.fireCanvassObjectsSelectedEvent(
				this,
				listOfSelectedCanvassGroupingObjects,
				co,
				e);
	}

	/**
	 * Both dc and gd are replaced: the event names this canvas and the hot-spot panel's current
	 * dialog, with null for the selection.
	 */
	protected void fireCanvassObjectPropertiesDialogClosed(DiagramCanvas dc, GenericDialogGC gd) {
		this.eventGenerator.fireCanvassObjectPropertiesDialogClosed(
				this,
				this.canvassHotSpotPanel.getGd(),
				null);
	}

	protected void firePopupMenuOpened(
			DiagramCanvas dc,
			JPopupMenu menu,
			List selCOs,
			CanvassObject co) {
		this.eventGenerator.firePopupMenuOpened(dc, menu, selCOs, co);

	}

	protected void fireKeyPressed(DiagramCanvas dc, KeyEvent e, List selCOs, boolean controlDown) {
		this.eventGenerator.fireKeyPressed(dc, e, selCOs, controlDown);

	}

	public void setFireEvents(boolean fireevents) {
		// Turns dispatch of every event type on or off at once; events raised while off are
		// dropped, not queued.
		this.eventGenerator.setFireEvents(fireevents);

	}
	
	protected void addToHotSpotPanelSelection(CanvassObjectGrouping newCog)
	{
		DiagramCanvassHotSpotPanel panel = getDiagramCanvasHotSpotPanel();		
		// Skips a grouping already in the list and does nothing when there is no hot-spot panel.
		if(panel!=null && !panel.getSelectedCanvassObjects().contains(newCog))
			panel.getSelectedCanvassObjects().add(newCog);
		
	}

	/**
	 * Keeps the listener list and dispatches each event type. Registration methods lock the
	 * generator, and each fire method copies the list under the same lock and then calls listeners
	 * from the copy without holding it, so a listener may add or remove listeners during dispatch
	 * without disturbing the loop. One DiagramCanvassEvent is built per dispatch and shared by all
	 * listeners.
	 */
	private class DiagramCanvassEventGenerator {
		/**
		 * Checked at the start of every fire method; when false the event is dropped.
		 */
		private boolean fireEvents = true;

		ArrayList DiagramCanvassListeners = new ArrayList();

		synchronized void addDiagramCanvassListener(DiagramCanvassListener dcl) {
			if (this.DiagramCanvassListeners.contains(dcl)) {
				return;
			}
			this.DiagramCanvassListeners.add(dcl);
		}

		synchronized void insertDiagramCanvassListener(
				int index,
				DiagramCanvassListener dcl) {
			if (this.DiagramCanvassListeners.contains(dcl)) {
				return;
			}
			this.DiagramCanvassListeners.add(index, dcl);
		}

		synchronized void removeDiagramCanvassListener(DiagramCanvassListener dcl) {
			this.DiagramCanvassListeners.remove(dcl);
		}

		public boolean isFireEvents() {
			return this.fireEvents;
		}

		public void setFireEvents(boolean fireEvents) {
			this.fireEvents = fireEvents;
		}

		void fireCanvassObjectsSelectedEvent(
				DiagramCanvas dc,
				List selectedCanvassGroupingObjects,
				CanvassObject co,
				MouseEvent e) {
			// does not fire events if fireEvents is false
			if (this.fireEvents) {
				ArrayList copyDiagramCanvassListeners;
				synchronized (this) {
					// The copy is taken under the lock; a listener added during this loop first
					// hears the next event.
					copyDiagramCanvassListeners = (ArrayList) this.DiagramCanvassListeners .clone();
				}

				int size = copyDiagramCanvassListeners.size();
				// With no listeners no event object is created.
				if (size == 0) {
					return;
				}
				DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
				// Listeners run in list order, and an exception from one stops the rest from
				// hearing this event.
				for (int i = 0; i < size; i++) {
					DiagramCanvassListener listener = (DiagramCanvassListener) copyDiagramCanvassListeners .get(i);
					listener.canvassObjectsSelected(
							dce,
							selectedCanvassGroupingObjects,
							co,
							e);
				}
			}
		}

		void fireCanvassLineAutoAnchouredEvent(
				DiagramCanvas dc,
				CanvassLine cl,
				boolean startOfline,
				boolean endOfLine,
				CanvassObject targetCO,
				CanvassObject previousCO) {

			if (this.fireEvents) {
				ArrayList copyDiagramCanvassListeners;
				synchronized (this) {
					copyDiagramCanvassListeners = (ArrayList) this.DiagramCanvassListeners .clone();
				}

				int size = copyDiagramCanvassListeners.size();
				if (size == 0) {
					return;
				}
				DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
				for (int i = 0; i < size; i++) {
					DiagramCanvassListener listener = (DiagramCanvassListener) copyDiagramCanvassListeners .get(i);
					listener.canvassLineAutoAnchoured(
							dce,
							cl,
							startOfline,
							endOfLine,
							targetCO,
							previousCO);
				}
			}
		}

		void fireCanvassObjectPropertiesDialogClosed(
				DiagramCanvas dc,
				GenericDialogGC gd,
				List selCOs) {

			if (this.fireEvents) {
				ArrayList copyDiagramCanvassListeners;
				synchronized (this) {
					copyDiagramCanvassListeners = (ArrayList) this.DiagramCanvassListeners .clone();
				}

				int size = copyDiagramCanvassListeners.size();
				if (size == 0) {
					return;
				}
				DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
				for (int i = 0; i < size; i++) {
					DiagramCanvassListener listener = (DiagramCanvassListener) copyDiagramCanvassListeners .get(i);
					listener.CanvassObjectPropertiesDialogClosed(
							dce,
							gd,
							selCOs);
				}
			}
		}

		void fireCanvassObjectDeleted(DiagramCanvas dc, List deletedObjects) {

			if (this.fireEvents) {
				ArrayList copyDiagramCanvassListeners;
				synchronized (this) {
					copyDiagramCanvassListeners = (ArrayList) this.DiagramCanvassListeners .clone();
				}

				int size = copyDiagramCanvassListeners.size();
				if (size == 0) {
					return;
				}
				DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
				for (int i = 0; i < size; i++) {
					DiagramCanvassListener listener = (DiagramCanvassListener) copyDiagramCanvassListeners .get(i);
					listener.canvassObjectDeleted(dce, deletedObjects);
				}
			}
		}

		void fireCanvassObjectPropertiesDialogOpened(
				DiagramCanvas dc,
				GenericDialogGC dialog,
				List selCOs) {

			if (this.fireEvents) {
				ArrayList copyDiagramCanvassListeners;
				synchronized (this) {
					copyDiagramCanvassListeners = (ArrayList) this.DiagramCanvassListeners .clone();
				}

				int size = copyDiagramCanvassListeners.size();
				if (size == 0) {
					return;
				}
				DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
				for (int i = 0; i < size; i++) {
					DiagramCanvassListener listener = (DiagramCanvassListener) copyDiagramCanvassListeners .get(i);
					listener.canvassObjectPropertiesDialogOpened(
							dce,
							dialog,
							selCOs);
				}
			}
		}

		void fireMenuItemSelected(
				DiagramCanvas dc,
				JMenuItem selectedMenuItem,
				List selCOs,
				CanvassObject co) {

			if (this.fireEvents) {
				ArrayList copyDiagramCanvassListeners;
				synchronized (this) {
					copyDiagramCanvassListeners = (ArrayList) this.DiagramCanvassListeners .clone();
				}

				int size = copyDiagramCanvassListeners.size();
				if (size == 0) {
					return;
				}
				DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
				for (int i = 0; i < size; i++) {
					DiagramCanvassListener listener = (DiagramCanvassListener) copyDiagramCanvassListeners .get(i);
					listener.menuItemSelected(
							dce,
							selectedMenuItem,
							selCOs,
							co);
				}
			}
		}

		void firePopupMenuOpened(
				DiagramCanvas dc,
				JPopupMenu menu,
				List selCOs,
				CanvassObject co) {

			if (this.fireEvents) {
				ArrayList copyDiagramCanvassListeners;
				synchronized (this) {
					copyDiagramCanvassListeners = (ArrayList) this.DiagramCanvassListeners .clone();
				}

				int size = copyDiagramCanvassListeners.size();
				if (size == 0) {
					return;
				}
				DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
				for (int i = 0; i < size; i++) {
					DiagramCanvassListener listener = (DiagramCanvassListener) copyDiagramCanvassListeners .get(i);
					listener.popupMenuOpened(
							dce,
							menu,
							selCOs,
							co);
				}
			}
		}

		void firePasteOccured(
				DiagramCanvas dc,
				Map map,
				List pastedObjects,
				CanvassClipboard.ClipboardItem ccbi) {

			if (this.fireEvents) {
				ArrayList copyDiagramCanvassListeners;
				synchronized (this) {
					copyDiagramCanvassListeners = (ArrayList) this.DiagramCanvassListeners .clone();
				}

				int size = copyDiagramCanvassListeners.size();
				if (size == 0) {
					return;
				}
				DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
				for (int i = 0; i < size; i++) {
					DiagramCanvassListener listener = (DiagramCanvassListener) copyDiagramCanvassListeners .get(i);
					listener.pasteOccured(
							dce,
							map,
							pastedObjects,
							ccbi);
				}
			}
		}

		void firePasteAboutToOccur(
				DiagramCanvas dc,
				DiagramCanvas srcDC,
				CanvassClipboard.ClipboardItem ccbi) {

			if (this.fireEvents) {
				ArrayList copyDiagramCanvassListeners;
				synchronized (this) {
					copyDiagramCanvassListeners = (ArrayList) this.DiagramCanvassListeners .clone();
				}

				int size = copyDiagramCanvassListeners.size();
				if (size == 0) {
					return;
				}
				DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
				for (int i = 0; i < size; i++) {
					DiagramCanvassListener listener = (DiagramCanvassListener) copyDiagramCanvassListeners .get(i);
					listener.pasteAboutToOccur(
							dce,
							srcDC,
							ccbi);
				}
			}
		}

		void fireKeyPressed(
				DiagramCanvas dc,
				KeyEvent e,
				List selCOs,
				boolean controlDown) {

			if (fireEvents) {
				ArrayList copyDiagramCanvassListeners;
				synchronized (this) {
					copyDiagramCanvassListeners = (ArrayList) this.DiagramCanvassListeners .clone();
				}

				int size = copyDiagramCanvassListeners.size();
				if (size == 0) {
					return;
				}
				DiagramCanvassEvent dce = new DiagramCanvassEvent(dc);
				for (int i = 0; i < size; i++) {
					DiagramCanvassListener listener = (DiagramCanvassListener) copyDiagramCanvassListeners .get(i);
					listener.keyPressed(
							dce,
							e,
							selCOs,
							controlDown);
				}
			}
		}

	}

	/**
	 * A grouping made of a transparent, borderless frame plus a stack of text labels and pictures,
	 * drawn without selection graphics. Its transitive flag lets removeTransitiveObjects take it
	 * off the canvas, and getRequiredCanvassSize, getBoundingShape and recalculateOrigin leave it
	 * out.
	 */
	protected class DiagramToolTip extends CanvassObjectGrouping {

		/**
		 * Row height: each entry is placed this far below the one before it, and labels are sized
		 * to it.
		 */
		int height = 15;

		CanvassPolygon frame = new CanvassPolygon(new Rectangle2D.Double(0, 0, 10, 10));

		/**
		 * Entries in display order; positionToolTipComponents lays them out from this list.
		 */
		List tooltips = new ArrayList();

		CanvassLabel cl = new CanvassLabel(
				" text ",
				0,
				0);

		public DiagramToolTip() {
			super();
			this.addNewCanvassObject(this.frame);
			this.frame.setTransparancy(0f);
			this.frame.setVisibleBorder(false);
			this.frame.setRenderSelectionGraphics(false);
			this.setTransitive(TRANSITIVE_TOOLTIP);
			this.setRenderSelectionGraphics(false);
		}

		public CanvassPolygon addTooltip(String TooltipText, boolean clearExisting) {
			CanvassLabel cl = null;
			if (clearExisting && (this.tooltips.size() > 0)) {
				cl = (CanvassLabel) this.tooltips.get(0);
				cl.setLabelText(TooltipText, true);
				this.removeAllCanvassObjects();
			} else {
				// A new label gets font size 12, a pale yellow fill at 0.8 transparency and a drop
				// shadow, and its height is forced to the row height.
				cl = new CanvassLabel(
						TooltipText,
						0,
						0);
				cl.setFontSize(12);
				cl.setLabelText(TooltipText, true);
				cl.makeSize(cl.getWidth(), this.height);
				cl.setDropShadow(true);
				cl.setFilled(true);
				cl.setBufferBetweenTextAndBorder(1);
				cl.setFillColour(new Color(255, 255, 204));
				cl.setTransparancy(0.8f);
				cl.setRenderSelectionGraphics(false);
			}
			this.addNewCanvassObject(cl);
			this.tooltips.add(cl);
			// Every addition lays out all entries again.
			this.positionToolTipComponents();
			return cl;

		}

		public CanvassPolygon addTooltip(Image i, boolean clearExisting) {
			CanvassPicture cp = null;
			Label l = new Label();
			// The method returns the label field rather than the picture.
			if (clearExisting && (this.tooltips.size() > 0)) {
				this.removeAllCanvassObjects();
			}
			{
				// Pictures keep their own image size; a throwaway Label serves as the
				// ImageObserver, and AWT reports -1 for a size not yet known.
				cp = new CanvassPicture(
						i,
						0,
						0);
				cp
						.makeSize(
								i.getWidth(l),
								i.getHeight(l));
				cp
						.setDropShadow(true);
				cp
						.setTransparancy(0.7f);
					cp.setRenderSelectionGraphics(false);
			}
			this.addNewCanvassObject(cp);
			this.tooltips.add(cp);
			this.positionToolTipComponents();
			return cl;

		}

		/**
		 * Aligns the tooltip components on the x and y axis
		 */
		private void positionToolTipComponents() {
			// Stacks entries from the frame's top-left corner, row i at frame y plus i times 15,
			// then widens every label, but not pictures, to the widest entry. Example: labels 80
			// and 120 wide both end up 120 wide at y offsets 0 and 15.
			double widestLabel = 0;
			for (int i = 0; i < this.tooltips.size(); i++) {
				CanvassPolygon cl = (CanvassPolygon) this.tooltips.get(i);
				cl.moveToPosition( this.frame.getX(), this.frame.getY() + (i * this.height));
				if (widestLabel < cl.getWidth()) {
					widestLabel = cl.getWidth();
				}
			}
			for (int i = 0; i < this.tooltips.size(); i++) {
				if (this.tooltips.get(i) instanceof CanvassLabel) {
					CanvassPolygon cl = (CanvassPolygon) this.tooltips.get(i);
					cl.makeSize(
							widestLabel,
							this.height);
				}
			}
		}

		/**
		 * Clears all tooltips
		 */
		public void clearAllTooltips() {
			// removeAllCanvassObjects also drops the frame, so it is added back before the list is
			// reset.
			this.removeAllCanvassObjects();
			this.addNewCanvassObject(this.frame);
			this.tooltips.clear();
		}

	}

	@Override
	public void componentHidden(ComponentEvent e) {
		// fires after the property dialog is closed
		this
				.fireCanvassObjectPropertiesDialogClosed(
						this,
						this.canvassHotSpotPanel.getGd());

	}

	/**
	 * A named layer with a visibility flag; the tooltip is placed on the one created in this
	 * class.
	 */
	public class Layer {

		private String name = "";

		private boolean visible = true;

		/**
		 * Constructor
		 * 
		 * @param name
		 * @param visible
		 */
		public Layer(String name, boolean visible) {
			this.name = name;
			this.visible = visible;
		}

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isVisible() {
			return this.visible;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	}

	public static boolean shouldWatermarkBeVisible(ProbabilityCalculator pc) {
		// True when the product instance reports either a free trial or a timed trial.
		return Environment.getProductInstance().isFreeTrial()||
		   Environment.getProductInstance().isTimedTrial();	
	}

	public static String extractExtraWatermarkText(ProbabilityCalculator probabilityCalculator, DiagramCanvas dc) {
		// A type equal to Student, ignoring case, gives Student- followed by the licensee; any
		// other type gives trial text with the days left and a second line.
		if (probabilityCalculator
				.getType()
				.equalsIgnoreCase(
						"Student"))
			return "Student-" + probabilityCalculator.getLicencedTo();

		return "Trial Version, " + probabilityCalculator.getDaysLeft()
				+ " days left. " + "\nTo own, visit www.nodewright.example";
	}
	
	
	// No-op by default
	public void updateNodeToolbarButtons(List<CanvassObject> listOfSelectedCanvassObjects) {
		
	}
	

	public static List locateCanvassWithCOsConnToObject(Object co, Map canvassesMap) {
		List returnList = new ArrayList();
		// Reads each map value as a DiagramCanvas and keeps those with at least one object
		// connected to co; keys are not used, so a canvas stored under two keys is listed twice.
		Set keys = canvassesMap.entrySet();
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			Map.Entry element = (Map.Entry) iter.next();
			DiagramCanvas dc = (DiagramCanvas) element.getValue();
			List cos = dc.getCanvassObjConnectedToObject(co);
			if (cos.size() > 0) {
				returnList.add(dc);
			}
		}
		return returnList;

	}

}

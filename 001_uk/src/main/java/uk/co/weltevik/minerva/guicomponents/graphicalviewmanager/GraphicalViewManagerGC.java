/*
 * Swing panel that shows one diagram canvass at a time for a model, a network or a metadata item,
 * and keeps every canvass it builds in a map keyed by the object it draws, so switching back
 * restores the earlier layout. configureForObject stores the displayed canvass, finds or builds
 * the one for the requested object and hands it to switchInCanvass, which rewires listeners,
 * toolbar buttons and the shared view settings. The highlight settings live in one ObjectDefaults
 * map that the menu items, the toolbar dropdown and the canvasses all read, and each toggle goes
 * through setNodeLabelSetting. getModelGraphics and getDiagStringsAndImages write the stored
 * canvasses out with model ids in their metadata, and loadModelGraphics, loadDiags and
 * linkDCToModel read them back and reconnect them to the model. addToolbarButtons must run before
 * any canvass is switched in, because switching updates the show-hidden toolbar button it
 * registers.
 */
package uk.co.weltevik.minerva.guicomponents.graphicalviewmanager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassArrowHead;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassClipboard;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLine;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPicture;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassShape;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DCFileHandler;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvassEvent;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvassListener;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginExNodeProperties;
import uk.co.weltevik.minerva.guicomponents.guihelperclasses.MonitorDockingHelper;
import uk.co.weltevik.minerva.guicomponents.guihelperclasses.QuestionnaireMonitorPanelHelper;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbar;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarEvent;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarListener;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeEvent;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.model.FamilyMemberException;
import uk.co.weltevik.minerva.util.model.FamilyProcessor;
import uk.co.weltevik.minerva.util.model.Identifiable;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * <p>
 * Description: The graphical controller behind the graphical interface for
 * viewing and manipulating Model's and ExtendedBNs
 * </p>
 * 
 */
public class GraphicalViewManagerGC extends GUIComponent implements DiagramCanvassListener,
        ModelListener, ApplicationToolbarListener {

  /**
   * Holds the listeners told when a view asks for another object to be shown; the double-click
   * handler fires it when a network's grouping is double-clicked.
   */
  private GVMGCEventGenerator eventGenerator = new GVMGCEventGenerator();

  /**
   * Properties key for the show-hidden flag; the constructor and addToolbarButtons read it with a
   * default of "true", and setShowHiddenGraphicalViewObjects writes it back on each change.
   */
  static final String SHOW_HIDDEN_GRAPHICAL_VIEW_OBJECTS_PROPERTY = "uk.co.weltevik.minerva.showHiddenGraphicalViewObjects";

  /**
   * Properties key for the grid flag; read in the constructor with a default of "false" and
   * rewritten by every setShowGrid call.
   */
  static final String SHOW_GRID_PROPERTY = "uk.co.weltevik.minerva.showGrid";

  // ***** Graphical Icons *****
  // Used in constructing the standard Toolbar

  static ImageIcon showHiddenNodes_uh = new ImageIcon(GraphicalViewManagerGC.class.getResource(
          "images/showHiddenNodes_uh.jpg"));

  static ImageIcon showHiddenNodes_h = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/showHiddenNodes_h.jpg"));

  static ImageIcon showHiddenNodes_mo = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/showHiddenNodes_mo.jpg"));

  /**
   * Each highlight option below has four images with the suffixes _mo, _uh, _h and _b;
   * addToolbarButtons passes the _uh, _h and _mo images for the toolbar button and all four to
   * each dropdown menu item.
   */
  static ImageIcon inputNode_mo = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/input_mo.jpg"));

  static ImageIcon inputNode_uh = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/input_uh.jpg"));

  static ImageIcon inputNode_h = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/input_h.jpg"));

  static ImageIcon inputNode_b = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/input_b.jpg"));

  static ImageIcon outputNode_mo = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/output_mo.jpg"));

  static ImageIcon outputNode_uh = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/output_uh.jpg"));

  static ImageIcon outputNode_h = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/output_h.jpg"));

  static ImageIcon outputNode_b = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/output_b.jpg"));

  static ImageIcon targetValue_mo = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/targetValue_mo.jpg"));

  static ImageIcon targetValue_uh = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/targetValue_uh.jpg"));

  static ImageIcon targetValue_h = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/targetValue_h.jpg"));

  static ImageIcon targetValue_b = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/targetValue_b.jpg"));

  static ImageIcon observationEntered_mo = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/observationEntered_mo.jpg"));

  static ImageIcon observationEntered_uh = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/observationEntered_uh.jpg"));

  static ImageIcon observationEntered_h = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/observationEntered_h.jpg"));

  static ImageIcon observationEntered_b = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/observationEntered_b.jpg"));

  static ImageIcon reapplyExpressions_mo = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/reapplyExpression_mo.jpg"));

  static ImageIcon reapplyExpressions_uh = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/reapplyExpression_uh.jpg"));

  static ImageIcon reapplyExpressions_h = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/reapplyExpression_h.jpg"));

  static ImageIcon reapplyExpressions_b = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/reapplyExpression_b.jpg"));

  static ImageIcon nptExpression_mo = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/nptMode_mo.jpg"));

  static ImageIcon nptExpression_uh = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/nptMode_uh.jpg"));

  static ImageIcon nptExpression_h = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/nptMode_h.jpg"));

  static ImageIcon nptExpression_b = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/nptMode_b.jpg"));

  static ImageIcon simulation_mo = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/simulation_mo.jpg"));

  static ImageIcon simulation_uh = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/simulation_uh.jpg"));

  static ImageIcon simulation_h = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/simulation_h.jpg"));

  static ImageIcon simulation_b = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/simulation_b.jpg"));

  static ImageIcon labelledNode_mo = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/labelledNode_mo.jpg"));

  static ImageIcon labelledNode_uh = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/labelledNode_uh.jpg"));

  static ImageIcon labelledNode_h = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/labelledNode_h.jpg"));

  static ImageIcon labelledNode_b = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/labelledNode_b.jpg"));

  static ImageIcon boolean_mo = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/booleanNode_mo.jpg"));

  static ImageIcon boolean_uh = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/booleanNode_uh.jpg"));

  static ImageIcon boolean_h = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/booleanNode_h.jpg"));

  static ImageIcon boolean_b = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/booleanNode_b.jpg"));

  static ImageIcon ContInterval_mo = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/ContIntervalNode_mo.jpg"));

  static ImageIcon ContInterval_uh = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/ContIntervalNode_uh.jpg"));

  static ImageIcon ContInterval_h = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/ContIntervalNode_h.jpg"));

  static ImageIcon ContInterval_b = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/ContIntervalNode_b.jpg"));

  static ImageIcon ranked_mo =
          new ImageIcon(GraphicalViewManagerGC.class.getResource("images/rankedNode_mo.jpg"));

  static ImageIcon ranked_uh =
          new ImageIcon(GraphicalViewManagerGC.class.getResource("images/rankedNode_uh.jpg"));

  static ImageIcon ranked_h = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/rankedNode_h.jpg"));

  static ImageIcon ranked_b = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/rankedNode_b.jpg"));

  static ImageIcon integerInterval_mo = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/IntegerIntervalNode_mo.jpg"));

  static ImageIcon integerInterval_uh = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/IntegerIntervalNode_uh.jpg"));

  static ImageIcon integerInterval_h = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/IntegerIntervalNode_h.jpg"));

  static ImageIcon integerInterval_b = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/IntegerIntervalNode_b.jpg"));

  static ImageIcon discreteReal_mo = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/discreteRealNode_mo.jpg"));

  static ImageIcon discreteReal_uh = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/discreteRealNode_uh.jpg"));

  static ImageIcon discreteReal_h = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/discreteRealNode_h.jpg"));

  static ImageIcon discreteReal_b = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/discreteRealNode_b.jpg"));

  public static ImageIcon search_icon = new ImageIcon(GraphicalViewManagerGC.class
          .getResource("images/search.jpg"));

  // The toolbar GC that this value is a listener on
  ApplicationToolbar atb = null;

  /**
   * Function name of the show-hidden toolbar button; used to look the button up by name and to
   * dispatch in buttonPressed.
   */
  public static final String TOOLBAR_FUNCTION_SHOW_HIDDEN_NODES = "show hidden nodes";

  /**
   * Function name of the dropdown button whose menu items toggle the highlight settings;
   * buttonPressed then reads the name of the item the button currently represents.
   */
  public static final String TOOLBAR_FUNCTION_SHOW_SELECTED_NODE_LABELS =
          "show selected node labels";


  // The 'key' is the connected object (ExtendedBN or MetaDataItem or Model),
  // value is a 'ViewDC'
  Map canvasses = new HashMap();

  /**
   * Returns the map's live entry view rather than a copy, so later changes to the stored canvasses
   * show through it and removing an entry through it removes that canvass from the map.
   */
  public Set getCanvassSet() {
	  return canvasses.entrySet();
  }
  
  // The editor toolbar shown beside the canvass
  BNModelEditorToolbarGC toolbar = new BNModelEditorToolbarGC(this);

  // *** GUI Components ***
  ApplicationToolbar.ApplicationToolbarButton jButtonshowSelectedNodes = null;

  /**
   * The container uses BorderLayout and holds only the displayed canvass in CENTER;
   * switchInCanvass removes the old one and adds the new one there.
   */
  BorderLayout bl = new BorderLayout();

  JPanel dcContainer = new JPanel(bl);

  // The canvass currently displayed
  ViewDC dc = new ViewDC(this);

  /**
   * Read by resizeContents: true gives the editor toolbar a fixed strip on the left, false
   * minimises it and lets the canvass use the full width.
   */
  boolean ToolbarIsVisible = true;

  JButton jButtonNewJoin = new JButton();

  JToggleButton jButtonLabel = new JToggleButton();

  ButtonGroup toolbarGroup = new ButtonGroup();

  CanvassLabel dummyNodeAestheticTemplate = null;

  /**
   * Filled in constructConnectedMenu with the menu GUIComponent supplies; the highlight submenu,
   * save item and the two check items are added to it.
   */
  JMenu menu = null;

  // ***** Extra Menu Items *****
  // These menu items will be added to the menu constrtucted by GUIComponent
  JCheckBoxMenuItem jMenItemShowHiddenGraphicalViewObjects = null;

  /**
   * Created at field initialisation rather than in constructConnectedMenu so that setShowGrid,
   * called in the constructor before the menu is built, already has an item to select.
   */
  JCheckBoxMenuItem jMenuItemShowGrid = new JCheckBoxMenuItem("Display Grid");

  /**
   * Disabled by limitFreeTrial when the product instance reports a free trial.
   */
  JMenuItem jMenuSaveAsJpeg = new JMenuItem("Save Risk Map as JPEG");

  JMenu jMenuHighlightNodeProperties = null;

  JRadioButtonMenuItem jMenuItemHighlightNodePropertyInput = null;

  JRadioButtonMenuItem jMenuItemHighlightNodePropertyOutput = null;

  JRadioButtonMenuItem jMenuItemHighlightNodePropertyTargetValue = null;

  JRadioButtonMenuItem jMenuItemHighlightNodePropertyObservation = null;

  JRadioButtonMenuItem jMenuItemHighlightNodePropertyReapplyExpression = null;
  
  JRadioButtonMenuItem jMenuShowExpressions = null;

  JRadioButtonMenuItem jMenuItemHighlightNodePropertyDD = null;

  JMenu jMenuNodeType;

  JRadioButtonMenuItem jMenuItemHighlightNodePropertyLabelled = null;

  JRadioButtonMenuItem jMenuItemHighlightNodePropertyBoolean = null;

  JRadioButtonMenuItem jMenuItemHighlightNodePropertyDiscreteReal = null;

  JRadioButtonMenuItem jMenuItemHighlightNodePropertyRanked = null;

  JRadioButtonMenuItem jMenuItemHighlightNodePropertyContinuousInterval = null;

  JRadioButtonMenuItem jMenuItemHighlightNodePropertyIntegerInterval = null;

  /**
   * Collects the radio items of the menu and of the toolbar dropdown; each item's name is a
   * DEFAULT_ key, so refreshConnectedMenus can set every item that shares a key from the same
   * setting.
   */
  private List labelMenuItems = new ArrayList();

  /**
   * Shared clipboard; switchInCanvass and the metadata-item merge hand it to each canvass they
   * work on, so copy and paste work across views.
   */
  private CanvassClipboard ccb = null;

  private JColorChooser jColorChooser = null;

  // Whether the layout of the canvasses can be edited
  private boolean editablelayout = true;

  // Whether to show invisible (hidden) CanvassObjects
  public static boolean showHiddenGraphicalViewObjects = true;

  // If true, a grid will be drawn behind the canvass
  private boolean showGrid = false;

  /** The main Minerva screen. */
  private MinervaMainFrame mmf;

  // The currently connected model (the risk map)

  private Model connModel = null;

  // NPT highlighting values
  public final static String DEFAULT_INPUT = "Input";

  public final static String DEFAULT_OUTPUT = "Output";

  public final static String DEFAULT_TARGET = "Target";

  public final static String DEFAULT_OBSERVATION = "Observation";

  public final static String DEFAULT_REAPPLY_FUNCTION = "ReapplyExpression";

  public final static String DEFAULT_SHOW_EXPRESSIONS = "showExpressions";

  /**
   * DEFAULT_DD is the only key that setUpViewSettings starts as true; every other key starts false
   * because its menu item is still unselected at that point.
   */
  public final static String DEFAULT_DD = "DynamicDiscretisation";

  public final static String DEFAULT_LABELLED = "Labelled";

  public final static String DEFAULT_BOOLEAN = "Boolean";

  public final static String DEFAULT_RANKED = "Ranked";

  public final static String DEFAULT_CONTINUOUS_INTERVAL = "ContinuousInterval";

  public final static String DEFAULT_INTEGER_INTERVAL = "IntegerInterval";

  public final static String DEFAULT_DISCRETE_REAL = "DiscreteReal";

  public final static String DEFAULT_NPT_SOURCE = "NPTSource";

  // (ebn/node types to set options to show)
  private ObjectDefaults viewSettings = new ObjectDefaults();

  /**
   * When set, it is added as a listener to each canvass that switchInCanvass brings in afterwards;
   * canvasses already switched in are not updated.
   */
  private QuestionnaireMonitorPanelHelper monitorPanelHelper = null;

  /**
   * Used without a null check by getModelGraphics, getDiagStringsAndImages and the
   * properties-dialog handler, so it must be set before those run; the paste handlers check for
   * null.
   */
  private MonitorDockingHelper mdHelper = null;

  /**
   * Static cache of whether any network in the connected model has hidden nodes; recomputed by
   * configureForObject and by visibility-change events.
   */
  public static boolean anyNodesHidden = false;

  // ##### Constructors (and those methods supporting) ######

  public static GraphicalViewManagerGC createBNModelEditorGC(List diagFiles, List imageFiles,
          Model m, JColorChooser jcc, MinervaMainFrame mf) throws ExtendedBNException, IOException,
          FamilyMemberException {
    // Creating the panels graphical controller
    GraphicalViewManagerGC gc = new GraphicalViewManagerGC(m, mf);
    // The colour chooser is set before loading so that each view linkDCToModel builds during
    // loading receives it.
    gc.setJColorChooser(jcc);
    // replace=true lets loaded canvasses overwrite any already stored for the same network.
    gc.loadDiags(diagFiles, imageFiles, m, true, true);
    return gc;
  }

  /**
   * Every exception during construction is printed and swallowed, so a caller can get a partly
   * built component rather than an exception.
   */
  public GraphicalViewManagerGC(Model m, MinervaMainFrame mf) {
    try {
      // Assigns the field directly and does not register as a model listener; registration happens
      // through setConnModel when configureForObject runs.
      connModel = m;
      this.mmf = mf;
      // The Boolean string constructor gives true only for "true" in any letter case, so any other
      // stored text turns hidden objects off.
      showHiddenGraphicalViewObjects =
              new Boolean(MinervaProperties.getProperty(
                      SHOW_HIDDEN_GRAPHICAL_VIEW_OBJECTS_PROPERTY, "true")).booleanValue();
      // Works before jbInit because jMenuItemShowGrid and the blank dc are created by field
      // initialisers, which run before the constructor body.
      setShowGrid(new Boolean(MinervaProperties.getProperty(SHOW_GRID_PROPERTY, "false"))
              .booleanValue());
      jbInit();
    } catch (Exception ex) {
      ex.printStackTrace(Environment.err());
    }
  }

  /**
   * Adds the canvass container and the editor toolbar, builds the menu and makes this class a
   * listener on the blank starting canvass.
   */
  void jbInit() throws Exception {
    this.add(dcContainer);
    this.add(toolbar);

    constructConnectedMenu();

    // On the first call jColorChooser is still null; setJColorChooser passes the real chooser to
    // the displayed canvass later.
    dc.setJColorChooser(jColorChooser);
    dcContainer.add(dc, BorderLayout.CENTER);
    dc.addDiagramCanvassListener(this);

    // Only runs if the panel is already inside a root pane; an empty MouseAdapter on the glass
    // pane takes mouse events that would otherwise reach the components under it while the glass
    // pane is shown.
    if (getRootPane() != null) {
      getRootPane().getGlassPane().addMouseListener(new MouseAdapter() {});
      getRootPane().getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
  }

  // ##### Functional Methods #####

  // GUIComponent specific methods

  @Override
  public void resizeContents() {

    // Layout runs only when the GUIComponent pre-resize hook allows it.
    if (preResizeCodeProcessing()) {

      // Minimise toolbar if it doesn't need to be seen
      if (ToolbarIsVisible) {
        // The visible toolbar takes a 31-pixel strip at the left; for an 800 by 600 panel the
        // canvass container is then placed at x=31 with width 769 and height 600.
        toolbar.reshape(0, 0, 31, getPanelHeight());
      } else {
        GUIComponent.minimiseComponent(toolbar);
      }

      // Call resize on panel to ensure children are all positioned and sized correctly
      toolbar.resizeContents();
      // Readjust the location of the canvass to reflect the toolbar
      dcContainer.reshape(toolbar.getWidth(), 0, getPanelWidth() - toolbar.getWidth(), getPanelHeight());
      // When the post-resize hook reports that sizes changed again, the whole layout is repeated.
      if (postResizeProcessing()) {
        resizeContents();
      }
    }
  }

  /**
   * Must run after every highlight menu item exists, since it reads each one's selection; they are
   * all unselected when constructConnectedMenu calls it, so each key starts false except
   * DEFAULT_DD, which is forced true.
   */
  private void setUpViewSettings() {
    viewSettings.addDefaultToMap(DEFAULT_INPUT, jMenuItemHighlightNodePropertyInput.isSelected());
    viewSettings
            .addDefaultToMap(DEFAULT_OUTPUT, jMenuItemHighlightNodePropertyOutput.isSelected());
    viewSettings.addDefaultToMap(DEFAULT_DD, true);
    viewSettings.addDefaultToMap(DEFAULT_SHOW_EXPRESSIONS, jMenuShowExpressions.isSelected());
    viewSettings
            .addDefaultToMap(DEFAULT_BOOLEAN, jMenuItemHighlightNodePropertyBoolean.isSelected());
    viewSettings.addDefaultToMap(DEFAULT_CONTINUOUS_INTERVAL,
            jMenuItemHighlightNodePropertyContinuousInterval.isSelected());
    viewSettings.addDefaultToMap(DEFAULT_DISCRETE_REAL,
            jMenuItemHighlightNodePropertyDiscreteReal.isSelected());
    viewSettings.addDefaultToMap(DEFAULT_INTEGER_INTERVAL,
            jMenuItemHighlightNodePropertyIntegerInterval.isSelected());
    viewSettings
            .addDefaultToMap(DEFAULT_LABELLED, jMenuItemHighlightNodePropertyLabelled.isSelected());
    viewSettings.addDefaultToMap(DEFAULT_RANKED, jMenuItemHighlightNodePropertyRanked.isSelected());
  }

  /**
   * Sets all ten highlight keys, DEFAULT_DD included, to false; it neither updates the menu items
   * nor repaints, so callers must do that if needed.
   */
  public void clearViewSettings() {
	  viewSettings.addDefaultToMap(DEFAULT_INPUT, false);
	  viewSettings.addDefaultToMap(DEFAULT_OUTPUT, false);
	  viewSettings.addDefaultToMap(DEFAULT_DD, false);
	  viewSettings.addDefaultToMap(DEFAULT_SHOW_EXPRESSIONS, false);
	  viewSettings.addDefaultToMap(DEFAULT_BOOLEAN, false);
	  viewSettings.addDefaultToMap(DEFAULT_CONTINUOUS_INTERVAL, false);
	  viewSettings.addDefaultToMap(DEFAULT_DISCRETE_REAL, false);
	  viewSettings.addDefaultToMap(DEFAULT_INTEGER_INTERVAL, false);
	  viewSettings.addDefaultToMap(DEFAULT_LABELLED, false);
	  viewSettings.addDefaultToMap(DEFAULT_RANKED, false);
  }
  

  /**
   * Sets each menu and dropdown item from the setting named by the item; for example if
   * viewSettings has Input=true, both the menu's Input item and the dropdown's Input Nodes item
   * become selected.
   */
  private void refreshConnectedMenus() {
    for (int i = 0; i < labelMenuItems.size(); i++) {
      JRadioButtonMenuItem jmi = (JRadioButtonMenuItem) labelMenuItems.get(i);
      boolean selected = viewSettings.getDefaultValueAsBoolean(jmi.getName(), false);
      jmi.setSelected(selected);
              
      // When the item is the one the dropdown button currently represents, the button's own
      // selection follows it; jButtonshowSelectedNodes is only set once addToolbarButtons has run.
      if (jButtonshowSelectedNodes.getMenuItemButtonRepresents().equals(jmi)) {
        jButtonshowSelectedNodes.getButton().setSelected(selected);
      }
    }
  }

  /**
   * Builds the connected menu: a highlight submenu with a node-type submenu, the JPEG save item,
   * then the hidden-nodes and grid check items, all sharing one listener.
   */
  private void constructConnectedMenu() {

    menu = super.getJMenuConnectedMenu();
    menu.setText("Risk Map");
    menu.setMnemonic(KeyEvent.VK_M);

    // A single listener serves every item; popUpMenuItemSelected tells them apart by the component
    // name each item is given below.
    ActionListener menuListener = new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        popUpMenuItemSelected(e);
      }
    };

    jMenuHighlightNodeProperties = new JMenu();
    jMenuHighlightNodeProperties.setRolloverEnabled(true);
    jMenuHighlightNodeProperties.setText("Highlight Nodes");
    jMenuHighlightNodeProperties.addActionListener(menuListener);
    jMenuHighlightNodeProperties.setMnemonic(KeyEvent.VK_N);
    menu.add(jMenuHighlightNodeProperties);

    // Input node
    jMenuItemHighlightNodePropertyInput = new JRadioButtonMenuItem();
    jMenuItemHighlightNodePropertyInput.setRolloverEnabled(true);
    jMenuItemHighlightNodePropertyInput.setMnemonic(KeyEvent.VK_I);
    // The component name doubles as the viewSettings key that the item toggles and is later
    // refreshed from.
    jMenuItemHighlightNodePropertyInput.setName(DEFAULT_INPUT);
    jMenuItemHighlightNodePropertyInput.setText("Input");
    jMenuItemHighlightNodePropertyInput.addActionListener(menuListener);
    jMenuHighlightNodeProperties.add(jMenuItemHighlightNodePropertyInput);
    // Registering the item lets refreshConnectedMenus keep its selection in step with
    // viewSettings.
    labelMenuItems.add(jMenuItemHighlightNodePropertyInput);

    // Output nodes
    jMenuItemHighlightNodePropertyOutput = new JRadioButtonMenuItem();
    jMenuItemHighlightNodePropertyOutput.setRolloverEnabled(true);
    jMenuItemHighlightNodePropertyOutput.setMnemonic(KeyEvent.VK_O);
    jMenuItemHighlightNodePropertyOutput.setName(DEFAULT_OUTPUT);
    jMenuItemHighlightNodePropertyOutput.setText("Output");
    jMenuItemHighlightNodePropertyOutput.addActionListener(menuListener);
    jMenuHighlightNodeProperties.add(jMenuItemHighlightNodePropertyOutput);
    labelMenuItems.add(jMenuItemHighlightNodePropertyOutput);

    // Expression(s) Defined
    jMenuShowExpressions = new JRadioButtonMenuItem();
    jMenuShowExpressions.setRolloverEnabled(true);
    jMenuShowExpressions.setMnemonic(KeyEvent.VK_F);
    jMenuShowExpressions.setName(DEFAULT_SHOW_EXPRESSIONS);
    jMenuShowExpressions.setText("Expression(s) Defined");
    jMenuShowExpressions.addActionListener(menuListener);
    jMenuHighlightNodeProperties.add(jMenuShowExpressions);
    labelMenuItems.add(jMenuShowExpressions);

    // Simulation
    jMenuItemHighlightNodePropertyDD = new JRadioButtonMenuItem();
    jMenuItemHighlightNodePropertyDD.setRolloverEnabled(true);
    jMenuItemHighlightNodePropertyDD.setMnemonic(KeyEvent.VK_D);
    jMenuItemHighlightNodePropertyDD.setName(DEFAULT_DD);
    jMenuItemHighlightNodePropertyDD.setText("Simulation");
    jMenuItemHighlightNodePropertyDD.addActionListener(menuListener);
    jMenuHighlightNodeProperties.add(jMenuItemHighlightNodePropertyDD);
    labelMenuItems.add(jMenuItemHighlightNodePropertyDD);

    // ---------------------------------------------------
    // Node types
    jMenuNodeType = new JMenu("Node Types");
    jMenuNodeType.setMnemonic(KeyEvent.VK_T);
    jMenuHighlightNodeProperties.add(jMenuNodeType);
    // Labelled
    jMenuItemHighlightNodePropertyLabelled =
            new JRadioButtonMenuItem();
    jMenuItemHighlightNodePropertyLabelled.setRolloverEnabled(true);
    jMenuItemHighlightNodePropertyLabelled.setMnemonic(KeyEvent.VK_L);
    jMenuItemHighlightNodePropertyLabelled.setName(DEFAULT_LABELLED);
    jMenuItemHighlightNodePropertyLabelled.setText("Labelled Node Type");
    jMenuItemHighlightNodePropertyLabelled.addActionListener(menuListener);
    jMenuNodeType.add(jMenuItemHighlightNodePropertyLabelled);
    labelMenuItems.add(jMenuItemHighlightNodePropertyLabelled);

    // Boolean
    jMenuItemHighlightNodePropertyBoolean = new JRadioButtonMenuItem();
    jMenuItemHighlightNodePropertyBoolean.setRolloverEnabled(true);
    jMenuItemHighlightNodePropertyBoolean.setMnemonic(KeyEvent.VK_B);
    jMenuItemHighlightNodePropertyBoolean.setName(DEFAULT_BOOLEAN);
    jMenuItemHighlightNodePropertyBoolean.setText("Boolean Node Type");
    jMenuItemHighlightNodePropertyBoolean.addActionListener(menuListener);
    jMenuNodeType.add(jMenuItemHighlightNodePropertyBoolean);
    labelMenuItems.add(jMenuItemHighlightNodePropertyBoolean);

    // Continuous Interval
    jMenuItemHighlightNodePropertyContinuousInterval =
            new JRadioButtonMenuItem();
    jMenuItemHighlightNodePropertyContinuousInterval.setRolloverEnabled(true);
    jMenuItemHighlightNodePropertyContinuousInterval.setMnemonic(KeyEvent.VK_C);
    jMenuItemHighlightNodePropertyContinuousInterval
            .setName(DEFAULT_CONTINUOUS_INTERVAL);
    jMenuItemHighlightNodePropertyContinuousInterval
            .setText("Continuous Interval Node Type");
    jMenuItemHighlightNodePropertyContinuousInterval
            .addActionListener(menuListener);
    jMenuNodeType.add(jMenuItemHighlightNodePropertyContinuousInterval);
    labelMenuItems.add(jMenuItemHighlightNodePropertyContinuousInterval);

    // Ranked
    jMenuItemHighlightNodePropertyRanked = new JRadioButtonMenuItem();
    jMenuItemHighlightNodePropertyRanked.setRolloverEnabled(true);
    jMenuItemHighlightNodePropertyRanked.setMnemonic(KeyEvent.VK_R);
    jMenuItemHighlightNodePropertyRanked.setName(DEFAULT_RANKED);
    jMenuItemHighlightNodePropertyRanked.setText("Ranked Node Type");
    jMenuItemHighlightNodePropertyRanked.addActionListener(menuListener);
    jMenuNodeType.add(jMenuItemHighlightNodePropertyRanked);
    labelMenuItems.add(jMenuItemHighlightNodePropertyRanked);

    // Integer Interval
    jMenuItemHighlightNodePropertyIntegerInterval =
            new JRadioButtonMenuItem();
    jMenuItemHighlightNodePropertyIntegerInterval.setRolloverEnabled(true);
    jMenuItemHighlightNodePropertyIntegerInterval
            .setMnemonic(KeyEvent.VK_I);
    jMenuItemHighlightNodePropertyIntegerInterval
            .setName(DEFAULT_INTEGER_INTERVAL);
    jMenuItemHighlightNodePropertyIntegerInterval
            .setText("Integer Interval Node Type");
    jMenuItemHighlightNodePropertyIntegerInterval
            .addActionListener(menuListener);
    jMenuNodeType.add(jMenuItemHighlightNodePropertyIntegerInterval);
    labelMenuItems.add(jMenuItemHighlightNodePropertyIntegerInterval);

    // Discrete Real
    jMenuItemHighlightNodePropertyDiscreteReal = new JRadioButtonMenuItem();
    jMenuItemHighlightNodePropertyDiscreteReal.setRolloverEnabled(true);
    jMenuItemHighlightNodePropertyDiscreteReal.setMnemonic(KeyEvent.VK_D);
    jMenuItemHighlightNodePropertyDiscreteReal.setName(DEFAULT_DISCRETE_REAL);
    jMenuItemHighlightNodePropertyDiscreteReal.setText("DiscreteReal Node Type");
    jMenuItemHighlightNodePropertyDiscreteReal.addActionListener(menuListener);
    jMenuNodeType.add(jMenuItemHighlightNodePropertyDiscreteReal);
    labelMenuItems.add(jMenuItemHighlightNodePropertyDiscreteReal);

    // Called only here, after all highlight items exist, because it reads their selection states.
    setUpViewSettings();

    jMenuSaveAsJpeg.setMnemonic(KeyEvent.VK_S);
    menu.add(jMenuSaveAsJpeg);
    jMenuSaveAsJpeg.addActionListener(menuListener);
    // This name is what popUpMenuItemSelected compares against to save the canvass image.
    jMenuSaveAsJpeg.setName("SaveAsJpeg");

    menu.addSeparator();
    // Hidden elements
    jMenItemShowHiddenGraphicalViewObjects = new JCheckBoxMenuItem();
    jMenItemShowHiddenGraphicalViewObjects.setRolloverEnabled(true);
    // Starts from the static flag the constructor already loaded from the properties store.
    jMenItemShowHiddenGraphicalViewObjects.setState(showHiddenGraphicalViewObjects);
    jMenItemShowHiddenGraphicalViewObjects.setMnemonic(KeyEvent.VK_H);
    jMenItemShowHiddenGraphicalViewObjects.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H,
            KeyEvent.CTRL_MASK));
    // popUpMenuItemSelected matches this name and passes the check box's new state on.
    jMenItemShowHiddenGraphicalViewObjects.setName("DisplayInvisible");
    jMenItemShowHiddenGraphicalViewObjects.setText("Show Hidden Nodes");
    jMenItemShowHiddenGraphicalViewObjects.addActionListener(menuListener);
    menu.add(jMenItemShowHiddenGraphicalViewObjects);

    jMenuItemShowGrid.setRolloverEnabled(true);
    jMenuItemShowGrid.setMnemonic(KeyEvent.VK_G);
    jMenuItemShowGrid.setName("DisplayGrid");
    jMenuItemShowGrid.addActionListener(menuListener);
    // Mirrors the grid flag the constructor already applied through setShowGrid.
    jMenuItemShowGrid.setSelected(showGrid);
    menu.add(jMenuItemShowGrid);

    // Runs last so that the save item already exists when its enabled state is set.
    limitFreeTrial();
  }

  /** Handles the selecting of popup menu items
   * 
   *
   * @param e
   */
  private void popUpMenuItemSelected(ActionEvent e) {
    // Find out what was selected
    JMenuItem jmi = (JMenuItem) e.getSource();
    // Saves an image of the whole displayed canvass.
    if (jmi.getName().equals("SaveAsJpeg") && dc != null) {
      dc.saveWholeCanvassAsJpeg();
    }

    // Swing has already flipped the check box when the action fires, so its state is the new value
    // to apply.
    if (jmi.getName().equals("DisplayInvisible")) {
      JCheckBoxMenuItem jcmi = (JCheckBoxMenuItem) jmi;
      setShowHiddenGraphicalViewObjects(jcmi.getState());
    }

    else if (jmi.getName().equals("DisplayGrid")) {
      // The grid flips from the stored field rather than from the item's state.
      setShowGrid(!showGrid);
    }

    else {
      // Other items flip the setting named after them; for example an item named "Ranked" whose
      // stored value is false sets Ranked to true, and a missing key counts as false.
      boolean selected = viewSettings.getDefaultValueAsBoolean(jmi.getName(), false);
      setNodeLabelSetting(jmi.getName(), !selected);
    }
  }

  /**
   * Stores the new value, brings every menu and dropdown item into line with it, then rebuilds the
   * highlights on the displayed canvass.
   */
  private void setNodeLabelSetting(String name, boolean newValue) {
	  viewSettings.addDefaultToMap(name, new Boolean(newValue));
	  refreshConnectedMenus();
	  highlightNodes();
  }

  /**
   * Stores the displayed canvass under its connected object; a canvass with no connected object is
   * not stored.
   */
  public void saveCanvassToMap() {
    if (dc.getConnectedObject() != null) {
      // Event firing is off while the transitive objects are removed so listeners are not told
      // about each removal; switchInCanvass puts those objects back through
      // configureTransitiveObjects.
      dc.setFireEvents(false);
      dc.removeTransitiveObjects(false);
      dc.setFireEvents(true);
      canvasses.put(dc.getConnectedObject(), dc);
    }
  }

  /**
   * Returns the canvass currently shown, which switchInCanvass replaces.
   */
  public ViewDC getDc() {
    return dc;
  }

  public QuestionnaireMonitorPanelHelper getMonitorPanelHelper() {
    return monitorPanelHelper;
  }

  /**
   * Only canvasses switched in after this call receive the helper as a listener.
   */
  public void setMonitorPanelHelper(QuestionnaireMonitorPanelHelper monitorPanelHelper) {
    this.monitorPanelHelper = monitorPanelHelper;
  }

  public MonitorDockingHelper getMdHelper() {
    return mdHelper;
  }

  /**
   * Hands the helper the live canvass map, not a copy, so later additions and removals are visible
   * to it.
   */
  public void setMdHelper(MonitorDockingHelper mdHelper) {
    this.mdHelper = mdHelper;
    if (mdHelper != null) {
      mdHelper.setMapOfAlternitiveCanvasses(canvasses);
    }
  }
  
  /**
   * Switches in and returns the stored canvass for the object, or returns null and changes nothing
   * when none is stored.
   */
  private ViewDC configureForSavedCanvass(Object bNObject) {
	    ViewDC canvass = (ViewDC) canvasses.get(bNObject);
	    if (canvass != null) {
	      switchInCanvass(canvass);
	      return canvass;
	    }
	    return null;
  }

  /**
   * Picks the old dc out of the dcContainer panel and replaces it with another
   * one
   * @param newDC
   *            The new dc
   */
  public void switchInCanvass(ViewDC newDC) {
    // The outgoing canvass is detached from the container, from this listener and from the editor
    // toolbar before the field is reassigned, so events and buttons belong only to the incoming
    // one.
    dcContainer.remove(dc);
    dc.removeDiagramCanvassListener(this);
    toolbar.removeButtons(dc.getConnectedButtons());
    dc = newDC;
    dc.setClipboard(ccb);
    dcContainer.add(newDC, BorderLayout.CENTER);
    // Inserts this listener at index 1 of the canvass's listener list instead of appending it.
    dc.insertDiagramCanvassListener(1, this);
    newDC.setEditablelayout(editablelayout);
    newDC.getBackgroundGrid().setRenderLines(showGrid);
    newDC.setViewSettings(viewSettings);
    // Reapplies the current hidden-objects flag to the new canvass; this also rebuilds a network
    // view's transitive objects and updates the toolbar button, so atb must already be set.
    setShowHiddenGraphicalViewObjects(showHiddenGraphicalViewObjects);
    // The representations are updated before the transitive objects are configured and the toolbar
    // buttons added.
    newDC.updateExtendedBNRepresentations();
    dc.configureTransitiveObjects();
    // The new canvass's buttons go on the editor toolbar only after the old canvass's buttons were
    // taken off above.
    toolbar.addButtons(newDC.getConnectedButtons());
    dc.configureToolbarButtons();
    if (monitorPanelHelper != null) {
      newDC.addDiagramCanvassListener(monitorPanelHelper);
    }
    // Sets the node buttons for whatever is already selected in the incoming canvass.
    dc.updateNodeToolbarButtons(dc.getAllSelectedCanvassObjects());

    // Both this panel and the canvass are laid out again so the new canvass fills the container.
    resizeContents();
    dc.resizeContents();
  }

  /**
   * Displays the canvass for the supplied object, creating one if none has been saved
   * @param m
   * @param object
   * @return the canvass now displayed
   */
  public synchronized ViewDC configureForObject(Model m, Object object) {
    // The outgoing canvass is stored first so its layout can be restored when the user returns to
    // its object.
    saveCanvassToMap();

    // Moves this model listener to the given model; m must not be null.
    this.setConnModel(m);

    // Recomputes the static hidden-nodes flag for the model just connected.
    anyNodesHidden = anyNodesHidden();
    
    // Check if this DiagramCanvas has already been created and if it has already used it
    ViewDC existingCanvassLocated = configureForSavedCanvass(object);
    // Create new canvass for new objects
    if (existingCanvassLocated == null) {
      // Local variable that shadows the dc field; the field changes only through switchInCanvass.
      ViewDC dc = null;
      // Create a new api dc for each one
      if (object instanceof Model) {
        // The checks are independent ifs; a MetaDataItem gets an MDIViewDC, a null object a blank
        // ViewDC.
        dc = new ModelViewDC((Model) object, this);
      }
      if (object instanceof ExtendedBN) {
        dc = new BNViewDC(m, (ExtendedBN) object, this);
      }
      if (object instanceof MetaDataItem) {
        dc = new MDIViewDC((MetaDataItem) object, m, this);
      }
      if (object == null) {
        dc = new ViewDC(this);
      }
      // An object of any other type leaves dc null, so nothing is switched or stored and the
      // method returns null.
      if (dc != null) {
        switchInCanvass(dc);
        dc.setJColorChooser(jColorChooser);
        // A null object is stored under the null key; getModelGraphics and getDiagStringsAndImages
        // drop that entry before writing.
        canvasses.put(object, dc);
      }
      existingCanvassLocated = dc;
    }
    return existingCanvassLocated;
  }

  /**
   * Searches all stored canvasses through the DiagramCanvas static helper for objects connected to
   * co.
   */
  public List locateCanvassWithCOsConnToObject(Object co) {
    return DiagramCanvas.locateCanvassWithCOsConnToObject(co, canvasses);
  }

  /**
   * Layout the alternate aesthetics for a main view BN
   * @param aesthetics
   *            The aesthetics object representing the layout
   * @param exBN
   *            The main view
   */
  public void layoutExtendedBNWithAesthetics(List aesthetics, ExtendedBN exBN) {
    // Builds a new network view from the supplied aesthetics against the connected model.
    BNViewDC newView = new BNViewDC(aesthetics, this.connModel, exBN, this);
    newView.setJColorChooser(jColorChooser);
    switchInCanvass(newView);
    // Storing after the switch replaces whatever canvass was held for exBN with the new view.
    saveCanvassToMap();
  }

/**
 * Rebuilds the transitive objects on the displayed canvass only.
 */
public void setShowTransativeObjects() {
	dc.configureTransitiveObjects();
}

  public boolean isShowHiddenGraphicalViewObjects() {
    return showHiddenGraphicalViewObjects;
  }

  /**
   * Persists the flag, rebuilds a network view's transitive objects with the new visibility, and
   * syncs the menu check box and toolbar button.
   */
  public void setShowHiddenGraphicalViewObjects(boolean displayInvisibleObjects) {
    this.showHiddenGraphicalViewObjects = displayInvisibleObjects;
    // The properties store is updated on every call, so the choice persists.
    MinervaProperties.setProperty(SHOW_HIDDEN_GRAPHICAL_VIEW_OBJECTS_PROPERTY, Boolean
            .toString(showHiddenGraphicalViewObjects));
    if (dc instanceof BNViewDC) {
      BNViewDC bnview = (BNViewDC) dc;
      // Existing transitive objects are removed before the visibility change and rebuilt
      // afterwards with -1 and the current view settings.
      bnview.removeTransitiveObjects(false);
      bnview.setShowInvisible(displayInvisibleObjects);
      bnview.configureTransitiveObjects(-1, viewSettings);
      dc.refresh();
    }
    jMenItemShowHiddenGraphicalViewObjects.setSelected(displayInvisibleObjects);
    // atb is only set by addToolbarButtons, which therefore has to run before this method is first
    // reached.
    ApplicationToolbar.ApplicationToolbarButton showHiddenNodebutton = atb.getToolbarButtonbyName(TOOLBAR_FUNCTION_SHOW_HIDDEN_NODES);
    showHiddenNodebutton.getButton().setSelected(displayInvisibleObjects);
  }

  public boolean isShowGrid() {
    return showGrid;
  }

  /**
   * Updates the field, the menu item, the displayed canvass's background grid and the properties
   * store; other stored canvasses get the flag when switched in.
   */
  public void setShowGrid(boolean showGrid) {
    this.showGrid = showGrid;
    this.jMenuItemShowGrid.setSelected(showGrid);
    this.getDc().getBackgroundGrid().setRenderLines(showGrid);
    MinervaProperties.setProperty(SHOW_GRID_PROPERTY, Boolean.toString(showGrid));
  }

  /**
   * On a network view it rebuilds two kinds of transitive objects with the current settings; every
   * canvass type is repainted.
   */
  public void highlightNodes() {
    if (dc instanceof BNViewDC) {
      BNViewDC bnview = (BNViewDC) dc;
      // Node highlight border and node name label
      bnview.configureTransitiveObjects(3, viewSettings);
      bnview.configureTransitiveObjects(5, viewSettings);
    }
    dc.refresh();
  }

  public boolean isToolbarIsVisible() {
    return ToolbarIsVisible;
  }

  /**
   * Lays the panel out again straight away so the toolbar strip appears or collapses.
   */
  public void setToolbarIsVisible(boolean toolbarIsVisible) {
    this.ToolbarIsVisible = toolbarIsVisible;
    resizeContents();
  }

  public Model getConnModel() {
    return connModel;
  }
  
  /**
   * Returns true as soon as one network reports hidden nodes; for example with three networks
   * where the second has hidden nodes, the loop stops after two checks.
   */
  public boolean anyNodesHidden() {    
      Model m = connModel;
      // connModel must be non-null here.
      ExtendedBNList ebnList = m.getExtendedBNList();
      // If there is no list, keep the last known value
      if (ebnList == null) {
        // With no network list the static value stays as it was.
        return anyNodesHidden;
      }
      // Work out if there are any nodes in views which have hidden nodes.
      try {
        for (int i = 0; i < ebnList.size(); i++) {
          ExtendedBN ebn = ebnList.getExtendedBNAtIndex(i);
          // Each network overwrites the static field, so it ends as the value for the last network
          // checked.
          anyNodesHidden = ebn.anyNodesHidden();
          if (anyNodesHidden) {
            break;
          }
        }
      } catch (ExtendedBNNotFoundException ex) {
        // On a lookup failure the value from the last network checked before the failure is
        // returned.
        ex.printStackTrace(Environment.err());
      } catch (ExtendedBNException e) {
		e.printStackTrace(Environment.err());
      }
      return anyNodesHidden;
  }

  /**
   * @param connModel
   *            The connModel to set.
   */
  public void setConnModel(Model connModel) {
    // Remove itself from this model as a listener
    if (this.connModel != null) {
      // Deregisters from the previous model so events from it no longer reach this component.
      this.connModel.removeModelListener(this);
    }
    // Add itself as a listener to the new model
    connModel.addModelListener(this);
    // connModel must be non-null; it is registered with before being stored.
    this.connModel = connModel;
  }

  /**
   * @return Returns the editablelayout.
   */
  public boolean isEditablelayout() {
    return editablelayout;
  }

  /**
   * @param editablelayout
   *            The editablelayout to set.
   */
  public void setEditablelayout(boolean editablelayout) {
    // Applies the flag to every stored canvass, including the displayed one once it has been
    // stored; switchInCanvass applies it to canvasses switched in later.
    Set dcs = canvasses.keySet();
    Iterator iterator = dcs.iterator();
    while (iterator.hasNext()) {
      Identifiable bnObject = (Identifiable) iterator.next();
      ViewDC canvas = (ViewDC) canvasses.get(bnObject);
      canvas.setEditablelayout(editablelayout);
    }
    this.editablelayout = editablelayout;
  }

  /**
   * Releases the listeners and helpers held by this component
   */
  @Override
  public void destroy() {

    // Stops receiving model events before the stored canvasses and helpers are released.
    if (connModel != null) {
      connModel.removeModelListener(this);
    }

    // Drops only the canvasses keyed by a Model; network and metadata-item canvasses stay in the
    // map.
    clearModelsFromCanvassMap();
    setMonitorPanelHelper(null);
    setMdHelper(null);
    setJColorChooser(null);

    // atb is null when addToolbarButtons was never called.
    if (atb != null) {
      atb.removeApplicationToolbarListener(this);
    }
  }

  protected void toolbarbuttonPressed(String name) {
    // Passes the editor-toolbar button name straight to the displayed canvass.
    dc.toolbarButtonPressed(name);
  }

  // ###### Implements DiagramCanvassListener ######

  public void popupMenuOpened(DiagramCanvassEvent dce, final JPopupMenu menu, List selCOs,
          CanvassObject co) {
  }

  /**
   * Time in milliseconds of the last single click on a selection, compared on the following double
   * click.
   */
  long lastclick = 0;
  /**
   * The label, node and network last chosen for in-place editing; the focus listener below reads
   * them to decide where the typed text goes.
   */
  CanvassLabel lastLabel;
  ExtendedNode lastNode;
  ExtendedBN lastBN;
  /**
   * True when the text area edits a name; false when it edits the node's connected node id, which
   * a shift double-click selects.
   */
  boolean modifyName = true;
  // Applies the text typed into the canvass text area when it loses focus
  FocusListener fl = new FocusListener() {

    public void focusGained(FocusEvent arg0) {
    }

    public void focusLost(FocusEvent arg0) {
      // On focus loss the text is applied to a node first, else to a network, else to the label
      // itself.
      String text = dc.getJTextArea().getText();
      if (lastNode != null) {
        // Finds the network holding the node so the name or id change can be applied in its
        // context.
        ExtendedBN connExBN = connModel.getExtendedBNList().getExtendedBNThatContainsNode(lastNode);
        if (modifyName) {
        // A clone is edited so the node's own name object is not touched before applyNodeName
        // runs.
        NameDescription nd = (NameDescription) lastNode.getName().clone();
        nd.setShortDescription(text);
        // When applyNodeName returns true the text area is reset from the node's stored short
        // description.
        if (PluginExNodeProperties.applyNodeName(nd, lastNode, connExBN, GraphicalViewManagerGC.this)) {
          dc.getJTextArea().setText(lastNode.getName().getShortDescription());
        }
        }  else {
        // In id mode the text goes to applyFunctionName, and a true result resets the area to the
        // node's connected id.
        if (PluginExNodeProperties.applyFunctionName(text, lastNode, connExBN, GraphicalViewManagerGC.this)) {
          dc.getJTextArea().setText(lastNode.getConnNodeId());
        } 
      }
      } else if (lastBN != null) {
        // Network names are set directly from a clone with the new short description.
        NameDescription nd = (NameDescription) lastBN.getName().clone();
        nd.setShortDescription(text);
        lastBN.setName(nd);
      } else {
        // Reached only when neither a node nor a network was recorded; lastLabel is then the label
        // the double-click chose.
        lastLabel.setLabelText(text, false);
      }
    }
  };

  /**
   * Single clicks record a time; a double click on one selected object more than 25000 ms after
   * the last recorded single click starts in-place text editing, and any other double click asks
   * for a network's view to be shown.
   */
  public void canvassObjectsSelected(DiagramCanvassEvent dc, List listOfSelectedCanvassObjects,
          CanvassObject co, MouseEvent e) {

    if (listOfSelectedCanvassObjects.size() > 0) {
      if (e.getClickCount() == 1) {
        lastclick = System.currentTimeMillis();
      }
      if (e.getClickCount() == 2) {
        long when = lastclick;
        long now = System.currentTimeMillis();
        long diff = now - when;
        if (listOfSelectedCanvassObjects.size() == 1 && diff > 25000) {
          // Edit the text of a label within the selected grouping
          if (!(listOfSelectedCanvassObjects.get(0) instanceof CanvassObjectGrouping)) {
            // In-place editing applies only to groupings; any other object ends the handler here,
            // before the pointer tool is reselected.
            return;
          }
          CanvassObjectGrouping selCog = (CanvassObjectGrouping) listOfSelectedCanvassObjects.get(0);
          selCog.getCanvassObjectWithinGroupFromPosition(e.getX(), e.getY(), true, false, true);

          // Collects every object inside the selected groupings and maps each one back to its
          // grouping, so the text area can later be sized to the grouping rather than the label.
          List allCOs = new ArrayList();
          HashMap cogs = new HashMap();
          for (int j = 0; j < listOfSelectedCanvassObjects.size(); j++) {
            CanvassObject cog = (CanvassObject) listOfSelectedCanvassObjects.get(j);
            if (cog instanceof CanvassObjectGrouping) {
              CanvassObjectGrouping theCOG = (CanvassObjectGrouping) cog;
              List thecogos = theCOG.getCanvassObjects(true, true);
              for (int k = 0; k < thecogos.size(); k++) {
                cogs.put(thecogos.get(k), theCOG);
              }
              allCOs.addAll(thecogos);
            }
          }

          for (int i = 0; i < allCOs.size(); i++) {
            CanvassObject cog = (CanvassObject) allCOs.get(i);
            Object currentConnObject = cog.getConnObject();
            // Each object resets lastNode and lastBN from its own connected object, so a label's
            // targets come from what that label is connected to.
            if (currentConnObject != null && currentConnObject instanceof ExtendedNode) {
              lastNode = (ExtendedNode) currentConnObject;
            } else {
              lastNode = null;
            }
            if (currentConnObject != null && currentConnObject instanceof ExtendedBN) {
              lastBN = (ExtendedBN) currentConnObject;
            } else {
              lastBN = null;
            }

            if (cog instanceof CanvassLabel) {

              lastLabel = (CanvassLabel) cog;
              // Shift edits the node's connected id instead of its name, which also changes what
              // the focus listener applies.
              if (e.isShiftDown() && lastNode != null) {
                this.dc.getJTextArea().setText(lastNode.getConnNodeId());
                modifyName = false;
              } else {
                modifyName = true;
                this.dc.getJTextArea().setText(lastLabel.getLabelText());
              }
              // Uses the label's font so the text in the area matches the drawing.
              this.dc.getJTextArea().setFont(lastLabel.getLabelFont());
              CanvassObjectGrouping mycog = (CanvassObjectGrouping) cogs.get(cog);
              Rectangle r;
              // A label with no grouping uses its own bounds; otherwise the grouping's bounds are
              // copied, so growing them does not change the shape.
              if (mycog == null) {
                r = (Rectangle) lastLabel.getShape().getBounds().clone();
              } else {
                r = (Rectangle) mycog.getShape().getBounds().clone();
              }
              // Widens the box by 2 pixels on each side; a grouping at (10,10) sized 100 by 20
              // gives a text area at (8,8) sized 104 by 24.
              r.grow(2, 2);

              this.dc.getJTextArea().setBounds(r);
              // The listener is removed before being added so repeated double-clicks leave it
              // registered only once.
              this.dc.getJTextArea().removeFocusListener(fl);
              this.dc.getJTextArea().addFocusListener(fl);
              this.dc.getJTextArea().setVisible(true);
              this.dc.getJTextArea().setFocusable(true);

              this.dc.getJTextArea().requestFocus();

              // Stops at the first label tied to a node or network; otherwise the loop goes on and
              // the last label seen stays set up.
              if (lastNode != null || lastBN != null) {
                break;
              }
            }
          }
        } else {

          // For the other double-clicks, looks in each selected grouping for the object under the
          // mouse and fires at the first one connected to a network.
          ExtendedBN selExBN = null;
          for (int i = 0; i < listOfSelectedCanvassObjects.size(); i++) {
            if (!(listOfSelectedCanvassObjects.get(i) instanceof CanvassObjectGrouping)) {
              continue;
            }
            CanvassObjectGrouping selCog = (CanvassObjectGrouping) listOfSelectedCanvassObjects
                    .get(i);
            CanvassObject selCo = selCog.getCanvassObjectWithinGroupFromPosition(e.getX(), e.getY(),
                    true, false, true);
            if (selCo != null && selCo.getConnObject() instanceof ExtendedBN) {
              selExBN = (ExtendedBN) selCo.getConnObject();
              // Listeners decide what to do with the request, such as showing that network's view.
              fireConfigureForObjectRequestedEvent(this, selExBN);
              break;
            }
          }
        }
      }
    }
    // Every selection event ends with the pointer tool selected on the editor toolbar.
    toolbar.selectButton("mousePointer", true);
  }

  /**
   * No action is needed here; this class only reacts to selection, paste, dialog-close and model
   * events.
   */
  public void menuItemSelected(DiagramCanvassEvent dce, JMenuItem jmi, List selCOs,
          CanvassObject co) {
  }

  public void canvassLineAutoAnchoured(DiagramCanvassEvent dce, CanvassLine cl,
          boolean startOfline, boolean endOfLine, CanvassObject targetCO, CanvassObject previousCO) {
  }

  public void canvassObjectDeleted(DiagramCanvassEvent dce, List deletedCanvassOjects) {
  }

  public void canvassObjectPropertiesDialogOpened(DiagramCanvassEvent dce, GenericDialogGC dialog,
          List selCOs) {
  }

  public void pasteOccured(DiagramCanvassEvent dce, Map map, List pastedObjects,
          CanvassClipboard.ClipboardItem ccbi) {
    // Only pastes taken from a network view are handled, and only when a docking helper is set.
    if (ccbi.getDiagramCanvas() instanceof BNViewDC && mdHelper != null) {
      List cogs = ccbi.getCanvassObjects();
      List allCOs = DiagramCanvas.exstractAllCanvassObjects(cogs);
      // For a cut the docking information of the moved objects is removed; for a copy the
      // rectangles behind their mini monitors are restored.
      if (ccbi.getCurrentType().equalsIgnoreCase("cut")) {
        mdHelper.removeDockingInformation(allCOs);
      } else {
        mdHelper.restoreRectanglesBehindMiniMonitors(allCOs);
      }
    }

  }

  public void pasteAboutToOccur(DiagramCanvassEvent dce, DiagramCanvas srcDC,
          CanvassClipboard.ClipboardItem ccbi) {
    // Before the paste copies anything, node shapes from a network view are restored so copies
    // carry the shapes rather than monitor-docked ones.
    if (srcDC instanceof BNViewDC && mdHelper != null) {
      List cogs = ccbi.getCanvassObjects();
      List allCOs = DiagramCanvas.exstractAllCanvassObjects(cogs);
      mdHelper.restoreNodeShapes(allCOs);
    }
  }

  public void keyPressed(DiagramCanvassEvent dce, KeyEvent ke, List selCOs, boolean controlDown) {
  }


  public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
  }

  public void CanvassObjectPropertiesDialogClosed(DiagramCanvassEvent dce, GenericDialogGC gd,
          List selCOs) {
    // Anything that is related to an aesthetic monitor node
    mdHelper.ensureMiniMonitorsAllSameSizeAsContainingObjects();
    dc.refresh();
  }

  // Model Listener interface methods

  public void modelChanged(ModelEvent me) {
    // Deal with the case where the MetaDataItem has been removed
    if (me.getEventType() == ModelEvent.META_DATA_ITEMS_REMOVED) {
      // For removal events attribute 0 holds the list of removed items; each one's canvass is
      // destroyed, and the display switches to a blank canvass if it was showing.
      List removedMetaDataItems = (List) me.getEventAttributes().get(0);
      for (int i = 0; i < removedMetaDataItems.size(); i++) {
        MetaDataItem mdi = (MetaDataItem) removedMetaDataItems.get(i);
        removeConnectedCanvassesFromMap(mdi);
      }
    }
    // Deal with the case where the ExtendedBN has been removed
    if (me.getEventType() == ModelEvent.EXTENDEDBNS_REMOVED) {
      List removedExtendedBns = (List) me.getEventAttributes().get(0);
      for (int i = 0; i < removedExtendedBns.size(); i++) {
        ExtendedBN exbn = (ExtendedBN) removedExtendedBns.get(i);
        removeConnectedCanvassesFromMap(exbn);
      }
    }
    
    if (me.getEventType() == ModelEvent.EXTENDEDNODE_ATTRIBUTE_CHANGED) {
        // For node attribute events attribute 0 is the node event; only an NPT mode change
        // rebuilds the transitive objects.
        ExtendedNodeEvent ene = (ExtendedNodeEvent) me.getEventAttributes().get(0);
        if (ene.getEventType() == ExtendedNodeEvent.NPT_MODE_CHANGED) {
          dc.configureTransitiveObjects();
        }
      	}
    
    if (me.getEventType() == ModelEvent.EXTENDEDNODE_VISIBILITY_CHANGED) {
    	// Visibility changes refresh the static hidden-nodes flag.
    	anyNodesHidden = anyNodesHidden();	
    }
    
  }

  public void modelPropagationStarting(ModelEvent me) {
  }

  public void modelPropagationFinished(ModelEvent me, boolean completedSuccessfully) {
  }

  /**
   * Writes the graphics of every saved canvass, one text blob per canvass
   * @return the graphics blobs
   */
  public List<String> getModelGraphics() {
    // Stores the displayed canvass first so it is written with the others and loses its transitive
    // objects.
    saveCanvassToMap();
    List graphicsBlobs = new ArrayList();
    DCFileHandler dcf = DCFileHandler.getInstance();
    // Drops the blank canvass stored under the null key, which has no model object to link back
    // to.
    canvasses.remove(null);
    Set<Identifiable> dcs = canvasses.keySet();
    // Node shapes are restored before writing, and the rectangles behind the mini monitors are put
    // back after the loop.
    mdHelper.restoreAllNodeShapes();
    for (Identifiable bnObject : dcs) {
      DiagramCanvas canvas = (DiagramCanvas) canvasses.get(bnObject);
      // Writes the model ids into the canvass and object metadata before the objects are listed.
      storeMetadata(canvas, bnObject);
      List networkCanvassObjects = canvas.getAllCanvassObjects(true);
      // A canvass with no objects produces no blob.
      if (networkCanvassObjects.isEmpty()) {
        continue;
      }
      // IDs are made unique and parent ids generated so groupings can be rebuilt from these ids on
      // loading.
      canvas.configureIDsToBeUniquie();
      FamilyProcessor.generateParentIds(canvas.getCanvassObjectGroupings());
      List<String> networkGraphicsLines = new ArrayList<>();
      networkGraphicsLines.add(String.valueOf(1.0));
      networkGraphicsLines.add(TextHelper.writeMap(canvas.getUserDefinedMetaData()));
      List transitiveItemsToNotSave = new ArrayList();
      // Transitive object flags which are never saved
      int[] transitiveObjectsToIgnore = {4, 1000};
      // Stays false while -1 is not among the ignored flags; only objects carrying one of the
      // listed flags are then left out.
      boolean removeAllTransitiveObjects = GenericHelper.alreadyContains(-1, transitiveObjectsToIgnore);
      canvas.removeAllEmptyCanvassObjectGroupings();
      for (int i = 0; i < networkCanvassObjects.size(); i++) {
        CanvassObject co = (CanvassObject) networkCanvassObjects.get(i);
        int[] flags = DiagramCanvas.getTransitiveFlags(canvas.getCanvassObjectGroupings(), co);
        if (GenericHelper.getIntersection(flags, transitiveObjectsToIgnore).length > 0
                || removeAllTransitiveObjects && flags.length > 0) {
          transitiveItemsToNotSave.add(co);
        }
      }
      networkCanvassObjects.removeAll(transitiveItemsToNotSave);
      for (int i = 0; i < networkCanvassObjects.size(); i++) {
        CanvassObject co = (CanvassObject) networkCanvassObjects.get(i);
        String stringToAdd = co.getClass().getName() + "~";
        // When an object is connected to another canvass object, that object's class and id go
        // into its metadata so the link can be rebuilt.
        if (co.getConnObject() instanceof CanvassObject) {
          CanvassObject conobject = (CanvassObject) co.getConnObject();
          co.putUserDefinedMetaData(conobject.getClass().getName(), Integer.toString(conobject.getId()));
        }
        // Pictures write their polygon, the stretch flag, then width, height, image type and the
        // Base64 pixel bytes, separated by "~", in the order loadModelGraphics reads them.
        if (co instanceof CanvassPicture) {
          CanvassPicture cp = (CanvassPicture) co;
          stringToAdd = stringToAdd + dcf.writeCanvasPolygon(cp);
          stringToAdd = stringToAdd + cp.isSretchToFitShape();
          stringToAdd = stringToAdd + "~";
          // The picture is stored as Base64 of its raw pixel bytes
          Image image = cp.getImage();
          // Repainting into a 3-byte BGR image gives a flat byte array of width times height times
          // 3; a 10 by 4 image gives 120 bytes and 160 Base64 characters.
          int imageType = BufferedImage.TYPE_3BYTE_BGR;
          BufferedImage bImage = new BufferedImage(image.getWidth(null), image.getHeight(null), imageType);
          bImage.createGraphics().drawImage(image, 0, 0, null);
          byte[] imageBytes = ((DataBufferByte) bImage.getRaster().getDataBuffer()).getData();
          // The basic Base64 alphabet has no "~" and inserts no line breaks, so the data stays one
          // token on one line.
          String imageEncoded = Base64.getEncoder().encodeToString(imageBytes);
          stringToAdd = stringToAdd + image.getWidth(null) + "~";
          stringToAdd = stringToAdd + image.getHeight(null) + "~";
          stringToAdd = stringToAdd + imageType + "~";
          stringToAdd = stringToAdd + imageEncoded;
        } else if (co instanceof CanvassLabel) {
          stringToAdd = stringToAdd + dcf.writeCanvasLabel((CanvassLabel) co);
        } else if (co instanceof CanvassPolygon) {
          stringToAdd = stringToAdd + dcf.writeCanvasPolygon((CanvassPolygon) co);
        } else if (co instanceof CanvassShape) {
          stringToAdd = stringToAdd + dcf.writeCanvasShape(co);
        } else if (co instanceof CanvassLine) {
          stringToAdd = stringToAdd + dcf.writeCanvasLine((CanvassLine) co);
        } else if (co instanceof CanvassArrowHead) {
          stringToAdd = stringToAdd + dcf.writeCanvasArrowHead((CanvassArrowHead) co);
        } else {
          // Objects of any other class are left out of the blob.
          if (!(co instanceof CanvassObjectGrouping)) {
            continue;
          }
          stringToAdd = stringToAdd + dcf.writeCanvasObjectGrouping((CanvassObjectGrouping) co);
        }
        networkGraphicsLines.add(stringToAdd);
      }
      // Each canvass becomes one string with its lines joined by "\n".
      graphicsBlobs.add(networkGraphicsLines.stream().collect(Collectors.joining("\n")));
    }
    mdHelper.restoreRectanglesBehindMiniMonitors();
    if (dc instanceof BNViewDC) {
      BNViewDC bnview = (BNViewDC) dc;
      // The displayed network view gets its transitive objects back, since saveCanvassToMap
      // removed them.
      bnview.configureTransitiveObjects(-1, viewSettings);
    }
    return graphicsBlobs;
  }

  /**
   * Returns a list holding the list of canvass save strings and the list of image files
   */
  public List getDiagStringsAndImages() throws IOException {
    // Returns a two-element list: the save strings, then the image files the canvasses added while
    // writing.
    saveCanvassToMap();
    List diagStrings = new ArrayList();
    List imageFiles = new ArrayList();
    List diagStringsAndImageFiles = new ArrayList();
    diagStringsAndImageFiles.add(diagStrings);
    diagStringsAndImageFiles.add(imageFiles);
    // The null-keyed blank canvass is dropped before writing, as in getModelGraphics.
    canvasses.remove(null);
    Set dcs = canvasses.keySet();
    mdHelper.restoreAllNodeShapes();
    Iterator iterator = dcs.iterator();
    while (iterator.hasNext()) {
      Identifiable bnObject = (Identifiable) iterator.next();
      ViewDC canvas = (ViewDC) canvasses.get(bnObject);
      storeMetadata(canvas, bnObject);
      // getSaveString adds any image files it needs to imageFiles; an empty string means nothing
      // to store.
      String dcoString = canvas.getSaveString(imageFiles);
      if (dcoString.length() > 0) {
        diagStrings.add(dcoString);
      }
    }
    // As in getModelGraphics, node shapes are restored before writing, the monitor rectangles
    // afterwards, and the displayed network view's transitive objects rebuilt.
    mdHelper.restoreRectanglesBehindMiniMonitors();
    if (dc instanceof BNViewDC) {
      BNViewDC bnview = (BNViewDC) dc;
      bnview.configureTransitiveObjects(-1, viewSettings);
    }
    return diagStringsAndImageFiles;
  }

  /** Records the ids of the connected objects as metadata on the canvass and its objects */
  private void storeMetadata(DiagramCanvas canvas, Identifiable bnObject) {
    // The canvass metadata gets a single entry of the connected object's class name and id, which
    // linkDCToModel reads back.
    String className = bnObject.getClass().getName();
    String id = Integer.toString(bnObject.getId());
    canvas.putUserDefinedMetaData(className, id);
    List cos = canvas.getAllCanvassObjects();
    for (int i = 0; i < cos.size(); i++) {
      CanvassObject co = (CanvassObject) cos.get(i);
      Identifiable connObject = (Identifiable) co.getConnObject();
      // Connected objects must be Identifiable; links to other canvass objects are skipped here
      // because getModelGraphics records them.
      if (connObject != null && !(connObject instanceof CanvassObject)) {
        co.putUserDefinedMetaData(connObject.getClass().getName(), Integer.toString(connObject.getId()));
        // Node objects also record their network's id, since a node id alone does not say which
        // network it is in.
        if (connObject instanceof ExtendedNode) {
          ExtendedBN connExBN = connModel.getExtendedBNList()
                  .getExtendedBNThatContainsNode((ExtendedNode) connObject);
          if (connExBN != null) {
            co.putUserDefinedMetaData(connExBN.getClass().getName(), Integer.toString(connExBN.getId()));
          }
        }
      }
    }
  }

  public List loadDiags(List diagFiles, List imageFiles, Model m, boolean replace, boolean processModelDiag)
          throws IOException, FamilyMemberException, ExtendedBNException {
    List createdCanvasses = new ArrayList();
    // Each file is loaded with the shared image files list and linked to the model at once; the
    // returned list stays empty.
    for (int i = 0; i < diagFiles.size(); i++) {
      String filename = (String) diagFiles.get(i);
      DiagramCanvas dc = DCFileHandler.getInstance().loadDCOFile(filename, imageFiles);
      linkDCToModel(dc, m, replace, processModelDiag);
    }
    return createdCanvasses;
  }

  /**
   * Rebuilds canvasses from the blobs written by getModelGraphics and links them to the model
   */
  public void loadModelGraphics(List<String> canvasDataBlobs, Model model, boolean replace, boolean processModelDiag)
          throws ExtendedBNException, FamilyMemberException {
    DCFileHandler dcf = DCFileHandler.getInstance();
    for (String canvasDataBlob : canvasDataBlobs) {
      // Splits on "\r\n", "\n" or "\r", so blobs written on any platform give the same lines.
      List<String> dcoStrings = new ArrayList<>(Arrays.asList(canvasDataBlob.split("\r?\n|\r")));
      DiagramCanvas dc = new DiagramCanvas();
      List canvasObjects = new ArrayList();
      StringTokenizer st = null;
      Map canvasLinesAndConnections = new HashMap();
      int i = 0;
      // The first line may hold the format version
      String firstString = dcoStrings.get(i);
      try {
        DCFileHandler.setLastLoadedVersion(Double.parseDouble(firstString));
        i++;
      } catch (NumberFormatException nfe) {
        DCFileHandler.setLastLoadedVersion(0.0);
      }
      String dcString = dcoStrings.get(i);
      // The metadata line holds the class name and id of the canvass's model object, used by
      // linkDCToModel.
      dc.setUserDefinedMetaData(TextHelper.readMap(dcString));
      // Join lines that were broken inside an object's text onto the preceding line
      List<String> dco_strings = dcoStrings;
      int l = 0;
      // Any line not starting with the package prefix is appended to the line before it and
      // removed, with l left unchanged so the next line is tested at the same index. For example,
      // lines "A", "uk.co.weltevik.X~a", "b" become "A", "uk.co.weltevik.X~ab". Line 0 is skipped
      // because it has no predecessor.
      while (l < dco_strings.size()) {
        if (l == 0) {
          l++;
          continue;
        }
        String s = dco_strings.get(l);
        if (!s.startsWith("uk.co.weltevik.")) {
          String merged_line = dco_strings.get(l - 1) + s;
          dco_strings.set(l - 1, merged_line);
          dco_strings.remove(l);
          continue;
        }
        l++;
      }
      // Each line's first "~" token is a class name; lines whose name matches no known class add
      // nothing.
      for (int j = i; j < dcoStrings.size(); j++) {
        String dcoString = dcoStrings.get(j);
        st = new StringTokenizer(dcoString, "~");
        String className = st.nextToken();
        if (className.equals(CanvassLabel.class.getName())) {
          boolean oldLabel = false;
          // A label line containing "java.awt.geom" is read in the older label format.
          if (dcoString.indexOf("java.awt.geom") != -1) {
            oldLabel = true;
          }
          CanvassLabel cl = dcf.readCanvasLabel(st, oldLabel);
          canvasObjects.add(cl);
        } else if (className.equals(CanvassShape.class.getName())) {
          // Shapes are created with an empty placeholder geometry that the reader then fills from
          // the tokens.
          CanvassShape cs = new CanvassShape(new Rectangle2D.Double(0.0, 0.0, 0.0, 0.0));
          dcf.readCanvasShape(st, cs);
          canvasObjects.add(cs);
        } else if (className.equals(CanvassPolygon.class.getName())) {
          CanvassPolygon cp = new CanvassPolygon();
          dcf.readCanvasPolygon(st, cp);
          canvasObjects.add(cp);
        } else if (className.equals(CanvassLine.class.getName())) {
          CanvassLine cl = new CanvassLine(new Line2D.Double(0.0, 0.0, 0.0, 0.0));
          // The reader fills the four connection ids, which are resolved against the other objects
          // once all lines are read.
          int[] connections = new int[4];
          dcf.readCanvasLine(st, cl, connections);
          canvasLinesAndConnections.put(cl, connections);
          canvasObjects.add(cl);
        } else if (className.equals(CanvassArrowHead.class.getName())) {
          CanvassArrowHead cah = new CanvassArrowHead();
          dcf.readCanvasArrowHead(st, cah);
          canvasObjects.add(cah);
        } else if (className.equals(CanvassObjectGrouping.class.getName())) {
          CanvassObjectGrouping cog = new CanvassObjectGrouping();
          dcf.readCanvasObjectGrouping(st, cog);
          canvasObjects.add(cog);
        } else if (className.equals(CanvassPicture.class.getName())) {
          CanvassPicture cp = new CanvassPicture();
          dcf.readCanvasPolygon(st, cp);
          // Tokens follow the order getModelGraphics writes: stretch flag, width, height, image
          // type, then the Base64 pixels.
          boolean stretchToFitShape = new Boolean(st.nextToken());
          int width = Integer.parseInt(st.nextToken());
          int height = Integer.parseInt(st.nextToken());
          int bitype = Integer.parseInt(st.nextToken());
          String base64Encoded = st.nextToken();
          byte[] dataDecoded = Base64.getDecoder().decode(base64Encoded);
          BufferedImage bImage = new BufferedImage(width, height, bitype);
          DataBufferByte dbb = new DataBufferByte(dataDecoded, dataDecoded.length);
          // The decoded bytes become the raster at origin (0,0); the width, height and type must
          // match what was written or the sample model and buffer will not line up.
          bImage.setData(Raster.createRaster(bImage.getSampleModel(), dbb, new Point()));
          cp.setSretchToFitShape(stretchToFitShape);
          cp.setImage(bImage, false);
          canvasObjects.add(cp);
        }
      }
      if (canvasObjects.size() > 0) {
        // Groupings are linked to parents first; relative objects and line connections are then
        // resolved before the top-level groupings are added to the canvass.
        List cogs = dcf.linkChildrenToParents(canvasObjects);
        dcf.processRelativeCanvassObjects(canvasObjects);
        dcf.processCanvasLineConnections(canvasObjects, canvasLinesAndConnections);
        dc.addCanvassObjects(cogs);
      }
      // Canvass objects are linked to each other first; linkDCToModel then links them to model
      // objects.
      dcf.linkConnObjects(dc);
      linkDCToModel(dc, model, replace, processModelDiag);
    }
  }

  /**
   * Wraps a loaded canvass in a view for its connected ExtendedBN or MetaDataItem
   * and reconnects its objects to the model
   */
  private void linkDCToModel(DiagramCanvas dc, Model m, boolean replace, boolean processModelDiag)
          throws ExtendedBNException {
    // Only the first metadata key the iterator gives is used, as class name and id; for example
    // {ExtendedBN class name: "7"} links the canvass to network 7, and an empty map creates no
    // view.
    String connectionType = "";
    int itemId = -1;
    Set keys = dc.getUserDefinedMetaData().keySet();
    Iterator iter = keys.iterator();
    if (iter.hasNext()) {
      String key = (String) iter.next();
      connectionType = key;
      String s = (String) dc.getUserDefinedMetaData().get(key);
      itemId = Integer.parseInt(s);
    }
    BNViewDC bnview = null;
    if (connectionType.equals(ExtendedBN.class.getName())) {
      ExtendedBN ebnForBNView = null;
      ebnForBNView = m.getExtendedBNList().getExtendedBN(itemId);
      // Without replace, an existing canvass for the network is kept and this one is dropped
      // before any of its objects are relinked.
      if (!replace && canvasses.containsKey(ebnForBNView)) {
        return;
      }
      bnview = new BNViewDC(dc, m, ebnForBNView, this);
      bnview.setConnModel(connModel);
      bnview.setJColorChooser(jColorChooser);
      canvasses.put(ebnForBNView, bnview);
      // The new view is switched in only when the displayed canvass already shows the same
      // network.
      if (this.dc.getConnectedObject() != null && this.dc.getConnectedObject().equals(ebnForBNView)) {
        switchInCanvass(bnview);
      }
    }
    if (connectionType.equals(MetaDataItem.class.getName())) {
      MetaDataItem metaDataItem = null;
      metaDataItem = m.getMetaData().getMetaDataItem(itemId);
      MDIViewDC mdiView = new MDIViewDC(dc, metaDataItem, m, this);
      mdiView.setConnModel(connModel);
      mdiView.setJColorChooser(jColorChooser);
      // Recorded before the old canvass is removed, because removing the displayed one switches to
      // a blank canvass; the check below then switches the new view in.
      Object currentdcObject = this.dc.getConnectedObject();
      removeConnectedCanvassesFromMap(metaDataItem);
      canvasses.put(metaDataItem, mdiView);
      if (currentdcObject != null && currentdcObject.equals(metaDataItem)) {
        switchInCanvass(mdiView);
      }
    }
    // Every object is relinked from its own metadata: a network key gives the network, a key
    // ending in "EN" gives a node id, and a MessagePassingLinks key gives that link.
    List cos = dc.getAllCanvassObjects();
    for (int i = 0; i < cos.size(); i++) {
      CanvassObject co = (CanvassObject) cos.get(i);
      ExtendedBN exBN = null;
      Map metadata = co.getUserDefinedMetaData();
      if (metadata != null && metadata.size() != 0) {
        // Legacy class names must be mapped first, since they end in "ExtendedNode" and would
        // otherwise not match the "EN" test.
        replaceLegacyClassnames(metadata);
        int nodeid = -1;
        Iterator iter1 = metadata.keySet().iterator();
        while (iter1.hasNext()) {
          String className = (String) iter1.next();
          int id = Integer.parseInt((String) metadata.get(className));
          if (className.equals(ExtendedBN.class.getName())) {
            exBN = m.getExtendedBNList().getExtendedBN(id);
          }
          if (className.endsWith("EN")) {
            nodeid = id;
          }
          if (className.equals(MessagePassingLinks.class.getName())) {
            MessagePassingLinks mpl = m.getMessageParseLinkWithID(id);
            co.setConnObject(mpl);
          }
        }
        // A network with no node id links the object to the network and uses its long description
        // as the tooltip.
        if (exBN != null && nodeid == -1) {
          co.setConnObject(exBN);
          co.setTooltipText(exBN.getName().getLongDescription());
        } else if (exBN != null && nodeid > -1) {
          ExtendedNode exNode = exBN.getExtendedNode(nodeid);
          co.setConnObject(exNode);
          CanvassObjectGrouping cog = dc.getCanvassObjGroupContainingCanvassObj(co, false);
          if (cog != null) {
            // For node objects in a grouping, the grouping stops forcing one layer and stray
            // labels are cleared.
            cog.setEnsureAllContainedObjectsOnSameLayer(false);
            deleteSpuriousObservationLabels(co, cog, m, bnview, exBN, nodeid);
          }
        }
      } else if (co instanceof CanvassLabel) {
        CanvassLabel col = (CanvassLabel) co;
        // Labels with no metadata have their size warnings turned off.
        col.setDisplaySizeWarnings(false);
      }
    }
  }

  /**
   * Removes labels in the node's grouping whose text is not the name of a network or node
   */
  private void deleteSpuriousObservationLabels(CanvassObject co, CanvassObjectGrouping cog, Model m, BNViewDC bnview,
          ExtendedBN exBN, int nodeID) {
    // Runs only when co is a label; every other label in its grouping is kept if its text matches
    // the grouping's network name, any network name in the model or a node name in exBN, and
    // removed otherwise.
    boolean validObservationFound = false;
    if (co instanceof CanvassLabel) {
      CanvassLabel nameLable = (CanvassLabel) co;
      List canvassObjectsForNode = cog.getCanvassObjects(true, true);
      Iterator iter = canvassObjectsForNode.iterator();
      while (iter.hasNext()) {
        CanvassObject coOnNode = (CanvassObject) iter.next();
        if (coOnNode instanceof CanvassLabel && coOnNode != co) {
          CanvassLabel label = (CanvassLabel) coOnNode;
          String labelText = label.getLabelText();
          if (cog.getConnObject() instanceof ExtendedBN) {
            ExtendedBN connBN = (ExtendedBN) cog.getConnObject();
            if (connBN.getName().getShortDescription().equals(labelText)) {
              continue;
            }
          }
          if (m.getExtendedBNWithName(labelText) != null || exBN.getExtendedNodeWithName(labelText) != null) {
            continue;
          }
          // Removed from the grouping and, when a network view exists, from the view as well;
          // metadata-item canvasses pass no view.
          cog.removeCanvassObject(coOnNode);
          if (bnview != null) {
            bnview.removeCanvassObject(coOnNode);
          }
        }
      }
    }
  }

  /**
   * Merges the canvasses of MetaDataItems no longer in the model into the canvasses
   * of their replacements and removes them
   */
  public void mergeCanvassesofOldMDIs() {
    // Items are collected during iteration and removed afterwards, because removing from the
    // HashMap while iterating its entry set would throw ConcurrentModificationException.
    List canvassesObjectTobeRemoved = new ArrayList();
    Set keys = canvasses.entrySet();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      if (entry.getKey() instanceof MetaDataItem) {
        MDIViewDC mdiView = (MDIViewDC) entry.getValue();
        MetaDataItem mdi = (MetaDataItem) mdiView.getConnectedObject();
        // A metadata item is old when the connected model no longer contains it; its canvass is
        // merged before removal.
        if (mdi != null && !connModel.getMetaData().containsMetaDataItem(mdi)) {
          locateCanvassForMDIContentsAndMerge(mdi, mdiView);
          canvassesObjectTobeRemoved.add(mdi);
        }
      }
    }
    for (int i = 0; i < canvassesObjectTobeRemoved.size(); i++) {
      removeConnectedCanvassesFromMap(canvassesObjectTobeRemoved.get(i));
    }
  }

  /**
   * Reconfigures each metadata-item view against the connected model; network and model canvasses
   * are left alone.
   */
  public void validateCanvasses() {
    Set keys = canvasses.entrySet();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      if (entry.getKey() instanceof MetaDataItem) {
        MDIViewDC mdiView = (MDIViewDC) entry.getValue();
        MetaDataItem mdi = (MetaDataItem) mdiView.getConnectedObject();
        if (mdi != null) {
          mdiView.reconfigureForMetaDataItem(mdi, connModel);
        }
      }
    }
  }

  /**
   * Walks the old item's networks until one has a metadata item in the current model, merges into
   * that item's canvass if one is stored, then stops, even when no canvass was stored.
   */
  private void locateCanvassForMDIContentsAndMerge(MetaDataItem oldMDI, DiagramCanvas oldMDICanvass) {
    MetaDataItem targetmdi = null;
    int i = 0;
    while (i < oldMDI.getConnExtendedBNList().getExtendedBNs().size()) {
      ExtendedBN exBN = (ExtendedBN) oldMDI.getConnExtendedBNList().getExtendedBNs().get(i);
      targetmdi = connModel.getMetaData().getMetaDataItemForExtendedBN(exBN);
      if (targetmdi == null) {
        i++;
        continue;
      }
      DiagramCanvas targetdc = (DiagramCanvas) canvasses.get(targetmdi);
      if (targetdc != null) {
        targetdc.setClipboard(ccb);
        // Both canvasses stop firing events during the merge; only the target's firing is turned
        // back on.
        targetdc.setFireEvents(false);
        oldMDICanvass.setFireEvents(false);
        targetdc.mergeCanvass(oldMDICanvass);
        targetdc.setFireEvents(true);
      }
      break;
    }
  }

  /** Maps old node class names in the metadata to their current classes */
  private void replaceLegacyClassnames(Map metadata) {
    // Each legacy node class name is replaced by its current class name in the metadata keys.
    GenericHelper.replaceKeyInMap(metadata, "uk.co.weltevik.minerva.model.extendedbn.IntervalExtendedNode",
            ContinuousIntervalEN.class.getName());
    GenericHelper.replaceKeyInMap(metadata, "uk.co.weltevik.minerva.model.extendedbn.AbsoluteExtendedNode",
            DiscreteRealEN.class.getName());
    GenericHelper.replaceKeyInMap(metadata, "uk.co.weltevik.minerva.model.extendedbn.OrdinalExtendedNode",
            LabelledEN.class.getName());
  }

  /** Remove connected models from the canvass map
   * 
   */

  public void clearModelsFromCanvassMap() {
    // Model keys are collected first and removed in a second pass, so the map is not changed
    // during iteration.
    Set keys = canvasses.keySet();
    List models = new ArrayList();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      Object element = iter.next();
      if (element instanceof Model) {
        models.add(element);
      }
    }
    for (int i = 0; i < models.size(); i++) {
      canvasses.remove(models.get(i));
    }
  }

  /**
   * Destroys every stored canvass, then replaces the map with a new empty one.
   */
  public void clearCanvassMap() {

    Set keys = canvasses.entrySet();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      ViewDC viewdc = (ViewDC) entry.getValue();
      viewdc.destroy();
    }

    canvasses.clear();
    canvasses = new HashMap();
  }

  /** Removes the canvass connected to the supplied object
   * 
   * @param o
   */

  public void removeConnectedCanvassesFromMap(Object o) {
    // Compared by identity; if the displayed canvass shows the object, a blank canvass is switched
    // in first, which also stores the outgoing canvass.
    if (this.dc != null && this.dc.getConnectedObject() == o) {
      configureForObject(connModel, null);
    }
    ViewDC myCanvass = (ViewDC) canvasses.get(o);
    // When a canvass is stored for the object it is destroyed and its entry removed.
    if (myCanvass != null) {
      myCanvass.destroy();
      canvasses.remove(o);
    }
  }

  /**
   * Get the clipboard for this class
   * @return the clipboard for this class
   */
  public CanvassClipboard getClipboard() {
    return ccb;
  }

  /**
   * Only canvasses switched in or merged after this call get the new clipboard.
   */
  public void setClipboard(CanvassClipboard ccb) {
    this.ccb = ccb;
  }

  public JColorChooser getJColorChooser() {
    return jColorChooser;
  }

  /**
   * Also passes the chooser to the displayed canvass; stored canvasses keep the chooser they were
   * given.
   */
  public void setJColorChooser(JColorChooser colorChooser) {
    this.jColorChooser = colorChooser;
    this.dc.setJColorChooser(colorChooser);
  }

  public void fireConfigureForObjectRequestedEvent(GraphicalViewManagerGC gmvgc,
          Object o) {
    // Delegates to the inner generator, which calls each registered listener with the requested
    // object.
    eventGenerator.fireConfigureForObjectRequestedEvent(gmvgc, o);
  }

  public void addGMVGCListener(GVMGCListener gmvclistener) {
    eventGenerator.addGVMGCListener(gmvclistener);
  }

  public void removeGVMGCListener(GVMGCListener gmvclistener) {
    eventGenerator.removeGVMGCListener(gmvclistener);
  }

  /**
   * Adds the toolbar buttons to the supplied ApplicationToolbar
   * 
   * @param atb
   * @param startPosition
   */
  public void addToolbarButtons(ApplicationToolbar atb, int startPosition) {

    // Adds the show-hidden button at startPosition and the highlight dropdown at the next
    // position, then registers this class as the toolbar's listener.
    int next = startPosition;
    ApplicationToolbar.ApplicationToolbarButton showHiddenNodesButton = atb.addButton(next, showHiddenNodes_uh,
            showHiddenNodes_h, showHiddenNodes_mo, "Show / hide hidden nodes",
            TOOLBAR_FUNCTION_SHOW_HIDDEN_NODES, true);
    // The button starts from the stored property, using the same "true" default as the
    // constructor.
    showHiddenNodesButton.getButton().setSelected(
            new Boolean(MinervaProperties.getProperty(SHOW_HIDDEN_GRAPHICAL_VIEW_OBJECTS_PROPERTY, "true"))
                    .booleanValue());
    // Add the drop down button
    next++;
    jButtonshowSelectedNodes = atb.addButton(next, inputNode_uh, inputNode_h, inputNode_mo,
            "Show selected node labels", TOOLBAR_FUNCTION_SHOW_SELECTED_NODE_LABELS, true);
    jButtonshowSelectedNodes.setHasDropDown(true);

    JRadioButtonMenuItem inputNode = new JRadioButtonMenuItem("Input Nodes");
    jButtonshowSelectedNodes.addMenuItem(inputNode, DEFAULT_INPUT, inputNode_b,
            inputNode_uh, inputNode_h, inputNode_mo, "Highlight input nodes");
    // Dropdown items are added to labelMenuItems like the menu items, so the two stay in step
    // through refreshConnectedMenus.
    labelMenuItems.add(inputNode);

    JRadioButtonMenuItem outputNode = new JRadioButtonMenuItem("Output Nodes");
    jButtonshowSelectedNodes.addMenuItem(outputNode, DEFAULT_OUTPUT, outputNode_b, outputNode_uh,
            outputNode_h, outputNode_mo, "Highlight output nodes");
    labelMenuItems.add(outputNode);

    jButtonshowSelectedNodes.addMenuItem(null);
    JRadioButtonMenuItem expressions = new JRadioButtonMenuItem("Expression(s) Defined");
    jButtonshowSelectedNodes.addMenuItem(expressions, DEFAULT_SHOW_EXPRESSIONS, nptExpression_b, nptExpression_uh,
            nptExpression_h, nptExpression_mo, "Highlight NPT Expression modes");
    labelMenuItems.add(expressions);

    JRadioButtonMenuItem simulation = new JRadioButtonMenuItem("Simulation Nodes");
    jButtonshowSelectedNodes.addMenuItem(simulation, DEFAULT_DD, simulation_b, simulation_uh,
            simulation_h, simulation_mo, "Highlight Simulation nodes");
    labelMenuItems.add(simulation);

    jButtonshowSelectedNodes.addMenuItem(null);
    JRadioButtonMenuItem labelledNodes = new JRadioButtonMenuItem("Labelled Nodes");
    jButtonshowSelectedNodes.addMenuItem(labelledNodes, DEFAULT_LABELLED, labelledNode_b,
            labelledNode_uh, labelledNode_h, labelledNode_mo, "Highlight Labelled nodes");
    labelMenuItems.add(labelledNodes);

    JRadioButtonMenuItem booleanNodes = new JRadioButtonMenuItem("Boolean Nodes");
    jButtonshowSelectedNodes.addMenuItem(booleanNodes, DEFAULT_BOOLEAN, boolean_b, boolean_uh,
            boolean_h, boolean_mo, "Highlight Boolean nodes");
    labelMenuItems.add(booleanNodes);

    JRadioButtonMenuItem ciNodes = new JRadioButtonMenuItem("Continous Interval Nodes");
    jButtonshowSelectedNodes.addMenuItem(ciNodes, DEFAULT_CONTINUOUS_INTERVAL, ContInterval_b,
            ContInterval_uh, ContInterval_h, ContInterval_b,
            "Highlight Continous Interval nodes");
    labelMenuItems.add(ciNodes);

    JRadioButtonMenuItem rankedNodes = new JRadioButtonMenuItem("Ranked Nodes");
    jButtonshowSelectedNodes.addMenuItem(rankedNodes, DEFAULT_RANKED, ranked_b, ranked_uh, ranked_h,
            ranked_mo, "Highlight Ranked nodes");
    labelMenuItems.add(rankedNodes);

    JRadioButtonMenuItem iiNodes = new JRadioButtonMenuItem("Integer Interval Nodes");
    jButtonshowSelectedNodes.addMenuItem(iiNodes, DEFAULT_INTEGER_INTERVAL, integerInterval_b,
            integerInterval_uh, integerInterval_h, integerInterval_mo,
            "Highlight Integer Interval nodes");
    labelMenuItems.add(iiNodes);

    JRadioButtonMenuItem drNodes = new JRadioButtonMenuItem("Discrete Real Nodes");
    jButtonshowSelectedNodes.addMenuItem(drNodes, DEFAULT_DISCRETE_REAL, discreteReal_b,
            discreteReal_uh, discreteReal_h, discreteReal_mo, "Highlight Discrete Real nodes");
    labelMenuItems.add(drNodes);

    atb.addApplicationToolbarListener(this);
    // Stores the toolbar that setShowHiddenGraphicalViewObjects and destroy use.
    this.atb = atb;

  }

  /** Remove the toolbar buttons from the supplied ApplicationToolbar
   * 
   * @param atb
   */
  public void removeToolbarButtons(ApplicationToolbar atb) {
    // Looks both buttons up by their function names and removes them; the listener registration is
    // undone in destroy.
    ApplicationToolbar.ApplicationToolbarButton showHiddenNodebutton = atb.getToolbarButtonbyName(TOOLBAR_FUNCTION_SHOW_HIDDEN_NODES);
    atb.removeButton(showHiddenNodebutton);
    ApplicationToolbar.ApplicationToolbarButton showNodeLabels = atb.getToolbarButtonbyName(TOOLBAR_FUNCTION_SHOW_SELECTED_NODE_LABELS);
    atb.removeButton(showNodeLabels);

  }

  /**
   * Implementation of the ApplicationToolbarListener
   */
  public void buttonPressed(ApplicationToolbarEvent ate, ApplicationToolbar.ApplicationToolbarButton atbb,
          JMenuItem jmi) {
    String functionname = atbb.getButtonFunction();
    // Show-hidden takes its new state from the button, which the toolbar has already toggled.
    if (functionname.equals(TOOLBAR_FUNCTION_SHOW_HIDDEN_NODES)) {
      setShowHiddenGraphicalViewObjects(atbb.getButton().isSelected());
    }
    if (functionname.equals(TOOLBAR_FUNCTION_SHOW_SELECTED_NODE_LABELS)) {
	  // The dropdown toggles the setting named by its represented menu item; for example Output
	  // switches from false to true.
	  functionname = atbb.getMenuItemButtonRepresents().getName();
      boolean selected = viewSettings.getDefaultValueAsBoolean(functionname, false);
      setNodeLabelSetting(functionname, !selected);
    }
  }

  /**
   * Returns a one-element list holding the whole settings map written as text.
   */
  public List writeViewSettings() {
    List strings = new ArrayList();
    Map settings = viewSettings.getMapOfDefaults();
    String map = TextHelper.writeMap(settings);
    strings.add(map);

    return strings;
  }

  public void readViewSettings(List strings) {
    // Reads element 0, as written by writeViewSettings, replaces the settings map and updates the
    // menus; highlighting is redrawn only by the next highlightNodes.
    String viewSettingsString = (String) strings.get(0);
    viewSettings.setMapOfDefaults(TextHelper.readMap(viewSettingsString));
    refreshConnectedMenus();
  }

  /** This class is responsible for raising GVMGC events */

  private class GVMGCEventGenerator {

    // Holds the registered listeners
    ArrayList gvmGCListeners = new ArrayList();

    /**
     * Adding a listener that is already registered does nothing, so each listener is called at
     * most once per event.
     */
    synchronized void addGVMGCListener(GVMGCListener col) {
      // Check to see if this entity has already been added to the
      // list
      if (gvmGCListeners.contains(col)) {
        return;
      }
      // Add the listener to the list
      gvmGCListeners.add(col);
    }

    /**
     * Removing an unregistered listener leaves the list unchanged.
     */
    synchronized void removeGVMGCListener(GVMGCListener col) {
      gvmGCListeners.remove(col);
    }

    void fireConfigureForObjectRequestedEvent(GraphicalViewManagerGC co, Object o) {

      // Copy the listeners to a local variable
      ArrayList copyGVMGCListeners;
      // Copying under the lock lets listeners add or remove listeners while the event is
      // delivered, and the calls themselves run without holding the lock.
      synchronized (this) {
        copyGVMGCListeners = (ArrayList) gvmGCListeners.clone();
      }

      // See how many listener we have
      int size = copyGVMGCListeners.size();

      // If we have none, return
      if (size == 0) {
        return;
      }

      // Create the event
      new GVMGCEvent(co);

      // Fire the configure for object requested event
      for (int i = 0; i < size; i++) {
        GVMGCListener listener = (GVMGCListener) copyGVMGCListeners.get(i);
        // Each listener gets the component and the requested object, in order of registration.
        listener.configureForObjectRequested(co, o);
      }
    }

  }
  
  /**
   * Disables the JPEG save item when the product instance reports a free trial and enables it
   * otherwise; null entries are skipped.
   */
  public void limitFreeTrial () {
		AbstractButton[] elementsToDisable = {
				jMenuSaveAsJpeg
		};
		
		for (AbstractButton abs : elementsToDisable) {
			if (null != abs) {
				abs.setEnabled(!(Environment.getProductInstance().isFreeTrial()));
			}
		}
	}
}

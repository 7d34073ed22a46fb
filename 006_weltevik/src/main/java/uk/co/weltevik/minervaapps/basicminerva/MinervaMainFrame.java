/*
 * Runs the desktop modelling tool's main window, from start-up to exit. The static main method
 * prepares the environment, reads the launch arguments, builds the frame and then either opens the
 * given file or runs the opening-action flow; a shutdown hook saves the window bounds. The frame
 * holds one current Model plus the tree pane and view pane built for it. Creating, opening
 * (through the inner FileOpener), importing, saving and closing all swap or change that shared
 * state, then reset menus and toolbar buttons through changeMenuItemsForModel,
 * changeToolbarButtonsForModel and limitFreeTrial. Long jobs run on worker threads behind a
 * progress dialog while the glass pane blocks clicks, and model events come back through
 * modelChanged.
 */
package uk.co.weltevik.minervaapps.basicminerva;

import com.valsafen.api.util.VersionApi;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.utils.Lm;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbar;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarListener;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.guicomponents.util.VersionDesktop;
import uk.co.weltevik.minerva.guicomponents.util.VersionInstaller;
import uk.co.weltevik.minerva.guicomponents.util.VerticalSplitPaneGC;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.VersionCore;
import uk.co.weltevik.minerva.util.helpers.MacUtils;
import uk.co.weltevik.minerva.util.helpers.UpdateHelper;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.StringTokenizer;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control.TaxonomyEditorImpl;
import uk.co.weltevik.minerva.guicomponents.hid.HIDSolverDialog;
import uk.co.weltevik.minerva.guicomponents.util.BadHackMediator;
import uk.co.weltevik.minerva.guicomponents.util.JSONGraphicsManipulator;
import uk.co.weltevik.minerva.guicomponents.util.SplashScreen;
import uk.co.weltevik.minerva.util.io.FileHandler;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.io.File;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import uk.co.weltevik.minerva.guicomponents.util.ValsaFenFileChooser;
import uk.co.weltevik.minerva.guicomponents.util.ModelExportDialog;
import uk.co.weltevik.minerva.guicomponents.util.SearchDialog;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minervaapps.util.BrowserControl;
import uk.co.weltevik.minervaapps.util.BrowserControlException;
import uk.co.weltevik.minerva.guicomponents.util.OpeningActionDialog;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.PathsHelper;
import uk.co.weltevik.minerva.util.helpers.ProbabilityCalculatorException;
import uk.co.weltevik.minerva.util.product.ProductInstance;
import java.awt.Component;
import java.awt.Container;
import java.io.FileNotFoundException;
import javax.swing.JDialog;
import javax.swing.WindowConstants;
import uk.co.weltevik.minerva.guicomponents.util.ProgressBarDialog;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.querymodel.ClassQueryModel;
import uk.co.weltevik.minerva.model.querymodel.QueryException;
import java.awt.Font;
import javax.swing.JComboBox;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginCLApperance;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginCOApperance;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginMonitorDefaults;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNPTEditor;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNodeStatesGenerator;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNodeVariables;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginNotes;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginQuestionNodeMapping;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginScenarioGraphProperties;
import javax.swing.GrayFilter;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginAdvanced;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginGraphModelProperties;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginSimulationSettings;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.MinervaFileFilter;
import uk.co.weltevik.minerva.model.MessagePassingLinkException;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.PropagationTerminatedException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import uk.co.weltevik.minerva.guicomponents.ConvolutionGUI.ConvolutionDialog;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassClipboard;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.MultivariateAnalysisDialog;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalysisDialog;
import uk.co.weltevik.minerva.model.DynDiscPropagation;
import uk.co.weltevik.minerva.model.Propagation;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNotFoundException;
import uk.co.weltevik.minerva.model.metadata.MetaData;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireNotFoundException;
import uk.co.weltevik.minerva.model.scenario.ObservationNotDirectException;
import uk.co.weltevik.minerva.model.scenario.ObservationNotInitialisedException;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.helpers.MemoryMonitoring;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.model.FamilyMemberException;
import uk.co.weltevik.minervaapps.util.MinervaReportGenerator2;
import com.valsafen.api.exception.AdapterException;
import com.valsafen.api.io.FileAdapter;
import com.valsafen.api.io.JSONAdapter;
import com.valsafen.api.io.XMLAdapter;
import com.valsafen.api.model.DataSet;
import com.valsafen.api.util.Advisory;
import org.json.JSONArray;
import org.json.JSONObject;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.util.io.CSVReportGenerator;
import uk.co.weltevik.minerva.util.io.CSVReportingException;
import java.util.Map;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginImportedtScenario;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.BNViewDC;
import uk.co.weltevik.minerva.guicomponents.licensemanager.LicenseManagerDialog;
import uk.co.weltevik.minerva.guicomponents.questionnaire.ExpandableQuestionnaireGC;
import uk.co.weltevik.minerva.guicomponents.questionnaire.QuestionGC;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.questionnaire.QuestionEvent;
import uk.co.weltevik.minerva.model.questionnaire.Questionnaire;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import uk.co.weltevik.minerva.model.IndexIdSynchroniser;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.FamilyMember;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.GraphicalViewManagerGC;
import uk.co.weltevik.minerva.guicomponents.learning.EMDialog;
import uk.co.weltevik.minerva.guicomponents.util.ApplicationToolbarEvent;
import uk.co.weltevik.minerva.guicomponents.valueofinformation.VOIAnalysisDialog;
import uk.co.weltevik.minerva.util.io.MinervaPropertiesFormatException;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minervaapps.basicminerva.linkgenerator.LinkModelException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.AbstractButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.MDIViewDC;
import uk.co.weltevik.minerva.guicomponents.graphicalviewmanager.ViewDC;
import uk.co.weltevik.minerva.guicomponents.util.UpdateNoticeDialog;
import uk.co.weltevik.minerva.util.model.NodeBNPair;

// Main application window: handles saving, clearing entered data, exiting and enabling menu items and toolbar buttons for the open model.
/**
 * Main application window. Receives model events as a ModelListener and toolbar actions as an
 * ApplicationToolbarListener.
 * <p>
 * Main application window that reads its start-up settings from MinervaProperties, sizes and
 * places itself on screen, and raises any visible HIDSolverDialog whenever it gains focus.
 * <p>
 * The main application window. It builds the menus, toolbars, status bar and key bindings in
 * jbInit, and listens to both the model and the application toolbar.
 * <p>
 * Main application frame. It holds the current model and listens to it, keeps the recent-file
 * history, and runs the startup opening action.
 * <p>
 * Main application frame. The toolbar icons below are static, so they load once when the class
 * loads. They come from images/ relative to this class's package. If a file is missing,
 * getResource returns null and the ImageIcon constructor throws, which makes the class fail to
 * initialize.
 * <p>
 * The main application frame. It reacts to model events and to main toolbar clicks.
 * <p>
 * Main application frame of the Basic Minerva product.
 * <p>
 * <p>Description: The toplevel GUI class for the whole application, using a
 * Metadata Tree to represent a model</p>
 * <p>
 * Main application window. It listens to the open model's events and to the toolbar. While no
 * model is open, currentModel, queryModel and modelFileName are all null, as closeModel leaves
 * them.
 */
public class MinervaMainFrame 
extends JFrame 
implements ModelListener, ApplicationToolbarListener
{
	/**
	 * Folder of library models under the working directory. It is not final because main may point
	 * it at an installed library folder before any chooser reads it. The library opening action
	 * and the Open Model Library menu item both start their file chooser here.
	 */
	public static String EXAMPLES_DIRECTORY = Paths.get(Config.getDirectoryWorking()).resolve("Model Library").toString();

	/**
	 * One of the three icon sizes handed to setIconImages in the constructor. The About dialog
	 * also uses it as its icon.
	 */
	public static final ImageIcon ICON_32 = new ImageIcon(MinervaMainFrame.class.getResource("/uk/co/weltevik/minervaapps/basicminerva/images/valsafen/icon_32x32.png"));

    /** Object defaults for selected data, required to revert to defaults when changed*/
    private ObjectDefaults monitorDefaults = new ObjectDefaults();

    /**
     * Created in jbInit and shared. The right pane receives it in setUpAndSizePanels, and the
     * colour swatch on the editing toolbar builds its dialog around it, so the last colour chosen
     * is still selected the next time either opens it.
     */
    private JColorChooser jColorChooser = null;

	/**
	 * Set in jbInit from getContentPane. setUpAndSizePanels adds a split pane to it only when none
	 * exists yet.
	 */
	protected JPanel contentPane;
    /** The application menu bar*/
    protected JMenuBar jMenuBar = new JMenuBar();

    protected ImageIcon            image1;
    protected ImageIcon            image2;
    protected ImageIcon            image3;
    /** The status box at the bottom of the screen to provide messages for the user*/
    protected JLabel statusBar = new JLabel();
    /**
     * Content pane layout: status bar SOUTH, both toolbars in one panel at PAGE_START, and the
     * split pane CENTER.
     */
    protected BorderLayout         borderLayout1 = new BorderLayout();
    /**
     * Help menu. setUpHelpMenu adds the manual, licence and update entries first, and jbInit then
     * appends the website, portal and About items.
     */
    protected JMenu                jMenuHelp         = new JMenu();
    protected JMenu jMenuFile = new JMenu();	// JMenu for the main menu
    protected JMenu                jMenuTools        = new JMenu();
    protected JMenu                jMenuCalculate        = new JMenu();
    protected JMenuItem            jMenuHelpAboutMinerva = new JMenuItem();
    protected JMenuItem            jMenuItemExit         = new JMenuItem();
    protected JMenuItem            jMenuHelpWebsite         = new JMenuItem();
    protected JMenuItem            jMenuHelpPortal         = new JMenuItem();
    protected JMenuItem            jMenuItemToolManual   = new JMenuItem();
    protected JMenuItem            jMenuItemModelManual   = new JMenuItem();
    protected JMenuItem            jMenuItemTutorialsFile   = new JMenuItem();
    protected JMenuItem            jMenuItemExamplesFile   = new JMenuItem();

    protected List imageFiles;
    /**
     * Read from properties by setMode. Defaults to true when the property is missing.
     */
    protected boolean allowSchemaEdit = true;
    /** Passed to the tree view to allow or prevent schema instantiation*/
    protected boolean allowSchemaInstantiate = true;
    /**
     * When false, the exit handler skips its confirmation dialog and goes straight to storing
     * properties and exiting. It is read in the constructor after jbInit, but the exit handler
     * only reads it when the user exits, so the order does not matter.
     */
    private boolean promptOnExit = true;

	// MENU components
	
	JMenuItem jMenuCreateNew = new JMenuItem();
    /**
     * File and calculation menu items are created once. setUpMenus and reconfigureFileMenu re-add
     * the same objects in a fixed order, so their listeners survive each rebuild. Their enabled
     * state follows changeMenuItemsForModel and is then overridden for trial users by
     * limitFreeTrial.
     */
    JMenuItem jMenuCreateNewFromDefault = new JMenuItem();
    JMenuItem jMenuOpenNewModelFromFile = new JMenuItem();
    JMenuItem jMenuOpenExampleModelFromFile = new JMenuItem();
    JMenuItem jMenuAddModelFromFile = new JMenuItem();
   JMenuItem jMenuSaveModelToFile = new JMenuItem();
   JMenuItem jMenuSaveModelAsCmpToFile = new JMenuItem();
    JMenuItem jMenuCloseModel = new JMenuItem();
    JMenuItem jMenuExportScenarios = new JMenuItem();
    JMenuItem jMenuImportScenarios = new JMenuItem();

    JMenuItem jMenuModelProperties = new JMenuItem();
    JMenuItem jMenuRunCalculate = new JMenuItem();
    JMenuItem jMenuProperties = new JMenuItem();

    /**
     * Check box that mirrors the autoPropagate property. setAutoPropagate keeps this box, the
     * AutoPropagate toolbar toggle and the property in step, whichever of the two controls the
     * user clicks.
     */
    JCheckBoxMenuItem  jMenuAutoCalculation = new JCheckBoxMenuItem();

    JCheckBoxMenuItem jMenuAutoBF = new JCheckBoxMenuItem();

    /**
     * Labelled 'Run Old nonDD propagation' in jbInit. It calls
     * jMenuRunOldNonDDCalculate_actionPerformed and is added to the Calculate menu only when the
     * enableNonDDPropagation property is true.
     */
    JMenuItem jMenuRunDDCalculate = new JMenuItem();
    JMenuItem jMenuRecalculateAllFormulae = new JMenuItem();
    JMenuItem jMenuItemExportCSV = new JMenuItem();
    /** Menu listing the entered data that can be cleared*/
    JMenu jMenuClearData = new JMenu();
    JMenu jMenuChangeProperties = new JMenu();
    JMenuItem jMenuItemPropertyNumberOfDDIterations = new JMenuItem();
    JMenuItem jMenuItemPropertyNPTSampleSize = new JMenuItem();
    JMenuItem jMenuItemGenerateReport = new JMenuItem();
    JMenuItem jMenuExportToXML= new JMenuItem();
    JMenuItem jMenuExportToJSON= new JMenuItem();
    JMenuItem jMenuSensitivityAnalysis= new JMenuItem();
    JMenuItem jMenuMultivariateAnalysis= new JMenuItem();
    JMenuItem jMenuVoiAnalysis= new JMenuItem();
    JMenuItem jMenuConvolution= new JMenuItem();
    JMenuItem jMenuHidAnalysis= new JMenuItem();
    JMenuItem jMenuLearningEM = new JMenuItem();


    /**
     * Function keys for toolbar buttons. buttonPressed and changeToolbarButtonsForModel compare
     * against string literals with the same text, and only the taxonomy editor key is referenced
     * through its constant. Changing a value here without changing those literals breaks the
     * dispatch.
     */
    private static final String TOOLBAR_FUNCTION_NEWMODEL="new Model";
    private static final String TOOLBAR_FUNCTION_PROPAGATE="propagate";

    private static final String TOOLBAR_FUNCTION_OPENMODEL="open Model";
    private static final String TOOLBAR_FUNCTION_SAVEMODEL="save Model";
    private static final String TOOLBAR_FUNCTION_IMPORTMODEL="import Model";

    private static final String TOOLBAR_FUNCTION_CLOSEMODEL="close Model";
    private static final String TOOLBAR_FUNCTION_IMPORTSCENARIOS="Import Cases";

    private static final String TOOLBAR_FUNCTION_EXPORTSCENARIOS="Export Cases";
    private static final String TOOLBAR_FUNCTION_APPLICATIONPROPERTIES="Application Properties";
    private static final String TOOLBAR_FUNCTION_MODELPROPERTIES="Model Properties";
    private static final String TOOLBAR_FUNCTION_AUTOPROPAGATE="AutoPropagate";
    private static final String TOOLBAR_FUNCTION_RECALCULATE_NPTS="recalculate NPTS";

    private static final String TOOLBAR_FUNCTION_HELP="Help";
    private static final String TOOLBAR_FUNCTION_CLOUD="weltevik.ai cloud service";



    private static final String TOOLBAR_FUNCTION_SENSITIVITY_ANALYSER="Sensitivity Analyser";
    private static final String TOOLBAR_FUNCTION_MULTIVARIATE_ANALYSER="Multivariate Analyser";
    private static final String TOOLBAR_FUNCTION_CONVOLUTION="CONVOLUTION";
    private static final String TOOLBAR_FUNCTION_BF="Binary Factorization";
    private static final String TOOLBAR_FUNCTION_TAXONOMY_EDITOR="Taxonomy Editor";
    private static final String TOOLBAR_FUNCTION_VOIANALYSER="Value of Information Analyser";

    private static final String TOOLBAR_FUNCTION_EM_LEARNING="Launch Learning";
    private static final String TOOLBAR_FUNCTION_HIDANALYSER="Hybrid Influence Diagram Analyser";

    /** The collection of tool bar buttons for this app*/
    ApplicationToolbar toolBar;
    /**
     * Second toolbar holding the font, node-dialog, transparency, colour and clipboard controls.
     * addModifyBarButtons fills it, and jbInit places it just below the main toolbar.
     */
    JToolBar modifyBar;
    /** The centre of the main frame*/
    VerticalSplitPaneGC splitPane;
    /**
     * Tree view of the model's metadata. setUpAndSizePanels creates it only when it is null, and
     * removeGUIForModel sets it back to null, so it exists only while a model's GUI is shown.
     */
    MetaDataTreeView leftPane;
    /** The right hand panel with the graphical views and monitors*/
    RightHandPane rightPane;
    private ApplicationToolbar.ApplicationToolbarButton taxonomyEditorToolBarButton;

  /** Action button to invoke edit properties action */
  JButton					propertiesBtn;

  /** Action button to invoke edit nodestates action */
  JButton					nodestatesBtn;

  /** Action button to invoke edit NPT action */
  JButton					nptBtn;

  /** Action button to invoke edit nodecnsts action */
  JButton					nodecnstsBtn;

  /** Action button to invoke edit node notes action */
  JButton					nodenotesBtn;

  /** Action button to invoke edit node appearance action */
  JButton					nodeappearanceBtn;

  /** Action button to invoke text edit action */
  JButton texteditBtn;

  /** Action button to invoke risk table entry action */
  JButton					risktableentryBtn;

  /** Action button to invoke network properties action */
  JButton         graphpropsBtn;

  /** Action button to invoke scenario properties action */
  JButton         scenariopropsBtn;

    private static final boolean SHOW_ROOT_MDI_IN_CSV  = false;

    private boolean viewerApplication = false;

    /**
     * Maximum number of recent files. loadFileHistory reads this many numbered history keys, and
     * generateMenuItemForFile drops the oldest item when an addition pushes the list one past this
     * size.
     */
    private int fileHistoryCount = 8;
    /**
     * Recent-file menu items, most recent first. Each item's name holds the full path and its text
     * the shortened display form with a number prefix. reconfigureFileMenu renumbers the texts,
     * and the history properties are written from the names.
     */
    private List fileHistoryMenuItems = new ArrayList();

	/**
	 * One of the OpeningActionDialog constants. validateOpeningAction takes it from the stored
	 * property or from the dialog, and performOpeningAction acts on it.
	 */
	private String openingAction = null; 
	private boolean displayOpeningActionDialog = true;


    /**
     * After a new model is created, the value 'Show first Bayesian Network' selects the first
     * child of the tree root; any other text selects the root itself. The constructor converts the
     * legacy stored values true and false into current wording.
     */
    protected String onLoadAction = "Show first Bayesian Network";

  /**
   * Task lengths below which runDDPropagation runs on the calling thread with no progress dialog.
   * Models with DD nodes use the lower threshold and so get the dialog sooner: a length of 2000
   * runs inline without DD nodes but gets a dialog with them.
   */
  public static final long TASK_LENGTH_THRESHOLD_PROP_DD = 1000;
  public static final long TASK_LENGTH_THRESHOLD_PROP_NON_DD = 3000;

	/**
	 * Read from the debug property in the constructor. When true, file opening, NPT regeneration
	 * and propagation run directly on the calling thread without a progress dialog or glass pane.
	 */
	public boolean debug = false;

    /**
     * True if the questionnaire interface needs to be updated
     */
    private boolean questionnaireDisplayNeedsRefresh = false;

    /**
     * openModel calls itself again when an Exception escapes its outer try, at most this many
     * times. numberOfOpens counts these retries across calls and goes back to zero only when the
     * limit is reached and the exception is rethrown.
     */
    private static final int NUMBER_OF_OPENS_TO_TRY=3;
    private int numberOfOpens = 0;

    public static String checker = null;
	/**
	 * Milliseconds since the epoch, taken in the constructor once the splash wait is over, stored
	 * as a double.
	 */
	public double sessionStartTime = 0.0;

    /**
     * Unlike cut, copy and delete, the paste button is a field so that limitFreeTrial can reach it
     * and disable it for trial users.
     */
    JButton paste = new JButton();
    /**
     * Toolbar buttons kept as fields so that limitFreeTrial can disable them for trial users. They
     * stay null until addJToolBarButtons runs, and limitFreeTrial skips null entries, which
     * matters because it is first called during jbInit before the toolbar exists.
     */
    ApplicationToolbar.ApplicationToolbarButton newModelButton = null;
    ApplicationToolbar.ApplicationToolbarButton openModelButton = null;
    ApplicationToolbar.ApplicationToolbarButton saveModelButton = null;
    ApplicationToolbar.ApplicationToolbarButton importModelButton = null;
    ApplicationToolbar.ApplicationToolbarButton importScenariosButton = null;
    ApplicationToolbar.ApplicationToolbarButton exportScenariosButton = null;
    ApplicationToolbar.ApplicationToolbarButton sensitivityanalysis = null;
    ApplicationToolbar.ApplicationToolbarButton multivariateanalysis = null;
    ApplicationToolbar.ApplicationToolbarButton voiAnalysis = null;
    ApplicationToolbar.ApplicationToolbarButton emLearning = null;
    ApplicationToolbar.ApplicationToolbarButton convolution = null;
    ApplicationToolbar.ApplicationToolbarButton hidAnalysis = null;
    ApplicationToolbar.ApplicationToolbarButton cloudPortal = null;

    //Application entry point
	public static void main(String[] args) {
		// If the model library folder is missing, a snapshot build running on Windows looks for an
		// installed library under Program Files on the system drive. It uses that folder only if
		// it exists and is a directory.
		if(!Files.exists(Paths.get(EXAMPLES_DIRECTORY))) {
			if("master-SNAPSHOT".equals(VersionDesktop.getVersionText()) && Environment.OS.Windows.equals(Environment.getOS())) {
				Path instDirModelLibrary = Paths.get(System.getenv("SystemDrive"), "Program Files", "weltevik.ai modeller", "Model Library");
				if(Files.exists(instDirModelLibrary) && Files.isDirectory(instDirModelLibrary)) {
					EXAMPLES_DIRECTORY = instDirModelLibrary.toString();
					Logger.log("Overriding Model Library path to: " + EXAMPLES_DIRECTORY);
				}
			}
		}

		/* Use Lm to ensure this product is licensed to the customer specified */
		Lm.verifyLicense("Weltevik Ltd", "weltevik.ai modeller", "YOUR_JIDE_LICENSE_KEY");
		// Everything from environment setup to opening the first model shares this single catch. A
		// failure shows a message, and main still goes on to the update check and to registering
		// the shutdown hook.
		try {
			//boot Environment
			Environment.initialize();
			// The English locale is set before any Swing component exists, so every dialog and
			// formatter created later uses it.
			Locale.setDefault(Locale.ENGLISH);
			LookAndFeelFactory.installDefaultLookAndFeel();
			//Set the style of the application
			LookAndFeelFactory.installJideExtension(0);
			String filename = "";
			String key = "";
			boolean showEula = true;

			final ArrayList<String> argsl = new ArrayList<>(Arrays.asList(args));
			// Java 8 and earlier report version strings such as '1.8.0_292', while Java 9 and
			// later report '9', '11' and so on, so a leading '1.' marks a pre-9 runtime.
			boolean javaVersionPre9 = System.getProperty("java.version").startsWith("1.");
			// Only on macOS with a pre-9 runtime is the argument list handed to MacUtils before
			// parsing. That is why argsl is a mutable copy rather than the original array.
			if(Environment.getOS().equals(Environment.OS.Mac) && javaVersionPre9) {
				MacUtils.waitForFileHandles(argsl);
			}
			// Launch flags that are skipped and never taken as a file path.
			final ArrayList<String> argsd = new ArrayList<>(Arrays.asList("--BK", "-BK", "--free", "-f", "-lite", "-l"));//ignore these arguments

			//decode the arguments
			for(int i=0; i<argsl.size(); i++) {
				// A 'key:' argument carries a licence key. It is applied and activated online only
				// when it is not empty and the current licence is invalid. Every other argument
				// not listed in argsd becomes the file to open, so with several paths the last one
				// wins. For example, ['-l', 'key:ABC', 'a.cmp'] gives the key 'ABC' and the
				// filename 'a.cmp'.
				if(argsl.get(i).startsWith("key:")) {
					key = argsl.get(i).substring(4);
					if(!key.isEmpty() && !Environment.getProductInstance().isLicenseValid()) {
						Environment.getProductInstance().setInfoLicenseKey(key);
						Environment.getProductInstance().activateKeyLicenseOnline();
					}
				} else if(!argsd.contains(argsl.get(i))) {//ignore arguments that are deemed to be not fit for path
					filename = argsl.get(i);
				}
			}

			//Launch the Main Frame
			MinervaMainFrame mf= new MinervaMainFrame(key,showEula, true);
			// Registering the frame here makes Logger.getTopLevelComponent, which is the dialog
			// parent used throughout this class, resolve to it.
			Logger.setTopLevelComponent(mf);

			// Reports licence-server connectivity problems only when the licence is not already
			// valid; see checkLicenseConnectionErrors.
			checkLicenseConnectionErrors(mf);

			// With no file on the command line, the stored or chosen opening action runs.
			// Otherwise the given file is opened directly, and the user is asked first only if a
			// model is already open.
			if(filename.equals("")) {//there is nothing to load on start

				mf.validateOpeningAction();

			} else {//there is file to load on appstart
				mf.openNewModelFromFile(filename);
			}
		} catch (Exception e){//if Exception thrown, show an error message

			JOptionPane.showMessageDialog(Logger.getTopLevelComponent(), "There was a problem opening the application. : "+e.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
			if (Logger.isDebugMode()) e.printStackTrace(Logger.err());

		}

		// Runs whether or not start-up succeeded. allowIgnore true honours the stored ignore
		// revision, and showNo false keeps the check silent when no update exists.
		if (UpdateHelper.isAutoUpdateCheckEnabled()) {
			MinervaMainFrame.checkForUpdates(false, true);
		}

		// The shutdown hook records the frame's screen ID, position, size and maximised state,
		// then writes the properties file. The maximised flag is true only when the extended state
		// equals MAXIMIZED_BOTH exactly. The constructor reads these values back only when the
		// restore property is true.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			MinervaMainFrame mmf = MinervaMainFrame.getInstance();
			MinervaProperties.setProperty("com.valsafen.desktop.window.s", mmf.getGraphicsConfiguration().getDevice().getIDstring());
			MinervaProperties.setProperty("com.valsafen.desktop.window.x", mmf.getX() + "");
			MinervaProperties.setProperty("com.valsafen.desktop.window.y", mmf.getY() + "");
			MinervaProperties.setProperty("com.valsafen.desktop.window.w", (int) mmf.getSize().getWidth() + "");
			MinervaProperties.setProperty("com.valsafen.desktop.window.h", (int) mmf.getSize().getHeight() + "");
			MinervaProperties.setProperty("com.valsafen.desktop.window.m", (mmf.getExtendedState() == JFrame.MAXIMIZED_BOTH) + "");
			try {
				MinervaProperties.storeProperties();
			} catch (IOException ex) {
				Logger.printThrowableIfDebug(ex);
			}
		}));
	}

  //Help | About action performed
  protected void jMenuHelpAboutMinerva_actionPerformed(ActionEvent e) {
    Calendar cal = new GregorianCalendar();
    int year = 2005;
    try {
      if (cal != null)
        year = cal.get(Calendar.YEAR);
    } catch (Exception ex) {
    }

    // Builds newline-separated plain text. It is passed to JOptionMessageHandler.wrapHTMLMessage
    // with a width of 250 before it is shown.
    StringBuffer info = new StringBuffer();

    info.append("weltevik.ai modeller").append(" ").append("");
    // The revision suffix appears only for a positive installer revision. A zero or negative
    // revision leaves just the product name on the first line.
    if(VersionInstaller.getRevision() > 0) {
      info.append(" Revision ").append(VersionInstaller.getRevision());
    }
    info.append("\n");
    
    info.append("Core revision: ").append(VersionCore.getVersionText());
    info.append("\n");
    
    info.append("API version: ").append(VersionApi.getVersionText());
    info.append("\n");
    
    info.append("Desktop revision: ").append(VersionDesktop.getVersionText());
    info.append("\n");

    info.append("\n");
    
    info.append("Operating system: ").append(System.getProperty("os.name"));
    info.append("\n");
    
    info.append("Architecture: ").append(System.getProperty("os.arch"));
    info.append("\n");
    
    info.append("Java version: ").append(System.getProperty("java.version"));
    info.append("\n");
    
    info.append("Java vendor: ").append(System.getProperty("java.vendor"));
    info.append("\n");

    info.append("\n");
    
    info.append("Working directory:");
    info.append("\n");
    
    info.append(Config.getDirectoryWorking());
    info.append("\n");

    info.append("\n");
    
    info.append("Temporary directory:");
    info.append("\n");
    
    info.append(Config.getDirectoryTempValsaFen());
    info.append("\n");

    info.append("\n");
    
    info.append("Open source and/or GNU GPL licensed software used in weltevik.ai modeller and relevant licenses can be found in:");
    info.append("\n");
    
    // Both licence paths are built by plain concatenation onto the working directory string, with
    // FILE_SEPARATOR placed only between 'lib' and the final part.
    info.append(Config.getDirectoryWorking()+"lib"+Environment.FILE_SEPARATOR+"lib");
    info.append("\n");
    
    info.append(Config.getDirectoryWorking()+"lib"+Environment.FILE_SEPARATOR+"licenses");
    info.append("\n");

    info.append("\n");
    
    info.append("Copyright Weltevik Ltd. 2002-");
    info.append(year);

    JOptionPane.showMessageDialog(
        this,
        JOptionMessageHandler.wrapHTMLMessage(info.toString(), 250),
        "About",
        JOptionPane.INFORMATION_MESSAGE, ICON_32
        );

  }

	/**
	 * Set at the top of the constructor and never cleared. Listeners, worker threads and static
	 * methods reach the frame through getInstance.
	 */
	private static MinervaMainFrame instance = null;

    /**
     * Path of the default model from properties. An empty value means there is none: the 'Create
     * New Model from Default' item is left out of the File menu, and the default opening action
     * shows an error and asks again.
     */
    private String defaultModel = "";

	public static final ImageIcon ICON_16 = new ImageIcon(
			MinervaMainFrame.class.getResource("/uk/co/weltevik/minervaapps/basicminerva/images/valsafen/icon_16x16.png"));

	public static final ImageIcon ICON_64 = new ImageIcon(
			MinervaMainFrame.class.getResource("/uk/co/weltevik/minervaapps/basicminerva/images/valsafen/icon_64x64.png"));

	/** Indicates if the Scenario Managers and Status table should be 
	 * shown.
	 */
	
	protected boolean showScenarioManagers = true;

    /** Whether the left hand panel is expanded on load*/
    protected boolean showRiskExplorerOnLoad = true;

    /** Whether the right hand monitor panel is expanded on load*/
    protected boolean showRiskGraphPanelOnLoad = true;

	/** How many Scenarios should be active at start - e.g. 0, 1, all..
	 */
	protected int numOfScenariosToActivate= 1;

	/** The default names for scenarios.
	 */
	protected List defaultScenarioNames = new ArrayList();

    /**
     * Not null while a splash window is on screen. The glass-pane listener from jbInit and the
     * View License listener both close it and set this back to null when the user clicks.
     */
    protected SplashScreen splashScreen = null;

	/**
	 * The JVM working directory at start. It is also handed to FileHandler as its first current
	 * directory.
	 */
	protected String startDir = "";

	/**
	 * Reads the display settings from properties, keeps the splash on screen for a minimum time,
	 * builds the GUI through setMode and jbInit, then works out and applies the window bounds. The
	 * model-dependent controls start disabled because no model is open yet.
	 */
	public MinervaMainFrame(String inArgsString, boolean showEulaIfRequired, boolean showSplashScreen) throws Exception {
		super();
		// instance is set before anything else, so the product-instance callback and the listeners
		// created below can reach this frame through getInstance during construction.
		instance = this;
		setIconImages(Arrays.asList(new Image[]{ICON_16.getImage(), ICON_32.getImage(), ICON_64.getImage()}));
		
		//need to listen for window events - esp. windowClosing
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// Size of the primary screen. The default window size is worked out from it, even when the
		// window is then placed on another screen.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		startDir = System.getProperty("user.dir");
		FileHandler.setCurrentDir(startDir);

		String tempstr = uk.co.weltevik.minerva.util.io.MinervaProperties
				.getProperty("uk.co.weltevik.minerva.showScenarioManagers", "true");
		// new Boolean(String) is true only for 'true', ignoring case. Any other text, including a
		// typo or an empty value, reads as false.
		this.showScenarioManagers = new Boolean(tempstr).booleanValue();

		tempstr = uk.co.weltevik.minerva.util.io.MinervaProperties
				.getProperty("uk.co.weltevik.minerva.showEntireModelOnLoad", "Show first Bayesian Network");
		// Stored values naming a 'Risk Object' are mapped to the current wording. The legacy
		// values 'true' and 'false' become 'Show Model' or 'Show first Bayesian Network' and are
		// written back, so later runs read the new text.
		tempstr = tempstr.replace("Show first Risk Object", "Show first Bayesian Network");
		if (tempstr.equalsIgnoreCase("true")){
			this.onLoadAction = "Show Model";
			uk.co.weltevik.minerva.util.io.MinervaProperties.setProperty("uk.co.weltevik.minerva.showEntireModelOnLoad", "Show Model");
		}else if (tempstr.equalsIgnoreCase("false")){
			this.onLoadAction = "Show first Bayesian Network";
			uk.co.weltevik.minerva.util.io.MinervaProperties.setProperty("uk.co.weltevik.minerva.showEntireModelOnLoad", "Show first Bayesian Network");
		}else{
			this.onLoadAction = tempstr;
		}
			
		tempstr = uk.co.weltevik.minerva.util.io.MinervaProperties
				.getProperty("uk.co.weltevik.minerva.showRiskExplorerOnLoad", "true");
		this.showRiskExplorerOnLoad = new Boolean(tempstr).booleanValue();
		
		tempstr = uk.co.weltevik.minerva.util.io.MinervaProperties
				.getProperty("uk.co.weltevik.minerva.showRiskGraphPanelOnLoad", "true");
		this.showRiskGraphPanelOnLoad = new Boolean(tempstr).booleanValue();		

		tempstr = uk.co.weltevik.minerva.util.io.MinervaProperties
				.getProperty("uk.co.weltevik.minerva.defaultScenariosForNewModel", "");
		// Comma-separated scenario names: 'Base,Test' gives ['Base', 'Test']. StringTokenizer
		// skips empty tokens, so 'Base,,Test' gives the same two names and an empty property gives
		// an empty list.
		StringTokenizer st = new StringTokenizer(tempstr, ",");

		while (st.hasMoreTokens()) {
			String scen = st.nextToken();
			this.defaultScenarioNames.add(scen);
		}

		tempstr = uk.co.weltevik.minerva.util.io.MinervaProperties
				.getProperty("uk.co.weltevik.minerva.numScenariosToActivateOnLoad", "1");
		// A non-numeric value makes new Integer throw NumberFormatException. That aborts the
		// constructor and ends up in main's catch.
		this.numOfScenariosToActivate = new Integer(tempstr).intValue();

		defaultModel = uk.co.weltevik.minerva.util.io.MinervaProperties.getProperty("uk.co.weltevik.minerva.defaultModel",
				"");
		// The splash object is created even when showSplashScreen is false, so the later close
		// call always has an object to act on.
		this.splashScreen = new SplashScreen();

		boolean quickStart = false;
		// The product instance calls back into limitFreeTrial(true) through getInstance. This
		// works only because instance was set at the top of the constructor.
		Environment.getProductInstance().setCallback(() -> getInstance().limitFreeTrial(true));
		
		if (showSplashScreen) {
			this.splashScreen.setVisible(true);
		
			// Minimum splash time is 10 s for a free or timed trial and 3 s otherwise. Only the
			// licensed branch reads the quick-start property, so quick start can never skip the
			// wait during a trial.
			int targetWait = 0;
			if (Environment.getProductInstance().isFreeTrial()) {
				targetWait = 10000;
			}else if (Environment.getProductInstance().isTimedTrial()) {
				targetWait  = 10000;
			}else{
				targetWait = 3000;
				quickStart = new Boolean(uk.co.weltevik.minerva.util.io.MinervaProperties.getProperty("uk.co.weltevik.minerva.qs", "true")).booleanValue();
			}
			if (!quickStart) {
				long t0 = System.currentTimeMillis();
				long t1 = 0;
				// Waits by repeatedly reading the clock until targetWait milliseconds have passed.
				// The thread running the constructor is held for the whole time.
				do {
					t1 = System.currentTimeMillis();
				} while ((t1 - t0) < targetWait); //at least show the splash screen for 3 seconds or (if free trial or timed trial) 10 seconds
			}
	
		}
		
		this.sessionStartTime = System.currentTimeMillis();
		
		this.debug = new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.debug", "false"));

		// setMode must run before jbInit, because setUpMenus, called from jbInit, reads editable
		// to decide which File items appear.
		setMode();
		
		jbInit();

		// Read after jbInit, but the exit handler only reads the flag when the user actually
		// exits, so the order has no effect.
		this.promptOnExit = new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.promptOnExit", "true")).booleanValue();

		double width = screenSize.getWidth();
		double height = screenSize.getHeight();
			// ID of the screen the frame is on now. It is replaced by the stored ID when bounds
			// are restored.
			String screenName = getGraphicsConfiguration().getDevice().getIDstring();
			
			int windowX = 0;
			int windowY = 0;
			// Screens 1280 pixels wide or narrower start maximised. Default size by screen width:
			// over 1680 subtracts 1000 by 500, 1081 to 1680 subtracts 500 by 200, anything else
			// subtracts 30 by 30. For example, 1920x1080 gives 920x580 at x=(1920-920)/2=500.
			boolean maximised = width <= 1280;
			int windowWidth;
			int windowHeight;
			if (width > 1680) {
				windowWidth = new Double(width - 1000).intValue();
				windowHeight = new Double(height - 500).intValue();
			}else {
				if (width > 1080 && width <= 1680) {
					windowWidth = new Double(width - 500).intValue();
					windowHeight = new Double(height - 200).intValue();
				}else{
					windowWidth = new Double(width - 30).intValue();
					windowHeight = new Double(height - 30).intValue();
				}
			}
			// The window is centred horizontally. y is 100 on screens wider than 1080 pixels and 0
			// otherwise.
			if (width > 1080) {
				windowX = (screenSize.width - windowWidth) / 2;
				windowY = 100;
			}else {
				windowX = (screenSize.width - windowWidth) / 2;
				windowY = 0;
			}
				
			//window bounds
			boolean restore = Boolean.valueOf(MinervaProperties.getProperty("com.valsafen.desktop.window.r", "false"));
			if (restore) {
				screenName = MinervaProperties.getProperty("com.valsafen.desktop.window.s", screenName);
				windowX = Integer.valueOf(MinervaProperties.getProperty("com.valsafen.desktop.window.x", windowX + ""));
				windowY = Integer.valueOf(MinervaProperties.getProperty("com.valsafen.desktop.window.y", windowY + ""));
				windowWidth = Integer.valueOf(MinervaProperties.getProperty("com.valsafen.desktop.window.w", windowWidth + ""));
				windowHeight = Integer.valueOf(MinervaProperties.getProperty("com.valsafen.desktop.window.h", windowHeight + ""));
				maximised = Boolean.valueOf(MinervaProperties.getProperty("com.valsafen.desktop.window.m", maximised + ""));
			}

			//pick the screen to place the window on
			GraphicsDevice screen = JSONGraphicsManipulator.WindowSettings.setPreferredScreen(screenName);
			Rectangle screenBounds = screen.getDefaultConfiguration().getBounds();
			Rectangle screenUsable = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			if (maximised) {
				this.setExtendedState(MAXIMIZED_BOTH);
			}else {
				//keep the window inside the usable screen area, moving it left/up or shrinking it if needed
				Point screenRightBottom = new Point(screenBounds.x + screenUsable.width, screenBounds.y + screenUsable.height);
				windowX = Math.max(screenBounds.x, windowX);
				int widthClipped = screenRightBottom.x - windowX;
				if (widthClipped < windowWidth) {
					if (screenRightBottom.x - windowWidth >= screenBounds.x) {
						windowX = screenRightBottom.x - windowWidth;
					}else {
						windowX = screenBounds.x;
						windowWidth = screenUsable.width;
					}
				}
				// The same rule applies vertically: the window is moved up to fit, or pinned to
				// the top and shrunk to the usable height.
				int heightClipped = screenRightBottom.y - windowY;
				if (heightClipped < windowHeight) {
					if (screenRightBottom.y - windowHeight >= screenBounds.y) {
						windowY = screenRightBottom.y - windowHeight;
					}else {
						windowY = screenBounds.y;
						windowHeight = screenUsable.height;
					}
				}
			}
			//window bounds up to this point
			
	
		changeMenuItemsForModel(false);
		// Every model-dependent menu item and toolbar button starts disabled because no model is
		// open yet.
		changeToolbarButtonsForModel(false);
		// Without quick start there is a further 3-second pause, on top of the splash wait above.
		if (!quickStart) {
			Thread.sleep(3000);
		}
		this.splashScreen.close();
		this.splashScreen = null;
		
		this.validate();
		
		// The bounds are applied after setVisible, because getInsets reports the native border
		// sizes only once the frame has a native peer.
		this.setVisible(true);
		// A window touching the left edge is moved left by the left inset. One touching the right
		// edge is moved right by the right inset, and one touching the bottom grows by the bottom
		// inset, so the visible content reaches the screen edge.
		if (!maximised) {
			//compensate for the window borders when the window touches a screen edge
			if (windowX == 0)
				windowX -= getInsets().left;
			else if (windowX+windowWidth == screenUsable.x+screenUsable.width)
				windowX += getInsets().right;
				if (windowY+windowHeight == screenUsable.y+screenUsable.height)
					windowHeight += getInsets().bottom;
			this.setLocation(windowX, windowY);
		
		}
			
		this.setSize(windowWidth, windowHeight);
		
		// For a maximised window, location 0,0 and MAXIMIZED_BOTH are applied again after the
		// setSize call above.
		if (maximised) {
			this.setLocation(0, 0);
			this.setExtendedState(MAXIMIZED_BOTH);
		}
		
		BadHackMediator.init(this);
		
		addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                moveChildFramesToFront();
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                // Do nothing
            }
        });

	}

	/**
	 * For each visible HIDSolverDialog, switches always-on-top on and off again to raise it once,
	 * requests focus for it, then iconifies this frame. It runs on every focus gain, so clicking
	 * the main window while such a dialog is open minimises the frame and leaves the dialog in
	 * front.
	 */
	private void moveChildFramesToFront() {
        for (Window win : Window.getWindows()) {
            if (win.isVisible()) {
                if (win instanceof HIDSolverDialog)
                {
	                // Setting always-on-top and clearing it straight away lifts the window above
	                // the others without keeping it pinned there.
	                win.setAlwaysOnTop(true);
	                win.requestFocus();
	                win.setAlwaysOnTop(false);
	                setState(ICONIFIED);
                }
            }
        }
    }

	/** The display name of the application, used in the title and status bar.
	 * 
	 */
	protected String applicationDisplayName = ""; 
    /**
     * The single open model, or null. Every new, open, close and learning-refresh path replaces
     * it, and this frame must be registered as a listener of whatever is stored here. closeModel
     * removes the listener and destroys the model.
     */
    protected Model currentModel = null;

    /**
     * Component initialization.
     *
     * @throws Exception Exception
     */
    protected void jbInit() throws Exception {
        contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(borderLayout1);
        // applicationDisplayName is still empty at this point. limitFreeTrial may replace it for
        // certain licence types and then sets the title itself.
        this.setTitle(applicationDisplayName);
        jColorChooser = new JColorChooser(Color.WHITE);
        jColorChooser.setName("The mmf color chooser");
        // Fills monitorDefaults with the global graph settings. closeModel calls this again, so
        // each model starts from the same values.
        setUpMonitorDefaults();

        statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
        statusBar.setText(" ");
        jMenuHelp.setText("Help");
        jMenuHelp.setMnemonic(KeyEvent.VK_H);
        jMenuHelpAboutMinerva.setText("About weltevik.ai modeller");
        jMenuHelpAboutMinerva.setMnemonic(KeyEvent.VK_A);
        jMenuHelpAboutMinerva.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuHelpAboutMinerva_actionPerformed(e);
            }
        });

        jMenuHelpWebsite.setText("Visit weltevik.ai");
        jMenuHelpWebsite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    BrowserControl.displayURL("https://www.weltevik.ai");
                } catch (BrowserControlException bce) {
                    JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
                            "Could not open https://www.weltevik.ai",
                            "IO Error", JOptionPane.ERROR_MESSAGE);
                    bce.printStackTrace(Logger.err());
                }
            }
        });

        jMenuHelpPortal.setText("Visit Cloud Services Portal");
        jMenuHelpPortal.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    BrowserControl.displayURL("https://portal.weltevik.ai");
                } catch (BrowserControlException bce) {
                    JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
                            "Could not open https://portal.weltevik.ai",
                            "IO Error", JOptionPane.ERROR_MESSAGE);
                    bce.printStackTrace(Logger.err());
                }
            }
        });

        jMenuFile.setText("File");
        jMenuFile.setMnemonic(KeyEvent.VK_F);
        jMenuTools.setText("Tools");
        jMenuTools.setMnemonic(KeyEvent.VK_T);
        // Each time the Tools menu opens, the Clear Entered Cases submenu is rebuilt from the
        // current model's networks, so it never lists networks from an earlier model.
        jMenuTools.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                jMenuTools_menuEventPerformed(e);
            }

            public void menuDeselected(MenuEvent e) {}

            public void menuCanceled(MenuEvent e) {}
        });

        jMenuExportToXML.setText("Export Model");
        jMenuExportToXML.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuExportToXML(e);
            }
        });

        jMenuExportToJSON.setText("Export Model with options");
        // Export with options. The folder comes from the model export property, falling back to
        // the home folder from Config. The default name is the current file's path without its
        // extension, or a fixed name for an unsaved model. The chosen folder is written back to
        // the property before ModelExportDialog receives the target path.
        jMenuExportToJSON.addActionListener(e -> {
            if (currentModel == null) {
                JOptionPane.showMessageDialog(getInstance(),
                        "Please open a model before attempting to export.",
                        "Export Model Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            String dirPath = MinervaProperties.getProperty("uk.co.weltevik.miverva.modelExportDir", Config.getDirectoryHomeValsaFen());
            String defaultName = "New Model (Cloud)";

            if (!currentModel.getFilePathAbsolute().isEmpty()) {
                defaultName = FileHandler.removeFileExtension(currentModel.getFilePathAbsolute());
            }
            ValsaFenFileChooser afc = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Save, dirPath, defaultName);

            afc.addFileFilter("ValsaFen 10 JSON with Options", new String[]{"json"});
            afc.setAcceptAllFileFilterUsed(false);
            File fileSelected = afc.getFile();
            if (fileSelected == null) {
                return;
            }
            String file2save = fileSelected.getAbsolutePath();
            MinervaProperties.setProperty("uk.co.weltevik.miverva.modelExportDir", fileSelected.getParentFile().getAbsolutePath());
            new ModelExportDialog(file2save);
        });

        jMenuItemExit.setText("Exit");
        jMenuItemExit.setMnemonic(KeyEvent.VK_X);
        // Exit uses Ctrl+Shift+W because Ctrl+W on its own is bound to Close Model below.
        jMenuItemExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
                ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
        jMenuItemExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuItemExit_actionPerformed(e);
            }
        });

        // setUpHelpMenu runs before the website, portal and About items are added, so those three
        // appear after the manual and licence entries.
        setUpHelpMenu();

        jMenuCalculate.setText("Calculate");
        jMenuCalculate.setMnemonic(KeyEvent.VK_C);
        jMenuRecalculateAllFormulae.setText("Re-calculate all NPTs for Expressions");
        jMenuRecalculateAllFormulae.setMnemonic(78); //N
        jMenuRecalculateAllFormulae.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuRecalculateAllFormulae_actionPerformed(e);
            }
        });
        // Each stored history entry calls reconfigureFileMenu, so the File menu is already filled
        // once before setUpMenus rebuilds it further down.
        loadFileHistory();
        jMenuHelp.add(jMenuHelpWebsite);
        jMenuHelp.add(jMenuHelpPortal);
        jMenuHelp.add(jMenuHelpAboutMinerva);
        // Exit is added now. setUpMenus gathers the File menu's current components, this item
        // included, and adds them back after its own entries.
        jMenuFile.add(jMenuItemExit);

        jMenuBar.add(jMenuFile);
        jMenuBar.add(jMenuTools);
        jMenuBar.add(jMenuCalculate);
        jMenuBar.add(jMenuHelp);
        this.setJMenuBar(jMenuBar);
        contentPane.add(statusBar, BorderLayout.SOUTH);

        // The split pane is created here only if it does not exist yet. setUpAndSizePanels has the
        // same guard, so whichever runs first creates it.
        if (splitPane == null) {
            splitPane = new VerticalSplitPaneGC();
            splitPane.setBackground(Color.white);
            getContentPane().add(splitPane, BorderLayout.CENTER);
            splitPane.resizeContents();
        }

        //Add the toolbar
        toolBar = new ApplicationToolbar(applicationDisplayName + " Standard Toolbar");
        // addJToolBarButtons needs toolBar to exist, and it also registers this frame as the
        // toolbar's listener.
        this.addJToolBarButtons();
        // The main toolbar goes NORTH and the editing toolbar SOUTH of a single panel at
        // PAGE_START, with a one-pixel strut on each side.
        JPanel toolBarPanels = new JPanel(new BorderLayout());
        getContentPane().add(toolBarPanels, BorderLayout.PAGE_START);
        toolBarPanels.add(toolBar, BorderLayout.NORTH);

        //Add the modify toolbar
        modifyBar = new JToolBar(applicationDisplayName + " Editing Toolbar");
        // addModifyBarButtons creates propertiesBtn and the other node buttons.
        // setNodeButtonsEnabled, which closeModel calls, needs them to exist.
        this.addModifyBarButtons();
        toolBarPanels.add(modifyBar, BorderLayout.SOUTH);
        toolBarPanels.add(Box.createHorizontalStrut(1), BorderLayout.WEST);
        toolBarPanels.add(Box.createHorizontalStrut(1), BorderLayout.EAST);

        jMenuCreateNew.setText("Create New Model");
        // The numeric mnemonics in this method are character codes of letters: 78 is N, 68 D, 79
        // O, 67 C, 77 M, 69 E, 72 H, 65 A.
        jMenuCreateNew.setMnemonic(78);
        jMenuCreateNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                ActionEvent.CTRL_MASK));
        jMenuCreateNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuCreateNew_actionPerformed(e);
            }
        });

        jMenuCreateNewFromDefault.setText("Create New Model from Default");
        jMenuCreateNewFromDefault.setMnemonic(68);
        jMenuCreateNewFromDefault.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,
                ActionEvent.CTRL_MASK));
        jMenuCreateNewFromDefault.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuCreateNewFromDefault_actionPerformed(e);
            }
        });

        jMenuModelProperties.setText("Model Properties");
        jMenuModelProperties.setMnemonic(80);//P
        jMenuModelProperties.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuModelProperties_actionPerformed(e);
            }
        });
        jMenuOpenNewModelFromFile.setText("Open Model");
        jMenuOpenNewModelFromFile.setMnemonic(79);
        jMenuOpenNewModelFromFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                ActionEvent.CTRL_MASK));
        jMenuOpenNewModelFromFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuOpenNewModelFromFile_actionPerformed(e);
            }
        });
        jMenuOpenExampleModelFromFile.setText("Open Model Library");
        jMenuOpenExampleModelFromFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuOpenExampleModelFromFile_actionPerformed(e);
            }
        });
        jMenuCloseModel.setText("Close Model");
        jMenuCloseModel.setMnemonic(67);
        jMenuCloseModel.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
                ActionEvent.CTRL_MASK));
        jMenuCloseModel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jMenuCloseModel_actionPerformed(e);

            }
        });
        jMenuAddModelFromFile.setText("Import Model");
        jMenuAddModelFromFile.setMnemonic(73);//I
        jMenuAddModelFromFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I,
                ActionEvent.CTRL_MASK));
        jMenuAddModelFromFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuAddModelFromFile_actionPerformed(e);
            }
        });

        jMenuSaveModelToFile.setText("Save Model");
        // Both save items start disabled, and changeMenuItemsForModel sets them together with the
        // other model items.
        jMenuSaveModelToFile.setEnabled(false);
        jMenuSaveModelToFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuSaveModelToFile_actionPerformed(e);
            }
        });
        jMenuSaveModelToFile.setMnemonic(83);//S
        jMenuSaveModelToFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                ActionEvent.CTRL_MASK));
        jMenuSaveModelAsCmpToFile.setText("Save Model As");
        jMenuSaveModelAsCmpToFile.setEnabled(false);
        jMenuSaveModelAsCmpToFile.setMnemonic(65);//A
        jMenuSaveModelAsCmpToFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuSaveModelAsCmpToFile_actionPerformed(e);
            }
        });
        jMenuImportScenarios.setText("Import Cases");
        jMenuImportScenarios.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuImportScenarios_actionPerformed(e);
            }
        });
        jMenuImportScenarios.setMnemonic(77);

        jMenuExportScenarios.setText("Export Cases");
        jMenuExportScenarios.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuExportScenarios_actionPerformed(e);
            }
        });
        jMenuExportScenarios.setMnemonic(69);

        jMenuRunCalculate.setText("Run Calculation");
        jMenuRunCalculate.setMnemonic(82);//R
        jMenuRunCalculate.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                ActionEvent.CTRL_MASK));
        jMenuRunCalculate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuRunCalculate_actionPerformed(e);
            }
        });
        jMenuProperties.setText("Application Properties");
        jMenuProperties.setMnemonic(80);

        jMenuProperties.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuProperties_actionPerformed(e);
            }
        });
        // ap ends up equal to the stored autoPropagate flag, because it is reassigned only when
        // the flag reads true.
        Boolean ap = false;
        if (new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.autoPropagate", "false")))
            ap = new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.autoPropagate", "false"));
        jMenuAutoCalculation.setSelected(ap);
        jMenuAutoCalculation.setMnemonic(65);
        jMenuAutoCalculation.setText("Auto Calculation");
        jMenuAutoCalculation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuAutoCalculation_actionPerformed(e);
            }

        });
        jMenuSensitivityAnalysis.setText("Sensitivity Analysis");
        jMenuSensitivityAnalysis.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                displaySensitivityAnalysis();
            }

        });
        jMenuMultivariateAnalysis.setText("Multivariate Analysis");
        jMenuMultivariateAnalysis.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                displayMultivariateAnalysis();

            }

        });
        jMenuConvolution.setText("Compound Sum Analysis");

        jMenuConvolution.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    displayConvolution();
                } catch (Exception ex) {
                    Logger.printThrowableIfDebug(ex);
                }
            }

        });
        jMenuVoiAnalysis.setText("Value of Information Analysis");
        jMenuVoiAnalysis.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                displayVoIAnalysis();

            }

        });
        jMenuHidAnalysis.setText("Hybrid Influence Diagram");
        jMenuHidAnalysis.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                displayHidAnalysis();

            }

        });
        // This item is created and wired here, but setUpMenus adds it to the Calculate menu only
        // when the enableNonDDPropagation property is true.
        jMenuRunDDCalculate.setText("Run Old nonDD propagation");
        jMenuRunDDCalculate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuRunOldNonDDCalculate_actionPerformed(e);
            }
        });
        jMenuClearData.setText("Clear Entered Cases");
        jMenuClearData.setMnemonic(68);

        jMenuChangeProperties.setText("Change Properties");

        jMenuItemPropertyNumberOfDDIterations.setText("Number of Dynamic Discretisation Intervals");
        jMenuItemPropertyNumberOfDDIterations.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuItemPropertyNumberOfDDIterations_actionPerformed(e);
            }
        });


        jMenuItemPropertyNPTSampleSize.setText("Number for samples for NPT generator");
        jMenuItemPropertyNPTSampleSize.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuItemPropertyNPTSampleSize_actionPerformed(e);
            }
        });

        jMenuItemExportCSV.setText("Generate CSV Report");
        jMenuItemExportCSV.setMnemonic(67);
        jMenuItemExportCSV.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8,
                ActionEvent.CTRL_MASK));
        jMenuItemExportCSV.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuItemExportCSV_actionPerformed(e);
            }
        });

        jMenuItemGenerateReport.setText("Generate HTML Report");
        jMenuItemGenerateReport.setMnemonic(72);
        jMenuItemGenerateReport.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7,
                ActionEvent.CTRL_MASK));
        jMenuItemGenerateReport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JMenuGenerateReport_actionPerformed(e);
            }
        });

        jMenuLearningEM.setText("Learning from Data");
        jMenuLearningEM.setMnemonic(69);

        jMenuLearningEM.addActionListener((e) -> {
            displayEM();
        });

        //Add short cut keys for the search dialog
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F3"),
                "findNext");
        // F3 and Shift+F3 are bound on the root pane with WHEN_IN_FOCUSED_WINDOW. From anywhere in
        // the frame they repeat the last search forwards (1) or backwards (-1).
        rootPane.getActionMap().put("findNext", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SearchDialog.getInstance().findButtonPressed(1);
            }
        });

        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK),
                "findPrevious");
        rootPane.getActionMap().put("findPrevious", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SearchDialog.getInstance().findButtonPressed(-1);

            }
        });

        setUpMenus();

        // While a splash window exists, a mouse release on the glass pane re-enables the frame,
        // closes the splash and hides the glass pane. The wait cursor is set again for the next
        // time the glass pane is shown.
        getGlassPane().addMouseListener(new MouseAdapter() {

            public void mouseReleased(MouseEvent e) {

                if (splashScreen != null) {
                    MinervaMainFrame.getInstance().setEnabled(true);
                    splashScreen.close();
                    splashScreen = null;
                    getGlassPane().setVisible(false);
                    getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                }
            }
        });
        // The glass pane is shown during long tasks, so it carries the wait cursor from the start.
        getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        //this is to close the tool properly
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // Closing the window takes the same path as File > Exit, which may ask for confirmation
        // and calls System.exit itself. The DO_NOTHING_ON_CLOSE setting above stops Swing from
        // hiding the frame before the user answers.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                jMenuItemExit_actionPerformed(null);
            }
        });

        // Every hour, for free-trial products only, the trial limits are applied again to every
        // open diagram. The thread loops forever and ignores interrupts, and the exit handler ends
        // the JVM with System.exit.
        int hour = 60 * 60 * 1000;
        Thread timerThread = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(hour);
                } catch (InterruptedException ex) {
                }

                if (!Environment.getProductInstance().isFreeTrial()) {
                    continue;
                } else {
                    limitFreeTrial(true);
                }
            }

        });
        timerThread.start();
    }

    /**
     * Product folder in the user's home. MODEL_HELP_FILE and EXAMPLES_FILE are built under it, and
     * loadProperties creates it when it is missing.
     */
    public static final String APPLICATION_DIRECTORY = System.getProperty("user.home") + System.getProperty("file.separator") + "weltevik.ai modeller";
    /**
     * User manual PDF in the working directory. F1, the Help toolbar button and the help opening
     * action all open it.
     */
    public static final String TOOL_HELP_FILE = Paths.get(Config.getDirectoryWorking()).resolve("weltevik.ai modeller user manual.pdf").toString();

    /**
     * The filename currently associated with the model, or <code>null</code> if
     * no model is loaded
     */
    protected String modelFileName = null;

    /**
     * Closes any open model, creates an empty model with 'all' passed to createEmptyModel, listens
     * to it, enables the model controls and builds the panes, then selects the first network or
     * the root according to onLoadAction. Create New Model and the new Model toolbar button both
     * arrive here.
     */
    public Model createAndOpenNewModel() throws ModelException {
        closeModel();
        if (currentModel!=null)
            currentModel.destroy();

        //--Create the new model.
        currentModel = Model.createEmptyModel("all");

        //--Register as a model listener.
        currentModel.addModelListener(this);
        
        //Configure user and administrator GUI if this is a user-level model
        changeMenuItemsForModel(true);
        //Configure user GUI if this is a user-level model
        changeToolbarButtonsForModel(true);
        
        //--Notify the window.
        setTitle(this.applicationDisplayName);
        // The panes must exist before configureVisibilityOfLeftAndRightPanels and the tree
        // selection below, both of which use leftPane and rightPane.
        setUpAndSizePanels();
        this.getContentPane().validate();
        configureVisibilityOfLeftAndRightPanels();

        //--Select first child on the root node.
        if (onLoadAction.equalsIgnoreCase("Show first Bayesian Network"))
        	leftPane.selectFirstChildOfRoot();
        //--In case we are using a default Model with nothing in it.
        else
        	leftPane.selectRoot();

        return currentModel;
    }

    /**
     * Builds a new ObjectDefaults holding the global monitor graph settings. A new object is made
     * each time, so anything still holding the old one keeps the old values. The right pane
     * receives the new object only when setUpAndSizePanels creates it.
     */
    private void setUpMonitorDefaults(){
        this.monitorDefaults = new ObjectDefaults();
        this.monitorDefaults.setName("Global Settings");
        monitorDefaults.addDefaultToMap("Visible legend", new Boolean(false));
        monitorDefaults.addDefaultToMap("Visible grid", new Boolean(false));
        monitorDefaults.addDefaultToMap("Small data set size", new Integer(8));
        monitorDefaults.addDefaultToMap("Graph type -small dataset", new Integer(2));
        monitorDefaults.addDefaultToMap("Graph type -large dataset", new Integer(2));
        monitorDefaults.addDefaultToMap("Graph type -multiple datasets", new Integer(2));
        monitorDefaults.addDefaultToMap("min Y", new Double(0));
        monitorDefaults.addDefaultToMap("lock min Y", new Boolean(true));
        monitorDefaults.addDefaultToMap("transparancy", new Double(1));
        monitorDefaults.addDefaultToMap("plottype", new Integer(0));
        monitorDefaults.addDefaultToMap("Continuous X Axis", new Boolean(false));
        monitorDefaults.addDefaultToMap("Display Mean", new Boolean(false));
        monitorDefaults.addDefaultToMap("Display Median", new Boolean(false));
        monitorDefaults.addDefaultToMap("Display Lower Percentile", new Boolean(false));
        monitorDefaults.addDefaultToMap("Lower Percentile", new Double(25));
        monitorDefaults.addDefaultToMap("Display Upper Percentile", new Boolean(false));
        monitorDefaults.addDefaultToMap("upper Percentile", new Double(75));
        monitorDefaults.addDefaultToMap("Log Plot", new Boolean(false));
        monitorDefaults.addDefaultToMap("Number Mask", new String("##0.##E0"));
        monitorDefaults.addDefaultToMap("Treat min max x as percentile", new Boolean(false));
        monitorDefaults.addDefaultToMap("Graph type -single datapoint", new Integer(2));
        monitorDefaults.addDefaultToMap("Space Taken By Graph", new Double(0.5));
        monitorDefaults.addDefaultToMap("Display SD", new Boolean(false));
        monitorDefaults.addDefaultToMap("Display Variance", new Boolean(false));
        monitorDefaults.addDefaultToMap("Display Entropy", new Boolean(false));
        monitorDefaults.addDefaultToMap("Unknown", new String("scenarioName"));
        monitorDefaults.addDefaultToMap("hgraph decimal places", new Integer(3));
        monitorDefaults.addDefaultToMap("hgraph percentage", new Boolean(true));
        monitorDefaults.addDefaultToMap("hgraph min threshold display", new Double(0.01));
        monitorDefaults.addDefaultToMap("transparancy", new Double(0.5));

        monitorDefaults.removeKey("max Y");
        monitorDefaults.removeKey("min X");
        monitorDefaults.removeKey("max X");
    }

    /**
     * Makes sure the product folder exists, then loads the properties. If the first load fails and
     * the home folder has no copy yet, the copy from the installation directory is copied there
     * before one retry. Any exception is logged and otherwise ignored.
     */
    private void loadProperties(){
        try{
        	File homePath = new File(this.APPLICATION_DIRECTORY);
        	// mkdir creates only the last folder of the path, so the user's home directory must
        	// already exist.
        	if (!homePath.isDirectory()) homePath.mkdir();
        	boolean loaded = MinervaProperties.loadProperties();
        	if (!loaded) {
        		File installMP = new File(MinervaProperties.DEFAULT_FILENAME);
        		File homeMP = new File(this.APPLICATION_DIRECTORY + MinervaProperties.DEFAULT_FILENAME);
        		if (!homeMP.exists() && installMP.exists()) {
        			// no properties file in the home directory yet: copy the template from the installation directory
        			GenericHelper.copyFile(installMP, homeMP);
        		} 
        		Logger.out().println("Attempting to load Properties again.");
        		 MinervaProperties.loadProperties(); // try again
        	}
        }catch(Exception e){
            Logger.out().println("Error Loading Properties File.");
            e.printStackTrace(Logger.err());
        }
    }

    /**
     * Decides what to do at start-up when no file was given on the command line. A stored action
     * outside the known set is discarded. The dialog is shown when no action is stored or the
     * display flag is true, so a stored last-file action with the flag false runs without any
     * dialog.
     */
    private void validateOpeningAction(){
        this.openingAction = MinervaProperties.getProperty("uk.co.weltevik.minerva.openingAction");
        this.displayOpeningActionDialog = new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.displayOpeningActionDialog","true")).booleanValue();
        if(this.openingAction != null && !(this.openingAction.equals(OpeningActionDialog.OPENING_NO_ACTION) ||
        		this.openingAction.equals(OpeningActionDialog.OPENING_DEFAULT) ||
        		this.openingAction.equals(OpeningActionDialog.OPENING_FILE) ||
        		this.openingAction.equals(OpeningActionDialog.OPENING_LAST) ||
        		this.openingAction.equals(OpeningActionDialog.OPENING_NEW) ||
        		this.openingAction.equals(OpeningActionDialog.OPENING_EXAMPLE) ||
        		this.openingAction.equals(OpeningActionDialog.VIEW_HELP)
        		))
        	this.openingAction = null;
        if(this.openingAction == null || this.openingAction.length()==0 || this.displayOpeningActionDialog)
        	this.openingAction = getOpeningAction();
        performOpeningAction();
    }

    /**
     * Shows the modal opening dialog. The default-model choice is offered only when defaultModel
     * is set, and the last-file choice only when a history exists. For a non-empty result, the
     * display flag is stored as the opposite of the 'always perform' box, and the action is stored
     * only when that box was ticked.
     */
    private String getOpeningAction(){
    	boolean def = false;
    	if (this.defaultModel !=  null && !this.defaultModel.equalsIgnoreCase("")) 
    		def = true;
    	boolean lastFile = false;
    	if(this.fileHistoryMenuItems.size()>0)
    		lastFile = true;
        OpeningActionDialog openingActionDialog = new OpeningActionDialog(def, lastFile);
        //--Returns only when the dialog has been closed.
        openingActionDialog.showModal(this);
        String action = openingActionDialog.getResult();
        boolean alwaysPerformAction = openingActionDialog.isPerformSameAction();
        // Free-trial users who close the dialog or pick the empty choice get no action instead of
        // a new model, and nothing is written to properties.
        if (ProductInstance.getInstance().isFreeTrial() && (action == null || "".equals(action))) {
        	return OpeningActionDialog.OPENING_NO_ACTION;
        }
        //User chose the new model action.
        if(action != null && action.equals(""))
            action = OpeningActionDialog.OPENING_NEW;
        else{
            try{
                boolean displaydialog = true;
                // Ticking 'always perform' turns the dialog off for later starts.
                if (alwaysPerformAction) displaydialog = false;
                MinervaProperties.setProperty("uk.co.weltevik.minerva.displayOpeningActionDialog",(new Boolean(displaydialog)).toString());
            }catch(Exception e){
                JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
                                              "Error saving display opening action dialog flag.",
                                              "Error",
                                              JOptionPane.ERROR_MESSAGE);
            }

            if(alwaysPerformAction){
                try{
                    MinervaProperties.setProperty("uk.co.weltevik.minerva.openingAction", action);
                }catch(Exception e){
                    JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
                                                  "Error saving default opening action.",
                                                  "Error",
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        return action;
    }

    /**
     * Runs the chosen opening action with the glass pane shown and returns after the first
     * matching branch; the finally block hides the glass pane again. The default and last-file
     * branches ask again and call themselves when their entry is missing. The no-action value
     * matches no branch and simply returns.
     */
    private void performOpeningAction(){
    	try{
    		this.getGlassPane().setVisible(true);

		    if(openingAction.equals(OpeningActionDialog.OPENING_DEFAULT)){
		        if(this.defaultModel == null || this.defaultModel.equalsIgnoreCase("")){
		            JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
		                                          "The Default Model entry can not be found please\nselect your opening action again.",
		                                          "Entry Not Found",
		                                          JOptionPane.ERROR_MESSAGE);
		            openingAction = getOpeningAction();
		            performOpeningAction();
		        }else{
		            //--Try to load the model.
		            try{
		                // With a model open, only Cancel keeps it. Any other answer, including
		                // closing the dialog, goes on to close the model.
		                if (this.currentModel != null){
		                	int response = JOptionPane.showConfirmDialog(Logger.getTopLevelComponent(), "All currently open models will be closed. Continue?", "Confirm Create New Model",JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		                	if (response == JOptionPane.CANCEL_OPTION){
		                		return;
		                	}
		                }
						closeModel();
						getGlassPane().setVisible(true);
						// checkForDefaultModel shows its own dialogs for load errors and adds the
						// file to the history, so this catch mainly covers closeModel.
						checkForDefaultModel();
						setTitle(this.applicationDisplayName);
		            }catch(Exception e){
		                JOptionPane.showMessageDialog(this,
		                                              "There was a problem opening the default model file: "+"\n\n" +
		                                              e.getMessage(),
		                                              "IO Error",
		                                              JOptionPane.ERROR_MESSAGE);
						if (Logger.isDebugMode()){
							e.printStackTrace(Logger.err());
						}
		            }                
		        }
				return;
		    }
		    if(openingAction.equals(OpeningActionDialog.VIEW_HELP)){
		    	displayHelp(this.TOOL_HELP_FILE);
		    	return;
		    }
		    // Follows the same steps as createAndOpenNewModel, except that createEmptyModel gets
		    // no argument and nothing asks for confirmation.
		    if(openingAction.equals(OpeningActionDialog.OPENING_NEW)){
		    	
		        try{
                    closeModel();

                    //--Create the new model.
                    currentModel = Model.createEmptyModel();

                    //--Register as a model listener.
                    currentModel.addModelListener(this);

                    //Configure user and administrator GUI if this is a user-level model
                    changeMenuItemsForModel(true);
                    //Configure user GUI if this is a user-level model
                    changeToolbarButtonsForModel(true);
                    
                    //--Notify the window.
                    setTitle(this.applicationDisplayName);
                    setUpAndSizePanels();
                    this.getContentPane().validate();
                    configureVisibilityOfLeftAndRightPanels();

                    //--Select first child on the root node.
                    if (onLoadAction.equalsIgnoreCase("Show first Bayesian Network"))
                    	leftPane.selectFirstChildOfRoot();
                    //--In case we are using a default Model with nothing in it.
                    else
                    	leftPane.selectRoot();
		        }catch(Exception e){
		            JOptionPane.showMessageDialog(this,
		                                          "There was a problem creating a new model:"+"\n\n"+
		                                          e,
		                                          "IO Error",
		                                          JOptionPane.ERROR_MESSAGE);
		            e.printStackTrace(Logger.err());
		        }
		        return;
		    }
		
		    // Uses the first history entry, whose menu item name is the full path. A missing or
		    // unreadable file shows an error and returns without asking again; an empty history
		    // asks again.
		    if (openingAction.equals(OpeningActionDialog.OPENING_LAST)){
		        if (this.fileHistoryMenuItems.size()>0 && this.fileHistoryMenuItems.get(0) instanceof JMenuItem){
		            JMenuItem jmi = (JMenuItem)this.fileHistoryMenuItems.get(0);
		            Path path = Paths.get(jmi.getName());
					if (Files.exists(path) && Files.isReadable(path)) {
		            	this.openNewModelFromFile(jmi.getName());
		            	return;
		            } else {
		            	JOptionPane.showMessageDialog(this, 
		            								"File no longer exists or is unreadable", 
		            								"IO Error", 
		            								JOptionPane.ERROR_MESSAGE);
		            	return;
		            }
		        }
		        JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
		                                      "The Last Model Opened entry can not be found please\nselect your opening action again.",
		                                      "Entry Not Found",
		                                      JOptionPane.ERROR_MESSAGE);
		        openingAction = getOpeningAction();
		        performOpeningAction();
		        return;
		    }
		    // The chooser starts in the stored model folder or home. After a choice, the current
		    // and stored directories move to the file's folder, the model replaces any current
		    // one, and the file moves to the top of the history.
		    if (openingAction.equals(OpeningActionDialog.OPENING_FILE)){
		        try{
                	String directory = PathsHelper.getNamedDirectoryOrHome("uk.co.weltevik.miverva.modelDir");
                	
                	ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Open, directory);
                	chooser.setFileFiltersOpenModel();
                	File fileSelected = chooser.getFile();
                	if (fileSelected==null){
                		return;
                	}
                	String file2open = fileSelected.getAbsolutePath();

		            this.modelFileName = null;
		            FileHandler.setCurrentDir(new File(file2open).getParentFile().getPath());
		            MinervaProperties.resetDirectories(FileHandler.getCurrentDir());
		            if (this.currentModel != null){
		            	// The view manager's canvas map is emptied before the new model loads.
		            	rightPane.getGraphicalViewManager().clearCanvassMap();
		            }
		            openModel(file2open, false, true, true); 

		            generateMenuItemForFile(file2open, true);

		        }catch(ProbabilityCalculatorException pce){
		            JOptionPane.showMessageDialog(this,
		                                          pce.getMessage(),
		                                          "File Open Not Permitted",
		                                          JOptionPane.ERROR_MESSAGE);
		            pce.printStackTrace(Logger.err());
		        }catch(Exception e){
		            //--Wrap the file path in HTML if it has no spaces so
		            //  that it does not stretch the dialog.
		            String message = "There was a problem loading the model: \n\n"+e.getMessage();
		            message = JOptionMessageHandler.wrapHTMLMessage(message,300);
		            JOptionPane.showMessageDialog(this,
		                                          message,
		                                          "IO Error",
		                                          JOptionPane.ERROR_MESSAGE);
					if (Logger.isDebugMode()){
						e.printStackTrace(Logger.err());
					}
		        }
		        return;
		    }
		    // Works like the file branch, but starts in EXAMPLES_DIRECTORY with the library
		    // filters and does not call resetDirectories, so the stored directories are left as
		    // they were.
		    if (openingAction.equals(OpeningActionDialog.OPENING_EXAMPLE)){
		        try{
		        	String directory = PathsHelper.getDirectoryOrHome(EXAMPLES_DIRECTORY);
		        	ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Open, directory);
		        	chooser.setFileFiltersModelLibrary();
		        	File fileSelected = chooser.getFile();
		        	if (fileSelected==null){
		        		return;
		        	}
		        	String file2open = fileSelected.getAbsolutePath();
		            this.modelFileName = null;
		            FileHandler.setCurrentDir(new File(file2open).getParentFile().getPath());
		            if (this.currentModel != null){
		            	rightPane.getGraphicalViewManager().clearCanvassMap();
		            }
		            openModel(file2open, false, true, true); 
		            
		            generateMenuItemForFile(file2open, true);

		        }catch(ProbabilityCalculatorException pce){
		            JOptionPane.showMessageDialog(this,
		                                          pce.getMessage(),
		                                          "File Open Not Permitted",
		                                          JOptionPane.ERROR_MESSAGE);
		            pce.printStackTrace(Logger.err());
		        }catch(Exception e){
		            //--Wrap the file path in HTML if it has no spaces so
		            //  that it does not stretch the dialog.
		            String message = "There was a problem loading the model: \n\n"+e.getMessage();
		            message = JOptionMessageHandler.wrapHTMLMessage(message,300);
		            JOptionPane.showMessageDialog(this,
		                                          message,
		                                          "IO Error",
		                                          JOptionPane.ERROR_MESSAGE);
					if (Logger.isDebugMode()){
						e.printStackTrace(Logger.err());
					}
		        }
		        return;
		    }
    	}
    	catch (Exception e){
            JOptionPane.showMessageDialog(this,
                    "There was a problem performing the required opening action: "+"\n\n" +
                    e.getMessage(),
                    "Opening Action Error",
                    JOptionPane.ERROR_MESSAGE);
            if (Logger.isDebugMode()){
            	e.printStackTrace(Logger.err());
            }
    	}
    	finally{
    			this.getGlassPane().setVisible(false);
    	}
    }

    /**
     * Reads the history keys from the highest number down to 1 and puts each at the front of the
     * list. After the loop the entry from key 1 is first, which matches the order
     * generateMenuItemForFile writes. Properties are not written back while loading.
     */
    private void loadFileHistory(){
        String mpFileHistoryString = "uk.co.weltevik.miverva.historicFile";
        String currentMPFileHistoryString;
        String currentEntry;
        for (int i=this.fileHistoryCount; i>= 1; i--){
            currentMPFileHistoryString = mpFileHistoryString + i;
            currentEntry = MinervaProperties.getProperty(currentMPFileHistoryString);
            if (currentEntry!=null && currentEntry.length()>=0){
                this.generateMenuItemForFile(currentEntry,false);
            }
        }
    }

    /**
     * Create JMenu item for history. The input is placed as the text for the
     * JMenu item, if it is too long (>40) it is shortened and the omitted
     * part replaced with '...'.
     *
     * @param filePath
     *            used for the truncated part of the JMenuItem.
     */
    private void generateMenuItemForFile(String filePath, boolean updateMinervaProperties){
        // An entry whose path matches, ignoring case, is moved to the front instead of being added
        // a second time.
        boolean onlyRePosRequ = false;
        for(int i=0; i<this.fileHistoryMenuItems.size(); i++){
            JMenuItem current = (JMenuItem)this.fileHistoryMenuItems.get(i);
            if (current.getName().equalsIgnoreCase(filePath)){
                JMenuItem toRePos = (JMenuItem)this.fileHistoryMenuItems.remove(i);
                this.fileHistoryMenuItems.add(0,toRePos);
                onlyRePosRequ = true;
            }
        }
        if (!onlyRePosRequ){
            // The display text is '1 ' followed by the path. Paths of 40 characters or fewer are
            // shown whole. The leading '1 ' is a fixed two-character prefix that
            // reconfigureFileMenu strips and replaces with the real position.
            StringBuffer displayString = new StringBuffer();
            displayString.append("1 ");
            if (filePath.length() <= 40){
                    displayString.append(filePath);
            }else{
                // lastSlash marks where the file-name part starts, separator included. '/' is
                // tried when the platform separator does not occur in the path.
                int lastSlash = filePath.lastIndexOf(System.getProperty("file.separator",""));
                if (lastSlash==-1) lastSlash = filePath.lastIndexOf("/");
                int fileNameLength = filePath.length() - lastSlash;
                String fileNamePart = "";
                int leftOver = -1;
                // A name of up to 33 characters, counting its leading separator, is kept whole,
                // and leftOver is the room left for directories. A longer name is cut to 33
                // characters plus '...', and leftOver stays -1, which means no directories are
                // shown.
                if (fileNameLength <= 33){
                    fileNamePart = filePath.substring(lastSlash);
                    leftOver = 33 - fileNamePart.length();
                }else{
                    fileNamePart = filePath.substring(lastSlash,lastSlash+33);
                    fileNamePart = fileNamePart + "...";
                }
                // firstPart runs up to and including the first separator, for example 'D:\' for a
                // Windows path.
                int firstSlash = filePath.indexOf(System.getProperty("file.separator",""));
                if (firstSlash==-1)                firstSlash = filePath.indexOf("/");
                String firstPart = filePath.substring(0,firstSlash+1);

                //Add in directories if there is enough room.
                if (firstSlash == lastSlash || leftOver == -1){
                    displayString.append(firstPart);
                    if (firstSlash != lastSlash){
	                    displayString.append("...");
                    }else if (fileNamePart.length() > 0){
						fileNamePart = fileNamePart.substring(1);
					}
                    displayString.append(fileNamePart);
                }else{
                	// Otherwise the directories after the first are appended while they fit in
                	// leftOver, and '...' marks any that did not fit.
                	displayString.append(firstPart);
                    String directory;
                    int previousSlash = firstSlash;
                    int nextSlash = filePath.indexOf(System.getProperty("file.separator",""), previousSlash + 1);
                    if (nextSlash==-1) nextSlash = filePath.indexOf("/", previousSlash + 1);
                    if (nextSlash != lastSlash)
                    	nextSlash = -1;
                    while ((nextSlash != lastSlash) && (leftOver > 0)){
                        nextSlash = filePath.indexOf(System.getProperty("file.separator",""), previousSlash + 1);
                        if (nextSlash==-1) nextSlash = filePath.indexOf("/", previousSlash + 1);
                        directory = filePath.substring(previousSlash + 1,nextSlash);
                        if (directory.length() <= leftOver){
                            displayString.append(directory);
                            displayString.append(System.getProperty("file.separator",""));
                            previousSlash = nextSlash;
                        }else{
                            nextSlash = previousSlash;
                        }
                        leftOver-=directory.length();
                    }
                    if((nextSlash != lastSlash) && (leftOver <=0)){
                    	displayString.append("...");
                    }
                    displayString.append(fileNamePart);
                }
            }
            // The listener reads the path from the item's name and opens it on a new thread.
            JMenuItem jmi = new JMenuItem(displayString.toString());
			jmi.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent event){
					//--Open the model on a separate thread so the menu returns straight away.
					new Thread( () -> openNewModelFromFile(((JMenuItem)event.getSource()).getName())).start();
				}
			});
            // The name carries the full path. The text is only for display and is renumbered
            // later.
            jmi.setName(filePath);
            this.fileHistoryMenuItems.add(0, jmi);
            // Adding an item that makes the list one longer than fileHistoryCount drops the oldest
            // entry, so at most fileHistoryCount entries remain.
            if(this.fileHistoryMenuItems.size()== (this.fileHistoryCount + 1)){
                JMenuItem item = (JMenuItem)this.fileHistoryMenuItems.remove(this.fileHistoryCount);
            }
        }
        // Writes history keys 1 to n in list order, then stores the properties file. Failures are
        // only logged, so the menu is updated even when the file is not.
        if (updateMinervaProperties){
            try{
                for(int i=0; i<this.fileHistoryMenuItems.size(); i++){
                    MinervaProperties.setProperty("uk.co.weltevik.miverva.historicFile" + (i+1) ,((JMenuItem)this.fileHistoryMenuItems.get(i)).getName());
                }
                MinervaProperties.storeProperties();
            }catch(Exception e){
                Logger.out().println("Error writing to Minerva.Properties while updating File History - Start Ignoring");
                e.printStackTrace(Logger.err());
                Logger.out().println("Error writing to Minerva.Properties while updating File History - End Ignoring");
            }
        }
        // The File menu is rebuilt on every call, so its history section always shows the current
        // order.
        this.reconfigureFileMenu();
    }

    /** Determines if the application should allow any GUI to edit data or not*/
    protected boolean editable;
	/**
	 * Set to a ClassQueryModel only by the database generation method, and cleared by closeModel.
	 */
	protected Object queryModel = null; // Holds the query classed associated with this model

    /**
     * This constructs the File menu.
     * The order of displayed items is the following
     * Create New Model from Default (only if a default model is set)
     * Create New Model (only if editable)
     * Open New Model from File
     * Open Model Example
     * Close Current Model
     * Save Model
     * Save Model as .cmp
     * -----
     * Add Model from File (only if editable)
     * Export to XML
     * Export to JSON
     * -----
     * Import Scenarios
     * Export Scenarios
     * -----
     * Model Properties
     * -----
     * File History
     * -----
     * Exit
     */
	private void reconfigureFileMenu() {
		// Re-add all the items to the File Menu in the correct order
        jMenuFile.removeAll();
		
		// removeAll followed by re-adding the same field objects keeps each item's listeners in
		// place.
		if (!defaultModel.equals("")) {
			jMenuFile.add(jMenuCreateNewFromDefault);
		}
		
		if (editable) {
			jMenuFile.add(jMenuCreateNew);
		}
		jMenuFile.add(jMenuOpenNewModelFromFile);
		jMenuFile.add(jMenuOpenExampleModelFromFile);
		jMenuFile.add(jMenuCloseModel);
		jMenuFile.add(jMenuSaveModelToFile);
		jMenuFile.add(jMenuSaveModelAsCmpToFile);
		
		jMenuFile.addSeparator();
		if (editable) {
			jMenuFile.add(jMenuAddModelFromFile);
		}
        jMenuFile.add(jMenuExportToXML);
        jMenuFile.add(jMenuExportToJSON);
		
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuImportScenarios);
		jMenuFile.add(jMenuExportScenarios);
		
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuModelProperties);
		
		//File History
        if(fileHistoryMenuItems.size()>0){
            jMenuFile.addSeparator();
        }
		// Renumbering strips the first two characters of each text (the previous 'n ' prefix) and
		// adds the 1-based position. The mnemonic is that digit's character code, (i+1)+48, so '1'
		// is 49. A two-digit prefix would not fit the two-character strip; fileHistoryCount keeps
		// the list at eight.
		for(int i=0;i<fileHistoryMenuItems.size();i++){
			JMenuItem rePos = (JMenuItem) fileHistoryMenuItems.get(i);
			String name = new String(rePos.getText());
			name = name.substring(2,name.length());
			rePos.setText((i+1)+" "+name);
			rePos.setMnemonic((i+1)+48);
			jMenuFile.add(rePos);
		}

		jMenuFile.addSeparator();
        jMenuFile.add(jMenuItemExit);

		// Disable components if necessary
		limitFreeTrial(false); // false = Don't display any messages to the screen
	} // End of reconfigureFileMenu

    /**
     * Asks for the NPT generator sample size, showing the stored value or 20. Whatever non-empty
     * text is entered is stored as typed. Cancel (null) or an empty answer leaves the property
     * unchanged.
     */
    protected void jMenuItemPropertyNPTSampleSize_actionPerformed(ActionEvent e) {
        String currentvalue = MinervaProperties.getProperty("uk.co.weltevik.minerva.nptGeneratorSampleSize", "20");
        String s = (String) javax.swing.JOptionPane.showInputDialog(this,
                  "Set the sample size for the NPT generator to be: ",
                  "Sample Size Property",
                  javax.swing.JOptionPane.PLAIN_MESSAGE,
                  new ImageIcon(this.getIconImage()),
                  null,
                  currentvalue);
        if(s!=null && !s.equals("")){
        	MinervaProperties.setProperty("uk.co.weltevik.minerva.nptGeneratorSampleSize", s);
        }
    }


    /**
     * Looks recursively through all the components of the application to find
     * the component which currently has the focus.
     * @param allComps Component[] containing all components
     * @return List a list of components with the focus. Usually only one.
     */
    private List getTopLevelComponentWithFocus(Component[] allComps){
      // Depth-first search: a focused component is added before any focused components inside it,
      // so outer matches come first. An empty array gives an empty list.
      List componentsWithFocus = new ArrayList();
      for(int i=0;i<allComps.length;i++){
        Component current = allComps[i];
        /**
         * Check if this component has the focus. If it does, add it to the list
         */
        if(current.hasFocus()){
          componentsWithFocus.add(current);
        }
        /**
         * Check if this component is a container. If it is, recursively call
         * this method on all the components it contains.
         */
        if(current instanceof Container){
          Container cont = (Container) current;
          List result = getTopLevelComponentWithFocus(cont.getComponents());
          componentsWithFocus.addAll(result);
        }
      }
      return componentsWithFocus;
    }

    /**
     * Same pattern as the sample-size dialog, for the number of DD iterations, also with 20 as the
     * default.
     */
    protected void jMenuItemPropertyNumberOfDDIterations_actionPerformed(ActionEvent e) {
        String currentvalue = MinervaProperties.getProperty("uk.co.weltevik.minerva.numDynDiscIterations", "20");
        String s = (String) javax.swing.JOptionPane.showInputDialog(this,
                  "Set the number of iterations required for dynamic discretisation to be: ",
                  "Dynamic Discretisation Iterations",
                  javax.swing.JOptionPane.PLAIN_MESSAGE,
                  new ImageIcon(this.getIconImage()),
                  null,
                  currentvalue);
        if(s!=null && !s.equals("")){
        	MinervaProperties.setProperty("uk.co.weltevik.minerva.numDynDiscIterations", s);
        }
    }

    protected void jMenuRecalculateAllFormulae_actionPerformed(ActionEvent e) {
        recalculateNPTSFunctionRequested();
    }

    /**
     * Re-Calculate every nodes defining function.
     * This is done by generating the NPT for every non-simulation node.
     */
    private void recalculateNPTSFunctionRequested() {
        // Only an explicit Yes continues. No or closing the dialog returns without any change.
        int choice =
         JOptionPane.showConfirmDialog(this,
         "The requested process can take several minutes \n"+
         "dependent on the number of calculations.  \n\n"+
         "This process will re-calculate the expressions entered on every non-simulation node in this model. \n"+
         "Do you wish to continue?","Continue?",
         JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION){
         return;
        }
        // In debug mode the recalculation runs on the calling thread without a progress dialog.
        if(debug){
            _recalculateNPTSFunctionRequested();
        }else{
            // The extended BN list serves as the progress source. It is reset, the glass pane gets
            // a click-blocking listener, and closing the window is disabled while the work runs.
            ExtendedBNList exbnList = currentModel.getExtendedBNList();
            exbnList.resetProgressableTask();
            MouseAdapter ma =
                new MouseAdapter(){};
            int currentJDCloseOp = JDialog.HIDE_ON_CLOSE;
            getGlassPane().setVisible(true);
            // A glass pane consumes mouse events only when it has a mouse listener. This empty
            // adapter is what stops clicks from reaching the components below.
            getGlassPane().addMouseListener(ma);
            currentJDCloseOp = getDefaultCloseOperation();
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            final ProgressBarDialog pbd = new ProgressBarDialog("Re-calculating NPTs", false, this);
            JFrame parent = this;
            try{
                exbnList.resetProgressableTask();
                Runnable ReCalcTask = new Runnable(){
                    public void run(){
                        _recalculateNPTSFunctionRequested();
                    }
                };
                // setProgressable starts on one thread and the recalculation on another, and
                // startProgress(500) is called last on this thread. When it returns, the finally
                // block kills the dialog and restores the glass pane and the close behaviour.
                new Thread( new Runnable(){
                    public void run(){
                        pbd.setProgressable(exbnList);
                    }
                }
                ).start();
                new Thread(ReCalcTask).start();
                pbd.startProgress(500);
            }finally{
                pbd.setKillDialog(true);
                getGlassPane().setVisible(false);
                getGlassPane().removeMouseListener(ma);
                setDefaultCloseOperation(currentJDCloseOp);
            }
        }
    }

    /**
     * Regenerates the NPT of every extended node, fires ALL_NPTS_CHANGED with an empty attribute
     * list and highlights the nodes again. Its menu item and toolbar button are disabled while no
     * model is open. A NullPointerException is shown with a fixed message, and any other exception
     * with its own message.
     */
    private void _recalculateNPTSFunctionRequested(){
        try{
            getGlassPane().setVisible(true);
            currentModel.getExtendedBNList().regenerateNPTforEveryExtendedNode(false);
            List eventAttributes = new java.util.ArrayList();
            currentModel.fireModelChangedEvent(currentModel, ModelEvent.ALL_NPTS_CHANGED, eventAttributes);
            this.rightPane.getGraphicalViewManager().highlightNodes();
        }catch(NullPointerException npe){
            JOptionPane.showMessageDialog(this,"A Null Pointer Exception has occured.\n"+
                "Sorry no more Information is avaliable.","NPT Generation error",JOptionPane.ERROR_MESSAGE);
            npe.printStackTrace(Logger.err());
            return;
        }catch(Exception ee){
            JOptionPane.showMessageDialog(this,ee.getMessage(),"NPT Generation error",JOptionPane.ERROR_MESSAGE);
            ee.printStackTrace(Logger.err());
            return;
        }finally{
            getGlassPane().setVisible(false);
        }
    }

    /**
     * Generates the database model using the existing model's structure.
     *
     * Uses the xml file that sits beside the current model's .cmp file.
     */
    private void jMenuGenerateFromDatabaseUsingExistingModel(){
        // queryModel is replaced before any check, so it changes even when the method then returns
        // early.
        queryModel = new ClassQueryModel(this);
        if( currentModel == null ){
            // With no model open, a new model from the default is tried first. modelFileName stays
            // null unless that load sets it.
            jMenuCreateNewFromDefault_actionPerformed(null);
        }
        if( modelFileName == null ){
            JOptionPane.showMessageDialog(this,
                                        "No model currently loaded",
                                        "Database Error",
                                        JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Replaces the last three characters with 'xml', so 'C:\m\risk.cmp' becomes
        // 'C:\m\risk.xml'. Any other name also has its last three characters replaced.
        String xmlFileName = modelFileName.substring(0, modelFileName.length() - "cmp".length()) + "xml";
        try{
            ((ClassQueryModel) queryModel).loadUsingModel(currentModel, xmlFileName );
        }catch(QueryException e){
            JOptionPane.showMessageDialog(this,
                                        "Problem generating model from database, " + e,
                                        "Database Error",
                                        JOptionPane.ERROR_MESSAGE);
            ((ClassQueryModel) queryModel).closeDatabaseConnections();
            e.printStackTrace(Logger.err());
        }catch (FileNotFoundException fe){
            JOptionPane.showMessageDialog(this,
                                        "Could not load the file associated with this model. Expected file " + xmlFileName + ". ",
                                        "Associated file not found",
                                        JOptionPane.ERROR_MESSAGE);
            fe.printStackTrace(Logger.err());
        }catch (IOException fe){
            JOptionPane.showMessageDialog(this,
                                        "Could not load the file associated with this model. Expected file " + xmlFileName + ". ",
                                        "Associated file not found",
                                        JOptionPane.ERROR_MESSAGE);
            fe.printStackTrace(Logger.err());
        }
    }

	/**
	 * user wishes to export the model in xml format.
	 */
	private void jMenuExportToXML(ActionEvent e) {
		try {
			if (currentModel == null) {
				JOptionPane.showMessageDialog(this,
                  "Please open a model before attempting to export.",
                  "Export Model error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			// exportModelAs shows its own chooser and save errors. This catch covers anything else
			// it throws, and the finally block hides any glass pane the save left showing.
			exportModelAs("xml");
		}catch(Exception ex) {
			String message = JOptionMessageHandler.wrapHTMLMessage("Failed to export the model: "+ex.getMessage(), 300);
			JOptionPane.showMessageDialog(this, message,
              "IO Error",JOptionPane.ERROR_MESSAGE);
			Logger.printThrowableIfDebug(ex);
		}finally{
            getGlassPane().setVisible(false);
		}
	}


    public RightHandPane getRightPane(){
        return rightPane;
    }

	// toolbars images
	static ImageIcon paste_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/paste_uh.jpg"));
	/**
	 * Each editing-toolbar button uses four images in this order: _uh normal, _h pressed, _mo
	 * rollover and _dis disabled. This matches the parameter order of sortOutModifyBarButtons.
	 */
	static ImageIcon paste_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/paste_h.jpg"));
	static ImageIcon paste_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/paste_mo.jpg"));
	static ImageIcon paste_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/paste_dis.jpg"));
	static ImageIcon cut_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/cut_uh.jpg"));
	static ImageIcon cut_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/cut_h.jpg"));
	static ImageIcon cut_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/cut_mo.jpg"));
	static ImageIcon cut_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/cut_dis.jpg"));
	static ImageIcon copy_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/copy_uh.jpg"));
	static ImageIcon copy_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/copy_h.jpg"));
	static ImageIcon copy_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/copy_mo.jpg"));
	static ImageIcon copy_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/copy_dis.jpg"));
	static ImageIcon delete_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/delete_uh.jpg"));
	static ImageIcon delete_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/delete_h.jpg"));
	static ImageIcon delete_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/delete_mo.jpg"));
	static ImageIcon delete_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/delete_dis.jpg"));
	static ImageIcon nodeproperties_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeproperties_uh.jpg"));
	static ImageIcon nodeproperties_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeproperties_h.jpg"));
	static ImageIcon nodeproperties_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeproperties_mo.jpg"));
	static ImageIcon nodeproperties_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeproperties_dis.jpg"));

	static ImageIcon npt_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/npt_uh.jpg"));
	static ImageIcon npt_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/npt_h.jpg"));
	static ImageIcon npt_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/npt_mo.jpg"));
	static ImageIcon npt_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/npt_dis.jpg"));

	static ImageIcon nodeconstants_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeconstants_uh.jpg"));
	static ImageIcon nodeconstants_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeconstants_h.jpg"));
	static ImageIcon nodeconstants_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeconstants_mo.jpg"));
	static ImageIcon nodeconstants_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeconstants_dis.jpg"));

	static ImageIcon notes_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/notes_uh.jpg"));
	static ImageIcon notes_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/notes_h.jpg"));
	static ImageIcon notes_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/notes_mo.jpg"));
	static ImageIcon notes_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/notes_dis.jpg"));

	static ImageIcon nodeappearance_uh = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeappearance_uh.jpg"));
	static ImageIcon nodeappearance_h = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeappearance_h.jpg"));
	static ImageIcon nodeappearance_mo = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeappearance_mo.jpg"));
	static ImageIcon nodeappearance_dis = new ImageIcon(MinervaMainFrame.class
			.getResource("images/nodeappearance_dis.jpg"));

	/**
	 * Fills the editing toolbar. Font, style and size boxes restyle the selected labels.
	 * Node-dialog buttons follow, then a transparency box and a colour swatch for selected
	 * polygons, then cut, copy, paste and delete. Each control acts on the current canvas
	 * selection and also updates a static default on CanvassLabel or CanvassObject, so objects
	 * drawn later use the last choice.
	 */
	protected void addModifyBarButtons() {
		modifyBar.setBackground(new Color(224, 223, 227));
		String fontSizes[] = { "8", "9", "10", "11", "12", "14", "18", "24",
				"30", "36", "48", "60", "72" };
		String fontTypes[] = { "Regular", "Bold", "Italic" };

		GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		// The family list holds the platform's installed font families. 'Dialog' is preselected
		// when present; otherwise the box keeps its first entry.
		String fonts[] = ge.getAvailableFontFamilyNames();
		final JComboBox font = new JComboBox(fonts);
		int nindex = -1;
		for (int i = 0; i < fonts.length; i++) {
			if (fonts[i].equals("Dialog")) {
				nindex = i;
				break;
			}
		}
		if (nindex != -1) {
			font.setSelectedIndex(nindex);
		}
		final JComboBox fontSize = new JComboBox(fontSizes);
		// Sets the size of every selected CanvassLabel, then rebuilds the default label font from
		// the chosen family, the current default style and the new size. updateGUIForGraph then
		// refreshes the monitors in the background.
		fontSize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				List selObjects = getRightPane().getGraphicalViewManager()
						.getDc().getDiagramCanvasHotSpotPanel()
						.getSelectedCanvassObjectsWithoutGrouping();
				// parseInt cannot fail here: the box is not editable and holds only the numeric
				// strings listed above.
				int iFontSize = Integer.parseInt((String) fontSize
						.getSelectedItem());
				for (int i = 0; i < selObjects.size(); i++) {
					CanvassObject co = (CanvassObject) selObjects.get(i);
					if (co instanceof CanvassLabel) {
						CanvassLabel col = (CanvassLabel) co;
						col.setFontSize(iFontSize);
					}
				}
				String fontSel = (String) font.getSelectedItem();
				CanvassLabel.defaultFont = new Font(fontSel,
						CanvassLabel.defaultFont.getStyle(), iFontSize);
				MinervaMainFrame.getInstance().updateGUIForGraph();
			}
		});
		final JComboBox fontType = new JComboBox(fontTypes);
		fontType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				List selObjects = getRightPane().getGraphicalViewManager()
						.getDc().getDiagramCanvasHotSpotPanel()
						.getSelectedCanvassObjectsWithoutGrouping();
				// Index 0 (Regular) maps to PLAIN, 1 to BOLD and 2 to ITALIC, following the order
				// of fontTypes.
				int iFontType = fontType.getSelectedIndex();
				int setFontType = Font.PLAIN;
				if (iFontType == 1) {
					setFontType = Font.BOLD;
				} else if (iFontType == 2) {
					setFontType = Font.ITALIC;
				}
				for (int i = 0; i < selObjects.size(); i++) {
					CanvassObject co = (CanvassObject) selObjects.get(i);
					if (co instanceof CanvassLabel) {
						CanvassLabel col = (CanvassLabel) co;
						col.setFontType(setFontType);
					}
				}
				String fontSel = (String) font.getSelectedItem();
				CanvassLabel.defaultFont = new Font(fontSel, setFontType,
						CanvassLabel.defaultFont.getSize());
				MinervaMainFrame.getInstance().updateGUIForGraph();
			}
		});
		// Changing the family renames the font of every selected label and keeps the default style
		// and size.
		font.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				List selObjects = getRightPane().getGraphicalViewManager()
						.getDc().getDiagramCanvasHotSpotPanel()
						.getSelectedCanvassObjectsWithoutGrouping();
				String fontSel = (String) font.getSelectedItem();
				for (int i = 0; i < selObjects.size(); i++) {
					CanvassObject co = (CanvassObject) selObjects.get(i);
					if (co instanceof CanvassLabel) {
						CanvassLabel col = (CanvassLabel) co;
						col.setFontName(fontSel);
					}
				}
				CanvassLabel.defaultFont = new Font(fontSel,
						CanvassLabel.defaultFont.getStyle(),
						CanvassLabel.defaultFont.getSize());
				MinervaMainFrame.getInstance().updateGUIForGraph();
			}
		});

		JLabel textlbl = new JLabel();
		textlbl.setIcon(text_uh);

		Dimension d2 = new Dimension(160, 20);
		Dimension d3 = new Dimension(50, 20);

		forceComboBoxSize(font, d2);
		forceComboBoxSize(fontType, d2);
		forceComboBoxSize(fontSize, d3);

		modifyBar.add(textlbl);
		modifyBar.add(font);
		modifyBar.add(Box.createHorizontalStrut(4));
		modifyBar.add(fontType);
		modifyBar.add(Box.createHorizontalStrut(4));
		modifyBar.add(fontSize);

		modifyBar.addSeparator();

		propertiesBtn = new JButton();

		// Each node button opens the generic dialog for the current selection on one plugin page.
		// propertiesBtn passes null instead of a page class.
		sortOutModifyBarButtons(propertiesBtn, nodeproperties_uh,
				nodeproperties_h, nodeproperties_mo, nodeproperties_dis,
				"Node Properties");
		propertiesBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection();
			}
		});

		modifyBar.add(propertiesBtn);

		nodestatesBtn = new JButton();
		nodestatesBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginNodeStatesGenerator.class);
			}
		});

		sortOutModifyBarButtons(nodestatesBtn, nodestates_uh, nodestates_h,
				nodestates_mo, nodestates_dis, "Node States");
		modifyBar.add(nodestatesBtn);

		nptBtn = new JButton();
		nptBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginNPTEditor.class);
			}
		});

		sortOutModifyBarButtons(nptBtn, npt_uh, npt_h, npt_mo, npt_dis,
				"Node Probability Table");
		modifyBar.add(nptBtn);

		nodecnstsBtn = new JButton();
		nodecnstsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginNodeVariables.class);
			}
		});

		sortOutModifyBarButtons(nodecnstsBtn, nodeconstants_uh,
				nodeconstants_h, nodeconstants_mo, nodeconstants_dis,
				"Node Constants");
		modifyBar.add(nodecnstsBtn);

		nodenotesBtn = new JButton();
		nodenotesBtn.setName("nodenotesBtn");
		nodenotesBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginNotes.class);
			}
		});

		sortOutModifyBarButtons(nodenotesBtn, notes_uh, notes_h, notes_mo,
				notes_dis, "Notes");
		modifyBar.add(nodenotesBtn);

		nodeappearanceBtn = new JButton();
		nodeappearanceBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginCOApperance.class);
			}
		});

		sortOutModifyBarButtons(nodeappearanceBtn, nodeappearance_uh,
				nodeappearance_h, nodeappearance_mo, nodeappearance_dis,
				"Node Appearance");
		modifyBar.add(nodeappearanceBtn);

		texteditBtn = new JButton();
		texteditBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginCLApperance.class);
			}
		});

		sortOutModifyBarButtons(texteditBtn, textedit_uh, textedit_h,
				textedit_mo, textedit_dis, "Text Format");
		modifyBar.add(texteditBtn);

		risktableentryBtn = new JButton();
		risktableentryBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginQuestionNodeMapping.class);
			}
		});

		sortOutModifyBarButtons(risktableentryBtn, risktableentry_uh,
				risktableentry_h, risktableentry_mo, risktableentry_dis,
				"Table Entry");
		modifyBar.add(risktableentryBtn);

		graphpropsBtn = new JButton();
		graphpropsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginMonitorDefaults.class);
			}
		});

		sortOutModifyBarButtons(graphpropsBtn, graphprops_uh, graphprops_h,graphprops_mo, graphprops_dis,"Graph Properties");
		modifyBar.add(graphpropsBtn);

		scenariopropsBtn = new JButton();
		scenariopropsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayDialogForSelection(PluginScenarioGraphProperties.class);
			}
		});

		sortOutModifyBarButtons(scenariopropsBtn, scenarioprops_uh,
				scenarioprops_h, scenarioprops_mo, scenarioprops_dis,
				"Temporay Chart Settings");
		modifyBar.add(scenariopropsBtn);

		// All node buttons start disabled, and closeModel disables them again.
		setNodeButtonsEnabled(false, false, false, false, false);

		// Entries run from 0% to 90% in steps of ten. Index i becomes opacity 1.0 - 0.1*i, so
		// '30%' at index 3 gives 0.7. The value is applied only to selected polygons and is also
		// stored as the default transparency.
		final JComboBox jComboBoxTranspancy = new JComboBox();
		jComboBoxTranspancy.addItem("0%");
		jComboBoxTranspancy.addItem("10%");
		jComboBoxTranspancy.addItem("20%");
		jComboBoxTranspancy.addItem("30%");
		jComboBoxTranspancy.addItem("40%");
		jComboBoxTranspancy.addItem("50%");
		jComboBoxTranspancy.addItem("60%");
		jComboBoxTranspancy.addItem("70%");
		jComboBoxTranspancy.addItem("80%");
		jComboBoxTranspancy.addItem("90%");
		forceComboBoxSize(jComboBoxTranspancy, d3);
		jComboBoxTranspancy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				List selObjects = getRightPane().getGraphicalViewManager()
						.getDc().getDiagramCanvasHotSpotPanel()
						.getSelectedCanvassObjectsWithoutGrouping();
				// each step of the list lowers the opacity by 10%
				float value = (float) (1.0 - (double) jComboBoxTranspancy
						.getSelectedIndex() * .1);

				for (int i = 0; i < selObjects.size(); i++) {
					CanvassObject co = (CanvassObject) selObjects.get(i);
					if (co instanceof CanvassPolygon) {
						co.setTransparancy(value);
					}
				}
				CanvassObject.defaultTransparancy = value;

				MinervaMainFrame.getInstance().updateGUIForGraph();
			}
		});
		modifyBar.add(Box.createHorizontalStrut(4));
		modifyBar.add(jComboBoxTranspancy);

		// Clicking the swatch opens a modal chooser around the shared jColorChooser. OK sets the
		// swatch, fills the selected polygons and stores the colour as the default fill. Cancel
		// has no listener (null is passed), so nothing changes.
		final JLabel jLabelColourselector = new JLabel();
		jLabelColourselector.setOpaque(true);
		jLabelColourselector.setBackground(Color.white);
		jLabelColourselector.setBorder(BorderFactory.createLineBorder(
				Color.black));
		Dimension d = new Dimension(21, 21);
		jLabelColourselector.setMinimumSize(d);
		jLabelColourselector.setPreferredSize(d);
		jLabelColourselector.setSize(d);
		jLabelColourselector.setMaximumSize(d);
		jLabelColourselector.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				final JDialog jd = JColorChooser.createDialog(MinervaMainFrame
						.getInstance(), "Choose Colour", true,
						MinervaMainFrame.getInstance().jColorChooser,
						new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								Color selColor = jColorChooser.getColor();
								jLabelColourselector.setBackground(selColor);
								List selObjects = getRightPane()
										.getGraphicalViewManager().getDc()
										.getDiagramCanvasHotSpotPanel()
										.getSelectedCanvassObjectsWithoutGrouping();

								for (int i = 0; i < selObjects.size(); i++) {
									CanvassObject co = (CanvassObject) selObjects
											.get(i);
									if (co instanceof CanvassPolygon) {
										co.setFillColour(selColor);
									}
								}
								CanvassObject.defaultFillColor = selColor;

								MinervaMainFrame.getInstance()
										.updateGUIForGraph();
							}
						}, null);
				jd.show();
			}
		});
		modifyBar.add(Box.createHorizontalStrut(4));
		modifyBar.add(jLabelColourselector);

		modifyBar.addSeparator();

		JButton cut = new JButton();
		
		sortOutModifyBarButtons(cut, cut_uh, cut_h, cut_mo, cut_dis, "Cut");
		cut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				getRightPane().getGraphicalViewManager().getDc()
						.getDiagramCanvasHotSpotPanel().getSelectedCanvassObjects();
				getRightPane().getGraphicalViewManager().getDc().cut();
			}
		});
		
		JButton copy = new JButton();
		sortOutModifyBarButtons(copy, copy_uh, copy_h, copy_mo, copy_dis, "Copy");
		copy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {				
				getRightPane().getGraphicalViewManager().getDc()
						.getDiagramCanvasHotSpotPanel().getSelectedCanvassObjects();
				getRightPane().getGraphicalViewManager().getDc().copy();			
			}
		});
		
		sortOutModifyBarButtons(paste, paste_uh, paste_h, paste_mo, paste_dis, "Paste");
		paste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {								
				getRightPane().getGraphicalViewManager().getDc()
						.getDiagramCanvasHotSpotPanel().getSelectedCanvassObjects();
				getRightPane().getGraphicalViewManager().getDc().paste(0.0, 0.0);
			}
		});
		
		JButton delete = new JButton();
		sortOutModifyBarButtons(delete, delete_uh, delete_h, delete_mo, delete_dis, "Delete");
		delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Delete removes the selected objects and refreshes the canvas so they disappear
				// at once.
				List cogs = getRightPane().getGraphicalViewManager().getDc()
						.getDiagramCanvasHotSpotPanel().getSelectedCanvassObjects();
				getRightPane().getGraphicalViewManager().getDc().removeCanvassObjects(cogs);
				getRightPane().getGraphicalViewManager().getDc().refresh();
			}
		});
		
		modifyBar.add(cut);
		modifyBar.add(copy);
		modifyBar.add(paste);
		modifyBar.add(delete);		
	}

	private void displayDialogForSelection() {
		displayDialogForSelection(null);
	}

  // graphics etc for main toolbar
  static ImageIcon  propagateButton_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/propagate_uh.jpg"));
  /**
   * Main toolbar images, loaded once when the class loads. The taxonomy editor image comes from
   * that editor's own package, and hid_icon is public so other classes can use it.
   */
  static ImageIcon  propagateButton_h = new ImageIcon(MinervaMainFrame.class.getResource("images/propagate_h.jpg"));
  static ImageIcon  propagateButton_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/propagate_mo.jpg"));
  static ImageIcon  propagateButton_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/propagate_dis.jpg"));

  static ImageIcon  newModel_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/newModel_uh.jpg"));
  static ImageIcon  newModel_h = new ImageIcon(MinervaMainFrame.class.getResource("images/newModel_h.jpg"));
  static ImageIcon  newModel_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/newModel_mo.jpg"));
  static ImageIcon  newModel_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/newModel_dis.jpg"));

  static ImageIcon  openModel_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/openModel_uh.jpg"));
  static ImageIcon  openModel_h = new ImageIcon(MinervaMainFrame.class.getResource("images/openModel_h.jpg"));
  static ImageIcon  openModel_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/openModel_mo.jpg"));
  static ImageIcon  openModel_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/openModel_dis.jpg"));

  static ImageIcon  saveModel_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/saveModel_uh.jpg"));
  static ImageIcon  saveModel_h = new ImageIcon(MinervaMainFrame.class.getResource("images/saveModel_h.jpg"));
  static ImageIcon  saveModel_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/saveModel_mo.jpg"));
  static ImageIcon  saveModel_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/saveModel_dis.jpg"));

  static ImageIcon  importModel_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/importModel_uh.jpg"));
  static ImageIcon  importModel_h = new ImageIcon(MinervaMainFrame.class.getResource("images/importModel_h.jpg"));
  static ImageIcon  importModel_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/importModel_mo.jpg"));
  static ImageIcon  importModel_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/importModel_dis.jpg"));

  static ImageIcon  closeModel_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/closeModel_uh.jpg"));
  static ImageIcon  closeModel_h = new ImageIcon(MinervaMainFrame.class.getResource("images/closeModel_h.jpg"));
  static ImageIcon  closeModel_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/closeModel_mo.jpg"));
  static ImageIcon  closeModel_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/closeModel_dis.jpg"));

  static ImageIcon  importScenarios_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/importScenarios_uh.jpg"));
  static ImageIcon  importScenarios_h = new ImageIcon(MinervaMainFrame.class.getResource("images/importScenarios_h.jpg"));
  static ImageIcon  importScenarios_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/importScenarios_mo.jpg"));
  static ImageIcon  importScenarios_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/importScenarios_dis.jpg"));

  static ImageIcon  exportScenarios_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/exportScenarios_uh.jpg"));
  static ImageIcon  exportScenarios_h = new ImageIcon(MinervaMainFrame.class.getResource("images/exportScenarios_h.jpg"));
  static ImageIcon  exportScenarios_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/exportScenarios_mo.jpg"));
  static ImageIcon  exportScenarios_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/exportScenarios_dis.jpg"));

  static ImageIcon  applicationProperties_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/applicationproperties_uh.jpg"));
  static ImageIcon  applicationProperties_h = new ImageIcon(MinervaMainFrame.class.getResource("images/applicationproperties_h.jpg"));
  static ImageIcon  applicationProperties_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/applicationproperties_mo.jpg"));
  static ImageIcon  modelProperties_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/modelProperties_uh.jpg"));
  static ImageIcon  modelProperties_h = new ImageIcon(MinervaMainFrame.class.getResource("images/modelProperties_h.jpg"));
  static ImageIcon  modelProperties_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/modelProperties_mo.jpg"));
  static ImageIcon  modelProperties_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/modelProperties_dis.jpg"));
  static ImageIcon  autopropagate_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/autopropagate_uh.jpg"));
  static ImageIcon  autopropagate_h = new ImageIcon(MinervaMainFrame.class.getResource("images/autopropagate_h.jpg"));
  static ImageIcon  autopropagate_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/autopropagate_mo.jpg"));
  static ImageIcon  autopropagate_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/autopropagate_dis.jpg"));
  static ImageIcon  recalculateNPTs_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/recalculateNPTs_uh.jpg"));
  static ImageIcon  recalculateNPTs_h = new ImageIcon(MinervaMainFrame.class.getResource("images/recalculateNPTs_h.jpg"));
  static ImageIcon  recalculateNPTs_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/recalculateNPTs_mo.jpg"));
  static ImageIcon  recalculateNPTs_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/recalculateNPTs_dis.jpg"));
  static ImageIcon  sensitivityanalyser_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/sensitivityanalyser_uh.jpg"));
  static ImageIcon  sensitivityanalyser_h = new ImageIcon(MinervaMainFrame.class.getResource("images/sensitivityanalyser_h.jpg"));
  static ImageIcon  sensitivityanalyser_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/sensitivityanalyser_mo.jpg"));
  static ImageIcon  sensitivityanalyser_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/sensitivityanalyser_dis.jpg"));
  static ImageIcon  multivariateanalyser_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/multivariateanalyser_uh.jpg"));
  static ImageIcon  multivariateanalyser_h = new ImageIcon(MinervaMainFrame.class.getResource("images/multivariateanalyser_h.jpg"));
  static ImageIcon  multivariateanalyser_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/multivariateanalyser_mo.jpg"));
  static ImageIcon  multivariateanalyser_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/multivariateanalyser_dis.jpg"));
  static ImageIcon  voi_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/voi_uh.jpg"));
  static ImageIcon  voi_h = new ImageIcon(MinervaMainFrame.class.getResource("images/voi_h.jpg"));
  static ImageIcon  voi_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/voi_mo.jpg"));
  static ImageIcon  voi_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/voi_dis.jpg"));
  static ImageIcon  emlearning_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/emlearning_uh.jpg"));
  static ImageIcon  emlearning_h = new ImageIcon(MinervaMainFrame.class.getResource("images/emlearning_h.jpg"));
  static ImageIcon  emlearning_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/emlearning_mo.jpg"));
  static ImageIcon  emlearning_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/emlearning_dis.jpg"));
  static ImageIcon  convolution_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/convolution_uh.jpg"));
  static ImageIcon  convolution_h = new ImageIcon(MinervaMainFrame.class.getResource("images/convolution_h.jpg"));
  static ImageIcon  convolution_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/convolution_mo.jpg"));
  static ImageIcon  convolution_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/convolution_dis.jpg"));
  static ImageIcon  hid_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/hid_uh.jpg"));
  static ImageIcon  hid_h = new ImageIcon(MinervaMainFrame.class.getResource("images/hid_h.jpg"));
  static ImageIcon  hid_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/hid_mo.jpg"));
  static ImageIcon  hid_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/hid_dis.jpg"));
  static ImageIcon  taxonomyEditor_uh = new ImageIcon(TaxonomyEditorImpl.class.getResource("resources/treeIcon.gif"));
  static ImageIcon  help_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/help_uh.jpg"));
  static ImageIcon  help_h = new ImageIcon(MinervaMainFrame.class.getResource("images/help_h.jpg"));
  static ImageIcon  help_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/help_mo.jpg"));
  static ImageIcon  help_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/help_dis.jpg"));
  static ImageIcon  cloud_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/cloud_uh.jpg"));
  static ImageIcon  cloud_h = new ImageIcon(MinervaMainFrame.class.getResource("images/cloud_h.jpg"));
  static ImageIcon  cloud_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/cloud_mo.jpg"));
  static ImageIcon  cloud_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/cloud_dis.jpg"));
  static ImageIcon  nodestates_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/nodestates_uh.jpg"));
  static ImageIcon  nodestates_h = new ImageIcon(MinervaMainFrame.class.getResource("images/nodestates_h.jpg"));
  static ImageIcon  nodestates_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/nodestates_mo.jpg"));
  static ImageIcon  nodestates_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/nodestates_dis.jpg"));
  static ImageIcon  textedit_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/textedit_uh.jpg"));
  static ImageIcon  textedit_h = new ImageIcon(MinervaMainFrame.class.getResource("images/textedit_h.jpg"));
  static ImageIcon  textedit_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/textedit_mo.jpg"));
  static ImageIcon  textedit_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/textedit_dis.jpg"));
  static ImageIcon  risktableentry_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/risktableentry_uh.jpg"));
  static ImageIcon  risktableentry_h = new ImageIcon(MinervaMainFrame.class.getResource("images/risktableentry_h.jpg"));
  static ImageIcon  risktableentry_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/risktableentry_mo.jpg"));
  static ImageIcon  risktableentry_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/risktableentry_dis.jpg"));
  static ImageIcon  graphprops_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/graphprops_uh.jpg"));
  static ImageIcon  graphprops_h = new ImageIcon(MinervaMainFrame.class.getResource("images/graphprops_h.jpg"));
  static ImageIcon  graphprops_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/graphprops_mo.jpg"));
  static ImageIcon  graphprops_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/graphprops_dis.jpg"));
  static ImageIcon  scenarioprops_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/scenarioprops_uh.jpg"));
  static ImageIcon  scenarioprops_h = new ImageIcon(MinervaMainFrame.class.getResource("images/scenarioprops_h.jpg"));
  static ImageIcon  scenarioprops_mo = new ImageIcon(MinervaMainFrame.class.getResource("images/scenarioprops_mo.jpg"));
  static ImageIcon  scenarioprops_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/scenarioprops_dis.jpg"));
  static ImageIcon  applicationProperties_dis = new ImageIcon(MinervaMainFrame.class.getResource("images/applicationproperties_dis.jpg"));
  static ImageIcon  text_uh = new ImageIcon(MinervaMainFrame.class.getResource("images/text_uh.jpg"));
  public static ImageIcon  hid_icon = new ImageIcon(MinervaMainFrame.class.getResource("images/hid_icon.png"));


  //--------------------------------------------------------
  /** Displays the properties dialog for the current selection,
  * of the requested class.
  */
  private void displayDialogForSelection(Class pluginType)
    { if (getRightPane() == null)
        return;
      // check which view we're looking at, then act accordingly
      switch (getRightPane().getViewMode())
        {
          // View mode 1 works on the diagram canvas: the generic dialog opens for the selected
          // canvas objects, and nothing happens when none is selected. Mode 2 opens properties for
          // the selected questions and ignores pluginType. Any other mode does nothing.
          case 1:
            List cogs = getRightPane().getGraphicalViewManager().getDc().getDiagramCanvasHotSpotPanel().getSelectedCanvassObjects();
            if (cogs.isEmpty()) return;
            getRightPane().getGraphicalViewManager().getDc().getDiagramCanvasHotSpotPanel().displayGenericDialog(cogs, pluginType);
            break;
          case 2:
            getRightPane().getTopLeveleqgc().openPropertiesForSelectedQuestions();
            break;
        }
    }

  //---------------------------------------------------------------------
  /**
  * Fixes the combo box to the given size.
  */
  static void forceComboBoxSize(JComboBox combo,  Dimension d)
    { combo.setSize(d);
      // Setting the minimum, maximum and preferred size to the same value stops the toolbar layout
      // from stretching the box. The border is removed so the box fits the fixed height.
      combo.setMinimumSize(d);
      combo.setMaximumSize(d);
      combo.setPreferredSize(d);
      combo.setBorder(null);
    }

  /**
   * Overload without a disabled image; the full version then chooses one.
   */
  static void  sortOutModifyBarButtons(JButton button, ImageIcon normalImage, ImageIcon pressedIcon, ImageIcon mouseOver, String tooltipText )
    {  sortOutModifyBarButtons(button, normalImage, pressedIcon, mouseOver, null, tooltipText );
    }

  /**
   * Styles a toolbar button from its images. The disabled image is the one given; if none is
   * given, the separator image serves as its own disabled image, and any other image gets a greyed
   * copy made by GrayFilter. The button is fixed to the normal image's size with no border, so a
   * 24x24 image gives a 24x24 button.
   */
  static void  sortOutModifyBarButtons(JButton button, ImageIcon normalImage, ImageIcon pressedIcon, ImageIcon mouseOver, ImageIcon disabledIcon,  String tooltipText )
    {
      button.setOpaque(true);
      button.setIcon(normalImage);
      if (disabledIcon != null) button.setDisabledIcon( disabledIcon);
      else if (normalImage.equals(ApplicationToolbar.seperatorImage))
        button.setDisabledIcon( normalImage);
      else
        button.setDisabledIcon( new ImageIcon(GrayFilter.createDisabledImage(normalImage.getImage()))  );
      button.setPressedIcon( pressedIcon);
      button.setRolloverIcon( mouseOver);
      button.setToolTipText( tooltipText);
      button.setBorder(null);
      Dimension d = new Dimension( normalImage.getIconWidth(), normalImage.getIconHeight());
      button.setMinimumSize( d);
      button.setMaximumSize( d);
      button.setPreferredSize( d);
    }


  /**  Add buttons to the jToolBar
  */
  protected void addJToolBarButtons()
    {
      // set the background manually
      toolBar.setBackground( new Color(224, 223, 227));

      // Every addButton call passes -1 first, then the normal, pressed, rollover and disabled
      // images, the tooltip, the function key and a flag. buttonPressed and
      // changeToolbarButtonsForModel compare the function key. The flag is true only for
      // AutoPropagate, whose selected state buttonPressed reads.
      newModelButton = toolBar.addButton( -1, newModel_uh,  newModel_h, newModel_mo,  newModel_dis, "Create a new model", "new Model", false);
      openModelButton = toolBar.addButton( -1, openModel_uh,  openModel_h, openModel_mo,  openModel_dis, "Open an existing model", "open Model", false);
      saveModelButton = toolBar.addButton( -1, saveModel_uh,  saveModel_h, saveModel_mo,  saveModel_dis, "Save the open model", "save Model", false);
      importModelButton = toolBar.addButton( -1, importModel_uh,  importModel_h, importModel_mo,  importModel_dis, "Import a model", "import Model", false);
      // The close button is not kept in a field. changeToolbarButtonsForModel still reaches it
      // through getToolbarButtons.
      toolBar.addButton( -1, closeModel_uh,  closeModel_h, closeModel_mo,  closeModel_dis, "Close the open model", "close Model", false);
      toolBar.addSeperator( -1);
      importScenariosButton = toolBar.addButton( -1, importScenarios_uh,  importScenarios_h, importScenarios_mo,  importScenarios_dis, "Import cases", "Import Cases", false);
      exportScenariosButton = toolBar.addButton( -1, exportScenarios_uh,  exportScenarios_h, exportScenarios_mo,  exportScenarios_dis, "Export cases", "Export Cases", false);

      toolBar.addSeperator( -1);
      toolBar.addButton( -1, applicationProperties_uh,  applicationProperties_h, applicationProperties_mo,  applicationProperties_dis, "Application properties", "Application Properties", false);
      toolBar.addButton( -1, modelProperties_uh,  modelProperties_h, modelProperties_mo,  modelProperties_dis, "Model properties", "Model Properties", false);

      toolBar.addSeperator( -1);
      toolBar.addSeperator( -1);
      toolBar.addSeperator( -1);
      ApplicationToolbar.ApplicationToolbarButton atb =
        toolBar.addButton( -1, propagateButton_uh,  propagateButton_h, propagateButton_mo,  propagateButton_dis, "Run calculation (Ctrl+R)", "propagate", false);
      atb.getButton().setMnemonic( KeyEvent.VK_R);
      ApplicationToolbar.ApplicationToolbarButton autoprop =
        toolBar.addButton( -1, autopropagate_uh,  autopropagate_h, autopropagate_mo,  autopropagate_dis, "Auto calculate", "AutoPropagate", true);
      // AutoPropagate starts selected according to the stored property, matching the menu check
      // box that jbInit sets.
      autoprop.getButton().setSelected( new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.autoPropagate","false")).booleanValue());
      
      toolBar.addButton( -1, recalculateNPTs_uh,  recalculateNPTs_h, recalculateNPTs_mo,  recalculateNPTs_dis, "Re-calculate all node NPTs", "recalculate NPTS", false);
      toolBar.addSeperator( -1);
      
      sensitivityanalysis = toolBar.addButton( -1, sensitivityanalyser_uh,  sensitivityanalyser_h, sensitivityanalyser_mo,  sensitivityanalyser_dis, "Launch Sensitivity Analyser", "Sensitivity Analyser", false);
      multivariateanalysis = toolBar.addButton( -1, multivariateanalyser_uh,  multivariateanalyser_h, multivariateanalyser_mo,  multivariateanalyser_dis, "Launch Multivariate Analyser", "Multivariate Analyser", false);
      voiAnalysis = toolBar.addButton( -1, voi_uh,  voi_h, voi_mo,  voi_dis, "Launch Value of Information Analyser", "Value of Information Analyser", false);
      emLearning =  toolBar.addButton( -1, emlearning_uh,  emlearning_h, emlearning_mo,  emlearning_dis, "Launch Learning", "Launch Learning", false);

      convolution =  toolBar.addButton( -1, convolution_uh,  convolution_h, convolution_mo,  convolution_dis, "Launch Compound Sum Analysis", "CONVOLUTION", false);

      hidAnalysis = toolBar.addButton( -1, hid_uh,  hid_h, hid_mo,  hid_dis, "Launch Hybrid Influence Diagram Analyser", "Hybrid Influence Diagram Analyser", false);
      // The taxonomy editor uses one image for normal, pressed and rollover, and the overload
      // without a disabled image.
      taxonomyEditorToolBarButton = toolBar.addButton( -1, taxonomyEditor_uh,  taxonomyEditor_uh, taxonomyEditor_uh, "Launch Taxonomy Editor", TOOLBAR_FUNCTION_TAXONOMY_EDITOR, false);
      toolBar.addSeperator( -1);

      toolBar.addButton( -1, help_uh,  help_h, help_mo,  help_dis, "Open User Manual", "Help", false);
     
      cloudPortal = toolBar.addButton( -1, cloud_uh,  cloud_h, cloud_mo,  cloud_dis, "vendor.example cloud services portal", "weltevik.ai cloud service", false);

      // Registers this frame so that toolbar presses arrive at buttonPressed.
      toolBar.addApplicationToolbarListener( this);
      
    }

    /**
     * Asks before replacing an open model, closes it, then loads the default through
     * checkForDefaultModel. Only Cancel stops; closing the dialog goes ahead. With no default set,
     * the current model is still closed and nothing new is opened. The finally block always hides
     * the glass pane.
     */
    private void jMenuCreateNewFromDefault_actionPerformed(ActionEvent e)
    { try
          {
          if (currentModel != null)
            {
            int response = JOptionPane.showConfirmDialog( Logger.getTopLevelComponent(), "All currently open models will be closed. Continue?", "Confirm Create New Model", JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
            if (response == JOptionPane.CANCEL_OPTION)
              return;
            }
          closeModel();
          
            getGlassPane().setVisible( true);
            checkForDefaultModel();
            setTitle( applicationDisplayName);
          } catch (Exception ex)
          {
            JOptionPane.showMessageDialog(this, "There was a problem creating a new Model from default", "IO Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace( Logger.err());
          } finally
          {
            getGlassPane().setVisible( false);
          }
    }

    private void jMenuCreateNew_actionPerformed(ActionEvent e)
    { createNewModelFunctionRequested();
    }

  /**
   * Shared by the menu item and the new Model toolbar button. It asks when a model is open (only
   * Cancel stops), then createAndOpenNewModel replaces the model.
   */
  private void createNewModelFunctionRequested()
    {
      try
        {
          if (currentModel != null)
            {
              int response = JOptionPane.showConfirmDialog( Logger.getTopLevelComponent(), "All currently open models will be closed. Continue?", "Confirm Create New Model", JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
              if (response == JOptionPane.CANCEL_OPTION)
                return;
            }
          createAndOpenNewModel();
        }
      catch (Exception ex)
        {
          JOptionPane.showMessageDialog(this, "There was a problem creating a new model", "IO Error", JOptionPane.ERROR_MESSAGE);
          ex.printStackTrace( Logger.err());
        } finally
        {
          getGlassPane().setVisible( false);
        }
    }


  private void newmodelRequested()
  {
  }


  private void jMenuConfigureTreeSchema_actionPerformed(ActionEvent e)
    {
      if (currentModel != null)
        {
        }
    }

  // Asks for an HTML file and generates the report into it
  private void JMenuGenerateReport_actionPerformed(ActionEvent e)
    {
      try
        {
          String file2save = null;
          // The filter starts in FileHandler's current directory. A null result from the chooser
          // ends the action, and 'html' is then passed to appendFileExtension.
          MinervaFileFilter filter = new MinervaFileFilter( FileHandler.getHTMLExtensions(), "HTML Files", FileHandler.getCurrentDir());
          file2save = filter.getFileToSave( this);
          if (file2save == null) return;
          file2save = FileHandler.appendFileExtension( file2save, "html");
          setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));
          _generateReport(file2save);
          int option = JOptionPane.showConfirmDialog(this, "Report generated successfully.\nWould you like to view the report now?", "View generated report?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
          // The report opens in the browser as a file URL only if the user answers Yes.
          if (option == JOptionPane.YES_OPTION)
            BrowserControl.displayURL("file://" + file2save);
          // The current directory moves to the report's folder only after success, because an
          // exception skips this step.
          FileHandler.setCurrentDir( new File(file2save).getParentFile().getPath());
        } catch(Exception ex)
        {
          JOptionPane.showMessageDialog(this, "There was a problem generating the report: " + ex, "Report Error", JOptionPane.ERROR_MESSAGE);
          ex.printStackTrace( Logger.err());
        } finally
        {
          // The wait cursor set before generating is always restored.
          setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR));
        }
    }

  /**
   * Reports the checked exceptions of exportCSV. exportCSV shows the glass pane, so this finally
   * block hides it on every return and failure.
   */
  private void jMenuItemExportCSV_actionPerformed(ActionEvent e)
  {
    try
    {
      exportCSV();
    } catch(Exception ex)
    {
    JOptionPane.showMessageDialog(this, "There was a problem exporting the stats: " + ex, "Export Error", JOptionPane.ERROR_MESSAGE);
    ex.printStackTrace( Logger.err());
    } finally
    {
      getGlassPane().setVisible( false);
    }
  }

  /** Removes all GUI elements for a particular model.
  */
  protected void removeGUIForModel()
    {
      // The tree is detached from the split pane before it is destroyed.
      if (leftPane != null)
        {
          splitPane.setLefthandComponent( null);
          leftPane.destroy();
        }
      if (rightPane != null)
        {
          // The toolbar buttons the right pane added in setUpAndSizePanels are removed first, then
          // the view settings are cleared.
          rightPane.getGraphicalViewManager().removeToolbarButtons( toolBar);
          rightPane.getGraphicalViewManager().clearViewSettings();
          rightPane.getMp().removeToolbarButtons( toolBar);
               // - these are menus to the main menubar
          jMenuBar.remove( 2);
          // Removing index 2 four times takes out the four menus that setUpAndSizePanels inserted
          // at 2 to 5. Each removal shifts the next one down to index 2, while File and Tools stay
          // at 0 and 1.
          jMenuBar.remove( 2);
          jMenuBar.remove( 2);
          jMenuBar.remove( 2);

          splitPane.setRightthandComponent( null);
          rightPane.destroy();
        }
      // Both panes are set to null so the next setUpAndSizePanels builds new ones for the next
      // model.
      leftPane = null;
      rightPane = null;
    }

  private void jMenuProperties_actionPerformed(ActionEvent e)
    {
      applicationPropertiesRequested();
    }

  private void applicationPropertiesRequested()
    {
      boolean chalOk = true;
      
      if (!chalOk )
        { Logger.out().println("C3 Failed");
          JOptionPane.showMessageDialog(this, "Licensing Error - Application Properties will not be opened", "Licensing Error", JOptionPane.ERROR_MESSAGE);
        }
      else
        { GenericDialogGC gd = new GenericDialogGC();
          // The modal Application Properties dialog has a single page, the advanced plugin, and is
          // parented to this frame's top-level window.
          gd.addPlugin(new PluginAdvanced(), true);
          gd.setTitle("Application Properties");
          gd.showModal((JFrame) GUIComponent.getTopLevelComponent( this));
          
        }
  }

      private void jMenuAutoCalculation_actionPerformed(ActionEvent e)
      {
        setAutoPropagate( jMenuAutoCalculation.isSelected());
      }


  /**
   * The one place where auto-calculation changes. It stores the flag, then updates the toolbar
   * toggle and the menu check box, so each control follows the other. modelChanged and
   * runDDPropagation read the stored property, not the controls.
   */
  private void setAutoPropagate( boolean auto)
    {
      MinervaProperties.setProperty("uk.co.weltevik.minerva.autoPropagate", new Boolean(auto).toString()); 
      ApplicationToolbar.ApplicationToolbarButton atbb = toolBar.getToolbarButtonbyName("AutoPropagate");
      atbb.getButton().setSelected( auto); 
      jMenuAutoCalculation.setSelected(auto);
    }

  private void jMenuModelProperties_actionPerformed(ActionEvent e)
    {
      modelPropertiesRequested();
    }

  /**
   * Opens Model Properties with the simulation settings page first, then graph properties using
   * monitorDefaults, then the model's notes. Its button and menu item are disabled while no model
   * is open, since it uses currentModel.
   */
  private void modelPropertiesRequested()
  { GenericDialogGC gd = new GenericDialogGC();
    gd.addPlugin(new PluginSimulationSettings( currentModel), true);
    gd.addPlugin(new PluginGraphModelProperties( this, monitorDefaults), false);
    gd.addPlugin(new PluginNotes( currentModel.getNotes()), false);
    
    gd.setTitle("Model Properties");
    gd.showModal((JFrame) GUIComponent.getTopLevelComponent( this));
  }

  /**
   * Opens the portal in the default browser. A failure is shown in a dialog and logged.
   */
  private void openCloudPortal() {
      try {
          BrowserControl.displayURL("https://portal.vendor.example");
      } catch (BrowserControlException bce) {
          JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
                  "Could not open https://portal.vendor.example",
                  "IO Error", JOptionPane.ERROR_MESSAGE);
          bce.printStackTrace(Logger.err());
      }
  }

  /**
   * Runs the older propagation on the calling thread with the glass pane shown. Inconsistent
   * evidence, link and propagation errors each get their own dialog, and a terminated run is only
   * logged. The right pane's inconsistency flag is cleared before each run.
   */
  private void jMenuRunOldNonDDCalculate_actionPerformed(ActionEvent e)
  {
      try
      {
          getGlassPane().setVisible(true);

          rightPane.setEvidenceIsInconsistant(false);
          runPropagation();

      } catch (InconsistentEvidenceException e1)
      {
          JOptionPane.showMessageDialog(this, "An inconsistent evidence error was encountered during propagation. : " + e1.getInformationMessage(), "Inconsistent Evidence Error", JOptionPane.ERROR_MESSAGE);
          e1.printStackTrace(Logger.err());
      } catch (MessagePassingLinkException mple)
      {
          JOptionPane.showMessageDialog(this, mple.getMessage(), "Message Passing Link Error", JOptionPane.ERROR_MESSAGE);
          mple.printStackTrace(Logger.err());
      } catch (PropagationException | ExtendedBNException e1)
      {
          JOptionPane.showMessageDialog(this, "There was a problem propagating. " + e1, "Propagation Error", JOptionPane.ERROR_MESSAGE);
          e1.printStackTrace(Logger.err());
      } catch(PropagationTerminatedException pte) {
          Logger.out().println(pte.getMessage());
      } finally
      {
          getGlassPane().setVisible(false);
      }
      
  }

  /**
   * Asks for confirmation, quoting the model's calculation estimate, and propagates with null
   * arguments only on Yes. No or closing the dialog does nothing.
   */
  protected void runPropagation()
  throws MessagePassingLinkException, PropagationException, ExtendedBNException, PropagationTerminatedException
  {
              int choice = JOptionPane.showConfirmDialog(this,"The requested process can take several minutes \ndependent on the number of calculations.  \n\n" +
              "This process will take " + currentModel.getPropagationCalculationEstimate() + " calculations.  \n" +
              "Do you wish to continue?",
              "Continue?", JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
  boolean propagate = false;
              if (choice == JOptionPane.YES_OPTION)
              {
              propagate = true;
              }
              if (propagate) currentModel.propagate(null, null);   
  }


    /**
     * Runs DD propagation on every extended BN of the current model that
     * needs recalculating, together with its ancestors.
     */
  protected void runDDPropagation()
  {
  List exbns = new ArrayList();
  for (ExtendedBN ebn : (List<ExtendedBN>) currentModel.getExtendedBNList().getExtendedBNs())
  {
      // Only networks whose recalculation flag is set are collected. If none are, an empty list is
      // still passed on.
      if (currentModel.isEbnRecalculationRequired(ebn)) exbns.add(ebn);
  }
      runDDPropagation(exbns, Model.PropagationFlag.WITH_ANCESTORS);
  }

    /**
     * Clipboard shared between canvases and handed to right-pane components in setUpAndSizePanels.
     * closeModel replaces it, so each model opened after a close starts with a new clipboard.
     */
    private CanvassClipboard ccb = new CanvassClipboard(); //for copy and paste between canvasses


    /**
     * Runs the propagation on the current model. Long calculations are run on a separate thread
     * while a progress bar is shown.
     *
     * @param exBNs the networks to propagate
     * @param flags the propagation flags
     * @see Model#getModificationLogStatus
     */
    public void runDDPropagation(List exBNs, Model.PropagationFlag... flags) {
        // A separate DynDiscPropagation measures the task length for these networks before this
        // method decides how to run them.
        DynDiscPropagation tmp = new DynDiscPropagation(currentModel);
        tmp.calculateLengthOfProgressableTask(exBNs);
        long length = tmp.getLengthOfProgressableTask();
        long threshold = TASK_LENGTH_THRESHOLD_PROP_DD;
        if (currentModel.containsDDNodes()) {
            threshold = TASK_LENGTH_THRESHOLD_PROP_DD;
        } else {
            threshold = TASK_LENGTH_THRESHOLD_PROP_NON_DD;
        }
        // Short tasks, debug mode and auto-calculation all run inline without a dialog; with
        // auto-calculation on, length is never checked. With no DD nodes and a length of 2500,
        // 2500 < 3000 runs inline. With DD nodes the same length exceeds 1000 and gets the
        // progress dialog.
        if (length < threshold || debug == true || new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.autoPropagate", "false"))) {

            try {
                _runDDPropagation(exBNs, flags);
            } finally {
                getGlassPane().setVisible(false);
            }
            return;
        }
        JFrame parent = this;
        // The algorithm is cleared so the watcher thread below can tell when the new run has
        // installed its own.
        currentModel.setPropagationAlgorithm(null);
        MouseAdapter ma = new MouseAdapter() {
        };
        int currentJDCloseOp = HIDE_ON_CLOSE;
        getGlassPane().setVisible(true);
        // Same click-blocking glass pane and disabled window close as in the NPT recalculation.
        getGlassPane().addMouseListener(ma);
        currentJDCloseOp = getDefaultCloseOperation();

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        ProgressBarDialog pbd = new ProgressBarDialog("Calculating Model", false, parent);
        try {

            // The worker sets this when it ends, so the watcher stops polling even if no algorithm
            // was ever installed, for example when the trial check returned early or the user
            // declined.
            final AtomicBoolean propagationDone = new AtomicBoolean(false);
            Runnable PropagationTask = new Runnable() {
                public void run() {
                    _runDDPropagation(exBNs, flags);
                    propagationDone.set(true);
                    // The worker itself kills the dialog and hides the glass pane once propagation
                    // returns.
                    pbd.setKillDialog(true);
                    getGlassPane().setVisible(false);
                }
            };
            // waits until the propagation algorithm exists, then attaches it to the progress bar
            new Thread(new Runnable() {
                public void run() {
                    // Polls every 100 ms until the propagation thread has installed its algorithm
                    // or has finished, then hands any algorithm to the progress dialog as the
                    // source of progress.
                    while (currentModel.getPropagationAlgorithm() == null && !propagationDone.get()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            JOptionPane.showMessageDialog(parent, e.getMessage(), "Propagation Error", JOptionPane.ERROR_MESSAGE);
                            e.printStackTrace(Logger.err());
                        }
                    }
                    if (currentModel.getPropagationAlgorithm() != null) {
                        pbd.setProgressable(currentModel.getPropagationAlgorithm());
                    }
                }
            }).start();
            // The watcher thread starts before the worker. startProgress is called last, on this
            // thread.
            new Thread(PropagationTask).start();
            pbd.startProgress(500);
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        } finally {
            pbd.setKillDialog(false);
            getGlassPane().setVisible(false);
            getGlassPane().removeMouseListener(ma);
            setDefaultCloseOperation(currentJDCloseOp);
        }

    }

    /*
     * Runs the propagation and shows the calculation time in the status bar
     */
    private void _runDDPropagation(List exBNs, Model.PropagationFlag... flags) {
        // During a free trial, calculation stops here unless the model's instance version equals
        // 999, the same test FileOpener.open applies when loading.
        if (Environment.getProductInstance().isFreeTrial() && this.currentModel.getModelInstanceVersion() != 999) {
            new JOptionMessageHandler().showMessageDialog(this, "Only model library examples are allowed after trial expiry", "Expired 14 Day Trial", JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            rightPane.setEvidenceIsInconsistant(false);
            // checkBasicPropagationRequirements returns warning text, or null or empty when
            // nothing is wrong. Propagation happens only if the modification log says these
            // networks need it.
            String basicCheckPass = this.currentModel.checkBasicPropagationRequirements(Propagation.DD_PROPAGATION);

            boolean propagate = this.currentModel.getModificationLogStatus(exBNs);

            // A warning lets the user continue. Only No cancels; closing the dialog still
            // propagates.
            if (basicCheckPass != null && !basicCheckPass.equals("")) {
                int choice = JOptionPane.showConfirmDialog(this, basicCheckPass + "\nDo you wish to continue? (Simulation may fail)", "Continue?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (choice == JOptionPane.NO_OPTION) {
                    propagate = false;
                }
            }

            if (propagate) {
                long startTime = System.currentTimeMillis();
                // Memory statistics are started before the run, read after it and then reset, so
                // each status line covers one calculation.
                MemoryMonitoring.setMemoryStatistics();

                this.currentModel.propagateDDAlgorithm(null, exBNs, flags);
                long endTime = System.currentTimeMillis();
                String memoryUsage[] = new String[3];
                memoryUsage = MemoryMonitoring.getMemoryStatistics();


                // Times of 60 s or more are shown as minutes and seconds, with the minutes
                // rounded. 130 s gives 2.0 minutes and 10.0 seconds. For 170 s the minutes round
                // to 3.0, the seconds come out at -10 and are set to 0.
                double calculationTime = (endTime - startTime) / 1000.0;
                if (calculationTime >= 60) {
                    double minutes = calculationTime / 60.0;
                    double roundedMinutes = MathsHelper.roundDouble(minutes, 0);
                    double seconds = MathsHelper.roundDouble(((minutes - roundedMinutes) * 60), 0);
                    if (seconds < 0) seconds = 0;
                    statusBar.setText("Calculation time: " + String.valueOf(roundedMinutes) + " minutes " + seconds + " seconds.      Max memory available (Mb): " + memoryUsage[0] + "   Max memory used (Mb): " + memoryUsage[1]);
                } else {
                    statusBar.setText("Calculation time: " + String.valueOf(calculationTime) + " seconds.     Max memory available (Mb): " + memoryUsage[0] + "   Max memory used (Mb): " + memoryUsage[1]);
                }

                MemoryMonitoring.initialiseMemoryStatistics();
            }

            // Nodes are highlighted again after every attempt, even when nothing was propagated.
            rightPane.graphicalViewManager.highlightNodes();

        } catch (InconsistentEvidenceException e1) {

            JOptionPane.showMessageDialog(this, "An inconsistent evidence error was encountered during propagation. : " + e1.getInformationMessage(), "Inconsistent Evidence Error", JOptionPane.ERROR_MESSAGE);
            e1.printStackTrace(Logger.err());

        } catch (MessagePassingLinkException mple) {
            JOptionPane.showMessageDialog(this, mple.getMessage(), "Message Passing Link Error", JOptionPane.ERROR_MESSAGE);
            mple.printStackTrace(Logger.err());

        } catch (PropagationException | IllegalArgumentException e1) {
            JOptionPane.showMessageDialog(this, e1.getMessage(), "Propagation Error", JOptionPane.ERROR_MESSAGE);
            e1.printStackTrace(Logger.err());

        } catch (PropagationTerminatedException pte) {
            // Terminated runs and ExtendedBN errors are only written to the log, with no dialog.
            Logger.out().println(pte.getMessage());
        } catch (ExtendedBNException pte) {
            Logger.out().println(pte.getMessage());
        }
    }

    /**
     * Generates a HTML report for the current model
     * @param file2save
     * @throws ExtendedBNNotFoundException
     * @throws ExtendedNodeNotFoundException
     * @throws ObservationNotDirectException
     * @throws ObservationNotInitialisedException
     * @throws ExtendedStateNotFoundException
     * @throws FileHandlingException 
     */
    private void _generateReport(String file2save) throws ExtendedBNNotFoundException, ExtendedNodeNotFoundException, ObservationNotDirectException, ObservationNotInitialisedException, ExtendedStateNotFoundException, FileHandlingException {
        List<Model> modelList = new ArrayList<>();
        modelList.add(currentModel);
        // The report title and heading both come from applicationDisplayName, which stays empty
        // unless limitFreeTrial sets it.
        MinervaReportGenerator2 mrg2 = new MinervaReportGenerator2(currentModel);
        String html = mrg2.generateHTMLString(applicationDisplayName, applicationDisplayName + " report", file2save);
        FileHandler.write(file2save, html, true);
    }

    /**
     * Loads the .dgm and image files into the main frame
     * 
     * @param fileName
     * @param model
     * @throws IOException
     * @throws ExtendedBNException
     * @throws FamilyMemberException
     * @throws FileHandlingException
     */
    protected List loadDiagsAndImages(String fileName, Model model, boolean mergeModels) throws IOException, ExtendedBNException, FamilyMemberException, FileHandlingException {
        // Extracts the .dgm diagram files and .jpg images from the model archive and hands them to
        // the view manager. A merge passes false for both flags and a new open passes true. Only
        // the extracted diagram files are deleted here.
        List diagramCanvases = new ArrayList();
        //Extract the diag files
        List diagFiles = FileHandler.extractFilesWithExtension(fileName, "dgm");
        //extract any image files
        List imageFiles = FileHandler.extractFilesWithExtension(fileName, "jpg");
        if (mergeModels) {
            diagramCanvases = rightPane.getGraphicalViewManager().loadDiags(diagFiles, imageFiles, model, false, false);
        } else {
            diagramCanvases = rightPane.getGraphicalViewManager().loadDiags(diagFiles, imageFiles, model, true, true);
        }
        //delete the extracted diagram files
        for (int i = 0; i < diagFiles.size(); i++) {
            File f = new File((String) diagFiles.get(i));
            f.delete();

        }
        return diagramCanvases;
    }

    /**
     * Loads the monitor defaults from the .def files of the archive
     *
     */
    protected void loadMonitorDefaults(String fileName, Model model, boolean mergeModels, boolean applyModelGraphSettingsToEachNode) throws IOException, ExtendedBNException, FamilyMemberException, FileHandlingException {
        // Each extracted .def file is read as lines and applied to the right pane. The third
        // argument is true for a new open and false for a merge. Each temporary file is deleted
        // after use.
        List defFiles = FileHandler.extractFilesWithExtension(fileName, "def");
        for (int i = 0; i < defFiles.size(); i++) {
            File f = new File((String) defFiles.get(i));
            List strings = FileHandler.readStrings(f);
            rightPane.setAllMonitorDefaults(strings, model, !mergeModels, applyModelGraphSettingsToEachNode);
            f.delete();
        }
    }

    /**
     * Loads the visible monitor positions from the .gpr files of the archive
     *
     */
    protected void loadVisibleMonitorPositions(String fileName, Model model) throws IOException, ExtendedBNException, FamilyMemberException, FileHandlingException {
        // cmpx files are skipped because their graphics travel inside the JSON. For archive
        // formats each .gpr file is applied, then deleted.
        if (!FileHandler.isCmpxMode(fileName)) { //not used for cmpx files
            List defFiles = FileHandler.extractFilesWithExtension(fileName, "gpr");
            for (int i = 0; i < defFiles.size(); i++) {
                File f = new File((String) defFiles.get(i));
                List strings = FileHandler.readStrings(f);
                rightPane.setVisibleMonitorPositions(strings, model);
                f.delete();
            }
        }
    }

    /**
     * Set the pane settings after loading .pas file
     * @throws FileHandlingException 
     */
    protected void loadPaneSettings(String fileName) throws IOException, ExtendedBNException, FamilyMemberException, FileHandlingException {
        // Like the monitor positions, pane settings come only from archive formats. Each .pas file
        // is applied through setPaneSettings and deleted.
        if (!FileHandler.isCmpxMode(fileName)) { //not used for cmpx files

            List pasFiles = FileHandler.extractFilesWithExtension(fileName, "pas");
            for (int i = 0; i < pasFiles.size(); i++) {
                File f = new File((String) pasFiles.get(i));
                List strings = FileHandler.readStrings(f);
                this.setPaneSettings(strings);
                f.delete();
            }
        }
    }

    /**
     * Applies the expanded state of both panes and the tree selection
     * @param strings
     */
    private void setPaneSettings(List strings) {
        // Reads the three lines that getPaneSettings writes: tree expanded, monitor pane expanded,
        // and the selected tree object as 'className,id', or '-1' for the root. So '<class
        // name>,3' selects object 3 of that class. new Boolean treats anything but 'true' as
        // false.
        boolean leftExpanded = new Boolean((String) strings.get(0));
        leftPane.setExpanded(leftExpanded);
        boolean rightExpanded = new Boolean((String) strings.get(1));
        rightPane.getQmpHelper().getMp().setExpanded(rightExpanded);
        String selectedTreeObject = (String) strings.get(2);
        if (selectedTreeObject.equals("-1")) {
            leftPane.selectRoot();
        } else {
            int commaIndex = selectedTreeObject.indexOf(",");
            String className = selectedTreeObject.substring(0, commaIndex);
            int id = Integer.parseInt(selectedTreeObject.substring(commaIndex + 1));
            leftPane.selectNodeCorrespondingToObject(className, id);
        }
    }

    /**
     * Restores the view settings; skipped for cmpx files
     *
     */
    private void loadViewSettings(String fileName) throws IOException, ExtendedBNException, FamilyMemberException, FileHandlingException {
        // View settings also exist only in archive formats. Each .vst file is applied to the right
        // pane and deleted.
        if (!FileHandler.isCmpxMode(fileName)) { //not used for cmpx files

            List vstFiles = FileHandler.extractFilesWithExtension(fileName, "vst");
            for (int i = 0; i < vstFiles.size(); i++) {
                File f = new File((String) vstFiles.get(i));
                List strings = FileHandler.readStrings(f);
                rightPane.setViewSettings(strings);
                f.delete();
            }

        }
    }

    /**
     * Checks the metadata tree against the model's family tree again. modelChanged calls this when
     * networks are added, removed, renamed or merged.
     */
    public void updateTree() {

        leftPane.validateMdiAgainstFamilyTreeNode();

    }

    /**
     * Selects the tree node of the given network
     * @param ebn
     */
    public void selectExtendedBNInTree(ExtendedBN ebn) {
        leftPane.selectNodeCorrespondingToExtendedBN(ebn);
    }

    /**
     * Refreshes all monitors and resets the view mode in the background
     */
    public void updateGUIForGraph() {
        // The monitor refresh and the switch to view mode 1 run on a SwingWorker background
        // thread, so callers such as the font and colour handlers return at once.
        SwingWorker guiUpdate = new SwingWorker() {
            public Object doInBackground() throws Exception {
                rightPane.getMp().refreshAllMonitors();
                rightPane.changeViewMode(1);
                return null;
            }
        };
        guiUpdate.execute();
    }


    /**
     * Will update the tree to take account of model changes (in particular new nodes added)
     * Will also reflect any changes such as adding or removing data, replacing extended state lists etc.
     * @param forceRefreshOfQuestionnaires 
     */
    protected void updateGUIForModel(boolean forceRefreshOfQuestionnaires) {
        try {
            // The right pane is reconfigured around whatever it shows now, so the view stays on
            // the same item after data is cleared.
            Object displayedItem = rightPane.getObjectBeingDisplayedOnPanel();
            rightPane.reconfigurePane(currentModel, displayedItem, forceRefreshOfQuestionnaires);
        } catch (QuestionnaireNotFoundException e) {
            JOptionPane.showMessageDialog(this, "The required questionnaire was not found: " + e, "Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace(Logger.err());
        }
    }


    /**
     * Creates the left and right panes if needed, adds their menus and places them in the split pane
     */
    private void setUpAndSizePanels() {
        // The right pane is built once per model. It receives the shared clipboard, the monitor
        // defaults and the model, starts in view mode 1 and adds its own buttons to the main
        // toolbar.
        if (rightPane == null) {
            rightPane = new RightHandPane(this, editable, jColorChooser);
            rightPane.getGraphicalViewManager().setClipboard(ccb); //to also pass across clipboard for copy and paste between canvasses
            rightPane.getMp().setClipboard(ccb); //to also pass across clipboard for copy and paste between canvasses
            rightPane.getQmpHelper().setMonitorDefaults(monitorDefaults); //to also pass across the monitor defaults
            rightPane.getMp().setConnModel(currentModel); //to also pass across so changes made to quant monitors can be reflected on a canvass
            rightPane.changeViewMode(1);
            rightPane.getGraphicalViewManager().addToolbarButtons(toolBar, 12);
            rightPane.getMp().addToolbarButtons(toolBar, 16);
        }
        // The scenario unit name defaults to 'Data'.
        String unitName = MinervaProperties.getProperty("uk.co.weltevik.minerva.scenarioUnitName", "Data");
        rightPane.setScenarioManagerUnit(unitName);
        // Four right-pane menus are inserted at menu-bar indices 2 to 5, between Tools and
        // Calculate. removeGUIForModel removes them by index, so this count and position must
        // match it.
        jMenuBar.add(rightPane.getScenarioManager().getJMenuConnectedMenu(), 2);
        jMenuBar.add(rightPane.getTopLeveleqgc().getJMenuConnectedMenu(), 3);
        jMenuBar.add(rightPane.getGraphicalViewManager().getJMenuConnectedMenu(), 4);
        jMenuBar.add(rightPane.getMp().getJMenuConnectedMenu(), 5);
        jMenuBar.revalidate();
        // The tree is built from the model's metadata only when it does not exist, using the
        // editable and schema-instantiation flags.
        if (leftPane == null) {
            MetaData md = currentModel.getMetaData();
            leftPane = new MetaDataTreeView(this, md, editable, allowSchemaInstantiate);
        }
        if (splitPane == null) {
            splitPane = new VerticalSplitPaneGC();
            contentPane.add(splitPane, BorderLayout.CENTER);
        }
        // Both sides of the split pane are set on every call, so the current panes are in place
        // after a close has rebuilt them.
        splitPane.setLefthandComponent(leftPane);
        splitPane.setRightthandComponent(rightPane);
    }


    protected void jMenuTools_menuEventPerformed(MenuEvent e) {
        refreshClearEnteredData(jMenuClearData);
    }


    /**
     * Exports the current model as a .cmp file
     * @param e
     */
    private void jMenuSaveModelAsCmpToFile_actionPerformed(ActionEvent e) {
        // 'cmp' only selects the save-model filters. The format written follows the extension of
        // the file the user picks.
        exportModelAs("cmp");
    }



    /**
     * Not implemented; only logs a message
     * @param e
     */
    private void jMenuSaveScenarioToDB_actionPerformed(ActionEvent e) {
        Logger.out().println("This has not been implemented for now. \n Modist requires a set of scenarios to be loaded and saved.  In minerva we\n have assumed one scenario to be loaded and saved per model from the DB.\n Need to update this with scheme like iRisk of a Scenario Coniguration.");

    }

    /**
     * Exports all open models
     * @param e
     */
    private void jMenuSaveModelToFile_actionPerformed(ActionEvent e) {
        // Save goes through saveFunctionRequested, which asks for a file only when there is no
        // usable file name yet.
        exportAllModels_actionPerformed(e);


    }

    /**
     * Result of the most recent openModel call, kept as a field. It is null after a failed load.
     */
    private Model toReturn = new Model();

    /**
     * Open the specified file either to a new tab or on a new model tab depending on the mergeModels flag.
     *
     * @param file2open the file to be opened
     * @param mergeModels whether to open the model in a new tab or merge it with a currently highlighted model
     * @throws Exception
     */
    public Model openModel(String file2open, boolean mergeModels, boolean useMergedMetaData, boolean optionToMergeGraphProp) throws Exception {
        // Sensitivity, multivariate and convolution dialogs tied to the old model are disposed
        // before loading.
        for (Window win : Window.getWindows()) {
            if (win.isVisible()) {
                if (win instanceof SensitivityAnalysisDialog || win instanceof MultivariateAnalysisDialog || win instanceof ConvolutionDialog) {
                    win.dispose();
                }
            }
        }
        File file = new File(file2open);
        //It may no longer exist in that location
        if (!file.exists()) {
            // A missing file is reported, and null is returned without touching the current model.
            JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
            jOptionHandler.showMessageDialog(Logger.getTopLevelComponent(), "The file no longer exists in that location:\n" + file.getAbsolutePath(), "File open error", JOptionPane.ERROR_MESSAGE);
            Logger.logIfDebug("File does not exist: " + file2open);
            return null;
        }
        // FileOpener works out its expected progress total before the progress dialog reads it.
        FileOpener fileOpener = new FileOpener(this);
        fileOpener.calculateLengthOfProgressableTask(file2open, mergeModels);

        // Debug mode opens on the calling thread, with no glass pane or progress dialog.
        if (debug) {
            Model model = fileOpener.open(file2open, mergeModels, useMergedMetaData, optionToMergeGraphProp);
            checkAndDisplayNodesWithSpaces(model);
            return model;
        }
        MouseAdapter ma = new MouseAdapter() {
        };
        int currentJDCloseOp = HIDE_ON_CLOSE;
        getGlassPane().setVisible(true);
        getGlassPane().addMouseListener(ma);
        currentJDCloseOp = getDefaultCloseOperation();

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        //check that the archive to read actually is there
        boolean fileNotFound = false;
        // A second existence check. cmpx files must be readable; other archives must contain a
        // .mod entry, except .net files, for which a null extraction result is accepted.
        if (FileHandler.isCmpxMode(file2open)) {
            fileNotFound = !Files.isReadable(Paths.get(file2open));
        } else {
            List filenames = FileHandler.extractFilesWithExtension(file2open, "mod");
            String ext = FileHandler.getFileExtension(file2open);
            if (filenames == null) {
                if (!ext.equalsIgnoreCase("net")) fileNotFound = true;
            }
        }

        if (fileNotFound) {
            getGlassPane().setVisible(false);
            getGlassPane().removeMouseListener(ma);
            setDefaultCloseOperation(currentJDCloseOp);
            Logger.logIfDebug("File does not exist (2): " + file2open);
            JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
            jOptionHandler.showMessageDialog(Logger.getTopLevelComponent(), "The file no longer exists in that location:\n" + file2open, "File open error", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        // The dialog takes its progress from the FileOpener, and startProgress is called before
        // the open begins on this same thread.
        ProgressBarDialog pbd = new ProgressBarDialog("File Loading", false, this);
        try {
            pbd.setProgressable(fileOpener);
            pbd.startProgress(10);

            try {
                toReturn = fileOpener.open(file2open, mergeModels, useMergedMetaData, optionToMergeGraphProp);
                checkAndDisplayNodesWithSpaces(toReturn);
            } catch (Throwable ex) {
                pbd.setKillDialog(true);
                toReturn = null; // a failed open leaves the current model (or none) in place
                Logger.printThrowableIfDebug(ex);

                // collect the messages of the whole cause chain
                String errors = "Error loading model: ";
                // Messages are gathered down the cause chain and gathering stops at the first
                // cause with a null or empty message. A wrapper saying 'Invalid data in file'
                // whose cause says 'Unexpected token' gives both lines.
                while (ex != null && ex.getMessage() != null && !ex.getMessage().isEmpty()) {
                    errors += "\n" + ex.getMessage();
                    ex = ex.getCause();
                }
                String errorText = JOptionMessageHandler.wrapHTMLMessage(errors, 400);
                // The error dialog is queued with invokeLater instead of being shown from inside
                // this method.
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(
                            Logger.getTopLevelComponent(),
                            errorText,
                            "Error loading model",
                            JOptionPane.ERROR_MESSAGE
                    );

                });


            }

            // Only a plain open sets currentModel and its absolute path here. For a merge,
            // FileOpener.open has already merged into the current model.
            if (!mergeModels) {
                if (toReturn != null) {
                    currentModel = toReturn;
                    currentModel.setFilePathAbsolute(new File(file2open).getAbsolutePath());
                }
            }

        } catch (Exception npe) {
            // retry a limited number of times before giving up
            if (numberOfOpens < NUMBER_OF_OPENS_TO_TRY) {
                numberOfOpens++;
                return openModel(file2open, mergeModels, useMergedMetaData, optionToMergeGraphProp);
            } else {
                numberOfOpens = 0;
                throw npe;
            }

        } finally {
            // Cleanup always runs: the dialog is killed, the glass pane hidden, the click blocker
            // removed and the close behaviour restored.
            pbd.setKillDialog(true);
            getGlassPane().setVisible(false);
            getGlassPane().removeMouseListener(ma);
            setDefaultCloseOperation(currentJDCloseOp);

        }

        return toReturn;
    }




    /**
     * Expands or collapses the left and right panels according to the on-load settings
     */
    private void configureVisibilityOfLeftAndRightPanels() {
        // Both panes must exist, so callers run setUpAndSizePanels first.
        this.leftPane.setExpanded(this.showRiskExplorerOnLoad);
        this.rightPane.getQmpHelper().getMp().setExpanded(this.showRiskGraphPanelOnLoad);
    }



    /**
     * The model guide help file name
     */
    public final static String MODEL_HELP_FILE =  APPLICATION_DIRECTORY
        + System.getProperty("file.separator") + "model_manual" + ".pdf";



    /**
     * The examples help file name
     */
    public final static String EXAMPLES_FILE = APPLICATION_DIRECTORY
        + System.getProperty("file.separator")
        + "examples" + ".html";

    /**
     * Displays the nodes that have problem partitioned expressions, then clears them from the model
     * @param m
     */
    private void showNodeProblemMessage(Model m) {
        java.util.List problemNodes = m.getProblemNodes();
        // Lists each problem node as 'network:node', separated by commas, with a line break before
        // every entry at an even index after the first. Four nodes give 'A:n1, B:n2, ' then a new
        // line and 'C:n3, D:n4'.
        if (problemNodes.size() > 0) {
            StringBuffer s = new StringBuffer();
            ExtendedNode node = (ExtendedNode) problemNodes.get(0);
            ExtendedBN ebn = m.getExtendedBNForNode(node);
            s.append(ebn.getName().getShortDescription()).append(":").append(
                node.getName().getShortDescription());
            for (int i = 1; i < problemNodes.size(); i++) {
                s.append(", ");
                if(i%2==0)
                    s.append("\n");
                node = (ExtendedNode) problemNodes.get(i);
                ebn = m.getExtendedBNForNode(node);
                s.append(ebn.getName().getShortDescription()).append(":").append(
                    node.getName().getShortDescription());
            }
            JOptionPane.showMessageDialog(this,
                                          "The file you have loaded is in an old format.\n\n"
                                          + "The following nodes have partitioned expressions that may now need to be corrected:"
                                          + "\n\n"
                                          + s,
                                          "Partitioned Expression Problem",
                                          JOptionPane.WARNING_MESSAGE);
        }
        // The problem list is cleared even when it was already empty, so each warning is shown
        // only once per model.
        m.clearProblemNodes();
    }



    /**
     * Opens an model, retrieving the file name from the given full path<br />
     *
     * @param filePath String
     */
    private void openNewModelFromFile(String filePath) {
        // Used by the command line, the history menu and the last-file opening action. It asks
        // before replacing an open model (only Cancel stops), ignores a null path, then opens the
        // file and moves it to the top of the history.
        try {
            // warn if there is already a model open
            if (this.currentModel != null) {
                int response = JOptionPane.showConfirmDialog(Logger.
                    getTopLevelComponent(),
                     "The current model will be closed. Continue?",
                     "Confirm Open Model",
                     JOptionPane.OK_CANCEL_OPTION,
                     JOptionPane.QUESTION_MESSAGE);
                if (response == JOptionPane.CANCEL_OPTION) {
                    return;
                }
            }

            if (filePath == null) {
                return;
            }
            modelFileName = null;
            this.getGlassPane().setVisible(true);
            if (currentModel != null) {
                rightPane.getGraphicalViewManager().clearCanvassMap();
            }

            // openModel returns null instead of throwing when the file is missing or fails to
            // load. The directory and history updates below still run in that case.
            this.openModel(filePath, false, true, true);

            // Update the current directory and the recent files menu
            File parentFile = new File(filePath).getParentFile();
            if (parentFile != null) {
                FileHandler.setCurrentDir(parentFile.getPath());
                MinervaProperties.resetDirectories(parentFile.getPath());
            }
            generateMenuItemForFile(filePath, true);

        } catch (ProbabilityCalculatorException pce) {
                JOptionPane.showMessageDialog(this, pce.getMessage(),
                                              "File Open Not Permitted",
                                              JOptionPane.ERROR_MESSAGE);
                pce.printStackTrace(Logger.err());
                return;
            }
         catch (Throwable e) {
            if (Logger.isDebugMode()) {
                e.printStackTrace(Logger.err());
            }
             String message = "There was a problem loading the model:";
             // The message lists the text of every cause; a cause without a message adds the word
             // 'null'.
             for (Throwable ex = e; ex != null; ex = ex.getCause())
                message += "\n" + ex.getMessage();
             message += "\nCheck that the file exists in that location and has read permissions set.";
             message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
             JOptionPane.showMessageDialog(this, message, "File Handling Error",
                                           JOptionPane.ERROR_MESSAGE);
             return;
        } finally {
            this.getGlassPane().setVisible(false);
        }
    }

    /**
     * Initiates the open model function
     * @param e ActionEvent
     */
    private void jMenuOpenNewModelFromFile_actionPerformed(ActionEvent e) {
         // Runs on a new thread, so the chooser and the load do not hold up the menu's event
         // handling. If the property is unset, it falls back to the ValsaFen home directory.
         new Thread(() -> {
            openModelFunctionRequested(MinervaProperties.getProperty("uk.co.weltevik.miverva.modelDir", Config.getDirectoryHomeValsaFen()), false);
          }).start();
    }

    /**
     * Initiates the open model examples function
     * @param e ActionEvent
     */
    private void jMenuOpenExampleModelFromFile_actionPerformed(ActionEvent e) {
        // The chooser runs on a new thread and starts in the model library, using the library
        // filters.
        new Thread(() -> {
                openModelFunctionRequested(EXAMPLES_DIRECTORY, true);
            }).start();
    }

    /**
     * Lets the user choose a file starting in the given directory and opens it
     * as the current model<br />
     * Errors are shown to the user in a dialog<br />
     */
    private void openModelFunctionRequested(String dirPath, boolean useModelLibraryControls) {
        // Asks first when a model is open; only Cancel stops.
        try {
            // warn if there is already a model open
            if (this.currentModel != null) {
                int response = JOptionPane.showConfirmDialog(Logger.
                    getTopLevelComponent(),
                     "The current model will be closed. Continue?",
                     "Confirm Open Model",
                     JOptionPane.OK_CANCEL_OPTION,
                     JOptionPane.QUESTION_MESSAGE);
                if (response == JOptionPane.CANCEL_OPTION) {
                    return;
                }
            }

            // Get filename to open
            ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Open,
                PathsHelper.getDirectoryOrHome(dirPath)
            );
            // Library mode uses the library file filters; otherwise the normal model filters
            // apply.
            if (useModelLibraryControls) {
                chooser.setFileFiltersModelLibrary();
            } else {
                chooser.setFileFiltersOpenModel();
            }
            File fileSelected = chooser.getFile();
            if (fileSelected == null) {
                return;
            }
            String file2open = fileSelected.getAbsolutePath();
            // A file with a model extension replaces the current model. Anything else goes to
            // performNonToolFileOpen, which on Windows passes it to the shell.
            if (FileHandler.doesFileHaveValidExtension(file2open, FileHandler.getModelExtensionsToOpen())){
                File parentFile = new File(file2open).getParentFile();
                if (parentFile != null) {
                    FileHandler.setCurrentDir(parentFile.getPath());
                    MinervaProperties.resetDirectories(parentFile.getPath());
                }
                modelFileName = null;
                this.getGlassPane().setVisible(true);
                if (currentModel != null) {
                    rightPane.getGraphicalViewManager().clearCanvassMap();
                }

                this.openModel(file2open, false, true, true);

                // Update the recent files menu
                generateMenuItemForFile(file2open, true);
            }
            else {
                performNonToolFileOpen(file2open);
            }
        } catch (ProbabilityCalculatorException pce) {
                JOptionPane.showMessageDialog(this, pce.getMessage(),
                                              "File Open Not Permitted",
                                              JOptionPane.ERROR_MESSAGE);
                pce.printStackTrace(Logger.err());
            }
            catch (Exception ex) {
                String message = "There was a problem loading the model: \n\n" + ex.getMessage();
                message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                JOptionPane.showMessageDialog(this,
                        message,
                        "IO Error",
                        JOptionPane.ERROR_MESSAGE);
                if(Logger.isDebugMode())
                    ex.printStackTrace(Logger.err());
            }
        finally {
            this.getGlassPane().setVisible(false);

        }
        // Trial limits are applied again after every attempt, cancelled ones included.
        limitFreeTrial(false);
    }

    /**
     * Close all the models currently open, last chance to save changes
     * @param e ActionEvent
     */
    private void jMenuCloseModel_actionPerformed(ActionEvent e) {

        closeModelFunctionRequested();
    }

    /**
     * Close all the models currently open, last chance to save changes
     */
    private void closeModelFunctionRequested() {
        // A three-way dialog: Cancel keeps the model, Save runs the normal save first, OK closes
        // without saving. JButtons passed as options do not close a JOptionPane dialog by
        // themselves, so each one sets the pane's value, which does close it.
        try {
         // Create a button group to give the user the option to
            // continue, cancel, or save the open model
            JButton ok = new JButton("OK");
              JButton cancel = new JButton("Cancel");
              JButton save = new JButton("Save");
              final JButton[] ocsbuttons ={ok,cancel,save};
              String ocstext = "Unsaved changes will be lost.";
              final JOptionPane pane = new JOptionPane(ocstext, JOptionPane.QUESTION_MESSAGE,JOptionPane.DEFAULT_OPTION,null,ocsbuttons,ocsbuttons[0]);
              ok.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent event) {
                            pane.setValue(ok);
                          }});
              cancel.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent event) {
                            pane.setValue(cancel);
                          }});
              save.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent event) {
                            pane.setValue(save);
                          }});
              final JDialog dialog = pane.createDialog(getInstance(), "Confirm Exit");
              dialog.show();
              // Closing the dialog window leaves a null value, which is neither cancel nor save,
              // so the model is closed.
              if (pane.getValue() == cancel)
                return;
              if (pane.getValue() == save) {
                // The model is closed afterwards even if the save fails or its file chooser is
                // cancelled.
                exportAllModels_actionPerformed(null);
              }

            this.closeModel();

  }      catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                                          "There was a problem closing the specified file: " + ex,
                                          "IO Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(Logger.err());
        }

    }

    /**
     * Imports a model
     * @param e ActionEvent
     */
    private void jMenuAddModelFromFile_actionPerformed(ActionEvent e){
        // Import runs on a new thread.
        new Thread(() -> {
            importModelFunctionRequested();
          }).start();
    }

    /**
     *<p>Imports a model from a chosen file into the currently open model.
     *Files that are not model files are opened by other means.
     *</p>
     */
    private void importModelFunctionRequested(){
     // Importing merges a chosen model file into the open one, so an open model is required. The
     // chooser starts in FileHandler's current directory.
     try{
                //check if a current model is open
                  if ((this.currentModel == null)) {
                      JOptionPane.showMessageDialog(this, "You must have a model open before you can import another one.",
                                                    "Import Error",  JOptionPane.ERROR_MESSAGE);
                      return;
                  }

                  // Get filename to open
                  ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Open,
                    PathsHelper.getDirectoryOrHome(FileHandler.getCurrentDir())
                  );
                  chooser.setFileFiltersOpenModel();

                  File fileSelected = chooser.getFile();
                  if (fileSelected == null) {
                      return;
                  }
                  String file2open = fileSelected.getAbsolutePath();
                  // set the current directory to the one just selected
                  if (FileHandler.doesFileHaveValidExtension(file2open, FileHandler.getModelExtensionsToOpen())) {
                    // The import folder becomes the current directory and is stored as the
                    // import/export property. openModel with merge true keeps currentModel and
                    // merges the file into it.
                    FileHandler.setCurrentDir( (new File(file2open)).getParentFile().getPath());
                    MinervaProperties.setProperty("uk.co.weltevik.miverva.modelImportExportDir", FileHandler.getCurrentDir());
                    openModel(file2open, true, true, true);
                  }
                  else
                      performNonToolFileOpen(file2open);
              }
                catch (ProbabilityCalculatorException pce) {
                        JOptionPane.showMessageDialog(this, pce.getMessage(),
                                                      "File Open Not Permitted",
                                                      JOptionPane.ERROR_MESSAGE);
                        pce.printStackTrace(Logger.err());
                    }
              catch (Exception ex) {
                  String message = "There was a problem importing the model: \n\n" + ex.getMessage();
                  message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
                  JOptionPane.showMessageDialog(this, message,
                                                "IO Error",
                                                JOptionPane.ERROR_MESSAGE);
                  if(Logger.isDebugMode())
                    ex.printStackTrace(Logger.err());
              }
              finally {
                  // Only the cursor is reset here; openModel hides the glass pane itself.
                  this.setCursor(Cursor.getDefaultCursor());
              }

    }

    /**
     * Imports a scenario
     * @param e ActionEvent
     */
    private void jMenuImportScenarios_actionPerformed(ActionEvent e) {
        importScenariosFunctionRequested();
    }

    /**
     * Imports a scenario from a file
     */
    private void importScenariosFunctionRequested() {
        String file2open;
        String ext;
		  // The chooser starts in FileHandler's current directory with an empty default name.
		  ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Open,
            FileHandler.getCurrentDir(), "");
        chooser.setFileFiltersLoadScenarios();

        File fileSelected = chooser.getFile();
        if (fileSelected == null) {
            return;
        }
        file2open = fileSelected.getAbsolutePath();

        try {
            // '.scn' files go through the older scenario loader. Every other chosen file is read
            // as JSON through the API library's model.
            ext = FileHandler.getFileExtension(file2open);
            if (ext.equalsIgnoreCase("scn"))
                {
                // Importing .scn scenarios clears modelFileName, so the next Save asks for a file.
                modelFileName = null;
                currentModel.importScenarios(FileHandler.loadScenariosFromFile(file2open));
                }
            else {
                // An advisory group keyed on this frame is linked to the current thread to collect
                // library warnings while data sets are created. Both the success path and the
                // no-data path destroy it.
                Advisory.AdvisoryGroup aGroup = Advisory.getGroupByKey(getInstance());
                aGroup.linkToThread(Thread.currentThread());
                com.valsafen.api.model.Model api2Model = com.valsafen.api.model.Model.createModel(this.currentModel);
                    JSONArray jsonDataSets;
                    try{
                        jsonDataSets = FileAdapter.extractJSONArray(file2open);
                    }
                    catch (AdapterException ex){
                        // not a plain array, so look for the data sets inside an object
                        JSONObject json = FileAdapter.extractJSONObject(file2open);
                        jsonDataSets = json.optJSONArray(DataSet.Field.dataSets.toString());
                    }
                    // A file without a dataSets array, for which optJSONArray returns null, is
                    // rejected with a format message.
                    if (jsonDataSets == null) {
                        Advisory.destroy(aGroup);
                        throw new ModelException("The file does not appear to contain scenario data, please check format");
                    }
                    // Each array element is created as a data set on the API model. optJSONObject
                    // returns null for entries that are not objects, and that null is passed on
                    // unchanged.
                    for (int i = 0; i < jsonDataSets.length(); i++) {
                        JSONObject jsonDataSet = jsonDataSets.optJSONObject(i);
                        api2Model.createDataSet(jsonDataSet);
                    }
                    // The right pane is rebuilt with the questionnaire refresh forced, so the
                    // imported data shows.
                    this.rightPane.reconfigurePane(currentModel, rightPane.getObjectBeingDisplayedOnPanel(), true);
                    List<String> lines = Advisory.compileAdvisoryMessages(aGroup);
                    if (!lines.isEmpty()){
                        JOptionPane.showMessageDialog(getInstance(), JOptionMessageHandler.renderBigMessage(lines), "Advisory Warning", JOptionPane.INFORMATION_MESSAGE);
                    }
                    Advisory.destroy(aGroup);
            }
          // Update the file selection dialog
        FileHandler.setCurrentDir( (new File(file2open)).getParentFile().getPath());
        // Only a successful import moves the current directory and the scenarios-and-data
        // property.
        MinervaProperties.setProperty("uk.co.weltevik.miverva.scenariosAndDataDir",
                                      FileHandler.getCurrentDir());

        } catch (Exception ex) {
            String message = JOptionMessageHandler.wrapHTMLMessage(
                    "There was a problem importing the required scenarios: " +
                            ex.getMessage(), 300);
              JOptionPane.showMessageDialog(this,
                                            message,
                                            "IO Error",
                                            JOptionPane.ERROR_MESSAGE);
              ex.printStackTrace(Logger.err());
        } finally {
            this.getGlassPane().setVisible(false);
          }
    }


    /**
     * Exports a scenario
     * @param e ActionEvent
     */
    private void jMenuExportScenarios_actionPerformed(ActionEvent e) {
        exportScenariosFunctionRequested();
    }

    /**
     * Saves the model's cases. The default name is the model file's name plus ' use cases', or a
     * fixed name when there is no file. '.scn' uses the older writer. Other extensions take the
     * dataSets array from the model's JSON form: for '.xml' it is wrapped in an object under
     * dataSets and converted by XMLAdapter, otherwise it is written as a bare JSON array.
     */
    private void exportScenariosFunctionRequested(){
        String file2save, ext;
        String fileName = "weltevik.ai modeller use cases";
        if(getModelFileName() != null && !getModelFileName().isEmpty())
            fileName = FileHandler.getFileName(getModelFileName()) + " use cases";

        ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Save,
                FileHandler.getCurrentDir(), fileName);
        chooser.setFileFiltersSaveScenarios();

        File fileSelected = chooser.getFile();
        if (fileSelected == null) {
            return;
        }
        file2save = fileSelected.getAbsolutePath();
        File fileToSave = new File(file2save);
        try {
            ext = FileHandler.getFileExtension(file2save);
            if (ext.equalsIgnoreCase("scn"))
                FileHandler.saveScenariosToFile(currentModel.getScenarioList(),
                                                file2save);
            else {
                String data2save;
                JSONObject jsonModel = JSONAdapter.toJSONObject(this.currentModel);
                JSONArray jsonDataSets = jsonModel.getJSONObject(com.valsafen.api.model.Model.Field.model.toString())
                        .getJSONArray(DataSet.Field.dataSets.toString());
                if(ext.equalsIgnoreCase("xml")){
                    JSONObject jsonToSave = new JSONObject();
                    jsonToSave.put(DataSet.Field.dataSets.toString(), jsonDataSets);
                    data2save = XMLAdapter.toXMLString(jsonToSave);
                }
                else {
                    data2save = jsonDataSets.toString();
                }
                FileHandler.write(file2save, data2save, true);
            }
            FileHandler.setCurrentDir(fileToSave.getParentFile().getPath());
            MinervaProperties.setProperty("uk.co.weltevik.miverva.scenariosAndDataDir",FileHandler.getCurrentDir());
        } catch (Exception ex) {
            String message = JOptionMessageHandler.wrapHTMLMessage(
                    "There was a problem exporting scenarios: " +
                            ex.getMessage(), 300);
            JOptionPane.showMessageDialog(this,
                                          message,
                                          "IO Error",
                                          JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(Logger.err());
        } finally {
            this.getGlassPane().setVisible(false);
          }
    }


    /**
     * Initiates running DD propagation
     * @param e ActionEvent
     */
    private void jMenuRunCalculate_actionPerformed(ActionEvent e) {
        runDDPropagation();
    }


    /**
     * Checks what type of object in the tree has been selected
     * and calls the RightHandPane reconfigurePane method.
     */
    void newTreeNodeSelected(Object userObject)
    {
        try {
			// Only metadata items and networks change the right pane; other tree objects are
			// ignored. questionnaireDisplayNeedsRefresh, which modelChanged sets, decides whether
			// the questionnaires are rebuilt.
			if (rightPane != null && (userObject instanceof MetaDataItem || userObject instanceof ExtendedBN)) {
				this.rightPane.reconfigurePane(this.currentModel, userObject, questionnaireDisplayNeedsRefresh);
			}
        } catch (QuestionnaireNotFoundException e) {
        	JOptionPane.showMessageDialog(this,
				"The required questionnaire was not found "
				 + e,
				"Error",
				JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(Logger.err());
		}
    }

    /**
     * Exports to CSV
     * @throws CSVReportingException
     * @throws FileHandlingException
     * @throws ModelException
     * @throws PropagationException
     */
    private void exportCSV() throws ModelException, CSVReportingException,
        FileHandlingException, PropagationException,
        InconsistentEvidenceException {
        if (currentModel == null) {
            JOptionPane.showMessageDialog(this,"You must have a model open to generate CSV data from.","Error",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        MinervaFileFilter filter = new MinervaFileFilter(FileHandler.getCSVExtensions(),
            "Comma-delimited Text Files", FileHandler.getCurrentDir());
        // The glass pane is shown before the chooser opens. The caller's finally block hides it on
        // every return path below.
        this.getGlassPane().setVisible(true);

        // Starts in the scenario and data directory, falling back to the ValsaFen home.
        String file2save = filter.getFileToSave(this, MinervaProperties.getProperty(
            "uk.co.weltevik.miverva.scenariosAndDataDir", Config.
            getDirectoryHomeValsaFen()));

        // if the selected file already exists, prompt the user to overwrite
        if (file2save == null)
        // user canceled
        {
            return;
        }
        // Only Cancel refuses an overwrite; closing the dialog overwrites.
        if (new File(file2save).exists()) {
            int response = JOptionPane.showConfirmDialog(Logger.
                getTopLevelComponent(),
                                          "Overwrite existing file?",
                                          "Confirm Overwrite",
                                          JOptionPane.OK_CANCEL_OPTION,
                                          JOptionPane.QUESTION_MESSAGE);
            if (response == JOptionPane.CANCEL_OPTION) {
                return;

            }
        }
        // The existence check above uses the name as chosen, before appendFileExtension is given
        // 'csv'.
        file2save = FileHandler.appendFileExtension(file2save, "csv");

        // Update the file selection dialog

        FileHandler.setCurrentDir( (new File(file2save)).getParentFile().getPath());
        MinervaProperties.setProperty("uk.co.weltevik.miverva.scenariosAndDataDir", FileHandler.getCurrentDir());


        java.util.List csvStrings = new ArrayList();
        currentModel.setMetaDataUsed(false);
        // collectCSVData(Model) writes one report per network over all scenarios, with the stats
        // header first.
        csvStrings = collectCSVData(currentModel);

        FileHandler.writeStrings(csvStrings, new File(file2save));

    }


    /**
     * Performs a recursive walk to collect CSV data once the writing action has
     * been invoked by the user export menu
     * @param mdi
     */
    private java.util.List collectCSVData(MetaDataItem mdi, java.util.List mdisSoFar) {
        java.util.List csvStrings = new ArrayList();
        // Each level copies the path so far and adds itself, so sibling branches never share one
        // list. Children's rows come before the item's own. An item adds rows only if it has
        // connected networks, and it uses its own scenario list.
        java.util.List mdis = new ArrayList(mdisSoFar);
        mdis.add(mdi);
        java.util.List children = mdi.getChildren();
        for (int i = 0; i < children.size(); i++) {
            MetaDataItem child = (MetaDataItem) children.get(i);
            csvStrings.addAll(collectCSVData(child, mdis));
        }
        ExtendedBNList ebnl = mdi.getConnExtendedBNList();
        if (ebnl.size() > 0) {
            java.util.List scenarios = mdi.getConnScenarioList().getScenarios();
            java.util.List strings = CSVReportGenerator.generateCSVReport(false, mdis, scenarios, currentModel.getMarginalDataStore());
            csvStrings.addAll(strings);
        }
        return csvStrings;
    }

    /**
     * The function is started when the user asks to generate
     * a CSV file. This routine applies the report generator to each BN
     * in the model
     * @return List
     * @throws CSVReportingException
     */
    private java.util.List collectCSVData(Model m) throws CSVReportingException {
        // If no network produced rows, the output is a single explanatory line with no header.
        // Otherwise the stats header is inserted at the top.
        java.util.List csvStrings = new ArrayList();
        java.util.List ebns = m.getExtendedBNList().getExtendedBNs();
        java.util.List scenarios = m.getScenarioList().getScenarios();
        for (int i = 0; i < ebns.size(); i++) {
            ExtendedBN ebn = (ExtendedBN) ebns.get(i);
            java.util.List strings = CSVReportGenerator.generateCSVReport(ebn,
                scenarios, currentModel.getMarginalDataStore());
            csvStrings.addAll(strings);
        }
        if (csvStrings.size() < 1) {
            csvStrings.add(
                "There are no reportable nodes in any BN. Modify the properties for any nodes for which a report is required.");
        } else {
            csvStrings.add(0, CSVReportGenerator.getStatsHeader());
        }
        return csvStrings;
    }


    /**
     * Initiates the display of tool help pages
     * @param e ActionEvent
     */
    protected void jMenuItemToolManual_actionPerformed(ActionEvent e) {
        displayHelp(TOOL_HELP_FILE);
    }

    /**
     * Initiates the display of model help pages
     * @param e ActionEvent
     */
    protected void jMenuItemModelManual_actionPerformed(ActionEvent e) {
        displayHelp(MODEL_HELP_FILE);
    }


    /**
     * Initiates the display of tutorial help pages
     * @param e ActionEvent
     */
    protected void jMenuItemTutorialsFile_actionPerformed(ActionEvent e) {
        displayHelp(TOOL_HELP_FILE);
    }

    /**
     * Initiates the display of Examples help pages
     * @param e ActionEvent
     */
    protected void jMenuItemExamplesFile_actionPerformed(ActionEvent e) {
        displayHelp(EXAMPLES_FILE);
    }


    /**
     * Opens the given help file in the browser
     * @param filename String
     */
    private void displayHelp(String filename) {
        String fileSep = System.getProperty("file.separator");
        String helpPath = System.getProperty("user.home") + fileSep +
            APPLICATION_DIRECTORY + fileSep + filename;

        OpenInBrowser.main(filename);
    }

    /**
     * Inconsistent evidence needs no handling here
     * @param info String
     */
    public void handleInconsistentEvidence(String info) {}

    /**
     * Adds the manual (F1), View License, Register License and Check for Updates entries. The
     * model manual is added only when its PDF exists under the product folder. The anonymous items
     * register their listeners in instance initialisers.
     */
    private void setUpHelpMenu() {

        jMenuItemToolManual.setText("Open User Manual");
        jMenuItemToolManual.setMnemonic(KeyEvent.VK_H);
        jMenuItemToolManual.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        jMenuItemToolManual.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                jMenuItemToolManual_actionPerformed(e);
            }
        });

        jMenuHelp.add(jMenuItemToolManual);
        jMenuHelp.add(new JMenuItem("View License") {

            {
                addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // View License reuses the splash window with its button shown, disables
                        // the frame and shows the glass pane with a normal cursor. A mouse release
                        // on the splash re-enables the frame, applies the trial limits to every
                        // diagram and puts the wait cursor back.
                        splashScreen = new SplashScreen();
                        MinervaMainFrame.getInstance().getGlassPane().setVisible(true);
                        MinervaMainFrame.getInstance().setEnabled(false);
                        MinervaMainFrame.this.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        splashScreen.showButton();
                        splashScreen.pack();
                        splashScreen.setVisible(true);
                        splashScreen.addMouseListener(new MouseAdapter() {

                            @Override
                            public void mouseReleased(MouseEvent e) {
                                MinervaMainFrame.getInstance().setEnabled(true);
                                MinervaMainFrame.this.limitFreeTrial(true);
                                splashScreen.close();
                                splashScreen = null;
                                MinervaMainFrame.getInstance().getGlassPane().setVisible(false);
                                MinervaMainFrame.this.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            }
                        });
                    }
                });
            }
        });
        jMenuHelp.add(new JMenuItem("Register License") {

            {
                addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        LicenseManagerDialog licman = LicenseManagerDialog.getInstance();
                        licman.setVisible(true);
                    }
                });
            }
        });
        jMenuHelp.add(new JMenuItem("Check for Updates") {

            {
                addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // A manual check: it always says so when no update is found and ignores
                        // the stored ignore revision.
                        MinervaMainFrame.checkForUpdates(true, false);
                    }
                });
            }
        });

        // only display if we have access to it
        if ((new java.io.File(MinervaMainFrame.MODEL_HELP_FILE)).exists()) {
            // The model manual item and its Ctrl+F2 shortcut exist only when the file was found
            // while the menu was built.
            jMenuItemModelManual.setText("Model Manual");
            jMenuItemModelManual.setMnemonic(KeyEvent.VK_M);
            jMenuItemModelManual.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, KeyEvent.CTRL_MASK));
            jMenuItemModelManual.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    jMenuItemModelManual_actionPerformed(e);
                }
            });
            jMenuHelp.add(jMenuItemModelManual);
        }
    }

    /**
     * Fills the File, Calculate and Tools menus. File gets its fixed entries, then the components
     * it held before, re-added in their earlier order. reconfigureFileMenu rebuilds File from
     * scratch whenever the history changes.
     */
    private void setUpMenus() {

        Component[] tempList = jMenuFile.getMenuComponents();
        //now remove all components of previous menu

        jMenuFile.removeAll();

        if (!(defaultModel.equals(""))) {
            jMenuFile.add(jMenuCreateNewFromDefault);
        }

        if (editable) {
            jMenuFile.add(jMenuCreateNew);
        }

        jMenuFile.add(jMenuOpenNewModelFromFile);
        jMenuFile.add(jMenuOpenExampleModelFromFile);
        jMenuFile.add(jMenuCloseModel);
        jMenuFile.add(jMenuSaveModelToFile);
        jMenuFile.add(jMenuSaveModelAsCmpToFile);
        jMenuFile.add(jMenuExportToXML);

        if (editable) {
            jMenuFile.add(jMenuAddModelFromFile);
        }

        jMenuFile.add(jMenuExportScenarios);
        jMenuFile.add(jMenuImportScenarios);
        jMenuFile.add(jMenuModelProperties);

        for (int i = 0; i < tempList.length; i++) {
            jMenuFile.add(tempList[i]);
        }

        jMenuCalculate.add(jMenuRunCalculate);

        // The older propagation item appears only when enableNonDDPropagation reads 'true'.
        String enableNonDDPropagation_string = MinervaProperties.getProperty("uk.co.weltevik.minerva.enableNonDDPropagation", "false");
        boolean enableNonDDPropagation = (new Boolean(enableNonDDPropagation_string)).booleanValue();

        if (enableNonDDPropagation) {
            jMenuCalculate.add(jMenuRunDDCalculate);
        }

        jMenuCalculate.add(jMenuRecalculateAllFormulae);

        jMenuTools.add(jMenuClearData);

        jMenuTools.addSeparator();
        jMenuTools.add(jMenuProperties);
        jMenuTools.addSeparator();
        jMenuTools.add(jMenuAutoCalculation);
        jMenuTools.addSeparator();
        jMenuTools.add(jMenuSensitivityAnalysis);
        jMenuTools.addSeparator();
        jMenuTools.add(jMenuMultivariateAnalysis);
        jMenuTools.addSeparator();
        jMenuTools.add(jMenuVoiAnalysis);
        jMenuTools.addSeparator();
        jMenuTools.add(jMenuConvolution);
        jMenuTools.addSeparator();
        jMenuTools.add(jMenuHidAnalysis);
        jMenuTools.addSeparator();
        jMenuTools.add(jMenuLearningEM);

        // The trial limits are applied to the items just added.
        limitFreeTrial(false);

    }

    /**
     * Adds a 'Save and Return To Controller' button to the main toolbar and returns it so the
     * caller can attach a listener; no listener is added here.
     */
    public JButton addPassBackButtonToToolbar() {

        JButton jButtonPassBack = new JButton();

        jButtonPassBack.setText("Save and Return To Controller");

        toolBar.add(jButtonPassBack);

        return jButtonPassBack;

    }

    /**
     * Appends the item at the end of the File menu and returns it. reconfigureFileMenu rebuilds
     * the menu from fixed fields and the history, so this item is not re-added after the next
     * rebuild.
     */
    public JMenuItem addPassBackMenuItem() {

        JMenuItem jMenuItemPassBack = new JMenuItem();

        jMenuItemPassBack.setText("Save and return to Controller");

        jMenuFile.add(jMenuItemPassBack);

        return jMenuItemPassBack;

    }

    public MetaDataTreeView getLeftPane() {
        return leftPane;
    }

    public void setLeftPane(MetaDataTreeView leftPane) {
        this.leftPane = leftPane;
    }

    /**
     * Forwards the event's error text to handleInconsistentEvidence, which does nothing in this
     * class.
     */
    public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
        String info = ebne.getErrorText();
        handleInconsistentEvidence(info);

    }

    /**
     * Reacts to model events by type, and several of the checks can match one event. Any exception
     * is logged and swallowed, so a failed GUI update never reaches the model that fired the
     * event.
     */
    @Override
    public void modelChanged(ModelEvent me) {
        try {

            // Changes to the set or names of networks refresh the tree.
            if (me.getEventType() == ModelEvent.MODELS_MERGED || me.getEventType() == ModelEvent.EXTENDEDBNS_ADDED || me.getEventType() == ModelEvent.EXTENDEDBNS_REMOVED || me.getEventType() == ModelEvent.EXTENDEDBN_NAME_CHANGED) {
                updateTree();
            }

            // Modification log changes refresh the tree with the questionnaire flag false, then
            // set it true so the next tree selection rebuilds the questionnaires.
            if (me.getEventType() == ModelEvent.MODIFICATION_LOGS_CHANGED) {
                questionnaireDisplayNeedsRefresh = false;
                updateTree();
                questionnaireDisplayNeedsRefresh = true;

            }

            // For QUESTION_REMOVED the removed questions are attribute 1. Automatic resizing is
            // paused while they are removed and switched back on afterwards.
            if (me.getEventType() == ModelEvent.QUESTION_REMOVED) {
                List questions = (List) me.getEventAttributes().get(1);
                rightPane.getTopLeveleqgc().setPerformAutomaticResize(false);
                for (int i = 0; i < questions.size(); i++) {
                    rightPane.getTopLeveleqgc().removeQuestion((Question) questions.get(i), true);
                }
                rightPane.getTopLeveleqgc().setPerformAutomaticResize(true);
            }
            // For QUESTIONS_ADDED the new questions are attribute 0. A question gets a component
            // only if its questionnaire is currently shown.
            if (me.getEventType() == ModelEvent.QUESTIONS_ADDED) {
                List newQuestions = (List) me.getEventAttributes().get(0);
                for (int i = 0; i < newQuestions.size(); i++) {
                    Question q = (Question) newQuestions.get(i);
                    Questionnaire quest = currentModel.getQuestionnaireList().getQuestionnaireContainingQuestion(q);
                    ExpandableQuestionnaireGC questGC = rightPane.getTopLeveleqgc().getQuestionnaireGCConnectedtoQuestionnaire(quest);
                    if (questGC != null) {
                        // question is added to the questionnaire that is currently displayed
                        QuestionGC newQuestion = ExpandableQuestionnaireGC.createNewQuestionGC(q, currentModel, true);
                        questGC.addQuestionGUIComponent(newQuestion, true);
                    }
                }
            }
            
            // For a question event of type 1, the show-hidden flag is set again to its current
            // value.
            if(me.getEventType() == ModelEvent.QUESTION_ATTRIBUTE_CHANGED){
                QuestionEvent qe = (QuestionEvent) me.getEventAttributes().get(0);
                if(qe.getEventType() == 1){
                    ExpandableQuestionnaireGC eqgc = this.getRightPane().getTopLeveleqgc();
                    if(eqgc != null){
                        eqgc.setShowHiddenQuestions(eqgc.isShowHiddenQuestions());
                    }
                }
            }

            // Scenario attribute changes reconfigure transitive objects only when the current
            // canvas is a BN diagram.
            if (me.getEventType() == ModelEvent.SCENARIO_ATTRIBUTE_CHANGED) {
                if (this.rightPane.getGraphicalViewManager().getDc() instanceof BNViewDC) {
                    BNViewDC dc = (BNViewDC) this.rightPane.getGraphicalViewManager().getDc();
                    dc.configureTransitiveObjects(2, null);
                }
            }

            //Plugin for showing the imported cases in a GenericDialog
            if (me.getEventType() == ModelEvent.SCENARIOS_IMPORTED) {
                // Attributes 0 and 1 feed the imported-cases report. The report opens modally with
                // Apply and Cancel hidden, and the right pane is refreshed after it closes.
                GenericDialogGC gd = new GenericDialogGC();
                PluginImportedtScenario ImportScen = new PluginImportedtScenario((Map) me.getEventAttributes().get(0), (List) me.getEventAttributes().get(1), this.currentModel);
                gd.addPlugin(ImportScen, true);
                gd.setTitle("Imported cases report");
                gd.hideApplyButton(true);
                gd.hideCancelButton(true);
                gd.showModal(this);
                this.rightPane.reconfigurePane(currentModel, this.rightPane.getObjectBeingDisplayedOnPanel(), true);
            }
            //end of Plugin for show imported observations


            //do autopropagation
            if ((me.getEventType() == ModelEvent.OBSERVATION_ADDED) || (me.getEventType() == ModelEvent.OBSERVATION_REMOVED)) {
                // Adding or removing an observation triggers a calculation when the property is
                // on, unless the event's first attribute is Boolean false. An event with no
                // attributes allows it; a first attribute of another type throws, and the catch
                // below logs it.
                boolean allowAutoPropagation = true;

                List attributes = me.getEventAttributes();
                if (attributes.size() > 0) {
                    Boolean b = (Boolean) attributes.get(0);
                    allowAutoPropagation = b.booleanValue();
                }

                if ((new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.autoPropagate", "false")).booleanValue() && allowAutoPropagation)) {
                    //do auto propagation
                    this.runDDPropagation();

                }

            }

        } catch (Exception e) {
            Logger.out().println("Minerva Main frame caused an exception when receving a ModelChanged Event");
            Logger.printThrowableIfDebug(e);

        }
    }

    /**
     * Shows an error and throws when no model is open. Otherwise asks for a save file, starting in
     * the stored model folder or home.
     */
    protected String getFileToSaveWithCheck(MinervaFileFilter filter) throws ModelException {
        String fileToSave;

        if (currentModel == null) {
            JOptionPane.showMessageDialog(this, "You must open a model before saving.", "IO Error", javax.swing.JOptionPane.ERROR_MESSAGE);
            throw new ModelException("You must open a model before saving.");
        } else {

            fileToSave = filter.getFileToSave(this, MinervaProperties.getProperty("uk.co.weltevik.miverva.modelDir", uk.co.weltevik.minerva.util.Config.getDirectoryHomeValsaFen()));

        }
        return fileToSave;
    }

    /**
     * editable is true unless the property is exactly 'false'. The two schema flags use new
     * Boolean and so are true only for 'true'. 'FALSE' therefore keeps editable true but makes
     * allowSchemaEdit false.
     */
    protected void setMode() {
        String prop = MinervaProperties.getProperty("uk.co.weltevik.minerva.editable", "true");
        editable = !prop.equals("false");
        allowSchemaEdit = (new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.allowSchemaEdit", "true"))).booleanValue();
        allowSchemaInstantiate = (new Boolean(MinervaProperties.getProperty("uk.co.weltevik.minerva.allowSchemaInstantiate", "true"))).booleanValue();
    }

    /*
     * Opens the default model, if one is set, and adds it to the recent files
     * menu. Returns true if the default model was opened.
     */
    public boolean checkForDefaultModel() {

        boolean defaultModelExists = false;

        try {

            // defaultModelExists becomes true once openModel returns without throwing, whether or
            // not a model was returned.
            if ((defaultModel != null) && (!defaultModel.equalsIgnoreCase(""))) {

                if (currentModel != null) {
                    rightPane.getGraphicalViewManager().clearCanvassMap();
                }
                openModel(defaultModel, false, true, true);
                defaultModelExists = true;
                generateMenuItemForFile(defaultModel, true);
            }

        } catch (ProbabilityCalculatorException pce) {

            JOptionPane.showMessageDialog(this, pce.getMessage(), "File Open Not Permitted", javax.swing.JOptionPane.ERROR_MESSAGE);
            pce.printStackTrace(Logger.err());

        } catch (Exception e) {
            String message = "There was a problem loading the model: \n\n" + e.getMessage();
            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
            JOptionPane.showMessageDialog(this, message, "IO Error", javax.swing.JOptionPane.ERROR_MESSAGE);

            if (Logger.isDebugMode()) {
                e.printStackTrace(Logger.err());
            }

        }
        return defaultModelExists;
    }

    /**
     * Asks for a target file and saves the current model there through saveModels. The argument
     * only picks the chooser's filters; after the choice it is replaced by the chosen file's
     * extension. A failed save restores modelFileName, and a successful non-XML save moves the
     * file to the top of the history.
     */
    protected void exportModelAs(String fileExtension) {

        if (currentModel == null) {
            JOptionPane.showMessageDialog(this, "You must open a model before saving.", "IO Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        final String dirPath = MinervaProperties.getProperty("uk.co.weltevik.miverva.modelDir", Config.getDirectoryHomeValsaFen());

        String defaultName = "New Model";
        if (!currentModel.getFilePathAbsolute().isEmpty()) {
            defaultName = FileHandler.removeFileExtension(currentModel.getFilePathAbsolute());
        }

        ValsaFenFileChooser chooser = new ValsaFenFileChooser(ValsaFenFileChooser.Action.Save, dirPath, defaultName);
        if ("xml".equalsIgnoreCase(fileExtension)) {
            chooser.addFileFilter("weltevik.ai modeller XML Model", new String[]{"xml"});
            chooser.setAcceptAllFileFilterUsed(false);
        } else {
            chooser.setFileFiltersSaveModel();
        }
        final File fileSelected = chooser.getFile();

        if (fileSelected == null) {
            // dialog was cancelled or failed
            return;
        }

        // The old name is kept so that a failed save does not leave modelFileName pointing at a
        // file that was never written.
        final String previousFileName = modelFileName;

        final String file2save = fileSelected.getAbsolutePath();
        fileExtension = FileHandler.getFileExtension(file2save).toLowerCase();

        try {
            this.getGlassPane().setVisible(true);
            FileHandler.setCurrentDir(new File(file2save).getParentFile().getPath());
            MinervaProperties.resetDirectories(FileHandler.getCurrentDir());
            // modelFileName must be set before saveModels, which reads it to choose the format and
            // the target.
            modelFileName = file2save;
            saveModels();

            // XML exports are not added to the recent-file history.
            if (!"xml".equalsIgnoreCase(fileExtension)) {
                this.generateMenuItemForFile(file2save, true);
            }
        } catch (FileHandlingException ex) {
            modelFileName = previousFileName;
            Logger.printThrowableIfDebug(ex);
            String message = "Failed to save the model: " + ex.getMessage();
            message = JOptionMessageHandler.wrapHTMLMessage(message, 300);
            JOptionPane.showMessageDialog(this, message, "IO Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            this.getGlassPane().setVisible(false);
        }
    }

    /**
     * Removes the GUI for the current model, detaches and destroys the model, clears the query
     * model and file name, disables the model controls and resets the monitor defaults. It also
     * works with no model open, in which case only the controls and defaults are reset.
     */
    public void closeModel() {

        // A new clipboard means copied canvas objects do not survive a close.
        ccb = new CanvassClipboard();

        // The GUI is removed first, while the model it shows still exists.
        removeGUIForModel();
        if (currentModel != null) {
            currentModel.removeModelListener(this);
            currentModel.destroy();
        }
        currentModel = null;

        queryModel = null;

        modelFileName = null;

        changeMenuItemsForModel(false);
        changeToolbarButtonsForModel(false);
        statusBar.setText("Currently no model is open.");
        setNodeButtonsEnabled(false, false, false, false, false);
        this.repaint();
        this.setTitle(applicationDisplayName);

        setUpMonitorDefaults();
    }

    /**
     * Rebuilds the clear-data submenu: 'All' and 'From Active Cases' act on the whole model, then
     * there is one item per network. It stays empty when no model is open. The network list is
     * captured when the menu opens, so the items act on the networks as they were at that moment.
     */
    protected void refreshClearEnteredData(JMenu jMenuForClearData) {

        jMenuForClearData.removeAll();

        if (currentModel == null) {
            return;
        }

        List extendedBNList = currentModel.getExtendedBNList().getExtendedBNs();

        JMenuItem jMenuItemTemp1 = new JMenuItem("All");
        jMenuItemTemp1.setToolTipText("Clear all the data that has been entered in the entire model.");
        jMenuItemTemp1.setMnemonic(KeyEvent.VK_A);	
        // Passing the whole list rather than an ExtendedBN sends jMenuClearEnteredData to its
        // whole-model branch.
        jMenuItemTemp1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jMenuClearEnteredData(e, extendedBNList, false);
            }
        });
        jMenuForClearData.add(jMenuItemTemp1);
        
        
        JMenuItem jMenuItemTempOnlyActive = new JMenuItem("From Active Cases");
        jMenuItemTempOnlyActive.setToolTipText("Clear all the data that has been entered in the entire model for active scenarios only.");
        jMenuItemTempOnlyActive.setMnemonic(KeyEvent.VK_S);
        jMenuItemTempOnlyActive.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	jMenuClearEnteredData(e, extendedBNList, true);
            }
        });
        jMenuForClearData.add(jMenuItemTempOnlyActive);

        jMenuForClearData.addSeparator();

        for (int i = 0; i < extendedBNList.size(); i++) {
            final ExtendedBN extendedBN = (ExtendedBN) extendedBNList.get(i);
            JMenuItem jMenuItemTemp = new JMenuItem(extendedBN.getName().getShortDescription());
            jMenuItemTemp.setToolTipText("Clear data for " + extendedBN.getName().getLongDescription());

            jMenuItemTemp.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    jMenuClearEnteredData(e, extendedBN, false);
                }
            });
            jMenuForClearData.add(jMenuItemTemp);
        }

    }


    /**
     * Asks for confirmation, then clears observations for one network or for the whole model,
     * optionally only in active scenarios. Only an explicit Yes clears. After clearing one network
     * the GUI refresh forces the questionnaires to rebuild; after clearing the whole model it does
     * not.
     */
    protected void jMenuClearEnteredData(ActionEvent e, Object o, boolean onlyActiveScenarios) {
    	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        if (o instanceof ExtendedBN) {

            ExtendedBN ebn = (ExtendedBN) o;

            String bnName = ebn.getName().getShortDescription();
            
            int option;
            if (onlyActiveScenarios) {
            	option = JOptionPane.showConfirmDialog(this, 
				  					  "Are you sure you wish to remove the data entered on active scenarios for " + bnName + "?", 
				  					  "Clear active scenario data for " + bnName,
				  					  JOptionPane.YES_NO_OPTION,
				  					  JOptionPane.QUESTION_MESSAGE);
            } else {
            	option = JOptionPane.showConfirmDialog(this, 
				  					  "Are you sure you wish to remove the data entered for " + bnName + "?", 
				  					  "Clear data for " + bnName,
				  					  JOptionPane.YES_NO_OPTION,
				  					  JOptionPane.QUESTION_MESSAGE);
            }
            
            if (option == JOptionPane.YES_OPTION) {
                this.currentModel.clearObservations(ebn, onlyActiveScenarios);
                this.updateGUIForModel(true);
            }

        } else {
            
        	int option;
        	if (onlyActiveScenarios) {
        		option = JOptionPane.showConfirmDialog(this, 
  					  "Are you sure you wish to remove all data entered for the entire model on active scenarios?", 
  					  "Clear data for entire model on active scenarios",
  					  JOptionPane.YES_NO_OPTION,
  					  JOptionPane.QUESTION_MESSAGE);
        	} else {
        		option = JOptionPane.showConfirmDialog(this, 
  					  "Are you sure you wish to remove all data entered for the entire model?", 
  					  "Clear data for entire model",
  					  JOptionPane.YES_NO_OPTION,
  					  JOptionPane.QUESTION_MESSAGE);
        	}
        	
            if (option == JOptionPane.YES_OPTION) {
                this.currentModel.clearObservations(onlyActiveScenarios);
                this.updateGUIForModel(false);
            }
            
        }
        setCursor(Cursor.getDefaultCursor());
    }

    /** Saves the current model in CMP format.
     * 
     * @param filename the name of the file to save to. 'cmp' is added automatically as the file extension.
     */
    public void simpleSave(String filename) throws FileHandlingException {
	    try {
		    // As a side effect, modelFileName becomes the saved path; displayEM restores its own
		    // copy afterwards.
		    String file2save = FileHandler.appendFileExtension(filename, "cmp");
		    
		    this.modelFileName = file2save;
	        
	        // Collects the same diagram, monitor, visibility, view and pane lists as the archive
	        // branch of saveModels, but always writes the archive format and skips the ID step
	        // that saveModels runs.
	        this.currentModel.LocateModelObjectsNoConnectedToMetaDataItems(true, true, true); 
	        
			List models = new ArrayList();
			models.add(currentModel);
	
			List diagStringsAndImages = this.rightPane.getGraphicalViewManager().getDiagStringsAndImages();
			
			List monitorDefaults = rightPane.getAllMonitorDefaults();
			
			// Keeps track of which monitors were and were not visible, to allow them to be reloaded as they were.
			List visibleMonitorPositions = rightPane.getVisibleMonitorPositions();
			
			List viewSettings = rightPane.getViewSettings();
			
			List paneSettings = this.getPaneSettings();
			
			// Serialize the lot!
			FileHandler.saveModelToFile(this.currentModel, this.modelFileName, diagStringsAndImages, 
									monitorDefaults, visibleMonitorPositions, viewSettings,paneSettings);
		
	    
	    } catch (IOException ioe){
	    	throw new FileHandlingException(ioe);
	    }
    }

    public boolean getShowScenarioManagers() {
		return showScenarioManagers;
	}
	/**
	 * @param showScenarioManagers sets whether the Scenario Managers and Status Table are to be shown.
	 */
	public void setShowScenarioManagers(boolean showScenarioManagers) {
		this.showScenarioManagers = showScenarioManagers;
	}
	/**
	 * 
	 * @return The number of Scenarios that should be active at start.
	 * @see #setNumOfScenariosToActivate(int)
	 */
	public int getNumOfScenariosToActivate() {
		return numOfScenariosToActivate;
	}

	/**
	 * Sets the number of scenarios to activate at startup.
	 */
	public void setNumOfScenariosToActivate(int numOfScenariosToActivate) {
		this.numOfScenariosToActivate = numOfScenariosToActivate;
	}
	/**
	 * 
	 * @return The current Minerva Model open in the tool.
	 */
	public Model getCurrentModel() {
		return currentModel;
	}


	/**
	 * On Windows the file is passed to 'cmd.exe /c' so the shell opens it with its associated
	 * program. On other systems the user is only told that the type is not supported.
	 */
	private void performNonToolFileOpen(String filename) {
        // determine whether windows
        if (System.getProperty("os.name").indexOf("Windows") != -1) {
            try {
                Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c", filename});
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "The specified file could not be opened from the tool. Try selecting valid file types only.", "File Error", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace(Logger.err());
            }
        } else {
            JOptionPane.showMessageDialog(this, "The selected file is not a valid type for the tool to open.", "File Error", JOptionPane.INFORMATION_MESSAGE);
        }
    }

	public List getDefaultScenarioNames() {
		return defaultScenarioNames;
	}
	/**
	 * @param defaultScenarioNames A list of strings denoting the default names for the scenarios.
	 */
	public void setDefaultScenarioNames(List defaultScenarioNames) {
		this.defaultScenarioNames = defaultScenarioNames;
	}

    /**
     * The exit path for both the menu item and the window close button. With promptOnExit, the
     * dialog offers OK and Cancel when no model is open, and also Save when one is. Cancel
     * returns; otherwise properties are stored and the JVM exits, even if storing them failed.
     */
    protected void jMenuItemExit_actionPerformed(ActionEvent e) {
			if(promptOnExit){	

				JButton ok     = new JButton("OK");
				JButton cancel = new JButton("Cancel");
				JButton save   = new JButton("Save");
				
				final JButton[] ocsbuttons =  {ok,cancel,save};
				String ocstext =  "Are you sure you want to exit weltevik.ai modeller? Unsaved changes will be lost.";
				final JButton[] ocbuttons =  {ok,cancel};
				String octext =  "Are you sure you want to exit weltevik.ai modeller?";
								
				final JOptionPane pane;
				
				/* Display different types of dialogs depending on whether there is a model loaded */
				if (currentModel == null){
					pane = new JOptionPane(octext,
			                 JOptionPane.QUESTION_MESSAGE,
			                 JOptionPane.DEFAULT_OPTION,
			                 null,
			                 ocbuttons,
			                 ocbuttons[0]); 
				} else {
					pane = new JOptionPane(ocstext,
							 JOptionPane.QUESTION_MESSAGE,
							 JOptionPane.DEFAULT_OPTION,
							 null,
							 ocsbuttons,
							 ocsbuttons[0]);
				}
				
				/* Add listeners for each of the action buttons */
				
				ok.addActionListener(new ActionListener() {
				      public void actionPerformed(ActionEvent event){
				            pane.setValue(ok);
				       }
				 });
					
				cancel.addActionListener(new ActionListener() {
				      public void actionPerformed(ActionEvent event){
				            pane.setValue(cancel);
				       }
				 });
				
				save.addActionListener(new ActionListener() {
				      public void actionPerformed(ActionEvent event){
				            pane.setValue(save);
				       }
				 });
					
				/* Display the dialog to the user */
				JDialog dialog = pane.createDialog(MinervaMainFrame.getInstance(), "Confirm Exit"); 
						
		        // Closing this dialog window gives a null value, which matches neither button, so
		        // the application exits.
		        dialog.show();
		        
		        /* Check which button the user has clicked */
		    		        
		        if (pane.getValue() == cancel){
					return;
				} else if (pane.getValue() == save){
					// A failed or cancelled save still goes on to exit.
					this.exportAllModels_actionPerformed(null);
				}

	        }
    	
        try {
            MinervaProperties.storeProperties();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "The application properties file could not be saved.", "IO Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace(Logger.err());
        }

        System.exit(0);
    }

	protected void exportAllModels_actionPerformed(ActionEvent e) {
        this.saveFunctionRequested();
    }


    private void saveFunctionRequested() {
        try {
            String[] astANDnet = {"ast", "net"};
            // A model with no file name, or one loaded from an .ast or .net file, goes through
            // Save As; any other file is overwritten in place. 'risk.net' therefore asks for a
            // file, while 'risk.cmp' saves directly.
            if (this.modelFileName == null || FileHandler.doesFileHaveValidExtension(this.modelFileName, astANDnet) == true) {
                this.exportModelAs("cmp");
            } else {
                this.saveModels();
            }
        } catch (FileHandlingException ex) {
            String message = JOptionMessageHandler.wrapHTMLMessage("Failed to save the model: " + ex.getMessage(), 300);
            JOptionPane.showMessageDialog(this, message, "IO Error", JOptionPane.ERROR_MESSAGE);
            Logger.printThrowableIfDebug(ex);
        } finally {
            this.getGlassPane().setVisible(false);
        }
    }


	/**
	 * Writes the current model to modelFileName, which must already be set, and adds a case if
	 * none exists. cmpx names are written as JSON with the graphics embedded, or as XML when the
	 * name ends in '.xml'. Other names go through the archive writer with diagrams, monitor
	 * defaults, visibility, view and pane settings. Every failure becomes a FileHandlingException.
	 */
	public void saveModels() throws FileHandlingException {
		
		// The ending is checked in lower case. An XML export updates the status bar, but not the
		// model's stored path or the title.
		boolean exportXML = modelFileName.toLowerCase().endsWith(".xml");
		
		// A model with no cases gets 'Case 1' in both the model and the scenario manager before it
		// is saved.
		if (currentModel.getScenarioList().getScenarios().isEmpty()){
			Logger.logIfDebug("Model has no Cases, adding one automatically upon saving");
			currentModel.addScenario("Case 1");
			Scenario scenario1 = new Scenario(new NameDescription("Case 1","Case 1"));
			getRightPane().getScenarioManager().addScenario(scenario1, true);
			getRightPane().getScenarioManager().fireScenarioAdded(getRightPane().getScenarioManager(), scenario1);
		}
		
		boolean cmpxMode = FileHandler.isCmpxMode(this.modelFileName);
		
		Throwable error = null;
		String errorMessage = "Saving model failed";
		
		if (cmpxMode){
			
			try {
				
				// JSON needs object IDs to be in sync before serializing.
				boolean wasSyncd = new IndexIdSynchroniser(currentModel).syncObjectsIndexID();
				
				Logger.logIfDebug("Saving CMPX, had to sync object IDs: " + !wasSyncd);
				
				JSONObject jsonModel = JSONAdapter.toJSONObject(currentModel);
				
				JSONGraphicsManipulator.addGraphicsToJSON(jsonModel);
				
				String data2save;
				
				if (exportXML) {
					data2save = XMLAdapter.toXMLString(jsonModel);
				} else {
					data2save = jsonModel.toString();
				}
				
				FileHandler.write(this.modelFileName,data2save,true);
				
			} catch (Exception ex) {
				error = ex;
				
				errorMessage = ex.getMessage();
				
				if (errorMessage!=null) {					
					errorMessage = errorMessage.replace("java.io.FileNotFoundException: ", "");
				}
				
			} catch (OutOfMemoryError e) {
				
				// If this is thrown, there was not enough memory to save the model
				
				error = e;				
				errorMessage = "The model structure or node tables are too large. Try again with CMP file-format.";				
			} catch (Throwable th) {
				error = th;
				errorMessage = "Saving failed: " + th.getMessage();
			}
			 finally {
				this.getGlassPane().setVisible(false);
				// Throwing from finally means every failure is reported as one
				// FileHandlingException after the glass pane is hidden.
				if (error!=null) throw new FileHandlingException(errorMessage, error);
			}			
			
		} else {
			
			try {

				// Archive branch: objects not connected to metadata items are located first, then
				// the lists for each part of the archive are gathered from the panes.
				this.currentModel.LocateModelObjectsNoConnectedToMetaDataItems(
								true, true, true);

				BadHackMediator.assignMPLsUnquieIDs(this.currentModel);

				List diagStringsAndImages = this.rightPane
						.getGraphicalViewManager().getDiagStringsAndImages();

				List monitorDefaults = rightPane.getAllMonitorDefaults();

				// Keeps track of which monitors were and were not visible, to allow them to be reloaded as they were.
				List visibleMonitorPositions = rightPane.getVisibleMonitorPositions();

				List viewSettings = rightPane.getViewSettings();

				List paneSettings = this.getPaneSettings();

				// Serialize the lot!
				FileHandler.saveModelToFile(this.currentModel, this.modelFileName,
						diagStringsAndImages, monitorDefaults,
						visibleMonitorPositions, viewSettings, paneSettings);

			} catch (Exception e) {
				throw new FileHandlingException(e.getMessage(), e);
			} finally {
				this.getGlassPane().setVisible(false);
			}
			
		}

		String absoluteFilePath = new File(modelFileName).getAbsolutePath();

		if (exportXML) {

			this.statusBar.setText(applicationDisplayName + " model has been exported to: "
					+ absoluteFilePath);
		} else {

			// Only a real save records the path on the model and puts the file name in the title.
			this.currentModel.setFilePathAbsolute(absoluteFilePath);
			this.setTitle(applicationDisplayName + " - "
					+ modelFileName);

			this.statusBar.setText(applicationDisplayName + " models has been saved to: "
					+ absoluteFilePath);
		}
	}

	/** Collects the pane states (meta data tree, QMP pane and tree selection) to store in the model file.
	  * 
	  */
	
	public List getPaneSettings(){
		
		// Produces exactly three strings, in the order setPaneSettings reads them: tree expanded,
		// monitor pane expanded, and the tree selection as 'className,id' or '-1'. With nothing
		// selected the result is like ['true', 'false', '-1'].
		List strings = new ArrayList();

		StringBuffer sb = new StringBuffer();
		
		//Get meta pane expand/collapse
		strings.add(String.valueOf(this.leftPane.isExpanded()));
		
		//Get the qmp pane expand/collapse
		strings.add(String.valueOf(this.rightPane.getQmpHelper().getMp().isExpanded()));
		
		//Get the last selected node
		FamilyMember treeSelection = this.leftPane.getSelectedFamilyMember();
		
		if (treeSelection != null){
			sb.append(treeSelection.getClass().getName()).append(",").append(treeSelection.getId());
		}else{
			sb.append("-1");
		}
		
		strings.add(sb.toString());
		
		return strings;
	}

	public JMenuBar getjMenuBar(){
		return jMenuBar;
	}

	/**
	 * Downloads the resources zip from the given base URL into the working directory, then unpacks
	 * it. Every error is only logged.
	 */
	protected void downloadWebstartResources(String webstarturl)
	{
		try {
			URL base = new URL(webstarturl + "/" + "weltevik_resources.zip");

			URLConnection uc = base.openConnection(); 

			try (InputStream in = uc.getInputStream();	            		           
					BufferedInputStream bis = new BufferedInputStream(in);
					FileOutputStream fis = new FileOutputStream("weltevik_resources.zip");
					BufferedOutputStream bos = new BufferedOutputStream(fis);) {
				int i;
				// read returns -1 at the end of the stream. Single-byte reads and writes are
				// buffered on both sides.
				while ((i = bis.read()) != -1) {
					bos.write(i);
				}

				bos.flush();
				
				// unpack the downloaded archive
					unpackResourceJar();				

			}

		} catch (Exception e) {
			e.printStackTrace(Logger.err());
			Logger.out().println(e.getMessage());
		}		
	}

	/**
	 * Finds the resources zip in the working directory, creates a folder named after it without
	 * the extension, sets user.dir to that folder and uncompresses each match into it. Returns the
	 * folder path, or an empty string after an error. A folder that already exists only logs a
	 * message.
	 */
	protected String unpackResourceJar(){

		try {
				List files = FileHandler.getFilesWithGivenNameInDir(new File("."), "weltevik_resources.zip");

				if (files.size() == 0) Logger.out().println("No files found matching the required string");

				String foldername = FileHandler.removeFileExtension("weltevik_resources.zip");

				File folder = new File(foldername); 
				boolean madeDir = folder.mkdir();

				if (!madeDir) Logger.out().println("The required directory creation failed.");
				
				System.setProperty("user.dir", folder.getAbsolutePath());

				String folderPath = folder.getPath();
				for (int i=0; i < files.size();i++)
				{
					File file = (File) files.get(i);

					FileHandler.uncompress(file, false, folderPath);
				}

				return folderPath;

			} catch (Exception e) {

				e.printStackTrace(Logger.err());
				
				Logger.out().println(e.getMessage());
			}
		
		return "";
	}	

	/**
	 * Enables or disables every model-dependent menu item together, then applies the trial limits,
	 * which override the state of every item in their list. Items that work without a model, such
	 * as Open and Exit, are not touched here.
	 */
	protected void changeMenuItemsForModel(boolean open){
		jMenuCloseModel.setEnabled(open);
		jMenuAddModelFromFile.setEnabled(open);
		jMenuModelProperties.setEnabled(open);
		
		jMenuClearData.setEnabled(open);
		jMenuItemExportCSV.setEnabled(open);
		jMenuItemGenerateReport.setEnabled(open);
		
		jMenuRunCalculate.setEnabled(open);
		jMenuRunDDCalculate.setEnabled(open);
		jMenuRecalculateAllFormulae.setEnabled(open);
		
		jMenuSaveModelAsCmpToFile.setEnabled(open);
		
		jMenuSaveModelToFile.setEnabled(open);
		
		jMenuLearningEM.setEnabled(open);
		
		// Reapply the free trial restrictions after the menu items have been enabled/disabled.
		limitFreeTrial(false);
	}

	/**
	 * Sets every toolbar button to the given state except the five that work without a model,
	 * matched by function text. It walks the toolbar's full list, so buttons the right pane added
	 * are included. Unlike the menu method, it does not apply the trial limits afterwards.
	 */
	protected void changeToolbarButtonsForModel(boolean open){
		
		List buttons = toolBar.getToolbarButtons();
		
		for (int i = 0; i < buttons.size(); i++){
			
			ApplicationToolbar.ApplicationToolbarButton atbb = (ApplicationToolbar.ApplicationToolbarButton) buttons.get(i);
			
			String function = atbb.getButtonFunction();
			
			//These stay enabled regardless of the model
            if (function.equals("Application Properties")
                    || (function.equals("AutoPropagate"))
                    || (function.equals("Help"))
                    || (function.equals("new Model"))
                    || (function.equals("open Model"))) {
                continue;
            }
			
			atbb.getButton().setEnabled(open);
		}
	}

	public void modelPropagationStarting(ModelEvent me) {
	}

	public void modelPropagationFinished(ModelEvent me, boolean completionSuccessful){
	}

    /**
     * Dispatches a toolbar press on the button's function text. Each key is tested by its own if,
     * so keys must stay unique. Open and import run on new threads; everything else runs on the
     * calling thread.
     */
    @Override
    public void buttonPressed(ApplicationToolbarEvent event, ApplicationToolbar.ApplicationToolbarButton toolbarButton, JMenuItem menuItem) {
        String functionname = toolbarButton.getButtonFunction();
        if (functionname.equals("propagate")) {
            // The glass pane is shown before propagation, and runDDPropagation hides it on both of
            // its paths.
            this.getGlassPane().setVisible(true);
            runDDPropagation();
        }
        if (functionname.equals("new Model")) {
            createNewModelFunctionRequested();
        }
        if (functionname.equals("open Model")) {
            // Open from the toolbar starts in FileHandler's current directory, while the menu item
            // starts in the stored model folder.
            new Thread(
                    () -> openModelFunctionRequested(FileHandler.getCurrentDir(), false)).start();
        }
        if (functionname.equals("save Model")) {
            saveFunctionRequested();
        }
        if (functionname.equals("import Model")) {
            new Thread(
                    () -> importModelFunctionRequested()).start();
        }
        if (functionname.equals("close Model")) {
            closeModelFunctionRequested();
        }
        if (functionname.equals("Import Cases")) {
            importScenariosFunctionRequested();
        }
        if (functionname.equals("Export Cases")) {
            exportScenariosFunctionRequested();
        }
        if (functionname.equals("Application Properties")) {
            applicationPropertiesRequested();
        }
        if (functionname.equals("Model Properties")) {
            modelPropertiesRequested();
        }
        if (functionname.equals("AutoPropagate")) {
            setAutoPropagate(toolbarButton.getButton().isSelected());
        }
        if (functionname.equals("recalculate NPTS")) {
            recalculateNPTSFunctionRequested();
        }
        if (functionname.equals("Help")) {
            displayHelp(MinervaMainFrame.TOOL_HELP_FILE);
        }
        if (functionname.equals("weltevik.ai cloud service")) {
            openCloudPortal();
        }
        if (functionname.equals("Sensitivity Analyser")) {
            displaySensitivityAnalysis();
        }
        if (functionname.equals("Multivariate Analyser")) {
            displayMultivariateAnalysis();
        }

        if (functionname.equals("Value of Information Analyser")) {
            displayVoIAnalysis();
        }

        if (functionname.equals("Hybrid Influence Diagram Analyser")) {
            displayHidAnalysis();
        }

        if (functionname.equals(TOOLBAR_FUNCTION_TAXONOMY_EDITOR)) {
            displayTaxonomyEditor();
        }
        
        if (functionname.equals("CONVOLUTION")) {
            try {
                displayConvolution();
            } catch (Exception ex) {
                Logger.printThrowableIfDebug(ex);
            }
        }
        
        if (functionname.equals("Launch Learning")) {
            displayEM();
        }
    }

    /**
     * Only one visible sensitivity dialog is kept: any visible one is disposed, even when no model
     * is open and no new dialog follows.
     */
    private void displaySensitivityAnalysis() {
        // Get rid of any other existing instances of this dialog.
        for (Window win : Window.getWindows()) {
            if ((win.isVisible()) && (win instanceof SensitivityAnalysisDialog)) {
                win.dispose();
            }
        }

        if (currentModel == null) {
            return;
        }

        try {
            SensitivityAnalysisDialog sensitivityAnalysisDialog = new SensitivityAnalysisDialog(this, currentModel);
        } catch (FileHandlingException e) {
            JOptionPane.showMessageDialog(this, "Sensitivity Analyser Error", "Failed to initialise Sensitivity Analyser", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same pattern as the sensitivity analyser: old dialogs are disposed, then a new one is set up
     * for the current model.
     */
    private void displayMultivariateAnalysis() {

        // Dispose the old dialog before showing a new one.
        for (Window win : Window.getWindows()) {
            if ((win.isVisible()) && (win instanceof MultivariateAnalysisDialog)) {
                win.dispose();
            }
        }

        if (currentModel == null) {
            return;
        }

        MultivariateAnalysisDialog multivariateAnalysisDialog = new MultivariateAnalysisDialog(this.getInstance());

        multivariateAnalysisDialog.setup(this.getInstance().currentModel);

    }

    /**
     * Unlike the other analysers, earlier dialogs are not disposed. A network selected in the tree
     * is preselected by its ID.
     */
    private void displayVoIAnalysis() {

        if (currentModel == null) {
            return;
        }

        VOIAnalysisDialog voiAnalysisDialog = new VOIAnalysisDialog(this);

        // if the currently selected item is an ExtendedBN - set this as the focus
        FamilyMember selectedMember = leftPane.getSelectedFamilyMember();
        if (selectedMember instanceof ExtendedBN) {
            voiAnalysisDialog.setup(currentModel, ((ExtendedBN) selectedMember).getId());
        } else { // no ExtendedBN selected, so don't set an initial value
            voiAnalysisDialog.setup(currentModel);
        }

    }

    /**
     * Opens the taxonomy editor on the model's taxonomy. This frame stays disabled until the
     * editor's window closes.
     */
    private void displayTaxonomyEditor() {
        if (currentModel == null) {
            return;
        }
        setEnabled(false);
        new TaxonomyEditorImpl(this, currentModel.getTaxonomyParser()).start();
    }

    /**
     * Passes the model file name as well, and preselects a network selected in the tree by its ID.
     */
    private void displayHidAnalysis() {

        if (currentModel == null) {
            return;
        }

        HIDSolverDialog hidSolverDialog = new HIDSolverDialog(this);

        // if the currently selected item is an ExtendedBN - set this as the focus
        FamilyMember selectedMember = leftPane.getSelectedFamilyMember();
        if (selectedMember instanceof ExtendedBN) {
            hidSolverDialog.setup(currentModel, modelFileName, ((ExtendedBN) selectedMember).getId());
        } else { // no ExtendedBN selected, so don't set an initial value
            hidSolverDialog.setup(currentModel, modelFileName);
        }

    }

    /*
     * Display CONVOLUTION
     */
    private void displayConvolution() throws Exception {

        // Dispose the old dialog before showing a new one.
        for (Window win : Window.getWindows()) {
            if ((win.isVisible()) && (win instanceof ConvolutionDialog)) {
                win.dispose();
            }
        }

        // Old convolution dialogs are disposed even when no model is open.
        if (currentModel == null) {
            return;
        }

        ConvolutionDialog convolutionDialog = new ConvolutionDialog(this.getInstance());

        convolutionDialog.setup(this.getInstance().currentModel);

    }

    /**
     * Displays EM.
     */
    private void displayEM() {

        if (currentModel == null) {
            return;
        }

        // The learning dialog works on a copy. The current model is saved with simpleSave to a
        // random temporary cmp file and loaded back as tempModel. simpleSave changes
        // modelFileName, so the original name is put back at the end. If the temporary save fails,
        // the method returns without showing the dialog.
        EMDialog eMDialog = new EMDialog(this.getInstance(), true);

        FamilyMember selectedMember = leftPane.getSelectedFamilyMember();
        String originalModelFileName = modelFileName;
        String tempFileName = "", tempFilePath = "";
        Model tempModel = null;
        try {
            tempFilePath = FileHandler.generateRandomTempPath(true);
            tempFileName = tempFilePath + FileHandler.generateRandomFileName(tempFilePath, "temp_before_em_", "cmp", true, true);
            this.simpleSave(tempFileName);
            tempModel = Model.load(tempFileName);
        } catch (FileHandlingException ex) {
            ex.printStackTrace(Logger.err());
            return;
        }

        if (selectedMember instanceof ExtendedBN) {
            eMDialog.setup(this, tempModel, originalModelFileName, tempFileName, ((ExtendedBN) selectedMember).getId());
        } else { // no ExtendedBN selected, so don't set an initial value
            eMDialog.setup(this, tempModel, originalModelFileName, tempFileName);
        }
        
        this.modelFileName = originalModelFileName;


    }

    /**
     * Installs a model returned by learning. It closes the current model, restores the original
     * file name ('' becomes null), listens to the new model and rebuilds the GUI. Each listed node
     * of the given network gets its NPT source from nptSource, the temporary cmp's diagrams and
     * settings are loaded, and EXTENDEDBN_LEARNT_FROM_DATA is fired. Returns false for a null
     * model or any exception, and true otherwise.
     */
    public boolean refreshModel(Model resultModel, String originalModelFileName, String tempFileName, int extendedBNId, Map<Integer, Integer> nptSource) {

        try {

            Model model = resultModel;
            if (model == null) {
                return false;
            }

            List aestheticData = null;
            ExtendedBN netExBN = null; // we'll need to assign any loaded net-aesthetics to the final net.

            // close model
            if (currentModel != null) {
                closeModel();
            }

            // An empty original name means the model was never saved, and is stored as null so the
            // next Save asks for a file.
            modelFileName = originalModelFileName.equals("") ? null : originalModelFileName;

            currentModel = model;
            currentModel.addModelListener(this);
            changeMenuItemsForModel(true);
            changeToolbarButtonsForModel(true);
            if (modelFileName != null) {
                statusBar.setText(applicationDisplayName
                        + "                    Model is open.");
            }
            setUpAndSizePanels();
            getContentPane().validate();
            if (modelFileName != null) {
                setTitle(applicationDisplayName + " - " + modelFileName);
            }

            nptSource.forEach((key, value) -> {
                try {
                    model.getExtendedBN(extendedBNId).getExtendedNode(key).setNptSource(value);
                } catch (ExtendedBNNotFoundException | ExtendedNodeNotFoundException ex) {
                    // missing network or node: skip it
                }
            });

            // Load supporting components.
            if (tempFileName.endsWith("cmp")) {
                // Merge false and per-node graph settings off restore the diagrams and monitors
                // saved to the temporary file before learning.
                boolean applyModelGraphSettingsToEachNode = false;
                loadDiagsAndImages(tempFileName, model, false);
                loadMonitorDefaults(tempFileName, model, false, applyModelGraphSettingsToEachNode);
                loadViewSettings(tempFileName);
                loadPaneSettings(tempFileName);
            }

            if (aestheticData != null) {
                rightPane.getGraphicalViewManager().layoutExtendedBNWithAesthetics(aestheticData,
                        netExBN);
            }

            /*
             * Load visible monitor positions.
             */
            if (tempFileName.endsWith("cmp")) {
                loadVisibleMonitorPositions(tempFileName, model);
            }
            try {
                List eventAttributes = new ArrayList<>();
                eventAttributes.add(model.getExtendedBN(extendedBNId));
                currentModel.fireModelChangedEvent(currentModel,
                        ModelEvent.EXTENDEDBN_LEARNT_FROM_DATA, eventAttributes);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this,
                        "There was a problem compiling the model. Please consult the error log for more information.",
                        "Compilation Problem", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace(Logger.err());
            }
            
            showNodeProblemMessage(model);

            Model.BINARY_FACTORIZATION = true;
        } catch (Exception ex) {
            return false;
        }

        return true;

    }

    /**
     * Maps five flags onto ten buttons. properties, appearance, textformat and riskTable each
     * drive one button, and other drives the remaining six: states, NPT, constants, notes, graph
     * and scenario properties. Passing all false disables every button.
     */
    public void setNodeButtonsEnabled(boolean properties, boolean appearance, boolean textformat, boolean riskTable, boolean other) {
        propertiesBtn.setEnabled(properties);
        nodestatesBtn.setEnabled(other);
        nptBtn.setEnabled(other);
        nodecnstsBtn.setEnabled(other);
        nodenotesBtn.setEnabled(other);
        nodeappearanceBtn.setEnabled(appearance);
        texteditBtn.setEnabled(textformat);
        risktableentryBtn.setEnabled(riskTable);
        graphpropsBtn.setEnabled(other);
        scenariopropsBtn.setEnabled(other);
    }

    /**
     * For opening a model-file.
     */
    public class FileOpener implements Progressable {

		/**
		 * Progress is an estimate. calculateLengthOfProgressableTask adds up the step weights
		 * below that apply to the file, and updateCurrentProgress adds each weight as its step
		 * finishes.
		 */
		protected int lengthOfProgressableTask = -1;
        protected int progress = 1;
        protected boolean progressableTaskDone = false;
        protected boolean terminateProgressableTask = false;
        /**
         * Weight of each loading step in the progress total.
         */
        private static final int PROGRESS_LOAD_MODEL = 50;
        private static final int PROGRESS_LOAD_DIAGS = 60;
        private static final int PROGRESS_LOAD_MONITOR_DEFAULTS = 10;
        private static final int PROGRESS_NET_AESTHETICS_LAYOUT = 5;
        private static final int PROGRESS_MERGE = 20;
        private static final int PROGRESS_CLOSE_MODEL = 10;
        private static final int PROGRESS_CONFIGURE_PANELS = 100;
        private static final int PROGRESS_UPDATE_TREE = 80;
        private static final int PROGRESS_LOAD_GUI_PROPS = 10;
        private static final int PROGRESS_COMPILE_BNS = 80;
        /**
         * Multiplier applied to the summed weights, making the total 3% larger.
         */
        private static final double PROGRESS_BUFFER = 1.03;

        private MinervaMainFrame parentMMF;

        /**
         * Only the enclosing frame creates it, in openModel. As an inner class it reads and
         * changes the frame's currentModel, panes and title directly.
         */
        private FileOpener(MinervaMainFrame mmf){
            this.parentMMF = mmf;
        }

        /**
         * Open a model and show it in the GUI.
         *
         * @param file2open
         * @param mergeModels If true then merge the opened file's contents with
         * the currently open model.
         * @param optionToMergeGraphProps If true and mergeModels is true then
         * ensure the graphics properties of a node in the newly opened file
         * overwrite those of a node with the same name in the current open
         * model.
         * @throws FileHandlingException
         * @throws IOException
         * @throws ModelException
         * @throws InconsistentEvidenceException
         * @throws ExtendedBNException
         * @throws FamilyMemberException
         * @throws ProbabilityCalculatorException
         * @throws uk.co.weltevik.minervaapps.basicminerva.linkgenerator.LinkModelException
         */
        public Model open(String file2open, boolean mergeModels,
                          boolean useMergedMetaData, boolean optionToMergeGraphProps) throws ModelException,
                FileHandlingException, IOException, FamilyMemberException,
                ExtendedBNException, MinervaPropertiesFormatException, InconsistentEvidenceException, ProbabilityCalculatorException, LinkModelException {
            // The length is computed again at the start of every open, from the current state of
            // currentModel.
            calculateLengthOfProgressableTask(file2open, mergeModels);

            Model model;

            // For cmpx, apiModel is kept so the graphics can be loaded from it later. Other
            // formats leave it null and load through FileHandler.
            boolean cmpxMode = FileHandler.isCmpxMode(file2open);

            com.valsafen.api.model.Model apiModel = null;
            if (cmpxMode) {
                try {
                    //we need to connect this particular thread to advisory group so we can see messages coming from ValsaFen library
                    Advisory.getGroupByKey(MinervaMainFrame.getInstance()).linkToThread(Thread.currentThread());
                    //modelling in ValsaFen API
                    apiModel = com.valsafen.api.model.Model.loadModel(file2open);
                    //get backing model
                    model = apiModel.getLogicModel();
                } catch (com.valsafen.api.exception.ModelException ex) {
                    throw new FileHandlingException("Invalid data in file", ex);
                }
            } else { //CMX mode
                model = FileHandler.loadModelFromFile(file2open);
            }

            // A null model ends the open, returning null with no GUI changes.
            if (model == null) {
                return null;
            }

            // During a free trial only version 999 models open. The check runs before anything
            // replaces the current model.
            if (Environment.getProductInstance().isFreeTrial() && model
                    .getModelInstanceVersion() != 999.0) {
                throw new FileHandlingException("Only model library examples are allowed after trial expiry");
            }

            updateCurrentProgress(PROGRESS_LOAD_MODEL);
            List aestheticData = null;
            ExtendedBN netExBN = null;

            // For .net files the layout data comes from the loaded model and is applied to its
            // last network.
            if (doesFileEndWithNET(file2open)) {
                aestheticData = model.getNetFileAestheticData();
                List bnList = model.getExtendedBNList().getExtendedBNs();
                netExBN = (ExtendedBN) bnList.get(bnList.size() - 1);
            }

            // Merge branch: the loaded model is combined with the open one.
            if (mergeModels) {
                Boolean hiddenNodes = GraphicalViewManagerGC.showHiddenGraphicalViewObjects;
                Boolean hiddenNodesInModel = GraphicalViewManagerGC.anyNodesHidden;

                /*
                 * Importing is refused while the model has hidden nodes that
                 * are not being shown.
                 */
                if (!hiddenNodes && hiddenNodesInModel) {
                    JOptionPane.showMessageDialog(
                            Logger.getTopLevelComponent(),
                            "There are hidden nodes in this model. To import a model you will first need to"
                                    + " click the toolbar button 'Show/hide hidden nodes' It must be in the on state.",
                            "Model import not allowed", JOptionPane.ERROR_MESSAGE);

                    // A refused import still runs the remaining progress steps, compiles the
                    // current model and returns the loaded model without merging it.
                    updateCurrentProgress(PROGRESS_UPDATE_TREE);

                    if (!mergeModels && doesFileEndWithValidModelExtension(file2open)) {
                        loadVisibleMonitorPositions(file2open, model);
                    }
                    if (doesFileEndWithNET(file2open)) {
                        leftPane.selectFirstChildOfRoot();
                    }

                    updateCurrentProgress(PROGRESS_LOAD_GUI_PROPS);

                    try {
                        currentModel.compileAllExtendedBNs();
                        updateCurrentProgress(PROGRESS_COMPILE_BNS);
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(parentMMF,
                                "There was a problem compiling the model. Please consult the error log"
                                        + " for more information.",
                                "Compilation Problem",
                                JOptionPane.ERROR_MESSAGE);
                        e.printStackTrace(Logger.err());
                    }

                    progressableTaskDone = true;
                    showNodeProblemMessage(model);
                    Model openedModel = model;
                    Model.BINARY_FACTORIZATION = true;
                    return model;
                }
                
                // cmpx graphics are loaded with true in the merge case. Archives load diagrams and
                // monitor defaults with per-node graph settings applied.
                if (cmpxMode) {
                    try {
                        JSONGraphicsManipulator.loadGraphicsFromJSON(model, apiModel, true);
                    } catch (Exception ex) {
                        Logger.printThrowableIfDebug(ex);
                        String message = JOptionMessageHandler.wrapHTMLMessage(
                                "Model graphics data was corrupted and failed to load.\nThe structure of the model is unaffected.",
                                300);
                        JOptionPane.showMessageDialog(
                                Logger.getTopLevelComponent(),
                                message,
                                "Graphics corrupted", JOptionPane.ERROR_MESSAGE);
                    }
                    updateCurrentProgress(PROGRESS_LOAD_MONITOR_DEFAULTS);
                } else {
                    if (doesFileEndWithValidModelExtension(file2open)) {
                        boolean applyModelGraphSettingsToEachNode = true;
                        loadSupportingComponents(file2open, model, mergeModels,
                                applyModelGraphSettingsToEachNode);
                        updateCurrentProgress(PROGRESS_LOAD_MONITOR_DEFAULTS);
                    }
                }

                loadNetAsthetics(aestheticData, netExBN);

                // With no open model the loaded one simply becomes current. Otherwise it is merged
                // into currentModel using useMergedMetaData, and the loaded object itself is not
                // kept.
                if (currentModel == null) {
                    currentModel = model;
                } else {
                    currentModel.merge(model, true, useMergedMetaData, null);
                    updateCurrentProgress(PROGRESS_MERGE);
                }
                // After merging, the old canvases are merged and validated, the tree is expanded
                // and then refreshed.
                rightPane.getGraphicalViewManager().mergeCanvassesofOldMDIs();
                rightPane.getGraphicalViewManager().validateCanvasses();
                leftPane.setExpanded(true);
                updateTree();

            } else {

                // close model
                if (currentModel != null) {
                    // A plain open closes the previous model first, which removes its panes, so
                    // setUpAndSizePanels below builds new ones.
                    closeModel();
                    updateCurrentProgress(PROGRESS_CLOSE_MODEL);
                }

                // From here on the new model is current. Its file name and absolute path are set,
                // this frame listens to it, and the model controls are enabled before the panes
                // are built.
                currentModel = model;

                modelFileName = file2open;
                currentModel.setFilePathAbsolute((new File(file2open)).getAbsolutePath());
                currentModel.addModelListener(parentMMF);
                changeMenuItemsForModel(true);
                changeToolbarButtonsForModel(true);
                statusBar.setText(applicationDisplayName
                        + "                    Model is open.");
                setUpAndSizePanels();
                updateCurrentProgress(PROGRESS_CONFIGURE_PANELS);
                getContentPane().validate();
                setTitle(applicationDisplayName + " - "
                        + file2open);

                // The same automatic 'Case 1' as in saveModels, added at load time once the
                // scenario manager exists.
                if (currentModel.getScenarioList().getScenarios().isEmpty()) {
                    Logger.logIfDebug("Model has no Cases, adding one automatically upon loading");
                    currentModel.addScenario("Case 1");
                    Scenario scenario1 = new Scenario(
                            new NameDescription("Case 1", "Case 1"));
                    getRightPane().getScenarioManager().addScenario(scenario1, true);
                    getRightPane().getScenarioManager().fireScenarioAdded(getRightPane().getScenarioManager(),
                            scenario1);

                }

                // cmpx graphics load with false here. Archives also restore view and pane
                // settings.
                if (cmpxMode) {
                    try {
                        JSONGraphicsManipulator.loadGraphicsFromJSON(model, apiModel, false);
                    } catch (Exception ex) {
                        Logger.printThrowableIfDebug(ex);
                        String message = JOptionMessageHandler.wrapHTMLMessage(
                                "Model graphics data was corrupted and failed to load.\nThe structure of the model is unaffected.",
                                300);
                        JOptionPane.showMessageDialog(
                                Logger.getTopLevelComponent(),
                                message,
                                "Graphics corrupted", JOptionPane.ERROR_MESSAGE);
                    }
                    updateCurrentProgress(PROGRESS_LOAD_MONITOR_DEFAULTS);
                } else {
                    // Load supporting components.
                    if (doesFileEndWithValidModelExtension(file2open)) {
                        boolean applyModelGraphSettingsToEachNode = false;
                        loadSupportingComponents(file2open, model, mergeModels,
                                applyModelGraphSettingsToEachNode);
                        loadViewSettings(file2open);
                        loadPaneSettings(file2open);
                        updateCurrentProgress(PROGRESS_LOAD_MONITOR_DEFAULTS);
                    }
                }

                loadNetAsthetics(aestheticData, netExBN);
            }
            
            // Steps shared by both branches: monitor positions (plain open only), selecting the
            // first network for .net files, compiling every network, then advisory messages.
            updateCurrentProgress(PROGRESS_UPDATE_TREE);
            /*
             * Load visible monitor positions
             */
            if (!mergeModels && doesFileEndWithValidModelExtension(file2open)) {
                loadVisibleMonitorPositions(file2open, model);
            }
            if (doesFileEndWithNET(file2open)) {
                leftPane.selectFirstChildOfRoot();
            }

            updateCurrentProgress(PROGRESS_LOAD_GUI_PROPS);

            // A compile failure is reported but does not stop the open.
            try {
                currentModel.compileAllExtendedBNs();
                updateCurrentProgress(PROGRESS_COMPILE_BNS);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(parentMMF,
                        "There was a problem compiling the model. Please consult the error log"
                                + " for more information.",
                        "Compilation Problem", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace(Logger.err());
            }

            progressableTaskDone = true;
            showNodeProblemMessage(model);
            Model openedModel = model;
            Model.BINARY_FACTORIZATION = true;
            // The trial limits are applied again, now that the new panes exist.
            MinervaMainFrame.this.limitFreeTrial(false);
            // show any advisory messages collected while loading
            Advisory.AdvisoryGroup aGroup = Advisory.getGroupByKey(MinervaMainFrame.getInstance());
            if (aGroup != null) {
                List<String> lines = Advisory.compileAdvisoryMessages(aGroup);
                if (!lines.isEmpty()) {
                    JOptionPane.showMessageDialog(parentMMF, JOptionMessageHandler.renderBigMessage(lines), "Advisory Warning", JOptionPane.INFORMATION_MESSAGE);
                }
                Advisory.destroy(aGroup);
            }
            return model;
        }

		/**
		 * 
		 * @param file2open
		 * @param model
		 * @param mergeModels
		 * @param applyModelGraphSettingsToEachNode
		 */
		private void loadSupportingComponents( String file2open, Model model, boolean mergeModels, boolean applyModelGraphSettingsToEachNode ) throws FileHandlingException, FamilyMemberException, ExtendedBNException, IOException
		{
		
		
			// For cmpx only the progress moves on. Archives load their diagrams and then their
			// monitor defaults.
			if (FileHandler.isCmpxMode(file2open))
			{
				updateCurrentProgress(PROGRESS_LOAD_DIAGS);
			}	else
			{
				
				
				loadDiagsAndImages(file2open, model, mergeModels);

				updateCurrentProgress(PROGRESS_LOAD_DIAGS);
				loadMonitorDefaults(file2open, model, mergeModels,applyModelGraphSettingsToEachNode);	
			} 

		}


		private boolean doesFileEndWithNET(String file2open)
		{
			// A plain case-sensitive suffix test with no dot.
			return file2open.endsWith("net");
		}


		private boolean doesFileEndWithValidModelExtension(String file2open)
		{
			// Case-sensitive suffix tests, so 'MODEL.CMP' does not match.
			if (file2open.endsWith("cmp") ) return true;
			if (file2open.endsWith("ast") ) return true;
			if (file2open.endsWith("cmpx") ) return true;
			return false;
		}

		private void loadNetAsthetics(List aestheticData, ExtendedBN netExBN)
		{
			
			// A layout failure is logged in debug mode only and does not stop the open.
			if (aestheticData != null)
			{
				try{
					rightPane.getGraphicalViewManager().layoutExtendedBNWithAesthetics(aestheticData, netExBN);
					updateCurrentProgress(PROGRESS_NET_AESTHETICS_LAYOUT);
				}catch (Exception ex)
				{
					Logger.logIfDebug("Error loading NET aesthetics");
					Logger.printThrowableIfDebug(ex);
				}
			}
		}


		private void calculateLengthOfProgressableTask(String filename, boolean merge)
		{
			// estimated progress units of each loading step
			int totalLength = 0;
			
			// Opening a .cmp with no model open gives 50+80+80+100+60+10+10 = 390 units. With a
			// model open, the close weight adds 10 more.
			totalLength = totalLength + PROGRESS_LOAD_MODEL;
			
			totalLength = totalLength + PROGRESS_UPDATE_TREE;
			
			totalLength = totalLength + PROGRESS_COMPILE_BNS;
			
			// A merge adds the merge weight only when a model is open. A plain open adds the panel
			// weight instead.
			if (merge && currentModel!=null)
			{
				totalLength = totalLength + PROGRESS_MERGE;
			} else if (!merge)
			{
				totalLength = totalLength + PROGRESS_CONFIGURE_PANELS;
			}
			
			if (doesFileEndWithValidModelExtension(filename))
			{
				totalLength = totalLength + PROGRESS_LOAD_DIAGS;
				totalLength = totalLength + PROGRESS_LOAD_MONITOR_DEFAULTS;
				totalLength = totalLength + PROGRESS_LOAD_GUI_PROPS;
			}

			
			
			if (doesFileEndWithNET(filename)) totalLength = totalLength + PROGRESS_NET_AESTHETICS_LAYOUT;
			
			if (currentModel != null) totalLength = totalLength + PROGRESS_CLOSE_MODEL;

			
			// The buffered total is cut to an int, so 390 becomes 401.7 and then 401.
			lengthOfProgressableTask = new Double(totalLength*PROGRESS_BUFFER).intValue();
			}


		/* (non-Javadoc)
		 * @see uk.co.weltevik.minerva.util.model.Progressable#getCurrentProgress()
		 */
		@Override
		public int getCurrentProgress() {
			
			return progress;
		}

		/* (non-Javadoc)
		 * @see uk.co.weltevik.minerva.util.model.Progressable#getLengthOfProgressableTask()
		 */
		@Override
		public int getLengthOfProgressableTask() {
			return lengthOfProgressableTask;
		}

		/* (non-Javadoc)
		 * @see uk.co.weltevik.minerva.util.model.Progressable#terminateProgressableTask()
		 */
		@Override
		public void terminateProgressableTask() {
			
			
		}

		/* (non-Javadoc)
		 * @see uk.co.weltevik.minerva.util.model.Progressable#isProgressableTaskDone()
		 */
		@Override
		public boolean isProgressableTaskDone() {
			return progressableTaskDone;
		}
		/* (non-Javadoc)
		 * @see uk.co.weltevik.minerva.util.model.Progressable#resetProgressableTask()
		 */
		@Override
		public void resetProgressableTask() {
			progress = 0;
			lengthOfProgressableTask = -1;
			 progressableTaskDone = false;
			 terminateProgressableTask = false;
			
		}

		public void updateCurrentProgress(int inc)
		{
			// Not capped, so progress can pass the estimate when the steps actually run differ
			// from those counted.
			progress  += inc;
		}
    }

	/**
	 * @param defaultModel the defaultModel to set
	 */
	public void setDefaultModel(String defaultModel) {
		this.defaultModel = defaultModel;
	}
	/**
	 * @return the application name used as version prefix
	 */
	public static String getVersion() {
		return "weltevik.ai modeller ";
	}
	/**
	 * @return the modelFileName
	 */
	public String getModelFileName() {
		return modelFileName;
	}

	/**
	 * @return the instance
	 */
	public static MinervaMainFrame getInstance() {
		return instance;
	}


	/**
	 * Checks whether the model contains nodes with leading or trailing spaces in the state names.
	 *
	 * @param model
	 */
	private void checkAndDisplayNodesWithSpaces(Model model) {
		// Called after every open. Nothing is shown when no state names have leading or trailing
		// spaces.
		List<NodeBNPair> nodes = model.checkSpacesInStates();
		
		
		if(!nodes.isEmpty()) {
			String header="Some functionality may not be working properly when nodes contain leading or trailing spaces in their state names.\n"
					+ "To avoid problems please change the state names in the following nodes:\n";
			Object contents;
			
			// Up to five nodes are listed inline as 'network: node [id]', joined by a comma and a
			// new line. Six or more go into a read-only two-column table inside a 600x250 panel.
			if(nodes.size() <= 5) {
			String message = header + nodes.stream().map(e -> String.format("%s: %s [%s]",e.getBN(),e.getNode(),e.getNode().getConnNodeId())).reduce((acc,item) -> acc + ",\n" + item).get();
			
			contents = JOptionMessageHandler.wrapHTMLMessage(message, 400);
			
			} else {
				contents = new JPanel();
				((JPanel)contents).setLayout(new BorderLayout(30,10));
				//header
				String message = JOptionMessageHandler.wrapHTMLMessage(header, 400);
	
				((JPanel)contents).add(new JLabel(message), BorderLayout.NORTH);
				
				//table with data
				JTable table = new JTable(new DefaultTableModel(nodes.stream() //
															.map(e -> new String[]{e.getBN().toString(), String.format("%s [%s]",e.getNode(),e.getNode().getConnNodeId())})
															.toArray(Object[][]::new), //
														new String[]{"Bayesian Network","Node"}) {//
					// Cells are read-only, so the table is for display only.
					@Override
					public boolean isCellEditable(int row, //
							int column) {
						return false;
					}
				});
				
				JScrollPane scroll = new JScrollPane(table);
				
				((JPanel)contents).add(scroll,BorderLayout.CENTER);
				
				
				((JPanel)contents).setPreferredSize(new Dimension(600,250));
			}
	    new JOptionMessageHandler().showMessageDialog(this, contents, "Leading or trailing spaces found in node states",JOptionPane.WARNING_MESSAGE);
		}
	}


	/**
	 * Updates the title and, in the Free Trial version, disables saving and the other limited menu items and toolbar buttons.
	 * 
	 * @param propagate ie whether the trial limitations should be applied to all open diagrams or not.
	 */
	public void limitFreeTrial(boolean propagate)
	{

		// The title is the display name, followed by ' - ' and the model path when a model is
		// open.
		String modelPathString = "";
		if (currentModel != null)
		{
			modelPathString = " - " + currentModel.getFilePathAbsolute();	
		}
		
	    // Trial licences set the trial wording, and the listed floating, key and activation types
	    // set the plain name. If neither applies, the name keeps its earlier value.
	    if (Environment.getProductInstance().isFreeTrial() || Environment.getProductInstance().isTimedTrial())
	    {
	    	applicationDisplayName = ("weltevik.ai modeller Trial") + " - Commercial and Academic licenses available from www.vendor.example";
	    }
	    
		if (Environment.getProductInstance().isFloating() || Environment.getProductInstance().isFloatingKey() || Environment.getProductInstance().isActivationKey() || Environment.getProductInstance().isPhLicense())
	    {
			applicationDisplayName = ("weltevik.ai modeller") ;
	    }
	    
	    setTitle(applicationDisplayName + modelPathString);
	      
		 // Every control listed here is enabled exactly when the product is not a free trial,
		 // overriding whatever state was set before.
		 Object[] elementsToDisable = new Object[] {jMenuCreateNew, jMenuCreateNewFromDefault, 
				 jMenuOpenNewModelFromFile, jMenuSaveModelToFile, jMenuSaveModelAsCmpToFile, jMenuImportScenarios,
				 jMenuAddModelFromFile, jMenuExportScenarios,
				 jMenuSensitivityAnalysis, jMenuConvolution, jMenuVoiAnalysis, jMenuHidAnalysis, 
		 jMenuItemExportCSV, jMenuItemGenerateReport, jMenuLearningEM, jMenuMultivariateAnalysis, jMenuExportToXML,paste
		 , newModelButton,openModelButton,saveModelButton,importModelButton,importScenariosButton,exportScenariosButton
		 , sensitivityanalysis, multivariateanalysis, voiAnalysis ,emLearning, convolution , hidAnalysis};
		 

		 // Nulls are skipped because the toolbar button fields stay null until addJToolBarButtons
		 // runs.
		 for(Object el:elementsToDisable) {
				if(el != null){
					AbstractButton abs=null;
					if(el instanceof AbstractButton) {
						abs=(AbstractButton) el;
						abs.setEnabled(!Environment.getProductInstance().isFreeTrial());
					}
					// Toolbar wrapper objects are not AbstractButtons, so they are enabled through
					// their own setEnabled.
					if(el instanceof ApplicationToolbar.ApplicationToolbarButton) {
						((ApplicationToolbar.ApplicationToolbarButton)el).setEnabled(!Environment.getProductInstance().isFreeTrial());
					}

				}
			}
		 
		
		// Diagram-level limits apply only when the right pane exists. With propagate true, every
		// canvas is also limited according to its exact type.
		if(rightPane != null && rightPane.getGraphicalViewManager() != null) {
		rightPane.getGraphicalViewManager().limitFreeTrial();
		
		rightPane.getGraphicalViewManager().getDc().getDiagramCanvasHotSpotPanel().limitFreeTrial();
		
		if (propagate)
		{
			for (Map.Entry<Object, ViewDC> dce : (Set<Map.Entry<Object, ViewDC>>) rightPane.getGraphicalViewManager().getCanvassSet())
			{
				ViewDC dc = dce.getValue();
				if (dc instanceof BNViewDC)
				{
					((BNViewDC)dc).limitFreeTrialBNViewDC();
					continue;
				}
				if (dc instanceof MDIViewDC)
				{
					((MDIViewDC)dc).limitFreeTrialMDIViewDC();
					continue;
				}
				// Only plain ViewDC instances, not other subclasses, get the base limit.
				if (dc.getClass() ==ViewDC.class )
				{
					dc.limitFreeTrialViewDC();
					continue;
				}
				
			}
		}
		}
	}

	/**
	 * Looks for an available update and, if its revision is newer than the ignored one,
	 * alerts the user.
	 */
	public static void checkForUpdates(boolean showNo, boolean allowIgnore)
	{
		UpdateHelper.InstallerResource installerNewer = UpdateHelper.findUpdateIfAvailable();
		if (installerNewer!=null)
		{
			// The stored ignore revision is used only when allowIgnore is true, and a non-numeric
			// value counts as 0. The notice appears only for a newer revision: with 120 stored,
			// 121 shows it and 120 does not.
			int ignoreRevisionUpTo = 0;
			try
			{
				if (allowIgnore)
					ignoreRevisionUpTo = Integer.parseInt(MinervaProperties.getProperty("uk.co.weltevik.minerva.ignoreUpdate","0"));
			} catch (NumberFormatException ex)
			{
				if (Logger.isDebugMode()) {ex.printStackTrace(Logger.err());}
			}
			
			if (installerNewer.getRevisionAvailable()>ignoreRevisionUpTo)
			{
				UpdateNoticeDialog und = new UpdateNoticeDialog(installerNewer);
				und.show();
			}
		} else
		{
			// showNo lets a manual check report that nothing was found.
			if (showNo)
			{
				JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),"No updates available","Checking for Updates...",JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}


	/**
	 * Does nothing when the licence is valid. Otherwise, when a licence key is stored and the
	 * server check does not report it accessible, shows the connectivity error over the given
	 * frame. optBoolean treats a reply without the field as not accessible.
	 */
	public static void checkLicenseConnectionErrors(MinervaMainFrame mmf)
	{

		ProductInstance pi = Environment.getProductInstance();
		if (pi.isLicenseValid()) return;

		if(!pi.getInfoLicenseKey().isEmpty() && !ProductInstance.isLicenseServerAccessible().optBoolean("accessible"))
		{
			LicenseManagerDialog.displayLicenseServerConnectivityError(mmf);
		}
	}

	/**
	 * @param modelFileName the modelFileName to set
	 */
	public void setModelFileName(String modelFileName) {
		this.modelFileName = modelFileName;
	}
}

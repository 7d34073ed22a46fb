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

/**
 * Main application window. Receives model events as a ModelListener and toolbar actions as an
 * ApplicationToolbarListener.
 */
public class MinervaMainFrame 
extends JFrame 
implements ModelListener, ApplicationToolbarListener
{
	/**
	 * Resolved once at class load from the working directory; main may replace it before the frame
	 * is created.
	 */
	public static String EXAMPLES_DIRECTORY = Paths.get(Config.getDirectoryWorking()).resolve("Model Library").toString();

	public static final ImageIcon ICON_32 = new ImageIcon(MinervaMainFrame.class.getResource("/uk/co/weltevik/minervaapps/basicminerva/images/valsafen/icon_32x32.png"));
	
	private ObjectDefaults monitorDefaults = new ObjectDefaults();

	private JColorChooser  jColorChooser = null;

	protected JPanel contentPane;
	protected JMenuBar jMenuBar = new JMenuBar();

    protected ImageIcon            image1;
    protected ImageIcon            image2;
    protected ImageIcon            image3;
    protected JLabel               statusBar = new JLabel();
    protected BorderLayout         borderLayout1 = new BorderLayout();
    protected JMenu                jMenuHelp         = new JMenu();
    protected JMenu                jMenuFile         = new JMenu();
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
    protected boolean allowSchemaEdit = true;
    protected boolean allowSchemaInstantiate = true;
    private boolean promptOnExit = true;

    JMenuItem jMenuCreateNew = new JMenuItem();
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

    JCheckBoxMenuItem  jMenuAutoCalculation = new JCheckBoxMenuItem();

    JCheckBoxMenuItem jMenuAutoBF = new JCheckBoxMenuItem();

    JMenuItem jMenuRunDDCalculate = new JMenuItem();
    JMenuItem jMenuRecalculateAllFormulae = new JMenuItem();
    JMenuItem jMenuItemExportCSV = new JMenuItem();
    JMenu   jMenuClearData = new JMenu();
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

    ApplicationToolbar toolBar ;
    JToolBar modifyBar;
    VerticalSplitPaneGC splitPane;
    MetaDataTreeView leftPane;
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

    private int fileHistoryCount = 8;
    private List fileHistoryMenuItems= new ArrayList();

	private String openingAction = null; 
	private boolean displayOpeningActionDialog = true;
	

  protected String onLoadAction = "Show first Bayesian Network";

  public static final long TASK_LENGTH_THRESHOLD_PROP_DD = 1000;
  public static final long TASK_LENGTH_THRESHOLD_PROP_NON_DD = 3000;

  public boolean debug = false;
  
    private boolean questionnaireDisplayNeedsRefresh = false;

    private static final int NUMBER_OF_OPENS_TO_TRY=3;
    private int numberOfOpens = 0;

    public static String checker = null;
    public double sessionStartTime = 0;

    JButton paste = new JButton();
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
		// Falls back to the installed Model Library only when the one under the working directory
		// is missing, and only on a Windows "master-SNAPSHOT" build. The field is reassigned
		// before the frame is built, so later readers of EXAMPLES_DIRECTORY see the override.
		if(!Files.exists(Paths.get(EXAMPLES_DIRECTORY))) {
			if("master-SNAPSHOT".equals(VersionDesktop.getVersionText()) && Environment.OS.Windows.equals(Environment.getOS())) {
				Path instDirModelLibrary = Paths.get(System.getenv("SystemDrive"), "Program Files", "weltevik.ai modeller", "Model Library");
				// Override only if the install path exists and is a directory; otherwise the
				// missing working-directory path is kept.
				if(Files.exists(instDirModelLibrary) && Files.isDirectory(instDirModelLibrary)) {
					EXAMPLES_DIRECTORY = instDirModelLibrary.toString();
					Logger.log("Overriding Model Library path to: " + EXAMPLES_DIRECTORY);
				}
			}
		}

		/* Use Lm to ensure this product is licensed to the customer specified */
		Lm.verifyLicense("Weltevik Ltd", "weltevik.ai modeller", "YOUR_JIDE_LICENSE_KEY");
		try {
			//boot Environment
			Environment.initialize();
			Locale.setDefault(Locale.ENGLISH);
			LookAndFeelFactory.installDefaultLookAndFeel();
			//Set the style of the application
			LookAndFeelFactory.installJideExtension(0);
			String filename = "";
			String key = "";
			boolean showEula = true;

			final ArrayList<String> argsl = new ArrayList<>(Arrays.asList(args));
			// Java 8 and earlier report versions such as "1.8.0_292", while 9 and later report
			// "9", "11" or "17", so the "1." prefix marks a pre-9 runtime.
			boolean javaVersionPre9 = System.getProperty("java.version").startsWith("1.");
			if(Environment.getOS().equals(Environment.OS.Mac) && javaVersionPre9) {
				// Runs before argument decoding, so whatever it adds to argsl is decoded like any
				// other argument.
				MacUtils.waitForFileHandles(argsl);
			}
			// These flags are skipped during decoding so they are never taken as a model file
			// path.
			final ArrayList<String> argsd = new ArrayList<>(Arrays.asList("--BK", "-BK", "--free", "-f", "-lite", "-l"));//ignore these arguments

			//decode the arguments
			for(int i=0; i<argsl.size(); i++) {
				// substring(4) drops the "key:" prefix, so "key:ABC" gives "ABC". Online
				// activation is tried only for a non-empty key when the current licence is not
				// valid. The key is still passed to the frame even when it is empty.
				if(argsl.get(i).startsWith("key:")) {
					key = argsl.get(i).substring(4);
					if(!key.isEmpty() && !Environment.getProductInstance().isLicenseValid()) {
						Environment.getProductInstance().setInfoLicenseKey(key);
						Environment.getProductInstance().activateKeyLicenseOnline();
					}
				} else if(!argsd.contains(argsl.get(i))) {//ignore arguments that are deemed to be not fit for path
					// Each non-flag argument overwrites the previous one, so the last one wins.
					// With "a.cmpx b.cmpx", only b.cmpx is opened.
					filename = argsl.get(i);
				}
			}

			//Launch the Main Frame
			MinervaMainFrame mf= new MinervaMainFrame(key,showEula, true);
			// Registered right after construction so that later dialogs, including the one in the
			// catch below, use the frame as their parent.
			Logger.setTopLevelComponent(mf);

			checkLicenseConnectionErrors(mf);

			// An empty filename means no file argument was given, so the opening action is offered
			// instead of loading a model.
			if(filename.equals("")) {//there is nothing to load on start

				mf.validateOpeningAction();

			} else {//there is file to load on appstart
				mf.openNewModelFromFile(filename);
			}
		} catch (Exception e){//if Exception thrown, show an error message

			// Any startup exception ends up here as a dialog. The stack trace is printed only in
			// debug mode, and main goes on to the update check and the shutdown hook.
			JOptionPane.showMessageDialog(Logger.getTopLevelComponent(), "There was a problem opening the application. : "+e.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
			if (Logger.isDebugMode()) e.printStackTrace(Logger.err());

		}

		// Reached even when startup threw above.
		if (UpdateHelper.isAutoUpdateCheckEnabled()) {
			MinervaMainFrame.checkForUpdates(false, true);
		}

		// On JVM exit, saves the window's screen id, position, size and maximised state so they
		// are available on the next start. Width and height are truncated to int. The maximised
		// flag is stored as "true" or "false", and only for MAXIMIZED_BOTH.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			MinervaMainFrame mmf = MinervaMainFrame.getInstance();
			MinervaProperties.setProperty("com.valsafen.desktop.window.s", mmf.getGraphicsConfiguration().getDevice().getIDstring());
			MinervaProperties.setProperty("com.valsafen.desktop.window.x", mmf.getX() + "");
			MinervaProperties.setProperty("com.valsafen.desktop.window.y", mmf.getY() + "");
			MinervaProperties.setProperty("com.valsafen.desktop.window.w", (int) mmf.getSize().getWidth() + "");
			MinervaProperties.setProperty("com.valsafen.desktop.window.h", (int) mmf.getSize().getHeight() + "");
			MinervaProperties.setProperty("com.valsafen.desktop.window.m", (mmf.getExtendedState() == JFrame.MAXIMIZED_BOTH) + "");
			// A failed store is reported only in debug mode and does not stop the shutdown.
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

    StringBuffer info = new StringBuffer();

    info.append("weltevik.ai modeller").append(" ").append("");
    // The revision is shown only when it is positive.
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
    
    // The working directory is joined to "lib" with no separator in between, so these paths are
    // correct only when its string already ends in one.
    info.append(Config.getDirectoryWorking()+"lib"+Environment.FILE_SEPARATOR+"lib");
    info.append("\n");
    
    info.append(Config.getDirectoryWorking()+"lib"+Environment.FILE_SEPARATOR+"licenses");
    info.append("\n");

    info.append("\n");
    
    info.append("Copyright Weltevik Ltd. 2002-");
    info.append(year);

    // The text is wrapped as HTML with a width argument of 250, so long paths above are broken
    // across lines instead of widening the dialog.
    JOptionPane.showMessageDialog(
        this,
        JOptionMessageHandler.wrapHTMLMessage(info.toString(), 250),
        "About",
        JOptionPane.INFORMATION_MESSAGE, ICON_32
        );

  }


}

/*
 * Lets the user pick a risk object (ExtendedBN), one or more scenarios and at least two target
 * nodes, then runs a MultivariateAnalyzer over them and writes the results to a CSV file the user
 * chooses. setup copies the given model through a temporary save and load, fills the scenario list
 * and the risk-object combo, and builds the analyzer. Selection changes in the combo or the
 * scenario list rebuild the list of available nodes, hiding nodes observed in any selected
 * scenario. The Run button saves the original model to two temporary files and checks expressions.
 * It then either calls doAnalysis directly or, when Model.BINARY_FACTORIZATION is set, first
 * converts risk objects to a binary model on a background thread. The constructor sets the static
 * Model.SMA and stashes MinervaMainFrame.checker; close restores both and re-enables the parent
 * windows.
 */
package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginMultivariateSimulationSettings;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginSensitivityAnalysisDefaults;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.MinervaFileFilter;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.guicomponents.util.ProgressBarDialog;
import uk.co.weltevik.minerva.guicomponents.util.SortedListModel;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.ObservationNotFoundException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.binaryfactorisation.BinaryBNConverter;
import uk.co.weltevik.minerva.util.io.CSVReportGenerator;
import uk.co.weltevik.minerva.util.io.CSVReportingException;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * This class serves as the GUI for the Multivariate Analyzer Form.
 */
public class MultivariateAnalysisDialog extends JFrame implements ActionListener,
            ListSelectionListener, ModelListener {

            
   // Flag for detecting any problems with running of the class
   public static boolean runSuccess =false;
            
            /**
             * Path of a fixed folder directly under the user's home directory, joined with the
             * platform file separator.
             */
            final static String APPLICATION_DIRECTORY
            = System.getProperty("user.home") + System.getProperty("file.separator") + "ValsaFen";
   /**
    * Used both as the frame title and as the heading label that jbInit places at the top of the
    * window.
    */
   static String title = "Multivariate Analysis";

   /**
    * Static outcome of the last analysis. It is set false when the expression check fails, when
    * analyse throws, or when every CSV export attempt fails.
    */
   public static boolean wasFine = false;
   /**
    * Static, so it is shared by every instance; doAnalysis sets it back to false after each call
    * to analyse.
    */
   public static boolean simulationSettingsChanged = false;

	/**
	 * Backs the risk-object combo. setup fills it from the model's ExtendedBNList in list order,
	 * and clear empties it.
	 */
	DefaultComboBoxModel extendedBNs = new DefaultComboBoxModel();
	/**
	 * Backs the scenario list, which keeps JList's default multiple selection, so several
	 * scenarios can be selected at once.
	 */
	DefaultListModel scenarios = new DefaultListModel();
	JComboBox jComboBoxExtendedBNSelector;
	
	/**
	 * Statistic checkboxes. Their isSelected values are read only in collectCSVData, which runs
	 * after the analysis finishes, so they shape the report and not the analysis.
	 */
	JCheckBox jChkMean;
	JCheckBox jChkMedian;
	JCheckBox jChkStdDev;
	
	/**
	 * Labelled Spearman and Pearson respectively; collectCSVData passes jChkLP before jChkUP to
	 * the report generator.
	 */
	JCheckBox jChkUP;
	JCheckBox jChkLP;
	
	// Joint distribution
	JCheckBox jChkjoint;	
	
	/**
	 * Its selection drives valueChanged, which prunes observed nodes, and doAnalysis, which reads
	 * both the first selected scenario and the whole selection.
	 */
	JList jListScenarioSelector;
	
	/**
	 * Holds the NodeBNPair entries of the current risk object that are in neither chosen list and
	 * are not observed in any selected scenario. It is displayed through a SortedListModel.
	 */
	DefaultListModel nodesAvailableInBN = new DefaultListModel();
	JList jListNodesAvailableInBN;
	/**
	 * The "Target Nodes" list. getquerynodes turns its pairs, in insertion order, into the query
	 * set for the analysis.
	 */
	DefaultListModel nodesSource = new DefaultListModel();
   static List querynodes = new ArrayList();
   /**
    * Default paths. setup replaces path_temp with a random temporary file. On each run,
    * path_original and path_ma are replaced with fresh random temporary paths; the first analyzer
    * built in setup receives these initial values.
    */
   String path_temp = Environment.TEMPORARY_DIRECTORY_AR + "temp.cmp";
   String path_original = Environment.VALSAFEN_HOME_DIRECTORY + "Original.cmp";
   String path_ma = Environment.VALSAFEN_HOME_DIRECTORY + "MultivariateAnalysis.cmp";
	JList jListNodesSource;
	/**
	 * Single-entry list; entries are moved back out of it only while it holds exactly one pair.
	 */
	DefaultListModel nodeTarget = new DefaultListModel();
	JList jListNodeTarget;
	
	/**
	 * These two buttons move pairs from the available list into nodesSource and back again.
	 */
	JButton jButtonMoveToNodesTarget = new JButton(">");
	JButton jButtonMoveFromNodesTarget = new JButton("<");
	
	JButton jButtonMoveToNodeSource = new JButton(">");
	JButton jButtonMoveFromNodeSource = new JButton("<");
	

	JToggleButton jToggleButtonTableAsOutput = new JToggleButton();
	JToggleButton jToggleButtonROCAsOutput = new JToggleButton();
	JToggleButton jToggleButtonTornadoAsOutput = new JToggleButton();
   JMenuBar menuBar;
   JMenu optionsMenu;
   JMenuItem settingsMenuItem;
   JMenuItem simulationSettings;
   JMenuItem tableSettings;
	JButton cancelButton = new JButton("Exit");
	JButton runButton = new JButton("Run & Export");
   
	MultivariateAnalyzer myMA;	// The multivariate analyzer which performs the analysis
	
	JFrame parent;	// The JFrame which loaded this dialog
	
	Image icon;
	
	/**
	 * The caller's model. It is listened to for changes, saved to temporary files on each run, and
	 * used for expression checks, factorisation and the CSV report. The analyzer built in setup
	 * works on a reloaded copy instead.
	 */
	private Model originalModel;
	/**
	 * Written by the background thread once the factorised model has been loaded from the path
	 * recorded on originalModel.
	 */
	public Model binaryModel;
	boolean modelRequiresUpdate = false;
	
	/**
	 * Static defaults, shared by every instance, that the sensitivity-defaults plugin edits.
	 */
	public static ObjectDefaults saDefaults = new ObjectDefaults();
	
	/**
	 * setParentsEnabled toggles this window only when it is non-null.
	 */
	private JDialog parentD;
	
	/**
	 * Value of MinervaMainFrame.checker when this window was built. It is final so that close can
	 * put it back after the constructor nulls the static field.
	 */
	final String mmf_checker;
	
   /**
    * Builds the window but neither loads a model nor shows it; setup must be called for that.
    * Parent windows are disabled here and stay disabled until close runs.
    */
   public MultivariateAnalysisDialog(JFrame frame) {
   	
   	parent = frame;
   	// Stays true for the life of the window; close sets it back to false.
   	Model.SMA = true;
   	
   	mmf_checker = MinervaMainFrame.checker;
   	
   	// Cleared while the window is open; close restores the value saved above.
   	MinervaMainFrame.checker = null;
   	
   	setTitle(title);
         // change close behaviour
         setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

         // Captured so the anonymous listener below can call close on this instance.
         final MultivariateAnalysisDialog MAD = this;
         this.addWindowListener(new WindowListener() {
            @Override
            public void windowOpened(WindowEvent e) {
            }

            @Override
            public void windowClosing(WindowEvent e) {
            	// The frame's default close operation does nothing, so the title-bar close button
            	// goes through close. That re-enables the parents and restores the static fields
            	// instead of just hiding the frame.
            	MAD.close();
            }

            @Override
            public void windowClosed(WindowEvent e) {

            }

            @Override
            public void windowIconified(WindowEvent e) {

            }

            @Override
            public void windowDeiconified(WindowEvent e) {

            }

            @Override
            public void windowActivated(WindowEvent e) {

            }

            @Override
            public void windowDeactivated(WindowEvent e) {

            }
         });
      
   	// Disable the parent windows
   	setParentsEnabled(false);
    
    // Set the icon
	String iconImageName = "images/maicon.jpg";
	// The resource path is resolved relative to this class's package.
	icon = Toolkit.getDefaultToolkit().createImage(this.getClass().getResource(iconImageName));
    this.setIconImage(icon);
    
    // Components are created only now, after the listener and icon are set; setup relies on the
    // lists and combo created here.
    jbInit();
   }

   /**
    * Lays out the title at the top and the Setup panel in the middle: risk-object combo, scenario
    * list, node selection, statistic checkboxes and a settings panel. The Run and Exit buttons go
    * at the bottom. Only the Simulation Settings menu item is created and wired here.
    */
   void jbInit() {

   	menuBar = new JMenuBar();
      this.setJMenuBar(menuBar);

      
      optionsMenu = new JMenu("Options");

      simulationSettings = new JMenuItem("Simulation Settings");
      simulationSettings.addActionListener(this);
      optionsMenu.add(simulationSettings);
      
      menuBar.add(optionsMenu);
   
   	jButtonMoveToNodeSource.addActionListener(this);
   	jButtonMoveFromNodeSource.addActionListener(this);
   	jButtonMoveToNodesTarget.addActionListener(this);
   	jButtonMoveFromNodesTarget.addActionListener(this);

   	// Every selection change fires actionPerformed, including setSelectedIndex calls made from
   	// setup, and that refills the available-node list.
   	jComboBoxExtendedBNSelector = new JComboBox(extendedBNs);
   	jComboBoxExtendedBNSelector.addActionListener(this);
   	
   	jListScenarioSelector = new JList(scenarios);
   	// Shows two rows; valueChanged refills the available list and drops observed nodes from the
   	// chosen lists.
   	jListScenarioSelector.setVisibleRowCount(2);
   	jListScenarioSelector.addListSelectionListener(this);
   	JScrollPane jScrollPaneScenarioSelector = new JScrollPane();
   	jScrollPaneScenarioSelector.setViewportView(jListScenarioSelector);
   	
   	JScrollPane jScrollPaneNodesAvailableInBN = new JScrollPane();
   	// The JList shows a sorted view, while removals and additions go to the underlying
   	// DefaultListModel. The move handlers use getSelectedValue(s) rather than indices, so the
   	// sorted display order does not matter to them.
   	jListNodesAvailableInBN = new JList(new SortedListModel(nodesAvailableInBN));
   	jScrollPaneNodesAvailableInBN.setViewportView(jListNodesAvailableInBN);
   	
   	cancelButton.addActionListener(this);
   	runButton.addActionListener(this);
   	
   	JPanel left;

   	// Left panel holding the JLists 
   	{
   		left = new JPanel();
   		left.setLayout(new BoxLayout(left, BoxLayout.LINE_AXIS));
   		left.add(jScrollPaneNodesAvailableInBN);
   	}
   	
   	// Select UI for Extended BN 
   	JPanel eBNSelPan;
   	{
   		eBNSelPan = new JPanel(new BorderLayout());
   		eBNSelPan.add(jComboBoxExtendedBNSelector);
   		eBNSelPan.setBorder(BorderFactory.createCompoundBorder(createBorderForLevel2Objects("Select Risk Object"), eBNSelPan.getBorder()));
   	}
   	
   	// Select UI for scenarios 
   	{
   		jScrollPaneScenarioSelector.setBorder(BorderFactory.createCompoundBorder(createBorderForLevel2Objects("Select Scenario"),jScrollPaneScenarioSelector.getBorder()));
   	}
   	
   	JPanel jPanelSourceTargetSelection;
   	// Source and target UI, including buttons
   	{
      	// One row, two equal columns: the available-node list on the left, and the chosen-node
      	// list with its move buttons on the right.
      	GridLayout gl = new GridLayout(1,2);
   		jPanelSourceTargetSelection = new JPanel(gl);
   		jPanelSourceTargetSelection.add(left);
   		jPanelSourceTargetSelection.add(initButtonsSourceTargetSelection());
   		jPanelSourceTargetSelection.setBorder(createBorderForLevel2Objects("Select Target Nodes"));
   		
   	}
   	   	
   	JPanel selectionsPanel;
   	{
   		// Rows 0 to 4 hold the combo, the scenario list, the node selection, the statistics and
   		// the settings panel. Only rows 1 and 2 have weighty 1, so any extra height goes to the
   		// scenario list and the node selection.
   		selectionsPanel = new JPanel(new GridBagLayout());
   		GridBagConstraints c = new GridBagConstraints(); 
   		
   		c.fill = GridBagConstraints.BOTH;      		
   		c.gridx = 0;
   		c.gridy = 0;
   		c.gridwidth = 1;
   		c.weightx = 1;
   		c.weighty = 0;
   		selectionsPanel.add(eBNSelPan, c);
   		
   		c.fill = GridBagConstraints.BOTH;
   		c.gridx = 0;
   		c.gridy = 1;
   		c.gridwidth = 1;
   		c.weightx = 1;
   		c.weighty = 1;
   		selectionsPanel.add(jScrollPaneScenarioSelector, c);
   		
   		c.fill = GridBagConstraints.BOTH;      		
   		// The same constraints object is reused, so gridx and gridwidth keep the values set for
   		// row 1.
   		c.gridy = 2;
   		c.weightx = 1;
   		c.weighty = 1;
   		selectionsPanel.add(jPanelSourceTargetSelection, c);
   		
   		c.fill = GridBagConstraints.BOTH;      		
   		c.gridy = 3;
   		c.weightx = 1;
   		c.weighty = 0;
   		selectionsPanel.add(getContinuousNodeOptions(), c);
   		
   		c.fill = GridBagConstraints.BOTH;      		
   		c.gridy = 4;
   		c.weightx = 1;
   		c.weighty = 0;
   		selectionsPanel.add(getContinuousNodeSensitivitySettings(), c);
   		
   		selectionsPanel.setBorder(new TitledBorder(new EmptyBorder(3,3,3,3), "Setup", TitledBorder.LEFT, TitledBorder.ABOVE_TOP, new Font("Tahoma", Font.BOLD, 14), Color.BLUE));
   	}
   	
   	// Panel containing the title
   	JPanel titlePanel = new JPanel();
   	{
   		
   		JLabel titlelabel = new JLabel(title);
   		titlelabel.setFont(new java.awt.Font("Tahoma", Font.BOLD, 16));
   		titlePanel.add(titlelabel);
   		
   	}

   	JPanel sensitivityPanel = new JPanel(new BorderLayout());
   	{
   		sensitivityPanel.add(selectionsPanel, BorderLayout.CENTER);
   		sensitivityPanel.add(initOutputOptionsPanel(), BorderLayout.SOUTH);

   	}

   	JPanel overall = new JPanel(new BorderLayout());
   	{
   		overall.add(titlePanel, BorderLayout.NORTH);
         overall.add(sensitivityPanel, BorderLayout.CENTER);
   		overall.add(initButtonsLowerRunExport(), BorderLayout.SOUTH);
   	}
   	
   	getContentPane().add(overall);
   }

	// Border type for level 2 objects
	private Border createBorderForLevel2Objects(String label) {
		// Padding-free titled border used for the second-level headings inside the Setup panel.
		TitledBorder tb = new TitledBorder(new EmptyBorder(0,0,0,0), label, TitledBorder.LEFT, TitledBorder.TOP, new Font("", Font.BOLD, 12), Color.black);
		
		return tb;
	}

   /**
    * Returns a MinMaxPanel wrapping two empty, left-aligned flow panels placed side by side; this
    * method adds no controls to them.
    */
   private JPanel getContinuousNodeSensitivitySettings() {
   	
   	JPanel cnssPanel = new JPanel();
   	GridLayout gl = new GridLayout(1,2);
   	cnssPanel.setLayout(gl);
   	// One FlowLayout instance is shared by both inner panels.
   	FlowLayout fl = new FlowLayout();
   	fl.setAlignment(FlowLayout.LEFT);
   	JPanel UpperPan = new JPanel(fl);
   	
   	JPanel LowerPan = new JPanel(fl);
   	
   	cnssPanel.add(LowerPan);
   	cnssPanel.add(UpperPan);
   	
   	
   	JPanel expandPanel = new JPanel(new BorderLayout());
   	expandPanel.add(cnssPanel);
   	
   	return new MinMaxPanel("", expandPanel);
   }
   
   private JPanel getContinuousNodeOptions() {
   	// A 4x2 grid with six checkboxes. GridLayout works out 2 columns from (6+4-1)/4 and fills row
   	// by row, so rows 0 to 2 are full and row 3 stays empty.
   	GridLayout gl = new GridLayout(4,2);
   	JPanel contNodeSelPanel = new JPanel(gl);
      
   	// The MinMaxPanel wraps contNodeSelPanel before the checkboxes exist; they are added to the
   	// wrapped panel afterwards.
   	JPanel contNodePanel = new MinMaxPanel("Summary Statistics", contNodeSelPanel);
   	
   	jChkMean = new JCheckBox("Mean");
   	contNodeSelPanel.add(jChkMean);
   	
   	jChkMedian = new JCheckBox("Median");
   	contNodeSelPanel.add(jChkMedian);
   	
   	// Labelled Variance; its state is the third statistic flag passed to the report generator.
   	jChkStdDev = new JCheckBox("Variance");
   	contNodeSelPanel.add(jChkStdDev);
   	
   	
   	jChkLP = new JCheckBox("Pearson Coefficient");
   	contNodeSelPanel.add(jChkLP);
   	
   	jChkUP = new JCheckBox("Spearman Coefficient");
   	contNodeSelPanel.add(jChkUP);
   	
   	//Joint 	
   	jChkjoint = new JCheckBox("Joint Distribution");
   	contNodeSelPanel.add(jChkjoint);
   	
   	return contNodePanel;
   	
   }



   /**
    * Default FlowLayout, so Run appears left of Exit, centred.
    */
   public JPanel initButtonsLowerRunExport() {

   	JPanel jPanelLowerRunExportButtons = new JPanel();
   	
   	jPanelLowerRunExportButtons.add(runButton);
   	jPanelLowerRunExportButtons.add(cancelButton);
   	
   	return jPanelLowerRunExportButtons;
   }
   
   /**
    * Creates the nodesSource list (sorted, five rows) and the nodeTarget list (one row). The
    * returned panel holds the move buttons on its west side and the labelled nodesSource list.
    */
   public JPanel initButtonsSourceTargetSelection() {
   	JScrollPane jScrollPaneNodesSource = new JScrollPane();
   	jListNodesSource = new JList(new SortedListModel(nodesSource));
   	jListNodesSource.setVisibleRowCount(5);
   	jScrollPaneNodesSource.setViewportView(jListNodesSource);
   		
   	JScrollPane jScrollPaneNodeTarget = new JScrollPane();
   	jListNodeTarget = new JList(nodeTarget);
   	jListNodeTarget.setVisibleRowCount(1);
   	jScrollPaneNodeTarget.setViewportView(jListNodeTarget);

   	JPanel targetButtonsPanel = new JPanel();
   	{
   		targetButtonsPanel.setBorder(new EmptyBorder(0, 3, 0, 3));
			targetButtonsPanel.setLayout(new BoxLayout(targetButtonsPanel, BoxLayout.PAGE_AXIS));

			targetButtonsPanel.add(jButtonMoveToNodeSource);
   		targetButtonsPanel.add(Box.createVerticalStrut(1));
   		targetButtonsPanel.add(jButtonMoveFromNodeSource);
   	}
   	
   	JPanel sourceButtonsPanel = new JPanel();
   	{
   		sourceButtonsPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
			sourceButtonsPanel.setLayout(new BoxLayout(sourceButtonsPanel, BoxLayout.Y_AXIS));

			sourceButtonsPanel.add(jButtonMoveToNodesTarget);
			sourceButtonsPanel.add(Box.createVerticalStrut(1));
			sourceButtonsPanel.add(jButtonMoveFromNodesTarget);
   	}
   	
   	JPanel sourceListsPanel = new JPanel(new BorderLayout());
   	{
   		JLabel sensLabel = new JLabel("Target Nodes");
   		sensLabel.setSize(2, sensLabel.getHeight());
   		sourceListsPanel.add(sensLabel, BorderLayout.NORTH);
   		sourceListsPanel.add(jScrollPaneNodesSource);
   	}

   	JPanel sourceSectionPanel = new JPanel(new BorderLayout());
   	{
   		sourceSectionPanel.add(sourceButtonsPanel, BorderLayout.WEST);
   		sourceSectionPanel.add(sourceListsPanel);
   	}
   	
   	JPanel middle = new JPanel();
   	{
   		middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
   		middle.add(sourceSectionPanel);
   	}
   	
   	return middle;   	
   }

   	/**
   	 * An empty panel, placed south of the Setup panel.
   	 */
   	public JPanel initOutputOptionsPanel() {
   	
   		JPanel jPanelOutputOptions = new JPanel();
   		return jPanelOutputOptions;
   	}

   /**
    * 
    * Sets up the dialog, initialise the extended BN list, observations etc.
    * 
    */
   public void setup(Model m) {
   	
   	// originalModel keeps the caller's model. The local m is replaced by a reloaded copy, so the
   	// scenario list, the combo and the analyzer all work on that copy.
   	originalModel = m;
   	
      try {
         // Random temporary directory and file name with a fixed prefix and the cmp extension. If
         // saving or loading throws FileHandlingException, the trace is printed and m stays the
         // caller's model.
         String temp_dir = FileHandler.generateRandomTempPath(true);
         String temp_file = FileHandler.generateRandomFileName(temp_dir, "multivariate_", "cmp", true,true);
         path_temp = temp_dir+temp_file;

         m.save(path_temp);
         m = Model.load(path_temp);
      } catch (FileHandlingException e) {
         e.printStackTrace(Environment.err());
      }
   	
   	// modelChanged removes this listener before calling setup again, so repeated setups leave only
   	// one registration.
   	originalModel.addModelListener(this);
   	
   	ScenarioList scenarioList = m.getScenarioList();
   	List scnList = scenarioList.getScenarios();
   	// Cleared before refilling because modelChanged can run setup again on the same window.
   	scenarios.clear();
   	for (int i=0; i<scnList.size(); i++) {
   		Scenario scn = (Scenario)scnList.get(i);
   		scenarios.addElement(scn);
   	}
   	// Selecting the first scenario fires valueChanged. extendedBNs is refilled only later, so on a
   	// first setup that handler returns early at its empty-combo check.
   	if (scnList.size()>0)
   		jListScenarioSelector.setSelectedIndex(0);

   	// All three node lists are emptied so that pairs from a previous model do not survive a
   	// re-setup.
   	nodesAvailableInBN.clear();
		nodesSource.clear();
		nodeTarget.clear();
   	
   	extendedBNs.removeAllElements();
   	ExtendedBNList ebnList = m.getExtendedBNList();
   	for (int i=0; i<ebnList.size(); i++) {
   		ExtendedBN ebn = ebnList.getExtendedBNAtIndex(i);
   		extendedBNs.addElement(ebn);
   	}
   	
   	// Selecting the first risk object fires actionPerformed, which fills nodesAvailableInBN
   	// against the scenario selected above.
   	if (extendedBNs.getSize()>0)
   	jComboBoxExtendedBNSelector.setSelectedIndex(0);
   	
   	// Built on the reloaded copy with the current path_original and path_ma, which are the
   	// defaults on the first call.
   	myMA = new MultivariateAnalyzer(m,path_original,path_ma);
   	
   	
        // Read before setSize, so it holds the previous size, which is 0x0 on a first call.
        Dimension frameSize = this.getSize();
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        double screenWidth = new Double(dimension.getWidth());
        double screenHeight = new Double(dimension.getHeight());
        // Screens wider than 1680 pixels get 750x800; every other width gets 750x750.
        if(screenWidth>1680){
            this.setSize(750, 800);
            
        }
        else if(screenWidth>1080 && screenWidth<=1680){
            this.setSize(750, 750);

            
        }
        else{
            this.setSize(750, 750);
        }
        // setLocationRelativeTo(null) below then centres the window on screen, replacing this
        // position.
        if(screenWidth>1080){
            
            this.setLocation((dimension.width - frameSize.width)/4, 100);
        }
        else
            this.setLocation((dimension.width - frameSize.width)/4, 0);
        this.setLocationRelativeTo(null);
        // The window first appears here; a later modelChanged makes it visible again through this
        // call.
        this.setVisible(true);

   }

   /**
    * Empties the combo and the three node lists; the scenario list is left as it is.
    */
   public void clear() {
   	extendedBNs.removeAllElements();
   	nodeTarget.removeAllElements();
   	nodesSource.removeAllElements();
   	nodesAvailableInBN.removeAllElements();
   }

   	/**
   	 * Dispatches on the event source. The selected risk object is read first and may be null when
   	 * the combo is empty.
   	 */
   	public void actionPerformed(ActionEvent arg0) {
   
   		ExtendedBN ebn = (ExtendedBN)jComboBoxExtendedBNSelector.getSelectedItem();
   
   		if (arg0.getSource() == tableSettings) {
   			
            GenericDialogGC dialog = new GenericDialogGC();
            dialog.setCurrentPlugin(0);
            dialog.showModal((JFrame)GUIComponent.getTopLevelComponent(this));
   		}
   		
   		else if (arg0.getSource() == settingsMenuItem) {
			// Edits the shared saDefaults in a modal generic dialog owned by this window's
			// top-level frame.
			PluginSensitivityAnalysisDefaults plugin = new PluginSensitivityAnalysisDefaults(saDefaults, false);
            GenericDialogGC dialog = new GenericDialogGC(); 
        	dialog.addPlugin(plugin, false);
        	dialog.setCurrentPlugin(0);
        	dialog.showModal((JFrame)GUIComponent.getTopLevelComponent(this));
   		}
   		else if (arg0.getSource() == simulationSettings) {
   			// The plugin receives both the analyzer's connected model and the analyzer, so the
   			// settings apply to the current myMA.
   			PluginMultivariateSimulationSettings plugin = new PluginMultivariateSimulationSettings(this.myMA.getConnectedModel(),this.myMA);
            GenericDialogGC dialog = new GenericDialogGC();
        	dialog.addPlugin(plugin, false);
        	dialog.setCurrentPlugin(0); 
        	dialog.showModal((JFrame)GUIComponent.getTopLevelComponent(this));
   		}
   		else if (arg0.getSource() == jComboBoxExtendedBNSelector) {
   			
   			// Extended BN is selected. Refill the list of available nodes.
   			if (ebn==null) return;
   			
   			// A pair is listed only if it is in neither nodesSource nor nodeTarget (contains
   			// relies on NodeBNPair equality), has no observation in any selected scenario, and its
   			// connected node id does not contain "new_node_". For example, with two scenarios
   			// selected, a node observed only in the second one is still hidden.
   			nodesAvailableInBN.removeAllElements();
   			
   			List enodes = ebn.getExtendedNodes();
   			
   			for (int i=0; i<enodes.size(); i++) {
   				ExtendedNode enode = (ExtendedNode)enodes.get(i);
   				NodeBNPair nbpair = new NodeBNPair(ebn, enode);
   				if (!nodesSource.contains(nbpair)) {
   					if (!nodeTarget.contains(nbpair)) {
                  boolean observationExists = false;
                  // Check for observations
                  Object[] selscn = jListScenarioSelector.getSelectedValues();
                  for (int j=0; j<selscn.length; j++) {
                  	Scenario scn = (Scenario)selscn[j];
         	   		try {
                        // A null result and an ObservationNotFoundException both count as not
                        // observed.
                        Observation obs = scn.getObservation(ebn.getId(), enode.getId());
                        if (obs!=null) {
      	            	observationExists = true;
                        }
         	   		} catch (ObservationNotFoundException e) {
      	            // No observations. Fine :-)
         	   		}
	                  
                  }
	               if (!observationExists) {
                     // The refill in valueChanged does not apply this id check.
                     if ((!nbpair.getNode().getConnNodeId().contains("new_node_"))){ 
    	         			nodesAvailableInBN.addElement(nbpair);
                     }
	               }
   					}
   				}
   			}
   		}
   		
   		else if (arg0.getSource() == jButtonMoveToNodeSource) {
   			// Move one to the target list
   			if (jListNodesAvailableInBN.getSelectedIndex()!=-1) {
   				// Only the single selected value moves into nodeTarget.
   				NodeBNPair nbpair = (NodeBNPair)jListNodesAvailableInBN.getSelectedValue();
   				nodesAvailableInBN.removeElement(nbpair);
   				nodeTarget.addElement(nbpair);
   			}
   			
   		}
   		else if (arg0.getSource() == jButtonMoveFromNodeSource) {
   			// A pair moves back only when nodeTarget holds exactly one entry and it is selected.
   			// It returns to the available list only if it belongs to the risk object now shown,
   			// compared by reference; otherwise it leaves every list until the combo rebuilds the
   			// available list.
   			if (nodeTarget.size() == 1) {
   				if (jListNodeTarget.getSelectedIndex()!=-1) {
   					NodeBNPair nbpair = (NodeBNPair)jListNodeTarget.getSelectedValue();
   					nodeTarget.removeElement(nbpair);
   					if (ebn == nbpair.getBN())
   						nodesAvailableInBN.addElement(nbpair);
   				}
   			}
   			
   		}
   		else if (arg0.getSource() == jButtonMoveToNodesTarget) {
   			// Move the selected nodes to the source list
   			if (jListNodesAvailableInBN.getSelectedIndex()!=-1) {
   				// Every selected pair moves, keeping its order within the selection.
   				Object[] selValues = jListNodesAvailableInBN.getSelectedValues();
   				for (int i=0; i<selValues.length; i++) {
   					NodeBNPair nbpair = (NodeBNPair)selValues[i];
         			nodesAvailableInBN.removeElement(nbpair);
         			nodesSource.addElement(nbpair);
   				}
   			}
   		}
   		else if (arg0.getSource() == jButtonMoveFromNodesTarget) {
   			// The same reference check applies: pairs from another risk object are dropped and not
   			// shown until the combo refill.
   			if (jListNodesSource.getSelectedIndex()!=-1) {
   				Object[] selValues = jListNodesSource.getSelectedValues();
   				for (int i=0; i<selValues.length; i++) {
   					NodeBNPair nbpair = (NodeBNPair)selValues[i];
   					nodesSource.removeElement(nbpair);
   					if (ebn == nbpair.getBN())
   						nodesAvailableInBN.addElement(nbpair);
   				}
   			}
   		}  		
   			else if (arg0.getSource() == runButton){
   				
   				// Captured so the background thread below can reach this window.
   				MultivariateAnalysisDialog this_dialog = this;
   			   // Set true up front and then overwritten by the result of doAnalysis.
   			   runSuccess = true;
   				
   				// Save the current model to temporary files used by the analysis.
   				   try {
   					   // Create unique name for file.
   				         path_original = FileHandler.generateRandomTempPath(true) + "Original.cmp";
   					     // The original model is saved twice, to fresh random temporary paths, and
   					     // both files are deleted when the JVM exits. Any failure is only printed
   					     // and the run continues.
   					     this.originalModel.save(path_original);
   					     File file1= new File(path_original);
   					     file1.deleteOnExit();
   					     
   						  // Create unique name for file.
   					      path_ma = FileHandler.generateRandomTempPath(true) + "MultivariateAnalysis.cmp";
   					      this.originalModel.save(path_ma);
   					      File file = new File(path_ma);
   					      file.deleteOnExit();
   				   } catch (Exception e2) {e2.printStackTrace(Environment.err());}
  				   this.myMA.getConnectedModel();
  				   
  	            // With factorisation on, the analysis runs on a background thread after
  	            // conversion; otherwise it runs straight away on the event thread.
  	            if(Model.BINARY_FACTORIZATION){
                  
                  try{
                     boolean expressionOK = true;
                     // Checks the selected risk object together with its ancestors that need
                     // recalculation. If the check fails, wasFine becomes false and the method
                     // returns without showing a message.
                     List<ExtendedBN> ebns = this.originalModel.getAncestorExtendedBNsThatRequireRecalculation(ebn);
                     ebns.add(ebn);
                     expressionOK = this.originalModel.checkExpressions(ebns);
                     
                     if (!expressionOK){
        	            wasFine = false;
        	            return;
                     }                     
                     // Records the fresh copy of the original model as the source for the binary
                     // conversion.
                     originalModel.setOriginalBFModelPath(path_original);
                  }
                  catch(Exception e2){e2.printStackTrace(Environment.err());}
                  
                  // Created on the event thread; the worker thread drives it.
                  final ProgressBarDialog pbd = new ProgressBarDialog("Multivariate Analyzer Preparing...", false, this);

                  final BinaryBNConverter converter = new BinaryBNConverter(originalModel);
                  
                  List extendedBNTouse = new ArrayList();
                  final Model myModel= originalModel;
                  
                  Boolean[] factorizeFlag = null;
                  
                  // The choice depends on two static flags of MultivariateAnalyzer: both false
                  // means every risk object, Localflag alone means only the selected one, and
                  // LocalAncestorflag alone means its parents plus the selected one. If both are
                  // true, none of the branches matches, so the list stays empty and the flag array
                  // null.
                  if (MultivariateAnalyzer.Localflag==false && MultivariateAnalyzer.LocalAncestorflag==false){
                	  // Global factorization: every risk object is factorized
                	  factorizeFlag = new Boolean[originalModel.getExtendedBNList().size()];
                	  // One true flag per risk object; for example, three risk objects give {true,
                	  // true, true}.
                	  for(int i=0;i<factorizeFlag.length;i++){
                		  factorizeFlag[i]=true;
                	  }
                  
                   for(int j=0;j<originalModel.getExtendedBNList().size();j++){
                      ExtendedBN exbn=null;
                      try{
                         // If the lookup throws, null is added, which keeps the list the same
                         // length as the flag array.
                         exbn=originalModel.getExtendedBNList().getExtendedBNAtIndex(j);    
                      }catch(Exception e1){}
                
                      extendedBNTouse.add(exbn);
                      
                   	  }
                  }
                  
                  else if (MultivariateAnalyzer.Localflag && MultivariateAnalyzer.LocalAncestorflag==false){
                	  // Local factorization: only the selected risk object is factorized
                	  factorizeFlag = new Boolean[1];
                	  for(int i=0;i<factorizeFlag.length;i++){
                		  factorizeFlag[i]=true;
                	  }
                	  ExtendedBN qebn=(ExtendedBN)jComboBoxExtendedBNSelector.getSelectedItem();
                	  extendedBNTouse.add(qebn);
                  }
                  else if ( MultivariateAnalyzer.Localflag==false && MultivariateAnalyzer.LocalAncestorflag){
                	  // Ancestor factorization: the parent risk objects plus the selected risk object are factorized
                	  ExtendedBN qebn = (ExtendedBN)jComboBoxExtendedBNSelector.getSelectedItem();
                	  try{
                     	  // If getParentExtendedBNs throws, the list stays the empty ArrayList, so
                     	  // only the selected risk object is used.
                     	  extendedBNTouse = this.originalModel.getParentExtendedBNs(qebn);
                     }catch(Exception e1){}
                	  
                	     extendedBNTouse.add(qebn);
                	     
                	     // Sized after the selected risk object is appended; for example, two
                	     // parents give three flags.
                	     factorizeFlag = new Boolean[extendedBNTouse.size()];
                   	  for(int i=0;i<factorizeFlag.length;i++){
                   		  factorizeFlag[i]=true;
                   	  }
                  } 
                  
                  // Final copies so the anonymous Runnable can read them.
                  final List extendedBNTouse2 = extendedBNTouse;
                  
                  final Boolean[] factorizedFlag2 = factorizeFlag;
                  
                  // Conversion, model loading and doAnalysis all run on this thread, so the event
                  // thread stays free to paint the progress dialog; the result dialogs are shown
                  // from this thread.
                  new Thread(new Runnable(){
                 	 public void run()
                 	 {
                          // Progress follows the converter, with the value passed to
                          // startProgress.
                          pbd.setProgressable(converter);
                          pbd.startProgress(10);
                          
                          
                          try{
                             converter.convertBNList(extendedBNTouse2, myModel, factorizedFlag2);
                             
                             // Loads the factorised model from the path that the conversion
                             // records on originalModel.
                             binaryModel=Model.load(originalModel.getFactorizedBFModelPath());
                          }catch(Exception e2){e2.printStackTrace(Environment.err());
                         	 // On a conversion or load failure, the error is shown and the window
                         	 // closed, and no analysis is run.
                         	 this_dialog.setAlwaysOnTop(false);
                         	 JOptionPane.showMessageDialog(null, "Multivariate analysis failed", "Multivariate Analysis", JOptionPane.ERROR_MESSAGE);
                         	 this_dialog.close();
                         	 return;
                          }
                          finally{
                         	 // The progress dialog is dismissed in finally, so it closes even if
                         	 // conversion or loading fails; the run then stops above.
                         	 pbd.setKillDialog(true);
                          }
                          
                          // The analyzer is rebuilt on the factorised model, and
                          // BINARY_FACTORIZATION is switched off globally before doAnalysis runs
                          // and switched back on as soon as it ends.
                          myMA = new MultivariateAnalyzer(binaryModel,path_original,path_ma);
                          myMA.getConnectedModel();
                          Model.BINARY_FACTORIZATION=false;
                            try{
                            // doAnalysis still reads query nodes and risk objects from
                            // originalModel, but runs the analyzer that was just rebuilt on the
                            // binary model.
                            runSuccess = doAnalysis();
                            }finally{
                            Model.BINARY_FACTORIZATION=true;
                            }
                             // Both outcomes show a message and then close the window, which
                             // re-enables the parent windows.
                             if (runSuccess == false){
                            	 this_dialog.setAlwaysOnTop(false);
                           	  	 JOptionPane.showMessageDialog(null, "Multivariate analysis failed", "Multivariate Analysis", JOptionPane.ERROR_MESSAGE);
                           	  	 this_dialog.close();
                           	  	 return;
                             }
                             if (runSuccess == true){
                            	 this_dialog.setAlwaysOnTop(false);
                            	 JOptionPane.showMessageDialog(null, "Multivariate analysis completed", "Multivariate Analysis", JOptionPane.INFORMATION_MESSAGE);
                            	 this_dialog.close();
                            	 return;
                             }
                             myMA.getConnectedModel();
                             Model.BINARY_FACTORIZATION=true;
                      }}).start();
              }
            else{

   			
					// Without factorisation, the same expression check runs, followed by
					// doAnalysis on the event thread.
					try {
            boolean expressionOK = true;
            List<ExtendedBN> ebns = this.originalModel.getAncestorExtendedBNsThatRequireRecalculation(ebn);
            ebns.add(ebn);
            expressionOK = this.originalModel.checkExpressions(ebns);
            
            if (!expressionOK){
	            wasFine = false;
	            return;
            }
				} catch (Exception e2) {e2.printStackTrace(Environment.err());}
				
					
					runSuccess = doAnalysis();
					if (runSuccess == false){
						JOptionPane.showMessageDialog(null, "Multivariate analysis failed", "Multivariate Analysis", JOptionPane.ERROR_MESSAGE);
						setAlwaysOnTop(true);
						this_dialog.close();
					}
					else if (runSuccess == true){
						JOptionPane.showMessageDialog(null, "Multivariate Analysis completed", "Multivariate Analysis", JOptionPane.INFORMATION_MESSAGE);
						setAlwaysOnTop(true);
						this_dialog.close();
					}
            }
				}		
   		else if (arg0.getSource() == cancelButton) {
   			// Exit uses the same close path as the window's close button.
   			close();
   			return;
   		} else if (arg0.getSource() == "export for examin") {
    				
    				MinervaFileFilter filter = new MinervaFileFilter(new String[]{"html"},"Mul Analysis Export", FileHandler.getCurrentDir());
    				JFileChooser fc = new JFileChooser(".");
    				fc.setFileFilter(filter);
    			    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    int returnVal = fc.showSaveDialog(this);

                    // Process the results.
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File selfile = fc.getSelectedFile();
                        String selfilepath = selfile.getAbsolutePath();

							selfilepath.substring(0, selfilepath.lastIndexOf("\\")+1);
                            if(!selfilepath.endsWith(".html"))
                                selfilepath = selfilepath + ".html";
                    }
					return;
   		}
   
   	}

      /**
       * Returns the ExtendedNode of each pair in nodesSource, in insertion order rather than the
       * sorted display order.
       */
      protected List getquerynodes()
      {
         List<ExtendedNode> query=new ArrayList<ExtendedNode>();
   
         for(int i=0;i<nodesSource.getSize();i++){
            NodeBNPair nbp=(NodeBNPair)nodesSource.get(i);
            ExtendedNode enode=nbp.getNode();
            
            query.add(enode);
         }
         
         return query;
      }


	/**
	 * Performs the analysis.
	 *
	 * @return true if the multivariate analysis succeeded, false otherwise
	 */
	public boolean doAnalysis() {
		// Check if the user has changed the source nodes
		List sourceList = initNodeSourceList();
		boolean sourceNodesChanged = false;
		sourceNodesChanged=checkForDifferentLists(sourceList, sourceNodesChanged);
		
		// Check if the user has changed scenarios
		boolean scenarioListChanged = false;
		scenarioListChanged=checkForDifferentLists(myMA.getScenarios(), scenarioListChanged);
		Object[] selscn = jListScenarioSelector.getSelectedValues();
		
		if (scenarioListChanged == false){
			// Runs only when the size check found no change; it compares the selection with the
			// analyzer's scenarios position by position.
			scenarioListChanged=checkIfScenarioIsDifferentInMultivariateAnalyser(selscn, scenarioListChanged);
		}

		// Created before the checks below; on the early returns it is never started.
		final ProgressBarDialog pbd = new ProgressBarDialog("Multivariate Analysis", false, this);
		
	   // Only the first selected scenario's id goes into Model.Mul_scn, even though
	   // setupMultivariateAnalyser adds every selected scenario to the analyzer.
	   Scenario scn = (Scenario)jListScenarioSelector.getSelectedValue();
	   if (scn == null) {
		   JOptionPane.showMessageDialog(this, "Please select a scenario!", "No Scenario Selected", JOptionPane.ERROR_MESSAGE);
		   return false;
	   }
	   ExtendedBN ebn = (ExtendedBN)jComboBoxExtendedBNSelector.getSelectedItem();
		
		List queryset = getquerynodes();
		
		// ebn is dereferenced without a null check, so a risk object must be selected before
		// running.
		Model.Mul_scn = scn.getId();
		Model.Mul_ebn = ebn.getId();
		
		// Use the risk object of the original model
		try {
			// The combo holds risk objects from the reloaded copy, so the one with the same id is
			// taken from originalModel. If that lookup throws, the combo's object is kept.
			ebn = this.originalModel.getExtendedBN(Model.Mul_ebn);
		} catch (Exception e1) {}
		
		List querynodes = new ArrayList();
		for (int w=0; w<queryset.size(); w++) {
			ExtendedNode n = (ExtendedNode)queryset.get(w);
			// Each chosen node is mapped, by its connected node id, to the node of the same id in
			// the chosen risk object.
			querynodes.add(ebn.getExtendedNodeWithUniqueIdentifier(n.getConnNodeId()));
		}
		queryset.clear();
		queryset = querynodes;
		
		// At least two nodes are needed; a single chosen node ends at the message below and
		// returns false.
		if (!queryset.isEmpty() && queryset.size() >= 2) {
			List<String> corenodelist = new ArrayList<String>();
			for (int i=0; i<queryset.size(); i++) {
				ExtendedNode enode = (ExtendedNode)queryset.get(i);
				CoreBNNode n = null;
				try {
					// Each node's alt id is looked up in the core BN, and those alt ids become the
					// static Model.Mul_queryset passed to analyse.
					n = ebn.getConnBN().getNodeWithAltId(enode.getConnNodeId());
				} catch (Exception e1) {}
				corenodelist.add(n.getAltId());
			}
			Model.Mul_queryset = corenodelist;
			
			// Resets the analyzer and adds the scenarios selected when this call began.
			setupMultivariateAnalyser(this.originalModel, selscn);
			
			// analyse blocks this thread, so the progress dialog is started on its own thread.
			new Thread(new Runnable() {
				public void run() {
					pbd.setProgressable(myMA);
					pbd.startProgress(100);
				}
			}).start();

			try {
				// Model.Mul_switch stays true only while analyse runs; it is reset below on both
				// the success and the failure path.
				Model.Mul_switch = true;
				wasFine = myMA.analyse(Model.Mul_ebn, Model.Mul_queryset, Model.Mul_scn);
				simulationSettingsChanged = false;
			} catch (Exception e1) {
				e1.printStackTrace(Environment.err());
				wasFine = false;
				// After an exception the task is terminated, so the terminateProgressableTask
				// check below resets the analyzer.
				myMA.terminateProgressableTask();
			} finally {
				// The progress dialog is dismissed whether analyse succeeded or threw.
				pbd.setKillDialog(true);
			}

			// If the run was terminated then reset the multivariate analyser
			if (myMA.terminateProgressableTask == true){
				myMA.reset();
			}
			
			Model.Mul_switch=false;

			if (wasFine) {
				// Export is tried up to ten times, and each failure shows its message. exportCSV
				// also returns normally when the user cancels or declines to overwrite, and that
				// counts as saved here.
				boolean saved = true;
				Exception ex = null;

				// Try to save up to 10 times
				for (int i = 0; i < 10; i++) {
					saved = true;
					try {
						exportCSV();
					} catch (Exception e1) {
						ex = e1;
						saved = false;
						// The regex strips a leading class-like prefix and its colon; for example,
						// "java.io.IOException: Access denied" becomes "Access denied".
						JOptionPane.showMessageDialog(this, ex.getMessage().replaceFirst("^[a-zA-Z \\.0-9-]+:\\s+", ""),
								"Error saving file", JOptionPane.ERROR_MESSAGE);
						if (Environment.DEBUG)
							ex.printStackTrace(Environment.err());
					}
					if (saved)
						break;
				}

				// When all ten attempts throw, the analysis is reported as failed.
				if (!saved) {
					wasFine = false;
				}
			}
			// Disposes the window and detaches the model listener. Callers still call close
			// afterwards to re-enable the parents.
			dispose();
			return wasFine;
		}
		
		// Reached when fewer than two nodes were chosen.
		JOptionPane.showMessageDialog(this, "Please select at least two nodes.", "Illegal Query Set", JOptionPane.ERROR_MESSAGE);
		return false;
	}
	/**
	 * Copies the pairs of nodesSource in model order.
	 */
	private List initNodeSourceList() {
		List sourceList = new ArrayList();
		for (int i=0; i<nodesSource.getSize(); i++) {
			sourceList.add(nodesSource.get(i));
		}
		return sourceList;
	}

	/**
	 * Returns true when the analyzer has no sources or its source count differs from the size of
	 * the given list; otherwise it returns the flag unchanged. For example, 3 sources against a
	 * list of 2 gives true.
	 */
	private boolean checkForDifferentLists(List sourceList, boolean sourceNodesChanged) {
		if (myMA.getSources()==null)
			sourceNodesChanged = true;
		else if (myMA.getSources().size() != sourceList.size())
			sourceNodesChanged = true;
		return sourceNodesChanged;
	}
	
	/**
	 * Compares by reference, position by position, and expects the analyzer to hold at least as
	 * many scenarios as are selected. The first mismatch returns true.
	 */
	private boolean checkIfScenarioIsDifferentInMultivariateAnalyser(Object[] selscn, boolean scenarioListChanged) {
		for (int i=0; i<selscn.length; i++) {
			Scenario newScenario = (Scenario)selscn[i];
			Scenario existingScenario = (Scenario)myMA.getScenarios().get(i);
			if (newScenario != existingScenario) {
				scenarioListChanged = true;
				break;
			}
		}
		return scenarioListChanged;
	}
	
	/**
	 * Reuses one opaque JLabel for every cell. Selected cells take the list's selection colours
	 * and a darker border; the others are black on white.
	 */
	class CustomCellRenderer extends JLabel implements ListCellRenderer {

		  // This is the only method defined by ListCellRenderer.
		  // We just reconfigure the JLabel each time we're called.

		  public CustomCellRenderer()
		  {

		    setOpaque(true);
		  }

		  public Component getListCellRendererComponent(
		    JList list,
		    Object          value,            // value to display
		    int             index,            // cell index
		    boolean         isSelected,       // is the cell selected
		    boolean         cellHasFocus)     // the list and the cell have the focus
		  {
			  	
		      // An ExtendedNode is shown with its connected node id in brackets; any other value,
		      // such as a NodeBNPair, is shown through toString.
		      if (value instanceof ExtendedNode) {
		    	  ExtendedNode enode = (ExtendedNode)value;
		    	  setText(enode.toString() + "  [" + enode.getConnNodeId()+"]");
		      } else
		    	  setText(value.toString());
		      
		      if (isSelected) {
		        setBorder(new LineBorder(list.getSelectionBackground().darker()));
		        setBackground(list.getSelectionBackground());
		        setForeground(list.getSelectionForeground());
		      }
		      else {
		        setBorder(new LineBorder(Color.white));
		        setBackground(Color.white);
		        setForeground(Color.black);
		      }

		      return this;
		    }
		}

	/**
	 * Runs on every selection event, including those fired while the selection is still adjusting.
	 * It rebuilds the available list for the selected risk object, then removes from both chosen
	 * lists any pair observed in any selected scenario.
	 */
	public void valueChanged(ListSelectionEvent arg0) {
		if (arg0.getSource() == jListScenarioSelector) {
			
			Object[] selscn = jListScenarioSelector.getSelectedValues();
			
			if (extendedBNs.getSize()==0) {
				return;
			}
			
   			nodesAvailableInBN.removeAllElements();
			
   			
  			// Reads the combo's current selection straight from its model.
  			ExtendedBN selEBN = (ExtendedBN)extendedBNs.getSelectedItem();
   			List enodes = selEBN.getExtendedNodes();
   			
   			for (int i=0; i<enodes.size(); i++) {
   				ExtendedNode enode = (ExtendedNode)enodes.get(i);
   				NodeBNPair nbpair = new NodeBNPair(selEBN,enode);
   				if (!nodesSource.contains(nbpair)) {
   					if (!nodeTarget.contains(nbpair)) {
   						boolean observationExists = false;
   						for (int j=0; j<selscn.length; j++) {
   		                  	Scenario scn = (Scenario)selscn[j];
   		         	   		try {
   		                        Observation obs = scn.getObservation(selEBN.getId(), enode.getId());
   		                        if (obs!=null) {
   		                        	observationExists = true;
   		                        }
   		         	   		} catch (ObservationNotFoundException e) {
   		                    // No observations. Fine :-)
   		         	   		}
   			            }
   		                if (!observationExists) {
   							nodesAvailableInBN.addElement(nbpair);
   		                }
   					}
   				}
			}
   			
   			for (int j=0; j<selscn.length; j++) {
               	Scenario scn = (Scenario)selscn[j];
               	
				for (int i=0; i<nodeTarget.size(); i++) {
					NodeBNPair nbpair = (NodeBNPair)nodeTarget.get(i);
					ExtendedNode enode = nbpair.getNode();
					ExtendedBN ebn = nbpair.getBN();
   		         	try {
                        Observation obs = scn.getObservation(ebn.getId(), enode.getId());
                        if (obs!=null) {
                        	// After a removal the next element shifts into index i, so i is
                        	// stepped back to avoid skipping it. For example, removing b from [a,
                        	// b, c] moves c to index 1, and the loop checks index 1 again.
                        	nodeTarget.remove(i);
                        	i--;
                        }
   		         	} catch (ObservationNotFoundException e) {
                    // No observations. Fine :-)
   		         	}
				}
   				
				for (int i=0; i<nodesSource.size(); i++) {
					NodeBNPair nbpair = (NodeBNPair)nodesSource.get(i);
					ExtendedNode enode = nbpair.getNode();
					ExtendedBN ebn = nbpair.getBN();
   		         	try {
                        Observation obs = scn.getObservation(ebn.getId(), enode.getId());
                        if (obs!=null) {
                        	nodesSource.remove(i);
                        	i--;
                        }
   		         	} catch (ObservationNotFoundException e) {
                    // No observations. Fine :-)
   		         	}
				}
			}
			
		}
	}

   /** Returns the List of comma delimited lines */
   private List collectCSVData(Model m) throws CSVReportingException {

      // Builds the report for one scenario: the one in originalModel whose id equals
      // Model.Mul_scn, or null if none matches. The analyzer's static result lists and the
      // checkbox flags are passed to the report generator, and a single fallback line is used when
      // the report is empty.
      List csvStrings = new ArrayList();
      
      // Report only the scenario used for the multivariate analysis
      List scenarios = new ArrayList();
      // Works on a copy of the model's scenario list.
      List<Scenario> allScenariosAvailableInModel = new ArrayList<Scenario>(this.originalModel.getScenarioList().getScenarios());
      Scenario scenarioForMultivariateAnalysis = null;
      for (int i = 0; i < allScenariosAvailableInModel.size(); i++) {
			Scenario scenario = allScenariosAvailableInModel.get(i);
			int idForScenario = scenario.getId();
			// There is no break, so with duplicate ids the last match wins.
			if (idForScenario == Model.Mul_scn) {
				scenarioForMultivariateAnalysis = scenario;
			}
		}
      scenarios.add(scenarioForMultivariateAnalysis);
      
      ExtendedBN ebn = null;
      try {
			// If the lookup throws, ebn stays null and is passed on as is.
			ebn = m.getExtendedBN(Model.Mul_ebn);
		} catch (Exception e1) {
		}
      
      List strings = CSVReportGenerator.generateCSVReport2(myMA,m,ebn, scenarios, MultivariateAnalyzer.BiDatalst, MultivariateAnalyzer.rankstateslst, MultivariateAnalyzer.pairids, MultivariateAnalyzer.pearsonlst, MultivariateAnalyzer.spearmanlst, jChkMean.isSelected(), jChkMedian.isSelected(), jChkStdDev.isSelected(), jChkLP.isSelected(), jChkUP.isSelected(),jChkjoint.isSelected());
   	
   	csvStrings.addAll(strings);

   	if (csvStrings.size() < 1)
   		csvStrings.add("There are no reportable nodes in any BN. Modify the properties for any nodes for which a report is required." );
   	return csvStrings;
   }
   

	  /**
	   * Returns without writing when no model is open, when the save dialog is cancelled, or when
	   * the overwrite is refused. Otherwise it remembers the chosen folder, collects the report
	   * lines and writes them.
	   */
	  private void exportCSV() throws ModelException, CSVReportingException,
    FileHandlingException, PropagationException,
    InconsistentEvidenceException, IOException {
	        setAlwaysOnTop(false);

	        if (originalModel == null) {
	            JOptionPane.showMessageDialog(this, "You must have a model open to generate CSV data from.",
	                  "Error", JOptionPane.ERROR_MESSAGE);
	            return;
	        	
	        }

	        // The save dialog opens in the last report folder stored in the properties, or in the
	        // home directory when none is stored.
	        MinervaFileFilter filter = new MinervaFileFilter(FileHandler.getCSVExtensions(), "Comma-delimited Text Files", MinervaProperties.getProperty("uk.co.weltevik.miverva.reportDir", Environment.VALSAFEN_HOME_DIRECTORY));
	        this.getGlassPane().setVisible(true);

	        String file2save = filter.getFileToSave(this);

	        if (file2save == null) {
	            return;
	        }

	        // Ensures the chosen name ends with the csv extension.
	        file2save = FileHandler.appendFileExtension(file2save, "csv");

	        if (new File(file2save).exists()) {
	            int response = JOptionPane.showConfirmDialog(null,
	                    "Overwrite existing file?", "Confirm Overwrite",
	                    JOptionPane.OK_CANCEL_OPTION,
	                    JOptionPane.QUESTION_MESSAGE);

	            // Closing the prompt returns CLOSED_OPTION, which does not match here, so the file
	            // is then overwritten.
	            if (response == JOptionPane.CANCEL_OPTION) {
	                return;
	            }
	        }

	        // Update the last directory in FileHandler and MinervaProperties
	        FileHandler.setCurrentDir(new File(file2save).getParentFile().getPath());
	        // Stores the folder's canonical path and writes the properties at once, so the next
	        // export starts there.
	        MinervaProperties.setProperty("uk.co.weltevik.miverva.reportDir", new File(file2save).getParentFile().getCanonicalPath());
	        MinervaProperties.storeProperties();

	        // Get list of strings to write to csv
	        List csvStrings = new ArrayList();
	        originalModel.setMetaDataUsed(false);
	        
	        csvStrings = collectCSVData(originalModel);

	        FileHandler.writeStrings(csvStrings, new File(file2save));

	    }

	/**
	 * Detaching the listener stops a later model change from calling setup, which would make the
	 * disposed window visible again.
	 */
	public void dispose() {
		if (originalModel!=null)
			originalModel.removeModelListener(this);
		super.dispose();
	}

	/**
	 * Detaches from the current model, then runs setup with the event's model. That reattaches the
	 * listener, reloads a copy, rebuilds the lists and the analyzer, and shows the window again.
	 */
	public void modelChanged(ModelEvent ebne) {
		if (originalModel!=null)
			originalModel.removeModelListener(this);
		setup((Model)ebne.getSource());
	}
	
	/**
	 * Clears the analyzer before adding the current selection, in selection order.
	 */
	private void setupMultivariateAnalyser(Model model, Object[] selscn) {
		
		myMA.reset();
		// Add the selected scenarios to the multivariate analyser
		for(int i=0;i<selscn.length;i++)
			myMA.addScenario((Scenario)selscn[i]);
		
	}

	/**
	 * Empty bodies satisfy ModelListener; only modelChanged reacts.
	 */
	public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
	}

	public void modelPropagationFinished(ModelEvent me, boolean completionSuccessful) {
	}

	public void modelPropagationStarting(ModelEvent me) {
	}

	/**
	 * Disables or enables this window's parent frame, the optional parent dialog and the
	 * main-frame singleton, each only when it is non-null. Passing false keeps the user from
	 * editing the model behind this window while it is open.
	 */
	private void setParentsEnabled(boolean enabled) {   	
    	
    	// Enables or disables the parent windows
      if (parentD != null)
         parentD.setEnabled(enabled);

      if (parent != null)
         parent.setEnabled(enabled);

      if (MinervaMainFrame.getInstance() != null)
         MinervaMainFrame.getInstance().setEnabled(enabled);
        
    }
	
	/**
	 * Re-enables the parent windows, disposes this one, then restores MinervaMainFrame.checker and
	 * clears Model.SMA. Calling it again restores the same values again.
	 */
	public void close() {
    	setParentsEnabled(true);
        
        this.dispose();
        
        MinervaMainFrame.checker = mmf_checker;
      Model.SMA = false;
    }
}

/*
 * Swing window for setting up and running a sensitivity analysis on the open model. The user picks
 * an extended Bayesian network and a case, moves one target node and some sensitivity nodes out of
 * the network's node list, and chooses outputs and percentile settings. Run or Export validates
 * the setup, checks expressions, and copies the choices into a SensitivityAnalyser. It then runs
 * the analysis and writes HTML, which is either opened in a browser or saved to a chosen file.
 * While open, the window sets Model.SMA, clears MinervaMainFrame.checker and shows the main
 * frame's glass pane; dispose() undoes all three through close().
 */
package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginSensitivityAnalysisDefaults;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginSensitivitySimulationSettings;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginSensitivityTableSettings;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.MinervaFileFilter;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.guicomponents.util.ProgressBarDialog;
import uk.co.weltevik.minerva.guicomponents.util.SortedListModel;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.ObservationNotFoundException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.model.FamilyMember;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.NodeBNPair;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.OpenInBrowser;

/**
 *Sensitivity Analysis Dialog 
 * 
 */
public final class SensitivityAnalysisDialog extends JFrame implements ActionListener {
	/**
	 * Static, so it is shared by every instance; the browser preview or file export writes it, and
	 * it then picks the final success or failure message.
	 */
	static boolean runSuccess = true;

	/**
	 * Used both as the frame title and as the large heading label.
	 */
	static String title = "Sensitivity Analysis";

	/**
	 * Result of the last analysis; cleared before each run and when the expression check fails.
	 */
	public boolean wasFine = false;

	/**
	 * Cleared here only after analyse() returns normally; an exception leaves it as it was.
	 */
	public static boolean simulationSettingsChanged = false;

	// *************************************************
	// images & icons
	// *************************************************
	static final ImageIcon tornado = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/tornado.jpg"));
	/**
	 * Each plain icon has a _checked twin that initOutputOptionsPanel sets as the toggle's
	 * selected icon; all are loaded relative to SensitivityAnalyser's class resources.
	 */
	static final ImageIcon roc = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/roc.jpg"));
	static final ImageIcon table = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/table.jpg"));
	static final ImageIcon tornado_checked = new ImageIcon(
			SensitivityAnalyser.class.getResource("images/tornado_checked.jpg"));
	static final ImageIcon roc_checked = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/roc_checked.jpg"));
	static final ImageIcon table_checked = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/table_checked.jpg"));

	// *************************************************

	DefaultComboBoxModel extendedBNs = new DefaultComboBoxModel();

	/**
	 * Backs the case selector; setup fills it in the model's scenario list order.
	 */
	DefaultComboBoxModel scenarios = new DefaultComboBoxModel();

	JComboBox jComboBoxExtendedBNSelector;

	JComboBox jComboBoxScenarioSelector;

	JCheckBox jChkMean;

	JCheckBox jChkMedian;

	JCheckBox jChkVar;

	JCheckBox jChkStdDev;

	JCheckBox jChkUP;

	JCheckBox jChkLP;

	JTextField upperP;

	JTextField csUpperP;

	JTextField csLowerP;

	JTextField lowerP;

	/**
	 * Holds a NodeBNPair for each node of the selected network that is neither observed in the
	 * case nor already chosen; the JList shows it through a SortedListModel, so the display order
	 * is not the model order.
	 */
	DefaultListModel nodesAvailableInBN = new DefaultListModel();

	JList jListNodesAvailableInBN;

	/**
	 * Sensitivity nodes chosen for the run; initNodeSourceList copies them in model order.
	 */
	DefaultListModel nodesSource = new DefaultListModel();

	JList jListNodesSource;

	/**
	 * Holds at most one pair, because the move-in handler adds only while it is empty.
	 */
	DefaultListModel nodeTarget = new DefaultListModel();

	JList jListNodeTarget;

	/**
	 * Despite its name, this button moves the selected available nodes into the sensitivity list,
	 * nodesSource, and sits beside that list.
	 */
	JButton jButtonMoveToNodesTarget = new JButton(">");

	/**
	 * Moves selected sensitivity nodes out of nodesSource.
	 */
	JButton jButtonMoveFromNodesTarget = new JButton("<");

	/**
	 * Moves a single available node into the target list and sits beside the target list.
	 */
	JButton jButtonMoveToNodeSource = new JButton(">");

	/**
	 * Moves the target node back out of nodeTarget.
	 */
	JButton jButtonMoveFromNodeSource = new JButton("<");

	/**
	 * invalidUserSetup copies the three output toggles into mySA.settings.
	 */
	JToggleButton jToggleButtonTableAsOutput = new JToggleButton();

	JToggleButton jToggleButtonROCAsOutput = new JToggleButton();

	JToggleButton jToggleButtonTornadoAsOutput = new JToggleButton();

	// Menu bar
	JMenuBar menuBar;

	JMenu optionsMenu;

	/**
	 * The three menu items share this frame as listener, and actionPerformed tells them apart by
	 * event source.
	 */
	JMenuItem settingsMenuItem;

	JMenuItem simulationSettings;

	JMenuItem tableSettings;

	JButton cancelButton = new JButton("Exit");

	JButton runButton = new JButton("Run");

	JButton exportButton = new JButton("Export");

	/**
	 * Created at the end of setup(), after both combo boxes are filled, so it is still null while
	 * their first selection events fire; the network-change branch does not use it.
	 */
	SensitivityAnalyser mySA;

	JFrame parent;

	Image icon;

    /**
     * Source of the scenarios, networks and expression checks, and the model handed to the
     * analyser.
     */
    private Model originalModel;
    
    /**
     * Captured at construction; close() puts this path back on the main frame's current model.
     */
    private String filePathOriginal;
    
	boolean modelRequiresUpdate = false;
	/**
	 * Set when a percentile field cannot be parsed, so the Run/Export handler returns quietly and
	 * keeps the window open instead of reporting a generic failure.
	 */
	private boolean inputRejected = false;

	/**
	 * Shared defaults for the sensitivity analysis chart settings
	 */
	public static ObjectDefaults saDefaults = new ObjectDefaults();

    /**
     * Holds MinervaMainFrame.checker's value from before construction; the static is nulled while
     * the window is open and restored in close().
     */
    final String mmf_checker;

	/**
	 * Builds the whole layout, wires every control to this frame or an inline listener, blocks the
	 * main frame with its glass pane, then calls setup() to fill the models and show the window.
	 */
	public SensitivityAnalysisDialog(JFrame frame, Model m)
			throws FileHandlingException {
		super();
		originalModel = m;
		filePathOriginal = m.getFilePathAbsolute();
		this.parent = frame;
		// Set true for the lifetime of this window and reset to false in close().
		Model.SMA = true;
        // The saved value must be read before the next line clears it.
        mmf_checker = MinervaMainFrame.checker;
        MinervaMainFrame.checker = null;


		setTitle(SensitivityAnalysisDialog.title);
		setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);

		// Loaded from this class's own resources, unlike the static icons.
		String iconImageName = "images/saicon.jpg";
		icon = Toolkit.getDefaultToolkit().createImage(
				getClass().getResource(iconImageName));
		this.setIconImage(icon);

		menuBar = new JMenuBar();
		this.setJMenuBar(menuBar);

		optionsMenu = new JMenu("Options");

		settingsMenuItem = new JMenuItem("Chart Settings");
		optionsMenu.add(settingsMenuItem);
		settingsMenuItem.addActionListener(this);

		simulationSettings = new JMenuItem("Simulation Settings");
		simulationSettings.addActionListener(this);		
		optionsMenu.add(simulationSettings);

		tableSettings = new JMenuItem("Report Settings");
		tableSettings.addActionListener(this);
		optionsMenu.add(tableSettings);

		menuBar.add(optionsMenu);

		jButtonMoveToNodeSource.addActionListener(this);
		jButtonMoveFromNodeSource.addActionListener(this);
		jButtonMoveToNodesTarget.addActionListener(this);
		jButtonMoveFromNodesTarget.addActionListener(this);

		jComboBoxExtendedBNSelector = new JComboBox(extendedBNs);
		// A network change reaches actionPerformed, which rebuilds the node lists.
		jComboBoxExtendedBNSelector.addActionListener(this);
		
		jComboBoxScenarioSelector = new JComboBox(scenarios);
		// Only the SELECTED event rebuilds the lists, so a change of case triggers one rebuild and
		// not a second one for the deselection.
		jComboBoxScenarioSelector.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					resetNodeSelections();
				}
			}
		});


		JScrollPane jScrollPaneNodesAvailableInBN = new JScrollPane();
		// The sorted wrapper keeps available nodes ordered however items are moved back into the
		// model.
		jListNodesAvailableInBN = new JList(new SortedListModel(
				nodesAvailableInBN));
		jScrollPaneNodesAvailableInBN.setViewportView(jListNodesAvailableInBN);

		cancelButton.addActionListener(this);
		runButton.addActionListener(this);
		exportButton.addActionListener(this);

		JPanel left = new JPanel();
		left.setLayout(new javax.swing.BoxLayout(left,
				javax.swing.BoxLayout.Y_AXIS));
		left.add(jScrollPaneNodesAvailableInBN);


		GridLayout gl = new GridLayout(4, 2);
		JPanel eBNSelPan = new JPanel(new BorderLayout());
		eBNSelPan.add(jComboBoxExtendedBNSelector);
		eBNSelPan.setBorder(BorderFactory.createCompoundBorder(
                createBorderForLevel2Objects("Select Bayesian Network"),
                eBNSelPan.getBorder()
                ));

		JPanel scenarioSelPan = new JPanel(new BorderLayout());
		scenarioSelPan.add(jComboBoxScenarioSelector);
		scenarioSelPan.setBorder(BorderFactory.createCompoundBorder(
                createBorderForLevel2Objects("Select Case"),
                scenarioSelPan.getBorder()
                ));

		gl = new GridLayout(1, 2);
		JPanel jPanelSourceTargetSelection = new JPanel(gl);

		jPanelSourceTargetSelection.add(left);
		jPanelSourceTargetSelection.add(initButtonsSourceTargetSelection());
		jPanelSourceTargetSelection.setBorder(createBorderForLevel2Objects(
				"Select Target and Sensitivity Nodes"));


		// Rows from top to bottom: network selector, case selector, node lists, statistic options,
		// tornado percentiles; only the node-list row has weighty 1, so it takes all extra height
		// when the window grows.
		JPanel selectionsPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1; // column span
		c.weightx = 1;
		c.weighty = 0;
		selectionsPanel.add(eBNSelPan, c);

		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1; // column span
		c.weightx = 1;
		c.weighty = 0;
		selectionsPanel.add(scenarioSelPan, c);

		c.fill = GridBagConstraints.BOTH;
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

		selectionsPanel.setBorder(new TitledBorder(new EmptyBorder(5, 5, 5, 5),
				"Setup", TitledBorder.LEFT, TitledBorder.ABOVE_TOP, new Font("Tahoma",
						Font.BOLD, 14), Color.BLACK));

		JPanel titlePanel = new JPanel();
		JLabel titlelabel = new JLabel(title);
		titlelabel.setFont(new Font("Tahoma", Font.BOLD, 16));
		titlePanel.add(titlelabel);

		JPanel sensitivityPanel = new JPanel(new BorderLayout());
		sensitivityPanel.add(selectionsPanel, BorderLayout.CENTER);
		sensitivityPanel.add(initOutputOptionsPanel(), BorderLayout.SOUTH);

		JPanel overall = new JPanel(new BorderLayout());
		overall.add(titlePanel, BorderLayout.NORTH);
		overall.add(sensitivityPanel, BorderLayout.CENTER);
		overall.add(initButtonsLowerRunExport(), BorderLayout.SOUTH);

		this.getContentPane().add(overall);

		// Blocks the main frame while this window is open; close() hides it again.
		MinervaMainFrame.getInstance().getGlassPane().setVisible(true);

		// If setup() throws, dispose() still restores the glass pane, checker and Model.SMA before
		// the exception leaves the constructor.
		boolean setupDone = false;
		try {
			setup();
			setupDone = true;
		} finally {
			if (!setupDone)
				dispose();
		}

	}

	/**
	 * Builds the borderless bold 12-point title used for the second-level sections.
	 */
	private Border createBorderForLevel2Objects(String label) {

		TitledBorder tb = new TitledBorder(new EmptyBorder(0, 0, 0, 0), label,
				TitledBorder.LEFT, TitledBorder.TOP, new Font("", Font.BOLD, 12),
				Color.black);

		return tb;
	}

	/**
	 * Builds the tornado percentile fields, which default to 0 (Low, left column) and 100 (High,
	 * right column); doAnalysis parses them into the tornado settings.
	 */
	private JPanel getContinuousNodeSensitivitySettings() {
		JPanel cnssPanel = new JPanel();
		GridLayout gl = new GridLayout(1, 2); 
		cnssPanel.setLayout(gl);
		
		JLabel lblUP = new JLabel("Upper Percentile:");
		FlowLayout fl = new FlowLayout();
		fl.setAlignment(FlowLayout.LEFT);
		csUpperP = new JTextField("100");
		csUpperP.setColumns(4);
		JPanel UpperPan = new JPanel( fl );
		UpperPan.add(lblUP);
		UpperPan.add(csUpperP);
		UpperPan.add(new JLabel(" (High)"));
		
		JLabel lblLP = new JLabel("Lower Percentile:");
		csLowerP = new JTextField("0");
		csLowerP.setColumns(4);
		JPanel LowerPan = new JPanel( fl );
		LowerPan.add(lblLP);
		LowerPan.add(csLowerP);
		LowerPan.add(new JLabel(" (Low)"));
		
		cnssPanel.add(LowerPan);
		cnssPanel.add(UpperPan);
		
		JPanel expandPanel = new JPanel(new BorderLayout());
		expandPanel.add(cnssPanel);
		return new MinMaxPanel("Continuous Node Sensitivity Settings",expandPanel);
        }


	/**
	 * Builds the summary-statistic panel as a four-by-two grid filled row by row: Mean and Median,
	 * Variance and Standard Deviation, then the lower and upper percentile check boxes, each
	 * followed by its value field (defaults 25 and 75).
	 */
	private JPanel getContinuousNodeOptions() {

		GridLayout gl = new GridLayout(4, 2);
		JPanel contNodeSelPanel = new JPanel(gl);

		JPanel contNodePanel = new MinMaxPanel(
				"Continuous Target Node Summary Statistics", contNodeSelPanel);
		jChkMean = new JCheckBox("Mean");
		contNodeSelPanel.add(jChkMean);

		jChkMedian = new JCheckBox("Median");
		contNodeSelPanel.add(jChkMedian);

		jChkVar = new JCheckBox("Variance");
		contNodeSelPanel.add(jChkVar);

		jChkStdDev = new JCheckBox("Standard Deviation");
		contNodeSelPanel.add(jChkStdDev);

		//Upper and Lower
		JLabel lblUP = new JLabel("Upper Percentile:");
		upperP = new JTextField("75");
		upperP.setColumns(4);

		JLabel lblLP = new JLabel("Lower Percentile:");
		lowerP = new JTextField("25");
		lowerP.setColumns(4);

		FlowLayout fl = new FlowLayout();
		fl.setAlignment(FlowLayout.LEFT);
		JPanel paneUP = new JPanel( fl );
		JPanel paneLP = new JPanel( fl );

		jChkLP  = new JCheckBox("Lower Percentile");
		contNodeSelPanel.add(jChkLP);

		paneLP.add( lblLP );
		paneLP.add( lowerP );
		contNodeSelPanel.add( paneLP );

		jChkUP = new JCheckBox("Upper Percentile");
		contNodeSelPanel.add(jChkUP);

		paneUP.add( lblUP );
		paneUP.add( upperP );
		contNodeSelPanel.add( paneUP );


		return contNodePanel;
	}

	/**
	 * Run, Export and Exit are all handled in actionPerformed.
	 */
	public JPanel initButtonsLowerRunExport() {
		JPanel jPanelLowerRunExportButtons = new JPanel();
		jPanelLowerRunExportButtons.add(runButton);
		jPanelLowerRunExportButtons.add(exportButton);
		jPanelLowerRunExportButtons.add(cancelButton);
		return jPanelLowerRunExportButtons;
	}

	/**
	 * Stacks the target section (its in/out buttons beside a one-row list) above the sensitivity
	 * section (its buttons beside a five-row sorted list).
	 */
	public JPanel initButtonsSourceTargetSelection() {
		// fill list
		JScrollPane jScrollPaneNodesSource = new JScrollPane();
		jListNodesSource = new JList(new SortedListModel(nodesSource));
		jListNodesSource.setVisibleRowCount(5);
		jScrollPaneNodesSource.setViewportView(jListNodesSource);

		JScrollPane jScrollPaneNodeTarget = new JScrollPane();
		// The target list is not wrapped in a sorted model because it holds at most one entry.
		jListNodeTarget = new JList(nodeTarget);
		jListNodeTarget.setVisibleRowCount(1);
		jScrollPaneNodeTarget.setViewportView(jListNodeTarget);
		JPanel targetButtonsPanel = new JPanel();
		targetButtonsPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
		targetButtonsPanel.setLayout(new BoxLayout(targetButtonsPanel,
				BoxLayout.Y_AXIS));
		targetButtonsPanel.add(jButtonMoveToNodeSource);
		targetButtonsPanel.add(Box.createVerticalStrut(1));
		targetButtonsPanel.add(jButtonMoveFromNodeSource);
		JPanel targetListsPanel = new JPanel(new BorderLayout());
		targetListsPanel.add(new JLabel("Target Node"), BorderLayout.NORTH);
		targetListsPanel.add(jScrollPaneNodeTarget);
		JPanel targetSectionPanel = new JPanel(new BorderLayout());
		targetSectionPanel.add(targetButtonsPanel, BorderLayout.WEST);
		targetSectionPanel.add(targetListsPanel);

		JPanel sourceButtonsPanel = new JPanel();
		sourceButtonsPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
		sourceButtonsPanel.setLayout(new BoxLayout(sourceButtonsPanel,
				BoxLayout.Y_AXIS));
		sourceButtonsPanel.add(jButtonMoveToNodesTarget);
		sourceButtonsPanel.add(Box.createVerticalStrut(1));
		sourceButtonsPanel.add(jButtonMoveFromNodesTarget);
		JPanel sourceListsPanel = new JPanel(new BorderLayout());
		JLabel sensLabel = new JLabel("Sensitivity Nodes");
		sensLabel.setSize(2, sensLabel.getHeight());
		sourceListsPanel.add(sensLabel, BorderLayout.NORTH);
		sourceListsPanel.add(jScrollPaneNodesSource);
		JPanel sourceSectionPanel = new JPanel(new BorderLayout());
		sourceSectionPanel.add(sourceButtonsPanel, BorderLayout.WEST);
		sourceSectionPanel.add(sourceListsPanel);
		// panel containing list to be returned

		JPanel middle = new JPanel();
		middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
		middle.add(targetSectionPanel);
		middle.add(sourceSectionPanel);
		return middle;
	}

	/**
	 * Each output toggle keeps its own border and gains a centred title above it; the three are
	 * laid out as Table, Response chart, Tornado chart.
	 */
	public JPanel initOutputOptionsPanel() {

		JPanel jPanelOutputOptions = new JPanel();

		// set initial images
		jToggleButtonTornadoAsOutput.setIcon(tornado);
		jToggleButtonTornadoAsOutput.setSelectedIcon(tornado_checked);
		TitledBorder tb = BorderFactory.createTitledBorder("Tornado chart");
		tb.setTitleJustification(TitledBorder.CENTER);
		tb.setTitlePosition(TitledBorder.ABOVE_TOP);
		Border eb = BorderFactory.createCompoundBorder(jToggleButtonTornadoAsOutput.getBorder(), tb );
		jToggleButtonTornadoAsOutput.setBorder(eb);

		jToggleButtonTableAsOutput.setIcon(table);
		jToggleButtonTableAsOutput.setSelectedIcon(table_checked);
		tb = BorderFactory.createTitledBorder("Table");
		tb.setTitleJustification(TitledBorder.CENTER);
		tb.setTitlePosition(TitledBorder.ABOVE_TOP);
		eb = BorderFactory.createCompoundBorder(jToggleButtonTableAsOutput.getBorder(), tb );
		jToggleButtonTableAsOutput.setBorder(eb);

		jToggleButtonROCAsOutput.setIcon(roc);
		jToggleButtonROCAsOutput.setSelectedIcon(roc_checked);
		tb = BorderFactory.createTitledBorder("Response chart");
		tb.setTitleJustification(TitledBorder.CENTER);
		tb.setTitlePosition(TitledBorder.ABOVE_TOP);
		eb = BorderFactory.createCompoundBorder(jToggleButtonROCAsOutput.getBorder(), tb );
		jToggleButtonROCAsOutput.setBorder(eb);

		jPanelOutputOptions.setBorder(new TitledBorder(new EmptyBorder(5, 5, 5,
				5), "Sensitivity Report Options", TitledBorder.LEFT,
				TitledBorder.ABOVE_TOP, new Font("Tahoma", Font.BOLD, 14), Color.BLACK));

		jPanelOutputOptions.add(jToggleButtonTableAsOutput);
		jPanelOutputOptions.add(jToggleButtonROCAsOutput);
		jPanelOutputOptions.add(jToggleButtonTornadoAsOutput);

		return jPanelOutputOptions;
	}

	/**
	 * Fills the case and network models, picks the starting network, creates the analyser, then
	 * sizes, centres and shows the window; FileHandlingException is declared but not thrown by the
	 * shown steps.
	 */
	private void setup() throws FileHandlingException {
		// Put scenarios in list
		ScenarioList scenarioList = originalModel.getScenarioList();
		List scnList = scenarioList.getScenarios();
		// Cases are filled before networks, so any node-list rebuild set off by selecting the
		// first case finds no network yet and leaves the lists empty; the later network selection
		// rebuilds them against that case.
		scenarios.removeAllElements();
		for(int i=0;i<scnList.size();i++) {
			Scenario scn = (Scenario) scnList.get(i);
			scenarios.addElement(scn);
		}

		if (scnList.size() > 0) {
			jComboBoxScenarioSelector.setSelectedIndex(0);
		}


		// fill BN list

		nodesAvailableInBN.clear();
		nodesSource.clear();
		nodeTarget.clear();
		extendedBNs.removeAllElements();

		ExtendedBNList ebnList = originalModel.getExtendedBNList();
		for (int i = 0; i < ebnList.size(); i++) {
			ExtendedBN ebn = ebnList.getExtendedBNAtIndex(i);
			extendedBNs.addElement(ebn);
		}

		if (extendedBNs.getSize() > 0) {

			FamilyMember fm = MinervaMainFrame.getInstance().getLeftPane()
					.getSelectedFamilyMember();
			// Starts on the network highlighted in the main frame's left pane when that selection
			// is an ExtendedBN, otherwise on the first network.
			if (fm instanceof ExtendedBN) {
				jComboBoxExtendedBNSelector.setSelectedItem((ExtendedBN) fm);
			} else {
				jComboBoxExtendedBNSelector.setSelectedIndex(0);
			}
		}
		mySA = new SensitivityAnalyser(originalModel);


		getSize();


		//Get current screen width
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		double screenWidth = dimension.getWidth();

		// Only the height depends on the screen: a 1920-pixel-wide screen gets 750x850, while 1280
		// or 1024 gets 750x750.
		if (screenWidth > 1680) { // for super-big widescreen monitors
			this.setSize(750, 850);
		} else if (screenWidth > 1080 && screenWidth <= 1680) {
			this.setSize(750, 750);
		} else {
			this.setSize(750, 750);
		}

		this.setLocationRelativeTo(MinervaMainFrame.getInstance()); // centre on
		// main frame
		this.setVisible(true);
	}

	/**
	 * Empties the network and node models but leaves the case model and the other controls as they
	 * are.
	 */
	public void clear() {
		extendedBNs.removeAllElements();
		nodeTarget.removeAllElements();
		nodesSource.removeAllElements();
		nodesAvailableInBN.removeAllElements();


	}


	/**
	 * Dispatches on the event source. The network read first is the one later used to decide
	 * whether removed nodes go back to the available list, and to check expressions before a run.
	 */
	public void actionPerformed(ActionEvent event) {
		ExtendedBN ebn = (ExtendedBN) this.jComboBoxExtendedBNSelector
				.getSelectedItem();
		// *******************************************
		// action to set parameters for table
		// *******************************************
		if (event.getSource() == tableSettings) {


			// The table settings plugin gets the analyser's connected model, the analyser itself
			// and the shared chart defaults, and is shown modally over this window's top-level
			// frame.
			PluginSensitivityTableSettings plugin = new PluginSensitivityTableSettings(mySA.getConnectedModel(), this.mySA, saDefaults);

			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin,false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((javax.swing.JFrame) GUIComponent
					.getTopLevelComponent(this));
		}

		// *******************************************
		// action to set parameters
		// *******************************************
		else if (event.getSource() == settingsMenuItem) {


			// Edits only the static saDefaults, so chart settings carry over to later dialogs.
			PluginSensitivityAnalysisDefaults plugin = new PluginSensitivityAnalysisDefaults(saDefaults, false);

			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin, false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((javax.swing.JFrame) GUIComponent
					.getTopLevelComponent(this));
		}

		// *******************************************
		// action to set simulation parameters
		// *******************************************
		else if (event.getSource() == simulationSettings) {
			// Simulation settings act on the analyser created in setup().
			PluginSensitivitySimulationSettings plugin = new PluginSensitivitySimulationSettings(
					mySA.getConnectedModel(),this.mySA);

			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin, false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((javax.swing.JFrame) GUIComponent
					.getTopLevelComponent(this));

		}

		// *******************************************
		// Ebn has been changed
		// *******************************************
		else if (event.getSource() == jComboBoxExtendedBNSelector) {
			// The selection is null while the network model is emptied, as in setup() and clear(),
			// so the lists are left alone then.
			if (ebn == null) {
				return;
			}

			// fill node lists

			resetNodeSelections();


		}

		// Move selected node from AvailableInBN to Target list
		else if (event.getSource() == jButtonMoveToNodeSource) {
			// Only one pair moves, even when several are selected, and only into an empty target
			// list, which keeps the single-target rule.
			if (jListNodesAvailableInBN.getSelectedIndex() != -1) {
				if (nodeTarget.size() == 0) {

					NodeBNPair nbpair = (NodeBNPair) jListNodesAvailableInBN
							.getSelectedValue();
					nodesAvailableInBN.removeElement(nbpair);
					nodeTarget.addElement(nbpair);
				}
			}
		}

		// Move selected node from target back to available in BN
		else if (event.getSource() == jButtonMoveFromNodeSource) {
			if (nodeTarget.size() == 1) {
				if (jListNodeTarget.getSelectedIndex() != -1) {

					NodeBNPair nbpair = (NodeBNPair) jListNodeTarget
							.getSelectedValue();
					nodeTarget.removeElement(nbpair);
					// A pair returns to the available list only if it belongs to the network now
					// selected; otherwise it simply leaves the target list.
					if (ebn == nbpair.getBN()) {
						nodesAvailableInBN.addElement(nbpair);
					}
				}
			}
		}

		// Move selected nodes from availableInBN to nodesSource list
		else if (event.getSource() == jButtonMoveToNodesTarget) {
			// Every selected available node moves, in selection order.
			if (jListNodesAvailableInBN.getSelectedIndex() != -1) {
				Object[] selValues = jListNodesAvailableInBN.getSelectedValues();
				for (int i = 0; i < selValues.length; i++) {
					NodeBNPair nbpair = (NodeBNPair) selValues[i];
					nodesAvailableInBN.removeElement(nbpair);
					nodesSource.addElement(nbpair);
				}
			}
		}

		// Move selected nodes from sources to available in BN
		else if (event.getSource() == jButtonMoveFromNodesTarget) {
			if (jListNodesSource.getSelectedIndex() != -1) {

				Object[] selValues = jListNodesSource.getSelectedValues();
				for (int i = 0; i < selValues.length; i++) {
					NodeBNPair nbpair = (NodeBNPair) selValues[i];

					nodesSource.removeElement(nbpair);
					// The same network check as for the target applies to each returned
					// sensitivity node.
					if (ebn == nbpair.getBN()) {
						nodesAvailableInBN.addElement(nbpair);
					}
				}
			}
		}
		// run SA
		else if (event.getSource() == exportButton
				|| event.getSource() == runButton) {
			// Validation shows its own message, so the handler just returns and the window stays
			// open.
			if (invalidUserSetup()) {
				return;
			}

			// check expressions
			boolean expressionOK = true;
			try {

				// Expressions are checked for the selected network together with all its ancestor
				// networks. A false result aborts the run, while an exception during the check is
				// only logged and the run continues.
				List<ExtendedBN> ebns = new ArrayList<ExtendedBN>(originalModel.getAncestorExtendedBNs(ebn));
				ebns.add(ebn);
				expressionOK = originalModel.checkExpressions(ebns);
				if(!expressionOK) {
					wasFine = false;
					return;
				}
			} catch (Exception e2) {e2.printStackTrace(Logger.err());}

			wasFine = false;
			SensitivityAnalysisDialog this_dialog = this;


			// doAnalysis validates again and runs the analysis. On failure caused by a rejected
			// percentile the window stays open; any other failure shows an error and closes it.
			boolean res = doAnalysis();
			if (!res) {
				if (inputRejected)
					return;
				JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),"Sensitivity Analysis failed", "Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);
				this_dialog.dispose(); 
				return;
			}

			try {
				// Writes the HTML report that both the browser preview and the export use.
				mySA.writeHtml();

			} catch (MinervaIndexException e1) {
				JOptionPane.showMessageDialog(this, e1.getMessage(),
						"Cannot complete Sensitivity Analysis",
						JOptionPane.ERROR_MESSAGE);
				this_dialog.dispose(); 
				return;
			}

			// preview in web browser
			if (event.getSource() == runButton) {
				// Run opens the fixed preview file, and the browser opener's result decides
				// success.
				runSuccess = OpenInBrowser
						.main(SensitivityAnalysisHTMLWriter.PREVIEW_HTML_PATH);
			}

			// export to file
			if (event.getSource() == exportButton) {

				// open filechooser

				MinervaFileFilter filter = new MinervaFileFilter(
						new String[] { "html" },
						"Sensitivity Analysis Export", FileHandler
						.getCurrentDir());
				// The chooser starts in the working directory, while the filter is given
				// FileHandler's current directory.
				JFileChooser fc = new JFileChooser(".");
				fc.setFileFilter(filter);
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				int returnVal = fc.showSaveDialog(this);

				if (returnVal == JFileChooser.APPROVE_OPTION) {

					File selfile = fc.getSelectedFile();
					String selfilepath = selfile.getAbsolutePath();
					// The directory part is cut at the last platform separator.
					String path = selfilepath.substring(0, selfilepath
							.lastIndexOf(File.separator) + 1);
					// The directory is taken before ".html" is added, so choosing /tmp/report
					// gives path /tmp/ and file /tmp/report.html; a name that already ends in
					// .html is kept as it is.
					if (!selfilepath.endsWith(".html")) {
						selfilepath += ".html";
					}
					try {
						// The export writer's result replaces runSuccess, so only this export's
						// outcome reaches the check below.
						runSuccess = SensitivityAnalysisHTMLWriter.exportTo(
								selfilepath, path, mySA);
					} catch (IOException e) {
						// If writing fails, an error message is shown and the window
						// stays open.
						e.printStackTrace(Logger.err());
						JOptionPane.showMessageDialog(this,
								"The sensitivity analysis report could not be written.",
								"Cannot complete Sensitivity Analysis",
								JOptionPane.ERROR_MESSAGE);
						return;

					}
				} else {
					return;
				}
			}

			// If the export chooser is cancelled, the method returns above and the window stays
			// open, so the message that follows reflects only this run.
			if (!runSuccess) {
				// Both failure and success end the run by closing the window.
				JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
						"Sensitivity analysis failed",
						"Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);
				this.setAlwaysOnTop(true);
				this_dialog.dispose(); 
				return;
			}
			// Run and Export both reach this message on success.
			if (runSuccess) {
				JOptionPane
						.showMessageDialog(
								Logger.getTopLevelComponent(),
								"Results of sensitivity analysis should now be displayed in your default web browser",
								"Sensitivity Analysis", JOptionPane.INFORMATION_MESSAGE);
				this.setAlwaysOnTop(true);
				this_dialog.dispose(); 
				return;
			}

		}
		// close dialog
		else if (event.getSource() == cancelButton) {
			// Exit goes through the overridden dispose(), which restores the main frame state.
			this.dispose();
		}

	}

	/**
	 * Resets inputRejected, validates, copies the statistic choices and parsed percentiles into
	 * mySA.settings, configures targets, sources and case, then runs analyse() on the calling
	 * thread while a progress dialog runs on its own thread. For example, lowerP set to "abc"
	 * fails the parse, sets inputRejected, shows a message and returns false before the analyser
	 * is touched.
	 */
	public boolean doAnalysis() {
		inputRejected = false;
		if (invalidUserSetup())
			return false;




		List sourceList = initNodeSourceList();

		Object[] selscn = { this.jComboBoxScenarioSelector.getSelectedItem() };


		//set statistics to calculate
		// Continuous nodes summary stats
		mySA.settings.displayMean = jChkMean.isSelected();
		mySA.settings.displayMedian = jChkMedian.isSelected();
		mySA.settings.displayVariance = jChkVar.isSelected();
		mySA.settings.displaySD = jChkStdDev.isSelected();
		mySA.settings.displayUpperPercentile = jChkUP.isSelected();
		mySA.settings.displayLowerPercentile = jChkLP.isSelected();
		// These defaults are always overwritten by a successful parse or discarded by an early
		// return.
		double dbLP = 25;
		double lpt = 0;

		double upt = 100;
		double dbUP=75;
		try {
			dbLP =
				Double.parseDouble(lowerP.getText());
			dbUP =
				Double.parseDouble(upperP.getText());

			upt = 100;
			lpt = 0;
		} catch (Exception nfe) {
			inputRejected = true;
			JOptionPane.showMessageDialog(this,
					"The percentiles you have selected must be numbers.",
					"Cannot complete Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);
			return false;

		}

		//then check for tornado percentiles
		try {
			// The tornado percentiles are parsed separately, and no range or ordering check
			// between any of the four values is made here.
			upt =
				Double.parseDouble(csUpperP.getText());
			lpt =
				Double.parseDouble(csLowerP.getText());

		}
		catch(Exception ee) {
			inputRejected = true;
			JOptionPane.showMessageDialog(this,
					"The percentiles you have selected must be numbers.",
					"Cannot complete Sensitivity Analysis",
					JOptionPane.ERROR_MESSAGE);
			return false;

		}
		setSensitivityAnalyerPercentiles(dbUP, dbLP, upt, lpt);

		//set up the sensitivity analysis
		setupSensitivityAnalyser(sourceList, selscn);

		//execute
		final ProgressBarDialog pbd = new ProgressBarDialog("Sensitivity Analysis", false, this);

		// The background thread only drives the progress dialog from mySA's progress; the analysis
		// itself runs below on the current thread.
		new Thread(new Runnable() {
			public void run() {
				// do a background process
				pbd.setProgressable(mySA);
				pbd.startProgress(100);

			}
		}).start();

		try {
			wasFine = mySA.analyse();
			simulationSettingsChanged = false;

		} catch (Exception e) {
			e.printStackTrace(Logger.err());
			wasFine = false;
			mySA.terminateProgressableTask();
		} finally {
			// The finally block closes the progress dialog whether analyse() returns or throws.
			pbd.setKillDialog(true);
		}



		// When the analyser's terminate flag is set, for instance by the terminate call above, its
		// lists are reset; the return value is unchanged.
		if (mySA.terminateProgressableTask) {
			mySA.reset();
		}

		return wasFine;
	}

	/**
	 * Copies the sensitivity pairs in model order, which can differ from the sorted order shown on
	 * screen.
	 */
	private List initNodeSourceList() {
		List sourceList = new ArrayList();
		for (int i = 0; i < nodesSource.getSize(); i++) {
			sourceList.add(nodesSource.get(i));
		}
		return sourceList;
	}

	/**
	 * Returns true after showing a message for the first failed rule. The output flags are written
	 * into mySA.settings even if a later rule fails. Checks run in order: some output chosen, a
	 * chart chosen, one target, some sources, a case, response-chart target type, then a statistic
	 * for a continuous target.
	 */
	private boolean invalidUserSetup() throws HeadlessException {
		if (!jToggleButtonROCAsOutput.isSelected()
				&& !jToggleButtonTornadoAsOutput.isSelected()
				&& !jToggleButtonTableAsOutput.isSelected()) {
			JOptionPane.showMessageDialog(this,
					"Sensitivity table, response chart or tornado chart must be selected.",
					"Cannot complete Sensitivity Analysis",
					JOptionPane.ERROR_MESSAGE);
			return true;
		}
		// Only the response and tornado charts are counted, so a setup with just Table selected
		// passes the first check but fails here with count 0.
		int count = 0;
		if (jToggleButtonROCAsOutput.isSelected()) {
			count++;
			mySA.settings.outputROC = true;
		} else
			mySA.settings.outputROC = false;

		if (jToggleButtonTornadoAsOutput.isSelected()) {
			count++;
			mySA.settings.outputTornados = true;
		} else
			mySA.settings.outputTornados = false;
		if (jToggleButtonTableAsOutput.isSelected())	{
			mySA.settings.outputTables = true;
		} else
			mySA.settings.outputTables = false;
		if (count == 0) {
			JOptionPane
					.showMessageDialog(
							this,
							"You have not selected enough outputs. "
							+ "You must select at least one of the Tornado chart or Response chart Options.",
							"Cannot complete Sensitivity Analysis",
							JOptionPane.ERROR_MESSAGE);
			return true;
		}
		//
		// check if user has set all necessary parameters
		if (nodeTarget.size() != 1) {
			JOptionPane.showMessageDialog(this,
					"You have not selected a target node. "
					+ "There must be exactly one target node.",
					"Cannot complete Sensitivity Analysis",
					JOptionPane.ERROR_MESSAGE);
			return true;
		}

		if (nodesSource.size() == 0) {
			JOptionPane.showMessageDialog(this,
					"You have not selected any sensitivity nodes. "
					+ "There must be at least one sensitivity node.",
					"Cannot complete Sensitivity Analysis",
					JOptionPane.ERROR_MESSAGE);
			return true;
		}



		if (jComboBoxScenarioSelector.getSelectedItem() == null) {
			JOptionPane.showMessageDialog(this,
					"You have not selected any scenarios. "
					+ "You must select a scenario.",
					"Cannot complete Sensitivity Analysis",
					JOptionPane.ERROR_MESSAGE);
			return true;
		}
		// Index 0 is safe because exactly one target was confirmed above.
		NodeBNPair targetPair = (NodeBNPair) nodeTarget.get(0);
		if (jToggleButtonROCAsOutput.isSelected()
				&& !ExtendedNode.isRealContinuous(targetPair.getNode())) {
			JOptionPane.showMessageDialog(this,
					"Target node must be continuous type for response chart.",
					"Response chart invalid",
					JOptionPane.ERROR_MESSAGE);
			return true;
		}
		// A continuous target, as judged by ExtendedNode.isRealContinuous, needs at least one of
		// the six summary statistics ticked.
		if (ExtendedNode.isRealContinuous(targetPair.getNode())
				&& (!jChkMean.isSelected() && !jChkMedian.isSelected()
						&& !jChkVar.isSelected() && !jChkStdDev.isSelected()
						&& !jChkUP.isSelected() && !jChkLP.isSelected())) {
			JOptionPane.showMessageDialog(this,
					"Your target node is a Continuous node. "
					+ "You must select at least one of the summary statistics.",
					"No summary statistic selected",
					JOptionPane.ERROR_MESSAGE);
			return true;
		}
		return false;
	}

	/**
	 * The first pair goes to the continuous-target percentiles and the second pair to the tornado
	 * percentiles.
	 */
	private void setSensitivityAnalyerPercentiles(double dbUP, double dbLP, double upt, double lpt) {
		mySA.settings.upperPercentile          = dbUP;
		mySA.settings.lowerPercentile          = dbLP;
		// tornado percentiles
		mySA.settings.upperPercentileTornado       = upt;
		mySA.settings.lowerPercentileTornado       = lpt;

	}

	/**
	 * The analyser is reset before the target, sources and cases are set, so nothing from an
	 * earlier run remains; the case array holds just the one selected case, already checked
	 * non-null.
	 */
	private void setupSensitivityAnalyser(List sourceList, Object[] selscn) {
		mySA.reset(); // reset lists.
		mySA.setTarget((NodeBNPair) nodeTarget.get(0));
		mySA.setSources(sourceList);

		for (int i = 0; i < selscn.length; i++) {
			mySA.addScenario((Scenario) selscn[i]);
		}
	}

	/**
	 * Every close path runs close() first, including the window's own close button
	 * (DISPOSE_ON_CLOSE), Exit, the end of a run and a failed constructor.
	 */
	@Override
    public void dispose() {
		close();
		super.dispose();
	}
	
	/**
	 * Undoes the constructor's global changes: hides the main frame's glass pane, restores the
	 * saved checker, clears Model.SMA and reloads the current model from its file path.
	 */
	private void close() {		
		MinervaMainFrame.getInstance().getGlassPane().setVisible(false);
		MinervaMainFrame.checker = mmf_checker;
        Model.SMA = false;
        Model m;
        try {
        	m = Model.load(MinervaMainFrame.getInstance().getCurrentModel().getFilePathAbsolute());
        	m.setFilePathAbsolute(filePathOriginal);
        } catch (FileHandlingException | NullPointerException e) { // a model never saved has no path
			Logger.printThrowableIfDebug(e);
        }
        // Whether or not the reload succeeded, the main frame's current model gets back the path
        // captured at construction.
        MinervaMainFrame.getInstance().getCurrentModel().setFilePathAbsolute(filePathOriginal);
    }

	/**
	 * Rebuilds the available list from the selected network. Any target and sensitivity choices
	 * are discarded first, so changing the network or the case loses them.
	 */
	private void resetNodeSelections() {
		nodesAvailableInBN.removeAllElements();
		nodeTarget.removeAllElements();
		nodesSource.removeAllElements();
		ExtendedBN ebn = (ExtendedBN) jComboBoxExtendedBNSelector
				.getSelectedItem();
		if (ebn == null) {
			return;
		}

		// Iterate over all nodes of selected network and add to node selection
		List enodes = ebn.getExtendedNodes();
		for (int i = 0; i < enodes.size(); i++) {
			ExtendedNode enode = (ExtendedNode) enodes.get(i);
			NodeBNPair nbpair = new NodeBNPair(ebn, enode);

			// Only offer nodes that are not already sources or targets, are not
			// observed in the selected scenario and are not placeholder nodes
			if (!nodesSource.contains(nbpair) && !nodeTarget.contains(nbpair)) {

				boolean observationExists = false;
				// Only the currently selected case is consulted; with no case selected, no node
				// counts as observed.
				Object[] selscn = { this.jComboBoxScenarioSelector.getSelectedItem() };
				for (int j = 0; j < selscn.length; j++) {
					Scenario scn = (Scenario) selscn[j];
					if (scn == null)
						continue;
					Observation obs = null;
					try {
						// A node counts as observed when the case returns a non-null observation
						// for this network and node id; a null result or
						// ObservationNotFoundException leaves it unobserved.
						obs = scn.getObservation(ebn.getId(), enode.getId());
						if (obs != null) {
							observationExists = true;
						}
					} catch (ObservationNotFoundException e) {
					}
				}
				// Observed nodes, and nodes whose connected node id contains "new_node_" (for
				// example "new_node_3"), are left out of the available list.
				if (observationExists == false && !nbpair.getNode().getConnNodeId().contains("new_node_")) nodesAvailableInBN.addElement(nbpair);


			}

		}

	}


}

/*
 * Builds and runs a sensitivity analysis window over the loaded model. The user picks a risk
 * object and a scenario, moves nodes from an available list into a single target slot and a
 * sensitivity list, chooses summary statistics, percentiles and report types, then runs or
 * exports. Opening the window sets Model.SMA, shows the main frame's glass pane and clears
 * MinervaMainFrame.checker. The window's close, the Exit button and each error path in this class
 * call dispose, whose close step restores these and reloads the current model from its file.
 * Choosing a risk object fires actionPerformed, which refills the available list. Run and Export
 * validate the setup, copy the choices into the SensitivityAnalyser's settings, run analyse under
 * a progress dialog and write HTML, then either open the preview or save a copy.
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
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.model.FamilyMember;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.NodeBNPair;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.OpenInBrowser;

/**
 * GUI component for setting up and running a sensitivity analysis and
 * choosing its report options.
 */
public final class SensitivityAnalysisDialog extends JFrame implements ActionListener {
	/**
	 * Static, so its value is shared by every instance and kept between runs; it is set by opening
	 * the preview or by the export, then read to pick the closing message.
	 */
	static boolean runSuccess = true;
	static String title = "Sensitivity Analysis";

	/**
	 * Holds the result of the latest doAnalysis call; it is cleared before each run and when the
	 * expression check fails.
	 */
	public boolean wasFine = false;
	/**
	 * Static flag cleared after analyse returns without throwing; nothing in this class sets it to
	 * true.
	 */
	public static boolean simulationSettingsChanged = false;

	/**
	 * Loaded relative to SensitivityAnalyser's package, not this class's; each plain icon has a
	 * _checked twin that is shown while its toggle button is selected.
	 */
	static final ImageIcon tornado = new ImageIcon(SensitivityAnalyser.class.getResource("images/tornado.jpg"));
	static final ImageIcon roc = new ImageIcon(SensitivityAnalyser.class.getResource("images/roc.jpg"));
	static final ImageIcon table = new ImageIcon(SensitivityAnalyser.class.getResource("images/table.jpg"));
	static final ImageIcon tornado_checked = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/tornado_checked.jpg"));
	static final ImageIcon roc_checked = new ImageIcon(SensitivityAnalyser.class.getResource("images/roc_checked.jpg"));
	static final ImageIcon table_checked = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/table_checked.jpg"));

	/**
	 * Backing models for the risk object and scenario combo boxes, filled from the model in setup.
	 */
	DefaultComboBoxModel extendedBNs = new DefaultComboBoxModel();
	DefaultComboBoxModel scenarios = new DefaultComboBoxModel();

	JComboBox jComboBoxExtendedBNSelector;
	JComboBox jComboBoxScenarioSelector;

	// Summary statistic check boxes
	JCheckBox jChkMean;
	JCheckBox jChkMedian;
	JCheckBox jChkVar;
	JCheckBox jChkStdDev;
	JCheckBox jChkUP;
	JCheckBox jChkLP;

	JTextField upperP;
	JTextField csUpperP;
	JTextField lowerP;
	JTextField csLowerP;

	/**
	 * Nodes of the selected risk object that can still be chosen. The JList views this model
	 * through a SortedListModel, so code adds and removes on this model and reads selections from
	 * the JList.
	 */
	DefaultListModel nodesAvailableInBN = new DefaultListModel();
	JList jListNodesAvailableInBN;

	/**
	 * Sensitivity nodes chosen for the run; initNodeSourceList copies them into a plain list for
	 * the analyser.
	 */
	DefaultListModel nodesSource = new DefaultListModel();
	JList jListNodesSource;

	/**
	 * Holds the target node; the move buttons keep it at zero or one entry, and invalidUserSetup
	 * demands exactly one.
	 */
	DefaultListModel nodeTarget = new DefaultListModel();
	JList jListNodeTarget;

	/**
	 * These two move the available-list selection into nodesSource and back again.
	 */
	JButton jButtonMoveToNodesTarget = new JButton(">");
	JButton jButtonMoveFromNodesTarget = new JButton("<");

	/**
	 * These two move one node between the available list and nodeTarget.
	 */
	JButton jButtonMoveToNodeSource = new JButton(">");
	JButton jButtonMoveFromNodeSource = new JButton("<");

	/**
	 * Report type toggles; invalidUserSetup turns their states into the outputTables, outputROC
	 * and outputTornados settings.
	 */
	JToggleButton jToggleButtonTableAsOutput = new JToggleButton();
	JToggleButton jToggleButtonROCAsOutput = new JToggleButton();
	JToggleButton jToggleButtonTornadoAsOutput = new JToggleButton();

	// Options menu
	JMenuBar menuBar;
	JMenu optionsMenu;
	JMenuItem settingsMenuItem;
	JMenuItem simulationSettings;
	JMenuItem tableSettings;

	JButton cancelButton = new JButton("Exit");
	JButton runButton = new JButton("Run");
	JButton exportButton = new JButton("Export");
	/**
	 * Created in setup; its settings object receives every option chosen in this window.
	 */
	SensitivityAnalyser mySA;
	JFrame parent;
	Image icon;

	/**
	 * Model the analyser is built on, and the source of the scenarios, risk objects and expression
	 * checks.
	 */
	private Model originalModel;
	boolean modelRequiresUpdate = false;
	private boolean inputRejected = false;
	/**
	 * Static, so graph and report defaults edited from the Options menu carry over to later
	 * dialogs in the same JVM.
	 */
	public static ObjectDefaults saDefaults = new ObjectDefaults();

	/**
	 * Checker saved by the constructor and put back by close.
	 */
	final String mmf_checker;

	/**
	 * 
	 * @param frame
	 * @param model
	 */
	public SensitivityAnalysisDialog(JFrame frame, Model model) throws FileHandlingException {
		this.originalModel = model;
		this.parent = frame;

		// Stop Minerva any updates to GUI while we work with this
		Model.SMA = true;
		// Disable the checker while the dialog is open
		this.mmf_checker = MinervaMainFrame.checker;
		// Cleared here and restored from mmf_checker in close(); if setup throws, the dialog is
		// disposed, which restores it.
		MinervaMainFrame.checker = null;

		this.setTitle(title);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Icon stuff
		String iconImageName = "images/saicon.jpg";
		// getClass().getResource resolves against this class's package, unlike the icons above.
		icon = Toolkit.getDefaultToolkit().createImage(getClass().getResource(iconImageName));
		setIconImage(icon);

		/**
		 * Menu Bar
		 */
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		// Creates a menu for the menu bar
		optionsMenu = new JMenu("Options");

		// All three menu items route to actionPerformed, where each opens a modal GenericDialogGC
		// holding one plugin.
		settingsMenuItem = new JMenuItem("Graph Settings");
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

		// Registered before setup, so the selections setup makes on this combo fire
		// actionPerformed and fill the available node list.
		jComboBoxExtendedBNSelector = new JComboBox(extendedBNs);
		jComboBoxExtendedBNSelector.addActionListener(this);

		// No listener here: the scenario is read when the risk object changes and again at run
		// time.
		jComboBoxScenarioSelector = new JComboBox(scenarios);

		JScrollPane jScrollPaneNodesAvailableInBN = new JScrollPane();
		// Edits go to the wrapped nodesAvailableInBN model, while this JList is used for reading
		// the user's selection.
		jListNodesAvailableInBN = new JList(new SortedListModel(nodesAvailableInBN));
		jScrollPaneNodesAvailableInBN.setViewportView(jListNodesAvailableInBN);

		cancelButton.addActionListener(this);
		runButton.addActionListener(this);
		exportButton.addActionListener(this);

		JPanel left = new JPanel();
		left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
		left.add(jScrollPaneNodesAvailableInBN);
		GridLayout gridLayout;
		
		gridLayout = new GridLayout(4, 2);
		
		JPanel eBNSelPan = new JPanel(new BorderLayout());
		eBNSelPan.add(jComboBoxExtendedBNSelector);
		eBNSelPan.setBorder(BorderFactory.createCompoundBorder(createBorderForLevel2Objects("Select Risk Object"),
				eBNSelPan.getBorder()));

		JPanel scenarioSelPan = new JPanel(new BorderLayout());
		scenarioSelPan.add(jComboBoxScenarioSelector);
		scenarioSelPan.setBorder(BorderFactory.createCompoundBorder(createBorderForLevel2Objects("Select Scenario"),
		        scenarioSelPan.getBorder()));

		// The left half holds the available list; the right half holds the target and sensitivity
		// lists with their move buttons.
		GridLayout gl = new GridLayout(1, 2);
		JPanel jPanelSourceTargetSelection = new JPanel(gl);
		jPanelSourceTargetSelection.add(left);
		jPanelSourceTargetSelection.add(initButtonsSourceTargetSelection());
		jPanelSourceTargetSelection.setBorder(createBorderForLevel2Objects("Select Target and Sensitivity Nodes"));

		// Add all the panels together
		JPanel selectionsPanel = new JPanel(new GridBagLayout());
		// Five rows in one column: risk object, scenario, node lists, summary statistics,
		// percentile settings. Only the node lists row has weighty 1, so it takes all extra height
		// when the window grows.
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
		Font f = new Font("Tahoma", Font.BOLD, 14);
		selectionsPanel.setBorder(new TitledBorder(new EmptyBorder(5, 5, 5, 5), "Setup", TitledBorder.LEFT,
				TitledBorder.ABOVE_TOP, f, Color.BLUE));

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

		getContentPane().add(overall);

		// Stop GUI updates
		MinervaMainFrame.getInstance().getGlassPane().setVisible(true);

		// If setup throws, dispose runs close() to undo the SMA flag, the checker and the glass
		// pane before the exception leaves the constructor.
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
	 * Used for the second-level sections; the empty border gives a title with no drawn line.
	 */
	private Border createBorderForLevel2Objects(String label) {
		TitledBorder tb = new TitledBorder(new EmptyBorder(0, 0, 0, 0), label, TitledBorder.LEFT,
				TitledBorder.TOP, new Font("", 1, 12), Color.black);
		return tb;
	}

	/**
	 * Define the continuous node sensitivity percentile settings panel
	 */
	private JPanel getContinuousNodeSensitivitySettings() {
		// These percentiles go to the analyser as lowerPercentileTornado and
		// upperPercentileTornado, with defaults 0 and 100. Both rows share one left-aligned
		// FlowLayout.
		JPanel cnssPanel = new JPanel();
		GridLayout gl = new GridLayout(1, 2);
		cnssPanel.setLayout(gl);

		JLabel lblUP = new JLabel("Upper Percentile:");
		FlowLayout fl = new FlowLayout();
		fl.setAlignment(FlowLayout.LEFT);
		csUpperP = new JTextField("100");
		csUpperP.setColumns(4);
		JPanel UpperPan = new JPanel(fl);
		UpperPan.add(lblUP);
		UpperPan.add(csUpperP);
		UpperPan.add(new JLabel(" (High)"));

		JLabel lblLP = new JLabel("Lower Percentile:");
		csLowerP = new JTextField("0");
		csLowerP.setColumns(4);
		JPanel LowerPan = new JPanel(fl);
		LowerPan.add(lblLP);
		LowerPan.add(csLowerP);
		LowerPan.add(new JLabel(" (Low)"));

		cnssPanel.add(LowerPan);
		cnssPanel.add(UpperPan);
		JPanel expandPanel = new JPanel(new BorderLayout());
		expandPanel.add(cnssPanel);
		return new MinMaxPanel("Continuous Node Sensitivity Settings", expandPanel);
	}

	/**
	 * Define the continuous node summary statistics selection panel
	 */
	private JPanel getContinuousNodeOptions() {
		// Four rows of two cells, filled left to right: Mean, Median; Variance, Standard
		// Deviation; Lower Percentile box and its value; Upper Percentile box and its value.
		GridLayout gl = new GridLayout(4, 2);
		JPanel contNodeSelPanel = new JPanel(gl);
		JPanel contNodePanel = new MinMaxPanel("Continuous Target Node Summary Statistics", contNodeSelPanel);

		jChkMean = new JCheckBox("Mean");
		contNodeSelPanel.add(jChkMean);

		jChkMedian = new JCheckBox("Median");
		contNodeSelPanel.add(jChkMedian);

		jChkVar = new JCheckBox("Variance");
		contNodeSelPanel.add(jChkVar);

		jChkStdDev = new JCheckBox("Standard Deviation");
		contNodeSelPanel.add(jChkStdDev);

		JLabel lblUP = new JLabel("Upper Percentile:");
		// The defaults 75 and 25 are parsed into settings.upperPercentile and
		// settings.lowerPercentile whether or not their check boxes are ticked.
		upperP = new JTextField("75");
		upperP.setColumns(4);

		JLabel lblLP = new JLabel("Lower Percentile:");
		lowerP = new JTextField("25");
		lowerP.setColumns(4);

		FlowLayout fl = new FlowLayout();
		fl.setAlignment(FlowLayout.LEFT);
		JPanel paneUP = new JPanel(fl);
		JPanel paneLP = new JPanel(fl);

		jChkLP = new JCheckBox("Lower Percentile");
		contNodeSelPanel.add(jChkLP);
		paneLP.add(lblLP);
		paneLP.add(lowerP);
		contNodeSelPanel.add(paneLP);

		jChkUP = new JCheckBox("Upper Percentile");
		contNodeSelPanel.add(jChkUP);
		paneUP.add(lblUP);
		paneUP.add(upperP);
		contNodeSelPanel.add(paneUP);

		return contNodePanel;
	}

	/**
	 * Lays out the "run", "export", and "cancel" buttons in a panel.
	 */
	public JPanel initButtonsLowerRunExport() {
		// Run and Export share one branch in actionPerformed; Exit disposes the window.
		JPanel jPanelLowerRunExportButtons = new JPanel();
		jPanelLowerRunExportButtons.add(runButton);
		jPanelLowerRunExportButtons.add(exportButton);
		jPanelLowerRunExportButtons.add(cancelButton);
		return jPanelLowerRunExportButtons;
	}

	public JPanel initButtonsSourceTargetSelection() {
		JScrollPane jScrollPaneNodesSource = new JScrollPane();
		// Sorted view for the sensitivity list; the target list below uses its model directly and
		// shows one row.
		jListNodesSource = new JList(new SortedListModel(nodesSource));
		jListNodesSource.setVisibleRowCount(5);
		jScrollPaneNodesSource.setViewportView(jListNodesSource);

		JScrollPane jScrollPaneNodeTarget = new JScrollPane();
		jListNodeTarget = new JList(nodeTarget);
		jListNodeTarget.setVisibleRowCount(1);
		jScrollPaneNodeTarget.setViewportView(jListNodeTarget);

		// Target section
		JPanel targetButtonsPanel = new JPanel();
		targetButtonsPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
		targetButtonsPanel.setLayout(new BoxLayout(targetButtonsPanel, BoxLayout.Y_AXIS));

		// The buttons beside the target list move a node into and out of nodeTarget.
		targetButtonsPanel.add(jButtonMoveToNodeSource);
		targetButtonsPanel.add(Box.createVerticalStrut(1));

		targetButtonsPanel.add(jButtonMoveFromNodeSource);

		JPanel targetListsPanel = new JPanel(new BorderLayout());
		targetListsPanel.add(new JLabel("Target Node"), BorderLayout.NORTH);
		targetListsPanel.add(jScrollPaneNodeTarget);

		JPanel targetSectionPanel = new JPanel(new BorderLayout());
		targetSectionPanel.add(targetButtonsPanel, BorderLayout.WEST);
		targetSectionPanel.add(targetListsPanel);
		// End target section

		// Sensitivity section
		JPanel sourceButtonsPanel = new JPanel();
		sourceButtonsPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
		sourceButtonsPanel.setLayout(new BoxLayout(sourceButtonsPanel, BoxLayout.Y_AXIS));

		// The buttons beside the sensitivity list move nodes into and out of nodesSource.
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
		// End sensitivity section

		JPanel middle = new JPanel();
		middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
		middle.add(targetSectionPanel);
		middle.add(sourceSectionPanel);

		return middle;
	}

	public JPanel initOutputOptionsPanel() {
		JPanel jPanelOutputOptions = new JPanel();
		// Each toggle swaps to its checked icon while selected; the compound border keeps the
		// button's own border outside the titled one.
		jToggleButtonTornadoAsOutput.setIcon(tornado);
		jToggleButtonTornadoAsOutput.setSelectedIcon(tornado_checked);
		TitledBorder tb = BorderFactory.createTitledBorder("Tornado graph");
		tb.setTitleJustification(TitledBorder.CENTER);
		tb.setTitlePosition(TitledBorder.ABOVE_TOP);
		Border eb = BorderFactory.createCompoundBorder(jToggleButtonTornadoAsOutput.getBorder(), tb);
		jToggleButtonTornadoAsOutput.setBorder(eb);

		jToggleButtonTableAsOutput.setIcon(table);
		jToggleButtonTableAsOutput.setSelectedIcon(table_checked);
		tb = BorderFactory.createTitledBorder("Table");
		tb.setTitleJustification(TitledBorder.CENTER);
		tb.setTitlePosition(TitledBorder.ABOVE_TOP);
		eb = BorderFactory.createCompoundBorder(jToggleButtonTableAsOutput.getBorder(), tb);
		jToggleButtonTableAsOutput.setBorder(eb);

		jToggleButtonROCAsOutput.setIcon(roc);
		jToggleButtonROCAsOutput.setSelectedIcon(roc_checked);
		tb = BorderFactory.createTitledBorder("Response curve");
		tb.setTitleJustification(TitledBorder.CENTER);
		tb.setTitlePosition(TitledBorder.ABOVE_TOP);
		eb = BorderFactory.createCompoundBorder(jToggleButtonROCAsOutput.getBorder(), tb);
		jToggleButtonROCAsOutput.setBorder(eb);
		jPanelOutputOptions.setBorder(new TitledBorder(new EmptyBorder(5, 5, 5, 5), "Sensitivity Report Options",
				TitledBorder.LEFT, TitledBorder.ABOVE_TOP, new Font("Tahoma", Font.BOLD, 14), Color.BLUE));
		// On-screen order is table, response curve, tornado.
		jPanelOutputOptions.add(jToggleButtonTableAsOutput);
		jPanelOutputOptions.add(jToggleButtonROCAsOutput);
		jPanelOutputOptions.add(jToggleButtonTornadoAsOutput);
		return jPanelOutputOptions;
	}

	private void setup() throws FileHandlingException {
		// Fills both combo boxes from the model, clears the node lists, creates the analyser, then
		// sizes and shows the window.
		ScenarioList scenarioList = this.originalModel.getScenarioList();
		List scnList = scenarioList.getScenarios();

		scenarios.removeAllElements();
		for (int i = 0; i < scnList.size(); i++) {
			Scenario scn = (Scenario) scnList.get(i);
			scenarios.addElement(scn);
		}
		// With no scenarios nothing is selected, and invalidUserSetup later rejects any run.
		if (scnList.size() > 0)
			jComboBoxScenarioSelector.setSelectedIndex(0);

		// Initialize risk templates combo box
		nodesAvailableInBN.clear();
		nodesSource.clear();
		nodeTarget.clear();

		extendedBNs.removeAllElements();
		ExtendedBNList ebnList = this.originalModel.getExtendedBNList();
		for (int i = 0; i < ebnList.size(); i++) {
			ExtendedBN ebn = (ExtendedBN) ebnList.getExtendedBNAtIndex(i);
			extendedBNs.addElement(ebn);
		}
		if (extendedBNs.getSize() > 0) {
			// Preselect the risk object selected in the main frame, if any
			FamilyMember fm = MinervaMainFrame.getInstance().getLeftPane().getSelectedFamilyMember();
			if (fm instanceof ExtendedBN) {
				// Either call fires the combo's action event, so actionPerformed lists this risk
				// object's nodes before the window is shown.
				jComboBoxExtendedBNSelector.setSelectedItem((ExtendedBN) fm);
			} else
				jComboBoxExtendedBNSelector.setSelectedIndex(0);
		}

		// Created after the combo selections, so mySA is not yet set when the first action events
		// arrive; the risk object branch does not use it.
		mySA = new SensitivityAnalyser(originalModel);

		Dimension frameSize = this.getSize();
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		double screenWidth = dimension.getWidth();
		// A width above 1680 pixels gives 750 by 850; any other width gives 750 by 750.
		if (screenWidth > 1680)
			setSize(750, 850);
		else if (screenWidth > 1080 && screenWidth <= 1680)
			setSize(750, 750);
		else
			setSize(750, 750);

		if (screenWidth > 1080)
			setLocation((dimension.width - frameSize.width) / 4, 100);
		else
			setLocation((dimension.width - frameSize.width) / 4, 0);
		// Centres the window on the main frame.
		setLocationRelativeTo(MinervaMainFrame.getInstance());
		setVisible(true);
	}

	public void clear() {
		// Empties the risk object combo and the three node lists; the scenario combo is left as it
		// is.
		extendedBNs.removeAllElements();
		nodeTarget.removeAllElements();
		nodesSource.removeAllElements();
		nodesAvailableInBN.removeAllElements();
	}

	@Override
	public void actionPerformed(final ActionEvent arg0) {
		// Read for every event, because the move-back branches compare each node's BN against it
		// and Run/Export check it together with its ancestors.
		ExtendedBN ebn = (ExtendedBN) jComboBoxExtendedBNSelector.getSelectedItem();
		if (arg0.getSource() == tableSettings) {
			// Both this plugin and the simulation one work on the analyser and its connected
			// model; this one also edits the shared saDefaults.
			PluginSensitivityTableSettings plugin = new PluginSensitivityTableSettings(mySA.getConnectedModel(), mySA,
					saDefaults);
			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin, false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));
		}
		else if (arg0.getSource() == settingsMenuItem) {
			// Graph settings edit only the static saDefaults.
			PluginSensitivityAnalysisDefaults plugin = new PluginSensitivityAnalysisDefaults(saDefaults, false);
			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin, false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));
		}
		else if (arg0.getSource() == simulationSettings) {
			PluginSensitivitySimulationSettings plugin = new PluginSensitivitySimulationSettings(
					mySA.getConnectedModel(), mySA);
			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin, false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));
		}
		else if (arg0.getSource() == jComboBoxExtendedBNSelector) {
			// A null selection, as with an empty risk object list, leaves the lists untouched.
			if (ebn == null)
				return;
			// Clearing both chosen lists means a change of risk object discards any earlier target
			// and sensitivity choices.
			nodesAvailableInBN.removeAllElements();
			nodeTarget.removeAllElements();
			nodesSource.removeAllElements();

			List enodes = ebn.getExtendedNodes();
			for (int i = 0; i < enodes.size(); i++) {

				ExtendedNode enode = (ExtendedNode) enodes.get(i);

				NodeBNPair nbpair = new NodeBNPair(ebn, enode);
				// Only add nodes that are not already chosen

				if (!nodesSource.contains(nbpair) && !nodeTarget.contains(nbpair)) {
					boolean observationExists = false;
					// A one-element array so the loop below matches the scenario handling in
					// doAnalysis; a null selection (no scenarios) makes scn null and is
					// skipped.
					Object[] selscn = { jComboBoxScenarioSelector.getSelectedItem() };
					for (int j = 0; j < selscn.length; j++) {
						Scenario scn = (Scenario) selscn[j];
						if (scn == null)
							continue;
						try {
							// A null result and ObservationNotFoundException both count as
							// unobserved, so the node is offered; nodes already observed in the
							// selected scenario are left out.
							Observation obs = scn.getObservation(ebn.getId(), enode.getId());
							if (obs != null)
								observationExists = true;
						} catch (ObservationNotFoundException e) {
							// do nothing
						}
					}

					if (!observationExists) {
						// Nodes whose connected id contains new_node_ are also left out.
						if (!nbpair.getNode().getConnNodeId().contains("new_node_")) {
							nodesAvailableInBN.addElement(nbpair);
						}
					}
				}
			} // end: for

		}
		else if (arg0.getSource() == jButtonMoveToNodeSource) {

			// Only the first selected value is taken, and only while the target slot is empty, so
			// an existing target must be moved back before another is chosen.
			if (jListNodesAvailableInBN.getSelectedIndex() == -1) {
				// No selection, do nothing
			}
			else {
				if (nodeTarget.size() == 0) {
					NodeBNPair nbpair = (NodeBNPair) jListNodesAvailableInBN.getSelectedValue();
					nodesAvailableInBN.removeElement(nbpair);
					nodeTarget.addElement(nbpair);
				}
			}// end else

		}
		else if (arg0.getSource() == jButtonMoveFromNodeSource) {
			// Acts only when a target is present and selected in its list.
			if (nodeTarget.size() == 1) {
				if (jListNodeTarget.getSelectedIndex() == -1) {
					// do nothing
				}
				else {
					NodeBNPair nbpair = (NodeBNPair) jListNodeTarget.getSelectedValue();
					nodeTarget.removeElement(nbpair);

					// Identity check: a target whose risk object is not the one now selected is
					// removed without being added to the current list.
					if (ebn == nbpair.getBN()) {
						nodesAvailableInBN.addElement(nbpair);

					}
				}
			}

		}
		else if (arg0.getSource() == jButtonMoveToNodesTarget) {
			if (jListNodesAvailableInBN.getSelectedIndex() == -1) {
				// No selection, do nothing
			}
			else {
				// All selected values move at once; selecting three nodes moves all three into
				// nodesSource.
				Object[] selValues = jListNodesAvailableInBN.getSelectedValues();
				for (int i = 0; i < selValues.length; i++) {
					NodeBNPair nbpair = (NodeBNPair) selValues[i];
					nodesAvailableInBN.removeElement(nbpair);
					nodesSource.addElement(nbpair);

				}
			}// end else

		}
		else if (arg0.getSource() == jButtonMoveFromNodesTarget) {
			if (jListNodesSource.getSelectedIndex() == -1) {
				// do nothing
			}
			else {
				// Same multi-selection handling in reverse, with the same identity check before a
				// node returns to the available list.
				Object[] selValues = jListNodesSource.getSelectedValues();

				for (int i = 0; i < selValues.length; i++) {
					NodeBNPair nbpair = (NodeBNPair) selValues[i];
					nodesSource.removeElement(nbpair);
					// Only return the node to the available list if it belongs to the selected risk object
					if (ebn == nbpair.getBN()) {
						nodesAvailableInBN.addElement(nbpair);

					}

				}

			} // end of else
		}
		else if (arg0.getSource() == exportButton || arg0.getSource() == runButton) {
			// Validation also writes the output flags into mySA.settings; on failure it has
			// already shown its message and the dialog stays open.
			if (this.invalidUserSetup()) {
				return;
			}

			try {
				boolean expressionOK = true;
				// Expressions are checked for the chosen risk object and every ancestor. A false
				// result stops here with wasFine false, while an exception from the check is only
				// printed and the run goes ahead.
				List<ExtendedBN> ebns = new ArrayList<ExtendedBN>(originalModel.getAncestorExtendedBNs(ebn));
				ebns.add(ebn);
				expressionOK = originalModel.checkExpressions(ebns);
				if (expressionOK == false) {
					this.wasFine = false;
					return;
				}
			} catch (Exception e2) {
				e2.printStackTrace(Environment.err());
			}
			
			// Reset so that a true value from an earlier run is not seen if doAnalysis returns
			// early.
			this.wasFine = false;

			final SensitivityAnalysisDialog this_dialog = this;
			// doAnalysis repeats the validation and can reject percentile text; inputRejected then
			// keeps the dialog open instead of reporting failure and closing.
			boolean res = doAnalysis();
			if (!res) {
				if (inputRejected)
					return;
				// Failed
				JOptionPane.showMessageDialog(null,
						"Sensitivity Analysis failed",
						"Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);
				this_dialog.dispose();
				return;
			}
			try {
				// Writes the HTML report from the analyser's results, which both Run and Export
				// need; an index error shows its message and closes the dialog.
				mySA.writeHtml();
			} catch (MinervaIndexException e) {
				// Cannot write HTML - something amiss
				JOptionPane.showMessageDialog(this,
						e.getMessage(),
						"Cannot complete Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);
				this_dialog.dispose();
				return;
			}
			// Run opens the preview file, and the result decides the closing message below.
			if (arg0.getSource() == runButton)
				runSuccess = OpenInBrowser.main(SensitivityAnalysisHTMLWriter.PREVIEW_HTML_PATH);

			if (arg0.getSource() == exportButton) {
				MinervaFileFilter filter = new MinervaFileFilter(new String[] { "html" }, "Sensitivity Analysis Export",
						FileHandler.getCurrentDir());
				JFileChooser fc = new JFileChooser(".");
				fc.setFileFilter(filter);
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				int returnVal = fc.showSaveDialog(this);
				// 0 is JFileChooser.APPROVE_OPTION; cancelling returns and leaves the dialog open.
				if (returnVal == 0) {
					File selfile = fc.getSelectedFile();
					String selfilepath = selfile.getAbsolutePath();
					// Splits on the last platform separator.
					String path = selfilepath.substring(0, selfilepath.lastIndexOf(File.separator) + 1);
					// For example, choosing /tmp/out/report gives path /tmp/out/ and selfilepath
					// /tmp/out/report.html; a name already ending in .html is kept as it is.
					if (!selfilepath.endsWith(".html")) {
						selfilepath = selfilepath + ".html";
					}
					try {
						// exportTo receives both the full file name and its folder; its result
						// decides the closing message.
						runSuccess = SensitivityAnalysisHTMLWriter.exportTo(selfilepath, path, mySA);
					} catch (IOException e) {
						// An IOException shows a message, leaves the dialog open and skips the
						// final dispose.
						JOptionPane.showMessageDialog(this, e.getMessage(),
								"Cannot complete Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);
						return;
					}
				} else {
					return;
				}
			}

			// Either outcome shows a message and then disposes the dialog, which runs close().
			if (!runSuccess) {
				JOptionPane.showMessageDialog(null,
						"Sensitivity analysis failed",
						"Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);
				setAlwaysOnTop(true);
				this_dialog.dispose();
			} else if (runSuccess) {
				JOptionPane.showMessageDialog(null,
						"Sensitivity analysis completed",
						"Sensitivity Analysis", JOptionPane.INFORMATION_MESSAGE);
				setAlwaysOnTop(true);
				this_dialog.dispose();
			}
		}
		else if (arg0.getSource() == cancelButton) {
			// Exit goes through dispose, so close() restores the main frame state and reloads the
			// model.
			this.dispose();
		}
	}

	/**
	 * 
	 * @return whether the analysis was performed successfully
	 */
	public boolean doAnalysis() {
		// Cleared first so a rejection from an earlier call does not mask a later failure.
		inputRejected = false;
		if (this.invalidUserSetup()) {
			return false;
		}

		// Copies from the underlying nodesSource model.
		List sourceList = initNodeSourceList();
		// One-element array holding the selected scenario; validation has already ruled out null.
		Object[] selscn = { jComboBoxScenarioSelector.getSelectedItem() };

		// Which stats of interest?
		mySA.settings.displayMean = jChkMean.isSelected();
		mySA.settings.displayMedian = jChkMedian.isSelected();
		mySA.settings.displayVariance = jChkVar.isSelected();
		mySA.settings.displaySD = jChkStdDev.isSelected();
		mySA.settings.displayUpperPercentile = jChkUP.isSelected();
		mySA.settings.displayLowerPercentile = jChkLP.isSelected();

		double dbUP = 75;
		double dbLP = 25;
		double upt, lpt;
		try {
			// Text such as 75% or an empty field throws NumberFormatException; the message is
			// shown, inputRejected is set, and false is returned before any percentile is set.
			dbLP = Double.parseDouble(lowerP.getText());
			dbUP = Double.parseDouble(upperP.getText());

			upt = 100.0;
			lpt = 0.0;
		} catch (Exception nfe) {
			inputRejected = true;
			JOptionPane.showMessageDialog(this, "The percentiles you have selected must be numbers.",
					"Cannot complete Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		try {
			// Same check for the tornado percentiles, whose defaults are 100 and 0.
			upt = Double.parseDouble(csUpperP.getText());
			lpt = Double.parseDouble(csLowerP.getText());
		} catch (Exception ee) {
			inputRejected = true;
			JOptionPane.showMessageDialog(this, "The percentiles you have selected must be numbers.",
					"Cannot complete Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// With the defaults this sets upperPercentile 75, lowerPercentile 25,
		// upperPercentileTornado 100 and lowerPercentileTornado 0.
		setSensitivityAnalyerPercentiles(dbUP, dbLP, upt, lpt);
		// Done only after all parsing succeeds, so rejected input leaves the analyser's target,
		// sources and scenarios as before.
		setupSensitivityAnalyser(sourceList, selscn);

		// create progress bar to show progress of the sensitivity analysis.
		final ProgressBarDialog pbd = new ProgressBarDialog("Sensitivity Analysis", false, this);

		// The progress dialog runs on its own thread and watches mySA, while analyse runs on the
		// calling thread; when called from actionPerformed, that is the event dispatch thread.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				pbd.setProgressable(mySA);
				pbd.startProgress(100);
			}
		});

		t.start();

		/*******************************************************************************************************************
		 * Do sensitivity analysis while the progress bar runs in its own thread.
		 ******************************************************************************************************************/
		try {
			// The result of analyse becomes wasFine; any exception sets wasFine to false and asks
			// the analyser to terminate.
			wasFine = mySA.analyse();
			simulationSettingsChanged = false;
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
			wasFine = false;
			mySA.terminateProgressableTask();
		} finally {
			// Runs on success and on exception, so the progress dialog is always told to close.
			pbd.setKillDialog(true);
		}

		// A terminated task, whether from the exception path above or from the analyser itself,
		// causes the analyser to be reset before returning.
		if (mySA.terminateProgressableTask)
			mySA.reset();
		return wasFine;
	}

	private List initNodeSourceList() {
		// Plain copy handed to setSources.
		List sourceList = new ArrayList();
		for (int i = 0; i < nodesSource.getSize(); i++) {
			sourceList.add(nodesSource.get(i));
		}
		return sourceList;
	}

	private boolean invalidUserSetup() throws HeadlessException {
		// Checks run in order, and the first failure shows its message and returns true. The
		// output flags are written into mySA.settings before the node checks, even when a later
		// check fails.
		if (jToggleButtonROCAsOutput.isSelected() == false && jToggleButtonTornadoAsOutput.isSelected() == false
				&& jToggleButtonTableAsOutput.isSelected() == false) {
			JOptionPane.showMessageDialog(this, "Sensitivity table, response curve or tornado graph must be selected.",
					"Cannot complete Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);
			return true;
		}

		// Counts only response curve and tornado; the table flag is recorded but not counted.
		int count = 0;

		if (jToggleButtonROCAsOutput.isSelected() == true) {
			count++;
			mySA.settings.outputROC = true;
		}
		else {
			mySA.settings.outputROC = false;
		}

		if (jToggleButtonTornadoAsOutput.isSelected() == true) {
			count++;
			mySA.settings.outputTornados = true;
		}
		else {
			mySA.settings.outputTornados = false;
		}

		if (jToggleButtonTableAsOutput.isSelected() == true) {
			mySA.settings.outputTables = true;
		}
		else {
			mySA.settings.outputTables = false;
		}

		// For example, selecting only Table passes the first check, sets outputTables true, leaves
		// count at 0 and is rejected here.
		if (count == 0) {
			JOptionPane.showMessageDialog(this,
					"You have not selected enough outputs. You must select at least one of the Tornado graph or Response Curve Options.",
					"Cannot complete Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);
			return true;
		}

		// The move buttons allow only zero or one target, so this rejects the empty case.
		if (nodeTarget.size() != 1) {
			JOptionPane
					.showMessageDialog(this,
							"You have not selected a target node. There must be exactly one target node.",
							"Cannot complete Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);
			return true;
		}

		if (nodesSource.size() == 0) {
			JOptionPane
					.showMessageDialog(this,
							"You have not selected any sensitivity nodes. There must be at least one sensitivity node.",
							"Cannot complete Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);
			return true;
		}

		// Null when the model has no scenarios.
		if (jComboBoxScenarioSelector.getSelectedItem() == null) {
			JOptionPane.showMessageDialog(this, "You have not selected any scenarios. You must select a scenario.",
					"Cannot complete Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);
			return true;
		}

		// Check target node is continuous for Response curve
		NodeBNPair targetPair = (NodeBNPair) nodeTarget.get(0);
		if (jToggleButtonROCAsOutput.isSelected() == true
				&& !ExtendedNode.isRealContinuous(targetPair.getNode())) {
			JOptionPane.showMessageDialog(this, "Target node must be continuous type for response curve.",
					"Response curve invalid", JOptionPane.ERROR_MESSAGE);
			return true;
		}

		// Check one stat selected if continuous
		if (ExtendedNode.isRealContinuous(targetPair.getNode())) {
			if ((jChkMean.isSelected() == false && jChkMedian.isSelected() == false && jChkVar.isSelected() == false
					&& jChkStdDev.isSelected() == false && jChkUP.isSelected() == false && jChkLP.isSelected() == false)) {
				JOptionPane
						.showMessageDialog(this,
								"Your target node is a Continuous node. You must select at least one of the summary statistics.",
								"No summary statistic selected", JOptionPane.ERROR_MESSAGE);
				return true;
			}
		}
		return false;
	}

	private void setSensitivityAnalyerPercentiles(double dbUP, double dbLP, double upt, double lpt) {
		// The first pair comes from the summary statistics panel, the second from the sensitivity
		// settings panel.
		mySA.settings.upperPercentile = dbUP;
		mySA.settings.lowerPercentile = dbLP;

		mySA.settings.upperPercentileTornado = upt;
		mySA.settings.lowerPercentileTornado = lpt;
	}

	private void setupSensitivityAnalyser(List sourceList, Object[] selscn) {
		// Reset comes first, then the target, the sources and each scenario in selscn are set on
		// the analyser.
		mySA.reset();
		mySA.setTarget((NodeBNPair) nodeTarget.get(0));
		mySA.setSources(sourceList);
		for (int i = 0; i < selscn.length; i++) {
			mySA.addScenario((Scenario) selscn[i]);
		}
	}

	@Override
	public void dispose() {
		// close() runs before the window is released; this override also serves DISPOSE_ON_CLOSE,
		// the Exit button and each error path in this class.
		close();
		super.dispose();
	}

	private void close() {
		// Return the GUI updates
		MinervaMainFrame.getInstance().getGlassPane().setVisible(false);
		// Reinstate the checker
		MinervaMainFrame.checker = mmf_checker;
		// Stop Minerva sync to GUI being ignored any more
		Model.SMA = false;
		// Reload the current model from its file
		try {
			// Reloads the main frame's current model from its file path; a FileHandlingException
			// is printed only in debug mode and otherwise ignored.
			Model.load(MinervaMainFrame.getInstance().getCurrentModel().getFilePathAbsolute());
		} catch (FileHandlingException e) {
			if (Environment.DEBUG)
				e.printStackTrace(Environment.err());
		}
	}
}

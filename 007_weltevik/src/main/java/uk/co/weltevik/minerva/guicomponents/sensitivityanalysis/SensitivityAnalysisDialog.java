/*
 * A Swing frame that lets the user choose a risk object, a scenario, one target node and a set of
 * sensitivity nodes, then runs a sensitivity analysis and previews or exports its HTML report. The
 * constructor builds the layout, sets Model.SMA, holds back MinervaMainFrame.checker and covers
 * the main frame with its glass pane; setup() then fills the combo boxes, creates the
 * SensitivityAnalyser and shows the frame. actionPerformed handles every menu item, list-moving
 * button, the risk-object combo and Run/Export. Run and Export go through invalidUserSetup, an
 * expression check, doAnalysis, writeHtml, then a browser preview or a file export. dispose()
 * always calls close(), which undoes the main-frame changes and reloads the current model.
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
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.OpenInBrowser;

/**
 * Frame for setting up, running and exporting a sensitivity analysis on a
 * model.
 */

public final class SensitivityAnalysisDialog extends JFrame implements
		ActionListener {

	/**
	 * Static, so the last preview or export result is shared by all instances; it is only assigned
	 * on the Run and Export paths.
	 */
	static boolean runSuccess = true;
	static String title = "Sensitivity Analysis";
	public boolean wasFine = false;
	/**
	 * Static flag cleared after each call to analyse() that does not throw; it stays set if
	 * analyse() throws.
	 */
	public static boolean simulationSettingsChanged = false;

	/**
	 * Each icon is looked up relative to SensitivityAnalyser's package, not this class's. Each
	 * plain icon is the toggle button's normal icon and its _checked twin is the selected icon.
	 */
	static final ImageIcon tornado = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/tornado.jpg"));

	static final ImageIcon roc = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/roc.jpg"));

	static final ImageIcon table = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/table.jpg"));

	static final ImageIcon tornado_checked = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/tornado_checked.jpg"));

	static final ImageIcon roc_checked = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/roc_checked.jpg"));

	static final ImageIcon table_checked = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/table_checked.jpg"));
	/**
	 * Holds every ExtendedBN of the model in list order; selecting one rebuilds the three node
	 * lists in actionPerformed.
	 */
	DefaultComboBoxModel extendedBNs = new DefaultComboBoxModel();

	DefaultComboBoxModel scenarios = new DefaultComboBoxModel();

	JComboBox jComboBoxExtendedBNSelector;

	JComboBox jComboBoxScenarioSelector;

	/**
	 * Summary statistics to report for a continuous target node.
	 */
	JCheckBox jChkMean, jChkMedian, jChkVar, jChkStdDev;

	/**
	 * Percentiles to report for a continuous target node.
	 */
	JCheckBox jChkUP, jChkLP;

	/**
	 * upperP and lowerP hold the summary-statistic percentiles (defaults 75 and 25); csUpperP and
	 * csLowerP hold the tornado percentiles (defaults 100 and 0), all parsed as doubles in
	 * doAnalysis.
	 */
	JTextField upperP, csUpperP, lowerP, csLowerP;

	/**
	 * NodeBNPair entries of the selected risk object that are neither observed in the selected
	 * scenario nor already chosen; shown through a SortedListModel, so its display order is not
	 * its own order.
	 */
	DefaultListModel nodesAvailableInBN = new DefaultListModel();

	JList jListNodesAvailableInBN;

	/**
	 * Chosen sensitivity nodes; the list view sorts them, but initNodeSourceList hands them to the
	 * analyser in insertion order.
	 */
	DefaultListModel nodesSource = new DefaultListModel();

	JList jListNodesSource;

	/**
	 * Holds the target node; the move button refuses a second entry, and invalidUserSetup requires
	 * exactly one.
	 */
	DefaultListModel nodeTarget = new DefaultListModel();

	JList jListNodeTarget;

	/**
	 * Despite its name this button moves selected available nodes into nodesSource (the
	 * sensitivity list), and jButtonMoveFromNodesTarget moves them back.
	 */
	JButton jButtonMoveToNodesTarget = new JButton(">");

	JButton jButtonMoveFromNodesTarget = new JButton("<");

	/**
	 * Despite its name this button moves the selected available node into nodeTarget, and
	 * jButtonMoveFromNodeSource moves it back.
	 */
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

	JButton runButton = new JButton("Run");

	JButton exportButton = new JButton("Export");

	SensitivityAnalyser mySA;

	JFrame parent;

	Image icon;

	private Model originalModel;

	boolean modelRequiresUpdate = false;

	/**
	 * Set when a percentile field fails to parse, so actionPerformed can return without the
	 * generic failure message and without closing the frame.
	 */
	private boolean inputRejected = false;

	/**
	 * Static, so graph and report defaults edited through the Options menu carry over to later
	 * dialogs.
	 */
	public static ObjectDefaults saDefaults = new ObjectDefaults();

	/**
	 * Value of MinervaMainFrame.checker taken at construction, while the static field is nulled;
	 * close() puts it back.
	 */
	final String mmf_checker;

	/**
	 * @param frame
	 * @param model
	 * @throws FileHandlingException
	 */
	public SensitivityAnalysisDialog(JFrame frame, Model model) throws FileHandlingException {
		// Model.SMA is set and the checker is nulled here, before any component exists, and
		// close() reverses both on every dispose.
		originalModel = model;
		parent = frame;
		Model.SMA = true;
		mmf_checker = MinervaMainFrame.checker;
		MinervaMainFrame.checker = null;

		setTitle(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		String iconImageName = "images/saicon.jpg";
		icon = Toolkit.getDefaultToolkit().createImage(this.getClass().getResource(iconImageName));

		this.setIconImage(icon);

		menuBar = new JMenuBar();

		setJMenuBar(menuBar);

		optionsMenu = new JMenu("Options");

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

		jComboBoxExtendedBNSelector = new JComboBox(extendedBNs);
		// The listener is attached before setup() fills the model, so the selection made in
		// setup() already fills the available-node list.
		jComboBoxExtendedBNSelector.addActionListener(this);
		jComboBoxScenarioSelector = new JComboBox(scenarios);

		JScrollPane jScrollPaneNodesAvailableInBN = new JScrollPane();

		// The JList shows a sorted wrapper; the handlers read selections by value and remove them
		// from the underlying model by value, so the index mismatch does no harm.
		jListNodesAvailableInBN = new JList(new SortedListModel(
				nodesAvailableInBN));

		jScrollPaneNodesAvailableInBN.setViewportView(jListNodesAvailableInBN);

		cancelButton.addActionListener(this);
		runButton.addActionListener(this);
		exportButton.addActionListener(this);

		JPanel left = new JPanel();
		left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));

		left.add(jScrollPaneNodesAvailableInBN);

		GridLayout gl = new GridLayout(4, 2);

		JPanel eBNSelPan = new JPanel(new BorderLayout());

		eBNSelPan.add(jComboBoxExtendedBNSelector);

		eBNSelPan.setBorder(BorderFactory.createCompoundBorder(
				createBorderForLevel2Objects("Select Risk Object"), eBNSelPan
						.getBorder()));

		JPanel scenarioSelPan = new JPanel(new BorderLayout());

		scenarioSelPan.add(jComboBoxScenarioSelector);
		scenarioSelPan.setBorder(BorderFactory.createCompoundBorder(
				createBorderForLevel2Objects("Select Scenario"),
				scenarioSelPan.getBorder()));

		gl = new GridLayout(1, 2);

		JPanel jPanelSourceTargetSelection = new JPanel(gl);
		jPanelSourceTargetSelection.add(left);
		jPanelSourceTargetSelection.add(initButtonsSourceTargetSelection());

		jPanelSourceTargetSelection.setBorder(createBorderForLevel2Objects("Select Target and Sensitivity Nodes"));

		JPanel selectionsPanel = new JPanel(new GridBagLayout());

		// all selections are put into one panel with a grid bag layout

		GridBagConstraints c = new GridBagConstraints();

		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		selectionsPanel.add(eBNSelPan, c);

		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		selectionsPanel.add(scenarioSelPan, c);

		c.fill = GridBagConstraints.BOTH;
		c.gridy = 2;
		c.weightx = 1.0;
		// Only the node-selection panel gets vertical weight, so it takes all extra height when
		// the frame grows; the other rows keep their preferred height.
		c.weighty = 1.0;
		selectionsPanel.add(jPanelSourceTargetSelection, c);

		c.fill = GridBagConstraints.BOTH;
		c.gridy = 3;
		c.weightx = 1.0;
		c.weighty = 0.0;
		selectionsPanel.add(getContinuousNodeOptions(), c);

		c.fill = GridBagConstraints.BOTH;
		c.gridy = 4;
		c.weightx = 1.0;
		c.weighty = 0.0;
		selectionsPanel.add(getContinuousNodeSensitivitySettings(), c);

		selectionsPanel.setBorder(new TitledBorder(new EmptyBorder(5, 5, 5, 5), "Setup",
				TitledBorder.LEFT, TitledBorder.ABOVE_TOP, new Font("Tahoma",
						Font.BOLD, 14), Color.BLUE));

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

		// the glass pane keeps the user out of the main frame while this
		// frame is open
		MinervaMainFrame.getInstance().getGlassPane().setVisible(true);

		// If setup() throws, the frame is disposed, which runs close() and restores the main
		// frame, and the exception still reaches the caller.
		boolean setupDone = false;
		try {
			setup();
			setupDone = true;
		} finally {
			if (!setupDone)
				this.dispose();
		}
	}

	/**
	 * Returns a bold 12-point black title with no padding, used for the second-level sections of
	 * the setup panel.
	 */
	private Border createBorderForLevel2Objects(final String label) {
		final TitledBorder tb = new TitledBorder(new EmptyBorder(0, 0, 0, 0),
				label,
				TitledBorder.LEFT, TitledBorder.TOP, new Font("",
						Font.BOLD, 12), Color.black);

		return tb;

	}

	/**
	 * Builds the tornado percentile fields with Lower on the left and Upper on the right, then
	 * wraps them in a collapsible MinMaxPanel section.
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

		return new MinMaxPanel("Continuous Node Sensitivity Settings",
				expandPanel);

	}

	/**
	 * The 4x2 grid fills row by row: Mean and Median, Variance and Standard Deviation, then the
	 * lower-percentile check box beside its field, then the upper one beside its field.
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

		JLabel lblUP = new JLabel("Upper Percentile:");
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

	public JPanel initButtonsLowerRunExport() {
		JPanel jPanelLowerRunExportButtons = new JPanel();

		jPanelLowerRunExportButtons.add(runButton);
		jPanelLowerRunExportButtons.add(exportButton);
		jPanelLowerRunExportButtons.add(cancelButton);

		return jPanelLowerRunExportButtons;
	}

	/**
	 * Builds the target section above the sensitivity section, each with its pair of move buttons
	 * on the left; the target list shows one row, the sensitivity list five.
	 */
	public JPanel initButtonsSourceTargetSelection() {

		JScrollPane jScrollPaneNodesSource = new JScrollPane();
		jListNodesSource = new JList(new SortedListModel(nodesSource));
		jListNodesSource.setVisibleRowCount(5);
		jScrollPaneNodesSource.setViewportView(jListNodesSource);

		JScrollPane jScrollPaneNodeTarget = new JScrollPane();
		// Unlike the other two lists, the target list uses its model directly, without sorting.
		jListNodeTarget = new JList(nodeTarget);
		jListNodeTarget.setVisibleRowCount(1);
		jScrollPaneNodeTarget.setViewportView(jListNodeTarget);

		JPanel targetbuttonspanel = new JPanel();
		targetbuttonspanel.setBorder(new EmptyBorder(0, 5, 0, 5));

		targetbuttonspanel.setLayout(new BoxLayout(targetbuttonspanel,
				BoxLayout.Y_AXIS));
		targetbuttonspanel.add(jButtonMoveToNodeSource);
		targetbuttonspanel.add(Box.createVerticalStrut(1));
		targetbuttonspanel.add(jButtonMoveFromNodeSource);

		JPanel targetlistspanel = new JPanel(new BorderLayout());
		targetlistspanel.add(new JLabel("Target Node"), BorderLayout.NORTH);
		targetlistspanel.add(jScrollPaneNodeTarget);

		JPanel targetsectionpanel = new JPanel(new BorderLayout());
		targetsectionpanel.add(targetbuttonspanel, BorderLayout.WEST);
		targetsectionpanel.add(targetlistspanel);

		JPanel sourcebuttonspanel = new JPanel();
		sourcebuttonspanel.setBorder(new EmptyBorder(0, 5, 0, 5));
		sourcebuttonspanel.setLayout(new BoxLayout(sourcebuttonspanel,
				BoxLayout.Y_AXIS));
		sourcebuttonspanel.add(jButtonMoveToNodesTarget);
		sourcebuttonspanel.add(Box.createVerticalStrut(1));
		sourcebuttonspanel.add(jButtonMoveFromNodesTarget);

		JPanel sourcelistspanel = new JPanel(new BorderLayout());
		JLabel sensLabel = new JLabel("Sensitivity Nodes");
		sensLabel.setSize(2, sensLabel.getHeight());

		sourcelistspanel.add(sensLabel, BorderLayout.NORTH);
		sourcelistspanel.add(jScrollPaneNodesSource);

		JPanel sourcesectionpanel = new JPanel(new BorderLayout());
		sourcesectionpanel.add(sourcebuttonspanel, BorderLayout.WEST);
		sourcesectionpanel.add(sourcelistspanel);

		JPanel middle = new JPanel();
		middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
		middle.add(targetsectionpanel);
		middle.add(sourcesectionpanel);

		return middle;
	}

	/**
	 * Builds the three output toggles; each compound border keeps the button's own border outside
	 * and the centred title inside.
	 */
	public JPanel initOutputOptionsPanel() {
		JPanel jPanelOutputOptions = new JPanel();

		jToggleButtonTornadoAsOutput.setIcon(tornado);
		jToggleButtonTornadoAsOutput.setSelectedIcon(tornado_checked);

		TitledBorder tb = BorderFactory.createTitledBorder("Tornado graph");
		tb.setTitleJustification(TitledBorder.CENTER);
		tb.setTitlePosition(TitledBorder.ABOVE_TOP);

		// The selected-icon swap is the only visual sign that an output is chosen, and
		// invalidUserSetup reads isSelected() from these toggles.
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
		eb = BorderFactory.createCompoundBorder(jToggleButtonROCAsOutput.getBorder(),
				tb);

		jToggleButtonROCAsOutput.setBorder(eb);

		jPanelOutputOptions.setBorder(new TitledBorder(new EmptyBorder(5, 5,
				5, 5), "Sensitivity Report Options", TitledBorder.LEFT,
				TitledBorder.ABOVE_TOP, new Font("Tahoma", Font.BOLD, 14),
				Color.BLUE));

		jPanelOutputOptions.add(jToggleButtonTableAsOutput);
		jPanelOutputOptions.add(jToggleButtonROCAsOutput);
		jPanelOutputOptions.add(jToggleButtonTornadoAsOutput);

		return jPanelOutputOptions;
	}

	/**
	 * Scenarios are loaded before risk objects so that a scenario is already selected when the
	 * risk-object combo fires and filters out observed nodes.
	 */
	private void setup() throws FileHandlingException {
		ScenarioList scenarioList = originalModel.getScenarioList();

		List scnList = scenarioList.getScenarios();

		scenarios.removeAllElements();
		for (int i = 0; i < scnList.size(); i++) {
			Scenario scn = (Scenario) scnList.get(i);
			scenarios.addElement(scn);
		}

		if (scnList.size() > 0) {
			jComboBoxScenarioSelector.setSelectedIndex(0);
		}

		nodesAvailableInBN.clear();

		nodesSource.clear();

		nodeTarget.clear();
		// Clearing and refilling the model can fire the combo's action listener; the handler
		// returns early when nothing is selected.
		extendedBNs.removeAllElements();

		ExtendedBNList ebnList = originalModel.getExtendedBNList();

		for (int i = 0; i < ebnList.size(); i++) {
			ExtendedBN ebn = ebnList.getExtendedBNAtIndex(i);
			extendedBNs.addElement(ebn);

		}

		// preselect the risk object selected in the main frame, if any
		if (extendedBNs.getSize() > 0) {
			// A family member selected in the main frame's left pane wins when it is an
			// ExtendedBN; otherwise the first risk object is chosen.
			FamilyMember fm = MinervaMainFrame.getInstance().getLeftPane()
					.getSelectedFamilyMember();
			if (fm instanceof ExtendedBN) {
				jComboBoxExtendedBNSelector.setSelectedItem((ExtendedBN) fm);
			} else {
				jComboBoxExtendedBNSelector.setSelectedIndex(0);
			}
		}

		// mySA is created only after the combos are filled, so it must not be used by the combo
		// branch of actionPerformed.
		mySA = new SensitivityAnalyser(originalModel);

		// frameSize is read before the setSize calls below, so the offsets use the size the frame
		// had before resizing.
		Dimension frameSize = this.getSize();

		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();

		// size the frame according to the screen resolution
		double screenWidth = dimension.getWidth();
		// Screens wider than 1680 pixels get 750x850, for example 1920 wide; anything 1680 or
		// narrower, such as 1440, gets 750x750.
		if (screenWidth > 1680)
			this.setSize(750, 850);
		else if (screenWidth > 1080 && screenWidth <= 1680)
			this.setSize(750, 750);
		else
			this.setSize(750, 750);
		// Put the sa window in a reasonable starting position on the
		// screen

		if (screenWidth > 1080)
			this.setLocation((dimension.width - frameSize.width) / 4, 100);
		else
			this.setLocation((dimension.width - frameSize.width) / 4, 0);

		// This call sets the final position relative to the main frame and replaces the location
		// set just above.
		this.setLocationRelativeTo(MinervaMainFrame.getInstance());

		this.setVisible(true);

	}

	/**
	 * Empties the risk-object combo model and all three node lists.
	 */
	public void clear() {
		extendedBNs.removeAllElements();
		nodeTarget.removeAllElements();
		nodesSource.removeAllElements();
		nodesAvailableInBN.removeAllElements();
	}

	@Override
	public void actionPerformed(ActionEvent event) {

		// Read for every event; the combo branch rebuilds lists from it and the move-back branches
		// compare each pair's BN to it by reference.
		ExtendedBN ebn = (ExtendedBN) jComboBoxExtendedBNSelector
				.getSelectedItem();

		// Each Options item opens its plugin alone in a modal GenericDialogGC over this frame's
		// top-level window.
		if (event.getSource() == tableSettings) {
			PluginSensitivityTableSettings plugin = new PluginSensitivityTableSettings(
					mySA.getConnectedModel(), mySA,
					SensitivityAnalysisDialog.saDefaults);
			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin, false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));

		} else if (event.getSource() == settingsMenuItem) {

			// The graph settings plugin edits the shared static saDefaults directly.
			PluginSensitivityAnalysisDefaults plugin = new PluginSensitivityAnalysisDefaults(
					saDefaults, false);
			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin, false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));

		} else if (event.getSource() == simulationSettings) {
			PluginSensitivitySimulationSettings plugin = new PluginSensitivitySimulationSettings(
					mySA.getConnectedModel(), mySA);
			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin, false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));

		} else if (event.getSource() == this.jComboBoxExtendedBNSelector) {
			// reset the node lists for the newly selected risk object
			if (ebn == null) {
				// A null selection happens while the combo model is empty or being cleared; the
				// lists are then left as they are.
				return;
			}
			// Switching risk object discards the current target and sensitivity choices, because
			// all three lists are cleared before refilling.
			nodesAvailableInBN.removeAllElements();
			nodeTarget.removeAllElements();
			nodesSource.removeAllElements();

			List enodes = ebn.getExtendedNodes();

			for (int i = 0; i < enodes.size(); i++) {

				ExtendedNode enode = (ExtendedNode) enodes.get(i);

				NodeBNPair nbpair = new NodeBNPair(ebn, enode);

				if (!this.nodesSource.contains(nbpair)
						&& !this.nodeTarget.contains(nbpair)) {
					// nodes observed in the selected scenario are not offered
					boolean observationExists = false;
					// Only the scenario selected right now is checked; the scenario combo has no
					// listener, so picking another scenario does not rebuild this list.
					Object[] selscn = new Object[] { jComboBoxScenarioSelector
							.getSelectedItem() };
					for (int j = 0; j < selscn.length; j++) {

						Scenario scn = (Scenario) selscn[j];
						if (scn == null)
							continue;
						// A missing observation may come back as null or as
						// ObservationNotFoundException; both mean the node stays available.
						try {
							Observation obs = scn.getObservation(ebn.getId(),
									enode.getId());

							if (obs != null) {
								observationExists = true;
							}
						} catch (ObservationNotFoundException e) {
						}

					}
					// Nodes whose connected node id contains "new_node_" are never offered, even
					// when unobserved.
					if (!observationExists
							&& !nbpair.getNode().getConnNodeId().contains(
									"new_node_")) {
						nodesAvailableInBN.addElement(nbpair);
					}
				}
			}

		} else if (event.getSource() == this.jButtonMoveToNodeSource) {
			// move the selected available node to the target list if it is
			// empty
			if (jListNodesAvailableInBN.getSelectedIndex() != -1
					&& nodeTarget.size() == 0) {
				// Only one target is allowed: when nodeTarget already holds a pair the click does
				// nothing, with no message.
				NodeBNPair nbpair = (NodeBNPair) jListNodesAvailableInBN
						.getSelectedValue();
				nodesAvailableInBN.removeElement(nbpair);
				nodeTarget.addElement(nbpair);
			}

		}

		else if (event.getSource() == this.jButtonMoveFromNodeSource) {
			// Works only when the target list holds its single entry and that entry is selected.
			if (this.nodeTarget.size() == 1
					&& jListNodeTarget.getSelectedIndex() != -1) {

				NodeBNPair nbpair = (NodeBNPair) jListNodeTarget
						.getSelectedValue();

				nodeTarget.removeElement(nbpair);
				// A pair goes back to the available list only if it belongs to the risk object
				// selected now; otherwise it is just dropped.
				if (ebn == nbpair.getBN()) {
					nodesAvailableInBN.addElement(nbpair);
				}
			}
		} else if (event.getSource() == this.jButtonMoveToNodesTarget) {

			// move the selected available nodes to the sensitivity nodes
			if (jListNodesAvailableInBN.getSelectedIndex() != -1) {

				// Supports multiple selection: every selected available pair moves to the
				// sensitivity list.
				Object[] selValues = jListNodesAvailableInBN.getSelectedValues();
				for (int i = 0; i < selValues.length; i++) {
					NodeBNPair nbpair = (NodeBNPair) selValues[i];

					nodesAvailableInBN.removeElement(nbpair);
					nodesSource.addElement(nbpair);
				}
			}
		} else if (event.getSource() == this.jButtonMoveFromNodesTarget) {
			// move the selected sensitivity nodes back to the available nodes
			if (this.jListNodesSource.getSelectedIndex() != -1) {

				Object[] selValues = jListNodesSource.getSelectedValues();
				for (int i = 0; i < selValues.length; i++) {
					NodeBNPair nbpair = (NodeBNPair) selValues[i];

					nodesSource.removeElement(nbpair);

					// Same rule as for the target: pairs from another risk object are removed but
					// not offered again.
					if (ebn == nbpair.getBN()) {
						nodesAvailableInBN.addElement(nbpair);

					}

				}

			}

		}

		else if (event.getSource() == exportButton
				|| event.getSource() == runButton) {
			// Besides checking, invalidUserSetup writes the chosen output flags into
			// mySA.settings, which doAnalysis and the report rely on.
			if (invalidUserSetup())
			{
				return;
			} else {

				boolean expressionOK = true;
				try {
					// Expressions are checked for the selected risk object and all its ancestors;
					// a false result stops the run quietly with the frame open.
					List<ExtendedBN> ebns = new ArrayList<ExtendedBN>(originalModel
							.getAncestorExtendedBNs(ebn));
					ebns.add(ebn);
					expressionOK = originalModel.checkExpressions(ebns);
					if (!expressionOK) {
						wasFine = false;

						return;
					}
				} catch (Exception e2) {
					// An exception from the expression check is only printed, and the analysis
					// still runs.
					e2.printStackTrace(Environment.err());
				}

				wasFine = false;

				SensitivityAnalysisDialog this_dialog = this;

				// doAnalysis validates again, parses the percentiles, configures mySA and runs the
				// analysis on this thread.
				boolean res = this.doAnalysis();
				if (res == false) {
					// Bad percentile input was already reported, so the frame stays open for
					// correction; any other failure is reported and the frame closes.
					if (inputRejected)
						return;
					JOptionPane.showMessageDialog(null,
							"Sensitivity Analysis failed",
							"Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);

					this_dialog.dispose();
					return;
				}

				try {
					// The report is written before the preview or export, and both read from it;
					// an index error closes the frame after its message.
					mySA.writeHtml();
				} catch (MinervaIndexException e1) {
					JOptionPane.showMessageDialog(this, e1.getMessage(),
							"Cannot complete Sensitivity Analysis",
							JOptionPane.ERROR_MESSAGE);

					this_dialog.dispose();
					return;

				}

				if (event.getSource() == runButton) {
					// show the preview in a browser
					runSuccess = OpenInBrowser
							.main(SensitivityAnalysisHTMLWriter.PREVIEW_HTML_PATH);

				}

				if (event.getSource() == exportButton) {

					MinervaFileFilter filter = new MinervaFileFilter(
							new String[] { "html" },
							"Sensitivity Analysis Export", FileHandler
									.getCurrentDir());
					// The chooser opens in the working directory and shows only .html files
					// through the Minerva filter.
					JFileChooser fc = new JFileChooser(".");
					fc.setFileFilter(filter);
					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

					int returnVal = fc.showSaveDialog(this);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File selfile = fc.getSelectedFile();
						String selfilepath = selfile.getAbsolutePath();
						// The folder part is cut at the last platform separator.
						String path = selfilepath.substring(0, selfilepath
								.lastIndexOf(File.separator) + 1);

						// Example: choosing /tmp/out/report gives path /tmp/out/ and selfilepath
						// /tmp/out/report.html; path is cut before the extension is added, so it
						// is unaffected.
						if (!selfilepath.endsWith(".html")) {
							selfilepath = selfilepath + ".html";
						}

						try {
							runSuccess = SensitivityAnalysisHTMLWriter
									.exportTo(selfilepath, path, mySA);
						} catch (IOException e) {
							// On an export IO error the user is shown a message and the
							// frame stays open.
							JOptionPane.showMessageDialog(this, e.getMessage(),
									"Cannot complete Sensitivity Analysis",
									JOptionPane.ERROR_MESSAGE);
							return;
						}
					} else {
						// Cancelling the save dialog returns here, so the frame stays open with
						// its setup.
						return;
					}
				}
				// runSuccess is static and is set only by the browser preview or the export; if
				// the export chooser is cancelled the method returns above and the frame stays open.
				if (runSuccess == false) {
					// Either outcome ends with a message and disposal, which reloads the model
					// through close().
					JOptionPane.showMessageDialog(null,
							"Sensitivity analysis failed",
							"Sensitivity Analysis", JOptionPane.ERROR_MESSAGE);
					this.setAlwaysOnTop(true);
					this_dialog.dispose();
					return;
				} else if (runSuccess == true) {
					JOptionPane.showMessageDialog(null,
							"Sensitivity analysis completed",
							"Sensitivity Analysis",
							JOptionPane.INFORMATION_MESSAGE);
					this.setAlwaysOnTop(true);
					this_dialog.dispose();
				}

			}

		}

		else if (event.getSource() == this.cancelButton) {
			// Exit goes through the overridden dispose(), so the main frame is restored as with
			// any other close.
			this.dispose();
		}

	}

	public boolean doAnalysis() {

		// Cleared first, so a rejection left over from an earlier run cannot hide a later,
		// different failure.
		inputRejected = false;
		// Checked again because doAnalysis is public and may be called without going through
		// actionPerformed.
		if (this.invalidUserSetup()) {
			return false;
		}
		List sourceList = this.initNodeSourceList();
		Object[] selscn = new Object[] { jComboBoxScenarioSelector
				.getSelectedItem() };

		// The display flags are stored before the percentiles are parsed, so they stay written
		// even when parsing fails.
		this.mySA.settings.displayMean = this.jChkMean.isSelected();
		this.mySA.settings.displayMedian = this.jChkMedian.isSelected();
		this.mySA.settings.displayVariance = this.jChkVar.isSelected();
		this.mySA.settings.displaySD = this.jChkStdDev.isSelected();
		this.mySA.settings.displayUpperPercentile = this.jChkUP.isSelected();
		this.mySA.settings.displayLowerPercentile = this.jChkLP.isSelected();

		// set the percentile
		double dbUP = 75, dbLP = 25;
		// upt and lpt get 100 and 0 in the first try only so they are definitely assigned; the
		// second try replaces them. No range or order check is made, so lower 80 and upper 20 pass
		// through as typed.
		double upt, lpt;

		try {

			dbLP = Double.parseDouble(lowerP.getText());
			dbUP = Double.parseDouble(upperP.getText());
			upt = 100;
			lpt = 0;
		} catch (Exception nfe) {
			inputRejected = true;
			JOptionPane.showMessageDialog(this,
					"The percentiles you have selected must be numbers.",
					"Cannot complete Sensitivity Analysis",
					JOptionPane.ERROR_MESSAGE);
			return false;

		}

		try {
			upt = Double.parseDouble(csUpperP.getText());
			lpt = Double.parseDouble(csLowerP.getText());
		} catch (Exception ee) {
			inputRejected = true;
			JOptionPane.showMessageDialog(this,
					"The percentiles you have selected must be numbers.",
					"Cannot complete Sensitivity Analysis",
					JOptionPane.ERROR_MESSAGE);
			return false;

		}

		// dbUP and dbLP become the summary-statistic percentiles and upt and lpt the tornado
		// percentiles.
		this.setSensitivityAnalyerPercentiles(dbUP, dbLP, upt, lpt);

		// Must follow the settings writes, since it resets the analyser and gives it the target,
		// sources and the one selected scenario.
		this.setupSensitivityAnalyser(sourceList, selscn);

		// The progress dialog tracks mySA from its own thread while analyse() blocks the calling
		// thread.
		final ProgressBarDialog pbd = new ProgressBarDialog(
				"Sensitivity Analysis", false, this);
		// show the progress of the analysis on a separate thread
		Thread tsu = new Thread(new Runnable() {
					public void run() {
						pbd.setProgressable(mySA);
						pbd.startProgress(100);
					}
				});
		tsu.start();

		// wasFine holds analyse()'s result, or false when it throws; in that case
		// terminateProgressableTask() is called on the analyser.
		try {
			this.wasFine = this.mySA.analyse();
			if (SensitivityAnalysisDialog.simulationSettingsChanged) {
				SensitivityAnalysisDialog.simulationSettingsChanged = false;
			}

		} catch (Exception e) {
			e.printStackTrace(Environment.err());
			this.wasFine = false;
			this.mySA.terminateProgressableTask();
		} finally {
			// In finally, so the progress dialog is told to close whether analyse() returns or
			// throws.
			pbd.setKillDialog(true);
		}

		// If the analyser's terminateProgressableTask field is set after the run, the analyser is
		// reset before returning.
		if (this.mySA.terminateProgressableTask) {
			this.mySA.reset();
		}
		return this.wasFine;
	}

	/**
	 * Copies nodesSource in its insertion order, not the sorted order shown in the list.
	 */
	private List initNodeSourceList() {

		List sourceList = new ArrayList();
		for (int i = 0; i < nodesSource.getSize(); i++) {

			sourceList.add(nodesSource.get(i));
		}
		return sourceList;

	}

	/**
	 * Checks the user's selections, stores the chosen outputs in the analyser
	 * settings and shows an error for the first problem found.
	 * 
	 * @return true if the setup is invalid
	 * @throws HeadlessException
	 */
	private boolean invalidUserSetup() throws HeadlessException {
		// Checks run in a fixed order and stop at the first failure, each with its own message;
		// the flags set below stay written even when a later check fails.
		if (!this.jToggleButtonROCAsOutput.isSelected()
				&& !this.jToggleButtonTornadoAsOutput.isSelected()
				&& !this.jToggleButtonTableAsOutput.isSelected()) {

			JOptionPane
					.showMessageDialog(
							this,
							"Sensitivity table, response curve or tornado graph must be selected.",
							"Cannot complete Sensitivity Analysis",
							JOptionPane.ERROR_MESSAGE);

			return true;
		}
		// count includes only the graph outputs, so a table alone is rejected: for example, Table
		// only passes the first check but leaves count at 0.
		int count = 0;

		if (this.jToggleButtonROCAsOutput.isSelected()) {
			count++;
			this.mySA.settings.outputROC = true;
		} else
			this.mySA.settings.outputROC = false;

		if (this.jToggleButtonTornadoAsOutput.isSelected()) {
			count++;
			this.mySA.settings.outputTornados = true;
		} else
			this.mySA.settings.outputTornados = false;

		if (this.jToggleButtonTableAsOutput.isSelected()) {
			this.mySA.settings.outputTables = true;
		} else
			this.mySA.settings.outputTables = false;

		// a table alone is not enough, a graph output is required
		if (count == 0) {
			JOptionPane
					.showMessageDialog(
							this,
							"You have not selected enough outputs. "
									+ "You must select at least one of the Tornado graph or Response Curve Options.",
							"Cannot complete Sensitivity Analysis",
							JOptionPane.ERROR_MESSAGE);

			return true;
		}

		// Exactly one target is required; the move button already keeps it from exceeding one, so
		// this mainly catches an empty list.
		if (this.nodeTarget.size() != 1) {
			JOptionPane.showMessageDialog(this,
					"You have not selected a target node. "
							+ "There must be exactly one target node.",
					"Cannot complete Sensitivity Analysis",
					JOptionPane.ERROR_MESSAGE);

			return true;
		}
		// At least one sensitivity node is required.
		if (this.nodesSource.size() == 0) {
			JOptionPane
					.showMessageDialog(
							this,
							"You have not selected any sensitivity nodes. "
									+ "There must be at least one sensitivity node.",
							"Cannot complete Sensitivity Analysis",
							JOptionPane.ERROR_MESSAGE);
			return true;
		}
		// A scenario must be selected; the combo is empty only when the model has no scenarios.
		if (this.jComboBoxScenarioSelector.getSelectedItem() == null) {
			JOptionPane
					.showMessageDialog(
							this,
							"You have not selected any scenarios. "
									+ "You must select a scenario.",
							"Cannot complete Sensitivity Analysis",
							JOptionPane.ERROR_MESSAGE);
			return true;
		}

		// Safe to read index 0 because the size check above required exactly one target.
		NodeBNPair targetPair = (NodeBNPair) this.nodeTarget.get(0);

		// the response curve needs a continuous target node
		if (this.jToggleButtonROCAsOutput.isSelected()
				&& !ExtendedNode.isRealContinuous(targetPair.getNode())) {
			JOptionPane.showMessageDialog(this,
					"Target node must be continuous type for response curve.",
					"Response curve invalid", JOptionPane.ERROR_MESSAGE);
			return true;
		}

		// a continuous target node needs at least one summary statistic

		if (ExtendedNode.isRealContinuous(targetPair.getNode())
				&& !this.jChkMean.isSelected()
				&& !this.jChkMedian.isSelected() && !this.jChkVar.isSelected()
				&& !this.jChkStdDev.isSelected() && !this.jChkUP.isSelected()
				&& !this.jChkLP.isSelected()) {
			// A continuous target needs at least one of the six statistic boxes ticked, including
			// the percentile boxes.
			JOptionPane
					.showMessageDialog(
							this,
							"Your target node is a Continuous node. "
									+ "You must select at least one of the summary statistics.",
							"No summary statistic selected",
							JOptionPane.ERROR_MESSAGE);
			return true;
		}

		return false;
	}

	/**
	 * Copies the four percentiles into the analyser settings without checking or converting them.
	 */
	private void setSensitivityAnalyerPercentiles(double dbUP, double dbLP,
			double upt, double lpt) {
		// set the value of the upper, lower percentiles.
		// user sets them in the interface
		this.mySA.settings.upperPercentile = dbUP;
		this.mySA.settings.lowerPercentile = dbLP;
		this.mySA.settings.upperPercentileTornado = upt;
		this.mySA.settings.lowerPercentileTornado = lpt;
	}

	private void setupSensitivityAnalyser(List sourceList, Object[] selscn) {
		this.mySA.reset();

		// The target is the single entry of nodeTarget, and sources and scenarios are added after
		// reset() is called.
		this.mySA.setTarget((NodeBNPair) this.nodeTarget.get(0));

		this.mySA.setSources(sourceList);

		for (int i = 0; i < selscn.length; i++) {
			this.mySA.addScenario((Scenario) selscn[i]);
		}
	}

	/*
	 * Restores the main frame state before disposing of this frame.
	 */
	@Override
	public void dispose() {
		// close() runs first so the glass pane, checker and SMA flag are restored before the frame
		// is released, on every path that disposes it.
		this.close();

		super.dispose();
	}

	private void close() {
		// Undoes the constructor's changes to the main frame in reverse: hides the glass pane,
		// puts back the checker and clears SMA.
		MinervaMainFrame.getInstance().getGlassPane().setVisible(false);
		MinervaMainFrame.checker = mmf_checker;
		Model.SMA = false;
		// reload the current model from its file
		try {
			// Model.load is called with the absolute file path of the main frame's current model;
			// a load failure is printed only when Environment.DEBUG is set.
			Model
					.load(MinervaMainFrame.getInstance().getCurrentModel()
							.getFilePathAbsolute());
		} catch (FileHandlingException e) {
			if (Environment.DEBUG) {
				e.printStackTrace(Environment.err());
			}
		}
	}

}

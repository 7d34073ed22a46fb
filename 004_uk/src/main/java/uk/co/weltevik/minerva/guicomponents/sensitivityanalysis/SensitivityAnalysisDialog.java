/*
 * Provides the window where a user sets up and runs a sensitivity analysis on a copy of a model.
 * The user picks a risk object (extended BN), one or more scenarios, exactly one target node,
 * sensitivity nodes, summary statistics, percentiles and output types. Node choices move as
 * NodeBNPair objects between the available, target and sensitivity list models, and nodes observed
 * in any selected scenario are kept out. Run and Export validate the setup, then analyse, either
 * directly or, when Model.BINARY_FACTORIZATION is set, after converting the model on a worker
 * thread and analysing the converted copy. setup must be called after construction to fill the
 * lists and show the window, and close() must be used to end it so that the parent frames disabled
 * at construction are enabled again.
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
import java.awt.HeadlessException;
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
import javax.swing.ImageIcon;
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
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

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
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.ObservationNotFoundException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.util.binaryfactorisation.BinaryBNConverter;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.OpenInBrowser;

/**
 * Acts as its own listener for the buttons, menu items and combo box (actionPerformed), for
 * scenario selection (valueChanged) and for changes to the original model (modelChanged).
 */
public class SensitivityAnalysisDialog extends JFrame implements ActionListener,
		ListSelectionListener, ModelListener {

	/**
	 * Shared by all instances and set only by opening the preview in a browser or by exporting. It
	 * is read after a run to choose between the failure and completion messages, so a run that
	 * does neither keeps the earlier value, which starts as true.
	 */
	static boolean runSuccess = true;

	/**
	 * Folder under the user's home where the binary-factorisation path saves Original.cmp and
	 * SensitivityAnalysis.cmp and from which it loads Factorized.cmp.
	 */
	static final String APPLICATION_DIRECTORY = System.getProperty("user.home")
			+ System.getProperty("file.separator") + "ValsaFen";

	/**
	 * Path of the copy that setup writes and reads back, built in the constructor from the
	 * canonical temp folder.
	 */
	String tempfile;
	/**
	 * Used both as the window title and as the heading label built in jbInit.
	 */
	static String title = "Sensitivity Analysis";
	/**
	 * Whether or not analysis finished successfully
	 */
	public boolean wasFine = false;
	/**
	 * If there is a sensitivity analysis simulation setting has changed, then
	 * they need to be recalculated.
	 */
	public static boolean simulationSettingsChanged = false;

	/**
	 * Icons are looked up relative to the SensitivityAnalyser class, so the images folder must sit
	 * beside that class. The _checked variants are shown while their toggle button is selected.
	 */
	static ImageIcon tornado = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/tornado.jpg"));
	static ImageIcon roc = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/roc.jpg"));
	static ImageIcon table = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/table.jpg"));

	static ImageIcon tornado_checked = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/tornado_checked.jpg"));
	static ImageIcon roc_checked = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/roc_checked.jpg"));
	static ImageIcon table_checked = new ImageIcon(SensitivityAnalyser.class
			.getResource("images/table_checked.jpg"));

	/**
	 * Combo model holding the copied model's extended BNs. Its selected item decides which nodes
	 * the available list offers.
	 */
	DefaultComboBoxModel extendedBNs = new DefaultComboBoxModel();
	/**
	 * Holds every scenario of the copied model. Only the user's selection in jListScenarioSelector
	 * is analysed, not the whole list.
	 */
	DefaultListModel scenarios = new DefaultListModel();
	JComboBox jComboBoxExtendedBNSelector;

	JCheckBox jChkMean;
	JCheckBox jChkMedian;
	JCheckBox jChkVar;
	JCheckBox jChkStdDev;
	JCheckBox jChkUP;
	JCheckBox jChkLP;
	JTextField upperP, csUpperP;
	JTextField lowerP, csLowerP;

	JList jListScenarioSelector;

	/**
	 * Unsorted backing model for the available nodes. The JList shows it through a
	 * SortedListModel, and all adds and removes go to this model.
	 */
	DefaultListModel nodesAvailableInBN = new DefaultListModel();
	JList jListNodesAvailableInBN;

	/**
	 * Sensitivity nodes in the order they were added. doAnalysis copies that order into the
	 * analyser.
	 */
	DefaultListModel nodesSource = new DefaultListModel();
	JList jListNodesSource;

	/**
	 * Holds the target pair. The move button only adds to it when it is empty, so it keeps at most
	 * one entry.
	 */
	DefaultListModel nodeTarget = new DefaultListModel();
	JList jListNodeTarget;

	/**
	 * These two buttons sit beside the sensitivity-node list and move pairs into and out of
	 * nodesSource.
	 */
	JButton jButtonMoveToNodesTarget = new JButton(">");
	JButton jButtonMoveFromNodesTarget = new JButton("<");

	/**
	 * These two buttons sit beside the target list and move a single pair into and out of
	 * nodeTarget.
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

	/**
	 * Analyser for the current setup. It is replaced in setup and, on the binary-factorisation
	 * path, by one built on binaryModel.
	 */
	SensitivityAnalyser mySA;

	JFrame parent;
	Image icon;

	/**
	 * Model passed to setup. This dialog listens to it, and checks and saves it before a run,
	 * while the analyser works on a reloaded copy.
	 */
	private Model originalModel;
	/**
	 * Set by the conversion worker thread from the loaded Factorized.cmp. doAnalysis maps the
	 * chosen nodes onto it when BFSA is true.
	 */
	public Model binaryModel;
	boolean modelRequiresUpdate = false;
	/**
	 * Shared graph defaults, edited through the Graph Settings menu item and passed to the report
	 * settings plugin.
	 */
	public static ObjectDefaults saDefaults = new ObjectDefaults();

	/**
	 * Tells doAnalysis whether node choices must be mapped onto binaryModel. Each Run or Export
	 * sets it from Model.BINARY_FACTORIZATION before analysing.
	 */
	private boolean BFSA = true;
	private JDialog parentD;

	/**
	 * Builds the window but leaves it empty and hidden. setup must be called with a model to fill
	 * the lists and show it.
	 */
	public SensitivityAnalysisDialog(JFrame frame) {
		this.parent = frame;
		this.setTitle(title);

		// The window's close button goes through close(), so the parent frames disabled below are
		// enabled again before disposal.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		final SensitivityAnalysisDialog SAD = this;
		this.addWindowListener(new WindowListener() {
			public void windowOpened(WindowEvent e) {
			}

			public void windowClosing(WindowEvent e) {
				SAD.close();
			}

			public void windowClosed(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowActivated(WindowEvent e) {
			}

			public void windowDeactivated(WindowEvent e) {

			}

		});

		// Rewrites the JVM-wide temp folder property as its canonical path plus a trailing
		// separator, so appending a file name gives a path inside it. On an IOException the
		// property is left as it was.
		File f = new File(System.getProperty("java.io.tmpdir"));
		try {
			System.setProperty("java.io.tmpdir", f.getCanonicalPath()
					+ System.getProperty("file.separator"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The parent frame and the main application frame stay disabled until close() runs.
		setParentsEnabled(false);
		// Relies on the trailing separator added above; for example a temp folder of /tmp gives
		// /tmp/temp.cmp.
		this.tempfile = System.getProperty("java.io.tmpdir") + "temp.cmp";
		String iconImageName = "images/saicon.jpg";
		this.icon = Toolkit.getDefaultToolkit().createImage(getClass().getResource(iconImageName));
		this.setIconImage(this.icon);
		jbInit();
	}

	/**
	 * Builds the menu and wires every button, menu item and the combo box to actionPerformed, and
	 * the scenario list to valueChanged. It then lays out the title on top, the setup and output
	 * options in the middle, and the Run, Export and Exit buttons at the bottom.
	 */
	void jbInit() {

		this.menuBar = new JMenuBar();
		this.setJMenuBar(menuBar);

		this.optionsMenu = new JMenu("Options");
		this.settingsMenuItem = new JMenuItem("Graph Settings");
		this.optionsMenu.add(settingsMenuItem);
		this.settingsMenuItem.addActionListener(this);
		this.simulationSettings = new JMenuItem("Simulation Settings");
		this.simulationSettings.addActionListener(this);
		this.optionsMenu.add(simulationSettings);
		this.tableSettings = new JMenuItem("Report Settings");
		this.tableSettings.addActionListener(this);
		this.optionsMenu.add(tableSettings);

		this.menuBar.add(optionsMenu);

		this.jButtonMoveToNodeSource.addActionListener(this);
		this.jButtonMoveFromNodeSource.addActionListener(this);
		this.jButtonMoveToNodesTarget.addActionListener(this);
		this.jButtonMoveFromNodesTarget.addActionListener(this);

		this.jComboBoxExtendedBNSelector = new JComboBox(extendedBNs);
		this.jComboBoxExtendedBNSelector.addActionListener(this);

		this.jListScenarioSelector = new JList(scenarios);
		this.jListScenarioSelector.setVisibleRowCount(2);
		// Scenario selection drives valueChanged, which rebuilds the available nodes and drops
		// chosen nodes that become observed.
		this.jListScenarioSelector.addListSelectionListener(this);
		JScrollPane jScrollPaneScenarioSelector = new JScrollPane();
		jScrollPaneScenarioSelector.setViewportView(jListScenarioSelector);

		JScrollPane jScrollPaneNodesAvailableInBN = new JScrollPane();
		this.jListNodesAvailableInBN = new JList(new SortedListModel(nodesAvailableInBN));
		jScrollPaneNodesAvailableInBN.setViewportView(jListNodesAvailableInBN);

		this.cancelButton.addActionListener(this);
		this.runButton.addActionListener(this);
		this.exportButton.addActionListener(this);

		JPanel left = new JPanel();
		BoxLayout leftbl = new BoxLayout(left, BoxLayout.Y_AXIS);
		left.setLayout(leftbl);

		left.add(jScrollPaneNodesAvailableInBN);

		GridLayout gl1 = new GridLayout(4, 2);

		JPanel eBNSelPan = new JPanel(new BorderLayout());
		eBNSelPan.add(this.jComboBoxExtendedBNSelector);
		Border oldBorder3 = eBNSelPan.getBorder();
		eBNSelPan.setBorder(BorderFactory.createCompoundBorder(createBorderForLevel2Objects("Select Risk Object"), oldBorder3));

		Border oldBorder = jScrollPaneScenarioSelector.getBorder();
		jScrollPaneScenarioSelector.setBorder(BorderFactory.createCompoundBorder(createBorderForLevel2Objects("Select Scenario"), oldBorder));

		GridLayout gl = new GridLayout(1, 2);
		JPanel jPanelSourceTargetSelection = new JPanel(gl);
		jPanelSourceTargetSelection.add(left);
		jPanelSourceTargetSelection.add(initButtonsSourceTargetSelection());
		jPanelSourceTargetSelection.setBorder(createBorderForLevel2Objects("Select Target and Sensitivity Nodes"));

		// Rows 0 to 4 hold the risk object selector, scenario list, node selection, summary
		// statistic options and percentile settings. Only rows 1 and 2 have weighty 1, so they
		// take any extra height.
		JPanel selectionsPanel = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;

		c.gridwidth = 1;

		c.weightx = 1;
		c.weighty = 0.0;
		selectionsPanel.add(eBNSelPan, c);

		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.weightx = 1;
		c.weighty = 1;
		selectionsPanel.add(jScrollPaneScenarioSelector, c);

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
				"Setup", TitledBorder.LEADING, TitledBorder.TOP,
				new Font("Tahoma", Font.BOLD, 14), Color.BLUE));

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
	}

	/**
	 * True only when all four values equal those the analyser already holds, using exact double
	 * comparison. doAnalysis then skips recomputing summary statistics.
	 */
	private boolean areAllPercentilesEqual(double dbUP, double dbLP, double upt, double lpt) {
		return this.mySA.settings.upperPercentile == dbUP &&
				this.mySA.settings.lowerPercentile == dbLP &&
				this.mySA.settings.upperPercentileTornado == upt &&
				this.mySA.settings.lowerPercentileTornado == lpt;
	}

	/**
	 * True when nothing that forces a full re-run has changed. This includes the shared
	 * simulationSettingsChanged flag, which doAnalysis clears after analyse returns.
	 */
	private boolean areItemsUnchanged(boolean targetNodeChanged, boolean sourceNodesChanged,
			boolean scenarioListChanged) {
		return !targetNodeChanged && !sourceNodesChanged && !scenarioListChanged && !simulationSettingsChanged;
	}

	/**
	 * Reports a change when the counts differ or when any position holds a different Scenario
	 * object. The comparison is by reference, so an equal but distinct Scenario counts as changed;
	 * for example, two selected scenarios against one stored returns true at once. The incoming
	 * flag is returned unchanged when every position matches.
	 */
	private boolean checkIfScenarioIsDifferentInSensitivityAnalyser(Object[] selscn, boolean scenarioListChanged) {
		if (selscn.length != this.mySA.getScenarios().size()) {
			return true;
		}
		for (int i = 0; i < selscn.length; i++) {
			Scenario newScenario = (Scenario) selscn[i];
			Scenario existingScenario = (Scenario) this.mySA.getScenarios().get(i);
			if (newScenario != existingScenario) {
				scenarioListChanged = true;
				break;
			}
		}
		return scenarioListChanged;
	}

	/**
	 * Makes the titled border with no insets used for the second-level sections, in a bold 12
	 * point default font.
	 */
	private Border createBorderForLevel2Objects(String label) {
		// Border for level 2 objects
		TitledBorder tb = new TitledBorder(new EmptyBorder(0, 0, 0, 0),
				label, TitledBorder.LEADING, TitledBorder.DEFAULT_JUSTIFICATION,
				new Font("", Font.BOLD, 12), Color.black);

		return tb;
	}

	/**
	 * Compares by reference, so a target pair re-created for the same node still counts as
	 * changed. It expects nodeTarget to hold an entry, which invalidUserSetup ensures before
	 * doAnalysis gets here.
	 */
	private boolean targetNodeDoesNotMatchSensitivityTargetNode() {
		return (NodeBNPair) this.nodeTarget.get(0) != this.mySA.getTarget();
	}

	/**
	 * Builds the fields whose values doAnalysis stores as the tornado percentiles, defaulting to 0
	 * for low and 100 for high. The low panel is added first so it appears on the left.
	 */
	private JPanel getContinuousNodeSensitivitySettings() {

		JPanel cnssPanel = new JPanel();

		GridLayout gl2 = new GridLayout(1, 2);
		cnssPanel.setLayout(gl2);

		JLabel lblUP = new JLabel("Upper Percentile:");

		FlowLayout fl = new FlowLayout();
		fl.setAlignment(FlowLayout.LEFT);

		this.csUpperP = new JTextField("100");
		this.csUpperP.setColumns(4);
		JPanel UpperPan = new JPanel(fl);
		UpperPan.add(lblUP);
		UpperPan.add(this.csUpperP);
		UpperPan.add(new JLabel(" (High)"));

		JLabel lblLP = new JLabel("Lower Percentile:");
		this.csLowerP = new JTextField("0");
		this.csLowerP.setColumns(4);
		JPanel LowerPan = new JPanel(fl);
		LowerPan.add(lblLP);
		LowerPan.add(this.csLowerP);
		LowerPan.add(new JLabel(" (Low)"));

		cnssPanel.add(LowerPan);
		cnssPanel.add(UpperPan);

		JPanel expandPanel = new JPanel(new BorderLayout());
		expandPanel.add(cnssPanel);
		return new MinMaxPanel("Continuous Node Sensitivity Settings", expandPanel);

	}

	/**
	 * Builds the 4 by 2 grid of summary statistic controls for a continuous target. Components
	 * fill the grid row by row, so the add order places Mean beside Median, Variance beside
	 * Standard Deviation, and then each percentile checkbox beside its own value field. The fields
	 * default to 25 and 75 and become the analyser's lower and upper percentiles.
	 */
	private JPanel getContinuousNodeOptions() {
		GridLayout gl = new GridLayout(4, 2);

		JPanel contNodeSelPanel = new JPanel(gl);

		JPanel contNodePanel = new MinMaxPanel("Continuous Target Node Summary Statistics",
				contNodeSelPanel);

		this.jChkMean = new JCheckBox("Mean");
		contNodeSelPanel.add(this.jChkMean);

		this.jChkMedian = new JCheckBox("Median");
		contNodeSelPanel.add(this.jChkMedian);

		this.jChkVar = new JCheckBox("Variance");
		contNodeSelPanel.add(this.jChkVar);

		this.jChkStdDev = new JCheckBox("Standard Deviation");
		contNodeSelPanel.add(this.jChkStdDev);

		JLabel lblUP = new JLabel("Upper Percentile:");
		this.upperP = new JTextField("75");
		this.upperP.setColumns(4);

		JLabel lblLP = new JLabel("Lower Percentile:");

		this.lowerP = new JTextField("25");
		this.lowerP.setColumns(4);

		FlowLayout fl = new FlowLayout();
		fl.setAlignment(FlowLayout.LEFT);

		JPanel paneUP = new JPanel(fl);
		JPanel paneLP = new JPanel(fl);

		this.jChkLP = new JCheckBox("Lower Percentile");
		contNodeSelPanel.add(this.jChkLP);
		paneLP.add(lblLP);
		paneLP.add(this.lowerP);
		contNodeSelPanel.add(paneLP);

		this.jChkUP = new JCheckBox("Upper Percentile");
		contNodeSelPanel.add(this.jChkUP);
		paneUP.add(lblUP);
		paneUP.add(this.upperP);
		contNodeSelPanel.add(paneUP);
		return contNodePanel;
	}

	/**
	 * Places Run, Export and Exit in a flow panel; jbInit has already wired all three to
	 * actionPerformed.
	 */
	public JPanel initButtonsLowerRunExport() {

		JPanel jPanelLowerRunExportButtons = new JPanel();

		jPanelLowerRunExportButtons.add(this.runButton);
		jPanelLowerRunExportButtons.add(this.exportButton);
		jPanelLowerRunExportButtons.add(this.cancelButton);

		return jPanelLowerRunExportButtons;
	}

	/**
	 * Builds the right half of the node selection area: the single-row target list with its move
	 * buttons on top, and the sorted sensitivity-node list with its buttons below.
	 */
	public JPanel initButtonsSourceTargetSelection() {
		JScrollPane jScrollPaneNodesSource = new JScrollPane();
		this.jListNodesSource = new JList(new SortedListModel(nodesSource));
		this.jListNodesSource.setVisibleRowCount(5);
		jScrollPaneNodesSource.setViewportView(this.jListNodesSource);

		JScrollPane jScrollPaneNodeTarget = new JScrollPane();
		this.jListNodeTarget = new JList(nodeTarget);
		// Shows one row because nodeTarget holds at most one pair.
		this.jListNodeTarget.setVisibleRowCount(1);
		jScrollPaneNodeTarget.setViewportView(this.jListNodeTarget);

		JPanel targetButtonsPanel = new JPanel();
		targetButtonsPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
		BoxLayout bl1 = new BoxLayout(targetButtonsPanel, BoxLayout.Y_AXIS);

		targetButtonsPanel.setLayout(bl1);
		targetButtonsPanel.add(this.jButtonMoveToNodeSource);
		targetButtonsPanel.add(Box.createVerticalStrut(1));
		targetButtonsPanel.add(this.jButtonMoveFromNodeSource);

		JPanel targetListsPanel = new JPanel(new BorderLayout());

		targetListsPanel.add(new JLabel("Target Node"), BorderLayout.NORTH);
		targetListsPanel.add(jScrollPaneNodeTarget);

		JPanel targetSectionPanel = new JPanel(new BorderLayout());
		targetSectionPanel.add(targetButtonsPanel, BorderLayout.WEST);
		targetSectionPanel.add(targetListsPanel);

		JPanel sourceButtonsPanel = new JPanel();
		sourceButtonsPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
		BoxLayout bl2 = new BoxLayout(sourceButtonsPanel, BoxLayout.Y_AXIS);
		sourceButtonsPanel.setLayout(bl2);
		sourceButtonsPanel.add(this.jButtonMoveToNodesTarget);
		sourceButtonsPanel.add(Box.createVerticalStrut(1));
		sourceButtonsPanel.add(this.jButtonMoveFromNodesTarget);

		JPanel sourceListsPanel = new JPanel(new BorderLayout());

		JLabel sensLabel = new JLabel("Sensitivity Nodes");
		sensLabel.setSize(2, sensLabel.getHeight());
		sourceListsPanel.add(sensLabel, BorderLayout.NORTH);

		sourceListsPanel.add(jScrollPaneNodesSource);

		JPanel sourceSectionPanel = new JPanel(new BorderLayout());

		sourceSectionPanel.add(sourceButtonsPanel, BorderLayout.WEST);
		sourceSectionPanel.add(sourceListsPanel);

		JPanel middle = new JPanel();

		BoxLayout mlytout = new BoxLayout(middle, BoxLayout.Y_AXIS);

		middle.setLayout(mlytout);
		middle.add(targetSectionPanel);

		middle.add(sourceSectionPanel);

		return middle;
	}

	/**
	 * Builds the three output toggles. In invalidUserSetup the tornado and response curve choices
	 * count towards the required output, but the table alone does not.
	 */
	public JPanel initOutputOptionsPanel() {

		JPanel jPanelOutputOptions = new JPanel();
		this.jToggleButtonTornadoAsOutput.setIcon(tornado);
		this.jToggleButtonTornadoAsOutput.setSelectedIcon(tornado_checked);

		TitledBorder tb = BorderFactory.createTitledBorder("Tornado graph");
		tb.setTitleJustification(TitledBorder.CENTER);
		tb.setTitlePosition(TitledBorder.ABOVE_TOP);
		// Wraps the button's own border with a centred title above it, so the label sits over the
		// image.
		Border eb = BorderFactory.createCompoundBorder(this.jToggleButtonTornadoAsOutput.getBorder(), tb);
		this.jToggleButtonTornadoAsOutput.setBorder(eb);

		// Set image for table
		this.jToggleButtonTableAsOutput.setIcon(table);
		this.jToggleButtonTableAsOutput.setSelectedIcon(table_checked);

		tb = BorderFactory.createTitledBorder("Table");
		tb.setTitleJustification(TitledBorder.CENTER);
		tb.setTitlePosition(TitledBorder.ABOVE_TOP);
		eb = BorderFactory.createCompoundBorder(this.jToggleButtonTableAsOutput.getBorder(), tb);
		this.jToggleButtonTableAsOutput.setBorder(eb);

		// Set image for roc
		this.jToggleButtonROCAsOutput.setIcon(roc);
		this.jToggleButtonROCAsOutput.setSelectedIcon(roc_checked);

		tb = BorderFactory.createTitledBorder("Response curve");
		tb.setTitleJustification(TitledBorder.CENTER);
		tb.setTitlePosition(TitledBorder.ABOVE_TOP);
		eb = BorderFactory.createCompoundBorder(this.jToggleButtonROCAsOutput.getBorder(), tb);
		this.jToggleButtonROCAsOutput.setBorder(eb);

		jPanelOutputOptions.setBorder(new TitledBorder(new EmptyBorder(5, 5,
				5, 5),
				"Sensitivity Report Options", TitledBorder.LEADING, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 14), Color.BLUE));

		jPanelOutputOptions.add(this.jToggleButtonTableAsOutput);
		jPanelOutputOptions.add(this.jToggleButtonROCAsOutput);
		jPanelOutputOptions.add(this.jToggleButtonTornadoAsOutput);
		return jPanelOutputOptions;

	}

	/**
	 * Replaces all dialog state for model m and shows the window. If saving or loading fails, the
	 * stack trace is printed and m still refers to the original, so the analyser then works on the
	 * original model itself.
	 */
	public void setup(Model m) {

		this.originalModel = m;
		try {
			// Saving and loading back gives the analyser a separate copy of m. The same temp file
			// is overwritten on each call.
			m.save(this.tempfile);

			m = Model.load(this.tempfile);

		} catch (FileHandlingException e) {
			e.printStackTrace();
		}
		// The listener goes on the original, not the copy, so edits in the main model trigger
		// modelChanged and a full rebuild.
		this.originalModel.addModelListener(this);

		ScenarioList sl = m.getScenarioList();

		List cl = sl.getScenarios();
		this.scenarios.clear();
		for (int i = 0; i < cl.size(); i++) {
			Scenario scn = (Scenario) cl.get(i);
			this.scenarios.addElement(scn);
		}

		// Selecting the first scenario fires valueChanged at once. The node lists are cleared just
		// after, so any node changes that handler makes here are discarded.
		if (cl.size() > 0)
			this.jListScenarioSelector.setSelectedIndex(0);

		this.nodesAvailableInBN.clear();
		this.nodesSource.clear();
		this.nodeTarget.clear();

		this.extendedBNs.removeAllElements();

		ExtendedBNList ebnl = m.getExtendedBNList();
		for (int i = 0; i < ebnl.size(); i++) {
			ExtendedBN ebn = ebnl.getExtendedBNAtIndex(i);
			this.extendedBNs.addElement(ebn);
		}

		// Selecting the first risk object makes the combo box fire its action event.
		// actionPerformed handles it by filling the available-node list for that BN and the
		// scenario selected above.
		if (this.extendedBNs.getSize() > 0)
			this.jComboBoxExtendedBNSelector.setSelectedIndex(0);

		// Built on the copy m, so analysis leaves the original model alone unless the copy could
		// not be made.
		this.mySA = new SensitivityAnalyser(m);

		Dimension frameSize = getSize();

		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension dimension = kit.getScreenSize();
		Double screenWidth = new Double(dimension.getWidth());
		Double screenHeight = new Double(dimension.getHeight());
		// The height is 850 on screens wider than 1680 pixels and 750 otherwise; the width is
		// always 750.
		if (screenWidth > 1680) {
			this.setSize(750, 850);
		} else if (screenWidth > 1080 && screenWidth <= 1680) {
			this.setSize(750, 750);
		} else {
			this.setSize(750, 750);
		}

		// frameSize was read before setSize, and setLocationRelativeTo(null) then centres the
		// window on the screen, replacing the location set here.
		if (screenWidth > 1080)
			this.setLocation(((dimension.width - frameSize.width) / 4), 100);
		else
			this.setLocation(((dimension.width - frameSize.width) / 4), 0);
		this.setLocationRelativeTo(null);
		// setup shows the window itself, so a rebuild from modelChanged also shows it again.
		this.setVisible(true);
	}

	/**
	 * Empties the risk object combo and all three node lists; the scenario list and the analyser
	 * are left as they are.
	 */
	public void clear() {
		this.extendedBNs.removeAllElements();

		this.nodeTarget.removeAllElements();
		;
		this.nodesSource.removeAllElements();

		this.nodesAvailableInBN.removeAllElements();
	}

	/**
	 * Dispatches on the event source. The combo branch rebuilds the available nodes, the four
	 * arrow buttons move pairs between lists, and the menu items open a modal settings dialog. Run
	 * and Export validate, analyse and write the HTML report, then either preview it in a browser
	 * or save it where the user chooses, and close the window afterwards.
	 */
	public void actionPerformed(ActionEvent event) {
		// Read once for all branches. The arrow-button branches use it to decide whether a
		// returned pair goes back into the available list.
		ExtendedBN ebn = (ExtendedBN) this.jComboBoxExtendedBNSelector.getSelectedItem();

		// Each settings item wraps one plugin in a GenericDialogGC and shows it modally over this
		// window's top-level frame. The table and simulation plugins are given the current
		// analyser and its model.
		if (event.getSource() == this.tableSettings) {
			PluginSensitivityTableSettings plugin = new PluginSensitivityTableSettings(this.mySA.getConnectedModel(), this.mySA, saDefaults);

			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin, false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));

		} else if (event.getSource() == this.settingsMenuItem) {
			PluginSensitivityAnalysisDefaults plugin = new PluginSensitivityAnalysisDefaults(
					saDefaults, false);
			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin, false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));
		} else if (event.getSource() == this.simulationSettings) {
			PluginSensitivitySimulationSettings plugin = new PluginSensitivitySimulationSettings(
					this.mySA.getConnectedModel(), this.mySA);
			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin, false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));
		} else if (event.getSource() == this.jComboBoxExtendedBNSelector) {
			// There is no selection once the combo model has been emptied, so there is nothing to
			// list.
			if (ebn == null) {
				return;
			}
			this.nodesAvailableInBN.removeAllElements();
			List enodes = ebn.getExtendedNodes();

			for (int i = 0; i < enodes.size(); i++) {
				ExtendedNode enode = (ExtendedNode) enodes.get(i);
				NodeBNPair nbpair = new NodeBNPair(ebn, enode);
				// A new pair is built for each node, so this check relies on NodeBNPair equality.
				// Pairs already chosen as target or sensitivity nodes are not offered again.
				if (!this.nodesSource.contains(nbpair)
						&& !this.nodeTarget.contains(nbpair)) {
					boolean observationExists = false;

					// A node with an observation in any selected scenario is left out of the
					// choices. ObservationNotFoundException just means that scenario has none for
					// the node.
					Object[] selscn = this.jListScenarioSelector.getSelectedValues();
					for (int j = 0; j < selscn.length; j++) {
						Scenario scn = (Scenario) selscn[j];
						try {
							Observation obs = scn.getObservation(ebn.getId(), enode.getId());
							if (obs != null) {
								observationExists = true;
							}
						} catch (ObservationNotFoundException onfe) {
						}
					}

					if (!observationExists) {
						// Nodes whose connNodeId contains new_node_ are also kept out of the list.
						if (nbpair.getNode().getConnNodeId().contains(
								"new_node_") == false)
							this.nodesAvailableInBN.addElement(nbpair);
					}
				}
			}
		} else if (event.getSource() == this.jButtonMoveToNodeSource) {
			// Only one target is allowed. If a target is already present the click does nothing,
			// and only the single selected value is moved.
			if ((this.jListNodesAvailableInBN.getSelectedIndex() != -1)
					&& (this.nodeTarget.size() == 0)) {

				NodeBNPair nbpair = (NodeBNPair) this.jListNodesAvailableInBN.getSelectedValue();
				this.nodesAvailableInBN.removeElement(nbpair);
				this.nodeTarget.addElement(nbpair);
			}
		} else if (event.getSource() == this.jButtonMoveFromNodeSource) {
			if ((this.nodeTarget.size() == 1)
					&& (this.jListNodeTarget.getSelectedIndex() != -1)) {

				NodeBNPair nbpair = (NodeBNPair) this.jListNodeTarget.getSelectedValue();
				this.nodeTarget.removeElement(nbpair);
				// A pair goes back to the available list only if its BN is the one now shown in
				// the combo box, by reference. Otherwise it appears again when its BN is next
				// selected.
				if (ebn == nbpair.getBN())
					this.nodesAvailableInBN.addElement(nbpair);
			}
		} else if (event.getSource() == this.jButtonMoveToNodesTarget) {
			// Moves every selected pair, so a multi-selection adds several sensitivity nodes at
			// once.
			if (this.jListNodesAvailableInBN.getSelectedIndex() != -1) {
				Object[] selValues = this.jListNodesAvailableInBN.getSelectedValues();
				for (int i = 0; i < selValues.length; i++) {
					NodeBNPair nbpair = (NodeBNPair) selValues[i];
					this.nodesAvailableInBN.removeElement(nbpair);
					this.nodesSource.addElement(nbpair);
				}
			}
		} else if (event.getSource() == this.jButtonMoveFromNodesTarget) {
			if (this.jListNodesSource.getSelectedIndex() != -1) {
				Object[] selValues = this.jListNodesSource.getSelectedValues();
				for (int i = 0; i < selValues.length; i++) {
					NodeBNPair nbpair = (NodeBNPair) selValues[i];
					this.nodesSource.removeElement(nbpair);
					if (ebn == nbpair.getBN())
						this.nodesAvailableInBN.addElement(nbpair);
				}
			}
		} else if (event.getSource() == this.exportButton
				|| event.getSource() == this.runButton) {

			// Validation also copies the output toggles into the analyser settings. On failure a
			// message has already been shown.
			if (invalidUserSetup())
				return;

			Model m = this.mySA.getConnectedModel();

			// The static Model.BINARY_FACTORIZATION flag picks the path. One path converts the
			// model and analyses the converted copy on a worker thread; the other analyses the
			// current copy here.
			if (Model.BINARY_FACTORIZATION) {
				BFSA = true;
				try {
					boolean expressionOK = true;
					expressionOK = this.originalModel.checkExpressions();
					if (!expressionOK) {
						this.wasFine = false;
						return;
					}

					// Both files are copies of the original written before conversion. Any
					// exception from the check or the saves is printed and the run carries on.
					this.originalModel.save(APPLICATION_DIRECTORY
							+ System.getProperty("file.separator") + "Original.cmp");
					this.originalModel.save(APPLICATION_DIRECTORY
							+ System.getProperty("file.separator") + "SensitivityAnalysis.cmp");
				} catch (Exception e) {
					e.printStackTrace();
				}

				final SensitivityAnalysisDialog this_dialog = this;
				final ProgressBarDialog pbd = new ProgressBarDialog(
						"Sensitivity Analyzer Preparing...", false, this);

				final BinaryBNConverter converter = new BinaryBNConverter();
				List extendedBNTouse = new ArrayList();
				final Model myModel = this.originalModel;
				Boolean[] factorizeFlag = null;
				// Chooses which BNs to convert, each with a true factorise flag. With only
				// Localflag set, the selected BN alone is used. With only LocalAncestorflag set,
				// the BNs from getParentExtendedBNs are followed by the selected one, and if that
				// lookup throws, the list holds just the selected BN. With neither set, every BN
				// in the model is used, in list order.
				if (SensitivityAnalyser.Localflag
						|| SensitivityAnalyser.LocalAncestorflag) {
					if (SensitivityAnalyser.Localflag
							&& !SensitivityAnalyser.LocalAncestorflag) {
						factorizeFlag = new Boolean[1];
						for (int i = 0; i < factorizeFlag.length; i++)
							factorizeFlag[i] = true;
						ExtendedBN qebn = (ExtendedBN) this.jComboBoxExtendedBNSelector.getSelectedItem();
						extendedBNTouse.add(qebn);
					} else if (!SensitivityAnalyser.Localflag
							&& SensitivityAnalyser.LocalAncestorflag) {
						ExtendedBN qebn = (ExtendedBN) this.jComboBoxExtendedBNSelector.getSelectedItem();
						try {
							extendedBNTouse = this.originalModel.getParentExtendedBNs(qebn);
						} catch (Exception e) {
						}
						extendedBNTouse.add(qebn);
						factorizeFlag = new Boolean[extendedBNTouse.size()];
						for (int i = 0; i < factorizeFlag.length; i++)
							factorizeFlag[i] = true;

					}
				} else {
					factorizeFlag = new Boolean[this.originalModel.getExtendedBNList()
							.size()];
					for (int i = 0; i < factorizeFlag.length; i++)
						factorizeFlag[i] = true;
					for (int i = 0; i < this.originalModel.getExtendedBNList()
							.size(); i++) {
						ExtendedBN exbn = null;
						try {
							exbn = this.originalModel.getExtendedBNList()
									.getExtendedBNAtIndex(i);
						} catch (Exception e) {
						}
						extendedBNTouse.add(exbn);
					}
				}

				final List extendedBNTouse2 = extendedBNTouse;
				final Boolean[] factorizedFlag2 = factorizeFlag;

				// Conversion and the analysis after it run off the event thread, so the progress
				// dialog bound to the converter can update. The listener returns as soon as the
				// thread has started.
				Thread thread = new Thread(new Runnable() {
					public void run() {

						pbd.setProgressable(converter);
						pbd.startProgress(10);

						try {
							converter.convertBNList(extendedBNTouse2,
									myModel, factorizedFlag2);
							// The converter is expected to write Factorized.cmp into the
							// application directory; if conversion or loading fails, the user is
							// told and the dialog closes.
							SensitivityAnalysisDialog.this.binaryModel = Model
									.load(APPLICATION_DIRECTORY + System.getProperty("file.separator") + "Factorized.cmp");
						} catch (Exception e) {
							e.printStackTrace();
							JOptionPane.showMessageDialog(
								    null,
								    "Sensitivity Analysis failed",
								    "Sensitivity Analysis",
								    JOptionPane.ERROR_MESSAGE);
							this_dialog.close();
							return;
						} finally {
							// The progress dialog is dismissed whether conversion succeeded or
							// failed.
							pbd.setKillDialog(true);
						}

						// The analyser is rebuilt on the converted model, so the change checks in
						// doAnalysis compare against this new analyser and not the earlier one.
						SensitivityAnalysisDialog.this.mySA = new SensitivityAnalyser(SensitivityAnalysisDialog.this.binaryModel);

						Model m = SensitivityAnalysisDialog.this.mySA.getConnectedModel();

						// The static flag is turned off for the analysis itself and set back to
						// true when this worker finishes, whichever branch returns.
						Model.BINARY_FACTORIZATION = false;
						try {

						// Cleared first because doAnalysis can return false through validation
						// without assigning wasFine itself.
						SensitivityAnalysisDialog.this.wasFine = false;
						boolean res = SensitivityAnalysisDialog.this.doAnalysis();
						if (!res) {
							JOptionPane.showMessageDialog(
								    null,
								    "Sensitivity Analysis failed",
								    "Sensitivity Analysis",
								    JOptionPane.ERROR_MESSAGE);
							this_dialog.close();
							return;
						}

						try {
							SensitivityAnalysisDialog.this.mySA.writeHtml();
						} catch (MinervaIndexException e1) {
							JOptionPane.showMessageDialog(this_dialog,
									e1.getMessage(), "Cannot complete Sensitivity Analysis",
									JOptionPane.ERROR_MESSAGE);
							this_dialog.close();
							return;
						}

						// Run opens the preview HTML written by writeHtml. Export instead asks for
						// a destination and exports the report there. Each of these sets
						// runSuccess.
						if (event.getSource() == SensitivityAnalysisDialog.this.runButton) {
							SensitivityAnalysisDialog.runSuccess = OpenInBrowser.main(SensitivityAnalysisHTMLWriter.PREVIEW_HTML_PATH);

						}

						if (event.getSource() == SensitivityAnalysisDialog.this.exportButton) {
							MinervaFileFilter filter = new MinervaFileFilter(
									new String[] { "html" },
									"Sensitivity Analysis Export", FileHandler.getCurrentDir());
							JFileChooser fc = new JFileChooser(".");
							fc.setFileFilter(filter);
							fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

							int returnVal = fc.showSaveDialog(this_dialog);
							if (returnVal == JFileChooser.APPROVE_OPTION) {
								File selfile = fc.getSelectedFile();
								String selfilepath = selfile.getAbsolutePath();
								// The folder part is cut at the last platform separator.
								String path = selfilepath.substring(0,
										selfilepath.lastIndexOf(File.separator) + 1);

								// A name without the .html ending gets one added. For example,
								// choosing /home/u/report gives the folder /home/u/ and the file
								// /home/u/report.html, while a name already ending in .html is
								// kept as it is.
								if (!selfilepath.endsWith(".html")) {
									selfilepath += ".html";
								}

								try {
									SensitivityAnalysisDialog.runSuccess = SensitivityAnalysisHTMLWriter.exportTo(
											selfilepath,
											path,
											SensitivityAnalysisDialog.this.mySA);
								} catch (IOException ioe) {
									// An IOException during export returns without a message and
									// without closing the window; the finally block below still
									// restores BINARY_FACTORIZATION.
									return;
								}

							}
						}

						// If the save dialog was cancelled, runSuccess keeps its value from an
						// earlier run or its initial true, so the completion message is shown.
						if (!SensitivityAnalysisDialog.runSuccess) {
							this_dialog.setAlwaysOnTop(false);
							JOptionPane.showMessageDialog(
								    null,
								    "Sensitivity analysis failed",
								    "Sensitivity Analysis",
								    JOptionPane.ERROR_MESSAGE);
							this_dialog.close();
							return;
						} else if (SensitivityAnalysisDialog.runSuccess) {
							this_dialog.setAlwaysOnTop(false);
							JOptionPane.showMessageDialog(
								    null,
								    "Sensitivity analysis completed",
								    "Sensitivity Analysis", JOptionPane.INFORMATION_MESSAGE);
							this_dialog.close();
							return;

						}

						m = SensitivityAnalysisDialog.this.mySA.getConnectedModel();
						} finally {
						Model.BINARY_FACTORIZATION = true;
						}

					}
				});
				thread.start();

			} else {
				// Without binary factorisation the whole run happens on the event thread, which
				// stays busy until doAnalysis, the report and the preview or export have finished.
				BFSA = false;
				try {
					boolean expressionOK = true;
					expressionOK = this.originalModel.checkExpressions();
					if (!expressionOK) {
						this.wasFine = false;
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				this.wasFine = false;
				final SensitivityAnalysisDialog this_dialog = this;
				boolean res = doAnalysis();
				if (!res) {
					JOptionPane.showMessageDialog(
						    null,
						    "Sensitivity Analysis failed",
						    "Sensitivity Analysis",
						    JOptionPane.ERROR_MESSAGE);
					this_dialog.close();
					return;
				}

				try {
					this.mySA.writeHtml();
				} catch (MinervaIndexException e1) {
					JOptionPane.showMessageDialog(this,
							e1.getMessage(), "Cannot complete Sensitivity Analysis",
							JOptionPane.ERROR_MESSAGE);
					this_dialog.close();
					return;
				}

				if (event.getSource() == this.runButton) {
					runSuccess = OpenInBrowser.main(SensitivityAnalysisHTMLWriter.PREVIEW_HTML_PATH);

				}

				if (event.getSource() == this.exportButton) {
					MinervaFileFilter filter = new MinervaFileFilter(new String[] { "html" },
							"Sensitivity Analysis Export", FileHandler.getCurrentDir());
					JFileChooser fc = new JFileChooser(".");
					fc.setFileFilter(filter);
					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

					int returnVal = fc.showSaveDialog(this);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File selfile = fc.getSelectedFile();
						String selfilepath = selfile.getAbsolutePath();
						String path = selfilepath.substring(0,
								selfilepath.lastIndexOf(File.separator) + 1);

						if (!selfilepath.endsWith(".html")) {
							selfilepath += ".html";
						}

						try {
							runSuccess = SensitivityAnalysisHTMLWriter.exportTo(
									selfilepath, path, this.mySA);
						} catch (IOException ioe) {
							return;
						}

					}
				}

				// Either outcome shows a message and then closes the window, which enables the
				// parent frames again.
				if (!runSuccess) {
					JOptionPane.showMessageDialog(
						    null,
						    "Sensitivity analysis failed",
						    "Sensitivity Analysis",
						    JOptionPane.ERROR_MESSAGE);

					setAlwaysOnTop(true);
					this_dialog.close();
					return;
				} else if (runSuccess) {
					JOptionPane.showMessageDialog(
						    null,
						    "Sensitivity analysis completed",
						    "Sensitivity Analysis", JOptionPane.INFORMATION_MESSAGE);
					setAlwaysOnTop(true);
					this_dialog.close();
					return;
				}

			}
		} else if (event.getSource() == this.cancelButton) {
			close();
			return;
		}
	}

	/**
	 * Validates the setup, copies the user's choices into the analyser, runs it and returns
	 * wasFine. When target, sources, scenarios and simulation settings are unchanged, only summary
	 * statistics are recalculated, and only if a percentile changed; for example, a second call
	 * with the same nodes but lower percentile 10 instead of 25 calls calculateSummaryStatistics
	 * alone. Otherwise the analyser is reset, given the new setup and analysed, with a progress
	 * dialog running on a separate thread.
	 */
	public boolean doAnalysis() {

		if (invalidUserSetup())
			return false;

		// Only the first sensitivity node's BN is used; on the binary path its id locates the
		// matching BN in binaryModel.
		NodeBNPair nbpair = (NodeBNPair) this.nodesSource.get(0);
		ExtendedBN sebn = nbpair.getBN();
		ExtendedBN tebn = null;

		List<NodeBNPair> newnodesSource = new ArrayList<NodeBNPair>();

		NodeBNPair target2 = null;

		// The chosen pairs refer to the copy loaded in setup, so matching pairs in binaryModel are
		// built here for resetsourcetarget later.
		if (BFSA) {

			try {
				tebn = this.binaryModel.getExtendedBN(sebn.getId());
			} catch (Exception e1) {
			}

			for (int x = 0; x < this.nodesSource.size(); x++) {
				NodeBNPair nbpair2 = (NodeBNPair) this.nodesSource.get(x);
				ExtendedNode enode = nbpair2.getNode();
				// Each chosen node is matched in the converted BN by its connNodeId, keeping the
				// user's order. The target is matched the same way below.
				ExtendedNode tnode = tebn.getExtendedNode(enode.getConnNodeId());
				NodeBNPair nbpair3 = new NodeBNPair(tebn, tnode);
				newnodesSource.add(nbpair3);
			}

			NodeBNPair target = (NodeBNPair) this.nodeTarget.get(0);

			ExtendedNode targetnode = target.getNode();

			ExtendedNode targetnodebinary = tebn.getExtendedNode(targetnode.getConnNodeId());
			target2 = new NodeBNPair(tebn, targetnodebinary);

		}

		// A plain List copy of nodesSource, in the order the user added the nodes.
		List sourceList = initNodeSourceList();

		boolean targetNodeChanged = false;

		if (targetNodeDoesNotMatchSensitivityTargetNode())
			targetNodeChanged = true;

		boolean sourceNodesChanged = false;

		// Sources count as changed when the analyser holds none or a different number of them.
		// Otherwise they are changed when any position holds a different pair object.
		sourceNodesChanged = checkForDifferentLists(sourceList, sourceNodesChanged);

		if (!sourceNodesChanged)
			sourceNodesChanged = checkIfSourceNodesChangedInSensitivityAnalyser(sourceList, sourceNodesChanged);

		boolean scenarioListChanged = false;

		// check if we have changed the scenario list
		scenarioListChanged = checkForDifferentLists(this.mySA.getScenarios(), scenarioListChanged);

		Object[] selscn = this.jListScenarioSelector.getSelectedValues();
		if (!scenarioListChanged)
			scenarioListChanged = checkIfScenarioIsDifferentInSensitivityAnalyser(selscn, scenarioListChanged);

		// The display flags are copied on every call; they do not take part in deciding whether to
		// re-run the analysis.
		this.mySA.settings.displayMean = this.jChkMean.isSelected();
		this.mySA.settings.displayMedian = this.jChkMedian.isSelected();;
		this.mySA.settings.displayVariance = this.jChkVar.isSelected();;
		this.mySA.settings.displaySD = this.jChkStdDev.isSelected();;
		this.mySA.settings.displayUpperPercentile = this.jChkUP.isSelected();;
		this.mySA.settings.displayLowerPercentile = this.jChkLP.isSelected();;

		boolean summaryStatisticsRequiresRecalculation = true;
		double dbUP = 75;
		double dbLP = 25;
		double upt, lpt;

		// Non-numeric text, including an empty field, makes parseDouble throw, so the user is told
		// and nothing is analysed. No range check is made, so for example 120 is accepted.
		try {
			dbLP = Double.parseDouble(this.lowerP.getText());
			dbUP = Double.parseDouble(this.upperP.getText());
			upt = 100;
			lpt = 0;

		} catch (Exception nfe) {
			JOptionPane.showMessageDialog(this,
					"The percentiles you have selected must be numbers.",
					"Cannot complete Sensitivity Analysis",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The tornado percentile fields are parsed separately and give the same message on
		// failure.
		try {
			upt = Double.parseDouble(this.csUpperP.getText());
			lpt = Double.parseDouble(this.csLowerP.getText());

		} catch (Exception ee) {
			JOptionPane.showMessageDialog(this,
					"The percentiles you have selected must be numbers.",
					"Cannot complete Sensitivity Analysis",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Must be checked before the call below overwrites the analyser's stored percentiles with
		// the new values.
		if (areAllPercentilesEqual(dbUP, dbLP, upt, lpt))
			summaryStatisticsRequiresRecalculation = false;

		setSensitivityAnalyerPercentiles(dbUP, dbLP, upt, lpt);

		if (areItemsUnchanged(targetNodeChanged, sourceNodesChanged, scenarioListChanged)) {
			// there has been no change to the analysis setup but
			// check whether settings require the summary statistics
			// to be recalculated

			if (summaryStatisticsRequiresRecalculation) // recalculate
				try {
					this.mySA.calculateSummaryStatistics();
				} catch (MinervaRangeException e) {
					e.printStackTrace();
					this.wasFine = false;
					return false;
				} catch (MinervaIndexException e) {
					e.printStackTrace();
					this.wasFine = false;
					return false;
				}

			// so wasFine just means we don't need to
			// re-run sensitivity analysis
			this.wasFine = true;
			return this.wasFine;
		} else {
			// setup sensitivity analyzer
			setupSensitivityAnalyser(sourceList, selscn);

			// The progress dialog is driven from its own thread while analyse runs on the calling
			// thread. It is dismissed in the finally block below.
			final ProgressBarDialog pbd = new ProgressBarDialog(
					"Sensitivity Analysis", false, this);
			Thread loadThread = new Thread(new Runnable() {
				public void run() {

					pbd.setProgressable(SensitivityAnalysisDialog.this.mySA);
					pbd.startProgress(100);

				}
			});
			loadThread.start();

			// setupSensitivityAnalyser stored pairs from the copied model. On the binary path they
			// are replaced here by the pairs mapped onto binaryModel before analysing.
			if (BFSA) {

				List newnodesSource2 = newnodesSource;
				NodeBNPair target3 = target2;

				this.mySA.resetsourcetarget(newnodesSource2, target3);

			}

			try
			{

				// The result of analyse becomes wasFine. An exception instead sets wasFine to
				// false and asks the analyser to terminate its progressable task.
				this.wasFine = this.mySA.analyse();

				// Cleared once analyse returns, whatever its result; an exception skips this.
				simulationSettingsChanged = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				this.wasFine = false;
				this.mySA.terminateProgressableTask();
			}
			finally {
				pbd.setKillDialog(true);
			}

			// When the analyser's terminateProgressableTask flag is set after the run, reset
			// clears the setup it was given.
			if (this.mySA.terminateProgressableTask)
				this.mySA.reset();
		}

		return this.wasFine;
	}

	/**
	 * Returns a new ArrayList holding the entries of nodesSource in order, so the analyser is
	 * handed a List rather than the list model.
	 */
	private List initNodeSourceList() {
		List sourceList = new ArrayList();
		for (int i = 0; i < this.nodesSource.getSize(); i++) {
			sourceList.add(this.nodesSource.get(i));
		}
		return sourceList;
	}

	/**
	 * Returns true after showing a message when the setup cannot run. The checks, in order, are:
	 * some output chosen, tornado or response curve among them, exactly one target, at least one
	 * sensitivity node, at least one scenario, a continuous target for a response curve, and a
	 * summary statistic for a continuous target. The three output flags are written into the
	 * analyser settings before the later checks, even when one of those checks then fails.
	 */
	private boolean invalidUserSetup() throws HeadlessException {

		if (!this.jToggleButtonROCAsOutput.isSelected()
				&& !this.jToggleButtonTornadoAsOutput.isSelected()
				&& !this.jToggleButtonTableAsOutput.isSelected()) {

			JOptionPane.showMessageDialog(this, "Sensitivity table, response curve or tornado graph must be selected.",
					"Cannot complete Sensitivity Analysis",
					JOptionPane.ERROR_MESSAGE);
			return true;
		}

		// count covers only the response curve and tornado toggles; for example, choosing only
		// Table passes the first check but leaves count at 0 and is rejected.
		int count = 0;
		if (this.jToggleButtonROCAsOutput.isSelected()) {
			count++;
			this.mySA.settings.outputROC = true;
		} else {
			this.mySA.settings.outputROC = false;
		}
		if (this.jToggleButtonTornadoAsOutput.isSelected()) {
			count++;
			this.mySA.settings.outputTornados = true;
		} else {
			this.mySA.settings.outputTornados = false;
		}

		if (this.jToggleButtonTableAsOutput.isSelected()) {
			this.mySA.settings.outputTables = true;
		} else {
			this.mySA.settings.outputTables = false;
		}

		if (count == 0) {
			JOptionPane.showMessageDialog(
					this,
					"You have not selected enough outputs. You must select at least one of the Tornado graph or Response Curve Options.",
					"Cannot complete Sensitivity Analysis",
					JOptionPane.ERROR_MESSAGE);
			return true;
		} else if (this.nodeTarget.size() != 1) {

			JOptionPane.showMessageDialog(this,
					"You have not selected a target node. There must be exactly one target node.",
					"Cannot complete Sensitivity Analysis",
					JOptionPane.ERROR_MESSAGE);
			return true;
		} else if (this.nodesSource.size() == 0) {

			JOptionPane.showMessageDialog(
					this,
					"You have not selected any sensitivity nodes. There must be at least one sensitivity node.",
					"Cannot complete Sensitivity Analysis",
					JOptionPane.ERROR_MESSAGE);
			return true;
		} else if (this.jListScenarioSelector.getSelectedIndices().length == 0) {

			JOptionPane.showMessageDialog(this,
					"You have not selected any scenarios. You must select at least one scenario.",
					"Cannot complete Sensitivity Analysis",
					JOptionPane.ERROR_MESSAGE);
			return true;
		}

		// check whether target is Continuous if ROC is checked

		NodeBNPair targetPair = (NodeBNPair) this.nodeTarget.get(0);

		if (this.jToggleButtonROCAsOutput.isSelected() &&
				!ExtendedNode.isRealContinuous(targetPair.getNode())) {

			JOptionPane.showMessageDialog(this,
					"Target node must be continuous type for response curve.",
					"Response curve invalid",
					JOptionPane.ERROR_MESSAGE);
			return true;
		}

		// A continuous target needs at least one of the six statistic checkboxes ticked; each one
		// maps to a display flag in the analyser settings.
		if (ExtendedNode.isRealContinuous(targetPair.getNode()) &&
				!this.jChkMean.isSelected() &&
				!this.jChkMedian.isSelected() &&
				!this.jChkVar.isSelected() &&
				!this.jChkStdDev.isSelected() &&
				!this.jChkUP.isSelected() &&
				!this.jChkLP.isSelected()) {

			JOptionPane.showMessageDialog(this,
					"Your target node is a Continuous node. You must select at least one of the summary statistics.",
					"No summary statistic selected",
					JOptionPane.ERROR_MESSAGE);
			return true;
		}

		return false;
	}

	/**
	 * Compares the size of the given list with the analyser's getSources(), and a null source list
	 * counts as different. Otherwise the incoming flag is returned unchanged.
	 */
	private boolean checkForDifferentLists(List sourceList, boolean sourceNodesChanged) {
		if (this.mySA.getSources() == null) {
			sourceNodesChanged = true;
		} else if (this.mySA.getSources().size() != sourceList.size()) {
			sourceNodesChanged = true;
		}
		return sourceNodesChanged;
	}

	/**
	 * Walks the analyser's stored sources by index and compares each by reference with the same
	 * position in sourceList. Callers run it only after the sizes have matched, so the indices
	 * stay in range.
	 */
	private boolean checkIfSourceNodesChangedInSensitivityAnalyser(List sourceList, boolean sourceNodesChanged) {
		for (int i = 0; i < this.mySA.getSources().size(); i++) {
			NodeBNPair existingSource = (NodeBNPair) this.mySA.getSources().get(i);
			NodeBNPair newSource = (NodeBNPair) sourceList.get(i);
			if (existingSource != newSource) {
				sourceNodesChanged = true;
				break;
			}
		}
		return sourceNodesChanged;
	}

	/**
	 * The tornado pair comes from the continuous node sensitivity fields, and the other pair from
	 * the summary statistic fields.
	 */
	private void setSensitivityAnalyerPercentiles(double dbUP, double dbLP, double upt, double lpt) {
		this.mySA.settings.upperPercentile = dbUP;
		this.mySA.settings.lowerPercentile = dbLP;
		this.mySA.settings.upperPercentileTornado = upt;
		this.mySA.settings.lowerPercentileTornado = lpt;
	}

	/**
	 * reset clears the analyser first; then the target, the sources and each selected scenario are
	 * set, in selection order.
	 */
	private void setupSensitivityAnalyser(List sourceList, Object[] selscn) {
		this.mySA.reset();
		this.mySA.setTarget((NodeBNPair) this.nodeTarget.get(0));
		this.mySA.setSources(sourceList);
		for (int i = 0; i < selscn.length; i++) {
			this.mySA.addScenario((Scenario) selscn[i]);
		}
	}

	/**
	 * Renders an ExtendedNode as its text followed by its connNodeId in brackets, and any other
	 * value by toString. Selected cells use the list's selection colours with a darker border;
	 * others are black on white.
	 */
	class CustomCellRenderer extends JLabel implements ListCellRenderer {
		public CustomCellRenderer() {
			setOpaque(true);
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

			if (value instanceof ExtendedNode) {
				ExtendedNode enode = (ExtendedNode) value;
				setText(enode.toString() + "  [" + enode.getConnNodeId() + "]");
			} else {
				setText(value.toString());
			}

			if (isSelected) {

				setBorder(new LineBorder(list.getSelectionBackground()
						.darker()));
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBorder(new LineBorder(Color.white));
				setBackground(Color.white);
				setForeground(Color.black);
			}

			return this;
		}
	}

	/**
	 * Runs on every scenario selection change. It rebuilds the available list for the selected BN,
	 * leaving out chosen pairs and nodes observed in any selected scenario. It then removes from
	 * the target and sensitivity lists any pair observed in a selected scenario. Removed pairs are
	 * not returned to the available list, because being observed keeps them out of it anyway.
	 */
	public void valueChanged(ListSelectionEvent event) {

		if (event.getSource() == this.jListScenarioSelector) {

			Object[] selscn = this.jListScenarioSelector.getSelectedValues();
			// With no risk objects loaded there is no BN to list nodes from.
			if (this.extendedBNs.getSize() == 0)
				return;

			this.nodesAvailableInBN.removeAllElements();

			ExtendedBN selEBN = (ExtendedBN) this.extendedBNs.getSelectedItem();

			List enodes = selEBN.getExtendedNodes();

			for (int i = 0; i < enodes.size(); i++) {
				ExtendedNode enode = (ExtendedNode) enodes.get(i);
				NodeBNPair nbpair = new NodeBNPair(selEBN, enode);

				if (!this.nodesSource.contains(nbpair)
						&& !this.nodeTarget.contains(nbpair)) {

					boolean observationExists = false;

					for (int j = 0; j < selscn.length; j++) {
						Scenario scn = (Scenario) selscn[j];
						try {
							Observation obs = scn.getObservation(selEBN.getId(),
									enode.getId());
							if (obs != null) {
								observationExists = true;
							}
						} catch (ObservationNotFoundException onfe) {
						}
					}

					if (!observationExists)
						this.nodesAvailableInBN.addElement(nbpair);
				}
			}

			// Second pass: for each selected scenario, chosen pairs that have an observation in it
			// are removed from the target and sensitivity lists.
			for (int j = 0; j < selscn.length; j++) {
				Scenario scn = (Scenario) selscn[j];

				for (int i = 0; i < this.nodeTarget.size(); i++) {
					NodeBNPair nbpair = (NodeBNPair) this.nodeTarget.get(i);
					ExtendedNode enode = nbpair.getNode();
					ExtendedBN ebn = nbpair.getBN();
					try {
						Observation obs = scn.getObservation(ebn.getId(),
								enode.getId());
						if (obs != null) {

							// Stepping i back keeps the loop on the entry that shifted into the
							// freed slot.
							this.nodeTarget.remove(i);
							i--;
						}
					} catch (ObservationNotFoundException onfe) {

					}
				}

				for (int i = 0; i < this.nodesSource.size(); i++) {
					NodeBNPair nbpair = (NodeBNPair) this.nodesSource.get(i);
					ExtendedNode enode = nbpair.getNode();
					ExtendedBN ebn = nbpair.getBN();
					try {
						Observation obs = scn.getObservation(ebn.getId(),
								enode.getId());
						if (obs != null) {
							// For example, with sources A, B and C and B observed, B is removed at
							// index 1 and i drops to 0. The loop then moves to index 1, where C
							// now sits, so C is still checked.
							this.nodesSource.remove(i);
							i--;
						}
					} catch (ObservationNotFoundException onfe) {
					}
				}
			}

		}
	}

	/**
	 * Detaches from the original model before disposing, so its events no longer rebuild a closed
	 * window. Calling dispose alone does not enable the parent frames again; close() does both.
	 */
	public void dispose() {
		if (this.originalModel != null) {
			this.originalModel.removeModelListener(this);
		}

		super.dispose();
	}

	/**
	 * Any change to the original model rebuilds the dialog from scratch through setup, discarding
	 * the user's current choices. The listener is removed first because setup adds it again, which
	 * keeps it from being registered twice.
	 */
	public void modelChanged(ModelEvent ebne) {
		if (this.originalModel != null) {
			this.originalModel.removeModelListener(this);
		}

		setup((Model) ebne.getSource());

	}

	/**
	 * Propagation events need no response in this window.
	 */
	public void modelInconsistentEvidencePropagated(ModelEvent ebne) {

	}

	public void modelPropagationFinished(ModelEvent me,
			boolean completionSuccessful) {

	}

	public void modelPropagationStarting(ModelEvent me) {

	}

	/**
	 * Enables or disables the parent frame, the parent dialog when one is set, and the main
	 * application frame if an instance exists. While they are disabled, only this window takes
	 * input.
	 */
	private void setParentsEnabled(boolean enabled) {

		if (this.parentD != null) {
			this.parentD.setEnabled(enabled);
		}

		if (this.parent != null)
			this.parent.setEnabled(enabled);

		if (MinervaMainFrame.getInstance() != null)
			MinervaMainFrame.getInstance().setEnabled(enabled);

	}

	/**
	 * Used by the Exit button, window closing and the ends of Run and Export. The parent frames
	 * are enabled again before the window is disposed.
	 */
	public void close() {
		setParentsEnabled(true);
		dispose();

	}
}

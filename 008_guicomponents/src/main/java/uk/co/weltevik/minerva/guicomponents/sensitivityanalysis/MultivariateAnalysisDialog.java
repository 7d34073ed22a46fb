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
import uk.co.weltevik.minerva.util.model.NodeBNPair;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * A GUI class for the Multivariate Analyzer.
 * 
 * It is also a ModelListener.
 */
public class MultivariateAnalysisDialog extends JFrame implements ActionListener, ListSelectionListener, ModelListener {

	public static boolean runSuccess = false;

	/**
	 * Store location of ValsaFen default directory
	 */
	static final String APPLICATION_DIRECTORY = System.getProperty("user.home") + System.getProperty("file.separator") + "ValsaFen";
	/**
	 * Set frame title
	 */
	static String title = "Multivariate Analysis";

	/**
	 * Record if pressed Start and no exceptions or errors were thrown.
	 */
	public static boolean wasFine = false;

	public static boolean simulationSettingsChanged = false;
	/**
	 * Stores all ExtendedBN's collected in the incoming Model.
	 */
	DefaultComboBoxModel extendedBNs = new DefaultComboBoxModel();

	/**
	 * Stores all Scenario's collected in the incoming Model.
	 */
	DefaultListModel scenarios = new DefaultListModel();

	JComboBox jComboBoxExtendedBNSelector;

	/**
	 * Mean for each continuous node
	 */
	JCheckBox jChkMean;

	/**
	 * Median for each continuous node
	 */
	JCheckBox jChkMedian;

	/**
	 * Variance for each continuous node
	 */
	JCheckBox jChkStdDev;

	/**
	 * Spearman coefficient
	 */
	JCheckBox jChkUP;

	/**
	 * Pearson coefficient
	 */
	JCheckBox jChkLP;

	/**
	 * joint distribution
	 */
	JCheckBox jChkjoint;

	JList jListScenarioSelector;

	/**
	 * Stores NodeBNPair instances of the non-observed nodes from the BN.
	 */
	DefaultListModel nodesAvailableInBN = new DefaultListModel();
	JList jListNodesAvailableInBN;

	/**
	 * Stores the source nodes.
	 */
	DefaultListModel nodesSource = new DefaultListModel();

	/**
	 * Query nodes.
	 */
	static List querynodes = new ArrayList();

	/**
	 * Path of the temporary model copy.
	 */
	String path_temp = Environment.TEMPORARY_DIRECTORY_AR + "temp.cmp";
	String path_original = Environment.VALSAFEN_HOME_DIRECTORY + "Original.cmp";
	String path_ma = Environment.VALSAFEN_HOME_DIRECTORY + "MultivariateAnalysis.cmp";

	JList jListNodesSource;

	/**
	 * Stores the target node.
	 */
	DefaultListModel nodeTarget = new DefaultListModel();
	JList jListNodeTarget;

	JButton jButtonMoveToNodesTarget = new JButton(">");
	JButton jButtonMoveFromNodesTarget = new JButton("<");

	JButton jButtonMoveToNodeSource = new JButton(">");
	JButton jButtonMoveFromNodeSource = new JButton("<");

	JToggleButton jToggleButtonTableAsOutput = new JToggleButton();
	JToggleButton jToggleButtonROCAsOutput = new JToggleButton();
	JToggleButton jToggleButtonTornadoAsOutput = new JToggleButton();

	/**
	 * Menu bar.
	 */

	JMenuBar menuBar;
	/**
	 * Options submenu.
	 */
	JMenu optionsMenu;
	/**
	 * Settings menu item that opens the settings dialog.
	 */
	JMenuItem settingsMenuItem; // used for sensitivity analysis defaults
	/**
	 * Used to access the simulation settings for this analysis.
	 */
	JMenuItem simulationSettings;
	/**
	 * Table format menu item.
	 */
	JMenuItem tableSettings;
	/**
	 * Used to cancel the dialog call.
	 */
	JButton cancelButton = new JButton("Exit");
	/**
	 * Used to run the algorithm.
	 */
	JButton runButton = new JButton("Run & Export");

	/**
	 * Instance of main analyzsis class.
	 */
	MultivariateAnalyzer myMA;

	/**
	 * JFrame object of the parent frame
	 */
	JFrame parent;

	/**
	 * Dialog icon image.
	 */
	Image icon;

	/**
	 * originalModel stores the incoming Model.
	 */
	private Model originalModel;
	
	public Model binaryModel;

	/**
	 * Determine if the model needs to be recalculated due to changes in the user settings.
	 */
	boolean modelRequiresUpdate = false;

	/**
	 * initialise sensitivity analysis defaults
	 */
	public static ObjectDefaults saDefaults = new ObjectDefaults();

	private JDialog parentD;
	// stores the main frame checker while this dialog is open
	final String mmf_checker;

	public MultivariateAnalysisDialog(JFrame frame) {

		super();

		parent = frame;

		// Model.SMA is global and stays true until close resets it.
		Model.SMA = true;
		
		// clears the main frame checker while the dialog is open; restored on close
		mmf_checker = MinervaMainFrame.checker;

		MinervaMainFrame.checker = null;

		setTitle(title); // sets minerva title
		// The window close button is routed to close through the window listener below, so the
		// parent frames are always re-enabled.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); // do nothing on close

		final MultivariateAnalysisDialog dialog = this;
		addWindowListener(new WindowListener() { // add window listener to ensure the parents disabled state is changed if
													// the dialog is forcefully closed

			public void windowOpened(WindowEvent e) {
			}

			public void windowClosing(WindowEvent e) {
				dialog.close();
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

		// Disables the given parent and the main frame, making this frame act as modal until close
		// runs.
		setParentsEnabled(false);

		String iconImageName = "images/maicon.jpg";
		icon = Toolkit.getDefaultToolkit().createImage(getClass().getResource(iconImageName));
		setIconImage(icon);
		// Build the panels and place them in frame.

		jbInit();
	}

	void jbInit() {

		// Initialize menus
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		optionsMenu = new JMenu("Options");

		simulationSettings = new JMenuItem("Simulation Settings");
		simulationSettings.addActionListener(this);
		optionsMenu.add(simulationSettings);

		menuBar.add(optionsMenu);

		// Add listeners to the buttons
		jButtonMoveToNodeSource.addActionListener(this);
		jButtonMoveFromNodeSource.addActionListener(this);
		jButtonMoveToNodesTarget.addActionListener(this);
		jButtonMoveFromNodesTarget.addActionListener(this);

		jComboBoxExtendedBNSelector = new JComboBox(extendedBNs);
		jComboBoxExtendedBNSelector.addActionListener(this);

		jListScenarioSelector = new JList(scenarios);
		jListScenarioSelector.setVisibleRowCount(2);
		jListScenarioSelector.addListSelectionListener(this);
		JScrollPane jScrollPaneScenarioSelector = new JScrollPane();
		jScrollPaneScenarioSelector.setViewportView(jListScenarioSelector);

		JScrollPane jScrollPaneNodesAvailableInBN = new JScrollPane();
		// The sorted wrapper keeps the display ordered; elements are added and removed through the
		// underlying nodesAvailableInBN model.
		jListNodesAvailableInBN = new JList(new SortedListModel(nodesAvailableInBN));
		jScrollPaneNodesAvailableInBN.setViewportView(jListNodesAvailableInBN);

		// Add action listeners to all buttons
		cancelButton.addActionListener(this);
		runButton.addActionListener(this);

		// Construct all necessary panels.

		// Panel used to display the BN nodes.
		JPanel left = new JPanel();
		left.setLayout(new BoxLayout(left, BoxLayout.LINE_AXIS));
		left.add(jScrollPaneNodesAvailableInBN);

		// Level 2 panels
		// Create the panel in which the ebn selector combo panel is added.
		JPanel eBNSelPan = new JPanel(new BorderLayout());
		eBNSelPan.add(jComboBoxExtendedBNSelector);
		eBNSelPan.setBorder(BorderFactory.createCompoundBorder(createBorderForLevel2Objects("Select Risk Object"), eBNSelPan.getBorder()));

		jScrollPaneScenarioSelector.setBorder(BorderFactory.createCompoundBorder(createBorderForLevel2Objects("Select Scenario"),
				jScrollPaneScenarioSelector.getBorder()));

		GridLayout gl = new GridLayout(1, 2);
		// Panel for selecting the source and target nodes.
		JPanel jPanelSourceTargetSelection = new JPanel(gl);
		jPanelSourceTargetSelection.add(left);
		jPanelSourceTargetSelection.add(initButtonsSourceTargetSelection());
		jPanelSourceTargetSelection.setBorder(createBorderForLevel2Objects("Select Target Nodes"));

		// Level 2 panels end.

		// Panel holding all the selection controls
		JPanel selectionsPanel = new JPanel(new GridBagLayout());
		// Now use gridblagconstraints to place all the panels and add them.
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

		selectionsPanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EmptyBorder(3, 3, 3, 3), "Setup",
				TitledBorder.LEFT, TitledBorder.ABOVE_TOP, new java.awt.Font("Tahoma", Font.BOLD, 14), java.awt.Color.BLUE));

		JPanel titlePanel = new JPanel();
		JLabel titlelabel = new javax.swing.JLabel(title);
		titlelabel.setFont(new java.awt.Font("Tahoma", 1, 16));
		titlePanel.add(titlelabel);

		// Place the selection panel above the output options.

		JPanel sensitivityPanel = new JPanel(new BorderLayout());
		sensitivityPanel.add(selectionsPanel, BorderLayout.CENTER);
		sensitivityPanel.add(initOutputOptionsPanel(), BorderLayout.SOUTH);

		// overall
		JPanel overall = new JPanel(new BorderLayout());
		overall.add(titlePanel, BorderLayout.NORTH);
		overall.add(sensitivityPanel, BorderLayout.CENTER);
		overall.add(initButtonsLowerRunExport(), BorderLayout.SOUTH);

		getContentPane().add(overall);
	}

	private Border createBorderForLevel2Objects(String label) {
		TitledBorder tb = new TitledBorder(new EmptyBorder(0, 0, 0, 0), label, TitledBorder.LEFT, TitledBorder.TOP,
				new java.awt.Font("", 1, 12), java.awt.Color.black);
		return tb;
	}

	private JPanel getContinuousNodeSensitivitySettings() {
		JPanel cnssPanel = new JPanel();
		GridLayout gl = new GridLayout(1, 2);
		cnssPanel.setLayout(gl);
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

	/**
	 * This method creates and initialises the panel used for the summary statistics options.
	 * 
	 * @return Panel used for the analysis options.
	 */
	private JPanel getContinuousNodeOptions() {

		GridLayout gl = new GridLayout(4, 2);
		JPanel contNodeSelPanel = new JPanel(gl);
		JPanel contNodePanel = new MinMaxPanel("Summary Statistics", contNodeSelPanel);

		jChkMean = new JCheckBox("Mean");
		contNodeSelPanel.add(jChkMean);

		jChkMedian = new JCheckBox("Median");
		contNodeSelPanel.add(jChkMedian);

		jChkStdDev = new JCheckBox("Variance");
		contNodeSelPanel.add(jChkStdDev);
		

		jChkLP = new JCheckBox("Pearson Coefficient");
		contNodeSelPanel.add(jChkLP);
		

		jChkUP = new JCheckBox("Spearman Coefficient");
		contNodeSelPanel.add(jChkUP);
		

		jChkjoint = new JCheckBox("Joint Distribution");
		contNodeSelPanel.add(jChkjoint);
		
		return contNodePanel;
	}

	/**
	 * This method creates and initialises the panel used for the run and export buttons at the bottom.
	 * 
	 * @return Panel used for the run and export buttons at the bottom.
	 */
	public JPanel initButtonsLowerRunExport() {

		JPanel jPanelLowerRunExportButtons = new JPanel();
		jPanelLowerRunExportButtons.add(runButton);
		jPanelLowerRunExportButtons.add(cancelButton);

		return jPanelLowerRunExportButtons;
	}

	/**
	 * This method creates and initialises the panel used to display the source and target buttons.
	 * 
	 * @return Panel used to display the source and target buttons.
	 */
	public JPanel initButtonsSourceTargetSelection() {

		JScrollPane jScrollPaneNodesSource = new JScrollPane();
		jListNodesSource = new JList(new SortedListModel(nodesSource));
		jListNodesSource.setVisibleRowCount(5);
		jScrollPaneNodesSource.setViewportView(jListNodesSource);

		JScrollPane jScrollPaneNodeTarget = new JScrollPane();
		// Not sorted, unlike the other node lists.
		jListNodeTarget = new JList(nodeTarget);
		jListNodeTarget.setVisibleRowCount(1);
		jScrollPaneNodeTarget.setViewportView(jListNodeTarget);

		// Define panel containing buttons used to move node from source list to target one and vice versa.
		JPanel targetButtonsPanel = new JPanel();
		targetButtonsPanel.setBorder(new EmptyBorder(0, 3, 0, 3));
		targetButtonsPanel.setLayout(new BoxLayout(targetButtonsPanel, BoxLayout.PAGE_AXIS));
		targetButtonsPanel.add(jButtonMoveToNodeSource);
		targetButtonsPanel.add(Box.createVerticalStrut(1));
		targetButtonsPanel.add(jButtonMoveFromNodeSource);

		JPanel sourceButtonsPanel = new JPanel();
		sourceButtonsPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
		sourceButtonsPanel.setLayout(new BoxLayout(sourceButtonsPanel, BoxLayout.Y_AXIS));
		sourceButtonsPanel.add(jButtonMoveToNodesTarget);
		sourceButtonsPanel.add(Box.createVerticalStrut(1));
		sourceButtonsPanel.add(jButtonMoveFromNodesTarget);

		// Panel containing i/o list of nodes
		JPanel sourceListsPanel = new JPanel(new BorderLayout());
		JLabel sensLabel = new JLabel("Target Nodes");
		sensLabel.setSize(2, sensLabel.getHeight());
		sourceListsPanel.add(sensLabel, BorderLayout.NORTH);
		sourceListsPanel.add(jScrollPaneNodesSource);

		JPanel sourceSectionPanel = new JPanel(new BorderLayout());
		sourceSectionPanel.add(sourceButtonsPanel, BorderLayout.WEST);
		sourceSectionPanel.add(sourceListsPanel);

		JPanel middle = new JPanel();
		middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));

		middle.add(sourceSectionPanel);

		return middle;

	}

	/**
	 * This method creates and initialises the panel used for output options.
	 * 
	 * @return Panel used for output options.
	 */
	public JPanel initOutputOptionsPanel() {

		JPanel jPanelOutputOptions = new JPanel();

		return jPanelOutputOptions;
	}

	/**
	 * Setup method acts at the constructor for this class.
	 * 
	 * @param m
	 *            The incoming Model.
	 */
	public void setup(Model m) {
		originalModel = m;

		// work on a temporary copy of the model
		try {
			// The dialog lists and the analyser use a reloaded copy of the model, while the
			// listener and the CSV export use the original. If saving fails, m stays the original
			// model.
			String temp_dir = FileHandler.generateRandomTempPath(true);
			String temp_file = FileHandler.generateRandomFileName(temp_dir, "multivariate_", "cmp", true, true);
			path_temp = temp_dir + temp_file;

			m.save(path_temp);
			m = Model.load(path_temp);
		} catch (FileHandlingException e) {
			e.printStackTrace(Environment.err());
		}

		// Registered on the original model, not on the copy.
		originalModel.addModelListener(this);

		// Build the scenario list from the model scenario list.

		ScenarioList scenarioList = m.getScenarioList();
		List scnList = scenarioList.getScenarios();
		scenarios.clear();
		for (int i = 0; i < scnList.size(); i++) {
			Scenario scn = (Scenario) scnList.get(i);
			scenarios.addElement(scn);
		}

		// Selecting the first scenario fires valueChanged; the ExtendedBN list is still empty at
		// that point, so that call returns early.
		if (scnList.size() > 0) {
			jListScenarioSelector.setSelectedIndex(0);
		}

		// Init three nodelists.
		nodesAvailableInBN.clear();
		nodesSource.clear();
		nodeTarget.clear();

		extendedBNs.removeAllElements();

		ExtendedBNList ebnList = m.getExtendedBNList();

		for (int i = 0; i < ebnList.size(); i++) {
			ExtendedBN ebn = ebnList.getExtendedBNAtIndex(i);
			extendedBNs.addElement(ebn);
		}

		// Selecting index 0 fires actionPerformed, which fills the available node list for the
		// first BN.
		if (extendedBNs.getSize() > 0) {
			jComboBoxExtendedBNSelector.setSelectedIndex(0);
		}

		myMA = new MultivariateAnalyzer(m, path_original, path_ma);

		// Read before setSize, so the location below uses the earlier size. setLocationRelativeTo
		// then centres the frame and overrides that location.
		Dimension frameSize = this.getSize();
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();

		Double screenWidth = new Double(dimension.getWidth());
		Double screenHeight = new Double(dimension.getHeight());

		// Resize dialog depending on screen resolution...
		if (screenWidth > 1680) {
			this.setSize(750, 800);
		} else if (screenWidth > 1080 && screenWidth <= 1680) {
			this.setSize(750, 750);
		} else
			this.setSize(750, 750);

		if (screenWidth > 1080) {
			this.setLocation(((dimension.width - frameSize.width) / 4), 100);
		} else {
			this.setLocation(((dimension.width - frameSize.width) / 4), 0);
		}

		this.setLocationRelativeTo(null);

		this.setVisible(true);

	}

	/**
	 * Clear method is called when to clear the scenarios and nodes.
	 */
	public void clear() {
		extendedBNs.removeAllElements();

		nodeTarget.removeAllElements();
		nodesSource.removeAllElements();
		nodesAvailableInBN.removeAllElements();
	}

	/**
	 * Called when the risk object combo box is modified, a menu item is chosen or a button is pressed.
	 * 
	 * @param event
	 *            The action performed.
	 */
	public void actionPerformed(ActionEvent event) {

		ExtendedBN ebn = ((ExtendedBN) jComboBoxExtendedBNSelector.getSelectedItem());

		// Used to modify the table format settings.
		if (event.getSource() == tableSettings) {
			GenericDialogGC dialog = new GenericDialogGC();
			dialog.setCurrentPlugin(0);
			dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));

		}
		// Used to modify the sensitivity analysis defaults.
		else if (event.getSource() == settingsMenuItem) {

			PluginSensitivityAnalysisDefaults plugin = new PluginSensitivityAnalysisDefaults(saDefaults, false);
			// open new dialog and add this plugin
			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin, false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));

		}
		// Used to modify the simulation settings, that are used for
		// this analysis only.
		else if (event.getSource() == simulationSettings) {
			PluginMultivariateSimulationSettings plugin = new PluginMultivariateSimulationSettings(myMA.getConnectedModel(), myMA);
			// open new dialog and add this plugin
			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin, false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));

		}
		// Process if the user changes the ExntededBn in the select
		// extendedBN combo.
		// Cancel the event if no ExtendedBN present.
		else if (event.getSource() == jComboBoxExtendedBNSelector) {
			if (ebn == null) {
				return;
			}

			// When a modified ExtendedBn object is selected, set the nodes
			// available in the BN accordingly. Ensure that is removed from
			// source and target nodelists. Also if a scenario has been
			// added remove any of those
			// nodes already used in it.

			nodesAvailableInBN.removeAllElements();

			List enodes = ebn.getExtendedNodes();

			for (int i = 0; i < enodes.size(); i++) {

				ExtendedNode enode = (ExtendedNode) enodes.get(i);

				NodeBNPair nbpair = new NodeBNPair(ebn, enode);

				if (!nodesSource.contains(nbpair)) {
					if (!nodeTarget.contains(nbpair)) {
						boolean observationExists = false;
						// Skip node if observation already exists for any
						// scenario.

						Object selscn[] = jListScenarioSelector.getSelectedValues();
						for (int j = 0; j < selscn.length; j++) {
							Scenario scn = (Scenario) selscn[j];
							try {
								Observation obs = scn.getObservation(ebn.getId(), enode.getId());
								if (obs != null) {
									observationExists = true;
								}
							} catch (ObservationNotFoundException e) {
								; // No observation found.
							}
						}

						if (!observationExists) {
							// Nodes whose connected id contains "new_node_" are never offered. The
							// scenario-selection path in valueChanged does not apply this filter.
							if (!nbpair.getNode().getConnNodeId().contains("new_node_")) {
								nodesAvailableInBN.addElement(nbpair);
							}
						}
					}
				}
			}
		}

		else if (event.getSource() == jButtonMoveToNodeSource) {

			if (jListNodesAvailableInBN.getSelectedIndex() != -1) {

				NodeBNPair nbpair = (NodeBNPair) jListNodesAvailableInBN.getSelectedValue();

				nodesAvailableInBN.removeElement(nbpair);
				nodeTarget.addElement(nbpair);

			}
		}

		else if (event.getSource() == jButtonMoveFromNodeSource) {

			// A node can be moved back only while the target list holds exactly one entry.
			if (nodeTarget.size() == 1) {
				if (jListNodeTarget.getSelectedIndex() != -1) {

					NodeBNPair nbpair = (NodeBNPair) jListNodeTarget.getSelectedValue();

					nodeTarget.removeElement(nbpair);

					// The node returns to the available list only when its BN is the one currently
					// shown; otherwise it simply leaves the target list.
					if (ebn == nbpair.getBN()) { // Move back as we are on
													// the same BN page.
						nodesAvailableInBN.addElement(nbpair);
					}

				}
			}
		}

		else if (event.getSource() == jButtonMoveToNodesTarget) {

			if (jListNodesAvailableInBN.getSelectedIndex() != -1) {

				Object[] selValues = jListNodesAvailableInBN.getSelectedValues();

				for (int i = 0; i < selValues.length; i++) {

					NodeBNPair nbpair = (NodeBNPair) selValues[i];

					nodesAvailableInBN.removeElement(nbpair);
					nodesSource.addElement(nbpair);

				}
			}
		}

		else if (event.getSource() == jButtonMoveFromNodesTarget) {

			if (jListNodesSource.getSelectedIndex() != -1) {

				Object[] selValues = jListNodesSource.getSelectedValues();

				for (int i = 0; i < selValues.length; i++) {
					NodeBNPair nbpair = (NodeBNPair) selValues[i];

					nodesSource.removeElement(nbpair);

					if (ebn == nbpair.getBN()) { // Move back as we are on
													// the same Bn page.
						nodesAvailableInBN.addElement(nbpair);
					}

				}

			}
		} else if (event.getSource() == runButton) {

			final MultivariateAnalysisDialog this_dialog = this;

			this.runSuccess = true;
			
			try {
				// Both snapshot files get fresh random temp paths on every run and are removed
				// when the JVM exits, not when the dialog closes.
				path_original = FileHandler.generateRandomTempPath(true) + "Original.cmp";

				originalModel.save(path_original);

				File filePathToDeleteOnExit = new File(path_original);
				filePathToDeleteOnExit.deleteOnExit();

				path_ma = FileHandler.generateRandomTempPath(true) + "MultivariateAnalysis.cmp";


				originalModel.save(path_ma);

				File filePathToDeleteOnExit1 = new File(path_ma);
				filePathToDeleteOnExit1.deleteOnExit();

	        } catch (Exception e) {
	        	e.printStackTrace(Environment.err());
	        }
			
			// The return value is discarded.
			myMA.getConnectedModel();
			if (Model.BINARY_FACTORIZATION) {

				// Check the expressions of this BN and its ancestors
				try {
					boolean expressionOK = true;
					// The selected BN is appended after its ancestors so the expressions of the
					// whole chain are checked together.
					List<ExtendedBN> ebns = originalModel.getAncestorExtendedBNsThatRequireRecalculation(ebn);
					ebns.add(ebn);
					expressionOK = originalModel.checkExpressions(ebns);
					
					if (!expressionOK) {
						// A failed expression check aborts the run before any conversion. An
						// exception here is only printed and the run continues.
						wasFine = false;
						return;
			
					}
					// The converter reads the original path recorded here, so it must be set
					// before BinaryBNConverter is created.
					originalModel.setOriginalBFModelPath(path_original);
				} catch (Exception e) {
					
					e.printStackTrace(Environment.err());
				}

				ProgressBarDialog pbd = new ProgressBarDialog("Multivariate Analyzer Preparing...", false, this);
				

				final BinaryBNConverter converter = new BinaryBNConverter(originalModel);

				List extendedBNTouse = new ArrayList();
				
				Model myModel =  originalModel;
				Boolean[] factorizeFlag = null;
				
				// all BNs
				if(!myMA.Localflag && !myMA.LocalAncestorflag){

					factorizeFlag = new Boolean[originalModel.getExtendedBNList().size()];

					for (int i = 0; i < factorizeFlag.length; i++) {
						factorizeFlag[i] = true;
					}

					for ( int j =0; j < originalModel.getExtendedBNList().size();j++) {

						ExtendedBN exbn = null;

						try {
							exbn = originalModel.getExtendedBNList().getExtendedBNAtIndex(j);


						} catch (Exception e) {

						}


						// If the lookup throws, null is added, which keeps the list aligned with
						// the flag array.
						extendedBNTouse.add(exbn);

					}


					// local only 
				}
				else if(myMA.Localflag && !myMA.LocalAncestorflag){

					factorizeFlag = new Boolean[1];

					for (int i = 0; i < factorizeFlag.length; i++) {
						factorizeFlag[i] = true;
					}

					ExtendedBN qebn = (ExtendedBN) jComboBoxExtendedBNSelector.getSelectedItem();


					extendedBNTouse.add(qebn);


				}else if(!myMA.Localflag && myMA.LocalAncestorflag){

					// local BN with its parent BNs

					ExtendedBN qebn = (ExtendedBN) jComboBoxExtendedBNSelector.getSelectedItem();



					try {
						// On failure the list stays empty and only the selected BN is converted.
						extendedBNTouse = originalModel.getParentExtendedBNs(qebn);
					} catch (Exception e) {


					}


					extendedBNTouse.add(qebn);
					// Sized after the selected BN is appended, so there is one flag per BN to
					// convert. For example, 2 parents plus the selected BN gives 3 flags.
					factorizeFlag = new Boolean[extendedBNTouse.size()];

					for (int i = 0; i < factorizeFlag.length; i++) {
						factorizeFlag[i] = true;
					}


				}
				final List extendedBNTouse2 = extendedBNTouse;
				final Boolean[] factorizedFlag2 = factorizeFlag;

				// Conversion runs off the event thread so the progress dialog can repaint. The
				// handler returns at once, so everything after the conversion, including the
				// result message and close, happens on this worker thread.
				new Thread(new Runnable() {
					public void run() {

						pbd.setProgressable(converter);
						pbd.startProgress(10);

						try {

							converter.convertBNList(extendedBNTouse2, myModel, factorizedFlag2);

							// Only reached if convertBNList did not throw; after a failed
							// conversion or load the run is reported as failed and stops.
							binaryModel = Model.load(originalModel.getFactorizedBFModelPath());


						} catch (Exception e) {
							e.printStackTrace(Environment.err());
							this_dialog.setAlwaysOnTop(false);
							JOptionPane.showMessageDialog(null, "Multivariate analysis failed", "Multivariate Analysis", JOptionPane.ERROR_MESSAGE);
							this_dialog.close();
							return;
						} finally {
							pbd.setKillDialog(true);
							
						}
						
						
						myMA = new MultivariateAnalyzer(binaryModel, path_original, path_ma);
						myMA.getConnectedModel();
						
						// The global factorization flag is switched off before the analysis so
						// doAnalysis works on the already converted model, and switched back on
						// as soon as the analysis ends.
						Model.BINARY_FACTORIZATION = false;
						try {
							runSuccess = doAnalysis();
						} finally {
							Model.BINARY_FACTORIZATION = true;
						}
						
						// runSuccess is a boolean, so exactly one of these two branches runs and
						// the dialog is always closed here.
						if (!runSuccess) {
							this_dialog.setAlwaysOnTop(false);
							JOptionPane.showMessageDialog(null, "Multivariate analysis failed", "Multivariate Analysis", JOptionPane.ERROR_MESSAGE);
							this_dialog.close();
							return;
						}else if (runSuccess) {
							
							this_dialog.setAlwaysOnTop(false);
							JOptionPane.showMessageDialog(null, "Multivariate analysis completed", "Multivariate Analysis",
									JOptionPane.INFORMATION_MESSAGE);
							this_dialog.close();
							return;
						}

						myMA.getConnectedModel();
						
						Model.BINARY_FACTORIZATION = true;
					}
				}).start();
				return;
			}
			// Check the expressions of this BN and its ancestors
			try {
				boolean expressionOK = true;
				List<ExtendedBN> ebns = originalModel.getAncestorExtendedBNsThatRequireRecalculation(ebn);
				ebns.add(ebn);
				expressionOK = originalModel.checkExpressions(ebns);
				
				if (!expressionOK) {
					wasFine = false;
					return;
		
				}
			} catch (Exception e) {
				
				e.printStackTrace(Environment.err());
			}
			runSuccess = doAnalysis();
			
			if (!runSuccess) {
				JOptionPane.showMessageDialog(null, "Multivariate analysis failed", "Multivariate Analysis", JOptionPane.ERROR_MESSAGE);
				setAlwaysOnTop(true);
				this_dialog.close();
				return;
			}else if (runSuccess) {
				
				JOptionPane.showMessageDialog(null, "Multivariate Analysis completed", "Multivariate Analysis",
						JOptionPane.INFORMATION_MESSAGE);
				setAlwaysOnTop(true);
				this_dialog.close();
				return;
			}
		} else if (event.getSource() == cancelButton) {
			close(); // Stops the dialog without saving.

		} else if (event.getSource() == "export for examin") {
			MinervaFileFilter filter = new MinervaFileFilter(new String[] { "html" }, "Mul Analysis Export", FileHandler
					.getCurrentDir());
			JFileChooser fc = new JFileChooser(".");
			fc.setFileFilter(filter);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int returnVal = fc.showSaveDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File selfile = fc.getSelectedFile();
				String selfilepath = selfile.getAbsolutePath();
				// Cuts at the last backslash, so the folder is found only with Windows separators.
				// The exportfolder and selfilepath values are computed but never used.
				String exportfolder = selfilepath.substring(0, selfilepath.lastIndexOf("\\") + 1);
				if (!selfilepath.endsWith(".html"))
					selfilepath = selfilepath + ".html";

			}
		}
	}

	// Returns the query set
	protected List getquerynodes() {
		List<ExtendedNode> query = new ArrayList<ExtendedNode>();
		for (int i = 0; i < nodesSource.getSize(); i++) {
			NodeBNPair nbp = (NodeBNPair) nodesSource.get(i);
			ExtendedNode enode = nbp.getNode();
			query.add(enode);
		}
		return query;
	}

	private boolean checkIfScenarioIsDifferentInMultivariateAnalyser(Object[] selscn, boolean scenarioListChanged) {
		for (int i = 0; i < selscn.length; i++) {
			Scenario newScenario = (Scenario) selscn[i];
			// Index i reads the analyser's scenario list in step with the selection, so it throws
			// IndexOutOfBoundsException if more scenarios are selected than the analyser holds.
			Scenario existingScenario = (Scenario) myMA.getScenarios().get(i);
			if (newScenario != existingScenario) {
				// Something has changed in the scenario list that was
				// previously used.
				scenarioListChanged = true;

				break;
			}

		}
		return scenarioListChanged;
	}

	public boolean doAnalysis() {
		// Used to determine whether the user has added any nodes to the source
		// list after an analysis.
		List sourceList = initNodeSourceList();
		boolean sourceNodesChanged = false;
		sourceNodesChanged = checkForDifferentLists(sourceList, sourceNodesChanged);

		// determine whether scenarios have been added to the model.
		boolean scenarioListChanged = false;
		// Compares the analyser's own scenarios against its sources by size only, not against the
		// current selection.
		scenarioListChanged = checkForDifferentLists(myMA.getScenarios(), scenarioListChanged);

		Object selscn[] = jListScenarioSelector.getSelectedValues();

		// determine whether a different scenario has been selected...
		if (scenarioListChanged == false) {
			// Only run when the counts matched, so index i stays inside the analyser's scenario
			// list.
			scenarioListChanged = checkIfScenarioIsDifferentInMultivariateAnalyser(selscn, scenarioListChanged);
		}

		final ProgressBarDialog pbd = new ProgressBarDialog("Multivariate Analysis", false, this);

		Scenario scn = (Scenario) jListScenarioSelector.getSelectedValue();
		if (scn == null) {
			JOptionPane.showMessageDialog(this, "Please select a scenario!", "No Scenario Selected", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		ExtendedBN ebn = (ExtendedBN) jComboBoxExtendedBNSelector.getSelectedItem();
		List queryset = getquerynodes();

		// Stored on the model for the analysis
		Model.Mul_scn = scn.getId();
		// Throws a NullPointerException when the risk object combo is empty.
		Model.Mul_ebn = ebn.getId();

		try {
			// Takes the BN by id from the original model so the query nodes resolve against
			// originalModel rather than the temporary copy. If the lookup throws, ebn keeps the
			// combo's instance.
			ebn = originalModel.getExtendedBN(Model.Mul_ebn);
		} catch (Exception e) {
		}

		List querynodes = new ArrayList();
		// get all nodes from queryset and query target from the ebn
		for (int w = 0; w < queryset.size(); w++) {
			ExtendedNode n = (ExtendedNode) queryset.get(w);
			// Nodes are matched by their connected node id, because the listed pairs may belong to
			// the temporary copy made in setup.
			querynodes.add(ebn.getExtendedNodeWithUniqueIdentifier(n.getConnNodeId()));
		}
		// reset the query set
		queryset.clear();
		queryset = querynodes;

		// Ensure nodes are actually present.
		if (queryset.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Please select at least two nodes.", "Illegal Query Set",
					JOptionPane.ERROR_MESSAGE);
			return false;
		} else {
			if (queryset.size() < 2) {
				JOptionPane.showMessageDialog(this, "Please select at least two nodes.", "Illegal Query Set",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		List<String> corenodelist = new ArrayList<String>();
		for (int i = 0; i < queryset.size(); i++) {
			ExtendedNode enode = (ExtendedNode) queryset.get(i);
			CoreBNNode n = null;
			try {
				n = ebn.getConnBN().getNodeWithAltId(enode.getConnNodeId());
			} catch (Exception e) {
			}
			// If the lookup throws, n stays null and this dereference throws a
			// NullPointerException that doAnalysis does not catch.
			corenodelist.add(n.getAltId());
		}

		// Stored on the model for the analysis
		Model.Mul_queryset = corenodelist;

		// The analyser is reset and refilled with the selected scenarios before analyse reads
		// them.
		setupMultivariateAnalyser(originalModel, selscn);

		// The progress bar is driven from a separate thread because analyse below runs on the
		// calling thread and blocks it.
		new Thread(new Runnable() {
			public void run() {

				pbd.setProgressable(myMA);
				pbd.startProgress(100);

			}
		}).start();

		try {
			// Firstly, flag that the Multivariate Analyser is running
			Model.Mul_switch = true;
			wasFine = myMA.analyse(Model.Mul_ebn, Model.Mul_queryset, Model.Mul_scn);
			simulationSettingsChanged = false;

		} catch (Exception e) {
			e.printStackTrace(Environment.err());
			wasFine = false;
			myMA.terminateProgressableTask();
		} finally {
			pbd.setKillDialog(true);
		}

		if (myMA.terminateProgressableTask) {
			myMA.reset();
		}

		// Now flag that the Multivariate Analyser is finishing

		Model.Mul_switch = false;

		if (wasFine) {
			// auto save to CSV file, retrying if needed
			boolean saved = true;
			Exception ex = null;
			// try 10 times
			for (int i = 0; i < 10; i++) {
				saved = true;
				try {
					exportCSV();
				} catch (Exception e) {
					ex = e;
					saved = false;
					// Strips a leading exception class prefix such as "java.io.IOException: " so
					// only the message text is shown. Throws a NullPointerException if the
					// exception has no message.
					JOptionPane.showMessageDialog(this, ex.getMessage().replaceFirst("^[a-zA-Z \\.0-9-]+:\\s+", ""),
							"Error saving file", JOptionPane.ERROR_MESSAGE);
					if (Environment.DEBUG) {
						ex.printStackTrace(Environment.err());
					}
				}
				if (saved) // escape out if saved
					break;
			}
			if (!saved) // if not saved after all tries then analysis failed
				wasFine = false;
		}

		// The frame is disposed whether or not the analysis succeeded; callers still call close
		// afterwards to re-enable the parents.
		dispose();

		return wasFine;
	}

	/**
	 * Copies the current source nodes into a new list.
	 * 
	 * @return List containing source nodes.
	 */
	private List initNodeSourceList() {
		List sourceList = new ArrayList();
		for (int i = 0; i < nodesSource.getSize(); i++) {
			sourceList.add(nodesSource.get(i));
		}
		return sourceList;
	}

	/**
	 * Checks for a difference between lists
	 * 
	 * @param sourceList
	 * @param sourceNodesChanged
	 * @return listsAreDifferent
	 */
	private boolean checkForDifferentLists(List sourceList, boolean sourceNodesChanged) {
		// Only the sizes are compared, not the contents. For example, swapping one source node for
		// another leaves both sizes at 3 and reports no change.
		if (myMA.getSources() == null) {
			sourceNodesChanged = true;
		} else {
			if (myMA.getSources().size() != sourceList.size()) {
				sourceNodesChanged = true;
			}
		}
		return sourceNodesChanged;
	}

	/**
	 * CustomCell renderer. Not used at this moment.
	 */
	class CustomCellRenderer extends JLabel implements ListCellRenderer {

		public CustomCellRenderer() {
			setOpaque(true);
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (value instanceof ExtendedNode) {
				ExtendedNode enode = (ExtendedNode) value;
				setText(enode.toString() + "  [" + enode.getConnNodeId() + "]");
			} else {
				setText(value.toString());
			}

			if (isSelected) {
				setBorder(new LineBorder(list.getSelectionBackground().darker()));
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
	 * When a scenario has been selected, use it to filter the BN node list and remove the nodes that have observation contents
	 * from the current source and target lists.
	 */
	public void valueChanged(ListSelectionEvent event) {
		if (event.getSource() == jListScenarioSelector) {
			// Determine the selected scenario.

			Object selscn[] = jListScenarioSelector.getSelectedValues();

			if (extendedBNs.getSize() == 0) {
				return;
			}

			// Remove any available nodes.
			nodesAvailableInBN.removeAllElements();

			ExtendedBN selEBN = (ExtendedBN) extendedBNs.getSelectedItem();

			List enodes = selEBN.getExtendedNodes();

			// Firstly, determine all the nodes that have no observation for
			// this scenario and hence put into nodes available. Only those nodes
			// that are not in the source or target lists and have no observation
			// for the current scenario can be put in the nodes available list.

			for (int i = 0; i < enodes.size(); i++) {

				ExtendedNode enode = (ExtendedNode) enodes.get(i);

				NodeBNPair nbpair = new NodeBNPair(selEBN, enode);

				// Only nodes that are not in the source and target lists
				// can be used.
				if (!nodesSource.contains(nbpair)) {
					if (!nodeTarget.contains(nbpair)) {
						boolean observationExists = false;
						// Skip node if observation already exists for any
						// scenario.

						for (int j = 0; j < selscn.length; j++) {
							Scenario scn = (Scenario) selscn[j];
							try {
								Observation obs = scn.getObservation(selEBN.getId(), enode.getId());
								if (obs != null) {
									observationExists = true;
								}
							} catch (ObservationNotFoundException e) {
								; // No observation found.
							}
						}

						if (!observationExists) {
							nodesAvailableInBN.addElement(nbpair);

						}
					}
				}
			}
			// Now, remove all nodes from the source and target lists that have
			// observation
			// contents in the currently selected scenario.

			// First the target list.
			for (int j = 0; j < selscn.length; j++) {
				Scenario scn = (Scenario) selscn[j];

				// Removing at i shifts the later elements left, so i is stepped back to recheck
				// the same index.
				for (int i = 0; i < nodeTarget.size(); i++) {
					NodeBNPair nbpair = (NodeBNPair) nodeTarget.get(i);
					ExtendedNode enode = nbpair.getNode();
					ExtendedBN ebn = nbpair.getBN();

					try {
						Observation obs = scn.getObservation(ebn.getId(), enode.getId());
						if (obs != null) {
							// Remove the node and decrement the counter.
							nodeTarget.remove(i);
							i--;
						}

					} catch (ObservationNotFoundException e) {
						; // No observation found.
					}

				}

				// Now remove the nodes from the source list
				for (int i = 0; i < nodesSource.size(); i++) {
					NodeBNPair nbpair = (NodeBNPair) nodesSource.get(i);
					ExtendedNode enode = nbpair.getNode();
					ExtendedBN ebn = nbpair.getBN();
					try {
						Observation obs = scn.getObservation(ebn.getId(), enode.getId());
						if (obs != null) {
							// Remove the node and decrement the counter.
							nodesSource.remove(i);
							i--;
						}
					} catch (ObservationNotFoundException e) {
						; // No observation found.
					}

				}
			}
		}

	}

	private List collectCSVData(Model m) throws CSVReportingException {
		List csvStrings = new ArrayList();
		List scenarios = new ArrayList();

		List<Scenario> allScenariosAvailableInModel = new ArrayList<Scenario>(originalModel.getScenarioList().getScenarios());

		Scenario scenarioForMultivariateAnalysis = null;

		for (int i = 0; i < allScenariosAvailableInModel.size(); i++) {
			Scenario scenario = allScenariosAvailableInModel.get(i);
			int idForScenario = scenario.getId();

			// Find the scenario used by the analysis
			if (idForScenario == Model.Mul_scn) {
				// If no scenario has the analysed id, null is added to the report scenario list.
				scenarioForMultivariateAnalysis = scenario;
			}
		}

		scenarios.add(scenarioForMultivariateAnalysis);

		ExtendedBN ebn = null;
		try {
			ebn = m.getExtendedBN(Model.Mul_ebn);
		} catch (Exception e) {

		}

		
		List strings = CSVReportGenerator.generateCSVReport2(myMA, m, ebn, scenarios, myMA.BiDatalst, myMA.rankstateslst, myMA.pairids, myMA.pearsonlst, myMA.spearmanlst, jChkMean
				.isSelected(), jChkMedian.isSelected(), jChkStdDev.isSelected(), jChkLP.isSelected(), jChkUP.isSelected(), jChkjoint
				.isSelected());
		csvStrings.addAll(strings);

		// Guarantees the CSV holds at least one line.
		if (csvStrings.size() < 1) {
			csvStrings.add("There are no reportable nodes in any BN. Modify the properties for any nodes for which a report is required.");
		}

		return csvStrings;
	}

	/**
	 * Export the latest calculations
	 * 
	 * @throws ModelException
	 * @throws CSVReportingException
	 * @throws FileHandlingException
	 * @throws PropagationException
	 * @throws InconsistentEvidenceException
	 * @throws IOException
	 */
	private void exportCSV() throws ModelException, CSVReportingException, FileHandlingException, PropagationException,
			InconsistentEvidenceException, IOException {

		// Always-on-top would hide the save dialog behind this frame.
		setAlwaysOnTop(false); // turn off always top for the save dialog
								// se we can see it

		if (originalModel == null) {
			JOptionPane.showMessageDialog(this, "You must have a model open to generate CSV data from.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		MinervaFileFilter filter = new MinervaFileFilter(FileHandler.getCSVExtensions(), "Comma-delimited Text Files",
				MinervaProperties.getProperty("uk.co.weltevik.miverva.reportDir", Environment.VALSAFEN_HOME_DIRECTORY));

		getGlassPane().setVisible(true); // turn on glasspane

		String file2save = filter.getFileToSave(this);

		// A cancelled file choice returns without throwing, so doAnalysis treats it as a
		// successful save.
		if (file2save == null)
			return;

		// The extension is added before the overwrite check, so the file that is checked is the
		// file that is written.
		file2save = FileHandler.appendFileExtension(file2save, "csv");

		if (new File(file2save).exists()) {
			int response = JOptionPane.showConfirmDialog(null, "Overwrite existing file?", "Confirm Overwrite", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			// Only an explicit Cancel aborts; closing the confirm dialog counts as overwrite.
			if (response == JOptionPane.CANCEL_OPTION)
				return;
		}

		FileHandler.setCurrentDir(new File(file2save).getParentFile().getPath());
		MinervaProperties.setProperty("uk.co.weltevik.miverva.reportDir", new File(file2save).getParentFile().getCanonicalPath());
		MinervaProperties.storeProperties();

		// Build report data strings.
		List csvStrings = new ArrayList();

		// Hide all meta data
		originalModel.setMetaDataUsed(false);

		csvStrings = collectCSVData(originalModel);
		FileHandler.writeStrings(csvStrings, new File(file2save));

	}

	/**
	 * Detaches the model listener so a disposed dialog is not rebuilt by later model events.
	 */
	public void dispose() {
		if (originalModel != null) {
			originalModel.removeModelListener(this);
		}
		super.dispose();
	}

	/**
	 * Any model change rebuilds the dialog from the changed model; the listener is removed first
	 * because setup registers it again.
	 */
	public void modelChanged(ModelEvent event) {
		if (originalModel != null) {
			originalModel.removeModelListener(this);
		}
		setup((Model) event.getSource());
	}

	private void setupMultivariateAnalyser(Model model, Object selscn[]) {

		myMA.reset(); // resets the analyser before adding in all the
		// scenarios
		for (int i = 0; i < selscn.length; i++) {
			myMA.addScenario((Scenario) selscn[i]);
		}
	}

	public void modelInconsistentEvidencePropagated(ModelEvent event) {

	}

	public void modelPropagationFinished(ModelEvent me, boolean completionSuccessful) {

	}

	public void modelPropagationStarting(ModelEvent me) {

	}

	/**
	 * Enable or disable parent dialog/frame.
	 * 
	 * @param enabled
	 *            If true parent will be enabled. If false, parent will be disabled.
	 */
	private void setParentsEnabled(boolean enabled) {
		// parentD is never assigned in this class, so this check always finds it null.
		if (parentD != null) {
			parentD.setEnabled(enabled);
		}

		if (parent != null) {
			parent.setEnabled(enabled);

		}

		if (MinervaMainFrame.getInstance() != null)
			MinervaMainFrame.getInstance().setEnabled(enabled);

	}

	/**
	 * Closes the dialog and re-enables the parent frames.
	 */
	public void close() {
		// re-enable the parent frames when closing...
		setParentsEnabled(true);
		dispose();
		// reset MMF checker
		MinervaMainFrame.checker = mmf_checker;
		
		Model.SMA = false;
	}

}

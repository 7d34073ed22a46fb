/*
 * Sets up and runs a multivariate analysis on a model in a Swing frame. The user picks an extended
 * BN, one or more scenarios, at least two target nodes and the summary statistics wanted, then
 * presses Run & Export. The constructor builds the widgets and disables the parent windows, but
 * setup must be called afterwards to copy the model, fill the lists, build a MultivariateAnalyzer
 * and show the frame. Running optionally binary-factorizes the model on a worker thread, then
 * doAnalysis passes the selection through Model's static Mul_* fields to analyse2 and exportCSV
 * writes the report. close re-enables the parents and disposes the frame.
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
import uk.co.weltevik.minerva.util.binaryfactorisation.BinaryBNConverter;
import uk.co.weltevik.minerva.util.io.CSVReportGenerator;
import uk.co.weltevik.minerva.util.io.CSVReportingException;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * The MultivariateAnalysisDialog is the dialog used for setting up and running
 * a multivariate analysis.
 */
public class MultivariateAnalysisDialog extends JFrame implements
		ActionListener, ListSelectionListener, ModelListener {

	/**
	 * Static flag set to true when Run starts, then overwritten with the boolean returned by
	 * doAnalysis.
	 */
	public static boolean runSuccess = false;
	/**
	 * Folder under the user's home directory. Run saves Original.cmp and MultivariateAnalysis.cmp
	 * here, and the factorized model is loaded back from Factorized.cmp in the same folder.
	 */
	static final String APPLICATION_DIRECTORY = System.getProperty("user.home") + System.getProperty("file.separator")
			+ "ValsaFen";
	/**
	 * Path used by setup to save and reload the model, built in the constructor from the
	 * normalised java.io.tmpdir.
	 */
	String tempfile;
	static String title = "Multivariate Analysis";
	/**
	 * Holds the outcome of the last analysis plus CSV export. It is also set false when the
	 * model's expression check fails before a run.
	 */
	public static boolean wasFine = false;
	/** Set to true if the simulation settings have been changed. */
	public static boolean simulationSettingsChanged = false;

	/**
	 * Extended BNs of the model copy made in setup. The selected item decides which nodes can be
	 * picked.
	 */
	DefaultComboBoxModel extendedBNs = new DefaultComboBoxModel();
	/**
	 * Scenarios of the model copy. The selection filters out observed nodes and is handed to the
	 * analyzer.
	 */
	DefaultListModel scenarios = new DefaultListModel();
	JComboBox jComboBoxExtendedBNSelector;
	/**
	 * Read only when the CSV report is built. Their states go to the report generator in the order
	 * Mean, Median, Variance (jChkStdDev), Pearson (jChkLP), Spearman (jChkUP), Joint.
	 */
	JCheckBox jChkMean, jChkMedian, jChkStdDev, jChkUP, jChkLP, jChkjoint;
	
	JList jListScenarioSelector;
	/**
	 * Candidate pairs: nodes of the selected BN that have no observation in any selected scenario
	 * and are not already in nodesSource or nodeTarget. The JList shows it through a
	 * SortedListModel.
	 */
	DefaultListModel nodesAvailableInBN = new DefaultListModel();
	JList jListNodesAvailableInBN;
	/**
	 * Pairs chosen as the analysis nodes, shown under "Target Nodes". getquerynodes turns these
	 * into the query set.
	 */
	DefaultListModel nodesSource = new DefaultListModel();
	/**
	 * Static list. doAnalysis declares a local list with the same name, which shadows this field
	 * there.
	 */
	static List querynodes = new ArrayList();
	JList jListNodesSource;
	/**
	 * Receives pairs moved by jButtonMoveToNodeSource. Its entries are kept out of the candidate
	 * list and pruned when the scenario selection changes.
	 */
	DefaultListModel nodeTarget = new DefaultListModel();
	JList jListNodeTarget;
	/**
	 * jButtonMoveToNodesTarget moves candidates into nodesSource and jButtonMoveFromNodesTarget
	 * moves them back. The two NodeSource buttons move single pairs to and from nodeTarget
	 * instead.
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
	/**
	 * The only item jbInit puts in the Options menu. It opens the simulation settings plugin for
	 * the current analyzer.
	 */
	JMenuItem simulationSettings;
	JMenuItem tableSettings;

	JButton cancelButton = new JButton("Exit");
	JButton runButton = new JButton("Run & Export");

	/**
	 * Analyzer built over the model copy in setup. When binary factorization runs, it is replaced
	 * by one built over binaryModel on the worker thread.
	 */
	MultivariateAnalyzer myMA;
	JFrame parent;
	Image icon;
	/**
	 * Original Model being used for the analysis.
	 */
	private Model originalModel;
	/**
	 * Model loaded from Factorized.cmp after BinaryBNConverter has run. It is only set on the
	 * factorization path.
	 */
	public Model binaryModel;
	boolean modelRequiresUpdate = false;
	/** Defaults used by the sensitivity analyser. */
	public static ObjectDefaults saDefaults = new ObjectDefaults();
	private JDialog parentD;

	/**
	 * Only prepares the window. Nothing is populated or shown until setup(Model) is called.
	 */
	public MultivariateAnalysisDialog(JFrame frame) {
		parent = frame;
		setTitle(title);
		// The window's close box is routed through close(), via the listener below, so the parent
		// windows are re-enabled on every way out. A default dispose would skip that step.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		final MultivariateAnalysisDialog dialog = this;
		this.addWindowListener(new WindowListener() {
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
		// getCanonicalPath drops any trailing separator, so one is appended and the JVM-wide
		// property is rewritten. For example "/tmp" becomes "/tmp/", which makes tempfile
		// "/tmp/temp.cmp" rather than "/tmptemp.cmp".
		File f = new File(System.getProperty("java.io.tmpdir"));
		try {
			System.setProperty("java.io.tmpdir", f.getCanonicalPath() + System.getProperty("file.separator"));

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Disables parentD, the owning frame and the main Minerva frame until close re-enables
		// them.
		setParentsEnabled(false);

		tempfile = System.getProperty("java.io.tmpdir") + "temp.cmp";
		// Setup images
		String iconImageName = "images/maicon.jpg";
		icon = Toolkit.getDefaultToolkit().createImage(getClass().getResource(
				iconImageName));
		
		setIconImage(icon);

		jbInit();
	}


	/**
	 * Builds every widget and registers this object as listener for the buttons, combo, scenario
	 * list and menu item, so all events end up in actionPerformed or valueChanged.
	 */
	void jbInit() {
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);	        
		optionsMenu = new JMenu("Options");
		
		simulationSettings = new JMenuItem("Simulation Settings");
		simulationSettings.addActionListener(this);
		optionsMenu.add(simulationSettings);

		menuBar.add(optionsMenu);		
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
		// The list shows a sorted view of nodesAvailableInBN. Additions and removals go to the
		// underlying model, and the selected values are the same NodeBNPair objects stored in it.
		jListNodesAvailableInBN = new JList(new SortedListModel(
				nodesAvailableInBN));
		jScrollPaneNodesAvailableInBN.setViewportView(jListNodesAvailableInBN);

		cancelButton.addActionListener(this);
		runButton.addActionListener(this);

		JPanel left = new JPanel();
	    left.setLayout(new BoxLayout(left, javax.swing.BoxLayout.LINE_AXIS));
	    left.add(jScrollPaneNodesAvailableInBN);
	   

		JPanel eBNSelPan = new JPanel(new BorderLayout());
	    eBNSelPan.add(jComboBoxExtendedBNSelector);
	    eBNSelPan.setBorder(
	    		BorderFactory.createCompoundBorder(
	    				createBorderForLevel2Objects("Select Risk Object"),
	    				eBNSelPan.getBorder()));
		jScrollPaneScenarioSelector.setBorder(
				BorderFactory.createCompoundBorder(
						createBorderForLevel2Objects("Select Scenario"),
						jScrollPaneScenarioSelector.getBorder()));

		JPanel jPanelSourceTargetSelection = new JPanel(new GridLayout(1, 2));
		jPanelSourceTargetSelection.add(left);
		jPanelSourceTargetSelection.add(initButtonsSourceTargetSelection());
		jPanelSourceTargetSelection
					.setBorder(createBorderForLevel2Objects("Select Target Nodes"));
	
			JPanel selectionsPanel = new JPanel(new GridBagLayout());
			// GridBagConstraints provide constraints for laying out components
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			// The GridBagConstraints object is reused for every row. gridx stays 0 and only gridy
			// and weighty change from row to row.
			c.gridx = 0; // anchoring point on a row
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
			// Only the scenario row and the node selection row have weighty 1, so they share any
			// extra height. The BN row, checkbox row and settings row keep their preferred height.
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
			c.weighty =0;
			selectionsPanel.add(getContinuousNodeOptions(), c);

			c.fill = GridBagConstraints.BOTH;
			c.gridy = 4;

			c.weightx = 1;
			c.weighty = 0;
			selectionsPanel.add(getContinuousNodeSensitivitySettings(), c);

			selectionsPanel.setBorder(new javax.swing.border.TitledBorder(
					new javax.swing.border.EmptyBorder(3, 3, 3, 3),
					"Setup",
					javax.swing.border.TitledBorder.LEFT,
					javax.swing.border.TitledBorder.ABOVE_TOP, new Font(
							"Tahoma", Font.BOLD, 14), Color.BLUE));
		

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

	}
	/**
	 * Titled border over an empty border, bold 12 pt black, used for the second-level section
	 * headings.
	 */
	private Border createBorderForLevel2Objects(String label) {
		TitledBorder tb = new TitledBorder(
				new EmptyBorder(0, 0, 0, 0),
				label, TitledBorder.LEFT, TitledBorder.TOP,
				new Font("", Font.BOLD, 12),
				Color.black);
		return tb;
	}

	/**
	 * Wraps two empty left-aligned flow panels in an untitled MinMaxPanel. No controls are added
	 * here.
	 */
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

	private JPanel getContinuousNodeOptions() {
		
		// With 4 rows fixed, GridLayout computes (6 + 3) / 4 = 2 columns for the six boxes. That
		// gives Mean|Median, Variance|Pearson, Spearman|Joint, and an empty fourth row.
		GridLayout gl = new GridLayout(4, 2);
		JPanel contNodeSelPanel = new JPanel(gl);
		JPanel contNodePanel = new MinMaxPanel(
				"Summary Statistics", contNodeSelPanel);
		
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
	 * Run & Export followed by Exit. Both report to actionPerformed.
	 */
	public JPanel initButtonsLowerRunExport() {
		JPanel jPanelLowerRunExportButtons = new JPanel();
		jPanelLowerRunExportButtons.add(runButton);
		jPanelLowerRunExportButtons.add(cancelButton);
		return jPanelLowerRunExportButtons;
	}

	/**
	 * Builds the sorted nodesSource list with its > and < buttons on the left and returns it in a
	 * column panel. It also creates jListNodeTarget, which actionPerformed reads.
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
		targetButtonsPanel
				.setBorder(new javax.swing.border.EmptyBorder(0, 3, 0, 3));
		targetButtonsPanel.setLayout(new BoxLayout(targetButtonsPanel,
				BoxLayout.PAGE_AXIS));
		targetButtonsPanel.add(jButtonMoveToNodeSource);
		targetButtonsPanel.add(Box.createVerticalStrut(1));
		targetButtonsPanel.add(jButtonMoveFromNodeSource);

		JPanel sourceButtonsPanel = new JPanel();
		sourceButtonsPanel
				.setBorder(new javax.swing.border.EmptyBorder(0, 5, 0, 5));
		sourceButtonsPanel.setLayout(new BoxLayout(sourceButtonsPanel,
				BoxLayout.Y_AXIS));
		sourceButtonsPanel.add(jButtonMoveToNodesTarget);
		sourceButtonsPanel.add(Box.createVerticalStrut(1));
		sourceButtonsPanel.add(jButtonMoveFromNodesTarget);

		JPanel sourceListsPanel = new JPanel(new BorderLayout());
		JLabel sensLabel = new JLabel("Target Nodes");
		sensLabel.setSize(2,sensLabel.getHeight());
		sourceListsPanel.add(sensLabel, BorderLayout.NORTH);
		sourceListsPanel.add(jScrollPaneNodesSource);

		JPanel sourceSectionPanel = new JPanel(new BorderLayout());
		sourceSectionPanel.add(sourceButtonsPanel, BorderLayout.WEST);
		sourceSectionPanel.add(sourceListsPanel);
		
		JPanel  middle= new JPanel();
		middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
		middle.add(sourceSectionPanel);

		
		return middle;

	}

	/**
	 * Returns an empty panel, which jbInit places below the selections.
	 */
	public JPanel initOutputOptionsPanel() {

		JPanel jPanelOutputOptions = new JPanel();


		return jPanelOutputOptions;

	}

	/**
	 * Call this to setup the dialog and it's listeners.
	 */
	public void setup(Model model) {
		// The original model is kept for saving, expression checks, node lookup and CSV export.
		// The lists and the analyzer use a copy made by saving to tempfile and loading it back. If
		// either step throws, the exception is printed and the original object itself is used
		// instead.
		originalModel = model;
		// Work on a copy of the model loaded from a temporary file
		try {
			model.save(tempfile);
			model = Model.load(tempfile);
		} catch (FileHandlingException e) {
			e.printStackTrace();
		}
		// Listen to changes made to the model
		originalModel.addModelListener(this);

		// The listener sits on the original model, so any change to it makes modelChanged run
		// setup again with that model.
		ScenarioList scenarioList = model.getScenarioList();
		java.util.List scnList = scenarioList.getScenarios();
		scenarios.clear();
		for (int i = 0; i < scnList.size(); i++) {
			Scenario scn = (Scenario) scnList.get(i);
			scenarios.addElement(scn);
		}
		// Selecting the first scenario fires valueChanged. On the first call extendedBNs is still
		// empty, so that handler returns early.
		if (scnList.size() > 0)
			jListScenarioSelector.setSelectedIndex(0);
		// The node lists are cleared before the combo is refilled. Selecting index 0 then fires
		// the combo's action event, and actionPerformed rebuilds the candidate list from an empty
		// start.
		nodesAvailableInBN.clear();
		nodesSource.clear();
		nodeTarget.clear();

		extendedBNs.removeAllElements();
		ExtendedBNList ebnList = model.getExtendedBNList();
		for (int i = 0; i < ebnList.size(); i++) {
			ExtendedBN ebn = ebnList.getExtendedBNAtIndex(i);
			extendedBNs.addElement(ebn);
		}
		if (extendedBNs.getSize() > 0)
			jComboBoxExtendedBNSelector.setSelectedIndex(0);
		// The analyzer is built over the copy, not the original model.
		myMA = new MultivariateAnalyzer(model);
		
		// Center frame
		Dimension frameSize = getSize();
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		double screenWidth = new Double(
				dimension.getWidth()).doubleValue();
		double screenHeight = new Double(dimension
				.getHeight()).doubleValue();
		// The frame is 750x800 on screens wider than 1680 pixels and 750x750 otherwise.
		if (screenWidth > 1680.0)
			setSize(750, 800);
		else if (screenWidth > 1080.0 && screenWidth <= 1680.0)
			setSize(750, 750);
		else
			setSize(750, 750);

		// frameSize was read before setSize, and setLocationRelativeTo(null) below then centres
		// the frame, replacing whichever location is set here.
		if (screenWidth > 1080.0) {
			setLocation((dimension.width - frameSize.width) / 4, 100);
		}

		else {
			setLocation((dimension.width - frameSize.width) / 4, 0);
		}
		setLocationRelativeTo(null);

		// setup both fills and shows the frame. A repeat call from modelChanged shows it again.
		setVisible(true);
}

	/**
	 * Empties the BN combo and the three node lists. The scenario list is left as it is.
	 */
	public void clear() {
		extendedBNs.removeAllElements();
		nodeTarget.removeAllElements();
		nodesSource.removeAllElements();
		nodesAvailableInBN.removeAllElements();
	}

	public void actionPerformed(ActionEvent event) {
		// The selected BN is read before dispatching. The move branches compare it with a pair's
		// BN to decide whether a returned pair goes back to the candidate list.
		ExtendedBN ebn = (ExtendedBN) jComboBoxExtendedBNSelector
				.getSelectedItem();
		if (event.getSource() == tableSettings) {
			GenericDialogGC dialog = new GenericDialogGC();
			dialog.setCurrentPlugin(0);
			dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));
		} else if (event.getSource() == settingsMenuItem) {
			// Edits the shared static saDefaults in a modal generic dialog.
			PluginSensitivityAnalysisDefaults plugin = new PluginSensitivityAnalysisDefaults(
					saDefaults, false);
			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin, false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));
		} else if (event.getSource() == simulationSettings) {
			// The plugin gets the analyzer and its connected model. showModal blocks until the
			// user closes it.
			PluginMultivariateSimulationSettings plugin = new PluginMultivariateSimulationSettings(
					myMA.getConnectedModel(),myMA);
			GenericDialogGC dialog = new GenericDialogGC();
			dialog.addPlugin(plugin, false);
			dialog.setCurrentPlugin(0);
			dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));
		
		} else if (event.getSource() == jComboBoxExtendedBNSelector) {
			
			// Null when the combo is empty, for example after clear().
			if (ebn == null)
				return;
			nodesAvailableInBN.removeAllElements();
			List enodes = ebn.getExtendedNodes();
			// Add all nodes that have no observation and has not been already
			// selected to the list of
			// nodes available for selection
			for (int i = 0; i < enodes.size(); i++) {
				ExtendedNode enode = (ExtendedNode) enodes.get(i);
				NodeBNPair nbpair = new NodeBNPair(ebn, enode);
				// DefaultListModel.contains compares with equals, so exclusion depends on how
				// NodeBNPair defines equality.
				if (!nodesSource.contains(nbpair)
						&& !nodeTarget.contains(nbpair)) {
					boolean observationExists = false;
					// A node is excluded if any selected scenario observes it. With scenarios A
					// and B selected, a node observed only in B is still left out.
					Object[] selscn = jListScenarioSelector.getSelectedValues();
					for (int j = 0; j < selscn.length; j++) {
						Scenario scn = (Scenario) selscn[j];
						try {
							Observation obs = scn.getObservation(ebn.getId(),
									enode.getId());
							if (obs != null)
								observationExists = true;
						} catch (ObservationNotFoundException e) {
							// just continue
						}
					}
					// Nodes whose connected node id contains "new_node_" are also skipped here.
					// The similar loop in valueChanged does not apply this filter.
					if (!observationExists && !nbpair.getNode().getConnNodeId().contains("new_node_"))
							nodesAvailableInBN.addElement(nbpair);
				}
			}
		} else if (event.getSource() == jButtonMoveToNodeSource) {
			if (jListNodesAvailableInBN.getSelectedIndex() != -1) {
				NodeBNPair nbpair = (NodeBNPair) jListNodesAvailableInBN
						.getSelectedValue();
				nodesAvailableInBN.removeElement(nbpair);
				nodeTarget.addElement(nbpair);
			}
		} else if (event.getSource() == jButtonMoveFromNodeSource) {
			// A pair moves back only while nodeTarget holds exactly one entry and one is selected.
			// If it belongs to a different BN than the one selected, it is dropped from view until
			// that BN is chosen again.
			if (nodeTarget.size()==1&&jListNodeTarget.getSelectedIndex() != -1) {
				NodeBNPair nbpair = (NodeBNPair) jListNodeTarget
						.getSelectedValue();
				nodeTarget.removeElement(nbpair);
				if (ebn == nbpair.getBN())
					nodesAvailableInBN.addElement(nbpair);
			}
		} else if (event.getSource() == jButtonMoveToNodesTarget) {
			// Every selected candidate moves at once. Removing by value works because the sorted
			// view returns the stored objects.
			if (jListNodesAvailableInBN.getSelectedIndex() != -1) {
				Object[] selValues = jListNodesAvailableInBN
						.getSelectedValues();
				for (int i = 0; i < selValues.length; i++) {
					NodeBNPair nbpair = (NodeBNPair) selValues[i];
					nodesAvailableInBN.removeElement(nbpair);
					nodesSource.addElement(nbpair);
				}
			}
		} else if (event.getSource() == jButtonMoveFromNodesTarget) {
			if (jListNodesSource.getSelectedIndex() != -1) {
				Object[] selValues = jListNodesSource.getSelectedValues();
				for (int i = 0; i < selValues.length; i++) {
					NodeBNPair nbpair = (NodeBNPair) selValues[i];
					nodesSource.removeElement(nbpair);
					// Pairs from another BN are not added back here. Reselecting their BN in the
					// combo rebuilds the candidate list and includes them again.
					if (ebn == nbpair.getBN())
						nodesAvailableInBN.addElement(nbpair);
				}
			}
		} else if (event.getSource() == runButton) {
			final MultivariateAnalysisDialog this_dialog = this;
			// Set before the run starts and replaced by doAnalysis's result on both paths.
			runSuccess=true;
			
			myMA.getConnectedModel();
			
			// With binary factorization on, the work moves to a worker thread and this handler
			// returns at once. Otherwise the analysis runs here on the event thread.
			if(Model.BINARY_FACTORIZATION){
				try {
					boolean expressionOK = true;
					// A failed expression check ends the run silently with wasFine false, and the
					// frame stays open. Exceptions from the saves are printed and the run
					// continues.
					expressionOK = originalModel.checkExpressions();
					if(expressionOK == false){
						wasFine = false;
						return;
					}
						
					originalModel.save(APPLICATION_DIRECTORY+System.getProperty("file.separator")+"Original.cmp");
					originalModel.save(APPLICATION_DIRECTORY+System.getProperty("file.separator")+"MultivariateAnalysis.cmp");
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				//Binary factorization 
				final ProgressBarDialog pbd=new ProgressBarDialog("Multivariate Analyzer Preparing...", false,this);
				final BinaryBNConverter converter = new BinaryBNConverter();
				List extendedBNTouse = new ArrayList();
				final Model myModel = originalModel;
				Boolean[] factorizeFlag = null;
				// Do it locally or only binarize ancestor extended BNs
				// Get the extendedBN to do Binarization
				if(MultivariateAnalyzer.Localflag == false && MultivariateAnalyzer.LocalAncestorflag == false){
					factorizeFlag = new Boolean[originalModel.getExtendedBNList().size()];
					for(int i = 0; i<factorizeFlag.length; i++){
						factorizeFlag[i] = true;
					}
					for(int j=0; j< originalModel.getExtendedBNList().size();j++){
						ExtendedBN exbn = null;
						try {
							// If the lookup throws, null is added, so the list still holds one
							// entry per index, matching factorizeFlag.
							exbn = originalModel.getExtendedBNList().getExtendedBNAtIndex(j);
						} catch (Exception e) {
						}
						extendedBNTouse .add(exbn );
					}
				}
				
				if(MultivariateAnalyzer.Localflag == true && MultivariateAnalyzer.LocalAncestorflag == false){
					factorizeFlag = new Boolean[1];
					for(int i = 0; i<factorizeFlag.length; i++){
						factorizeFlag[i] = true;
					}
					ExtendedBN qebn = (ExtendedBN) jComboBoxExtendedBNSelector.getSelectedItem();
					extendedBNTouse .add(qebn );
				}

				if(MultivariateAnalyzer.Localflag == false && MultivariateAnalyzer.LocalAncestorflag == true){
					ExtendedBN qebn = (ExtendedBN) jComboBoxExtendedBNSelector.getSelectedItem();
					try {
						// If the parent lookup throws, the list stays empty and only the selected
						// BN is appended. For example, two parents give three entries and three
						// true flags.
						extendedBNTouse = originalModel.getParentExtendedBNs(qebn);
					} catch (Exception e) {
					}
					extendedBNTouse .add(qebn );
					factorizeFlag = new Boolean[extendedBNTouse.size()];
					for(int i = 0; i<factorizeFlag.length; i++){
						factorizeFlag[i] = true;
					}
				}
				
				// Anonymous classes may only capture final or effectively final locals, hence
				// these copies.
				final List extendedBNTouse2 = extendedBNTouse;
				final Boolean[] factorizedFlag2 = factorizeFlag;
				
				// The worker converts the BNs, loads Factorized.cmp, builds a new analyzer over it
				// and runs doAnalysis. It then reports the result and closes the frame.
				Thread conti = new Thread(new Runnable(){
					public void run(){
						pbd.setProgressable(converter);
						 pbd.startProgress(10);
					try {
						converter.convertBNList(extendedBNTouse2,myModel,factorizedFlag2);
						// If conversion or loading fails, the run is reported as failed and the
						// frame is closed before any analyzer is built.
						binaryModel =Model.load(APPLICATION_DIRECTORY+ System.getProperty("file.separator")+"Factorized.cmp");}
					catch(Exception e){
						e.printStackTrace();
						this_dialog.setAlwaysOnTop(false);
						JOptionPane.showMessageDialog(null,
								"Multivariate analysis failed", "Multivariate Analysis",
								JOptionPane.ERROR_MESSAGE);
						this_dialog.close();
						return;
					}
					finally {
						// Runs whether conversion succeeded or not, so the progress dialog is
						// always dismissed.
						pbd.setKillDialog(true);
					}
				
				// doAnalysis works through myMA, so from here on the analysis uses the factorized
				// model.
				myMA = new MultivariateAnalyzer(binaryModel);
				myMA.getConnectedModel();
				// The global factorization switch is turned off before the analysis, so that code
				// reading Model.BINARY_FACTORIZATION treats the factorized model as ordinary. The
				// switch is turned back on as soon as the analysis ends.
				Model.BINARY_FACTORIZATION = false;
				try {
					runSuccess = doAnalysis();
				} finally {
					Model.BINARY_FACTORIZATION = true;
				}
				// Always-on-top is turned off first so the message box can appear above the frame.
				// Both outcomes end with close().
				if (!runSuccess){
					this_dialog.setAlwaysOnTop(false);
					JOptionPane.showMessageDialog(null,
							"Multivariate analysis failed", "Multivariate Analysis",
							JOptionPane.ERROR_MESSAGE);
					this_dialog.close();
				return;}
				else if (runSuccess) {
					this_dialog.setAlwaysOnTop(false);
					JOptionPane.showMessageDialog(null,
							"Multivariate analysis completed", "Multivariate Analysis",
							JOptionPane.INFORMATION_MESSAGE);
					this_dialog.close();
	
				return;}
				myMA.getConnectedModel();
				Model.BINARY_FACTORIZATION = true;
				}

		});conti.start();
			// Returns at once. The rest of the run continues on the worker thread.
			return;
			} else 	
			
			try{
				try {
					// Non-factorized path: the same two files are saved, expressions are checked,
					// and doAnalysis runs synchronously.
					originalModel.save(APPLICATION_DIRECTORY+System.getProperty("file.separator")+"Original.cmp");
					originalModel.save(APPLICATION_DIRECTORY+System.getProperty("file.separator")+"MultivariateAnalysis.cmp");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				boolean expressionOK = true;
				expressionOK = originalModel.checkExpressions();
				if(expressionOK == false){
					wasFine = false;
					return;
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
			runSuccess = doAnalysis();
			if (!runSuccess){
				JOptionPane.showMessageDialog(null,
						"Multivariate analysis failed", "Multivariate Analysis",
						JOptionPane.ERROR_MESSAGE);
				// Unlike the worker path, always-on-top is turned on after the message and just
				// before close() disposes the frame.
				setAlwaysOnTop(true);
				this_dialog.close();
			return;}
				else 	if (runSuccess){
					JOptionPane.showMessageDialog(null,
							"Multivariate Analysis completed", "Multivariate Analysis",
							JOptionPane.INFORMATION_MESSAGE);
					setAlwaysOnTop(true);
					this_dialog.close();

				return;}
		} else if (event.getSource() == cancelButton) {
			close();
		}
		
		else if (event.getSource() == "export for examin"){
			
			
			// Asks for an HTML save path and appends ".html" if it is missing. onlyfile keeps the
			// part up to the last backslash; for example "C:\out\res" gives selfilepath
			// "C:\out\res.html" and onlyfile "C:\out\".
			MinervaFileFilter filter = new MinervaFileFilter(
					new String[] { "html" }, "Mul Analysis Export", FileHandler.getCurrentDir());
			 		JFileChooser fc = new JFileChooser(".");
			 		fc.setFileFilter(filter);
			 		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			 		int returnVal = fc.showSaveDialog(this);
			 		String selfilepath;
			 		String onlyfile;
			 		if (returnVal == JFileChooser.APPROVE_OPTION) {
			 			File selfile = fc.getSelectedFile();
			 			selfilepath = selfile.getAbsolutePath();
			 			onlyfile = selfilepath.substring(0,selfilepath.lastIndexOf("\\") + 1);
			 			if (!selfilepath.endsWith(".html"))
			 				selfilepath = selfilepath + ".html";
			 		} else {
			 			// Cancelled - finish
			 			return;
			 		}
		}
	}

	
	 /**
	  * Returns the ExtendedNode of each pair in nodesSource, in insertion order rather than the
	  * sorted order shown on screen.
	  */
	 protected List getquerynodes(){
	  
	  List query = new ArrayList();
	  for ( int i=0; i<nodesSource.getSize(); i++){
	   NodeBNPair nbp = (NodeBNPair)nodesSource.get(i);
	    ExtendedNode enode = nbp.getNode();
	    query.add(enode);
	  }
	  return query;
	 }
	/**
	 * Analyses the dataset.
	 */
	public boolean doAnalysis() {
		// Validates the selection, records scenario, BN and query ids in Model's static fields,
		// and resolves the scenarios in the original model. It then runs analyse2 while a progress
		// bar polls the analyzer, and exports CSV on success. It returns false on any validation
		// or analysis failure.
		List sourceList = initNodeSourceList();
		boolean sourceNodesChanged = false;
		sourceNodesChanged = checkForDifferentLists(sourceList,
				sourceNodesChanged);

		Object[] selscn = jListScenarioSelector.getSelectedValues();
		final ProgressBarDialog pbd = new ProgressBarDialog("Multivariate Analysis",false,this);
		// getSelectedValue gives the first selected scenario. It alone supplies Mul_scn, while all
		// selected scenarios are still added to the analyzer.
		Scenario scn = (Scenario) jListScenarioSelector.getSelectedValue();
		if (scn == null) {
			JOptionPane.showMessageDialog(this, "Please select a scenario!",
					"No Scenario Selected", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		ExtendedBN ebn = (ExtendedBN) jComboBoxExtendedBNSelector.getSelectedItem();
		List queryset = getquerynodes();
		//get ID for ebn,scn,queryset
		Model.Mul_scn = scn.getId();
		Model.Mul_ebn = ebn.getId();
		//finding original ebn in order to get the right queryset
		try{
			// The combo holds BNs of the setup copy, so the BN is fetched by id from the original
			// model. If that throws, the copy's BN is kept.
			ebn = this.originalModel.getExtendedBN(Model.Mul_ebn);
			}catch(Exception e){}
	
		//get the exact ex node from original ebn
		List querynodes  = new ArrayList();
		for( int w =0;w<queryset.size();w++){
			ExtendedNode n = (ExtendedNode) queryset.get(w);
			// Maps each chosen node to the original BN's node with the same connected node id.
			querynodes.add(ebn.getExtendedNodeWithUniqueIdentifier(n.getConnNodeId()));
		}
		queryset.clear();
		queryset = querynodes;

		// Pairwise statistics need at least two nodes. A single selected node is rejected here
		// with an error message.
		if(queryset.isEmpty() || queryset.size()<2){
			  JOptionPane.showMessageDialog(this,"Please select at least two nodes!",
			  "Illegal Query Set",JOptionPane.ERROR_MESSAGE);
			  return false;
			 }
		List<String> corenodelist = new ArrayList<String>();
		for(int i = 0; i<queryset.size(); i++){
			ExtendedNode enode = (ExtendedNode) queryset.get(i);
			CoreBNNode n = null;
			try{
			n = ebn.getConnBN().getNodeWithAltId(enode.getConnNodeId());
			}catch(Exception e){}
			// The analysis is given the alternate ids of the matching core BN nodes, one per query
			// node and in the same order.
			corenodelist.add(n.getAltId());
			
		}
		Model.Mul_queryset = corenodelist;
		
		// Resets the analyzer and adds every selected scenario, looked up by id in the original
		// model.
		setupMultivariateAnalyser(this.originalModel,selscn);
		
				// The progress bar runs on its own thread, concurrently with analyse2 below, and
				// is stopped through setKillDialog in the finally block.
				new Thread(new Runnable() {
					public void run() {
						pbd.setProgressable(myMA);
						pbd.startProgress(100);
					}
				}).start();
		
			try {
				// Mul_switch is true only while analyse2 runs and is cleared after the terminate
				// check.
				Model.Mul_switch = true;
				wasFine=myMA.analyse2(Model.Mul_ebn,Model.Mul_queryset,Model.Mul_scn);
				simulationSettingsChanged = false;
			} catch (Exception e) {
				e.printStackTrace();
				wasFine = false;

				// On an exception the result is false and the analyzer's task is flagged to
				// terminate, which triggers the reset below.
				myMA.terminateProgressableTask();
			} finally {
				pbd.setKillDialog(true);
			}
		if (myMA.terminateProgressableTask) {
			myMA.reset();
			}
		Model.Mul_switch = false;
		// CSV export happens only after a successful analysis. An export exception turns the
		// result into false.
		if (wasFine)
			try {
				exportCSV();
			} catch (Exception e) {
				e.printStackTrace();
				wasFine = false;
			}
		// Removes the model listener and disposes the frame. The caller's close() later disposes
		// again and re-enables the parents.
		dispose();
		return wasFine;
	}

	private List initNodeSourceList() {
		List sourceList = new ArrayList();
		for (int i = 0; i < nodesSource.getSize(); i++)
			sourceList.add(nodesSource.get(i));
		return sourceList;
	}

	/**
	 * Reports a change when the analyzer has no sources or a different count. Two lists of three
	 * different nodes each count as unchanged.
	 */
	private boolean checkForDifferentLists(List sourceList,
			boolean sourceNodesChanged) {
		if (myMA.getSources() == null)
			sourceNodesChanged = true;
		else if (myMA.getSources().size() != sourceList.size())
			sourceNodesChanged = true;
		return sourceNodesChanged;
	}

	/**
	 * Shows an ExtendedNode as its toString, two spaces and its connected node id in brackets, for
	 * example "Cost  [c1]". Other values use plain toString. Selected cells use the list's
	 * selection colours with a darker border, and others are black on white.
	 */
	class CustomCellRenderer extends JLabel implements ListCellRenderer {
		public CustomCellRenderer() {
			setOpaque(true);
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

			if ((value instanceof ExtendedNode)) {
				ExtendedNode enode = (ExtendedNode) value;
				setText(enode.toString()+"  " + "["+enode.getConnNodeId() + "]");
			} else
				setText(value.toString());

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
	 * When the scenario selection changes, rebuilds the candidates for the combo's selected BN. It
	 * then removes from nodeTarget and nodesSource any pair observed in a selected scenario.
	 */
	public void valueChanged(ListSelectionEvent event) {
		if (event.getSource() == jListScenarioSelector) {
			Object[] selscn = jListScenarioSelector.getSelectedValues();
			// Returns early when no BNs are loaded, as on setup's first scenario selection.
			if (extendedBNs.getSize() == 0)
				return;
			nodesAvailableInBN.removeAllElements();
			ExtendedBN selEBN = (ExtendedBN) extendedBNs.getSelectedItem();
			List enodes = selEBN.getExtendedNodes();
			// Add all nodes that have no observation and has not been already
			// selected to the list of
			// nodes available for selection
			for (int i = 0; i < enodes.size(); i++) {
				ExtendedNode enode = (ExtendedNode) enodes.get(i);
				NodeBNPair nbpair = new NodeBNPair(selEBN, enode);
				if (!nodesSource.contains(nbpair)
						&& !nodeTarget.contains(nbpair)) {
					boolean observationExists = false;
					for (int j = 0; j < selscn.length; j++) {
						Scenario scn = (Scenario) selscn[j];
						try {
							Observation obs = scn.getObservation(selEBN.getId(),
									enode.getId());
							if (obs != null)
								observationExists = true;
						} catch (ObservationNotFoundException e) {
							// just continue
						}
					}
					if (!observationExists)
						nodesAvailableInBN.addElement(nbpair);
				}
			}
			// Remove all nodes from selected nodes lists that have observations
			// in the selected scenario
			for (int j = 0; j < selscn.length; j++) {
				Scenario scn = (Scenario) selscn[j];
				for (int i = 0; i < nodeTarget.size(); i++) {
					NodeBNPair nbpair = (NodeBNPair) nodeTarget.get(i);
					ExtendedNode enode = nbpair.getNode();
					ExtendedBN ebn = nbpair.getBN();
					try {
						Observation obs = scn.getObservation(ebn.getId(),
								enode.getId());
						if (obs != null) {
							// Stepping i back re-examines the element that shifted down. Removing
							// index 1 from [a, b, c] moves c to index 1, which would otherwise be
							// skipped.
							nodeTarget.remove(i);
							i--;
						}
					} catch (ObservationNotFoundException e) {
						// just continue
					}
				}

				for (int i = 0; i < nodesSource.size(); i++) {
					NodeBNPair nbpair = (NodeBNPair) nodesSource.get(i);
					ExtendedNode enode = nbpair.getNode();
					ExtendedBN ebn = nbpair.getBN();
					try {
						Observation obs = scn.getObservation(ebn.getId(),
								enode.getId());
						if (obs != null) {
							nodesSource.remove(i);
							i--;
						}
					} catch (ObservationNotFoundException e) {
						// just continue
					}
				}
			}
		}
	}

	/**
	 * Builds the CSV lines for the scenario and BN named by Model.Mul_scn and Model.Mul_ebn. It
	 * passes MultivariateAnalyzer's static result lists and the six checkbox states to the report
	 * generator.
	 */
	private List collectCSVData(Model m) throws CSVReportingException {

		List csvStrings = new ArrayList();
		
		List scenarios = new ArrayList();
		
			// Mul_scn was set from a scenario id in doAnalysis, so the scenario is looked up by id.
			try {
				// If the lookup throws, the scenario list stays empty and the report is built
				// without a scenario.
				scenarios.add(m.getScenarioList().getScenario(Model.Mul_scn));
			} catch (Exception e) {
				e.printStackTrace();
			}
		ExtendedBN ebn = null;
			try{
			// ebn stays null if the id is not found.
			ebn = m.getExtendedBN(Model.Mul_ebn);
			
			}catch(Exception e){
				
			}
			List strings= CSVReportGenerator.generateCSVReport2(myMA,m, ebn,scenarios,MultivariateAnalyzer.BiDatalst,MultivariateAnalyzer.rankstateslst,MultivariateAnalyzer.pairids,MultivariateAnalyzer.pearsonlst ,MultivariateAnalyzer.spearmanlst,jChkMean.isSelected(),jChkMedian.isSelected(),jChkStdDev.isSelected(),jChkLP.isSelected(),jChkUP.isSelected(),jChkjoint.isSelected());
			
				csvStrings.addAll(strings);

		// An empty report is replaced by a single explanatory line, so the file written is never
		// empty.
		if (csvStrings.size() < 1)
			csvStrings.add("There are no reportable nodes in any BN. Modify the properties for any nodes for which a report is required.");

		return csvStrings;
	}

	/**
	 * Export Results as a CSV file
	 * 
	 * @throws FileHandlingException
	 * @throws PropagationException
	 * @throws InconsistentEvidenceException
	 */
	private void exportCSV() throws ModelException,
			CSVReportingException, FileHandlingException,
			PropagationException, InconsistentEvidenceException {
		// get filename & validate
		setAlwaysOnTop(false);
		// A null original model ends the export with an error message and nothing written.
		// doAnalysis still treats this as success.
		if (this.originalModel == null) {
			JOptionPane.showMessageDialog(this,
					"You must have a model open to generate CSV data from.",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		MinervaFileFilter filter = new MinervaFileFilter(FileHandler
				.getCSVExtensions(), "Comma-delimited Text Files", FileHandler
				.getCurrentDir());
		getGlassPane().setVisible(true);
		String file2save = filter.getFileToSave(this);
		// A cancelled file chooser returns null and nothing is written.
		if (file2save == null)
			return;

		file2save = FileHandler.appendFileExtension(file2save, "csv");
		// Ensure user is sure about overwriting existing file
		if (new File(file2save).exists()) {
			String error = "Overwrite existing file?";
			int response = JOptionPane.showConfirmDialog(null, error,
					"Confirm Overwrite", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			// Only an explicit Cancel stops the export. Any other response, including closing the
			// box, goes on to overwrite.
			if (response == JOptionPane.CANCEL_OPTION) {
				return;
			}
		}
		// Remembers the chosen folder for the next file chooser.
		FileHandler.setCurrentDir(new File(file2save).getParentFile().getPath());

		// get the CSV data
		List csvStrings = new ArrayList();
		this.originalModel.setMetaDataUsed(false);
		csvStrings = collectCSVData(this.originalModel);

		// write to file
		FileHandler.writeStrings(csvStrings, new File(file2save));

	}

	/**
	 * Detaching the listener stops modelChanged from running setup on a disposed frame.
	 */
	public void dispose() {
		if (originalModel != null)
			originalModel.removeModelListener(this);
		super.dispose();
	}

	/**
	 * Called when the model has been changed in any way.
	 */
	public void modelChanged(ModelEvent event) {
		// Stop listening to the previous model
		if (originalModel != null)
			originalModel.removeModelListener(this);
		// Setup once again.
		setup((Model) event.getSource());
	}

	/**
	 * A scenario whose id lookup throws is added as null.
	 */
	private void setupMultivariateAnalyser(Model model, Object[] selscn) {
		// Now setup Multivariate Analyser
		myMA.reset();
		for (int i = 0; i < selscn.length; i++) {
			Scenario scn = (Scenario) selscn[i];
			Scenario addscn = null;
			try {
				addscn = model.getScenarioList().getScenario(scn.getId());
			} catch (Exception e) {
			}
			myMA.addScenario(addscn);
		}
	}

	/**
	 * Called when model propagates inconsistent evidence.
	 */
	public void modelInconsistentEvidencePropagated(ModelEvent arg0) {
	}

	/**
	 * Called when model finishes propagating.
	 */
	public void modelPropagationFinished(ModelEvent me,
			boolean completionSuccessful) {
	}

	/**
	 * Called when model starts propagating.
	 */
	public void modelPropagationStarting(ModelEvent me) {
	}


	/**
	 * Each window is touched only if present. The same method disables them on construction and
	 * re-enables them in close.
	 */
	private void setParentsEnabled(final boolean enabled) {
		if (parentD != null) {
			parentD.setEnabled(enabled);
		}
		if (this.parent != null) {
			this.parent.setEnabled(enabled);
		}
		if (MinervaMainFrame.getInstance() != null) {
			MinervaMainFrame.getInstance().setEnabled(enabled);
		}
	}

	/**
	 * Exit the dialog.
	 */
	public void close() {
		// Every exit path goes through here: the Exit button, the window close box and the end of
		// a run.
		setParentsEnabled(true);
		this.dispose();
	}
}

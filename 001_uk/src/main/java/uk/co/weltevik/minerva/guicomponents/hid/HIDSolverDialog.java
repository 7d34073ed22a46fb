/*
 * Swing dialog that solves a hybrid influence diagram as a decision tree. It works on a copy of
 * the caller's model. setup saves the model to a temporary file and loads it back, then fills the
 * risk object and scenario combo boxes. The user moves nodes from the unassigned list into
 * decision, observable chance and utility lists and picks calculation and evaluation options.
 * Changes to assignments, scenario, simulation mode or utility formula call settingsChanged, which
 * drops cachedTree and disables skip re-calculation; a successful solve or a JSON import fills
 * both again. On build, checkSettings validates the graph, createSolverFromGUI builds an
 * HIDSolver, and a background thread solves it, writes the HTML report and opens it.
 */
package uk.co.weltevik.minerva.guicomponents.hid;

import com.singularsys.jep.ParseException;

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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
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
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogPluginGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginSimulationSettings;
import uk.co.weltevik.minerva.guicomponents.util.ProgressBarDialog;
import uk.co.weltevik.minerva.guicomponents.util.SortedListModel;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.ObservationNotFoundException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.ListModelConverter;
import uk.co.weltevik.minerva.util.hid.HIDCache;
import uk.co.weltevik.minerva.util.hid.HIDException;
import uk.co.weltevik.minerva.util.hid.HIDSolver;
import uk.co.weltevik.minerva.util.hid.d3dt.UtilityCalculationFunction;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.nptgenerator.Uniform;
import uk.co.weltevik.minerva.util.tree.decision.usf.IUtilitySelectionFunction;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.OpenInBrowser;

/**
*
* Dialog for configuring and running the
* {@link uk.co.weltevik.minerva.util.hid.HIDSolver}. It collects node
* assignments and settings, calls the solver and, once the solver is done,
* writes and opens the decision tree report.
* 
* @see uk.co.weltevik.minerva.util.hid.HIDSolver
* 
*/
public class HIDSolverDialog extends JDialog {

	/**
	 * Owner frame. additionalInit disables it, close enables it again, and the solver thread
	 * re-centres the dialog on it once a run ends.
	 */
	JFrame parent;

	/** File that model is saved to in Minerva */
	File modelFileName;

	/** Model being solved. */
	Model model;

	/** Risk object being solved. */
	ExtendedBN ebn;

	/**
	 * Cached tree generated in the previous run. If tree is returned by the GUI
	 * it may be reused to skip the main stage of calculations.
	 */
	JSONObject cachedTree;

	/** The solver that does actual computing. */
	HIDSolver hidSolver;

	/**
	 * If this flag is set to true the HID solver will ignore any non-null
	 * observations on the assigned nodes
	 */
	boolean ignore_assigned_observations = false;

	/**
	 * List of all unique nodes assigned to utility, decision, or observable
	 * chance categories.
	 */
	private final ArrayList<ExtendedNode> all_assigned_nodes = new ArrayList<>();

	/**
	 * Sentinel placed last in the scenario combo box. createSolverFromGUI turns it into a null
	 * scenario. refreshGuiAfterImport selects it when the imported config holds a JSON null for
	 * scenario.
	 */
	private static final Scenario SCENARIO_LIST_NULL = new Scenario(
			new NameDescription("N/A (ignore observations)", "N/A (ignore observations)"));

	/**
	 * Display strings of the continuous simulation combo box. Both import and build decide full
	 * simulation by comparing the selected item with these constants through equals, so the combo
	 * entries and the constants must be the same strings.
	 */
	private static final String SIMULATION_FULL = "Full";

	private static final String SIMULATION_SEMI_STATIC = "Semi-Static";

	/** Location of the HTML report. */
	File reportFile;
	
	/**
	 * Backs riskObjectComboBox. loadModel refills it from the temporary model copy, one entry per
	 * ExtendedBN in list order.
	 */
	private final DefaultComboBoxModel<ExtendedBN> extendedBNs = new DefaultComboBoxModel<>();

	/**
	 * Backs scenarioComboBox. loadModel fills it with the copy's scenarios and then appends
	 * SCENARIO_LIST_NULL.
	 */
	private final DefaultComboBoxModel<Scenario> scenarios = new DefaultComboBoxModel<>();

	/*
	 * Unassigned nodes and the nodes assigned to each category.
	 */
	private final DefaultListModel<ExtendedNode> nodes = new DefaultListModel<>();

	/**
	 * moveBNPairs moves a node by adding it to a target model and removing it from a source model.
	 * The JLists never show these models directly; each one is wrapped in a SortedListModel.
	 */
	private final DefaultListModel<ExtendedNode> nodesForDecision = new DefaultListModel<>();

	private final DefaultListModel<ExtendedNode> nodesForObservedChance = new DefaultListModel<>();

	private final DefaultListModel<ExtendedNode> nodesForUnobservedChance = new DefaultListModel<>();

	/**
	 * The add-as-utility button refuses a second entry while one is present. An import moves in
	 * every id listed under nodes_utility.
	 */
	private final DefaultListModel<ExtendedNode> nodesForUtility = new DefaultListModel<>();

	/**
	 * Random .cmp path in a temporary directory, chosen once in the constructor. loadModel saves
	 * the caller's model there and sets this.model to whatever Model.load reads back from it.
	 */
	private final String temporary_model_file_path;

	/**
	 * The way each {@link ExtendedNode} element is displayed in a list
	 * that holds it.
	 */
	private final ExtendedNodeRenderer renderer = new ExtendedNodeRenderer();

	/**
	 * Built once in additionalInit with an HTML filter and reused by each chooseReportFile call,
	 * so it keeps its last directory unless chooseReportFile resets it.
	 */
	private JFileChooser reportFileChooser;

	/**
	 * Replaced by a new chooser on every export or import call.
	 */
	private JFileChooser cachedTreeFileChooser;

	/**
	 * The hint constants are shown word for word by the question-mark labels' click handlers in
	 * modal information dialogs.
	 */
	private static final String CALCULATION_HINT = "The Calculation stage involves building the decision tree by exploring all possible state combinations for Decision and observable Chance nodes.\nCalculation settings only apply to this stage.";

	private static final String UTILITY_FUNCTION_HINT = "Utility is calculated for the leaf Utility node according to the function in this field.\nYou may use summary statistics accessible via right-clicking on the text field and basic arithmetic operators.";

	private static final String CONTINUOUS_SIMULATION_HINT = "Semi-Static option attempts to reduce computation time by making simulation nodes static after they have been calculated dynamically once.\nFull option performs fully dynamic simulation for continuous nodes.";

	private static final String SKIP_RECALCULATION_HINT = "You can save time by skipping the Calculation stage if all settings in that stage are the same as last time when this HID was calculated.\nChanging any calculation settings requires a full re-calculation.";

	private static final String EVALUATION_HINT = "In the Evaluation stage optimal decisions are selected and values for Chance and Decision nodes are calculated.\nThe decision tree is then pruned and simplified if simplification option is chosen. Evaluation settings only apply to this stage.";

	private static final String ROUNDING_PRECISION_HINT = "This setting applies to utility values on nodes and probability values and ranges on arcs going out of Chance nodes.";

	private static final String NODE_ASSIGNMENT_HINT = "Unassigned nodes will be treated as unobservable Chance nodes.";

	private static final String SIMPLIFY_DT_HINT = "Simplify the DT by eliminating nodes with only one incoming and one outgoing arc,\nand by grouping arcs going out from continuous observable Chance nodes by the next optimal policy.";

	/**
	 * Copy of the shared MinervaMainFrame.checker taken at construction. createSolverFromGUI
	 * overwrites the shared field before each solve, and close writes this copy back.
	 */
	private String mmf_checker = null;

	/**
	 * Creates the dialog.
	 * 
	 * @param parent
	 */
	public HIDSolverDialog(JFrame parent) {
		// Declared before the try so that the final temporary_model_file_path can still be
		// assigned after the catch, whether or not the temporary path was created.
		String full_model_path = "";
		try {
			String temp_dir = FileHandler.generateRandomTempPath(true);
			String temp_file_name = FileHandler.generateRandomFileName(temp_dir, "temp_hid", "cmp", true, true);
			// The file name is appended directly to the directory string returned by
			// generateRandomTempPath.
			full_model_path = temp_dir + temp_file_name;
			
			this.parent = parent;
			// Must run before additionalInit, which writes reportFileTextField and sets a renderer
			// on riskObjectComboBox; both are created here.
			initComponents();
			additionalInit();
		} catch (FileHandlingException e) {
			// On failure the message is shown and close enables the parents again and disposes the
			// dialog. The statements after the catch still run.
			new JOptionMessageHandler().showMessageDialog(this,
					"HID Solver failed to use temporary directory\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			close();
		}
		
		setIconImage(icon);
		temporary_model_file_path = full_model_path;
		// Global flag in Model, set for as long as the dialog is open; close clears it.
		Model.HID_ON = true;
		mmf_checker = MinervaMainFrame.checker;
	}



	private JButton addAsDecisionButton;

	private JButton addAsObservedChanceButton;

	private JButton addAsUtilityButton;

	private JButton buildDecisionTreeButton;

	private JPanel buttonsPanel;

	private JLabel calculationHintLabel;

	private JButton chooseReportFileButton;

	private JButton closeButton;

	private JPanel contentsPanel;

	/**
	 * Holds SIMULATION_FULL or SIMULATION_SEMI_STATIC. checkSettings may switch it to Full by
	 * itself.
	 */
	private JComboBox<String> continuousSimulationComboBox;

	private JLabel continuousSimulationHintLabel;

	private JPanel decisionButtonsPanel;

	private JList<ExtendedNode> decisionList;

	private JPanel decisionListPanel;

	private JLabel decisionNodeLabel;

	private JPanel decisionNodesPanel;

	private JPanel eBNSelPanel;

	private JLabel evaluationHintLabel1;

	private JMenuItem exportTreeMenuItem;

	private JCheckBox highlightOptimalDecisionsCheckBox;

	private JMenuItem importTreeMenuItem;

	private JLabel jLabel1;

	private JLabel jLabel10;

	private JLabel jLabel11;

	private JLabel jLabel12;

	private JLabel jLabel2;

	private JLabel jLabel3;

	private JLabel jLabel4;

	private JLabel jLabel5;

	private JLabel jLabel6;

	private JLabel jLabel7;

	private JLabel jLabel8;

	private JLabel jLabel9;

	private JPanel jPanel1;

	private JScrollPane jScrollPane1;

	private JScrollPane jScrollPane2;

	private JScrollPane jScrollPane3;

	private JScrollPane listScroll;

	private JMenuItem lowerPercentileUtilityFunction;

	private JPanel mainPanel;

	private JMenuItem meanUtilityFunction;

	private JMenuItem medianUtilityFunction;

	private JMenuBar menuBar;

	private JLabel nodeAssignmentHintLabel;

	private JList<ExtendedNode> nodeList;

	private JPanel nodeTypesPanel;

	private JPanel nodesSelPanel;

	private JPanel nodesSelPanelContents;

	private JPanel nodesSelPanelTitle;

	private JPanel observedChanceButtonsPanel;

	private JList<ExtendedNode> observedChanceList;

	private JPanel observedChanceListPanel;

	private JLabel observedChanceNodeLabel;

	private JPanel observedChanceNodesPanel;

	private JMenu optionsMenu;

	private JButton removeFromDecisionButton;

	private JButton removeFromObservedChanceButton;

	private JButton removeFromUtilityButton;

	private JTextField reportFileTextField;

	/**
	 * Raw combo box over extendedBNs. Each action event, including ones fired by programmatic
	 * selection, runs chooseRiskObject, which casts the item to ExtendedBN.
	 */
	private JComboBox riskObjectComboBox;

	private JComboBox<Integer> roundingPrecisionComboBox;

	private JLabel roundingPrecisionHintLabel;

	/**
	 * Items are Scenario objects plus the SCENARIO_LIST_NULL sentinel. Any action event on it
	 * calls settingsChanged.
	 */
	private JComboBox scenarioComboBox;

	private JPanel scenarioSelPanel;

	private JMenuItem sdUtilityFunction;

	private JPanel settingsPanel;

	private JCheckBox simplifyDTCheckBox;

	private JLabel simplifyDTHintLabel;

	private JMenuItem simulationSettingsMenuItem;

	/**
	 * Starts disabled. It is enabled after a successful solve or an import. settingsChanged and
	 * chooseRiskObject disable and clear it, and checkSettings disables it when it forces Full
	 * simulation.
	 */
	private JCheckBox skipRecalculationCheckBox;

	private JLabel skipRecalculationHintLabel;

	private JPanel titlePanel;

	private JPanel unobservedChanceButtonsPanel;

	private JPanel unobservedChanceListPanel;

	private JPanel unobservedChanceNodesPanel;

	private JMenuItem upperPercentileUtilityFunction;

	private JPanel utilityButtonsPanel;

	private JLabel utilityFunctionHintLabel;

	private JPopupMenu utilityFunctionMenu;

	/**
	 * Its text becomes a UtilityCalculationFunction when settings are checked and when the solver
	 * is built. The right-click menu inserts summary-statistic tokens into it.
	 */
	private JTextField utilityFunctionTextField;

	private JList<ExtendedNode> utilityList;

	private JPanel utilityListPanel;

	private JLabel utilityNodeLabel;

	private JPanel utilityNodesPanel;
	
	private JComboBox<IUtilitySelectionFunction> utilitySelectionPolicyComboBox;

	private JMenuItem varianceUtilityFunction;

	/**
	 * Holds the single auto binding made in initComponents. It is bound just before pack.
	 */
	private BindingGroup bindingGroup;

	

	/**
	 * Builds the dialog's components and layout.
	 */
	private void initComponents() {

		// Components are first constructed, then configured and added in layout order.
		// bindingGroup.bind and pack come last so the binding and the sizes see the finished
		// component tree.
		bindingGroup = new BindingGroup();

		utilityFunctionMenu = new JPopupMenu();
		meanUtilityFunction = new JMenuItem();
		medianUtilityFunction = new JMenuItem();
		sdUtilityFunction = new JMenuItem();
		varianceUtilityFunction = new JMenuItem();
		lowerPercentileUtilityFunction = new JMenuItem();
		upperPercentileUtilityFunction = new JMenuItem();
		titlePanel = new JPanel();
		jLabel5 = new JLabel();
		contentsPanel = new JPanel();
		mainPanel = new JPanel();
		eBNSelPanel = new JPanel();
		riskObjectComboBox = new JComboBox<>();
		nodesSelPanel = new JPanel();
		nodesSelPanelTitle = new JPanel();
		jLabel10 = new JLabel();
		nodeAssignmentHintLabel = new JLabel();
		nodesSelPanelContents = new JPanel();
		listScroll = new JScrollPane();
		nodeList = new JList<>();
		nodeTypesPanel = new JPanel();
		decisionNodesPanel = new JPanel();
		decisionButtonsPanel = new JPanel();
		addAsDecisionButton = new JButton();
		removeFromDecisionButton = new JButton();
		decisionListPanel = new JPanel();
		decisionNodeLabel = new JLabel();
		jScrollPane1 = new JScrollPane();
		decisionList = new JList<>();
		observedChanceNodesPanel = new JPanel();
		observedChanceButtonsPanel = new JPanel();
		addAsObservedChanceButton = new JButton();
		removeFromObservedChanceButton = new JButton();
		observedChanceListPanel = new JPanel();
		observedChanceNodeLabel = new JLabel();
		jScrollPane2 = new JScrollPane();
		observedChanceList = new JList<>();
		unobservedChanceNodesPanel = new JPanel();
		unobservedChanceButtonsPanel = new JPanel();
		unobservedChanceListPanel = new JPanel();
		utilityNodesPanel = new JPanel();
		utilityButtonsPanel = new JPanel();
		addAsUtilityButton = new JButton();
		removeFromUtilityButton = new JButton();
		utilityListPanel = new JPanel();
		utilityNodeLabel = new JLabel();
		jScrollPane3 = new JScrollPane();
		utilityList = new JList<>();
		scenarioSelPanel = new JPanel();
		scenarioComboBox = new JComboBox<>();
		jPanel1 = new JPanel();
		settingsPanel = new JPanel();
		jLabel2 = new JLabel();
		utilityFunctionTextField = new JTextField();
		skipRecalculationCheckBox = new JCheckBox();
		jLabel7 = new JLabel();
		jLabel3 = new JLabel();
		continuousSimulationComboBox = new JComboBox<>();
		jLabel8 = new JLabel();
		jLabel9 = new JLabel();
		calculationHintLabel = new JLabel();
		utilityFunctionHintLabel = new JLabel();
		evaluationHintLabel1 = new JLabel();
		skipRecalculationHintLabel = new JLabel();
		jLabel1 = new JLabel();
		utilitySelectionPolicyComboBox = new JComboBox<>();
		jLabel6 = new JLabel();
		roundingPrecisionComboBox = new JComboBox<>();
		chooseReportFileButton = new JButton();
		reportFileTextField = new JTextField();
		jLabel4 = new JLabel();
		continuousSimulationHintLabel = new JLabel();
		roundingPrecisionHintLabel = new JLabel();
		simplifyDTCheckBox = new JCheckBox();
		jLabel11 = new JLabel();
		simplifyDTHintLabel = new JLabel();
		jLabel12 = new JLabel();
		highlightOptimalDecisionsCheckBox = new JCheckBox();
		buttonsPanel = new JPanel();
		buildDecisionTreeButton = new JButton();
		closeButton = new JButton();
		menuBar = new JMenuBar();
		optionsMenu = new JMenu();
		simulationSettingsMenuItem = new JMenuItem();
		importTreeMenuItem = new JMenuItem();
		exportTreeMenuItem = new JMenuItem();

		utilityFunctionMenu.setLabel("");

		meanUtilityFunction.setText("Mean");
		// The action command is the exact token that utilityFunctionActionPerformed splices into
		// the formula, so it must be text the UCF parser accepts.
		meanUtilityFunction.setActionCommand("ss_mean");
		meanUtilityFunction.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.utilityFunctionActionPerformed(evt);
			}
		});
		utilityFunctionMenu.add(meanUtilityFunction);

		medianUtilityFunction.setText("Median");
		medianUtilityFunction.setActionCommand("ss_median");
		medianUtilityFunction.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.utilityFunctionActionPerformed(evt);
			}
		});
		utilityFunctionMenu.add(medianUtilityFunction);

		sdUtilityFunction.setText("Standard Deviation");
		sdUtilityFunction.setActionCommand("ss_stdev");
		sdUtilityFunction.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.utilityFunctionActionPerformed(evt);
			}
		});
		utilityFunctionMenu.add(sdUtilityFunction);

		varianceUtilityFunction.setText("Variance");
		varianceUtilityFunction.setActionCommand("ss_variance");
		varianceUtilityFunction.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.utilityFunctionActionPerformed(evt);
			}
		});
		utilityFunctionMenu.add(varianceUtilityFunction);

		lowerPercentileUtilityFunction.setText("Percentile (0.1)");
		// The percentile tokens carry their argument, so a single click inserts a complete call
		// rather than a bare name.
		lowerPercentileUtilityFunction.setActionCommand("ss_percentile(0.1)");
		lowerPercentileUtilityFunction.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.utilityFunctionActionPerformed(evt);
			}
		});
		utilityFunctionMenu.add(lowerPercentileUtilityFunction);

		upperPercentileUtilityFunction.setText("Percentile (99.9)");
		upperPercentileUtilityFunction.setActionCommand("ss_percentile(99.9)");
		upperPercentileUtilityFunction.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.utilityFunctionActionPerformed(evt);
			}
		});
		utilityFunctionMenu.add(upperPercentileUtilityFunction);

		// With DO_NOTHING_ON_CLOSE the window's close box does nothing by itself. The window
		// listener below sends it to formWindowClosing and close, so the parents are enabled again
		// and the global flags are reset.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Hybrid Influence Diagram Analyser");
		setMinimumSize(new Dimension(600, 640));
		setPreferredSize(new Dimension(650, 640));
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				HIDSolverDialog.this.formWindowClosing(evt);
			}
		});

		titlePanel.setMinimumSize(new Dimension(10, 30));
		titlePanel.setPreferredSize(new Dimension(10, 30));

		jLabel5.setFont(new Font("Tahoma", 1, 16)); // NOI18N
		jLabel5.setText("Hybrid Influence Diagram Analyser");
		titlePanel.add(jLabel5);

		getContentPane().add(titlePanel, BorderLayout.PAGE_START);

		contentsPanel.setMinimumSize(new Dimension(0, 0));
		contentsPanel.setLayout(new BorderLayout());

		mainPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEmptyBorder(5, 1, 1, 1), "Configure Node Types",
				TitledBorder.LEFT, TitledBorder.ABOVE_TOP, new Font("Tahoma", Font.BOLD, 14), Color.blue));
		mainPanel.setLayout(new GridBagLayout());

		eBNSelPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEmptyBorder(1, 1, 1, 1), "Select Risk Object", TitledBorder.LEFT,
				TitledBorder.ABOVE_TOP, new Font("", Font.BOLD, 12)));
		eBNSelPanel.setLayout(new BorderLayout());

		riskObjectComboBox.setModel(extendedBNs);
		// This listener also fires when loadModel adds the first risk object, which auto-selects
		// it, and when refreshGuiAfterImport selects one. Both paths therefore rebuild the node
		// lists through chooseRiskObject.
		riskObjectComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.riskObjectComboBoxActionPerformed(evt);
			}
		});
		eBNSelPanel.add(riskObjectComboBox, BorderLayout.PAGE_START);

		// mainPanel has three rows: 0 holds the risk object, 1 the scenario and 2 the node lists.
		// Only row 2 gets weighty, so it takes all extra height.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1;
		mainPanel.add(eBNSelPanel, gridBagConstraints);

		nodesSelPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		nodesSelPanel.setMinimumSize(new Dimension(347, 180));
		nodesSelPanel.setPreferredSize(new Dimension(623, 250));
		nodesSelPanel.setLayout(new BorderLayout());

		FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT, 2, 0);
		flowLayout1.setAlignOnBaseline(true);
		nodesSelPanelTitle.setLayout(flowLayout1);

		jLabel10.setFont(new Font("", Font.BOLD, 12)); // NOI18N
		jLabel10.setText("Assign Decision, Chance, and Utility Nodes");
		nodesSelPanelTitle.add(jLabel10);

		nodeAssignmentHintLabel.setHorizontalAlignment(SwingConstants.LEFT);
		nodeAssignmentHintLabel.setIcon(new ImageIcon(GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING))); // NOI18N
		nodeAssignmentHintLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
		nodeAssignmentHintLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		nodeAssignmentHintLabel.setMaximumSize(new Dimension(30, 23));
		nodeAssignmentHintLabel.setMinimumSize(new Dimension(30, 23));
		nodeAssignmentHintLabel.setName(""); // NOI18N
		nodeAssignmentHintLabel.setPreferredSize(new Dimension(30, 23));
		nodeAssignmentHintLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				HIDSolverDialog.this.nodeAssignmentHintLabelMouseClicked(evt);
			}
		});
		nodesSelPanelTitle.add(nodeAssignmentHintLabel);

		nodesSelPanel.add(nodesSelPanelTitle, BorderLayout.PAGE_START);

		nodesSelPanelContents.setLayout(new GridLayout(1, 2, 5, 0));

		// The JList shows a sorted view of the unassigned nodes. Moves work on the underlying
		// DefaultListModel, and the selection read from the JList yields the same ExtendedNode
		// objects.
		nodeList.setModel(new SortedListModel(nodes));
		nodeList.setCellRenderer(renderer);
		listScroll.setViewportView(nodeList);

		nodesSelPanelContents.add(listScroll);

		nodeTypesPanel.setLayout(new BoxLayout(nodeTypesPanel, BoxLayout.PAGE_AXIS));

		decisionNodesPanel.setLayout(new BorderLayout(5, 0));

		decisionButtonsPanel.setLayout(new BoxLayout(decisionButtonsPanel,
				BoxLayout.PAGE_AXIS));

		addAsDecisionButton.setText(">");
		addAsDecisionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.addAsDecisionButtonActionPerformed(evt);
			}
		});
		decisionButtonsPanel.add(addAsDecisionButton);

		removeFromDecisionButton.setText("<");
		removeFromDecisionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.removeFromDecisionButtonActionPerformed(evt);
			}
		});
		decisionButtonsPanel.add(removeFromDecisionButton);

		decisionNodesPanel.add(decisionButtonsPanel, BorderLayout.LINE_START);

		decisionListPanel.setLayout(new BorderLayout());

		decisionNodeLabel.setText("Decision nodes:");
		decisionListPanel.add(decisionNodeLabel, BorderLayout.PAGE_START);

		decisionList.setModel(new SortedListModel(nodesForDecision));
		decisionList.setCellRenderer(renderer);
		jScrollPane1.setViewportView(decisionList);

		decisionListPanel.add(jScrollPane1, BorderLayout.CENTER);

		decisionNodesPanel.add(decisionListPanel, BorderLayout.CENTER);

		nodeTypesPanel.add(decisionNodesPanel);

		observedChanceNodesPanel.setLayout(new BorderLayout(5, 0));

		observedChanceButtonsPanel.setLayout(new BoxLayout(
				observedChanceButtonsPanel, BoxLayout.PAGE_AXIS));

		addAsObservedChanceButton.setText(">");
		addAsObservedChanceButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.addAsObservedChanceButtonActionPerformed(evt);
			}
		});
		observedChanceButtonsPanel.add(addAsObservedChanceButton);

		removeFromObservedChanceButton.setText("<");
		removeFromObservedChanceButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.removeFromObservedChanceButtonActionPerformed(evt);
			}
		});
		observedChanceButtonsPanel.add(removeFromObservedChanceButton);

		observedChanceNodesPanel.add(observedChanceButtonsPanel,
				BorderLayout.LINE_START);

		observedChanceListPanel.setLayout(new BorderLayout());

		observedChanceNodeLabel.setText("Observable chance nodes:");
		observedChanceListPanel.add(observedChanceNodeLabel,
				BorderLayout.PAGE_START);

		observedChanceList.setModel(new SortedListModel(
				nodesForObservedChance));
		observedChanceList.setCellRenderer(renderer);
		jScrollPane2.setViewportView(observedChanceList);

		observedChanceListPanel.add(jScrollPane2, BorderLayout.CENTER);

		observedChanceNodesPanel.add(observedChanceListPanel,
				BorderLayout.CENTER);

		nodeTypesPanel.add(observedChanceNodesPanel);

		unobservedChanceNodesPanel.setLayout(new BorderLayout(5, 0));

		unobservedChanceButtonsPanel.setLayout(new BoxLayout(
				unobservedChanceButtonsPanel, BoxLayout.PAGE_AXIS));

		unobservedChanceNodesPanel.add(unobservedChanceButtonsPanel,
				BorderLayout.LINE_START);

		unobservedChanceListPanel.setLayout(new BorderLayout());
		unobservedChanceNodesPanel.add(unobservedChanceListPanel,
				BorderLayout.CENTER);

		nodeTypesPanel.add(unobservedChanceNodesPanel);

		utilityNodesPanel.setLayout(new BorderLayout(5, 0));

		utilityButtonsPanel.setLayout(new BoxLayout(utilityButtonsPanel,
				BoxLayout.PAGE_AXIS));

		addAsUtilityButton.setText(">");
		addAsUtilityButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.addAsUtilityButtonActionPerformed(evt);
			}
		});
		utilityButtonsPanel.add(addAsUtilityButton);

		removeFromUtilityButton.setText("<");
		removeFromUtilityButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.removeFromUtilityButtonActionPerformed(evt);
			}
		});
		utilityButtonsPanel.add(removeFromUtilityButton);

		utilityNodesPanel.add(utilityButtonsPanel, BorderLayout.LINE_START);

		utilityListPanel.setLayout(new BorderLayout());

		utilityNodeLabel.setText("Utility node:");
		utilityListPanel.add(utilityNodeLabel, BorderLayout.PAGE_START);

		utilityList.setModel(new SortedListModel(nodesForUtility));
		utilityList.setCellRenderer(renderer);
		// Caps the utility list's height at 40, reflecting that it normally holds a single node.
		utilityList.setMaximumSize(new Dimension(4000, 40));
		jScrollPane3.setViewportView(utilityList);

		utilityListPanel.add(jScrollPane3, BorderLayout.CENTER);

		utilityNodesPanel.add(utilityListPanel, BorderLayout.CENTER);

		nodeTypesPanel.add(utilityNodesPanel);

		nodesSelPanelContents.add(nodeTypesPanel);

		nodesSelPanel.add(nodesSelPanelContents, BorderLayout.CENTER);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		mainPanel.add(nodesSelPanel, gridBagConstraints);

		scenarioSelPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEmptyBorder(1, 1, 1, 1), "Select Scenario", TitledBorder.LEFT,
				TitledBorder.ABOVE_TOP, new Font("", Font.BOLD, 12))); // NOI18N

		scenarioSelPanel.setLayout(new BorderLayout());

		scenarioComboBox.setModel(scenarios);
		scenarioComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.scenarioComboBoxActionPerformed(evt);
			}
		});
		scenarioSelPanel.add(scenarioComboBox, BorderLayout.CENTER);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		mainPanel.add(scenarioSelPanel, gridBagConstraints);

		contentsPanel.add(mainPanel, BorderLayout.CENTER);

		jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.PAGE_AXIS));

		settingsPanel.setBorder(BorderFactory
				.createEmptyBorder(1, 1, 1, 1));

		jLabel2.setText("Utility calculated as:");

		// The default formula is the mean summary statistic. It is the same token the Mean menu
		// item inserts.
		utilityFunctionTextField.setText("ss_mean");
		utilityFunctionTextField.setComponentPopupMenu(utilityFunctionMenu);

		skipRecalculationCheckBox.setBorder(null);
		// Disabled at start because no cached tree exists yet to skip to.
		skipRecalculationCheckBox.setEnabled(false);

		jLabel7.setText("Skip re-calculation:");

		jLabel3.setText("Continuous simulation:");

		continuousSimulationComboBox.setModel(new DefaultComboBoxModel<>(new String[] {
				SIMULATION_FULL, SIMULATION_SEMI_STATIC }));
		continuousSimulationComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.continuousSimulationComboBoxActionPerformed(evt);
			}
		});

		jLabel8.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
		jLabel8.setForeground(Color.blue);
		jLabel8.setText("Calculation");

		jLabel9.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
		jLabel9.setForeground(Color.blue);
		jLabel9.setText("Evaluation");

		calculationHintLabel.setHorizontalAlignment(SwingConstants.LEFT);
		calculationHintLabel.setIcon(new ImageIcon(GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING))); // NOI18N
		calculationHintLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		calculationHintLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		calculationHintLabel.setMaximumSize(new Dimension(30, 23));
		calculationHintLabel.setMinimumSize(new Dimension(30, 23));
		calculationHintLabel.setName(""); // NOI18N
		calculationHintLabel.setPreferredSize(new Dimension(30, 23));
		calculationHintLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				HIDSolverDialog.this.calculationHintLabelMouseClicked(evt);
			}
		});

		utilityFunctionHintLabel.setHorizontalAlignment(SwingConstants.LEFT);
		utilityFunctionHintLabel.setIcon(new ImageIcon(GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING))); // NOI18N
		utilityFunctionHintLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		utilityFunctionHintLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		utilityFunctionHintLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		utilityFunctionHintLabel.setMaximumSize(new Dimension(30, 23));
		utilityFunctionHintLabel.setMinimumSize(new Dimension(30, 23));
		utilityFunctionHintLabel.setName(""); // NOI18N
		utilityFunctionHintLabel.setPreferredSize(new Dimension(30, 23));
		utilityFunctionHintLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				HIDSolverDialog.this.utilityFunctionHintLabelMouseClicked(evt);
			}
		});

		evaluationHintLabel1.setHorizontalAlignment(SwingConstants.LEFT);
		evaluationHintLabel1.setIcon(new ImageIcon(GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING))); // NOI18N
		evaluationHintLabel1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		evaluationHintLabel1.setHorizontalTextPosition(SwingConstants.RIGHT);
		evaluationHintLabel1.setMaximumSize(new Dimension(30, 23));
		evaluationHintLabel1.setMinimumSize(new Dimension(30, 23));
		evaluationHintLabel1.setName(""); // NOI18N
		evaluationHintLabel1.setPreferredSize(new Dimension(30, 23));
		evaluationHintLabel1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				HIDSolverDialog.this.evaluationHintLabel1MouseClicked(evt);
			}
		});

		skipRecalculationHintLabel.setHorizontalAlignment(SwingConstants.LEFT);
		skipRecalculationHintLabel.setIcon(new ImageIcon(GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING))); // NOI18N
		skipRecalculationHintLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		skipRecalculationHintLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		skipRecalculationHintLabel.setMaximumSize(new Dimension(30, 23));
		skipRecalculationHintLabel.setMinimumSize(new Dimension(30, 23));
		skipRecalculationHintLabel.setName(""); // NOI18N
		skipRecalculationHintLabel.setPreferredSize(new Dimension(30, 23));
		skipRecalculationHintLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				HIDSolverDialog.this.skipRecalculationHintLabelMouseClicked(evt);
			}
		});

		jLabel1.setText("Utility selection policy:");

		// Items come from HIDSolver.getUSFList. refreshGuiAfterImport later looks up a policy by
		// name in that same list and selects the object found.
		utilitySelectionPolicyComboBox.setModel(new DefaultComboBoxModel(HIDSolver.getUSFList().toArray()));
		utilitySelectionPolicyComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.utilitySelectionPolicyComboBoxActionPerformed(evt);
			}
		});

		jLabel6.setText("Rounding precision:");

		roundingPrecisionComboBox.setModel(new DefaultComboBoxModel<>(new Integer[] {
				1, 2, 3, 4, 5, 6 }));
		// Selects precision 2 by an autoboxed Integer, which equals the matching Integer item in
		// the list of 1 to 6.
		roundingPrecisionComboBox.setSelectedItem(2);

		chooseReportFileButton.setText("Choose...");
		chooseReportFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.chooseReportFileButtonActionPerformed(evt);
			}
		});

		// Read-only. The path changes only through chooseReportFile, refreshReportFileName and
		// additionalInit, and handleExistenceOfReportFile compares this text with reportFile
		// before writing.
		reportFileTextField.setEditable(false);

		jLabel4.setText("Report file location:");

		// READ_WRITE auto binding that copies jLabel1's preferred size onto jLabel4, so both label
		// columns in the evaluation rows get the same width.
		Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, jLabel1, ELProperty.create("${preferredSize}"), jLabel4, BeanProperty.create("preferredSize"));
		bindingGroup.addBinding(binding);

		continuousSimulationHintLabel.setHorizontalAlignment(SwingConstants.LEFT);
		continuousSimulationHintLabel.setIcon(new ImageIcon(GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING))); // NOI18N
		continuousSimulationHintLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		continuousSimulationHintLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		continuousSimulationHintLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		continuousSimulationHintLabel.setMaximumSize(new Dimension(30, 23));
		continuousSimulationHintLabel.setMinimumSize(new Dimension(30, 23));
		continuousSimulationHintLabel.setName(""); // NOI18N
		continuousSimulationHintLabel.setPreferredSize(new Dimension(30, 23));
		continuousSimulationHintLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				HIDSolverDialog.this.continuousSimulationHintLabelMouseClicked(evt);
			}
		});

		roundingPrecisionHintLabel.setHorizontalAlignment(SwingConstants.LEFT);
		roundingPrecisionHintLabel.setIcon(new ImageIcon(GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING))); // NOI18N
		roundingPrecisionHintLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		roundingPrecisionHintLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		roundingPrecisionHintLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		roundingPrecisionHintLabel.setMaximumSize(new Dimension(30, 23));
		roundingPrecisionHintLabel.setMinimumSize(new Dimension(30, 23));
		roundingPrecisionHintLabel.setName(""); // NOI18N
		roundingPrecisionHintLabel.setPreferredSize(new Dimension(30, 23));
		roundingPrecisionHintLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				HIDSolverDialog.this.roundingPrecisionHintLabelMouseClicked(evt);
			}
		});

		simplifyDTCheckBox.setBorder(null);

		jLabel11.setText("Simplify DT:");

		simplifyDTHintLabel.setHorizontalAlignment(SwingConstants.LEFT);
		simplifyDTHintLabel.setIcon(new ImageIcon(GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(20, 20, Image.SCALE_AREA_AVERAGING))); // NOI18N
		simplifyDTHintLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		simplifyDTHintLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		simplifyDTHintLabel.setMaximumSize(new Dimension(30, 23));
		simplifyDTHintLabel.setMinimumSize(new Dimension(30, 23));
		simplifyDTHintLabel.setName(""); // NOI18N
		simplifyDTHintLabel.setPreferredSize(new Dimension(30, 23));
		simplifyDTHintLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				HIDSolverDialog.this.simplifyDTHintLabelMouseClicked(evt);
			}
		});

		jLabel12.setText("Highlight optimal decisions:");

		// GroupLayout places two blocks of rows. Calculation holds the utility formula, continuous
		// simulation and skip re-calculation; Evaluation holds the selection policy, rounding, the
		// simplify and highlight check boxes, and the report file.
		GroupLayout settingsPanelLayout = new GroupLayout(settingsPanel);
		settingsPanel.setLayout(settingsPanelLayout);
		settingsPanelLayout.setHorizontalGroup(
			settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(settingsPanelLayout.createSequentialGroup()
				.addGap(8, 8, 8)
				.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(settingsPanelLayout.createSequentialGroup()
						.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(settingsPanelLayout.createSequentialGroup()
								.addComponent(jLabel8)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(calculationHintLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addGroup(settingsPanelLayout.createSequentialGroup()
								.addComponent(jLabel9)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(evaluationHintLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
						.addGap(0, 0, Short.MAX_VALUE))
					.addGroup(settingsPanelLayout.createSequentialGroup()
						.addGap(10, 10, 10)
						.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(jLabel4)
							.addGroup(settingsPanelLayout.createSequentialGroup()
								.addComponent(jLabel7)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(skipRecalculationHintLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addComponent(jLabel1)
							.addGroup(settingsPanelLayout.createSequentialGroup()
								.addComponent(jLabel2)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(utilityFunctionHintLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addGroup(settingsPanelLayout.createSequentialGroup()
								.addComponent(jLabel11)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(simplifyDTHintLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(settingsPanelLayout.createSequentialGroup()
								.addComponent(reportFileTextField)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(chooseReportFileButton, GroupLayout.PREFERRED_SIZE, 118, GroupLayout.PREFERRED_SIZE))
							.addGroup(settingsPanelLayout.createSequentialGroup()
								.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addGroup(settingsPanelLayout.createSequentialGroup()
										.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
											.addComponent(utilitySelectionPolicyComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
											.addComponent(utilityFunctionTextField, GroupLayout.Alignment.TRAILING)
											.addGroup(settingsPanelLayout.createSequentialGroup()
												.addComponent(skipRecalculationCheckBox)
												.addGap(0, 0, Short.MAX_VALUE)))
										.addGap(18, 18, 18))
									.addGroup(settingsPanelLayout.createSequentialGroup()
										.addComponent(simplifyDTCheckBox)
										.addGap(197, 197, 197)))
								.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addGroup(settingsPanelLayout.createSequentialGroup()
										.addComponent(jLabel12)
										.addGap(18, 18, 18)
										.addComponent(highlightOptimalDecisionsCheckBox)
										.addGap(0, 0, Short.MAX_VALUE))
									.addGroup(settingsPanelLayout.createSequentialGroup()
										.addComponent(jLabel3)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(continuousSimulationHintLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(continuousSimulationComboBox, 0, 204, Short.MAX_VALUE))
									.addGroup(settingsPanelLayout.createSequentialGroup()
										.addComponent(jLabel6)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(roundingPrecisionHintLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addGap(18, 18, 18)
										.addComponent(roundingPrecisionComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))))
				.addContainerGap())
		);
		settingsPanelLayout.setVerticalGroup(
			settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(settingsPanelLayout.createSequentialGroup()
				.addGap(5, 5, 5)
				.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
					.addComponent(calculationHintLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel8))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addComponent(continuousSimulationHintLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jLabel2)
						.addComponent(utilityFunctionTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabel3))
					.addComponent(utilityFunctionHintLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(continuousSimulationComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
					.addComponent(jLabel7)
					.addComponent(skipRecalculationHintLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(skipRecalculationCheckBox))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
					.addComponent(evaluationHintLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel9))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(jLabel1)
						.addComponent(utilitySelectionPolicyComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabel6))
					.addComponent(roundingPrecisionHintLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(roundingPrecisionComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(7, 7, 7)
				.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
					.addComponent(simplifyDTHintLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel11)
					.addComponent(simplifyDTCheckBox)
					.addComponent(jLabel12)
					.addComponent(highlightOptimalDecisionsCheckBox))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(chooseReportFileButton)
					.addComponent(jLabel4)
					.addComponent(reportFileTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		jPanel1.add(settingsPanel);

		contentsPanel.add(jPanel1, BorderLayout.SOUTH);

		getContentPane().add(contentsPanel, BorderLayout.CENTER);

		buildDecisionTreeButton.setText("Build Decision Tree");
		buildDecisionTreeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.buildDecisionTreeButtonActionPerformed(evt);
			}
		});
		buttonsPanel.add(buildDecisionTreeButton);

		closeButton.setText("Exit");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.closeButtonActionPerformed(evt);
			}
		});
		buttonsPanel.add(closeButton);

		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

		optionsMenu.setText("Options");

		simulationSettingsMenuItem.setText("Simulation Settings");
		simulationSettingsMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.simulationSettingsMenuItemActionPerformed(evt);
			}
		});
		optionsMenu.add(simulationSettingsMenuItem);

		importTreeMenuItem.setText("Import from file");
		importTreeMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.importTreeMenuItemActionPerformed(evt);
			}
		});
		optionsMenu.add(importTreeMenuItem);

		exportTreeMenuItem.setText("Export to file");
		exportTreeMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				HIDSolverDialog.this.exportTreeMenuItemActionPerformed(evt);
			}
		});
		optionsMenu.add(exportTreeMenuItem);

		menuBar.add(optionsMenu);

		setJMenuBar(menuBar);

		bindingGroup.bind();

		pack();
	}

	/**
	 * Runs for every item of the utility function popup menu. settingsChanged at the end drops the
	 * cache because the formula is a calculation setting.
	 */
	private void utilityFunctionActionPerformed(ActionEvent evt) {
		// Put function at the position where text was selected
		int start = utilityFunctionTextField.getSelectionStart();
		int end = utilityFunctionTextField.getSelectionEnd();
		String currentText = utilityFunctionTextField.getText();
		// Example: with text ss_mean fully selected (0 to 7), choosing Median gives ss_median.
		// With the caret at the end and nothing selected, choosing Variance gives
		// ss_meanss_variance, so operators between tokens must be typed by hand.
		utilityFunctionTextField.setText(currentText.substring(0, start) + evt.getActionCommand() + currentText.substring(end));
		settingsChanged();
	}

	private void buildDecisionTreeButtonActionPerformed(ActionEvent evt) {
		buildDecisionTree();
	}

	/**
	 * Each hint handler below shows its constant in a modal information dialog and changes no
	 * state.
	 */
	private void roundingPrecisionHintLabelMouseClicked(MouseEvent evt) {
		JOptionPane.showMessageDialog(this, ROUNDING_PRECISION_HINT,
				"Rounding precision hint",
				JOptionPane.INFORMATION_MESSAGE);
	}

	private void continuousSimulationHintLabelMouseClicked(MouseEvent evt) {
		JOptionPane.showMessageDialog(this, CONTINUOUS_SIMULATION_HINT,
				"Continuous simulation hint",
				JOptionPane.INFORMATION_MESSAGE);
	}

	private void chooseReportFileButtonActionPerformed(ActionEvent evt) {
		chooseReportFile();
	}

	private void skipRecalculationHintLabelMouseClicked(MouseEvent evt) {
		JOptionPane.showMessageDialog(this, SKIP_RECALCULATION_HINT,
				"Skip re-calculation hint",
				JOptionPane.INFORMATION_MESSAGE);
	}

	private void evaluationHintLabel1MouseClicked(MouseEvent evt) {
		JOptionPane.showMessageDialog(this, EVALUATION_HINT,
				"Evaluation hint",
				JOptionPane.INFORMATION_MESSAGE);
	}

	private void utilityFunctionHintLabelMouseClicked(MouseEvent evt) {
		JOptionPane.showMessageDialog(this, UTILITY_FUNCTION_HINT,
				"Utility function hint",
				JOptionPane.INFORMATION_MESSAGE);
	}

	private void calculationHintLabelMouseClicked(MouseEvent evt) {
		JOptionPane.showMessageDialog(this, CALCULATION_HINT,
				"Calculation hint",
				JOptionPane.INFORMATION_MESSAGE);
	}

	private void closeButtonActionPerformed(ActionEvent evt) {
		close();
	}

	/**
	 * Reached because the default close operation does nothing, so the close box runs the same
	 * cleanup as the Exit button.
	 */
	private void formWindowClosing(WindowEvent evt) {
		close();
	}

	/**
	 * Moves every selected unassigned node without a type check, unlike the utility button. An
	 * empty selection still calls settingsChanged through moveBNPairs.
	 */
	private void addAsDecisionButtonActionPerformed(ActionEvent evt) {
		moveBNPairs(true, nodeList.getSelectedValuesList(),
				nodes, nodesForDecision);
	}

	private void removeFromDecisionButtonActionPerformed(ActionEvent evt) {
		moveBNPairs(false, decisionList.getSelectedValuesList(),
				nodesForDecision, nodes);
	}

	private void addAsObservedChanceButtonActionPerformed(ActionEvent evt) {
		moveBNPairs(true, nodeList.getSelectedValuesList(),
				nodes, nodesForObservedChance);
	}

	private void removeFromObservedChanceButtonActionPerformed(ActionEvent evt) {
		moveBNPairs(false, observedChanceList.getSelectedValuesList(),
				nodesForObservedChance, nodes);
	}

	/**
	 * An empty selection returns before any message and without clearing the cache.
	 */
	private void addAsUtilityButtonActionPerformed(ActionEvent evt) {
		if (nodeList.getSelectedValuesList().isEmpty()) {
			return;
		}

		// Refuses a selection of more than one node and refuses a second utility node. The user
		// must first remove the assigned one.
		if (nodeList.getSelectedValuesList().size() != 1 ||
				nodesForUtility.size() > 0) {
			JOptionPane.showMessageDialog(this, "Exactly one utility node can be selected.",
					"Incorrect number of utility nodes",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// Keeps only Integer Interval, Continuous Interval and Ranked nodes. A node that is an
		// instance of several of these types is kept only once.
		List<ExtendedNode> filteredNodeBNPairs = nodeList.getSelectedValuesList().stream()
				.filter(node -> (node instanceof IntegerIntervalEN ||
						node instanceof ContinuousIntervalEN ||
						node instanceof RankedEN))
				.collect(Collectors.toList());

		// At this point the selection holds exactly one node, so a size mismatch means that node
		// has a type not allowed for utility.
		if (filteredNodeBNPairs.size() != nodeList.getSelectedValuesList().size()) {
			JOptionPane.showMessageDialog(this, 
					"Utility node may only be of type Continuous Interval, Integer Interval or Ranked.",
					"Incorrect type for utility node",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		moveBNPairs(true, filteredNodeBNPairs, nodes, nodesForUtility);
	}

	private void removeFromUtilityButtonActionPerformed(ActionEvent evt) {
		moveBNPairs(false, utilityList.getSelectedValuesList(), nodesForUtility, nodes);
	}

	/**
	 * Also triggered by programmatic selection in loadModel and refreshGuiAfterImport, not just by
	 * the user.
	 */
	private void riskObjectComboBoxActionPerformed(ActionEvent evt) {
		chooseRiskObject();
	}

	private void exportTreeMenuItemActionPerformed(ActionEvent evt) {
		exportToFile();
	}

	private void importTreeMenuItemActionPerformed(ActionEvent evt) {
		importFromFile();
	}

	/**
	 * Edits simulation settings on this.model, the temporary copy, not the caller's model. These
	 * are the values createSolverFromGUI saves and restores around its quick propagation.
	 */
	private void simulationSettingsMenuItemActionPerformed(ActionEvent evt) {
		PluginSimulationSettings plugin = new PluginSimulationSettings(model);
		GenericDialogGC dialog = new GenericDialogGC();
		dialog.addPlugin(plugin, false);
		dialog.setCurrentPlugin(0);
		dialog.showModal(MinervaMainFrame.getInstance());
	}

	/**
	 * The continuous mode is a calculation setting, so changing it invalidates any cached tree.
	 */
	private void continuousSimulationComboBoxActionPerformed(ActionEvent evt) {
		settingsChanged();
	}

	private void utilitySelectionPolicyComboBoxActionPerformed(ActionEvent evt) {
	}

	private void nodeAssignmentHintLabelMouseClicked(MouseEvent evt) {
		JOptionPane.showMessageDialog(this, NODE_ASSIGNMENT_HINT,
				"Node assignment hint",
				JOptionPane.INFORMATION_MESSAGE);
	}

	private void simplifyDTHintLabelMouseClicked(MouseEvent evt) {
		JOptionPane.showMessageDialog(this, SIMPLIFY_DT_HINT,
				"Simplify DT hint",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * The scenario decides which observations are used, so changing it invalidates the cached
	 * tree.
	 */
	private void scenarioComboBoxActionPerformed(ActionEvent evt) {
		settingsChanged();
	}

	

	/**
	 * Exports the cached tree and HID settings to a user-specified file.
	 */
	private void exportToFile() {
		// cachedTree is set only by a successful solve or an import and is cleared by every
		// settings change, so export needs a fresh build after edits.
		if (hidSolver == null || cachedTree == null) {
			JOptionPane.showMessageDialog(this, "Please fill in HID configuration and build the decision tree first.",
					"Export tree to file",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// Save chooser that asks before overwriting. Yes accepts; No or closing the prompt keeps
		// the chooser open for another name; Cancel closes the chooser as cancelled.
		cachedTreeFileChooser = new JFileChooser(MinervaProperties.getProperty("uk.co.weltevik.miverva.learningDir", Environment.VALSAFEN_HOME_DIRECTORY)) {
			@Override
			public void approveSelection() {
				File f = getSelectedFile();
				if (f.exists() && getDialogType() == SAVE_DIALOG) {
					int result = JOptionPane.showConfirmDialog(this, "The file exists, overwrite?", "Existing file", JOptionPane.YES_NO_CANCEL_OPTION);
					switch (result) {
					case JOptionPane.YES_OPTION:
						super.approveSelection();
						return;
					case JOptionPane.NO_OPTION:
						return;
					case JOptionPane.CLOSED_OPTION:
						return;
					case JOptionPane.CANCEL_OPTION:
						cancelSelection();
						return;
					}
				}
				super.approveSelection();
			}
		};

		cachedTreeFileChooser.setFileFilter(null);
		cachedTreeFileChooser.setFileFilter(new FileNameExtensionFilter("Cached tree files (*.json)", "json"));
		if (cachedTreeFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File cachedTreeFile = cachedTreeFileChooser.getSelectedFile();
			// Remembers the chosen folder under the learningDir property, which both import and
			// export use as their starting directory.
			MinervaProperties.setProperty("uk.co.weltevik.miverva.learningDir", cachedTreeFile.getParentFile().getPath());

			// The test uses the lower-cased name, so tree.JSON is kept as is while tree becomes
			// tree.json.
			if (!cachedTreeFile.getName().toLowerCase().endsWith(".json"))
				cachedTreeFile = new File(cachedTreeFile.getPath() + ".json");

			// cachedTree is the solver's full export. It holds the config object that
			// refreshGuiAfterImport reads and the cached_tree object that createSolverFromGUI
			// passes back to the solver.
			HIDCache hidCache = new HIDCache();
			try {
				hidCache.exportHIDCache(cachedTreeFile, cachedTree);
			} catch (IOException | JSONException ex) {
				JOptionPane.showMessageDialog(this,
						"An error occurred during exporting HID settings with message:\n" + ex.getMessage(),
						"Export to file error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Imports HID settings from user-specified file.
	 */
	private void importFromFile() {
		cachedTreeFileChooser = new JFileChooser(MinervaProperties.getProperty("uk.co.weltevik.miverva.learningDir", Environment.VALSAFEN_HOME_DIRECTORY));
		cachedTreeFileChooser.setFileFilter(new FileNameExtensionFilter("Cached tree files (*.json)", "json"));
		if (cachedTreeFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File cachedTreeFile = cachedTreeFileChooser.getSelectedFile();

			HIDCache hidCache = new HIDCache();
			try {
				MinervaProperties.setProperty("uk.co.weltevik.miverva.learningDir", cachedTreeFile.getParentFile().getPath());
				// A null result leaves cachedTree null and the GUI unchanged without any message.
				cachedTree = hidCache.importHIDCache(cachedTreeFile);
				if (cachedTree != null) {
					refreshGuiAfterImport();
				}
			} catch (IOException | JSONException | HIDException ex) {
				// Some settings may already have been applied before the failure, so
				// settingsChanged clears cachedTree and the skip option to stop the partly matched
				// import from being reused.
				settingsChanged();
				JOptionPane.showMessageDialog(this,
						"Wrong file format or incompatible with the current model: \n" + ex.getMessage(),
						"Import from file error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	 /**
	  * Restores the settings configuration to imported values
	  *
	  * @throws JSONException
	  * @throws HIDException
	  */
	 private void refreshGuiAfterImport() throws JSONException, HIDException {
		 // Saved aside because the combo selections and node moves below fire settingsChanged,
		 // which sets cachedTree to null. It is put back at the end.
		 JSONObject cachedTree_keep = cachedTree;
		 // All values in this block are read before any GUI change, so a missing or mistyped key
		 // among them aborts the import with nothing applied. The scenario,
		 // ignore_assigned_observations, simplify_dt and highlight_optimal keys are read later,
		 // after some changes have been made.
		 JSONObject config = cachedTree.getJSONObject("config");
		 String ebnConnID = config.getString("ebn");
		 String usfName = config.getString("usf");
		 String ucfFormula = config.getString("ucf");
		 int roundingPrecision = config.getInt("rounding_precision");
		 double simulationConvergence = config.getDouble("simulation_convergence");
		 int simulationIterations = config.getInt("simulation_iterations");
		 double simulationTolerance = config.getDouble("simulation_tolerance");
		 int rankedSampleSize = config.getInt("ranked_sample_size");
		 JSONArray nodesChanceObserved = config.getJSONArray("nodes_chance_observed");
		 JSONArray nodesDecision = config.getJSONArray("nodes_decision");
		 JSONArray nodesUtility = config.getJSONArray("nodes_utility");
		 boolean full_simulation = config.getBoolean("full_simulation");

		 if (full_simulation)
			 continuousSimulationComboBox.setSelectedItem(SIMULATION_FULL);
		 else
			 continuousSimulationComboBox.setSelectedItem(SIMULATION_SEMI_STATIC);

		 // A JSON null maps to the sentinel. A named scenario must exist in the temporary model
		 // copy, or the import stops.
		 if (config.isNull("scenario"))
			 scenarioComboBox.setSelectedItem(SCENARIO_LIST_NULL);
		 else {
			 String scenario_name = config.getString("scenario");
			 Scenario scenarioFromImport = model.getScenarioWithName(scenario_name);
			 if (scenarioFromImport == null)
				 throw new HIDException("No scenario found: " + scenario_name + ".");
			 scenarioComboBox.setSelectedItem(scenarioFromImport);
		 }

		 // Looked up by connection id. Selecting it runs chooseRiskObject through the combo
		 // listener, which rebuilds all node lists from scratch, so it must come before the node
		 // moves below. This local ebn shadows the field of the same name.
		 ExtendedBN ebn = model.getExtendedBNList().getExtendedBNWithConnID(ebnConnID);
		 if (ebn == null)
			 throw new HIDException("No ExtendedBN found: " + ebnConnID + ".");
		 riskObjectComboBox.setSelectedItem(ebn);

		 IUtilitySelectionFunction usf;
		 try {
			 // findFirst().get throws when no policy name matches. The catch turns any such
			 // exception into an HIDException that names the policy.
			 usf = HIDSolver.getUSFList().stream()
					 .filter(el -> usfName.equals(el.getName())).findFirst().get();
		 } catch (Exception ex) {
			 throw new HIDException("Utility selection policy \"" + usfName + "\" is not supported.", ex);
		 }
		 utilitySelectionPolicyComboBox.setSelectedItem(usf);

		 // Parsed only to check the formula; checkSettings repeats the same check before every
		 // build.
		 UtilityCalculationFunction ucf = new UtilityCalculationFunction(ucfFormula);
		 try {
			 ucf.parse(null);
		 } catch (ParseException ex) {
			 throw new HIDException("Expression for imported utility calculation function cannot be parsed:\n\"" + ucf.getFormula() + "\"", ex);
		 }
		 utilityFunctionTextField.setText(ucf.getFormula());

		 // An imported value outside 1 to 6 is not an item of the non-editable combo, so the
		 // selection stays as it was.
		 roundingPrecisionComboBox.setSelectedItem(roundingPrecision);

		// Simulation settings go straight into the temporary model rather than through a control,
		// so they are what the next solve uses.
		model.setSimulationEntropyConvergenceTolerance(simulationConvergence);
		model.setSimulationNoOfIterations(simulationIterations);
		model.setSimulationEvidenceTolerancePercent(simulationTolerance);
		model.setRankedSampleSize(rankedSampleSize);

		 List<ExtendedNode> list = new ArrayList<>();
		 // Each id is resolved in the selected risk object. A single missing id aborts the import,
		 // and groups moved before it stay moved.
		 for (int i = 0; i < nodesChanceObserved.length(); i++) {
			 ExtendedNode node = ebn.getExtendedNodeWithUniqueIdentifier(nodesChanceObserved.getString(i));
			 if (node == null)
				 throw new HIDException("The following chance node has not been found in the model: " + nodesChanceObserved.getString(i) + ".");
			 list.add(node);
		 }
		 moveBNPairs(true, list, nodes, nodesForObservedChance);
		 list.clear();

		 for (int i = 0; i < nodesDecision.length(); i++) {
			 ExtendedNode node = ebn.getExtendedNodeWithUniqueIdentifier(nodesDecision.getString(i));
			 if (node == null)
				 throw new HIDException("The following decision node has not been found in the model: " + nodesDecision.getString(i) + ".");
			 list.add(node);
		 }
		 moveBNPairs(true, list, nodes, nodesForDecision);
		 list.clear();

		 for (int i = 0; i < nodesUtility.length(); i++) {
			 ExtendedNode node = ebn.getExtendedNodeWithUniqueIdentifier(nodesUtility.getString(i));
			 if (node == null)
				 throw new HIDException("The following utility node has not been found in the model: " + nodesUtility.getString(i) + ".");
			 list.add(node);
		 }
		 moveBNPairs(true, list, nodes, nodesForUtility);

		 // Restored from the file. checkSettings may overwrite it later if assigned nodes carry
		 // observations and the user is asked again.
		 ignore_assigned_observations = config.getBoolean("ignore_assigned_observations");

		 // Enabled because the imported cache matches the settings just restored; the user still
		 // has to tick it to reuse the tree.
		 skipRecalculationCheckBox.setEnabled(true);

		 simplifyDTCheckBox.setSelected(config.getBoolean("simplify_dt"));
		 highlightOptimalDecisionsCheckBox.setSelected(config.getBoolean("highlight_optimal"));

		 // Restores the tree that the settingsChanged calls above had cleared.
		 cachedTree = cachedTree_keep;
	 }

	/**
	 * Changing the risk object disables and clears skip re-calculation, drops the cache, discards
	 * all node assignments and renames the report file after the new risk object.
	 */
	private void chooseRiskObject() {
		ebn = (ExtendedBN) riskObjectComboBox.getSelectedItem();
		skipRecalculationCheckBox.setEnabled(false);
		skipRecalculationCheckBox.setSelected(false);
		settingsChanged();
		refreshNodeLists();
		refreshReportFileName();
	}

	/**
	 * All five lists are emptied before the refill, so assignments never survive a change of risk
	 * object. With no risk object selected every list stays empty.
	 */
	private void refreshNodeLists() {
		nodes.removeAllElements();
		nodesForDecision.removeAllElements();
		nodesForObservedChance.removeAllElements();
		nodesForUnobservedChance.removeAllElements();
		nodesForUtility.removeAllElements();
		if (ebn != null) {
			((List<ExtendedNode>) ebn.getExtendedNodes()).stream()
				.sorted((node1, node2) -> node1.getName().getShortDescription().compareTo(node2.getName().getShortDescription()))
				.forEach(node -> nodes.addElement(node));
		}
	}

	/**
	 * Keeps the current report folder and replaces the file name with DT, a space, the connection
	 * id and .html. For example, folder reports and connection id 7 give reports/DT 7.html. A
	 * directory is used as is; any other path contributes its parent folder.
	 */
	private void refreshReportFileName() {
		try {
			String directory;
			if (reportFile.isDirectory())
				directory = reportFile.getCanonicalPath();
			else
				directory = reportFile.getParentFile().getCanonicalPath();

			reportFile = new File(directory + System.getProperty("file.separator") +
					"DT " + ebn.getConnID() + ".html");
			reportFileTextField.setText(reportFile.getCanonicalPath());
		} catch (IOException ex) {
			// ignore
		}
	}

	/**
	 * Moves every node in source by adding it to target and then removing it from sourceModel.
	 * removeElement drops only the first equal entry and does nothing if the node is absent.
	 */
	private void moveBNPairs(boolean add, List<ExtendedNode> source,
			DefaultListModel<ExtendedNode> sourceModel, DefaultListModel<ExtendedNode> target) {
		if (!source.isEmpty()) {
			source.stream().forEach(nodeBNPair -> {
				target.addElement(nodeBNPair);
				sourceModel.removeElement(nodeBNPair);
			});
		}
		// Runs even for an empty selection, so pressing any arrow button clears the cached tree.
		settingsChanged();
	}

	/**
	 * Any calculation-stage change makes the stored tree stale. This unchecks and disables skip
	 * re-calculation until the next successful solve or import.
	 */
	private void settingsChanged() {
		cachedTree = null;
		skipRecalculationCheckBox.setEnabled(false);
		skipRecalculationCheckBox.setSelected(false);
	}




	/**
	 * Returns true only when the user approves a file whose canonical path can be resolved. It
	 * appends .html unless the name already ends in .htm or .html, checked case-insensitively:
	 * Report.HTML is kept, report becomes report.html. Cancelling returns false, which
	 * handleExistenceOfReportFile passes on so that no report is written.
	 */
	private boolean chooseReportFile() {
		reportFileChooser.setCurrentDirectory(new File(MinervaProperties.getProperty("uk.co.weltevik.miverva.reportDir", Environment.VALSAFEN_HOME_DIRECTORY)));
		if (reportFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			reportFile = reportFileChooser.getSelectedFile();
			String reportFileString;
			try {
				reportFileString = reportFile.getCanonicalPath();
			} catch (IOException ex) {
				return false;
			}
			if (!reportFileString.toLowerCase().endsWith(".htm") &&
					!reportFileString.toLowerCase().endsWith(".html")) {
				reportFileString += ".html";
				reportFile = new File(reportFileString);
			}

			reportFileTextField.setText(reportFileString);
			// Remembers the folder under the reportDir property; additionalInit and the next call
			// to this method start there.
			MinervaProperties.setProperty("uk.co.weltevik.miverva.reportDir", reportFile.getParentFile().getPath());
			return true;
		}

		return false;
	}

	/**
	 * Check settings below and stop processing if settings illegal when build
	 * button is pressed.
	 */
	private void buildDecisionTree() {
		// Validation and solver construction run on the calling thread, so checkSettings' prompts
		// appear before the progress dialog. A false result means the user declined a prompt, and
		// nothing is built.
		try {
			if (!checkSettings())
				return;
			hidSolver = createSolverFromGUI();
		} catch (HIDException | ExtendedBNException | JSONException ex) {
			JOptionPane.showMessageDialog(this,
					"Hybrid Influence Diagram Analysis has been stopped while initializing with message:\n" +
							ex.getMessage(),
							"Error during Hybrid Influence Diagram Analysis",
							JOptionPane.ERROR_MESSAGE);
			return;
		}

		ProgressBarDialog pbd = new ProgressBarDialog("Hybrid Influence Diagram Analysis", true, this);

		// Solving runs on a separate thread while the progress dialog tracks hidSolver. The thread
		// itself sets cachedTree, enables the skip check box and opens the report.
		new Thread(() -> {
			pbd.setProgressable(hidSolver);
			pbd.startProgress(500);

			boolean success = false;
			try {
				success = hidSolver.solveAsDT();
				if (success) {
					// The full export is kept so that a later build can skip calculation or the
					// user can export it.
					cachedTree = hidSolver.getFullExportJSON();
					skipRecalculationCheckBox.setEnabled(true);

					// Should report file be created?
					if (handleExistenceOfReportFile()) {
						String tempReportFileName = reportFileTextField.getText();
						if (hidSolver.writeDTasHTML(tempReportFileName)) {
							OpenInBrowser.main(tempReportFileName);
						}
					}
				}
			} catch (Exception ex) {
				// Ends the solver's progressable task so the progress dialog stops. The return
				// below still runs the finally block.
				hidSolver.terminateProgressableTask();
				String error_message = "Hybrid Influence Diagram Analysis has been stopped during calculations with message:\n";
				error_message += ex.getMessage();
				// In debug mode the stack trace is appended, one frame per line, by replacing the
				// commas from Arrays.toString with line breaks.
				if (Environment.DEBUG)
					error_message += "\n" + Arrays.toString(ex.getStackTrace()).replaceAll(",", "\n");

				JOptionPane.showMessageDialog(this,
						error_message,
						"Error during Hybrid Influence Diagram Analysis",
						JOptionPane.ERROR_MESSAGE);
				return;
			} finally {
				// Always closes the progress dialog. If the model reports an original path, that
				// file is loaded again and the factorized path on this.model is cleared; a load
				// failure is only printed.
				pbd.setKillDialog(true);
				if (model.getOriginalBFModelPath() != null)
					try {
						Model.load(model.getOriginalBFModelPath());
						model.setFactorizedBFModelPath(null);
					} catch (FileHandlingException e) {
						e.printStackTrace(Environment.err());
					}
				setLocationRelativeTo(parent);
			}
		}).start();
	}

	/**
	 * Returns true when the report may be written: the file does not exist, or the user does not
	 * answer No. No reopens the chooser and returns its result, so a cancel there skips the report
	 * quietly.
	 */
	private boolean handleExistenceOfReportFile() {
		// If user modified report file name in this dialog, the report file
		// needs
		// to be updated
		try {
			// Resolves reportFile again from the text field if the two differ, for example after
			// refreshReportFileName or chooseReportFile changed only one of them.
			if (!reportFile.getCanonicalPath().equals(reportFileTextField.getText()))
				reportFile = new File(reportFileTextField.getText());
		} catch (IOException ex) {
			reportFile = new File(reportFileTextField.getText());
		}

		if (reportFile.exists() && JOptionPane.showConfirmDialog(this,
				"A report file for provided name already exists. Would you like to overwrite it?\n" +
						"If you choose \"No\" you will be prompted for providing new report file name.",
						"Confirm overwriting report file",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
			return chooseReportFile();
		return true;
	}

	/**
	 * The local model starts as the temporary copy and may be replaced by a factorized model. In
	 * that case the scenario, risk object and every assigned node are looked up again in the new
	 * model by name or id before being passed to the solver.
	 */
	private HIDSolver createSolverFromGUI() throws JSONException, HIDException {
		Model model = this.model;
		boolean bf_model = false;
		// Propagate once with relaxed simulation settings before solving
		boolean init_error = false;
		Throwable error = null;
		try {
			// Saves the tolerance and iteration count, then runs one quick propagation with
			// tolerance 0.05 and 5 iterations, and puts the saved values back. If propagation
			// throws, the restore is skipped, but init_error then stops the build.
			double sect = model.getSimulationEntropyConvergenceTolerance();
			int sni = model.getSimulationNoOfIterations();
			model.setSimulationEntropyConvergenceTolerance(0.05);
			model.setSimulationNoOfIterations(5);
			this.model.propagateDDAlgorithm(null, Arrays.asList(ebn), true, true);
			model.setSimulationEntropyConvergenceTolerance(sect);
			model.setSimulationNoOfIterations(sni);

			// A failed propagation counts as an initialisation error. If propagation left a
			// factorized model file, that model is loaded, given the saved simulation settings,
			// and bf_model marks that every object must be remapped.
			if (!this.model.isLastPropagationSuccessful())
				init_error = true;
			else if(this.model.getFactorizedBFModelPath() != null) {
				model = Model.load(this.model.getFactorizedBFModelPath());
				model.setSimulationEntropyConvergenceTolerance(sect);
				model.setSimulationNoOfIterations(sni);
				bf_model = true;
			}
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
			init_error = true;
			error = e;
		}

		if (init_error)
			throw new HIDException("Failed to initialise. Please save the model, close it and open again.", error);

		Scenario scenario = (Scenario) scenarioComboBox.getSelectedItem();
		// The sentinel stands for ignoring observations, so the solver receives a null scenario.
		if (SCENARIO_LIST_NULL.equals(scenario))
			scenario = null;
		if (scenario != null && bf_model)
			scenario = model.getScenarioWithName(scenario.getName().getShortDescription());
		ExtendedBN ebn = this.ebn;
		if (bf_model)
			ebn = model.getExtendedBNList().getExtendedBNWithConnID(this.ebn.getConnID());

		// The assignments are copied into plain lists, so remapping them below leaves the GUI list
		// models untouched.
		List<ExtendedNode> listObservedChance = ListModelConverter.toList(this.nodesForObservedChance);
		List<ExtendedNode> listDecision = ListModelConverter.toList(this.nodesForDecision);
		List<ExtendedNode> listUtility = ListModelConverter.toList(this.nodesForUtility);
		// Each node is replaced by the node with the same connection id in the factorized risk
		// object.
		if (bf_model) {
			for (int i = 0; i < listObservedChance.size(); i++)
				listObservedChance.set(i, ebn.getExtendedNodeWithUniqueIdentifier(listObservedChance.get(i).getConnNodeId()));
			for (int i = 0; i < listDecision.size(); i++)
				listDecision.set(i, ebn.getExtendedNodeWithUniqueIdentifier(listDecision.get(i).getConnNodeId()));
			for (int i = 0; i < listUtility.size(); i++)
				listUtility.set(i, ebn.getExtendedNodeWithUniqueIdentifier(listUtility.get(i).getConnNodeId()));
		}

		JSONObject cache_to_pass = null;
		// The cache is passed only when the user has ticked skip re-calculation. Only its
		// cached_tree section goes to the solver, not the config.
		if (cachedTree != null && this.skipRecalculationCheckBox.isSelected())
			cache_to_pass = cachedTree.getJSONObject("cached_tree");

		// The solver gets only the base file name of the main frame's model, or New Model.cmp when
		// the main frame has none.
		String model_file_name = "New Model.cmp";
		if (MinervaMainFrame.getInstance().getModelFileName() != null)
			model_file_name = new File(MinervaMainFrame.getInstance().getModelFileName()).getName();

		// Overwrites the shared checker for the run; close restores the value saved in
		// mmf_checker.
		MinervaMainFrame.checker = "";

		return new HIDSolver(model, ebn, scenario, model_file_name,
				(IUtilitySelectionFunction) utilitySelectionPolicyComboBox.getSelectedItem(),
				new UtilityCalculationFunction(utilityFunctionTextField.getText()),
				listObservedChance,
				listDecision,
				listUtility,
				(Integer) roundingPrecisionComboBox.getSelectedItem(),
				continuousSimulationComboBox.getSelectedItem().equals(SIMULATION_FULL),
				simplifyDTCheckBox.isSelected(),
				ignore_assigned_observations,
				highlightOptimalDecisionsCheckBox.isSelected(),
				cache_to_pass);
	}

		/**
		 * Throws HIDException for hard errors, returns false when the user declines a warning, and
		 * returns true when solving may go ahead. The later checks read all_assigned_nodes, which
		 * is built halfway through, so the order of steps matters.
		 */
		private boolean checkSettings() throws HIDException, ExtendedBNException {
			// Assert node assignments are correct
			if (nodesForDecision.isEmpty())
				throw new HIDException("Decision node has not been provided.");

			if (nodesForUtility.isEmpty())
				throw new HIDException("Utility node has not been provided.");

			// Assert decision order is correct.
			List<List<ExtendedNode>> decisionNodesInDifferentPaths = checkDecisionNodesInOnePath();
			// Example: decisions D1 and D2 on one path plus an unrelated D3 give the message lines
			// D1 and D3 and D2 and D3. reduce(...).get is called only when the list is non-empty.
			if (!decisionNodesInDifferentPaths.isEmpty())
				throw new HIDException("The following pairs of decision nodes are in different paths:\n" +
						decisionNodesInDifferentPaths.stream()
						.map(pair -> pair.get(0).toString() + " and " + pair.get(1).toString())
						.reduce((acc, item) -> acc + ",\n" + item).get() + ".");

			// Assert UCF is computable
			UtilityCalculationFunction ucf = new UtilityCalculationFunction(utilityFunctionTextField.getText());
			try {
				ucf.parse(null);
			} catch (ParseException ex) {
				throw new HIDException("The expression for utility calculation is incorrect: " + ex.getMessage());
			}

			// Create full list of assigned nodes.
			all_assigned_nodes.clear();
			all_assigned_nodes.addAll(ListModelConverter.toList(nodesForUtility));
			all_assigned_nodes.addAll(ListModelConverter.toList(nodesForDecision));
			all_assigned_nodes.addAll(ListModelConverter.toList(nodesForObservedChance));

			// Assert fundamental HID conditions are met
			checkHIDConditions();

			// Assert decision nodes have uniform distributions
			List<ExtendedNode> nonUniform = checkUniformDistributions();
			// This and the next two warnings are asked only when not skipping re-calculation. Here
			// any answer other than Yes cancels the build.
			if (!skipRecalculationCheckBox.isSelected() && !nonUniform.isEmpty()
					&& JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
					"The following decision nodes are not uniformly distributed:\n" +
							nonUniform.stream().map(ExtendedNode::toString)
							.reduce((acc, item) -> acc + ", " + item).get() +
							".\nWould you like to continue with intentional assymetry created?",
							"Non-uniform decision nodes",
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE))
				return false;

			// Asserts whether non-null observation present on assigned nodes
			List<ExtendedNode> assignedNodesWithObservations = checkAssignedNodesWithObservations();
			// Yes keeps the observations and sets the flag false; No or closing the prompt sets it
			// true. With no such nodes the flag keeps its previous value, such as one restored by
			// an import.
			if (!skipRecalculationCheckBox.isSelected() && !assignedNodesWithObservations.isEmpty()) {
				if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
						"There are observations entered at the following assigned nodes:\n" +
								assignedNodesWithObservations.stream().map(ExtendedNode::toString)
								.reduce((acc, item) -> acc + ", " + item).get() +
								".\nThis will prevent the Decision Tree from exploring all options " +
								"except the ones observed.\nWould you like to continue with these " +
								"observations (Yes) or ignore them (No)?",
								"Assigned nodes with observations",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE))
					ignore_assigned_observations = false;
				else
					ignore_assigned_observations = true;
			}

			// Asserts whether unassigned continuous input nodes are present
			List<ExtendedNode> unobservedContChanceInputNodes = getUnobservedContChanceInputNodes();
			// Semi-Static mode cannot handle unassigned continuous input nodes. Yes switches to
			// Full and disables skipping; any other answer cancels the build.
			if (!skipRecalculationCheckBox.isSelected() && !unobservedContChanceInputNodes.isEmpty()
					&& continuousSimulationComboBox.getSelectedItem().equals(SIMULATION_SEMI_STATIC)) {
				if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this,
						"There are continuous unobservable Chance input nodes detected:\n" +
								unobservedContChanceInputNodes.stream().map(ExtendedNode::toString)
								.reduce((acc, item) -> acc + ", " + item).get() +
								".\nPlease note that " + SIMULATION_SEMI_STATIC +
								" simulation is unavailable with these nodes.\nWould you like " +
								"to continue with Full Simulation instead?",
								"Input nodes warning", JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE))
					return false;
				else {
					continuousSimulationComboBox.setSelectedItem(SIMULATION_FULL);
					skipRecalculationCheckBox.setEnabled(false);
				}
			}

			return true;
		}

		/**
		 * Looks up each assigned node in the selected scenario by risk object id and node id. A
		 * not-found exception counts as no observation.
		 */
		private List<ExtendedNode> checkAssignedNodesWithObservations() {
			List<ExtendedNode> nodes_with_observations = new ArrayList<>();
			Scenario scenario = (Scenario) scenarioComboBox.getSelectedItem();
			for (ExtendedNode en : all_assigned_nodes) {
				Observation observation = null;
				try {
					observation = scenario.getObservation(ebn.getId(), en.getId());
				} catch (ObservationNotFoundException e) {
					// do nothing
				}
				if (observation != null)
					nodes_with_observations.add(en);
			}
			return nodes_with_observations;
		}

		/**
		 * Collects every decision node that isUniformNode rejects, keeping the order of
		 * nodesForDecision.
		 */
		private List<ExtendedNode> checkUniformDistributions() {
			List<ExtendedNode> nonUniform = new ArrayList<>();
			for (int i = 0; i < nodesForDecision.getSize(); i++) {
				ExtendedNode node = nodesForDecision.get(i);
				if (!isUniformNode(node))
					nonUniform.add(node);
			}
			return nonUniform;
		}

		/**
		 * A node without an expression is tested on its NPT. It passes only when every entry
		 * equals npt[0][0] exactly as a float, so columns {0.5, 0.5} pass while {0.3, 0.7} fails.
		 * An error reading the NPT counts as non-uniform. A node with an expression returns true.
		 */
		private boolean isUniformNode(ExtendedNode node) {
			ExtendedNodeFunction function = node.getExpression();
			if (function == null)
				try {
					// NPT is uniform when every entry equals the first one
					float[][] npt = node.getNPT();
					float probability = npt[0][0];
					for (float[] column : npt)
						for (float currProbability : column)
							if (currProbability != probability)
								return false;
					return true;
				} catch (ExtendedBNException ex) {
					return false;
				}

			if (function.getName().equals(Uniform.displayName))
				return true;

			return true;
		}

		/**
		 * Finds pairs of decision nodes where neither node is a descendant of
		 * the other.
		 *
		 * @return list of such pairs
		 */
		private List<List<ExtendedNode>> checkDecisionNodesInOnePath() {
			// Returns pairs of decision nodes that do not lie on one ancestor-descendant path.
			List<List<ExtendedNode>> list = new ArrayList<>();
			// If less then two decision nodes in first place
			if (nodesForDecision.getSize() < 2)
				return list;

			// Visits each unordered pair once because j starts after i: three decisions give the
			// pairs (0,1), (0,2) and (1,2). If the descendant test throws, that pair is skipped.
			for (int i = 0; i < nodesForDecision.getSize(); i++) {
				ExtendedNode nodeI = nodesForDecision.get(i);
				for (int j = i + 1; j < nodesForDecision.getSize(); j++) {
					ExtendedNode nodeJ = nodesForDecision.get(j);
					try {
						if (!ebn.nodeHasDescendant(nodeI, nodeJ) && !ebn.nodeHasDescendant(nodeJ, nodeI)) {
							List<ExtendedNode> pair = new ArrayList<>(2);
							pair.add(nodeI);
							pair.add(nodeJ);
							list.add(pair);
						}
					} catch (ExtendedBNException e) {
						// ignore
					}
				}
			}

			return list;
		}

		/**
		 * Checks in order: exactly one leaf utility node, every assigned node related to it, no
		 * non-utility children under utility nodes, and no input node assigned to any category.
		 * The first failure throws.
		 */
		private void checkHIDConditions() throws ExtendedBNException, HIDException {
			ExtendedNode leaf_utility_node = getSingleLeafUtilityNode();
			if (leaf_utility_node == null)
				throw new HIDException("A HID model should contain exactly one leaf utility node.");

			validateLeafUtilityAncestors(leaf_utility_node);

			Set<ExtendedNode> incorrectChildren = getIncorrectUtilityChildren();
			if (!incorrectChildren.isEmpty()) {
				throw new HIDException("The following non-utility nodes are children of utility node: " +
						incorrectChildren.stream().map(ExtendedNode::toString)
						.reduce((acc, item) -> acc + ", " + item).get() + ".\n");
			}

			// Assert that input nodes are not utility, decision or observed chance nodes
			Set<ExtendedNode> incorrectInputNodes = getinputNodesThatAreNotUnobservedChanceNodes();
			if (!incorrectInputNodes.isEmpty()) {
				throw new HIDException("The following input nodes cannot be utility, decision or observable chance nodes: " +
						incorrectInputNodes.stream().map(ExtendedNode::toString)
						.reduce((acc, item) -> acc + ", " + item).get() + ".\n");
			}

		}

		/**
		 * Every assigned node other than the leaf must be among the relatives nodeRelativesToSet
		 * collects for the leaf; that set is gathered again for each node checked. It throws on
		 * the first node outside the set, so the method returns only true.
		 */
		private boolean validateLeafUtilityAncestors(ExtendedNode leaf_node) throws ExtendedBNException, HIDException {
			for (ExtendedNode assigned_node : all_assigned_nodes) {
				if (assigned_node.equals(leaf_node)) continue;
				HashSet<ExtendedNode> utility_relatives = new HashSet<>();
				ebn.nodeRelativesToSet(leaf_node, utility_relatives);
				if (!utility_relatives.contains(assigned_node)) {
					throw new HIDException("Node " + assigned_node.getName().getShortDescription() + " [" + assigned_node.getConnNodeId() + "] is in a subnetwork different from the selected leaf utility node.");
				}
			}
			return true;
		}

		/**
		 * Counts the risk object's leaves that are assigned as utility and returns null unless the
		 * count is exactly one. Two leaf utility nodes, or a single utility node that has
		 * children, both give null.
		 */
		private ExtendedNode getSingleLeafUtilityNode() throws ExtendedBNException {
			List<ExtendedNode> leafs = ebn.getLeafNodes();
			int leaf_utility_node_count = 0;
			ExtendedNode leaf_utility_node = null;
			for (ExtendedNode leaf : leafs) {
				if (nodesForUtility.contains(leaf)) {
					leaf_utility_node_count++;
					leaf_utility_node = leaf;
				}
			}
			if (leaf_utility_node_count != 1) return null;

			return leaf_utility_node;
		}

		/**
		 * A set, so a child shared by several utility nodes is reported once.
		 */
		private Set<ExtendedNode> getIncorrectUtilityChildren() throws ExtendedBNException {
			Set<ExtendedNode> incorrectChildren = new HashSet<>();
			// Assert utility nodes have no non-utility children
			for (int i = 0; i < nodesForUtility.getSize(); i++) {
				ExtendedNode utilityNode = nodesForUtility.get(i);
				List<ExtendedNode> children = ebn.getChildNodes(utilityNode);
				for (ExtendedNode child : children) {
					if (!nodesForUtility.contains(child))
						incorrectChildren.add(child);
				}
			}
			return incorrectChildren;
		}

		/**
		 * Input nodes minus every assigned node, keeping only ContinuousEN instances. The input
		 * list is copied first, so the risk object's own list is not altered.
		 */
		private List<ExtendedNode> getUnobservedContChanceInputNodes() {
			List<ExtendedNode> list = new ArrayList<>(ebn.getInputNodes());
			list.removeAll(all_assigned_nodes);
			list.removeIf(en -> !(en instanceof ContinuousEN));
			return list;
		}

		/**
		 * Collects each input node assigned to utility, observable chance or decision. The error
		 * message says these must stay unassigned.
		 */
		private Set<ExtendedNode> getinputNodesThatAreNotUnobservedChanceNodes() throws ExtendedBNException {
			Set<ExtendedNode> incorrectInputNodes = new HashSet<>();
			for (ExtendedNode inputNode : (List<ExtendedNode>) ebn.getInputNodes()) {
				if (nodesForUtility.contains(inputNode) || nodesForObservedChance.contains(inputNode) || nodesForDecision.contains(inputNode))
					incorrectInputNodes.add(inputNode);
			}
			return incorrectInputNodes;
		}

	/**
	 * Parent component is only disabled to inform that modal window awaits user
	 * action.
	 */
	public void setup(Model model, String modelFileName) {
		// -1 means no default risk object, so the first one added stays selected.
		setup(model, modelFileName, -1);
	}

	/**
	 * Parent component is only disabled to inform that modal window awaits user
	 * action.
	 *
	 * @param model
	 * @param modelFileName
	 * @param defaultExtendedBNId
	 */
	public void setup(Model model, String modelFileName, int defaultExtendedBNId) {
		// If the temporary file step fails, the error is shown and the dialog is never made
		// visible.
		try {
			loadModel(model, defaultExtendedBNId);
		} catch (FileHandlingException ex) {
			new JOptionMessageHandler().showMessageDialog(this,
					"An error occurred while handling model's temporary file:\n" + ex.getMessage(),
					"Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Centred on the screen rather than on the parent; setVisible is the last step, after the
		// combo boxes have been filled.
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Saves the caller's model to the temporary path and makes this.model whatever Model.load
	 * reads back, so edits made in this dialog go to the loaded model.
	 */
	private void loadModel(Model model, int defaultExtendedBNId) throws FileHandlingException {
		model.save(temporary_model_file_path);
		this.model = Model.load(temporary_model_file_path);
		ExtendedBNList ebnList = this.model.getExtendedBNList();

		// Adding the first element auto-selects it and fires the combo listener, so
		// chooseRiskObject has already run for the first risk object before any default is
		// applied.
		extendedBNs.removeAllElements();
		for (int i = 0; i < ebnList.size(); i++) {
			extendedBNs.addElement(ebnList.getExtendedBNAtIndex(i));
		}
		// A default id that cannot be found, or that returns null, is ignored and the first risk
		// object stays selected.
		if (defaultExtendedBNId != -1) {
			try {
				ExtendedBN defaultExtendedBN = ebnList.getExtendedBN(defaultExtendedBNId);
				if (defaultExtendedBN != null) {
					riskObjectComboBox.setSelectedItem(defaultExtendedBN);
				}
			} catch (ExtendedBNNotFoundException ex) {
				// ignore
			}
		}

		ScenarioList scenarioList = this.model.getScenarioList();
		scenarios.removeAllElements();
		for (int i = 0; i < scenarioList.getScenarios().size(); i++) {
			scenarios.addElement(scenarioList.getScenarioAtIndex(i));
		}
		// The sentinel is added last, so a real scenario, if any exists, is selected by default.
		scenarios.addElement(SCENARIO_LIST_NULL);
	}

	/**
	 * Enables the parents again, sets the Model flags checkMonitorsOpen and suppressMessages,
	 * restores the shared checker, clears HID_ON and disposes the dialog. It is reached from Exit,
	 * the close box and a failed constructor.
	 */
	private void close() {
		setParentsEnabled(true);
		Model.checkMonitorsOpen = true;
		Model.suppressMessages = "all";
		MinervaMainFrame.checker = mmf_checker;
		Model.HID_ON = false;
		dispose();
	}

	private void additionalInit() {
		// On macOS the dialog is fixed at 700 by 750 by giving it the same minimum, maximum,
		// preferred and actual size.
		if (("" + System.getProperty("os.name")).contains("OS X")) {
			Dimension dim = new Dimension(700, 750);
			setMaximumSize(dim);
			setMinimumSize(dim);
			setPreferredSize(dim);
			setSize(dim);
			pack();
		}

		// The owner and the main frame stay disabled until close enables them again.
		setParentsEnabled(false);

		// Rewrites the process-wide java.io.tmpdir property as its canonical path with a trailing
		// separator. If canonicalising fails, the property is left unchanged.
		File f = new File(System.getProperty("java.io.tmpdir"));
		try {
			System.setProperty("java.io.tmpdir", f.getCanonicalPath() + System.getProperty("file.separator"));
		} catch (IOException ex) {
			// ignore
		}

		reportFileChooser = new JFileChooser(MinervaProperties.getProperty("uk.co.weltevik.miverva.reportDir", Environment.VALSAFEN_HOME_DIRECTORY));
		reportFileChooser.setFileFilter(null);
		reportFileChooser.setFileFilter(new FileNameExtensionFilter("HTML files (.htm, .html)", "htm", "html"));

		// On first use reportFile starts as the remembered report folder, and .html is then
		// appended to its absolute path when it has neither HTML extension.
		if (reportFile == null) {
			reportFile = new File(MinervaProperties.getProperty("uk.co.weltevik.miverva.reportDir", Environment.VALSAFEN_HOME_DIRECTORY));
		}
		try {
			String reportFileString = reportFile.getAbsolutePath();
			if (!reportFileString.toLowerCase().endsWith(".htm")
					&& !reportFileString.toLowerCase().endsWith(".html")) {
				reportFileString += ".html";
				reportFile = new File(reportFileString);
			}
			reportFileTextField.setText(reportFile.getCanonicalPath());
		} catch (IOException ex) {
			// ignore
		}
		
		// Shows each risk object as its short description followed by its connection id in
		// brackets. Other items, such as null, pass through unchanged.
		riskObjectComboBox.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(
					@SuppressWarnings("rawtypes") JList list,
					Object value, int index,
					boolean isSelected, boolean cellHasFocus) {

				Object item = value;
				if (item instanceof ExtendedBN) {
					ExtendedBN ebn = (ExtendedBN)item;
					String label = ebn.getName().getShortDescription() + " [" + ebn.getConnID() + "]";
					item = label;
				}

				return super.getListCellRendererComponent(list, item, index,
						isSelected, cellHasFocus);
			}
		});
	}

	/**
	 * Both the owner and the singleton main frame are toggled, and either may be null.
	 */
	private void setParentsEnabled(boolean enabled) {
		if (parent != null) {
			parent.setEnabled(enabled);
		}
		if (MinervaMainFrame.getInstance() != null) {
			MinervaMainFrame.getInstance().setEnabled(enabled);
		}
	}

	/**
	 * Renders an {@link uk.co.weltevik.minerva.model.extendedbn.ExtendedNode} in
	 * the node lists as its text followed by its identifier.
	 *
	 */
	private class ExtendedNodeRenderer extends DefaultListCellRenderer {

		/**
		 * Casts every value to ExtendedNode, so the lists using this renderer must hold only
		 * ExtendedNode items. It shows toString followed by the connection node id in brackets.
		 */
		@Override
		public Component getListCellRendererComponent(
				@SuppressWarnings("rawtypes") JList list,
				Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			ExtendedNode node = (ExtendedNode) value;
			this.setText(node.toString() + " [" + node.getConnNodeId() + "]");

			return this;
		}
	}

	/**
	 * Transparent 26 by 26 ARGB image. At class load the main frame's HID icon is drawn onto it at
	 * the origin, and the constructor uses it as the dialog icon.
	 */
	public static final Image icon = new BufferedImage(26, 26, BufferedImage.TYPE_INT_ARGB);
	static{
		icon.getGraphics().drawImage(MinervaMainFrame.hid_icon.getImage(), 0, 0, new Color(0f, 0f, 0f, 0f), null);
	}
}

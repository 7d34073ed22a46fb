/*
 * Swing panel for setting up a sensitivity analysis on a Bayesian-network model. The user picks a
 * risk object (ExtendedBN), exactly one target node and one or more sensitivity nodes,
 * summary-statistic options, percentiles and output types. The constructor builds the widgets
 * through jbInit and then calls setup. setup saves the model to a temporary file, reloads it, and
 * creates a SensitivityAnalyser on that copy, while this panel listens to the original model.
 * actionPerformed and valueChanged move NodeBNPair entries between three list models (available,
 * target, sensitivity) and refilter them against scenario observations. doAnalysis validates the
 * choices and then either recomputes only summary statistics or reloads the analyser.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.SensitivityAnalysis;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import javax.swing.JDialog;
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
import javax.swing.ListSelectionModel;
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
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.RiskReportGUIPanel;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.MinMaxPanel;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.NodeBNPair;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalyser;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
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
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;

/**
 * Acts as its own listener for the buttons, menu items and combo box (ActionListener), the
 * scenario list (ListSelectionListener) and the original model (ModelListener), so every event is
 * routed by comparing event.getSource() with the fields below.
 */
public class SensitivityAnalysisDesigner extends RiskReportGUIPanel implements ActionListener, ListSelectionListener, ModelListener {

    public static String IDENTIFIER = "Sensitivity Analysis";
    static String title = "Sensitivity Analysis";

    /**
     * Result of the last doAnalysis call that reached the analyser: set true after a reuse or a
     * full rebuild, and false only by summaryStatisticsFailed.
     */
    public boolean wasFine = false;
    /**
     * Static, so it is shared by every instance; areItemsUnchanged treats it as one more reason to
     * force a full analyser rebuild.
     */
    public static boolean simulationSettingsChanged = false;
    /**
     * Output-type button images loaded from SensitivityAnalyser's resource path; each plain icon
     * has a _checked partner that the toggle buttons show while selected.
     */
    static ImageIcon tornado = new ImageIcon(uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalyser
            .class.getResource("images/tornado.jpg"));
    static ImageIcon heatMap = new ImageIcon(uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalyser
            .class.getResource("images/heatMap.jpg"));
    static ImageIcon table = new ImageIcon(uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalyser.
            class.getResource("images/table.jpg"));

    static ImageIcon tornado_checked = new ImageIcon(uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.
            SensitivityAnalyser.class.getResource("images/tornado_checked.jpg"));
    static ImageIcon heatMap_checked = new ImageIcon(uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.
            SensitivityAnalyser.class.getResource("images/heatMap_checked.jpg"));
    static ImageIcon table_checked = new ImageIcon(uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.
            SensitivityAnalyser.class.getResource("images/table_checked.jpg"));
    /**
     * Entries are ExtendedBN objects from the analysed model copy; setup refills it on every call.
     */
    DefaultComboBoxModel extendedBNs = new DefaultComboBoxModel();
    /**
     * Holds the scenario passed to the constructor; the list showing it allows single selection,
     * so at most one scenario is ever selected.
     */
    DefaultListModel scenarios = new DefaultListModel();
    JComboBox jComboBoxExtendedBNSelector;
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
    JList jListScenarioSelector;
    /**
     * Three list models of NodeBNPair: nodes offered for selection, the sensitivity (source)
     * nodes, and the target node. The move handlers take a pair out of one model as they add it to
     * another, so a pair shows in only one list at a time.
     */
    DefaultListModel nodesAvailableInBN = new DefaultListModel();
    JList jListNodesAvailableInBN;
    DefaultListModel nodesSource = new DefaultListModel();
    JList jListNodesSource;
    DefaultListModel nodeTarget = new DefaultListModel();
    JList jListNodeTarget;
    JButton jButtonMoveToNodesTarget = new JButton(">");
    JButton jButtonMoveFromNodesTarget = new JButton("<");
    JButton jButtonMoveToNodeSource = new JButton(">");
    JButton jButtonMoveFromNodeSource = new JButton("<");
    JToggleButton jToggleButtonTableAsOutput = new JToggleButton();
    JToggleButton jToggleButtonHeatMapAsOutput = new JToggleButton();
    JToggleButton jToggleButtonTornadoAsOutput = new JToggleButton();

    JMenuBar menuBar;

    JMenu optionsMenu;

    JMenuItem settingsMenuItem;

    JMenuItem simulationSettings;

    JMenuItem tableSettings;

    /**
     * Created by setup and replaced whenever setup runs again; it is null until the first setup
     * finishes, so only the combo-box branch of actionPerformed may run before then.
     */
    SensitivityAnalyser mySA;
    /**
     * Must be non-null before jbInit, because initMenuBar installs the menu bar on this dialog.
     */
    JDialog parent;
    Image icon;
    static final String APPLICATION_DIRECTORY = System.getProperty("user.home")
            + System.getProperty("file.separator") + "ValsaFen";
    private Model originalModel; // model this panel listens to for changes
    boolean modelRequiresUpdate = false;

    /**
     * Static and shared across instances; the graph-settings and report-settings dialogs read and
     * edit it.
     */
    public static ObjectDefaults saDefaults = new ObjectDefaults();
    /**
     * Final and set only by the constructor, so each later call to setup adds this same scenario
     * to the scenario list again.
     */
    private final Scenario selectedScenario;

    /**
     * Order matters: parent is set before jbInit so the menu bar can attach, and jbInit creates
     * the combo box and scenario list that setup then fills.
     */
    public SensitivityAnalysisDesigner(Model model, Scenario selectedScenario, JDialog parentDialog) throws FileHandlingException {

        parent = parentDialog;
        this.selectedScenario = selectedScenario;

        setTitle(title);

        // Rewrites the JVM-wide java.io.tmpdir property as its canonical path plus a trailing
        // separator (for example a relative or linked path becomes an absolute path ending in the
        // separator). On IOException the property is left as it was.
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        try {
            System.setProperty("java.io.tmpdir", tmpDir.getCanonicalPath() + System.getProperty("file.separator"));
        } catch (IOException e) {
            e.printStackTrace(Environment.err());
        }

        // The loaded image is kept in the icon field.
        String iconImageName = "images/saicon.jpg";
        icon = Toolkit.getDefaultToolkit().createImage(
                getClass().getResource(iconImageName));

        jbInit();

        setup(model);

    }

    public boolean isOutputHeatMapSelected() {
        return jToggleButtonHeatMapAsOutput.isSelected();
    }

    public boolean isOutputTornadosSelected() {
        return jToggleButtonTornadoAsOutput.isSelected();
    }

    /**
     * Builds the whole panel. initActionListeners must run first because it creates
     * jComboBoxExtendedBNSelector and jListScenarioSelector, which are added to containers below.
     */
    void jbInit() {
        initMenuBar();
        initActionListeners();

        JScrollPane jScrollPaneNodesAvailableInBN = new JScrollPane();
        // The available and sensitivity lists display through a SortedListModel view, so selection
        // indices refer to the sorted view. The handlers therefore work with selected values and
        // never with indices into the backing models.
        jListNodesAvailableInBN = new JList(new SortedListModel(nodesAvailableInBN));

        jScrollPaneNodesAvailableInBN.setViewportView(jListNodesAvailableInBN);
        JPanel left = new JPanel();
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        left.add(jScrollPaneNodesAvailableInBN);

        JPanel eBNSelPan = new JPanel(new BorderLayout());
        eBNSelPan.add(jComboBoxExtendedBNSelector);

        // The titled border goes outside whatever border the panel already has.
        eBNSelPan.setBorder(BorderFactory.createCompoundBorder(createBorderForLevel2Objects(
                "Select Risk Object"), eBNSelPan.getBorder()));

        GridLayout gl = new GridLayout(1, 2);
        JPanel jPanelSourceTargetSelection = new JPanel(gl);
        jPanelSourceTargetSelection.add(left);
        jPanelSourceTargetSelection.add(initButtonsSourceTargetSelection());
        jPanelSourceTargetSelection.setBorder(createBorderForLevel2Objects(
                "Select Target and Sensitivity Nodes"));

        // One GridBagConstraints object is reused for every row, which works because add copies
        // the constraints. Rows 0 to 4 hold the risk-object selector, scenario list, node
        // selection, summary statistics and sensitivity settings. Only rows 1 and 2 have weighty
        // 1, so they share all extra height.
        JPanel selectionsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 0;
        selectionsPanel.add(eBNSelPan, c);

        JScrollPane jScrollPaneScenarioSelector = new JScrollPane();
        jScrollPaneScenarioSelector.setViewportView(jListScenarioSelector);
        jScrollPaneScenarioSelector.setBorder(BorderFactory.createCompoundBorder(createBorderForLevel2Objects(
                "Selected Scenario"), jScrollPaneScenarioSelector.getBorder()));
        // gridx and gridwidth carry over from row 0 unless reassigned, so every row stays in
        // column 0.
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

        JPanel sensitivityPanel = new JPanel(new BorderLayout());
        sensitivityPanel.add(selectionsPanel, BorderLayout.CENTER);
        sensitivityPanel.add(initOutputOptionsPanel(), BorderLayout.SOUTH);

        JPanel overall = new JPanel(new BorderLayout());
        overall.add(sensitivityPanel, BorderLayout.CENTER);
        add(overall);
    }

    /**
     * Besides wiring the four move buttons, this creates the combo box and scenario list, which
     * jbInit and setup both depend on.
     */
    private void initActionListeners() {
        jButtonMoveToNodeSource.addActionListener(this);
        jButtonMoveFromNodeSource.addActionListener(this);
        jButtonMoveToNodesTarget.addActionListener(this);
        jButtonMoveFromNodesTarget.addActionListener(this);

        jComboBoxExtendedBNSelector = new JComboBox(extendedBNs);
        jComboBoxExtendedBNSelector.addActionListener(this);

        jListScenarioSelector = new JList(scenarios);
        jListScenarioSelector.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With single selection and one visible row, the list shows and selects only the first
        // scenario that setup adds.
        jListScenarioSelector.setVisibleRowCount(1);
        jListScenarioSelector.addListSelectionListener(this);
    }

    /**
     * Each of the three menu items opens a settings dialog in actionPerformed.
     */
    private void initMenuBar() {
        // Menu bar
        menuBar = new JMenuBar();
        parent.setJMenuBar(menuBar);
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

    }

    /**
     * Compares the parsed values with the settings exactly as doubles. For example, "75" and
     * "75.00" both parse to 75.0 and count as unchanged, while 75.5 against 75 counts as changed
     * and forces statistics to be recomputed.
     */
    private boolean areAllPercentilesEqual(double dbUP, double dbLP, double upt, double lpt) {
        return mySA.settings.upperPercentile == dbUP
                && mySA.settings.lowerPercentile == dbLP
                && mySA.settings.upperPercentileTornado == upt
                && mySA.settings.lowerPercentileTornado == lpt;
    }

    /**
     * True only when none of the four change flags is set, including the static
     * simulationSettingsChanged.
     */
    private boolean areItemsUnchanged(boolean targetNodeChanged,
            boolean sourceNodesChanged, boolean scenarioListChanged) {
        return !targetNodeChanged && !sourceNodesChanged && !scenarioListChanged && !simulationSettingsChanged;
    }

    /**
     * Precondition: the analyser holds at least selscn.length scenarios; doAnalysis calls this
     * only after checking that both counts are equal. Scenarios are compared by identity and by
     * position, so the same scenarios in a different order count as changed.
     */
    private boolean checkIfScenarioIsDifferentInSensitivityAnalyser(Object[] selscn,
            boolean scenarioListChanged) {
        for (int i = 0; i < selscn.length; i++) {
            Scenario newScenario = (Scenario) selscn[i];
            Scenario existingScenario = (Scenario) mySA.getScenarios().get(i);
            if (newScenario != existingScenario) {
                scenarioListChanged = true;
                break;
            }
        }
        // Returns the flag passed in unless a position mismatch set it to true.
        return scenarioListChanged;
    }

    private Border createBorderForLevel2Objects(String label) {
        TitledBorder tb = new TitledBorder(new EmptyBorder(0, 0, 0, 0),
                label,
                TitledBorder.LEFT,
                TitledBorder.TOP,
                new Font("", Font.BOLD, 12),
                Color.black);
        return tb;
    }

    /**
     * Compares by identity. nodeTarget must hold an entry, which invalidUserSetup guarantees
     * before doAnalysis gets here. If the analyser has no target yet, the result is true.
     */
    private boolean targetNodeDoesNotMatchSensitivityTargetNode() {
        return (NodeBNPair) nodeTarget.get(0) != mySA.getTarget();
    }

    /**
     * Builds the tornado percentile fields (defaults 0 and 100). doAnalysis copies them into
     * lowerPercentileTornado and upperPercentileTornado.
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

        // Lower is added before upper, so the lower percentile appears in the left cell of the 1x2
        // grid.
        cnssPanel.add(LowerPan);
        cnssPanel.add(UpperPan);
        JPanel expandPanel = new JPanel(new BorderLayout());

        expandPanel.add(cnssPanel);

        return new MinMaxPanel("Continuous Node Sensitivity Settings", expandPanel);
    }

    private JPanel getContinuousNodeOptions() {
        // Panel for continuous node summary options

        GridLayout gl = new GridLayout(4, 2); // four rows, two columns

        JPanel contNodeSelPanel = new JPanel(gl);

        // The checkbox grid is wrapped in a MinMaxPanel right away; the widgets added below still
        // go into contNodeSelPanel inside it.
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

        // Default percentiles 75 and 25. doAnalysis parses these into settings.upperPercentile and
        // settings.lowerPercentile.
        upperP = new JTextField("75");
        upperP.setColumns(4);

        JLabel lblLP = new JLabel("Lower Percentile:");

        lowerP = new JTextField("25");
        lowerP.setColumns(4);

        FlowLayout fl = new FlowLayout();
        fl.setAlignment(FlowLayout.LEFT);
        JPanel paneUP = new JPanel(fl);
        JPanel paneLP = new JPanel(fl);

        // The 4x2 grid fills row by row, so this checkbox and its value field share the third row,
        // and the upper pair fills the fourth row beside it.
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
     * The first button pair sits beside the Target Node list and moves a pair into or out of
     * nodeTarget. The second pair sits beside the Sensitivity Nodes list and moves pairs into or
     * out of nodesSource (see actionPerformed).
     */
    public JPanel initButtonsSourceTargetSelection() {
        // begin init buttons for source and target selection

        JScrollPane jScrollPaneNodesSource = new JScrollPane();
        jListNodesSource = new JList(new SortedListModel(nodesSource));

        jListNodesSource.setVisibleRowCount(5);
        jScrollPaneNodesSource.setViewportView(jListNodesSource);
        JScrollPane jScrollPaneNodeTarget = new JScrollPane();
        // The target list uses nodeTarget directly, without sorting, because it holds at most one
        // entry.
        jListNodeTarget = new JList(nodeTarget);

        jListNodeTarget.setVisibleRowCount(1);

        jScrollPaneNodeTarget.setViewportView(jListNodeTarget);
        JPanel targetButtonsPanel = new JPanel();
        targetButtonsPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
        targetButtonsPanel.setLayout(new BoxLayout(targetButtonsPanel, BoxLayout.Y_AXIS));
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
        sourceButtonsPanel.setLayout(new BoxLayout(sourceButtonsPanel, BoxLayout.Y_AXIS));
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
        JPanel middle = new JPanel();
        middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
        middle.add(targetSectionPanel);
        middle.add(sourceSectionPanel);
        return middle;
    }

    /**
     * Builds the panel of toggle buttons that choose the report outputs.
     *
     * @return the output options panel
     */
    public JPanel initOutputOptionsPanel() {
        JPanel jPanelOutputOptions = new JPanel();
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
        // The table toggle is hidden and starts unselected, so invalidUserSetup always reads it as
        // off unless other code selects it.
        jToggleButtonTableAsOutput.setVisible(false);

        jToggleButtonHeatMapAsOutput.setIcon(heatMap);
        jToggleButtonHeatMapAsOutput.setSelectedIcon(heatMap_checked);
        tb = BorderFactory.createTitledBorder("Heat Map");
        tb.setTitleJustification(TitledBorder.CENTER);
        tb.setTitlePosition(TitledBorder.ABOVE_TOP);
        eb = BorderFactory.createCompoundBorder(jToggleButtonHeatMapAsOutput.getBorder(), tb);
        jToggleButtonHeatMapAsOutput.setBorder(eb);

        jPanelOutputOptions.setBorder(new TitledBorder(new EmptyBorder(5, 0, 5, 5), "Sensitivity Report Outputs",
                TitledBorder.LEFT,
                TitledBorder.ABOVE_TOP, boldFont));

        jPanelOutputOptions.add(jToggleButtonTableAsOutput);
        jPanelOutputOptions.add(jToggleButtonHeatMapAsOutput);
        jPanelOutputOptions.add(jToggleButtonTornadoAsOutput);

        return jPanelOutputOptions;
    }

    /**
     * Also serves as the rebuild entry point from modelChanged. The original model is remembered
     * and listened to, while the analyser works on a copy that is saved to a random temporary file
     * and reloaded.
     */
    public void setup(Model model) throws FileHandlingException {
        originalModel = model;

        String path_original = "Original.cmp";
        String path_sa = "SensitivityAnalysis.cmp";

        // If saving or loading throws FileHandlingException, the error is printed and model still
        // refers to the original. In that case the analyser is built directly on the listened-to
        // model.
        try {
            // work on a copy of the model saved to a temporary file
            String temp_dir = uk.co.weltevik.minerva.util.io.FileHandler.generateRandomTempPath(true);
            String temp_file = uk.co.weltevik.minerva.util.io.FileHandler
                    .generateRandomFileName(temp_dir, "sensitivity_", "cmp", true,
                            true);
            String path_temp = temp_dir + temp_file;
            model.save(path_temp);

            model = Model.load(path_temp);

            path_original = uk.co.weltevik.minerva.util.io.FileHandler
                    .generateRandomTempPath(true) + path_original;
            // Both generated paths are only registered for deletion when the JVM exits.
            new File(path_original).deleteOnExit();
            path_sa = uk.co.weltevik.minerva.util.io.FileHandler
                    .generateRandomTempPath(true) + path_sa;
            new File(path_sa).deleteOnExit();

        } catch (FileHandlingException e) {
            e.printStackTrace(Environment.err());
        }

        // Registered on originalModel, not on the reloaded copy, so edits to the user's model
        // reach modelChanged.
        originalModel.addModelListener(this);

        scenarios.addElement(selectedScenario);
        // This selection fires valueChanged. On the first call extendedBNs is still empty, so that
        // handler returns early and the real filtering happens when a risk object is selected
        // below.
        jListScenarioSelector.setSelectedIndex(0);

        nodesAvailableInBN.clear();
        nodesSource.clear();
        nodeTarget.clear();

        // Removing all elements and then re-adding makes the combo box fire selection events into
        // actionPerformed. That branch rebuilds nodesAvailableInBN without touching mySA, which is
        // why mySA can be created afterwards.
        extendedBNs.removeAllElements();

        ExtendedBNList ebnList = model.getExtendedBNList();
        for (int i = 0; i < ebnList.size(); i++) {
            ExtendedBN ebn = ebnList.getExtendedBNAtIndex(i);
            extendedBNs.addElement(ebn);
        }
        if (extendedBNs.getSize() > 0)
            jComboBoxExtendedBNSelector.setSelectedIndex(0);
        // Every setup call creates a fresh analyser, discarding the previous one along with any
        // cached targets, sources and results.
        mySA = new SensitivityAnalyser(model);
        setSize(750, 750);

        setVisible(true);
    }

    /**
     * Leaves the scenario list and the analyser untouched.
     */
    public void clear() {
        extendedBNs.removeAllElements();
        nodeTarget.removeAllElements();
        nodesSource.removeAllElements();
        nodesAvailableInBN.removeAllElements();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Read before the branches because the combo-box branch and both move-back branches need
        // the currently shown risk object.
        ExtendedBN ebn = (ExtendedBN) jComboBoxExtendedBNSelector.getSelectedItem();

        // Each menu item opens a modal GenericDialogGC with one plugin. The table and simulation
        // plugins get the analyser and its connected model, while the graph-settings plugin only
        // gets the shared saDefaults. The cast requires the top-level component to be a JFrame.
        if (event.getSource() == tableSettings) {
            PluginSensitivityTableSettings plugin = new PluginSensitivityTableSettings(mySA.getConnectedModel(), mySA, saDefaults);
            GenericDialogGC dialog = new GenericDialogGC();
            dialog.addPlugin(plugin, false);
            dialog.setCurrentPlugin(0);
            dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));
        } else if (event.getSource() == settingsMenuItem) {

            PluginSensitivityAnalysisDefaults plugin = new PluginSensitivityAnalysisDefaults(saDefaults, false);
            GenericDialogGC dialog = new GenericDialogGC();
            dialog.addPlugin(plugin, false);
            dialog.setCurrentPlugin(0);
            dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));
        } else if (event.getSource() == simulationSettings) {

            PluginSensitivitySimulationSettings plugin = new PluginSensitivitySimulationSettings(mySA.getConnectedModel(), mySA);
            GenericDialogGC dialog = new GenericDialogGC();
            dialog.addPlugin(plugin, false);
            dialog.setCurrentPlugin(0);
            dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));
        } else if (event.getSource() == jComboBoxExtendedBNSelector) {
            if (ebn == null)
                return;

            nodesAvailableInBN.removeAllElements();

            List enodes = ebn.getExtendedNodes();
            for (int i = 0; i < enodes.size(); i++) {
                ExtendedNode enode = (ExtendedNode) enodes.get(i);
                NodeBNPair nbpair = new NodeBNPair(ebn, enode);
                // contains relies on NodeBNPair.equals, because a new pair object is built for
                // every node.
                if (!nodesSource.contains(nbpair) && !nodeTarget.contains(nbpair)) {
                    boolean observationExists = false;
                    Object[] selscn = jListScenarioSelector.getSelectedValues();
                    for (int j = 0; j < selscn.length; j++) {
                        Scenario scn = (Scenario) selscn[j];
                        try {

                            Observation obs = scn.getObservation(ebn.getId(), enode.getId());
                            if (obs != null) {
                                observationExists = true;
                            }

                        } catch (ObservationNotFoundException e) {
                        }
                    }
                    if (!observationExists)
                        nodesAvailableInBN.addElement(nbpair);
                }
            }
        } else if (event.getSource() == jButtonMoveToNodeSource) {
            if (jListNodesAvailableInBN.getSelectedIndex() != -1 && nodeTarget.size() == 0) {
                NodeBNPair nbpair = (NodeBNPair) jListNodesAvailableInBN.getSelectedValue();
                nodesAvailableInBN.removeElement(nbpair);
                nodeTarget.addElement(nbpair);
            }
        } else if (event.getSource() == jButtonMoveFromNodeSource) {
            if (nodeTarget.size() == 1 && jListNodeTarget.getSelectedIndex() != -1) {
                NodeBNPair nbpair = (NodeBNPair) jListNodeTarget.getSelectedValue();
                nodeTarget.removeElement(nbpair);
                if (ebn == nbpair.getBN()) {
                    nodesAvailableInBN.addElement(nbpair);
                }
            }
        } else if (event.getSource() == jButtonMoveToNodesTarget) {
            if (jListNodesAvailableInBN.getSelectedIndex() != -1) {
                Object[] selValues = jListNodesAvailableInBN.getSelectedValues();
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
                    if (ebn == nbpair.getBN())
                        nodesAvailableInBN.addElement(nbpair);
                }
            }
        }
    }

    /**
     * Returns false after a validation or parse error. When the target, sources, scenarios and
     * simulation settings all match what mySA already holds, the previous run is kept and at most
     * its summary statistics are recomputed. Example: on the first call mySA has no sources, so
     * sourceNodesChanged is true and a full rebuild follows. Repeating with only the upper
     * percentile changed from 75 to 90 recomputes statistics only.
     */
    public boolean doAnalysis() {

        if (invalidUserSetup())
            return false;

        // Copies nodesSource in insertion order, not in the sorted display order. Adding the same
        // nodes in another order therefore counts as a change in the positional comparison below.
        List sourceList = initNodeSourceList();
        boolean targetNodeChanged = false;
        if (targetNodeDoesNotMatchSensitivityTargetNode()) {
            targetNodeChanged = true;
        }

        boolean sourceNodesChanged = false;
        sourceNodesChanged = checkForDifferentLists(sourceList, sourceNodesChanged);

        if (!sourceNodesChanged) // same size, so compare the sensitivity nodes one by one
        {
            sourceNodesChanged = checkIfSourceNodesChangedInSensitivityAnalyser(sourceList, sourceNodesChanged);
        }

        boolean scenarioListChanged = false;

        // Compares the analyser's scenario count with the selected scenario count.
        Object[] selscn = jListScenarioSelector.getSelectedValues();
        // A null scenario list or a different count marks a change; only equal counts go on to the
        // positional identity check.
        scenarioListChanged = mySA.getScenarios() == null
                || mySA.getScenarios().size() != selscn.length;
        if (!scenarioListChanged) {
            scenarioListChanged = checkIfScenarioIsDifferentInSensitivityAnalyser(
                    selscn, scenarioListChanged);
        }

        // copy the summary statistic choices into the settings
        mySA.settings.displayMean = jChkMean.isSelected();
        mySA.settings.displayMedian = jChkMedian.isSelected();
        mySA.settings.displayVariance = jChkVar.isSelected();
        mySA.settings.displaySD = jChkStdDev.isSelected();
        mySA.settings.displayUpperPercentile = jChkUP.isSelected();
        mySA.settings.displayLowerPercentile = jChkLP.isSelected();

        boolean summaryStatisticsRequiresRecalculation = true;
        // These initial values are overwritten by the successful parse; a failed parse returns
        // before they are used.
        double dbUP = 75.00, dbLP = 25.00;
        double upt = 100.00, lpt = 0.00;
        try {
            dbLP = Double.parseDouble(lowerP.getText());
            dbUP = Double.parseDouble(upperP.getText());

            upt = 100.00;
            lpt = 0.00;
        } catch (Exception nfe) {
            // Triggered by non-numeric text such as "abc" in either field; the analyser is left
            // unchanged apart from the flags already written.
            JOptionPane.showMessageDialog(
                    this,
                    "The percentiles you have selected must be numbers.",
                    "Cannot complete Sensitivity Analysis",
                    JOptionPane.ERROR_MESSAGE);
            return false;

        }

        // Parsed separately from the summary percentiles so that each field pair has its own error
        // return.
        try {
            upt = Double.parseDouble(csUpperP.getText());
            lpt = Double.parseDouble(csLowerP.getText());
        } catch (Exception ee) {
            JOptionPane.showMessageDialog(
                    this,
                    "The percentiles you have selected must be numbers.",
                    "Cannot complete Sensitivity Analysis",
                    JOptionPane.ERROR_MESSAGE);
            return false;

        }

        // Only the percentiles matter here; a changed display checkbox alone does not force
        // recalculation.
        if (areAllPercentilesEqual(dbUP, dbLP, upt, lpt)) // percentiles unchanged, no recalculation needed
        {
            summaryStatisticsRequiresRecalculation = false;
        }
        // if we get to here then the user has input valid settings for
        // percentile

        setSensitivityAnalyerPercentiles(dbUP, dbLP, upt, lpt);

        // Nothing structural changed, so the previous run is reused and at most summary statistics
        // are recomputed. wasFine is also set true after a full rebuild.
        if (areItemsUnchanged(targetNodeChanged, sourceNodesChanged,
                scenarioListChanged)) // at most the summary statistics need redoing
        {
            // Errors from recomputing are shown to the user and the method returns false.
            if (summaryStatisticsRequiresRecalculation)
            {
                try {
                    mySA.calculateSummaryStatistics();
                } catch (MinervaRangeException e) {
                    e.printStackTrace(Environment.err());
                    return summaryStatisticsFailed();
                } catch (MinervaIndexException e) {
                    e.printStackTrace(Environment.err());
                    return summaryStatisticsFailed();
                }
            }
            wasFine = true;
            return wasFine;
        }

        // Full rebuild: clears the analyser and reloads target, sources and scenarios. wasFine is
        // set true once the analyser is loaded.
        setupSensitivityAnalyser(sourceList, selscn);
        wasFine = true;

        // After a rebuild, an analyser whose terminate flag is set is reset; the method still
        // returns true.
        if (mySA.terminateProgressableTask) {
            mySA.reset();
        }
        return wasFine;
    }

    /**
     * Shared failure path for both statistics exceptions. It resets the analyser, tells the user,
     * and records the failure in wasFine.
     */
    private boolean summaryStatisticsFailed() {
        mySA.reset();
        JOptionPane.showMessageDialog(
                this,
                "The summary statistics could not be calculated for the percentiles you have selected.",
                "Cannot complete Sensitivity Analysis",
                JOptionPane.ERROR_MESSAGE);
        wasFine = false;
        return false;
    }

    private List initNodeSourceList() {
        List sourceList = new ArrayList();
        for (int i = 0; i < nodesSource.getSize(); i++) {
            sourceList.add( nodesSource.get(i) );
        }
        return sourceList;
    }

    /**
     * Has a side effect: the heat-map, tornado and table output flags are written into
     * mySA.settings before any check, even when the setup is rejected. Checks run in order and the
     * first failure shows its message and returns true.
     */
    public boolean invalidUserSetup() throws HeadlessException {
        int count = 0;
        if (isOutputHeatMapSelected()) {
            count++;
            mySA.settings.outputHeatMap = true;
        } else
            mySA.settings.outputHeatMap = false;

        if (isOutputTornadosSelected()) {
            count++;
            mySA.settings.outputTornados = true;
        } else
            mySA.settings.outputTornados = false;

        if (jToggleButtonTableAsOutput.isSelected())
            mySA.settings.outputTables = true;
        else
            mySA.settings.outputTables = false;

        Environment.out().println("Selection count:" + count);

        // Only heat map and tornado are counted, so selecting the table alone still fails this
        // check.
        if (count == 0) {
            JOptionPane.showMessageDialog(
                    this,
                    "You have not selected enough outputs. You must select at least one of the Tornado graph or Response Curve Options.",
                    "Cannot complete Sensitivity Analysis",
                    JOptionPane.ERROR_MESSAGE);
            return true;
        }

        if (nodeTarget.size() != 1) {
            JOptionPane.showMessageDialog(
                    this,
                    "You have not selected a target node. There must be exactly one target node.",
                    "Cannot complete Sensitivity Analysis",
                    JOptionPane.ERROR_MESSAGE);
            return true;
        }

        if (nodesSource.size() == 0) {
            JOptionPane.showMessageDialog(
                    this,
                    "You have not selected any sensitivity nodes. There must be at least one sensitivity node.",
                    "Cannot complete Sensitivity Analysis",
                    JOptionPane.ERROR_MESSAGE);
            return true;
        }

        // With single selection mode this can only be 0 or 1.
        if (jListScenarioSelector.getSelectedIndices().length == 0) {
            JOptionPane.showMessageDialog(
                    this,
                    "You have not selected any scenarios. You must select at least one scenario.",
                    "Cannot complete Sensitivity Analysis",
                    JOptionPane.ERROR_MESSAGE);
            return true;
        }
        NodeBNPair targetPair = (NodeBNPair) nodeTarget.get(0);
        // if continuous make sure at least one summary statistic

        if (ExtendedNode.isRealContinuous(targetPair.getNode())
                && !jChkMean.isSelected() && !jChkMedian.isSelected()
                && !jChkVar.isSelected() && !jChkStdDev.isSelected()
                && !jChkUP.isSelected() && !jChkLP.isSelected()) {
            JOptionPane.showMessageDialog(
                    this,
                    "Your target node is a Continuous node. You must select at least one of the summary statistics.",
                    "No summary statistic selected",
                    JOptionPane.ERROR_MESSAGE);
            return true;

        }
        return false;
    }

    /**
     * True when the analyser has no sources yet or a different number of them; otherwise returns
     * the flag passed in.
     */
    private boolean checkForDifferentLists(List sourceList,
            boolean sourceNodesChanged) {
        if (mySA.getSources() == null)
            sourceNodesChanged = true;
        else if (mySA.getSources().size() != sourceList.size())
            sourceNodesChanged = true;
        return sourceNodesChanged;
    }

    /**
     * Precondition: both lists have the same size, which doAnalysis guarantees by calling this
     * only when checkForDifferentLists returned false. Compares by identity and position, stopping
     * at the first mismatch.
     */
    private boolean checkIfSourceNodesChangedInSensitivityAnalyser(List sourceList,
            boolean sourceNodesChanged) {
        for (int i = 0; i < mySA.getSources().size(); i++) {
            NodeBNPair existingSource = (NodeBNPair) mySA.getSources().get(i);
            NodeBNPair newSource = (NodeBNPair) sourceList.get(i);
            if (existingSource != newSource) {
                sourceNodesChanged = true;
                break;
            }
        }
        return sourceNodesChanged;
    }

    private void setSensitivityAnalyerPercentiles(double dbUP, double dbLP, double upt, double lpt) {
        mySA.settings.upperPercentile = dbUP;
        mySA.settings.lowerPercentile = dbLP;
        mySA.settings.upperPercentileTornado = upt;
        mySA.settings.lowerPercentileTornado = lpt;
    }

    /**
     * reset runs first, then the target, the source list and each selected scenario are loaded in
     * selection order. sourceList is a fresh ArrayList from initNodeSourceList, so later edits to
     * nodesSource do not change it.
     */
    private void setupSensitivityAnalyser(List sourceList, Object[] selscn) {
        mySA.reset();
        mySA.setTarget((NodeBNPair) nodeTarget.get(0));
        mySA.setSources(sourceList);
        for (int i = 0; i < selscn.length; i++) {
            mySA.addScenario((Scenario) selscn[i]);
        }
    }

    /**
     * Gets the sensitivity analyser built up by this class
     *
     * @return the sensitivity analyser
     */
    public SensitivityAnalyser getSensitivityAnalyser() {
        return mySA;
    }

    /**
     * Renders ExtendedNode values as their text followed by the connected node id in brackets, and
     * any other value through toString. The same label is returned for every cell.
     */
    class CustomCellRenderer extends JLabel implements ListCellRenderer {
        public CustomCellRenderer() {
            setOpaque(true);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            if (value instanceof ExtendedNode) {
                ExtendedNode enode = (ExtendedNode) value;
                setText(enode.toString() + "  [" + enode.getConnNodeId() + "]");
            } else {
                setText(value.toString());
            }

            // Selected cells take the list's selection colours with a darker outline; unselected
            // cells are always black on white, whatever the list's colours are.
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

    @Override
    public void valueChanged(ListSelectionEvent event) {

        if (event.getSource() == jListScenarioSelector) {
            Object[] selscn = jListScenarioSelector.getSelectedValues();
            // Returns early when no risk objects are loaded, as during the first setup before the
            // combo box is filled.
            if (extendedBNs.getSize() == 0)
                return;
            nodesAvailableInBN.removeAllElements();
            ExtendedBN selEBN = (ExtendedBN) extendedBNs.getSelectedItem();
            List enodes = selEBN.getExtendedNodes();
            for (int i = 0; i < enodes.size(); i++) {
                ExtendedNode enode = (ExtendedNode) enodes.get(i);
                NodeBNPair nbpair = new NodeBNPair(selEBN, enode);
                if (!nodesSource.contains(nbpair) && !nodeTarget.contains(nbpair)) {
                    boolean observationExists = false;
                    for (int j = 0; j < selscn.length; j++) {
                        Scenario scn = (Scenario) selscn[j];
                        try {
                            Observation obs = scn.getObservation(selEBN.getId(), enode.getId());
                            if (obs != null) {
                                observationExists = true;
                            }

                        } catch (ObservationNotFoundException e) {
                        }
                    }
                    if (!observationExists)
                        nodesAvailableInBN.addElement(nbpair);
                }
            }
            // drop selected target and sensitivity nodes that have an observation in a selected scenario
            for (int j = 0; j < selscn.length; j++) {
                Scenario scn = (Scenario) selscn[j];
                for (int i = 0; i < nodeTarget.size(); i++) {
                    NodeBNPair nbpair = (NodeBNPair) nodeTarget.get(i);
                    ExtendedNode enode = nbpair.getNode();
                    ExtendedBN ebn = nbpair.getBN();
                    try {
                        Observation obs = scn.getObservation(ebn.getId(), enode.getId());
                        if (obs != null) {
                            nodeTarget.remove(i);
                            // Stepping i back re-examines the element that shifted into the
                            // removed slot. For example, with [A, B] and A observed, removing
                            // index 0 moves B there, and i returns to 0 to check it.
                            i--;
                        }
                    } catch (ObservationNotFoundException e) {
                    }
                }
                for (int i = 0; i < nodesSource.size(); i++) {
                    NodeBNPair nbpair = (NodeBNPair) nodesSource.get(i);
                    ExtendedNode enode = nbpair.getNode();
                    ExtendedBN ebn = nbpair.getBN();
                    try {
                        Observation obs = scn.getObservation(ebn.getId(), enode.getId());
                        if (obs != null) {
                            nodesSource.remove(i);
                            i--;
                        }
                    } catch (ObservationNotFoundException e) {
                    }
                }
            }
        }
    }

    /**
     * Stops listening to the original model.
     */
    public void dispose() {
        // Stops this panel from receiving further model events and rebuilds; the analyser and the
        // temporary copy are left as they are.
        if (originalModel != null)
            originalModel.removeModelListener(this);
        Environment.out().println("Disposed");
    }

    /**
     * Detaches from the old model, then rebuilds everything against the model that fired the
     * event. setup registers this panel on that model again and replaces the analyser.
     */
    @Override
    public void modelChanged(ModelEvent event) {
        if (originalModel != null)
            originalModel.removeModelListener(this);
        try {
            setup((Model) event.getSource());
        } catch (FileHandlingException ex) {
            ex.printStackTrace(Environment.err());
        }
    }

    /**
     * Propagation events need no reaction here; only structural model changes trigger a rebuild.
     */
    @Override
    public void modelPropagationStarting(ModelEvent event) {
    }

    @Override
    public void modelInconsistentEvidencePropagated(ModelEvent event) {
    }

    @Override
    public void modelPropagationFinished(ModelEvent event, boolean completionSuccessful) {
    }
}

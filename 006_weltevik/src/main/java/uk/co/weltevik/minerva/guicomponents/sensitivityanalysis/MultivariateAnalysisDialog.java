/*
 * Lets the user pick a Bayesian network, one or more scenarios, at least two query nodes and a set
 * of summary statistics, then runs a multivariate analysis and writes the results to a CSV file.
 * The constructor disables the parent windows, saves and clears the main frame's static checker
 * and sets the static Model.SMA flag; close() undoes all three, so every exit should pass through
 * it. setup(model) fills the selectors from a reloaded temporary copy of the model and creates the
 * analyser. The run button starts asyncRunButton on a new thread, which validates the input and
 * calls doAnalysis; doAnalysis then calls the analyser, exportCSV and collectCSVData in turn. The
 * chosen network id, scenario id and core node ids are handed from doAnalysis to the analyser and
 * the report through the Mul_* fields of the original model.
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
import java.util.Arrays;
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
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginSensitivityAnalysisDefaults;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginMultivariateSimulationSettings;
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
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.ObservationNotFoundException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.CSVReportGenerator;
import uk.co.weltevik.minerva.util.io.CSVReportingException;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.model.NodeBNPair;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * One frame serves as the listener for the buttons, menu items, combo box, scenario list and model
 * events; each handler works out what happened by comparing the event source with its own fields.
 */
public class MultivariateAnalysisDialog extends JFrame implements ActionListener, ListSelectionListener, ModelListener {

    /**
     * Set true at the start of each run, then replaced by the result of doAnalysis.
     */
    public static boolean runSuccess = false;
    /**
     * Built by plain string joining: for a home folder "/home/u" and separator "/" the value is
     * "/home/u/ValsaFen".
     */
    static final String APPLICATION_DIRECTORY = System.getProperty("user.home") + System.getProperty("file.separator") + "ValsaFen";
    /**
     * Used both as the window title and as the bold heading label at the top of the content pane.
     */
    static String title = "Multivariate Analysis";
    /**
     * Result of the last analyse call and CSV export. It is also set false when an expression
     * check fails, and that path returns without closing the window.
     */
    public static boolean wasFine = false;
    /**
     * Cleared after every analyse call that returns without throwing.
     */
    public static boolean simulationSettingsChanged = false;

    /**
     * Backs the network selector. setup fills it with the networks of the reloaded model copy, and
     * clear() empties it.
     */
    DefaultComboBoxModel extendedBNs = new DefaultComboBoxModel();
    /**
     * Holds the Scenario objects of the reloaded copy, in the order the scenario list returns
     * them.
     */
    DefaultListModel scenarios = new DefaultListModel();
    JComboBox jComboBoxExtendedBNSelector; // selects the Bayesian network
    /**
     * The first five boxes ask for numeric results and are refused when a ranked node is selected.
     * The joint-distribution box alone is allowed with ranked nodes.
     */
    JCheckBox jChkMean, jChkMedian, jChkStdDev, jChkUP, jChkLP, jChkjoint;
    JList jListScenarioSelector; // list of scenarios to choose

    /**
     * Candidate nodes of the selected network. A node is left out when it is already chosen or
     * when any selected scenario observes it.
     */
    DefaultListModel nodesAvailableInBN = new DefaultListModel();
    JList jListNodesAvailableInBN;
    /**
     * Shown under the "Target Nodes" label. Its entries, in insertion order, become the query set
     * for doAnalysis and getquerynodes.
     */
    DefaultListModel nodesSource = new DefaultListModel(); // Nodes selected for the analysis
    static List querynodes = new ArrayList();
    /**
     * This default is replaced by a random temporary path each time setup runs.
     */
    String path_temp = Config.getDirectoryTempValsaFen()+ "temp.cmp";
            /**
             * path_original is reassigned to a new temporary folder on every run in
             * asyncRunButton, which happens after setup has already passed the old value to the
             * analyser.
             */
            String path_original=Config.getDirectoryHomeValsaFen()+"Original.cmp";
            String path_ma=Config.getDirectoryHomeValsaFen()+"MultivariateAnalysis.cmp";
    JList jListNodesSource;
    /**
     * A single-row list. jButtonMoveToNodeSource fills it, and jButtonMoveFromNodeSource empties
     * it only while it holds exactly one entry; the query set is not built from it.
     */
    DefaultListModel nodeTarget = new DefaultListModel();
    JList jListNodeTarget;
    /**
     * The names cross over: jButtonMoveToNodesTarget moves nodes into nodesSource, while
     * jButtonMoveToNodeSource moves them into nodeTarget (see actionPerformed).
     */
    JButton jButtonMoveToNodesTarget = new JButton(">"); // further buttons to choose variables
    JButton jButtonMoveFromNodesTarget = new JButton("<");
    JButton jButtonMoveToNodeSource = new JButton(">");
    JButton jButtonMoveFromNodeSource = new JButton("<");
    JToggleButton jToggleButtonTableAsOutput = new JToggleButton();
    JToggleButton jToggleButtonROCAsOutput = new JToggleButton();
    JToggleButton jToggleButtonTornadoAsOutput = new JToggleButton();

    JMenuBar menuBar;
    JMenu optionsMenu;
    JMenuItem settingsMenuItem, simulationSettings, tableSettings;


    /**
     * The Exit button goes through close(), so the parents are re-enabled and the static flags
     * restored.
     */
    JButton cancelButton = new JButton("Exit");
    JButton runButton = new JButton("Run & Export");
    /**
     * Created by setup. It is the progress source for the progress dialog and holds the result
     * lists that collectCSVData passes to the report generator.
     */
    MultivariateAnalyzer myMA;
    JFrame parent;
    Image icon;

    /**
     * The model passed to setup. This window listens to it, and the expression check, the analysis
     * ids and the report all read from it, not from the reloaded copy.
     */
    private Model originalModel;
    public Model binaryModel;
    boolean modelRequiresUpdate = false;
    /**
     * Shared defaults object that the sensitivity-analysis settings plugin edits.
     */
    public static ObjectDefaults maDefaults = new ObjectDefaults();
    private JDialog parentD; // when the parent is a JDialog
    /**
     * Holds the main frame's checker value taken in the constructor. The static field stays null
     * while this window is open and is put back by close().
     */
    final String mmf_checker;
    /**
     * Created afresh on every run in asyncRunButton. doAnalysis uses it without a null check, so
     * doAnalysis must run only after asyncRunButton has created it.
     */
    ProgressBarDialog pbd;

    /**
     * Changes global state (Model.SMA and the main frame's checker) and builds the components, but
     * does not fill or show anything; setup(model) must be called to populate the lists and make
     * the window visible.
     */
    public MultivariateAnalysisDialog(JFrame frame) {
        parent = frame;
        Model.SMA = true;

        mmf_checker = MinervaMainFrame.checker;
        MinervaMainFrame.checker = null;

        this.setTitle(
                title);

        // With DO_NOTHING_ON_CLOSE, the title-bar close button only raises windowClosing, which
        // routes to close(). Otherwise the frame would go away without re-enabling the parents or
        // restoring the static flags.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // closing the window via the frame controls goes through close()
        MultivariateAnalysisDialog MAD = this;
        this.addWindowListener(new
                WindowListener() {

                    @Override
                    public void windowOpened(WindowEvent e) {
                    }

                    @Override
                    public void windowClosing(WindowEvent e) {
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

        // Disabling the parent frame, any parent dialog and the main frame makes this window
        // behave like a modal one until close() enables them again.
        setParentsEnabled(false);

        // Change the icon
        String iconImageName = "images/maicon.jpg";
        // The image is resolved with getResource relative to this class's package, so it must be
        // packaged alongside the class.
        icon = Toolkit.getDefaultToolkit().createImage ( ((Object)this).getClass().getResource(iconImageName)); // Loads the icon from the jar
        setIconImage(icon);
        jbInit();
    }

    /**
     * Builds the menu bar and the whole layout. From top to bottom the page holds a title, the
     * setup section with the output panel beneath it, and the Run/Exit buttons. The lists stay
     * empty until setup runs.
     */
    void jbInit() {
        menuBar = new JMenuBar();
        this.setJMenuBar(menuBar);

        optionsMenu = new JMenu("Options"); // menu to configure options
        simulationSettings = new JMenuItem("Simulation Settings");
        simulationSettings.addActionListener(this);
        optionsMenu.add(simulationSettings);

        menuBar.add(optionsMenu
        ); // add it to the menu bar


        // Add action listeners to buttons move to/from source target lists
        jButtonMoveToNodeSource.addActionListener(this);
        jButtonMoveFromNodeSource.addActionListener(this);
        jButtonMoveToNodesTarget.addActionListener(this);
        jButtonMoveFromNodesTarget.addActionListener(this);

        // Add the combo box to select which Bayesian network you are working with
        jComboBoxExtendedBNSelector = new JComboBox(extendedBNs);
        // Every change of the selected network fires actionPerformed, which rebuilds the list of
        // available nodes for that network.
        jComboBoxExtendedBNSelector.addActionListener(this);

        // Add the multiselectable list of scenarios which can be selected as evidence cases
        jListScenarioSelector = new JList(scenarios);
        // A JList allows multiple-interval selection by default, so several scenarios can be
        // selected at once. valueChanged reacts to every change.
        jListScenarioSelector.setVisibleRowCount(2);
        jListScenarioSelector.addListSelectionListener(this);
        JScrollPane jScrollPaneScenarioSelector = new JScrollPane();
        jScrollPaneScenarioSelector.setViewportView(jListScenarioSelector);

        JScrollPane jScrollPaneNodesAvailableInBN = new JScrollPane();
        // The JList shows nodesAvailableInBN through a SortedListModel wrapper. The handlers add
        // and remove entries on nodesAvailableInBN and read the selection through the JList.
        jListNodesAvailableInBN = new JList(new SortedListModel(nodesAvailableInBN));
        jScrollPaneNodesAvailableInBN.setViewportView(jListNodesAvailableInBN);

        // Add the buttons which allow you to run the analysis or close the GUI
        cancelButton.addActionListener(this);
        runButton.addActionListener(this);

        // Panel holding the list of nodes available in the BN
        JPanel left = new JPanel();
        left.setLayout(new BoxLayout(left, BoxLayout.LINE_AXIS));
        left.add(jScrollPaneNodesAvailableInBN);

        JPanel eBNSelPan = new JPanel(new BorderLayout());
        eBNSelPan.add(jComboBoxExtendedBNSelector);
        // The compound border puts the title outside whatever border the panel already had.
        eBNSelPan.setBorder(BorderFactory.createCompoundBorder(createBorderForLevel2Objects("Select Bayesian Network"),
                eBNSelPan.getBorder()));

        jScrollPaneScenarioSelector.setBorder(BorderFactory.createCompoundBorder(createBorderForLevel2Objects("Select Case"),
                jScrollPaneScenarioSelector.getBorder()));

        // One row with two cells: the available-node list on the left, and the move buttons with
        // the chosen-node list on the right.
        GridLayout gl = new GridLayout(1,2);

        JPanel jPanelSourceTargetSelection = new JPanel(gl);

        jPanelSourceTargetSelection.add(left);
        jPanelSourceTargetSelection.add(initButtonsSourceTargetSelection());

        jPanelSourceTargetSelection.setBorder(createBorderForLevel2Objects("Select Target Nodes"));

        // add the above panels to the top half of the GUI
        JPanel selectionsPanel = new JPanel(new GridBagLayout());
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

        selectionsPanel.setBorder(new TitledBorder(new EmptyBorder(3, 3, 3, 3), "Setup", TitledBorder.LEFT, TitledBorder.ABOVE_TOP,
                new Font("Tahoma", Font.BOLD, 14), Color.BLACK
        ));

        //---Adding Title-----------------------------------------

        JPanel titlePanel=new JPanel();
        JLabel titlelabel = new JLabel(title);
        titlelabel.setFont(new Font("Tahoma", Font.BOLD, 16));
        titlePanel.add(titlelabel);

        // ---create parent panel with all components------
        JPanel sensitivityPanel = new JPanel(new BorderLayout());
        sensitivityPanel.add(selectionsPanel, BorderLayout.CENTER);
        sensitivityPanel.add(initOutputOptionsPanel(), BorderLayout.SOUTH);

        // ------create overall panel and add front panel and buttons to it--------------
        JPanel overall = new JPanel(new BorderLayout());
        overall.add(titlePanel, BorderLayout.NORTH);
        overall.add(sensitivityPanel, BorderLayout.CENTER);
        overall.add(initButtonsLowerRunExport(), BorderLayout.SOUTH);

        getContentPane().add(overall);
    }

    /**
     * Makes a left-aligned bold 12-point title on a zero-inset empty border, so the title adds a
     * heading without adding padding.
     */
    private Border createBorderForLevel2Objects(String label) {
        TitledBorder tb = new TitledBorder(new EmptyBorder(0, 0, 0, 0), label, TitledBorder.LEFT, TitledBorder.TOP,
                new Font("", Font.BOLD, 12), Color.black
        );

        return tb;
    }

    /**
     * Returns a MinMaxPanel with an empty title around a panel that holds two left-aligned flow
     * panels side by side in a one-row grid.
     */
    private JPanel getContinuousNodeSensitivitySettings() {
        JPanel cnssPanel = new JPanel();

        GridLayout gl = new GridLayout(1,2);
        cnssPanel.setLayout(gl);

        FlowLayout fl=new FlowLayout();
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
     * Builds the six statistic checkboxes that asyncRunButton and collectCSVData read.
     * GridLayout(4,2) fills row by row, so the six boxes fill three rows of two and the fourth row
     * stays empty.
     */
    private JPanel getContinuousNodeOptions(){

        GridLayout gl = new GridLayout(4,2);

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

    // Create the button panel for the run and exit buttons
    @SuppressWarnings("unused")
    public JPanel initButtonsLowerRunExport() {

        // The Run button comes first and Exit second, laid out by the panel's default FlowLayout.
        JPanel jPanelLowerRunExportButtons = new JPanel();

        jPanelLowerRunExportButtons.add(runButton);
        jPanelLowerRunExportButtons.add(cancelButton);

        return jPanelLowerRunExportButtons;
    }

    /**
     * Builds the right-hand half of the node selection: the ">" and "<" buttons sit to the west of
     * the scrollable "Target Nodes" list, which is backed by nodesSource through a
     * SortedListModel. Only sourceSectionPanel is placed in the returned panel.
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


        JPanel sourceListsPanel = new JPanel(new BorderLayout());
        JLabel sensLabel = new JLabel("Target Nodes");
        sensLabel.setSize(2, sensLabel.getHeight());
        sourceListsPanel.add(sensLabel, BorderLayout.NORTH);
        sourceListsPanel.add(jScrollPaneNodesSource);

        JPanel sourceSectionPanel = new JPanel(new BorderLayout());
        sourceSectionPanel.add(sourceButtonsPanel, BorderLayout.WEST);
        sourceSectionPanel.add(sourceListsPanel);

        // -------------------create panel to contain the node selection sections--------------------------------

        JPanel middle = new JPanel();
        middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));

        middle.add(sourceSectionPanel);

        return middle;
    }

    // Create the (currently empty) panel for the output options
    public JPanel initOutputOptionsPanel() {
        return new JPanel();
    }

    /**
     * Sets up the GUI ready for the user to input the analysis options
     *
     * @param model
     */
    public void setup(Model model) {
        originalModel = model;
        try {
            // The model is saved to a random temporary file and loaded back, so the lists and the
            // analyser work on a separate copy. If a FileHandlingException is thrown it is only
            // logged, and model then still refers to the original object.
            String temp_dir = FileHandler.generateRandomTempPath(true);
            String temp_file = FileHandler.generateRandomFileName(temp_dir, "multivariate_", "cmp", true, true);
            this.path_temp = temp_dir + temp_file;

            model.save(path_temp);
            model = Model.load(path_temp);
        } catch (FileHandlingException e) {
            e.printStackTrace(Logger.err());
        }

        // modelChanged removes this listener and calls setup again, and this line registers it
        // once more on the new model. Each model change therefore rebuilds all lists and creates a
        // new analyser.
        originalModel.addModelListener(this);

        ScenarioList scenarioList = model.getScenarioList();
        List scnList = scenarioList.getScenarios();

        // Clearing first keeps a repeated setup call from listing the scenarios twice.
        scenarios.clear();
        for (int i = 0; i < scnList.size(); i++) {
            Scenario scn = (Scenario) scnList.get(i);
            scenarios.addElement(scn);
        }

        // Selects the first scenario if there is at least one
        if (scnList.size() > 0) {
            // Selecting an index fires valueChanged. On the first call extendedBNs is still empty,
            // so that handler returns early, and the node lists are cleared just below in any
            // case.
            jListScenarioSelector.setSelectedIndex(0);
        }

        nodesAvailableInBN.clear();
        nodesSource.clear();
        nodeTarget.clear();

        // The networks are removed and re-added; on a repeated call they come from the newly
        // loaded copy.
        extendedBNs.removeAllElements();
        ExtendedBNList ebnList = model.getExtendedBNList();

        for (int i = 0; i < ebnList.size(); i++) {
            ExtendedBN ebn = ebnList.getExtendedBNAtIndex(i);
            extendedBNs.addElement(ebn);
        }

        // Selects the first EBN if there is at least one
        if (extendedBNs.getSize() > 0) {
            // Selecting the first network fires the combo box's action event, and its branch in
            // actionPerformed fills nodesAvailableInBN for that network.
            jComboBoxExtendedBNSelector.setSelectedIndex(0);
        }

        // the analyser works on the model loaded from the temp. cmp
        myMA = new MultivariateAnalyzer(model, path_original, path_ma);

        // set the size of the frame depending on the screen resolution
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        double screenWidth = new Double(dimension.getWidth());
        if (screenWidth > 1680) {
            setSize(750, 800);
        } else if (screenWidth > 1080 && screenWidth <= 1680) {
            setSize(750, 750);
        } else {
            setSize(750, 750);
        }

        // The window is made visible and then centred on the main frame, and this happens again on
        // every repeated setup call.
        this.setVisible(true
        );
        this.setLocationRelativeTo(MinervaMainFrame.getInstance());
    }

    // Clears all selection lists
    public void clear() {
        // The scenario list is not cleared here.
        extendedBNs.removeAllElements();
        nodeTarget.removeAllElements();
        nodesSource.removeAllElements();
        nodesAvailableInBN.removeAllElements();
    }

    // Validates the inputs and runs the analysis; called on a separate thread
    @SuppressWarnings("unused")
    public void asyncRunButton(final ActionEvent e) {

        //first sanity check of selected nodes: if we want to do calculation queries, we cannot include ranked nodes
        boolean isNumericAnalysisRequired = jChkMean.isSelected() || jChkMedian.isSelected() || jChkStdDev.isSelected() || jChkLP.isSelected() || jChkUP.isSelected();
        ArrayList<String> rankedNodes = new ArrayList<>();
        for (int i = 0; i < nodesSource.getSize(); i++) {
            NodeBNPair nbnp = (NodeBNPair) nodesSource.get(i);
            ExtendedNode en = nbnp.getNode();
            if (en instanceof RankedEN) {
                // Each ranked node becomes a bullet line with its short description and its
                // connected node id in brackets, for example "• Risk [n1]".
                rankedNodes.add("\u2022 " + en.getName().getShortDescription() + " [" + en.getConnNodeId() + "]");
            }

        }
        if (isNumericAnalysisRequired && !rankedNodes.isEmpty()) {
            List<String> messageLines = new ArrayList<>(Arrays.asList(new String[]{
                "Multivariate analysis involving Ranked is only allowed for Joint Distribution option.",
                "Please only select this option or remove these ranked nodes from selection:"}));
            messageLines.addAll(rankedNodes);
            Component messageComp = JOptionMessageHandler.renderBigMessage(messageLines);
            JOptionPane.showMessageDialog(this,
                    messageComp,
                    "Illegal Query Set", JOptionPane.ERROR_MESSAGE);
            // Returning before the progress dialog is created means there is nothing to shut down
            // on this path.
            return;	//cancel run

        }
        ExtendedBN ebn = (ExtendedBN) jComboBoxExtendedBNSelector.getSelectedItem();

        MultivariateAnalysisDialog this_dialog = this;

        // using the progress bar
        String ProgressMessage="Multivariate Analysis";
        // The progress dialog follows myMA. It starts with a range of 100 and stays indeterminate
        // until doAnalysis switches it to determinate.
        pbd = new ProgressBarDialog(ProgressMessage,false, this);
        pbd.setProgressable(myMA);
        pbd.startProgress(100);
        pbd.setProgressBarToIndeterminate();

        runSuccess = true;

        // save a temporary copy of the original model, deleted on exit
        try {
            // Each run saves the original model as Original.cmp in a new random temporary folder.
            // deleteOnExit removes the file when the JVM exits. Any failure is logged and the run
            // goes on.
            String temp_dir = FileHandler.generateRandomTempPath(true);

            path_original = temp_dir +"Original.cmp";
            originalModel.save(path_original);
            File f = new File(path_original); // delete on exit
            f.deleteOnExit();

        } catch (Exception ex) {
            ex.printStackTrace(Logger.err());
        }

        // stop if any expression of the selected BN or of the BNs requiring recalculation is invalid
        try {
            boolean expressionOK = true;
            // The networks checked are those upstream of the selected one that need recalculation,
            // plus the selected network itself.
            List<ExtendedBN> ebns = originalModel.getAncestorExtendedBNsThatRequireRecalculation(ebn);
            ebns.add(ebn);

            // If the check throws, the exception is logged and the run continues as if every
            // expression were valid.
            expressionOK = originalModel.checkExpressions(ebns);
            if (!expressionOK){
                wasFine = false;
                // The progress dialog is stopped and the user told; the window stays open so the
                // expression can be corrected.
                pbd.setKillDialog(true);
                JOptionPane.showMessageDialog(this, "The selected network has an invalid expression.",
                        "Multivariate Analysis", JOptionPane.ERROR_MESSAGE);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace(Logger.err());
        }


        // doAnalysis shows its own messages for a missing scenario or too few nodes and returns
        // false, so the failure message below follows those as well.
        this.runSuccess = doAnalysis();

        // On both outcomes the user gets a message and the window is closed. This differs from the
        // invalid-expression path, which leaves the window open.
        if (runSuccess == false) {
            JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
                    "Multivariate analysis failed", "Multivariate Analysis", JOptionPane.ERROR_MESSAGE);
            this.setAlwaysOnTop(true);
            this_dialog.close();
            return;
        }

        if (runSuccess) {
            JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
                    "Multivariate Analysis completed", "Multivariate Analysis", JOptionPane.INFORMATION_MESSAGE);
            this.setAlwaysOnTop(true);
            this_dialog.close();
            return;
        }
    }

    @SuppressWarnings("static-access")
    public void actionPerformed(ActionEvent e) {

        ExtendedBN ebn = (ExtendedBN) jComboBoxExtendedBNSelector.getSelectedItem();
        if (e.getSource() == tableSettings) {

            GenericDialogGC dialog = new GenericDialogGC();
            dialog.setCurrentPlugin(0);
            dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));

        } else if (e.getSource() == this.settingsMenuItem) {


            PluginSensitivityAnalysisDefaults plugin = new PluginSensitivityAnalysisDefaults(maDefaults, false);
            GenericDialogGC dialog = new GenericDialogGC();
            dialog.addPlugin(plugin, false);
            dialog.setCurrentPlugin(0);
            dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));

        } else if (e.getSource() == this.simulationSettings) {

            PluginMultivariateSimulationSettings plugin;
            // The simulation-settings plugin edits the analyser's connected model together with
            // the analyser itself.
            plugin = new PluginMultivariateSimulationSettings(myMA.getConnectedModel(), myMA);

            GenericDialogGC dialog = new GenericDialogGC();
            dialog.addPlugin(plugin, false);
            dialog.setCurrentPlugin(0);
            dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));

        }else if (e.getSource() == jComboBoxExtendedBNSelector) {
            // The selection is null when the combo box is empty, for example after clear() or
            // before setup.
            if (ebn == null) {
                return;
            }
            // The list is rebuilt from scratch. A node is skipped when it is already in either
            // chosen list, when any selected scenario observes it, or when its connected node id
            // contains "new_node_"; for example "new_node_3" is never offered.
            nodesAvailableInBN.removeAllElements();
            List enodes = ebn.getExtendedNodes();

            for (int i = 0; i < enodes.size(); i++) {
                ExtendedNode enode = (ExtendedNode) enodes.get(i);
                NodeBNPair nbpair = new NodeBNPair(ebn, enode);
                if (nodesSource.contains(nbpair) || nodeTarget.contains(nbpair)) {
                    continue;
                }
                boolean observationExists = false;
                Object[] selscn = jListScenarioSelector.getSelectedValues();

                for (int j = 0; j < selscn.length; j++) {
                    Scenario scn = (Scenario) selscn[j];
                    try {
                        // An ObservationNotFoundException counts as "not observed", as does a null
                        // result.
                        Observation obs = scn.getObservation(ebn.getId(), enode.getId());
                        if (obs != null) {
                            observationExists = true;
                        }
                    } catch (ObservationNotFoundException e1) {
                    }
                }

                if (!observationExists && !nbpair.getNode().getConnNodeId().contains("new_node_")) {
                    nodesAvailableInBN.addElement(nbpair);
                }
            }
        } else if (e.getSource() == jButtonMoveToNodeSource) {
            // getSelectedValue returns only the first selected entry, so one node moves per click.
            // No limit is set on how many entries nodeTarget can collect.
            if (jListNodesAvailableInBN.getSelectedIndex() != -1) {
                NodeBNPair nbpair = (NodeBNPair) jListNodesAvailableInBN.getSelectedValue();
                nodesAvailableInBN.removeElement(nbpair);
                nodeTarget.addElement(nbpair);
            }
        } else if (e.getSource() == jButtonMoveFromNodeSource) {
            // The node goes back to the available list only if it belongs to the currently
            // selected network; otherwise it is just dropped from view.
            if (nodeTarget.size() == 1 && jListNodeTarget.getSelectedIndex() != -1) {
                NodeBNPair nbpair = (NodeBNPair) jListNodeTarget.getSelectedValue();
                nodeTarget.removeElement(nbpair);
                if (ebn == nbpair.getBN()) {
                    nodesAvailableInBN.addElement(nbpair);
                }
            }
        } else if (e.getSource() == jButtonMoveToNodesTarget) {
            if (jListNodesAvailableInBN.getSelectedIndex() != -1) {
                // Allows for multiple selection and movement of variables
                Object[] selValues = jListNodesAvailableInBN.getSelectedValues();

                for (int i = 0; i < selValues.length; i++) {
                    NodeBNPair nbpair = (NodeBNPair) selValues[i];
                    nodesAvailableInBN.removeElement(nbpair);
                    nodesSource.addElement(nbpair);
                }
            }
        } else if (e.getSource() == jButtonMoveFromNodesTarget) {
            if (jListNodesSource.getSelectedIndex() != -1) {
                // Allows for multiple selection and movement of variables
                Object[] selValues = jListNodesSource.getSelectedValues();
                for (int i = 0; i < selValues.length; i++) {
                    NodeBNPair nbpair = (NodeBNPair) selValues[i];
                    nodesSource.removeElement(nbpair);
                    // Nodes from a network other than the selected one are removed without being
                    // shown again; reselecting their network brings them back, because the combo
                    // box handler rebuilds the list.
                    if (ebn == nbpair.getBN()) {
                        nodesAvailableInBN.addElement(nbpair);
                    }
                }
            }
        } else if (e.getSource() == runButton) {
            // The analysis runs on a new thread so the event thread is not held up while it
            // computes.
            new Thread(() -> asyncRunButton(e)).start();
        } else if (e.getSource() == cancelButton) {
            close();
        } else if (e.getSource() == "export for examin") {

            MinervaFileFilter filter = new MinervaFileFilter(new String[]{"html"}, "Mul Analysis Export", FileHandler.getCurrentDir());

            JFileChooser fc = new JFileChooser(".");
            fc.setFileFilter(filter);
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

            int returnVal = fc.showSaveDialog(MultivariateAnalysisDialog.this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File selfile = fc.getSelectedFile();
                String selfilepath = selfile.getAbsolutePath();
                selfilepath.substring(0, selfilepath.lastIndexOf("\\") + 1);
                if (!selfilepath.endsWith(".html")) {
                    selfilepath = selfilepath + ".html";
                }
            }
        }
    }

    // Collects the extended nodes selected for the analysis
    protected List getquerynodes() {
        // The order follows nodesSource's insertion order, not the sorted order shown in the
        // JList.
        List<ExtendedNode> query = new ArrayList<ExtendedNode>();
        for (int i = 0; i < nodesSource.getSize(); i++) {
            NodeBNPair nbp = (NodeBNPair) nodesSource.get(i);
            ExtendedNode enode = nbp.getNode();
            query.add(enode);
        }
        return query;
    }

    /**
     * Checks if all scenarios in the given selscn are present in the
     * Multivariate Analyser myMA by checking if new scenario is the same as in the myMA.
     * In case of the difference the scenarioListChanged flag is updated with the value of true.
     * @param selscn - an array of the currently selected scenarios which are used for Multivariate Analysis
     * @param scenarioListChanged - the current value of the flag
     * @return a boolean value of the scenarioListChanged flag
     */
    private boolean checkIfScenarioIsDifferentInMultivariateAnalyser(Object[] selscn, boolean scenarioListChanged) {
        // Compares position by position and by identity, not by equals. It returns true at the
        // first mismatch and otherwise returns the flag passed in. It needs the analyser to hold
        // at least as many scenarios as selscn has entries, because get(i) uses selscn's index.
        for (int i = 0; i < selscn.length; i++) {
            Scenario newScenario = (Scenario) selscn[i];
            Scenario existingScenario = (Scenario) myMA.getScenarios().get(i);
            if (newScenario != existingScenario){
                scenarioListChanged = true;
                break;
            }
        }
        return scenarioListChanged;
    }

    public boolean doAnalysis() {
        // check if there has been a change in the scenario list or source nodes
        List sourceList = initNodeSourceList();
        boolean sourceNodesChanged = false;

        // The flag becomes true when the analyser has no sources or its source count differs from
        // the number of chosen nodes.
        sourceNodesChanged = checkForDifferentLists(sourceList, sourceNodesChanged);


        boolean scenarioListChanged = false;
        scenarioListChanged = checkForDifferentLists(myMA.getScenarios(), scenarioListChanged);

        Object[] selscn = jListScenarioSelector.getSelectedValues();
        if (scenarioListChanged==false){
            scenarioListChanged = checkIfScenarioIsDifferentInMultivariateAnalyser(selscn, scenarioListChanged);
        }
        // Only the first selected scenario is used for the run and the report, even though every
        // selected scenario is added to the analyser.
        Scenario scn = (Scenario) jListScenarioSelector.getSelectedValue();
        // The selection is null when no scenario is selected.
        if (scn == null) {
            JOptionPane.showMessageDialog(this,
                "Please select a scenario.",
                "No Scenario Selected", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        ExtendedBN ebn = (ExtendedBN)jComboBoxExtendedBNSelector.getSelectedItem();
        List queryset = getquerynodes();
        
        // These ids are stored on the original model. analyse receives them as arguments, and
        // collectCSVData reads them back when building the report.
        originalModel.Mul_scn = scn.getId();
        originalModel.Mul_ebn = ebn.getId();
        try {
        
			// The network is looked up by id in the original model, so the node lookups below use
			// its nodes rather than the copy's. If the lookup throws, ebn stays the copy's
			// network.
			ebn = originalModel.getExtendedBN(originalModel.Mul_ebn);
		} catch (Exception e) {
		
			}
    
        
        // Each chosen node is swapped for the node with the same connected node id in the
        // looked-up network; for example, a copy node with id "x" becomes the original network's
        // node "x".
        List querynodes = new ArrayList<>();
        for (int w=0; w<queryset.size(); w++) {
        	ExtendedNode n = (ExtendedNode)queryset.get(w);
        	querynodes.add(ebn.getExtendedNodeWithUniqueIdentifier(n.getConnNodeId()));
        }
        queryset.clear();
        queryset = querynodes;

        // Fewer than two nodes is refused, for example a single chosen node.
        if (queryset.isEmpty() || queryset.size() < 2) {
            JOptionPane.showMessageDialog(this,
                "Please select at least two nodes.",
                "Illegal Query Set", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        List<String> corenodelist = new ArrayList<String>();
    	
    	// Each query node is resolved to the core node whose alt id equals its connected node id,
    	// and that alt id is stored. The resulting list keeps the query order, so the analyser
    	// receives the nodes in selection order.
    	for (int i = 0 ; i < queryset.size() ; i++) {
    		ExtendedNode enode = (ExtendedNode)queryset.get(i);
    		CoreBNNode n = null;
			try {
				n = ebn.getConnBN().getNodeWithAltId(enode.getConnNodeId());
			} catch (Exception e) {
			
				}
    		corenodelist.add(n.getAltId());
    	}
		originalModel.Mul_queryset = corenodelist;

        // The analyser is reset and given every selected scenario before analyse runs.
        setupMultivariateAnalyser(originalModel, selscn);

        // The progress bar switches from indeterminate to determinate, starting at 0, just before
        // the analysis starts.
        pbd.setProgressBarToDeterminate(0);

        try {
        	 originalModel.Mul_switch = true; 

             wasFine = myMA.analyse(originalModel.Mul_ebn, originalModel.Mul_queryset,originalModel.Mul_scn);  

            this.simulationSettingsChanged = false;
        } catch (Exception ex) {
            ex.printStackTrace(Logger.err());
            wasFine = false;
            // A failure is logged, marks the run as failed and stops the analyser's progress task.
            myMA.terminateProgressableTask();
        }finally {
            // The progress dialog is closed in every case, including when analyse throws.
            pbd.setKillDialog(true);
        }

        // If the user stopped the task, the analyser is reset.
        if (myMA.terminateProgressableTask) {           //check for termination by user
            myMA.reset();
        }
         originalModel.Mul_switch = false;	
        // generate the CSV report
        if (wasFine) {
            boolean saved = true;
            Exception ex = null;
            // try to save the file up to 10 times
            for (int i = 0; i < 10; i++) {
                saved = true;
                try {
                    exportCSV();
                } catch (Exception e) {
                    ex = e;
                    saved = false;
                    // The regex strips a leading exception-class prefix: "java.io.IOException:
                    // Access denied" is shown as "Access denied".
                    JOptionPane.showMessageDialog(this,
                            ex.getMessage().replaceFirst("^[a-zA-Z \\.0-9-]+:\\s+", ""),
                            "Error saving file", JOptionPane.ERROR_MESSAGE);

                    if (Logger.isDebugMode()) {
                        ex.printStackTrace(Logger.err());
                    }
                }
                if (saved) {
                    break;
                }
            }
            // Only after ten failed attempts is the run marked as failed.
            if (!saved) {
                wasFine = false;
            }
        }
        // The window is disposed here whatever the result; asyncRunButton then calls close() as
        // well.
        this.dispose();
        return wasFine;
    }

    /**
     * Initialise the list of source node.
     *
     * @return a List with currently processed source nodes
     */
    private List initNodeSourceList() {
        // Returns a new list holding the pairs from nodesSource in insertion order.
        List sourceList = new ArrayList();
        for (int i = 0; i < nodesSource.getSize(); i++) {
            sourceList.add((NodeBNPair) nodesSource.get(i));
        }
        return sourceList;
    }

    /**
     * Checks if the given list differs in size from the sources in "myMA" or
     * if "myMA" has no sources. Sets sourceNodesChanged to true in that case.
     *
     * @param sourceList
     * @param sourceNodesChanged
     * @return
     */
    private boolean checkForDifferentLists(List sourceList, boolean sourceNodesChanged) {
        // The flag passed in is returned unchanged when the counts match. For example, 3 sources
        // compared with a 3-item list and false gives false, while a 2-item list gives true.
        if (myMA.getSources() == null) {
            sourceNodesChanged = true;
        } else if (myMA.getSources().size() != sourceList.size()) {
            sourceNodesChanged = true;
        }
        return sourceNodesChanged;
    }

    /**
     * Renders an ExtendedNode as its text followed by its connected node id in brackets, for
     * example "Cost  [n4]". Any other value is shown through toString().
     */
    class CustomCellRenderer extends JLabel implements ListCellRenderer {
        public CustomCellRenderer() {
            // JLabel is not opaque by default, so without this line the background colours set
            // below would not be painted.
            setOpaque(true);
        }

        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value instanceof ExtendedNode) {
                ExtendedNode enode = (ExtendedNode) value;
                setText(enode.toString() + "  [" + enode.getConnNodeId() + "]");
            } else {
                setText(value.toString());
            }
            if (isSelected) {
                // Selected cells take the list's selection colours with a darker outline. Other
                // cells are black on white with a white outline, so every cell keeps the same
                // size.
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

    // Change in selection
    public void valueChanged(ListSelectionEvent e) {

        if (e.getSource() == jListScenarioSelector) { // if the scenario
            // selection is under
            // consideration
            Object[] selscn = jListScenarioSelector.getSelectedValues();
            // With no networks loaded there is nothing to rebuild, for example when setup selects
            // the first scenario before the combo box has been filled.
            if (extendedBNs.getSize() == 0) {
                return;
            }
            nodesAvailableInBN.removeAllElements();

            // The network is read from the combo box model's current selection.
            ExtendedBN selEBN = (ExtendedBN) extendedBNs.getSelectedItem();
            List enodes = selEBN.getExtendedNodes();

            for (int i = 0; i < enodes.size(); i++) {
                ExtendedNode enode = (ExtendedNode) enodes.get(i);
                NodeBNPair nbpair = new NodeBNPair(selEBN, enode);
                if (nodesSource.contains(nbpair) || nodeTarget.contains(nbpair)) {
                    continue;
                }
                boolean observationExists = false;
                for (int j = 0; j < selscn.length; j++) {
                    Scenario scn = (Scenario) selscn[j];
                    try {
                        Observation obs = scn.getObservation(selEBN.getId(), enode.getId());
                        if (obs != null) {
                            observationExists = true;
                        }
                    } catch (ObservationNotFoundException e1) {
                    }
                }
                if (!observationExists) {
                    nodesAvailableInBN.addElement(nbpair);
                }
            }
            for (int j = 0; j < selscn.length; j++) {
                Scenario scn = (Scenario) selscn[j];
                for (int i = 0; i < nodeTarget.size(); i++) {
                    NodeBNPair nbpair = (NodeBNPair)nodeTarget.get(i);
                    ExtendedNode enode = nbpair.getNode();
                    ExtendedBN ebn = nbpair.getBN();
                    try {
                        Observation obs = scn.getObservation(ebn.getId(), enode.getId());
                        if (obs != null) {
                            // Removing an entry shifts the later ones down by one, and i-- makes
                            // the loop look at index i again. For example, after removing index 1
                            // of [a,b,c], c now sits at index 1 and is still checked.
                            nodeTarget.remove(i);
                            i--;
                        }
                    } catch (ObservationNotFoundException e1) {
                    }
                }
                // remove selected nodes that are observed in the selected scenario
                for (int i = 0; i < nodesSource.size(); i++) {
                    NodeBNPair nbpair = (NodeBNPair) nodesSource.get(i);
                    ExtendedNode enode = nbpair.getNode();
                    ExtendedBN ebn = nbpair.getBN();
                    try {
                        Observation obs = scn.getObservation(ebn.getId(), enode.getId());
                        if (obs != null) {
                            // Same step-back as above, so consecutive observed nodes are all
                            // removed.
                            nodesSource.remove(i);
                            i--;
                        }
                    } catch (ObservationNotFoundException e1) {
                    }
                }

            }
        }
    }

    /**
     * Collects the data for the CSV report write-out
     *
     * @param model the model to report from
     * @return a List containing one element per line for the CSV
     *         report. The cells are comma-delimited in each line.
     * @throws CSVReportingException in case the report generation (delegated to
     *                               CSVReportGenerator) fails
     */
    private List collectCSVData(Model model) throws CSVReportingException {
        List csvStrings = new ArrayList();
        // This local list hides the scenarios field and holds only the one scenario chosen for the
        // report.
        List scenarios = new ArrayList();
        List<Scenario> allScenariosAvailableInModel = new ArrayList<Scenario>(originalModel.getScenarioList().getScenarios());

        Scenario scenarioForMultivariateAnalysis = null;


        for (int i = 0 ; i < allScenariosAvailableInModel.size() ; i++) {
        	Scenario scenario = allScenariosAvailableInModel.get(i);
        	int idForScenario = scenario.getId();
        	if (idForScenario == originalModel.Mul_scn) {
        		scenarioForMultivariateAnalysis = scenario;
        	}
        }

        scenarios.add(scenarioForMultivariateAnalysis);



        ExtendedBN ebn = null;
        try {
			ebn = model.getExtendedBN(originalModel.Mul_ebn);
		} catch (Exception e1) {
			
		}
        
        // The generator gets the analyser, the analyser's result lists and the states of all six
        // statistic boxes, so the report includes only the statistics that were ticked.
        List strings  = CSVReportGenerator.generateCSVReport2(
                this.myMA,
                model,
                ebn,
                scenarios,
                this.myMA.BiDatalst,
                this.myMA.rankstateslst,
                this.myMA.pairids,
                this.myMA.pearsonlst,
                this.myMA.spearmanlst,
                this.jChkMean.isSelected(),
                this.jChkMedian.isSelected(),
                this.jChkStdDev.isSelected(),
                this.jChkLP.isSelected(),
                this.jChkUP.isSelected(),
                this.jChkjoint.isSelected()
                );
        csvStrings.addAll(strings);
        // An empty report gets one explanatory line instead, so the written file is never empty.
        if (csvStrings.size() < 1) {
            csvStrings.add("There are no reportable nodes in any BN. "
                    + "Modify the properties for any nodes for which "
                    + "a report is required.");
        }

        return csvStrings;
    }

    /**
     * Delegates to CSVReportGenerator the generation of the CSV report using
     * the current model
     *
     * @throws ModelException
     * @throws CSVReportingException
     * @throws FileHandlingException
     * @throws PropagationException
     * @throws InconsistentEvidenceException
     * @throws IOException
     */
    private void exportCSV() throws ModelException, CSVReportingException, FileHandlingException, PropagationException, InconsistentEvidenceException, IOException {
        // Turning off always-on-top keeps the file chooser and confirmation dialogs from opening
        // beneath this window.
        setAlwaysOnTop(false);
        if (originalModel == null) {
            JOptionPane.showMessageDialog(this,
                    "You must have a model open to generate CSV data from.",
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The chooser opens in the report folder remembered in the properties, or in the home
        // folder when that property is not set.
        MinervaFileFilter filter = new MinervaFileFilter(
                FileHandler.getCSVExtensions(),
                "Comma-delimited Text Files",
                MinervaProperties.getProperty("uk.co.weltevik.miverva.reportDir", Config.getDirectoryHomeValsaFen()));

        this.getGlassPane().setVisible(true);

        String file2save = filter.getFileToSave(this);
        if (file2save == null) { //operation canceled
            return;
        }
        file2save = FileHandler.appendFileExtension(file2save, "csv");
        if (new File(file2save).exists()) {
            // Only the Cancel button stops here. Closing the confirmation dialog returns
            // CLOSED_OPTION, and the file is then overwritten.
            int response = JOptionPane.showConfirmDialog(null,
                    "Overwrite existing file?",
                    "Confirm Overwrite",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (response == JOptionPane.CANCEL_OPTION) {
                return;
            }
        }

        // The chosen folder becomes the current folder and is saved to the properties file, so the
        // next export starts there.
        FileHandler.setCurrentDir(new File(file2save).getParentFile().getPath());
        MinervaProperties.setProperty("uk.co.weltevik.miverva.reportDir", new File(file2save).getParentFile().getCanonicalPath());
        MinervaProperties.storeProperties();

        List csvStrings = new ArrayList();

        originalModel.setMetaDataUsed(false);
        csvStrings = collectCSVData(originalModel);

        FileHandler.writeStrings(csvStrings, new
                File(file2save));
    }

    @Override
    public void dispose(){
        if (originalModel != null) {
            originalModel.removeModelListener(this);
        }

        super.dispose();
    }

    /**
     * The listener is removed from the old model before setup adds it to the new one, so this
     * window stays registered on exactly one model.
     */
    public void modelChanged(ModelEvent event) {
        if (originalModel != null) {
            originalModel.removeModelListener(this);
        }
        setup((Model)event.getSource());
    }

    /**
     * The analyser is reset first, then every selected scenario is added in selection order; the
     * model argument is not read.
     */
    private void setupMultivariateAnalyser(Model model, Object[] selscn) {
        myMA.reset();
        for (int i = 0; i < selscn.length; i++) {
            myMA.addScenario((Scenario) selscn[i]);
        }
    }

    /**
     * The three propagation callbacks are required by ModelListener and have empty bodies.
     */
    public void modelInconsistentEvidencePropagated(ModelEvent event) {
       //do nothing
    }

    public void modelPropagationFinished(ModelEvent event, boolean completionSuccessful) {
       //do nothing
    }

    public void modelPropagationStarting(ModelEvent event) {
       //do nothing
    }

    /**
     * Enables/disables the parent windows and the main frame
     *
     * @param enabled whether to enable or disable the parents associated w/ this viewer
     */
    private void setParentsEnabled(boolean enabled) {
        if (parentD != null) {
            parentD.setEnabled(enabled);
        }

        if (parent != null) {
            parent.setEnabled(enabled);
        }

        // The main frame instance may be null, so it is checked before use.
        if (MinervaMainFrame.getInstance() != null) {
            MinervaMainFrame.getInstance().setEnabled(enabled);
        }
    }

    /**
     * Closes this viewer and re-enables its parents
     */
    public void close() {

        // The parents are re-enabled before disposing, and the static checker and Model.SMA are
        // restored last, which undoes the constructor's changes.
        setParentsEnabled(true);

        this.dispose();

        MinervaMainFrame.checker = mmf_checker;
        Model.SMA = false;

    }

}

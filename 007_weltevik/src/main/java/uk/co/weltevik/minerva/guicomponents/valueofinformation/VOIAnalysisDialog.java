/*
 * Lets the user run a value of information analysis on a private copy of a model. The user picks a
 * risk object, a scenario, one decision node, one or more uncertainty nodes, one utility node, an
 * optimisation direction and an HTML report path. The constructor builds the widgets, disables the
 * parent windows and sets Model.VOI_ON. setup must then be called to load the model copy and fill
 * the combo boxes; changing the risk object rebuilds the four node list models that the arrow
 * buttons move NodeBNPairs between. runAnalysis checks the choices, builds a VOIAnalyser and runs
 * it on a worker thread. Every exit path ends in close(), which restores the shared checker,
 * re-enables the parents, clears VOI_ON and disposes the window.
 */
package uk.co.weltevik.minerva.guicomponents.valueofinformation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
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
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileNameExtensionFilter;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginSimulationSettings;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.NodeBNPair;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.ProgressBarDialog;
import uk.co.weltevik.minerva.guicomponents.util.SortedListModel;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.ListModelConverter;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.nptgenerator.Comparative;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.OpenInBrowser;

/**
 * Dialog for performing Value of Information analysis. It allows selecting:
 *  Risk Object
 *  observed Scenario
 *  active Simulation settings
 *  Decision node
 *  Uncertainty nodes
 *  Utility node
 * and to choose where HTML report file will be written to.
 *
 */
public class VOIAnalysisDialog extends JFrame {

	/**
	 * creates new form VoIAnalysisDialog.
	 * @param parent main MM window
	 */
	public VOIAnalysisDialog(JFrame parent) {
		// Stored before additionalInit runs, because additionalInit calls
		// setParentsEnabled(false), which reads this field to disable the parent.
		this.parent = parent;
		// Must come before additionalInit, which writes the default report path into
		// reportFileTextField created here.
		initComponents();
		additionalInit();
		// Keeps the value MinervaMainFrame.checker had on opening; runAnalysis overwrites the
		// static with "" and close() puts this saved value back.
		mmf_checker = MinervaMainFrame.checker;
		// Global flag that stays true while this window exists; close() is the only place in this
		// class that resets it to false.
		Model.VOI_ON = true;
	}

	/**
	 * Extra frame disabled while this window is open and re-enabled by close(); may be null, which
	 * setParentsEnabled checks.
	 */
	JFrame parent;
	File modelFileName;
	/**
	 * Model returned by reloading the caller's model from a temporary file in loadModel; the node
	 * lists, the analyser and the simulation settings dialog all use this object, and it stays
	 * null until setup has run.
	 */
	Model model;
	/**
	 * Risk object currently selected in riskObjectComboBox; null when the combo box is empty, in
	 * which case refreshNodeLists leaves every node list empty.
	 */
	ExtendedBN ebn;
	/**
	 * Target of the HTML report; additionalInit sets a default, chooseReportFile replaces it, and
	 * the worker thread in runAnalysis writes and opens it.
	 */
	File reportFile;

    /**
     * Scenarios of the loaded model, refilled by loadModel; the first one added becomes the
     * selected item of the model.
     */
    private final DefaultComboBoxModel<Scenario> scenarios = new DefaultComboBoxModel<>();
    /**
     * Risk objects of the loaded model, in list order; riskObjectComboBox displays this model
     * directly.
     */
    private final DefaultComboBoxModel<ExtendedBN> extendedBNs = new DefaultComboBoxModel<>();
    /**
     * Pool of pairs not yet assigned to a role; the arrow buttons move pairs between this model
     * and the three role models, so an assigned pair leaves the pool until it is moved back.
     */
    private final DefaultListModel<NodeBNPair> nodes = new DefaultListModel<>();
    /**
     * Holds at most one pair when filled through the buttons, because moveBNPairs only adds a
     * single pair here when the model is empty; runAnalysis reads only the first element.
     */
    private final DefaultListModel<NodeBNPair> nodesForDecision = new DefaultListModel<>();
    /**
     * May hold any number of pairs, since its buttons move the whole selection; runAnalysis passes
     * all of them to the analyser.
     */
    private final DefaultListModel<NodeBNPair> nodesForUncertainty = new DefaultListModel<>();
    /**
     * Holds at most one pair when filled through the buttons, and only pairs whose node is an
     * interval or ranked node pass the check in addAsUtilityButtonActionPerformed.
     */
    private final DefaultListModel<NodeBNPair> nodesForUtility = new DefaultListModel<>();

    /**
     * Save dialog for the report, created in additionalInit and opened in the last report
     * directory stored in MinervaProperties.
     */
    JFileChooser reportFileChooser;
    private String mmf_checker = null;


    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        titlePanel = new JPanel();
        jLabel5 = new JLabel();
        contentsPanel = new JPanel();
        mainPanel = new JPanel();
        eBNSelPanel = new JPanel();
        riskObjectComboBox = new JComboBox<>();
        scenarioSelPanel = new JPanel();
        scenarioComboBox = new JComboBox<>();
        nodesSelPanel = new JPanel();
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
        uncertaintyNodesPanel = new JPanel();
        uncertaintyButtonsPanel = new JPanel();
        addAsUncertaintyButton = new JButton();
        removeFromUncertaintyButton = new JButton();
        uncertaintyListPanel = new JPanel();
        uncertaintyNodeLabel = new JLabel();
        jScrollPane2 = new JScrollPane();
        uncertaintyList = new JList<>();
        utilityNodesPanel = new JPanel();
        utilityButtonsPanel = new JPanel();
        addAsUtilityButton = new JButton();
        removeFromUtilityButton = new JButton();
        utilityListPanel = new JPanel();
        utilityNodeLabel = new JLabel();
        jScrollPane3 = new JScrollPane();
        utilityList = new JList<>();
        settingsPanel = new JPanel();
        jLabel4 = new JLabel();
        reportFileTextField = new JTextField();
        chooseReportFileButton = new JButton();
        singleSimulationCheckBox = new JCheckBox();
        jLabel1 = new JLabel();
        optimisationTypeComboBox = new JComboBox<>();
        buttonsPanel = new JPanel();
        runAnalysisButton = new JButton();
        closeButton = new JButton();
        menuBar = new JMenuBar();
        optionsMenu = new JMenu();
        simulationSettingsMenuItem = new JMenuItem();

        // Closing the window does nothing by itself; the window listener below sends it through
        // close(), so the parents are re-enabled and the static flags restored instead of the
        // frame just disappearing.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Value of Information Analysis");
        // The icon is loaded as a resource located relative to this class's package.
        setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("images/voiicon.jpg")));
        setMinimumSize(new Dimension(580, 510));
        setPreferredSize(new Dimension(650, 600));
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        titlePanel.setMinimumSize(new Dimension(10, 30));
        titlePanel.setPreferredSize(new Dimension(10, 30));

        jLabel5.setFont(new Font("Tahoma", 1, 16)); // NOI18N
        jLabel5.setText("Value of Information Analysis");
        titlePanel.add(jLabel5);

        getContentPane().add(titlePanel, BorderLayout.PAGE_START);

        contentsPanel.setLayout(new BorderLayout());

        // The setup panel uses a grid bag with one column: row 0 holds the risk object, row 1 the
        // scenario and row 2 the node lists.
        mainPanel.setBorder(BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(5, 1, 1, 1), "Setup", javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.TOP, new Font("Tahoma", 1, 14), Color.blue)); // NOI18N
        mainPanel.setLayout(new GridBagLayout());

        eBNSelPanel.setBorder(BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1), "Select Risk Object", javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.TOP, new Font("", 1, 12)));
        eBNSelPanel.setLayout(new BorderLayout());

        // Any change of selection, including the automatic selection when loadModel adds the first
        // risk object and the setSelectedItem call there, reaches chooseRiskObject through this
        // listener and resets all node lists.
        riskObjectComboBox.setModel(extendedBNs);
        riskObjectComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                riskObjectComboBoxActionPerformed(evt);
            }
        });
        eBNSelPanel.add(riskObjectComboBox, BorderLayout.PAGE_START);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // Rows 0 and 1 stretch only horizontally, so extra height goes to the node lists in row 2.
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        mainPanel.add(eBNSelPanel, gridBagConstraints);

        scenarioSelPanel.setBorder(BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1), "Select Scenario", javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.TOP, new Font("", 1, 12)));
        scenarioSelPanel.setLayout(new BorderLayout());

        scenarioComboBox.setModel(scenarios);
        scenarioSelPanel.add(scenarioComboBox, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        mainPanel.add(scenarioSelPanel, gridBagConstraints);

        nodesSelPanel.setBorder(BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1), "Select Decision, Uncertainty and Utility Nodes", javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.TOP, new Font("", 1, 12)));
        // Two equal columns: the pool of unassigned nodes on the left and the three stacked role
        // panels on the right.
        nodesSelPanel.setLayout(new GridLayout(1, 2, 5, 0));

        // The pool is shown through a SortedListModel built over nodes; the handlers change nodes
        // itself, never the wrapper.
        nodeList.setModel(new SortedListModel(nodes));
        listScroll.setViewportView(nodeList);

        nodesSelPanel.add(listScroll);

        // Decision, uncertainty and utility panels are stacked top to bottom, each with its add
        // and remove buttons on the left.
        nodeTypesPanel.setLayout(new BoxLayout(nodeTypesPanel, BoxLayout.PAGE_AXIS));

        decisionNodesPanel.setLayout(new BorderLayout(5, 0));

        decisionButtonsPanel.setLayout(new BoxLayout(decisionButtonsPanel, BoxLayout.PAGE_AXIS));

        // ">" moves the selected pool node into the decision role and "<" moves the selected
        // decision node back to the pool.
        addAsDecisionButton.setText(">");
        addAsDecisionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addAsDecisionButtonActionPerformed(evt);
            }
        });
        decisionButtonsPanel.add(addAsDecisionButton);

        removeFromDecisionButton.setText("<");
        removeFromDecisionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeFromDecisionButtonActionPerformed(evt);
            }
        });
        decisionButtonsPanel.add(removeFromDecisionButton);

        decisionNodesPanel.add(decisionButtonsPanel, BorderLayout.LINE_START);

        decisionListPanel.setLayout(new BorderLayout());

        decisionNodeLabel.setText("Decision node:");
        decisionListPanel.add(decisionNodeLabel, BorderLayout.PAGE_START);

        decisionList.setModel(new SortedListModel(nodesForDecision));
        jScrollPane1.setViewportView(decisionList);

        decisionListPanel.add(jScrollPane1, BorderLayout.CENTER);

        decisionNodesPanel.add(decisionListPanel, BorderLayout.CENTER);

        nodeTypesPanel.add(decisionNodesPanel);

        uncertaintyNodesPanel.setLayout(new BorderLayout(5, 0));

        uncertaintyButtonsPanel.setLayout(new BoxLayout(uncertaintyButtonsPanel, BoxLayout.PAGE_AXIS));

        // For uncertainty the buttons move the whole selection, not just its first item.
        addAsUncertaintyButton.setText(">");
        addAsUncertaintyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addAsUncertaintyButtonActionPerformed(evt);
            }
        });
        uncertaintyButtonsPanel.add(addAsUncertaintyButton);

        removeFromUncertaintyButton.setText("<");
        removeFromUncertaintyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeFromUncertaintyButtonActionPerformed(evt);
            }
        });
        uncertaintyButtonsPanel.add(removeFromUncertaintyButton);

        uncertaintyNodesPanel.add(uncertaintyButtonsPanel, BorderLayout.LINE_START);

        uncertaintyListPanel.setLayout(new BorderLayout());

        uncertaintyNodeLabel.setText("Uncertainty nodes:");
        uncertaintyListPanel.add(uncertaintyNodeLabel, BorderLayout.PAGE_START);

        uncertaintyList.setModel(new SortedListModel(nodesForUncertainty));
        jScrollPane2.setViewportView(uncertaintyList);

        uncertaintyListPanel.add(jScrollPane2, BorderLayout.CENTER);

        uncertaintyNodesPanel.add(uncertaintyListPanel, BorderLayout.CENTER);

        nodeTypesPanel.add(uncertaintyNodesPanel);

        utilityNodesPanel.setLayout(new BorderLayout(5, 0));

        utilityButtonsPanel.setLayout(new BoxLayout(utilityButtonsPanel, BoxLayout.PAGE_AXIS));

        // Adding as utility first checks the node types of the whole selection; removing works
        // like the other roles.
        addAsUtilityButton.setText(">");
        addAsUtilityButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addAsUtilityButtonActionPerformed(evt);
            }
        });
        utilityButtonsPanel.add(addAsUtilityButton);

        removeFromUtilityButton.setText("<");
        removeFromUtilityButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeFromUtilityButtonActionPerformed(evt);
            }
        });
        utilityButtonsPanel.add(removeFromUtilityButton);

        utilityNodesPanel.add(utilityButtonsPanel, BorderLayout.LINE_START);

        utilityListPanel.setLayout(new BorderLayout());

        utilityNodeLabel.setText("Utility node:");
        utilityListPanel.add(utilityNodeLabel, BorderLayout.PAGE_START);

        utilityList.setModel(new SortedListModel(nodesForUtility));
        utilityList.setMaximumSize(new Dimension(4000, 40));
        jScrollPane3.setViewportView(utilityList);

        utilityListPanel.add(jScrollPane3, BorderLayout.CENTER);

        utilityNodesPanel.add(utilityListPanel, BorderLayout.CENTER);

        nodeTypesPanel.add(utilityNodesPanel);

        nodesSelPanel.add(nodeTypesPanel);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        // Row 2 fills both directions and takes all spare height (weighty 1.0), so the node lists
        // grow with the window.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        mainPanel.add(nodesSelPanel, gridBagConstraints);

        contentsPanel.add(mainPanel, BorderLayout.CENTER);

        settingsPanel.setBorder(BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(5, 1, 1, 1), "Settings", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 1, 14), Color.blue)); // NOI18N

        jLabel4.setLabelFor(reportFileTextField);
        jLabel4.setText("Report file location:");

        // The path can only change through the Choose button; runAnalysis uses the reportFile
        // field, not this text.
        reportFileTextField.setEditable(false);

        chooseReportFileButton.setText("Choose...");
        chooseReportFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chooseReportFileButtonActionPerformed(evt);
            }
        });

        // Selected by default; the worker thread passes its state to VOIAnalyser.analyse.
        singleSimulationCheckBox.setSelected(true);
        singleSimulationCheckBox.setText("Use single simulation for all calculations");
        singleSimulationCheckBox.setBorder(null);

        jLabel1.setLabelFor(optimisationTypeComboBox);
        jLabel1.setText("Optimization Type:");

        // runAnalysis compares the selected text case-insensitively with "maximum", so "Maximum"
        // passes true to the analyser and "Minimum" passes false; renaming these items changes the
        // result.
        optimisationTypeComboBox.setModel(new DefaultComboBoxModel<>(new String[] {"Maximum", "Minimum" }));

        GroupLayout settingsPanelLayout = new GroupLayout(settingsPanel);
        settingsPanel.setLayout(settingsPanelLayout);
        // The labels share one column and the inputs another; the text field takes the spare width
        // beside a fixed-width Choose button.
        settingsPanelLayout.setHorizontalGroup(
            settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(settingsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(singleSimulationCheckBox)
                    .addGroup(settingsPanelLayout.createSequentialGroup()
                        .addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel4)
                            .addComponent(jLabel1))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(settingsPanelLayout.createSequentialGroup()
                                .addComponent(reportFileTextField, GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(chooseReportFileButton, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
                            .addComponent(optimisationTypeComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addGap(7, 7, 7))
        );
        // From top to bottom: optimisation type, then report location with its button, then the
        // single-simulation checkbox.
        settingsPanelLayout.setVerticalGroup(
            settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(settingsPanelLayout.createSequentialGroup()
                .addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(optimisationTypeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(reportFileTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4)
                    .addComponent(chooseReportFileButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(singleSimulationCheckBox)
                .addContainerGap(16, Short.MAX_VALUE))
        );

        // Settings sit below the setup panel, inside the same contents panel.
        contentsPanel.add(settingsPanel, BorderLayout.SOUTH);

        getContentPane().add(contentsPanel, BorderLayout.CENTER);

        runAnalysisButton.setText("Run");
        runAnalysisButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                runAnalysisButtonActionPerformed(evt);
            }
        });
        buttonsPanel.add(runAnalysisButton);

        closeButton.setText("Exit");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        buttonsPanel.add(closeButton);

        // Run and Exit sit along the bottom edge of the window.
        getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

        optionsMenu.setText("Options");

        simulationSettingsMenuItem.setText("Simulation Settings");
        // Opens the simulation settings for the loaded model copy.
        simulationSettingsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                simulationSettingsMenuItemActionPerformed(evt);
            }
        });
        optionsMenu.add(simulationSettingsMenuItem);

        menuBar.add(optionsMenu);

        setJMenuBar(menuBar);

        // pack sizes the frame from the preferred size set above before it is centred on the
        // screen; setup centres it again just before showing it.
        pack();
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    private void riskObjectComboBoxActionPerformed(ActionEvent evt) {//GEN-FIRST:event_riskObjectComboBoxActionPerformed
        chooseRiskObject();
    }//GEN-LAST:event_riskObjectComboBoxActionPerformed

    private void chooseReportFileButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_chooseReportFileButtonActionPerformed
        chooseReportFile();
    }//GEN-LAST:event_chooseReportFileButtonActionPerformed

    private void runAnalysisButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_runAnalysisButtonActionPerformed
        runAnalysis();
    }//GEN-LAST:event_runAnalysisButtonActionPerformed

    private void closeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        close();
    }//GEN-LAST:event_closeButtonActionPerformed

    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close();
    }//GEN-LAST:event_formWindowClosing

    private void addAsDecisionButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addAsDecisionButtonActionPerformed
        // moveAll is false, so only the first selected pool node moves, and only while the
        // decision list is empty.
        moveBNPairs(true, nodeList.getSelectedValuesList(), nodes, nodesForDecision, false);
    }//GEN-LAST:event_addAsDecisionButtonActionPerformed

    private void removeFromDecisionButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeFromDecisionButtonActionPerformed
        // Removing with moveAll false returns only the first selected decision pair to the pool.
        moveBNPairs(false, decisionList.getSelectedValuesList(), nodesForDecision, nodes, false);
    }//GEN-LAST:event_removeFromDecisionButtonActionPerformed

    private void addAsUncertaintyButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addAsUncertaintyButtonActionPerformed
        // moveAll is true, so every selected pool node becomes an uncertainty node.
        moveBNPairs(true, nodeList.getSelectedValuesList(), nodes, nodesForUncertainty, true);
    }//GEN-LAST:event_addAsUncertaintyButtonActionPerformed

    private void removeFromUncertaintyButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeFromUncertaintyButtonActionPerformed
        // All selected uncertainty pairs go back to the pool.
        moveBNPairs(false, uncertaintyList.getSelectedValuesList(), nodesForUncertainty, nodes, true);
    }//GEN-LAST:event_removeFromUncertaintyButtonActionPerformed

    private void addAsUtilityButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addAsUtilityButtonActionPerformed
      // Keeps only selected pairs whose node is an integer interval, continuous interval or ranked
      // node.
      List<NodeBNPair> filteredNodeBNPairs = nodeList.getSelectedValuesList().stream()
              .filter((NodeBNPair node) -> node.getNode() instanceof IntegerIntervalEN
                                        || node.getNode() instanceof ContinuousIntervalEN
                                        || node.getNode() instanceof RankedEN)
              .collect(Collectors.toList());
      // The whole selection must pass the filter: with two nodes selected, one ranked and one of
      // another type, 1 differs from 2, nothing moves and the message is shown. An empty selection
      // gives 0 == 0, and moveBNPairs then does nothing.
      if (filteredNodeBNPairs.size() == nodeList.getSelectedValuesList().size()) {
          // moveAll is false, so only the first filtered pair moves, and only while the utility
          // list is empty.
          moveBNPairs(true, filteredNodeBNPairs, nodes, nodesForUtility, false);
      }
      else {
          JOptionPane.showMessageDialog(
              this, "Utility node may only be of type "
                      + "Continuous Interval, Integer Interval or Ranked.", 
              "Incorrect type for utility node", JOptionPane.INFORMATION_MESSAGE
          );
      }
    }//GEN-LAST:event_addAsUtilityButtonActionPerformed

    private void removeFromUtilityButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeFromUtilityButtonActionPerformed
        // Only the first selected utility pair goes back to the pool.
        moveBNPairs(false, utilityList.getSelectedValuesList(), nodesForUtility, nodes, false);
    }//GEN-LAST:event_removeFromUtilityButtonActionPerformed

    private void simulationSettingsMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_simulationSettingsMenuItemActionPerformed
        // The plugin gets the loaded copy held in model, which is still null if setup has not run
        // yet.
        PluginSimulationSettings plugin = new PluginSimulationSettings(model);
        GenericDialogGC dialog = new GenericDialogGC();
        dialog.addPlugin(plugin, false);
        dialog.setCurrentPlugin(0);
        // The settings dialog is modal over this window's top-level component.
        dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));
    }//GEN-LAST:event_simulationSettingsMenuItemActionPerformed

    /**
     * Helper method to move BNPairs between two list models depending on current list content.
     * Whether decision node or utility node is added to its list model depends on current content of the list. 
     * If node has not been added before, the list is considered empty and new node can be added.
     * Note that when nodes are added to uncertainty list model, there can be any number of them.
     * @param add true for adding, false for removing
     * @param source List of nodePairs to be moved or removed.
     * @param sourceModel list model the nodePairs are taken from
     * @param target list model the nodePairs are moved to
     * @param moveAll true to move all given nodePairs, false to move only the first one
     */
    private void moveBNPairs(
        boolean add,
        List<NodeBNPair> source,
        DefaultListModel<NodeBNPair> sourceModel,
        DefaultListModel<NodeBNPair> target,
        boolean moveAll)
    {
        // An empty selection moves nothing in any mode.
        if (!source.isEmpty()) {
            // Each pair in the selection is appended to the target and then removed from the
            // source model by equality.
            if (moveAll) {
                source.stream().forEach((nodeBNPair) -> {
                    target.addElement(nodeBNPair);
                    sourceModel.removeElement(nodeBNPair);
                });
            } else if (add && target.isEmpty() || !add) {
                // The selection cannot be empty here because of the outer check, so get() finds a
                // value.
                NodeBNPair nodeBNPair = source.stream().findFirst().get();
                target.addElement(nodeBNPair);
                sourceModel.removeElement(nodeBNPair);
            }
        }
    }

    /**
     * Saves the caller's model to temp.cmp in the temporary directory and loads it back, so the
     * dialog works on the reloaded object, not the one passed in. The plain concatenation needs
     * java.io.tmpdir to end with a separator, which additionalInit arranges before setup can run.
     */
    private void loadModel(Model model, int defaultExtendedBNId) throws FileHandlingException {
        model.save(System.getProperty("java.io.tmpdir") + "temp.cmp");
        this.model = Model.load(System.getProperty("java.io.tmpdir") + "temp.cmp");

        ExtendedBNList ebnList = this.model.getExtendedBNList();
        // Clearing first means a second setup call replaces the risk objects instead of
        // duplicating them.
        extendedBNs.removeAllElements();
        for (int i=0; i < ebnList.size(); i++) {
            // Adding to an empty DefaultComboBoxModel selects that first element, so the first
            // risk object is chosen and its nodes listed even without a default id.
            extendedBNs.addElement(ebnList.getExtendedBNAtIndex(i));
        }

        // -1 means no preferred risk object. An unknown id throws ExtendedBNNotFoundException,
        // which is ignored, so the first risk object stays selected.
        if (defaultExtendedBNId != -1) {
          try {
            ExtendedBN defaultExtendedBN = ebnList.getExtendedBN(defaultExtendedBNId);
              if (defaultExtendedBN != null) {
                riskObjectComboBox.setSelectedItem(defaultExtendedBN);
              }
          } catch (ExtendedBNNotFoundException e) {
          }
        }

        ScenarioList scenarioList = this.model.getScenarioList();
        // The scenarios are rebuilt from the loaded copy; the first one added becomes the initial
        // selection.
        scenarios.removeAllElements();
        for (int i=0; i < scenarioList.getScenarios().size(); i++) {
                scenarios.addElement(scenarioList.getScenarioAtIndex(i));
        }
    }

    private void chooseRiskObject() {
        // Every change of risk object clears all role assignments, because refreshNodeLists
        // empties all four models.
        ebn = (ExtendedBN) riskObjectComboBox.getSelectedItem();
        refreshNodeLists();
    }

    private void refreshNodeLists() {
        // All four models are emptied first, so pairs from a previously selected risk object never
        // stay in any list.
        nodes.removeAllElements();
        nodesForDecision.removeAllElements();
        nodesForUncertainty.removeAllElements();
        nodesForUtility.removeAllElements();
        if (ebn != null) {
            ((List<ExtendedNode>) ebn.getExtendedNodes()).stream()
              .sorted((node1, node2) -> {
                  // Sorted by the short description of the node name using String.compareTo, which
                  // is case-sensitive: "Cost" comes before "age" because upper-case letters sort
                  // first.
                  return node1.getName().getShortDescription()
                          .compareTo(node2.getName().getShortDescription());
              })
              .forEach((ExtendedNode node) -> {
                  // Each pair ties the node to the risk object selected when the list was built.
                  nodes.addElement(new NodeBNPair(ebn, node));
              });
        }
    }

    private void chooseReportFile() {
        // Cancelling the dialog leaves reportFile and the text field unchanged.
        if (reportFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            reportFile = reportFileChooser.getSelectedFile();
            // Stores the chosen directory so the next chooser and the default report path start
            // there; this happens before the extension is checked.
            MinervaProperties.setProperty("uk.co.weltevik.miverva.reportDir", reportFile.getParentFile().getPath());
            String reportFileString;
            try {
                // If the canonical path cannot be resolved, the method returns with reportFile set
                // to the raw selection and the text field not updated.
                reportFileString = reportFile.getCanonicalPath();
            } catch (IOException ex) {
                return;
            }
            // The extension check ignores case: "report.HTM" is kept as it is, while "report.txt"
            // becomes "report.txt.html" and reportFile is replaced to match.
            if (!(reportFileString.toLowerCase().endsWith(".htm")) 
                  && !reportFileString.toLowerCase().endsWith(".html")) {
                reportFileString += ".html";
                reportFile = new File(reportFileString);
            }
            reportFileTextField.setText(reportFileString);
        }
    }

    private void runAnalysis() {
        VOIAnalyser voi;
        try {
            // Each role needs at least one pair; a VoIAnalysisException goes to the catch below,
            // which shows its message and keeps the dialog open.
            if (nodesForDecision.isEmpty()) {
                throw new VoIAnalysisException("Decision node has not been provided.");
            }
            if (nodesForUncertainty.isEmpty()) {
                throw new VoIAnalysisException("Uncertainty node has not been provided.");
            }
            if (nodesForUtility.isEmpty()) {
                throw new VoIAnalysisException("Utility node has not been provided.");
            }
            // Only the first decision and first utility pair are used; moveBNPairs limits both
            // lists to one entry when they are filled through the buttons.
            NodeBNPair decisionNode = nodesForDecision.firstElement(); 
            List<NodeBNPair> uncertaintyNodes = ListModelConverter.toList(nodesForUncertainty);
            NodeBNPair utilityNode = nodesForUtility.firstElement(); 
            Scenario scenario = (Scenario) scenarioComboBox.getSelectedItem();

            ExtendedNode decisionEN = decisionNode.getNode();
            // A decision node without valid expressions gets a DecisionUniform() function under
            // the Comparative name before the analysis starts. The change is made on the node of
            // the loaded copy, and the warning tells the user it is temporary.
            if (decisionNode.getBN().extendedNodeIsMissingExpressions(decisionEN)) {
                ExtendedNodeFunction enf = new ExtendedNodeFunction(Comparative.displayName, 
                        Arrays.asList("DecisionUniform()"), 
                        1);
                decisionEN.setCurrentNodeFunction(enf);
                decisionEN.setFunctionMode(1);
                String message = "Decision node function was invalid or missing and was temporarily reset to: "
                        + "DecisionUniform()\n"
                        + "Note that you should define Decision node expression manually to make this change permanent.";
                JOptionPane.showMessageDialog(
                  this, JOptionMessageHandler.wrapHTMLMessage(message, 300),
                  "Decision function reset", JOptionPane.WARNING_MESSAGE
                );
            }

            // The static checker is cleared for the run; close() restores the value saved in the
            // constructor.
            MinervaMainFrame.checker = "";
            // The last argument is true only when "Maximum" is selected.
            voi = new VOIAnalyser(model, scenario, decisionNode, uncertaintyNodes, utilityNode,
                optimisationTypeComboBox.getSelectedItem().toString().equalsIgnoreCase("maximum")
            );
        } catch (VoIAnalysisException ex) {
            JOptionPane.showMessageDialog(this,
                "Value of Information Analysis has been stopped while initializing with message:\n" + ex.getMessage(),
                "Error during Value of Information Analysis", JOptionPane.ERROR_MESSAGE
            );
            return;
        } catch (ExtendedBNException ex) {
            JOptionPane.showMessageDialog(this,
                "There is inconsistent evidence in the model. Value of information analysis cannot proceed. Please determine and resolve the inconsistency.",
                "Error during Value of Information Analysis", JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        // The progress dialog is created on the calling thread; the worker thread below attaches
        // the analyser to it and drives it.
        final ProgressBarDialog pbd = new ProgressBarDialog(
            "Value of Information Analysis", true, this
        );

        // The analysis runs off the calling thread so the progress dialog can update while it
        // works.
        new Thread(() -> {
            pbd.setProgressable(voi);
            pbd.startProgress(500);
            boolean success = false;
            try {
                // The report is written and opened only when the analysis returns true. If
                // writeHtml2 returns false, no browser is opened and no completion is reported.
                if (voi.analyse(singleSimulationCheckBox.isSelected()) && voi.writeHtml2(reportFile)) {
                    // The report is opened in the browser through its canonical path, once both
                    // analysing and writing have returned true.
                    OpenInBrowser.main(reportFile.getCanonicalPath());
                    success = true;
                }
            } catch (PropagationException ex1) {
                // On any failure the analyser task is stopped before the error is shown. The
                // return still passes through finally, so the progress dialog is dismissed and the
                // window closed.
                voi.terminateProgressableTask();
                JOptionPane.showMessageDialog(this,
                    "There is inconsistent evidence in the model. Value of information analysis cannot proceed. Please determine and resolve the inconsistency.",
                    "Error during Value of Information Analysis", JOptionPane.ERROR_MESSAGE
                );
                return;
            } catch (IOException ex1) {
                voi.terminateProgressableTask();
                JOptionPane.showMessageDialog(this,
                    "Value of Information Analysis has been stopped during report creation with message:\n" + ex1.getMessage(),
                    "Error during Value of Information Analysis", JOptionPane.ERROR_MESSAGE
                );
                return;
            } catch (Exception ex1) {
                voi.terminateProgressableTask();
                JOptionPane.showMessageDialog(this,
                    "Value of Information Analysis has been stopped with message:\n" + ex1.getMessage(),
                    "Error during Value of Information Analysis", JOptionPane.ERROR_MESSAGE
                );
                return;
            } finally {
                // finally runs on every outcome: the progress dialog is dismissed, the completion
                // message appears only after full success, and close() ends the window even after
                // an error.
                pbd.setKillDialog(true);
                if (success) {
                    // There is no parent component because this window is about to be disposed.
                    JOptionPane.showMessageDialog(null,
                      "Value of Information Analysis completed", 
                      "Value of Information Analysis", JOptionPane.INFORMATION_MESSAGE
                    );
                }
                close();
            }
        }).start();
    }

    private void additionalInit() {
        // The parents stay disabled from construction until close() re-enables them.
        setParentsEnabled(false);
        // Rewrites java.io.tmpdir for the whole JVM as its canonical path plus a separator, so
        // "/tmp" becomes "/tmp/" and loadModel writes "/tmp/temp.cmp" rather than "/tmptemp.cmp".
        // If canonicalisation fails, the trace is printed and the property keeps its old value.
        File f = new File(System.getProperty("java.io.tmpdir"));
        try {
            System.setProperty("java.io.tmpdir",
                               f.getCanonicalPath() + System.getProperty("file.separator"));
        } catch (IOException e) {
            e.printStackTrace(Environment.err());
        }
        // The chooser opens in the last report directory, or in the home directory constant when
        // none has been stored.
        reportFileChooser = new JFileChooser(MinervaProperties
          .getProperty("uk.co.weltevik.miverva.reportDir", Environment.VALSAFEN_HOME_DIRECTORY));
        reportFileChooser.setFileFilter(null);
        reportFileChooser.setFileFilter(
          new FileNameExtensionFilter("HTML files (.htm, .html)", "htm", "html"));
        // The default report is VoIReport.html in the same stored or default directory; if its
        // canonical path fails, the text field stays empty while reportFile still holds the path.
        reportFile = new File(MinervaProperties
          .getProperty("uk.co.weltevik.miverva.reportDir", Environment.VALSAFEN_HOME_DIRECTORY) + System.getProperty("file.separator") + "VoIReport.html");
        try{
            reportFileTextField.setText(reportFile.getCanonicalPath());
        } catch (IOException ex) {}   
    }
    
    public void setup(Model model) {
        // -1 asks loadModel to keep the first risk object selected.
        setup(model, -1);
    }

    /**
     * Loads a private copy of the model and shows the dialog. If the temporary file cannot be
     * handled, an error is shown and the dialog is closed without being shown. The parents stay disabled from the
     * constructor until close() is called.
     */
    public void setup(Model model, int defaultExtendedBNId) {
        try {
            loadModel(model, defaultExtendedBNId);
        } catch (FileHandlingException ex) {
            new JOptionMessageHandler().showMessageDialog(this,
                    "An error occurred while handling model's temporary file:\n" + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE
            );
            // close() re-enables the parents that the constructor disabled, even though the window
            // was never shown.
            close();
            return;
        }
        // Centred again before showing, because the combo boxes have just been filled.
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private void setParentsEnabled(boolean enabled) {
        // Both the parent passed in and the main frame instance are switched, each only when not
        // null; they may be the same frame.
        if (parent != null) {
            parent.setEnabled(enabled);
        }
        if (MinervaMainFrame.getInstance() != null) {
            MinervaMainFrame.getInstance().setEnabled(enabled);
        }
    }

    public void close() {
        // Called from the Exit button, the window-closing event, a failed setup and the end of
        // every analysis run; it undoes the static changes made by the constructor and runAnalysis
        // before disposing.
        MinervaMainFrame.checker = mmf_checker;
        setParentsEnabled(true);
        Model.VOI_ON = false;
        dispose();
    }
    // <editor-fold defaultstate="collapsed" desc=" Variables ">
    // Variables declaration//GEN-BEGIN:variables
    private JButton addAsDecisionButton;
    private JButton addAsUncertaintyButton;
    private JButton addAsUtilityButton;
    private JPanel buttonsPanel;
    private JButton chooseReportFileButton;
    private JButton closeButton;
    private JPanel contentsPanel;
    private JPanel decisionButtonsPanel;
    private JList<NodeBNPair> decisionList;
    private JPanel decisionListPanel;
    private JLabel decisionNodeLabel;
    private JPanel decisionNodesPanel;
    private JPanel eBNSelPanel;
    private JLabel jLabel1;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane listScroll;
    private JPanel mainPanel;
    private JMenuBar menuBar;
    private JList<NodeBNPair> nodeList;
    private JPanel nodeTypesPanel;
    private JPanel nodesSelPanel;
    /**
     * Raw-typed combo whose selected text decides between maximising and minimising in
     * runAnalysis.
     */
    private JComboBox optimisationTypeComboBox;
    private JMenu optionsMenu;
    private JButton removeFromDecisionButton;
    private JButton removeFromUncertaintyButton;
    private JButton removeFromUtilityButton;
    /**
     * Display only; the report is written to the reportFile field.
     */
    private JTextField reportFileTextField;
    /**
     * Its selected item is cast to ExtendedBN in chooseRiskObject.
     */
    private JComboBox riskObjectComboBox;
    private JButton runAnalysisButton;
    /**
     * Its selected item is cast to Scenario and handed to the analyser.
     */
    private JComboBox scenarioComboBox;
    private JPanel scenarioSelPanel;
    private JPanel settingsPanel;
    private JMenuItem simulationSettingsMenuItem;
    /**
     * Read by the worker thread when the analysis starts.
     */
    private JCheckBox singleSimulationCheckBox;
    private JPanel titlePanel;
    private JPanel uncertaintyButtonsPanel;
    private JList<NodeBNPair> uncertaintyList;
    private JPanel uncertaintyListPanel;
    private JLabel uncertaintyNodeLabel;
    private JPanel uncertaintyNodesPanel;
    private JPanel utilityButtonsPanel;
    private JList<NodeBNPair> utilityList;
    private JPanel utilityListPanel;
    private JLabel utilityNodeLabel;
    private JPanel utilityNodesPanel;
    // End of variables declaration//GEN-END:variables
    
    // </editor-fold>
}

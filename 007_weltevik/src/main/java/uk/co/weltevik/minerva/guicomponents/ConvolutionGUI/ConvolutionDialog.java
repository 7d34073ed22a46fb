/*
 * Gives the user a window to pick a risk object, a scenario, and one frequency, one severity and
 * one compound node, then computes a compound-sum distribution for the compound node. Choices move
 * between an available-nodes list and three chosen lists through paired > and < buttons, all
 * handled in actionPerformed. Changing the scenario or the risk object rebuilds the available list
 * and leaves out nodes observed in the selected scenarios. A run validates the choices, saves and
 * reloads the open model as a working copy, calculates the frequency and severity posteriors
 * there, and loads them as priors into a separate two-node model. A background thread then runs
 * the compound step on that model, hands the result to con.setPrior for the compound node,
 * recalculates the original model and closes the window. While the window is open, its parent
 * windows are disabled and static model flags are set; close and dispose restore them.
 */
package uk.co.weltevik.minerva.guicomponents.ConvolutionGUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogPluginGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginSensitivitySimulationSettings;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.MinMaxPanel;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.NodeBNPair;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.guicomponents.util.ProgressBarDialog;
import uk.co.weltevik.minerva.guicomponents.util.SortedListModel;
import uk.co.weltevik.minerva.guicomponents.util.WrappedDialog;
import uk.co.weltevik.minerva.model.MessagePassingLinkException;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.PropagationTerminatedException;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.corebn.CoreBNInconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.ObservationNotFoundException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.util.Convolution.Convolution;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Acts as its own listener for buttons, menu items and the risk-object combo box, for the scenario
 * list and for the open model. Every UI reaction therefore funnels through actionPerformed,
 * valueChanged or modelChanged below, which tell sources apart by reference comparison.
 */
public class ConvolutionDialog extends JFrame implements ActionListener, ListSelectionListener, ModelListener {

    static boolean runSuccess = true;
    /**
     * Folder path under the user's home directory, joined with the platform's file separator.
     */
    static final String APPLICATION_DIRECTORY = System.getProperty("user.home") + System.getProperty("file.separator") + "ValsaFen";
    /**
     * Shared by the window title set in the constructor and the heading label built in jbInit.
     */
    static String title = "Compound Sum Analysis";
    /**
     * Returned by doAnalysis. It is set false before each run started from the Run button, and
     * again on the failure paths inside the background thread.
     */
    public boolean wasFine = false;
    /**
     * Static, so its value is shared by every instance of this window. It is reset to false once
     * the compound step returns, and read by areItemsUnchanged.
     */
    public static boolean simulationSettingsChanged = false;

    /**
     * Question-mark icon shrunk to 15 by 15 pixels with area averaging, so it fits beside the list
     * labels and spinners.
     */
    private final ImageIcon hintIconSmall = new ImageIcon(GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(15, 15, Image.SCALE_AREA_AVERAGING));
    /**
     * Text shown when the iteration hint icon is clicked; it contains line-break markers for the
     * message dialog.
     */
    private final String hintNumIterations = "Number of frequency and severity iterations is the number of times to discretize the continuous distribution.<br>Higher number indicates finer discretization on the continuous distribution, which results in longer computation time. Suggest to use default values.";
    /**
     * Shown from the hint icon above the frequency buttons. invalidUserSetup checks that frequency
     * is an IntegerIntervalEN, severity any ContinuousEN, and compound a ContinuousIntervalEN.
     */
    private final String hintTar = "Frequency node must be an IntegerInterval Node.<br>Severity node must be a ContinuousInterval Node.<br>Compound node must be a ContinuousInterval Node. Please create a new compound node if there is no available node to select.";

    /**
     * Holds the model's ExtendedBN objects in list order; setup fills it and clear empties it.
     */
    DefaultComboBoxModel extendedBNs = new DefaultComboBoxModel();//bayesian networks
    DefaultListModel scenarios = new DefaultListModel();//scenarios
    JComboBox jComboBoxExtendedBNSelector;// bns combo box
    JCheckBox jChkMean; // mean check box
    JCheckBox jChkMedian; // median check box
    JCheckBox jChkVar; // variance check box
    JCheckBox jChkStdDev; // standard deviation check box
    JCheckBox jChkUP; // upper precentile check box
    JCheckBox jChkLP; // lower percentile check box
    JLabel jLabel10;
    JLabel jLabel11;
    JLabel jLabel12;
    JLabel jLabel13;
    JLabel hintNumIterationsLabel;
    JLabel hintFreLabel;
    JLabel hintSevLabel;
    JLabel hintTarLabel;
    JTextField upperP; // upper percentile
    JTextField csUpperP; // confidence level for the upper interval
    JTextField lowerP; // lower percentile
    JTextField csLowerP; // confidence level for the lower interval
    JList jListScenarioSelector;//lists of scenarios
    /**
     * Backing store for the available list. The JList shows it through a SortedListModel wrapper,
     * so code that moves pairs looks them up and removes them by equality rather than by index.
     */
    DefaultListModel nodesAvailableInBN = new DefaultListModel();//nodes available in bn
    JList jListNodesAvailableInBN;//lists of nodes available in bn
    DefaultListModel nodesSource = new DefaultListModel();//severity nodes
    JList jListNodesSource;//lists of severity nodes
    DefaultListModel nodeTarget = new DefaultListModel();//frequency nodes
    JList jListNodeTarget;//lists of frequency nodes
    DefaultListModel nodeObject = new DefaultListModel();//compound nodes
    JList jListNodeObject;//lists of compound nodes
    /**
     * The NodesTarget buttons move pairs into and out of the severity list nodesSource, and the
     * NodeSource buttons serve the frequency list nodeTarget. Each pair is laid out beside the
     * list it serves.
     */
    JButton jButtonMoveToNodesTarget = new JButton(">");
    JButton jButtonMoveFromNodesTarget = new JButton("<");
    JButton jButtonMoveToNodeSource = new JButton(">");
    JButton jButtonMoveFromNodeSource = new JButton("<");
    JButton jButtonMoveToNodeObject = new JButton(">");
    JButton jButtonMoveFromNodeObject = new JButton("<");
    JMenuBar menuBar;
    JMenu optionsMenu;
    JMenuItem settingsMenuItem;
    JMenuItem simulationSettings;
    JMenuItem tableSettings;
    /**
     * Labelled Exit; clicking it runs close(), the same path as closing the window.
     */
    JButton cancelButton = new JButton("Exit");
    JButton runButton = new JButton("Run");
    /**
     * Created only in getContinuousNodeOptions, so they stay null until that panel is built.
     */
    JSpinner FreIterationsSpinner;
    JSpinner SevIterationsSpinner;
    /**
     * Convolution over the copied model from the most recent run; null until doAnalysis builds it.
     * The simulation-settings page receives whatever value it holds at that moment.
     */
    Convolution con;
    /**
     * Enabled and disabled together with the main frame by setParentsEnabled.
     */
    JFrame parent;
    Image icon;
    /**
     * Model the window works on. setup registers this window as its listener, and dispose and
     * modelChanged unregister it.
     */
    private Model originalModel;
    /**
     * Risk object in the combo box at the latest action event. The worker thread gives the
     * compound result to con.setPrior with it, and the parent check in invalidUserSetup reads it.
     */
    private ExtendedBN selebn;
    /**
     * Scratch model holding one Fre and one Sev node; each run replaces it.
     */
    public Model secondModel;
    boolean modelRequiresUpdate = false;
    public static ObjectDefaults saDefaults = new ObjectDefaults();
    /**
     * Result of the compound step. It stays null when the step did not complete, and a null result
     * marks the run as not completed.
     */
    private DataSet dsfinal = null;
    /**
     * Numeric value of the first Fre state after its prior is set, truncated to int. A negative
     * value adds an extra warning when a run ends cancelled.
     */
    int firstvaluefre = 0;
    /**
     * Value of the main frame's static checker field when this window opened; close() puts it
     * back.
     */
    final String mmf_checker;

    /**
     * Creates new form Convolution
     *
     * @param frame Parent frame.
     */
    public ConvolutionDialog(JFrame frame) {
        parent = frame;
        // Saves the main frame's checker value and clears it while this window is open; close()
        // writes the saved value back.
        mmf_checker = MinervaMainFrame.checker;
        MinervaMainFrame.checker = null;
        Model.CONV_ON = true; // the compound sum tool is open, as Model.SMA marks the sensitivity analyser
        setTitle(title);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Final alias so the anonymous listener can call close on this instance.
        final ConvolutionDialog SAD = this;
        // Both the closing event and the closed event lead to close(). That call re-enables the
        // parent windows and restores the checker value.
        this.addWindowListener(new WindowListener() {

            public void windowOpened(WindowEvent e) {
            }


            public void windowClosing(WindowEvent e) {
                SAD.close();
            }


            public void windowClosed(WindowEvent e) {
                SAD.close();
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
        // Rewrites java.io.tmpdir as its canonical path with a trailing separator. If resolving
        // the path fails, the stack trace is printed and the property keeps its old value.
        File f = new File(System.getProperty("java.io.tmpdir"));
        try {
            System.setProperty("java.io.tmpdir", f.getCanonicalPath() + System.getProperty("file.separator"));
        } catch (IOException ex) {
            ex.printStackTrace(Environment.err());
        }
        // Disables the parent and the main frame so the user works only in this window until
        // close() enables them again.
        setParentsEnabled(false);

        String iconImageName = "images/conicon.jpg";
        // Loads the icon image from the classpath, relative to this class's package.
        icon = Toolkit.getDefaultToolkit().createImage(getClass().getResource(iconImageName));
        setIconImage(icon);
        // Builds the whole UI here; setup must then be called with a model to fill the lists and
        // show the window.
        jbInit();
    }

    /**
     * Lays out an empty content pane with GroupLayout at a preferred size of 337 by 392,
     * stretchable without limit, then packs the frame to that size.
     */
    private void initComponents() {
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 337, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGap(0, 392, Short.MAX_VALUE));
        pack();
    }

    /**
     * jbInint() method initilisations objects such as buttons and scroll panels
     * etc.
     */
    void jbInit() {
        // Add the menu bar and any menus and menu items required.
        menuBar = new JMenuBar();
        // Options holds only Simulation Settings; its click reaches actionPerformed, which opens
        // the settings dialog.
        setJMenuBar(menuBar);
        optionsMenu = new JMenu("Options");
        simulationSettings = new JMenuItem("Simulation Settings");
        simulationSettings.addActionListener(this);
        optionsMenu.add(simulationSettings);
        menuBar.add(optionsMenu);
        // All six move buttons share one handler, actionPerformed, which tells them apart by event
        // source.
        jButtonMoveToNodeSource.addActionListener(this);
        jButtonMoveFromNodeSource.addActionListener(this);
        jButtonMoveToNodesTarget.addActionListener(this);
        jButtonMoveFromNodesTarget.addActionListener(this);
        jButtonMoveToNodeObject.addActionListener(this);
        jButtonMoveFromNodeObject.addActionListener(this);
        //set up first combo box to display the bn models
        jComboBoxExtendedBNSelector = new JComboBox(extendedBNs);
        // Selecting another risk object rebuilds the available-nodes list in actionPerformed.
        jComboBoxExtendedBNSelector.addActionListener(this);
        jListScenarioSelector = new JList(scenarios);
        jListScenarioSelector.setVisibleRowCount(1);

        // Selection changes rebuild the available list and prune observed chosen nodes in
        // valueChanged.
        jListScenarioSelector.addListSelectionListener(this);
        JScrollPane jScrollPaneScenarioSelector = new JScrollPane();
        jScrollPaneScenarioSelector.setViewportView(jListScenarioSelector);

        JScrollPane jScrollPaneNodesAvailableInBN = new JScrollPane();
        // Wrapped in SortedListModel so the list shows nodes in sorted order while pairs are added
        // and removed on nodesAvailableInBN.
        jListNodesAvailableInBN = new JList(new SortedListModel(nodesAvailableInBN));
        jScrollPaneNodesAvailableInBN.setViewportView(jListNodesAvailableInBN);

        cancelButton.addActionListener(this);
        runButton.addActionListener(this);

        JPanel left = new JPanel();
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        left.add(jScrollPaneNodesAvailableInBN);



        JPanel eBNSelPan = new JPanel(new BorderLayout());
        eBNSelPan.add(jComboBoxExtendedBNSelector);
        //setting border
        eBNSelPan.setBorder(BorderFactory.createCompoundBorder(createBorderForLevel2Objects("Select Risk Object"), eBNSelPan.getBorder()));
        jScrollPaneScenarioSelector.setBorder(BorderFactory.createCompoundBorder(createBorderForLevel2Objects("Select Scenario"), jScrollPaneScenarioSelector.getBorder()));
        // With rows fixed at one, GridLayout derives the column count from the number of children.
        // The two panels added next therefore sit side by side in equal halves.
        GridLayout gl = new GridLayout(1, 1);
        JPanel jPanelSourceTargetSelection = new JPanel(gl);
        jPanelSourceTargetSelection.add(left);
        jPanelSourceTargetSelection.add(initButtonsSourceTargetSelection());
        //setting border
        jPanelSourceTargetSelection.setBorder(createBorderForLevel2Objects("Select Frequency, Severity and Compound Nodes"));

        // Rows 0, 1 and 3 hold the risk-object selector, the scenario list and the node selection
        // panel. Their weighty of 0, 1 and 2 gives the last two one third and two thirds of any
        // spare height; for example, 90 spare pixels split 30 and 60.
        JPanel selectionsPanel = new JPanel(new GridBagLayout());

        //GridBagLayout setup
        GridBagConstraints c = new GridBagConstraints();

        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 0; //not stretchy vertically
        selectionsPanel.add(eBNSelPan, c);

        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 1; //stretchy vertically
        //added scenario selector to panel
        selectionsPanel.add(jScrollPaneScenarioSelector, c);

        c.fill = GridBagConstraints.BOTH;
        c.gridy = 3;
        c.weightx = 1;
        c.weighty = 2;//stretchy vertically
        //added source target selection panel to panel
        selectionsPanel.add(jPanelSourceTargetSelection, c);
        c.fill = GridBagConstraints.BOTH;
        c.gridy = 4;
        c.weightx = 1;
        c.weighty = 0;//not stretchy vertically

        c.fill = GridBagConstraints.BOTH;
        c.gridy = 5;
        c.weightx = 1;
        c.weighty = 0;//not stretchy vertically

        // Pads the setup area by 4 pixels on each side and titles it in bold blue 14-point text
        // above the top edge.
        selectionsPanel.setBorder(new TitledBorder(new EmptyBorder(4, 4, 4, 4),
                "Setup",
                TitledBorder.LEFT,
                TitledBorder.ABOVE_TOP,
                new Font("Tahoma", Font.BOLD, 14),
                Color.BLUE));

        JPanel titlePanel = new JPanel();

        JLabel titlelabel = new JLabel(title);
        titlelabel.setFont(new Font("Tahoma", Font.BOLD, 16));

        titlePanel.add(titlelabel);

        //added main panel and buttons panel to main dialog
        JPanel sensitivityPanel = new JPanel(new BorderLayout());
        sensitivityPanel.add(selectionsPanel, BorderLayout.CENTER);

        // Title on top, setup area in the centre, and the Run and Exit buttons along the bottom.
        JPanel overall = new JPanel(new BorderLayout());
        overall.add(titlePanel, BorderLayout.NORTH);
        overall.add(sensitivityPanel, BorderLayout.CENTER);
        overall.add(initButtonsLowerRunExport(), BorderLayout.SOUTH);

        getContentPane().add(overall);
    }

    /**
     * Builds a titled panel with the two iteration spinners. Frequency defaults to 7 within 1 to
     * 20 and severity to 50 within 1 to 70, both stepping by 1. GridLayout with two rows and five
     * children derives three columns, so the cells fill row by row: frequency label, spinner and
     * hint icon, then severity label and spinner.
     */
    private JPanel getContinuousNodeOptions() {
        GridLayout gl = new GridLayout(2, 1, 2, 8);
        JPanel contNodeSelPanel = new JPanel(gl);
        JPanel contNodePanel = new MinMaxPanel(
                "Frequency and Severity Nodes Simulation Options", contNodeSelPanel);

        FreIterationsSpinner = new JSpinner();
        FreIterationsSpinner.setModel(new SpinnerNumberModel(7, 1, 20, 1));
        jLabel10 = new JLabel();
        jLabel10.setLabelFor(FreIterationsSpinner);
        jLabel10.setText("Frequency Node iterations:");
        jLabel10.setToolTipText("");
        contNodeSelPanel.add(jLabel10);
        contNodeSelPanel.add(FreIterationsSpinner);

        hintNumIterationsLabel = new JLabel();
        hintNumIterationsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        hintNumIterationsLabel.setIcon(hintIconSmall);
        hintNumIterationsLabel.setLabelFor(FreIterationsSpinner);
        hintNumIterationsLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        hintNumIterationsLabel.setPreferredSize(new Dimension(20, 20));
        // Clicking the icon opens the iteration explanation through
        // hintNumIterationsLabelMouseClicked.
        hintNumIterationsLabel.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(java.awt.event.MouseEvent evt) {
                hintNumIterationsLabelMouseClicked(evt);
            }
        });
        contNodeSelPanel.add(hintNumIterationsLabel);

        SevIterationsSpinner = new JSpinner();
        SevIterationsSpinner.setModel(new SpinnerNumberModel(50, 1, 70, 1));
        SevIterationsSpinner.setPreferredSize(new Dimension(45, 20));
        jLabel11 = new JLabel();
        jLabel11.setLabelFor(SevIterationsSpinner);
        jLabel11.setText("Severity Node iterations:");
        jLabel11.setToolTipText("");
        contNodeSelPanel.add(jLabel11);
        contNodeSelPanel.add(SevIterationsSpinner);

        return contNodePanel;
    }

    /**
     * True only when none of the three passed flags and not the static simulationSettingsChanged
     * is set; a single true flag makes the result false.
     */
    private boolean areItemsUnchanged(boolean targetNodeChanged, boolean sourceNodesChanged, boolean scenarioListChanged) {
        return (!targetNodeChanged && !sourceNodesChanged && !scenarioListChanged && !simulationSettingsChanged);
    }

    /**
     * Shows the iteration hint text in an information message titled with the maximum number of
     * iterations.
     */
    private void hintNumIterationsLabelMouseClicked(MouseEvent evt) {
        //shows dialog
        WrappedDialog.showMessageDialog(this, hintNumIterations, "Maximum Number of Iterations", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows the node-type requirements text; it is wired to the hint icon above the frequency
     * buttons.
     */
    private void hintFreLabelMouseClicked(MouseEvent evt) {
        //shows dialog
        WrappedDialog.showMessageDialog(this, hintTar, "Node Specifications", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Walks the selected scenarios alongside con's scenario list by index. It reports a change at
     * the first position where the two are not the same instance, and returns the passed flag
     * unchanged when every position matches. con must be set, and its list must have at least as
     * many entries as selscn.
     */
    private boolean checkIfScenarioIsDifferentInConvolution(Object[] selscn, boolean scenarioListChanged) {
        //checks if the currently selected scenarios are identical to the scenarios used by the last convolution
        for (int i = 0; i < selscn.length; i++) {
            Scenario newScenario = (Scenario) selscn[i];
            Scenario existingScenario = (Scenario) con.getScenarios().get(i);
            if (newScenario != existingScenario) {
                scenarioListChanged = true;
                break;
            }
        }
        return scenarioListChanged;
    }

    /**
     * Draws only a bold 12-point black title over an empty zero-width border, so the titled area
     * adds no padding of its own.
     */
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
     * Places Run before Exit in a flow-laid panel; both buttons are fields already wired to
     * actionPerformed.
     */
    public JPanel initButtonsLowerRunExport() {
        JPanel jPanelLowerRunExportButtons = new JPanel();
        jPanelLowerRunExportButtons.add(runButton);
        jPanelLowerRunExportButtons.add(cancelButton);
        return jPanelLowerRunExportButtons;
    }

    /**
     * Builds three stacked rows: frequency on top, then severity, then compound. Each row has its
     * > and < buttons on the left and a one-row list on the right. Only the severity list is shown
     * through a SortedListModel; the frequency and compound lists show their models in insertion
     * order.
     */
    public JPanel initButtonsSourceTargetSelection() {

        //***
        //SOURCE NODES
        //***
        JScrollPane jScrollPaneNodesSource = new JScrollPane();
        jListNodesSource = new JList(new SortedListModel(nodesSource));
        jListNodesSource.setVisibleRowCount(1);
        jScrollPaneNodesSource.setViewportView(jListNodesSource);

        //***
        //TARGET NODE
        //***
        JScrollPane jScrollPaneNodeTarget = new JScrollPane();
        jListNodeTarget = new JList(nodeTarget);
        jListNodeTarget.setVisibleRowCount(1);
        jScrollPaneNodeTarget.setViewportView(jListNodeTarget);


        //***
        //OBJECT NODE
        //***
        JScrollPane jScrollPaneNodeObject = new JScrollPane();
        jListNodeObject = new JList(nodeObject);
        jListNodeObject.setVisibleRowCount(1);
        jScrollPaneNodeObject.setViewportView(jListNodeObject);


        //***
        //SOURCE AND TARGET BUTTONS PANEL
        //***
        //TARGET
        hintTarLabel = new JLabel();
        hintTarLabel.setHorizontalAlignment(SwingConstants.LEFT);
        hintTarLabel.setIcon(hintIconSmall);
        hintTarLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        hintTarLabel.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(java.awt.event.MouseEvent evt) {
                hintFreLabelMouseClicked(evt);
            }
        });


        JPanel targetButtonsPanel = new JPanel();
        targetButtonsPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
        targetButtonsPanel.setLayout(new BoxLayout(targetButtonsPanel, BoxLayout.Y_AXIS));

        targetButtonsPanel.add(hintTarLabel, BorderLayout.PAGE_START);
        // The frequency row uses the NodeSource button pair, which actionPerformed routes to
        // nodeTarget.
        targetButtonsPanel.add(jButtonMoveToNodeSource);
        targetButtonsPanel.add(Box.createVerticalStrut(1));
        targetButtonsPanel.add(jButtonMoveFromNodeSource);

        JPanel targetListsPanel = new JPanel(new BorderLayout());
        JLabel frelable = new JLabel("Frequency Node:");
        targetListsPanel.add(frelable, BorderLayout.NORTH);
        targetListsPanel.add(jScrollPaneNodeTarget);

        JPanel targetSectionPanel = new JPanel(new BorderLayout());
        targetSectionPanel.add(targetButtonsPanel, BorderLayout.WEST);
        targetSectionPanel.add(targetListsPanel);

        //SOURCE
        JPanel sourceButtonsPanel = new JPanel();
        sourceButtonsPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
        sourceButtonsPanel.setLayout(new BoxLayout(sourceButtonsPanel, BoxLayout.Y_AXIS));

        // The severity row uses the NodesTarget button pair, which actionPerformed routes to
        // nodesSource.
        sourceButtonsPanel.add(jButtonMoveToNodesTarget);
        sourceButtonsPanel.add(Box.createVerticalStrut(1));
        sourceButtonsPanel.add(jButtonMoveFromNodesTarget);

        JPanel sourceListsPanel = new JPanel(new BorderLayout());
        JLabel sensLabel = new JLabel("Severity Node:");
        sensLabel.setSize(2, sensLabel.getHeight());
        sourceListsPanel.add(sensLabel, BorderLayout.NORTH);
        sourceListsPanel.add(jScrollPaneNodesSource);

        JPanel sourceSectionPanel = new JPanel(new BorderLayout());
        sourceSectionPanel.add(sourceButtonsPanel, BorderLayout.WEST);
        sourceSectionPanel.add(sourceListsPanel);

        //OBJECT
        JPanel ObjectButtonsPanel = new JPanel();
        ObjectButtonsPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
        ObjectButtonsPanel.setLayout(new BoxLayout(ObjectButtonsPanel, BoxLayout.Y_AXIS));

        ObjectButtonsPanel.add(jButtonMoveToNodeObject);
        ObjectButtonsPanel.add(Box.createVerticalStrut(1));
        ObjectButtonsPanel.add(jButtonMoveFromNodeObject);

        JPanel objectListsPanel = new JPanel(new BorderLayout());
        JLabel objectLabel = new JLabel("Compound Node:");
        objectLabel.setSize(2, objectLabel.getHeight());
        objectListsPanel.add(objectLabel, BorderLayout.NORTH);
        objectListsPanel.add(jScrollPaneNodeObject);

        JPanel objectSectionPanel = new JPanel(new BorderLayout());
        objectSectionPanel.add(ObjectButtonsPanel, BorderLayout.WEST);
        objectSectionPanel.add(objectListsPanel);

        //***
        //FINAL SETUP
        //***
        JPanel middle = new JPanel();
        // Vertical BoxLayout stacks the three sections in the order they are added.
        middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));

        middle.add(targetSectionPanel);

        middle.add(sourceSectionPanel);
        middle.add(objectSectionPanel);
        return middle;
    }

    /**
     * Binds the window to a model: registers as its listener, refills the scenario and risk-object
     * lists, empties the available list and the three chosen lists, then sizes and shows the
     * window. modelChanged also runs it, so every earlier choice is dropped when the model
     * changes.
     */
    public void setup(Model m) throws Exception {
        //initial input dialog
        originalModel = m;
        originalModel.addModelListener(this);

        ScenarioList scenarioList = m.getScenarioList();
        List scnList = scenarioList.getScenarios();
        // Cleared before refilling so a repeat call from modelChanged does not duplicate
        // scenarios.
        scenarios.clear();
        for (int i = 0; i < scnList.size(); i++) {
            Scenario scn = (Scenario) scnList.get(i);
            scenarios.addElement(scn);
        }

        //select the scenario
        if (scnList.size() > 0) {
            // Selecting the first scenario fires valueChanged. Anything that handler puts in the
            // available list is cleared on the next lines, because the risk-object list is
            // refilled only after it.
            jListScenarioSelector.setSelectedIndex(0);
        }

        nodesAvailableInBN.clear();//lists of available nodes
        nodesSource.clear();
        nodeTarget.clear();
        nodeObject.clear();
        //create bn selector with the list of available bn's
        extendedBNs.removeAllElements();
        ExtendedBNList ebnList = m.getExtendedBNList();
        for (int i = 0; i < ebnList.size(); i++) {
            ExtendedBN ebn = ebnList.getExtendedBNAtIndex(i);
            extendedBNs.addElement(ebn);
        }
        //set the initial bn selected to the first one
        if (extendedBNs.getSize() > 0) {
            // Makes the first risk object current, so the combo box and valueChanged have a
            // selected item to read.
            this.jComboBoxExtendedBNSelector.setSelectedIndex(0);
        }

        // Read before setSize, so it holds the frame size from before this call.
        Dimension frameSize = this.getSize();
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        double screenWidth = dimension.getWidth(), screenHeight = dimension.getHeight();
        // Widths above 1680 get 550 by 650, and every other width gets 550 by 550; for example, a
        // 1920-wide screen gives 650 high and a 1366-wide one 550.
        if (screenWidth > 1680) {
            setSize(550, 650);
        } else {
            if ((screenWidth > 1080) && (screenWidth <= 1680)) {
                setSize(550, 550);
            } else {
                setSize(550, 550);
            }
        }
        if (screenWidth > 1080) {
            setLocation((dimension.width - frameSize.width) / 4, 100);
        } else {

            setLocation((dimension.width - frameSize.width) / 4, 0);
        }
        // Centres the window on the screen, so its final position does not depend on the
        // setLocation values above.
        setLocationRelativeTo(null);
        this.setVisible(true);
    }

    /**
     * Empties the risk-object list, the available list and the three chosen lists, but leaves the
     * scenarios and the model binding as they are.
     */
    public void clear() {//clears the selected items
        extendedBNs.removeAllElements();
        nodeTarget.removeAllElements();
        nodesSource.removeAllElements();
        nodeObject.removeAllElements();
        nodesAvailableInBN.removeAllElements();
    }

    /**
     * Handles the button actions
     *
     * @param arg0
     */
    @Override
    public void actionPerformed(ActionEvent arg0) {

        //currently selected risk object
        ExtendedBN ebn;
        // Every action first records the combo box's current risk object in selebn. Even a menu or
        // move-button click therefore changes the risk object that the next run validates against
        // and writes into.
        ebn = (ExtendedBN) jComboBoxExtendedBNSelector.getSelectedItem();

        selebn = ebn;

        // Both this branch and the next open a generic settings dialog at its first plugin over
        // the top-level window.
        if (arg0.getSource() == tableSettings) {
            GenericDialogGC dialog = new GenericDialogGC();
            dialog.setCurrentPlugin(0);
            dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));
        } else if (arg0.getSource() == settingsMenuItem) {

            GenericDialogGC dialog = new GenericDialogGC();
            dialog.setCurrentPlugin(0);
            dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));
        } else if (arg0.getSource() == simulationSettings) {
            // Passes the model and the latest convolution, null before the first run, to a
            // settings page shown in a generic dialog.
            PluginSensitivitySimulationSettings plugin
                    = new PluginSensitivitySimulationSettings(originalModel, this.con);
            GenericDialogGC dialog = new GenericDialogGC();
            dialog.addPlugin(plugin, false);
            dialog.setCurrentPlugin(0);
            dialog.showModal((JFrame) GUIComponent.getTopLevelComponent(this));
        } else if (arg0.getSource() == jComboBoxExtendedBNSelector) {
            //filter nodes available by current selected BN
            if (ebn == null) {
                // Returns when the combo box is empty, as it is after clear().
                return;
            }
            nodesAvailableInBN.removeAllElements();//lists of available nodes
            List enodes = ebn.getExtendedNodes();
            for (int i = 0; i < enodes.size(); i++) {
                ExtendedNode enode = (ExtendedNode) enodes.get(i);
                NodeBNPair nbpair = new NodeBNPair(ebn, enode);
                // contains relies on the pairs' equality, so a node already chosen as severity or
                // frequency is left out. Compound choices are not checked here.
                if (!nodesSource.contains(nbpair) && !nodeTarget.contains(nbpair)) {// if not in severity or frequency list
                    //check if already observations in scenario. remove them if already observed
                    boolean observationExists = false;
                    // A node is dropped if any selected scenario holds an observation for it. A
                    // missing observation may come back as null or as
                    // ObservationNotFoundException, and both count as not observed.
                    Object[] selscn = jListScenarioSelector.getSelectedValues();
                    for (int j = 0; j < selscn.length; j++) {
                        Scenario scn = (Scenario) selscn[j];
                        try {
                            Observation obs = scn.getObservation(ebn.getId(), enode.getId());
                            if (obs != null) {
                                observationExists = true;
                            }
                        } catch (ObservationNotFoundException ex) {
                            //do nothing - ok
                        }
                    }//for j (scenarios)

                    if (!observationExists) {
                        //make sure that the extended node not newly-generated
                        if (!nbpair.getNode().getConnNodeId().contains("new_node_")) {
                            nodesAvailableInBN.addElement(nbpair);
                        }

                    }
                }
            }
        } else if (arg0.getSource() == jButtonMoveToNodeSource) {
            //move to frequency list
            if ((jListNodesAvailableInBN.getSelectedIndex() != -1) && (nodeTarget.size() == 0)) {
                NodeBNPair nbpair = (NodeBNPair) jListNodesAvailableInBN.getSelectedValue();
                nodesAvailableInBN.removeElement(nbpair);
                nodeTarget.addElement(nbpair);
            }
        } else if (arg0.getSource() == jButtonMoveFromNodeSource) {
            //move away from frequency list
            if ((nodeTarget.size() == 1) && (jListNodeTarget.getSelectedIndex() != -1)) {
                //only add it back if the ebn displayed relates to it                
                NodeBNPair nbpair = (NodeBNPair) jListNodeTarget.getSelectedValue();
                nodeTarget.removeElement(nbpair);
                // A pair from another risk object is dropped from view instead of being added
                // here. It shows up again when its risk object is picked and the combo branch
                // rebuilds the list.
                if (ebn == nbpair.getBN()) {
                    nodesAvailableInBN.addElement(nbpair);
                }

            }
        } else if (arg0.getSource() == jButtonMoveToNodesTarget) {
            //move to severity list
            if ((jListNodesAvailableInBN.getSelectedIndex() != -1) && (nodesSource.size() == 0)) {
                Object[] selValues = jListNodesAvailableInBN.getSelectedValues();
                for (int i = 0; i < selValues.length; i++) {
                    NodeBNPair nbpair = (NodeBNPair) selValues[i];
                    nodesAvailableInBN.removeElement(nbpair);
                    nodesSource.addElement(nbpair);
                }
            }
        } else if (arg0.getSource() == jButtonMoveFromNodesTarget) {
            //move away from severity list
            if (jListNodesSource.getSelectedIndex() != -1) {
                //only add it back if the ebn displayed relates to it

                Object[] selValues = jListNodesSource.getSelectedValues();
                for (int i = 0; i < selValues.length; i++) {
                    NodeBNPair nbpair = (NodeBNPair) selValues[i];
                    nodesSource.removeElement(nbpair);
                    if (ebn == nbpair.getBN()) {
                        nodesAvailableInBN.addElement(nbpair);
                    }
                }
            }
        } else if (arg0.getSource() == jButtonMoveToNodeObject) {
            //move to compound list
            if ((jListNodesAvailableInBN.getSelectedIndex() != -1) && (nodeObject.size() == 0)) {
                Object[] selValues = jListNodesAvailableInBN.getSelectedValues();
                for (int i = 0; i < selValues.length; i++) {
                    NodeBNPair nbpair = (NodeBNPair) selValues[i];
                    nodesAvailableInBN.removeElement(nbpair);
                    nodeObject.addElement(nbpair);
                }
            }
        } else if (arg0.getSource() == jButtonMoveFromNodeObject) {
            //move away from compound list
            if (jListNodeObject.getSelectedIndex() != -1) {
                //only add it back if the ebn displayed relates to it

                Object[] selValues = jListNodeObject.getSelectedValues();
                for (int i = 0; i < selValues.length; i++) {
                    NodeBNPair nbpair = (NodeBNPair) selValues[i];
                    nodeObject.removeElement(nbpair);
                    if (ebn == nbpair.getBN()) {
                        nodesAvailableInBN.addElement(nbpair);
                    }
                }
            }
        } else if (arg0.getSource() == runButton) {
            // Validation runs here and again in doAnalysis; when it fails, an error message has
            // already been shown.
            if (invalidUserSetup()) {
                return;
            }
            wasFine = false;
            try {
                // Exceptions thrown while preparing the run are only logged; the background part
                // reports its own errors in dialogs.
                doAnalysis();
            } catch (Exception ex) {
                Logger.getLogger(ConvolutionDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (arg0.getSource() == cancelButton) {
            this.close();

        }

    }

    /*
     * Main method of the dialog, apply the algorithm using the settings
     * provided by the user
     */
    public boolean doAnalysis() throws Exception {

        // Repeats the validation so callers other than the Run button get the same checks; false
        // means nothing was started.
        if (invalidUserSetup()) {
            return false;
        }

        // Reading index 0 is safe because validation just confirmed exactly one entry in each
        // list.
        NodeBNPair severitypair = (NodeBNPair) nodesSource.get(0);
        NodeBNPair frequencypair = (NodeBNPair) nodeTarget.get(0);

        boolean sourceNodesChanged = false;
        boolean scenarioListChanged = false;
        Object[] selscn = jListScenarioSelector.getSelectedValues();
        //model setting up process

        //Create an empty model
        secondModel = Model.createEmptyModel();
        ExtendedBN secondBN = secondModel.getExtendedBNAtIndex(0);
        //create frequency and severity nodes in second model
        ContinuousIntervalEN sev = secondBN.addContinuousIntervalNode("Sev", "Sev");
        IntegerIntervalEN fre = secondBN.addIntegerIntervalNode("Fre", "Fre");
        // getSelectedValue gives the first selected scenario; its short description is passed to
        // the main Convolution below.
        Scenario scenario_selected = (Scenario) jListScenarioSelector.getSelectedValue();
        //default scenario
        Scenario temp_scenario = secondModel.getScenarioAtIndex(0);
        // Second convolution, over the scratch model. Its terminateProgressableTask flag is the
        // cancel signal that the worker loop and the check after th.start read.
        Convolution secondcon = new Convolution(secondModel, secondBN, fre, sev, 0,"");
        
        // Two starting intervals, 0 to 10 and 10 to positive infinity, give both scratch nodes
        // states before their priors are set below.
        DataSet sd = new DataSet();
        sd.addIntervalDataPoint(0, 10);
        sd.addIntervalDataPoint(10, Double.POSITIVE_INFINITY);
        
        fre.createExtendedStates(sd);
        sev.createExtendedStates(sd);
        
        //copy original model to new temporal model
        String temp_dir = FileHandler.generateRandomTempPath(true);
        String temp_file = FileHandler.generateRandomFileName(temp_dir,
                "convolution_", "cmp", true, true);
        String path_temp = temp_dir + temp_file;
        originalModel.save(path_temp);
        Model copymodel = Model.load(path_temp);

        // The copy is searched by the risk object id and node id of each chosen pair, so the
        // frequency and severity nodes are each found in their own risk object.
        ExtendedBN tempebn = copymodel.getExtendedBN(frequencypair.getBN().getId());
        ExtendedBN tempsevebn = copymodel.getExtendedBN(severitypair.getBN().getId());
        // Both nodes are found in the copy by the connection id of the chosen node, within the
        // risk object each came from.
        ContinuousEN copyfreq = (ContinuousEN) tempebn.getExtendedNodeWithUniqueIdentifier(frequencypair.getNode().getConnNodeId());
        ContinuousEN copysev = (ContinuousEN) tempsevebn.getExtendedNodeWithUniqueIdentifier(severitypair.getNode().getConnNodeId());
        con = new Convolution(copymodel, tempebn, copyfreq, copysev, 0,scenario_selected.getName().getShortDescription());
        
        
        // When con reports changed simulation settings, they are applied to the copy and the flag
        // is cleared.
        if ((con.simulationSettingsChanged)) {
            con.setSimulationSettings(copymodel);
            con.simulationSettingsChanged = false;
        }
        // The copy is first calculated with con's frequency threshold and frequency iteration
        // count, with the static convolution calculation flag on.
        copyfreq.setEntropyConvergenceThreshold(con.freqthre);
        copymodel.setSimulationNoOfIterations(con.numoffreq);
        Model.convolutionCalculationOn = true;
        copymodel.calculate();

        
        //set frequency in second model
        if (con.getPosterior(copymodel, tempebn, copyfreq).getIntervalDataPointWithLowestRangeValue().getIntervalLowerBound() < 0.0) {  // error found
            secondcon.terminateProgressableTask();
            JOptionPane.showMessageDialog(null, "Frequency node contains negative values, computation canceled.",
                    "Invalid Input", JOptionPane.ERROR_MESSAGE);
            wasFine = false;
            this.dispose();

            return false;
        }
         
        // The copy's frequency posterior becomes the Fre prior in the scratch model.
        secondcon.setPrior(secondBN, fre, con.getPosterior(copymodel, tempebn, copyfreq));
        // Read after setPrior, so it is the first of the new Fre states. The int cast truncates
        // toward zero; for example, 2.7 becomes 2 and -0.5 becomes 0.
        firstvaluefre = (int) fre.getExtendedState(0).getNumericalValue();

        //set severity in second model
        copymodel.setSimulationNoOfIterations(con.numofiteration);
        copymodel.calculate();
        secondcon.setPrior(secondBN, sev, con.getPosterior(copymodel, tempsevebn, copysev));

        // Progress dialog owned by this window; the worker gives it secondcon as the task to
        // follow.
        ProgressBarDialog pbd = new ProgressBarDialog("Compound Sum Analysis", true, this);
        
        Thread th = null;
        // Runs the compound step off the event thread. Every path through the loop body sets exit,
        // so the body runs at most once, and it does not run at all if secondcon is already
        // cancelled.
        th = new Thread(new Runnable() {
            volatile boolean exit = false;


            public void run() {
                while (!secondcon.terminateProgressableTask && !exit) {
                    pbd.setProgressable(secondcon);

                    pbd.startProgress(100);
                    try {
                        // A null result sets lastCalculationNotCompleted below, which the finally
                        // block treats as a cancelled run.
                        dsfinal = secondcon.compound();
                        simulationSettingsChanged = false;
                        // The result goes to con.setPrior only when the task was not cancelled and
                        // a result exists. The node comes from the compound list, and selebn is
                        // the risk object current at the last action.
                        if (!secondcon.terminateProgressableTask) {
                            if (dsfinal!=null){
                            NodeBNPair aggpair = (NodeBNPair) nodeObject.get(0);
                            ExtendedNode agg = aggpair.getNode();
                            con.setPrior(selebn, agg, dsfinal);
                            }
                        }
                        // Marks the task finished so both the while condition and the check after
                        // th.start see it as done.
                        secondcon.terminateProgressableTask = true;
                        exit = true;
                        if(dsfinal==null){
                            secondcon.lastCalculationNotCompleted=true;
                        }
                    } catch (ExtendedBNException | FileHandlingException | PropagationException | PropagationTerminatedException | MessagePassingLinkException | CoreBNException | CoreBNInconsistentEvidenceException e) {
                        secondcon.terminateProgressableTask();
                        JOptionPane.showMessageDialog(ConvolutionDialog.this, e.getMessage(), "Could not complete Compound sum analysis", JOptionPane.ERROR_MESSAGE);
                        e.printStackTrace(Environment.err());
                        wasFine = false;
                        exit = true;
                    } catch (Exception ex) {
                        // Any other exception is only logged.
                        Logger.getLogger(ConvolutionDialog.class.getName()).log(Level.SEVERE, null, ex);
                        exit = true;
                    } finally {
                        
                        // Runs after every attempt, whether it returned or threw; the branch
                        // depends only on lastCalculationNotCompleted.
                        if (!secondcon.lastCalculationNotCompleted) {
                            pbd.setKillDialog(true);
                            JOptionPane.showMessageDialog(null, "Computation completed, the model now contains the compound distribution.", "Compound sum analysis completed.", JOptionPane.INFORMATION_MESSAGE);
                            try {
                                // The original model is recalculated with the flag set through
                                // originalModel. The flag is then cleared, and every node of
                                // selebn is marked as not needing its table recalculated.
                                originalModel.convolutionCalculationOn = true;
                                originalModel.calculate();
                                originalModel.convolutionCalculationOn = false;
                                for (int i = 0; i < selebn.getExtendedNodes().size(); i++) {
                                    ExtendedNode node = (ExtendedNode) selebn.getExtendedNodes().get(i);
                                    node.setNptReCalcRequired(false);
                                }
                            } catch (ExtendedBNException ex) {
                                Logger.getLogger(ConvolutionDialog.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (MessagePassingLinkException ex) {
                                Logger.getLogger(ConvolutionDialog.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (PropagationException ex) {
                                Logger.getLogger(ConvolutionDialog.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (PropagationTerminatedException ex) {
                                Logger.getLogger(ConvolutionDialog.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            // dispose here also detaches the model listener and clears the static
                            // flags.
                            dispose();

                        } else {
                            JOptionPane.showMessageDialog(null, "Computation canceled.", "Convolution not completed.", JOptionPane.INFORMATION_MESSAGE);
                            // Adds the negative-frequency warning when the truncated first Fre
                            // state value is below zero.
                            if (firstvaluefre < 0) {
                                JOptionPane.showMessageDialog(null, "Frequency node contains negative values, computation canceled.",
                                        "Invalid Input", JOptionPane.ERROR_MESSAGE);
                            }
                            dispose();
                            // Resets the progress dialog's static outflag after a cancelled run.
                            ProgressBarDialog.outflag = false;
                        }
                    }
                }

            }
        });


        // start returns at once. The check below sees the flag only if the worker has already
        // finished, or the task was cancelled, by that moment.
        th.start();
        if (secondcon.terminateProgressableTask) {
            secondcon.reset();
            con.reset();
        }
        // Read right after start, so this value does not reflect the worker's outcome; the worker
        // reports that through its own message dialogs.
        return wasFine;
    }

    /**
     * Copies the severity list in order into a plain list; the elements stay NodeBNPair objects.
     */
    private List initNodeSourceList() {
        List<Object> sourceList = new ArrayList<Object>();
        for (int i = 0; i < nodesSource.getSize(); i++) {
            sourceList.add(nodesSource.get(i));
        }
        return sourceList;
    }

    /**
     * Shows an error and returns true at the first broken rule, in this order: one frequency node,
     * one severity node, one compound node, at least one scenario, the node types, then a compound
     * node with no parents in selebn. False means the run may go ahead.
     */
    private boolean invalidUserSetup() throws HeadlessException {
        if (nodeTarget.size() != 1) {
            JOptionPane.showMessageDialog(this, "There must be exactly one frequency node.", "Cannot complete Convolution.", JOptionPane.ERROR_MESSAGE);
            return true;
        }

        if (nodesSource.size() != 1) {
            JOptionPane.showMessageDialog(this, "There must be one severity node.", "Cannot complete Convolution.", JOptionPane.ERROR_MESSAGE);
            return true;
        }

        if (nodeObject.size() != 1) {
            JOptionPane.showMessageDialog(this, "There must be one Compound node.", "Cannot complete Convolution.", JOptionPane.ERROR_MESSAGE);
            return true;
        }


        if (jListScenarioSelector.getSelectedIndices().length == 0) {
            JOptionPane.showMessageDialog(this, "You have not selected any scenarios. You must select at least one scenario.", "Cannot complete Convolution.", JOptionPane.ERROR_MESSAGE);
            return true;
        }

        NodeBNPair targetPair = (NodeBNPair) nodeTarget.get(0);
        ExtendedNode freq = targetPair.getNode();
        List frelist = freq.getExtendedStates();
        ExtendedState f1 = (ExtendedState) frelist.get(0);

        //check frequency node type        
        if (nodeTarget.size() == 1 && !(targetPair.getNode() instanceof IntegerIntervalEN)) {
            JOptionPane.showMessageDialog(this, "Frequency node must be IntegerInterval type.", "Response invalid",
                    JOptionPane.ERROR_MESSAGE);
            return true;
        }

        // Severity accepts any ContinuousEN, while frequency must be an IntegerIntervalEN and
        // compound a ContinuousIntervalEN.
        NodeBNPair sevPair = (NodeBNPair) nodesSource.get(0);
        if (nodesSource.size() == 1 && !(sevPair.getNode() instanceof ContinuousEN)) {
            JOptionPane.showMessageDialog(this, "Severity node must be Continuous type.", "Response invalid",
                    JOptionPane.ERROR_MESSAGE);
            return true;
        }

        NodeBNPair objPair = (NodeBNPair) nodeObject.get(0);
        ExtendedNode obj = objPair.getNode();
        if (nodeObject.size() == 1 && !(objPair.getNode() instanceof ContinuousIntervalEN)) {
            JOptionPane.showMessageDialog(this, "Compound node must be ContinuousInterval type.", "Response invalid",
                    JOptionPane.ERROR_MESSAGE);
            return true;
        }

        // The parent check looks in selebn, the risk object current in the combo box. If the
        // lookup throws, the error is logged and this rule passes.
        try {
            if (selebn.getParentNodes(obj).size()>0) {
                JOptionPane.showMessageDialog(this, "Compound node must have no parent nodes.", "Response invalid",
                        JOptionPane.ERROR_MESSAGE);
                return true;
            }
        } catch (ExtendedBNException ex) {
            Logger.getLogger(ConvolutionDialog.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * Reports a change when con has no severity node yet; otherwise the passed flag comes back as
     * given. con itself must be non-null.
     */
    private boolean checkForDifferentLists(List sourceList, boolean sourceNodesChanged) {
        if (con.getSeverity() == null) {
            sourceNodesChanged = true;
        }
        return sourceNodesChanged;
    }

    /**
     * Compares by connection id, not identity, so a node with the same id from a reloaded model
     * counts as unchanged. The first element of sourceList must be an ExtendedNode, and con must
     * hold a severity node.
     */
    private boolean checkIfSourceNodeChangedInConvolution(List sourceList, boolean sourceNodesChanged) {
        //checks if the currently selected severity node is identical to the one used for the last convolution analysis
        ExtendedNode existingSource = con.getSeverity();
        ExtendedNode newSource = (ExtendedNode) sourceList.get(0);

        if (!existingSource.getConnNodeId().equals(newSource.getConnNodeId())) {
            sourceNodesChanged = true;
        }
        return sourceNodesChanged;
    }

    /**
     * Reads the first frequency pair, so nodeTarget must not be empty when this is called.
     */
    private void setupConvolution(ExtendedNode severity, Object[] selscn, Model m, ExtendedBN ebn) {

        NodeBNPair frePair = (NodeBNPair) nodeTarget.get(0);
        for (int i = 0; i < selscn.length; i++) {
        }
    }

    /**
     * Label-based renderer that returns this one instance for every cell. ExtendedNode values show
     * their text followed by the connection id in brackets; for example, a node with text Loss and
     * id L1 shows as Loss  [L1]. Other values show their toString.
     */
    class CustomCellRenderer extends JLabel implements ListCellRenderer {

        public CustomCellRenderer() {
            super();
            // A JLabel paints its background only when opaque, so the colours set below would not
            // show without this.
            setOpaque(true);
        }


        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            if (value instanceof ExtendedNode) {
                ExtendedNode enode = (ExtendedNode) value;
                setText(enode.toString() + "  [" + enode.getConnNodeId() + "]");
            } else {
                setText(value.toString());
            }

            // Selected cells take the list's selection colours with a darker one-pixel border.
            // Other cells get white background, black text and a white one-pixel border, so every
            // cell keeps the same size.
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
     * On a scenario change, rebuilds the available list for the combo box's current risk object.
     * It leaves out nodes already chosen as severity or frequency, and nodes observed in any
     * selected scenario. It then drops chosen frequency and severity nodes that those scenarios
     * observe. It returns early while no risk objects are loaded.
     */
    public void valueChanged(ListSelectionEvent arg0) {

        if (arg0.getSource() == jListScenarioSelector) {
            Object[] selscn = jListScenarioSelector.getSelectedValues();
            if (extendedBNs.getSize() == 0) {
                return;
            }
            nodesAvailableInBN.removeAllElements();//lists of available nodes
            // Uses the combo model's selection rather than selebn, so the list follows the box
            // even before any action event.
            ExtendedBN selEBN = (ExtendedBN) extendedBNs.getSelectedItem();
            List enodes = selEBN.getExtendedNodes();
            for (int i = 0; i < enodes.size(); i++) {
                ExtendedNode enode = (ExtendedNode) enodes.get(i);

                NodeBNPair nbpair = new NodeBNPair(selEBN, enode);
                if (!nodesSource.contains(nbpair) && !nodeTarget.contains(nbpair)) {// if not in severity or frequency list
                    //check if already observations in scenario. remove them if already observed
                    boolean observationExists = false;
                    for (int j = 0; j < selscn.length; j++) {
                        Scenario scn = (Scenario) selscn[j];
                        try {
                            Observation obs = scn.getObservation(selEBN.getId(), enode.getId());
                            if (obs != null) {
                                observationExists = true;
                            }
                        } catch (ObservationNotFoundException ex) {
                            //do nothing - ok
                        }
                    }//for j (scenarios)

                    if (!observationExists) {
                        nodesAvailableInBN.addElement(nbpair);
                    }
                }
            }
            //remove nodes from frequency and severity lists if they are observed in the new selected scenario
            for (int j = 0; j < selscn.length; j++) {
                Scenario scn = (Scenario) selscn[j];
                //now check in list of frequency nodes if observed in scenario
                for (int i = 0; i < nodeTarget.size(); i++) {
                    NodeBNPair nbpair = (NodeBNPair) nodeTarget.get(i);
                    ExtendedNode enode = nbpair.getNode();
                    ExtendedBN ebn = nbpair.getBN();
                    try {
                        Observation obs = scn.getObservation(ebn.getId(), enode.getId());
                        if (obs != null) {
                            nodeTarget.remove(i);
                            // Steps back one so the element shifted into slot i is checked next;
                            // for example, removing index 0 of two moves the other to index 0, and
                            // i returns to 0.
                            i--;
                        }
                    } catch (ObservationNotFoundException ex) {
                        //do nothing - ok
                    }
                }
                //now check in list of severity nodes if observed in scenario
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
                    } catch (ObservationNotFoundException ex) {
                        //do nothing - ok
                    }
                }
                
            }

        }
    }


    /**
     * Detaches from the model, clears both static flags, then brings the main frame forward by
     * turning always-on-top on and off around a focus request. close() calls this, and so do the
     * end paths of a run.
     */
    public void dispose() {
        if (originalModel != null) {
            originalModel.removeModelListener(this);
        }
        Model.CONV_ON = Model.convolutionCalculationOn = false;
        super.dispose();
        MinervaMainFrame mmf = MinervaMainFrame.getInstance();
        //send the main frame to the front
        mmf.setAlwaysOnTop(true);
        mmf.requestFocus();
        mmf.setAlwaysOnTop(false);
    }

    /**
     * The old model's listener is removed first, and setup registers again on the event's source,
     * so only one model is listened to. setup also clears every choice and shows the window again.
     */
    public void modelChanged(ModelEvent ebne) {
        //the loaded model's structure has changed. re-setup the GUI
        if (originalModel != null) {
            originalModel.removeModelListener(this);
        }
        Model s = (Model) ebne.getSource();
        try {
            setup(s);
        } catch (Exception ex) {
            Logger.getLogger(ConvolutionDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
        //do nothing
    }

    public void modelPropagationFinished(ModelEvent me, boolean completionSuccessful) {
    }

    public void modelPropagationStarting(ModelEvent me) {
    }
    private JDialog parentD;
    //sets the enabled state of the parent windows
    private void setParentsEnabled(boolean enabled) {
        // Each window is touched only when present, so a null parent or a missing main frame is
        // skipped.
        if (parentD != null) {
            parentD.setEnabled(enabled);
        }

        if (parent != null) {
            parent.setEnabled(enabled);
        }

        if (MinervaMainFrame.getInstance() != null) {
            MinervaMainFrame.getInstance().setEnabled(enabled);
        }
    }

    /**
     * Parents are enabled before dispose because dispose asks the main frame for focus, and the
     * constructor had disabled that frame. The checker value saved in the constructor is written
     * back last.
     */
    public void close() {
        this.setParentsEnabled(true);
        this.dispose();
        MinervaMainFrame.checker = this.mmf_checker;
    }
}

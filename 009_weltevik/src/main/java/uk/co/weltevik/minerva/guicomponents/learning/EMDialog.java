package uk.co.weltevik.minerva.guicomponents.learning;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang3.StringUtils;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogPluginGC;
import uk.co.weltevik.minerva.guicomponents.util.ProgressBarDialog;
import uk.co.weltevik.minerva.guicomponents.util.WrappedDialog;
import uk.co.weltevik.minerva.model.MessagePassingLinkException;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.PropagationTerminatedException;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.corebn.CoreBNInconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentDataVsModelStatesException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentDataVsModelVariablesException;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.EM.Data;
import uk.co.weltevik.minerva.util.EM.EMCal;
import uk.co.weltevik.minerva.util.EM.EMLearningException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.CSVWriter;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.SampleDataGenerator;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Version of EMDialog class from GUI components to be used for external calls.
 * Provides setup(...) function to pass external management of GUI and provide
 * list of essential input data.
 *
 */
public class EMDialog extends JDialog implements ActionListener {

    private EMCal emcal;
    private final String iconImageName = "/uk/co/weltevik/minerva/guicomponents/learning/images/emicon.jpg";
    private final ImageIcon hintIconSmall = new ImageIcon(GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(15, 15, java.awt.Image.SCALE_AREA_AVERAGING));    //small hint icon for the dialog
    private final ImageIcon hintIconMedium = new ImageIcon(GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(20, 20, java.awt.Image.SCALE_AREA_AVERAGING));    //main hint icon for the dialog
    private Image icon;                 //dialog icon from Swing toolkit
    private Model model;                //model to be used for learning from data
    private String tempfile;            //temporary file used for calculation
    private final DefaultComboBoxModel<ExtendedBN> extendedBNs = new DefaultComboBoxModel<>();  //list of extended BNs for model from which user can select one
    private ExtendedBN ebn;             //currently selected extended BN
    private Data data;                  //data that is to be used for learning
    private File dataFile;              //data file used to load data to be used for learning
    private final int numberOfDataSamplesToGenerate = 10;   //number of example data rows to generate
    private String modelFileName;       //current file name of the model
    private MinervaMainFrame mmf;       //reference to MMF, needed to refresh model in the GUI after learning
    /*hints*/
    private final String hintNumIterations = "Maximum number of iterations is the number of times the whole data file will be used to learn the model parameters.<br>"
            + "It is possible that the EM algorithm will run fewer iterations if the convergence threshold is satisfied earlier.<br>"
            + "Allowed range is from 1 to 50.";
    private final String hintConvergenceThreshold = "Convergence threshold is the difference between the expected log-likelihood of current and previous iterations.<br>"
            + "The algorithm continues until it either converges or the maximum number of iterations is reached.";
    private List<String> fixedNodes = new ArrayList<>();                       // list of nodes that are fixed to prevent their update                                
    final String mmf_checker;                                                  //original checker from MinervaMainFrame used for calculation process protection  
    /*lists storing node details, they reflect both dataset and model: a given node can be unaltered because of the unavailable
    data or model state*/    
    private final HashMap<String, String> permanentlyUnalteredNodesReasons = new HashMap<>();         //list of nodes and reasons for which a node is permanently unaltered
    private final List<String> nodesUnalteredIDs = new ArrayList<>();                                 //IDs of nodes which should not be updated
    private final List<String> nodesUnalteredIDsModelReasons = new ArrayList<>();                     //IDs of nodes that should not be updated due to model structure or calculation (not dataset) reasons
    private List<ExtendedNode> nonSimulation = new ArrayList<>();                                     //list of continuous non-simulation nodes, which are kept fixed during learning
    //variables to store data characteristics between model and data change
    private String pendingErrorMessage;                                           //pending messages when there are problems with model structure and the dialog is not visible
    private ExtendedBN defaultBN;                                          //the risk object or sub-model that should be selected by default when the GUI is initiated  
    private boolean binaryFactorisation = true;                                   //boolean switch on whether the binary factorisation is required

    /**
     * Creates new form EMDialog
     *
     * @param parent parent frame
     * @param modal boolean value indicating whether the dialog should be modal
     */
    public EMDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        additionalInit();
        mmf_checker = MinervaMainFrame.checker;         //store main checker in case the restoration is needed
        MinervaMainFrame.checker = "";                  //reset main checker
        Model.EM_ON = true;                             //mark that learning from data is active
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

        titlePanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        mainPanel = new javax.swing.JPanel();
        selectionsPanel = new javax.swing.JPanel();
        eBNSelPanel = new javax.swing.JPanel();
        jComboBoxExtendedBNSelector = new javax.swing.JComboBox<>(this.extendedBNs);
        dataPanel = new javax.swing.JPanel();
        dataButtonsPanel = new javax.swing.JPanel();
        dataButtonsLeftPanel = new javax.swing.JPanel();
        loadDataButton = new javax.swing.JButton();
        hintLabel = new javax.swing.JLabel();
        dataButtonsRightPanel = new javax.swing.JPanel();
        generateExamplesButton = new javax.swing.JButton();
        dataInfoPanel = new javax.swing.JPanel();
        dataInfoLeftPanel = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        numRowsLabel = new javax.swing.JLabel();
        numVarsLabel = new javax.swing.JLabel();
        dataInfoRightPanel = new javax.swing.JPanel();
        missingDataTextField = new javax.swing.JTextField();
        jLabel6 = new javax.swing.JLabel();
        delimeterTextField = new javax.swing.JTextField();
        delimeterLabel = new javax.swing.JLabel();
        expertJudgementPanel = new javax.swing.JPanel();
        incorporateExpertJudgementButton = new javax.swing.JButton();
        emSettingsPanel = new javax.swing.JPanel();
        emSettingsContentsPanel = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jLabel10 = new javax.swing.JLabel();
        emIterationsSpinner = new javax.swing.JSpinner();
        hintNumIterationsLabel = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jLabel11 = new javax.swing.JLabel();
        emConvergenceThresholdSpinner = new javax.swing.JSpinner();
        hintConvergenceThresholdLabel = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        bottomPanel = new javax.swing.JPanel();
        runButton = new javax.swing.JButton();
        exitButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Learning from Data");
        addComponentListener(new java.awt.event.ComponentAdapter() {

            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });
        getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.PAGE_AXIS));

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 16)); // NOI18N
        org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, org.jdesktop.beansbinding.ELProperty.create("${title}"), jLabel1, org.jdesktop.beansbinding.BeanProperty.create("text"));
        bindingGroup.addBinding(binding);

        titlePanel.add(jLabel1);

        getContentPane().add(titlePanel);

        mainPanel.setMinimumSize(new java.awt.Dimension(510, 280));
        mainPanel.setName(""); // NOI18N
        mainPanel.setLayout(new javax.swing.BoxLayout(mainPanel, javax.swing.BoxLayout.Y_AXIS));

        selectionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5), "Setup", javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.ABOVE_TOP, new java.awt.Font("Tahoma", 1, 14), java.awt.Color.blue));  // NOI18N
        selectionsPanel.setMinimumSize(new java.awt.Dimension(462, 280));
        selectionsPanel.setLayout(new javax.swing.BoxLayout(selectionsPanel, javax.swing.BoxLayout.PAGE_AXIS));

        eBNSelPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0), "Select Risk Object", javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.ABOVE_TOP, new java.awt.Font("", 1, 12))); // NOI18N
        eBNSelPanel.setMaximumSize(new java.awt.Dimension(2147483647, 10));
        eBNSelPanel.setLayout(new java.awt.BorderLayout());

        jComboBoxExtendedBNSelector.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N
        jComboBoxExtendedBNSelector.setForeground(java.awt.Color.blue);
        jComboBoxExtendedBNSelector.setBorder(javax.swing.BorderFactory.createLineBorder(GenericDialogGC.borderColour));
        eBNSelPanel.add(jComboBoxExtendedBNSelector, java.awt.BorderLayout.NORTH);

        selectionsPanel.add(eBNSelPanel);

        dataPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0), "Data", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("", 1, 12))); // NOI18N
        dataPanel.setMinimumSize(new java.awt.Dimension(0, 10));
        dataPanel.setName(""); // NOI18N
        dataPanel.setLayout(new javax.swing.BoxLayout(dataPanel, javax.swing.BoxLayout.PAGE_AXIS));

        dataButtonsPanel.setLayout(new java.awt.GridLayout(1, 2));

        dataButtonsLeftPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 5));

        loadDataButton.setText("Load data from file");
        loadDataButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadDataButtonActionPerformed(evt);
            }
        });
        dataButtonsLeftPanel.add(loadDataButton);

        hintLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        hintLabel.setIcon(hintIconMedium);
        hintLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 10, 0, 0));
        hintLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        hintLabel.setMaximumSize(new java.awt.Dimension(50, 23));
        hintLabel.setMinimumSize(new java.awt.Dimension(50, 23));
        hintLabel.setName(""); // NOI18N
        hintLabel.setPreferredSize(new java.awt.Dimension(50, 23));
        hintLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                hintLabelMouseClicked(evt);
            }
        });
        dataButtonsLeftPanel.add(hintLabel);

        dataButtonsPanel.add(dataButtonsLeftPanel);

        dataButtonsRightPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 0, 5, 0));
        dataButtonsRightPanel.setLayout(new java.awt.BorderLayout());

        generateExamplesButton.setText("Generate Example Data File");
        generateExamplesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                generateExamplesButtonActionPerformed(evt);
            }
        });
        dataButtonsRightPanel.add(generateExamplesButton, java.awt.BorderLayout.EAST);

        dataButtonsPanel.add(dataButtonsRightPanel);

        dataPanel.add(dataButtonsPanel);

        dataInfoPanel.setLayout(new java.awt.GridLayout(1, 2));

        jLabel5.setLabelFor(numVarsLabel);
        jLabel5.setText("Number of variables loaded:");

        jLabel8.setLabelFor(numRowsLabel);
        jLabel8.setText("Number of rows (cases) loaded:");

        numRowsLabel.setText("-");
        numRowsLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 7, 4, 7));

        numVarsLabel.setText("-");
        numVarsLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 7, 4, 7));

        javax.swing.GroupLayout dataInfoLeftPanelLayout = new javax.swing.GroupLayout(dataInfoLeftPanel);
        dataInfoLeftPanel.setLayout(dataInfoLeftPanelLayout);
        dataInfoLeftPanelLayout.setHorizontalGroup(
            dataInfoLeftPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(dataInfoLeftPanelLayout.createSequentialGroup()
                .addGroup(dataInfoLeftPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel8)
                    .addComponent(jLabel5))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(dataInfoLeftPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(numVarsLabel)
                    .addComponent(numRowsLabel))
                .addContainerGap(82, Short.MAX_VALUE))
        );
        dataInfoLeftPanelLayout.setVerticalGroup(
            dataInfoLeftPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(dataInfoLeftPanelLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(dataInfoLeftPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(numVarsLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(dataInfoLeftPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(numRowsLabel)
                    .addComponent(jLabel8))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        dataInfoPanel.add(dataInfoLeftPanel);

        missingDataTextField.setText("NA");

        jLabel6.setText("Missing data points encoded as:");

        delimeterTextField.setText(",");

        delimeterLabel.setText("Values separated by:");

        javax.swing.GroupLayout dataInfoRightPanelLayout = new javax.swing.GroupLayout(dataInfoRightPanel);
        dataInfoRightPanel.setLayout(dataInfoRightPanelLayout);
        dataInfoRightPanelLayout.setHorizontalGroup(
            dataInfoRightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(dataInfoRightPanelLayout.createSequentialGroup()
                .addGroup(dataInfoRightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel6)
                    .addComponent(delimeterLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(dataInfoRightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(delimeterTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 105, Short.MAX_VALUE)
                    .addComponent(missingDataTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 105, Short.MAX_VALUE)))
        );
        dataInfoRightPanelLayout.setVerticalGroup(
            dataInfoRightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(dataInfoRightPanelLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(dataInfoRightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(missingDataTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(dataInfoRightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(delimeterTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(delimeterLabel))
                .addContainerGap())
        );

        dataInfoPanel.add(dataInfoRightPanel);

        dataPanel.add(dataInfoPanel);

        selectionsPanel.add(dataPanel);

        expertJudgementPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0)));
        expertJudgementPanel.setMinimumSize(new java.awt.Dimension(213, 45));
        expertJudgementPanel.setPreferredSize(new java.awt.Dimension(213, 45));
        expertJudgementPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        incorporateExpertJudgementButton.setText("Incorporate Expert Judgement");
        incorporateExpertJudgementButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                incorporateExpertJudgementButtonActionPerformed(evt);
            }
        });
        expertJudgementPanel.add(incorporateExpertJudgementButton);

        selectionsPanel.add(expertJudgementPanel);

        emSettingsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1), "Advanced Settings", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("", 1, 12))); // NOI18N
        emSettingsPanel.setLayout(new java.awt.BorderLayout());

        emSettingsContentsPanel.setLayout(new java.awt.GridLayout(1, 2));

        jPanel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, -5, 0, 0));

        java.awt.FlowLayout flowLayout1 = new java.awt.FlowLayout(java.awt.FlowLayout.LEFT);
        flowLayout1.setAlignOnBaseline(true);
        jPanel1.setLayout(flowLayout1);

        jLabel10.setLabelFor(emIterationsSpinner);
        jLabel10.setText("EM maximun number of iterations:");
        jLabel10.setToolTipText("");
        jPanel1.add(jLabel10);

        emIterationsSpinner.setModel(new SpinnerNumberModel(30, 1, 100, 1));
        emIterationsSpinner.setPreferredSize(new java.awt.Dimension(45, 20));
        jPanel1.add(emIterationsSpinner);

        hintNumIterationsLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        hintNumIterationsLabel.setIcon(hintIconSmall);
        hintNumIterationsLabel.setLabelFor(emIterationsSpinner);
        hintNumIterationsLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        hintNumIterationsLabel.setPreferredSize(new java.awt.Dimension(20, 20));
        hintNumIterationsLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                hintNumIterationsLabelMouseClicked(evt);
            }
        });
        jPanel1.add(hintNumIterationsLabel);

        emSettingsContentsPanel.add(jPanel1);

        jPanel2.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, -5, 0, 0));

        java.awt.FlowLayout flowLayout2 = new java.awt.FlowLayout(java.awt.FlowLayout.LEFT);
        flowLayout2.setAlignOnBaseline(true);
        jPanel2.setLayout(flowLayout2);

        jLabel11.setLabelFor(emConvergenceThresholdSpinner);
        jLabel11.setText("EM convergence threshold:");
        jLabel11.setToolTipText("");
        jPanel2.add(jLabel11);

        emConvergenceThresholdSpinner.setModel(new SpinnerNumberModel(Double.valueOf(0.01d), Double.valueOf(0.0d), null, Double.valueOf(0.001d)));
        emConvergenceThresholdSpinner.setEditor(new JSpinner.NumberEditor(emConvergenceThresholdSpinner, "0.######"));
        emConvergenceThresholdSpinner.setPreferredSize(new java.awt.Dimension(80, 20));
        jPanel2.add(emConvergenceThresholdSpinner);

        hintConvergenceThresholdLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        hintConvergenceThresholdLabel.setIcon(hintIconSmall);
        hintConvergenceThresholdLabel.setLabelFor(emConvergenceThresholdSpinner);
        hintConvergenceThresholdLabel.setPreferredSize(new java.awt.Dimension(20, 20));
        hintConvergenceThresholdLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                hintConvergenceThresholdLabelMouseClicked(evt);
            }
        });
        jPanel2.add(hintConvergenceThresholdLabel);

        emSettingsContentsPanel.add(jPanel2);

        emSettingsPanel.add(emSettingsContentsPanel, java.awt.BorderLayout.CENTER);

        jPanel3.setPreferredSize(new java.awt.Dimension(531, 20));

        jLabel2.setText("These settings involve a trade-off between speed and accuracy of learning tables/distributions");

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addComponent(jLabel2)
                .addGap(0, 52, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addGap(0, 4, Short.MAX_VALUE)
                .addComponent(jLabel2))
        );

        emSettingsPanel.add(jPanel3, java.awt.BorderLayout.PAGE_START);

        selectionsPanel.add(emSettingsPanel);

        mainPanel.add(selectionsPanel);

        getContentPane().add(mainPanel);

        runButton.setText("Run");
        runButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                runButtonActionPerformed(evt);
            }
        });
        bottomPanel.add(runButton);

        exitButton.setText("Exit");
        exitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitButtonActionPerformed(evt);
            }
        });
        bottomPanel.add(exitButton);

        getContentPane().add(bottomPanel);

        bindingGroup.bind();

        pack();
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Run EM calculation process. This involves:
     * <br>1. calculateEM() method in EMCal is executed in a new thread while a
     * ProgressBarDialog shows its progress (EMCal implements Progressable).
     * This process changes model by updating prior values of nodes in the
     * model.
     * <br>2. After updating prior values, refreshModel in MinervaMainFrame is
     * called to refresh the model in the GUI and the model is recalculated.
     * <br>3. Result message.
     *
     * @param evt ActionEvent
     */
    private void runButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_runButtonActionPerformed

        //before starting learning check if there is any model in memory
        if (model == null) {
            JOptionPane.showMessageDialog(this, "Calculation cannot start because the the model has not been loaded.\nPlease load the model first and then start the calculation process.", "Error on initializing parameter learning", JOptionPane.ERROR_MESSAGE);
            return; //break execution
        }

        //then check if there is data available
        if (data == null) {
            JOptionPane.showMessageDialog(this, "Calculation cannot start because the data to learn the model was not loaded from file.\nPlease load the data first and then start the calculation process.", "Error on initializing parameter learning", JOptionPane.ERROR_MESSAGE);
            return; //break execution
        }

        if (emcal == null) {
            return;     //break
        }

        /*check all expressions in the selected risk object*/
        if (!emcal.checkModelExpressions(this.ebn)) {
            String message;
            if (emcal.expressionProblems.size() <= 5) {
                message = String.format("There are the following problems with expressions in this risk object:\n%s\n",
                                        emcal.expressionProblems.stream().reduce((acc, item) -> acc + "\n" + item).get());
            } else {
                message = String.format("There are %d problems with expressions in this risk object. The first five problems are the following:\n%s\n",
                                        emcal.expressionProblems.size(),
                                        emcal.expressionProblems.subList(0, 5).stream().reduce((acc, item) -> acc + "\n" + item).get());
            }
            if (JOptionPane.showConfirmDialog(this, message
                    + "\nIt is recommended to correct these expressions first and then launch learning."
                    + "\nWould you like to perform learning despite this problem?",
                                              "Problem with expression definition", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

        }

        //disable appropriate components of dialog
        runButton.setEnabled(false);
        this.jComboBoxExtendedBNSelector.setEnabled(false);
        generateExamplesButton.setEnabled(false);
        incorporateExpertJudgementButton.setEnabled(false);

        //setup calculation parameters in EMCal object
        emcal.setMaxIterations((int) emIterationsSpinner.getValue());
        emcal.threshold = (double) emConvergenceThresholdSpinner.getValue();
        emcal.setFixedNodes(fixedNodes);
        emcal.taskCompletionBlockedExternally = true;   //block progressable task from reporting task completion unless unblocked explicitly

        new Thread(() -> {
            ProgressBarDialog pbd = new ProgressBarDialog("Learning from data", true, this);
            pbd.setProgressable(emcal);
            pbd.startProgress(500);
            boolean refreshSuccessful = false;
            try {
                //do calculation in EMCal object
                try {
                    emcal.calculateEM();    //main body of the EM code
                } catch (java.lang.OutOfMemoryError oom) {
                    throw new Exception("Not enough RAM. Try to remove unnecessary risk objects or reduce network size.", oom);
                }
                if (!emcal.lastCalculationNotCompleted) {
                    //now refresh model and recalculate it
                    refreshSuccessful = mmf.refreshModel(model, modelFileName,
                                                         tempfile,
                                                         ebn.getId(),
                                                         emcal.dem.nptSourceLabels);
                    mmf.getCurrentModel().SimulationSettingWarningMessage = false;
                    Model.checkMonitorsOpen = false;     //remove notification prompts asking whether user wants to reset all the monitors as model contents change on learning from data
                    mmf.getCurrentModel().calculate();
                }
            } catch (EMLearningException ex) {
                emcal.terminateProgressableTask();
                JOptionPane.showMessageDialog(this, "Calculation of model probability values from data has been stopped with message:\n" + ex.getMessage(), "Error during parameter learning calculation", JOptionPane.ERROR_MESSAGE);
                return;  //stop
            } catch (Throwable ex) {
                emcal.terminateProgressableTask();
                pbd.setKillDialog(true);//close progress dialog immediately
                JOptionPane.showMessageDialog(this, "Calculation of model probability values from data has been stopped with message:\n" + ex.getClass().getSimpleName() + (ex.getMessage() != null ? ": " + ex.getMessage() : "."), "Error during parameter learning calculation", JOptionPane.ERROR_MESSAGE);
                return;  //stop
            } finally {
                //delete unneeded temporary file
                if (!emcal.lastCalculationNotCompleted) {
                    File f = new File(tempfile);
                    try {
                        Files.delete(f.toPath());
                    } catch (Exception ex) {
                    }
                }
                emcal.taskCompletionBlockedExternally = false; //unblock progressable completion so that progress dialog can be terminated
                if (!emcal.lastCalculationNotCompleted && refreshSuccessful) {
                    if (emcal.isConverged()) {
                        JOptionPane.showMessageDialog(this, "Learning completed, the model now contains the new values and/or expressions.\n", "Learning completed.", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(this, "Learning completed, the model now contains the new values and/or expressions.\n"
                                + "Note the EM has not converged to the convergence threshold value specified.\n"
                                + "You might wish to adjust the number of iterations or choose a different convergence threshold and repeat the learning process.", "Learning completed.", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                close();
                pbd.destroy();
            }
        }).start();
    }

    /**
     * Method to establish a basic EMCal object for parameter learning. This
     * method:
     * <br>1. Catches major problems related to calculation such as variables or
     * states in the data that do not correspond to model
     * <br>2. Resets calculation parameters to default values. This should be
     * called when either GUI is refreshed with a new model or starts up or any
     * of the calculation essential parameters is changed.
     */
    private EMCal createBasicEMCalObject() {
        if (this.model == null || this.ebn == null || this.data == null) {
            emcal = null;
            return null;    //not enough variables to create emcal object
        }

        EMCal emcalTemp = null;
        try {
            emcalTemp = new EMCal(model, ebn, data, missingDataTextField.getText(), modelFileName, nodesUnalteredIDs, binaryFactorisation);
            for (ExtendedNode node : nonSimulation) {
                if (!emcalTemp.dem.fixedNodesPermanently.contains(node.toString())) {
                    emcalTemp.dem.fixedNodesPermanently.add(node.getConnNodeId());
                }
            }
            //check if there are variables in the data that do not appear in the model
            if (!emcalTemp.dem.varsInDataNotInModel.isEmpty()) {
                final String message = String.format("The following variables from the dataset have not been found in the model:\n%s.\n"
                        + "Would you like to ignore these variables and proceed with learning?\n\n"
                        + "Selecting \"Yes\" proceeds with learning with above variables being removed.\n"
                        + "Selecting \"No\" aborts learning.",
                                                     emcalTemp.dem.varsInDataNotInModel.stream().reduce((acc, item) -> acc + ", " + item).get());
                if (JOptionPane.showConfirmDialog(this, JOptionMessageHandler.wrapHTMLMessage(message, 300), "Variables in dataset do not match the model", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                    emcalTemp = null;
                    data = null;
                }
            }
        } catch (EMLearningException ex) {
            emcalTemp = null;
            JOptionPane.showMessageDialog(this, "There was an error while initializing calculation parameters:\n" + ex.getMessage() + "\nPlease solve the problem and try parameter learning again.", "Error on initializing parameter learning", JOptionPane.ERROR_MESSAGE);
        } catch (InconsistentDataVsModelVariablesException | InconsistentDataVsModelStatesException ex) {
            emcalTemp = null;
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Data do not match the model", JOptionPane.ERROR_MESSAGE);
        } catch (ExtendedBNException | CoreBNException | CoreBNInconsistentEvidenceException |
                 PropagationException | MessagePassingLinkException | PropagationTerminatedException ex) {
            emcalTemp = null;
            JOptionPane.showMessageDialog(this, "There was an error while initializing calculation parameters.\nPlease reopen the model, data and try parameter learning again.", "Error on initializing paramater learning", JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            if (Environment.DEBUG) {
                ex.printStackTrace(Environment.err());
            }
            emcalTemp = null;
            JOptionPane.showMessageDialog(this, "There was an error while initializing calculation parameters:\n" + ex.getClass().getSimpleName() + (ex.getMessage() != null ? ": " + ex.getMessage() : ".") + "\nPlease reopen the model, data and try parameter learning again.", "Error on initializing paramater learning", JOptionPane.ERROR_MESSAGE);
        } finally {
            if (emcalTemp == null) {
                emcal = null;
                return null;
            } else {
                return emcalTemp;
            }
        }
    }

    /**
     * Trigger close sequence for the dialog.
     *
     * @param evt ActionEvent
     */
    private void exitButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exitButtonActionPerformed
        close();
    }//GEN-LAST:event_exitButtonActionPerformed

    /**
     * If the hint next to the load data button is clicked show dialog with
     * important hints about the data and data format.
     *
     * @param evt MouseEvent
     */
    private void hintLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_hintLabelMouseClicked
        WrappedDialog.showMessageDialog(this, "Data need to be in the \"csv\" format with column headings matching model variable names and values matching model variable states.<br/>"
                + "To generate an example dataset for the current model use the button \"" + generateExamplesButton.getText() + "\".", "Data format hint", JOptionPane.INFORMATION_MESSAGE);
    }//GEN-LAST:event_hintLabelMouseClicked

    /**
     * Load data from file.
     *
     * @param evt ActionEvent
     */
    private void loadDataButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loadDataButtonActionPerformed

        /*check if delimeter text field is not empty in which case display hint and return*/
        String valueDelimeter = delimeterTextField.getText();
        if ("".equals(valueDelimeter)) {
            JOptionPane.showMessageDialog(this, "Thie field \"Values separated by\" cannot be empty.\nBefore loading the data please enter a character or set of characters that is used to separate values in the dataset.", "Empty values delimeter field", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if ("\\t".equals(valueDelimeter)) {
            valueDelimeter = "\t";
        }
        
        /*check if the value delimeter is the same as missing value place holder*/
        if (missingDataTextField.getText().equals(valueDelimeter)) {
            JOptionPane.showMessageDialog(this, "The fields \"Missing data points encoded as\" and \"Values separated by\" are the same.\nBefore loading the data please provide their contents so that they differ from another.", "Error in settings fields", JOptionPane.ERROR_MESSAGE);
            return;
        }

        //open file chooser dialog that allows user to select file containing data set
        //select "directory" of previously saved files from Minervaproperties
        JFileChooser loadData = new JFileChooser(MinervaProperties.getProperty("uk.co.weltevik.miverva.learningDir", Environment.VALSAFEN_HOME_DIRECTORY));
        loadData.setFileFilter(null);
        loadData.setFileFilter(new FileNameExtensionFilter("Data files (*.csv)", "csv"));

        if (loadData.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            this.dataFile = loadData.getSelectedFile();
            this.data = null;       //data follows new model, it is wrong to wait for calculation dialog to close before freeing memory
            this.emcal = null;      //data follows new emcal, it is wrong to wait for calculation dialog to close before freeing memory
            //the first part is to load data in a background thread
            final Data.DataInitialiser initialiser = Data.getDataInitialiser(this.dataFile.toString(), missingDataTextField.getText(), valueDelimeter);
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws IOException, EMLearningException {
                    /*create progress dialog for loading*/
                    final ProgressBarDialog pbd = new ProgressBarDialog("Loading the data", true, EMDialog.this);
                    pbd.setProgressable(initialiser);
                    /*start waiter thread that will start progress bar only if data initialisation takes too long*/
                    new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws EMLearningException {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                                return null;
                            }
                            return null;
                        }

                        @Override
                        protected void done() {
                            if (!initialiser.isProgressableTaskDone()) {
                                pbd.startProgress(500);

                            }
                        }
                    }.execute();
                    initialiser.initializeData();
                    pbd.setKillDialog(true);
                    EMDialog.this.data = initialiser.getData();
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        /*get the result from background thread*/
                        get();

                        if (EMDialog.this.data == null) {
                            return;
                        }
                        if (EMDialog.this.data.hasEmptyValues()) {
                            if (JOptionPane.showConfirmDialog(EMDialog.this,
                                                              "'" + EMDialog.this.data.missingType + "' has been selected to encode a missing value, but the data file contains empty strings as values. "
                                                              + "Do you want to continue?"
                                                              + "\nChoosing 'Yes' will treat empty strings as missing values. "
                                                              + "Choosing 'No' will abort loading data. ",
                                                              "Empty values found in dataset",
                                                              JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                                EMDialog.this.data = null;
                                return;
                            } else {
                                EMDialog.this.data.setEmptyValuesAsMissing();
                            }
                        }
                        if (EMDialog.this.data.getsampleSize() == 0) {
                            EMDialog.this.data = null;
                            JOptionPane.showMessageDialog(EMDialog.this, "Learning cannot proceed because the data file does not contain valid rows with data.\nPlease check the contents of the data file.", "Error in data file", JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        //check each node against data to get reasons why they should be fixed permanently
                        permanentlyUnalteredNodesReasons.clear();
                        nodesUnalteredIDs.clear();
                        boolean allNodesAreMissing = true;
                        for (ExtendedNode en : (List<ExtendedNode>) EMDialog.this.ebn.getExtendedNodes()) {
                            boolean existsInData = EMDialog.this.data.dataVariables.contains(en.getConnNodeId());
                            boolean sbpu = EMCal.shouldBePermanentlyUnaltered(EMDialog.this.ebn, en, permanentlyUnalteredNodesReasons);
                            if (!sbpu && !existsInData) {
                                EMCal.addReason(permanentlyUnalteredNodesReasons, en.getConnNodeId(), "Missing from data.");
                            }
                            if (existsInData) {
                                allNodesAreMissing = false;
                            }
                        }
                        nodesUnalteredIDs.addAll(permanentlyUnalteredNodesReasons.keySet());
                        
                        if (allNodesAreMissing) {
                            JOptionPane.showMessageDialog(EMDialog.this, "The data file does not seem to contain valid variable names.\nPlease note that the first row in the data file must be variable names only.", "Error in data file", JOptionPane.ERROR_MESSAGE);
                            return;        //break procedure
                        }

                        try {
                            displayDataSummary(EMDialog.this.data);
                        } catch (Exception ex) {
                        }

                        //re-instantiate emcal object
                        EMDialog.this.emcal = createBasicEMCalObject();
                    } catch (Exception ex) {
                        if (Environment.DEBUG) {
                            ex.printStackTrace(Environment.err());
                        }
                        if (ex.getCause() instanceof EMLearningException) {
                            JOptionPane.showMessageDialog(EMDialog.this, "The data was not loaded from file:\n" + ex.getCause().getMessage() + "\nPlease check if the file contains data in the correct format.", "Error while loading data from file", JOptionPane.ERROR_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(EMDialog.this, "The data was not loaded from file.\nPlease check if the file contains data in the correct format.", "Error while loading data from file", JOptionPane.ERROR_MESSAGE);
                        }
                    } finally {
                        refreshGui();
                        MinervaProperties.setProperty("uk.co.weltevik.miverva.learningDir", EMDialog.this.dataFile.getPath());
                        try {
                            MinervaProperties.storeProperties();
                        } catch (Exception ex1) {
                        }
                    }
                    if (EMDialog.this.emcal != null && !EMDialog.this.permanentlyUnalteredNodesReasons.isEmpty()) {
                        final String message = String.format("The following nodes will not be affected by learning process.\nPlease open `Incorporate Expert Judgement` dialog for further details:\n%s",
                                                             StringUtils.join(EMDialog.this.permanentlyUnalteredNodesReasons.keySet(), ", "));
                        JOptionPane.showMessageDialog(EMDialog.this, JOptionMessageHandler.wrapHTMLMessage(message, 300), "Variables in dataset do not match the model", JOptionPane.WARNING_MESSAGE);
                    }
                }
            }.execute();
        }
    }//GEN-LAST:event_loadDataButtonActionPerformed

    /**
     * Display information about data to be used in learning process.
     *
     * @param data Data
     */
    private void displayDataSummary(Data data) {
        DataSummaryDialog dsd = new DataSummaryDialog(null, true, data, ebn);
        dsd.setVisible(true);
    }

    /**
     * Generate an example data file.
     *
     * @param evt ActionEvent
     */
    private void generateExamplesButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_generateExamplesButtonActionPerformed

        if (!anyNodeAvailableForLearning(true)) {
            String message = "Example data file cannot be generated because selected risk object does not contain any nodes that can be learnt from data using the current algorithm.";
            message = JOptionMessageHandler.wrapHTMLMessage(message, 400);
            JOptionPane.showMessageDialog(this, message, "Unable to generate example data file", JOptionPane.ERROR_MESSAGE);
            return;
        }

        SampleDataGenerator generator = new SampleDataGenerator();
        List sampleData = generator.generateDataForEBN(ebn, numberOfDataSamplesToGenerate, true, new ArrayList<String>(permanentlyUnalteredNodesReasons.keySet()));

        boolean saved = false;

        for (int i = 0; i < 10; i++) {
            saved = true;
            try {
                //open file chooser dialog that allows user to select file containing data set
                //select directory of previously saved files from Minervaproperties
                JFileChooser saveDataDialog = new JFileChooser(MinervaProperties.getProperty("uk.co.weltevik.miverva.learningDir", Environment.VALSAFEN_HOME_DIRECTORY));
                saveDataDialog.setFileFilter(null); //remove all filters
                saveDataDialog.setFileFilter(new FileNameExtensionFilter("Data files (*.csv)", "csv"));

                if (saveDataDialog.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                //rename file if it does not end with extension
                this.dataFile = saveDataDialog.getSelectedFile();
                if (!dataFile.getName().toLowerCase().endsWith(".csv")) {
                    dataFile = new File(dataFile.getPath() + ".csv");
                }

                //check if such a file exists therefore confirm user decision to overwrite it
                if (this.dataFile.exists()) {
                    int response = JOptionPane.showConfirmDialog(null,
                                                                 "Overwrite existing file?", "Confirm Overwrite",
                                                                 JOptionPane.OK_CANCEL_OPTION,
                                                                 JOptionPane.QUESTION_MESSAGE);
                    if (response != JOptionPane.OK_OPTION) {
                        continue;
                    }
                }

                MinervaProperties.setProperty("uk.co.weltevik.miverva.learningDir", dataFile.getParentFile().getPath());
                MinervaProperties.storeProperties();

                try (CSVWriter writer = new CSVWriter(new BufferedWriter(new FileWriter(dataFile)), ',', '\u0000')) {
                    //write all rows
                    writer.writeAll(sampleData);
                } catch (IOException ex) {
                    throw ex;
                }

            } catch (Exception ex) {

                saved = false;
                JOptionPane.showMessageDialog(this, ex.getMessage().replaceFirst("^[a-zA-Z \\.0-9-]+:\\s+", ""), "Error saving file", JOptionPane.ERROR_MESSAGE);
                if (Environment.DEBUG) {
                    ex.printStackTrace(Environment.err());
                }
            }
            if (saved) {
                break;
            }
        }
    }//GEN-LAST:event_generateExamplesButtonActionPerformed

    /**
     * Hint associated with maximum number EM of iterations.
     *
     * @param evt MouseEvent
     */
    private void hintNumIterationsLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_hintNumIterationsLabelMouseClicked
        WrappedDialog.showMessageDialog(this, hintNumIterations, "Maximum Number of Iterations", JOptionPane.INFORMATION_MESSAGE);
    }//GEN-LAST:event_hintNumIterationsLabelMouseClicked

    /**
     * Hint associated with EM convergence threshold.
     *
     * @param evt MouseEvent
     */
    private void hintConvergenceThresholdLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_hintConvergenceThresholdLabelMouseClicked
        WrappedDialog.showMessageDialog(this, hintConvergenceThreshold, "Convergence Threshold", JOptionPane.INFORMATION_MESSAGE);
    }//GEN-LAST:event_hintConvergenceThresholdLabelMouseClicked

    /**
     * Open the expert judgement settings dialog in which the user selects the
     * nodes that are to be kept fixed during learning.
     *
     * @param evt ActionEvent
     */
    private void incorporateExpertJudgementButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_incorporateExpertJudgementButtonActionPerformed

        if (emcal == null) {
            return;     //cannot select a node if there is no emcal object
        }
        ExpertJudgementSettingsDialog ejsDialog = new ExpertJudgementSettingsDialog(null, true, permanentlyUnalteredNodesReasons);
        this.fixedNodes = ejsDialog.setup(this.ebn, this.ebn.getExtendedNodes(), data.getsampleSize());
        refreshGui();
    }//GEN-LAST:event_incorporateExpertJudgementButtonActionPerformed

    /**
     * Run when the form becomes visible.
     *
     * @param evt ComponentEvent
     */
    private void formComponentShown(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentShown
        if (defaultBN != null) {
            jComboBoxExtendedBNSelector.setSelectedItem(defaultBN);
        } else {
            jComboBoxExtendedBNSelector.setSelectedIndex(0);
        }
    }//GEN-LAST:event_formComponentShown

    /**
     * Perform additional initialisation.
     */
    private void additionalInit() {

        /*set icon*/
        try {
            this.setIconImage(java.awt.Toolkit.getDefaultToolkit().createImage(getClass().getResource(iconImageName)));
        } catch (Exception ex) {
        }

        /*calculate and set main window dimensions to elements*/
        calculateScreenDimensions();

        /*set up tmp dir*/
        File f = new File(System.getProperty("java.io.tmpdir"));
        try {
            System.setProperty("java.io.tmpdir", f.getCanonicalPath() + System.getProperty("file.separator"));
        } catch (IOException ex) {
        }
    }

    /**
     * Calculate and set screen dimensions.
     */
    private void calculateScreenDimensions() {
        Dimension dim = this.getPreferredSize();
        this.setMinimumSize(dim);
    }

    /**
     * Setup external control of dialog.
     *
     * @param mmf MinervaMainFrame
     * @param model Model
     * @param modelFileName String model file path
     * @param tempFileName String temporary file path
     * @return the model with learnt parameters, or null in the following
     * situations:
     * <br>-any EMCal object method produces exception,
     * <br>-EM dialog is terminated,
     * <br>-EM is launched but terminated on error,
     * <br>-model is null.
     */
    public Model setup(MinervaMainFrame mmf, Model model, String modelFileName, String tempFileName) {
        return setup(mmf, model, modelFileName, tempFileName, null);
    }

    /**
     * Setup external control of dialog.
     *
     * @param mmf MinervaMainFrame
     * @param model Model
     * @param modelFileName String model file path
     * @param tempFileName String temporary file path
     * @param currentEbnId model ID to be currently selected
     * @return the model with learnt parameters, or null in the following
     * situations:
     * <br>-any EMCal object method produces exception,
     * <br>-EM dialog is terminated,
     * <br>-EM is launched but terminated on error,
     * <br>-model is null.
     */
    public Model setup(MinervaMainFrame mmf, Model model, String modelFileName, String tempFileName, int currentEbnId) {
        ExtendedBN ebnTemp = null;
        try {
            ebnTemp = model.getExtendedBN(currentEbnId);
        } catch (ExtendedBNNotFoundException ex) {
        }
        return setup(mmf, model, modelFileName, tempFileName, ebnTemp);
    }

    /**
     * Method to setup the dialog for parameter learning.
     *
     * @param mmf MinervaMainFrame
     * @param model Model
     * @param modelFileName String
     * @param tempFileName String
     * @param currentEBN model that user should be notified on being current
     * @return Model whose updated (i.e. learnt) parameters are set to be saved
     * (returns null in the situations listed in setup(mmf, model, modelFileName
     * tempFileName) method.
     * <br>
     * <br>Note that selecting current model does not imply that this model will
     * be used for learning as it depends on what risk object has been selected
     */
    private Model setup(MinervaMainFrame mmf, Model model, String modelFileName, String tempFileName, ExtendedBN currentEBN) {
        this.mmf = mmf;
        this.model = model;
        this.modelFileName = modelFileName == null ? "" : modelFileName;
        this.tempfile = tempFileName;
        final String suppressMessagesOriginal = Model.suppressMessages;
        Model.suppressMessages = "none";            //show only important messages
        ExtendedBNList ebnList = this.model.getExtendedBNList();
        /*reset list of available objects and add all components*/
        this.extendedBNs.removeAllElements();
        for (int i = 0; i < ebnList.size(); i++) {
            this.extendedBNs.addElement(ebnList.getExtendedBNAtIndex(i));
        }
        jComboBoxExtendedBNSelector.setSelectedIndex(-1);
        jComboBoxExtendedBNSelector.addActionListener(this);
        if (this.extendedBNs.getSize() > 0) {   //don't launch dialog if model does not contain any risk objects
            this.defaultBN = currentEBN;
            refreshGui();
            this.setVisible(true);
        } else {
            JOptionPane.showMessageDialog(this, "Learning cannot be performed because the model does not contain any risk objects.", "No risk object", JOptionPane.ERROR_MESSAGE);
        }
        Model.suppressMessages = suppressMessagesOriginal;
        Model.BINARY_FACTORIZATION = true;
        /*return null if some of the caluation steps had problems*/
        return (emcal == null || emcal.lastCalculationNotCompleted) ? null : this.model;
    }

    /**
     * Currently this method handles only events triggered by jComboBox in which
     * risk object is selected.
     *
     * @param e ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jComboBoxExtendedBNSelector) {
            if (this.ebn == jComboBoxExtendedBNSelector.getSelectedItem()) {
                return;     //do not launch anything is the same object has been selected
            }

            this.ebn = (ExtendedBN) jComboBoxExtendedBNSelector.getSelectedItem();
            this.data = null;       //data follows risk object, it is wrong to wait for calculation window to close before freeing memory
            this.emcal = null;
            
            // check if there are any nodes of unsupported type (sample ranked nodes or disccrete reals)
            final List<ExtendedNode> rankedNodes = this.ebn.getNodesOfType(RankedEN.class);
            final List<ExtendedNode> discreteRealNodes = this.ebn.getNodesOfType(DiscreteRealEN.class);
            if (rankedNodes.isEmpty() && discreteRealNodes.isEmpty()) {

                if (this.ebn.getSimulationNodes().isEmpty()) {
                    this.emConvergenceThresholdSpinner.setValue(1E-6);
                    this.emIterationsSpinner.setValue(50);
                } else {
                    this.emConvergenceThresholdSpinner.setValue(0.01);
                    this.emIterationsSpinner.setValue(30);
                }

                this.loadDataButton.setEnabled(true);
                this.generateExamplesButton.setEnabled(true);

                //also decide here whether any of the nodes should be set as permanently unaltered
                this.permanentlyUnalteredNodesReasons.clear();
                this.nodesUnalteredIDs.clear();
                this.nodesUnalteredIDsModelReasons.clear();
                for (ExtendedNode en : (List<ExtendedNode>) EMDialog.this.ebn.getExtendedNodes()) {
                    EMCal.shouldBePermanentlyUnaltered(EMDialog.this.ebn, en, permanentlyUnalteredNodesReasons);
                }
                this.nodesUnalteredIDs.addAll(permanentlyUnalteredNodesReasons.keySet());
                this.nodesUnalteredIDsModelReasons.addAll(this.nodesUnalteredIDs);
                if (this.ebn.getExtendedNodes().size() > this.nodesUnalteredIDs.size()) {
                    this.nonSimulation = this.ebn.getContinuousNonSimulationNodes();
                }

                // Run background task to check if the model uses binary factorisation
                runCheckBinaryFactorisationTask();

            } else {
            	loadDataButton.setEnabled(false);
                generateExamplesButton.setEnabled(false);
                
            	String message = "Learning from data cannot proceed because the current version does not support models containing "
            			+ "ranked or discrete real nodes.";
            	message += "\nIf you still want to learn from data for these nodes then you need to redefine the node type as 'labelled'\n"
            			+ "as this will retain the same state names and allow learning from the data.";
                
 
            	if (!rankedNodes.isEmpty()) {
                    if (rankedNodes.size() <= 5) {
                        message += String.format("\n\nRanked nodes present in the model are:\n%s.",
                                rankedNodes.stream().map(node -> String.format("%s [%s]", node.getName().getShortDescription(), node.getConnNodeId())).
                                reduce((acc, item) -> acc + ",\n" + item).get());
                    } else {
                        message += String.format("\n\nThere are %d ranked nodes in the model.", rankedNodes.size());
                    }
                }
                if (!discreteRealNodes.isEmpty()) {
                    if (discreteRealNodes.size() <= 5) {
                        message += String.format("\n\nDiscrete real nodes present in the model are:\n%s.",
                                discreteRealNodes.stream().map(node -> String.format("%s [%s]", node.getName().getShortDescription(), node.getConnNodeId())).
                                reduce((acc, item) -> acc + ",\n" + item).get());
                    } else {
                        message += String.format("\n\nThere are %d discrete real nodes in the model.", discreteRealNodes.size());
                    }

                }

                if (this.isVisible()) {
                    JOptionPane.showMessageDialog(this, message, "Learning problem", JOptionPane.ERROR_MESSAGE);
                } else {
                    this.pendingErrorMessage = message;
                }
            }
            refreshGui();       //Note: code above does not enable the Run button, that is handled by refreshGUI
        }

    }
    
    /**
     * Start background process to check if the current model uses binary factorisation.
     */
    private void runCheckBinaryFactorisationTask() {
        CheckBinaryFactorisationTask bfTask = new CheckBinaryFactorisationTask();
        final ProgressBarDialog pbd = new ProgressBarDialog("Checking the model", true, EMDialog.this);
        pbd.setProgressable(bfTask);
        // First task starts progressbar after 1 sec only if the check is still running
        // To prevent flashing progress bar at fast model initialisation process
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws EMLearningException {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    return null;
                } finally {
                    if (!bfTask.isProgressableTaskDone()) {
                        pbd.startProgress(500);                        
                    } 
                }
                return null;
            }
            
            @Override
            protected void done() {
            }
        }.execute();
        
        // Main task
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws EMLearningException {
                EMDialog.this.binaryFactorisation = ! bfTask.checkBinaryFactorisation(EMDialog.this.model, EMDialog.this.ebn, this);
                return null;
            }
            
            @Override
            protected void done() {
                try {
                    get();
                    if (EMDialog.this.binaryFactorisation) { 
                        Model.BINARY_FACTORIZATION = true;
                    } else {
                        JOptionPane.showMessageDialog(EMDialog.this, "Learning may take longer due to some simulation nodes having more than 2 parents.", "Learning from data", JOptionPane.WARNING_MESSAGE);
                        Model.BINARY_FACTORIZATION = false;
                    }
                } catch (InterruptedException | CancellationException ex) {
                    EMDialog.this.close();
                } catch (ExecutionException ex) {
                    JOptionPane.showMessageDialog(EMDialog.this, ex.getMessage(), "Model initialisation failed", JOptionPane.ERROR_MESSAGE);
                    EMDialog.this.close();
                }
            }
        }.execute();
        
    }

    /**
     * Set state of elements of the dialog consistently with the
     * initialisation/data exchange process.
     */
    private void refreshGui() {
        if (data == null) {
            numRowsLabel.setText("-");
            numVarsLabel.setText("-");
        } else {
            numRowsLabel.setText(String.valueOf(data.getsampleSize()));
            numVarsLabel.setText(String.valueOf(data.dataVariables.size()));
        }

        if (emcal == null) {
            incorporateExpertJudgementButton.setEnabled(false);
            runButton.setEnabled(false);
        } else {
            incorporateExpertJudgementButton.setEnabled(true);
            if (data.getCounterColumn() == 0
                    || data.getsampleSize() == 0
                    || !anyNodeAvailableForLearning(false)) {
                runButton.setEnabled(false);
            } else {
                runButton.setEnabled(true);
            }
        }

    }
    
    /**
     * Check if at least one node is available for learning.
     * @param checkOnlyModelRelatedReasons true if only model related reasons for leaving nodes unaltered are to be considered
     * @return True if at least one node can be learnt from data.
     */
    private boolean anyNodeAvailableForLearning(boolean checkOnlyModelRelatedReasons) {
        
        for (ExtendedNode node : (List<ExtendedNode>) ebn.getExtendedNodes()) {
            if (checkOnlyModelRelatedReasons) {
                if (!nodesUnalteredIDsModelReasons.contains(node.getConnNodeId())) {
                    return true;    //true if at least one node will be updated
                }
            } else {
                if (!permanentlyUnalteredNodesReasons.containsKey(node.getConnNodeId())
                        && !fixedNodes.contains(node.getConnNodeId())) {
                    return true;    //true if at least one node will be updated
                }
            }
        }
        return false;
    }

    /**
     * Make main window enabled/disabled.
     *
     * @param enabled boolean: false if main window should become disabled after
     * this method has been called.
     */
    private void setParentsEnabled(final boolean enabled) {
        if(MinervaMainFrame.getInstance() != null){
            MinervaMainFrame.getInstance().setEnabled(enabled);
        }
    }

    /**
     * Execute tasks that should be undertaken before the GUI goes off. Set
     * elements of the main form to enabled.
     *
     */
    public void close() {
        setParentsEnabled(true);
        dispose();
        Model.EM_ON = false;
        EMCal.impJT_ON = false;
    }
    
    /**
     * Inner task used to check if the current model uses binary factorisation.
     * Implements Progressable so that it can be used with ProgressBarDialog.
     */
    private class CheckBinaryFactorisationTask implements Progressable {
        
        private int progress;
        private SwingWorker worker;
        
        /*Main body of the task; returns true if a node requiring non-binary factorisation is found */
        private boolean checkBinaryFactorisation(Model model, ExtendedBN ebn, SwingWorker worker) throws EMLearningException {
            
            this.worker = worker;
            boolean bfModel = false;
            boolean initError = false;
            Exception thisException = null;
            try {
                
                // Check whether the model uses binary factorisation
                for (ExtendedNode node : (List<ExtendedNode>) ebn.getExtendedNodes()) {
                    //Checking if the model uses binary factorisation
                    int PCount = ebn.getConParentsNumber(node);  //nomber of parents - used to check for binary representation

                    int DDcount = 0;
                    if (PCount > 2) {
                        List ppnodes = ebn.getParentNodes(node);
                        for (int p = 0; p < ppnodes.size(); p++) {
                            ExtendedNode pnode = (ExtendedNode) ppnodes.get(p);
                            if (pnode instanceof ContinuousEN
                                    && (((ContinuousEN) pnode).isDynamicallyDiscretisable() || ((ContinuousEN) pnode).isConnectableInputNode())) {
                                DDcount++;
                            }
                        }
                    }
                    if (node instanceof ContinuousEN && DDcount > 2 && (node.getExpression() != null || ((node.getPartitionedExpressions() != null) && (PCount > 2))) && !(node instanceof RankedEN) && ((ContinuousEN) node).isDynamicallyDiscretisable()
                            && node.getFunctionMode() != 2 && !((ContinuousEN) node).checkExpressionToDetectComplexFunction()) {
                        bfModel = true;
                        break;
                    }
                }
            } catch (Exception ex) {
                if (Environment.DEBUG) {
                    ex.printStackTrace(Environment.err());
                    initError = true;
                    thisException = ex;
                }
            }
            if (initError) {
                throw new EMLearningException("Failed to initialise model for learning. Please save the model, close it and open again.", thisException);
            }
            progress = 100;
            return bfModel;
        }

        @Override
        public int getCurrentProgress() {
            return this.progress;
        }

        @Override
        public int getLengthOfProgressableTask() {
            return 100;
        }

        @Override
        public void terminateProgressableTask() {
            worker.cancel(true);
        }

        @Override
        public boolean isProgressableTaskDone() {
            return this.progress == 100;
        }

        @Override
        public void resetProgressableTask() {
            this.progress = 0;
        }
        
    }
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JPanel dataButtonsLeftPanel;
    private javax.swing.JPanel dataButtonsPanel;
    private javax.swing.JPanel dataButtonsRightPanel;
    private javax.swing.JPanel dataInfoLeftPanel;
    private javax.swing.JPanel dataInfoPanel;
    private javax.swing.JPanel dataInfoRightPanel;
    private javax.swing.JPanel dataPanel;
    private javax.swing.JLabel delimeterLabel;
    private javax.swing.JTextField delimeterTextField;
    private javax.swing.JPanel eBNSelPanel;
    private javax.swing.JSpinner emConvergenceThresholdSpinner;
    private javax.swing.JSpinner emIterationsSpinner;
    private javax.swing.JPanel emSettingsContentsPanel;
    private javax.swing.JPanel emSettingsPanel;
    private javax.swing.JButton exitButton;
    private javax.swing.JPanel expertJudgementPanel;
    private javax.swing.JButton generateExamplesButton;
    private javax.swing.JLabel hintConvergenceThresholdLabel;
    private javax.swing.JLabel hintLabel;
    private javax.swing.JLabel hintNumIterationsLabel;
    private javax.swing.JButton incorporateExpertJudgementButton;
    private javax.swing.JComboBox jComboBoxExtendedBNSelector;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JButton loadDataButton;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JTextField missingDataTextField;
    private javax.swing.JLabel numRowsLabel;
    private javax.swing.JLabel numVarsLabel;
    private javax.swing.JButton runButton;
    private javax.swing.JPanel selectionsPanel;
    private javax.swing.JPanel titlePanel;
    private org.jdesktop.beansbinding.BindingGroup bindingGroup;
    // End of variables declaration//GEN-END:variables
}

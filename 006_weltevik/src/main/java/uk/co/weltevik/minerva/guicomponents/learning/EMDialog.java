/*
 * Builds and drives a Swing dialog that learns the probability tables of one Bayesian network in a
 * model from a delimited data file. setup fills the network selector and shows the dialog;
 * choosing a network in actionPerformed resets the data, records which nodes cannot be learnt and
 * runs a background check, and loading a file parses it on a SwingWorker before
 * createBasicEMCalObject builds the EMCal engine. Run executes calculateEM on its own thread,
 * pushes the learnt model back into the main frame and closes. refreshGui enables buttons from the
 * shared fields data, emcal, ebn and the unaltered-node collections, while static flags on Model
 * and EMCal are set on entry and cleared in close.
 */
package uk.co.weltevik.minerva.guicomponents.learning;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang3.StringUtils;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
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
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentDataVsModelStatesException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentDataVsModelVariablesException;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.EM.Data;
import uk.co.weltevik.minerva.util.EM.EMCal;
import uk.co.weltevik.minerva.util.EM.EMLearningException;
import uk.co.weltevik.minerva.util.io.CSVWriter;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.SampleDataGenerator;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Modal learning dialog that is also the ActionListener for its own network selector; setup
 * registers it, so choosing a different network always passes through actionPerformed.
 */
public class EMDialog
extends JDialog
implements ActionListener
{
  /**
   * Anonymous SwingWorker classes use this reference to reach the dialog, because inside them
   * "this" is the worker itself.
   */
  private final EMDialog self = this;
  /**
   * Learning engine for the current network and data. It is null until both are present and valid,
   * and it is reset to null whenever either changes; refreshGui enables Run and expert judgement
   * only while it is set.
   */
  private EMCal emcal;
  /**
   * Classpath resource for the window icon, loaded in additionalInit, where a failed load is
   * ignored.
   */
  private final String iconImageName = "/uk/co/weltevik/minerva/guicomponents/learning/images/emicon.jpg";
  /**
   * Shared question-mark icon scaled to 15x15 pixels for the hints beside the two learning-setting
   * spinners.
   */
  private final ImageIcon hintIconSmall = new javax.swing.ImageIcon(uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogPluginGC.questionIcon
		.getImage()
		.getScaledInstance(15, 15, java.awt.Image.SCALE_AREA_AVERAGING));
  /**
   * The same question-mark icon scaled to 20x20 pixels for the hint next to the data loading
   * button.
   */
  private final ImageIcon hintIconMedium = new javax.swing.ImageIcon(uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogPluginGC.questionIcon
		.getImage()
		.getScaledInstance(20, 20, java.awt.Image.SCALE_AREA_AVERAGING));

  private java.awt.Image icon;
  private Model model;
  /**
   * Path handed to the main frame when the model is refreshed; it is deleted after a run that
   * completes, and a missing file is ignored.
   */
  private String tempfile;
  /**
   * Backing model of the network selector. setup refills it from the model's network list, so the
   * combo box shows exactly those networks.
   */
  private final DefaultComboBoxModel<ExtendedBN> extendedBNs = new DefaultComboBoxModel<>();
  /**
   * Network chosen in the selector. Only actionPerformed assigns it, and data and emcal are
   * cleared every time it changes.
   */
  private ExtendedBN ebn;
  /**
   * Parsed dataset. It is null before a load, after a failed or declined load, and after the
   * selected network changes.
   */
  private Data data;

  /**
   * Last file chosen either for loading data or for saving example data; its path is stored as the
   * learning directory property.
   */
  private File dataFile;
  /**
   * Used twice by generateExamplesButtonActionPerformed: as the row count passed to the sample
   * generator and as the number of save attempts.
   */
  private final int numberOfDataSamplesToGenerate = 10;

  /**
   * Model file name passed on to EMCal and to the main frame refresh; setup stores an empty string
   * instead of null.
   */
  private String modelFileName;
  private MinervaMainFrame mmf;
  /**
   * HTML fragment (its line breaks are <br> tags) shown by the iterations hint icon through
   * WrappedDialog.
   */
  private final String hintNumIterations = "Maximum number of iterations is the number of times the whole data file will be used to learn the model parameters.<br>"
		                                     + "It is possible that the EM algorithm will run fewer iterations if the convergence threshold is satisfied earlier.<br>"
		                                     + "Allowed range is from 1 to 50.";
  /**
   * HTML fragment shown by the convergence threshold hint icon.
   */
  private final String hintConvergenceThreshold = "Convergence threshold is the difference between the expected log-likelihood of current and previous iterations.<br>"
		                                            + "The algorithm continues until it either converges or the maximum number of iterations is reached.";
  /**
   * Node IDs the user chose to keep fixed in the expert judgement dialog. They are handed to emcal
   * before a run and make anyNodeAvailableForLearning skip those nodes.
   */
  private List<String> fixedNodes = new ArrayList<>();
  /**
   * Snapshot of MinervaMainFrame.checker taken in the constructor just before the static field is
   * cleared.
   */
  final String mmf_checker;

  /**
   * Maps each node ID that learning will not change to its reason text. Model-based reasons come
   * from EMCal.shouldBePermanentlyUnaltered, and loading data adds "Missing from data." for other
   * nodes absent from the file; the keys drive warnings, example generation and the expert
   * judgement dialog.
   */
  private final HashMap<String, String> permanentlyUnalteredNodesReasons = new HashMap<>();
  /**
   * Copy of the keys of permanentlyUnalteredNodesReasons, passed to the EMCal constructor as the
   * nodes it must leave unaltered.
   */
  private final List<String> nodesUnalteredIDs = new ArrayList<>();
  /**
   * Node IDs excluded for model reasons only, captured when a network is selected and not extended
   * by data loading, so example data can be generated before any file is loaded.
   */
  private final List<String> nodesUnalteredIDsModelReasons = new ArrayList<>();
  /**
   * Continuous non-simulation nodes of the selected network; createBasicEMCalObject appends their
   * IDs to the engine's permanently fixed set.
   */
  private List<ExtendedNode> nonSimulation = new ArrayList<>();
  /**
   * Holds the unsupported-node message when a network is selected while the dialog is not yet
   * visible, where showing a dialog box would appear before the form.
   */
  private String pendingErrorMessage;
  /**
   * Network to preselect when the dialog is first shown; null means the first entry is selected.
   */
  private ExtendedBN defaultBN;
  /**
   * Result of the binary factorisation check, passed to the EMCal constructor. It starts true and
   * runCheckBinaryFactorisationTask overwrites it for each selected network.
   */
  private boolean binaryFactorisation = true;
  private javax.swing.JButton exitButton;
  private javax.swing.JLabel hintConvergenceThresholdLabel;
  private javax.swing.JLabel hintLabel;
  private javax.swing.JLabel hintNumIterationsLabel;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel10;
  private javax.swing.JLabel jLabel11;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JLabel jLabel5;
  private javax.swing.JLabel jLabel6;
  private javax.swing.JLabel jLabel8;
  private javax.swing.JButton loadDataButton;
  private javax.swing.JLabel numRowsLabel;
  private javax.swing.JLabel numVarsLabel;
  private javax.swing.JButton runButton;
  private javax.swing.JTextField missingDataTextField;
  private JTextField delimeterTextField;
  private javax.swing.JPanel bottomPanel;
  private javax.swing.JPanel dataButtonsLeftPanel;
  private javax.swing.JPanel dataButtonsPanel;
  private javax.swing.JPanel dataButtonsRightPanel;
  private javax.swing.JPanel dataInfoLeftPanel;
  private javax.swing.JPanel dataInfoPanel;
  private javax.swing.JPanel dataInfoRightPanel;
  private javax.swing.JPanel dataPanel;
  private JLabel delimeterLabel;
  private javax.swing.JPanel eBNSelPanel;
  private javax.swing.JSpinner emConvergenceThresholdSpinner;
  private javax.swing.JSpinner emIterationsSpinner;
  private javax.swing.JPanel emSettingsContentsPanel;
  private javax.swing.JPanel emSettingsPanel;
  private javax.swing.JPanel expertJudgementPanel;
  private javax.swing.JButton generateExamplesButton;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JPanel jPanel2;
  private javax.swing.JPanel jPanel3;
  private javax.swing.JPanel mainPanel;
  private javax.swing.JPanel selectionsPanel;
  private javax.swing.JPanel titlePanel;
  private javax.swing.JButton incorporateExpertJudgementButton;
  private javax.swing.JComboBox jComboBoxExtendedBNSelector;
  private org.jdesktop.beansbinding.BindingGroup bindingGroup;

  /**
   * Creates new form EMDialog
   */

  public EMDialog(java.awt.Frame parent, boolean modal)
  {
		// initComponents must run before additionalInit, because additionalInit reads the
		// preferred size that pack computes at the end of initComponents.
		super(parent, modal);
		initComponents();
		additionalInit();
		// The static checker value is copied into the final field and then blanked, so the main
		// frame's field reads empty while this dialog exists.
		mmf_checker = uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame.checker;
		uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame.checker = "";
        
		// set flag that EM is on
		uk.co.weltevik.minerva.model.Model.EM_ON = true;
  }

  /**
   * This method is called from within the constructor to initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is always
   * regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents()
  {

	  // Holds the bean binding that mirrors the dialog title into the heading label; it is
	  // activated by bind() near the end of this method.
	  bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

	  titlePanel = new javax.swing.JPanel();
	  jLabel1 = new javax.swing.JLabel();
	  mainPanel = new javax.swing.JPanel();
	  selectionsPanel = new javax.swing.JPanel();
	  eBNSelPanel = new javax.swing.JPanel();
	  // The combo box is built on the shared extendedBNs model, so the networks added later by
	  // setup appear without touching the widget.
	  jComboBoxExtendedBNSelector = new javax.swing.JComboBox<>(extendedBNs);
	  dataPanel = new javax.swing.JPanel();
	  dataButtonsPanel = new javax.swing.JPanel();
	  dataButtonsLeftPanel = new javax.swing.JPanel();
	  loadDataButton = new javax.swing.JButton();
	  hintLabel = new javax.swing.JLabel();
	  dataButtonsRightPanel = new javax.swing.JPanel();
	  generateExamplesButton = new javax.swing.JButton();
	  dataInfoPanel = new javax.swing.JPanel();
	  dataInfoLeftPanel = new javax.swing.JPanel();
		jLabel5 = new JLabel();
		jLabel8 = new JLabel();
		numRowsLabel = new JLabel();
		numVarsLabel = new JLabel();
		dataInfoRightPanel = new JPanel();
		missingDataTextField = new JTextField();
	  jLabel6 = new JLabel();
		delimeterTextField = new JTextField();
		delimeterLabel = new JLabel();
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
	  jPanel3 = new JPanel();
		jLabel2 = new JLabel();
	  bottomPanel = new javax.swing.JPanel();
	  runButton = new javax.swing.JButton();
	  exitButton = new javax.swing.JButton();

	  // Closing through the window frame only disposes the dialog; the Exit button and the end of
	  // a run go through close(), which also resets the static learning flags.
	  setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	  setTitle("Learning from Data");
	  // When the dialog becomes visible, formComponentShown selects the default network, which
	  // fires the selector's action event and initialises the dialog for that network.
	  addComponentListener(new java.awt.event.ComponentAdapter()
	  {
		  public void componentShown(final java.awt.event.ComponentEvent evt)
		  {
			  formComponentShown(evt);
		  }
	  });
	  // The title, settings and button panels stack vertically in the order they are added below.
	  getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.PAGE_AXIS));

	  jLabel1.setFont(new java.awt.Font("Tahoma", 1, 16)); // NOI18N
	  // A read-write binding copies the dialog title ("Learning from Data") into the large heading
	  // label, so changing the title also changes the heading.
	  org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, this, org.jdesktop.beansbinding.ELProperty.create("${title}"), jLabel1, org.jdesktop.beansbinding.BeanProperty.create("text"));
	  bindingGroup.addBinding(binding);

	  titlePanel.add(jLabel1);

	  getContentPane().add(titlePanel);

	  mainPanel.setMinimumSize(new java.awt.Dimension(510, 280));
	  mainPanel.setName(""); // NOI18N
	  mainPanel.setLayout(new javax.swing.BoxLayout(mainPanel, javax.swing.BoxLayout.Y_AXIS));

	  selectionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5), "Setup", javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.ABOVE_TOP, new java.awt.Font("Tahoma", 1, 14), java.awt.Color.black)); // NOI18N
	  selectionsPanel.setMinimumSize(new java.awt.Dimension(462, 280));
	  selectionsPanel.setLayout(new javax.swing.BoxLayout(selectionsPanel, javax.swing.BoxLayout.PAGE_AXIS));

	  eBNSelPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0), "Select Bayesian Network", javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.ABOVE_TOP, new java.awt.Font("", 1, 12))); // NOI18N
	  // A maximum height of 10 keeps the BoxLayout from stretching the selector panel vertically;
	  // the combo box's own size still governs the panel's height.
	  eBNSelPanel.setMaximumSize(new java.awt.Dimension(2147483647, 10));
	  eBNSelPanel.setLayout(new java.awt.BorderLayout());

	  jComboBoxExtendedBNSelector.setFont(new java.awt.Font("Dialog", 0, 11)); // NOI18N
	  jComboBoxExtendedBNSelector.setForeground(java.awt.Color.black);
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
	  loadDataButton.addActionListener(new java.awt.event.ActionListener()
	  {
		  public void actionPerformed(final java.awt.event.ActionEvent evt)
		  {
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
	  hintLabel.addMouseListener(new java.awt.event.MouseAdapter()
	  {
		  public void mouseClicked(final java.awt.event.MouseEvent evt)
		  {
			  hintLabelMouseClicked(evt);
		  }
	  });
	  dataButtonsLeftPanel.add(hintLabel);

	  dataButtonsPanel.add(dataButtonsLeftPanel);

	  dataButtonsRightPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 0, 5, 0));
	  dataButtonsRightPanel.setLayout(new java.awt.BorderLayout());

	  generateExamplesButton.setText("Generate Example Data File");
	  generateExamplesButton.addActionListener(new java.awt.event.ActionListener()
	  {
		  public void actionPerformed(final java.awt.event.ActionEvent evt)
		  {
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
	  		                                                        .addGroup(dataInfoLeftPanelLayout
	  				                                                        .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	  				                                                        .addComponent(jLabel8)
	  				                                                        .addComponent(jLabel5))
	  		                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
	  		                                                        .addGroup(dataInfoLeftPanelLayout
	  				                                                        .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	  				                                                        .addComponent(numVarsLabel)
	  				                                                        .addComponent(numRowsLabel))
	  		                                                        .addContainerGap(82, Short.MAX_VALUE))
	  );
	  dataInfoLeftPanelLayout.setVerticalGroup(
	  		dataInfoLeftPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	  		                       .addGroup(dataInfoLeftPanelLayout.createSequentialGroup()
	  		                                                        .addGap(10, 10, 10)
	  		                                                        .addGroup(dataInfoLeftPanelLayout
	  				                                                        .createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
	  				                                                        .addComponent(jLabel5)
	  				                                                        .addComponent(numVarsLabel))
	  		                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
	  		                                                        .addGroup(dataInfoLeftPanelLayout
	  				                                                        .createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
	  				                                                        .addComponent(numRowsLabel)
	  				                                                        .addComponent(jLabel8))
	  		                                                        .addContainerGap(-1, Short.MAX_VALUE))
	  );

	  dataInfoPanel.add(dataInfoLeftPanel);

	  // Default token that marks a missing value in the data; loading rejects it if it equals the
	  // delimiter.
	  missingDataTextField.setText("NA");

	  jLabel6.setText("Missing data points encoded as:");

	  // Default delimiter; the loader also accepts the two typed characters backslash and t as a
	  // tab.
	  delimeterTextField.setText(",");

	  delimeterLabel.setText("Values separated by:");

	  javax.swing.GroupLayout dataInfoRightPanelLayout = new javax.swing.GroupLayout(dataInfoRightPanel);
	  dataInfoRightPanel.setLayout(dataInfoRightPanelLayout);
	  dataInfoRightPanelLayout.setHorizontalGroup(
	  		dataInfoRightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	  		                        .addGroup(dataInfoRightPanelLayout.createSequentialGroup()
	  		                                                          .addGroup(dataInfoRightPanelLayout
	  				                                                          .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	  				                                                          .addComponent(jLabel6)
	  				                                                          .addComponent(delimeterLabel))
	  		                                                          .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
	  		                                                          .addGroup(dataInfoRightPanelLayout
	  				                                                          .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	  				                                                          .addComponent(delimeterTextField,
	  						                                                          javax.swing.GroupLayout.DEFAULT_SIZE,
	  						                                                          105, Short.MAX_VALUE)
	  				                                                          .addComponent(missingDataTextField,
	  						                                                          javax.swing.GroupLayout.DEFAULT_SIZE,
	  						                                                          105, Short.MAX_VALUE)))
	  );
	  dataInfoRightPanelLayout.setVerticalGroup(
	  		dataInfoRightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
	  		                        .addGroup(dataInfoRightPanelLayout.createSequentialGroup()
	  		                                                          .addGap(10, 10, 10)
	  		                                                          .addGroup(dataInfoRightPanelLayout
	  				                                                          .createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
	  				                                                          .addComponent(jLabel6)
	  				                                                          .addComponent(missingDataTextField,
	  						                                                          javax.swing.GroupLayout.PREFERRED_SIZE,
	  						                                                          javax.swing.GroupLayout.DEFAULT_SIZE,
	  						                                                          javax.swing.GroupLayout.PREFERRED_SIZE))
	  		                                                          .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
	  		                                                          .addGroup(dataInfoRightPanelLayout
	  				                                                          .createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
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
	  incorporateExpertJudgementButton.addActionListener(new java.awt.event.ActionListener()
	  {
		  public void actionPerformed(final java.awt.event.ActionEvent evt)
		  {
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

	  // Iteration count starts at 30 and may range from 1 to 100 in steps of 1; actionPerformed
	  // overwrites the value when a network is chosen.
	  emIterationsSpinner.setModel(new javax.swing.SpinnerNumberModel(30, 1, 100, 1));
	  emIterationsSpinner.setPreferredSize(new java.awt.Dimension(45, 20));
	  jPanel1.add(emIterationsSpinner);

	  hintNumIterationsLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		hintNumIterationsLabel.setIcon(hintIconSmall);
		hintNumIterationsLabel.setLabelFor(emIterationsSpinner);
	  hintNumIterationsLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
	  hintNumIterationsLabel.setPreferredSize(new java.awt.Dimension(20, 20));
	  hintNumIterationsLabel.addMouseListener(new java.awt.event.MouseAdapter()
	  {
		  public void mouseClicked(final java.awt.event.MouseEvent evt)
		  {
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

	  // Threshold starts at 0.01 with a minimum of 0, no maximum and a step of 0.001; the Double
	  // values keep getValue() returning a Double for the cast in the run handler.
	  emConvergenceThresholdSpinner.setModel(new javax.swing.SpinnerNumberModel(Double.valueOf(0.01d), Double.valueOf(0.0d), null, Double.valueOf(0.001d)));
	  // The editor pattern shows up to six decimal places, so a threshold of 0.001 displays as
	  // 0.001 instead of being rounded to 0.
	  emConvergenceThresholdSpinner.setEditor(new javax.swing.JSpinner.NumberEditor(emConvergenceThresholdSpinner, "0.######"));
	  emConvergenceThresholdSpinner.setPreferredSize(new java.awt.Dimension(80, 20));
	  jPanel2.add(emConvergenceThresholdSpinner);

	  hintConvergenceThresholdLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
	  hintConvergenceThresholdLabel.setIcon(hintIconSmall);
	  hintConvergenceThresholdLabel.setLabelFor(emConvergenceThresholdSpinner);
	  hintConvergenceThresholdLabel.setPreferredSize(new java.awt.Dimension(20, 20));
	  hintConvergenceThresholdLabel.addMouseListener(new java.awt.event.MouseAdapter()
	  {
		  public void mouseClicked(final java.awt.event.MouseEvent evt)
		  {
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
	  runButton.addActionListener(new java.awt.event.ActionListener()
	  {
		  public void actionPerformed(final java.awt.event.ActionEvent evt)
		  {
			  runButtonActionPerformed(evt);
		  }
	  });
	  bottomPanel.add(runButton);

	  exitButton.setText("Exit");
	  exitButton.addActionListener(new java.awt.event.ActionListener()
	  {
		  public void actionPerformed(final java.awt.event.ActionEvent evt)
		  {
			  exitButtonActionPerformed(evt);
		  }
	  });
	  bottomPanel.add(exitButton);

	  getContentPane().add(bottomPanel);

	  // Activates the title binding; it has to follow adding the binding and the creation of the
	  // heading label.
	  bindingGroup.bind();

	  // Sizes the dialog to its contents and centres it on the screen; additionalInit later
	  // re-centres it on the main frame.
	  pack();
	  setLocationRelativeTo(null);
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Starts learning once the model, data and engine are present. It warns about broken
   * expressions, copies the spinner settings into emcal, disables the inputs and runs the
   * calculation on a separate thread, which refreshes the model in the main frame, reports the
   * outcome and always closes the dialog.
   */
  private void runButtonActionPerformed(final java.awt.event.ActionEvent evt)
  {//GEN-FIRST:event_runButtonActionPerformed
	  // The model and data checks show an error, while a missing engine returns silently, because
	  // createBasicEMCalObject has already shown its own message or the user declined.
	  if (this.model == null) {
		  JOptionPane.showMessageDialog(this, ("Calculation cannot start because the the model has not been loaded.\n" +
				                                       "Please load the model first and then start the calculation process."),
		                              "Error on initializing parameter learning", JOptionPane.ERROR_MESSAGE);
		  return;
	  } else if (this.data == null) {
		  JOptionPane.showMessageDialog(this,
		                                "Calculation cannot start because the data to learn the model was not loaded from file.\n" +
				                                "Please load the data first and then start the calculation process.",
		                                "Error on initializing parameter learning", JOptionPane.ERROR_MESSAGE);
		  return;
	  } else if (this.emcal == null) {
		  return;
	  }

	  // When expression checking fails, at most five problems are listed. For example, with 7
	  // problems the text reads "There are 7 problems ..." followed by the first five joined by
	  // line breaks, and learning continues only on an explicit Yes.
	  if (!emcal.checkModelExpressions(ebn)) {
		  String message;
		  if (emcal.expressionProblems.size() <= 5) {
			  message = "There are the following problems with expressions in this Bayesian network:\n" +
			            emcal.expressionProblems.stream().reduce((acc, item) -> acc + "\n" + item).get() + '\n';
		  } else {
			  message = "There are " + emcal.expressionProblems.size() +
			            " problems with expressions in this Bayesian network. The first five problems are the following:\n" +
			            emcal.expressionProblems.subList(0, 5).stream().reduce((acc, item) -> acc + "\n" + item).get() + '\n';
		  }
		  if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, message +
		                                                                    "\nIt is recommended to correct these expressions first and then launch learning." +
		                                                                    "\nWould you like to perform learning despite this problem?",
		                                                              "Problem with expression definition", JOptionPane.YES_NO_OPTION,
		                                                              JOptionPane.WARNING_MESSAGE)) {
			  return;
		  }
	  }

	  // The inputs stay disabled for the rest of the dialog's life, because the run thread always
	  // ends by closing the dialog.
	  runButton.setEnabled(false);
	  jComboBoxExtendedBNSelector.setEnabled(false);
	  generateExamplesButton.setEnabled(false);
	  incorporateExpertJudgementButton.setEnabled(false);

	  // These casts hold because the iterations spinner uses an integer SpinnerNumberModel and the
	  // threshold spinner uses a Double one.
	  emcal.setMaxIterations((Integer) emIterationsSpinner.getValue());
	  emcal.threshold = (Double) emConvergenceThresholdSpinner.getValue();
	  // fixedNodes holds the IDs last returned by the expert judgement dialog, or an empty list if
	  // that dialog was never used.
	  emcal.setFixedNodes(fixedNodes);

	  // Kept true for the whole run and cleared in the finally block only after the temporary file
	  // has been handled.
	  emcal.taskCompletionBlockedExternally = true;

	  // The calculation runs on a plain thread rather than the event thread, so the progress
	  // dialog can repaint; result and error messages are shown from this thread.
	  new Thread(() -> {

		  // The progress dialog polls emcal through the Progressable interface until it is killed
		  // at the end of the finally block.
		  final ProgressBarDialog pbd_ = new ProgressBarDialog("Learning from data", true, this);
		  pbd_.setProgressable(emcal);
		  pbd_.startProgress(500);


		  boolean refreshSuccessful = false;
		  try {
			  try {
				  // An OutOfMemoryError is rewrapped as an Exception carrying advice, so the
				  // generic handler below shows that advice as the message.
				  emcal.calculateEM();
			  } catch (final OutOfMemoryError oom) {
				  throw new Exception("Not enough RAM. Try to remove unnecessary Bayesian networks or reduce network size.", oom);
			  }

			  // The model is pushed back to the main frame only when the calculation was not
			  // stopped. The nptSourceLabels from the learning engine travel with it, and the
			  // refreshed current model is recalculated straight away.
			  if (!emcal.lastCalculationNotCompleted) {
				  refreshSuccessful = this.mmf.refreshModel(this.model, this.modelFileName, this.tempfile, this.ebn.getId(),
				                                            emcal.dem.nptSourceLabels);
				  this.mmf.getCurrentModel().SimulationSettingWarningMessage = false;
				  Model.checkMonitorsOpen = false;
				  this.mmf.getCurrentModel().calculate();
			  }

		  } catch (final EMLearningException ex) {
			  // An EMLearningException also ends the progressable task before its message is
			  // shown.
			  emcal.terminateProgressableTask();
			  JOptionPane.showMessageDialog(this, "Calculation of model probability values from data has been stopped with message:\n" +
			                                      ex.getMessage(),
			                              "Error during parameter learning calculation", JOptionPane.ERROR_MESSAGE);
		  } catch (Throwable ex) {
			  // Any other failure is reported as the exception's simple class name plus ":
			  // message", or plus "." when there is no message, wrapped to a width of 500.
			  JOptionPane.showMessageDialog(this, JOptionMessageHandler
					                                      .wrapHTMLMessage("Calculation of model probability values from data has been stopped with message:\n" +
					                                                       ex.getClass().getSimpleName() +
					                                                       (ex.getMessage() != null ? ": " + ex.getMessage() : "."), 500),
			                              "Error during parameter learning calculation", JOptionPane.ERROR_MESSAGE);
		  } finally {
			  // The temporary model file is deleted only after a completed calculation; a missing
			  // file or any other delete error is ignored.
			  if (!emcal.lastCalculationNotCompleted) {
				  final File f = new File(this.tempfile);
				  try {
					  java.nio.file.Files.delete(f.toPath());
				  } catch (final java.nio.file.NoSuchFileException nsfe) {
					  // do nothing
				  } catch (final Exception ex) {
					  // do nothing
				  }
			  }

			  emcal.taskCompletionBlockedExternally = false;

			  // A success message needs both a completed calculation and a successful refresh;
			  // when EM did not converge, the message also suggests changing the iteration count
			  // or the threshold.
			  if (!emcal.lastCalculationNotCompleted && refreshSuccessful) {
				  if (emcal.isConverged()) {
					  JOptionPane.showMessageDialog(this, "Learning completed, the model now contains the new values and/or expressions.\n",
					                                "Learning completed.", JOptionPane.INFORMATION_MESSAGE);
				  } else {
					  JOptionPane.showMessageDialog(this, "Learning completed, the model now contains the new values and/or expressions.\n" +
					                                      "Note the EM has not converged to the convergence threshold value specified.\n" +
					                                      "You might wish to adjust the number of iterations or choose a different convergence threshold and repeat the learning process.",
					                                "Learning completed.", JOptionPane.INFORMATION_MESSAGE);
				  }
			  }

			  // Reached after success, error or termination alike, so every run ends with the
			  // dialog closed and the static learning flags cleared; the progress dialog is killed
			  // afterwards.
			  close();
			  // close and dispose progress bar dialog
			  pbd_.setKillDialog(true);
		  }
	  }).start();

  }//GEN-LAST:event_runButtonActionPerformed

  /**
   * Builds an EMCal for the current model, network and data, or returns null and clears the emcal
   * field. Every failure shows a message box, and the user can also decline when dataset variables
   * are missing from the model; the caller stores the result in emcal.
   */
  private EMCal createBasicEMCalObject()
  {
	  // All three inputs are needed; a null return leaves the Run and expert judgement buttons
	  // disabled on the next refreshGui.
	  if (this.model == null || ebn == null || data == null) {
		  emcal = null;
		  return null;
	  }

	  EMCal emcalTemp = null;

	  try {
		  // The engine receives the missing-value token typed in the dialog, the unaltered node
		  // IDs collected for this network and data, and the result of the binary factorisation
		  // check.
		  emcalTemp = new EMCal(this.model, this.ebn, data, this.missingDataTextField.getText(), this.modelFileName, nodesUnalteredIDs,
		                        binaryFactorisation);

		  // Each continuous non-simulation node's ID is appended to the engine's permanently fixed
		  // set unless the set already holds that node's string form.
		  for (ExtendedNode node : nonSimulation) {
			  if (!emcalTemp.dem.fixedNodesPermanently.contains(node.toString())) {
				  emcalTemp.dem.fixedNodesPermanently.add(node.getConnNodeId());
			  }
		  }
		  // Variables that are in the dataset but not in the network are listed comma-separated;
		  // answering No discards both the engine and the loaded data, so the user has to load a
		  // file again.
		  if (!emcalTemp.dem.varsInDataNotInModel.isEmpty()) {
			  String message = "The following variables from the dataset have not been found in the model:\n" +
			                   emcalTemp.dem.varsInDataNotInModel.stream().reduce((acc, item) -> acc + ", " + item).get() + ".\n" +
			                   "Would you like to ignore these variables and proceed with learning?\n\n" +
			                   "Selecting \"Yes\" proceeds with learning with above variables being removed.\n" + "Selecting \"No\" aborts learning.";
			  if (JOptionPane.YES_OPTION != JOptionPane
					                                .showConfirmDialog(this, JOptionMessageHandler.wrapHTMLMessage(message, 300),
					                                                   "Variables in dataset do not match the model", JOptionPane.YES_NO_OPTION,
					                                                   JOptionPane.WARNING_MESSAGE)) {
				  emcalTemp = null;
				  this.data = null;
			  }
		  }

	  } catch (final EMLearningException ex) {
		  emcalTemp = null;

		  String errorMessage = "There was an error while initializing calculation parameters:\n" + ex.getMessage() +
		                        "\nPlease solve the problem and try parameter learning again.";

		  errorMessage = JOptionMessageHandler.wrapHTMLMessage(errorMessage, 400);

		  JOptionPane.showMessageDialog(this, errorMessage, "Error on initializing parameter learning", JOptionPane.ERROR_MESSAGE);
	  } catch (final InconsistentDataVsModelVariablesException | InconsistentDataVsModelStatesException e) {
		  emcalTemp = null;
		  JOptionPane.showMessageDialog(this, ((ExtendedBNException) e).getMessage(), "Data do not match the model", JOptionPane.ERROR_MESSAGE);
	  } catch (final ExtendedBNException | CoreBNException | CoreBNInconsistentEvidenceException | PropagationException |
	                 MessagePassingLinkException | PropagationTerminatedException ex) {
		  emcalTemp = null;
		  JOptionPane.showMessageDialog(this,
		                                ("There was an error while initializing calculation parameters.\n" +
				                                "Please reopen the model, data and try parameter learning again."),
		                                "Error on initializing paramater learning", JOptionPane.ERROR_MESSAGE);

	  } catch (final Exception ex) {
		  if (uk.co.weltevik.minerva.util.Logger.isDebugMode()) ex.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());
		  emcalTemp = null;
		  JOptionPane.showMessageDialog(this,
		                                "There was an error while initializing calculation parameters:\n" + ex.getClass().getSimpleName() +
		                                (ex.getMessage() != null ? ": " + ex.getMessage() : ".") + "\n" +
		                                "Please reopen the model, data and try parameter learning again.",
		                                "Error on initializing paramater learning", JOptionPane.ERROR_MESSAGE);
	  } finally {
		  // The return inside finally decides the result on every path, so this method never
		  // throws; any failure above yields null and clears the emcal field.
		  if (emcalTemp == null) {
			  emcal = null;
			  return null;
		  }

		  return emcalTemp;
	  }
  }



  /**
   * Uses close() so that the main frame is re-enabled and the static learning flags are reset,
   * unlike closing through the window frame.
   */
  private void exitButtonActionPerformed(final java.awt.event.ActionEvent evt)
  {//GEN-FIRST:event_exitButtonActionPerformed
	  close();
  }//GEN-LAST:event_exitButtonActionPerformed

  /**
   * The hint text names the example-data button using its current label, so it stays correct if
   * that label changes.
   */
  private void hintLabelMouseClicked(final java.awt.event.MouseEvent evt)
  {//GEN-FIRST:event_hintLabelMouseClicked
	  WrappedDialog.showMessageDialog(this,
	                                  "Data need to be in the \"csv\" format with column headings matching model variable names and values matching model variable states.<br/>" +
	                                  "To generate an example dataset for the current model use the button \"" +
	                                  this.generateExamplesButton.getText() + "\".", "Data format hint",
	                                  JOptionPane.INFORMATION_MESSAGE);
  }//GEN-LAST:event_hintLabelMouseClicked

  /**
   * Checks the delimiter settings, lets the user pick a CSV file and parses it on a SwingWorker.
   * It then checks the parsed data against the selected network, records which nodes learning will
   * leave alone, shows a summary and builds a new engine; any failure leaves data or emcal null so
   * Run stays disabled.
   */
  private void loadDataButtonActionPerformed(final java.awt.event.ActionEvent evt)
  {//GEN-FIRST:event_loadDataButtonActionPerformed

	  String valueDelimeter = this.delimeterTextField.getText();
	  // An empty delimiter is rejected before the file chooser opens, so no parse is attempted
	  // with it.
	  if ("".equals(valueDelimeter)) {
		  JOptionPane.showMessageDialog(this,
		                                "Thie field \"Values separated by\" cannot be empty.\n" +
				                                "Before loading the data please enter a character or set of characters that is used to separate values in the dataset.",
		                                "Empty values delimeter field", JOptionPane.ERROR_MESSAGE);
		  return;
	  }
	  // The two typed characters backslash and t are turned into a real tab, so tab-separated
	  // files can be entered in the text field.
	  if ("\\t".equals(valueDelimeter)) {
		  valueDelimeter = "\t";
	  }

	  // The missing-value token is compared with the delimiter after the tab conversion; if they
	  // are equal, a cell could not be told apart from a separator.
	  if (this.missingDataTextField.getText().equals(valueDelimeter)) {
		  JOptionPane.showMessageDialog(this,
		                                "The fields \"Missing data points encoded as\" and \"Values separated by\" are the same.\n" +
				                                "Before loading the data please provide their contents so that they differ from another.",
		                                "Error in settings fields", JOptionPane.ERROR_MESSAGE);
		  return;
	  }

	  // The chooser opens in the stored learning directory, or in the default home directory when
	  // no directory has been stored.
	  JFileChooser loadData = new JFileChooser(MinervaProperties.getProperty("uk.co.weltevik.miverva.learningDir", Config.getDirectoryHomeValsaFen()));
	  loadData.setFileFilter(null);
	  loadData.setFileFilter(new FileNameExtensionFilter("Data files (*.csv)", "csv"));
	  if (loadData.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
		  dataFile = loadData.getSelectedFile();
		  // The old data and engine are dropped before parsing starts, so a failed load cannot
		  // leave an earlier dataset usable for a run.
		  data = null;
		  emcal = null;
		  final Data.DataInitialiser initialiser = Data.getDataInitialiser(dataFile.toString(), this.missingDataTextField.getText(),
		                                                                   valueDelimeter);

		  new SwingWorker<Void, Void>()
		  {
			  @Override
			  protected Void doInBackground() throws IOException, EMLearningException
			  {
				  // Created here but shown only by the delayed worker below, and killed once
				  // parsing returns.
				  final ProgressBarDialog pbd = new ProgressBarDialog("Loading the data", true, self);
				  pbd.setProgressable(initialiser);
				  // show the progress bar only if loading takes longer than a second
				  new SwingWorker<Void, Void>()
				  {
					  @Override
					  protected Void doInBackground() throws EMLearningException
					  {

						  try {
							  Thread.sleep(1000);
						  } catch (final InterruptedException e) {
							  // do nothing
						  }
						  return null;
					  }

					  @Override
					  protected void done()
					  {
						  if (!initialiser.isProgressableTaskDone()) {
							  pbd.startProgress(500);
						  }
					  }
				  }.execute();
				  // Parses the file on this worker thread; if it throws, the assignments below are
				  // skipped and get() in done() rethrows the failure.
				  initialiser.initializeData();
				  pbd.setKillDialog(true);
				  data = initialiser.getData();

				  return null;
			  }

			  @Override
			  protected void done()
			  {
				  try {
					  try {
						  get();
						  if (data != null) {

							  // Empty cells are allowed only if the user agrees to treat them as
							  // missing values; answering No drops the whole dataset.
							  if (data.hasEmptyValues()) {
								  if (JOptionPane.showConfirmDialog(self,
								                                    "'" + data.missingType +
								                                    "' has been selected to encode a missing value, but the data file contains empty strings as values. Do you want to continue?\nChoosing 'Yes' will treat empty strings as missing values. Choosing 'No' will abort loading data. ",
										                                  "Empty values found in dataset", JOptionPane.YES_NO_OPTION,
								                                    JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
									  data.setEmptyValuesAsMissing();
								  } else {
									  data = null;
									  return;
								  }
							  }

							  // Display a message if the data file does not have data, in particular it may have only variables
							  if (data.getsampleSize() == 0) {
								  data = null;
								  JOptionPane.showMessageDialog(self,
								                                "Learning cannot proceed because the data file does not contain valid rows with data.\nPlease check the contents of the data file.",
								                                "Error in data file", JOptionPane.ERROR_MESSAGE);
								  return;

							  }
							  // Rebuilds the reasons from scratch for this dataset. For example,
							  // if the network has nodes A, B and C, the file has columns A and B,
							  // and no model reason applies to C, the map becomes {C: "Missing
							  // from data."}, and A and B stay learnable.
							  permanentlyUnalteredNodesReasons.clear();
							  nodesUnalteredIDs.clear();
							  boolean allNodesAreMissing = true;
							  for (ExtendedNode en : ebn.getExtendedNodes()) {
								  boolean existsInData = data.dataVariables.contains(en.getConnNodeId());
								  // Adds a model-based reason to the map when one applies, and
								  // returns whether it did; a data-based reason is added only when
								  // no model reason was recorded.
								  boolean sbpu = uk.co.weltevik.minerva.util.EM.EMCal.shouldBePermanentlyUnaltered(ebn, en,
								                                                                                permanentlyUnalteredNodesReasons);
								  if (!sbpu && !existsInData) {
									  uk.co.weltevik.minerva.util.EM.EMCal.addReason(permanentlyUnalteredNodesReasons,
									                                              en.getConnNodeId(),
									                                              "Missing from data.");
								  }
								  if (existsInData) {
									  allNodesAreMissing = false;
								  }
							  }
							  nodesUnalteredIDs.addAll(permanentlyUnalteredNodesReasons.keySet());


							  // If no node ID appears among the file's columns, the header row is
							  // taken not to be variable names; data stays set, but emcal stays
							  // null, so Run remains disabled.
							  if (allNodesAreMissing) {
								  JOptionPane.showMessageDialog(self,
								                                "The data file does not seem to contain valid variable names.\nPlease note that the first row in the data file must be variable names only.",
								                                "Error in data file", JOptionPane.ERROR_MESSAGE);
								  return;
							  }
							  // The summary dialog is modal and blocks until the user closes it;
							  // any failure inside it is ignored so loading can still finish.
							  try {
								  displayDataSummary(data);
							  } catch (final Exception e) {
								  //do nothing
							  }
							  // emcal is built only after every check above has passed.
							  emcal = createBasicEMCalObject();
						  }
					  } catch (Exception ex) {
						  if (uk.co.weltevik.minerva.util.Logger.isDebugMode()) ex.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());
						  // An EMLearningException from parsing arrives as the cause of the
						  // ExecutionException, and its message is shown to the user.
						  if (ex.getCause() instanceof EMLearningException) {
							  JOptionPane.showMessageDialog(self,
							                                "The data was not loaded from file:\n" + ex.getCause().getMessage() +
							                                "\nPlease check if the file contains data in the correct format.",
							                                "Error while loading data from file", JOptionPane.ERROR_MESSAGE);
						  } else {
							  JOptionPane.showMessageDialog(self,
							                                "The data was not loaded from file.\nPlease check if the file contains data in the correct format.",
							                                "Error while loading data from file", JOptionPane.ERROR_MESSAGE);
						  }
					  }
				  } finally {
					  // This finally block also runs on the early returns above, so the labels and
					  // buttons are always refreshed and the chosen file's path is stored as the
					  // learning directory; a failure to store the properties is ignored.
					  refreshGui();
					  MinervaProperties.setProperty("uk.co.weltevik.miverva.learningDir", dataFile.getPath());
					  try {
						  MinervaProperties.storeProperties();
					  } catch (Exception e) {
						  // do nothing
					  }
				  }
				  // Skipped by the early returns inside the try block; it lists the nodes that
				  // learning will leave alone once a usable engine exists.
				  if (emcal != null && !permanentlyUnalteredNodesReasons.isEmpty()) {
					  String message = "The following nodes will not be affected by learning process.\nPlease open `Incorporate Expert Judgement` " +
					                   "dialog for further details:\n" + StringUtils.join(permanentlyUnalteredNodesReasons.keySet(), ", ");

					  JOptionPane.showMessageDialog(self, JOptionMessageHandler.wrapHTMLMessage(message, 300), "Variables in dataset do not match the " +
					                                                                                            "model", JOptionPane.WARNING_MESSAGE);
				  }
			  }
		  }.execute();
	  }
  }//GEN-LAST:event_loadDataButtonActionPerformed

  /**
   * Opens the modal summary of the loaded data for the selected network; the call blocks until the
   * user closes it.
   */
  private void displayDataSummary(final Data data)
  {
	  DataSummaryDialog dsd = new DataSummaryDialog(this, true, data, this.ebn);
	  dsd.setVisible(true);
	  dsd.setLocationRelativeTo(this);
  }

  /**
   * Writes example data for the selected network to a CSV file the user picks, allowing up to
   * numberOfDataSamplesToGenerate save attempts. Cancelling the chooser ends the handler,
   * declining an overwrite or a write error leads to another attempt, and the first successful
   * write returns.
   */
  private void generateExamplesButtonActionPerformed(final java.awt.event.ActionEvent evt)
  {//GEN-FIRST:event_generateExamplesButtonActionPerformed
	  // Only model-based exclusions count here, so example data can be produced before any data
	  // file has been loaded.
	  if (!anyNodeAvailableForLearning(true)) {
		  String message = "Example data file cannot be generated because selected Bayesian network does not contain any nodes that can be learnt " +
		                   "from data using the current algorithm.";

		  message = JOptionMessageHandler.wrapHTMLMessage(message, 400);

		  JOptionPane.showMessageDialog(this, message, "Unable to generate example data file", JOptionPane.ERROR_MESSAGE);
		  return;
	  }


	  SampleDataGenerator generator = new SampleDataGenerator();
	  // Generates 10 rows, leaving out the nodes in the reasons map; if data is loaded, that map
	  // also holds the nodes missing from the file.
	  List sampleData = generator.generateDataForEBN(ebn, this.numberOfDataSamplesToGenerate, true, new ArrayList<>(
			  permanentlyUnalteredNodesReasons.keySet()));


	  boolean saved = false;

	  for (int i = 0; i < this.numberOfDataSamplesToGenerate; i++) {
		  saved = true;

		  try {
			  //get file we can write output data
			  JFileChooser saveDataDialog = new JFileChooser(
					  MinervaProperties.getProperty("uk.co.weltevik.miverva.learningDir", Config.getDirectoryHomeValsaFen()));
			  saveDataDialog.setFileFilter(null);
			  saveDataDialog.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Data files (*.csv)", "csv"));
			  final int retval = saveDataDialog.showSaveDialog(this);
			  if (retval != JFileChooser.APPROVE_OPTION) {
				  return;
			  }
			  this.dataFile = saveDataDialog.getSelectedFile();
			  // A ".csv" extension is appended unless the name already ends with it, ignoring
			  // case; for example "out" becomes "out.csv" and "OUT.CSV" is kept.
			  if (!this.dataFile.getName().toLowerCase().endsWith(".csv")) {
				  this.dataFile = new File(this.dataFile.getPath() + ".csv");
			  }

			  if (this.dataFile.exists()) {
				  final int response = JOptionPane.showConfirmDialog(null, "Overwrite existing file?", "Confirm Overwrite",
				                                                     JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				  // Declining the overwrite skips the saved check and goes straight to the next
				  // attempt, which opens the chooser again.
				  if (response != JOptionPane.OK_OPTION) {
					  continue;
				  }
			  }

			  // The parent folder of the saved file becomes the stored learning directory before
			  // the file is written.
			  MinervaProperties.setProperty("uk.co.weltevik.miverva.learningDir", this.dataFile.getParentFile().getPath());
			  MinervaProperties.storeProperties();


			  // Writes with a comma separator and a zero quote character; try-with-resources
			  // closes the writer even when writeAll throws.
			  try (CSVWriter writer = new uk.co.weltevik.minerva.util.io.CSVWriter(
					  new BufferedWriter(new java.io.FileWriter(this.dataFile)), ',', (char) 0)) {
				  writer.writeAll(sampleData);
			  } catch (IOException ex) {
				  throw ex;
			  }

		  } catch (final Exception ex) {
			  // The regular expression strips a leading class-name prefix. For example,
			  // "java.io.FileNotFoundException: a.csv (Access is denied)" is shown as "a.csv
			  // (Access is denied)".
			  saved = false;
			  JOptionPane.showMessageDialog(this, ex.getMessage().replaceFirst("^[a-zA-Z \\.0-9-]+:\\s+", ""), "Error saving file",
			                                JOptionPane.ERROR_MESSAGE);
			  if (uk.co.weltevik.minerva.util.Logger.isDebugMode()) ex.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());
		  }

		  if (saved) {
			  return;
		  }
	  }
  }//GEN-LAST:event_generateExamplesButtonActionPerformed

  private void hintNumIterationsLabelMouseClicked(final java.awt.event.MouseEvent evt)
  {//GEN-FIRST:event_hintNumIterationsLabelMouseClicked
	  WrappedDialog.showMessageDialog(this, this.hintNumIterations, "Maximum Number of Iterations", JOptionPane.INFORMATION_MESSAGE);
  }//GEN-LAST:event_hintNumIterationsLabelMouseClicked

  private void hintConvergenceThresholdLabelMouseClicked(final java.awt.event.MouseEvent evt)
  {//GEN-FIRST:event_hintConvergenceThresholdLabelMouseClicked
	  WrappedDialog.showMessageDialog(this, this.hintConvergenceThreshold, "Convergence Threshold", JOptionPane.INFORMATION_MESSAGE);
  }//GEN-LAST:event_hintConvergenceThresholdLabelMouseClicked

  /**
   * Lets the user choose nodes to keep fixed. It needs a built engine; the returned node IDs
   * replace fixedNodes, and refreshGui then disables Run if fixing has left no node to learn.
   */
  private void incorporateExpertJudgementButtonActionPerformed(final java.awt.event.ActionEvent evt)
  {//GEN-FIRST:event_incorporateExpertJudgementButtonActionPerformed
	  if (emcal == null) {
		  return;
	  }

	  ExpertJudgementSettingsDialog ejsDialog = new ExpertJudgementSettingsDialog(this, true, permanentlyUnalteredNodesReasons);

	  // The sample size of the loaded data is passed in; data is set whenever emcal exists,
	  // because the engine is only built from loaded data.
	  fixedNodes = ejsDialog.setup(this.ebn, this.ebn.getExtendedNodes(), this.data.getsampleSize());

	  refreshGui();
  }//GEN-LAST:event_incorporateExpertJudgementButtonActionPerformed

  /**
   * setup shows the dialog only when the selector holds at least one network, so index 0 exists
   * here; either selection fires actionPerformed for that network.
   */
  private void formComponentShown(final java.awt.event.ComponentEvent evt)
  {//GEN-FIRST:event_formComponentShown
	  if (defaultBN != null) {
		  jComboBoxExtendedBNSelector.setSelectedItem(defaultBN);
	  } else {
		  jComboBoxExtendedBNSelector.setSelectedIndex(0);
	  }
  }//GEN-LAST:event_formComponentShown

  /**
   * Sets the window icon and the minimum size, normalises the JVM temporary directory path and
   * centres the dialog on the main frame.
   */
  private void additionalInit()
  {


	  try {
		  this.setIconImage(java.awt.Toolkit.getDefaultToolkit().createImage(this.getClass().getResource(this.iconImageName)));
	  } catch (final Exception ex) {
		  // do nothing
	  }

	  // Must follow pack() in initComponents, so that the preferred size used as the minimum
	  // reflects the laid-out form.
	  calculateScreenDimensions();

	  String tmpfolder = System.getProperty("java.io.tmpdir");
	  java.io.File f = new java.io.File(tmpfolder);
	  try {
		  // Replaces the JVM-wide java.io.tmpdir with its canonical path plus a trailing
		  // separator; if canonicalisation fails, the property is left unchanged.
		  System.setProperty("java.io.tmpdir", f.getCanonicalPath() + System.getProperty("file.separator"));
	  } catch (final IOException ioe) {
	  }
	  setLocationRelativeTo(uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame.getInstance());


  }

  private void calculateScreenDimensions()
  {
	  Dimension dim = this.getPreferredSize();
	  this.setMinimumSize(dim);
  }

  /**
   * Opens the dialog with no preferred network, so the first network in the model is preselected.
   */
  public uk.co.weltevik.minerva.model.Model setup(final uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame mmf,
                                               final uk.co.weltevik.minerva.model.Model model, final String modelFileName,
                                               final String tempFileName)
  {
	  return setup(mmf, model, modelFileName, tempFileName, (ExtendedBN) null);
  }

  /**
   * Preselects the network with the given ID; if the model has no such network, the dialog opens
   * with the first network selected.
   */
  public uk.co.weltevik.minerva.model.Model setup(final uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame mmf,
                                               final uk.co.weltevik.minerva.model.Model model, final String modelFileName,
                                               final String tempFileName, final int currentEbnId)
  {
	  ExtendedBN ebnTemp = null;
	  try {
		  ebnTemp = model.getExtendedBN(currentEbnId);
	  } catch (final uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException ebne) {
		  //ignore this error and carry on with no default choice

	  }
	  return setup(mmf, model, modelFileName, tempFileName, ebnTemp);
  }


  /**
   * Stores the main frame, model and file names, fills the selector and shows the dialog, or
   * reports that the model has no networks. For a modal dialog, setVisible blocks until it closes,
   * so the return value describes the finished session: the model after a completed calculation,
   * otherwise null.
   */
  private uk.co.weltevik.minerva.model.Model setup(final uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame mmf,
                                                final uk.co.weltevik.minerva.model.Model model, final String modelFileName,
                                                final String tempFileName, final ExtendedBN currentEBN)
  {

	  this.mmf = mmf;
	  this.model = model;

	  this.modelFileName = modelFileName == null ? "" : modelFileName;
	  this.tempfile = tempFileName;

	  // Message suppression on the model is set to "none" while the dialog runs and restored
	  // afterwards.
	  String suppressMessagesOriginal = Model.suppressMessages;
	  Model.suppressMessages = "none";

	  ExtendedBNList ebnList = model.getExtendedBNList();
	  this.extendedBNs.removeAllElements();

	  for (int i = 0; i < ebnList.size(); i++) {
		  this.extendedBNs.addElement(ebnList.getExtendedBNAtIndex(i));
	  }
	  // The selection is cleared before this dialog is registered as listener, so clearing it does
	  // not trigger actionPerformed; the first real selection comes from formComponentShown.
	  jComboBoxExtendedBNSelector.setSelectedIndex(-1);
	  jComboBoxExtendedBNSelector.addActionListener(this);
	  if (this.extendedBNs.getSize() > 0) {
		  defaultBN = currentEBN;
		  refreshGui();
		  setVisible(true);
	  } else {
		  JOptionPane.showMessageDialog(this, "Learning cannot be performed because the model does not contain any Bayesian networks.",
		                                "No Bayesian network", JOptionPane.ERROR_MESSAGE);
	  }

	  Model.suppressMessages = suppressMessagesOriginal;

	  // Restored to true after the session, because the binary factorisation check may have set it
	  // to false.
	  Model.BINARY_FACTORIZATION = true;

	  return (emcal != null && !emcal.lastCalculationNotCompleted ? this.model : null);
  }

  /**
   * Reacts only to the network selector. Reselecting the current network does nothing; a new
   * network clears data and the engine, picks default EM settings, records the nodes that cannot
   * be learnt and starts the binary factorisation check, or disables data loading when the network
   * has ranked or discrete real nodes.
   */
  public void actionPerformed(ActionEvent e)
  {
	  if (e.getSource() == jComboBoxExtendedBNSelector) {
		  // Compared by identity, so selecting the same network object again does nothing.
		  if (ebn == (ExtendedBN) jComboBoxExtendedBNSelector.getSelectedItem()) {
			  return;
		  }
		  ebn = (ExtendedBN) jComboBoxExtendedBNSelector.getSelectedItem();
		  this.data = null;
		  this.emcal = null;

		  // check whether 1. nodes of type ranked and 2. discrete real nodes are present in the Model
		  List<ExtendedNode> rankedNodes = ebn.getNodesOfType(RankedEN.class);
		  List<ExtendedNode> discreteRealNodes = ebn.getNodesOfType(DiscreteRealEN.class);
		  // Networks without simulation nodes start with a 0.001 threshold and 50 iterations;
		  // networks with simulation nodes start with 0.02 and 30.
		  if (rankedNodes.isEmpty() && discreteRealNodes.isEmpty()) {
			  if (ebn.getSimulationNodes().isEmpty()) {
				  emConvergenceThresholdSpinner.setValue(0.001);
				  emIterationsSpinner.setValue(50);
			  } else {
				  emConvergenceThresholdSpinner.setValue(0.02);
				  emIterationsSpinner.setValue(30);
			  }


			  loadDataButton.setEnabled(true);
			  generateExamplesButton.setEnabled(true);

			  permanentlyUnalteredNodesReasons.clear();
			  nodesUnalteredIDs.clear();
			  nodesUnalteredIDsModelReasons.clear();
			  // Called only for its side effect of adding model-based reasons to the map; its
			  // return value is not needed here.
			  for (ExtendedNode en : ebn.getExtendedNodes()) {
				  EMCal.shouldBePermanentlyUnaltered(ebn, en, permanentlyUnalteredNodesReasons);
			  }
			  nodesUnalteredIDs.addAll(permanentlyUnalteredNodesReasons.keySet());
			  // Snapshot of the model-only exclusions, taken before any data-based reasons are
			  // added.
			  nodesUnalteredIDsModelReasons.addAll(nodesUnalteredIDs);
			  // if some nodes can be learnt, collect the continuous non-simulation nodes
			  if (ebn.getExtendedNodes().size() > nodesUnalteredIDs.size()) {
				  nonSimulation = ebn.getContinuousNonSimulationNodes();
			  }

			  runCheckBinaryFactorisationTask();

		  } else {
			  loadDataButton.setEnabled(false);
			  generateExamplesButton.setEnabled(false);

			  String message = "Learning from data cannot proceed because the current version does not support models containing ranked or " +
			                   "discrete real nodes.\n" +
			                   "If you still want to learn from data for these nodes then you need to redefine the node type as 'labelled'\n" +
			                   "as this will retain the same state names and allow learning from the data.";

			  // Five or fewer nodes are listed as "name [id]", one per line; more than five are
			  // reported only as a count. Ranked and discrete real nodes are handled separately in
			  // the same way.
			  if (!rankedNodes.isEmpty()) {
				  if (rankedNodes.size() <= 5) {
					  message += "\n\nRanked nodes present in the model are:\n" +
					             rankedNodes.stream().map(node -> String.format("%s [%s]", node.getName().getShortDescription(), node.getConnNodeId()))
							                        .reduce((acc, item) -> acc + ",\n" + item).get() + '.';
				  } else {
					  message += "\n\nThere are " + rankedNodes.size() + " ranked nodes in the model.";
				  }
			  }
			  if (!discreteRealNodes.isEmpty()) {
				  if (discreteRealNodes.size() <= 5) {
					  message += "\n\nDiscrete real nodes present in the model are:\n" +
					             discreteRealNodes.stream().map(node -> String.format("%s [%s]", node.getName().getShortDescription(), node.getConnNodeId()))
							                              .reduce((acc, item) -> acc + ",\n" + item).get() + '.';
				  } else {
					  message += "\n\nThere are " + discreteRealNodes.size() + " discrete real nodes in the model.";
				  }
			  }

			  // Before the dialog is shown, the message is stored instead of opening a message
			  // box.
			  if (this.isVisible()) {
				  JOptionPane.showMessageDialog(this, message, "Learning problem", JOptionPane.ERROR_MESSAGE);
			  } else {
				  pendingErrorMessage = message;
			  }

		  }

		  // data and emcal were cleared above, so this resets the counts to "-" and disables Run
		  // and expert judgement until data is loaded again.
		  refreshGui();
	  }
  }

  /**
   * Runs the binary factorisation check on one SwingWorker while a second worker shows a progress
   * dialog if the check lasts longer than one second. When the check finishes it sets
   * binaryFactorisation and Model.BINARY_FACTORIZATION, warning the user when learning may be
   * slower, and it closes the dialog if the check is cancelled or fails.
   */
  private void runCheckBinaryFactorisationTask()
  {

	  final CheckBinaryFactorisationTask bfTask = new CheckBinaryFactorisationTask();
	  final ProgressBarDialog pbd = new ProgressBarDialog("Checking the model", true, this);
	  pbd.setProgressable(bfTask);
	  // show the progress bar only if the check takes longer than a second
	  new SwingWorker<Void, Void>()
	  {
		  @Override
		  protected Void doInBackground() throws EMLearningException
		  {

			  try {
				  Thread.sleep(1000);
			  } catch (final InterruptedException e) {
				  return null;
			  } finally {
				  // Runs in finally, so even an interrupted sleep still shows the progress dialog
				  // if the check has not finished.
				  if (!bfTask.isProgressableTaskDone()) {
					  pbd.startProgress(500);
				  }

			  }
			  return null;
		  }

		  @Override
		  protected void done()
		  {

		  }
	  }.execute();
	  new SwingWorker<Void, Void>()
	  {
		  @Override
		  protected Void doInBackground() throws EMLearningException
		  {
			  // The task returns true when factorisation is prevented, so the field stores the
			  // negation; the worker passes itself so the progress dialog can cancel it.
			  binaryFactorisation = !bfTask.checkBinaryFactorisation(model, ebn, this);
			  return null;
		  }

		  @Override
		  protected void done()
		  {
			  try {
				  get();
				  if (binaryFactorisation) {
					  Model.BINARY_FACTORIZATION = true;
				  } else {
					  JOptionPane.showMessageDialog(self, "Learning may take longer due to some simulation nodes having more than 2 parents.",
					                                "Learning from data", JOptionPane.WARNING_MESSAGE);
					  Model.BINARY_FACTORIZATION = false;
				  }
			  } catch (InterruptedException | CancellationException ex) {
				  self.close();
			  } catch (ExecutionException ex) {
				  JOptionPane.showMessageDialog(self, ex.getMessage(), "Model initialisation failed", JOptionPane.ERROR_MESSAGE);
				  self.close();
			  }
		  }
	  }.execute();
  }

  /**
   * Shows the row and variable counts of the loaded data, or "-" when there is none. Expert
   * judgement is enabled whenever an engine exists, and Run also needs a nonzero counter column,
   * at least one row and at least one node still free to learn.
   */
  private void refreshGui()
  {
	  if (this.data == null) {
		  numRowsLabel.setText("-");
		  numVarsLabel.setText("-");
	  } else {
		  numRowsLabel.setText(String.valueOf(this.data.getsampleSize()));
		  numVarsLabel.setText(String.valueOf(this.data.dataVariables.size()));
	  }

	  if (this.emcal == null) {
		  this.incorporateExpertJudgementButton.setEnabled(false);
		  this.runButton.setEnabled(false);
	  } else {
		  this.incorporateExpertJudgementButton.setEnabled(true);

		  // Dereferencing data is sound here because an engine is only built from loaded data, and
		  // every place that clears data also clears emcal.
		  if (this.data.getCounterColumn() == 0 || this.data.getsampleSize() == 0 || !anyNodeAvailableForLearning(false)) {
			  this.runButton.setEnabled(false);
		  } else {
			  this.runButton.setEnabled(true);
		  }
	  }

  }

  /**
   * Returns whether any node of the selected network can still be learnt. With true, only the
   * model-based exclusions are checked; with false, nodes with any recorded reason and nodes fixed
   * by expert judgement are also skipped. For example, nodes A and B, with A missing from data and
   * B fixed, give false, while the model-only check gives true.
   */
  private boolean anyNodeAvailableForLearning(boolean checkOnlyModelRelatedReasons)
  {
	  for (ExtendedNode node : ebn.getExtendedNodes()) {
		  if (checkOnlyModelRelatedReasons) {
			  if (!nodesUnalteredIDsModelReasons.contains(node.getConnNodeId())) {
				  return true;
			  }
		  } else {
			  if (!permanentlyUnalteredNodesReasons.containsKey(node.getConnNodeId()) &&
			      !fixedNodes.contains(node.getConnNodeId())) {
				  return true;
			  }
		  }
	  }

	  return false;
  }

  /**
   * Toggles the main frame only when its singleton exists; close() uses this to re-enable the
   * frame.
   */
  private void setParentsEnabled(final boolean enabled)
  {
	  if (MinervaMainFrame.getInstance() != null) {
		  MinervaMainFrame.getInstance().setEnabled(enabled);
	  }


  }

  /**
   * Ends the session: re-enables the main frame, disposes the dialog and clears the static flags
   * that mark learning as active.
   */
  public void close()
  {
	  setParentsEnabled(true);

	  dispose();

	  // set flag that EM is off
	  uk.co.weltevik.minerva.model.Model.EM_ON = false;
	  uk.co.weltevik.minerva.util.EM.EMCal.impJT_ON = false;
  }


  /**
   * Progressable wrapper around the binary factorisation check, so a ProgressBarDialog can poll it
   * and cancel the SwingWorker running it; progress moves straight from 0 to 100.
   */
  private class CheckBinaryFactorisationTask implements Progressable
  {

	  /**
	   * 0 while the check runs and 100 once it returns, which is what isProgressableTaskDone
	   * tests.
	   */
	  private int progress;
	  /**
	   * Worker running the check, stored so terminateProgressableTask can cancel it.
	   */
	  private SwingWorker worker;

	  /**
	   * Returns true if a continuous node with more than two dynamically discretisable parents
	   * prevents binary factorisation of the model.
	   */
	  private boolean checkBinaryFactorisation(Model model, ExtendedBN ebn, SwingWorker worker) throws EMLearningException
	  {
		  this.worker = worker;

		  boolean bfModel = false;
		  boolean initError = false;
		  Throwable error = null;

		  try {
			  for (ExtendedNode node : ebn.getExtendedNodes()) {
				  // Nodes with more than two continuous parents have those parents examined,
				  // counting the ones that are dynamically discretisable or connectable inputs.
				  int PCount = ebn.getConParentsNumber(node);
				  int DDcount = 0;


				  if (PCount > 2) {
					  List ppnodes = ebn.getParentNodes(node);

					  for (int p = 0; p < ppnodes.size(); p++) {
						  ExtendedNode pnode = (ExtendedNode) ppnodes.get(p);
						  if (pnode instanceof ContinuousEN && (((ContinuousEN) pnode).isDynamicallyDiscretisable() ||
						                                        ((ContinuousEN) pnode).isConnectableInputNode()))
							  DDcount++;
					  }
				  }

				  // A node is skipped unless it is a non-ranked continuous node with more than two
				  // such parents and an expression, or partitioned expressions together with more
				  // than two continuous parents. For example, a continuous node with three
				  // discretisable parents and an expression passes this test.
				  if (!(node instanceof ContinuousEN) || DDcount <= 2 ||
				      (node.getExpression() == null && (node.getPartitionedExpressions() == null || PCount <= 2)) ||
				      node instanceof RankedEN) {
					  continue;
				  }

				  // The first node that passes, is itself dynamically discretisable, has a
				  // function mode other than 2 and no complex expression stops the scan with a
				  // true result.
				  if (((ContinuousEN) node).isDynamicallyDiscretisable() &&
				      node.getFunctionMode() != 2 &&
				      !((ContinuousEN) node).checkExpressionToDetectComplexFunction()) {
					  this.progress = 100;
					  return true;
				  }
			  }
		  } catch (Exception ex) {
			  // The failure is recorded, and later rethrown as an EMLearningException, only when
			  // debug mode is on.
			  if (uk.co.weltevik.minerva.util.Logger.isDebugMode()) {
				  ex.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());
				  initError = true;
				  error = ex;
			  }
		  }
		  if (initError) {
			  throw new EMLearningException("Failed to initialise model for learning. Please save the model, close it and open again.", error);
		  }

		  // Marks the check as done, so the delayed worker does not open the progress dialog after
		  // a fast check.
		  this.progress = 100;

		  return bfModel;
	  }

	  @Override
	  public int getCurrentProgress()
	  {
		  return progress;
	  }

	  /**
	   * A fixed length of 100 lets the progress dialog read the progress field directly as a
	   * percentage.
	   */
	  @Override
	  public int getLengthOfProgressableTask()
	  {
		  return 100;
	  }

	  @Override
	  public void terminateProgressableTask()
	  {
		  // Interrupts the check's worker; its done() then gets a CancellationException and closes
		  // the learning dialog.
		  this.worker.cancel(true);
	  }

	  @Override
	  public boolean isProgressableTaskDone()
	  {
		  return progress == 100;
	  }

	  @Override
	  public void resetProgressableTask()
	  {
		  this.progress = 0;
	  }
  }

}

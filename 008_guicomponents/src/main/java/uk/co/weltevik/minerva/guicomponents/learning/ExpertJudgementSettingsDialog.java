/*
 * Lets the user weigh an ExtendedBN model's prior knowledge against learning data, through one
 * master slider and a per-node panel for each node. The caller constructs the dialog, then calls
 * setup. setup fills the scroll list with one NodeConfidencePanel per node, loads the model's
 * stored confidence into the master slider and shows the dialog. Slider moves, preset buttons and
 * the two master check boxes are pushed down to every node panel. adjustLearnFromDataState and
 * adjustManualRatioState recompute the master check boxes from the panels under the chainedChange
 * guard. OK makes each panel read its GUI, writes the master confidence into the model and
 * collects fixed-node strings; Exit and the window's close box only dispose.
 */
package uk.co.weltevik.minerva.guicomponents.learning;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogPluginGC;
import uk.co.weltevik.minerva.guicomponents.util.WrappedDialog;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;

/**
 * A dialog for incorporating expert judgement.
 */
public class ExpertJudgementSettingsDialog extends JDialog {

	/**
	 * Classpath resource for the window icon; additionalInit loads it and ignores any exception,
	 * so a failed load leaves the default icon.
	 */
	private final String iconImageName = "/uk/co/weltevik/minerva/guicomponents/learning/images/emicon.jpg";	

	/**
	 * Shown by the question icon beside the preset buttons.
	 */
	private final String hintResetData = "Use the following pre-sets to quickly set the master slider to the relevant ratio.<br/>"
		+ "Note that nodes with enabled manual control will be unaffected.";	

	/**
	 * Shown by the question icon beside the Setup heading; processMasterSliderChange computes the
	 * knowledge row count it mentions from dataRows.
	 */
	private final String hintSetup = "You can set your general confidence in the knowledge encoded in the current model priors by pulling the slider. "
		+ "Knowledge confidence will be calculated proportional to the number of rows in the loaded data file.";	
	
	/**
	 * Shown by the question icon of the per-node section; the br tags and escaped curly quotes are
	 * passed to WrappedDialog as part of the text.
	 */
	private final String hintIndividualNode = "You can change individual node settings in the field below.<br/>" + "\u2018Learn from data\u2019, when ticked,"
		+ " combines data and prior knowledge in the given proportion to learn the node\u2019s table. "
		+ "Un-ticking this option means that only prior knowledge is taken into account. When no data is available for this node then this option is not available and such node will not be learnt.<br/>"
		+ "The ratio slider is controlled by the master slider above, unless you tick \u2018Set ratio manually\u2019 box, in which case the master slider will not affect this variable.";

	/**
	 * Scaled once to 15 by 15 pixels and shared by all three hint labels.
	 */
	private final ImageIcon hintIconSmall = new ImageIcon(GenericDialogPluginGC.questionIcon.getImage().getScaledInstance(15, 15, Image.SCALE_AREA_AVERAGING));
	
	/**
	 * Set by setup; its confidence seeds the master slider, and it receives the slider value as a
	 * fraction when OK is pressed.
	 */
	private ExtendedBN ebn;

	/**
	 * Nodes handed to setup, each of which becomes one row in the scroll list.
	 */
	private List<ExtendedNode> nodes;

	/**
	 * Only prepareListOfFixedNodes adds to this list, and only when OK is pressed; setup returns
	 * this same list object, so Exit or closing the window adds nothing.
	 */
	private final List<String> fixedNodes = new ArrayList<String>();

	/**
	 * Keyed by a node's connection id: a key being present marks that node's panel as permanently
	 * unaltered, and the value is the reason passed to that panel.
	 */
	private final HashMap<String, String> permanentlyUnalteredNodesReasons;

	/**
	 * Row count of the loaded data; it is shown in the data label and used to express the
	 * knowledge share as an equivalent number of rows.
	 */
	private int dataRows;

	/**
	 * True only while an adjust method sets a master check box from the panels' states, so that
	 * the check box listeners do not push that state back down to every panel.
	 */
	private boolean chainedChange;

	/**
	 * Builds every component immediately, but no node rows are added and the dialog is not shown
	 * until setup is called.
	 */
	public ExpertJudgementSettingsDialog(Frame parent, boolean modal, HashMap<String, String> permanentlyUnalteredNodesReasons) {
		super(parent, modal);		
		
		// A null map is replaced with an empty one, so setup's lookups by node id need no null
		// checks.
		if(permanentlyUnalteredNodesReasons != null)
			this.permanentlyUnalteredNodesReasons = permanentlyUnalteredNodesReasons;
		else
			this.permanentlyUnalteredNodesReasons = new HashMap<String, String>();
		
		initComponents();
				
	}

	/**
	 * Creates and lays out the whole dialog: the title at the top, the setup section with the
	 * master slider, share labels and preset buttons, the per-node section with two master check
	 * boxes above a scroll list, and OK and Exit at the bottom.
	 */
	@SuppressWarnings("unchecked")
	//<editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		titlePanel = new JPanel();
		titleLabel = new JLabel();
		mainPanel = new JPanel();
		setupHeadingPanel = new JPanel();
		setupLabel = new JLabel();
		hintSetupLabel = new JLabel();
		selectionsPanel = new JPanel();
		modelConfidencePanel = new JPanel();
		masterSliderPanel = new JPanel();
		masterLeftPanel = new JPanel();
		masterPercentKnowledgeLabel = new JLabel();
		knowledgeEquivalentLabel = new JLabel();
		masterKnowledgeRowsLabel = new JLabel();
		masterRightPanel = new JPanel();
		masterPercentDataLabel = new JLabel();
		dataLabel = new JLabel();
		masterDataRowsLabel = new JLabel();
		masterSliderCenterPanel = new JPanel();
		masterConfidenceSlider = new JSlider();
		ratioTitleLabel = new JLabel();
		presetButtonsPanel = new JPanel();
		rightButtonsPanel = new JPanel();
		resetDataWeightLabel = new JLabel();
		hintResetDataLabel = new JLabel();
		button100 = new JButton();
		button75 = new JButton();
		button50 = new JButton();
		button25 = new JButton();
		nodeConfidencePanel = new JPanel();
		commonSettingsPanel = new JPanel();
		individualNodeTitlePanel = new JPanel();
		individualNodeTitleLabel = new JLabel();
		hintIndividualNodeLabel = new JLabel();
		topCheckBoxOuterPanel = new JPanel();
		topCheckBoxesPanel = new JPanel();
		topCheckBoxLabel = new JLabel();
		topCheckBoxCheckboxesPanel = new JPanel();
		learnAllCheckBox = new JCheckBox();
		allManualCheckBox = new JCheckBox();
		topCheckBoxFillerPanel = new JPanel();
		topCheckBoxSpacer = new JLabel();
		scrollPane = new JScrollPane();
		scrollContentsPanel = new JPanel();
		bottomPanel = new JPanel();
		okButton = new JButton();
		exitButton = new JButton();

		// Closing the window only disposes, the same as Exit.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle("Learning from Data");
		setMinimumSize(new Dimension(850, 450));
		setPreferredSize(new Dimension(740, 700));

		titleLabel.setFont(new Font("Tahoma", 1, 16)); // NOI18N
		titleLabel.setText("Incorporate Expert Judgement");
		titlePanel.add(titleLabel);

		getContentPane().add(titlePanel, BorderLayout.NORTH);

		mainPanel.setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 10));
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		setupHeadingPanel.setMinimumSize(new Dimension(41, 20));
		setupHeadingPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		setupLabel.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
		setupLabel.setForeground(Color.blue);
		setupLabel.setText("Setup");
		setupHeadingPanel.add(setupLabel);

		hintSetupLabel.setHorizontalAlignment(SwingConstants.CENTER);
		hintSetupLabel.setIcon(hintIconSmall);
		hintSetupLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		hintSetupLabel.setPreferredSize(new Dimension(20, 20));
		hintSetupLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				hintSetupLabelMouseClicked(evt);
			}
		});
		setupHeadingPanel.add(hintSetupLabel);

		mainPanel.add(setupHeadingPanel);

		selectionsPanel.setBorder(BorderFactory.createEmptyBorder(15, 5, 5, 5));
		selectionsPanel.setPreferredSize(new Dimension(0, 191));
		// Row 1 holds the master controls and row 2 the node list; only row 2 has vertical weight,
		// so extra height goes to the node list.
		java.awt.GridBagLayout selectionsPanelLayout = new java.awt.GridBagLayout();
		selectionsPanelLayout.rowHeights = new int[] { 0, 0, 0 };
		selectionsPanel.setLayout(selectionsPanelLayout);

		modelConfidencePanel.setLayout(new BorderLayout());

		masterSliderPanel.setLayout(new BorderLayout(5, 0));

		masterLeftPanel.setLayout(new BoxLayout(masterLeftPanel, BoxLayout.Y_AXIS));

		// The left column shows the knowledge share and its equivalent in rows, and the right
		// column shows the data share and row count; processMasterSliderChange rewrites both
		// percent texts and the knowledge rows.
		masterPercentKnowledgeLabel.setText("70%");
		masterLeftPanel.add(masterPercentKnowledgeLabel);

		knowledgeEquivalentLabel.setText("Knowledge Equivalent");
		masterLeftPanel.add(knowledgeEquivalentLabel);

		masterKnowledgeRowsLabel.setText("467 rows");
		masterLeftPanel.add(masterKnowledgeRowsLabel);

		masterSliderPanel.add(masterLeftPanel, BorderLayout.WEST);

		masterRightPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
		masterRightPanel.setPreferredSize(new Dimension(98, 42));
		masterRightPanel.setLayout(new BoxLayout(masterRightPanel, BoxLayout.Y_AXIS));

		masterPercentDataLabel.setText("30%");
		masterPercentDataLabel.setAlignmentX(1.0F);
		masterRightPanel.add(masterPercentDataLabel);

		dataLabel.setText("Data");
		dataLabel.setAlignmentX(1.0F);
		masterRightPanel.add(dataLabel);

		masterDataRowsLabel.setText("200 rows");
		masterDataRowsLabel.setAlignmentX(1.0F);
		masterRightPanel.add(masterDataRowsLabel);

		masterSliderPanel.add(masterRightPanel, BorderLayout.EAST);

		masterSliderCenterPanel.setLayout(new BorderLayout());

		// The slider keeps JSlider's default range of 0 to 100 and is read everywhere as the
		// knowledge percentage, with the data percentage being the rest.
		masterConfidenceSlider.setMajorTickSpacing(10);
		masterConfidenceSlider.setMinorTickSpacing(1);
		masterConfidenceSlider.setPaintTicks(true);
		masterConfidenceSlider.setSnapToTicks(true);
		masterSliderCenterPanel.add(masterConfidenceSlider, BorderLayout.CENTER);

		masterSliderPanel.add(masterSliderCenterPanel, BorderLayout.CENTER);

		ratioTitleLabel.setFont(new Font("Tahoma", 1, 11)); // NOI18N
		ratioTitleLabel.setText("Knowledge to Data Ratio");
		ratioTitleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
		masterSliderPanel.add(ratioTitleLabel, BorderLayout.PAGE_START);

		modelConfidencePanel.add(masterSliderPanel, BorderLayout.NORTH);

		presetButtonsPanel.setLayout(new BorderLayout());

		rightButtonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		resetDataWeightLabel.setText("Reset data weight to:");
		rightButtonsPanel.add(resetDataWeightLabel);

		hintResetDataLabel.setHorizontalAlignment(SwingConstants.CENTER);
		hintResetDataLabel.setIcon(hintIconSmall);
		hintResetDataLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		hintResetDataLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		hintResetDataLabel.setPreferredSize(new Dimension(20, 20));
		hintResetDataLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				hintResetDataLabelMouseClicked(evt);
			}
		});
		rightButtonsPanel.add(hintResetDataLabel);

		// Button captions give the data weight while the slider holds the knowledge share, so each
		// handler sets the slider to 100 minus its caption.
		button100.setText("100%");
		button100.setPreferredSize(new Dimension(65, 23));
		button100.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				button100ActionPerformed(evt);
			}
		});
		rightButtonsPanel.add(button100);

		button75.setText("75%");
		button75.setPreferredSize(new Dimension(65, 23));
		button75.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				button75ActionPerformed(evt);
			}
		});
		rightButtonsPanel.add(button75);

		button50.setText("50%");
		button50.setPreferredSize(new Dimension(65, 23));
		button50.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				button50ActionPerformed(evt);
			}
		});
		rightButtonsPanel.add(button50);

		button25.setText("25%");
		button25.setPreferredSize(new Dimension(65, 23));
		button25.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				button25ActionPerformed(evt);
			}
		});
		rightButtonsPanel.add(button25);

		presetButtonsPanel.add(rightButtonsPanel, BorderLayout.CENTER);

		modelConfidencePanel.add(presetButtonsPanel, BorderLayout.CENTER);

		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 20, 0);
		selectionsPanel.add(modelConfidencePanel, gridBagConstraints);

		nodeConfidencePanel.setPreferredSize(new Dimension(0, 52));
		nodeConfidencePanel.setLayout(new BorderLayout());

		commonSettingsPanel.setPreferredSize(new Dimension(0, 50));
		commonSettingsPanel.setLayout(new BorderLayout());

		FlowLayout baselineFlowLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);		
		baselineFlowLayout.setAlignOnBaseline(true);		
		individualNodeTitlePanel.setLayout(baselineFlowLayout);

		individualNodeTitleLabel.setFont(new Font("", Font.BOLD, 12)); // NOI18N
		individualNodeTitleLabel.setText("Individual Node Tables Learning and Confidence");
		individualNodeTitlePanel.add(individualNodeTitleLabel);

		hintIndividualNodeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		hintIndividualNodeLabel.setIcon(hintIconSmall);
		hintIndividualNodeLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		hintIndividualNodeLabel.setPreferredSize(new Dimension(20, 20));
		hintIndividualNodeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				hintIndividualNodeLabelMouseClicked(evt);
			}
		});
		individualNodeTitlePanel.add(hintIndividualNodeLabel);

		commonSettingsPanel.add(individualNodeTitlePanel, BorderLayout.PAGE_START);

		topCheckBoxOuterPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
		topCheckBoxOuterPanel.setMinimumSize(new Dimension(340, 0));
		topCheckBoxOuterPanel.setPreferredSize(new Dimension(0, 30));
		topCheckBoxOuterPanel.setLayout(new BorderLayout());

		topCheckBoxesPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		topCheckBoxesPanel.setPreferredSize(new Dimension(0, 30));

		topCheckBoxLabel.setMinimumSize(new Dimension(210, 0));
		topCheckBoxLabel.setOpaque(true);
		topCheckBoxLabel.setPreferredSize(new Dimension(210, 0));

		topCheckBoxCheckboxesPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));

		// Starts ticked; adjustLearnFromDataState later sets it from the panels' states.
		learnAllCheckBox.setSelected(true);
		learnAllCheckBox.setText("Learn all");
		// Custom square images replace the default look for both the unticked and the ticked
		// state.
		learnAllCheckBox
				.setIcon(new ImageIcon(getClass().getResource("/uk/co/weltevik/minerva/guicomponents/genericdialog/images/greySquare.jpg"))); // NOI18N
		learnAllCheckBox.setMaximumSize(new Dimension(115, 23));
		learnAllCheckBox.setMinimumSize(new Dimension(115, 23));
		learnAllCheckBox.setPreferredSize(new Dimension(115, 23));
		learnAllCheckBox.setSelectedIcon(
				new ImageIcon(getClass().getResource("/uk/co/weltevik/minerva/guicomponents/genericdialog/images/pressedSquare.jpg"))); // NOI18N
		learnAllCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				learnAllCheckBoxItemStateChanged(evt);
			}
		});
		topCheckBoxCheckboxesPanel.add(learnAllCheckBox);

		allManualCheckBox.setText("Set ratio for all nodes");
		allManualCheckBox
				.setIcon(new ImageIcon(getClass().getResource("/uk/co/weltevik/minerva/guicomponents/genericdialog/images/greySquare.jpg"))); // NOI18N
		allManualCheckBox.setMaximumSize(new Dimension(140, 23));
		allManualCheckBox.setMinimumSize(new Dimension(140, 23));
		allManualCheckBox.setPreferredSize(new Dimension(140, 23));
		allManualCheckBox.setSelectedIcon(
				new ImageIcon(getClass().getResource("/uk/co/weltevik/minerva/guicomponents/genericdialog/images/pressedSquare.jpg"))); // NOI18N
		allManualCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				allManualCheckBoxItemStateChanged(evt);
			}
		});
		topCheckBoxCheckboxesPanel.add(allManualCheckBox);

		topCheckBoxFillerPanel.setPreferredSize(new Dimension(210, 23));

		GroupLayout topCheckBoxFillerLayout = new GroupLayout(topCheckBoxFillerPanel);
		topCheckBoxFillerPanel.setLayout(topCheckBoxFillerLayout);
		topCheckBoxFillerLayout.setHorizontalGroup(topCheckBoxFillerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 193, Short.MAX_VALUE));
		topCheckBoxFillerLayout.setVerticalGroup(topCheckBoxFillerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 23, Short.MAX_VALUE));

		// The fixed-width label on the left and the fixed-width filler on the right leave the
		// flexible middle column to the two check boxes.
		GroupLayout topCheckBoxesPanelLayout = new GroupLayout(topCheckBoxesPanel);
		topCheckBoxesPanel.setLayout(topCheckBoxesPanelLayout);
		topCheckBoxesPanelLayout
				.setHorizontalGroup(topCheckBoxesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(topCheckBoxesPanelLayout.createSequentialGroup().addComponent(topCheckBoxLabel,
								GroupLayout.PREFERRED_SIZE, 204, GroupLayout.PREFERRED_SIZE)
								.addGap(0, 0, 0)
								.addComponent(topCheckBoxCheckboxesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGap(0, 0, 0).addComponent(topCheckBoxFillerPanel, GroupLayout.PREFERRED_SIZE, 193,
										GroupLayout.PREFERRED_SIZE)));
		topCheckBoxesPanelLayout
				.setVerticalGroup(topCheckBoxesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(topCheckBoxLabel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
						.addComponent(topCheckBoxCheckboxesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addComponent(topCheckBoxFillerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE));

		topCheckBoxOuterPanel.add(topCheckBoxesPanel, BorderLayout.CENTER);

		// Sized in additionalInit to the vertical scroll bar's width, so the check box row above
		// ends where the scroll viewport ends.
		topCheckBoxSpacer.setOpaque(true);
		topCheckBoxOuterPanel.add(topCheckBoxSpacer, BorderLayout.EAST);

		commonSettingsPanel.add(topCheckBoxOuterPanel, BorderLayout.CENTER);

		nodeConfidencePanel.add(commonSettingsPanel, BorderLayout.PAGE_START);

		scrollPane.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		// The vertical bar is always shown, so its width stays constant and the spacer above can
		// match it.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		// Holds node panels with JSeparators between them, which is why every loop over its
		// children filters by NodeConfidencePanel.
		scrollContentsPanel.setLayout(new BoxLayout(scrollContentsPanel, BoxLayout.PAGE_AXIS));
		scrollPane.setViewportView(scrollContentsPanel);

		nodeConfidencePanel.add(scrollPane, BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
		selectionsPanel.add(nodeConfidencePanel, gridBagConstraints);

		mainPanel.add(selectionsPanel);

		getContentPane().add(mainPanel, BorderLayout.CENTER);

		okButton.setMnemonic('O');
		okButton.setText("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		bottomPanel.add(okButton);

		exitButton.setText("Exit");
		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				exitButtonActionPerformed(evt);
			}
		});
		bottomPanel.add(exitButton);

		getContentPane().add(bottomPanel, BorderLayout.PAGE_END);

		// pack lays out all components here, which gives the vertical scroll bar the width that
		// additionalInit reads later.
		pack();
		setLocationRelativeTo(null);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * The panels must read their GUI state before anything else, and the fixed-node list is built
	 * afterwards using the same master value that is stored in the model.
	 */
	private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
		for(Component component : scrollContentsPanel.getComponents())
			if(component instanceof NodeConfidencePanel)
				((NodeConfidencePanel) component).readConfidenceFromGui();
		
		// Stored as a fraction, e.g. slider 70 becomes 0.7; this is the inverse of the conversion
		// in setup.
		ebn.setConfidence(masterConfidenceSlider.getValue()/100.);
		prepareListOfFixedNodes();
		dispose();
	}//GEN-LAST:event_okButtonActionPerformed

	/**
	 * Disposes without making panels read their GUI, without writing the confidence and without
	 * adding to the fixed-node list.
	 */
	private void exitButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_exitButtonActionPerformed
		dispose();
	}//GEN-LAST:event_exitButtonActionPerformed

	/**
	 * Each hint label opens an information dialog showing its matching text; the mouse event
	 * itself is not used.
	 */
	private void hintResetDataLabelMouseClicked(MouseEvent evt) {//GEN-FIRST:event_hintResetDataLabelMouseClicked
		WrappedDialog.showMessageDialog(this, hintResetData, "Reset Data Weight",
				JOptionPane.INFORMATION_MESSAGE);
	}//GEN-LAST:event_hintResetDataLabelMouseClicked

	private void hintIndividualNodeLabelMouseClicked(MouseEvent evt) {//GEN-FIRST:event_hintIndividualNodeLabelMouseClicked
		WrappedDialog.showMessageDialog(this, hintIndividualNode, "Individual Node Tables Learning and Confidence",
				JOptionPane.INFORMATION_MESSAGE);
	}//GEN-LAST:event_hintIndividualNodeLabelMouseClicked

	private void hintSetupLabelMouseClicked(MouseEvent evt) {//GEN-FIRST:event_hintSetupLabelMouseClicked
		WrappedDialog.showMessageDialog(this, hintSetup, "Setup",
				JOptionPane.INFORMATION_MESSAGE);
	}//GEN-LAST:event_hintSetupLabelMouseClicked

	/**
	 * 25 % data weight means 75 % knowledge.
	 */
	private void button25ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_button25ActionPerformed
		masterConfidenceSlider.setValue(75);
	}//GEN-LAST:event_button25ActionPerformed

	/**
	 * 50 % data leaves 50 % knowledge.
	 */
	private void button50ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_button50ActionPerformed
		masterConfidenceSlider.setValue(50);
	}//GEN-LAST:event_button50ActionPerformed

	/**
	 * 75 % data weight means 25 % knowledge.
	 */
	private void button75ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_button75ActionPerformed
		masterConfidenceSlider.setValue(25);
	}//GEN-LAST:event_button75ActionPerformed

	/**
	 * 100 % data means a knowledge share of 0, so the knowledge row label shows 0 rows; the
	 * slider's change listener updates labels and panels, and it fires only if the value actually
	 * changes.
	 */
	private void button100ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_button100ActionPerformed
		masterConfidenceSlider.setValue(0);
	}//GEN-LAST:event_button100ActionPerformed

	/**
	 * Asks each node panel, given the master value, whether its node is fixed, and appends each
	 * non-null string a panel returns; separators are skipped.
	 */
	private void prepareListOfFixedNodes() {

		for (Component component : scrollContentsPanel.getComponents())
			if(component instanceof NodeConfidencePanel){
				String fixed = ((NodeConfidencePanel) component).getIfFixedNode(masterConfidenceSlider.getValue());
				if(fixed != null)
					fixedNodes.add(fixed);
			}
		
	}

	/**
	 * Pushes the master tick state to every panel, except when the change came from
	 * adjustLearnFromDataState setting the box.
	 */
	private void learnAllCheckBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_learnAllCheckBoxItemStateChanged
		if(!chainedChange)	// only start when this was a real change...
			for (Component component : scrollContentsPanel.getComponents())
				if(component instanceof NodeConfidencePanel)
					((NodeConfidencePanel) component).setLearnFromDataFromMaster(learnAllCheckBox.isSelected());
	}//GEN-LAST:event_learnAllCheckBoxItemStateChanged

	/**
	 * Pushes the master manual state to every panel, except when adjustManualRatioState set the
	 * box.
	 */
	private void allManualCheckBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_allManualCheckBoxItemStateChanged
		if(!chainedChange)	// only start when this was a real change...
			for (Component component : scrollContentsPanel.getComponents())
				if(component instanceof NodeConfidencePanel)
					((NodeConfidencePanel) component).setManualRatioFromMaster(allManualCheckBox.isSelected());
	}//GEN-LAST:event_allManualCheckBoxItemStateChanged

	/**
	 * Ticks Learn all only when every panel learns from data. Example: with three panels, two of
	 * them learning, the box is unticked and the slider stays enabled. With no panels both flags
	 * stay true, so the box is ticked and the slider is disabled.
	 */
	void adjustLearnFromDataState(){
		boolean selected = true;
		boolean allDeselected = true;
		
		for (Component component : scrollContentsPanel.getComponents())
			if(component instanceof NodeConfidencePanel)
				if (((NodeConfidencePanel) component).getLearnFromDataState())
					allDeselected = false;
				else
					selected = false;
		
		// set flag to prevent further change listeners from higher levels pulling off
		chainedChange = true;
		
		// setSelected fires the item listener whenever the state changes; without the guard,
		// unticking here because one panel stopped learning would untick every panel.
		learnAllCheckBox.setSelected(selected);
		
		// unset on finish
		chainedChange = false;
			
		// The master slider is only disabled when no panel learns from data, since there is then
		// nothing to weigh.
		masterConfidenceSlider.setEnabled(!allDeselected);
	}
	
	/**
	 * Ticks Set ratio for all nodes only when every panel is in manual mode (or when there are no
	 * panels), then pushes the master value to all panels again.
	 */
	void adjustManualRatioState() {
		boolean selected = true;
		
		for (Component component : scrollContentsPanel.getComponents())
			if(component instanceof NodeConfidencePanel)
				if (!((NodeConfidencePanel) component).getManualRatioState())
					selected = false;
		
		// set flag to prevent further change listeners from higher levels pulling off
		chainedChange = true;
		
		// The guard keeps the listener from forcing this aggregate state onto every panel.
		allManualCheckBox.setSelected(selected);
		
		// unset on finish
		chainedChange = false;
		
		// Re-sends the current master value and refreshes the labels straight after a manual state
		// changes, without waiting for the next slider move.
		processMasterSliderChange();
	}
		/**
		 * Finishes the parts of initialisation that need dataRows and the laid-out scroll pane;
		 * setup calls it once, and each call attaches another change listener to the slider.
		 */
		private void additionalInit() {
		
		try {
			java.awt.Toolkit kit = java.awt.Toolkit.getDefaultToolkit();
			java.awt.Image img = kit.createImage(getClass().getResource(iconImageName));
			setIconImage(img);
		} catch (Exception e) {}

		// Uses the scroll bar's width from the pack done in initComponents.
		topCheckBoxSpacer.setMinimumSize(new Dimension(scrollPane.getVerticalScrollBar().getWidth(), 10));
		topCheckBoxSpacer.setMaximumSize(topCheckBoxSpacer.getMinimumSize());
		topCheckBoxSpacer.setPreferredSize(new Dimension(scrollPane.getVerticalScrollBar().getWidth(), 10));
		topCheckBoxSpacer.setSize(topCheckBoxSpacer.getMinimumSize());
	
		// The data row count is set only here, because dataRows is fixed for the life of the
		// dialog.
		masterDataRowsLabel.setText(String.valueOf(dataRows)+ " rows");
		// Attached before the panels exist; each later value change refreshes the labels and every
		// panel.
		masterConfidenceSlider.addChangeListener(e -> processMasterSliderChange());

	}

	/**
	 * With r = slider / 100, knowledge counts as dataRows * r / (1 - r) rows, so knowledge and
	 * data rows stand in the ratio r to 1 - r. Example: with 200 data rows and the slider at 70
	 * this gives 200 * 0.7 / 0.3 = 466.67, shown as 467 rows, alongside 70 % and 30 %.
	 */
	private void processMasterSliderChange() {
		double ratio = masterConfidenceSlider.getValue() / 100.;
		
		// At 100 the formula would divide by zero, so the infinity sign is shown instead.
		if(ratio == 1.)
			masterKnowledgeRowsLabel.setText("\u221e rows");
		else
			masterKnowledgeRowsLabel.setText(String.valueOf(Math.round((dataRows * ratio)/(1.-ratio))) + " rows");
		// Math.round returns a long, which suits %d; %% prints the percent sign.
		masterPercentKnowledgeLabel.setText(String.format("%d %%", (Math.round(ratio*100.))));
		masterPercentDataLabel.setText(String.format("%d %%", (Math.round((1.-ratio)*100.))));
		
		// Each panel receives the raw 0 to 100 value, not the fraction.
		for (Component component : scrollContentsPanel.getComponents())
			if(component instanceof NodeConfidencePanel)
				((NodeConfidencePanel) component).setSliderFromMaster(masterConfidenceSlider.getValue());
	}

	/**
	 * Returns the knowledge percentage from 0 to 100, not the fraction stored in the model.
	 */
	public int getMasterConfidence(){
		return masterConfidenceSlider.getValue();
	}
	
	/**
	 * The entry point after construction; it must be called once. When the dialog is modal,
	 * setVisible blocks until dispose, so the returned list already holds what OK collected;
	 * otherwise setup returns as soon as the dialog is shown.
	 */
	public List<String> setup(ExtendedBN ebn, List<ExtendedNode> nodes , int dataRows){
	
		this.ebn = ebn;
		this.nodes = nodes;
		this.dataRows = dataRows;

		// Runs before the node panels are added and before the slider value is set. The change
		// listener is therefore already attached when the final setValue below runs, but it fires
		// only when the value changes, so processMasterSliderChange is then called directly to
		// push the model's confidence to the labels and to every node panel.
		additionalInit();
		
		// Rows are sorted by the short description of each node's name in case-sensitive String
		// order, e.g. "B" before "a". Each panel is told whether its connection id is a key in the
		// reasons map, and gets that reason, which is null when the key is absent.
		this.nodes.stream()
			.sorted((n1, n2)-> n1.getName().getShortDescription().compareTo(n2.getName().getShortDescription()))
			.map(e -> NodeConfidencePanel.createPanelForNode(e, dataRows, permanentlyUnalteredNodesReasons.keySet().contains(e.getConnNodeId()), permanentlyUnalteredNodesReasons.get(e.getConnNodeId())))
			.forEach(e -> {
				// A separator is added only before the second and later panels, so they appear
				// only between rows; the maximum height of 2 stops BoxLayout from stretching them.
				if(scrollContentsPanel.getComponents().length != 0){
					JSeparator sep = new JSeparator();
					sep.setAlignmentY(0);
					sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 2));
					scrollContentsPanel.add(sep);
				}
				scrollContentsPanel.add(e);
			});

				
		// Converts the model's fraction to a slider percent, e.g. 0.7 becomes 70 and 0.456 becomes
		// 46.
		masterConfidenceSlider.setValue((int) Math.round(ebn.getConfidence() * 100.));
		processMasterSliderChange();
		// setVisible comes last, so the user sees fully filled rows and labels.
		setVisible(true);
		return fixedNodes;
	}
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JCheckBox allManualCheckBox;
	private javax.swing.JPanel bottomPanel;
	private javax.swing.JButton button100;
	private javax.swing.JButton button25;
	private javax.swing.JButton button50;
	private javax.swing.JButton button75;
	private javax.swing.JPanel commonSettingsPanel;
	private javax.swing.JButton exitButton;
	private javax.swing.JLabel hintIndividualNodeLabel;
	private javax.swing.JLabel hintResetDataLabel;
	private javax.swing.JLabel hintSetupLabel;
	private javax.swing.JLabel titleLabel;
	private javax.swing.JLabel knowledgeEquivalentLabel;
	private javax.swing.JLabel ratioTitleLabel;
	private javax.swing.JLabel resetDataWeightLabel;
	private javax.swing.JLabel individualNodeTitleLabel;
	private javax.swing.JLabel topCheckBoxLabel;
	private JLabel dataLabel;
	private javax.swing.JLabel setupLabel;
	private javax.swing.JPanel setupHeadingPanel;
	private javax.swing.JPanel individualNodeTitlePanel;
	private javax.swing.JPanel topCheckBoxOuterPanel;
	private javax.swing.JPanel topCheckBoxCheckboxesPanel;
	private javax.swing.JPanel topCheckBoxFillerPanel;
	private javax.swing.JPanel masterSliderCenterPanel;
	private javax.swing.JCheckBox learnAllCheckBox;
	private javax.swing.JPanel mainPanel;
	/**
	 * Single source of the master knowledge percentage, read by OK, prepareListOfFixedNodes,
	 * getMasterConfidence and processMasterSliderChange.
	 */
	private javax.swing.JSlider masterConfidenceSlider;
	private javax.swing.JLabel masterDataRowsLabel;
	private javax.swing.JLabel masterKnowledgeRowsLabel;
	private javax.swing.JPanel masterLeftPanel;
	private javax.swing.JLabel masterPercentDataLabel;
	private javax.swing.JLabel masterPercentKnowledgeLabel;
	private javax.swing.JPanel masterRightPanel;
	private javax.swing.JPanel masterSliderPanel;
	private javax.swing.JPanel modelConfidencePanel;
	private javax.swing.JPanel nodeConfidencePanel;
	private javax.swing.JButton okButton;
	private javax.swing.JPanel presetButtonsPanel;
	private javax.swing.JPanel rightButtonsPanel;
	private javax.swing.JPanel scrollContentsPanel;
	private javax.swing.JScrollPane scrollPane;
	private javax.swing.JPanel selectionsPanel;
	private javax.swing.JPanel titlePanel;
	private javax.swing.JLabel topCheckBoxSpacer;
	private javax.swing.JPanel topCheckBoxesPanel;
	// End of variables declaration//GEN-END:variables
}

/*
 * Shows one node's row of controls for choosing how much that node learns from prior knowledge
 * versus data. The row has a learn-from-data check box, a set-ratio-manually check box, and a
 * 0–100 slider whose labels turn its position into percentages and an equivalent number of
 * knowledge rows. Instances come only from createPanelForNode, which stores the node, row count
 * and fixed flag before initialize wires the listeners and sets the starting state. The enclosing
 * ExpertJudgementSettingsDialog pushes master values in through the ...FromMaster methods and
 * raises chainedChange while doing so; user clicks instead call the dialog's adjust methods.
 * readConfidenceFromGui finally writes either the slider ratio or -1 onto the node.
 */
package uk.co.weltevik.minerva.guicomponents.learning;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;

/**
 * Panel allowing the user to specify knowledge to data ratio for a particular node, and
 * (optionally) to disable learning from data for this node. Allows for disabling learning from data 
 * (permanently) 
 */
@SuppressWarnings({"unused", "ConstantConditions"})
public class NodeConfidencePanel extends JPanel {


    // The node and dataRows are set once by createPanelForNode; initialize reads both to fill the
    // name label and the row counts.
    private ExtendedNode node;
    private int dataRows;

    // These hold the last values pushed by the dialog; the code shown only ever writes them.
    private boolean masterLearnFromData;
    private boolean masterAllManual;
    // True while this panel changes its own check boxes on the dialog's behalf, so the item
    // listeners skip calling the dialog back and a master change does not loop back into the
    // master.
    private boolean chainedChange;
    // When true, learning from data is forced off and its check box disabled, and the reason panel
    // is shown in place of the slider.
    private boolean unalteredPermanently;
    private String unalteredReason;

    // The panel is filled in initialize only for fixed nodes, and is added or removed by the
    // learn-from-data listener.
    private JPanel unalteredReasonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private javax.swing.JSlider confidenceSlider;
    private javax.swing.JLabel dataRowsLabel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JLabel knowledgeRowsLabel;
    private javax.swing.JCheckBox learnFromDataCheckBox;
    private javax.swing.JCheckBox manualRatioCheckBox;
    private javax.swing.JPanel manualRatioPanel;
    private javax.swing.JPanel masterLeftPanel;
    private javax.swing.JPanel masterRightPanel;
    private javax.swing.JLabel nodeNameLabel;
    private javax.swing.JLabel percentDataLabel;
    private javax.swing.JLabel percentKnowledgeLabel;
    private javax.swing.JPanel sliderPanel;
    // End of variables declaration


    /**
     * Creates new form NodeConfidencePanel
     */
    private NodeConfidencePanel() {
        // Private, so that panels are built through createPanelForNode, which sets the node before
        // initialize reads it.
        initComponents();
    }

    /**
     * The correct way to create a new ConfidencePanel, and to initialise it. It must be created with all dependencies injected.
     *
     * @param n              node for which this is the panel (should correspond to panel's row in table)
     * @param dataRows       number of rows of data
     * @param unalteredFlag  if true, no learning may be allowed for this node
     * @param unalteredCause what is the cause for refusing the learning allowal
     * @return a new instance of this class.
     */
    static NodeConfidencePanel createPanelForNode(ExtendedNode n, int dataRows, boolean unalteredFlag, String unalteredCause) {
        NodeConfidencePanel panel = new NodeConfidencePanel();
        panel.node = n;
        panel.dataRows = dataRows;
        panel.unalteredPermanently = unalteredFlag;
        if (unalteredCause != null) {
            // Newlines become spaces so the whole cause fits on the single line of the red JLabel.
            panel.unalteredReason = unalteredCause.replace("\n", "   ");
        }
        // Must run after node and dataRows are assigned, because initialize reads both.
        panel.initialize();
        return panel;
    }

    private void initComponents() {

        jPanel2 = new javax.swing.JPanel();
        nodeNameLabel = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        learnFromDataCheckBox = new javax.swing.JCheckBox();
        manualRatioPanel = new javax.swing.JPanel();
        manualRatioCheckBox = new javax.swing.JCheckBox();
        jPanel4 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        sliderPanel = new javax.swing.JPanel();
        masterLeftPanel = new javax.swing.JPanel();
        percentKnowledgeLabel = new javax.swing.JLabel();
        knowledgeRowsLabel = new javax.swing.JLabel();
        masterRightPanel = new javax.swing.JPanel();
        percentDataLabel = new javax.swing.JLabel();
        dataRowsLabel = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        confidenceSlider = new javax.swing.JSlider();

        setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        setAlignmentY(0.0F);
        // Caps each row's height so the stacked rows are not stretched; refreshSize later replaces
        // this cap with the row's actual preferred height.
        setMaximumSize(new Dimension(5000, 75));
        setLayout(new BoxLayout(this, 1));

        nodeNameLabel.setFont(nodeNameLabel.getFont().deriveFont(nodeNameLabel.getFont().getStyle() | java.awt.Font.BOLD));
        nodeNameLabel.setText("aaa");
        nodeNameLabel.setMinimumSize(new Dimension(210, 17));
        nodeNameLabel.setOpaque(true);
        nodeNameLabel.setPreferredSize(new Dimension(210, 14));

        jPanel3.setMinimumSize(new Dimension(270, 25));
        jPanel3.setPreferredSize(new Dimension(270, 23));
        jPanel3.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));

        // The box starts selected, so initialize's setSelected(false) for fixed nodes fires the
        // deselect branch of the listener.
        learnFromDataCheckBox.setSelected(true);
        learnFromDataCheckBox.setText("Learn from data");
        learnFromDataCheckBox.setIcon(new ImageIcon(getClass().getResource("/uk/co/weltevik/minerva/guicomponents/genericdialog/images/greySquare.jpg"))); // NOI18N
        learnFromDataCheckBox.setMaximumSize(new Dimension(115, 23));
        learnFromDataCheckBox.setMinimumSize(new Dimension(115, 23));
        learnFromDataCheckBox.setPreferredSize(new Dimension(115, 23));
        learnFromDataCheckBox.setSelectedIcon(new ImageIcon(getClass().getResource("/uk/co/weltevik/minerva/guicomponents/genericdialog/images/pressedSquare.jpg"))); // NOI18N
        learnFromDataCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                learnFromDataCheckBoxItemStateChanged(evt);
            }
        });
        jPanel3.add(learnFromDataCheckBox);

        manualRatioPanel.setMaximumSize(new Dimension(140, 23));
        manualRatioPanel.setMinimumSize(new Dimension(140, 23));
        manualRatioPanel.setPreferredSize(new Dimension(140, 23));
        manualRatioPanel.setLayout(new CardLayout());

        manualRatioCheckBox.setText("Set ratio manually");
        manualRatioCheckBox.setIcon(new ImageIcon(getClass().getResource("/uk/co/weltevik/minerva/guicomponents/genericdialog/images/greySquare.jpg"))); // NOI18N
        manualRatioCheckBox.setMaximumSize(new Dimension(140, 23));
        manualRatioCheckBox.setMinimumSize(new Dimension(140, 23));
        manualRatioCheckBox.setPreferredSize(new Dimension(140, 23));
        manualRatioCheckBox.setSelectedIcon(new ImageIcon(getClass().getResource("/uk/co/weltevik/minerva/guicomponents/genericdialog/images/pressedSquare.jpg"))); // NOI18N
        manualRatioCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                manualRatioCheckBoxItemStateChanged(evt);
            }
        });
        // These card names are what the learn-from-data listener switches between; the first card
        // added is the one shown at the start.
        manualRatioPanel.add(manualRatioCheckBox, "checkBoxVisible");

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 140, Short.MAX_VALUE)
        );
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 23, Short.MAX_VALUE)
        );

        // Empty placeholder of the check box's size, shown while the check box is hidden
        manualRatioPanel.add(jPanel4, "checkBoxHidden");

        jPanel3.add(manualRatioPanel);

        jLabel1.setOpaque(true);
        jLabel1.setPreferredSize(new Dimension(210, 0));

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(nodeNameLabel, GroupLayout.PREFERRED_SIZE, 204, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, 0)
                                .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGap(0, 0, 0)
                                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 193, GroupLayout.PREFERRED_SIZE))
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(nodeNameLabel, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
        );

        add(jPanel2);

        sliderPanel.setLayout(new BorderLayout(5, 0));

        masterLeftPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        masterLeftPanel.setPreferredSize(new Dimension(100, 28));
        masterLeftPanel.setLayout(new BoxLayout(masterLeftPanel, 1));

        percentKnowledgeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        percentKnowledgeLabel.setText("70%");
        masterLeftPanel.add(percentKnowledgeLabel);

        knowledgeRowsLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        knowledgeRowsLabel.setText("467 rows");
        knowledgeRowsLabel.setMinimumSize(new Dimension(70, 14));
        knowledgeRowsLabel.setPreferredSize(new Dimension(70, 14));
        masterLeftPanel.add(knowledgeRowsLabel);

        sliderPanel.add(masterLeftPanel, BorderLayout.WEST);

        masterRightPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        masterRightPanel.setLayout(new BoxLayout(masterRightPanel, 1));

        percentDataLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        percentDataLabel.setText("30%");
        percentDataLabel.setAlignmentX(1.0F);
        masterRightPanel.add(percentDataLabel);

        dataRowsLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        dataRowsLabel.setText("200 rows");
        dataRowsLabel.setAlignmentX(1.0F);
        dataRowsLabel.setMinimumSize(new Dimension(70, 14));
        dataRowsLabel.setPreferredSize(new Dimension(70, 14));
        masterRightPanel.add(dataRowsLabel);

        sliderPanel.add(masterRightPanel, BorderLayout.EAST);

        jPanel1.setLayout(new BorderLayout());

        // A JSlider built with the default constructor runs from 0 to 100, so each minor tick is
        // one percent and snapping keeps the value a whole percent.
        confidenceSlider.setMajorTickSpacing(10);
        confidenceSlider.setMinorTickSpacing(1);
        confidenceSlider.setPaintTicks(true);
        confidenceSlider.setSnapToTicks(true);
        jPanel1.add(confidenceSlider, BorderLayout.CENTER);

        sliderPanel.add(jPanel1, BorderLayout.CENTER);

        add(sliderPanel);

    }

    private void learnFromDataCheckBoxItemStateChanged(ItemEvent evt) {
        switch (evt.getStateChange()) {
            case ItemEvent.SELECTED:
                ((CardLayout) manualRatioPanel.getLayout()).show(manualRatioPanel, "checkBoxVisible");

                if (isContinuousNode()) {
                    // Continuous nodes go back to the minimum, 0, which puts all weight on data
                    // (0% knowledge, 0 rows).
                    confidenceSlider.setValue(confidenceSlider.getMinimum());
                }
                else {

                    manualRatioCheckBox.setOpaque(true);
                    manualRatioCheckBox.setEnabled(true);
                    // Other nodes restart at the maximum, a ratio of 1, and the manual-ratio box
                    // becomes usable again.
                    confidenceSlider.setValue(confidenceSlider.getMaximum());
                }
                // BoxLayout appends the slider row below the header row.
                add(sliderPanel);
                if (unalteredPermanently) {
                    remove(unalteredReasonPanel);
                }
            {
                break;
            }
            case ItemEvent.DESELECTED:
                ((CardLayout) manualRatioPanel.getLayout()).show(manualRatioPanel, "checkBoxHidden");
                // Disabling the box also makes setManualRatioFromMaster skip this panel while
                // learning is off.
                manualRatioCheckBox.setEnabled(false);
                if (!isContinuousNode()) {
                    // Selecting manual mode here stops setSliderFromMaster from moving this
                    // slider; through the binding it also enables the slider, even though the
                    // slider is removed just below.
                    manualRatioCheckBox.setSelected(true);
                }
                confidenceSlider.setValue(confidenceSlider.getMaximum());
                // With learning off, the slider row is removed and, for fixed nodes, the red
                // reason row takes its place.
                remove(sliderPanel);
                if (unalteredPermanently) {
                    add(unalteredReasonPanel);
                }


            {
                break;
            }
        }

        // Only direct user changes notify the dialog. During initialize the panel has not yet been
        // added to any container, so it has no top-level ancestor and no call is made.
        if (!chainedChange && getTopLevelAncestor() instanceof ExpertJudgementSettingsDialog) {
            ((ExpertJudgementSettingsDialog) getTopLevelAncestor()).adjustLearnFromDataState();
        }
        // Adding or removing rows changes the preferred height, so the size limits are recomputed.
        refreshSize();
    }

    private void refreshSize() {
        // Minimum and maximum height both become the preferred height, while the width may stretch
        // up to Short.MAX_VALUE inside the parent's BoxLayout.
        Dimension dim = getPreferredSize();
        setMinimumSize(dim);
        dim.width = Short.MAX_VALUE;
        setMaximumSize(dim);
        repaint();

    }

    private void manualRatioCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {
        // A user toggle lets the dialog recompute its overall manual-ratio state.
        if (!chainedChange) {
            if (getTopLevelAncestor() instanceof ExpertJudgementSettingsDialog) {
                ((ExpertJudgementSettingsDialog) getTopLevelAncestor()).adjustManualRatioState();
            }
        }
        else {
            // When the dialog switches this node out of manual mode, the slider takes over the
            // master confidence value.
            if (!manualRatioCheckBox.isSelected()) {
                if (getTopLevelAncestor() instanceof ExpertJudgementSettingsDialog) {

                    setSliderFromMaster(((ExpertJudgementSettingsDialog) getTopLevelAncestor()).getMasterConfidence());
                }
            }
        }
    }

    /**
     * Set the confidence value of represented node based on GUI state
     */
    public void readConfidenceFromGui() {
        // With learning on, the node gets the slider ratio; with learning off, it gets the reset
        // value.
        if (learnFromDataCheckBox.isSelected()) {
            setCustomConfidence();
        }
        else {
            resetConfidence();
        }
    }

    /**
     * Set the confidence value of represented node
     */
    public void setCustomConfidence() {
        // Maps the slider's 0–100 to 0–1; for example, 70 is stored as 0.7.
        node.setConfidence(confidenceSlider.getValue() / 100.0);
    }

    /**
     * Resets the confidence value of represented node
     */
    public void resetConfidence() {
        // -1 is what this panel writes when learning from data is off.
        node.setConfidence(-1);
    }

    public ExtendedNode getNode() {
        return node;
    }

    public void setNode(ExtendedNode node) {
        this.node = node;
    }

    /**
     * Second part of instantiation, run once the node and data settings have been set.
     */
    private void initialize() {
        if (unalteredPermanently) {
            // The red label shows the cause given to createPanelForNode, with its newlines already
            // flattened.
            JLabel fixedReasonLabel = new JLabel(unalteredReason);
            fixedReasonLabel.setForeground(Color.RED);
            unalteredReasonPanel.add(Box.createHorizontalStrut(0));
            unalteredReasonPanel.add(fixedReasonLabel);


        }
        // Each slider move recomputes the three labels. For example, with 200 data rows and a
        // value of 70, the ratio is 0.7, giving 200 × 0.7 / 0.3 = 466.7, which rounds to "467
        // rows", shown as "70 %" knowledge and "30 %" data.
        confidenceSlider.addChangeListener(e -> {
            int value = ((JSlider) e.getSource()).getValue();
            double ratio = ((double) value) / 100;
            // At a ratio of 1 the formula below would divide by zero, so the infinity sign is
            // shown instead.
            if (ratio == 1) {
                knowledgeRowsLabel.setText("\u221e rows");
            }
            else {
                knowledgeRowsLabel.setText(String.valueOf(Math.round(dataRows * ratio / (1 - ratio))) + " rows");

            }

            percentKnowledgeLabel.setText(String.format("%d %%", Math.round(ratio * 100)));
            percentDataLabel.setText(String.format("%d %%", Math.round((1 - ratio) * 100)));

        });


        // The data-row count never changes after creation, so it is set only once.
        dataRowsLabel.setText(String.valueOf(dataRows) + " rows");
        // Shows the node as "short description [connection id]".
        nodeNameLabel.setText(String.format("%s [%s]", node.getName().getShortDescription(), node.getConnNodeId()));

        // Continuous, non-ranked nodes never use manual ratios: their slider sits at 0 and is
        // disabled, and only the learn-from-data box may change.
        if (isContinuousNode()) {
            if (unalteredPermanently) {
                learnFromDataCheckBox.setSelected(false);
                learnFromDataCheckBox.setEnabled(false);
            }
            else {
                learnFromDataCheckBox.setSelected(true);
            }
            // chainedChange suppresses any callback from the manual-ratio listener while the state
            // is forced.
            chainedChange = true;
            manualRatioCheckBox.setSelected(false);
            manualRatioCheckBox.setEnabled(false);
            confidenceSlider.setValue(confidenceSlider.getMinimum());
            confidenceSlider.setEnabled(false);
            chainedChange = false;

        }

        else {
            BindingGroup bindingGroup = new BindingGroup();
            // Links manualRatioCheckBox.selected to confidenceSlider.enabled in both directions,
            // so the slider can only be dragged in manual mode.
            Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, manualRatioCheckBox, ELProperty.create("${selected}"), confidenceSlider,
                    BeanProperty.create("enabled"));
            bindingGroup.addBinding(binding);
            bindingGroup.bind();

            if (unalteredPermanently) {
                // Fires the deselect branch: the slider row is replaced by the reason row and the
                // slider is parked at its maximum.
                learnFromDataCheckBox.setSelected(false);
                chainedChange = true;
                learnFromDataCheckBox.setEnabled(false);
                chainedChange = false;
            }
            // Manual mode starts off for non-continuous nodes, which through the binding leaves
            // the slider disabled and driven by the master.
            manualRatioCheckBox.setSelected(false);

        }
        refreshSize();
    }


    // The master value applies only to non-continuous nodes that are not in manual mode; other
    // nodes keep their own slider value.
    void setSliderFromMaster(int sliderValue) {
        if (!manualRatioCheckBox.isSelected() && !isContinuousNode()) {
            confidenceSlider.setValue(sliderValue);
        }
    }


    void setLearnFromDataFromMaster(boolean state) {

        // Fixed nodes ignore the master, so their learn-from-data box stays off.
        if (!unalteredPermanently) {
            masterLearnFromData = state;
            chainedChange = true;
            // chainedChange stops the learn-from-data listener from calling
            // adjustLearnFromDataState back on the dialog.
            learnFromDataCheckBox.setSelected(state);
            chainedChange = false;
        }

    }

    void setManualRatioFromMaster(boolean manual) {

        if (!isContinuousNode()) {

            masterAllManual = manual;
            // The box is disabled while learning from data is off, and in that case the master's
            // manual setting is recorded but not applied.
            if (manualRatioCheckBox.isEnabled()) {
                chainedChange = true;
                manualRatioCheckBox.setSelected(manual);
                chainedChange = false;
            }

        }
    }

    boolean getLearnFromDataState() {
        return (learnFromDataCheckBox.isSelected());
    }

    boolean getManualRatioState() {
        return manualRatioCheckBox.isSelected();
    }


    /* Returns the node's id if the node is to stay fixed: learning from data is off, or the
     * ratio in use (the node's own slider when set manually, otherwise the master one) is 1.
     * Returns null otherwise.
     */
    String getIfFixedNode(int masterConfidence) {
        // A node that does not learn from data is always reported as fixed, whatever its slider
        // shows.
        if (!learnFromDataCheckBox.isSelected()) {
            return node.getConnNodeId();

        }
        if (manualRatioCheckBox.isSelected()) {
            // ratio set manually: fixed only if the node's own slider is at its maximum
            if (confidenceSlider.getValue() == confidenceSlider.getMaximum()) {
                return node.getConnNodeId();
            }
        }
        else {
            // ratio taken from the master: fixed only if the master value is 1
            if (masterConfidence == 1) {
                return node.getConnNodeId();
            }
        }
        return null;
    }


    // A RankedEN counts as non-continuous here, even when it is also a ContinuousEN, so it keeps
    // the manual-ratio controls.
    private boolean isContinuousNode() {
        return (node instanceof ContinuousEN && !(node instanceof RankedEN));
    }

    @Override
    public String toString() {
        // Reports the node and both check-box states.
        return "NodeConfidencePanel{" +
                "node=" + node +
                ", learnFromDataCheckBox=" + learnFromDataCheckBox.isSelected() +
                ", manualRatioCheckBox=" + manualRatioCheckBox.isSelected() +
                '}';
    }
}

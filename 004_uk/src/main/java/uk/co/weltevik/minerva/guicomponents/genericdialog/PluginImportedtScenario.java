/*
 * Shows a dialog that lists imported scenarios and their observations, and applies the user's
 * choice of which ones to keep. The constructor stores a map from each Scenario to a map of its
 * Observations, each mapped to a list of Integer import flags, plus a list that fixes the scenario
 * order. configureForObject builds one ScenarioRow per scenario, and each ScenarioRow builds one
 * ObservationRow per observation with a status taken from its flags. During layout, observation
 * rows copy the header labels' x positions and widths, so the header must be placed before the
 * rows. On apply, edited names are written back, unticked scenarios are removed from the model,
 * and unticked observations are removed from the scenarios that are kept.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.ObservationNotDirectException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioNotFoundException;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * Dialog plugin listing imported scenarios and their observations, letting the user
 * choose which scenarios and observations are kept.
 */
public class PluginImportedtScenario extends GenericDialogPluginGC {
    /**
     * Status icons are static, so every row shares them; their height also sets the size of each
     * row's checkbox and icon cells.
     */
    static ImageIcon statusIconCaution = new ImageIcon(PluginImportedtScenario.class.getResource("images/scenarioImportCaution.gif"));
    static ImageIcon statusIconValid = new ImageIcon(PluginImportedtScenario.class.getResource("images/scenarioImporttick.gif"));
    static ImageIcon statusIconInvalid = new ImageIcon(PluginImportedtScenario.class.getResource("images/scenarioImportUnImportable.gif"));
    /**
     * Keyed by Scenario; each value is a Map from Observation to a List of Integer import flags,
     * as cast in configureForObject and configureForScenario.
     */
    Map scenarioMap = null;
    /**
     * Fixes the order in which scenario rows are built, laid out and applied.
     */
    List scenarioList = null;
    Model model = null;
    /**
     * Observation status codes stored by ObservationRow; they choose the icon and colours and
     * whether the row can be ticked.
     */
    static final int OBSERVATION_STATUS_VALID = 0;
    static final int OBSERVATION_STATUS_CAUTION = 1;
    static final int OBSERVATION_STATUS_INVALID = 2;

    /**
     * Header labels; observation rows line up their columns with these labels' bounds.
     */
    JLabel jLabelStatus = new JLabel("Status");
    JLabel jLabelConnectedNode = new JLabel("Connected Node");
    JLabel jLabelObservation = new JLabel("Observation");
    JLabel jLabelImport = new JLabel("Import");
    // The fraction of the available horizontal space given over to the connected node name
    private final double nameObsSpilt = 0.7;

    /**
     * Holds the ScenarioRows in the order they were added; layout and apply both walk this list.
     */
    List scenarioRows = new ArrayList();

    /**
     * Fields are stored before jbInit and configureForObject because configureForObject reads
     * scenarioList and scenarioMap. Any exception is printed, and the dialog keeps whatever rows
     * were built before it.
     */
    public PluginImportedtScenario(Map scenarios, List scenarioList, Model model) {
        try {
            this.scenarioMap = scenarios;
            this.scenarioList = scenarioList;
            this.model = model;
            icon = new ImageIcon(PluginCOApperance.class.getResource("images/notes.gif"));
            rollOverIcon = new ImageIcon(PluginCOApperance.class.getResource("images/notes.gif"));
            jbInit();
            setTitle("Imported Scenario(s)");
            this.configureForObject();
            saveConfig();
            forceUpdateOnIsApply=true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the components; called from the constructor
     */
    void jbInit() {
        super.jbInit();
        setUpTitleLabel(this, jLabelStatus, javax.swing.SwingConstants.CENTER);
        setUpTitleLabel(this, jLabelConnectedNode, javax.swing.SwingConstants.CENTER);
        setUpTitleLabel(this, jLabelObservation, javax.swing.SwingConstants.CENTER);
        setUpTitleLabel(this, jLabelImport, javax.swing.SwingConstants.CENTER);
        // These labels are hidden but are still reshaped in resizeContents, because ObservationRow
        // reads their x and width to place its columns.
        jLabelStatus.setVisible(false);
        jLabelConnectedNode.setVisible(false);
        jLabelObservation.setVisible(false);

    }

    /**
     * Resize the contents of the component in relation to its panel width
     */
    public void resizeContents() {
        if (preResizeCodeProcessing()) {

            // The header sits at y = 30, and scenario rows stack below it.
            int nexttop = 30;
            jLabelStatus.reshape(LEFT_MARGIN, nexttop, 50, TEXT_HEIGHT);
            int righthand = getRight(jLabelStatus);
            jLabelImport.reshape(getPanelWidth() - 60, nexttop, 60, TEXT_HEIGHT);
            // The space between the status label and the import column is split 70/30. For
            // example, with a panel width of 400, righthand = 60 and an import label 60 wide: (400
            // - 120) * 0.7 = 196 for the node column, and the observation column takes the rest up
            // to the import label's x.
            int nameWidth = (int) ((getPanelWidth() - (righthand + jLabelImport.getWidth())) * nameObsSpilt);
            // On a panel too narrow for a positive width, the node and observation labels keep
            // their previous bounds.
            if (nameWidth > 0) {
                jLabelConnectedNode.reshape(righthand, nexttop, nameWidth, TEXT_HEIGHT);
                jLabelObservation.reshape(getRight(jLabelConnectedNode), nexttop, jLabelImport.getX() - getRight(jLabelConnectedNode), TEXT_HEIGHT);
            }
            nexttop += TEXT_HEIGHT + 10;
            for (int i = 0; i < scenarioRows.size(); i++) {
                ScenarioRow sr = (ScenarioRow) scenarioRows.get(i);
                // Each row keeps its own current height and spans the panel width minus the left
                // margin.
                sr.reshape(LEFT_MARGIN, nexttop, getPanelWidth() - LEFT_MARGIN, sr.getHeight());

                sr.resizeContents();
                // The next row starts below this one plus twice BUFFER.
                nexttop += sr.getHeight() + (BUFFER * 2);
            }
            // A second layout pass runs whenever postResizeProcessing reports true.
            if (postResizeProcessing()) {
                resizeContents();
            }
        }
    }

    /**
     * Always returns true. The catch sits outside the loop, so a ScenarioNotFoundException from
     * removeScenario ends processing of the rows after that one.
     */
    protected boolean applyButtonPressed() {
        try {
            for (int i = 0; i < scenarioRows.size(); i++) {
                ScenarioRow sr = (ScenarioRow) scenarioRows.get(i);
                Scenario s = sr.getSenario();
                // If the shortname has been editied then update the scenario name
                if (!sr.getJLabelScenario().getText().equals(s.getName().getShortDescription())) {
                    // keep the same long desceiption
                    s.setName(new NameDescription(sr.getJLabelScenario().getText(), s.getName().getLongDescription()));
                }
                // An unticked scenario is removed as a whole, and its observation checkboxes are
                // not looked at.
                if (!sr.getJCheckBoxImport().isSelected()) {
                    this.model.removeScenario(s);
                } else {
                    for (int j = 0; j < sr.getObservationRows().size(); j++) {
                        ObservationRow or = (ObservationRow) sr.getObservationRows().get(j);
                        Observation o = or.getObservation();
                        // Invalid observations have a hidden checkbox that is never ticked, and
                        // caution ones start unticked. In a kept scenario, both are removed unless
                        // the user ticked them.
                        if (!or.getJCheckBoxImport().isSelected()) {
                            s.removeObservation(o, true);
                        }
                    }
                }
            }
        } catch (ScenarioNotFoundException e) {
            // If the scenario to remove is not found
        }

        return true;
    }

    /**
     * Configure the contents of the panel for the object to be monitored/edited
     */
    protected void configureForObject() {
        // A scenario with no entry in scenarioMap gets a null map. configureForScenario then fails
        // after setting the name, the ScenarioRow constructor swallows the error, and the row
        // shows with no observations.
        for (int i = 0; i < scenarioList.size(); i++) {
            Scenario s = (Scenario) scenarioList.get(i);
            Map obsMap = (Map) scenarioMap.get(s);
            ScenarioRow sr = new ScenarioRow(s, obsMap);
            addScenarioRow(sr);
        }
    }



    /**
     * Keeps the list used for layout and apply in step with the component's children.
     */
    private void addScenarioRow(ScenarioRow sr) {
        scenarioRows.add(sr);
        this.add(sr);
    }

    /**
     * Object to handle the imported observations for a specific scenari
     */
    public class ScenarioRow
            extends GUIComponent {
        /**
         * The scenario this row edits; apply renames it or removes it based on this row's widgets.
         */
        Scenario s = null;
        /**
         * Editable; apply compares its text with the scenario's short description to decide
         * whether to rename.
         */
        JTextField jLabelScenario = new JTextField("Unknown Scenario");
        /**
         * Starts ticked, so every scenario is kept unless the user unticks it.
         */
        JCheckBox jCheckBoxImport = new JCheckBox();
        List observationRows = new ArrayList();
        /**
         * Transparent panel whose bounds resizeContents sets to span the checkbox column and all
         * observation rows plus BUFFER.
         */
        JPanel buffer = new JPanel();

        /**
         * Errors from setup are swallowed, so a row can appear partly filled.
         */
        public ScenarioRow(Scenario s, Map observationMap) {

            try {
                this.s = s;
                jbInit();
                configureForScenario(observationMap);

            } catch (Exception e) {
            }
        }

        /**
         * Sets up the components; called from the constructor
         */
        void jbInit()
                throws Exception {
            this.getBackgroundComponent().setBackground(Color.white);
            this.getBackgroundComponent().setOpaque(true);
            this.getBackgroundComponent().setBorder(BorderFactory.createLineBorder(Color.gray));
            this.add(buffer);
            buffer.setOpaque(false);

            jLabelScenario.setFont(new Font("Dialog", 1, 12));
            jLabelScenario.setOpaque(true);
            jLabelScenario.setBackground(new Color(176, 196, 222));
            jLabelScenario.setBorder(BorderFactory.createLineBorder(Color.gray));
            this.add(jLabelScenario);

            GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxImport);
            jCheckBoxImport.setSelected(true);
            jCheckBoxImport.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    jCheckBox_mouseClicked(e);
                }
            });
        }

        /**
         * Builds one ObservationRow per map entry, in the map's iteration order.
         */
        public void configureForScenario(Map observationMap) {
            boolean everyOtherflag = false;
            jLabelScenario.setText(s.getName().getShortDescription());
            Set obsSet = observationMap.entrySet();
            Iterator obsIterator = obsSet.iterator();
            while (obsIterator.hasNext()) {

                Map.Entry obItem = (Map.Entry) obsIterator.next();
                Observation obs = (Observation) obItem.getKey();

                List importFlags = (ArrayList) obItem.getValue();
                // The status comes from the last recognised flag in the list, and an empty list
                // leaves VALID (0).
                int flagtosend = 0;
                String tooltip = "";
                int highestErrorCode = -1;
                for (int i = 0; i < importFlags.size(); i++) {

                    int flag = ((Integer) importFlags.get(i)).intValue();
                    // Messages are joined with " / ", so flags [0, 1] give both caution texts and
                    // CAUTION status.
                    if (!tooltip.equals(""))
                        tooltip += " / ";

                    switch (flag) {
                        case 0:
                            tooltip += "CAUTION: Node ID different from the one the observation was orginally created for";
                            flagtosend = OBSERVATION_STATUS_CAUTION;

                            break;

                        case 1:
                            tooltip += "CAUTION: Node has a higher number of states than were present when the observation was created";
                            flagtosend = OBSERVATION_STATUS_CAUTION;

                            break;

                        case 2:

                            // Failure messages replace the tooltip instead of appending. For flags
                            // [0, 2], the caution text and separator are discarded and the status
                            // becomes INVALID.
                            tooltip = "IMPORT FAILED: The observation is for a state greater than the number of states available in the connected node";
                            flagtosend = OBSERVATION_STATUS_INVALID;
                            break;

                        case 3:

                            tooltip = "IMPORT FAILED: The connected node could not be found";
                            flagtosend = OBSERVATION_STATUS_INVALID;
                            break;
                    }
                }
                // An empty flag list produces this tooltip with VALID status.
                if (tooltip.equals(""))
                    tooltip += "Observation imported correctly";
                ObservationRow or = new ObservationRow(obs, flagtosend, tooltip);
                this.addObservationRow(or);
                // Every second observation row gets a light grey background, starting with the
                // second one.
                if (everyOtherflag) {
                    or.getBackgroundComponent().setBackground(new Color(230, 230, 230));
                    or.getBackgroundComponent().setOpaque(true);
                }

                everyOtherflag = !everyOtherflag;
            }
        }

        private void addObservationRow(ObservationRow or) {
            observationRows.add(or);
            this.add(or);
        }

        /**
         * Resize the contents of the component in relation to its panel width
         */
        public void resizeContents() {
            if (preResizeCodeProcessing()) {

                // The icon height is used as the height of the checkbox and the name field.
                int iconSize = statusIconCaution.getIconHeight();
                int nexttop = 0;

                // The row sits at LEFT_MARGIN in the dialog, so subtracting it converts the
                // header's import x into row-local coordinates.
                jCheckBoxImport.reshape(jLabelImport.getX() - GenericDialogPluginGC.LEFT_MARGIN, nexttop, iconSize, iconSize);
                jLabelScenario.reshape(1, nexttop, this.jCheckBoxImport.getX() - 1, iconSize);
                // Observation rows start one TEXT_HEIGHT below the scenario name and are each
                // TEXT_HEIGHT tall.
                nexttop += GenericDialogPluginGC.TEXT_HEIGHT;
                for (int i = 0; i < observationRows.size(); i++) {
                    ObservationRow or = (ObservationRow) observationRows.get(i);
                    or.reshape(1, nexttop, getPanelWidth(), GenericDialogPluginGC.TEXT_HEIGHT);

                    or.resizeContents();
                    nexttop += GenericDialogPluginGC.TEXT_HEIGHT;

                }
                buffer.reshape(0, 0, jLabelImport.getX() - GenericDialogPluginGC.LEFT_MARGIN, nexttop + GenericDialogPluginGC.BUFFER);
                if (postResizeProcessing()) {
                    resizeContents();
                }
            }
        }

        /**
         * Ticking or unticking a scenario sets every valid observation to match and disables the
         * observation boxes while the scenario is excluded, so an observation can't be kept
         * without its scenario.
         */
        private void jCheckBox_mouseClicked(MouseEvent e) {
            boolean selected = jCheckBoxImport.isSelected();
            for (int i = 0; i < this.observationRows.size(); i++) {
                ObservationRow or = (ObservationRow) observationRows.get(i);
                JCheckBox cBox = or.getJCheckBoxImport();
                // Re-ticking the scenario also ticks CAUTION observations, which start unticked,
                // while INVALID ones stay unticked.
                cBox.setSelected(selected && or.getObservationStatus() != OBSERVATION_STATUS_INVALID);
                // Boxes are disabled while the scenario is unticked, but they keep whatever state
                // they were just set to.
                cBox.setEnabled(selected);
            }
        }


        /**
         * Necessary method - called by GUI Manager when a GC is no longer required
         */
        public void destroy() {
        }

        public JTextField getJLabelScenario() {
            return jLabelScenario;
        }

        public Scenario getSenario() {
            return s;
        }

        public void setSenario(Scenario s) {
            this.s = s;
        }

        /**
         * Returns the row's own list, not a copy.
         */
        public List getObservationRows() {
            return this.observationRows;
        }

        public JCheckBox getJCheckBoxImport() {
            return jCheckBoxImport;
        }
    }

    /**
     * Object to handle a single imported observation of a scenario
     */
    public class ObservationRow
            extends GUIComponent {
        JLabel jLabelStatusIcon = new JLabel();
        JLabel jLabelNodeName = new JLabel();
        JLabel jLabelObservationName = new JLabel();
        JCheckBox jCheckBoxImport = new JCheckBox();
        /**
         * Defaults that the constructor overwrites before jbInit runs.
         */
        int observationStatus = OBSERVATION_STATUS_INVALID;
        String observationStatusDescription = "IMPORT FAILED: Observation cannot be linked to a node";
        Observation o = null;

        public ObservationRow(Observation o, int importedFlag, String observationStatusDescription) {

            try {
                this.o = o;
                // Status and description must be set before jbInit, which reads them for colours,
                // checkbox visibility, icon and tooltip.
                this.observationStatus = importedFlag;
                this.observationStatusDescription = observationStatusDescription;
                jbInit();

            } catch (Exception e) {
            }
        }

        /**
         * Sets up the components; called from the constructor
         */
        void jbInit()
                throws Exception {
            this.add(jLabelStatusIcon);

            String statusToltip = "Imported correctly";

            this.add(jLabelNodeName);
            this.add(jLabelObservationName);
            jLabelObservationName.setToolTipText("The observation that will be imported for the specified node");
            GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxImport);
            jCheckBoxImport.setToolTipText("If ticked the observation will be imported");
            // Invalid rows are first coloured red here.
            if (this.observationStatus ==
                    OBSERVATION_STATUS_INVALID) {
                // Call attention to the invalid observations
                jLabelNodeName.setForeground(new Color(205, 85, 85));
                jLabelObservationName.setForeground(new Color(205, 85, 85));

            }
            // Invalid rows then get the checkbox hidden and the labels set to grey, and this grey
            // is the colour that stays.
            if (observationStatus == OBSERVATION_STATUS_INVALID) {
                jCheckBoxImport.setVisible(false);
                jLabelNodeName.setForeground(Color.gray);
                jLabelObservationName.setForeground(Color.gray);
            }

            // configureForObservation uses the model, the observation and the status set above.
            configureForObservation();
        }

        /**
         * Configure the contents of the panel for the object to be monitored/edited
         */
        private void configureForObservation() {
            String answerName = "N/A";
            try {
                // A missing network or node makes a call below throw; the outer catch then shows
                // "Node Not located", and the answer stays "N/A".
                ExtendedBN exBN = model.getExtendedBNList().getExtendedBN(o.getConnExtendedBNId());
                ExtendedNode exNode = exBN.getExtendedNode(o.getConnExtendedNodeId());
                if (exNode !=
                        null && exBN !=
                                null) {
                    jLabelNodeName.setText(exBN.getName().getShortDescription() + " / " + exNode.getName().getShortDescription());
                    jLabelNodeName.setToolTipText(jLabelNodeName.getText());
                }
                // Mappings other than the long-answer and short-answer types show the user-entered
                // answer text as is.
                if (o.getUserEnteredAnswerMapping() != Observation.
                        OBSERVATION_TYPE_LONG_ANSWER && o.getUserEnteredAnswerMapping() !=
                        Observation.
                                OBSERVATION_TYPE_SHORT_ANSWER) {
                    answerName = o.getUserEnteredAnswer();

                } else {
                    try {
                        // The direct observation is used as an index into the node's state list,
                        // and an index out of range lands in the outer catch.
                        int obs = o.getDirectObservation();
                        ExtendedState es = (ExtendedState) exNode.getExtendedStates().get(obs);
                        answerName = es.getName().getShortDescription();
                    }
                    // The observation is not a direct state observation, e.g. soft evidence
                    catch (ObservationNotDirectException e) {
                        answerName = "Soft Evidence";
                    }
                }
            } catch (Exception e) {
                jLabelNodeName.setText("Node Not located");
            }
            jLabelObservationName.setText(answerName);
            // Only VALID observations start ticked; CAUTION ones need the user to tick them.
            if (this.observationStatus == OBSERVATION_STATUS_VALID) {
                jCheckBoxImport.setSelected(true);
            }
            // Any status other than VALID or CAUTION gets the invalid icon.
            ImageIcon icon = statusIconInvalid;
            if (observationStatus == OBSERVATION_STATUS_VALID) {
                icon = statusIconValid;

            } else if (observationStatus == OBSERVATION_STATUS_CAUTION) {
                icon = statusIconCaution;
            }
            jLabelStatusIcon.setIcon(icon);

            jLabelStatusIcon.setToolTipText(observationStatusDescription);
        }


        /**
         * Resize the contents of the component in relation to its panel width
         */
        public void resizeContents() {
            if (preResizeCodeProcessing()) {

                int iconSize = statusIconCaution.getIconHeight();
                int horzontialbuffer = 5;

                // Centres the icon under the status header. For example, with a 50-pixel status
                // label and a 16-pixel icon, x = 25 - 8 = 17.
                jLabelStatusIcon.reshape((int) ((jLabelStatus.getWidth() * 0.5) - (iconSize * 0.5)), 0, iconSize, iconSize);
                jCheckBoxImport.reshape(jLabelImport.getX() - GenericDialogPluginGC.LEFT_MARGIN, 0, iconSize, iconSize);
                // Header x positions are shifted back by LEFT_MARGIN to convert them into the
                // scenario row's coordinates.
                jLabelNodeName.reshape(jLabelConnectedNode.getX() - GenericDialogPluginGC.LEFT_MARGIN, 0, jLabelConnectedNode.getWidth(), iconSize);
                jLabelObservationName.reshape(jLabelObservation.getX() - GenericDialogPluginGC.LEFT_MARGIN, 0, jLabelObservation.getWidth(), iconSize);

                if (postResizeProcessing()) {
                    resizeContents();
                }
            }
        }

        public int getObservationStatus() {
            return observationStatus;
        }

        public Observation getObservation() {
            return o;
        }

        public JCheckBox getJCheckBoxImport() {
            return jCheckBoxImport;
        }

        /**
         * Necessary method - called by GUI Manager when a GC is no longer required
         */
        public void destroy() {
        }
    }



    /**
     * Necessary method - called by GUI Manager when a GC is no longer required
     */
    public void destroy() {
    }


}

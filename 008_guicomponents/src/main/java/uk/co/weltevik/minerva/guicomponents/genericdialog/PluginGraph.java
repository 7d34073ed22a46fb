/*
 * Edits an AdvancedGraph's legend and grid visibility, X-scale mode and axis bounds through a
 * panel of check boxes and text fields. The constructor builds the controls with jbInit, fills
 * them from the graph with configureForObject, then calls saveConfig. applyButtonPressed writes
 * the controls back to the graph while automatic rendering is off, and records values in the
 * graph's defaults map. An empty bound field unlocks that bound and removes its default key. Mouse
 * clicks on the continuous-X and percentile check boxes show or hide the log-scale control and
 * relabel the X bound fields.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraph;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.util.io.TextFilter;

public class PluginGraph extends GenericDialogPluginGC {

    /**
     * Set by the constructor and cleared by destroy; every other method reads the graph through
     * it, so they need it to be set.
     */
    AdvancedGraph ag = null;

    JLabel jLabelVisibility = new JLabel("Visibility");

    JLabel jLabelLegend = new JLabel("Show Legend " + DOTTEDBUFFER);
    JCheckBox jCheckBoxShowLegend = new JCheckBox();

    JLabel jLabelGrid = new JLabel("Show Grid " + DOTTEDBUFFER);
    JCheckBox jCheckBoxShowGrid = new JCheckBox();

    JLabel jLabelPlotBounds = new JLabel("Plot Bounds");

    JLabel jLabelLowerY = new JLabel("Lower Y plot bound " + DOTTEDBUFFER);
    JTextField jTextFieldLowerY = new JTextField();

    JLabel jLabelUpperY = new JLabel("Upper Y plot bound " + DOTTEDBUFFER);
    JTextField jTextFieldUpperY = new JTextField();

    JLabel jLabelMinX = new JLabel("Lower X plot bound " + DOTTEDBUFFER);
    JTextField jTextFieldLowerX = new JTextField();

    JLabel jLabelMaxX = new JLabel("Upper X plot bound " + DOTTEDBUFFER);
    JTextField jTextFieldUpperX = new JTextField();

    JLabel jLabelContXScale = new JLabel("Continuous X-Scale " + DOTTEDBUFFER);
    JCheckBox jCheckBoxContXScale = new JCheckBox();

    /**
     * This label and its check box are shown only while the X scale is treated as continuous.
     */
    JLabel jLabelLogXScale = new JLabel("As log " + DOTTEDBUFFER);
    JCheckBox jCheckBoxLogXScale = new JCheckBox();

    /**
     * When selected, both X bounds are clamped to the range 0 to 100 on apply.
     */
    JLabel jLabelTreatMinMaxXAsPercentiles = new JLabel("Treat Min/Max X as percentiles " + DOTTEDBUFFER);
    JCheckBox jCheckBoxTreatMinMaxXAsPercentiles = new JCheckBox();

    /**
     * Creates new object
     */
    public PluginGraph(AdvancedGraph ag) {
        // getResource resolves the image path relative to PluginGraphDataSet's package, and the
        // normal and roll-over icons use the same image.
        icon = new ImageIcon(PluginGraphDataSet.class.getResource("images/dataset.gif"));
        rollOverIcon = new ImageIcon(PluginGraphDataSet.class.getResource("images/dataset.gif"));

        setTitle("All Scenarios");

        this.ag = ag;

        // jbInit must create and place the controls before configureForObject fills them, and
        // saveConfig runs last, once the controls hold the graph's values.
        jbInit();
        configureForObject();
        saveConfig();

    }

    /*
     * Applies the dialog's settings to the graph and stores them as defaults.
     * @return Always true.
     */
    @Override
    protected boolean applyButtonPressed() {

        // Switch off automatic rendering while the settings are applied
        ag.setPerformAutomaticRendering(false);

        // Each check box is compared with the graph first, so only a changed setting is written
        // and stored as a default; for example, ticking the legend box on a graph whose legend is
        // hidden shows it and records true under "Visible legend".
        if (jCheckBoxShowLegend.isSelected() != ag.getLegend().isVisible()) {
            ag.getLegend().setVisible(jCheckBoxShowLegend.isSelected());
            ag.getDefaults().addDefaultToMap("Visible legend", new Boolean(jCheckBoxShowLegend.isSelected()));
        }

        if (jCheckBoxShowGrid.isSelected() != ag.getGraphGrid().isLinesAreVisible()) {
            ag.getGraphGrid().setLinesAreVisible(jCheckBoxShowGrid.isSelected());
            ag.getDefaults().addDefaultToMap("Visible grid", new Boolean(jCheckBoxShowGrid.isSelected()));
        }

        if (jCheckBoxContXScale.isSelected() != ag.isTreatXScaleAsNumeric()) {
            ag.setTreatXScaleAsNumeric(jCheckBoxContXScale.isSelected());
            ag.getDefaults().addDefaultToMap("Continuous X Axis", new Boolean(jCheckBoxContXScale.isSelected()));
        }

        if (jCheckBoxLogXScale.isSelected() != ag.isTreatAsLogScale()) {
            ag.setTreatAsLogScale(jCheckBoxLogXScale.isSelected());
            ag.getDefaults().addDefaultToMap("Log Plot", new Boolean(jCheckBoxLogXScale.isSelected()));
        }

        if (jCheckBoxTreatMinMaxXAsPercentiles.isSelected() != ag.isTreatMinMaxXAsPercentiles()) {
            ag.setTreatMinMaxXAsPercentiles(jCheckBoxTreatMinMaxXAsPercentiles.isSelected());
            ag.getDefaults()
                    .addDefaultToMap("Treat min max x as percentile", new Boolean(jCheckBoxTreatMinMaxXAsPercentiles.isSelected()));
        }

        // The start value is always replaced: by the parsed bound, or by NaN, which marks that
        // there is no lower Y bound.
        double lowerY = 0d;
        if (!jTextFieldLowerY.getText().equals("")) {
            // validateTextFieldForNumber is called on the field before its text is parsed.
            GUIComponent.validateTextFieldForNumber(jTextFieldLowerY);
            lowerY = new Double(jTextFieldLowerY.getText()).doubleValue();
            ag.setMinY(lowerY);
            ag.setLockMinY(true);
            ag.getDefaults().addDefaultToMap("min Y", new Double(lowerY));
            ag.getDefaults().addDefaultToMap("lock min Y", new Boolean(true));
        }
        else {
            // NaN makes the upper-Y check below skip its comparison with the lower bound.
            lowerY = Double.NaN;
            ag.setLockMinY(false);
            ag.getDefaults().addDefaultToMap("lock min Y", new Boolean(false));
            ag.getDefaults().removeKey("min Y");
        }

        if (!jTextFieldUpperY.getText().equals("")) {
            GUIComponent.validateTextFieldForNumber(jTextFieldUpperY);
            double upperY = new Double(jTextFieldUpperY.getText()).doubleValue();
            // Raises an upper bound that sits below the lower bound; for example, lower 5 and
            // upper 2 give an upper bound of 5, and the field then shows "5.0".
            if (upperY < lowerY && !Double.isNaN(lowerY)) {
                upperY = lowerY;
                jTextFieldUpperY.setText(String.valueOf(upperY));
            }
            ag.setMaxY(upperY);
            ag.setLockMaxY(true);
            ag.getDefaults().addDefaultToMap("max Y", new Double(upperY));
            ag.getDefaults().addDefaultToMap("lock max Y", new Boolean(true));
        }
        else {
            ag.setLockMaxY(false);
            ag.getDefaults().addDefaultToMap("lock max Y", new Boolean(false));
            ag.getDefaults().removeKey("max Y");
        }

        double lowerX = 0d;
        if (!jTextFieldLowerX.getText().equals("")) {
            GUIComponent.validateTextFieldForNumber(jTextFieldLowerX);
            lowerX = new Double(jTextFieldLowerX.getText()).doubleValue();
            // In percentile mode the value is clamped; for example, -3 becomes 0 and 150 becomes
            // 100.
            if (jCheckBoxTreatMinMaxXAsPercentiles.isSelected()) {
                if (lowerX < 0) {
                    lowerX = 0;
                }
                if (lowerX > 100) {
                    lowerX = 100;
                }
            }
            ag.setMinX(lowerX);
            ag.setLockMinX(true);
            ag.getDefaults().addDefaultToMap("lock min X", new Boolean(true));
            ag.getDefaults().addDefaultToMap("min X", new Double(lowerX));
            // The field is rewritten through Double.toString, so typing "7" leaves "7.0" in the
            // field.
            jTextFieldLowerX.setText(new Double(lowerX).toString());
        }
        else {
            // NaN means there is no lower X bound, so the upper X bound is not compared against
            // one.
            lowerX = Double.NaN;
            ag.setLockMinX(false);
            ag.getDefaults().addDefaultToMap("lock min X", new Boolean(false));
            ag.getDefaults().removeKey("min X");
        }

        if (!jTextFieldUpperX.getText().equals("")) {
            GUIComponent.validateTextFieldForNumber(jTextFieldUpperX);
            double upperX = new Double(jTextFieldUpperX.getText()).doubleValue();
            if (jCheckBoxTreatMinMaxXAsPercentiles.isSelected()) {
                if (upperX < 0) {
                    upperX = 0;
                }
                if (upperX > 100) {
                    upperX = 100;
                }
            }
            // A negative upper X is set to 0 in either mode; for example, -4 becomes 0, and the
            // field is updated to match.
            if (upperX < 0) {
                upperX = 0;
                jTextFieldUpperX.setText(String.valueOf(upperX));
            }

            // An upper X below the lower X is raised to it; for example, lower 10 and upper 6 give
            // 10.
            if (upperX < lowerX && !Double.isNaN(lowerX)) {
                upperX = lowerX;
                jTextFieldUpperX.setText(String.valueOf(upperX));
            }

            ag.setMaxX(upperX);
            ag.setLockMaxX(true);
            ag.getDefaults().addDefaultToMap("lock max X", new Boolean(true));
            ag.getDefaults().addDefaultToMap("max X", new Double(upperX));
            jTextFieldUpperX.setText(new Double(upperX).toString());
        }
        else {
            ag.setLockMaxX(false);
            ag.getDefaults().addDefaultToMap("lock max X", new Boolean(false));
            ag.getDefaults().removeKey("max X");
        }

        // Rendering is turned back on only after every setter above has run, so none of those
        // changes happen while rendering is on.
        ag.setPerformAutomaticRendering(true);

        return true;
    }

    /**
     * Sets the controls from the graph's current settings.
     */
    @Override
    public void configureForObject() {

        jCheckBoxShowLegend.setSelected(ag.getLegend().isVisible());
        jCheckBoxShowGrid.setSelected(ag.getGraphGrid().isLinesAreVisible());
        jCheckBoxContXScale.setSelected(ag.isTreatXScaleAsNumeric());
        jCheckBoxTreatMinMaxXAsPercentiles.setSelected(ag.isTreatMinMaxXAsPercentiles());
        // Only locked bounds are copied into the text fields; the field of an unlocked bound is
        // left with whatever text it already holds.
        if (ag.isLockMaxY()) {
            jTextFieldUpperY.setText(Double.toString(ag.getMaxY()));
        }
        if (ag.isLockMinY()) {
            jTextFieldLowerY.setText(Double.toString(ag.getMinY()));
        }
        if (ag.isLockMaxX()) {
            jTextFieldUpperX.setText(Double.toString(ag.getMaxX()));
        }
        if (ag.isLockMinX()) {
            jTextFieldLowerX.setText(Double.toString(ag.getMinX()));
        }

        // The log control's visibility and the X bound labels follow the graph's current
        // continuous-X and percentile flags.
        displayLogScaleControls(ag.isTreatXScaleAsNumeric());
        adjustLowerUpperXLabels(ag.isTreatXScaleAsNumeric(), ag.isTreatMinMaxXAsPercentiles());

        jCheckBoxLogXScale.setSelected(ag.isTreatAsLogScale());

    }

    @Override
    public void jbInit() {
        super.jbInit();
        // The layout starts 30 pixels down, and each finished row moves the next one down by
        // TOGGLE_BUTTON_SIZE + BUFFER.
        int nexttop = 30;

        setUpTitleLabel(this, jLabelVisibility, nexttop);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        setUpLabel(this, jLabelLegend, nexttop);
        setUpCheckBox(this, jCheckBoxShowLegend);
        jCheckBoxShowLegend.reshape(getRight(jLabelLegend) + BUFFER, nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        setUpLabel(this, jLabelGrid, nexttop);
        setUpCheckBox(this, jCheckBoxShowGrid);
        // Placed from the legend label's right edge, so the legend and grid check boxes line up in
        // one column.
        jCheckBoxShowGrid.reshape(getRight(jLabelLegend) + BUFFER, nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        setUpTitleLabel(this, jLabelPlotBounds, nexttop);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        setUpLabel(this, jLabelLowerY, nexttop);
        setUpTextFeild(this, jTextFieldLowerY, nexttop);
        // Each numeric field gets its own TextFilter document that admits digits, 'e', 'E' and
        // '.', with negative values allowed.
        TextFilter tf = new TextFilter("0123456789eE.");
        tf.setNegativeAccepted(true);
        jTextFieldLowerY.setDocument(tf);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        setUpLabel(this, jLabelUpperY, nexttop);
        setUpTextFeild(this, jTextFieldUpperY, nexttop);
        tf = new TextFilter("0123456789eE.");
        tf.setNegativeAccepted(true);
        jTextFieldUpperY.setDocument(tf);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        // The continuous-X and log controls share one row; nexttop is not advanced until both have
        // been placed.
        setUpLabel(this, jLabelContXScale, nexttop);
        setUpCheckBox(this, jCheckBoxContXScale);
        jCheckBoxContXScale.reshape(getRight(jLabelContXScale) + BUFFER, nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);

        setUpLabel(this, jLabelLogXScale, nexttop);
        // The log label is 45 pixels wide and sits 5 pixels to the right of the continuous-X check
        // box, and the log check box follows it directly with no gap.
        jLabelLogXScale.reshape(getRight(jCheckBoxContXScale) + 5, nexttop, 45, TOGGLE_BUTTON_SIZE);
        setUpCheckBox(this, jCheckBoxLogXScale);
        jCheckBoxLogXScale.reshape(getRight(jLabelLogXScale), nexttop, TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        setUpLabel(this, jLabelTreatMinMaxXAsPercentiles, nexttop);
        setUpCheckBox(this, jCheckBoxTreatMinMaxXAsPercentiles);
        jCheckBoxTreatMinMaxXAsPercentiles.reshape(getRight(jLabelTreatMinMaxXAsPercentiles) + BUFFER, nexttop, TOGGLE_BUTTON_SIZE,
                TOGGLE_BUTTON_SIZE);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        setUpLabel(this, jLabelMinX, nexttop);
        setUpTextFeild(this, jTextFieldLowerX, nexttop);
        tf = new TextFilter("0123456789eE.");
        tf.setNegativeAccepted(true);
        jTextFieldLowerX.setDocument(tf);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        setUpLabel(this, jLabelMaxX, nexttop);
        setUpTextFeild(this, jTextFieldUpperX, nexttop);
        tf = new TextFilter("0123456789eE.");
        tf.setNegativeAccepted(true);
        jTextFieldUpperX.setDocument(tf);
        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;

        // Both X-scale check boxes send their mouse clicks to the same handler.
        jCheckBoxTreatMinMaxXAsPercentiles.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                jCheckBox_mouseClicked(e);
            }
        });

        jCheckBoxContXScale.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                jCheckBox_mouseClicked(e);
            }
        });

    }

    /**
     * The log controls follow the continuous-X box; the X labels are chosen from the state of the
     * clicked box (taken from the event source) together with the percentile box.
     */
    private void jCheckBox_mouseClicked(MouseEvent e) {
        JCheckBox cb = (JCheckBox) e.getSource();
        jLabelLogXScale.setVisible(jCheckBoxContXScale.isSelected());
        displayLogScaleControls(jCheckBoxContXScale.isSelected());
        adjustLowerUpperXLabels(cb.isSelected(), jCheckBoxTreatMinMaxXAsPercentiles.isSelected());
    }

    private void displayLogScaleControls(boolean visible) {
        jLabelLogXScale.setVisible(visible);
        jCheckBoxLogXScale.setVisible(visible);
    }

    /**
     * Percentile mode takes precedence: if both flags are true, the percentile labels are used;
     * continuous alone gives "Min X"/"Max X"; if neither is set, the labels name the X-axis start
     * and end states.
     */
    private void adjustLowerUpperXLabels(boolean contXScale, boolean percentileValues) {
        if (percentileValues) {
            jLabelMinX.setText("Lower percentile X Bound ..............................................................");
            jLabelMaxX.setText("Upper percentile X Bound .............................................................");
        }
        else if (contXScale) {
            jLabelMinX.setText("Min X ..............................................................");
            jLabelMaxX.setText("Max X .............................................................");
        }
        else {
            jLabelMinX.setText("X-Axis start state ...............................");
            jLabelMaxX.setText("X-Axis end state ...............................");
        }
    }

    /**
     * Releases the reference to the graph.
     */
    @Override
    public void destroy() {
        // Drops the graph reference.
        ag = null;
    }

}

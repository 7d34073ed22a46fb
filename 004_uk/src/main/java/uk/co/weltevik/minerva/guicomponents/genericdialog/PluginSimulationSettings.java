/*
 * Shows a dialog that edits a Model's simulation parameters: maximum iterations, entropy
 * convergence tolerance, evidence tolerance percent, ranked-node sample size and a logging flag.
 * The constructor lays out the rows with jbInit, copies the model's values into them with
 * configureForObject, then calls saveConfig. When Apply is pressed, applyButtonPressed repairs
 * each field's text, writes the values back to the model and fires a model-changed event for each
 * numeric setting whose value differs from the model's. The iteration field uses blank in the
 * dialog and -1 in the model for the default, and the two methods convert between them.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;

public class PluginSimulationSettings extends GenericDialogPluginGC
{
    /**
     * Set by the constructor and cleared by destroy; configureForObject and applyButtonPressed
     * dereference it, so they must not run after destroy.
     */
    Model model = null;

    JLabel jLabelDDTestIterationNumber = new JLabel("Maximum Number of Iterations " + DOTTEDBUFFER);
    JTextField jTextFieldDDTestIterationNumber = new JTextField();
    JLabel jLabelDDEntropyConvergence = new JLabel("Simulation Convergence " + DOTTEDBUFFER);
    JTextField jTextFieldDDEntropyConvergence = new JTextField();
    JLabel jLabelDDEvidenceTolPercent = new JLabel("Evidence Tolerance (%) " + DOTTEDBUFFER);
    JTextField jTextFieldDDEvidenceTolPercent = new JTextField();
    JLabel jLabelRankedSampleSize = new JLabel("Sample Size for Ranked Nodes " + DOTTEDBUFFER);
    JTextField jTextFieldRankedSampleSize = new JTextField();
    JLabel jLabelSimulationLogging = new JLabel("Enable Simulation Logging? " + DOTTEDBUFFER);
    JCheckBox jCheckBoxSimulationLogging = new JCheckBox();

    public PluginSimulationSettings(Model model)
    {
        super();
        this.model = model;
        // The normal and rollover icons both load the same image, resolved relative to
        // PluginGraph's class location.
        this.icon = new ImageIcon(PluginGraph.class.getResource("images/simulationsettings.gif"));
        this.rollOverIcon = new ImageIcon(PluginGraph.class.getResource("images/simulationsettings.gif"));
        this.setTitle("Simulation Settings");
        // Order matters: the widgets must be on the panel before configureForObject fills them,
        // and saveConfig runs only once they hold the model's values.
        jbInit();
        configureForObject();
        saveConfig();
    }


    public void resizeContents()
    {
        if (preResizeCodeProcessing() && postResizeProcessing())
        {
            this.resizeContents();
        }
    }

    protected boolean isDifferent()
    {
        return super.isDifferent();
    }


    protected boolean applyButtonPressed()
    {
        // A negative or unparseable sample size becomes 5 and is written back, so the dialog shows
        // what is applied; e.g. "-3" parses to -3 and is replaced by "5".
        GUIComponent.validateTextFieldForNumber(jTextFieldRankedSampleSize);
        String rss = jTextFieldRankedSampleSize.getText();
        try
        {
            int tmp = Integer.parseInt(rss);
            if (tmp < 0)
            {
                rss = "5";
                jTextFieldRankedSampleSize.setText(rss);
            }
        }
        catch (NumberFormatException nfe)
        {
            rss = "5";
            jTextFieldRankedSampleSize.setText(rss);
        }

        GUIComponent.validateTextFieldForNumber(jTextFieldDDEvidenceTolPercent);
        String ddet = jTextFieldDDEvidenceTolPercent.getText();
        // A leading minus is dropped rather than rejected, so "-2.5" is applied as 2.5 while the
        // field still shows "-2.5"; only text that still fails to parse falls back to 1.0.
        if (ddet.startsWith("-"))
        {
            ddet = ddet.substring(1);
        }

        try
        {
            double tmp = Double.parseDouble(ddet);
            if (tmp < 0)
            {
                ddet = "1.0";
                jTextFieldDDEvidenceTolPercent.setText(ddet);
            }
        }
        catch (NumberFormatException nfe)
        {
            ddet = "1.0";
            jTextFieldDDEvidenceTolPercent.setText(ddet);
        }

        // A blank field is not validated, since validation would turn it into "0"
        if (!jTextFieldDDTestIterationNumber.getText().trim().isEmpty())
        {
            GUIComponent.validateTextFieldForNumber(jTextFieldDDTestIterationNumber);
        }
        String ddni = jTextFieldDDTestIterationNumber.getText().trim();
        // Negative or non-numeric input resets the iteration count to 25 and writes it back to
        // the field; an empty field is kept for the default.
        try
        {
            int tmp = Integer.parseInt(ddni);
            if (tmp < 0)
            {
                ddni = "25";
                jTextFieldDDTestIterationNumber.setText(ddni);
            }
        }
        catch (NumberFormatException nfe)
        {
            // Blank text also throws NumberFormatException; it is kept blank here and turned into
            // -1 further down.
            if (!ddni.isEmpty())
            {
                ddni = "25";
                jTextFieldDDTestIterationNumber.setText(ddni);
            }
        }

        GUIComponent.validateTextFieldForNumber(jTextFieldDDEntropyConvergence);
        String ddec = jTextFieldDDEntropyConvergence.getText();
        // Handled like the evidence tolerance: the sign is stripped, and text that still fails to
        // parse falls back to 0.5.
        if (ddec.startsWith("-"))
        {
            ddec = ddec.substring(1);
        }
        try
        {
            double tmp = Double.parseDouble(ddec);
            if (tmp < 0)
            {
                ddec = "0.5";
                jTextFieldDDEntropyConvergence.setText(ddec);
            }
        }
        catch (NumberFormatException nfe)
        {
            ddec = "0.5";
            jTextFieldDDEntropyConvergence.setText(ddec);
        }

        boolean sl = jCheckBoxSimulationLogging.isSelected();

        // Parsing cannot fail here, because rss is either text that parsed above or the literal
        // "5". The setter runs before the event, so the model already holds the new value when it
        // is announced.
        int newRSValue = Integer.parseInt(rss);
        if (newRSValue != model.getRankedSampleSize())
        {
            model.setRankedSampleSize(newRSValue);
            java.util.List eventAttributes = new ArrayList();
            eventAttributes.add(new Integer(newRSValue));
            model.fireModelChangedEvent(model, ModelEvent.RANKED_SAMPLE_SIZE_CHANGED,
                                        eventAttributes);
        }

        double newDDETValue = Double.parseDouble(ddet);
        // Unlike the sample size, the event is fired first and the setter runs afterwards on every
        // apply; the event's only attribute is the new value as a Double.
        if (newDDETValue != model.getSimulationEvidenceTolerancePercent())
        {
            java.util.List eventAttributes = new ArrayList();
            eventAttributes.add(new Double(newDDETValue));
            model.fireModelChangedEvent(model, ModelEvent.EVIDENCE_TOLERANCE_PERCENTAGE_CHANGED,
                                        eventAttributes);
        }
        model.setSimulationEvidenceTolerancePercent(newDDETValue);

        double newValue = Double.parseDouble(ddec);
        if (newValue != model.getSimulationEntropyConvergenceTolerance())
        {
            java.util.List eventAttributes = new ArrayList();
            eventAttributes.add(new Double(newValue));
            model.fireModelChangedEvent(model, ModelEvent.CONVERGENCE_THRESHOLD_CHANGED,
                                        eventAttributes);
        }
        model.setSimulationEntropyConvergenceTolerance(newValue);

        // Blank means default: it is stored in the model as -1, which configureForObject turns
        // back into an empty field.
        if (ddni.equalsIgnoreCase(""))
        {
            ddni = "-1";
        }

        int newDDNIValue = Integer.parseInt(ddni);
        if (newDDNIValue != model.getSimulationNoOfIterations())
        {
            java.util.List eventAttributes = new ArrayList();
            eventAttributes.add(new Integer(newDDNIValue));
            model.fireModelChangedEvent(model, ModelEvent.NUM_ITERATIONS_CHANGED,
                                        eventAttributes);
        }
        model.setSimulationNoOfIterations(newDDNIValue);
        // Logging is written on every apply and fires no event.
        model.setSimulationLogging(sl);

        // Always returns true; bad input is corrected in place instead of rejecting the apply.
        return true;
    }

    /**
     * Copies the model's values into the widgets as text via String.valueOf, so a double such as 1
     * appears as "1.0"; the -1 iteration value is shown as blank, so applying without edits stores
     * -1 again.
     */
    public void configureForObject()
    {
        String rss = String.valueOf(model.getRankedSampleSize());
        String ddet = String.valueOf(model.getSimulationEvidenceTolerancePercent());
        String ddec = String.valueOf(model.getSimulationEntropyConvergenceTolerance());
        String ddni = String.valueOf(model.getSimulationNoOfIterations());
        boolean sl = model.isSimulationLogging();


        jTextFieldDDEvidenceTolPercent.setText(ddet);
        jTextFieldDDEntropyConvergence.setText(ddec);
        jTextFieldRankedSampleSize.setText(rss);
        if (ddni.equalsIgnoreCase("-1"))
        {
            ddni = "";
        }
        jTextFieldDDTestIterationNumber.setText(ddni);
        jCheckBoxSimulationLogging.setSelected(sl);


    }


    public void jbInit()
    {
        super.jbInit();

        // Each row is placed at nexttop, which starts 30 pixels from the top and grows by one
        // button height plus BUFFER per row.
        int nexttop = 30; // to record next displacement from top for component
        GenericDialogPluginGC.setUpLabel(this, jLabelDDTestIterationNumber, nexttop);
        GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDTestIterationNumber, nexttop);
        jTextFieldDDTestIterationNumber.setToolTipText("Maximum Number of Simulation iterations. (Leave blank for default)");
        filterTextFieldNumerically(jTextFieldDDTestIterationNumber, false, false);

        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this, jLabelDDEntropyConvergence, nexttop);
        GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDEntropyConvergence, nexttop);
        jTextFieldDDEntropyConvergence.setToolTipText("Tolerance for determining if the relative sum entropy is converging.");
        filterTextFieldNumerically(jTextFieldDDEntropyConvergence, true, true);

        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this, jLabelDDEvidenceTolPercent, nexttop);
        GenericDialogPluginGC.setUpTextFeild(this, jTextFieldDDEvidenceTolPercent, nexttop);
        jTextFieldDDEvidenceTolPercent.setToolTipText("Percentage tolerance for simulation evidence");
        filterTextFieldNumerically(jTextFieldDDEvidenceTolPercent, true, true);

        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this, jLabelRankedSampleSize, nexttop);
        GenericDialogPluginGC.setUpTextFeild(this, jTextFieldRankedSampleSize, nexttop);
        jTextFieldRankedSampleSize.setToolTipText("Number of samples for ranked nodes");
        filterTextFieldNumerically(jTextFieldRankedSampleSize, false, false);

        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
        GenericDialogPluginGC.setUpLabel(this, jLabelSimulationLogging, nexttop);
        GenericDialogPluginGC.setUpCheckBox(this, jCheckBoxSimulationLogging);
        // The check box is positioned explicitly just right of its label, as a square of side
        // TOGGLE_BUTTON_SIZE.
        jCheckBoxSimulationLogging.reshape(getRight(jLabelSimulationLogging) + BUFFER, nexttop, TOGGLE_BUTTON_SIZE,
                                       TOGGLE_BUTTON_SIZE);

        nexttop += TOGGLE_BUTTON_SIZE + BUFFER;
    }

    public void destroy()
    {
        // Drops the model reference; a later configureForObject or applyButtonPressed call would
        // then throw NullPointerException.
        model = null;
    }
}

/*
 * Plots a two-point data set on an AdvancedGraph, gives it a threshold named "Mean", and opens
 * PluginGraphDataSet on it. The first text field in the dialog is the threshold's value. One test
 * types text with a non-numeric tail into that field and applies. The other test reads the field's
 * text under a German locale.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraph;
import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraphDataSet;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.util.model.DataSet;

class PluginGraphDataSetTest {

    /** Text typed into a threshold field is taken as a number on Apply, and rendering is switched back on. */
    @Test
    void nonNumericThresholdTextIsAppliedAsANumber() {
        DataSet ds = new DataSet();
        ds.addLabelledDataPoint("low").setValue(0.25);
        ds.addLabelledDataPoint("high").setValue(0.75);
        AdvancedGraphDataSet agds = new AdvancedGraphDataSet(ds, new ObjectDefaults());
        // Adding the set to a graph links the set to that graph, which is what getGraph reads
        // after applying.
        new AdvancedGraph().addGraphDataSet(agds);
        agds.addThresholdValue(0.5, AdvancedGraphDataSet.ThresholdValue.PLOT_ON_X_AXIS).setName("Mean");
        PluginGraphDataSet plugin = new PluginGraphDataSet(agds);
        JTextField field = (JTextField) GUIComponent.getChildComponents(plugin).stream()
                .filter(c -> c instanceof JTextField).findFirst().get();
        // "0.4x" is a number followed by a letter. After applying, the stored threshold default is
        // 0.4.
        field.setText("0.4x");

        assertTrue(plugin.applyButtonPressed());
        assertTrue(agds.getGraph().isPerformAutomaticRendering());
        // The applied value is read back from the data set's defaults under the key "graph
        // threshold mean".
        assertEquals(0.4, agds.getDefaults().getDefaultValueAsDouble("graph threshold mean", false));
    }

    /** A threshold is shown as its number when the locale writes a decimal comma. */
    @Test
    void aThresholdIsShownAsANumberUnderADecimalCommaLocale() {
        Locale before = Locale.getDefault();
        // The German locale writes a decimal comma, so a field formatted by locale would show
        // "1,5" rather than "1.5".
        Locale.setDefault(Locale.GERMANY);
        try {
            DataSet ds = new DataSet();
            ds.addLabelledDataPoint("low").setValue(0.25);
            AdvancedGraphDataSet agds = new AdvancedGraphDataSet(ds, new ObjectDefaults());
            new AdvancedGraph().addGraphDataSet(agds);
            agds.addThresholdValue(1.5, AdvancedGraphDataSet.ThresholdValue.PLOT_ON_X_AXIS).setName("Mean");
            JTextField field = (JTextField) GUIComponent.getChildComponents(new PluginGraphDataSet(agds)).stream()
                    .filter(c -> c instanceof JTextField).findFirst().get();
            assertEquals("1.5", field.getText());
        } finally {
            // Restores the locale, because the JVM default is shared with every later test.
            Locale.setDefault(before);
        }
    }
}

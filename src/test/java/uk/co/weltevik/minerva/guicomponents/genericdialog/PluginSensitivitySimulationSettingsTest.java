/*
 * Opens three simulation settings dialogs on an empty model, applies them, and checks what ends up
 * in the model and in the analyzer's static flags. The model is given values other than the
 * defaults beforehand. This makes any overwrite by a dialog show up in the checks.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.MultivariateAnalyzer;
import uk.co.weltevik.minerva.model.AnalysisModels;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.util.Convolution.Convolution;

class PluginSensitivitySimulationSettingsTest {

    @BeforeAll
    static void testProduct(@TempDir Path dir) throws Exception {
        AnalysisModels.init(dir);
    }

    /** The convolution dialog opens its settings before any run, with no Convolution yet. */
    @Test
    void convolutionSettingsLeaveTheModelsTailsAndIterationsAlone() throws Exception {
        Model model = Model.createEmptyModel();
        model.setSimulationTails(true);
        model.setSimulationNoOfIterations(40);
        // The cast picks the constructor that takes a Convolution, and passes none, as before any
        // run.
        PluginSensitivitySimulationSettings plugin = new PluginSensitivitySimulationSettings(model, (Convolution) null);

        // Applying must keep the tails flag and the 40 iterations set on the model above.
        assertTrue(plugin.applyButtonPressed());
        assertTrue(model.isSimulationTails());
        assertEquals(40, model.getSimulationNoOfIterations());
    }

    /** A blank iteration field, as its tooltip invites, applies the default marker -1. */
    @Test
    void aBlankIterationFieldAppliesTheDefaultMarker() throws Exception {
        Model model = Model.createEmptyModel();
        model.setSimulationNoOfIterations(40);
        PluginSimulationSettings plugin = new PluginSimulationSettings(model);
        // A blank field reaches the model as -1, not as a parse error.
        plugin.jTextFieldDDTestIterationNumber.setText("");

        assertTrue(plugin.applyButtonPressed());
        assertEquals(-1, model.getSimulationNoOfIterations());
    }

    /** The multivariate settings show the logging and local-calculation boxes, and start the analyzer on local calculation. */
    @Test
    void multivariateSettingsShowTheirCheckBoxesAndSetTheLocalFlags() throws Exception {
        Model model = Model.createEmptyModel();
        // The flags are static and shared with every other user. Setting them to the opposite of
        // what the dialog should produce shows that the dialog's constructor sets them.
        MultivariateAnalyzer.Localflag = false;
        MultivariateAnalyzer.LocalAncestorflag = true;
        PluginMultivariateSimulationSettings plugin = new PluginMultivariateSimulationSettings(model, new MultivariateAnalyzer(model, null, null));

        // isAncestorOf checks that each box sits inside the dialog's component tree.
        assertTrue(plugin.isAncestorOf(plugin.jCheckBoxSimulationLogging));
        assertTrue(plugin.isAncestorOf(plugin.jCheckBoxLocalCalculation));
        assertTrue(plugin.isAncestorOf(plugin.jCheckBoxLocalCalculationAncestor));
        assertTrue(MultivariateAnalyzer.Localflag);
        assertFalse(MultivariateAnalyzer.LocalAncestorflag);
    }
}

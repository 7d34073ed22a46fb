package uk.co.weltevik.minerva.guicomponents.genericdialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
        // Both values are set before the dialog is made. The asserts then show that applying it
        // changes neither.
        model.setSimulationTails(true);
        model.setSimulationNoOfIterations(40);
        // The cast picks the constructor that takes a Convolution. Null is the state before any
        // run.
        PluginSensitivitySimulationSettings plugin = new PluginSensitivitySimulationSettings(model, (Convolution) null);

        assertTrue(plugin.applyButtonPressed());
        assertTrue(model.isSimulationTails());
        assertEquals(40, model.getSimulationNoOfIterations());
    }
}

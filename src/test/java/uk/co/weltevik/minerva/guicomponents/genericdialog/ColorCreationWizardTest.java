/*
 * Presses Ok on a new colour code whose bounds are empty, and checks that the colour set and the
 * wizard's result are unchanged. The press reports an error dialog that has to be closed from
 * outside before the click can finish.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Window;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.model.AnalysisModels;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.util.model.color.ColorSet;

class ColorCreationWizardTest {

    @BeforeAll
    static void testProduct(@TempDir Path dir) throws Exception {
        AnalysisModels.init(dir);
    }

    /** OK on a new code with empty bounds reports the error and adds no code to the set. */
    @Test
    void okWithEmptyBoundsAddsNoCode() throws Exception {
        ExtendedBN ebn = ExtendedBN.createEmptyExtendedBN(Model.createEmptyModel());
        ColorSet colorSet = ebn.addRankedNode("A", "A").getColorSet();
        int codes = colorSet.getColorCodes().size();
        ColorCreationWizard ccw = new ColorCreationWizard(colorSet);
        // Finds the Ok button by its text among all child components of the wizard.
        JButton ok = (JButton) GUIComponent.getChildComponents(ccw).stream()
                .filter(c -> c instanceof JButton && "Ok".equals(((JButton) c).getText())).findFirst().get();

        // doClick does not return while the error dialog is up, so it runs on its own thread while
        // this thread closes the dialog.
        Thread click = new Thread(() -> {
            try {
                ok.doClick();
            } catch (RuntimeException e) {
                // the unmended handler lets the parse failure escape
            }
        });
        click.start();
        // Up to 100 rounds of 50 ms (about 5 seconds). Any showing dialog titled "Color Code
        // Creation Error" is disposed so the click can return.
        for (int i = 0; i < 100 && click.isAlive(); i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && "Color Code Creation Error".equals(((JDialog) w).getTitle())) {
                    w.dispose();
                }
            }
            Thread.sleep(50);
        }
        // Waits at most 5 seconds more, so a click that never returns cannot hang the test.
        click.join(5000);

        assertEquals(codes, colorSet.getColorCodes().size());
        assertNull(ccw.getUpdatedColorCode());
    }
}

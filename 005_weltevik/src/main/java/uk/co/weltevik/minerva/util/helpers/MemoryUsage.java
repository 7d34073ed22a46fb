/*
 * Static checks compare a shared execution counter and model sizes against fixed thresholds, and
 * the count and size checks apply only to desktop or developer product instances.
 * recalibrateMemory bumps the counter, which exceedsMExec later reads. The other checks scan a
 * model's ExtendedBNs and simulation nodes. isExemptFromAllowance reports when the property or a
 * model instance version of 999 holds.
 */
package uk.co.weltevik.minerva.util.helpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.product.ProductInstance;

public class MemoryUsage {

    /**
     * Shared counter that is only incremented here and never reset; the atomic type keeps
     * concurrent increments from being lost.
     */
    private static final AtomicInteger exec = new AtomicInteger(0);

    /**
     * Reads the memory compression property; when includeToolMemory is set,
     * tool modes and BF propagation also count as enabled.
     */
    public static final boolean isMemoryCompressionEnabled(boolean includeToolMemory) {
        // An absent property defaults to "false"; Boolean.valueOf yields true only for "true" in
        // any letter case.
        boolean isMemoryCompressionEnabled = Boolean.valueOf(MinervaProperties.getProperty("com.valsafen.core.memoryCompression", "false"));
        if (!includeToolMemory) {
            return isMemoryCompressionEnabled;
        }
        // Short-circuit order means the class lookup in inBfMode runs only when the other checks
        // are all false.
        return isMemoryCompressionEnabled || inToolMode() || inBfMode();
    }

    /**
     * True when memory compression is on or the model (or the current one) is a library example
     * (instance version 999), which the limits do not apply to.
     */
    public static boolean isExemptFromAllowance(Model model) {
        if (isMemoryCompressionEnabled(false)) return true;
        // A null model skips this test and falls through to the current model.
        if (model != null && model.getModelInstanceVersion() == 999d) return true;
        Model cModel = CompatibilityMediator.getCurrentModel();
        return cModel != null && cModel.getModelInstanceVersion() == 999d;
    }

    public static final boolean exceedsMExec() {
        // && binds tighter than ||, so desktop trips after 50 counts and developer after 100, e.g.
        // a desktop count of 51 returns true.
        return ProductInstance.getInstance().isDesktop() && exec.get() > 50
                || ProductInstance.getInstance().isDeveloper() && exec.get() > 100;
    }

    public static boolean exceedsNExec(Model model) {
        if (!ProductInstance.getInstance().isDesktop() && !ProductInstance.getInstance().isDeveloper()) {
            return false;
        }
        // The check is strictly greater, so 10 ExtendedBNs pass and 11 trip it.
        return model.getExtendedBNList().size() > 10;
    }

    public static boolean exceedsSExec(Model model) {
        if (!ProductInstance.getInstance().isDesktop() && !ProductInstance.getInstance().isDeveloper()) {
            return false;
        }
        // Counts simulation ContinuousENs across all networks and returns on the 201st without
        // scanning further.
        int nc = 0;
        for (ExtendedBN ebn : (List<ExtendedBN>) model.getExtendedBNList().extendedBns) {
            for (ExtendedNode en : (List<ExtendedNode>) ebn.getExtendedNodes()) {
                if (en instanceof ContinuousEN) {
                    if (((ContinuousEN) en).isSimulationNode()) {
                        nc++;
                        if (nc > 200) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean inToolMode() {
        return Model.EM_ON
                || Model.CONV_ON
                || Model.HID_ON
                || Model.SMA
                || Model.VOI_ON;
    }

    private static boolean inBfMode() {
        return GenericHelper.detectClassInApplication("uk.co.weltevik.minerva.model.Model.propagateDDAlgorithm_BF");
    }

    /**
     * Counts an execution round unless memory compression is enabled.
     */
    public static void recalibrateMemory() {
        // Passing true means tool modes and BF mode also stop the counter from advancing.
        if (!isMemoryCompressionEnabled(true)) {
            exec.incrementAndGet();
        }
    }
}

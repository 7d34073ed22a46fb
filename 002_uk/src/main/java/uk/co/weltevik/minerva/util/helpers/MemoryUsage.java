/*
 * Enforces edition limits on calculations and model size before a model is computed. admit is the
 * entry point. It returns at once if memory compression is enabled in the properties, or if the
 * given or current model has instance version 999. Otherwise it adds the scenario count to a
 * process-wide atomic counter, then throws a LicenceLimitException when the counter passes the
 * edition cap or the model has too many networks or simulation nodes. The counter only grows in
 * this class.
 */
package uk.co.weltevik.minerva.util.helpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.weltevik.minerva.model.LicenceLimitException;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.PropagationException;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.io.MinervaProperties;
import uk.co.weltevik.minerva.util.product.ProductInstance;

public class MemoryUsage {
	private static final AtomicInteger exec = new AtomicInteger(0);
	
	public static final String CALCULATIONS_MESSAGE = "Exceeded the number of supported calculations, please restart the application or contact sales@vendor.example";
	public static final String MODEL_SIZE_MESSAGE = "Exceeded supported model size limit. Please contact sales@vendor.example";
	
	public static final boolean isMemoryCompressionEnabled(){
		return Boolean.valueOf(MinervaProperties.getProperty("com.valsafen.core.memoryCompression", "false"));
	}

	public static boolean isExemptFromAllowance(Model model) {
		if (isMemoryCompressionEnabled()) return true;
		if (model != null && model.getModelInstanceVersion() == 999d) return true;
		Model cModel = CompatibilityMediator.getCurrentModel();
		return cModel != null && cModel.getModelInstanceVersion() == 999d;
	}

	public static void admit(Model model, int scenarios) throws PropagationException {
		if (isExemptFromAllowance(model)) return;
		
		// The counter rises before any check, so a call that throws still counts. Zero or negative
		// scenarios count as one.
		exec.addAndGet(Math.max(1, scenarios));
		
		if (exceedsMExec()) {
			throw new LicenceLimitException(LicenceLimitException.Limit.CALCULATIONS, CALCULATIONS_MESSAGE);
		}
		
		if (exceedsNExec(model) || exceedsSExec(model)) {
			DebugHelper.printCurrentStackTrace();
			throw new LicenceLimitException(LicenceLimitException.Limit.MODEL_SIZE, MODEL_SIZE_MESSAGE);
		}
	}
	
	
	public static int getCalculationCount() {
		return exec.get();
	}

	// Calculation count limit for desktop and developer editions
	public static final boolean exceedsMExec() {
		// && binds tighter than ||, so desktop trips at 51 and developer at 101. Other editions
		// never exceed.
		return ProductInstance.getInstance().isDesktop() && exec.get() > 50 
			|| ProductInstance.getInstance().isDeveloper() && exec.get() > 100;
	}
	
	// Network count limit for desktop and developer editions
	public static boolean exceedsNExec(Model model) {
		if (!ProductInstance.getInstance().isDesktop() && !ProductInstance.getInstance().isDeveloper()) return false;
		
		// More than ten networks fails, so an eleventh network trips the limit.
		return model.getExtendedBNList().size() > 10;
	}

	// Simulation node count limit for desktop and developer editions
	public static boolean exceedsSExec(Model model) {
		if (!ProductInstance.getInstance().isDesktop() && !ProductInstance.getInstance().isDeveloper()) return false;
		
		int nc = 0;
		for (ExtendedBN ebn : (List<ExtendedBN>) model.getExtendedBNList().extendedBns)
			for (ExtendedNode en : (List<ExtendedNode>) ebn.getExtendedNodes()) 
				if (en instanceof ContinuousEN && ((ContinuousEN) en).isSimulationNode()) {
					 // Returns as soon as the 201st simulation node is found instead of counting
					 // every node.
					 if (++nc > 200) return true;
				}
		
		return false;
	}
	
	public static void recalibrateMemory(){
		// Adds one calculation to the shared counter without running any limit check.
		exec.incrementAndGet();
	}
}

package uk.co.weltevik.minerva.model.particle;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;

/** What the hybrid junction-tree pass reads of the particle store. */
final class HybridJtExact {

	private HybridJtExact() {
	}

	/** True when some network of the model holds particle records for the scenario. */
	static boolean anyParticleRecords(Model model, int si) {
		for (Object o : model.getExtendedBNList().getExtendedBNs()) {
			// A network counts only when the store reports at least one particle used for this
			// scenario.
			if (model.getParticleCountUsed(((ExtendedBN) o).getId(), si) > 0) return true;
		}
		return false;
	}
}

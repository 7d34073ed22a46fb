package uk.co.weltevik.minerva.util.EM;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.model.DataPoint;

/**
 * Expectation maximisation as EMCal does it, for a network calculated by any of the model's
 * engines: a node's family distribution is taken from the posterior marginals the calculation
 * gives, as the product of those of the node and its parents (exact when the parents are
 * observed), rather than from the junction tree.
 */
public class FabricEM extends EMCal {

	public FabricEM(Model m, ExtendedBN ebn, Data data, String missingValue, List<String> nodesUnaltered) throws Exception {
		// Always uses binary factorisation and an empty model file name.
		super(m, ebn, data, missingValue, "", nodesUnaltered, true);
	}

	@Override
	protected double[] family(String id) throws Exception {
		ExtendedNode n = ebn.getExtendedNodeWithUniqueIdentifier(id);
		// Copied, so adding n leaves the list that getParentNodes returned unchanged.
		List<ExtendedNode> members = new ArrayList<>(ebn.getParentNodes(n));
		members.add(n);
		// Starts as {1}; for example, parents with 2 and 3 states and a node with 2 give 2*3*2 =
		// 12 entries, with the node's state varying fastest.
		double[] f = { 1 };
		for (ExtendedNode k : members) {
			List points = m.getMarginalDataItem(dem.scenario, ebn, k).getDataset().getDataPoints();
			double[] g = new double[f.length * points.size()];
			for (int a = 0; a < f.length; a++)
				for (int b = 0; b < points.size(); b++) g[a * points.size() + b] = f[a] * ((DataPoint) points.get(b)).getValue();
			f = g;
		}
		return f;
	}
}

package uk.co.weltevik.minerva.model.particle;

import java.util.IdentityHashMap;
import java.util.Map;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;

/**
 * Range hints read off a populated run: value ranges through
 * {@link ForwardSampler#hintsFromPopulation}, and normalised state
 * probabilities for {@link RankedEN} nodes.
 */
public final class RangePilot {

    static final double MARGIN_FRACTION = 0.5;
    static final int MIN_MARGIN = 10;

    private RangePilot() {
    }

    /** Both hint kinds, extracted once from a populated run. */
    static final class Pilot {
        final Map<ExtendedNode, int[]> ranges = new java.util.IdentityHashMap<>();
        final Map<ExtendedNode, double[]> rankedProbs =
                new java.util.IdentityHashMap<>();
    }

    /** Read the pilot off a population. Null population → empty. */
    static Pilot fromPopulation(Population pp) {
        Pilot p = new Pilot();
        if (pp == null) return p;
        p.ranges.putAll(ForwardSampler.hintsFromPopulation(pp));
        for (java.util.Map.Entry<ExtendedNode, int[]> e
                : pp.states.entrySet()) {
            ExtendedNode nd = e.getKey();
            if (!(nd instanceof RankedEN)) continue;
            int k = nd.getExtendedStates().size();
            // use the ranked marginal when it matches the state count,
            // otherwise count the particle states
            double[] rb = pp.rankedMarginal.get(nd);
            double[] q = new double[k];
            // A ranked marginal of the wrong length is ignored in favour of counting the particle
            // states.
            if (rb != null && rb.length == k) {
                System.arraycopy(rb, 0, q, 0, k);
            } else {
                int[] st = e.getValue();
                if (st == null || st.length == 0) continue;
                // State codes outside 0..k-1 are dropped and not counted.
                for (int s : st) if (s >= 0 && s < k) q[s] += 1.0;
            }
            double total = 0;
            for (double v : q) total += v;
            // The check also catches a NaN total, which would otherwise give NaN probabilities.
            if (!(total > 0)) continue;
            for (int i = 0; i < k; i++) q[i] /= total;
            p.rankedProbs.put(nd, q);
        }
        return p;
    }
}

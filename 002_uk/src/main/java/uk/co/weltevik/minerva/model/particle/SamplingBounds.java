package uk.co.weltevik.minerva.model.particle;

/** When a sampled probability is too rare for the particle budget to resolve. */
final class SamplingBounds {

	/** Fewer expected particles than this leave a probability unresolved. */
	static final double MIN_COUNT = 10.0;

	private SamplingBounds() {
	}

	/** True when p, over an effective budget of nEff particles, expects fewer than {@link #MIN_COUNT}. */
	static boolean underResolved(double p, double nEff) {
		// For example, p=0.001 over nEff=5000 expects 5 particles, which is under-resolved.
		return p * nEff < MIN_COUNT;
	}
}

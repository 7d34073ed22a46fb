package com.valsafen.learning.structure.execution.graph.node;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Structure discovery restricted to algorithms that rely on non-Gaussian data.
 *
 * <p>Accepted algorithms: DirectLiNGAM, LiNGAM, BOSS-LiNGAM or FASK.</p>
 */
public class NonGaussianDiscoveryNode extends GeneralStructureDiscoveryNode {

	/**
	 * This identifier is returned as the sub-type, so it must match the type name used in
	 * configurations.
	 */
	public static final String TYPE = "nonGaussianDiscovery";

	static final List<String> NON_GAUSSIAN_ALGORITHMS = Collections.unmodifiableList(
			Arrays.asList("DirectLiNGAM", "LiNGAM", "BOSS-LiNGAM", "FASK"));

	@Override
	public String getSubType() {
		return TYPE;
	}

	@Override
	protected List<String> acceptedAlgorithmList() {
		return NON_GAUSSIAN_ALGORITHMS;
	}
}

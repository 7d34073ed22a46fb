package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

/**
 * A graph node whose result is a Bayesian network. Its model is written to an
 * {@code .cmpx} file in the output directory, named after the node label.
 */
public abstract class ModelNode extends GraphNode {

	/** Message for a model that has its structure but no fitted probabilities. */
	public static final String STRUCTURE_ONLY =
			"This model has its links but no probabilities yet. Add a parameter learning step to fit them.";

	/** @return the file this node's model is (or will be) written to */
	public Path getModelPath(GraphExecutionContext ctx) {
		// The file name comes from the label alone, so two nodes with the same label share one
		// path.
		return ctx.getOutputDirPath().resolve(getLabel() + ".cmpx");
	}

	/**
	 * Why the prior charts cannot be drawn for this node, or {@code null} where
	 * they can.
	 */
	public String priorChartsUnavailableReason(GraphExecutionContext ctx) {
		// The default reports charts as always available; subclasses override this where they are
		// not.
		return null;
	}

	/**
	 * The network to draw the prior charts from; by default the one this node
	 * produced.
	 */
	public Path getPriorChartsSource(GraphExecutionContext ctx) {
		return getModelPath(ctx);
	}

	@Override
	public List<Path> getOutputFiles(GraphExecutionContext ctx) {
		return Collections.singletonList(getModelPath(ctx));
	}
}

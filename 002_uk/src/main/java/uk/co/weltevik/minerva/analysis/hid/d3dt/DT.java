package uk.co.weltevik.minerva.analysis.hid.d3dt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import uk.co.weltevik.minerva.util.ICallback;
import uk.co.weltevik.minerva.util.tree.decision.DTLink;
import uk.co.weltevik.minerva.util.tree.decision.DTType;
import uk.co.weltevik.minerva.util.tree.decision.usf.IUtilitySelectionFunction;

/**
 * Bayesian Decision Tree, including methods for evaluation and various
 * compaction operations.
 */
public class DT {
	// TODO why do we need leaves and nodes? There should just be nodes and a method to get the leaves
	public final List<D3Node>			nodes				= new ArrayList<>();	// All nodes in the Decision Tree. Should be kept in sync with the nodes that are currently part of the DT tree
	/**
	 * This list is rebuilt by recountLeaves before each evaluation, so it goes stale after the
	 * tree is restructured.
	 */
	public final List<D3Node>			leaves				= new ArrayList<>();	// Collection of leaves in the tree that may need rolling back. Implemented as a list so we can safely iterate over it.
	public final IUtilitySelectionFunction	usf;										// Utility Selection Function used when rolling back in the tree
	public final int					rounding_precision;							// The rounding precision to carry out any rounding in the DT.
	private D3Node							root				= null;					// Root of the Decision Tree
	
	/**
	 * a Bayesian Decision Tree instance that carries out the evaluations
	 * 
	 * @param usf_default Utility selection function to be used when rolling back
	 * @param rounding_precision Number of decimal places used when rounding
	 */
	public DT(final IUtilitySelectionFunction usf_default, final int rounding_precision) {
		this.usf = usf_default;
		this.rounding_precision = rounding_precision;
	}
	
	public D3Node getRoot() {
		return root;
	}

	public void setRoot(D3Node root) {
		this.root = root;
	}

	/**
	 *  Evaluates the tree by rolling back from the leaves
	 */
	public void evaluate() {
		// The leaves must be recounted first because compaction removes and relinks nodes.
		recountLeaves();
		for (final D3Node node : leaves)
			roll_back_from(node);
	}
	
	/**
	 * Compacts the decision tree by changing 'value' in a number of ways. 
	 * <p>
	 * Can only be run on a tree that has already been evaluated.
	 * </p>
	 */
	public void compact() {
		/* This should be the only call to compact_cont_nodes! This method should be
		 * as efficient as possible.
		 */
		compact_cont_nodes2(root);
		
		// This recursion visits every node but changes nothing.
		flatten_compound_links(root);
		
		/* Find any nodes with only a single input and a single output link and 
		 * remove them from the tree. */
		skip_single_option_nodes(root);
		
		// Clean and reset rolling back related attributes of nodes.
		root.forEachChildAndSelf(new ICallback<D3Node, D3Node>() {
			@Override
			public D3Node execute(D3Node args) {
				// The counters and the optimal flags must be cleared, or the second evaluate would
				// run against stale counts. Chance nodes restart at 0 to act as a sum, and
				// decision nodes restart at null so that the first child value is taken as it is.
				args.resetPropagationCounter();
				args.setLinkOptimal(null);
				for (final DTLink link : args.linksOut)
					link.setOptimal(false);
				if (args.type.chance) args.setValue(0d);
				if (args.type.decision) args.setValue(null);
				return args;
			}
		});
		// This requires that the leaf values were restored during compaction, because the second
		// pass recomputes all inner values from the leaves.
		evaluate();
	}
	
	/**
	 * Rounds all values and probabilities in the tree.
	 */
	public void round() {
		root.forEachChildAndSelf(new ICallback<D3Node, D3Node>() {
			@Override
			public D3Node execute(D3Node args) {
				for (final DTLink link : args.linksOut) {
					// Links out of decision nodes are choices, not probabilities, so they are not
					// rounded.
					if (!link.getFrom().type.decision) {
						double value = link.getValue();
						value = BigDecimal.valueOf(value).setScale(rounding_precision, BigDecimal.ROUND_HALF_UP).doubleValue();
						link.setValue(value);
						// Continuous labels are either "a - b" ranges or single numbers. Labels
						// that contain "<" are left unrounded. With precision 2, "1.234 - 5.678"
						// becomes "1.23 - 5.68".
						if (args.isContinuous() && !link.getLabel().equals("")) {
							if (link.getLabel().contains(" - ")) {
								final String[] parts = link.getLabel().split(" - ");
								double v1 = Double.parseDouble(parts[0]);
								double v2 = Double.parseDouble(parts[1]);
								String label_new = (Double.isInfinite(v1) ? v1 : BigDecimal.valueOf(v1).setScale(rounding_precision, BigDecimal.ROUND_HALF_UP).doubleValue())+" - ";
								label_new = label_new + (Double.isInfinite(v2) ? v2 : BigDecimal.valueOf(v2).setScale(rounding_precision, BigDecimal.ROUND_HALF_UP).doubleValue());
								link.setLabel(label_new);
							} else if (!link.getLabel().contains("<")) {
								double v1 = Double.parseDouble(link.getLabel());
								if (!Double.isInfinite(v1)) v1 = BigDecimal.valueOf(v1).setScale(rounding_precision, BigDecimal.ROUND_HALF_UP).doubleValue();
								link.setLabel(""+v1);
							}
						}
					}
					// Brackets are added on every call, so running round twice would double them.
					if (args.isContinuous())
						link.setLabel("[ "+link.getLabel()+" ]");
				}
				if (args.getValue() != null) {
					double value = args.getValue();
					value = BigDecimal.valueOf(value).setScale(rounding_precision, BigDecimal.ROUND_HALF_UP).doubleValue();
					args.setValue(value);
				}
				return args;
			}
		});
	}


	/**
	 * A node propagates upward only once every one of its outbound links has reported in. Because
	 * of this, each path to the root fires exactly once, after the last child arrives. A leaf has
	 * zero links out and a counter of 0, so it always propagates.
	 */
	private void roll_back_from(final D3Node node) {
		// Decision node. Set the link that is now known to be optimal.
		if (node.type.decision
				&& node.getPropagationCounter() == node.linksOut.size()
				&& node.getLinkOptimal() != null)
			node.getLinkOptimal().setOptimal(true);
		if (node.isRoot())
			return; // Rolled back all the way to the root
		final DTLink link = node.linksIn.get(0);
		final D3Node node_parent = link.getFrom();
		// This is the expected value at a chance node: the sum over links of probability times
		// child value. For example, 0.3 × 10 plus 0.7 × 20 gives 17.
		if (node.getPropagationCounter() == node.linksOut.size()) {// No more inbound links to await
			if (node_parent.type.chance) {
				if (node_parent.getValue() == null)
					node_parent.setValue(0d); // First rollback into node_parent sets value - 0 is a neutral value
				double value = node_parent.getValue();
				value += (link.getValue() * node.getValue()); // Add weighted value of the node under consideration
				node_parent.setValue(value);
			}
			// Decision node; use the utility selection function to update maxima/minima
			if (node_parent.type.decision) {
				// The child wins when the selection function returns its value. On a tie, the
				// later child replaces the optimal link.
				if ((node_parent.getValue() == null // first rollback into node_parent so set value unconditionally
						|| Objects.equals(node.getValue(), usf.select(node.getValue(), node_parent.getValue())))) {
					node_parent.setValue(node.getValue());
					node_parent.setLinkOptimal(link);
				}
			}
			node_parent.increasePropagationCounter();
			roll_back_from(node_parent); // This will recursively roll back all the way to the root
		}
	}
	
	/**
	 * Removes nodes serving no purpose from the tree. Such nodes are those
	 * with a single link in and only a single option going out.
	 * 
	 * @param node root node is passed originally
	 */
	private void skip_single_option_nodes(final D3Node node) {
		// The skipped node stays listed in nodes, and its links are not detached.
		if (node.linksIn.size() == 1 && node.linksOut.size() == 1) {
			final DTLink link_in = node.linksIn.get(0);
			final DTLink link_out = node.linksOut.get(0);
			final D3Node node_child = link_out.getTo();
			// Left-hand side link removal:
			link_in.setTo(node_child);
			// Right-hand side links removal:
			node_child.linksIn.set(0, link_in);
			skip_single_option_nodes(node_child);
		} else
			for (final DTLink link : node.linksOut)
				skip_single_option_nodes(link.getTo());
	}
		
	
	/**
	 * Compresses the Decision Tree by joining consecutive links out of a continuous chance node
	 * whose target decision nodes share the same optimal decision.
	 * <p>
	 * This method is recursive and should be run on the very root of the tree.
	 * 
	 * @param node Node to be processed
	 */
	private void compact_cont_nodes2(final D3Node node) {
		// If we have a continuous chance node with at least two links out and
		// such that lead into a decision node
		if (node.type.chance
				&& (node.linksOut.size() > 1) 
				&& (node.linksOut.get(0).getTo().type.decision) 
				&& node.isContinuous()) {			
			DTLink current_range_link = null;
			String current_optimal_decision = "";
			// Iterate over a phantom extra link in node.linksOut so that
			// operations after the end of the call are triggered
			int i = 0;
			// The extra iteration when i equals size flushes the final run, so the last group's
			// leaf weighting gets undone.
			while (i < node.linksOut.size() + 1) {
				DTLink link = null;
				boolean last_link = false; // true only in last iteration
				if (i == node.linksOut.size())
					last_link = true;
				else
					link = node.linksOut.get(i);
				if (current_range_link != null // Not on the first iteration
						&& !last_link // Not on last iteration
						&& link.getTo().getLinkOptimal().getLabel().equals(current_optimal_decision)) { // Join
					// On the first join the leaves are pre-multiplied by the link's probability.
					// After that, absorbed leaves add their probability-weighted values, and the
					// sum is later divided by the combined probability.
					if (!current_range_link.isCompound()) {
						// Adjust link label
						current_range_link.setLabel(current_range_link.getLabel().trim().split(" - ")[0]);
						// Weight the leaves by the link value so that joined links can be summed
						final List<D3Node> leavesLocal = new ArrayList<>();
						current_range_link.addLeavesTo(leavesLocal);
						for (final D3Node leaf : leavesLocal)
							leaf.setValue(leaf.getValue() * current_range_link.getValue());
						current_range_link.setCompound(true);
					}

					// Adjust link label
					final String[] link_bounds = link.getLabel().trim().split(" - ");
					// The label keeps the upper bound of the absorbed range, or the whole label if
					// it is not a range.
					String new_label = link_bounds[0];
					if (link_bounds.length > 1)
						new_label = link_bounds[1];
					link.setLabel(new_label);
					// Absorb link
					absorbLink(current_range_link, link, link.getValue());
					// Once the link has two or more composites, its value reports the summed
					// probability through the manipulator.
					current_range_link.putComposite(link.getLabel(), link.getValue());
					// Remove link; the next link now sits at index i
					node.linksOut.remove(link);
				} else {
					
					// "current_range_link" is not compound and must not be
					// taken into account as we'd double count
					if (current_range_link != null && current_range_link.isCompound()) {
						// Readjust original target node value to what it should
						// be as we are no longer going to be processing it
						final List<D3Node> leavesLocal = new ArrayList<>();
						current_range_link.addLeavesTo(leavesLocal);
						for (final D3Node leaf : leavesLocal)
							leaf.setValue(leaf.getValue() / current_range_link.getValue());
					}
					if (!last_link) {
						current_range_link = link;
						current_optimal_decision = current_range_link.getTo().getLinkOptimal().getLabel();
						i++;
					} else
						break;
				}
			}
		}

		// Same for all links out, compound or not
		// First put in place what by default is a simple link composite
		for (final DTLink link : node.linksOut) {
			final String label = link.getLabel();
			final double value = link.getValue();
			// Every link's composites are reset to just its current label and value. For compound
			// links the getters already return the merged range and sum.
			link.getComposites().clear();
			link.putComposite(label, value);
			compact_cont_nodes2(link.getTo()); // recursion
		}
	}


	private void flatten_compound_links(final D3Node node) {
		for (final DTLink link : node.linksOut) {
			flatten_compound_links(link.getTo());
		}
	}

	
	public int recountLeaves() {
		leaves.clear();
		count_leaves(root);
		return leaves.size();
	}


	private void count_leaves(final D3Node node) {
		if (node.isLeaf())
			leaves.add(node);
		for (final DTLink link : node.linksOut)
			count_leaves(link.getTo());
	}

	
	private void absorptionInitialise(final DTLink absorber, final double absorber_original_value) {
		final List<D3Node> leavesLocal = new ArrayList<>();
		absorber.addLeavesTo(leavesLocal);
		// Perform weighting of leaves in the connected branch
		for (final D3Node leaf : leavesLocal)
			leaf.setValue(leaf.getValue() * absorber_original_value);
	}
	
	
	private void absorptionFinalise(final DTLink absorber) {
		final List<D3Node> leavesLocal = new ArrayList<>();
		absorber.addLeavesTo(leavesLocal);
		// Undo weighting of leaves in the connected branch
		for (final D3Node leaf : leavesLocal)
			leaf.setValue(leaf.getValue() / absorber.getValue());
	}
	

	/**
	 * Recursively absorbs the branch behind the solute link into the branch behind
	 * the absorber link. Utility values of the solute leaves are weighted by
	 * solute_incidental and added to the matching absorber leaves. Branches whose
	 * nodes differ in type or number of links out are left unchanged.
	 * 
	 * @param absorber_current
	 *            Current absorbing link
	 * @param solute_current
	 *            Current solute link
	 * @param solute_incidental
	 *            Factor to weigh-in solute value every time an absorption takes
	 *            place
	 */
	private void absorbLink(final DTLink absorber_current, final DTLink solute_current, final double solute_incidental) {
		final D3Node absorber_to = absorber_current.getTo();
		final D3Node solute_to = solute_current.getTo();

		// Nodes resolve to different types, and cannot be absorbed
		if(absorber_to.type.type != solute_to.type.type) return;
		// Resolved to nodes don't have the same number of outgoing links, and
		// therefore cannot be absorbed
		if(absorber_to.linksOut.size() != solute_to.linksOut.size()) return;
		// Stopping condition: we've reached the leaves
		if (absorber_to.type.utility) {
			absorber_to.setValue(absorber_to.getValue() + (solute_to.getValue() * solute_incidental));
			return;
		}
		// Children are paired by sorted order so that corresponding outcomes line up.
		final List<DTLink> absorber_links = absorber_to.getLinksOutSorted();
		final List<DTLink> solute_links = solute_to.getLinksOutSorted();
		
		for (int i = 0; i < absorber_to.linksOut.size(); i++)
			absorbLink(absorber_links.get(i), solute_links.get(i), solute_incidental);
	}
	
	
	/**
	 * Compaction needs evaluated optimal links, so the order evaluate, compact, round is required.
	 */
	public void quickEvaluate() {
		this.evaluate();
		this.compact();
		this.round();
	}
}

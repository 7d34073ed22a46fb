package uk.co.weltevik.minerva.util.hid.d3dt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.util.ICallback;
import uk.co.weltevik.minerva.util.tree.decision.DTLink;
import uk.co.weltevik.minerva.util.tree.decision.DTType;
import uk.co.weltevik.minerva.util.tree.decision.usf.IUtilitySelectionFunction;

public class DT {
    public final List<D3Node> nodes = new ArrayList<D3Node>();
    public final List<D3Node> leaves = new ArrayList<D3Node>();

    public final IUtilitySelectionFunction usf;

    private D3Node root = null;

    public final int rounding_precision;

    public DT(IUtilitySelectionFunction usf, int rounding_precision) {
        this.usf = usf;
        this.rounding_precision = rounding_precision;
    }

    // ------------------------- //
    //         Evaluation        //
    // ------------------------- //

    public D3Node getRoot() {
        return root;
    }

    public void setRoot(D3Node root) {
        this.root = root;
    }

    public void evaluate() {
        // Leaves are gathered fresh each time, because compaction and node skipping change the
        // tree shape.
        recountLeaves();

        for (D3Node node : this.leaves) {
            roll_back_from(node);
        }

        // Optimal link is already set
    }

    public void compact() {
        this.compact_cont_nodes2(this.root);
        this.flatten_compound_links(this.root);

        // Remove dummy nodes (with only 1 inbound and 1 outbound link)
        this.skip_single_option_nodes(this.root);

        // Reset dt (remove all values and counters)
        this.root.forEachChildAndSelf(new ICallback<D3Node, D3Node>() {
            @Override
            public D3Node execute(D3Node args) {
                args.resetPropagationCounter();
                args.setLinkOptimal(null);

                for (DTLink link : args.linksOut) {
                    link.setOptimal(false);
                }


                if (args.type.chance) {
                    args.setValue(0d);
                }

                if (args.type.decision) {
                    args.setValue(null);
                }

                return args;
            }
        });

        // Re-evaluation after compaction rebuilds the optimal links on the merged tree.
        this.evaluate();
    }

    public void round() {
        this.root.forEachChildAndSelf(new ICallback<D3Node, D3Node>() {
            @Override
            public D3Node execute(D3Node args) {
                for (DTLink link : args.linksOut) {
                    // Links leaving decision nodes keep their values unrounded; only chance-side
                    // probabilities and their numeric labels are rounded.
                    if (!link.getFrom().type.decision) {
                        double value = link.getValue();
                        value = BigDecimal.valueOf(value)
                                .setScale(rounding_precision, BigDecimal.ROUND_HALF_UP)
                                .doubleValue();

                        link.setValue(value);

                        // A label with " - " is treated as a lower and upper bound and each side
                        // is rounded; a label with "<" is left alone; any other non-empty label
                        // must parse as a number or parseDouble throws.
                        if (args.isContinuous() && !link.getLabel().equals("")) {

                            if (link.getLabel().contains(" - ")) {
                                String[] parts = link.getLabel().split(" - ");

                                double v1 = Double.parseDouble(parts[0]);
                                double v2 = Double.parseDouble(parts[1]);


                                String label_new = (Double.isInfinite(v1) ? v1 : BigDecimal.valueOf(v1)
                                        .setScale(rounding_precision, BigDecimal.ROUND_HALF_UP)
                                        .doubleValue())
                                        + " - ";

                                label_new += (Double.isInfinite(v2) ? v2 : BigDecimal.valueOf(v2)
                                        .setScale(rounding_precision, BigDecimal.ROUND_HALF_UP)
                                        .doubleValue());

                                link.setLabel(label_new);
                            } else if (!link.getLabel().contains("<")) {
                                double v1 = Double.parseDouble(link.getLabel());
                                if (!Double.isInfinite(v1)) {
                                    v1 = BigDecimal.valueOf(v1)
                                            .setScale(rounding_precision, BigDecimal.ROUND_HALF_UP)
                                            .doubleValue();
                                }

                                link.setLabel(v1 + "");
                            }
                        }
                    }

                    // Added brackets...
                    if (args.isContinuous()) {
                        // Every link out of a continuous node gets brackets, whether or not its
                        // label was rounded, so calling round twice nests the brackets.
                        link.setLabel("[ " + link.getLabel() + " ]");
                    }
                }

                if (args.getValue() != null) {
                    double value = args.getValue();
                    value = BigDecimal.valueOf(value)
                            .setScale(rounding_precision, BigDecimal.ROUND_HALF_UP)
                            .doubleValue();

                    args.setValue(value);
                }

                return args;
            }
        });
    }



    // This is destructive
    private void roll_back_from(D3Node node) {

        // Transfer optimal path only when we reach a decision node since this is where the optimal path is decided
        if (node.type.decision) {
            // We start sub-path with a new decision, set it to optimal.
            if (node.getPropagationCounter() == node.linksOut.size() && node.getLinkOptimal() != null) { // all paths completed from this node
                node.getLinkOptimal().setOptimal(true);
            }
        }

        if (node.isRoot()) {
            return;
        }

        // Only 1 parent, so as it should be
        DTLink link = node.linksIn.get(0);
        D3Node node_parent = link.getFrom();


        // A node passes its value up only after every outbound path has reported, so a chance
        // parent sums probability-weighted child values once each child is final; leaves have zero
        // outbound links and pass straight through.
        if (node.getPropagationCounter() == node.linksOut.size()) { // all paths completed from this node
            if (node_parent.type.chance) {
                if (node_parent.getValue() == null) {
                    node_parent.setValue(0d); // on first propagation by first child
                }

                double value = (double) node_parent.getValue();
                value += link.getValue() * node.getValue();

                node_parent.setValue(value);
            }

            // Check if there is a more optimal path and question utility selection method approvals from all child nodes
            if (node_parent.type.decision) {
                if (node_parent.getValue() == null) { // on first iteration
                    node_parent.setValue(node.getValue());
                    node_parent.setLinkOptimal(link);
                } else if (node.getValue().equals(usf.select(node.getValue(), node_parent.getValue()))) {
                    node_parent.setValue(node.getValue());
                    node_parent.setLinkOptimal(link);
                }
            }

            // Each finished child bumps the parent's counter, and the recursion continues upward
            // only when that counter reaches the parent's outbound link count, so each ancestor is
            // reached once per completed subtree.
            node_parent.increasePropagationCounter();
            roll_back_from(node_parent); // recurse up
        }
    }

    // ------------------------- //
    //        DT Reduction       //
    // ------------------------- //

    // For a node with exactly one inbound and one outbound link, remove this node and its outbound link and place its child in its place
    private void skip_single_option_nodes(D3Node node) {

        // A node with one inbound and one outbound link is bypassed by pointing its inbound link
        // at its child; the child's first inbound slot is replaced, which again assumes one parent
        // per node.
        if (node.linksIn.size() == 1 && node.linksOut.size() == 1) {

            DTLink link_in = node.linksIn.get(0);
            DTLink link_out = node.linksOut.get(0);

            D3Node node_child = link_out.getTo();

            link_in.setTo(node_child);
            node_child.linksIn.set(0, link_in);

            // The child is checked again, so a chain of single-option nodes collapses to its last
            // node.
            skip_single_option_nodes(node_child);
        } else {
            for (DTLink link : node.linksOut) {
                skip_single_option_nodes(link.getTo());
            }
        }
    }

    private void compact_cont_nodes2(D3Node node) {
        // CASE: continuous parent chance node with decision children

        if (node.type.chance && node.linksOut.size() > 1 && node.linksOut.get(0).getTo().type.decision && node.isContinuous()) {

            DTLink current_range_link = null;

            String current_optimal_decision = "";
            boolean last_link;

            int i = 0;
            // Runs one extra pass with no link, so the last open range still has its leaf values
            // divided back in the reversal step below.
            while (i < node.linksOut.size() + 1) {
                DTLink link = null;
                last_link = false;

                if (i == node.linksOut.size()) { // to calculate on last range only.
                    last_link = true;
                } else {
                    link = node.linksOut.get(i);
                }

                // Neighbouring ranges whose decision children pick the same optimal label are
                // merged into the running range link; this needs every decision child to already
                // have an optimal link, so evaluate must run first.
                if (current_range_link != null && !last_link && link.getTo().getLinkOptimal().getLabel().equals(current_optimal_decision)) {

                    if (!current_range_link.isCompound()) {
                        // On the first merge the running link drops its upper bound and its leaves
                        // are scaled by its own probability, for example leaf 10 times 0.2 gives
                        // 2, so absorbed mass can be added on the same scale.
                        current_range_link.setLabel(current_range_link.getLabel().trim().split(" - ")[0]); // remove upper bound of label as we will be absorbing subsequent links into this current_range_link

                        List<D3Node> leaves = new ArrayList<D3Node>();
                        current_range_link.addLeavesTo(leaves);

                        for (D3Node leaf : leaves) {
                            double new_value = leaf.getValue() * current_range_link.getValue();
                            // set when rolling back by overriding the value, not increase since we'll need it again when transfering to intermediate chance node in propagation
                            leaf.setValue(new_value);
                        }

                        current_range_link.setCompound(true);
                    }

                    String[] link_bounds = link.getLabel().trim().split(" - ");
                    // Keep only the upper bound if there is one, otherwise the single bound.

                    String new_label = link_bounds[0];
                    if (link_bounds.length > 1) {
                        new_label = link_bounds[1];
                    }

                    link.setLabel(new_label); // also trim of " - " in original link

                    absorbLink(current_range_link, link, link.getValue());
                    current_range_link.putComposite(link.getLabel(), link.getValue());

                    // Remove absorbed link from parent
                    node.linksOut.remove(link);
                    // The absorbed link is removed from the list, so the next link now sits at
                    // index i and i must stay put.
                    continue; // do not increase i when removing a link
                }

                // Leaves are divided by the running link's probability to undo the earlier
                // scaling; with leaf 2 and link value 0.5 the result is 4.
                if (current_range_link != null && current_range_link.isCompound()) { // reverse our absoprtion
                    // We previously changed the probability of the current_range_link cos it has absorbed subsequent links.....
                    // ...so we need to now untouch all the node values to account for this probabilility mass removed from the link
                    List<D3Node> leaves = new ArrayList<D3Node>();
                    current_range_link.addLeavesTo(leaves);

                    for (D3Node leaf : leaves) {
                        double new_value = leaf.getValue() / current_range_link.getValue();
                        leaf.setValue(new_value);
                    }
                }

                if (last_link) {
                    break;
                }

                current_range_link = link;
                current_optimal_decision = current_range_link.getTo().getLinkOptimal().getLabel();
                i++;
            }
        }


        // Every outbound link gets its composites reset to just its own label and value before the
        // recursion goes deeper.
        for (DTLink link : node.linksOut) {
            String label = link.getLabel();
            double value = link.getValue();

            link.getComposites().clear();
            link.putComposite(label, value);


            compact_cont_nodes2(link.getTo());
        }
    }

    private void flatten_compound_links(D3Node node) {
        for (DTLink link : node.linksOut) {
            flatten_compound_links(link.getTo());
        }
    }

    private void compact_cont_nodes(D3Node node) {
        // CASE: continuous parent chance node with decision children

        if (node.type.chance && node.linksOut.size() > 1 && node.linksOut.get(0).getTo().type.decision && node.isContinuous()) {

            DTLink current_range_link = null;

            double link_range_lower = 0d;
            double link_range_upper = 0d;

            double link_range_value = 0d;

            String current_optimal_decision = null;


            boolean range_continue = false;
            boolean current_range_link_prepared_for_absorbing = false;
            double current_range_link_original_value = 0d;


            int i = 0;
            while (i < node.linksOut.size()) { /* for each link */
                range_continue = false;

                // Get the link
                DTLink link = node.linksOut.get(i); // for every link

                if (link.getTo().getLinkOptimal().getLabel().equals(current_optimal_decision)) {
                    range_continue = true;
                }

                current_optimal_decision = link.getTo().getLinkOptimal().getLabel();


                // Calculate the bounds of the current link
                String[] parts = link.getLabel().split(" - ");

                // Compare with previous optimal decision
                if (current_range_link == null) {
                    current_range_link = link;
                    range_continue = true;
                    current_range_link_original_value = link.getValue();
                }

                if (range_continue) {

                    link_range_upper = Double.parseDouble(parts[1]);
                    if (link_range_upper != Double.POSITIVE_INFINITY) {
                        link_range_upper = BigDecimal.valueOf(link_range_upper)
                                .setScale(rounding_precision, BigDecimal.ROUND_HALF_UP)
                                .doubleValue();
                    }

                    String symbol = " < ";
                    // The last range in the list is closed with "<=", and earlier ones stay
                    // half-open with "<".
                    if (i + 1 == node.linksOut.size()) {
                        symbol = " <= ";
                    }

                    // Create utility cases label, combine this link with the previous
                    current_range_link.setLabel(link_range_lower + " <= " + node.getShortName() + symbol + link_range_upper);
                    // Add probability
                    link_range_value += link.getValue();
                    current_range_link.setValue(link_range_value);

                    current_range_link.getTo().setValue(null);

                } else { // !range_continue
                    // Different decision, flush & start new link


                    if (current_range_link_prepared_for_absorbing) {
                        absorptionFinalise(current_range_link);
                    }

                    current_range_link = link;

                    // Reset link range bounds
                    link_range_lower = Double.parseDouble(parts[0]);
                    if (link_range_lower != Double.NEGATIVE_INFINITY) {
                        link_range_lower = BigDecimal.valueOf(link_range_lower)
                                .setScale(rounding_precision, BigDecimal.ROUND_HALF_UP)
                                .doubleValue();
                    }

                    // Reset link range value
                    link_range_value = link.getValue();

                    current_range_link_original_value = link.getValue();

                    current_range_link_prepared_for_absorbing = false;
                }

                // When the current link differs from the range link, it has been merged into the
                // range: leaves are scaled once per range, then the link's subtree is absorbed and
                // the link is removed without moving i.
                if (!current_range_link.equals(link)) {

                    if (!current_range_link_prepared_for_absorbing) {
                        current_range_link_prepared_for_absorbing = true;
                        absorptionInitialise(current_range_link, current_range_link_original_value);
                        current_range_link.setCompound(true);
                    }

                    absorbLink(current_range_link, link, link.getValue());
                    node.linksOut.remove(link);
                    continue; // do not increase i when removing a link
                }

                i++;
            }

            if (current_range_link_prepared_for_absorbing)
                absorptionFinalise(current_range_link);
        }

        // Recurse down
        for (DTLink link : node.linksOut) {
            this.compact_cont_nodes(link.getTo());
        }
    }

    public int recountLeaves() {
        this.leaves.clear();

        this.count_leaves(root);

        return this.leaves.size();
    }

    private void count_leaves(D3Node node) {
        if (node.isLeaf()) {
            this.leaves.add(node);
        }

        for (DTLink link : node.linksOut) {
            this.count_leaves(link.getTo());
        }
    }

    private void absorptionInitialise(DTLink absorber, double absorber_original_value) {
        // Scale the leaf values under the absorbing link by its original probability
        List<D3Node> leaves = new ArrayList<D3Node>();
        absorber.addLeavesTo(leaves);

        for (D3Node leaf : leaves) {
            double new_value = leaf.getValue() * absorber_original_value;
            leaf.setValue(new_value);
        }
    }

    private void absorptionFinalise(DTLink absorber) {
        List<D3Node> leaves = new ArrayList<D3Node>();
        absorber.addLeavesTo(leaves);

        for (D3Node leaf : leaves) {
            // Divides by the absorber's current probability, which now includes the absorbed mass,
            // turning the scaled sums back into a weighted mean.
            double new_value = leaf.getValue() / absorber.getValue(); // because absorption of links has increased the probability range of absorbing link so reduce back some
            leaf.setValue(new_value);
        }
    }

    /**
     * Only for when the optimal decision of two ordinal links next to one another are the same,
     * so absorb the discarded tree into the remaining tree by merging their nodes.
     * As both decision links have the same value we are just crossing the children links.
     * <p>
     * The recursion is the same for the 2 trees and also the node merger.
     * So do not need to track which one is being absorbed.
     *
     * @param absorber_current
     * @param solute_current
     * @param solute_probability_mass
     */
    // TODO must only merge if nodes are identical
    private void absorbLink(DTLink absorber_current, DTLink solute_current, double solute_probability_mass) {

        D3Node absorber_to = absorber_current.getTo();
        D3Node solute_to = solute_current.getTo();

        // Subtrees are merged only when node types and outbound link counts match; otherwise the
        // solute's mass is dropped without any error.
        if (absorber_to.type.type != solute_to.type.type) { // node class compare
            return;
        }

        if (absorber_to.linksOut.size() != solute_to.linksOut.size()) { // node category compare
            return;
        }

        if (absorber_to.type.utility) {
            // Utility leaves add the solute's value weighted by its probability, for example 2
            // plus 8 times 0.3 gives 4.4.
            double value_new = absorber_to.getValue() + (solute_to.getValue() * solute_probability_mass);
            absorber_to.setValue(value_new);

            return;
        }

        // Both sides are sorted so that links at the same position are paired across the two
        // trees.
        List<DTLink> absorber_links = absorber_to.getLinksOutSorted();
        List<DTLink> solute_links = solute_to.getLinksOutSorted();

        for (int i = 0; i < absorber_to.linksOut.size(); i++) {
            absorbLink(absorber_links.get(i), solute_links.get(i), solute_probability_mass);
        }
    }

    public void quickEvaluate() {
        // Evaluation must come before compact, because merging reads each decision child's optimal
        // link.
        this.evaluate();

        this.compact();
        this.round();
    }
}

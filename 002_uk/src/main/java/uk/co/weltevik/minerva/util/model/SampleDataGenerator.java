package uk.co.weltevik.minerva.util.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;

/**
 * Generates a dataset for the given Extended BN by randomly generating values for the variables.
 *
 *
 */
public class SampleDataGenerator {

    /**
     * The random generator.
     */
    private Random randomGenerator;

    /**
     * Map node to list of available states, based on type of node.
     */
    private Map<ExtendedNode, List> availableStates;

    /**
     * The maximumNumberOfStates.
     */
    private int maxNumberOfStates;

    /**
     * Constructor.
     */
    public SampleDataGenerator() {
        this.randomGenerator = new Random();
    }

    /**
     * Constructor with seed for random generator.
     *
     * @param randomSeed the random seed
     */
    public SampleDataGenerator(final long randomSeed) {
        this.randomGenerator = new Random(randomSeed);
    }

    /**
     * Generates data from an ebn. Saves the data to a list. Each list entry represents a data row, including the header. Each row is an array of the individual data points (one for each column) in the row.
     *
     * @param ebn the ebn used to generate data
     * @param numberOfSamples the number of rows to generate, or -1 to generate as many rows as the largest number of states of any node
     * @param includeVariableNames true to add a header row with the variable ids, otherwise false.
     * @param skipVariables list containing ids of variables to skip.
     * @return the data points
     */
    @SuppressWarnings("rawtypes")
    public List generateDataForEBN(final ExtendedBN ebn, int numberOfSamples, final boolean includeVariableNames, final List<String> skipVariables) {

        // A negative count other than -1 gives an empty initial capacity here and no data rows
        // below, since the loop never runs.
        final List samples = new ArrayList(Math.max(numberOfSamples, 0));

        // Get all ordered extended nodes, but skip those that are in the list of skipVariables (if filter skipVariables available.)
        final List<ExtendedNode> nodes = new ArrayList(ebn.getExtendedNodes());
        // A null skip list means no node is skipped; ids are matched against getConnNodeId, the
        // same value used for the header.
        nodes.removeIf(n-> (skipVariables != null && skipVariables.contains(n.getConnNodeId()) ) );

        // Add the variable names.
        if (includeVariableNames) {
            // The header row is a String[] like every data row, so each list entry has one cell
            // per kept node in the same order.
            samples.add(nodes.stream().map(ExtendedNode::getConnNodeId).collect(Collectors.toList()).toArray(new String[nodes.size()]));
        }

        // Generates the possible state values.
        availableStates = generatePossibleStates(nodes);

        // If number of samples = -1, generate as many rows as the largest number of states of any node.
        if (numberOfSamples == -1) {
            // maxNumberOfStates is only valid after generatePossibleStates has run, so this must
            // follow that call; with no nodes it is 0 and no rows are produced.
            numberOfSamples = this.maxNumberOfStates;
        }

        // Each row draws from the shared Random, so with a fixed seed the same model and node
        // order give the same data.
        for (int i = 0; i < numberOfSamples; i++) {
            samples.add(generateRow(nodes));
        }
        return samples;
    }

    /**
     * Continuous nodes (other than ranked ones) map to a two-element list [lower, upper] taken
     * from the first state's lower bound and the last state's upper bound; all other nodes map to
     * their state list. Also records the largest state count across nodes.
     */
    private Map<ExtendedNode, List> generatePossibleStates(final List<ExtendedNode> nodes) {
        final HashMap<ExtendedNode, List> statesTemp = new HashMap<ExtendedNode, List>(nodes.size());
        this.maxNumberOfStates = 0;
        for (ExtendedNode node : nodes) {
            if (node instanceof ContinuousEN && !(node instanceof RankedEN)) {
                final List rangeList = new ArrayList(2);
                // Infinite ends are clamped to -1000.0 and 1000.0 so a finite value can be drawn,
                // e.g. states (-inf, 5], (5, +inf) give the range [-1000.0, 1000.0].
                double temp = ((ExtendedState) node.getExtendedStates().get(0)).getRange().getLowerBound();
                if (temp == Double.NEGATIVE_INFINITY) {
                    temp = -1000.0;
                }
                rangeList.add(temp);
                temp = ((ExtendedState) node.getExtendedStates().get(node.getExtendedStates().size() - 1)).getRange().getUpperBound();
                if (temp == Double.POSITIVE_INFINITY) {
                    temp = 1000.0;
                }
                rangeList.add(temp);
                statesTemp.put(node, rangeList);
            } else {
                statesTemp.put(node, node.getExtendedStates());
            }
            // The count uses the node's real states, not the two-element bound list, so continuous
            // nodes still count every interval.
            if (this.maxNumberOfStates < node.getExtendedStates().size()) {
                this.maxNumberOfStates = node.getExtendedStates().size();
            }
        }
        return statesTemp;
    }

    /**
     * Generate a row of data.
     *
     * @param nodes the nodes to generate a value for
     * @return one generated value per node
     */
    private String[] generateRow(final List<ExtendedNode> nodes) {
        final List<String> row = new ArrayList(nodes.size());
        for (ExtendedNode node : nodes) {
            row.add(generateRandomValue(node).toString());
        }
        return row.toArray(new String[nodes.size()]);
    }

    /**
     * Generate a random value for an ExtendedNode.
     *
     * @param node {@link ExtendedNode} for which a random value is generated.
     * @return random Object
     */
    private Object generateRandomValue(final ExtendedNode node) {
        //Based on node type, generate random value
        if (node instanceof ContinuousIntervalEN && !(node instanceof RankedEN)) {
            // Bounds are identified by to corresondent positions in generated map.
            final double lower = (double) availableStates.get(node).get(0);
            // Draws uniformly in [lower, upper) and rounds to 2 decimals, e.g. lower 0, upper 10,
            // draw 0.12345 gives 1.23.
            final double upper = (double) availableStates.get(node).get(1);
            // Generate a value between bounds and reduce to 2 decimal places.
            return (double) Math.round((randomGenerator.nextDouble() * (upper - lower) + lower) * 100.00) / 100.00;
        } else if (node instanceof IntegerIntervalEN) {
            // Bounds are identified by to correspondent positions in generated map.
            final int lower = ((Double) availableStates.get(node).get(0)).intValue();
            // Bounds were stored as Double, so intValue truncates toward zero, e.g. 2.7 becomes 2.
            final int upper = ((Double) availableStates.get(node).get(1)).intValue();
            // The +1 makes upper inclusive; nextInt throws if upper is below lower.
            return randomGenerator.nextInt(upper - lower + 1) + lower;
        } else {
            // Return one of the available states.
            final int randomValue = randomGenerator.nextInt(availableStates.get(node).size());
            // A node with no states makes nextInt(0) throw.
            return (availableStates.get(node).get(randomValue)).toString();
        }

    }
}

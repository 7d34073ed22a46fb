package com.valsafen.api.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import com.valsafen.api.exception.NodeException;

import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;

/** A node of a network; wraps the program's node ({@link #getLogicNode()}). */
public class Node {

    /** The kinds of node, named as in the JSON. */
    public enum Type {
        Boolean, Labelled, Ranked, DiscreteReal, ContinuousInterval, IntegerInterval
    }

    /** Members of a node's JSON. */
    public enum Field {
        id, name, description, configuration
    }

    /**
     * Nodes are created by their network, which passes itself and the core node in.
     */
    private final Network network;

    private final ExtendedNode logicNode;

    /** Members of the node's JSON this API does not interpret, written back unchanged. */
    final JSONObject extra = new JSONObject();

    Node(Network network, ExtendedNode logicNode) {
        this.network = network;
        this.logicNode = logicNode;
    }

    public Network getNetwork() {
        return network;
    }

    public ExtendedNode getLogicNode() {
        return logicNode;
    }

    public String getId() {
        return logicNode.getConnNodeId();
    }

    public String getName() {
        return logicNode.getName().getShortDescription();
    }

    public String getDescription() {
        String d = logicNode.getName().getLongDescription();
        // A missing long description reads as an empty string, never null.
        return d == null ? "" : d;
    }

    public void setDescription(String description) {
        logicNode.setName(new NameDescription(getName(), description == null ? "" : description));
    }

    public Type getType() {
        return typeOf(logicNode);
    }

    /** The type of a program's node; subclasses are tested before the classes they extend. */
    static Type typeOf(ExtendedNode en) {
        if (en instanceof BooleanEN) {
            return Type.Boolean;
        }
        if (en instanceof RankedEN) {
            return Type.Ranked;
        }
        if (en instanceof ContinuousIntervalEN) {
            return Type.ContinuousInterval;
        }
        if (en instanceof IntegerIntervalEN) {
            return Type.IntegerInterval;
        }
        if (en instanceof DiscreteRealEN) {
            return Type.DiscreteReal;
        }
        return Type.Labelled;
    }

    /** Whether the node is dynamically discretised (simulated). */
    public boolean isSimulated() {
        // A ranked node never counts as simulated, even though it is tested as a ContinuousEN
        // here.
        return logicNode instanceof ContinuousEN && !(logicNode instanceof RankedEN)
                && ((ContinuousEN) logicNode).isSimulationNode();
    }

    /**
     * Makes a continuous or integer interval node dynamically discretised, starting from the three
     * intervals below -1, from -1 to 1 and above 1 unless it already is simulated.
     */
    public void convertToSimulated() throws NodeException {
        // Already simulated: returns without touching the states, so a second call keeps the
        // intervals the node has.
        if (isSimulated()) {
            return;
        }
        // Only these two types reach the cast below. Any failure there or in building the states
        // is rethrown as a NodeException.
        if (getType() != Type.ContinuousInterval && getType() != Type.IntegerInterval) {
            throw new NodeException("Only continuous and integer interval nodes can be simulated: " + getId());
        }
        try {
            ((ContinuousEN) logicNode).setSimulationNode(true);
            uk.co.weltevik.minerva.util.model.DataSet ds = new uk.co.weltevik.minerva.util.model.DataSet();
            ds.addIntervalDataPoint(Double.NEGATIVE_INFINITY, -1.0);
            ds.addIntervalDataPoint(-1.0, 1.0);
            ds.addIntervalDataPoint(1.0, Double.POSITIVE_INFINITY);
            logicNode.createExtendedStates(ds);
        } catch (Exception ex) {
            throw new NodeException("Failed to make " + getId() + " simulated: " + ex.getMessage(), ex);
        }
    }

    public List<State> getStates() {
        // A fresh list of new wrappers on each call, so changing the list does not change the
        // node.
        List<State> states = new ArrayList<>();
        for (Object o : logicNode.getExtendedStates()) {
            states.add(new State((ExtendedState) o));
        }
        return states;
    }

    /**
     * Replaces the states: labels for labelled, boolean (two), ranked and discrete real (numbers)
     * nodes; range labels ({@code "0 - 10"}, {@code "5"}) for interval nodes.
     */
    public void setStates(List<String> labels) throws NodeException {
        // Rejected before anything is built, so the node keeps its old states.
        if (labels == null || labels.isEmpty()) {
            throw new NodeException("Node " + getId() + " needs at least one state");
        }
        uk.co.weltevik.minerva.util.model.DataSet ds = new uk.co.weltevik.minerva.util.model.DataSet();
        boolean interval = getType() == Type.ContinuousInterval || getType() == Type.IntegerInterval;
        for (String label : labels) {
            if (interval) {
                // A range gives its two bounds, for example "0 - 10" gives [0, 10] and "5" gives
                // [5, 5]. A label that is not a range gives null.
                double[] b = State.bounds(label);
                if (b == null) {
                    throw new NodeException("State '" + label + "' of " + getId() + " is not a range such as \"0 - 10\"");
                }
                ds.addIntervalDataPoint(b[0], b[1]);
            } else {
                ds.addLabelledDataPoint(label);
            }
        }
        try {
            // Reached only after every label has been checked, so a bad label leaves the states as
            // they were.
            logicNode.createExtendedStates(ds);
        } catch (Exception ex) {
            throw new NodeException("Failed to set the states of " + getId() + ": " + ex.getMessage(), ex);
        }
    }

    /** The node's parents: the nodes linked to it in its network, then a node of another network it receives from. */
    public List<Node> getParents() {
        List<Node> parents = new ArrayList<>();
        // Parents linked in the core network come first. A failure there counts as no parents but
        // still lets cross-network parents through.
        try {
            for (Object o : network.getLogicNetwork().getParentNodes(logicNode)) {
                parents.add(network.getNode((ExtendedNode) o));
            }
        } catch (Exception ex) {
            // a node the core network does not know has no parents
        }
        // A cross link holds the source node at index 0 and the target at 1, compared by identity.
        for (Object[] link : network.getModel().crossLinks()) {
            if (link[1] == this) {
                parents.add((Node) link[0]);
            }
        }
        // Drops core nodes the network has no wrapper for, and empty link ends.
        parents.removeIf(java.util.Objects::isNull);
        return parents;
    }

    /** The node's children: in its network, then the nodes of other networks it passes to. */
    public List<Node> getChildren() {
        List<Node> children = new ArrayList<>();
        try {
            for (Object o : network.getLogicNetwork().getChildNodes(logicNode)) {
                children.add(network.getNode((ExtendedNode) o));
            }
        } catch (Exception ex) {
            // a node the core network does not know has no children
        }
        for (Object[] link : network.getModel().crossLinks()) {
            if (link[0] == this) {
                children.add((Node) link[1]);
            }
        }
        children.removeIf(java.util.Objects::isNull);
        return children;
    }

    /** Links this node to a child: in the same network a parent link, else a marginals link between networks. */
    public void linkTo(Node child) throws NodeException {
        linkNodes(this, child);
    }

    /** Links a parent to a child; a link that would close a cycle is refused. */
    public static void linkNodes(Node parent, Node child) throws NodeException {
        // Networks are compared by identity. Only nodes of different networks go through the
        // model's link list.
        if (parent.network != child.network) {
            try {
                parent.network.getModel().createLink(new JSONObject()
                        .put(Model.LinkField.sourceNetwork.toString(), parent.network.getId())
                        .put(Model.LinkField.sourceNode.toString(), parent.getId())
                        .put(Model.LinkField.targetNetwork.toString(), child.network.getId())
                        .put(Model.LinkField.targetNode.toString(), child.getId()));
                // Returns so that no parent link is made in the core network as well.
                return;
            } catch (Exception ex) {
                throw new NodeException(ex.getMessage(), ex);
            }
        }
        boolean linked;
        try {
            linked = parent.logicNode.addChild(child.logicNode);
        } catch (Exception ex) {
            throw new NodeException("Failed to link " + parent.getId() + " to " + child.getId() + ": " + ex.getMessage(), ex);
        }
        // The core refuses a link by returning false rather than by throwing.
        if (!linked) {
            throw new NodeException("Cannot link " + parent.getId() + " to " + child.getId()
                    + ": the link would close a cycle, or the child is an input node");
        }
    }

    /** Gives the node a table defined by one expression, for example {@code Normal(0, 1)}. */
    public void setTableFunction(String expression) throws NodeException {
        try {
            // The expression is parsed before it is set, so an invalid one leaves the old
            // expression in place.
            logicNode.setExpression(ExpressionParser.parseFunctionFromString(expression, null, false));
            // Marks the table to be rebuilt from the new expression.
            logicNode.setNptReCalcRequired(true);
        } catch (Exception ex) {
            throw new NodeException("Invalid expression for " + getId() + ": " + expression + " (" + ex.getMessage() + ")", ex);
        }
    }

    /** The node in the JSON format, with its name, description and configuration. */
    public JSONObject toJson() {
        // Keeps name and description but not KEEP_TABLES, so only manual tables carry
        // probabilities.
        return toJson(Set.of(Model.ExportFlag.KEEP_META));
    }

    JSONObject toJson(Set<Model.ExportFlag> keep) {
        // Copies extra through its string, so adding id and the other members never changes extra.
        // Known members override same-named ones in extra.
        JSONObject json = new JSONObject(extra.toString()).put(Field.id.toString(), getId());
        if (keep.contains(Model.ExportFlag.KEEP_META)) {
            json.put(Field.name.toString(), getName());
            // The description is left out when it is empty or the same as the name.
            if (!getDescription().isEmpty() && !getDescription().equals(getName())) {
                json.put(Field.description.toString(), getDescription());
            }
        }
        return json.put(Field.configuration.toString(), NodeConfiguration.toJson(this, keep.contains(Model.ExportFlag.KEEP_TABLES)));
    }

    @Override
    public String toString() {
        return network.getId() + "." + getId();
    }
}

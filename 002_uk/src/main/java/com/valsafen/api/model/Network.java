/*
 * Holds one network of a model as a list of Node wrappers over the program's ExtendedBN and moves
 * it to and from JSON. readJson builds nodes, then links, then marks input and output nodes, and
 * it stores each node's table in pendingTables. readTables later applies those tables, so the
 * caller must run it after readJson. toJson rebuilds the links from each node's parents in the
 * logic network. It adds back the link confidences, the lagged links and the unknown JSON members
 * that were kept at read time.
 */
package com.valsafen.api.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.valsafen.api.exception.ModelException;
import com.valsafen.api.exception.NodeException;
import com.valsafen.api.exception.ValsaFenRuntimeException;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * A network of a model; wraps the program's network ({@link #getLogicNetwork()}). Its JSON is
 * {@code {id, name, description, settings, nodes: [...], links: [{parent, child}]}}.
 */
public class Network {

    /** Members of a network's JSON. */
    public enum Field {
        id, name, description, settings, nodes, links
    }

    /** Members of a link in a network. */
    public enum LinkField {
        parent, child, confidence, lag
    }

    private final Model model;

    private final ExtendedBN logicNetwork;

    /**
     * Each entry wraps one ExtendedNode of logicNetwork; the constructor and createNode are the
     * only places that add to it.
     */
    private final List<Node> nodes = new ArrayList<>();

    /** Confidence figures of links, by parent and child id. */
    private final Map<List<String>, JSONObject> linkConfidence = new HashMap<>();

    /** Links across time steps, which a static network cannot hold: written back as they were. */
    private final JSONArray laggedLinks = new JSONArray();

    /** Tables waiting for every link of the model to be made. */
    private final Map<Node, JSONObject> pendingTables = new LinkedHashMap<>();

    /**
     * JSON members of the network that readJson does not know; toJson starts from a copy of them,
     * so they survive a round trip.
     */
    private final JSONObject extra = new JSONObject();

    /**
     * Wraps the nodes the logic network already has, in its order; nodes added later come through
     * createNode.
     */
    Network(Model model, ExtendedBN logicNetwork) {
        this.model = model;
        this.logicNetwork = logicNetwork;
        for (Object o : logicNetwork.getExtendedNodes()) {
            nodes.add(new Node(this, (ExtendedNode) o));
        }
    }

    public Model getModel() {
        return model;
    }

    public ExtendedBN getLogicNetwork() {
        return logicNetwork;
    }

    public String getId() {
        return logicNetwork.getConnID();
    }

    public String getName() {
        return logicNetwork.getName().getShortDescription();
    }

    public String getDescription() {
        String d = logicNetwork.getName().getLongDescription();
        // A missing long description reads as "", so callers and toJson can test isEmpty without a
        // null check.
        return d == null ? "" : d;
    }

    public void setDescription(String description) {
        // The short name is kept, and only the long description changes; null becomes "".
        logicNetwork.setName(new NameDescription(getName(), description == null ? "" : description));
    }

    public List<Node> getNodeList() {
        return Collections.unmodifiableList(nodes);
    }

    /** The nodes by id, in network order. */
    public Map<String, Node> getNodes() {
        // A new map each call, so changes to it do not reach the network.
        Map<String, Node> map = new LinkedHashMap<>();
        nodes.forEach(n -> map.put(n.getId(), n));
        return map;
    }

    /** The node with this id, or null. */
    public Node getNode(String id) {
        // Linear search by id; createNode refuses duplicate ids, so at most one node can match.
        for (Node node : nodes) {
            if (node.getId().equals(id)) {
                return node;
            }
        }
        return null;
    }

    Node getNode(ExtendedNode en) {
        for (Node node : nodes) {
            // Matches by identity of the wrapped object, not by id.
            if (node.getLogicNode() == en) {
                return node;
            }
        }
        return null;
    }

    Node getNode(int logicId) {
        for (Node node : nodes) {
            if (node.getLogicNode().getId() == logicId) {
                return node;
            }
        }
        return null;
    }

    public Node createNode(String id, Node.Type type) {
        return createNode(id, id, type);
    }

    /**
     * Adds a node with the program's default states for its type.
     *
     * @throws ValsaFenRuntimeException when the id is empty or taken, or the node cannot be made
     */
    public Node createNode(String id, String name, Node.Type type) {
        // Rejects null, empty and duplicate ids before the logic network is touched, so a failed
        // call adds nothing.
        if (id == null || id.isEmpty() || getNode(id) != null) {
            throw new ValsaFenRuntimeException("A node of " + getId() + " needs an id no other node has: " + id);
        }
        String n = name == null ? id : name;
        ExtendedNode en;
        try {
            switch (type) {
                case Boolean: en = logicNetwork.addBooleanNode(id, n); break;
                case Ranked: en = logicNetwork.addRankedNode(id, n); break;
                case DiscreteReal: en = logicNetwork.addDiscreteRealNode(id, n); break;
                case ContinuousInterval: en = logicNetwork.addContinuousIntervalNode(id, n); break;
                case IntegerInterval: en = logicNetwork.addIntegerIntervalNode(id, n); break;
                // Any type not listed above, Labelled included, becomes a labelled node.
                default: en = logicNetwork.addLabelledNode(id, n);
            }
        } catch (Exception ex) {
            throw new ValsaFenRuntimeException("Failed to create node " + id + " in " + getId() + ": " + ex.getMessage(), ex);
        }
        // The program may store an id other than the one asked for; that is refused so lookups by
        // the given id keep working.
        if (!id.equals(en.getConnNodeId())) {
            throw new ValsaFenRuntimeException("Node id " + id + " is not allowed in " + getId());
        }
        // The description is reset to "" here; readJson sets the real one afterwards.
        en.setName(new NameDescription(n, ""));
        Node node = new Node(this, en);
        nodes.add(node);
        return node;
    }

    /** Records the confidence behind the link from parent to child, written with the link. */
    public void setLinkConfidence(String parentId, String childId, JSONObject confidence) {
        // The key is a two-element list compared by content, so setting the same parent and child
        // again replaces the earlier figures.
        linkConfidence.put(Arrays.asList(parentId, childId), confidence);
    }

    /** Reads the network's nodes and links from its JSON; the tables wait for {@link #readTables()}. */
    void readJson(JSONObject jn) throws ModelException, NodeException {
        // Keeps every member except the six listed; for example, a member "notes" is stored in
        // extra and written back by toJson.
        for (String key : jn.keySet()) {
            if (!Arrays.asList("id", "name", "description", "settings", "nodes", "links").contains(key)) {
                extra.put(key, jn.get(key));
            }
        }
        setDescription(jn.optString(Field.description.toString(), ""));
        Settings.loadNetworkSettings(this, jn.optJSONObject(Field.settings.toString()));
        JSONArray jNodes = jn.optJSONArray(Field.nodes.toString());
        Map<Node, JSONObject> configs = new LinkedHashMap<>();
        // A missing nodes array means no nodes are read, with no error.
        for (int i = 0; jNodes != null && i < jNodes.length(); i++) {
            JSONObject j = jNodes.getJSONObject(i);
            String id = j.optString(Node.Field.id.toString(), "");
            JSONObject config = j.optJSONObject(Node.Field.configuration.toString());
            if (config == null) {
                throw new ModelException("Node " + (id.isEmpty() ? String.valueOf(i + 1) : id) + " of " + getId() + " has no configuration");
            }
            // A configuration with no type is read as ContinuousInterval.
            String type = config.optString(NodeConfiguration.Field.type.toString(), Node.Type.ContinuousInterval.toString());
            Node.Type t;
            try {
                t = Node.Type.valueOf(type);
            } catch (IllegalArgumentException ex) {
                throw new ModelException("Node " + id + " of " + getId() + " has an unknown type: " + type);
            }
            Node node;
            try {
                // A duplicate or refused id surfaces as a ModelException naming the node.
                node = createNode(id, j.optString(Node.Field.name.toString(), id), t);
            } catch (ValsaFenRuntimeException ex) {
                throw new ModelException(ex.getMessage(), ex);
            }
            node.setDescription(j.optString(Node.Field.description.toString(), ""));
            for (String key : j.keySet()) {
                if (!Arrays.asList("id", "name", "description", "configuration").contains(key)) {
                    node.extra.put(key, j.get(key));
                }
            }
            // States and variables are read now, before any link exists; the table is left for
            // readTables.
            NodeConfiguration.readStatesAndVariables(node, config);
            configs.put(node, config);
        }
        JSONArray jLinks = jn.optJSONArray(Field.links.toString());
        for (int i = 0; jLinks != null && i < jLinks.length(); i++) {
            JSONObject l = jLinks.getJSONObject(i);
            // A link with lag 1 or more is kept as it was and never linked. For example,
            // {parent:"a", child:"b", lag:1} goes only to laggedLinks. A missing lag counts as 0.
            if (l.optInt(LinkField.lag.toString(), 0) > 0) {
                laggedLinks.put(l);
                continue;
            }
            Node parent = getNode(l.optString(LinkField.parent.toString()));
            Node child = getNode(l.optString(LinkField.child.toString()));
            // Both ends must be nodes of this network; a link that names another network's node
            // fails here.
            if (parent == null || child == null) {
                throw new ModelException("Link of " + getId() + " names a node the network does not have: " + l);
            }
            Node.linkNodes(parent, child);
            if (l.optJSONObject(LinkField.confidence.toString()) != null) {
                setLinkConfidence(parent.getId(), child.getId(), l.getJSONObject(LinkField.confidence.toString()));
            }
        }
        // Input and output flags are set only after every link of this network is in place, in
        // node order.
        for (Map.Entry<Node, JSONObject> e : configs.entrySet()) {
            ExtendedNode en = e.getKey().getLogicNode();
            try {
                if (e.getValue().optBoolean(NodeConfiguration.Field.input.toString(), false)) {
                    en.setConnectableInputNode(true);
                }
                if (e.getValue().optBoolean(NodeConfiguration.Field.output.toString(), false)) {
                    en.setConnectableOutputNode(true);
                }
            } catch (Exception ex) {
                throw new ModelException("Node " + e.getKey().getId() + " of " + getId() + " cannot be an input: " + ex.getMessage(), ex);
            }
            // The table may be null when the configuration has none; readTables receives it as it
            // is.
            pendingTables.put(e.getKey(), e.getValue().optJSONObject(NodeConfiguration.Field.table.toString()));
        }
    }

    /** Sets the tables read by {@link #readJson}. */
    void readTables() throws NodeException {
        // Runs the tables saved by readJson. The pending map keeps node order, so tables are set
        // in the order the nodes were read.
        for (Map.Entry<Node, JSONObject> e : pendingTables.entrySet()) {
            NodeConfiguration.readTable(e.getKey(), e.getValue());
        }
        // Cleared so that a second call does not apply the same tables again.
        pendingTables.clear();
    }

    JSONObject toJson(Set<Model.ExportFlag> keep) {
        // Copying extra through its string form means the puts below change only the copy.
        JSONObject json = new JSONObject(extra.toString()).put(Field.id.toString(), getId());
        // Name and description are written only with KEEP_META; id is always written.
        if (keep.contains(Model.ExportFlag.KEEP_META)) {
            json.put(Field.name.toString(), getName());
            if (!getDescription().isEmpty()) {
                json.put(Field.description.toString(), getDescription());
            }
        }
        JSONObject settings = Settings.networkToJson(this);
        // Settings with no members are left out rather than written as {}.
        if (settings.length() > 0) {
            json.put(Field.settings.toString(), settings);
        }
        JSONArray jNodes = new JSONArray();
        JSONArray jLinks = new JSONArray();
        for (Node node : nodes) {
            jNodes.put(node.toJson(keep));
            try {
                // Links come from each child's parents in the logic network, so each link appears
                // once, grouped by child in node order. A parent id of "a" and a child of "b" look
                // up confidence under ["a","b"].
                for (Object o : logicNetwork.getParentNodes(node.getLogicNode())) {
                    String parent = ((ExtendedNode) o).getConnNodeId();
                    JSONObject l = new JSONObject().put(LinkField.parent.toString(), parent).put(LinkField.child.toString(), node.getId());
                    JSONObject confidence = linkConfidence.get(Arrays.asList(parent, node.getId()));
                    if (confidence != null) {
                        l.put(LinkField.confidence.toString(), confidence);
                    }
                    jLinks.put(l);
                }
            } catch (Exception ex) {
                throw new ValsaFenRuntimeException("Failed to read the parents of " + node, ex);
            }
        }
        // Lagged links go after all static links, in the order they were read.
        laggedLinks.forEach(jLinks::put);
        return json.put(Field.nodes.toString(), jNodes).put(Field.links.toString(), jLinks);
    }

    @Override
    public String toString() {
        return getId();
    }
}

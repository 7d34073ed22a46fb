package com.valsafen.api.model;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valsafen.api.exception.CalculationException;
import com.valsafen.api.exception.FileIOException;
import com.valsafen.api.exception.ModelException;
import com.valsafen.api.exception.NodeException;
import com.valsafen.api.exception.ValsaFenRuntimeException;
import com.valsafen.api.io.FileAdapter;
import com.valsafen.api.io.XMLAdapter;
import com.valsafen.api.util.Advisory;

import uk.co.weltevik.minerva.model.ConstantMessagePassingLink;
import uk.co.weltevik.minerva.model.ConstantStateMessagePassingLink;
import uk.co.weltevik.minerva.model.ConstantSummaryMessagePassingLink;
import uk.co.weltevik.minerva.model.ForwardMarginalMessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.corebn.CoreBN;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.binaryfactorisation.BinaryBNConverter;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * A model of the API: networks, links between networks, data sets with their observations and
 * results, settings and the desktop's graphics. It wraps the program's model ({@link #getLogicModel()}),
 * which does the calculation, and reads and writes the JSON model format:
 * <pre>{model: {settings, networks: [{id, name, nodes, links}], links, dataSets, graphics}}</pre>
 */
public class Model {

    /** Members of the model JSON. */
    public enum Field {
        /**
         * riskTable is the questionnaire table, kept as read and written back only with
         * KEEP_RISK_TABLE.
         */
        model, settings, networks, links, dataSets, graphics, riskTable
    }

    /** Members of a link between networks. */
    public enum LinkField {
        sourceNetwork, sourceNode, targetNetwork, targetNode, type, passState, percentile
    }

    /** What {@link #export} keeps besides the structure and tables. */
    public enum ExportFlag {
        /** Names, notes and descriptions of the model, networks and nodes. */
        KEEP_META,
        /** Data sets' observations, constants and variable values. */
        KEEP_OBSERVATIONS,
        /** Data sets' results. */
        KEEP_RESULTS,
        /** The questionnaire table. */
        KEEP_RISK_TABLE,
        /** The cached tables of non-simulation nodes defined by expressions. */
        KEEP_TABLES,
        /** The first data set keeps its observations even when the others lose theirs. */
        CLOUD_DATASET
    }

    /** Options of {@link #calculate(List, List, CalculationFlag...)}. */
    public enum CalculationFlag {
        /** Also calculates the networks the chosen ones depend on. */
        WITH_ANCESTORS,
        /** Calculates with the particle engine. */
        USE_PARTICLE_ENGINE,
        /** Keeps the zero-probability tail regions of simulation nodes. */
        KEEP_TAILS_ZERO_REGIONS
    }

    /**
     * Not final: factorize replaces it with the factorised model.
     */
    private uk.co.weltevik.minerva.model.Model logicModel;

    private final List<Network> networks = new ArrayList<>();

    private final List<DataSet> dataSets = new ArrayList<>();

    /** The settings section as loaded; members the model does not hold are written back as they were. */
    private JSONObject jsonSettings = new JSONObject();

    /**
     * Null when the loaded JSON had no graphics object; written back unchanged.
     */
    private JSONObject jsonGraphics;

    /**
     * Any JSON value, kept as read.
     */
    private Object jsonRiskTable;

    /** Members of the model section this API does not interpret, written back unchanged. */
    private final JSONObject extra = new JSONObject();

    private Model(uk.co.weltevik.minerva.model.Model logicModel) {
        this.logicModel = logicModel;
    }

    /** An empty model. */
    public static Model createModel() {
        // Set before the program's model is created, so the quiet flags already hold for it.
        quietOutsideGui();
        return new Model(new uk.co.weltevik.minerva.model.Model());
    }

    /**
     * A model wrapping the program's model: its networks, nodes and scenarios are read as they are now,
     * with the results its marginal data store holds.
     */
    public static Model createModel(uk.co.weltevik.minerva.model.Model logicModel) {
        Model model = new Model(logicModel);
        model.wrapLogicModel();
        return model;
    }

    private void wrapLogicModel() {
        // Both lists are cleared, so rewrapping after factorize keeps no wrappers of the old
        // model.
        networks.clear();
        dataSets.clear();
        for (Object o : logicModel.getExtendedBNList().getExtendedBNs()) {
            networks.add(new Network(this, (ExtendedBN) o));
        }
        for (Object o : logicModel.getScenarioList().getScenarios()) {
            DataSet ds = new DataSet(this, (Scenario) o);
            dataSets.add(ds);
            // Each data set reads the store's results as soon as it is wrapped.
            ds.readResults();
        }
    }

    /** A model built from the JSON model format. */
    public static Model createModel(JSONObject json) throws ModelException {
        JSONObject jm = json == null ? null : json.optJSONObject(Field.model.toString());
        // Accepts both {model: {networks ...}} and a bare {networks ...}.
        if (jm == null && json != null && json.has(Field.networks.toString())) {
            jm = json;
        }
        if (jm == null) {
            throw new ModelException("The JSON holds no model: a \"model\" object with \"networks\" is expected");
        }
        Model model = createModel();
        try {
            for (String key : jm.keySet()) {
                // The list must match the sections read below, or a section would be written twice
                // on export.
                if (!Arrays.asList("settings", "networks", "links", "dataSets", "graphics", "riskTable").contains(key)) {
                    model.extra.put(key, jm.get(key));
                }
            }
            Settings.loadSettings(model, jm.optJSONObject(Field.settings.toString()));
            JSONArray jNetworks = jm.optJSONArray(Field.networks.toString());
            for (int i = 0; jNetworks != null && i < jNetworks.length(); i++) {
                JSONObject jn = jNetworks.getJSONObject(i);
                // Positions in the error are 1-based, e.g. the third entry gives "Network 3 has no
                // id".
                String id = jn.optString(Network.Field.id.toString(), "");
                if (id.isEmpty()) {
                    throw new ModelException("Network " + (i + 1) + " has no id");
                }
                // Checked here, so a duplicate is a ModelException rather than createNetwork's
                // unchecked error.
                if (model.getNetwork(id) != null) {
                    throw new ModelException("Two networks have the id " + id);
                }
                model.createNetwork(id, jn.optString(Network.Field.name.toString(), id)).readJson(jn);
            }
            // Links come after all networks, since each names nodes in two networks.
            JSONArray jLinks = jm.optJSONArray(Field.links.toString());
            for (int i = 0; jLinks != null && i < jLinks.length(); i++) {
                model.createLink(jLinks.getJSONObject(i));
            }
            // Tables are read only once every network and link exists; keep this after the links
            // loop.
            for (Network network : model.networks) {
                network.readTables();
            }
            // Data sets come last, because their observations and results name nodes that must
            // already exist.
            JSONArray jDataSets = jm.optJSONArray(Field.dataSets.toString());
            for (int i = 0; jDataSets != null && i < jDataSets.length(); i++) {
                model.createDataSet(jDataSets.getJSONObject(i));
            }
            model.jsonGraphics = jm.optJSONObject(Field.graphics.toString());
            model.jsonRiskTable = jm.opt(Field.riskTable.toString());
            return model;
        } catch (ModelException ex) {
            throw ex;
        } catch (NodeException | JSONException ex) {
            throw new ModelException("Invalid model: " + ex.getMessage(), ex);
        } catch (Exception ex) {
            throw new ModelException("Failed to create the model: " + ex.getMessage(), ex);
        }
    }

    /**
     * Loads a model file: JSON ({@code .cmpx}, {@code .json}, {@code .astx}) or its XML form
     * ({@code .xml}), or the program's own formats ({@code .cmp}, {@code .ast}, {@code .net}).
     */
    public static Model loadModel(String path) throws ModelException {
        // Lower-cased, so ".CMP" counts as "cmp".
        String ext = FileHandler.getFileExtension(path).toLowerCase();
        if (!Files.isReadable(Paths.get(path))) {
            throw new ModelException("File does not exist or is not readable: " + path);
        }
        try {
            // Only these three go through the program's loader. Everything else, .astx and .xml
            // included, is read as JSON, or as XML when it starts with '<'.
            if (Arrays.asList("cmp", "ast", "net").contains(ext)) {
                quietOutsideGui();
                uk.co.weltevik.minerva.model.Model logic = FileHandler.loadModelFromFile(path);
                // The loader signals failure by returning null.
                if (logic == null) {
                    throw new ModelException("Failed to load model from " + path);
                }
                return createModel(logic);
            }
            return createModel(FileAdapter.extractJSONObject(path));
        } catch (ModelException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ModelException("Failed to load model from " + path + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Saves the model: {@code .cmp} in the program's own format, {@code .xml} as the XML form of the
     * JSON, any other path as JSON.
     */
    public void save(String path) throws FileIOException {
        String ext = FileHandler.getFileExtension(path).toLowerCase();
        try {
            // Only .cmp is saved in the program's format; a .ast or .net path gets JSON text.
            if ("cmp".equals(ext)) {
                FileHandler.saveModelToFile(logicModel, path);
                return;
            }
            String text = "xml".equals(ext) ? XMLAdapter.toXMLString(toJson()) : toJson().toString();
            // Creates the file or overwrites it, as UTF-8 without a byte-order mark.
            Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new FileIOException("Failed to save the model to " + path + ": " + ex.getMessage(), ex);
        }
    }

    /** Without the desktop, the program's model raises no dialogs and watches no monitors. */
    private static void quietOutsideGui() {
        // These are static, so they hold for every program model in the JVM; nothing here resets
        // them.
        if (!Environment.isGuiMode()) {
            uk.co.weltevik.minerva.model.Model.checkMonitorsOpen = false;
            uk.co.weltevik.minerva.model.Model.suppressMessages = "system";
        }
    }

    public uk.co.weltevik.minerva.model.Model getLogicModel() {
        return logicModel;
    }

    public List<Network> getNetworkList() {
        return Collections.unmodifiableList(networks);
    }

    /** The network with this id, or null. */
    public Network getNetwork(String id) {
        for (Network network : networks) {
            if (network.getId().equals(id)) {
                return network;
            }
        }
        return null;
    }

    Network getNetwork(ExtendedBN ebn) {
        for (Network network : networks) {
            if (network.getLogicNetwork() == ebn) {
                return network;
            }
        }
        return null;
    }

    /**
     * Matches the program's numeric network id, which links and observations refer to.
     */
    Network getNetworkByLogicId(int id) {
        for (Network network : networks) {
            if (network.getLogicNetwork().getId() == id) {
                return network;
            }
        }
        return null;
    }

    /**
     * Adds an empty network.
     *
     * @throws ValsaFenRuntimeException when the id is empty or taken
     */
    public Network createNetwork(String id, String name) {
        if (id == null || id.isEmpty() || getNetwork(id) != null) {
            throw new ValsaFenRuntimeException("A network needs an id no other network has: " + id);
        }
        ExtendedBN ebn = new ExtendedBN(logicModel);
        // A new network starts with an empty core network, and its id is also the connection id.
        ebn.setConnBN(new CoreBN(new CoreBNNodeList()));
        ebn.setConnID(id);
        ebn.setName(new NameDescription(name == null ? id : name, ""));
        logicModel.addExtendedBN(ebn, true);
        Network network = new Network(this, ebn);
        networks.add(network);
        return network;
    }

    /**
     * Links a node to a node of another network: {@code type} is {@code Marginals} (the default),
     * {@code MarginalForward}, {@code State} (with {@code passState}, the parent state whose probability
     * passes) or a summary statistic ({@code Mean}, {@code Median}, {@code Variance},
     * {@code StandardDeviation}, {@code LowerPercentile}, {@code UpperPercentile}, {@code Mode}).
     */
    public void createLink(JSONObject jLink) throws ModelException {
        Network sn = getNetwork(jLink.optString(LinkField.sourceNetwork.toString()));
        Network tn = getNetwork(jLink.optString(LinkField.targetNetwork.toString()));
        Node source = sn == null ? null : sn.getNode(jLink.optString(LinkField.sourceNode.toString()));
        Node target = tn == null ? null : tn.getNode(jLink.optString(LinkField.targetNode.toString()));
        // Both ends must exist and lie in different networks.
        if (source == null || target == null || sn == tn) {
            throw new ModelException("Invalid link between networks: " + jLink);
        }
        // A missing type means Marginals.
        String type = jLink.optString(LinkField.type.toString(), "Marginals");
        ExtendedBN sb = sn.getLogicNetwork(), tb = tn.getLogicNetwork();
        int sbId = sb.getId(), tbId = tb.getId(), sId = source.getLogicNode().getId(), tId = target.getLogicNode().getId();
        try {
            // Both ends are marked as link ends before the link is built.
            source.getLogicNode().setConnectableOutputNode(true);
            target.getLogicNode().setConnectableInputNode(true);
            MessagePassingLink link;
            if ("Marginals".equals(type)) {
                // The link constructors take target network, source network, target node, source
                // node, in that order.
                link = new MessagePassingLink(tbId, sbId, tId, sId);
            } else if ("MarginalForward".equals(type)) {
                link = new ForwardMarginalMessagePassingLink(tbId, sbId, tId, sId);
            } else {
                String constant = ConstantMessagePassingLink.setupLinkDefaults(sb, source.getLogicNode(), tb, target.getLogicNode());
                if ("State".equals(type)) {
                    // passState is matched on the state's short description; an unknown one fails
                    // and is reported as a ModelException.
                    ExtendedState es = source.getLogicNode().getExtendedStateWithShortDesc(jLink.optString(LinkField.passState.toString()));
                    link = new ConstantStateMessagePassingLink(es.getId(), constant, tbId, sbId, tId, sId);
                } else {
                    // CamelCase maps to the enum name, e.g. "StandardDeviation" gives
                    // STANDARD_DEVIATION. An unknown type fails and is reported as a
                    // ModelException.
                    ConstantSummaryMessagePassingLink summary = new ConstantSummaryMessagePassingLink(
                            MathsHelper.SummaryStatistic.valueOf(type.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase()),
                            constant, tbId, sbId, tId, sId);
                    // The percentile is set only when the JSON gives one.
                    if (jLink.has(LinkField.percentile.toString())) {
                        summary.setPercentile(jLink.getDouble(LinkField.percentile.toString()));
                    }
                    link = summary;
                }
            }
            MessagePassingLinks links = new MessagePassingLinks();
            // Each created link is added as its own group.
            links.add(link);
            logicModel.addMessagePassingLinks(new ArrayList<>(Collections.singletonList(links)), false);
        } catch (Exception ex) {
            throw new ModelException("Failed to link " + sn.getId() + "." + source.getId() + " to "
                    + tn.getId() + "." + target.getId() + ": " + ex.getMessage(), ex);
        }
    }

    /** The links between networks, each as its pair of nodes and its link object. */
    List<Object[]> crossLinks() {
        List<Object[]> out = new ArrayList<>();
        for (Object o : logicModel.getMessagePassingLinks()) {
            for (MessagePassingLink l : ((MessagePassingLinks) o).getLinks()) {
                Network sn = getNetworkByLogicId(l.getParentExtendedBNId());
                Network tn = getNetworkByLogicId(l.getChildExtendedBNId());
                Node s = sn == null ? null : sn.getNode(l.getParentExtendedNodeId());
                Node t = tn == null ? null : tn.getNode(l.getChildExtendedNodeId());
                // Links whose ends are not wrapped by this model are left out.
                if (s != null && t != null) {
                    out.add(new Object[]{s, t, l});
                }
            }
        }
        return out;
    }

    private JSONArray linksToJson() {
        JSONArray out = new JSONArray();
        for (Object[] st : crossLinks()) {
            Node s = (Node) st[0], t = (Node) st[1];
            MessagePassingLink l = (MessagePassingLink) st[2];
            JSONObject j = new JSONObject().put(LinkField.sourceNetwork.toString(), s.getNetwork().getId())
                    .put(LinkField.sourceNode.toString(), s.getId())
                    .put(LinkField.targetNetwork.toString(), t.getNetwork().getId())
                    .put(LinkField.targetNode.toString(), t.getId());
            // The subclass checks come first, because the final branch writes every other link as
            // Marginals.
            if (l instanceof ForwardMarginalMessagePassingLink) {
                j.put(LinkField.type.toString(), "MarginalForward");
            } else if (l instanceof ConstantStateMessagePassingLink) {
                j.put(LinkField.type.toString(), "State");
                for (Object es : s.getLogicNode().getExtendedStates()) {
                    if (((ExtendedState) es).getId() == ((ConstantStateMessagePassingLink) l).getParentNodeStateId()) {
                        j.put(LinkField.passState.toString(), ((ExtendedState) es).getName().getShortDescription());
                    }
                }
            } else if (l instanceof ConstantSummaryMessagePassingLink) {
                ConstantSummaryMessagePassingLink c = (ConstantSummaryMessagePassingLink) l;
                StringBuilder type = new StringBuilder();
                // The reverse of createLink, e.g. STANDARD_DEVIATION gives "StandardDeviation".
                for (String word : c.getSummaryStatistic().name().toLowerCase().split("_")) {
                    type.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
                j.put(LinkField.type.toString(), type.toString());
                if (c.getPercentile() != null) {
                    j.put(LinkField.percentile.toString(), c.getPercentile());
                }
            } else {
                j.put(LinkField.type.toString(), "Marginals");
            }
            out.put(j);
        }
        return out;
    }

    public List<DataSet> getDataSetList() {
        // A copy; changing it does not add or remove data sets.
        return new ArrayList<>(dataSets);
    }

    /** The data sets by id, in model order. */
    public Map<String, DataSet> getDataSets() {
        Map<String, DataSet> map = new LinkedHashMap<>();
        dataSets.forEach(d -> map.put(d.getId(), d));
        return map;
    }

    /** The data set with this id, or null. */
    public DataSet getDataSet(String id) {
        for (DataSet ds : dataSets) {
            if (ds.getId().equals(id)) {
                return ds;
            }
        }
        return null;
    }

    /** Adds an empty data set. */
    public DataSet createDataSet(String id) {
        DataSet ds = new DataSet(this, logicModel.addScenario(id));
        dataSets.add(ds);
        return ds;
    }

    /**
     * Adds a data set from its JSON: {@code {id, active, displayable, observations, results}}.
     * Observations that do not fit the model are skipped with an {@link Advisory} warning.
     */
    public DataSet createDataSet(JSONObject json) {
        String id = json.optString(DataSet.Field.id.toString(), "");
        // An empty id becomes "Case n" starting after the current count; a taken id gets a number.
        // With two data sets, an empty id gives "Case 3", and a taken "Base" gives "Base 2".
        if (id.isEmpty() || getDataSet(id) != null) {
            String base = id.isEmpty() ? "Case " : id + " ";
            int n = id.isEmpty() ? dataSets.size() + 1 : 2;
            while (getDataSet(base + n) != null) {
                n++;
            }
            id = base + n;
        }
        DataSet ds = createDataSet(id);
        ds.readJson(json);
        return ds;
    }

    /** Removes a data set with its observations. */
    public void removeDataSet(DataSet ds) {
        // The program's scenario is removed only if the list held the data set; an error from the
        // program is ignored.
        if (dataSets.remove(ds)) {
            try {
                logicModel.removeScenario(ds.getLogicScenario());
            } catch (Exception ex) {
                // the program's model no longer holds it
            }
        }
    }

    /** Calculates every network for every data set. */
    public void calculate() throws CalculationException {
        calculate(null, null);
    }

    /**
     * Calculates the networks (null for all) for the data sets (null for all) and reads the results
     * into the data sets.
     */
    public void calculate(List<Network> networks, List<DataSet> dataSets, CalculationFlag... flags) throws CalculationException {
        // Null lists mean all networks or all data sets.
        List<ExtendedBN> ebns = null;
        if (networks != null) {
            ebns = new ArrayList<>();
            for (Network n : networks) {
                ebns.add(n.getLogicNetwork());
            }
        }
        List<Scenario> scenarios = null;
        // The data sets whose results are read back after the calculation.
        List<DataSet> calculated = dataSets == null ? new ArrayList<>(this.dataSets) : new ArrayList<>(dataSets);
        if (dataSets != null) {
            scenarios = new ArrayList<>();
            for (DataSet ds : dataSets) {
                scenarios.add(ds.getLogicScenario());
            }
        }
        List<uk.co.weltevik.minerva.model.Model.PropagationFlag> pf = new ArrayList<>();
        // A null flag array and null entries are ignored. Names map one to one onto
        // PropagationFlag, so each CalculationFlag needs a constant of the same name there.
        for (CalculationFlag flag : flags == null ? new CalculationFlag[0] : flags) {
            if (flag != null) {
                pf.add(uk.co.weltevik.minerva.model.Model.PropagationFlag.valueOf(flag.name()));
            }
        }
        try {
            logicModel.propagateDDAlgorithm(scenarios, ebns, pf.toArray(new uk.co.weltevik.minerva.model.Model.PropagationFlag[0]));
        } catch (Exception ex) {
            throw new CalculationException("Calculation failed: " + ex.getMessage(), ex);
        }
        // Propagation can return without throwing and still be unsuccessful; no results are read
        // then.
        if (!logicModel.isLastPropagationSuccessful()) {
            throw new CalculationException("Calculation failed: the model could not be calculated"
                    + (scenarios == null ? "" : " for " + calculated.size() + " data set(s)"));
        }
        for (DataSet ds : calculated) {
            ds.readResults();
        }
    }

    /**
     * Replaces the model by its binary factorisation, in which simulation nodes become networks of
     * static nodes; the data sets keep their observations.
     */
    public void factorize() throws ModelException {
        try {
            // Observations are saved as JSON first, since the factorised model brings its own
            // scenarios; results are not carried over.
            JSONArray jDataSets = new JSONArray();
            dataSets.forEach(ds -> jDataSets.put(ds.toJson(true, false)));
            List<ExtendedBN> ebns = new ArrayList<>();
            networks.forEach(n -> ebns.add(n.getLogicNetwork()));
            Boolean[] factorize = new Boolean[ebns.size()];
            Arrays.fill(factorize, Boolean.TRUE);
            new BinaryBNConverter(logicModel, false).convertBNList(ebns, logicModel, factorize);
            // The factorised model is read back from the path the program's model reports.
            uk.co.weltevik.minerva.model.Model factorised = FileHandler.loadModelFromFile(logicModel.getFactorizedBFModelPath());
            if (factorised == null) {
                throw new ModelException("The factorised model could not be read");
            }
            logicModel = factorised;
            wrapLogicModel();
            // The factorised model's data sets are replaced by the saved ones. Observations on
            // nodes it no longer has are skipped with warnings.
            for (DataSet ds : new ArrayList<>(dataSets)) {
                removeDataSet(ds);
            }
            for (int i = 0; i < jDataSets.length(); i++) {
                createDataSet(jDataSets.getJSONObject(i));
            }
        } catch (ModelException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ModelException("Binary factorisation failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Makes every simulation node not observed in the data set a static node whose states are the
     * data set's calculated result ranges.
     */
    public void convertToStatic(DataSet ds) throws NodeException {
        for (Network network : networks) {
            for (Node node : network.getNodeList()) {
                if (!node.isSimulated()) {
                    continue;
                }
                CalculationResult result = ds.getCalculationResult(node);
                // The first simulation node without a result stops the method; nodes already
                // converted stay converted.
                if (result == null) {
                    throw new NodeException("Node " + network.getId() + "." + node.getId() + " has no results in " + ds.getId());
                }
                uk.co.weltevik.minerva.util.model.DataSet states = new uk.co.weltevik.minerva.util.model.DataSet();
                for (ResultValue rv : result.getResultValues()) {
                    // Only interval values become states of the static node.
                    if (rv instanceof ResultInterval) {
                        states.addIntervalDataPoint(((ResultInterval) rv).getLowerBound(), ((ResultInterval) rv).getUpperBound());
                    }
                }
                try {
                    ContinuousEN.ConvertToNonSimulation((ContinuousEN) node.getLogicNode(), states,
                            network.getLogicNetwork(), ds.getLogicScenario());
                } catch (Exception ex) {
                    throw new NodeException("Failed to convert " + node.getId() + " to static: " + ex.getMessage(), ex);
                }
            }
        }
    }

    /** The desktop's graphics section, or null. */
    public JSONObject getJsonGraphics() {
        return jsonGraphics;
    }

    JSONObject getJsonSettings() {
        return jsonSettings;
    }

    void setJsonSettings(JSONObject settings) {
        // Copied through its text, so later changes to the argument do not reach the model. Null
        // becomes empty.
        this.jsonSettings = settings == null ? new JSONObject() : new JSONObject(settings.toString());
    }

    /** The model in the JSON model format, with meta, observations, results and the questionnaire table. */
    public JSONObject toJson() {
        return export(ExportFlag.KEEP_META, ExportFlag.KEEP_OBSERVATIONS, ExportFlag.KEEP_RESULTS, ExportFlag.KEEP_RISK_TABLE);
    }

    /** The model in the JSON model format, keeping what the flags name. */
    public JSONObject export(ExportFlag... flags) {
        Set<ExportFlag> keep = EnumSet.noneOf(ExportFlag.class);
        keep.addAll(Arrays.asList(flags == null ? new ExportFlag[0] : flags));
        // Starts from a copy of extra, so exporting never alters it.
        JSONObject jm = new JSONObject(extra.toString());
        jm.put(Field.settings.toString(), Settings.toJson(this));
        JSONArray jNetworks = new JSONArray();
        for (Network network : networks) {
            jNetworks.put(network.toJson(keep));
        }
        jm.put(Field.networks.toString(), jNetworks);
        jm.put(Field.links.toString(), linksToJson());
        JSONArray jDataSets = new JSONArray();
        for (int i = 0; i < dataSets.size(); i++) {
            // With CLOUD_DATASET only the first data set keeps its observations; KEEP_OBSERVATIONS
            // keeps them for all.
            boolean observations = keep.contains(ExportFlag.KEEP_OBSERVATIONS) || (i == 0 && keep.contains(ExportFlag.CLOUD_DATASET));
            jDataSets.put(dataSets.get(i).toJson(observations, keep.contains(ExportFlag.KEEP_RESULTS)));
        }
        jm.put(Field.dataSets.toString(), jDataSets);
        // Graphics are written whenever they were loaded, whatever the flags.
        if (jsonGraphics != null) {
            jm.put(Field.graphics.toString(), jsonGraphics);
        }
        if (jsonRiskTable != null && keep.contains(ExportFlag.KEEP_RISK_TABLE)) {
            jm.put(Field.riskTable.toString(), jsonRiskTable);
        }
        return new JSONObject().put(Field.model.toString(), jm);
    }

    /** Point evidence text for a state: its label, or for a number the label of the state it names. */
    static String label(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // Whole numbers lose the ".0", e.g. 2.0 gives "2" while 2.5 stays "2.5". Infinity
            // keeps its text.
            return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        return String.valueOf(value);
    }
}

package uk.co.weltevik.minerva.util.binaryfactorisation;

import com.singularsys.jep.EmptyOperatorTable;
import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.Jep;
import com.singularsys.jep.JepException;
import com.singularsys.jep.Operator;
import com.singularsys.jep.OperatorTable2;
import com.singularsys.jep.ParseException;
import com.singularsys.jep.configurableparser.StandardConfigurableParser;
import com.singularsys.jep.functions.Add;
import com.singularsys.jep.parser.Node;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import uk.co.weltevik.minerva.model.ConstantMessagePassingLink;
import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.MarginalDataStore;
import uk.co.weltevik.minerva.model.MessagePassingLink;
import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelException;
import uk.co.weltevik.minerva.model.corebn.CoreBNException;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeEvent;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNumberingException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.binaryfactorisation.function.MinMaxParser;
import uk.co.weltevik.minerva.util.binaryfactorisation.util.BNHelper;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.model.Variable;
import uk.co.weltevik.minerva.util.model.VariableList;
import uk.co.weltevik.minerva.util.nptgenerator.Arithmetic;
import uk.co.weltevik.minerva.util.nptgenerator.Beta;
import uk.co.weltevik.minerva.util.nptgenerator.BetaPert;
import uk.co.weltevik.minerva.util.nptgenerator.Binomial;
import uk.co.weltevik.minerva.util.nptgenerator.ChiSquared;
import uk.co.weltevik.minerva.util.nptgenerator.Exponential;
import uk.co.weltevik.minerva.util.nptgenerator.ExtremeValue;
import uk.co.weltevik.minerva.util.nptgenerator.Gamma;
import uk.co.weltevik.minerva.util.nptgenerator.Geometric;
import uk.co.weltevik.minerva.util.nptgenerator.Hypergeometric;
import uk.co.weltevik.minerva.util.nptgenerator.LogNormal;
import uk.co.weltevik.minerva.util.nptgenerator.Logistic;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException;
import uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorInsufficientStateRangeException;
import uk.co.weltevik.minerva.util.nptgenerator.NegativeBinomial;
import uk.co.weltevik.minerva.util.nptgenerator.Normal;
import uk.co.weltevik.minerva.util.nptgenerator.Poisson;
import uk.co.weltevik.minerva.util.nptgenerator.Student;
import uk.co.weltevik.minerva.util.nptgenerator.TNormal;
import uk.co.weltevik.minerva.util.nptgenerator.Triangle;
import uk.co.weltevik.minerva.util.nptgenerator.Uniform;
import uk.co.weltevik.minerva.util.nptgenerator.Weibull;

/**
 * Reports progress through the Progressable fields declared near the end of the class; the task
 * length is fixed at 200 once getLengthOfProgressableTask has been called, and -1 before that.
 */
public class BinaryBNConverter implements Progressable {

    /**
     * Appended, together with a counter, to node names that clash case-insensitively with an
     * earlier name. The name is later cut back with split(UNQ_SUFFIX); underscores and "@" have no
     * special meaning in a regular expression, so the split matches the suffix literally and keeps
     * only the part before it.
     */
    private static final String UNQ_SUFFIX = "___@@@";

    Hashtable binaryFactorizedNodesTable = new Hashtable();
    /**
     * Model that supplies message passing links, scenarios, node states and iteration counts in
     * convertBNList. If loading fails in the constructor, the empty Model created here is what
     * remains.
     */
    Model originalModelx = new Model();
    Model trackedModel;
    /**
     * Generated networks added once for each partitioned node converted, and possibly by
     * ExpressionNodeConverter, which receives the list. recloneBigamyNode reads its tail in step
     * with factorizedBNNodeList, so the two must be appended in matching order.
     */
    List factorizedBNList = new ArrayList();
    /**
     * Every node selected for conversion and each of its source parents is appended here;
     * findNodeChildren compares its entries by their text against node names.
     */
    List bigamyNetwork = new ArrayList();
    public List clonedNodeList = new ArrayList();
    /**
     * Static, so the numbers appended after UNQ_SUFFIX keep rising across all instances and calls;
     * two renamed nodes therefore never get the same number within one process run.
     */
    public static int ncounter = 0;
    Boolean factorizeFlag = false;
    /**
     * Names of distribution functions whose parameters may carry encoded max/min operands. An
     * entry is matched only when a function's text starts with it. Order therefore matters:
     * "BetaPert" is tried before "Beta", and "Normal" before "TNormal".
     */
    List maxminstatsList = new ArrayList();

    /**
     * Base folder for the debug copy of the factorised model, which goes into its "debug"
     * subfolder.
     */
    public static final String APPLICATION_DIRECTORY = Config.getDirectoryHomeValsaFen();
    /**
     * Relative default kept only when a random file name can't be generated; it is used only when
     * debug mode copies the saved model in convertBNList.
     */
    private String temporaryFileName = "Factorized debug.cmp";

    /**
     * Same as the two-argument constructor with reloading on, so the source model is read again
     * from its stored path.
     */
    public BinaryBNConverter(Model trackedModel) {
        this(trackedModel, true);
    }

    /**
     * Fills the recognised distribution names, picks a debug file name and obtains the source
     * model. Neither failure is thrown: a failed file-name lookup leaves the default name and a
     * failed load leaves originalModelx as an empty Model, so errors only show up later during
     * conversion.
     */
    public BinaryBNConverter(Model trackedModel, boolean reloadModel) {
        this.trackedModel = trackedModel;
        maxminstatsList.add("BetaPert");
        maxminstatsList.add("Beta");
        maxminstatsList.add("Binomial");
        maxminstatsList.add("ChiSquared");
        maxminstatsList.add("Exponential");
        maxminstatsList.add("ExtremeValue");
        maxminstatsList.add("Geometric");
        maxminstatsList.add("Hypergeometric");
        maxminstatsList.add("Logistic");
        maxminstatsList.add("LogNormal");
        maxminstatsList.add("NegativeBinomial");
        maxminstatsList.add("Normal");
        maxminstatsList.add("Gamma");
        maxminstatsList.add("Poisson");
        maxminstatsList.add("Student");
        maxminstatsList.add("TNormal");
        maxminstatsList.add("Triangle");
        maxminstatsList.add("Uniform");
        maxminstatsList.add("Weibull");
        // Listed last; functypeconverter returns null for this name, so partitions that start with
        // it are rebuilt without a distribution function.
        maxminstatsList.add("Comparative");

        try {
            // The trailing true is passed through to FileHandler; any exception here is logged
            // only when debug logging is active at the given level.
            temporaryFileName = FileHandler.generateRandomFileName(Paths.get(APPLICATION_DIRECTORY, "debug"),
                    "Factorized debug", "cmp", true).getAbsolutePath();
        } catch (Exception ex) {
            Logger.logIfDebug(ex, 10);
        }

        try {
            // With reloading, a separately loaded Model is read from the stored path; without it,
            // conversion reads links, scenarios and states from the tracked model object itself.
            if (reloadModel) {
                originalModelx = Model.load(trackedModel.getOriginalBFModelPath());
            } else {
                originalModelx = trackedModel;
            }
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
    }

    /**
     * Puts the progress fields back to their initial values, so a new task starts at zero with an
     * unknown length (-1) until getLengthOfProgressableTask is asked again.
     */
    @Override
    public void resetProgressableTask() {
        progress = 0;
        lengthOfProgressableTask = -1;
        progressableTaskDone = false;
        terminateProgressableTask = false;
    }

    /**
     * Builds the factorised form of one network inside the last network of binaryModell. Steps run
     * in this order: make names unique, pick the nodes to convert, convert them, clone and relink
     * the rest, tidy helper-node parameters, drop childless helper nodes, rewrite partition
     * functions, renumber ids, rewrite max/min encodings, recompute state boundaries, restore
     * tables of table-driven nodes, fold single-use helper nodes into their children and mark
     * every table for recalculation. Any exception is wrapped in BinaryFactorisationException; the
     * finally block always restores source node names and function modes.
     */
    private ExtendedBN convertBNToBinaryBN(Model binaryModell, ExtendedBN sourceBN, Model originalModel) throws ExtendedBNException, BinaryFactorisationException {
        List convertedBNNodesList = new java.util.Vector();
        List bigamyNodeParentsList = new ArrayList();
        List factorizedBNNodeList = new ArrayList();
        List originalNodesList = sourceBN.getExtendedNodes();
        // make node names unique (case-insensitively) by appending a suffix
        Set<String> names = new HashSet();
        // Compares names in lower case, so "Cost" followed by "cost" renames the second to
        // "cost___@@@0" when ncounter is 0. The set stores the lower-cased final name, so later
        // lookups by short name in the generated network find a single node each.
        for (ExtendedNode en : (List<ExtendedNode>) sourceBN.getExtendedNodes()) {
            String nodeName = en.getName().getShortDescription();
            if (names.contains(nodeName.toLowerCase())) {
                nodeName = nodeName + UNQ_SUFFIX + ncounter++;
                en.getName().setShortDescription(nodeName);
            }
            names.add(nodeName.toLowerCase());
        }
        // Counts, for each source node, the parents that are continuous or integer interval nodes
        // but not ranked nodes; only these count towards the more-than-two rule below.
        for (int i = 0; i < originalNodesList.size(); i++) {
            ExtendedNode BNNodes = (ExtendedNode) originalNodesList.get(i);
            int continuousParentCount = 0;
            List parentNodes = sourceBN.getParentNodes(BNNodes);

            for (int j = 0; j < parentNodes.size(); j++) {
                ExtendedNode parent = (ExtendedNode) parentNodes.get(j);
                if (parent instanceof ContinuousEN || parent instanceof IntegerIntervalEN) {
                    if (!(parent instanceof RankedEN)) {
                        continuousParentCount++;
                    }

                }

            }
            // A node is selected only if it has more than two counted parents, holds an expression
            // or partitioned expressions, is a continuous but not ranked node and is dynamically
            // discretisable. For example, a node with continuous parents A, B and C counts 3 and
            // is selected; with only A and B it counts 2 and is cloned unchanged later by
            // cloneRemainingNetwork.
            if (((continuousParentCount > 2) && (((BNNodes.getExpression() != null && continuousParentCount>2) || BNNodes.getPartitionedExpressions() != null && continuousParentCount>2) && !(BNNodes instanceof RankedEN) && BNNodes instanceof ContinuousEN) && ((ContinuousEN) BNNodes).isDynamicallyDiscretisable())) {
                // In function mode 2 the node is only selected when it has at least two partition
                // functions; with one it stays out of the converted list.
                if (BNNodes.getFunctionMode() == 2) {
                    int numPartitions = BNNodes.getCurrentPartitionedModelNodeFunctions().size();
                    if (numPartitions >= 2) {
                        convertedBNNodesList.add(BNNodes);
                    }
                } else {
                    convertedBNNodesList.add(BNNodes);
                }

            }
        }
        ExpressionToBNGraph expressionToBN = new ExpressionToBNGraph();
        ExtendedBN generatedBN = null;

        // The target is always the last network in the model; convertBNList adds a new network
        // before each conversion after the first, so each source network gets its own empty
        // target.
        generatedBN = binaryModell.getExtendedBNAtIndex(binaryModell.getExtendedBNList().getExtendedBNs().size() - 1);

        try {
            if (originalNodesList != null) {

                for (int i = 0; i < convertedBNNodesList.size(); i++) {
                    ExtendedNode currentBNNode = (ExtendedNode) convertedBNNodesList.get(i);
                    if (currentBNNode.getFunctionMode() == 2) {

                        // Records the node and all its source parents; bigamyNodeParentsList is
                        // later used by checkLinkBetweenBimayNodesParent to restore links into
                        // those parents.
                        bigamyNetwork.add(currentBNNode);
                        List discreteParentLists = new ArrayList();
                        for (int numPar = 0; numPar < sourceBN.getParentNodes(currentBNNode).size(); numPar++) {
                            ExtendedNode parentsNode = (ExtendedNode) sourceBN.getParentNodes(currentBNNode).get(numPar);
                            bigamyNetwork.add(parentsNode);
                            bigamyNodeParentsList.add(parentsNode);
                        }
                        // The node must be cloned first, because the lookups by name that follow
                        // find it in generatedBN. Its partition model nodes are then replaced by
                        // clones of the source partition parents, each linked as a parent of the
                        // clone.
                        BNHelper.cloneNode(generatedBN, sourceBN, currentBNNode);
                        discreteParentLists = currentBNNode.getPartitionedExpressionModelNodes();
                        List modelNodes = new ArrayList();
                        generatedBN.getExtendedNodeWithName(currentBNNode.getName().getShortDescription().toString()).setPartitionedExpressionModelNodes(modelNodes);
                        //Clone the discrete Parent tree
                        for (int p = 0; p < discreteParentLists.size(); p++) {
                            ExtendedNode discreteParent = (ExtendedNode) discreteParentLists.get(p);
                            BNHelper.cloneNode(generatedBN, sourceBN, discreteParent);
                            generatedBN.getExtendedNodeWithName(currentBNNode.getName().getShortDescription().toString()).addParent(generatedBN.getExtendedNodeWithName(discreteParent.getName().getShortDescription().toString()));
                            modelNodes.add(generatedBN.getExtendedNodeWithName(discreteParent.getName().getShortDescription().toString()));
                        }

                        // The partition converter builds the expression tree for each partition;
                        // the node's table is then regenerated and the network and node are
                        // appended as a pair for recloneBigamyNode.
                        PartitionedExpressionNodeConverter partitionedNodeConverter = new PartitionedExpressionNodeConverter();
                        partitionedNodeConverter.convertExpressToTree(generatedBN, sourceBN, currentBNNode, expressionToBN, convertedBNNodesList);
                        generatedBN.regenerateNPT(generatedBN.getExtendedNodeWithUniqueIdentifier(currentBNNode.getConnNodeId()));
                        factorizedBNList.add(generatedBN);
                        factorizedBNNodeList.add(currentBNNode);
                    } else {

                        bigamyNetwork.add(currentBNNode);
                        for (int numPar = 0; numPar < sourceBN.getParentNodes(currentBNNode).size(); numPar++) {
                            ExtendedNode parentsNode = (ExtendedNode) sourceBN.getParentNodes(currentBNNode).get(numPar);
                            bigamyNetwork.add(parentsNode);
                            bigamyNodeParentsList.add(parentsNode);
                        }
                        //convert each bimay nodes to expression tree and BN                                             

                        ExpressionNodeConverter expressionNodeConverter = new ExpressionNodeConverter();
                        // The converter receives factorizedBNList and factorizedBNNodeList, so
                        // whatever it records there is also recloned by recloneBigamyNode further
                        // down.
                        expressionNodeConverter.convertNodeExpressToTree(generatedBN, sourceBN, currentBNNode, expressionToBN, factorizedBNList, factorizedBNNodeList, convertedBNNodesList);

                    }
                }

                // After the selected nodes are handled, every source node not yet present is
                // cloned and linked, and then links from the parents of the recorded bigamy
                // parents are added back.
                generatedBN = cloneRemainingNetwork(sourceBN, generatedBN);
                generatedBN = checkLinkBetweenBimayNodesParent(bigamyNodeParentsList, convertedBNNodesList, sourceBN, generatedBN);
            } else {
                Logger.out().println("This BN is empty!");
            }
            generatedBN = recloneBigamyNode(factorizedBNNodeList, factorizedBNList, generatedBN);

            //remove the single parent node
            SingleParentsChecker singleParentNodecheck = new SingleParentsChecker();

            HashMap expresswithIdTable = new HashMap();
            expresswithIdTable = expressionToBN.getNodeNamewithExpressionTable();
            List glist = generatedBN.getExtendedNodes();
            // Wraps the first parameter of each helper-node function in brackets unless it still
            // holds a "_Y_" or "_Z_" encoding. A parameter "a+b" becomes "(a+b)", so when the
            // later folding steps paste it into a child such as "x*new_node_1" the result reads
            // "x*(a+b)" and keeps its grouping.
            for (int ch = 0; ch < glist.size(); ch++) {
                ExtendedNode chnode = (ExtendedNode) glist.get(ch);
                if (chnode.getConnNodeId().contains("new_node_")) {
                    ExtendedNodeFunction chexf = chnode.getCurrentNodeFunction();
                    if (chexf.toString().contains("_Y_") || chexf.toString().contains("_Z_")) {
                        //do nothing
                    } else {
                        List params = chexf.getParameters();
                        String parm = (String) params.get(0);
                        parm = "(" + parm + ")";
                        params.set(0, parm);
                        chexf.getParameters().clear();
                        chexf.setParameters(params);
                    }
                }

            }
            // SingleParentNodeRemover runs twice with the same arguments; the second pass acts on
            // the graph the first pass left behind, and this instance is passed in as the progress
            // target.
            for (int checknumber = 0; checknumber < 2; checknumber++) {

                singleParentNodecheck.SingleParentNodeRemover(sourceBN, generatedBN, expresswithIdTable, expressionToBN, this);

            }
            List gnodelist = generatedBN.getExtendedNodes();
            for (int n = 0; n < gnodelist.size(); n++) {
                ExtendedNode gnode = (ExtendedNode) gnodelist.get(n);
                // Helper nodes left without any child carry no value forward, so they are removed
                // here.
                if (gnode.getConnNodeId().contains("new_node_")) {
                    if (generatedBN.getChildNodes(gnode).isEmpty()) { //prevent the arithmetic expression which without any children 
                        generatedBN.removeExtendedNode(gnode);

                    }
                }

            }
            //missing node        
            gnodelist = generatedBN.getExtendedNodes();
            // For partitioned nodes, each partition written as Arithmetic of a comma-containing
            // call, such as "Arithmetic(max(new_node_3,b))", is unwrapped to "max(new_node_3,b)"
            // and its leading name "max" is taken out when it is letters only.
            for (int p = 0; p < gnodelist.size(); p++) {
                ExtendedNode gnode = (ExtendedNode) gnodelist.get(p);
                if (gnode.getFunctionMode() == 2) {
                    //have partition 
                    List funcs = gnode.getPartitionedExpressions();
                    List allparams = new ArrayList();
                    for (int f = 0; f < funcs.size(); f++) {
                        ExtendedNodeFunction express = (ExtendedNodeFunction) funcs.get(f);
                        if (express.getName().equals("Arithmetic") && !express.toString().contains("_partition_") && express.toString().contains(",")) {

                            String newexpress = getExpressionforStatisticDistribution(express.toString());
                            int bracketPos = newexpress.indexOf("(");
                            String mystr = null;
                            if (bracketPos > 0) {
                                mystr = (String) newexpress.subSequence(0, bracketPos);
                            }

                            // When a helper parent's id occurs in the call, the first comma piece
                            // holding "new_node_" becomes that parent's connection id and the alt
                            // id of the matching graph node; the partition is replaced by
                            // Arithmetic of that id. For "max(new_node_3,b)" the pieces are
                            // "new_node_3" and "b", so the partition becomes
                            // Arithmetic(new_node_3).
                            if (mystr != null && isPhonticName(mystr)) {
                                List pnodes = generatedBN.getParentNodes(gnode);
                                ExtendedNode foundpnode = null;
                                for (int h = 0; h < pnodes.size(); h++) {
                                    ExtendedNode node = (ExtendedNode) pnodes.get(h);
                                    if (newexpress.contains(node.getConnNodeId()) && node.getConnNodeId().contains("new_node_")) {
                                        foundpnode = node;
                                        break;
                                    }
                                }
                                if (foundpnode != null) {
                                    //change parent's expression		
                                    String newexpress2 = getExpressionforStatisticDistribution(newexpress);
                                    String[] params = newexpress2.split(",");
                                    String id = "";
                                    for (int s = 0; s < params.length; s++) {

                                        if (params[s].contains("new_node_")) {
                                            id = params[s];
                                            break;
                                        }
                                    }
                                    // The alt id is changed only on the first graph node whose alt
                                    // id equals the unwrapped call text exactly.
                                    if (id.contains("new_node_")) {
                                        foundpnode.setConnNodeId(id);
                                        for (int e = 0; e < generatedBN.getConnBN().GBP_getNodeList().size(); e++) {
                                            if (generatedBN.getConnBN().GBP_getNodeList().get(e).getAltId().equals(newexpress)) {
                                                generatedBN.getConnBN().GBP_getNodeList().get(e).setAltId(id);
                                                break;
                                            }
                                        }

                                    }
                                    //change current node's expression					
                                    List paramsresults = new ArrayList();
                                    paramsresults.add(id);
                                    ExtendedNodeFunction func = new ExtendedNodeFunction(Arithmetic.displayName, paramsresults);
                                    funcs.set(f, func);
                                    List pms = func.getParameters();
                                    for (int g = 0; g < pms.size(); g++) {
                                        allparams.add(pms.get(g));
                                    }
                                } else {
                                    //change current node's expression: node func 
                                    String innerparam = getExpressionforStatisticDistribution(newexpress);
                                    List paramsresults = new ArrayList();
                                    paramsresults.add(innerparam);
                                    ExtendedNodeFunction func = new ExtendedNodeFunction(mystr, paramsresults);
                                    if ("min".equals(mystr) || "max".equals(mystr)) {

                                    } else {
                                        funcs.set(f, func);
                                    }
                                    List pms = func.getParameters();
                                    for (int g = 0; g < pms.size(); g++) {
                                        allparams.add(pms.get(g));
                                    }
                                }

                            }

                        } else {
                            // Partitions that don't match the Arithmetic-with-comma pattern
                            // contribute their parameters as they are.
                            List params = express.getParameters();
                            for (int g = 0; g < params.size(); g++) {
                                allparams.add(params.get(g));
                            }

                        }

                    }

                    // Drops links from parents that are not partition model nodes, are of node
                    // type 1 and whose connection id appears in none of the collected parameters.
                    // The removal happens only when the last parameter is reached without a match,
                    // so with no collected parameters the inner loop never runs and no parent is
                    // removed.
                    List<ExtendedNode> pnodes = generatedBN.getParentNodes(gnode);
                    List<String> partitionParentNodeIds = ((List<ExtendedNode>) gnode.getPartitionedExpressionModelNodes()).stream().map(en -> en.getConnNodeId()).collect(Collectors.toList());

                    for (int u = 0; u < pnodes.size(); u++) {
                        ExtendedNode pnode = pnodes.get(u);
                        if (!partitionParentNodeIds.contains(pnode.getConnNodeId())) {
                            for (int k = 0; k < allparams.size(); k++) {
                                if (allparams.get(k).toString().contains(pnode.getConnNodeId())) {

                                    break;
                                } else {
                                    if (k == allparams.size() - 1) {
                                        //remove parent                                    
                                        if (pnode.getNodeType() == 1) {
                                            generatedBN.removeRelationship(pnode, gnode);
                                        }
                                    }
                                }
                            }

                        }

                    }
                }
            }

            generatedBN.setName(sourceBN.getName());     

            int largeId = -1;
            // Matched nodes take their source ids and the largest of these is returned; helper
            // nodes then get consecutive ids above it. If the largest source id is 7, the first
            // helper node gets 8 and the next 9.
            largeId = resetNodeid(generatedBN, sourceBN);

            //set node states and npt
            List newNodeConnectedNodes = new ArrayList();
            List newNodeParent = new ArrayList();
            List newNodewithTwoOrigianlParents = new ArrayList();
            List newNodewithOneOrigianlParents = new ArrayList();
            List newNodewithNonOrigianlParents = new ArrayList();
            List oldNodeinGeneratedBN = new ArrayList();
            // Collects the source nodes that also exist by name in the generated network, and
            // sorts each helper node (new_node_, _partition_ or minus_node_) by how many of its
            // parents share a name with a source node. Helper nodes with three or more such
            // parents go into none of the three lists and get no new boundary later.
            for (int k = 0; k < generatedBN.getExtendedNodes().size(); k++) {
                ExtendedNode node = (ExtendedNode) generatedBN.getExtendedNodes().get(k);
                //1.find the original nodes
                for (int l = 0; l < sourceBN.getExtendedNodes().size(); l++) {
                    ExtendedNode originalNode = (ExtendedNode) sourceBN.getExtendedNodes().get(l);
                    if (node.getName().getShortDescription().toString().equals(originalNode.getName().getShortDescription().toString())) {
                        oldNodeinGeneratedBN.add(originalNode);
                    }
                }

                if (node.getConnNodeId().contains("new_node_") || node.getConnNodeId().contains("_partition_") || node.getConnNodeId().contains("minus_node_")) {
                    //2.reset generated BN node ID, find the new 
                    node.setId(largeId + 1);
                    largeId = largeId + 1;
                    //3.sort the generated BN nodes by the number of parents, If the number of parents is two which should reset the boundary
                    newNodeParent = generatedBN.getParentNodes(node);
                    int parentsChecker = 0;
                    for (int j = 0; j < newNodeParent.size(); j++) {
                        ExtendedNode factoredParent = (ExtendedNode) newNodeParent.get(j);
                        for (int i = 0; i < sourceBN.getExtendedNodes().size(); i++) {
                            ExtendedNode originalNode = (ExtendedNode) sourceBN.getExtendedNodes().get(i);
                            if (factoredParent.getName().getShortDescription().toString().equals(originalNode.getName().getShortDescription().toString())) {
                                parentsChecker += 1;

                            }
                        }
                    }
                    if (parentsChecker == 2) {
                        newNodewithTwoOrigianlParents.add(node);
                    } else if (parentsChecker == 1) {
                        newNodewithOneOrigianlParents.add(node);
                    } else if (parentsChecker == 0) {
                        newNodewithNonOrigianlParents.add(node);
                    }

                }
            }

            // For non-partitioned, non-ranked nodes with more than two parents whose function uses
            // max( or min(, the distribution's parameters are split again so that each max/min
            // term becomes one parameter, as the inline comment below illustrates.
            List walknodes = generatedBN.getExtendedNodes();
            for (int j = 0; j < generatedBN.getExtendedNodes().size(); j++) {
                ExtendedNode enode = (ExtendedNode) walknodes.get(j);
                if (enode.getCurrentNodeFunction() != null) {

                    String newexpression = enode.getCurrentNodeFunction().toString();

                    if (getParentNumber(generatedBN, enode) > 2) {
                        if (enode.getCurrentNodeFunction().toString().contains("max(") || enode.getCurrentNodeFunction().toString().contains("min(")) {

                            {
                                if (enode.getFunctionMode() != 2 && !(enode instanceof RankedEN)) {
                                    //the below lines makes the paramethers of max/min format in a way it comes after a statistical distribution e.g: TNormal(max(max(max(A,B),C),D)
                                    ExtendedNodeFunction enodexpf = enode.getCurrentNodeFunction();
                                    int maxminlistnumber = 0;
                                    String partstr = null;
                                    for (int cy = 0; cy < maxminstatsList.size(); cy++) {

                                        // An index of 0 means the function text starts with the
                                        // listed name; the first listed name that matches wins,
                                        // which is why "BetaPert" precedes "Beta" in the list.
                                        if (enodexpf.toString().indexOf((String) maxminstatsList.get(cy)) == 0) {

                                            maxminlistnumber = cy;
                                            partstr = StrReplace(enodexpf.toString(), (String) maxminstatsList.get(cy), "");

                                            break;
                                        }
                                    }
                                    if (partstr != null) {
                                        // Every "Arithmetic" occurrence is removed before the
                                        // outer brackets are cut off, so the pieces come from the
                                        // bracketed argument list alone.
                                        if (partstr.contains("Arithmetic")) {
                                            partstr = StrReplace(partstr, "Arithmetic", "");
                                            partstr = partstr.substring(1, partstr.length() - 1);
                                        } else {
                                            // the function's own brackets are dropped, so that they
                                            // are not kept on the first and last pieces
                                            partstr = partstr.substring(1, partstr.length() - 1);
                                        }
                                        List Paramnew = new ArrayList();

                                        String[] paramsplit = partstr.split(",");
                                        // With three or more comma pieces, every comma that lies
                                        // inside brackets, such as the one in max(a,b), is
                                        // rejoined, so each parameter is kept whole.
                                        if (paramsplit.length > 2) {
                                            List joined = new ArrayList();
                                            String piece = null;
                                            for (int pp = 0; pp < paramsplit.length; pp++) {
                                                piece = piece == null ? paramsplit[pp] : piece + "," + paramsplit[pp];
                                                // A piece is closed once it holds as many "(" as
                                                // ")". For "max(a,b),c,d" the pieces are "max(a",
                                                // "b)", "c", "d": "max(a" has one "(" and no ")", so
                                                // it joins with "b)" to give "max(a,b)", and the
                                                // parameters become "max(a,b)", "c" and "d". A piece
                                                // still open when the pieces run out is not added.
                                                if (piece.split("\\(", -1).length == piece.split("\\)", -1).length) {
                                                    joined.add(piece);
                                                    piece = null;
                                                }
                                            }
                                            Paramnew = maxminfilter((String[]) joined.toArray(new String[0]));
                                        } else {
                                            // With one or two comma pieces the whole text stays as
                                            // a single parameter, so "a,b" remains one parameter
                                            // "a,b".
                                            Paramnew.add(partstr);
                                        }
                                        enodexpf.setParameters(Paramnew);

                                        enode.setCurrentNodeFunction(enodexpf);
                                        partstr = null;

                                    }

                                }

                            }

                        }

                    }

                }

            }

            // rebuild partition functions, restoring max/min parameters from the "_Y_" and "_Z_" symbols
            for (int j = 0; j < generatedBN.getExtendedNodes().size(); j++) {
                ExtendedNode enode = (ExtendedNode) walknodes.get(j);
                List partionsnew = new ArrayList();
                List Paramnew = new ArrayList();
                if (enode.getFunctionMode() == 2) {
                    List partions = new ArrayList();
                    enode.getPartitionedExpressionModelNodes();
                    partions = enode.getPartitionedExpressions();
                    for (int pi = 0; pi < partions.size(); pi++) {
                        ExtendedNodeFunction partitionstr = (ExtendedNodeFunction) partions.get(pi);
                        int maxminlistnumber = 0;
                        String partstr = null;
                        for (int cy = 0; cy < maxminstatsList.size(); cy++) {

                            if (partitionstr.toString().indexOf((String) maxminstatsList.get(cy)) == 0) {

                                maxminlistnumber = cy;
                                partstr = StrReplace(partitionstr.toString(), (String) maxminstatsList.get(cy), "");
                                partstr = partstr.substring(1, partstr.length() - 1);
                                break;
                            }
                        }
                        if (partstr != null) {
                            String functype = (String) maxminstatsList.get(maxminlistnumber);
                            Paramnew = new ArrayList();
                            partstr = StrReplace(partstr, functype, "");

                            if (partstr.charAt(0) == '(' && partstr.charAt(partstr.length() - 1) == ')') {
                                partstr = partstr.substring(1, partstr.length() - 1);
                            }
                            String[] paralist = partstr.split(",");
                            Paramnew = maxminfilter(paralist);

                            ExtendedNodeFunction newfunction = functypeconverter(functype, Paramnew);
                            partionsnew.add(newfunction);
                        } else {
                            // Partitions without a listed name are treated as Arithmetic.
                            // "Arithmetic(a_Y_b,c)" gives pieces "a_Y_b" and "c", which become
                            // "max(a,b)" and "c" and are then joined back into the single
                            // parameter "max(a,b),c".
                            Paramnew = new ArrayList();
                            partstr = StrReplace(partitionstr.toString(), "Arithmetic", "");
                            partstr = partstr.substring(1, partstr.length() - 1);
                            String[] paralist = partstr.split(",");
                            Paramnew = maxminfilter(paralist);
                            ExtendedNodeFunction newfunction = new ExtendedNodeFunction(Arithmetic.displayName, Paramnew);
                            if (Paramnew.size() > 1) {
                                List param = new ArrayList();
                                String str = "";
                                for (int p = 0; p < Paramnew.size(); p++) {
                                    str = str + Paramnew.get(p) + ",";
                                }
                                str = str.substring(0, str.length() - 1);
                                param.add(str);
                                newfunction.setParameters(param);

                            }
                            partionsnew.add(newfunction);
                        }
                    }
                    enode.setPartitionedExpressions(partionsnew);

                }
            }

            //convert "_Y_" and "_Z_" symbols 
            for (int w = 0; w < walknodes.size(); w++) {
                ExtendedNode enode = (ExtendedNode) walknodes.get(w);
                ExtendedNodeFunction expf = enode.getCurrentNodeFunction();
                if (expf != null) {
                    List params = expf.getParameters();
                    List newparams = new ArrayList();
                    boolean firstflag = false;
                    for (int wt = 0; wt < params.size(); wt++) {
                        String str = (String) params.get(wt);
                        firstflag = false;
                        if (str.contains("_Z_")) {
                            str = StrReplace(str, "_Z_", ",");
                            str = "min(" + str + ")";
                        } else {
                            if (str.contains("_Y_")) {
                                str = StrReplace(str, "_Y_", ",");
                                str = "max(" + str + ")";
                            } else {
                                newparams.add(str);
                                firstflag = true;
                            }
                        }

                        // Handles a parameter that had both encodings: after the min step,
                        // "a_Z_b_Y_c" has become "min(a,b_Y_c)", which splits into "min(a" and
                        // "b_Y_c)"; the second turns into "max(b,c))", so the joined result is
                        // "min(a,max(b,c))".
                        if (str.contains(",") && str.contains("_Y_")) {

                            String[] templist = str.split(",");
                            String newstr = "";
                            for (int t0 = 0; t0 < templist.length; t0++) {
                                String t = templist[t0];
                                if (t.contains("max") && t.contains("_Y_")) {
                                    t = StrReplace(t, "max", "");
                                    t = "max(max" + StrReplace(t, "_Y_", ",") + ")";

                                } else {
                                    if (t.contains("min") && t.contains("_Y_")) {
                                        t = StrReplace(t, "min", "");
                                        t = "min(max" + StrReplace(t, "_Y_", ",") + ")";
                                    } else {
                                        if (t.contains("_Y_")) {
                                            t = "max(" + StrReplace(t, "_Y_", ",") + ")";
                                        }
                                    }
                                }
                                newstr = newstr + t + ",";
                                t = null;
                            }
                            newstr = newstr.substring(0, newstr.length() - 1);

                            newparams.add(newstr);

                        } else {
                            if (str.contains(",") && str.contains("_Z_")) {
                                //Converting a,max(__Z_b__Y_c)... to a,min(max(b,c),...) rule
                                String[] templist = str.split(",");
                                String newstr = "";
                                for (int t11 = 0; t11 < templist.length; t11++) {
                                    String t = templist[t11];
                                    if (t.contains("max") && t.contains("_Z_")) {
                                        t = StrReplace(t, "max", "");
                                        t = "min(max" + StrReplace(t, "_Z_", ",") + ")";

                                    } else {
                                        if (t.contains("min") && t.contains("_Z_")) {
                                            t = StrReplace(t, "min", "");
                                            t = "min(min" + StrReplace(t, "_Z_", ",") + ")";
                                        } else {
                                            if (t.contains("_Z_")) {
                                                t = "min(" + StrReplace(t, "_Z_", ",") + ")";
                                            }
                                        }

                                    }
                                    newstr = newstr + t + ",";
                                }
                                newstr = newstr.substring(0, newstr.length() - 1);

                                newparams.add(newstr);
                            } else {
                                // Parameters changed by the first step but not needing the split
                                // pass are added here; the flag stops unchanged ones from being
                                // added a second time.
                                if (!firstflag) {
                                    newparams.add(str);
                                }

                            }
                        }
                    }
                    expf.setParameters(newparams);
                    // The rewritten parameters are stored through setExpression, so the node's
                    // expression now carries the decoded max/min text.
                    enode.setExpression(expf);
                }

            }

            //reset generated nodes' boundary    
            List nodeParentsListinOriginalBN = new ArrayList();
            List checkBoundaryFirstList = new ArrayList();
            List checkBoundarySecondList = new ArrayList();
            List newBounds = new ArrayList();

            // Source nodes found in the generated network are split by whether they have parents
            // in the source network; roots and non-roots take their boundaries from different
            // networks below.
            for (int i = 0; i < oldNodeinGeneratedBN.size(); i++) {
                ExtendedNode nodetobeResetStates = (ExtendedNode) oldNodeinGeneratedBN.get(i);
                nodeParentsListinOriginalBN = sourceBN.getParentNodes(nodetobeResetStates);
                if (nodeParentsListinOriginalBN.size() == 0) {
                    checkBoundaryFirstList.add(nodetobeResetStates);
                } else {
                    checkBoundarySecondList.add(nodetobeResetStates);
                }

            }
            // Root nodes keep their states when in function mode 0; otherwise their boundaries
            // come from the source network. nodetobeResetStates belongs to sourceBN, so its own
            // states are replaced too, as well as those of the same-named generated node.
            for (int i = 0; i < checkBoundaryFirstList.size(); i++) { //Root original node
                ExtendedNode nodetobeResetStates = (ExtendedNode) checkBoundaryFirstList.get(i);
                if (nodetobeResetStates.getFunctionMode() != 0) {
                    newBounds = setNodeStatesBoundary(sourceBN, nodetobeResetStates, expressionToBN);
                    nodetobeResetStates = setNewBoundary(sourceBN, nodetobeResetStates, newBounds);
                    ExtendedNode generatedBNNode = generatedBN.getExtendedNodeWithName(nodetobeResetStates.toString());
                    generatedBNNode = setNewBoundary(sourceBN, generatedBNNode, newBounds);
                }
            }
            // Non-root nodes take their boundaries from their parents in the generated network,
            // and both the source node and the generated node receive them.
            for (int i = 0; i < checkBoundarySecondList.size(); i++) {  //non-Root original node	
                ExtendedNode nodetobeResetStates = (ExtendedNode) checkBoundarySecondList.get(i);
                newBounds = setNodeStatesBoundary(generatedBN, nodetobeResetStates, expressionToBN);
                nodetobeResetStates = setNewBoundary(sourceBN, nodetobeResetStates, newBounds);
                ExtendedNode generatedBNNode = generatedBN.getExtendedNodeWithName(nodetobeResetStates.toString());
                generatedBNNode = setNewBoundary(sourceBN, generatedBNNode, newBounds);
            }

            // Helper nodes are processed in the order two, one and then no parents shared with the
            // source network, each using its parents in the generated network.
            for (int i = 0; i < newNodewithTwoOrigianlParents.size(); i++) {
                ExtendedNode nodetobeResetStates = (ExtendedNode) newNodewithTwoOrigianlParents.get(i);
                newBounds = setNodeStatesBoundary(generatedBN, nodetobeResetStates, expressionToBN);
                ExtendedNode generatedBNNode = generatedBN.getExtendedNodeWithName(nodetobeResetStates.toString());
                generatedBNNode = setNewBoundary(sourceBN, generatedBNNode, newBounds);
            }
            for (int i = 0; i < newNodewithOneOrigianlParents.size(); i++) {
                ExtendedNode nodetobeResetStates = (ExtendedNode) newNodewithOneOrigianlParents.get(i);
                newBounds = setNodeStatesBoundary(generatedBN, nodetobeResetStates, expressionToBN);
                ExtendedNode generatedBNNode = generatedBN.getExtendedNodeWithName(nodetobeResetStates.toString());
                generatedBNNode = setNewBoundary(sourceBN, generatedBNNode, newBounds);
            }
            for (int i = 0; i < newNodewithNonOrigianlParents.size(); i++) {
                ExtendedNode nodetobeResetStates = (ExtendedNode) newNodewithNonOrigianlParents.get(i);
                newBounds = setNodeStatesBoundary(generatedBN, nodetobeResetStates, expressionToBN);
                ExtendedNode generatedBNNode = generatedBN.getExtendedNodeWithName(nodetobeResetStates.toString());
                generatedBNNode = setNewBoundary(sourceBN, generatedBNNode, newBounds);
            }

            for (int i = 0; i < generatedBN.getExtendedNodes().size(); i++) {
                ExtendedNode tnode = (ExtendedNode) generatedBN.getExtendedNodes().get(i);
                if (tnode instanceof RankedEN) {

                }
            }

            // Table-driven nodes with parents get their parents back in source order: each parent
            // id from the source graph is removed and re-added in turn, so if the source lists B
            // then A, the node ends with B then A. The source table is then widened to double and
            // transposed by convertNPT2 before being set with that parent order.
            for (int i = 0; i < generatedBN.getExtendedNodes().size(); i++) {
                ExtendedNode enode = (ExtendedNode) generatedBN.getExtendedNodes().get(i);
                ExtendedNode senode = sourceBN.getExtendedNodeWithUniqueIdentifier(enode.getConnNodeId());
                List tparent = generatedBN.getParentNodes(enode);
                if (enode.getFunctionMode() == 0 && tparent.size() != 0) {
                    String ids[] = sourceBN.getConnBN().getParentIds(senode.getConnNodeId());
                    List orderparent = new ArrayList();
                    for (int s = 0; s < tparent.size(); s++) {
                        ExtendedNode pnode = generatedBN.getExtendedNodeWithUniqueIdentifier(ids[s]);
                        orderparent.add(pnode);
                        generatedBN.removeRelationship(pnode, enode);
                        enode.addParent(pnode);
                    }

                    // A source table of 2 rows and 3 columns becomes a 3 by 2 table; the first row
                    // must exist, since its length sizes the copy.
                    float[][] npt = senode.getNPT();
                    double[][] dnpt = new double[npt.length][npt[0].length];
                    for (int x = 0; x < dnpt.length; x++) {
                        for (int y = 0; y < dnpt[0].length; y++) {
                            dnpt[x][y] = npt[x][y];
                        }
                    }

                    enode.setNPT(convertNPT2(dnpt), orderparent);
                }
            }

            // A node whose only parent is a helper node gets the parent's function text, with the
            // function name removed, pasted in place of the parent's id. With child parameter
            // "new_node_2*3" and parent function "Arithmetic(a+b)", the child reads "(a+b)*3".
            // Only when the helper parent itself has exactly two parents are those linked to the
            // child and the helper removed.
            for (int h = 0; h < generatedBN.getExtendedNodes().size(); h++) {
                ExtendedNode rootnode = (ExtendedNode) generatedBN.getExtendedNodes().get(h);
                if (generatedBN.getParentNodes(rootnode).size() == 1) {
                    ExtendedNode rootparent = (ExtendedNode) generatedBN.getParentNodes(rootnode).get(0);
                    if (rootparent.getConnNodeId().contains("new_node_")) {
                        ExtendedNodeFunction func = rootnode.getCurrentNodeFunction();

                        if (func != null) {
                            List params = func.getParameters();
                            String rep = rootparent.getCurrentNodeFunction().toString();
                            rep = StrReplace(rep, rootparent.getCurrentNodeFunction().getName(), "");
                            List newparams = new ArrayList();
                            for (int p = 0; p < params.size(); p++) {
                                String param = (String) params.get(p);
                                if (param.contains(rootparent.getConnNodeId())) {
                                    param = StrReplace(param, rootparent.getConnNodeId(), rep);
                                }
                                newparams.add(param);

                            }
                            rootnode.setCurrentNodeFunction(new ExtendedNodeFunction(func.getName(), newparams));
                            List rootpp = generatedBN.getParentNodes(rootparent);
                            if (rootpp.size() == 2) {
                                rootnode.addParent((ExtendedNode) rootpp.get(0));
                                rootnode.addParent((ExtendedNode) rootpp.get(1));
                                generatedBN.removeExtendedNode(rootparent);
                            }

                        }
                    }
                }
            }

            // Folds a helper node named "new_node_" with one parent, one child and a
            // non-partitioned Arithmetic function into its child: its first parameter replaces its
            // id in the child's parameters, its parent is linked to the child and the helper is
            // removed.
            for (int i = 0; i < generatedBN.getExtendedNodes().size(); i++) {
                ExtendedNode newgeneratedBNNodes = (ExtendedNode) generatedBN.getExtendedNodes().get(i);
                if (generatedBN.getParentNodes(newgeneratedBNNodes).size() == 1 && generatedBN.getChildNodes(newgeneratedBNNodes).size() == 1) {

                    if (newgeneratedBNNodes.getName().getShortDescription().toString().contains("new_node_") && newgeneratedBNNodes.getCurrentNodeFunction() != null) {
                        ExtendedNodeFunction currentnodefunction = newgeneratedBNNodes.getCurrentNodeFunction();
                        if (currentnodefunction.getName().contains("Arithmetic")) {
                            ExtendedNode currentnodechild = (ExtendedNode) generatedBN.getChildNodes(newgeneratedBNNodes).get(0);
                            ExtendedNodeFunction currentnodechildfunction = currentnodechild.getCurrentNodeFunction();
                            if (newgeneratedBNNodes.getFunctionMode() != 2) {
                                String currentstr = currentnodefunction.getParameters().get(0).toString();
                                ExtendedNode currentnodeparent = (ExtendedNode) generatedBN.getParentNodes(newgeneratedBNNodes).get(0);
                                List childparams = currentnodechildfunction.getParameters();
                                List newparams = new ArrayList();
                                for (int s = 0; s < childparams.size(); s++) {
                                    String str = childparams.get(s).toString();
                                    if (str.contains(newgeneratedBNNodes.getConnNodeId())) {
                                        str = StrReplace(str, newgeneratedBNNodes.getConnNodeId(), currentstr);
                                    }
                                    newparams.add(str);
                                }
                                ExtendedNodeFunction newfunction = new ExtendedNodeFunction(currentnodechildfunction.getName(), newparams);
                                currentnodeparent.addChild(currentnodechild);
                                currentnodechild.setExpression(newfunction);
                                generatedBN.removeExtendedNode(newgeneratedBNNodes);
                            }

                        }
                    }

                }
            }

            // The same folding runs twice more, so a chain P, n1, n2, C of single-link helpers can
            // be reduced over successive passes rather than needing one pass to catch every step.
            for (int t = 0; t <= 1; t++) {
                for (int i = 0; i < generatedBN.getExtendedNodes().size(); i++) {
                    ExtendedNode newgeneratedBNNodes = (ExtendedNode) generatedBN.getExtendedNodes().get(i);
                    if (generatedBN.getParentNodes(newgeneratedBNNodes).size() == 1 && generatedBN.getChildNodes(newgeneratedBNNodes).size() == 1) {

                        if (newgeneratedBNNodes.getName().getShortDescription().toString().contains("new_node_") && newgeneratedBNNodes.getCurrentNodeFunction() != null) {
                            ExtendedNodeFunction currentnodefunction = newgeneratedBNNodes.getCurrentNodeFunction();
                            if (currentnodefunction.getName().contains("Arithmetic")) {
                                ExtendedNode currentnodechild = (ExtendedNode) generatedBN.getChildNodes(newgeneratedBNNodes).get(0);
                                ExtendedNodeFunction currentnodechildfunction = currentnodechild.getCurrentNodeFunction();
                                if (newgeneratedBNNodes.getFunctionMode() != 2) {
                                    String currentstr = currentnodefunction.getParameters().get(0).toString();
                                    ExtendedNode currentnodeparent = (ExtendedNode) generatedBN.getParentNodes(newgeneratedBNNodes).get(0);
                                    List childparams = currentnodechildfunction.getParameters();
                                    List newparams = new ArrayList();
                                    for (int s = 0; s < childparams.size(); s++) {
                                        String str = childparams.get(s).toString();
                                        if (str.contains(newgeneratedBNNodes.getConnNodeId())) {
                                            str = StrReplace(str, newgeneratedBNNodes.getConnNodeId(), currentstr);
                                        }
                                        newparams.add(str);
                                    }
                                    ExtendedNodeFunction newfunction = new ExtendedNodeFunction(currentnodechildfunction.getName(), newparams);
                                    currentnodeparent.addChild(currentnodechild);
                                    currentnodechild.setExpression(newfunction);
                                    generatedBN.removeExtendedNode(newgeneratedBNNodes);
                                }

                            }
                        }

                    }
                }
            }

            // Every node in the generated network is marked so that its table is recalculated from
            // the new states and functions.
            for (int i = 0; i < generatedBN.getExtendedNodes().size(); i++) {
                ExtendedNode enode = (ExtendedNode) generatedBN.getExtendedNodes().get(i);
                enode.setNptReCalcRequired(true);

            }

            return generatedBN;
        } catch (Exception e) {
            // Keeps the cause's message so callers see the underlying error text through
            // BinaryFactorisationException.
            throw new BinaryFactorisationException(e.getMessage(), e);
        } finally {
            // Runs on success and on failure, so the source network always gets its names back:
            // "cost___@@@0" is cut to "cost". Nodes flagged NPTModeChanged also return to their
            // stored function mode.
            for (int ii = 0; ii < originalNodesList.size(); ii++) {
                ExtendedNode SourceNode = (ExtendedNode) originalNodesList.get(ii);
                if (SourceNode.getName().getShortDescription().toString().contains(UNQ_SUFFIX)) {
                    String str = SourceNode.getName().getShortDescription().toString();
                    String strs[] = str.split(UNQ_SUFFIX);
                    SourceNode.getName().setShortDescription(strs[0]);

                }

                if (SourceNode.NPTModeChanged) {
                    SourceNode.setFunctionMode(SourceNode.originalNPTmode);
                }
            }
        }
    }

    /**
     * Replaces each expression variable name in the text with its default value, working from the
     * last variable to the first. With variable rate defaulting to 2.0, "x*rate" becomes "x*2.0";
     * the match is plain text, so a name also matches inside a longer word.
     */
    private String convertconstantexpression(ExtendedNode currentnode, String expression) {
        ExtendedNodeFunction function = currentnode.getCurrentNodeFunction();

        VariableList vl = currentnode.getExpressionVariables();
        if (vl.size() != 0) {
            for (int i = vl.size() - 1; i >= 0; i--) {
                Variable v = (Variable) vl.getVariables().get(i);
                if ((expression.contains(v.getName()))) {
                    expression = StrReplace(expression, v.getName(), String.valueOf(v.getDefaultValue()));
                }

            }

        }
        return expression;
    }

    /**
     * Turns a sorted bound list into states. Comparative nodes get one labelled state per bound;
     * continuous interval nodes that are not ranked get an interval between each pair of
     * neighbouring bounds, so [-Infinity, -1, 1, Infinity] yields (-Infinity, -1), (-1, 1) and (1,
     * Infinity). Bounds that fail to parse are skipped, and with no intervals the node's states
     * are left unchanged.
     */
    public ExtendedNode setNewBoundary(ExtendedBN ebn, ExtendedNode generatedBNNode, List newBounds) throws ExtendedBNException, MinervaRangeException, ExtendedStateNumberingException, ExtendedStateException {
        DataSet cids = new DataSet();
        DataSet cids1 = new DataSet();
        // Fallback states used when the first or last interval comes out as an
        // infinite-to-infinite range.
        cids1.addIntervalDataPoint(Double.NEGATIVE_INFINITY, 0.0);
        cids1.addIntervalDataPoint(0.0, 10.0);
        cids1.addIntervalDataPoint(10.0, Double.POSITIVE_INFINITY);
        if (generatedBNNode.containsFunctionOfType("Comparative") && newBounds.size() != 0) {

            for (int i = 0; i < newBounds.size(); i++) {
                cids.addLabelledDataPoint(newBounds.get(i).toString());

            }

        } else {

            // Integer interval nodes and other node types add no intervals here, so their states
            // stay as they are.
            for (int i = 0; i < newBounds.size() - 1; i++) {

                if (generatedBNNode instanceof ContinuousIntervalEN && !(generatedBNNode instanceof RankedEN)) {
                    try {
                        cids.addIntervalDataPoint(Double.valueOf(newBounds.get(i).toString()), Double.valueOf(newBounds.get(i + 1).toString()));
                    } catch (NumberFormatException e) {

                    }
                } else if (generatedBNNode instanceof IntegerIntervalEN) {

                }
            }
            if (cids.size() != 0) {
                if (cids.getDataPoints().get(0).toString().equals("-Infinity - -Infinity = 0.0") || cids.getDataPoints().get(cids.size() - 1).toString().equals("Infinity - Infinity = 0.0")) {

                    generatedBNNode.createExtendedStates(cids1);

                } else {
                    // If ebn holds a node with the same connection id, that node's own states are
                    // copied instead of the computed intervals; the computed ones are used only
                    // for nodes that exist in the generated network alone.
                    if (ebn.getExtendedNodeWithUniqueIdentifier(generatedBNNode.getConnNodeId()) != null) {
                        ExtendedNode enode = ebn.getExtendedNode(generatedBNNode.getConnNodeId());
                        generatedBNNode.createExtendedStates(enode.createDataSetForExtendedStates());
                    } else {
                        generatedBNNode.createExtendedStates(cids);

                    }

                }

            }

        }
        return generatedBNNode;
    }

    /**
     * Chooses the bound list for a node from its function mode and whether it has parents in
     * originalBN. Mode 0 uses the edges of the node's current states; mode 1 combines the states
     * of all parents; mode 2 combines only parents not in mode 0, once per partition, and then
     * sorts and de-duplicates the union. Nodes without parents in another mode get an empty list.
     */
    public List setNodeStatesBoundary(ExtendedBN originalBN, ExtendedNode originalBNNode, ExpressionToBNGraph expressionToBN) throws MinervaRangeException, ExtendedBNException, Exception {

        List newBounds = new ArrayList();
        List nodeParentsList = new ArrayList();
        nodeParentsList = originalBN.getParentNodes(originalBNNode);
        List nodeIdList = new ArrayList();
        List nodeStatesCombinationList = new ArrayList();
        List partitionedNodeContinuousParents = new ArrayList();
        String currentBNNodeFunction = new String();

        if (nodeParentsList.size() != 0) {

            if (originalBNNode.getFunctionMode() == 0) {
                newBounds = getStates(originalBNNode);
            } else if (originalBNNode.getFunctionMode() == 1) {
                nodeStatesCombinationList = nodeStatesCombinations(nodeParentsList, nodeIdList);
                currentBNNodeFunction = originalBNNode.getCurrentNodeFunction().toString();
                newBounds = getBoundsforExpressions(originalBN, originalBNNode, currentBNNodeFunction, expressionToBN, nodeStatesCombinationList, nodeIdList);
            } else if (originalBNNode.getFunctionMode() == 2) {

                for (int i = 0; i < nodeParentsList.size(); i++) {
                    ExtendedNode findContinuousNode = (ExtendedNode) nodeParentsList.get(i);
                    if (findContinuousNode.getFunctionMode() != 0) {
                        partitionedNodeContinuousParents.add(findContinuousNode);
                    }
                }

                int numberofPartitions = originalBNNode.getCurrentPartitionedModelNodeFunctions().size();

                for (int i = 0; i < numberofPartitions; i++) {
                    // nodeIdList is appended to on every partition, so it holds the parent ids
                    // once for each partition processed.
                    nodeStatesCombinationList = nodeStatesCombinations(partitionedNodeContinuousParents, nodeIdList);
                    List eachPartitionsBounds = new ArrayList();
                    currentBNNodeFunction = originalBNNode.getCurrentPartitionedModelNodeFunctions().get(i).toString();
                    eachPartitionsBounds = getBoundsforExpressions(originalBN, originalBNNode, currentBNNodeFunction, expressionToBN, nodeStatesCombinationList, nodeIdList);
                    for (int j = 0; j < eachPartitionsBounds.size(); j++) {
                        newBounds.add(eachPartitionsBounds.get(j));
                    }
                }

                newBounds = getNoRepeatBounds(newBounds);

            }
        } else { //nodeParentsList.size()==0
            if (originalBNNode.getFunctionMode() == 0) {
                newBounds = getStates(originalBNNode);
            } else if (originalBNNode.getFunctionMode() == 1) {

                // A parentless expression node whose function text contains "Constant" keeps its
                // current state edges; other parentless expression nodes get bounds from their
                // distribution name.
                if (originalBNNode.getCurrentNodeFunction() != null && originalBNNode.getCurrentNodeFunction().toString().contains("Constant")) {
                    newBounds = getStates(originalBNNode);
                } else {
                    newBounds = noParentsExperssionNodeBoundaryChecker(originalBNNode);
                }
            }
        }
        return newBounds;
    }

    /**
     * Whatever the function text, the result is the same four bounds, -Infinity, -1, 1 and
     * +Infinity, which setNewBoundary turns into three intervals. For Arithmetic text the inner
     * expression is also extracted through expressionToBN.
     */
    public List getBoundsforExpressions(ExtendedBN ebn, ExtendedNode enode, String currentBNNodeFunction, ExpressionToBNGraph expressionToBN, List nodeStatesCombinationList, List nodeIdList) throws EvaluationException {
        List newBounds = new ArrayList();
        int pno = 0;
        List bounds = new ArrayList();
        List nodeStatesCombination = new ArrayList();
        String expression = new String();
        SingleParentsChecker singleParentsCheck = new SingleParentsChecker();

        if (currentBNNodeFunction.contains("Arithmetic")) {
            expression = expressionToBN.getExpressionforStatisticDistribution(currentBNNodeFunction);

            newBounds = new ArrayList();
            newBounds.add(Double.NEGATIVE_INFINITY);
            newBounds.add(-1);
            newBounds.add(1);
            newBounds.add(Double.POSITIVE_INFINITY);
        } else {
            newBounds = new ArrayList();
            newBounds.add(Double.NEGATIVE_INFINITY);
            newBounds.add(-1);
            newBounds.add(1);
            newBounds.add(Double.POSITIVE_INFINITY);
        }

        return newBounds;
    }

    /**
     * Evaluates the function text of a helper node at every combination of its parents' state
     * edges and turns the spread of results into bounds. Nodes whose id lacks "new_node_" evaluate
     * nothing, so their result is empty.
     */
    public List getNewBoundsList(ExtendedBN ebn, ExtendedNode enode, String currentBNNodeFunction, ExpressionToBNGraph expressionToBN, List nodeStatesCombinationList, List nodeIdList) throws EvaluationException {
        List newBounds = new ArrayList();
        int pno = 0;
        try {
            pno = getParentNumber(ebn, enode);
        } catch (Exception e) {
        }
        List bounds = new ArrayList();
        List nodeStatesCombination = new ArrayList();
        String expression = new String();
        expression = currentBNNodeFunction;
        if (enode.getConnNodeId().contains("new_node_")) {
            for (int i = 0; i < nodeStatesCombinationList.size(); i++) {
                // A fresh parser is set up for each combination, with two binary operators named
                // "_Y_" and "_Z_" registered; both evaluate with Jep's Add function.
                Jep parser = new Jep();
                parser.setComponent(new StandardConfigurableParser());
                Operator op = new Operator("_Y_", "~", new Add(), 2);
                ((OperatorTable2) parser.getOperatorTable()).addOperator(new EmptyOperatorTable.OperatorKey() {
                }, op);
                Operator op1 = new Operator("_Z_", "@", new Add(), 2);
                ((OperatorTable2) parser.getOperatorTable()).addOperator(new EmptyOperatorTable.OperatorKey() {
                }, op1);
                parser.reinitializeComponents();

                if (expression.contains("max(") || expression.contains("min(")) {
                    // Brackets each comma piece before the max/min parsing: "max(a" splits at its
                    // last "(" into "max" and "(a", becoming "max((a)", while "b)" becomes "(b))",
                    // so "max(a,b)" turns into "max((a),(b))".
                    String[] strlist = expression.split(",");
                    String newstr = new String();
                    for (int z = 0; z < strlist.length; z++) {
                        String strtmp = strlist[z];
                        if (strtmp.contains("max") || strtmp.contains("min")) {
                            int cc = strtmp.lastIndexOf("(");
                            String st1 = strtmp.substring(0, cc);
                            String st2 = strtmp.substring(cc, strtmp.length());
                            strtmp = st1 + "(" + st2 + ")";
                        } else {
                            strtmp = "(" + strtmp + ")";
                        }
                        newstr += strtmp + ",";
                    }
                    expression = newstr.substring(0, newstr.length() - 1);

                    MinMaxParser minmaxparser = new MinMaxParser();
                    expression = minmaxparser.parseRecursive(expression);
                }

                // With a single parent the combination list holds plain numbers rather than lists,
                // so each is wrapped in a one-item list.
                if (nodeStatesCombinationList.get(i) instanceof Double) {
                    nodeStatesCombination = new Vector();
                    nodeStatesCombination.add(nodeStatesCombinationList.get(i));
                } else {

                    nodeStatesCombination = (List) nodeStatesCombinationList.get(i);

                }

                try {
                    for (int j = 0; j < nodeStatesCombination.size(); j++) {
                        // Values bind to ids in nodeIdList order, which nodeStatesCombinations
                        // filled in the same order as the values; undeclared names evaluate as
                        // 0.0.
                        parser.addVariable((String) nodeIdList.get(j), nodeStatesCombination.get(j));
                    }

                    parser.getVariableFactory().setDefaultValue(0.0);
                    // close one unbalanced bracket before parsing
                    if(expression.length()>=2)
                    {
                        int left=0;
                        int right=0;
                        for(int ei=0;ei<expression.length();ei++)
                    	{
	                    		char c=expression.charAt(ei);
	                    		
	                    		if(c=='('){left++;}
	                    		else if (c==')'){right++;}
                    		
                    	}
                    	if(left>right){expression=expression+")";}
                   	}
                    
                    Node node = parser.parse(expression);
                    Object evaluationResult = parser.evaluate(node);
                    bounds.add(evaluationResult);
                } catch (ParseException e) {
                    e.printStackTrace(Logger.err());
                } catch (JepException ex) {
                    java.util.logging.Logger.getLogger(BinaryBNConverter.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        }

        // Results are sorted and de-duplicated, then any whose text contains "E" or "NaN" are
        // removed.
        bounds = getNoRepeatBounds(bounds);
        bounds = getNoEBounds(bounds);

        if (bounds.size() != 0) {
            double lower = Double.valueOf(bounds.get(0).toString());
            double upper = Double.valueOf(bounds.get(bounds.size() - 1).toString());

            // Both ends infinite gives no bounds. Only the lower end infinite gives -Infinity, the
            // second value and the largest, so [-Infinity, 2, 5] stays [-Infinity, 2, 5]; only the
            // upper end infinite gives the smallest, the second-largest and +Infinity; with both
            // ends finite, [0, 3, 7] gives [0, 7].
            if (!(lower == Double.NEGATIVE_INFINITY && upper == Double.POSITIVE_INFINITY)) {
                if (lower == Double.NEGATIVE_INFINITY && upper != Double.POSITIVE_INFINITY) {
                    lower = Double.valueOf(bounds.get(1).toString());
                    newBounds.add(Double.NEGATIVE_INFINITY);
                    newBounds.add(Double.valueOf(lower));
                    newBounds.add(Double.valueOf(upper));
                } else if (lower != Double.NEGATIVE_INFINITY && upper == Double.POSITIVE_INFINITY) {
                    upper = Double.valueOf(bounds.get(bounds.size() - 2).toString());
                    newBounds.add(Double.valueOf(lower));
                    newBounds.add(Double.valueOf(upper));
                    newBounds.add(Double.POSITIVE_INFINITY);

                } else if (lower != Double.NEGATIVE_INFINITY && upper != Double.POSITIVE_INFINITY) {
                    newBounds.add(Double.valueOf(lower));
                    newBounds.add(Double.valueOf(upper));
                }
            }

        }
        return newBounds;
    }

    /**
     * Builds the cartesian product of the parents' state edges and appends each parent's
     * connection id to the caller's nodeIdList in the same order. For parent A with edges [0, 5,
     * 10] and B with [1, 2], the result is six lists, [0,1], [0,2], [5,1] and so on; with one
     * parent it stays a list of plain numbers, and with none it is empty.
     */
    public List nodeStatesCombinations(List nodeParents, List nodeIdList) {
        List statesCombinations = new ArrayList();
        List newList = new ArrayList();
        List resultList = new ArrayList();

        for (int i = 0; i < nodeParents.size(); i++) {
            ExtendedNode nodeParent = (ExtendedNode) nodeParents.get(i);
            nodeIdList.add(nodeParent.getConnNodeId());
            newList = getStates(nodeParent);

            if (i == 0) {
                resultList = newList;
            } else {

                resultList = getStatesCombinations(newList, resultList);

            }
        }
        statesCombinations = resultList;
        return statesCombinations;
    }

    /**
     * Extends each earlier entry, whether a number or a list, by each new value in turn, copying
     * into a new list so no combination shares its list with another; earlier entries vary
     * slowest.
     */
    public List getStatesCombinations(List newList, List oldList) {
        List resultList = new ArrayList();

        for (int x = 0; x < oldList.size(); x++) {

            for (int y = 0; y < newList.size(); y++) {

                List tempList = new ArrayList();
                List tempNodeStateList = new ArrayList();

                if (oldList.get(x) instanceof java.util.List) {
                    tempNodeStateList = (List) oldList.get(x);
                } else {
                    tempNodeStateList.add(oldList.get(x));
                }

                for (int z = 0; z < tempNodeStateList.size(); z++) {
                    tempList.add(tempNodeStateList.get(z));
                }

                tempList.add(newList.get(y));
                resultList.add(tempList);
            }
        }

        return resultList;

    }

    /**
     * Gathers the lower and upper bound of every state range, skipping states without a range,
     * then sorts and de-duplicates. States [0,5) and [5,10) give [0, 5, 10].
     */
    public List getStates(ExtendedNode node) {

        List stateList = new ArrayList();
        List nodeStates = new ArrayList();
        nodeStates = node.getExtendedStates();

        int numberofNodeParentExtendedStates = nodeStates.size();
        for (int i = 0; i < numberofNodeParentExtendedStates; i++) {
            Range nodeParentRange = ((ExtendedState) nodeStates.get(i)).getRange();
            if (nodeParentRange != null) {
                double lowerBoundOfNode = nodeParentRange.getLowerBound();
                double upperBoundOfNode = nodeParentRange.getUpperBound();

                stateList.add(lowerBoundOfNode);
                stateList.add(upperBoundOfNode);
            }
        }
        stateList = getNoRepeatBounds(stateList);
        return stateList;

    }

    /**
     * Picks bounds for a parentless expression node from the start of its function text. The
     * checks are separate ifs, so a later match would replace an earlier one; a name matched by
     * none gives an empty list. Normal gives [-Infinity, 0, 10, Infinity] and Exponential [0, 10,
     * Infinity].
     */
    public List noParentsExperssionNodeBoundaryChecker(ExtendedNode node) throws ExtendedStateNumberingException, ExtendedStateException {
        List newBounds = new ArrayList();
        Range newRange = null;
        SingleParentsChecker singleParentCheck = new SingleParentsChecker();
        List parameters = new ArrayList();
        double lower = 0.0;
        double upper = 0.0;
        DataSet cids = new DataSet();

        if (node.getCurrentNodeFunction() != null) {

            if (node.getCurrentNodeFunction().toString().startsWith("Beta")) {
                newBounds = new ArrayList();
                // Beta and BetaPert take the third and fourth parameters read from the node's
                // expression as the two bounds; a BetaPert text matches both checks and gets the
                // same result either way.
                parameters = singleParentCheck.getNumofParamsforStatisticDistribution(node.getExpression().toString());
                newBounds.add(parameters.get(2));
                newBounds.add(parameters.get(3));

            }
            if (node.getCurrentNodeFunction().toString().startsWith("BetaPert")) {

                newBounds = new ArrayList();
                parameters = singleParentCheck.getNumofParamsforStatisticDistribution(node.getExpression().toString());
                newBounds.add(parameters.get(2));
                newBounds.add(parameters.get(3));

            }
            if (node.getCurrentNodeFunction().toString().startsWith("Binomial")) {

                newBounds = new ArrayList();
                newBounds.add(0);
                newBounds.add(10);
                newBounds.add(Double.POSITIVE_INFINITY);
            }
            if (node.getCurrentNodeFunction().toString().startsWith("ChiSquared")) {

                newBounds = new ArrayList();
                newBounds.add(0);
                newBounds.add(10);
                newBounds.add(Double.POSITIVE_INFINITY);
            }
            if (node.getCurrentNodeFunction().toString().startsWith("Exponential")) {

                newBounds = new ArrayList();
                newBounds.add(0);
                newBounds.add(10);
                newBounds.add(Double.POSITIVE_INFINITY);
            }
            if (node.getCurrentNodeFunction().toString().startsWith("ExtremeValue")) {

                newBounds = new ArrayList();
                newBounds.add(Double.NEGATIVE_INFINITY);
                newBounds.add(0);
                newBounds.add(10);
                newBounds.add(Double.POSITIVE_INFINITY);

            }
            if (node.getCurrentNodeFunction().toString().startsWith("Gamma")) {

                newBounds = new ArrayList();
                newBounds.add(0);
                newBounds.add(10);
                newBounds.add(Double.POSITIVE_INFINITY);
            }
            if (node.getCurrentNodeFunction().toString().startsWith("Geometric")) {

                newBounds = new ArrayList();
                newBounds.add(0);
                newBounds.add(10);
                newBounds.add(Double.POSITIVE_INFINITY);
            }
            if (node.getCurrentNodeFunction().toString().startsWith("Hypergeometric")) {

                newBounds = new ArrayList();
                newBounds.add(Double.NEGATIVE_INFINITY);
                newBounds.add(0);
                newBounds.add(10);

            }
            if (node.getCurrentNodeFunction().toString().startsWith("Logistic")) {

                newBounds = new ArrayList();
                newBounds.add(Double.NEGATIVE_INFINITY);
                newBounds.add(0);
                newBounds.add(10);
                newBounds.add(Double.POSITIVE_INFINITY);
            }
            if (node.getCurrentNodeFunction().toString().startsWith("LogNormal")) {

                newBounds = new ArrayList();
                newBounds.add(0);
                newBounds.add(10);
                newBounds.add(Double.POSITIVE_INFINITY);
            }

            if (node.getCurrentNodeFunction().toString().startsWith("NegativeBinomial")) {

                newBounds = new ArrayList();
                newBounds.add(0);
                newBounds.add(10);
                newBounds.add(Double.POSITIVE_INFINITY);
            }
            if (node.getCurrentNodeFunction().toString().startsWith("Normal")) {

                newBounds = new ArrayList();
                newBounds.add(Double.NEGATIVE_INFINITY);
                newBounds.add(0);
                newBounds.add(10);
                newBounds.add(Double.POSITIVE_INFINITY);
            }
            if (node.getCurrentNodeFunction().toString().startsWith("Poisson")) {

                newBounds = new ArrayList();
                newBounds.add(0);
                newBounds.add(10);
                newBounds.add(Double.POSITIVE_INFINITY);
            }
            if (node.getCurrentNodeFunction().toString().startsWith("Student")) {

                newBounds = new ArrayList();
                newBounds.add(Double.NEGATIVE_INFINITY);
                newBounds.add(0);
                newBounds.add(10);
                newBounds.add(Double.POSITIVE_INFINITY);
            }
            // TNormal takes its third and fourth parameters; any that isn't all digits is looked
            // up as an expression variable and replaced by its default value. "2.5" counts as not
            // numeric, so it is looked up too; a failed lookup leaves the text as it was.
            if (node.getCurrentNodeFunction().toString().startsWith("TNormal")) {
                newBounds = new ArrayList();
                parameters = singleParentCheck.getNumofParamsforStatisticDistribution(node.getExpression().toString());
                newBounds.add(parameters.get(2));
                newBounds.add(parameters.get(3));
                if (!isNumeric(newBounds.get(0).toString()) || !isNumeric(newBounds.get(1).toString())) {
                    if (node.getExpressionVariables().size() != 0) {
                        VariableList vl = node.getExpressionVariables();
                        if (!isNumeric(newBounds.get(0).toString())) {
                            try {
                                newBounds.set(0, vl.getVariable(newBounds.get(0).toString()).getDefaultValue());
                            } catch (Exception e) {
                            }

                        }
                        if (!isNumeric(newBounds.get(1).toString())) {
                            try {
                                newBounds.set(1, vl.getVariable(newBounds.get(1).toString()).getDefaultValue());

                            } catch (Exception e) {
                            }

                        }

                    }
                }
            }

            // Triangle and Uniform use the first two parameters as bounds.
            if (node.getCurrentNodeFunction().toString().startsWith("Triangle")) {

                parameters = singleParentCheck.getNumofParamsforStatisticDistribution(node.getExpression().toString());
                newBounds = new ArrayList();
                newBounds.add(parameters.get(0));
                newBounds.add(parameters.get(1));
            }
            if (node.getCurrentNodeFunction().toString().startsWith("Uniform")) {

                parameters = singleParentCheck.getNumofParamsforStatisticDistribution(node.getExpression().toString());
                newBounds = new ArrayList();
                newBounds.add(parameters.get(0));
                newBounds.add(parameters.get(1));
            }
            if (node.getCurrentNodeFunction().toString().startsWith("Weibull")) {

                newBounds = new ArrayList();
                newBounds.add(0);
                newBounds.add(10);
                newBounds.add(Double.POSITIVE_INFINITY);
            }
            try {
                newRange = new Range(lower, upper);
            } catch (MinervaRangeException e) {
                e.printStackTrace(Logger.err());
            }
        }
        return newBounds;

    }

    /**
     * True when the text parses as a number, as in "3.5"; false for "a" and, through the caught
     * exception, for null.
     */
    public Boolean isConstantParam(String Param) {
        boolean constantNode = true;
        try {
            Double.valueOf(Param);

        } catch (Exception e) {
            constantNode = false;
        }
        return constantNode;
    }

    public List getChildrenList(ExtendedBN bn, ExtendedNode bnNode) throws ExtendedBNException {

        return bn.getChildNodes(bnNode);
    }

    /**
     * Counts parents in the given network, which may differ from the node's parents in another
     * network holding a clone of it.
     */
    public int getParentNumber(ExtendedBN bn, ExtendedNode bnNode) throws ExtendedBNException {
        return bn.getParentNodes(bnNode).size();
    }

    public int getChildNumber(ExtendedBN bn, ExtendedNode bnNode) throws ExtendedBNException {
        return bn.getChildNodes(bnNode).size();
    }

    /**
     * Converts every network in BNList into one new model and returns the converted networks in
     * input order. Both branches of the flag test run the same steps, so every network is
     * converted; factorizeFlag still needs an entry for each network.
     */
    public List convertBNList(List BNList, Model originalModel, Boolean[] factorizeFlag) throws ExtendedBNException, CoreBNException, InconsistentEvidenceException, Exception {

        List convertedBNList = new java.util.Vector();
        ExtendedBN sourceBN;
        ExtendedBN convertedBN;
        Model binaryModel = new Model();
        try {
            // The first network is written into the last network already present in this empty
            // model; each later network gets a new network added first.
            binaryModel = Model.createEmptyModel();
        } catch (ModelException e1) {
            e1.printStackTrace(Logger.err());
        }

        for (int i = 0; i < BNList.size(); i++) {
            sourceBN = (ExtendedBN) BNList.get(i);
            if (factorizeFlag[i]) {
                if (i > 0) {

                    binaryModel.addExtendedBN("New", "New");
                }

                convertedBN = convertBNToBinaryBN(binaryModel, sourceBN, originalModel);

                // The converted network takes the source id, name and connection id, so later
                // lookups by id in binaryModel find it.
                convertedBN.setId(sourceBN.getId());
                convertedBN.setName(sourceBN.getName());
                convertedBN.setConnID(sourceBN.getConnID());
                convertedBNList.add(convertedBN);

            } else {

                if (i > 0) {
                    binaryModel.addExtendedBN("New", "New");
                }

                convertedBN = convertBNToBinaryBN(binaryModel, sourceBN, originalModel);
                convertedBN.setId(sourceBN.getId());
                convertedBN.setName(sourceBN.getName());
                convertedBN.setConnID(sourceBN.getConnID());
                convertedBNList.add(convertedBN);
            }
        }

        // From each link group in originalModelx only its iteration link is considered, and it is
        // kept when its child network id belongs to one of the converted networks; each kept link
        // goes into its own new group.
        List msgs = originalModelx.getMessagePassingLinks();
        List newmsgs = new ArrayList();
        for (int i = 0; i < msgs.size(); i++) {
            MessagePassingLinks obj = (MessagePassingLinks) msgs.get(i);
            MessagePassingLink msg = obj.getIterationMessagePassingLink();
            if (msg != null) {
                int ebnid = msg.getChildExtendedBNId();
                for (int j = 0; j < BNList.size(); j++) {
                    ExtendedBN sourceBN1 = (ExtendedBN) BNList.get(j);
                    if (sourceBN1.getId() == ebnid) {
                        MessagePassingLinks links = new MessagePassingLinks();
                        links.add(msg);
                        newmsgs.add(links);
                    }

                }

            }
        }
        binaryModel.setMessagePassingLinks(newmsgs);

        List originalScenario = new ArrayList();
        originalScenario = originalModelx.getScenarioList().getScenarios();
        binaryModel.getScenarioList().removeAllScenarios();
        // Scenarios come from the originalModel argument rather than originalModelx, and their
        // order is what the marginal copy methods later match by index.
        binaryModel.setScenarioList(originalModel.getScenarioList().getScenarios());

        // For each network, the states of every source node in originalModelx are restored onto
        // the generated node with the same connection id.
        for (int c = 0; c < BNList.size(); c++) {

            ExtendedBN sourceBN1;
            ExtendedBN generatedBN1;

            ExtendedBN mybn = (ExtendedBN) BNList.get(c);
            sourceBN1 = originalModelx.getExtendedBN(mybn.getId());
            generatedBN1 = binaryModel.getExtendedBN(mybn.getId());

            for (int i = 0; i < sourceBN1.getExtendedNodes().size(); i++) {
                ExtendedNode snode = (ExtendedNode) sourceBN1.getExtendedNodes().get(i);
                ExtendedNode tnode = generatedBN1.getExtendedNodeWithUniqueIdentifier(snode.getConnNodeId());
                DataSet states = new DataSet();
                List sexstats = snode.getExtendedStates();

                if ((snode instanceof ContinuousIntervalEN || snode instanceof IntegerIntervalEN) && !(snode.isConnectableInputNode() || snode instanceof RankedEN)) {

                    for (int j = 0; j < sexstats.size(); j++) {
                        ExtendedState es = (ExtendedState) sexstats.get(j);
                        states.addIntervalDataPoint(es.getRange().getLowerBound(), es.getRange().getUpperBound());
                    }
                    DataSet cids1 = new DataSet();
                    cids1.addIntervalDataPoint(Double.NEGATIVE_INFINITY, 0.0);
                    cids1.addIntervalDataPoint(0.0, 10.0);
                    cids1.addIntervalDataPoint(10.0, Double.POSITIVE_INFINITY);
                    List snodeps = sourceBN1.getParentNodes(snode);
                    boolean flag = false;
                    int t = 0;
                    // Only the first source parent is checked; if it is a connectable input node,
                    // the generated node gets the fallback states and its function is saved and
                    // put back around the state change.
                    if (t < snodeps.size()) {
                        ExtendedNode testnode = (ExtendedNode) snodeps.get(t);
                        if (testnode.isConnectableInputNode()) {
                            flag = true;
                        }
                    }
                    if (flag) {
                        ExtendedNodeFunction expf = tnode.getCurrentNodeFunction();
                        tnode.createExtendedStates(cids1);
                        tnode.setCurrentNodeFunction(expf);
                    } else {
                        if (snode instanceof ContinuousIntervalEN && !(snode instanceof RankedEN)) {
                            ContinuousIntervalEN snode1 = (ContinuousIntervalEN) snode;
                            DataSet snodedataset = snode1.createDataSetForExtendedStates();
                            // A continuous node is retyped to the source class with the source
                            // states only when it holds no partitioned expressions; integer nodes
                            // are retyped whenever a generated node exists.
                            if (tnode != null && tnode.getPartitionedExpressions() == null) {
                                generatedBN1.changeNodeType(tnode, snode1.getClass(), snodedataset);
                            }

                        } else {
                            if (snode instanceof IntegerIntervalEN) {
                                IntegerIntervalEN snode1 = (IntegerIntervalEN) snode;
                                DataSet snodedataset = snode1.createDataSetForExtendedStates();
                                if (tnode != null) {
                                    generatedBN1.changeNodeType(tnode, snode1.getClass(), snodedataset);
                                }
                            } else {
                                tnode.createExtendedStates(states);
                            }
                        }

                    }
                    ((ContinuousEN) tnode).setEntropyConvergenceThreshold(((ContinuousEN) snode).getEntropyConvergenceThreshold());
                } else {
                    // Boolean and labelled nodes get labelled states from the source state names;
                    // discrete real nodes get one absolute point per source numerical value.
                    if ((snode instanceof BooleanEN || snode instanceof LabelledEN) && !snode.isConnectableInputNode()) {
                        for (int j = 0; j < sexstats.size(); j++) {
                            ExtendedState es = (ExtendedState) sexstats.get(j);
                            states.addLabelledDataPoint(es.getName().getShortDescription());

                        }
                        tnode.createExtendedStates(states);

                    } else {
                        if (snode instanceof DiscreteRealEN && !snode.isConnectableInputNode()) {
                            for (int j = 0; j < sexstats.size(); j++) {
                                ExtendedState es = (ExtendedState) sexstats.get(j);
                                states.addAbsoluteDataPoint(es.getNumericalValue());
                            }
                            tnode.createExtendedStates(states);

                        }
                    }
                }

                // Ranked nodes receive the source node's state list itself.
                if (snode instanceof RankedEN && !(snode.isConnectableInputNode())) {
                    tnode.setExtendedStates(snode.getExtendedStates());
                }
            }

            //change new continuous nodes whose parents are all integer nodes to integer nodes
            List gnodes = generatedBN1.getExtendedNodes();
            // A helper node of continuous interval type whose parents are all integer interval
            // nodes becomes an integer interval node with its first parent's states. Each change
            // raises the pass count, so the scan repeats until a pass makes no change, letting a
            // converted node make its own children qualify.
            int outlp = 1;
            for (int out = 0; out < outlp; out++) {
                for (int i = 0; i < gnodes.size(); i++) {
                    ExtendedNode gnode = (ExtendedNode) gnodes.get(i);
                    List pgnodes = generatedBN1.getParentNodes(gnode);
                    int pflag = 0;
                    for (int j = 0; j < pgnodes.size(); j++) {
                        ExtendedNode p = (ExtendedNode) pgnodes.get(j);
                        if (p instanceof IntegerIntervalEN) {
                            pflag += 1;
                        }
                    }
                    if (gnode.getConnNodeId().contains("new_node_") && pflag == pgnodes.size() && pflag != 0 && (gnode instanceof ContinuousIntervalEN && !(gnode instanceof RankedEN))) {
                        IntegerIntervalEN firstp = (IntegerIntervalEN) pgnodes.get(0);
                        DataSet cids3 = firstp.createDataSetForExtendedStates();
                        generatedBN1.changeNodeType(gnode, IntegerIntervalEN.class, cids3);
                        outlp += 1;

                    }
                }
            }

            // Partitioned nodes with at most two continuous parents in the source network get the
            // source partitioned expressions back, since they were not split into trees.
            for (int i = 0; i < gnodes.size(); i++) {
                ExtendedNode gnode = (ExtendedNode) gnodes.get(i);
                if (!gnode.getConnNodeId().contains("new_node_") && sourceBN1.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId()) != null) {
                    ExtendedNode snode = sourceBN1.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId());
                    if (snode.getFunctionMode() == 2) {

                        int counter = sourceBN1.getConParentsNumber(snode);
                        if (counter <= 2) {
                            gnode.setPartitionedExpressions(snode.getPartitionedExpressions());
                        }

                    }
                }
            }

            for (int i = 0; i < gnodes.size(); i++) {
                ExtendedNode gnode = (ExtendedNode) gnodes.get(i);
                if (sourceBN1.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId()) != null) {
                    ExtendedNode snode = sourceBN1.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId());
                    if (snode.getFunctionMode() == 2 && snode != null) {
                        gnode.setExtendedStates(snode.getExtendedStates());
                    }
                }
            }

            // Every non-helper node found in the source network takes the source states, replacing
            // states set by the steps above.
            for (int i = 0; i < gnodes.size(); i++) {
                ExtendedNode gnode = (ExtendedNode) gnodes.get(i);
                if (!gnode.getConnNodeId().contains("new_node_") && sourceBN1.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId()) != null) {
                    ExtendedNode snode = sourceBN1.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId());
                    gnode.setExtendedStates(snode.getExtendedStates());
                }
            }
            // Table-driven nodes that are not input nodes get their source function and table. The
            // parent check passes the generated node to the source network; with no parents the
            // table is flattened by convertNPT, otherwise it is transposed and set with the
            // generated node's parent order.
            for (int i = 0; i < gnodes.size(); i++) {
                ExtendedNode gnode = (ExtendedNode) gnodes.get(i);
                if (sourceBN1.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId()) != null) {
                    ExtendedNode snode = sourceBN1.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId());
                    if (snode.getFunctionMode() == 0 && !snode.isConnectableInputNode()) {
                        List pnumber = sourceBN1.getParentNodes(gnode);
                        if (pnumber.size() == 0) {
                            gnode.setCurrentNodeFunction(snode.getCurrentNodeFunction());

                            gnode.setNPT(convertNPT(snode.getNPT()));

                        } else {
                            if (snode.getFunctionMode() == 0) {

                                gnode.setCurrentNodeFunction(snode.getCurrentNodeFunction());

                                float[][] npt = snode.getNPT();
                                double[][] dnpt = new double[npt.length][npt[0].length];
                                for (int x = 0; x < dnpt.length; x++) {
                                    for (int y = 0; y < dnpt[0].length; y++) {
                                        dnpt[x][y] = npt[x][y];
                                    }
                                }

                                gnode.setNPT(convertNPT2(dnpt), generatedBN1.getParentNodes(gnode));

                            }
                        }

                    } else {
                        // Expression nodes in mode 1 copy the source function only when they have
                        // no parents.
                        if (snode.getFunctionMode() == 1) {

                            List pnumber = sourceBN1.getParentNodes(gnode);
                            if (pnumber.size() == 0) {
                                gnode.setCurrentNodeFunction(snode.getCurrentNodeFunction());
                            }

                        }
                    }
                }
            }

            for (int i = 0; i < gnodes.size(); i++) {
                ExtendedNode gnode = (ExtendedNode) gnodes.get(i);
                if (gnode.getName().getShortDescription().toString().contains("new_node_")) {
                    for (int t = 0; t < gnode.getExtendedStates().size(); t++) {
                        ExtendedState state = (ExtendedState) gnode.getExtendedStates().get(t);
                    }
                }
                // Nodes with a Comparative function get their tables regenerated; any of the
                // listed failures is logged and the loop moves on to the next node.
                try {
                    if (gnode.getCurrentNodeFunction() != null) {
                        if (gnode.getCurrentNodeFunction().toString().contains("Comparative")) {
                            generatedBN1.regenerateNPT(gnode);
                        }
                    }
                } catch (InconsistentEvidenceException e) {
                    e.printStackTrace(Logger.err());
                } catch (ExtendedBNException e) {
                    e.printStackTrace(Logger.err());
                } catch (MinervaRangeException e) {
                    e.printStackTrace(Logger.err());
                } catch (NPTGeneratorInsufficientStateRangeException e) {
                    e.printStackTrace(Logger.err());
                } catch (NPTGeneratorException e) {
                    e.printStackTrace(Logger.err());
                }

            }

            //set extended states
            for (int i = 0; i < gnodes.size(); i++) {
                ExtendedNode gnode = (ExtendedNode) gnodes.get(i);
                if (!gnode.getConnNodeId().contains("new_node_") && sourceBN1.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId()) != null) {
                    ExtendedNode snode = sourceBN1.getExtendedNodeWithUniqueIdentifier(gnode.getConnNodeId());
                    if (gnode instanceof ContinuousEN) {
                        ((ContinuousEN) gnode).setEntropyConvergenceThreshold(((ContinuousEN) snode).getEntropyConvergenceThreshold());

                    }
                    gnode.setExtendedStates(snode.getExtendedStates());
                }
            }

            // Generated nodes were cloned while the source names still carried the suffix, so they
            // are cut back here as well.
            for (int oi = 0; oi < gnodes.size(); oi++) {
                ExtendedNode SourceNode = (ExtendedNode) gnodes.get(oi);
                if (SourceNode.getName().getShortDescription().toString().contains(UNQ_SUFFIX)) {
                    String str = SourceNode.getName().getShortDescription().toString();
                    String strs[] = str.split(UNQ_SUFFIX);
                    SourceNode.getName().setShortDescription(strs[0]);

                }
            }

            //set current node function

            List oper = new ArrayList();
            oper.add("/");
            oper.add("*");
            oper.add("^");

            for (int i = 0; i < gnodes.size(); i++) {

                ExtendedNode gnode = (ExtendedNode) gnodes.get(i);
                if (gnode.getExpression() != null && gnode.getConnNodeId().contains("new_node_")) {

                    ExtendedNodeFunction exf = gnode.getExpression();
                    List params = exf.getParameters();
                    char[] o = null;
                    List ops = new ArrayList();
                    char[] chas = params.toString().toCharArray();
                    for (int j = 0; j < chas.length; j++) {
                        for (int t = 0; t < oper.size(); t++) {
                            o = (oper.get(t).toString()).toCharArray();
                            if (chas[j] == o[0]) {
                                ops.add(o[0]);
                            }
                        }
                    }
                    if (ops.size() == 1) {
                        // The backslash makes the operator a literal in the split pattern, since
                        // "*" and "^" have special meanings in regular expressions.
                        String[] chs = params.toString().split("\\" + (ops.get(0).toString()));
                        if (!chs[1].contains(",")) {
                            chs[1] = "(" + chs[1] + ")";
                            List newparam = new ArrayList();
                            String str = chs[0] + (ops.get(0).toString()) + chs[1];
                            str = StrReplace(str, "[", "");
                            str = StrReplace(str, "]", "");
                            newparam.add(str);

                            exf.setParameters(newparam);

                            gnode.setExpression(exf);
                        }

                    }

                    // Helper nodes without children are removed at the end of this pass.
                    if (generatedBN1.getChildNodes(gnode).isEmpty()) {
                        generatedBN1.removeExtendedNode(gnode);
                    }
                }
            }

        }
        // The model is saved to a random temporary path that is deleted when the JVM exits, and
        // that path is recorded on the tracked model; in debug mode a copy goes to the debug file.
        // Both models stop listening to the tracked scenarios, and any failure here is logged
        // while the converted list is still returned.
        binaryModel.setSimulationNoOfIterations(originalModelx.getSimulationNoOfIterations());
        try {
            String path = FileHandler.generateRandomTempPath(true) + "Factorized.cmp";
            new File(path).deleteOnExit();
            binaryModel.save(path);
            trackedModel.setFactorizedBFModelPath(path);

            if (Logger.isDebugMode()) {
                Files.copy(new File(path).toPath(), Paths.get(this.temporaryFileName), StandardCopyOption.REPLACE_EXISTING);
            }

            for (Scenario s : (List<Scenario>) trackedModel.getScenarioList().getScenarios()) {
                s.removeScenarioListener(originalModelx);
                s.removeScenarioListener(binaryModel);
            }
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }

        return convertedBNList;
    }

    /**
     * Copies the node's parents in the given network into a new list, keeping their order.
     */
    public List parentsofTreeBNNodes(ExtendedBN bn, ExtendedNode factoried) throws ExtendedBNException {
        List parentsofTreeBNNodes = new java.util.Vector();
        for (int numbofParents = 0; numbofParents < getParentNumber(bn, factoried); numbofParents++) {
            ExtendedNode treeBNRootNodesParent = (ExtendedNode) bn.getParentNodes(factoried).get(numbofParents);
            parentsofTreeBNNodes.add(treeBNRootNodesParent);
        }

        return parentsofTreeBNNodes;
    }

    /**
     * Pairs source and converted networks by position, so both lists must be in the same order;
     * the binary model is destroyed afterwards and can't be used once this returns.
     */
    public void mapNodesForBNList(Model binaryModel, Model originalModel, List originalBNList, List convertedBNList)
            throws InconsistentEvidenceException, Exception {
        for (int i = 0; i < originalBNList.size(); i++) {
            ExtendedBN currentOriginalBN = (ExtendedBN) originalBNList.get(i);
            ExtendedBN currentConvertedBN = (ExtendedBN) convertedBNList.get(i);

            mapNodes(binaryModel, originalModel, currentOriginalBN, currentConvertedBN);
        }
        binaryModel.destroy();
    }

    /**
     * For each source node, the converted node with the same connection id supplies its marginals
     * first and then its states, which replace the source node's states through changeNodeStates2.
     */
    public ExtendedBN mapNodes(Model binaryModel, Model originalModel, ExtendedBN originalBN, ExtendedBN convertedBN)
            throws InconsistentEvidenceException, Exception {
        List nodesList = originalBN.getExtendedNodes();
        ExtendedNode currentSourceNode;
        ExtendedNode currentConvertedNode;

        for (int i = 0; i < nodesList.size(); i++) {
            currentSourceNode = (ExtendedNode) nodesList.get(i);
            currentConvertedNode = convertedBN.getExtendedNodeWithUniqueIdentifier(currentSourceNode.getConnNodeId());
            copyNodesProperties(binaryModel, originalModel, originalBN, currentSourceNode, convertedBN, currentConvertedNode);
            originalBN.changeNodeStates2(currentSourceNode, currentConvertedNode, currentConvertedNode.createDataSetForExtendedStates());
        }

        return originalBN;
    }

    /**
     * Starts marginal collection on the source node for all scenarios, then for each scenario
     * index also present in the converted node's list copies the dataset and statistics across.
     * Scenario positions must match, which holds when the converted model took its scenarios from
     * this model; any failure is logged and the node is left partly copied.
     */
    public void copyNodesProperties(Model binaryModel, Model originalModel, ExtendedBN originalBN, ExtendedNode originalNode, ExtendedBN convertedBN, ExtendedNode convertedNode) {
        try {
            originalModel.getMarginalDataStore().setModel(originalModel);
            MarginalDataItemList orginalMarginalDataItemList = originalModel.getMarginalDataStore().getMarginalDataItemListForNodeUsingIdentifier(originalBN, originalNode);
            orginalMarginalDataItemList.startDataCollection(originalModel.getScenarioList().getScenarios());
            MarginalDataItem mdii = null;
            MarginalDataStore mds = binaryModel.getMarginalDataStore();
            MarginalDataItemList mdilist = mds.getMarginalDataItemListForNode(convertedBN, convertedNode);
            for (int i = 0; i < originalModel.getScenarioList().getScenarios().size(); i++) {
                Scenario scn = (Scenario) originalModel.getScenarioList().getScenarios().get(i);
                orginalMarginalDataItemList.setExBN(originalBN);
                orginalMarginalDataItemList.setExNode(originalNode);
                if(mdilist != null){
	                if (mdilist.getMarginalDataItems().size() > i) {
	                    mdii = mdilist.getMarginalDataItemAtIndex(i);
	                    orginalMarginalDataItemList.getMarginalDataItemAtIndex(i).setDataset(mdii.getDataset());
	                    
	                    MarginalDataItem mdi = orginalMarginalDataItemList.getMarginalDataItemAtIndex(i);	                	
	                    mdi.setmdiStats(binaryModel.getMarginalDataStore().getMarginalDataItemListForNodeUsingIdentifier(convertedBN, convertedNode).getMarginalDataItemAtIndex(i), convertedNode);

	                }
                }
            }

        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }

    }

    /**
     * Like copyNodesProperties but copies only the datasets, not the statistics.
     */
    public static void restorenodeProperties(Model binaryModel, Model originalModel, ExtendedBN originalBN, ExtendedNode originalNode, ExtendedBN convertedBN, ExtendedNode convertedNode) {
        try {
            originalModel.getMarginalDataStore().setModel(originalModel);
            MarginalDataItemList orginalMarginalDataItemList = originalModel.getMarginalDataStore().getMarginalDataItemListForNodeUsingIdentifier(originalBN, originalNode);
            orginalMarginalDataItemList.startDataCollection(originalModel.getScenarioList().getScenarios());
            MarginalDataItem mdii = null;
            MarginalDataStore mds = binaryModel.getMarginalDataStore();
            MarginalDataItemList mdilist = mds.getMarginalDataItemListForNode(convertedBN, convertedNode);

            for (int i = 0; i < originalModel.getScenarioList().getScenarios().size(); i++) {
                Scenario scn = (Scenario) originalModel.getScenarioList().getScenarios().get(i);
                orginalMarginalDataItemList.setExBN(originalBN);
                orginalMarginalDataItemList.setExNode(originalNode);
                if (mdilist != null && mdilist.getMarginalDataItems().size() > i) {
                    mdii = mdilist.getMarginalDataItemAtIndex(i);
                    orginalMarginalDataItemList.getMarginalDataItemAtIndex(i).setDataset(mdii.getDataset());
                }
            }

        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }

    }

    /**
     * For each input node that has not received marginals, finds the first non-constant link whose
     * child is this network and this node, and takes the sending network and node from
     * originalModel. If the sending network is in the model's own list, or its marginal for the
     * scenario is empty or missing, a warning is printed; otherwise the marginal is pushed into
     * the input node as a marginals-changed event.
     */
    private void ensureInputNodesMarginals2(Model model, Model originalModel, ExtendedBN extendedBN, int scenarioCounter)
            throws ExtendedBNException {
        List mplinksToThisEBN = originalModel.getMessagePassingLinksForChild(extendedBN.getId());

        List inputNodes = extendedBN.getInputNodes();

        ExtendedBNList bnlist = model.getExtendedBNList();

        for (int i = 0; i < inputNodes.size(); i++) {
            ExtendedNode inputNodeX = (ExtendedNode) inputNodes.get(i);

            if (!inputNodeX.isInputNodeReceivedMarginals()) {

                ExtendedBN outputBN = null;
                ExtendedNode outputNode = null;

                for (int kl = 0; kl < mplinksToThisEBN.size(); kl++) {
                    MessagePassingLinks mplinks = (MessagePassingLinks) mplinksToThisEBN.get(kl);

                    mplinks.startIterator();
                    while (mplinks.next()) {
                        if (mplinks.getIterationMessagePassingLink() instanceof ConstantMessagePassingLink) {
                            continue;
                        }
                        int listenerExtBnId = mplinks.getIterationChildExtendedBNId();

                        if (listenerExtBnId != extendedBN.getId()) {
                            continue;
                        }
                        int listenerExtNodeId = mplinks.getIterationChildExtendedNodeId();

                        if (listenerExtNodeId != inputNodeX.getId()) {
                            continue;
                        }
                        int senderExtBnId = mplinks.getIterationParentExtendedBNId();
                        ExtendedBN sourceBN = originalModel.getExtendedBNList().getExtendedBN(senderExtBnId);

                        int senderExtendedNodeId = mplinks.getIterationParentExtendedNodeId();
                        ExtendedNode sourceNode = sourceBN.getExtendedNode(senderExtendedNodeId);

                        outputNode = sourceNode;
                        outputBN = sourceBN;
                        break;
                    }

                    if (outputNode != null) {
                        break;
                    }

                }

                boolean printWarningMessage = false;

                if (bnlist.contains2(outputBN)) {
                    printWarningMessage = true;
                } else {
                    try {
                        ExtendedBN outbn = originalModel.getExtendedBN(outputBN.getId());
                        MarginalDataItemList mdil = originalModel.getMarginalDataStore().getMarginalDataItemListForNode(outbn, outbn.getExtendedNodeWithUniqueIdentifier(outputNode.getConnNodeId()));
                        MarginalDataItem mdi = (MarginalDataItem) mdil.getMarginalDataItems().get(scenarioCounter);
                        DataSet ds = mdi.getDataset();
                        if (!ds.getDataPoints().isEmpty()) {
                            ExtendedNodeEvent exNodeEvent = new ExtendedNodeEvent(outputNode, ds);
                            inputNodeX.setupActionForMarginalsChangedEvent(1, true, false, true, false, extendedBN);
                            inputNodeX.extendedNodeMarginalsChanged(exNodeEvent, true);
                            inputNodeX.setInputNodeReceivedMarginals(false);
                        } else {
                            printWarningMessage = true;
                        }
                    } catch (IndexOutOfBoundsException aioobe) {
                        printWarningMessage = true;
                    }
                }
                if (printWarningMessage) {
                    Logger.out().println("\nIt is possible that the marginals on the input node \"" + inputNodeX.getName() + "\" in the \"" + extendedBN.getName() + "\" EBN has not been set correctly.  Because the associated output node could not be found.\nNot neccessarily wrong .");
                }
            }
        }
    }

    /**
     * Copies marginals from a source node into the converted node for each scenario of the binary
     * model, skipping empty datasets. When the source list is not empty it needs at least as many
     * items as the binary model has scenarios.
     */
    public void EnsureInputNodesMarginals(Model binaryModel, Model originalModel, ExtendedBN originalBN, ExtendedNode originalNode, ExtendedBN convertedBN, ExtendedNode convertedNode) {

        try {
            binaryModel.getMarginalDataStore().setModel(binaryModel);
            MarginalDataItemList tMarginalDataItemList = binaryModel.getMarginalDataStore().getMarginalDataItemListForNodeUsingIdentifier(convertedBN, convertedNode);
            tMarginalDataItemList.startDataCollection(binaryModel.getScenarioList().getScenarios());
            MarginalDataItem smdii = null;
            MarginalDataStore smds = originalModel.getMarginalDataStore();
            MarginalDataItemList smdilist = smds.getMarginalDataItemListForNode(originalBN, originalNode);

            for (int i = 0; i < binaryModel.getScenarioList().getScenarios().size(); i++) {

                if (!smdilist.getMarginalDataItems().isEmpty()) {

                    smdii = smdilist.getMarginalDataItemAtIndex(i);
                    if (smdii.getDataset().size() != 0) {
                        tMarginalDataItemList.getMarginalDataItemAtIndex(i).setDataset(smdii.getDataset());
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }

    }

    /**
     * Walks down the source children recursively. A child already named in bigamyNetwork is not
     * cloned again; the link from this node to the child is added unless the child is in
     * bigamyNetwork, this node is too and the child is also a converted node. A child reached by
     * several paths is visited once per path.
     */
    public ExtendedNode findNodeChildren(List convertedBNNodesList, List bigamyNetwork, ExtendedBN generatedBN, ExtendedBN sourceBN, ExtendedNode sourceBNNode) throws ExtendedBNException {
        if (getChildrenList(sourceBN, sourceBNNode).size() != 0) {
            for (int i = 0; i < getChildrenList(sourceBN, sourceBNNode).size(); i++) {
                ExtendedNode child = (ExtendedNode) getChildrenList(sourceBN, sourceBNNode).get(i);
                Boolean cloneFlag = true;
                Boolean addChildFlag = true;
                Boolean sameBigamyNetworkFlag = true;
                // Check whether the child or this node is already in the bigamy network

                for (int j = 0; j < bigamyNetwork.size(); j++) {
                    if (bigamyNetwork.get(j).toString().equals(child.getName().getShortDescription().toString()))
                    {
                        cloneFlag = false;
                    }

                    if (bigamyNetwork.get(j).toString().equals(sourceBNNode.getName().getShortDescription().toString())) {
                        addChildFlag = false;
                    }
                }

                // Check if the child is itself one of the nodes being converted
                for (int k = 0; k < convertedBNNodesList.size(); k++) {
                    if (convertedBNNodesList.get(k).toString().equals(child.getName().getShortDescription().toString())) {
                        sameBigamyNetworkFlag = false;
                    }
                }
                if (cloneFlag) {
                    BNHelper.cloneNode(generatedBN, sourceBN, child);
                }
                if (cloneFlag || addChildFlag || sameBigamyNetworkFlag) {
                    generatedBN.getExtendedNode(sourceBNNode.getName().getShortDescription()).addChild(child);
                }
                findNodeChildren(convertedBNNodesList, bigamyNetwork, generatedBN, sourceBN, child);
            }

        }
        return sourceBNNode;
    }

    /**
     * Evaluates the expression at the two upper bounds and at the two lower bounds of every pair
     * of states from two parents, cutting each result to a whole number. For "a+b" with a in [0,2)
     * and [2,5) and b in [1,3), the results are 5, 1, 8 and 3, returned as [1, 3, 5, 8]. Results
     * printing with "NaN" or "E" are skipped; parse errors are thrown to the caller.
     */
    public List getBoundsforStates(List firstFactoredNodeParentExtendedStates, List secondFactoredNodeParentExtendedStates, String firstFactoredNodeParentId, String secondFactoredNodeParentId, String expression) throws Exception {
        List bounds = new ArrayList();

        Jep parser = new Jep();

        int numberoffirstFactoredNodeParentExtendedStates = firstFactoredNodeParentExtendedStates.size();
        int numberofsecondFactoredNodeParentExtendedStates = secondFactoredNodeParentExtendedStates.size();

        for (int i = 0; i < numberoffirstFactoredNodeParentExtendedStates; i++) {
            //loop for getting the first stats factorized node parent's extended states
            Range firstFactoredNodeParentRange = ((ExtendedState) firstFactoredNodeParentExtendedStates.get(i)).getRange();
            double firstFactoredNodeParentLowerBoundOfNode = firstFactoredNodeParentRange.getLowerBound();
            double firstFactoredNodeParentUpperBoundOfNode = firstFactoredNodeParentRange.getUpperBound();

            for (int j = 0; j < numberofsecondFactoredNodeParentExtendedStates; j++) {
                //loop for getting the second factorized node parent's extended states
                Range secondFactoredNodeParentRange = ((ExtendedState) secondFactoredNodeParentExtendedStates.get(j)).getRange();
                double secondFactoredNodeParentLowerBoundOfNode = secondFactoredNodeParentRange.getLowerBound();
                double secondFactoredNodeParentUpperBoundOfNode = secondFactoredNodeParentRange.getUpperBound();

                //get the upper region of the states combination between the first and second factorized node parents' extended states
                parser.addVariable(firstFactoredNodeParentId, firstFactoredNodeParentUpperBoundOfNode);
                parser.addVariable(secondFactoredNodeParentId, secondFactoredNodeParentUpperBoundOfNode);
                Node node = parser.parse(expression);
                Object evaluationResult1 = parser.evaluate(node);
                String evaluationChecker = evaluationResult1.toString();

                if (!(evaluationChecker.contains("NaN") || evaluationChecker.contains("E"))) {
                    int result = ((Double) evaluationResult1).intValue();
                    bounds.add(Double.valueOf(result));
                }

                //get the lower region of the states combination between the first and second factorized node parents' extended states
                parser.addVariable(firstFactoredNodeParentId, firstFactoredNodeParentLowerBoundOfNode);
                parser.addVariable(secondFactoredNodeParentId, secondFactoredNodeParentLowerBoundOfNode);
                node = parser.parse(expression);
                Object evaluationResult2 = parser.evaluate(node);
                evaluationChecker = evaluationResult2.toString();
                if (!(evaluationChecker.contains("NaN") || evaluationChecker.contains("E"))) {
                    int result = ((Double) evaluationResult2).intValue();
                    bounds.add(Double.valueOf(result));
                }
            }
        }
        bounds = getNoRepeatBounds(bounds);
        bounds = getNoEBounds(bounds);

        return bounds;

    }

    /**
     * Keeps only non-null entries whose text parses as a number, converts them to Double, sorts
     * them and removes neighbouring duplicates. [5, "2", 2.0, "x", 5.0] becomes [2.0, 5.0]; an
     * empty list comes back empty.
     */
    public List getNoRepeatBounds(List bounds) {
        List boundsList = new ArrayList();
        if (bounds.size() != 0) {
            for (int j = 0; j < bounds.size(); j++) {
                if (bounds.get(j) != null && !(bounds.get(j).toString().contains("NaN"))) {
                    String str = bounds.get(j).toString();
                    if (isDouble(str)) {
                        boundsList.add(Double.valueOf(str));
                    }
                }
            }

            Collections.sort(boundsList);

            List newBounds = new ArrayList();
            if (boundsList.size() != 0) {
                newBounds.add(boundsList.get(0));
            }

            for (int i = 1; i < boundsList.size(); i++) {
                if (!boundsList.get(i - 1).equals(boundsList.get(i))) {
                    newBounds.add(boundsList.get(i));
                }
            }
            return newBounds;
        }

        return boundsList;

    }

    /**
     * Double.parseDouble also accepts "Infinity", "-Infinity" and "NaN", so infinite bounds pass
     * this check.
     */
    public boolean isDouble(String str) {
        boolean res = true;

        try {
            Double.parseDouble(str);
        } catch (Exception ex) {
            res = false;
        }
        return res;

    }

    /**
     * Drops entries whose text contains "E" or "NaN". Double prints values of 10^7 and above, or
     * below 10^-3 in size, in "E" notation, so 1.0E7 is dropped while 9999999.0 stays.
     */
    public List getNoEBounds(List bounds) {
        List newBounds = new ArrayList();
        for (int i = 0; i < bounds.size(); i++) {
            if (!bounds.get(i).toString().contains("E") && !bounds.get(i).toString().contains("NaN")) {
                newBounds.add(bounds.get(i));
            }
        }
        bounds = newBounds;
        return bounds;

    }

    /**
     * Compares exact texts, which is how Double prints infinities; any other spelling of infinity
     * is kept.
     */
    public List getNoInfintyBounds(List bounds) {
        List newBounds = new ArrayList();
        for (int i = 0; i < bounds.size(); i++) {
            if (!bounds.get(i).toString().equals("Infinity") && !bounds.get(i).toString().equals("-Infinity")) {
                newBounds.add(bounds.get(i));
            }
        }
        bounds = newBounds;
        return bounds;

    }

    /**
     * Counts operator characters and commas from the second character on, so a leading sign is not
     * counted: "-a+b*c" gives 2.
     */
    public int getNumberofOperators(String param) {
        int numberofOperator = 0;
        for (int n = 1; n < param.length(); n++) {
            String minusExp = (String) param.subSequence(n, n + 1);
            if (minusExp.equals("-") || minusExp.equals("+") || minusExp.equals("*") || minusExp.equals("/") || minusExp.equals("^") || minusExp.equals(",")) {
                numberofOperator += 1;
            }

        }

        return numberofOperator;
    }

    /**
     * Collects bounds for each distribution parameter and returns their sorted, de-duplicated
     * union with infinities removed. A parameter with an operator is evaluated over the two
     * parents' states, a number is taken as it is, and anything else is looked up as a node id
     * whose state edges are used.
     */
    public List getStatesforBoundedDistributions(List parameters, List firstFactoredNodeParentExtendedStates, List secondFactoredNodeParentExtendedStates, String firstFactoredNodeParentId, String secondFactoredNodeParentId, ExtendedBN generatedBN) {
        List newBounds = new ArrayList();
        List bounds = new ArrayList();
        int numberofOperator = 0;
        int infintyFlagforLower = 0;
        int infintyFlagforUpper = 0;
        for (int i = 0; i < parameters.size(); i++) {
            String param = parameters.get(i).toString();
            numberofOperator = getNumberofOperators(param);

            if (!param.contains("UMinus")) {
                if (param.contains("+") || param.contains("-") || param.contains("*") || param.contains("/") || param.contains("^") || param.contains(",")) {
                    try {
                        bounds = getBoundsforStates(firstFactoredNodeParentExtendedStates, secondFactoredNodeParentExtendedStates, firstFactoredNodeParentId, secondFactoredNodeParentId, param);
                    } catch (Exception e) {
                        e.printStackTrace(Logger.err());
                    }

                } else if (isConstantParam(param)) {
                    bounds.add(param);
                } else {
                    ExtendedNode paramNode = generatedBN.getExtendedNodeWithUniqueIdentifier(param);
                    List paramNodeStateList = paramNode.getExtendedStates();

                    for (int k = 0; k < paramNodeStateList.size(); k++) {
                        Range paramNodeStatesRange = ((ExtendedState) paramNodeStateList.get(k)).getRange();
                        bounds.add(Double.valueOf(paramNodeStatesRange.getLowerBound()));
                        bounds.add(Double.valueOf(paramNodeStatesRange.getUpperBound()));
                    }
                }
            } //Minus handling
            else {
                // Parameters containing "UMinus" are evaluated directly when they have an
                // operator; otherwise a number is taken as it is, and a name has "UMinus" replaced
                // by "-1*", so "UMinus(a)" becomes "-1*(a)" before evaluation.
                if (numberofOperator >= 1) {
                    try {
                        bounds = getBoundsforStates(firstFactoredNodeParentExtendedStates, secondFactoredNodeParentExtendedStates, firstFactoredNodeParentId, secondFactoredNodeParentId, param);
                    } catch (Exception e) {
                        e.printStackTrace(Logger.err());
                    }
                } else {
                    if (isConstantParam(param)) {
                        bounds.add(param);
                    } else {
                        CharSequence inputStr = param;
                        String patternStr = "UMinus";
                        String replacementStr = "-1*";

                        Pattern pattern = Pattern.compile(patternStr);

                        Matcher matcher = pattern.matcher(inputStr);

                        String convertedParam = matcher.replaceAll(replacementStr);
                        try {
                            bounds = getBoundsforStates(firstFactoredNodeParentExtendedStates, secondFactoredNodeParentExtendedStates, firstFactoredNodeParentId, secondFactoredNodeParentId, convertedParam);
                        } catch (Exception e) {
                            e.printStackTrace(Logger.err());
                        }
                    }
                }
            }

            for (int j = 0; j < bounds.size(); j++) {
                newBounds.add(bounds.get(j));
            }
        }

        newBounds = getNoRepeatBounds(newBounds);
        newBounds = getNoInfintyBounds(newBounds);

        return newBounds;
    }

    /**
     * Clones every source node whose connection id is not yet in the generated network, then links
     * each newly cloned node to all its source children and from all its source parents, found by
     * name. Every neighbour exists by then, since all missing nodes are cloned before any linking
     * starts.
     */
    public ExtendedBN cloneRemainingNetwork(ExtendedBN sourceBN, ExtendedBN generatedBN) throws ExtendedBNException {
        List sepNodesList = new ArrayList();
        for (int i = 0; i < sourceBN.getExtendedNodes().size(); i++) {
            ExtendedNode remainNode = (ExtendedNode) sourceBN.getExtendedNodes().get(i);
            Boolean notClonedFlag = false;
            for (int j = 0; j < generatedBN.getExtendedNodes().size(); j++) {
                ExtendedNode gonode = (ExtendedNode) generatedBN.getExtendedNodes().get(j);
                if (gonode.getConnNodeId().equals(remainNode.getConnNodeId())) {
                    notClonedFlag = true;
                }

            }
            if (notClonedFlag == false) {
                BNHelper.cloneNode(generatedBN, sourceBN, remainNode);
                sepNodesList.add(remainNode);
            }

        }

        if (sepNodesList.size() > 0) {
            for (int k = 0; k < sepNodesList.size(); k++) {
                ExtendedNode sepNode = (ExtendedNode) sepNodesList.get(k);
                ExtendedNode sepNodechild;
                ExtendedNode sepNodeParent;
                if (sourceBN.getChildNodes(sepNode) != null) {

                    for (int n = 0; n < sourceBN.getChildNodes(sepNode).size(); n++) {

                        sepNodechild = (ExtendedNode) sourceBN.getChildNodes(sepNode).get(n);
                        generatedBN.getExtendedNodeWithName(sepNode.getName().getShortDescription().toString()).addChild(generatedBN.getExtendedNodeWithName(sepNodechild.getName().getShortDescription().toString()));
                    }
                }
                if (sourceBN.getParentNodes(sepNode) != null) {
                    for (int m = 0; m < sourceBN.getParentNodes(sepNode).size(); m++) {
                        sepNodeParent = (ExtendedNode) sourceBN.getParentNodes(sepNode).get(m);
                        generatedBN.getExtendedNodeWithName(sepNodeParent.getName().getShortDescription().toString()).addChild(generatedBN.getExtendedNodeWithName(sepNode.getName().getShortDescription().toString()));
                    }
                }

            }

        }
        return generatedBN;
    }

    /**
     * Same cloning and linking into the last network of the model, followed by the source-order
     * parent reordering and transposed table copy used for table-driven nodes in
     * convertBNToBinaryBN. If the source parent ids can't be read, ids stays null.
     */
    public ExtendedBN cloneRemainingNetwork2(ExtendedBN sourceBN, Model model) throws ExtendedBNException, JepException {

        List sepNodesList = new ArrayList();
        ExtendedBN generatedBN = null;
        generatedBN = model.getExtendedBNAtIndex(model.getExtendedBNList().size() - 1);
        for (int i = 0; i < sourceBN.getExtendedNodes().size(); i++) {
            ExtendedNode remainNode = (ExtendedNode) sourceBN.getExtendedNodes().get(i);
            Boolean notClonedFlag = false;
            for (int j = 0; j < generatedBN.getExtendedNodes().size(); j++) {
                ExtendedNode gonode = (ExtendedNode) generatedBN.getExtendedNodes().get(j);
                if (gonode.getConnNodeId().equals(remainNode.getConnNodeId())) {
                    notClonedFlag = true;
                }

            }
            if (notClonedFlag == false) {
                BNHelper.cloneNode(generatedBN, sourceBN, remainNode);
                sepNodesList.add(remainNode);
            }

        }

        if (sepNodesList.size() > 0) {
            for (int k = 0; k < sepNodesList.size(); k++) {
                ExtendedNode sepNode = (ExtendedNode) sepNodesList.get(k);
                ExtendedNode sepNodechild;
                ExtendedNode sepNodeParent;
                if (sourceBN.getChildNodes(sepNode) != null) {

                    for (int n = 0; n < sourceBN.getChildNodes(sepNode).size(); n++) {

                        sepNodechild = (ExtendedNode) sourceBN.getChildNodes(sepNode).get(n);
                        generatedBN.getExtendedNodeWithName(sepNode.getName().getShortDescription().toString()).addChild(generatedBN.getExtendedNodeWithName(sepNodechild.getName().getShortDescription().toString()));
                    }
                }
                if (sourceBN.getParentNodes(sepNode) != null) {
                    for (int m = 0; m < sourceBN.getParentNodes(sepNode).size(); m++) {
                        sepNodeParent = (ExtendedNode) sourceBN.getParentNodes(sepNode).get(m);
                        generatedBN.getExtendedNodeWithName(sepNodeParent.getName().getShortDescription().toString()).addChild(generatedBN.getExtendedNodeWithName(sepNode.getName().getShortDescription().toString()));
                    }
                }

            }

        }

        for (int i = 0; i < generatedBN.getExtendedNodes().size(); i++) {
            ExtendedNode enode = (ExtendedNode) generatedBN.getExtendedNodes().get(i);
            ExtendedNode senode = sourceBN.getExtendedNodeWithUniqueIdentifier(enode.getConnNodeId());
            List tparent = generatedBN.getParentNodes(enode);
            if (enode.getFunctionMode() == 0 && tparent.size() != 0) {
                String ids[] = null;
                try {
                    ids = sourceBN.getConnBN().getParentIds(senode.getConnNodeId());
                } catch (Exception ex) {
                }
                List orderparent = new ArrayList();
                for (int s = 0; s < tparent.size(); s++) {
                    ExtendedNode pnode = generatedBN.getExtendedNodeWithUniqueIdentifier(ids[s]);
                    orderparent.add(pnode);
                    generatedBN.removeRelationship(pnode, enode);
                    enode.addParent(pnode);
                }

                float[][] npt = senode.getNPT();
                double[][] dnpt = new double[npt.length][npt[0].length];
                for (int x = 0; x < dnpt.length; x++) {
                    for (int y = 0; y < dnpt[0].length; y++) {
                        dnpt[x][y] = npt[x][y];
                    }
                }
                enode.setNPT(convertNPT2(dnpt), orderparent);
            }
        }

        return generatedBN;
    }

    /**
     * For recorded bigamy parents that are not themselves converted nodes, links from each of
     * their source parents are added again in the generated network, matching nodes by name.
     */
    public ExtendedBN checkLinkBetweenBimayNodesParent(List bigamyNodeParentsList, List convertedBNNodesList, ExtendedBN sourceBN, ExtendedBN generatedBN)
            throws ExtendedBNException {

        for (int i = 0; i < bigamyNodeParentsList.size(); i++) {
            Boolean ifparentisBigamyNode = false;
            ExtendedNode parentNode = (ExtendedNode) bigamyNodeParentsList.get(i);
            for (int j = 0; j < convertedBNNodesList.size(); j++) {
                if (convertedBNNodesList.get(j).toString().equals(parentNode.getName().getShortDescription().toString())) {
                    ifparentisBigamyNode = true;
                }
            }

            if (ifparentisBigamyNode == false && sourceBN.getParentNodes(parentNode) != null) {
                for (int p = 0; p < sourceBN.getParentNodes(parentNode).size(); p++) {
                    ExtendedNode parentNodeParent = (ExtendedNode) sourceBN.getParentNodes(parentNode).get(p);
                    generatedBN.getExtendedNodeWithName(parentNodeParent.getName().getShortDescription().toString())
                            .addChild(generatedBN.getExtendedNodeWithName(parentNode.getName().getShortDescription().toString()));
                }
            }
        }
        return generatedBN;
    }

    /**
     * Pairs the n recorded nodes with the last n recorded networks: with 5 networks and 3 nodes
     * the offset is 2, so nodes 0 to 2 go with networks 2 to 4. Nodes in function mode 2 are not
     * cloned here; the others are cloned from their network into the generated one.
     */
    public ExtendedBN recloneBigamyNode(List factorizedBNNodeList, List factorizedBNList, ExtendedBN generatedBN) throws ExtendedBNException {
        int offset = factorizedBNList.size() - factorizedBNNodeList.size();
        for (int numberofConvertedBNNode = 0; numberofConvertedBNNode < factorizedBNNodeList.size(); numberofConvertedBNNode++) {
            ExtendedNode reCloneNode = (ExtendedNode) factorizedBNNodeList.get(numberofConvertedBNNode);
            ExtendedBN reClonefromBN = (ExtendedBN) factorizedBNList.get(offset + numberofConvertedBNNode);
            if (reCloneNode.getFunctionMode() == 2) {
                ExtendedNode partitionS = generatedBN.getExtendedNodeWithUniqueIdentifier(reCloneNode.getConnNodeId());
                ExtendedNode partitionND = reClonefromBN.getExtendedNodeWithUniqueIdentifier(reCloneNode.getConnNodeId());
            } else {
                BNHelper.cloneNode(generatedBN, (ExtendedBN) factorizedBNList.get(offset + numberofConvertedBNNode), (ExtendedNode) factorizedBNNodeList.get(numberofConvertedBNNode));
            }
        }

        return generatedBN;
    }

    /**
     * Copies the source id onto each generated node with the same connection id and returns the
     * largest copied id, or -1 when none match.
     */
    public int resetNodeid(ExtendedBN generatedBN, ExtendedBN sourceBN) {
        int largeId = -1;
        for (int i = 0; i < generatedBN.getExtendedNodes().size(); i++) {
            ExtendedNode node = (ExtendedNode) generatedBN.getExtendedNodes().get(i);
            for (int j = 0; j < sourceBN.getExtendedNodes().size(); j++) {
                ExtendedNode originalNode = (ExtendedNode) sourceBN.getExtendedNodes().get(j);
                if (node.getConnNodeId().equals(originalNode.getConnNodeId())) {
                    int originalNodeId = originalNode.getId();
                    node.setId(originalNodeId);
                    if (largeId < originalNodeId) {
                        largeId = originalNodeId;
                    }
                }

            }
        }
        return largeId;
    }

    /**
     * Expands each encoded piece: "a_Y_b" becomes "max(a,b)" and "a_Z_b_Z_c" becomes "min(a,b,c)".
     * "_Y_" is tested first, so "a_Y_b_Z_c" becomes "max(a,b_Z_c)"; pieces without either pass
     * through unchanged.
     */
    public List maxminfilter(String[] paramsplit) {
        List Paramnew = new ArrayList();
        for (int pp = 0; pp < paramsplit.length; pp++) {
            String paramitem = paramsplit[pp];
            if (paramitem.contains("_Y_")) {
                paramitem = StrReplace(paramitem, "_Y_", ",");
                paramitem = "max(" + paramitem + ")";
                Paramnew.add(paramitem);
            } else {
                if (paramitem.contains("_Z_")) {
                    paramitem = StrReplace(paramitem, "_Z_", ",");
                    paramitem = "min(" + paramitem + ")";
                    Paramnew.add(paramitem);
                } else {
                    Paramnew.add(paramitem);
                }
            }
        }
        return Paramnew;
    }

    /**
     * The checks are substring checks in this order. "BetaPert" is checked before "Beta", and
     * "LogNormal" is caught before "Normal". Comparative, and any unknown name, return null.
     */
    public ExtendedNodeFunction functypeconverter(String str, List param) {
        ExtendedNodeFunction expf = null;
        if (str.contains("BetaPert")) {
            expf = new ExtendedNodeFunction(BetaPert.displayName, param);
        } else if (str.contains("Beta")) {
            expf = new ExtendedNodeFunction(Beta.displayName, param);
        } else if (str.contains("Binomial") && !str.contains("NegativeBinomial")) {
            expf = new ExtendedNodeFunction(Binomial.displayName, param);
        } else if (str.contains("ChiSquared")) {
            expf = new ExtendedNodeFunction(ChiSquared.displayName, param);
        } else if (str.contains("Exponential")) {
            expf = new ExtendedNodeFunction(Exponential.displayName, param);
        } else if (str.contains("ExtremeValue")) {
            expf = new ExtendedNodeFunction(ExtremeValue.displayName, param);
        } else if (str.contains("Geometric")) {
            expf = new ExtendedNodeFunction(Geometric.displayName, param);
        } else if (str.contains("Hypergeometric")) {
            expf = new ExtendedNodeFunction(Hypergeometric.displayName, param);
        } else if (str.contains("Logistic")) {
            expf = new ExtendedNodeFunction(Logistic.displayName, param);
        } else if (str.contains("LogNormal")) {
            expf = new ExtendedNodeFunction(LogNormal.displayName, param);
        } else if (str.contains("NegativeBinomial")) {
            expf = new ExtendedNodeFunction(NegativeBinomial.displayName, param);
        } else if (str.contains("TNormal")) {
            expf = new ExtendedNodeFunction(TNormal.displayName, param);
        } else if (str.contains("Gamma")) {
            expf = new ExtendedNodeFunction(Gamma.displayName, param);
        } else if (str.contains("Poisson")) {
            expf = new ExtendedNodeFunction(Poisson.displayName, param);
        } else if (str.contains("Student")) {
            expf = new ExtendedNodeFunction(Student.displayName, param);
        } else if (str.contains("Normal")) {
            expf = new ExtendedNodeFunction(Normal.displayName, param);
        } else if (str.contains("Triangle")) {
            expf = new ExtendedNodeFunction(Triangle.displayName, param);
        } else if (str.contains("Uniform")) {
            expf = new ExtendedNodeFunction(Uniform.displayName, param);
        } else if (str.contains("Weibull")) {
            expf = new ExtendedNodeFunction(Weibull.displayName, param);
        } else if (str.contains("Comparative")) {
        }
        return expf;
    }

    /**
     * Replaces every occurrence of rFix from left to right, resuming the search after the inserted
     * text, so a replacement that contains rFix is not matched again. StrReplace("a_Y_b_Y_c",
     * "_Y_", ",") gives "a,b,c"; the pattern is taken literally, not as a regular expression.
     */
    public static String StrReplace(String rStr, String rFix, String rRep) {
        int l = 0;
        String gRtnStr = rStr;
        while (true) {

            l = rStr.indexOf(rFix, l);
            if (l == -1) {
                break;
            }
            gRtnStr = rStr.substring(0, l) + rRep + rStr.substring(l + rFix.length());
            l += rRep.length();
            rStr = gRtnStr;
        }

        return gRtnStr.substring(0, gRtnStr.length());
    }

    /**
     * Widens a float table into a flat double array of rows times columns cells; convertBNList
     * uses it for parentless table-driven nodes.
     */
    public static double[] convertNPT(float[][] sourceNPT) {
        float[][] sNPT = sourceNPT;
        double[] tNPT = new double[sNPT.length * sNPT[0].length];
        for (int row = 0; row < sNPT.length; row++) { //number of rows
            for (int col = 0; col < sNPT[0].length; col++) {  //number of coulmns		     	   
                tNPT[row * col + row] = sNPT[row][col];
            }
        }
        return tNPT;
    }

    /**
     * Transposes while copying, so tNPT[r][c] = sourceNPT[c][r] and a 2 by 3 table becomes 3 by 2;
     * the source's first row must exist, since its length sets the row count.
     */
    private static double[][] convertNPT2(double[][] sourceNPT) {
        double[][] tNPT = new double[sourceNPT[0].length][sourceNPT.length];
        for (int row = 0; row < tNPT.length; row++) { //number of rows
            for (int col = 0; col < tNPT[0].length; col++) {  //number of coulmns


                tNPT[row][col] = sourceNPT[col][row];
            }
        }
        return tNPT;
    }

    /**
     * Widens a float table to double without changing its shape.
     */
    private static double[][] convertNPT3(float[][] sourceNPT) {
        double[][] tNPT = new double[sourceNPT.length][sourceNPT[0].length];
        for (int row = 0; row < tNPT.length; row++) { //number of rows
            for (int col = 0; col < tNPT[0].length; col++) {  //number of coulmns


                tNPT[row][col] = sourceNPT[row][col];
            }
        }
        return tNPT;
    }

    /**
     * Returns the text between the first "(" and the last ")": "TNormal(max(a,b),1,0,10)" gives
     * "max(a,b),1,0,10". Text without a ")" throws, since the end index is then -1.
     */
    public String getExpressionforStatisticDistribution(String nodeFunction) {

        int bracketPos = nodeFunction.indexOf("(");
        int lastBrackPos = nodeFunction.lastIndexOf(")");
        return (String) nodeFunction.subSequence((bracketPos + 1), lastBrackPos);
    }

    /**
     * Reads the row-major table as one column per parent state combination, each column holding
     * the node's states in order. With 3 states and 12 cells there are 4 columns, and cell 5 lands
     * in data[2][1]. Column labels cycle through the last parent's states; an integer range [3,6)
     * is labelled "3 - 5" and [4,5) just "4".
     */
    public double[][] getNPTTableModel(ExtendedNode enode, List parents) throws ExtendedBNException {
        float[] rowmajornpt = enode.getRowMajorNPT();
        int noOfStates = enode.getExtendedStates().size();
        int noOfParentStateCombos = rowmajornpt.length / noOfStates; //divide total NPT cells by the number of states of this node
        double[][] data = new double[noOfStates][noOfParentStateCombos];
        int constantCounter = 0;
        String[] columnNames = new String[noOfParentStateCombos];
        ExtendedNode lastParent = null;
        if (parents == null || parents.size() <= 0) {
        } else {
            lastParent = (ExtendedNode) parents.get(parents.size() - 1);
            List lastParentExtendedStates = lastParent.getExtendedStates();

            int numberOfParentStates = lastParentExtendedStates.size();
            int tempStateCounter = 0;
            for (int i = 0; i < noOfParentStateCombos; i++) {

                if (tempStateCounter == numberOfParentStates) {
                    tempStateCounter = 0;
                }
                ExtendedState es = (ExtendedState) lastParentExtendedStates.get(tempStateCounter);

                if (lastParent.getClass().equals(IntegerIntervalEN.class)) {
                    Range r = es.getRange();
                    int lower = (int) r.getLowerBound();
                    int upper = (int) r.getUpperBound();

                    upper -= 1;
                    if (upper == lower) {
                        columnNames[i] = String.valueOf(lower);
                    } else {
                        columnNames[i] = new String(lower + " - " + upper);
                    }
                } else {
                    columnNames[i] = es.getName().getShortDescription();
                }
                tempStateCounter++;
            }
        }
        for (int i = 0; i < noOfParentStateCombos; i++) {
            for (int j = 0; j < noOfStates; j++) {
                data[j][i] = rowmajornpt[constantCounter++];
            }
        }

        return data;
    }

    /**
     * Accepts digits only, so "-3" and "2.5" are false; an empty string is true because the loop
     * never runs.
     */
    public static boolean isNumeric(String str) {
        int i = str.length();
        while (--i >= 0) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for ASCII letters: "max" passes, "TNormal2" fails, and an empty string passes
     * because no character is checked.
     */
    public static boolean isPhonticName(String str) {
        char[] chars = str.toCharArray();
        boolean isPhontic = false;
        for (int i = 0; i < chars.length; i++) {

            isPhontic = (chars[i] >= 'a' && chars[i] <= 'z') || (chars[i] >= 'A' && chars[i] <= 'Z');
            if (isPhontic == false) {
                return false;
            }

        }
        return true;
    }

    public int NumType(String s) {
        //Returns 0 if the string parses as a number, otherwise -1.
        try {
            Double n = Double.valueOf(Double.parseDouble(s));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Progress is kept as a double, so small steps accumulate; getCurrentProgress truncates, and
     * two steps of 0.4 still report 0.
     */
    public void updateCurrentProgress(double inc) {
        progress += inc;
    }

    @Override
    public int getCurrentProgress() {
        return (int) progress;
    }

    @Override
    public void terminateProgressableTask() {
        // Sets progress to the task length, which is still -1 if getLengthOfProgressableTask has
        // not been called since the last reset.
        terminateProgressableTask = true;
        progress = lengthOfProgressableTask;
    }

    @Override
    public boolean isProgressableTaskDone() {
        return progressableTaskDone;
    }

    @Override
    public int getLengthOfProgressableTask() {
        // Fixes the length at 200 on every call, overwriting any value set earlier.
        lengthOfProgressableTask = 200;
        return lengthOfProgressableTask;
    }

    protected int lengthOfProgressableTask = -1;
    protected double progress = 0;
    protected boolean progressableTaskDone = false;
    public boolean terminateProgressableTask = false;

    /**
     * Prefers the function mode of the source node with the same connection id and falls back to
     * the target's own mode when the source network has no such node.
     */
    public static int resolveFunctionMode(ExtendedNode targetNode, ExtendedBN sourceBN) {
        int functionMode = targetNode.getFunctionMode();
        ExtendedNode originalNode = sourceBN.getExtendedNodeWithUniqueIdentifier(targetNode.getConnNodeId());
        if (originalNode != null) {
            functionMode = originalNode.getFunctionMode();
        }
        return functionMode;
    }
}

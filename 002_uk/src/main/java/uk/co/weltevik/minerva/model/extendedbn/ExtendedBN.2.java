package uk.co.weltevik.minerva.model.extendedbn;

import com.singularsys.jep.JepException;
import com.singularsys.jep.PostfixMathCommandI;
import com.singularsys.jep.parser.Node;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.binaryfactorisation.AggregationDesugarer;
import uk.co.weltevik.minerva.util.model.Connectable;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.Writable;
import uk.co.weltevik.minerva.util.nptgenerator.ExpressionParser;
import uk.co.weltevik.minerva.util.nptgenerator.Function;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.MFromN;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyAnd;
import uk.co.weltevik.minerva.util.nptgenerator.parserextension.NoisyOr;

/**
 * Holds a BN's extended nodes. checkExpressions reports its findings through expressionMessages
 * and expressionStatus rather than by throwing.
 */
public class ExtendedBN implements ExtendedNodeListener,
                                   Nameable,
                                   Writable,
                                   Connectable,
                                   NamedFamilyMember,
                                   Progressable {

    /**
     * Matches an Indicator(parentId, target) term; group 1 is the parent ID and
     * group 2 the quoted label or bare value it is compared to.
     */
    private static final Pattern INDICATOR_TERM = Pattern.compile("Indicator\\s*\\(\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*,\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,()]+?)\\s*\\)");

    /**
     * The unique ID associated with this BN.
     */
    private int id;

    /**
     * The list of extended nodes in this BN.
     */
    private List extendedNodes;
    /**
     * Any messages accumulated during <code>checkExpressions</code>.
     */
    public ArrayList<String> expressionMessages = new ArrayList<>();
    /**
     * Any status values accumulated during <code>checkExpressions</code>.
     */
    public ArrayList<String> expressionStatus = new ArrayList<>();

    /**
     * Performs a consistency check. Sets messages for any problems found.
     *
     * @throws uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException
     */
    public void checkExpressions() throws ExtendedBNException, com.singularsys.jep.JepException {

        // Scratch pair reused for every problem found. Each problem adds exactly one entry to
        // expressionMessages and one "notok" to expressionStatus, so the two lists stay aligned
        // index by index. Keep that pairing in any new check.
        String[] message = {"empty", "ok"};
        // Cleared first so the lists describe only this run.
        expressionStatus.clear();
        expressionMessages.clear();

        // firstly check that the NPT is not all zeros or any negative (applies
        // to ALL NODES
        String checkNPTsNotOK = isNPTallZerosOrAnyNegative();
        // null means every NPT passed. Otherwise the value is the name of the first node that
        // failed.
        if (checkNPTsNotOK != null) { // not OK
            message[0] = "The NPT for node \"" + checkNPTsNotOK + "\" contains negative values or is all zero.";
            message[1] = "notok";
            expressionMessages.add(message[0]);
            expressionStatus.add(message[1]);
        }

        // Marginal functions must not depend on one another.
        checkMarginalFunctionsAcyclic();

        // now check the expressions
        for (int i = 0; i < extendedNodes.size(); i++) {
            // Collected across all functions of this node, so the unused-parent check sees every
            // token the node's expressions mention.
            Set<String> parsedTokens = new TreeSet<>();
            ExtendedNode node = (ExtendedNode) extendedNodes.get(i);
            // A node whose only function is Comparative(DecisionUniform()) skips every check. The
            // "" + prefix turns a null function into the string "null", so the comparison cannot
            // throw.
            if (node.getFunctionMode() == 1 &&
                    "Comparative(DecisionUniform())".equals("" + node.getCurrentNodeFunction())) {
                continue;
            }
            List parentNames = new ArrayList();
            List parents = getParentNodes(node); // might not be the actual parents. could be function nodes
            for (int j = 0; j < parents.size(); j++) {
                ExtendedNode parent = (ExtendedNode) parents.get(j);
                String altId = parent.getConnNodeId();
                parentNames.add(altId);
                // Reserved words cannot be used as node IDs because each parent ID becomes a
                // parser variable.
                if (isReservedKeyword(altId)) { // don't allow any reserved keywords as parent names
                    message[0] = "Node `" + parent.getName().getShortDescription() + "` is using a reserved keyword `" + altId + "` as ID, please refer to the User Manual for the list of all reserved keywords.";
                    message[1] = "notok";
                    expressionMessages.add(message[0]);
                    expressionStatus.add(message[1]);
                    node.setNptReCalcRequired(true);
                }
            }
            int expressionType = node.getFunctionMode();

            // Mode 0 has no expression, which a dynamically discretisable node needs.
            if (expressionType == 0 && node instanceof ContinuousEN &&
                    ((ContinuousEN) node).isDynamicallyDiscretisable()) {
                boolean DDnode = true;
                if (DDnode) {
                    message[0] = "Node is a simulation node but does not have an expression " + node.getName();
                    message[1] = "notok";
                    expressionMessages.add(message[0]);
                    expressionStatus.add(message[1]);
                    node.setNptReCalcRequired(true);
                }
            }

            List functions = new ArrayList();

            // Mode 1 checks the single current function and mode 2 the per-partition functions.
            // Any other mode leaves the list empty, so the per-function checks below do nothing
            // for it.
            switch (expressionType) {

                case 1:
                    ExtendedNodeFunction enf1 = node.getCurrentNodeFunction();

                    functions.add(enf1);

                    if (functions.isEmpty()) {
                        message[0] = "Empty expression in node " + node.getName();
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                    }

                    break;

                case 2:
                    List extendedNodeFunctions = node.getCurrentPartitionedModelNodeFunctions();
                    List partitionModelNodes = new ArrayList();
                    partitionModelNodes = node.getCurrentPartitionedParentModelNodes();
                    int parentNodeCombinations = 1;

                    // count the state combinations of the partitioning parents
                    for (int j = 0; j < partitionModelNodes.size(); j++) {
                        ExtendedNode parentNode = (ExtendedNode) partitionModelNodes.get(j);

                        // TODO now check that all of the states are accounted for in MFN depending on parent discretisations
                        List nodeStates = parentNode.getExtendedStates();

                        // Product of the partitioning parents' state counts. For example, parents
                        // with 2 and 3 states give 6 combinations, which the check below compares
                        // against the number of partition functions.
                        parentNodeCombinations = nodeStates.size() * parentNodeCombinations;
                    }

                    // A partitioned expression with no partitioning parents is reported as empty.
                    if (partitionModelNodes.size() == 0) {
                        message[0] = "Empty expression in node " + node.getName();
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                    }

                    // Fewer functions than parent state combinations means some partition has no
                    // expression.
                    if (parentNodeCombinations > extendedNodeFunctions.size()) {
                        message[0] = "Empty expression in node " + node.getName();
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                    }

                    for (int j = 0; j < extendedNodeFunctions.size(); j++) {
                        ExtendedNodeFunction enf2 = (ExtendedNodeFunction) extendedNodeFunctions.get(j);
                        functions.add(enf2);
                    }
                    if (functions.isEmpty()) {
                        message[0] = "Empty expression in node " + node.getName();
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                    }

                    break;
            }
            // Flag Indicator(parent, state) terms that can never match the parent's states.
            for (int f = 0; f < functions.size(); f++) {
                ExtendedNodeFunction enfInd = (ExtendedNodeFunction) functions.get(f);
                // Null functions or parameter lists, and parameters that are not strings, are
                // skipped rather than reported.
                if (enfInd == null || enfInd.getParameters() == null) continue;
                for (int p = 0; p < enfInd.getParameters().size(); p++) {
                    Object rawParam = enfInd.getParameters().get(p);
                    if (!(rawParam instanceof String)) continue;
                    Matcher mInd = INDICATOR_TERM.matcher((String) rawParam);
                    while (mInd.find()) {
                        String indParentId = mInd.group(1);
                        // Trimmed so the quote and number tests below ignore surrounding spaces.
                        String indTarget = mInd.group(2).trim();

                        ExtendedNode indParent = null;
                        for (int q = 0; q < parents.size(); q++) {
                            ExtendedNode cand = (ExtendedNode) parents.get(q);
                            if (indParentId.equals(cand.getConnNodeId())) {
                                indParent = cand;
                                break;
                            }
                        }
                        // An Indicator naming something other than a parent is left for the parser
                        // to report.
                        if (indParent == null) continue;

                        // A label must be wrapped in double quotes and be at least two characters
                        // long, so a lone `"` is neither a label nor a number.
                        boolean targetIsLabel = indTarget.length() >= 2 && indTarget.startsWith("\"") && indTarget.endsWith("\"");
                        boolean targetIsNumber = false;
                        if (!targetIsLabel) {
                            try { Double.parseDouble(indTarget); targetIsNumber = true; } catch (NumberFormatException nfe) { targetIsNumber = false; }
                        }
                        if (!targetIsLabel && !targetIsNumber) continue;   // not a recognisable comparison; leave to the parser

                        // Only the two mismatched pairings are flagged here. A label against a
                        // labelled parent, or a number against a numeric parent, passes.
                        boolean parentIsLabelValued = (indParent instanceof LabelledEN);
                        if (!parentIsLabelValued && targetIsLabel) {
                            // Numeric parent compared to a state label — match it against the declared state names.
                            String want = indTarget.substring(1, indTarget.length() - 1);
                            boolean named = false;
                            for (Object stObj : indParent.getExtendedStates()) {
                                ExtendedState st = (ExtendedState) stObj;
                                if (want.equals(st.getName().getShortDescription())) { named = true; break; }
                                try { if (Double.parseDouble(want) == st.getNumericalValue()) { named = true; break; } } catch (NumberFormatException e) { }
                            }
                            if (!named) {
                                message[0] = "Indicator(" + indParentId + ", " + indTarget + ") in node "
                                        + node.getName().getShortDescription() + " can never match: " + indTarget
                                        + " is not a state of `" + indParentId + "`" + indicatorHint(indParent) + ".";
                                message[1] = "notok";
                                expressionMessages.add(message[0]);
                                expressionStatus.add(message[1]);
                                node.setNptReCalcRequired(true);
                            }
                        } else if (parentIsLabelValued && targetIsNumber) {
                            // Labelled parent compared to a bare number — the data it carries is a
                            // state label, which this comparison can never equal.
                            message[0] = "Indicator(" + indParentId + ", " + indTarget + ") in node "
                                    + node.getName().getShortDescription() + " can never match: `" + indParentId
                                    + "` is a labelled node, so its states reach the expression as a state label."
                                    + " Name the state instead, e.g. Indicator(" + indParentId + ", \"" + firstStateLabel(indParent) + "\")"
                                    + indicatorHint(indParent) + ".";
                            message[1] = "notok";
                            expressionMessages.add(message[0]);
                            expressionStatus.add(message[1]);
                            node.setNptReCalcRequired(true);
                        }
                    }
                }
            }
            // Validate the argument count, scale and cutpoint order of Probit functions.
            for (int f = 0; f < functions.size(); f++) {
                ExtendedNodeFunction enfP = (ExtendedNodeFunction) functions.get(f);
                // Matches only the exact name "Probit". A null parameter list counts as zero
                // arguments supplied.
                if (enfP == null || !"Probit".equals(enfP.getName())) continue;
                List paramsP = enfP.getParameters();
                int supplied = (paramsP == null) ? 0 : paramsP.size();
                int k = node.getExtendedStates().size();
                // One linear predictor, one scale, then one cutpoint per boundary between states.
                // For example, a 3-state node needs 2 + 2 = 4 arguments, and a 2-state node needs
                // 3.
                int required = 2 + (k - 1);
                if (supplied != required) {
                    message[0] = "Probit in node " + node.getName().getShortDescription()
                            + " requires exactly " + required + " arguments for a " + k + "-state node"
                            + " \u2014 the linear predictor, the scale, then " + (k - 1) + " cutpoint(s)"
                            + " \u2014 but " + supplied + " were supplied. The scale is mandatory:"
                            + " write 1 for standard probit.";
                    message[1] = "notok";
                    expressionMessages.add(message[0]);
                    expressionStatus.add(message[1]);
                    node.setNptReCalcRequired(true);
                    // Skips the scale and cutpoint checks for this function, because with the
                    // wrong count the indexes read below may not exist.
                    continue;
                }
                Double litSigma = literalDouble(paramsP.get(1));
                // Written as !(x > 0) so that zero, negatives and NaN are all rejected. A scale
                // that is not a literal number comes back as null and is not checked here.
                if (litSigma != null && !(litSigma > 0.0)) {
                    message[0] = "Probit in node " + node.getName().getShortDescription()
                            + " has scale " + litSigma + ". The scale must be a positive number.";
                    message[1] = "notok";
                    expressionMessages.add(message[0]);
                    expressionStatus.add(message[1]);
                    node.setNptReCalcRequired(true);
                }
                Double previous = null;
                for (int c = 2; c < supplied; c++) {
                    Double cut = literalDouble(paramsP.get(c));
                    // A non-literal cutpoint resets the comparison. For example, 1, x, 0 is not
                    // flagged, because 0 is only compared with a literal that directly precedes
                    // it.
                    if (cut == null) { previous = null; continue; }  // not a literal to compare
                    // Equal cutpoints fail as well, since the order must be strictly increasing.
                    // Only the first out-of-order pair is reported.
                    if (previous != null && !(cut > previous)) {
                        message[0] = "Probit in node " + node.getName().getShortDescription()
                                + " requires strictly increasing cutpoints, but " + cut
                                + " does not exceed " + previous + ". Out of order, the bands overlap"
                                + " and every probability is wrong.";
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                        break;
                    }
                    previous = cut;
                }
                // Bands map onto states in declared order, so the states of a
                // DiscreteRealEN must be declared in increasing numerical order.
                if (node instanceof DiscreteRealEN) {
                    double prevValue = Double.NEGATIVE_INFINITY;
                    for (Object stObj : node.getExtendedStates()) {
                        double v = ((ExtendedState) stObj).getNumericalValue();
                        // Starts from negative infinity, so the first state always passes unless
                        // its value is itself negative infinity. Equal values count as out of
                        // order.
                        if (v <= prevValue) {
                            message[0] = "Probit in node " + node.getName().getShortDescription()
                                    + " maps its ordered bands onto states in declared order, but this"
                                    + " node's states are not declared in increasing numerical order ("
                                    + v + " follows " + prevValue + ")."
                                    + " Reorder the states so the ordinal direction is unambiguous.";
                            message[1] = "notok";
                            expressionMessages.add(message[0]);
                            expressionStatus.add(message[1]);
                            node.setNptReCalcRequired(true);
                            break;
                        }
                        prevValue = v;
                    }
                }
            }
            // When truncation is enabled, report functions whose truncation window
            // cannot be applied to this node. See Function.carriesTruncationWindow.
            if (Model.DISTRIBUTION_TRUNCATION) {
                for (int f = 0; f < functions.size(); f++) {
                    ExtendedNodeFunction enfT = (ExtendedNodeFunction) functions.get(f);
                    if (enfT == null || enfT.getName() == null || enfT.getParameters() == null) continue;
                    // Only functions whose name and argument count carry a truncation window are
                    // asked for a refusal reason.
                    if (!Function.carriesTruncationWindow(enfT.getName(), enfT.getParameters().size())) continue;
                    String refusal = Function.truncationRefusalReason(enfT.getName(), node, parents.size());
                    if (refusal != null) {
                        message[0] = refusal;
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                    }
                }
            }
            // Parents still in this list at the end are reported as unused. The list is only
            // filled for expression modes that are not Comparative. Partitioning parents are
            // removed up front because partitioning already counts as using them.
            List<ExtendedNode> parentsCopy = new ArrayList<>();
            if (expressionType != 0
                    && !node.containsFunctionOfType("Comparative")) {
                parentsCopy = new ArrayList<>(parents);
                parentsCopy.removeAll(node.getPartitionedExpressionModelNodes());
            }
            for (int k = 0; k < functions.size(); k++) {
                ExtendedNodeFunction enf = (ExtendedNodeFunction) functions.get(k);
                ExpressionParser parser = ExpressionParser.getNewInstance();
                // add the parent names as variables
                parentNames.stream().forEach(parentName -> {
                    try {
                        String parent_id = (String) parentName;
                        ExtendedNode parent_en = getExtendedNodeWithUniqueIdentifier(parent_id);
                        if (parent_en instanceof LabelledEN) {
                            String state = ((ExtendedState) ((LabelledEN) getExtendedNodeWithUniqueIdentifier(parent_id)).getExtendedStates().get(0)).getName().getShortDescription();
                            parser.addVariable(parent_id, state);
                        } else {
                            parser.addVariable(parent_id, 0.0);
                        }
                    } catch (com.singularsys.jep.JepException e) {
                    }
                });

                // declare the node arguments of node-referencing functions
                declareNodeReferenceArguments(parser, enf);

                // declare this node's expression variables
                parser.addVariableVars(node.getExpressionVariables().getVariables());

                // check if the node is still connected to the parent
                String nodeId = node.getConnNodeId();
                // A parent counts as connected only if its BN lists this node's ID among its
                // children. Any exception while looking this up, such as a missing list, counts as
                // not connected.
                for (int j = 0; j < parents.size(); j++) {
                    ExtendedNode parentNode = (ExtendedNode) parents.get(j);

                    String altId = ((ExtendedNode) parents.get(j)).getConnNodeId();
                    Boolean parentNodeFound = false;
                    try {
                        String[] childIdsForParent = parentNode.getConnBn().getChildrenIds(altId);
                        for (int l = 0; l < childIdsForParent.length; l++) { // loop over children of candidate parent
                            String id = childIdsForParent[l];
                            if (id.equals(nodeId)) {
                                parentNodeFound = true;
                                break;
                            }
                        }
                    } catch (Exception e) { // catch any discrepancies like list does not exist.
                    }

                    if (!parentNodeFound) {
                        message[0] = "Node corrupted with one or more spurious parent nodes " + node.getName() + ". \n\n" + "Please delete and recreate node.";
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                    }
                }
                // a node without any expression cannot be checked further
                if (node.getPartitionedExpressions().isEmpty() && node.getExpression() == null) {
                    message[0] = "Empty expression in node " + node.getName();
                    message[1] = "notok";
                    expressionMessages.add(message[0]);
                    expressionStatus.add(message[1]);
                    node.setNptReCalcRequired(true);
                    break;
                }
                if (enf == null) {
                    return;
                }
                // Translate legacy function names to their current equivalents.
                migrateLegacyFunctionName(enf);
                // try check for certain operators allowed in certain node types
                String basicFunction = enf.getName();

                // try check that all functions used are allowed
                if (Arrays.binarySearch(node.getSupportedFunctionTypes(), basicFunction) < 0) { // function not found in the list
                    if (Logger.isDebugMode()) {
                        Logger.out().println("Allowed: " + Arrays.toString(node.getSupportedFunctionTypes()));
                        Logger.out().println("func to check:" + basicFunction);
                    }
                    message[0] = "Unsupported function '" + basicFunction + "'. To see the list of functions allowed for this node type, go to node properties and open Node Probability Table tab.";
                    expressionMessages.add("Invalid expression(s) in node: " + node.getName().getShortDescription() + " [" + node.getConnNodeId() + "]: " + "\n" + message[0]);
                    node.setNptReCalcRequired(true);
                    message[1] = "notok";
                    expressionStatus.add(message[1]);
                }

                List params = enf.getParameters();
                if (params.isEmpty()) {
                    message[0] = "Empty expression in node " + node.getName();
                    message[1] = "notok";
                    expressionMessages.add(message[0]);
                    expressionStatus.add(message[1]);
                    node.setNptReCalcRequired(true);
                }

                for (int l = 0; l < params.size(); l++) { // now parse each expression
                    // Parameters are read as Strings here.
                    String expression = (String) params.get(l);

                    // An empty parameter is reported, but it is still passed through the checks
                    // and the parse below.
                    if (expression.isEmpty()) {
                        message[0] = "Empty expression in node "
                                + node.getName();
                        message[1] = "notok";
                        expressionMessages.add(message[0]);
                        expressionStatus.add(message[1]);
                        node.setNptReCalcRequired(true);
                    }

                    if (node.containsFunctionOfType("Comparative")) {
                        String firstSevenChtrs = null;
                        String firstEightChtrs = null;
                        // Shorter expressions are used whole, so the prefix comparisons below
                        // cannot throw.
                        if (expression.length() >= 7) {
                            firstSevenChtrs = expression.substring(0, 7);
                        } else {
                            firstSevenChtrs = expression;
                        }
                        if (expression.length() >= 8) {
                            firstEightChtrs = expression.substring(0, 8);
                        } else {
                            firstEightChtrs = expression;
                        }

                        switch (expressionType) {
                            case 1:
                                if (expression.length() > 5) {
                                    int numberNonBooleanParents = 0;
                                    // The match is case-sensitive and only at the start of the
                                    // expression.
                                    if (firstSevenChtrs.equals("noisyor") || firstEightChtrs.equals("noisyand")) {
                                        for (int j = 0; j < parents.size(); j++) {
                                            ExtendedNode parentNode = (ExtendedNode) parents.get(j);
                                            if (!(parentNode instanceof BooleanEN)) {
                                                numberNonBooleanParents++;
                                            }
                                        }
                                        if (numberNonBooleanParents > 0) {
                                            message[0] = "Illegal noisyOR or noisyAND comparative expression in node " + node.getName();
                                            message[1] = "notok";
                                            expressionMessages.add(message[0]);
                                            expressionStatus.add(message[1]);
                                            node.setNptReCalcRequired(true);
                                        }
                                    }
                                }
                                // falls through to the partitioned check
                            case 2:
                                List partitionModelNodes = new ArrayList();
                                partitionModelNodes = node.getCurrentPartitionedParentModelNodes();
                                if (expression.length() > 5) {
                                    int numberNonBooleanParents = 0;
                                    if (firstSevenChtrs.equals("noisyor") || firstEightChtrs.equals("noisyand")) {
                                        for (int j = 0; j < parents.size(); j++) {
                                            ExtendedNode parentNode = (ExtendedNode) parents.get(j);
                                            boolean nodeIsPartitionNode = false;
                                            for (int m = 0; m < partitionModelNodes.size(); m++) {
                                                if (partitionModelNodes.get(m) == parentNode) {
                                                    nodeIsPartitionNode = true;
                                                }
                                            }
                                            // Partitioning parents may be non-Boolean. Only the
                                            // other parents must be BooleanEN for noisyor or
                                            // noisyand.
                                            if (!(parentNode instanceof BooleanEN) && !nodeIsPartitionNode) {
                                                numberNonBooleanParents++;
                                            }
                                        }
                                        if (numberNonBooleanParents > 0) {
                                            message[0] = "Illegal noisyOR or noisyAND comparative expression in node " + node.getName();
                                            message[1] = "notok";
                                            expressionMessages.add(message[0]);
                                            expressionStatus.add(message[1]);
                                            node.setNptReCalcRequired(true);
                                        }
                                    }
                                }
                                break;
                        }
                        // An expression that is only a parent ID is rejected. parentNames is in
                        // the same order as parents.
                        for (int g = 0; g < parents.size(); g++) {
                            if (expression.equals(parentNames.get(g))) {
                                message[0] = "Illegal comparative expression in node " + node.getName();
                                message[1] = "notok";
                                expressionMessages.add(message[0]);
                                expressionStatus.add(message[1]);
                                node.setNptReCalcRequired(true);
                            }
                        }
                    }

                    // Only a leading "if(" or "if " is caught. The length test keeps substring(0,
                    // 3) in range.
                    if (!node.containsFunctionOfType("Comparative") && expression.length() > 2) {
                        String firstThreeChtrs = expression.substring(0, 3);
                        if ((firstThreeChtrs.equals("if(")) || (firstThreeChtrs.equals("if "))) {
                            message[0] = "Illegal comparative (if) expression in node " + node.getName() + "\n\nRecommend using partitioned NPT and creating labelled/boolean parents to replace comparative.";
                            message[1] = "notok";
                            expressionMessages.add(message[0]);
                            expressionStatus.add(message[1]);
                            node.setNptReCalcRequired(true);
                        }
                    }
                    // check for rank node expressions in continuous nodes
                    if (node instanceof ContinuousEN && !(node instanceof RankedEN)) {
                        // we've got a node with a numeric prior dist
                        if (expression.length() > 10) {
                            String firstSixChtrs = expression.substring(0, 6);
                            String firstFiveChtrs = expression.substring(0, 5);
                            String firstTenChtrs = expression.substring(0, 10);

                            if ((firstSixChtrs.equals("wmean("))
                                    ||
                                    (firstFiveChtrs.equals("wmax("))
                                    ||
                                    (firstFiveChtrs.equals("wmin("))
                                    ||
                                    (firstTenChtrs.equals("mixminmax("))) {
                                message[0] = "Illegal ranked node operator in node " + node.getName();
                                message[1] = "notok";
                                expressionMessages.add(message[0]);
                                expressionStatus.add(message[1]);
                                node.setNptReCalcRequired(true);
                            }
                        }
                    }

                    // Each parameter is parsed before the distribution and arithmetic-comparative
                    // functions are added to this parser. The whole function text is parsed only
                    // after they have been added, at the step further down.
                    try {
                        Node parsedExpression = parser.parse(expression);

                        parsedTokens.addAll(ExpressionParser.getAllParsedTokens(parsedExpression));

                    } catch (Exception e) {
                        if (Logger.isDebugMode()) {
                            e.printStackTrace(Logger.err());
                        }
                        message[0] = e.getMessage();
                        // typically results in something like: Undeclared variables found: [a]. Use jep.setAllowUndeclared() to allow undeclared variables.
                        expressionMessages.add("Invalid expression in " + node.getName().getShortDescription() + " [" + node.getConnNodeId() + "]: " + message[0].replace(". Use jep.setAllowUndeclared() to allow undeclared variables.", ""));
                        node.setNptReCalcRequired(true);
                        message[1] = "notok";
                        expressionStatus.add(message[1]);
                    }
                }
                // Parses the whole function call text, not the individual parameters, so the
                // function name itself must also be known to the parser.
                String expression_to_parse = enf.toString();

                parser.addDistributionFunctions();
                parser.addArithmeticComparativeFunctions();
                // the functions with spaces should be replaced with spaces removed, e.g. t distribution -> tdistribution
                for (String fname : ExpressionParser.parsed_functions) {
                    if (fname.contains(" ")) {
                        // replaceAll treats fname as a regular expression.
                        expression_to_parse = expression_to_parse.replaceAll(fname, fname.replace(" ", ""));
                    }
                }

                try {

                    Node parsedExpression = parser.parse(expression_to_parse);
                    if (parentsCopy.size() > 0) {
                        parsedTokens.addAll(ExpressionParser.getAllParsedTokens(parsedExpression));
                        // an expression with a parent token counts as using every parent
                        if (AggregationDesugarer.containsParentToken(expression_to_parse)) {
                            // A parent token stands for all parents, so nothing is left to report
                            // as unused.
                            parentsCopy.clear();
                        }
                        // Drops every parent whose ID appears among the tokens parsed so far for
                        // this node. That includes the per-parameter parses, so a parent used in
                        // any function of the node counts as used.
                        parentsCopy.removeIf(n -> {
                            if (parsedTokens.contains(n.getConnNodeId())) {
                                return true;
                            }
                            return false;
                        });
                    }
                    // Now, a list of states

                    if ("Comparative".equals(enf.getName())) {
                        Object evaluation = parser.evaluate(parsedExpression);
                        if (evaluation instanceof List) {
                            List evlist = (List) evaluation;
                            // let NoisyOR or NoisyAND to output a single probability
                            boolean allow_double_resolution = false;
                            // The first child of the parsed root is the outer function call. Its
                            // command decides which single-value results are accepted.
                            PostfixMathCommandI pmci = (parsedExpression.jjtGetChild(0)).getPFMC();
                            if (pmci != null) {
                                allow_double_resolution = pmci instanceof NoisyAnd || pmci instanceof NoisyOr;
                            }
                            // NoisyAnd and NoisyOr may return one probability, and MFromN one
                            // integer count. Any other result must be a list of state names.
                            if (allow_double_resolution && evlist.size() == 1 && evlist.get(0) instanceof Double) {
                                // nothing to do
                            } else if (pmci instanceof MFromN && evlist.size() == 1 && evlist.get(0) instanceof Integer) {
                                // nothing to do
                            } else {
                                // now check that all evaluated objects are strings, not Boolean
                                for (Object ev : evlist) {
                                    // A Boolean result means the expression is a bare condition
                                    // rather than something that selects a state.
                                    if (ev instanceof Boolean) {
                                        throw new com.singularsys.jep.JepException("Expression evaluates to `" + ev + "`, which is a true/false condition rather than a state of this node." + " Use if(<condition>, \"<state>\", \"<other state>\") to pick a state.");
                                    }
                                }
                                // now check that returned object belongs to the nodes' state
                                List<String> evlist_strings = new ArrayList<>();
                                List<String> node_states = new ArrayList<>();
                                node.getExtendedStates().stream().forEach(s -> node_states.add(((ExtendedState) s).getName().getShortDescription()));
                                evlist.stream().forEach(e -> evlist_strings.add("" + e));
                                // Compares string forms, so every evaluated value must exactly
                                // match one of this node's state names.
                                if (!node_states.containsAll(evlist_strings)) {
                                    if (Logger.isDebugMode()) {
                                        Logger.out().println("Expression: " + enf.toString());
                                        Logger.out().println("Evaluated as: " + evlist_strings);
                                        Logger.out().println(evlist_strings + " not contained in " + node_states);
                                    }
                                    throw new com.singularsys.jep.JepException("Expression may evaluate to `" + evlist_strings.get(0) + "`, which is not a state of this node");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (Logger.isDebugMode()) {
                        e.printStackTrace(Logger.err());
                    }
                    message[0] = e.getMessage().replace(". Use jep.setAllowUndeclared() to allow undeclared variables.", "");

                    expressionMessages.add("Invalid expression in Bayesian network \"" + getName().getShortDescription() + "\", node: " + node.getName().getShortDescription() + " [" + node.getConnNodeId() + "]: " + message[0]);
                    node.setNptReCalcRequired(true);
                    message[1] = "notok";
                    expressionStatus.add(message[1]);
                }
            }
            // Parents not used by any expression, partitioning or parent token are listed, one per
            // line, with name and ID.
            if (!parentsCopy.isEmpty()) {
                StringBuffer error_message = new StringBuffer();
                error_message.append("The following parents are not used in NPT expression(s):");
                parentsCopy.stream().forEach(n -> error_message.append("\n").append(n.getName().getShortDescription() + " [" + n.getConnNodeId() + "]"));
                error_message.append("\n");
                error_message.append("You should either remove them as parents (i.e. remove the link to " + node.getName().getShortDescription() + ") or ensure they are used in the expression(s) or for partitioning.");
                message[0] = error_message.toString();

                expressionMessages.add("Invalid expression(s) in node: " + node.getName().getShortDescription() + " [" + node.getConnNodeId() + "]: " + "\n" + message[0]);
                node.setNptReCalcRequired(true);
                message[1] = "notok";
                expressionStatus.add(message[1]);
            }
        }
    }
}

/*
 * Moves the predictor expressions of a node y into intermediate nodes so y's own function takes
 * only simple arguments. extract first creates one indicator node per distinct Indicator(parent,
 * value) term and makes it a child of that parent. It then rewrites each predictor with the
 * indicator ids and, when the result references a continuous parent or an indicator, creates a
 * simulated score node holding that expression, linked from those nodes. rewriteHost then replaces
 * y's parents with the argument nodes and sets y's function over them. extract must run first,
 * since it looks up y's parents, which rewriteHost removes.
 */
package uk.co.weltevik.minerva.util.binaryfactorisation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.model.DataSet;

public final class PredictorExtraction {

    private PredictorExtraction() { }

    /**
     * Group 1 is the parent id. Group 2 is either a double-quoted string with backslash escapes or
     * unquoted text without commas or parentheses: Indicator(colour, "red") gives colour and
     * "red".
     */
    static final Pattern INDICATOR = Pattern.compile(
            "Indicator\\s*\\(\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*,\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,()]+?)\\s*\\)");

    public static List<String> extract(ExtendedBN ebn, ExtendedNode y, List<String> predictors,
                                       String indPrefix, String scorePrefix) throws Exception {
        Map<String, ExtendedNode> parentById = new LinkedHashMap<>();
        for (Object p : ebn.getParentNodes(y)) {
            ExtendedNode pn = (ExtendedNode) p;
            parentById.put(pn.getConnNodeId(), pn);
        }
        String yId = y.getConnNodeId();

        // Keys are the exact matched text, so Indicator(a,"x") and Indicator(a, "x") produce two
        // separate indicator nodes.
        Map<String, String> indNodeIdByTerm = new LinkedHashMap<>();
        int indCounter = 0;
        for (String predictor : predictors) {
            Matcher m = INDICATOR.matcher(predictor);
            while (m.find()) {
                String term = m.group(0);
                if (indNodeIdByTerm.containsKey(term)) continue;
                String catId = m.group(1);
                ExtendedNode cat = parentById.get(catId);
                if (cat == null) {
                    throw new Exception("PredictorExtraction: Indicator references '"
                            + catId + "' which is not a parent of " + yId);
                }
                // Prefix "ind_", y "Y", parent "colour" and counter 0 give "ind_Y_colour_0", with
                // a further suffix if that id is taken.
                String indId = uniqueId(ebn, indPrefix + yId + "_" + catId + "_" + (indCounter++));
                ExtendedNode ind = addIndicatorNode(ebn, indId);
                setExpression(ind, "Indicator(" + catId + "," + m.group(2) + ")");
                cat.addChild(ind);
                indNodeIdByTerm.put(term, indId);
            }
        }

        List<String> childArgs = new ArrayList<>();
        int scoreCounter = 0;
        for (String predictor : predictors) {
            String substituted = predictor;
            // Plain text replacement swaps every occurrence of each Indicator term for its node
            // id.
            for (Map.Entry<String, String> e : indNodeIdByTerm.entrySet()) {
                substituted = substituted.replace(e.getKey(), e.getValue());
            }
            List<ExtendedNode> refParents = new ArrayList<>();
            for (Map.Entry<String, ExtendedNode> e : parentById.entrySet()) {
                ExtendedNode pn = e.getValue();
                // Only continuous parents are linked to a score node; other parents reach it only
                // through indicator nodes.
                if (pn instanceof ContinuousEN && referencesId(substituted, e.getKey())) {
                    refParents.add(pn);
                }
            }
            for (String indId : indNodeIdByTerm.values()) {
                if (referencesId(substituted, indId)) {
                    ExtendedNode ip = ebn.getExtendedNodeWithUniqueIdentifier(indId);
                    if (ip != null && !refParents.contains(ip)) refParents.add(ip);
                }
            }
            // A predictor that references no node is passed through unchanged as an argument.
            if (refParents.isEmpty()) {
                childArgs.add(predictor);
                continue;
            }
            String scoreId = uniqueId(ebn, scorePrefix + yId + "_" + (scoreCounter++));
            ContinuousIntervalEN score = ebn.addContinuousIntervalNode(scoreId, scoreId);
            markSimulated(score);
            setExpression(score, substituted);
            for (ExtendedNode rp : refParents) rp.addChild(score);
            childArgs.add(scoreId);
        }

        return childArgs;
    }

    /**
     * Iterates over a copy of the parent list while removing relationships. Arguments that name no
     * node are kept in the function but get no link; the table is then regenerated.
     */
    public static void rewriteHost(ExtendedBN ebn, ExtendedNode y, String functionName,
                                   List<String> functionArgs) throws Exception {
        for (Object p : new ArrayList<>(ebn.getParentNodes(y))) {
            ebn.removeRelationship((ExtendedNode) p, y, false);
        }
        for (String arg : functionArgs) {
            ExtendedNode s = ebn.getExtendedNodeWithUniqueIdentifier(arg);
            if (s != null) s.addChild(y);
        }
        y.setFunctionMode(1);
        y.setCurrentNodeFunction(new ExtendedNodeFunction(
                functionName, new ArrayList<String>(functionArgs), 1));
        ebn.regenerateNPT(y);
    }


    /**
     * Depending on EXACT_INDICATOR_STATES, creates either a continuous node with bins [-0.5, 0.5]
     * and [0.5, 1.5] or an integer node with point states 0 and 1. Either way it is not simulated
     * and not dynamically discretised.
     */
    static ExtendedNode addIndicatorNode(ExtendedBN ebn, String indId) throws Exception {
        DataSet states = new DataSet();
        if (!MultinomialLogitFactoriser.EXACT_INDICATOR_STATES) {
            ContinuousIntervalEN legacy = ebn.addContinuousIntervalNode(indId, indId);
            legacy.setSimulationNode(false);
            legacy.setDynamicallyDiscretisable(false);
            states.addIntervalDataPoint(-0.5, 0.5);
            states.addIntervalDataPoint(0.5, 1.5);
            legacy.createExtendedStates(states);
            return legacy;
        }
        IntegerIntervalEN node = ebn.addIntegerIntervalNode(indId, indId);
        node.setSimulationNode(false);
        node.setDynamicallyDiscretisable(false);
        states.addIntervalDataPoint(0.0, 0.0);
        states.addIntervalDataPoint(1.0, 1.0);
        node.createExtendedStates(states);
        return node;
    }

    static void markSimulated(ContinuousIntervalEN node) {
        node.setSimulationNode(true);
        node.setDynamicallyDiscretisable(true);
    }

    /**
     * Wraps the expression as the single parameter of an Arithmetic function in function mode 1.
     */
    static void setExpression(ExtendedNode node, String expr) throws Exception {
        node.setFunctionMode(1);
        List<String> params = new ArrayList<>();
        params.add(expr);
        node.setCurrentNodeFunction(new ExtendedNodeFunction("Arithmetic", params, 1));
    }


    /**
     * Whole-word match after quoted strings are removed: id "age" matches in age*2 but not in
     * average or "age".
     */
    static boolean referencesId(String expr, String id) {
        return Pattern.compile("\\b" + Pattern.quote(id) + "\\b").matcher(stripStrings(expr)).find();
    }

    static String stripStrings(String s) {
        return s.replaceAll("\"(?:[^\"\\\\]|\\\\.)*\"", "");
    }

    /**
     * Tries base, then base_0, base_1 and so on until no node in the network has that id.
     */
    static String uniqueId(ExtendedBN ebn, String base) {
        String id = base; int n = 0;
        while (ebn.getExtendedNodeWithUniqueIdentifier(id) != null) id = base + "_" + (n++);
        return id;
    }
}

/*
 * Runs the filters and queries of the report selected in a model's report document and turns the
 * results into nodes and ReportDataItem values. getFilteredResults gets each filter's risk_object
 * and risk_node elements from the risk taxonomy by XPath. It turns the first filter's elements
 * into "network:node" id strings, keeps only ids that every other filter also covers, and resolves
 * them to ExtendedNode objects. The table, bar chart and tree map methods then narrow those nodes
 * by a node type string and read each node's marginal for one scenario. Each public method stores
 * its model, and the query methods also the scenario, in static fields that the private helpers
 * read, so a call overwrites what the previous call set.
 */
package uk.co.weltevik.minerva.model.reports;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.DOMReader;
import org.jaxen.SimpleVariableContext;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.TaxonomyDocument;
import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.DataPoint;

/**
 * Helper class that runs the queries of a report.
 * <p>
 * Each filter of the selected report selects elements from the risk
 * taxonomy; only the nodes present in the results of every filter are kept.
 * <p>
 * The kept nodes are then matched against the table, bar chart and tree map
 * queries of the report.
 */
public class ReportQueryUtils {

    /**
     * Rebuilt from the model's taxonomy DOM each time a filter is evaluated; only
     * getFilteredElements reads and writes it.
     */
    private static Document taxonomyDocument;
    public static final String VARIANCE = "Variance";
    public static final String MEDIAN = "Median";
    public static final String MEAN = "Mean";
    public static final String STANDARD_DEVIATION = "Standard Deviation";
    /**
     * Set only by the three query methods; getFilteredResults leaves it as the last query call set
     * it.
     */
    private static Scenario scenario;
    /**
     * Set by every public method before any helper that reads it runs.
     */
    private static Model model;
    /**
     * The order is relied on: addResultsMatchingOperator picks the comparison by index, so index 2
     * ("<") means value less than predicate, and reordering this array would swap the meanings.
     */
    public static final String[] OPERATORS = {"=", "!=", "<", ">", "<=", ">="};

    /**
     * Generates data on nodes that are in line with the query document
     * stored inside the main report document.
     *
     * @param m model to use for query
     * @return a list of results from the query
     */
    public static List<ExtendedNode> getFilteredResults(Model m) {
        // A null filter name means every filter of the selected report is applied.
        return getFilteredResults(m, null);
    }

    /**
     * Generates data on nodes that are in line with the query document
     * stored inside the main report document.
     * <p>
     * If a filter name is given, only that filter is used.
     *
     * @param m model to use for query
     * @param filtername name of filter
     * @return a list of results from the query
     */
    public static List<ExtendedNode> getFilteredResults(Model m, String filtername) {
        model = m;
        // Filters are the "filter" children of the report element that is currently selected.
        List<Element> filters = XMLUtilities.getNodeSubList(m.getReportDocument().getSelectedReport(), "filter");
        if (filtername != null) {
            // Prunes the list in place; if no filter has this name the list becomes empty and the
            // result is an empty list.
            removeNonMatchingFilters(filters, filtername);
        }
        // Each array entry is the List<Element> found for the filter at the same position.
        Object[] elementLists = createElementListArray(filters);
        List<ExtendedNode> filteredResults = processFilteredResults(elementLists);
        return filteredResults;
    }

    private static void removeNonMatchingFilters(List<Element> filters, String filtername) {
        // The loop walks a copy because removing from the list it iterates would throw
        // ConcurrentModificationException.
        List<Element> filtersCopy = new ArrayList<Element>(filters);
        for (Element element : filtersCopy) {
            // Each filter needs a name attribute, since its value is dereferenced directly.
            if (!element.attributeValue("name").equals(filtername)) {
                filters.remove(element);
            }
        }
    }

    /**
     * Decides whether a taxonomy element covers a candidate id. An element id without a colon
     * stands for a whole network, so only the prefixes are compared: element "4" matches candidate
     * "4:2". An element id of two parts, such as "4:3", must equal the candidate exactly, so it
     * matches "4:3" but not "4:2".
     */
    private static boolean isElementIdSame(Element testElement, String id) {

        String testID = testElement.attributeValue(TaxonomyDocument.ATTRIBUTE_VALUE_ID);
        String[] fullTestID = testID.split(":");
        String testPrefix = fullTestID[0];
        String testSuffix = null;
        // An id with more than one colon leaves the suffix null and falls back to the prefix-only
        // comparison.
        if (fullTestID.length == 2) {
            testSuffix = fullTestID[1];
        }
        String[] fullID = id.split(":");
        String prefix = fullID[0];
        if (testSuffix == null) {
            return testPrefix.equals(prefix);
        } else {
            return testID.equals(id);
        }

    }

    /**
     * Intersects the filters: candidates come only from the first filter's elements and each is
     * kept only if every later filter covers it.
     */
    private static List<ExtendedNode> processFilteredResults(Object[] elementLists) {
        // No filters (none in the report, or none with the requested name) gives an empty list.
        if (elementLists.length == 0) {
            return new ArrayList<ExtendedNode>();
        }

        List<String> finalList = new ArrayList<String>();

        // A set drops duplicate ids, such as a node reached both through its risk_object and its
        // own risk_node; its iteration order is undefined, so the final node order is too.
        Set<String> idSet = createIDSet((List<Element>) elementLists[0]);
        Iterator<String> itr = idSet.iterator();

        while (itr.hasNext()) {
            String id = itr.next();
            boolean elementExists = doesElementExistInAllLists(id, elementLists);
            if (elementExists) {
                finalList.add(id);
            }
        }

        return createExtendedNodeList(finalList);

    }

    /**
     * Produces "network:node" ids. A risk_node element adds its own id, and any other element is
     * treated as a risk object: its id is parsed as a network id and expanded to one id per node
     * of that network.
     */
    private static Set<String> createIDSet(List<Element> list) {
        Set<String> idSet = new HashSet<String>();
        Iterator<Element> itr = list.iterator();
        while (itr.hasNext()) {
            Element element = itr.next();
            if (element.getName().equals(TaxonomyDocument.RISK_NODE_TAG)) {
                String id = element.attributeValue(TaxonomyDocument.ATTRIBUTE_VALUE_ID);
                idSet.add(id);

            } else {
                try {
                    // A risk object stands for every node of its network
                    String idPrefix = element.attributeValue(TaxonomyDocument.ATTRIBUTE_VALUE_ID);
                    // A non-numeric id throws NumberFormatException, which is not caught here.
                    int[] bnId = {Integer.parseInt(idPrefix)};
                    List<ExtendedBN> extendedBNs = List.of(model.getExtendedBN(bnId[0]));
                    // The suffix is the loop index, later passed to getExtendedNode as a node id:
                    // a network with 3 nodes and id "7" yields "7:0", "7:1" and "7:2".
                    for (int i = 0; i < extendedBNs.get(0).getExtendedNodes().size(); i++) {
                        String id = idPrefix + ":" + i;
                        idSet.add(id);
                    }
                } catch (ExtendedBNNotFoundException ex) {
                    // An unknown network is logged and adds no ids; the remaining elements are
                    // still processed.
                    Logger.getLogger(ReportQueryUtils.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return idSet;
    }

    /**
     * Starts at index 1 because list 0 supplied the candidates. With a single filter the loop body
     * never runs and every candidate is kept.
     */
    private static boolean doesElementExistInAllLists(String id, Object[] elementLists) {
        boolean success = false;

        for (int i = 1; i < elementLists.length; i++) {
            List<Element> listB = (List<Element>) elementLists[i];
            Iterator<Element> iter = listB.iterator();
            while (iter.hasNext()) {
                Element testElement = iter.next();
                // The scan does not stop at the first match; the flag only records that at least
                // one element of this list covered the id.
                if (isElementIdSame(testElement, id)) {
                    success = true;
                }
            }

            // One filter without a match rejects the id: "4:2" checked against lists [risk_object
            // "4"] and [risk_node "4:3"] passes the first and fails here on the second.
            if (!success) {
                return false;
            } else {
                // Reset so that the next list must produce its own match.
                success = false;
            }

        }
        return true;
    }

    /**
     * Evaluates every filter once, in list order, so the array index lines up with the filter's
     * position.
     */
    private static Object[] createElementListArray(List<Element> filters) {
        Object[] elementLists = new Object[filters.size()];
        for (int i = 0; i < filters.size(); i++) {
            List<Element> results = getFilteredElements(filters.get(i));
            elementLists[i] = results;
        }
        return elementLists;
    }

    /**
     * Converts the W3C DOM held by the taxonomy parser into a dom4j document so dom4j XPath can be
     * run against it.
     */
    private static Document buildDocumentFromDOM(org.w3c.dom.Document domDocument) {
        DOMReader xmlReader = new DOMReader();
        return xmlReader.read(domDocument);
    }

    private static List<Element> getFilteredElements(Element filter) {
        // Rebuilt on every call, so each filter is evaluated against the taxonomy DOM as it is at
        // that moment.
        taxonomyDocument = buildDocumentFromDOM(model.getTaxonomyParser().dom);
        List<Element> selectedRiskElements = null;
        try {
            // A filter must have risk_taxonomy and risk_category child elements, each with a name
            // attribute.
            Element riskTaxonomyElement = XMLUtilities.getSingleNodeElement(filter, "risk_taxonomy");
            Element riskCategoryElement = XMLUtilities.getSingleNodeElement(filter, "risk_category");

            String riskTaxonomyName = XMLUtilities.getStringAttributeValue(riskTaxonomyElement, "name");
            String riskCategoryName = XMLUtilities.getStringAttributeValue(riskCategoryElement, "name");

            // Names are passed as XPath variables rather than spliced into the expression
            SimpleVariableContext variables = new SimpleVariableContext();
            // String.valueOf turns a null name into the text "null", which is then matched as an
            // ordinary id.
            variables.setVariableValue("taxonomy", String.valueOf(riskTaxonomyName));
            variables.setVariableValue("category", String.valueOf(riskCategoryName));

            // The // steps select risk objects at any depth below the named category, including
            // nested categories, within the tree whose id equals the taxonomy name.
            XPath xpathSelector = DocumentHelper.createXPath("//tree[@id=$taxonomy]//category[@id=$category]//risk_object");
            xpathSelector.setVariableContext(variables);
            selectedRiskElements = (List) xpathSelector.selectNodes(taxonomyDocument);

            xpathSelector = DocumentHelper.createXPath("//tree[@id=$taxonomy]//category[@id=$category]//risk_node");
            xpathSelector.setVariableContext(variables);
            // Risk nodes are appended after risk objects; the order does not matter because the
            // elements are later reduced to a set of ids.
            selectedRiskElements.addAll((List) xpathSelector.selectNodes(taxonomyDocument));

        } catch (Exception ex) {
            // Any failure is logged and the method goes on to return what it has: null if nothing
            // was selected yet, or only the risk objects if the second query failed.
            Logger.getLogger(ReportQueryUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Stays null if a step before the first XPath selection threw.
        return selectedRiskElements;
    }

    /**
     * Each id must have the form "network:node" with both parts numeric. Results keep the order of
     * finalList.
     */
    private static List<ExtendedNode> createExtendedNodeList(List<String> finalList) {
        List<ExtendedNode> results = new ArrayList<ExtendedNode>();
        Iterator<String> itr = finalList.iterator();
        while (itr.hasNext()) {
            String id = itr.next();
            String[] idParts = id.split(":");
            int parentID = Integer.parseInt(idParts[0]);
            int elementID = Integer.parseInt(idParts[1]);

            try {
                int[] bnId = {parentID};
                List<ExtendedBN> extendedBNs = List.of(model.getExtendedBN(bnId[0]));
                ExtendedBN exbn = extendedBNs.get(0);
                results.add(exbn.getExtendedNode(elementID));
            } catch (ExtendedBNNotFoundException ex) {
                // An unknown network is logged and the id is skipped.
                Logger.getLogger(ReportQueryUtils.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExtendedNodeNotFoundException ex) {
                // An unknown node is reported on the environment output and skipped; the rest of
                // the list is still resolved.
                Environment.out().println("Node " + elementID + " not found");

            }
        }
        return results;
    }

    /**
     * Generates data based on a set of query documents.
     *
     * @param filteredNodes list of nodes to query on
     * @param report the query document that stores the query
     * @param m model to use to generate query data
     * @param s what scenario this is based on
     * @return the list of results for this query
     */
    public static List<ReportDataItem> getTableQueryResults(List<ExtendedNode> filteredNodes, ReportDocument report, Model m, Scenario s) {
        // These static fields must be set before the helpers below read them.
        model = m;
        scenario = s;
        // Each table query supplies a node type, a state or statistic name, an operator and a
        // predicate.
        List<ReportDataItem> queries = report.getTableQueriesFromSelectedReport();
        List<ReportDataItem> results = new ArrayList<ReportDataItem>();
        for (int i = 0; i < queries.size(); i++) {
            ReportDataItem query = queries.get(i);
            String nodeType = query.nodeType;
            // Nodes are narrowed separately for each query, so one node can produce results under
            // several queries.
            List<ExtendedNode> nodeSublist = getNodesMatchingNodeType(filteredNodes, nodeType);
            results.addAll(processTableQueryOnSubList(nodeSublist, query));
        }

        return results;
    }

    /**
     * Nodes that are neither real continuous nor ranked are tested on the probability of a named
     * state; the others are tested on a summary statistic.
     */
    private static List<ReportDataItem> processTableQueryOnSubList(List<ExtendedNode> nodeSublist, ReportDataItem query) {
        List<ReportDataItem> results = new ArrayList<ReportDataItem>();
        Iterator<ExtendedNode> nodeItr = nodeSublist.iterator();

        while (nodeItr.hasNext()) {
            ExtendedNode extendedNode = nodeItr.next();
            if (!ExtendedNode.isRealContinuous(extendedNode) && !(extendedNode instanceof RankedEN)) {
                // The predicate is parsed for each node, so a non-numeric predicate throws
                // NumberFormatException as soon as the sublist has a node.
                queryNonContinuousNode(extendedNode, query.stateStatisticName, Double.parseDouble(query.predicate), results, query.operator);
            } else {
                queryContinuousNode(extendedNode, query.stateStatisticName, Double.parseDouble(query.predicate), results, query.operator);
            }

        }
        return results;
    }

    /**
     * Produces at most one result: the node's statistic for the current scenario, kept only if it
     * passes the operator test.
     */
    private static void queryContinuousNode(ExtendedNode extendedNode, String stateStatisticName, Double predicateValue, List<ReportDataItem> results, String operator) {
        ExtendedBN parentBN = model.getExtendedBNForNode(extendedNode);

        ReportDataItem result = new ReportDataItem();
        result.extendedNode = extendedNode;
        result.stateStatisticName = stateStatisticName;

        MarginalDataItemList marginalDataItemListForNode = model.getMarginalDataStore().getMarginalDataItemListForNode(parentBN, extendedNode);
        // The scenario id is used as the position in the node's list of marginals.
        MarginalDataItem mdi = marginalDataItemListForNode.getMarginalDataItemAtIndex(scenario.getId());
        result.value = getStatisticValue(mdi, stateStatisticName);
        // A value of -1 from a scenario name mismatch is compared like any other value.
        addResultsMatchingOperator(result.value, operator, predicateValue, results, result);

    }

    /**
     * Generates data based on a set of query documents.
     *
     * @param filteredResults list of filtered results to use
     * @param report the report to generate data from
     * @param m model to use to generate query data
     * @param s the scenario to get info from
     * @return list of data generated from query
     */
    public static List<ReportDataItem> getBarChartQueryResults(List<ExtendedNode> filteredResults, ReportDocument report, Model m, Scenario s) {
        // Unlike table queries, bar chart queries have no operator test; every node of the
        // matching type contributes.
        model = m;
        scenario = s;

        List<ReportDataItem> queries = report.getBarChartQueriesFromSelectedReport();

        List<ReportDataItem> results = new ArrayList<ReportDataItem>();

        for (int i = 0; i < queries.size(); i++) {
            ReportDataItem query = queries.get(i);
            String nodeType = query.nodeType;
            List<ExtendedNode> nodeSublist = getNodesMatchingNodeType(filteredResults, nodeType);
            results.addAll(processBarChartQueryOnSubList(nodeSublist, query));
        }
        return results;
    }

    /**
     * Nodes that are neither real continuous nor ranked give a result only when one of their data
     * points is labelled with the requested state, and the value is stored as read. Other nodes
     * always give one result whose value comes from getStatisticValue.
     */
    private static List<ReportDataItem> processBarChartQueryOnSubList(List<ExtendedNode> nodeSubList, ReportDataItem query) {
        List<ReportDataItem> results = new ArrayList<ReportDataItem>();
        String stateStatisticName = query.stateStatisticName;
        Iterator<ExtendedNode> nodeItr = nodeSubList.iterator();
        while (nodeItr.hasNext()) {
            // Created before the branch, so it is discarded when a non-continuous node has no data
            // point labelled with the requested state.
            ReportDataItem result = new ReportDataItem();
            ExtendedNode extendedNode = nodeItr.next();
            if (!ExtendedNode.isRealContinuous(extendedNode) && !(extendedNode instanceof RankedEN)) {

                ExtendedBN parentBN = model.getExtendedBNForNode(extendedNode);
                MarginalDataItemList mdil = model.getMarginalDataStore().getMarginalDataItemListForNode(parentBN, extendedNode);
                MarginalDataItem mdi = mdil.getMarginalDataItemAtIndex(scenario.getId());
                List<DataPoint> dataPoints = mdi.getDataset().getDataPoints();
                Iterator<DataPoint> dataPointItr = dataPoints.iterator();
                while (dataPointItr.hasNext()) {
                    DataPoint dataPoint = dataPointItr.next();
                    String label = dataPoint.getLabel();
                    double value = dataPoint.getValue();
                    if (label.equals(stateStatisticName)) {
                        result.extendedNode = extendedNode;
                        result.stateStatisticName = label;
                        result.value = value;
                        results.add(result);
                    }
                }
            } else {
                ExtendedBN parentBN = model.getExtendedBNForNode(extendedNode);

                result.extendedNode = extendedNode;
                result.stateStatisticName = stateStatisticName;

                MarginalDataItemList marginalDataItemListForNode = model.getMarginalDataStore().getMarginalDataItemListForNode(parentBN, extendedNode);
                MarginalDataItem mdi = marginalDataItemListForNode.getMarginalDataItemAtIndex(scenario.getId());

                result.value = getStatisticValue(mdi, stateStatisticName);
                results.add(result);
            }
        }
        return results;
    }

    /**
     * Generates data based on a set of query documents.
     *
     * @param filteredResults list of filtered results to use
     * @param m model to use to generate query data
     * @param s the scenario to get info from
     * @return list of data generated from query
     */
    public static List<ReportDataItem> getTreeMapQueryResults(List<ExtendedNode> filteredResults, Model m, Scenario s) {
        // Like the bar chart query, no operator test is applied.
        model = m;
        scenario = s;

        // Reads the queries from the model's own report document rather than from a document
        // passed in.
        ReportDocument report = m.getReportDocument();
        List<ReportDataItem> queries = report.getTreeMapQueriesFromSelectedReport();
        List<ReportDataItem> results = new ArrayList<ReportDataItem>();

        for (ReportDataItem query : queries) {
            String nodeType = query.nodeType;
            List<ExtendedNode> nodeSublist = getNodesMatchingNodeType(filteredResults, nodeType);
            results.addAll(processTreeMapQueryOnSublist(nodeSublist, query));
        }

        return results;
    }

    /**
     * Keeps the input order; a type string matching none of the known names yields an empty list.
     */
    private static List<ExtendedNode> getNodesMatchingNodeType(List<ExtendedNode> filteredNodes, String nodeType) {
        List<ExtendedNode> results = new ArrayList<ExtendedNode>();
        Iterator<ExtendedNode> itr = filteredNodes.iterator();
        while (itr.hasNext()) {
            ExtendedNode node = itr.next();
            if (hasNodeType(node, nodeType)) {
                results.add(node);
            }
        }
        return results;
    }

    /**
     * Compares the node's runtime class exactly, so a subclass of a listed type matches none of
     * them: a ContinuousIntervalEN matches only "Continuous Interval", never "Continuous".
     */
    private static boolean hasNodeType(ExtendedNode node, String possibleNodeType) {
        String nodeType = node.getClass().toString();

        if (nodeType.equals(BooleanEN.class.toString()) && possibleNodeType.equals("Boolean")) {
            return true;
        }
        if (nodeType.equals(ContinuousEN.class.toString()) && possibleNodeType.equals("Continuous")) {
            return true;
        }
        if (nodeType.equals(ContinuousIntervalEN.class.toString()) && possibleNodeType.equals("Continuous Interval")) {
            return true;
        }
        if (nodeType.equals(DiscreteRealEN.class.toString()) && possibleNodeType.equals("Discrete Real")) {
            return true;
        }
        if (nodeType.equals(IntegerIntervalEN.class.toString()) && possibleNodeType.equals("Integer Interval")) {
            return true;
        }
        if (nodeType.equals(LabelledEN.class.toString()) && possibleNodeType.equals("Labelled")) {
            return true;
        }
        if (nodeType.equals(NumericalEN.class.toString()) && possibleNodeType.equals("Numerical")) {
            return true;
        }
        if (nodeType.equals(RankedEN.class.toString()) && possibleNodeType.equals("Ranked")) {
            return true;
        }
        return false;
    }

    /**
     * The marginal is looked up before branching, since both kinds of node need it. As in the bar
     * chart query, state probabilities are stored unrounded while statistics pass through
     * getStatisticValue.
     */
    private static List<ReportDataItem> processTreeMapQueryOnSublist(List<ExtendedNode> nodeSubList, ReportDataItem query) {
        List<ReportDataItem> results = new ArrayList<ReportDataItem>();
        String stateStatisticName = query.stateStatisticName;

        for (ExtendedNode extendedNode : nodeSubList) {
            ReportDataItem result = new ReportDataItem();
            result.extendedNode = extendedNode;
            result.stateStatisticName = stateStatisticName;
            ExtendedBN parentBN = model.getExtendedBNForNode(extendedNode);
            MarginalDataItemList mdil = model.getMarginalDataStore().getMarginalDataItemListForNode(parentBN, extendedNode);
            MarginalDataItem mdi = mdil.getMarginalDataItemAtIndex(scenario.getId());

            if (!ExtendedNode.isRealContinuous(extendedNode) && !(extendedNode instanceof RankedEN)) {
                List<DataPoint> dataPoints = mdi.getDataset().getDataPoints();
                for (DataPoint dataPoint : dataPoints) {
                    if (dataPoint.getLabel().equals(stateStatisticName)) {
                        result.value = dataPoint.getValue();
                        results.add(result);
                    }
                }
            } else {
                result.value = getStatisticValue(mdi, stateStatisticName);
                results.add(result);
            }
        }

        return results;
    }

    /**
     * Returns the named statistic, passed to MathsHelper.roundDouble with 3 places, when the
     * marginal's scenario name equals the current scenario's string form, and -1 when it does not.
     * A name other than the four constants leaves the result at 0 before it is passed on.
     */
    private static double getStatisticValue(MarginalDataItem marginalDataItem, String stateStatisticName) {
        if (marginalDataItem.getScenarioName().equals(scenario.toString())) {
            double result = 0;
            if (stateStatisticName.equals(VARIANCE)) {
                result = marginalDataItem.getVarianceValue();
            } else if (stateStatisticName.equals(MEAN)) {
                result = marginalDataItem.getMeanValue();
            } else if (stateStatisticName.equals(MEDIAN)) {
                result = marginalDataItem.getMedianValue();
            } else if (stateStatisticName.equals(STANDARD_DEVIATION)) {
                result = marginalDataItem.getStandardDeviationValue();
            }
            return MathsHelper.roundDouble(result, 3);
        }
        return -1;
    }

    private static void addResultsMatchingOperator(double value, String operator, double predicateValue, List<ReportDataItem> results, ReportDataItem result) {
        // The comparisons use == and != on doubles, so "=" holds only for an exactly equal value.
        // An operator not in OPERATORS adds nothing.
        if (operator.equals(ReportQueryUtils.OPERATORS[0])) {
            if (value == predicateValue) {
                results.add(result);
            }
        } else if (operator.equals(ReportQueryUtils.OPERATORS[1])) {
            if (value != predicateValue) {
                results.add(result);
            }
        } else if (operator.equals(ReportQueryUtils.OPERATORS[2])) {
            if (value < predicateValue) {
                results.add(result);
            }
        } else if (operator.equals(ReportQueryUtils.OPERATORS[3])) {
            // Value 0.25 with ">" and predicate 0.2 passes here and is added.
            if (value > predicateValue) {
                results.add(result);
            }
        } else if (operator.equals(ReportQueryUtils.OPERATORS[4])) {
            if (value <= predicateValue) {
                results.add(result);
            }
        } else if (operator.equals(ReportQueryUtils.OPERATORS[5])) {
            if (value >= predicateValue) {
                results.add(result);
            }
        }
    }

    /**
     * Adds a candidate for each data point labelled with the requested state. The stored value is
     * rounded to three places, but the comparison uses the value as read, so a read value of
     * 0.30004 fails "= 0.3" even though it would be stored as 0.3.
     */
    private static void queryNonContinuousNode(ExtendedNode extendedNode, String stateStatisticName, Double predicateValue, List<ReportDataItem> results, String operator) {
        ExtendedBN parentBN = model.getExtendedBNForNode(extendedNode);
        MarginalDataItemList mdil = model.getMarginalDataStore().getMarginalDataItemListForNode(parentBN, extendedNode);
        MarginalDataItem mdi = mdil.getMarginalDataItemAtIndex(scenario.getId());
        List<DataPoint> dataPoints = mdi.getDataset().getDataPoints();
        Iterator<DataPoint> dataPointItr = dataPoints.iterator();
        while (dataPointItr.hasNext()) {
            DataPoint dataPoint = dataPointItr.next();
            String label = dataPoint.getLabel();
            double value = dataPoint.getValue();
            if (label.equals(stateStatisticName)) {
                ReportDataItem result = new ReportDataItem();
                result.extendedNode = extendedNode;
                result.stateStatisticName = label;
                result.value = MathsHelper.roundDouble(value, 3);
                addResultsMatchingOperator(value, operator, predicateValue, results, result);
            }
        }
    }
}

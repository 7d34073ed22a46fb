package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.reports.ReportQueryUtils;

/**
 * The nodes a report's filters keep, one row per node: its name, id, node type and number of
 * states.
 */
public class FilteredResultsTableModel extends NonEditableDefaultTableModel {

    private final List<ExtendedNode> filteredResults;

    public FilteredResultsTableModel(List<ExtendedNode> filteredResults) {
        super(new Object[0][], new Object[] { "Node Name", "Node ID", "Node Type", "States" });
        this.filteredResults = filteredResults;
        for (ExtendedNode node : filteredResults) {
            // Rows follow the order of the filtered list, one per node.
            addRow(new Object[] { node.getName().getShortDescription(), node.getConnNodeId(), ExtendedNode.getConcreteNodeName(node.getClass()),
                node.getExtendedStates().size() });
        }
    }

    /**
     * What a query on nodes of the named type can test: the summary statistics of continuous and
     * ranked nodes, else the state names of the filtered nodes of that type.
     */
    public Object[] getPossibleStateStatistics(String nodeType) {
        Class type = ExtendedNode.getConcreteNodeType(nodeType);
        // Any subtype of ContinuousEN gets the four summary statistics instead of state names.
        if (type != null && ContinuousEN.class.isAssignableFrom(type)) {
            return new Object[] { ReportQueryUtils.MEAN, ReportQueryUtils.MEDIAN, ReportQueryUtils.VARIANCE, ReportQueryUtils.STANDARD_DEVIATION };
        }
        // A linked set drops state names shared by several nodes and keeps the order in which they
        // were first seen.
        Set<String> states = new LinkedHashSet<String>();
        for (ExtendedNode node : filteredResults) {
            // This is an exact class match, so nodes of a subclass of the type are skipped. An
            // unknown type name gives null, which matches no node, so the result is an empty
            // array.
            if (node.getClass() != type) continue;
            for (Object state : node.getExtendedStates()) states.add(((ExtendedState) state).getName().getShortDescription());
        }
        return states.toArray();
    }
}

package uk.co.weltevik.minerva.model.reports;

import java.awt.Dimension;
import java.awt.Point;
import java.util.List;

import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.RiskGraphs.RiskGraphSettings;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.TreeMap.TreeMapSettings;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalysisSettings;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.model.color.ColorCode;

/**
 * Contains all the information for a particular query from a report.
 * <p>
 * This is a simple data holder to allow queries to be defined in a report and
 * then executed to store their results.
 * <p>
 * The different options of report type might use several different fields in
 * this container. For example a table report mainly uses a node type and
 * predicate, whereas a bar chart report employs marginals and uses a state
 * statistic name.
 */
public class ReportDataItem {

    /**
     * Stores the name of the report.
     */
    public String reportName;
    /**
     * Stores the name of the filter.
     */
    public String filterName;
    /**
     * Stores the id of the scenario.
     */
    public int scenarioID;
    /**
     * Stores the type of the report.
     */
    public String reportType;
    /**
     * Stores the extended node that forms the filtered query executed by the
     * user.
     */
    public ExtendedNode extendedNode;
    /**
     * The name of the state or statistic (such as Mean) whose marginal value
     * is queried.
     */
    public String stateStatisticName;
    /**
     * The value of the state statistic for the chosen extended node.
     */
    public double value;
    /**
     * The color code used to represent this individual item.
     */
    public ColorCode colorCode;
    /**
     * Not used for all items: this is text identifier of a query
     */
    public String queryName;
    /**
     * Stores the node type that nodes must have to be included in the query.
     */
    public String nodeType;
    /**
     * Stores the operator that should be used in any predicate statements, such
     * as =, >, or <.
     */
    public String operator;
    /**
     * Stores the value that query results are compared against using the
     * operator.
     */
    public String predicate;
    /**
     * The tree map settings used to display the results
     */
    public TreeMapSettings treeMapSettings;
    /**
     * Settings for a sensitivity analysis report item.
     */
    public SensitivityAnalysisSettings sensitivityAnalysisSettings;
    //ids of target node for sensitivity analysis (extended bn id first)
    public int[] sensitivityTarget;

    //ids of source node for sensitivity analysis (extended bn id first)
    public List<int[]> sensitivitySources;

    //should we output the heatMap
    public boolean outputHeatMap;

    //should we output the tornado graph
    public boolean outputTornado;

    /**
     * Contains settings used for a risk graph report item.
     */
    public RiskGraphSettings riskGraphSettings;
    /**
     * Screen position of this item in the report layout; unlike the query fields, toString leaves
     * it out.
     */
    public Point position;
    public Dimension dimension;
    public String enabled;

    /**
     * provides the report item details as a string for
     * debugging purposes
     *
     */
    @Override
    public String toString() {
        // Values are appended as they stand, so a null String or settings field shows as "null"
        // and does not throw.
        StringBuilder string = new StringBuilder("Report Data Item\n");
        string.append("report Name: ").append(this.reportName).append("\n");
        string.append("filter name: ").append(this.filterName).append("\n");
        string.append("scenario id: ").append(this.scenarioID).append("\n");
        string.append("report type: ").append(this.reportType).append("\n");
        string.append("extended node: ").append(this.extendedNode).append("\n");
        string.append("state statistic name: ").append(this.stateStatisticName).append("\n");
        string.append("value: ").append(this.value).append("\n");
        // Guarded because getLabel is called on the color code itself, which would throw if it
        // were null.
        if (colorCode != null) {
            string.append("Color Code").append(this.colorCode.getLabel()).append("\n");
        }
        string.append("query name: ").append(this.queryName).append("\n");
        string.append("node type: ").append(this.nodeType).append("\n");
        string.append("operator: ").append(this.operator).append("\n");
        string.append("predicate: ").append(this.predicate).append("\n");
        string.append("tree map settings: ").append(this.treeMapSettings).append("\n");
        string.append("sensitivity analysis settings: ").append(this.sensitivityAnalysisSettings).append("\n");
        // Assumes a non-null target holds at least two ids, the network id first and the node id
        // second; a shorter array throws ArrayIndexOutOfBoundsException.
        if (this.sensitivityTarget != null) {
            string.append("sensitivity target IDs: ").append(this.sensitivityTarget[0]).append(" : ").append(this.sensitivityTarget[1]).append("\n");
        }
        string.append("outputHeatMap ").append(this.outputHeatMap).append("\n");
        string.append("outputTornado").append(this.outputTornado).append("\n");
        // The settings are read through their accessors, so this guard keeps a missing risk graph
        // from throwing.
        if (this.riskGraphSettings != null) {
            string.append("display Tables: ").append(this.riskGraphSettings.displayTables()).append("\nUse Color Coding: ").append(this.riskGraphSettings.useColorCoding()).append("\n");
        }
        return string.toString();
    }
}

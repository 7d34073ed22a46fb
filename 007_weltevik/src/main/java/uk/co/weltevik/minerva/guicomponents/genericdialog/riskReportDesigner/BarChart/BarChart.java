/*
 * Builds a JFreeChart bar chart from a report's bar chart queries and shows it in one ChartPanel
 * kept for the object's life. The constructor notes which report is selected in the model's report
 * document and draws once. Each later update selects that report again before querying, then swaps
 * the chart on the same panel, so the component from getComponent stays valid.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.BarChart;

import java.awt.Component;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.ReportResultInterface;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.reports.ReportDataItem;
import uk.co.weltevik.minerva.model.reports.ReportDocument;
import uk.co.weltevik.minerva.model.reports.ReportQueryUtils;
import uk.co.weltevik.minerva.model.scenario.Scenario;

/**
 * Bar chart of the bar chart queries of a report: one bar per filtered node and queried state or
 * statistic, in the given scenario.
 */
public class BarChart implements ReportResultInterface {

    private final Model model;
    private final ReportDocument report;
    private final Scenario scenario;
    /** The report selected at construction, selected again on each update. */
    private final String reportName;
    private final ChartPanel chartPanel = new ChartPanel(null);

    public BarChart(Model model, Scenario scenario) {
        this.model = model;
        this.report = model.getReportDocument();
        this.scenario = scenario;
        this.reportName = report.getSelectedReportName();
        update();
    }

    @Override
    public final void update() {
        // The report document is shared through the model, so this also changes its selected
        // report for every other user of it.
        report.setSelectedReport(reportName);
        List<ReportDataItem> results = ReportQueryUtils.getBarChartQueryResults(ReportQueryUtils.getFilteredResults(model), report, model, scenario);
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (ReportDataItem result : results) {
            // The state or statistic name is the series, so each gets its own colour and legend
            // entry; the column key adds the node id to the name, e.g. "Cost (12)", so nodes
            // sharing a short name stay separate bars.
            dataset.addValue(result.value, result.stateStatisticName, result.extendedNode.getName().getShortDescription() + " (" + result.extendedNode.getConnNodeId() + ")");
        }
        // The three flags turn on the legend and tooltips and leave URLs off.
        chartPanel.setChart(ChartFactory.createBarChart(reportName, "Node", "Probability/Value", dataset, PlotOrientation.VERTICAL, true, true, false));
    }

    @Override
    public Component getComponent() {
        return chartPanel;
    }
}

/*
 * Builds a calculated model with one node filed in a taxonomy category, plus a report filtered to
 * that category with one table query. The tests then read the report through a results table, the
 * dashboard, a risk graph panel and a sensitivity heat map. reportedModel is shared by most tests
 * and gives each one a fresh model. The heat map test uses the oil example model instead, and the
 * sensitivity test uses an empty one.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JInternalFrame;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.control.RiskObjectJTreeController;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.TaxonomyDocument;
import uk.co.weltevik.minerva.addOnComponents.taxonomyEditor.model.XMLElementWrapper;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.HeatMap.HeatMapPanel;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.RiskGraphs.RiskGraphPanel;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.RiskGraphs.RiskGraphSettings;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.TableReport.ResultsTable;
import uk.co.weltevik.minerva.guicomponents.riskDashboard.DashboardPane;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalysisSettings;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.AnalysisModels;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.reports.ReportDataItem;
import uk.co.weltevik.minerva.model.reports.ReportDocument;
import uk.co.weltevik.minerva.model.reports.ReportQueryUtils;
import uk.co.weltevik.minervaapps.basicminerva.RightHandPane;

/** Risk reports on a calculated model: a results table, the dashboard and a sensitivity heat map. */
class RiskReportTest {

    @BeforeAll
    static void testProduct(@TempDir Path dir) throws Exception {
        AnalysisModels.init(dir);
    }

    /** A calculated model with a node "loss" (Low 0.7, High 0.3) filed under Operational / Fraud, and a report "Fraud" on it. */
    private static Model reportedModel() throws Exception {
        Model model = Model.createEmptyModel();
        // One row of probabilities with no parents gives marginals of 0.7 for Low and 0.3 for
        // High.
        ExtendedNode loss = AnalysisModels.labelled(model.getExtendedBNAtIndex(0), "loss", new double[][] { { 0.7, 0.3 } }, new ExtendedNode[0], "Low", "High");
        model.addScenario("Now");
        // Calculates before any report reads results, because the table values come from the
        // calculated marginals.
        model.calculate();

        TaxonomyDocument taxonomy = model.getTaxonomyParser();
        // The model's taxonomy needs a controller bound to this model before addElement can place
        // the node.
        taxonomy.setRiskObjectJTreeController(new RiskObjectJTreeController(model, null));
        XMLElementWrapper tree = taxonomy.addTreeToTaxonomy("Operational");
        XMLElementWrapper category = taxonomy.addElement(tree, "Fraud");
        taxonomy.addElement(category, loss);

        ReportDocument report = model.getReportDocument();
        report.addReport("Fraud");
        // The filter names the tree and the category by the id attributes that the taxonomy gave
        // them.
        report.addFilter("Fraud", tree.getXMLElement().getAttribute("id"), category.getXMLElement().getAttribute("id"));
        // Keeps nodes whose state High has a probability above 0.1. Here 0.3 passes.
        assertTrue(report.addTableQuery("Likely loss", "Labelled", "High", ">", "0.1"));
        return model;
    }

    @Test
    void theResultsTableHoldsTheMarginalOfTheFilteredNode() throws Exception {
        Model model = reportedModel();
        assertEquals(1, ReportQueryUtils.getFilteredResults(model).size());
        ResultsTable table = new ResultsTable(model, model.getScenarioAtIndex(0));
        assertEquals(1, table.getRowCount());
        // Column 1 holds the state name and column 2 its probability.
        assertEquals("High", table.getValueAt(0, 1));
        assertEquals(0.3, (Double) table.getValueAt(0, 2), 1e-3);
        // a query the node fails leaves the table empty
        model.getReportDocument().updateTableQuery("Likely loss", "Labelled", "High", ">", "0.5");
        table.update();
        assertEquals(0, table.getRowCount());
    }

    @Test
    void theDashboardShowsTheRealisedReport() throws Exception {
        Model model = reportedModel();
        ReportDataItem item = new ReportDataItem();
        item.reportName = "Fraud";
        item.reportType = ReportType.Table.toString();
        // The enabled flag is held as the string "true" or "false", not as a boolean.
        item.enabled = "true";
        model.getReportDocument().addRealisedReport(item);
        assertEquals(1, model.getReportDocument().getDashboardReportData().size());

        DashboardPane dashboard = new DashboardPane(null);
        // The model is set before initialize, which builds the dashboard's report frames from it.
        dashboard.setConnModel(model);
        dashboard.initialize();
        assertEquals(0.3, (Double) findTable(dashboard).getValueAt(0, 2), 1e-3);
        // Column 2 of the realised report list holds the enabled flag.
        assertEquals("true", model.getReportDocument().getRealisedReportList()[0][2]);
    }

    @Test
    void aReportLeftShownInTheOpenDialogKeepsOneFrame() throws Exception {
        Model model = reportedModel();
        ReportDataItem item = new ReportDataItem();
        item.reportName = "Fraud";
        item.reportType = ReportType.Table.toString();
        item.enabled = "true";
        model.getReportDocument().addRealisedReport(item);
        DashboardPane dashboard = new DashboardPane(null);
        dashboard.setConnModel(model);
        dashboard.initialize();
        ReportDataItem altered = new ReportDataItem();
        altered.reportName = "Fraud";
        altered.reportType = ReportType.Table.toString();
        altered.enabled = "true";
        // A separate item with the same name and type, for a report already shown, leaves one
        // frame rather than opening a second.
        dashboard.updateReportVisibility(Set.of(altered));
        assertEquals(1, countOpenFrames(dashboard));
        // hidden and shown again, it gets one new frame
        altered.enabled = "false";
        // The document's visibility is updated before the dashboard's, for both the hide and the
        // later show.
        model.getReportDocument().setRealisedReportVisible(altered);
        dashboard.updateReportVisibility(Set.of(altered));
        assertEquals(0, countOpenFrames(dashboard));
        altered.enabled = "true";
        model.getReportDocument().setRealisedReportVisible(altered);
        dashboard.updateReportVisibility(Set.of(altered));
        assertEquals(1, countOpenFrames(dashboard));
    }

    @Test
    void aRefreshedRiskGraphPanelHoldsOneChartPerNode() throws Exception {
        Model model = reportedModel();
        RightHandPane pane = new RightHandPane(null, false, null);
        ObjectDefaults defaults = new ObjectDefaults();
        defaults.addDefaultToMap("Small data set size", 1);
        // Sets the defaults "Small data set size" to 1 on the pane whose monitor defaults the
        // panel reads.
        pane.getQmpHelper().setMonitorDefaults(defaults);
        RiskGraphPanel panel = new RiskGraphPanel(model, model.getScenarioAtIndex(0), new RiskGraphSettings(true, false), pane);
        assertEquals(1, panel.getComponentCount());
        panel.update();
        // update rebuilds the charts rather than adding to them, so the one node still gives one
        // component.
        assertEquals(1, panel.getComponentCount());
    }

    @Test
    void aSensitivityReportWithNoSourcesStillLoadsOnTheDashboard() throws Exception {
        ReportDocument report = Model.createEmptyModel().getReportDocument();
        report.addReport("Fraud");
        ReportDataItem item = new ReportDataItem();
        item.reportName = "Fraud";
        item.reportType = ReportType.SensitivityAnalysis.toString();
        item.enabled = "true";
        item.sensitivityAnalysisSettings = new SensitivityAnalysisSettings();
        item.sensitivityTarget = new int[] { 0, 1 };
        item.sensitivitySources = new ArrayList<int[]>();
        report.addRealisedReport(item);
        // The empty source list is kept as empty in the dashboard data rather than turned into
        // null.
        assertTrue(report.getDashboardReportData().get(0).sensitivitySources.isEmpty());
    }

    @Test
    void theHeatMapHoldsTheTargetGivenEachSourceState() throws Exception {
        Model model = AnalysisModels.oil();
        model.calculate();
        ExtendedBN ebn = model.getExtendedBNAtIndex(0);
        ReportDataItem item = new ReportDataItem();
        item.sensitivityAnalysisSettings = new SensitivityAnalysisSettings();
        item.sensitivityTarget = new int[] { ebn.getId(), ebn.getExtendedNodeWithUniqueIdentifier("T").getId() };
        item.sensitivitySources = List.of(new int[] { ebn.getId(), ebn.getExtendedNodeWithUniqueIdentifier("O").getId() });
        // The heat map has one row per state of the source O. Column 1 holds the state and column
        // 2 the target's probability given that state.
        JTable heatMap = (JTable) new HeatMapPanel(model, item).getComponent();
        // P(T = pos | O = oil) and P(T = pos | O = dry)
        assertEquals("oil", heatMap.getValueAt(0, 1));
        assertEquals(0.9, (Double) heatMap.getValueAt(0, 2), 1e-6);
        assertEquals(0.2, (Double) heatMap.getValueAt(1, 2), 1e-6);
    }

    /**
     * Counts open JInternalFrames at any depth. The search does not go inside an open frame once
     * it has counted it, but a closed frame is still searched as a plain container.
     */
    private static int countOpenFrames(Container container) {
        int count = 0;
        for (Component c : container.getComponents()) {
            if (c instanceof JInternalFrame && !((JInternalFrame) c).isClosed()) count++;
            else if (c instanceof Container) count += countOpenFrames((Container) c);
        }
        return count;
    }

    /**
     * Depth-first search that returns the first JTable found, or null if there is none. A matching
     * subtree is searched a second time to return its table.
     */
    private static JTable findTable(Container container) {
        for (Component c : container.getComponents()) {
            if (c instanceof JTable) return (JTable) c;
            if (c instanceof Container && findTable((Container) c) != null) return findTable((Container) c);
        }
        return null;
    }
}

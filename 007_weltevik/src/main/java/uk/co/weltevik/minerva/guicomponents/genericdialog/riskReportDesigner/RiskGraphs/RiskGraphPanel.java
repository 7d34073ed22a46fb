/*
 * Builds a stacked list of risk charts, one for each node that the report's filtered query
 * returns, and can pair each chart with a value table. The constructor records the report selected
 * at that moment. Each update selects that report again on the shared report document, runs the
 * query again, clears the panel and rebuilds every chart. Chart and table read the same per-node
 * display defaults from the right-hand pane's helper. Hosts embed the panel through getComponent,
 * and its canvas listener callbacks do nothing.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.RiskGraphs;

import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassClipboard;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLine;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvassEvent;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvassListener;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.ReportResultInterface;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.reports.ReportDocument;
import uk.co.weltevik.minerva.model.reports.ReportQueryUtils;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.RightHandPane;

public class RiskGraphPanel extends JPanel implements ReportResultInterface, DiagramCanvassListener {

    private final Model model;
    private final ReportDocument report;
    private final Scenario scenario;
    /**
     * Read once at construction; each update uses it to put the shared report document back on
     * this panel's report.
     */
    private final String reportName;
    /**
     * Replaced on every update; createRiskGraphs walks it in order, so the order of the child
     * panels follows the order the query returns.
     */
    private List<ExtendedNode> filteredResults;
    private final RiskGraphSettings riskGraphSettings;
    private final RightHandPane rightHandPane;

    /**
     * Creates a new risk graph panel
     */
    public RiskGraphPanel(Model model, Scenario scenario, RiskGraphSettings riskGraphSettings, RightHandPane rightHandPane) {
        this.model = model;
        this.report = model.getReportDocument();
        this.scenario = scenario;
        this.rightHandPane = rightHandPane;
        this.riskGraphSettings = riskGraphSettings;

        this.reportName = this.report.getSelectedReportName();

        // The layout and border must be in place before update adds the per-node panels.
        jbinit();
        update();
    }

    private void jbinit() {
        setLayout(new JideBoxLayout(this, 3, 15));
        setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
    }

    @Override
    public final void update() {//final as it is called from the constructor
        // The report document belongs to the model and can be switched by other code, so this
        // panel's report is selected again before querying, making the query run with this panel's
        // selection.
        report.setSelectedReport(reportName);
        filteredResults = ReportQueryUtils.getFilteredResults(model);
        // Clears the previous panels first so that repeated updates replace the charts instead of
        // adding a second set.
        removeAll();
        createRiskGraphs();
    }

    private void createRiskGraphs() {
        // An empty result list leaves the panel with only its border and no children.
        for (ExtendedNode node : filteredResults) {
            JPanel resultsPanel = new JPanel();
            resultsPanel.setLayout(new JideBorderLayout(10,10));
            
            ObjectDefaults objectDefaults = getObjectDefaults(node);
            
            // The colour-coding flag and the node's display defaults are passed to the factory, so
            // the chart and the table match the same monitor settings.
            final JFreeChart graph = RiskGraphFactory.createRiskGraph(node, scenario, model, riskGraphSettings.useColorCoding(), objectDefaults);
            
            final ChartPanel graphPanel = new ChartPanel(graph);
            // The preferred size of 100x150 sets the chart's starting size, and the 200x200
            // maximum keeps the box layout from stretching any single chart past that.
            graphPanel.setPreferredSize(new Dimension(100, 150));
            graphPanel.setMaximumSize(new Dimension(200, 200));
            
            resultsPanel.add(graphPanel, JideBorderLayout.CENTER);
            
            // With tables turned off, each row holds only the chart in the centre slot.
            if(riskGraphSettings.displayTables()){
                resultsPanel.add(createTable(node), JideBorderLayout.AFTER_LINE_ENDS);
            }
            
            add(resultsPanel);
        }
    }
    
    /**
     * Looked up again on each call, so building a chart and its table asks the helper twice per
     * node.
     */
    private ObjectDefaults getObjectDefaults(ExtendedNode node){
        return rightHandPane.getQmpHelper().getMonitorDefaultsForNode(node); 
    }
    
    private JPanel createTable(ExtendedNode node){
        JPanel tablePanel = new JPanel();
        tablePanel.setLayout(new JideBorderLayout(10,10));
        
        JTable table = new RiskGraphTable(node, model, scenario,getObjectDefaults(node));
        
        // Glue above and below the table centres it vertically next to its chart.
        Box verticalBox = Box.createVerticalBox();
        verticalBox.add(Box.createVerticalGlue());
        verticalBox.add(table);
        verticalBox.add(Box.createVerticalGlue());
        tablePanel.add(verticalBox, JideBorderLayout.CENTER);
        
        return tablePanel;
        
    }
    
    /**
     * Uses the scenario id directly as the index into the node's marginal list, so ids must match
     * list positions.
     */
    private static MarginalDataItem getMarginalDataItemForScenario(Model model, ExtendedBN extendedBNForNode, ExtendedNode node, Scenario scenario) {
        MarginalDataItemList marginalDataItemListForNode = model.getMarginalDataStore().getMarginalDataItemListForNode(extendedBNForNode, node);
        return marginalDataItemListForNode.getMarginalDataItemAtIndex(scenario.getId());
    }

    /**
     * Goes from model to node's marginal list to the scenario's item to its dataset, and returns
     * that dataset's data points.
     */
    private static List<DataPoint> getDataPointsFromMarginalDataItemList(Model model, ExtendedBN extendedBNForNode, ExtendedNode node, Scenario scenario) {

        MarginalDataItem marginalDataItemAtIndex = getMarginalDataItemForScenario(model, extendedBNForNode, node, scenario);

        DataSet dataset = marginalDataItemAtIndex.getDataset();

        return dataset.getDataPoints();
    }

    @Override
    public Component getComponent() {
        // The panel itself is the component that hosts embed.
        return this;
    }

    /**
     * Stand-alone launcher: opens a model file from the main frame, selects a report by name, and
     * shows a panel for the first scenario in a scrollable frame.
     */
    public static void main(String[] args) throws FileHandlingException, Exception {
        MinervaMainFrame mmf = new MinervaMainFrame(null, false, false);
        Model model = mmf.openModel("demo21102011.cmp", false, true, true);
        RightHandPane rhp = mmf.getRightPane();
        ReportDocument reportDocument = model.getReportDocument();
        final Object[][] reports = reportDocument.getReportList();

        // Takes the report name from the first column of one row of the report list; the
        // constructor then records it as the panel's report.
        reportDocument.setSelectedReport((String) reports[4][0]);

        Scenario scenario = model.getScenarioAtIndex(0);
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Both settings are true, so the launcher shows tables and colour coding.
        final JScrollPane scrollPane = new JScrollPane(new RiskGraphPanel(model, scenario, new RiskGraphSettings(true, true), rhp));
        frame.add(scrollPane);
        frame.pack();
        frame.setVisible(true);

    }

    /**
     * Every listener callback from here to the end has an empty body, so canvas events never
     * change this panel.
     */
    @Override
    public void canvassObjectDeleted(DiagramCanvassEvent dce, List deletedCanvassOjects) {
    }

    @Override
    public void CanvassObjectPropertiesDialogClosed(DiagramCanvassEvent dce, GenericDialogGC gd, List selCOs) {
    }

    @Override
    public void canvassObjectsSelected(DiagramCanvassEvent dc, List listOfSelectedCanvassObjects, CanvassObject co, MouseEvent e) {
    }

    @Override
    public void canvassLineAutoAnchoured(DiagramCanvassEvent dce, CanvassLine cl, boolean startOfline, boolean endOfLine, CanvassObject targetCO, CanvassObject previousCO) {
    }

    @Override
    public void canvassObjectPropertiesDialogOpened(DiagramCanvassEvent dce, GenericDialogGC dialog, List selCOs) {
    }

    @Override
    public void popupMenuOpened(DiagramCanvassEvent dce, JPopupMenu menu, List selCOs, CanvassObject co) {
    }

    @Override
    public void menuItemSelected(DiagramCanvassEvent dce, JMenuItem jmi, List selCOs, CanvassObject co) {
    }

    @Override
    public void pasteOccured(DiagramCanvassEvent dce, Map map, List pastedObjects, CanvassClipboard.ClipboardItem ccbi) {
    }

    @Override
    public void pasteAboutToOccur(DiagramCanvassEvent dce, DiagramCanvas srcDC, CanvassClipboard.ClipboardItem ccbi) {
    }

    @Override
    public void keyPressed(DiagramCanvassEvent dce, KeyEvent ke, List selCOs, boolean controlDown) {
    }
}

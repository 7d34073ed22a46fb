/*
 * Shows the table report query results for one model and scenario as a JTable, with a right-click
 * menu to export the table to CSV or print it. The report name selected at construction is kept,
 * and each update reselects that report, refilters the nodes, reruns the query and replaces the
 * table model. getComponent wraps the table in scroll panes for the report designer. main loads a
 * model file, selects its first report and shows a table in a frame.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.TableReport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.ReportResultInterface;
import uk.co.weltevik.minerva.guicomponents.util.MinervaFileFilter;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.reports.ReportDataItem;
import uk.co.weltevik.minerva.model.reports.ReportDocument;
import uk.co.weltevik.minerva.model.reports.ReportQueryUtils;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.io.TableCSVWriter;

/**
 * Table showing results from the model in tabular format
 */
public class ResultsTable extends JTable implements ReportResultInterface {

    /**
     * The model to report against
     */
    private final Model model;

    /**
     * The report to generate
     */
    private final ReportDocument report;

    /**
     * The nodes to include within a table report - includes user defined and
     * filtered nodes
     */
    private List<ExtendedNode> filteredResults = null;

    /**
     * The scenario to generate from
     */
    private final Scenario scenario;

    /**
     * Captured once, so later updates rebuild the same report even if the document's selection
     * changes.
     */
    private final String reportName;

    /**
     * The fields must be set before update, because update reads report and reportName.
     */
    public ResultsTable(Model model, Scenario scenario) {
        this.model = model;
        report = model.getReportDocument();
        this.scenario = scenario;
        reportName = report.getSelectedReportName();
        addMouseListener(new PopupListener(this));
        update();
        
    }

    /**
     * The filtered node list is recomputed on every call, so node changes are reflected on update.
     */
    private DefaultTableModel createResultsTableModel() {

        filteredResults = ReportQueryUtils.getFilteredResults(model);
        List<ReportDataItem> queryResults = ReportQueryUtils.getTableQueryResults(filteredResults, report, model, scenario);
        return new QueryResultsTableModel(queryResults);
    }

    @Override
    public final void update() {
        // The selection lives in the shared report document, so it is set back to this table's
        // report before querying.
        report.setSelectedReport(reportName);
        DefaultTableModel tableModel = createResultsTableModel();
        setModel(tableModel);

    }

    @Override
    public Component getComponent() {
        // The table sits in a 250 by 150 scroll pane, which is wrapped in a second scroll pane.
        JScrollPane scrollPane;
        scrollPane = new JScrollPane(this);
        scrollPane.setPreferredSize(new Dimension(250, 150));
        return new JScrollPane(scrollPane);
    }

    /**
     * Selects the first report in the list before constructing the table, because the constructor
     * captures the selected report name. The file is loaded relative to the working directory, and
     * load errors are logged.
     */
    public static void main(String[] args) {
        try {
            Model model;
            model = Model.load("rangerDemo1.cmp");
            Scenario scenario;
            ReportDocument reportDocument = model.getReportDocument();
            Object[][]reports = reportDocument.getReportList();
            reportDocument.setSelectedReport((String) reports[0][0]);
            scenario = model.getScenarioAtIndex(0);
            ResultsTable report = new ResultsTable(model, scenario);

            JFrame frame = new JFrame("Test");
            frame.add(report);
            frame.addWindowListener(new WindowAdapter() {
            });

            frame.setVisible(true);

        } catch (FileHandlingException ex) {
            Logger.getLogger(ResultsTable.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Both press and release are checked because Swing reports the popup trigger on press on some
     * platforms and on release on others.
     */
    class PopupListener extends MouseAdapter {

        private JTable table;

        public PopupListener(JTable table) {
            this.table = table;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                doPop(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                doPop(e);
            }
        }

        /**
         * Builds a new menu for each trigger and shows it at the mouse position.
         */
        private void doPop(MouseEvent e) {
            PopUp menu = new PopUp(table);
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    class PopUp extends JPopupMenu {

        JMenuItem menuItemExportToCSV;
        JMenuItem menuItemPrintTable;

        private final JTable table;

        public PopUp(JTable table) {
            this.table = table;
            initJMenuItems();
        }

        private void initJMenuItems() {
            menuItemExportToCSV = new JMenuItem("Export To CSV");
            menuItemExportToCSV.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    writeTableToCSV();
                }
            });
            add(menuItemExportToCSV);

            menuItemPrintTable = new JMenuItem("Print");
            menuItemPrintTable.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    printTable();
                }
            });
            add(menuItemPrintTable);

        }
        
        /**
         * Asks the user for a file name through a CSV file filter and exports the table's
         * contents; an IOException is logged and nothing else happens.
         */
        private void writeTableToCSV() {

            try {
                MinervaFileFilter filter = new MinervaFileFilter(FileHandler.getCSVExtensions(), "Data File", FileHandler.getCurrentDir());
                String fileToSave = filter.getFileToSave(table);
                TableCSVWriter instance = TableCSVWriter.getInstance();
                instance.export(fileToSave, table);

            } catch (IOException ex) {
                Logger.getLogger(ResultsTable.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        /**
         * Uses JTable's default print dialog and layout; printer errors are logged.
         */
        private void printTable() {
            try {
                table.print();

            } catch (PrinterException ex) {
                Logger.getLogger(ResultsTable.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

    }
}

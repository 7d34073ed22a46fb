/*
 * A tree-map view of a report's tree-map queries. update selects the report by name, runs the
 * filtered query for the scenario, keeps only positive values sorted from largest to smallest, and
 * repaints. paintComponent passes the whole panel to layoutCells. layoutCells splits the list in
 * two by value, divides the rectangle in the same ratio along its longer side, and recurses until
 * each single item is drawn by paintCell. results is replaced on each update, not changed in
 * place.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.TreeMap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.ReportResultInterface;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.reports.ReportDataItem;
import uk.co.weltevik.minerva.model.reports.ReportDocument;
import uk.co.weltevik.minerva.model.reports.ReportQueryUtils;
import uk.co.weltevik.minerva.model.scenario.Scenario;

/**
 * Tree map of the tree map queries of a report: one cell per filtered node, its area in proportion
 * to the queried probability or statistic and its colour the node's colour code for that value.
 * Filled by update.
 */
public class TreeMapPanel extends JPanel implements ReportResultInterface {

    private final Model model;
    private final ReportDocument report;
    private final Scenario scenario;
    private final String reportName;
    private List<ReportDataItem> results = new ArrayList<ReportDataItem>();

    public TreeMapPanel(Model model, Scenario scenario, ReportDataItem reportDataItem) {
        this.model = model;
        this.report = model.getReportDocument();
        this.scenario = scenario;
        this.reportName = reportDataItem.reportName;
        setPreferredSize(new Dimension(400, 300));
    }

    @Override
    public void update() {
        // The report is selected again on every update, because the dialog and other code change
        // the shared document's selection.
        report.setSelectedReport(reportName);
        results = new ArrayList<ReportDataItem>();
        // Cells with no area cannot be drawn
        for (ReportDataItem result : ReportQueryUtils.getTreeMapQueryResults(ReportQueryUtils.getFilteredResults(model), model, scenario)) {
            // A value of zero or less would give a cell with no area.
            if (result.value > 0) results.add(result);
        }
        // The descending order lets layoutCells gather the largest values into the first part of
        // each split.
        results.sort((a, b) -> Double.compare(b.value, a.value));
        repaint();
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // One pixel less in each direction keeps each cell's border, drawn at its right and bottom
        // edge, inside the panel.
        layoutCells(g, results, new Rectangle(0, 0, getWidth() - 1, getHeight() - 1));
    }

    /** Splits the items in two parts of near equal total and the rectangle across its longer side in that ratio. */
    private void layoutCells(Graphics g, List<ReportDataItem> items, Rectangle r) {
        if (items.isEmpty()) return;
        if (items.size() == 1) {
            paintCell(g, items.get(0), r);
            return;
        }
        double total = 0;
        for (ReportDataItem item : items) total += item.value;
        int split = 1;
        double first = items.get(0).value;
        while (split < items.size() - 1 && first < total / 2) first += items.get(split++).value;
        double ratio = first / total;
        if (r.width >= r.height) {
            // With a ratio of 0.7 and a 400 by 300 rectangle, w is 280, so the left part is 280
            // wide and the right part 120. Both sublists are shorter than items, so the recursion
            // ends.
            int w = (int) Math.round(r.width * ratio);
            layoutCells(g, items.subList(0, split), new Rectangle(r.x, r.y, w, r.height));
            layoutCells(g, items.subList(split, items.size()), new Rectangle(r.x + w, r.y, r.width - w, r.height));
        } else {
            int h = (int) Math.round(r.height * ratio);
            layoutCells(g, items.subList(0, split), new Rectangle(r.x, r.y, r.width, h));
            layoutCells(g, items.subList(split, items.size()), new Rectangle(r.x, r.y + h, r.width, r.height - h));
        }
    }

    private void paintCell(Graphics g, ReportDataItem item, Rectangle r) {
        // The cell graphics is translated to the cell's corner and clipped to it. The extra pixel
        // lets the border at r.width and r.height show.
        Graphics cell = g.create(r.x, r.y, r.width + 1, r.height + 1);
        // The fill colour is the node's colour code for this statistic name and value.
        cell.setColor((Color) item.extendedNode.getColorSet().getColorCode(item.stateStatisticName, item.value).getColor());
        cell.fillRect(0, 0, r.width, r.height);
        cell.setColor(Color.BLACK);
        cell.drawRect(0, 0, r.width, r.height);
        cell.drawString(item.extendedNode.getName().getShortDescription(), 3, 14);
        cell.drawString(item.stateStatisticName + ": " + String.format("%.3f", item.value), 3, 28);
        // Only the copy made by create is disposed; the panel's own g stays usable.
        cell.dispose();
    }
}

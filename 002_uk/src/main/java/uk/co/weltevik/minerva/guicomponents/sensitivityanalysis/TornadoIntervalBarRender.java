package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.IntervalBarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.category.IntervalCategoryDataset;

/**
 * The bar renderer of tornado charts: each bar is labelled with its value at both ends, the low
 * one outside its start and the high one outside its end.
 */
public class TornadoIntervalBarRender extends IntervalBarRenderer {

	@Override
	protected void drawItemLabel(Graphics2D g2, CategoryDataset data, int row, int column, CategoryPlot plot,
			CategoryItemLabelGenerator generator, Rectangle2D bar, boolean negative) {
		// The end value is drawn as a non-negative label, so it sits at the bar's end whatever its
		// sign.
		super.drawItemLabel(g2, data, row, column, plot, generator, bar, false);
		// Datasets without intervals get only the end label.
		if (data instanceof IntervalCategoryDataset) {
			IntervalCategoryDataset d = (IntervalCategoryDataset) data;
			// The start values are copied into a plain dataset so the label generator reads the
			// low value. Drawn as negative, it sits at the bar's start. The copy is rebuilt for
			// every item drawn.
			DefaultCategoryDataset starts = new DefaultCategoryDataset();
			for (int r = 0; r < d.getRowCount(); r++)
				for (int c = 0; c < d.getColumnCount(); c++) starts.addValue(d.getStartValue(r, c), d.getRowKey(r), d.getColumnKey(c));
			super.drawItemLabel(g2, starts, row, column, plot, generator, bar, true);
		}
	}
}

package org.pelleNix.axisChart;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.pelleNix.axisChart.axis.DataAxis;
import org.pelleNix.chartData.AxisChartDataSet;
import org.pelleNix.chartData.interfaces.IDataSeries;
import org.pelleNix.chartData.processors.AxisChartDataProcessor;
import org.pelleNix.properties.AxisProperties;
import org.pelleNix.properties.ClusteredBarChartProperties;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas;

/**
 * A canvas object drawing a horizontal clustered bar chart inside its bounds: the series' labels
 * down the left, one cluster of bars per label with a bar per data row, the values along the X
 * axis at the bottom, and each bar's value beside it.
 */
public class AxisChart extends CanvassPolygon
{
  private static final Font FONT = new Font("Dialog", Font.PLAIN, 10);
  private static final double PAD = 4;

  private final AxisProperties axisProperties = new AxisProperties();
  private final DataAxis xAxis = new DataAxis(this);
  private IDataSeries dataSeries;

  public AxisChart()
  {
    super(new Rectangle2D.Double(0, 0, 10, 10));
  }

  public AxisProperties getAxisProperties()
  {
    return axisProperties;
  }

  public void setIAxisDataSeries(IDataSeries dataSeries)
  {
    this.dataSeries = dataSeries;
  }

  protected Shape render(Graphics2D g2, DiagramCanvas.Layer layer)
  {
    Shape s = super.render(g2, layer);
    // Nothing is drawn over the base shape until a data series is set.
    if (dataSeries != null && shapeValidForRender(layer))
    {
      // Works on a copy, so the clip, font, hints and composite set below do not leak into g2; the
      // copy is disposed even if drawing throws.
      Graphics2D g = (Graphics2D) g2.create();
      try
      {
        renderChart(g);
      }
      finally
      {
        g.dispose();
      }
    }
    return s;
  }

  private void renderChart(Graphics2D g)
  {
    Rectangle2D r = getShape().getBounds2D();
    // Clipping to the bounds keeps long labels and bars inside the object.
    g.clip(r);
    g.setFont(FONT);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setComposite(AlphaComposite.SrcOver);
    g.setColor(Color.black);
    FontMetrics fm = g.getFontMetrics();
    AxisChartDataProcessor processor = new AxisChartDataProcessor(dataSeries);
    String[] labels = dataSeries.getAxisLabels();

    double top = r.getY() + PAD;
    for (String title : new String[] {dataSeries.getChartTitle(), dataSeries.getYAxisTitle()})
    {
      // Titles must not be null; an empty title takes no line.
      if (title.length() > 0)
      {
        g.drawString(title, (float) (r.getX() + PAD), (float) top + fm.getAscent());
        top += fm.getHeight();
      }
    }
    // room for the category labels on the left, the value labels on the right, the scale below
    int labelWidth = 0;
    for (String label : labels)
      labelWidth = Math.max(labelWidth, fm.stringWidth(label));
    int valueWidth = 0;
    for (AxisChartDataSet set : dataSeries.getIAxisPlotDataSets())
      for (int j = 0; j < set.getNumberOfDataSets(); j++)
        for (double value : set.getData(j))
          valueWidth = Math.max(valueWidth, fm.stringWidth(set.getChartTypeProperties().getRenderer().format(value)));
    double left = r.getX() + PAD + labelWidth + 4;
    double right = r.getMaxX() - PAD - valueWidth - 4;
    // Leaves room below for the scale labels, plus one more line when there is an X axis title.
    double bottom = r.getMaxY() - PAD - 4 - fm.getHeight() * (dataSeries.getXAxisTitle().length() > 0 ? 2 : 1);
    int items = processor.getNumberOfItems();
    // A plot area too small, or no categories, leaves only the titles drawn.
    if (right - left < 1 || bottom - top < 1 || items == 0) return;

    // The axis must be rendered first: it sets the zero line and unit size that the bars below are
    // placed by.
    xAxis.render(g, new Rectangle2D.Double(left, top, right - left, bottom - top), processor, dataSeries);

    // Each category gets an equal horizontal band; for example 200 pixels over 4 items gives 50
    // each.
    double band = (bottom - top) / items;
    g.setColor(Color.black);
    // Each label is centred on its band; shifting the baseline by half of ascent minus descent
    // centres the text vertically.
    for (int i = 0; i < labels.length; i++)
      g.drawString(labels[i], (float) (left - 4 - fm.stringWidth(labels[i])),
          (float) (top + band * (i + 0.5)) + (fm.getAscent() - fm.getDescent()) / 2f);
    g.draw(new Line2D.Double(left, top, left, bottom));

    int rows = 0;
    for (AxisChartDataSet set : dataSeries.getIAxisPlotDataSets())
      rows += set.getNumberOfDataSets();
    // Bars fill 80% of a band, shared by every row of every set; a 50 pixel band with 2 rows gives
    // 20 pixel bars.
    double barHeight = band * 0.8 / rows;
    double zero = xAxis.getZeroLineCoordinate();
    double unit = xAxis.getOneUnitPixelSize();
    int row = 0;
    for (AxisChartDataSet set : dataSeries.getIAxisPlotDataSets())
    {
      ClusteredBarChartProperties properties = set.getChartTypeProperties();
      for (int j = 0; j < set.getNumberOfDataSets(); j++, row++)
      {
        double[] data = set.getData(j);
        for (int i = 0; i < data.length; i++)
        {
          double x = zero + data[i] * unit;
          // The 0.1 band offset is the top margin, matching the 0.1 left below the bars; each row
          // sits under the one before.
          double y = top + band * (i + 0.1) + row * barHeight;
          g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, set.getTransparency(j)));
          g.setPaint(set.getPaint(j));
          // Negative values extend left of the zero line, so the rectangle starts at the smaller
          // x.
          g.fill(new Rectangle2D.Double(Math.min(x, zero), y, Math.abs(x - zero), barHeight));
          // Restores full opacity so the value label is not drawn translucent.
          g.setComposite(AlphaComposite.SrcOver);
          // Values below the set's threshold are drawn as bars with no label.
          if (data[i] >= properties.getMinimumThresholdToDisplayOnXAxis())
            properties.getRenderer().render(g, data[i], (float) Math.max(x, zero) + 3, (float) (y + barHeight / 2));
        }
      }
    }
  }
}

package org.pelleNix.axisChart.axis;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.pelleNix.axisChart.AxisChart;
import org.pelleNix.chartData.interfaces.IDataSeries;
import org.pelleNix.chartData.processors.AxisChartDataProcessor;

/**
 * An axis of an AxisChart, scaled over the plot area it borders.
 */
public abstract class Axis
{
  protected final AxisChart chart;
  protected int numberOfScaleItems;
  /**
   * Replaced on every render by the area passed in.
   */
  protected Rectangle2D plotArea = new Rectangle2D.Double();

  public Axis(AxisChart chart, int numberOfScaleItems)
  {
    this.chart = chart;
    this.numberOfScaleItems = numberOfScaleItems;
  }

  /**
   * Scales the axis to the processed data over plotArea, then draws it.
   */
  public void render(Graphics2D graphics2D, Rectangle2D plotArea, AxisChartDataProcessor processor,
      IDataSeries chartData)
  {
    // Order matters to subclasses: the area is stored, then the scale computed, before tags and
    // drawing.
    this.plotArea = plotArea;
    computeScaleIncrement(processor);
    addTextTags();
    render(graphics2D, chartData);
  }

  public abstract void addTextTags();

  abstract void computeScaleIncrement(AxisChartDataProcessor processor);

  protected abstract void render(Graphics2D graphics2D, IDataSeries chartData);

  /** Pixel coordinate of the value 0. */
  public abstract double getZeroLineCoordinate();

  /** Pixels per unit of value. */
  public abstract double getOneUnitPixelSize();
}

/*
 * Lays out and draws a horizontal numeric axis whose range always includes zero.
 * computeScaleIncrement fixes the range, step and step count and needs plotArea already set, since
 * it also places the zero line; addTextTags then builds one label per step, and render reads those
 * labels by step index, so it must run after both.
 */
package org.pelleNix.axisChart.axis;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.pelleNix.axisChart.AxisChart;
import org.pelleNix.chartData.interfaces.IDataSeries;
import org.pelleNix.chartData.processors.AxisChartDataProcessor;

public class DataAxis extends Axis
{
  /*
   * members for spacing data
   */
  private double minValue;
  private double maxValue;
  private double increment;
  private final List<String> textTags = new ArrayList<>();

  protected float zeroLineCoordinate;

  public DataAxis(AxisChart chart)
  {
    super(chart, 0);
  }

  protected boolean amDataAxis()
  {
    return true;
  }

  protected boolean amLabelAxis()
  {
    return false;
  }

  public void addTextTags()
  {
    NumberFormat format = NumberFormat.getInstance();
    // Fraction digits come from the negated round-to-nearest power: -2 allows two decimals, and
    // zero or above allows none.
    format.setMaximumFractionDigits(Math.max(0, -chart.getAxisProperties().getXAxisProperties().getRoundToNearest()));
    textTags.clear();
    for (int i = 0; i < numberOfScaleItems; i++)
      textTags.add(format.format(minValue + i * increment));
  }

  /**
   * Spans the values and 0 with about five steps, each a multiple of the axis's round-to-nearest
   * power of ten: values up to 0.55 give 0, 0.2, 0.4, 0.6.
   */
  void computeScaleIncrement(AxisChartDataProcessor processor)
  {
    int roundToNearest = chart.getAxisProperties().getXAxisProperties().getRoundToNearest();
    minValue = Math.min(0, processor.getMinValue());
    maxValue = Math.max(0, processor.getMaxValue());
    // With every value zero the range would be empty, and log10 of a zero increment is negative
    // infinity; widening to one unit avoids both.
    if (maxValue == minValue) maxValue = minValue + 1;
    increment = (maxValue - minValue) / 5;
    roundTheIncrement(Math.max(Math.floor(Math.log10(increment)), roundToNearest));
    maxValue = round(maxValue, increment);
    // Negating makes rounding up move the minimum away from zero: -0.3 with step 0.2 becomes -0.4.
    minValue = -round(-minValue, increment);
    // Math.round absorbs quotients such as 2.9999 that floating-point division can produce.
    numberOfScaleItems = (int) Math.round((maxValue - minValue) / increment) + 1;
    zeroLineCoordinate = (float) computeAxisCoordinate(0);
  }

  /** Rounds value up to a whole number of roundFactor. */
  private double round(double value, double roundFactor)
  {
    // The small subtraction keeps a quotient lying a hair above a whole number from being ceiled
    // one whole step too far.
    return Math.ceil(value / roundFactor - 1e-9) * roundFactor;
  }

  private void roundTheIncrement(double zerosCount)
  {
    increment = round(increment, Math.pow(10, zerosCount));
  }

  @Override
  public double getZeroLineCoordinate()
  {
    return zeroLineCoordinate;
  }

  double computeAxisCoordinate(double value)
  {
    return plotArea.getX() + (value - minValue) * getOneUnitPixelSize();
  }


  public double getMaxValue()
  {
    return maxValue;
  }
  public double getMinValue()
  {
    return minValue;
  }


  @Override
  public double getOneUnitPixelSize()
  {
    // Pixels per data unit: a 500-pixel plot spanning -0.4 to 0.6 gives 500.
    return plotArea.getWidth() / (maxValue - minValue);
  }


  /**
   * Draws the axis along the bottom of the plot area: a grid line, tick and scale label for each
   * step, and the X axis title below.
   */
  protected void render(Graphics2D graphics2D, IDataSeries chartData)
  {
    FontMetrics fm = graphics2D.getFontMetrics();
    double bottom = plotArea.getMaxY();
    // The baseline sits one ascent below a 4-pixel gap, so the tops of the labels line up just
    // under the axis.
    float labelY = (float) bottom + 4 + fm.getAscent();
    for (int i = 0; i < numberOfScaleItems; i++)
    {
      double x = computeAxisCoordinate(minValue + i * increment);
      graphics2D.setColor(Color.lightGray);
      graphics2D.draw(new Line2D.Double(x, plotArea.getY(), x, bottom + 3));
      graphics2D.setColor(Color.black);
      String tag = textTags.get(i);
      graphics2D.drawString(tag, (float) x - fm.stringWidth(tag) / 2f, labelY);
    }
    graphics2D.draw(new Line2D.Double(plotArea.getX(), bottom, plotArea.getMaxX(), bottom));
    String title = chartData.getXAxisTitle();
    // The title sits one text line below the scale labels.
    graphics2D.drawString(title, (float) plotArea.getCenterX() - fm.stringWidth(title) / 2f, labelY + fm.getHeight());
  }
}

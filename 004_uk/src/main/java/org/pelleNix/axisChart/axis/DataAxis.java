package org.pelleNix.axisChart.axis;

import java.awt.Graphics2D;

import org.pelleNix.axisChart.AxisChart;
import org.pelleNix.chartData.interfaces.IDataSeries;
import org.pelleNix.chartData.processors.AxisChartDataProcessor;

/**
 * Axis that holds the chart's numeric value range, its minimum, maximum and step increment, rather
 * than category labels.
 */
public class DataAxis extends Axis
{
  /*
   * members for spacing data
   */
  private double minValue;
  private double maxValue;
  private double increment;

  protected float zeroLineCoordinate;

  public DataAxis(AxisChart chart)
  {
    super(chart, 0);
  }

  /**
   * Always true, so code asking this axis its role treats it as the value axis; amLabelAxis must
   * stay its opposite.
   */
  protected boolean amDataAxis()
  {
    return true;
  }

  protected boolean amLabelAxis()
  {
    return false;
  }

  public void addTextTags() {}

  void computeScaleIncrement(AxisChartDataProcessor processor) {}

  private double round(double value, double roundFactor)
  {
    return 0.0;
  }

  private void roundTheIncrement(double zerosCount) {}

  /**
   * Returns the stored field without recomputing it.
   */
  @Override
  public double getZeroLineCoordinate()
  {
    return zeroLineCoordinate;
  }

  double computeAxisCoordinate(double value)
  {
    return 0.0;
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
    return 0.0;
  }


  protected void render(Graphics2D graphics2D, IDataSeries chartData)
  {

  }
}

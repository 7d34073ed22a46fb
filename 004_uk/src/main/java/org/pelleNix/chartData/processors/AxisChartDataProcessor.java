package org.pelleNix.chartData.processors;

import org.pelleNix.chartData.AxisChartDataSet;
import org.pelleNix.chartData.interfaces.IDataSeries;

/**
 * Finds the range of a series' values and how many categories they fill.
 */
public class AxisChartDataProcessor
{
  /**
   * Start at the opposite extremes so that the first value replaces both.
   */
  private double minValue = Double.MAX_VALUE;
  private double maxValue = -Double.MAX_VALUE;
  private int numberOfItems;

  public AxisChartDataProcessor(IDataSeries dataSeries)
  {
    // The category count is the number of labels or the length of the longest data row, whichever
    // is more.
    numberOfItems = dataSeries.getAxisLabels().length;
    for (AxisChartDataSet set : dataSeries.getIAxisPlotDataSets())
    {
      for (int i = 0; i < set.getNumberOfDataSets(); i++)
      {
        double[] row = set.getData(i);
        numberOfItems = Math.max(numberOfItems, row.length);
        for (double value : row)
        {
          minValue = Math.min(minValue, value);
          maxValue = Math.max(maxValue, value);
        }
      }
    }
  }

  /** Double.MAX_VALUE when there are no values. */
  public double getMinValue()
  {
    return minValue;
  }

  /** -Double.MAX_VALUE when there are no values. */
  public double getMaxValue()
  {
    return maxValue;
  }

  public int getNumberOfItems()
  {
    return numberOfItems;
  }
}

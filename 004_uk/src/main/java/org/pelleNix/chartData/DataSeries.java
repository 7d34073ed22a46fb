/*
 * Holds the category labels and titles fixed at construction, and gathers data sets in the order
 * they are added.
 */
package org.pelleNix.chartData;

import java.util.ArrayList;
import java.util.List;

import org.pelleNix.chartData.interfaces.IDataSeries;

public class DataSeries implements IDataSeries
{
  private final String[] axisLabels;
  private final String xAxisTitle;
  private final String yAxisTitle;
  private final String chartTitle;
  private final List<AxisChartDataSet> dataSets = new ArrayList<>();

  public DataSeries(String[] axisLabels, String xAxisTitle, String yAxisTitle, String chartTitle)
  {
    this.axisLabels = axisLabels;
    this.xAxisTitle = xAxisTitle;
    this.yAxisTitle = yAxisTitle;
    this.chartTitle = chartTitle;
  }

  public void addIAxisPlotDataSet(AxisChartDataSet dataSet)
  {
    dataSets.add(dataSet);
  }

  public String[] getAxisLabels()
  {
    return axisLabels;
  }

  public String getXAxisTitle()
  {
    return xAxisTitle;
  }

  public String getYAxisTitle()
  {
    return yAxisTitle;
  }

  public String getChartTitle()
  {
    return chartTitle;
  }

  /**
   * Returns the live list, so changes made through it show in this series.
   */
  public List<AxisChartDataSet> getIAxisPlotDataSets()
  {
    return dataSets;
  }
}

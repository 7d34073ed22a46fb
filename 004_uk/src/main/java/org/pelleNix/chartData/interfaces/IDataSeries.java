package org.pelleNix.chartData.interfaces;

import java.util.List;

import org.pelleNix.chartData.AxisChartDataSet;

/**
 * What an AxisChart draws: category labels, titles and the data sets plotted against them.
 */
public interface IDataSeries
{
  /**
   * One label per category, drawn one per band down the left.
   */
  String[] getAxisLabels();

  String getXAxisTitle();

  String getYAxisTitle();

  String getChartTitle();

  List<AxisChartDataSet> getIAxisPlotDataSets();
}

/*
 * Checks and stores rows of chart values, each with its own paint and alpha. The constructor
 * rejects lists whose sizes differ from the number of data rows and parses each transparency. The
 * getters then read by row index.
 */
package org.pelleNix.chartData;

import java.awt.Paint;
import java.util.List;

import org.pelleNix.properties.ClusteredBarChartProperties;
import org.pelleNix.types.ChartType;

/**
 * Rows of values plotted together, each row with its legend label, paint and transparency (an
 * alpha from 0 to 1, given as text).
 */
public class AxisChartDataSet
{
  private final double[][] data;
  private final Paint[] paints;
  private final float[] transparencies;
  private final ClusteredBarChartProperties chartTypeProperties;

  public AxisChartDataSet(List<double[]> data, List<String> legendLabels, List<? extends Paint> paints,
      List<String> transparencies, ChartType chartType, ClusteredBarChartProperties chartTypeProperties)
      throws ChartDataException
  {
    int rows = data.size();
    if (legendLabels.size() != rows || paints.size() != rows || transparencies.size() != rows)
      throw new ChartDataException("Each data row needs one legend label, paint and transparency.");
    // The lists are copied into arrays, but each row's double[] is the caller's own array.
    this.data = data.toArray(new double[rows][]);
    this.paints = paints.toArray(new Paint[rows]);
    this.transparencies = new float[rows];
    for (int i = 0; i < rows; i++)
    {
      float alpha;
      try
      {
        alpha = Float.parseFloat(transparencies.get(i));
      }
      catch (NumberFormatException e)
      {
        // Unparseable text becomes -1 so that it fails the range check below with the same
        // message.
        alpha = -1;
      }
      // The negated test also rejects "NaN", which parses but fails every comparison. "0.5" is
      // kept, while "1.2" and "-0.1" throw.
      if (!(alpha >= 0 && alpha <= 1))
        throw new ChartDataException("Transparency '" + transparencies.get(i) + "' is not between 0 and 1.");
      this.transparencies[i] = alpha;
    }
    this.chartTypeProperties = chartTypeProperties;
  }

  public int getNumberOfDataSets()
  {
    return data.length;
  }

  public double[] getData(int dataSet)
  {
    return data[dataSet];
  }

  public Paint getPaint(int dataSet)
  {
    return paints[dataSet];
  }

  public float getTransparency(int dataSet)
  {
    return transparencies[dataSet];
  }

  public ClusteredBarChartProperties getChartTypeProperties()
  {
    return chartTypeProperties;
  }
}

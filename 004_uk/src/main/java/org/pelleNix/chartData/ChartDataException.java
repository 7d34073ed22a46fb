package org.pelleNix.chartData;

/**
 * Thrown when chart data do not fit together.
 */
public class ChartDataException extends Exception
{
  /**
   * Checked, so code building chart data has to handle it.
   */
  public ChartDataException(String message)
  {
    super(message);
  }
}

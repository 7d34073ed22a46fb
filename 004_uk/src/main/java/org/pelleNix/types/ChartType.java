package org.pelleNix.types;

/**
 * The kinds of plot an AxisChart draws from a data set.
 */
public enum ChartType
{
  /**
   * The only kind; AxisChart draws every set as clustered bars.
   */
  BAR_CLUSTERED
}

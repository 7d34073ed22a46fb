package org.pelleNix.properties;

/**
 * The axes of a horizontal AxisChart: the X axis carries the values.
 */
public class AxisProperties extends Properties
{
  /**
   * One instance per chart, changed in place; there is no setter.
   */
  private final DataAxisProperties xAxisProperties = new DataAxisProperties();

  public DataAxisProperties getXAxisProperties()
  {
    return xAxisProperties;
  }
}

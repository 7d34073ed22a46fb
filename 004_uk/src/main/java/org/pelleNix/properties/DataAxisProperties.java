package org.pelleNix.properties;

/**
 * Settings of a value axis. roundToNearest is a power of ten: -3 rounds the scale to 0.001.
 */
public class DataAxisProperties extends Properties
{
  /**
   * Defaults to 0, rounding to whole units.
   */
  private int roundToNearest;

  public int getRoundToNearest()
  {
    return roundToNearest;
  }

  public void setRoundToNearest(int roundToNearest)
  {
    this.roundToNearest = roundToNearest;
  }
}

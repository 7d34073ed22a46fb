package org.pelleNix.properties;

import java.awt.Color;

/**
 * Base of the chart property holders; keeps the chart defaults.
 */
public abstract class Properties
{
  /**
   * Color.white is immutable, so one shared instance is enough.
   */
  public static final Color DEFAULT_BACKGROUND_PAINT = Color.white;
}

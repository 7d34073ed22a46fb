package org.pelleNix.properties;

import org.pelleNix.axisChart.customRenderers.axisValue.renderers.ValueLabelRenderer;

/**
 * Settings of a clustered bar plot: the renderer of the bar values, and the smallest value whose
 * label is shown along the value (X) axis.
 */
public class ClusteredBarChartProperties extends Properties
{
  private final ValueLabelRenderer renderer;
  /**
   * Defaults to 0, so negative values get no label unless this is lowered.
   */
  private double minimumThresholdToDisplayOnXAxis;

  public ClusteredBarChartProperties(ValueLabelRenderer renderer)
  {
    // The renderer formats values both for the labels and for the chart's width reckoning.
    this.renderer = renderer;
  }

  public ValueLabelRenderer getRenderer()
  {
    return renderer;
  }

  public double getMinimumThresholdToDisplayOnXAxis()
  {
    return minimumThresholdToDisplayOnXAxis;
  }

  public void setMinimumThresholdToDisplayOnXAxis(double minimumThresholdToDisplayOnXAxis)
  {
    this.minimumThresholdToDisplayOnXAxis = minimumThresholdToDisplayOnXAxis;
  }
}

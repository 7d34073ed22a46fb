package org.pelleNix.axisChart.customRenderers.axisValue.renderers;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.text.NumberFormat;

/**
 * Writes a bar's value beside the end of the bar.
 */
public class ValueLabelRenderer
{
  /**
   * Default locale format until updateNumberFormat is called.
   */
  private NumberFormat numberFormat = NumberFormat.getInstance();

  /**
   * Values are shown as percentages or plain numbers, rounded to the power of ten roundToNearest:
   * (true, -3) shows 0.123456 as 12.346%.
   */
  public void updateNumberFormat(boolean asPercentage, int roundToNearest)
  {
    numberFormat = asPercentage ? NumberFormat.getPercentInstance() : NumberFormat.getInstance();
    // A negative power gives that many decimals; zero or above gives none.
    numberFormat.setMaximumFractionDigits(Math.max(0, -roundToNearest));
  }

  public String format(double value)
  {
    return numberFormat.format(value);
  }

  /**
   * Draws the value with its left edge at x, centred vertically on centreY.
   */
  public void render(Graphics2D g2, double value, float x, float centreY)
  {
    FontMetrics fm = g2.getFontMetrics();
    g2.setColor(Color.black);
    // Shifting the baseline by half of ascent minus descent centres the text on centreY.
    g2.drawString(format(value), x, centreY + (fm.getAscent() - fm.getDescent()) / 2f);
  }
}

/*
 * Renders a clustered bar chart of two rows over three categories into a 300 by 200 off-screen
 * image. It then counts the pixels of each row's exact colour, so the test passes only if both
 * rows' bars are painted in their own paint.
 */
package org.pelleNix.axisChart;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.pelleNix.axisChart.customRenderers.axisValue.renderers.ValueLabelRenderer;
import org.pelleNix.chartData.AxisChartDataSet;
import org.pelleNix.chartData.DataSeries;
import org.pelleNix.properties.ClusteredBarChartProperties;
import org.pelleNix.types.ChartType;

class AxisChartTest
{
  private static final Color RED = new Color(200, 30, 30);
  private static final Color BLUE = new Color(30, 30, 200);

  @Test
  void drawsAClusteredBarPerRowInItsPaint() throws Exception
  {
    // set up as AdvancedGraph.convertDataSetForHorizontalGraph does
    AxisChart chart = new AxisChart();
    // The bounds match the image size, so the whole chart lands inside the image.
    chart.reshape(0, 0, 300, 200);
    chart.setVisible(true);
    chart.getAxisProperties().getXAxisProperties().setRoundToNearest(-3);
    ClusteredBarChartProperties properties = new ClusteredBarChartProperties(new ValueLabelRenderer());
    properties.setMinimumThresholdToDisplayOnXAxis(0.01);
    properties.getRenderer().updateNumberFormat(true, -3);
    DataSeries series = new DataSeries(new String[] {"Low", "Medium", "High"}, "", "", "");
    // Two rows, red then blue, each with one value per category Low, Medium, High; the blue row
    // has 0 for High.
    series.addIAxisPlotDataSet(new AxisChartDataSet(List.of(new double[] {0.2, 0.5, 0.3}, new double[] {0.6, 0.4, 0}),
        List.of(" ", " "), List.of(RED, BLUE), List.of("1.0", "1.0"), ChartType.BAR_CLUSTERED, properties));
    chart.setIAxisDataSeries(series);

    BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = image.createGraphics();
    chart.render(g2, null);
    g2.dispose();

    int red = 0, blue = 0;
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++)
      {
        // Alpha is masked off on both sides so that only the RGB channels are compared.
        int rgb = image.getRGB(x, y) & 0xffffff;
        if (rgb == (RED.getRGB() & 0xffffff)) red++;
        if (rgb == (BLUE.getRGB() & 0xffffff)) blue++;
      }
    assertTrue(red > 100, "red bars drawn: " + red);
    assertTrue(blue > 100, "blue bars drawn: " + blue);
  }
}

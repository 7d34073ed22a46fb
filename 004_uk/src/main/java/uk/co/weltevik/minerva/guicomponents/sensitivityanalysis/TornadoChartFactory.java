package uk.co.weltevik.minerva.guicomponents.sensitivityanalysis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.category.IntervalBarRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.RangeType;
import org.jfree.data.category.DefaultIntervalCategoryDataset;
import org.jfree.ui.RectangleInsets;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;

/**
 * The Class TornadoChartFactory.
 * 
 * A Factory to generate tornado charts
 *
 */
public class TornadoChartFactory {

	/**
	 * Creates the tornado chart.
	 *
	 * @param lows the low bounds of the bars
	 * @param highs the high bounds of the bars
	 * @param cats the category scale values
	 * @param baseline the base value marker
	 * @param seriesLabel the label shown in the title and subtitle
	 * @param lowState a map holding the state label for the low bound values
	 * @param highState a map holding the state label for the high bound values
	 * @return the j free chart
	 */
	public static JFreeChart createTornadoChart(double[] lows, double[] highs,
			ExtendedNode[] cats, double baseline, String seriesLabel, HashMap<ExtendedNode, String> lowState, HashMap<ExtendedNode, String> highState) {

		// both datasets hold the same values and differ only in their
		// category labels
		DefaultIntervalCategoryDataset dataLow = createDataSet(lows, highs,
				cats, lowState);
		// Both datasets carry the same lows and highs and differ only in their category labels, so
		// the same bars get low-state labels on one axis and high-state labels on the other.
		DefaultIntervalCategoryDataset dataHigh = createDataSet(lows, highs,
				cats, highState);

		final CategoryAxis xAxis = createCategoryAxis();

		final NumberAxis yAxis = createNumberAxis();

		final IntervalBarRenderer renderer = createBarRender();

		// plot a category plot using x and y axis as well as the renderer
		CategoryPlot plot = createCategoryPlot(dataLow, dataHigh, xAxis, yAxis,
				renderer);

		ValueMarker mk = createBaselineMarker(baseline);
		plot.addRangeMarker(mk);

		// The legend is disabled (last argument false); the bars are named by the two category
		// axes instead.
		JFreeChart tornadoChart = new JFreeChart("Tornado graph for "
				+ seriesLabel + "", new Font("", Font.BOLD, 12), plot, false);

		addSubtitle(seriesLabel, baseline, tornadoChart);

		return tornadoChart;
	}

	/**
	 * Creates the baseline marker.
	 *
	 * @param baseline the base value for the marker
	 */
	private static ValueMarker createBaselineMarker(double baseline) {
		ValueMarker mk = new ValueMarker(baseline);
		mk.setStroke(new BasicStroke(2.0f));
		// Alpha 200 keeps the line slightly see-through over the bars.
		mk.setPaint(new Color(0, 0, 0, 200));
		return mk;
	}

	/**
	 * Adds the sub title.
	 *
	 * @param label the label
	 * @param baseline the baseline
	 * @param tornadoChart the tornado chart
	 */
	private static void addSubtitle(String label, double baseline,
			JFreeChart tornadoChart) {

		// Three decimal places unless the shared defaults hold "hgraph decimal places".
		int decP = 3;
		// get hgraph setting for decimal places
		if (SensitivityAnalysisDialog.saDefaults
				.containsStingKey("hgraph decimal places")) {

			decP = SensitivityAnalysisDialog.saDefaults
					.getDefaultValueAsInteger(
							"hgraph decimal places",
							true);
		}

		String subTitle = "Current value " + label + " = "
				+ MathsHelper.roundDouble(baseline, decP);
		TextTitle t = new TextTitle(subTitle, new Font("", Font.PLAIN, 10));
		tornadoChart.addSubtitle(t);

	}

	/**
	 * Creates the chart plot.
	 *
	 * @param dataLow
	 *            the data low
	 * @param dataHigh
	 *            the data high
	 * @param xAxis
	 *            the x axis
	 * @param yAxis
	 *            the y axis
	 * @param renderer
	 *            the renderer
	 * @return the category plot
	 */
	private static CategoryPlot createCategoryPlot(
			DefaultIntervalCategoryDataset dataLow,
			DefaultIntervalCategoryDataset dataHigh, final CategoryAxis xAxis,
			final NumberAxis yAxis, final IntervalBarRenderer renderer) {
		CategoryPlot plot = new CategoryPlot(dataLow, xAxis, yAxis, renderer);

		plot.setBackgroundPaint(Color.white);

		plot.setOutlinePaint(Color.black);

		plot.setDomainGridlinePaint(Color.white);
		plot.setRangeGridlinePaint(Color.white);

		// Zero offsets put the axes right against the plot area.
		plot.setAxisOffset(new RectangleInsets(0.0, 0.0, 0.0, 0.0));

		// Horizontal orientation turns the intervals into the horizontal bars of a tornado chart.
		plot.setOrientation(PlotOrientation.HORIZONTAL);

		// create second x axis
		plot.setDomainAxis(1, createCategoryAxis());

		// place the second axis on the opposite side of the plot
		plot.setDomainAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);

		plot.setDataset(1, dataHigh);
		// Dataset 1 has to be mapped to domain axis 1, or the high-state labels would be drawn on
		// the default axis.
		plot.mapDatasetToDomainAxis(1, 1);

		
		return plot;
	}

	/**
	 * Creates the bar render.
	 *
	 * @return the interval bar renderer
	 */
	private static IntervalBarRenderer createBarRender() {
		IntervalBarRenderer renderer = new TornadoIntervalBarRender();
		// With the base left out, the value axis fits the bars rather than stretching to zero.
		renderer.setIncludeBaseInRange(false);
		renderer.setSeriesPaint(0, new Color(51, 102, 153));

		// print values to three decimal places
		CategoryItemLabelGenerator itemLabelGenerator = new StandardCategoryItemLabelGenerator(
				StandardCategoryItemLabelGenerator.DEFAULT_LABEL_FORMAT_STRING,
				new DecimalFormat("0.000"));
		renderer.setBaseItemLabelGenerator(itemLabelGenerator);

		renderer.setBaseItemLabelsVisible(Boolean.TRUE);
		// A negative anchor offset moves the value labels in toward the bars.
		renderer.setItemLabelAnchorOffset(-10.0d);
		return renderer;
	}

	/**
	 * Creates the number axis.
	 *
	 * @return the number axis
	 */
	private static NumberAxis createNumberAxis() {
		final NumberAxis yAxis = new NumberAxis();
		yAxis.setAutoRange(true);
		// The values cluster around the baseline, so zero is not forced onto the axis.
		yAxis.setAutoRangeIncludesZero(false);
		yAxis.setAxisLinePaint(Color.white);
		yAxis.setRangeType(RangeType.FULL);

		yAxis.setAutoRangeStickyZero(false);

		// add margins to the range
		yAxis.setUpperMargin(0.3);
		yAxis.setLowerMargin(0.3);

		return yAxis;
	}

	/**
	 * Creates the category axis.
	 *
	 * @return the category axis
	 */
	private static CategoryAxis createCategoryAxis() {

		final CategoryAxis xAxis = new CategoryAxis();
		xAxis.setAxisLinePaint(Color.white);
		// Long state labels may wrap onto two lines before they are cut short.
		xAxis.setMaximumCategoryLabelLines(2);

		return xAxis;

	}

	/**
	 * Creates the data set.
	 *
	 * @param lows the low bounds of the bars
	 * @param highs the high bounds of the bars
	 * @param cats the category scale values
	 * @param statesMap the a map holding the state labels for the corresponding node data
	 * @return the interval category dataset
	 */
	private static DefaultIntervalCategoryDataset createDataSet(double[] lows,
			double[] highs, ExtendedNode[] cats, HashMap<ExtendedNode,String> statesMap) {
		// One series; lows and highs must be the same length as cats.
		DefaultIntervalCategoryDataset data = new DefaultIntervalCategoryDataset(
				new double[][] { lows }, new double[][] { highs });

		data.setCategoryKeys(getStateLabelsForNodeList(cats, statesMap));

		return data;
	}

	/**
	 * Gets the state labels for node list.
	 *
	 * @param nodeList the node list
	 * @param statesMap the a map holding the state labels for the corresponding node data
	 * @return the state labels for node list
	 */
	private static String[] getStateLabelsForNodeList(ExtendedNode[] nodeList,HashMap<ExtendedNode,String> statesMap )
	{
		String[] stateLabels = new String[nodeList.length];

		for (int i = 0; i < nodeList.length; i++)
		{
			// A node missing from the map yields a null category key.
			stateLabels[i] = statesMap.get(nodeList[i]);
		}
		return stateLabels;
	}

	/**
	 * main method for testing independently
	 */
	public static void main(String[] params) throws Exception {

		 // Test entry point that loads a model from a fixed path and opens the dialog on it.
		 Model m =
		 Model.load("C:\\Users\\someuser\\models\\Asia\\Asia.ast");

		// If the look and feel fails to load, the error is ignored and the default look and feel
		// stays in place.
		try {
			UIManager
					.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (InstantiationException ex) {
		} catch (ClassNotFoundException ex) {
		} catch (UnsupportedLookAndFeelException ex) {
		} catch (IllegalAccessException ex) {
		}
		JFrame jf = new JFrame();
		SensitivityAnalysisDialog sad = new SensitivityAnalysisDialog(jf, m);
		sad.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

	}

}

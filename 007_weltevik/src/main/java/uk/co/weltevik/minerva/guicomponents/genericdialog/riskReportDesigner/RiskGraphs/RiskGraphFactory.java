/*
 * Builds a JFreeChart for one node's marginal distribution in one scenario. createRiskGraph is the
 * entry point: it stores the defaults, node and colour flag in static fields, reads the defaults
 * into more static fields, builds a chart from the node's data points, then restyles and recolours
 * it. Continuous nodes get an XY chart whose kind is chosen by how many data points there are, and
 * other nodes get a horizontal bar chart with one bar per state. The static state is shared by all
 * calls and overwritten by each one. CustomBarChartRender reads useColorCodes only when it paints,
 * so it sees the value from the latest call.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.RiskGraphs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.text.DecimalFormat;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.DefaultIntervalXYDataset;
import org.jfree.ui.TextAnchor;

import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.color.MinervaColor;

class RiskGraphFactory {

	/**
	 * Set from the node on each call and used as the chart title.
	 */
	private static String title;
	private static ObjectDefaults objectDefaults;
	/**
	 * This field and the DEFAULT_ fields below are refilled by readObjectDefaults on every
	 * createRiskGraph call.
	 */
	private static int DEFAULT_SMALL_DATASET_SIZE;
	private static int DEFAULT_GRAPHTYPE_SMALL_DATASET;
	private static int DEFAULT_GRAPHTYPE_LARGE_DATASET;
	private static int DEFAULT_GRAPHTYPE_FOR_MULTIPLE_DATASETS;
	private static int DEFAULT_GRAPHTYPE_SINGLEDATAPOINT_DATASET;
	private static String DEFAULT_MIN_Y;
	private static String DEFAULT_MAX_Y;
	private static String DEFAULT_MIN_X;
	private static String DEFAULT_MAX_X;
	private static boolean DEFAULT_CONTINUOUS_XAXIS;
	private static boolean SHOW_HORIZONTAL_GRAPH;
	private static boolean DEFAULT_TREAT_MIN_MAX_X_AS_PERCENTILE;
	private static boolean DEFAULT_LOG_PLOT;
	private static boolean DEFAULT_LEGEND_VISIBLE;
	private static int DEFAULT_PLOTTYPE;
	private static double DEFAULT_TRANSPARANCY;
	private static double DEFAULT_STATISTICS;
	private static boolean DEFAULT_GRID_VISIBLE;
	private static boolean DEFAULT_DISPLAY_MEAN;
	private static boolean DEFAULT_DISPLAY_MEDAIN;
	private static boolean DEFAULT_DISPLAY_LOWER_PERCENTILE;
	private static String DEFAULT_LOWER_PERCENTILE_VALUE;
	private static boolean DEFAULT_DISPLAY_UPPER_PERCENTILE;
	private static String DEFAULT_UPPER_PERCENTILE_VALUE;
	private static String DEFAULT_NUMBER_MASK;
	/**
	 * Used as the single row key of the category dataset, which CustomBarChartRender reads back as
	 * the node.
	 */
	private static ExtendedNode extendedNode;
	private static boolean useColorCodes;

	/**
	 * The order matters: defaults must be read and extendedNode and useColorCodes set before
	 * buildBasicGraph, because chart building and painting read them.
	 */
	static JFreeChart createRiskGraph(ExtendedNode node, Scenario scenario, Model model, boolean useColorCoding, ObjectDefaults ods){
		objectDefaults = ods;
		readObjectDefaults();
		title = node.toString();
		extendedNode = node;
		useColorCodes = useColorCoding;
		ExtendedBN extendedBNForNode = model.getExtendedBNForNode(node);
		JFreeChart nodeGraph = buildBasicGraph(model, extendedBNForNode, node, scenario);
		// Restyling runs on the finished chart, so it can take the renderer from whichever plot
		// type was built.
		updateGraphSettings(nodeGraph, node);
	 	
		return nodeGraph;
	}

	private static JFreeChart buildBasicGraph(Model model, ExtendedBN extendedBNForNode, ExtendedNode node, Scenario scenario){
		List<DataPoint> dataPoints = getDataPointsFromMarginalDataItemList(model, extendedBNForNode, node, scenario);

		JFreeChart nodeGraph = null;
		if(ContinuousEN.isRealContinuous(node)){
			// The bound is inclusive: with a small-size setting of 20, 20 points use the
			// small-dataset graph type and 21 use the large one.
			if(dataPoints.size() <= DEFAULT_SMALL_DATASET_SIZE ){
				nodeGraph = buildContinuousChart(dataPoints, DEFAULT_GRAPHTYPE_SMALL_DATASET);
			}else{
				nodeGraph = buildContinuousChart(dataPoints, DEFAULT_GRAPHTYPE_LARGE_DATASET);
			}
		}else{
			nodeGraph = buildDiscreteCategoryGraph(dataPoints);
		}

		// Applies to both branches; any graph type from 1 to 5 gives a chart that has a title.
		nodeGraph.getTitle().setFont(new Font("", Font.BOLD, 14));
		return nodeGraph;
	}

	private static JFreeChart buildDiscreteCategoryGraph(List<DataPoint> dataPoints){
		DefaultCategoryDataset dataSet = createCategoryDataSet(dataPoints);

	    CategoryAxis categoryAxis = new CategoryAxis();
	    categoryAxis.setTickLabelFont(new Font("", Font.PLAIN, 14));

	    NumberAxis numberAxis = new NumberAxis();
	    // The value axis has no ticks; the percentage labels on the bars show the values instead.
	    numberAxis.setTickLabelsVisible(false);
	    numberAxis.setTickMarksVisible(false);
	    // The 20% upper margin leaves room past the longest bar for its outside label.
	    numberAxis.setUpperMargin(0.2);


	    CategoryPlot categoryPlot = new CategoryPlot(dataSet, categoryAxis, numberAxis, setupDiscreteBarRenderer());
	    categoryPlot.setOrientation(PlotOrientation.HORIZONTAL);

	    // The final argument turns the legend off for category charts.
	    JFreeChart jFreeChart = new JFreeChart(
	    		title, 
	    		JFreeChart.DEFAULT_TITLE_FONT, 
	    		categoryPlot, 
	    		false);	
		return jFreeChart;
	}

	private static BarRenderer setupDiscreteBarRenderer(){
		BarRenderer renderer = new CustomBarChartRender();
		renderer.setItemLabelAnchorOffset(10);
	    // "{2}" is the item value, formatted as a percentage: a value of 0.25 is shown as "25%".
	    StandardCategoryItemLabelGenerator generator = new StandardCategoryItemLabelGenerator("{2}", DecimalFormat.getPercentInstance());
		renderer.setBaseItemLabelGenerator(generator );
		renderer.setBaseItemLabelFont(new Font("", Font.BOLD, 14));
	    // Labels are anchored outside the bar at its 3 o'clock point, with the text starting from
	    // that anchor.
	    renderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE3, 
	    		TextAnchor.BASELINE_LEFT));
	    renderer.setBaseItemLabelsVisible(true);
	    return renderer;
	}

	private static DefaultCategoryDataset createCategoryDataSet(List<DataPoint> dataPoints){
		DefaultCategoryDataset dataSet = new DefaultCategoryDataset();
		for (DataPoint dataPoint : dataPoints) {
			// Each state label becomes a column under one node row; a repeated label replaces the
			// earlier value rather than adding another bar.
			dataSet.addValue(dataPoint.getValue(), extendedNode, dataPoint.getLabel());
		}
		return dataSet;
	}

	private static DefaultIntervalXYDataset createIntervalXYDataSet(List<DataPoint> dataPoints){
		DefaultIntervalXYDataset dataSet = new DefaultIntervalXYDataset();
		 // The six rows follow DefaultIntervalXYDataset's order: x, start x, end x, y, start y,
		 // end y. Points that are not IntervalDataPoint leave their column at zero. Example:
		 // midpoint 5, bounds 4 and 6, adjusted value 0.3 give the column (5, 4, 6, 0.3, 0.3,
		 // 0.3).
		 double[][] seriesData = new double[6][dataPoints.size()];
		for (int i=0; i < dataPoints.size(); i++) {
			if(dataPoints.get(i) instanceof IntervalDataPoint){
				IntervalDataPoint dataPoint = (IntervalDataPoint) dataPoints.get(i);
				seriesData[0][0 + i] = dataPoint.getMidPoint();
				seriesData[1][0 + i] = dataPoint.getIntervalLowerBound();
				seriesData[2][0 + i] = dataPoint.getIntervalUpperBound();
				seriesData[3][0 + i] = dataPoint.getAdjustedValue();
				seriesData[4][0 + i] = dataPoint.getAdjustedValue();
				seriesData[5][0 + i] = dataPoint.getAdjustedValue();
			}
		}
		// All points go into one series, so series index 0 is what setRendererColor paints.
		dataSet.addSeries("Series 1",seriesData);
		return dataSet;
	}



	private static List<DataPoint> getDataPointsFromMarginalDataItemList(Model model, ExtendedBN extendedBNForNode, ExtendedNode node, Scenario scenario){
		MarginalDataItemList marginalDataItemListForNode = model.getMarginalDataStore().getMarginalDataItemListForNode(extendedBNForNode, node);
		// The scenario id is used directly as the list index.
		MarginalDataItem marginalDataItemAtIndex = marginalDataItemListForNode.getMarginalDataItemAtIndex(scenario.getId());
		DataSet dataset = marginalDataItemAtIndex.getDataset();
		return dataset.getDataPoints();
	}

	private static JFreeChart buildContinuousChart(List<DataPoint> dataPoints, int graphType) {
		// 1 is a line without shapes, 2 an XY bar chart, 3 an area chart, 4 a scatter plot and 5 a
		// histogram; any other value returns null.
		switch (graphType) {
		case 1:
			XYPlot plot = new XYPlot(createIntervalXYDataSet(dataPoints), new NumberAxis(), new NumberAxis(), new XYLineAndShapeRenderer(true, false));
			return new JFreeChart(title, new Font("", Font.BOLD, 14), plot, false);
			
		case 2:
			return ChartFactory.createXYBarChart(title,
					"", // Domain axis label. 
					false,
					"", // Range axis label.
					createIntervalXYDataSet(dataPoints), // Data to display.
					getPlotOrientation(), // The plot orientation.
					DEFAULT_LEGEND_VISIBLE, // Include legend.
					true, // Tooltips.
					false // URLs.
			);
		case 3:
			XYPlot theXYPlot2 = new XYPlot(createIntervalXYDataSet(dataPoints), new NumberAxis(), new NumberAxis(), new XYAreaRenderer(4));
			return new JFreeChart(title,  new Font(title, Font.BOLD, 14), theXYPlot2, false);
			
		case 4:
			return ChartFactory.createScatterPlot(title, // Title.
					"", // Domain axis label.
					"", // Range axis label.
					createIntervalXYDataSet(dataPoints), // Data to display. 
					getPlotOrientation(), // The plot orientation.
					DEFAULT_LEGEND_VISIBLE, // Include legend.
					true, // Tooltips.
					false // URLs.
			);
		case 5:
			return ChartFactory.createHistogram(title, // Title.
					"", // Domain axis label.
					"", // Range axis label.
					createIntervalXYDataSet(dataPoints), // Data to display. 
					getPlotOrientation(), // The plot orientation.
					DEFAULT_LEGEND_VISIBLE, // Include legend.
					true, // Tooltips.
					false // URLs.
			);
		
		default:
			return null;
		}
	}

	private static PlotOrientation getPlotOrientation(){
		// Read from the defaults on each call; only the XY bar, scatter and histogram charts use
		// it.
		if(SHOW_HORIZONTAL_GRAPH){
			return PlotOrientation.HORIZONTAL;
		}
		return PlotOrientation.VERTICAL;
	}

	private static void updateGraphSettings(JFreeChart nodeGraph, ExtendedNode node){
		updateGraphColor(nodeGraph);
		
	}
	
	/**
	 * getCategoryPlot throws ClassCastException when the chart holds an XY plot, so the catch
	 * block is how the XY case is reached.
	 */
	private static void updateGraphColor(JFreeChart nodeGraph){
		AbstractRenderer renderer;
		try {
			CategoryPlot categoryPlot = nodeGraph.getCategoryPlot();
			// A zero lower margin lets the first category start at the axis, and long state names
			// wrap onto up to five lines.
			categoryPlot.getDomainAxis().setLowerMargin(0.0);
			categoryPlot.getDomainAxis().setMaximumCategoryLabelLines(5);
			
			categoryPlot.setDomainGridlinesVisible(false);
			categoryPlot.setRangeGridlinesVisible(false);
			renderer = (AbstractRenderer) categoryPlot.getRenderer();
		} catch (ClassCastException e) {
			XYPlot xYPlot = nodeGraph.getXYPlot();
			// Only the XY branch sets a white background; both branches hide the grid lines.
			xYPlot.setBackgroundPaint(Color.WHITE);
			xYPlot.setDomainGridlinesVisible(false);
			xYPlot.setRangeGridlinesVisible(false);
			renderer = (AbstractRenderer) xYPlot.getRenderer();
		}
		setRendererColor(renderer);		
	}
	
	private static void setRendererColor(AbstractRenderer renderer){
		// Sets series 0 to a fixed blue. When colour coding is on, CustomBarChartRender's per-item
		// paint replaces this for bar charts.
		renderer.setSeriesPaint(0,new Color(65, 105, 225));
	}

	private static void readObjectDefaults(){
		// This value is stored as a string and parsed here, so a missing or non-numeric value
		// throws NumberFormatException.
		DEFAULT_SMALL_DATASET_SIZE = Integer.parseInt(objectDefaults.getDefaultValueAsString("Small data set size", true));
		DEFAULT_GRAPHTYPE_SMALL_DATASET = objectDefaults.getDefaultValueAsInteger("Graph type -small dataset", true);
		DEFAULT_GRAPHTYPE_LARGE_DATASET = objectDefaults.getDefaultValueAsInteger("Graph type -large dataset", true);
		DEFAULT_GRAPHTYPE_FOR_MULTIPLE_DATASETS = objectDefaults.getDefaultValueAsInteger("Graph type -multiple datasets", true);
		DEFAULT_GRAPHTYPE_SINGLEDATAPOINT_DATASET = objectDefaults.getDefaultValueAsInteger("Graph type -single datapoint", true);

		// The axis limits are only overwritten when their lock is set; otherwise they keep the
		// value from an earlier call, or null if none was ever read.
		if(objectDefaults.getDefaultValueAsBoolean("lock min Y", true)){
			DEFAULT_MIN_Y = objectDefaults.getDefaultValueAsString("min Y", true);
		}
		if(objectDefaults.getDefaultValueAsBoolean("lock max Y", true)){
			DEFAULT_MAX_Y = objectDefaults.getDefaultValueAsString("max Y", true);
		}
		if(objectDefaults.getDefaultValueAsBoolean("lock min X", true)){
			DEFAULT_MIN_X = objectDefaults.getDefaultValueAsString("min X", true);
		}
		if(objectDefaults.getDefaultValueAsBoolean("lock max X", true)){
			DEFAULT_MAX_X = objectDefaults.getDefaultValueAsString("max X", true);
		}

		DEFAULT_CONTINUOUS_XAXIS = objectDefaults.getDefaultValueAsBoolean("Continuous X Axis", true);
		SHOW_HORIZONTAL_GRAPH = objectDefaults.getDefaultValueAsBoolean("horizontal graph", false);
		
		DEFAULT_TREAT_MIN_MAX_X_AS_PERCENTILE = objectDefaults.getDefaultValueAsBoolean("Treat min max x as percentile", true);
		DEFAULT_LOG_PLOT = objectDefaults.getDefaultValueAsBoolean("Log Plot", true);
		DEFAULT_LEGEND_VISIBLE = objectDefaults.getDefaultValueAsBoolean("Visible legend", true);
		DEFAULT_PLOTTYPE = objectDefaults.getDefaultValueAsInteger("plottype", true);
		DEFAULT_TRANSPARANCY = objectDefaults.getDefaultValueAsDouble("transparancy", true);
		int selection = 10 - (int)(DEFAULT_TRANSPARANCY * 10);
		DEFAULT_GRID_VISIBLE = objectDefaults.getDefaultValueAsBoolean("Visible grid", true);
		DEFAULT_DISPLAY_MEAN = objectDefaults.getDefaultValueAsBoolean("Display Mean", true);
		DEFAULT_DISPLAY_MEDAIN = objectDefaults.getDefaultValueAsBoolean("Display Median", true);
		DEFAULT_DISPLAY_LOWER_PERCENTILE = objectDefaults.getDefaultValueAsBoolean("Display Lower Percentile", true);
		// Cast straight to String, so a stored value of another type throws ClassCastException.
		DEFAULT_LOWER_PERCENTILE_VALUE = (String) objectDefaults.getDefaultValue("Lower Percentile", true);
		DEFAULT_DISPLAY_UPPER_PERCENTILE  = objectDefaults.getDefaultValueAsBoolean("Display Upper Percentile", true);
		DEFAULT_UPPER_PERCENTILE_VALUE = (String) objectDefaults.getDefaultValue("upper Percentile", true);
		DEFAULT_NUMBER_MASK = objectDefaults.getDefaultValueAsString("Number Mask", true);
	}

	/**
	 * Bar renderer that, when colour coding is on, colours each bar from the node's colour set by
	 * state and value.
	 */
	private static class CustomBarChartRender extends BarRenderer{

		public CustomBarChartRender(){
			super();
		}

		@Override
		public Paint getItemPaint(int x_row, int x_col) {
			if(!useColorCodes){
				return super.getItemPaint(x_row, x_col);
			}
			
			// The keys are read back in the shape createCategoryDataSet built them: the column key
			// is the state label and the row key is the node.
			CategoryDataset categoryDataset = this.getPlot().getDataset();
			String state =  (String) categoryDataset.getColumnKey(x_col);
			ExtendedNode node = (ExtendedNode) categoryDataset.getRowKey(x_row);
			double l_value = categoryDataset.getValue(node, state).doubleValue();

			// Example: state "High" with value 0.4 gives the colour that getColorCode returns for
			// ("High", 0.4).
			MinervaColor colorCode = node.getColorSet().getColorCode(state, l_value);
			return (Paint) colorCode.getColor();
		}
	}
}

package uk.co.weltevik.minerva.guicomponents.advancegraphing;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.pelleNix.axisChart.AxisChart;
import org.pelleNix.axisChart.customRenderers.axisValue.renderers.ValueLabelRenderer;
import org.pelleNix.chartData.AxisChartDataSet;
import org.pelleNix.chartData.ChartDataException;
import org.pelleNix.chartData.DataSeries;
import org.pelleNix.properties.ClusteredBarChartProperties;
import org.pelleNix.properties.DataAxisProperties;
import org.pelleNix.properties.Properties;
import org.pelleNix.types.ChartType;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLine;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon;
import uk.co.weltevik.minerva.guicomponents.genericdialog.GenericDialogGC;
import uk.co.weltevik.minerva.guicomponents.genericdialog.PluginGraphDataSet;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;

/**
 * 
 *
 * This class is used to draw x and y data in the form of graphs
 * 
 * 
 * Graphs can be plotted in either a continuous or discrete form
 * 
 * The graph is made up of axes, gridlines, the graph data sets, a legend,
 * a heading and an optional horizontal bar chart
 * 
 */
public class AdvancedGraph extends CanvassObjectGrouping{


	AdvancedGraphEventGenerator eventGenerator = new AdvancedGraphEventGenerator();

	public static final int POSTION_DATAPOINTS_ON_BINS = 1;
	public static final int POSTION_DATAPOINTS_ON_CUSPS = 2;

	double minX = 0;
	double maxX = 0;
	double minY = 0;
	double maxY = 0;
	
	boolean lockMinX = false;
	boolean lockMaxX = false;
	boolean lockMinY = false;
	boolean lockMaxY = false;

	/** The highest y value that is plotted */
	private double highestPlottedY = 0;

	/** show min-max x value on axis as percentiles rathen than actual values*/
	boolean treatMinMaxXAsPercentiles = false;

	private List graphDataSets = new ArrayList();

	// x y axis + labels
	private List xAxisObjects = new ArrayList();
	private List yAxisObjects = new ArrayList();

	// groupings holding the axes on each side of the graph
	private CanvassObjectGrouping leftAxisGrouping = new CanvassObjectGrouping();
	private CanvassObjectGrouping rightAxisGrouping = new CanvassObjectGrouping();
	private CanvassObjectGrouping topAxisGrouping = new CanvassObjectGrouping();
	private CanvassObjectGrouping bottomAxisGrouping = new CanvassObjectGrouping();
	
	private Grid graphGrid = new Grid();
	

	// the legend describing the graphs
	Legend legend = null;

	CanvassLabel heading = new CanvassLabel("Heading", 0, 0, 12);

	CanvassLabel noDataLabel = new CanvassLabel("There is currently no data to display", 0, 0);

	StyleGenerator styleGenerator = new StyleGenerator();

	//frame around the graph box
	CanvassPolygon cpFrame = new CanvassPolygon(new Rectangle2D.Double(0, 0,
			10, 10));

	/** treat the x scale as a numeric continuous scale rather than as labels */
	private boolean treatXScaleAsNumeric = false;
	
	/** treat the X scale as a log scale - values are displayed as discrete values but actually represent a log range  */
	private boolean treatAsLogScale = false;

	/*
	 * If false the graph is not re-rendered automatically, allowing the data sets
	 * to be manipulated before the graph is redrawn
	 */
	boolean performAutomaticRendering = true;

	public static final String DEFAULT_LEGEND_VISIBLE = "Visible legend";
	public static final String DEFAULT_GRID_VISIBLE = "Visible grid";

	public static final String DEFAULT_GRAPHTYPE = "graphtype";
	public static final String DEFAULT_MIN_Y = "min Y";
	public static final String DEFAULT_MAX_Y = "max Y";
	public static final String DEFAULT_LOCK_MINX = "lock min X";
	public static final String DEFAULT_LOCK_MAXX = "lock max X";
	public static final String DEFAULT_LOCK_MINY = "lock min Y";
	public static final String DEFAULT_LOCK_MAXY = "lock max Y";

	public static final String DEFAULT_MIN_X = "min X";
	public static final String DEFAULT_MAX_X = "max X";
	public static final String DEFAULT_TRANSPARANCY = "transparancy";
	public static final String DEFAULT_PLOTTYPE = "plottype";

	public static final String DEFAULT_CONTINUOUS_XAXIS = "Continuous X Axis";
	public static final String DEFAULT_LOG_PLOT = "Log Plot";
	public static final String DEFAULT_TREAT_MIN_MAX_X_AS_PERCENTILE = "Treat min max x as percentile";

	public static final String DEFAULT_STATISTICS = "statisticsSpace";
	public static final String DEFAULTS_MODIFIED = "JustModified";
	
	public static final String DEFAULT_HORIZONTAL_GRAPH = "horizontal graph";
	public static final String DEFAULT_HORIZONTAL_GRAPH_PERCENTAGE = "hgraph percentage";
	public static final String DEFAULT_HORIZONTAL_GRAPH_DECIMALPLACES = "hgraph decimal places";
	public static final String DEFAULT_HORIZONTAL_GRAPH_MINTHRESDISPLAY = "hgraph min threshold display";

	/** Defaults key for the scenario name */
	public static final String DEFAULT_SCENARIO_NAME = "ScenarioName";
	
	
	
	

	private ObjectDefaults od = null;

	/** Decimal point formatter mask */
	private String tooltipNumberFormatterMask = "##0.##E0";

	/**
	 * Constructor
	 */
	public AdvancedGraph()
	{
		this(new ObjectDefaults());
	}
	
	public AdvancedGraph(ObjectDefaults od)
	{
		// A failure during setup is printed and the graph is left partly built.
		try {
			this.od = od;
			setup();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * setup the diagram panel
	 */
	public void setup() {

		//graph legend
		legend = new Legend(this);
		

		this.setAtomicCanvassObject(false);

		this.setIncludeInvisibleDuringShapeCal(false);

		// label that is show if there is currently no data to display
		addNewCanvassObject(noDataLabel);
		noDataLabel.setHorizontialJustification(2);
		noDataLabel.setVerticalJustification(2);
		noDataLabel.setFilled(true);

		//horizontal graph
		hGraph = new AxisChart();
		this.addNewCanvassObject(hGraph);
		
		convertDataSetForHorizontalGraph();
		
		

		// graph heading
		addNewCanvassObject(heading);
		heading.setHorizontialJustification(2);
		heading.setVerticalJustification(2);
		heading.setFilled(true);
		heading.setFillColour(new Color(255, 204, 153));
		heading.setVisibleBorder(true);
		heading.setBufferBetweenTextAndBorder(2);

		addNewCanvassObject(cpFrame);
		cpFrame.setVisibleBorder(true);
		cpFrame.setFillColour(Properties.DEFAULT_BACKGROUND_PAINT);

		addNewCanvassObject(graphGrid);
		
		addNewCanvassObject(leftAxisGrouping);

		addNewCanvassObject(rightAxisGrouping);
		
		addNewCanvassObject(topAxisGrouping);
		
		addNewCanvassObject(bottomAxisGrouping);
		
		//set default for legend
		getLegend().setVisible(od.getDefaultValueAsBoolean(DEFAULT_LEGEND_VISIBLE, true));
		
		//set default for grid
		getGraphGrid().setLinesAreVisible(od.getDefaultValueAsBoolean(DEFAULT_GRID_VISIBLE, true));
	}
	
	/** Get the defaults for this graph*/
	public ObjectDefaults getDefaults()
	{
		return this.od;
	}

	/** Adds and sets up the graph fo rthis graph data set*/
	public void addGraphDataSet(AdvancedGraphDataSet agds) {
		
		//add the data set to the list of our graph data sets
		graphDataSets.add(agds);
		
		//add this data set to our display
		addNewCanvassObject(agds);

		//move the new dataset to the front
		moveCanvassObjectToFrontOfGrouping(agds);
		
		//configure the new graph data set for this graph
		agds.setGraph(this);
		agds.setAstheticTemplate((CanvassPolygon)styleGenerator.getStyle());

		//setup the color of this graph
		if (!agds.getDefaults().containsKey("graph color") )
		{
		agds.setDataSetColor(agds.getAstheticTemplate().getFillColour());
		agds.getDefaults().addDefaultToMap("graph color",new Integer(agds.getDataSetColor().getRGB()));
		agds.getDefaults().addDefaultToMap("graph original color",new Integer(agds.getDataSetColor().getRGB()));
		}
		else
		{
			int rgb = agds.getDefaults().getDefaultValueAsInteger("graph color", false);
			agds.setDataSetColor(new Color(rgb));
		}
			
		
		
		agds.setPlotAsContinousXScale(isTreatXScaleAsNumeric());
		
		//need to reset the log scale for the agds because the data set may have
		//changed to numeric
		agds.setTreatAsLogScale(isTreatAsLogScale());
		
		//setting default graph type for a single data point
		int value = od.getDefaultValueAsInteger("Graph type -single datapoint", true);
		agds.setSingleDataPointGraphType(value);
		

		//recalculate the bounds for this graph so that it accomodates the new
		//graph data set
		configureBounds();

		//redraw all the graph components
		redraw();

	}
	
	public void removeGraphDataSet(AdvancedGraphDataSet agds)
	{
		graphDataSets.remove(agds);
		this.removeCanvassObject(agds);

		//reset the style counter
		styleGenerator.setNextStyleCounter(styleGenerator.getNextStyleCounter()-1);
		
		//recalculate the bounds for this graph so that it accomodates the eliminated
		//graph data set
		configureBounds();

		//redraw all the graph components
		redraw();
	}

	/** Creates a new AdvancedGraphDataSet using the DataSet passed*/
	public AdvancedGraphDataSet addGraphDataSet(DataSet ds) {
		AdvancedGraphDataSet agds = new AdvancedGraphDataSet(ds,null);

		addGraphDataSet(agds);
		return agds;
	}

	public List getGraphDataSets() {
		return graphDataSets;
	}
	

	/** Adds this axis to our list of x axis objects and sets its
	 * orientation*/
	public void addXAxis(Axis axis) {
		xAxisObjects.add(axis);
		// Odd-numbered axes (1st, 3rd, ...) get one orientation and even ones the other, matching
		// the bottom/top alternation in layoutXaxis.
		if (xAxisObjects.size()/2f - xAxisObjects.size()/2 > 0)
			axis.setOrinentation(1);
		else
			axis.setOrinentation(5);
		configureBounds();
	}

	/** Creates and adds an x axis to this graph */
	public Axis addXAxis() {
		Axis newXAxis = new Axis();

		addXAxis(newXAxis);

		return newXAxis;
	}

	/** Adds this axis to our list of y axis objects and sets its
	 * orientation*/
	public void addYAxis(Axis axis) {
		yAxisObjects.add(axis);
		// Odd-numbered axes get one orientation and even ones the other, matching the left/right
		// alternation in layoutYaxis.
		if (yAxisObjects.size()/2f - yAxisObjects.size()/2 > 0)
			axis.setOrinentation(3);
		else
			axis.setOrinentation(7);
		configureBounds();
	}

	/** Creates and adds a y axis to this graph */
	public Axis addYAxis() {
		Axis newYAxis = new Axis();

		addYAxis(newYAxis);

		return newYAxis;
	}

	/**
	 * Replots the graph data sets and lays out all the graph components
	 */
	
	public void redraw() {
		
		if (performAutomaticRendering)
		{
		double largestY = 0;

		if (performAutomaticRendering )
		{
			
			
			// The frame size is saved here and reapplied after layout so the legend and axes
			// cannot change the graph's overall size.
			double width = cpFrame.getWidth(), height = cpFrame.getHeight();

			boolean firstPlotted = true;
			// In horizontal mode the data sets are not plotted, so the largest y stays 0.
			if (!horizontalGraph)
			for (int i = 0; i < graphDataSets.size(); i++) {
				AdvancedGraphDataSet agds = (AdvancedGraphDataSet) graphDataSets
				.get(i);
				agds.plotChart();
				if (firstPlotted)
				{
					largestY = agds.getHighestPlottedY();
					firstPlotted = false;
				}
				else
					largestY =  Math.max(agds.getHighestPlottedY(),largestY);
			}

			
			// A changed highest plotted y re-runs bounds and redraw; the recursion stops once
			// highestPlottedY matches the largest plotted y, or at once when max y is locked or
			// the value is NaN.
			if (largestY != highestPlottedY && !lockMaxY && !Double.isNaN(largestY)) {
				highestPlottedY = largestY;
				configureBounds();
				redraw();
			}
			
			
			layoutGraph();
			
			//update the horizontal chart data
			if (horizontalGraph)
			{
				convertDataSetForHorizontalGraph();
			}
			
			
			//layout the legend
			legend.configureForGraph(this);
			
			
			
			
			//restore the size of this graph
			makeSize(width,height);

			//let listeners know we have been reshaped
		    fireCanvassObjectResizedOrMovedEvent(this);
			
		}
		
		}
	}

	public void layoutGraph() {
		
		moveCanvassObjectToBackOfGrouping(cpFrame);
		
		// With no data sets only the no-data label is brought forward and the axes and bar chart
		// are hidden.
		if (graphDataSets.size() > 0)
		{
		if (!isHorizontalGraph()) {
			//graph
			
			//put the background objects to the back
			moveCanvassObjectToBackOfGrouping(hGraph);
			moveCanvassObjectToBackOfGrouping(noDataLabel);
			
			setVisibilityGraphComponents(true);
			hGraph.setVisible(false);
			layoutYaxis();
			layoutXaxis();
		} else {
			
			layoutYaxis();
			
			
			moveCanvassObjectToBackOfGrouping(noDataLabel);
			setVisibilityGraphComponents(false);
			// The bar chart must be visible for it to be laid out.
			hGraph.setVisible(true); // set graph visible true as AxisChart gets layouted.
			
			
			moveCanvassObjectToFrontOfGrouping(hGraph);
			
		}

		}
		else
		{
		moveCanvassObjectToFrontOfGrouping(noDataLabel);
		setVisibilityGraphComponents(false);
		hGraph.setVisible(false);
		}

		
		sizeChanged();
	}

	private void setVisibilityGraphComponents(boolean visibility) {
     leftAxisGrouping.setVisible(visibility);
     rightAxisGrouping.setVisible(visibility);
     topAxisGrouping.setVisible(visibility);
     bottomAxisGrouping.setVisible(visibility);
		
	}

	private void layoutYaxis() {
		boolean odd = true;
		ArrayList leftAxis = new ArrayList();
		ArrayList rightAxis = new ArrayList();
		CanvassObject axisObject;

		//			 reset positioning
		leftAxisGrouping.removeAllCanvassObjects();
		rightAxisGrouping.removeAllCanvassObjects();

		// Y axes alternate left, right, left... in the order they were added.
		for (int i = 0; i < yAxisObjects.size(); i++) {
			axisObject = (CanvassObject) yAxisObjects.get(i);
			if (odd) {
				leftAxis.add(axisObject);
				leftAxisGrouping.addNewCanvassObject(axisObject);
				odd = false;
			} else {
				rightAxis.add(axisObject);
				rightAxisGrouping.addNewCanvassObject(axisObject);
				odd = true;
			}
		}
		double nextLeft = cpFrame.getX();

		// Laid out from the frame's left edge in reverse order, so the first-added left axis ends
		// up furthest right, next to the plot.
		for (int i = 0; i < leftAxis.size(); i++) {
			axisObject = (CanvassObject) leftAxis.get(leftAxis.size() - 1 - i);
			axisObject.reshape(nextLeft, cpFrame.getY(), axisObject.getWidth(),
					axisObject.getHeight());
			nextLeft += axisObject.getWidth();
		}

		nextLeft = cpFrame.getRight();
		// Right axes stack inwards from the frame's right edge, last-added outermost.
		for (int i = 0; i < rightAxis.size(); i++) {
			axisObject = (CanvassObject) rightAxis
			.get(rightAxis.size() - 1 - i);
			nextLeft -= axisObject.getWidth();
			axisObject.reshape(nextLeft, cpFrame.getY(), axisObject.getWidth(),
					axisObject.getHeight());
		}
	}

	private void layoutXaxis() {
		//			 reset positioning
		bottomAxisGrouping.removeAllCanvassObjects();
		topAxisGrouping.removeAllCanvassObjects();

		// X axes span the width left between the left and right axis groupings, so layoutYaxis
		// must run first.
		double axisWidth = cpFrame.getWidth() -  (leftAxisGrouping.getWidth()  + rightAxisGrouping.getWidth());
		double xPos = leftAxisGrouping.getRight();
		// add the axis to the bottom or top edge alternately as the axis are
		// added - then lay them out
		CanvassObject axisObject;
		boolean odd = true;
		ArrayList bottomAxis = new ArrayList();
		ArrayList topAxis = new ArrayList();

		for (int i = 0; i < xAxisObjects.size(); i++) {
			axisObject = (CanvassObject) xAxisObjects.get(i);
			if (odd) {
				bottomAxis.add(axisObject);
				bottomAxisGrouping.addNewCanvassObject(axisObject);
				odd = false;
			} else {
				topAxis.add(axisObject);
				topAxisGrouping.addNewCanvassObject(axisObject);
				odd = true;
			}
		}

		double nextTop = cpFrame.getBottom();
		// Bottom axes stack upwards from the frame's bottom edge.
		for (int i = 0; i < bottomAxis.size(); i++) {
			Axis axis = (Axis)bottomAxis.get(bottomAxis.size() - 1 - i);
			nextTop -= axis.getHeight();
			axis.reshape(xPos, nextTop, axisWidth, axis.getHeight());
		}

		nextTop = cpFrame.getY();
		for (int i = 0; i < topAxis.size(); i++) {
			axisObject = (CanvassObject) topAxis.get(topAxis.size() - 1 - i);
			axisObject.reshape(xPos, nextTop, axisWidth,
					axisObject.getHeight());
			nextTop += axisObject.getHeight();
		}

	}

	/**
	 * Sizes the frame of the graph and then lays out all objects within it
	 */
	@Override
	public void makeSize(double width, double height) {

		
		cpFrame.makeSize(width,height);
		

		sizeChanged();

	}
	/**
	 * Lays out the heading, axis groupings, graph data sets, grid and labels within the frame
	 */
	@Override
	protected void sizeChanged() {
		if (performAutomaticRendering)
		{
			double leftAxisWidth = leftAxisGrouping.getWidth();
			double xPos, width,bottom,headingHeight,bottomAxisHeight,height,yPos;
			leftAxisGrouping.setVisible(true);
			// The left axis is hidden when it leaves less than 10 units of frame width.
			if (leftAxisWidth+10 > cpFrame.getWidth())
			{
				leftAxisGrouping.setVisible(false);
				leftAxisWidth = 0;
			}
			
			xPos = cpFrame.getX() + leftAxisWidth;
			width = cpFrame.getWidth()-(leftAxisWidth + rightAxisGrouping.getWidth());
			bottom =  cpFrame.getBottom();
			headingHeight = 20;
			
		
			//place the heading at the top of the frame
			if (heading.isVisible())
			{
			heading.moveToPosition(cpFrame.getX(),cpFrame.getY());
			heading.makeSize(cpFrame.getWidth(),headingHeight);
			}
			else
				headingHeight = 0;
				
			//if the diagram area is too small then make heading to zero height
			if (cpFrame.getHeight() < headingHeight )
				headingHeight = 0;
			
	
			bottomAxisGrouping.makeSize(width,bottomAxisGrouping.getHeight());
			bottomAxisGrouping.moveToPosition(xPos,bottom - bottomAxisGrouping.getHeight());
	
			topAxisGrouping.makeSize(width,topAxisGrouping.getHeight());
			topAxisGrouping.moveToPosition(xPos,cpFrame.getY()+headingHeight);
			
			

			
			bottomAxisHeight = bottomAxisGrouping.getHeight();
			// The bottom axis is hidden when it would come within 10 units of the heading.
			if (bottomAxisGrouping.getY()-10 < cpFrame.getY() + headingHeight)
			{
				bottomAxisGrouping.setVisible(false);
				bottomAxisHeight = 0;
			}
			else
				bottomAxisGrouping.setVisible(true);
	
			
			height = cpFrame.getHeight() -(headingHeight + topAxisGrouping.getHeight() + bottomAxisHeight);
			 yPos = cpFrame.getY() + topAxisGrouping.getHeight() + headingHeight;
			
			leftAxisGrouping.moveToPosition(cpFrame.getX(),yPos);
			leftAxisGrouping.makeSize(leftAxisWidth,height);
			
			rightAxisGrouping.moveToPosition(rightAxisGrouping.getX(),yPos);
			rightAxisGrouping.makeSize(rightAxisGrouping.getWidth(),height);
			
			//move and resize all the graph datasets
			//the innter graphs are moved and rezised
			for (int i = 0; i < graphDataSets.size(); i++) 
			{
				CanvassObject co = (CanvassObject) graphDataSets.get(i);
				co.moveToPosition(xPos, yPos);
				co.makeSize(width,height);
			}
	
	    	// The grid is only laid out for a positive plot area.
	    	if (width > 0 && height > 0)
	    	graphGrid.layoutGrid(xPos, yPos,width,height );

			//adjust size of background label
			noDataLabel.reshape(cpFrame.getX(), cpFrame.getY() + headingHeight, cpFrame.getWidth(), cpFrame.getHeight() - headingHeight);
			
			//adjust size of horizontal graph
			 hGraph.reshape(cpFrame.getX(), cpFrame.getY() + headingHeight, cpFrame.getWidth(), cpFrame.getHeight() - headingHeight);
			
			
		}
	}

	/**
	 * A Key which tells us the names of each set of data and how they have been
	 * represented in a graph
	 */
	public Legend getLegend() {
		return legend;
	}

	/**
	 * A heading for the graph
	 */
	public CanvassLabel getHeading() {
		return heading;
	}

	/**
	 * @return the decimal place format mask
	 */
	public String getTooltipNumberFormatterMask() {
		return tooltipNumberFormatterMask;
	}

	/**
	 * @param tooltipNumberFormatterMask the decimal place format mask 
	 */
	public void setTooltipNumberFormatterMask(String tooltipNumberFormatterMask) {
		this.tooltipNumberFormatterMask = tooltipNumberFormatterMask;
	}

	public boolean isTreatXScaleAsNumeric() {
		return treatXScaleAsNumeric;
	}

	/**
	 * @return treat the X scale as a log scale - values are displayed as discrete values but actually represent a log range 
	 */
	public boolean isTreatAsLogScale() {
		return treatAsLogScale;
	}

	/**
	 * @param value treat the X scale as a log scale - values are displayed as discrete values but actually represent a log range 
	 */
	public void setTreatAsLogScale(boolean value) {
		
		treatAsLogScale = value;
		
		//iterate through all the graph datasets and set them to the log scale
		for (int i = 0; i < graphDataSets.size(); i++) {
			AdvancedGraphDataSet agds = (AdvancedGraphDataSet) graphDataSets
					.get(i);
			agds.setTreatAsLogScale(value);
		}
		
		for (int i = 0; i < xAxisObjects.size(); i++) {
			Axis axis = (Axis) xAxisObjects.get(i);
			axis.setTreatAsLogScale(value);
		}
		//Recalculate of the graph will be required
		configureBounds();

		//redraw all the graph components
		redraw();
	}

	

	public CanvassPolygon getCpFrame() {
		return cpFrame;
	}

	public void setCpFrame(CanvassPolygon cpFrame) {
		this.cpFrame = cpFrame;
	}

	/**
	 * Do you treat the x scale as a numeric continuous like scale
	 */
	public void setTreatXScaleAsNumeric(boolean treatXScaleAsNumeric) {
		this.treatXScaleAsNumeric = treatXScaleAsNumeric;
		
		//iterate through all the graph datasets and set them to the new scalling
		for (int i = 0; i < graphDataSets.size(); i++) {
			AdvancedGraphDataSet agds = (AdvancedGraphDataSet) graphDataSets
					.get(i);
			agds.setPlotAsContinousXScale(treatXScaleAsNumeric);
		}

		//Recalculate of the graph will be required
		configureBounds();

		//redraw all the graph components
		redraw();
	}

	public double getMinX() {
		return minX;
	}

	public void setMinX(double minX) {
		this.minX = minX;

		configureBounds();
	}

	public double getMaxX() {
		return maxX;
	}

	public void setMaxX(double maxX) {
		this.maxX = maxX;

		configureBounds();
	}

	public boolean isPerformAutomaticRendering() {
		return performAutomaticRendering;
	}

	/**
	 * @param performAutomaticRendering If true then performs automatic rendering of the graph when certain methods are called
	 */
	public void setPerformAutomaticRendering(boolean performAutomaticRendering) {
		this.performAutomaticRendering = performAutomaticRendering;
		//if true then redraw the graph
		if (this.performAutomaticRendering)
			redraw();
	}

	public CanvassLabel getNoDataLabel() {
		return noDataLabel;
	}

	public void setNoDataLabel(CanvassLabel noDataLabel) {
		this.noDataLabel = noDataLabel;
	}
	
	public StyleGenerator getStyleGenerator()
	{
	    return this.styleGenerator;
	}

	public void setStyleGenerator(StyleGenerator styleGenerator) {
		this.styleGenerator = styleGenerator;
	}

	public double getMinY() {
		return minY;
	}

	public void setMinY(double minY) {
		this.minY = minY;
		configureBounds();
	}

	public double getMaxY() {
		return maxY;
	}

	public void setMaxY(double maxY) {
		this.maxY = maxY;
		configureBounds();
	}

	public boolean isLockMinX() {
		return lockMinX;
	}

	public void setLockMinX(boolean lockMinX) {
		this.lockMinX = lockMinX;
		configureBounds();
	}

	public boolean isLockMaxX() {
		return lockMaxX;
	}

	public void setLockMaxX(boolean lockMaxX) {
		this.lockMaxX = lockMaxX;
		configureBounds();
	}

	public boolean isLockMinY() {
		return lockMinY;
	}

	public void setLockMinY(boolean lockMinY) {
		this.lockMinY = lockMinY;
		configureBounds();
	}

	public boolean isLockMaxY() {
		return lockMaxY;
	}

	public void setLockMaxY(boolean lockMaxY) {
		this.lockMaxY = lockMaxY;
		configureBounds();
	}

	public boolean isTreatMinMaxXAsPercentiles() {
		return treatMinMaxXAsPercentiles;
	}

	/**
	 * @param treatMinMaxXAsPercentiles If true then min and max X values are treated as the nth percentiles within in the data set
	 */
	public void setTreatMinMaxXAsPercentiles(boolean treatMinMaxXAsPercentiles) {
		this.treatMinMaxXAsPercentiles = treatMinMaxXAsPercentiles;
	}
	
	public Grid getGraphGrid()
	{
		return this.graphGrid;
	}

	/** @return
	 * 
	 * Used in presetnation of plot points to show where on the datset bar a value is sitting if the
	 * datapoint x axis values do not map to the x axis labels */
	public static double getValueOfPointInDataSet(double pointValue, DataSet ds)
	{
		double returnValue = pointValue;
		
		for (int i = 0; i < ds.getDataPoints().size(); i++) {
			if (ds.getDataPoints().get(i) instanceof IntervalDataPoint)
			{
			IntervalDataPoint idp = (IntervalDataPoint)ds.getDataPoints().get(i);
			// Intervals are half-open: a point equal to an upper bound belongs to the next
			// interval. E.g. point 15 in the second interval 10..20 gives 1.5. A point in no
			// interval is returned unchanged.
			if (idp.getIntervalLowerBound() <= pointValue && idp.getIntervalUpperBound() > pointValue)
			{
				double range = idp.getIntervalUpperBound() - idp.getIntervalLowerBound();
				double modValue = pointValue - idp.getIntervalLowerBound();
				double distance = 0;
				if (range > 0)
					distance = modValue / range;
				//the index of the interval plus the relative position within it
				returnValue = i + distance;
			}
			}
			
		}
		return returnValue;
	}
	
	/**
	 * Reconfigures the axes and each graph data set so that
	 * x - shows the ranges required for all the graphs
	 * y - shows the maximum and minimum values for the graphs
	 * 
	 */
	protected void configureBounds() {

		//the labels that will be used on the axis
		//(if treatXScaleAsNumber = false)
		ArrayList pointLables = new ArrayList();

		
		double[] minMax =getboundsFromGraphDataSets(pointLables);
		double newMinY = minMax[0];
		double newMaxY = minMax[1];
		double newMinX = minMax[2];
		double newMaxX = minMax[3];
		double lowerpercentile = minMax[4];
		double upperPercentile = minMax[5];
		double lowerConvertedpercentile = minMax[6];
		double upperConvertedPercentile = minMax[7];
		//=========================================

		//Y AXIS

		//if the min and max values have been locked then we use these values
		if (lockMinY)
			newMinY = minY;
			
		if (this.lockMaxY)
			newMaxY = maxY;

		double [] suitableBounds = findSuitableBoundsY(newMinY, newMaxY,lockMinY);
		
		//=========================================

		//X AXIS

		
		//if the lock min or max x values have been specified then use these
		//values (or the matching percentile values if treating x as percentiles)
		if (lockMinX)
		{
			if (treatMinMaxXAsPercentiles)
		{
			if (this.treatXScaleAsNumeric)
				newMinX = lowerpercentile;
			else
				newMinX = lowerConvertedpercentile;
		}
		else
			newMinX = minX;
		}

		if (lockMaxX)
		{
			if (treatMinMaxXAsPercentiles)
			{
				if (this.treatXScaleAsNumeric)
			newMaxX = upperPercentile;
				else
					newMaxX = upperConvertedPercentile;
			}
		else
			newMaxX = maxX;
		}
		
		
		//X AXIS - LOG scales
		if (treatAsLogScale)
		{
			// On a log scale the percentile-locked or minX value is discarded and the data minimum
			// used again before taking log10.
			newMinX = minMax[2];
			
			//avoid taking the log of zero
			if (newMinX != 0)
			newMinX = MathsHelper.log10(newMinX);
			
			if (newMaxX != 0)
			newMaxX = MathsHelper.log10(newMaxX);
		}
		//round the min -max x values to a suitable range
		double[] suitableXBounds = findSuitableBoundsX(newMinX,newMaxX,lockMinX);

		//reset the range for each data set
		for (int i = 0; i < graphDataSets.size(); i++) {
			AdvancedGraphDataSet agds = (AdvancedGraphDataSet) graphDataSets
					.get(i);
			
			agds.setMinY(suitableBounds[0]);
			agds.setMaxY(suitableBounds[1]);
			agds.setStepY(suitableBounds[2]);
			
			if (treatXScaleAsNumeric)
			{
			agds.setMinX(suitableXBounds[0]);
			agds.setMaxX(suitableXBounds[1]);
			agds.setStepX(suitableXBounds[2]);
			}
			else//non-scallable scale
			{
				//for discrete data sets min and max x are indexes into the
				//data set labels
				if (!lockMinX || minX > pointLables.size())
					newMinX = 0; 
				if (!lockMaxX || maxX > pointLables.size())
					newMaxX = pointLables.size();
				
				agds.setMinX(newMinX);
				agds.setMaxX(newMaxX);
			}
				
		}

	    //apply the bounds to the x axis
		graphGrid.clearAllLines();
		for (int i = 0; i < xAxisObjects.size(); i++) {
			Axis axis = (Axis) xAxisObjects.get(i);
			//the x axis is treated like a continous scalable scale
			//and so has labels that represent actual numerical values
			
			if (treatXScaleAsNumeric)
		    {
				
			
				axis.setDataPoints(suitableXBounds[0],suitableXBounds[1],suitableXBounds[2]);
		
		    }
			else //not treat as integer
			{
				//the discrete x range should always start at 0 - shift the range
				//if the min x is negative
				if (newMinX < 0)
				{
					newMaxX -= newMinX;
					newMinX = 0;
				}
				if (newMaxX > pointLables.size()){
					newMaxX = pointLables.size();
				}
				// Any failure building the label sub-list leaves this axis with its previous data
				// points.
				try{
				java.util.List refinedList = pointLables.subList((int)newMinX,(int)newMaxX);
				//the present points all disctretes values found in the data sets
				//- so we need to pass these to the axis
				axis.setDataPoints(refinedList);
				}catch(Exception e)
				{
				}
	
			}
			
		}				
		
		for (int i = 0; i < yAxisObjects.size(); i++) {
			Axis axis = (Axis) yAxisObjects.get(i);
			axis.setDataPoints(suitableBounds[0],suitableBounds[1], suitableBounds[2]);
			
			//apply the same grid line information to our Grid object
			graphGrid.addHorizontialLines(axis);

		}
		//===============================================
		
		
		redraw();
	}
	
  private double[] getboundsFromGraphDataSets(ArrayList pointLabels)	{

	//values for conversion to nice points
		boolean firstLowYValue = true, firstHighYValue = true , firstLowXValue = true,
			firstHighXValue = true , firstLowPercentile = true ,
			firstHighPercentile = true  ,firstConvertedLowPercentile = true ,firstConvertedHighPercentile = true;
		double returnValue[] = new double[8];

		double newMinY = 0, newMaxY = 0, newMinX = 0, newMaxX = 0,
		newLowerPercentile = 0, newUpperPercentile = 0, newConvertedLowerPercentile = 0, newConvertedUpperPercentile = 0;

		//iterate through each data set and find the max and min values
		//if required for each data set
	for (int i = 0; i < graphDataSets.size(); i++) {
		AdvancedGraphDataSet agds = (AdvancedGraphDataSet) graphDataSets
		.get(i);

		//only count the visible graphs
		if (agds.isVisible())
		{
			DataSet ds = agds.getConnDataSet();
			double lowestYValue = 0,highestYValue = 0;
			
			//find the lowest and highest y values for this data sets
			if (agds.getPlotType() == 0)
			{
				DataPoint highestY = null;
				if (treatXScaleAsNumeric)
				{
					highestY = ds.getHighestDataPointAdjustedForProbailityMass();
			
			if (highestY != null)
				highestYValue = highestY.getAdjustedValue();
		}
		else
		{
			highestY = ds.getHighestDataPoint();
			
			if (highestY != null)
				highestYValue = highestY.getValue();
		}
			}
				else if (agds.getPlotType() == 1)
				{
					//cumulative plots never go above 1
					if (treatXScaleAsNumeric){
						highestYValue = 1;
					}
					else
					{
						highestYValue = 1;
					}//not scaleable
				}
				
			//find the highest value for this data set
			if (highestYValue > newMaxY || firstHighYValue)
			{
				newMaxY = highestYValue;
				firstHighYValue = false;
			}
		
			
			DataPoint lowestY = null;
			//find the lowest y values for this data sets
			if (treatXScaleAsNumeric)
			{
				lowestY = ds.getLowestDataPointAdjustedForProbailityMass();
		
		if (lowestY != null)
			lowestYValue = lowestY.getAdjustedValue() / ds.getSumAdjustedForProbabilityMass();
	}
	else
	{
		lowestY = ds.getLowestDataPoint();
		
		if (lowestY != null)
			lowestYValue = lowestY.getValue()/ ds.getSum();
	}
			 
			//find the lowest y values for this data sets
			if (lowestYValue < newMinY || firstLowYValue)
			{
					newMinY = lowestYValue;
			
				firstLowYValue = false;
			}
			
			//check the x range
			IntervalDataPoint idp;
			idp = ds.getIntervalDataPointWithLowestRangeValue();

			//find the from value of the lowest data set interal data point
			if (idp != null)
			{
			if (idp.getIntervalLowerBound() < newMinX || firstLowXValue)
			{
				newMinX = idp.getIntervalLowerBound();
				firstLowXValue = false;
			}
			}
			
			
			idp = ds.getIntervalDataPointWithHighestRangeValue();
			//find the to value of the highest data set interval data point
			if (idp != null)
			{
			if (idp.getIntervalUpperBound() > newMaxX || firstHighXValue)
			{
				newMaxX =  idp.getIntervalUpperBound();
				firstHighXValue = false;
			}
			}
			//collect the labels for a non numeric x axis


			if (ds.getDataPoints().size() > pointLabels.size())
			{

				for (int pointIndex = pointLabels.size(); pointIndex < ds.getDataPoints().size(); pointIndex++) {
					DataPoint  dp = (DataPoint) ds.getDataPoints().get(pointIndex);
					if (dp != null)
						pointLabels.add(dp.getLabel());

				}
			}//found biggest dataset
			///==============================================================
			
			try{
			//find the spread of x values that match the percentile range values
			
			/* move the upper and lower percentile values to the lowest
			 * and highest upper percentile values from each data set
			 * 
			 * the ***converted*** values are the positions within the data set
			 * these are the ones used when there is not scaleabel x axis
			 */
			if (minX >=0 && minX <= 100)
			{
			double d = MathsHelper.percentile(minX, ds);
			if (d < newLowerPercentile || firstLowPercentile)
			{
				newLowerPercentile = d;
				firstLowPercentile = false;
			}
			// The converted value is the interval index plus the fraction through it, used when
			// the x axis is not numeric.
			double cd = getValueOfPointInDataSet(d,ds);
			if (cd < newConvertedLowerPercentile  || firstConvertedLowPercentile)
			{
				newConvertedLowerPercentile = cd;
				firstConvertedLowPercentile = false;
			}
			}

			if (maxX >=0 &&  maxX <= 100)
			{
			double d = MathsHelper.percentile(maxX, ds);
			if (d > newUpperPercentile || firstHighPercentile)
			{
				newUpperPercentile = d;
				firstHighPercentile = false;
			}
			
			double cd = getValueOfPointInDataSet(d,ds);
			if (cd > newConvertedUpperPercentile || firstConvertedHighPercentile)
			{
				newConvertedUpperPercentile = cd;
				firstConvertedHighPercentile = false;
			}
			}//max > 0
			}
			catch (MinervaIndexException mbe)
			{//error finding percentile value - do nothing						
			}
			catch (MinervaRangeException mre)
			{
				mre.printStackTrace();
			}
			/////================================================
			
			
		}//the graph data set is visible 


	} //for iterating data sets

	// The top of the y range gets 20% headroom above the tallest value, e.g. a peak of 0.5 gives a
	// max y of 0.6.
	newMaxY = newMaxY * 1.2;
	returnValue[0] = newMinY;
	returnValue[1] = newMaxY;
	returnValue[2] = newMinX;
	returnValue[3] = newMaxX;
	returnValue[4] = newLowerPercentile;
	returnValue[5] = newUpperPercentile;
	returnValue[6] = newConvertedLowerPercentile;
	returnValue[7] = newConvertedUpperPercentile;
	return returnValue;

				}
			
	
	/**
	 * Find round numbers suitable for an x axis
	 * @param lb lower bound
	 * @param ub upper bound
	 * @return the new lower bound, upper bound, step size and number of steps
	 */
	protected static double [] findSuitableBoundsX(double lb, double ub, boolean useLBPassed) {
		
		double returnValues[] = new double[4];
		double newLb  = 0;
		double newUb = 0;
		double stepSize = 0 ;
		double numberOfSteps = 10;
				
		// For an infinite bound the returned array is left as all zeros.
		if (Double.isInfinite(lb) || Double.isInfinite(ub) )
		{
			System.out.println("Advanced Graph, markerShapePolygon 985: upper or lower bound is infiinite while attemoting to locate suitable bounds for axis");
			
			
		}
		else
		{
		
		// A zero-width range is widened by 10% of the value each way, e.g. 5..5 becomes 4.5..5.5;
		// a range of 0..0 stays zero wide.
		if (ub == lb)
		{
			double tenPercent = .1 * Math.abs(ub);
			ub += tenPercent;
			lb -= tenPercent;
		}
		
		double range = ub - lb;

		// The step is one power of ten below the range's exponent, and both bounds are rounded to
		// that many places.
		int rangeExponent = MathsHelper.findExponent(range)-1;
		

		


		//round the limits to the number of places and the range
		newUb = MathsHelper.roundDouble(ub,Math.abs(rangeExponent));
		newLb = MathsHelper.roundDouble(lb,Math.abs(rangeExponent));
		stepSize = Math.pow(10,rangeExponent);
		
		returnValues[0] = newLb;
		returnValues[1] = newUb;
		returnValues[2] = stepSize;
		returnValues[3] = numberOfSteps;
		}
		
		return returnValues;
}


	/**
	 * Find round numbers suitable for a y axis
	 * @param lb lower bound
	 * @param ub upper bound
	 * @return the new lower bound, upper bound, step size and number of steps
	 */
	protected static double [] findSuitableBoundsY(double lb, double ub, boolean useLBPassed) {
		
		double returnValues[] = new double[4];
		double newLb  = 0;
		double newUb = 0;
		double step = 0 ;
		double numberOfSteps = 0;
		double maxSteps = 12;
				
		// For an infinite bound the returned array is left as all zeros.
		if (Double.isInfinite(lb) || Double.isInfinite(ub) )
		{
			System.out.println("Advanced Graph, markerShapePolygon 985: upper or lower bound is infiinite while attemoting to locate suitable bounds for axis");
			
			
		}
		else
		{
		
		if (ub == lb)
		{
			double tenPercent = .1 * Math.abs(ub);
			ub += tenPercent;
			lb -= tenPercent;
		}
		
		double range = ub - lb;

		double rangeExponent = MathsHelper.findExponent(range)-1;
		
		double ubExponent = MathsHelper.findExponent(ub)-1;
		
		step = Math.pow(10,rangeExponent);
		
		// When the upper bound is more than four orders of magnitude above the range step, or the
		// caller asks for it, the lower bound is kept unrounded instead of being snapped down to a
		// step multiple.
		if (ubExponent-rangeExponent > 4 || useLBPassed )
		{
			//we probably have a very very small value without a lower bound nr zero
			//or a useLBPassed was passed
			newLb = lb;
		}
		else
			newLb = findNearestLowerStepValue(lb,step);
		
		//relies on increment stepping causing step size to change
		newUb = newLb;
		
		double test = newUb;
		
		//evaluate the step size if muliuplying by powers of 10 don't produce different value
		while (test == newUb)
		{
			test = test + step;
			if (test == newUb)
				step = step * 10;
		}
		
		// Counts whole steps from the lower bound until the upper bound is passed, so the returned
		// upper bound is always greater than ub.
		while(newUb <= ub)
		{
			numberOfSteps++;
			double oldub = newUb;
			newUb = newUb + step;
			
			// Guards against a step too small to change newUb, which would otherwise loop forever.
			if (oldub == newUb)
			{
				step = step * 10;
			}
		}
		
		//make the number of steps to no more than 12 - we need to increase the steps
		//to compensate
		while (numberOfSteps > maxSteps)
		{
			numberOfSteps = numberOfSteps * .5 ;
			step = step * 2;
		}
		
		
		
		returnValues[0] = newLb;
		returnValues[1] = newUb;
		returnValues[2] = step;
		returnValues[3] = numberOfSteps;
		}

		return returnValues;
	}

	/**
	 * Returns the largest multiple of step from zero that lies at or below the value for
	 * negatives, or below it for positives; e.g. value 23, step 5 gives 20, and value -7, step 5
	 * gives -10.
	 */
	private static double findNearestLowerStepValue(double value,double step ) {
		
		double returnValue = 0;
 
		if (value < 0)
		{
			while (returnValue > value) 
				returnValue-=step;
		}
		else
		{
			// For a value of exactly a step multiple such as 20 with step 5, this stops at 15, one
			// step below.
			while (returnValue + step < value) 
				returnValue+=step;
		}
		
		return returnValue;
	}
	

	/**
	 * The frame and horizontal grid lines drawn behind the graph data sets
	 */
	public class Grid extends CanvassObjectGrouping {

		CanvassPolygon frame = new CanvassPolygon(new Rectangle2D.Double(50, 50, 10, 10));

		boolean linesAreVisible = false;

		List horzontialLines = new ArrayList();

		public Grid() {
			getName().setShortDescription("Grid Object");
			frame.setVisibleBorder(true);
		}

		public void clearAllLines() {
			removeCanvassObjects(horzontialLines);
			horzontialLines.clear();
		}

		public boolean isLinesAreVisible() {
			return linesAreVisible;
		}

		public void setLinesAreVisible(boolean linesAreVisible) {
			this.linesAreVisible = linesAreVisible;
		}

		/** Replaces the grid lines with those connected to the axis passed */
		public void addHorizontialLines(Axis a) {
			// Replaces all children, including the frame, which is then added back at the back.
			removeAllCanvassObjects();
			horzontialLines.clear();

			if (AdvancedGraph.this.graphDataSets.size() > 0)
			{
				for (int i = 0; i < a.getConnectedGridLines().size(); i++) {
					CanvassLine cl = (CanvassLine) a.getConnectedGridLines().get(i);
					addNewCanvassObject(cl);
					horzontialLines.add(cl);
				}
			}

			addNewCanvassObject(frame);
			moveCanvassObjectToBackOfGrouping(frame);
		}

		public void layoutGrid(double xPos, double yPos, double width, double height) {
			frame.reshape(xPos, yPos, width, height);

			for (int i = 0; i < horzontialLines.size(); i++) {
				CanvassLine cl = (CanvassLine) horzontialLines.get(i);
				//hidden lines are collapsed to zero length
				if (linesAreVisible)
					cl.shiftPosition(xPos, cl.getY(), xPos + width, cl.getY());
				else
					cl.shiftPosition(xPos, cl.getY(), xPos, cl.getY());
			}
		}
	}

	/** @return the number of graph data sets of the graph type passed */
	protected int getNumberOfDataSetsOfType(int graphType) {
		int instances = 0;

		for (int i = 0; i < getGraphDataSets().size(); i++) {
			AdvancedGraphDataSet agds = (AdvancedGraphDataSet) graphDataSets.get(i);
			if (agds.getGraphType() == graphType)
				instances++;
		}

		return instances;
	}

	/**
	 * Generates rectangles, diamonds etc used for graph plotting
	 * 
	 *
	 */
	public class StyleGenerator {

		/** Pre created styles for repeated graph use */
		private List preDefinedStyles = new ArrayList();

		/** If the next style that is called upon is <=
		 * preDefineStyles size then uses will take an exsiting style
		 * otherewise will generate a new style added to the list then returned*/
		 private int nextStyleCounter = 0;
		 private int shapeCounter = 0;

		 private int size = 6;
		 private int red = 100, green = 0, blue= 200;
		 private int cycleby = 75;

		 public StyleGenerator() {
			 super();
			 generateDefaultStyles();


		 }

		 public int getNextStyleCounter() {
			 return nextStyleCounter;
		 }

		 public void setNextStyleCounter(int nextStyleCounter) {
			 this.nextStyleCounter = nextStyleCounter;
		 }

		 private void generateDefaultStyles() {
	   
			CanvassObject co;
			 
			 co = getStyle();
			 co.setFillColour( new Color(76,107,248));
			 
			 co = getStyle();
			 co.setFillColour( new Color( 37,173,49 ));

			 co = getStyle();
			 co.setFillColour(new Color( 255,129,49 ));

			 // set values back to initial point so will use generated series
			 nextStyleCounter =0;
		 }

		 public CanvassObject getStyle() {
			 // returns the next available shape in the series, where subsequent shapes
			 // and colours are cycled

			 CanvassObject returnValue = null;
			 // Styles are reused from the list while the counter is in range and are created and
			 // appended otherwise.
			 if (nextStyleCounter >= preDefinedStyles.size()) {
				 CanvassObject co = createNewStyle();

				 preDefinedStyles.add(co);
				 returnValue = co;
			 }
			 else
				 returnValue = (CanvassObject)preDefinedStyles.get(nextStyleCounter);

			 nextStyleCounter++;

			 return returnValue;}

		 /**
		  * Work out the widest style drawing so we can fit objects accordingly 
		  * @return the widest style
		  */
		 public CanvassObject getWidestStyle()
		 {
			 CanvassObject widestStyle = null;
			 
			 for (int i = 0; i < preDefinedStyles.size(); i++) {
				CanvassObject co = (CanvassObject)preDefinedStyles.get(i);

				if (widestStyle != null)
				{
					if(widestStyle.getWidth() < co.getWidth())
				       widestStyle = co;
				}
				else
				widestStyle = co;
			}
			 
			
			 
			 
			 return widestStyle;
		 }
		 /**
		  * Work out the highest style drawing so we can fit objects accordingly 
		  * @return the highest style
		  */
		 public CanvassObject getHighestStyle()
		 {

			 CanvassObject highestStyle = null;
			 
			 for (int i = 0; i < preDefinedStyles.size(); i++) {
				CanvassObject co = (CanvassObject)preDefinedStyles.get(i);

				if (highestStyle != null)
				{
				 if(highestStyle.getHeight() < co.getHeight())
				       highestStyle = co;
				}
				else
					highestStyle = co;
			}
			
			 return highestStyle;
		 }
		 
		 private CanvassObject createNewStyle() {
			 CanvassObject co;


			 float halfsize = size / 2;

			 Shape s = null; GeneralPath gp = null;

			 switch (shapeCounter) {
			 case 0:
				 s = new Rectangle2D.Double(0,0,size,size);
				 break;
			 case 1:
				 s = new Ellipse2D.Double(0,0,size,size);
				 break;
			 case 2:
				 gp = new GeneralPath();
				 gp.moveTo(halfsize,0); gp.lineTo(size,halfsize); gp.lineTo(halfsize,size); gp.lineTo(0,halfsize); gp.closePath(); s = gp;
				 break;
			 case 3:
				 gp = new GeneralPath();
				 gp.moveTo(halfsize,0); gp.lineTo(size,size); gp.lineTo(0,size); gp.closePath(); s  = gp;
				 break;
			 case 4:
				 gp = new GeneralPath();
				 gp.moveTo(0,0); gp.lineTo(size,0);  gp.lineTo(halfsize,size); gp.closePath(); s  = gp;
				 break;

			 default:
			 }

			 // The shape cycles through five forms: square, circle, diamond, triangle and inverted
			 // triangle.
			 shapeCounter++; if (shapeCounter > 4) shapeCounter = 0;

			 co = new CanvassPolygon(s);
			 co.getBorderStyle().setTransparancy(1);
			 co.setFillColour( generateNewColor());
			 
			 return co;
		 }


		 private Color generateNewColor() {

			 red = ValidateColorValue(red - cycleby);
			 green = ValidateColorValue(green +cycleby);
			 blue = ValidateColorValue(blue - cycleby);

			 return new Color(red, green, blue);}

		 /**
		  *  Unless red,green and blue u are in the 0-255 range you get an error - so adjustments are made with this
		  * check
		  * @param colourValue
		  * @return the adjusted colour value
		  */
		 private int  ValidateColorValue(int colourValue)
		 {

			 // Colour channels wrap around instead of clamping, e.g. 100 - 75 - 75 = -50 becomes
			 // 205.
			 if (colourValue > 255 )
				 colourValue = colourValue - 255;

			 if (colourValue < 0)
				 colourValue = 255 + colourValue;


			 return colourValue;

		 }


		 public int getSize() {
			 return size;}

		 public void setSize(int size) {
			 this.size = size;}


	} // Style	

	/**
	 * Sets up a Generic Dialog with plugins to edit the graph data sets'
	 * characteristics - the plugins listen to the events and make the required 
	 * requests to this object (e.g. to draw or be modified)
	 * removeExistingPlugins - if true then any existing plugins are removed - this is prefered as it ensures
	 * the most recent version of the graph data set is represented in the dialog
	 * 
	 */
	public static void configureGraphPropertiesDialog(AdvancedGraph ag, GenericDialogGC gd, boolean removeExistingPlugins) {
		
		if (removeExistingPlugins)
		gd.removeAllPlugins();
	
		/* for each data set within the graph add a plugin
to edit its characteristics*/
		for (int i = 0; i < ag.graphDataSets.size(); i++) {
			AdvancedGraphDataSet agds = (AdvancedGraphDataSet)ag.getGraphDataSets().get(i);
			PluginGraphDataSet plugin = new PluginGraphDataSet(agds);
			// Only the first plugin is passed true.
			if (i == 0)
				gd.addPlugin(plugin,true);
			else
				gd.addPlugin(plugin,false);
		}
	
	}
	
	@Override
	public void moveToPosition(double xPos, double yPos)
	{
	      super.moveToPosition(xPos,yPos);
	    
	}
	
	  @Override
	  public void scalePosition(double scaleXPosition, double scaleYPosition)
	    {
		  super.scalePosition(scaleXPosition,scaleYPosition);
		  
	    }
	  /** shift by the amounts stated*/
	  @Override
	  public void shiftPosition(double xshift, double yshift)
	    {
		  super.shiftPosition(xshift,yshift);
		  
	    }
	
	

/** EVENT HANDLING **********************************************/
/**Register to recieve Graph events
*
* @param gl The listener to be registered
*/
public void addGraphListener( GraphListener gl )
{
	eventGenerator.addGraphListenerListener(gl);
}

/**Remove a registred GraphListener 
*
* @param gl The listener to be removed
*/
public void removeGraphListener( GraphListener gl )
{
	eventGenerator.removeGraphListener(gl);
}

public void fireThresholdObjectModified(AdvancedGraph adGraph, AdvancedGraphDataSet agds, AdvancedGraphDataSet.ThresholdValue agdsThreshold)
{
 eventGenerator.fireThresholdObjectModified(adGraph,agds, agdsThreshold);
}



/** The AdvancedGraphEventGenerator class handles the firing of graph events so that listeners can be informed of
* threshold modifications*/
private class AdvancedGraphEventGenerator {

	ArrayList graphListeners = new ArrayList();//the listeners to be updated with events

	/** Associates the listener passed with this graph so it will be notified of future events
	*/
	synchronized void addGraphListenerListener(GraphListener gl)
	{
		//check the listener has not already been addwed to the list
		if (graphListeners.contains(gl))
			return;
		else
			graphListeners.add(gl);
	}

	/** Remove the linkage between a listener and this object
	*/
	synchronized void removeGraphListener(GraphListener gl){graphListeners.remove(gl);}


	
	/** Fire the thresholdObjectModified event*/
	void fireThresholdObjectModified(AdvancedGraph adGraph, AdvancedGraphDataSet agds, AdvancedGraphDataSet.ThresholdValue agdsThreshold)
	{
		ArrayList copyGraphListeners;
		
		//copy the list as there is a chance that listeners will want to modify the list themselves
		synchronized(this){copyGraphListeners = (ArrayList)graphListeners.clone();}

		int size = copyGraphListeners.size();

		//if no listeners in the range then quit
		if (size == 0)
			return;

		GraphEvent coe = new GraphEvent(adGraph);

		//fire the thresholdObjectModified events
		for (int i = 0; i < size; i++) 
		{
			GraphListener listener = (GraphListener)copyGraphListeners.get(i);
			listener.thresholdObjectModified(coe,agds,agdsThreshold);
		}
	}//fireThresholdObjectModified
}


/** THE HORIZONTAL GRAPH *********************
 ********************************************	*/


private boolean horizontalGraph = false;
public AxisChart hGraph;

public void setHorizontalGraph(boolean value)
{
	horizontalGraph = value;
}

public boolean isHorizontalGraph()
{
	return horizontalGraph;
}

ClusteredBarChartProperties barChartProperties = new ClusteredBarChartProperties(new ValueLabelRenderer());

public void convertDataSetForHorizontalGraph() {
	DataAxisProperties dap  = (DataAxisProperties)hGraph.getAxisProperties().getXAxisProperties();
	//Accuracy - 3 decimal places
	int accuracy = 3;
	if (od.containsKey(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_DECIMALPLACES) || ( od.getInheritSettingsFrom() != null && od.getInheritSettingsFrom().containsKey(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_DECIMALPLACES)) )
	accuracy = od.getDefaultValueAsInteger(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_DECIMALPLACES, true);
	
	//Values as percentage - yes
	boolean asPercentage = true;
	if (od.containsStingKey(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_PERCENTAGE)|| ( od.getInheritSettingsFrom() != null && od.getInheritSettingsFrom().containsKey(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_PERCENTAGE)) )
		asPercentage = od.getDefaultValueAsBoolean(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_PERCENTAGE, true);
	
	
	
	
	// The accuracy is negated here, so 3 decimal places is passed as -3.
	dap.setRoundToNearest(-accuracy);
	double minProbabilityThresholdToDisplay = 0.0;
	if (od.containsStingKey(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_MINTHRESDISPLAY) || ( od.getInheritSettingsFrom() != null && od.getInheritSettingsFrom().containsKey(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_MINTHRESDISPLAY)) )
		minProbabilityThresholdToDisplay = od.getDefaultValueAsDouble(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_MINTHRESDISPLAY, true);
	barChartProperties.setMinimumThresholdToDisplayOnXAxis(minProbabilityThresholdToDisplay);
	

	barChartProperties.getRenderer().updateNumberFormat(asPercentage,-accuracy);


	
    String title = "";
    String xAxisTitle = "";
    String yAxisTitle = "";
	
    
    int noOfDS = graphDataSets.size();
    
	ArrayList paintsList = new ArrayList();
	ArrayList legendLabelsList = new ArrayList();
	ArrayList dataList = new ArrayList();
	ArrayList transparencies = new ArrayList();
	
	for (int i = 0; i < noOfDS; i++)
	{
		AdvancedGraphDataSet agds = (AdvancedGraphDataSet)graphDataSets.get(i);
		if (agds.isVisible())
		{
			// Each visible data set gets a blank legend label, keeping the lists the same length
			// as the data list.
			legendLabelsList.add(" ");

    	DataSet ds = agds.getConnDataSet();
      	double[] ydata = ds.getAsDoubles();
    


        //Assemble Data
    	dataList.add(ydata);
    	paintsList.add(agds.getDataSetColor());
    	transparencies.add("" + agds.getAstheticTemplate().getTransparancy());
		}
	}//for

    //================================
	ArrayList pointLables = new ArrayList();
	// Only the labels collected are used here; the returned bounds are ignored.
	getboundsFromGraphDataSets(pointLables);
	

	    //this is an optional parameter if you want your x points to be
	    //something other than simply increasing numbers.
	    String[] xAxisLabels = new String[pointLables.size()];
	    for (int i = 0; i < pointLables.size(); i++) {
			xAxisLabels[i] = (String)pointLables.get(i);
		}
	    
	    DataSeries dataSeries = new DataSeries( xAxisLabels, xAxisTitle, yAxisTitle, title );

    AxisChartDataSet acds = null;
	try {
		
			
			
		acds = new AxisChartDataSet(
				dataList,
				legendLabelsList,
				paintsList,
		        transparencies,
		        ChartType.BAR_CLUSTERED,barChartProperties);
		dataSeries.addIAxisPlotDataSet( acds );
		
		
	} catch (ChartDataException e) {
		e.printStackTrace();
	}
	

    hGraph.setIAxisDataSeries( dataSeries );
    



}


}

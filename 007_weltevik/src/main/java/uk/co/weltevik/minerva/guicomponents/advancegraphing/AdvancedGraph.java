package uk.co.weltevik.minerva.guicomponents.advancegraphing;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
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
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;

/**
 *  An advanced graph.
 */
public class AdvancedGraph extends CanvassObjectGrouping {

	//THE EVENT GENERATOR
	AdvancedGraphEventGenerator eventGenerator = new AdvancedGraphEventGenerator();

	
	
	
	//INTERNAL DATASTORES
	public final static int POSTION_DATAPOINTS_ON_BINS = 1;
	public final static int POSTION_DATAPOINTS_ON_CUSPS = 2;
	public final static int GRAPH_MIN_SIDE = 30;

	double minX = 0, maxX = 0, minY = 0, maxY = 0;
	boolean lockMinX = false, lockMaxX = false, lockMinY = false, lockMaxY = false;
	private double highestPlottedY = 0d;

	boolean treatMinMaxXAsPercentiles = false;

	private List graphDataSets = new ArrayList();
	private List xAxisObjects = new ArrayList();
	private List yAxisObjects = new ArrayList();

	private CanvassObjectGrouping leftAxisGrouping = new CanvassObjectGrouping();
	private CanvassObjectGrouping rightAxisGrouping = new CanvassObjectGrouping();
	private CanvassObjectGrouping topAxisGrouping = new CanvassObjectGrouping();
	private CanvassObjectGrouping bottomAxisGrouping = new CanvassObjectGrouping();

	private Grid graphGrid = new Grid();

	
	
	Legend legend = null;
	CanvassLabel heading = new CanvassLabel("Heading", 0, 0, 12);
	CanvassLabel noDataLabel = new CanvassLabel("There is currently no data to display", 0, 0);
	StyleGenerator styleGenerator = new StyleGenerator();
	CanvassPolygon cpFrame = new CanvassPolygon(new Rectangle2D.Double(0, 0, 10, 10));

	private boolean treatXScaleAsNumeric = false;

	private boolean treatAsLogScale = false;
	//used to turn off the graph rendering
	boolean performAutomaticRendering = true;
	
	//height of the heading, used to determine the bounds of the graph during layout
	private double headingHeight = 0;
	
	//The area where the graph points are plotted. Different from the whole graph object
	private double graphYPos = 0;

	private double graphHeight = 0;

	private double graphXPos = 0;

	private double graphBottom = 0;

	private double graphWidth = 0;
	
	private ArrayList<CanvassLine> thresholdHeads= new ArrayList<CanvassLine>();
//The defaults identifiers
public final static String DEFAULT_LEGEND_VISIBLE = "Visible legend";

public final static String DEFAULT_GRID_VISIBLE = "Visible grid";
public final static String DEFAULT_GRAPHTYPE = "graphtype";
public final static String DEFAULT_MIN_Y = "min Y";
public final static String DEFAULT_MAX_Y = "max Y";

public final static String DEFAULT_LOCK_MINX = "lock min X";
public final static String DEFAULT_LOCK_MAXX = "lock max X";
public final static String DEFAULT_LOCK_MINY = "lock min Y";
public final static String DEFAULT_LOCK_MAXY = "lock max Y";
public final static String DEFAULT_MIN_X = "min X";
public final static String DEFAULT_MAX_X = "max X";

public final static String DEFAULT_TRANSPARANCY = "transparancy";

public final static String DEFAULT_PLOTTYPE = "plottype";
public final static String DEFAULT_CONTINUOUS_XAXIS = "Continuous X Axis";
public final static String DEFAULT_LOG_PLOT = "Log Plot";
public final static String DEFAULT_TREAT_MIN_MAX_X_AS_PERCENTILE = "Treat min max x as percentile";
public final static String DEFAULT_STATISTICS = "statisticsSpace";

public final static String DEFAULTS_MODIFIED = "JustModified";
public final static String DEFAULT_HORIZONTAL_GRAPH = "horizontal graph";
public final static String DEFAULT_HORIZONTAL_GRAPH_PERCENTAGE = "hgraph percentage";
public final static String DEFAULT_HORIZONTAL_GRAPH_DECIMALPLACES = "hgraph decimal places";
public final static String DEFAULT_HORIZONTAL_GRAPH_MINTHRESDISPLAY = "hgraph min threshold display";
public final static String DEFAULT_SCENARIO_NAME = "ScenarioName";
public final static String DEFAULT_HISTOGRAM_ONLY = "histogram_graph_only";
public final static double DEFAULT_HORIZONTAL_GRAPH_MINTHRESDISPLAY_MAX = 0.1d;
private ObjectDefaults od = null;
private String tooltipNumberFormatterMask = "##0.##E0";

	public AdvancedGraph() {
		this(new ObjectDefaults());
	}
	
	/**
	 *  Constructor for the AdvancedGraph object
	 */
	public AdvancedGraph(ObjectDefaults od) {
		// A failure during setup is printed and swallowed, so the object can still be built only
		// partly set up.
		try {
		this.od=od;
		setup();
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
	}

	/**
	 *  Sets up the plot initially.
	 */
	public void setup() {
		legend = new Legend(this);
		
		setAtomicCanvassObject(false);
		this.setIncludeInvisibleDuringShapeCal(false);
		
		
		
		//the no data label
		addNewCanvassObject(noDataLabel);
		noDataLabel.setHorizontialJustification(2);
		noDataLabel.setVerticalJustification(2);
		noDataLabel.setFilled(true);
		
		
		//the container for the horizontal graph
		hGraph = new AxisChart();
		addNewCanvassObject(hGraph);
		convertDataSetForHorizontalGraph();
		
		//the heading
		addNewCanvassObject(heading);
		heading.setHorizontialJustification(2);
		heading.setVerticalJustification(2);
		heading.setFilled(true);
		heading.setFillColour(new Color(255, 204, 153));
		heading.setVisibleBorder(true);
		heading.setBufferBetweenTextAndBorder(2);
		
		//cpFrame
		addNewCanvassObject(cpFrame);
		cpFrame.setVisibleBorder(true);
		cpFrame.setFillColour(Properties.DEFAULT_BACKGROUND_PAINT);
		
		//graph grid
		addNewCanvassObject(graphGrid);
		addNewCanvassObject(leftAxisGrouping);
		addNewCanvassObject(rightAxisGrouping);
		addNewCanvassObject(topAxisGrouping);
		addNewCanvassObject(bottomAxisGrouping);
		
		//load the objects with defaults
		getLegend().setVisible(od.getDefaultValueAsBoolean(DEFAULT_LEGEND_VISIBLE,true));
		getGraphGrid().setLinesAreVisible(od.getDefaultValueAsBoolean(DEFAULT_GRID_VISIBLE,true));

	}
	
	public ObjectDefaults getDefaults() {
		return od;
	}
	
	/**
	 *  adds a new data set avoiding the genric effect of DataSeries.
	 *
	 *@param  agds  The feature to be added to the GraphDataSet attribute
	 */
	public void addGraphDataSet(AdvancedGraphDataSet agds) {
		graphDataSets.add(agds);
		addNewCanvassObject(agds);
		moveCanvassObjectToFrontOfGrouping(agds);
		agds.setGraph(this);

		// Each added data set takes the next style from the generator, so the order of addition
		// sets its shape and default colour.
		agds.setAstheticTemplate((CanvassPolygon) styleGenerator.getStyle());

		
	
		// A colour stored in the data set's defaults takes priority. Otherwise the style colour is
		// stored under both the current and original keys.
		if (!agds.getDefaults().containsKey("graph color")) {
			//data set without a stored colour - use the style colour
			agds.setDataSetColor(agds.getAstheticTemplate().getFillColour());
			agds.getDefaults().addDefaultToMap("graph color", new Integer(agds.getDataSetColor().getRGB()));
			agds.getDefaults().addDefaultToMap("graph original color", new Integer(agds.getDataSetColor().getRGB()));
	
		} else {
			//set graph colour
			int rgb = agds.getDefaults().getDefaultValueAsInteger("graph color",false);
			agds.setDataSetColor(new Color(rgb));
		}

			agds.setPlotAsContinousXScale(isTreatXScaleAsNumeric());
			agds.setTreatAsLogScale(isTreatAsLogScale());

		
		
	

			int value = od.getDefaultValueAsInteger("Graph type -single datapoint", true);
			agds.setSingleDataPointGraphType(value);
	
		configureBounds();
		redraw();
	}

	/**
	 *  remove dataset
	 *
	 *@param  agds  The feature to be removed from the GraphDataSet attribute
	 */
	public void removeGraphDataSet(AdvancedGraphDataSet agds) {
		graphDataSets.remove(agds);
		removeCanvassObject(agds);
		// Steps the style counter back one, so the next data set added reuses a style. This
		// assumes the removed set was the most recently styled one.
		styleGenerator.setNextStyleCounter(styleGenerator.getNextStyleCounter() - 1);
		configureBounds();
		redraw();
	}

	/**
	 *  Wraps the data set in a new graph data set and adds it to the graph.
	 *
	 *@param  ds  the data set to add
	 *@return  the created graph data set
	 */
	public AdvancedGraphDataSet addGraphDataSet(DataSet ds) {
		AdvancedGraphDataSet agds = new AdvancedGraphDataSet(ds, null);
		addGraphDataSet(agds);
		return agds;
	}

	/**
	 *  Gets the graphDataSets attribute of the AdvancedGraph object
	 *
	 *@return  The graphDataSets value
	 */
	public List getGraphDataSets() {
		return graphDataSets;
	}

	/**
	 *  Adds an x axis to the AdvancedGraph object
	 *
	 *@param  axis  The new xAxis value
	 */
	public void addXAxis(Axis axis) {
		xAxisObjects.add(axis);
		// The odd/even test on the count sends odd-numbered X axes to orientation 1 and
		// even-numbered ones to 5. Layout later splits them the same way, bottom and top.
		if ((xAxisObjects.size() / 2.0f) - (xAxisObjects.size() / 2) > 0) {
			axis.setOrinentation(1);
		} else {
			axis.setOrinentation(5);
		}
		configureBounds();
	}
	public Axis addXAxis(){
		Axis newXAxis=new Axis();
		newXAxis.setGraph(this);
		addXAxis(newXAxis);
		return newXAxis;
	}

	/**
	 *  Adds a y axis to the AdvancedGraph object
	 *
	 *@param  axis  The new yAxis value
	 */
	public void addYAxis(Axis axis) {
		
		yAxisObjects.add(axis);
		if ((yAxisObjects.size() / 2.0f) - (yAxisObjects.size() / 2) > 0) {
			axis.setOrinentation(3);
		} else {
			axis.setOrinentation(7);
		}
		configureBounds();
		
	}
	
	public Axis addYAxis(){
		Axis newYAxis=new Axis();
		newYAxis.setGraph(this);
		addYAxis(newYAxis);
		return newYAxis;
	}

	/**
	 *  Replots the data sets and lays out the graph.
	 */
	public void redraw() {
		if (performAutomaticRendering) {
			double largestY = 0;
			if (performAutomaticRendering) {
				//preserve the shape attributes
				double width = cpFrame.getWidth();
				double height = cpFrame.getHeight();

				boolean firstPlotted = true;
				// A horizontal graph skips the normal plot pass, so largestY stays 0.
				if (!horizontalGraph) {
					for (int i = 0; i < graphDataSets.size(); i++) {
						AdvancedGraphDataSet agds = (AdvancedGraphDataSet) graphDataSets.get(i);
						agds.plotChart();
						if (firstPlotted) {
							largestY = agds.getHighestPlottedY();
							firstPlotted = false;
						} else {
							largestY = Math.max(agds.getHighestPlottedY(), largestY);
						}
					}
				}
				//check if the highest plotted value has changed. If so rerun all bound calcuations
				if ((largestY != highestPlottedY) && !lockMaxY && !Double.isNaN(largestY)) {
					highestPlottedY = largestY;
					configureBounds();
				}

				layoutGraph();
				if(horizontalGraph) {
					convertDataSetForHorizontalGraph();
				}
				//Plot the graph elements
				legend.configureForGraph(AdvancedGraph.this);
				//restore objects
				makeSize(width, height);
				fireCanvassObjectResizedOrMovedEvent(this);
			}
		}
	}

	/**
	 * 
	 *  Moves the graph axis objects and grids into the most appropriate positions
	 */
	public void layoutGraph() {
		//Send the background to the back
		
		moveCanvassObjectToBackOfGrouping(cpFrame);

		if (graphDataSets.size() > 0 ) {
			if(!isHorizontalGraph()) {
				
 				//fix the ordering of the objects within the graph
				moveCanvassObjectToBackOfGrouping(hGraph);
				moveCanvassObjectToBackOfGrouping(noDataLabel);
				setVisibilityGraphComponents(true);
				hGraph.setVisible(false);
			
				layoutYaxis();
				layoutXaxis();
			}else {
				//the horizontal graph
				layoutYaxis();
				moveCanvassObjectToBackOfGrouping(noDataLabel);
				setVisibilityGraphComponents(false);
				hGraph.setVisible(true);
				moveCanvassObjectToFrontOfGrouping(hGraph);
			}
		} else {
			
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
	
	private void layoutYaxis(){
		//distribute the y axis objects alternately to the left and right of the graph
		boolean odd = true;
		ArrayList leftAxis = new ArrayList();
		ArrayList rightAxis = new ArrayList();
		leftAxisGrouping.removeAllCanvassObjects();
		rightAxisGrouping.removeAllCanvassObjects();
		
		for (int i = 0; i < yAxisObjects.size(); i++) {
			CanvassObject axisObject = (CanvassObject) yAxisObjects.get(i);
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
		
		
		//reshape left axis
		double nextLeft = cpFrame.getX();
		for (int i = 0; i < leftAxis.size(); i++) {
			// Y axes are packed outward-in from the frame's left edge, with the last left axis
			// against the frame.
			CanvassObject axisObject = (CanvassObject) leftAxis.get(leftAxis.size() - 1 - i);
			axisObject.reshape(nextLeft, cpFrame.getY(), axisObject.getWidth(), axisObject.getHeight());
			nextLeft = nextLeft + axisObject.getWidth();
		}
		
		//reshape right axis
		nextLeft = cpFrame.getRight();
		for (int i = 0; i < rightAxis.size(); i++) {
			CanvassObject axisObject = (CanvassObject) rightAxis.get(rightAxis.size() - 1 - i);
			// Right axes are packed leftward from the frame's right edge, each subtracting its own
			// width before being placed.
			nextLeft = nextLeft - axisObject.getWidth();

			axisObject.reshape(nextLeft, cpFrame.getY(), axisObject.getWidth(), axisObject.getHeight());
		}
	}
	
	private void layoutXaxis(){
		bottomAxisGrouping.removeAllCanvassObjects();
		topAxisGrouping.removeAllCanvassObjects();
		// X axes span the width left between the two Y-axis groups, starting at the left group's
		// right edge.
		double axisWidth = cpFrame.getWidth() - (leftAxisGrouping.getWidth() + rightAxisGrouping.getWidth());
		
		double xPos = leftAxisGrouping.getRight();
		boolean odd = true;
		ArrayList bottomAxis = new ArrayList();
		ArrayList topAxis = new ArrayList();
		for (int i = 0; i < xAxisObjects.size(); i++) {
			CanvassObject axisObject = (CanvassObject) xAxisObjects.get(i);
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
		//reshape bottom axis
		double nextTop = cpFrame.getBottom();
		for (int i = 0; i < bottomAxis.size(); i++) {
			Axis axisObject = (Axis) bottomAxis.get(bottomAxis.size() - 1 - i);
			nextTop = nextTop - axisObject.getHeight();
			axisObject.reshape(xPos, nextTop, axisWidth, axisObject.getHeight());
		}
		//reshape top axis
		nextTop = cpFrame.getY();
		for (int i = 0; i < topAxis.size(); i++) {
			CanvassObject axisObject = (CanvassObject) topAxis.get(topAxis.size() - 1 - i);
			axisObject.reshape(xPos, nextTop, axisWidth, axisObject.getHeight());
			nextTop = nextTop + axisObject.getHeight();
		}

	}


	/**
	 *  Resizes the frame and lays out the graph within it.
	 *
	 *@param  width   the new width
	 *@param  height  the new height
	 */
	@Override
	public void makeSize(double width, double height) {
		cpFrame.makeSize(width, height);
		sizeChanged();
	}

	/**
	 *  Called when the shape is changed. Reshapes all objects on the canvass based on the new size.
	 */
	@Override
	protected void sizeChanged() {

		int widthBuffer = 12;
		int widthBufferHalf = 6;

		if (performAutomaticRendering) {

			//manage left axis width

			double leftAxisWidth = leftAxisGrouping.getWidth();
			leftAxisGrouping.setVisible(true);
			// The left axis is hidden if the frame can't fit it plus a 10-pixel margin and a
			// GRAPH_MIN_SIDE plot.
			if (cpFrame.getWidth() < (leftAxisWidth + 10 + GRAPH_MIN_SIDE)) {
				//hide the Y axis
				leftAxisGrouping.setVisible(false);
				leftAxisWidth = 0;
			}

			double xPos = cpFrame.getX() + leftAxisWidth;
			double width = cpFrame.getWidth() - (leftAxisWidth + rightAxisGrouping.getWidth());


			//manage heading and top/bottom axis heights
			double bottom = cpFrame.getBottom();
			headingHeight = 20;
			if (heading.isVisible()) {
				heading.moveToPosition(cpFrame.getX(), cpFrame.getY());
				heading.makeSize(cpFrame.getWidth(), headingHeight);
			} else {
				headingHeight = 0;
			}

			// A frame shorter than the heading drops the heading's share of the height, but the
			// heading stays visible.
			if (cpFrame.getHeight() < (headingHeight)) {
				headingHeight = 0;
			}

			bottomAxisGrouping.makeSize(width, bottomAxisGrouping.getHeight());
			bottomAxisGrouping.moveToPosition(xPos, bottom - bottomAxisGrouping.getHeight());

			topAxisGrouping.makeSize(width, topAxisGrouping.getHeight());
			topAxisGrouping.moveToPosition(xPos, cpFrame.getY() + headingHeight);



			double bottomAxisHeight = bottomAxisGrouping.getHeight();
			if (cpFrame.getHeight() < (bottomAxisHeight + 10 + GRAPH_MIN_SIDE)) {
				//hide the X axis
				bottomAxisHeight = 0;
			}

			if (bottomAxisHeight == 0) {
				bottomAxisGrouping.setVisible(false);
				

				// With the X axis hidden but a Y axis shown, a 10-pixel strip is kept. Child size
				// recalculation is paused while it shrinks.
				if (leftAxisWidth > 0) {
					bottomAxisHeight = 10;
					bottomAxisGrouping.getChildren().stream().forEach(axis -> ((Axis) axis).setOptimiseSkipSizeChange(true));
					bottomAxisGrouping.makeSize(width, bottomAxisHeight);
					bottomAxisGrouping.getChildren().stream().forEach(axis -> ((Axis) axis).setOptimiseSkipSizeChange(false));

				}
			} else {
				bottomAxisGrouping.setVisible(true);
			}

			double height = cpFrame.getHeight() - (headingHeight + topAxisGrouping.getHeight() + bottomAxisHeight);
			double yPos = cpFrame.getY() + topAxisGrouping.getHeight() + headingHeight;

			//graph in graph coordinates
			graphYPos = (yPos + widthBufferHalf) +2;
			graphHeight = (height - widthBufferHalf) -3;
			graphXPos = xPos + widthBufferHalf;
			graphBottom = (graphYPos + graphHeight);
			graphWidth = (width - widthBufferHalf);
			
			//graph datasets in graph coordinates
			for (int i = 0; i < graphDataSets.size(); i++) {
				CanvassObject co = (CanvassObject) graphDataSets.get(i);
				
				
				
				co.moveToPosition(graphXPos, graphYPos);
				co.makeSize(width - widthBuffer-1, graphHeight);
			}

			leftAxisGrouping.moveToPosition(cpFrame.getX(), yPos);
			leftAxisGrouping.makeSize(leftAxisWidth, height);
			rightAxisGrouping.moveToPosition(rightAxisGrouping.getX(), yPos);
			rightAxisGrouping.makeSize(rightAxisGrouping.getWidth(), height);



			if ((width > 0) && (height > 0)) {
				graphGrid.layoutGrid(xPos, yPos, width, (graphHeight+widthBufferHalf) +3);
			}

			noDataLabel.reshape(cpFrame.getX(), cpFrame.getY() + headingHeight, cpFrame.getWidth(), cpFrame.getHeight() - headingHeight);
			
			hGraph.reshape(cpFrame.getX(), cpFrame.getY() + headingHeight, cpFrame.getWidth(), cpFrame.getHeight() - headingHeight);
			
			
			//Check the y axis is still positioned correctly against the graph
			double yAxisCorrectMisplacement = (leftAxisGrouping.getRight() - graphXPos) + widthBufferHalf;
			// The second test is the same as 'less than 0.1', so this branch runs whenever the
			// misplacement is below 0.1, including exactly 0.
			if ((yAxisCorrectMisplacement < -0.1) || (0.1 > yAxisCorrectMisplacement)) {
				
				leftAxisGrouping.getChildren().stream().forEach(axis -> ((Axis) axis).setOptimiseSkipSizeChange(true));
				leftAxisGrouping.moveToPosition(graphXPos - widthBufferHalf - leftAxisGrouping.getWidth(), leftAxisGrouping.getY());
				leftAxisGrouping.getChildren().stream().forEach(axis -> ((Axis) axis).setOptimiseSkipSizeChange(false));
			}

			// Force the X axis to be drawn at the bottom of the frame
			bottomAxisGrouping.makeSize(width, bottomAxisGrouping.getHeight());
			bottomAxisGrouping.moveToPosition(xPos, bottom - bottomAxisGrouping.getHeight());

			if (leftAxisGrouping.getRight() > graphXPos) {
				//left axis overlaps the graph
				if ((cpFrame.getX() + leftAxisGrouping.getWidth()) <= graphXPos) {
					leftAxisGrouping.moveToPosition(cpFrame.getX(), leftAxisGrouping.getY());
				} else {
					leftAxisGrouping.setVisible(false);

				}
			}

			//hide the X axis if it starts above the bottom of the graph
			if (bottomAxisGrouping.getY() < graphBottom) {
				bottomAxisGrouping.setVisible(false);
			}
			//find the datasets with set threshold values and display their head section.
			//The CanvassLines keep the position of the entire line but only the head is to be displayed here.
			for (CanvassLine trshOld : thresholdHeads) {
				trshOld.setVisible(false);//so that it not displayed in the graphic
				this.removeCanvassObject(trshOld);
				}
			thresholdHeads.clear();
			for (int i = 0; i < graphDataSets.size(); i++) {
				CanvassObject co = (CanvassObject) graphDataSets.get(i);
				if (co instanceof AdvancedGraphDataSet) {
					AdvancedGraphDataSet agds = (AdvancedGraphDataSet) co;
					int j =0;
					
					for(AdvancedGraphDataSet.ThresholdValue tv: (ArrayList<AdvancedGraphDataSet.ThresholdValue>) agds.getThresholdValues()) {
							CanvassLine tvl =tv.getMarkerShapePolygon();
							
							
							if(tvl.isVisible()) {//only visible thresholds get a head
								// Each head is a short vertical stub just above the plot top, at
								// the threshold's X position.
								CanvassLine trsh = new CanvassLine(new Line2D.Double(tvl.getX(), graphYPos-widthBufferHalf-1,tvl.getX(), graphYPos));
								
								
								thresholdHeads.add(trsh);
								trsh.setVisible(true);
								
								trsh.getBorderStyle().setColour(tvl.getBorderStyle().getColor());
								addNewCanvassObject(trsh);
								moveCanvassObjectToFrontOfGrouping(trsh);
								
							}
					}
				}
			}
		}
	}

	/**
	 *  Gets the legend attribute of the AdvancedGraph object
	 *
	 *@return  The legend value
	 */
	public Legend getLegend() {
		return legend;
	}

	/**
	 *  Gets the heading attribute of the AdvancedGraph object
	 *
	 *@return  The heading value
	 */
	public CanvassLabel getHeading() {
		return heading;
	}

	/**
	 *  Gets the tooltipNumberFormatterMask attribute of the AdvancedGraph object
	 *
	 *@return  The tooltipNumberFormatterMask value
	 */
	public String getTooltipNumberFormatterMask() {
		return tooltipNumberFormatterMask;
	}

	/**
	 *  Sets the tooltipNumberFormatterMask attribute of the AdvancedGraph object
	 *
	 *@param  tooltipNumberFormatterMask  The new tooltipNumberFormatterMask value
	 */
	public void setTooltipNumberFormatterMask(String tooltipNumberFormatterMask) {
		this.tooltipNumberFormatterMask = tooltipNumberFormatterMask;
	}

	/**
	 *  Gets the treatXScaleAsNumeric attribute of the AdvancedGraph object
	 *
	 *@return  The treatXScaleAsNumeric value
	 */
	public boolean isTreatXScaleAsNumeric() {
		return treatXScaleAsNumeric;
	}

	public boolean isTreatAsLogScale() {
		return treatAsLogScale;
		
	}

	public void setTreatAsLogScale(boolean treatAsLogScale) {
		this.treatAsLogScale = treatAsLogScale;
		
		for (int i = 0; i < graphDataSets.size(); i++) {
			AdvancedGraphDataSet agds = (AdvancedGraphDataSet) graphDataSets.get(i);
			agds.setTreatAsLogScale(treatAsLogScale);
			}
		
		for (int i = 0; i < xAxisObjects.size(); i++) {
			Axis axis = (Axis) xAxisObjects.get(i);
			axis.setTreatAsLogScale(treatAsLogScale);
			}
		configureBounds();
		redraw();
	}

	/**
	 *  Gets the cpFrame attribute of the AdvancedGraph object
	 *
	 *@return  The cpFrame value
	 */
	public CanvassPolygon getCpFrame() {
		return cpFrame;
	}

	/**
	 *  Sets the cpFrame attribute of the AdvancedGraph object
	 *
	 *@param  cpFrame  The new cpFrame value
	 */
	public void setCpFrame(CanvassPolygon cpFrame) {
		this.cpFrame = cpFrame;
	}

	/**
	 *  Sets the treatXScaleAsNumeric attribute of the AdvancedGraph object
	 *
	 *@param  treatXScaleAsNumeric  The new treatXScaleAsNumeric value
	 */
	public void setTreatXScaleAsNumeric(boolean treatXScaleAsNumeric) {
		this.treatXScaleAsNumeric = treatXScaleAsNumeric;
		for (int i = 0; i < graphDataSets.size(); i++) {
			AdvancedGraphDataSet agds = (AdvancedGraphDataSet) graphDataSets.get(i);
			agds.setPlotAsContinousXScale(treatXScaleAsNumeric);
		}
		configureBounds();
		redraw();
	}

	/**
	 *  Gets the minX attribute of the AdvancedGraph object
	 *
	 *@return  The minX value
	 */
	public double getMinX() {
		return minX;
	}

	/**
	 *  Sets the minX attribute of the AdvancedGraph object
	 *
	 *@param  minX  The new minX value
	 */
	public void setMinX(double minX) {
		this.minX = minX;
		configureBounds();
	}

	/**
	 *  Gets the maxX attribute of the AdvancedGraph object
	 *
	 *@return  The maxX value
	 */
	public double getMaxX() {
		return maxX;
	}

	/**
	 *  Sets the maxX attribute of the AdvancedGraph object
	 *
	 *@param  maxX  The new maxX value
	 */
	public void setMaxX(double maxX) {
		this.maxX = maxX;
		configureBounds();
	}

	/**
	 *  Gets the performAutomaticRendering attribute of the AdvancedGraph object
	 *
	 *@return  The performAutomaticRendering value
	 */
	public boolean isPerformAutomaticRendering() {
		return performAutomaticRendering;
	}

	/**
	 *  Sets the performAutomaticRendering attribute of the AdvancedGraph object
	 *
	 *@param  performAutomaticRendering  The new performAutomaticRendering value
	 */
	public void setPerformAutomaticRendering(boolean performAutomaticRendering) {
		this.performAutomaticRendering = performAutomaticRendering;
		if (this.performAutomaticRendering) {
			redraw();
		}
	}

	/**
	 *  Gets the noDataLabel attribute of the AdvancedGraph object
	 *
	 *@return  The noDataLabel value
	 */
	public CanvassLabel getNoDataLabel() {
		return noDataLabel;
	}

	/**
	 *  Sets the noDataLabel attribute of the AdvancedGraph object
	 *
	 *@param  noDataLabel  The new noDataLabel value
	 */
	public void setNoDataLabel(CanvassLabel noDataLabel) {
		this.noDataLabel = noDataLabel;
	}

	/**
	 *  Gets the styleGenerator attribute of the AdvancedGraph object
	 *
	 *@return  The styleGenerator value
	 */
	public StyleGenerator getStyleGenerator() {
		return styleGenerator;
	}

	/**
	 *  Sets the styleGenerator attribute of the AdvancedGraph object
	 *
	 *@param  styleGenerator  The new styleGenerator value
	 */
	public void setStyleGenerator(StyleGenerator styleGenerator) {
		this.styleGenerator = styleGenerator;
	}

	/**
	 *  Gets the minY attribute of the AdvancedGraph object
	 *
	 *@return  The minY value
	 */
	public double getMinY() {
		return minY;
	}

	/**
	 *  Sets the minY attribute of the AdvancedGraph object
	 *
	 *@param  minY  The new minY value
	 */
	public void setMinY(double minY) {
		this.minY = minY;
		configureBounds();
	}

	/**
	 *  Gets the maxY attribute of the AdvancedGraph object
	 *
	 *@return  The maxY value
	 */
	public double getMaxY() {
		return maxY;
	}

	/**
	 *  Sets the maxY attribute of the AdvancedGraph object
	 *
	 *@param  maxY  The new maxY value
	 */
	public void setMaxY(double maxY) {
		this.maxY = maxY;
		configureBounds();
	}

	/**
	 *  Gets the lockMinX attribute of the AdvancedGraph object
	 *
	 *@return  The lockMinX value
	 */
	public boolean isLockMinX() {
		return lockMinX;
	}

	/**
	 *  Sets the lockMinX attribute of the AdvancedGraph object
	 *
	 *@param  lockMinX  The new lockMinX value
	 */
	public void setLockMinX(boolean lockMinX) {
		this.lockMinX = lockMinX;
		minX = od.getDefaultValueAsDouble(DEFAULT_MIN_X, false);
		configureBounds();
	}

	/**
	 *  Gets the lockMaxX attribute of the AdvancedGraph object
	 *
	 *@return  The lockMaxX value
	 */
	public boolean isLockMaxX() {
		return lockMaxX;
	}

	/**
	 *  Sets the lockMaxX attribute of the AdvancedGraph object
	 *
	 *@param  lockMaxX  The new lockMaxX value
	 */
	public void setLockMaxX(boolean lockMaxX) {
		this.lockMaxX = lockMaxX;
		maxX = od.getDefaultValueAsDouble(DEFAULT_MAX_X, false);
		configureBounds();
	}

	/**
	 *  Gets the lockMinY attribute of the AdvancedGraph object
	 *
	 *@return  The lockMinY value
	 */
	public boolean isLockMinY() {
		return lockMinY;
	}

	/**
	 *  Sets the lockMinY attribute of the AdvancedGraph object
	 *
	 *@param  lockMinY  The new lockMinY value
	 */
	public void setLockMinY(boolean lockMinY) {
		this.lockMinY = lockMinY;
		minY = od.getDefaultValueAsDouble(DEFAULT_MIN_Y, false);
		configureBounds();
	}

	/**
	 *  Gets the lockMaxY attribute of the AdvancedGraph object
	 *
	 *@return  The lockMaxY value
	 */
	public boolean isLockMaxY() {
		return lockMaxY;
	}

	/**
	 *  Sets the lockMaxY attribute of the AdvancedGraph object
	 *
	 *@param  lockMaxY  The new lockMaxY value
	 */
	public void setLockMaxY(boolean lockMaxY) {
		this.lockMaxY = lockMaxY;
		maxY = od.getDefaultValueAsDouble(DEFAULT_MAX_Y, false);
		configureBounds();
	}

	/**
	 *  Gets the treatMinMaxXAsPercentiles attribute of the AdvancedGraph object
	 *
	 *@return  The treatMinMaxXAsPercentiles value
	 */
	public boolean isTreatMinMaxXAsPercentiles() {
		return treatMinMaxXAsPercentiles;
	}

	/**
	 *  Sets the treatMinMaxXAsPercentiles attribute of the AdvancedGraph object
	 *
	 *@param  treatMinMaxXAsPercentiles  The new treatMinMaxXAsPercentiles value
	 */
	public void setTreatMinMaxXAsPercentiles(boolean treatMinMaxXAsPercentiles) {
		this.treatMinMaxXAsPercentiles = treatMinMaxXAsPercentiles;
	}

	/**
	 *  Gets the graphGrid attribute of the AdvancedGraph object
	 *
	 *@return  The graphGrid value
	 */
	public Grid getGraphGrid() {
		return graphGrid;
	}

	/**
	 *  Converts a value into the index space of the data set's interval data points.
	 *
	 *@param  pointValue  the value to convert
	 *@param  ds          the data set
	 *@return             the index of the containing interval plus the relative distance within it
	 */
	public static double getValueOfPointInDataSet(double pointValue, DataSet ds) {
		//search for the data set in range
		double returnValue = pointValue;

		for (int i = 0; i < ds.getDataPoints().size(); i++) {
			if (ds.getDataPoints().get(i) instanceof IntervalDataPoint) {
				IntervalDataPoint idp = (IntervalDataPoint) ds.getDataPoints().get(i);
				// The interval is half-open, so a value equal to an upper bound belongs to the
				// next interval. With overlapping intervals the last match wins. A value in no
				// interval is returned unchanged.
				if ((idp.getIntervalLowerBound() <= pointValue) && (idp.getIntervalUpperBound() > pointValue)) {
					double range = idp.getIntervalUpperBound() - idp.getIntervalLowerBound();
					double modValue = pointValue - idp.getIntervalLowerBound();
					double distance = 0;
					if (range > 0) {
						distance = modValue / range;

					}
					// Example: the value 15 in interval index 2 spanning [10,20) gives 2.5.
					returnValue = i + distance;

				}
			}
		}
		return returnValue;
	}

	/**
	 *  configure the bounds of the PLOT
	 */
	protected void configureBounds() {
		ArrayList pointLables = new ArrayList();

		//retrieve the bounds
		double[] minMax = getboundsFromGraphDataSets(pointLables);
		double newMinY = minMax[0];
		double newMaxY = minMax[1];
		double newMinX = minMax[2];
		double newMaxX = minMax[3];
		double lowerpercentile = minMax[4];
		double upperPercentile = minMax[5];
		double lowerConvertedpercentile = minMax[6];
		double upperConvertedPercentile = minMax[7];

		//apply the locked min max values
		if (lockMinY) {
			newMinY = minY;
		}
		if (lockMaxY) {
			newMaxY = maxY;
		}

		// The Y bounds go through the X-bound routine as well, so they get the same step rules,
		// including the 0..1 probability case.
		double[] suitableBounds = findSuitableBoundsX(newMinY, newMaxY, lockMinY);

		//apply the locked min max values
		if (lockMinX) {
			if (treatMinMaxXAsPercentiles) {
				if (treatXScaleAsNumeric) {
					newMinX = lowerpercentile;
				} else {
					newMinX = lowerConvertedpercentile;
				}
			} else {
				newMinX = minX;
			}
		}
		if (lockMaxX) {
			if (treatMinMaxXAsPercentiles) {
				if (treatXScaleAsNumeric) {
					newMaxX = upperPercentile;
				} else {
					newMaxX = upperConvertedPercentile;
				}
			} else {
				newMaxX = maxX;
			}
		}
		
		// Under log scale the lower X bound is always reset to the unlocked data minimum, so a
		// locked or percentile min X is dropped here; zero is left as zero because its log is
		// undefined.
		if(treatAsLogScale) {
			newMinX =minMax[2];
			if(newMinX != 0) {
				newMinX = MathsHelper.log10(newMinX);
				}
			if(newMaxX != 0) {
				newMaxX = MathsHelper.log10(newMaxX);
				}
			}

		double[] suitableXBounds = findSuitableBoundsX(newMinX, newMaxX, lockMinX);
		
		//apply bounds to graph Data Sets
		for (int i = 0; i < graphDataSets.size(); i++) {
			AdvancedGraphDataSet agds = (AdvancedGraphDataSet) graphDataSets.get(i);

			//apply minMax X/Y to data sets
			agds.setMinY(suitableBounds[0]);
			agds.setMaxY(suitableBounds[1]);
			agds.setStepY(suitableBounds[2]);
			agds.setStepX(suitableXBounds[2]);

			if (treatXScaleAsNumeric) {
				agds.setMinX(suitableXBounds[0]);
				agds.setMaxX(suitableXBounds[1]);
			} else {
				//convert min/max into discrete space
				newMinX = 0;
				// On a discrete axis, min and max are label indexes: 0 up to the label count, with
				// no gap between them.
				newMaxX = pointLables.size();

				if (lockMinX) {
					//refine new min max
					for (int dpi = agds.connDataSet.getDataPoints().size() - 1; dpi >= 0; dpi--) {
						DataPoint dp = (DataPoint) agds.connDataSet.getDataPoints().get(dpi);
						if (dp instanceof IntervalDataPoint) {
							IntervalDataPoint idp = (IntervalDataPoint) dp;
							if (minX < idp.getIntervalUpperBound()) {
								newMinX = dpi;
							}
						}
					}

				}
				if (lockMaxX) {
					//refine new min max

					for (int dpi = 0; dpi < agds.connDataSet.getDataPoints().size(); dpi++) {
						DataPoint dp = (DataPoint) agds.connDataSet.getDataPoints().get(dpi);
						if (dp instanceof IntervalDataPoint) {
							IntervalDataPoint idp = (IntervalDataPoint) dp;
							if (idp.getIntervalLowerBound() <= maxX) {
								newMaxX = dpi;
							}
						}
					}

					newMaxX = newMaxX + 1;

				}

				agds.setMinX(newMinX);
				agds.setMaxX(newMaxX);
			}

		}
		graphGrid.clearAllLines();
		//apply minMax values to the x axis objects
		for (int i = 0; i < xAxisObjects.size(); i++) {
			Axis axis = (Axis) xAxisObjects.get(i);
			if (treatXScaleAsNumeric) {
				axis.setDataPoints(suitableXBounds[0], suitableXBounds[1],suitableXBounds[2]);
				
			} else {
				// The indexes are clamped to the label list so subList cannot go out of range.
				// newMinX/newMaxX here hold the values from the last data set processed in the
				// loop above.
				if (!pointLables.isEmpty() && (lockMinX || lockMaxX)) {

					int index_0 = (int) newMinX;
					int index_1 = (int) newMaxX;
					if (index_0 < 0) {
						index_0 = 0;
					}
					if (index_1 > pointLables.size()) {
						index_1 = pointLables.size();
					}
					List refinedList = pointLables.subList(index_0, index_1);
					axis.setDataPoints(refinedList);

				} else {
					axis.setDataPoints(pointLables);
				}
			}

		
		}

		//apply bounds to the y Axis objects and grid
		for (int i = 0; i < yAxisObjects.size(); i++) {
			Axis axis = (Axis) yAxisObjects.get(i);
			
			axis.setDataPoints(suitableBounds[0], suitableBounds[1], suitableBounds[2]);
			// Each Y axis call clears the grid and rebuilds it, so only the last Y axis's grid
			// lines remain.
			graphGrid.addHorizontialLines(axis);
		}

		redraw();
	}
	
	/**
	 * Returns eight values in a fixed order: minY, maxY, minX, maxX, lower and upper percentile,
	 * and the same percentiles converted to index space. configureBounds reads them by position.
	 */
	private double[] getboundsFromGraphDataSets(ArrayList pointLabels) {
		boolean firstLowYValue = true;
		boolean firstHighYValue = true;
		boolean firstLowXValue = true;
		boolean firstHighXValue = true;
		boolean firstLowPercentile = true;
		boolean firstHighPercentile = true;
		boolean firstConvertedLowPercentile = true;
		boolean firstConvertedHighPercentile = true;

		double[] returnValue = new double[8];
		double newMinY = 0, newMaxY = 0, newMinX = 0, newMaxX = 0, newLowerPercentile = 0, newUpperPercentile = 0, newConvertedLowerPercentile = 0, newConvertedUpperPercentile = 0;
	
		//Work through the data sets finding the largest bounds, Labels and percentile values.
		for (int i = 0; i < graphDataSets.size(); i++) {
			AdvancedGraphDataSet agds = (AdvancedGraphDataSet) graphDataSets.get(i);
			// Hidden data sets add nothing to the bounds or labels. If no data set is visible,
			// every entry is 0.
			if (agds.isVisible()) {
				DataSet ds = agds.getConnDataSet();
				double lowestYValue = 0;
				double highestYValue = 0;
				//find the highest Y value according to the plot type

				if (agds.getPlotType() == 0) {
					DataPoint highestY = null;
					if (treatXScaleAsNumeric) {
						highestY = ds.getHighestDataPointAdjustedForProbailityMass();
						if (highestY != null) {
							highestYValue = highestY.getAdjustedValue();
						}
					} else {
						highestY = ds.getHighestDataPoint();
						if (highestY != null) {
							highestYValue = highestY.getValue();
						}
					}

				} else if (agds.getPlotType() == 1) {
					//force the highest Y to 1
					if (treatXScaleAsNumeric) {
						highestYValue = 1;
					} else {
						highestYValue = 1;
					}
				}

				if ((highestYValue > newMaxY) || firstHighYValue) {
					newMaxY = highestYValue;
					firstHighYValue = false;
				}

				//find the lowest Y val - should always default to zero unless data has low negative numbers.
				DataPoint lowestY = null;
				if (treatXScaleAsNumeric) {
					lowestY = ds.getLowestDataPointAdjustedForProbailityMass();
					if (lowestY != null) {
						// The lowest Y is taken as a fraction of the set's total, unlike the
						// highest Y, which is the raw value.
						lowestYValue = lowestY.getAdjustedValue() / ds.getSumAdjustedForProbabilityMass();
					}
				} else {
					lowestY = ds.getLowestDataPoint();
					if (lowestY != null) {
						lowestYValue = lowestY.getValue() / ds.getSum();
					}
				}

				if ((lowestYValue < newMinY) || firstLowYValue) {
					newMinY = lowestYValue;
					firstLowYValue = false;
				}

				//collect the lowest X value
				IntervalDataPoint idp = ds.getIntervalDataPointWithLowestRangeValue();
				if ((idp != null) && ((idp.getIntervalLowerBound() < newMinX) || firstLowXValue)) {
					newMinX = idp.getIntervalLowerBound();
					firstLowXValue = false;
				}

				//collect the highest X value
				idp = ds.getIntervalDataPointWithHighestRangeValue();
				if ((idp != null) && ((idp.getIntervalUpperBound() > newMaxX) || firstHighXValue)) {
					newMaxX = idp.getIntervalUpperBound();
					firstHighXValue = false;
				}

				// Labels come from the longest data set. Shorter sets only fill positions that
				// already exist, so the first set with a given index sets its label.
				if (ds.getDataPoints().size() > pointLabels.size()) {
					//add the labels to the master label list
					for (int i3 = pointLabels.size(); i3 < ds.getDataPoints().size(); i3++) {
						DataPoint dp = (DataPoint) ds.getDataPoints().get(i3);
						if (dp != null) {
							pointLabels.add(dp.getLabel());
						}
					}
				}

				try {
					//find the lowest Percentile
					if ((minX >= 0) && (minX <= 100)) {
						double d = MathsHelper.percentile(minX, ds);

						if ((d < newLowerPercentile) || firstLowPercentile) {
							newLowerPercentile = d;
							firstLowPercentile = false;
						}

						//find the converted lowest value
						double cd = getValueOfPointInDataSet(d, ds);

						if ((cd < newConvertedLowerPercentile) || firstConvertedLowPercentile) {
							newConvertedLowerPercentile = cd;
							firstConvertedLowPercentile = false;

						}
					}

					if ((maxX >= 0) && (maxX <= 100)) {
						//find the highest percentile.
						double d = MathsHelper.percentile(maxX, ds);
						if ((d > newUpperPercentile) || firstHighPercentile) {
							newUpperPercentile = d;
							firstHighPercentile = false;
						}

						//find the converted highest value
						double cd = getValueOfPointInDataSet(d, ds);

						if ((cd > newConvertedUpperPercentile) || firstConvertedHighPercentile) {
							newConvertedUpperPercentile = cd;
							firstConvertedHighPercentile = false;
						}
					}

				} catch (MinervaIndexException evt) {
				} //stats error - ignored

				catch (MinervaRangeException e) {
					e.printStackTrace(Environment.err());
				}

			}
		}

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
	 *  Re calculates lower and upper bound to insure there is a suitable number of data points on the X axis (no more than 100).
	 *
	 *@param  lb          the lower bound
	 *@param  ub          the upper bound
	 *@param  useLBPassed not used
	 *@return             lower bound, upper bound, step size and number of steps
	 */
	public static double[] findSuitableBoundsX(double lb, double ub, boolean useLBPassed) {
		
		// A range of exactly 0..1 short-circuits to 100 steps of 0.01, the usual probability axis,
		// before any other rule runs.
		if((lb==0)&&(ub==1)) {
			 return new double[] { 0, 1, 0.01d, 100};
		}
		
		double[] returnValues = new double[4];

		double stepSize = 0;
		double numberOfSteps = 50;
		
		
		// An infinite bound returns an all-zero array (lb 0, ub 0, step 0, steps 0), so callers
		// get a zero step rather than an exception.
		if((Double.isInfinite(lb))||(Double.isInfinite(ub))) {
			return returnValues;
		}
		
		
		double range =ub-lb;
		
		if(range!=0) {
	
		boolean roundNumbers=false;
		// Picks the largest divisor from 10 down to 2 that divides the range evenly, giving 10x
		// that many steps. Example: range 40 is divisible by 10, so 100 steps of 0.4; range 7 is
		// inflated to 700000, also divisible by 10, so 100 steps of 0.07. If no divisor fits, the
		// 50-step default stays.
		for(int i=10;i>=2;i--) {
			double rangeInflated = range;
			// Ranges below 10 are scaled by 100000 so fractional ranges such as 0.5 can still pass
			// the modulo test (0.5 becomes 50000).
			if(range<10) {
				rangeInflated= rangeInflated * 100000;
			}
			if(rangeInflated%i==0) {
				numberOfSteps = i*10;
				break;
			}
		}
		
		
		
		 stepSize = range/numberOfSteps;
		
		}else { //horizontal line. 
			// A flat whole-number line is widened by one either side, e.g. 3..3 becomes 2..4 with
			// step 1 and one step.
			if(lb% 1 ==0) {//whole number
				stepSize = 1;
				numberOfSteps=1;
				lb =lb -1;
				ub =ub+1;
			}else {
				// A flat fractional line is widened by one power of ten of its own exponent either
				// side, with two steps of that size.
				int ex =MathsHelper.findExponent(lb);
				double diff=Math.pow(10, ex);
				lb = lb - (diff);
				ub = ub + (diff);
				
				numberOfSteps=2;
				stepSize = diff;
				
				
				
			}
			
		}
		
		returnValues[0] = lb;
		returnValues[1] = ub;
		returnValues[2] = stepSize;
		returnValues[3] = numberOfSteps;

		return returnValues;
	}
	
	protected static double[] findSuitableBoundsX_old(double lb, double ub, boolean useLBPassed) {	 
		
		double[] returnValues = new double[4];
		double newLb = 0, newUb = 0, stepSize = 0;
		double numberOfSteps = 10;
		if((Double.isInfinite(lb))||(Double.isInfinite(ub))) {
			return returnValues;	
			}

		//apply zone around previous value
		if (ub!=lb) {
			double buffer = 0.1 * Math.abs(Math.max(lb, ub));
			ub =ub+buffer;
			lb =lb-buffer;
		} else if(ub ==0) {
		double buffer = 1;
			ub =ub+buffer;
			lb =lb-buffer;
		} else {
			double buffer = 0.1 * Math.abs(ub);
			ub =ub+buffer;
			lb =lb-buffer;
		}
		double range = ub-lb;
		int rangeExponent = MathsHelper.findExponent(range)-1;//Break into 10 sections
		//adjust uby and ubx to be to a suitable number of digits
		newUb = MathsHelper.roundDouble(ub, Math.abs(rangeExponent));
		
		newLb = MathsHelper.roundDouble(lb, Math.abs(rangeExponent));
		stepSize = Math.pow(10, rangeExponent);
		
		returnValues[0] = newLb;
		returnValues[1] = newUb;
		returnValues[2] = stepSize;
		returnValues[3] = numberOfSteps;
		
		return returnValues;
	}

	/**
	 *  Re calculates lower and upper bound to insure there is a suitable number of data points on the Y axis (no more than 30 steps).
	 *
	 *@param  lb          the lower bound
	 *@param  ub          the upper bound
	 *@param  useLBPassed not used
	 *@return             lower bound, upper bound, step size and number of steps
	 */
	protected static double[] findSuitableBoundsY(double lb, double ub, boolean useLBPassed) {
		
		if((lb==0)&&(ub==1)) {
			 return new double[] { 0, 1, 0.01d, 100};
		}
	
		double[] returnValues = new double[4];

		double newLb = 0, newUb = 0, step = 0, numberOfSteps = 0;
		double maxSteps = 30;
		
		if((Double.isInfinite(lb))||(Double.isInfinite(ub))) {
			return returnValues;	
			}
		
		
		// A flat line at 0 stays flat because ten percent of 0 is 0, so the range stays 0.
		if (ub == lb) {
			//EXpand the range
			double tenPercent = 0.1 * Math.abs(ub);
			ub =ub+tenPercent;
			lb =lb-tenPercent;
		}

		double range = ub - lb;
		
		// The range is split into powers of ten one below its exponent. The step doubles until
		// there are at most 30 steps.
		newLb = lb;
		newUb = ub;
		
		double rangeExponent = MathsHelper.findExponent(range) - 1;//Break into 10 sections

		step = Math.pow(10, rangeExponent);
		
		numberOfSteps = (int) (range / step);
		while (numberOfSteps > maxSteps) {
			numberOfSteps = numberOfSteps * 0.5;
			step = step * 2;
		}
		
		numberOfSteps = (int)numberOfSteps;
		returnValues[0] = newLb;
		returnValues[1] = newUb;
		returnValues[2] = step;
		returnValues[3] = numberOfSteps;

		return returnValues;
	}

	/*
	 *  finds the largest multiple of the step size from zero that lies below the given value
	 */
	private static double findNearestLowerStepValue(double value, double step) {
		double returnValue =0;
		
		// For negative values this overshoots to the first multiple at or below the value; for
		// positive values it stops one step short of reaching it. A step of 0 or less loops
		// forever.
		if(value < 0) {
			while (returnValue > value) {
				returnValue=returnValue - step;
				}
		
		} else {
			while (returnValue+ step < value) {
				returnValue=returnValue + step;
				}
		}
		
		return returnValue;
	}
	
	
	/**
	 * Grid object which sits over the graph, used to provide visual guides
	 */

	public class Grid extends CanvassObjectGrouping {

		/**
		 *  The Rectangle Describing the objects bounds
		 */
		public CanvassPolygon frame = new CanvassPolygon(new Rectangle2D.Double(50, 50, 10, 10));

		boolean linesAreVisible = false;

		List horzontialLines = new ArrayList();
		

		public Grid() {
			getName().setShortDescription("Grid Object");
			frame.setVisibleBorder(true);

		}

		/**
		 *  Removes the horizontal lines from the grid
		 */
		public void clearAllLines() {
			removeCanvassObjects(horzontialLines);
			horzontialLines.clear();
		}

		/**
		 *  Get the linesAreVisible
		 *
		 *@return    true if lines are visible
		 */
		public boolean isLinesAreVisible() {
			return linesAreVisible;
		}

		/**
		 *  Set the linesAreVisible
		 *
		 *@param  linesAreVisible  true if should be visibles
		 */
		public void setLinesAreVisible(boolean linesAreVisible) {
			this.linesAreVisible = linesAreVisible;
		}

		/**
		 *  Create or update the horizital lines on the grid based on the given axis object
		 *
		 *@param  a  the axis object to create the grid lines from.
		 */
		public void addHorizontialLines(Axis a) {
			// Clears every child, including the frame, and then adds the frame back at the back.
			removeAllCanvassObjects();
			horzontialLines.clear();
			if (graphDataSets.size() > 0) {

				for (int i2 = 0; i2 < a.getConnectedGridLines().size(); i2++) {
					CanvassLine cl = (CanvassLine) a.getConnectedGridLines().get(i2);

					addNewCanvassObject(cl);
					horzontialLines.add(cl);

				}
			}
			addNewCanvassObject(frame);

			moveCanvassObjectToBackOfGrouping(frame);
		}

		/**
		 *  Reshape the child objects on the grid
		 *
		 *@param  xPos    left bound of the canvass space for the grid.
		 *@param  yPos    top bound of the canvass space for the grid.
		 *@param  width   the width of the canvass space for the grid
		 *@param  height  the height of the canvass space for the grid
		 */
		public void layoutGrid(double xPos, double yPos, double width, double height) {
			frame.reshape(xPos, yPos, width, height);
			for (int i = 0; i < horzontialLines.size(); i++) {
				CanvassLine cl = (CanvassLine) horzontialLines.get(i);
				// Hidden grid lines are collapsed to zero length instead of being removed, so
				// their Y positions are kept.
				if (linesAreVisible) {
					cl.shiftPosition(xPos, cl.getY(), xPos + width, cl.getY());

				} else {
					cl.shiftPosition(xPos, cl.getY(), xPos, cl.getY());

				}
			}
		}

	}


/**
 * Determine the number of data sets of the given type currently held in this graph area
 * @param graphType the graph type
 * @return the number of dataset under the type.
 */
	protected int getNumberOfDataSetsOfType(int graphType) {
		int instances = 0;
		for (int i = 0; i < getGraphDataSets().size(); i++) {
			AdvancedGraphDataSet agds = (AdvancedGraphDataSet) graphDataSets.get(i);
			if (agds.getGraphType()==graphType) {
				instances = instances+1;
				}
			}
		return instances;
	}
	
	/**
	 * Helper class for producing styles for the advanced graphics. New styles vary in shape as well as colour.
	 *
	 */
	public class StyleGenerator {

		private List preDefinedStyles = new ArrayList();

		/**
		 *  Index of the next style to hand out.
		 */
		private int nextStyleCounter = 0;
		private int shapeCounter = 0;

	
		private int size = 6;
		private int red = 100;
		private int green = 0;
		private int blue = 200;

		private int cycleby = 75;

		/**
		 *  Constructor for the StyleGenerator object
		 */
		public StyleGenerator() {
			//build core styles.
			generateDefaultStyles();
		}

		/**
		 *  Gets the nextStyleCounter attribute of the StyleGenerator object
		 *
		 *@return  The nextStyleCounter value
		 */
		public int getNextStyleCounter() {
			return nextStyleCounter;
		}

		/**
		 *  Sets the nextStyleCounter attribute of the StyleGenerator object
		 *
		 *@param  nextStyleCounter  The new nextStyleCounter value
		 */
		public void setNextStyleCounter(int nextStyleCounter) {
			this.nextStyleCounter = nextStyleCounter;
		}

		/**
		 *  Build core styles.
		 */
		private void generateDefaultStyles() {
			CanvassObject co = getStyle();
			co.setFillColour(new java.awt.Color(76, 107, 248));

			co = getStyle();
			co.setFillColour(new java.awt.Color(37, 173, 49));
			
			co = getStyle();
			co.setFillColour(new java.awt.Color(255, 129, 49));
			

			// The three built-in styles are created and then the counter is reset, so the first
			// data sets get these fixed colours.
			nextStyleCounter = 0;
		}

		/**
		 *  Gets the next style . New styles are created on the fly based on additional requests.
		 *
		 *@return    the next style template avaliable
		 */
		public CanvassObject getStyle() {
			CanvassObject returnValue = null;
			
			// Styles beyond the prebuilt list are made on demand and kept, so a later index
			// returns the same object.
			if (nextStyleCounter >= preDefinedStyles.size()) {
				CanvassObject co = createNewStyle();
				preDefinedStyles.add(co);
				returnValue = co;
			} else {
				returnValue = (CanvassObject) preDefinedStyles.get(nextStyleCounter);
			}
			nextStyleCounter++;

			return returnValue;
		}

		/**
		 * Yeilds the widest style out of the pre loaded styles.
		 * @return the CanvassObject used as the style demonstrating the widest shape.
		 */
		public CanvassObject getWidestStyle() {
			CanvassObject widestStyle=null;
			for (int i = 0; i < preDefinedStyles.size(); i++) {
				CanvassObject co = (CanvassObject) preDefinedStyles.get(i);
				if (widestStyle != null) {
					if (widestStyle.getWidth() < co.getWidth()) {
						widestStyle = co;
					}

				} else {
					widestStyle = co;
				}
			}
			
			return widestStyle; 
		}
		
		/**
		 * Yeilds the tallest style out of the pre loaded styles.
		 * @return the CanvassObject used as the style demonstrating the highest shape.
		 */
		public CanvassObject getHighestStyle() {
			CanvassObject highestStyle=null;
			for (int i = 0; i < preDefinedStyles.size(); i++) {
				CanvassObject co = (CanvassObject) preDefinedStyles.get(i);
				if (highestStyle != null) {
					if (highestStyle.getHeight() < co.getHeight()) {
						highestStyle = co;
					}

				} else {
					highestStyle = co;
				}
			}
			
			return highestStyle; 
		}
		
		/**
		 * Create a new style, cycling through the available shapes
		 * @return A new CanvassObjectStyle.
		 */
		private CanvassObject createNewStyle() {

			Shape s = null;
			GeneralPath gp =null;

			// Integer division: an odd size is truncated, so 7 gives 3.
			float halfsize= size/2;
			switch (shapeCounter) {
				case 0:

					s = new Rectangle2D.Double(0, 0, size, size);
					break;
				case 1:

					s = new Ellipse2D.Double(0, 0, size, size);
					break;
				case 2:
				
					gp = new GeneralPath();
					gp.moveTo(halfsize, 0);
				  gp.lineTo(size,halfsize);
				  gp.lineTo(halfsize, size);
				  gp.lineTo(0, halfsize);
					gp.closePath();
					s= gp;
					break;
			
				case 3:
				
					gp = new GeneralPath();
					gp.moveTo(halfsize, 0);
				  gp.lineTo(size,size);
				  gp.lineTo(0, size);
					gp.closePath();
					s= gp;
					break;
				case 4:
				
					gp = new GeneralPath();
					gp.moveTo(0, 0);
				  gp.lineTo(size,0);
				  gp.lineTo(halfsize, size);
					gp.closePath();
					s= gp;
					break;
			}
			shapeCounter++;
			// Shapes cycle square, circle, diamond, triangle, inverted triangle.
			if (shapeCounter > 4) {
				shapeCounter = 0;
			}
			
			CanvassObject co = new CanvassPolygon(s);
			co.getBorderStyle().setTransparancy(1);
			co.setFillColour(generateNewColor());
			return co;
		}

		/**
		 *  Generate a new unique color
		 *
		 *@return    the new color
		 */
		private Color generateNewColor() {
			red = ValidateColorValue(red - cycleby);
			green = ValidateColorValue(green + cycleby);
			blue = ValidateColorValue(blue - cycleby);
			return new Color(red, green, blue);
		}

		/**
		 *  Wraps the colour value so it is not negative or greater then 255
		 *
		 *@param  colourValue  the colour component value
		 *@return              the wrapped value
		 */
		private int ValidateColorValue(int colourValue) {
			// Wraps by 255, not 256. Example: red 100 minus 75 is 25, then 25 minus 75 is -50,
			// which becomes 205.
			if (colourValue > 255) {
				colourValue = colourValue - 255;
			}
			if (colourValue < 0) {
				colourValue = 255 + colourValue;
			}
			return colourValue;

		}

		/**
		 *  Gets the size attribute of the StyleGenerator object
		 *
		 *@return  The size value
		 */
		public int getSize() {
			return size;
		}

		/**
		 *  Sets the size attribute of the StyleGenerator object
		 *
		 *@param  size  The new size value
		 */
		public void setSize(int size) {
			this.size = size;
		}
	}
	
	
	
	
	/**
	 * Helper Method - exports the Graph Properties as a Generic dialog
	 * @param ag the advancedGraph Plugin
	 * @param gd the generic dialog
	 * @param removeExistingPlugins true if any existing plugins should be removed from the dialog.
	 */
		public static void configureGraphPropertiesDialog(AdvancedGraph ag, GenericDialogGC gd, boolean removeExistingPlugins) {
			if(removeExistingPlugins) {
				gd.removeAllPlugins();
			}
			for (int i = 0; i < ag.graphDataSets.size(); i++) {
					AdvancedGraphDataSet agds = (AdvancedGraphDataSet)ag.getGraphDataSets().get(i);
					PluginGraphDataSet plugin = new PluginGraphDataSet(agds);
					if (i==0) {
						gd.addPlugin(plugin,true);
					}else {
						gd.addPlugin(plugin,false);
					}
			}
			 
		}

		 @Override
		 public void moveToPosition(double xPos, double yPos) {
				super.moveToPosition(xPos, yPos);
			}
		 
		 @Override
		public void scalePosition(double scaleXPosition, double scaleYPosition) {			
			super.scalePosition(scaleXPosition, scaleYPosition);
		}
		 @Override
		public void shiftPosition(double xshift, double yshift) {
			super.shiftPosition(xshift, yshift);
		}
		 public void addGraphListener(GraphListener gl) {
			 eventGenerator.addGraphListenerListener(gl);
		 }
			
		public void removeGraphListener(GraphListener gl) {
			 eventGenerator.removeGraphListener(gl);
		 }
		
		public void fireThresholdObjectModified(AdvancedGraph adGraph ,AdvancedGraphDataSet agds, AdvancedGraphDataSet.ThresholdValue agdsThreshold) {
			eventGenerator.fireThresholdObjectModified(adGraph,agds,agdsThreshold);
		}

		 
		 private class AdvancedGraphEventGenerator {
			 ArrayList graphListeners = new ArrayList();
			 
			 synchronized void addGraphListenerListener(GraphListener gl) {
				 if (graphListeners.contains(gl)) {
			            return;
			        }
				 graphListeners.add(gl);
			 }
			 synchronized void removeGraphListener(GraphListener gl) {
				
				 graphListeners.remove(gl);
			 }
			void fireThresholdObjectModified(AdvancedGraph adGraph,
					AdvancedGraphDataSet agds,
					AdvancedGraphDataSet.ThresholdValue agdsThreshold) {
				 ArrayList copyGraphListeners;
			        // acquire a lock on the object, clone the listeners then release the lock so that the call backs are done without a lock.
				  synchronized (this) {
				      copyGraphListeners = (ArrayList)graphListeners.clone();
				    }

				    int size = copyGraphListeners.size();					    
					    if (size == 0) {
					      return;
					    }
					
					    // if we have listeners then create a event and fire the event
					    GraphEvent coe = new GraphEvent(adGraph);
					   
					    for (int i = 0; i < size; i++){
					      GraphListener listener = (GraphListener)copyGraphListeners.get(i);
					      listener.thresholdObjectModified(coe,agds, agdsThreshold);		      
					    }
			}
		 }

		 //HORIZ
		 private boolean horizontalGraph = false;
		 public  AxisChart hGraph;
		 public void setHorizontalGraph(boolean value) {
			 horizontalGraph=value;
		 }
		 public boolean isHorizontalGraph() {
			 return horizontalGraph;
		 }
		 
		 ClusteredBarChartProperties barChartProperties = new ClusteredBarChartProperties( new ValueLabelRenderer() );

			 public void convertDataSetForHorizontalGraph() {
			
				

					
					DataAxisProperties dap = hGraph.getAxisProperties().getXAxisProperties();
					int accuracy = 3;
					if((od.containsKey(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_DECIMALPLACES))||(od.getInheritSettingsFrom()!=null &&(od.getInheritSettingsFrom().containsKey(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_DECIMALPLACES)))) {
						  accuracy= od.getDefaultValueAsInteger(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_DECIMALPLACES, true);
					}
					// Decimal places are passed negated, the form the chart library's
					// round-to-nearest and the number format expect.
					dap.setRoundToNearest(-accuracy);
					boolean asPercentage=true;
					if((od.containsStingKey(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_PERCENTAGE))||(od.getInheritSettingsFrom()!=null &&(od.getInheritSettingsFrom().containsKey(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_PERCENTAGE)))) {
						 asPercentage = od.getDefaultValueAsBoolean(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_PERCENTAGE, true);
					}
		
				
					barChartProperties.getRenderer().updateNumberFormat(asPercentage, -accuracy);
					
					double minProbabilityThresholdToDisplay = 0;
					if((od.containsStingKey(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_MINTHRESDISPLAY))||(od.getInheritSettingsFrom()!=null &&(od.getInheritSettingsFrom().containsKey(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_MINTHRESDISPLAY)))) {
						minProbabilityThresholdToDisplay = od.getDefaultValueAsDouble(AdvancedGraph.DEFAULT_HORIZONTAL_GRAPH_MINTHRESDISPLAY, true);
					}
					
					barChartProperties.setMinimumThresholdToDisplayOnXAxis(minProbabilityThresholdToDisplay);
				
					
					
					 
					String title ="";
					String xAxisTitle="";
					String yAxisTitle="";
					  int noOfDS =graphDataSets.size();//series count
					  ArrayList paintsList = new ArrayList();//series colours
					  ArrayList legendLabelsList = new ArrayList();//series label
					  ArrayList dataList = new ArrayList();//series data rows 
					  ArrayList transparencies = new ArrayList();
					  
					for(int i=0; i<noOfDS;i++) {
						AdvancedGraphDataSet agds = (AdvancedGraphDataSet) graphDataSets.get(i);
						if(agds.isVisible()) {
						// Legend labels are blank, so the bar chart shows no series names.
						legendLabelsList.add(" ");
						DataSet ds =agds.getConnDataSet();
						double[] ydata =ds.getAsDoubles(); 
						dataList.add(ydata);
						paintsList.add(agds.getDataSetColor());
						transparencies.add(""+agds.getAstheticTemplate().getTransparancy());
						}
					}
					
					//bulid the X data rows
					ArrayList pointLables = new ArrayList();
		    		// Called only to collect labels; the bounds it returns are discarded.
		    		getboundsFromGraphDataSets(pointLables);
		    		String[] xAxisLabels = new String[pointLables.size()];
		    		for(int i=0; i< pointLables.size(); i++) {
		    			xAxisLabels[i] = (String)pointLables.get(i);
		    			
		    		}
					

			 
					 DataSeries dataSeries = new DataSeries( xAxisLabels, xAxisTitle,yAxisTitle, title );
					 AxisChartDataSet acds = null;
					// If the dataset can't be built, the series is still set, with no plot data.
					try {
						acds = new AxisChartDataSet( dataList, legendLabelsList, 
					    paintsList,transparencies, ChartType.BAR_CLUSTERED, 
					        barChartProperties );
						 dataSeries.addIAxisPlotDataSet( acds );
					} catch (ChartDataException e) {
						e.printStackTrace(Environment.err());
					} 
				
					hGraph.setIAxisDataSeries(dataSeries);
					
					
				}

			 
			 
				public static final DecimalFormat SMALL_VALUE_FORMAT= new DecimalFormat("#0.####E0");
				public static final DecimalFormat NORMAL_VALUE_FORMAT = new DecimalFormat("##0.###");
			 public static String formatGraphValue(double value) {
				 // Values below 0.001, including every negative value, use scientific notation.
				 if(value<0.001) {
					 return SMALL_VALUE_FORMAT.format(value);
				 }else {
					 //Normal value
					return  NORMAL_VALUE_FORMAT.format(value);
				     
				 }
				 
			 }
			 
				/**
				 * The graph Y top positon
				 * @return the graphYPos
				 */
				public double getGraphYPos() {
					return graphYPos;
				}
				/**
				 * @return the graphHeight
				 */
				public double getGraphHeight() {
					return graphHeight;
				}
				/**
				 * @return the graphXPos
				 */
				public double getGraphXPos() {
					return graphXPos;
				}
				/**
				 * @return the graphBottom
				 */
				public double getGraphBottom() {
					return graphBottom;
				}
				/**
				 * @return the graphWidth
				 */
				public double getGraphWidth() {
					return graphWidth;
				}
			 
}

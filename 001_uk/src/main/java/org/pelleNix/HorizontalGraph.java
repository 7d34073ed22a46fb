/*
 * Combines a heading label, a grid, a frame polygon, a no-data label and an AxisChart into one
 * canvas grouping, and keeps lists of data sets and x and y axes beside them. redraw plots every
 * data set, then layoutGraph and makeSize give the chart back the size it had before plotting.
 * sizeChanged then places the heading along the chart's top and stretches every data set, the grid
 * and the no-data label over the rest. Bound, lock and scale setters store their value and call
 * configureBounds, which is empty here. The log-scale and numeric-x setters also pass their flag
 * to the data sets and then redraw. When performAutomaticRendering is false, redraw and
 * sizeChanged do nothing.
 */
package org.pelleNix;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.pelleNix.axisChart.AxisChart;

import uk.co.weltevik.minerva.guicomponents.advancegraphing.AdvancedGraphDataSet;
import uk.co.weltevik.minerva.guicomponents.advancegraphing.Axis;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLine;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObject;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.util.Environment;

public class HorizontalGraph extends CanvassObjectGrouping {
	
	/**
	 * Axis bounds; in this class the setters only store them and call configureBounds.
	 */
	double minX = 0.0;
	double maxX = 0.0;
	double minY = 0.0;
	double maxY = 0.0;
	
	/**
	 * Lock flags for each bound; like the bounds, they are only stored here and passed on through
	 * configureBounds.
	 */
	boolean lockMinX = false;
	boolean lockMaxX = false;
	boolean lockMinY = false;
	boolean lockMaxY = false;
	private double highestPlottedY = 0.0;
	
	boolean treatMinMaxXAsPercentiles = false;

	/**
	 * Each entry is cast to AdvancedGraphDataSet in redraw and to CanvassObject in sizeChanged, so
	 * every element must be both.
	 */
	private List graphDataSets = new ArrayList();
	private List xAxisObjects = new ArrayList();
	private List yAxisObjects = new ArrayList();
	private Grid graphGrid = new Grid();
	CanvassLabel heading = new CanvassLabel("Heading",0,0);
	CanvassLabel noDataLabel = new CanvassLabel("There is currently no data to display",0,0);
	
	

	/**
	 * Styled in setup and sent to the back of the grouping on each layoutGraph, but setup never
	 * adds it to the grouping.
	 */
	CanvassPolygon cpFrame = new CanvassPolygon(new Rectangle2D.Double(0,0,10,10));
	
	private boolean treatXScaleAsNumeric = false;
	private boolean treatAsLogScale = false;
	
	boolean performAutomaticRendering = true;
	

			/**
			 * Public setting names; this class itself reads none of them.
			 */
			public static final String DEFAULT_LEGEND_VISIBLE = "Visible legend";
			public static final String DEFAULT_GRID_VISIBLE = "Visible grid";
			public static final String DEFAULT_GRAPHTYPE= "graphtype";
			public static final String DEFAULT_MIN_Y= "min Y";
			public static final String DEFAULT_MAX_Y= "max Y";
			public static final String DEFAULT_LOCK_MINX = "lock min X";
			public static final String DEFAULT_LOCK_MAXX = "lock max X";
			public static final String DEFAULT_LOCK_MINY = "lock min Y";
			public static final String DEFAULT_LOCK_MAXY = "lock max Y";
			public static final String DEFAULT_MIN_X= "min X";
			public static final String DEFAULT_MAX_X= "max X";
			public static final String DEFAULT_TRANSPARANCY = "transparancy";
			public static final String DEFAULT_PLOTTYPE = "plottype";
			public static final String DEFAULT_CONTINUOUS_XAXIS = "Continuous X Axis";
			public static final String DEFAULT_LOG_PLOT = "Log Plot";
			public static final String DEFAULT_TREAT_MIN_MAX_X_AS_PERCENTILE = "Treat min max x as percentile";
			
			public static final String DEFAULTS_MODIFIED = "JustModified";


	private ObjectDefaults od = null;

	/**
	 * Only stored and returned here; nothing in this class formats with it.
	 */
	private String tooltipNumberFormatterMask = "##0.##E0";

	public HorizontalGraph() {
		this(new ObjectDefaults());
	}

	/**
	 * Any exception from setup is printed to Environment.err() and swallowed, so construction
	 * always completes, even if setup stopped partway.
	 */
	public HorizontalGraph(ObjectDefaults od) {
		super();
		try {
			this.od = od;
			
			setup();
		} catch (Exception e) {
			e.printStackTrace(Environment.err());
		}
	}

	/**
	 * Adds the heading, grid and chart to the grouping in that order; the no-data label and
	 * cpFrame are styled here but not added.
	 */
	public void setup() {
		setAtomicCanvassObject(false);
		setIncludeInvisibleDuringShapeCal(false);
		noDataLabel.setHorizontialJustification(2);
		noDataLabel.setVerticalJustification(2);
		noDataLabel.setFilled(true);
		addNewCanvassObject(heading);
		heading.setHorizontialJustification(2);
		heading.setVerticalJustification(2);
		heading.setFilled(true);
		heading.setFillColour(new Color(255,204,153));
		
		heading.setVisibleBorder(true);
		heading.setBufferBetweenTextAndBorder(2);

		cpFrame.setVisibleBorder(true);
		cpFrame.setFillColour(new Color(240,240,240));

		addNewCanvassObject(graphGrid);

		// acc is declared near the end of the class, but field initialisers run before any
		// constructor body, so it already exists when setup runs.
		acc.setVisibleBorder(true);
		
		addNewCanvassObject(acc);
	}

	
	public ObjectDefaults getDefaults() {
		return od;
	}
	
	/**
	 * Worked values: with one axis, 1/2f - 1/2 = 0.5 - 0 > 0, so orientation 1; with two, 1.0 - 1
	 * = 0, so orientation 5. The axis goes into the list only and is not added to the grouping.
	 */
	public void addXAxis(Axis axis) {
		xAxisObjects.add(axis);
		// odd-numbered axes get one orientation, even-numbered the opposite one
		if ((xAxisObjects.size()/2f-xAxisObjects.size()/2) > 0)
			axis.setOrinentation(1);
		else
			axis.setOrinentation(5);
		configureBounds();
	}
	
	public Axis addXAxis() {
		Axis newXAxis = new Axis();
		addXAxis(newXAxis);
		return newXAxis;
	}
	
	/**
	 * Same odd/even test as addXAxis: the first, third and later odd-numbered y axes get
	 * orientation 3, the even-numbered ones 7.
	 */
	public void addYAxis(Axis axis) {
		yAxisObjects.add(axis);
		if ((yAxisObjects.size()/2f-yAxisObjects.size()/2) > 0)
			axis.setOrinentation(3);
		else
			axis.setOrinentation(7);
		configureBounds();
	}
	
	public Axis addYAxis() {
		Axis newYAxis = new Axis();
		addYAxis(newYAxis);
		return newYAxis;
	}
	
	
	/**
	 * Plots each data set in list order, lays the graph out, reapplies the saved chart size and
	 * then notifies listeners; it does nothing while automatic rendering is off.
	 */
	public void redraw() {
		if (performAutomaticRendering) {
			double largestY = 0;
	

			if (performAutomaticRendering) {

				// The chart size is read before any data set is plotted, and makeSize below
				// reapplies it to the chart after plotting and layout.
				double width = acc.getWidth();
				double height = acc.getHeight();
				
				boolean firstPlotted = true;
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
				layoutGraph();
		
				makeSize(width,height);
				
				// Fired only after makeSize, so listeners see the final position and size.
				fireCanvassObjectResizedOrMovedEvent(this);
			}
		}
	}
	
	/**
	 * The frame goes to the back each time; when data sets exist, the no-data label is pushed
	 * behind everything so the graph draws over it.
	 */
	public void layoutGraph() {

		moveCanvassObjectToBackOfGrouping(cpFrame);


		if (graphDataSets.size() > 0) {
			moveCanvassObjectToBackOfGrouping(noDataLabel);
			setVisibilityGraphComponents(true);
		} else
			setVisibilityGraphComponents(false);
		sizeChanged();
	}

	private void setVisibilityGraphComponents(boolean visibility) {

	}

	/**
	 * Resizes the chart first, because sizeChanged lays out every other part from the chart's
	 * bounds.
	 */
	public void makeSize(double width, double height) {
		acc.makeSize(width,height);
		sizeChanged();
	}

	/**
	 * Example: chart at (10,10), 200x100, heading visible: heading at (10,10) sized 200x20; data
	 * sets, grid and no-data label at (10,30) sized 200x80. If the chart is only 15 high, the
	 * heading is still sized 20, but headingHeight becomes 0 and the other parts cover the
	 * heading.
	 */
	protected void sizeChanged() {

		if (performAutomaticRendering) {
		double xPos = acc.getX();
		double width = acc.getWidth();
		
		//put in the header text
		double headingHeight = 20;
		if (heading.isVisible()) {
			heading.moveToPosition(acc.getX(),acc.getY());
			heading.makeSize(acc.getWidth(), headingHeight);
		} else
			headingHeight = 0;

		//make the graph components fill up all the available space for them if auto layout is performed.
		if (acc.getHeight() < headingHeight) headingHeight = 0;
		double height = acc.getHeight() - headingHeight;
		double yPos = acc.getY() + headingHeight;



		for (int i = 0; i < graphDataSets.size(); i++) {
			CanvassObject co = (CanvassObject) graphDataSets.get(i);
			co.moveToPosition(xPos,yPos);
			co.makeSize(width,height);
		}

		// Skipped for a zero or negative area, leaving the grid with its last layout.
		if ((width > 0) && (height > 0)) graphGrid.layoutGrid(xPos, yPos, width, height);

		noDataLabel.reshape(acc.getX(),acc.getY()+headingHeight,acc.getWidth(), acc.getHeight()-headingHeight);
		}
	}

	public Legend getLegend() {
		return acc.getLegend();
	}

	public CanvassLabel getHeading() {
		return heading;
	}
	
	public String getTooltipNumberFormatterMask() {
		return tooltipNumberFormatterMask;
	}
	
	public void setTooltipNumberFormatterMask(String tooltipNumberFormatterMask) {
		this.tooltipNumberFormatterMask = tooltipNumberFormatterMask;
	}

	
   public boolean isTreatXScaleAsNumeric() {
		return treatXScaleAsNumeric;
	}

   public boolean isTreatAsLogScale() {
		return treatAsLogScale;
	}

   /**
    * Passes the flag to every data set and every x axis; y axes are not updated. It then reapplies
    * bounds and redraws.
    */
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

   
	public CanvassPolygon getCpFrame() {
		return cpFrame;
	}

	public void setCpFrame(CanvassPolygon cpFrame) {
		this.cpFrame = cpFrame;
	}

	/**
	 * Passes the flag only to the data sets; axes keep their setting.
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
	 * Turning rendering on redraws at once; turning it off only stops later redraws and layouts.
	 */
	public void setPerformAutomaticRendering(boolean performAutomaticRendering) {
		this.performAutomaticRendering = performAutomaticRendering;
		if (this.performAutomaticRendering) redraw();
	}
	public CanvassLabel getNoDataLabel() {
		return noDataLabel;
	}
	public void setNoDataLabel(CanvassLabel noDataLabel) {
		this.noDataLabel = noDataLabel;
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
	
	/**
	 * Every bound, lock and scale setter, and each addXAxis or addYAxis, comes through here. It is
	 * protected, so a subclass can override it to act on the stored values.
	 */
	protected void configureBounds() {
		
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
	 * Unlike the other bound setters, this one neither calls configureBounds nor redraws.
	 */
	public void setTreatMinMaxXAsPercentiles(boolean treatMinMaxXAsPercentiles) {
		this.treatMinMaxXAsPercentiles = treatMinMaxXAsPercentiles;
	}
		
	/**
	 * Non-static inner class: addHorizontialLines reads the enclosing graph's data-set list.
	 */
	public class Grid extends CanvassObjectGrouping {
		CanvassPolygon frame = new CanvassPolygon(new Rectangle2D.Double(50,50, 10,10));
		boolean linesAreVisible = false;
		List horzontialLines = new ArrayList();
		
		public Grid() {
			getName().setShortDescription("Grid Object");
			frame.setVisibleBorder(true);
		}

		/**
		 * Removes only the tracked lines; the frame stays in the grouping.
		 */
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



		/**
		 * Empties the whole grid grouping, including the frame. It takes the axis's grid lines
		 * only when the graph has data sets, then re-adds the frame at the back so the lines draw
		 * over it.
		 */
		public void addHorizontialLines(Axis axis) {
			removeAllCanvassObjects();
			horzontialLines.clear();
			if (graphDataSets.size() > 0) {
				for (int i = 0; i < axis.getConnectedGridLines().size(); i++) {
					CanvassLine cl = (CanvassLine) axis.getConnectedGridLines().get(i);
					addNewCanvassObject(cl);
					horzontialLines.add(cl);
				}
			}
			addNewCanvassObject(frame);
			moveCanvassObjectToBackOfGrouping(frame);
		}

		/**
		 * The frame covers the full area. Each line keeps its own y; its end x is xPos + width
		 * when lines are visible and xPos when hidden. Example: xPos 10, width 200, line at y 50
		 * runs from (10,50) to (210,50) when visible, or stays at (10,50) when hidden.
		 */
		public void layoutGrid(double xPos, double yPos, double width, double height) {
			

			frame.reshape(xPos,yPos,width,height);
			
			for (int i = 0; i < horzontialLines.size(); i++) {
				CanvassLine cl = (CanvassLine) horzontialLines.get(i);

				if (linesAreVisible)
					cl.shiftPosition(xPos, cl.getY(), xPos + width, cl.getY());
				else
					cl.shiftPosition(xPos, cl.getY(), xPos, cl.getY());
			}
		}
	}


	/**
	 * These three overrides only pass the call to the superclass.
	 */
	public void moveToPosition(double xPos, double yPos) {
		super.moveToPosition(xPos,yPos);
	}

	public void scalePosition(double scaleXPosition, double scaleYPosition) {
		super.scalePosition(scaleXPosition, scaleYPosition);
	}

	public void shiftPosition(double xshift, double yshift) {
		super.shiftPosition(xshift, yshift);
	}

	/**
	 * Created at declaration, so it exists before setup runs and is never null unless replaced
	 * elsewhere.
	 */
	AxisChart acc = new AxisChart();
	
	public AxisChart getChart() {
		return acc;
	}
	
	
	
	}

package uk.co.weltevik.minerva.guicomponents.advancegraphing;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLine;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.GridLine;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.AbsoluteDataPoint;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;

/**
 * Data Set Grouping class, all information on Advanced Graph that has to be plotted is stored within this class.
 * Details of this include data set colour (also respected by CanvassObjects shown inside data set), plotting type, threshold
 * values etc.
 */
public class AdvancedGraphDataSet extends CanvassObjectGrouping
{
	/**
     * Graph Type, Line Graph
	 */
	public static final int GRAPHTYPE_LINE = 1;
	
    /**
     * Graph Type, Bar Chart
     */
	public static final int GRAPHTYPE_BAR = 2;
	
    /**
     * Graph Type, Area Chart
     */
	public static final int GRAPHTYPE_AREA =3;
	
    /**
     * Graph Type, Scatter Plot
     */
	public static final int GRAPHTYPE_SCATTERPLOT = 4;
	
	/**
     * Graph Type, Histogram
	 */
	public static final int GRAPHTYPE_HISTOGRAM = 5;
	
    /**
     * Graph Type, High Low
     */
	public static final int GRAPHTYPE_HIGHLOW = 6;
	
    private static final int HIGHEST_GRAPHTYPE_CONSTANT = GRAPHTYPE_HIGHLOW;
	
	//Plot type constants
    /**
     * Plot value as is.
     */
	public static final int GRAPHPLOTTYPE_NORMAL = 0;
	
    /**
     * Plot a cumulative function of the data.
     */
	public static final int GRAPHPLOTTYPE_CUMULATIVE = 1;
	
    /**
     * DataSet property, shows color of DataSet items.
     */
	public static final String GRAPH_COLOR = "graph color";
	
    /**
     * DataSet property, original color of the DataSet.
     */
    public static final String GRAPH_ORIGINAL_COLOR = "graph original color";
    
    /**
     * DataSet threshold, shows the mean threshold value.
     */
    public static final String GRAPH_THRESHOLD_MEAN = "graph threshold mean";
	
    /**
     * DataSet threshold, shows the median threshold value.
     */
    public static final String GRAPH_THRESHOLD_MEDIAN = "graph threshold median";
	
    /**
     * DataSet threshold, shows the standard deviation threshold value.
     */
    public static final String GRAPH_THRESHOLD_SD = "graph threshold sd";
	
    /**
     * DataSet threshold, shows the Variance threshold value.
     */
    public static final String GRAPH_THRESHOLD_VARIANCE = "graph threshold var";
	
    /**
     * DataSet threshold, shows the Entropy threshold value.
     */
    public static final String GRAPH_THRESHOLD_ENTROPY = "graph threshold entropy";
	
    /**
     * DataSet threshold, shows the lower percentile threshold value, user has option of setting value.
     */
    public static final String GRAPH_THRESHOLD_LOWERP = "graph threshold lowerp";
	
    /**
     * DataSet threshold, shows the upper percentile threshold value, user has option of setting value.
     */
    public static final String GRAPH_THRESHOLD_UPPERP = "graph threshold upperp";
	
    /**
     * DataSet threshold, shows the target value threshold, user has option of setting value.
     */
    public static final String GRAPH_THRESHOLD_TARGETV = "graph threshold targetv";
	
    /**
     * Default name to be shown in legend is none set
     */
    public static final String DEFAULT_SCENARIO_NAME = "scenarioName";
	
	/**
	 * Graph Type to use when rendering a single plot of data.
	 * This is a bar chart by defalt. This allows it to be overridden.
	 * See: {@link #getSingleDataPointGraphType() #getSingleDataPointGraphType} and 
	 * {@link #setSingleDataPointGraphType(int) #setSingleDataPointGraphType}
	 */
	private int singleDataPointGraphType = GRAPHTYPE_BAR;
	
	/**
	 * Flag to switch to the single data point graph type when the data set 
	 * holds a single non-zero data point.
	 */
	private boolean useDefaultGraphTypeForSingleDataPoint = true;
	
    /**
     * These are static, so every data set shares one layout size. All pixel maths above uses this
     * fixed 500 by 500 space before reshape.
     */
    private static int width = 500;
    private static int height = 500;
	AdvancedGraph graph = null;
	boolean visible = true;
	
    /** This is the model DataSet used to manage this data set and which initially populated
     * this class. Hence this is the wrapper instance <--> model instance link.
     */
	DataSet connDataSet = new DataSet();
	  
     CanvassPolygon frame = new CanvassPolygon(new java.awt.geom.Rectangle2D.Double(0, 0, width, height));
       
     CanvassPolygon graphPlot = new CanvassPolygon(new java.awt.geom.GeneralPath());
     
     // The following attributes control what and how this data set is plotted
     /** Type of graph to plot: line, bar etc.
      * @see #GRAPHTYPE_AREA
      * @see #GRAPHTYPE_BAR
      * @see #GRAPHTYPE_LINE
      * @see #GRAPHTYPE_SCATTERPLOT
      */
     int graphType = GRAPHTYPE_LINE;
     
     /**
      * This holds the type to restore when the single data point conversion ends. It only has
      * meaning while graphTypeWasChaged is true.
      */
     private int graphTypeBeforeConverstionForSingleDataPoint = GRAPHTYPE_LINE;
     
     private boolean graphTypeWasChaged = false;
     
     /** If true all data is plotted with reference to the left side of the relevant bin.
      * If false data points are plotted with reference to midpoints.
      */
     boolean plotAsContinousXScale = false;
     
     /**
      * Plot the logarithm of the data, rather than the actual data.
      */
     boolean treatAsLogScale = false;
    
     /** Change the plot type, default is just plot using the data as-is.
      */
     int plotType = GRAPHPLOTTYPE_NORMAL;
     
     /** Stores the minimum X value to display in the graph pane.
      */
     double minX = 0;
     
     /** Stores the maximum X value to display in the graph pane.
      */
     double maxX = 5;
     
     /** Stores the minimum Y value to display in the graph pane.
      */
     double minY = 0;
     
     /** Stores the maximum Y value to display in the graph pane.
      */
     double maxY = 10;
    
     double highestPlottedY = 0; 
    
    double stepX = 0;
    double stepY = 0;
    
    /** When plotting the data set against an absolute x axis, position
     * the data in the middle of the bin (1) or distributed on the bin
     * edges (2). The former is default and allows comparision with the existing 
     * continous data set and the latter for comparision with existing mass data set.
     */
    private int dataPointPositioning = 1;
    
    private List graphDataPoints = new ArrayList();
     
    double binWidth = 0;
    double heightUnit = 0; 
    double xOfSet = 0;
    double widthUnit = 0;
    
    /** Base shape to use for every point in this data set.
     */
    CanvassPolygon astheticTemplate = new CanvassPolygon(new GeneralPath(new Ellipse2D.Double(0,0, 10, 10)));
    
    /**
     * Colour to use as base colour for the data set, tooltips, trend lines etc.
     */
    Color dataSetColor = Color.black;
    
    /**
     * List of {@link AdvancedGraphDataSet.ThresholdValue}s associated with 
     * this data set.
     */
    List thresholdValues = new ArrayList();

	/**
	 * Instance of {@link ObjectDefaults} that should be used when instantiating 
	 * components that have defaults. This is populated when creating 
	 * {@link AdvanceGraphComponent}s and so ensures there is a consistent set of
	 * defaults throughout the Graph Component.
	 */
    ObjectDefaults defaults;
    
    /**
     * Creates a new instance of AdvancedGraphDataSet from a passed DataSet. Passed DataSet will be used to manage,
     * and will eventually be the wrapper model to GUI instance.
     */
	public  AdvancedGraphDataSet(DataSet ds, ObjectDefaults od)
    {
            // Order matters here. defaults is set first because setConnDataSet(ds, true) ends in
            // plotChart, which reads defaults. setup adds the frame before configureForDataSets
            // runs. At that point connDataSet is still the empty default, so no point objects are
            // built yet.
            try {
            	defaults = od;
                setup();
                this.setAtomicCanvassObject(true);
                configureForDataSets();
                setConnDataSet(ds, true);
                
                // setConnDataSet may have switched to the single data point graph type and set
                // this flag. Clearing it lets later setGraphType calls take effect, and the type
                // chosen during construction becomes the one in use.
                graphTypeWasChaged = false;
                
            } catch (Exception e)
            {
                e.printStackTrace(Logger.err());
            }
    }
    
    /**
     * 
     * @return Instance of {@link ObjectDefaults} for this data set. This is always
     * the <b>definative</b> source of objects defaults thoughout the  
     * Graph component.
     */
    public ObjectDefaults getDefaults()
    {
    	return defaults;
    }
    
    private void setup()
    {
    	// Hidden parts are left out of the grouping's shape, so hidden points do not enlarge its
    	// bounds.
    	this.setIncludeInvisibleDuringShapeCal(false);
        this.addNewCanvassObject(frame);
        frame.setFilled(false);
        frame.setVisibleBorder(false);
    }
    
    public List getGraphDataPoints()
    {
    	return graphDataPoints;
    }
    
    private void configureForDataSets()
    {
    	// Everything is removed and then rebuilt. Old points are destroyed first so that their
    	// shapes stop following the aesthetic template.
    	this.removeAllCanvassObjects();
    	
    	for (int i = 0; i < graphDataPoints.size(); i++)
    	{
    		GraphDataPoint gdp = (GraphDataPoint) graphDataPoints.get(i);
    		gdp.destroy();
    	}
    	
    	graphDataPoints.clear();
    	
    	this.addNewCanvassObject(frame);
    	
    	double size = 7;
    	
    	//Shrink the point markers for larger data sets
    	if (connDataSet.getDataPoints().size() > 10)
    	{
    		// Markers shrink by 0.25 for each point beyond 10. For example, 14 points give 7 - 1 =
    		// 6. From 26 points on, the size is held at the floor of 3 below.
    		size = size - (((connDataSet.getDataPoints().size()-10) * 0.25));
    	}
    	
    	if (size < 3) size = 3;
    	
    	astheticTemplate.makeSize(size, size);
    	
    	GraphDataPoint lastgdp = null;
    	
    	for (int i = 0; i < connDataSet.getDataPoints().size(); i++)
    	{
    		DataPoint dp = (DataPoint) connDataSet.getDataPoints().get(i);
    		
    		GraphDataPoint gdp = new GraphDataPoint(this, connDataSet, dp);
    		if (lastgdp != null)
    		{
    			lastgdp.setNextGDP(gdp);
    			gdp.setPreviousGDP(lastgdp);
    		}
    		graphDataPoints.add(gdp);
    		
    		// Each point owns one line (cl) and one polygon (cp) inside this grouping. The plot
    		// methods switch between them depending on the graph type.
    		this.addNewCanvassObject(gdp.cl);
    		this.addNewCanvassObject(gdp.cp);
    		
    		lastgdp = gdp;
    	}
    	
    	
    	// Threshold markers were dropped by removeAllCanvassObjects, so they are added again here.
    	for (int i = 0; i < thresholdValues.size(); i++)
        {
            ThresholdValue thv = (ThresholdValue) thresholdValues.get(i);
            this.addNewCanvassObject(thv.getMarkerShapePolygon());
        }
    	
        // The frame goes behind all point shapes, so its bounds never hide them.
        moveCanvassObjectToBackOfGrouping(frame);
    }
    
    /**
     * Returns the highest plotted Y value, ignoring values outside of the plot bounds.
     */
    public double getHighestPlottedY()
    {
        return highestPlottedY;    
    } 
    
    public AdvancedGraph getGraph()
    {
        return graph;    
    }
    
    public void setGraph(AdvancedGraph graph)
    {
        this.graph = graph;
    }
    
    public void setAstheticTemplate(CanvassPolygon astheticTemplate)
    {
    	this.astheticTemplate = astheticTemplate;
    	configureForDataSets();
    }
    
    /**
	 * Returns type of graph to show when only a single point has been plotted.
	 * @return Graph Type to use when rendering a single plot of data.
	 * @see #setSingleDataPointGraphType(int)
	 */
	public int getSingleDataPointGraphType() {
		return singleDataPointGraphType;
	}

	/**
	 * Sets Graph Type to use when rendering a single plot of data.
	 * @param singleDataPointGraphType Must be between 1 and 
	 * {@link AdvancedGraphDataSet#HIGHEST_GRAPHTYPE_CONSTANT #HIGHEST_GRAPHTYPE_CONSTANT}
	 */
	public void setSingleDataPointGraphType(int singleDataPointGraphType) {
		// Values outside 1 to HIGHEST_GRAPHTYPE_CONSTANT are ignored without any error, and the
		// previous type is kept.
		if (singleDataPointGraphType>0 && singleDataPointGraphType<=HIGHEST_GRAPHTYPE_CONSTANT)
		this.singleDataPointGraphType = singleDataPointGraphType;
	}

	public int getGraphType()
    {
        return graphType;
    }
    
    public void setGraphType(int graphType)
    {
        int oldType = this.graphType;
        
        // While the single data point conversion is active, this flag is true and any requested
        // type is ignored. This keeps the conversion in place until the data set has more than one
        // non-zero point again.
        if (!graphTypeWasChaged){
            this.graphType = graphType;
	        // Redraw if we have a graph to realign bars then redraw
	        if (graph != null)
	        {
	        	// Bars share their bin with every other bar data set on the graph. If either the
	        	// old type or the new type is a bar, the other data sets' bar positions change, so
	        	// the whole graph is redrawn. Otherwise only this data set needs replotting.
	        	if (oldType != GRAPHTYPE_BAR && graphType != GRAPHTYPE_BAR)
	        	{
	        		plotChart();
	        	} else
	        	{
	        		graph.redraw();
	        	}
	        }
        }
    }
    
    public ThresholdValue addThresholdValue(double value, int plotOnAxis)
    {
        ThresholdValue tv = new ThresholdValue(this);
        tv.setValue(value);
        tv.setPlotOnAxis(plotOnAxis);
        thresholdValues.add(tv);
        if (graph != null)
        {
            graph.redraw();
        }
        return tv;
    }
    
    public ThresholdValue addStringThresholdValue(String value, int plotOnAxis)
    {
        ThresholdValue tv = new ThresholdValue(this);
        tv.setStringValue(value);
        tv.setPlotOnAxis(plotOnAxis);
        thresholdValues.add(tv);
        // Unlike addThresholdValue, this method does not redraw the graph.
        if (graph != null)
        {
        }
        return tv;
    } 
       
    public void removeAllThresholdValues()
    {
        for (int i = 0; i < thresholdValues.size(); i++)
        {
            ThresholdValue tv = (ThresholdValue) thresholdValues.get(i);
           tv.destroy();
        }
        thresholdValues.clear();
    } 
    
    /** Get minimum value to show on the x axis (may be antity, probability number or
     * interval upper bound).
     */
    public double getMinX(){
        return minX;
    }
    
    /** Set minimum value to show on the x axis (may be antity, probability number or
     * interval upper bound). Parameter should not be less than zero if graph type
     * is set to BAR chart.
     */
    public void setMinX(double minX){
        this.minX = minX;
    }
    
    /** Get maximum value to show on the x axis (may be antity, probability number or
     * interval upper bound).
     */
    public double getMaxX(){
        return maxX;
    }
    
    /** Set maximum value to show on the x axis (may be antity, probability number or
     * interval upper bound). 
     */
    public void setMaxX(double maxX){
    	this.maxX = maxX;
    }
    
      
    
    public void setStepX(double step)
    {
    	this.stepX = step;
    }
    
    public void setStepY(double step)
    {
    	this.stepY = step;
    }
    
    
    /** Get minimum Y axis value to display on graph. Note that by default this will be zero.
     */
    public double getMinY(){
        return minY;
    }
    
    /** Set minimum value to show on the y axis.
     */
    public void setMinY(double minY){
        this.minY = minY;
    }
    
    /** Get maximum value to show on the y axis.
     */
    public double getMaxY(){
        return maxY;
    }
    
    /** Set maximum value to show on the y axis (may be antity, probability number or
     * interval upper bound). 
     */
    public void setMaxY(double maxY){
        this.maxY = maxY;
    }
    
    public int getPlotType()
    {
            return plotType;
    }
    
    /**
     * Set the plot type.
     * @param plotType the plot type.
     * @see #GRAPHPLOTTYPE_CUMULATIVE
     * @see #GRAPHPLOTTYPE_NORMAL
     */
    public void setPlotType(int plotType)
    {
    	//Re-calculate the graph bounds before redrawing
        this.plotType = plotType;
        if (graph != null){
	        this.graph.configureBounds();
	        this.graph.redraw();
        }
    }
    
    public Color getDataSetColor()
    {
        return dataSetColor;
    }
    
    public List getThresholdValues()
    {
        return thresholdValues;
    }
    
    public boolean isPlotAsContinousXScale()
    {
    	return plotAsContinousXScale;
    }
    
    public void setPlotAsContinousXScale(boolean plotAsContinousXScale)
    {
    	this.plotAsContinousXScale = plotAsContinousXScale;
    }
    
    public void setDataSetColor(Color dataSetColor)
    {
        this.dataSetColor = dataSetColor;
        astheticTemplate.setFillColour(dataSetColor);
        for (int i = 0; i < thresholdValues.size(); i++)
        {
            ThresholdValue thv = (ThresholdValue) thresholdValues.get(i);
            thv.setColour(dataSetColor);
        }
    }
    
    @Override
    public boolean isVisible()
    {
        return this.visible;    
    }
    
    @Override
    public void setVisible(boolean visible)
    {
        // This requires graph to be set. configureBounds is called so that the axis ranges can
        // take the new visibility into account.
        this.visible = visible;  
        //Re-calculate the graph bounds after flagging the data series as visible/invisible.
        this.graph.configureBounds();
    }
    
    
    
    public boolean isTreatAsLogScale() {
    	return treatAsLogScale;
    }
    
    /**
     * Set if the data should be treated as a log scale.
     * @param treatAsLogScale
     */
    public void setTreatAsLogScale(boolean treatAsLogScale) {
    	this.treatAsLogScale = treatAsLogScale;
    }
    
	public DataSet getConnDataSet() {
		return connDataSet;
	}

	public void setConnDataSet(DataSet connDataSet, boolean plot) {
		this.connDataSet = connDataSet;
        try {
            // Infinite values are scaled before any point is built from the data set. If that
            // fails, plotting still goes ahead with the data as it is.
            MathsHelper.scaleInfinities(connDataSet);
        } catch (MinervaRangeException e) {
            Logger.out().println("Graphing could not remove infinite values, so cannot render the data set");
        }
        // Points are rebuilt only on a graph; addGraphDataSet builds them when it is added.
        if (graph != null) configureForDataSets();
        
        //Switch to the single data point graph type if this data set holds a single non-zero point
        if (useDefaultGraphTypeForSingleDataPoint && connDataSet.containsXNoZeroDataPoints(1))
        {
        	if (!graphTypeWasChaged)
        	{
        		// The current type is saved before switching, so it can be restored once the data
        		// set has more than one non-zero point. This must happen before the flag is set,
        		// because setGraphType is ignored while the flag is true.
        		graphTypeBeforeConverstionForSingleDataPoint = graphType;
        		this.setGraphType(singleDataPointGraphType);
        		graphTypeWasChaged = true;
        	}
        }
        
        //Need to reset graph type back to original state if data set changes to more than 1
        if (graphTypeWasChaged && useDefaultGraphTypeForSingleDataPoint && !connDataSet.containsXNoZeroDataPoints(1))
        {
    		// graphTypeWasChaged is still true here, so the setGraphType call below changes
    		// nothing. This direct assignment is what restores the type. Any redraw comes from the
    		// plotChart that follows, when plot is true.
    		this.graphType = graphTypeBeforeConverstionForSingleDataPoint;
    		this.setGraphType(graphTypeBeforeConverstionForSingleDataPoint);
    		graphTypeWasChaged = false;
        }
		if (plot)
		{
			plotChart();
		}
	}
	
	/**
	 * Flags that the graph types have been changed for this data set.
	 * @param changed true if the graph type has been changed for this data set.
	 */
	public void setGraphTypeChanged(boolean changed){
		this.graphTypeWasChaged = changed;
	}

	public void refreshGraphTypesFromDataSet() {
		
        //Check for this data set containing a single point,
        //and if so change graph type to default and set flag accordingly
        if (useDefaultGraphTypeForSingleDataPoint && connDataSet.containsXNoZeroDataPoints(1))
        {
        	if (!graphTypeWasChaged)
        	{
        		graphTypeBeforeConverstionForSingleDataPoint = graphType;
        		this.setGraphType(singleDataPointGraphType);
        		this.graphTypeWasChaged = true;
        	}
        }
        
        //Need to reset graph type back to original state if data set changes to
        //more than 1 non-zero point and set flag accordingly
        if (graphTypeWasChaged && useDefaultGraphTypeForSingleDataPoint && !connDataSet.containsXNoZeroDataPoints(1)){
    		// As in setConnDataSet, the assignment does the restore, because setGraphType is
    		// ignored while the flag is still true.
    		this.graphType = graphTypeBeforeConverstionForSingleDataPoint;
    		this.setGraphType(graphTypeBeforeConverstionForSingleDataPoint);
    		graphTypeWasChaged = false;
        }
        plotChart();
		
	}

	public int getDataPointPositioning() {
		return dataPointPositioning;
	}

	public void setDataPointPositioning(int dataPointPositioning) {
		this.dataPointPositioning = dataPointPositioning;
	}

	public CanvassPolygon getAstheticTemplate() {
		return astheticTemplate;
	}

	public String thresholdValuesToHTMLString() {
		String returnValue = "";
		for (int i = 0; i < thresholdValues.size(); i++){
        	if (i != 0){
        		//Not the first threshold value so line break required.
        		returnValue += "\n";
        	}
            AdvancedGraphDataSet.ThresholdValue thv = (AdvancedGraphDataSet.ThresholdValue) thresholdValues.get(i);
            returnValue += thv.toHTMLString(false);
        }
		
		return returnValue;
	}

	
	public void plotChart()
    {
        // While the "histogram_graph_only" default is true, and that is its default value, every
        // plot forces the histogram type. This overrides whatever setGraphType chose.
        if (defaults.getDefaultValueAsBoolean("histogram_graph_only", true)){	
            this.graphType = AdvancedGraphDataSet.GRAPHTYPE_HISTOGRAM;
        }
        
        boolean foundFirstPlottedY = false;
        
        this.highestPlottedY = 0.00;
        
        java.awt.geom.Rectangle2D rec2 = frame.getShape().getBounds2D();
        frame.setShape(new java.awt.geom.Rectangle2D.Double(0, 0, width, height));
        double xRange = maxX - minX;
        
        // With positioning 2, points sit on bin edges, so there is one bin fewer than the x range.
        // For example, with width 500, minX 0 and maxX 5: positioning 1 gives binWidth 100, and
        // positioning 2 gives 500 / 4 = 125.
        if (dataPointPositioning == 2){
        	//Need to ensure that data points that are exactly on the border between bars are
        	//alternated between bars, hence minus one from the xRange.
        	this.binWidth = width / (xRange-1) ;
        	xRange = xRange - 1;
        } else {
        	this.binWidth = width / xRange ;
        }
        
        // widthUnit converts x values to pixels for the continuous scale. It always uses the full
        // range, for example 500 / 5 = 100 pixels per unit.
        this.widthUnit = width / (maxX - minX);
        
        int base = (int) minX;
        // This shifts the plot left by the fractional part of minX times xRange. For example, minX
        // 2.5 and xRange 5 give an offset of -2.5.
        this.xOfSet = -(xRange * (minX - base));
        if (dataPointPositioning == 1 && this.graphType != AdvancedGraphDataSet.GRAPHTYPE_BAR && this.graphType != AdvancedGraphDataSet.GRAPHTYPE_HISTOGRAM)
        {
            // Line, area and scatter points are centred in their bin, so they move half a bin
            // right. Bars and histograms start at the bin's left edge.
            xOfSet += binWidth * 0.5;
        }
    // This is pixels per y unit. For example, height 500, minY 0 and maxY 10 give 50.
    this.heightUnit = height /(maxY - minY);
        
        int NumberOfbarCharts = 0;
        int position = 0;
        // position becomes the number of bar data sets listed before this one, and
        // NumberOfbarCharts counts all of them. Each bar set then takes its own slice of the
        // shared bin. With no graph attached, both stay 0.
        if (graph != null)
        {
//this graph's position amoungst all graphs in collective set
            for (int i = 0; i < graph.getGraphDataSets().size(); i++)
            {
                AdvancedGraphDataSet agds = (AdvancedGraphDataSet) graph.getGraphDataSets().get(i);
                                
                if (agds.equals(this))
                {
                position = NumberOfbarCharts;
                }
                
                
                if (agds.getGraphType() == AdvancedGraphDataSet.GRAPHTYPE_BAR)
                {
                NumberOfbarCharts++;
                }
            }  
        }
        double sum = 0;
        double highest = 0;
        
        for (int i = 0; i < graphDataPoints.size(); i++)
        {
            GraphDataPoint gdp = (GraphDataPoint) graphDataPoints.get(i);
            // Values are derived again on every plot, because plot() divides the stored value by
            // sum. Reusing the stored value would divide it a second time.
            double value = gdp.getDerivedValue();
            gdp.setValue(value);
            
            if (value > highest)
            {
                highest = value;
            }
            
            sum+= value;
            

        }
        
        // In cumulative mode every value is divided by the largest cumulative value, so the top of
        // the curve is 1. For example, running totals 2, 5 and 10 plot as 0.2, 0.5 and 1. In
        // normal mode the values are divided by 1 and so stay unchanged.
        if (this.getPlotType() == AdvancedGraphDataSet.GRAPHPLOTTYPE_CUMULATIVE)
        {
            sum = highest;
        } else
        {
            sum = 1;
            
        }
        
        for (int i = 0; i < graphDataPoints.size(); i++)
        {
            GraphDataPoint gdp = (GraphDataPoint) graphDataPoints.get(i);
            gdp.setSharedWithXBarCharts(NumberOfbarCharts);
            gdp.setPositionInSharedAxis(position);
            boolean plotted = gdp.plot(frame.getX(), frame.getX() + frame.getWidth(), sum);
            
            if (plotted)
            {
            	// highestPlottedY only counts points that plot() reports as visible. If no point
            	// is visible it stays 0.
            	if (!foundFirstPlottedY){
            		this.highestPlottedY = gdp.getValue();
            		foundFirstPlottedY = true;
            	} else {
            		this.highestPlottedY = Math.max(gdp.getValue(), this.highestPlottedY);
            	}
            }
        }
        
        for (int i = 0; i < thresholdValues.size(); i++)
        {
            ThresholdValue tv = (AdvancedGraphDataSet.ThresholdValue) thresholdValues.get(i);
            tv.plot();
        }    
	    
	    // The frame has just been reset to the fixed width and height, so every point is laid out
	    // in that unscaled space. Reshaping to the bounds captured before the reset scales
	    // everything back to the grouping's current on-screen size.
	    this.reshape(rec2);
    }
    
    /**
     * This is one plotted point. Its neighbours are kept both as model points (nextDP/previousDP)
     * and as plotted points (nextGDP/previousGDP). The model neighbours are set from the list
     * order in the constructor. The plotted neighbours are linked later by configureForDataSets.
     */
    private class GraphDataPoint
    {
        int sharedWithXBarCharts = 0;
        int positionInSharedAxis = 0;
        AdvancedGraphDataSet connGDS;
        
        CanvassLine cl = new CanvassLine(new java.awt.geom.Line2D.Double(0, 0, 10, 10));
        CanvassPolygon cp = new CanvassPolygon(new GeneralPath());
        int orderPosition = 0;
        DataSet ds;
        DataPoint dp;
        double value = 0;
        
        DataPoint nextDP;
        GraphDataPoint nextGDP;
        
        DataPoint previousDP;
        GraphDataPoint previousGDP;
        
        double startX = 0;
        double endX = 0;
        
        double startY = 0;
        double endY = 0;
        
        public GraphDataPoint(AdvancedGraphDataSet connGDS, DataSet ds, DataPoint dp)
        {
            try {
	            this.ds = ds;
	            this.connGDS = connGDS;
	            this.dp = dp;
	            deriviveOrderPosition();
	            if (dp != null){
	            	value = deriveValue(dp, orderPosition);
	            } else {
	            	cl.setTooltipText("Null data Point");
	            	cp.setTooltipText("Null data Point");
	            }
	            
	            cl.linkAstheticsToCanvassObject(this.connGDS.getAstheticTemplate());
	            cp.linkAstheticsToCanvassObject(this.connGDS.getAstheticTemplate());
	        
	            List dps = ds.getDataPoints();
	            // The last point gets no nextDP and the first gets no previousDP. Several plot
	            // paths treat a null nextDP as "end of series".
	            if (orderPosition + 1 <  dps.size())
		        {
	            	nextDP = (DataPoint) dps.get(orderPosition +1);
		        }
	            if (orderPosition > 0)
		        {
	            	previousDP = (DataPoint) dps.get(orderPosition -1);
		        }
	        } catch (Exception e){
	        	e.printStackTrace(Logger.err());
	        }
        }
        
        public int getPositionInSharedAxis() {
            return positionInSharedAxis;
        }

        public void setPositionInSharedAxis(int positionInSharedAxis) {
            this.positionInSharedAxis = positionInSharedAxis;
        }

        public int getSharedWithXBarCharts() {
            return sharedWithXBarCharts;
        }

        public void setSharedWithXBarCharts(int sharedWithXBarCharts) {
            this.sharedWithXBarCharts = sharedWithXBarCharts;
        }
        
        private int deriviveOrderPosition()
        {
            // The position comes from indexOf. If the same point appears twice in the list, both
            // copies get the index of the first one.
            orderPosition = ds.getDataPoints().indexOf(dp);
            return orderPosition;
        }
        
        public void setValue(double val)
        {
            value = val;
        }
        
        public double getValue()
        {
            return value;
        }
        
        public double getDerivedValue()
        {
        	return deriveValue(dp, orderPosition);
        }
        
        private double deriveValue(DataPoint selDP, int orderPosition)
        {
            double returnValue = 0;
                        
            if (connGDS.getPlotType() == AdvancedGraphDataSet.GRAPHPLOTTYPE_NORMAL)
            {
                if (connGDS.isPlotAsContinousXScale()){
                    returnValue = selDP.getAdjustedValue();
                } else {
                    returnValue = selDP.getValue();
                }
            } else if (connGDS.getPlotType() == AdvancedGraphDataSet.GRAPHPLOTTYPE_CUMULATIVE) {
                if (connGDS.isPlotAsContinousXScale()){
                    // The running total starts at the index of a point equal to minX. The end of
                    // the range is this point's position.
                    returnValue = connGDS.getConnDataSet().getTotalAdjustedForProbabilityMass(connGDS.getConnDataSet().getDataPoints().indexOf(new DataPoint(connGDS.getMinX())), orderPosition);
                } else {
                    returnValue = connGDS.getConnDataSet().getTotal(connGDS.getConnDataSet().getDataPoints().indexOf(new DataPoint(connGDS.getMinX())), orderPosition);
                }
            }
            return returnValue;
        }
        
        public void setNextGDP(GraphDataPoint gdp)
		{
			nextGDP = gdp;
		}
		
        public void setPreviousGDP(GraphDataPoint gdp)
		{
			previousGDP = gdp;
		}
		
        public GraphDataPoint getNextGDP()
		{
			return nextGDP;
		}
		
        public GraphDataPoint getPreviousGDP()
		{
			return previousGDP;
		}
		
		public boolean isLast()
		{
			return nextGDP == null;
		}
		
		public boolean isFirst()
		{
			return previousGDP == null;
		}
		
		
		
		public boolean nextDataPointZeroMass()
		{
			if (!isLast()){
				return nextGDP.getValue() == 0;
			}
			
			return false;
		}
		
		public boolean previousDataPointZeroMass()
		{
			if (!isFirst()){
				return previousGDP.getValue() == 0;
			}
			
			return false;
		}

        
        protected boolean plot(double left, double right, double sum)
        {   
        	boolean visibleOnScreen = true;

        	// On the category scale, points whose index lies outside minX..maxX are hidden. On the
        	// continuous scale they are still laid out and cropped later.
        	if (!validWithInPlotBounds() && !connGDS.isPlotAsContinousXScale()){
        		
                this.cp.setVisible(false);
                this.cl.setVisible(false);
                visibleOnScreen = false;
        		
        	} else if (dp != null){

        		if (connGDS.isPlotAsContinousXScale())
        		{
        			if (AdvancedGraphDataSet.this.graphType == GRAPHTYPE_HISTOGRAM)
        			{
        				//Turn start X into the lower bound of each bin
        				startX = (getLowerBound(dp, this.orderPosition) * widthUnit);
        			} else {
        				// On the continuous scale, a point next to an empty neighbour, or at
        				// either end of the series, starts on a bin edge instead of the midpoint.
        				// If both neighbours are empty, it falls back to the midpoint.
        				boolean shouldStartXLBound = previousDataPointZeroMass() || isFirst();
        				boolean shouldStartXUBound = nextDataPointZeroMass() || isLast();
        				if (previousDataPointZeroMass() && nextDataPointZeroMass()){
        					//Data point previous and next to this point are Nothing, so just allow the x boundaries to be defaulted to centre of bin
        					shouldStartXUBound = false;
        					shouldStartXLBound = false;
        				}
        				
        				if (shouldStartXUBound){
        					startX =((getUpperBound(dp, this.orderPosition) - connGDS.getMinX()) * widthUnit);
        				} else if (shouldStartXLBound){
        					startX =((getLowerBound(dp, this.orderPosition) - connGDS.getMinX()) * widthUnit);
        				} else {
        					startX =((getMidPoint(dp, this.orderPosition) - connGDS.getMinX()) * widthUnit);
        				}
        			}
            } else {
                // On the category scale, x comes from the index. For example, index 3, minX 0,
                // binWidth 100 and xOfSet 50 give 350.
                startX = xOfSet + ((this.orderPosition - connGDS.getMinX()) * binWidth);
            } 
            // The value is normalised in place, so it is only valid until plotChart derives it
            // again.
            value = value/sum;
            
            List tooltips = new ArrayList();

			//Create a number formatter with the required mask
			DecimalFormat df = new DecimalFormat(connGDS.graph.getTooltipNumberFormatterMask(), new DecimalFormatSymbols(Locale.ROOT));
			df.setGroupingUsed(false);
			String formattedValueString = "Not Available";
			if (!Double.isNaN(value)){
				// The formatted text is parsed back into a Double, so the tooltip shows Double's
				// own form of the rounded number. The mask must produce text that Double can
				// parse.
				formattedValueString = new Double(df.format(value)).toString();
			}
			
            
            tooltips.add(dp.getLabel() +" (" + formattedValueString +")");
            tooltips.addAll(connGDS.getTooltipText());

            cl.setTooltipText(tooltips, true);
            cp.setTooltipText(tooltips, true);
            
            if (connGDS.isPlotAsContinousXScale())
            {
            	if (AdvancedGraphDataSet.this.graphType == GRAPHTYPE_HISTOGRAM)
    			{
            		endX = (getUpperBound(dp, this.orderPosition) * widthUnit);
    			} else {
    				// The segment's right end is chosen on the same rules as startX, but using the
    				// next point's bin. An empty point ends on the lower edge of the next bin. If
    				// the point after next is also empty, the midpoint is used.
    				boolean isNextLast = !isLast() && getNextGDP().isLast();
	                //Data point before an empty one ends on the lower bound of the next bin
	                boolean shouldEndXLBound = (value == 0);
	                boolean shouldEndXUBound = (!isLast() && nextGDP.nextDataPointZeroMass()) || isNextLast;
	                
	                //If the next data point is empty as well, default to the mid point
	                if ((value == 0 && !isLast() && getNextGDP().nextDataPointZeroMass())){
	                	shouldEndXLBound = false;
	                	shouldEndXUBound = false;
	                }
	                
	                if (shouldEndXUBound){
	                	endX = (nextGDP.getUpperBound(nextDP, this.orderPosition+1) - connGDS.getMinX()) * widthUnit;
	                } else if (shouldEndXLBound){
	                	endX = ((isLast() ? this : nextGDP).getLowerBound(nextDP, this.orderPosition+1) - connGDS.getMinX()) * widthUnit;
	                } else {
	                    endX = (getMidPoint(nextDP, this.orderPosition+1) - connGDS.getMinX()) * widthUnit;
	                }
    			}
            } else {
            	endX = startX + binWidth;
            }
            
            //Ensure a minimal width
            if (endX - startX < 0.00005)
            { 
                endX = startX + 0.00005;

            }
            
            // Screen y grows downwards. For example, value 4 with minY 0 and heightUnit 50 gives
            // 500 - 200 = 300. Rounding to 2 decimal places keeps equal values on exactly the same
            // pixel row.
            startY = height - (value - minY) * heightUnit;
            startY = MathsHelper.roundDouble(startY, 2);//Ensure that start Y is capped to 2 dp, to stop horizontal lines being sloped
            
            if (nextDP != null){
                // The next value is divided by the same sum as this one so that the segment's two
                // ends use the same scale. The last point gets endY 0.
                double nextDPValue = deriveValue(nextDP, this.orderPosition+1)/sum;
                endY = height - (nextDPValue - minY) * heightUnit;
            } else {
                endY = 0;
            }
            
            switch (connGDS.graphType)
            {
                case GRAPHTYPE_LINE : 
                    plotAsLineChart();
                break;

                case GRAPHTYPE_BAR : 
					plotAsBarChart();
				break;

                case GRAPHTYPE_AREA :
					plotAsAreaChart();
                break; 
                    
                case GRAPHTYPE_SCATTERPLOT :
                    plotAsScatterPlotChart();
                break;
                
                case GRAPHTYPE_HISTOGRAM:
                	plotAsHistogram();
                	break;
                    
            }
            
			cl.cropToBoundary(frame.getShape());

				// If the next point is zero, no line is drawn into it, and an area point also
				// hides its fill.
				if (!isLast() && nextDP.getValue() == 0){
					cl.setVisible(false);
					if (graphType != AdvancedGraphDataSet.GRAPHTYPE_BAR && graphType != AdvancedGraphDataSet.GRAPHTYPE_HISTOGRAM){
						visibleOnScreen = false;
					}
					
					//Need to hide the point if the next point plotted is zero.
					if (graphType == AdvancedGraphDataSet.GRAPHTYPE_AREA){ 
						cp.setVisible(false);
					}
					
				}
				
				
                            
                            if (dp.getValue() == 0){
                            	cl.setVisible(false);
								cp.setVisible(false);
								visibleOnScreen = false;
                            }
                            
                            boolean isVisible = false;
                            
                            // Segments narrower than 0.0001 are treated as vertical mass lines.
                            // They count as visible if their x lies within left..right inclusive.
                            // Wider shapes only need to overlap the range.
                            if (Math.abs(endX - startX) < 0.0001){
                            	//Catering for values that just have vertical line rendering i.e. mass points with no thickness 
                            	isVisible = startX >= left && startX <= right;
                            } else { 
                            	isVisible = startX < right && endX > left;
                            }
                            
                            if (!isVisible)
                            {
                                cp.setVisible(false);
                                cl.setVisible(false);
                                visibleOnScreen = false;
                            }   
        	} else {
        		//Value is null
        		cp.setVisible(false);
                cl.setVisible(false);
                visibleOnScreen = false;
        	}   
            return visibleOnScreen;
        }
        
        private double getMidPoint(DataPoint myDp, int orderPosition){
        	double returnValue = 0;
            if (myDp instanceof IntervalDataPoint){
            	IntervalDataPoint myIntervalDp = (IntervalDataPoint) myDp;
            	returnValue = myIntervalDp.getMidPoint();
            } else if (myDp instanceof AbsoluteDataPoint){
            	AbsoluteDataPoint myAbsDP = (AbsoluteDataPoint) myDp;
            	returnValue = myAbsDP.getAbsoluteValue();
            } else {
            	// Plain points use their index as the bin. Index 2 spans 2..3, with a midpoint of
            	// 2.5.
            	returnValue = orderPosition + 0.5;
            }
            
            // A value of 0 is left as 0 instead of taking its log.
            if (connGDS.isTreatAsLogScale() && returnValue != 0){
            	returnValue = MathsHelper.log10(returnValue);
            }
            
            return returnValue;
        }
        
        private double getLowerBound(DataPoint myDp, int orderPosition){
        	double returnValue = 0;
            if (myDp instanceof IntervalDataPoint){
            	IntervalDataPoint myIntervalDp = (IntervalDataPoint) myDp;
            	returnValue = myIntervalDp.getIntervalLowerBound();
            } else if (myDp instanceof AbsoluteDataPoint){
            	double midPoint = getMidPoint(myDp, orderPosition);
            	// An absolute point's lower edge is halfway towards the previous point's midpoint.
            	// For example, midpoint 10 with the previous one at 6 gives 8. The first point
            	// mirrors the gap to the next point, and a lone point uses its midpoint.
            	if (previousDP != null){
            		returnValue = (getMidPoint(previousDP, orderPosition -1) - midPoint) * 0.5 + midPoint;
            	} else if (nextDP != null){
            		returnValue = midPoint - (getMidPoint(nextDP, orderPosition +1) - midPoint) * 0.5;
            	} else {
            		returnValue = midPoint;
            	}
            } else {
            	returnValue = (double) orderPosition;
            }
            
            if (connGDS.isTreatAsLogScale() && returnValue != 0){
            	returnValue = MathsHelper.log10(returnValue);
            }
            
            return returnValue;
        }
        
        private double getUpperBound(DataPoint myDp, int orderPosition){
        	double returnValue = 0;
            if (myDp instanceof IntervalDataPoint){
            	IntervalDataPoint myIntervalDp = (IntervalDataPoint) myDp;
            	returnValue = myIntervalDp.getIntervalUpperBound();
            } else if (myDp instanceof AbsoluteDataPoint){
            	double midPoint = getMidPoint(myDp, orderPosition);
            	// The upper edge is halfway towards the next point's midpoint. For example, 10 and
            	// 14 give 12. The last point mirrors the gap to the previous point.
            	if (nextDP != null){
            		returnValue = (getMidPoint(nextDP, orderPosition +1) - midPoint) * 0.5 + midPoint;
            	} else if (previousDP != null){
            		returnValue = midPoint + (midPoint - getMidPoint(previousDP, orderPosition -1)) * 0.5;
            	} else {
            		returnValue = midPoint;
            	}
            } else {
            	returnValue = (double) orderPosition + 1;
            }
            
            if (connGDS.isTreatAsLogScale() && returnValue != 0){
            	returnValue = MathsHelper.log10(returnValue);
            }
            
            return returnValue;
        }
        
        private void plotAsLineChart()
        {
        	if (nextDP != null) {
				cp.setVisible(true);
				cl.setVisible(true);

				GridLine borderStyle = new GridLine(connGDS.getDataSetColor(), 3);
				cl.setBorderStyle(borderStyle);
				cl.getVisibleBorder();
				
				//If not much changes in the Y value, ensure a line still gets plotted, by rendering a negative line upwards of this point.
				double lineHeight = Math.abs(endY - startY);
				// A flat segment at a value of zero gets a height of 1 pixel, so that the line is
				// still drawn.
				if (lineHeight < 0.000001 && Math.abs(value) <  0.00000001){
					double minHeight = 1;
					if (startY > endY) {
						endY = startY - minHeight;
					} else {
						endY = startY + minHeight;
					}
				}

				java.awt.geom.Line2D.Double newLine = new java.awt.geom.Line2D.Double(
						startX, startY, endX, endY);

				cl.setShape(newLine);
				
			} else {
				//Last point, so only the point itself is shown
				cp.setVisible(true);
				cl.setVisible(false);
			}            
        }

        private void plotAsBarChart()
        {
        	cl.getBorderStyle().setColour(Color.black);
            cl.setVisible(false);
            cp.setVisible(true);
            cp.setLockSize(false);
            
            cl.getBorderStyle().setColour(dataSetColor);
            cp.getBorderStyle().setColour(dataSetColor);
            
            double actualWidth = 0;
            double shiftedStartX = 0;
            
            if (connGDS.isPlotAsContinousXScale()){
            	// The bar spans this point's own bin. Interval points ignore the position.
            	double lowerBound = getLowerBound(dp, orderPosition);
                startX = (lowerBound - connGDS.getMinX()) * widthUnit;
                
                double upperBoud = getUpperBound(dp, orderPosition);
                endX = (upperBoud - connGDS.getMinX()) * widthUnit;
                
                actualWidth = endX - startX;
                shiftedStartX = startX;
            } else {
                // The bin is split between all bar data sets. For example, a 100 pixel bin with 2
                // bar sets and position 1 gives a 50 pixel bar starting 50 pixels in.
                actualWidth = (endX - startX) / sharedWithXBarCharts ;
                shiftedStartX = startX + (positionInSharedAxis * actualWidth);
            }
                    
            //Ensure a minimal width
            if (actualWidth < 0.00005)
            {
                actualWidth = 0.00005;
                // The last point's sliver is moved left by its own width so that it does not start
                // past the right edge.
                if (orderPosition == AdvancedGraphDataSet.this.connDataSet.size()-1) shiftedStartX = shiftedStartX - actualWidth;
            }

			java.awt.geom.Rectangle2D.Double rec = new java.awt.geom.Rectangle2D.Double(
					shiftedStartX, startY, actualWidth, height - startY);
            
			//Ensures Shape is a GeneralPath, which just happens to be of type Rectangle
			GeneralPath newGP = new GeneralPath(rec);
			cp.setShape(newGP);
			cp.cropToBoundary(frame.getShape());
        }
        
        private void plotAsHistogram()
        {
        	cl.getBorderStyle().setColour(Color.black);
            cl.setVisible(false);
            cp.setVisible(true);
            cp.setLockSize(false);
            
            cl.getBorderStyle().setColour(dataSetColor);
            cp.getBorderStyle().setColour(dataSetColor);
            
            double actualWidth = 0;
            
            if (connGDS.isPlotAsContinousXScale()){
            	double lowerBound = getLowerBound(dp, orderPosition);
                startX = (lowerBound - connGDS.getMinX()) * widthUnit;
                
                double upperBoud = getUpperBound(dp, orderPosition);
                endX = (upperBoud - connGDS.getMinX()) * widthUnit;
                
                actualWidth = endX - startX;
            } else {
                actualWidth = binWidth;
            }
                    
            //Ensure a minimal width
            if (actualWidth < 0.00005)
            {
                actualWidth = 0.00005;
                if (orderPosition == AdvancedGraphDataSet.this.connDataSet.size()-1) startX = startX - actualWidth;
            }

            // The rectangle is built from y 0 upwards with the bar's height. It is then mirrored
            // and moved down by height, so its base sits on the bottom of the frame.
            double actualHeight = height- startY; 
            startY = 0;
            
			java.awt.geom.Rectangle2D.Double rec = new java.awt.geom.Rectangle2D.Double(
					startX, startY, actualWidth, actualHeight);
			//Flip the graphic to the correct orientation
			cp.setShape(new Path2D.Double(rec, AffineTransform.getScaleInstance(1, -1)));
			//Move down the bottom of the graph, as positive y, is down.
			cp.setShape(new Path2D.Double(cp.getShape().getBounds2D(), AffineTransform.getTranslateInstance(0, height)));
			
			cp.cropToBoundary(frame.getShape());
        }
        
        private void plotAsScatterPlotChart()
        {
            cl.setVisible(false);
            cp.setVisible(true); 
            cp.setLockSize(true);
            configurePolygonAsPointMarker(true);
        }

        private void plotAsAreaChart()
        {
        	if (nextDP != null) {
				cp.setVisible(true);
				cl.setVisible(true);

				configurePolygonAsPointMarker(false);

				cl.getBorderStyle().setColour(dataSetColor);
				cp.getBorderStyle().setColour(dataSetColor);

				// If not much changes in the Y value, ensure a line still gets
				// plotted, by rendering a negative line upwards of this point.
				double lineHeight = Math.abs(endY - startY);
				if (lineHeight < 0.000001 && Math.abs(value) < 0.00000001) {
					double minHeight = 1;
					if (startY > endY) {
						endY = startY - minHeight;
					} else {
						endY = startY + minHeight;
					}
				}

				java.awt.geom.Line2D.Double newLine = new java.awt.geom.Line2D.Double(
						startX, startY, endX, endY);

				cl.setShape(newLine);

				GeneralPath gp = new GeneralPath();

				// generate the polygon,
				// Draw point to the base of the chart, so there are no gaps
				gp.moveTo((float) startX, (float) height);
				gp.lineTo((float) startX, (float) startY);

				// Ensure a minimal width
				if (endX - startX < 0.00005) {

					endX = startX + 0.00005;

				}

				// Now to top end point of the plotted point
				gp.lineTo((float) endX, (float) endY);

				// Lower end point of plotted point
				gp.lineTo((float) endX, (float) height);

				// Complete the shape
				gp.closePath();
				cp.setShape(gp);
				cp.cropToBoundary(frame.getShape());

			}  else {
				//Last point, nothing to join to
				cl.setVisible(false);
				cp.setVisible(false);
			}
        }
        
        private void configurePolygonAsPointMarker(boolean asPointMarker)
        {
            if (asPointMarker)
            {
                cp.linkAstheticsToCanvassObject(connGDS.getAstheticTemplate());
                // This colours the shared template's border, so the change reaches every object
                // linked to it.
                connGDS.getAstheticTemplate().getBorderStyle().setColour(Color.black);
                GeneralPath gp = (GeneralPath) connGDS.getAstheticTemplate().getShape();
                // The template shape is cloned so that moving this marker does not move the
                // template or any other marker.
                GeneralPath newGP = (GeneralPath) gp.clone();
                cp.setIncludeWhenDeterminingGroupOutline(false);
                cp.setShape(newGP);
                cp.setFilled(true);
                
                //Set the transparency of the data point, so it renders over the grid lines of the graph
                cp.setTransparancy(0.5f);
                
                cp.setLockSize(true);
                
                // This centres the marker on (startX, startY).
                cp.moveToPosition(startX - (newGP.getBounds2D().getWidth() *0.5), startY
						- (newGP.getBounds2D().getHeight() * 0.5));
                
                connGDS.moveCanvassObjectToFrontOfGrouping(cp);
                
                GeneralPath genP = (GeneralPath) cp.getShape();
                // Markers are cropped to the frame only when they lie entirely outside it. Markers
                // that overlap the edge are left whole.
                if (!genP.intersects(frame.getShape().getBounds2D())){
                	cp.cropToBoundary(frame.getShape());
                }

            }
            else {
                cp.setIncludeWhenDeterminingGroupOutline(true);
                cp.setLockSize(false);
                cp.setTransparancy(connGDS.astheticTemplate.getTransparancy());
            }
        }
        
        public void destroy()
        {
        	cl.unlinkAsthestics();
            cp.unlinkAsthestics();
        }
        
        private boolean validWithInPlotBounds()
        {
        	// The index, not the x value, is compared with minX and maxX. Index 6 with maxX 5 is
        	// out of bounds.
        	if (this.orderPosition < connGDS.minX || this.orderPosition > connGDS.maxX){
        		return false;
        	}
        	
        	return true;
        }
        
	    /**
	     * This returns dp's value unchanged: range * y / range = y. The only exception is when
	     * startX equals endX, where 0/0 gives NaN.
	     */
	    public double convertPointValue(DataPoint dp, double startX, double endX){
	        double range = endX - startX;
	        double yValue = dp.getValue();
	        
	        double pX = range * yValue;
	        
	        return pX / range;
	        
	    }
    }
    
    
    /**
     * This returns the first threshold with an equal name, or null if there is none.
     */
    public ThresholdValue getThresholdValueByName(String name)
    {
    	for (int i = 0; i < thresholdValues.size(); i++)
        {
            ThresholdValue thv = (ThresholdValue) thresholdValues.get(i);
            if (thv.getName().equals(name))
            {
            	return (ThresholdValue) thresholdValues.get(i);
            }
        }
    	
    	return null;
    }
    
    /**
     * This is a marker line drawn at a value on one axis. It can be read as a percentile of the
     * data set. Its line is added to the owning grouping as soon as it is created.
     */
    public class ThresholdValue
    {
        public static final int PLOT_ON_X_AXIS = 0;
        public static final int PLOT_ON_Y_AXIS = 1;
        
        String name = "";
        boolean visible = true;
        boolean userEditableValue = false;
        AdvancedGraphDataSet connAGDS = null;
        CanvassLine markerShapeLine = new CanvassLine(new java.awt.geom.Line2D.Double(0, 0, 10, 10));
        double value = 0;
        String stringValue = null;
        boolean treatAsPercentile = false;
        double derivedValue = 0;

        /** If the threshold value is a percentile this is the value derived from this percentile.
         */
        double percentileValue = 0;
        
        int plotOnAxis = PLOT_ON_X_AXIS;
    
        public ThresholdValue(AdvancedGraphDataSet agds)
        {
            connAGDS = agds;
            markerShapeLine.setTransparancy(0.1f);
            markerShapeLine.getBorderStyle().setLineStyle(java.awt.BasicStroke.CAP_SQUARE);
            connAGDS.addNewCanvassObject(markerShapeLine); 
        }
                           
        public void plot()
        {
            markerShapeLine.setVisible(false);
            
            if (visible)
            {
                derivedValue = deriveValue();
                
                // yvalue uses the shared static height, because the local height declared below
                // shadows it only from that point on. The x position is in continuous-scale units;
                // for example, a value of 2 with minX 0 and widthUnit 100 gives 200.
                double yvalue = height - (derivedValue - minY) * heightUnit;
                double xValue = widthUnit * (derivedValue - connAGDS.getMinX());  
                
                double xPos = frame.getX();
                double width = frame.getWidth();
                double yPos = frame.getY();
                double height = frame.getHeight();
                
                // The line is only shown when its value lies inside the axis range. Otherwise it
                // stays hidden from the line above.
                if (plotOnAxis == PLOT_ON_Y_AXIS && derivedValue >= connAGDS.getMinY() && derivedValue <= connAGDS.getMaxY())
                {
                    markerShapeLine.setVisible(true);
                    markerShapeLine.shiftPosition(xPos, yvalue, xPos + width, yvalue);
                }

                if (plotOnAxis == PLOT_ON_X_AXIS && derivedValue >= connAGDS.getMinX() && derivedValue <= connAGDS.getMaxX())
                {
                    GridLine borderStyle = new GridLine(dataSetColor, 2);
					markerShapeLine.setBorderStyle(borderStyle);
                    markerShapeLine.getBorderStyle().setLineStyle(java.awt.BasicStroke.CAP_SQUARE);
                    markerShapeLine.setVisible(true);
                    markerShapeLine.shiftPosition(xValue, yPos, xValue, yPos + height);    
                }
                
                setupTooltip();
            }
        }
        
        private void setupTooltip(){
        	if (AdvancedGraphDataSet.this.graph != null){
        		 String formattedValueString = TextHelper.formatDecimalUsingMask(AdvancedGraphDataSet.this.graph.getTooltipNumberFormatterMask(), value);
        		 markerShapeLine.setTooltipText(getName() +" (" + formattedValueString + ")");
        		 if (treatAsPercentile){
        			 String formattedDerivedValueString = TextHelper.formatDecimalUsingMask(AdvancedGraphDataSet.this.graph.getTooltipNumberFormatterMask(),percentileValue);
        			 markerShapeLine.setTooltipText("Value: " + formattedDerivedValueString, false);
        		 }
        	}
        }
              
        private double deriveValue()
        {
            double returnValue = value;
            
            try {
	            // Percentiles only apply from 0 to 100. Outside that range the raw value is used
	            // as the position.
	            if (treatAsPercentile && returnValue >= 0 && returnValue <=100){
	            	percentileValue = MathsHelper.percentile(returnValue, connDataSet);
		            if (!plotAsContinousXScale){
		            	returnValue = AdvancedGraph.getValueOfPointInDataSet(percentileValue, connDataSet);
		            } else {
		            	returnValue = percentileValue;
		            }
	            }
	            
	            // On the category scale, a raw x value is mapped to the position of the matching
	            // point. If either lookup throws, the value reached so far is used.
	            if (!connAGDS.plotAsContinousXScale && plotOnAxis == PLOT_ON_X_AXIS && !treatAsPercentile)
	            {
	                DataSet ds = connAGDS.getConnDataSet();
	                
	                returnValue=AdvancedGraph.getValueOfPointInDataSet(returnValue, ds);
	            }
            
            } catch (MinervaIndexException e){
            	
            } catch (MinervaRangeException e){
            	
            }
            
            return returnValue;
        }
        
        public CanvassLine getMarkerShapePolygon()
        {
            return markerShapeLine;
        }

		public boolean isTreatAsPercentile() {
			return treatAsPercentile;
		}

		public void setTreatAsPercentile(boolean treatAsPercentile) {
			this.treatAsPercentile = treatAsPercentile;
			
            try {			
            	// percentileValue is only worked out again when the flag is on and the value is
            	// from 0 to 100. Otherwise it keeps its earlier result.
            	if (this.treatAsPercentile && value >= 0 && value <= 100){
            		percentileValue = MathsHelper.percentile(value, connDataSet);
            	}
            } catch (MinervaIndexException e){
            	
            } catch (MinervaRangeException e){
            	
            }
		}

        public double getValue()
        {
            return value;
        }
        
        public void setValue(double value)
        {
            this.value = value;
            if (connAGDS != null){
                if (connAGDS.getGraph() != null)
                {
                    connAGDS.getGraph().redraw();
                }
            }
            
            // The tooltip is refreshed here because plot() may not run when there is no graph.
            // Without a graph, setupTooltip does nothing.
            setupTooltip();
            
            if (AdvancedGraphDataSet.this.graph != null){
            	AdvancedGraphDataSet.this.graph.fireThresholdObjectModified(AdvancedGraphDataSet.this.graph, connAGDS, this);
            }
        }
        
        public void setStringValue(String value)
        {
            this.stringValue = value;
            if (connAGDS != null){
                if (connAGDS.getGraph() != null)
                {
                    connAGDS.getGraph().redraw();
                }
            }
            
            if (AdvancedGraphDataSet.this.graph != null){
            	AdvancedGraphDataSet.this.graph.fireThresholdObjectModified(AdvancedGraphDataSet.this.graph, connAGDS, this);
            }
        }
        
        public String getStringValue()
        {
            return stringValue;
        }
        
        public int getPlotOnAxis()
        {
            return plotOnAxis;
        }
        
        public void setPlotOnAxis(int plotOnAxis)
        {
            this.plotOnAxis = plotOnAxis;
        }
        
        public String getName()
        {
            return name;
        }
        
        public void setName(String name)
        {
            this.name = name;
        }
        
        public boolean isVisible()
        {
            return visible;
        }
        
        public void setVisible(boolean visible)
        {
            this.markerShapeLine.setVisible(visible);
            this.visible = visible;
        }      

        /** Flag to detemine whether summary statistic values 
         * can be set by user, defaults to false, which means that values 
         * (such as sd, mean and median can not be set by user).
         */
        public boolean isUserEditableValue() {
            return userEditableValue;
        }

        /** Flag to detemine whether summary statistic values 
         * can be set by user, defaults to false, which means that values 
         * (such as sd, mean and median can not be set by user).
         */
        public void setUserEditableValue(boolean userEditableValue) {
            this.userEditableValue = userEditableValue;
        }
        
        public void destroy()
        {
        	// connAGDS is cleared after removal. A destroyed threshold no longer redraws the graph
        	// through it on setValue.
        	connAGDS.removeCanvassObject(markerShapeLine);
        	connAGDS = null;
        }

		protected void setColour(Color c) {
			markerShapeLine.setFillColour(c);
			markerShapeLine.getBorderStyle().setColour(c);
		}
		
		public String toHTMLString(boolean includeHTMLtag){
			String returnValue = "";
			if (includeHTMLtag) returnValue += "<html>";
			returnValue +=name + ": ";
    		 // This requires graph to be set, because the mask comes from the graph.
    		 String formattedValueString = TextHelper.formatDecimalUsingMask(AdvancedGraphDataSet.this.graph.getTooltipNumberFormatterMask(), value);
    		 returnValue +=formattedValueString;
    		 if (treatAsPercentile){
    			 String formattedDerivedValueString = TextHelper.formatDecimalUsingMask(AdvancedGraphDataSet.this.graph.getTooltipNumberFormatterMask(),percentileValue);
    			 returnValue += " (" + formattedDerivedValueString+ ")";
    		 }
    		 if (includeHTMLtag) returnValue += "</html>";
			return returnValue;
		}
    }

	public boolean getGraphTypeWasChanged() {
		return graphTypeWasChaged;
	}
	
	/**
	 * Set the {@link ObjectDefaults} to use when instantiating component 
	 * that have {@link ObjectDefaults}.
	 * @param agdsDefaults Instance of {@link ObjectDefaults}
	 */
	public void setDefaults(ObjectDefaults agdsDefaults){
		defaults = agdsDefaults;
	}
    
}

package uk.co.weltevik.minerva.guicomponents.advancegraphing;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLine;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon;
import uk.co.weltevik.minerva.guicomponents.util.ObjectDefaults;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.model.AbsoluteDataPoint;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.IntervalDataPoint;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;

/**
 * This object represents a data set, managing the technicalities of how the data set is graphed
 *
 */
public class AdvancedGraphDataSet extends CanvassObjectGrouping {

	/**
	 * The graph should be drawn as a line
	 */
	public static final int GRAPHTYPE_LINE = 1;

	/**
	 * The graph should be drawn as a separate bar chart
	 */
	public static final int GRAPHTYPE_BAR = 2;

	/**
	 * The graph should be drawn as an overlapping area chart
	 */
	public static final int GRAPHTYPE_AREA = 3;

	/**
	 * The graph should be drawn as an overlapping scatter plot
	 */
	public static final int GRAPHTYPE_SCATTERPLOT = 4;

	/**
	 * The graph should be drawn as a histogram
	 */
	public static final int GRAPHTYPE_HISTOGRAM = 5;

	/**
	 * The graph should be drawn as abstract point value markers, connected by a
	 * line if applicable
	 */
	public static final int GRAPHTYPE_HIGHLOW = 6;

	/**
	 * The highest constant value of the GRAPHTYPE constants. This is used to
	 * validate graph types without having to maintain the list of constants e.g.
	 * when changing graph types
	 */
	private static final int HIGHEST_GRAPHTYPE_CONSTANT = 6;

	/** The graph should be drawn as a sequence of absolute values */
	public static final int GRAPHPLOTTYPE_NORMAL = 0;

	/** The graph should be drawn as cumulative values */
	public static final int GRAPHPLOTTYPE_CUMULATIVE = 1;

	/** This keyword stores the custom colour of the graph dataset */
	public static final String GRAPH_COLOR = "graph color";

	/**
	 * This keyword stores the original colour of the graph dataset (e.g. for
	 * highlighting)
	 */
	public static final String GRAPH_ORIGINAL_COLOR = "graph original color";

	/** This keyword stores the user-defined mean self-defined user statistic */
	public static final String GRAPH_THRESHOLD_MEAN = "graph threshold mean";

	/** This keyword stores the user-defined median self-defined user statistic */
	public static final String GRAPH_THRESHOLD_MEDIAN = "graph threshold median";

	/**
	 * This keyword stores the user-defined standard deviation self-defined user
	 * statistic
	 */
	public static final String GRAPH_THRESHOLD_SD = "graph threshold sd";

	/**
	 * This keyword stores the user-defined variance self-defined user statistic
	 */
	public static final String GRAPH_THRESHOLD_VARIANCE = "graph threshold var";

	/**
	 * This keyword stores the user-defined entropy self-defined statistic
	 */
	public static final String GRAPH_THRESHOLD_ENTROPY = "graph threshold entropy";

	/**
	 * This keyword stores the user-defined percentile(lower) self-defined statistic
	 */
	public static final String GRAPH_THRESHOLD_LOWERP = "graph threshold lowerp";

	/**
	 * This keyword stores the user-defined percentile(upper) self-defined statistic
	 */
	public static final String GRAPH_THRESHOLD_UPPERP = "graph threshold upperp";

	/** This keyword stores the user-defined threshold target value */
	public static final String GRAPH_THRESHOLD_TARGETV = "graph threshold targetv";

	/** This keyword stores the default scenario name for the data set */
	public static final String DEFAULT_SCENARIO_NAME = "scenarioName";

	/**
	 * This variable controls whether the default graph type (determined by
	 * singleDataPointGraphType) is used when we load a data set containing only
	 * one data point
	 */
	private boolean useDefaultGraphTypeForSingleDataPoint = true;

	/**
	 * This variable stores the type of mark to draw, if the data set is viewed as
	 * data points alone, and there is no clear grouping of data points
	 */
	private int singleDataPointGraphType = GRAPHTYPE_BAR;

	/** The width of the graph */
	private static int width = 500;

	/** The height of the graph */
	private static int height = 500;

	/** The containing graph */
	AdvancedGraph graph = null;

	/** The visibility of the data set */
	boolean visible = true;

	/** The data points (with name and weights) that this line represents */
	DataSet connDataSet = new DataSet();

	/** The bounding area (frame) */
	CanvassPolygon frame = new CanvassPolygon(new Rectangle2D.Double(0, 0, width, height));

	/** The overall absolute graph plot */
	CanvassPolygon graphPlot = new CanvassPolygon(new GeneralPath());

	/**
	 * The graph type e.g. line chart, bar chart
	 */
	int graphType = GRAPHTYPE_LINE;

	/** the last graph type used */
	private int graphTypeBeforeConverstionForSingleDataPoint = GRAPHTYPE_LINE;

	/**
	 * Keep track of whether we decided to change the graph type for single data
	 * point based on some property of the data set
	 */
	private boolean graphTypeWasChaged = false;

	/**
	 * determines whether we view the xscale numerically i.e. as the states 1,2,3...
	 * and if we should represent the deteivid value as a central value, or as
	 * spanning the cetral value, from lowwer upper bound
	 */
	boolean plotAsContinousXScale = false;

	/**
	 * determine whether we use LOG10
	 */
	boolean treatAsLogScale = false;

	/**
	 * determines whether we plot the the individual values, or the cumulative
	 * values of the data set
	 */
	int plotType = GRAPHPLOTTYPE_NORMAL;

	/** The lowest X value */
	double minX = 0.0;
	/** maximum X value */
	double maxX = 5.0;
	/** minimum Y value */
	double minY = 0.0;
	/** maximum Y value */
	double maxY = 10.0;
	/** the highest value plotted on screen */
	double highestPlottedY = 0.0;
	/** the size of the step along the x axis */
	double stepX = 0.0;
	/** the size of the step along the y axis */
	double stepY = 0.0;

	/**
	 * <dl>
	 * <dt><b>Class Description:</b></dt>
	 * <dd>This object represents a line in the graph, defining the position of the
	 * data point and its value.
	 *
	 * A clockwise check on the polygon yields that x axis is positive right and y
	 * axis is positive down
	 *
	 * </dd>
	 * </dl>
	 */
	private class GraphDataPoint {

		int sharedWithXBarCharts = 0;
		int positionInSharedAxis = 0;

		AdvancedGraphDataSet connGDS;
		CanvassLine cl = new CanvassLine(new Line2D.Double(0, 0, 10, 10));
		CanvassPolygon cp = new CanvassPolygon(new GeneralPath());
		int orderPosition = 0;
		DataSet ds;
		DataPoint dp;

		double value = 0.0;
		DataPoint nextDP;
		GraphDataPoint nextGDP;
		DataPoint previousDP;
		GraphDataPoint previousGDP;
		double startX = 0.0;
		double endX = 0.0;
		double startY = 0.0;
		double endY = 0.0;

		public GraphDataPoint(AdvancedGraphDataSet connGDS, DataSet ds, DataPoint dp) {
			super();
			try {
				this.ds = ds;
				this.connGDS = connGDS;
				this.dp = dp;
				deriviveOrderPosition();
				if (dp != null) {
					// The value is derived once here, but plotChart derives it again and
					// overwrites it before every plot.
					value = deriveValue(dp, orderPosition);
				} else {
					cl.setTooltipText("Null data Point");
					cp.setTooltipText("Null data Point");
				}

				cl.linkAstheticsToCanvassObject(this.connGDS.getAstheticTemplate());
				cp.linkAstheticsToCanvassObject(this.connGDS.getAstheticTemplate());

				// The neighbours come from the data set's list, not from the linked graph points.
				// So nextDP is set even on the last linked point if the list is longer.
				List dps = ds.getDataPoints();
				if (orderPosition + 1 < dps.size()) {
					nextDP = (DataPoint) (dps.get(orderPosition + 1));
				}
				if (orderPosition > 0) {
					previousDP = (DataPoint) (dps.get(orderPosition - 1));
				}

			} catch (Exception e) {
				e.printStackTrace(Environment.err());
			}
		}

		/**
		 * Used for bar charts, if added next to each other, so they do not overwrite
		 * 
		 */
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

		private int deriviveOrderPosition() {
			// indexOf matches by equals, so with two equal data points both take the first index.
			// A point not in the list gets -1.
			orderPosition = ds.getDataPoints().indexOf(dp);
			return orderPosition;
		}

		public void setValue(double val) {
			value = val;
		}

		public double getValue() {
			return value;
		}

		public double getDerivedValue() {
			return deriveValue(dp, orderPosition);
		}

		private double deriveValue(DataPoint selDP, int orderPosition) {
			double returnValue = 0.0;
			if (connGDS.getPlotType() == GRAPHPLOTTYPE_NORMAL) {
				if (connGDS.isPlotAsContinousXScale()) {
					returnValue = selDP.getAdjustedValue();
				} else {
					returnValue = selDP.getValue();
				}
			} else if (connGDS.getPlotType() == GRAPHPLOTTYPE_CUMULATIVE) {
				if (connGDS.isPlotAsContinousXScale()) {
					// The running total starts at the data point equal to one built from minX. If
					// no point matches, indexOf gives -1, and the total's handling of that start
					// index decides the result.
					returnValue = connGDS.getConnDataSet().getTotalAdjustedForProbabilityMass(
							connGDS.getConnDataSet().getDataPoints().indexOf(new DataPoint(connGDS.getMinX())),
							orderPosition);
				} else {
					returnValue = connGDS.getConnDataSet().getTotal(connGDS.getConnDataSet().getDataPoints()
							.indexOf(new DataPoint(connGDS.getMinX())), orderPosition);
				}
			}
			return returnValue;
		}

		public void setNextGDP(GraphDataPoint gdp) {
			nextGDP = gdp;
		}

		public void setPreviousGDP(GraphDataPoint gdp) {
			previousGDP = gdp;
		}

		public GraphDataPoint getNextGDP() {
			return nextGDP;
		}

		public GraphDataPoint getPreviousGDP() {
			return previousGDP;
		}

		public boolean isLast() {
			return (nextGDP == null);
		}

		public boolean isFirst() {
			return (previousGDP == null);
		}

		public boolean nextDataPointZeroMass() {
			return !isLast() && nextGDP.getValue() == 0;
		}

		public boolean previousDataPointZeroMass() {
			return !isFirst() && previousGDP.getValue() == 0;
		}

		protected boolean plot(double left, double right, double sum) {

			boolean visibleOnScreen = true;

			// The bounds check is skipped on a continuous scale, because there orderPosition is
			// not an x value.
			if (!validWithInPlotBounds() && !connGDS.isPlotAsContinousXScale()) {
				cp.setVisible(false);
				cl.setVisible(false);
				visibleOnScreen = false;
			} else {

				// Calculate this point's start and end co-ordinates on the
				// x-axis
				if (dp != null) {
					if (connGDS.isPlotAsContinousXScale()) {

						if (AdvancedGraphDataSet.this.graphType == GRAPHTYPE_HISTOGRAM) {
							startX = getLowerBound(dp, orderPosition) * widthUnit;
						} else {

							// we treat the x value as spanning the lower bound
							// if the previous value is 0 or this is the first point
							boolean shouldStartXLBound = (previousDataPointZeroMass() || this.isFirst());

							// we treat the x value as spanning the upper bound
							// if the subsequent value is 0 or this is the last point
							boolean shouldStartXUBound = (nextDataPointZeroMass() || this.isLast());

							// if the next and previous values are 0, center
							// the
							// plotted value
							if (previousDataPointZeroMass() && nextDataPointZeroMass()) {
								shouldStartXUBound = false;
								shouldStartXLBound = false;
							}

							if (shouldStartXUBound) {
								// The upper-bound case wins over the lower-bound case, so a single
								// point with no neighbours starts at its upper bound.
								startX = (getUpperBound(dp, orderPosition) - connGDS.getMinX()) * widthUnit;
							} else if (shouldStartXLBound) {
								startX = (getLowerBound(dp, orderPosition) - connGDS.getMinX()) * widthUnit;
							} else {
								startX = (getMidPoint(dp, orderPosition) - connGDS.getMinX()) * widthUnit;
							}
						}
					} else {
						// On the categorical scale each point starts at its index, offset by minX,
						// times the bin width.
						startX = xOfSet + ((double) orderPosition - connGDS.getMinX()) * binWidth;
					}

					// This scales the value by the divisor plotChart supplies: 1 for normal plots,
					// the highest total for cumulative ones.
					value = value / sum;

					List tooltips = new ArrayList();
					// Get the mask desired by the user
					DecimalFormat df = new DecimalFormat(connGDS.graph.getTooltipNumberFormatterMask());
					// apply that mask
					String formattedValueString = "Not Available";
					if (!Double.isNaN(value)) {
						// The value is shown exactly as formatted by the user's mask.
						formattedValueString = df.format(value);
					}

					tooltips.add(dp.getLabel() + " (" + formattedValueString + ")");
					tooltips.addAll(connGDS.getTooltipText());

					cl.setTooltipText(tooltips, true);
					cp.setTooltipText(tooltips, true);

					if (connGDS.isPlotAsContinousXScale()) {
						if (AdvancedGraphDataSet.this.graphType == GRAPHTYPE_HISTOGRAM) {
							endX = getUpperBound(dp, orderPosition) * widthUnit;
						} else {
							// The end of the segment is placed from the next data point's bounds.
							// This joins each line or area segment to its successor's start.
							boolean isNextLast = (!isLast() && getNextGDP().isLast());
							// we treat the x value as spanning the lower bound
							// if this value is 0
							boolean shouldEndXLBound = (value == 0);

							// we treat the x value as spanning the
							// upper bound if the value after the next is 0
							// or the next point is the last
							boolean shouldEndXUBound = (!isLast() && nextGDP.nextDataPointZeroMass())
									|| (isNextLast);

							// if this value and the one after the next are 0,
							// center the plotted value
							if (value == 0 && !isLast() && getNextGDP().nextDataPointZeroMass()) {
								shouldEndXUBound = false;
								shouldEndXLBound = false;
							}

							if (shouldEndXUBound) {
								// nextDP is null on the last data point. In that case the interval
								// and absolute branches of the bound helpers do not apply, and the
								// index fallback uses orderPosition + 1.
								endX = (nextGDP.getUpperBound(nextDP, orderPosition + 1) - connGDS.getMinX()) * widthUnit;
							} else if (shouldEndXLBound) {
								endX = ((isLast() ? this : nextGDP).getLowerBound(nextDP, orderPosition + 1) - connGDS.getMinX()) * widthUnit;
							} else {
								endX = (getMidPoint(nextDP, orderPosition + 1) - connGDS.getMinX()) * widthUnit;
							}
						}
					} else {
						endX = startX + binWidth;
					}

					// Calculate this point's start and end co-ordinates on the
					// y-axis
					startY = height - ((double) value - minY) * heightUnit;
					// Only startY is rounded to two decimals. endY is left unrounded.
					startY = MathsHelper.roundDouble(startY, 2);
					double nextDPValue = 0.0;
					if (nextDP != null) {
						nextDPValue = deriveValue(nextDP, orderPosition + 1) / sum;
						endY = height - ((double) nextDPValue - minY) * heightUnit;
					} else {
						// With no next point endY is 0, the top of the frame. The line chart hides
						// its line in that case, so this value is only a placeholder.
						endY = 0.0;
					}

					// Plot the graph point for this data point
					int graphType = connGDS.graphType;
					switch (graphType) {
					case GRAPHTYPE_LINE:
						plotAsLineChart();
						break;
					case GRAPHTYPE_BAR:
						plotAsBarChart();

						break;
					case GRAPHTYPE_AREA:
						plotAsAreaChart();
						break;
					case GRAPHTYPE_SCATTERPLOT:
						plotAsScatterPlotChart();
						break;
					case GRAPHTYPE_HISTOGRAM:
						plotAsHistogram();
						break;
					default:
						// do nothing
					}

					// The line is cropped to the frame after the type-specific plot, so each
					// plotter may set coordinates beyond the frame.
					cl.cropToBoundary(frame.getShape());

					// if we have no more mass, hide the line
					if (!isLast() && nextDP.getValue() == 0) {
						cl.setVisible(false);
						if (graphType != GRAPHTYPE_BAR && graphType != GRAPHTYPE_HISTOGRAM) {
							visibleOnScreen = false;
						}
						if (graphType == GRAPHTYPE_AREA) {
							cp.setVisible(false);
						}
					}

					// if we have no mass, hide the line
					if (dp.getValue() == 0) {
						cl.setVisible(false);
						cp.setVisible(false);
						visibleOnScreen = false;
					}

					// This is the overlap test with the visible range [left, right]. A point that
					// is drawn but lies wholly off-pane still reports false.
					if (!(startX < right && endX > left)) {
						visibleOnScreen = false; // if the graph is off the
													// graph pane, flag that we
													// should move on to
													// other graph points
					}

				} else {
					// hide the graph point
					cp.setVisible(false);
					cl.setVisible(false);
					visibleOnScreen = false;
				}
			}

			return visibleOnScreen;
		}

		/**
		 * Determine the mid-point for continuous states data points
		 * 
		 */
		private double getMidPoint(DataPoint myDp, int orderPosition) {
			double returnValue = 0.0;

			// calculate based on type of data point
			if (myDp instanceof IntervalDataPoint) {
				IntervalDataPoint myIntervalDp = (IntervalDataPoint) myDp;
				returnValue = myIntervalDp.getMidPoint();
			} else if (myDp instanceof AbsoluteDataPoint) {
				AbsoluteDataPoint myAbsDP = (AbsoluteDataPoint) myDp;
				returnValue = myAbsDP.getAbsoluteValue();

			} else {
				// Plain data points are centred in their index slot. For example, index 2 gives
				// 2.5.
				returnValue = (double) orderPosition + 0.5;
			}

			// note that we need to check whether the
			// graph dataset state values are positive
			if (connGDS.isTreatAsLogScale() && returnValue != 0) {
				returnValue = MathsHelper.log10(returnValue);
			}

			return returnValue;
		}

		/**
		 * Determine the lower bound for continuous states data points
		 * 
		 */
		private double getLowerBound(DataPoint myDp, int orderPosition) {
			double returnValue = 0.0;
			// calculate based on type of data point
			if (myDp instanceof IntervalDataPoint) {
				IntervalDataPoint myIntervalDp = (IntervalDataPoint) myDp;
				returnValue = myIntervalDp.getIntervalLowerBound();
			} else if (myDp instanceof AbsoluteDataPoint) {
				double midPoint = getMidPoint(myDp, orderPosition);
				// For an absolute point, the lower bound is halfway to the previous point's
				// midpoint. The first point mirrors the gap to the next point.
				if (previousDP != null) {
					returnValue = ((getMidPoint(previousDP, orderPosition - 1) - midPoint) * 0.5) + midPoint;
				} else if (nextDP != null) {
					returnValue = midPoint - ((getMidPoint(nextDP, orderPosition + 1) - midPoint) * 0.5);
				} else {
					returnValue = midPoint;
				}
			} else {
				returnValue = (double) orderPosition;
			}

			// note that we need to check whether the
			// graph dataset state values are positive
			if (connGDS.isTreatAsLogScale() && returnValue != 0) {
				returnValue = MathsHelper.log10(returnValue);
			}

			return returnValue;
		}

		/**
		 * Determine the higher bound for continuous states data points
		 * 
		 */
		private double getUpperBound(DataPoint myDp, int orderPosition) {
			double returnValue = 0.0;
			// calculate based on type of data point
			if (myDp instanceof IntervalDataPoint) {
				IntervalDataPoint myIntervalDp = (IntervalDataPoint) myDp;
				returnValue = myIntervalDp.getIntervalUpperBound();
			} else if (myDp instanceof AbsoluteDataPoint) {
				double midPoint = getMidPoint(myDp, orderPosition);
				// For an absolute point, the upper bound is halfway to the next point's midpoint.
				// The last point mirrors the gap to the previous point.
				if (nextDP != null) {
					returnValue = midPoint + ((getMidPoint(nextDP, orderPosition + 1) - midPoint) * 0.5);
				} else if (previousDP != null) {
					returnValue = midPoint + ((midPoint - getMidPoint(previousDP, orderPosition - 1)) * 0.5);
				} else {
					returnValue = midPoint;
				}
			} else {
				returnValue = (double) orderPosition + 1;
			}

			// note that we need to check whether the
			// graph dataset state values are positive
			if (connGDS.isTreatAsLogScale() && returnValue != 0) {
				returnValue = MathsHelper.log10(returnValue);
			}

			return returnValue;
		}

		private void plotAsLineChart() {

			if (nextDP != null) {
				cp.setVisible(true);
				cl.setVisible(true);
				// Always visible, but user might set to different colour
				cl.getBorderStyle().setColour(connGDS.getDataSetColor());
				Line2D.Double line = (Line2D.Double) cl.getShape();
				line.setLine(startX, startY, endX, endY);
			} else {
				cp.setVisible(true);
				cl.setVisible(false);
			}
			// The marker polygon is placed at the start point even when there is no next point, so
			// the last value still shows as a dot.
			configurePolygonAsPointMarker(true);
		}

		private void plotAsBarChart() {

			cl.getBorderStyle().setColour(Color.black);
			cl.setVisible(false);
			cp.setVisible(true);
			cp.setLockSize(false);
			double actualWidth = 0.0;
			double shiftedStartX = 0.0;
			if (connGDS.isPlotAsContinousXScale()) {

				// The bar spans this point's own bin. Interval points ignore the index.
				double lowerBound = getLowerBound(dp, orderPosition);
				startX = (lowerBound - connGDS.getMinX()) * widthUnit;

				double upperBoud = getUpperBound(dp, orderPosition);
				endX = (upperBoud - connGDS.getMinX()) * widthUnit;

				actualWidth = endX - startX;
				shiftedStartX = startX;

			} else {

				// The bin is divided among all bar data sets, and this set takes the slice at its
				// position. With 3 bar sets and a 120-pixel bin, each slice is 40 pixels, and
				// position 2 starts 80 pixels in.
				actualWidth = (endX - startX) / sharedWithXBarCharts;
				shiftedStartX = startX + (positionInSharedAxis * actualWidth);
			}

			// enforce a minimal width
			if (actualWidth < 5e-05) {
				actualWidth = 5e-05;

				// shift the left slightly if the last datapoint
				if (orderPosition == connDataSet.size() - 1) {
					shiftedStartX = shiftedStartX - actualWidth;
				}
			}

			Rectangle2D.Double rec = new Rectangle2D.Double(shiftedStartX, startY, actualWidth,
					(height - startY));
			cp.setShape(new GeneralPath(rec));
			cp.cropToBoundary(frame.getShape());
		}

		private void plotAsHistogram() {

			cl.getBorderStyle().setColour(Color.black);
			cl.setVisible(false);
			cp.setVisible(true);
			cp.setLockSize(false);
			double actualWidth = 0.0;

			if (connGDS.isPlotAsContinousXScale()) {

				double lowerBound = getLowerBound(dp, orderPosition);
				startX = (lowerBound - connGDS.getMinX()) * widthUnit;

				double upperBoud = getUpperBound(dp, orderPosition);
				endX = (upperBoud - connGDS.getMinX()) * widthUnit;

				actualWidth = endX - startX;

			} else {
				actualWidth = binWidth;
			}

			// enforce a minimal width
			if (actualWidth < 5e-05) {
				actualWidth = 5e-05;

				// shift the left slightly if the last datapoint
				if (orderPosition == connDataSet.size() - 1) {
					startX = startX - actualWidth;
				}
			}

			// The histogram's height is taken before startY is zeroed, because that reset would
			// otherwise lose the value's height.
			double actualHeight = (height - startY);

			// this will enable us to treat 0 as the y axis
			startY = 0.0;

			Rectangle2D.Double rec = new Rectangle2D.Double(startX, startY, actualWidth, actualHeight);

			// flip vertically...
			cp.setShape(new Path2D.Double(rec, AffineTransform.getScaleInstance(1.0, -1.0)));
			// ...then reposition to the bottom
			cp.setShape(new Path2D.Double(cp.getShape().getBounds2D(), AffineTransform.getTranslateInstance(0, height)));
			cp.cropToBoundary(frame.getShape());
		}

		private void plotAsScatterPlotChart() {
			cl.setVisible(false);
			cp.setVisible(true);
			cp.setLockSize(true);
			configurePolygonAsPointMarker(true);
		}

		private void plotAsAreaChart() {

			// a straight line between cl.getX1, cl.getX2
			if (nextDP != null) {
				cp.setVisible(true);
				cl.setVisible(true);
				configurePolygonAsPointMarker(false);
				cl.getBorderStyle().setColour(Color.black);
				Line2D.Double line = (Line2D.Double) cl.getShape();
				line.setLine(startX, startY, endX, endY);

				GeneralPath gp = new GeneralPath();
				gp.moveTo((float) startX, (float) height);
				gp.lineTo((float) startX, (float) startY);

				// ensure a minimal width
				if (endX - startX < 5e-05) {
					endX = startX + 5e-05;
				}
				gp.lineTo((float) endX, (float) endY);
				gp.lineTo((float) endX, (float) height);
				gp.closePath();
				cp.setShape(gp);
				cp.cropToBoundary(frame.getShape());

			} else {
				// we dont have a line-no plot
				cl.setVisible(false);
				cp.setVisible(false);
			}

		}

		/**
		 * This method will allow the both the line and area charts to plot a common
		 * point marker
		 */
		private void configurePolygonAsPointMarker(boolean asPointMarker) {

			if (asPointMarker) {
				cp.linkAstheticsToCanvassObject(connGDS.getAstheticTemplate());
				// This changes the shared template's border, so every point and any later template
				// user get a black border.
				connGDS.getAstheticTemplate().getBorderStyle().setColour(Color.black);

				GeneralPath gp = (GeneralPath) connGDS.getAstheticTemplate().getShape();
				// Each point gets its own clone of the template shape, so moving this marker does
				// not move the template.
				GeneralPath newGP = (GeneralPath) gp.clone();

				cp.setIncludeWhenDeterminingGroupOutline(false);
				cp.setShape(newGP);
				cp.setFilled(true);
				cp.setTransparancy((float) 0.5);
				cp.setLockSize(true);
				// Reposition polygon so it is center[startX, startY]
				cp.moveToPosition(startX - (newGP.getBounds2D().getWidth() * 0.5),
						startY - (newGP.getBounds2D().getHeight() * 0.5));
				// always draw the point on top of the line
				connGDS.moveCanvassObjectToFrontOfGrouping(cp);

				GeneralPath genP = (GeneralPath) this.cp.getShape();
				// Only markers that do not touch the frame are cropped. Markers overlapping its
				// edge are kept whole, so points on the boundary stay fully round.
				if (!genP.intersects(frame.getShape().getBounds2D())) {
					cp.cropToBoundary(frame.getShape());
				}
			} else {
				cp.setIncludeWhenDeterminingGroupOutline(true);
				cp.setLockSize(false);
				cp.setTransparancy(connGDS.astheticTemplate.getTransparancy());
			}
		}

		public void destroy() {
			cl.unlinkAsthestics();
			cp.unlinkAsthestics();
		}

		private boolean validWithInPlotBounds() {
			// orderPosition is compared with the x range as an index. So this applies only to the
			// categorical scale, where x values are point indices.
			if (orderPosition < minX || orderPosition > maxX) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * converts a value not within the range of 0 to rightHand in the real world
		 * in one within the range of plotAreaX1 to plotAreaX2
		 */
		public double convertPointValue(DataPoint dp, double startX, double endX) {
			double range = endX - startX;
			double yValue = dp.getValue();
			// The range cancels out, so this returns dp.getValue() whenever endX differs from
			// startX. It returns NaN when they are equal.
			double pX = range * yValue;
			return pX / range;
		}

	}

	/**
	 * The colour to draw the graph line
	 */
	Color dataSetColor = Color.black;

	/**
	 * used to control where the data point is put in relation to the center line
	 */
	private int dataPointPositioning = 1;

	/**
	 * This list stores all the data points that we have created.
	 */
	private List graphDataPoints = new java.util.ArrayList();

	double binWidth = 0.0;
	double heightUnit = 0.0;

	double xOfSet = 0.0;
	double widthUnit = 0.0;

	/**
	 * The template to the ascetics that will be applied to the individual data
	 * points.
	 */
	CanvassPolygon astheticTemplate = new CanvassPolygon(new GeneralPath(new Ellipse2D.Double(0, 0, 10, 10)));

	/**
	 * This list will store any threshold values that we render on the dataset
	 */
	List thresholdValues = new java.util.ArrayList();

	ObjectDefaults defaults;

	public AdvancedGraphDataSet(DataSet ds, ObjectDefaults od) {
		super();
		try {
			this.defaults = od;
			setup();

			setAtomicCanvassObject(true);
			configureForDataSets();
			setConnDataSet(ds, true);
			// Initialise the graph type changed to false
			this.graphTypeWasChaged = false;

		} catch (Exception e) {
			e.printStackTrace(Environment.err());
		}

	}

	public ObjectDefaults getDefaults() {
		return this.defaults;
	}

	private void setup() {
		setIncludeInvisibleDuringShapeCal(false);
		addNewCanvassObject(frame);
		frame.setFilled(false);
		frame.setVisibleBorder(false);
	}

	public List getGraphDataPoints() {
		return graphDataPoints;
	}

	/**
	 * This method actually creates the underlying structure on the graph representing the
	 * data points.
	 */
	private void configureForDataSets() {
		// clear first
		removeAllCanvassObjects();
		// destroy all data points
		for (int i = 0; i < graphDataPoints.size(); i++) {
			GraphDataPoint gdp = (GraphDataPoint) (graphDataPoints.get(i));
			gdp.destroy();
		}
		graphDataPoints.clear();
		addNewCanvassObject(frame);

		// shrink dimensions if we have lots of data points
		// set minimum of 3
		double size = 7;
		if (connDataSet.getDataPoints().size() > 10) {
			// Each point beyond 10 shrinks the marker by 0.25. For example, 18 points give size 5,
			// and 26 or more hit the floor of 3.
			size = size - ((connDataSet.getDataPoints().size() - 10) * 0.25);
		}
		if (size < 3) {
			size = 3;
		}
		astheticTemplate.makeSize(size, size);

		GraphDataPoint lastgdp = null;
		for (int i = 0; i < connDataSet.getDataPoints().size(); i++) {
			DataPoint dp = (DataPoint) connDataSet.getDataPoints().get(i);
			GraphDataPoint gdp = new GraphDataPoint(this, connDataSet, dp);

			// point to each other
			if (lastgdp != null) {
				lastgdp.setNextGDP(gdp);
				gdp.setPreviousGDP(lastgdp);
			}
			// add the data point to the list for reference
			graphDataPoints.add(gdp);

			addNewCanvassObject(gdp.cl);
			addNewCanvassObject(gdp.cp);
			lastgdp = gdp;
		}

		// Add any threshold values
		for (int i = 0; i < thresholdValues.size(); i++) {
			ThresholdValue thv = (ThresholdValue) thresholdValues.get(i);
			addNewCanvassObject(thv.getMarkerShapePolygon());
		}
		moveCanvassObjectToBackOfGrouping(frame);

	}

	public double getHighestPlottedY() {
		return highestPlottedY;
	}

	public AdvancedGraph getGraph() {
		return graph;
	}

	public void setGraph(AdvancedGraph graph) {
		this.graph = graph;
	}

	/**
	 * This method allows a template to be set that will be used to render all the
	 * data points.
	 */
	public void setAstheticTemplate(CanvassPolygon astheticTemplate) {
		this.astheticTemplate = astheticTemplate;
		configureForDataSets();
	}

	public int getSingleDataPointGraphType() {
		return singleDataPointGraphType;
	}

	public void setSingleDataPointGraphType(int singleDataPointGraphType) {
		if (singleDataPointGraphType > 0 && singleDataPointGraphType <= HIGHEST_GRAPHTYPE_CONSTANT) {
			this.singleDataPointGraphType = singleDataPointGraphType;
		}
	}

	public int getGraphType() {
		return graphType;
	}

	public void setGraphType(int graphType) {
		int oldType = this.graphType;

		// If we were told to automatically switch graph types, don't allow the
		// user to set the type...
		// in fact don't do anything
		if (!graphTypeWasChaged) {
			this.graphType = graphType;

			if (this.graph != null) {
				// special case, if the old or new graph is a bar, redraw the
				// whole graph
				if (oldType == GRAPHTYPE_BAR || graphType == GRAPHTYPE_BAR) {
					this.graph.redraw();
				} else {
					plotChart();
				}
			}
		}

	}

	/**
	 * Force the user to change the graph type for this dataset
	 */
	public void forceSetGraphType(int graphType) {
		int oldType = this.graphType;
		this.graphType = graphType;

		if (this.graph != null) {
			// special case, if the old or new graph is a bar, redraw the
			// whole graph
			if (oldType == GRAPHTYPE_BAR || graphType == GRAPHTYPE_BAR) {
				this.graph.redraw();
			} else {
				plotChart();
			}
		}
	}

	/**
	 * Create and add a threshold value to this dataset
	 */
	public ThresholdValue addThresholdValue(double value, int plotOnAxis) {
		ThresholdValue tv = new ThresholdValue(this);
		tv.setValue(value);
		tv.setPlotOnAxis(plotOnAxis);
		thresholdValues.add(tv);
		if (this.graph != null) {
			this.graph.redraw();
		}
		return tv;
	}

	/**
	 * Create and add a user-defined string (label) threshold value to this dataset.
	 */
	public ThresholdValue addStringThresholdValue(String value, int plotOnAxis) {
		ThresholdValue tv = new ThresholdValue(this);
		tv.setStringValue(value);
		tv.setPlotOnAxis(plotOnAxis);
		thresholdValues.add(tv);
		if (this.graph != null) {
			this.graph.redraw();
		}
		return tv;
	}

	public void removeAllThresholdValues() {
		for (int i = 0; i < thresholdValues.size(); i++) {
			ThresholdValue tv = (ThresholdValue) thresholdValues.get(i);
			tv.destroy();
		}
		thresholdValues.clear();
	}

	public double getMinX() {
		return minX;
	}

	public void setMinX(double minX) {
		this.minX = minX;
	}

	public double getMaxX() {
		return maxX;
	}

	public void setMaxX(double maxX) {
		this.maxX = maxX;
	}

	/**
	 * Set the step along the x axis
	 */
	public void setStepX(double step) {
		stepX = step;
	}

	/**
	 * set the step along the y axis
	 */
	public void setStepY(double step) {
		stepY = step;
	}

	public double getMinY() {
		return minY;
	}

	public void setMinY(double minY) {
		this.minY = minY;
	}

	public double getMaxY() {
		return maxY;
	}

	public void setMaxY(double maxY) {
		this.maxY = maxY;
	}

	public int getPlotType() {
		return plotType;
	}

	public void setPlotType(int plotType) {
		this.plotType = plotType;
		// since we changed plot type, lets reset the y axis
		if (graph != null) {
			graph.configureBounds();
			graph.redraw();
		}
	}

	public Color getDataSetColor() {
		return dataSetColor;
	}

	public List getThresholdValues() {
		return thresholdValues;
	}

	public boolean isPlotAsContinousXScale() {
		return plotAsContinousXScale;
	}

	public void setPlotAsContinousXScale(boolean plotAsContinousXScale) {
		this.plotAsContinousXScale = plotAsContinousXScale;
	}

	/**
	 * Sets the fill colour of the data point template and the colour of the
	 * threshold lines.
	 */
	public void setDataSetColor(Color dataSetColor) {
		this.dataSetColor = dataSetColor;
		astheticTemplate.setFillColour(dataSetColor);
		for (int i = 0; i < thresholdValues.size(); i++) {
			ThresholdValue thv = (ThresholdValue) thresholdValues.get(i);
			thv.setColour(dataSetColor);
		}
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
		// graph must be set before calling this, or it throws NullPointerException.
		this.graph.configureBounds();
	}

	public boolean isTreatAsLogScale() {
		return treatAsLogScale;
	}

	public void setTreatAsLogScale(boolean treatAsLogScale) {
		this.treatAsLogScale = treatAsLogScale;
	}

	public DataSet getConnDataSet() {
		return connDataSet;
	}

	public void setConnDataSet(DataSet connDataSet, boolean plot) {
		this.connDataSet = connDataSet;

		try {
			// Infinite values are scaled first because the bounds and coordinates are computed
			// from finite values. If scaling fails, the set is still stored and plotted.
			MathsHelper.scaleInfinities(connDataSet);
		} catch (MinervaRangeException e) {
			Environment.out().println("Graphing could not remove infinite values, so cannot render the data set");
		}

		// rebuild the graph points for the new data set; off a graph, addGraphDataSet builds them
		if (graph != null) {
			configureForDataSets();
		}

		// With exactly one non-zero point, the current type is remembered and replaced by
		// singleDataPointGraphType. The flag stops a second conversion from overwriting the
		// remembered type.
		if (useDefaultGraphTypeForSingleDataPoint && connDataSet.containsXNoZeroDataPoints(1)
				&& graphTypeWasChaged == false) {
			graphTypeBeforeConverstionForSingleDataPoint = graphType;
			setGraphType(singleDataPointGraphType);
			graphTypeWasChaged = true;
		}
		// Assuming we had previously set the graph type to constant and the data
		// set now has more than 1 non-zeo datapoint, we need to reset the
		// graph type
		if (graphTypeWasChaged && useDefaultGraphTypeForSingleDataPoint
				&& !connDataSet.containsXNoZeroDataPoints(1)) {
			// The type is assigned directly as well as through setGraphType. setGraphType still
			// sees the flag as true at this point, so it ignores the request. The direct
			// assignment is what restores the type.
			graphType = graphTypeBeforeConverstionForSingleDataPoint;
			setGraphType(graphTypeBeforeConverstionForSingleDataPoint);
			graphTypeWasChaged = false;
		}

		if (plot) {
			plotChart();
		}
	}

	/**
	 * Sets whether the graph type has been changed automatically without the user's
	 * involvement
	 */
	public void setGraphTypeChanged(boolean changed) {
		this.graphTypeWasChaged = changed;
	}

	/**
	 * This method reviews the currently set graph type and whether we are using the
	 * default for single data point graphing in case it has been changed.
	 */
	public void refreshGraphTypesFromDataSet() {
		if (useDefaultGraphTypeForSingleDataPoint && connDataSet.containsXNoZeroDataPoints(1)
				&& graphTypeWasChaged == false) {
			graphTypeBeforeConverstionForSingleDataPoint = graphType;
			setGraphType(singleDataPointGraphType);
			graphTypeWasChaged = true;
		}
		// Assuming we had previously set the graph type to constant and the data
		// set now has more than 1 non-zeo datapoint, we need to reset the
		// graph type
		if (graphTypeWasChaged && useDefaultGraphTypeForSingleDataPoint
				&& !connDataSet.containsXNoZeroDataPoints(1)) {
			graphType = graphTypeBeforeConverstionForSingleDataPoint;
			setGraphType(graphTypeBeforeConverstionForSingleDataPoint);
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

	/**
	 * This method generates a HTML string showing the threshold values
	 */
	public String thresholdValuesToHTMLString() {
		String returnValue = "";
		for (int i = 0; i < thresholdValues.size(); i++) {
			if (i != 0) {
				returnValue = returnValue + "\n";
			}
			ThresholdValue thv = (ThresholdValue) thresholdValues.get(i);
			returnValue = returnValue + thv.toHTMLString(false);
		}
		return returnValue;
	}

	/**
	 * This method just calculates the heights of each data point in the chart
	 */
	public void plotChart() {

		// When the defaults carry "histogram_graph_only" as true, or lack the key (the fallback is
		// true), every replot forces the histogram type, overriding setGraphType and the single
		// data point switch.
		if (defaults.getDefaultValueAsBoolean("histogram_graph_only", true)) {
			graphType = AdvancedGraphDataSet.GRAPHTYPE_HISTOGRAM;
		}

		boolean foundFirstPlottedY = false;
		highestPlottedY = 0.0;

		Rectangle2D rec2 = (Rectangle2D) frame.getShape().getBounds2D();
		// The frame is reset to the fixed plotting size, so all coordinates below are computed in
		// that space. The earlier bounds were saved in rec2 so they can be restored at the end.
		frame.setShape(new Rectangle2D.Double(0, 0, width, height));

		double xRange = 1.0;
		xRange = maxX - minX;
		// Width must know how many bars are coming up for this dataset
		if (dataPointPositioning == 2) {
			// With positioning 2 the bins span xRange - 1 slots, so that the first and last points
			// sit on the frame edges. For example, width 500 and xRange 5 give binWidth 125 over 4
			// slots. An xRange of exactly 1 divides by zero here and yields an infinite bin width.
			binWidth = width / (xRange - 1);
			xRange = xRange - 1;
		} else {
			binWidth = width / xRange;
		}

		// This is one x unit in pixels for the continuous scale. If maxX equals minX the result is
		// infinite or NaN, and every continuous coordinate follows it.
		widthUnit = width / (maxX - minX);

		// Shift const where graph starts, also determines where zeroth bar must
		// start
		int base = (int) minX;
		// This moves the zeroth bar left by the fractional part of minX, scaled by xRange. For
		// example, minX 2.5 and xRange 5 give base 2 and xOfSet -2.5.
		xOfSet = 0.0 - (xRange * (minX - base));

		if (dataPointPositioning == 1 && graphType != GRAPHTYPE_BAR && graphType != GRAPHTYPE_HISTOGRAM) {
			// A centred line, area or scatter point sits half a bin to the right, so it lands in
			// the middle of the slot a bar would fill. Bars and histograms keep the left edge.
			xOfSet = xOfSet + (binWidth * 0.5);
		}

		// This is one y unit in pixels. If maxY equals minY the result is infinite, and every y
		// coordinate becomes infinite or NaN.
		heightUnit = height / (maxY - minY);

		// get the number of bar charts, in the same space
		int NumberOfbarCharts = 0;
		int position = 0;
		// position becomes this data set's index among the bar-type sets that come before it in
		// the graph's list. NumberOfbarCharts counts every bar set, so plotAsBarChart can split
		// each bin into that many side-by-side slices.
		if (graph != null) {
			for (int i = 0; i < graph.getGraphDataSets().size(); i++) {
				AdvancedGraphDataSet agds = (AdvancedGraphDataSet) (graph.getGraphDataSets().get(i));
				if (agds.equals(this)) {
					position = NumberOfbarCharts;
				}
				if (agds.getGraphType() == GRAPHTYPE_BAR) {
					NumberOfbarCharts++;
				}
			}
		}

		// Now we plot the individual graph points, to get round the calculation
		// order problem,
		// as a graph type of cumulative (i.e. + the value of the preceding
		// graph point), we must do this properly in two stages

		double sum = 0.0;
		// This first pass must finish before any point plots. Each point's plot reads its
		// neighbour's stored value through the zero-mass checks, and the divisor needs the highest
		// value seen.
		double highest = 0.0;
		for (int i = 0; i < graphDataPoints.size(); i++) {

			GraphDataPoint gdp = (GraphDataPoint) graphDataPoints.get(i);

			// This method will set the line's value for plotting
			double value = gdp.getDerivedValue();
			gdp.setValue(value);

			if (value > highest) {
				highest = value;
			}
			sum = sum + value;
		}

		// A cumulative plot is divided by its largest running total, so it tops out at 1. For
		// example, totals 0.2, 0.6 and 1.0 give divisor 1.0. A normal plot is left unscaled. If
		// every cumulative value is zero the divisor is 0, and each point then gets NaN or
		// infinity.
		if (this.getPlotType() == AdvancedGraphDataSet.GRAPHPLOTTYPE_CUMULATIVE) {
			sum = highest;
		} else {
			sum = 1.0;
		}

		for (int i = 0; i < graphDataPoints.size(); i++) {

			GraphDataPoint gdp = (GraphDataPoint) graphDataPoints.get(i);
			gdp.setSharedWithXBarCharts(NumberOfbarCharts);
			gdp.setPositionInSharedAxis(position);
			// plot the individual graph point
			boolean plotted = gdp.plot(frame.getX(), (frame.getX() + frame.getWidth()), sum);

			// highestPlottedY covers only points reported visible. It stays 0 when no point is
			// visible.
			if (plotted) {
				if (!foundFirstPlottedY) {
					highestPlottedY = gdp.getValue();
					foundFirstPlottedY = true;
				} else {
					highestPlottedY = Math.max(gdp.getValue(), highestPlottedY);
				}
			}
		}

		// the graph threshold lines have also changed...replot
		for (int i = 0; i < thresholdValues.size(); i++) {
			ThresholdValue tv = (ThresholdValue) thresholdValues.get(i);
			tv.plot();
		}

		// Plotting happens in a fixed width by height frame. Reshaping back to the bounds saved
		// before plotting fits the drawn grouping to the earlier on-screen size.
		reshape(rec2);
	}

	/**
	 * Find a threshold value in the dataset by name e.g. to move it programmatically
	 */
	public ThresholdValue getThresholdValueByName(String name) {
		for (int i = 0; i < thresholdValues.size(); i++) {
			ThresholdValue thv = (ThresholdValue) thresholdValues.get(i);
			if (thv.getName().equals(name)) {
				return (ThresholdValue) (thresholdValues.get(i));
			}
		}

		return null;
	}

	/**
	 * This object represents a statistical threshold value which can be plotted on
	 * that axis of the y, x axis.
	 * 
	 */
	public class ThresholdValue {

		/**
		 * Value can by plotted along the x axis
		 */
		public static final int PLOT_ON_X_AXIS = 0;

		/**
		 * Value can by plottedf along the y axis
		 */
		public static final int PLOT_ON_Y_AXIS = 1;

		String name = "";
		boolean visible = true;
		boolean userEditableValue = false;
		AdvancedGraphDataSet connAGDS = null;
		CanvassLine markerShapeLine = new CanvassLine(new Line2D.Double(0, 0, 10, 10));
		double value = 0.0;
		String stringValue = null;
		boolean treatAsPercentile = false;
		double derivedValue = 0.0;
		double percentileValue = 0.0;
		int plotOnAxis = PLOT_ON_X_AXIS;

		public ThresholdValue(AdvancedGraphDataSet agds) {
			this.connAGDS = agds;
			markerShapeLine.setTransparancy((float) 0.1);
			markerShapeLine.getBorderStyle().setLineStyle(2);
			connAGDS.addNewCanvassObject(markerShapeLine);

		}

		public void plot() {

			// Draw the marker shape here
			this.markerShapeLine.setVisible(false);
			if (this.visible) {
				derivedValue = deriveValue();
				// Adjust for y (convert so 0 is at the xlevel of the canvass polygon
				// y position (going downwards)
				double yvalue = height - ((double) derivedValue - minY) * heightUnit;

				double xValue = widthUnit * (derivedValue - connAGDS.getMinX());

				double xPos = frame.getX();
				double width = frame.getWidth();
				double yPos = frame.getY();
				double height = frame.getHeight();
				if (plotOnAxis == PLOT_ON_Y_AXIS) {
					if (derivedValue >= connAGDS.getMinY() && derivedValue <= connAGDS.getMaxY()) {
						this.markerShapeLine.setVisible(true);
						markerShapeLine.shiftPosition(xPos, yvalue, xPos + width, yvalue);
					}
				}
				if (plotOnAxis == PLOT_ON_X_AXIS) {
					if (derivedValue >= connAGDS.getMinX() && derivedValue <= connAGDS.getMaxX()) {
						this.markerShapeLine.setVisible(true);
						markerShapeLine.shiftPosition(xValue, yPos, xValue, yPos + height);
					}
				}

				setupTooltip();

			}

		}

		/**
		 * Ensure that appropriate tool tip is present to define the line
		 */
		private void setupTooltip() {
			if (graph != null) {
				// apply the mask desired by the user
				String formattedValueString = TextHelper
						.formatDecimalUsingMask(graph.getTooltipNumberFormatterMask(), value);

				markerShapeLine.setTooltipText(getName() + " (" + formattedValueString + ")");
				if (treatAsPercentile) {
					String formattedDerivedValueString = TextHelper.formatDecimalUsingMask(
							graph.getTooltipNumberFormatterMask(), percentileValue);
					markerShapeLine.setTooltipText("Value: " + formattedDerivedValueString, false);
				}
			}
		}

		private double deriveValue() {
			double returnValue = value;
			try {
				// Percentiles apply only when the value lies in 0..100. Outside that range the raw
				// value is used as given.
				if (treatAsPercentile && returnValue >= 0 && returnValue <= 100) {
					percentileValue = MathsHelper.percentile(returnValue, connDataSet);
					if (!plotAsContinousXScale) {
						// On the categorical scale, the percentile's x is mapped through the data
						// set's points to the value plotted on that scale.
						returnValue = AdvancedGraph.getValueOfPointInDataSet(percentileValue, connDataSet);
					} else {
						returnValue = percentileValue;
					}
				}
				if (!connAGDS.plotAsContinousXScale && plotOnAxis == PLOT_ON_X_AXIS && !treatAsPercentile) {
					DataSet ds = connAGDS.getConnDataSet();
					returnValue = AdvancedGraph.getValueOfPointInDataSet(returnValue, ds);
				}
			} catch (MinervaIndexException mie) {

			} catch (MinervaRangeException mre) {

			}
			return returnValue;
		}

		public CanvassLine getMarkerShapePolygon() {
			return markerShapeLine;
		}

		public boolean isTreatAsPercentile() {
			return treatAsPercentile;
		}

		public void setTreatAsPercentile(boolean treatAsPercentile) {
			this.treatAsPercentile = treatAsPercentile;

			try {
				if (this.treatAsPercentile && value >= 0 && value <= 100) {
					this.percentileValue = MathsHelper.percentile(value, connDataSet);
				}
			} catch (MinervaIndexException mie) {

			} catch (MinervaRangeException mre) {

			}

		}

		public double getValue() {
			return value;
		}

		public void setValue(double value) {
			this.value = value;
			if (this.connAGDS != null) {
				if (this.connAGDS.getGraph() != null) {
					// redraw the graph to display the new threshold value
					this.connAGDS.getGraph().redraw();
				}
			}
			setupTooltip();
			// notify listeners of the modification
			if (graph != null) {
				graph.fireThresholdObjectModified(graph, connAGDS, this);
			}

		}

		/**
		 * Sets the property of the threshold as a string value
		 * 
		 */
		public void setStringValue(String value) {
			this.stringValue = value;
			if (this.connAGDS != null) {
				if (this.connAGDS.getGraph() != null) {
					// redraw the graph to display the new threshold value
					this.connAGDS.getGraph().redraw();
				}
			}
			// notify listeners of the modification
			if (graph != null) {
				graph.fireThresholdObjectModified(graph, connAGDS, this);
			}
		}

		public String getStringValue() {
			return stringValue;
		}

		public int getPlotOnAxis() {
			return plotOnAxis;
		}

		public void setPlotOnAxis(int plotOnAxis) {
			this.plotOnAxis = plotOnAxis;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isVisible() {
			return visible;
		}

		public void setVisible(boolean visible) {
			this.markerShapeLine.setVisible(visible);
			this.visible = visible;
		}

		public boolean isUserEditableValue() {
			return this.userEditableValue;
		}

		public void setUserEditableValue(boolean userEditableValue) {
			this.userEditableValue = userEditableValue;
		}

		public void destroy() {
			// After destroy, connAGDS is null, so plotting or setting a value on this threshold
			// again would fail.
			connAGDS.removeCanvassObject(this.markerShapeLine);
			connAGDS = null;
		}

		protected void setColour(Color c) {
			this.markerShapeLine.setFillColour(c);
			this.markerShapeLine.getBorderStyle().setColour(c);
		}

		/**
		 * This method generates a HTML string showing the threshold value
		 */
		public String toHTMLString(boolean includeHTMLtag) {
			String returnValue = "";
			if (includeHTMLtag) {
				returnValue = returnValue + "<html>";
			}
			returnValue = returnValue + this.name + ": ";
			// apply that mask
			String formattedValueString = TextHelper
					.formatDecimalUsingMask(graph.getTooltipNumberFormatterMask(), value);

			returnValue = returnValue + formattedValueString;
			if (treatAsPercentile) {
				String formattedDerivedValueString = TextHelper.formatDecimalUsingMask(
						graph.getTooltipNumberFormatterMask(), this.percentileValue);
				returnValue = returnValue + " (" + formattedDerivedValueString + ")";
			}
			if (includeHTMLtag) {
				returnValue = returnValue + "</html>";
			}
			return returnValue;
		}

	}

	/**
	 * Returns whether the graph type was change automatically, without the user's
	 * involvement
	 */
	public boolean getGraphTypeWasChanged() {
		return this.graphTypeWasChaged;
	}

	/**
	 * Sets which defaults we are using
	 */
	public void setDefaults(ObjectDefaults agdsDefaults) {
		this.defaults = agdsDefaults;
	}

}

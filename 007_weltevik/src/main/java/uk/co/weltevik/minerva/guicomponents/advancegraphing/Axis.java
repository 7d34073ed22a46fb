/*
 * Builds and lays out a graph axis as a grouping of canvas objects: one label, one tick mark and
 * one grid line per data point, plus a main axis line and an invisible frame. Data points come
 * either from a numeric range (continuous) or from a list of strings (categorical). Setting them
 * rebuilds every object and calls repositionComponents, which lays the parts out on a nominal
 * 100-unit frame for the orientation and then calls sizeChanged. sizeChanged fits the labels to
 * the real size, hiding labels that would overlap and, on numeric axes, rewriting the shown values
 * as short distinct strings. The vertical fit and the continuous horizontal fit read positions
 * from the AdvancedGraph passed to setGraph, so it must be set before those run with labels
 * present.
 */
package uk.co.weltevik.minerva.guicomponents.advancegraphing;

import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLine;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon;
import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;

public class Axis extends CanvassObjectGrouping

{
	
	/**
	 * Holds Double values after the range form of setDataPoints and String values after the list
	 * form; configureCanvassObjectsToDataPoints checks each element's type to build its label
	 * text.
	 */
	private ArrayList dataPoints = new ArrayList();
	// Orinentation settings
	public static final int ORIENTATION_NORTH = 1;
	/**
	 * Only these four values drive the fitting step. Any other value is laid out like east/west by
	 * repositionComponents, but sizeChanged never fits it.
	 */
	public static final int ORIENTATION_EAST	= 3;
	public static final int ORIENTATION_SOUTH = 5;
	public static final int ORIENTATION_WEST = 7;

	/**
	 * When false, sizeChanged does nothing, so labels keep the nominal layout from
	 * repositionComponents.
	 */
	private boolean hideOverLappingLabels = true;
	
	// Basic aesthetic templates
	private CanvassLabel	 	labelAstheticTemplate  	= new CanvassLabel("Template", 0d, 0d, 12, 0);
	/**
	 * Shared look for the main axis line and every tick mark; each is linked to it when created.
	 */
	private CanvassLine 		axisLineTemplate 		= new CanvassLine(new Line2D.Double(0d,0d,10d,10d));
	/**
	 * Grid lines link to this template, and setup colours it light grey.
	 */
	CanvassLine gridLineAstheticTemplate = new CanvassLine(new Line2D.Double(0d,0d,10d,10d));
	/**
	 * On north/south axes, value 2 offsets labels by half a slot. In setDataLabelPositioning, 1
	 * selects justification code 2 for east/west labels and any other value selects code 5.
	 */
	private int dataLabelPositioning = 1;
	
	double min = 0;
	double max = 1;
	double step = 0;
	boolean treatAsContinousScale = true;
	boolean treatAsLogScale = false;
	int orinentation = ORIENTATION_EAST;
	// instance objects
	CanvassLine 				mainAxisLine			= new CanvassLine(new Line2D.Double(0d,0d,10d,10d));
	/**
	 * canvassLabels, pointMarks and connectedGridLines are parallel: index i in each belongs to
	 * data point i. removeCanvassLabels and the fitting methods index them together, so they must
	 * be filled and cleared as a unit.
	 */
	List<CanvassLabel>					canvassLabels  			= new ArrayList<CanvassLabel>();
	List<CanvassLine>					pointMarks = new ArrayList<CanvassLine>();
	List 					connectedGridLines		= new ArrayList();
	/**
	 * Length of each tick mark in nominal layout units.
	 */
	private static int POINT_MARK_SIZE = 5;
	/**
	 * Invisible rectangle, since setup turns off its fill and border. The layout and fitting
	 * methods read and set its size to define the axis area, and it is re-added at the back after
	 * each rebuild.
	 */
	CanvassPolygon cpFrame = new CanvassPolygon(new Rectangle2D.Double(0d, 0d, 10d,10d));
	
	public Axis() 
	{
		setup();
	}

	private void setup() 
	{
		gridLineAstheticTemplate.getBorderStyle().setColour(Color.lightGray);
		// Builds the empty object set, holding only the main line and the frame, so the grouping
		// has parts before any data points are set.
		configureCanvassObjectsToDataPoints();
		
		setIncludeInvisibleDuringShapeCal(false);
		cpFrame.setFilled(false);
		cpFrame.setVisibleBorder(false);
	}

	/**
	 * @return the orinentation
	 */
	public int getOrinentation()
	{
		return orinentation;
	}

	/**
	 * @param orinentation the orinentation to set
	 */
	public void setOrinentation(int orinentation)
	{
		this.orinentation = orinentation;
		// Changing orientation lays the axis out again at once, and that ends with sizeChanged
		// fitting the labels to the new direction.
		repositionComponents();
	}
	
	/**
	 * @return the dataLabelPositioning
	 */
	public int getDataLabelPositioning()
	{
		return dataLabelPositioning;
	}

	/**
	 * @param dataLabelPositioning the dataLabelPositioning to set
	 */
	public void setDataLabelPositioning(int dataLabelPositioning)
	{
		this.dataLabelPositioning = dataLabelPositioning;
		// Every label is first reset to justification 5. Only east/west axes then switch to 2 when
		// positioning is 1, so north/south labels always end at 5 here. Nothing is laid out again.
		for (int i = 0; i < canvassLabels.size(); i++) 
		{
		
			CanvassLabel cl = canvassLabels.get(canvassLabels.size() - 1 - i);
			cl.setVerticalJustification(5);
			
			if (orinentation == ORIENTATION_EAST || orinentation == ORIENTATION_WEST)
			{
				if (dataLabelPositioning == 1)
				{
					cl.setVerticalJustification(2);
				}
				else
				{
					cl.setVerticalJustification(5);
				}
			}
		}		
	}

	/**
	 * @return the labelAstheticTemplate
	 */
	public CanvassLabel getLabelAstheticTemplate()
	{
		return labelAstheticTemplate;
	}

	/**
	 * @return the axisLineTemplate
	 */
	public CanvassLine getAxisLineTemplate()
	{
		return axisLineTemplate;
	}

	/**
	 * @return the pointMarks
	 */
	public List getPointMarks()
	{
		// Returns the live list, so the next rebuild clears what a caller holds.
		return pointMarks;
	}
	
	/**
	 * @return the treatAsLogScale
	 */
	public boolean isTreatAsLogScale()
	{
		return treatAsLogScale;
	}

	/**
	 * @param treatAsLogScale the treatAsLogScale to set
	 */
	public void setTreatAsLogScale(boolean treatAsLogScale)
	{
		this.treatAsLogScale = treatAsLogScale;
	}
	
	/**
	 * 
	 * @param lowerBound
	 * @param upperBound
	 * @param step
	 */
	public void setDataPoints(double lowerBound, double upperBound, double step)
	{
		treatAsContinousScale = true;
		dataPoints.clear();
		double value = lowerBound;
		// Values are accumulated by repeated addition with the rounding error removed each step,
		// so drift cannot add an extra point just below upperBound. upperBound itself is always
		// appended. A step of 0 or less never ends while lowerBound < upperBound.
		while(value < upperBound)
		{
			dataPoints.add(value);
			value += step;
			value = MathsHelper.removeRoundingError(value);
		}
		// Example: 0 to 1 with step 0.25 gives 0, 0.25, 0.5 and 0.75 from the loop and then 1,
		// five points. With step 0.3 the last gap shrinks to 0.1 (0, 0.3, 0.6, 0.9, 1). If
		// lowerBound is not below upperBound, the only point is upperBound.
		dataPoints.add(upperBound);
		this.min = lowerBound;
		this.max = upperBound;
		this.step = step;
		configureCanvassObjectsToDataPoints();
	}

	/**
	 * 
	 * @param labels
	 */
	public void setDataPoints(List labels)
	{
		dataPoints.clear();
		treatAsContinousScale = false;
		for (int i = 0; i < labels.size(); i++) 
		{
			// Each element must be a String. Any other type fails this cast with
			// ClassCastException, leaving dataPoints partly filled and the previous canvas objects
			// in place.
			String s = (String)labels.get(i);

			dataPoints.add(s);
		}
		// A categorical axis records its range as 0 to the label count with step 1. North/south
		// fitting then uses resizeHorizontialAxis, and the vertical fit skips number formatting.
		this.min = 0;
		this.max = labels.size();
		this.step = 1;
		configureCanvassObjectsToDataPoints();
	}
	
	private void configureCanvassObjectsToDataPoints()
	{
		// Unlinks and removes all existing objects first, so a rebuild never keeps labels from the
		// previous data set.
		removeCanvassLabels();
		
		String label = "";
		for (int i = 0; i < dataPoints.size(); i++) 
		{
			if (dataPoints.get(i) instanceof Double)
			{
				Double value = (Double)dataPoints.get(i);
				// Values within 1e-14 of zero, such as -5.5e-17 left by repeated addition, print
				// as 0.0 rather than in exponent form.
				if (value < 1e-14 && value > -1e-14) {value = 0d;}
				label = value.toString();
			}
			else
			{
				label = (String)dataPoints.get(i);
			}
			CanvassLabel cl = new  CanvassLabel(label, 0d, 0d, 12, 0);
			cl.linkAstheticsToCanvassObject(labelAstheticTemplate);
			cl.setClipTextOutsideOfBoundingRectangle(true);
			cl.setBufferBetweenTextAndBorder(0);
			addNewCanvassObject(cl);
			canvassLabels.add(cl);

			CanvassLine cline = new CanvassLine(new Line2D.Double(0d,0d,10d,10d));
			cline.linkAstheticsToCanvassObject(axisLineTemplate);
			addNewCanvassObject(cline);
			pointMarks.add(cline);
			
			CanvassLine gridline = new CanvassLine(new Line2D.Double(0d,0d,10d,10d));
			gridline.linkAstheticsToCanvassObject(gridLineAstheticTemplate);			
			// Grid lines are kept only in connectedGridLines and, unlike labels and ticks, are not
			// added to this grouping; getConnectedGridLines hands them out.
			connectedGridLines.add(gridline);
			
			
		}			
		
		// removeAllCanvassObjects dropped the frame, so each rebuild adds it again and sends it to
		// the back.
		addNewCanvassObject(cpFrame);
		this.moveCanvassObjectToBackOfGrouping(cpFrame);
		
		repositionComponents();

		
	}
	
	/**
	 * @return the connectedGridLines
	 */
	public List getConnectedGridLines()
	{
		// Returns the live list, which each rebuild clears and refills.
		return connectedGridLines;
	}

	private void removeCanvassLabels()
	{
		// Relies on pointMarks being the same length as canvassLabels. Each label and tick is
		// unlinked from its template before everything is removed.
		for (int i = 0; i < canvassLabels.size(); i++)
		{
			CanvassLabel cl = canvassLabels.get(i);
			CanvassLine cline = pointMarks.get(i);
			labelAstheticTemplate.removeListener(cl);
			axisLineTemplate.removeListener(cline);
		}
		removeAllCanvassObjects();
		// The main axis line is the only object kept across rebuilds; it is unlinked so it links
		// to the template again from a clean state.
		addNewCanvassObject(mainAxisLine);
		axisLineTemplate.removeListener(mainAxisLine);
		mainAxisLine.linkAstheticsToCanvassObject(axisLineTemplate);
		canvassLabels.clear();
		pointMarks.clear();
		connectedGridLines.clear();
	}
	
	@Override
	protected void sizeChanged()
	{
		// Set while repositionComponents is laying out, so its intermediate moves and resizes
		// don't trigger a fit part-way; repositionComponents calls sizeChanged itself once done.
		if (optimiseSkipSizeChange) return;
		// Nothing is fitted before the grouping has a shape or any label exists, which keeps the
		// constructor's empty rebuild from reaching the graph.
		if (hideOverLappingLabels && this.shape != null && canvassLabels.size() > 0) 
		{
						
			if (orinentation == ORIENTATION_EAST || orinentation == ORIENTATION_WEST)
			{
				resizeVerticalAxis();
			}
			if (orinentation == ORIENTATION_SOUTH || orinentation == ORIENTATION_NORTH)
			{
				if (treatAsContinousScale)
				{
					resizeContinousHorizontialAxis();					
				}
				else
				{
					resizeHorizontialAxis();
				}
			}				

		}
	}

	private void resizeHorizontialAxis()
	{
		
		// Fits a categorical horizontal axis. It shows every Xth label so that slots of font size
		// plus 2 fit the frame width, rotates labels whose text needs it, and sets the frame
		// height to the label height, capped at 100.
		double maxHeight = 100d;
		Line2D.Double line = (Line2D.Double) mainAxisLine.getShape();
		double rotation = 0d;
		double requiredheight = 0;
		int verticalJustification = 4;
		int horizontialJustification = 2;
		double width = cpFrame.getWidth();
		
		double labelFont = labelAstheticTemplate.getFontSize();
		double minLabelwidth = labelFont + 2d;

		int availableLabels = canvassLabels.size();
		// Example: frame width 140 and font 12 give a minimum slot of 14, so 10 labels fit; with
		// 20 labels every 2nd one is shown below.
		int numOfLabelsAbleToDisplay = (int)(width / minLabelwidth);

		if (numOfLabelsAbleToDisplay > availableLabels)
		{
			numOfLabelsAbleToDisplay = availableLabels;

		}
		
		// requiredheight is overwritten on each pass, so it ends with the last label's value.
		// rotation stays 90 once any label's second returned measure exceeds 2, and a rotated
		// label uses the width its text needs as its height.
		for (int i = 0; i < canvassLabels.size(); i++)
		{
			CanvassLabel cl = canvassLabels.get(i);
			double[] requiredHeight = GUIComponent.getRequiredHeightToContainText(cl.getLabelText(), cl.getLabelFont(), cl.getWidth(), true);
			
			requiredheight = GUIComponent.calculateRequiredWidthOfTextField(cl.getLabelText(), cl.getLabelFont(), 5d);
			if (requiredHeight[1] > 2) 
			{
				
				rotation = 90d;
			}
			else
			{
				requiredheight = requiredHeight[0];
			}
		}
		if (requiredheight > maxHeight) { requiredheight = maxHeight; }
		
		
		int displayEveryXthlabel = 0;
		if(numOfLabelsAbleToDisplay > 0)
		{
			// Integer division: 20 or 25 labels with room for 10 both give 2. If no label fits
			// this stays 0, the counter below never resets, and only the first label is shown.
			displayEveryXthlabel = availableLabels / (numOfLabelsAbleToDisplay);
		}
		
		
		double labelCounter = 0;
		double highestLabel = 0d;
		int labelsAdded = 0;
		for (int i = 0; i < canvassLabels.size(); i++)
		{
			
			CanvassLabel cl = canvassLabels.get(i);
			CanvassLine cs = pointMarks.get(i);

			
			labelCounter++;
			
			// A label is shown when the counter is 1, and the counter resets after X labels. With
			// X = 2, indices 0, 2, 4 and so on are shown; with X = 1 every label is shown.
			if (labelCounter == 1)
			{
				labelsAdded ++;
				cl.setRotation((int)rotation);
				cl.setVisible(true);
				cs.setVisible(true);
				
				if (highestLabel < requiredheight) {highestLabel = requiredheight;}
				if (rotation == 0d) 
				{ 
					cl.makeSize(cl.getWidth(), requiredheight);
					cl.setHorizontialJustification(2);
					if (orinentation == ORIENTATION_SOUTH)
					{
						// Unrotated south labels move to a y that is the label height plus twice
						// LABEL_BORDER_BUFFER less than the axis line's start.
						cl.moveToPosition(cl.getX(), line.getY1() - (LABEL_BORDER_BUFFER * 2 + cl.getHeight()));
						verticalJustification = 5;
					}
				} 
				else 
				{
					cl.makeSize(cl.getWidth(), requiredheight);
					if (orinentation == ORIENTATION_SOUTH)
					{
						horizontialJustification = 3;
					}
					else
					{
						horizontialJustification = 1;
					}
					if (dataLabelPositioning == 1)
					{
						verticalJustification = 2;
					}
					else
					{
						verticalJustification = 5;
					}
					
				}
				// Both justification variables carry over between shown labels, starting at codes
				// 4 and 2, so a value set for one label stays until a later branch changes it.
				cl.setVerticalJustification(verticalJustification);
				cl.setHorizontialJustification(horizontialJustification);
			}
			else
			{
				cl.setVisible(false);
				cs.setVisible(false);
			}
			
			if (labelCounter == displayEveryXthlabel)
			{
				labelCounter = 0;
			}
		}
		
		// share the frame width between the displayed labels
		
		double newWidth = cpFrame.getWidth() / labelsAdded;

		// labelsAdded is at least 1 because index 0 is always shown and sizeChanged requires
		// labels, so the width division above never divides by zero. Hidden labels get the same
		// width.
		for (int i = 0; i < canvassLabels.size(); i++)
		{
			
			CanvassLabel cl = canvassLabels.get(i);
			cl.makeSize(newWidth, cl.getHeight());
		}		
		// The frame height becomes the tallest shown label's height, which is the capped
		// requiredheight.
		cpFrame.makeSize(cpFrame.getWidth(), highestLabel);
		
	}
	
	private void resizeContinousHorizontialAxis()
	{
		// Fits a numeric horizontal axis. It hides the main line, picks labels by bisection,
		// reformats their numbers, and places rotated labels under ticks spread across the graph's
		// width.
		mainAxisLine.setVisible(false);
		double width = cpFrame.getWidth();
		
		double labelFont = labelAstheticTemplate.getFontSize();
		double minLabelwidth = labelFont +2;
		double highestLabel = 0d;

		int availableLabels = canvassLabels.size();
		int numOfLabelsAbleToDisplay = (int)(width / minLabelwidth);

		if (numOfLabelsAbleToDisplay > availableLabels)
		{
			numOfLabelsAbleToDisplay = availableLabels;

		}
		
		// With no room for even one label, the frame height drops to zero and every label keeps
		// its previous state.
		if (numOfLabelsAbleToDisplay <= 0) { cpFrame.makeSize(width, highestLabel); return; }
		
		if (numOfLabelsAbleToDisplay > 0 && availableLabels > 0)
		{
			ArrayList<CanvassLabel> labelsToDisplay = new ArrayList<CanvassLabel>();
			
			int indexLast = canvassLabels.size() - 1;
						
			// The last and first labels are picked first, so both ends of the scale are shown
			// whenever there is room for two.
			if (numOfLabelsAbleToDisplay >= 1) { labelsToDisplay.add(canvassLabels.get(indexLast)); }
			
			if (numOfLabelsAbleToDisplay >= 2) { labelsToDisplay.add(canvassLabels.get(0)); }
				
				int shownLabels = labelsToDisplay.size();
				
				// fill in the remaining labels by repeatedly bisecting the gaps between shown labels
				if (numOfLabelsAbleToDisplay > 2)
				{
					ArrayList<Integer[]> intervals = new ArrayList<Integer[]>();
					intervals.add(new Integer[] {1, indexLast - 1});
					
					// A whole level of midpoints is added only when the remaining budget covers
					// every open interval. Example: 11 labels with room for 5 pick 10 and 0, then
					// 5 from [1,9], then 2 from [1,4] and 7 from [6,9]. The next level has four
					// intervals but no budget left, so it stops at five.
					while (!intervals.isEmpty() && (numOfLabelsAbleToDisplay - shownLabels) >= intervals.size())
					{						
						ArrayList<Integer[]> intervalsNew = new ArrayList<Integer[]>();
						for (int i = 0; i < intervals.size(); i++) 
						{	
							Integer[] interval = intervals.get(i);	
							
							int indexIntervalMiddle = interval[0];
							// Intervals of one or two indices take their first index, so [3,4]
							// takes 3 and leaves [4,4] for the next level.
							if (interval[1] - interval[0] > 1)
							{
								indexIntervalMiddle = (interval[0] + interval[1]) / 2;					
								
								
							}
							
							labelsToDisplay.add(canvassLabels.get(indexIntervalMiddle));

							if (interval[0] < indexIntervalMiddle)
							{
								Integer[] intervalNew = new Integer[] {interval[0], indexIntervalMiddle - 1};
								intervalsNew.add(intervalNew);
							}
							
							if (indexIntervalMiddle < interval[1])
							{
								Integer[] intervalNew = new Integer[] {indexIntervalMiddle + 1, interval[1]};
								intervalsNew.add(intervalNew);
							}
								
						}
										
						shownLabels = labelsToDisplay.size();					
						intervals.clear();
						intervals.addAll(intervalsNew);
						
					}
				}

				
			formatLabelsMinimalistic(labelsToDisplay);
			
			// Shifts the label left by about half its width so the rotated text sits on its tick;
			// font 12 gives a shift of 6.
			double labelShift = (minLabelwidth / 2d) - 1 ;
			
			
			
			for (int i = 0; i < canvassLabels.size(); i++)
			{
				CanvassLabel cl = canvassLabels.get(i);
				CanvassLine cs = pointMarks.get(i);
				cl.setIncludeWhenDeterminingGroupOutline(false);
				cl.setIncludeWhenDerivingFirstObjectSelected(false);
				cs.setIncludeWhenDeterminingGroupOutline(false);
				cs.setIncludeWhenDerivingFirstObjectSelected(false);

				boolean show = labelsToDisplay.contains(cl);
				if (!show)
				{
					cl.setVisible(false);
					cs.setVisible(false);
				}
				else
				{
					
					cl.setRotation(90);					
					
					double xPos = 0d;
					// Positions run from the graph's left edge across its width less BUFFER_HALF
					// and 1. The two end cases give the same values the middle formula would.
					// Example: x 50, width 206 and 10 intervals give a span of 199, so i = 5 lands
					// at 149.5 and the last label at 249.
					if (i == indexLast)
					{
						xPos = graph.getGraphXPos() + graph.getGraphWidth() - BUFFER_HALF - 1d;
					}
					else if (i== 0)
					{
						xPos = graph.getGraphXPos();
					}
					else
					{
						xPos = graph.getGraphXPos() + (graph.getGraphWidth() - BUFFER_HALF - 1d) * i / indexLast;
					}
										
					// Rotated by 90, a label's height is the width its text needs, and the tallest
					// such value sets the frame height.
					double myHeight = GUIComponent.calculateRequiredWidthOfTextField(cl.getLabelText(), cl.getLabelFont(), 0);
					if (highestLabel < myHeight) { highestLabel = myHeight; }
					
					// The tick becomes vertical at xPos and keeps its current top and bottom; the
					// label starts 2 below the tick's bottom.
					cs.setShape(new Line2D.Double(xPos, cs.getY(), xPos, cs.getBottom()));
					cl.moveToPosition(xPos - labelShift, cs.getBottom() +2d);
					
					cl.makeSize(minLabelwidth + 2, myHeight );
					cl.setLockHeight(myHeight);
					
					
					cl.setVisible(true);
					cs.setVisible(true);
					
					cl.setVerticalJustification(5);
				}

			}
			
			
			cpFrame.makeSize(width, highestLabel);
		}
	}

	private void resizeVerticalAxis()
	{
		
		// Fits an east/west axis to the graph. The main line spans the graph top to one below its
		// bottom, and labels are chosen by the same bisection. Each shown label is centred on a
		// tick at its proportional height, and the frame narrows to the widest shown label.
		double minLabelheight = labelAstheticTemplate.getFontSize() + 2;
		double halfLabelHeight = labelAstheticTemplate.getFontSize() / 2;
		double height = graph.getGraphHeight() + BUFFER;
		
		double axisBottom = graph.getGraphBottom() + 1d;
		
		
		int availableLabels = canvassLabels.size();
		// Example: font 12 gives 14-high labels and a divisor of 13. A graph 248 high plus BUFFER
		// 12 gives 260, so 20 labels fit.
		int numOfLabelsAbleToDisplay = (int)(height / (minLabelheight - 1) );
		if (numOfLabelsAbleToDisplay > availableLabels)
		{
			numOfLabelsAbleToDisplay = availableLabels;

		}
		
		if (numOfLabelsAbleToDisplay > 0 && availableLabels > 0)
		{
			mainAxisLine.setShape(new Line2D.Double(mainAxisLine.getX(), graph.getGraphYPos(), mainAxisLine.getX(), axisBottom));
			mainAxisLine.setVisible(true);
			
			ArrayList<CanvassLabel> labelsToDisplay = new ArrayList<CanvassLabel>();
			
			int indexLast = canvassLabels.size() - 1;
						
			if (numOfLabelsAbleToDisplay >= 1) { labelsToDisplay.add(canvassLabels.get(indexLast)); }
			
			if (numOfLabelsAbleToDisplay >= 2) { labelsToDisplay.add(canvassLabels.get(0)); }
				
				int shownLabels = labelsToDisplay.size();
				
				// fill in the remaining labels by repeatedly bisecting the gaps between shown labels
				if (numOfLabelsAbleToDisplay > 2)
				{
					ArrayList<Integer[]> intervals = new ArrayList<Integer[]>();
					intervals.add(new Integer[] {1, indexLast - 1});
					
					while (!intervals.isEmpty() && (numOfLabelsAbleToDisplay - shownLabels) >= intervals.size())
					{						
						ArrayList<Integer[]> intervalsNew = new ArrayList<Integer[]>();
						for (int i = 0; i < intervals.size(); i++) 
						{	
							Integer[] interval = intervals.get(i);	
							
							int indexIntervalMiddle = interval[0];
							if (interval[1] - interval[0] > 1)
							{
								indexIntervalMiddle = (interval[0] + interval[1]) / 2;					
								
								
							}
							
							labelsToDisplay.add(canvassLabels.get(indexIntervalMiddle));

							if (interval[0] < indexIntervalMiddle)
							{
								Integer[] intervalNew = new Integer[] {interval[0], indexIntervalMiddle - 1};
								intervalsNew.add(intervalNew);
							}
							
							if (indexIntervalMiddle < interval[1])
							{
								Integer[] intervalNew = new Integer[] {indexIntervalMiddle + 1, interval[1]};
								intervalsNew.add(intervalNew);
							}
								
						}
										
						shownLabels = labelsToDisplay.size();					
						intervals.clear();
						intervals.addAll(intervalsNew);
						
					}
				}
				
			// Only numeric labels are reformatted, because formatLabelsMinimalistic parses every
			// label it is given as a number.
			if (treatAsContinousScale) { formatLabelsMinimalistic(labelsToDisplay); }
			
			double actualWidth = 0d;
			
			// This walks from the top label (the last index) down to index 0. Every interior label
			// is placed by its index between the top and the axis bottom.
			for (int i = indexLast; i >= 0; i--)
			{
				CanvassLabel cl = canvassLabels.get(i);
				CanvassLine cs = pointMarks.get(i);

				cl.setClipTextOutsideOfBoundingRectangle(false);

				boolean show = labelsToDisplay.contains(cl);
				
				double yPos = 0d;
				if (i == indexLast)
				{
					yPos = graph.getGraphYPos();
				}
				else if (i== 0)
				{
					yPos = axisBottom;
				}
				else
				{
					// Index 0 sits at the axis bottom and the last index at the graph top, with
					// interior labels spread by (indexLast - i) / indexLast in double arithmetic.
					// Example: top 20, bottom 221 and indexLast 10 put i = 4 at 20 + 201 * 6 / 10
					// = 140.6.
					yPos = graph.getGraphYPos() + (axisBottom - graph.getGraphYPos()) * (indexLast - i) / indexLast;
				}
				if (!show)
				{
					cl.setVisible(false);
					cs.setVisible(false);
					
					// Hidden labels and ticks are parked just below the frame's top instead of
					// staying at their old heights.
					cl.moveToPosition(cl.getX(), cpFrame.getY() + 1d);
					cs.moveToPosition(cl.getX(), cpFrame.getY() + 1d);
				}
				else
				{
					
					cs.setShape(new Line2D.Double(cs.getX(), yPos, cs.getRight(), yPos));
					cs.setVisible(true);
					
					cl.makeSize(cl.getWidth(), minLabelheight);
					
					// Right-aligns the label in the frame and centres it on the tick: font 12
					// gives height 14 and a half height of 6, so a tick at y 100 puts the label at
					// 93 to 107.
					cl.moveToPosition(cpFrame.getRight() - cl.getWidth(), cs.getY() - halfLabelHeight - 1d);
					cl.setVisible(true);

					if (cl.getWidth() > actualWidth) { actualWidth = cl.getWidth(); }
				}
			}
			
			if (cpFrame.getWidth() > actualWidth) 
			{ 
				// The frame only ever shrinks here. It keeps its right edge, takes the widest
				// shown label's width, moves its top to the graph top and keeps a height of at
				// least 1.
				cpFrame.reshape(cpFrame.getRight() - actualWidth, graph.getGraphYPos(), actualWidth, Math.max(1d, cpFrame.getHeight()));						
			}
			
		}
	}
	
	/**
	 * Repositions the graphic components that make up the axis
	 */
	protected void repositionComponents()
	{
		// Blocks sizeChanged during the nominal layout, which builds from origin 0,0. The grouping
		// is then moved back to where it was and fitted once.
		optimiseSkipSizeChange = true;
		
		Rectangle2D rec = getShape().getBounds2D();
		if (orinentation == ORIENTATION_SOUTH || orinentation == ORIENTATION_NORTH)
		{
			repositionNorthSouth();
		}
		else
		{
			repositionEastWest();
		}
		
		moveToPosition(rec.getX(), rec.getY());
		optimiseSkipSizeChange = false;
		
		sizeChanged();
		
	}
	
	/**
	 * Repositions the axis for an east west orientation - hence stack vertical
	 */
	private void repositionEastWest()
	{
		setLockHeight(false);
		setLockWidth(false);

		
		// Lays labels out in a nominal column 100 high: four labels get 25 each, at 0, 25, 50 and
		// 75. resizeVerticalAxis later works out the real positions from the graph.
		double height = 100d;
		
		double x = 0d;
		double y = 0d;
		double labelHeight = 0d;
		double nextPos = 0d;
		double pointMarkerShift = 0d;
		double widestLabel = 0d;
		for (int i = 0; i < canvassLabels.size(); i++)
		{
			CanvassLabel cl = canvassLabels.get(i);
			if (cl.getWidth() > widestLabel)
			{
				widestLabel = cl.getWidth();
			}
		}
		// Column width is the widest label plus LABEL_BORDER_BUFFER (8).
		double width = widestLabel + LABEL_BORDER_BUFFER;

		labelHeight = height / (double) canvassLabels.size();
		
		
		
		for (int i = 0; i < canvassLabels.size(); i++)
		{
			// Labels are taken from the end, so the last data point goes at the top of the column
			// and the first at the bottom.
			CanvassLabel cl = canvassLabels.get(canvassLabels.size() - 1 - i);
			cl.setVerticalJustification(5);
			CanvassLine cline = pointMarks.get(i);
			double xposition = 0;
			if (cl.getWidth() > widestLabel)
			{
				widestLabel = cl.getWidth();
			}
			if (orinentation == ORIENTATION_EAST)
			{
				cl.reshape(width - (LABEL_BORDER_BUFFER + cl.getWidth()), nextPos, cl.getWidth(), labelHeight);
				cl.setHorizontialJustification(3);
				xposition = x + width - POINT_MARK_SIZE;
			}
			else
			{
				cl.setShape(new  Rectangle2D.Double(LABEL_BORDER_BUFFER, nextPos, cl.getWidth(), labelHeight));
				cl.setHorizontialJustification(1);
				xposition = x;
			}						
							
			cline.setShape(new Line2D.Double(xposition , nextPos + pointMarkerShift, xposition + POINT_MARK_SIZE, nextPos + pointMarkerShift));
					
			
			nextPos += labelHeight;
			
		}
		// Reapplies the positioning rule, because the loop reset every label's vertical
		// justification to 5.
		setDataLabelPositioning(getDataLabelPositioning());
		cpFrame.reshape(x, y, widestLabel, nextPos);
				
		
		// East axes draw the main line on the column's right side, west axes on its left.
		if (orinentation == ORIENTATION_EAST) { x = x + width; }
		
		mainAxisLine.setShape(new Line2D.Double(x, y, x, nextPos));
		
		configureShapeForCanvassObjects();
		
		setLockWidth(true);
	}

	/**
	 * Repositions the axis for a north south orientation - hence stack horizontal
	 */
	private void repositionNorthSouth()
	{
		setLockWidth(false);
		setLockHeight(false);
		// Lays labels out in a nominal row 100 wide. Each slot is 100 / count wide and its tick
		// marks the slot's left edge, so five labels give slots of 20 with ticks at 0, 20, 40, 60
		// and 80.
		double width = 100d;
		double height = 100d;
		double x = 0d;
		double y = 0d;
		double labelWidth = 0d;
		double nextPos = 0d;	
		double pointMarkerShift = 0d;
		labelWidth = width / (double) canvassLabels.size();
		// With positioning 2, the row starts half a slot to the left, ticks shift right by that
		// half slot, and slots widen to 100 / (count - 1). Five labels then start at -10, 15, 40,
		// 65 and 90, with ticks at 0, 25, 50, 75 and 100, so the ticks reach both ends.
		if (dataLabelPositioning == 2)
		{
			nextPos = -(labelWidth * 0.5 );
			pointMarkerShift = (labelWidth * 0.5);
			labelWidth = width / (double) (canvassLabels.size() - 1);
		}
		
		for (int i = 0; i < canvassLabels.size(); i++)
		{
			CanvassLabel cl = canvassLabels.get(i);
			
			cl.setShape(new  Rectangle2D.Double(nextPos, y + LABEL_BORDER_BUFFER, labelWidth, height - (LABEL_BORDER_BUFFER * 2)));
			
			double yposition = 0;
			
			if (orinentation == ORIENTATION_SOUTH)
			{
				cl.setShape(new  Rectangle2D.Double(nextPos, y + LABEL_BORDER_BUFFER, labelWidth, height - (LABEL_BORDER_BUFFER * 2)));
				// South ticks sit at the bottom of the row (95 to 100), north ticks at the top (0
				// to 5).
				yposition = y + height - POINT_MARK_SIZE;
			}						
			else
			{
				yposition = y;		
				
				
			}
			
			CanvassLine cline = pointMarks.get(i);
			
			
			cline.setShape(new Line2D.Double(nextPos + pointMarkerShift, yposition , nextPos + pointMarkerShift, yposition + POINT_MARK_SIZE));
			
			CanvassLine gridLine = (CanvassLine) connectedGridLines.get(i);
			// At this stage each grid line takes the same short segment as its tick.
			gridLine.setShape(new Line2D.Double(nextPos + pointMarkerShift, yposition , nextPos + pointMarkerShift, yposition + POINT_MARK_SIZE));
						
			nextPos += labelWidth;
		}			
		
		cpFrame.reshape(x, y, width, height);
		
		if (orinentation == ORIENTATION_SOUTH) { y = y + height; }
		
		mainAxisLine.setShape(new Line2D.Double(x, y, x + width, y));
		
		configureShapeForCanvassObjects();
		
		setLockHeight(true);

	}

	/**
	 * BUFFER is added to the graph height when counting vertical labels; BUFFER_HALF is kept clear
	 * at the right end of a continuous horizontal axis.
	 */
	public static final double BUFFER = 12 ;
	public static final double BUFFER_HALF = BUFFER / 2d;
	/**
	 * Gap between the labels and the frame edge in the nominal layouts.
	 */
	private static int LABEL_BORDER_BUFFER = 8;
	private boolean optimiseSkipSizeChange = false;
	/**
	 * Supplies the plotting area's position and size for the vertical and continuous horizontal
	 * fits; it stays null until setGraph is called.
	 */
	private AdvancedGraph graph = null;	
	
	/**
	 * A method of formatting labels that tries to prevent overly long labels but also prevents two different values
	 * being shown with the same label, e.g. 1.342 and 1.345 are the same at 2 decimal places
	 * 
	 * Also removes any rounding errors
	 * 
	 * @param listToFill :  ArrayList of Strings to store the actual labels that will be assigned
	 * @param lowerBound : The smallest number to be labeled
	 * @param upperBound : The largest number to be labeled
	 * @param step : the interval between labels e.g. 0,0.1,.2 etc.
	 * @param sdMin : minimum number of decimal places
	 * @param sdMax : Max number of decimal places 
	 * @return true if successful 
	 *  
	 */	
	private static boolean formatAsUniqueLabels(ArrayList<String> listToFill, double lowerBound, double upperBound, double step, int sdMin, int sdMax)
	{
		double currentValue = lowerBound;
		boolean error = true;		
		// Tries each decimal count from sdMin to sdMax and keeps the first that gives every step
		// value a distinct label. Example: 0 to 0.4 by 0.2 turns 0.2 into a second "0" at zero
		// places, then gives 0.0, 0.2 and 0.4 at one place. Each pass stops on reaching upperBound
		// exactly or on passing it. listToFill keeps the last attempt, and the result is false if
		// even sdMax places repeat a label.
		for (int sd = sdMin; sd <= sdMax && error; sd++)
		{
			error = false;
			currentValue = lowerBound;
			listToFill.clear();
			while (currentValue <= upperBound)
			{
				currentValue = MathsHelper.removeRoundingError(currentValue);
				
				String labelCandidate = String.format(Locale.UK,"%." + sd + "f",currentValue);
				if (listToFill.contains(labelCandidate))
				{
					error = true;
				}
				listToFill.add(labelCandidate);
				if (currentValue == upperBound) { break; }

				currentValue += step;

			}
		}
		
		return !error;
		
	}

	
	/**
	 * Lets callers hold off fitting while they make several changes; repositionComponents sets it
	 * back to false when it finishes.
	 */
	public void setOptimiseSkipSizeChange(boolean optimiseSkipSizeChange)
	{
		this.optimiseSkipSizeChange = optimiseSkipSizeChange;
	}

	/**
	 * @param graph the graph to set
	 */
	public void setGraph(AdvancedGraph graph)
	{
		this.graph = graph;
	}
	
	
	public void formatLabelsMinimalistic(ArrayList<CanvassLabel> labels)
	{
		ArrayList<Double> values = new ArrayList<Double>();
		Double lb = Double.MAX_VALUE;
		Double ub = -Double.MAX_VALUE;
		for (CanvassLabel cl : labels)
		{
			// Each label's originalLabelText is parsed as a number after its first space is
			// removed; text that isn't numeric throws NumberFormatException.
			Double value = Double.parseDouble(cl.originalLabelText.replaceFirst(" ", ""));
			values.add(value);
			if (value > ub) { ub = value; }
			if (value < lb) { lb = value; }
		}
		ArrayList<String> uniqueLabels = new ArrayList<String>();
		
		
		double range = ub - lb;

		if (values.size() == 1)
		{
			double value = values.get(0);
			// A single value is written in scientific form with a three-digit integer part and up
			// to three fraction digits.
			uniqueLabels.add(new DecimalFormat("000.###E0").format(value));
					
		}
		else
		{
			formatLabelsMinimalistic(values, uniqueLabels, range);
			// If the static overload didn't produce one label per value, each value is shown with
			// String.valueOf. After the whole-number path these are the rounded values, since that
			// path writes them back into the list.
			if (values.size() != uniqueLabels.size())
			{
				uniqueLabels = new ArrayList<String>(values.stream().map(v -> String.valueOf(v)).collect(Collectors.toList()));
			}				
		}
		
		for (int i = 0; i < values.size(); i++)
		{
			CanvassLabel cl = labels.get(i);
			String uniqueLabel = uniqueLabels.get(i);
			
			Path2D.Double pathN = cl.estimateLabelShape(uniqueLabel);
			// Text and outline are replaced together so the label's shape matches its new text.
			cl.setLabelTextAndShape(uniqueLabel, pathN);

		}	
		
	}
	
	/**
	 * Fills uniqueLabels with distinct labels for the values, using as few decimal places as possible
	 * and falling back to scientific notation when the labels get long
	 * 
	 * @param values : the values to be labeled
	 * @param uniqueLabels : ArrayList of Strings to store the labels
	 * @param range : the difference between the largest and smallest value
	 */
	public static void formatLabelsMinimalistic(ArrayList<Double> values, ArrayList<String> uniqueLabels, double range)
	{
		boolean success = true;
		int longestLength = 0;
		
		if (values.size() == 1)
		{
			uniqueLabels.add(new DecimalFormat("000.###E0").format(values.get(0)));
		}
		else
		{
			// Ranges no larger than the value count use fixed decimals, larger ones whole numbers.
			// Either path sets longestLength, which decides the switch to scientific form below.
			if (!(range > values.size()))
			{				
				int sd = 0;
				// Tries 0 to 5 decimal places and stops at the first that gives distinct labels.
				// Example: 0, 0.2, 0.4, 0.6, 0.8 and 1 (range 1) repeat "0" at zero places and
				// become 0, 0.2, 0.4, 0.6, 0.8 and 1.0 at one.
				for (sd = 0; sd <= 5; sd++)
				{
					success = true;
					uniqueLabels.clear();
					for (int i = 0; i < values.size(); i++) 
					{
						Double value = values.get(i);					
						String labelCandidate = "";
						
						
						
						
						if (value == 0d)
						{
							labelCandidate = "0";
						}
						else
						{
							value = MathsHelper.removeRoundingError(value);				
							labelCandidate = String.format(Locale.UK,"%." + sd + "f",value);
							// A value that rounds to zero at this precision, such as 0.001 at two
							// places giving 0.00, is shown as a plain 0.
							if (labelCandidate.matches("0.(0)+"))
							{
								labelCandidate = "0";
							}
						}
						if (uniqueLabels.contains(labelCandidate))
						{
							success = false;
						}
						uniqueLabels.add(labelCandidate);
						
						
					}
					if (success)
					{
						break;
					}
				}
				// After a failed search sd is 6, so longestLength becomes 7 and forces the
				// scientific attempt. Success at 5 places gives 6, which stays fixed-point.
				longestLength = sd + 1;
			}
			
			else
			{
				for (int i = 0; i < values.size(); i++) 
				{
					Double value = values.get(i);					
					String candidate = "";
					// Values are rounded to whole numbers and written back into the caller's list.
					// longestLength is the longest label, so 2500000 gives 7 and triggers
					// scientific form.
					value = MathsHelper.roundDouble(value, 0);
					values.set(i, value);
					candidate += value.longValue();
					
					if (candidate.length() > longestLength) {longestLength = candidate.length();}
					if (uniqueLabels.contains(candidate))
					{
						success = false;
					}
					uniqueLabels.add(candidate);
					
				}
				
			}
			

			// Scientific patterns keep a three-digit integer part before the exponent and try 0 to
			// 9 optional fraction digits, returning at the first set of distinct labels; zero is
			// always written as 0. If none succeeds, the list holds the last attempt cut off at
			// its first repeat, so it is shorter than values.
			if (longestLength > 6)
			{
				for (int prec = 0; prec < 10 ; prec++) 
				{
					uniqueLabels.clear();
					String prefix = "";
					if (prec > 0)
					{
						char[] chars = new char[prec];
						Arrays.fill(chars, '#');
						prefix = "." + new String(chars);
					}
					String format = "000" + prefix + "E0";
					DecimalFormat df = new DecimalFormat(format);
					success = true;
					for (int i = 0; i < values.size(); i++) 
					{
						Double value = values.get(i);					
						String labelCandidate = "";
						if (value == 0d)
						{
							labelCandidate = "0";
						}
						else
						{
							labelCandidate += df.format(value);
						}
						if (uniqueLabels.contains(labelCandidate))
						{
							success = false;
							break;
						}
						uniqueLabels.add(labelCandidate);
						
					}
					if (success && uniqueLabels.size() == values.size())
					{
						return;
					}
				}
			}
		}
		
	}
	
}

/*
 * Builds a graph axis as a grouping of canvas objects: one main line, plus one label, one point
 * mark and one grid line per data point, with a borderless frame rectangle behind them. Data
 * points come either from a numeric range (continuous scale, stored as Doubles) or from a list of
 * strings (discrete scale). Either setter rebuilds all the objects through
 * configureCanvassObjectsToDataPoints. repositionComponents then lays labels and marks out evenly
 * in a nominal 100-unit box for the current orientation, moves the grouping back to where it was,
 * and calls the sizeChanged override. sizeChanged places labels by value and shows only every Nth
 * one so they fit the frame. Labels and lines take their look from shared template objects.
 */
package uk.co.weltevik.minerva.guicomponents.advancegraphing;

import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLine;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;

/**
 * Used to draw an axis that can have discrete or continuous scales
 */

public class Axis extends CanvassObjectGrouping {

	/**
	 * Holds Doubles after the range overload of setDataPoints and Strings after the list overload;
	 * configureCanvassObjectsToDataPoints checks each element's type to build its label text.
	 */
	private ArrayList dataPoints = new ArrayList();
	
	/**
	 * Values compared against orinentation. repositionComponents sends NORTH and SOUTH to the
	 * horizontal layout and any other value to the vertical one. sizeChanged acts only on these
	 * four values.
	 */
	public static final int ORIENTATION_NORTH =1;
	public static final int ORIENTATION_EAST =3;
	public static final int ORIENTATION_SOUTH =5;
	public static final int ORIENTATION_WEST =7;
	
	
	private boolean hideOverLappingLabels = true;
	
	/**
	 * Aesthetics for all the labels on the axis
	 */
	private CanvassLabel labelAstheticTemplate = new CanvassLabel ("Template", 0,0,12, 0);	
	/**
	 * Aesthetics for all the lines showing the axis, specially the point marks
	 */
	private CanvassLine axisLineTemplate = new CanvassLine (new Line2D.Double (0,0,10,10));
	/**
	 * Aesthetics for all the lines showing the grid lines, if you choose to show it.
	 */
	CanvassLine gridLineAstheticTemplate = new CanvassLine (new Line2D.Double (0,0,10,10));
	

	/**
	 * Outside north/south, 1 selects vertical justification 2 and any other value 5. In
	 * repositionNorthSouth, 2 shifts labels half a slot and spreads the marks over the full width.
	 */
	private int dataLabelPositioning = 1;
	
	/**
	 * The resize methods compute the value of label i as min + i*step. For a range, max is one
	 * step past the requested upper bound; for a list, min, max and step are 0, the label count
	 * and 1.
	 */
	double min = 0;
	double max = 1;
	double step = 0;
	/**
	 * Chooses between the continuous and discrete horizontal resize in sizeChanged; the vertical
	 * resize uses min, max and step for both kinds.
	 */
	boolean treatAsContinousScale = true;
	boolean treatAsLogScale = false;
	int orinentation = ORIENTATION_EAST;
	
	/**
	 * removeCanvassLabels empties the grouping, so this line is re-added and relinked to
	 * axisLineTemplate on every rebuild.
	 */
	CanvassLine mainAxisLine = new CanvassLine (new Line2D.Double (0,0,10,10));
	
	/**
	 * List of data labels used to show values on the axis
	 */
	List canvassLabels = new ArrayList();
	
	/**
	 * List of label lines which point to the location on the axis, the point marks
	 */
	List pointMarks = new ArrayList();
	
	/**
	 * List of grid lines that connect to the point marks, if you choose to show them
	 */
	List connectedGridLines = new ArrayList();
	
	/**
	 * Gap between labels and the axis or frame edge; it is also part of the minimum label size
	 * that decides how many labels fit.
	 */
	private static int LABEL_BORDER_BUFFER = 8;
	private static int POINT_MARK_SIZE = 5;
	
	/**
	 * Unfilled, borderless frame kept at the back of the grouping; the resize methods fit labels
	 * into its bounds and then resize it to the labels' extent.
	 */
	CanvassPolygon cpFrame = new CanvassPolygon(new Rectangle2D.Double(0,0,10,10));
	
	/**
	 * Constructor that creates a vertical axis
	 */
	public Axis() {	
		
		setup();
		
		
		
	}

	private void setup() {
		
		gridLineAstheticTemplate.getBorderStyle().setColour(Color.lightGray);
		
		// dataPoints is still empty here, so only the main line and the frame are added and laid
		// out.
		configureCanvassObjectsToDataPoints();
		
		
		
		setIncludeInvisibleDuringShapeCal(false);
		
		cpFrame.setFilled(false);
		cpFrame.setVisibleBorder(false);
		
	}
	
	public int getOrinentation() {
		return orinentation;
	}

	/**
	 * Each orientation places labels, marks and the main line differently, so the whole layout is
	 * redone at once.
	 */
	public void setOrinentation(int orinentation) {
		this.orinentation = orinentation;
		repositionComponents();
	}

	public int getDataLabelPositioning() {
		return dataLabelPositioning;
	}

	/**
	 * Every label first gets vertical justification 5; east/west axes then switch to 2 when
	 * positioning is 1, and north/south axes keep 5.
	 */
	public void setDataLabelPositioning(int dataLabelPositioning) {
		this.dataLabelPositioning = dataLabelPositioning;
		
		for (int i=0; i<canvassLabels.size();i++) {
		CanvassLabel cl = (CanvassLabel)canvassLabels.get(canvassLabels.size()-1 -i);
		cl.setVerticalJustification (5);
		if (orinentation == ORIENTATION_EAST || orinentation == ORIENTATION_WEST) {
			if (dataLabelPositioning == 1) cl.setVerticalJustification (2);
			else cl.setVerticalJustification (5);
		}
		}
	}

	/**
	 * Gets the label aesthetics template, which is applied to every label
	 * @return Returns the labelAstheticTemplate.
	 */
	public CanvassLabel getLabelAstheticTemplate() {
		return labelAstheticTemplate;
	}
	
	public CanvassLine getAxisLineTemplate() {
		return axisLineTemplate;
	}
	
	/**
	 * Gets a list of point marks, which are the line segements that connect the labels
	 * to points on the axis
	 */
	public List getPointMarks() {
		return pointMarks;
	}
	
		
	public boolean isTreatAsLogScale() {
		return treatAsLogScale;
	}

	public void setTreatAsLogScale(boolean treatAsLogScale) {
		this.treatAsLogScale = treatAsLogScale;
	}

	/**
	 * Sets up a continuous scale running from lowerBound to upperBound in increments of step
	 */
	public void setDataPoints (double lowerBound, double upperBound, double step) {
		
		treatAsContinousScale = true;
		
		dataPoints.clear();
		
		// The pattern keeps three significant digits in engineering notation, so each value is
		// rounded (1.2345 becomes 1.23) before being parsed back. Locale.ROOT gives the '.'
		// separator and 'E' symbol that new Double(String) accepts.
		DecimalFormat df = new DecimalFormat ("##0.##E0", new DecimalFormatSymbols(Locale.ROOT));
		
		double currentValue = lowerBound;
		// Extending the bound by one step keeps the requested upper bound even when the running
		// value lands slightly off it: 0 to 1 in steps of 0.25 gives 0, 0.25, 0.5, 0.75 and 1.0.
		// The loop ends only if step is positive.
		upperBound += step;
		while (currentValue<upperBound) {
			dataPoints.add(new Double( df.format(currentValue)));
			currentValue +=step;
			// The cleaned value is kept, so currentValue does not accumulate rounding error
			// from the repeated addition.
			currentValue = MathsHelper.removeRoundingError (currentValue);
		}
		
		// max keeps the extended bound, so that example yields max 1.25 and a range of 1.25 in the
		// resize methods.
		min = lowerBound;
		max = upperBound;
		this.step = step;
		
		configureCanvassObjectsToDataPoints();
	}
	
	
	public void setDataPoints (List labels) {
	
		dataPoints.clear();
		treatAsContinousScale = false;
		
		for (int i=0; i<labels.size();i++) {
			// Each element must be a String, or the cast throws.
			String s = (String)labels.get(i);
			dataPoints.add (s);
		}

		// For three labels the range is 3, so resizeVerticalAxis places label i at i/3 of the
		// frame height.
		min = 0;
		max = labels.size();
		step = 1;
		
		configureCanvassObjectsToDataPoints();
		}
	
	
	/**
	 * Creates one label, one point mark and one grid line per data point, keeping the three lists
	 * index-aligned with dataPoints; the resize methods read entry i from all three lists
	 * together.
	 */
	private void configureCanvassObjectsToDataPoints() {
		removeCanvassLabels();
		
		String label = "";
		for (int i=0; i<dataPoints.size();i++) {
			if (dataPoints.get(i) instanceof Double) {
				Double value = (Double)dataPoints.get(i);
				// Values within 1e-14 of zero are shown as 0.0 instead of a tiny exponent;
				// Double.toString then gives text such as 0.5 or 1.0.
				if (value<1e-14&& value>-1e-14) value =new Double(0);
				label = value.toString();
			} else
			  label = (String)dataPoints.get(i);
		
			CanvassLabel cl = new CanvassLabel (label,0, 0, 12, 0);
			cl.linkAstheticsToCanvassObject (labelAstheticTemplate);
			cl.setClipTextOutsideOfBoundingRectangle(true);
			cl.setBufferBetweenTextAndBorder (0);
			addNewCanvassObject (cl);
			canvassLabels.add (cl);
			
			CanvassLine cline = new CanvassLine (new Line2D.Double (0,0,10,10));
			cline.linkAstheticsToCanvassObject(axisLineTemplate);
			addNewCanvassObject(cline);
			pointMarks.add (cline);
			
			CanvassLine gridline = new CanvassLine (new Line2D.Double (0,0,10,10));
			gridline.linkAstheticsToCanvassObject(this.gridLineAstheticTemplate);
			// Grid lines are linked to their template but not added to the grouping, so they are
			// reachable only through getConnectedGridLines.
			connectedGridLines.add (gridline);	
		}
		
		
		// The frame is re-added after the grouping was emptied and sent to the back so the labels
		// and lines draw over it.
		addNewCanvassObject(cpFrame);
		moveCanvassObjectToBackOfGrouping (cpFrame);
		
		repositionComponents();
		
	}
	
	
	public List getConnectedGridLines() {
		return connectedGridLines;
	}
	/**
	 * Unregisters each label and point mark from its template before the grouping is emptied; grid
	 * lines are only dropped from their list.
	 */
	private void removeCanvassLabels () {
		
		for (int i=0; i<canvassLabels.size();i++) {
			CanvassLabel cl = (CanvassLabel)canvassLabels.get(i);
			CanvassLine cline = (CanvassLine)pointMarks.get(i);
			labelAstheticTemplate.removeListener (cl);
			axisLineTemplate.removeListener (cline);
			
			
		}
		
		removeAllCanvassObjects();
		
		addNewCanvassObject (mainAxisLine);
		
		
		// Removing the listener before linking keeps the main line from being registered with the
		// template twice across rebuilds.
		axisLineTemplate.removeListener (mainAxisLine);
		mainAxisLine.linkAstheticsToCanvassObject (axisLineTemplate);
		
		
		
		canvassLabels.clear();
		pointMarks.clear();
		connectedGridLines.clear();
	}
	
	
	@Override
	protected void sizeChanged() {
		
		// Skips resizing before the grouping has a shape or when there are no labels, which keeps
		// the index loops and the division by labelsAdded off empty lists.
		if (!hideOverLappingLabels || shape == null || canvassLabels.size()<=0) return;
		
		if (orinentation == Axis.ORIENTATION_EAST || orinentation == Axis.ORIENTATION_WEST)
			resizeVerticalAxis();
				
		if (orinentation == Axis.ORIENTATION_SOUTH || orinentation == Axis.ORIENTATION_NORTH) {
		
			if (treatAsContinousScale) 
				resizeContinousHorizontialAxis();
			else resizeHorizontialAxis();
		}
	}
	
	/**
	 * Handles the resizing scenario for axis that are discrete AND horizontial
	 */
	private void resizeHorizontialAxis () {
		
		double maxHeight = 100;
		
		Line2D.Double line = (Line2D.Double)mainAxisLine.getShape();
		double rotation = 0, requiredheight =0;
		int verticalJustification = 4, horizontialJustification = 2;
		double width = cpFrame.getWidth();
		// The minimum label slot is the font size plus 13: a size of 12 gives 25, so a 200-wide
		// frame fits 8 labels, capped at the label count.
		double minLabelwidth = labelAstheticTemplate.getFontSize() + LABEL_BORDER_BUFFER + 5;
		int availableLabels = canvassLabels.size();
		int numOfLabelsAbleToDisplay = (int)(width/minLabelwidth);
		if (numOfLabelsAbleToDisplay > availableLabels) numOfLabelsAbleToDisplay = availableLabels;
		
		for (int i=0; i<canvassLabels.size();i++) {
			CanvassLabel cl = (CanvassLabel)canvassLabels.get(i);
			
			// The text width with padding 5 is kept as the height a 90-degree label needs.
			// Rotation stays 90 once any label needs it, and requiredheight ends with the last
			// label's value, which every shown label then uses.
			double[] requiredHeight = uk.co.weltevik.minerva.guicomponents.util.GUIComponent.getRequiredHeightToContainText(cl.getLabelText(),	cl.getLabelFont(), cl.getWidth(), true);
			requiredheight = uk.co.weltevik.minerva.guicomponents.util.GUIComponent.calculateRequiredWidthOfTextField (	cl.getLabelText(), cl.getLabelFont(),5);
		
			// labels that would wrap onto more than two lines are rotated instead
			if (requiredHeight[1] > 2) {
				rotation = 90;
				
					
			
			}
			
			else requiredheight = requiredHeight[0];
			
		}
		
		if (requiredheight > maxHeight) requiredheight = maxHeight;
		
		// N is the label count divided by the number that fit, rounded down: 20 labels and 8 slots
		// give N = 2. With N = 1 every label shows; with N = 0 the counter never resets, so only
		// the first label shows.
		int displayEveryXthlabel = 0;
		if (numOfLabelsAbleToDisplay>0) { 
				displayEveryXthlabel =  (int)(availableLabels/numOfLabelsAbleToDisplay);
		}
		
			double labelCounter = 0;
			double highestLabel =0;
			int labelsAdded = 0;
			for (int i=0; i<canvassLabels.size();i++) {
				
				
				CanvassLabel cl = (CanvassLabel)canvassLabels.get(i);
				CanvassLine cs = (CanvassLine)pointMarks.get(i);
				labelCounter++;
				// The counter equals 1 only at the first label of each group of N, so only that
				// label and its mark are made visible.
				if (labelCounter == 1) {
					labelsAdded++;
					cl.setRotation ((int)rotation);
				cl.setVisible(true);
				cs.setVisible(true);
				if (highestLabel< requiredheight) highestLabel = requiredheight;
				
				if (rotation ==0) {
					cl.makeSize (cl.getWidth(), requiredheight);
				cl.setHorizontialJustification(2);
				
				if (orinentation== ORIENTATION_SOUTH) {
					// On a south axis an unrotated label is lifted above the axis line by its
					// height plus twice the border buffer.
					cl.moveToPosition(cl.getX(), line.getY1()-(LABEL_BORDER_BUFFER*2+cl.getHeight()));
					verticalJustification = 5;
				}
				
				} else {
					cl.makeSize(cl.getWidth(), requiredheight);
					
					if (orinentation == ORIENTATION_SOUTH)
						horizontialJustification = 3;
					else  horizontialJustification = 1;
					
					if (this.dataLabelPositioning == 1) verticalJustification = 2;
					else verticalJustification = 5;
				}
				
				cl.setVerticalJustification (verticalJustification);
				cl.setHorizontialJustification(horizontialJustification);
				} else { 
					cl.setVisible(false);
				cs.setVisible(false);
				}
				
				if (labelCounter ==displayEveryXthlabel) labelCounter=0;
			}			
		
			// Every label, hidden or not, gets the frame width divided by the number shown;
			// labelsAdded is at least 1 because the first label is always shown.
			double newWidth = cpFrame.getWidth()/labelsAdded;
			for (int i=0; i<canvassLabels.size();i++) {
				CanvassLabel cl = (CanvassLabel)canvassLabels.get(i);
				cl.makeSize(newWidth, cl.getHeight());
			
			}		
			
			
			cpFrame.makeSize(cpFrame.getWidth(), highestLabel);
			
			
		}
	
	
	
	/**
	 * Continuous horizontal case: shown labels are placed at their value's x position, rotated 90
	 * degrees.
	 */
	private void resizeContinousHorizontialAxis () {
		double width = cpFrame.getWidth();
		double minLabelwidth = labelAstheticTemplate.getFontSize() + LABEL_BORDER_BUFFER +5;
		
		double range = max - min;
		
		// Canvas units per scale unit: a width of 250 over a range of 1.25 gives 200, so the label
		// for 0.5 starts 100 units right of the frame's left edge.
		double unitWidth = width/range;
		
		double highestLabel = 0;
		int availableLabels = canvassLabels.size();
		int numOfLabelsAbleToDisplay = (int)(width/minLabelwidth);
		if (numOfLabelsAbleToDisplay > availableLabels) numOfLabelsAbleToDisplay = availableLabels;
		
		
		// If not even one label fits, no label is touched and only the frame height is set, to 0.
		if (numOfLabelsAbleToDisplay>0) { 
			
			int displayEveryXthlabel =(int) (availableLabels/numOfLabelsAbleToDisplay);
			
			
			double labelCounter = 0;
			for (int i=0; i<canvassLabels.size();i++) {
				
				
				CanvassLabel cl = (CanvassLabel)canvassLabels.get(i);
				CanvassLine cs = (CanvassLine)pointMarks.get(i);
				
				cl.setRotation (90);
				if (orinentation== ORIENTATION_SOUTH) 
					cl.setVerticalJustification(3);
				else 
					cl.setVerticalJustification(1);
				
				labelCounter++;
				if (labelCounter == 1) {
					double valueOflabel = min+i*step;					
					double xPos = cpFrame.getX()+(valueOflabel -  min)*unitWidth;
					// Because the label is rotated, its unpadded text width serves as its height,
					// and the tallest label sets the frame height.
					double myHeight = uk.co.weltevik.minerva.guicomponents.util.GUIComponent.calculateRequiredWidthOfTextField (	cl.getLabelText(), cl.getLabelFont(),	0);
					if (highestLabel < myHeight) highestLabel = myHeight;
					cl.moveToPosition(xPos, cl.getY());
					cl.makeSize(minLabelwidth, myHeight);
							
					cl.setLockHeight(minLabelwidth);
					
					// A label running past the frame's right edge is hidden with its mark, even
					// when it falls on an Nth position.
					if (cl.getRight()>cpFrame.getRight()) 
					{
						cl.setVisible(false);
						cs.setVisible(false);
					} else {
						cl.setVisible(true);
						cs.setVisible(true);
					}
					
					// The mark becomes a vertical line at the label's x, keeping its current top
					// and bottom.
					cs.setShape (new Line2D.Double(xPos, cs.getY(), xPos, cs.getBottom()));
					cl.setVerticalJustification(5);
					
				} else { cl.setVisible(false);
				cs.setVisible(false);
				}
				
				if (labelCounter ==displayEveryXthlabel) labelCounter=0;
			}
		} 
		
		cpFrame.makeSize(width, highestLabel);

	}
		
	private void resizeVerticalAxis () {			
		
		double height = cpFrame.getHeight();
		// The minimum row is the font size plus 8 (20 for size 12). It decides how many labels fit
		// the frame height and is also the height of each shown label.
		double minLabelheight =labelAstheticTemplate.getFontSize() + LABEL_BORDER_BUFFER;
		
		double range = max - min;
		
		double unitheight = (double)((double)height/range);
	
		int availableLabels = canvassLabels.size();
		int numOfLabelsAbleToDisplay = (int)(height/minLabelheight);
		if (numOfLabelsAbleToDisplay > availableLabels) numOfLabelsAbleToDisplay = availableLabels;
		
		int displayEveryXthlabel = 0;
		if (numOfLabelsAbleToDisplay>0) { 
				displayEveryXthlabel =  (int)(availableLabels/numOfLabelsAbleToDisplay);
		}
		
			double labelCounter = 0; 
			for (int i=0; i<canvassLabels.size();i++) {
				
				CanvassLabel cl = (CanvassLabel)canvassLabels.get(i);
				CanvassLine cs = (CanvassLine)pointMarks.get(i);
				
				CanvassLine gridLine = (CanvassLine)connectedGridLines.get(i);
				
				labelCounter++;
				if (labelCounter == 1) {
					double valueOflabel = min+i*step;
					
					// Values rise from the frame bottom. With height 125, range 1.25 and a row of
					// 20, the label for 0.5 gets y = bottom - 50 - 20, so its bottom edge sits 50
					// units up, where its mark and grid line go.
					double yPos = cpFrame.getBottom()-(valueOflabel -  min)*unitheight-minLabelheight;
					cl.moveToPosition(cl.getX(),yPos);		
					cl.makeSize (cl.getWidth(), minLabelheight);
					cl.setVisible(true);
					// Mark and grid line keep their horizontal extent and move to the label's
					// bottom edge.
					cs.setShape (new Line2D.Double(cs.getX(), cl.getBottom(), cs.getRight(), cl.getBottom()));
					cs.setVisible(true);
			
					gridLine.setShape (new Line2D.Double(gridLine.getX(), cl.getBottom(), gridLine.getRight(), cl.getBottom()));
					gridLine.setVisible(true);
										
					// A label whose top rises above the frame is hidden along with its mark and
					// grid line, and collapsed to zero height at the frame top.
					if (cl.getY()<cpFrame.getY()) { 
						
						cl.setVisible(false);
						cs.setVisible(false);
						gridLine.setVisible(false);
						
						cl.moveToPosition (cl.getX(), cpFrame.getY());
						cl.makeSize (cl.getWidth(), 0);
						cs.moveToPosition (cl.getX(), cpFrame.getY());
					
						gridLine.setShape (new Line2D.Double(gridLine.getX(), cl.getBottom(), gridLine.getRight(), cl.getBottom()));
						
					}
				} else {
					cl.setVisible(false);
					cs.setVisible(false);
					gridLine.setVisible(false);
					
					
						// Skipped labels are parked the same way: zero height at the frame top,
						// with their mark and grid line moved there too.
						cl.moveToPosition (cl.getX(), cpFrame.getY());
						cl.makeSize (cl.getWidth(), 0);
						cs.moveToPosition (cl.getX(), cpFrame.getY());
					
						gridLine.setShape (new Line2D.Double(gridLine.getX(), cl.getBottom(), gridLine.getRight(), cl.getBottom()));
				
				}
				
				if (labelCounter ==displayEveryXthlabel) labelCounter=0;
			}
		mainAxisLine.setShape(new Line2D.Double(mainAxisLine.getX(), cpFrame.getY(), mainAxisLine.getX(), cpFrame.getY()+cpFrame.getHeight()));
		
		
		
	}
	
	protected void repositionComponents () {
			
		// Both layouts build everything from origin 0,0, so the current bounds are saved first and
		// restored by the move below.
		Rectangle2D rec = getShape().getBounds2D();
		
		if (orinentation == ORIENTATION_SOUTH || orinentation == ORIENTATION_NORTH)
			repositionNorthSouth();
		else 
			repositionEastWest();
		
		
		moveToPosition(rec.getX(), rec.getY());
		
		// The layouts only space labels evenly; sizeChanged then places them by value and hides
		// those that would overlap.
		sizeChanged();
	}
	
	private void repositionEastWest () {
		
		
		setLockHeight (false);
		setLockWidth(false);
		// Labels share a nominal height of 100 until the resize pass sets real positions. With no
		// labels the share is infinite, but the loop does not run.
		double height = 100;
		double x = 0, y=0;
		double labelHeight = 0;
		double nextPos = 0;
		double pointMarkerShift = 0;
		
		double width;
		
		
		double widestLabel = 0;
		for (int i=0; i<canvassLabels.size();i++) {
			
			CanvassLabel cl = (CanvassLabel)canvassLabels.get(i);
			if (cl.getWidth() >widestLabel) widestLabel = cl.getWidth();
		}
		// The label column is the widest label plus the border buffer.
		width = widestLabel + LABEL_BORDER_BUFFER;
		
		labelHeight = height/canvassLabels.size();
		
		
		
		for (int i=0; i<canvassLabels.size();i++) {
			
			// Labels are placed from the last data point at the top down to the first at the
			// bottom, matching resizeVerticalAxis, where values rise upward.
			CanvassLabel cl = (CanvassLabel)canvassLabels.get(canvassLabels.size()-1-i);
			cl.setVerticalJustification (5);
			
			CanvassLine cline = (CanvassLine)pointMarks.get(i);
			double xposition = 0;
			
			if (cl.getWidth() >widestLabel) widestLabel = cl.getWidth();
			
			if (orinentation == ORIENTATION_EAST) {
				// East: the label ends one buffer before the axis at x = width, and its mark spans
				// the last 5 units up to that x. West: the label starts one buffer right of the
				// axis at x = 0, and its mark spans the first 5 units.
				cl.reshape((width-(LABEL_BORDER_BUFFER+cl.getWidth())), nextPos, cl.getWidth(), labelHeight);
				cl.setHorizontialJustification(3);
				
				xposition = x + width-POINT_MARK_SIZE;
				
				
			} else {
				cl.setShape (new Rectangle2D.Double(LABEL_BORDER_BUFFER, nextPos, cl.getWidth(), labelHeight));
				cl.setHorizontialJustification(1);
				
				xposition = x;
			}
			
			cline.setShape (new Line2D.Double (xposition, nextPos+pointMarkerShift, xposition+POINT_MARK_SIZE, nextPos+pointMarkerShift));
			nextPos+=labelHeight;
		}
		
		// Reapplies the stored positioning to the justification that was just reset to 5.
		setDataLabelPositioning(getDataLabelPositioning());
		
		cpFrame.reshape (x,y, widestLabel, nextPos);
		
		if (orinentation == ORIENTATION_EAST) {
			x += width;
		}
		
		
		
		mainAxisLine.setShape ((new Line2D.Double (x,y, x,  nextPos)));
		
		this.configureShapeForCanvassObjects();	
		
		// Height was unlocked above and stays free; only the width is locked again.
		setLockWidth (true);
	}
	
	private void repositionNorthSouth () {
	
		
		setLockWidth(false);
		setLockHeight (false);
		double width = 100;
		double height = 100;
		double x = 0, y=0;
		
		double labelWidth = 0;
		double nextPos = 0;
		double pointMarkerShift = 0;
		
		
		
		
		labelWidth = width/canvassLabels.size();
		
		// Positioning 2 respreads labels over n-1 slots so the marks run from 0 to 100. With 5
		// labels, slots of 20 become 25, labels start at -10, 15, 40, 65 and 90, and marks fall at
		// 0, 25, 50, 75 and 100. Otherwise labels start at 0, 20 ... 80, with a mark at each
		// label's left edge.
		if (dataLabelPositioning==2) {
			nextPos = -labelWidth*0.5;
			pointMarkerShift = labelWidth*0.5;
			labelWidth = width/(canvassLabels.size()-1);
		}
		
		
		
		for (int i=0; i<canvassLabels.size();i++) {
			
		
			CanvassLabel cl = (CanvassLabel)canvassLabels.get(i);			
			// Labels fill the box height less one buffer at top and bottom: 84 of the 100 units.
			cl.setShape (new Rectangle2D.Double(nextPos, y+LABEL_BORDER_BUFFER, labelWidth, height-(LABEL_BORDER_BUFFER*2)));
			
			double yposition = 0;
			if (orinentation == ORIENTATION_SOUTH) {
				cl.setShape (new Rectangle2D.Double(nextPos, y+LABEL_BORDER_BUFFER, labelWidth, height-(LABEL_BORDER_BUFFER*2)));
				// South marks sit in the bottom 5 units, next to the axis line at y = 100; north
				// marks sit in the top 5, next to the line at y = 0.
				yposition = y + height-POINT_MARK_SIZE;
			} else {
				yposition = y;
			}
			
			CanvassLine cline = (CanvassLine)pointMarks.get(i);
			cline.setShape (new Line2D.Double (nextPos+pointMarkerShift, yposition, nextPos+pointMarkerShift, yposition+POINT_MARK_SIZE));
		
			CanvassLine gridLine = (CanvassLine)connectedGridLines.get(i);			
			// Grid lines start as copies of the point marks.
			gridLine.setShape (new Line2D.Double (nextPos+pointMarkerShift, yposition, nextPos+pointMarkerShift, yposition+POINT_MARK_SIZE));
			
			nextPos+=labelWidth;
		}	
		
		cpFrame.reshape (x,y, width,height);
		
		if (orinentation == ORIENTATION_SOUTH) {
			y += height;
		}
		
		mainAxisLine.setShape ((new Line2D.Double (x,y, x+width,  y)));
		
		this.configureShapeForCanvassObjects();	
		
		// Only the height stays locked, the reverse of the east/west layout.
		setLockHeight (true);
	}
}

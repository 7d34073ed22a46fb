/*
 * Keeps a line made of an ordered list of straight segments and rebuilds, after each edit, both
 * the drawn path and a thin hotspot area built from one sliver per segment. Splitting a segment
 * near a point adds a joint, removing one stretches the previous segment over it, and the control
 * points are generated per start, end and joint, each storing its segment index. Moving a control
 * point edits those segments directly, so the points must be regenerated after segments are
 * inserted or removed. Anchored ends are moved to the anchored object's centre and then trimmed
 * back to its outline.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * This represents a line that can have control points added along its length to switch the direction of the line at additional points.
 */
public class CanvassJointedLine extends CanvassLine
{
	/**
	 * deriveShape, shiftPosition, generateControlPoints and rotateShape cast each element to
	 * Line2D.Double, so every segment added must be of that type.
	 */
	List lines = new ArrayList();
	/**
	 * Cleared and refilled with the superclass's rendered shape on each call to render.
	 */
	private GeneralPath renderedShape = new GeneralPath();
	/**
	 * Constructor that takes a <code>Line2D</code> as its underlying shape.   
	 * @param line the line to use
	 */  
	public CanvassJointedLine(Line2D line)
	{
		// A failure while adding the first segment, such as the cast in deriveShape, is printed
		// rather than thrown, and the assignment after it is then skipped.
		try
		{
			addLineSegment(line);
			isChildclassOfLine = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Constructor that creates a CanvassObject that paints a line onto the canvas
	 */  
	public CanvassJointedLine()
	{
		// This default diagonal from (0,0) to (10,10) is dropped again by clone before the copied
		// segments are added.
		addLineSegment(new Line2D.Double(0, 0, 10, 10));
		isChildclassOfLine = false;
	}

	public void addLineSegment(Line2D line)
	{
		lines.add(line);
		// Only the shape and hotspot are rebuilt; control points are left as they were.
		deriveShape();
	}

	public void addcontrolPointatcoordinate(double x, double y)
	{
		// The new joint is the clicked point itself, not a point projected onto the segment. For
		// example, splitting (0,0)-(10,10) at (5,5) shortens it to (0,0)-(5,5) and inserts
		// (5,5)-(10,10) right after it, so the path stays joined.
		Line2D intersectedLine = getSegmentNear(x, y);
		if (intersectedLine != null)
		{
			int segmentPosition = lines.indexOf(intersectedLine);
			double oldX2 = intersectedLine.getX2();
			double oldY2 = intersectedLine.getY2();
			intersectedLine.setLine(intersectedLine.getX1(), intersectedLine.getY1(), x, y);
			Line2D newLine = new Line2D.Double(x, y, oldX2, oldY2);
			lines.add(segmentPosition + 1, newLine);
		}
		// Shape and control points are rebuilt even when no segment was near the point.
		deriveShape();
		generateControlPoints();
	}

	private Line2D getSegmentNear(double x, double y)
	{
		// Each segment is tested against a 6 by 6 square centred on the point; the first hit in
		// list order is returned, or null if none.
		int bufferzone = 3;
		Line2D intersectedLine = null;
		int segmentPosition = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			Line2D line = (Line2D) lines.get(i);
			if (line.intersects(x - bufferzone, y - bufferzone, bufferzone * 2, bufferzone * 2))
			{
				intersectedLine = line;
				segmentPosition = i;
				break;
			}
		}
		return intersectedLine;
	}

	public void RemoveSegment(int segment)
	{
		// Nothing happens for an out-of-range index or when only one segment is left. This
		// overload does not rebuild the shape or control points; the coordinate overload does.
		if ((segment > -1) && (segment < lines.size()) && (lines.size() > 1))
		{
			Line2D segmentToRemove = (Line2D) lines.get(segment);
			// Stretching the previous segment to the removed one's end keeps the path joined:
			// removing segment 1 of three ends segment 0 where segment 1 ended. Removing segment 0
			// just drops it, so the line then starts where segment 1 starts.
			if (segment > 0)
			{
				Line2D previousSegment = (Line2D) lines.get(segment - 1);
				previousSegment.setLine(previousSegment.getX1(), previousSegment.getY1(), segmentToRemove.getX2(), segmentToRemove.getY2());
			}
			lines.remove(segmentToRemove);
		}
	}

	public void RemoveSegment(double x, double y)
	{
		Line2D intersectedLine = getSegmentNear(x, y);
		if (intersectedLine != null)
		{
			int segmentPosition = lines.indexOf(intersectedLine);
			RemoveSegment(segmentPosition);
		}
		deriveShape();
		generateControlPoints();
	}

	private Line2D getSegment(int segment)
	{
		// Returns null for an out-of-range index; MoveControlPoint and repositionControlPoints use
		// the result without a null check.
		if ((segment < lines.size()) && (segment > -1))
			return (Line2D) lines.get(segment);
		else
			return null;
	}

	private void deriveShape()
	{
		GeneralPath theShape = new GeneralPath();
		GeneralPath theHotspot = new GeneralPath();
		for (int i = 0; i < lines.size(); i++)
		{
			Line2D.Double line = (Line2D.Double) lines.get(i);
			// Segments are appended unconnected, one subpath each, while the hotspot gets the
			// sliver area of each segment.
			theShape.append(line, false);
			Area hotspotVersionOfLine = getAreaFromLineObject(line);
			theHotspot.append(hotspotVersionOfLine, false);
		}
		setShape(theShape);
		getHs().setShape(theHotspot);
	}

	public void shiftPosition(double xshift, double yshift)
	{
		for (int i = 0; i < lines.size(); i++)
		{
			Line2D.Double line = (Line2D.Double) lines.get(i);
			double newX1 = line.getX1() + xshift;
			double newY1 = line.getY1() + yshift;
			double newX2 = line.getX2() + xshift;
			double newY2 = line.getY2() + yshift;
			// An anchored start keeps the first point fixed and an anchored end keeps the last
			// point fixed; rePositionLineEndsForAnchours then snaps those ends back to their
			// objects.
			if ((getStartOfLineAnchourObject() != null) && (i == 0))
			{
				newX1 = line.getX1();
				newY1 = line.getY1();
			}
			if ((getEndOfLineAnchourObject() != null) && (i == (lines.size() - 1)))
			{
				newX2 = line.getX2();
				newY2 = line.getY2();
			}
			line.setLine(newX1, newY1, newX2, newY2);
		}
		deriveShape();
		rePositionLineEndsForAnchours();
		shiftControlPoints(xshift, yshift);
	}

	// relative positions: 9 = start point, 10 = end point, 12 = join point
	protected void shiftControlPoints(double xshift, double yshift)
	{
		// Start and end handles move only when their end is not anchored, matching the points
		// shiftPosition leaves in place; join handles always move.
		for (int i = 0; i < controlPoints.size(); i++)
		{
			ControlPoint cp = (ControlPoint) controlPoints.get(i);
			if ((cp.getRelativePosition() == 9) && (getStartOfLineAnchourObject() == null))
				cp.shiftPosition(xshift, yshift);
			if ((cp.getRelativePosition() == 10) && (getEndOfLineAnchourObject() == null))
				cp.shiftPosition(xshift, yshift);
			if (cp.getRelativePosition() == 12)
				cp.shiftPosition(xshift, yshift);
		}
	}

	protected Shape render(Graphics2D g2, DiagramCanvas.Layer layer)
	{
		renderedShape.reset();
		Shape s = super.render(g2, layer);
		// The start arrowhead is rendered against the first segment and the end arrowhead against
		// the last; their areas are appended to the hotspot's path and that path is returned, not
		// renderedShape.
		GeneralPath gp = (GeneralPath) getHs().getShape();
		renderedShape.append(s, true);
		Line2D startLine = (Line2D) lines.get(0);
		Line2D endLine = (Line2D) lines.get(lines.size() - 1);
		if (getStartOfLineArrowHead() != null)
		{
			Area arrowEnd = new Area(getStartOfLineArrowHead().render(g2, startLine, false, layer));
			gp.append(arrowEnd, true);
		}
		if (getEndOfLineArrowHead() != null)
		{
			Area arrowEnd = new Area(getEndOfLineArrowHead().render(g2, endLine, true, layer));
			gp.append(arrowEnd, true);
		}
		return gp;
	}

	protected void generateControlPoints()
	{
		// With three segments this yields a start handle (9) on segment 0, join handles (12) at
		// the ends of segments 0 and 1, and an end handle (10) at the end of segment 2, giving one
		// more handle than segments. A single segment gets only a start and an end.
		controlPoints.clear();
		for (int i = 0; i < lines.size(); i++)
		{
			Line2D.Double line = (Line2D.Double) lines.get(i);
			if (i == 0)
			{
				ControlPoint startControlPoint = new ControlPoint(line.getX1(), line.getY1(), this, 9);
				if (getStartOfLineAnchourObject() != null)
					startControlPoint.setAnchoured(true);
				controlPoints.add(startControlPoint);
				startControlPoint.setSegment(i);
			}
			if (i == (lines.size() - 1))
			{
				ControlPoint endControlPoint = new ControlPoint(line.getX2(), line.getY2(), this, 10);
				if (getEndOfLineAnchourObject() != null)
					endControlPoint.setAnchoured(true);
				controlPoints.add(endControlPoint);
				endControlPoint.setSegment(i);
			}
			else
			{
				ControlPoint joinControlPoint = new ControlPoint(line.getX2(), line.getY2(), this, 12);
				controlPoints.add(joinControlPoint);
				joinControlPoint.setSegment(i);
			}
		}
		// Reapplies the current active state so the newly created handles take it on.
		setActiveControlPoints(isActiveControlPoints());
	}

	public void destroy()
	{
		super.destroy();
		// Clearing both anchors after the superclass teardown detaches the line from the objects
		// it was attached to.
		setStartOfLineAnchourObject(null);
		setEndOfLineAnchourObject(null);
	}

	protected void MoveControlPoint(ControlPoint cp, double xshift, double yshift)
	{
		// Relies on the segment index stored by generateControlPoints, which is only valid while
		// the segment list is unchanged since then.
		Line2D s = getSegment(cp.getSegment());
		switch (cp.getRelativePosition())
		{
			case 9:
			{
				s.setLine(s.getX1() + xshift, s.getY1() + yshift, s.getX2(), s.getY2());
				cp.shiftPosition(xshift, yshift);
				break;
			}
			case 10:
			{
				s.setLine(s.getX1(), s.getY1(), s.getX2() + xshift, s.getY2() + yshift);
				cp.shiftPosition(xshift, yshift);
				break;
			}
			case 12:
			{
				// A joint is the end of its own segment and the start of the next, so both are
				// moved by the same offset to keep them joined.
				s.setLine(s.getX1(), s.getY1(), s.getX2() + xshift, s.getY2() + yshift);
				cp.shiftPosition(xshift, yshift);
				Line2D nextLine = getSegment(cp.getSegment() + 1);
				nextLine.setLine(nextLine.getX1() + xshift, nextLine.getY1() + yshift, nextLine.getX2(), nextLine.getY2());
				break;
			}
		}
		deriveShape();
		rePositionLineEndsForAnchours();
	}

	protected void repositionControlPoints()
	{
		// Moves each handle to the current coordinates of its segment's point without changing any
		// segment; rotateShape uses this after transforming the segments.
		for (int i = 0; i < controlPoints.size(); i++)
		{
			ControlPoint cp = (ControlPoint) controlPoints.get(i);
			Line2D line = getSegment(cp.getSegment());
			switch (cp.getRelativePosition())
			{
				case 9:
				{
					cp.moveToPosition(line.getX1(), line.getY1());
					break;
				}
				case 10:
				{
					cp.moveToPosition(line.getX2(), line.getY2());
					break;
				}
				case 12:
				{
					cp.moveToPosition(line.getX2(), line.getY2());
					break;
				}
			}
		}
	}

	protected void rePositionLineEndsForAnchours()
	{
		if (lines.size() > 0)
		{
			Line2D startLine = (Line2D) lines.get(0);
			Line2D endLine = (Line2D) lines.get(lines.size() - 1);
			Point2D.Double startPoint = new Point2D.Double(startLine.getX1(), startLine.getY1());
			Point2D.Double endPoint = new Point2D.Double(endLine.getX2(), endLine.getY2());
			// The loose end takes the anchored object's centre first and is then trimmed back by
			// subtractAnchouredShapeAreas, so the line stops at the object's outline.
			if (getStartOfLineAnchourObject() instanceof CanvassObject)
				startPoint = getStartOfLineAnchourObject().getCenterCoordinates();
			if (getEndOfLineAnchourObject() instanceof CanvassObject)
				endPoint = getEndOfLineAnchourObject().getCenterCoordinates();
			startLine.setLine(startPoint.getX(), startPoint.getY(), startLine.getX2(), startLine.getY2());
			endLine.setLine(endLine.getX1(), endLine.getY1(), endPoint.getX(), endPoint.getY());
			if (getStartOfLineAnchourObject() != null)
			{
				subtractAnchouredShapeAreas(startLine, 0);
			}
			if (getEndOfLineAnchourObject() != null)
			{
				subtractAnchouredShapeAreas(endLine, 1);
			}
			deriveShape();
		}
	}

	/**
	 * Cuts the anchored object's shape out of the segment's sliver and rebuilds the segment from
	 * the bounds of what remains; startEnd 0 uses the start anchor, 1 the end anchor.
	 */
	private void subtractAnchouredShapeAreas(Line2D line, int startEnd)
	{
		// create a shape representing the line
		Area newlineshape = getAreaFromLineObject(line);
		// subtract the area of the anchoured object's shape from the new shape's area
		if ((getStartOfLineAnchourObject() != null) && (startEnd == 0))
		{
			Area startObjectShape = new Area(getStartOfLineAnchourObject().getShape());
			newlineshape.subtract(startObjectShape);
		}
		if ((getEndOfLineAnchourObject() != null) && (startEnd == 1))
		{
			Area endObjectShape = new Area(getEndOfLineAnchourObject().getShape());
			newlineshape.subtract(endObjectShape);
		}
		// set new start point
		double x1 = newlineshape.getBounds2D().getX();
		double x2 = newlineshape.getBounds2D().getX();
		double y1 = newlineshape.getBounds2D().getY();
		double y2 = newlineshape.getBounds2D().getY();
		double newLineheight = newlineshape.getBounds2D().getHeight();
		double newLineWidth = newlineshape.getBounds2D().getWidth();
		// put the other line end in the correct place
		if (line.getX1() > line.getX2())
			x1 += newLineWidth;
		else
			x2 += newLineWidth - .2f;
		if (line.getY1() > line.getY2())
			y1 += newLineheight;
		else
			y2 += newLineheight - .1f;
		// If nothing with size remains, as when the segment lies wholly inside the object, the
		// segment is left as it was.
		if ((newlineshape.getBounds2D().getWidth() > 0) && (newlineshape.getBounds2D().getHeight() > 0))
			line.setLine(x1, y1, x2, y2);
	}

	public void scaleSize(double scaleWidthPercent, double scaleHeightPercent)
	{
		super.scaleSize(scaleWidthPercent, scaleHeightPercent);
		// A locked width or height forces that scale factor to 1; factors multiply directly, so 2
		// doubles distances from the left or top edge.
		if (getLockWidth() > 0)
			scaleWidthPercent = 1;
		if (getLockHeight() > 0)
			scaleHeightPercent = 1;
		for (int i = 0; i < lines.size(); i++)
		{
			Line2D line = (Line2D) lines.get(i);
			// The bounds are read again for each segment, and rePositionLineEndsForAnchours
			// rebuilds the shape inside the loop, so later segments scale from bounds already
			// changed by earlier ones.
			double left = getShape().getBounds2D().getX();
			double top = getShape().getBounds2D().getY();
			double x1 = line.getX1();
			double x2 = line.getX2();
			double y1 = line.getY1();
			double y2 = line.getY2();
			x1 = left + ((x1 - left) * scaleWidthPercent);
			x2 = left + ((x2 - left) * scaleWidthPercent);
			y1 = top + ((y1 - top) * scaleHeightPercent);
			y2 = top + ((y2 - top) * scaleHeightPercent);
			line.setLine(x1, y1, x2, y2);
			// check to see if you are anchoured to another object and ammend accordingly
			rePositionLineEndsForAnchours();
		}
	}

	public void rotateShape(float degrees)
	{
		Point2D.Double p = getCenterCoordinates();
		AffineTransform at = new AffineTransform();
		at.setToRotation(degreesToRadians(degrees), p.getX(), p.getY());
		for (int i = 0; i < lines.size(); i++)
		{
			Line2D.Double line = (Line2D.Double) lines.get(i);
			// A line's path iterator gives a moveTo then a lineTo with the transform already
			// applied, so the two reads are the rotated start and end points.
			PathIterator pi = line.getPathIterator(at);
			double[] coord = new double[6];
			pi.currentSegment(coord);
			double newX1 = coord[0];
			double newY1 = coord[1];
			pi.next();
			pi.currentSegment(coord);
			line.setLine(newX1, newY1, coord[0], coord[1]);
		}
		deriveShape();
		// Handles are moved to the rotated points, but anchored ends are not re-snapped here.
		repositionControlPoints();
	}

	public void shiftPosition(double x1, double y1, double x2, double y2)
	{
		Line2D startLine = (Line2D) lines.get(0);
		Line2D endLine = (Line2D) lines.get(lines.size() - 1);
		// Only the outer ends are set; the joints stay put, and the control points are not
		// updated.
		startLine.setLine(x1, y1, startLine.getX2(), startLine.getY2());
		endLine.setLine(endLine.getX1(), endLine.getY1(), x2, y2);
		deriveShape();
	}

	private static Area getAreaFromLineObject(Line2D line)
	{
		GeneralPath gp = new GeneralPath();
		gp.moveTo((float) line.getX1(), (float) line.getY1());
		gp.lineTo((float) line.getX2(), (float) line.getY2());
		// The third vertex, offset by (0.2, 0.1) from the end, gives the sliver an area, since a
		// closed path along a bare line would have none.
		gp.lineTo((float) line.getX2() + .2f, (float) line.getY2() + .1f);
		gp.closePath();
		return new Area(gp);
	}

	public void cropToBoundary(Shape s)
	{
		// The shape is a path of several segments, so each segment is cropped in turn.
		for (int i = 0; i < lines.size(); i++)
		{
			Line2D line = (Line2D) lines.get(i);
			Area newlineshape = getAreaFromLineObject(line);
			Area targetShape = new Area(s);
			// Keeps only the part of the segment's sliver inside s and rebuilds the segment from
			// its bounds, removing the offsets from both ends, unlike subtractAnchouredShapeAreas.
			newlineshape.intersect(targetShape);
			double x1 = newlineshape.getBounds2D().getX();
			double x2 = newlineshape.getBounds2D().getX();
			double y1 = newlineshape.getBounds2D().getY();
			double y2 = newlineshape.getBounds2D().getY();
			double newLineheight = newlineshape.getBounds2D().getHeight();
			double newLineWidth = newlineshape.getBounds2D().getWidth();
			// put the other line end in the correct place
			if (line.getX1() > line.getX2())
				x1 += newLineWidth - .2f;
			else
				x2 += newLineWidth - .2f;
			if (line.getY1() > line.getY2())
				y1 += newLineheight - .1f;
			else
				y2 += newLineheight - .1f;
			line.setLine(x1, y1, x2, y2);
		}
		deriveShape();
	}

	public Object clone()
	{
		CanvassJointedLine cl = new CanvassJointedLine();
		cl.cloneAesthetics(this);
		NameDescription nd = (NameDescription) getName().clone();
		cl.setName(nd);
		// drop the default segment created by the constructor
		cl.lines.clear();
		for (int i = 0; i < lines.size(); i++)
		{
			Line2D line = (Line2D) lines.get(i);
			// Cloning each segment keeps later edits to the copy from moving the original's
			// segments.
			cl.lines.add(line.clone());
		}
		cl.deriveShape();
		cl.setActiveControlPoints(isActiveControlPoints());
		CanvassArrowHead cah = getStartOfLineArrowHead();
		// Arrowheads are cloned too, so the copy does not share them with the original.
		if (cah != null)
			cl.setStartOfLineArrowHead((CanvassArrowHead) getStartOfLineArrowHead().clone());
		cah = getEndOfLineArrowHead();
		if (cah != null)
			cl.setEndOfLineArrowHead((CanvassArrowHead) getEndOfLineArrowHead().clone());
		return cl;
	}
}

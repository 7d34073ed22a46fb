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
 * A Class intended to provide the user with a Line that can be placed onto a
 * DiagramCanvas object and has the properties of a CanvassObject
 * 
 * @see CanvassObject
 *  
 */
public class CanvassLine extends CanvassObjectAdapter {

	/**
	 * Null means no arrowhead at the start; render skips it and getChildren leaves it out.
	 */
	private CanvassArrowHead startOfLineArrowHead = null;

	private CanvassArrowHead endOfLineArrowHead = null;

	private CanvassObject StartOfLineAnchourObject = null;

	private CanvassObject EndOfLineAnchourObject = null;

	/**
	 * One of the ANCHOUR_ constants. It is only read when the anchour object is itself a
	 * CanvassLine.
	 */
	protected int startOfLineAnchourLocation = 0;
	protected int endOfLineAnchourLocation = 0;
	
	public static final int ANCHOUR_CENTER = 0;
	public static final int ANCHOUR_START = 1;
	public static final int ANCHOUR_END = 2;

	public static final int LINESTYLE_SOLID = 1;

	public static final int LINESTYLE_DASHED = 2;

	/**
	 * Reused on every render and reset first, so arrowhead areas from earlier frames never pile
	 * up.
	 */
	private GeneralPath renderedShape = new GeneralPath();

	/**
	 * When false, render draws no arrowheads and scaleSize leaves the endpoints unscaled.
	 */
	protected boolean isChildclassOfLine = true;

	/**
	 * Constructor
	 */
	public CanvassLine(Line2D line) {
		super();
		try {
			// The caller's Line2D is kept by reference, not copied, so later changes to it move
			// this line.
			shape = line;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructor
	 */
	public CanvassLine() {
		super();
		// create a line 10 pixels by 10 pixels, this is done so that the adding
		// canvass objects
		// process to the diagram canvas will correctly identify this new
		// CanvassLine instance's
		// shape as non-intersected
		shape = new Line2D.Double(0, 0, 10, 10);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectAdapter#getChildren()
	 */
	public List getChildren() {
		// Returns null rather than an empty list when there are no arrowheads, so callers must
		// test for null.
		if (startOfLineArrowHead == null && endOfLineArrowHead == null)
			return null;
		else {
			List children = new ArrayList();
			if (startOfLineArrowHead != null)
				children.add(startOfLineArrowHead);
			if (endOfLineArrowHead != null)
				children.add(endOfLineArrowHead);
			return children;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectAdapter#shiftPosition(double,
	 *      double)
	 */
	public void shiftPosition(double xshift, double yshift) {
		Line2D line = (Line2D) shape;
		// An anchoured end stays where it is; only a free end moves. With both ends anchoured the
		// line itself does not change here.
		if (StartOfLineAnchourObject == null) {

			line.setLine(line.getX1() + xshift, line.getY1() + yshift,
					line.getX2(), line.getY2());
		}
		if (EndOfLineAnchourObject == null) {
			line.setLine(line.getX1(), line.getY1(), line.getX2() + xshift,
					line.getY2() + yshift);
		}

		// Lines anchoured to this one follow it before the control points are moved.
		rePositionAnchouredCanvassLines();
		shiftControlPoints(xshift, yshift);
	}

	/**
	 * Shifts the control points of the line ends which are not anchoured.
	 */
	protected void shiftControlPoints(double xshift, double yshift) {
		for (int i = 0; i < controlPoints.size(); i++) {
			ControlPoint cp = (ControlPoint) controlPoints.get(i);
			// 9 is the start-point control point and 10 the end-point one, as set in
			// generateControlPoints.
			if (cp.getRelativePosition() == 9
					&& getStartOfLineAnchourObject() == null)
				cp.shiftPosition(xshift, yshift);
			if (cp.getRelativePosition() == 10
					&& getEndOfLineAnchourObject() == null)
				cp.shiftPosition(xshift, yshift);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectAdapter#render(java.awt.Graphics2D,
	 *      uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas.Layer)
	 */
	protected java.awt.Shape render(Graphics2D g2,
			uk.co.weltevik.minerva.guicomponents.diagramcanvas.DiagramCanvas.Layer layer) {
		renderedShape.reset();
		Shape s = super.render(g2, layer);
		renderedShape.append(s, true);
		// The start arrowhead is passed false and the end one true, so each is drawn at its own
		// end of the line.
		if ((startOfLineArrowHead != null) && (isChildclassOfLine)) {
			//the renderer needs to be told whether the arrowhead lies at the
			// start or end of the line
			Area arrowEnd = new Area(startOfLineArrowHead.render(g2,(Line2D) shape, false, layer));
			renderedShape.append(arrowEnd, true);
		}
		if ((endOfLineArrowHead != null) && (isChildclassOfLine)) {
			Area arrowEnd = new Area(endOfLineArrowHead.render(g2,(Line2D) shape, true, layer));
			renderedShape.append(arrowEnd, true);
		}
		
		// The stored and returned shape covers the line and its arrowheads together.
		this.getHs().setShape(renderedShape);
		return renderedShape;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectAdapter#generateControlPoints()
	 */
	protected void generateControlPoints() {
		// Cleared first so that repeated calls never leave duplicate control points.
		controlPoints.clear();
		Line2D l = (Line2D) shape;
		ControlPoint startControlPoint = new ControlPoint(l.getX1(), l.getY1(),  this,
				9);
		ControlPoint endControlPoint = new ControlPoint(l.getX2(), l.getY2(),
				 this,10);
		if (StartOfLineAnchourObject != null) {
			startControlPoint.setAnchoured(true);
		}
		if (EndOfLineAnchourObject != null) {
			endControlPoint.setAnchoured(true);
		}
		controlPoints.add(startControlPoint);
		controlPoints.add(endControlPoint);
		// Applies the current active state to the new control points.
		setActiveControlPoints(isActiveControlPoints());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectAdapter#setVisible(boolean)
	 */
	public void setVisible(boolean b) {
		super.setVisible(b);
		if (endOfLineArrowHead != null)
			endOfLineArrowHead.setVisible(b);
		if (startOfLineArrowHead != null)
			startOfLineArrowHead.setVisible(b);
	}

	/**
	 * sets the anchour objects for this line to null
	 *  
	 */
	public void disconnectline() {
		// Each setter unregisters this line from its old anchour and rebuilds the control points.
		setStartOfLineAnchourObject(null);
		setEndOfLineAnchourObject(null);
	}

	/**
	 * Return the CanvassArrowhead instance which is located at the start of the
	 * line, or null if there is no CanvassArrowhead here.
	 *  
	 */
	public CanvassArrowHead getStartOfLineArrowHead() {
		return startOfLineArrowHead;
	}

	/**
	 * Set a CanvassArrowhead instance which is located at the start of the
	 * line, or null if there is no CanvassArrowhead here.
	 *  
	 */
	public void setStartOfLineArrowHead(CanvassArrowHead startOfLineArrowHead) {
		this.startOfLineArrowHead = startOfLineArrowHead;
	}

	/**
	 * * Return the CanvassArrowhead instance which is located at the end of
	 * the line, or null if there is no CanvassArrowhead here.
	 *  
	 */
	public CanvassArrowHead getEndOfLineArrowHead() {
		return endOfLineArrowHead;
	}

	/**
	 * * Set a CanvassArrowhead instance which is to be located at the end of
	 * the line, or null if there is no CanvassArrowhead here.
	 *  
	 */
	public void setEndOfLineArrowHead(CanvassArrowHead endOfLineArrowHead) {
		this.endOfLineArrowHead = endOfLineArrowHead;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectAdapter#destroy()
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * Drags one end of the line with its control point. Any position other than 9 or 10 leaves the
	 * line unchanged.
	 */
	protected void MoveControlPoint(ControlPoint cp, double xshift, double yshift) {
		Line2D s = (Line2D)getShape();

		switch (cp.getRelativePosition()) {

		case 9:
			s.setLine(s.getX1() + xshift, s.getY1() + yshift, s.getX2(), s
					.getY2());
			cp.shiftPosition(xshift, yshift);
			break;
		case 10:
			s.setLine(s.getX1(), s.getY1(), s.getX2() + xshift, s.getY2()
					+ yshift);
			cp.shiftPosition(xshift, yshift);
			break;
		default:
		}
		rePositionAnchouredCanvassLines();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectAdapter#repositionControlPoints()
	 */
	protected void repositionControlPoints() {
		// Snaps the control points back onto the line ends after the shape has changed.
		Line2D line = (Line2D) shape;
		for (int i = 0; i < controlPoints.size(); i++) {
			ControlPoint cp = (ControlPoint) controlPoints.get(i);
			switch (cp.getRelativePosition()) {

			case 9:
				cp.moveToPosition(line.getX1(), line.getY1());
				break;
			case 10:
				cp.moveToPosition(line.getX2(), line.getY2());
				break;
			default:
			}
		}
	}

	/**
	 * Set the CanvassObject which is to be the anchour object for this
	 * CanvassLine's starting point. The anchour point will be the center of the
	 * target CanvassObject. If passed a null object, then anchouring to this
	 * line end will be cancelled.
	 */
	public void setStartOfLineAnchourObject(
			CanvassObject startOfLineAnchourObject) {
		setStartOfLineAnchourObject(startOfLineAnchourObject,ANCHOUR_CENTER);
	}

	/**
	 * Set the CanvassObject which is to be the anchour object for this
	 * CanvassLine's starting point. If the anchour object is itself a
	 * CanvassLine, the anchour location selects which of its points is used
	 * (ANCHOUR_START or ANCHOUR_END); otherwise the center of the object is used.
	 *
	 * @param startOfLineAnchourObject
	 * @param anchourLocation
	 */
	public void setStartOfLineAnchourObject(
			CanvassObject startOfLineAnchourObject, int anchourLocation) {
		// The old anchour drops this line before the new one is stored, so it keeps no stale
		// back-reference. With null the line is only released. Passing the current anchour removes
		// it and then adds it again.
		this.startOfLineAnchourLocation=anchourLocation;
		if (StartOfLineAnchourObject != null) {
			StartOfLineAnchourObject
					.removeAnchourLineFromThisCanvassObject(this);
		}
		StartOfLineAnchourObject = startOfLineAnchourObject;
		if (startOfLineAnchourObject != null) {
			startOfLineAnchourObject
					.anchourCanvassLineToThisCanvassObject(this,true,false);

		}
		// Rebuilt so the end control points show the new anchoured state.
		generateControlPoints();
	}

	/**
	 * Set the CanvassObject which is to be the anchour object for this
	 * CanvassLine's end point. The anchour point will be the center of the
	 * target CanvassObject. If passed a null object, then anchouring to this
	 * line end will be cancelled.
	 */
	public void setEndOfLineAnchourObject(CanvassObject endOfLineAnchourObject) {
		setEndOfLineAnchourObject(endOfLineAnchourObject,ANCHOUR_CENTER);
	}

	/**
	 * Set the CanvassObject which is to be the anchour object for this
	 * CanvassLine's end point. If the anchour object is itself a
	 * CanvassLine, the anchour location selects which of its points is used
	 * (ANCHOUR_START or ANCHOUR_END); otherwise the center of the object is used.
	 *
	 * @param endOfLineAnchourObject
	 * @param anchourLocation
	 */
	public void setEndOfLineAnchourObject(CanvassObject endOfLineAnchourObject,int anchourLocation) {
		this.endOfLineAnchourLocation=anchourLocation;
		if (EndOfLineAnchourObject != null) {
			EndOfLineAnchourObject.removeAnchourLineFromThisCanvassObject(this);
		}
		EndOfLineAnchourObject = endOfLineAnchourObject;
		if (endOfLineAnchourObject != null) {
			endOfLineAnchourObject.anchourCanvassLineToThisCanvassObject(this,false,true);

		}
		generateControlPoints();
	}

	/**
	 * Return the CanvassObject which is set to be the anchour object for this
	 * CanvassLine's Start point.
	 */
	public CanvassObject getStartOfLineAnchourObject() {
		return StartOfLineAnchourObject;
	}

	/**
	 * Return the CanvassObject which is set to be the anchour object for this
	 * CanvassLine's End point.
	 */
	public CanvassObject getEndOfLineAnchourObject() {
		return EndOfLineAnchourObject;
	}

	/**
	 * Tries to reposition either or both ends of the line depending on whether
	 * they have been set anchours. Relies on the anchour objects already having
	 * been repositioned first.
	 *  
	 */
	protected void rePositionLineEndsForAnchours() {
		Line2D line = (Line2D) getShape();
		Point2D.Double startPoint = new Point2D.Double(line.getX1(), line
				.getY1());
		Point2D.Double endPoint = new Point2D.Double(line.getX2(), line.getY2());
		// instanceof is false for null, so a free end keeps its current coordinates. With
		// ANCHOUR_CENTER on a line anchour neither test matches, and the end is also left
		// unchanged.
		if (StartOfLineAnchourObject instanceof CanvassLine) {
			Line2D cl = (Line2D) getStartOfLineAnchourObject().getShape();
			if (startOfLineAnchourLocation==ANCHOUR_START) startPoint = new Point2D.Double(cl.getX1(), cl.getY1());
			if (startOfLineAnchourLocation==ANCHOUR_END) startPoint = new Point2D.Double(cl.getX2(), cl.getY2());
		} else if (StartOfLineAnchourObject instanceof CanvassObject) {
			startPoint = StartOfLineAnchourObject.getCenterCoordinates();
		}
		if (EndOfLineAnchourObject instanceof CanvassLine) {
			Line2D cl = (Line2D) getEndOfLineAnchourObject().getShape();
			if (endOfLineAnchourLocation==ANCHOUR_START) endPoint = new Point2D.Double(cl.getX1(), cl.getY1());
			if (endOfLineAnchourLocation==ANCHOUR_END) endPoint = new Point2D.Double(cl.getX2(), cl.getY2());
		} else if (EndOfLineAnchourObject instanceof CanvassObject) {
			endPoint = EndOfLineAnchourObject.getCenterCoordinates();
		}
		line.setLine(startPoint, endPoint);
		// Clipping happens only when at least one end is anchoured, so a free line keeps its exact
		// endpoints.
		if ((StartOfLineAnchourObject != null)
				|| (EndOfLineAnchourObject != null))
			subtractAnchouredShapeAreas(line);
		repositionRelativeCanvassObjects();
	}

	/**
	 * Fits this CanvassLine within the <x1,x2,y1,y2> limits of its endpoint
	 * anchours, if any exist.
	 *  
	 */
	private void subtractAnchouredShapeAreas(Line2D line) {
		// Subtracting the anchour shapes leaves the part of the line between the objects. For
		// example, bounds at x=20, y=10 with width 60 and height 30 on a line running down and
		// right give x1=20, y1=10, x2=20+60-0.2=79.8, y2=10+30-0.1=39.9. The 0.2 and 0.1 take off
		// the sliver offset added by getThisShapeAsAreaObject.
		Area newlineshape = getThisShapeAsAreaObject();
		if (StartOfLineAnchourObject != null) {
			Area startObjectShape = new Area(StartOfLineAnchourObject.getShape());
			newlineshape.subtract(startObjectShape);
		}
		if (EndOfLineAnchourObject != null) {
			Area endObjectShape = new Area(EndOfLineAnchourObject.getShape());
			newlineshape.subtract(endObjectShape);
		}

		double x1 = newlineshape.getBounds2D().getX();
		double x2 = newlineshape.getBounds2D().getX();
		double y1 = newlineshape.getBounds2D().getY();
		double y2 = newlineshape.getBounds2D().getY();

		
		double newLineheight = newlineshape.getBounds2D().getHeight();
		double newLineWidth = newlineshape.getBounds2D().getWidth();
		
		// The original direction of the line decides which bounding corner becomes the start and
		// which the end.
		if (line.getX1() > line.getX2()) x1 += newLineWidth; else x2+=newLineWidth-0.2f;
		if (line.getY1() > line.getY2()) y1 += newLineheight; else  y2+=newLineheight-0.1f;

		// If the clipped area has zero width or height, the line is left as it was.
		if (newlineshape.getBounds2D().getWidth() > 0)
			if (newlineshape.getBounds2D().getHeight() > 0)
			line.setLine(x1, y1, x2, y2);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectAdapter#scaleSize(double, double)
	 */
	public void scaleSize(double amt, double amt2) {
		super.scaleSize(amt, amt2);
		if (getEndOfLineArrowHead()!=null) getEndOfLineArrowHead().scaleSize(amt, amt2);
		if (getStartOfLineArrowHead()!=null) getStartOfLineArrowHead().scaleSize(amt, amt2);
		if (isChildclassOfLine) {
			super.scaleSize(amt, amt2);
			// A locked axis is scaled by 1. The smaller coordinate stays fixed and the other end
			// is stretched: x from 10 to 30 with amt 2 gives x2 = 10 + 20*2 = 50.
			if (getLockWidth() > 0)
				amt = 1;
			if (getLockHeight() > 0)
				amt2=1;
			Line2D line = (Line2D) shape;
			double x1 = line.getX1();
			double x2 = line.getX2();
			double y1 = line.getY1();
			double y2 = line.getY2();
			if (x1 > x2)
				x1 = x2 + (x1 - x2) * amt;
			else
				x2 = x1 + (x2 - x1) * amt;
			if (y1 > y2)
				y1 = y2 + (y1 - y2) * amt2;
			else
				y2 = y1 + (y2 - y1) * amt2;
			line.setLine(x1, y1, x2, y2);
			// Afterwards the ends are snapped back onto any anchours.
			rePositionLineEndsForAnchours();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectAdapter#rotateShape(float)
	 */
	public void rotateShape(float degrees) {
		// rotate both line ends around the center of the line
		Point2D.Double p = getCenterCoordinates();
		AffineTransform at = new AffineTransform();
		at.setToRotation(degreesToRadians(degrees), p.getX(), p.getY());
		// Requires a Line2D.Double. The first path segment is the moveTo at the start and the next
		// is the lineTo at the end, both already rotated. coord holds 6 values because
		// currentSegment may write that many.
		Line2D.Double line = ((Line2D.Double) shape);
		PathIterator pi = line.getPathIterator(at);
		double[] coord = new double[6];
		pi.currentSegment(coord);
		line.setLine(coord[0], coord[1], line.getX2(), line.getY2());
		pi.next();
		pi.currentSegment(coord);
		line.setLine(line.getX1(), line.getY1(), coord[0], coord[1]);
	}

	/**
	 * Sets both end points of the line.
	 */
	public void shiftPosition(double x1, double y1, double x2, double y2) {
		// Sets absolute coordinates only. Anchours, control points and anchoured lines are not
		// updated, and the shape must be a Line2D.Double.
		Line2D.Double line = (Line2D.Double) getShape();
		line.setLine(x1, y1, x2, y2);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectAdapter#getThisShapeAsAreaObject()
	 */
	protected Area getThisShapeAsAreaObject() {
		Line2D line = (Line2D) getShape();
		// A two-point path encloses no area, so a third point offset by (0.2, 0.1) makes a thin
		// triangle that Area can intersect and subtract. Coordinates are narrowed to float.
		GeneralPath gp = new GeneralPath();
		gp.moveTo((float) line.getX1(), (float) line.getY1());
		gp.lineTo((float) line.getX2(), (float) line.getY2());
		gp.lineTo((float) line.getX2() + 0.2f, (float) line.getY2() + 0.1f);
		gp.closePath();
		return new Area(gp);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectAdapter#cropToBoundary(java.awt.Shape)
	 */
	public void cropToBoundary(java.awt.Shape s) {
		Line2D line = (Line2D) getShape();
		// Keeps only the part of the line inside s, rebuilding the endpoints from the bounds of
		// the intersection in the same way as subtractAnchouredShapeAreas.
		Area newlineshape = getThisShapeAsAreaObject();
		Area targetShape = new Area(s);
		newlineshape.intersect(targetShape);
		double x1 = newlineshape.getBounds2D().getX();
		double x2 = newlineshape.getBounds2D().getX();
		double y1 = newlineshape.getBounds2D().getY();
		double y2 = newlineshape.getBounds2D().getY();

		
		double newLineheight = newlineshape.getBounds2D().getHeight();
		double newLineWidth = newlineshape.getBounds2D().getWidth();
		
		if (line.getX1() > line.getX2())  x1+=newLineWidth-0.2f; else x2 += newLineWidth-0.2f;
		if (line.getY1() > line.getY2())  y1+=newLineheight-0.1f; else y2 += newLineheight-0.1f;

		line.setLine(x1, y1, x2, y2);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectAdapter#clone()
	 */
	public Object clone() {
		// Shape and arrowheads are cloned, so moving the copy leaves the original alone. Anchours
		// are not copied, so the clone starts unanchoured.
		CanvassLine cl = new CanvassLine();

		cl.cloneAesthetics(this);

		NameDescription nd = (NameDescription) getName().clone();
		cl.setName(nd);
		cl.setShape((Shape) ((Line2D.Double) shape).clone());
		cl.setActiveControlPoints(isActiveControlPoints());

		// copy any associated CanvassArrowHeads
		CanvassArrowHead cah = getStartOfLineArrowHead();
		if (cah != null)
			cl.setStartOfLineArrowHead((CanvassArrowHead) cah.clone());
		cah = getEndOfLineArrowHead();
		if (cah != null)
			cl.setEndOfLineArrowHead((CanvassArrowHead) cah.clone());

		return cl;
	}

}

/*
 * Keeps a diagram object's outline as a GeneralPath that can be edited segment by segment, and
 * also moved, scaled, rotated, combined and cropped. In control point mode 2,
 * generateControlPoints creates one handle per coordinate pair of each segment. Each handle is
 * tagged with the segment's iterator index and a position code of 12, 13 or 14, and a rotation
 * handle gets code 15. Dragging a handle goes through MoveControlPoint, which rebuilds the path
 * and then calls repositionControlPoints, which reads coordinates back with getSegmentData.
 * Segment edits rebuild the path, then clear and regenerate the handles. Most methods cast the
 * shape to GeneralPath, so setShape wraps every incoming shape in one.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import uk.co.weltevik.minerva.util.model.NameDescription;

public class CanvassPolygon extends CanvassObjectAdapter
{
  /**
   * Scratch transform used only by render; every use first resets the whole matrix with
   * setToTranslation or setTransform, so nothing carries over between calls.
   */
  private AffineTransform at = new AffineTransform();

  /**
   * Copies the given outline into a new GeneralPath; if that throws, the stack trace is printed
   * and the shape field keeps whatever value it already had.
   */
  public CanvassPolygon(Shape shape)
  {
    try
    {
      GeneralPath gp = new GeneralPath(shape);
      this.shape = gp;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Used by clone, which supplies the shape through setShape afterwards.
   */
  public CanvassPolygon()
  {
  }
  
  /**
   * Overrides the canvassObject.render method so that an unfilled shape
   * is reduced to its rim
   */
  protected Shape render(Graphics2D g2, DiagramCanvas.Layer layer) {
    // The rim is cut from the Area of whatever the superclass render returns, and that same Area
    // is stored as the hotspot shape and returned.
    Shape s = super.render(g2, layer);
    
    Area areaRenderHelper = new Area(s);
    
    int lt = getBorderStyle().getLineThickness() + 1;   //need to compensate for line width (+1 because otherwise border still overlaps)
    if (!isFilled()) {
      //use a general path 'boundingshape' to work out whether or not we need to redraw the internal rim of the shape to ensure that
      //no background filling goes through
      GeneralPath thisShape = (GeneralPath) getShape();
      // The inner copy is a shrunken clone: moved to the origin, scaled so each side loses lt at
      // both ends, then moved back inset by lt. Example: bounds x 10 and width 100 with line
      // thickness 2 give lt 3 and scaleX (100-6)/100 = 0.94, so the inner copy spans x 13 to 107
      // inside the outer 10 to 110.
      GeneralPath boundingshape = (GeneralPath)thisShape.clone();
      
      double x = boundingshape.getBounds2D().getX();
      double y = boundingshape.getBounds2D().getY();
  
      double scaleX = (boundingshape.getBounds2D().getWidth()-(lt*2)) / thisShape.getBounds2D().getWidth();
      double scaleY = (boundingshape.getBounds2D().getHeight()-(lt*2)) / thisShape.getBounds2D().getHeight();
      at.setToTranslation(-x, -y);
      boundingshape.transform(at);
      
      at.setTransform(scaleX,0,0,scaleY,0,0);
      boundingshape.transform(at);
      
      at.setToIdentity();
      at.setToTranslation(x+lt, y+lt);
      boundingshape.transform(at);
     
      
      Area innerSection = new Area(boundingshape);
      
      //desired shape minus inner section gives us the shape rim
      areaRenderHelper.subtract(innerSection);
    }
    
    
   
    
    
    getHs().setShape(areaRenderHelper);
    return areaRenderHelper;
  }
  
  
  
  
  

  protected void generateControlPoints()
  {
    // Mode 2 rebuilds the handle list from scratch; any other mode leaves handle creation to the
    // superclass.
    if (controlPointMode == 2)
    {
      controlPoints.clear();
      Color c = Color.blue;
      if (controlPointMode == 2)
      {
        //first available control point is the circular pointer above the shape designed for rotating the shape
        Rectangle2D rec = shape.getBounds2D();
        // Rotation handle with position code 15, centred horizontally 15 above the top edge of the
        // bounds.
        ControlPoint cp = new ControlPoint(new Ellipse2D.Double(0,0,15,15), rec.getX()+(rec.getWidth()*0.5), rec.getY()-15, this, 15);
        controlPoints.add(cp);
      }
      
      GeneralPath gp = (GeneralPath)getShape();
      PathIterator pi = gp.getPathIterator(new AffineTransform());
      // counter counts every segment, SEG_CLOSE included, so it matches the index that
      // getSegmentData, MoveControlPoint and the segment edit methods count with.
      int counter = 0;
      while (!pi.isDone())
      {
        double[] myDoubleSet = new double[6];
        int type = pi.currentSegment(myDoubleSet);
        // A SEG_CLOSE segment carries no coordinates, so it gets no handle.
        if (type != PathIterator.SEG_CLOSE)
        {
          // Position 12 stands for slots 0 and 1: the end point of a move or line, the control
          // point of a quad, or the first control point of a cubic.
          ControlPoint firstCp = new ControlPoint(myDoubleSet[0], myDoubleSet[1], this, 12, counter);
          controlPoints.add(firstCp);
          firstCp.getBorderStyle().setColour(c);
          firstCp.setTooltipText("First Control Point", false);
  
          ControlPoint secondCp = null;
          // Quads and cubics get a second handle (position 13, slots 2 and 3) and a
          // half-transparent guide line anchored between the first and second handles. That line
          // goes into controlPoints too, which is why repositionControlPoints tests instanceof
          // ControlPoint.
          if (type == PathIterator.SEG_QUADTO || type == PathIterator.SEG_CUBICTO)
          {
            secondCp = new ControlPoint(myDoubleSet[2],myDoubleSet[3], this, 13, counter);
            controlPoints.add(secondCp);
            secondCp.getBorderStyle().setColour(c);
  
            CanvassLine cl = new CanvassLine(new Line2D.Double(0, 0, 10, 10));
            cl.setIncludeWhenDerivingFirstObjectSelected(false);
            cl.setBorderStyle(new GridLine(c, 1));
            cl.setStartOfLineAnchourObject(firstCp);
            cl.getBorderStyle().setTransparancy(0.5F);
  
            cl.setEndOfLineAnchourObject(secondCp);
            controlPoints.add(cl);
  
            secondCp.setTooltipText("Second Control Point", false);
          }
  
          // Cubics add a third handle (position 14, slots 4 and 5) with its own guide line from
          // the second handle.
          if (type == PathIterator.SEG_CUBICTO)
          {
            ControlPoint thirdCp = new ControlPoint(myDoubleSet[4], myDoubleSet[5], this, 14, counter);
            controlPoints.add(thirdCp);
            thirdCp.getBorderStyle().setColour(c);
  
            CanvassLine cl = new CanvassLine(new Line2D.Double(0, 0, 10, 10));
            cl.setBorderStyle(new GridLine(c, 1));
            cl.setStartOfLineAnchourObject(secondCp);
            cl.setEndOfLineAnchourObject(thirdCp);
            cl.getBorderStyle().setTransparancy(0.5F);
  
            controlPoints.add(cl);
            cl.setIncludeWhenDerivingFirstObjectSelected(false);
            thirdCp.setTooltipText("Third Control Point", false);
          }
  
          // The colour alternates between blue and red from one segment that has handles to the
          // next.
          if (c == Color.blue)
            c = Color.red;
          else
            c = Color.blue;
        }
  
        counter++;
        pi.next();
      }
    }
    else
      super.generateControlPoints();
  }

  protected void repositionControlPoints()
  {
    super.repositionControlPoints();

    // Segment handles move to their segment's current coordinates, read fresh from the path, and
    // pull their guide lines along; the rotation handle is placed 25 above the top edge at the
    // centre x.
    for (int i = 0; i < controlPoints.size(); i++)
      if (controlPoints.get(i) instanceof ControlPoint)
      {
        ControlPoint cp = (ControlPoint) controlPoints.get(i);

        if (cp.getRelativePosition() == 12
            || cp.getRelativePosition() == 13
            || cp.getRelativePosition() == 14)
        {
          int segmentID = cp.getSegment();
          double[] mydata = new double[6];
          getSegmentData(mydata, segmentID);

          switch (cp.getRelativePosition())
          {
            case 12:
              cp.moveToPosition(mydata[0], mydata[1]);
              break;
            case 13:
              cp.moveToPosition(mydata[2], mydata[3]);
              break;
            case 14:
              cp.moveToPosition(mydata[4], mydata[5]);
              break;
          }
          cp.rePositionAnchouredCanvassLines();
        }

        if (cp.getRelativePosition() == 15)
          cp.moveToPosition(getCenterCoordinates().getX(), this.shape.getBounds2D().getY() - 25);
      }
  }

  /**
   * Walks the path to the segmentID-th segment (SEG_CLOSE counted), copies its coordinates into
   * data and returns its type. If the index is past the end, it returns 0, which equals
   * PathIterator.SEG_MOVETO, and data keeps the coordinates written by the segments already
   * passed.
   */
  private int getSegmentData(double[] data, int segmentID)
  {
    GeneralPath gp = (GeneralPath) getShape();
    PathIterator pi = gp.getPathIterator(new AffineTransform());

    int counter = 0;
    while (!pi.isDone())
    {
      pi.currentSegment(data);
      if (counter == segmentID)
        return pi.currentSegment(data);
      counter++;
      pi.next();
    }

    return 0;
  }

  /**
   * Rebuilds the path segment by segment, adding the shift only to the coordinate pair that the
   * handle's position code stands for, then refreshes every handle. Example: a code 13 handle on
   * segment 2 shifted by (5, -3) adds 5 to slot 2 and -3 to slot 3 of that segment only.
   * Coordinates pass through a float array, so the rebuilt path holds float precision.
   */
  protected void MoveControlPoint(ControlPoint cp, double xshift, double yshift)
  {
    super.MoveControlPoint(cp, xshift, yshift);
    int pos = cp.getRelativePosition();
    int segmentId = cp.getSegment();

    GeneralPath gp = (GeneralPath) getShape();
    GeneralPath newGp = new GeneralPath();
    PathIterator pi = gp.getPathIterator(new AffineTransform());

    int counter = 0;
    // The array is reused across segments; insertSegment reads only the slots the segment type
    // uses, so leftover values in higher slots are ignored.
    float[] myFloatSet = new float[6];
    while (!pi.isDone())
    {
      int type = pi.currentSegment(myFloatSet);

      if (segmentId == counter)
        switch (pos)
        {
          case 12:
            myFloatSet[0] += xshift;
            myFloatSet[1] += yshift;
            break;
          case 13:
            myFloatSet[2] += xshift;
            myFloatSet[3] += yshift;
            break;
          case 14:
            myFloatSet[4] += xshift;
            myFloatSet[5] += yshift;
            break;
        }

      insertSegment(newGp, type, myFloatSet);

      counter++;
      pi.next();
    }

    setShape(newGp);
    repositionControlPoints();
  }

  public void setShape(Shape shape)
  {
    // Wrapping every shape in a new GeneralPath keeps the GeneralPath casts throughout this class
    // valid.
    GeneralPath gp = new GeneralPath(shape);
    super.setShape(gp);
  }

  /**
   * Changes the type of one segment (a move is never changed) and moves the end point of a line,
   * quad or cubic into the slots the new type reads it from. The handles are then regenerated,
   * because how many handles a segment has depends on its type.
   */
  public void modifyShapeSegment(int segmentID, int newType)
  {
    GeneralPath gp = (GeneralPath) getShape();
    GeneralPath newGp = new GeneralPath();
    PathIterator pi = gp.getPathIterator(new AffineTransform());

    int counter = 0;
    float[] myFloatSet = new float[6];
    while (!pi.isDone())
    {
      int type = pi.currentSegment(myFloatSet);
      if (segmentID == counter && type != PathIterator.SEG_MOVETO)
      {
        int oldtype = type;
        type = newType;
        /*
         * work out what we have to do about any control points when we
         * switch between a line-style segment and a quadratic style segment
         */
        switch (oldtype)
        {
          case PathIterator.SEG_LINETO:
          case PathIterator.SEG_CLOSE:
            // Line to quad: the old end point is copied to slots 2 and 3 as the quad's end and
            // stays in slots 0 and 1 as its control point, so the curve starts out straight; a
            // cubic gets both control points on the end point.
            if (newType == PathIterator.SEG_QUADTO)
            {
              myFloatSet[2] = myFloatSet[0];
              myFloatSet[3] = myFloatSet[1];
            }
            if (newType == PathIterator.SEG_CUBICTO)
            {
              myFloatSet[2] = myFloatSet[0];
              myFloatSet[3] = myFloatSet[1];
              myFloatSet[4] = myFloatSet[0];
              myFloatSet[5] = myFloatSet[1];
            }
            break;
            
          // A quad's end point is in slots 2 and 3. Going to a cubic, it moves to slots 4 and 5
          // and also stays as the second control point; going to a line, it moves to slots 0 and
          // 1.
          case PathIterator.SEG_QUADTO:
            if (newType == PathIterator.SEG_CUBICTO)
            {
              myFloatSet[4] = myFloatSet[2];
              myFloatSet[5] = myFloatSet[3];
            }
            if (newType == PathIterator.SEG_LINETO)
            {
              myFloatSet[0] = myFloatSet[2];
              myFloatSet[1] = myFloatSet[3];
            }
            break;

          // A cubic's end point in slots 4 and 5 moves to slots 2 and 3 for a quad, keeping the
          // first control point, or to slots 0 and 1 for a line.
          case PathIterator.SEG_CUBICTO:
            if (newType == PathIterator.SEG_QUADTO)
            {
              myFloatSet[2] = myFloatSet[4];
              myFloatSet[3] = myFloatSet[5];
            }
            if (newType == PathIterator.SEG_LINETO)
            {
              myFloatSet[0] = myFloatSet[4];
              myFloatSet[1] = myFloatSet[5];
            }
            break;
        }
        
      }

      insertSegment(newGp, type, myFloatSet);
      counter++;
      pi.next();
    }

    setShape(newGp);
    controlPoints.clear();
    generateControlPoints();
  }

  /**
   * Appends one segment of the given type to gp, reading 2, 4 or 6 slots; SEG_CLOSE reads none,
   * and any other type value appends nothing.
   */
  private void insertSegment(GeneralPath gp, int segmentType,
      float[] coordinates)
  {
    switch (segmentType)
    {
      case PathIterator.SEG_MOVETO:
        gp.moveTo(coordinates[0], coordinates[1]);
        break;
      case PathIterator.SEG_LINETO:
        gp.lineTo(coordinates[0], coordinates[1]);
        break;
      case PathIterator.SEG_QUADTO:
        gp.quadTo(coordinates[0], coordinates[1], coordinates[2],
            coordinates[3]);
        break;
      case PathIterator.SEG_CUBICTO:
        gp.curveTo(coordinates[0], coordinates[1], coordinates[2],
            coordinates[3], coordinates[4], coordinates[5]);
        break;
      case PathIterator.SEG_CLOSE:
        gp.closePath();
        break;
    }
  }

  /**
   * Adds a new segment of segmentType just before the segment at position (never before a move),
   * built from that segment's coordinates, then copies the original after it. For a line, the end
   * point fills slots 2 to 5, so a new quad or cubic has all its points there. Example: moveTo A,
   * lineTo B at position 1 with SEG_QUADTO becomes moveTo A, quadTo(B, B), lineTo B.
   */
  public void insertSegment(int position, int segmentType)
  {
    GeneralPath gp = (GeneralPath) getShape();
    GeneralPath newGp = new GeneralPath();
    PathIterator pi = gp.getPathIterator(new AffineTransform());

    int counter = 0;
    float[] myFloatSet = new float[6];
    while (!pi.isDone())
    {
      int type = pi.currentSegment(myFloatSet);
      if (position == counter && type != PathIterator.SEG_MOVETO)
      {
        if (type == PathIterator.SEG_LINETO)
        {
          myFloatSet[2] = myFloatSet[4] = myFloatSet[0];
          myFloatSet[3] = myFloatSet[5] = myFloatSet[1];
        }
        insertSegment(newGp, segmentType, myFloatSet);
      }
      insertSegment(newGp, type, myFloatSet);

      counter++;
      pi.next();
    }

    setShape(newGp);
    controlPoints.clear();
    generateControlPoints();
  }

  /**
   * Drops the segment at position unless it is a move; the next segment then starts from the
   * previous segment's end point. Handles are regenerated because every later segment index drops
   * by one.
   */
  public void deleteSegment(int position)
  {
    GeneralPath gp = (GeneralPath) getShape();
    GeneralPath newGp = new GeneralPath();
    PathIterator pi = gp.getPathIterator(new AffineTransform());

    int counter = 0;
    float[] myFloatSet = new float[6];
    while (!pi.isDone())
    {
      int type = pi.currentSegment(myFloatSet);
      if (position == counter && type != PathIterator.SEG_MOVETO) // can't
                                                                  // delete a
                                                                  // moveto
                                                                  // point
        ; // go directly to the next segment
      else
        insertSegment(newGp, type, myFloatSet);
      counter++;
      pi.next();
    }
    setShape(newGp);
    controlPoints.clear();
    generateControlPoints();
  }

  /**
   * Translates the path in place, then moves the handles by the same amount and updates relative
   * objects and anchored lines.
   */
  public void shiftPosition(double xshift, double yshift)
  {
    AffineTransform at = new AffineTransform();
    at.setToTranslation(xshift, yshift);

    GeneralPath gp = (GeneralPath) this.shape;
    gp.transform(at);

    shiftControlPoints(xshift, yshift);
    repositionForRelativeObject();
    rePositionAnchouredCanvassLines();
  }

  /**
   * Turns an absolute change in size into scale factors relative to the current bounds. Example:
   * width 200 with changeInWidth 50 gives xScale 1 + 50/200 = 1.25. The returned rectangle sits at
   * 0,0 and its size is the requested change.
   */
  public Rectangle2D.Double changeSize(double changeInWidth, double changeInHeight)
  {
    super.changeSize(changeInWidth, changeInHeight);
    double actualChangeinXWidth;
    double actualChangeinXHeight;
    double oldXSize = this.shape.getBounds2D().getWidth();
    double oldySize = this.shape.getBounds2D().getHeight();

    actualChangeinXWidth = changeInWidth;
    actualChangeinXHeight = changeInHeight;

    double xScale = 1 + (actualChangeinXWidth / oldXSize);
    double yScale = 1 + (actualChangeinXHeight / oldySize);
    
    scaleSize(xScale,yScale);

    return new Rectangle2D.Double(0,0,actualChangeinXWidth,actualChangeinXHeight);
  }

  
  public void moveToPosition(double xPos, double yPos)
  {
    // Translates so the top-left of the bounds lands on (xPos, yPos); handles are not moved here,
    // only anchored lines.
    GeneralPath gp = (GeneralPath)this.shape;
    double xTranslation = xPos - gp.getBounds2D().getX();
    double yTranslation = yPos - gp.getBounds2D().getY();

    AffineTransform at = new AffineTransform();
    at.setToTranslation(xTranslation,yTranslation);
    gp.transform(at);
    rePositionAnchouredCanvassLines();
  }
  
  
  public void scaleSize(double scaleWidthPercent, double scaleHeightPercent)
  {
    // A positive lock width replaces the width factor with getLockWidth() / getWidth(); a positive
    // lock height forces the height factor to 1, so the height does not change.
    if (this.getLockWidth() > 0)
      scaleWidthPercent = getLockWidth() / getWidth();
    if (this.getLockHeight() > 0)
      scaleHeightPercent = 1;    
    
    
    // A factor that would make a side shorter than 0.00001, zero and negative factors included, is
    // reset to 1, so the transform never collapses the path. Example: width 50 with factor 0 gives
    // 0, below the limit, so the width stays at 50.
    GeneralPath gp = (GeneralPath)this.shape;
    //avoid singularity transformation problem for Java2D
    if(gp.getBounds2D().getWidth()*scaleWidthPercent<0.00001)
      scaleWidthPercent=1;
    if(gp.getBounds2D().getHeight()*scaleHeightPercent<0.00001)
      scaleHeightPercent=1;
    // Scaling is done about the top-left of the bounds: move it to the origin, scale, then move it
    // back, so x and y keep their values.
    double x = gp.getBounds2D().getX();
    double y = gp.getBounds2D().getY();
    AffineTransform at = new AffineTransform();
    at.setToTranslation(-x,-y);
    gp.transform(at);
    
    at.setTransform(scaleWidthPercent,0,0,scaleHeightPercent,0,0);
    gp.transform(at);
    at.setToIdentity();
    at.setToTranslation(x,y);
    gp.transform(at);
    
    // The superclass gets the factors after the lock and limit adjustments.
    super.scaleSize(scaleWidthPercent, scaleHeightPercent);
  }
  
  
  /**
   * Scales about the origin (0,0), so position scales along with size: a point at (10, 20) with
   * factors 2 and 2 ends at (20, 40).
   */
  public void scalePosition(double scaleXPosition, double scaleYPosition)
  {
    GeneralPath gp = (GeneralPath)this.shape;    
    AffineTransform at = new AffineTransform();
    at.setToScale(scaleXPosition,scaleYPosition);
    gp.transform(at);
  }

  /**
   * Replaces the outline with the union of both areas, assigning the field directly rather than
   * through setShape; the Area is returned, not the stored path.
   */
  public Shape appendCanvassObject(CanvassObject co)
  {
    Area a = new Area(getShape());
    a.add(new Area(co.getShape()));
    GeneralPath gp = new GeneralPath(a);
    this.shape = gp;
    return a;
  }

  /**
   * Replaces the outline with this area minus the other object's area, assigned directly as in
   * appendCanvassObject.
   */
  public Shape subtractCanvassObject(CanvassObject co)
  {
    Area a = new Area(getShape());
    a.subtract(new Area(co.getShape()));
    GeneralPath gp = new GeneralPath(a);
    this.shape = gp;
    return a;
  }

  /**
   * Rotates the path in place about getCenterCoordinates; handles are not touched here.
   */
  public void rotateShape(float degrees)
  {
    Point2D.Double p =  getCenterCoordinates();

    AffineTransform at = new AffineTransform();
    at.setToRotation(degreesToRadians(degrees),p.getX(),p.getY());
    GeneralPath gp = (GeneralPath)this.getShape();
    gp.transform(at);
  }
  
  /**
   * The quick test uses only the bounding box of s, while the intersection uses its exact outline;
   * if the boxes do not meet, the outline becomes an empty path.
   */
  public void cropToBoundary(Shape s)
  {
    GeneralPath gp = new GeneralPath();
    if (this.shape.intersects(s.getBounds2D()))
    {
      Area targetShape = new Area(s);
      Area thisShape = new Area(getShape());
      thisShape.intersect(targetShape);
      gp = new GeneralPath(thisShape);
    }
    this.shape = gp;
  }

  /**
   * The name and the path are cloned for the copy, and setShape wraps the cloned path once more;
   * handles are not copied here.
   */
  public Object clone()
  {
    CanvassPolygon cp = new CanvassPolygon();
    cp.cloneAesthetics(this);
    NameDescription nd = (NameDescription)getName().clone();
    cp.setName(nd);
    cp.setActiveControlPoints(this.isActiveControlPoints());
    GeneralPath gp = (GeneralPath)shape;
    GeneralPath copy = (GeneralPath)gp.clone();
    cp.setShape(copy);
    return cp;
  }
}

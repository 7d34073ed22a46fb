/*
 * Draws a small 8-by-8 square handle tied to a parent canvas object through connObject.
 * relativePosition says which edge, corner or line point the handle stands for, and segment says
 * which line segment. Constructors and moveToPosition centre the square on a given point, while
 * shiftPosition moves it by a delta and then repositions anchored lines. Selection makes the
 * handle filled and shadowed and sets its border transparency to 1.0, and an anchored handle also
 * gets a blue ring. Tooltips combine the parent's text with an action string chosen by
 * relativePosition.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.List;

import uk.co.weltevik.minerva.util.Environment;

public class ControlPoint extends CanvassObjectAdapter{
  private int relativePosition = 0; //Used for holding 'relative position' of ControlPoint to related object
  private Object connObject = null; //Holds 'parent' canvass object
  static final int POSITION_NORTH=1;
  static final int POSITION_NORTHEAST=2;
  static final int POSITION_EAST=3;
  static final int POSITION_SOUTHEAST=4;
  static final int POSITION_SOUTH=5;
  static final int POSITION_SOUTHWEST=6;
  static final int POSITION_WEST=7;
  static final int POSITION_NORTHWEST=8;
  static final int POSITION_START=9;
  static final int POSITION_END=10;
  static final int POSITION_CENTER=11;
  static final int POSITION_JOIN=12;
  static final int POSITION_SEGMENT_POINT_1=12;
  static final int POSITION_SEGMENT_POINT_2=13;
  static final int POSITION_SEGMENT_POINT_3=14;
  static final int POSITION_ROTATE=15;
  private int segment=0;//Holds which segement is represented by control point
  /**
   * Side of the square in pixels; half of it, 4, is subtracted from a centre point to get the
   * top-left corner.
   */
  private static final int CONTROLPOINT_SIZE=8;
  /**
   * When true, render draws a ring around the handle.
   */
  private boolean anchoured = false;

  /**
   * Default look: a thin black border at transparency 0.3, a body at 0.2, and a blue fill that
   * shows only while selected.
   */
  public ControlPoint() {
    super();
    try {
      this.setBorderStyle(new GridLine(Color.black,1));
      this.setFillColour(Color.blue);
      this.setFilled(false);
      this.setTransparancy(0.2f);
      this.getBorderStyle().setTransparancy(0.3f);
    }
    catch (Exception e) { e.printStackTrace(Environment.err()); }
  }

  /**
   * Centres the square on (xPos,yPos): for (100,50) the frame is (96,46,8,8).
   */
  public ControlPoint(double xPos, double yPos, Object connObject, int relativePosition) {
   this();
   this.shape=new Rectangle2D.Double(xPos-(int)(CONTROLPOINT_SIZE/2),yPos-(int)(CONTROLPOINT_SIZE/2),CONTROLPOINT_SIZE,CONTROLPOINT_SIZE);
   this.connObject = connObject;
   this.relativePosition=relativePosition;
  }


  /**
   * s must be a RectangularShape, because the overridden moveToPosition casts it.
   */
  public ControlPoint(Shape s, double xPos, double yPos, Object connObject, int relativePosition) {
    this();
    this.shape=s;
    this.makeSize(CONTROLPOINT_SIZE,CONTROLPOINT_SIZE);
    this.moveToPosition(xPos-(int)(CONTROLPOINT_SIZE/2),yPos-(int)(CONTROLPOINT_SIZE/2));
    this.connObject = connObject;
    this.relativePosition=relativePosition;
  }

  public ControlPoint(double xPos, double yPos, Object connObject, int relativePosition, int segmentID) {
   this();
   this.shape=new Rectangle2D.Double(xPos-(int)(CONTROLPOINT_SIZE/2),yPos-(int)(CONTROLPOINT_SIZE/2),CONTROLPOINT_SIZE,CONTROLPOINT_SIZE);
   this.connObject = connObject;
   this.relativePosition=relativePosition;
   this.segment=segmentID;

  }


  /**
   * For an anchored handle at (96,46) the ring is (92,42,16,16), sharing the square's centre
   * (100,50). The composite is reset to opaque SRC_OVER first, so the ring ignores any
   * transparency in effect. That composite and the blue paint stay on g2 afterwards.
   */
  protected Shape render(Graphics2D g2, DiagramCanvas.Layer layer) {
    Shape render = super.render(g2,layer);
    if (this.anchoured){//if anchoured, draw circle around control point
      AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f);
      g2.setComposite(ac) ;
        int left = (int)getShape().getBounds2D().getX();
        int top = (int)getShape().getBounds2D().getY();
        g2.setPaint(Color.blue);
        g2.draw(new Ellipse2D.Double(left-4,top-4,16,16));
      }
      return render;
  }


  /**
   * Overriden to ensure anchoured canvass lines also move
   * @param xshift double
   * @param yshift double
   */
  public void shiftPosition(double xshift, double yshift) {
    // The frame is rebuilt from the bounds origin at the fixed 8-by-8 size, so any other size is
    // reset by a move.
    RectangularShape rec = (RectangularShape)shape;
    Point2D.Double oldLocation = new Point2D.Double(rec.getBounds2D().getX(),rec.getBounds2D().getY());
    rec.setFrame(oldLocation.getX()+xshift,oldLocation.getY()+yshift,CONTROLPOINT_SIZE,CONTROLPOINT_SIZE);
     rePositionAnchouredCanvassLines();
  }

  public int getRelativePosition() {
    return relativePosition;
  }

  public void setRelativePosition(int relativePosition) {
    this.relativePosition = relativePosition;
  }

  public Object getConnObject() {
    return connObject;
  }

  public void setConnObject(Object connObject) {
    this.connObject = connObject;
  }

  /**
   * The 0.3 border transparency restored on deselection matches the constructor default.
   */
  public void setSelected(boolean selected) {
    this.setFilled(selected);
    this.setDropShadow(selected);
    if (selected)this.getBorderStyle().setTransparancy(1.0f) ;
         else this.getBorderStyle().setTransparancy(0.3f);
  }

  public int getSegment() {
    return segment;
  }

  public void setSegment(int segment) {
    this.segment = segment;
  }

  public void moveToPosition(double xPos, double yPos) {
    RectangularShape rec = (RectangularShape)getShape();
    rec.setFrame(xPos-(int)(CONTROLPOINT_SIZE/2),yPos-(int)(CONTROLPOINT_SIZE/2),CONTROLPOINT_SIZE,CONTROLPOINT_SIZE);
  }

  public boolean isAnchoured() {
    return anchoured;
  }

  public void setAnchoured(boolean anchoured) {
    this.anchoured = anchoured;
  }

   /**
    * Fills and returns the inherited tooltips list itself, cleared on each call, so callers share
    * one instance that the next call overwrites. connObject must be a CanvassObject. NORTH and
    * SOUTH map to height and EAST and WEST to width. Any other value, such as POSITION_NORTHEAST
    * (2) or POSITION_ROTATE, falls to the default.
    */
   public List getTooltipText() {
    List returnValue = tooltips;
    CanvassObject co = ((CanvassObject)getConnObject());
    returnValue.clear();
    returnValue.addAll(co.getTooltipText());
    String addedString="";
    switch (getRelativePosition()){
      case ControlPoint.POSITION_NORTH:
        addedString = "resize height";
        break;
      case ControlPoint.POSITION_SOUTH:
        addedString = "resize height";
        break;
      case ControlPoint.POSITION_WEST:
        addedString = "resize width";
        break;
      case ControlPoint.POSITION_EAST:
        addedString = "resize width";
        break;
      case ControlPoint.POSITION_CENTER:
        addedString = "shift position";
        break;
      case ControlPoint.POSITION_START:
        addedString = "shift start of line";
        break;
      case ControlPoint.POSITION_END:
        addedString = "shift end of line";
        break;
      default:
        addedString = "resize width and height";
    }
    returnValue.add(addedString);
   return returnValue;
  }



}

package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * Base for canvas objects that do not need every positioning operation of CanvassObject. Moving
 * and position scaling are done through shiftPosition; rotating and cropping do nothing unless a
 * subclass overrides them.
 */
public abstract class CanvassObjectAdapter extends CanvassObject {

  /**
   * Turns the absolute target into the offset shiftPosition takes. For example, moving from (5, 5)
   * to (20, 10) shifts by (15, 5).
   */
  public void moveToPosition(double x, double y) {
    Point2D.Double p = getPosition();
    shiftPosition(x - p.getX(), y - p.getY());
  }

  /** Scales the top-left position about 0,0, e.g. (20, 40) scaled by 0.5 moves to (10, 20). */
  public void scalePosition(double xScale, double yScale) {
    Point2D.Double p = getPosition();
    shiftPosition(p.getX() * xScale - p.getX(), p.getY() * yScale - p.getY());
  }

  public void rotateShape(float degrees) {
  }

  public void cropToBoundary(Shape boundary) {
  }
}

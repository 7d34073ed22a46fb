package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * A triangular arrowhead drawn at one end of a CanvassLine. Its shape is rebuilt from the line
 * each time it is rendered, so it has no position of its own to move.
 */
public class CanvassArrowHead extends CanvassObjectAdapter {

  /** Length of the arrowhead along the line. */
  private double arrowHeight = 10;

  /** Width of the arrowhead's base, across the line. */
  private double arrowWidth = 10;

  public CanvassArrowHead() {
    shape = new GeneralPath();
  }

  /**
   * Renders the arrowhead with its tip on the end of the line (atEnd true) or on its start, and
   * returns the shape drawn.
   */
  protected Shape render(Graphics2D g2, Line2D line, boolean atEnd, DiagramCanvas.Layer layer) {
    double tipX = atEnd ? line.getX2() : line.getX1();
    double tipY = atEnd ? line.getY2() : line.getY1();
    // Angle of the line pointing towards the tip; a zero-length line gives atan2(0, 0) = 0, so the
    // head points along +x.
    double angle = Math.atan2(tipY - (atEnd ? line.getY1() : line.getY2()), tipX - (atEnd ? line.getX1() : line.getX2()));
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    // The base centre lies arrowHeight back from the tip; for a line pointing right (angle 0) with
    // height 10, it is 10 pixels left of the tip.
    double baseX = tipX - arrowHeight * cos;
    double baseY = tipY - arrowHeight * sin;
    double half = arrowWidth / 2;
    GeneralPath gp = new GeneralPath();
    gp.moveTo((float) tipX, (float) tipY);
    // (-sin, cos) is perpendicular to the line; the two base corners lie half the width on either
    // side.
    gp.lineTo((float) (baseX - half * sin), (float) (baseY + half * cos));
    gp.lineTo((float) (baseX + half * sin), (float) (baseY - half * cos));
    gp.closePath();
    shape = gp;
    return super.render(g2, layer);
  }

  /**
   * Empty, because the shape is rebuilt from the line, so moving the line moves the head.
   */
  public void shiftPosition(double xshift, double yshift) {
  }

  /**
   * Multiplies in place by the given factors; 1.0 keeps the size.
   */
  public void scaleSize(double scaleWidthPercent, double scaleHeightPercent) {
    arrowWidth *= scaleWidthPercent;
    arrowHeight *= scaleHeightPercent;
  }

  /**
   * The shape is not copied; it is rebuilt at the next render.
   */
  public Object clone() {
    CanvassArrowHead cah = new CanvassArrowHead();
    cah.cloneAesthetics(this);
    cah.setArrowHeight(arrowHeight);
    cah.setArrowWidth(arrowWidth);
    return cah;
  }

  public double getArrowHeight() {
    return arrowHeight;
  }

  public void setArrowHeight(double arrowHeight) {
    this.arrowHeight = arrowHeight;
  }

  public double getArrowWidth() {
    return arrowWidth;
  }

  public void setArrowWidth(double arrowWidth) {
    this.arrowWidth = arrowWidth;
  }
}

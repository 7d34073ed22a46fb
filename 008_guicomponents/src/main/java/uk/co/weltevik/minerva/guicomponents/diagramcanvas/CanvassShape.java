/*
 * Wraps a RectangularShape as a canvas object that is moved, resized and scaled by editing its
 * frame in place. It renders either as a filled region or, when not filled, as a border ring.
 * Every geometry method casts the held shape to RectangularShape, so any other Shape fails there
 * with a ClassCastException. Width and height locks from the superclass freeze the matching
 * dimension in changeSize and scaleSize.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

import uk.co.weltevik.minerva.util.Environment;

public class CanvassShape extends CanvassObjectAdapter{


	public CanvassShape(RectangularShape shape) {
		super();
		try{ this.shape = shape;
      } catch (Exception e) { e.printStackTrace(Environment.err()); }
	}

	public CanvassShape() {
		super();
  }

	/**
	 * When visible, the superclass outline becomes an Area; when unfilled, a copy of the shape
	 * inset by thickness+1 on every side is subtracted. For bounds (10,10,100,50) and thickness 1
	 * the inset is 2 and the inner frame is (12,12,96,46). Cloning keeps the shape kind, so an
	 * ellipse yields an elliptical ring.
	 */
	protected Shape render(Graphics2D g2, DiagramCanvas.Layer layer) {
		if (isVisible()){

			Area hs = new Area(super.render(g2, layer));
			int lt=getBorderStyle().getLineThickness()+1;
			if (!isFilled()){
			RectangularShape thisShape = (RectangularShape) getShape();

			//cut the inner part out so only the border area remains
			RectangularShape boundingshape = (RectangularShape) thisShape.clone();

			boundingshape.setFrame(hs.getBounds2D().getX()+lt, hs.getBounds2D().getY()+lt, hs.getBounds2D().getWidth()-(2*lt), hs.getBounds2D().getHeight()-(2*lt));
			Area innerSection = new Area(boundingshape);
			hs.subtract(innerSection);
			}
		return hs;
		} else {
			return shape;
		}

	}

	public void shiftPosition(double xshift, double yshift) {
		RectangularShape rs = (RectangularShape)shape;
		rs.setFrame(rs.getFrame().getX()+xshift,rs.getFrame().getY()+yshift,rs.getFrame().getWidth(),rs.getFrame().getHeight());
    shiftControlPoints(xshift,yshift);
    rePositionAnchouredCanvassLines();


	}


  /**
   * Locked dimensions get a change of 0, new sizes are truncated to int and floored at 1. The
   * returned rectangle carries the applied change in width and height, with x and y at 0: width 5
   * with a change of -10 clamps to 1 and reports -4.
   */
  public Rectangle2D.Double changeSize(double changeInWidth, double changeInHeight) {

   super.changeSize(changeInWidth,changeInHeight);//call superclass method
   if (this.getLockWidth()>0)changeInWidth=0;
   if (this.getLockHeight()>0) changeInHeight=0;
   RectangularShape s = (RectangularShape) this.getShape();
   int newWidth = (int)(s.getWidth()+changeInWidth);
   int newHeight = (int)(s.getHeight()+changeInHeight);
   double actualChangeinXWidth =changeInWidth;
   double actualChangeinXHeight =changeInHeight;
   if (newWidth < 1) { newWidth = 1; actualChangeinXWidth = (int)(-s.getWidth()+1); }
   if (newHeight < 1) { newHeight = 1; actualChangeinXHeight = (int)(-s.getHeight()+1); }
   s.setFrame(s.getX(),s.getY(),newWidth,newHeight);

   super.changeSize(changeInWidth,changeInHeight);//call superclass method


   return new Rectangle2D.Double(0,0,actualChangeinXWidth,actualChangeinXHeight);

 }

  public void moveToPosition(double xPos, double yPos) {
		RectangularShape rs = (RectangularShape)shape;
		rs.setFrame(xPos,yPos,rs.getWidth(),rs.getHeight());
  }

  /**
   * The factors multiply the current size, so 1.5 turns width 40 into 60, and a locked dimension
   * uses 1. Position is kept.
   */
  public void scaleSize(double scaleWidthPercent, double scaleHeightPercent) {
    if (this.getLockWidth()>0)scaleWidthPercent=1;
    if (this.getLockHeight()>0) scaleHeightPercent=1;
    super.scaleSize(scaleWidthPercent,scaleHeightPercent);//call superclass method
     RectangularShape rs = (RectangularShape)shape;
  		rs.setFrame(rs.getX(),rs.getY(),rs.getWidth()*scaleWidthPercent,rs.getHeight()*scaleHeightPercent);

  		super.scaleSize(scaleWidthPercent,scaleHeightPercent);//call superclass method
  }
  public void scalePosition(double scaleXPosition, double scaleYPosition) {
    RectangularShape rs = (RectangularShape)shape;
		rs.setFrame(rs.getX()*scaleXPosition,rs.getY()*scaleYPosition,rs.getWidth(),rs.getHeight());
  }
}

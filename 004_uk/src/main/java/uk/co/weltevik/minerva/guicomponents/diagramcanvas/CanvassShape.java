/*
 * Wraps a RectangularShape so it can be drawn, moved, resized and scaled on the canvass, and each
 * change is written straight into the shape's frame. Rendering starts from the superclass's area
 * and, when the shape is not filled, cuts out an inset copy of the shape so only the border ring
 * remains. Shifting also moves the control points and re-positions anchoured lines. Width and
 * height locks stop changes on that axis.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

/**
 * Handles a shape which can be transformed on the canvass.
 * 
 */
public class CanvassShape extends CanvassObjectAdapter {

    public CanvassShape(java.awt.geom.RectangularShape shape) {
        super();
        try {
            this.shape = shape;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CanvassShape() {
        super();
    }

    @Override
    protected Shape render(Graphics2D g2, DiagramCanvas.Layer layer) {
        // When not visible, the bare shape is returned without the superclass render.
        if (isVisible()) {
            Area hs = new Area(super.render(g2, layer));
            // from the outer area take the inner area (if required)
            int lt = getBorderStyle().getLineThickness() + 1;

            // The inner copy is inset by line thickness plus one on every side: bounds
            // (10,10,100,50) with thickness 2 give lt=3 and an inner frame (13,13,94,44), leaving
            // a 3-pixel ring.
            if (!isFilled()) {
                RectangularShape thisShape = (RectangularShape) getShape();
                RectangularShape boundingshape = (RectangularShape) thisShape.clone();
                boundingshape.setFrame(hs.getBounds2D().getX() + lt, hs.getBounds2D().getY() + lt,
                        hs.getBounds2D().getWidth() - 2 * lt, hs.getBounds2D().getHeight() - 2 * lt);
                Area innerSection = new Area(boundingshape);
                hs.subtract(innerSection);
            }
            return hs;
        } else {
            return shape;
        }
    }

    @Override
    public void shiftPosition(double xshift, double yshift) {
        RectangularShape rs = (RectangularShape) shape;
        rs.setFrame(rs.getFrame().getX() + xshift, rs.getFrame().getY() + yshift, rs.getFrame().getWidth(), rs.getFrame()
                .getHeight());

        // shift the control points if they exist
        shiftControlPoints(xshift, yshift);
        // Runs after the frame moves so attached lines pick up the new bounds.
        rePositionAnchouredCanvassLines();
    }

    @Override
    public Rectangle2D.Double changeSize(double changeInWidth, double changeInHeight) {
        super.changeSize(changeInWidth, changeInHeight);

        // A positive lock turns the requested change into zero on that axis.
        if (getLockWidth() > 0)
            changeInWidth = 0;
        if (getLockHeight() > 0)
            changeInHeight = 0;

        RectangularShape s = (RectangularShape) getShape();
        int newWidth = (int) (s.getWidth() + changeInWidth);
        int newHeight = (int) (s.getHeight() + changeInHeight);

        double actualChangeinXWidth = changeInWidth;
        double actualChangeinXHeight = changeInHeight;

        // Sizes are cut to int and kept at 1 or more: width 5 with change -10 gives -5, clamped to
        // 1, and the reported change becomes -4.
        if (newWidth < 1) {
            newWidth = 1;
            actualChangeinXWidth = (int) (-s.getWidth() + 1);
        }
        if (newHeight < 1) {
            newHeight = 1;
            actualChangeinXHeight = (int) (-s.getHeight() + 1);
        }

        s.setFrame(s.getX(), s.getY(), newWidth, newHeight);
        super.changeSize(changeInWidth, changeInHeight);
        // Only the width and height of the returned rectangle matter; they hold the change
        // actually applied, which can be smaller than the one asked for.
        return new java.awt.geom.Rectangle2D.Double(0, 0, actualChangeinXWidth, actualChangeinXHeight);
    }

    @Override
    public void moveToPosition(double xPos, double yPos) {
        // Sets the top-left corner only; control points and anchoured lines are not moved here.
        RectangularShape rs = (RectangularShape) shape;
        rs.setFrame(xPos, yPos, rs.getWidth(), rs.getHeight());
    }

    @Override
    public void scaleSize(double scaleWidthPercent, double scaleHeightPercent) {
        // A locked axis scales by 1, so its size stays the same.
        if (getLockWidth() > 0)
            scaleWidthPercent = 1;
        if (getLockHeight() > 0)
            scaleHeightPercent = 1;
        super.scaleSize(scaleWidthPercent, scaleHeightPercent);
        RectangularShape rs = (RectangularShape) shape;
        rs.setFrame(rs.getX(), rs.getY(), rs.getWidth() * scaleWidthPercent, rs.getHeight() * scaleHeightPercent);
        super.scaleSize(scaleWidthPercent, scaleHeightPercent);
    }

    @Override
    public void scalePosition(double scaleXPosition, double scaleYPosition) {
        RectangularShape rs = (RectangularShape) shape;

        // Multiplies the top-left corner and keeps the size: x=20 with scale 1.5 becomes 30.
        rs.setFrame(rs.getX() * scaleXPosition, rs.getY() * scaleYPosition, rs.getWidth(), rs.getHeight());
    }
}

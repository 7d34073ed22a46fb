/*
 * A small square handle placed around a point of an owning canvass object. It is used to move,
 * resize or reshape that object. The relative position says which role the handle plays, such as a
 * compass side, a line end, the centre or a rotation point. Constructors centre an 8-pixel square
 * on the given point. Selection changes the fill, drop shadow and border opacity. An anchoured
 * handle is drawn with a blue ring around it. Tooltips join the owner's tooltips with a label for
 * the handle's action.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;

/**
 * A control point is used to handle the co-ordiantes of a shape on the diagram canvas.
 * 
 */
public class ControlPoint extends CanvassObjectAdapter {

    /**
     * Holds one of the POSITION_ values; the default 0 matches none of them and falls to the
     * tooltip's default label.
     */
    private int relativePosition = 0;
    /**
     * The object the handle belongs to; getTooltipText casts it to CanvassObject, so it must be
     * one when tooltips are asked for.
     */
    private Object connObject = null;

    final static int POSITION_NORTH = 1;
    final static int POSITION_NORTHEAST = 2;
    final static int POSITION_EAST = 3;
    final static int POSITION_SOUTHEAST = 4;
    final static int POSITION_SOUTH = 5;
    final static int POSITION_SOUTHWEST = 6;
    final static int POSITION_WEST = 7;
    final static int POSITION_NORTHWEST = 8;
    final static int POSITION_START = 9;
    final static int POSITION_END = 10;
    final static int POSITION_CENTER = 11;
    final static int POSITION_JOIN = 12;

    final static int POSITION_SEGMENT_POINT_1 = 12;
    final static int POSITION_SEGMENT_POINT_2 = 13;
    final static int POSITION_SEGMENT_POINT_3 = 14;

    final static int POSITION_ROTATE = 15;
    /**
     * Segment index, set only by the five-argument constructor or setSegment.
     */
    private int segment = 0;

    /**
     * Integer halving gives 4, so a handle for the point (100,50) gets the square (96,46,8,8).
     */
    private final static int CONTROLPOINT_SIZE = 8;

    private boolean anchoured = false;

    /**
     * The starting look matches setSelected(false): unfilled, with the border at 0.3 transparency.
     */
    public ControlPoint() {
        super();
        try {
            this.setBorderStyle(new GridLine(Color.black, 1));
            this.setFillColour(Color.blue);
            setFilled(false);
            setTransparancy(0.2f);
            getBorderStyle().setTransparancy(0.3f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ControlPoint(double xPos, double yPos, Object connObject, int relativePosition) {
        this();
        shape = new java.awt.geom.Rectangle2D.Double(xPos - CONTROLPOINT_SIZE / 2, yPos - CONTROLPOINT_SIZE / 2,
                CONTROLPOINT_SIZE, CONTROLPOINT_SIZE);

        this.connObject = connObject;
        this.relativePosition = relativePosition;
    }

    /**
     * The given shape must be a RectangularShape, because moveToPosition and shiftPosition cast
     * it.
     */
    public ControlPoint(Shape s, double xPos, double yPos, Object connObject, int relativePosition) {
        this();
        shape = s;
        makeSize(CONTROLPOINT_SIZE, CONTROLPOINT_SIZE);
        moveToPosition(xPos - CONTROLPOINT_SIZE / 2, yPos - CONTROLPOINT_SIZE / 2);

        this.connObject = connObject;
        this.relativePosition = relativePosition;
    }

    public ControlPoint(double xPos, double yPos, Object connObject, int relativePosition, int segmentID) {
        this();
        shape = new java.awt.geom.Rectangle2D.Double(xPos - CONTROLPOINT_SIZE / 2, yPos - CONTROLPOINT_SIZE / 2,
                CONTROLPOINT_SIZE, CONTROLPOINT_SIZE);

        this.connObject = connObject;
        this.relativePosition = relativePosition;
        this.segment = segmentID;
    }

    @Override
    protected Shape render(Graphics2D g2, DiagramCanvas.Layer layer) {
        Shape render = super.render(g2, layer);
        // The ring starts 4 pixels up and left of the square and is 16 wide, so it shares the
        // square's centre: a square at (96,46,8,8) gets the circle (92,42,16,16), both centred on
        // (100,50).
        if (anchoured) {
            // Full opacity makes the ring show clearly even though the handle itself is drawn
            // translucent.
            AlphaComposite ac = java.awt.AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 1);
            g2.setComposite(ac);
            int left = (int) getShape().getBounds2D().getX();
            int top = (int) getShape().getBounds2D().getY();
            g2.setPaint(Color.blue);
            g2.draw(new Ellipse2D.Double(left - CONTROLPOINT_SIZE / 2, top - CONTROLPOINT_SIZE / 2,
                    CONTROLPOINT_SIZE * 2, CONTROLPOINT_SIZE * 2));
        }
        return render;
    }

    @Override
    public void shiftPosition(double xshift, double yshift) {
        RectangularShape rec = (RectangularShape) shape;
        Point2D.Double oldLocation = new Point2D.Double(rec.getBounds2D().getX(), rec.getBounds2D().getY());
        // The frame is reset to 8 by 8 each time, so any size the shape had before is dropped.
        rec.setFrame(oldLocation.getX() + xshift, oldLocation.getY() + yshift, CONTROLPOINT_SIZE, CONTROLPOINT_SIZE);

        rePositionAnchouredCanvassLines();

    }

    public int getRelativePosition() {
        return relativePosition;
    }

    public void setRelativePosition(int relativePosition) {
        this.relativePosition = relativePosition;
    }

    @Override
    public Object getConnObject() {
        return connObject;
    }

    @Override
    public void setConnObject(Object connObject) {
        this.connObject = connObject;
    }

    @Override
    public void setSelected(boolean selected) {

        // Selection is shown by fill and drop shadow, and the border becomes fully opaque;
        // deselecting brings back the 0.3 border set in the constructor.
        setFilled(selected);
        setDropShadow(selected);
        if (selected) {
            getBorderStyle().setTransparancy((float) 1);
        } else {
            getBorderStyle().setTransparancy((float) 0.3);
        }

    }

    public int getSegment() {
        return segment;
    }

    public void setSegment(int segment) {
        this.segment = segment;
    }

    @Override
    public void moveToPosition(double xPos, double yPos) {
        RectangularShape rec = (RectangularShape) getShape();
        rec.setFrame(xPos - CONTROLPOINT_SIZE / 2, yPos - CONTROLPOINT_SIZE / 2, CONTROLPOINT_SIZE, CONTROLPOINT_SIZE);
    }

    public boolean isAnchoured() {
        return anchoured;
    }

    public void setAnchoured(boolean anchoured) {
        this.anchoured = anchoured;
    }

    @Override
    public java.util.List getTooltipText() {
        // The shared tooltips list is cleared and refilled on each call, so a list returned
        // earlier changes too.
        java.util.List returnValue = tooltips;
        CanvassObject co = (CanvassObject) getConnObject();

        returnValue.clear();

        returnValue.addAll(co.getTooltipText());

        String addedString = "";

        // Diagonal, segment, join and rotate positions fall to the default label.
        switch (getRelativePosition()) {
        case POSITION_CENTER:
            addedString = "shift position";
            break;
        case POSITION_EAST:
            addedString = "resize width";
            break;
        case POSITION_END:
            addedString = "shift end of line";
            break;
        case POSITION_START:
            addedString = "shift start of line";
            break;
        case POSITION_NORTH:
            addedString = "resize height";
            break;
        case POSITION_SOUTH:
            addedString = "resize height";
            break;
        case POSITION_WEST:
            addedString = "resize width";
            break;
        default:
            addedString = "resize width and height";
            break;
        }
        returnValue.add(addedString);
        return returnValue;
    }
}

package uk.co.weltevik.minerva.guicomponents.graph;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * A hot spot can be connected to some kind of object and it has a shape. If a mouse event occurs within the shape, the
 * hot spot will be hit. The hot spot can, as it is just used for mouse actions, take invisible shapes.
 */
public class HotSpot
{
    /**
     * The ID and the object are set independently; neither is derived from the other.
     */
    private int connObjectID = 0;

    private Object connObject = null;

    private Shape shape;

    // ------------------------------------------ Constructors
    // ----------------------------------------

    public HotSpot()
    {
    }

    /**
     * With no shape given, every hit test on this hot spot returns false until setShape is called.
     */
    public HotSpot(Shape s)
    {
        this();
        shape = s;
    }

    // ------------------------------------------ public Methods
    // ----------------------------------------

    /**
     * Checks if this hotspot is hit by the specified pair of xy-coordinates
     */
    public boolean hotSpotHit(double xpos, double ypos)
    {
        // The point is tested as a 1x1 rectangle at (xpos, ypos), so a point on the shape's right
        // or bottom edge can still count as a hit.
        boolean returnValue = false;
        // first, the check for a shape
        if (shape != null)
        {
            // second, the hit detection
            if (shape.intersects(xpos, ypos, 1, 1))
            {
                returnValue = true;
            }
        }
        return returnValue;
    }
    
    public boolean hotSpotHit(Rectangle2D rec)
    {
        //first, the check for a shape
        if (shape != null)
        {
                //second, the hit detection
            if (shape.intersects(rec))
            return true;
        }
        return false;
    }

    /**
     * Only the shape's bounding box has to lie inside rec, not the shape itself; a null shape is
     * never a whole hit.
     */
    public boolean wholeHotSpotHit(Rectangle2D rec)
    {
        // first, the check for a shape
        if (shape != null)
        {
            // second, the hit detection
            if (rec.contains(shape.getBounds2D()))
            {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------ Getters & Setters
    // ----------------------------------------
    public Shape getShape()
    {
        return shape;
    }

    public void setShape(Shape shape)
    {
        this.shape = shape;
    }

    /**
     * @return Returns the connObjectID.
     */
    public int getConnObjectID()
    {
        return connObjectID;
    }

    /**
     * @param connObjectID The connObjectID to set.
     */
    public void setConnObjectID(int connObjectID)
    {
        this.connObjectID = connObjectID;
    }

    /**
     * @return Returns the connObject.
     */
    public Object getConnObject()
    {
        return connObject;
    }

    /**
     * @param connObject The connObject to set.
     */
    public void setConnObject(Object connObject)
    {
        this.connObject = connObject;
    }
}

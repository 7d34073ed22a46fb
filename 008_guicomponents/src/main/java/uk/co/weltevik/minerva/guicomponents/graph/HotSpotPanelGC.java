package uk.co.weltevik.minerva.guicomponents.graph;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;
import uk.co.weltevik.minerva.util.Environment;

/**
 * This panel implements the hot spot functionality. The class provides methods to add, remove, and query hot spots.
 */
@SuppressWarnings("serial")
public class HotSpotPanelGC extends GUIComponent
{
    // ------------------------ Attributes ---------------------------------
    private ArrayList hotSpots = new ArrayList();

    // ------------------------ Constructors -------------------------------
    public HotSpotPanelGC()
    {
        try
        {
            // Initialisation errors are printed and swallowed, so the panel can be built without
            // its mouse listeners.
            jbInit1();
        } catch (Exception ex)
        {
            ex.printStackTrace(Environment.err());
        }
    }

    void jbInit1() throws Exception
    {
	getBackgroundComponent().setOpaque(false);
	
        // The mouseMoved override here is never called, because a MouseListener gets no motion
        // events; moves arrive through the motion listener below.
        getBackgroundComponent().addMouseListener(new MouseAdapter() {

            public void mouseReleased(MouseEvent e)
            {
                this_mouseReleased(e);
            }

            public void mousePressed(MouseEvent e)
            {
                this_mousePressed(e);
            }

            public void mouseMoved(MouseEvent e)
            {
                this_mouseMoved(e);
            }
        });

        getBackgroundComponent().addMouseMotionListener(new MouseMotionAdapter() {

            public void mouseMoved(MouseEvent e)
            {
                this_mouseMoved(e);
            }
        });
    }

    // ------------------------------------------ Size & Placement
    // ----------------------------------------
    public void resizeContents()
    {
        if (this.preResizeCodeProcessing())
        {

        }
    }

    // ------------------------------------------------- Hot spot manipulation
    // --------------------------------------------
    /**
     * Adds a hot spot to the hot spot manager.
     * 
     * @param hs
     * @param clearExitsingHotSpots
     */
    public void addHotSpot(HotSpot hs, boolean clearExitsingHotSpots)
    {
        if (clearExitsingHotSpots == true)
        {
            this.clearAllHotSpots();
        }
        addHotSpot(hs);
    }

    // adds all the hotspots from the passed list
    public void addHotSpot(List hss)
    {
        for (Iterator iter = hss.iterator(); iter.hasNext();)
        {
            this.addHotSpot((HotSpot) iter.next());
        }
    }

    /**
     * Adds a hot spot to the hot spot manager.
     * 
     * @param hs
     */
    public void addHotSpot(HotSpot hs)
    {
        // New hot spots are inserted at the front, so the one added last is found first by
        // getFirstHit and getFirstHotSpotConnectedToObject.
        hotSpots.add(0, hs);
    }

    /** Removes all hot spots from the manager. */
    public void clearAllHotSpots()
    {
        hotSpots.clear();
    }

    /**
     * Returns all hot spots that are hit by an specified xy-coordinate
     */
    public ArrayList getHits(int xpos, int ypos)
    {
        ArrayList returnValues = new ArrayList();
        HotSpot hotspot;

        // This iterates the live list; adding or removing hot spots during the loop would throw
        // ConcurrentModificationException.
        List l = hotSpots;

        for (Iterator iter = l.iterator(); iter.hasNext();)
        {
            hotspot = (HotSpot) iter.next();
            if (hotspot.hotSpotHit(xpos, ypos) == true)
            {
                returnValues.add(hotspot);
            }
        }
        return returnValues;
    }

    public HotSpot getFirstHotSpotConnectedToObject(Object o)
    {
        for (int i = 0; i < hotSpots.size(); i++)
        {
            HotSpot hs = (HotSpot) hotSpots.get(i);
            // Hot spots with no connected object are skipped here; the search runs newest first.
            if ((hs.getConnObject() != null) && (hs.getConnObject().equals(o)))
            {
                return hs;
            }
        }

        return null;
    }

    /**
     * Returns all hot spots that are hit or intersected by an specified rectangle
     */
    public ArrayList getHits(Rectangle2D rec)
    {
        ArrayList returnValues = new ArrayList();
        HotSpot hotspot;

        List l = hotSpots;

        for (Iterator iter = l.iterator(); iter.hasNext();)
        {
            hotspot = (HotSpot) iter.next();
            if (hotspot.hotSpotHit(rec) == true)
            {
                returnValues.add(hotspot);
            }
        }
        return returnValues;
    }

    public ArrayList getWholeHits(Rectangle2D rec)
    {
        ArrayList returnValues = new ArrayList();
        HotSpot hotspot;

        List l = hotSpots;

        for (Iterator iter = l.iterator(); iter.hasNext();)
        {
            hotspot = (HotSpot) iter.next();
            if (hotspot.wholeHotSpotHit(rec) == true)
            {
                returnValues.add(hotspot);
            }
        }
        return returnValues;
    }

    /**
     * Returns the first hot spot that is hit by an specified xy-coordinate
     */
    public HotSpot getFirstHit(int xpos, int ypos)
    {
        HotSpot firstHit = null;
        HotSpot hotspot;

        List l = hotSpots;

        for (Iterator iter = l.iterator(); iter.hasNext();)
        {
            hotspot = (HotSpot) iter.next();
            if (hotspot.hotSpotHit(xpos, ypos) == true)
            {
                firstHit = hotspot;
                break;
            }
        }
        return firstHit;
    }

    /** Returns all the hot spots attached to a particular connObject */
    public List getHotSpotForObject(Object connObject)
    {
        List returnValues = new ArrayList();

        for (int i = 0; i < hotSpots.size(); i++)
        {
            HotSpot hs = (HotSpot) hotSpots.get(i);
            // As in getFirstHotSpotConnectedToObject, hot spots with no connected object are skipped.
            if ((hs.getConnObject() != null) && (hs.getConnObject().equals(connObject)))
            {
                returnValues.add(hs);
            }
        }
        return returnValues;
    }

    /** Returns all hot spots associated with the DiagramCanvas/HotSpotPanelGC */
    public List getAllHotSpots()
    {
        // This returns the internal list, not a copy, so changes made by callers alter what the
        // panel hit-tests.
        return this.hotSpots;
    }

    // ------------------------ Event handling ---------------------------

    void this_mouseReleased(MouseEvent e)
    {
    }

    void this_mousePressed(MouseEvent e)
    {
    }

    void this_mouseMoved(MouseEvent e)
    {
    }
}

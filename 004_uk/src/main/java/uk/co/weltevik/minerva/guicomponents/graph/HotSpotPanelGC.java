package uk.co.weltevik.minerva.guicomponents.graph;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.co.weltevik.minerva.guicomponents.util.GUIComponent;

/**
 * Keeps an ordered list of hot spots, newest first. All hit tests walk the list in that order.
 */
public class HotSpotPanelGC extends GUIComponent{
  private ArrayList hotSpots = new ArrayList();

  public HotSpotPanelGC()
  {
    try {
      jbInit1();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  void jbInit1() throws Exception {
    this.getBackgroundComponent().setOpaque(false);
    this.getBackgroundComponent().addMouseListener(new MouseAdapter()
    {
      public void mouseReleased(MouseEvent e)
      {
        this_mouseReleased(e);
      }
      public void mousePressed(MouseEvent e)
      {
        this_mousePressed(e);
      }
      // A MouseListener registration never delivers move events. The separate motion listener
      // below is what actually calls this_mouseMoved.
      public void mouseMoved(MouseEvent e) {
        this_mouseMoved(e);
      }
    });

    this.getBackgroundComponent().addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseMoved(MouseEvent e)
      {
        this_mouseMoved(e);
      }
    });


  }

  public void resizeContents()
  {
    if (preResizeCodeProcessing() == false) return;

  }
  /**
   * Allows a HotSpot to be added to the list.
   * @param hs HotSpot to be added.
   * @param clearExitsingHotSpots True if all previous HotSpots are to be deleted before the new one is added.
   */
  public void addHotSpot(HotSpot hs ,boolean clearExitsingHotSpots)
  {
    if (clearExitsingHotSpots )
    {
      clearAllHotSpots();
    } // end of if (clearExitsingHotSpots == true)

    addHotSpot(hs);
  }
  public void addHotSpot(List hss)
  {
    Iterator iter = hss.iterator();

    while (iter.hasNext())
    {
      addHotSpot((HotSpot)iter.next());
    }
  }
  /**
   * Allows a HotSpot to be added to the list.
   * @param hs HotSpot to be added.
   */
  public void addHotSpot(HotSpot hs)
  {
    // Inserting at index 0 puts the newest spot first, so getFirstHit returns the most recently
    // added spot that contains the point. With the list overload, the last element of hss ends up
    // first.
    hotSpots.add(0,hs);
  }

  /**
   * Removes all HotSpots.
   */
  public void clearAllHotSpots()
  {
    hotSpots.clear();
  }
  /**
   * Returns a list of all HotSpots that contain the point xpos, ypos.
   * @param xpos x co-ordinate.
   * @param ypos y co-ordinate.
   * @return List of HotSpots.
   */
  public ArrayList getHits(int xpos, int ypos)
  {
    ArrayList returnValues = new ArrayList();
    List l = hotSpots;
    Iterator iter = l.iterator();

    HotSpot hotspot;
    while(iter.hasNext())
    {
      hotspot = (HotSpot)iter.next();
      if (hotspot.hotSpotHit(xpos,ypos))
      {
        returnValues.add(hotspot);
      }
    }
    return returnValues;
  }
    /**
     * Returns the first HotSpot whose connected object equals o.
     * @param o The connected object to look for.
     * @return The HotSpot, or null if none is connected to o.
     */
    public HotSpot getFirstHotSpotConnectedToObject(Object o)
    {
      HotSpot hs;
      for (int i = 0; i < hotSpots.size() ; i++){
        hs = (HotSpot)hotSpots.get(i);
        // Spots with no connected object never match, even when o is null.
        if (hs.getConnObject()!=null){
          if (hs.getConnObject().equals(o)){
            return hs;
          }
        }
      }
      return null;
    }

  /**
   * Returns a list of all HotSpots that contain part of the rectangle rec.
   * @param rec The rectangle to check.
   * @return List of HotSpots.
   */
  public ArrayList getHits(Rectangle2D rec)
  {
    ArrayList returnValues = new ArrayList();
    List l = hotSpots;
    Iterator iter = l.iterator();

    HotSpot hotspot;
    while(iter.hasNext())
    {
      hotspot = (HotSpot)iter.next();
      if (hotspot.hotSpotHit(rec))
      {
        returnValues.add(hotspot);
      }
    }
    return returnValues;
  }
  /**
   * Returns a list of all HotSpots wholly contained by the rectangle rec.
   * @param rec The rectangle to check.
   * @return List of HotSpots.
   */
  public ArrayList getWholeHits(Rectangle2D rec)
  {
    ArrayList returnValues = new ArrayList();
    List l = hotSpots;
    Iterator iter = l.iterator();

    HotSpot hotspot;
    while(iter.hasNext())
    {
      hotspot = (HotSpot)iter.next();
      if (hotspot.wholeHotSpotHit(rec))
      {
        returnValues.add(hotspot);
      }
    }
    return returnValues;
  }
  /**
   * Returns the first HotSpot that contains the point xpos, ypos.
   * @param xpos x co-ordinate.
   * @param ypos y co-ordinate.
   * @return HotSpots.
   */
  public HotSpot getFirstHit(int xpos, int ypos)
  {
    HotSpot firstHit = null;
    List l = hotSpots;
    Iterator iter = l.iterator();
    HotSpot hotspot;
    while(iter.hasNext())
    {
      hotspot = (HotSpot)iter.next();
      if (hotspot.hotSpotHit(xpos,ypos))
      {
        firstHit = hotspot;
        break;
      }
    }
    return firstHit;
  }

  /**
   * Returns all hot spots that share the same Connected Object.
   * @param connObject Object connected to all the hot spots.
   * @return List of HotSpots.
   */
  public List getHotSpotForObject(Object connObject)
  {
    List returnValues = new ArrayList();

    for (int i = 0;i < hotSpots.size(); i++)
    {
      HotSpot hs = (HotSpot)hotSpots.get(i);
      // A null connObject always gives an empty list, since spots with no connected object are
      // skipped.
      if (hs.getConnObject() != null && hs.getConnObject().equals(connObject))
      {
        returnValues.add(hs);
      }
    }
    return returnValues;
  }
  /**
   * Returns all hot spots
   * @return List of HotSpots.
   */
  public List getAllHotSpots()
  {
    // This is the internal list itself, so changes made by the caller change this panel's hot
    // spots.
    return hotSpots;
  }

  /**
   * The press, release and move handlers are empty. Nothing happens on the background unless they
   * are overridden.
   */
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

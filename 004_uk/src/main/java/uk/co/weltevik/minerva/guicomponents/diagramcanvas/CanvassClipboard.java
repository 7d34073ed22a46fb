package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Clipboard for copying, cutting and pasting canvas objects within and between DiagramCanvases.
 * It holds one item, the last one added. A copied item is pasted as clones; a cut item is pasted
 * by moving its own objects.
 */
public class CanvassClipboard {

  private final List items = new ArrayList();

  /**
   * Replaces the clipboard's contents with the given groupings and lines.
   */
  public ClipboardItem addItem(List canvassObjects) {
    // Copies the list, so later changes to the caller's list do not alter the item.
    ClipboardItem ci = new ClipboardItem(new ArrayList(canvassObjects));
    // Only one item is ever kept, so it is always at index 0.
    items.clear();
    items.add(ci);
    return ci;
  }

  public List getItems() {
    return items;
  }

  public void removeAllItems() {
    items.clear();
  }

  /**
   * Pastes the item at index onto dc with the top left of its objects at x, y. The map receives
   * each source object, nested ones included, against its pasted object. Returns the pasted
   * top-level objects.
   */
  public List paste(DiagramCanvas dc, int index, double x, double y, Map map) {
    // An index out of range throws IndexOutOfBoundsException.
    ClipboardItem ci = (ClipboardItem) items.get(index);
    // Any type other than "cut", in any case, pastes clones.
    boolean cut = "cut".equalsIgnoreCase(ci.getCurrentType());
    List pasted = new ArrayList();
    for (int i = 0; i < ci.getCanvassObjects().size(); i++) {
      CanvassObject co = (CanvassObject) ci.getCanvassObjects().get(i);
      CanvassObject newCO = co;
      if (!cut) {
        newCO = (CanvassObject) (co instanceof CanvassObjectGrouping
            ? ((CanvassObjectGrouping) co).clone(map, true) : co.clone());
      }
      // Entries are made before the lines are re-anchoured below, which look their anchours up in
      // this map.
      map.put(co, newCO);
      pasted.add(newCO);
    }
    // move the pasted objects, lines excepted, so that their bounds start at x, y
    Rectangle2D bounds = null;
    for (int i = 0; i < pasted.size(); i++) {
      CanvassObject co = (CanvassObject) pasted.get(i);
      // Lines neither count towards the bounds nor are shifted.
      if (!(co instanceof CanvassLine)) {
        Rectangle2D r = co.getShape().getBounds2D();
        bounds = bounds == null ? r : bounds.createUnion(r);
      }
    }
    for (int i = 0; i < pasted.size(); i++) {
      CanvassObject co = (CanvassObject) pasted.get(i);
      // When only lines were pasted there are no bounds, and nothing moves.
      if (bounds != null && !(co instanceof CanvassLine)) {
        co.shiftPosition(x - bounds.getX(), y - bounds.getY());
      }
    }
    // cloned lines are anchoured to the clones of their anchours, or else to the originals
    for (int i = 0; i < pasted.size(); i++) {
      // A cut line is the original object and keeps its own anchours.
      if (!cut && pasted.get(i) instanceof CanvassLine) {
        // Same index as in the item, because pasted was built in item order.
        CanvassLine src = (CanvassLine) ci.getCanvassObjects().get(i);
        CanvassLine cl = (CanvassLine) pasted.get(i);
        CanvassObject start = src.getStartOfLineAnchourObject();
        CanvassObject end = src.getEndOfLineAnchourObject();
        // Anchours outside the item stay on the original objects.
        cl.setStartOfLineAnchourObject(map.containsKey(start) ? (CanvassObject) map.get(start) : start);
        cl.setEndOfLineAnchourObject(map.containsKey(end) ? (CanvassObject) map.get(end) : end);
      }
      // Added only after anchouring, so each line joins the canvas with its final anchours.
      dc.addCanvassObject((CanvassObject) pasted.get(i));
    }
    return pasted;
  }

  /**
   * One clipboard entry: the objects, the canvas they came from and whether they were copied or
   * cut.
   */
  public class ClipboardItem {

    private final List canvassObjects;
    private DiagramCanvas diagramCanvas = null;
    private String currentType = "copy";

    ClipboardItem(List canvassObjects) {
      this.canvassObjects = canvassObjects;
    }

    public List getCanvassObjects() {
      return canvassObjects;
    }

    public DiagramCanvas getDiagramCanvas() {
      return diagramCanvas;
    }

    public void setDiagramCanvas(DiagramCanvas diagramCanvas) {
      this.diagramCanvas = diagramCanvas;
    }

    /** "copy" or "cut". */
    public String getCurrentType() {
      return currentType;
    }

    public void setCurrentType(String currentType) {
      this.currentType = currentType;
    }

    /**
     * Takes the item's objects off the canvas they came from, without destroying them. A line is
     * taken off with the top-level grouping that holds it.
     */
    public void removeFromSourceCanvass() {
      // Nothing is removed for an item whose source canvas was never set.
      if (diagramCanvas == null) {
        return;
      }
      diagramCanvas.setFireEvents(false); // a deletion event would delete the nodes themselves
      for (int i = 0; i < canvassObjects.size(); i++) {
        CanvassObject co = (CanvassObject) canvassObjects.get(i);
        // Removing the top-level grouping takes the object off together with everything it sits
        // in.
        CanvassObjectGrouping top = diagramCanvas.getCanvassObjGroupContainingCanvassObj(co, true);
        diagramCanvas.removeCanvassObject(top != null ? top : co);
      }
      diagramCanvas.setFireEvents(true);
    }
  }
}

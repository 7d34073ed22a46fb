package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.util.EventObject;

/**
 * Event whose source is the CanvassObject that changed.
 */
public class CanvassObjectEvent extends EventObject {

  /**
   * The changed object is the event source; EventObject rejects a null source.
   */
  public CanvassObjectEvent(CanvassObject co) {
    super(co);
  }
}

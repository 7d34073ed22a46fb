package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.util.EventListener;

/**
 * Listener for changes to a CanvassObject.
 */
public interface CanvassObjectListener extends EventListener {

  /** An aesthetic property, such as a colour, of the source object changed. */
  public void canvassObjectAstheticChanged(CanvassObjectEvent coe);

  /**
   * Called when the source's size or position changed; both cases share this one notification.
   */
  public void canvassObjectResizedOrMoved(CanvassObjectEvent coe);
}

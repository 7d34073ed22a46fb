package uk.co.weltevik.minerva.guicomponents.util;

import java.util.EventObject;

/**
 * Event whose source is the GUIComponent that needs resizing.
 */
public class GUIComponentEvent extends EventObject {

  /**
   * getSource returns this component, typed as Object.
   */
  public GUIComponentEvent(GUIComponent gc) {
    super(gc);
  }
}

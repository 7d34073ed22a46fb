package uk.co.weltevik.minerva.guicomponents.util;

import java.util.EventObject;

/**
 * Event whose source is the ApplicationToolbar that was pressed.
 */
public class ApplicationToolbarEvent extends EventObject {

  /**
   * getSource returns this toolbar, typed as Object.
   */
  public ApplicationToolbarEvent(ApplicationToolbar toolbar) {
    super(toolbar);
  }
}

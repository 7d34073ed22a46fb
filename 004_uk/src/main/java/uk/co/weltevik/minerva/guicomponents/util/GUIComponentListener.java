package uk.co.weltevik.minerva.guicomponents.util;

import java.util.EventListener;

/**
 * Listener of a GUIComponent that asks to be laid out again.
 */
public interface GUIComponentListener extends EventListener {

  /**
   * Called when a component asks its holder to lay it out again.
   */
  public void resizeRequired(GUIComponentEvent gce);
}

package uk.co.weltevik.minerva.guicomponents.util;

import java.util.EventListener;

import javax.swing.JMenuItem;

/**
 * Listener for the buttons and drop-down menu items of an ApplicationToolbar.
 */
public interface ApplicationToolbarListener extends EventListener {

  /**
   * jmi is the drop-down menu item chosen, or null when the button itself was pressed.
   */
  public void buttonPressed(ApplicationToolbarEvent ate, ApplicationToolbar.ApplicationToolbarButton atbb, JMenuItem jmi);
}

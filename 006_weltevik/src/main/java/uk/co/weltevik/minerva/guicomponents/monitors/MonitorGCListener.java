package uk.co.weltevik.minerva.guicomponents.monitors;

import java.util.EventListener;

/**
 * Listener for requests raised by a monitor to the panel or canvas holding it.
 */
public interface MonitorGCListener extends EventListener {

  /** A monitor shown in its own window was destroyed. */
  public void decoupledMonitorDestroyed(MonitorGCEvent mgce);

  public void canvassRefreshRequired(MonitorGCEvent mgce);

  /**
   * Asks the holder to move the monitor to newLocation. This interface defines no values for it.
   */
  public void dockLocationChangeRequest(MonitorGCEvent mgce, int newLocation);
}

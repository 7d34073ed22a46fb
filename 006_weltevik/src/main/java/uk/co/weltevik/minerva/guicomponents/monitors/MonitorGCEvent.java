package uk.co.weltevik.minerva.guicomponents.monitors;

import java.util.EventObject;

/**
 * Event whose source is the monitor that raised it.
 */
public class MonitorGCEvent extends EventObject {

  /**
   * The monitor becomes the event source, read back through getSource.
   */
  public MonitorGCEvent(MonitorGCInterface mgi) {
    super(mgi);
  }
}

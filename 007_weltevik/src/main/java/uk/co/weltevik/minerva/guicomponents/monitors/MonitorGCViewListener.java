package uk.co.weltevik.minerva.guicomponents.monitors;

/**
 * Listener of the view that shows a MonitorGC.
 */
public interface MonitorGCViewListener {

  /**
   * Called when the monitor shown by the view has been destroyed.
   */
  public void monitorDestroyed(MonitorGC mgc);
}

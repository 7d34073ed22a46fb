package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.util.EventListener;

/**
 * Listener for changes made in a GenericDialogPluginGC.
 */
public interface GenericDialogPluginGCListener extends EventListener {

  /**
   * Called when something in the plugin was modified; the plugin is the event's source.
   */
  public void pluginModified(GenericDialogPluginGCEvent gde);

  /** The node type chosen in the plugin changed to newNodeType. */
  public void nodeTypeChanged(GenericDialogPluginGCEvent gde, Class newNodeType);
}

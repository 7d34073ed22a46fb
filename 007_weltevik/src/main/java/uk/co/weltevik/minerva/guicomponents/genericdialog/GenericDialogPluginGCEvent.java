package uk.co.weltevik.minerva.guicomponents.genericdialog;

import java.util.EventObject;

/**
 * Event whose source is the GenericDialogPluginGC that changed.
 */
public class GenericDialogPluginGCEvent extends EventObject {

  public GenericDialogPluginGCEvent(GenericDialogPluginGC gd) {
    super(gd);
  }

  /**
   * The cast holds because the only constructor takes a GenericDialogPluginGC as the source.
   */
  public GenericDialogPluginGC getGenericDialogPluginGC() {
    return (GenericDialogPluginGC) getSource();
  }
}

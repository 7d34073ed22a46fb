package uk.co.weltevik.minerva.guicomponents.util;

import uk.co.weltevik.minerva.util.Logger;

/**
 * This class is a container to encapsulate a scrollpane inside it.
 * Resizing it resizes the parent component it was created for.
 */

public class ScrollPaneGC
        extends GUIComponent {
  private GUIComponent parentGC = null;

  public ScrollPaneGC(final GUIComponent parentGC) {
    try {
      this.parentGC = parentGC;
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace(Logger.err());
    }
  }

  void jbInit() throws Exception  {
  }

  /**
   * The parent component is resized only when both the pre- and post-resize checks pass.
   */
  @Override
  public void resizeContents() {
    if (preResizeCodeProcessing()) {
      if (postResizeProcessing()) {
        // parentGC must be set before a resize passes both checks, or this call fails.
        parentGC.resizeContents();
      }
    }
  }

  @Override
  public void destroy() {
  }

  public GUIComponent getParentGC() {
    return parentGC;
  }

  public void setParentGC(GUIComponent parentGC) {
    this.parentGC = parentGC;
  }
}

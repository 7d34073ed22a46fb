package uk.co.weltevik.minerva.guicomponents.util;

import uk.co.weltevik.minerva.util.Logger;

/** A template for graphical components */

public class TemplateGC extends GUIComponent {

	public TemplateGC() {
		try {
      jbInit();
    } catch (Exception ex) {
      ex.printStackTrace(Logger.err());
    }
	}

	void jbInit() throws Exception {
	}

	/** Tells the widget to resize to the panel size */
	@Override
	public void resizeContents() {
		if (preResizeCodeProcessing()) {
			if (postResizeProcessing()) {
				// This calls itself again whenever both checks pass, so it recurses until one of
				// them returns false.
				resizeContents();
			}
		}
	}

  @Override
  public void destroy() {

  }

}

/*
 * Event whose source is a DiagramCanvassHotSpotPanel, with a getter that returns it already typed.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.util.EventObject;

public class DCHotSpotPanelEvent extends EventObject {
  private DiagramCanvassHotSpotPanel dcHSP = null;

  public DCHotSpotPanelEvent(DiagramCanvassHotSpotPanel dcHSP) {
    super(dcHSP);
    this.dcHSP = dcHSP;
  }

  public DiagramCanvassHotSpotPanel getDiagramCanvassHotSpotPanel() {
    return this.dcHSP;
  }
}

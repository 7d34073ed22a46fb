/*
 * Event whose source is a DiagramCanvas, also held in a field for a typed getter.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import java.util.EventObject;

public class DiagramCanvassEvent extends EventObject {
  private DiagramCanvas dc = null;

  public DiagramCanvassEvent(DiagramCanvas dc) {

    super(dc);
    this.dc=dc;
  }


  public DiagramCanvas getDiagramCanvass() {
    return this.dc;
  }
}

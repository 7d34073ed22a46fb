package uk.co.weltevik.minerva.guicomponents.advancegraphing;

import java.util.EventObject;

/**
 * Event whose source is the AdvancedGraph that changed.
 */
public class GraphEvent extends EventObject {

  /**
   * The graph becomes the event source; EventObject throws IllegalArgumentException for a null
   * source.
   */
  public GraphEvent(AdvancedGraph graph) {
    super(graph);
  }
}

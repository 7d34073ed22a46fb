package uk.co.weltevik.minerva.guicomponents.advancegraphing;

import java.util.EventListener;

/**
 * Listener for changes made on an AdvancedGraph.
 */
public interface GraphListener extends EventListener {

  /** A threshold of the data set agds was changed, for example by dragging it. */
  public void thresholdObjectModified(GraphEvent ge, AdvancedGraphDataSet agds, AdvancedGraphDataSet.ThresholdValue agdsThreshold);
}

package uk.co.weltevik.minerva.guicomponents.advancegraphing;

import java.awt.geom.Rectangle2D;

import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassLabel;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassObjectGrouping;
import uk.co.weltevik.minerva.guicomponents.diagramcanvas.CanvassPolygon;

/**
 * The key of an AdvancedGraph: one row per visible data set, a box in the data set's colour and
 * its name, placed inside the graph's top right corner. It is a grouping of its own, added to the
 * canvas beside the graph.
 */
public class Legend extends CanvassObjectGrouping {

  /**
   * Side length of each row's colour box. Labels are placed this far right of the box's left edge
   * plus the gap.
   */
  private static final double BOX = 10;
  private static final double GAP = 4;

  public Legend(AdvancedGraph graph) {
    configureForGraph(graph);
  }

  /**
   * Rebuilds the rows from the graph's data sets and moves the legend to the graph's corner.
   */
  public void configureForGraph(AdvancedGraph graph) {
    // Clears the old rows first, so calling this again after the data sets change does not stack
    // duplicate rows.
    removeAllCanvassObjects();
    // y is the top of the next row, in the legend's own coordinates, before the move below.
    double y = 0;
    for (int i = 0; i < graph.getGraphDataSets().size(); i++) {
      AdvancedGraphDataSet agds = (AdvancedGraphDataSet) graph.getGraphDataSets().get(i);
      if (!agds.isVisible()) {
        continue;
      }
      CanvassPolygon box = new CanvassPolygon(new Rectangle2D.Double(0, y, BOX, BOX));
      box.setFillColour(agds.getDataSetColor());
      CanvassLabel label = new CanvassLabel(agds.getConnDataSet().getName().getShortDescription(), BOX + GAP, y);
      addNewCanvassObject(box);
      addNewCanvassObject(label);
      // A row is as high as the taller of box and label, plus the gap. For example, a 14-high
      // label puts the next row 18 lower.
      y += Math.max(BOX, label.getHeight()) + GAP;
    }
    // This runs after the rows are built because the width depends on them. The legend's right
    // edge sits GAP inside the graph's right edge.
    moveToPosition(graph.getRight() - getWidth() - GAP, graph.getY() + GAP);
  }
}

/*
 * Resizes a grouping that holds one vertical line from (10, 10) to (10, 30), height 20, and checks
 * that changeSize(10, 20) leaves the line at x 10 with height 40.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Line2D;

import org.junit.jupiter.api.Test;

class CanvassObjectGroupingTest
{
  @Test
  void aGroupingOfAVerticalLineResizesToItsNewHeight()
  {
    CanvassLine line = new CanvassLine(new Line2D.Double(10, 10, 10, 30));
    CanvassObjectGrouping grouping = new CanvassObjectGrouping();
    grouping.addNewCanvassObject(line);

    grouping.changeSize(10, 20);

    assertEquals(10d, line.getX(), 1e-9);
    assertEquals(40d, line.getHeight(), 1e-9);
  }
}

/*
 * Checks two diagram canvas operations: merging an empty canvas into another without an exception,
 * and cropping a jointed line to a rectangle.
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.AnalysisModels;

class DiagramCanvasTest
{
  @BeforeAll
  static void product(@TempDir Path dir) throws Exception
  {
    AnalysisModels.init(dir);
  }

  @Test
  void anEmptyCanvasMergesAsNothing()
  {
    DiagramCanvas target = new DiagramCanvas();

    assertDoesNotThrow(() -> target.mergeCanvass(new DiagramCanvas()));
  }

  @Test
  void aJointedLineCropsToTheBoundary()
  {
    CanvassJointedLine line = new CanvassJointedLine(new Line2D.Double(0, 0, 100, 0));

    // The rectangle spans x from -10 to 50. The line from x 0 to 100 should therefore end at 50,
    // which is checked to within half a unit.
    line.cropToBoundary(new Rectangle2D.Double(-10, -10, 60, 20));

    assertEquals(50, line.getShape().getBounds2D().getMaxX(), 0.5);
  }
}

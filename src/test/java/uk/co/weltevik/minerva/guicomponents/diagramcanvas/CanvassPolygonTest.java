/*
 * Turns a closed path's quadratic segment into a line and checks that the new line keeps the
 * curve's end point (10, 10).
 */
package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

import org.junit.jupiter.api.Test;

class CanvassPolygonTest
{
  @Test
  void aCurveTurnedIntoALineKeepsItsEndPoint()
  {
    GeneralPath gp = new GeneralPath();
    gp.moveTo(0, 0);
    gp.lineTo(10, 0);
    gp.quadTo(20, 5, 10, 10);
    gp.lineTo(0, 10);
    gp.closePath();
    CanvassPolygon polygon = new CanvassPolygon(gp);

    // as the "Line" item of the control point menu does
    polygon.modifyShapeSegment(2, PathIterator.SEG_LINETO);

    PathIterator pi = polygon.getShape().getPathIterator(null);
    // Two next calls pass the moveTo and the first lineTo to reach segment 2, the converted one;
    // its end point moves from a quadTo's coords 2 and 3 to a lineTo's coords 0 and 1.
    pi.next();
    pi.next();
    float[] coords = new float[6];
    assertEquals(PathIterator.SEG_LINETO, pi.currentSegment(coords));
    assertEquals(10f, coords[0]);
    assertEquals(10f, coords[1]);
  }
}

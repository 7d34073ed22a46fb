package uk.co.weltevik.minerva.guicomponents.diagramcanvas;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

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
    // Config is set up once for the class from a product file written to the temporary directory,
    // before any canvas is made.
    AnalysisModels.init(dir);
  }

  @Test
  void anEmptyCanvasMergesAsNothing()
  {
    DiagramCanvas target = new DiagramCanvas();

    assertDoesNotThrow(() -> target.mergeCanvass(new DiagramCanvas()));
  }
}

package uk.co.weltevik.minerva.guicomponents.util;

import java.util.List;

import uk.co.weltevik.minerva.model.MessagePassingLinks;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * Static go-between holding the main frame, and model-wide fixes made before a model is saved.
 */
public class BadHackMediator {

  /**
   * Null until init is called.
   */
  private static MinervaMainFrame mainFrame = null;

  public static void init(MinervaMainFrame mmf) {
    mainFrame = mmf;
  }

  /**
   * Numbers the model's message passing link collections 0, 1, 2 ... in list order, so that each
   * is saved with an id of its own.
   */
  public static void assignMPLsUnquieIDs(Model model) {
    // Ids follow list position, so removing or reordering links changes the ids given at the next
    // save.
    List mplinks = model.getMessagePassingLinks();
    for (int i = 0; i < mplinks.size(); i++) {
      ((MessagePassingLinks) mplinks.get(i)).setId(i);
    }
  }
}

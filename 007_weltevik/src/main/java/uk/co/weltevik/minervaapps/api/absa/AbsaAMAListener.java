package uk.co.weltevik.minervaapps.api.absa;

import java.util.EventListener;

/**
 * Interface to receive Absa AMA interface events.
 */
public interface AbsaAMAListener extends EventListener {

  /**
   * Each step reports through a Succeeded and a Failed method, both taking an AbsaAMAEvent whose
   * getMessage gives the text.
   */
  public void minervaInitSucceeded(AbsaAMAEvent evt);

  public void minervaInitFailed(AbsaAMAEvent evt);

  public void minervaLoadModelDataSucceeded(AbsaAMAEvent evt);

  public void minervaLoadModelDataFailed(AbsaAMAEvent evt);

  /** Invoked when the model was saved; the event names the file. */
  public void minervaSaveModelSucceeded(AbsaAMAEvent evt);

  public void minervaSaveModelFailed(AbsaAMAEvent evt);

  public void minervaBuildModelSucceeded(AbsaAMAEvent evt);

  public void minervaBuildModelFailed(AbsaAMAEvent evt);
}

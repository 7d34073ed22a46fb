package uk.co.weltevik.minervaapps.api;

import java.util.EventListener;

/**
 * Interface to receive Minerva events.
 */
public interface MinervaListener extends EventListener {

  /**
   * Invoked when Minerva was initialised successfully.
   */
  public void minervaInitSucceeded(MinervaEvent evt);

  /**
   * Invoked when Minerva failed to initialised.
   */
  public void minervaInitFailed(MinervaEvent evt);

  /**
   * Invoked when loading metadata succeeded.
   */
  public void minervaLoadMetadataSucceeded(MinervaEvent evt);

  /**
   * Invoked when loading metadata failed.
   */
  public void minervaLoadMetadataFailed(MinervaEvent evt);

  /**
   * Invoked when minerva questionnaire is completed successfully.
   */
  public void minervaCompleteQuestionnaireSucceeded(MinervaEvent evt);

  /**
   * Invoked when minerva questionnaire is not completed successfully.
   */
  public void minervaCompleteQuestionnaireFailed(MinervaEvent evt);

  /**
   * Invoked when modified Minerva data is passed back to the calling application successfully.
   */
  public void minervaSaveDataSucceeded(MinervaEvent evt);

  /**
   * Invoked when modified Minerva data is not passed back to the calling application successfully.
   */
  public void minervaSaveDataFailed(MinervaEvent evt);

}

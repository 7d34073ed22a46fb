package uk.co.weltevik.minerva.guicomponents.genericdialog;

/**
 * Thrown when the state settings given cannot produce the states asked for.
 */
public class IncorrectStateInformationException extends Exception {

  /**
   * Only a message is carried; no cause is chained.
   */
  public IncorrectStateInformationException(String message) {
    super(message);
  }
}

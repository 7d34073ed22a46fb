package uk.co.weltevik.minerva.model.corebn;

/**
 * This exception denotes that a call to the given CoreBN was cancelled.
 */
public class CoreBNCancelledException
    extends Error {

  /**
   * Extends Error rather than Exception, so callers need not declare or catch it.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates a new exception with the given error message.
   *
   * @param message Exception message.
   */
  public CoreBNCancelledException(String message) {
    super(message);
  }
}

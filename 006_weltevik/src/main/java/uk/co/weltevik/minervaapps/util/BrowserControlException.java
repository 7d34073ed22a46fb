package uk.co.weltevik.minervaapps.util;

/**
 * Thrown when an address cannot be opened in the system's browser.
 */
public class BrowserControlException extends Exception {

  /**
   * The cause keeps the underlying error, such as a URI syntax error.
   */
  public BrowserControlException(String message, Throwable cause) {
    super(message, cause);
  }
}

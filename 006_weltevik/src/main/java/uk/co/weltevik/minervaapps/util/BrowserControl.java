package uk.co.weltevik.minervaapps.util;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

/**
 * Opens web pages and local files in the system's browser.
 */
public class BrowserControl {

  /**
   * Opens url, e.g. "https://..." or "file://...", in the default browser.
   *
   * @throws BrowserControlException if there is no desktop browser or it cannot open the address
   */
  public static void displayURL(String url) throws BrowserControlException {
    try {
      // "file://" followed by a plain path, which may hold spaces, is turned into a file URI
      URI uri = url.startsWith("file:") ? new File(url.replaceFirst("^file:(//)?", "")).toURI() : new URI(url);
      // Desktop.getDesktop throws when no desktop is supported. That, and any URI syntax error,
      // becomes a BrowserControlException.
      Desktop.getDesktop().browse(uri);
    } catch (Exception e) {
      throw new BrowserControlException("Could not open " + url + " in a browser", e);
    }
  }
}

package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Message dialogs whose text wraps at a fixed width. The message may hold HTML tags such as
 * &lt;br&gt;.
 */
public class WrappedDialog {

  private static final int WIDTH = 350;

  public static void showMessageDialog(Component parent, String message, String title, int messageType) {
    // A CSS body width makes the HTML label wrap at WIDTH pixels. The message is inserted as
    // given, so its tags take effect.
    JOptionPane.showMessageDialog(parent, "<html><body style='width: " + WIDTH + "px'>" + message + "</body></html>",
        title, messageType);
  }
}

package uk.co.weltevik.minerva.guicomponents.guihelperclasses;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.MouseInputAdapter;

/**
 * Lets the user widen or narrow the row header of a JScrollPane by dragging the right edge of the
 * row header or of the upper left corner.
 */
public class JTableRowHeaderResizer extends MouseInputAdapter {

  /** How near the right edge, in pixels, a press starts a resize. */
  private static final int EDGE = 3;

  private final JScrollPane scrollPane;
  private boolean enabled = false;
  private boolean dragging = false;
  private int startX;
  private int startWidth;

  public JTableRowHeaderResizer(JScrollPane scrollPane) {
    this.scrollPane = scrollPane;
  }

  /** Starts or stops listening to the row header and the corner as they are now. */
  public void setEnabled(boolean enabled) {
    // Returning early when the state is unchanged keeps this object from being registered twice on
    // the same component, which would deliver every event twice.
    if (this.enabled == enabled) {
      return;
    }
    this.enabled = enabled;
    Component[] targets = {scrollPane.getRowHeader() == null ? null : scrollPane.getRowHeader().getView(),
        scrollPane.getCorner(JScrollPane.UPPER_LEFT_CORNER)};
    for (int i = 0; i < targets.length; i++) {
      if (targets[i] == null) {
        continue;
      }
      if (enabled) {
        targets[i].addMouseListener(this);
        targets[i].addMouseMotionListener(this);
      } else {
        targets[i].removeMouseListener(this);
        targets[i].removeMouseMotionListener(this);
      }
    }
  }

  public void destroy() {
    setEnabled(false);
  }

  private boolean onEdge(MouseEvent e) {
    // With EDGE at 3 and a component 100 pixels wide, x values from 97 upward count as the edge.
    return e.getX() >= e.getComponent().getWidth() - EDGE;
  }

  public void mouseMoved(MouseEvent e) {
    e.getComponent().setCursor(onEdge(e) ? Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR) : null);
  }

  public void mouseExited(MouseEvent e) {
    if (!dragging) {
      e.getComponent().setCursor(null);
    }
  }

  public void mousePressed(MouseEvent e) {
    JViewport rowHeader = scrollPane.getRowHeader();
    if (rowHeader != null && onEdge(e)) {
      dragging = true;
      // Screen coordinates are used because the pressed component may be the corner or the view,
      // and local coordinates move as the header widens.
      startX = e.getXOnScreen();
      startWidth = rowHeader.getWidth();
    }
  }

  public void mouseDragged(MouseEvent e) {
    if (dragging) {
      JViewport rowHeader = scrollPane.getRowHeader();
      // Width never drops below twice EDGE, so the edge can still be grabbed. For example, a start
      // of 120 dragged 50 left gives 70, and dragged 200 left gives 6.
      int width = Math.max(EDGE * 2, startWidth + e.getXOnScreen() - startX);
      rowHeader.setPreferredSize(new Dimension(width, rowHeader.getHeight()));
      // The scroll pane must lay out again to apply the new preferred size.
      scrollPane.revalidate();
    }
  }

  public void mouseReleased(MouseEvent e) {
    // A release always ends the drag, even one that did not start on the edge.
    dragging = false;
  }
}

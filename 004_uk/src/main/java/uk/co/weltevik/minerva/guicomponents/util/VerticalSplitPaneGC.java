/*
 * Places two GUIComponents to the left and right of a narrow button that serves as a draggable
 * divider. resizeContents sets the widths from the split fraction or from either side's ideal
 * width, then places the left side, the divider and the right side, in that order. With only one
 * side set, that side fills the panel and the divider is minimised. Pressing the divider shows a
 * blue bar, dragging moves the bar and updates the split, and releasing hides the bar, lays the
 * panel out again and fires a resize event.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A split bar which has two GUIComponents side, vertically by side. A small centre zone
 * allows the user to drag and resize the sides accordingly.
 */
public class VerticalSplitPaneGC extends GUIComponent {

  /**
   * Share of the panel width given to the left side; the drag handler keeps it between 0 and 1,
   * but setSpilt stores any value as given.
   */
  double spilt = 0.2; // 20%
  boolean dragging = false;
  /**
   * Press position inside the divider button, set when the mouse goes down.
   */
  int mouseDownXpos = -1;
  int dividerWidth = 5;

  GUIComponent gcLeftSide = null;
  GUIComponent gcRightSide = null;
  JButton jButtonCentre = new JButton();
  /**
   * Visible only during a drag, it previews where the divider will land before the layout is
   * applied on release.
   */
  JPanel draggingbar = new JPanel();

  /** Creates a new instance of VerticalSplitPaneGC */
  public VerticalSplitPaneGC() {
    try {
      jbInit();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    add(draggingbar);
    draggingbar.setBackground(Color.blue);
    draggingbar.setVisible(false);

    setOpaque(true);
    setBackground(Color.white);

    add(jButtonCentre);
    jButtonCentre.setBackground(new Color(51, 204, 255));
    jButtonCentre.setFocusPainted(false);
    jButtonCentre.setCursor(new Cursor(Cursor.MOVE_CURSOR));
    jButtonCentre.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        jPanelcentre_MousePressed(e);
      }

      public void mouseReleased(MouseEvent e) {
        jPanelcentre_mouseReleased(e);

      }
    });


    jButtonCentre.addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseMoved(MouseEvent e){
        jPanelcentre_mouseMoved(e);
      }

      public void mouseDragged(MouseEvent e){
        jPanelcentre_mouseDragged(e);}

    });

  }

  public void resizeContents() {
    if (preResizeCodeProcessing()) {
      if (gcLeftSide == null || gcRightSide == null){
        minimiseComponent(jButtonCentre);
        if (gcLeftSide != null){
          gcLeftSide.reshape(0, 0, getPanelWidth(), getPanelHeight());
          gcLeftSide.resizeContents();
        }
        if (gcRightSide != null){
          gcRightSide.reshape(0, 0, getPanelWidth(), getPanelHeight());
          gcRightSide.resizeContents();
        }

      }
      else{
        // Example: split 0.2 and width 500 give a left width of 100 and a right width of 500 -
        // (100 + 5) = 395.
        int leftsideWidth = (int)(spilt * getPanelWidth());
        int rightsideWidth = getPanelWidth() - (leftsideWidth + dividerWidth);

        // check to see if either one has an ideal width set
        if (gcLeftSide.getIdealwidth(false,0) > 0)
        {
          leftsideWidth = gcLeftSide.getIdealwidth(false,0);
          rightsideWidth = getPanelWidth() - (leftsideWidth + dividerWidth);
        }
        // A positive ideal width on the right sets the right width; the left is recomputed only
        // when the left has no ideal width, so if both are set both are used as they are.
        if (gcRightSide.getIdealwidth(false,0) > 0)
        {
          rightsideWidth = gcRightSide.getIdealwidth(false,0);
          if (gcLeftSide.getIdealwidth(false,0) == 0)
          {leftsideWidth = getPanelWidth() - (rightsideWidth + dividerWidth);}
        }

        // If the left side would take the whole panel it is cut by the divider width, so 500 on a
        // 500-wide panel becomes 495.
        if (leftsideWidth >= getPanelWidth()){
          leftsideWidth = leftsideWidth - dividerWidth;
      }
        gcLeftSide.reshape(0, 0, leftsideWidth, getPanelHeight());
        gcLeftSide.resizeContents();

        jButtonCentre.reshape(leftsideWidth, 0, dividerWidth, getPanelHeight());
        draggingbar.reshape(leftsideWidth, 0, dividerWidth, getPanelHeight());

        // The right side starts at the divider's right edge, so the divider must be placed before
        // this line.
        gcRightSide.reshape(getRight(jButtonCentre), 0, rightsideWidth, getPanelHeight());
        gcRightSide.resizeContents();
      }
      // The whole layout runs again whenever postResizeProcessing returns true.
      if (postResizeProcessing()) {
        resizeContents();
      }
    }
  }

  public void destroy() {
  }

  public void setLefthandComponent(GUIComponent gc) {
    // The old child is removed before the new one is added, so each side holds at most one child.
    if (gcLeftSide != null) {remove(gcLeftSide);}
    if (gc != null) {
      add(gc);
    }
    addListener(gc);
    gcLeftSide = gc;
    this.resizeContents();
  }



  public void setRightthandComponent(GUIComponent gc) {


    if (gcRightSide != null) {remove(gcRightSide);}
    if (gc != null) {
      add(gc);
    }
    addListener(gc);
    gcRightSide = gc;
    this.resizeContents();
  }

  private void jPanelcentre_MousePressed(MouseEvent e) {
    dragging = true;
    // Recorded relative to the button, since the listener is attached to the button.
    mouseDownXpos = e.getX();
    draggingbar.setVisible(true);
  }

  private void jPanelcentre_mouseReleased(MouseEvent e) {
    dragging = false;
    draggingbar.setVisible(false);

    // The layout changes only on release; during a drag only the preview bar moves.
    resizeContents();
    fireResizeRequiredEvent(this);
  }

  void jPanelcentre_mouseMoved(MouseEvent e) {
  }

  void jPanelcentre_mouseDragged(MouseEvent e) {

    if (dragging) {
      // The new position is the button's x plus the press and current mouse x, turned into a
      // fraction of the panel width.
      double location = jButtonCentre.getLocation().getX() + (mouseDownXpos + e.getX());
      spilt =  location / getPanelWidth();

      // Clamped so that the bar stays within the panel.
      if (spilt < 0) {
        spilt = 0;
      }
      if (spilt > 1) {
        spilt = 1;
      }
      // The preview bar is 2 pixels wide and placed at the split fraction of the panel width.
      draggingbar.reshape((int)(getPanelWidth() * spilt), 0, 2, getHeight());
    }
  }

  /**
   * getSpilt
   *
   * @return double
   */
  public double getSpilt() {
    return spilt;
  }
  /**
   * setSpilt
   *
   * @param spilt double
   */
  public void setSpilt(double spilt) {
    this.spilt = spilt;
    resizeContents();
  }
  /**
   * getGcLeftSide
   *
   * @return GUIComponent
   */
  public GUIComponent getGcLeftSide() {
    return gcLeftSide;
  }
  /**
   * setGcLeftSide
   *
   * @param gcLeftSide GUIComponent
   */
  public void setGcLeftSide(GUIComponent gcLeftSide) {
    // Stores the reference only; unlike setLefthandComponent it neither adds the child to the
    // panel nor lays the panel out again.
    this.gcLeftSide = gcLeftSide;
  }
  /**
   * getGcRightSide
   *
   * @return GUIComponent
   */
  public GUIComponent getGcRightSide() {
    return gcRightSide;
  }
  /**
   * setGcRightSide
   *
   * @param gcRightSide GUIComponent
   */
  public void setGcRightSide(GUIComponent gcRightSide) {
    this.gcRightSide = gcRightSide;
  }
}

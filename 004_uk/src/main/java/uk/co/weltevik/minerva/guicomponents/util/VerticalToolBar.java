/*
 * Lays out a fixed-width vertical column of icon buttons between a top image and a bottom image,
 * and forwards each mouse press on a button to the subclass's buttonPressed. Buttons and
 * separators share one ordered list, in which a null entry stands for a separator. resizeContents
 * walks that list from top to bottom to give each visible button its position. Each add, remove,
 * show or hide call changes that list, and showing or hiding a button also runs the layout again.
 */
package uk.co.weltevik.minerva.guicomponents.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public abstract class VerticalToolBar extends GUIComponent {

  /**
   * Images are loaded once per class from resources next to this class and shared by every
   * toolbar.
   */
  static ImageIcon topFill = new ImageIcon
           (VerticalToolBar.class.getResource("images/topToolbarFill.jpg"));
  static ImageIcon fill = new ImageIcon
           (VerticalToolBar.class.getResource("images/toolbarFill.jpg"));
  static ImageIcon bottom = new ImageIcon
           (VerticalToolBar.class.getResource("images/toolbarBottom.jpg"));

  /**
   * Every button gets this fixed size, and the toolbar's ideal width is set to the same value.
   */
  public static final int ICONWIDTH = 31;
  public static final int ICONHEIGHT = 31;

  /**
   * A single listener instance is shared by all buttons, so removeMouseListener can detach it
   * using this same reference.
   */
  MouseAdapter mouseAdapter = new MouseAdapter() {

    public void mousePressed(MouseEvent e) {
      jButton_MousePressed(e);
    }
  };

  /**
   * Holds ToolbarButton entries in display order, plus null entries for separators.
   */
  List buttons = new ArrayList();
  ButtonGroup bg = new ButtonGroup();
  JLabel jLabelTopGraphic = new JLabel();
  JLabel jLabelBottomGraphic = new JLabel();
  JLabel jLabelFill = new JLabel();

  public VerticalToolBar() {
    try {
      jbInit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Called once by the constructor; any exception is printed and the toolbar is still built.
   */
  void jbInit() throws Exception {
    this.getBackgroundComponent().setOpaque(false);
    this.setIdealwidth(ICONWIDTH);
    this.add(this.jLabelTopGraphic);
    this.jLabelTopGraphic.setBorder(null);
    this.jLabelTopGraphic.setIcon(topFill);
    // The top image fixes where the first button starts, because resizeContents reads this label's
    // height.
    this.jLabelTopGraphic.reshape(0, 0, ICONWIDTH, topFill.getIconHeight());
    this.add(this.jLabelBottomGraphic);
    this.jLabelBottomGraphic.setBorder(null);
    this.jLabelBottomGraphic.setIcon(bottom);
    this.add(this.jLabelFill);
    this.jLabelFill.setBorder(null);
  }

  /**
   * Stacks the entries downward from the bottom of the top image. A visible button takes 31 pixels
   * and a separator takes half of that, rounded down by the int compound assignment; for example,
   * a running top of 40 becomes 55 after a separator.
   */
  public void resizeContents() {
    if (this.preResizeCodeProcessing()) {

      int nextTop = this.jLabelTopGraphic.getHeight();
      for (int i = 0; i < this.buttons.size(); i++) {
        if (this.buttons.get(i) instanceof ToolbarButton) {
          ToolbarButton toolBarButton = (ToolbarButton) this.buttons.get(i);
          AbstractButton button = toolBarButton.getButton();
          if (toolBarButton.getVisible()) {
            button.reshape(0, nextTop, ICONWIDTH, ICONHEIGHT);
            nextTop += ICONHEIGHT;
          } else {
            // Hidden buttons keep their list position but take up no vertical space.
            this.minimiseComponent(button);
          }
        } else {
          // Separators take half a button's height
          nextTop += ICONHEIGHT * 0.5;
        }
      }
      // The bottom image sits directly under the last entry.
      this.jLabelBottomGraphic.reshape(0, nextTop, bottom.getIconWidth(), bottom.getIconHeight());

      // The layout runs again whenever postResizeProcessing returns true.
      if (this.postResizeProcessing()) {
        this.resizeContents();
      }
    }
  }

  /**
   * Detaches the shared listener and empties the list; separators are dropped along with the
   * buttons.
   */
  public void destroy() {
    // Remove any mouse listeners from components
    for (int i = 0; i < this.buttons.size(); i++) {
      if (this.buttons.get(i) instanceof ToolbarButton) {
        AbstractButton button = ((ToolbarButton) this.buttons.get(i)).getButton();
        button.removeMouseListener(mouseAdapter);
      }
    }
    this.buttons.clear();
  }

  /**
   * A null entry is the separator marker that resizeContents and the other loops check for.
   */
  public void addSeperator() {
    this.buttons.add(null);
  }

  /**
   * Uses the pressed icon for both the selected and the pressed state, so a selected button keeps
   * looking pressed.
   */
  public AbstractButton addButton(AbstractButton newButton, String name, Icon unPressedIcon, Icon pressedicon, String ToolTipText) {
    newButton.setIcon(unPressedIcon);
    newButton.setSelectedIcon(pressedicon);
    newButton.setFocusPainted(false);
    newButton.setPressedIcon(pressedicon);
    newButton.setBorder(null);
    newButton.setHorizontalAlignment(SwingUtilities.CENTER);
    newButton.setName(name);
    newButton.setToolTipText(ToolTipText);
    return this.addButton(newButton);
  }

  /**
   * New buttons start visible and are added below every existing entry.
   */
  public AbstractButton addButton(AbstractButton newButton) {
    ToolbarButton newToolBarButton = new ToolbarButton(newButton, true);
    // Because every button is in one ButtonGroup, selecting one button clears the selection of the
    // others.
    this.bg.add(newButton);
    this.add(newButton);
    this.buttons.add(newToolBarButton);
    newButton.addMouseListener(mouseAdapter);
    return newButton;
  }

  public void addButtons(List newButtons) {
    for (int i = 0; i < newButtons.size(); i++) {
      AbstractButton b = (AbstractButton) newButtons.get(i);
      this.addButton(b);
    }
  }

  /**
   * Removes only the first entry that matches and does nothing if the button is not found.
   */
  public void removeButton(AbstractButton button) {
    ToolbarButton tbb = null;
    for (int i = 0; i < this.buttons.size(); i++) {
      // Separator entries are null, so the cast succeeds and the null check skips them.
      ToolbarButton selButton = (ToolbarButton) this.buttons.get(i);
      if (selButton != null && selButton.getButton().equals(button)) {
        tbb = selButton;
        break;
      }
    }
    if (tbb != null) {
      this.bg.remove(button);
      this.remove(button);
      buttons.remove(tbb);
      button.removeMouseListener(this.mouseAdapter);
    }
  }

  public void removeButtons(List selButtons) {
    for (int i = 0; i < selButtons.size(); i++) {
      AbstractButton b = (AbstractButton) selButtons.get(i);
      this.removeButton(b);
    }
  }

  /**
   * Unlike selectButton, this changes every button with that name; Objects.equals lets a null name
   * match buttons that have no name.
   */
  public void setButtonVisible(String name, boolean visible) {
    for (int i = 0; i < this.buttons.size(); i++) {
      if (this.buttons.get(i) instanceof ToolbarButton) {
        ToolbarButton toolBarButton = (ToolbarButton) this.buttons.get(i);
        if (Objects.equals(toolBarButton.getButton().getName(), name)) {
          toolBarButton.setVisible(visible);
        }
      }
    }
    this.resizeContents();
  }

  /**
   * Stops at the first button whose name matches.
   */
  public void selectButton(String name, boolean selectedStatus) {
    for (int i = 0; i < this.buttons.size(); i++) {
      ToolbarButton selButton = (ToolbarButton) this.buttons.get(i);
      if (selButton != null && Objects.equals(selButton.getButton().getName(), name)) {
        selButton.getButton().setSelected(selectedStatus);
        break;
      }
    }
  }

  /**
   * The cast holds because this listener is only ever attached to AbstractButtons in addButton.
   */
  private void jButton_MousePressed(MouseEvent e) {
    AbstractButton selButton = (AbstractButton) e.getSource();
    buttonPressed(selButton);
  }

  public abstract void buttonPressed(AbstractButton button);

  /**
   * Pairs a button with its visibility flag, which resizeContents reads when placing buttons.
   */
  private class ToolbarButton {

    AbstractButton button = null;
    boolean visible = true;

    public ToolbarButton(AbstractButton button, boolean visible) {
      this.button = button;
      this.visible = visible;
    }

    public AbstractButton getButton() {
      return button;
    }

    public void setButton(AbstractButton button) {
      this.button = button;
    }

    public boolean getVisible() {
      return visible;
    }

    public void setVisible(boolean visible) {
      this.visible = visible;
    }
  }
}

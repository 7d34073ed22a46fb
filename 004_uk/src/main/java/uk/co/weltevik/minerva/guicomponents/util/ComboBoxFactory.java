package uk.co.weltevik.minerva.guicomponents.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

/**
 * Shared pool of combo boxes, so that answer controls that come and go reuse the boxes returned
 * to it instead of building new ones.
 */
public class ComboBoxFactory {

  /**
   * Created eagerly, so getInstance needs no locking.
   */
  private static final ComboBoxFactory instance = new ComboBoxFactory();

  private final List<JComboBox> pool = new ArrayList<>();

  public static ComboBoxFactory getInstance() {
    return instance;
  }

  /** A returned box, emptied, or a new one if none is free. */
  public synchronized JComboBox getJComboBox() {
    // Last in, first out; boxes are emptied when returned, not when handed out.
    return pool.isEmpty() ? new JComboBox() : pool.remove(pool.size() - 1);
  }

  /** Takes back a box its user no longer shows; its items are removed. */
  public synchronized void returnJComboBox(JComboBox comboBox) {
    // Only the items are cleared; listeners and other settings stay on the box.
    comboBox.removeAllItems();
    pool.add(comboBox);
  }
}

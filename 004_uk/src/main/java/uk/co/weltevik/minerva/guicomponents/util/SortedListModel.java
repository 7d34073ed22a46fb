package uk.co.weltevik.minerva.guicomponents.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Shows the elements of another ListModel sorted by their text, ignoring case, and follows every
 * change made to that model. The wrapped model keeps its own order.
 */
public class SortedListModel extends AbstractListModel implements ListDataListener {

  private final ListModel model;

  /** Indexes into model, in sorted order. */
  private final List<Integer> order = new ArrayList<>();

  public SortedListModel(ListModel model) {
    this.model = model;
    model.addListDataListener(this);
    sort();
  }

  public int getSize() {
    return order.size();
  }

  public Object getElementAt(int index) {
    return model.getElementAt(order.get(index));
  }

  private void sort() {
    int oldSize = order.size();
    order.clear();
    for (int i = 0; i < model.getSize(); i++) {
      order.add(i);
    }
    // String.valueOf sorts a null element as the text "null". The sort is stable, so equal texts
    // keep the wrapped model's order.
    order.sort(Comparator.comparing((Integer i) -> String.valueOf(model.getElementAt(i)), String.CASE_INSENSITIVE_ORDER));
    // Every change is reported as all rows removed and then all added, because any row may have
    // moved.
    if (oldSize > 0) {
      fireIntervalRemoved(this, 0, oldSize - 1);
    }
    if (!order.isEmpty()) {
      fireIntervalAdded(this, 0, order.size() - 1);
    }
  }

  public void intervalAdded(ListDataEvent e) {
    sort();
  }

  public void intervalRemoved(ListDataEvent e) {
    sort();
  }

  public void contentsChanged(ListDataEvent e) {
    sort();
  }
}

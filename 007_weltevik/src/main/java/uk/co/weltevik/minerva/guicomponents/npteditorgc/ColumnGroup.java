package uk.co.weltevik.minerva.guicomponents.npteditorgc;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * A heading spanning several table columns or nested column groups, drawn by a
 * GroupableTableHeader above the headings of the columns it holds.
 */
public class ColumnGroup {

  private final String text;

  /** TableColumns and ColumnGroups, in display order. */
  private final List members = new ArrayList();

  public ColumnGroup(String text) {
    this.text = text;
  }

  /** Adds a TableColumn or a ColumnGroup below this heading. */
  public void add(Object member) {
    members.add(member);
  }

  /**
   * Adds to path the groups from this one down to the one directly above column, and returns true
   * if the column is under this group.
   */
  boolean collectGroupsAbove(TableColumn column, List path) {
    // The path works as a stack. This group is pushed before its members are searched and popped
    // if the column is not under it, so on true the path holds exactly the chain down to the
    // column.
    path.add(this);
    for (int i = 0; i < members.size(); i++) {
      Object m = members.get(i);
      // The column is matched by identity, so the same TableColumn object as in the column model
      // must be added.
      if (m == column || (m instanceof ColumnGroup && ((ColumnGroup) m).collectGroupsAbove(column, path))) {
        return true;
      }
    }
    path.remove(path.size() - 1);
    return false;
  }

  /** The width of all columns under this group and the height of its own heading cell. */
  Dimension getSize(JTableHeader header) {
    int width = 0;
    for (int i = 0; i < members.size(); i++) {
      Object m = members.get(i);
      // Members must be TableColumns or ColumnGroups. For example, columns of 80 and 120 plus a
      // nested group of 50 give a width of 250.
      width += m instanceof TableColumn ? ((TableColumn) m).getWidth() : ((ColumnGroup) m).getSize(header).width;
    }
    return new Dimension(width, getRendererComponent(header).getPreferredSize().height);
  }

  Component getRendererComponent(JTableHeader header) {
    JTable table = header.getTable();
    // Row -1 asks the renderer for a header cell rather than a body cell.
    return header.getDefaultRenderer().getTableCellRendererComponent(table, text, false, false, -1, -1);
  }

  public String toString() {
    return text;
  }
}

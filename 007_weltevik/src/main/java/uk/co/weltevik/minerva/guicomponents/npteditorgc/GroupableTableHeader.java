/*
 * A table header that draws column-group headings, stacked from outermost to innermost, above each
 * column's own heading. getColumnGroups finds, through the top-level groups, the chain of groups
 * holding a column. The UI's paint walks the columns from left to right and draws each group once,
 * at the x of the first of its columns it meets and with the summed width of all its columns. That
 * placement fits only while a group's columns sit side by side in model order, which the ban on
 * reordering keeps. getPreferredSize uses the tallest stack of headings.
 */
package uk.co.weltevik.minerva.guicomponents.npteditorgc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table header that draws ColumnGroup headings, nested as they were added, above the headings
 * of their columns. Columns cannot be reordered.
 */
public class GroupableTableHeader extends JTableHeader {

  private final List columnGroups = new ArrayList();

  public GroupableTableHeader(TableColumnModel model) {
    super(model);
    setReorderingAllowed(false);
  }

  public void updateUI() {
    // Installing the grouping UI here means every look-and-feel change also gets it.
    setUI(new GroupableTableHeaderUI());
  }

  public void addColumnGroup(ColumnGroup group) {
    columnGroups.add(group);
  }

  /** The groups above column, outermost first; empty if it is in none. */
  List getColumnGroups(TableColumn column) {
    List path = new ArrayList();
    for (int i = 0; i < columnGroups.size(); i++) {
      // The search stops at the first top-level group that holds the column. collectGroupsAbove
      // removes its own entries when it fails, so path holds only the chain that succeeded.
      if (((ColumnGroup) columnGroups.get(i)).collectGroupsAbove(column, path)) {
        break;
      }
    }
    return path;
  }

  private class GroupableTableHeaderUI extends BasicTableHeaderUI {

    public void paint(Graphics g, JComponent c) {
      TableColumnModel cm = getColumnModel();
      // ColumnGroup does not override equals or hashCode, so the map tracks groups by identity.
      Map painted = new HashMap();
      int x = 0;
      for (int col = 0; col < cm.getColumnCount(); col++) {
        TableColumn column = cm.getColumn(col);
        int y = 0;
        List groups = getColumnGroups(column);
        for (int i = 0; i < groups.size(); i++) {
          ColumnGroup group = (ColumnGroup) groups.get(i);
          // The size is taken even for a group already drawn, because y must still move down by
          // its height.
          Dimension d = group.getSize(GroupableTableHeader.this);
          if (!painted.containsKey(group)) {
            painted.put(group, group);
            paintCell(g, group.getRendererComponent(GroupableTableHeader.this), new Rectangle(x, y, d.width, d.height));
          }
          y += d.height;
        }
        TableCellRenderer r = column.getHeaderRenderer() != null ? column.getHeaderRenderer() : getDefaultRenderer();
        Component comp = r.getTableCellRendererComponent(getTable(), column.getHeaderValue(), false, false, -1, col);
        // The column's own heading fills whatever height the group headings leave.
        paintCell(g, comp, new Rectangle(x, y, column.getWidth(), getHeight() - y));
        x += column.getWidth();
      }
    }

    private void paintCell(Graphics g, Component comp, Rectangle r) {
      // The shared renderer pane stamps the renderer component into the cell rectangle without
      // adding it to the header.
      rendererPane.paintComponent(g, comp, header, r.x, r.y, r.width, r.height, true);
    }

    public Dimension getPreferredSize(JComponent c) {
      TableColumnModel cm = getColumnModel();
      int height = 0;
      for (int col = 0; col < cm.getColumnCount(); col++) {
        TableColumn column = cm.getColumn(col);
        TableCellRenderer r = column.getHeaderRenderer() != null ? column.getHeaderRenderer() : getDefaultRenderer();
        int h = r.getTableCellRendererComponent(getTable(), column.getHeaderValue(), false, false, -1, col).getPreferredSize().height;
        List groups = getColumnGroups(column);
        for (int i = 0; i < groups.size(); i++) {
          h += ((ColumnGroup) groups.get(i)).getSize(GroupableTableHeader.this).height;
        }
        // The header is as tall as the column with the tallest stack of group headings plus its
        // own heading.
        height = Math.max(height, h);
      }
      return new Dimension(cm.getTotalColumnWidth(), height);
    }
  }
}

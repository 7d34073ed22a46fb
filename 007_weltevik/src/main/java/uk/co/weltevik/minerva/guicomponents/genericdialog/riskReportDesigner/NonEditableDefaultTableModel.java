package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner;

import javax.swing.table.DefaultTableModel;

/**
 * A table model whose cells the user cannot edit; rows change only through the model's methods.
 */
public class NonEditableDefaultTableModel extends DefaultTableModel {

    public NonEditableDefaultTableModel() {
    }

    public NonEditableDefaultTableModel(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // No cell accepts user edits. addRow, setValueAt and similar calls still change the data.
        return false;
    }
}

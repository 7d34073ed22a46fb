/*
 * Turns rows of name, type and display string into table rows whose third column holds a Boolean,
 * so the table can show it as a checkbox.
 */
package uk.co.weltevik.minerva.guicomponents.riskDashboard;

import javax.swing.table.DefaultTableModel;

public class RealisedReportsTableModel extends DefaultTableModel {

	public RealisedReportsTableModel(Object[][] data) {
		Object[] headerNames = {"Report Name", "Report Type", "Display"};

		Object[][] dataVector = this.createDatavector(data);

		this.setDataVector(dataVector, headerNames);
	}

	private Object[][] createDatavector(Object[][] data) {

		Object[][] results = new Object[data.length][3];
		for (int i = 0; i < data.length; i++) {
			results[i][0] = data[i][0];
			results[i][1] = data[i][1];
			// Only "true", in any case, gives Boolean.TRUE; any other value, null included, gives
			// false.
			results[i][2] = Boolean.valueOf((String) data[i][2]);
		}
		return results;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// The column class is taken from row 0, falling back to the default when there is no value.
		Object value = this.getRowCount() > 0 ? this.getValueAt(0, columnIndex) : null;
		return value != null ? value.getClass() : super.getColumnClass(columnIndex);
	}
}

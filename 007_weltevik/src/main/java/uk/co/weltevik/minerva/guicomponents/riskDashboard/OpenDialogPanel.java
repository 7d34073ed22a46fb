/*
 * Shows the report document's realised reports in a table with a Display checkbox per row, and
 * collects the user's edits. Toggles and deletions become fresh report items held in
 * alteredReports, keyed by name and type, where the latest change for a report replaces any
 * earlier one. Deletions are applied to the document and the table at once. OK first writes each
 * altered item to the document, then passes the set to the dashboard pane to dispose or add
 * frames, then closes the dialog; that order matters because the pane looks up reports to add in
 * the document.
 */
package uk.co.weltevik.minerva.guicomponents.riskDashboard;

import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideScrollPane;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.RiskReportGUIPanel;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.reports.ReportDataItem;

public class OpenDialogPanel extends RiskReportGUIPanel implements ActionListener, MouseListener, TableModelListener {

	private JTable reportsTable = new JTable(3, 3);

	//buttons			
	private JButton jButtonOK = new JButton("OK");

	//labels
	private JTextArea jLabelInstructions =
	    new JTextArea("Select the reports you would like to see in the report dashboard. \n" +
	    "To permanently delete a report, select the report, right click and choose delete. ");

	private final Model model;

	/**
	 * Keyed in practice by report name and type through updateAlteredReports, not by item
	 * identity.
	 */
	private final Set<ReportDataItem> alteredReports = new HashSet<ReportDataItem>();
	private final JDialog jDialog;
	private final DashboardPane dashboardPane;

	public OpenDialogPanel(JDialog dialog, DashboardPane dashboardPane, Model model) {
		this.model = model;
		this.dashboardPane = dashboardPane;
		this.jDialog = dialog;
		this.initReportTable();
		this.jbInit();

	}

	/**
	 * Builds a report data item from the name, type and display state in the
	 * given row of the table model.
	 */
	private ReportDataItem createReportDataItemFromSelection(RealisedReportsTableModel tableModel, int row) {
		ReportDataItem reportDataItem = new ReportDataItem();
		// Columns 0, 1 and 2 hold name, type and the Boolean display flag, which becomes the
		// string "true" or "false".
		reportDataItem.reportName = (String) tableModel.getValueAt(row, 0);
		reportDataItem.reportType = (String) tableModel.getValueAt(row, 1);
		reportDataItem.enabled = String.valueOf((Boolean) tableModel.getValueAt(row, 2));
		return reportDataItem;
	}

	private void jbInit() {
		this.setTitle("Open Report Dialog");
		this.setLayout(this.getBoxLayoutPageAxis(this));

		this.jLabelInstructions.setAlignmentX(.5f);


		this.jLabelInstructions.setLineWrap(true);
		this.jLabelInstructions.setWrapStyleWord(true);
		this.jLabelInstructions.setEditable(false);

		this.add(this.jLabelInstructions);
		this.add(new JideScrollPane(this.reportsTable));
		this.add(this.createButtonPanel());





	}

	private JPanel createButtonPanel() {
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new JideBorderLayout(5, 5));
		buttonPanel.add(Box.createHorizontalGlue(), JideBorderLayout.CENTER);

		buttonPanel.add(this.jButtonOK, JideBorderLayout.EAST);
		this.jButtonOK.setMaximumSize(new Dimension(100, 25));
		this.jButtonOK.setPreferredSize(new Dimension(100, 25));
		this.jButtonOK.addActionListener(this);

		return buttonPanel;
	}


	private void initReportTable() {
		Object[][] data = this.model.getReportDocument().getRealisedReportList();

		DefaultTableModel defaultTableModel = new RealisedReportsTableModel(data);
		// Attached after the model fills its rows, so only later edits and deletions reach
		// tableChanged.
		defaultTableModel.addTableModelListener(this);
		this.reportsTable.setModel(defaultTableModel);

		// Single selection lets deleteRow act on exactly one selected row.
		this.reportsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.reportsTable.addMouseListener(this);

	}



	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.jButtonOK) {
			this.doOKAction();
		}
	}


	private void doOKAction() {
		for (ReportDataItem reportDataItem : this.alteredReports) {
			this.model.getReportDocument().setRealisedReportVisible(reportDataItem);
		}
		this.dashboardPane.updateReportVisibility(this.alteredReports);

		this.jDialog.dispose();

	}

	@Override
	public void mouseClicked(MouseEvent e) {
		//do nothing
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (e.getSource() == this.reportsTable && e.isPopupTrigger()) {
			this.doMousePopup(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.getSource() == this.reportsTable) {
			// The popup is checked on both press and release, since platforms differ in which
			// one signals the popup trigger.
			if (e.isPopupTrigger()) {
				this.doMousePopup(e);
			}
		}

	}

	@Override
	public void mouseEntered(MouseEvent e) {
		//do nothing
	}

	@Override
	public void mouseExited(MouseEvent e) {
		//do nothing
	}

	private void doMousePopup(MouseEvent e) {
		// Show the popup menu.
		final JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem deleteItem = new JMenuItem("Delete Report");
		deleteItem.addActionListener
		(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						OpenDialogPanel.this.deleteRow();
					}
				}
		);

		popupMenu.add(deleteItem);
		popupMenu.show((JTable) e.getSource(), e.getX(), e.getY());
	}

	/**
	 * Delete the selected report from the report document and the table,
	 * recording it as disabled in alteredReports.
	 */
	private void deleteRow() {

		RealisedReportsTableModel tableModel = (RealisedReportsTableModel) this.reportsTable.getModel();
		int row = this.reportsTable.getSelectedRow();
		if (row == -1) {
			return;
		}
		ReportDataItem reportDataItem = this.createReportDataItemFromSelection(tableModel, row);
		// Marked as disabled so the dashboard disposes an open frame for this report on OK.
		reportDataItem.enabled = "false";
		// A copy is looped over because updateAlteredReports changes alteredReports while
		// searching it.
		Set<ReportDataItem> copyAlteredReports = new HashSet<ReportDataItem>(this.alteredReports);
		this.updateAlteredReports(copyAlteredReports, reportDataItem);

		this.model.getReportDocument().removeRealisedReport(reportDataItem);

		// Removing the row fires a delete event, which tableChanged ignores.
		tableModel.removeRow(row);
	}

	@Override
	public void tableChanged(TableModelEvent e) {

		// Only cell edits such as checkbox toggles are recorded; inserts and deletes are skipped.
		if (e.getType() != TableModelEvent.UPDATE) {
			return;
		}

		Set<ReportDataItem> copyAlteredReports = new HashSet<ReportDataItem>(this.alteredReports);

		// The first changed row is taken as the edited one, which suits single-cell edits.
		int row = e.getFirstRow();
		RealisedReportsTableModel tableModel = (RealisedReportsTableModel) e.getSource();
		ReportDataItem reportDataItem = this.createReportDataItemFromSelection(tableModel, row);

		if (this.updateAlteredReports(copyAlteredReports, reportDataItem)) {
			return;
		}

	}

	/**
	 * Returns true when an entry with the same name and type was replaced. For example, toggling a
	 * report off and then on leaves one entry with enabled "true", so on OK an open frame showing
	 * "true" is kept.
	 */
	private boolean updateAlteredReports(Set<ReportDataItem> copyAlteredReports, ReportDataItem reportDataItem) {
		for (ReportDataItem alteredReport : copyAlteredReports) {
			if (alteredReport.reportName.equals(reportDataItem.reportName) && alteredReport.reportType.equals(reportDataItem.reportType)) {
				this.alteredReports.remove(alteredReport);
				this.alteredReports.add(reportDataItem);
				return true;
			}
		}
		this.alteredReports.add(reportDataItem);
		return false;
	}

}

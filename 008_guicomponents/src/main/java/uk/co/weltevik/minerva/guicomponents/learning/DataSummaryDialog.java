/*
 * Shows a dialog that summarises a loaded data set. It has two labels for the row and variable
 * counts taken from Data, and a sortable table whose model, SummaryDataModel, is built from the
 * data and the network. The constructor stores the data and the network first, builds the
 * components (creating the table model needs both), then fills the count labels, centres the
 * window and sizes the table columns. The OK button and the window's close box both dispose of the
 * dialog.
 */
package uk.co.weltevik.minerva.guicomponents.learning;

import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.util.EM.Data;

public class DataSummaryDialog extends javax.swing.JDialog {
	
	/**
	 * Both fields are set by the constructor before initComponents runs, because the table model
	 * is built from them there.
	 */
	Data data;
	ExtendedBN ebn;
	/**
	 * Creates new form DataSummaryDialog
	 */
	public DataSummaryDialog(java.awt.Frame parent, boolean modal, Data data,ExtendedBN ebn) {
		// The order matters: the fields must be set before initComponents, and additionalInit
		// needs the labels and the table that initComponents creates.
		super(parent, modal);
		this.data=data;
		this.ebn=ebn;
		initComponents();
		additionalInit();
	}

	private void initComponents() {

		titlePanel = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		contentsPanel = new javax.swing.JPanel();
		generalPanel = new javax.swing.JPanel();
		jLabel5 = new javax.swing.JLabel();
		numVarsLabel = new javax.swing.JLabel();
		numRowsLabel = new javax.swing.JLabel();
		jLabel8 = new javax.swing.JLabel();
		detailsPanel = new javax.swing.JPanel();
		jScrollPane1 = new javax.swing.JScrollPane();
		summaryTable = new javax.swing.JTable();
		bottomPanel = new javax.swing.JPanel();
		okButton = new javax.swing.JButton();

		// Closing the window disposes of the dialog, which is the same end result as pressing OK.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Summary of Data");
		// The preferred size is what pack() uses at the end of initComponents, so the dialog opens
		// at 900 by 600 unless layout constraints demand more.
		setPreferredSize(new java.awt.Dimension(900, 600));

		jLabel1.setFont(new java.awt.Font("Tahoma", 1, 16)); // NOI18N
		jLabel1.setText("Summary of Data");
		titlePanel.add(jLabel1);

		getContentPane().add(titlePanel, java.awt.BorderLayout.NORTH);

		contentsPanel.setLayout(new java.awt.BorderLayout());

		jLabel5.setText("Number of variables loaded:");

		numVarsLabel.setText("-");

		numRowsLabel.setText("-");

		jLabel8.setText("Number of rows (cases) loaded:");

		GroupLayout generalPanelLayout = new GroupLayout(generalPanel);
		generalPanel.setLayout(generalPanelLayout);
		generalPanelLayout.setHorizontalGroup(
				generalPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(generalPanelLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(generalPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
								.addGroup(GroupLayout.Alignment.TRAILING, generalPanelLayout.createSequentialGroup()
										.addComponent(jLabel5)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(numVarsLabel))
										.addGroup(GroupLayout.Alignment.TRAILING, generalPanelLayout.createSequentialGroup()
												.addComponent(jLabel8)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 12, Short.MAX_VALUE)
												.addComponent(numRowsLabel)))
												.addContainerGap(416, Short.MAX_VALUE))
				);
		generalPanelLayout.setVerticalGroup(
				generalPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(generalPanelLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(numVarsLabel)
								.addComponent(jLabel5))
								.addGap(12, 12, 12)
								.addGroup(generalPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(numRowsLabel)
										.addComponent(jLabel8))
										.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);

		// The count labels sit above the table, and the table in the CENTER area takes up any
		// extra height.
		contentsPanel.add(generalPanel, java.awt.BorderLayout.PAGE_START);

		summaryTable.setAutoCreateRowSorter(true);
		summaryTable.setModel(new SummaryDataModel(data, ebn));
		// A TableRowSorter typed to SummaryDataModel replaces the sorter created by
		// setAutoCreateRowSorter, so clicking a header sorts the rows of this model.
		summaryTable.setRowSorter(new TableRowSorter<SummaryDataModel>((SummaryDataModel) summaryTable.getModel()));

		jScrollPane1.setViewportView(summaryTable);

		GroupLayout detailsPanelLayout = new GroupLayout(detailsPanel);
		detailsPanel.setLayout(detailsPanelLayout);
		detailsPanelLayout.setHorizontalGroup(
				detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(detailsPanelLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 607, Short.MAX_VALUE)
						.addContainerGap())
				);
		detailsPanelLayout.setVerticalGroup(
				detailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(detailsPanelLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
						.addContainerGap())
				);

		contentsPanel.add(detailsPanel, java.awt.BorderLayout.CENTER);

		getContentPane().add(contentsPanel, java.awt.BorderLayout.CENTER);

		okButton.setMnemonic('O');
		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});
		bottomPanel.add(okButton);

		getContentPane().add(bottomPanel, java.awt.BorderLayout.PAGE_END);

		// pack() sizes the dialog from the preferred sizes of its parts, after all three panels
		// are in place.
		pack();
	}

	private void additionalInit() {

		// Standard code to centre dialog
		setLocationRelativeTo(null);

		//show number of rows in the data
		numRowsLabel.setText(String.valueOf(data.getsampleSize()));
		//show number of columns in the data
		numVarsLabel.setText(String.valueOf(data.getCounterColumn()));

		// Column sizing runs last so the table and its model already exist.
		initColumnSizes();
	}

	/**
	 * The OK button only disposes of the dialog; the summary makes no changes to the data.
	 */
	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
		dispose();
	}




	// Variables declaration - do not modify
	private javax.swing.JPanel bottomPanel;
	private javax.swing.JPanel contentsPanel;
	private javax.swing.JPanel detailsPanel;
	private javax.swing.JPanel generalPanel;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel8;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JLabel numRowsLabel;
	private javax.swing.JLabel numVarsLabel;
	private javax.swing.JButton okButton;
	private javax.swing.JTable summaryTable;
	private javax.swing.JPanel titlePanel;
	// End of variables declaration

	/*
	 * This method picks good column sizes.
	 * If all column heads are wider than the column's cells'
	 * contents, then you can just use column.sizeWidthToFit().
	 */
	private void initColumnSizes() {
		TableColumn column = null;
		Component comp = null;
		int headerWidth = 0;
		int cellWidth = 0;
		TableCellRenderer headerRenderer =
				summaryTable.getTableHeader().getDefaultRenderer();

		// Holds one sample value per column, taken by position, each as wide as the widest entry
		// the column is expected to show; only rendered widths are read from them.
		Object[] longValues = {"Variable", "Node name", "Continuous Interval",
				100, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA",
				"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA",
				10000};

		// For each column, the header is measured with the header renderer and the sample value
		// with the cell renderer for that column's class; the larger of the two becomes the
		// preferred width.
		for (int i = 0; i < summaryTable.getModel().getColumnCount(); i++) {
			column = summaryTable.getColumnModel().getColumn(i);

			// A null table is passed here, as the default header renderer is only used to size the
			// header text.
			comp = headerRenderer.getTableCellRendererComponent(
					null, column.getHeaderValue(),
					false, false, 0, 0);
			headerWidth = comp.getPreferredSize().width;

			comp = summaryTable.getDefaultRenderer(summaryTable.getModel().getColumnClass(i)).getTableCellRendererComponent(
					summaryTable, longValues[i],
					false, false, 0, i);
			cellWidth = comp.getPreferredSize().width;

			// For example, a short header over a 32-character sample gets the sample's wider
			// width, while a long header over a small number keeps the header's width.
			column.setPreferredWidth(Math.max(headerWidth, cellWidth));
		}
	}
}

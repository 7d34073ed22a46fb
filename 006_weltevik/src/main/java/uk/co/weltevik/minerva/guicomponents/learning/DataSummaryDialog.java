/*
 * Shows a summary of loaded data in a dialog: the row and variable counts at the top, and below
 * them a sortable table whose model is built from the data and the network. The constructor stores
 * data and ebn before initComponents, because the table model is created from them there.
 * additionalInit then fills the count labels and sizes the table columns, so it needs the
 * components to exist already. Pressing OK or closing the window disposes the dialog.
 */
package uk.co.weltevik.minerva.guicomponents.learning;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.util.EM.Data;

public class DataSummaryDialog
  extends JDialog
{
  Data data;
  ExtendedBN ebn;
  private Window parent;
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
  
   
  /** Creates new form DataSummaryDialog */
  public DataSummaryDialog(java.awt.Window parent, boolean modal, Data data, ExtendedBN ebn)
  {
    // When modal is true the dialog uses APPLICATION_MODAL, which blocks input to the
    // application's other windows while it is open; otherwise it is MODELESS.
    super(parent,  modal ? java.awt.Dialog.ModalityType.APPLICATION_MODAL : java.awt.Dialog.ModalityType.MODELESS);
    this.data = data;
    this.ebn = ebn;
    this.parent = parent;
    // The order matters: initComponents reads data and ebn when it builds the table model, and
    // additionalInit writes into labels and columns that initComponents creates.
    initComponents();
    additionalInit();
    setLocationRelativeTo(parent); 
  }
  
  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents()
  {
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

    // Closing the window frees the dialog in the same way the OK button does.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("Summary of Data");
    // pack() at the end of initComponents uses this preferred size, so the dialog opens at about
    // 900 by 600.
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

    javax.swing.GroupLayout generalPanelLayout = new javax.swing.GroupLayout(generalPanel);
    generalPanel.setLayout(generalPanelLayout);
    generalPanelLayout.setHorizontalGroup(
      generalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(generalPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(generalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
          .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, generalPanelLayout.createSequentialGroup()
            .addComponent(jLabel5)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(numVarsLabel))
          .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, generalPanelLayout.createSequentialGroup()
            .addComponent(jLabel8)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 12, Short.MAX_VALUE)
            .addComponent(numRowsLabel)))
        .addContainerGap(416, Short.MAX_VALUE))
    );
    generalPanelLayout.setVerticalGroup(
      generalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(generalPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(generalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(numVarsLabel)
          .addComponent(jLabel5))
        .addGap(12, 12, 12)
        .addGroup(generalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(numRowsLabel)
          .addComponent(jLabel8))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    contentsPanel.add(generalPanel, java.awt.BorderLayout.PAGE_START);

    // Turning on auto-sorting installs a sorter once the model is set; the next lines set the
    // model and then install an explicit TableRowSorter in its place.
    summaryTable.setAutoCreateRowSorter(true);
    summaryTable.setModel(new SummaryDataModel(data, ebn));
    // The cast holds because the line above has just set a SummaryDataModel as the model.
    summaryTable.setRowSorter(new TableRowSorter<SummaryDataModel>((SummaryDataModel)summaryTable.getModel())); 
    jScrollPane1.setViewportView(summaryTable);

    javax.swing.GroupLayout detailsPanelLayout = new javax.swing.GroupLayout(detailsPanel);
    detailsPanel.setLayout(detailsPanelLayout);
    detailsPanelLayout.setHorizontalGroup(
      detailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(detailsPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 607, Short.MAX_VALUE)
        .addContainerGap())
    );
    detailsPanelLayout.setVerticalGroup(
      detailsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(detailsPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
        .addContainerGap())
    );

    contentsPanel.add(detailsPanel, java.awt.BorderLayout.CENTER);

    getContentPane().add(contentsPanel, java.awt.BorderLayout.CENTER);

    okButton.setMnemonic('O');
    okButton.setText("OK");
    okButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        okButtonActionPerformed(evt);
      }
    });

    bottomPanel.add(okButton);

    getContentPane().add(bottomPanel, java.awt.BorderLayout.PAGE_END);

    // Sizes the dialog from its preferred size before the constructor positions it relative to the
    // parent.
    pack();
  }
  
  private void additionalInit()
  { 
    setLocationRelativeTo(parent);
    // The row label shows getsampleSize and the variable label shows getCounterColumn, each turned
    // to text with String.valueOf.
    numRowsLabel.setText(String.valueOf(data.getsampleSize())); 
    numVarsLabel.setText(String.valueOf(data.getCounterColumn()));
    
    initColumnSizes(); 
  }
  
  private void okButtonActionPerformed(java.awt.event.ActionEvent evt)
  {
    // Releases the dialog's window resources, matching what DISPOSE_ON_CLOSE does on close.
    this.dispose();
  }
  
    /**
     * Sets each column's preferred width to the larger of its header width and the width of a
     * sample value in that column. For example, column 0 gets the wider of its header label and
     * the text "Variable".
     */
    private void initColumnSizes() {
       TableColumn column = null;
       Component comp = null;
       int headerWidth = 0;
       int cellWidth = 0;
       TableCellRenderer headerRenderer =
           summaryTable.getTableHeader().getDefaultRenderer();

       // Sample values used to estimate the width of each column's cells
       Object[] longValues = {"Variable", "Node name", "Continuous Interval", 100,
                              "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA",
                              "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA",
                              10000};
       
    
       for (int i = 0; i < summaryTable.getModel().getColumnCount(); i++) {
            column = summaryTable.getColumnModel().getColumn(i);
          
            // The header is rendered without a table, at row 0 and column 0, and without selection
            // or focus; only its preferred width is used.
            comp = headerRenderer.getTableCellRendererComponent(
                                 null, column.getHeaderValue(),
                                 false, false, 0, 0);
            headerWidth = comp.getPreferredSize().width;
            
            // The renderer is chosen by the column's class, so Integer samples such as 100 and
            // 10000 are measured with the number renderer and not the text renderer.
            comp =  summaryTable.getDefaultRenderer( summaryTable.getModel().getColumnClass(i)).getTableCellRendererComponent(summaryTable, longValues[i], false,  false, 0, i);
            
            cellWidth = comp.getPreferredSize().width;
            
                    // This is only a preferred width; the table's auto-resize mode can still
                    // change the width that is actually shown.
                    column.setPreferredWidth(Math.max(headerWidth, cellWidth)); 
       }
  }
}

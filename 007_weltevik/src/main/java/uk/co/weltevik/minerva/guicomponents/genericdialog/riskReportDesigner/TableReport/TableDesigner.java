/*
 * Builds a Swing panel for editing the queries of a table report and for showing their outcome.
 * The constructor stacks three sections from top to bottom: filtered nodes, a query list with an
 * editing toolbar, and a results table. It then fills them from the model's filtered nodes, the
 * selected report's stored queries and the fixed operator list. actionPerformed routes each
 * control's events to a handler. Add, update and delete change the report document first, change
 * the query-list table only if the document accepts the change, and then refresh the results
 * table. Editing takes two steps: Edit loads a row and swaps Add for Update, and Update writes the
 * row back and restores the normal controls.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.TableReport;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.FilteredResultsTableModel;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.NonEditableDefaultTableModel;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.RiskReportGUIPanel;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.reports.ReportDataItem;
import uk.co.weltevik.minerva.model.reports.ReportDocument;
import uk.co.weltevik.minerva.model.reports.ReportQueryUtils;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.io.XMLUtilities;

/**
 * The GUI component allowing a user to configure a table report
 * 
 */
public class TableDesigner extends RiskReportGUIPanel implements ActionListener{

    public static final String IDENTIFIER = "Table Report";

    private static final String NODE_TYPE = "Node Type";
    private static final String QUERY_NAME = "Query Name";

    /**
     * Placeholder table whose model initJTableFilteredResults replaces with a
     * FilteredResultsTableModel; configureJComboBoxStateStatistics casts to that type, so the
     * replacement has to happen first.
     */
    private JTable jTableFilteredResults = new JTable(7, 4);
    private JScrollPane jScrollPaneFilteredResults = new JScrollPane(jTableFilteredResults);

    private JLabel jLabelNodeType = new JLabel("Node Type");
    /**
     * Selecting a node type fires actionPerformed, which rebuilds the value combo for that type.
     */
    private JComboBox jComboBoxNodeType = new JComboBox(ExtendedNode.getConcreteNodeTypeNames());
    private JLabel jLabelStateStatistic = new JLabel("Value");
    /**
     * Stays empty until configureJComboBoxStateStatistics fills it from the filtered nodes of the
     * selected type.
     */
    private JComboBox jComboBoxStateStatistic = new JComboBox();
    private JLabel jLabelOperator = new JLabel("Operator");
    private JComboBox jComboBoxOperator = new JComboBox();
    private JLabel jLabelProbabilityValue = new JLabel("Predicate");
    /**
     * Holds the predicate as free text; it is checked with isPredicateValid before any add or
     * update.
     */
    private JTextField jTextFieldProbabilityValue = new JTextField(5);
    private JButton jButtonAddQuery = new JButton("Add Query");
    /**
     * Hidden except in edit mode, where it takes the place of jButtonAddQuery.
     */
    private JButton jButtonUpdateQuery = new JButton("Update");

    /**
     * Placeholder replaced in initJTableQueryList; each row holds name, node type, value, operator
     * and predicate, and column 0 is the key used by delete and update.
     */
    private JTable jTableQueryList = new JTable(4, 5);
    private JScrollPane jScrollPaneQueryList = new JScrollPane(jTableQueryList);
    private JButton jButtonEditQuery = new JButton("Edit Query");
    private JButton jButtonDeleteQuery = new JButton("Delete Query");

    private ResultsTable resultsTable;
    private JScrollPane jScrollPaneResultsTable = null;

    /**
     * Every query change goes through this document, and the query-list table only mirrors what it
     * accepts.
     */
    private final ReportDocument report;
    private final Scenario scenario;
    private final Model model;

    /**
     * Filled by initJTableFilteredResults and handed to the filtered-results table model.
     */
    private List<ExtendedNode> filteredResults = null;

    public TableDesigner(Model model, Scenario scenario){
        this.report = model.getReportDocument();
        this.scenario = scenario;
        this.model = model;

        // Built before jbInit because addResultsTablePanel wraps this instance in its scroll pane.
        resultsTable = new ResultsTable(model, scenario);

        jbInit();
        // Runs after layout and swaps the placeholder models created with the fields for
        // data-backed ones.
        configureForObject();
    }

    private void jbInit(){
        setTitle("Configure Table");
        // Vertical box with 10-pixel gaps, so the order of the three add calls below gives the
        // top-to-bottom order on screen.
        setLayout(new JideBoxLayout(this, JideBoxLayout.PAGE_AXIS, 10));

        addFilteredResultsPanel();
        addQueryListPanel();
        addResultsTablePanel();

        initActionListeners();
    }

    private void addFilteredResultsPanel(){
        jScrollPaneFilteredResults.setBorder(createPartialLineBorder("Filtered Results"));
        // A preferred width of 0 leaves the width to the layout and fixes only the 150-pixel
        // height.
        jScrollPaneFilteredResults.setPreferredSize(new Dimension(0, 150));
        add(jScrollPaneFilteredResults);
    }

    private void addQueryListPanel(){
        JPanel queryListPanel = new JPanel();
        queryListPanel.setLayout(new JideBorderLayout(15, 15));
        queryListPanel.setBorder(createPartialLineBorder("Query List"));

        JPanel toolBarPanel = new JPanel();
        toolBarPanel.setLayout(new JideBoxLayout(toolBarPanel, JideBoxLayout.LINE_AXIS, 10));
        // The toolbar height is pinned at 20 pixels, and its components are added as FIX so they
        // keep their own sizes.
        toolBarPanel.setPreferredSize(new Dimension(0, 20));

        toolBarPanel.add(jLabelNodeType, JideBoxLayout.FIX);
        toolBarPanel.add(jComboBoxNodeType, JideBoxLayout.FIX);
        toolBarPanel.add(jLabelStateStatistic, JideBoxLayout.FIX);
        toolBarPanel.add(jComboBoxStateStatistic, JideBoxLayout.FIX);
        toolBarPanel.add(jLabelOperator, JideBoxLayout.FIX);
        toolBarPanel.add(jComboBoxOperator, JideBoxLayout.FIX);
        toolBarPanel.add(jLabelProbabilityValue, JideBoxLayout.FIX);
        toolBarPanel.add(jTextFieldProbabilityValue, JideBoxLayout.FIX);
        // Glue pushes the Add and Update buttons to the right end of the toolbar.
        toolBarPanel.add(Box.createHorizontalGlue());
        toolBarPanel.add(jButtonAddQuery, JideBoxLayout.FIX);
        toolBarPanel.add(jButtonUpdateQuery, JideBoxLayout.FIX);

        queryListPanel.add(toolBarPanel, JideBorderLayout.NORTH);

        jScrollPaneQueryList.setPreferredSize(new Dimension(0, 100));
        jScrollPaneQueryList.setBorder(BorderFactory.createEmptyBorder());
        queryListPanel.add(jScrollPaneQueryList, JideBorderLayout.CENTER);

        ButtonPanel listButtonPanel = new ButtonPanel(SwingConstants.CENTER);
        listButtonPanel.add(jButtonEditQuery);
        listButtonPanel.add(jButtonDeleteQuery);

        // Edit and Delete sit centred below the list.
        queryListPanel.add(listButtonPanel, JideBorderLayout.PAGE_END);

        add(queryListPanel);
    }

    private void addResultsTablePanel(){
        jScrollPaneResultsTable = new JScrollPane(resultsTable);
        jScrollPaneResultsTable.setBorder(createPartialLineBorder("Results Table"));
        jScrollPaneResultsTable.setPreferredSize(new Dimension(0, 150));
        add(jScrollPaneResultsTable);
    }

    private void initActionListeners(){
        jButtonAddQuery.addActionListener(this);
        jButtonEditQuery.addActionListener(this);
        jButtonUpdateQuery.addActionListener(this);
        // Update stays hidden until Edit shows it.
        jButtonUpdateQuery.setVisible(false);
        jButtonDeleteQuery.addActionListener(this);
        // The combo is routed through actionPerformed too, and this also fires when code calls
        // setSelectedItem on it.
        jComboBoxNodeType.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e){
        // Dispatch is by source identity, so each control reaches exactly one handler.
        if(e.getSource() == jButtonAddQuery){
            jButtonAddQueryAction();
        }else if(e.getSource() == jButtonDeleteQuery){
            jButtonDeleteQueryAction();
        }else if(e.getSource() == jComboBoxNodeType){
            jComboBoxNodeTypeAction();
        }else if(e.getSource() == jButtonEditQuery){
            jButtonEditQueryAction();
        }else if(e.getSource() == jButtonUpdateQuery){
            jButtonUpdateQueryAction();
        }
    }

    /**
     * The parse only checks the text: the predicate is still passed on and stored as the
     * original string, so "1e-3" is kept as typed, not as 0.001. An invalid number is reported.
     */
    private boolean isPredicateValid(String predicate){
        try{
            Double.parseDouble(predicate);
            return true;
        }catch(NumberFormatException e){
            JOptionPane.showMessageDialog(this, "Please enter a valid number for the predicate value.", "Predicate value error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private void jButtonAddQueryAction(){
        // Cancel returns null and ends the action; any other text, empty included, is passed on,
        // and addTableQuery decides whether it is unique.
        String queryName = JOptionPane.showInputDialog("Please choose a query name.");
        if(queryName == null){
            return;
        }
        String nodeType = (String) jComboBoxNodeType.getSelectedItem();
        String value = (String) jComboBoxStateStatistic.getSelectedItem();
        String operator = (String) jComboBoxOperator.getSelectedItem();
        String predicate = jTextFieldProbabilityValue.getText();

        // The name is asked first, so an invalid predicate discards the name the user typed.
        if(!isPredicateValid(predicate)){
            return;
        }

        // The document is updated first; a row is appended only when it reports success, which
        // keeps the list and the document aligned.
        boolean success = report.addTableQuery(queryName, nodeType, value, operator, predicate);

        if(success){
            DefaultTableModel tableModel = (DefaultTableModel) jTableQueryList.getModel();
            Object[] row = new Object[] { queryName, nodeType, value, operator, predicate };
            tableModel.addRow(row);
            updateResultsTable();
            // After each successful add the whole document is written to output.xml, relative to
            // the working directory.
            XMLUtilities.writeDocumentToFile(report.document, "output.xml");
        }else{
            // A false result from addTableQuery is reported as a name clash.
            JOptionPane.showMessageDialog(this, "Please select a unique name for the query.", "Query name error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void updateResultsTable(){
        resultsTable.update();
    }

    private void jButtonDeleteQueryAction(){
        // getSelectedRow gives -1 when nothing is selected, and the action then does nothing.
        int selectedRow = jTableQueryList.getSelectedRow();
        if(selectedRow == -1){ return; }

        String queryName = (String) jTableQueryList.getValueAt(selectedRow, 0);

        // If the document refuses the deletion, the table is left unchanged and no message is
        // shown.
        boolean success = report.deleteQuery(queryName);

        if(success){
            DefaultTableModel model = (DefaultTableModel) jTableQueryList.getModel();
            model.removeRow(selectedRow);
            updateResultsTable();
            jTableQueryList.repaint();
        }
    }

    private void jButtonEditQueryAction(){
        int selectedRow = jTableQueryList.getSelectedRow();
        if(selectedRow == -1){ return; }
        // Disabling the list and Delete keeps the selected row fixed until Update, which reads
        // getSelectedRow again to find it.
        jTableQueryList.setEnabled(false);
        jButtonDeleteQuery.setEnabled(false);
        jButtonAddQuery.setVisible(false);
        jButtonUpdateQuery.setVisible(true);

        TableModel tableModel = jTableQueryList.getModel();

        // The node type must be set before the value, because setSelectedItem fires
        // actionPerformed and rebuilds the value combo; setting the value first would have it
        // replaced.
        Object valueAt = tableModel.getValueAt(selectedRow, 1);
        jComboBoxNodeType.setSelectedItem(valueAt);

        valueAt = tableModel.getValueAt(selectedRow, 2);
        jComboBoxStateStatistic.setSelectedItem(valueAt);

        valueAt = tableModel.getValueAt(selectedRow, 3);
        jComboBoxOperator.setSelectedItem(valueAt);

        valueAt = tableModel.getValueAt(selectedRow, 4);
        // The predicate column always holds a String, both when loaded from the document and when
        // added, so the cast holds.
        jTextFieldProbabilityValue.setText((String) valueAt);
    }

    private void jButtonUpdateQueryAction(){
        int selectedRow = jTableQueryList.getSelectedRow();
        DefaultTableModel tableModel = (DefaultTableModel) jTableQueryList.getModel();
        String queryName = (String) tableModel.getValueAt(selectedRow, 0);
        String nodeType = (String) jComboBoxNodeType.getSelectedItem();
        String value = (String) jComboBoxStateStatistic.getSelectedItem();
        String operator = (String) jComboBoxOperator.getSelectedItem();
        String predicate = jTextFieldProbabilityValue.getText();

        // An invalid predicate returns early and leaves edit mode active, so the user can correct
        // the text and press Update again.
        if(!isPredicateValid(predicate)){
            return;
        }

        // The query name from column 0 is not editable here, so an update changes only type,
        // value, operator and predicate.
        boolean success = report.updateTableQuery(queryName, nodeType, value, operator, predicate);
        if(success){
            Object[] row = new Object[] { queryName, nodeType, value, operator, predicate };
            // Removing and reinserting at the same index replaces the row while keeping its
            // position in the list.
            tableModel.removeRow(selectedRow);
            tableModel.insertRow(selectedRow, row);
            updateResultsTable();
            XMLUtilities.writeDocumentToFile(report.document, "output.xml");
        }else{
            JOptionPane.showMessageDialog(this, "The query could not be found.", "Query name error", JOptionPane.ERROR_MESSAGE);
        }

        // The normal controls are restored whether the document accepted the update or not.
        jButtonUpdateQuery.setVisible(false);
        jButtonAddQuery.setVisible(true);
        jTableQueryList.setEnabled(true);
        jButtonDeleteQuery.setEnabled(true);
    }

    private void jComboBoxNodeTypeAction(){
        configureJComboBoxStateStatistics();
    }

    private void configureForObject(){
        // The filtered-results model has to be installed before configureJComboBoxStateStatistics
        // reads it.
        initJTableFilteredResults();
        initJTableQueryList();
        updateResultsTable();
        configureJComboBoxStateStatistics();
        configureJComboBoxOperator();
    }

    private void initJTableFilteredResults(){
        filteredResults = ReportQueryUtils.getFilteredResults(model);
        DefaultTableModel tableModel = new FilteredResultsTableModel(filteredResults);
        jTableFilteredResults.setModel(tableModel);
        jTableFilteredResults.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    private void initJTableQueryList(){
        String[] columnNames = { "Query Name", "Node Type", "Value", "Operator", "Predicate" };
        // Reads the queries of the report currently selected in the document; main selects one
        // before constructing the panel.
        List<ReportDataItem> queryResults = report.getTableQueriesFromSelectedReport();
        // An empty query list gives a table with headers and zero rows.
        String[][] dataModel = new String[queryResults.size()][];
        for(int i = 0; i < queryResults.size(); i++){
            ReportDataItem dataItem = queryResults.get(i);
            String[] row = new String[] { 
                dataItem.queryName, 
                dataItem.nodeType, 
                dataItem.stateStatisticName, 
                dataItem.operator, 
                dataItem.predicate
            };
            dataModel[i] = row;
        }
        // The add, delete and update handlers cast this model to DefaultTableModel, which holds
        // because NonEditableDefaultTableModel is assigned to that type here.
        DefaultTableModel tableModel = new NonEditableDefaultTableModel(dataModel, columnNames);
        jTableQueryList.setModel(tableModel);
        jTableQueryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    private void configureJComboBoxStateStatistics(){
        FilteredResultsTableModel tableModel = (FilteredResultsTableModel) jTableFilteredResults.getModel();
        // Returns the value choices for the selected node type among the filtered nodes.
        Object[] possibleStates = tableModel.getPossibleStateStatistics((String) jComboBoxNodeType.getSelectedItem());
        // A fresh DefaultComboBoxModel replaces the previous options, and its selection starts at
        // the first element when there is one.
        jComboBoxStateStatistic.setModel(new DefaultComboBoxModel(possibleStates));
    }

    private void configureJComboBoxOperator(){
        // The operator choices are the same for every node type.
        String[] operators = ReportQueryUtils.OPERATORS;
        jComboBoxOperator.setModel(new DefaultComboBoxModel(operators));
    }

    /**
     * Standalone launcher that loads a model file, selects its first report and first scenario,
     * and places a designer in a frame.
     */
    public static void main(String[] args){
        try{
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            Model model = Model.load("rangerDemo1.cmp");
            ReportDocument report = model.getReportDocument();
            Object[][] reports = report.getReportList();
            // A report has to be selected before construction, because initJTableQueryList reads
            // the selected report's queries.
            report.setSelectedReport((String) reports[0][0]);
            Scenario scenario = model.getScenarioAtIndex(0);

            TableDesigner registerReportTableDesigner = new TableDesigner(model, scenario);
            JFrame frame = new JFrame();
            frame.setContentPane(registerReportTableDesigner);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        }catch(FileHandlingException ex){
            Logger.getLogger(TableDesigner.class.getName()).log(Level.SEVERE, null, ex);
        }catch(ClassNotFoundException ex){
            Logger.getLogger(TableDesigner.class.getName()).log(Level.SEVERE, null, ex);
        }catch(InstantiationException ex){
            Logger.getLogger(TableDesigner.class.getName()).log(Level.SEVERE, null, ex);
        }catch(IllegalAccessException ex){
            Logger.getLogger(TableDesigner.class.getName()).log(Level.SEVERE, null, ex);
        }catch(UnsupportedLookAndFeelException ex){
            Logger.getLogger(TableDesigner.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}

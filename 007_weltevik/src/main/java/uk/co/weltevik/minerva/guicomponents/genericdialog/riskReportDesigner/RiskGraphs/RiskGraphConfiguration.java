/*
 * Builds a panel for configuring risk graphs. On construction it fetches a list of nodes from the
 * model with ReportQueryUtils and shows them in a single-selection table in the centre. Two option
 * check boxes sit below the table. getRiskGraphSettings copies the check box states into a
 * RiskGraphSettings value, so it reflects whatever is ticked at the moment of the call. A main
 * method loads a model file and shows the panel in a frame on its own.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.RiskGraphs;

import com.jidesoft.swing.JideBorderLayout;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.DefaultTableModel;

import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.FilteredResultsTableModel;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.RiskReportGUIPanel;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.reports.ReportDocument;
import uk.co.weltevik.minerva.model.reports.ReportQueryUtils;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.io.FileHandlingException;

public class RiskGraphConfiguration extends RiskReportGUIPanel{
	public static final String IDENTIFIER = "Risk Graphs Report";

	/**
	 * The 7x4 shape lasts only until initJTableFilteredResults installs a model built from the
	 * filtered nodes.
	 */
	private JTable jTableFilteredResults = new JTable(7,4);
	private JScrollPane jScrollPaneFilteredResults = new JScrollPane(jTableFilteredResults);
	/**
	 * Filled once, during construction, from the model; the table rows are built from this list.
	 */
	private List<ExtendedNode> filteredResults = null;
	private JCheckBox jCheckBoxDisplayTable = new JCheckBox("Display Table of probabilities/statistics with risk graph");
	private JCheckBox jCheckBoxColorCodeBars = new JCheckBox("Color Code Bars");
	private final Model model;
	private final Scenario scenario;

	public RiskGraphConfiguration(Model model, Scenario scenario){
		this.model = model;
		this.scenario = scenario;
		// jbinit must run after model is assigned, because initJTableFilteredResults reads it to
		// fill the table.
		jbinit();
	}

	private void jbinit(){
		this.setTitle("Configure Risk Graphs");
		// The 15-pixel gaps separate the table in CENTER from the options panel in SOUTH.
		setLayout(new JideBorderLayout(15,15));
		addFilteredResultsPanel();
		addOptionCheckBoxes();
		
	}

	private void addFilteredResultsPanel(){
		initJTableFilteredResults();
		jScrollPaneFilteredResults.setBorder(createPartialLineBorder("Filtered Results"));

		// A width of 0 leaves the width to the layout; only the 150-pixel height is a real
		// request.
		jScrollPaneFilteredResults.setPreferredSize(new Dimension(0, 150));
		add(jScrollPaneFilteredResults, BorderLayout.CENTER);
	}

	
	private void initJTableFilteredResults(){
		filteredResults = ReportQueryUtils.getFilteredResults(model);
		DefaultTableModel tableModel = new FilteredResultsTableModel(filteredResults);
		jTableFilteredResults.setModel(tableModel);
		// Limits the table to at most one selected row at a time.
		jTableFilteredResults.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	private void addOptionCheckBoxes(){
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new JideBoxLayout(optionsPanel, 2, 10));
		
		optionsPanel.add(jCheckBoxDisplayTable);
		optionsPanel.add(jCheckBoxColorCodeBars);
		

		// The height of 15 is the space the options row asks for in the SOUTH slot.
		optionsPanel.setPreferredSize(new Dimension(0, 15));
		add(optionsPanel, 	BorderLayout.SOUTH);
	}

	/**
	 * Builds a new settings object on each call from the current check box states, so later clicks
	 * do not change a value already returned.
	 */
	public RiskGraphSettings getRiskGraphSettings(){
		return new RiskGraphSettings(jCheckBoxDisplayTable.isSelected(), jCheckBoxColorCodeBars.isSelected());
	}

	public static void main(String[] args){
 
		try{
			// Setting the system look and feel can throw the four look-and-feel exceptions caught
			// below.
			javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
            Model model;
			model = Model.load("rangerDemo1.cmp");
		
		ReportDocument reportDocument = model.getReportDocument();
            Object[][] reports = reportDocument.getReportList();
            // Takes the first column of the third report row, so the loaded model must list at
            // least three reports or this throws.
            reportDocument.setSelectedReport((String) reports[2][0]);
            
             Scenario scenario = model.getScenarioAtIndex(0);
            RiskGraphConfiguration report = new RiskGraphConfiguration(model, scenario);
            JFrame frame = new JFrame();
            frame.setContentPane(report);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setVisible(true);
           
		} catch (FileHandlingException ex) {
			Logger.getLogger(RiskGraphConfiguration.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(RiskGraphConfiguration.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			Logger.getLogger(RiskGraphConfiguration.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(RiskGraphConfiguration.class.getName()).log(Level.SEVERE, null, ex);
		} catch (UnsupportedLookAndFeelException ex) {
			Logger.getLogger(RiskGraphConfiguration.class.getName()).log(Level.SEVERE, null, ex);
		}
	

	}
}

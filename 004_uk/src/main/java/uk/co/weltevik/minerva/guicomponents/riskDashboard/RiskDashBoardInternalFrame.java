/*
 * Shows one saved risk report inside a dashboard internal frame and keeps it in step with the
 * model. The constructor selects the report in the report document, builds the view whose class
 * depends on the report type string, registers for model and report-document events, and sets the
 * title. An Update button sits hidden above the report. A successful model propagation, or a
 * change notice for this report's name, reveals it; pressing it refreshes the report and hides the
 * button again. Closing the frame unregisters from the report document and marks the report as
 * disabled.
 */
package uk.co.weltevik.minerva.guicomponents.riskDashboard;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.event.InternalFrameEvent;

import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.BarChart.BarChart;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.HeatMap.HeatMapPanel;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.ReportResultInterface;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.ReportType;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.RiskGraphs.RiskGraphPanel;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.SensitivityAnalysis.TornadoPanel;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.TableReport.ResultsTable;
import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.TreeMap.TreeMapPanel;
import uk.co.weltevik.minerva.guicomponents.riskDashboard.ScrollableDashboard.BaseInternalFrame;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.ModelEvent;
import uk.co.weltevik.minerva.model.ModelListener;
import uk.co.weltevik.minerva.model.reports.ReportDataItem;
import uk.co.weltevik.minerva.model.reports.ReportDocumentListener;
import uk.co.weltevik.minervaapps.basicminerva.RightHandPane;

public final class RiskDashBoardInternalFrame extends BaseInternalFrame 
implements ActionListener, ModelListener, ReportDocumentListener{

	private final Model model;
	/**
	 * Assigned by the create method that matches the report type; the scroll pane and the Update
	 * button both use it afterwards.
	 */
	private ReportResultInterface report;
	private JButton jButtonUpdate = new JButton("Update");
	private ReportDataItem reportData;
	private final RightHandPane rightHandPane;
	
	public RiskDashBoardInternalFrame(ReportDataItem results , Model model, RightHandPane rightHandPane){
		
		super(null, true, true, true, true);
		reportData = results;
		this.model = model;
		this.rightHandPane = rightHandPane;
		this.model.getReportDocument().setSelectedReport(results.reportName);
		createInternalFrame();
		addListeners(model);
		setTitle(getFrameTitle());
	
	}
	

	private String getFrameTitle() {
		// For a report named Risk Summary with scenarioID 2, the title is "Risk Summary - "
		// followed by the short description of the scenario at index 2.
		String title = reportData.reportName + " - "; 
		title += model.getScenarioAtIndex(reportData.scenarioID).getName().getShortDescription();
		return title;
	}
	
	
	private void addListeners(Model model) {
		model.addModelListener(this);
		model.getReportDocument().addReportDocumentListener(this);
		
	}
	

	private void createInternalFrame(){
		
		Icon icon = new ImageIcon(getClass().getResource("images/icon.jpg"));
		this.setFrameIcon(icon);
		this.setLayout(new BorderLayout());
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(jButtonUpdate);
		// Starts hidden and is shown only by modelPropagationFinished or reportChanged.
		jButtonUpdate.setVisible(false);
		jButtonUpdate.addActionListener(this);
		add(buttonPanel,BorderLayout.NORTH);
		
	

		// The first matching type wins; reportType is compared as a string against each ReportType
		// constant's toString.
		if(isTableReport()){
			createTableReport();
		}else if(isBarChart()){
			createBarChart();
		}else if(isTreeMapReport()){
			createTreeMap();
		}else if(isSensitivityAnalysisReport()){
			createSensitivityAnalysis();
		}else if(isRiskGraphReport()){
			createRiskGraphs();
		}
		
		// The report's component sits in a scroll pane so that a view larger than the frame can be
		// scrolled.
		JScrollPane scrollPane = new JScrollPane(report.getComponent());
		add(scrollPane, BorderLayout.CENTER);
		
		setVisible(true);
		pack();
		resizeFrameIfNeeded();
	}
	
	
	private void resizeFrameIfNeeded(){
		// This fixed size replaces whatever pack computed, and a stored dimension, if there is
		// one, replaces that in turn; a report with no saved dimension therefore opens at 600 by
		// 400.
		setSize(600, 400);
		if(reportData.dimension != null){
			this.setSize(reportData.dimension);
		}
		
	}
	
	
	private boolean isRiskGraphReport() {
		return reportData.reportType.equals(ReportType.RiskGraph.toString());
	}


	private boolean isSensitivityAnalysisReport() {
		return reportData.reportType.equals(ReportType.SensitivityAnalysis.toString());
	}


	private boolean isTreeMapReport() {
		return reportData.reportType.equals(ReportType.TreeMap.toString());
	}


	private boolean isBarChart() {
		return reportData.reportType.equals(ReportType.BarChart.toString());
	}


	private boolean isTableReport() {
		return reportData.reportType.equals(ReportType.Table.toString());
	}

	/**
	 * Picks the plain and selected icon paths for the dashboard's toggle button using the same
	 * type tests that chose the view; an unmatched type leaves the icons unchanged.
	 */
	public void setButtonIcons() {
		
		if(isTableReport()){
			setButtonIcons("images/tableReportSmall.JPG", "images/tableReportSmall_Selected.JPG");
		}else if(isBarChart()){
			setButtonIcons("images/barChartSmall.jpg", "images/barChartSmall_Selected.jpg");
		}else if(isTreeMapReport()){
			setButtonIcons("images/treemapSmall.png", "images/treemapSmall_Selected.png");
		}else if(isSensitivityAnalysisReport()){
			setButtonIcons("images/sensitivityAnalysisSmall.gif", "images/sensitivityAnalysisSmall_Selected.gif");
		}else if(isRiskGraphReport()){
			setButtonIcons("images/riskGraphsSmall.jpg", "images/riskGraphsSmall_Selected.jpg");
		}
		
	}




	private void setButtonIcons(String iconLocation,String selectedIconLocation) {
		JToggleButton associatedButton = getAssociatedButton();
		// Paths are resolved relative to this class's package on the classpath.
		Icon icon = new ImageIcon(getClass().getResource(iconLocation));
		associatedButton.setIcon(icon);
		icon = new ImageIcon(getClass().getResource(selectedIconLocation));
		associatedButton.setSelectedIcon(icon);
	}
	
	

	private void createBarChart() {
		report = new BarChart(model, model.getScenarioAtIndex(reportData.scenarioID));
	}


	private void createSensitivityAnalysis() {
		// The heat map takes precedence when both outputs are flagged; with neither flag set, no
		// report is created.
		if(reportData.outputHeatMap){
			report = new HeatMapPanel(model, reportData);
		}else if(reportData.outputTornado){
			report = new TornadoPanel(model, reportData);
		}
	}


	private void createTableReport() {
		report = new ResultsTable(model, model.getScenarioAtIndex(reportData.scenarioID));
	}
	
	private void createTreeMap(){
		report = new TreeMapPanel(model, model.getScenarioAtIndex(reportData.scenarioID), reportData);
		// The tree map is updated as soon as it is created, while the other views are built
		// without an update call.
		report.update();
	}
	
	private void createRiskGraphs(){
		report = new RiskGraphPanel(model, model.getScenarioAtIndex(reportData.scenarioID), reportData.riskGraphSettings, rightHandPane);
	}

	public String getReportName() {
		return reportData.reportName;
	}

	public ReportDataItem getReportDataItem() {
		return reportData;
	}
	
	
	@Override
	protected void fireInternalFrameEvent(int id) {
		// Cleanup runs before the superclass dispatches the closing event, so the report is
		// already marked disabled, using the string "false", and the document is already told by
		// the time frame listeners run.
		if(id == InternalFrameEvent.INTERNAL_FRAME_CLOSING) {
			model.getReportDocument().removeReportDocumentListener(this);
			reportData.enabled = "false";
			model.getReportDocument().setRealisedReportVisible(reportData);
			// Only the two sensitivity-analysis views are disposed here.
			if(report instanceof TornadoPanel){
				((TornadoPanel)report).dispose();
			}else if(report instanceof HeatMapPanel){
				((HeatMapPanel)report).dispose();
			}
		}
		
		
		super.fireInternalFrameEvent(id);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		// Refreshes the view, hides the button until the next change notice, and repaints so the
		// new content appears.
		if(e.getSource() == jButtonUpdate) {
			report.update();
			jButtonUpdate.setVisible(false);
			this.repaint();
		}
		
	}

	@Override
	public void modelInconsistentEvidencePropagated(ModelEvent ebne) {
		
	}

	@Override
	public void modelChanged(ModelEvent ebne) {
		
	}
	
	@Override
	public void modelPropagationStarting(ModelEvent me) {
		
	}

	@Override
	public void modelPropagationFinished(ModelEvent me,
			boolean completionSuccessful) {
		// A failed propagation leaves the button as it is.
		if(completionSuccessful) {
			jButtonUpdate.setVisible(true);
		}
		
	}

	@Override
	public void reportChanged(String reportName) {
		// Change notices for other reports are ignored.
		if(reportData.reportName.equals(reportName)) {
			jButtonUpdate.setVisible(true);
		}
		
	}

}

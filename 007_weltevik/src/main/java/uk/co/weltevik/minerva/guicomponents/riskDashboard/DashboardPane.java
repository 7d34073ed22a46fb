/*
 * Hosts a desktop of report frames under a one-menu bar and keeps each frame in step with the
 * model's report document. Reports arrive three ways: the New Report item runs the designer and
 * takes the document's current report; initialize builds frames for every dashboard report once;
 * and updateReportVisibility, called from the open dialog, disposes or adds frames after the
 * user's choices. Each report item becomes one frame, or one per requested heat map or tornado
 * output. A listener writes every frame's moved position and new size back into the document.
 */
package uk.co.weltevik.minerva.guicomponents.riskDashboard;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.ReportDesignerContainer;
import uk.co.weltevik.minerva.guicomponents.riskDashboard.ScrollableDashboard.JScrollableDesktopPane;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.reports.ReportDataItem;
import uk.co.weltevik.minerva.model.reports.ReportDocument;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;
import uk.co.weltevik.minervaapps.basicminerva.RightHandPane;

/**
 * The dashboard pane does not add any funtionality, but is just a container
 * for the dashboard, and its associated components/menus.
 * 
 */

public class DashboardPane extends JPanel {

	private JScrollableDesktopPane dashboardPane;
	/**
	 * Timestamp of the last New Report event acted on; starting at 0 lets the first event through.
	 */
	private long currentTime = 0;
	private boolean isInitialized = false;

	/**
	 * The two most recently added frames, shifted along by each addFrame call.
	 */
	private JInternalFrame oldFrame;
	private JInternalFrame newFrame;
	private Model model;
	private JMenuBar menuBar;

	private final RightHandPane rightHandPane;
	/**
	 * Holds every frame ever added; closing a frame does not remove it, so lookups must check
	 * isClosed.
	 */
	private Set<RiskDashBoardInternalFrame> internalFrames = new HashSet<RiskDashBoardInternalFrame>();


	/**
	 * Construct the pane
	 */
	public DashboardPane(RightHandPane rightHandPane) {
		this.rightHandPane = rightHandPane;
		// The menu bar must exist before the desktop pane is built from it and before jbinit adds
		// it to the layout.
		this.createMenuBar();
		this.dashboardPane = new JScrollableDesktopPane(this.menuBar);
		jbinit();
	}

	/**
	 * Component initialization
	 */
	private void jbinit() {
		setLayout(new BorderLayout());

		add(menuBar, BorderLayout.NORTH);
		add(dashboardPane, BorderLayout.CENTER);


	}

	private void addReportAction(ActionEvent e) {
		// Only an event strictly newer than the last one handled opens the designer, so two events
		// stamped with the same time, say 1000 and 1000, run addReport once.
		if (e.getWhen() - this.currentTime > 0) {
			this.addReport();
			this.currentTime = e.getWhen();
		}

	}

	/**
	 * This method creates the menu bar
	 */
	private JMenuBar createMenuBar() {
		this.menuBar = new JMenuBar();
		JMenuItem menuItem;
		//Construct the first menu.
		JMenu menu = new JMenu("Report Menu");
		// Style 1 is Font.BOLD.
		menu.setFont(new Font("Dialog", 1, 12));
		menu.setMargin(new Insets(4, 4, 4, 4));

		//a group of JMenuItems
		menuItem = new JMenuItem("New Report");
		menuItem.addActionListener
		(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						addReportAction(e);
					}

				}
		);

		menu.add(menuItem);

		menuItem = new JMenuItem(
		"View Created Reports");

		menuItem.addActionListener
		(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {

						openRiskReportDialog();
					}

				}
		);

		menu.add(menuItem);

		this.menuBar.add(menu);


		return this.menuBar;
	}

	private void openRiskReportDialog() {

		RiskReportOpenDialog d = new RiskReportOpenDialog(this, this.model);
		d.setVisible(true);

	}

	/**
	 * Opens the report designer and adds the resulting report to the dashboard.
	 */
	public void addReport() {
		// Without a model from setConnModel, nothing happens.
		if (this.model == null) {
			return;
		}

		//call the report design dialogs
		new ReportDesignerContainer(this.model);

		//if the report has been filled in, there will be a report object available
		uk.co.weltevik.minerva.model.reports.ReportDocument reportDoc = this.model.getReportDocument();
		// A null current report means the designer produced no report, and no frame is made.
		ReportDataItem results = reportDoc.getCurrentReport();

		if (results == null) {
			return;
		}

		// The report is cleared once taken, so a later addReport does not build frames from it
		// again.
		reportDoc.resetCurrentReport();

		//if report object exists then create a report dialog
		this.createDashBoardInternalFrame(results);

	}

	private void createDashBoardInternalFrame(ReportDataItem results) {
		List<RiskDashBoardInternalFrame> frames = new ArrayList<RiskDashBoardInternalFrame>();
		// With neither output flag set, one plain frame is made; otherwise one frame per set flag.
		// With both set, the first frame is built while both flags are true and the second after
		// outputHeatMap has been cleared. Every frame shares the same item, and the flags stay
		// cleared afterwards.
		if (!(results.outputHeatMap || results.outputTornado)) {
			this.createFrame(results, frames);
		}
		if (results.outputHeatMap) {
			this.createFrame(results, frames);
			results.outputHeatMap = false;
		}
		if (results.outputTornado) {
			this.createFrame(results, frames);
			results.outputTornado = false;
		}
		addAllFrames(frames);
	}

	private void createFrame(ReportDataItem results, List<RiskDashBoardInternalFrame> frames) {
		// Frames are only collected here and reach the desktop in addAllFrames.
		RiskDashBoardInternalFrame dashFrame = new RiskDashBoardInternalFrame(results, this.model, rightHandPane);
		frames.add(dashFrame);
	}

	private void addAllFrames(List<RiskDashBoardInternalFrame> frames) {
		for (RiskDashBoardInternalFrame riskDashBoardInternalFrame : frames) {
			this.addFrame(riskDashBoardInternalFrame);
		}
	}

	private void addFrame(RiskDashBoardInternalFrame riskDashBoardInternalFrame) {
		//get Position
		Point position = riskDashBoardInternalFrame.getReportDataItem().position;
		// An item with no stored position is placed by the desktop pane; otherwise it goes at the
		// saved x and y.
		if (position == null) {
			this.dashboardPane.add(riskDashBoardInternalFrame);
		}
		else {
			int x = riskDashBoardInternalFrame.getReportDataItem().position.x;
			int y = riskDashBoardInternalFrame.getReportDataItem().position.y;
			this.dashboardPane.add(riskDashBoardInternalFrame, x, y);
		}

		riskDashBoardInternalFrame.setButtonIcons();

		// This listener is how moves and resizes get written back into the report document.
		riskDashBoardInternalFrame.addComponentListener(new FrameListener());

		this.oldFrame = this.newFrame;
		this.newFrame = riskDashBoardInternalFrame;
		this.internalFrames.add(riskDashBoardInternalFrame);

	}

	public void initRiskDashboard() {

		if (this.model == null) {
			return;
		}

		// Each dashboard item may yield more than one frame, depending on its output flags.
		List<ReportDataItem> results = this.model.getReportDocument().getDashboardReportData();
		for (int i = 0; i < results.size(); i++) {
			this.createDashBoardInternalFrame(results.get(i));
		}
	}

	/**
	 * Reports are matched by name and type, not by identity, against frames not yet closed. A
	 * frame whose enabled value differs from the new one is disposed, and any matched item is
	 * dropped from the add list.
	 */
	public void updateReportVisibility(Set<ReportDataItem> reportDataItems) {
		// Matched items are removed from this copy, not from the set being looped over.
		List<ReportDataItem> remainingReportDataItems = new ArrayList<ReportDataItem>(reportDataItems);

		//update visible reports
		for (ReportDataItem reportDataItem : reportDataItems) {
			for (RiskDashBoardInternalFrame internalFrame : this.internalFrames) {

				ReportDataItem frameReportDataItem = internalFrame.getReportDataItem();
				if (!internalFrame.isClosed() && frameReportDataItem.reportName.equals(reportDataItem.reportName) && frameReportDataItem.reportType.equals(reportDataItem.reportType)) {
					// Enabled values are compared as strings. For example, an open frame whose
					// item says "true" is disposed when the dialog sends "false"; either way, the
					// item is not added again.
					if (!frameReportDataItem.enabled.equals(reportDataItem.enabled)) {
						internalFrame.dispose();
					}
					remainingReportDataItems.remove(reportDataItem);
				}
			}
		}

		//add new reports.
		List<ReportDataItem> dashboardReports = this.model.getReportDocument().getDashboardReportData();
		for (ReportDataItem reportDataItem : remainingReportDataItems) {
			for (ReportDataItem dashBoardReport : dashboardReports) {
				// Each dashboard report with a matching name and type gets new frames, so
				// duplicates in that list produce duplicate frames.
				if (dashBoardReport.reportName.equals(reportDataItem.reportName) && dashBoardReport.reportType.equals(reportDataItem.reportType)) {
					this.createDashBoardInternalFrame(dashBoardReport);
				}
			}
		}
	}





	/**
	 * Must be called before initialize or addReport, which both do nothing while the model is
	 * null.
	 */
	public void setConnModel(Model model) {
		this.model = model;



	}

	/**
	 * Stand-alone launcher that opens a model file through the main frame and shows this pane in a
	 * 500 by 500 window; every failure is only logged.
	 */
	public static void main(String[] args) {
		try {

			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			JFrame jFrame = new JFrame("Testing Frame");
			MinervaMainFrame mmf = new MinervaMainFrame(null, false, false);

			Model model = mmf.openModel("rangerDemo1.cmp", false, true, true);
			RightHandPane rhp = mmf.getRightPane();
			DashboardPane dashboardPane = new DashboardPane(rhp);
			dashboardPane.setConnModel(model);
			jFrame.add(dashboardPane);
			jFrame.setSize(500, 500);
			jFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			jFrame.setVisible(true);
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(DashboardPane.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			Logger.getLogger(DashboardPane.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(DashboardPane.class.getName()).log(Level.SEVERE, null, ex);
		} catch (UnsupportedLookAndFeelException ex) {
			Logger.getLogger(DashboardPane.class.getName()).log(Level.SEVERE, null, ex);
		} catch (FileHandlingException ex) {
			Logger.getLogger(DashboardPane.class.getName()).log(Level.SEVERE, null, ex);
		} catch (Exception ex) {
			Logger.getLogger(DashboardPane.class.getName()).log(Level.SEVERE, null, ex);
		}

	}

	public void initialize() {
		// Only the first call builds frames, and the flag is set even when a null model made that
		// call do nothing.
		if (this.isInitialized == false) {
			this.initRiskDashboard();
			this.isInitialized = true;
		}
	}

	/**
	 * Writes each frame's geometry back to the report document of the pane's current model.
	 */
	private class FrameListener implements ComponentListener {
		public FrameListener() {

		}

		@Override
		public void componentResized(ComponentEvent e) {
			// The cast holds because this listener is only attached to dashboard frames in
			// addFrame.
			RiskDashBoardInternalFrame frame = (RiskDashBoardInternalFrame) e.getComponent();
			this.updateFrameSizeInReport(frame, model.getReportDocument());
		}

		private void updateFrameSizeInReport(RiskDashBoardInternalFrame frame, ReportDocument report) {
			int width = frame.getWidth();
			int height = frame.getHeight();

			report.updateRealisedReportSize(frame.getReportDataItem(), width, height);
		}

		@Override
		public void componentMoved(ComponentEvent e) {
			RiskDashBoardInternalFrame frame = (RiskDashBoardInternalFrame) e.getComponent();
			this.updatePositionInReport(frame, model.getReportDocument());
		}

		private void updatePositionInReport(RiskDashBoardInternalFrame frame, ReportDocument report) {
			int x = frame.getX();
			int y = frame.getY();

			report.updateRealisedReportPosition(frame.getReportDataItem(), x, y);
		}

		@Override
		public void componentShown(ComponentEvent e) {
		}

		@Override
		public void componentHidden(ComponentEvent e) {

		}
	}

}

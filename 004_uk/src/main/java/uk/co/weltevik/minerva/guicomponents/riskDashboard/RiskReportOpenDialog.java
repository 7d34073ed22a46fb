/*
 * A dialog of fixed size 500 by 600 that carries the dashboard icon and holds an OpenDialogPanel
 * built from this dialog, the dashboard pane and the model.
 */
package uk.co.weltevik.minerva.guicomponents.riskDashboard;

import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JPanel;

import uk.co.weltevik.minerva.model.Model;

public class RiskReportOpenDialog extends JDialog {
	
	
	private JPanel openDialogPanel;
	private final Model model;
	private final DashboardPane dashboardPane;

	
	/**
	 * Loaded from the image beside DashboardPane on the classpath.
	 */
	private Image icon =
		Toolkit.getDefaultToolkit().createImage(DashboardPane.class.getResource("images/icon.jpg"));
	
	
	public RiskReportOpenDialog(DashboardPane dashboardPane, Model model) {
		this.setIconImage(icon);
		this.model = model;
		this.dashboardPane = dashboardPane; 
		jbinit();
	}



	private void jbinit() {
		this.setSize(500,600);
		openDialogPanel = new OpenDialogPanel(this, dashboardPane,model);
		this.add(openDialogPanel);
	}

}

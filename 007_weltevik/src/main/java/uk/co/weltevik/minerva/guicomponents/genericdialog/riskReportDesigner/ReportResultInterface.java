package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner;

import java.awt.Component;

/**
 * A realised report item shown on the dashboard: its view, and a refresh of that view from the
 * model's current results.
 */
public interface ReportResultInterface {

    /** The component that shows the report. */
    Component getComponent();

    /** Recomputes the report from the model and refreshes the component. */
    void update();
}

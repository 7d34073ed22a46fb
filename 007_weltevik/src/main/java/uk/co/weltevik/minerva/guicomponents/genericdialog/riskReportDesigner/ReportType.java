package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner;

/**
 * The kinds of report item; an item's report type is the name of one of these.
 */
public enum ReportType {
    /**
     * Report items store these constant names as their report type, so renaming a constant changes
     * what items hold.
     */
    Table, BarChart, TreeMap, SensitivityAnalysis, RiskGraph
}

/*
 * Immutable pair of flags for the risk graph panel: whether each chart gets a value table beside
 * it, and whether the chart factory is asked for colour coding.
 */
package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.RiskGraphs;

public class RiskGraphSettings {

    private final boolean displayTables;
    private final boolean useColorCoding;

    public RiskGraphSettings(boolean displayTables, boolean useColorCoding) {
        this.displayTables = displayTables;
        this.useColorCoding = useColorCoding;
    }

    public boolean displayTables() {
        return displayTables;
    }

    public boolean useColorCoding() {
        return useColorCoding;
    }
}

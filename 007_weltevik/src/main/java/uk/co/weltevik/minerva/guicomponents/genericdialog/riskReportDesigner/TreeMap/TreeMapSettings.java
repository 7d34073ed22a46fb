package uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.TreeMap;

/**
 * Display settings of a tree map report item. A tree map has no options of its own: its cells are
 * sized by the query values and coloured by the nodes' colour codes.
 */
public class TreeMapSettings {
}

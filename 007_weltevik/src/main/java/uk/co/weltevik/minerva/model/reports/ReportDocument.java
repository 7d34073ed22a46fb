package uk.co.weltevik.minerva.model.reports;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import uk.co.weltevik.minerva.util.io.XMLUtilities;

/**
 * The report definitions of a model: an XML document of "report" elements, each named by its
 * "name" attribute and holding its filters and queries, one of which is selected.
 */
public class ReportDocument {

	/** The report definitions. */
	public Document document;

	private Element selectedReport = null;
	private final List<ReportDocumentListener> listeners = new ArrayList<ReportDocumentListener>();

	/** An empty set of reports. */
	public ReportDocument() {
		document = DocumentHelper.createDocument();
		document.addElement("reports");
	}

	/** The reports read from an XML file; empty when the file cannot be read. */
	public ReportDocument(String fileName) {
		this();
		Document d = XMLUtilities.readXMLFromFile(fileName);
		if (d != null) document = d;
	}

	public void writeToFile(String fileName) {
		XMLUtilities.writeDocumentToFile(document, fileName);
	}

	/** The names of the reports. */
	public List<String> getReportList() {
		List<String> names = new ArrayList<String>();
		for (Element e : XMLUtilities.getNodeSubList(document.getRootElement(), "report")) names.add(e.attributeValue("name"));
		return names;
	}

	/** Selects the report with the given name (none if there is no such report) and tells the listeners. */
	public void setSelectedReport(String name) {
		selectedReport = null;
		for (Element e : XMLUtilities.getNodeSubList(document.getRootElement(), "report")) {
			if (e.attributeValue("name").equals(name)) selectedReport = e;
		}
		for (ReportDocumentListener l : new ArrayList<ReportDocumentListener>(listeners)) l.reportChanged(name);
	}

	public Element getSelectedReport() {
		return selectedReport;
	}

	public String getSelectedReportName() {
		return selectedReport == null ? null : selectedReport.attributeValue("name");
	}

	public void addReportDocumentListener(ReportDocumentListener l) {
		if (!listeners.contains(l)) listeners.add(l);
	}

	public void removeReportDocumentListener(ReportDocumentListener l) {
		listeners.remove(l);
	}
}

package uk.co.weltevik.minerva.model.reports;

import java.awt.Dimension;
import java.awt.Point;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import uk.co.weltevik.minerva.guicomponents.genericdialog.riskReportDesigner.RiskGraphs.RiskGraphSettings;
import uk.co.weltevik.minerva.guicomponents.sensitivityanalysis.SensitivityAnalysisSettings;
import uk.co.weltevik.minerva.util.io.XMLUtilities;

/**
 * The report definitions of a model: an XML document of "report" elements, each named by its
 * "name" attribute and holding its filters, its queries ("query", typed Table, BarChart or TreeMap)
 * and the reports realised from it on the dashboard ("realised", one per report type), one of which
 * is selected.
 */
public class ReportDocument {

	/**
	 * Element names and query or realised report types as they appear in the XML.
	 */
	private static final String REPORT = "report", FILTER = "filter", QUERY = "query", REALISED = "realised";
	private static final String TABLE = "Table", BAR_CHART = "BarChart", TREE_MAP = "TreeMap";

	/** The report definitions. */
	public Document document;

	/**
	 * Null until a report is selected. Adding filters or queries uses it directly, so a report
	 * must be selected first.
	 */
	private Element selectedReport = null;
	/** The report item last made by the report designer, until the dashboard takes it. */
	private ReportDataItem currentReport = null;
	private final List<ReportDocumentListener> listeners = new ArrayList<ReportDocumentListener>();

	/** An empty set of reports. */
	public ReportDocument() {
		document = DocumentHelper.createDocument();
		// The root element is "reports", and reports are its "report" children.
		document.addElement("reports");
	}

	/** The reports read from an XML file; empty when the file cannot be read. */
	public ReportDocument(String fileName) {
		this();
		Document d = XMLUtilities.readXMLFromFile(fileName);
		// If the file cannot be read, the empty document made by this() stays.
		if (d != null) document = d;
	}

	public void writeToFile(String fileName) {
		XMLUtilities.writeDocumentToFile(document, fileName);
	}

	private List<Element> reports() {
		return XMLUtilities.getNodeSubList(document.getRootElement(), REPORT);
	}

	/** One row per report: its name. */
	public Object[][] getReportList() {
		List<Element> reports = reports();
		Object[][] list = new Object[reports.size()][];
		for (int i = 0; i < list.length; i++) list[i] = new Object[] { reports.get(i).attributeValue("name") };
		return list;
	}

	/** Selects the report with the given name (none if there is no such report). */
	public void setSelectedReport(String name) {
		selectedReport = null;
		for (Element e : reports()) {
			// The loop does not stop at a match, so if two reports share a name, the last one is
			// selected.
			if (e.attributeValue("name").equals(name)) selectedReport = e;
		}
	}

	public Element getSelectedReport() {
		return selectedReport;
	}

	public String getSelectedReportName() {
		return selectedReport == null ? null : selectedReport.attributeValue("name");
	}

	/** Adds a report of that name, unless there is one, and selects it. */
	public void addReport(String name) {
		// Selecting first means an existing report of that name is reused instead of duplicated.
		setSelectedReport(name);
		if (selectedReport == null) {
			document.getRootElement().addElement(REPORT).addAttribute("name", name);
			// Selecting again points at the element just added.
			setSelectedReport(name);
		}
	}

	/** Adds to the selected report a filter keeping the risk items under a category of a taxonomy tree (by their ids). */
	public void addFilter(String name, String taxonomyId, String categoryId) {
		Element filter = selectedReport.addElement(FILTER).addAttribute("name", name);
		filter.addElement("risk_taxonomy").addAttribute("name", taxonomyId);
		filter.addElement("risk_category").addAttribute("name", categoryId);
		fireReportChanged();
	}

	public void addReportDocumentListener(ReportDocumentListener l) {
		// Each listener is kept only once.
		if (!listeners.contains(l)) listeners.add(l);
	}

	public void removeReportDocumentListener(ReportDocumentListener l) {
		listeners.remove(l);
	}

	/** Tells the listeners that the queries or filters of the selected report changed. */
	private void fireReportChanged() {
		// A copy is iterated so a listener may add or remove listeners while being notified.
		for (ReportDocumentListener l : new ArrayList<ReportDocumentListener>(listeners)) l.reportChanged(getSelectedReportName());
	}

	private Element findQuery(String queryName) {
		for (Element q : XMLUtilities.getNodeSubList(selectedReport, QUERY)) {
			// The first query with that name is returned.
			if (q.attributeValue("name").equals(queryName)) return q;
		}
		return null;
	}

	/** Adds a table query to the selected report; false if the report already has a query of that name. */
	public boolean addTableQuery(String queryName, String nodeType, String value, String operator, String predicate) {
		if (findQuery(queryName) != null) return false;
		setQuery(selectedReport.addElement(QUERY).addAttribute("name", queryName).addAttribute("type", TABLE), nodeType, value, operator, predicate);
		return true;
	}

	/** Changes a query of the selected report; false if it has no query of that name. */
	public boolean updateTableQuery(String queryName, String nodeType, String value, String operator, String predicate) {
		Element q = findQuery(queryName);
		if (q == null) return false;
		setQuery(q, nodeType, value, operator, predicate);
		return true;
	}

	private void setQuery(Element q, String nodeType, String value, String operator, String predicate) {
		// dom4j replaces an existing attribute of the same name, so the same code both fills a new
		// query and updates an old one.
		q.addAttribute("nodeType", nodeType).addAttribute("value", value).addAttribute("operator", operator).addAttribute("predicate", predicate);
		fireReportChanged();
	}

	/** Removes a query of the selected report; false if it has no query of that name. */
	public boolean deleteQuery(String queryName) {
		Element q = findQuery(queryName);
		if (q == null) return false;
		selectedReport.remove(q);
		fireReportChanged();
		return true;
	}

	public List<ReportDataItem> getTableQueriesFromSelectedReport() {
		return getQueries(TABLE);
	}

	/** The bar chart queries of the selected report, then its table queries, the only ones the report designer makes. */
	public List<ReportDataItem> getBarChartQueriesFromSelectedReport() {
		List<ReportDataItem> queries = getQueries(BAR_CHART);
		// The table queries come after the bar chart queries in the list.
		queries.addAll(getQueries(TABLE));
		return queries;
	}

	public List<ReportDataItem> getTreeMapQueriesFromSelectedReport() {
		return getQueries(TREE_MAP);
	}

	private List<ReportDataItem> getQueries(String type) {
		List<ReportDataItem> queries = new ArrayList<ReportDataItem>();
		for (Element q : XMLUtilities.getNodeSubList(selectedReport, QUERY)) {
			// Comparing from the constant means a query without a type is skipped rather than
			// failing.
			if (!type.equals(q.attributeValue("type"))) continue;
			ReportDataItem item = new ReportDataItem();
			item.reportName = getSelectedReportName();
			item.reportType = type;
			item.queryName = q.attributeValue("name");
			item.nodeType = q.attributeValue("nodeType");
			// The query's "value" attribute holds the state statistic name.
			item.stateStatisticName = q.attributeValue("value");
			item.operator = q.attributeValue("operator");
			item.predicate = q.attributeValue("predicate");
			queries.add(item);
		}
		return queries;
	}

	/** Stores a report item made by the designer (replacing the report's item of that type) as the current report. */
	public void addRealisedReport(ReportDataItem item) {
		// As a side effect, the item's report becomes the selected report.
		setSelectedReport(item.reportName);
		// Removing the old element first keeps at most one realised element per type in a report,
		// which findRealised relies on.
		removeRealisedReport(item);
		Element e = selectedReport.addElement(REALISED).addAttribute("type", item.reportType);
		e.addAttribute("scenario", String.valueOf(item.scenarioID)).addAttribute("enabled", item.enabled);
		e.addAttribute("heatMap", String.valueOf(item.outputHeatMap)).addAttribute("tornado", String.valueOf(item.outputTornado));
		if (item.riskGraphSettings != null) {
			// The displayTables attribute marks that risk graph settings were stored, and reading
			// back rebuilds them only when it is present.
			e.addAttribute("displayTables", String.valueOf(item.riskGraphSettings.displayTables()));
			e.addAttribute("useColorCoding", String.valueOf(item.riskGraphSettings.useColorCoding()));
		}
		if (item.sensitivityTarget != null) {
			// The target is stored as "bn:node", for example "3:17". Sources are joined with ";",
			// for example "3:4;3:9", with no separator before the first.
			e.addAttribute("target", item.sensitivityTarget[0] + ":" + item.sensitivityTarget[1]);
			StringBuilder sources = new StringBuilder();
			for (int[] s : item.sensitivitySources) sources.append(sources.length() == 0 ? "" : ";").append(s[0]).append(':').append(s[1]);
			e.addAttribute("sources", sources.toString());
			Element settings = e.addElement("settings");
			// Every public field is stored as text under its own name. Reading back converts
			// boolean fields with Boolean.valueOf and all others with Double.valueOf, so fields
			// must be boolean or double.
			for (Field f : SensitivityAnalysisSettings.class.getFields()) {
				try {
					settings.addAttribute(f.getName(), String.valueOf(f.get(item.sensitivityAnalysisSettings)));
				} catch (IllegalAccessException ex) {
					throw new IllegalStateException(ex);
				}
			}
		}
		// The item stays the current report until resetCurrentReport.
		currentReport = item;
	}

	public ReportDataItem getCurrentReport() {
		return currentReport;
	}

	public void resetCurrentReport() {
		currentReport = null;
	}

	private Element findRealised(ReportDataItem item) {
		for (Element r : reports()) {
			// The search covers all reports, not only the selected one. It finds the first
			// realised element of the item's report name and type.
			if (!r.attributeValue("name").equals(item.reportName)) continue;
			for (Element e : XMLUtilities.getNodeSubList(r, REALISED)) {
				if (e.attributeValue("type").equals(item.reportType)) return e;
			}
		}
		return null;
	}

	/** The realised reports shown on the dashboard, that is those enabled. */
	public List<ReportDataItem> getDashboardReportData() {
		List<ReportDataItem> items = new ArrayList<ReportDataItem>();
		for (Element r : reports()) {
			for (Element e : XMLUtilities.getNodeSubList(r, REALISED)) {
				// An "enabled" value that is missing or not "true" in any letter case leaves the
				// report off the dashboard.
				if (Boolean.parseBoolean(e.attributeValue("enabled"))) items.add(createRealisedItem(r, e));
			}
		}
		return items;
	}

	private ReportDataItem createRealisedItem(Element report, Element e) {
		ReportDataItem item = new ReportDataItem();
		item.reportName = report.attributeValue("name");
		item.reportType = e.attributeValue("type");
		// "scenario" must be present and an integer; otherwise parseInt throws
		// NumberFormatException.
		item.scenarioID = Integer.parseInt(e.attributeValue("scenario"));
		item.enabled = e.attributeValue("enabled");
		item.outputHeatMap = Boolean.parseBoolean(e.attributeValue("heatMap"));
		item.outputTornado = Boolean.parseBoolean(e.attributeValue("tornado"));
		// Position and size are read only once stored. The update methods always write x with y
		// and width with height.
		if (e.attribute("x") != null) item.position = new Point(Integer.parseInt(e.attributeValue("x")), Integer.parseInt(e.attributeValue("y")));
		if (e.attribute("width") != null) item.dimension = new Dimension(Integer.parseInt(e.attributeValue("width")), Integer.parseInt(e.attributeValue("height")));
		if (e.attribute("displayTables") != null) {
			item.riskGraphSettings = new RiskGraphSettings(Boolean.parseBoolean(e.attributeValue("displayTables")), Boolean.parseBoolean(e.attributeValue("useColorCoding")));
		}
		if (e.attribute("target") != null) {
			item.sensitivityTarget = ids(e.attributeValue("target"));
			item.sensitivitySources = new ArrayList<int[]>();
			// Splitting an empty string gives one empty part, so skipping empty parts turns no
			// sources into an empty list.
			for (String s : e.attributeValue("sources").split(";")) if (!s.isEmpty()) item.sensitivitySources.add(ids(s));
			item.sensitivityAnalysisSettings = new SensitivityAnalysisSettings();
			Element settings = e.element("settings");
			for (Field f : SensitivityAnalysisSettings.class.getFields()) {
				// A missing attribute leaves the field at the default of a new
				// SensitivityAnalysisSettings.
				String v = settings.attributeValue(f.getName());
				try {
					if (v != null) f.set(item.sensitivityAnalysisSettings, f.getType() == boolean.class ? (Object) Boolean.valueOf(v) : Double.valueOf(v));
				} catch (IllegalAccessException ex) {
					throw new IllegalStateException(ex);
				}
			}
		}
		return item;
	}

	/** The network and node ids of "bn:node". */
	private static int[] ids(String id) {
		// "3:17" gives {3, 17}. Parts after the second are ignored.
		String[] parts = id.split(":");
		return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
	}

	/** One row per realised report: report name, report type and whether it is shown ("true" or "false"). */
	public Object[][] getRealisedReportList() {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Element r : reports()) {
			for (Element e : XMLUtilities.getNodeSubList(r, REALISED)) {
				rows.add(new Object[] { r.attributeValue("name"), e.attributeValue("type"), e.attributeValue("enabled") });
			}
		}
		return rows.toArray(new Object[rows.size()][]);
	}

	/** Stores whether the realised report of the item's name and type is shown, from the item's enabled value. */
	public void setRealisedReportVisible(ReportDataItem item) {
		Element e = findRealised(item);
		// Only the "enabled" attribute is rewritten, and no listener is told.
		if (e != null) e.addAttribute("enabled", item.enabled);
	}

	public void removeRealisedReport(ReportDataItem item) {
		Element e = findRealised(item);
		// The element is removed from the report that holds it, not necessarily the selected
		// report.
		if (e != null) e.getParent().remove(e);
	}

	public void updateRealisedReportSize(ReportDataItem item, int width, int height) {
		Element e = findRealised(item);
		if (e != null) e.addAttribute("width", String.valueOf(width)).addAttribute("height", String.valueOf(height));
	}

	public void updateRealisedReportPosition(ReportDataItem item, int x, int y) {
		Element e = findRealised(item);
		if (e != null) e.addAttribute("x", String.valueOf(x)).addAttribute("y", String.valueOf(y));
	}
}

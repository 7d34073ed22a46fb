/*
 * Builds one HTML report from the results held by a VOIAnalyser and writes it to a file. writeHTML
 * stores the analyser, its decision and utility nodes and the target file in fields, then
 * generateHtml reads those fields while it assembles the page: a summary table, the EMV section,
 * an EV|PI and EV(P)PI section for each uncertainty node in list order, and a calculation-time
 * table. Every number is rendered through the shared numberFormat set up in the constructor. The
 * private helpers take their data from the fields, so they only work after writeHTML has set them.
 */
package uk.co.weltevik.minerva.guicomponents.valueofinformation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.util.Config;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.NodeBNPair;

/**
 * This class is responsible for creating the HTML report.
 * 
 */
public class VOIAnalysisHTMLWriter {

    /**
     * Sets up numberFormat to show at most three decimals, no forced trailing zeros and no
     * grouping separators, so 1234.56789 prints as 1234.568 and 2.0 prints as 2.
     */
    public VOIAnalysisHTMLWriter() {
	int decPlaces = 3;
	numberFormat.setGroupingUsed(false);
	numberFormat.setMaximumFractionDigits(decPlaces);
	numberFormat.setMinimumFractionDigits(0);
    }

    final static String APPLICATION_DIRECTORY = Config.getDirectoryHomeValsaFen();

    /**
     * Directory for VOI output: the application home directory, the platform file separator, then
     * "VOI Analysis".
     */
    static final String VOI_OUTPUT_FILES_DIRECTORY = Config.getDirectoryHomeValsaFen()
            + System.getProperty("file.separator") + "VOI Analysis";

    private File outputFile;

    private VOIAnalyser voiAnalyser;

    private NodeBNPair decisionNode;

    private NodeBNPair utilityNode;

    /**
     * Uses the default locale, so the decimal separator in the report follows the machine's locale
     * settings.
     */
    NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Renders the analyser's start and end times with a 24-hour clock, e.g. 2:05 pm becomes
     * 14:05:00.
     */
    DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /********************************/
    /* HTML generation */
    /********************************/
    /** Writes the VOI results to an HTML file */
    public boolean writeHTML(final VOIAnalyser voiAnalyser, File outputFile) throws IOException {

	// These fields must be set before generateHtml runs, because the helper methods read them
	// rather than taking them as parameters.
	this.voiAnalyser = voiAnalyser;
	this.decisionNode = voiAnalyser.getDecisionNode();
	this.utilityNode = voiAnalyser.getUtilityNode();
	this.outputFile = outputFile;

	// FileWriter replaces any existing file, and try-with-resources closes the writer even when
	// generation fails; any IOException reaches the caller, so true is returned only after a
	// complete write.
	try (BufferedWriter out = new BufferedWriter(new FileWriter(outputFile))) {
	    out.write(generateHtml());
	}

	return true;
    }

    /********************************/
    /* HTML generation */
    /********************************/
    /**
     * Creates a string which contains the HTML that is to be written to a file.
     * 
     * @return html
     * @throws IOException
     */
    private String generateHtml() throws IOException {

	StringBuffer sb = new StringBuffer();
	String desc = "Value of Information Analysis";

	sb.append("<html><head><title>");
	sb.append(desc);

	/** get the content of the stylesheet to include in the HTML document */
	StringBuilder contents = new StringBuilder();

	// Get the Stream
	try (InputStream is = VOIAnalyser.class.getResourceAsStream("style.css")) {

	    // The stylesheet is read from the classpath resource "style.css" beside the VOIAnalyser
	    // class and embedded in the page, so the report needs no separate CSS file.
	    try (InputStreamReader isr = new InputStreamReader(is)) {

		try (BufferedReader input = new BufferedReader(isr)) {
		    String line = null; // not declared within while loop
		    while ((line = input.readLine()) != null) {
			contents.append(line);
			// readLine strips line terminators, so one is added back to keep the CSS on separate
			// lines.
			contents.append(System.getProperty("line.separator"));
		    }
		}
	    }

	
	}

	// The title is closed here, after the stylesheet has been read, and the CSS text is placed
	// unescaped inside the style element.
	sb.append("</title><style type=\"text/css\">" + contents.toString() + "</style></head><body>");

	sb.append("<div id=\"container\">");

	sb.append("<div style=\"text-align: center; width: 100%;  \"><h2>");
	sb.append(desc);
	sb.append("</h2></div>\n");

	/***************************************/
	/* Summary of decision & utility nodes */
	/**************************************/
	sb.append("<table cellspacing=\"0\" class=\"summary\">");
	sb.append("<tr><td>Decision node:</td><td>");
	sb.append(voiAnalyser.getDecisionNode().getNode().getName().getShortDescription());
	sb.append("</td></tr>\n");
	sb.append("<tr><td>Uncertainty nodes:</td><td>");
	// Joins the uncertainty node names with line breaks. With an empty list, reduce yields an
	// empty Optional and get() throws, so at least one uncertainty node is required.
	sb.append(voiAnalyser.getUncertaintyNodes().stream().map(node -> node.getNode().getName().getShortDescription())
		.reduce((acc, item) -> acc + "<br /> " + item).get());
	sb.append("</td></tr>\n");
	sb.append("<tr><td>Utility node:</td><td>");
	sb.append(voiAnalyser.getUtilityNode().getNode().getName().getShortDescription());
	sb.append("</td></tr>\n");
	sb.append("<tr><td>Optimisation Type:</td><td>");
	sb.append((voiAnalyser.isMaximiseUtility()) ? "maximum" : "minimum");
	sb.append("</td></tr>\n");
	sb.append("</table>");

	/**************************************/
	/* Section: EMV */
	/**************************************/

	sb.append(
	        "<div style=\" margin: 10px 0 5px 0; width: 100%; border-bottom: 1px solid #000000;  \"><h4>Expected ");
	// Both the summary and this heading take their wording from the same isMaximiseUtility flag,
	// so the report labels the optimisation direction consistently.
	sb.append((voiAnalyser.isMaximiseUtility()) ? "Maximum" : "Minimum");
	sb.append(" Value &ndash; EMV</h4></div>\n");
	sb.append("<table width=\"90%\">");

	// The EMV table lists the decision node's states against the analyser's emvs values.
	sb.append(generateHtmlForNode(decisionNode));
	sb.append("</table>");

	/**************************************/
	/* Sections per uncertainty node */
	/**************************************/
	for (int uncertaintyNodeNumber = 0; uncertaintyNodeNumber < voiAnalyser.getUncertaintyNodes()
	        .size(); uncertaintyNodeNumber++) {

	    final NodeBNPair uncertaintyNode = voiAnalyser.getUncertaintyNodes().get(uncertaintyNodeNumber);

	    /**************************************/
	    /* Section: EV|PI */
	    /**************************************/

	    sb.append(
	            "<div style=\" margin: 10px 0 5px 0; width: 100%; border-bottom: 1px solid #000000;  \"><h4>Expected Value Given Perfect Information &ndash; EV|PI</h4></div>\n");
	    sb.append("<table width=\"90%\">");

	    // The evpi, evpiEquation, evppi and evppiEquation arrays are indexed by the same position
	    // as getUncertaintyNodes, so they must match that list in order and length.
	    sb.append(generateHtmlForUncertaintyNode(uncertaintyNodeNumber, decisionNode));
	    sb.append("<tr><td><h5 style=\"text-align: center; font-weight:normal\">");
	    // The equation text is inserted as raw HTML, so any markup it holds is rendered, not
	    // shown.
	    sb.append(voiAnalyser.evpiEquation[uncertaintyNodeNumber]);
	    sb.append("</td></tr>");
	    sb.append("<tr><td><h5 style=\"text-align: center;\">EV|PI = ");
	    sb.append(numberFormat.format(voiAnalyser.evpi[uncertaintyNodeNumber]));
	    sb.append("</td></tr>");
	    sb.append("</table>");

	    /**************************************/
	    /* Section: EVPPI */
	    /**************************************/
	    sb.append(
	            "<div style=\" margin: 10px 0 5px 0; width: 100%; border-bottom: 1px solid #000000;  \"><h4>Expected Value of (Partially) Perfect Information &ndash; EV(P)PI</h4></div>\n");
	    sb.append("<table width=\"90%\">");

	    sb.append(generateHtmlForEVPPI(uncertaintyNodeNumber));
	    sb.append("</table>");

	    sb.append("<br /><br />");
	}
	/**************************************/
	/* Section: Calculation time */
	/**************************************/
	sb.append("<div style=\" margin: 10px 0 5px 0; width: 100%; border-bottom: 1px solid #000000;  \"><h4>Calculation time</h4></div>\n");
	sb.append("<table width=\"90%\">");
	sb.append(generateHtmlForCalculationTime());
	sb.append("</table>");

	/**************************************/
	/** close things off */

	sb.append("</div>"); // container

	sb.append("</body></html>");
	return sb.toString();
    }

    /**
     * Generate the HTML for the node table - part of EMV section
     * 
     * @param nodeBNPair
     * @return html
     */
    private String generateHtmlForNode(final NodeBNPair nodeBNPair) {
	StringBuffer sb = new StringBuffer();

	// Heading in the form "utility | decision", naming the utility node and the given node.
	sb.append("<tr><td><h5>"
	        + utilityNode.getNode().getName().getShortDescription() + " | "
	        + nodeBNPair.getNode().getName().getShortDescription() + "</h5></td></tr>");

	sb.append("<tr>");
	sb.append("<td valign=\"top\">");
	sb.append("<div id=\"tablearea\">");

	// emvs is looked up by each decision state's id, not by its position.
	sb.append(generateTableHtml(nodeBNPair, voiAnalyser.emvs));

	sb.append("</div>");
	sb.append("</td></tr>");

	sb.append("<tr><td><h5 style=\"text-align: center;\">EMV = ");
	sb.append(numberFormat.format(voiAnalyser.emv));
	sb.append("</td></tr>");
	return sb.toString();

    }

    private String generateHtmlForUncertaintyNode(final int uncertaintyNodenumber,
            final NodeBNPair decisionNode) {
	StringBuffer sb = new StringBuffer();

	// Writes one heading, table and extreme-value line for each state of this uncertainty node.
	final NodeBNPair uncertaintyNode = voiAnalyser.getUncertaintyNodes().get(uncertaintyNodenumber);
	
	for (int i = 0; i < uncertaintyNode.getNode().getExtendedStates().size(); i++) {
	    final ExtendedState uncertaintyState = uncertaintyNode.getNode().getExtendedStateAtIndex(i);

	    sb.append("<tr><td><h5>"
		    + utilityNode.getNode().getName().getShortDescription() + " | "
		    + decisionNode.getNode().getName().getShortDescription() + ", "
		    + uncertaintyNode.getNode().getName().getShortDescription() + " = "
		    + uncertaintyState.getName().getShortDescription() + "</h5></td></tr>");

	    sb.append("<tr>");
	    sb.append("<td valign=\"top\">");
	    sb.append("<div id=\"tablearea\">");

	    // generate the table for this uncertainty scenario
	    sb.append(generateTableHtml(decisionNode, voiAnalyser.evpis[uncertaintyNodenumber].get(uncertaintyState.getId())));

	    sb.append("</div>");
	    sb.append("</td></tr>");

	    sb.append("<tr><td><h5 style=\"text-align: center;\">");
	    sb.append((voiAnalyser.isMaximiseUtility()) ? "Max" : "Min");
	    sb.append(" = ");
	    // Unlike evpis, evpiExtreme is indexed by the state's position i. Infinite extremes are
	    // shown as HTML infinity symbols instead of being passed to numberFormat.
	    if (voiAnalyser.evpiExtreme[uncertaintyNodenumber][i] == Double.POSITIVE_INFINITY) {
		sb.append("&infin;");

	    } else if (voiAnalyser.evpiExtreme[uncertaintyNodenumber][i] == Double.NEGATIVE_INFINITY) {
		sb.append("&ndash;&infin;");

	    } else {
		sb.append(numberFormat.format(voiAnalyser.evpiExtreme[uncertaintyNodenumber][i]));

	    }
	    sb.append("</td></tr>");
	    }
	
	return sb.toString();
    }

    private String generateTableHtml(final NodeBNPair nodeBNPair, final Map<Integer, Double> map) {
	StringBuffer sb = new StringBuffer();

	sb.append("<table cellspacing=\"0\" class=\"stats\">");

	/***************************************/
	/* column headers */

	sb.append("<thead>");
	// Two blank header cells sit above the node-name and state-name columns, so "Expected Value"
	// lines up with the value column.
	sb.append("<tr><td style=\"background-color:white\"></td><td style=\"background-color:white\"></td>");
	sb.append("<td class=\"hed\"><strong>Expected Value</strong></td>");
	sb.append("</tr>");
	sb.append("</thead>");

	/***************************************/
	/* node states looping rows */
	boolean sourceLabelUsed = false;
	for (int j = 0; j < nodeBNPair.getNode().getExtendedStates().size(); j++) {
	    ExtendedState state = nodeBNPair.getNode().getExtendedStateAtIndex(j);

	    sb.append("<tr>");

	    // The node name cell is written only on the first row and spans all state rows; with 3
	    // states, row one has 3 cells and rows two and three have 2.
	    if (!sourceLabelUsed) {
		sourceLabelUsed = true;
		sb.append("<td class=\"hed\" rowspan=\" " + nodeBNPair.getNode().getExtendedStates().size() + "\">"
		        + nodeBNPair.getNode().getName().getShortDescription() + "</td>");
	    }

	    sb.append("<td class=\"hed\"><strong>" + state.getName().getShortDescription() + "</strong></td>");

	    // The Double is unboxed, so every state id of the node must have an entry in the map, or a
	    // NullPointerException is thrown.
	    double value = map.get(state.getId());
	    // NaN and infinite values are shown as an em dash instead of a number.
	    if (!Double.isNaN(value) && !Double.isInfinite(value)) {
		sb.append("<td class=\"value\">" + numberFormat.format(value) + "</td>");

	    } else {
		sb.append("<td class=\"value\">&mdash;</td>");
	    }

	    sb.append("</tr>");
	}

	sb.append("</table>");
	return sb.toString();
    }

    /**
     * Adds the EV(P)PI equation text followed by the formatted value for the given uncertainty
     * node index.
     */
    private Object generateHtmlForEVPPI(final int uncertaintyNodeNumber) {
	StringBuffer sb = new StringBuffer();

	sb.append("<tr><td><h5 style=\"text-align: center; font-weight:normal\">");
	sb.append(voiAnalyser.evppiEquation[uncertaintyNodeNumber]);
	sb.append("</td></tr>");
	sb.append("<tr><td><h5 style=\"text-align: center;\">EV(P)PI = ");
	sb.append(numberFormat.format(voiAnalyser.evppi[uncertaintyNodeNumber]));
	sb.append("</td></tr>");

	return sb.toString();
    }

    /**
     * Prints the path to the logger. It returns false for a null path; otherwise it returns
     * File.canWrite, which is also false when the file does not exist yet.
     */
    private boolean checkOutputPath() {
	Logger.out().println(outputFile);
	if (outputFile == null)
	    return false;
	else {
	    return outputFile.canWrite();
	}

    }

    private Object generateHtmlForCalculationTime() {
	StringBuffer sb = new StringBuffer();
	sb.append("<tr>");
	sb.append("<td valign=\"top\">");
	sb.append("<div id=\"tablearea\">");

	sb.append("<table cellspacing=\"0\" class=\"stats\">");
	sb.append("<tr>");
	sb.append("<td class=\"hed\">Start time</td>");
	sb.append("<td class=\"value\">").append(voiAnalyser.startTime.format(dateTimeFormatter)).append("</td>");
	sb.append("</tr>");
	sb.append("<tr>");
	sb.append("<td class=\"hed\">End time</td>");
	sb.append("<td class=\"value\">").append(voiAnalyser.endTime.format(dateTimeFormatter)).append("</td>");
	sb.append("</tr>");
	sb.append("<tr>");
	// The span is measured between the analyser's start and end times, which must both be set
	// before the report is generated.
	Duration duration = Duration.between(voiAnalyser.startTime, voiAnalyser.endTime);
	sb.append("<td class=\"hed\">Duration [h:m:s]</td>");
	// Splits whole seconds into hours, minutes and seconds, e.g. 3725 s gives 1:02:05. Hours are
	// not wrapped at 24, and fractions of a second are dropped.
	sb.append("<td class=\"value\">").append(String.format("%d:%02d:%02d", duration.getSeconds() / 3600,
	        (duration.getSeconds() % 3600) / 60, (duration.getSeconds() % 60))).append("</td>");
	sb.append("</tr>");

	sb.append("<tr>");
	sb.append("<td class=\"hed\">Duration [s]</td>");
	// The total in whole seconds, padded to at least two digits, so 7 s prints as 07.
	sb.append("<td class=\"value\">").append(String.format("%02d", duration.getSeconds())).append("</td>");
	sb.append("</tr>");

	sb.append("</table>");

	sb.append("</div>");
	sb.append("</td></tr>");

	return sb.toString();
    }

}

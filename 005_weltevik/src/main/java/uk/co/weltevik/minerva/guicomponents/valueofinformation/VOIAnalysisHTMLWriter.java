/*
 * Builds a self-contained HTML report of a value of information analysis and writes it to a file.
 * writeHTML stores the analyser, its decision and utility node pairs and the target file in
 * fields, then generateHtml assembles the page: an inlined stylesheet, a summary table, the EMV
 * table for the decision node, an EV|PI and an EV(P)PI section for each uncertainty node, and a
 * timing table. The section helpers read those fields and the analyser's public arrays and maps,
 * so writeHTML must set them before any helper runs. Every number passes through the one
 * NumberFormat configured in the constructor.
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
 * Writes the HTML details of a value of information analysis to an output file.
 */
public class VOIAnalysisHTMLWriter
{

	/**
	 * Field initialisers run before this body, so the formatter already exists here; it is set to
	 * print no grouping separators and at most three decimals with trailing zeros dropped, e.g.
	 * 1234.56789 prints as 1234.568 and 2.0 as 2.
	 */
	public VOIAnalysisHTMLWriter()
	{
		int decPlaces = 3;

		numberFormat.setGroupingUsed(false);
		numberFormat.setMaximumFractionDigits(decPlaces);
		numberFormat.setMinimumFractionDigits(0);
	}

	/**
	 * The root directory used by Minerva.
	 */
	final static String APPLICATION_DIRECTORY = uk.co.weltevik.minerva.util.Config.getDirectoryHomeValsaFen();

	/**
	 * The output directory used by Minerva.
	 */
	final static String VOI_OUTPUT_FILES_DIRECTORY = uk.co.weltevik.minerva.util.Config.getDirectoryHomeValsaFen() + System.getProperty("file.separator") + "VOI Analysis";

	/**
	 * The file to use to output VOI analysis.
	 */
	private File outputFile;

	/**
	 * The value of information analyser to be written as HTML.
	 */
	private VOIAnalyser voiAnalyser;

	/**
	 * The decision node pair.
	 */
	private NodeBNPair decisionNode;

	/**
	 * The utility node pair.
	 */
	private NodeBNPair utilityNode;

	/**
	 * Uses the default locale, so the decimal separator in the report follows the platform's
	 * locale.
	 */
	NumberFormat numberFormat = NumberFormat.getInstance();

	/**
	 * Formats the analysis start and end times in the calculation time table.
	 */
	DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * FileWriter without an append flag truncates any existing file, and the file is opened before
	 * the page is generated, so an exception from generateHtml leaves it empty. Returns true on
	 * every normal exit; failures surface only as IOException.
	 */
	public boolean writeHTML(VOIAnalyser voiAnalyser, File outputFile) throws IOException
	{
		// These assignments must come before generateHtml, because its helpers read the node pairs
		// and the analyser from these fields rather than from parameters.
		this.voiAnalyser = voiAnalyser;
		this.decisionNode = voiAnalyser.getDecisionNode();
		this.utilityNode = voiAnalyser.getUtilityNode();
		this.outputFile = outputFile;

		//Write output to the output file
		try (BufferedWriter out = new BufferedWriter(new FileWriter(outputFile)))
		{
			out.write(generateHtml());
		}

		return true;

	}

	private String generateHtml() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		String desc = "Value of Information Analysis";
		sb.append("<html><head><title>");
		sb.append(desc);

		StringBuilder contents = new StringBuilder();

		// The resource is resolved relative to the package of VOIAnalyser, so style.css has to sit
		// beside that class on the classpath.
		try (InputStream is = VOIAnalyser.class.getResourceAsStream("style.css");
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader input = new BufferedReader(isr))
		{
			//Append the CSS file to the end of the header
			String line = null;
			while (( line = input.readLine()) != null)
			{
				contents.append(line);
				// readLine strips line terminators, so one is added back to keep the CSS lines
				// separate.
				contents.append (System.getProperty ("line.separator"));
			}
		}

		// Embedding the stylesheet in the head lets the saved file display correctly without any
		// external file.
		sb.append("</title><style type=\"text/css\">" + contents.toString() + "</style></head><body>");

		sb.append("<div id=\"container\">");
		sb.append("<div style=\"text-align: center; width: 100%;  \"><h2>");
		sb.append(desc);

		sb.append("</h2></div>\n");

		sb.append("<table cellspacing=\"0\" class=\"summary\">");
		sb.append("<tr><td>Decision node:</td><td>");
		sb.append(voiAnalyser.getDecisionNode().getNode().getName().getShortDescription());
		sb.append("</td></tr>\n");
		sb.append("<tr><td>Uncertainty nodes:</td><td>");
		// Joins the uncertainty node names with line breaks; at least one uncertainty node is
		// required, since get() throws NoSuchElementException on an empty stream.
		sb.append(voiAnalyser.getUncertaintyNodes().stream().
				map(e -> e.getNode().getName().getShortDescription())
				.reduce((acc, item) -> acc + "<br /> " + item).get());
		sb.append("</td></tr>\n");
		sb.append("<tr><td>Utility node:</td><td>");
		sb.append(voiAnalyser.getUtilityNode().getNode().getName().getShortDescription());
		sb.append("</td></tr>\n");
		sb.append("<tr><td>Optimisation Type:</td><td>");
		sb.append(voiAnalyser.isMaximiseUtility() ? "maximum" : "minimum");
		sb.append("</td></tr>\n");
		sb.append("</table>");

		/*
		 * Report the EMVs 
		 */
		sb.append("<div style=\" margin: 10px 0 5px 0; width: 100%; border-bottom: 1px solid #000000;  \"><h4>Expected ");
		sb.append(voiAnalyser.isMaximiseUtility() ? "Maximum" : "Minimum");
		sb.append(" Value &ndash; EMV</h4></div>\n");
		sb.append("<table width=\"90%\">");
		// The decision node table is filled from the analyser's emvs map, which is keyed by
		// decision state id.
		sb.append(generateHtmlForNode(decisionNode));
		sb.append("</table>");

		/*
		 * Iterate over uncertainty nodes
		 */
		for (int uncertaintyNodeNumber = 0; uncertaintyNodeNumber < voiAnalyser.getUncertaintyNodes().size(); uncertaintyNodeNumber++)
		{
			// The loop index also selects the matching entry in evpiEquation, evpi, evpis,
			// evpiExtreme and evppi, so those are taken to be parallel to the order of
			// getUncertaintyNodes().
			NodeBNPair uncertaintyNode = voiAnalyser.getUncertaintyNodes().get(uncertaintyNodeNumber);

			/*
			 * Report the EMV | X=x
			 */
			sb.append("<div style=\" margin: 10px 0 5px 0; width: 100%; border-bottom: 1px solid #000000;  \"><h4>Expected Value Given Perfect Information &ndash; EV|PI</h4></div>\n");
			sb.append("<table width=\"90%\">");
			sb.append(generateHtmlForUncertaintyNode(uncertaintyNodeNumber, decisionNode));
			sb.append("<tr><td><h5 style=\"text-align: center; font-weight:normal\">");
			// The equation text is appended as is, so any markup it contains is rendered as HTML.
			sb.append(voiAnalyser.evpiEquation[uncertaintyNodeNumber]);
			sb.append("</td></tr>");			
			sb.append("<tr><td><h5 style=\"text-align: center;\">EV|PI = ");
			sb.append(numberFormat.format(voiAnalyser.evpi[uncertaintyNodeNumber]));			
			sb.append("</td></tr>");
			sb.append("</table>");

			/*
			 * EVPPI
			 */
			sb.append("<div style=\" margin: 10px 0 5px 0; width: 100%; border-bottom: 1px solid #000000;  \"><h4>Expected Value of (Partially) Perfect Information &ndash; EV(P)PI</h4></div>\n");
			sb.append("<table width=\"90%\">");
			sb.append(generateHtmlForEVPPI(uncertaintyNodeNumber));
			
			/*
			 * End table
			 */
			sb.append("</table>");

			/*
			 * Add spacing between uncertainty nodes
			 */
			sb.append("<br /><br />");
		}

		/*
		 * Report the calculation time
		 */
		sb.append("<div style=\" margin: 10px 0 5px 0; width: 100%; border-bottom: 1px solid #000000;  \"><h4>Calculation time</h4></div>\n");
		sb.append("<table width=\"90%\">");
		sb.append(generateHtmlForCalculationTime());
		sb.append("</table>");
		
		sb.append("</div>");
		sb.append("</body></html>");
		return sb.toString();
	}

	/**
	 * Emits a heading of the form "utility | node", the expected value table for the node's
	 * states, and the overall EMV beneath it.
	 */
	private String generateHtmlForNode(NodeBNPair nodeBNPair)
	{
		StringBuffer sb = new StringBuffer();
		/*
		 * Header
		 */
		sb.append("<tr><td><h5>" + utilityNode.getNode().getName().getShortDescription() + " | " +
				nodeBNPair.getNode().getName().getShortDescription() + "</h5></td></tr>");
		sb.append("<tr>");
		sb.append("<td valign=\"top\">");
		sb.append("<div id=\"tablearea\">");
		sb.append(generateTableHtml(nodeBNPair,voiAnalyser.emvs));
		sb.append("</div>");
		sb.append("</td></tr>");
		sb.append("<tr><td><h5 style=\"text-align: center;\">EMV = ");
		sb.append(numberFormat.format(voiAnalyser.emv));			
		sb.append("</td></tr>");
		
		return sb.toString();
	}
	
	/**
	 * For each state of the uncertainty node, shows the decision node's expected values given that
	 * state. evpis[n] maps an uncertainty state id to a map of decision state id to value, while
	 * evpiExtreme[n] is indexed by the state's position i, not its id.
	 */
	private String generateHtmlForUncertaintyNode(int uncertaintyNodenumber, NodeBNPair decisionNode)
	{
		StringBuffer sb = new StringBuffer();

		NodeBNPair uncertaintyNode = voiAnalyser.getUncertaintyNodes().get(uncertaintyNodenumber);

		/*
		 * Iterate over uncertainty nodes' states
		 */
		for (int i = 0; i < uncertaintyNode.getNode().getExtendedStates().size(); i++)
		{
			ExtendedState uncertaintyState = uncertaintyNode.getNode().getExtendedStateAtIndex(i);

			sb.append("<tr><td><h5>" + utilityNode.getNode().getName().getShortDescription() + " | " +
					decisionNode.getNode().getName().getShortDescription() + ", " +
					uncertaintyNode.getNode().getName().getShortDescription() + " = " +
					uncertaintyState.getName().getShortDescription() + "</h5></td></tr>"
					);
			sb.append("<tr>");
			sb.append("<td valign=\"top\">");
			sb.append("<div id=\"tablearea\">");
			sb.append(generateTableHtml(decisionNode, voiAnalyser.evpis[uncertaintyNodenumber].get(uncertaintyState.getId())));
			sb.append("</div>");
			sb.append("</td></tr>");
			sb.append("<tr><td><h5 style=\"text-align: center;\">");
			sb.append(voiAnalyser.isMaximiseUtility() ? "Max" : "Min");
			sb.append(" = ");
			// Infinite extremes are written as HTML entities so that the formatter's own infinity
			// symbol is never used.
			if (voiAnalyser.evpiExtreme[uncertaintyNodenumber][i] == Double.POSITIVE_INFINITY)
			{
				sb.append("&infin;");
			}
			else if (voiAnalyser.evpiExtreme[uncertaintyNodenumber][i] == Double.NEGATIVE_INFINITY)
			{
				sb.append("&ndash;&infin;");
			}
			else
			{
				sb.append(numberFormat.format(voiAnalyser.evpiExtreme[uncertaintyNodenumber][i]));			
			}
			sb.append("</td></tr>");
		}

		return sb.toString();
	}

	/**
	 * Builds one row per state of the node. Only the first row carries the node name cell, with a
	 * rowspan equal to the state count, so for three states the first row has three cells and the
	 * next two have two.
	 */
	private String generateTableHtml(NodeBNPair nodeBNPair, Map<Integer,Double> map)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<table cellspacing=\"0\" class=\"stats\">");

		/*
		 * Header
		 */
		sb.append("<thead>");
		sb.append("<tr><td style=\"background-color:white\"></td><td style=\"background-color:white\"></td>");
		sb.append("<td class=\"hed\"><strong>Expected Value</strong></td>");
		sb.append("</tr>");
		sb.append("</thead>");


		boolean sourceLabelUsed = false;

		/*
		 * Each row represents a different state of the node
		 */
		for (int j=0; j<nodeBNPair.getNode().getExtendedStates().size(); j++)
		{
			ExtendedState state = nodeBNPair.getNode().getExtendedStateAtIndex(j);
			sb.append("<tr>");

			if (!sourceLabelUsed)
			{
				sourceLabelUsed = true;
				sb.append("<td class=\"hed\" rowspan=\" " + nodeBNPair.getNode().getExtendedStates().size() + "\">"
						+ nodeBNPair.getNode().getName().getShortDescription() + "</td>");
			}

			sb.append("<td class=\"hed\"><strong>" + state.getName().getShortDescription() + "</strong></td>");
			// The map must hold an entry for every state id of the node, because unboxing a
			// missing value throws NullPointerException.
			double value = map.get(state.getId());
			// NaN or infinite values are shown as an em dash rather than a number.
			if (Double.isNaN(value) || Double.isInfinite(value))
			{
				sb.append("<td class=\"value\">&mdash;</td>");

			}
			else
			{
				sb.append("<td class=\"value\">" + numberFormat.format(value) + "</td>");
			}

			sb.append("</tr>");
		}

		/*
		 * Footer
		 */
		sb.append("</table>");

		return sb.toString();
	}

	/**
	 * Shows the EV(P)PI equation text for this uncertainty node followed by its formatted value.
	 */
	private Object generateHtmlForEVPPI(int uncertaintyNodeNumber)
	{
		StringBuffer sb = new StringBuffer();
		
		/*
		 * EVPPI calculation
		 */
		sb.append("<tr><td><h5 style=\"text-align: center; font-weight:normal\">");
		sb.append(voiAnalyser.evppiEquation[uncertaintyNodeNumber]);
		sb.append("</td></tr>");			
		/*
		 * EVPPI value
		 */
		sb.append("<tr><td><h5 style=\"text-align: center;\">EV(P)PI = ");
		sb.append(numberFormat.format(voiAnalyser.evppi[uncertaintyNodeNumber]));			
		sb.append("</td></tr>");
		
		return sb.toString();
	}

	/**
	 * Returns true if we can write to the outputFile.
	 * 
	 * @return True if can write to file
	 */
	private boolean checkOutputPath()
	{
		Logger.out().println(outputFile);

		if (outputFile == null)
		{
			return false;
		}

		return outputFile.canWrite();
	}
	
	private Object generateHtmlForCalculationTime()
	{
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
		// The duration is measured between the analyser's recorded start and end times, so both
		// must have been set when the analysis ran.
		Duration duration = Duration.between(voiAnalyser.startTime, voiAnalyser.endTime);
		sb.append("<tr>");
		sb.append("<td class=\"hed\">Duration [h:m:s]</td>");
		// The total seconds are split into hours, minutes and seconds; e.g. 3725 s gives 3725/3600
		// = 1, (3725%3600)/60 = 2 and 3725%60 = 5, printed as 1:02:05.
		sb.append("<td class=\"value\">").append(String.format("%d:%02d:%02d", duration.getSeconds()/3600,
													(duration.getSeconds()%3600)/60,
													(duration.getSeconds()%60))).append("</td>");
		sb.append("</tr>");
		sb.append("<tr>");
		sb.append("<td class=\"hed\">Duration [s]</td>");
		// %02d only pads to at least two digits, so 7 prints as 07 while 3725 prints in full.
		sb.append("<td class=\"value\">").append(String.format("%02d", duration.getSeconds())).append("</td>");
		sb.append("</tr>");
		sb.append("</table>");
		sb.append("</div>");
		sb.append("</td></tr>");
				
		return sb.toString();
	}
}

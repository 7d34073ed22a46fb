/*
 * Builds one HTML report string from a Model: a left column indexes the metadata tree as anchor
 * links, and a right column gives each metadata item a row listing its connected questionnaires,
 * with one answer per connected scenario for each question. generateHTMLString sets up the report
 * folders and relative paths, then calls createMetaDataIndex and createMetaDataItemContents. For
 * each item, the contents pass stores that item's questionnaire, scenario and network lists in
 * fields, and createQuestionnaireTable and getAnswers then read those fields. Answers come from
 * the first scenario observation whose network and node ids match the question's.
 */
package uk.co.weltevik.minervaapps.util;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNotFoundException;
import uk.co.weltevik.minerva.model.metadata.MetaData;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.model.questionnaire.Answer;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.questionnaire.Questionnaire;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.ObservationNotDirectException;
import uk.co.weltevik.minerva.model.scenario.ObservationNotInitialisedException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.ReportGenerator;
import uk.co.weltevik.minerva.util.model.DataPoint;

/**
 * Builds the report as a string and keeps the per-call state in instance fields, so concurrent
 * calls on one instance would overwrite each other's values.
 */
public class MinervaReportGenerator2 extends ReportGenerator {
	static int counter = 0;
	private Model model = null;

	private String appName = "DEFAULT_APP_NAME";

	private String title = "DEFAULT_TITLE";

	private String filename = "default_index.html";

	protected static final String INDEX_NAME = "index";

	private String absoluteImageDir = "ABSOLUTE_IMAGE_DIR_NOT_DEFINED";

	private String relativeImageDir = "RELATIVE_IMAGE_DIR_NOT_DEFINED";

	/**
	 * Holds the report being assembled; generateHTMLString clears it at the start of every call.
	 */
	private String totalHTML = "";

	/**
	 * These three lists belong to the metadata item currently being rendered and are replaced for
	 * each item in createMetaDataItemContents.
	 */
	private List extendedbns = null;

	private List questionnaires = null;

	private List scenarios = null;

	/**
	 * 
	 * @param model
	 *            the model to generate the report from
	 */
	public MinervaReportGenerator2(Model model) {
		this.model = model;
	}

	/**
	 * Stores the three arguments in fields, creates the report folders, and returns the complete
	 * HTML. Any lookup exception thrown while filling in answers propagates out of this method.
	 */
	public String generateHTMLString(String appName, String title,
			String filename) throws ExtendedBNNotFoundException,
			ExtendedNodeNotFoundException, ObservationNotDirectException,
			ObservationNotInitialisedException, ExtendedStateNotFoundException {
		this.appName = appName;
		this.title = title;
		this.filename = filename;

		// create a folder structure to hold the report, and return the image
		// folder
		File resourceFile = getResourceFile();
		absoluteImageDir = FileHandler.createReportDirStructure(resourceFile,
				filename)
				+ "images" + File.separator;

		// create relative resource folder paths - report name with "_files" as
		// extension
		String relFileName = FileHandler.getFileName(filename);
		// Paths here are relative to the report file, so a report named "report.html" would get a
		// "report_files" folder holding "images" and "css", as the comment above describes.
		String relativeResourceDir = FileHandler.removeFileExtension(relFileName)
				+ "_files" + File.separator;
		relativeImageDir = relativeResourceDir + "images" + File.separator;
		String relativeCSSDir = relativeResourceDir + "css" + File.separator;

		// start the HTML document
		totalHTML = "";
		totalHTML = totalHTML + "<HTML><HEAD>";
		totalHTML = totalHTML + "<TITLE>" + appName + " generated report"
				+ "</TITLE>";
		totalHTML = totalHTML + "</HEAD>";
		totalHTML = totalHTML + "<BODY>";
		totalHTML = totalHTML
				+ "<link rel=stylesheet type=\"text/css\" href=\""
				+ relativeCSSDir + "webstyle.css" + "\">";

		// Lets add the title of the HTML document
		totalHTML = totalHTML + "<H2>" + title + "</H2>";

		// table of contents on the left, contents on the right
		String contentsTable = createMetaDataIndex(model.getMetaData());
		// getAllMetaDataItems supplies an Iterator over every item, and it is consumed once by the
		// contents builder.
		String maintext = createMetaDataItemContents(model.getMetaData()
				.getAllMetaDataItems());
		int percentForTable = 20;
		// The index column gets 20 percent of the width and the contents get the remaining 80
		// percent.
		int remainderOfScreen = 100 - percentForTable;
		totalHTML = totalHTML
				+ "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\"><tr><td width=\""
				+ percentForTable
				+ "%\"><table border=\"0\" cellpadding=\"10\" cellspacing=\"0\" width=\"100%\" height=\"100%\" bordercolor=\"#000000\" bgcolor=\"#CCCCCC\"><tr><td width=\"100%\">"
				+ contentsTable
				+ "</td></tr></table></td><td width=\""
				+ remainderOfScreen + "%\">" + maintext + "</td></tr></table>";

		totalHTML = totalHTML + "</BODY></HTML>";

		return totalHTML;

	}

	private String createMetaDataIndex(MetaData metaData) {
		String htmlCode = "<H5>";
		MetaDataItem mditem = metaData.getRootMetaDataItem();
		// The whole recursive index, starting from the root item, is wrapped in a single H5
		// element.
		htmlCode += (createMetaDataItemIndex(mditem) + "</H5>");
		return htmlCode;
	}

	/**
	 * Walks the tree depth first: each item emits a list entry linking to "#" plus its short
	 * description, which matches the anchor that createMetaDataItemContents names with the same
	 * text. Nested UL tags are emitted only when the item has children, so a leaf adds no empty
	 * list.
	 */
	private String createMetaDataItemIndex(MetaDataItem mditem) {
		String htmlC = "";

		htmlC = htmlC
				+ ("<LI>"
						+ LinkHREF("#" + mditem.getName().getShortDescription(),
								mditem.getName().getShortDescription()) + "</LI>")
				+ ("<BR>");

		List childMetaDataItems = mditem.getChildren();
		if (childMetaDataItems.size() > 0) {
			htmlC += "<UL>";
			for (int i = 0; i < childMetaDataItems.size(); i++) {
				MetaDataItem metaDataItem = (MetaDataItem) childMetaDataItems
						.get(i);

				htmlC += createMetaDataItemIndex(metaDataItem);
			}
			htmlC += "</UL>";
		}

		return htmlC;
	}

	private String createMetaDataItemContents(Iterator metadataitems)
			throws ExtendedBNNotFoundException,
			ExtendedNodeNotFoundException, ObservationNotDirectException,
			ObservationNotInitialisedException, ExtendedStateNotFoundException {

		String html = "<table border=\"0\" cellpadding=\"2\" cellspacing=\"20\" width=\"100%\">";

		// Each metadata item becomes one table row, in the order the iterator returns them.
		while (metadataitems.hasNext()) {
			MetaDataItem metaDataItem = (MetaDataItem) metadataitems.next();

			html = html + "        <tr>";
			html = html
					+ "          <td width=\"50%\" bgcolor=\"#808080\"><font color=\"#FFFFFF\" size=\"3\"><b><u><span style=\"font-variant: small-caps\">"
					+ LinkName(metaDataItem.getName().getShortDescription(),
							metaDataItem.getName().getShortDescription())
					+ "</span></u></b></font>";

			// These fields must be set before createQuestionnaireTable runs, because it and
			// getAnswers read them rather than taking parameters.
			this.questionnaires = metaDataItem.getConnQuestionnaireList()
					.getQuestionnaires();
			this.scenarios = metaDataItem.getConnScenarioList().getScenarios();
			this.extendedbns = metaDataItem.getConnExtendedBNList()
					.getExtendedBNs();
			html = html + createQuestionnaireTable();
			html = html + "          </td>";
			html = html + "        </tr>";
		}
		html = html + "</table>";
		return html;
	}

	/**
	 * The first row holds the question text and all the answers in one cell, joined with ", ". For
	 * example, ["Yes","No","Maybe"] gives "Yes, No, Maybe", and an empty array gives an empty
	 * cell.
	 */
	private static String createQuestionTable(Question question, String[] answers) {
		String html = "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">";
		html = html + "      <tr>";
		html = html + "           <td width=\"80%\">"
				+ question.getName().getShortDescription() + "</td>";
		String combinedAnswers = "";
		for (int i = 0; i < answers.length; i++) {
			String answer = answers[i];
			combinedAnswers = combinedAnswers + answer;
			if (i < answers.length - 1) {
				combinedAnswers = combinedAnswers + ", ";
			}
		}
		html = html + "           <td><i>" + combinedAnswers + "</i></td>";
		html = html + "      </tr>";
		html = html + "      <tr>";
		html = html
				+ "           <td width=\"80%\"><font size=\"1\">"
				+ question.getName().getLongDescription()
				+ "</font></td>";
		// Adds one blank cell per scenario answer under the long description.
		for (int i = 0; i < answers.length; i++) {
			String answer = answers[i];
			html = html + "           <td>&nbsp;</td>";
		}
		html = html + "      </tr>";
		html = html + "      <tr>";

		html = html + "           <td width=\"80%\">"
				+ getPossibleAnswerString(question) + "</td>";
		for (int i = 0; i < answers.length; i++) {
			String answer = answers[i];
			html = html + "           <td>&nbsp;</td>";
		}
		html = html + "      </tr>";
		html = html + "      </table>";
		return html;
	}

	/**
	 * Returns an empty string for any answering mode other than 1. For mode 1 it builds a
	 * sub-table with a heading, and each answer's row holds a marker, its short name and its long
	 * description.
	 */
	private static String getPossibleAnswerString(Question question) {
		String html = "";
		int answerType = question.getRecommendedAnsweringMode();
		// the possible answers are only listed for answering mode 1
		if (answerType == 1) {
			html = "<p>&nbsp;</p><p><font size=\"2\"><u>Answers</u></font></p>";
			html = html
					+ "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">";

			List answers = question.getAnswers();
			for (int i = 0; i < answers.size(); i++) {
				Answer answer = (Answer) answers.get(i);

				html = html + "<tr>";
				html = html + "  <td width=\"2%\">o</td>";
				html = html
						+ "  <td width=\"28%\"><b><span style=\"font-variant: small-caps\"><font size=\"2\">"
						+ answer.getName().getShortDescription()
						+ "</font></span></b></td>";
				html = html + "  <td width=\"70%\"><font size=\"1\">"
						+ answer.getName().getLongDescription() + "</font></td>";
				html = html + "</tr>";
			}

			html = html + "</table>";
		}

		return html;
	}

	/**
	 * Reads the questionnaires field set for the current metadata item. Each questionnaire becomes
	 * a row containing a bordered table with one row per question.
	 */
	private String createQuestionnaireTable()
			throws ExtendedBNNotFoundException,
			ExtendedNodeNotFoundException, ObservationNotDirectException,
			ObservationNotInitialisedException, ExtendedStateNotFoundException {
		String html = "<table border=\"0\" cellpadding=\"2\" cellspacing=\"5\" width=\"100%\">";
		for (int i = 0; i < questionnaires.size(); i++) {
			Questionnaire questionnaire = (Questionnaire) questionnaires.get(i);

			html = html + "       <tr>";
			html = html
					+ "          <td width=\"82%\" bgcolor=\"#FFFFFF\"><b>"
					+ questionnaire.getName().getShortDescription() + "</b>";

			html = html
					+ "            <table border=\"1\" cellpadding=\"2\" cellspacing=\"5\" width=\"100%\">";

			List questions = questionnaire.getQuestions();
			for (int j = 0; j < questions.size(); j++) {
				Question question = (Question) questions.get(j);
				// Answers are fetched per question and line up with the scenarios list, one entry
				// per scenario.
				String[] answers = getAnswers(question);

				html = html + "           <tr>";
				html = html
						+ "              <td width=\"83%\" bgcolor=\"#C0C0C0\">";

				// create the question table
				html = html + createQuestionTable(question, answers);

				html = html + "              </td>";
				html = html + "            </tr>";

			}

			html = html + "            </table>";
			html = html + "          </td>";
			html = html + "        </tr>";

		}
		html = html + "</table>";

		return html;
	}

	/**
	 * Returns one answer per scenario, taken from the scenario's observation
	 * on the node connected to the question.
	 */
	private String[] getAnswers(Question question) throws ExtendedBNNotFoundException, ExtendedNodeNotFoundException, ObservationNotDirectException, ObservationNotInitialisedException, ExtendedStateNotFoundException {
		int connEBNId = question.getConnExtendedBNId();
		int connENodeId = question.getConnExtendedNodeId();
		ExtendedBN ebn = null;
		ExtendedNode enode = null;
		// Any exception from the lookups is caught, including a null network or node causing a
		// failure on the next call. The stack trace is logged and every scenario gets the same
		// placeholder text, so the report is still produced.
		try {
			ebn = model.getExtendedBNList().getExtendedBN(connEBNId);
			enode = ebn.getExtendedNode(connENodeId);
		} catch (Exception e) {
			// a problem getting the network, so just output a failed answer
			e.printStackTrace(Logger.err());
			String[] answers = new String[scenarios.size()];
			for (int i = 0; i < answers.length; i++) {
				answers[i] = "No Connected BN/Node";
			}
			return answers;
		}
		String[] answers = new String[scenarios.size()];
		for (int i = 0; i < answers.length; i++) {
			Scenario scenario = (Scenario) scenarios.get(i);
			List observations = scenario.getObservations();

			// The placeholder remains if no observation in the scenario matches the question's
			// network and node.
			String answer = " - ";

			for (int j = 0; j < observations.size(); j++) {
				Observation observation = (Observation) observations.get(j);
				int obExtendedBNId = observation.getConnExtendedBNId();
				int obExtendedNodeId = observation.getConnExtendedNodeId();
				// Both the network id and the node id must equal the question's ids for an
				// observation to count.
				if (obExtendedBNId != connEBNId
						|| obExtendedNodeId != connENodeId) {
					// this obs does not match our node, so check next one
					continue;
				}

				// For a direct observation with numeric mapping, the user-entered text is shown as
				// given. Otherwise the stored value is used as an index into the node's state
				// list, so an index of 1 shows the second state's short description.
				if (observation.isDirectObservation()) {
					if (observation.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_NUMERIC){
						answer = observation.getUserEnteredAnswer();
					}
					else {
					int estateIndex = observation.getDirectObservation();
					answer = ((ExtendedState) enode.getExtendedStates()
							.get(estateIndex)).getName().getShortDescription();
					}
				} else {
					// An indirect observation is rendered from its data set. If the set has no
					// points, or the mapping is numeric, the user-entered text is used instead.
					List dataPoints = observation.getDataSet().getDataPoints();
					answer = "";
					if (dataPoints.size() == 0 || observation
							.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_NUMERIC) {
						answer = observation.getUserEnteredAnswer();
					} else {
						// Each data point looks up a state by its connected object id, not by list
						// index, and adds "state = value". Points are separated by a comma with no
						// space, so two points give "Low = 0.3,High = 0.7".
						for (int k = 0; k < dataPoints.size(); k++) {
							DataPoint dp = (DataPoint) dataPoints.get(k);
							ExtendedState es = enode
									.getExtendedState(dp.getConnObjectId());
							answer = answer
									+ es.getName().getShortDescription();
							answer = answer + " = ";
							answer = answer + dp.getValue();
							if (k != dataPoints.size() - 1) {
								answer = answer + ",";
							}
						}
					}
				}
				// Stops at the first matching observation, so any later matches in the same
				// scenario are ignored.
				break;
			}
			answers[i] = answer;

		}

		return answers;
	}

}

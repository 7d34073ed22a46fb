/*
 * Builds HTML fragments as plain strings for reports about questionnaires and the answers that
 * scenarios hold for them. Tag constants are concatenated around names and descriptions taken from
 * NameDescription objects. generateQuestionnaireHTML walks the questions, hands each question's
 * text to generateNameDescriptionHTML and its per-scenario answers to generateQuestionAnswersHTML,
 * and may append attachments from an HTMLResourceBundle. Other helpers build anchors, a link that
 * opens a popup window through JavaScript, and locate the stylesheet resource. No state is kept
 * between calls.
 */
package uk.co.weltevik.minerva.util.io;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.questionnaire.Answer;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.questionnaire.Questionnaire;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireException;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.ObservationNotFoundException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.NameDescription;

/**
 * Generates HTML report fragments.
 *
 */
public class ReportGenerator {

    protected static final String HTML_S = "<HTML>";
    protected static final String HTML_E = "</HTML>";
    protected static final String HEAD_S = "<HEAD>";
    protected static final String HEAD_E = "</HEAD>";
    protected static final String BODY_S = "<BODY>";
    protected static final String BODY_E = "</BODY>";
    protected static final String TITLE_S = "<TITLE>";
    protected static final String TITLE_E = "</TITLE>";
    protected static final String BOLD_S = "<B>";
    protected static final String BOLD_E = "</B>";
    protected static final String ITALIC_S = "<I>";
    protected static final String ITALIC_E = "</I>";
    protected static final String H6_S = "<H6>";
    protected static final String H6_E = "</H6>";
    protected static final String H5_S = "<H5>";
    protected static final String H5_E = "</H5>";
    protected static final String H4_S = "<H4>";
    protected static final String H4_E = "</H4>";
    protected static final String H3_S = "<H3>";
    protected static final String H3_E = "</H3>";
    protected static final String H2_S = "<H2>";
    protected static final String H2_E = "</H2>";
    protected static final String H1_S = "<H1>";
    protected static final String H1_E = "</H1>";
    protected static final String LINE_BREAK = "<BR>";
    protected static final String LINE = "<HR/>";
    protected static final String UNORDERED_LIST_S = "<UL>";
    protected static final String UNORDERED_LIST_E = "</UL>";
    protected static final String ORDERED_LIST_S = "<OL>";
    protected static final String ORDERED_LIST_E = "</OL>";
    protected static final String LIST_ITEM = "<LI>";
    protected static final String LIST_ITEM_E = "</LI>";
    /**
     * CSS_S and CSS_E wrap a stylesheet path: CSS_S + "webstyle.css" + CSS_E gives <link
     * rel=stylesheet type="text/css" href="webstyle.css">.
     */
    protected static final String CSS_S = "<link rel=stylesheet type=\"text/css\" href=\"";
    protected static final String CSS_E = "\">";
    
    /**
     * Starts with a space and ends with the closing >, so it is meant to follow an open <a
     * href="..." attribute and make the link open in a new window.
     */
    protected static final String HYPERLINK_NEWWINDOW_E = " target=\"_blank\">";
    ///////////
    // HTML (links)
    ///////////

    public static final String LinkName(String name, String display){
        // Makes a named anchor that a link can jump to. For example, LinkName("q1", "Q1") gives <a
        // name="q1">Q1</a>, and LinkHREF("#q1", "go") links to it. Both arguments are inserted
        // verbatim.
        return "<a name=\"" + name + "\">" + display +"</a>";
    }

    public static final String LinkHREF(String name, String display){
        return "<a href=\"" + name + "\">" + display +"</a>";
    }

    /**
     * Lists the questions of a questionnaire with their possible answers.
     */
    private static String generateHTML(Questionnaire questionnaire) {

        // Accumulated by repeated string concatenation; each += makes a new String.
        String html = "";
        html += (LINE_BREAK + H2_S + questionnaire.getName().getShortDescription() + " questionnaire" + H2_E);

        html += questionnaire.getName().getLongDescription();

        List questions = questionnaire.getQuestions();
        html += UNORDERED_LIST_S;
        for (int i = 0; i < questions.size(); i++) {
            Question question = (Question) questions.get(i);
            // Numbering uses the zero-based loop index, so the first question is labelled
            // "Question 0)".
            html += (LIST_ITEM + H3_S + "Question " + i + ")  " + question.getName().getShortDescription() + H3_E);
            html += (question.getName().getLongDescription() + LINE_BREAK);

            // Answering mode 0 gets a note asking for a numerical answer instead of a list of
            // answer states.
            if (question.getRecommendedAnsweringMode() == 0) {
                html += (LINE_BREAK + ITALIC_S + "Note: The answer should be numerical as described in the question text." + ITALIC_E);

            } else {
                List answers = question.getAnswers();
                html += (LINE_BREAK + ITALIC_S + "Possible answer states are:" + ITALIC_E + ORDERED_LIST_S);
                for (int j = 0; j < answers.size(); j++) {
                    Answer answer = (Answer) answers.get(j);
                    // When the long description is empty, only the bold short name is shown;
                    // otherwise it is appended after " - ".
                    if (answer.getName().getLongDescription().equalsIgnoreCase("")) {
                        html += (LIST_ITEM + BOLD_S + answer.getName().getShortDescription() + BOLD_E);
                    } else {
                        html += (LIST_ITEM + BOLD_S + answer.getName().getShortDescription() + BOLD_E + " - " + answer.getName().getLongDescription());

                    }
                }
                html += (ORDERED_LIST_E + LINE_BREAK);
            }
        }
        html += UNORDERED_LIST_E;
        return html;
    }

    /**
     * Each flag adds one part, in a fixed order. For example, (nd, false, true, true) gives
     * <H3>short</H3>long, with no leading <BR>.
     */
    public static String generateNameDescriptionHTML(NameDescription nameDes, boolean includeLineBreak, boolean includeShortDescriptionText, boolean includeLongDescriptionText) {
        String html = "";
        if (includeLineBreak) {
            html += (LINE_BREAK);
        }
        if (includeShortDescriptionText) {
            html += (H3_S + nameDes.getShortDescription() + H3_E);
        }
        if (includeLongDescriptionText) {
            html += (nameDes.getLongDescription());
        }
        return html;
    }

    /**
     * Booleans become "yes" or "no" in the window.open feature string. For url "a.html", width 400
     * and height 300, the result is <a href="#"
     * onClick="MyWindow=window.open('a.html','MyWindow','toolbar=no,...,width=400,height=300');
     * return false;">link</a>. The return false keeps the browser from following the "#" href.
     */
    public static String getHTMLForNewWindow(String url, String link, int width, int height, boolean toolbar, boolean location, boolean directories, boolean status, boolean menubar, boolean scrollbars, boolean resizable) {
        String toolbar1 = getStringName(toolbar);
        String location1 = getStringName(location);
        String directories1 = getStringName(directories);
        String status1 = getStringName(status);
        String menubar1 = getStringName(menubar);
        String scrollbars1 = getStringName(scrollbars);
        String resizable1 = getStringName(resizable);
        String HTML_S3 = "<a href=\"#\" onClick=\"MyWindow=window.open('";
        String HTML_S4 = "','MyWindow','toolbar=";
        String HTML_S5 = ",location=";
        String HTML_S6 = ",directories=";
        String HTML_S7 = ",status=";
        String HTML_S8 = ",menubar=";
        String HTML_S9 = ",scrollbars=";
        String HTML_S10 = ",resizable=";
        String HTML_S11 = ",width=";
        String HTML_S12 = ",height=";
        String HTML_S13 = "'); return false;\">";
        String HTML_S14 = "</a>";
        String html = HTML_S3 + url + HTML_S4 + toolbar1 + HTML_S5 + location1 + HTML_S6 + directories1 + HTML_S7 + status1 + HTML_S8 + menubar1 + HTML_S9 + scrollbars1 + HTML_S10 + resizable1 + HTML_S11 + width + HTML_S12 + height + HTML_S13 + link + HTML_S14;

        return html;
    }

    private static String getStringName(boolean value) {
        if (value == true) {
            return "yes";
        } else {
            return "no";
        }
    }

    /**
     * Writes one entry per scenario, in list order: the bold scenario name, then that scenario's
     * answer to this question, then a <BR>.
     */
    public static String generateQuestionAnswersHTML(Question question, List scenarios, boolean includeLineBreak) throws ScenarioException, QuestionnaireException {
        String html = "";
        // Both ids are read once; every scenario's observation is looked up by this same (BN id,
        // node id) pair.
        int extendedNodeId = question.getConnExtendedNodeId();
        int extendedBNId = question.getConnExtendedBNId();

        if (includeLineBreak) {
            html += (LINE_BREAK);
        }
        for (int j = 0; j < scenarios.size(); j++) {
            Scenario scenario = (Scenario) scenarios.get(j);

            html += (BOLD_S + scenario.getName().getShortDescription() + ": " + BOLD_E);
            try {
                Observation observation = scenario.getObservation(extendedBNId, extendedNodeId);
                int answerMapping = observation.getUserEnteredAnswerMapping();
                // A numeric mapping prints the raw entered answer, whatever the observation type.
                if (answerMapping == Observation.OBSERVATION_TYPE_NUMERIC) {
                    html += (ITALIC_S + observation.getUserEnteredAnswer() + ITALIC_E);
                } else if (observation.isDirectObservation()) {
                    // For a direct observation, the observed state id is mapped back to the
                    // question's Answer. The mapping constant then decides whether its short or
                    // long description is shown.
                    int directStateId = observation.getDirectObservation();
                    Answer answer = question.getAnswerByConnExtendedStateId(directStateId);
                    if (answerMapping == Observation.OBSERVATION_TYPE_SHORT_ANSWER) {
                        html += (ITALIC_S + answer.getName().getShortDescription() + ITALIC_E);
                    } else {
                        html += (ITALIC_S + answer.getName().getLongDescription() + ITALIC_E);
                    }
                } else {
                    // Otherwise the observation is treated as a distribution. An empty italic pair
                    // is followed by a list of "value - answer" items, one per data point.
                    html += (ITALIC_S + ITALIC_E + UNORDERED_LIST_S);
                    List dps = observation.getDataSet().getDataPoints();
                    for (int k = 0; k < dps.size(); k++) {
                        DataPoint dp = (DataPoint) dps.get(k);
                        // Each data point's connected object id is used as the extended state id
                        // to find the matching Answer.
                        int stateIndex = dp.getConnObjectId();

                        Answer answer = question.getAnswerByConnExtendedStateId(stateIndex);
                        html += LIST_ITEM + dp.getValue() + " - " + answer.getName().getShortDescription();
                    }
                    html += UNORDERED_LIST_E;
                }
            } catch (ObservationNotFoundException obnfe) {
                html += "No answer entered.";
            }
            html += LINE_BREAK;
        }
        return html;
    }

    /**
     * Returns an empty string for a null questionnaire. Otherwise it gives a heading, the
     * questionnaire's own short and long description, and then one list item per question.
     */
    public static String generateQuestionnaireHTML(Questionnaire questionnaire, List scenarios, HTMLResourceBundle htmlRB) throws QuestionnaireException, ScenarioException {

        String html = "";
        if (questionnaire == null) {
            return html;
        }

        html += (LINE_BREAK + H2_S + questionnaire.getName().getShortDescription() + " questionnaire"
                + H2_E);

        html += ReportGenerator.generateNameDescriptionHTML(questionnaire.getName(), false, true, true);

        List questions = questionnaire.getQuestions();
        html += UNORDERED_LIST_S;
        for (int i = 0; i < questions.size(); i++) {
            Question question = (Question) questions.get(i);

            html += LIST_ITEM;
            html += ReportGenerator.generateNameDescriptionHTML(question.getName(), false, true, true) + LINE_BREAK;

            // The line break is already added above, so false avoids a second leading <BR>.
            html += generateQuestionAnswersHTML(question, scenarios, false);

            // Attachments are optional; with a null bundle the report simply omits them.
            if (htmlRB != null) {
                String attachmentHTML = htmlRB.getResourcesToHTMLForObject(question);
                html += attachmentHTML;
            }
            // Two breaks separate each question's block from the next list item.
            html += LINE_BREAK + LINE_BREAK;
        }
        html += UNORDERED_LIST_E;
        return html;
    }

    /**
     * Only the model and questionnaire are read; the remaining parameters do not affect the
     * result. Any exception, for example from a failed BN or node lookup, stops the loop, is
     * printed to Logger.err(), and the list is still returned.
     */
    public static List createBackgroundMonitors(Model model, Questionnaire questionnaire, List scenarios, boolean updateOnCallSignOnly, boolean updateOnRetract, int graphMonitorGC_ViewMode) {
        List returnedMonitors = new ArrayList();
        try {

            for (int i = 0; i < questionnaire.getQuestions().size(); i++) {
                Question question = (Question) questionnaire.getQuestions().get(i);

                // looks up each question's node; no monitors are created
                ExtendedBN exBN = model.getExtendedBNList().getExtendedBN(question.getConnExtendedBNId());
                exBN.getExtendedNode(question.getConnExtendedNodeId());
            }
        } catch (Exception ex) {
            ex.printStackTrace(Logger.err());
        }
        return returnedMonitors;
    }

    /**
     * Resolves "webstyle.css" relative to this class's package on the classpath and turns the
     * URL's path into a File. Whether the file exists is only logged; the File is returned in both
     * cases.
     */
    public static File getResourceFile() {
        URL resourceURL = uk.co.weltevik.minerva.util.io.ReportGenerator.class.getResource("webstyle.css");
        File file = new File(resourceURL.getFile());
        if (!file.exists()) {
            Logger.out().println("The WebStyle.css resource File doesn't exist. .......");
            Logger.out().println(file.getPath());
            Logger.out().println(file.getAbsolutePath());
        } else {
            Logger.out().println("The WebStyle.css resource File does exist.");
        }
        return file;
    }

}

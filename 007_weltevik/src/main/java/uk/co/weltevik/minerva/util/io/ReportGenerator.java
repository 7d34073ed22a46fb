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
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.NameDescription;

/** Utilities for generating HTML reports
 */
public class ReportGenerator {
    /** HTML start tag */
    protected static final String HTML_S = "<HTML>"; //$NON-NLS-1$
    /** HTML end tag */
    protected static final String HTML_E = "</HTML>"; //$NON-NLS-1$
    /** HTML header start */
    protected static final String HEAD_S = "<HEAD>"; //$NON-NLS-1$
    /** HTML header finish */
    protected static final String HEAD_E = "</HEAD>"; //$NON-NLS-1$
    /** HTML body start */
    protected static final String BODY_S = "<BODY>"; //$NON-NLS-1$
    /** HTML body finish */
    protected static final String BODY_E = "</BODY>"; //$NON-NLS-1$
    /** HTML title start */
    protected static final String TITLE_S = "<TITLE>"; // $NON-NLS-1$
    /** HTML title end */
    protected static final String TITLE_E = "</TITLE>"; /* $NON-NLS-1$ */

    /** HTML bold font start */
    protected static final String BOLD_S = "<B>"; //$NON-NLS-1$
    /** HTML bold font finish */
    protected static final String BOLD_E = "</B>"; //$NON-NLS-1$
    /** HTML italic font start */
    protected static final String ITALIC_S = "<I>"; // $NON-NLS-1$
    /** HTML italic end */
    protected static final String ITALIC_E = "</I>"; /* $NON-NLS-1$ */
    /** HTML header H6 start */
    protected static final String H6_S = "<H6>"; // $NON-NLS-1$
    /** HTML header H6 end */
    protected static final String H6_E = "</H6>"; /* $NON-NLS-1$ */
    /** HTML header H5 start */
    protected static final String H5_S = "<H5>"; // $NON-NLS-1$
    /** HTML header H5 end */
    protected static final String H5_E = "</H5>"; /* $NON-NLS-1$ */
    /** HTML header H4 start */
    protected static final String H4_S = "<H4>"; // $NON-NLS-1$
    /** HTML header H4 end */
    protected static final String H4_E = "</H4>"; /* $NON-NLS-1$ */
    /** HTML header H3 start */
    protected static final String H3_S = "<H3>"; // $NON-NLS-1$
    /** HTML header H3 end */
    protected static final String H3_E = "</H3>"; /* $NON-NLS-1$ */
    /** HTML header H2 start */
    protected static final String H2_S = "<H2>"; // $NON-NLS-1$
    /** HTML header H2 end */
    protected static final String H2_E = "</H2>"; /* $NON-NLS-1$ */
    /** HTML header H1 start */
    protected static final String H1_S = "<H1>"; // $NON-NLS-1$
    /** HTML header H1 end */
    protected static final String H1_E = "</H1>"; /* $NON-NLS-1$ */

    /** HTML line break */
    protected static final String LINE_BREAK = "<BR>"; //$NON-NLS-1$
    /** Horizontal line */
    protected static final String LINE = "<HR/>"; //$NON-NLS-1$

    /** HTML unordered list start */
    protected static final String UNORDERED_LIST_S = "<UL>"; //$NON-NLS-1$
    /** HTML unordered list end */
    protected static final String UNORDERED_LIST_E = "</UL>"; //$NON-NLS-1$
    /** HTML ordered list start */
    protected static final String ORDERED_LIST_S = "<OL>"; //$NON-NLS-1$
    /** HTML ordered list end */
    protected static final String ORDERED_LIST_E = "</OL>"; //$NON-NLS-1$

    /** HTML start list item */
    protected static final String LIST_ITEM = "<LI>"; //$NON-NLS-1$
    /** HTML end list item */
    protected static final String LIST_ITEM_E = "</LI>"; //$NON-NLS-1$

    /**
     * CSS_S opens the href attribute and CSS_E closes it, so CSS_S + path + CSS_E gives a complete
     * stylesheet link tag.
     */
    protected static final String CSS_S = "<link rel=stylesheet type=\"text/css\" href=\""; //$NON-NLS-1$
    protected static final String CSS_E = "\">"; //$NON-NLS-1$
    /**
     * Ends an anchor start tag that the caller has opened, adding target="_blank" so the link
     * opens in a new browser window. The caller still writes the link text and "</a>".
     */
    protected static final String HYPERLINK_NEWWINDOW_E = " target=\"_blank\">"; //$NON-NLS-1$

    public static final int MONITOR_SIZE = 400;

    /**
     * Builds a named anchor, the jump target for a LinkHREF whose href is "#" plus the same name.
     * For example, LinkName("q1", "Q") gives <a name="q1">Q</a>. Both arguments are inserted
     * verbatim.
     */
    public static final String LinkName(final String name, final String display){
        return "<a name=\"" + name + "\">"  + display + "</a>"; //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * The name is used verbatim as the href, so an in-page jump needs the leading "#".
     */
    public static final String LinkHREF(final String name, final String display){
        return "<a href=\"" + name + "\">"  + display + "</a>"; //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**Generates html describing the general questionnaire with no user answers.
     *
     * @param questionnaire Questionnaire
     * @return String HTML output.
     */
    private static String generateHTML(final Questionnaire questionnaire) {
        String html = ""; //$NON-NLS-1$

        html += "<BR>"; //$NON-NLS-1$
        // The heading is the short description followed by " questionnaire". The long description
        // comes straight after it, with no break.
        html += H2_S + questionnaire.getName().getShortDescription() + " questionnaire" + H2_E; //$NON-NLS-1$
        html += questionnaire.getName().getLongDescription();
        List questions = questionnaire.getQuestions();
        html += UNORDERED_LIST_S;
        for(int i = 0; i < questions.size(); i++) {
            Question question = (Question)questions.get(i);
            // Questions are numbered by their zero-based list index, so the first one reads
            // "Question 0)". No closing LI tag is written.
            html += LIST_ITEM + H3_S + "Question " + i + ")  " + question.getName().getShortDescription() + H3_E; //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            html += question.getName().getLongDescription() + LINE_BREAK;
            // answering mode 0: numeric answer only
            if(question.getRecommendedAnsweringMode() == 0){
                html += LINE_BREAK + ITALIC_S + "Note: The answer should be numerical as described in the question text." + ITALIC_E; //$NON-NLS-1$
            } else {
                List answers = question.getAnswers();
                html += LINE_BREAK + ITALIC_S + "Possible answer states are:" + ITALIC_E + ORDERED_LIST_S; //$NON-NLS-1$
                for(int j = 0; j < answers.size(); j++) {
                    Answer answer = (Answer)answers.get(j);
                    // Only an exactly empty long description drops the " - " separator. A long
                    // description made of whitespace still gets it.
                    if(answer.getName().getLongDescription().equalsIgnoreCase("")) { //$NON-NLS-1$
                        // there is no long description
                        html += LIST_ITEM + BOLD_S + answer.getName().getShortDescription() + BOLD_E;
                    } else {
                        html += LIST_ITEM + BOLD_S + answer.getName().getShortDescription() + BOLD_E + " - " + answer.getName().getLongDescription(); //$NON-NLS-1$
                    }
                }
                // The ordered list is closed before the next question's list item begins.
                html += ORDERED_LIST_E + LINE_BREAK;
            }
        }
        html += UNORDERED_LIST_E;

        return html;
    }

    /**Generates html describing a NameDescription
     *
     * @param nameDes NameDescription
     * @param includeLineBreak boolean
     * @param includeShortDescriptionText boolean
     * @param includeLongDescriptionText boolean

     * @return String HTML output.
     */
    public static String generateNameDescriptionHTML(final NameDescription nameDes, final boolean includeLineBreak, final boolean includeShortDescriptionText, final boolean includeLongDescriptionText) {
        String html = ""; //$NON-NLS-1$
        // The three flags are independent. With all of them false the result is an empty string.
        if(includeLineBreak) {
            html += LINE_BREAK;
        }

        // 1. the short description as an H3 heading
        if(includeShortDescriptionText) {
            html += H3_S + nameDes.getShortDescription() + H3_E;
        }

        // 2. long description
        if(includeLongDescriptionText) {
            html += nameDes.getLongDescription();
        }

        return html;
    }

    /** Generate an active link for opening a new window
     *
     * @param url String the url to call, which may be online page on the current server or a page in the non-html section of the application such as an image
     * @param link String the link text html such as 'this page' or a <img src=...>
     * @param width int
     * @param height int
     * @param toolbar boolean
     * @param location boolean
     * @param directories boolean
     * @param status boolean
     * @param menubar boolean
     * @param scrollbars boolean
     * @param resizable boolean
     * @return String
     */
    public static String getHTMLForNewWindow(final String url, final String link, final int width, final int height, final boolean toolbar, final boolean location, final boolean directories, final boolean status, final boolean menubar, final boolean scrollbars, final boolean resizable) {
        // The window.open feature string expects yes or no for each switch. For example, toolbar
        // false, width 400 and height 300 give "toolbar=no,...,width=400,height=300".
        String toolbar1 = getStringName(toolbar);
        String location1 = getStringName(location);
        String directories1 = getStringName(directories);
        String status1 = getStringName(status);
        String menubar1 = getStringName(menubar);
        String scrollbars1 = getStringName(scrollbars);
        String resizable1 = getStringName(resizable);

        // The href is only "#", and "return false" in onClick stops the browser from following it,
        // so the page does not jump while the new window opens. The url sits inside single quotes
        // in the script.
        String html = "<a href=\"#\" onClick=\"MyWindow=window.open('" + url + "','MyWindow','toolbar=" + toolbar1 + ",location=" + location1 + ",directories=" + directories1 + ",status=" + status1 + ",menubar=" + menubar1 + ",scrollbars=" + scrollbars1 + ",resizable=" + resizable1 + ",width=" + width + ",height=" + height + "'); return false;\">" + link + "</a>"; //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$
        return html;
    }

    /**
     * Maps true to "yes" and false to "no" for the window feature string.
     */
    private static String getStringName(final boolean value) {
        if(value) {
            return "yes"; //$NON-NLS-1$
        }
        return "no"; //$NON-NLS-1$
    }

    /** Generate html listing the answer given to a question in each scenario.
     *
     * @param question Question
     * @param scenarios List of Scenarios
     * @param includeLineBreak boolean
     * @return String HTML output.
     * @throws ScenarioException
     * @throws QuestionnaireException
     */
    public static String generateQuestionAnswersHTML(final Question question, final List scenarios, final boolean includeLineBreak) throws ScenarioException, QuestionnaireException {
        String html = ""; //$NON-NLS-1$
        // Every scenario is searched with the same BN id and node id pair, taken from the
        // question's connection.
        int extendedNodeId = question.getConnExtendedNodeId();
        int extendedBNId = question.getConnExtendedBNId();
        if(includeLineBreak) {
            html += LINE_BREAK;
        }
        for(int j = 0; j < scenarios.size(); j++) {
            Scenario scenario = (Scenario)scenarios.get(j);
            // The scenario name is written before the lookup, so a missing observation still shows
            // the name followed by "No answer entered."
            html += BOLD_S + scenario.getName().getShortDescription() + ": " + BOLD_E; //$NON-NLS-1$
            try {
                Observation observation = scenario.getObservation(extendedBNId, extendedNodeId);
                int answerMapping = observation.getUserEnteredAnswerMapping();
                // The numeric mapping is checked first, so the text the user typed is shown even
                // when the observation is direct.
                if(answerMapping == Observation.OBSERVATION_TYPE_NUMERIC) {
                    html += ITALIC_S + observation.getUserEnteredAnswer() + ITALIC_E;
                } else if(observation.isDirectObservation()) {
                    int directStateId = observation.getDirectObservation();
                    Answer answer = question.getAnswerByConnExtendedStateId(directStateId);
                    if(answerMapping == Observation.OBSERVATION_TYPE_SHORT_ANSWER) {
                        html += ITALIC_S + answer.getName().getShortDescription() + ITALIC_E;
                    } else {
                        html += ITALIC_S + answer.getName().getLongDescription() + ITALIC_E;
                    }
                } else {
                    // soft evidence: list the value given to each answer
                    html += ITALIC_S + ITALIC_E + UNORDERED_LIST_S;
                    // Each data point's connObjectId is a state id. Its value is printed before
                    // the answer name, giving lines such as "0.7 - High".
                    List dps = observation.getDataSet().getDataPoints();
                    for(int k = 0; k < dps.size(); k++) {
                        DataPoint dp = (DataPoint)dps.get(k);
                        int stateIndex = dp.getConnObjectId();
                        Answer answer = question.getAnswerByConnExtendedStateId(stateIndex);
                        html += LIST_ITEM + dp.getValue() + " - " + answer.getName().getShortDescription(); //$NON-NLS-1$
                    }
                    html += UNORDERED_LIST_E;
                }
            }
            catch (ObservationNotFoundException obnfe) {
                // Only a missing observation is reported inline. Any other ScenarioException or
                // QuestionnaireException leaves the method.
                html += "No answer entered."; //$NON-NLS-1$
            }
            // The break after each scenario puts the scenarios one per line.
            html += LINE_BREAK;
        }
        return html;
    }

    /** Generate html describing the questionnaire with the answers given in each scenario.
     *
     * @param questionnaire Questionnaire
     * @param scenarios List of Scenarios
     * @param htmlRB HTMLResourceBundle may be null
     * @return String HTML output, empty if the questionnaire is null.
     * @throws QuestionnaireException
     * @throws ScenarioException
     */
    public static String generateQuestionnaireHTML(final Questionnaire questionnaire, final List scenarios, final HTMLResourceBundle htmlRB) throws QuestionnaireException, ScenarioException {
        String html = ""; //$NON-NLS-1$
        // A null questionnaire gives an empty string rather than an exception.
        if(questionnaire == null) {
            return html;
        }
        html += "<BR>"; //$NON-NLS-1$
        html += H2_S + questionnaire.getName().getShortDescription() + " questionnaire" + H2_E; //$NON-NLS-1$
        html += generateNameDescriptionHTML(questionnaire.getName(), false, true, true);
        List questions = questionnaire.getQuestions();
        html += UNORDERED_LIST_S;
        for(int i = 0; i < questions.size(); i++) {
            Question question = (Question)questions.get(i);
            html += LIST_ITEM;
            html += generateNameDescriptionHTML(question.getName(), false, true, true) + LINE_BREAK;
            // No leading break is requested here because LINE_BREAK was already appended after the
            // question name.
            html += generateQuestionAnswersHTML(question, scenarios, false);
            // The resource bundle is optional. Without it, no resource HTML is added for the
            // question.
            if(htmlRB != null) {
                html += htmlRB.getResourcesToHTMLForObject(question);
            }
            html += LINE_BREAK + LINE_BREAK;
        }
        // The unordered list opened before the loop is closed here.
        return html + UNORDERED_LIST_E;
    }

    /** Looks up the node connected to each question in the questionnaire.
     * No monitors are created, so the returned list is empty.
     *
     * @param model Model
     * @param questionnaire Questionnaire
     * @param scenarios List
     * @param updateOnCallSignOnly
     * @param updateOnRetract
     * @param graphMonitorGC_ViewMode
     * @return List
     */
    public static List createBackgroundMonitors(final Model model, final Questionnaire questionnaire, final List scenarios, final boolean updateOnCallSignOnly, final boolean updateOnRetract, final int graphMonitorGC_ViewMode) {
        // The loop only resolves the BN and node connected to each question. An exception at any
        // question is printed and ends the loop, and the empty list is returned either way.
        List returnedMonitors = new ArrayList();

        try {
            for(int i = 0; i < questionnaire.getQuestions().size(); i++) {
                Question question = (Question)questionnaire.getQuestions().get(i);
                ExtendedBN exBN = model.getExtendedBNList().getExtendedBN(question.getConnExtendedBNId());
                exBN.getExtendedNode(question.getConnExtendedNodeId());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace(Environment.err());
        }
        return returnedMonitors;
    }

    public static File getResourceFile() {
        // getResource resolves the name relative to this class's package. A File built from
        // URL.getFile exists only when the resource is a plain file on disk, not an entry inside a
        // jar and not a path whose characters are URL-encoded. The File is returned whether or not
        // it exists.
        URL resourceURL = ReportGenerator.class.getResource("webstyle.css");
        File file = new File(resourceURL.getFile());
        if(file.exists() == false) {
            Environment.out().println("The WebStyle.css resource File doesn't exist. ......."); //$NON-NLS-1$
            Environment.out().println(file.getPath());
            Environment.out().println( (file.getAbsolutePath()) );
        } else {
            Environment.out().println("The WebStyle.css resource File does exist."); //$NON-NLS-1$

        }
        return file;
    }
}

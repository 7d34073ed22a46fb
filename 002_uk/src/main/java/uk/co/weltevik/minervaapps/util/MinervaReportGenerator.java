package uk.co.weltevik.minervaapps.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.questionnaire.Questionnaire;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireException;
import uk.co.weltevik.minerva.model.scenario.ScenarioException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.HTMLResourceBundle;
import uk.co.weltevik.minerva.util.io.HTMLResourceItem;
import uk.co.weltevik.minerva.util.io.ReportGenerator;

/**
 * The MinervaReportGenerator is used to generate HTML reports from Minerva models.
 * <p>
 * MinervaReportGenerator is a sub class of ReportGenerator, which provides the report directory structure
 * and the HTML link helpers used here.
 */
public class MinervaReportGenerator extends ReportGenerator {
  
  /** The name of the index location - this is where the contents is located */
  protected static final String INDEX_NAME = "index";
  /**
   * Numbers the risk graph image files. It is reset to 0 at the start of each report.
   */
  static int                    counter    = 0;
  
  /**
   * Generate out the HTML for a single model.
   * 
   * @param model
   *          The param is the model we are costructing the HTML from
   * @param backLink
   *          The HTML link back to the contents index
   * @param absoluteImageDir
   *          The directory the risk graph images are written to
   * @param relativeImageDir
   *          The image directory relative to the report file
   * @throws ScenarioException
   * @throws QuestionnaireException
   */
  private static String generateHTML(Model model, String backLink, String absoluteImageDir, String relativeImageDir) throws QuestionnaireException, ScenarioException {
    String modelName = model.getName().getShortDescription();
    String modelHTML = "<HR/><H2><B><I>" + LinkName(modelName, modelName) + "</I></B></H2> " + "             <H3>" + LinkHREF(backLink, "[Back to contents index]") + "</H3>";
    
    List monitors = setupReportMonitors(model);
    Logger.out().println("Report risk graphs created: " + model.getName().getShortDescription() + " graphs in list: " + monitors.size());
    // Remembered so the counter can be rewound after this model's image names are assigned.
    int startCounter = counter;
    HTMLResourceBundle htmlRB = new HTMLResourceBundle();
    
    // ===========================================================================
    // Display the risk graphs
    
    // first get hold of the questionnaires in the system
    List questionnaires = model.getQuestionnaireList().getQuestionnaires();
    for (int i = 0; i < questionnaires.size(); i++) {
      Questionnaire quest = (Questionnaire) questionnaires.get(i);
      for (int i2 = 0; i2 < quest.getQuestions().size(); i2++) {
        Question q = (Question) quest.getQuestions().get(i2);
        // HTMLResourceItem has been generated for the question - this is the risk graph portion
        HTMLResourceItem myItem = HTMLResourceItem.generateJPGToObjectHTML(q, relativeImageDir + "probability_graph_" + counter + ".jpg", "Click here for risk graphs");
        htmlRB.getHtmlResourceItems().add(myItem);
        Logger.out().println(myItem.getRequiredInsertedHTML());
        counter++;
      }
    }
    
    // The counter goes back to its value on entry, so the next model starts numbering from the
    // same value.
    counter = startCounter;
    
    try {
      // A failure while propagating or clearing connected BNs is logged to Logger.err, and the
      // report still carries on.
      model.propagate(null, null);
      // then set the connected BNs to null
      for (int i = 0; i < model.getExtendedBNList().getExtendedBNs().size(); i++) {
        ExtendedBN exBN = (ExtendedBN) model.getExtendedBNList().getExtendedBNs().get(i);
        exBN.setConnBN(null);
      }
    } catch (Exception ex) {
      ex.printStackTrace(Logger.err());
    }
    
    // This only empties the monitor list. No image files are written here.
    dumpMonitors(monitors, absoluteImageDir);
    Logger.out().println("Risk graphs saved to JPEGs: " + model.getName().getShortDescription());
    
    // now add the questionnaire items to the report
    for (int i = 0; i < questionnaires.size(); i++) {
      Questionnaire questionnaire = (Questionnaire) questionnaires.get(i);
      int[] relevantExtendedBNIds = questionnaire.getUserDefinedRelevantExtendedBNIds();
      List scenarios = new ArrayList();
      // The scenarios for every id are collected together, each scenario once.
      // With no ids, the list stays empty.
      for (int j = 0; j < relevantExtendedBNIds.length; j++) {
        int relevantExtendedBNId = relevantExtendedBNIds[j];
        List found = model.getScenarioList().getScenariosConnectedToExtendedBN(relevantExtendedBNId);
        for (int k = 0; found != null && k < found.size(); k++) {
          if (!scenarios.contains(found.get(k))) {
            scenarios.add(found.get(k));
          }
        }
      }
      modelHTML += generateQuestionnaireHTML(questionnaire, scenarios, htmlRB);
      
      // After each questionnaire there is a link back to the model's heading anchor.
      modelHTML += LinkHREF("#" + modelName, "[" + modelName + "]");
    }
    
    return modelHTML;
  }
  
  /** Generates the contents or index pane - this is a phrase generally preceded by <b>Contents</b> if using frames */
  private static String generateIndex(List models) {
    String html = "";
    // Named anchor "index", the target of each model's "#index" back link.
    html += LinkName(INDEX_NAME, "") + "<UL>";
    for (int i = 0; i < models.size(); i++) {
      Model model = (Model) models.get(i);
      String modelName = model.getName().getShortDescription();
      // Links use the short description as the anchor, so models sharing a short name point to the
      // same heading.
      html += "<LI><H3>" + LinkHREF("#" + modelName, modelName) + ": </H3>" + model.getName().getLongDescription();
    }
    html += "</UL><BR><BR>";
    return html;
  }
  
  /**
   * Generates contents pane, one section per model.
   * 
   * @throws ScenarioException
   * @throws QuestionnaireException
   */
  private static String generateContents(List models, String absoluteImageDir, String relativeImageDir) throws QuestionnaireException, ScenarioException {
    String html = "";
    for (int i = 0; i < models.size(); i++) {
      Model model = (Model) models.get(i);
      html += generateHTML(model, "#" + INDEX_NAME, absoluteImageDir, relativeImageDir);
    }
    return html;
  }
  
  /**
   * Generate HTML for the given list of models and return the string in HTML
   * format. <P>
   * 
   * Uses the private methods generateIndex and generateContents to do this
   * @throws ScenarioException
   * @throws QuestionnaireException
   */
  public static String generateHTML(List models, String title, String toolName, String filename) throws ScenarioException, QuestionnaireException {
    File resourceFile = ReportGenerator.getResourceFile();
    
    // generate path where the picture/css files are stored in the ReportGenerator report structure
    // so the path would look like: reportName_files/images
    String absoluteImageDir = FileHandler.createReportDirStructure(resourceFile, filename) + "images" + File.separator;
    // work out the relative image dir by assuming that the filename.htm should be the same as the directory prefix
    String relFileName = FileHandler.getFileName(filename);
    // For a filename of "report.htm", this gives "report_files", then the separator, then
    // "images", then the separator.
    String relativeResourceDir = FileHandler.removeFileExtension(relFileName) + "_files" + File.separator;
    String relativeImageDir = relativeResourceDir + "images" + File.separator;
    String relativeCSSDir = relativeResourceDir + "css" + File.separator;
    
    // Reset here so image numbering starts at 0 for each report.
    counter = 0;
    
    // title etc.
    String html = "";
    // standard stuff
    html += "<HTML><HEAD>" + "<TITLE>" + toolName + " generated report</TITLE>" + "</HEAD>" + "<BODY>";
    // the css part
    html += "<link rel=stylesheet type=\"text/css\" href=\"" + relativeCSSDir + "webstyle.css\">";
    
    // title
    html += "<H1>" + title + "</H1>";
    // generate contents / index part
    html += generateIndex(models);
    // the content part
    html += generateContents(models, absoluteImageDir, relativeImageDir);
    
    html += "</BODY></HTML>";
    return html;
  }
  
  /**
   * CSV output; currently produces nothing.
   */
  public static void generateCSV(Model model, String filename) {}
  
  /**
   * Selects the objects wanted as risk graphs.
   * 
   * @return a list of objects to dump to graph, currently always empty
   */
  private static List setupReportMonitors(Model model) {
    // Nothing is ever added, so this always returns a new empty list and the logged graph count is
    // 0.
    List monitorList = new ArrayList();
    
    // first get hold of the questionnaires in the system of this model
    List questionnaires = model.getQuestionnaireList().getQuestionnaires();
    for (int i = 0; i < questionnaires.size(); i++) {
      Questionnaire q = (Questionnaire) questionnaires.get(i);
      model.getScenarioList().getScenarios();
    }
    
    return monitorList;
  }
  
  /**
   * Releases the monitor list once the graphs are no longer needed.
   * 
   * @param monitors
   * @param targetDir
   */
  private static void dumpMonitors(List monitors, String targetDir) {
    // we need to clear out the monitor list... as we have now no need for it.
    monitors.clear();
  }
  
}

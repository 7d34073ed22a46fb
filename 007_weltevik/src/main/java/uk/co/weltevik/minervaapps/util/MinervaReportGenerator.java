/*
 * Builds a single HTML report string for a list of models: a head with a stylesheet link, an index
 * of anchors, then one section per model. generateHTML(List...) works out the image and stylesheet
 * paths from the target file name and passes them down through generateContents to the per-model
 * generateHTML. The static counter numbers the risk-graph image names. It is reset for each
 * report, and each model section puts it back to its starting value after numbering its questions.
 */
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
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.HTMLResourceBundle;
import uk.co.weltevik.minerva.util.io.HTMLResourceItem;
import uk.co.weltevik.minerva.util.io.ReportGenerator;

public class MinervaReportGenerator extends ReportGenerator {

  /**
   * Anchor name that the index is written under, and the target of every model section's back
   * link.
   */
  protected static final String INDEX_NAME = "index";

  /**
   * Shared by all calls because it is static; generateHTML(List...) sets it to 0 before building.
   */
  static int counter = 0;
  /**
   * Section anchors use the short description, so they must match the "#" links that generateIndex
   * builds from the same name.
   */
  private static String generateHTML(Model model, String backLink, String absoluteImageDir, String relativeImageDir) throws QuestionnaireException, ScenarioException {
    String modelName = model.getName().getShortDescription();
    String modelHTML = "<HR/>"
      + "<H2><B><I>" + LinkName(modelName, modelName) + "</I>" + "</B>" + "</H2>"
      + "              "
      + "<H3>" + LinkHREF(backLink,"[Back to contents index]") + "</H3>";

    List monitors = setupReportMonitors(model);
		Environment.out().println("Report risk graphs created: " + model.getName().getShortDescription() + " graphs in list: " + monitors.size());

		// Saved so that the numbering can be restored once every question has its image item.
		int startCounter = counter;
		HTMLResourceBundle htmlRB = new HTMLResourceBundle();

    List questionnaires = model.getQuestionnaireList().getQuestionnaires();
    for (int i = 0;i < questionnaires.size();i++) {
      Questionnaire quest = (Questionnaire) questionnaires.get(i);
      for (int j = 0;j < quest.getQuestions().size();j++) {
        Question q = (Question) quest.getQuestions().get(j);
		    // Each question across all questionnaires gets the next number; for example, at
		    // counter 2 the link points to probability_graph_2.jpg under relativeImageDir.
		    HTMLResourceItem myItem = HTMLResourceItem.generateJPGToObjectHTML(q, relativeImageDir + "probability_graph_" + counter + ".jpg", "Click here for risk graphs");
		    htmlRB.getHtmlResourceItems().add(myItem);
       	Environment.out().println(myItem.getRequiredInsertedHTML());
		    counter++;              
      }
    }

		// Restoring the counter means every model's questions are numbered from the same start,
		// which is 0 within one report.
		counter = startCounter;

    // re-propagate stand-alone diagrams
    try {
      // Any exception from propagating or from the loop below is printed, and the report is still
      // built.
      model.propagate(null, null);

      for (int i = 0; i < model.getExtendedBNList().getExtendedBNs().size(); i++) {
      	ExtendedBN exBN = (ExtendedBN) model.getExtendedBNList().getExtendedBNs().get(i);
      	exBN.setConnBN(null);
      }
    } catch (Exception ex) {
    	ex.printStackTrace(Environment.err());
    }

    dumpMonitors(monitors, absoluteImageDir);
		Environment.out().println("Risk graphs saved to JPEGs: " + model.getName().getShortDescription());
		
		for (int i=0;i<questionnaires.size();i++) {
      Questionnaire questionnaire = (Questionnaire)questionnaires.get(i);
      int[] relevantExtendedBNIds = questionnaire.getUserDefinedRelevantExtendedBNIds();
      List scenarios = new ArrayList();
      // The scenarios for every id are collected together, each scenario once. With no ids,
      // scenarios stays empty.
      for (int j=0;j<relevantExtendedBNIds.length;j++) {
        int relevantExtendedBNId = relevantExtendedBNIds[j];
        List found = model.getScenarioList().getScenariosConnectedToExtendedBN(relevantExtendedBNId);
        // A null result from the scenario list counts as no connected scenarios.
        for (int k=0;found!=null && k<found.size();k++) {
          if (!scenarios.contains(found.get(k))) scenarios.add(found.get(k));
        }
      }
      modelHTML += generateQuestionnaireHTML(questionnaire, scenarios, htmlRB);
	  	// Each questionnaire's HTML is followed by a link back to this model's own heading.
	  	modelHTML += LinkHREF("#" + modelName, "["+modelName+"]");
	  }
    return modelHTML;
  }
  
  /**
   * The index anchor has empty text, and each entry links to "#" plus the model's short
   * description, followed by its long description.
   */
  private static String generateIndex(List models) {
    String html = "";
    html = html + LinkName(INDEX_NAME, "")
                + "<UL>";
    for (int i=0;i<models.size();i++) {
      Model model = (Model) models.get(i);
      String modelName = model.getName().getShortDescription();
      html = html + "<LI><H3>" + LinkHREF("#"+modelName, modelName) + ": " + "</H3>" + model.getName().getLongDescription();
    }
    html = html + "</UL>"
            + "<BR><BR>";
    return html;
  }
  
  /**
   * Sections appear in list order, each with a back link to "#index".
   */
  private static String generateContents(List models, String absoluteImageDir, String relativeImageDir) throws QuestionnaireException, ScenarioException {
    String html = "";
    for (int i=0;i<models.size();i++) {
      Model model = (Model) models.get(i);
      html = html + generateHTML(model, "#" + INDEX_NAME, absoluteImageDir, relativeImageDir);
    }
    return html;
  }
  
  public static String generateHTML(List models, String title, String toolName, String filename) throws ScenarioException, QuestionnaireException {

	  File resourceFile = ReportGenerator.getResourceFile();
	  // Images are written under this absolute directory, while the HTML refers to them through
	  // the relative path built below.
	  String absoluteImageDir = FileHandler.createReportDirStructure(resourceFile, filename) + "images" + File.separator;
	  String relFileName = FileHandler.getFileName(filename);
	  // For a base name of report, the resource directory is "report_files" plus a separator, with
	  // images and css subdirectories, so the HTML expects that directory beside the report file.
	  String relativeResourceDir = FileHandler.removeFileExtension(relFileName) + "_files" + File.separator;
	  String relativeImageDir = relativeResourceDir + "images" + File.separator;
	  String relativeCSSDir = relativeResourceDir + "css" + File.separator;
    
    // Resetting the counter makes image numbering start at 0 for each report.
    counter = 0;
    String html = "";
    html = html + "<HTML>"
                + "<HEAD>"
                + "<TITLE>" + toolName + " generated report"+ "</TITLE>"
                + "</HEAD>"
                + "<BODY>";

    html = html + "<link rel=stylesheet type=\"text/css\" href=\"" + relativeCSSDir + "webstyle.css" + "\">";

    html = html + "<H1>"+title+"</H1>";
    // The index comes before the contents, and its links point to the model headings made in
    // generateHTML(Model...).
    html = html + generateIndex(models);
    html = html + generateContents(models, absoluteImageDir, relativeImageDir);
    html = html + "</BODY>"
                + "</HTML>";

    return html;
  }

  public static void generateCSV(Model model, String filename) {
  }
  
  private static List setupReportMonitors(Model model) {
	  List monitorList = new ArrayList();
	  List questionnaires = model.getQuestionnaireList().getQuestionnaires();
	  for (int i=0; i<questionnaires.size(); i++) {
	    Questionnaire q = (Questionnaire) questionnaires.get(i);
	    List scenarios = model.getScenarioList().getScenarios();
	  }
	  return monitorList;
  }
  
  private static void dumpMonitors(List monitors, String targetDir) {
	  monitors.clear();
  }

}

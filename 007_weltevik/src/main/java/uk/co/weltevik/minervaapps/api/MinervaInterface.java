package uk.co.weltevik.minervaapps.api;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.MarginalDataStore;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.NumericalEN;
import uk.co.weltevik.minerva.model.metadata.MetaData;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.model.metadata.MetaDataType;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.questionnaire.QuestionNotFoundException;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireNotFoundException;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.model.scenario.ScenarioList;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.io.FileHandler;
import uk.co.weltevik.minerva.util.io.FileHandlingException;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minervaapps.basicminerva.MinervaMainFrame;

/**
 * The Minerva application wrapped as an API.
 * Notes:
 *  - A pass-back Menu item is added when the interface is activated.
 *  - All observations and reportable marginals of the current model can be saved to a CSV file.
 *
 */
public class MinervaInterface {
  ArrayList minervaListeners = new ArrayList();

  MinervaMainFrame mf = null;
  private static final String FIELD_SEPERATOR = ",";
  private static final String FIELD_EQUALS = "=";
  private static final String NULL_STRING = "$0$";



  /**
   * Initialise this interface.
   *
   */
  public void initialise() {
    // Success or failure is reported only through listener events; nothing is thrown to the
    // caller.
    try {
      // Set native look and feel:
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

      //create Minerva main frame
      mf = new MinervaMainFrame("", false, true);
      this.fireMinervaInitSucceeded("Application successfully initialised.");
    }
    catch (Exception e) {
      e.printStackTrace(Environment.err());
      this.fireMinervaInitFailed("Application initialisation failed: "
                                 + GenericHelper.getStackTraceAsString(e));
    }

  }

  // create a passback button and add listeners for the new button
  private void createPassBackMenuItem() {
    // Both the toolbar button and the menu item write the dated CSV. Each call to activate adds
    // another button and menu item.
    JButton jButtonPassBack = mf.addPassBackButtonToToolbar();
    jButtonPassBack.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveDataWithDatedFileName();
      }
    });

    JMenuItem jMenuItemPassBack;
    jMenuItemPassBack = mf.addPassBackMenuItem();
    jMenuItemPassBack.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveDataWithDatedFileName();
      }
    });
  }

  /**
    * Clean up this interface (e.g. when transferring to the context of another
    * application).
    */
   public void clean() {
     // close the current model
     mf.closeModel();

   }

  /**
   * Activate  this interface (e.g. when the context of another
   * application).
   */
  public void activate() {
    // add the pass back button and menu item
    createPassBackMenuItem();
    mf.setVisible(true);
  }

   /**
    * Deactivate  this interface (e.g. when transferring to the context of another
    * application).
    */
   public void deactivate() {
     mf.setVisible(false);

   }


   /**
    * Destroy  this interface (e.g. when transferring to the context of another
    * application).
    */
   public void destroy() {
     // After destroy, any call that uses mf throws NullPointerException until initialise runs
     // again.
     mf = null;

   }

  /**
   * Load metadata from .cmp and .bn files based on the filename param.
   * @param filename
   */

 public void loadMetadata(String filename) {

   // Clean up before loading:
   this.clean();

   mf.checkForDefaultModel();


   try {

     BufferedReader br = new BufferedReader(new FileReader(filename));
     String currentLine = br.readLine();
     MetaData metaData = mf.getCurrentModel().getMetaData();
     // Existing tree items are dropped before the file's items are added.
     metaData.setAllMetaDataItems(new java.util.ArrayList());
     // The first line must be the count of tree item lines; a non-numeric line throws
     // NumberFormatException and is reported as a load failure.
     Integer tmp = new Integer(currentLine);
     int treeItems = tmp.intValue();
     ScenarioList scenarioList = mf.getCurrentModel().getScenarioList();
     for (int i = 0; i < treeItems; i++) {
       // MDI + scenarios
       currentLine = br.readLine();
       this.createMetaDataItem(currentLine, metaData, scenarioList);
     }
     // create tree for these items. Some are children of others.
     java.util.List parentIds = new java.util.ArrayList();
     java.util.Iterator mdis = metaData.getAllMetaDataItems();
     java.util.List tempmdisbuilt = new java.util.ArrayList();
     while (mdis.hasNext()) {
       MetaDataItem mdi = (MetaDataItem) mdis.next();
       tempmdisbuilt.add(mdi);
       parentIds.add(new Integer(mdi.getParentId()));
     }
     uk.co.weltevik.minerva.util.model.FamilyProcessor.
         linkFamilyMembers(tempmdisbuilt, parentIds);
     mf.updateTree();


     // requesting updates and completion
     // and basic EN data updates.
     mdis = metaData.getAllMetaDataItems();
     // Names and linkages are updated only after the family links are made, since getPathAsName
     // walks the parent chain.
     while (mdis.hasNext()) {
       MetaDataItem mdi = (MetaDataItem) mdis.next();
       mdi.updateConnectedObjectNames(metaData.getPathAsName(mdi));
       metaData.performLinkages(mdi);
     }


     // add observations
     currentLine = br.readLine();
     // The line after the tree items must hold the number of observation lines.
     Integer loopCount = new Integer(currentLine);
     int obs = loopCount.intValue();
     for (int j = 0; j < obs; j++) {
         currentLine = br.readLine();
         boolean loadedOK = this.loadObservation(currentLine, mf.getCurrentModel());

         if (loadedOK == false) {
           this.fireMinervaLoadMetadataFailed("Loading metadata failed when loading this line: " + currentLine);
             return;
         }
     }
     this.fireMinervaLoadMetadataSucceeded("Loading metadata succeeded.");

   }
   catch (Exception e) {
     e.printStackTrace(Environment.err());
     this.fireMinervaLoadMetadataFailed("Loading metadata failed: "
                                        + GenericHelper.getStackTraceAsString(e));
   }
 }
  /**
   * Code to create an item for the tree, to be called in loading metadata
   * @param currentLine
   * @param metaData
   * @throws Exception
   */

 private void createMetaDataItem(String currentLine, MetaData metaData, ScenarioList scenarioList) throws Exception {
   // Item lines are id,parentId,type,name; a name containing a comma is split and only its first
   // part is used.
   java.util.StringTokenizer st = new java.util.StringTokenizer(currentLine,
       this.FIELD_SEPERATOR);
   String id = st.nextToken();
   String parentID = st.nextToken();
   String type = st.nextToken();
   String name = st.nextToken();

   MetaDataType mdType = metaData.getMetaDataTypeByName(type);
   MetaDataItem mdi = new MetaDataItem(new uk.co.weltevik.minerva.util.model.
                                       NameDescription(name, ""), mdType);
   mdi.setId(new Integer(id));
   mdi.setParentId(new Integer(parentID));
   String bnfilename = metaData.addMetaDataItem(mdi);
   // only child items get a model of their own
   if (!parentID.equalsIgnoreCase("-1")) {

     Model unmergedModel = mf.openModel(bnfilename, true, false, false);

     mdi.setConnExtendedBNList(unmergedModel.getExtendedBNList());
     mdi.setConnQuestionnaireList(unmergedModel.getQuestionnaireList());
     mdi.setConnScenarioList(unmergedModel.getScenarioList());
     // add any scenario extensions
     if (scenarioList != null) {
       // Every scenario of the current model is added to the item's connected scenario list, so
       // observations can later be placed in shared scenarios.
       for (int kk=0; kk<scenarioList.getScenarios().size();kk++) {
         Scenario scenario1 = (Scenario)scenarioList.getScenarios().get(kk);
         mdi.getConnScenarioList().addScenario(scenario1);
       }
     }


   }
 }

 /**
  * Method to add an observation to a model, used when loading metadata
  * @param currentLine
  * @param curModel
  * @throws NumberFormatException
  * @throws ExtendedBNNotFoundException
  * @throws ExtendedStateNotFoundException
  * @return boolean indicating success/failure
  */

 private boolean loadObservation(String currentLine, Model curModel) throws
     NumberFormatException, ExtendedBNNotFoundException,
     ExtendedStateNotFoundException {
   boolean OK = true;
   java.util.StringTokenizer st = new java.util.StringTokenizer(currentLine,
       this.FIELD_SEPERATOR);
   String connMDI = st.nextToken();
   // connBNId is never read from the line, so the branch searching every ExtendedBN of the linked
   // item always runs.
   String connBNId = "-1"; // default for those loaded from .cmp only
   String nodeUniqueIDName = st.nextToken();
   String value = st.nextToken();
   ExtendedNode en = null;
   ExtendedBN ebn = null;
   ExtendedBNList allEXBNs = curModel.getExtendedBNList(); // general (DEFAULT) for if BN filename is there
   if (connBNId.equalsIgnoreCase("-1")) {
     // need to get exbn from related mdi
     MetaDataItem mdi = curModel.getMetaData().getMetaDataItem(new Integer(connMDI));
     allEXBNs = mdi.getConnExtendedBNList();
     // find the node by search through all ebns
     java.util.List exbnList = allEXBNs.getExtendedBNs();
     // check that there is only one node matching the ID
     java.util.List ebnsContainingUniqueId = new java.util.ArrayList();
     // Every ExtendedBN of the item is searched; if more than one holds the unique ID, the last
     // match wins and only a warning is printed.
     for (int i = 0; i < exbnList.size(); i++) {
       ExtendedBN tempBN = (ExtendedBN) exbnList.get(i);
       ExtendedNode tempNode = tempBN.getExtendedNodeWithUniqueIdentifier(nodeUniqueIDName);
       if (tempNode != null) {
         ebn = tempBN;
         en = tempNode;
         ebnsContainingUniqueId.add(ebn);
       }
     }
     // check for double counts
     if (ebnsContainingUniqueId.size() != 1) Environment.out().println("WARNING:  Observation found for node with ID = " + nodeUniqueIDName + ", but MDI = '" + mdi.getName().getShortDescription() + "' has more then one ExtendedBN containing a node with that ID.  Data may be entered in the wrong node.");
   }
   else {
     ebn = allEXBNs.getExtendedBN(new Integer(connBNId).intValue());
     en = ebn.getExtendedNodeWithUniqueIdentifier(nodeUniqueIDName);
   }
   // Returning false makes loadMetadata fire a load-failed event naming this line and stop reading
   // further observations.
   if (en == null) return false;

   // get a suitable scenario
   ScenarioList sl = curModel.getScenarioList();
   java.util.List scenarios = sl.getScenariosConnectedToExtendedBN(ebn.getId());
   // The first scenario connected to the ExtendedBN takes the observation; an empty list throws
   // IndexOutOfBoundsException, caught as a load failure in loadMetadata.
   Scenario s = (Scenario) scenarios.get(0);


   // create a data set
   DataSet ds = new DataSet(new uk.co.weltevik.minerva.util.model.NameDescription("", ""),
                            en.getId());
   Observation observation = null;
   // When the value token equals NULL_STRING, the remaining tokens are state=value pairs, as
   // written by compileObservation for short-answer observations; any other value is stored as a
   // numeric answer string.
   if (value.equalsIgnoreCase(this.NULL_STRING)) {
     // all zeros passed in - need to read in others, which are in format name=value
     String currentToken = st.nextToken();
     // The loop ends only when the tokenizer runs out; a line with NULL_STRING but no following
     // pair throws NoSuchElementException from the first nextToken.
     while (currentToken != null) {
       java.util.StringTokenizer tok = new java.util.StringTokenizer(currentToken,
           this.FIELD_EQUALS);
       String stateName = tok.nextToken();
       String stateValue = tok.nextToken();
       // Pairs whose value is exactly "0.0" add no data point, matching the "0.0" padding written
       // on save for states without a data point.
       if (!stateValue.equalsIgnoreCase("0.0")) {
         // get state
         ExtendedState exs = en.getExtendedStateWithShortDesc(stateName);
         DataPoint dp = new DataPoint(stateName,
                                      new Double(stateValue).doubleValue(),
                                      exs.getId());
         ds.addDataPoint(dp);
       }
       if (st.hasMoreTokens()) {
         currentToken = st.nextToken();
       }
       else {
         currentToken = null;
       }
     }
     observation = new Observation(ebn.getId(), en.getId(), 0, ds,
                                   Observation.OBSERVATION_TYPE_SHORT_ANSWER,
                                   "1.0", en.getConnNodeId(),
                                   en.getExtendedStates().size());
   } else {
     // create observation
     observation = new Observation(ebn.getId(), en.getId(), 0, ds,
                                   Observation.OBSERVATION_TYPE_NUMERIC,
                                   value, en.getConnNodeId(),
                                   en.getExtendedStates().size());
   }
   s.addObservation(observation, true);
   return OK;

 }



   /**
    * Saves the data to a CSV file with a dated name
    *
    * @return the dated file name for future reference (like checking erorr log for selection)
    */
   public String saveDataWithDatedFileName() {

     // format file names: e.g. 17-11-2006_10-15-36.csv
     Calendar c = Calendar.getInstance();
     // Fields are not zero-padded, e.g. 5 March 2007 at 09:04:07 gives "2007-3-5_9-4-7.csv"; two
     // saves in the same second get the same name.
     String file2save = new String();
     file2save += c.get(Calendar.YEAR) + "-";
     // Calendar.MONTH starts at 0, so 1 is added.
     file2save += (c.get(Calendar.MONTH) + 1) + "-";
     file2save += c.get(Calendar.DAY_OF_MONTH) + "_";

     file2save += c.get(Calendar.HOUR_OF_DAY) + "-";
     file2save += c.get(Calendar.MINUTE) + "-";
     file2save += c.get(Calendar.SECOND);
     file2save += ".csv";

     this.saveData(file2save);
     return file2save;
   }


   /**
    * Save the observations and the marginals of all reportable nodes to a CSV file whose path/name is given by fileName.
    * @param fileName the name of the file to save the data to
    */
   public void saveData(String fileName) {
     try {
         // Need to write out one concatenated string, then create the file.
         int noOfObs = 0;
         java.util.List fileStrings = new java.util.ArrayList();
         Model curModel = mf.getCurrentModel();
         MetaData metaData = curModel.getMetaData();
         java.util.Iterator mdis = metaData.getAllMetaDataItems();
         // go to the scenario list and print all of the observations
         while (mdis.hasNext()) {
             MetaDataItem mdi = (MetaDataItem) mdis.next();
             ScenarioList sl = mdi.getConnScenarioList();
             java.util.List obs = sl.getAllObservations();
             for (int j = 0; j < obs.size(); j++) {
                 noOfObs++;
                 Observation ob = (Observation) obs.get(j);
                 String currentLine = compileObservation(ob, metaData.getAllMetaDataItems(), curModel);
                 fileStrings.add(currentLine);
             }
         }
         String count = new Integer(noOfObs).toString();
         // The observation count is inserted at index 0 only after all observation lines are
         // built, so the reader in loadMetadata can take the first line as the number of
         // observation lines that follow.
         fileStrings.add(0, count); // append it at the top



         // get off all reportable nodes
         int noOfMargs = 0;
         mdis = metaData.getAllMetaDataItems();
         while (mdis.hasNext()) {
           MetaDataItem mdi = (MetaDataItem) mdis.next();
           java.util.List exns = mdi.getConnExtendedBNList().
                                 getAllExtendedNodes();
           for(int j=0; j<exns.size(); j++) {
             ExtendedNode exn = (ExtendedNode)exns.get(j);
             if(!exn.getReportable()) continue;
             noOfMargs++;
             String nextLine = compileMarginal(exn, mdi, curModel);
             fileStrings.add(nextLine);
           }

         }

         // tag number of marginals to the *start* of the marginals section, i.e., after all observation data, but before the marginals
         String margCount = new Integer(noOfMargs).toString();
         // The marginal count goes at index noOfObs + 1 because the observation count already sits
         // at index 0; e.g. 3 observations puts this count at index 4, after the three observation
         // lines and before the first marginal line.
         fileStrings.add(noOfObs + 1, margCount); // append it at the right place

         // write strings to the file
         writeStringsToFile(fileName, fileStrings);

         // save model if no errors so far
         this.saveModel();

         this.fireMinervaSaveDataSucceeded("Saving data to CVS file succeeded.",
                                           fileName);
     }
     catch (Exception e) {
         e.printStackTrace(Environment.err());
         this.fireMinervaSaveDataFailed("Saving data to CSV file failed: "
                                        + GenericHelper.getStackTraceAsString(e));
     }
 }


 /**
  * Compile a line of observations into a single string.
  * @param ob
  * @param mdis
  * @return - a string containing the compiled data
  * @throws ExtendedStateNotFoundException
 * @throws QuestionNotFoundException
 * @throws QuestionnaireNotFoundException
 * @throws ExtendedNodeNotFoundException
 * @throws ExtendedBNNotFoundException
  */
    private String compileObservation(Observation ob, java.util.Iterator mdis,
                                      Model curModel) throws
           ExtendedStateNotFoundException, ExtendedBNNotFoundException, ExtendedNodeNotFoundException, QuestionnaireNotFoundException, QuestionNotFoundException {
       int connEXBN = ob.getConnExtendedBNId();
       int connEXN = ob.getConnExtendedNodeId();
       ExtendedBN exbn = curModel.getExtendedBNList().getExtendedBN(connEXBN);
       ExtendedNode exn = exbn.getExtendedNode(connEXN);
       MetaDataItem mdi = null;
       MetaData md = curModel.getMetaData();


       // now go to the tree structure (metaData) and find out which node has the appropriate extendedBN
       while (mdis.hasNext()) {
           MetaDataItem mdi_temp = (MetaDataItem) mdis.next();
           java.util.List extendedBNList = mdi_temp.getConnExtendedBNList().
                                           getExtendedBNs();
           for (int j = 0; j < extendedBNList.size(); j++) {
               ExtendedBN ebn = (ExtendedBN) extendedBNList.get(j);
               if (ebn.getId() == connEXBN) {
                   mdi = mdi_temp;
                   break;
               }
           }
       }
       // go to the questionnaire list and retrieve the question connected to
       // the observed node
       java.util.List qs = curModel.getQuestionnaireList().getAllQuestions();
       Question q = null;
       // If no question matches, q stays null and the question field is left empty.
       for (int i = 0; i < qs.size(); i++) {
           Question tempQ = (Question) qs.get(i);
           if (tempQ.getConnExtendedBNId() == connEXBN &&
               tempQ.getConnExtendedNodeId() == connEXN) {
               q = tempQ;
               break;
           }
       }
       /* This uses FIELD_SEPERATOR */
       String currentLine = new String();
       currentLine = currentLine + mdi.getId();
       currentLine = currentLine + this.FIELD_SEPERATOR;
       currentLine = currentLine + md.getPathAsName(mdi);
       currentLine = currentLine + this.FIELD_SEPERATOR;
       currentLine = currentLine + exn.getName().getShortDescription();
       currentLine = currentLine + this.FIELD_SEPERATOR;
       currentLine = currentLine + (q != null ? q.getName().getShortDescription() : "");

       if (ob.getUserEnteredAnswerMapping() ==
           Observation.OBSERVATION_TYPE_NUMERIC) {
           currentLine = currentLine + this.FIELD_SEPERATOR;
           currentLine = currentLine + ob.getUserEnteredAnswer();
       } else { // short answer
           // This uses FIELD_EQUALS
           currentLine = currentLine + this.FIELD_SEPERATOR;
           currentLine = currentLine + this.NULL_STRING;
           DataSet ds = ob.getDataSet();
           java.util.List dps = ds.getDataPoints();
           // order of states is important, so loop through these instead of through the dps
           java.util.List exstates = exn.getExtendedStates();
           // Pairs follow the node's state order, and each state appears once with "0.0" when it
           // has no data point, so every line for a node has the same number of pairs.
           for(int i = 0; i < exstates.size(); i++) {
             boolean valueAdded = false;
             ExtendedState currentState = (ExtendedState) exstates.get(i);
             currentLine = currentLine + this.FIELD_SEPERATOR;
             currentLine = currentLine + currentState.getName().getShortDescription();
             currentLine = currentLine + this.FIELD_EQUALS;
             for(int j = 0; j < dps.size(); j++) {
               DataPoint dp = (DataPoint) dps.get(j);
               int exsid = dp.getConnObjectId();
               if(exsid == currentState.getId()) {
                 currentLine = currentLine + dp.getValue();
                 valueAdded = true;
               }
             }
             // append zero if value is missing
             if(valueAdded == false) currentLine = currentLine + "0.0";
             }
       }
       return currentLine;
     }

    private String compileMarginal(ExtendedNode exn, MetaDataItem mdi, Model curModel) throws ExtendedBNException {
      String currentLine = new String();
      MetaData md = curModel.getMetaData();
      currentLine = currentLine + mdi.getId();
      currentLine = currentLine + this.FIELD_SEPERATOR;
      currentLine = currentLine + md.getPathAsName(mdi);
      currentLine = currentLine + this.FIELD_SEPERATOR;
      ExtendedBN exbn = curModel.getExtendedBNList().getExtendedBNThatContainsNode(exn);
      currentLine = currentLine + exbn.getName().getShortDescription();
      currentLine = currentLine + this.FIELD_SEPERATOR;
      currentLine = currentLine + exn.getName().getShortDescription();
      currentLine = currentLine + this.FIELD_SEPERATOR;
      MarginalDataStore mds = curModel.getMarginalDataStore();
      MarginalDataItemList mdil = mds.getMarginalDataItemListForNode(exbn, exn);
      java.util.List margDis = mdil.getMarginalDataItems();
      // Only the first marginal data item of the node is written; an empty list throws and the
      // whole save fails.
      MarginalDataItem margDi = (MarginalDataItem)margDis.get(0);
      DataSet ds = margDi.getDataset();
      // Numerical nodes write mean and variance; other nodes write two "N/A" fields so every
      // marginal line keeps the same columns.
      if (exn instanceof NumericalEN) {
        currentLine = currentLine + margDi.getMeanValue() + FIELD_SEPERATOR + margDi.getVarianceValue();
      }
      else currentLine = currentLine + "N/A,N/A";
      java.util.List marginals = ds.getDataPoints();
      for (int k = 0; k < marginals.size(); k++) {
        currentLine = currentLine + FIELD_SEPERATOR;
        DataPoint dp = (DataPoint)marginals.get(k);
        currentLine = currentLine + dp.getLabel() + this.FIELD_EQUALS;
        currentLine += dp.getValue();
      }
      return currentLine;
    }


   // writes strings from a list to a file
   private void writeStringsToFile(String fileName, java.util.List toFile) throws FileHandlingException {
     File f = new File(fileName);
     // writeStrings is given the whole list on each pass, so the file is written once per string.
     for (int i = 0; i < toFile.size(); i++) {
       String s = (String) toFile.get(i);
       FileHandler.writeStrings(toFile, f);
     }
   }

  /**
   * Saves the model
   * @return name of cmp file saved as
   * @throws FileHandlingException
   */
  private String saveModel() throws FileHandlingException {
        // The model is always saved under the name "current", so each save replaces the last.
        mf.simpleSave("current");
        return "current.cmp";
  }


  /**
   * Get the current model from this interface.
   *
   * @return The current model impl.
   */
  public Model getModel() {
    return mf.getCurrentModel();
   }

  /**
   * Add a MinervaListener.
   */
  public synchronized void addMinervaListener(MinervaListener ml) {
    if (minervaListeners.contains(ml))
      return;

    minervaListeners.add(ml);
  }

  /**
   * Remove a MinervaListener.
   */
  public synchronized void removeMinervaListener(MinervaListener ml) {
    minervaListeners.remove(ml);
  }

  /**
   * Notify all MinervaListeners that have registered interest for notification on this event type.
   */
   void fireMinervaInitSucceeded(java.lang.String message) {
    ArrayList copyMinervaListeners;
    synchronized(this) {
      // Listeners are copied under the lock so they can be added or removed during dispatch
      // without disturbing this loop.
      copyMinervaListeners = (ArrayList) minervaListeners.clone();
    }
    int size = copyMinervaListeners.size();
    if(size == 0)
      return;
    MinervaEvent me = new MinervaEvent(this,message);
    for(int i=0; i<size; i++) {
      MinervaListener listener = (MinervaListener) copyMinervaListeners.get(i);
      listener.minervaInitSucceeded(me);
    }
  }

  /**
   * Notify all MinervaListeners that have registered interest for notification on this event type.
   */
   void fireMinervaInitFailed(java.lang.String message) {
    ArrayList copyMinervaListeners;
    synchronized(this) {
      copyMinervaListeners = (ArrayList) minervaListeners.clone();
    }
    int size = copyMinervaListeners.size();
    if(size == 0)
      return;
    MinervaEvent me = new MinervaEvent(this,message);
    for(int i=0; i<size; i++) {
      MinervaListener listener = (MinervaListener) copyMinervaListeners.get(i);
      listener.minervaInitFailed(me);
    }
  }


  /**
   * Notify all MinervaListeners that have registered interest for notification on this event type.
   */
   void fireMinervaLoadMetadataSucceeded(java.lang.String message) {
    ArrayList copyMinervaListeners;
    synchronized(this) {
      copyMinervaListeners = (ArrayList) minervaListeners.clone();
    }
    int size = copyMinervaListeners.size();
    if(size == 0)
      return;
    MinervaEvent me = new MinervaEvent(this,message);
    for(int i=0; i<size; i++) {
      MinervaListener listener = (MinervaListener) copyMinervaListeners.get(i);
      listener.minervaLoadMetadataSucceeded(me);
    }
  }

  /**
   * Notify all MinervaListeners that have registered interest for notification on this event type.
   */
   void fireMinervaLoadMetadataFailed(java.lang.String message) {
    ArrayList copyMinervaListeners;
    synchronized(this) {
      copyMinervaListeners = (ArrayList) minervaListeners.clone();
    }
    int size = copyMinervaListeners.size();
    if(size == 0)
      return;
    MinervaEvent me = new MinervaEvent(this,message);
    for(int i=0; i<size; i++) {
      MinervaListener listener = (MinervaListener) copyMinervaListeners.get(i);
      listener.minervaLoadMetadataFailed(me);
    }
  }

  /**
   * Notify all MinervaListeners that have registered interest for notification on this event type.
   */
   void fireMinervaSaveDataSucceeded(java.lang.String message, java.lang.String filename) {
    ArrayList copyMinervaListeners;
    synchronized(this) {
      copyMinervaListeners = (ArrayList) minervaListeners.clone();
    }
    int size = copyMinervaListeners.size();
    if(size == 0)
      return;
    MinervaEvent me = new MinervaEvent(this,message,filename);
    for(int i=0; i<size; i++) {
      MinervaListener listener = (MinervaListener) copyMinervaListeners.get(i);
      listener.minervaSaveDataSucceeded(me);
    }
  }

  /**
   * Notify all MinervaListeners that have registered interest for notification on this event type.
   */
   void fireMinervaSaveDataFailed(java.lang.String message) {
    ArrayList copyMinervaListeners;
    synchronized(this) {
      copyMinervaListeners = (ArrayList) minervaListeners.clone();
    }
    int size = copyMinervaListeners.size();
    if(size == 0)
      return;
    MinervaEvent me = new MinervaEvent(this,message);
    for(int i=0; i<size; i++) {
      MinervaListener listener = (MinervaListener) copyMinervaListeners.get(i);
      listener.minervaSaveDataFailed(me);
    }
  }

  /**
   * Notify all MinervaListeners that have registered interest for notification on this event type.
   */
   void fireMinervaCompleteQuestionnaireSucceeded(java.lang.String message) {
    ArrayList copyMinervaListeners;
    synchronized(this) {
      copyMinervaListeners = (ArrayList) minervaListeners.clone();
    }
    int size = copyMinervaListeners.size();
    if(size == 0)
      return;
    MinervaEvent me = new MinervaEvent(this,message);
    for(int i=0; i<size; i++) {
      MinervaListener listener = (MinervaListener) copyMinervaListeners.get(i);
      listener.minervaCompleteQuestionnaireSucceeded(me);
    }
  }

  /**
   * Notify all MinervaListeners that have registered interest for notification on this event type.
   */
   void fireMinervaQuestionnaireCompletionFailed(java.lang.String message) {
    ArrayList copyMinervaListeners;
    synchronized(this) {
      copyMinervaListeners = (ArrayList) minervaListeners.clone();
    }
    int size = copyMinervaListeners.size();
    if(size == 0)
      return;
    MinervaEvent me = new MinervaEvent(this,message);
    for(int i=0; i<size; i++) {
      MinervaListener listener = (MinervaListener) copyMinervaListeners.get(i);
      listener.minervaCompleteQuestionnaireFailed(me);
    }
  }






  public static void main(String[] args) {
  }
}

/*
 * Exports the answers held in one scenario to an eleven-column CSV file, and reads such a file
 * back to add observations to a scenario. The input is either a tree of meta data items or a
 * single Bayesian network. On save, a recursive writer handles each item in turn: it writes a row
 * with the item's name, its parent and its child count, then one row per answerable question, then
 * recurses into the children. Each question row holds the current answer, the node id, the network
 * name, any soft-evidence ids and summary statistics from the marginal data store. On load, the
 * whole file is read into memory and a recursive reader walks the same tree in the same
 * depth-first order. It uses the shared field row as its cursor, so the order of rows in the file
 * must match the order of children in the model. The same cursor and the terminate flag back the
 * Progressable methods, so a monitor can poll progress while a load runs.
 */
package uk.co.weltevik.minerva.model.metadata;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import uk.co.weltevik.minerva.model.MarginalDataItem;
import uk.co.weltevik.minerva.model.MarginalDataItemList;
import uk.co.weltevik.minerva.model.MarginalDataStore;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.BooleanEN;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNList;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateNotFoundException;
import uk.co.weltevik.minerva.model.extendedbn.LabelledEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.questionnaire.AnswerNotFoundException;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.questionnaire.QuestionnaireList;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.ObservationNotDirectException;
import uk.co.weltevik.minerva.model.scenario.ObservationNotInitialisedException;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.io.CSVReader;
import uk.co.weltevik.minerva.util.io.CSVWriter;
import uk.co.weltevik.minerva.util.logs.LogDetails;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;
import uk.co.weltevik.minerva.util.model.Progressable;

/**
 * This class creates a CSV file presenting a hierarchical set of meta data
 * descriptions and their associated questions, and loads such a file back
 * into a scenario. It is used to transfer Observations/Answers between
 * scenarios.
 */
public class MetaDataCSVHandler implements Progressable {
	/** Log of the messages produced while saving and loading meta data templates. */
    LogDetails logDetails = new LogDetails();
    
    /** Prefix to indicate soft evidence */
    public static final String SOFT_EVIDENCE_LABEL = "Soft Evidence ";
    
    /** If soft evidence, a char to indicate the start of the state count */
    public static final char SOFT_EVIDENCE_STATE_COUNT_SEPARATOR = '{';
    
    /**
     * Closes the soft-evidence list. The reader strips only the first occurrence of this
     * character, so state labels and values must not contain it.
     */
    public static final char SOFT_EVIDENCE_STATE_COUNT_SEPARATOR_END = '}';
    
    /** If soft evidence, a char to separate soft evidence states */
    public static final char SOFT_EVIDENCE_STATE_SEPARATOR = '|';
    
    /** The soft evidence marker */
    public static final String SOFT_EVIDENCE_MARKER = SOFT_EVIDENCE_LABEL + SOFT_EVIDENCE_STATE_COUNT_SEPARATOR;

    private Model model;

    /**
     * Getter for fetching the log details created when saving and loading MDI
     * definitions
     * 
     * @return the LogDetails object
     */
    public LogDetails getLogDetails() {
        // The same LogDetails instance is kept for the handler's whole life; nothing in this class
        // replaces it.
        return logDetails;
    }

    /**
     * Method for creating a meta data csv template
     * 
     * @param writer The CSV Writer
     * @param md The MetaData object
     * @param mdi The MetaDataItem object
     * @param parentName The parent of the object
     * @param scenario The scenario whose observations are written
     */
    private static void WriteMetaDataTemplate(CSVWriter writer, MetaData md,
        NamedFamilyMember mdi, String parentName, Scenario scenario) {

        /** The marginal data store used to retrieve the probabilities written to file. */
        MarginalDataStore mds = md.getConnModel().getMarginalDataStore();
        
        // A MetaDataItem gets its own item row, its networks' question rows and a recursive pass
        // over its children. Anything else is cast to ExtendedBN below and produces question rows
        // only, with no item row.
        boolean isMdi = mdi instanceof MetaDataItem;

        // The questionnaire list links each network and node pair to the questions whose answers
        // are exported.
        QuestionnaireList ql = md.getConnModel().getQuestionnaireList();
        List ebns;

        if (isMdi) {
            // The item row has exactly three cells: name, parent name (empty at the top) and child
            // count as a decimal string. The reader checks the name and the count against the
            // model and treats any row with fewer than four cells as the end of a block of
            // question rows.
            writer.writeNext(new String[] {mdi.getName().getShortDescription(),
                    parentName, mdi.getChildren().size() + ""});

            ExtendedBNList ebnList = ((MetaDataItem) mdi).getConnExtendedBNList();
            ebns = ebnList.getExtendedBNs();
        } else {
            // Wraps the single network in a list so that the same network loop serves both cases.
            ebns = new ArrayList();
            ebns.add(mdi);
        }

        for (int i = 0; i < ebns.size(); i += 1) {
            ExtendedBN ebn;
            List enodes;

            ebn = (ExtendedBN)ebns.get(i);
        	
            enodes = ebn.getExtendedNodes();

            for (int j = 0; j < enodes.size(); j += 1) {
                ExtendedNode enode = (ExtendedNode)enodes.get(j);

                // A node with no connected questions contributes no rows.
                List questions = ql.getQuestionsConnectedToNode(ebn, enode);
                Question q = null;

                for (int k = 0; k < questions.size(); k += 1) {
                	Question possQuest = (Question)questions.get(k);
                	// q is always set to the current question, so the q!=null test below is always
                	// true inside this loop.
                	q = possQuest;
    			
    			String questionName = possQuest.getName().getShortDescription();
                	String questionExpressionVariable = "";
                	String notes = "";

                    String summmaryStatistics = "";

                    // Observations are looked up by network id and node id, so every question on
                    // the same node sees the same list.
                    List/*<Observation>*/ observations = scenario.getObservations(ebn.getId(), enode.getId());

                            // The dialog only warns; the row is still written with the name
                            // unchanged.
                            if (questionName.startsWith("=") || questionName.startsWith("-") || questionName.startsWith("+")) {
                                Logger.err().println("Question name contains +, - or = character at start of name. These are reserved as special characters in Excel. " + questionName);
                                JOptionPane.showMessageDialog(Logger.getTopLevelComponent(), "Question name " + questionName + " contains +, - or = character at start of name. These are reserved as special characters in Excel.\n", "Question name invalid in Excel", 
                                        JOptionPane.ERROR_MESSAGE);
    
                            }
                            
                            // Answering mode 2 questions are left out of the template
                            if (q!=null && enode.getAnswerable()==true && (q.getRecommendedAnsweringMode()!= 2)) {
                                //get the marginal for the node in order to write marginal probs or values to the file.
                                MarginalDataItemList mdil = mds.getMarginalDataItemListForNode(ebn, enode);
    
                                // Returns from this call only. The remaining nodes of this item
                                // and all of its children are not written, but the calling level
                                // still goes on with the remaining siblings. The dialog can
                                // therefore appear once per uncalculated item.
                                if (mdil.getMarginalDataItems().isEmpty()) {
                                    JOptionPane.showMessageDialog(Logger.getTopLevelComponent(), "Nothing to export because model not calculated. Run a calculation.\n", "Model not calculated", JOptionPane.ERROR_MESSAGE);
                                    return ;
                                }
                                
                                // Stays empty when no observation applies. The reader logs an
                                // empty value as "No data found" and adds nothing for it.
                                String value = "";
    
                                String scenarioName = scenario.getName().getShortDescription();
                                
                                List/*<MarginalDataItem>*/ mdiList = mdil.getMarginalDataItems();
                                // Starts from the first marginal item; the loop then stops at the
                                // one whose scenario name equals the exported scenario. If none
                                // matches, mditem ends on the last item. For example, with items
                                // for scenarios A, B and C, exporting B stops at index 1, and
                                // exporting X leaves C.
                                MarginalDataItem mditem = (MarginalDataItem)mdiList.get(0);
                                
                                
                                for (int p = 0; p < mdiList.size(); p++) {
                                    mditem = (MarginalDataItem)mdiList.get(p);
                                    String name = mditem.getScenarioName();
                                    if (scenarioName.equals(name)) { 
                                        break;
                                    }
                                }
    
                                // Continuous nodes other than ranked nodes get summary statistics.
                                // Every other node gets one label=value pair per state.
                                if ((enode instanceof ContinuousEN) && !(enode instanceof RankedEN)) {
                                	summmaryStatistics = "Mean=" + mditem.getMeanValue();
                                	summmaryStatistics = summmaryStatistics + " | Median=" + mditem.getMedianValue();                                                                
                                	summmaryStatistics = summmaryStatistics + " | Variance=" + mditem.getVarianceValue();                                                                
                                	summmaryStatistics = summmaryStatistics + " | Standard Deviation=" + mditem.getStandardDeviationValue();
                                	List localPercentileValueList = new ArrayList();
                                	ContinuousEN node = (ContinuousEN)enode;
                                	// The lower and upper percentile labels come from entries 0
                                	// and 2 of the list that the node builds for this marginal.
                                	localPercentileValueList = node.getPercentileSettingsAndValues(mditem);
                                	summmaryStatistics = summmaryStatistics + " | Lower Percentile [" + localPercentileValueList.get(0) + "] =" + mditem.getLowerPercentile();
                                	summmaryStatistics = summmaryStatistics + " | Upper Percentile [" + localPercentileValueList.get(2) + "] =" + mditem.getUpperPercentile();
                                }else{
                                	// Joins the marginal data points with " | ". For example, two
                                	// states give "Low=0.2 | High=0.8", with no separator before
                                	// the first pair.
                                	List marginals = mditem.getDataset().getDataPoints();
        
                                	String c = "";
                                	for (int mi = 0; mi < marginals.size(); mi++) {
                                		DataPoint marginal = (DataPoint)marginals.get(mi);
        
                                		summmaryStatistics = summmaryStatistics + c + marginal.getLabel() + "=" + marginal.getValue();
                                		c = " | ";
                                	}
                                }
                                
                                //get the question answer from the observation if exists
                                if (observations.size()>0) {
                                	// In answering mode 3, the first observation whose expression
                                	// variable matches the question's (ignoring case) supplies the
                                	// value. That variable name is also written to column 5, which
                                	// the reader uses to find the question again.
                                	if (q.getRecommendedAnsweringMode() == 3) {
                                        for (int obsi = 0; obsi < observations.size(); obsi++) {
                                            Observation obs = (Observation)observations.get(obsi);
                                            if (obs.getExpressionVariableName().equalsIgnoreCase(q.getExpressionVariableName())) {
                                                questionExpressionVariable = q.getExpressionVariableName();
                                                value = obs.getUserEnteredAnswer();
                                                break;
                                            }
                                        }                                		
                                	}else {
                                        // For other modes, the first observation without an
                                        // expression variable supplies the value. Observations
                                        // made through a formula are skipped.
                                        for (int obsi = 0; obsi < observations.size(); obsi++) {
                                            Observation obs = (Observation)observations.get(obsi);
                                            // Ignore any formula answers
                                            if (obs.getExpressionVariableName().length()>0) continue;
                                            
                                            // In mode 1 a direct observation gives a state index.
                                            // If the observation is not direct, its soft evidence
                                            // is exported instead, in the first catch block.
                                            if (q.getRecommendedAnsweringMode() == 1) {
                                                try {
                                                    int obsId = obs.getDirectObservation();
                                                    // The direct observation is used as an index into
                                                    // the node's state list, and that state's short name
                                                    // is written.
                                                    ExtendedState es = (ExtendedState)enode.getExtendedStates().get(obsId);
                                                    value = es.getName().getShortDescription();
                                                    break;
                                                }
                                                catch (ObservationNotDirectException e) {
                                                    // Builds "Soft Evidence {label=value|...}" and
                                                    // writes the data points' connected object ids to
                                                    // notes in the same order. The reader pairs them by
                                                    // position. For example, states High 0.7 (id 12) and
                                                    // Low 0.3 (id 13) give the value "Soft Evidence
                                                    // {High=0.7|Low=0.3}" and the notes "12|13".
                                                    DataSet softev = obs.getDataSet();
                                                    List dps = softev.getDataPoints();
                                                    value = SOFT_EVIDENCE_MARKER;
                                                    for (int seIndex = 0; seIndex < softev.size(); seIndex++) {
                                                        DataPoint dp = (DataPoint)dps.get(seIndex);
                                                        String evidence = dp.getLabel() + "=" + dp.getValue();
                                                        if (seIndex > 0) {
                                                            value = value + SOFT_EVIDENCE_STATE_SEPARATOR + evidence;
                                                            notes = notes + SOFT_EVIDENCE_STATE_SEPARATOR + dp.getConnObjectId();
                                                        }
                                                        else {
                                                            value = value + evidence;
                                                            notes = notes + dp.getConnObjectId();
                                                        }
                                                    }
                                                    value = value + SOFT_EVIDENCE_STATE_COUNT_SEPARATOR_END;
                                                    break;
                                                }
                                                catch (ObservationNotInitialisedException e) {
                                                    // An observation that was never initialised exports
                                                    // as empty and ends the search.
                                                    value = "";
                                                    break;
                                                }
                                            }
                                            else {
                                            	// Modes other than 1 and 3 export the raw
                                            	// user-entered answer.
                                            	value = obs.getUserEnteredAnswer();
                                            	break;
                                            }
                                        }
                                	}
                                }
                                
                                // The eleven cells line up with the title row. Columns 0–2 and 8
                                // are left blank, and column 6 holds the node id, which is how the
                                // reader tells question rows from item rows.
                                writer.writeNext(new String[] { "", "", "", value, questionName, questionExpressionVariable, enode.getConnNodeId(), ebn.getName().getShortDescription(), "", notes, summmaryStatistics } );
                            }
                }
            }
        }
        // Children are written after all of this item's question rows, with this item's name as
        // their parent. This depth-first order is the one ReadMetaDataTemplate follows.
        if (isMdi) {
            for (int i = 0; i < mdi.getChildren().size(); i++) {
                MetaDataItem mdinew = (MetaDataItem)mdi.getChildren().get(i);
                WriteMetaDataTemplate(writer, md, mdinew,
                    mdi.getName().getShortDescription(), scenario);
            }
        }
    }

    /**
     * Method for saving a meta data template of all the answers and observations
     * in a csv format
     * 
     * @param fileLocation The fileLocation
     * @param md The MetaData object
     * @param mdi The MetaDataItem object
     * @param scenario The scenario whose observations are saved
     * @throws IOException
     */
    public static void SaveMetaDataTemplate(String fileLocation, MetaData md,
        NamedFamilyMember mdi, Scenario scenario) throws IOException {
        // The try covers the whole write, so an IOException raised inside it is reported in a
        // dialog and the method returns normally instead of throwing.
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(fileLocation));
            CSVWriter writer = new CSVWriter(bw);

            // Column-title row. LoadMetaDataTemplate skips it by starting the cursor at 1.
            writer.writeNext(new String[] {"Object Name", "Parent Object", "",
                    "Question Value", "Question Name", "Question Expression Variable", "Node Id", "Bayesian network", "Meta Data Name", "Notes", "Summary Statistics/State Values"});

            // The top node has no parent, so its parent cell is empty.
            WriteMetaDataTemplate(writer, md, mdi, "", scenario);
            // Flushes before closing so that all buffered rows reach the file.
            writer.flush();
            writer.close();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(Logger.getTopLevelComponent(),
                "There was a problem saving the specified file: " + e,
                "IO Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reads rows from the shared field row, in the order written by WriteMetaDataTemplate. It
     * returns the index of the first row not consumed, or -1 when an item's name or child count
     * does not match the model. Child calls overwrite row with their result, and a -1 from a child
     * is returned at once.
     */
    private int ReadMetaDataTemplate(MetaData md, NamedFamilyMember mdi,
        Scenario scn, List strings) throws ExtendedStateNotFoundException {
        boolean isMdi = mdi instanceof MetaDataItem;

        if (isMdi) {
            // The row at the cursor must be this item's own three-cell row, because the caller
            // leaves the cursor just past the previous block.
            String[] mdiInformation = (String[])strings.get(row);
            // This check only logs; cells 0 and 2 are still read on the lines below.
            if (mdiInformation.length < 3) {
                logDetails.addLog("Row data not in correct format. Requires Object Name, Parent (if any) and Child Count. Please review row "
                                  + (row + 1),
                                  true);
            }
            String mdiName = mdiInformation[0];
            // Integer.parseInt throws NumberFormatException on a non-numeric third cell, and
            // nothing in this method catches it.
            int childrenCount = Integer.parseInt(mdiInformation[2]);

            // Do some checking
            if (!mdiName.equalsIgnoreCase(mdi.getName().getShortDescription())) {
                logDetails.addLog("Found \"" + mdiName
                                  + "\" in data file but should be \"" +
                    mdi.getName().getShortDescription() + "\". Please review row "
                                  + (row + 1),
                                  true);
                // -1 tells every calling level to stop without reading further rows.
                return -1;
            }

            // The file's child count must equal the model's exactly, because children are later
            // read one block each, in order.
            if (childrenCount != mdi.getChildren().size()) {
                logDetails.addLog("Children count not matched correctly for "
                                  + mdiName + ". Please review row " + (row + 1),
                                  true);
                return -1;
            }

            // Steps past the item row to its first question row.
            row += 1;
            ExtendedBNList ebnList = ((MetaDataItem)mdi).getConnExtendedBNList();

            // Stops at the end of the data, or as soon as terminateProgressableTask is set by
            // another caller.
            while ((row < strings.size()) && (terminateProgressableTask == false)) {
                String[] values = (String[])strings.get(row);

                // The block ends at a row with fewer than four cells, such as a child's three-cell
                // item row, or at a row with no node id in column 6.
                if ((values.length < 4) || (values[6] == null) ||
                    (values[6].length() == 0)) {
                    break;
                }

                String questionValue = values[3];
                String questionName = values[4];
                String questionExpresionVariable = values[5];
                String nodeId = values[6];
                String ebnName = values[7];

                // The network is looked up by name only among this item's networks.
                ExtendedBN ebn = ebnList.getExtendedBNWithName(ebnName);
                ExtendedNode en = (ebn == null) ? null : ebn.getExtendedNode(nodeId);

                // An unknown network or node is logged, and its row is skipped so reading can go
                // on.
                if (ebn == null) {
                    logDetails.addLog("Could not find Risk Object with name " +
                                      ebnName, true);
                    row += 1;
                    continue;
                }

                if (en == null) {
                    logDetails.addLog("Could not find Node with name " + nodeId,
                                      true);
                    row += 1;
                    continue;
                }

                // These type strings are passed to Model.generateObservation. Ranked, Boolean and
                // labelled nodes use "Observation"; all other nodes use the programmatic type.
                String observationType = "ObservationValueProgramatic";

                if ((en instanceof RankedEN) ||
                    (en instanceof BooleanEN) || (en instanceof LabelledEN)) {
                    observationType = "Observation";
                }

                try {
                    // An empty value only produces a log entry; no observation is created.
                    if (questionValue.length() != 0) {
                    	// Picks the first matching question. Mode 3 questions match on a non-empty
                    	// expression variable equal to column 5 (case-sensitive); all others match
                    	// on a short name equal to column 4.
                    	List questions = md.getConnModel().getQuestionnaireList().getQuestionsConnectedToNode(ebn, en);
                    	Question q = null;
                    	for (int qi=0; qi<questions.size();qi++) {
                    		Question qi2 = (Question) questions.get(qi);
                    		if (qi2.getRecommendedAnsweringMode()==3) {
                    			if (qi2.getExpressionVariableName().length()>0 && qi2.getExpressionVariableName().equals(questionExpresionVariable)) {
                    				q= qi2;
                    				break;
                    			}
                    		}
                    		else {
                    			if (qi2.getName().getShortDescription().equals(questionName)) {
                    				q= qi2;
                    				break;
                    			}
                    		}
                    	}
                    	// A row whose question cannot be found is logged and skipped.
                    	if (q==null) {
                    		logDetails.addLog("Could not find Question " +
                                     questionName + " in Node with name " + nodeId,
                                     true);
                    		row += 1;
                    		continue;
                    	}
                    	
						Observation observation;
                        // Soft evidence is built here and added to the scenario directly. Any
                        // other value goes through Model.generateObservation with the type chosen
                        // above.
                        if (questionValue.startsWith(SOFT_EVIDENCE_MARKER)) {
                            String notes = values[9];
                            observation = createObservationForSoftEvidence(questionValue, notes, q, en, strings);
                            scn.addObservation(observation, true);
                        }
                        else {
                            observation = Model.generateObservation(
                                observationType, questionValue, scn, en, ebn,
                                md.getConnModel());
                        }
						
                    	// For mode 3 the expression-variable mapping is set on the observation
                    	// after it has been created.
                    	if (q.getRecommendedAnsweringMode()==3) {
                    		observation.setUserEnteredAnswerMapping(Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE);
                    		observation.setExpressionVariableName(questionExpresionVariable);
                    	}

                        logDetails.addLog("Successfully added data " +
                                          questionValue + " for " +
                                          questionName, false);
                    } else {
                        logDetails.addLog("No data found for " + questionName,
                                          true);
                    }
                } catch (AnswerNotFoundException e) {
                    logDetails.addLog("Data " + questionValue + " for " +
                                      questionName +
                                      " does not match the state range", true);
                }

                row += 1;
            }

            // Reads each child's block in the model's child order, continuing from the cursor left
            // by the previous child. It stops early if termination is requested.
            for (int i = 0; (i < childrenCount) &&
                    (terminateProgressableTask == false); i++) {
                MetaDataItem mdiNew = (MetaDataItem)mdi.getChildren().get(i);
                row = ReadMetaDataTemplate(md, mdiNew, scn, strings);
                // A failure in any descendant aborts the whole load.
                if (row < 0) {
                    return -1;
                }
            }
        } else {
            // The non-item case: mdi must be an ExtendedBN, and the rows are read against that
            // network alone.
            ExtendedBN ebn = (ExtendedBN)mdi;
            
            while ((row < strings.size()) && (terminateProgressableTask == false)) {
                String[] values = (String[])strings.get(row);

                if ((values.length < 4) || (values[6] == null) ||
                    (values[6].length() == 0)) {
                    break;
                }

                //Read in the question value, name, expression variable, node id and net name from the loaded FILE
                String questionValue = values[3];
                String questionName = values[4];
                String questionExpresionVariable = values[5];
                String nodeId = values[6];
                String ebnName = values[7];
                String notes = "";
                
                // Stops at the first row that names another network, returning the cursor with
                // that row not consumed.
                if (ebn.getName().getShortDescription().compareToIgnoreCase(ebnName)!=0) return row;

                ExtendedNode en = ebn.getExtendedNode(nodeId);

                if (en == null) {
                    logDetails.addLog("Could not find Node with name " + nodeId,
                                      true);
                    row += 1;
                    continue;
                }

                String observationType = "ObservationValueProgramatic";

                if ((en instanceof RankedEN) ||
                    (en instanceof BooleanEN) || (en instanceof LabelledEN)) {
                    observationType = "Observation";
                }

                try {
                    if (questionValue.length() != 0) {
                        List questions = md.getConnModel().getQuestionnaireList().getQuestionsConnectedToNode(ebn, en);
                        Question q = null;
                        for (int qi=0; qi<questions.size();qi++) {
                            Question qi2 = (Question) questions.get(qi);
                            if (qi2.getRecommendedAnsweringMode()==3) {
                                if (qi2.getExpressionVariableName().length()>0 && qi2.getExpressionVariableName().equals(questionExpresionVariable)) {
                                    q= qi2;
                                    break;
                                }
                            }
                            else {
                                if (qi2.getName().getShortDescription().equals(questionName)) {
                                    q= qi2;
                                    break;
                                }
                            }
                        }
                        if (q==null) {
                            logDetails.addLog("Could not find Question " + questionName + " in Node with name " + nodeId, true);
                            row += 1;
                            continue;
                        }

						Observation observation;
                        DataSet ds = new DataSet();
                        
                        if (questionValue.startsWith(SOFT_EVIDENCE_MARKER)) {
                            notes = values[9];
                            observation = createObservationForSoftEvidence(questionValue, notes, q, en, strings);
                            scn.addObservation(observation, true);
                        }
                        else if (q.getRecommendedAnsweringMode() == 3) {
                            // Mode 3 answers are built directly: a DataSet keyed to the question's
                            // node, answering mode 3, and the raw value text as the answer.
                            ds = new DataSet(new NameDescription("", ""), q.getConnExtendedNodeId());
                            observation = new Observation(
                                q.getConnExtendedBNId(), 
                                q.getConnExtendedNodeId(),
                                q.getId(),
                                ds,
                                3,
                                questionValue);
                            observation.setUserEnteredAnswerMapping(Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE);
                            observation.setExpressionVariableName(q.getExpressionVariableName());
                            scn.addObservation(observation, true);
                        }
                        else {
                            // Other values go through Model.generateObservation. Unlike the item
                            // branch, this branch sets no expression-variable mapping afterwards.
                            observation = Model.generateObservation(observationType, questionValue, scn, en, ebn, md.getConnModel());

                        }

                        logDetails.addLog("Successfully added data " + questionValue + " for " + questionName, false);
                    }
                    else {
                        logDetails.addLog("No data found for " + questionName, true);
                    }
                } catch (AnswerNotFoundException e) {
                    logDetails.addLog("Data " + questionValue + " for " + questionName + " does not match the state range", true);
                }

                row += 1;
            } // end while loop for processing a row of events
        } // end else branch for dealing with EBN

        // The cursor now points to the first row that belongs to the next block, or equals the row
        // count.
        return row;
    }

    /**
     * Walks the rows the same way as ReadMetaDataTemplate, with two differences. Each child's
     * result is assigned to row without a check for -1. In the network branch, mode 3 answers also
     * go through Model.generateObservation, and the expression-variable mapping is set afterwards.
     * Its recursive calls go to ReadMetaDataTemplate, not to itself.
     */
    private int ReadMetaDataTemplateORIGINAL(MetaData md, NamedFamilyMember mdi,
        Scenario scn, List strings) throws ExtendedStateNotFoundException {
        boolean isMdi = mdi instanceof MetaDataItem;

        if (isMdi) {
            String[] mdiInformation = (String[])strings.get(row);
            if (mdiInformation.length < 3) {
                logDetails.addLog("Row data not in correct format. Requires Object Name, Parent (if any) and Child Count. Please review row "
                                  + (row + 1),
                                  true);
            }
            String mdiName = mdiInformation[0];
            int childrenCount = Integer.parseInt(mdiInformation[2]);

            // Do some checking
            if (!mdiName.equalsIgnoreCase(mdi.getName().getShortDescription())) {
                logDetails.addLog("Found \"" + mdiName
                                  + "\" in data file but should be \"" +
                    mdi.getName().getShortDescription() + "\". Please review row "
                                  + (row + 1),
                                  true);
                return -1;
            }

            if (childrenCount != mdi.getChildren().size()) {
                logDetails.addLog("Children count not matched correctly for "
                                  + mdiName + ". Please review row " + (row + 1),
                                  true);
                return -1;
            }

            row += 1;
            ExtendedBNList ebnList = ((MetaDataItem)mdi).getConnExtendedBNList();

            while ((row < strings.size()) && (terminateProgressableTask == false)) {
                String[] values = (String[])strings.get(row);

                if ((values.length < 4) || (values[6] == null) ||
                    (values[6].length() == 0)) {
                    break;
                }

                String questionValue = values[3];
                String questionName = values[4];
                String questionExpresionVariable = values[5];
                String nodeId = values[6];
                String ebnName = values[7];

                ExtendedBN ebn = ebnList.getExtendedBNWithName(ebnName);
                ExtendedNode en = (ebn == null) ? null : ebn.getExtendedNode(nodeId);

                if (ebn == null) {
                    logDetails.addLog("Could not find Risk Object with name " +
                                      ebnName, true);
                    row += 1;
                    continue;
                }

                if (en == null) {
                    logDetails.addLog("Could not find Node with name " + nodeId,
                                      true);
                    row += 1;
                    continue;
                }

                String observationType = "ObservationValueProgramatic";

                if ((en instanceof RankedEN) ||
                    (en instanceof BooleanEN) || (en instanceof LabelledEN)) {
                    observationType = "Observation";
                }

                try {
                    if (questionValue.length() != 0) {
                    	List questions = md.getConnModel().getQuestionnaireList().getQuestionsConnectedToNode(ebn, en);
                    	Question q = null;
                    	for (int qi=0; qi<questions.size();qi++) {
                    		Question qi2 = (Question) questions.get(qi);
                    		if (qi2.getRecommendedAnsweringMode()==3) {
                    			if (qi2.getExpressionVariableName().length()>0 && qi2.getExpressionVariableName().equals(questionExpresionVariable)) {
                    				q= qi2;
                    				break;
                    			}
                    		}
                    		else {
                    			if (qi2.getName().getShortDescription().equals(questionName)) {
                    				q= qi2;
                    				break;
                    			}
                    		}
                    	}
                    	if (q==null) {
                    		logDetails.addLog("Could not find Question " +
                                     questionName + " in Node with name " + nodeId,
                                     true);
                    		row += 1;
                    		continue;
                    	}
                    	
						Observation observation;
                        if (questionValue.startsWith(SOFT_EVIDENCE_MARKER)) {
                            String notes = values[9];
                            observation = createObservationForSoftEvidence(questionValue, notes, q, en, strings);
                            scn.addObservation(observation, true);
                        }
                        else {
                            observation = Model.generateObservation(
                                observationType, questionValue, scn, en, ebn,
                                md.getConnModel());
                        }
						
                    	if (q.getRecommendedAnsweringMode()==3) {
                    		observation.setUserEnteredAnswerMapping(Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE);
                    		observation.setExpressionVariableName(questionExpresionVariable);
                    	}

                        logDetails.addLog("Successfully added data " +
                                          questionValue + " for " +
                                          questionName, false);
                    } else {
                        logDetails.addLog("No data found for " + questionName,
                                          true);
                    }
                } catch (AnswerNotFoundException e) {
                    logDetails.addLog("Data " + questionValue + " for " +
                                      questionName +
                                      " does not match the state range", true);
                }

                row += 1;
            }

            for (int i = 0; (i < childrenCount) &&
                    (terminateProgressableTask == false); i++) {
                MetaDataItem mdiNew = (MetaDataItem)mdi.getChildren().get(i);
                // The child's result, including -1, is stored straight into the shared cursor
                // before the next child is read.
                row = ReadMetaDataTemplate(md, mdiNew, scn, strings);
            }
        } else {
            ExtendedBN ebn = (ExtendedBN)mdi;

            while ((row < strings.size()) && (terminateProgressableTask == false)) {
                String[] values = (String[])strings.get(row);

                if ((values.length < 4) || (values[6] == null) ||
                    (values[6].length() == 0)) {
                    break;
                }

                //Read in the question value, name, expression variable, node id and net name from the loaded FILE
                String questionValue = values[3];
                String questionName = values[4];
                String questionExpresionVariable = values[5];
                String nodeId = values[6];
                String ebnName = values[7];
                String notes = "";
                
                // As in ReadMetaDataTemplate, a row naming a different network ends this network's
                // block.
                if (ebn.getName().getShortDescription().compareToIgnoreCase(ebnName)!=0) return row;

                ExtendedNode en = ebn.getExtendedNode(nodeId);

                if (en == null) {
                    logDetails.addLog("Could not find Node with name " + nodeId,
                                      true);
                    row += 1;
                    continue;
                }

                String observationType = "ObservationValueProgramatic";

                if ((en instanceof RankedEN) ||
                    (en instanceof BooleanEN) || (en instanceof LabelledEN)) {
                    observationType = "Observation";
                }

                try {
                    if (questionValue.length() != 0) {
                    	List questions = md.getConnModel().getQuestionnaireList().getQuestionsConnectedToNode(ebn, en);
                    	Question q = null;
                    	for (int qi=0; qi<questions.size();qi++) {
                    		Question qi2 = (Question) questions.get(qi);
                    		if (qi2.getRecommendedAnsweringMode()==3) {
                    			if (qi2.getExpressionVariableName().length()>0 && qi2.getExpressionVariableName().equals(questionExpresionVariable)) {
                    				q= qi2;
                    				break;
                    			}
                    		}
                    		else {
                    			if (qi2.getName().getShortDescription().equals(questionName)) {
                    				q= qi2;
                    				break;
                    			}
                    		}
                    	}
                    	if (q==null) {
                    		logDetails.addLog("Could not find Question " +
                                     questionName + " in Node with name " + nodeId,
                                     true);
                    		row += 1;
                    		continue;
                    	}
                    	
						Observation observation;
                        // Soft evidence takes its connected ids from column 9 and is added to the
                        // scenario here.
                        if (questionValue.startsWith(SOFT_EVIDENCE_MARKER)) {
                            notes = values[9];
                            observation = createObservationForSoftEvidence(questionValue, notes, q, en, strings);
                            scn.addObservation(observation, true);
                        }
                        else {
                            observation = Model.generateObservation(
                                observationType, questionValue, scn, en, ebn,
                                md.getConnModel());
                        }
						
                    	// The mapping is applied to whichever observation was created, soft or
                    	// generated.
                    	if (q.getRecommendedAnsweringMode()==3) {
                    		observation.setUserEnteredAnswerMapping(Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE);
                    		observation.setExpressionVariableName(questionExpresionVariable);
                    	}

                        logDetails.addLog("Successfully added data " +
                                          questionValue + " for " +
                                          questionName, false);
                    } else {
                        logDetails.addLog("No data found for " + questionName,
                                          true);
                    }
                } catch (AnswerNotFoundException e) {
                    logDetails.addLog("Data " + questionValue + " for " +
                                      questionName +
                                      " does not match the state range", true);
                }

                row += 1;
            }
        }

        return row;
    }

    /**
     * Turns an exported soft-evidence value and its notes back into an Observation holding one
     * data point per state. For example, "Soft Evidence {High=0.7|Low=0.3}" with notes "12|13"
     * yields High 0.7 with id 12 and Low 0.3 with id 13.
     */
    private Observation createObservationForSoftEvidence(String questionValue, String notes, Question qToUse, ExtendedNode en, List strings) {
        // The brace is escaped because replaceFirst treats its first argument as a regular
        // expression.
        questionValue = questionValue.replaceFirst("Soft Evidence \\{", "");
        questionValue = questionValue.replaceFirst("\\" + SOFT_EVIDENCE_STATE_COUNT_SEPARATOR_END, "");
        DataSet ds = new DataSet(new NameDescription("", ""), qToUse.getConnExtendedNodeId());
        // '|' is escaped for the same reason: unescaped, it would split at every position.
        String[] softEvidenceData = questionValue.split("\\" + SOFT_EVIDENCE_STATE_SEPARATOR);
        String[] softEvidenceIds = notes.split("\\" + SOFT_EVIDENCE_STATE_SEPARATOR);
        int softEvidenceCount = softEvidenceData.length;
        for (int i=0; i<softEvidenceCount; i++) {	// Cycle thru soft ev
            String dpName = softEvidenceData[i];
            // Each entry must have the form label=value. The part after the first '=' is parsed
            // with Double.parseDouble, which throws NumberFormatException on bad text.
            String[] dpInfo = dpName.split("=");
            dpName = dpInfo[0];
            String dpValue = dpInfo[1];
            // The ids are paired with the entries by position, so notes must hold at least as many
            // '|'-separated integers as there are entries.
            int connObjectId = Integer.parseInt(softEvidenceIds[i]);
            DataPoint dp = new DataPoint();
            dp.setConnObjectId(connObjectId);
            dp.setLabel(dpName);
            dp.setValue(Double.parseDouble(dpValue));
            ds.addDataPoint(dp);
        }
        // Passes the node's connected id and its state count alongside the network id, node id and
        // data set taken from the question.
        return new Observation(qToUse.getConnExtendedBNId(), qToUse.getConnExtendedNodeId(), 0, ds, 0,
                "", en.getConnNodeId(), en.getExtendedStates().size());
    }

    /**
     * Set only when a load aborts with -1. resetProgressableTask does not clear it.
     */
    boolean errors = false;
    
    public boolean hasErrors() {
        return errors;
    }
    
    /**
     * Method which loads meta data template to scenario contained in a
     * {@linkplain Model model}
     * 
     * @param fileLocation The file location
     * @param md The MetaData object
     * @param mdi The NamedFamilyMember
     * @param scn The scenario the observations are added to
     * @throws IOException
     * @throws ExtendedStateNotFoundException
     */
    public boolean LoadMetaDataTemplate(String fileLocation, MetaData md,
        NamedFamilyMember mdi, Scenario scn) throws IOException,
        ExtendedStateNotFoundException {
        // The whole file is read into memory before any row is processed.
        BufferedReader br = new BufferedReader(new FileReader(fileLocation));

        CSVReader reader = new CSVReader(br);

        // Put all the strings in the reader
        List strings = reader.readAll();
        // Must run before the length is set, because the reset puts the length back to -1.
        resetProgressableTask();
        lengthOfProgressableTask = strings.size();

        // A file with only a title row, or an empty file, is logged and reported as an error, but
        // the errors field is left unchanged.
        if (strings.size() < 2) {
            logDetails.addLog("Data structure on CSV is incorect", true);
            return true;
        }

        // Starts at 1 to skip the column-title row written by SaveMetaDataTemplate.
        row = 1;
        row = ReadMetaDataTemplate(md, mdi, scn, strings);

        // Termination moves row to the task length, so isProgressableTaskDone reports true after a
        // failed load.
        if (row < 0) {
        	terminateProgressableTask();
            errors = true;
        }
        // After a normal run the cursor may stop before the last row, for example when the tree's
        // rows end before the file does.
        return errors;
    }

    /**
     * Helper that adds a single observation for a node to a scenario and
     * records the outcome in the loading information.
     */

    public class ObservationAdder implements Runnable {
        /**
         * The list is filled by run, one message per call, so callers can read the outcome after
         * the task has run.
         */
        List<String> loadingInformation;
        ExtendedNode en;
        String value;
        String nodeName;
        Model model;
        Scenario scn;
		ExtendedBN ebn;

        /**
         * Holds everything needed to add one observation for one node, so that the work can run
         * later as a Runnable.
         */
        public ObservationAdder(ExtendedNode en, ExtendedBN ebn, Model model,
            Scenario scn, List<String> loadingInformation, String nodename,
            String value) {
            this.en = en;
            this.ebn = ebn;
            this.model = model;
            this.scn = scn;
            this.nodeName = nodename;
            this.loadingInformation = loadingInformation;
            this.value = value;
        }

        @Override
        public void run() {
            // Uses the same type choice as the reader: "Observation" for ranked, Boolean and
            // labelled nodes, otherwise the programmatic type.
            String observationType = "ObservationValueProgramatic";
            if ((en instanceof RankedEN) ||
                    (en instanceof BooleanEN) || (en instanceof LabelledEN)) {
                observationType = "Observation";
            }

            try {

                if (value.length() == 0) {
                    loadingInformation.add("No data found for " + nodeName);
                } else {
                    Model.generateObservation(observationType, value, scn, en,
                        ebn, model);
                    loadingInformation.add("Successfully added data " + value +
                        " for " + nodeName);
                }
            } catch (Exception e) {
                loadingInformation.add("Data " + value + " for " + nodeName +
                    " does not match the state range");
            }
        }
    }

    /* (non-Javadoc)
     * @see uk.co.weltevik.minerva.util.model.Progressable#getCurrentProgress()
     */
    @Override
    public int getCurrentProgress() {
        // The row cursor doubles as the progress count, so progress advances one step per consumed
        // row.
        return row;
    }

    /* (non-Javadoc)
     * @see uk.co.weltevik.minerva.util.model.Progressable#getLengthOfProgressableTask()
     */
    @Override
    public int getLengthOfProgressableTask() {
        return lengthOfProgressableTask;
    }

    /* (non-Javadoc)
     * @see uk.co.weltevik.minerva.util.model.Progressable#isProgressableTaskDone()
     */
    @Override
    public boolean isProgressableTaskDone() {
        // True only when the cursor equals the row count. That happens after a termination, or
        // when reading has consumed every row.
        return (row == lengthOfProgressableTask);
    }

    /* (non-Javadoc)
     * @see uk.co.weltevik.minerva.util.model.Progressable#resetProgressableTask()
     */
    @Override
    public void resetProgressableTask() {
            // Clears the cursor and the terminate flag, and marks the length as unknown with -1
            // until a load sets it.
            row = 0;
            lengthOfProgressableTask = -1;
            terminateProgressableTask = false;
    }

    /* (non-Javadoc)
     * @see uk.co.weltevik.minerva.util.model.Progressable#terminateProgressableTask()
     */
    @Override
    public void terminateProgressableTask() {
            terminateProgressableTask = true;
            // Moving the cursor to the end makes monitors see the task as done, and the set flag
            // ends the read loops at their next check.
            row = lengthOfProgressableTask;
    }

    //Progressable
    protected int lengthOfProgressableTask = -1;
    /**
     * Shared by the recursive read methods as the file cursor and by the Progressable methods as
     * the progress value.
     */
    protected int row = 0;
    /**
     * Checked by every read loop and by the child loop, so setting it ends a load early.
     */
    protected boolean terminateProgressableTask = false;
}

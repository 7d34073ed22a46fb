package uk.co.weltevik.minerva.model.questionnaire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.Identifier;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Writable;

/**
 * Collection of Questionnaires.
 * 
 */
public class QuestionnaireList implements Writable{

	/**
	 * Internal class version
	 */
	public static double version = 1.0;

	public QuestionnaireList(List questionnaires) {
		
		this();
		if (questionnaires != null) {
			for (int i=0; i<questionnaires.size(); i++) {
				Questionnaire questionnaire = (Questionnaire)questionnaires.get(i);
				addQuestionnaire(questionnaire);
			}
		}

	}

	public QuestionnaireList() {
		this.questionnaires = new ArrayList();

	}

	/**
	 * List containing the Questionnaires in the list
	 */
	private List questionnaires = null;
	
	/* DataStructure: This map stores the Questionnaires grouped by Type */
	private Map typesQuestionnaires = new HashMap();

	
	  public void addQuestionnaire(Questionnaire questionnaire) {
		  // The same instance, or one equal to it, is ignored, so adding twice leaves the list and
		  // the type map unchanged.
		  if (questionnaires.contains(questionnaire))
			  return;
		  
		for (int i=0; i<questionnaires.size(); i++) {
		  		int id = questionnaire.getId();
				Questionnaire questionnaire2 = (Questionnaire)questionnaires.get(i);
				// The new id is drawn only from questionnaires already in the list, and the loop
				// keeps going after a renumber. A later entry may also be compared against the
				// changed id.
				if (questionnaire2.getId() == id) {
					// if we've reached this point without returning, then the ID on one ID matches an ID already in the list,
					// so find another ID available for it
					int nextId = Identifier.getNextAvailableId(questionnaires);
					questionnaire.setId(nextId);
				}
			}
			
			
			// The list and the type map are updated together. Anything that adds straight to the
			// questionnaires list without also calling addQuestionnaireToMap leaves
			// typesQuestionnaires without that entry.
			questionnaires.add(questionnaire);
		
			addQuestionnaireToMap(questionnaire);
	  }

	  /**
	   * Adds a collection of Questionnaires to the list
	   * @param questaires
	   */
	  public void addQuestionnaires(List questaires) {
		List allQuestionnaires = null;
		  for (int i=0; i<questaires.size(); i++) {
	  		  Questionnaire questionnaire = (Questionnaire)questaires.get(i);
	  		  int id = questionnaire.getId();
		  		for (int j=0; j<questionnaires.size(); j++) {
					Questionnaire questionnaire2 = (Questionnaire)questionnaires.get(j);
					// An id clash renumbers the incoming questionnaire, counting ids from both the
					// current list and the whole incoming batch, so later items in the batch are
					// also avoided. There is no contains check here, so the same object can be
					// added twice.
					if (questionnaire2.getId() == id) {	
						allQuestionnaires = new ArrayList();
						allQuestionnaires.addAll(questionnaires);
						allQuestionnaires.addAll(questaires);
						int nextId = Identifier.getNextAvailableId(allQuestionnaires);
						questionnaire.setId(nextId);
					}
		  		}

	  				// Every item is appended, whether or not its id was changed.
	  				questionnaires.add(questionnaire);
	  				addQuestionnaireToMap( questionnaire);
	  			  
	  			  }
	  }
	  
	  public Questionnaire removeQuestionnaire (int id) throws QuestionnaireNotFoundException  {

		  // Throws QuestionnaireNotFoundException before any change when the id is absent, so
		  // nothing is removed.
		  Questionnaire questionnaire = getQuestionnaire(id);

			  // Removal uses equals, so the first equal questionnaire is removed. If the map
			  // removal then throws, the list removal has already happened.
			  questionnaires.remove(questionnaire);	  			 
			  removeQuestionnaireFromMap(questionnaire);
		  
		  	return questionnaire;
	  }
	  
	   	

	  public void removeQuestionsForNode (int connExtendedBNID, int connExtendedNodeID, String expressionParameter) {
		  for (int i=0; i<questionnaires.size(); i++) {
			  Questionnaire qaire = (Questionnaire)questionnaires.get(i);
			  qaire.removeQuestionsForNode ( connExtendedBNID, connExtendedNodeID, expressionParameter);
		  }
	  }

  	  public void removeQuestionsForNodeUsingName (int connExtendedBNID, String connExtendedNodeName, String expressionParameter) {
  		  for (int i=0; i<questionnaires.size(); i++) {
  			  Questionnaire qaire = (Questionnaire)questionnaires.get(i);
  			  qaire.removeQuestionsForNodeUsingName ( connExtendedBNID, connExtendedNodeName, expressionParameter);
  		  }
  	  }
  	  
  	/*
  	 * Returns list of Questionnaires that were emptied
  	 */
  	  public List removeQuestionsForBN (ExtendedBN exBN) {
  		List emptiedQuestionnaires = new ArrayList();
  		  for (int i=0; i<questionnaires.size(); i++) {
  			  Questionnaire q = (Questionnaire)questionnaires.get(i);
  			  List removedQuestions = q.removeQuestionsForExtendedBN(exBN.getId());
  			  // A questionnaire that was already empty before this call is not reported, because
  			  // only those that lost questions here are checked.
  			  if (removedQuestions.size() > 0) {
  				// do we need to delete the Questionnaire?
  	  			if (q.getQuestions().size() == 0) {
  	  				// the questionnaire is only reported here, not removed from the list
  	  				emptiedQuestionnaires.add(q);
  	  			}
  			  }
  		  }
  		  return emptiedQuestionnaires;
  	  }
  	  
  	  public boolean contains (Questionnaire q) {
  		  for (int i=0; i<questionnaires.size(); i++) {
  			  Questionnaire qq = (Questionnaire)questionnaires.get(i);
  			  if (qq.equals(q))
  				  return true;
  		  }
  		  
  		  return false;
  	  }

	  
	  public Questionnaire getQuestionnaire (int id) throws QuestionnaireNotFoundException  {
		  
		  for (int i=0; i<questionnaires.size(); i++) {
			  Questionnaire questionnaire = (Questionnaire)questionnaires.get(i);
			  if (questionnaire.getId() == id) {
				  return questionnaire;
			  }
		  }
		  throw new QuestionnaireNotFoundException("The Questionnaire with ID " + id + " was not found.");
	  }

	  /**
	   * Gets Questionnaires with a set of ID's
	   * @param ids
	   * @return
	   */
	  public List getQuestionnaires (int[] ids) throws QuestionnaireNotFoundException {
		  List specificQuestionnaires = new ArrayList();
		  for (int i=0; i<ids.length; i++) {
			  // One missing id makes the whole call throw, and no partial list is returned.
			  // Duplicate ids give the same questionnaire more than once.
			  specificQuestionnaires.add( getQuestionnaire(ids[i]));
		  }
		  return specificQuestionnaires;
	  }
		  
	  
	/**
	 * Getter for Questionnaires
	 * @return
	 */
	  
	  public List getQuestionnaires() {
		  // This returns the live backing list. Changes made through it bypass the id checks and
		  // the type map.
		  return questionnaires;
	  }
	  
	  
	

	  
	  
	  private boolean addQuestionnaireToMap(Questionnaire q) {
		  boolean added = false;
		  // Questionnaires with a null or empty type are never entered in the map, and
		  // removeQuestionnaireFromMap skips them in the same way.
		  if (q.getType() != null && !q.getType().equals("")) {
			  if (!typesQuestionnaires.containsKey(q.getType())) {
				  typesQuestionnaires.put(q.getType(), new ArrayList());
			  }
			  ((List)typesQuestionnaires.get(q.getType())).add(q);
		  }
		  // This always returns false, because nothing sets added.
		  return added;
	  }
	  
	  public void removeQuestionnaireFromMap(Questionnaire q) throws QuestionnaireNotFoundException {
		  if (q.getType() != null && !q.getType().equals("")) {
			  String keyToRemove = null;
			  boolean typeFound = false;
			  Iterator i = typesQuestionnaires.keySet().iterator();
			  while (i.hasNext()) {
				  String type = (String)i.next();
				  // Types are matched here ignoring case, but on insert they are exact HashMap
				  // keys. If types differ only by case, say "Risk" and "risk", q is removed from
				  // every matching bucket.
				  if (q.getType().equalsIgnoreCase(type)) {
					  typeFound = true;
					  List qs = (List)typesQuestionnaires.get(type);
					  qs.remove(q);
					  if (qs.size() < 1) {
						  keyToRemove = type;
					  }
				  }
			  }
			  // Throws when no key matches the type, for example when the questionnaire never
			  // entered the map.
			  if (!typeFound) {
				  throw new QuestionnaireNotFoundException ("Questionnaire with type " + q.getType() + " not found in map.");
			  }
			  // A bucket left empty is removed after the loop, so the key set is not changed while
			  // it is being iterated. Only the last emptied matching key is recorded.
			  if (keyToRemove != null) {
				  typesQuestionnaires.remove(keyToRemove);
			  }
		  }

		  
	  }
	  
	 public List getQuestionnairesConnectedToExtendedBN (int exBNID) {
		 List returnValue = new ArrayList();
		 for (int i=0; i<questionnaires.size(); i++) {
			 Questionnaire q = (Questionnaire)questionnaires.get(i);
			 int[] qRelevantExtendedBNs = q.getUserDefinedRelevantExtendedBNIds();
			if (GenericHelper.alreadyContains(exBNID, qRelevantExtendedBNs))
				returnValue.add(q);
		 }
		 return returnValue;
	 }
	  
	 public Questionnaire getQuestionnaireContainingQuestion (Question q) {

		 for (int i=0; i<questionnaires.size(); i++) {
			 Questionnaire myQ = (Questionnaire)questionnaires.get(i);
			 if (myQ.containsQuestion(q))
				 return myQ;
		 }
		 
		 return null;
	 }
	  
	 public List getQuestionsConnectedToNode (ExtendedBN exBN, ExtendedNode exNode) {
		List returnValue = new ArrayList();
		for (int i=0; i<questionnaires.size(); i++) {
			Questionnaire q = (Questionnaire)questionnaires.get(i);
			for (int j=0; j<q.getQuestions().size(); j++) {
				Question quest = (Question)q.getQuestions().get(j);
				// The node is matched by both BN id and node id, since node ids alone do not
				// identify a node across BNs.
				if (quest.getConnExtendedBNId() == exBN.getId() && quest.getConnExtendedNodeId()==exNode.getId()) {
					returnValue.add(quest);
				}
			}
		}
		return returnValue;
	 }
	 
	 public List getQuestionsConnectedToNode (int exBNID, int exNodeID) {
		List returnValue = new ArrayList();
		for (int i=0; i<questionnaires.size(); i++) {
			Questionnaire q = (Questionnaire)questionnaires.get(i);
			for (int j=0; j<q.getQuestions().size(); j++) {
				Question quest = (Question)q.getQuestions().get(j);
				if (quest.getConnExtendedBNId() == exBNID && quest.getConnExtendedNodeId()==exNodeID) {
					returnValue.add(quest);
				}
			}
		}
		return returnValue;
	 }
	 
	  /**
	   * Rename the Questions connected to the given node, if they have the syncToConnectedNode property set.
	   * @param exBN
	   * @param exNode
	   */
	  public void synchroniseQuestionNamesForNode(ExtendedBN exBN, ExtendedNode exNode) {
		  List connectedQuestions = getQuestionsConnectedToNode (exBN, exNode);
		  for (int i=0; i<connectedQuestions.size(); i++) {
			  Question q = (Question)connectedQuestions.get(i);
			  if (q.isSyncToConnectedNodeName()) {
				  NameDescription nd = q.getName();
				  // The existing NameDescription is changed in place, and then set again, so the
				  // long description is kept.
				  nd.setShortDescription(exNode.getName().getShortDescription());
				  q.setName(nd);
			  }
		  }
	  }
	  
	  /**
	   * Synchronise the Questionnaire names to the ExBN's name, if Syncing has been turned on
	   * @param exBN
	   */
	  public void synchroniseQuestionNamesForExBN (ExtendedBN exBN) {
		  List bns = getQuestionnairesConnectedToExtendedBN(exBN.getId());
		  for (int i=0; i<bns.size(); i++) {
			  Questionnaire q = (Questionnaire)bns.get(i);
			  if (q.isSyncToConnectedExBNName()) {
				  // Only questionnaires whose user-defined relevant BN ids include this BN are
				  // renamed. The long description is kept.
				  q.setName(new NameDescription(exBN.getName().getShortDescription(), q.getName().getLongDescription()));
			  }
		  }
	  }
	  
	  public void updateExpressionParameterName(int extendedBNID, int extendedNodeID, String oldExpressionName, String newExpressionName) {
		  for (int i=0; i<questionnaires.size(); i++) {
			  Questionnaire q = (Questionnaire)questionnaires.get(i);
			  q.updateExpressionParameter(extendedBNID, extendedNodeID, oldExpressionName, newExpressionName);
		  }
	  }

	  /**
	   * Returns all the Questions from the questionnaire list
	   * @return List containing Questions
	   */
	  public List<Question> getAllQuestions() {
		  List qs = new ArrayList();
		  for (int i=0 ; i<questionnaires.size(); i++) {
			  Questionnaire questionnaire = (Questionnaire)questionnaires.get(i);
			  qs.addAll(questionnaire.getQuestions());
		  }
		  return qs;
	  }	  

	  /**
	   * Unlinks all questions with the given ExtendedBN ID and ExtendedNode ID
	   * 
	   * @param connExtendedBNID
	   * @param connExtendedNodeID
	   */
  	  public void unlinkQuestionsForNode (int connExtendedBNID, int connExtendedNodeID) {
		  for (int i=0; i<questionnaires.size(); i++) {
			  Questionnaire qaire = (Questionnaire)questionnaires.get(i);
			  qaire.unlinkQuestionsForNode ( connExtendedBNID, connExtendedNodeID);
		  }
	  }

	  /**
	   * Copies properties and answers from source to target question
	   * 
	   * @param source
	   * @param target
	   */
	  public void applyQuestionProperties (Question source, Question target) {
		  // The name and each answer name are cloned, and new Answer objects are built, so later
		  // edits to the target do not reach the source. Answers keep only the state id and the
		  // name.
		  target.setName((NameDescription)source.getName().clone());
		  target.setExpressionVariableName(source.getExpressionVariableName());
		  target.setRecommendedAnsweringMode(source.getRecommendedAnsweringMode());
		  target.setSyncAnswersToNodeStates(source.isSyncAnswersToNodeStates());
		  target.setSyncToConnectedNodeName(source.isSyncToConnectedNodeName());
		  target.setVisible(source.getVisible());
		  List sourceAnswers = source.getAnswers();
		  List newTargetAnswers = new ArrayList();
		  for (int i=0 ; i<sourceAnswers.size(); i++) {
			  Answer s = (Answer)sourceAnswers.get(i);
			  Answer t = new Answer(s.getConnExtendedStateId(), (NameDescription)s.getName().clone());
			  newTargetAnswers.add(t);
		  }
		  target.setAnswers(newTargetAnswers);
		  }	  

		/**
		 * Writes the questionnaire list as XML
		 * 
		 * @param parentElement
		 *            Parent element to which the new element is added
		 */
		public void writeXML(Element parentElement) {

			Element questionaireListElement = XMLUtilities.createElement(parentElement,
					"questionaire_list", "");

			questionaireListElement.addAttribute("class", this.getClass().getName());

			// The version comes from the static field, which setVersion changes for every
			// instance.
			questionaireListElement.addAttribute("version", "" + version);

			Iterator<Questionnaire> itr = questionnaires.iterator();

			while (itr.hasNext()) {
				Questionnaire questionaire = itr.next();
				questionaire.writeXML(questionaireListElement);
			}

		}
	
	/**
	 * Writes the questionnaire list as a list of lines: a header line
	 * followed by the lines of each Questionnaire
	 * 
	 * @return List of lines
	 * @throws MinervaReadWriteException
	 * 
	 */
	public List write() throws MinervaReadWriteException {
		List objects = new ArrayList();
		StringBuffer fields = new StringBuffer();
		// Header layout is class~version~count, for example "...QuestionnaireList~1.0~2". read
		// depends on this exact order.
		fields.append(getClass().getName()).append("~");
		fields.append(version).append("~");
		fields.append(questionnaires.size());
		objects.add(fields.toString());
		for (int i=0; i<questionnaires.size(); i++) {
			Questionnaire q = (Questionnaire)questionnaires.get(i);
			objects.addAll(q.write());
		}

		return objects;
	}
	

	public void readXML(Element parentElement)
			throws Exception {
		Element questionnaireListElement = XMLUtilities.getSingleNodeElement(
				parentElement, "questionaire_list");

		String classType = XMLUtilities.getStringAttributeValue(
				questionnaireListElement, "class");

		GenericHelper.checkForClassMismatch(classType, this.getClass().getName());
		
		List questionnaireElements = XMLUtilities.getNodeSubList(
				questionnaireListElement, "questionnaire");

		for (int i = 0; i < questionnaireElements.size(); i++) {
			Element questionnaireElement = (Element) questionnaireElements
					.get(i);
			Questionnaire q = new Questionnaire();
			q.readXML(questionnaireElement);
			// Loaded questionnaires are appended without id renumbering, and entered in the type map.
			// Calling this on a list that is not empty adds to its current contents.
			questionnaires.add(q);
			addQuestionnaireToMap(q);
		}

	}
	
	/**
	 * Reads the questionnaire list from the given lines, starting at currentLineNumber
	 * 
	 * @return the line number following the last line read
	 * @throws MinervaReadWriteException
	 * 
	 */
	public int read(List strings, int currentLineNumber)
			throws MinervaReadWriteException {

		try {
			String fields = (String) strings.get(currentLineNumber);

			StringTokenizer st = new StringTokenizer(fields, "~");

			GenericHelper.checkForClassMismatch(st.nextToken(), this.getClass().getName());

			// version token is skipped
			st.nextToken();

			// The count says how many questionnaire blocks follow. Each Questionnaire.read returns
			// the line after its own block.
			int numQuestionnaires = Integer.parseInt(st.nextToken());

			currentLineNumber++;
			for (int i=0; i<numQuestionnaires; i++) {
				Questionnaire q = new Questionnaire();
				currentLineNumber = q.read(strings, currentLineNumber);
				questionnaires.add(q);
				addQuestionnaireToMap(q);
			}

		} catch (Exception e) {
			// Any failure, including a missing token or a bad number, is wrapped with a one-based
			// line number. Questionnaires read before the failure stay in the list.
			throw new MinervaReadWriteException ("Problem reading QuestionnaireList at line "
					+ (currentLineNumber + 1), e);
		}

		return currentLineNumber;
	}
	
    /**
	 * @see uk.co.weltevik.minerva.util.model.Writable#getVersion()
	 */
	public double getVersion() {
		return version;
	}
	/**
	 * @see uk.co.weltevik.minerva.util.model.Writable#setVersion(double)
	 */
	public void setVersion(double v) {
		// version is static, so this changes the version for all instances and for later writes.
		version = v;	
	}

}

/*
 * Holds one questionnaire question tied by id to a node of an extended BN, together with its
 * ordered answers, visibility flag, recommended answering mode and expression variable name. The
 * setters for name, visibility, expression variable name, answering mode and answer list notify
 * registered listeners through an inner event generator, which copies the listener list before
 * each dispatch. State is saved in two forms: writeXML/readXML use a dom4j element with nested
 * answer elements, while write/read use one "~"-separated line followed by each answer's own
 * lines, read back in the same order. isObservationIsReleventToThisQuestion matches an Observation
 * by BN id, node id and answering mode.
 */
package uk.co.weltevik.minerva.model.questionnaire;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.Identifiable;
import uk.co.weltevik.minerva.util.model.Identifier;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Nameable;
import uk.co.weltevik.minerva.util.model.Writable;

/**Class for storing information about a Question associated
 * with a {@link Questionnaire}.
 */
public class Question implements Nameable, Identifiable, Writable{

	/**
	 * Static, so one value is shared by every Question; it is what writeXML and write emit, and
	 * read compares the stored value against 1.1 to decide whether an expression variable name
	 * field is present.
	 */
	public static double version = 1.1;

	/**
	 * Allowed values of recommendedAnsweringMode; new questions start at ANSWER_BY_SELECTION, and
	 * only ANSWER_AS_EXPRESSION_VARIABLE gets special handling when matching observations.
	 */
	public static final int ANSWER_NUMERICALLY = 0;
	public static final int ANSWER_BY_SELECTION = 1;
	public static final int ANSWER_BY_UNANSWERABLE = 2;
	public static final int ANSWER_AS_EXPRESSION_VARIABLE = 3;

	
	private int id;
	private NameDescription name;
	/**
	 * Both connection ids are set to -1 by the no-argument constructor until a caller or a reader
	 * supplies real ids.
	 */
	private int connExtendedBNId;
	private int connExtendedNodeId;
	private String expressionVariableName;
	
	/**
	 * Raw list of Answer objects; answer ids come from the list index in setAnswers or from
	 * Identifier in addAnswer.
	 */
	private List answers;
	private boolean visible;
	private int recommendedAnsweringMode;
	
	/**
	 * Both sync flags default to true and are only stored, copied and persisted by this class.
	 */
	private boolean syncToConnectedNodeName = true;
	private boolean syncAnswersToNodeStates = true;
	
	private QuestionEventGenerator questionEventGenerator;
	
	
	/**
	 * this() runs first so the answer list, event generator and defaults exist before the -1
	 * connection ids and the null name are overwritten.
	 */
	public Question(int connExtendedBNId, int connExtendedNodeId, NameDescription nd){
		this();
		this.connExtendedBNId = connExtendedBNId;
		this.connExtendedNodeId = connExtendedNodeId;
		this.name = nd;
	}
	

	public Question(){
		answers = new ArrayList();
		this.id = -1;
		this.visible = true;
		this.questionEventGenerator = new QuestionEventGenerator();
		this.connExtendedBNId = -1;
		this.connExtendedNodeId = -1;
		this.recommendedAnsweringMode = ANSWER_BY_SELECTION;
	}
	
	public double getVersion() {
		return version;
	}


	/**
	 * Assigns the static field, so the change applies to every Question and to everything written
	 * afterwards.
	 */
	public void setVersion(double version) {
		Question.version = version;
	}


	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public NameDescription getName() {
		return name;
	}

	/**
	 * Listeners receive a name-description event after the new value is stored.
	 */
	public void setName(NameDescription name) {
		this.name = name;
		this.questionEventGenerator.fireQuestionNameDescriptionChanged(this);
	}


	public String getExpressionVariableName() {
		return expressionVariableName;
	}


	public void setExpressionVariableName(String expressionVariableName) {
		this.expressionVariableName = expressionVariableName;
		// Attribute code 4 is carried in the QuestionEvent; visibility uses 1 and whole-question
		// changes use -1.
		this.questionEventGenerator.fireQuestionChanged(this,4);
	}


	public int getConnExtendedBNId() {
		return connExtendedBNId;
	}


	/**
	 * The connection-id and sync-flag setters fire no events, unlike the other setters.
	 */
	public void setConnExtendedBNId(int connExtendedBNId) {
		this.connExtendedBNId = connExtendedBNId;
	}


	public int getConnExtendedNodeId() {
		return connExtendedNodeId;
	}


	public void setConnExtendedNodeId(int connExtendedNodeId) {
		this.connExtendedNodeId = connExtendedNodeId;
	}


	public boolean isSyncToConnectedNodeName() {
		return syncToConnectedNodeName;
	}


	public void setSyncToConnectedNodeName(boolean syncToConnectedNodeName) {
		this.syncToConnectedNodeName = syncToConnectedNodeName;
	}


	public boolean isSyncAnswersToNodeStates() {
		return syncAnswersToNodeStates;
	}


	public void setSyncAnswersToNodeStates(boolean syncAnswersToNodeStates) {
		this.syncAnswersToNodeStates = syncAnswersToNodeStates;
	}

	public boolean getVisible() {
		return visible;
	}


	public void setVisible(boolean visible) {
		this.visible = visible;
		this.questionEventGenerator.fireQuestionChanged(this,1);
	}

	
	public int getRecommendedAnsweringMode() {
		return recommendedAnsweringMode;
	}


	public void setRecommendedAnsweringMode(int recommendedAnsweringMode) {
		this.recommendedAnsweringMode = recommendedAnsweringMode;
		this.questionEventGenerator.fireQuestionRecommendedAnswerModeChanged(this);
	}


	/**
	 * Returns the live list, so answers added through it skip id assignment and no listener is
	 * notified.
	 */
	public List getAnswers() {
		return answers;
	}
	
	
	
	/**
	 * A non-null list is copied and each answer's id is overwritten with its index, so answers [a,
	 * b, c] get ids 0, 1, 2 whatever ids they held before; a null list keeps the current answers
	 * but the change event (attribute -1) still fires.
	 */
	public void setAnswers(List answers) {
		if(answers!=null){
			this.answers = new ArrayList();
			for(int i=0;i<answers.size();i++){
				Answer an = (Answer) answers.get(i);
				an.setId(i);
				this.answers.add(an);
			}
		}
		this.fireQuestionChanged(this);
	}



	/**Get the Answer with the passed short name description.
	 * @param snd
	 * @throws AnswerNotFoundException
	 */
	public Answer getAnswerWithShortNameDescription(String snd) throws AnswerNotFoundException{
		// Linear scan returning the first answer whose short description matches exactly, so among
		// duplicates the earliest in the list wins.
		for(int i=0;i<this.answers.size();i++){
			Answer ans = (Answer)answers.get(i);
			if(ans.getName().getShortDescription().equals(snd)){
				return ans;
			}//if
		}//for 
		throw new AnswerNotFoundException("The Answer with Short NameDescription= "+snd+" was not found associated with this Question.");
	}
	
	
	
	/**Get the Answer with the passed connExtendedStateId.
	 * @param connExtendedStateId
	 * @throws AnswerNotFoundException
	 */
	public Answer getAnswerByConnExtendedStateId(int connExtendedStateId) throws AnswerNotFoundException{
		// First answer carrying the given connected state id is returned; none matching raises
		// AnswerNotFoundException.
		for(int i=0;i<this.answers.size();i++){
			Answer ans = (Answer)answers.get(i);
			if(ans.getConnExtendedStateId() == connExtendedStateId){
				return ans;
			}//if
		}//for 
		throw new AnswerNotFoundException("The Answer with connExtendedStateId= "+connExtendedStateId+" was not found associated with this Question.");
	}
	
	
	/**Get the Answer with the passed id.
	 * @param id
	 * @throws AnswerNotFoundException
	 */
	public Answer getAnswer(int id) throws AnswerNotFoundException{
		// Compares stored answer ids, not list positions, which can differ once answers have been
		// added through addAnswer.
		for(int i=0;i<this.answers.size();i++){
			Answer ans = (Answer)answers.get(i);
			if(ans.getId() == id){
				return ans;
			}//if
		}//for 
		throw new AnswerNotFoundException("The Answer with Id "+id+" was not found associated with this Question.");
	}
	
	public void addAnswer(Answer answer){
		// The id is chosen by Identifier from the current list before the answer is appended; no
		// listener event is fired here.
		answer.setId(this.getNextAnswerId());
		this.answers.add(answer);
	}
	
	public void addQuestionListener(QuestionListener ql){
		this.questionEventGenerator.addQuestionListener(ql);
	}
	
	public void removeQuestionListener(QuestionListener ql){
		this.questionEventGenerator.removeQuestionListener(ql);
	}
	
	
	@Override
	public String toString(){
		// Falls back to an empty string when no name has been set.
		if(name!=null){
			return this.name.getShortDescription();
		}
		return "";
	}
	
	
	private int getNextAnswerId(){
		return Identifier.getNextAvailableId(answers);
	}


	/**Check to see if the passed Observation is relevant to this Question, i.e. they represent the same thing,
	 * for example they apply to the same BN node.
	 * @param o
	 */
	public boolean isObservationIsReleventToThisQuestion(Observation o){
		//check connected BN
		if(o.getConnExtendedBNId() != this.getConnExtendedBNId()){
			return false;
		}//if
		
		//check connnected BN node
		if(o.getConnExtendedNodeId() != this.getConnExtendedNodeId()){
			return false;
		}
		
		//check the answering mode
		if(this.getRecommendedAnsweringMode() == Question.ANSWER_AS_EXPRESSION_VARIABLE &&
				o.getUserEnteredAnswerMapping() != Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE){
			// An expression-variable question accepts only expression-variable observations and
			// any other mode rejects them; when both sides are expression variables the names must
			// match ignoring case, so question name "Temp" matches observation name "TEMP".
			return false;
		}else if (this.getRecommendedAnsweringMode() != Question.ANSWER_AS_EXPRESSION_VARIABLE &&
		o.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE){
			return false;
		}else if (this.getRecommendedAnsweringMode() == Question.ANSWER_AS_EXPRESSION_VARIABLE &&
		o.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_EXPRESSION_VARIABLE &&
		!this.expressionVariableName.equalsIgnoreCase(o.getExpressionVariableName())){
			return false;
		}
		
		// Reached for modes 0, 1 and 2 with a non-expression observation on the same BN and node,
		// or for matching expression variable names.
		return true;
	}
	
	
	/**Output a clone of this object.
	 */
	public Object clone(){
		// Name and answers are deep-copied via their clone methods; the setters fire events, but
		// the new question has no listeners yet, so nobody is notified.
		Question q = new Question(this.connExtendedBNId, this.connExtendedNodeId, (NameDescription)this.name.clone());
		q.setExpressionVariableName(this.expressionVariableName);
		q.setId(this.id);
		q.setRecommendedAnsweringMode(this.recommendedAnsweringMode);
		q.setSyncAnswersToNodeStates(this.syncAnswersToNodeStates);
		q.setSyncToConnectedNodeName(this.syncToConnectedNodeName);
		q.setVisible(this.visible);
		for(int i=0;i<this.answers.size();i++){
			Answer a = (Answer)this.answers.get(i);
			// addAnswer reassigns each cloned answer's id rather than keeping the source id.
			q.addAnswer((Answer)a.clone());
		}
		return q;
	}
	
	
	
	/**Inner class for generating QuestionEvents to listener objects.
	 */
	private class QuestionEventGenerator {
		/**
		 * Changed only while holding the generator's lock; each fire method copies the list under
		 * that lock and calls listeners outside it, so a listener may add or remove listeners
		 * during dispatch, and the changes apply from the next event.
		 */
		ArrayList questionListeners = new ArrayList();

		synchronized void addQuestionListener(QuestionListener ql) {
			// Repeated registration is ignored, so a listener receives one call per event.
			if (questionListeners.contains(ql)) return;
			questionListeners.add(ql);
		}

		synchronized void removeQuestionListener(QuestionListener ql) {
			questionListeners.remove(ql);
		}


		void fireQuestionNameDescriptionChanged(Question q) {
			ArrayList copyQuestionListeners;
			synchronized(this) {
				copyQuestionListeners = (ArrayList)questionListeners.clone();
			}
			int size = copyQuestionListeners.size();
			// With no listeners the method returns before building an event object.
			if (size == 0) return;
			QuestionEvent qe = new QuestionEvent(q);
			for(int i=0; i<size; i++) {
				QuestionListener listener = (QuestionListener)copyQuestionListeners.get(i);
				listener.questionNameDescriptionChanged(qe);
			}
		}

		void fireQuestionRecommendedAnswerModeChanged(Question q) {
			ArrayList copyQuestionListeners;
			synchronized(this) {
				copyQuestionListeners = (ArrayList)questionListeners.clone();
			}
			int size = copyQuestionListeners.size();
			if (size == 0) return;
			QuestionEvent qe = new QuestionEvent(q);
			for(int i=0; i<size; i++) {
				QuestionListener listener = (QuestionListener)copyQuestionListeners.get(i);
				listener.questionRecommendedAnswerModeChanged(qe);
			}
		}
		
		/**
		 * The attribute code lets one questionChanged callback tell listeners which property
		 * changed.
		 */
		void fireQuestionChanged(Question q,int attribute) {
			ArrayList copyQuestionListeners;
			synchronized(this) {
				copyQuestionListeners = (ArrayList)questionListeners.clone();
			}
			int size = copyQuestionListeners.size();
			if (size == 0) return;
			QuestionEvent qe = new QuestionEvent(q, attribute);
			for(int i=0; i<size; i++) {
				QuestionListener listener = (QuestionListener)copyQuestionListeners.get(i);
				listener.questionChanged(qe);
			}
		}
		
	}



	/**
	 * The q argument is not used; the event always carries this question with attribute -1.
	 */
	public void fireQuestionChanged(Question q){
		this.questionEventGenerator.fireQuestionChanged(this,-1);
	}

	public void writeXML(Element parentElement) {
		Element questionElement = XMLUtilities.createElement(parentElement, "question","");
		// The class name and version attributes are what readXML checks and ignores respectively;
		// answers are appended after the scalar fields, in list order.
		questionElement.addAttribute("class",this.getClass().getName());
		questionElement.addAttribute("version",""+version);
		questionElement.addAttribute("id",""+this.id);
		XMLUtilities.createNameElement(questionElement, this.name);
		XMLUtilities.createElement(questionElement, "connected_extendedBN_id",""+this.connExtendedBNId);
		XMLUtilities.createElement(questionElement, "connected_extendedNode_id",""+this.connExtendedNodeId);
		XMLUtilities.createElement(questionElement, "recommended_answering_mode",""+this.recommendedAnsweringMode);
		XMLUtilities.createElement(questionElement, "sync_answers_to_node_states",""+this.syncAnswersToNodeStates);
		XMLUtilities.createElement(questionElement, "sync_to_connected_node_name",""+this.syncToConnectedNodeName);
		XMLUtilities.createElement(questionElement, "visible",""+this.visible);
		XMLUtilities.createElement(questionElement, "expression_variable_name",this.expressionVariableName);
		
		Iterator<Answer> itr = this.answers.iterator();
		while(itr.hasNext()){
			Answer answer = itr.next();
			answer.writeXML(questionElement);
		}
	}

	
	/**
	 * Produces one line of 13 fields (class, version, id, short and long description, BN id, node
	 * id, mode, two sync flags, visible, expression variable name, answer count), followed by the
	 * lines each answer writes; text fields pass through the same TextHelper conversion that read
	 * applies.
	 */
	public List write() throws MinervaReadWriteException {
		List objects = new ArrayList();
		StringBuilder fields = new StringBuilder();
		fields.append(this.getClass().getName()).append("~");
		fields.append(version).append("~");
		fields.append(this.id).append("~");
		fields.append(TextHelper.convertEmptiesAndNewLines(this.name.getShortDescription())).append("~");
		fields.append(TextHelper.convertEmptiesAndNewLines(this.name.getLongDescription())).append("~");
		fields.append(this.connExtendedBNId).append("~");
		fields.append(this.connExtendedNodeId).append("~");
		fields.append(this.recommendedAnsweringMode).append("~");
		fields.append(this.syncAnswersToNodeStates).append("~");
		fields.append(this.syncToConnectedNodeName).append("~");
		fields.append(this.visible).append("~");
		fields.append(TextHelper.convertEmptiesAndNewLines(this.expressionVariableName)).append("~");
		// The answer count tells read how many answer records follow the question line.
		fields.append(answers.size());
		objects.add(fields.toString());
		for(int i=0;i<answers.size();i++){
			Answer a = (Answer)answers.get(i);
			objects.addAll(a.write());
		}
		return objects;
	}



	/**
	 * The class attribute must match this class; answers read are appended to the existing list
	 * with the ids stored in the XML, and no listener events fire.
	 */
	public void readXML(Element questionElement) throws MinervaClassMismatchException, Exception {
		String classType = XMLUtilities.getStringAttributeValue(questionElement, "class");
		GenericHelper.checkForClassMismatch(classType,this.getClass().getName());
		this.id = XMLUtilities.getIntAttributeValue(questionElement,"id");
		this.name = XMLUtilities.getNameObject(questionElement);
		this.connExtendedBNId = XMLUtilities.getIntValue(questionElement, "connected_extendedBN_id");
		this.connExtendedNodeId = XMLUtilities.getIntValue(questionElement, "connected_extendedNode_id");
		this.recommendedAnsweringMode = XMLUtilities.getIntValue(questionElement, "recommended_answering_mode");
		this.syncAnswersToNodeStates = XMLUtilities.getBooleanValue(questionElement, "sync_answers_to_node_states");
		this.syncToConnectedNodeName = XMLUtilities.getBooleanValue(questionElement, "sync_to_connected_node_name");
		this.visible = XMLUtilities.getBooleanValue(questionElement,"visible");
		this.expressionVariableName = XMLUtilities.getStringValue(questionElement, "expression_variable_name");
		
		List answerElements = XMLUtilities.getNodeSubList(questionElement,"answer");
		for(int i=0;i<answerElements.size();i++){
			Element answerElement = (Element)answerElements.get(i);
			Answer answer = new Answer();
			answer.readXML(answerElement);
			this.answers.add(answer);
		}//for i..
		
	}



	public int read(List strings, int currentLineNumber)throws MinervaReadWriteException {
		try{
			String fields = (String) strings.get(currentLineNumber);
			StringTokenizer st = new StringTokenizer(fields,"~");
			GenericHelper.checkForClassMismatch(st.nextToken(),this.getClass().getName());
			double localVersion = Double.parseDouble(st.nextToken());
			this.id = Integer.parseInt(st.nextToken());
			this.name = new NameDescription(TextHelper.convertEmptiesAndNewLines(st.nextToken()),TextHelper.convertEmptiesAndNewLines(st.nextToken()));
			this.connExtendedBNId = Integer.parseInt(st.nextToken());
			this.connExtendedNodeId = Integer.parseInt(st.nextToken());
			this.recommendedAnsweringMode = Integer.parseInt(st.nextToken());
			this.syncAnswersToNodeStates = new Boolean(st.nextToken()).booleanValue();
			this.syncToConnectedNodeName = new Boolean(st.nextToken()).booleanValue();
			this.visible = new Boolean(st.nextToken()).booleanValue();
			// Lines older than version 1.1 lack the expression variable token, so without this
			// check a 1.0 line ending "~true~2" would read "2" as the name and then run out of
			// tokens.
			if(localVersion>=1.1){
				this.expressionVariableName = TextHelper.convertEmptiesAndNewLines(st.nextToken());
			}
			int numAnswers = Integer.parseInt(st.nextToken());
			// Moves past the question line so the first answer reads the line that follows it.
			currentLineNumber++;
			for(int i=0;i<numAnswers;i++){
				Answer a = new Answer();
				currentLineNumber = a.read(strings,currentLineNumber);
				this.answers.add(a);
			}
			return currentLineNumber;
		}catch(Exception e){
			throw new MinervaReadWriteException("Problem reading Question at line "+currentLineNumber,e);
		}
	}




}//end of Question class

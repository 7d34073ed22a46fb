/*
 * Holds a named questionnaire: an ordered list of questions, the IDs of the extended BNs it relies
 * on, and a flag for syncing with a connected extended BN's name. Adding, removing or renaming
 * questions goes through this class, which also keeps the relevant-BN ID array in step with the
 * questions' connections. It registers itself as a listener on every question it adds or loads,
 * and forwards their events, plus its own ID, name and membership changes, through the inner event
 * generator to registered questionnaire listeners. It serialises itself as XML or as
 * tilde-separated text lines, with each question's lines following its header.
 */
package uk.co.weltevik.minerva.model.questionnaire;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.helpers.TextHelper;
import uk.co.weltevik.minerva.util.io.XMLUtilities;
import uk.co.weltevik.minerva.util.model.Identifier;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaReadWriteException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.NamedFamilyMember;
import uk.co.weltevik.minerva.util.model.Writable;

public class Questionnaire implements NamedFamilyMember, Writable,
		QuestionListener {

	/**
	 * Static, so every questionnaire shares one value; setVersion changes it for all of them, and
	 * both writeXML and write emit it.
	 */
	public static double version = 1.2;

	private int id;

	private NameDescription name;

	private String type = "";
	
	private int parentId = -1;

	private List children;

	private QuestionnaireEventGenerator questionnaireEventGenerator;

	private List questions;

	/**
	 * Starts empty rather than null, so the loops, the helper calls and TextHelper.writeInts all
	 * work on a fresh questionnaire.
	 */
	private int[] userDefinedRelevantExtendedBNIds = new int[0];
	
	private boolean syncToConnectedExBNName = false;

	public Questionnaire() {
		this.id = 0;
		this.questions = new ArrayList();
		this.questionnaireEventGenerator = new QuestionnaireEventGenerator();
	}

	public Questionnaire(NameDescription nd) {
		this();
		this.name = nd;
	}
	
	public double getVersion() {
		return version;
	}
	
	public void setVersion(double newVersion){
		version = newVersion;
	}

	public int getId() {
		return this.id;
	}

	/**
	 * The event goes out after the field is updated and carries the previous ID, so listeners can
	 * see both values.
	 */
	public void setId(int i) {
		int oldId = this.id;
		this.id = i;
		this.questionnaireEventGenerator.fireQuestionnaireIDChanged(this,
				oldId);
	}

	/**
	 * When the extended BN of a question is deleted (or its ID changed), the
	 * user defined list of extended BNs should update accordingly.
	 * 
	 * @param oldId -
	 *            the old Extended BN ID
	 * @param newId -
	 *            the new Extended BN ID
	 */
	public void updateUserDefinedRelevantExtendedBNIds(int oldId,
			int newId) {
		// Edits the array in place, so a caller still holding the array from
		// getUserDefinedRelevantExtendedBNIds sees the change; every match is replaced, e.g.
		// {3,5,3} with old 3 and new 7 becomes {7,5,7}.
		for (int i = 0; i < this.userDefinedRelevantExtendedBNIds.length; i++) {
			int userDefinedRelevantExtendedBNId = this.userDefinedRelevantExtendedBNIds[i];
			if (userDefinedRelevantExtendedBNId == oldId) {
				this.userDefinedRelevantExtendedBNIds[i] = newId;
			}
		}
		// Questions connected to the old BN are repointed too, so the two references stay
		// consistent.
		for (int i = 0; i < questions.size(); i++) {
			Question q = (Question) questions.get(i);
			if (q.getConnExtendedBNId() == oldId) {
				q.setConnExtendedBNId(newId);
			}
		}
	}

	/**
	 * When an expression variable is updated in an extended node, the
	 * connected question(s) may need to also update their name
	 * 
	 * @param extendedBNID
	 * @param extendedNodeID
	 * @param oldExpressionName
	 * @param newExpressionName
	 */
	public void updateExpressionParameter(int extendedBNID,
			int extendedNodeID, String oldExpressionName,
			String newExpressionName) {
		for (int i = 0; i < questions.size(); i++) {
			Question quest = (Question) questions.get(i);
			// The null test on the expression name must come before equals, otherwise a question
			// with no expression variable would throw.
			if (quest.getConnExtendedBNId() == extendedBNID &&
					quest.getConnExtendedNodeId() == extendedNodeID &&
					quest.getExpressionVariableName() !=null &&
					quest.getExpressionVariableName().equals(oldExpressionName)) {
				quest.setExpressionVariableName(newExpressionName);
			}
		}
	}

	public int getParentId() {
		return this.parentId;
	}

	public void setParentId(int i) {
		this.parentId = i;
	}

	public List getChildren() {
		return this.children;
	}

	public void setChildren(List children) {
		this.children = children;
	}

	public NameDescription getName() {
		return this.name;
	}

	public void setName(NameDescription newName) {
		this.name = newName;
		this.questionnaireEventGenerator.fireQuestionnaireChanged(this,
				QuestionnaireEvent.NAME_CHANGED, new ArrayList());
	}

	public String getType() {
		return this.type;
	}

	public void setType(String newType) {
		this.type = newType;
	}

	public boolean isSyncToConnectedExBNName() {
		return syncToConnectedExBNName;
	}

	public void setSyncToConnectedExBNName(boolean syncToConnectedExBNName) {
		this.syncToConnectedExBNName = syncToConnectedExBNName;
	}

	public List getQuestions() {
		return this.questions;
	}

	public void setQuestions(List newQuestions) {
		// The list is replaced before re-adding, so each question is assigned its ID by
		// addQuestion against only the questions added so far; any IDs the passed questions
		// carried are overwritten.
		this.questions = new ArrayList();
		// need to set listeners and generate events etc
		for (int i = 0; i < newQuestions.size(); i++) {
			Question an = (Question) newQuestions.get(i);
			// Appending at the current size keeps the passed order while registering this as
			// listener and recording each question's BN ID.
			this.addQuestion(this.questions.size(), an, false);
		}
	}

	/**
	 * @param extendedBNId -
	 *            the ID of the extended BN within which to look for the question
	 * @return true if there is a question configured from the extended BN
	 */
	public boolean containsQuestionForExtendedBNId(int extendedBNId) {
		// Returns on the first match; an empty question list yields false.
		for (int i = 0; i < questions.size(); i++) {
			Question quest = (Question) questions.get(i);
			if (quest.getConnExtendedBNId() == extendedBNId)
				return true;
		}
		return false;
	}

	public boolean containsQuestion(Question q) {
		return this.questions.contains(q);
	}

	public int[] getUserDefinedRelevantExtendedBNIds() {
		return this.userDefinedRelevantExtendedBNIds;
	}

	public void setUserDefinedRelevantExtendedBNIds(int[] userDefinedRelevantExtendedBNIds) {
		this.userDefinedRelevantExtendedBNIds = userDefinedRelevantExtendedBNIds;
	}

	/**
	 * Adds the Extended Bayesian Network (via ID) to the list of Bayesian
	 * Networks configured for this questionnaire.
	 * 
	 * @param BNid
	 */
	public void addRelevantExtendedBNId(int BNid) {
		// The ID is appended only when the helper reports it absent, so the same BN added by many
		// questions is recorded once.
		boolean alreadyContains = GenericHelper.alreadyContains(BNid,
				userDefinedRelevantExtendedBNIds);
		if (!alreadyContains) {
			int ids[] = getUserDefinedRelevantExtendedBNIds();
			ids = GenericHelper.addIntToArray(BNid, ids);
			setUserDefinedRelevantExtendedBNIds(ids);
		}
	}

	public void removeUserDefinedExtendedBNId(int bNid) {
		setUserDefinedRelevantExtendedBNIds(GenericHelper.removeFromArray(bNid,
				userDefinedRelevantExtendedBNIds));
	}

	/**
	 * This method carries out a basic consistency check on the ExtendedBN ID
	 * references included in this questionnaire.
	 */
	private void validateReleventExtendedIds() {
		// Rebuilt from scratch: question BN IDs first, then user-defined ones, each kept only at
		// its first occurrence; e.g. questions connected to 4, 4, 2 with user IDs {2, 9} give {4,
		// 2, 9}.
		int[] newValues = new int[0];
		// check the question ids
		for (int i = 0; i < questions.size(); i++) {
			Question q = (Question) questions.get(i);
			if (!GenericHelper.alreadyContains(q.getConnExtendedBNId(),
					newValues))
				newValues = GenericHelper.addIntToArray(q.getConnExtendedBNId(),
						newValues);
		}
		// check the user defined ids
		for (int i = 0; i < userDefinedRelevantExtendedBNIds.length; i++) {
			if (!GenericHelper.alreadyContains(
					userDefinedRelevantExtendedBNIds[i], newValues))
				newValues = GenericHelper.addIntToArray(
						userDefinedRelevantExtendedBNIds[i], newValues);
		}
		// The rebuilt array replaces the old one wholesale, so an ID used by some question is
		// always present afterwards.
		setUserDefinedRelevantExtendedBNIds(newValues);
	}

	public void addQuestionnaireListener(QuestionnaireListener ql) {
		this.questionnaireEventGenerator.addQuestionnaireListener(ql);
	}

	public void removeQuestionnaireListener(QuestionnaireListener ql) {
		this.questionnaireEventGenerator.removeQuestionnaireListener(ql);
	}

	/**
	 * @param extendedBNId
	 * @param extendedNodeId
	 * @return the question connected to the given extended BN and node
	 * @throws QuestionNotFoundException
	 */
	public Question getQuestionFromExtendedBNAndNodeIds(int extendedBNId,
			int extendedNodeId) throws QuestionNotFoundException {
		// Returns the first question in list order whose BN and node IDs both match.
		for (int i = 0; i < questions.size(); i++) {
			Question quest = (Question) questions.get(i);
			if (quest.getConnExtendedBNId() == extendedBNId
					&& quest.getConnExtendedNodeId() == extendedNodeId) {
				return quest;
			}
		}
		// Signals no match through the checked exception instead of returning null, so callers
		// must handle the missing case.
		throw new QuestionNotFoundException(
				"A question associated with the ExtendedBN ID " + extendedBNId
						+ " and ExtendedNode ID " + extendedNodeId
						+ " was not found in this questionnaire");
	}

	public Question getQuestion(int id) throws QuestionNotFoundException {
		for (int i = 0; i < questions.size(); i++) {
			Question quest = (Question) questions.get(i);
			if (quest.getId() == id) {
				return quest;
			}
		}
		throw new QuestionNotFoundException("A question with id " + id
				+ " was not found in this questionnaire");
	}

	/**
	 * Appends at the end of the list with the event flag set.
	 */
	public void addQuestion(Question question) {
		this.addQuestion(this.getQuestions().size(), question, true);
	}

	public void addQuestion(int indexOf, Question question, boolean fireEvent) {
		// A null question is silently ignored.
		if (question != null) {
			// The ID is assigned before insertion, so the next-ID lookup runs over the existing
			// questions only; this overwrites any ID the question already had.
			question.setId(this.getNextQuestionId());
			// indexOf must lie between 0 and the current size, or List.add throws
			// IndexOutOfBoundsException before the listener or BN ID is recorded.
			questions.add(indexOf, question);
			question.addQuestionListener(this);
			addRelevantExtendedBNId(question.getConnExtendedBNId());
			// This call runs whatever fireEvent holds.
			this.questionnaireEventGenerator.fireQuestionAdded(this, question);
		}
	}

	/**
	 * 
	 * @param connExtendedBNID
	 * @param connExtendedNodeID
	 * @param expressionString -
	 *            the expression variable name to match, or "" to match any
	 */
	public void removeQuestionsForNode(int connExtendedBNID,
			int connExtendedNodeID, String expressionString) {
		// Matches are collected first and removed afterwards with removeAll, so the index loop
		// never walks a list that is shrinking under it.
		List removedQuestions = new ArrayList();
		for (int i = 0; i < questions.size(); i++) {
			Question q = (Question) questions.get(i);
			if (q.getConnExtendedBNId() == connExtendedBNID
					&& q.getConnExtendedNodeId() == connExtendedNodeID
					&& (expressionString.equals("") || expressionString.equals(q.getExpressionVariableName()))) {
				removedQuestions.add(q);
				q.removeQuestionListener(this);
			}
		}
		questions.removeAll(removedQuestions);
		// only fire if there are actually removed (connected) questions
		if (removedQuestions.size() > 0)
			this.questionnaireEventGenerator.fireQuestionsRemoved(this,
					removedQuestions);
	}

	/**
	 * Same as removeQuestionsForNode, but matches the question's short description against the
	 * node name instead of the node ID.
	 */
	public void removeQuestionsForNodeUsingName(int connExtendedBNID,
			String connExtendedNodeName, String expressionString) {
		List removedQuestions = new ArrayList();
		for (int i = 0; i < questions.size(); i++) {
			Question q = (Question) questions.get(i);
			if (q.getConnExtendedBNId() == connExtendedBNID
					&& q.getName().getShortDescription().equals(
							connExtendedNodeName)
					&& (expressionString.equals("") || expressionString
							.equals(q.getExpressionVariableName()))) {
				removedQuestions.add(q);
				q.removeQuestionListener(this);
			}
		}
		questions.removeAll(removedQuestions);
		// only fire if there are actually removed (connected) questions
		if (removedQuestions.size() > 0)
			this.questionnaireEventGenerator.fireQuestionsRemoved(this,
					removedQuestions);
	}

	/**
	 * Returns the removed questions, an empty list when none matched, so the caller can act on
	 * them.
	 */
	public List removeQuestionsForExtendedBN(int extendedBNId) {
		List removedQuestions = new ArrayList();
		for (int i = 0; i < questions.size(); i++) {
			Question q = (Question) questions.get(i);
			if (q.getConnExtendedBNId() == extendedBNId) {
				removedQuestions.add(q);
				q.removeQuestionListener(this);
			}
		}
		questions.removeAll(removedQuestions);
		// only fire if there are actually removed (connected) questions
		if (removedQuestions.size() > 0)
			this.questionnaireEventGenerator.fireQuestionsRemoved(this,
					removedQuestions);
		return removedQuestions;
	}

	/**
	 * Unassigns the questions configured for the given node.
	 * 
	 * @param connExtendedBNID
	 * @param connExtendedNodeID
	 */
	public void unlinkQuestionsForNode(int connExtendedBNID,
			int connExtendedNodeID) {
		// Sets both connection IDs to -1 instead of removing the question; no event is fired and
		// the relevant-BN ID array is left as is.
		for (int i = 0; i < questions.size(); i++) {
			Question q = (Question) questions.get(i);
			if (q.getConnExtendedBNId() == connExtendedBNID
					&& q.getConnExtendedNodeId() == connExtendedNodeID) {
				q.setConnExtendedBNId(-1);
				q.setConnExtendedNodeId(-1);
			}
		}
	}

	/**
	 * The contains check means a question not in this questionnaire is left untouched and no event
	 * is fired.
	 */
	public void removeQuestion(Question question) {
		if (this.questions.contains(question)) {
			this.questions.remove(question);
			question.removeQuestionListener(this);
			// This local list shadows the field and only wraps the single question so it fits the
			// list-based removal event.
			List questions = new ArrayList();
			questions.add(question);
			this.questionnaireEventGenerator.fireQuestionsRemoved(this,
					questions);
		}
	}

	/**
	 * Delegates to Identifier with the current question list, so the result depends on which
	 * questions are already present.
	 */
	private int getNextQuestionId() {
		return Identifier.getNextAvailableId(this.questions);
	}

	/**
	 * Replaces each old Extended BN ID with the new ID at the same index.
	 * 
	 * @param oldExtendedBNIds -
	 *            copied FROM
	 * @param newExtendedBNIds -
	 *            copied TO
	 */
	public void updateUserDefinedRelevantExtendedBNIds(int[] oldExtendedBNIds,
			int[] newExtendedBNIds) {
		// Pairs the arrays by index, so newExtendedBNIds must be at least as long as
		// oldExtendedBNIds; replacements apply in order, so with old {1,2} and new {2,3} an ID of
		// 1 becomes 2 and then 3.
		for (int i = 0; i < oldExtendedBNIds.length; i++) {
			int oldExtendedBNId = oldExtendedBNIds[i];
			int newExtendedBNId = newExtendedBNIds[i];
			this.updateUserDefinedRelevantExtendedBNIds(oldExtendedBNId,
					newExtendedBNId);
		}
	}
	
	// XML Read/Write
	public void writeXML(Element parentElement) {
		// Builds a "questionnaire" element carrying the class, the shared version and the ID as
		// attributes, with name, sync flag, relevant-BN IDs and one child per question beneath it.
		Element questionnaireElement = XMLUtilities.createElement(parentElement,
				"questionnaire", "");
		questionnaireElement.addAttribute("class", getClass().getName());
		questionnaireElement.addAttribute("version", ""
				+ version);
		questionnaireElement.addAttribute("id", "" + id);
		XMLUtilities.createNameElement(questionnaireElement, this.name);
		XMLUtilities.createElement(questionnaireElement,
				"sync_to_connected_ExBN_name", "" + syncToConnectedExBNName);
		XMLUtilities.createElement(questionnaireElement,
				"user_defined_relevant_ExBN_IDs", TextHelper
						.writeInts(userDefinedRelevantExtendedBNIds));
		// Questions are written in list order, which readXML restores by appending them in
		// document order.
		Iterator<Question> itr = this.questions.iterator();
		while (itr.hasNext()) {
			Question question = itr.next();
			question.writeXML(questionnaireElement);
		}
	}

	// Write
	public List write() throws MinervaReadWriteException {
		// The first string holds the questionnaire fields; the lines that each question's write
		// returns follow it in list order.
		List objects = new ArrayList();
		StringBuilder fields = new StringBuilder();
		// Field order here must match read: class, version, ID, short and long name, sync flag,
		// relevant-BN IDs, question count.
		fields.append(getClass().getName()).append("~");
		fields.append(version).append("~");
		fields.append(id).append("~");
		// Texts pass through convertEmptiesAndNewLines, and read applies the same call to the
		// tokens.
		fields.append(
				TextHelper.convertEmptiesAndNewLines(name.getShortDescription()))
				.append("~");
		fields.append(
				TextHelper.convertEmptiesAndNewLines(name.getLongDescription()))
				.append("~");
		fields.append(syncToConnectedExBNName).append("~");
		fields
		.append(
				TextHelper.convertEmptiesAndNewLines(TextHelper
						.writeInts(userDefinedRelevantExtendedBNIds)))
						.append("~");
		// The count ends the header so read knows how many question blocks follow it.
		fields.append(this.questions.size());
		objects.add(fields.toString());
		for (int i = 0; i < questions.size(); i++) {
			Question q = (Question) questions.get(i);
			objects.addAll(q.write());
		}
		return objects;
	}

	/**
	 * XML
	 */
	public void readXML(Element questionnaireElement)
			throws MinervaClassMismatchException, Exception {
		// The class attribute is checked against this class before any field is read.
		String classType = XMLUtilities.getStringAttributeValue(
				questionnaireElement, "class");
		GenericHelper.checkForClassMismatch(classType, getClass().getName());
		// load base XMLAttributes
		this.id = XMLUtilities.getIntAttributeValue(questionnaireElement, "id");
		// get the name
		this.name = XMLUtilities.getNameObject(questionnaireElement);
		this.syncToConnectedExBNName = XMLUtilities.getBooleanValue(
				questionnaireElement, "sync_to_connected_ExBN_name");
		String tempString = "";
		tempString = XMLUtilities.getStringValue(questionnaireElement,
				"user_defined_relevant_ExBN_IDs");
		// The relevant-BN IDs are taken as stored; unlike read, no recomputation from the
		// questions follows.
		this.userDefinedRelevantExtendedBNIds = TextHelper
				.readInts(tempString);
		// and the questions
		List questionElements = XMLUtilities.getNodeSubList(
				questionnaireElement, "question");
		// loop through, read them to new lists, then append
		for (int i = 0; i < questionElements.size(); i++) {
			Element questionElement = (Element) questionElements.get(i);
			Question question = new Question();
			question.readXML(questionElement);
			this.questions.add(question);
			question.addQuestionListener(this);
		}
	}

	/**
	 * Read
	 */
	public int read(List strings, int currentLineNumber)
			throws MinervaReadWriteException {
		// produce an error report message if reading goes wrong
		try {
			// Reads the header line at currentLineNumber, split on "~"; StringTokenizer skips
			// empty tokens, so every field must be non-empty for the order to hold.
			String fields = (String) strings.get(currentLineNumber);
			StringTokenizer st = new StringTokenizer(fields, "~");
			String classType = st.nextToken();
			GenericHelper.checkForClassMismatch(classType, getClass().getName());
			// The stored version, not the static one, decides which optional fields follow: 1.2 or
			// above has the sync flag, 1.1 or above has the relevant-BN IDs; a 1.0 line goes
			// straight from the long name to the question count.
			double localVersion = Double.parseDouble(st.nextToken());
			this.id = Integer.parseInt(st.nextToken());
			this.name = new NameDescription(TextHelper
					.convertEmptiesAndNewLines(st.nextToken()),
					TextHelper.convertEmptiesAndNewLines(st.nextToken()));
			if (localVersion >= 1.2)
				this.syncToConnectedExBNName = new Boolean(st.nextToken())
						.booleanValue();
			if (localVersion >= 1.1)
				this.userDefinedRelevantExtendedBNIds = TextHelper
						.readInts(TextHelper.convertEmptiesAndNewLines(st
								.nextToken()));
			int numQuestions = Integer.parseInt(st.nextToken());
			// Moves past the header; each Question.read starts at currentLineNumber and returns
			// the value used for the next one.
			currentLineNumber++;
			for (int i = 0; i < numQuestions; i++) {
				Question q = new Question();
				currentLineNumber = q.read(strings, currentLineNumber);
				this.questions.add(q);
				q.addQuestionListener(this);
			}
			// Runs after all questions are loaded so that every BN they connect to ends up in the
			// relevant-ID array.
			validateReleventExtendedIds();
		} catch (Exception e) {
			throw new MinervaReadWriteException("Problem reading "
					+ "Questionnaire at line " + (currentLineNumber + 1), e);
		}
		// Returned so the caller can carry on reading at the line this questionnaire's data
		// reached.
		return currentLineNumber;
	}

	/* Listeners */
	public void questionNameDescriptionChanged(QuestionEvent qe) {
		this.questionnaireEventGenerator.fireQuestionEventFired(this, qe, 0);
	}

	public void questionVisibleChanged(QuestionEvent qe) {
		this.questionnaireEventGenerator.fireQuestionEventFired(this, qe, 1);
	}

	public void questionRecommendedAnswerModeChanged(QuestionEvent qe) {
		this.questionnaireEventGenerator.fireQuestionEventFired(this, qe, 2);
	}

	public void questionChanged(QuestionEvent qe) {
		this.questionnaireEventGenerator.fireQuestionEventFired(this, qe, 3);
	}

	/**
	 * Each fire method copies the listener list under the lock, then calls listeners outside it,
	 * so a listener may add or remove listeners during dispatch without affecting the current
	 * round.
	 */
	private class QuestionnaireEventGenerator {

		ArrayList questionnaireListeners;

		QuestionnaireEventGenerator() {
			this.questionnaireListeners = new ArrayList();
		}

		/**
		 * A listener already present is not added again, so it is notified once per event.
		 */
		synchronized void addQuestionnaireListener(QuestionnaireListener ql) {
			if (this.questionnaireListeners.contains(ql))
				return;
			this.questionnaireListeners.add(ql);
		}

		synchronized void removeQuestionnaireListener(QuestionnaireListener ql) {
			this.questionnaireListeners.remove(ql);
		}

		void fireQuestionEventFired(Questionnaire q, QuestionEvent qte,
				int eventtype) {
			ArrayList copyQuestionnaireListeners = null;
			synchronized (this) {
				copyQuestionnaireListeners = (ArrayList) this.questionnaireListeners
						.clone();
			}
			int size = copyQuestionnaireListeners.size();
			// With no listeners, the method returns before building an event object.
			if (size == 0)
				return;
			QuestionnaireEvent qe = new QuestionnaireEvent(q);
			for (int i = 0; i < size; i++) {
				QuestionnaireListener listener = (QuestionnaireListener) copyQuestionnaireListeners
						.get(i);
				listener.questionEventFired(qe, qte, eventtype);
			}
		}

		void fireQuestionnaireIDChanged(Questionnaire q, int oldId) {
			ArrayList copyQuestionnaireListeners = null;
			synchronized (this) {
				copyQuestionnaireListeners = (ArrayList) this.questionnaireListeners
						.clone();
			}
			int size = copyQuestionnaireListeners.size();
			if (size == 0)
				return;
			QuestionnaireEvent qe = new QuestionnaireEvent(q, oldId);
			for (int i = 0; i < size; i++) {
				QuestionnaireListener listener = (QuestionnaireListener) copyQuestionnaireListeners
						.get(i);
				listener.questionnaireIDChanged(qe);
			}
		}

		void fireQuestionAdded(Questionnaire q, Question newQuestion) {
			ArrayList copyQuestionnaireListeners = null;
			synchronized (this) {
				copyQuestionnaireListeners = (ArrayList) this.questionnaireListeners
						.clone();
			}
			int size = copyQuestionnaireListeners.size();
			if (size == 0)
				return;
			QuestionnaireEvent qe = new QuestionnaireEvent(q);
			for (int i = 0; i < size; i++) {
				QuestionnaireListener listener = (QuestionnaireListener) copyQuestionnaireListeners
						.get(i);
				listener.questionAdded(qe, newQuestion);
			}
		}

		void fireQuestionsRemoved(Questionnaire q, List questions) {
			ArrayList copyQuestionnaireListeners = null;
			synchronized (this) {
				copyQuestionnaireListeners = (ArrayList) this.questionnaireListeners
						.clone();
			}
			int size = copyQuestionnaireListeners.size();
			if (size == 0)
				return;
			QuestionnaireEvent qe = new QuestionnaireEvent(q);
			for (int i = 0; i < size; i++) {
				QuestionnaireListener listener = (QuestionnaireListener) copyQuestionnaireListeners
						.get(i);
				listener.questionsRemoved(qe, questions);
			}
		}

		void fireQuestionnaireChanged(Questionnaire q, int eventType,
				List eventAttributes) {
			ArrayList copyQuestionnaireListeners = null;
			synchronized (this) {
				copyQuestionnaireListeners = (ArrayList) this.questionnaireListeners
						.clone();
			}
			int size = copyQuestionnaireListeners.size();
			if (size == 0)
				return;
			// setName uses this with NAME_CHANGED and an empty attribute list.
			QuestionnaireEvent me = new QuestionnaireEvent(q, eventType,
					eventAttributes);
			for (int i = 0; i < size; i++) {
				QuestionnaireListener listener = (QuestionnaireListener) copyQuestionnaireListeners
						.get(i);
				listener.questionnaireChanged(me);
			}
		}
	}
}

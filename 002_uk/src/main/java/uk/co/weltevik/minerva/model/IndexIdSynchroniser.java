/*
 * Renumbers a model's networks, their nodes and its scenarios so that each id equals its list
 * position, and rewrites the ids held by message passing links, observations, questions and
 * relevant-network lists to match. syncObjectsIndexID maps each network's old id to its position
 * and, for each network, each node's old id to its position. renumberNodes rewrites node
 * references while the network still has its old id. Network ids change only after that and after
 * the network references are remapped. Scenarios are renumbered last, and no references to them
 * are rewritten.
 */
package uk.co.weltevik.minerva.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.questionnaire.Question;
import uk.co.weltevik.minerva.model.questionnaire.Questionnaire;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;

/**
 * Makes the ids of a model's networks, nodes and scenarios equal to their positions in their
 * lists, as the JSON form of a model needs, and updates the message passing links, observations,
 * questions and relevant-network lists that refer to them.
 */
public class IndexIdSynchroniser {

	private final Model model;

	public IndexIdSynchroniser(Model model) {
		this.model = model;
	}

	/** Renumbers what is out of step; true when every id already matched its position. */
	public boolean syncObjectsIndexID() {
		boolean inSync = true;
		List bns = model.getExtendedBNList().getExtendedBNs();
		Map<Integer, Integer> bnIds = new HashMap<Integer, Integer>();
		for (int i = 0; i < bns.size(); i++) {
			ExtendedBN ebn = (ExtendedBN) bns.get(i);
			// If two networks share an old id, the later position wins in the map.
			bnIds.put(ebn.getId(), i);
			inSync &= ebn.getId() == i;
			Map<Integer, Integer> nodeIds = new HashMap<Integer, Integer>();
			List nodes = ebn.getExtendedNodes();
			for (int j = 0; j < nodes.size(); j++) nodeIds.put(((ExtendedNode) nodes.get(j)).getId(), j);
			// Runs for every network, even one already in step. It must run before the network ids
			// change, since it matches links, observations and questions by the network's current,
			// old id.
			if (!renumberNodes(ebn, nodeIds)) inSync = false;
		}
		// Example: networks with ids [3, 0] give the map 3→0 and 0→1, so a link from network 3 to
		// network 0 becomes a link from 0 to 1.
		if (!inSync) {
			for (Object o : model.getMessagePassingLinks()) {
				for (MessagePassingLink l : ((MessagePassingLinks) o).getLinks()) {
					l.setParentExtendedBNId(map(bnIds, l.getParentExtendedBNId()));
					l.setChildExtendedBNId(map(bnIds, l.getChildExtendedBNId()));
				}
			}
			for (Object o : model.getScenarioList().getAllObservations()) {
				((Observation) o).setConnExtendedBNId(map(bnIds, ((Observation) o).getConnExtendedBNId()));
			}
			for (Object o : model.getScenarioList().getScenarios()) {
				((Scenario) o).setUserDefinedRelevantExtendedBNIds(map(bnIds, ((Scenario) o).getUserDefinedRelevantExtendedBNIds()));
			}
			for (Object o : model.getQuestionnaireList().getQuestionnaires()) {
				Questionnaire q = (Questionnaire) o;
				q.setUserDefinedRelevantExtendedBNIds(map(bnIds, q.getUserDefinedRelevantExtendedBNIds()));
				for (Object qo : q.getQuestions()) ((Question) qo).setConnExtendedBNId(map(bnIds, ((Question) qo).getConnExtendedBNId()));
			}
			// Network ids are set only now, after every reference has been mapped from the old
			// values.
			for (int i = 0; i < bns.size(); i++) ((ExtendedBN) bns.get(i)).setId(i);
		}
		List scenarios = model.getScenarioList().getScenarios();
		// Scenario ids are set straight to their positions. This pass also clears inSync when any
		// scenario was out of step.
		for (int i = 0; i < scenarios.size(); i++) {
			Scenario s = (Scenario) scenarios.get(i);
			if (s.getId() != i) {
				inSync = false;
				s.setId(i);
			}
		}
		return inSync;
	}

	/** Renumbers the nodes of a network by position and the references to them; false if any changed. */
	private boolean renumberNodes(ExtendedBN ebn, Map<Integer, Integer> nodeIds) {
		boolean same = true;
		// same stays true only when every node id already equals its position; the early return
		// then leaves all references untouched.
		for (Map.Entry<Integer, Integer> e : nodeIds.entrySet()) same &= e.getKey().equals(e.getValue());
		if (same) return true;
		for (Object o : model.getMessagePassingLinks()) {
			for (MessagePassingLink l : ((MessagePassingLinks) o).getLinks()) {
				if (l.getParentExtendedBNId() == ebn.getId()) l.setParentExtendedNodeId(map(nodeIds, l.getParentExtendedNodeId()));
				if (l.getChildExtendedBNId() == ebn.getId()) l.setChildExtendedNodeId(map(nodeIds, l.getChildExtendedNodeId()));
			}
		}
		for (Object o : model.getScenarioList().getAllObservations()) {
			Observation ob = (Observation) o;
			if (ob.getConnExtendedBNId() == ebn.getId()) ob.setConnExtendedNodeId(map(nodeIds, ob.getConnExtendedNodeId()));
		}
		for (Object o : model.getQuestionnaireList().getAllQuestions()) {
			Question q = (Question) o;
			if (q.getConnExtendedBNId() == ebn.getId()) q.setConnExtendedNodeId(map(nodeIds, q.getConnExtendedNodeId()));
		}
		List nodes = ebn.getExtendedNodes();
		for (int j = 0; j < nodes.size(); j++) ((ExtendedNode) nodes.get(j)).setId(j);
		return false;
	}

	private static int map(Map<Integer, Integer> ids, int id) {
		Integer n = ids.get(id);
		// An id absent from the map, such as a reference to a network not in the list, is kept as
		// it is.
		return n == null ? id : n.intValue();
	}

	/**
	 * Builds a new array and leaves old unchanged.
	 */
	private static int[] map(Map<Integer, Integer> ids, int[] old) {
		int[] n = new int[old.length];
		for (int i = 0; i < old.length; i++) n[i] = map(ids, old[i]);
		return n;
	}
}

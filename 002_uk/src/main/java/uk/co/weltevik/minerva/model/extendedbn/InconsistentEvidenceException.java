package uk.co.weltevik.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.corebn.CoreBNInconsistentEvidenceException;
import uk.co.weltevik.minerva.model.corebn.CoreBNNode;
import uk.co.weltevik.minerva.model.corebn.CoreBNNodeList;

/**
 * Evidence entered on a network that cannot hold together, with the node found inconsistent and
 * the nodes that may have caused it where they are known.
 */
public class InconsistentEvidenceException extends ExtendedBNException {

	private ExtendedNode inconsistentNode = null;
	/**
	 * This is never null and holds only ExtendedNode objects, because getInformationMessage casts
	 * each element.
	 */
	private List possibleProblemNodes = new ArrayList();

	public InconsistentEvidenceException(String msg) {
		super(msg);
	}

	public InconsistentEvidenceException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

	/** Takes the nodes the core network reported as the extended nodes of ebn. */
	public InconsistentEvidenceException(String msg, CoreBNInconsistentEvidenceException e, ExtendedBN ebn) {
		super(msg, e);
		// With no network, the exception holds only the message and the cause, with no nodes.
		if (ebn == null) return;
		CoreBNNode core = e.getInconsistentNode();
		// The core node's getAltId is looked up as the ID of the extended node.
		if (core != null) inconsistentNode = ebn.getExtendedNode(core.getAltId());
		CoreBNNodeList others = e.getPossibleProblemNodes();
		for (int i = 0; others != null && i < others.size(); i++) {
			ExtendedNode en = ebn.getExtendedNode(others.get(i).getAltId());
			// Duplicates are skipped, so core nodes that map to the same extended node are listed
			// once.
			if (en != null && !possibleProblemNodes.contains(en)) possibleProblemNodes.add(en);
		}
	}

	public InconsistentEvidenceException(String msg, ExtendedNode inconsistentNode, List possibleProblemNodes) {
		super(msg);
		this.inconsistentNode = inconsistentNode;
		// A null list keeps the empty list. A given list is kept as it is, so later changes to it
		// show up here.
		if (possibleProblemNodes != null) this.possibleProblemNodes = possibleProblemNodes;
	}

	/** The message, followed by the names of the inconsistent node and the possible causes. */
	public String getInformationMessage() {
		// String.valueOf prints "null" when there is no message.
		StringBuilder sb = new StringBuilder(String.valueOf(getMessage()));
		if (inconsistentNode != null) {
			sb.append("\nInconsistent node: ").append(inconsistentNode.getName().getShortDescription());
		}
		if (!possibleProblemNodes.isEmpty()) {
			sb.append("\nPossible problem nodes: ");
			for (int i = 0; i < possibleProblemNodes.size(); i++) {
				if (i > 0) sb.append(", ");
				sb.append(((ExtendedNode) possibleProblemNodes.get(i)).getName().getShortDescription());
			}
		}
		return sb.toString();
	}
}

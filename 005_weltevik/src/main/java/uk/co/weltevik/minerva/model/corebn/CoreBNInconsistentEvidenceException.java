/*
 * Checked exception, extending Exception directly rather than CoreBNException, that can carry the
 * node whose evidence was inconsistent and a list of associated clique nodes.
 */
package uk.co.weltevik.minerva.model.corebn;

/**
 * CoreBNInconsistentEvidenceException
 */
public class CoreBNInconsistentEvidenceException extends Exception{

	/**
	 * Both fields stay null unless the three-argument constructor is used, so callers of the two
	 * getters must handle null.
	 */
	CoreBNNode inconsistentNode = null;
	CoreBNNodeList possibleProblemNodes = null;
	
	public CoreBNInconsistentEvidenceException(){
		super();
	}
	
	public CoreBNInconsistentEvidenceException(String msg){
		super(msg);
	}
	
	public CoreBNInconsistentEvidenceException(java.lang.Throwable throwable){
		super(throwable);
	}
	
	public CoreBNInconsistentEvidenceException(String msg, java.lang.Throwable throwable){
		super(msg, throwable);
	}
	public CoreBNInconsistentEvidenceException(String msg, CoreBNNode problemNode, CoreBNNodeList associatedCliqueNodes){
		super(msg);
		inconsistentNode = problemNode;
		possibleProblemNodes = associatedCliqueNodes;
	}
	
	public CoreBNNode getInconsistentNode(){
		return inconsistentNode;
	}
	
	public CoreBNNodeList getPossibleProblemNodes(){
		return possibleProblemNodes;
	}
}

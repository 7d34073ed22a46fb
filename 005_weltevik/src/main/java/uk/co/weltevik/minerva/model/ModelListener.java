package uk.co.weltevik.minerva.model;

import java.util.EventListener;

/**
 * The ModelListener.
 */
public interface ModelListener extends EventListener{
	
	/**
	 * This method is called when inconsistent evidence has been detected during propagation and
	 * propagation has continued.
	 * @param ebne
	 * event
	 */
	public void modelInconsistentEvidencePropagated(ModelEvent ebne);
	
	/**
	 * This method is called to indicate a change to a model.
	 * @param ebne
	 * event
	 */
	public void modelChanged(ModelEvent ebne);
	
	/**
	 * This method is called when propagation begins.
	 * @param ebne
	 * event
	 */
	public void modelPropagationStarting(ModelEvent ebne);
	
	/**
	 * This method is called when propagation ends.
	 * @param ebne
	 * event
	 * @param completionSuccessful
	 * completionSuccessful
	 */
	public void modelPropagationFinished(ModelEvent ebne, boolean completionSuccessful);
	
}

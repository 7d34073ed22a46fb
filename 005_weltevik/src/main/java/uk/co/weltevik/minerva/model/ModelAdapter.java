/*
 * Implements all four ModelListener methods with empty bodies, so a subclass overrides only the
 * callbacks it needs.
 */
package uk.co.weltevik.minerva.model;

public class ModelAdapter implements ModelListener {

	public void modelInconsistentEvidencePropagated(ModelEvent ebne) {

	}

	@Override
	public void modelChanged(ModelEvent ebne) {

	}

	@Override
	public void modelPropagationStarting(ModelEvent me) {

	}

	@Override
	public void modelPropagationFinished(ModelEvent me, boolean completionSuccessful) {

	}

}

package uk.co.weltevik.minerva.model;

import java.util.EventListener;
import java.util.List;

/**
 * The PropagationListener.
 */
public interface PropagationListener extends EventListener {

	/**
	 * Interface fields are implicitly public static final, so this constant is always false and no
	 * listener can change it.
	 */
	boolean successfulSimulationCompletion = false;

	/**
	 * This method is called when simulation ends.
	 * @param pe
	 * event
	 * @param completionSuccessful
	 * completionSuccessful
	 * @param inconsistentExtendedBNs
	 * inconsistentExtendedBNs
	 */
	public void simulationFinished(PropagationEvent pe, boolean completionSuccessful, List inconsistentExtendedBNs);

	/**
	 * This method is called when the sampling iteration number is incremented, in order to notify listeners
	 * so that they know if the simulation is progressing, and what proportion of the sampling iterations has been carried out.
	 * @param pe
	 * event
	 * @param sampleCount
	 * sampleCount
	 */
	public void propagationIncremented(PropagationEvent pe, int sampleCount);
	
	/**
	 * This method is called when simulation begins.
	 * @param pe
	 * pe
	 */
	public void simulationStarted(PropagationEvent pe);
}

/*
 * Listener with one callback receiving a CoreBNEvent when a propagation stage completes.
 */
package uk.co.weltevik.minerva.model.corebn;

import java.util.EventListener;

/**
 * CoreBNListener
 */

public interface CoreBNListener extends EventListener{

	public void coreBNPropagationStageComplete(CoreBNEvent event);	
}

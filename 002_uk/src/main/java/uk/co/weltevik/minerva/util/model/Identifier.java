package uk.co.weltevik.minerva.util.model;

import java.util.Iterator;
import java.util.List;

/**
 * Identifier is a simple class which is used to obtain the next
 * available unique id for Nodes in an AugmentedBayesianNetwork and the next
 * available unique id for Labels on a Node in an AugmentedBayesianNetwork.
 */

public class Identifier {
	/**
	 * Gets the next available unique id for a list of objects that implement
	 * the Identifiable interface.
	 * 
	 * @return The next available unique id for a list of objects that implement
	 *         the Identifiable interface.
	 */
	public static int getNextAvailableId(List listOfIdentifiables) {
		// Only ids in 0..size-1 are tracked; with n items at least one id up to n is free, so
		// larger ids cannot affect the answer. An empty list gives 0.
		int listSize = listOfIdentifiables.size();
		boolean availableIds[] = new boolean[listSize];
		for (int i = 0; i < availableIds.length; i++)
			availableIds[i] = true;
		int nextAvailableId = listSize;
		int currentId;
		Object currentListObject;
		Iterator iter = listOfIdentifiables.iterator();
		while (iter.hasNext()) {
			currentListObject = iter.next();
			if (currentListObject instanceof Identifiable) {
				currentId = ((Identifiable) currentListObject).getId();
				// Negative ids pass this test but are then skipped, as is any item that is not
				// Identifiable.
				if (currentId < listSize || currentId < 0) {
					if (currentId > -1)
						availableIds[currentId] = false;
				}
			}
		}
		// Returns the smallest unused id, for example ids {0, 2} in a list of two give 1; if
		// 0..size-1 are all taken it returns size.
		for (int i = 0; i < availableIds.length; i++) {
			if (availableIds[i]) {
				nextAvailableId = i;
				break;
			}
		}
		return nextAvailableId;
	}
	
	/**
	 * Returns the first match in list order, or null if none; every element must be Identifiable
	 * or the cast throws.
	 */
	public static Identifiable getIdentifiableWithId(List identifiables, int id){
		for (int i = 0; i <identifiables.size(); i++){
			uk.co.weltevik.minerva.util.model.Identifiable identifiable = (uk.co.weltevik.minerva.util.model.Identifiable) identifiables.get(i);
			if (identifiable.getId() == id){
				return identifiable;
			}
		}
		
		return null;
	}
}

package uk.co.weltevik.minerva.util.helpers;

import java.util.LinkedList;
import java.util.List;

/**
 * Returns combinations of elements in a list.
 * @param <T> The type of the list element.
 */
public class Combinations<T> {
	private List<T> originalList;

	public Combinations(List<T> originalList){
		this.originalList = originalList;
	}

	public List<List<T>> getCombinations(int k){
		List<List<T>> combinations = new LinkedList<List<T>>();
		final int size = originalList.size();
		// Each i from 1 to 2^size - 1 is the bitmask of one non-empty subset, so an empty list
		// yields no combinations.
		final int threshold = Double.valueOf(Math.pow(2d, size)).intValue() - 1;

		// Start from 1 to avoid returning the empty combination
		for(int i = 1; i <= threshold; ++i){
			LinkedList<T> individualCombinationList = new LinkedList<T>();
			int clonedI = i;

			// The lowest bit picks the last element, and addFirst keeps list order. With size 3, i
			// = 5 (binary 101) gives elements 0 and 2.
			for(int count = size - 1;count >= 0;count--){
				if((clonedI & 1) != 0){
					individualCombinationList.addFirst( originalList.get( count ) );
				}
				clonedI >>>= 1;
			}

			if (individualCombinationList.size() == k){
				combinations.add(individualCombinationList);
			}
		 }

		 return combinations;
	}
}

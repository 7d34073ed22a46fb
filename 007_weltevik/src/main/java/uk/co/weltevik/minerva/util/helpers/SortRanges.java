package uk.co.weltevik.minerva.util.helpers;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import uk.co.weltevik.minerva.util.Environment;

public class SortRanges {
	
	/**
	 * Comparator to sort 2-element rows (Double[]), where position 0 is the start
	 * of a range and position 1 is the finish.
	 */
	public static final Comparator<Double[]> comparator = new Comparator<Double[]>() {
		
		// Both elements must be non-null, or equals throws. Ranges with the same start are ordered
		// by finish, so [0,1] comes before [0,2].
		public int compare(Double[] o1, Double[] o2) {
			// Compare first on start of range
			if(o1[0].equals(o2[0])) { // Same start
				// Then compare on end of range
				if(o1[1].equals(o2[1])) { // Same range (when start had equal)
					return 0;
				} else { // Different range (when start had equal)
					return Double.compare(o1[1], o2[1]);
				}
			} else { // Different start
				return Double.compare(o1[0], o2[0]);
			}
		}
		
	};
	
	/* Sort ranges */
	public static void sortListOfArrays(List<Double[]> list) {
		// The list is sorted in place, so the caller's list must be modifiable.
		Collections.sort(list, comparator);
	}
	
	/* Remove duplicates */
	public static List<Double[]> removeDuplicates(List<Double[]> list) {
		
		// distinct() compares arrays by identity, so equal-valued pairs only collapse when the
		// TreeSet treats them as equal under the comparator. The result comes out sorted by start,
		// then finish.
		TreeSet<Double[]> distincts = list.stream().distinct().collect(Collectors.toCollection(() -> new TreeSet<>(comparator)));
		return new ArrayList<>(distincts);
		
	}
	
	/* This method assumes that list1 and list2 are both sorted and disjoint.
	 * The resulting list is not necessarily disjoint, and further
	 * processing may be needed to make it disjoint. */
	public static List<Double[]> mergeLists(List<Double[]> list1, List<Double[]> list2, boolean allowZeroLengthSubIntervals) {
		
		List<Double[]> list_merged = new ArrayList<>();

		// Every pair of list1 is checked against every pair of list2, so the cost is O(n*m). The
		// output follows list1 order and then list2 order, and it can hold duplicates.
		list1.forEach(pair1 -> {
			
			list2.forEach(pair2 -> {
				
				// Ranges that only touch at an endpoint are not skipped here, because the test is
				// strict. They reach the zero-length and overlap handling below.
				if(pair1[1] < pair2[0]) return; // When pair1 is entirely to the left of pair2
				if(pair2[1] < pair1[0]) return; // When pair1 is entirely to the right of pair2
				
				/* At this point, we have one of the following situations:
				 * 1) pair1 = pair2
				 * 2) pair1 fully contains pair2 OR pair2 fully contains pair1
				 * 3) pair1 partially overlaps pair2 and vice versa, and the middle interval (sub-pair) is recorded
				 * 4) one of the pairs is zero-length */
				
				// Given situation 4:
				if(pair1[0].equals(pair1[1])) {
					// This range is 0 length - add to the merged list and continue to the next loop iteration
					// This is whether or not we allow zero-length sub-intervals in the final merged list!
					list_merged.add(Arrays.copyOf(pair1, 2));
					return;
				} else if(pair2[0].equals(pair2[1])) {
					// This range is 0 length - add to the merged list and continue to the next loop iteration
					// This is whether or not we allow zero-length sub-intervals in the final merged list!
					list_merged.add(Arrays.copyOf(pair2, 2));
					return;
				}
				
				// Situations 1-3 are covered by taking the middle two of the four sorted endpoints
				Double[] temporaryArray = Stream.concat(Arrays.stream(pair1), Arrays.stream(pair2)).sorted().toArray(Double[]::new);
				
				Double[] subInterval = new Double[2]; // A sub-interval goes from the 2nd to the 3rd sorted endpoint of the two input ranges
				subInterval[0] = temporaryArray[1]; // start
				subInterval[1] = temporaryArray[2]; // end
				
				if(!allowZeroLengthSubIntervals) {
					// Here, we are saying that there is no point in allowing any intervals with start = end, as we shouldn't
					// be generating a CPD table entry on the basis of this
					if(subInterval[0].equals(subInterval[1])) return;
				}
				
				list_merged.add(subInterval);
				
			});
			
		});
		
		return list_merged; // Perform removal of duplicates afterwards using a call to removeDuplicates (TreeSet insert)
		
	}
	
	/* Main method */
	public static void main(String[] args) {
		
		test_merger_basic(args);
		
	}
	
	public static void test_copy_efficiency_1(String[] args) {
		
		Double[] array = new Double[4];
		array[0] = Math.ceil(Math.random()*100);
		array[1] = Math.ceil(Math.random()*100);
		array[2] = Math.ceil(Math.random()*100);
		array[3] = Math.ceil(Math.random()*100);
		
		long mstotal = 0;
		for(int i = 0; i < 10000000; i++) {
			
			ZonedDateTime t1 = ZonedDateTime.now();
			Double[] subInterval = Arrays.copyOfRange(array, 1, 3);
			ZonedDateTime t2 = ZonedDateTime.now();
			
			// Millisecond resolution around a single copy usually rounds to zero. Treat the total
			// as a coarse figure only.
			mstotal += t1.until(t2, ChronoUnit.MILLIS);
			
		}
		Environment.out().println("Total time: "+mstotal);
		
	}
	
	public static void test_copy_efficiency_2(String[] args) {
		
		Double[] array = new Double[4];
		array[0] = Math.ceil(Math.random()*100);
		array[1] = Math.ceil(Math.random()*100);
		array[2] = Math.ceil(Math.random()*100);
		array[3] = Math.ceil(Math.random()*100);
		
		long mstotal = 0;
		for(int i = 0; i < 10000000; i++) {
			
			ZonedDateTime t1 = ZonedDateTime.now();
			Double[] subInterval = new Double[2];
			subInterval[0] = array[1];
			subInterval[1] = array[2];
			ZonedDateTime t2 = ZonedDateTime.now();
			
			mstotal += t1.until(t2, ChronoUnit.MILLIS);
			
		}
		Environment.out().println("Total time: "+mstotal);
		
	}
	
	
	/* Example tests of the above methods */
	public static void test_merger_basic(String[] args) {
		
		List<Double[]> list1 = new ArrayList<>();
		
		Double[][] pairs1 = { {1.0,2.0}, {2.0,6.0}, {7.0,7.0}, {9.0,10.0}, {12.0,13.0}, {20.0,23.0} };
		for(Double[] pair : pairs1) {
			list1.add(pair);
		}
		
		
		
		List<Double[]> list2 = new ArrayList<>();
		
		Double[][] pairs2 = { {2.0,3.0}, {5.0,6.0}, {6.0,10.0}, {11.0,12.0}, {13.0,14.0}, {22.0,25.0} };
		for(Double[] pair : pairs2) {
			list2.add(pair);
		}
		
		List<Double[]> listMerged = mergeLists(list1, list2, false);
		
		Environment.out().println("Merged list:");
		listMerged.forEach(pair -> System.out.println(Arrays.toString(pair)));
		
	}
	
	public static void test_sort_distinct_basic(String[] args) {
		
		List<Double[]> list = new ArrayList<>();
		Double[][] pairs = { {9.0,10.0}, {0.0,1.0}, {2.0,5.0}, {0.0,1.0}, {5.0,8.0}, {6.0,7.0} };
		
		for(Double[] pair : pairs) {
			list.add(pair);
		}
		
		sortListOfArrays(list);
		Environment.out().println("Sorted list:");
		list.forEach(pair -> System.out.println(Arrays.toString(pair)));
		
		Environment.out().println("---");
		
		list = removeDuplicatesInefficient(list);
		Environment.out().println("Distinct list without sub-lists:");
		list.forEach(pair -> System.out.println(Arrays.toString(pair)));
		
	}
	
	public static void test_sort_distinct_2(String[] args) {
		
		List<Double[]> list = new ArrayList<>();
		
		Double[][] pairs = { {-4254.700851956083,-4254.70085176974}, {-4254.700851956083,-4254.70085176974}, {-3679.741277380014,-3679.741277193672}, {-3679.741277380014,-3679.741277193672}, {-1954.862553651807,-1954.8625534654652}, {-1954.862553651807,-1954.8625534654652}, {-1227.4488934843314,-1227.4488932979896}, {-1227.4488934843314,-1227.4488932979896}, {-1163.2280294680033,-1163.2280292816615}, {-1163.2280294680033,-1163.2280292816615}, {-1101.683034785689,-1101.6830345993471}, {-1101.683034785689,-1101.6830345993471} };
		
		for(Double[] pair : pairs) {
			list.add(pair);
		}
		
		sortListOfArrays(list);
		Environment.out().println("Sorted list:");
		list.forEach(pair -> System.out.println(Arrays.toString(pair)));
		
		Environment.out().println("---");
		
		list = removeDuplicatesInefficient(list);
		Environment.out().println("Distinct list without sub-lists:");
		list.forEach(pair -> System.out.println(Arrays.toString(pair)));
		
	}
	
	/** Below is the inefficient way of performing duplicate removal */
	public static List<Double[]> removeDuplicatesInefficient(List<Double[]> list) {
		
		List<Double[]> distincts = new ArrayList<>();
		
		// The result depends on input order. A super-range replaces only the first kept pair it
		// contains, so other kept pairs it also contains stay in the list.
		list.forEach(pair -> {
			for(int i = 0; i < distincts.size(); i++) { // Loop over the elements already in the distincts list
				Double[] pair_distinct = distincts.get(i); // Get the ith pair from the distincts list
				
				// When the pair to be inserted is a duplicate
				if(pair[0].equals(pair_distinct[0]) && pair[1].equals(pair_distinct[1])) return;
				
				// When the pair to be inserted is a sub-range of this one
				if(pair[0] >= pair_distinct[0] && pair[1] <= pair_distinct[1]) return;
				
				// When the pair to be inserted is a super-range of this one --> this one is replaced in the distinct list
				if(pair_distinct[0] >= pair[0] && pair_distinct[1] <= pair[1]) {
					distincts.set(i, pair);
					return;
				}
				
			}
			
			// If a suitable block is not found, then insert the pair into the distincts list and continue
			distincts.add(pair);
		});
		
		return distincts;
		
	}

	
}

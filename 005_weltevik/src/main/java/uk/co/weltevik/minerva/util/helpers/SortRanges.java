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

import uk.co.weltevik.minerva.util.Logger;

public class SortRanges {

	public static final Comparator<Double[]> comparator = new Comparator<Double[]>(){
		
		@Override
		public int compare(Double[] o1, Double[] o2) {
			// Orders ranges by start, then by end; arrays must hold at least two non-null values
			// and any further entries are ignored.
			if (o1[0].equals(o2[0]))
				if (o1[1].equals(o2[1]))
					return 0;
				else
					return Double.compare(o1[1], o2[1]);
			else
				return Double.compare(o1[0], o2[0]);
		}
	};
	
	public static void sortListOfArrays(List<Double[]> list) {
		
		Collections.sort(list, comparator);

	}
	
	public static List<Double[]> removeDuplicates(List<Double[]> list) {
		
		// distinct() compares arrays by identity, so equal contents are merged only by the
		// TreeSet, which keeps the first of each start/end pair.
		TreeSet<Double[]> distincts = list.stream()
				.distinct()
				.collect(Collectors.toCollection(() -> new TreeSet<Double[]>(comparator)));
		
		return new ArrayList<Double[]>(distincts);
		
	}
	
	//	assumes sorted list
	//	not fully correct but effective - some single entries may be still present if their extremities are not very precisely matching
	//	to remove them need a greater effort
	public static List<Double[]> removeDuplicatesInefficient(List<Double[]> list) {
		
		List<Double[]> distincts = new ArrayList<Double[]>();
		
		//	TODO understand what we can do if an item overlaps with two in list maybe we can merge
		list.forEach(pair -> {
			// Only the first matching entry is examined, so a pair that overlaps but is not nested
			// is kept as a separate entry.
			for(int i=0; i<distincts.size(); i++) {
				Double[] pair_distinct = distincts.get(i);
				if (pair[0].equals(pair_distinct[0]) && pair[1].equals(pair_distinct[1]))
					//	pair equal to pair_distinct
					return;
				else if (pair[0] >= pair_distinct[0] && pair[1] <= pair_distinct[1])
					//	pair inside pair_distinct
					return;
				else if (pair_distinct[0] >= pair[0] && pair_distinct[1] <= pair[1]) {
					//	pair_distinct inside pair 
					distincts.set(i, pair);
					return;
				}
			}
			distincts.add(pair);
		});
		
		return distincts;
		
	}
	
	//	intersects every pair of the first list with every pair of the second list
	public static List<Double[]> mergeLists(List<Double[]> list1, List<Double[]> list2, boolean allowZeroLengthSubIntervals) {
	
		List<Double[]> list_merged = new ArrayList<Double[]>();
		
		list1.forEach(pair1 -> 
			list2.forEach(pair2 -> {
				// Touching ranges such as [1,2] and [2,6] are not disjoint, because the checks use
				// strict less-than.
				if (pair1[1] < pair2[0] || pair2[1] < pair1[0])
					//	disjoint
					return;
					
				// A zero-length pair inside the other range is copied whole, even when
				// allowZeroLengthSubIntervals is false.
				if(pair1[0].equals(pair1[1])) {
					//	punctual item
					list_merged.add(Arrays.copyOf(pair1,2));
					return;
				}
				if(pair2[0].equals(pair2[1])) {
					//	punctual item
					list_merged.add(Arrays.copyOf(pair2,2));
					return;
				}
				
					
				// With overlapping ranges, the two middle values of the four sorted ends are the
				// intersection: [2,6] and [5,10] sort to 2,5,6,10, giving [5,6].
				Double[] temporaryArray = Stream.concat(Arrays.stream(pair1), Arrays.stream(pair2))
						.sorted()
						.toArray(Double[]::new);
				
				// Touching ranges produce a zero-length result, for example [1,2] and [2,3] give
				// [2,2].
				Double[] subInterval = {temporaryArray[1],temporaryArray[2]};
				
				if(!allowZeroLengthSubIntervals && subInterval[0].equals(subInterval[1]))
					//	zero length unwanted
					return;
				
				list_merged.add(subInterval);
					
				})
			);
		
		return list_merged;
		
	}

	public static void main(String[] args) {
		
		test_merger_basic(args);
		
	}
	
	/*
	 * simplifies and sorts a list of ranges (i.e. list of pairs of numbers)
	 */
	public static void test_sort_distinct_basic(String[] args) {
		
		List<Double[]> list = new ArrayList<Double[]>();

		// After sorting, [0,1] appears twice and [6,7] lies inside [5,8], so both drop out of the
		// result.
		Double[][] pairs = {{9d,10d},{0d,1d},{2d,5d},{0d,1d},{5d,8d},{6d,7d}};
		
		for(Double[] pair : pairs)
			list.add(pair);
		
		//	sort
		SortRanges.sortListOfArrays(list);
		
		Logger.out().println("Sorted list:");
		
		list.forEach(pair -> System.out.println(Arrays.toString(pair)));
		
		Logger.out().println("---");
		
		//	remove duplicates and sub-sets
		list = SortRanges.removeDuplicatesInefficient(list);
		
		Logger.out().println("Distinct list without sub-lists:");
		
		list.forEach(pair -> System.out.println(Arrays.toString(pair)));
		
	}
	
	/*
	 * same as before but with parser values for infinite and values very close we have
	 * shift by 1 and shift by -1 remaining.
	 * In case of duplicate this is not a problem but in case of the sub-lists this still leaves 2 sub-lists
	 * we'd like to get rid of one of the two
	 */
	public static void test_sort_distinct_2(String[] args) {
		
		List<Double[]> list = new ArrayList<Double[]>();
		
		Double[][] pairs = {{-4254.700851956083,-4254.70085176974},{-4254.700851956083,-4254.70085176974},{-3679.741277380014,-3679.741277193672},{-3679.741277380014,-3679.741277193672},{-1954.862553651807,-1954.8625534654652},{-1954.862553651807,-1954.8625534654652},{-1227.4488934843314,-1227.4488932979896},{-1227.4488934843314,-1227.4488932979896},{-1163.2280294680033,-1163.2280292816615},{-1163.2280294680033,-1163.2280292816615},{-1101.683034785689,-1101.6830345993471},{-1101.683034785689,-1101.6830345993471}};
		
		for(Double[] pair : pairs)
			list.add(pair);
		
		//	sort
		SortRanges.sortListOfArrays(list);
		
		Logger.out().println("Sorted list:");
		
		list.forEach(pair -> System.out.println(Arrays.toString(pair)));
		
		Logger.out().println("---");
		
		//	remove duplicates (and sub-sets)
		list = SortRanges.removeDuplicatesInefficient(list);
		
		Logger.out().println("Distinct list without sub-lists:");
		
		list.forEach(pair -> System.out.println(Arrays.toString(pair)));
	
		
	}
	
	public static void test_merger_basic(String[] args) {
		
		List<Double[]> list1 = new ArrayList<Double[]>();
		
		Double[][] pairs1 = {{1d,2d},{2d,6d},{7d,7d},{9d,10d},{12d,13d},{20d,23d}};
		
		for(Double[] pair : pairs1)
			list1.add(pair);
		
		List<Double[]> list2 = new ArrayList<Double[]>();
		
		Double[][] pairs2 = {{2d,3d},{5d,6d},{6d,10d},{11d,12d},{13d,14d},{22d,25d}};
		
		
		for(Double[] pair : pairs2)
			list2.add(pair);
		
		// Zero-length touches such as [1,2] with [2,3] are dropped here, but the point [7,7]
		// inside [6,10] is kept.
		List<Double[]> listMerged = mergeLists(list1, list2, false);
		
		Logger.out().println("Merged list:");
		
		listMerged.forEach(pair -> System.out.println(Arrays.toString(pair)));
		
	}
	
	public static void test_copy_efficiency_1(String[] args){
		
		Double[] array = new Double[4];
		array[0] = Math.ceil(Math.random()*100);
		array[1] = Math.ceil(Math.random()*100);
		array[2] = Math.ceil(Math.random()*100);
		array[3] = Math.ceil(Math.random()*100);
		
		long mstotal = 0;
		
		// Each timing adds whole milliseconds only, so most single copies count as zero.
		for(int i=0; i<10000000; i++) {
	        ZonedDateTime t1 = ZonedDateTime.now();
			Double[] subInterval = Arrays.copyOfRange(array, 1, 3);
	        ZonedDateTime t2 = ZonedDateTime.now();
	
	        mstotal = mstotal + t1.until(t2, ChronoUnit.MILLIS);
		}
        
        
        Logger.out().println("Total time: " + mstotal);
	

	}
	
	public static void test_copy_efficiency_2(String[] args){
		
		Double[] array = new Double[4];
		array[0] = Math.ceil(Math.random()*100);
		array[1] = Math.ceil(Math.random()*100);
		array[2] = Math.ceil(Math.random()*100);
		array[3] = Math.ceil(Math.random()*100);
		
		long mstotal = 0;
		
		for(int i=0; i<10000000; i++) {
         ZonedDateTime t1 = ZonedDateTime.now();
			Double[] subInterval = {array[1],array[2]};
         ZonedDateTime t2 = ZonedDateTime.now();

         mstotal = mstotal + t1.until(t2, ChronoUnit.MILLIS);
		}
     
     
     Logger.out().println("Total time: " + mstotal);
	

	}
	
	

}

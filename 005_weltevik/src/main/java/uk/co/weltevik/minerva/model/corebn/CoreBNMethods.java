package uk.co.weltevik.minerva.model.corebn;

import java.util.Comparator;

/**
 * CoreBNMethods 
 */

final class CoreBNMethods{

	public static double[][] getUniformMatrix(int x, int y){
		double[][] array = new double[x][y];
		for(double[] doubles : array){
			for(int j = 0; j < doubles.length; j++){
				doubles[j] = 1;
			}
		}
		return array;
	}
	
	public static float[] getUniformArray(int size){
		float[] array = new float[size];
		for(int i = 0; i < array.length; i++){
			array[i] = 1;
		}
		return array;
	}
	
	protected static float getValue(float[][] map, int key){
		// The search is binary, so the rows must be sorted ascending by the key in column 0. A
		// missing key reads as 0, and a set on a missing key does nothing.
		int keyPos = search(key,map,0,map.length);
		if(keyPos!=-1){
			return map[keyPos][1];
		}else{
			return 0;
		}
	}
	
	protected static void setValue(float[][] map, int key, float value){
		int keyPos = search(key,map,0,map.length);
		if(keyPos!=-1){
			map[keyPos][1] = value;
		}
	}
	
	protected static int getValue(int[][] map, int key){
		int keyPos = search(key,map,0,map.length);
		if(keyPos!=-1){
			return map[keyPos][1];
		}else{
			return 0;
		}
	}
	
	protected static void _setValue(int[][] map, int key, int value){
		int keyPos = search(key,map,0,map.length);
		if(keyPos!=-1){
			map[keyPos][1] = value;
		}
	}
	
	protected static void _multiplyIn(int[] map, float[] values, int key, float multiple){
		// Here map holds sorted keys and values is the parallel array; keyPos indexes both.
		int keyPos = search(key,map,0,map.length);
		if(keyPos!=-1){
			values[keyPos] = values[keyPos]*multiple;
		}
	}

    protected static float _getValue(int[] map, float[] values, int key){
		int keyPos = search(key,map,0,map.length);
		if(keyPos!=-1){
			return values[keyPos];
		}else{
			return 0;
		}
    }
	

	/**return position of key in map, or -1 if not found**/
	private static int search(int key, int[][] array, int from, int to){
		if(from == to){ 
			return -1;
		}else{
			int mid = (from+to)/2;
			if(array[mid][0]==key){
				return mid;
			}else if(array[mid][0]>key){
				return search(key,array,from,mid);
			}else{
				return search(key,array,mid+1,to);
			}
		}
	}
	
    /**return position of key in map, or -1 if not found**/
	private static int search(int key, float[][] array, int from, int to){
		if(from == to){ 
			return -1;
		}else{
			int mid = (from+to)/2;
			if(array[mid][0]==key){
				return mid;
			}else if(array[mid][0]>key){
				return search(key,array,from,mid);
			}else{
				return search(key,array,mid+1,to);
			}
		}
	}
	
    /**return position of key in map, or -1 if not found**/
	private static int search(int key, int[] array, int from, int to){
		if(from == to){ 
			return -1;
		}else{
			int mid = (from+to)/2;
			if(array[mid]==key){
				return mid;
			}else if(array[mid]>key){
				return search(key,array,from,mid);
			}else{
				return search(key,array,mid+1,to);
			}
		}
	}
	
	/**method normalises a generic array of doubles in place**/
	public static double[] normaliseDoubleArray(double[] array){
		// An empty array returns null, not an empty array.
		if(array.length <= 0){
			return null;
		}
		//work on the supplied array directly
		double[] normalised = array;
		//get total
		double sum = 0;
		for(double d : normalised){
			sum+=d;
		}
		//if nothing in array return zero values
		if(sum <= 0){
			for(int i = 0; i < normalised.length; i++){
				normalised[i] = 0;
			}
			return normalised;
		}else{
			//normalise
			for(int i = 0; i < normalised.length; i++){
				normalised[i] = normalised[i]/sum;
			}
			//return
			return normalised;
		}
		
	}
	/**this method normalises the values of the supplied 2-d array by column**/
	public static double[][] normalise2DDoubleArrayByColumn(double[][] array){
		double[][] normalised = array;
		for(int i = 0; i < normalised.length; i++){
			double[] singleColumn = normalised[i];
			// An empty column is replaced by null here.
			double[] normalisedColumn = normaliseDoubleArray(singleColumn);//for this column
			normalised[i]=normalisedColumn;//set back into the array
		}
		return normalised;
	}
	
	/**private array comparator class**/
	private static class ArrayComparator implements Comparator<int[]>{
		private int comparableIndex = 0;
		
		public int compare(int[] int1, int[] int2){
			// The comparison is done by subtraction, which assumes values small enough that the
			// difference does not overflow.
			return int1[comparableIndex] - int2[comparableIndex];
		}
	}
}

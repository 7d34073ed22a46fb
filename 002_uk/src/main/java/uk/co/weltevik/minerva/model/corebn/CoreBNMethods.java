package uk.co.weltevik.minerva.model.corebn;

import java.util.Comparator;

/**
 * Collection of utility methods for arrays and similar operations.  Some of this functionality is
 * not available from the standard Java libraries, but in other cases there are advantages to
 * implementing these capabilities within this class.
 */
final class CoreBNMethods {

  /**
   * Returns a uniform matrix with the number of given rows and columns.
   *
   * @param x: Number of rows.
   * @param y: Number of columns.
   * @return A uniform matrix with the number of given rows and columns.
   */
  public double[][] getUniformMatrix(int x, int y) {
    // Every cell is 1, not 1/y, so the matrix is unnormalised until a caller normalises it.
    double[][] array = new double[x][y];
    for (int i = 0; i < array.length; i++) {
      double doubles[] = array[i];
      for (int j = 0; j < doubles.length; j++) {
        doubles[j] = 1;
      }
    }
    return array;
  }

  /**
   * Returns a uniform array with the given size.
   *
   * @param size: Number of rows.
   * @return A uniform array with the given size.
   */
  public float[] getUniformArray(int size) {
    // Every entry is 1, not 1/size, so the array is unnormalised.
    float[] array = new float[size];
    for (int i = 0; i < array.length; i++) {
      array[i] = 1;
    }
    return array;
  }

  /**
   * Returns a value from the list of given probabilities or 0.
   *
   * @param map: Multi-dimensional array of probabilities.
   * @param key: Key of probabilities to extract.
   * @return the probability as given by key or 0.
   */
  protected float getValue(float[][] map, int key) {
    /* search key */
    int keyPos = search(key, map, 0, map.length);
    // Each row holds the key at [0] and the value at [1], and rows must be sorted ascending by key
    // for the binary search. A missing key reads as 0, the same as a stored 0.
    if (keyPos != -1) {
      return map[keyPos][1];
    }
    return 0;
  }

  /**
   * Sets the value stored under the given key, if the key is present.
   *
   * @param map: 2-D array of probabilities.
   * @param key: Key of element to set.
   * @param value: The new value to set.
   */
  protected void setValue(float[][] map, int key, float value) {
    /* search key */
    int keyPos = search(key, map, 0, map.length);
    /* target has such entry */
    if (keyPos != -1) {
      // A missing key is ignored silently. This method never inserts a row.
      map[keyPos][1] = value;
    }
  }

  /**
   * Gets the value in the source array as that given by the given key.
   *
   * @param map: The 2-D array to extract from.
   * @param key: The key of the info to extract.
   * @return The info or 0.
   */
  protected int getValue(int[][] map, int key) {
    // Same layout as the float version: key at [0] and value at [1], rows sorted by key, and 0
    // when absent.
    int keyPos = search(key, map, 0, map.length);
    if (keyPos != -1) {
      return map[keyPos][1];
    }
    return 0;
  }

  /**
   * Sets the value stored under the given key, if the key is present.
   *
   * @param map: The target 2-D array.
   * @param key: The key of the element to set.
   * @param value: The new value to set.
   */
  protected void _setValue(int[][] map, int key, int value) {
    /* search key */
    int keyPos = search(key, map, 0, map.length);
    /* target has such entry */
    if (keyPos != -1) {
      map[keyPos][1] = value;
    }
  }

  /**
   * Multiplies the value found for the given key by the given factor.
   *
   * @param map: Sorted array of keys.
   * @param cptValues: The LPD (conditional probability distribution) values to be changed.
   * @param key: The key of the element to multiply in.
   * @param cpt: The factor to be multiplied in.
   */
  protected void _multiplyIn(int[] map, float[] cptValues, int key, float cpt) {
    // map and cptValues are parallel arrays: a key's index in the sorted map is the index of its
    // value. A missing key leaves cptValues unchanged.
    int keyPos = search(key, map, 0, map.length);
    if (keyPos != -1) {
      cptValues[keyPos] *= cpt;
    }
  }

  /**
   * Returns the value found for the given key or 0.
   *
   * @param map: The sorted array of keys to search in.
   * @param cptValues: The values.
   * @param key: the key for the value being searched for.
   * @return The value for the key or 0.
   */
  protected float _getValue(int[] map, float[] cptValues, int key) {
    /* search key */
    int keyPos = search(key, map, 0, map.length);
    /* target has such entry */
    if (keyPos != -1) {
      // The index found in map is used directly as the index into cptValues.
      return cptValues[keyPos];
    }
    return 0;
  }

  /**
   * Binary search for an int key
   *
   * @param n: The key to search for.
   * @param a: The int 2-D array to search in.
   * @param from: The place to start the search from.
   * @param to: The place to search up to.
   * @return Either the position found if any or -1.
   */
  private int search(int n, int[][] a, int from, int to) {
    // The range is half-open, [from, to). Equal bounds mean it is empty and the key is absent.
    // Depth is about log2 of the length, so 1024 entries take at most 11 calls.
    if (from == to) {
      return -1;
    }
    int mid = (from + to) / 2;
    // With duplicate keys, whichever match the halving reaches first is returned, not necessarily
    // the lowest index.
    if (a[mid][0] == n) {
      return mid;
    } else if (a[mid][0] > n) {
      return search(n, a, from, mid);
    } else {
      return search(n, a, mid + 1, to);
    }
  }

  /**
   * Binary search for an int key
   *
   * @param n: The key to search for.
   * @param a: The float 2-D array to search in.
   * @param from: The place to start the search from.
   * @param to: The place to search up to.
   * @return Either the position found if any or -1.
   */
  private int search(int n, float[][] a, int from, int to) {
    if (from == to) {
      return -1;
    }
    int mid = (from + to) / 2;
    if (a[mid][0] == n) {
      return mid;
    } else if (a[mid][0] > n) {
      return search(n, a, from, mid);
    } else {
      return search(n, a, mid + 1, to);
    }
  }

  /**
   * Binary search for an int key
   *
   * @param n: The key to search for.
   * @param a: The int array to search in.
   * @param from: The place to start the search from.
   * @param to: The place to search up to.
   * @return Either the position found if any or -1.
   */
  private int search(int n, int[] a, int from, int to) {
    // Same half-open [from, to) search over a plain sorted int array.
    if (from == to) {
      return -1;
    }
    int mid = (from + to) / 2;
    if (a[mid] == n) {
      return mid;
    } else if (a[mid] > n) {
      return search(n, a, from, mid);
    } else {
      return search(n, a, mid + 1, to);
    }
  }

  /**
   * Normalizes the given double array in place.
   *
   * @param array: The array to be normalised.
   * @return The normalised array, or null if it is empty.
   */
  public double[] normaliseDoubleArray(double[] array) {
    // An empty array yields null, not an empty array, so callers must check for it.
    if (array.length <= 0) {
      return null;
    }
    double sum = 0;
    // normalised is the caller's array itself, so the input is overwritten. For example {2, 6}
    // becomes {0.25, 0.75}.
    double[] normalised = array;
    int size = normalised.length;
    for (int i = 0; i < size; i++) {
      sum += (normalised[i]);
    }
    /* if sum<=0,all zeros are returned. */
    if (sum <= 0) {
      for (int i = 0; i < normalised.length; i++) {
        normalised[i] = 0;
      }
      return normalised;
    }
    // The sum is positive here, so this divides by a non-zero value.
    for (int i = 0; i < normalised.length; i++) {
      normalised[i] /= sum;
    }
    return normalised;
  }

  /**
   * Normalizes the given double 2-D array.
   *
   * @param array: The 2-D array to be normalised.
   * @return The normalised 2-D array.
   */
  public double[][] normalise2DDoubleArrayByColumn(double[][] array) {
    // Each inner array array[i] is normalised on its own, in place, and the outer array is
    // modified too. An empty inner array is replaced by null.
    double[][] normalised = array;
    for (int i = 0; i < normalised.length; i++) {
      double[] singleColumn = normalised[i];
      /* normalize a single column */
      double[] normalisedColumn = normaliseDoubleArray(singleColumn);
      normalised[i] = normalisedColumn;
    }
    return normalised;
  }

  /**
   * Class for comparing contents of arrays.
   */
  private static class ArrayComparator
      implements Comparator<int[]> {

    /** Position within arrays for items to be compared.*/
    private int comparableIndex = 0;

    /**
     * Compares given arrays.
     *
     * @param intArray1 First array to be compared.
     * @param intArray2 Second array to be compared.
     * @return comparison value.
     */
    @Override public int compare(int[] intArray1, int[] intArray2) {
      // Orders arrays by the element at comparableIndex, which this class leaves at 0.
      return intArray1[comparableIndex] - intArray2[comparableIndex];
    }
  }
}

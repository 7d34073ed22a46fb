package uk.co.weltevik.minerva.util.helpers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.metadata.MetaData;
import uk.co.weltevik.minerva.model.metadata.MetaDataItem;
import uk.co.weltevik.minerva.model.metadata.MetaDataType;
import uk.co.weltevik.minerva.model.questionnaire.Questionnaire;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.MinervaClassMismatchException;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.NameDescription;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * **This class contains useful generic Java methods for general use**
 */
public abstract class GenericHelper {

	/**
	 * Used in moveObjectInList method
	 */
	public static final int MOVE_TO_TOP = 1;

	/**
	 * Used in moveObjectInList method
	 */
	public static final int MOVE_TO_BOTTOM = 2;

	/**
	 * Used in moveObjectInList method
	 */
	public static final int MOVE_ONE_UP = 3;

	/**
	 * Used in moveObjectInList method
	 */
	public static final int MOVE_ONE_DOWN = 4;

	/**
	 * Used in moveObjectInList method
	 */
	public static final int MOVE_BELOW = 5;

	/**
	 * Used in moveObjectInList method
	 */
	public static final int MOVE_ABOVE = 6;

	/**
	 * Moves an object within a List to another position.
	 *
	 * @param list List containing the object Object
	 * @param o Object to move
	 * @param moveTo Act. One of GenericHelper.MOVE_TO_TOP,
	 * GenericHelper.MOVE_ONE_UP, GenericHelper.MOVE_ONE_DOWN,
	 * GenericHelper.MOVE_TO_BOTTOM
	 * @exception MinervaIndexException Thrown if list is empty, moveTo is not
	 * defined or object does not exist in list
	 */
	public static void moveObjectInList(List list, Object o, int moveTo) throws MinervaIndexException {
		if (list == null || list.size() < 1) {
			throw new MinervaIndexException("List is empty or null.");
		}
		// Only MOVE_TO_TOP through MOVE_ONE_DOWN (1 to 4) are accepted; MOVE_BELOW and MOVE_ABOVE
		// belong to the four-argument overload.
		if (moveTo < 1 || moveTo > 4) {
			throw new MinervaIndexException("moveTo value of " + moveTo + " is not defined.");
		}
		// indexOf finds the first equal element, so with duplicates only that occurrence is moved.
		int indexOfItem = list.indexOf(o);
		if (indexOfItem < 0) {
			throw new MinervaIndexException("Object " + o + " does not exist in list.");
		}
		switch (moveTo) {
			case MOVE_TO_TOP: {
				list.remove(indexOfItem);
				list.add(0, o);
				break;
			}
			case MOVE_TO_BOTTOM: {
				list.remove(indexOfItem);
				list.add(o);
				break;
			}
			case MOVE_ONE_UP: {
				// Moving up from the first position or down from the last leaves the list
				// unchanged and throws nothing.
				if (indexOfItem > 0) {
					list.remove(indexOfItem);
					list.add(--indexOfItem, o);
				}
				break;
			}
			case MOVE_ONE_DOWN: {
				if (indexOfItem < (list.size() - 1)) {
					list.remove(indexOfItem);
					list.add(++indexOfItem, o);
				}
				break;
			}
		}
	}

	/**
	 * Moves an object within a List to a position relative to another object.
	 * Does nothing if either object is not in the list.
	 *
	 * @param list List containing the object Object
	 * @param sourceObject Object to move
	 * @param relatedObject The object used as a reference for moving the first
	 * object
	 * @param moveTo Act. One of GenericHelper.MOVE_BELOW,
	 * GenericHelper.MOVE_ABOVE
	 */
	public static void moveObjectInList(List list, Object sourceObject, Object relatedObject, int moveTo) {
		int indexOfSource = list.indexOf(sourceObject);
		int indexOfRelative = list.indexOf(relatedObject);

		if (indexOfSource > -1 && indexOfRelative > -1) {
			// remove(Object) takes out the first equal element, which is the one found at
			// indexOfSource.
			list.remove(sourceObject);
			// The related object's index is looked up again after the removal, because taking out
			// an earlier source shifts it down by one.
			indexOfRelative = list.indexOf(relatedObject);
			switch (moveTo) {
				case MOVE_BELOW: {
					list.add(indexOfRelative + 1, sourceObject);
					break;
				}
				case MOVE_ABOVE: {
					list.add(indexOfRelative, sourceObject);
					break;
				}
			}
		}
	}

	/**
	 * Adds a String object to the front of an array.
	 *
	 * @param x The String to add to the array
	 * @param array The String array to add the String to
	 * @return An array with one extra String, in the position at the start of
	 * the array
	 */
	public static String[] addStringToFrontOfArray(String x, String[] array) {
		String[] newArray;

		if (array.length > 0) {
			newArray = new String[array.length + 1];
			newArray[0] = x;
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else {
			newArray = new String[1];
			newArray[0] = x;
		}
		return newArray;
	}

	/**
	 * Adds an int to the end of an array.
	 *
	 * @param x The int to add to the array
	 * @param array The int array to add the int to
	 * @return An array with one extra int, in the position at the end of the
	 * array
	 */
	public static int[] addIntToArray(int x, int[] array) {
		// Growing the array by one leaves a zero in the last slot, which x then fills. A new array
		// is returned and the caller's array is left unchanged.
		array = AlterArraySize(array, array.length + 1);
		array[array.length - 1] = x;
		return array;
	}

	/**
	 * Adds an int to the front of an array.
	 *
	 * @param x The int to add to the array
	 * @param array The int array to add the int to
	 * @return An array with one extra int, in the position at the start of the
	 * array
	 */
	public static int[] addIntToFrontOfArray(int x, int[] array) {
		int[] newArray;

		if (array.length > 0) {
			newArray = new int[array.length + 1];
			newArray[0] = x;
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else {
			newArray = new int[1];
			newArray[0] = x;
		}
		return newArray;
	}

	/**
	 * Alter the size of a double array. Items will be truncated if the new size
	 * is less than the original array length. If the new size is greater than
	 * the original array length, new entries equal to 0 are inserted at the end
	 * of the list.
	 *
	 * @param array
	 * @param newSize
	 * @return new array
	 */
	public static double[] AlterArraySize(double[] array, int newSize) {
		double[] newArray = new double[newSize];
		if (array.length < newSize) {
			System.arraycopy(array, 0, newArray, 0, array.length);
			for (int i = array.length; i < newSize; i++) {
				newArray[i] = 0;
			}
		} else {
			System.arraycopy(array, 0, newArray, 0, newSize);
		}
		return newArray;
	}

	/**
	 * Alter the size of an int array. Items will be truncated if the new size
	 * is less than the original array length. If the new size is greater than
	 * the original array length, new entries equal to 0 are inserted at the end
	 * of the list.
	 *
	 * @param array
	 * @param newSize
	 * @return new array
	 */
	public static int[] AlterArraySize(int[] array, int newSize) {
		int[] newArray = new int[newSize];
		if (array.length < newSize) {
			System.arraycopy(array, 0, newArray, 0, array.length);
			for (int i = array.length; i < newSize; i++) {
				newArray[i] = 0;
			}
		} else {
			System.arraycopy(array, 0, newArray, 0, newSize);
		}
		return newArray;
	}

	/**
	 * Dumps the contents of a double[] array to the Logger output (for use when
	 * debugging).
	 *
	 * @param array The array to dump
	 */
	public static void dumpArrayToSystemOut(double[] array) {
		for (int i = 0; i < array.length; i++) {
			Logger.out().println("Array Value " + i + ": " + array[i]);
		}
	}

	/**
	 * Dump information in a double[] array to a String.
	 *
	 * @param array
	 * @return String containing values in array (prefixed with index)
	 */
	public static String dumpArrayToString(double[] array) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < array.length; i++) {
			sb.append("Array Value ").append(i).append(": ").append(array[i]).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Dump the finite values in a double[] array to a Html format.
	 *
	 * @param array
	 * @return String containing the finite values in array, each as an
	 * "Entropy Value" entry
	 */
	public static String dumpArrayToHtml(double[] array) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < array.length; i++) {
			// Infinite values are skipped, but NaN is not.
			if (!Double.isInfinite(array[i])) {
				sb.append("<tr><td>Entropy Value " + array[i] + "<tr><td>");
				sb.append("<br></br>");
			}
		}
		return sb.toString();
	}

	/**
	 * Dumps the contents of an int[] array to the Logger output.
	 *
	 * @param array The array to dump
	 */
	public static void dumpArrayToSystemOut(int[] array) {
		for (int i = 0; i < array.length; i++) {
			Logger.out().println("Array Value " + i + ": " + array[i]);
		}
	}

	/**
	 * Dumps the contents of a float[] array to the Logger output.
	 *
	 * @param array The array to dump
	 */
	public static void dumpArrayToSystemOut(float[] array) {
		for (int i = 0; i < array.length; i++) {
			Logger.out().println("Array Value " + i + ": " + array[i]);
		}
	}

	/**
	 * Determines if an array of type int (int[]) already contains a particular
	 * element (an int).
	 *
	 * @param variable The variable to check for
	 * @param array The int[] to look for the variable in
	 * @return true(if the variable exists in the array)/false(if not)
	 */
	public static boolean alreadyContains(int variable, int[] array) {
		for (int i = 0; i < array.length; i++) {
			if (variable == array[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines if an array of type String (String[]) already contains a
	 * particular element (a String).
	 *
	 * @param variable The variable to check for
	 * @param array The String[] to look for the variable in
	 * @return true(if the variable exists in the array)/false(if not)
	 */
	public static boolean alreadyContains(String variable, String[] array) {
		for (int i = 0; i < array.length; i++) {
			if (variable.equals(array[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the intersection of two sets.
	 *
	 * @param firstSet The first set to check
	 * @param secondSet The second set to check
	 * @return The intersection
	 */
	public static int[] getIntersection(int[] firstSet, int[] secondSet) {
		int[] returnValue = new int[0];
		int value = 0;

		for (int i = 0; i < firstSet.length; i++) {
			value = firstSet[i];
			// Keeps the order and any duplicates of firstSet. Example: {1,1,2} and {1} give {1,1}.
			if (alreadyContains(value, secondSet)) {
				returnValue = addIntToArray(value, returnValue);
			}
		}
		return returnValue;
	}

	/**
	 * Removes a single element from an int[]. The element to remove is specified
	 * by location, not value, i.e. the element to remove is the element in the
	 * e.g. 5th position and NOT the intvalue `5`.
	 *
	 * @param array The int[] to remove the element from
	 * @param elementPosition the position of the element to be removed
	 * @param reduceArrayBy1 If true the size of the array will be reduced
	 * accordingly (i.e. decremented by one)
	 * @return an int array made up of all elements in the original, minus the
	 * one specified for removal; the original array if the position is out of
	 * range
	 */
	public static int[] removeElement(int[] array, int elementPosition, boolean reduceArrayBy1) {
		int reduceArray = 0;
		int[] newArray;

		// An out-of-range position returns the same array instance, not a copy.
		if (elementPosition > -1 && elementPosition < array.length) {
			if (reduceArrayBy1) {
				reduceArray = 1;
			}
			// When reduceArrayBy1 is false the length stays the same, the later elements shift
			// left and the last slot keeps the default value.
			newArray = new int[array.length - reduceArray];

			if (elementPosition > 0) {
				System.arraycopy(array, 0, newArray, 0, elementPosition);
			}
			// Copies the elements after the removed position one place left, so nothing is copied
			// when the last element is removed.
			if ((elementPosition + 1) < array.length) {
				System.arraycopy(array, (elementPosition + 1), newArray, (elementPosition), (array.length - (1 + elementPosition)));
			}
			return newArray;
		} else {
			return array;
		}

	}

	/**
	 * Removes a single element from an String[]. The element to remove is
	 * specified by location, not value, i.e. the element to remove is the
	 * element in the e.g. 5th position and NOT the String value `5`.
	 *
	 * @param array The String[] to remove the element from
	 * @param elementPosition the position of the element to be removed
	 * @param reduceArrayBy1 If true the size of the array will be reduced
	 * accordingly (i.e. decremented by one)
	 * @return a String array made up of all elements in the original, minus the
	 * one specified for removal; the original array if the position is out of
	 * range
	 */
	public static String[] removeElement(String[] array, int elementPosition, boolean reduceArrayBy1) {
		int reduceArray = 0;
		String[] newArray;

		if (elementPosition > -1 && elementPosition < array.length) {
			if (reduceArrayBy1) {
				reduceArray = 1;
			}
			newArray = new String[array.length - reduceArray];

			if (elementPosition > 0) {
				System.arraycopy(array, 0, newArray, 0, elementPosition);
			}
			if ((elementPosition + 1) < array.length) {
				System.arraycopy(array, (elementPosition + 1), newArray, (elementPosition), (array.length - (1 + elementPosition)));
			}
			return newArray;
		} else {
			return array;
		}

	}

	/**
	 * Removes the first occurrence of a target String from an String []. The
	 * target is specified by searching the array for it and returning the index
	 * (if it exists).
	 * <p>
	 * NOT OPTIMISED
	 *
	 * @param target The String to remove from the set
	 * @param array The String[] to remove the elements from
	 * @return the modified array
	 */
	public static String[] removeFromArray(String target, String[] array) {
		int index = -1;

		// Search for target
		for (int i = 0; i < array.length; i++) {
			// Calls equals on each element, so a null element throws NullPointerException; the
			// String overload removes only the first match.
			if (array[i].equals(target)) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			array = removeElement(array, index, true); //remove it
		}
		return array;

	}

	/**
	 * Removes all occurrences of a target int from an int []. The target is
	 * specified by searching the array for it and returning the index (if it
	 * exists).
	 * <p>
	 * NOT OPTIMISED
	 *
	 * @param value The int to remove from the set
	 * @param array The int[] to remove the elements from
	 * @return the modified array
	 */
	public static int[] removeFromArray(int value, int[] array) {
		int index = -1;

		// Search for target
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			array = removeElement(array, index, true); //remove it
			// Recurses after each removal, so every occurrence is removed, with one pass and one
			// new array per occurrence.
			array = GenericHelper.removeFromArray(value, array);
		}
		return array;

	}

	/**
	 * Creates a minimal MetaData structure for the Model. Adds all elements of
	 * the model (Scenarios, Extended BNs, Questionnaires) under a single root
	 * entry of type "Default". If model meta-data already exists then it is
	 * kept unchanged.
	 *
	 * @param model Minerva Model object to modify the metadata for
	 */
	public static void createDefaultMetaData(Model model) {
		MetaData md = model.getMetaData();

		// Existing metadata is left untouched and only written back by setMetaData below.
		if (md == null) // if none already
		{
			md = new MetaData(model);
			MetaDataType defaultType = new MetaDataType(new NameDescription("Default", ""));
			MetaDataItem root = md.createNewMetaDataItem(model.getName(), defaultType);
			root.setShareScenariosWithMyChildren(true);

			List extendedBNs = model.getExtendedBNList().getExtendedBNs();
			for (int i = 0; i < extendedBNs.size(); i++) {
				ExtendedBN extendedBN = (ExtendedBN) extendedBNs.get(i);
				root.getConnExtendedBNList().addExtendedBN(extendedBN, true);

				// add this ExtendedBN's corresponding Questionnaires (if any) to the
				// MetaDataItem
				List questionnaires = model.getQuestionnaireList().getQuestionnairesConnectedToExtendedBN(extendedBN.getId());

				for (int questionnaireIndex = 0; questionnaireIndex < questionnaires.size(); questionnaireIndex++) {
					Questionnaire q = (Questionnaire) questionnaires.get(questionnaireIndex);
					// Gives questionnaires with an empty short description a placeholder before
					// they are attached.
					if ("".equals(q.getName().getShortDescription())) {
						q.getName().setShortDescription("<New Entry list>");
					}
					root.getConnQuestionnaireList().addQuestionnaire(q);
				}

				// add this ExtendedBN's corresponding Scenarios (if any) to the
				// MetaDataItem
				List connScen = model.getScenarioList().getScenariosConnectedToExtendedBN(extendedBN.getId());

				for (int scenarioIndex = 0; scenarioIndex < connScen.size(); scenarioIndex++) {
					Scenario s = (Scenario) connScen.get(scenarioIndex);
					root.addScenario(s, false);
				}
			}
		}
		model.setMetaData(md);
	}

	/**
	 * returns the stack trace of the supplied Throwable as a String
	 *
	 * @param t Throwable
	 * @return StackTrace of the supplied Throwable as a String
	 */
	public static String getStackTraceAsString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);

		t.printStackTrace(pw);

		return sw.getBuffer().toString();
	}

	/**
	 * check that the class found is equal to the expected class
	 *
	 * @param foundClassName class found
	 * @param expectedClassName class expected
	 * @exception MinervaClassMismatchException Thrown if names are not equal
	 */
	public static void checkForClassMismatch(String foundClassName, String expectedClassName) throws MinervaClassMismatchException {
		if (!foundClassName.equals(expectedClassName)) {
			throw new MinervaClassMismatchException("Class found is " + foundClassName + "; class expected is " + expectedClassName);
		}
	}

	/**
	 * Casts a two-dimensional float[][] array to a double[][] array.
	 *
	 * @param from float[][] to cast to double[][]
	 * @return double[][]
	 */
	public static double[][] castToDoubleDoubleArray(float[][] from) {

		// Row lengths come from from[0], so an empty outer array throws here, and a row longer
		// than the first throws inside the loop below.
		double[][] to = new double[from.length][from[0].length];
		for (int i = 0; i < from.length; i++) {
			float[] singleFloatArray = from[i];
			for (int j = 0; j < singleFloatArray.length; j++) {
				to[i][j] = singleFloatArray[j];
			}
		}
		return to;
	}

	/**
	 * casts a two-dimensional double[][] array to an float[][] array.
	 *
	 * @param from double[][] to cast to float[][]
	 * @return float[][]
	 */
	public static float[][] castToDoubleFloatArray(double[][] from) {
		// Row lengths come from from[0], so an empty outer array throws, and a row longer than the
		// first throws below. Casting to float loses precision, and values outside the float range
		// become infinite.
		float[][] to = new float[from.length][from[0].length];
		for (int i = 0; i < from.length; i++) {
			double[] singleFloatArray = from[i];
			for (int j = 0; j < singleFloatArray.length; j++) {
				to[i][j] = (float) singleFloatArray[j];
			}
		}
		return to;
	}

	/**
	 * Sums the values in an array.
	 *
	 * @param array array to sum the values in
	 * @return sum of all values in array
	 */
	public static double sumArray(double[] array) {
		double sum = 0;
		for (int i = 0; i < array.length; i++) {
			sum += array[i];
		}
		return sum;
	}

	/**
	 * Replaces the Key held in the Map with another Key
	 *
	 * @param m Map containing the Key
	 * @param oldKey Key to replace
	 * @param newKey New Key
	 */
	public static void replaceKeyInMap(Map m, Object oldKey, Object newKey) {
		// The containsKey check keeps a null value apart from a missing key; an existing entry
		// under newKey is overwritten.
		if (m.containsKey(oldKey)) {
			Object value = m.get(oldKey);
			m.remove(oldKey);
			m.put(newKey, value);
		}
	}

	/**
	 * Replaces the object at the given position of a List with a new object.
	 * Does nothing if the index is outside the List.
	 *
	 * @param l List containing the object to be replaced
	 * @param newObject Object to insert into list
	 * @param index The position to replace
	 */
	public static void replaceInList(List l, Object newObject, int index) {
		if (index >= 0 && index < l.size()) {
			// Remove then insert at the same index, which has the same effect as List.set.
			l.remove(index);
			l.add(index, newObject);
		}
	}

	/**
	 * Splits a Range into several new Ranges of equal width (the difference
	 * between the value held in the nth pair of AsDouble objects). Remove
	 * Infinity values if needed first.
	 *
	 * @param rangeToSplit
	 * @param numNewRanges Number of new range Objects needed
	 * @param roundToIntegers If true, the interval between bounds is rounded to
	 * an integer
	 * @return List of new Range objects, at most 'numNewRanges'
	 * @exception MinervaRangeException Thrown if Range Objects are invalid
	 */
	public static List splitRange(Range rangeToSplit, int numNewRanges, boolean roundToIntegers) throws MinervaRangeException {
		List newRanges = new ArrayList();
		Range rangeToSplitScaled = scaleInfinities(rangeToSplit);

		// calculate the interval for each Range object
		double interval = rangeToSplitScaled.size() / numNewRanges;
		// store original range bounds
		double start = rangeToSplit.getLowerBound();
		double end = rangeToSplit.getUpperBound();
		// store the (inf-scaled) range start/end
		double startScaled = rangeToSplitScaled.getLowerBound();
		double endScaled = rangeToSplitScaled.getUpperBound();

		// if must be rounded to integers, check that the difference between the
		// bounds is more than 1
		if (roundToIntegers) {
			// make the interval an integer
			interval = (double) Math.round(interval);
			// if there is a difference of only 1 between the start and end, return
			// the original range (better than skewed ranges like [0,0] and [1,1]
			if ((endScaled - startScaled) <= 1) {
				// The original Range object itself goes into the list, not a copy.
				newRanges.add(rangeToSplit);
				return newRanges;
			}
		}

		// Bins are taken from the scaled range. Example: [0,10] split into 3 gives an interval of
		// about 3.33 and bins [0,3.33], [3.33,6.67], [6.67,10], with floating-point error at the
		// last edge. A rounded interval can leave a short last bin or fewer bins than asked for.
		for (int i = 0; i < numNewRanges; i++) {
			double potentialEndScaled = startScaled + interval;
			if (potentialEndScaled > endScaled) {
				// i.e. less than a full interval is left, make the final bin
				newRanges.add(new Range(startScaled, endScaled));
				break;
			} else {
				newRanges.add(new Range(startScaled, potentialEndScaled));
				// update the new Range start position
				startScaled = potentialEndScaled;
			}
		}

		// update the start and end bounds of the first/last range to match those
		// of the original (infinite) range
		Range lower = (Range) newRanges.get(0);
		Range upper = (Range) newRanges.get(newRanges.size() - 1);
		lower.setLowerBound(start);
		upper.setUpperBound(end);

		return newRanges;
	}

	/**
	 * Splits a Range comprising of Integers into several new Ranges of equal
	 * width (the difference between the value held in the nth pair of AsDouble
	 * objects), leaving a gap of 1 between consecutive Ranges. Remove Infinity
	 * values if needed first.
	 *
	 * @param rangeToSplit
	 * @param numNewRanges Number of new range Objects needed
	 * @param roundToIntegers If true, the interval between bounds is rounded to
	 * an integer
	 * @return List of new Range objects, at most 'numNewRanges'
	 * @exception MinervaRangeException Thrown if Range Objects are invalid
	 */
	public static List splitIntegerRange(Range rangeToSplit, int numNewRanges, boolean roundToIntegers) throws MinervaRangeException {
		List newRanges = new ArrayList();
		Range rangeToSplitScaled = scaleInfinities(rangeToSplit);

		// calculate the interval for each Range object
		double interval = rangeToSplitScaled.size() / numNewRanges;
		// store original range bounds
		double start = rangeToSplit.getLowerBound();
		double end = rangeToSplit.getUpperBound();
		// store the (inf-scaled) range start/end
		double startScaled = rangeToSplitScaled.getLowerBound();
		double endScaled = rangeToSplitScaled.getUpperBound();

		// if must be rounded to integers, check that the difference between the
		// bounds is more than 1
		if (roundToIntegers) {
			// make the interval an integer
			interval = (double) Math.round(interval);
			// if there is a difference of only 1 between the start and end, return
			// one single-valued range for each bound
			if ((endScaled - startScaled) <= 1) {
				// Two single-valued ranges are returned here, one at each scaled bound, even when
				// the bounds are equal.
				newRanges.add(new Range(startScaled, startScaled));
				newRanges.add(new Range(endScaled, endScaled));
				return newRanges;
			}
		}

		// Each following bin starts one past the end of the last. Example: [0,10] split into 2
		// gives an interval of 5 and bins [0,5], [6,10].
		for (int i = 0; i < numNewRanges; i++) {
			double potentialEndScaled = startScaled + interval;
			if (potentialEndScaled > endScaled) {
				// i.e. less than a full interval is left, make the final bin
				newRanges.add(new Range(startScaled, endScaled));
				break;
			} else {
				newRanges.add(new Range(startScaled, potentialEndScaled));
				// update the new Range start position (with a gap of 1)
				startScaled = potentialEndScaled + 1;
			}
		}

		// update the start and end bounds of the first/last range to match those
		// of the original (infinite) range
		Range lower = (Range) newRanges.get(0);
		Range upper = (Range) newRanges.get(newRanges.size() - 1);
		lower.setLowerBound(start);
		upper.setUpperBound(end);

		return newRanges;
	}

	/**
	 * Converts a Stack object to a List (first element on the Stack becoming
	 * first element in the List (via Collections.reverse(List))).
	 *
	 * @param stack to convert
	 * @param numberOfElementsOnStack to convert to List;
	 * @return List of the elements popped from the Stack
	 */
	public static List convertStackToList(Stack stack, int numberOfElementsOnStack) {
		List l = new ArrayList();
		// Pops numberOfElementsOnStack items, taking them off the caller's stack. It throws
		// EmptyStackException when there are fewer items, and the reverse puts back the order they
		// were pushed in.
		for (int i = 0; i < numberOfElementsOnStack; i++) {
			l.add(stack.pop());
		}
		Collections.reverse(l);
		return l;
	}

	/**
	 * Builds two arrays of doubles from a List of values where the first value
	 * in the List equates to the first value in the first array, the second
	 * value in the List equates to the first value in the second array, the
	 * third value in the List equates to the second value in the first array,
	 * and so on...
	 *
	 * @param alternates List of all values: must be a List of Numbers
	 * @return Two arrays of values held as a two-dimensional array
	 * @exception NumberFormatException Thrown if not a number
	 */
	public static double[][] buildArraysFromListOfAlternates(List alternates) throws NumberFormatException {
		// With an odd number of values the last one has no partner; writing it to xs throws
		// ArrayIndexOutOfBoundsException.
		double[] xs = new double[(alternates.size() / 2)];
		double[] ys = new double[(alternates.size() / 2)];
		double paramAsDouble;
		Object param;

		int j = 0;
		int k = 0;
		for (int i = 0; i < alternates.size(); i++) {
			param = alternates.get(i);
			if (!(param instanceof Number)) {
				throw new NumberFormatException("Invalid parameter type: must be a number");

			}
			paramAsDouble = ((Number) param).doubleValue();
			if (i % 2 == 0) {
				xs[j++] = paramAsDouble;
			} else {
				ys[k++] = paramAsDouble;
			}
		}
		return new double[][]{xs, ys};
	}

	/**
	 * Builds two arrays of doubles from a Stack of values where the values
	 * alternate between the first and the second array (see
	 * buildArraysFromListOfAlternates).
	 *
	 * @param alternates Stack of all values: must hold Numbers
	 * @param endOfStackPosition number of elements to take from the stack
	 * @return Two arrays of values held as a two-dimensional array
	 * @exception NumberFormatException Thrown if not a number
	 */
	public static double[][] buildArraysFromStackOfAlternates(Stack alternates, int endOfStackPosition) throws NumberFormatException {
		List alternatesList = convertStackToList(alternates, endOfStackPosition);
		return buildArraysFromListOfAlternates(alternatesList);
	}

	/**
	 * Check that an array contains a certain object. Comparison is done using
	 * the equals method. Time complexity: O(n)
	 *
	 * @param candidate the element to look for
	 * @param items the Object[] to look in
	 * @return true (if candidate is in the array)/false
	 */
	public static boolean doesArrayContainObject(Object candidate, Object[] items) {
		for (int i = 0; i < items.length; i++) {
			// Calls equals on each element, so a null element throws NullPointerException.
			if (items[i].equals(candidate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts an Array of Objects to a List of Objects. Nullified elements
	 * will be skipped and not included in the new List.
	 *
	 * @param source The Object[] to convert to a List
	 * @return The corresponding List object
	 */
	public static List convertArrayToList(Object[] source) {
		List toReturn = new ArrayList();
		for (int i = 0; i < source.length; i++) {
			if (source[i] != null) {
				toReturn.add(source[i]);
			}
		}
		return toReturn;
	}

	/**
	 * Converts a List to an Array of Objects. Complexity: O(n)
	 *
	 * @param source The List to convert to an array
	 * @return The corresponding Object[] array
	 */
	public static Object[] convertListToArray(List source) {
		Object[] toReturn = new Object[source.size()];
		for (int i = 0; i < source.size(); i++) {
			toReturn[i] = source.get(i);
		}

		return toReturn;

	}

	/**
	 * Sorts an array by ordering the supplied indices (in the first array). The
	 * second array is reordered in place to match this.
	 *
	 * @param indices array of integer indices to use for ordering
	 * @param items array of items (same length as indices) to order by the
	 * ordered indices
	 * @param low
	 * @param high
	 */
	public static void quicksort(int[] indices, Object[] items, int low, int high) {
		int i = low, j = high;
		// Sorts in place on indices between low and high inclusive, swapping items at the same
		// positions so the pairs stay together. Callers pass high as the last index, not the
		// length.
		int x = indices[(low + high) / 2];
		while (true) {
			while (indices[i] < x) {
				i++;
			}
			while (indices[j] > x) {
				j--;
			}
			if (i <= j) {
				int tmpInt = indices[i];
				Object tmpObj = items[i];
				indices[i] = indices[j];
				items[i] = items[j];
				indices[j] = tmpInt;
				items[j] = tmpObj;
				i++;
				j--;
			}
			if (i > j) {
				break;
			}
		}
		if (low < j) {
			quicksort(indices, items, low, j);
		}
		if (i < high) {
			quicksort(indices, items, i, high);
		}
	}

	/**
	 * Test whether a network is a Directed Acyclic Graph or contains loops
	 *
	 * @param vertices List of vertices (Nodes) Objects (i.e. their String IDs)
	 * @param edges double array of vertices (Nodes) Objects (i.e. their String
	 * IDs) that have a relationship
	 * @return false if the network contains a loop, true otherwise
	 */
	public static boolean isDAG(List vertices, Object[][] edges) throws IllegalArgumentException {
		// An empty vertex list or an empty edge array counts as acyclic without building the
		// matrix.
		if ((vertices.size() == 0) || (edges.length == 0)) {
			return true;
		}

		int size = vertices.size();
		boolean[][] edge = new boolean[size][size];
		int i, j;

		// initialise the edge matrix
		for (i = 0; i < size; i++) {
			for (j = 0; j < size; j++) {
				edge[i][j] = false;
			}
		}
		Object source;
		Object dest;
		Object[] ed;

		// populate the edge matrix from the edges array
		for (int edgeIndex = 0; edgeIndex < edges.length; edgeIndex++) {
			ed = edges[edgeIndex];
			source = ed[0];
			dest = ed[1];
			try {
				// indexOf returns -1 for an unknown vertex, which makes the array access throw;
				// that is the case turned into the IllegalArgumentException. Each edge row must
				// hold at least a source and a destination.
				edge[vertices.indexOf(source)][vertices.indexOf(dest)] = true;
			} catch (Exception e) {
				e.printStackTrace(Logger.err());
				throw new IllegalArgumentException("The Edge array specified contained invalid entries which could not be found in the List of Vertices.");
			}
		}

		// copy in the edge matrix
		boolean[][] path = edge.clone();

		// Transitive closure with each vertex in turn as the intermediate; afterwards path[i][j]
		// is true when j can be reached from i. The intermediate loop must stay outermost for the
		// closure to be complete.
		for (int intermediate = 0; intermediate < size; ++intermediate) {
			for (i = 0; i < size; ++i) {
				for (j = 0; j < size; ++j) {
					if (path[i][intermediate] && path[intermediate][j]) {
						path[i][j] = true;
					}
				}
			}
		}

		// A vertex that can reach itself lies on a cycle, and a self-edge counts as one, so any
		// true diagonal entry means the graph is not a DAG.
		for (i = 0; i < size; ++i) {
			if (path[i][i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Method to copy a given file from the source to the target.
	 *
	 * @param source File to copy
	 * @param target Path and filename of target file
	 * @return true - copy operation performed valid, false otherwise
	 */
	public static boolean copyFile(File source, File target) {
		// Copies line by line, so line separators are rewritten to the platform's and a final
		// newline is always written. Any failure is logged and reported as false.
		try (BufferedReader in = new BufferedReader(new FileReader(source));
				BufferedWriter out = new BufferedWriter(new FileWriter(target))) {
			String curLine = in.readLine();

			while (curLine != null) {
				out.write(curLine);
				out.newLine();
				curLine = in.readLine();
			}
			out.flush();
		} catch (Exception e) {
			// could not read/write to files
			e.printStackTrace(Logger.err());
			return false;
		}
		return true;
	}

	/**
	 * Creates a list of combinations of input strings. Each combination holds
	 * strings from each of the input arrays of strings.
	 * <p>
	 * For example: <code>
	 * <br>String[] x = {"x1", "x2", "x3"};
	 * <br>String[] y = {"y1", "y2"};
	 * <br>String[] z = {"z1"};
	 * <br>res = createStringsCombinationsList({x,y,z}); //resultant list has {"x1", "y1", "z1"}, {"x1", "y2", "z1"}, ..., etc., ie. 6 elements in the List
	 * </code>
	 */
	public static List createStringsCombinationsList(List arraysOfStrings) {
		List combinationsToReturn = new ArrayList();

		// how many arrays are we dealing with
		int numberOfArgumentArrays = arraysOfStrings.size();

		// init the digits to examine
		int[] accessDigits = new int[numberOfArgumentArrays];
		int[] maxAccessDigits = new int[numberOfArgumentArrays];

		// init the first set of digits
		int numberOfCombinationsToCalculate = 1;
		for (int i = 0; i < maxAccessDigits.length; i++) {
			accessDigits[i] = 0;
			String[] arg = (String[]) arraysOfStrings.get(i);
			int numberOfObjects = arg.length;
			maxAccessDigits[i] = numberOfObjects;
			numberOfCombinationsToCalculate = numberOfCombinationsToCalculate
					* numberOfObjects;
		}

		// start creating the combinations, until all of them have been created
		boolean canContinue = true;
		while (canContinue == true) {
			// start the creation of a single combination
			String[] singleCombination = new String[numberOfArgumentArrays];

			// for all arrays
			for (int i = 0; i < numberOfArgumentArrays; i++) {
				String[] arg = (String[]) arraysOfStrings.get(i);
				String x = arg[accessDigits[i]];
				singleCombination[i] = x;
			}

			// store the combination we created
			combinationsToReturn.add(singleCombination);

			// check if we have created all combinations
			if (combinationsToReturn.size() == numberOfCombinationsToCalculate) {
				// we're done
				canContinue = false; // terminate
			} else {
				accessDigits = incrementDigits(accessDigits, 1, maxAccessDigits);
			}

		}

		return combinationsToReturn;
	}

	/**
	 * Creates a list of combinations of input double values. Each combination
	 * holds values from each of the input arrays of doubles.
	 * <p>
	 * For example: <code>
	 * <br>double[] x = {0.1, 0.2};
	 * <br>double[] y = {0.3, 0.4, 0.5};
	 * <br>double[] z = {0.6, 0.7, 0.8, 0.9}; //resultant list has (0.1,0.3,0.6), (0.1,0.3,0.7), (0.1,0.3,0.8), ..., etc.
	 * <br>res = createCombinationsList({x,y,z});
	 * </code>
	 */
	public static List createCombinationsList(List arraysOfDoubles) {
		List combinationsToReturn = new ArrayList();

		// how many arrays of probabilities are we dealing with
		int numberOfArgumentArrays = arraysOfDoubles.size();

		// init the digits to examine
		int[] accessDigits = new int[numberOfArgumentArrays];
		int[] maxAccessDigits = new int[numberOfArgumentArrays];

		// init the first set of digits
		int numberOfCombinationsToCalculate = 1;
		for (int i = 0; i < maxAccessDigits.length; i++) {
			accessDigits[i] = 0;
			double[] arg = (double[]) arraysOfDoubles.get(i);
			int numberOfObjects = arg.length;
			maxAccessDigits[i] = numberOfObjects;
			numberOfCombinationsToCalculate = numberOfCombinationsToCalculate
					* numberOfObjects;
		}

		// start creating the combinations, until all of them have been created
		boolean canContinue = true;
		while (canContinue == true) {
			// start the creation of a single combination
			double[] singleCombination = new double[numberOfArgumentArrays];

			// for all arrays of probabilities
			for (int i = 0; i < numberOfArgumentArrays; i++) {
				double[] arg = (double[]) arraysOfDoubles.get(i);
				double x = arg[accessDigits[i]];
				singleCombination[i] = x;
			}

			// store the combination we created
			combinationsToReturn.add(singleCombination);

			// check if we have created all combinations
			if (combinationsToReturn.size() == numberOfCombinationsToCalculate) {
				// we're done
				canContinue = false; // terminate
			} else {
				accessDigits = incrementDigits(accessDigits, 1, maxAccessDigits);
			}

		}

		return combinationsToReturn;
	}

	/**
	 * Method to increment a set of digits by a given amount.
	 *
	 * @param currentDigits The array of current digit values
	 * @param incrementBy Value to increment the array of digits by
	 * @param maxDigits The number of values each digit can take before wrapping
	 * back to 0 and carrying into the digit to its left.
	 * @return A new array of incremented digits.
	 */
	private static int[] incrementDigits(int[] currentDigits, int incrementBy, int[] maxDigits) {
		// Works on a clone because _incrementDigits changes the array it is given in place.
		int[] newDigits = currentDigits.clone();

		// do until increased by amount required
		for (int i = 0; i < incrementBy; i++) {
			newDigits = _incrementDigits(newDigits, maxDigits);
		}
		return newDigits;

	}

	/**
	 * Method which does the actual incrementing of the digits.
	 */
	private static int[] _incrementDigits(int[] currentDigits, int[] maxDigits) {
		// do forever... until we have increased one of the digits
		int position2change = currentDigits.length - 1;
		boolean complete = true;
		while (complete) {
			int value = currentDigits[position2change] + 1;
			int maxValue = maxDigits[position2change];
			if (value >= maxValue) {
				currentDigits[position2change] = 0;
				position2change = position2change - 1;
			} else {
				currentDigits[position2change] = value;
				// we have done what we were asked.
				complete = false;
			}
		}

		return currentDigits;

	}

	/**
	 *
	 * Method to detect whether a given class name appears in the current stack
	 * trace of any live thread.
	 *
	 * @param className name of the Class to detect
	 * @return true if the class name is found in a stack trace, otherwise false
	 */
	public static boolean detectClassInApplication(String className) {

		// Joins each live thread's stack frames into one string and does a substring match, so a
		// className that is a prefix of another class name also matches; the snapshot is taken
		// once and threads started afterwards are not seen.
		Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
		if (threadSet.stream()
				.map(thread -> Arrays.asList(thread.getStackTrace())
						.stream()
						.map(element -> element.toString())
						.collect(Collectors.joining("\n")))
				.anyMatch(a -> a.contains(className))) {
			return true;
		}

		return false;

	}

	/**
	 *
	 * Method to rescale infinity Range values into finite values.
	 *
	 * @param r Active Range
	 * @return Range
	 * @throws MinervaRangeException If infinities cannot be recalibrated
	 */
	public static Range scaleInfinities(Range r) throws MinervaRangeException {
		// include scaling of infinity values
		if (r.getLowerBound() == java.lang.Double.NEGATIVE_INFINITY && r.getUpperBound() == java.lang.Double.POSITIVE_INFINITY) {
			// With both bounds infinite the whole finite double range is used; size() over it may
			// not be finite, so the intervals computed from it can be too.
			r = new Range(-java.lang.Double.MAX_VALUE, java.lang.Double.MAX_VALUE);
			return r;
		}

		// Replaces negative infinity with ten times the negated magnitude of the upper bound.
		// Example: upper 5 gives lower -50 and upper 0 gives lower -10. The result is clamped to
		// the largest finite negative value and is never above the upper bound.
		if (r.getLowerBound() == java.lang.Double.NEGATIVE_INFINITY) {
			double negativeUpper = -Math.abs(r.getUpperBound());
			double lower = 0;
			if (negativeUpper == 0) {
				negativeUpper = -1;
			}
			lower = 10 * negativeUpper;

			if (lower <= java.lang.Double.NEGATIVE_INFINITY) {
				lower = -java.lang.Double.MAX_VALUE;
			}
			if (lower > r.getUpperBound()) {
				lower = r.getUpperBound();
			}
			r = new Range(lower, r.getUpperBound());
		}

		// Replaces positive infinity with ten times the magnitude of the lower bound. Example:
		// lower -3 gives upper 30 and lower 0 gives upper 10. This is checked on r after any
		// lower-bound rescaling above, and the result is clamped to MAX_VALUE and never below the
		// lower bound.
		if (r.getUpperBound() == java.lang.Double.POSITIVE_INFINITY) {
			double positiveLower = Math.abs(r.getLowerBound());
			double upper = 0;
			if (positiveLower == 0) {
				positiveLower = 1;
			}
			upper = 10 * positiveLower;

			if (upper >= java.lang.Double.POSITIVE_INFINITY) {
				upper = java.lang.Double.MAX_VALUE;
			}
			if (upper < r.getLowerBound()) {
				upper = r.getLowerBound();
			}

			r = new Range(r.getLowerBound(), upper);
		}
		return r;
	}
}

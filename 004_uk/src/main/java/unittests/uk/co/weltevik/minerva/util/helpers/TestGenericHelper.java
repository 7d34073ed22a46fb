package unittests.uk.co.weltevik.minerva.util.helpers;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import uk.co.weltevik.minerva.util.helpers.GenericHelper;
import uk.co.weltevik.minerva.util.model.MinervaIndexException;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Tests the methods for manipulating the order of objects in a given list
 */
public class TestGenericHelper extends TestCase {

	List firstList;

	public TestGenericHelper(String aName) {
		super(aName);
	}

	/**
	 * Run before each test - set up a list with 4 Strings
	 */
	protected void setUp() {
		// Index order after setup is 0 Cat, 1 Dog, 2 Goldfish, 3 Gerbil, and the move tests depend
		// on these positions.
		firstList = new ArrayList();
		firstList.add(new String("Cat"));
		firstList.add(new String("Dog"));
		firstList.add(new String("Goldfish"));
		firstList.add(new String("Gerbil"));
	}

	protected void tearDown() {
		firstList = null;
	}
	
	/**
	 * Move an object in an empty list - should throw a MinervaIndexException.
	 */
	public void testMoveWithEmptyList() {
		try {
			List l = new ArrayList();
			Object o = new Object();
			// The move codes used in these tests are 1 for top, 2 for bottom, 3 for up one and 4
			// for down one; 5 is not one of them.
			GenericHelper.moveObjectInList(l,o,2);
			fail("Should have thrown a MinervaIndexException.");
		} 
		catch (MinervaIndexException mie) {
    }
		catch (Exception e) {
      e.printStackTrace();
		  fail();
    }
	}

	/**
	 * Move an object in a null list - should throw a MinervaIndexException.
	 */
	public void testMoveWithNullList() {
		try {
			List l = null;
			Object o = new Object();
			// A null list must give MinervaIndexException, not a NullPointerException, which would
			// fall into the generic catch and fail.
			GenericHelper.moveObjectInList(l, o, 2);
			fail("Should have thrown a MinervaIndexException.");
		} 
		catch (MinervaIndexException mie) {
    }
		catch (Exception e) {
      e.printStackTrace();
		  fail();
    }
	}
	
	/**
	 * Move an object that is not in the list - should throw a 
	 * MinervaIndexException.
	 */
	public void testMoveUpWithObjectNotInList() {
		try {
			GenericHelper.moveObjectInList(firstList, "Aardvark", 2);
			fail("Should have thrown a MinervaIndexException.");
		} 
		catch (MinervaIndexException mie) {
    }
		catch (Exception e) {
      e.printStackTrace();
		  fail();
    }
	}
	
	/**
	 * Move using a constant which does not have a setting - should fail.
	 */
	public void testMoveWrongConstant() {
		try {
			// A code outside the range 1 to 4 must be rejected with MinervaIndexException.
			GenericHelper.moveObjectInList(firstList, "Cat", 5);
			fail("Should have thrown a MinervaIndexException.");
		} 
		catch (MinervaIndexException mie) {
    }
		catch (Exception e) {
      e.printStackTrace();
		  fail();
    }
	}
	
	/**
	 * Moves Goldfish up one successfully, then attempts to move Cat up one 
	 * when it is already at the top - should cause no problems. 
	 */
	public void testMoveUp1() {
		try {
			Object o = firstList.get(2);
			// Goldfish moves from index 2 to 1; moving Cat up when it is already at index 0 must
			// leave it there without an error.
			GenericHelper.moveObjectInList(firstList, o, 3);
      assertEquals(1,firstList.indexOf(o));
      o = firstList.get(0);
      GenericHelper.moveObjectInList(firstList, o, 3);
      assertEquals(0,firstList.indexOf(o));
		}
		catch (Exception e) {
      e.printStackTrace();
		  fail();
    }
	}	
	
	/**
	 * Moves Goldfish down one successfully, then attempts to move it down one 
	 * again when it is already at the bottom - should cause no problems. 
	 */
	public void testMoveDown1() {
		try {
			Object o = firstList.get(2);
			// Goldfish moves from index 2 to 3, the last position; a second move down must leave
			// it at 3.
			GenericHelper.moveObjectInList(firstList, o,4);
      assertEquals(3,firstList.indexOf(o));
      o = firstList.get(3);
      GenericHelper.moveObjectInList(firstList, o,4);
      assertEquals(3,firstList.indexOf(o));
		}
		catch (Exception e) {
      e.printStackTrace();
		  fail();
    }
	}	
	
	/**
	 * Moves Goldfish to the top, then attempts to move it to the top again 
	 * when it is already first in the list - both should succeed
	 */
	public void testMoveToTop() {
		try {
			Object o = firstList.get(2);
			// Moving to the top from index 2 gives index 0, and repeating the move is a no-op.
			GenericHelper.moveObjectInList(firstList, o, 1);
      assertEquals(0,firstList.indexOf(o));
      o = firstList.get(0);
      GenericHelper.moveObjectInList(firstList, o, 1);
      assertEquals(0,firstList.indexOf(o));
		}
		catch (Exception e) {
      e.printStackTrace();
		  fail();
    }
	}	
	
	/**
	 * Moves Dog to the bottom successfully, then attempts to move it to the 
	 * bottom again when it is already last in the list - should cause no 
	 * problems. 
	 */
	public void testMoveToBottom() {
		try {
			Object o = firstList.get(1);
			// Dog moves from index 1 to 3, and after that it is the element read back at index 3.
			GenericHelper.moveObjectInList(firstList, o,2);
      assertEquals(3,firstList.indexOf(o));
      o = firstList.get(3);
      GenericHelper.moveObjectInList(firstList, o,2);
      assertEquals(3,firstList.indexOf(o));
		}
		catch (Exception e) {
      e.printStackTrace();
		  fail();
    }
	}	
	
	public void testSplitRange() {
    try {
      Range r = new Range(0,10);
      // Splitting 0 to 10 into 4 equal ranges gives widths of 2.5, so the first range runs from 0
      // to 2.5.
      List ranges = GenericHelper.splitRange(r,4,false);
      assertEquals(4,ranges.size());
      Range r1 = (Range)ranges.get(0);
      assertEquals(0.0,r1.getLowerBound(),0.0);
      assertEquals(2.5,r1.getUpperBound(),0.0);
      
    }
    catch (Exception e) {
      e.printStackTrace();
      fail();
    }
  }
	
	public void testCreateCombinationsList() {
    try {
      double[] a = {0,1,3,5,7};
      double[] b = {3,4,5,9};
      double[] c = {2,6};
      List listofArrays = new ArrayList();
      listofArrays.add(a);
      listofArrays.add(b);
      listofArrays.add(c);
      // With arrays of 5, 4 and 2 values there are 40 combinations, one value taken from each
      // array in list order.
      List combinations = 
        GenericHelper.createCombinationsList(listofArrays);
      // The first combination takes the first element of each array, and the last takes the last
      // element, so the last array varies when the earlier ones repeat.
      double[] firstCombo = (double[])combinations.get(0);
      assertEquals(firstCombo.length,3);
      assertEquals(firstCombo[0],0,0);
      assertEquals(firstCombo[1],3,0);
      assertEquals(firstCombo[2],2,0);
      double[] lastCombo = 
        (double[])combinations.get(combinations.size() -1);
      assertEquals(lastCombo.length,3);
      assertEquals(lastCombo[0],7,0);
      assertEquals(lastCombo[1],9,0);
      assertEquals(lastCombo[2],6,0);
      
    }
    catch (Exception e) {
      e.printStackTrace();
      fail();
    }
  }

	public static Test suite() {
		return new TestSuite(TestGenericHelper.class);
  }
	
}

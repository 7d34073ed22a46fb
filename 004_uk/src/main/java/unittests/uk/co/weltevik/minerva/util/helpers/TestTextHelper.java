/*
 * Checks TextHelper's string utilities under JUnit 3: decimal formatting, range parsing and
 * detection, prefix removal, and whole-word search and replace in formula-like text. The tests
 * share no state, so setUp and tearDown are empty, and each method calls TextHelper directly and
 * asserts on the returned value.
 */
package unittests.uk.co.weltevik.minerva.util.helpers;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import uk.co.weltevik.minerva.util.helpers.TextHelper;

public class TestTextHelper extends TestCase 	{

	public TestTextHelper(String aName) {
		super(aName);
	}
	@Override
	protected void setUp() {
	}
	@Override
	protected void tearDown() {
	}
	
	
	/**
	 * Formatting rounds rather than truncates: the sixth decimal of 1.23456789 becomes 8.
	 */
	public void testFormatDecimals()	{
		double d = 1.23456789;
		assertEquals("1.23",TextHelper.formatDecimal(d, 2));
		assertEquals("1.234568",TextHelper.formatDecimal(d, 6));
	}
	
	/**
	 * Only checks that an infinite upper bound parses without throwing; the parsed result is not
	 * inspected.
	 */
	public void testParseRange() {
		try {
			String range = "0.01 - Infinity";
			TextHelper.parseRange(range);
			System.out.println("Finished.");
		} catch (Exception e) {
			e.printStackTrace();
			fail();
		}
	}
	
	/**
	 * Everything up to and including the first token is removed; with no token present the input
	 * comes back unchanged.
	 */
	public void testRemoveUpToFirstInstanceOfToken() {
		assertEquals("blah,blah", TextHelper.removeUpToFirstInstanceOfToken("flap,blah,blah", ","));
		assertEquals("rubbish", TextHelper.removeUpToFirstInstanceOfToken("rubbish", "!"));
	}
	
	/**
	 * Expectations show that letters, digits and underscores extend a word while operators,
	 * brackets, spaces and | end it: AA inside AAA or X1 after Weight_ is left alone, the target
	 * may contain operators such as A+B, an empty target leaves the text as is, and text produced
	 * by a replacement is not matched again.
	 */
	public void testReplaceIfWholeWord() {
		assertEquals("(Copy_1_of_A+B)/2", TextHelper.replaceIfWholeWord("(A+B)/2", "A", "Copy_1_of_A"));
		assertEquals("A is an AAA", TextHelper.replaceIfWholeWord("AA is an AAA", "AA", "A"));
		assertEquals("A is an AAA which is an AAAA", TextHelper.replaceIfWholeWord("AA is an AAA which is an AAAA", "AA", "A"));
		assertEquals("M1||Copy_1_of_M2||M3", TextHelper.replaceIfWholeWord("M1||M2||M3", "M2", "Copy_1_of_M2"));
		assertEquals("Weight_X1+Copy_1_of_X1+Weight_X2+X2", TextHelper.replaceIfWholeWord("Weight_X1+X1+Weight_X2+X2", "X1", "Copy_1_of_X1"));
		assertEquals("This They There", TextHelper.replaceIfWholeWord("The They There", "The", "This"));
		assertEquals("this rejoycing", TextHelper.replaceIfWholeWord("joy rejoycing", "joy", "this"));
		assertEquals("((A+B)*C)/Copy_1_of_D^2", TextHelper.replaceIfWholeWord("((A+B)*C)/D^2", "D", "Copy_1_of_D"));
		assertEquals("(((A+B)*C_1)/D^2)+C_1", TextHelper.replaceIfWholeWord("(((A+B)*C)/D^2)+C", "C", "C_1"));
		assertEquals("((B+A)*C)/D^2", TextHelper.replaceIfWholeWord("((A+B)*C)/D^2", "A+B", "B+A"));
		assertEquals("", TextHelper.replaceIfWholeWord("", "B", "A"));
		assertEquals("", TextHelper.replaceIfWholeWord("", "", ""));
		assertEquals("((A+B)*C)/D^2", TextHelper.replaceIfWholeWord("((A+B)*C)/D^2", "", ""));
		assertEquals("A", TextHelper.replaceIfWholeWord("AA", "AA", "A"));
		assertEquals("(A_1_1+B)/2", TextHelper.replaceIfWholeWord("(A_1+B)/2", "A_1", "A_1_1"));
		assertEquals("M1||M2_1||M3", TextHelper.replaceIfWholeWord("M1||M2||M3", "M2", "M2_1"));
		assertEquals("Weight_X1+X1_1+Weight_X2+X2", TextHelper.replaceIfWholeWord("Weight_X1+X1+Weight_X2+X2", "X1", "X1_1"));
		assertEquals("((A+B)*C)/D_1^2", TextHelper.replaceIfWholeWord("((A+B)*C)/D^2", "D", "D_1"));
		// The first A_1 becomes A_1_1 while the existing A_1_1 is untouched, because it is not A_1
		// as a whole word.
		assertEquals("(A_1_1+A_1_1)/2", TextHelper.replaceIfWholeWord("(A_1+A_1_1)/2", "A_1", "A_1_1"));
		// 1_A_1_1 is kept because the underscore before A joins it to a longer word.
		assertEquals("(1_A_1_1+A)/2", TextHelper.replaceIfWholeWord("(1_A_1_1+A_1_1)/2", "A_1_1", "A"));
	}
	
	/**
	 * Returns the start index of the first whole-word match or -1: X1 at 7 is skipped because it
	 * follows an underscore, so 10 is returned.
	 */
	public void testIndexOfWholeWord() {
		assertEquals(10, TextHelper.indexOfWholeWord("Weight_X1+X1", "X1"));
		assertEquals(-1, TextHelper.indexOfWholeWord("Weight_X1+X2", "X1"));
		assertEquals(-1, TextHelper.indexOfWholeWord("X1", "X11"));
		assertEquals(0, TextHelper.indexOfWholeWord("Copy_1_of_A", "Copy_1_of_A"));
		assertEquals(0, TextHelper.indexOfWholeWord("((A+B)*C)/D^2", "((A"));
		assertEquals(25, TextHelper.indexOfWholeWord("AA is an AAA which is an AAAA", "AAAA"));
		assertEquals(-1, TextHelper.indexOfWholeWord("", "X1"));
		// Matching is case-sensitive: This at 0 is skipped and the lowercase this at 22 is found.
		assertEquals(22, TextHelper.indexOfWholeWord("This is a test repeat this is a test", "this"));
		assertEquals(-1, TextHelper.indexOfWholeWord("The word is not in this string", "theword"));
		assertEquals(3, TextHelper.indexOfWholeWord("(A+B)/2", "B"));
		// Newline and tab count as word boundaries, so Var_B is found at 7 after +\n or +\t.
		assertEquals(7, TextHelper.indexOfWholeWord("Var_A+\nVar_B\n+VarC", "Var_B"));
		assertEquals(7, TextHelper.indexOfWholeWord("Var_A+\tVar_B+\n+VarC", "Var_B"));
		assertEquals(-1, TextHelper.indexOfWholeWord("Var_A+\nVar_BA\n+VarC", "Var_B"));
	}
	/**
	 * A range is two numbers joined by " - " with the lower not above the upper; equal bounds and
	 * scientific notation are accepted, a single number or plain text is not.
	 */
	public void testIsRange() {
		assertTrue(TextHelper.isRange("1.0 - 5.2"));
		assertTrue(!TextHelper.isRange("1.0"));
		assertTrue(!TextHelper.isRange("abc"));
		assertTrue(TextHelper.isRange("1.0 - 1.0"));
		assertTrue(!TextHelper.isRange("2.0 - 1.0"));
		assertTrue(TextHelper.isRange("3E5 - 3E6"));
	}
	
	
	
	
	 /**
	  * Builds a suite from the public test methods so a runner can run this class directly.
	  */
	 public static Test suite() {
	     return new TestSuite(TestTextHelper.class);
	 }
   
}

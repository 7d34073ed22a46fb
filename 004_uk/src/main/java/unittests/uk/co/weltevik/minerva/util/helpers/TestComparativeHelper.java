/*
 * Checks how ComparativeHelper splits one if expression into its condition, its two quoted results
 * and the two sides of the condition, and the probability it computes for that expression.
 */
package unittests.uk.co.weltevik.minerva.util.helpers;

import junit.framework.TestCase;

import uk.co.weltevik.minerva.util.nptgenerator.ComparativeHelper;

public class TestComparativeHelper extends TestCase{
	
	String expressionSimple = "if (x <= 10,\"True\",\"False\")";

	public TestComparativeHelper(String name){
		super(name);
	}

	public void testGetConditionInExpress(){
		String condition = ComparativeHelper.getConditionInExpress(this.expressionSimple);
		assertEquals("x <= 10",condition);
	}

	public void testGetTrueFalseValues(){
		String[] tf = ComparativeHelper.getTrueFalseValues(this.expressionSimple);
		// The quotes around True stay in the returned value.
		assertEquals("\"True\"", tf[0]);
	}

	public void testSplitExpression(){
		String[] conditionLR = ComparativeHelper.splitExpression(this.expressionSimple);
		// The left side keeps the space that comes before the operator.
		assertEquals("x ",conditionLR[0]);
	}

	public void testGetProbability(){
		double probValue = ComparativeHelper.getProbability

		(this.expressionSimple, new double[]{0,10}, new double[]{7,7});
		
		
		// Double objects are compared with equals, so 0.7 must match exactly, with no tolerance.
		assertEquals(Double.valueOf(0.7), Double.valueOf(probValue));
		
	}




}

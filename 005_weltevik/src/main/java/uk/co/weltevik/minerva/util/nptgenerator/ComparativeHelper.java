/*
 * Parses conditional expressions of the form if(condition,trueValue,falseValue) with plain index
 * searches, and estimates how likely a comparison between two intervals is to hold. The caller
 * passes each interval as a two-element array, with its endpoints in either order. getProbability
 * forms the span of possible differences between the two intervals. It then chooses a sub-range of
 * that span from the operator in the condition and passes both to Uniform.Uniform. Parsing
 * failures come from substring index errors, while range errors are logged and yield a default
 * value.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.util.model.MinervaRangeException;

public class ComparativeHelper{
public static final String Types[]={"==","!=","<=",
	">=",">","<"};
	
//get the condition of the expression
public static String getConditionInExpress(String expression){
// For "if(x>y,1,0)" this returns "x>y"; with no '(' the index is -1, so extraction starts at
// position 0.
int indexofbracket = expression.indexOf('(');
int indexofcomman = expression.indexOf(',');
return expression.substring(indexofbracket+1,indexofcomman);
}

public static String[] getTrueFalseValues(String expression) {
	String values[] = new String[2];
	int indexFirstComma = expression.indexOf(',');
	// For "if(x>y,1,0)" the two values are "1" and "0"; they are cut at the first two commas and
	// the next ')'.
	int indexSecondComma = expression.indexOf(',',indexFirstComma+1);
	int indexThirdComma = expression.indexOf(')',indexSecondComma+1);
	values[0] = expression.substring(indexFirstComma+1,indexSecondComma);
	values[1] = expression.substring(indexSecondComma+1,indexThirdComma);
	return values;
}
//Split the condition of a given expression at its comparison operator
public static String[] splitExpression(String expression){
expression.matches("(if).*[(].*(==|<=|>=|!=|>|<)(.*),(.*),(.*)[)]");
expression = getConditionInExpress(expression);
// At each position the two-character operators are tried before ">" and "<", so "x>=y" splits into
// {"x","y"} rather than leaving "=y".
String[] parts = expression.split("==|<=|>=|!=|>|<");
return parts;
} 


/**
 * Widens a zero-width range by 1. For example, (5,5) with upperBound 10 becomes (5,6), while (5,5)
 * with upperBound 6 becomes (4,5).
 */
private static double[] reValueRanges(double lRange, double uRange, double lowerBound, double upperBound){
double newRanges[] = {lRange,uRange};
if(lRange == uRange){
	if((lRange+1)>=upperBound){
		newRanges[0]-=1;
	}
	else 
		newRanges[1] = newRanges[1]+1;
	}
return newRanges;
}
//For the two ranges calculate the probability
public static double getProbability(String expression,double f[],double g[]){
String condition = getConditionInExpress(expression);
double value = 0.0;
List ranges = new ArrayList();
double lBound;
double uBound;
// For f=[0,10] and g=[2,4], f−g can lie in [-4,8], so lBound is -4 and uBound is 8.
lBound = Math.min(f[0],f[1]) - Math.max(g[0],g[1]);
uBound = Math.max(f[0],f[1]) - Math.min(g[0],g[1]);
// "==" and "!=" are tested first, so ">=" falls into the ">" branch and "<=" into the "<" branch;
// an unmatched condition leaves value at 0.
if(condition.contains("==")){
	try {
		// The sub-range is the overlap of f and g; for f=[0,10] and g=[2,4] this is [2,4].
		double lBoundRange = Math.max(Math.min(g[0],g[1]),Math.min(f[0],f[1]));
		double uBoundRange =Math.min(Math.max(g[0],g[1]),Math.max(f[0],f[1]));
		ranges.add(new uk.co.weltevik.minerva.util.model.Range(lBoundRange, uBoundRange));
		double values[] = Uniform.Uniform(ranges, lBound, uBound);
		value = values[0];
		} catch (MinervaRangeException e) {
				e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());
		}
} 
else if(condition.contains("!=")){
	try {
		double lBoundRange = Math.max(Math.min(g[0],g[1]),Math.min(f[0],f[1]));
		double uBoundRange =Math.min(Math.max(g[0],g[1]),Math.max(f[0],f[1]));
		ranges.add(new uk.co.weltevik.minerva.util.model.Range(lBoundRange, uBoundRange));
		double values[] = Uniform.Uniform(ranges, lBound, uBound);
		value = values[0];
		// When both intervals are single equal points, as with f=[3,3] and g=[3,3], this forces
		// value to 1, so after the subtraction below "!=" has probability 0.
		if(lBound==uBound && lBoundRange==uBoundRange) value=1;
	     }  catch (MinervaRangeException e) {
			    e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());
	     }
	value = 1-value;
	
}
else if(condition.contains(">")) {
	lBound = Math.min(f[0],f[1]) - Math.max(g[0],g[1]);
	uBound = Math.max(f[0],f[1]) - Math.min(g[0],g[1]);
	try {
		// The sub-range covers the non-negative differences, [0,8] in the example above.
		double lBoundRange = 0;
		double uBoundRange = Math.max(f[0],f[1]) - Math.min(g[0],g[1]);
		ranges.add(new uk.co.weltevik.minerva.util.model.Range(lBoundRange, uBoundRange));
		double[] values = Uniform.Uniform(ranges, lBound, uBound);
		value = values[0];
	} catch (MinervaRangeException e) {
			e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());
	}
} 
else if(condition.contains("<")){
	lBound = Math.min(f[0],f[1]) - Math.max(g[0],g[1]);
	uBound = Math.max(f[0],f[1]) - Math.min(g[0],g[1]);
	try {
		// The sub-range covers the non-positive differences, [-4,0] in the example above.
		double lBoundRange = Math.min(f[0],f[1]) - Math.max(g[0],g[1]);
		double uBoundRange = 0;
		ranges.add(new uk.co.weltevik.minerva.util.model.Range(lBoundRange, uBoundRange));
		double[] values = Uniform.Uniform(ranges, lBound, uBound);
		value = values[0];
		} catch (MinervaRangeException e) {
		e.printStackTrace(uk.co.weltevik.minerva.util.Logger.err());
	}
} 
	// A NaN result becomes 0, so callers always receive a number.
	if(Double.isNaN(value)) value = 0;
	return value;
}
}

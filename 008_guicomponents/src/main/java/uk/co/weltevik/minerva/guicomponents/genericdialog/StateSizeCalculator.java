package uk.co.weltevik.minerva.guicomponents.genericdialog;

import uk.co.weltevik.minerva.model.extendedbn.ContinuousIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;

/**
 * This class provides functionality to automatically calculate the size, number
 * and interval of states for a discretised Node
 */

//When creating or editing the values of a discretised node, you have to supply four different values:
//the start value, the end value, the interval size and the number of states.
//Out of these four values, it is possible to determine the fourth value, given that the other three are known. This
//class provides this functionality.
public class StateSizeCalculator
{
	
	//static ints to define the ways the class can be used
	public static int AUTO_CALC_START_VALUE = 0;
	/**
	 * Only these four values are tested by autoCalculate; the fields are non-final, so reassigning
	 * one changes which branch a later call takes.
	 */
	public static int AUTO_CALC_END_VALUE = 1;
	public static int AUTO_CALC_INTERVAL_SIZE = 2;
	public static int AUTO_CALC_NO_OF_STATES = 3;	
	
	//attributes: default values are set
	double startValue = 0, endValue = 1, intervalSize = 1;
	/**
	 * The starting values 0, 1, 1 and 1 satisfy checkConsistency for a continuous node: (1 - 0) /
	 * 1 equals 1.
	 */
	int numbOfStates = 1;
	Class nodeType;
	
	/**
	 * This creates a new StateSizeCalculator
	 * 
	 * @param startValue
	 *            the start value for the node
	 * @param endValue
	 *            the end value for the node
	 * @param nodeType the node's type
	 */
	public StateSizeCalculator(double startValue, double endValue, Class nodeType)
	{
		//first, the values are set
		this.startValue = startValue;		
		this.endValue = endValue;
                // A null node type falls back to a continuous interval node, so the
                // nodeType.equals calls below never see null from this constructor.
                this.nodeType = ContinuousIntervalEN.class;
		if (nodeType != null)
		{
			this.nodeType = nodeType;
		}
	}
	
	
	
	/**
	 * Checks if the values announced are consistent with one another, that is,
	 * if the interval size is really equal to (endValue - startValue) / numbOfStates 
	 * 
	 * @return true if the state size information is consistent otherwise false
	 */
	public boolean checkConsistency()
	{
		//first, if this is an integer interval node, the data is anyway consistent, no need to check
		if (nodeType.equals(IntegerIntervalEN.class))
			return true;
		
		//then, calculate...
		double diff = endValue - startValue;
		// Both the range and the quotient are rounded, so the check compares rounded values; 0.3 -
		// 0.1 would otherwise not divide evenly by 2 to give 0.1.
		diff = MathsHelper.removeRoundingError(diff);
		double dd = MathsHelper.removeRoundingError(diff / (double)numbOfStates);
		//...and compare.
		if (intervalSize == dd)
			return true;
		
		// An exact double comparison is used, so an interval size set from unrounded input can
		// fail even when it is mathematically right.
		return false;		
	}
	
	/**
	 * Calculates the field specified by the parameter (coming from one of the
	 * static ints)
	 * 
	 * @param autocalculateTerm one of the public static ints, that states, what we want to calculate.
	 */
	public void autoCalculate(int autocalculateTerm) throws IncorrectStateInformationException
	{
                //to calculate the start value
		if (autocalculateTerm == this.AUTO_CALC_START_VALUE)
		{ 
                        //some error checking to get sensible values
			if ((intervalSize > 0) && (numbOfStates > 0))
			{
				
				//integer interval nodes are very easy: the end value minus intervalSize * numbOfStates, plus one
				if (nodeType.equals(IntegerIntervalEN.class))
				startValue = MathsHelper.removeRoundingError(endValue -  (intervalSize * (double)numbOfStates) + 1.0);
				else
				{
				//for continuous intervals, the interval size is subtracted once per state
				startValue = endValue;
				
				// Subtracting once per state with rounding at each step keeps error from building
				// up; start 1, width 0.1, 10 states gives 0, not a value just off zero.
				for (int i = 0; i < numbOfStates; i++)
				{
					startValue -= MathsHelper.removeRoundingError(intervalSize);
					startValue = MathsHelper.removeRoundingError(startValue);
				}
				
				}
			}
			else
				throw new IncorrectStateInformationException("To calculate the start value, the interval width and number of " +
						"states have to be greater than 0.");
		}
		//same for the end value
		else if (autocalculateTerm == this.AUTO_CALC_END_VALUE)
		{
			if ((intervalSize > 0) && (numbOfStates > 0))			
			{	
                                //again, the integer interval nodes are very easy: start value + (intervalSize * numbOfStates) - 1
				if (nodeType.equals(IntegerIntervalEN.class))
				endValue = MathsHelper.removeRoundingError(startValue + (intervalSize * (double)numbOfStates) - 1.0);
				else
				{
					//for continuous nodes, we iterate...
					endValue = startValue;
					
					for (int i = 0; i < numbOfStates; i++)
					{
						// This mirrors the start-value loop: the end is built by adding the width
						// numbOfStates times, rounding after every step.
						endValue += MathsHelper.removeRoundingError(intervalSize);
						endValue = MathsHelper.removeRoundingError(endValue);						
					}
				}		
			}
			else
				throw new IncorrectStateInformationException("To calculate the end value, the interval width and number of " +
						"states have to be greater than 0.");
		}
		else if (autocalculateTerm == this.AUTO_CALC_INTERVAL_SIZE)
		{
			// Integer nodes count both ends, so 1 to 10 in 5 states gives (10 - 1 + 1) / 5 = 2;
			// intValue truncates any remainder.
			if ((startValue < endValue) && (numbOfStates > 0))			
			{
				if (nodeType.equals(IntegerIntervalEN.class))
				//integer intervals include both the start and the end value
				intervalSize = new Double(MathsHelper.removeRoundingError( (endValue -  startValue+1.0) / numbOfStates)).intValue();
				else
				{
					//for continuous intervals, the range is divided by the number of states
				double diff = endValue - startValue;
				diff = MathsHelper.removeRoundingError(diff);
				intervalSize = MathsHelper.removeRoundingError(diff / (double)numbOfStates);
				}
			}
			else
				throw new IncorrectStateInformationException("To calculate the interval width, the  number of " +
						"states has to be greater than 0 and the end value has to be greater than the start value.");
		}
		else if (autocalculateTerm == this.AUTO_CALC_NO_OF_STATES)
		{
			// For integer nodes 1 to 10 with width 3 this gives (10 - 1 + 1) / 3 = 3.33, truncated
			// to 3 states.
			if ((startValue < endValue) && (intervalSize > 0))			
			{
				if (nodeType.equals(IntegerIntervalEN.class))
				//integer intervals include both the start and the end value
				numbOfStates = new Double(MathsHelper.removeRoundingError( (endValue -  startValue+1.0) / intervalSize)).intValue();
				else
				{
					//continuous intervals
					double diff = endValue - startValue;
					diff = MathsHelper.removeRoundingError(diff);
					// The cast truncates, so a range of 1 with width 0.3 yields 3 states and
					// leaves the values inconsistent for checkConsistency.
					numbOfStates = (int)MathsHelper.removeRoundingError(diff / intervalSize);
				}
			}
			else		
				throw new IncorrectStateInformationException("To calculate the number of states, the  interval width " +
						"has to be greater than 0, and the end value has to be greater than the start value.");
		}		
	}

	/**
	 * Returns the end value
	 * 
	 * @return the end value
	 */
	public double getEndValue()
	{
		return endValue;
	}

	/**
	 * Sets the end value
	 * 
	 * @param endValue
	 *            the end value
	 */
	public void setEndValue(double endValue)
	{
		this.endValue = endValue;
	}

	/**
	 * Returns the interval size
	 * 
	 * @return the interval size
	 */
	public double getIntervalSize()
	{
		return intervalSize;
	}

	/**
	 * Sets the interval size
	 * 
	 * @param intervalSize
	 *            the interval size
	 */
	public void setIntervalSize(double intervalSize)
	{
		this.intervalSize = intervalSize;
	}

	/**
	 * Returns the number of states
	 * 
	 * @return the number of states
	 */
	public int getNumbOfStates()
	{
		return numbOfStates;
	}

	/**
	 * Sets the number of states
	 * 
	 * @param numbOfStates
	 *            the number of states
	 */
	public void setNumbOfStates(int numbOfStates)
	{
		this.numbOfStates = numbOfStates;
	}

	/**
	 * Returns the start value
	 * 
	 * @return the start value
	 */
	public double getStartValue()
	{
		return startValue;
	}

	/**
	 * Sets the start value
	 * 
	 * @param startValue
	 *            the start value
	 */
	public void setStartValue(double startValue)
	{
		this.startValue = startValue;
	}
}

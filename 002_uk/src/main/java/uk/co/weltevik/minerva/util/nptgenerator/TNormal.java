package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/**
 * Truncated normal over a node's interval states, parameterised by mean, variance, lower bound and
 * upper bound, in that order. Each state gets the normal mass that falls inside both the state and
 * the truncation window.
 */
public class TNormal extends Function {

	public static final String displayName = "TNormal";
	
	public static final String[] parameterDisplayNames = new String[]{"Mean", "Variance", "Lower Bound", "Upper Bound"};
  	
	
	//==========
	// STATIC
	//==========	
	/**
	 * to allow this function to be run stand-alone on an ExtendedNode
	 * @param extendedFunctionNode
	 * @param parents
	 * @param functionParams
	 * @return the implicit function
	 * @throws NPTGeneratorException 
	 * @throws InconsistentEvidenceException 
	 */
	public static TNormal TNormal(ExtendedNode extendedFunctionNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
		// The list must hold four Strings in the order mean, variance, lower, upper. A shorter
		// list throws on get and a non-String throws on the cast.
		String mean = (String) functionParams.get(0);
		String variance = (String) functionParams.get(1);
		String lower = (String) functionParams.get(2);
		String upper = (String) functionParams.get(3);
		String[] expressions = new String[]{mean, variance, lower, upper};
		return new TNormal(extendedFunctionNode, parents, expressions);
	}
	
	/**
	 * to allow this function to be utilised stand alone in the absence of a Bayesian network
	 * @param ranges
	 * @param mean
	 * @param variance
	 * @param lower
	 * @param upper
	 * @return the distribution over the ranges
	 * @throws NPTGeneratorException 
	 */
	public static double[] TNormal(List ranges, double mean, double variance, double lower, double upper) throws NPTGeneratorException {
		double[] tnormalDistribution = new double[ranges.size()];
		boolean startPtInRange = false;
		boolean endPtInRange = false;
		
		// Integer interval states cover [lb, ub + 1), so the upper bound is shifted by one and the
		// mean by half. For example, a mean of 3 becomes 3.5, the centre of the cell [3, 4).
		if (Function.currentFunctionNode.get() instanceof IntegerIntervalEN) {
			upper = upper + 1;
			mean = mean + 0.5;
		}
		
		double tempUpperBound = 0;

		// The lower bound is clamped up to the first state's start, so no mass is counted below
		// the node's range. An empty ranges list throws here.
		Range range = (Range) ranges.get(0);
		if (lower < range.getLowerBound()) {
			lower = range.getLowerBound(); // ensure we are within bounds.
		}
		
		range = (Range) ranges.get((ranges.size() - 1));

		// The upper bound is clamped to the end of the last state, using ub + 1 for integer
		// intervals to match the shift above.
		if (Function.currentFunctionNode.get() instanceof IntegerIntervalEN) {
			if (upper > (range.getUpperBound() + (double)1)) {
				upper = range.getUpperBound() + (double)1; // cope with upper limit.
			}
		} else {
			if (upper > range.getUpperBound()) {
				upper = range.getUpperBound(); // cope with upper limit.
			}
		}

		// seenLower and seenUpper track where the sweep is relative to the window. Before lower is
		// seen, states get 0. Between lower and upper, states get their whole mass. After upper,
		// states get 0. This relies on ranges being sorted in ascending order and not overlapping.
		boolean seenLower = false;
		boolean seenUpper = false;
		
		for (int i = 0; i < tnormalDistribution.length; i++) {
			range = (Range) ranges.get(i);
			startPtInRange = false;
			endPtInRange = false;
			if (Function.currentFunctionNode.get() instanceof IntegerIntervalEN) {
				tempUpperBound = range.getUpperBound() + (double)1; // this is because we use upperBound + 1
			} else {
				tempUpperBound = range.getUpperBound();
			}

			// A zero-width window or a non-positive variance gives every state 0. The
			// discontinuity check below then handles the all-zero array.
			if (upper == lower) { // as we will just have probabilities returning 0 in this case (need the densitys instead). I know this is ugly, it is the easiest way to cope tho.
				tnormalDistribution[i] = 0;
			} else if (variance <= 0) {
				tnormalDistribution[i] = 0;
			} else {
				if(Function.currentFunctionNode.get() instanceof IntegerIntervalEN) {
					if (lower >= range.getLowerBound()) { //if start point is in range
						if (lower == (range.getLowerBound())) { //see if it == start of range
							startPtInRange = true;
						} else if (lower < (range.getUpperBound() + (double)1)) { //must be a discrete point within range, therefore is same as greater than lower, less than upper + 1.
							startPtInRange = true;
						}
					}
					if (upper <= (range.getUpperBound() + (double)1)) { //if end point is in range
						if (upper == (range.getUpperBound() + (double)1)) { //see if == end of range
							endPtInRange = true;
						} else if (upper > (range.getLowerBound())) { //else must be within range and therefore > lower
							endPtInRange = true;
						} 
					}
				} else {
					if (lower >= range.getLowerBound()) { //if start point is in range
						if (lower == (range.getLowerBound())) { //see if it == start of range
							startPtInRange = true;
						} else if (lower < range.getUpperBound()) { //must be within range and therefore < upper
							startPtInRange = true;
						}
					}
					if (upper <= range.getUpperBound()) { //if end point is in range
						if (upper == range.getUpperBound()) { //see if == end of range
							endPtInRange = true;
						} else if (upper > range.getLowerBound()) { //else must be within range and therefore > lower
							endPtInRange = true;
						} 
					}
				}
					
			
					
				if (startPtInRange && endPtInRange) { // if state has the start and end within it.
					// The whole window lies inside this one state, so the state takes all of the
					// window's mass.
					tnormalDistribution[i] = tnormal(lower, upper, mean, variance);
					seenLower = true;
					seenUpper = true;
				} else if (startPtInRange) { // starts within range.
					tnormalDistribution[i] = tnormal(lower, tempUpperBound, mean, variance);
					seenLower = true;
				} else if (endPtInRange) { // ends within range.
					tnormalDistribution[i] = tnormal(range.getLowerBound(), upper, mean, variance);
					seenUpper = true;
				} else if ((seenLower || seenUpper) && !seenUpper) { // is in a range between start and end
					tnormalDistribution[i] = tnormal(range.getLowerBound(), tempUpperBound, mean, variance); 
				} else if ((seenLower || seenUpper) && seenUpper) { // is in a range after end
					tnormalDistribution[i] = 0.0; // reset.
					seenLower = false;
				} else {
					tnormalDistribution[i] = 0.0;
				}
			}
		}
		
		try {
			// The mass is not normalised here. The result is only passed through the discontinuity
			// check before it is returned.
			tnormalDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, tnormalDistribution);
		} catch (NPTGeneratorException e) {
			throw new NPTGeneratorException(e);
		}
		
		return tnormalDistribution;

	}

	//==========
	// INSTANCE
	//==========
	/**
	 * constructor
	 * @param extendedFunctionNode
	 * @param parents
	 * @param expressions
	 * @throws NPTGeneratorException
	 * @throws InconsistentEvidenceException
	 */
	public TNormal(ExtendedNode extendedFunctionNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
		
		super(extendedFunctionNode, parents, expressions,TNormal.displayName);
		// Sampling is forced for this function.
		setForceSampling(true);
	}

	
	
	public void calculateProbability(DataSet values) throws NPTGeneratorException {

		try {
			double mean = evaluateExpressionAsDouble(values, 0);
			double variance = evaluateExpressionAsDouble(values, 1);
			double lower = evaluateExpressionAsDouble(values, 2);
			double upper = evaluateExpressionAsDouble(values, 3);

			double probabilityForValues = 0.0;
			boolean startPtInRange = false;
			boolean endPtInRange = false;
			double tempUpperBound = 0.0;
			
			// Here the node's own type is tested, while the branches below test
			// Function.currentFunctionNode. The two must refer to the same node, or the shift and
			// the bounds will disagree.
			if (extendedFunctionNode instanceof IntegerIntervalEN) {
				upper = upper + 1;
				mean = mean + 0.5;
			}

			List exStates = extendedFunctionNode.getExtendedStates();
			Range range = ((ExtendedState) exStates.get(0)).getRange();
			
			if (lower < range.getLowerBound()) {
				lower = range.getLowerBound(); // ensure we are within bounds.
			}
			
			range = ((ExtendedState) exStates.get(exStates.size() - 1)).getRange();

			if (Function.currentFunctionNode.get() instanceof IntegerIntervalEN) {
				if (upper > (range.getUpperBound() + 1.0)) {
					upper = range.getUpperBound() + 1.0; // cope with upper limit.
				}
			} else {
				if (upper > range.getUpperBound()) {
					upper = range.getUpperBound(); // cope with upper limit.
				}
			}
			boolean seenLower = false;
			boolean seenUpper = false;
			double CumulativeSum = 0;
			// This sweep follows the same window rules as the static method. In addition, each
			// column entry is written into singleColumnNPT and a running total is kept for
			// normalisation.
			for (int i = 0; i < exStates.size(); i++) {
				ExtendedState es = (ExtendedState) exStates.get(i);
				
				startPtInRange = false;
				endPtInRange = false;
				tempUpperBound = 0.0;
				
				range = es.getRange();

				if (Function.currentFunctionNode.get() instanceof IntegerIntervalEN) {
					tempUpperBound = range.getUpperBound() + 1.0;
				} else {
					tempUpperBound = range.getUpperBound();
				}

				if (Function.currentFunctionNode.get() instanceof IntegerIntervalEN) {
					if (lower >= range.getLowerBound()) { //if start point is in range
						if (lower == (range.getLowerBound())) { //see if it == start of range
							startPtInRange = true;
						} else if (lower < (range.getUpperBound() + 1.0)) { //must be a discrete point within range, therefore is same as greater than lower, less than upper + 1.
							startPtInRange = true;
						}
					}
					if (upper <= (range.getUpperBound() + 1.0)) { //if end point is in range
						if (upper == (range.getUpperBound() + 1.0)) { //see if == end of range
							endPtInRange = true;
						} else if (upper > (range.getLowerBound())) { //else must be within range and therefore > lower
							endPtInRange = true;
						} 
					}
				} else {
					if (lower >= range.getLowerBound()) { //if start point is in range
						if (lower == (range.getLowerBound())) { //see if it == start of range
							startPtInRange = true;
						} else if (lower < range.getUpperBound()) { //must be within range and therefore < upper
							startPtInRange = true;
						}
					}
					if (upper <= range.getUpperBound()) { //if end point is in range
						if (upper == range.getUpperBound()) { //see if == end of range
							endPtInRange = true;
						} else if (upper > range.getLowerBound()) { //else must be within range and therefore > lower
							endPtInRange = true;
						} 
					}
				}

				if (startPtInRange && endPtInRange) { // if state has the start and end within it.
					probabilityForValues = tnormal(lower, upper, mean, variance);
					setPossibleMaxOrMinVaule(probabilityForValues);
					singleColumnNPT[i] = probabilityForValues;
					seenLower = true;
					seenUpper = true;
				} else if (startPtInRange) { // starts within range.
					probabilityForValues = tnormal(lower, tempUpperBound, mean, variance);
					setPossibleMaxOrMinVaule(probabilityForValues);
					singleColumnNPT[i] = probabilityForValues;
					seenLower = true;
				} else if (endPtInRange) { // ends within range.
					probabilityForValues = tnormal(range.getLowerBound(), upper, mean, variance);
					setPossibleMaxOrMinVaule(probabilityForValues);
					singleColumnNPT[i] = probabilityForValues;
					seenUpper = true;
				} else if ((seenLower || seenUpper) && !seenUpper) { // is in a range between start and end
					probabilityForValues = tnormal(range.getLowerBound(), tempUpperBound, mean, variance); 
					singleColumnNPT[i] = probabilityForValues;
				} else if ((seenLower || seenUpper) && seenUpper) { // is in a range after end
					probabilityForValues = 0.0; // reset.
					singleColumnNPT[i] = probabilityForValues;
				} else {
					singleColumnNPT[i] = probabilityForValues;
				}
				
				// CumulativeSum ends as the total raw mass of this column. The first state starts
				// the sum, so nothing carries over from an earlier call.
				if (i > 0) {
					CumulativeSum = CumulativeSum + singleColumnNPT[i];
				} else {
					CumulativeSum = singleColumnNPT[i];
				}
				
				setPossibleMaxOrMinVaule(probabilityForValues);
			}
			// Each entry is divided by the column total so the column sums to 1, then the value
			// already in CumNPTSumLast is added. For example, raw values 0.2 and 0.2 become 0.5
			// and 0.5 before that addition. If the total is 0, the raw zeros are kept and nothing
			// is divided.
			for (int j = 0; j < exStates.size(); j++) {
				ExtendedState NewEs = (ExtendedState) exStates.get(j);
				range = NewEs.getRange();
				if (CumulativeSum == 0.0) {
					singleColumnNPT[j] = singleColumnNPT[j] + CumNPTSumLast[j];
				} else {
					singleColumnNPT[j] = (singleColumnNPT[j] / CumulativeSum) + CumNPTSumLast[j];
				}
				CumNPTSumLast[j] = singleColumnNPT[j];
			}
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
			throw new NPTGeneratorException(e);
		}
		checkDiscontinuityAndInterpolate();

	}

	/**
	 * Returns {shifted mean, variance, clamped lower, clamped upper, window mass}, or null if
	 * evaluation throws. computeForChildState expects exactly this layout.
	 */
	public double[] evaluateParams(DataSet values) throws NPTGeneratorException {
		try {
			double mean = evaluateExpressionAsDouble(values, 0);
			double variance = evaluateExpressionAsDouble(values, 1);
			double lower = evaluateExpressionAsDouble(values, 2);
			double upper = evaluateExpressionAsDouble(values, 3);

			boolean isII = extendedFunctionNode instanceof IntegerIntervalEN;
			if (isII) {
				upper = upper + 1;
				mean = mean + 0.5;
			}

			List states = extendedFunctionNode.getExtendedStates();
			Range firstRange = ((ExtendedState) states.get(0)).getRange();
			if (lower < firstRange.getLowerBound()) {
				lower = firstRange.getLowerBound();
			}
			Range lastRange = ((ExtendedState) states.get(states.size() - 1)).getRange();
			double lastUb = isII ? (lastRange.getUpperBound() + 1.0) : lastRange.getUpperBound();
			if (upper > lastUb) {
				upper = lastUb;
			}

			// The normalisation is the normal mass inside the clamped window. It is 0 when the
			// variance is not positive or the window is empty, and callers treat 0 as meaning no
			// distribution.
			double normalization = (variance <= 0.0 || upper <= lower) ? 0.0 : tnormal(lower, upper, mean, variance);

			return new double[]{mean, variance, lower, upper, normalization};
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Gives one state's probability as its share of the window mass, where params comes from
	 * evaluateParams. For example, a state holding 0.3 of a 0.6 window mass gets 0.5.
	 */
	public double computeForChildState(double lb, double ub, double[] params, boolean isIntegerInterval) {
		double mean = params[0];
		double variance = params[1];
		double lower = params[2];
		double upper = params[3];
		double norm = params[4];

		if (norm == 0.0 || variance <= 0.0) {
			return 0.0;
		}

		// Integer interval states end at ub + 1, which matches the upper bound shift in
		// evaluateParams.
		double effectiveUb = isIntegerInterval ? (ub + 1.0) : ub;
		double clippedLb = Math.max(lb, lower);
		double clippedUb = Math.min(effectiveUb, upper);
		if (clippedLb >= clippedUb) {
			return 0.0;
		}

		return tnormal(clippedLb, clippedUb, mean, variance) / norm;
	}

	/**
	 * 
	 * @param lb : lower bound
	 * @param ub : upper bound
	 * @param mean : mean
	 * @param variance : variance
	 * @return the value
	 */
	private static double tnormal(double lb, double ub, double mean, double variance) {
		if (variance <= 0.0) {
			return 0.0;
		} else if (ub == lb) {
			return 0.0; // just return 0 in this case, as there is no range here.
		} else {
			// Colt's Probability.normal takes the variance, not the standard deviation, and
			// returns the CDF at the given point.
			double upperprob = Probability.normal(mean, variance, ub);
			double lowerprob = Probability.normal(mean, variance, lb);
			
			
			// A NaN CDF is replaced with 1 at the upper end and 0 at the lower end, so the
			// difference stays a usable mass.
			if(Double.isNaN(upperprob))
				upperprob = 1;
			if(Double.isNaN(lowerprob))
				lowerprob = 0;
	
			// A negative difference means lb > ub. In that case the upper CDF is returned alone
			// instead of a negative mass.
			if (upperprob - lowerprob < 0.0) {
				lowerprob = 0;
			}
	
			return upperprob - lowerprob;
		}
	}

	public String toString() {

		return "TNormal(" + expressions[0] + "," + expressions[1] + "," + expressions[2] + "," + expressions[3] + ")";
	}

	public String getDisplayName() {
	     return TNormal.displayName;
	}
	
	public String[] getParameterDisplayNames() {
		return parameterDisplayNames;
	}
	
	public void main(String args[]) {
        

    }

	@Override
	public double[] setBounds(DataSet values) throws NPTGeneratorException {
		try {
			double lower = evaluateExpressionAsDouble(values, 2);
			double upper = evaluateExpressionAsDouble(values, 3);
			// Stores the raw, unclamped, unshifted bound expressions. If evaluation fails, the
			// earlier bounds are kept.
			bounds[0] = lower;
			bounds[1] = upper;
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
		return bounds;
	}

	@Override
	public double[] getBounds() {
		return   bounds;
	}

	@Override
	public double calculateMean(DataSet values) throws NPTGeneratorException {
		double mean = 0;
		try {
			mean= evaluateExpressionAsDouble(values, 0);
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
		return mean;
	}

	@Override
	public double calculateVariance(DataSet values) throws NPTGeneratorException {
		double variance = 0;
		try {
			variance= evaluateExpressionAsDouble(values, 1);
			// A non-positive variance has no distribution, so NaN is returned. Note that
			// calculateVarianceFromParameter returns NaN only when the variance is below 0, so a
			// variance of exactly 0 is returned as is there.
			if(variance<=0){
				return Double.NaN;
			}
		} catch (Exception e) {
			e.printStackTrace(Logger.err());
		}
		return variance;
	}

	@Override
	public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
		return values[0];
	}

	@Override
	public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
		if(values[1] < 0){
			return Double.NaN;
		}
		else{
			return values[1];
		}
	}
	
}

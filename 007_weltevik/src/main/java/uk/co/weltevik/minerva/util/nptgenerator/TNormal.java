/*
 * Builds node probability table columns from a normal distribution cut off at a lower and an upper
 * bound, spread over the states of a node whose states are numeric ranges. The static table
 * builder and calculateProbability follow the same path. Each evaluates or takes the mean,
 * variance and bounds, shifts them for integer-interval nodes, and clamps the bounds to the node's
 * first and last state. It then walks the states in order and gives each the normal mass of its
 * overlap with the bounds through tnormal. Because the seenLower and seenUpper flags carry from
 * state to state, the walk relies on the states being in ascending order.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import cern.jet.stat.Probability;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;

/** Calculates a NPT based on a truncated normal distribution.
 */
public class TNormal
    extends Function {
    /** The display name for the truncated Normal distribution. */
    public static String displayName = "TNormal";

    /** The parameter(s) for the truncated Normal distribution. */
    public static String[] parameterDisplayNames = {"Mean", "Variance",
                                              "Lower Bound", "Upper Bound"};

    /**
     * Creates a TNormal function from unparsed strings
     * @param extendedNode   the node
     * @param parents        list of parents
     * @param functionParams functional parameters
     * @return an instance of TNormal
     * @throws NPTGeneratorException problems with the NPTGenerator
     * @throws InconsistentEvidenceException problems with evidence
     */
    public static TNormal TNormal(ExtendedNode extendedNode, List parents,
                              List functionParams) throws
    NPTGeneratorException, InconsistentEvidenceException {
        // The four parameter strings must come in the order mean, variance, lower bound, upper
        // bound; the instance methods read them back by these same indices 0 to 3 through
        // evaluateExpressionAsDouble.
        String meanExp = (String) functionParams.get(0);
        String varianceExp = (String) functionParams.get(1);
        String lower = (String) functionParams.get(2);
        String upper = (String) functionParams.get(3);
        String[] expressions = { meanExp, varianceExp, lower, upper};
        return new TNormal(extendedNode, parents, expressions);
    }

    /**
     * Returns one mass per range for fixed parameters. The integer case is decided by the static
     * Function.extendedFunctionNode, so that field must refer to the node these ranges belong to
     * when this is called.
     */
    public static double[] TNormal(List ranges,
                                 double mean, double variance, double lower, double upper) throws
    NPTGeneratorException {
        double[] tnormalDistribution = new double[ranges.size()];
        // An integer-interval state [a, b] covers the values a to b, so it is handled as the real
        // interval from a to b+1. Raising upper by one gives the last included integer its full
        // width, and the mean moves by half a unit with it. Example: bounds 2 and 6 become 2 and
        // 7.
        if (Function.extendedFunctionNode instanceof IntegerIntervalEN) {
            upper += 1;
            mean += .5;
        }
        // Clamps lower to the first range's lower bound, so no mass is placed below the node's
        // domain.
        Range range = (Range) ranges.get(0);
        if (lower <range.getLowerBound()){
            lower=range.getLowerBound();
        }
        range = (Range) ranges.get(ranges.size()-1);
        // For integer nodes the upper clamp uses the last range's bound plus one, to match the
        // widened upper above.
        if (Function.extendedFunctionNode instanceof IntegerIntervalEN) {
            if (upper > range.getUpperBound()+1) {
                upper = range.getUpperBound()+1;
            }
        }
        else {
            if (upper >range.getUpperBound()){
                upper=range.getUpperBound();
            }
        }
        // These flags record whether the walk has already passed the state that holds lower and
        // the state that holds upper. Together they decide whether a state lying wholly outside
        // both bounds gets its full mass or zero.
        boolean seenLower = false;
        boolean seenUpper = false;
        for (int i = 0; i < tnormalDistribution.length; i++) {
            range = (Range)ranges.get(i);
            double tempUpperBound = 0d;

            if (Function.extendedFunctionNode instanceof IntegerIntervalEN) {
                tempUpperBound = range.getUpperBound() + 1;
            }
            else {
                tempUpperBound = range.getUpperBound();
            }
            
            boolean lowerInRange = false;
            boolean upperInRange = false;
            // A bound counts as inside a state when it lies from the state's start up to, but not
            // including, its end; for integer nodes the end is the upper bound plus one. Example:
            // states [0,4] and [5,9] with lower 2 and widened upper 7. The first state sets
            // lowerInRange and the second sets upperInRange, since 5 < 7 <= 10.
            if (Function.extendedFunctionNode instanceof IntegerIntervalEN) {
                if (lower >= range.getLowerBound()) {
                    if (lower == range.getLowerBound()) {
                        lowerInRange = true;
                    }
                    else if (lower < (range.getUpperBound()+1)) {
                        lowerInRange = true;
                    }
                }
                if (upper <= (range.getUpperBound()+1)) {
                    if (upper == (range.getUpperBound()+1)) {
                        upperInRange = true;
                    }
                    else if (upper > range.getLowerBound()) {
                        upperInRange = true;
                    }
                }
            }
            else {
                // For continuous ranges the plain upper bound is the end. A bound equal to a
                // shared edge, such as 10 between [0,10] and [10,20], sets upperInRange in the
                // first state and lowerInRange in the second.
                if (lower >= range.getLowerBound()) {
                    if (lower == range.getLowerBound()) {
                        lowerInRange = true;
                    }
                    else if (lower < range.getUpperBound()) {
                        lowerInRange = true;
                    }
                }
                if (upper <= range.getUpperBound()) {
                    if (upper == range.getUpperBound()) {
                        upperInRange = true;
                    }
                    else if (upper > range.getLowerBound()) {
                        upperInRange = true;
                    }
                }
            }

            // A state holding both bounds gets only the mass between them. A state holding lower
            // gets the mass from lower to its end, and one holding upper gets the mass from its
            // start to upper. Example with continuous states [0,10], [10,20], [20,30] and bounds 5
            // and 25: tnormal(5,10), then the middle state reaches the last branch as
            // tnormal(10,20), then tnormal(20,25).
            if (lowerInRange && upperInRange) {
                tnormalDistribution[i] = tnormal(lower,upper,mean,variance);
                seenLower = true;
                seenUpper = true;
            }
            else if (lowerInRange){
                tnormalDistribution[i] = tnormal(lower,tempUpperBound,mean,variance);
                seenLower = true;
            }
            else if (upperInRange){
                tnormalDistribution[i] = tnormal(range.getLowerBound(),upper,mean,variance);
                seenUpper = true;
            }
            else if ((!seenLower && !seenUpper) || (seenUpper)) {
                tnormalDistribution[i] = (double)0;
                seenLower = false;
            }
            else if (seenLower && !seenUpper) {
                tnormalDistribution[i] = tnormal(range.getLowerBound(),tempUpperBound,mean,variance);
            }
        }
        // The raw masses are not divided by the total mass between the bounds at this point. The
        // array is passed to the inherited checkDiscontinuityAndInterpolateNoContinuousParents,
        // and any failure there is rethrown wrapped.
        try {
            tnormalDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(
                ranges, tnormalDistribution);

        }
        catch (NPTGeneratorException e) {
            throw new NPTGeneratorException(e);
        }
        return tnormalDistribution;
    }

    /**
     * Public cstr
     * @param extendedNode the node
     * @param parents the node's parents
     * @param expressions the functional expressions
     * @throws NPTGeneratorException
     * @throws InconsistentEvidenceException
     */
    public TNormal(ExtendedNode extendedNode, List parents, String[] expressions) throws
    NPTGeneratorException, InconsistentEvidenceException {
        super(extendedNode, parents, expressions, displayName);
        // Unlike Poisson and Student in the same package, this function sets forced sampling to
        // true.
        this.setForceSampling(true);
    }

    /**
     * Calculates the probability distribution.
     * @param values DataSet
     * @throws NPTGeneratorException command-type exception in the NPTGenerator
     */
    public void calculateProbability(DataSet values) throws NPTGeneratorException {
        // Evaluates all four expressions against the current parent values and repeats the static
        // method's clamp and state walk. Each mass is written into singleColumnNPT at its state
        // index, and a running CumulativeSum of the masses written so far is kept.
        try {
          double mean = evaluateExpressionAsDouble(values, 0);
          double variance = evaluateExpressionAsDouble(values, 1);
          double lower = evaluateExpressionAsDouble(values, 2);
          double upper = evaluateExpressionAsDouble(values, 3);

      // This is the same integer widening as in the static method: upper goes up by one and the
      // mean by one half.
      if (extendedFunctionNode instanceof IntegerIntervalEN) {
        upper += 1;
        mean += .5;
      }
                  List extendedStates = extendedFunctionNode.getExtendedStates();
                  Range range = ((ExtendedState) extendedStates.get(0)).getRange();
                  if (lower <range.getLowerBound()){
                      lower=range.getLowerBound();
                  }
                  range = ((ExtendedState) extendedStates.get(extendedStates.size()-1)).getRange();
                  if (extendedFunctionNode instanceof IntegerIntervalEN) {
                      if (upper > range.getUpperBound()+1) {
                          upper = range.getUpperBound()+1;
                      }
                  }
		  else {
			  if (upper >range.getUpperBound()){
				  upper=range.getUpperBound();
			  }
		  }
                  double probabilityForValues = 0;

                  boolean seenLower = false;
                  boolean seenUpper = false;

                  // CumulativeSum restarts at the first state (i == 0) and again after each
                  // normalisation, so it holds the sum of the states written since then.
                  double CumulativeSum = 0;

          for (int i = 0; i < extendedStates.size(); i++) {
            ExtendedState es = (ExtendedState) extendedStates.get(i);
                  double tempUpperBound = 0;
            range = es.getRange();

                  boolean lowerInRange = false;
                  boolean upperInRange = false;
                  if (extendedFunctionNode instanceof IntegerIntervalEN) {
                      tempUpperBound = range.getUpperBound() + 1;
                  }
                  else {
                      tempUpperBound = range.getUpperBound();
                  }
                  
                  if (extendedFunctionNode instanceof IntegerIntervalEN) {
                      if (lower >= range.getLowerBound()) {
                          if (lower == range.getLowerBound()) {
                              lowerInRange = true;
                          }
                          else if (lower < (range.getUpperBound()+1)) {
                              lowerInRange = true;
                          }
                      }
                      if (upper <= (range.getUpperBound()+1)) {
                          if (upper == (range.getUpperBound() + 1)) {
                              upperInRange = true;
                          }
                          else if (upper > range.getLowerBound()) {
                              upperInRange = true;
                          }
                      }
                  }
                  else {
                      if (lower >= range.getLowerBound()) {
                          if (lower == range.getLowerBound()) {
                              lowerInRange = true;
                          }
                          else if (lower < range.getUpperBound()) {
                              lowerInRange = true;
                          }
                      }
                      if (upper <= range.getUpperBound()) {
                          if (upper == range.getUpperBound()) {
                              upperInRange = true;
                          }
                          else if (upper > range.getLowerBound()) {
                              upperInRange = true;
                          }
                      }
                  }

                  if (lowerInRange && upperInRange) {
                      probabilityForValues = tnormal(lower,upper,mean,variance);
                      this.setPossibleMaxOrMinVaule(probabilityForValues);
                      // Masses are assigned rather than added, so for this state any value left in
                      // singleColumnNPT from an earlier call is replaced.
                      this.singleColumnNPT[i] = probabilityForValues;
                      if (i > 0) CumulativeSum = CumulativeSum + singleColumnNPT[i];
                      else CumulativeSum = singleColumnNPT[i];
                      seenLower = true;
                      seenUpper = true;
                  }
                  else if (lowerInRange){
                      probabilityForValues = tnormal(lower,tempUpperBound,mean,variance);
                      this.setPossibleMaxOrMinVaule(probabilityForValues);
                      this.singleColumnNPT[i] = probabilityForValues;
                      if (i > 0) CumulativeSum = CumulativeSum + singleColumnNPT[i];
                      else CumulativeSum = singleColumnNPT[i];
                      seenLower = true;
                  }
                  else if (upperInRange){
                      probabilityForValues = tnormal(range.getLowerBound(),upper,mean,variance);
                      this.setPossibleMaxOrMinVaule(probabilityForValues);
                      this.singleColumnNPT[i] = probabilityForValues;
                      if (i > 0) CumulativeSum = CumulativeSum + singleColumnNPT[i];
                      else CumulativeSum = singleColumnNPT[i];
                      // normalise the column by the cumulative sum and add it to the running totals
                      for (int j = 0; j < extendedStates.size(); j++) {
                        ExtendedState NewEs = (ExtendedState) extendedStates.get(j);
                        range = NewEs.getRange();
                        if(CumulativeSum == 0)
                            singleColumnNPT[j] = singleColumnNPT[j] + CumNPTSumLast[j];
                        else
                            singleColumnNPT[j] = (singleColumnNPT[j]/CumulativeSum) + CumNPTSumLast[j];
                        CumNPTSumLast[j] = singleColumnNPT[j];
                      }
                      // Clearing the sum means the states after upper, which all get zero, start a
                      // fresh sum.
                      CumulativeSum = 0;
                      seenUpper = true;
                  }
                  else {
                      // States outside the bounds still pass through setPossibleMaxOrMinVaule and
                      // count toward CumulativeSum, so their zero entries are written explicitly.
                      if ((!seenLower && !seenUpper) || (seenUpper)) {
                          probabilityForValues = (double)0;
                          seenLower = false;
                      }
                      else if (seenLower && !seenUpper) {
                          probabilityForValues = tnormal(range.getLowerBound(),tempUpperBound,mean,variance);
                      }
                      this.setPossibleMaxOrMinVaule(probabilityForValues);
                      this.singleColumnNPT[i] = probabilityForValues;
                      if (i > 0) CumulativeSum = CumulativeSum + singleColumnNPT[i];
                      else CumulativeSum = singleColumnNPT[i];
                  }

          }
        }
        catch (Exception e){
          //catch and display exceptions, then pass them on
          e.printStackTrace(Environment.err());
          // Unlike calculateMean and the other helpers here, this method prints a failure and also
          // rethrows it as NPTGeneratorException, so the interpolation step below is skipped on
          // error.
          throw new NPTGeneratorException(e);
        }
        checkDiscontinuityAndInterpolate();
    }

    private static double tnormal(double lower, double upper,
                                   double mean, double variance){
        // A variance of zero or less gives zero mass for every state, without calling the normal
        // CDF.
        if(variance<=0) return 0;
        // Colt's Probability.normal takes the variance, not the standard deviation, and returns
        // the cumulative probability up to the given point.
        double upperProbability = Probability.normal(mean,
            variance,
            upper);
        double lowerProbability = Probability.normal(mean,
            variance,
            lower);
        // A NaN at the upper end counts as the whole mass and a NaN at the lower end as none, so
        // NaN widens the interval instead of spreading into the table.
        if (Double.isNaN(upperProbability)) {
            upperProbability = 1;
        }
        if (Double.isNaN(lowerProbability)) {
            lowerProbability = 0;
        }
        // If rounding makes the difference negative, the lower term is dropped and the full upper
        // cumulative probability is returned.
        if ((upperProbability - lowerProbability) < 0) {
            lowerProbability = 0;
        }
        return upperProbability - lowerProbability;
    }

    /** toString().
     * @return String
     */
    public String toString() {
      // Needs all four expressions to be present and prints them in the form
      // TNormal(mean,variance,lower,upper).
      return this.displayName + "(" + this.expressions[0] + "," +
              this.expressions[1] + "," + this.expressions[2] + "," +
              this.expressions[3] + ")";
    }

    /** The display name for the truncated Normal distribution.
     * @return String
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /** The parameter(s) for the truncated Normal distribution.
     * @return String[]
     */
    public String[] getParameterDisplayNames() {
        return this.parameterDisplayNames;
    }

     public void main(String[] args) {
     }

      /** Sets the bounds of the distribution from the lower and upper bound expressions.
   * @param values DataSet
   * @throws NPTGeneratorException
   * @return double[] The bounds of the distribution
   */
    public double[] setBounds(DataSet values) throws NPTGeneratorException {
      // Fills the inherited bounds array in place from expressions 2 and 3. Both evaluations
      // happen before either slot is written, so a failure leaves the array exactly as it was.
      try {
        double lower = evaluateExpressionAsDouble(values, 2);
        double upper = evaluateExpressionAsDouble(values, 3);
          bounds[0] = lower;
          bounds[1] = upper;
      }
      catch (Exception e) { //catch and display exceptions, to avoid the program dying
        e.printStackTrace(Environment.err());
      }
      return bounds;
    }

    public double[] getBounds(){
      // Returns the same array that setBounds writes into, so callers holding it see later
      // updates.
      return bounds;
    }

    /** Calculates the mean of the distribution based on the expressions given
     * previously to the class constructor in TNormal().
     * @param values DataSet
     * @throws NPTGeneratorException
     * @return double;
     */
    public double calculateMean(DataSet values) throws NPTGeneratorException {
      double mean = 0;
      try {
        // Returns the mean parameter as evaluated, with no adjustment for truncation and without
        // the half-unit shift used for integer nodes. On failure it prints the error and returns
        // 0.
        mean = evaluateExpressionAsDouble(values, 0);
      }
      catch (Exception e){ //catch and display exceptions, to avoid the program dying
        e.printStackTrace(Environment.err());
      }
      return mean;
    }

    /** Calculates the variance of the distribution based on the expressions given
       * previously to the class constructor in TNormal().
       * @param values DataSet
       * @throws NPTGeneratorException
       * @return double;
       */
      public double calculateVariance(DataSet values) throws NPTGeneratorException {
        double variance = 0;
        try {
          variance = evaluateExpressionAsDouble(values, 1);
          // A negative variance gives NaN, while a failed evaluation returns 0.
          if (variance < 0) return Double.NaN;
        }
        catch (Exception e){ //catch and display exceptions, to avoid the program dying
          e.printStackTrace(Environment.err());
        }
        return variance;
      }

      /** Calculates the mean of the distribution when respect to a particular parameter
       * @param values double[]
       * @throws NPTGeneratorException
       * @return double;
       */
      public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
          // Expects the values in parameter order, so index 0 is the mean and index 1 is the
          // variance.
          return values[0];
      }

      /** Calculates the variance of the distribution when respect to a particular parameter
           * @param values double[]
           * @throws NPTGeneratorException
           * @return double;
           */
          public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
            if (values[1] < 0) return Double.NaN;
            return values[1];
          }
}

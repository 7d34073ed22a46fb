/*
 * Turns a gamma distribution with shape Alpha and scale Beta into probabilities over a node's
 * state ranges, using GammaDistribution cdf differences. The private gamma method is shared by the
 * static list-based builder and by calculateProbability, and it reuses one GammaDistribution per
 * thread. computeForChildState instead builds a fresh distribution for each call. The mean and
 * variance come from the closed forms alpha*beta and alpha*beta^2.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.GammaDistribution;

/**
 * This class calculates the NPT for a gamma distribution.
 *
 * For a state with Lower Bound a and Upper Bound b, Shape Alpha and Scale Beta,
 * the probability is
 *
 * CDF (b, Alpha, Beta) - CDF (a, Alpha, Beta)
 *
 * Non-positive values of Alpha and Beta are treated as 0.
*/
public class Gamma extends Function {

 public static final String displayName = "Gamma";

 public static final String[] parameterDisplayNames = {"Alpha", "Beta"};

 /**
  * Each thread gets its own instance, so concurrent callers of gamma do not overwrite each other's
  * parameters between setParameters and the getCDF calls.
  */
 private static final ThreadLocal<GammaDistribution> gammaDistribution = ThreadLocal.withInitial(GammaDistribution::new);


 /**
  * Any MinervaRangeException raised while building the per-range values is wrapped as an
  * NPTGeneratorException. The array then goes through the inherited interpolation step.
  */
 public static double[] Gamma(List ranges, double alpha, double beta) throws NPTGeneratorException {

 double[] gammaDistribution = new double[ranges.size()];

 Range range;

 try {
 for (int i = 0; i < gammaDistribution.length; i++) {

 range = (Range) ranges.get(i);

 gammaDistribution[i] = gamma(range, alpha, beta);

 }
 } catch (MinervaRangeException mre) {
 throw new NPTGeneratorException(mre);
 }

 try {
 gammaDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges, gammaDistribution);
 } catch (NPTGeneratorException e) {
 throw new NPTGeneratorException(e);
 }
 return gammaDistribution;

 }
 /**
   * Creates a Gamma function from its two parameter expressions (Alpha, Beta).
   * @param extendedNode ExtendedNode
   * @param parents List
   * @param functionParams List
   * @throws NPTGeneratorException
   * @throws InconsistentEvidenceException
   * @return Gamma
   */

 public static Gamma Gamma(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {

 // The two expression strings must come first in functionParams, in the order Alpha then Beta,
 // matching parameterDisplayNames and indexes 0 and 1.
 String alpha = (String) functionParams.get(0);

 String beta = (String) functionParams.get(1);

 String[] expressions = {alpha, beta};

 return new Gamma(extendedNode, parents, expressions);

 }

 public Gamma(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {

 super(extendedNode, parents, expressions, displayName);

 setForceSampling(false);

 }


 /**
  * Adds each state's interval probability into singleColumnNPT in state order, then runs the
  * inherited interpolation step.
  */
 public void calculateProbability(DataSet values) throws NPTGeneratorException {

 try {
 double alpha = evaluateExpressionAsDouble(values, 0);

 double beta = evaluateExpressionAsDouble(values, 1);

 ExtendedState es;

 double probabilityForValues;

 List extendedStates = extendedFunctionNode.getExtendedStates();

 for (int i = 0; i < extendedStates.size(); i++) {
 es = (ExtendedState) extendedStates.get(i);
 Range range = es.getRange();

 probabilityForValues = gamma(range, alpha, beta);

 setPossibleMaxOrMinVaule(probabilityForValues);

 singleColumnNPT[i]+=probabilityForValues;
 }

 checkDiscontinuityAndInterpolate();
 } catch (Exception e) {
 e.printStackTrace(Logger.err());
 // Unlike the sibling distributions, a failure here is both printed and rethrown, and the
 // interpolation step is skipped.
 throw new NPTGeneratorException(e);
 }
 }

 public double[] evaluateParams(DataSet values) throws NPTGeneratorException {
 try {
 return new double[] { evaluateExpressionAsDouble(values, 0), evaluateExpressionAsDouble(values, 1) };
 } catch (Exception e) {
 return null;
 }
 }

 /**
  * params is [alpha, beta] from evaluateParams. A bin whose upper bound is at or below 0 gets
  * nothing, because the gamma support is non-negative. Negative bounds are raised to 0 before the
  * cdf is taken.
  */
 public double computeForChildState(double lb, double ub, double[] params, boolean isIntegerInterval) {
 double alpha = params[0];
 double beta  = params[1];
 if (alpha <= 0) alpha = 0.0;
 if (beta <= 0) beta = 0.0;
 if (ub <= 0) return 0.0;
 // A new instance is created on each call, so the thread-local one used by gamma is left
 // untouched.
 GammaDistribution dist = new GammaDistribution();
 dist.setParameters(alpha, beta);
 double scaledLb = (lb < 0) ? 0.0 : lb;
 double scaledUb = (ub < 0) ? 0.0 : ub;
 double upper = dist.getCDF(scaledUb);
 double lower = dist.getCDF(scaledLb);
 if (Double.isNaN(upper)) upper = 1.0;
 if (Double.isNaN(lower)) lower = 0.0;
 // A negative difference is clamped to 0.
 if (upper - lower < 0.0) lower = upper;
 double prob = upper - lower;
 return Double.isInfinite(prob) ? 0.0 : prob;
 }

 /**
  * Non-positive alpha and beta are replaced by 0 before the distribution is set up, matching the
  * class rule.
  */
 private static double gamma(Range range, double alpha, double beta) throws MinervaRangeException {

 double lb = range.getLowerBound();
 double ub = range.getUpperBound();

 if (alpha <= 0) {
 alpha = 0.0;
 }

 if (beta <= 0) {
 beta = 0.0;
 }

 if (ub <= 0) {
 ub = 0.0;
 }

 gammaDistribution.get().setParameters(alpha, beta);

 // The cdf is evaluated at the bounds of the range returned by MathsHelper.scaleInfinities, not at
 // the raw bounds read above.
 range = MathsHelper.scaleInfinities(range);

 double upperProbability, lowerProbability, probability;

 upperProbability = gammaDistribution.get().getCDF(range.getUpperBound());

 lowerProbability = gammaDistribution.get().getCDF(range.getLowerBound());

 if(Double.isNaN(upperProbability))
  upperProbability = 1;

 if(Double.isNaN(lowerProbability))
  lowerProbability = 0;


 // A negative cdf difference is collapsed to 0 by lifting the lower value to the upper one.
 if (upperProbability - lowerProbability < 0.0) {
 lowerProbability = upperProbability;
 }

 probability = upperProbability - lowerProbability;

 // An infinite difference is reported as 0 probability.
 if (Double.isInfinite(probability)) {
 return 0.0;
 }
 return probability;
 }

 /**
  * Returns a String version the function NAME and PARAMETERS (e.g. Gamma(2, 3)).
  * @return String
  */
 public String toString() {

 return displayName + "(" + expressions[0] + "," + expressions[1] + ")";

 }

 /**
  * Allows other Methods to reference the full function name without turning changing the value in toString().
  * @return public String
  */
 public String getDisplayName() {
 return displayName;
 }

 public String[] getParameterDisplayNames() {
 return parameterDisplayNames;
 }

 public double calculateMean(DataSet values) throws NPTGeneratorException {
 double mean=0.0;
 try {
 // Mean is alpha*beta: for alpha 2 and beta 3 it is 6. An evaluation failure is printed and leaves
 // 0.
 mean = evaluateExpressionAsDouble(values, 0)*evaluateExpressionAsDouble(values, 1);
 }
 catch(Exception e) {
 e.printStackTrace(Logger.err());
 }
 return mean;
 }


 public double calculateVariance(DataSet values) throws NPTGeneratorException {
 double variance=0.0;
 try {
 // Variance is alpha*beta^2: for alpha 2 and beta 3 it is 18.
 variance= evaluateExpressionAsDouble(values, 0)*Math.pow(evaluateExpressionAsDouble(values, 1),2);
 }
 catch(Exception e) {
 e.printStackTrace(Logger.err());
 }
 return variance;
 }

 /**
  * A negative product gives NaN, and an exact zero is replaced by 1e-12, so callers never receive
  * a zero mean.
  */
 public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
 double mean = values[0]*values[1];
 if (mean < 0) {
 return Float.NaN;
 }
 else if (mean == 0) {
 return 1e-12;
 }
 return mean;
 }

 public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
 double variance = values[0]*Math.pow(values[1],2);
 if (variance < 0) {
 return Float.NaN;
 }
 else if (variance == 0) {
 return 1e-12;
 }
 return variance;
 }
}

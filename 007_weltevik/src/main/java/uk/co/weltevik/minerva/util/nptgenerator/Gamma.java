/*
 * Turns a gamma distribution with parameters alpha and beta into one discrete probability per
 * range: the CDF at the range's upper bound minus the CDF at its lower bound. The static
 * Gamma(List, double, double) fills an array from fixed parameters. An instance built through the
 * static factory instead evaluates its two expressions against each DataSet in
 * calculateProbability and adds the results into singleColumnNPT. Both paths use the private gamma
 * helper, which resets one static GammaDistribution before each CDF lookup, and both finish with a
 * discontinuity check and interpolation. Mean and variance are alpha times beta and alpha times
 * beta squared.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Environment;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.GammaDistribution;

/**
 * 
 * Calculates the NPT for a Gamma function.
 *
 */
public class Gamma  extends Function {
    
    
    public static String displayName = "Gamma";
    
    public static String[] parameterDisplayNames =
        new String[] { "Alpha", "Beta" };
    
    /**
     * Shared by every call of gamma(). Its parameters are overwritten on each call, so a getCDF
     * result reflects only the alpha and beta set just before it.
     */
    private static GammaDistribution gammaDistribution = new GammaDistribution();
    
    /**
     * Returns one probability per Range, in list order. A range error from the helper is rethrown
     * as an NPTGeneratorException before interpolation is attempted.
     */
    public static double[] Gamma(List ranges, double alpha, double beta) throws NPTGeneratorException {
        
	// This local array hides the static distribution field inside this method; gamma() below still
	// uses the field.
	double[] gammaDistribution = new double[ranges.size()];
        
        try {
            for (int i = 0; i < gammaDistribution.length; i++) {
                Range range = (Range) ranges.get(i);
                gammaDistribution[i] = gamma(range, alpha, beta );
            }
        } catch (MinervaRangeException mre) {
            throw new NPTGeneratorException(mre);
        }
        
        try {
            gammaDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges,gammaDistribution);
            return gammaDistribution;
        } catch (NPTGeneratorException nptge) {
            throw new NPTGeneratorException(nptge);
        }
    }
    
    /**
     * Expects at least two string expressions, alpha first and then beta; any further entries are
     * ignored.
     */
    public static Gamma Gamma(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException {
        String alpha = (String) functionParams.get(0);
	String beta = (String) functionParams.get(1);
     	String[] expressions = new String[] { alpha, beta };
        return new Gamma(extendedNode, parents, expressions);
    }
    
    public Gamma(ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException {
        super(extendedNode, parents, expressions, displayName);
        setForceSampling(false);
    }
    
    /**
     * For the parent values in this DataSet, adds each state's interval probability onto the
     * matching singleColumnNPT entry, so repeated calls accumulate rather than replace.
     */
    public void calculateProbability(DataSet values) throws NPTGeneratorException {
        try {
            double alpha = evaluateExpressionAsDouble(values, 0);  
            double beta = evaluateExpressionAsDouble(values, 1); 
            
            List extendedStates = extendedFunctionNode.getExtendedStates();
            for (int i = 0; i < extendedStates.size(); i++) {
                ExtendedState es = (ExtendedState) extendedStates.get(i);
                Range range = es.getRange();
		
		double probabilityForValues = gamma(range, alpha, beta);
                setPossibleMaxOrMinVaule(probabilityForValues);
                singleColumnNPT[i] += probabilityForValues;
            }
            checkDiscontinuityAndInterpolate();
        } catch (Exception e) {
            // Any failure is printed and passed on to the caller as an NPTGeneratorException.
            e.printStackTrace(Environment.err());
            throw new NPTGeneratorException(e);
        }
    }
    
    /**
     * Alpha or beta at zero or below is clamped to zero before the distribution is configured.
     */
    private static double gamma(Range range, double alpha, double beta) throws MinervaRangeException {
	
	double lower = range.getLowerBound();
	double upper = range.getUpperBound();
	if (alpha <= 0) alpha = 0;
	if (beta <= 0) beta = 0;
	if (upper <= 0) upper = 0;
	
        // Must run before both getCDF calls, because the shared distribution may still hold
        // parameters from an earlier call.
        gammaDistribution.setParameters(alpha,beta);
        range = MathsHelper.scaleInfinities(range);
        double upperProbability = gammaDistribution.getCDF(range.getUpperBound());
        double lowerProbability = gammaDistribution.getCDF(range.getLowerBound());

        // A NaN CDF at the top counts as full mass and at the bottom as none; for example, a NaN
        // upper with a lower CDF of 0.4 gives 0.6.
        if (Double.isNaN(upperProbability)) upperProbability = 1.0;
        if (Double.isNaN(lowerProbability)) lowerProbability = 0.0;
	// If the lower CDF exceeds the upper, the lower term is dropped and the result is the upper
	// CDF alone: upper 0.7 and lower 0.9 gives 0.7 rather than -0.2. Otherwise upper 0.8 and lower
	// 0.3 gives 0.5.
	if (upperProbability - lowerProbability < 0) lowerProbability = 0.0;
        double probability = upperProbability - lowerProbability;
        //catch infinity error at this point
        String val = Double.toString(probability);
        if (val.equalsIgnoreCase("Infinity")) return 0.0;
	
        return probability;
    }
    
    public String toString() {   
        // For example, expressions "2" and "3" give "Gamma(2,3)".
        return displayName + '(' + expressions[0] + ',' + expressions[1] + ')';
    }
    
    public String getDisplayName() {
        return displayName;
    }
     
    public String[] getParameterDisplayNames() {
        return parameterDisplayNames;
    }
    
    /**
     * Calculates the mean directly from the function parameters.
     * 
     */
    public double calculateMean(DataSet values) throws NPTGeneratorException {
        
	double mean = 0.0;
        
        try {
            double alpha = evaluateExpressionAsDouble(values, 0);
            double beta = evaluateExpressionAsDouble(values, 1);
            
            // Alpha 2 and beta 3 give a mean of 6. If evaluation throws, the error is printed and
            // 0.0 is returned.
            mean = alpha * beta;
        } catch (Exception e) {
            e.printStackTrace(Environment.err());
        }
        return mean;
    }
    
    public double calculateVariance(DataSet values) throws NPTGeneratorException {
        
	double variance = 0.0;
        
        try {
            double alpha = evaluateExpressionAsDouble(values, 0);
            double beta = evaluateExpressionAsDouble(values, 1);
            
            // Alpha 2 and beta 3 give 2 * 9 = 18. Failures are printed and 0.0 is returned.
            variance = alpha * Math.pow(beta,2.0d);
        } catch (Exception e) {
            e.printStackTrace(Environment.err());
        }
        
        return variance;
    }
    
     /* returns the mean based on the supplied parameter list
     * this could be used if many functions are needed for detrmining the mean, log mean or variance
     * */
    public double calculateMeanFromParameter(double[] param) throws NPTGeneratorException {
        
	double mean = param[0] * param[1];
        // A negative product yields NaN, and an exact zero is replaced by 1e-12 so callers never
        // receive a zero mean; {2, 3} gives 6.
        if (mean < 0) return Double.NaN;
        if (mean == 0) return 0.000000000001;
        return mean;
    }
    
    /* returns the variance based on the supplied parameter list
     * this could be used if many functions are needed for detrmining the mean, log mean or variance
     * */
    public double calculateVarianceFromParameter(double[] param) throws NPTGeneratorException {
        
	// Same rules as the mean: a negative result gives NaN and zero becomes 1e-12; {2, 3} gives 18.
	double variance = param[0] * Math.pow(param[1],2);
        if (variance < 0) return Double.NaN;
        if (variance == 0.0) return 0.000000000001;
        return variance;
    }
    

}

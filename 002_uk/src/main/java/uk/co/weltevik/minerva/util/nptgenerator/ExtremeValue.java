/*
 * Turns an extreme value distribution, given by order, location and scale, into probabilities for
 * a node's state ranges, each taken as the difference of the distribution's CDF at the range's two
 * bounds. The constructor and the list-based factory keep the three parameter expressions.
 * calculateProbability evaluates them against a DataSet, adds one probability per extended state
 * into singleColumnNPT, and then smooths the column. The static list method does the same for
 * plain ranges, and computeForChildState does it for one interval using its own distribution
 * instance. Mean and variance come from Euler's constant and scale squared times pi squared over
 * six.
 */
package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.ExtremeValueDistribution;

/**
 * Probability calculations relating to the Extreme Value distribution:<br>
 * ExtremeValue(k,location,scale)<br>
 * where k &lt; 1 selects order 0 (max) and otherwise order 1 (min), with the
 * location reflected.
 */
// Thread-safe: the shared distribution object is ThreadLocal.
public class ExtremeValue extends uk.co.weltevik.minerva.util.nptgenerator.Function {

    public static final String displayName = "ExtremeValue";
    public static final String legacyDisplayName = "Extreme Value";
    
    /**
     * Parameter display names.
     */
    public static final String[] parameterDisplayNames = {"Order (0[max], 1[min])", "Location", "Scale"};
    
    /**
     * There is one distribution object per thread, so the static helper can reset order, location
     * and scale without threads sharing mutable state; computeForChildState does not use it.
     */
    private static final ThreadLocal<ExtremeValueDistribution> extremeValueDistribution =
            ThreadLocal.withInitial(ExtremeValueDistribution::new);
    
    public ExtremeValue(uk.co.weltevik.minerva.model.extendedbn.ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException{
        super(extendedNode, parents, expressions, "ExtremeValue");
        
        setForceSampling(false);
        
    }
    
    // <editor-fold defaultstate="collapsed" desc="Float,Double">
    
    public static double[] ExtremeValue(List ranges, int k, double location, double scale) throws NPTGeneratorException{
        // This local array hides the ThreadLocal field of the same name and holds one probability
        // per range, in list order.
        double[] extremeValueDistribution = new double[ranges.size()];
        for (int i=0; i<extremeValueDistribution.length; i++){
            Range range = (Range)ranges.get(i);
            extremeValueDistribution[i] = extremeValue(range,k,location,scale);
        }
        try{
            // The filled array is passed through
            // checkDiscontinuityAndInterpolateNoContinuousParents, which may return a new array; a
            // failure there is wrapped in another NPTGeneratorException.
            extremeValueDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges,extremeValueDistribution);
            return extremeValueDistribution;
        }
        catch(NPTGeneratorException e){
            throw new NPTGeneratorException(e);
        }
    }
    // </editor-fold>    
    
    // <editor-fold defaultstate="collapsed" desc="ExtendedNode">
    public static ExtremeValue ExtremeValue(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException{
        // Parameters are read by position (0 order, 1 location, 2 scale), so the list needs at
        // least three entries.
        String k = (String)functionParams.get(0);
        String location = (String)functionParams.get(1);
        String scale = (String)functionParams.get(2);
        String[] expressions = {k,location,scale};
        return new ExtremeValue(extendedNode, parents, expressions);
    }
    
    // </editor-fold>    
    
    /**
     * Calculate the probability for the extended function node of this expression.
     * @param values
     * @throws uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException
     */
    @Override
    public void calculateProbability(DataSet values) throws NPTGeneratorException{
        try{
            // The cast truncates toward zero: an order of 0.9 becomes 0 (max), while 1.5 becomes 1
            // (min).
            int k = (int)evaluateExpressionAsDouble(values,0);
            double location = evaluateExpressionAsDouble(values,1);
            double scale = evaluateExpressionAsDouble(values,2);
            List extendedStates = extendedFunctionNode.getExtendedStates();
            for (int i=0; i<extendedStates.size(); i++){
                ExtendedState es = (ExtendedState)extendedStates.get(i);
                Range range = es.getRange();
                double probabilityForValues = extremeValue(range,k,location,scale);
                setPossibleMaxOrMinVaule(probabilityForValues);
                // The probability is added to the existing column entry rather than written over
                // it, so repeated calls accumulate.
                singleColumnNPT[i] += probabilityForValues;        
            }
        }
        catch(Exception e){
            e.printStackTrace(Logger.err());
        }
        // Exceptions above are only logged, and smoothing still runs on whatever has accumulated
        // so far.
        checkDiscontinuityAndInterpolate();
    }
    
    /**
     * An override of the super method to return the params as a double array.
     * 
     */
    @Override
    public double[] evaluateParams(DataSet values) throws NPTGeneratorException {
        // Any evaluation failure returns null instead of throwing, so callers have to check for
        // null.
        try {
            return new double[] {evaluateExpressionAsDouble(values, 0),
            		evaluateExpressionAsDouble(values, 1),
            		evaluateExpressionAsDouble(values, 2)};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Particle engine entry point: CDF difference for the extreme value
     * distribution with the resolved order/location/scale. Thread-safe (a fresh
     * distribution instance is used per call).
     */
    @Override
    public double computeForChildState(double lb, double ub, double[] params, boolean isIntegerInterval) {
        int k = (int) params[0];
        double location = params[1];
        double scale = params[2];

        // A scale below 1e-38, which includes zero and negative values, gives zero probability
        // before any distribution is built.
        if (scale < 1e-38) {
			return 0d;
		}

        // Orders below 1 map to order 0; all others map to order 1 with the location negated, e.g.
        // k=2 and location 5 become order 1 and location -5.
        if (k < 1) {
            k = 0;
        } else {
            k = 1;
            location = -location;
        }
        ExtremeValueDistribution dist = new ExtremeValueDistribution();
        dist.setOrder(k);
        dist.setLocation(location);
        dist.setScale(scale);
        // The bounds are used as given: infinities are not scaled here, and isIntegerInterval is
        // ignored.
        double p1 = dist.getCDF(lb);
        double p2 = dist.getCDF(ub);

        // When the CDF returns NaN, the lower bound counts as 0 and the upper bound as 1.
        if (Double.isNaN(p1)) {
            p1 = 0d;
        }
        if (Double.isNaN(p2)) {
            p2 = 1d;
        }
        // The absolute difference is taken, so the result does not depend on which CDF is larger,
        // e.g. 0.2 and 0.7 give 0.5.
        double prob = p1 - p2;
        if (prob < 0) {
			prob = -prob;
		}
        return prob;
    }
    
    private static double extremeValue(Range range, int k, double location, double scale){
        if (scale < 1e-38) {
			return 0d;
		}
        
        if (k < 1){
            k = 0;
        }
        else {
            k = 1;
            location = -location;
        }
        
        extremeValueDistribution.get().setOrder(k);
        extremeValueDistribution.get().setLocation(location);
        extremeValueDistribution.get().setScale(scale);
        double lower = 0d;
        double upper = 0d;
        try {
			// If scaling the infinite bounds throws, both bounds stay 0 and the interval shrinks
			// to a single point.
			lower = uk.co.weltevik.minerva.util.helpers.MathsHelper.scaleInfinities(range).getLowerBound();
			upper = uk.co.weltevik.minerva.util.helpers.MathsHelper.scaleInfinities(range).getUpperBound();
        } catch (Exception e) {
		}
        double upperProbability = extremeValueDistribution.get().getCDF(upper);
        double lowerProbability = extremeValueDistribution.get().getCDF(lower);
        
        if (Double.isNaN(upperProbability)){
            upperProbability = 1d;
        }
        if (Double.isNaN(lowerProbability)){
            lowerProbability = 0d;
        }
        
        double probability = upperProbability - lowerProbability;
        if (probability < 0){
            probability = -probability;
        }
        return probability;
    }
    
    @Override
    public String toString(){
        // This requires at least three expressions and echoes them in parameter order.
        return "ExtremeValue(" + expressions[0] + "," + expressions[1] + "," + expressions[2] + ")";
    }
    
    @Override
    public double calculateMean(DataSet values) throws NPTGeneratorException{
        double mean = 0d;
        try{
            int k = (int)evaluateExpressionAsDouble(values,0);
            double location = evaluateExpressionAsDouble(values,1);
            double scale = evaluateExpressionAsDouble(values,2);
            if (scale < 1e-38) {
                // A scale that is too small gives NaN; an evaluation failure is logged and the
                // initial 0 is returned.
                return Double.NaN;
            }
            
            if (k < 1){
                k = 0;
            }
            else {
                k = 1;
            }
            
            if (k==0){
                // For order 0 the mean is location plus scale times Euler's constant, e.g.
                // location 2 and scale 1 give about 2.577; order 1 negates both terms.
                double eulerConstant = 0.5772156649015329d;
                mean = location+scale*eulerConstant;
            }
            else{
                double eulerConstant = 0.5772156649015329d;
                mean = -location-scale*eulerConstant;
            }
        }
        catch(Exception e){
            e.printStackTrace(Logger.err());
        }
        return mean;
    }

    @Override
    public double calculateVariance(DataSet values) throws NPTGeneratorException{
        double variance = 0d;
        try{
            int k = (int)evaluateExpressionAsDouble(values,0);
            double location = evaluateExpressionAsDouble(values,1);
            double scale = evaluateExpressionAsDouble(values,2);
            if (scale < 1e-38) {
                return Double.NaN;
            }
            
            if (k < 1){
                k = 0;
            }
            else {
                k = 1;
            }
            
            // Only scale affects the result, e.g. scale 1 gives π²/6 ≈ 1.645; order and location
            // are evaluated but not used.
            variance = Math.pow(scale,2)*Math.pow(Math.PI,2)/6;
        }
        catch(Exception e){
            e.printStackTrace(Logger.err());
        }
        return variance;
    }
    
    @Override
    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
        double k = values[0];
        double location = values[1];
        double scale = values[2];
        
        double mean = 0d;
        // The raw k is compared with 0 exactly, with no truncation or scale check, so any other
        // value, such as 0.5, takes the second branch.
        if (k==0){
            double eulerConstant = 0.5772156649015329d;
            mean = location+scale*eulerConstant;
        }
        else{
            double eulerConstant = 0.5772156649015329d;
            mean = -location-scale*eulerConstant;
        }
        return mean;
    }
    
    @Override
    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
        double k = values[0];
        double location = values[1];
        double scale = values[2];
        
        double variance = 0d;
        
        // This uses the same scale-only formula as calculateVariance but does not check for a tiny
        // or negative scale.
        variance = Math.pow(scale,2)*Math.pow(Math.PI,2)/6;
        
        return variance;
    }
    
    @Override
    public String getDisplayName(){
        return displayName;
    }
    
    @Override
    public String[] getParameterDisplayNames(){
        return parameterDisplayNames;
    }    
}

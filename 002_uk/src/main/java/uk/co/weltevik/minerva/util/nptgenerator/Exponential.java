package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.List;

import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.MinervaRangeException;
import uk.co.weltevik.minerva.util.model.Range;
import uk.co.weltevik.minerva.util.nptgenerator.distributions.ExponentialDistribution;

/**
 * Probability calculations relating to the exponential distribution:<br>
 * Exponential(r)<br>
 * where:<br>
 * r = rate which is the inverse of the mean (=1/mean)
 */
// Thread-safe: the shared distribution object is ThreadLocal.
public class Exponential extends uk.co.weltevik.minerva.util.nptgenerator.Function {

    
    public static final String displayName = "Exponential";
    
    /**
     * Parameter display names.
     */
    public static final String[] parameterDisplayNames = {"Rate"};
    
    /**
     * Each thread gets its own distribution instance, because exponential() sets the rate and then
     * reads two CDF values as separate steps on the shared object.
     */
    private static final ThreadLocal<ExponentialDistribution> exponentialDistribution =
            ThreadLocal.withInitial(ExponentialDistribution::new);
    
    /**
     * Sampling is switched off, so this node's table is filled from the CDF differences computed
     * by calculateProbability.
     */
    public Exponential(uk.co.weltevik.minerva.model.extendedbn.ExtendedNode extendedNode, List parents, String[] expressions) throws NPTGeneratorException, InconsistentEvidenceException{
        super(extendedNode, parents, expressions, "Exponential");
        
        setForceSampling(false);
        
    }
    
    // <editor-fold defaultstate="collapsed" desc="Float,Double">
    
    public static double[] Exponential(List ranges, double rate) throws MinervaRangeException, NPTGeneratorException{
        // Holds one probability per range, in the same order as the ranges list.
        double[] exponentialDistribution = new double[ranges.size()];
        List scaledInfinitiesRanges = new ArrayList();
        
        for (int i=0; i < ranges.size(); i++){
            Range r = (Range)ranges.get(i);
            // Infinite bounds are swapped for finite values first, so that getCDF receives numbers
            // it can evaluate.
            Range scaledRange = uk.co.weltevik.minerva.util.helpers.MathsHelper.scaleInfinities(r);
            scaledInfinitiesRanges.add(scaledRange);
        }
        
        for (int i=0; i<exponentialDistribution.length; i++){
            Range range = (Range)scaledInfinitiesRanges.get(i);
            double upper = range.getUpperBound();
            double lower = range.getLowerBound();
            // For an integer interval node, add 1 to the upper bound of each range
            if (Function.currentFunctionNode.get() instanceof IntegerIntervalEN){
                upper = upper+1;
            } 
            exponentialDistribution[i] = exponential(lower,upper, rate);
        }
        try{
            // The interpolation is given the original ranges, not the scaled ones.
            exponentialDistribution = checkDiscontinuityAndInterpolateNoContinuousParents(ranges,exponentialDistribution);
            return exponentialDistribution;
        }
        catch(NPTGeneratorException e){
            throw new NPTGeneratorException(e);
        }
    }
    // </editor-fold>    
        
    // <editor-fold defaultstate="collapsed" desc="ExtendedNode">
    public static Exponential Exponential(ExtendedNode extendedNode, List parents, List functionParams) throws NPTGeneratorException, InconsistentEvidenceException{
        // Only the first parameter string, the rate, is read; any further entries are ignored.
        String rate = (String)functionParams.get(0);
        String[] expressions = {rate};
        return new Exponential(extendedNode, parents, expressions);
    }
    
    // </editor-fold>    
    
    /**
     * Calculate the probability for the extended function node of this expression.
     * @param values
     * @throws uk.co.weltevik.minerva.util.nptgenerator.NPTGeneratorException
     */
    @Override
    public void calculateProbability(DataSet values) throws NPTGeneratorException{
        // Any failure is logged and then passed on as an NPTGeneratorException.
        try{
            double rate = evaluateExpressionAsDouble(values,0);
            List extendedStates = extendedFunctionNode.getExtendedStates();
            for (int i=0; i<extendedStates.size(); i++){
                ExtendedState es = (ExtendedState)extendedStates.get(i);
                Range range = es.getRange();
                double upper = range.getUpperBound();
                double lower = range.getLowerBound();
                // For an integer interval node, add 1 to the upper bound of each range
                if (Function.currentFunctionNode.get() instanceof IntegerIntervalEN){
                    upper = upper+1;
                }
                double probabilityForValues = exponential(lower,upper, rate);
                setPossibleMaxOrMinVaule(probabilityForValues);
                // The value is added, not assigned, so contributions from several parent
                // combinations add up in the same cell.
                singleColumnNPT[i] += probabilityForValues;        
            }
            checkDiscontinuityAndInterpolate();
        }
        catch(Exception e){
            e.printStackTrace(Logger.err());
            throw new NPTGeneratorException(e);
        }
    }
    
    /**
     * An override of the super method to return the rate as a double array.
     */
    @Override
    public double[] evaluateParams(DataSet values) throws NPTGeneratorException {
        try {
            return new double[] {evaluateExpressionAsDouble(values,0)};
        } catch (Exception e) {
            // Returning null, rather than throwing, is how a caller learns that the rate
            // expression could not be evaluated.
            return null;
        }
    }

    /**
     * Particle engine entry point: CDF difference for the exponential
     * distribution with the resolved rate. Holds no per-call state, so it is
     * thread-safe (a fresh distribution instance is used per call).
     */
    @Override
    public double computeForChildState(double lb, double ub, double[] params, boolean isIntegerInterval) {
        double rate = params[0];
        double lo = lb;
        double hi = ub;
        // retain the integer-interval (+1) semantics used elsewhere
        if (isIntegerInterval) {
            hi = hi + 1;
        }
        // Lower bounds below 1e-38, including negative ones, are clamped to 0, where the
        // exponential CDF starts.
        if (lo < 1e-38) {
            lo = 0;
        }
        // A range that lies entirely below zero carries no probability mass.
        if (hi < 0) {
            return 0d;
        }
        // A rate of zero or less gives probability 0 for every state.
        if (rate <= 0) {
            return 0d;
        }
        ExponentialDistribution dist = new ExponentialDistribution();
        dist.setRate(rate);
        double upper = dist.getCDF(hi);
        double lower = dist.getCDF(lo);
        if (Double.isNaN(upper)) {
            upper = 1d;
        }
        if (Double.isNaN(lower)) {
            lower = 0d;
        }
        // If the difference would be negative, it is clamped to zero, so the
        // result is never negative.
        if ((upper - lower) < 0) {
            lower = upper;
        }
        double prob = upper - lower;
        if (Double.isInfinite(prob)) {
            return 0d;
        }
        return prob;
    }
    
    /**
     * The shared version of computeForChildState, using the per-thread distribution. It returns
     * F(upper) - F(lower) for rate > 0 and 0 otherwise. Example: with rate 1 on [0,1], the result
     * is 1 - e^-1 ≈ 0.632.
     */
    private static double exponential(double lower, double upper, double rate){
        if (rate <= 0) {
			return 0d;
		}
        
        if (lower < 1e-38) {
			lower = 0;
		}
        if (upper < 0){
            return 0d;
        }
        exponentialDistribution.get().setRate(rate);
        double upperProbability = exponentialDistribution.get().getCDF(upper);
        double lowerProbability = exponentialDistribution.get().getCDF(lower);
        // guard against NaN results from getCDF()
        if (Double.isNaN(upperProbability)){
            // A NaN upper CDF is taken to be the whole mass, and a NaN lower CDF to be none.
            upperProbability = 1d;
        }
        if (Double.isNaN(lowerProbability)){
            lowerProbability = 0d;
        }
        if ((upperProbability - lowerProbability) < 0){
            lowerProbability = upperProbability; 
        }                            
            
        double probability = 0d;
        probability = upperProbability - lowerProbability;
        if (Double.isInfinite(probability)){
            return 0d;
        }
        return probability;
    }
    
    @Override
    public String toString(){
        return "Exponential(" + expressions[0] + ")";
    }
    
    @Override
    public double calculateMean(DataSet values) throws NPTGeneratorException{
        double mean = 0d;
        try{
            // Mean is 1/rate. A zero rate gives Infinity, not an exception.
            mean = 1d/evaluateExpressionAsDouble(values,0);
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
            // Variance is 1/rate²; for example, a rate of 2 gives 0.25.
            variance = 1d/Math.pow(evaluateExpressionAsDouble(values,0), 2);
        }
        catch(Exception e){
            e.printStackTrace(Logger.err());
        }
        return variance;
    }
    
    @Override
    public double calculateMeanFromParameter(double[] values) throws NPTGeneratorException {
        // supplied params may not be > 0
        if (values[0] <= 0) {
            // This writes back into the caller's array, so later users of values[0] also see
            // 1e-38. A rate of zero or less therefore gives a mean of 1e38.
            values[0] = 1e-38;
        }
        
        double mean = 1d/values[0];
        
        if (mean < 0){
            return Double.NaN; 
        }
        
        if(values[0] == 0)
            return 1e12;
        
        return mean;
    }
    
    @Override
    public double calculateVarianceFromParameter(double[] values) throws NPTGeneratorException {
        double variance = 1d/Math.pow(values[0], 2);
        if (variance < 0){
            return Double.NaN; 
        }
        // avoid an infinite variance for a zero rate
        if(values[0] == 0)
            return 1e-9;
        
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

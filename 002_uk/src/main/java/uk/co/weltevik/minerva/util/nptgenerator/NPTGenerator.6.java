package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.List;
import uk.co.weltevik.minerva.model.Model;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.IntegerIntervalEN;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.model.Progressable;

/**
 * Works on one function node at a time: functionNode, its network ebn and the Function objects in
 * functions. ebn must be set before any ExtendedNodeFunction is converted, while model may be
 * null.
 */
public class NPTGenerator implements Progressable {
	ExtendedNode functionNode;
	Function [] functions;
 	private ExtendedBN ebn = null;
	private Model model;


	/**
	 * Returns the parent values at which the function node is evaluated. A ContinuousEN parent
	 * gives evenly spaced points, a DiscreteRealEN parent gives its state values, and any other
	 * parent gives a single 0.0. Expects lower not greater than upper; equal bounds give just the
	 * two bound entries.
	 */
	private double[] generateValuesBetweenParentBounds(double lower, double upper, ExtendedNode parent) {
		int initialSubIntervals = 10;
		boolean nonLinearFunction = false;

		double discreteValues[] = new double[1];

		//first scale up any infinite bounds to get a more manageable number for maths & distribution calculations
		if (Double.isInfinite(lower)) {
			lower = MathsHelper.scaleInfinities(lower);
		}

		if (Double.isInfinite(upper)) {
			upper = MathsHelper.scaleInfinities(upper);
		}

		if (parent instanceof ContinuousEN) {//parent is continuous
			// This casts functionNode, not the parent, so a continuous parent requires the
			// function node to be a ContinuousEN.
			nonLinearFunction = ((ContinuousEN) functionNode).checkExpressionToDetectNonLinearFunction();
			// Ten times finer spacing is used only for non-linear expressions with back-propagated
			// evidence, and never for ranked parents.
			if (nonLinearFunction && functionNode.backPropagatedEvidence && !(parent instanceof RankedEN)) {
				initialSubIntervals = 100;
			}
			double value = lower;
			double increment = (upper - lower) / initialSubIntervals;
			// Integer-interval parents never step by less than 1. For example, bounds 0 and 5 give
			// 0.5, which is raised to 1, so the values are 0, 5, 1, 2, 3, 4.
			if (increment < 1 && parent instanceof IntegerIntervalEN) {
				increment = 1;
			}
			// The list is not sorted: lower and upper come first, then the optional zero, then the
			// interior points in ascending order. With bounds 0 and 10 and 10 sub-intervals it
			// holds 0, 10, 1, 2, ..., 9.
			List values = new ArrayList();
			values.add(new Double(lower));
			values.add(new Double(upper));

			//for non-linear functions also add a point at zero when the range spans it
			if (lower < 0 && upper > 0 && ((ContinuousEN) functionNode).checkExpressionToDetectNonLinearFunction()) {
				values.add(new Double(0.0));
			}

			// Both sides are rounded to 16 decimals, so the loop ends once the running value
			// reaches upper after rounding. Only points strictly between the bounds are kept,
			// since the bounds were already added.
			while (MathsHelper.roundDouble(value, 16) < MathsHelper.roundDouble(upper, 16)) {
				value += increment;
				if (value < upper && value > lower) {
					values.add(new Double(value));
				}
			}

			discreteValues = new double[values.size()];
			for (int y = 0; y < values.size(); y++) {
				double value2 = ((Double)(values.get(y))).doubleValue();
				discreteValues[y] = value2;
			}

		}

		// This branch runs after the continuous one, so for a parent matching both it replaces
		// anything built above. The infinity scaling has no effect here.
		if (parent instanceof DiscreteRealEN) {//parent is DiscreteReal


			discreteValues = new double[parent.getExtendedStates().size()];
			for (int y=0; y<parent.getExtendedStates().size(); y++) {
				ExtendedState estate = ((ExtendedState)parent.getExtendedStates().get(y));
				// Each state label must parse as a number, otherwise a NumberFormatException
				// leaves this method.
				Double value = new Double(estate.toString()).doubleValue();
				discreteValues[y] = value;
			}
		}

		return discreteValues;
	}

	 /** Converts an ExtendedNodeFunction into a Function object.
     */
    private Function convertExtendedNodeFunctionToFunction(ExtendedNodeFunction enf) {

        // Any exception here, including a null ebn, a non-String parameter or a failing
        // constructor, is logged and makes the method return null.
        try {
            List paramsList = enf.getParameters();
            String[] stringlist = new String[paramsList.size()];
            for (int i = 0; i < paramsList.size(); i++) {
            	String param =(String)paramsList.get(i);
                stringlist[i] = param;
            }


            List parents = ebn.getParentNodes(functionNode);
            String functionType  = enf.getName();
            // The Arithmetic instance is built for every name and is returned when the name
            // matches none of the cases below. Because it is built first, an exception from its
            // constructor yields null whatever the name.
            Function f = new Arithmetic(functionNode, parents, stringlist);

            // Names are matched exactly and case-sensitively.
            if(functionType.equals("Arithmetic")){


            	return f;
			}else if  (functionType.equals("Log Normal")){
				f = new LogNormal(functionNode, parents, stringlist);
				return f;
			}else if (functionType.equals("TNormal")){
				f= new TNormal(functionNode, parents, stringlist);
				return f;
			}else if (functionType.equals("Normal")){
				f = new Normal(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("BetaPert")){
				f = new BetaPert(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Beta")){
				f = new Beta(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Negative Binomial")){
				f = new NegativeBinomial(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Binomial")){
				f = new Binomial(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Chi Squared")){
				f = new ChiSquared(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Exponential")){
				f = new Exponential(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Extreme Value")){
				f = new ExtremeValue(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Gamma")){
				f = new Gamma(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Geometric")){
				f = new Geometric(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Hypergeometric")){
				// This case has no return of its own; it reaches the final return with the same
				// result.
				f =  new Hypergeometric(functionNode, parents, stringlist);
			}
			else if (functionType.equals("Logistic")) {
				f = new Logistic(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Poisson")){
				f = new Poisson(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Student")){
				f = new Student(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Triangle")){
				f = new Triangle(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Uniform")){
				f = new Uniform(functionNode, parents, stringlist);
				return f;
			}
			else if (functionType.equals("Weibull")){
				f = new Weibull(functionNode, parents, stringlist);
				return f;
			}

            return f;

        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }

        return null;
    }

    /** Calculates the summary statistics for a function and a set of parameter values.
     *
     * @param i index of the function in functions
     * @return A List containing, respectively: the Function object, Expectation, Variance, Lower Bound, Upper Bound
     */
	private List calculateStatistics(int i, double valueParam1, double valueParam2,
            double valueParam3, double valueParam4) {
        // Bounds stay 0.0 for types that set none, so a zero bound cannot be told apart from an
        // unbounded function.
        double Expectation = 0.0;
        double Variance = 0.0;
        double LowerBound = 0.0;
        double UpperBound = 0.0;
        List statistics = new ArrayList();

        try {
        	// An index outside functions throws inside the try, so the caller then gets an empty
        	// list. A null entry matches no branch and gives null followed by four zeros.
        	Function f = functions[i];

            // The first matching instanceof wins, so a subclass tested after its superclass would
            // get the superclass's parameter layout.
            if (f instanceof Normal) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Arithmetic) {
            	double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Uniform) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam1;
                UpperBound = valueParam2;
            } else if (f instanceof Beta) {
                double[] parameterSet = new double[4];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                parameterSet[3] = valueParam4;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam3;
                UpperBound = valueParam4;
            } else if (f instanceof BetaPert) {
                double[] parameterSet = new double[4];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                parameterSet[3] = valueParam4;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam3;
                UpperBound = valueParam4;
            } else if (f instanceof Binomial) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = 0;
                UpperBound = valueParam1;
            } else if (f instanceof ChiSquared) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Exponential) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Gamma) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Geometric) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof ExtremeValue) {
                double[] parameterSet = new double[3];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Hypergeometric) {
                double[] parameterSet = new double[3];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = 0;
                UpperBound = valueParam3;
            } else if (f instanceof LogNormal) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Logistic) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof NegativeBinomial) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            }  else if (f instanceof Poisson) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof TNormal) {
                double[] parameterSet = new double[4];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                parameterSet[3] = valueParam4;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam3;
                UpperBound = valueParam4;
            } else if (f instanceof Student) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Triangle) {
                double[] parameterSet = new double[3];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam1;
                UpperBound = valueParam2;
            } else if (f instanceof Weibull) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            }

        // All five entries are added together after the calculations, so the list holds either
        // five entries or, after an exception, none.
        statistics.add(f);
        statistics.add(new Double(Expectation));
        statistics.add(new Double(Variance));
        statistics.add(new Double(LowerBound));
        statistics.add(new Double(UpperBound));
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
        return statistics;}

    /** Same as the other calculateStatistics but from an ExtendedNodeFunction instead of an index.
     *
     * @param enf ExtendedNodeFunction
     */
	private List calculateStatistics(ExtendedNodeFunction enf, double valueParam1, double valueParam2,
            double valueParam3, double valueParam4) {
        double Expectation = 0.0;
        double Variance = 0.0;
        double LowerBound = 0.0;
        double UpperBound = 0.0;
        List statistics = new ArrayList();

        try {
        	// A failed conversion returns null, which matches no branch, so the result is null
        	// followed by four zeros rather than an empty list.
        	Function f = convertExtendedNodeFunctionToFunction(enf);
            if (f instanceof Normal) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Arithmetic) {
            	double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Uniform) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam1;
                UpperBound = valueParam2;
            } else if (f instanceof Beta) {
                double[] parameterSet = new double[4];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                parameterSet[3] = valueParam4;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam3;
                UpperBound = valueParam4;
            } else if (f instanceof BetaPert) {
                double[] parameterSet = new double[4];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                parameterSet[3] = valueParam4;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam3;
                UpperBound = valueParam4;
            } else if (f instanceof Binomial) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = 0;
                UpperBound = valueParam1;
            } else if (f instanceof ChiSquared) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Exponential) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Gamma) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Geometric) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof ExtremeValue) {
                double[] parameterSet = new double[3];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Hypergeometric) {
                double[] parameterSet = new double[3];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = 0;
                UpperBound = valueParam3;
            } else if (f instanceof LogNormal) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Logistic) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof NegativeBinomial) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            }  else if (f instanceof Poisson) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof TNormal) {
                double[] parameterSet = new double[4];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                parameterSet[3] = valueParam4;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam3;
                UpperBound = valueParam4;
            } else if (f instanceof Student) {
                double[] parameterSet = new double[1];
                parameterSet[0] = valueParam1;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            } else if (f instanceof Triangle) {
                double[] parameterSet = new double[3];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                parameterSet[2] = valueParam3;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
                LowerBound = valueParam1;
                UpperBound = valueParam2;
            } else if (f instanceof Weibull) {
                double[] parameterSet = new double[2];
                parameterSet[0] = valueParam1;
                parameterSet[1] = valueParam2;
                Expectation = f.calculateMeanFromParameter(parameterSet);
                Variance = f.calculateVarianceFromParameter(parameterSet);
            }

        statistics.add(f);
        statistics.add(new Double(Expectation));
        statistics.add(new Double(Variance));
        statistics.add(new Double(LowerBound));
        statistics.add(new Double(UpperBound));
        } catch (Exception e) {
            e.printStackTrace(Logger.err());
        }
        return statistics;
    }

   /**
    * Picks how many standard deviations the function's range is assumed to span. Later rules
    * override earlier ones, so the last matching rule decides.
    */
   private int getStandardDeviations(ContinuousEN node, Function f){
	boolean backPropagatedEvidence      = (node.backPropagatedEvidence);
    boolean longTail         	        = (f.isCurrentFunctionTypeLongTail());
    boolean extremeTail         	    = (f.isCurrentFunctionTypeExtremeTail());
    boolean zeroBounded             	= (f.isCurrentFunctionZeroBounded());
    boolean isDiscrete              	= (f.isCurrentFunctionTypeDiscrete());
    double nodeEntropyTarget= node.getEntropyConvergenceThreshold();
    // A threshold of -1 means the node has no value of its own and the model's tolerance is used;
    // without a model the default 0.001 applies.
    if (node.getEntropyConvergenceThreshold() == -1) {
        try {
        	nodeEntropyTarget   = model.getSimulationEntropyConvergenceTolerance();
        } catch (NullPointerException e) { //in case there is no model available
        	nodeEntropyTarget =  0.001;
        }
    }

    int numberofStandardDeviations =0;
    // The parent count is taken from functionNode, not from the node argument.
    int numberNumericalParents = getNumericalParentNodeCount(functionNode);
    if (backPropagatedEvidence) {numberofStandardDeviations = 6;}
    else if (numberNumericalParents>1){numberofStandardDeviations = 4;}
    else {numberofStandardDeviations = 6;}
    if (longTail) numberofStandardDeviations = 8;
    // A zero-bounded discrete function overrides the extreme-tail setting: it gets 10, not 20,
    // unless the entropy rule below applies.
    if(extremeTail) numberofStandardDeviations = 20;
    if (zeroBounded && isDiscrete) {numberofStandardDeviations = 10;}
    // With no model, the 0.001 default satisfies this rule, so zero-bounded discrete functions get
    // 20. For example, a threshold of 0.05 gives 20 and a threshold of 0.5 gives 10.
    if (nodeEntropyTarget <=0.1 && zeroBounded && isDiscrete) {numberofStandardDeviations = 20;}
	return numberofStandardDeviations;
    }
}

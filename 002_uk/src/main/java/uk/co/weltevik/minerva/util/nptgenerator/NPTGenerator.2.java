package uk.co.weltevik.minerva.util.nptgenerator;

import java.util.ArrayList;
import java.util.List;
import uk.co.weltevik.minerva.model.extendedbn.ContinuousEN;
import uk.co.weltevik.minerva.model.extendedbn.DiscreteRealEN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBN;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedBNException;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNode;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedState;
import uk.co.weltevik.minerva.model.extendedbn.ExtendedStateException;
import uk.co.weltevik.minerva.model.extendedbn.InconsistentEvidenceException;
import uk.co.weltevik.minerva.model.extendedbn.RankedEN;
import uk.co.weltevik.minerva.model.scenario.Observation;
import uk.co.weltevik.minerva.model.scenario.Scenario;
import uk.co.weltevik.minerva.util.Logger;
import uk.co.weltevik.minerva.util.helpers.MathsHelper;
import uk.co.weltevik.minerva.util.io.JOptionMessageHandler;
import uk.co.weltevik.minerva.util.model.DataPoint;
import uk.co.weltevik.minerva.util.model.DataSet;
import uk.co.weltevik.minerva.util.model.Progressable;
import uk.co.weltevik.minerva.util.model.StringDataPoint;
import uk.co.weltevik.minerva.util.nptgenerator.complex.ExtendedString;

public class NPTGenerator implements Progressable
{
    ExtendedNode functionNode;
    List parentNodes;
    int noOfParentsStateCombinations;
    Function[] functions;
    double[][] npt = null;
    private boolean canContinueFromError = false;
    List parentStateConfigurations = new ArrayList();
    protected int lengthOfProgressableTask = -1;
    protected int progress = 0;
    protected boolean progressableTaskDone = false;
    protected boolean terminateProgressableTask = false;
    private ExtendedBN ebn = null;
    private Scenario scenario;

    private List parentCombinationSampless = new ArrayList();


    private void storeNPTtoNode(boolean imitateNewEvidence)
        throws NPTGeneratorException, InconsistentEvidenceException
    {
        this.resetUDNPT();
        try
        {
            // The returned sum is checked before storing. A table whose entries sum to zero is
            // never written to the node.
            double sum = MathsHelper.normaliseMatrix(this.npt);
            boolean simulationNode = false;

            if (this.functionNode instanceof ContinuousEN)
            {
                ContinuousEN enode = (ContinuousEN)this.functionNode;
                if (enode.isSimulationNode())
                {
                    simulationNode = true;
                }
            }
            if (sum == 0.0D)
            {
                // Zero sums are acted on only for simulation nodes. Other nodes keep their
                // previous NPT.
                if (simulationNode)
                {
                    // Only the first failure on a node that is not a convolution node shows the
                    // dialog and throws. Later failures just mark the node for recalculation.
                    if(!this.functionNode.nptGenerationFailed && !this.functionNode.convolutionNode)
                    {
                        JOptionMessageHandler jOptionHandler = new JOptionMessageHandler();
                        String message = "The entire node probability table for the Bayesian network:\n\n" + this.ebn.getName() + "\n\n  and node: \n\n" + this.functionNode + " " + this.functionNode.getConnNodeId() + "\n\n has sum zero probability. This might mean there is an inconsistency in your model.\n\nOr it may mean that the parameters set on an expression are invalid. \nE.g. Normal(1, 0) [Normal cannot have zero variance].";
                        jOptionHandler.showMessageDialog(Logger.getTopLevelComponent(), JOptionMessageHandler.wrapHTMLMessage(message, 400), "Zero probabilities in node probability table", 0);
                        throw new NPTGeneratorException(message);
                    }
                    
                    this.functionNode.nptGenerationFailed = true;
                    this.functionNode.setNptReCalcRequired(true);
                }
            }
            else
            {
                // Storing a table clears the failure flag, so a later zero sum reports again.
                this.functionNode.setNPT(this.npt, this.parentNodes, imitateNewEvidence);
                this.functionNode.nptGenerationFailed = false;
                this.functionNode.setNptReCalcRequired(false);
            }
        }
        catch (ExtendedBNException e) {}
    }

    /**
     * Builds one data point per parent, in parent order, for a single parent combination.
     */
    private DataSet getDatasetFromSamplingObjects(List listOfSamplingObjects, int[] digitsCombination, List parents)
    {
        List dataPoints = new ArrayList();
        DataSet ds = new DataSet();
        ds.setDataPoints(dataPoints);
        for (int i = 0; i < digitsCombination.length; i++)
        {
            boolean doubleValue = true;
            String nextStringValue = null;
            ExtendedNode parent = (ExtendedNode)parents.get(i);
            DataPoint dp = null;

            Object values = listOfSamplingObjects.get(i);
            if ((values instanceof double[]))
            {
                double[] tempVals = (double[])values;
                double nextValue = 0.0D;
                // An index past the end of the samples leaves the value at 0.0.
                try
                {
                    nextValue = tempVals[digitsCombination[i]];
                }
                catch (ArrayIndexOutOfBoundsException e) {
	    		}
                doubleValue = true;
                nextStringValue = null;

                dp = new DataPoint(parent.getConnNodeId(), nextValue, -1);
            }
            else
            {
                String[] stringVals = (String[])values;
                try
                {
                    nextStringValue = stringVals[0];
                }
                catch (Exception np)
                {
                    np.printStackTrace(Logger.err());
                }
                // A non-empty string array becomes one alias point holding all the strings. An
                // empty array gives a StringDataPoint whose value stays null.
                if (stringVals.length > 0)
                {
                    dp = new StringAliasDataPoint(parent.getConnNodeId(), -1, new ExtendedString(stringVals));
                }
                else
                {
                    dp = new StringDataPoint(parent.getConnNodeId(), -1, nextStringValue);
                }
                doubleValue = false;
            }
            dataPoints.add(dp);
        }
        return ds;
    }

    public void populateStateCombinationArray(int[][] combos, int noOfCombinations, List parentsOfInterest)
    {
        int coeff = 1;
        for (int i = parentsOfInterest.size() - 1; i >= 0; i--)
        {
            int coeffCounter = coeff;
            ExtendedNode currentParent = (ExtendedNode)parentsOfInterest.get(i);
            int comboCounter = 0;
            while (comboCounter <= noOfCombinations - 1)
            {
                for (int j = 0; j < currentParent.getExtendedStates().size(); j++)
                {
                    combos[comboCounter][i] = j;
                    // Stepping j back makes the same state repeat until coeffCounter has counted
                    // down coeff rows.
                    if (coeffCounter > 1)
                    {
                        coeffCounter--;
                        j--;
                    }
                    else
                    {
                        coeffCounter = coeff;
                    }
                    comboCounter++;
                }
            }
            // Applied only after the column is filled, so parent i itself uses the product of the
            // parents to its right.
            coeff *= currentParent.getExtendedStates().size();
        }
    }

    public int[] getTrueOrderStateCode(List userSelectedModelNodes, int[] userStateCombo, List reqNodeOrder)
    {
        // Positions for nodes that are not chosen stay -1, which the pattern matching treats as
        // "any state".
        int[] stateCode = new int[reqNodeOrder.size()];
        for (int j = 0; j < stateCode.length; j++)
        {
            stateCode[j] = -1;
        }
        for (int i = 0; i < userSelectedModelNodes.size(); i++)
        {
            ExtendedNode currentEXN = (ExtendedNode)userSelectedModelNodes.get(i);
            int truePos = getTruePosition(currentEXN, reqNodeOrder);
            if (truePos != -1) {
                stateCode[truePos] = userStateCombo[i];
            }
        }
        return stateCode;
    }

    private int getTruePosition(ExtendedNode exn, List reqNodeOrder)
    {
        for (int i = 0; i < reqNodeOrder.size(); i++)
        {
            ExtendedNode currentEXN = (ExtendedNode)reqNodeOrder.get(i);
            // Matches by identity, so an equal but distinct node object gives -1 and is left out
            // of the code.
            if (currentEXN == exn) {
                return i;
            }
        }
        return -1;
    }

    private void putFunctionInArray(ExtendedNodeFunction enf, int[] pattern, int[][] stateCombos, ExtendedNodeFunction[] allFunctions)
        throws NPTGeneratorException, InconsistentEvidenceException
    {
        for (int i = 0; i < stateCombos.length; i++)
        {
            int[] currentEntry = stateCombos[i];

            boolean match = true;
            for (int j = 0; j < pattern.length; j++) {
                // A -1 in the pattern matches any state, so one pattern can select many full
                // parent combinations.
                if ((pattern[j] != currentEntry[j]) && (pattern[j] != -1)) {
                    match = false;
                }
            }
            if (match) {
                // Every matching row gets its own clone rather than enf itself.
                allFunctions[i] = ((ExtendedNodeFunction)enf.clone());
            }
        }
    }

    public ExtendedNodeFunction getFunctionFromArray(int[] pattern, int[][] stateCombos, List allFunctions)
        throws NPTGeneratorException, InconsistentEvidenceException
    {
        for (int i = 0; i < stateCombos.length; i++)
        {
            int[] currentEntry = stateCombos[i];

            boolean match = true;
            for (int j = 0; j < pattern.length; j++) {
                if ((pattern[j] != currentEntry[j]) && (pattern[j] != -1)) {
                    match = false;
                }
            }
            // Returns the first match. Gives null when no row matches or allFunctions has fewer
            // entries than the matching row index.
            if (match) {
                try
                {
                    ExtendedNodeFunction enf = (ExtendedNodeFunction)allFunctions.get(i);
                    return enf;
                }
                catch (IndexOutOfBoundsException e)
                {
                    return null;
                }
            }
        }
        return null;
    }

    public boolean createFunctionListForModelNodes(List choosenModelNodes, List modelFunctions)
        throws InconsistentEvidenceException, NPTGeneratorException
    {
        this.canContinueFromError = false;

        // With no chosen model nodes, the first parent is used, so a node with no parents cannot
        // be partitioned.
        if ((choosenModelNodes == null) || (choosenModelNodes.size() < 1))
        {
            if ((this.parentNodes == null) || (this.parentNodes.size() < 1))
            {
                this.canContinueFromError = false;
                throw new NPTGeneratorException("No chosen model node(s) exist on '" + this.functionNode.getName().getShortDescription() + "' and there are no parents nodes to use instead.");
            }
            choosenModelNodes = new ArrayList();
            choosenModelNodes.add(this.parentNodes.get(0));
        }
        // One function is needed per state combination of the chosen nodes, e.g. chosen nodes with
        // 2 and 4 states need 8.
        int noOfCombinations = 1;
        for (int i = 0; i < choosenModelNodes.size(); i++)
        {
            ExtendedNode tmpNode = (ExtendedNode)choosenModelNodes.get(i);
            noOfCombinations *= tmpNode.getExtendedStates().size();
        }

        boolean throwAlteredFunctionListException = false;

        // Missing functions are padded with Uniform, except on DiscreteRealEN, where function mode
        // 0 is set and false is returned instead.
        if (noOfCombinations > modelFunctions.size()) {
            for (int i = modelFunctions.size(); i < noOfCombinations; i++)
            {
                if ((this.functionNode instanceof DiscreteRealEN))
                {
                    this.functionNode.setFunctionMode(0);
                    Logger.out().println("Error - Rare to be here");
                    return false;
                }
                ExtendedNodeFunction extraEXNFunction = new ExtendedNodeFunction("Uniform", new ArrayList(), 1);
                modelFunctions.add(extraEXNFunction);
            }
        } else if (noOfCombinations < modelFunctions.size())
        {
            throwAlteredFunctionListException = true;
            List itemsToRemove = new ArrayList();
            for (int i = noOfCombinations; i < modelFunctions.size(); i++) {
                itemsToRemove.add(modelFunctions.get(i));
            }
            for (int j = 0; j < itemsToRemove.size(); j++) {
                modelFunctions.remove(itemsToRemove.get(j));
            }
        }
        // The rows cover every full parent combination, in the same order the NPT columns are
        // built in createParentStateCombinations.
        int[][] combos = new int[this.noOfParentsStateCombinations][this.parentNodes.size()];

        populateStateCombinationArray(combos, this.noOfParentsStateCombinations, this.parentNodes);
        int[][] userCombinations = new int[noOfCombinations][choosenModelNodes.size()];

        populateStateCombinationArray(userCombinations, noOfCombinations, choosenModelNodes);

        ExtendedNodeFunction[] allFunctions = new ExtendedNodeFunction[this.noOfParentsStateCombinations];
        // Each chosen-node combination is widened to a full-parent pattern, and its function is
        // copied into every parent combination that matches it.
        for (int j = 0; j < userCombinations.length; j++)
        {
            int[] tmp = userCombinations[j];
            int[] currentUserEntry = getTrueOrderStateCode(choosenModelNodes, tmp, this.parentNodes);

            ExtendedNodeFunction enf = (ExtendedNodeFunction)modelFunctions.get(j);
            putFunctionInArray(enf, currentUserEntry, combos, allFunctions);
        }
        Function[] funConvert = new Function[this.noOfParentsStateCombinations];
        for (int i = 0; i < allFunctions.length; i++)
        {
            ExtendedNodeFunction enf = allFunctions[i];
            Function f = Function.createFunction(enf.getName(), this.functionNode, this.parentNodes, enf.getParameters());
            funConvert[i] = f;
        }
        this.functions = funConvert;

        // The node keeps clones, so later edits to modelFunctions do not reach the stored
        // partition.
        List exNodeFuns = new ArrayList();
        for (int i = 0; i < modelFunctions.size(); i++)
        {
            ExtendedNodeFunction enf = (ExtendedNodeFunction)modelFunctions.get(i);
            exNodeFuns.add(enf.clone());
        }

        List newCurrents = new ArrayList();
        for (int i = 0; i < choosenModelNodes.size(); i++)
        {
            ExtendedNode exn = (ExtendedNode)choosenModelNodes.get(i);
            newCurrents.add(exn);
        }
        this.functionNode.setCurrentPartitionedParentModelNodes(newCurrents);

        this.functionNode.setCurrentPartitionedModelNodeFunctions(exNodeFuns);

        // Set only after the node has been updated. Earlier returns and throws leave it false.
        this.canContinueFromError = true;
        if (throwAlteredFunctionListException)
        {
            this.canContinueFromError = true;
            Logger.err().println("Too many Functions were specified for the choosen Model Nodes on '" + this.functionNode.getName().getShortDescription() + ".'\n" + 
                "Only the correct number of Functions were processed therefore, the results should be checked\n" + 
                "to make sure they are as expected.");
        }
        return true;
    }

    public boolean isCanContinueFromError()
    {
        return this.canContinueFromError;
    }

    @Override
    public int getCurrentProgress() {
        return this.progress;
    }

    @Override
    public int getLengthOfProgressableTask() {
        return this.lengthOfProgressableTask;
    }

    @Override
    public void terminateProgressableTask() {
        this.terminateProgressableTask = true;
    }

    @Override
    public boolean isProgressableTaskDone() {
        return this.progressableTaskDone;
    }

    @Override
    public void resetProgressableTask() {
        this.progress = 0;
        this.lengthOfProgressableTask = -1;
        this.progressableTaskDone = false;
        this.terminateProgressableTask = false;
    }

    private void calculateLengthOfProgressableTask(int taskType)
    {
        int ct = 0;
        // Task type 0 counts 21 units per parent combination, plus 3% headroom. For 10
        // combinations: 210 * 1.03 = 216.3, truncated to 216.
        if (taskType == 0)
        {
        	ct += noOfParentsStateCombinations * 1;
        	ct += noOfParentsStateCombinations * 20;
        }
        this.lengthOfProgressableTask = new Double(ct * 1.03D).intValue();
    }

    public void updateCurrentProgress(int inc) {
        this.progress += inc;
    }

    private void createParentStateCombinations(Function[] functions, boolean tuningFlag)
        throws ExtendedBNException, NPTGeneratorException
    {
        clearupNPT();
        int[] stateCombinations = new int[this.parentNodes.size()];
        int[] stateSizes = new int[stateCombinations.length];
        for (int i = 0; i < this.parentNodes.size(); i++)
        {
            ExtendedNode enode = (ExtendedNode)this.parentNodes.get(i);
            int numberOfStates = enode.getExtendedStates().size();
            stateSizes[i] = numberOfStates;
        }
        // Indexes functions and parentStateConfigurations in step with the row-major parent
        // combination.
        int rowMajorCounter = 0;
        boolean moreCombinations = true;
        boolean nonLinearFunction = false;

        if ((this.functionNode instanceof ContinuousEN)) {
            nonLinearFunction = ((ContinuousEN)this.functionNode).checkExpressionToDetectNonLinearFunction();
        }
        while (moreCombinations)
        {
            try
            {
                boolean boundsOnly = false;

                Function function = functions[rowMajorCounter];

                // Arithmetic functions ask parents only for state bounds, not full samples.
                if ((function instanceof Arithmetic)) {
                    boundsOnly = true;
                }
                List singleParentStateCombo = new ArrayList();
                List mids = new ArrayList();

                List singleIntervalCombinationContainsFinalBin = new ArrayList();
                List singleIntervalCombinationContainsZeroMass = new ArrayList();

                for (int i = 0; i < stateCombinations.length; i++)
                {
                    int stateIndex = stateCombinations[i];

                    ExtendedNode aParentNode = (ExtendedNode)this.parentNodes.get(i);

                    List extendedStates = aParentNode.getExtendedStates();
                    int numberOfExtendedStates = extendedStates.size();
                    ExtendedState estate = (ExtendedState)extendedStates.get(stateIndex);
                    boolean zeroMassFlag = false;

                    singleIntervalCombinationContainsZeroMass.add(Boolean.valueOf(zeroMassFlag));
                    Boolean doesThisIntervalCombinationContainAnEndRange = Boolean.FALSE;

                    // Flags whether this parent is in its last state.
                    if (numberOfExtendedStates == stateIndex + 1) {
                        doesThisIntervalCombinationContainAnEndRange = Boolean.TRUE;
                    }
                    singleIntervalCombinationContainsFinalBin.add(doesThisIntervalCombinationContainAnEndRange);

                    Object sampleValues = null;

                    // Comparative functions on continuous parents use samples tuned for comparison
                    // instead of the usual per-state samples.
                    if ((function instanceof Comparative) && (aParentNode instanceof ContinuousEN))
                    {
                        sampleValues = tuneSamplingForComparatives(aParentNode, stateIndex);
                    }
                    else
                    {
                        int rankedParents = getRankedParentNodeCount(this.functionNode);

                        if (!tuningFlag) {
                            // Ranked nodes with many ranked parents use fewer samples per state: 4
                            // for exactly four ranked parents and 3 for more, to limit the product
                            // of samples across parents.
                            if (((this.functionNode instanceof RankedEN)) && 
                                (rankedParents > 3)) {
                                if (rankedParents == 4)
                                {
                                    RankedEN.setRankedSampleSize(4);
                                } else if (rankedParents > 4) {
                                    RankedEN.setRankedSampleSize(3);
                                }

                            }

                            sampleValues = aParentNode.getSamplesForState(stateIndex, boundsOnly);
                        }
                        else if (((aParentNode instanceof ContinuousEN)) && (!(function instanceof Arithmetic))) {
                            ContinuousEN cnode = (ContinuousEN)aParentNode;
                            int samples = 0;
                            if (cnode.isSimulationNode())
                            {
                                // Simulation parents take per-state sample counts from
                                // parentCombinationSampless, indexed by state index. When that
                                // list is empty, the exception ends the loop through the catch
                                // below, and the final count check then reports the shortfall.
                                if(this.parentCombinationSampless.isEmpty())
                                {
                                    throw new NPTGeneratorException("You have declared a node with parents but none of these appear in the expression for that node.");
                                }
                                samples = ((Integer)this.parentCombinationSampless.get(stateIndex)).intValue();
                                sampleValues = cnode.getSamplesForState(stateIndex, false, samples);
                            }
                            else {
                                if (((this.functionNode instanceof RankedEN)) && 
                                    (rankedParents > 3)) {
                                    if (rankedParents == 4)
                                    {
                                        RankedEN.setRankedSampleSize(4);
                                    } else if (rankedParents > 4) {
                                        RankedEN.setRankedSampleSize(3);
                                    }

                                }

                                sampleValues = cnode.getSamplesForState(stateIndex, boundsOnly);
                            }
                        }
                        else {
                            sampleValues = aParentNode.getSamplesForState(stateIndex, boundsOnly);
                        }
                    }
                    // Observed continuous or DiscreteRealEN parents are replaced by their single
                    // observed value. This is skipped for Comparative functions and for ranked
                    // function nodes.
                    if (this.scenario != null) {
                        if ((!(function instanceof Comparative)) && (
                            (this.functionNode instanceof RankedEN) == false)) {
                            try
                            {
                                // Ranked parents are excluded here even though they are
                                // ContinuousEN.
                                if (((aParentNode instanceof ContinuousEN)) && 
                                    ((aParentNode instanceof RankedEN) == false) && 
                                    (aParentNode.hasObservation)) {
                                    try
                                    {
                                        Observation observation = this.scenario.getObservation(this.ebn.getId(), aParentNode.getId());
                                        if (observation != null)
                                        {
                                            String userEneteredAnswer = observation.getUserEnteredAnswer();
                                            // The entered answer must parse as a double. Otherwise
                                            // the exception is logged and the sampled values are
                                            // kept.
                                            double userAnswer = Double.valueOf(userEneteredAnswer).doubleValue();
                                            double[] samples = new double[1];
                                            samples[0] = userAnswer;
                                            sampleValues = samples;
                                        }
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                        e.printStackTrace(Logger.err());
                                    }

                                }

                                if (((aParentNode instanceof DiscreteRealEN)) && 
                                    (aParentNode.hasObservation)) {
                                    try
                                    {
                                        Observation observation = this.scenario.getObservation(this.ebn.getId(), aParentNode.getId());
                                        String userEneteredAnswer = null;

                                        if (observation != null)
                                        {
                                            if (observation.getUserEnteredAnswerMapping() == Observation.OBSERVATION_TYPE_NUMERIC) {
                                                userEneteredAnswer = observation.getUserEnteredAnswer();

                                                double userAnswer = Double.valueOf(userEneteredAnswer).doubleValue();
                                                double[] samples = new double[1];
                                                samples[0] = userAnswer;
                                                sampleValues = samples;
                                            }
                                            else if (observation.isDirectObservation()) {
                                                int stateID = observation.getDirectObservation();

                                                ExtendedState exs = aParentNode.getExtendedState(stateID);
                                                userEneteredAnswer = exs.getName().getShortDescription();

                                                double userAnswer = Double.valueOf(userEneteredAnswer).doubleValue();
                                                double[] samples = new double[1];
                                                samples[0] = userAnswer;
                                                sampleValues = samples;
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        e.printStackTrace(Logger.err());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace(Logger.err());
                            }

                        }

                    }

                    singleParentStateCombo.add(sampleValues);
                }

                this.parentStateConfigurations.add(singleParentStateCombo);

                rowMajorCounter++;
                // A null result means every combination has been visited and ends the loop.
                stateCombinations = incrementDigits(stateCombinations, 1, stateSizes);
                if (stateCombinations == null)
                    moreCombinations = false;
            }
            catch (NPTGeneratorException nptgenException)
            {
                moreCombinations = false;
            }
            catch (ExtendedStateException ese) {
                ese.printStackTrace(Logger.err());
            }
        }
        // Every parent combination must have produced exactly one configuration. An early stop is
        // reported here.
        if (this.noOfParentsStateCombinations != this.parentStateConfigurations.size())
            throw new NPTGeneratorException("There are inequal number of parent state combinations created (" + this.parentStateConfigurations.size() + "), where there should be +" + this.noOfParentsStateCombinations);
    }
}

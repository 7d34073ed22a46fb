/*
 * Runs expectation-maximisation parameter learning on the first network of the model held by the
 * configurer it is given, then stores the learnt model. execute reads the data, turns data weights
 * into network and node confidences, and prepares placeholder tables and declared formulas. It
 * then reinitialises the engine and runs either the Fabric learner or EMCal, while a poll thread
 * watches for cancellation and reports progress. Afterwards it re-applies inference settings,
 * writes the exported model to the model path and sets it back on the configurer.
 * setOriginalConfigurer must be called before execute, or nothing is learnt.
 */
package com.valsafen.learning.structure.config;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.logger.BLogger;
import com.valsafen.learning.structure.regression.DeterministicExpressions;
import com.valsafen.learning.structure.utility.RunCancellation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.weltevik.minerva.util.EM.Data;
import uk.co.weltevik.minerva.util.EM.EMCal;
import uk.co.weltevik.minerva.util.EM.FabricEM;
import uk.co.weltevik.minerva.util.model.Progressable;

public class EMParameterLearningExecutor extends Configurer<EMParameterLearningExecutor> implements Executable {
    
    /**
     * Supplies every input (model, data path, weights, limits, progress sink, cancellation) and
     * receives the result; null until setOriginalConfigurer is called.
     */
    private EMParameterLearningConfigurer originalConfigurer;
    
    protected EMParameterLearningExecutor(Config config) {
        super(config);
    }

    protected EMParameterLearningExecutor() {
        
    }
    
    public void setOriginalConfigurer(EMParameterLearningConfigurer originalConfigurer) {
        this.originalConfigurer = originalConfigurer;
    }
    
    @Override
    public void execute() throws StructureLearningException {
        
        try {
            
            // A missing configurer is logged and execute returns normally, so the caller sees no
            // error and the model is left unchanged.
            if (originalConfigurer == null) {
                BLogger.logConditional("Original configurer not set");
                return;
            }
            
            Model model = originalConfigurer.getModel();
            
            // The CSV is read through the configurer's RunFiles; prepareModel reads the same path
            // again through the same RunFiles to estimate column moments.
            Data data = new Data(originalConfigurer.getDataPath(), originalConfigurer.getRunFiles().readCsv(originalConfigurer.getDataPath(), originalConfigurer.getValueSeparator()), originalConfigurer.getMissingValue(), originalConfigurer.getValueSeparator());
            
            Network network = model.getNetworkList().get(0);
            // Confidence is the complement of data weight: a data weight of 0.8 gives the network
            // a confidence of 0.2.
            network.getLogicNetwork().setConfidence(1.0d - originalConfigurer.getDataWeight());

            final List<String> skipNodes = new ArrayList<String>();

            // Per-node weights are applied after the network value, for the listed nodes only; a
            // weight of 0.3 gives confidence 0.7, and a weight of 0 gives confidence 1.0 and also
            // puts the node in skipNodes.
            originalConfigurer.getNodeDataWeightsCustom().forEach((nodeId, dataWeightForNode) -> {

                try {
                    network.getNode(nodeId).getLogicNode().setConfidence(1.0d - dataWeightForNode);

                    if (dataWeightForNode == 0) {
                        // nodes with zero data weight are skipped by the EM
                        skipNodes.add(nodeId);
                    }
                }
                catch (NullPointerException ex) {
                    // An id with no node surfaces here as a NullPointerException; it is logged,
                    // and the remaining ids are still processed.
                    BLogger.logConditional("Node " + nodeId + " not found, ignoring when trying to set data weight");
                }

            });

            // replace placeholder tables with fitted Normals and apply the declared deterministic expressions
            prepareModel(network);

            // force reinitialise of the engine in Minerva
            model.getNetworkList().get(0).getLogicNetwork().reinitialise(false);

            // Only networks whose engine override is exactly "dd" have it cleared before the
            // Fabric learner is built; other overrides are kept.
            if (originalConfigurer.isFabricEngine()) {
                
                for (Network pinned : model.getNetworkList()) {
                    if ("dd".equals(pinned.getLogicNetwork().getEngineOverride())) {
                        pinned.getLogicNetwork().setEngineOverride(null);
                    }
                }
                
                // Both learners receive the same skipNodes, iteration limit and convergence
                // threshold, so switching engines does not change these inputs.
                final FabricEM fem = new FabricEM(model.getLogicModel(), model.getNetworkList().get(0).getLogicNetwork(), data, originalConfigurer.getMissingValue(), skipNodes);
                fem.setMaxIterations(originalConfigurer.getMaxIterations());
                fem.threshold = originalConfigurer.getConvergenceThreshold();
                
                runWithProgressPolling(fem, fem::calculateEM);
            
            }
            else {

                // EM_ON is raised only for the EMCal run; the finally block lowers it even when
                // the learner throws.
                model.getLogicModel().EM_ON = true;

                try {
                    
                    // Unlike the Fabric learner, EMCal is also given a file name made of the model
                    // prefix plus ".cmp".
                    final EMCal emcal = new EMCal(model.getLogicModel(), model.getNetworkList().get(0).getLogicNetwork(), data, originalConfigurer.getMissingValue(), originalConfigurer.getModelPrefix() + ".cmp", skipNodes, true);
                    emcal.setMaxIterations(originalConfigurer.getMaxIterations());
                    emcal.threshold = originalConfigurer.getConvergenceThreshold();
                    
                    runWithProgressPolling(emcal, emcal::calculateEM);
                    
                }
                finally {
                    model.getLogicModel().EM_ON = false;
                }

            }

            // re-apply the caller's inference settings after the EM run
            InferenceSettings.applyTo(model, originalConfigurer.getInferenceSettings());

            // export the model, write it to the model path and replace cached object (model variable in configurer instance)
            byte [] bytes = model.export(Model.ExportFlag.KEEP_META, Model.ExportFlag.KEEP_OBSERVATIONS, Model.ExportFlag.KEEP_RESULTS).toString().getBytes();
            // The file is written before the configurer's cached model is replaced, so a failed
            // write leaves the cache untouched.
            originalConfigurer.getRunFiles().write(originalConfigurer.getModelPath(), bytes);

            originalConfigurer.setModel(model);

        }
        catch (Exception ex) {
            
            // Any failure in the steps above reaches the caller as a StructureLearningException
            // carrying the original message and cause.
            throw new StructureLearningException(ex.getMessage(), ex);
            
        }
        
    }
    
    /**
     * Replaces the structure's placeholder tables ({@code Arithmetic(0)}) with Normal distributions fitted to the data,
     * applies the configured deterministic expressions and records which of them were written as formulas.
     */
    private void prepareModel(Network network) throws Exception {

        List<String> templated = EMStructureTemplates.replace(network, originalConfigurer.getRunFiles(), originalConfigurer.getDataPath(), originalConfigurer.getValueSeparator(), originalConfigurer.getMissingValue());

        if (!templated.isEmpty()) {
            BLogger.logConditional("Probability learning: " + templated.size() + " variable(s) carried a structure's placeholder table and start from a Normal fitted to their data: " + String.join(", ", templated));
        }

        // apply the declared deterministic expressions and log each outcome
        Map<String, String> outcomes = DeterministicExpressions.apply(network, originalConfigurer.getDeterministicExpressions());

        List<String> written = new ArrayList<String>();
        for (Map.Entry<String, String> outcome : outcomes.entrySet()) {
            BLogger.logConditional("Declared formula for '" + outcome.getKey() + "': " + outcome.getValue());
            // Only outcomes whose text starts with "set to" count as written formulas; every other
            // outcome is just logged.
            if (outcome.getValue().startsWith("set to")) {
                written.add(outcome.getKey());
            }
        }

        // For two written ids a and b the note reads "2 of them written as exact formulas: a, b";
        // with none written it is the empty string.
        originalConfigurer.setPreparationNote(written.isEmpty()
                ? ""
                : written.size() + " of them written as exact formulas: " + String.join(", ", written));
    }

    /** A learning step run while its progress is polled. */
    @FunctionalInterface
    private interface EmRun {
        void run() throws Exception;
    }

    /**
     * Runs {@code run} on the calling thread while a daemon thread polls {@code task} every second. The poll thread
     * terminates the task when the run is cancelled and, when progress is enabled, reports progress to the configured
     * progress sink.
     */
    private void runWithProgressPolling(Progressable task, EmRun run) throws Exception {

        final RunCancellation cancellation = originalConfigurer.getCancellation();

        // Checked before the poll thread starts and again after the run, so a cancellation already
        // raised is seen without starting the learner.
        cancellation.check();

        Thread pollThread = new Thread(() -> {
            try {

                while (!Thread.currentThread().isInterrupted()) {

                    // The sleep comes first, so the first poll happens one second after the start;
                    // a run shorter than that produces no progress report.
                    Thread.sleep(1000);

                    if (cancellation.isCancelled()) {
                        // On cancellation the task is told to terminate and the poll thread ends;
                        // no further progress is reported.
                        task.terminateProgressableTask();
                        return;
                    }

                    if (!originalConfigurer.isProgressEnabled()) {
                        continue;
                    }

                    int total = task.getLengthOfProgressableTask();
                    int current = task.getCurrentProgress();

                    // For current 37 and total 200 this gives 3700 / 200 = 18%; the value is
                    // capped at 100, and a total of 0 or less falls back to the plain text with
                    // null counts.
                    String description = (total > 0)
                            ? "Learning probabilities (EM) - " + Math.min(100, (current * 100) / total) + "% complete"
                            : "Learning probabilities (EM)...";

                    originalConfigurer.getProgressSink().nodeProgress(originalConfigurer.getNodeLabel(), description, total > 0 ? current : null, total > 0 ? total : null);
                }

            }
            catch (InterruptedException ex) {
                // normal end-of-task signal from the finally block
            }
        });

        // As a daemon, a poll thread that is still running does not keep the JVM alive.
        pollThread.setDaemon(true);
        pollThread.start();

        try {
            run.run();
        }
        finally {
            // The interrupt wakes the sleep and ends the thread through the caught
            // InterruptedException, whether run succeeded or threw.
            pollThread.interrupt();
        }

        cancellation.check();
    }
    
}

package com.valsafen.learning.structure;

import com.valsafen.learning.structure.config.Config;
import com.valsafen.learning.structure.config.InferenceSettings;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.execution.graph.WorkflowGraph;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;
import com.valsafen.learning.structure.execution.graph.validation.Issue;
import com.valsafen.learning.structure.execution.graph.validation.WorkflowValidation;
import com.valsafen.learning.structure.logger.BLogger;
import com.valsafen.learning.structure.utility.LogSink;
import com.valsafen.learning.structure.utility.ProgressSink;
import com.valsafen.learning.structure.utility.RunCancellation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.weltevik.minerva.util.Concurrency;
import uk.co.weltevik.minerva.util.concurrency.ParallelismAllocation;

/**
 * Runs a structure learning workflow:
 * {@code {graph: {nodes: [{label, type, useCache, options}]}, outputDirPath, threads,
 * inferenceSettings, priorParticleCount}}. Relative paths are read against the config folder.
 *
 * <p>A run ends with {@link #getLastResult()}: {@code {status, cancelled, nodes: [{label, type,
 * status, message, result, detail}]}}. A failed node does not fail the run; a config that cannot be
 * read throws {@link StructureLearningException}, and a cancelled run returns early.
 */
public class StructureLearner {

    private Path configDir;
    private boolean sharedProcess;
    private ParallelismAllocation runAllocation;
    private ProgressSink progressSink;
    private LogSink logSink;
    private final RunCancellation cancellation = new RunCancellation();
    private JSONObject lastResult;
    private GraphExecutionContext context;

    /** The folder relative paths in a config are read against. */
    public StructureLearner setConfigDir(Path configDir) {
        this.configDir = configDir;
        return this;
    }

    /**
     * Whether the process runs other work too; a shared process keeps its process-wide thread count
     * and each run keeps to its own allocation.
     */
    public StructureLearner setSharedProcess(boolean sharedProcess) {
        this.sharedProcess = sharedProcess;
        return this;
    }

    /** The threads this run may use; by default the config's {@code threads}, or the process budget. */
    public StructureLearner setRunAllocation(ParallelismAllocation runAllocation) {
        this.runAllocation = runAllocation;
        return this;
    }

    public void setProgressSink(ProgressSink progressSink) {
        this.progressSink = progressSink;
    }

    /** Where the run's log lines go; setting one turns logging on. */
    public void setLogSink(LogSink logSink) {
        this.logSink = logSink;
    }

    /** Cancels the run from another thread. */
    public RunCancellation cancellation() {
        return cancellation;
    }

    /** The outcome of the last run or revision, or null before one. */
    public JSONObject getLastResult() {
        return lastResult;
    }

    /** Checks a workflow without running it: {@code {issues: [{check, node, severity, params, message}]}}. */
    public JSONObject validate(JSONObject config) {
        JSONArray issues = new JSONArray();
        for (Issue issue : WorkflowValidation.validate(config, configDir)) {
            issues.put(issue.toJson());
        }
        return new JSONObject().put("issues", issues);
    }

    /** Runs every node of the workflow. */
    public void executeJson(JSONObject config) {
        run(config, (graph) -> graph.execute(context));
    }

    /** Re-orients the stored result of the discovery node {@code nodeLabel} by its knowledge. */
    public void reviseOrientationsJson(String config, String nodeLabel) {
        run(new JSONObject(config), (graph) -> graph.reviseOrientations(nodeLabel, context));
    }

    private void run(JSONObject config, Consumer<WorkflowGraph> body) {
        JSONObject jGraph = config.optJSONObject("graph");
        if (jGraph == null) {
            throw new StructureLearningException("Config must have a 'graph' object");
        }
        WorkflowGraph graph = WorkflowGraph.fromJson(jGraph, true);
        String output = config.optString("outputDirPath", "");
        // Blank outputDirPath means no output folder. resolve keeps an absolute path as given.
        Path outputDir = output.isEmpty() ? null
                : configDir == null ? Paths.get(output) : configDir.resolve(output);
        if (outputDir != null) {
            try {
                // createDirectories succeeds when the folder already exists.
                Files.createDirectories(outputDir);
            } catch (IOException ex) {
                throw new StructureLearningException("Could not create the output folder " + outputDir, ex);
            }
        }
        int threads = config.optInt("threads", 0);
        // The process-wide thread count is changed only for an unshared process whose config asks
        // for a positive number.
        if (!sharedProcess && threads > 0) {
            Concurrency.applyThreadCount(threads);
        }
        // Precedence: the allocation set on the learner, then the config's threads, then the whole
        // budget.
        ParallelismAllocation allocation = runAllocation != null ? runAllocation
                : threads > 0 ? ParallelismAllocation.of(threads) : ParallelismAllocation.wholeBudget();
        // A fresh context for each run. It stays in the field after the run, because summary reads
        // node details through it.
        context = new GraphExecutionContext(outputDir, configDir, graph.getNodesByLabel());
        context.setInferenceSettings(InferenceSettings.fromConfig(config));
        context.setPriorParticleCount(config.optInt("priorParticleCount", 0));
        context.setRunAllocation(allocation);
        context.setProgress(progressSink);
        context.setCancellation(cancellation);
        if (logSink != null) {
            // Logging is switched on process-wide and is not switched off again here.
            Config.getInstance().setLoggingEnabled(true);
        }
        boolean cancelled = false;
        // Without a sink, a no-op binding lets the same try-with-resources serve both cases.
        try (BLogger.Binding bound = logSink == null ? () -> { } : BLogger.bind(logSink)) {
            Concurrency.callWithAllocation(allocation, () -> {
                body.accept(graph);
                return null;
            });
        } catch (RunCancellation.CancelledException ex) {
            // Cancellation is not an error: the run still records a summary, with status
            // "cancelled".
            cancelled = true;
        } catch (RuntimeException ex) {
            // Unchecked exceptions, StructureLearningException among them, pass through as they
            // are; only checked ones are wrapped.
            throw ex;
        } catch (Exception ex) {
            throw new StructureLearningException(ex.getMessage(), ex);
        }
        // Reached only when the body ends or is cancelled; a thrown failure leaves the previous
        // lastResult in place.
        lastResult = summary(graph, cancelled);
    }

    private JSONObject summary(WorkflowGraph graph, boolean cancelled) {
        JSONArray nodes = new JSONArray();
        String status = "success";
        for (GraphNode node : graph.getNodesByLabel().values()) {
            GraphNode.Status s = node.getStatus();
            // Once set, "failed" is final. Any status other than success or pending gives
            // "warning", and nodes never reached (pending) do not lower the run's status.
            if (s == GraphNode.Status.failed) {
                status = "failed";
            } else if (s != GraphNode.Status.success && s != GraphNode.Status.pending && !status.equals("failed")) {
                status = "warning";
            }
            JSONObject jNode = new JSONObject().put("label", node.getLabel()).put("type", node.getSubType())
                    .put("status", s.name()).putOpt("message", node.getStatusMessage()).putOpt("result", node.getResult());
            // Leaves out only this node's detail; the node and the rest of the summary are still
            // written.
            try {
                jNode.putOpt("detail", node.getProgressDetail(context));
            } catch (RuntimeException ex) {
                // a detail that cannot be read is left out
            }
            nodes.put(jNode);
        }
        // Cancellation overrides whatever status the nodes gave.
        return new JSONObject().put("status", cancelled ? "cancelled" : status).put("cancelled", cancelled)
                .put("nodes", nodes);
    }
}

package com.valsafen.learning.structure.execution.graph;

import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;
import com.valsafen.learning.structure.execution.graph.node.ModelNode;
import com.valsafen.learning.structure.utility.ProgressSink;
import com.valsafen.learning.structure.utility.RunCancellation;
import com.valsafen.learning.structure.utility.RunFiles;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;

import uk.co.weltevik.minerva.util.concurrency.ParallelismAllocation;

/**
 * What the nodes of one run share: the nodes by label, where files are read from and written to,
 * the run's settings, its progress sink and its cancellation.
 */
public class GraphExecutionContext {

    private final Path outputDirPath;
    private final Path configDir;
    private final Map<String, GraphNode> nodesByLabel;
    /**
     * One per context, shared by every node of the run.
     */
    private final RunFiles files = new RunFiles();
    private JSONObject inferenceSettings;
    private int priorParticleCount;
    private ParallelismAllocation runAllocation;
    private ProgressSink progress;
    /**
     * A default, so callers get a cancellation even when none is set.
     */
    private RunCancellation cancellation = new RunCancellation();

    /**
     * @param outputDirPath where the nodes write, or null when the run has none
     * @param configDir what relative paths are resolved against, or null for the working folder
     * @param nodesByLabel the nodes, keyed by lower-case label
     */
    public GraphExecutionContext(Path outputDirPath, Path configDir, Map<String, GraphNode> nodesByLabel) {
        this.outputDirPath = outputDirPath;
        this.configDir = configDir;
        this.nodesByLabel = nodesByLabel;
    }

    public Path getOutputDirPath() {
        return outputDirPath;
    }

    /** A path from the workflow, relative to its folder unless absolute. */
    public Path resolveConfigPath(String path) {
        Path p = Paths.get(path);
        // A relative path with no config folder stays relative, so it resolves against the working
        // folder.
        return p.isAbsolute() || configDir == null ? p : configDir.resolve(p);
    }

    /** The node with this label, in any letter case, or null. */
    public GraphNode getNode(String label) {
        // Lower-cased to match the keys; a null label gives null rather than throwing.
        return label == null ? null : nodesByLabel.get(label.toLowerCase());
    }

    /** The model file of the model node with this label. */
    public Path modelPath(String label) {
        GraphNode node = getNode(label);
        // Also true for an unknown label, since null is not a ModelNode.
        if (!(node instanceof ModelNode)) {
            throw new StructureLearningException("'" + label + "' is not a model node");
        }
        return ((ModelNode) node).getModelPath(this);
    }

    public RunFiles files() {
        return files;
    }

    /** The model settings from the workflow's {@code inferenceSettings}, or null. */
    public JSONObject getInferenceSettings() {
        return inferenceSettings;
    }

    public void setInferenceSettings(JSONObject inferenceSettings) {
        this.inferenceSettings = inferenceSettings;
    }

    /** How many workers a node may run at once: the run's permits, at least one. */
    public int getNodeConcurrency() {
        // No allocation, or zero permits or fewer, still allows one worker.
        return runAllocation == null ? 1 : Math.max(1, runAllocation.permits());
    }

    /** Particles for the prior charts; zero or less draws none. */
    public int getPriorParticleCount() {
        return priorParticleCount;
    }

    public void setPriorParticleCount(int priorParticleCount) {
        this.priorParticleCount = priorParticleCount;
    }

    public ParallelismAllocation getRunAllocation() {
        return runAllocation;
    }

    public void setRunAllocation(ParallelismAllocation runAllocation) {
        this.runAllocation = runAllocation;
    }

    /** Whether progress events are wanted. */
    public boolean isProgressOutput() {
        // True exactly when a sink has been set.
        return progress != null;
    }

    public ProgressSink progress() {
        return progress;
    }

    public void setProgress(ProgressSink progress) {
        this.progress = progress;
    }

    public RunCancellation getCancellation() {
        return cancellation;
    }

    public void setCancellation(RunCancellation cancellation) {
        this.cancellation = cancellation;
    }
}

package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.logger.BLogger;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * One step of a workflow graph: {@code {label, type, useCache, options}}. A node names the nodes it
 * reads ({@link #getInputLabels()}), runs once its inputs have run, and ends with a status, an
 * optional message and a result.
 */
public abstract class GraphNode {

    /** Where a node stands in a run. */
    public enum Status {
        /**
         * Only failed and skipped stop the nodes that read this one. Warning counts as finished.
         */
        pending, success, warning, failed, skipped
    }

    private String label = "";
    private boolean useCache;
    private JSONObject optionsJson = new JSONObject();
    private Status status = Status.pending;
    private String statusMessage;
    private Object result;

    /** The node type as the workflow JSON names it. */
    public abstract String getSubType();

    /** Reads the node's options. */
    public abstract void parseOptions(JSONObject jOptions);

    /** Runs the node; a failure is recorded through {@link #failWith} rather than thrown. */
    public abstract void execute(GraphExecutionContext ctx);

    /** Reads the fields of the node object beside its options; by default {@code useCache}. */
    protected void parseNodeFields(JSONObject jNode) {
        // Off unless the node object sets it.
        useCache = jNode.optBoolean("useCache", false);
    }

    /** Reads the node object: its fields, then its options. */
    public void parseNode(JSONObject jNode) {
        parseNodeFields(jNode);
        JSONObject options = jNode.optJSONObject("options");
        // A missing options object becomes an empty one, so parseOptions never receives null.
        reparseOptions(options == null ? new JSONObject() : options);
    }

    /** Replaces the options and reads them again. */
    public void reparseOptions(JSONObject jOptions) {
        // The options are stored before parsing, so getOptionsJson inside parseOptions already
        // returns the new options. Because parseOptions can run again, it must reset any state it
        // fills.
        optionsJson = jOptions;
        parseOptions(jOptions);
    }

    public JSONObject getOptionsJson() {
        return optionsJson;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** Whether the run may keep this node's earlier output instead of running it again. */
    public boolean isUseCache() {
        return useCache;
    }

    /** The labels of the nodes this one reads. */
    public Set<String> getInputLabels() {
        // By default a node reads nothing and is ready at the start.
        return Collections.emptySet();
    }

    /** The files this node writes. */
    public List<Path> getOutputFiles(GraphExecutionContext ctx) {
        // With no files, the cache check never keeps this node.
        return Collections.emptyList();
    }

    /** What a progress card shows beyond the status, or null. */
    public JSONObject getProgressDetail(GraphExecutionContext ctx) {
        return null;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /** The node's result: a JSON object or array. */
    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    /** Marks the node failed with a message, logging the cause. */
    protected void failWith(String message, Exception ex) {
        // This does not throw, so execute should return after calling it.
        status = Status.failed;
        statusMessage = message;
        BLogger.logConditional(message);
        if (ex != null) {
            BLogger.logThrowableIfDebug(ex);
        }
    }

    /** The first message along the cause chain, or the exception's kind when none has one. */
    protected static String friendlyMessage(Exception ex) {
        // For example, a wrapper with a blank message around a cause with message "x" gives "x".
        // With no message anywhere, the result is the outer exception's simple class name.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t.getMessage() != null && !t.getMessage().trim().isEmpty()) {
                return t.getMessage();
            }
        }
        return ex.getClass().getSimpleName();
    }

    /** The data node named {@code label}, which must not have failed. */
    protected DataSourceNode requireDataSource(GraphExecutionContext ctx, String label) {
        GraphNode node = ctx.getNode(label);
        if (!(node instanceof DataSourceNode)) {
            // An empty label and a label of some other kind of node get different messages.
            throw new StructureLearningException(label == null || label.isEmpty()
                    ? "Node '" + getLabel() + "' needs a dataSource"
                    : "Node '" + getLabel() + "': '" + label + "' is not a data node");
        }
        // Only failed or skipped data is refused. A data node that is still pending passes.
        if (node.getStatus() == Status.failed || node.getStatus() == Status.skipped) {
            throw new StructureLearningException("Node '" + getLabel() + "': data '" + label + "' is not available");
        }
        return (DataSourceNode) node;
    }

    /** Checks that {@code label} names a model node that finished with success or warning. */
    protected void requireModelInput(GraphExecutionContext ctx, String label) {
        GraphNode node = ctx.getNode(label);
        if (!(node instanceof ModelNode)) {
            throw new StructureLearningException(label == null || label.isEmpty()
                    ? "Node '" + getLabel() + "' needs a model"
                    : "Node '" + getLabel() + "': '" + label + "' is not a model node");
        }
        // Stricter than the data check: only success or warning passes, and pending is refused.
        if (node.getStatus() != Status.success && node.getStatus() != Status.warning) {
            throw new StructureLearningException("Node '" + getLabel() + "': model '" + label + "' is not available");
        }
    }
}

package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.data.prepare.Preparation;
import com.valsafen.data.prepare.PrepareOptions;
import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Source node that provides a dataset to validate a learned network against.
 *
 * <p>It can either point at an external file (inherited {@code path}), give a
 * {@code description}, or <em>derive</em> a dataset by selecting a subset of
 * rows ({@code rows}, see {@link #getRows()}) from another data-source node or
 * from its own path, writing a sibling <i>name</i>.csv into the workflow
 * output folder.
 */
public class ValidationDataNode extends DataSourceNode {

    /** Node type id used in the workflow JSON. */
    public static final String TYPE = "validationData";

    private String dataSource = "";
    private PrepareOptions.Rows rows;
    /**
     * The CSV written by this node. Only set by {@link #execute} when
     * {@link #isDerived()}.
     */
    private Path outputPath;

    @Override
    public String getSubType() {
        return TYPE;
    }

    @Override
    public void parseOptions(JSONObject jOptions) {
        super.parseOptions(jOptions);
        dataSource = jOptions.optString("dataSource", "");
        JSONObject jRows = jOptions.optJSONObject("rows");
        // An absent or non-object "rows" leaves rows null, meaning no row selection.
        rows = jRows == null ? null : PrepareOptions.Rows.from(jRows);
    }

    /**
     * True when this node derives its own dataset (from another data-source
     * node and/or by selecting a row subset) instead of just reading
     * {@code path} as-is.
     */
    public boolean isDerived() {
        // Either option alone makes the node derived: a dataSource with no rows copies the
        // upstream table, and rows with no dataSource select from this node's own path.
        return !dataSource.isEmpty() || rows != null;
    }

    /** Label of the upstream data-source node to derive from, or "". */
    public String getDataSource() {
        return dataSource;
    }

    /** The row-selection ranges, or null. See {@link PrepareOptions.Rows}. */
    public PrepareOptions.Rows getRows() {
        return rows;
    }

    @Override
    public Set<String> getInputLabels() {
        return dataSource.isEmpty() ? Collections.emptySet() : Collections.singleton(dataSource);
    }

    /**
     * Path of the CSV this node writes to the workflow output folder when it is
     * {@link #isDerived() derived}. Throws if no output folder is set.
     */
    public Path outputPath(GraphExecutionContext ctx) {
        if (ctx.getOutputDirPath() == null) {
            throw new IllegalArgumentException("Validation Data that selects "
                    + "rows needs an output folder. Set one in Workflow Settings, then run again.");
        }
        return ctx.getOutputDirPath().resolve(getLabel() + ".csv");
    }

    @Override
    public Path resolvedPath(GraphExecutionContext ctx) {
        if (!isDerived()) {
            return super.resolvedPath(ctx);
        }
        // Prefers the path recorded by a successful execute; before that, the expected location is
        // computed, which still throws when no output folder is set.
        return outputPath != null ? outputPath : outputPath(ctx);
    }

    @Override
    public void execute(GraphExecutionContext ctx) {
        if (!isDerived()) {
            super.execute(ctx);
            return;
        }
        try {
            Path input;
            if (!dataSource.isEmpty()) {
                // The input is the upstream node's resolved path, so a derived upstream node must
                // have been executed or be able to compute its output path first.
                input = requireDataSource(ctx, dataSource).resolvedPath(ctx);
            } else {
                String path = getPath();
                if (path == null || path.isEmpty()) {
                    throw new IllegalArgumentException("Data source path is required");
                }
                input = ctx.resolveConfigPath(path);
            }
            if (!ctx.files().isFile(input)) {
                throw new IllegalArgumentException("Data file not found or not readable: " + input);
            }
            CsvTable table = Preparation.applyRowSelection(ctx.files().table(input), rows);
            Path out = outputPath(ctx);
            // The output folder may not exist yet; writing without creating it would fail.
            Files.createDirectories(out.getParent());
            ctx.files().writeTable(out, table);
            // Recorded only after the write succeeds, so a failed run leaves resolvedPath falling
            // back to the computed location.
            outputPath = out;

            setResult(new JSONObject()
                    .put("path", out.toAbsolutePath().toString())
                    .put("description", getDescription())
                    .put("columns", table.columnCount())
                    .put("rows", table.rowCount()));
            setStatus(GraphNode.Status.success);
        } catch (Exception ex) {
            // Any failure, including a missing output folder or an unreadable input, is reported
            // through failWith rather than thrown to the caller.
            failWith("Validation Data '" + getLabel() + "' failed: " + friendlyMessage(ex), ex);
        }
    }

    @Override
    public List<Path> getOutputFiles(GraphExecutionContext ctx) {
        // Non-derived nodes write nothing, so they report no output files; derived ones report the
        // path even before execute has run.
        return isDerived()
                ? Collections.singletonList(outputPath(ctx))
                : Collections.<Path>emptyList();
    }
}

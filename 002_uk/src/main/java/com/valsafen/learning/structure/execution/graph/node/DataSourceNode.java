package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.data.prepare.Preparation;
import com.valsafen.data.prepare.PrepareOptions;
import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.execution.graph.Declarations;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;

/**
 * A CSV file with a header row. Options: {@code path} (relative to the workflow's folder),
 * {@code description}, and {@code declare}, which passes the relations found in the data on to
 * the structure learning it feeds (see {@link Declarations}).
 */
public class DataSourceNode extends GraphNode {

    /** Node type id used in the workflow JSON. */
    public static final String TYPE = "dataSource";

    /**
     * Stays empty until parsed. resolvedPath rejects an empty path.
     */
    private String path = "";
    private Boolean declare;
    /**
     * Measured on first use and kept for this node's lifetime. Nothing here clears it.
     */
    private Declarations.Declared declared;

    @Override
    public String getSubType() {
        return TYPE;
    }

    @Override
    public void parseOptions(JSONObject jOptions) {
        path = jOptions.optString("path", "");
        // Only a JSON boolean counts. A string "true" or the number 1 gives null, which declares()
        // treats as off.
        declare = jOptions.opt("declare") instanceof Boolean ? (Boolean) jOptions.opt("declare") : null;
    }

    /** The configured path, as written. */
    public String getPath() {
        return path;
    }

    public String getDescription() {
        return getOptionsJson().optString("description", "");
    }

    /** The declare option, or null when it is not set. */
    public Boolean getDeclare() {
        return declare;
    }

    /** Whether this node declares its relations to what it feeds; off unless set. */
    public boolean declares() {
        // Both null and false mean no declaration.
        return Boolean.TRUE.equals(getDeclare());
    }

    /** The file this node's data is read from. */
    public Path resolvedPath(GraphExecutionContext ctx) {
        String p = getPath();
        if (p == null || p.isEmpty()) {
            throw new IllegalArgumentException("Data source path is required");
        }
        return ctx.resolveConfigPath(p);
    }

    @Override
    public void execute(GraphExecutionContext ctx) {
        try {
            Path input = resolvedPath(ctx);
            // Checked first so that a missing file gives this message instead of an error from
            // reading the table.
            if (!ctx.files().isFile(input)) {
                throw new IllegalArgumentException("Data file not found or not readable: " + input);
            }
            CsvTable table = ctx.files().table(input);
            setResult(new JSONObject()
                    .put("path", input.toAbsolutePath().toString())
                    .put("description", getDescription())
                    .put("columns", table.columnCount())
                    .put("rows", table.rowCount()));
            setStatus(Status.success);
        } catch (Exception ex) {
            // Every error, including an empty path, marks the node failed instead of being thrown.
            failWith("Data Source '" + getLabel() + "' failed: " + friendlyMessage(ex), ex);
        }
    }

    /** The relations this node declares, measured once. */
    public Declarations.Declared declaredRelations(GraphExecutionContext ctx) throws IOException {
        // When measuring throws, declared stays null and the next call measures again.
        if (declared == null) {
            declared = measureDeclaration(ctx);
        }
        return declared;
    }

    /** The relations found in the data this node provides. */
    protected Declarations.Declared measureDeclaration(GraphExecutionContext ctx) throws IOException {
        Preparation.Result r = sourceRelations(ctx.files().table(resolvedPath(ctx)));
        return new Declarations.Declared(r.getIdentities(), r.getPartitionedIdentities(),
                r.getRatioIdentities(), r.getTable().headers());
    }

    /** The column names of the data this node provides. */
    public List<String> outputHeaders(GraphExecutionContext ctx) throws IOException {
        return ctx.files().table(resolvedPath(ctx)).headers();
    }

    /** A preparation pass that only looks for relations in the table, binning nothing. */
    public static Preparation.Result sourceRelations(CsvTable table) {
        // Turns on the deterministic declaration and turns off binning, so the pass only finds
        // relations.
        return Preparation.processTable(table, PrepareOptions.fromJson(new JSONObject()
                .put("deterministic", new JSONObject().put("declare", true))
                .put("binning", new JSONObject().put("enabled", false))));
    }
}

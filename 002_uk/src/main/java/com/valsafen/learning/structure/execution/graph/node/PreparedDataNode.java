/*
 * Turns the CSV of an upstream data node into a prepared CSV in the run's output folder and
 * reports what preparation did. parseOptions sets the upstream label and the preparation settings,
 * which execute and measureDeclaration both use. execute reads the upstream table, runs
 * Preparation.processTable, writes outputDir/LABEL.csv and records a JSON summary. loadFromCache
 * can instead mark the node successful when that file already exists, which leaves the prepared
 * result unset.
 */
package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.data.prepare.Preparation;
import com.valsafen.data.prepare.PrepareOptions;
import com.valsafen.data.relations.DeterministicIdentity;
import com.valsafen.data.relations.Identities;
import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.execution.graph.Declarations;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreparedDataNode extends DataSourceNode {

    public static final String TYPE = "preparedData";

    /**
     * Upstream data node, by its label.
     */
    private String dataSource;
    /**
     * Starts as an empty object, so getOptions returns non-null even before parseOptions runs.
     */
    private JSONObject options = new JSONObject();
    /**
     * Null until parseOptions runs, and execute and getDeclare read it, so options must be parsed
     * first.
     */
    private PrepareOptions prepareOptions;

    /** Resolved CSV set during this run; null means "derive from the output folder and label". */
    private Path outputPath;
    /**
     * Set only by execute, so it stays null when the node was satisfied from cache.
     */
    private Preparation.Result prepared;

    @Override
    public String getSubType() {
        return TYPE;
    }

    @Override
    protected void parseNodeFields(JSONObject jNode) {
        // Configuration comes from the options payload.
    }

    @Override
    public void parseOptions(JSONObject jOptions) {
        this.options = jOptions;
        this.dataSource = jOptions.optString("dataSource", "");
        this.prepareOptions = PrepareOptions.fromJson(jOptions);
    }

    @Override
    public Set<String> getInputLabels() {
        // An empty label means there is no upstream node, so no inputs are reported.
        return dataSource.isEmpty() ? Collections.emptySet() : Collections.singleton(dataSource);
    }

    /** The default output CSV: outputDir/LABEL.csv. Requires the output folder. */
    public Path outputPath(GraphExecutionContext ctx) {
        // Checked before resolving so that a missing folder gives a message the user can act on;
        // for example, label sales with folder out gives out/sales.csv.
        if (ctx.getOutputDirPath() == null) {
            throw new IllegalArgumentException("Prepared Data nodes need an output folder. "
                    + "Set one in Workflow Settings, then run again.");
        }
        return ctx.getOutputDirPath().resolve(getLabel() + ".csv");
    }

    @Override
    public Path resolvedPath(GraphExecutionContext ctx) {
        // Prefers the path recorded by a run or a cache hit; before either of these, it falls back
        // to the default path, which throws when no output folder is set.
        return outputPath != null ? outputPath : outputPath(ctx);
    }

    @Override
    public String getPath() {
        return outputPath == null ? null : outputPath.toAbsolutePath().toString();
    }

    @Override
    public void execute(GraphExecutionContext ctx) {
        try {
            DataSourceNode input = requireDataSource(ctx, dataSource);
            Path inputPath = input.resolvedPath(ctx);
            // Checking up front makes a missing file report its path instead of a lower-level read
            // error.
            if (!ctx.files().isFile(inputPath)) {
                throw new IllegalArgumentException("Data file not found or not readable: " + inputPath);
            }

            CsvTable table = ctx.files().table(inputPath);
            prepared = Preparation.processTable(table, prepareOptions);

            Path out = outputPath(ctx);
            // The output folder may not exist yet, so its parents are created before writing.
            Files.createDirectories(out.getParent());
            ctx.files().writeTable(out, prepared.getTable());
            // Recorded only after the write succeeds, so a failed run leaves getPath unchanged.
            outputPath = out;

            setResult(summary(out));
            setStatus(GraphNode.Status.success);
        }
        catch (Exception ex) {
            // Every exception, including an IOException from writing, becomes a node failure
            // carrying the label, rather than propagating.
            failWith("Prepared Data '" + getLabel() + "' failed: " + friendlyMessage(ex), ex);
        }
    }

    /**
     * Warm start: if the output CSV already exists, reuse it instead of re-running this node.
     * Returns true and marks the node successful if the CSV was found.
     */
    public boolean loadFromCache(GraphExecutionContext ctx) {
        Path out = outputPath(ctx);
        // Only existence is checked, and returning false changes no state.
        if (!ctx.files().isFile(out)) {
            return false;
        }
        outputPath = out;
        // No preparation ran, so the result carries only the path and a cached flag, with no
        // counts.
        JSONObject result = new JSONObject()
                .put("path", out.toAbsolutePath().toString())
                .put("cached", true);
        setResult(result);
        setStatus(GraphNode.Status.success);
        return true;
    }

    private JSONObject summary(Path out) {
        JSONObject result = new JSONObject();
        result.put("path", out.toAbsolutePath().toString());
        result.put("description", getDescription());
        result.put("columns", prepared.getTable().columnCount());
        result.put("rows", prepared.getTable().rowCount());

        JSONObject rowCounts = new JSONObject();
        for (Map.Entry<String, Integer> e : prepared.getRowCounts().entrySet()) {
            rowCounts.put(e.getKey(), e.getValue());
        }
        result.put("rowCounts", rowCounts);

        // What deterministic filling did this run: columns -> number of values filled.
        JSONObject filled = new JSONObject();
        for (Map.Entry<String, Integer> e : prepared.getDeterministicFilled().entries()) {
            filled.put(e.getKey(), e.getValue());
        }
        result.put("deterministicFilled", filled);

        // Relations summary: key, expression and exactness of each identity.
        JSONArray relations = new JSONArray();
        for (DeterministicIdentity id : prepared.getIdentities()) {
            relations.put(new JSONObject()
                    .put("key", Identities.identityKey(id))
                    .put("expression", id.getExpression())
                    .put("exact", id.isExact()));
        }
        result.put("relations", relations);
        // Reports only how many columns were binned, not their buckets.
        result.put("binnedColumns", prepared.getBuckets().size());
        return result;
    }

    public String getDataSource() {
        return dataSource;
    }

    @Override
    public Boolean getDeclare() {
        PrepareOptions.Deterministic d = prepareOptions.getDeterministic();
        // A missing deterministic section leaves declaring null rather than false.
        return d == null ? null : d.getDeclare();
    }

    @Override
    public boolean declares() {
        // Default off: declaring must be turned on explicitly.
        return Boolean.TRUE.equals(getDeclare());
    }

    @Override
    protected Declarations.Declared measureDeclaration(GraphExecutionContext ctx) throws IOException {
        // Re-derive the prepared schema even when the CSV came from cache (so `prepared` is unset).
        Preparation.Result r = prepared;
        // Re-reads and re-prepares the upstream table with the same options, and the fresh result
        // is not stored back into prepared.
        if (r == null) {
            DataSourceNode input = requireDataSource(ctx, dataSource);
            r = Preparation.processTable(ctx.files().table(input.resolvedPath(ctx)), prepareOptions);
        }
        return new Declarations.Declared(r.getIdentities(), r.getPartitionedIdentities(),
                r.getRatioIdentities(), r.getTable().headers());
    }

    public Preparation.Result getPrepared() {
        return prepared;
    }

    public JSONObject getOptions() {
        return options;
    }

    @Override
    public List<Path> getOutputFiles(GraphExecutionContext ctx) {
        // Always uses the default derived path rather than one recorded by this run, so it throws
        // without an output folder.
        return Collections.singletonList(outputPath(ctx));
    }
}

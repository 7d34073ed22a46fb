package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.api.util.CsvWriter;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node that measures models rather than making one. Its results are written to
 * <i>label</i>{@code .json} in the output folder and, when the {@code outputFile} option names a
 * file, also to that file: as CSV when its name ends in {@code .csv}, as JSON otherwise.
 */
public abstract class EvaluationNode extends GraphNode {

    /**
     * An empty value means no extra file is written.
     */
    private String outputFile = "";

    /** Reads the {@code outputFile} option. */
    protected void parseOutputFileOptions(JSONObject jOptions) {
        outputFile = jOptions.optString("outputFile", "");
    }

    /** The file the results are written to. */
    public Path getEvalPath(GraphExecutionContext ctx) {
        // The label is used as written, with its case kept. For example, label "Eval" writes
        // Eval.json.
        return ctx.getOutputDirPath().resolve(getLabel() + ".json");
    }

    /** Writes the results to the {@code outputFile}, when one is named. */
    protected void writeOutputFileIfRequested(GraphExecutionContext ctx, JSONArray results) throws IOException {
        if (outputFile.isEmpty()) {
            return;
        }
        Path path = ctx.resolveConfigPath(outputFile);
        // The extension test ignores case, so "out.CSV" is written as CSV.
        byte[] bytes = path.getFileName().toString().toLowerCase().endsWith(".csv")
                ? CsvWriter.toBytes(toCsvRows(results), ",")
                : results.toString(2).getBytes(StandardCharsets.UTF_8);
        ctx.files().write(path, bytes);
    }

    /** The results as CSV rows, the header first. */
    protected abstract List<List<Object>> toCsvRows(JSONArray results);

    @Override
    public List<Path> getOutputFiles(GraphExecutionContext ctx) {
        List<Path> files = new ArrayList<>();
        // The eval file comes first because the cache check reads back only the first output file.
        files.add(getEvalPath(ctx));
        if (!outputFile.isEmpty()) {
            files.add(ctx.resolveConfigPath(outputFile));
        }
        return files;
    }
}

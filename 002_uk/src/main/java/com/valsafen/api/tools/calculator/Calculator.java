package com.valsafen.api.tools.calculator;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import com.valsafen.api.exception.CalculationException;
import com.valsafen.api.io.FileAdapter;
import com.valsafen.api.model.CalculationResult;
import com.valsafen.api.model.DataSet;
import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.api.model.ResultValue;
import com.valsafen.api.util.CsvReader;
import com.valsafen.api.util.CsvWriter;

/**
 * Calculates a model for each case of a data file and writes the results.
 *
 * <p>The data file is CSV with a header: a column named {@code Case} (or {@code id}) names each case,
 * every other column names a node, as {@code node} when one network has it or as
 * {@code network.node}; a cell holds a state label or a number, an empty cell no evidence. A
 * {@code .json} data file holds data sets in the model format (an array, or {@code {dataSets: [...]}}).
 *
 * <p>The output is CSV with the columns {@code Case, Network, Node, State, Probability}, one row per
 * state of every node in every case; an output path ending in {@code .json} gets {@code {dataSets:
 * [...]}} with the results instead.
 *
 * <p>{@link #execute()} answers 0 when every case was calculated, 1 when some cases could not be
 * (their rows are left out), 2 when the data or output file failed, 3 when the model could not be
 * loaded or calculated for any case (it is then not kept for reuse) and 4 when stopped on request.
 */
public class Calculator {

    public static final int OK = 0, SOME_CASES_FAILED = 1, FILE_FAILED = 2, MODEL_FAILED = 3, STOPPED = 4;

    private String modelPath;

    private Model model;

    private String dataPath;

    private String outputPath;

    private BooleanSupplier stop = () -> false;

    private Consumer<String> lines = line -> { };

    private final StringBuilder transcript = new StringBuilder();

    /** Loads the model from this file. */
    public Calculator withModel(String path) {
        this.modelPath = path;
        // Clearing the model makes execute load it again from the path.
        this.model = null;
        return this;
    }

    /** Uses a model already loaded; the cases are removed from it again afterwards. */
    public Calculator withLoadedModel(Model model) {
        this.model = model;
        this.modelPath = null;
        return this;
    }

    public Calculator withData(String path) {
        this.dataPath = path;
        return this;
    }

    public Calculator savingTo(String path) {
        this.outputPath = path;
        return this;
    }

    /** Stops before the next case once the condition holds. */
    public Calculator stoppingWhen(BooleanSupplier condition) {
        this.stop = condition;
        return this;
    }

    /** Receives each transcript line as it is written. */
    public Calculator sendingLinesTo(Consumer<String> consumer) {
        this.lines = consumer;
        return this;
    }

    /** The model calculated, or null before it is loaded. */
    public Model getModel() {
        return model;
    }

    /** Everything the calculator reported, one line each. */
    public String getTranscript() {
        return transcript.toString();
    }

    private void say(String line) {
        transcript.append(line).append('\n');
        lines.accept(line);
    }

    /** Runs the calculation; see the class comment for the codes. */
    public int execute() {
        // A model from withLoadedModel or an earlier run is reused; only a null one is loaded. A
        // failed load leaves it null.
        if (model == null) {
            try {
                model = Model.loadModel(modelPath);
                say("Loaded model " + modelPath);
            } catch (Exception ex) {
                say("Failed: the model could not be loaded: " + ex.getMessage());
                return MODEL_FAILED;
            }
        }
        // The list is filled inside calculate so that this finally block removes every case
        // created, including after a read error, a stop or a failure.
        List<DataSet> cases = new ArrayList<>();
        try {
            return calculate(cases);
        } finally {
            for (DataSet ds : cases) {
                model.removeDataSet(ds);
            }
        }
    }

    private int calculate(List<DataSet> cases) {
        try {
            readCases(cases);
        } catch (Exception ex) {
            say("Failed: the data file could not be read: " + ex.getMessage());
            return FILE_FAILED;
        }
        say("Read " + cases.size() + " case(s) from " + dataPath);
        List<DataSet> done = new ArrayList<>();
        // The first stop check comes after reading, so cases already created are still removed.
        if (stop.getAsBoolean()) {
            say("Stopped");
            return STOPPED;
        }
        try {
            // All cases are tried in one call first; only a CalculationException falls back to one
            // call per case.
            model.calculate(null, cases);
            done.addAll(cases);
        } catch (CalculationException all) {
            // Calculated one by one, so that one case that cannot be calculated leaves the others.
            for (DataSet ds : cases) {
                // Stopping returns STOPPED without writing, even for cases already calculated.
                if (stop.getAsBoolean()) {
                    say("Stopped");
                    return STOPPED;
                }
                try {
                    model.calculate(null, Arrays.asList(ds));
                    done.add(ds);
                } catch (CalculationException ex) {
                    say("Case " + ds.getId() + " failed: " + ex.getMessage());
                }
            }
        } catch (RuntimeException ex) {
            say("Failed: the model could not be calculated: " + ex.getMessage());
            return MODEL_FAILED;
        }
        say("Calculated " + done.size() + " of " + cases.size() + " case(s)");
        // A file with no cases is not a failure: the output gets only the header (or an empty
        // dataSets array), and the answer is OK.
        if (done.isEmpty() && !cases.isEmpty()) {
            return MODEL_FAILED;
        }
        try {
            write(done);
        } catch (Exception ex) {
            say("Failed: the output could not be written: " + ex.getMessage());
            return FILE_FAILED;
        }
        say("Wrote " + outputPath);
        return done.size() == cases.size() ? OK : SOME_CASES_FAILED;
    }

    private void readCases(List<DataSet> cases) throws Exception {
        // The extension alone picks the format, ignoring case; anything else is read as CSV.
        if (dataPath.toLowerCase().endsWith(".json")) {
            String text = FileAdapter.readText(dataPath).trim();
            // A top-level array is taken as the data sets; otherwise the text must be an object
            // with a dataSets array, or parsing throws.
            JSONArray array = text.startsWith("[") ? new JSONArray(text)
                    : new JSONObject(text).getJSONArray(DataSet.Field.dataSets.toString());
            for (int i = 0; i < array.length(); i++) {
                cases.add(model.createDataSet(array.getJSONObject(i)));
            }
            return;
        }
        List<List<String>> rows;
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(dataPath), StandardCharsets.UTF_8)) {
            rows = CsvReader.readCsv(reader, ",");
        }
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("the file has no header");
        }
        List<String> header = rows.get(0);
        Node[] nodes = new Node[header.size()];
        int idColumn = -1;
        for (int c = 0; c < header.size(); c++) {
            String h = header.get(c).trim();
            // Only the first column named Case or id, ignoring case, is the id column; a later one
            // must name a node.
            if (idColumn < 0 && (h.equalsIgnoreCase("case") || h.equalsIgnoreCase("id"))) {
                idColumn = c;
                continue;
            }
            nodes[c] = node(h);
            if (nodes[c] == null) {
                // One column that names no node fails the whole file, before any case is created.
                throw new IllegalArgumentException("column " + h + " names no node of the model (or one in several networks)");
            }
        }
        for (int r = 1; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            // A row with no id, or too short to reach the id column, is named by its position: the
            // first data row is "Case 1". Blank lines are not counted.
            String id = idColumn >= 0 && idColumn < row.size() && !row.get(idColumn).trim().isEmpty()
                    ? row.get(idColumn).trim() : "Case " + r;
            DataSet ds = model.createDataSet(new JSONObject().put(DataSet.Field.id.toString(), id));
            cases.add(ds);
            // Cells beyond the header are ignored, and a short row gives its missing columns no
            // evidence.
            for (int c = 0; c < nodes.length && c < row.size(); c++) {
                String cell = row.get(c).trim();
                if (nodes[c] != null && !cell.isEmpty()) {
                    try {
                        ds.setObservation(nodes[c], cell);
                    } catch (Exception ex) {
                        say("Case " + id + ": value " + cell + " of " + nodes[c] + " skipped: " + ex.getMessage());
                    }
                }
            }
        }
    }

    private Node node(String name) {
        // A name qualified at its first dot is tried first. If that finds nothing, the whole name,
        // dots included, is looked up in every network.
        int dot = name.indexOf('.');
        if (dot > 0 && model.getNetwork(name.substring(0, dot)) != null) {
            Node n = model.getNetwork(name.substring(0, dot)).getNode(name.substring(dot + 1));
            if (n != null) {
                return n;
            }
        }
        Node found = null;
        for (Network network : model.getNetworkList()) {
            Node n = network.getNode(name);
            if (n != null) {
                // A name found in two networks is ambiguous, so it is refused rather than guessed.
                if (found != null) {
                    return null;
                }
                found = n;
            }
        }
        return found;
    }

    private void write(List<DataSet> done) throws Exception {
        String text;
        if (outputPath.toLowerCase().endsWith(".json")) {
            JSONArray array = new JSONArray();
            // JSON output is each calculated data set's own toJson, in place of the result rows.
            done.forEach(ds -> array.put(ds.toJson()));
            text = new JSONObject().put(DataSet.Field.dataSets.toString(), array).toString();
        } else {
            List<List<Object>> rows = new ArrayList<>();
            rows.add(Arrays.asList("Case", "Network", "Node", "State", "Probability"));
            for (DataSet ds : done) {
                for (CalculationResult result : ds.getCalculationResults()) {
                    for (ResultValue v : result.getResultValues()) {
                        rows.add(Arrays.asList(ds.getId(), result.getNode().getNetwork().getId(), result.getNode().getId(),
                                v.getLabel(), v.getValue()));
                    }
                }
            }
            text = CsvWriter.toText(rows, ",");
        }
        // The file is written only once the whole text is built, so a failure while building
        // leaves an existing file untouched.
        Files.write(Paths.get(outputPath), text.getBytes(StandardCharsets.UTF_8));
    }
}

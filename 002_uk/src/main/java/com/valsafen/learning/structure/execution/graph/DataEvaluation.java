package com.valsafen.learning.structure.execution.graph;

import com.valsafen.data.prepare.Bin;
import com.valsafen.data.prepare.Preparation;
import com.valsafen.data.prepare.PrepareOptions;
import com.valsafen.data.relations.FillResult;
import com.valsafen.data.table.ColumnAnalysis;
import com.valsafen.data.table.ColumnInfo;
import com.valsafen.data.table.CsvTable;
import com.valsafen.data.table.JsCompat;
import com.valsafen.learning.structure.execution.graph.node.DataSourceNode;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;
import com.valsafen.learning.structure.execution.graph.node.PreparedDataNode;
import com.valsafen.learning.structure.execution.graph.node.ValidationDataNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Evaluates the data nodes of a workflow.
 *
 * <p>The data behind a {@link DataSourceNode} (and a derived
 * {@link ValidationDataNode} without an upstream data source) is read through the
 * {@link SourceReader}; a {@link PreparedDataNode} derives its data by running
 * {@link Preparation} over its single {@code dataSource}'s table. Tables, column
 * analyses and preparation passes are memoized per node label
 * (case-insensitively).
 *
 * <p>File read failures are not handled here; the exception propagates to the
 * caller.
 */
public final class DataEvaluation {

  /** Reads and parses a CSV from a resolved path; swappable for tests. */
  @FunctionalInterface
  public interface SourceReader {
    CsvTable read(Path path) throws IOException;
  }

  /**
   * Resolved through ctx() when a read happens, not captured at construction, so the field
   * initializer can reference ctx before the constructor sets it.
   */
  private SourceReader sourceReader = path -> ctx().files().table(path);

  /** Replaces the reader used for data source files. */
  public DataEvaluation readSourcesWith(SourceReader reader) {
    this.sourceReader = reader;
    return this;
  }

  private final WorkflowGraph graph;
  private final GraphExecutionContext ctx;

  private GraphExecutionContext ctx() {
    return ctx;
  }

  private final Map<String, CsvTable> tables = new HashMap<>();
  private final Map<String, List<ColumnInfo>> columns = new HashMap<>();
  private final Map<String, Preparation.Result> passes = new HashMap<>();

  public DataEvaluation(WorkflowGraph graph, GraphExecutionContext ctx) {
    this.graph = graph;
    this.ctx = ctx;
  }

  /** The canonical table of a data node: a data source's configured-path file,
   * a Prepared Data node's single {@code dataSource} after preparation, or a
   * derived Validation Data node's row selection. Memoized per node. */
  public CsvTable table(String label)
      throws Exception {
    // Keys are lowercased so differently cased labels share one cache entry; graph.getNode still
    // receives the original label.
    String key = label.toLowerCase();
    CsvTable cached = tables.get(key);
    if (cached != null) {
      return cached;
    }
    GraphNode node = graph.getNode(label);
    CsvTable table;
    if (node instanceof PreparedDataNode) {
      String parent = ((PreparedDataNode) node).getDataSource();
      // Rejects a self reference, which would otherwise recurse forever; longer cycles through
      // other nodes are not detected and recurse until the stack overflows.
      if (parent == null || parent.isEmpty() || parent.equalsIgnoreCase(label)) {
        throw new IllegalStateException("Prepared Data \"" + label + "\" has no data");
      }
      // Recursion resolves and caches the parent table first.
      Preparation.Result pass = Preparation.processTable(table(parent),
          PrepareOptions.fromJson(node.getOptionsJson()));
      // Stored before the table is cached, so a cached table always has its pass recorded, and
      // pass() and describe() can read it.
      passes.put(key, pass); // the pass detail the node's describe report shows
      table = pass.getTable();
    } else if (node instanceof ValidationDataNode
        && ((ValidationDataNode) node).isDerived()) {
      // The input is the node's upstream data source when set, otherwise a direct
      // read of its configured path; the row selection is then applied to it.
      ValidationDataNode v = (ValidationDataNode) node;
      CsvTable input;
      // getDataSource is dereferenced without a null check, so a derived node must return a
      // non-null string here.
      if (!v.getDataSource().isEmpty()) {
        if (v.getDataSource().equalsIgnoreCase(label)) {
          throw new IllegalStateException("Validation Data \"" + label + "\" reads itself");
        }
        input = table(v.getDataSource()); // an upstream node's resolved data
      } else {
        // Reads the file directly on every cache miss, bypassing any DataSourceNode for the same
        // path.
        input = sourceReader.read(ctx.resolveConfigPath(v.getPath()));
      }
      table = Preparation.applyRowSelection(input, v.getRows());
    } else if (node instanceof DataSourceNode) {
      String path = ((DataSourceNode) node).getPath();
      if (path == null || path.isEmpty()) {
        throw new IllegalStateException("\"" + label + "\" has no data file");
      }
      table = sourceReader.read(ctx.resolveConfigPath(path));
    } else {
      throw new IllegalStateException("\"" + label + "\" is not a data node");
    }
    // Only successful results are cached; a thrown exception leaves no entry, so the next call
    // retries.
    tables.put(key, table);
    return table;
  }

  /** Per-column analysis of the node's canonical table, memoized. */
  public List<ColumnInfo> columns(String label) throws Exception {
    String key = label.toLowerCase();
    List<ColumnInfo> cached = columns.get(key);
    if (cached == null) {
      cached = ColumnAnalysis.analyze(table(label));
      columns.put(key, cached);
    }
    return cached;
  }

  /** The preparation result of a Prepared Data node — null for other nodes. */
  public Preparation.Result pass(String label) throws Exception {
    // Called for its caching side effect only; non-prepared nodes leave no pass entry and return
    // null.
    table(label); // runs the pipeline for prepared nodes (cached)
    return passes.get(label.toLowerCase());
  }

  /** A JSON description of one data node's table and, for a Prepared Data node,
   * its preparation pass. */
  public JSONObject describe(String label) throws Exception {
    CsvTable table = table(label);
    JSONObject out = new JSONObject().put("node", label).put("rows", table.rowCount())
        .put("columns", new JSONArray(table.headers()))
        .put("constantColumns", new JSONArray(constantColumns(table)));
    // Present only when this node itself is a Prepared Data node; an upstream pass is not
    // reported.
    Preparation.Result pass = passes.get(label.toLowerCase());
    if (pass != null) {
      JSONObject rowCounts = new JSONObject();
      for (Map.Entry<String, Integer> e : pass.getRowCounts().entrySet()) {
        rowCounts.put(e.getKey(), e.getValue());
      }
      JSONObject filled = new JSONObject();
      for (Map.Entry<String, Integer> e : pass.getDeterministicFilled().entries()) {
        filled.put(e.getKey(), e.getValue());
      }
      JSONArray declined = new JSONArray();
      for (FillResult.Declined dc : pass.getDeterministicDeclined()) {
        declined.put(new JSONObject().put("column", dc.getColumn()).put("via", dc.getVia())
            .put("error", number(dc.getError())).put("required", number(dc.getRequired())));
      }
      JSONObject buckets = new JSONObject();
      for (Map.Entry<String, Preparation.ColumnBins> e : pass.getBuckets().entries()) {
        JSONArray bins = new JSONArray();
        for (Bin b : e.getValue().getBins()) {
          bins.put(new JSONObject().put("lower", number(b.getLower()))
              .put("upper", number(b.getUpper())).put("count", b.getCount()));
        }
        buckets.put(e.getKey(), new JSONObject().put("bins", bins)
            .put("isInteger", e.getValue().isInteger()));
      }
      out.put("rowCounts", rowCounts)
          .put("deterministicFilled", filled)
          .put("deterministicDeclined", declined)
          .put("deterministicBackSolved", pass.getDeterministicBackSolved())
          .put("deterministicBackSolvable", pass.getDeterministicBackSolvable())
          .put("buckets", buckets);
    }
    return out;
  }

  /** A finite number as is, anything else as JSON null. */
  private static Object number(double v) {
    // JSONObject rejects non-finite doubles, so NaN and infinities become null.
    return Double.isFinite(v) ? Double.valueOf(v) : JSONObject.NULL;
  }

  /**
   * The columns of a table that carry AT MOST ONE distinct non-blank value.
   */
  static List<String> constantColumns(CsvTable table) {
    List<String> out = new ArrayList<>();
    for (int c = 0; c < table.columnCount(); c++) {
      Set<String> seen = new HashSet<>();
      // Stops scanning once a second distinct value is seen; blank cells are ignored, so an
      // all-blank column counts as constant.
      for (int r = 0; r < table.rowCount() && seen.size() <= 1; r++) {
        String v = JsCompat.trim(table.cell(r, c));
        if (!v.isEmpty()) {
          seen.add(v);
        }
      }
      if (seen.size() <= 1) {
        out.add(table.header(c));
      }
    }
    return out;
  }
}

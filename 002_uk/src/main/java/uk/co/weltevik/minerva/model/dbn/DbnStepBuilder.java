/*
 * Finds one network of a model by id and turns it into a step object with four parts: a list of
 * nodes, a filtered time table, a horizon that is never negative, and up to three optional
 * settings. build reads the nodes once, in the network's order, and gives each a role and a table
 * shape. parents turns the network's links into parent names that carry their lag. timeTable keeps
 * only the data-table columns that name one of the node ids collected earlier. Notes about dropped
 * columns build up in the Build and are copied to the caller's list at the end.
 */
package uk.co.weltevik.minerva.model.dbn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flattens a dynamic network of a model ({@code {networks, links, dataTables, dataSets}}) into the
 * step the engine runs: one entry per node with its role (static, link, input or dynamic), its
 * expression and first-step expression, or its states with its table and the table's parents
 * ({@code x}, {@code Previous(x)}, {@code Previous(x, k)}) and first-step table, or its partitions
 * and expressions; and the time table of the network's "dbn" block, with only the columns that
 * name a node (the time column gives the times).
 */
public final class DbnStepBuilder {

    /**
     * Only static methods are used, so no instance is made.
     */
    private DbnStepBuilder() {
    }

    /** The built step, and what was left out of it. */
    public static final class Build {
        /**
         * Stays null until build finishes.
         */
        public JSONObject step;
        /**
         * Gets one sentence for each data-table column that was left out.
         */
        public final List<String> notes = new ArrayList<>();
    }

    /**
     * Only these node types get a nodeType and states; any other type, including the default
     * ContinuousInterval, gets neither.
     */
    private static final List<String> DISCRETE = Arrays.asList("Labelled", "Boolean", "Ranked", "DiscreteReal");

    /**
     * Throws IllegalArgumentException when no network has the id; notes may be null.
     */
    public static Build build(JSONObject model, String networkId, List<String> notes) {
        JSONObject net = null;
        JSONArray nets = model.optJSONArray("networks");
        // The loop does not stop at the first match, so if two networks share an id the last one
        // is used.
        for (int i = 0; nets != null && i < nets.length(); i++)
            if (networkId.equals(nets.getJSONObject(i).optString("id"))) net = nets.getJSONObject(i);
        if (net == null) throw new IllegalArgumentException("No network " + networkId + " in the model.");
        Build b = new Build();
        // With no links, parents() returns empty arrays.
        JSONArray links = net.optJSONArray("links") == null ? new JSONArray() : net.getJSONArray("links");
        JSONArray nodes = new JSONArray();
        List<String> ids = new ArrayList<>();
        // The nodes array and each node's id are required; getJSONArray and getString throw if
        // they are missing.
        JSONArray ns = net.getJSONArray("nodes");
        for (int i = 0; i < ns.length(); i++) {
            JSONObject n = ns.getJSONObject(i);
            String id = n.getString("id");
            ids.add(id);
            JSONObject cfg = n.optJSONObject("configuration") == null ? new JSONObject() : n.getJSONObject("configuration");
            JSONObject tb = cfg.optJSONObject("table") == null ? new JSONObject() : cfg.getJSONObject("table");
            String tr = n.optString("timeRole", "");
            // A timeRole of "static" becomes "link" when the configuration's input is true, and
            // "static" otherwise; "input" stays "input"; any other value, or none, becomes
            // "dynamic".
            String role = "static".equals(tr) ? (cfg.optBoolean("input", false) ? "link" : "static")
                    : "input".equals(tr) ? "input" : "dynamic";
            JSONObject s = new JSONObject().put("id", id).put("role", role);
            String type = cfg.optString("type", "ContinuousInterval");
            if (DISCRETE.contains(type)) {
                s.put("nodeType", type).put("states", cfg.optJSONArray("states") != null ? cfg.getJSONArray("states")
                        : new JSONArray().put("False").put("True"));
            }
            // Any table type other than Manual or Partitioned, including a missing one, is handled
            // as an expression.
            String tt = tb.optString("type", "Expression");
            JSONArray ex = tb.optJSONArray("expressions");
            if ("Manual".equals(tt)) {
                s.put("probabilities", tb.optJSONArray("probabilities") == null ? new JSONArray() : tb.get("probabilities"));
                s.put("parents", parents(links, id));
                // The initial entries are added only when the initialProbabilities key is present.
                if (tb.has("initialProbabilities")) {
                    s.put("initial", tb.get("initialProbabilities"));
                    s.put("initialParents", tb.optJSONArray("initialParents") == null ? new JSONArray() : tb.get("initialParents"));
                }
            } else if ("Partitioned".equals(tt)) {
                s.put("partitions", tb.optJSONArray("partitions") == null ? new JSONArray() : tb.get("partitions"));
                s.put("expressions", ex == null ? new JSONArray() : ex);
                // Only the first initial expression is kept; optString gives "" for an empty
                // array.
                if (tb.optJSONArray("initialExpressions") != null) s.put("initial", tb.getJSONArray("initialExpressions").optString(0));
            } else {
                // Only the first expression is used; any later entries are ignored.
                if (ex != null && ex.length() > 0) s.put("expression", ex.getString(0));
                JSONArray ie = tb.optJSONArray("initialExpressions");
                if (ie != null && ie.length() > 0) s.put("initial", ie.getString(0));
            }
            nodes.put(s);
        }
        // With no dbn block, tableId and timeColumn read as "" and horizon reads as 0.
        JSONObject dbn = net.optJSONObject("dbn") == null ? new JSONObject() : net.getJSONObject("dbn");
        // This empty table is used when no data table matches tableId.
        JSONObject table = new JSONObject().put("columns", new JSONArray()).put("rows", new JSONArray());
        JSONArray tables = model.optJSONArray("dataTables");
        for (int i = 0; tables != null && i < tables.length(); i++) {
            JSONObject t = tables.getJSONObject(i);
            // If several data tables share the id, the last one is used.
            if (t.optString("id").equals(dbn.optString("tableId"))) table = timeTable(t, ids, dbn.optString("timeColumn", ""), b.notes);
        }
        JSONObject step = new JSONObject().put("nodes", nodes).put("table", table)
                .put("horizon", Math.max(0, dbn.optInt("horizon", 0)));
        // A key set on the network itself wins over the same key in its dbn block.
        for (String k : new String[]{"fromSeries", "particlePrior", "futureInputs"}) {
            if (net.has(k)) step.put(k, net.get(k));
            else if (dbn.has(k)) step.put(k, dbn.get(k));
        }
        b.step = step;
        if (notes != null) notes.addAll(b.notes);
        return b;
    }

    /** The table's parents of a node, from the network's links in order: x, Previous(x) or Previous(x, k). */
    private static JSONArray parents(JSONArray links, String id) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < links.length(); i++) {
            JSONObject l = links.getJSONObject(i);
            if (!id.equals(l.optString("child"))) continue;
            int lag = l.optInt("lag", 0);
            String p = l.optString("parent");
            // Parent p with lag 0 gives "p", lag 1 gives "Previous(p)", and lag 3 gives
            // "Previous(p, 3)"; parents keep the order of the links.
            out.put(lag == 0 ? p : lag == 1 ? "Previous(" + p + ")" : "Previous(" + p + ", " + lag + ")");
        }
        return out;
    }

    /** The columns that name a node, and the time column's values as the times where they are numbers. */
    private static JSONObject timeTable(JSONObject t, List<String> ids, String timeColumn, List<String> notes) {
        JSONArray cols = t.optJSONArray("columns") == null ? new JSONArray() : t.getJSONArray("columns");
        JSONArray rows = t.optJSONArray("rows") == null ? new JSONArray() : t.getJSONArray("rows");
        List<Integer> keep = new ArrayList<>();
        int time = -1;
        JSONArray outCols = new JSONArray();
        for (int c = 0; c < cols.length(); c++) {
            String name = cols.optString(c);
            // The time column is used only for the times and is not kept as a data column.
            if (name.equals(timeColumn)) time = c;
            else if (ids.contains(name)) {
                keep.add(c);
                outCols.put(name);
            } else {
                notes.add("The column " + name + " names no node of the network and is left out.");
            }
        }
        JSONArray outRows = new JSONArray(), times = new JSONArray();
        // With no time column this starts false, so no times are written.
        boolean numeric = time >= 0;
        for (int r = 0; r < rows.length(); r++) {
            // A row that is not an array counts as empty, so all its kept cells become "".
            JSONArray row = rows.optJSONArray(r) == null ? new JSONArray() : rows.getJSONArray(r);
            JSONArray o = new JSONArray();
            // Cells beyond the end of a short row are filled with "".
            for (int c : keep) o.put(c < row.length() ? row.get(c) : "");
            outRows.put(o);
            if (time >= 0) {
                double v = NonlinearDbn.cell(row.opt(time));
                numeric &= Double.isFinite(v);
                // A time value that is not finite is stored as null and clears the numeric flag
                // for the whole table.
                times.put(Double.isFinite(v) ? (Object) v : JSONObject.NULL);
            }
        }
        JSONObject out = new JSONObject().put("columns", outCols).put("rows", outRows);
        // Times are written only when every time cell is finite and there are at least two rows;
        // times 0, 1 and "x" give no times.
        if (numeric && rows.length() > 1) out.put("times", times);
        return out;
    }
}

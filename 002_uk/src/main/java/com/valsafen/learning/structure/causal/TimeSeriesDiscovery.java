package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Structure discovery over time series, producing a DYNAMIC network — a
 * {@code kind: "dynamic"} model.
 *
 * <p>The series are stacked into a lagged table: with {@code maxLag = 1}, every
 * variable appears once for step {@code t-1} and once for step {@code t}. The
 * lagged table is searched with tiered knowledge, so a later slice can never be
 * the parent of an earlier one, and every directed link into the present slice
 * becomes a {@link LaggedLink}, both within and between slices.
 */
public class TimeSeriesDiscovery {

    /** The default longest lag searched; one step back. */
    public static final int DEFAULT_MAX_LAG = 1;

    /** The discoverer used by default. */
    public static final StructureDiscovery.Algorithm DEFAULT_ALGORITHM = StructureDiscovery.Algorithm.BOSS;

    // The separator inside a lagged column's name.
    static final String LAG_MARK = "__lag";

    private final List<String> names;
    // Exactly one of these is set; the other is null.
    private final double[][] series;
    private final String[][] labels;
    // The sorted states of each categorical series; null for numeric series.
    private final List<List<String>> states;
    private final List<String> times;
    private final String timeColumn;
    private int maxLag = DEFAULT_MAX_LAG;
    private StructureDiscovery.Algorithm algorithm = DEFAULT_ALGORITHM;
    private Consumer<StructureDiscovery> settings = s -> { };

    /** The most distinct values a categorical series may hold. */
    public static final int MAX_STATES = 20;

    /**
     * @param names      one name per series
     * @param series     one row per series, all the same number of time steps
     * @param times      a label for each time step, for display; {@code null} numbers them
     * @param timeColumn the name of the time axis; {@code null} means {@code "step"}
     */
    public TimeSeriesDiscovery(List<String> names, double[][] series, List<String> times,
                               String timeColumn) {
        this(names, series, null, times, timeColumn);
    }

    /**
     * Series that hold CATEGORIES rather than measurements.
     *
     * <p>{@code labels[v][t]} is the category of variable {@code v} at step {@code t}.
     */
    public static TimeSeriesDiscovery categorical(List<String> names, String[][] labels,
                                                  List<String> times, String timeColumn) {
        return new TimeSeriesDiscovery(names, null, labels, times, timeColumn);
    }

    private TimeSeriesDiscovery(List<String> names, double[][] series, String[][] labels,
                                List<String> times, String timeColumn) {
        // Exactly one of series or labels is non-null here. series[0] and labels[0] rely on names
        // being non-empty, which is checked just above.
        int rows = series != null ? series.length : labels.length;
        if (names.isEmpty() || rows != names.size()) {
            throw new IllegalArgumentException("One series per variable is needed; got "
                + rows + " for " + names.size() + " names");
        }
        int steps = series != null ? series[0].length : labels[0].length;
        for (int v = 0; v < rows; v++) {
            if ((series != null ? series[v].length : labels[v].length) != steps) {
                throw new IllegalArgumentException("Every series must have the same number of steps");
            }
        }
        this.names = Collections.unmodifiableList(new ArrayList<>(names));
        this.series = series;
        this.labels = labels;
        // States are built from the caller's labels array, which is kept by reference, so later
        // changes to that array are not reflected in the states.
        this.states = labels != null ? statesOf(names, labels) : null;
        this.timeColumn = timeColumn != null ? timeColumn : "step";
        // A time label is generated for each step, numbered from 1 when none are given; given
        // labels must match the step count.
        this.times = times == null ? numbered(steps) : new ArrayList<>(times);
        if (times != null && times.size() != steps) {
            throw new IllegalArgumentException("One time label per step is needed");
        }
    }

    /**
     * Reads the series off a table, ordered by the time column when one is given.
     *
     * <p>If any value is text, every series is read as categories; a categorical
     * series with more than {@link #MAX_STATES} distinct values is refused. A column
     * with an empty value is refused too, since every time step must be filled.
     */
    public static TimeSeriesDiscovery fromRows(List<String> attributes, List<List<String>> rows,
                                               String timeColumn) {
        int timeAt = timeColumn == null ? -1 : attributes.indexOf(timeColumn);
        if (timeColumn != null && timeAt < 0) {
            throw new StructureLearningException("The time column '" + timeColumn
                + "' is not in the data");
        }
        List<List<String>> ordered = new ArrayList<>(rows);
        if (timeAt >= 0) {
            // Time order is what lagging means: a row's previous row is the one
            // before it, so an unsorted table would make the lag a guess.
            final int sort = timeAt;
            // Times are sorted numerically only if every time cell parses as a finite number;
            // otherwise they are sorted as text. For example, "10" would sort before "9" as text.
            boolean numeric = ordered.stream().allMatch(r -> parse(r.get(sort)) != null);
            Comparator<List<String>> order = numeric
                ? Comparator.comparingDouble(r -> parse(r.get(sort)))
                : Comparator.comparing(r -> r.get(sort));
            ordered.sort(order);
        }
        List<String> names = new ArrayList<>();
        List<Integer> at = new ArrayList<>();
        for (int a = 0; a < attributes.size(); a++) {
            if (a != timeAt) {
                names.add(attributes.get(a));
                at.add(a);
            }
        }
        List<String> times = timeAt >= 0 ? new ArrayList<>() : null;
        for (List<String> row : ordered) {
            if (times != null) {
                times.add(row.get(timeAt));
            }
        }
        // Decide what kind of series these are: text anywhere makes the table a
        // table of categories.
        boolean categorical = false;
        for (List<String> row : ordered) {
            for (int a : at) {
                String cell = row.get(a);
                // This check runs on every data cell before the type is decided, so a blank cell
                // is refused rather than read as text that makes the table categorical.
                if (cell == null || cell.trim().isEmpty()) {
                    throw new StructureLearningException("Time-series discovery needs every step filled;"
                        + " '" + attributes.get(a) + "' is empty on a row. Fill or remove the gap first.");
                }
                if (parse(cell) == null) {
                    categorical = true;
                }
            }
        }
        if (categorical) {
            String[][] values = new String[names.size()][ordered.size()];
            for (int v = 0; v < names.size(); v++) {
                Set<String> seen = new HashSet<>();
                for (int t = 0; t < ordered.size(); t++) {
                    // Values are trimmed, so " a" and "a" are the same state.
                    values[v][t] = ordered.get(t).get(at.get(v)).trim();
                    seen.add(values[v][t]);
                }
                // The limit is applied per series after trimming. A numeric column in a table made
                // categorical by another column is still read as categories and may exceed the
                // limit.
                if (seen.size() > MAX_STATES) {
                    throw new StructureLearningException("Time-series discovery reads this series"
                        + " as categories, because a column holds text, and '" + names.get(v)
                        + "' has " + seen.size() + " distinct values. A series mixing categories and"
                        + " measurements is not supported: bin the measurements first.");
                }
            }
            return categorical(names, values, times, timeColumn);
        }
        double[][] values = new double[names.size()][ordered.size()];
        for (int t = 0; t < ordered.size(); t++) {
            for (int v = 0; v < names.size(); v++) {
                // Every cell parsed here is non-null, because any unparsable cell would have made
                // the table categorical.
                values[v][t] = parse(ordered.get(t).get(at.get(v)));
            }
        }
        return new TimeSeriesDiscovery(names, values, times, timeColumn);
    }

    // Null for text that is not a number; NaN and infinite values are not a number
    // for this purpose, because a series holding them would poison the regression.
    private static Double parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            double value = Double.parseDouble(text.trim());
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The longest lag searched, in steps back. One step back links consecutive slices. */
    public TimeSeriesDiscovery withMaxLag(int maxLag) {
        if (maxLag < 1) {
            throw new IllegalArgumentException("The maximum lag must be at least 1, got " + maxLag);
        }
        this.maxLag = maxLag;
        return this;
    }

    /** The discoverer; {@code null} means {@link #DEFAULT_ALGORITHM}. */
    public TimeSeriesDiscovery withAlgorithm(StructureDiscovery.Algorithm algorithm) {
        this.algorithm = algorithm != null ? algorithm : DEFAULT_ALGORITHM;
        return this;
    }

    /**
     * The discoverer's settings, applied to the learner before it runs, as on
     * {@link StructureDiscovery}. The algorithm and the lag knowledge are set
     * again afterwards.
     */
    public TimeSeriesDiscovery withSearchSettings(Consumer<StructureDiscovery> settings) {
        this.settings = settings != null ? settings : s -> { };
        return this;
    }

    /** One link found: {@code parent} at {@code lag} steps earlier, {@code child} now. */
    public static final class LaggedLink {
        private final String parent;
        private final String child;
        private final int lag;

        LaggedLink(String parent, String child, int lag) {
            this.parent = parent;
            this.child = child;
            this.lag = lag;
        }

        public String getParent() {
            return parent;
        }

        public String getChild() {
            return child;
        }

        /** {@code 0} for a link within a slice, {@code k > 0} for one {@code k} steps back. */
        public int getLag() {
            return lag;
        }

        @Override
        public String toString() {
            return parent + (lag > 0 ? "[t-" + lag + "]" : "") + " -> " + child;
        }
    }

    /** The outcome of a time-series search: the links found and the model they become. */
    public final class Result {
        private final List<LaggedLink> links;
        // The lagged numeric data the search read; null for categorical series.
        private final MixedDataset lagged;
        private final StructureDiscovery.Result search;

        private Result(List<LaggedLink> links, MixedDataset lagged, StructureDiscovery.Result search) {
            // Only a read-only view is held: the list passed in comes from learn and is not shared
            // elsewhere.
            this.links = Collections.unmodifiableList(links);
            this.lagged = lagged;
            this.search = search;
        }

        /** The links found, including within-slice ones, ordered by child then parent column. */
        public List<LaggedLink> getLinks() {
            return links;
        }

        /** The underlying search, for its orientation and report. */
        public StructureDiscovery.Result getSearchResult() {
            return search;
        }

        /**
         * The dynamic-model document: one node per variable, its links and a data
         * table of the series.
         *
         * <p>A continuous node's table is a normal distribution whose mean is a linear
         * expression in its parents' values, with the regression's residual as the
         * variance. A discrete node's table is counted from the series. A node with a
         * lagged parent also gets an initial distribution for the first slice.
         */
        public JSONObject toDynamicModel(String networkId, String networkName) {
            String tableId = "dt_" + networkId;
            JSONArray jNodes = new JSONArray();
            JSONArray jLinks = new JSONArray();
            for (int v = 0; v < names.size(); v++) {
                String name = names.get(v);
                List<LaggedLink> parents = new ArrayList<>();
                for (LaggedLink link : links) {
                    if (link.child.equals(name)) {
                        parents.add(link);
                        JSONObject jLink = new JSONObject().put("parent", link.parent).put("child", link.child);
                        if (link.lag > 0) {
                            jLink.put("lag", link.lag);
                        }
                        jLinks.put(jLink);
                    }
                }
                // Only a node with a lagged parent needs a first-slice distribution. A node whose
                // parents are all within the slice can be evaluated at the first step too.
                boolean autocorrelated = parents.stream().anyMatch(link -> link.lag > 0);
                if (labels != null) {
                    JSONObject table = new JSONObject().put("type", "Manual")
                        .put("probabilities", countedTable(v, parents));
                    if (autocorrelated) {
                        table.put("initialProbabilities", marginal(v));
                    }
                    jNodes.put(new JSONObject().put("id", name).put("name", name)
                        .put("configuration", new JSONObject().put("type", "Labelled")
                            .put("states", new JSONArray(states.get(v)))
                            .put("table", table)));
                } else {
                    JSONObject table = new JSONObject().put("type", "Expression")
                        .put("expressions", new JSONArray().put(fittedExpression(v, parents)));
                    if (autocorrelated) {
                        // Later slices condition on their parents through the regression;
                        // the first slice has no parents and needs its own distribution.
                        table.put("initialExpressions", new JSONArray().put(
                            normal(mean(series[v]), variance(series[v]))));
                    }
                    jNodes.put(new JSONObject().put("id", name).put("name", name)
                        .put("configuration", new JSONObject().put("type", "ContinuousInterval")
                            .put("simulated", true)
                            .put("table", table)));
                }
            }
            JSONObject network = new JSONObject().put("id", networkId).put("name", networkName)
                .put("kind", "dynamic")
                .put("dbn", new JSONObject().put("tableId", tableId).put("timeColumn", timeColumn)
                    .put("horizon", 0))
                .put("nodes", jNodes).put("links", jLinks);
            JSONArray columns = new JSONArray().put(timeColumn);
            for (String name : names) {
                columns.put(name);
            }
            JSONArray rows = new JSONArray();
            for (int t = 0; t < times.size(); t++) {
                JSONArray row = new JSONArray().put(times.get(t));
                for (int v = 0; v < names.size(); v++) {
                    row.put(labels != null ? labels[v][t] : number(series[v][t]));
                }
                rows.put(row);
            }
            JSONObject dataTable = new JSONObject().put("id", tableId).put("name", networkName + " time table")
                .put("columns", columns).put("rows", rows);
            return new JSONObject().put("model", new JSONObject()
                .put("networks", new JSONArray().put(network))
                .put("dataTables", new JSONArray().put(dataTable)));
        }

        // mean = intercept + sum(slope * parent@lag), written out in the engine's
        // expression grammar. The residual variance is what the regression left over.
        private String fittedExpression(int variable, List<LaggedLink> parents) {
            // Column names come from columnName, so the child is its lag-0 column and each parent
            // is found by its lag-suffixed name in the lagged dataset.
            int y = lagged.getVariableNames().indexOf(columnName(names.get(variable), 0));
            int[] x = new int[parents.size()];
            for (int v = 0; v < parents.size(); v++) {
                x[v] = lagged.getVariableNames().indexOf(columnName(parents.get(v).parent, parents.get(v).lag));
            }
            double[] fit = leastSquares(lagged.getContinuousColumn(y), columns(x));
            StringBuilder mean = new StringBuilder(number(fit[0]));
            for (int v = 0; v < parents.size(); v++) {
                double coefficient = fit[v + 1];
                // The sign is written as an operator and the magnitude as a plain number, so the
                // expression never holds "+ -".
                mean.append(coefficient < 0 ? " - " : " + ")
                    .append(number(Math.abs(coefficient))).append('*').append(reference(parents.get(v)));
            }
            // The last element of the fit is the residual variance. The mean is intercept followed
            // by signed terms, for example "1.5 - 0.3*Previous(x) + 2*y".
            return normal(mean.toString(), fit[fit.length - 1]);
        }

        private double[][] columns(int[] indices) {
            double[][] out = new double[indices.length][];
            for (int v = 0; v < indices.length; v++) {
                out[v] = lagged.getContinuousColumn(indices[v]);
            }
            return out;
        }

        // The table of a categorical node, counted from the lagged steps with a
        // pseudo-count of one spread over the child's states, so that a state never
        // seen under a configuration still gets a probability.
        private JSONArray countedTable(int child, List<LaggedLink> parents) {
            int childStates = states.get(child).size();
            int[] parentAt = new int[parents.size()];
            int configurations = 1;
            for (int v = 0; v < parents.size(); v++) {
                parentAt[v] = names.indexOf(parents.get(v).parent);
                configurations *= states.get(parentAt[v]).size();
            }
            // counts[state][configuration]
            double[][] counts = new double[childStates][configurations];
            int steps = labels[0].length;
            // Counting starts at maxLag to match the rows the search read, and so that t - lag
            // never falls below zero for any parent lag up to maxLag.
            for (int t = maxLag; t < steps; t++) {
                int configuration = 0;
                for (int v = 0; v < parents.size(); v++) {
                    int slice = t - parents.get(v).lag;
                    // Mixed-radix index over the parents in link order: each parent's state index
                    // is one digit. For example, two parents with 3 and 2 states give index state0
                    // * 2 + state1, from 0 to 5.
                    configuration = configuration * states.get(parentAt[v]).size()
                        + states.get(parentAt[v]).indexOf(labels[parentAt[v]][slice]);
                }
                counts[states.get(child).indexOf(labels[child][t])][configuration]++;
            }
            JSONArray table = new JSONArray();
            for (int s = 0; s < childStates; s++) {
                table.put(new JSONArray());
            }
            for (int configuration = 0; configuration < configurations; configuration++) {
                // The total starts at 1 because the pseudo-count adds 1/childStates to each state.
                // Each column then sums to 1 even with no observations, and an unseen
                // configuration comes out uniform.
                double total = 1.0;
                for (int s = 0; s < childStates; s++) {
                    total += counts[s][configuration];
                }
                for (int s = 0; s < childStates; s++) {
                    // The table is indexed by state and then configuration: one inner array per
                    // child state, with one entry per parent configuration.
                    table.getJSONArray(s).put((counts[s][configuration] + 1.0 / childStates) / total);
                }
            }
            return table;
        }

        // The first slice of an autocorrelated node carries no parents, so the root
        // distribution is its own marginal.
        private JSONArray marginal(int variable) {
            int variableStates = states.get(variable).size();
            double[] counts = new double[variableStates];
            // Unlike countedTable, this counts every step, including the first maxLag, since the
            // marginal needs no history.
            for (String value : labels[variable]) {
                counts[states.get(variable).indexOf(value)]++;
            }
            JSONArray table = new JSONArray();
            for (int s = 0; s < variableStates; s++) {
                table.put(new JSONArray().put(counts[s] / labels[variable].length));
            }
            return table;
        }
    }

    // A reference to a parent's value at a lag, in the engine's expression grammar.
    private static String reference(LaggedLink link) {
        return link.lag == 0 ? link.parent
            : link.lag == 1 ? "Previous(" + link.parent + ")"
            : "Previous(" + link.parent + "," + link.lag + ")";
    }

    private static String normal(String mean, double variance) {
        // The variance is floored at 1e-12 so that an exact fit never writes a zero-variance
        // normal.
        return "Normal(" + mean + "," + number(Math.max(variance, 1e-12)) + ")";
    }

    private static String normal(double mean, double variance) {
        return normal(number(mean), variance);
    }

    // Plain decimal, never exponent notation, rounded to 10 significant digits;
    // zero and non-finite values are written as "0".
    static String number(double value) {
        // Zero is special-cased because BigDecimal's plain string of 0 after stripping can come
        // out as a scaled form. Non-finite values cannot be turned into a BigDecimal at all.
        if (value == 0 || !Double.isFinite(value)) {
            return "0";
        }
        return new BigDecimal(value).round(new MathContext(10))
            .stripTrailingZeros().toPlainString();
    }

    // Ordinary least squares by the normal equations, with the residual variance as
    // the trailing element. Tiny ridge keeps a lagged pair that is nearly collinear
    // from failing the solve outright.
    static double[] leastSquares(double[] y, double[][] x) {
        int n = y.length;
        int k = x.length;
        int p = k + 1;
        double[][] xtx = new double[p][p];
        double[] xty = new double[p];
        for (int i = 0; i < n; i++) {
            double[] row = new double[p];
            row[0] = 1.0;
            for (int v = 0; v < k; v++) {
                row[v + 1] = x[v][i];
            }
            for (int a = 0; a < p; a++) {
                xty[a] += row[a] * y[i];
                for (int b = 0; b < p; b++) {
                    xtx[a][b] += row[a] * row[b];
                }
            }
        }
        // The ridge starts at index 1, so the intercept is never shrunk. The ridge is relative to
        // the diagonal, with an absolute floor of 1e-10 for tiny columns.
        for (int a = 1; a < p; a++) {
            xtx[a][a] += 1e-10 * Math.max(1.0, xtx[a][a]);
        }
        double[] beta = solve(xtx, xty);
        double residual = 0.0;
        for (int i = 0; i < n; i++) {
            double predicted = beta[0];
            for (int v = 0; v < k; v++) {
                predicted += beta[v + 1] * x[v][i];
            }
            residual += (y[i] - predicted) * (y[i] - predicted);
        }
        double[] out = new double[p + 1];
        System.arraycopy(beta, 0, out, 0, p);
        // The divisor is n - p degrees of freedom, floored at 1 so that n <= p never divides by
        // zero or a negative number.
        out[p] = residual / Math.max(1, n - p);
        return out;
    }

    private static double[] solve(double[][] matrix, double[] vector) {
        int n = vector.length;
        double[][] a = new double[n][];
        for (int i = 0; i < n; i++) {
            a[i] = matrix[i].clone();
        }
        double[] b = vector.clone();
        for (int col = 0; col < n; col++) {
            int pivot = col;
            // Partial pivoting picks the largest magnitude in the column, which limits error
            // growth in the elimination.
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            double[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;
            double t = b[col];
            b[col] = b[pivot];
            b[pivot] = t;
            // A pivot column with no usable value is skipped rather than divided by. Back
            // substitution then sets that coefficient to 0.
            if (Math.abs(a[col][col]) < 1e-300) {
                continue;
            }
            for (int row = col + 1; row < n; row++) {
                double factor = a[row][col] / a[col][col];
                b[row] -= factor * b[col];
                for (int c = col; c < n; c++) {
                    a[row][c] -= factor * a[col][c];
                }
            }
        }
        double[] x = new double[n];
        for (int row = n - 1; row >= 0; row--) {
            if (Math.abs(a[row][row]) < 1e-300) {
                x[row] = 0.0;
                continue;
            }
            double sum = b[row];
            for (int c = row + 1; c < n; c++) {
                sum -= a[row][c] * x[c];
            }
            x[row] = sum / a[row][row];
        }
        return x;
    }

    private static double mean(double[] v) {
        double sum = 0.0;
        for (double value : v) {
            sum += value;
        }
        return sum / v.length;
    }

    private static double variance(double[] v) {
        double m = mean(v);
        double sum = 0.0;
        for (double value : v) {
            sum += (value - m) * (value - m);
        }
        return sum / Math.max(1, v.length - 1);
    }

    // A lagged column's name: the variable's own name at lag 0, the name with a
    // lag mark and the lag otherwise.
    static String columnName(String name, int lag) {
        return lag == 0 ? name : name + LAG_MARK + lag;
    }

    /**
     * Discovers the links within and between slices.
     *
     * @throws StructureLearningException if the series is too short to lag
     */
    public Result learn() {
        int steps = series != null ? series[0].length : labels[0].length;
        // At least 10 lagged rows are required. For example, maxLag 3 needs 13 steps, because the
        // first maxLag steps have no full history and yield no row.
        if (steps - maxLag < 10) {
            throw new StructureLearningException("Time-series discovery at lag " + maxLag
                + " needs at least " + (maxLag + 10) + " time steps; this series has " + steps + ".");
        }
        List<String> columns = new ArrayList<>();
        for (int lag = maxLag; lag >= 0; lag--) {
            for (String name : names) {
                columns.add(columnName(name, lag));
            }
        }
        List<List<String>> rows = new ArrayList<>();
        // Row t holds every variable from t-maxLag up to t, in the same oldest-first order as the
        // column names. The first maxLag steps never appear as the present slice.
        for (int t = maxLag; t < steps; t++) {
            List<String> row = new ArrayList<>(columns.size());
            for (int lag = maxLag; lag >= 0; lag--) {
                for (int v = 0; v < names.size(); v++) {
                    row.add(labels != null ? labels[v][t - lag] : Double.toString(series[v][t - lag]));
                }
            }
            rows.add(row);
        }
        // Categorical series are searched on a discrete dataset and leave lagged null. Result uses
        // the regression path only when labels is null.
        MixedDataset lagged = labels != null ? null
            : MixedDataset.fromRows(columns, rows, null, 0);
        DiscreteDataset laggedStates = labels != null ? DiscreteDataset.fromRows(columns, rows) : null;
        // One tier per lag, oldest first, so a later slice can never be the parent
        // of an earlier one.
        Knowledge.Builder knowledge = Knowledge.builder(columns.size()).names(columns);
        for (int c = 0; c < columns.size(); c++) {
            // Columns are laid out oldest lag first, one block of names.size() per lag, so c /
            // names.size() is the tier. For example, with 3 variables and maxLag 1, columns 0 to 2
            // are tier 0 (t-1) and columns 3 to 5 are tier 1 (t).
            knowledge.tier(c, c / names.size());
        }
        StructureDiscovery search = (lagged != null ? new StructureDiscovery(lagged)
            : new StructureDiscovery(laggedStates)).withAlgorithm(algorithm);
        settings.accept(search);
        // The algorithm and knowledge are set again after the user's settings, so those settings
        // cannot replace the lag tiers or the chosen discoverer.
        search.withAlgorithm(algorithm).withKnowledge(knowledge.build());
        StructureDiscovery.Result found = search.learn();
        // A dynamic network holds no latent variables, so the run must return a network.
        if (found.getLatentDowngrade() != null) {
            throw new StructureLearningException("Time-series discovery takes a search that"
                + " returns a network; " + algorithm + " allows for unmeasured causes, which a"
                + " dynamic network cannot hold yet.");
        }
        CausalGraph dag = found.getDag();
        List<LaggedLink> links = new ArrayList<>();
        int present = maxLag * names.size();
        // Only columns of the present slice are children. The tiers forbid links into older
        // slices, so a directed edge into an older column is not reported. Each edge's parent
        // column maps back to a variable and a lag: column c is variable c % names and lag maxLag
        // - c / names. For example, with 3 variables and maxLag 2, column 4 is the second variable
        // at lag 1.
        for (int to = present; to < columns.size(); to++) {
            for (int from = 0; from < columns.size(); from++) {
                if (dag.isDirected(from, to)) {
                    String parent = names.get(from % names.size());
                    int lag = maxLag - (from / names.size());
                    links.add(new LaggedLink(parent, names.get(to - present), lag));
                }
            }
        }
        return new Result(links, lagged, found);
    }

    /** The variables being discovered, in column order. */
    public List<String> getVariableNames() {
        return names;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT,
            "TimeSeriesDiscovery(%d variables, %d steps, lag %d, %s)",
            names.size(), series != null ? series[0].length : labels[0].length, maxLag, algorithm);
    }

    // The levels of each categorical series, sorted as text so the state order is
    // the same on every run.
    private static List<List<String>> statesOf(List<String> names, String[][] labels) {
        List<List<String>> levels = new ArrayList<>();
        for (String[] variable : labels) {
            // A TreeSet sorts states as text, so "10" comes before "9". The state order fixes the
            // table's row order.
            TreeSet<String> distinct = new TreeSet<>(Arrays.asList(variable));
            levels.add(new ArrayList<>(distinct));
        }
        return levels;
    }

    private static List<String> numbered(int steps) {
        List<String> out = new ArrayList<>();
        for (int t = 1; t <= steps; t++) {
            out.add(String.valueOf(t));
        }
        return out;
    }
}

package com.valsafen.data.profile;

import com.valsafen.data.relations.DeterministicIdentity;
import com.valsafen.data.relations.PartitionedIdentity;
import com.valsafen.data.relations.RatioRelation;
import com.valsafen.data.relations.RelationsJson;
import com.valsafen.data.table.StrayText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A structural profile of one read.
 *
 * <p>Holds per-column statistics, pairwise associations, power, heterogeneity,
 * fragility, feasibility and missingness reports, detected relations and the
 * findings drawn from them, and serialises all of it as JSON.</p>
 */
@SuppressWarnings("PMD.TooManyMethods")
public final class DataProfile {

    /** Row count of the source. */
    int rows;

    /** Declared column count. */
    int columnCount;

    /** Rows complete over the declared columns. */
    int completeRows;

    /** Per-column profiles, in source order. */
    List<ColumnProfile> columns;

    /** Pairwise association structure among relevant columns. */
    AssociationReport associations;

    /** Power analysis. */
    PowerReport power;

    /** Heterogeneity measurements. */
    HeterogeneityReport heterogeneity;

    /** Cells that move under mild trimming. */
    List<FragilityFinding> fragility;

    /** Free parameters against rows, by level. */
    FeasibilityReport feasibility;

    /** Missingness structure. */
    MissingnessReport missingness;

    /** Detected deterministic identities. */
    List<DeterministicIdentity> identities;

    /** Detected partitioned identities. */
    List<PartitionedIdentity> partitionedIdentities;

    /** Ratio-defined columns; omitted from the JSON when {@code null}. */
    List<RatioRelation> ratioRelations;

    /** Profile findings. */
    List<ProfileFinding> findings;

    /** Tokens resembling a missing marker that are discoverable but were not applied. */
    List<String> missingTokenCandidates;

    /** Wall-clock time the profiling read took, in milliseconds. */
    long elapsedMs;

    DataProfile() {
    }

    /** Shallow copy. */
    DataProfile copy() {
        // Every field must be copied here; a field added to the class but not to this method is
        // silently lost in the copy.
        DataProfile p = new DataProfile();
        p.rows = rows;
        p.columnCount = columnCount;
        p.completeRows = completeRows;
        // Shares the list instance, so a change made through either profile's fields shows in
        // both.
        p.columns = columns;
        p.associations = associations;
        p.power = power;
        p.heterogeneity = heterogeneity;
        p.fragility = fragility;
        p.feasibility = feasibility;
        p.missingness = missingness;
        p.identities = identities;
        p.partitionedIdentities = partitionedIdentities;
        p.ratioRelations = ratioRelations;
        p.findings = findings;
        p.missingTokenCandidates = missingTokenCandidates;
        p.elapsedMs = elapsedMs;
        return p;
    }

    /**
     * @return source row count
     */
    public int getRows() {
        return rows;
    }

    /**
     * @return per-column profiles, in source order
     */
    public List<ColumnProfile> getColumns() {
        // Read-only view over the same list, not a snapshot, so later writes to the field still
        // show through it. A null field throws on creation of the view.
        return Collections.unmodifiableList(columns);
    }

    /**
     * @return pairwise association structure
     */
    public AssociationReport getAssociations() {
        return associations;
    }

    /**
     * @return power analysis
     */
    public PowerReport getPower() {
        return power;
    }

    /**
     * @return heterogeneity measurements
     */
    public HeterogeneityReport getHeterogeneity() {
        return heterogeneity;
    }

    /**
     * @return cells that move under mild trimming
     */
    public List<FragilityFinding> getFragility() {
        // Same live, read-only view as the columns getter; the field must be non-null before this
        // is called.
        return Collections.unmodifiableList(fragility);
    }

    /**
     * @return the findings, in report order
     */
    public List<ProfileFinding> getFindings() {
        return Collections.unmodifiableList(findings);
    }

    /**
     * @return detected deterministic identities
     */
    public List<DeterministicIdentity> getIdentities() {
        // Returned as is, unlike the lists above, so callers can change the stored list.
        return identities;
    }

    /**
     * @return detected partitioned identities
     */
    public List<PartitionedIdentity> getPartitionedIdentities() {
        return partitionedIdentities;
    }

    /**
     * @return this profile as JSON
     */
    public JSONObject toJson() {
        // toJson assumes columns, fragility, findings and every report are non-null; any one left
        // unset throws a NullPointerException here or in the chained puts below.
        JSONArray cols = new JSONArray();
        for (ColumnProfile c : columns) {
            cols.put(c.toJson());
        }
        JSONArray frag = new JSONArray();
        for (FragilityFinding f : fragility) {
            frag.put(f.toJson());
        }
        JSONArray finds = new JSONArray();
        for (ProfileFinding f : findings) {
            finds.put(f.toJson());
        }
        JSONObject o = new JSONObject()
                .put("rows", rows)
                .put("columnCount", columnCount)
                .put("completeRows", completeRows)
                .put("columns", cols)
                .put("associations", associations.toJson())
                .put("power", power.toJson())
                .put("heterogeneity", heterogeneity.toJson())
                .put("fragility", frag)
                .put("feasibility", feasibility.toJson())
                .put("missingness", missingness.toJson())
                .put("identities", RelationsJson.identities(identities))
                .put("partitionedIdentities", RelationsJson.partitionedList(partitionedIdentities))
                .put("findings", finds)
                .put("missingTokenCandidates", strings(missingTokenCandidates))
                .put("elapsedMs", elapsedMs);
        // Only ratioRelations is optional in the output; every other key is always written, even
        // when its list is empty.
        if (ratioRelations != null) {
            o.put("ratioRelations", RelationsJson.ratios(ratioRelations));
        }
        return o;
    }

    /**
     * One declared column.
     */
    public static final class ColumnProfile {

        /** Column name, as declared. */
        public final String name;

        /** Column index in the source. */
        public final int index;

        /** Column role, {@code categorical} by default. */
        String role = "categorical";

        /** Whether the column parses as numbers at all. */
        boolean numeric;

        /** Whether every parsed value is integer-valued. */
        boolean integer;

        /** Whether the column is treated as continuous. */
        boolean continuous;

        /** Cells present. */
        int n;

        /** Cells missing. */
        int missing;

        /** Share of cells missing. */
        double missingPct;

        /** Distinct values among present cells. */
        int distinct;

        /** Present-cell states when categorical. */
        List<String> states;

        /** Stray text values found in the column. */
        List<StrayText.Value> stray;

        /** Most frequent state values. */
        List<String> topStateValues = new ArrayList<>();

        /** Counts matching {@link #topStateValues}. */
        List<Integer> topStateCounts = new ArrayList<>();

        /** Most frequent share. */
        double modeShare;

        /** Minimum parsed value, numeric columns only. */
        Double min;

        /** Maximum parsed value. */
        Double max;

        /** Mean. */
        Double mean;

        /** Standard deviation. */
        Double sd;

        /** Median. */
        Double median;

        /** First quartile. */
        Double q1;

        /** Third quartile. */
        Double q3;

        /** Skewness. */
        Double skew;

        /** Kurtosis. */
        Double kurtosis;

        /** Count of non-positive values, where relevant. */
        Integer nonPositive;

        /** Outlier count. */
        Integer outliers;

        /** Correlation of the column with row order. */
        Double rowOrderCorrelation;

        /**
         * Only name and index are fixed at construction; every statistic is filled in later by the
         * profiler and may stay null.
         */
        ColumnProfile(String name, int index) {
            this.name = name;
            this.index = index;
        }

        /**
         * @return column name
         */
        public String getName() {
            return name;
        }

        /**
         * @return column role
         */
        public String getRole() {
            return role;
        }

        /**
         * @return whether the column parses as numbers
         */
        public boolean isNumeric() {
            return numeric;
        }

        /**
         * @return whether the column is treated as continuous
         */
        public boolean isContinuous() {
            return continuous;
        }

        /**
         * Expects topStateCounts to be at least as long as topStateValues; a shorter counts list
         * throws IndexOutOfBoundsException.
         */
        JSONObject toJson() {
            JSONArray top = new JSONArray();
            for (int i = 0; i < topStateValues.size(); i++) {
                top.put(new JSONObject()
                        .put("value", topStateValues.get(i))
                        .put("count", topStateCounts.get(i)));
            }
            JSONObject o = new JSONObject()
                    .put("name", name)
                    .put("index", index)
                    .put("role", role)
                    .put("numeric", numeric)
                    .put("integer", integer)
                    .put("continuous", continuous)
                    .put("n", n)
                    .put("missing", missing)
                    .put("missingPct", num(missingPct))
                    .put("distinct", distinct)
                    .put("topStates", top)
                    .put("modeShare", num(modeShare));
            // States and stray are left out entirely when null, while the numeric statistics below
            // are always written.
            if (states != null) {
                o.put("states", strings(states));
            }
            if (stray != null) {
                o.put("stray", StrayText.toJson(stray));
            }
            // The num overload for Double returns plain null, and JSONObject.put with null drops
            // the key. So min, max and the other statistics are absent for non-numeric columns,
            // not written as null. A NaN value is written as null.
            o.put("min", num(min))
                    .put("max", num(max))
                    .put("mean", num(mean))
                    .put("sd", num(sd))
                    .put("median", num(median))
                    .put("q1", num(q1))
                    .put("q3", num(q3))
                    .put("skew", num(skew))
                    .put("kurtosis", num(kurtosis))
                    .put("nonPositive", nonPositive)
                    .put("outliers", outliers)
                    .put("rowOrderCorrelation", num(rowOrderCorrelation));
            return o;
        }
    }

    /**
     * Pairwise associations among the profiled columns, with the columns left out
     * and the reason for each.
     * */
    public static final class AssociationReport {
    /** Labels of the compared columns. */

        final List<String> labels = new ArrayList<>();
    /** Source column index for each label. */

        final List<Integer> columnIndices = new ArrayList<>();
    /** Measured pairs. */

        final List<AssociationCell> cells = new ArrayList<>();
    /** Excluded columns: { columnName, reason }. */

        final List<String[]> excluded = new ArrayList<>();
    /** Rows used for the pairwise read. */

        int n;
    /** Whether the pairwise read was thinned. */

        boolean thinned;

        /**
         * @return labelled columns
         */
        public List<String> getLabels() {
            return Collections.unmodifiableList(labels);
        }

        /**
         * @return measured pairs
         */
        public List<AssociationCell> getCells() {
            return Collections.unmodifiableList(cells);
        }

        /**
         * The grid is square over the labels, and cell indices must lie in 0 to size-1. Each cell
         * is placed in both [i][j] and [j][i], so the grid is symmetric and shares one JSON object
         * per pair. With labels a, b, c and one cell (0, 2), grid[0][2] and grid[2][0] hold that
         * cell and the other seven slots are null.
         */
        JSONObject toJson() {
            int size = labels.size();
            Object[][] grid = new Object[size][size];
            JSONArray cellsJson = new JSONArray();
            for (AssociationCell c : cells) {
                JSONObject cj = c.toJson();
                cellsJson.put(cj);
                grid[c.i][c.j] = cj;
                grid[c.j][c.i] = cj;
            }
            JSONArray gridJson = new JSONArray();
            for (Object[] row : grid) {
                JSONArray r = new JSONArray();
                for (Object cell : row) {
                    // Unfilled slots, including the diagonal unless a cell has i equal to j, must
                    // become JSONObject.NULL, because JSONArray.put of a null Object inserts
                    // nothing and would shorten the row.
                    r.put(cell == null ? JSONObject.NULL : cell);
                }
                gridJson.put(r);
            }
            JSONArray ex = new JSONArray();
            for (String[] e : excluded) {
                // Each excluded entry must hold at least two elements, name then reason.
                ex.put(new JSONObject().put("name", e[0]).put("reason", e[1]));
            }
            return new JSONObject()
                    .put("labels", strings(labels))
                    .put("columnIndices", new JSONArray(columnIndices))
                    .put("cells", cellsJson)
                    .put("grid", gridJson)
                    .put("excluded", ex)
                    .put("n", n)
                    .put("thinned", thinned);
        }
    }

    /**
     * One pairwise measurement.
     */
    public static final class AssociationCell {

        /** Label index of the first column. */
        final int i;

        /** Label index of the second column. */
        final int j;

        /** Name of the association measure. */
        final String measure;

        /** Unsigned association strength. */
        final double magnitude;

        /** Signed association, when defined. */
        final Double signed;

        /** Spearman correlation, when computed. */
        final Double spearman;

        /** P-value against independence. */
        final double p;

        /** Multiple-testing adjusted p; 1 until adjusted. */
        double q = 1.0;

        /** Rows used. */
        final int n;

        AssociationCell(int i,
                        int j,
                        String measure,
                        double magnitude,
                        Double signed,
                        Double spearman,
                        double p,
                        int n) {
            this.i = i;
            this.j = j;
            this.measure = measure;
            this.magnitude = magnitude;
            this.signed = signed;
            this.spearman = spearman;
            this.p = p;
            this.n = n;
        }

        /**
         * @return label index of the first column.
         */
        public int getI() {
            return i;
        }

        /**
         * @return label index of the second column.
         */
        public int getJ() {
            return j;
        }

        /**
         * @return association magnitude.
         */
        public double getMagnitude() {
            return magnitude;
        }

        /**
         * @return multiple-testing adjusted p.
         */
        public double getQ() {
            return q;
        }

        JSONObject toJson() {
            return new JSONObject()
                    .put("i", i)
                    .put("j", j)
                    .put("measure", measure)
                    .put("magnitude", num(magnitude))
                    .put("signed", signed == null ? JSONObject.NULL : num(signed))
                    .put("spearman", num(spearman))
                    .put("p", num(p))
                    .put("q", num(q))
                    .put("n", n);
        }
    }

    /**
     * The data's power to detect associations, with partial correlations between
     * column pairs.
     * */
    public static final class PowerReport {
    /** Rows available. */

        int n;
    /** Significance level. */

        double alpha;
    /** Size of the conditioning set. */

        int conditioningSize;
    /** The magnitude a dependency must reach to be distinguished from noise. */

        double floor;
    /** Pairs below the floor. */

        int pairsBelowFloor;
    /** Sample size needed for a correlation of 0.1. */

        double nFor01;

        /** Whether pairwise-complete rows were used. */

        boolean pairwiseComplete;
    /** Partial correlations between column pairs. */

        final List<PartialCorrelationCell> partials = new ArrayList<>();

        /**
         * @return available rows
         */
        public int getN() {
            return n;
        }

        /**
         * @return the magnitude a dependency must reach to be distinguished from noise
         */
        public double getFloor() {
            return floor;
        }

        /**
         * @return partial correlations between column pairs
         */
        public List<PartialCorrelationCell> getPartials() {
            return Collections.unmodifiableList(partials);
        }


        JSONObject toJson() {
            JSONArray p = new JSONArray();
            for (PartialCorrelationCell c : partials) {
                p.put(c.toJson());
            }
            return new JSONObject()
                    .put("n", n)
                    .put("alpha", num(alpha))
                    .put("conditioningSize", conditioningSize)
                    .put("floor", num(floor))
                    .put("numericPairs", partials.size())
                    .put("pairsBelowFloor", pairsBelowFloor)
                    .put("nFor01", num(nFor01))
                    .put("pairwiseComplete", pairwiseComplete)
                    .put("partials", p);
        }
    }

    /**
     * One partial correlation between two columns.
     * */
    public static final class PartialCorrelationCell {
    /** First column. */
 
        final String a;
    /** Second column. */

        final String b;
    /** Partial correlation. */

        final double r;
    /** P-value. */

        final double p;
    /** Adjusted p-value. */

        final double q;
    /** Whether the correlation is below the power floor. */

        final boolean belowFloor;
    /** Whether the estimate is saturated. */

        final boolean saturated;

        PartialCorrelationCell(String a,
                               String b,
                               double r,
                               double p,
                               double q,
                               boolean belowFloor,
                               boolean saturated) {
            this.a = a;
            this.b = b;
            this.r = r;
            this.p = p;
            this.q = q;
            this.belowFloor = belowFloor;
            this.saturated = saturated;
        }

        /**
         * @return first column name
         */
        public String getA() {
            return a;
        }

        /**
         * @return second column name
         */
        public String getB() {
            return b;
        }

        /**
         * @return partial correlation
         */
        public double getR() {
            return r;
        }

        /**
         * @return adjusted p-value
         */
        public double getQ() {
            return q;
        }

        /**
         * @return whether the correlation is below the power floor
         */
        public boolean isBelowFloor() {
            return belowFloor;
        }

        /**
         * @return whether the estimate is saturated
         */
        public boolean isSaturated() {
            return saturated;
        }

        JSONObject toJson() {
            return new JSONObject()
                    .put("a", a)
                    .put("b", b)
                    .put("r", num(r))
                    .put("p", num(p))
                    .put("q", num(q))
                    .put("belowFloor", belowFloor)
                    .put("saturated", saturated);
        }
    }

    /**
     * A contiguous run of rows, in row order.
     * */
    public static final class Segment {

        /** Start row, inclusive. */
        final int start;

        /** End row, exclusive. */
        final int end;

        /** Rows the segment spans. */
        final int size;

        /**
         * Start is inclusive and end exclusive, so size is end minus start; a segment from 100 to
         * 250 spans 150 rows. End is not checked against start, so end below start gives a
         * negative size.
         */
        Segment(int start, int end) {
            this.start = start;
            this.end = end;
            this.size = end - start;
        }

        JSONObject toJson() {
            return new JSONObject().put("start", start).put("end", end).put("size", size);
        }
    }

    /**
     * A pair whose pooled correlation is set against its within-segment mean.
     * */
    public static final class InflatedPair {

        /** First column. */
        final String a;

        /** Second column. */
        final String b;

        /** Pooled correlation. */
        final double pooled;

        /** Average correlation within segments. */
        final double withinMean;

        InflatedPair(String a, String b, double pooled, double withinMean) {
            this.a = a;
            this.b = b;
            this.pooled = pooled;
            this.withinMean = withinMean;
        }

        /**
         * @return first column name
         */
        public String getA() {
            return a;
        }

        /**
         * @return second column name
         */
        public String getB() {
            return b;
        }
    }

    /**
     * Heterogeneity across row-order segments.
     * */
    public static final class HeterogeneityReport {

        /** Whether heterogeneity was detected. */
        boolean detected;

        /** The segments, in row order. */
        List<Segment> segments = new ArrayList<>();

        /** Share of variance the segments explain. */
        double varianceExplained;

        /** Pairs whose pooled correlation is inflated relative to within segments. */
        List<InflatedPair> inflatedPairs = new ArrayList<>();

        /** Names of columns drifting with row order. */
        List<String> driftingNames = new ArrayList<>();

        /** Row-order correlations matching {@link #driftingNames}. */
        List<Double> driftingR = new ArrayList<>();

        /**
         * @return whether heterogeneity was detected
         */
        public boolean isDetected() {
            return detected;
        }

        /**
         * @return segment count
         */
        public int getSegmentCount() {
            return segments.size();
        }

        /**
         * @return share of variance explained by the segments
         */
        public double getVarianceExplained() {
            return varianceExplained;
        }

        /**
         * @return inflated pairs
         */
        public List<InflatedPair> getInflatedPairs() {
            return Collections.unmodifiableList(inflatedPairs);
        }

        JSONObject toJson() {
            JSONArray seg = new JSONArray();
            for (Segment s : segments) {
                seg.put(s.toJson());
            }
            JSONArray inf = new JSONArray();
            for (InflatedPair p : inflatedPairs) {
                inf.put(new JSONObject()
                        .put("a", p.a).put("b", p.b)
                        .put("pooled", num(p.pooled))
                        .put("withinMean", num(p.withinMean)));
            }
            JSONArray drift = new JSONArray();
            // driftingNames and driftingR are parallel lists; driftingR must be at least as long,
            // or this throws.
            for (int i = 0; i < driftingNames.size(); i++) {
                drift.put(new JSONObject()
                        .put("name", driftingNames.get(i))
                        .put("r", num(driftingR.get(i))));
            }
            return new JSONObject()
                    .put("detected", detected)
                    .put("segments", seg)
                    .put("varianceExplained", num(varianceExplained))
                    .put("inflatedPairs", inf)
                    .put("driftingColumns", drift);
        }
    }

    /**
     * A pair whose association changes under trimming.
     * */
    public static final class FragilityFinding {

        /** First column. */
        final String a;

        /** Second column. */
        final String b;

        /** Association on the full sample. */
        final double full;

        /** Association after trimming. */
        final double trimmed;

        /** Change from full to trimmed. */
        final double drop;

        /** Rows removed by trimming. */
        final int rowsRemoved;

        FragilityFinding(String a, String b, double full, double trimmed, double drop, int rowsRemoved) {
            this.a = a;
            this.b = b;
            this.full = full;
            this.trimmed = trimmed;
            this.drop = drop;
            this.rowsRemoved = rowsRemoved;
        }

        /**
         * @return first column name
         */
        public String getA() {
            return a;
        }

        /**
         * @return second column name
         */
        public String getB() {
            return b;
        }

        JSONObject toJson() {
            return new JSONObject()
                    .put("a", a)
                    .put("b", b)
                    .put("full", num(full))
                    .put("trimmed", num(trimmed))
                    .put("drop", num(drop))
                    .put("rowsRemoved", rowsRemoved);
        }
    }

    /**
     * Parameter count against rows for one number of parents.
     * */
    public static final class FeasibilityLevel {

        /** Number of parents. */
        final int parents;

        /** States per variable. */
        final int states;

        /** Free parameters of the table. */
        final double freeParameters;

        /** Rows available per free parameter. */
        final double rowsPerParameter;

        /** Whether the rows suffice. */
        final boolean adequate;

        FeasibilityLevel(int parents, int states, double freeParameters, double rowsPerParameter, boolean adequate) {
            this.parents = parents;
            this.states = states;
            this.freeParameters = freeParameters;
            this.rowsPerParameter = rowsPerParameter;
            this.adequate = adequate;
        }
    }

    /**
     * Whether the rows support tables of growing parent counts.
     * */
    public static final class FeasibilityReport {

        /** Row count. */
        int rows;

        /** Complete rows. */
        int completeRows;

        /** Rows used as the basis. */
        int basisRows;

        /** Name of the basis. */
        String basis;

        /** Mean states per column. */
        double meanStates;

        /** Levels, by number of parents. */
        final List<FeasibilityLevel> levels = new ArrayList<>();

        /** Recommended bin count. */
        int recommendedBins;

        JSONObject toJson() {
            JSONArray lv = new JSONArray();
            for (FeasibilityLevel l : levels) {
                lv.put(new JSONObject()
                        .put("parents", l.parents)
                        .put("states", l.states)
                        .put("freeParameters", num(l.freeParameters))
                        .put("rowsPerParameter", num(l.rowsPerParameter))
                        .put("adequate", l.adequate));
            }
            return new JSONObject()
                    .put("rows", rows)
                    .put("completeRows", completeRows)
                    .put("basisRows", basisRows)
                    .put("basis", basis)
                    .put("meanStates", num(meanStates))
                    .put("levels", lv)
                    .put("recommendedBins", recommendedBins);
        }
    }

    /**
     * A set of columns missing together.
     * */
    public static final class MissingnessPattern {

        /** Columns missing together. */
        final List<String> columns;

        /** Rows with the pattern. */
        final int count;

        /** Expected count. */
        final double expected;

        MissingnessPattern(List<String> columns, int count, double expected) {
            this.columns = columns;
            this.count = count;
            this.expected = expected;
        }
    }

    /**
     * Missingness structure.
     * */
    public static final class MissingnessReport {

        /** Structural missingness patterns. */
        final List<MissingnessPattern> structural = new ArrayList<>();

        /** Distinct missing-cell patterns across the declared columns. */
        int patternCount;

        JSONObject toJson() {
            JSONArray s = new JSONArray();
            for (MissingnessPattern p : structural) {
                s.put(new JSONObject()
                        .put("columns", strings(p.columns))
                        .put("count", p.count)
                        .put("expected", num(p.expected)));
            }
            return new JSONObject().put("structural", s).put("patternCount", patternCount);
        }
    }

    // ---------- actions and findings ----------

    /**
     * A transform offered with a finding.
     * */
    public static final class ProfileAction {

        /** Transform kind. */
        final String kind;

        /** Display label. */
        final String label;

        /** The columns the transform applies to. */
        final List<String> columns;

        /** Transform parameters, as raw JSON values. */
        final Map<String, Object> payload;

        ProfileAction(String kind, String label, List<String> columns, Map<String, Object> payload) {
            this.kind = kind;
            this.label = label;
            this.columns = columns;
            this.payload = payload;
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject().put("kind", kind).put("label", label);
            if (columns != null) {
                o.put("columns", strings(columns));
            }
            if (payload != null) {
                // The payload values must be types the JSON library can wrap; the map is copied
                // into a new JSONObject at serialisation time.
                o.put("payload", new JSONObject(payload));
            }
            return o;
        }
    }

    /**
     * One finding of the profile.
     * */
    public static final class ProfileFinding {

        /** Stable handle. */
        final String id;

        /** Severity. */
        final String severity;

        /** Category. */
        final String category;

        /** Title. */
        final String title;

        /** Detail text. */
        final String detail;

        /** The columns the finding belongs to. */
        final List<String> columns;

        /** Zero or more applicable transforms. */
        final List<ProfileAction> actions;

        ProfileFinding(String id,
                       String severity,
                       String category,
                       String title,
                       String detail,
                       List<String> columns,
                       List<ProfileAction> actions) {
            this.id = id;
            this.severity = severity;
            this.category = category;
            this.title = title;
            this.detail = detail;
            this.columns = columns;
            this.actions = actions;
        }

        /**
         * @return finding identifier
         */
        public String getId() {
            return id;
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject()
                    .put("id", id)
                    .put("severity", severity)
                    .put("category", category)
                    .put("title", title)
                    .put("detail", detail);
            // Columns and actions are omitted when null. An empty list is written as an empty
            // array, so the output can tell none from not applicable.
            if (columns != null) {
                o.put("columns", strings(columns));
            }
            if (actions != null) {
                JSONArray a = new JSONArray();
                for (ProfileAction x : actions) {
                    a.put(x.toJson());
                }
                o.put("actions", a);
            }
            return o;
        }
    }

    // ---------- JSON helpers ----------

    static JSONArray strings(List<String> list) {
        // A null list gives an empty array with the org.json constructor, not null.
        return new JSONArray(list);
    }

    /**
     * NaN and infinity become {@link JSONObject#NULL}, since JSON can carry neither.
     */
    static Object num(double v) {
        return Double.isNaN(v) || Double.isInfinite(v) ? JSONObject.NULL : Double.valueOf(v);
    }

    static Object num(Double v) {
        // Returns Java null, not JSONObject.NULL, so callers that put the result drop the key.
        // This differs from the primitive overload, where NaN and infinity become an explicit JSON
        // null.
        return v == null ? null : num(v.doubleValue());
    }
}

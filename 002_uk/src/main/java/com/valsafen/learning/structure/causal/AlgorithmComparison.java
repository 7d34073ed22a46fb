/*
 * Runs every registered search configuration against every registered case, sweeping each
 * configuration's settings and keeping, for each pair, the run with the lowest half-credit SHD.
 * run() builds one task per (case, configuration) pair, executes the tasks inline or on a fixed
 * pool, and hands the resulting cells to Result. Result indexes the cells by name and derives
 * totals, outright wins and text tables from them. The case and configuration lists are passed to
 * Result by reference, so a Result iterates whatever those lists hold when it is queried. A search
 * that throws a RuntimeException counts as a failed run rather than stopping the comparison.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

/**
 * A comparison of causal search algorithms across datasets of known structure.
 *
 * <p>Every configuration carries its own range of settings; each case is scored at the configuration's best setting alone (the lowest
 * SHD), and the table reports both the score and where it was found. The (case, configuration) pairs can be searched on several
 * {@link #withThreads(int) threads}.</p>
 */
public class AlgorithmComparison {

    /** A dataset together with the graph it was generated from. */
    public static class Case {
        final String name;
        final Dataset data;
        final CausalGraph truth;

        public Case(String name, Dataset data, CausalGraph truth) {
            // A mismatch is rejected here, when the case is added, so no search is ever run
            // against it.
            if (data.getVariableCount() != truth.size()) {
                throw new IllegalArgumentException("Case '" + name + "': the data has " + data.getVariableCount()
                        + " variables and the truth has " + truth.size() + ". A comparison across differently-sized graphs is "
                        + "meaningless, since every metric here is relative to the number of possible edges.");
            }
            this.name = name;
            this.data = data;
            this.truth = truth;
        }
    }

    /** How a search is run against a case, at a given setting of its parameter. */
    public static class Configuration {
        final String name;
        /**
         * Each value is handed in turn to the search through a SettingContext; an empty array
         * yields a cell with no runs, which ends failed with a NaN SHD and no failure message.
         */
        final double[] settings;
        final Function<SettingContext, CausalGraph> search;

        public Configuration(String name, double[] settings, Function<SettingContext, CausalGraph> search) {
            this.name = name;
            this.settings = settings;
            this.search = search;
        }
    }

    /** What a configuration is given when it runs: the data in its own coding, and the setting to use. */
    public static class SettingContext {

        /** The case's own data, either a {@link MixedDataset} or the {@link DiscreteDataset} it was given, unconverted. */
        public final Dataset data;
        public final double setting;

        SettingContext(Dataset data, double setting) {
            this.data = data;
            this.setting = setting;
        }

        /** Codes the data to a {@link DiscreteDataset}, converting only when it was not given already coded. */
        public DiscreteDataset discrete() {
            // Already-coded data is returned as it stands, a fully discrete MixedDataset is
            // converted, and anything else is refused.
            if (data instanceof DiscreteDataset) {
                return (DiscreteDataset)data;
            }
            if (data instanceof MixedDataset && ((MixedDataset)data).isAllDiscrete()) {
                return ((MixedDataset)data).toDiscreteDataset();
            }
            throw new IllegalStateException("This configuration needs categorical data, and the case supplied has continuous "
                    + "variables");
        }

        /** The data as a {@link MixedDataset}. */
        public MixedDataset mixed() {
            if (data instanceof MixedDataset) {
                return (MixedDataset)data;
            }
            throw new IllegalStateException("This configuration needs a MixedDataset, and the case supplied already-coded "
                    + "categorical data");
        }
    }

    private final List<Case> cases = new ArrayList<Case>();
    private final List<Configuration> configurations = new ArrayList<Configuration>();
    /**
     * With the default of 1, run() executes every task on the calling thread with no pool.
     */
    private int threads = 1;
    private boolean cpdagComparison = true;

    public AlgorithmComparison addCase(String name, Dataset data, CausalGraph truth) {
        cases.add(new Case(name, data, truth));
        return this;
    }

    public AlgorithmComparison addConfiguration(String name, double[] settings, Function<SettingContext, CausalGraph> search) {
        configurations.add(new Configuration(name, settings, search));
        return this;
    }

    /** How many (case, configuration) pairs to search at once; at least 1, and 1 by default. */
    public AlgorithmComparison withThreads(int threads) {
        this.threads = Math.max(1, threads);
        return this;
    }

    /** Whether to score in the CPDAG class (default) or as DAGs. */
    public AlgorithmComparison withCpdagComparison(boolean cpdagComparison) {
        this.cpdagComparison = cpdagComparison;
        return this;
    }

    public Result run() {
        // Each task captures its own final case and configuration and builds its own Cell, so
        // tasks share only the case data and the search functions.
        List<Callable<Cell>> tasks = new ArrayList<Callable<Cell>>();
        for (final Case testCase : cases) {
            for (final Configuration configuration : configurations) {
                tasks.add(new Callable<Cell>() {
                    @Override
                    public Cell call() {
                        return best(testCase, configuration);
                    }
                });
            }
        }
        List<Cell> cells = new ArrayList<Cell>(tasks.size());
        // Tasks run in list order, case-major, and call() rethrows any checked exception as an
        // IllegalStateException.
        if (threads == 1) {
            for (Callable<Cell> task : tasks) {
                cells.add(call(task));
            }
        }
        else {
            ExecutorService pool = Executors.newFixedThreadPool(threads);
            try {
                // invokeAll blocks until every task completes and returns futures in task order,
                // so cells come out in the same order as on the inline path; a failed task
                // surfaces from get() and is wrapped by the handler below.
                for (Future<Cell> future : pool.invokeAll(tasks)) {
                    cells.add(future.get());
                }
            }
            catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Comparison interrupted", ex);
            }
            catch (Exception ex) {
                throw new IllegalStateException("A comparison run failed: " + ex.getMessage(), ex);
            }
            finally {
                // The pool is shut down in finally, so its threads are released whether the
                // results were gathered or an exception escaped.
                pool.shutdown();
            }
        }
        return new Result(cases, configurations, cells);
    }

    private static Cell call(Callable<Cell> task) {
        try {
            return task.call();
        }
        catch (Exception ex) {
            throw new IllegalStateException("A comparison run failed: " + ex.getMessage(), ex);
        }
    }

    private Cell best(Case testCase, Configuration configuration) {
        Cell cell = new Cell();
        cell.caseName = testCase.name;
        cell.configurationName = configuration.name;
        // Starting from MAX_VALUE, the first successful run with any finite SHD replaces it.
        cell.bestShd = Double.MAX_VALUE;
        for (double setting : configuration.settings) {
            // Only the search is timed, not the metric comparison; totalMillis adds up every
            // successful setting, not just the best one.
            long started = System.currentTimeMillis();
            try {
                CausalGraph found = configuration.search.apply(new SettingContext(testCase.data, setting));
                long elapsed = System.currentTimeMillis() - started;
                StructureMetrics.Result metrics = cpdagComparison
                        ? StructureMetrics.compareAsCpdags(testCase.truth, found)
                        : StructureMetrics.compare(testCase.truth, found);

                cell.runs++;
                cell.totalMillis += elapsed;
                // The strict comparison keeps the earlier setting on a tie: settings {0.01, 0.05}
                // that both give SHD 3.0 leave bestSetting at 0.01.
                if (metrics.shdHalfCredit < cell.bestShd) {
                    cell.bestShd = metrics.shdHalfCredit;
                    cell.bestSetting = setting;
                    cell.metrics = metrics;
                }
            }
            catch (RuntimeException ex) {
                // Catching each setting on its own lets the sweep continue past a failing setting;
                // only the first failure's message is kept.
                cell.failures++;
                if (cell.failureMessage == null) {
                    cell.failureMessage = ex.getMessage();
                }
            }
        }
        // A null metrics means no setting succeeded, and NaN then replaces MAX_VALUE so the cell
        // does not read as a real score.
        if (cell.metrics == null) {
            cell.bestShd = Double.NaN;
        }
        return cell;
    }

    /** The result for one (case, configuration) pair. */
    public static class Cell {
        String caseName;
        String configurationName;
        double bestShd;            // NaN if every setting failed
        double bestSetting;
        StructureMetrics.Result metrics;
        int runs;
        int failures;
        long totalMillis;
        String failureMessage;

        public String getCaseName() { return caseName; }
        public String getConfigurationName() { return configurationName; }
        public double getBestShd() { return bestShd; }
        public double getBestSetting() { return bestSetting; }
        public StructureMetrics.Result getMetrics() { return metrics; }
        /**
         * Failure is judged by the absence of metrics, so a cell with some failed settings and at
         * least one success counts as succeeded.
         */
        public boolean isFailed() { return metrics == null; }
    }

    /** The full grid plus the tallies that answer "which algorithm wins". */
    public static class Result {

        private final List<Case> cases;
        private final List<Configuration> configurations;
        private final Map<String, Cell> byKey = new LinkedHashMap<String, Cell>();

        Result(List<Case> cases, List<Configuration> configurations, List<Cell> cells) {
            this.cases = cases;
            this.configurations = configurations;
            for (Cell cell : cells) {
                // The key joins the two names with a NUL character; a later cell with the same
                // case and configuration names replaces the earlier one.
                byKey.put(cell.caseName + "\0" + cell.configurationName, cell);
            }
        }

        public Cell get(String caseName, String configurationName) {
            return byKey.get(caseName + "\0" + configurationName);
        }

        /** Sum of best-SHD across all cases. Only meaningful against other configurations scored on the same cases. */
        public double totalShd(String configurationName) {
            // Failed or missing cells contribute nothing to the sum, so the total should be read
            // alongside each configuration's failures.
            double total = 0;
            for (Case testCase : cases) {
                Cell cell = get(testCase.name, configurationName);
                if (cell != null && !cell.isFailed()) {
                    total += cell.bestShd;
                }
            }
            return total;
        }

        /** How many cases this configuration wins outright (ties count for neither). */
        public int wins(String configurationName) {
            int count = 0;
            for (Case testCase : cases) {
                Cell mine = get(testCase.name, configurationName);
                if (mine == null || mine.isFailed()) {
                    continue;
                }
                // Any other non-failed configuration with an equal or lower SHD denies the win.
                // For example, A at 2.0 and B at 2.0 leaves neither winning, while A at 2.0 and B
                // failed gives A the case.
                boolean best = true;
                for (Configuration other : configurations) {
                    // Other configurations are skipped by name, so two configurations that share a
                    // name are never compared with each other.
                    if (other.name.equals(configurationName)) {
                        continue;
                    }
                    Cell theirs = get(testCase.name, other.name);
                    if (theirs != null && !theirs.isFailed() && theirs.bestShd <= mine.bestShd) {
                        best = false;
                        break;
                    }
                }
                if (best) {
                    count++;
                }
            }
            return count;
        }

        /** One line per case, one column per configuration: "SHD@setting". */
        public List<String> table() {
            List<String> lines = new ArrayList<String>();
            StringBuilder header = new StringBuilder(String.format("%-24s", "dataset"));
            for (Configuration configuration : configurations) {
                header.append(String.format(" %14s", abbreviate(configuration.name)));
            }
            lines.add(header.toString());

            for (Case testCase : cases) {
                // Each row starts with the abbreviated case name, followed by its variable and row
                // counts.
                StringBuilder row = new StringBuilder(String.format("%-18s %2dv/%4dr", abbreviate(testCase.name),
                        testCase.data.getVariableCount(), testCase.data.getRowCount()));
                for (Configuration configuration : configurations) {
                    Cell cell = get(testCase.name, configuration.name);
                    if (cell == null || cell.isFailed()) {
                        row.append(String.format(" %14s", "failed"));
                    }
                    else {
                        // The setting goes through trim, so SHD 3.5 found at setting 2.0 prints as
                        // "3.5@2".
                        row.append(String.format(" %8.1f@%-5s", cell.bestShd, trim(cell.bestSetting)));
                    }
                }
                lines.add(row.toString());
            }

            StringBuilder totals = new StringBuilder(String.format("%-24s", "TOTAL SHD"));
            for (Configuration configuration : configurations) {
                totals.append(String.format(" %14.1f", totalShd(configuration.name)));
            }
            lines.add(totals.toString());

            StringBuilder wins = new StringBuilder(String.format("%-24s", "outright wins"));
            for (Configuration configuration : configurations) {
                wins.append(String.format(" %14d", wins(configuration.name)));
            }
            lines.add(wins.toString());
            return lines;
        }

        /** The detail that a single SHD hides: adjacency recall and precision, and edge counts, per cell. */
        public List<String> detail() {
            List<String> lines = new ArrayList<String>();
            for (Case testCase : cases) {
                for (Configuration configuration : configurations) {
                    Cell cell = get(testCase.name, configuration.name);
                    if (cell == null || cell.isFailed()) {
                        lines.add(String.format("%-20s %-16s failed: %s", testCase.name, configuration.name,
                                cell == null ? "not run" : cell.failureMessage));
                    }
                    else {
                        // The milliseconds shown are the time summed over every successful setting
                        // of the pair, not only the best one.
                        lines.add(String.format("%-20s %-16s SHD %5.1f  adjR %.2f adjP %.2f  edges %2d/%2d  %5dms",
                                testCase.name, configuration.name, cell.bestShd, cell.metrics.adjacencyRecall,
                                cell.metrics.adjacencyPrecision, cell.metrics.estimatedEdges, cell.metrics.trueEdges,
                                cell.totalMillis));
                    }
                }
            }
            return lines;
        }

        public List<Case> getCases() {
            return Collections.unmodifiableList(cases);
        }

        private static String abbreviate(String name) {
            // Names longer than 18 characters are cut to 17 and given an ellipsis, keeping them 18
            // characters wide.
            return name.length() <= 18 ? name : name.substring(0, 17) + "\u2026";
        }

        private static String trim(double value) {
            // Whole finite values print without a decimal part, so 2.0 becomes "2" while 0.05
            // stays "0.05". Infinities are excluded because casting them to long would clamp them,
            // and NaN fails the equality test and prints as "NaN".
            return value == Math.rint(value) && !Double.isInfinite(value)
                    ? String.valueOf((long)value)
                    : String.valueOf(value);
        }
    }
}

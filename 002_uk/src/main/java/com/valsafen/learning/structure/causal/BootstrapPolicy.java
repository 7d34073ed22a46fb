package com.valsafen.learning.structure.causal;

/**
 * When edge stability should be measured.
 */
public enum BootstrapPolicy {

    /** Run it when it is likely to finish. This is the default. */
    AUTO,

    /** Always run it, however long the ensemble takes. */
    ENABLED,

    /** Never run it. */
    DISABLED;

    /**
     * Beyond this many variables one search already costs more than a whole bootstrapped
     * ensemble would cost to be worth reading.
     */
    public static final int AUTO_MAX_VARIABLES = 20;

    /** Beyond this many rows resampling is the bottleneck, not the search. */
    public static final int AUTO_MAX_ROWS = 50_000;

    /** How long the automatic policy allows the bootstrap to take. */
    public static final long AUTO_BUDGET_MS = 120_000L;

    /** The fewest resamples on which a link's percentage means anything at all. */
    public static final int MIN_USEFUL_RESAMPLES = 10;

    /**
     * How many of {@code requested} resamples fit in {@code budgetMs} when one search takes {@code singleRunMs}
     * and {@code width} searches can run at once. Under {@link #AUTO}, fewer than {@link #MIN_USEFUL_RESAMPLES}
     * affordable resamples gives {@code 0}; {@link #ENABLED} always gets {@code requested} and {@link #DISABLED}
     * always gets {@code 0}.
     */
    public static int affordableResamples(BootstrapPolicy policy, long singleRunMs, int requested) {
        // Delegates with the automatic budget of two minutes and one search at a time.
        return affordableResamples(policy, singleRunMs, requested, AUTO_BUDGET_MS);
    }

    public static int affordableResamples(BootstrapPolicy policy, long singleRunMs, int requested, long budgetMs) {
        return affordableResamples(policy, singleRunMs, requested, budgetMs, 1);
    }

    /**
     * A null policy counts as AUTO. Example: 120000 ms budget, 5000 ms per search, 100 requested,
     * width 4 gives 24 rounds, times 4 is 96, which is at least 10, so 96.
     */
    public static int affordableResamples(BootstrapPolicy policy, long singleRunMs, int requested,
                                          long budgetMs, int width) {
        BootstrapPolicy effective = policy == null ? AUTO : policy;
        if (effective == DISABLED) {
            return 0;
        }
        if (effective == ENABLED) {
            return requested;
        }
        // Zero or negative cost returns the full request rather than dividing by zero.
        if (singleRunMs <= 0) {
            // No measured cost, so there is nothing for the budget to bound.
            return requested;
        }
        long rounds = budgetMs / singleRunMs;
        // The time is saved by running more of the resamples at once, not by running fewer.
        long affordable = rounds >= requested ? rounds : rounds * Math.max(1, width);
        if (affordable >= requested) {
            return requested;
        }
        // The cast is safe here because affordable is below requested, an int.
        return affordable >= MIN_USEFUL_RESAMPLES ? (int) affordable : 0;
    }

    /**
     * Judged by size only; used before any search has been timed.
     */
    public static boolean shouldRun(BootstrapPolicy policy, int variableCount, int rowCount) {
        BootstrapPolicy effective = policy == null ? AUTO : policy;
        switch (effective) {
            case ENABLED:
                return true;
            case DISABLED:
                return false;
            case AUTO:
            default:
                return variableCount <= AUTO_MAX_VARIABLES && rowCount <= AUTO_MAX_ROWS;
        }
    }

    /**
     * Whether to run, judged by the time one search took: under {@link #AUTO} it runs only when at least
     * {@link #MIN_USEFUL_RESAMPLES} resamples fit the automatic budget.
     */
    public static boolean shouldRun(BootstrapPolicy policy, int variableCount, int rowCount, long searchMs) {
        return shouldRun(policy, variableCount, rowCount, searchMs, 1);
    }

    public static boolean shouldRun(BootstrapPolicy policy, int variableCount, int rowCount, long searchMs, int width) {
        BootstrapPolicy effective = policy == null ? AUTO : policy;
        if (effective != AUTO) {
            return effective == ENABLED;
        }
        // Asks for exactly the minimum, so the answer is either 10 or 0.
        return affordableResamples(AUTO, searchMs, MIN_USEFUL_RESAMPLES, AUTO_BUDGET_MS, width) >= MIN_USEFUL_RESAMPLES;
    }

    /** Wall-clock seconds for {@code resamples} searches when {@code width} of them run at once. */
    private static long wallSeconds(long singleRunMs, int resamples, int width) {
        int at = Math.max(1, width);
        // Rounds the number of batches up: 10 resamples at width 4 is 3 batches, so 3 times the
        // single-run time.
        return (singleRunMs * ((resamples + at - 1) / at)) / 1000L;
    }

    /** {@code " run 4 at a time"}, or nothing when the resamples run one at a time. */
    private static String atATime(int width) {
        return width > 1 ? " run " + width + " at a time" : "";
    }

    /**
     * Says why edge stability was not run because the search is too slow, or {@code null} when it was run or
     * the policy is not {@link #AUTO}.
     */
    public static String explainSearchCost(BootstrapPolicy policy, long searchMs) {
        return explainSearchCost(policy, searchMs, 1);
    }

    public static String explainSearchCost(BootstrapPolicy policy, long searchMs, int width) {
        if (policy != null && policy != AUTO) {
            return null;
        }
        // Size checks are passed as 0 so that only the search cost decides here.
        if (shouldRun(AUTO, 0, 0, searchMs, width)) {
            return null;
        }
        return "Link confidence was not measured: one search over this data costs about " + searchMs + " ms, "
                + "so even " + MIN_USEFUL_RESAMPLES + " resamples" + atATime(width) + " would take about "
                + wallSeconds(searchMs, MIN_USEFUL_RESAMPLES, width) + " s, "
                + "past the automatic budget of " + (AUTO_BUDGET_MS / 1000L) + " s. "
                + "Set it to Always measure to run it anyway.";
    }

    /**
     * Says why edge stability was not computed because the data is too large, or returns {@code null} when it
     * was. Only {@link BootstrapPolicy#AUTO} gets an explanation; a user who set {@code ENABLED} or
     * {@code DISABLED} already knows. The numbers are included so the reader can check them against the model.
     */
    public static String explain(BootstrapPolicy policy, int variableCount, int rowCount) {
        BootstrapPolicy effective = policy == null ? AUTO : policy;
        if (effective != AUTO) {
            return null;
        }
        if (variableCount > AUTO_MAX_VARIABLES) {
            return "Edge stability was not computed: " + variableCount + " variables is above the automatic limit "
                    + "of " + AUTO_MAX_VARIABLES + ", where the ensemble costs more than the search it wraps. "
                    + "Set it to Enabled to run it anyway.";
        }
        if (rowCount > AUTO_MAX_ROWS) {
            return "Edge stability was not computed: " + rowCount + " rows is above the automatic limit of "
                    + AUTO_MAX_ROWS + ". Set it to Enabled to run it anyway.";
        }
        return null;
    }

    /**
     * Says why fewer resamples were measured than were asked for, or {@code null} when the budget was not the
     * thing that held them back.
     */
    public static String explainBudget(BootstrapPolicy policy, long singleRunMs, int requested, int affordable) {
        return explainBudget(policy, singleRunMs, requested, affordable, AUTO_BUDGET_MS);
    }

    public static String explainBudget(BootstrapPolicy policy, long singleRunMs, int requested,
                                       int affordable, long budgetMs) {
        return explainBudget(policy, singleRunMs, requested, affordable, budgetMs, 1);
    }

    public static String explainBudget(BootstrapPolicy policy, long singleRunMs, int requested,
                                       int affordable, long budgetMs, int width) {
        // Also returns null for ENABLED and DISABLED, even when fewer were affordable, since no
        // budget applied to them.
        if (affordable >= requested || (policy != null && policy != AUTO)) {
            return null;
        }
        String cost = "one search over this data took " + singleRunMs + " ms, so " + requested
                + " resamples" + atATime(width) + " would take about "
                + wallSeconds(singleRunMs, requested, width) + " s";
        // Zero affordable means AUTO dropped the bootstrap entirely rather than shrinking it.
        if (affordable <= 0) {
            return "Edge stability was not computed: " + cost + ", past the automatic budget of "
                    + (budgetMs / 1000L) + " s. Set it to Always measure to run it anyway.";
        }
        return "Edge stability used " + affordable + " resamples rather than " + requested + ": " + cost
                + ", past the automatic budget of " + (budgetMs / 1000L) + " s.";
    }

    /** A blank name is {@link #AUTO}; unknown names fail rather than silently becoming {@link #AUTO}. */
    public static BootstrapPolicy parse(String name) {
        if (name == null || name.trim().isEmpty()) {
            return AUTO;
        }
        String trimmed = name.trim();
        for (BootstrapPolicy policy : values()) {
            // Matching ignores case, so "auto" and "AUTO" both parse.
            if (policy.name().equalsIgnoreCase(trimmed)) {
                return policy;
            }
        }
        // The message quotes the name untrimmed, as the caller gave it.
        throw new IllegalArgumentException("Unknown bootstrap policy '" + name
                + "'. Accepted: Auto, Enabled, Disabled.");
    }
}

package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.Locale;

import org.json.JSONObject;

/**
 * One run of an exact structure search, with the method that ran and whether it proved its network
 * the best there is. The method is dynamic programming ({@link ExactStructureSearch}), A*
 * ({@link AStarStructureSearch}) or integer programming ({@link IlpStructureSearch}).
 */
public final class ExactRun {

    /** How the optimum is searched for. */
    public enum Method {
        /** Dynamic programming up to the variable limit, otherwise integer programming on categorical data, else A*. */
        AUTO,
        DP,
        ASTAR,
        ILP;

        /** Reads a method name in any case, with or without separators; null or blank is {@link #AUTO}. */
        public static Method parse(String text) {
            if (text == null || text.trim().isEmpty()) {
                return AUTO;
            }
            // Spaces, hyphens, underscores and asterisks are dropped, so "a-star", "A_STAR" and
            // "A*" all reach ASTAR; "A*" first becomes "A".
            String name = text.trim().toUpperCase(Locale.ROOT).replaceAll("[-_ *]", "");
            if (name.equals("A")) {
                name = "ASTAR";
            }
            for (Method m : values()) {
                if (m.name().equals(name)) {
                    return m;
                }
            }
            // The message quotes the text as given, before normalising.
            throw new StructureLearningException("Unknown exact method '" + text + "'; expected auto, dp, astar or ilp");
        }
    }

    /** The settings of an exact run, applied by {@link #run()}. */
    public static final class Request {
        private final Score score;
        private final Knowledge knowledge;
        private Method method = Method.AUTO;
        private int maxParents = Integer.MAX_VALUE;
        private int dpMaxVariables = ExactStructureSearch.DEFAULT_MAX_VARIABLES;
        /**
         * Null means not stated. AUTO treats that like false and picks A* over integer
         * programming.
         */
        private Boolean categorical;
        private long timeLimitMillis;
        private CausalGraph incumbent;
        private String incumbentName;

        private Request(Score score, Knowledge knowledge) {
            this.score = score;
            // Null knowledge becomes "none" over all the score's variables, so the searches always
            // get a Knowledge.
            this.knowledge = knowledge == null ? Knowledge.none(score.getVariableCount()) : knowledge;
        }

        public Request method(Method method) {
            this.method = method == null ? Method.AUTO : method;
            return this;
        }

        /** The in-degree cap; below 1 or {@link Integer#MAX_VALUE} for none. */
        public Request maxParents(int maxParents) {
            // 0 or a negative value removes the cap rather than forbidding parents.
            this.maxParents = maxParents < 1 ? Integer.MAX_VALUE : maxParents;
            return this;
        }

        /** The most variables dynamic programming is used for. */
        public Request dpMaxVariables(int dpMaxVariables) {
            this.dpMaxVariables = dpMaxVariables;
            return this;
        }

        /** Whether the data is categorical, which {@link Method#AUTO} reads. */
        public Request categorical(boolean categorical) {
            this.categorical = categorical;
            return this;
        }

        /** A limit on the search, after which its best network is returned unproved; 0 for none. */
        public Request timeLimitMillis(long timeLimitMillis) {
            // A negative limit becomes 0, which means no limit.
            this.timeLimitMillis = Math.max(0L, timeLimitMillis);
            return this;
        }

        /** A network to beat, named for the note. */
        public Request incumbent(CausalGraph incumbent, String name) {
            this.incumbent = incumbent;
            this.incumbentName = name;
            return this;
        }

        /** The method that will run. */
        public Method resolve() {
            if (method != Method.AUTO) {
                return method;
            }
            // AUTO picks DP whenever the variable count fits, whatever categorical says.
            if (score.getVariableCount() <= dpMaxVariables) {
                return Method.DP;
            }
            return Boolean.TRUE.equals(categorical) ? Method.ILP : Method.ASTAR;
        }

        public ExactRun run() {
            Method used = resolve();
            long started = System.currentTimeMillis();
            CausalGraph graph;
            double best;
            double bound;
            boolean proved;
            switch (used) {
                case DP: {
                    ExactStructureSearch.Result r = new ExactStructureSearch(score, knowledge)
                            .withMaxParents(maxParents).withMaxVariables(Math.max(1, dpMaxVariables)).run();
                    graph = r.getBestGraph();
                    best = r.getBestScore();
                    // DP is exhaustive, so its bound equals its score and it is always proved
                    // optimal. It is given no incumbent.
                    bound = best;
                    proved = true;
                    break;
                }
                case ASTAR: {
                    AStarStructureSearch search = new AStarStructureSearch(score, knowledge)
                            .withMaxParents(maxParents).withTimeLimitMillis(timeLimitMillis);
                    if (incumbent != null) {
                        search.withIncumbent(incumbent);
                    }
                    AStarStructureSearch.Result r = search.run();
                    graph = r.getBestGraph();
                    best = r.getBestScore();
                    bound = r.getUpperBound();
                    proved = r.isProvedOptimal();
                    break;
                }
                default: {
                    IlpStructureSearch search = new IlpStructureSearch(score, knowledge)
                            .withMaxParents(maxParents == Integer.MAX_VALUE ? -1 : maxParents)
                            .withTimeLimitMillis(timeLimitMillis);
                    if (incumbent != null) {
                        search.withIncumbent(incumbent);
                    }
                    IlpStructureSearch.Result r = search.run();
                    graph = r.getGraph();
                    best = r.getTotalScore();
                    bound = r.getUpperBound();
                    proved = r.isProvedOptimal();
                    break;
                }
            }
            // For DP the incumbent name is dropped, since DP never used the incumbent. The elapsed
            // time is wall-clock and includes setting up the search.
            return new ExactRun(graph, used, proved, best, bound, System.currentTimeMillis() - started,
                    used == Method.DP ? null : incumbentName);
        }
    }

    private final CausalGraph graph;
    private final Method method;
    private final boolean provedOptimal;
    private final double score;
    private final double upperBound;
    private final long elapsedMs;
    private final String incumbentName;

    private ExactRun(CausalGraph graph, Method method, boolean provedOptimal, double score, double upperBound,
                     long elapsedMs, String incumbentName) {
        this.graph = graph;
        this.method = method;
        this.provedOptimal = provedOptimal;
        this.score = score;
        this.upperBound = upperBound;
        this.elapsedMs = elapsedMs;
        this.incumbentName = incumbentName;
    }

    /** A request over a score, honouring the knowledge. */
    public static Request request(Score score, Knowledge knowledge) {
        return new Request(score, knowledge);
    }

    public CausalGraph getGraph() {
        return graph;
    }

    /** One sentence on what ran and what it proved. */
    public String getNote() {
        // resolve() never yields AUTO, so anything other than DP or ASTAR here is ILP.
        String name = method == Method.DP ? "dynamic programming" : method == Method.ASTAR ? "A*" : "integer programming";
        if (provedOptimal) {
            return "Exact (" + name + ") found the highest-scoring network in " + elapsedMs + " ms.";
        }
        // Non-finite numbers print as Java writes them, for example "Infinity".
        return "Exact (" + name + ") stopped at its time limit after " + elapsedMs + " ms without proving its network "
                + "the best" + (incumbentName == null ? "" : " (it started from " + incumbentName + ")")
                + "; the best possible score is at most " + upperBound + " against " + score + ".";
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject()
                .put("method", method.name().toLowerCase(Locale.ROOT))
                .put("provedOptimal", provedOptimal)
                .put("elapsedMs", elapsedMs);
        // org.json refuses NaN and infinite numbers, so non-finite values are left out instead of
        // failing the whole object.
        if (Double.isFinite(score)) {
            json.put("score", score);
        }
        if (Double.isFinite(upperBound)) {
            json.put("upperBound", upperBound);
        }
        if (incumbentName != null) {
            json.put("incumbent", incumbentName);
        }
        return json;
    }
}
